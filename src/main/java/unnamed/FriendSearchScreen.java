/*
 * Runs a user search. It shows a form with a title image, a text box, two mode tabs and a search
 * button, then a paged result list with an action popup for each user. Screen states drive the
 * flow: 1 is the form, 10 to 13 send a search and show results, 14 to 16 call addFriend, and 17 to
 * 19 call requestFriendAction, each returning to 13. onUpdate advances the busy states and issues
 * NetworkClient calls, while the two response callbacks show a dialog and pick the next state.
 * Paging tracks addedCount against totalCount, and scrollPos keeps the list position across popups
 * and reloads.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FriendSearchScreen extends MenuScreen {
	/**
	 * 0 searches within this screen; 1 hands the query to another scene. Only the tab matching the
	 * mode is marked focusable.
	 */
	private byte mode;
	/**
	 * 滚动到第几行，用于返回时定位
	 */
    private int scrollPos;
    /**
     * uid of the user chosen in the popup, sent by states 14 and 17; cleared after state 19 and
     * when the results are discarded.
     */
    private String userId;
    
    private ImageView titleImage;
    private InputField searchBox;
    private SelectableItem friendTab;
    private SelectableItem followTab;
    private IconItem searchButton;
    private FocusManager menu;
    private FriendSearchPage resultPage;
    
    /**
     * 已載入的使用者數量
     */
    private String countText;
    /**
     * totalCount is the server's "counts" value and addedCount the users received so far.
     * countText is null on the first request, then addedCount as text for searchUsers. For
     * example, counts 25 after a page of 10 leaves hasMore true and countText "10".
     */
    private int totalCount;    
    private int addedCount;
    
    public void init() {
    	hasHeader = true;
    	hasOptionBar = true;
    	hasSureButton = true;
    	hasBackButton = true;
        backIsClose = true;
        updateLayout();
        buildSearchForm();
    }

    /**
     * The option popup goes into content, and its two entries only post a saved byte for the scene
     * manager.
     */
    public void onPause() {
        menu.focusCurrent();
        content = new PopupMenu(null);
        content.setIcon("/menu_popbg-f.png");
        content.addItem("/menu_wcontect2.png", "/menu_wcontect.png", new ButtonAction() {
        	public void onAction(Widget widget, int data) {
        		FriendSearchScreen.setSavedByte((byte) 2);
            }
        });
        content.addItem("/menu_wcall2.png", "/menu_wcall.png", new ButtonAction() {
        	public void onAction(Widget widget, int data) {
        		FriendSearchScreen.setSavedByte(SceneManager.EVENT_POST_FRIEND_MANAGE);
            }
        });
    }

    /**
     * Key codes follow MainCanvas.mapKey: 1 up, 6 down, 8 fire, 2 left, 5 right, -2000 right soft
     * key. Keys consumed by handleKey stop here; every other path returns false.
     */
    public boolean handleEvent(int keyCode, boolean isRepeat) {
        if (handleKey(keyCode)) {
            return true;
        }
        byte nextScreen;
        // On the form, up and down move between the four form widgets and fire activates the
        // focused one.
        if(state == 1){
	        if (keyCode == 1) {
	            menu.previousVisible();
	            return false;
	        } else if (keyCode == 6) {
	        	menu.nextVisible();
	            return false;
	        } else if (keyCode == 8) {
	            menu.invokeSelect();
	            return false;
	        } else if (keyCode == 2) {
	        	// Left and right fall through to post 1 or 3 through setSavedByte at the end.
	        	nextScreen = 1;
	        } else if (keyCode == 5) {
	        	nextScreen = 3;
	        } else {
	            return false;
	        }
        } else if(state == 13) {    	
	        // While the user popup is open, keys drive the popup instead of the list; fire runs
	        // the chosen entry and then closes it.
	        if (inProgress) {
	            if (keyCode == 1) {
	                content.state.previousVisible();
	                return false;
	            } else if (keyCode == 6) {
	                content.state.nextVisible();
	                return false;
	            } else if (keyCode == 8) {
	                content.state.invokeSelect();
	                closeContent();
	                return false;
	            } else {
	                return false;
	            }
	        } else {
	            if (keyCode == 1) {
	                // The list is relaid out only when a new row was focused, that is when the
	                // call returns non-null.
	                if (resultPage.state.previousVisible() != null) {
	                	resultPage.relayoutVisible();
	                }
	                return false;
	            } else if (keyCode == 6) {
	                if (resultPage.state.nextVisible() != null) {
	                	resultPage.relayoutVisible();
	                }
	                return false;
	            } else if (keyCode == 8) {
	            	resultPage.state.invokeSelect();
	                return false;
	            } else if (keyCode == -2000) {
	            	countText = null;
	                totalCount = 0;
	                addedCount = 0;
	                scrollPos = 0;
	            	userId = null;
	                resultPage.release();
	                resultPage = null;
	                ProfileStore.getInstance().clearPlurks();
	            	setState(1);
	                return false;
	            } else if (keyCode == 2) {
	                nextScreen = 1;
	            } else if (keyCode == 5) {
	                nextScreen = 3;
	            } else {
	                return false;
	            }
	        }
        } else {
            return false;
        }
        setSavedByte(nextScreen);
        return false;
    }

    /**
     * When updateState reports it handled the tick, nothing else runs. Each busy state sends its
     * request once and moves on to a waiting state, so no request repeats; 12 and 16 are one-tick
     * hops back to the list.
     */
    public void onUpdate() {
        if (updateState()) {
            return;
        }
    	int nextState;
        if (this.state == 10){
            // Saving the last visible row brings the list back at the same place after the next
            // page loads.
            scrollPos = resultPage.state.indexOfLastVisible();
            NetworkClient.getInstance().searchUsers(this,searchBox.text, countText);
            nextState = 11;
        } else if (this.state == 12){
            nextState = 13;
        } else if (this.state == 14){
        	NetworkClient.getInstance().addFriend(this,userId);
        	nextState = 15;
        } else if (this.state == 16){
        	nextState = 13;
        } else if (this.state == 17){
        	NetworkClient.getInstance().requestFriendAction(this, userId, true);
        	nextState = 18;
        } else if (this.state == 19){
            userId = null;
        	// After state 18's response, the store is saved and the chosen user forgotten.
        	ProfileStore.getInstance().save();
        	nextState = 13;
        } else {
            return;
        }
        setState(nextState);
    }
    
    /**
     * 绘制基本元素
     */
    public void paint(Graphics g) {
        // Once a result page exists it fills the body; the form is drawn only when there is none.
        if (resultPage != null) {
            resultPage.paint(g);
            return;
        }
        titleImage.paint(g);
        searchBox.paint(g);
        this.friendTab.paint(g);
        this.followTab.paint(g);
        searchButton.paint(g);
    }
    
    public void setState(int state) {
        super.setState(state);
        // Waiting states hide the option bar and back button and show the spinner while a request
        // is pending.
        switch (this.state) {
            case 0:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                hasOptionBar = false;
                hasBackButton = false;
                showingSpinner = true;
                break;

            case 1:
                // While results are held, the form state redirects to the list, e.g. onLeave's
                // setState(1) after a search lands on 13.
                if (resultPage == null) {
                    showingSpinner = false;
                    hasOptionBar = true;
                    hasBackButton = true;
                    backIsClose = true;                    
                    menu.focusFirst();
                } else {
                	setState(13);
                }
                break;

            case 13:
                showingSpinner = false;
                hasOptionBar = false;
                hasBackButton = true;
                backIsClose = false;
                // Needs resultPage to be set; focus returns to the saved row before the visible
                // window is recomputed.
                resultPage.state.setFocus(scrollPos);
                resultPage.relayoutVisible();
                break;

            default:
                break;
        }
        // Runs after every state change, including the nested call made from case 1.
        updateLayout();
    }

    public void onItemClicked(Response response) {
    	int nextState;
        if (state == 11) {
        	// Integer.parseInt throws NumberFormatException when "counts" is missing or not a
        	// number.
        	totalCount = Integer.parseInt(response.getString("counts"));
        	Vector vector = response.getObjectArray("users");

            // An empty or absent users array ends paging and leaves the counters unchanged.
            if (vector != null && !vector.isEmpty()) {
                addedCount += vector.size();
                resultPage.hasMore = totalCount > addedCount;
                countText = String.valueOf(addedCount);
                ProfileStore.getInstance().addPlurks(vector);
            } else {
                resultPage.hasMore = false;
            }
            // The list is shown even after an empty page; state 12 becomes 13 on the next update.
            openFriendList(resultPage, false, false, true, false, new Vector());
            nextState = 12;
        } else if (state == 15) {
            showErrorDialog(response, "交友請求送出");
            nextState = 16;
        } else if (state == 18) {
            showErrorDialog(response, "追蹤朋友成功");
            nextState = 19;
        } else {
            return;
        }
        setState(nextState);
    }

    public void onItemChanged(Response response) {
    	int nextState;
        if (state == 11) {
            // After a failed search, a page that never received a user is dropped so state 1 shows
            // the form; a page already holding users is kept, and setState(1) redirects to it.
            showErrorDialog(response, ProfileOptions.searchPrompts[4]);
            if (addedCount == 0) {
                resultPage = null;
            }
            nextState = 1;
        } else if (state == 15) {
            showErrorDialog(response, "交友請求失敗");
            nextState = 16;
        } else if (state == 18) {
            showErrorDialog(response, "追蹤朋友失敗");
            nextState = 19;
        } else {
            return;
        }
        setState(nextState);
    }

    public int[] getIndexBuffer() {
        // Returns a new one-element array holding 0 on every call.
        return new int[1];
    }
    /**
     * 建立搜尋畫面的元件
     */
    private void buildSearchForm() {
        menu = new FocusManager();
        int color = 0x646464;
        int focusColor = 0xFFFFC8;
        titleImage = new ImageView(null);
        titleImage.setImagePath("/title_search.png");
        // Subtraction binds before the shift, so the title is centred: a 200-wide image on a
        // 240-wide screen gets (240 - 200) >> 1 = 20.
        titleImage.offsetX = Display2.screenWidth - titleImage.width >> 1;
        searchBox = new InputField(null);
        searchBox.borderColor = color;
        searchBox.focusColor = focusColor;
        searchBox.setAlign(0);
        searchBox.offsetX= titleImage.offsetX;
        // The text box sits directly under the title with the same x and width; the tabs start one
        // empty row lower.
        searchBox.offsetY = titleImage.offsetY + titleImage.height;
        searchBox.width = titleImage.width;
        searchBox.height = Display2.rowHeight;
        searchBox.setPrompt(ProfileOptions.searchPrompts[0]);
        searchBox.setListener(new ButtonAction() {
        	public void onAction(Widget widget, int data) {
        		open((TextLabel) widget, ProfileOptions.searchPrompts[1], 30);
            }
        });
        friendTab = new SelectableItem(null);
        friendTab.setAlign(6);
        friendTab.setColorAndSize(focusColor, 0, 0);
        friendTab.offsetX = 0;
        friendTab.offsetY = searchBox.offsetY + searchBox.height + Display2.rowHeight;
        friendTab.width = Display2.rowHeight;
        friendTab.height = Display2.rowHeight;
        friendTab.setLabelText(ProfileOptions.searchPrompts[2]);
        friendTab.layout();
        // mode starts at 0, so at first only the friend tab is focusable; each tab's listener sets
        // mode and updates both flags.
        friendTab.focusable = mode == 0;
        friendTab.setListener(new ButtonAction() {
        	public void onAction(Widget widget, int data) {
        		mode = 0;
                friendTab.focusable = mode == 0;
                followTab.focusable = mode == 1;
            }
        });
        followTab = new SelectableItem(null);
        followTab.setAlign(6);
        followTab.setColorAndSize(focusColor, 0, 0);
        // The follow tab sits 10 pixels right of the friend tab, on the same row.
        followTab.offsetX = friendTab.offsetX + friendTab.width + 10;
        followTab.offsetY = friendTab.offsetY;
        followTab.width = Display2.rowHeight;
        followTab.height = Display2.rowHeight;
        followTab.setLabelText(ProfileOptions.searchPrompts[3]);
        followTab.layout();
        followTab.focusable = mode == 1;
        followTab.setListener(new ButtonAction() {
        	public void onAction(Widget widget, int data) {
                mode = 1;
                friendTab.focusable = mode == 0;
                followTab.focusable = mode == 1;
            }
        });
        searchButton = new IconItem(null);
        searchButton.setListener(new ButtonAction() {
        	public void onAction(Widget widget, int data) {
                // Blank input only shows a message. Mode 0 creates a fresh result page, and state
                // 10 sends the request on the next update. Mode 1 stores the query in ProfileStore
                // and posts a scene event instead of searching here.
                if (TextUtils.isBlank(searchBox.text)) {
                    showMessage("關鍵字不可以空白", true);
                } else if (mode == 0) {
                    resultPage = new FriendSearchPage();
                    setState(10);
                } else if (mode == 1) {
                    ProfileStore.getInstance().searchQuery = searchBox.text;
                    FriendSearchScreen.setSavedByte(SceneManager.EVENT_POST_FILTER_SEARCH);
                }
            }
        });
        searchButton.selectedIcon = "/but_search.png";
        searchButton.setText( "/but_search.png" );
        searchButton.setAlign(0);
        // Right-aligned with a 5-pixel margin, placed just below the tabs.
        searchButton.offsetX = Display2.screenWidth - searchButton.width - 5;
        searchButton.offsetY = friendTab.offsetY + friendTab.height;
        // Insertion order sets the up and down navigation order of the form.
        menu.add(searchBox);
        menu.add(friendTab);
        menu.add(followTab);
        menu.add(searchButton);
        menu.focusFirst();
    }

    public void onItemSelected(Widget sender,int selectedIdx){
        // A row with "more" is the load-more row, and state 10 fetches the next page using
        // countText; any other row opens the user popup.
        Hashtable item = resultPage.getItem(selectedIdx);
        String url= (String)item.get("more");
        if (url != null){
            setState(10);
            return;
        }
        this.showUserMenu(item);
        content.state.focusFirst();
        setState(122);
        inProgress = true;
    }

    /**
     * Saves the list position, remembers the row's uid and builds the popup. The first entry
     * always leads to state 14; the second is added only when ProfileStore does not report the
     * user as followed, and leads to state 17.
     */
    private void showUserMenu(Hashtable item) {
        if (resultPage != null){
            resultPage.state.focusCurrent();
            scrollPos = resultPage.state.indexOfLastVisible();
        }
        hasOptionBar = true;
        content = new PopupMenu(null);
        content.setIcon("/menu_popbg-po.png");
        userId = (String) item.get("uid");
        content.addItem("/menu_fadd2.png", "/menu_fadd.png", new ButtonAction() {
        	public void onAction(Widget widget, int data) {
                setState(14);
            }
        });
        if (!ProfileStore.getInstance().isFollowing(userId)) {
	        content.addItem("/menu_fagree2.png", "/menu_fagree.png", new ButtonAction() {
	        	public void onAction(Widget widget, int data) {
	        		setState(17);
	            }
	        });
        }
    }

	public void onStart() {
	}

	public void onLeave() {
		// Case 1 of setState turns this into the result list when a page is held.
		setState(1);
	}
	
	public void reset(){
		titleImage.onActivate();
        friendTab.onActivate();
        followTab.onActivate();
        searchButton.onActivate();
	}
}
