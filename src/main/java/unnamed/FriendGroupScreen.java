/*
 * Runs the friend and group list screen as a state machine. In state 1 the user moves through and
 * selects rows of friendList, and selecting a row opens a popup menu in content whose items either
 * post a scene event through setSavedByte or move to a numbered state. Destructive actions go
 * through a confirmation popup (states 10, 20, 24). After that, onUpdate issues a NetworkClient
 * request, the two response callbacks record the outcome in confirmed and advance one state, and
 * onUpdate applies the result to ProfileStore and saves it. setState recomputes the header and
 * button flags before updateLayout, and uid, popup and confirmed carry data between these steps.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

final public class FriendGroupScreen extends MenuScreen
{
	/**
	 * Built by isLoading once ProfileStore is loaded; it is null before that and after reset,
	 * which is why paint checks it.
	 */
	private FriendListPanel friendList;

	/**
	 * Confirmation dialog created by the show...Popup methods, then released and nulled in
	 * onUpdate states 13, 23 and 27 or in reset.
	 */
	private LoginForm popup;
	/**
	 * Id of the friend whose menu was opened, read by the later request, apply and popup steps;
	 * cleared in states 16 and 19 and in reset.
	 */
	private String uid;
	/**
	 * Outcome of the pending request: onItemClicked sets it true and onItemChanged sets it false.
	 * It is reset to false on entering a popup state or state 1, so a cancelled popup leads
	 * onUpdate into the branch that leaves the store unchanged.
	 */
	private boolean confirmed;

	public final void init()
	{
	}

	public final void onStart()
	{
		{hasHeader = true;
		showingSpinner = false;
		hasOptionBar = false;
		hasSureButton = true;
		hasBackButton = false;
		backIsClose = true;}
		updateLayout();
	}

	public final void onPause()
	{
		{friendList.state.focusCurrent();
		content = new PopupMenu(null);
		content.setIcon("/menu_popbg-f.png");
		content.addItem("/menu_wsearch2.png", "/menu_wsearch.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setSavedByte(SceneManager.EVENT_POST_FRIEND_ADD);
			}			
		});
		content.addItem("/menu_wcall2.png", "/menu_wcall.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setSavedByte(SceneManager.EVENT_POST_FRIEND_MANAGE);
			}			
		});
		content.addItem("/menu_wnew2.png", "/menu_wnew.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setSavedByte(SceneManager.EVENT_POST_GROUP_CREATE);
			}			
		});
		content.addItem("/menu_wupdate2.png", "/menu_wupdate.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				// Marking the store not loaded makes the isLoading call that follows take its sync
				// branch (state 100) instead of rebuilding the list.
				ProfileStore.getInstance().markNotLoaded();
				isLoading();
			}			
		});}
	}

	private void showGroupMenu()
	{
		{friendList.state.focusCurrent();
		content = new PopupMenu(null);
		content.setIcon("/menu_popbg-f.png");
		// The add and remove items differ only in the mode given to setMode (1 or -1) before the
		// same friend center event. The drop item builds the delete popup before entering state
		// 10, because paint draws popup in that state.
		content.addItem("/menu_gadd2.png", "/menu_gadd.png", new ButtonAction() { final public void onAction(Widget sender, int command) { ProfileStore.getInstance().setMode(1); setSavedByte(SceneManager.EVENT_POST_FRIEND_CENTER); } });
		content.addItem("/menu_gdel2.png", "/menu_gdel.png", new ButtonAction() { final public void onAction(Widget sender, int command) { ProfileStore.getInstance().setMode(-1); setSavedByte(SceneManager.EVENT_POST_FRIEND_CENTER); } });
		content.addItem("/menu_gdrop2.png", "/menu_gdrop.png", new ButtonAction() { final public void onAction(Widget sender, int command) { showDeleteGroupPopup();	setState(10);	} });}
	}

	private void showFriendMenu(final Hashtable is)
	{
		{friendList.state.focusCurrent();
		content = new PopupMenu(null);
		content.setIcon("/menu_popbg-po.png");

		// Kept in the field because the later request states and popups read uid rather than the
		// row.
		uid = (String)is.get("uid");
		if (ProfileStore.getInstance().isFriend(uid))
		{
			// A following_tl of "1" offers the cancel item (state 17, request with false); any
			// other value offers the agree item (state 14, request with true). Neither goes
			// through a popup.
			if ("1".equals((String) is.get("following_tl")))
			{
				content.addItem("/menu_fcancel2.png", "/menu_fcancel.png", new ButtonAction() {
					final public void onAction(Widget sender, int command)
					{
						setState(17);
					}			
				});
			}
			else
			{
				content.addItem("/menu_fagree2.png", "/menu_fagree.png", new ButtonAction() {
					final public void onAction(Widget sender, int command)
					{
						setState(14);
					}			
				});
			}
			content.addItem("/menu_fdelete2.png", "/menu_fdelete.png", new ButtonAction() {
				final public void onAction(Widget sender, int command)
				{
					showRemoveFriendPopup();
					setState(20);
				}			
			});
		}
		else if (ProfileStore.getInstance().isFollowing(uid))
		{
			content.addItem("/menu_fcancel2.png", "/menu_fcancel.png", new ButtonAction() {
				final public void onAction(Widget sender, int command)
				{
					showUnfollowPopup();
					setState(24);
				}			
			});
		}
		else
		{
			// A row that is neither a friend nor followed leaves content as an empty menu, and
			// onItemSelected still focuses it and enters state 122.
			return;
		}}
	}

	final public boolean handleEvent(int type, boolean isPress)
	{
		// Keys consumed by handleKey stop here; otherwise the method returns false even when it
		// acted on the key.
		if (handleKey(type))
		{
			return true;
		}

		// In state 1, types 1 and 6 move the focus and relayout only when a neighbouring visible
		// row exists, 8 selects, and 2 and 5 post saved bytes 1 and 3.
		if (state == 1)
		{
			if (type == 1)
			{
				if (friendList.state.previousVisible() != null)
				{
					friendList.relayoutVisible();
				}
			}
			else if (type == 6)
			{
				if (friendList.state.nextVisible() != null)
				{
					friendList.relayoutVisible();
				}
			}
			else if (type == 8)
			{
				friendList.state.invokeSelect();
			}
			else if (type == 2)
			{
				setSavedByte((byte) 1);
			}
			else if (type == 5)
			{
				setSavedByte((byte) 3);
			}
		}
		// 10, 20 and 24 show a confirmation popup
		else if (state == 10)
		{
			if (type == 2) popup.state.previousVisible();
			else if (type == 5) popup.state.nextVisible();
			else if (type == 8) popup.state.invokeSelect();
		}
		else if (state == 20)
		{
			if (type == 2) popup.state.previousVisible();
			else if (type == 5) popup.state.nextVisible();
			else if (type == 8) popup.state.invokeSelect();
		}
		else if (state == 24)
		{
			if (type == 2) popup.state.previousVisible();
			else if (type == 5) popup.state.nextVisible();
			else if (type == 8) popup.state.invokeSelect();
		}
		return false;
	}

	final public boolean isLoading()
	{
		// When the store is loaded, builds and opens a new list panel and returns false. Otherwise
		// it shows the sync message with a spinner, hides the bars, parks in state 100 and returns
		// true.
		if (ProfileStore.getInstance().loaded)
		{
			friendList = new FriendListPanel();
			openMemberList(friendList, true, true, true, true, null);
			return false;
		}
		else
		{
			showMessage("同步群組資料", true);
			hasOptionBar = false;
			hasBackButton = false;
			setState(100);
			return true;
		}
	}

	final public void onUpdate()
	{
		// Nothing below runs while updateState reports the tick handled. Each branch moves to
		// another state, so it runs once per visit.
		if (updateState())
		{
			return;
		}

		// Deletes the group stored by onItemSelected; the response callbacks then move from 12 to
		// 13.
		if (state == 11)
		{
			String groupName = ProfileStore.getInstance().groupName;
			NetworkClient.getInstance().requestDeleteGroup(this, groupName);
			setState(12);
		}	
		else if (state == 13)
		{
			// State 13 is reached from the cancel button or after the response. The popup is
			// released either way, and only a confirmed delete changes the store.
			popup.release();
			popup = null;

			if (confirmed)
			{
				String groupName = ProfileStore.getInstance().groupName;
				ProfileStore.getInstance().removeGroup(groupName);
				ProfileStore.getInstance().groupName = null;
				ProfileStore.getInstance().save();
				// After a local change the list goes to busy state 0 with focus on the first row,
				// not back to state 1.
				friendList.state.focusFirst();
				setState(0);
			}
			else
			{
				setState(1);
			}
		}
		else if (state == 14)
		{
			// Follow and unfollow share requestFriendAction, with the flag picking the direction.
			// States 16 and 19 save the store whatever the outcome, because onItemClicked has
			// already patched following_tl on success.
			NetworkClient.getInstance().requestFriendAction(this, uid, true);
			setState(15);
		}
		else if (state == 16)		
		{
			uid = null;
			ProfileStore.getInstance().save();
			setListHandler(friendList);
			setState(1);
		}
		else if (state == 17)
		{
			NetworkClient.getInstance().requestFriendAction(this, uid, false);
			setState(18);
		}
		else if (state == 19)		
		{
			uid = null;
			ProfileStore.getInstance().save();
			setListHandler(friendList);
			setState(1);
		}
		else if (state == 21)
		{
			NetworkClient.getInstance().requestRemoveFriend(this, uid);
			setState(22);
		}
		else if (state == 23)
		{
			popup.release();
			popup = null;

			if (confirmed)
			{
				// Removal is applied locally only when the response marked it confirmed.
				ProfileStore.getInstance().removeFriend(uid);
				ProfileStore.getInstance().save();
				friendList.state.focusFirst();
				setState(0);
			}
			else
			{
				setState(1);
			}
		}
		else if (state == 25)
		{
			// Unfollowing someone who is only followed also sends false, but its result is applied
			// through the confirmed branch of state 27.
			NetworkClient.getInstance().requestFriendAction(this, uid, false);
			setState(26);
		}
		else if (state == 27)
		{
			popup.release();
			popup = null;

			if (confirmed)
			{
				ProfileStore.getInstance().removeFollow(uid);
				ProfileStore.getInstance().save();
				friendList.state.focusFirst();
				setState(0);
			}
			else
			{
				setState(1);
			}
		}
	}

	final public void paint(Graphics g)
	{
		if (friendList != null)
		{
			friendList.paint(g);
		}

		// The popup is drawn only while its confirmation state is active. In the request states
		// that follow, it still exists but is not painted.
		if (state == 10
				|| state == 20
				|| state == 24)
		{
			popup.paint(g);
		}
	}

	public final void showDeleteGroupPopup()
	{
		popup = new LoginForm();
		// Centres the dialog vertically: with contentHeight 300 and a popup height of 120, offsetY
		// is (300-120)>>1 = 90.
		popup.offsetY = ((contentHeight - popup.height) >> 1);
		popup.addMessage("刪除", 0xFF0000);

		final String groupName = ProfileStore.getInstance().groupName;

		final TextLabel dialogLabel;
		{
			dialogLabel = new TextLabel(popup);
			dialogLabel.singleLine = false;
			dialogLabel.width = popup.width;
			dialogLabel.setText(new StringBuffer("確定刪除這個群組？|").append(groupName).toString());
			dialogLabel.anchor = 0;
		}
		popup.addWidget(dialogLabel);

		// Delete leads to state 11, which sends the request. Cancel jumps to 13 with confirmed
		// still false, so onUpdate only releases the popup.
		popup.addButton("/but2_delete.png", "/but2_delete.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setState(11);
			}			
		});
		popup.addButton("/but2_cancel.png", "/but2_cancel.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setState(13);
			}			
		});
	}

	public final void showRemoveFriendPopup()
	{
		popup = new LoginForm();
		popup.offsetY = ((contentHeight - popup.height) >> 1);
		popup.addMessage("移除", 0xFF0000);

		final TextLabel dialogLabel;
		{
			dialogLabel = new TextLabel(popup);
			dialogLabel.singleLine = false;
			dialogLabel.width = popup.width;
			// Reads display_name for the uid stored by showFriendMenu, so that method must run
			// first.
			final String displayName = (String)ProfileStore.getInstance().getProfileField(uid, "display_name");
			dialogLabel.setText(new StringBuffer("確定移除此朋友？|").append(displayName).toString());
			dialogLabel.anchor = 0;
		}
		popup.addWidget(dialogLabel);

		// Sure leads to the remove request (21); cancel goes to 23 with confirmed false.
		popup.addButton("/but2_sure.png", "/but2_sure.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setState(21);
			}			
		});
		popup.addButton("/but2_cancel.png", "/but2_cancel.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setState(23);
			}			
		});
	}

	public final void showUnfollowPopup()
	{
		popup = new LoginForm();
		popup.offsetY = ((contentHeight - popup.height) >> 1);
		popup.addMessage("移除", 0xFF0000);

		final TextLabel dialogLabel;
		{
			dialogLabel = new TextLabel(popup);
			dialogLabel.singleLine = false;
			dialogLabel.width = popup.width;
			final String displayName = (String)ProfileStore.getInstance().getProfileField(uid, "display_name");
			dialogLabel.setText(new StringBuffer("確定移除追蹤此人？|").append(displayName).toString());
			dialogLabel.anchor = 0;
		}
		popup.addWidget(dialogLabel);

		// Sure leads to the unfollow request (25); cancel goes to 27 with confirmed false.
		popup.addButton("/but2_sure.png", "/but2_sure.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setState(25);
			}			
		});
		popup.addButton("/but2_cancel.png", "/but2_cancel.png", new ButtonAction() {
			final public void onAction(Widget sender, int command)
			{
				setState(27);
			}			
		});
	}

	public final void onItemClicked(Response response)
	{
		// Success path for the pending request: each branch shows its message through
		// showErrorDialog and moves to the matching apply state. Any other state falls through to
		// the superclass.
		if (state == 12)
		{
			confirmed = true;
			showErrorDialog(response, "刪除成功");
			setState(13);		
		}
		else if (state == 15)
		{
			showErrorDialog(response, "追蹤朋友成功");
			Hashtable data = ProfileStore.getInstance().getProfile(uid);
			// Patches the cached profile so the next friend menu for this uid offers the cancel
			// item.
			data.put("following_tl", "1");
			setState(16);
		}
		else if (state == 18)
		{
			showErrorDialog(response, "停止追蹤成功");
			Hashtable data = ProfileStore.getInstance().getProfile(uid);
			data.put("following_tl", "0");
			setState(19);
		}
		else if (state == 22)
		{
			confirmed = true;
			showErrorDialog(response, "移除成功");
			setState(23);		
		}
		else if (state == 26)
		{
			confirmed = true;
			showErrorDialog(response, "移除追蹤成功");
			setState(27);		
		}
		else
		{
			super.onItemClicked(response);
		}
	}

	public final void onItemChanged(Response response)
	{
		// Failure path: delete and remove set confirmed false so the apply state leaves the store
		// untouched, while follow changes skip the profile patch.
		if (state == 12)
		{
			confirmed = false;
			showErrorDialog(response, "刪除失敗");
			setState(13);		
		}
		else if (state == 15)
		{
			showErrorDialog(response, "追蹤朋友失敗");
			setState(16);
		}
		else if (state == 18)
		{
			showErrorDialog(response, "停止追蹤失敗");
			setState(19);
		}
		else if (state == 22)
		{
			confirmed = false;
			showErrorDialog(response, "移除失敗");
			setState(23);		
		}
		else if (state == 26)
		{
			confirmed = false;
			showErrorDialog(response, "移除追蹤失敗");
			setState(27);		
		}
		else
		{
			super.onItemChanged(response);
		}
	}

	public final void setState(int i)
	{
		super.setState(i);

		// Every case adjusts the header flags before updateLayout. States not listed, such as 100
		// and 122, keep the flags they already had.
		switch (state)
		{
			// busy states: requests running or results being applied
			case 0:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 22:
			case 23:
			case 25:
			case 26:
			case 27:
				{showingSpinner = true;
				hasOptionBar = false;
				hasSureButton = false;
				hasBackButton = false;}
				break;

			case 1:
				{confirmed = false;
				showingSpinner = false;
				hasOptionBar = true;
				hasSureButton = true;
				hasBackButton = true;
				backIsClose = true;}
				// Entering state 1 needs friendList to exist, since its focus is reset here.
				friendList.state.resetFirst();
				break;

			// confirmation popups
			case 10:
			case 20:
			case 24:
				{confirmed = false;
				showingSpinner = false;
				hasOptionBar = false;
				hasSureButton = true;
				hasBackButton = false;}
				break;

			default:
				break;
		}
		updateLayout();
	}

	public final void onItemSelected(Widget sender, int index)
	{
		Hashtable data = friendList.getItem(index);
		String actType = (String) data.get("acttype");
		String more = (String) data.get("more");
		// A row with a more field opens its acttype as a category instead of a menu.
		if (more != null)
		{
			friendList.setCategory(actType);
			setListHandler(friendList);
			return;
		}

		if ("myself".equals(actType))
		{
			// Sets uploadTarget to 1 for the upload scene before posting its event.
			ProfileStore.getInstance().uploadTarget = 1;
			friendList.state.focusCurrent();
			setSavedByte(SceneManager.EVENT_POST_UPLOAD);
			return;
		}

		if ("group".equals(actType))
		{
			String groupName = (String) data.get("group_name");
			if (TextUtils.isBlank(groupName))
			{
				return;
			}
			ProfileStore.getInstance().groupName = groupName;
			showGroupMenu();
		}
		else
		{
			// Only friend or follow rows with a non-blank uid pass; for example, acttype "follow"
			// with uid "" returns here.
			if ("friend".equals(actType) ? TextUtils.isBlank((String) data.get("uid"))
					: (!"follow".equals(actType) || TextUtils.isBlank((String) data.get("uid"))))
			{
				return;
			}
			showFriendMenu(data);
		}
		// Focuses the first menu item and enters state 122 with inProgress set, a state that
		// setState leaves untouched.
		content.state.focusFirst();
		setState(122);
		inProgress = true;
	}

	public final int[] getIndexBuffer()
	{
		// Returns a fresh one-element array on each call.
		return new int[1];
	}

	public final void onLeave()
	{
		// Leaving the screen parks it in busy state 0.
		setState(0);
	}

	final public void reset()
	{
		// Clears the selected group, uid and outcome so a later visit starts from nothing.
		ProfileStore.getInstance().groupName = null;
		confirmed = false;
		uid = null;
		if (popup != null) 
		{
			popup.release();
			popup = null;
		}

		friendList.release();
		friendList = null;
		super.reset();
	}
}
