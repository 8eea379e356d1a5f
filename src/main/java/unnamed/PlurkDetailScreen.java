/*
 * Shows one plurk at the top as its own PlurkItem, with its responses listed below in an ItemList
 * whose ids live in plurkIds, and runs a small state machine for loading, popup menus, deletion
 * and link lists. Key handling moves focus between the top item (menuOpen true) and the responses,
 * and selection reaches onListItemSelected, which builds the owner or response popup. A deletion
 * runs as confirm dialog, then onUpdate sends the request, then onItemClicked or onItemChanged
 * records the outcome in deleted, then onUpdate cleans up. setState sets the option bar, back
 * button and spinner flags for each state and relayouts. The current plurk is read from
 * ProfileStore throughout.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlurkDetailScreen extends PlurkListScreen
{

	public final void init()
	{
		super.init();
		hasMore = false;
		filterType = null;
		includeRead = includeOwn = null;
	}

	public final void onStart()
	{
		// These flags are set before updateLayout so the first layout already has the header and
		// OK button and no back button.
		hasHeader = true;
		showingSpinner = false;
		hasOptionBar = false;
		hasSureButton = true;
		hasBackButton = false;
		backIsClose = false;
		updateLayout();
		Hashtable plurk = ProfileStore.getInstance().getCurrentPlurk();
		// The top plurk gets a separate PlurkItem outside listView; its listener sends selection
		// to onListItemSelected, where menuOpen picks the menu.
		responseList = new PlurkItem(null);
		responseList.bgColor = 0xa0a0a0;
		responseList.markContentDirty();
		responseList.bindPlurk(plurk);
		responseList.setListener(new ButtonAction(){
			public final void onAction(Widget sender, int index){screen.onListItemSelected(sender, index);}
			private final PlurkDetailScreen screen = PlurkDetailScreen.this;
		});
		(responseList.createState()).add(responseList);
		listView = new ItemList();
		// Starts the responses just below the top item, e.g. offsetY 40 and height 90 put them at
		// 130.
		listView.offset = responseList.offsetY + responseList.height;
		listView.markHighlighted();
	}

	public final void onPause()
	{
		// Keeps the response focus unless the top item is focused; the size check means an empty
		// list is never asked to focus.
		if (!menuOpen && plurkIds.size() > 0)
			listView.state.focusCurrent();
		// super.onPause is not called and content is replaced, so this popup holds only the
		// refresh entry that enters state 20.
		content = new PopupMenu(null);
		content.setIcon("/menu_popbg-f.png");
		content.addItem("/menu_wupdate2.png", "/menu_wupdate.png", new ButtonAction(){
			public final void onAction(Widget sender, int index){screen.setState(20);}
			private final PlurkDetailScreen screen = PlurkDetailScreen.this;
		});
	}
	
	/**
	 * Builds the popup for the top plurk. A reply entry is always added, a links entry only when
	 * content_link exists, and edit plus delete only when ownUid equals owner_id. Reply and edit
	 * differ only in the source code passed to setSource (2 vs 1) before setSavedByte(-1).
	 */
	private void buildOwnerMenu()
	{
		content = new PopupMenu(null);
		content.setIcon("/menu_popbg-f.png");
		content.addItem("/menu_tresponse2.png", "/menu_tresponse.png", new ButtonAction(){
			public final void onAction(Widget sender, int index)
			{
				ProfileStore.getInstance().setSource((byte)2, null);
				setSavedByte((byte)-1);
			}
			private final PlurkDetailScreen screen = PlurkDetailScreen.this;
		});
		String uid = ProfileStore.getInstance().ownUid;
		Hashtable plurk = ProfileStore.getInstance().getCurrentPlurk();
		String owner = (String)plurk.get("owner_id");
		final Vector contentLinks;
		// The links are captured in a final local so the anonymous action can keep them.
		if ((contentLinks = (Vector)plurk.get("content_link")) != null)
			content.addItem("/menu_rlinkto2.png", "/menu_rlinkto.png", new ButtonAction(){
				public final void onAction(Widget sender, int index)
				{
					openLinkList(screen, links);
					screen.setState(LINK_LIST);
				}
	
				private final PlurkDetailScreen screen;
				private final Vector links = contentLinks;
	
		        {
		            screen = PlurkDetailScreen.this;
		        }
			});
		if (uid.equals(owner))
		{
			content.addItem("/menu_tedit2.png", "/menu_tedit.png", new ButtonAction(){
				public final void onAction(Widget sender, int index)
				{
					ProfileStore.getInstance().setSource((byte)1, null);
					setSavedByte((byte)-1);
				}

				private final PlurkDetailScreen screen;

		        {
		            screen = PlurkDetailScreen.this;
		        }
			});
			content.addItem("/menu_tdelete2.png", "/menu_tdelete.png", new ButtonAction(){
				public final void onAction(Widget sender, int index)
				{
					screen.showDeletePlurkDialog();
					screen.setState(CONFIRM_PLURK_DELETE);
				}

				private final PlurkDetailScreen screen;

				{
					screen = PlurkDetailScreen.this;
				}
			});
		}
	}
	
	/**
	 * Builds the popup for the focused response, found by indexOfLastVisible in plurkIds and
	 * looked up in ProfileStore; its owner_id decides the entries.
	 */
	private void buildOtherMenu()
	{
		if (plurkIds.size() > 0)
			listView.state.focusCurrent();
		content = new PopupMenu(null);
		content.setIcon("/menu_popbg-f.png");
		int idx = listView.state.indexOfLastVisible();
		String plid = (String)plurkIds.elementAt(idx);
		Hashtable res = ProfileStore.getInstance().getPlurk(plid);
		final String ownerId = (String)res.get("owner_id");
		String uid = ProfileStore.getInstance().ownUid;
		Hashtable topPlurk = ProfileStore.getInstance().getCurrentPlurk();
		String owner = (String)topPlurk.get("owner_id");
		// Replying to a person is offered only for other users' responses, and a private reply
		// only when that user is a friend.
		if (!uid.equals(ownerId))
		{
			content.addItem("/menu_rthis2.png",    "/menu_rthis.png", new ButtonAction(){
				public final void onAction(Widget sender, int index)
				{
					ProfileStore.getInstance().setSource((byte)2, ownerId);
					setSavedByte((byte)-1);
				}

				private final PlurkDetailScreen screen;

		        {
		            screen = PlurkDetailScreen.this;
		        }
			});
			if (ProfileStore.getInstance().isFriend(ownerId))
				content.addItem("/menu_rprivate2.png","/menu_rprivate.png", new ButtonAction(){
					public final void onAction(Widget sender, int index)
					{
						ProfileStore.getInstance().setSource((byte)3, ownerId);
						setSavedByte((byte)-1);
					}

					private final PlurkDetailScreen screen;

			        {
			            screen = PlurkDetailScreen.this;
			        }
				});
		}
		final Vector contentLinks;
		if ((contentLinks = (Vector)res.get("content_link")) != null)
			content.addItem("/menu_rlinkto2.png", "/menu_rlinkto.png", new ButtonAction(){
				public final void onAction(Widget sender, int index)
				{
					openLinkList(screen, links);
					screen.setState(LINK_LIST);
				}
	
				private final PlurkDetailScreen screen;
				private final Vector links = contentLinks;
	
		        {
		            screen = PlurkDetailScreen.this;
		        }
			});
		// Delete is offered to the response's author and to the top plurk's owner, e.g. uid "a" on
		// a plurk owned by "a" may delete a response written by "b".
		if (uid.equals(ownerId) || uid.equals(owner))
			content.addItem("/menu_rdelete2.png", "/menu_rdelete.png", new ButtonAction(){
				public final void onAction(Widget sender, int index)
				{
					screen.showDeleteResponseDialog();
					screen.setState(CONFIRM_RESPONSE_DELETE);
				}

				private final PlurkDetailScreen screen;

		        {
		            screen = PlurkDetailScreen.this;
		        }
			});
	}

	public final boolean handleEvent(int key, boolean released)
	{
	    // handleKey gets the first chance at every key; only keys it declines reach the per-state
	    // handling.
	    if (handleKey(key)){
	    	return true;
 		} else if (state == 1) {
	    	if (key == Canvas.UP) {
	    		if (!menuOpen) {
		    		// At the first response previousVisible returns null, so UP moves focus up to
		    		// the top item instead.
		    		if (listView.state.previousVisible() != null)
			    		listView.relayoutVisible();
		    		else {
		    			menuOpen = true;
		    			responseList.state.focusFirst();
		    		}
	    		}
	    	} else if (key == Canvas.DOWN) {
	    		if (menuOpen) {
	    			menuOpen = false;
	    			listView.state.focusFirst();
	    		} else if (listView.state.nextVisible() != null)
	    			listView.relayoutVisible();
	    	} else if (key == Canvas.FIRE) {
	    		if (menuOpen)
	    			responseList.state.invokeSelect();
	    		else {
		    		// Records the focused response index in unreadCount before selecting it.
		    		unreadCount = listView.state.indexOfLastVisible();
		    		listView.state.invokeSelect();
	    		}
	    	} else if (key == -2000) {
	            if (!hasBackButton)
	            	return true;
	        	setSavedByte(SceneManager.EVENT_BACK);
	    	} else if (key == Canvas.LEFT) {
	    		setSavedByte((byte)0);
	    	} else if (key == Canvas.RIGHT) {
	    		setSavedByte((byte)2);
	    	} else
	    		return true;
	    	return true;
		} else if (state == CONFIRM_PLURK_DELETE) {
	    	if (key == Canvas.LEFT) {
		    	dialog2.state.previousVisible();
	    	} else if (key == Canvas.RIGHT) {
		    	dialog2.state.nextVisible();
	    	} else if (key == Canvas.FIRE) {
		    	dialog2.state.invokeSelect();
	    	}
		} else if (state == CONFIRM_RESPONSE_DELETE) {
	    	if (key == Canvas.LEFT) {
		    	dialog2.state.previousVisible();
	    	} else if (key == Canvas.RIGHT) {
		    	dialog2.state.nextVisible();
	    	} else if (key == Canvas.FIRE) {
		    	dialog2.state.invokeSelect();
	    	}
		} else if (state == LINK_LIST) {
	    	if (key == Canvas.UP) {
		    	linkPopup.state.previousVisible();
	    	} else if (key == Canvas.DOWN) {
		    	linkPopup.state.nextVisible();
	    	} else if (key == Canvas.FIRE) {
		    	linkPopup.state.invokeSelect();
	    	} else if (key == -2000) {
	    		setState(1);
	    		linkPopup.release();
	    		linkPopup = null;
	    	}
	    	return true;
	    }
	    return false;
	}

	public final void onUpdate()
	{
		// The deletion states below are advanced once per update; each request branch moves to a
		// waiting state, so a request is sent only once.
		super.onUpdate();
		// Reached from the plurk-delete dialog's delete button; state 52 then waits for the reply
		// callback.
		if (state == RESPONSE_DELETING) {
			String plid = ProfileStore.getInstance().currentPlurkId;
			NetworkClient.getInstance().deletePlurk(this, plid);
			setState(PLURK_DELETED);
		} else if (state == 53) {
			dialog2.release();
			dialog2 = null;
			if (deleted) {
				String plid = ProfileStore.getInstance().currentPlurkId;
				if (PlurkStore.getInstance().delete(plid)) {
		    		ProfileStore.getInstance().currentPlurkId = null;
		    		ProfileStore.getInstance().setSource((byte)0, null);
				}
				setSavedByte(SceneManager.EVENT_BACK);
			} else
				setState(1);
		} else if (state == RESPONSE_DELETED) {
			int idx = listView.state.focusIndex;
			String rid = (String)plurkIds.elementAt(idx);
			String plid = ProfileStore.getInstance().currentPlurkId;
			NetworkClient.getInstance().deleteResponse(this, plid, rid);
			setState(RESPONSE_DELETED_2);
		} else if (state == RESPONSE_DELETE_FAIL) {
			dialog2.release();
			dialog2 = null;
			if (deleted) {
				menuOpen = false;
				int idx = listView.state.focusIndex;
				plurkIds.removeElementAt(idx);
				listView.state.focusFirst();
				setState(10);
			} else
				setState(1);
		}
	}

	// only the last 100 responses are requested
	public final void requestLoadNew()
	{
		// The offset is the response count minus 100, floored at 0: "250" gives "150", "80" gives
		// "0". A missing or non-numeric response_count makes parseInt throw.
		Hashtable plurk = ProfileStore.getInstance().getCurrentPlurk();
		String plurkId = (String)plurk.get("plurk_id");
		String responseCount = (String)plurk.get("response_count");
		int count = Integer.parseInt(responseCount);
		firstPosted = (count > 100L) ? new StringBuffer().append(count - 100L).toString() : "0";
		NetworkClient.getInstance().requestResponses(this, plurkId, firstPosted);
	}

	public final void requestLoadOld()
	{
		Hashtable plurk = ProfileStore.getInstance().getCurrentPlurk();
		String plurkId = (String)plurk.get("plurk_id");
		String responseCount = (String)plurk.get("response_count");
		int count = Integer.parseInt(responseCount);
		String responseOffset = (count > 100L) ? new StringBuffer().append(count - 100L).toString() : "0";
		firstPosted = responseOffset;
		NetworkClient.getInstance().requestResponses(this, plurkId, responseOffset);
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		// The top item is painted over the base list, and any dialog or link list is painted last
		// so it covers both.
		responseList.paint(g);
		if (state == CONFIRM_PLURK_DELETE)
			dialog2.paint(g);
		else if (state == CONFIRM_RESPONSE_DELETE)
			dialog2.paint(g);
		else if (state == LINK_LIST)
			linkPopup.paint(g);
	}

    public final void onListItemSelected(Widget widget, int index)
    {
    	// When the top item is focused, the owner menu is built and focus returns to the response
    	// side for the next time.
    	if (menuOpen) {
    		buildOwnerMenu();
    		menuOpen = false;
    	} else
    		buildOtherMenu();
    	// The popup's first entry is focused before state 122 is entered.
    	content.state.focusFirst();
		setState(122);
		inProgress = true;
    }

    public final void setState(int newState)
	{
		// super runs first so state already holds the new value when the switch reads it;
		// updateLayout at the end applies the flags.
		super.setState(newState);
		switch (state)
		{
		// State 1 clears the deletion result and puts focus on the first response, or on the top
		// item when there are no responses, so FIRE still opens a menu.
		case 1:
			hasOptionBar = true;
			hasBackButton = true;
			backIsClose = false;
			deleted = false;
			if (plurkIds.size() > 0) {
				listView.state.resetFirst();
	    		menuOpen = false;
			} else {
	    		responseList.state.focusFirst();
	    		menuOpen = true;
			}
			showingSpinner = false;
			break;

		// Loading and deletion-request states show the spinner and hide both bars, which also
		// makes handleEvent ignore the back key.
		case 0:
		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case RESPONSE_DELETED:
		case RESPONSE_DELETED_2:
		case RESPONSE_DELETE_FAIL:
		case RESPONSE_DELETING:
		case PLURK_DELETED:
		case 53:
			hasOptionBar = false;
			hasBackButton = false;
			showingSpinner = true;
			break;

		case CONFIRM_RESPONSE_DELETE:
			deleted = false;
			hasOptionBar = false;
			hasBackButton = false;
			showingSpinner = false;
			break;

		// The link list is the only overlay state that shows the back button.
		case LINK_LIST:
			deleted = false;
			hasOptionBar = false;
			hasBackButton = true;
			showingSpinner = false;
			break;

		case CONFIRM_PLURK_DELETE:
			deleted = false;
			hasOptionBar = false;
			hasBackButton = false;
			showingSpinner = false;
			break;

		default:
			break;
		}
		updateLayout();
	}

	/**
	 * Success callback: in a waiting delete state it shows the success message, sets deleted and
	 * moves to the cleanup state that onUpdate handles; state 21 loads responses.
	 */
	public final void onItemClicked(Response response)
    {
		if (state == RESPONSE_DELETED_2) {
			showErrorDialog(response, "刪除成功");
			deleted = true;
			setState(RESPONSE_DELETE_FAIL);
		} else if (state == PLURK_DELETED) {
			showErrorDialog(response, "刪除成功");
			String plurkId = ProfileStore.getInstance().currentPlurkId;
			// The deleted plurk id is stored in ProfileStore before currentPlurkId can be cleared
			// in state 53.
			ProfileStore.getInstance().deletedPlurkId = plurkId;
			deleted = true;
			setState(53);
		} else if (state == 21) {
			handleLoadOld(response);
		} else
			super.onItemClicked(response);
    }

	/**
	 * Failure callback: the same two waiting states show the failure message and clear deleted, so
	 * cleanup only closes the dialog and resumes browsing.
	 */
	public final void onItemChanged(Response response)
    {
		if (state == RESPONSE_DELETED_2) {
			showErrorDialog(response, "刪除失敗");
			deleted = false;
			setState(RESPONSE_DELETE_FAIL);
		} else if (state == PLURK_DELETED) {
			showErrorDialog(response, "刪除失敗");
			deleted = false;
			setState(53);
		} else
			super.onItemChanged(response);
    }

	/**
	 * Replaces plurkIds with the ids in "responses" and stores each plurk, but only when "friends"
	 * is non-empty; otherwise the old list is kept. It then enters state 12 and asks the server to
	 * mark the current plurk as read.
	 */
	public final void handleLoadOld(Response response)
	{
		Vector vFriends = response.getObjectArray("friends");
		if (vFriends != null && !vFriends.isEmpty())
		{
			ProfileStore.getInstance().storeProfiles(vFriends);
        	plurkIds.removeAllElements();

			Hashtable plurk = null;
			Vector vPlurks = response.getObjectArray("responses");
			for (int i = 0; i < vPlurks.size(); i++)
			{
				plurk = (Hashtable)vPlurks.elementAt(i);
				ProfileStore.getInstance().processPlurk(true, plurk);
				String plurkId = (String)plurk.get("plurk_id");
				// Skips duplicate ids, so a repeated response appears only once in the list.
				if (!plurkIds.contains(plurkId))
					plurkIds.addElement(plurkId);
    			ProfileStore.getInstance().putPlurk(plurk);
			}
		}
		setState(12);
		
		String plurkId = ProfileStore.getInstance().currentPlurkId;
		Vector vIds = new Vector(1);
		vIds.addElement(plurkId);
		NetworkClient.getInstance().markRead(this, vIds);
	}

	/**
	 * Rebinds the top item to the current plurk from ProfileStore, moves focus to the first
	 * response and enters state 10.
	 */
	public final void onLeave()
    {
		Hashtable plurkTop = ProfileStore.getInstance().getCurrentPlurk();
		responseList.bindContent(plurkTop);
		menuOpen = false;
		listView.state.focusFirst();
		setState(10);
    }

	public final void reset()
    {
		// Overlays are released and nulled so paint and handleEvent never reach a released widget.
		if (dialog2 != null) {
			dialog2.release();
			dialog2 = null;
		}
		if (linkPopup != null) {
			linkPopup.release();
			linkPopup = null;
		}
		unreadCount = 0;
		menuOpen = false;
		responseList.release();
		super.reset();
		// Assigned directly after super.reset so it overrides any state set there, and without the
		// flag changes that setState would make.
		state = 0;
    }

	/**
	 * Builds the plurk-delete confirmation: delete enters state 51, which sends the request, and
	 * cancel enters state 53 with deleted still false from CONFIRM_PLURK_DELETE, so onUpdate just
	 * returns to browsing.
	 */
	public final void showDeletePlurkDialog()
	{
		dialog2 = new LoginForm();
		// Subtraction binds before the shift, so this centers vertically: screen 320 and form 120
		// give 100. The height is read before any widgets are added.
		dialog2.offsetY = Display2.screenHeight - dialog2.height >> 1;
		dialog2.addMessage("刪除", 0xff0000);
		TextLabel msg = new TextLabel(dialog2);
		msg.setText("確定要刪除您的噗嗎？");
		msg.anchor = 0;
		dialog2.addWidget(msg);
		dialog2.addButton("/but2_delete.png", "/but2_delete.png", new ButtonAction(){

			public final void onAction(Widget widget, int index)
			{
				screen.setState(RESPONSE_DELETING);
			}

			private final PlurkDetailScreen screen;

			{
				screen = PlurkDetailScreen.this;
			}
		});
		dialog2.addButton("/but2_cancel.png", "/but2_cancel.png", new ButtonAction(){

			public final void onAction(Widget widget, int index)
			{
				screen.setState(53);
			}

			private final PlurkDetailScreen screen;

	        {
	            screen = PlurkDetailScreen.this;
	        }
		});
	}

	/**
	 * Builds the response-delete confirmation: delete enters state 41, which sends the request,
	 * and cancel enters state 43, whose cleanup sees deleted false and resumes browsing.
	 */
	public final void showDeleteResponseDialog()
	{
		dialog2 = new LoginForm();
		dialog2.offsetY = Display2.screenHeight - dialog2.height >> 1;
		dialog2.addMessage("刪除", 0xff0000);
		TextLabel msg = new TextLabel(dialog2);
		msg.setText("確定要刪除這則噗嗎？");
		msg.anchor = 0;
		dialog2.addWidget(msg);
		dialog2.addButton("/but2_delete.png", "/but2_delete.png", new ButtonAction(){

			public final void onAction(Widget widget, int index)
			{
				screen.setState(RESPONSE_DELETED);
			}

			private final PlurkDetailScreen screen;

			{
				screen = PlurkDetailScreen.this;
			}
		});
		dialog2.addButton("/but2_cancel.png", "/but2_cancel.png", new ButtonAction(){

			public final void onAction(Widget widget, int index)
			{
				screen.setState(RESPONSE_DELETE_FAIL);
			}

			private final PlurkDetailScreen screen;

	        {
	            screen = PlurkDetailScreen.this;
	        }
		});
	}
	
	/**
	 * Fills a LinkList as tall as the screen; choosing an item reads its href, closes the popup
	 * back to state 1, then opens the address.
	 */
	private void showLinkList(Vector links)
	{
		linkPopup = new LinkList();
		linkPopup.setItems(links, Display2.screenHeight, new ButtonAction(){

			public final void onAction(Widget item, int index)
			{
				Hashtable attributes = ((LinkItem)item).data;
				String url = (String)attributes.get("href");
				screen.setState(1);
				// The popup is released and nulled before openUrl, so the screen is already back
				// in browsing state when the address is opened.
				screen.linkPopup.release();
				screen.linkPopup = null;
				NetworkClient.openUrl(url);
			}

			private final PlurkDetailScreen screen;

			{
				screen = PlurkDetailScreen.this;
			}
		});
	}
	
	/**
	 * Static entry so the anonymous menu actions can reach the private showLinkList through the
	 * screen they hold.
	 */
	public static void openLinkList(PlurkDetailScreen screen, Vector links)
	{
		screen.showLinkList(links);
	}

	/**
	 * The top plurk's item; it is released in reset.
	 */
	public PlurkItem responseList;
	/**
	 * The confirmation dialog, non-null only from a show method until onUpdate's cleanup or reset
	 * releases it.
	 */
	public LoginForm dialog2;
	/**
	 * True while focus is on the top item rather than the responses; FIRE and onListItemSelected
	 * branch on it.
	 */
	private boolean menuOpen;
	/**
	 * Result of the last delete reply, read by the cleanup states 53 and 43; entering a confirm
	 * state or state 1 clears it.
	 */
	public boolean deleted;
	public LinkList linkPopup; 

	/**
	 * State codes: plurk deletion runs 50, 51, 52, 53 and response deletion runs 40, 41, 42, 43.
	 */
	private static final int LINK_LIST = 60;

	private static final int CONFIRM_RESPONSE_DELETE = 40;

	private static final int RESPONSE_DELETED_2 = 42;

	private static final int RESPONSE_DELETE_FAIL = 43;

	private static final int CONFIRM_PLURK_DELETE = 50;

	private static final int RESPONSE_DELETED = 41;

	private static final int RESPONSE_DELETING = 51;
	
	private static final int PLURK_DELETED = 52;
	
}
