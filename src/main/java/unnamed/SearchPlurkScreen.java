/*
 * Shows plurk search results in the shared plurk list and pages through them with an offset
 * cursor. Both load requests send the stored search query with postedFrom, handleLoadOld stores
 * each returned plurk and advances the cursor, and setState switches the spinner and option bar
 * between loading states and state 1.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class SearchPlurkScreen extends PlurkListScreen {

    public final void init() {
        super.init();
        // The inherited filter fields are nulled; the search requests below send none of them.
        this.filterType = null;
        this.includeRead = null;
        this.includeOwn = null;
        this.firstPosted = null;
        setHeader("/title_searchplurk.png");
    }

    public final void onStart() {
        this.hasHeader = true;
        this.showingSpinner = false;
        this.hasOptionBar = false;
        this.hasSureButton = true;
        this.hasBackButton = false;
        this.backIsClose = false;
        updateLayout();
        this.listView = new ItemList();
        if (this.header != null) {
            // The list starts below the header, so it is offset by the header's height when a
            // header exists.
            this.listView.offset = this.header.height;
        }
    }

    public final void onPause() {
        this.listView.state.focusCurrent();
        this.content = new PopupMenu(null);
        this.content.setIcon("/menu_popbg-f.png");
        this.content.addItem("/menu_wcontect2.png", "/menu_wcontect.png", new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                SearchPlurkScreen.setSavedByte((byte) 2);
            }
        });
        this.content.addItem("/menu_wcall2.png", "/menu_wcall.png", new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                SearchPlurkScreen.setSavedByte(SceneManager.EVENT_POST_FRIEND_MANAGE);
            }
        });
    }

    public final void goBack() {
        setSavedByte(SceneManager.EVENT_POST_FRIEND_ADD);
    }

    public final void requestLoadNew() {
        // Both directions make the same call, so new and old loads page forward from the same
        // cursor.
        NetworkClient.getInstance().searchPlurks(this, ProfileStore.getInstance().searchQuery, this.postedFrom);
    }

    public final void requestLoadOld() {
        NetworkClient.getInstance().searchPlurks(this, ProfileStore.getInstance().searchQuery, this.postedFrom);
    }

    public final void handleLoadOld(Response response) {
        int nextState;
        Vector responses;
        // An empty or absent users list marks the end of results and goes to state 12.
        if ((responses = response.getObjectArray("users")) != null && !responses.isEmpty()) {
            this.hasMore = true;
            this.postedFrom = response.getString("last_offset");
            ProfileStore.getInstance().storeProfiles(responses);
            // The plurks array is assumed present whenever users is non-empty.
            responses = response.getObjectArray("plurks");
            Hashtable hashtable = null;
            int size = 0;
            while (size < responses.size()) {
                hashtable = (Hashtable) responses.elementAt(size);
                String plurkType = (String) hashtable.get("plurk_type");
                String id = (String) hashtable.get("plurk_id");

                // Only plurk types "2" and "3" are saved to PlurkStore, and only when their id is
                // not stored yet.
                if (("3".equals(plurkType) || "2".equals(plurkType)) && !PlurkStore.getInstance().contains(id)) {
                    PlurkStore.getInstance().save(hashtable);
                }
                ProfileStore.getInstance().processPlurk(false, hashtable);
                // plurkIds holds no duplicates, so an overlapping page does not inflate the count.
                if (!this.plurkIds.contains(id)) {
                    this.plurkIds.addElement(id);
                }
                ProfileStore.getInstance().putPlurk(hashtable);
                ++size;
            }
            // State 12 once the collected ids reach pageSize, else 10: with pageSize 20 and 15
            // ids, 20 - 15 = 5 > 0 gives 10.
            if (this.pageSize - this.plurkIds.size() <= 0) {
                nextState = 12;
            } else {
                nextState = 10;
            }
        } else {
            this.hasMore = false;
            nextState = 12;
        }

        setState(nextState);
        return;
    }

    public final void setState(int newState) {
        super.setState(newState);
        switch (state) {
            case 0:
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22: {
                // Loading states show the spinner and hide the option bar and back button.
                this.showingSpinner = true;
                this.hasOptionBar = false;
                this.hasBackButton = false;
                break;
            }
            case 1: {
                // State 1 moves focus to the first item and shows the option bar and back button.
                this.listView.state.resetFirst();
                this.hasOptionBar = true;
                this.hasBackButton = true;
                this.backIsClose = false;
                this.showingSpinner = false;
            }
        }
        updateLayout();
    }

    public final void reset() {
        super.reset();
        // The cursor is cleared and the state set to 0, which setState treats as a loading state.
        this.postedFrom = null;
        state = 0;
    }

}
