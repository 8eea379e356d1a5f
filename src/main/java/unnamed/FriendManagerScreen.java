/*
 * Shows pending friend requests and lets the user accept, reject or cancel them through a numeric
 * state machine. isLoading enters state 10, and onUpdate sends the request for each sending state
 * and then moves to a waiting state. The NetworkClient callbacks onItemClicked (success) and
 * onItemChanged (failure) advance to a state that rebuilds the list and returns to idle state 1.
 * The user picked from the list is held in pendingUser across the menu choice, the request and its
 * reply. setState keeps the buttons and spinner in step with the current state.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FriendManagerScreen extends MenuScreen {
	/**
	 * Created in state 12 and reused by later refreshes. setState(1) dereferences it, so state 1
	 * must not be entered before the first load.
	 */
	private FriendRequestPanel panel;
	/**
	 * Row of the user whose request is being answered. It is set by showFriendMenu, read when the
	 * request is sent and cleared when a success reply arrives.
	 */
	private Hashtable pendingUser;

	public final void init() {
		// empty
	}

	public final void onStart() {
		this.hasHeader = true;
		this.hasOptionBar = false;
		this.hasSureButton = true;
		this.hasBackButton = false;
		this.backIsClose = true;
		this.updateLayout();
	}

	/**
	 * Builds a two-entry popup menu; each entry only records a byte through setSavedByte.
	 */
	public final void onPause() {
		this.panel.state.focusCurrent();
		this.content = new PopupMenu(null);
		this.content.setIcon("/menu_popbg-f.png");
		this.content.addItem("/menu_wsearch2.png", "/menu_wsearch.png", new ButtonAction() {
			public final void onAction(final Widget widget, final int n) {
				setSavedByte(SceneManager.EVENT_POST_FRIEND_ADD);
			}
		});
		this.content.addItem("/menu_wcontect2.png", "/menu_wcontect.png",
				new ButtonAction() {
					public final void onAction(final Widget widget,
							final int n) {
						setSavedByte((byte) 2);
					}
				});
	}

	/**
	 * After handleKey, keys are handled only in idle state 1, and every branch returns false. Keys
	 * 1 and 6 move focus back or forward and relayout only when a visible row was found. Key 8
	 * activates the focused row, and keys 2 and 5 save bytes 1 and 3.
	 */
	public final boolean handleEvent(final int n, final boolean repeated) {
		if (this.handleKey(n)) {
			return true;
		}
		if (this.state == 1) {
			if (n == 1) {
				if (this.panel.state.previousVisible() != null) {
					this.panel.relayoutVisible();
				}
			} else if (n == 6) {
				if (this.panel.state.nextVisible() != null) {
					this.panel.relayoutVisible();
				}
			} else if (n == 8) {
				this.panel.state.invokeSelect();
			} else {
				byte savedByte = 0;
				if (n == 2) {
					savedByte = 1;
				} else if (n == 5) {
					savedByte = 3;
				} else {
					return false;
				}
				setSavedByte(savedByte);
			}
		}
		return false;
	}

	public final boolean isLoading() {
		this.setState(10);
		return true;
	}

	public final void onUpdate() {
		// The base class gets the first chance to consume the tick; when it does, no state step
		// runs.
		if (this.updateState()) {
			return;
		}
		// States 10, 13, 16 and 19 each send one request and move straight to the next waiting
		// state, so each request goes out once. The reply callback then advances one state
		// further.
		if (this.state == 10) {
			NetworkClient.getInstance().fetchFriendRequests(this);
			this.setState(11);
			return;
		}
		if (this.state == 12) {
			// A new panel is built only on the initial load; later refreshes pass the existing one
			// back to openList.
			this.openList(this.panel = new FriendRequestPanel(), false, false, true, true, new Vector());
			this.setState(1);
			return;
		}
		if (this.state == 13) {
			final String uid = (String) this.pendingUser.get("uid");
			NetworkClient.getInstance().acceptFriend(this, uid);
			this.setState(14);
			return;
		}
		if (this.state == 15) {
			this.openList(this.panel, false, false, true, true, new Vector());
			this.setState(1);
			return;
		}
		if (this.state == 16) {
			final String uid = (String) this.pendingUser.get("uid");
			NetworkClient.getInstance().rejectFriend(this, uid);
			this.setState(17);
			return;
		}
		if (this.state == 18) {
			this.openList(this.panel, false, false, true, true, new Vector());
			this.setState(1);
			return;
		}
		if (this.state == 19) {
			final String uid = (String) this.pendingUser.get("uid");
			NetworkClient.getInstance().cancelFriend(this, uid);
			this.setState(20);
			return;
		}
		if (this.state == 21) {
			this.openList(this.panel, false, false, true, true, new Vector());
			this.setState(1);
			return;
		}
	}

	public final void paint(final Graphics graphics) {
		if (this.panel != null) {
			this.panel.paint(graphics);
		}
	}

	public final void setState(final int n) {
		super.setState(n);
		switch (this.state) {
		// Every loading and waiting state shows the spinner with all buttons hidden. State 1 shows
		// them and resets the list focus to the first row.
		default: {
			break;
		}
		case 0:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21: {
			this.showingSpinner = true;
			this.hasOptionBar = false;
			this.hasSureButton = false;
			this.hasBackButton = false;
			break;
		}
		case 1: {
			this.showingSpinner = false;
			this.hasOptionBar = true;
			this.hasSureButton = true;
			this.hasBackButton = true;
			this.backIsClose = true;
			this.panel.state.resetFirst();
			break;
		}
		}
		this.updateLayout();
	}

	public final void onItemSelected(final Widget widget, final int n) {
		final Hashtable hashtable = this.panel.getItem(n);
		final String actType = (String) hashtable.get("acttype");
		// A "more" row switches the panel to that row's category, except for "title" rows, which
		// do nothing.
		if (hashtable.get("more") != null) {
			if ("title".equals(actType)) {
				return;
			}
			this.panel.setCategory(actType);
			this.setListHandler(this.panel);
		} else {
			// Friend and follow rows open the action menu only when they carry a uid. The screen
			// then enters menu state 122 with the first entry focused.
			if ("friend".equals(actType)) {
				if (hashtable.containsKey("uid")) {
					this.showFriendMenu(hashtable);
					this.content.state.focusFirst();
					this.setState(122);
					this.inProgress = true;
				}
			} else {
				if ("follow".equals(actType) && hashtable.containsKey("uid")) {
					this.showFriendMenu(hashtable);
					this.content.state.focusFirst();
					this.setState(122);
					this.inProgress = true;
				}
			}
		}
	}

	/**
	 * Incoming "friend" requests get accept (state 13) and reject (state 16), and outgoing
	 * "follow" requests get only cancel (state 19). Any other type gets an empty menu.
	 */
	private void showFriendMenu(final Hashtable pendingUser) {
		this.panel.state.focusCurrent();
		this.content = new PopupMenu(null);
		this.content.setIcon("/menu_popbg-po.png");
		this.pendingUser = pendingUser;
		final String actType = (String) pendingUser.get("acttype");
		if ("friend".equals(actType)) {
			this.content.addItem("/menu_fjagree2.png", "/menu_fjagree.png",
					new ButtonAction() {
						public final void onAction(final Widget widget,
								final int n) {
							setState(13);
						}
					});
			this.content.addItem("/menu_fjcancel2.png", "/menu_fjcancel.png",
					new ButtonAction() {
						public final void onAction(final Widget widget,
								final int n) {
							setState(16);
						}
					});
			return;
		}
		if (!"follow".equals(actType)) {
			return;
		}
		this.content
				.addItem("/menu_fjcancel2.png", "/menu_fjcancel.png", new ButtonAction() {
					public final void onAction(final Widget widget, final int n) {
						setState(19);
					}
				});
	}

	public final void onItemClicked(final Response response) {
		// State 11 handles the request-list reply: from_user entries become the timeline and
		// to_user entries the alerts.
		if (this.state == 11) {
			final Vector fromUsers = response.getObjectArray("from_user");
			ProfileStore.getInstance().setTimeline(fromUsers);
			final Vector toUsers = response.getObjectArray("to_user");
			ProfileStore.getInstance().setAlerts(toUsers);
			this.setState(12);
		} else if (this.state == 14) {
			this.showErrorDialog(response, "加入朋友成功");
			// Accepting adds the user to the friends, drops the incoming request and saves the
			// store before the list is refreshed.
			ProfileStore.getInstance().addFriend(this.pendingUser);
			ProfileStore.getInstance().removeTimeline(this.pendingUser);
			this.pendingUser = null;
			ProfileStore.getInstance().save();
			this.setState(15);
		} else if (this.state == 17) {
			this.showErrorDialog(response, "拒絕交友成功");
			ProfileStore.getInstance().removeTimeline(this.pendingUser);
			this.pendingUser = null;
			this.setState(18);
		} else {
			if (this.state == 20) {
				this.showErrorDialog(response, "取消交友成功");
				ProfileStore.getInstance().removeAlert(this.pendingUser);
				this.pendingUser = null;
				this.setState(21);
			}
		}
	}

	/**
	 * Failure replies also advance to the refresh state, so the screen leaves each waiting state
	 * either way; only the request states show an error dialog.
	 */
	public final void onItemChanged(final Response response) {
		if (this.state == 11) {
			this.setState(12);
		} else if (this.state == 14) {
			this.showErrorDialog(response, "加入朋友失敗");
			this.setState(15);
		} else if (this.state == 17) {
			this.showErrorDialog(response, "拒絕交友失敗");
			this.setState(18);
		} else {
			if (this.state == 20) {
				this.showErrorDialog(response, "取消交友失敗");
				this.setState(21);
			}
		}
	}
	
	public final void onLeave() {}

	public final int[] getIndexBuffer() {
		return new int[1];
	}

	/**
	 * The panel is released before the base reset, and setting it to null stops paint from drawing
	 * a released panel.
	 */
	public final void reset() {
		if (this.panel != null) {
			this.panel.release();
			this.panel = null;
		}
		super.reset();
	}

}
