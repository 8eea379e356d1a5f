/*
 * Shows a paged list of posts: plurkIds holds the ids, and ProfileStore holds the post tables.
 * onUpdate drives a state machine. State 10 calls requestLoadNew and waits in 11, and state 20
 * calls requestLoadOld and waits in 21. Responses are merged by handleLoadOld or handleLoadNew,
 * which move on to 12 or 22; there the list is rebuilt and the screen returns to the interactive
 * state 1. isLoading restarts loading when the store is unloaded or the id list is empty.
 * Subclasses set filters and a header in init and add menu entries after onPause.
 */
package unnamed;

import com.obtario.plurk.core.ZenithMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PlurkListScreen extends MenuScreen {
  /* ---------------- Fields ---------------- */
  public Vector plurkIds;
  /**
   * handleLoadOld keeps asking for another page until plurkIds holds at least this many ids.
   */
  public int pageSize;
  public String firstPosted;
  public String lastPosted;
  public String postedFrom;
  public String filterType;
  public Boolean includeRead;
  public Boolean includeOwn;

  /**
   * Cleared only when a response in state 11 carries no user profiles. While it is set, each
   * rebuilt list ends with a time arrow that sets state 10.
   */
  public boolean hasMore;
  /**
   * Set from the last visible index when an item is selected, and passed to populate when the list
   * is rebuilt in state 12.
   */
  public int unreadCount;

  public ImageView header;

  public ItemList listView;

  /* ---------------- Methods ---------------- */
  public PlurkListScreen() {
  }

  public void init() {
    pageSize = 20;
    plurkIds = new Vector();
    postedFrom = null;
    hasMore = true;
  }

  public void onStart() {
    hasHeader = true;
    showingSpinner = false;
    hasOptionBar = false;
    hasSureButton = true;
    hasBackButton = false;
    backIsClose = true;
    updateLayout();

    listView = new ItemList();
    // setHeader must run before onStart for the list to start below the header.
    if (header != null) {
      listView.offset = header.height;
    }
  }

  public void onPause() {
    listView.state.focusCurrent();
    // A fresh popup is built on each pause; subclasses add their entries after calling this.
    content = new PopupMenu(null);
    content.setIcon("/menu_popbg.png");
  }

  public boolean handleEvent(int key, boolean pressed) {
    if (handleKey(key)) {
      return true;
    }
    // In state 1 every key is consumed, including ones with no branch. Events 2 and 5 emit saved
    // bytes 0 and 2, and only when a header is shown.
    if (state == 1) {
      Widget currentItem = null;
      int headerSelection = 0;
      if (key == 1) {
        currentItem = listView.state.previousVisible();
        if (currentItem != null) {
          // Relayout runs only when focus actually moved.
          listView.relayoutVisible();
        }
      } else if (key == 6) {
        currentItem = listView.state.nextVisible();
        if (currentItem != null) {
          listView.relayoutVisible();
        }
      } else if (key == 8) {
        // The visible index is captured before invokeSelect triggers the selection callback.
        unreadCount = listView.state.indexOfLastVisible();
        listView.state.invokeSelect();
      } else if (key == -2000) {
        if (hasBackButton) {
          goBack();
        }
      } else if (key == 2) {
        if (!hasHeader) {
          return true;
        }
        headerSelection = 0;
        setSavedByte((byte) headerSelection);
      } else if (key == 5) {
        if (!hasHeader) {
          return true;
        }
        headerSelection = 2;
        setSavedByte((byte) headerSelection);
      }
      return true;
    }
    return false;
  }

  public void goBack() {
    if (backIsClose) {
      ZenithMIDlet.shutdown();
    } else {
      setSavedByte(SceneManager.EVENT_BACK);
    }
  }

  public final void setHeader(String imagePath) {
    if (imagePath != null) {
      header = new ImageView(null);
      header.setImagePath(imagePath);
      int screenWidth = Display2.screenWidth;
      int headerWidth = header.width;
      // Subtraction binds before the shift, so a 100 wide header on a 240 wide screen sits at 70.
      int headerX = screenWidth - headerWidth >> 1;
      header.offsetX = headerX;
      header.offsetY = 0;
    }
  }

  public void onUpdate() {
    if (updateState()) {
      return;
    } else {
      if (state == 1) {
        return;
      } else if (state == 10) {
        // State moves to 11 before the request, so a subclass that finishes at once can set a
        // later state without it being overwritten; RespondedTimelineScreen does this.
        setState(11);
        requestLoadNew();
        return;
      } else if (state == 12) {
        listView.populate(plurkIds, unreadCount, contentHeight, new ButtonAction() {
          public void onAction(Widget listView, int itemIndex) {
            PlurkListScreen.this.onListItemSelected(listView, itemIndex);
          }
        });
        if (hasMore) {
          listView.addTimeArrow(unreadCount, new ButtonAction() {
            public void onAction(Widget listView, int itemIndex) {
              PlurkListScreen.this.setState(10);
            }
          });
        }
        setState(1);
      } else if (state == 20) {
        requestLoadOld();
        setState(21);
      } else if (state == 22) {
        // State 22 rebuilds the list with an unread count of 0.
        listView.populate(plurkIds, 0, contentHeight, new ButtonAction() {
          public void onAction(Widget listView, int itemIndex) {
            PlurkListScreen.this.onListItemSelected(listView, itemIndex);
          }
        });
        if (hasMore) {
          listView.addTimeArrow(0, new ButtonAction() {
            public void onAction(Widget listView, int itemIndex) {
              PlurkListScreen.this.setState(10);
            }
          });
        }
        setState(1);
      }
    }
  }

  public void onListItemSelected(Widget listView, int itemIndex) {
    Hashtable plurk = plurkAt(itemIndex);
    String plurkId = (String) plurk.get("plurk_id");
    ProfileStore.getInstance().currentPlurkId = plurkId;
    setSavedByte(SceneManager.EVENT_POST_DETAIL);

    // The widget passed in is the selected list item. It is greyed, and its post table is marked
    // read in the copy ProfileStore holds.
    PlurkItem item = (PlurkItem) listView;
    item.bgColor = 0xd0d0d0;
    plurk.put("is_unread", "0");
  }

  public void requestLoadNew() {
    NetworkClient.getInstance().loadNew(
        this,
        postedFrom,
        firstPosted,
        filterType,
        includeRead,
        includeOwn);
  }

  public void requestLoadOld() {
    NetworkClient.getInstance().loadOld(
        this,
        lastPosted,
        firstPosted);
  }

  public void onItemClicked(Response plurks) {
    // Responses are routed by state: the request from state 10 is merged by handleLoadOld, the one
    // from state 20 by handleLoadNew.
    if (state == 11) {
      handleLoadOld(plurks);
    } else if (state == 21) {
      handleLoadNew(plurks);
    } else {
      super.onItemClicked(plurks);
    }
  }

  public void onItemChanged(Response error) {
    if (state == 11) {
      // An error still moves on to 12 or 22, so the list is rebuilt from the ids it already holds.
      showErrorDialog(error, "\u8b80\u53d6\u6216\u66f4\u65b0\u5931\u6557");
      setState(12);
    } else if (state == 21) {
      showErrorDialog(error, "\u8b80\u53d6\u6216\u66f4\u65b0\u5931\u6557");
      setState(22);
    } else {
      super.onItemChanged(error);
    }
  }

  public void handleLoadOld(Response plurks) {
    Vector profiles = plurks.getObjectArray("plurk_users");
    // A response with no profiles ends paging, and the list is shown as it is.
    if (profiles == null || profiles.isEmpty()) {
      hasMore = false;
      setState(12);
      return;
    }
    hasMore = true;
    ProfileStore.getInstance().storeProfiles(profiles);
    Vector list = plurks.getObjectArray("plurks");
    Hashtable plurk = null;
    String plurkType = null;
    String plurkId = null;
    for (int i = 0; i < list.size(); i++) {
      plurk = (Hashtable) list.elementAt(i);
      plurkType = (String) plurk.get("plurk_type");
      plurkId = (String) plurk.get("plurk_id");
      // Only types "2" and "3" that PlurkStore lacks are saved there; every post is still
      // processed and put into ProfileStore.
      if (("3".equals(plurkType) || "2".equals(plurkType)) && !PlurkStore.getInstance().contains(plurkId)) {
        PlurkStore.getInstance().save(plurk);
      }
      ProfileStore.getInstance().processPlurk(false, plurk);
      // New ids are appended in response order, and duplicates are skipped.
      if (!plurkIds.contains(plurkId)) {
        plurkIds.addElement(plurkId);
      }
      ProfileStore.getInstance().putPlurk(plurk);
    }
    updatePostedDates();
    // With pageSize 20, 12 ids leave 8 missing and loop back to state 10; 25 ids give -5 and state
    // 12.
    int missing = pageSize - plurkIds.size();
    if (missing <= 0) {
      setState(12);
    } else {
      setState(10);
    }
  }

  public final void handleLoadNew(Response plurks) {
    Vector profiles = plurks.getObjectArray("plurk_users");
    if (profiles == null || profiles.isEmpty()) {
      setState(22);
      return;
    }
    ProfileStore.getInstance().storeProfiles(profiles);
    Vector items = plurks.getObjectArray("plurks");
    Hashtable plurk = null;
    String plurkType = null;
    String plurkId = null;
    // Walking backwards while inserting at 0 keeps response order at the front: [a, b] onto [c]
    // becomes [b, c], then [a, b, c].
    for (int i = items.size(); --i >= 0; ) {
      plurk = (Hashtable) items.elementAt(i);
      plurkType = (String) plurk.get("plurk_type");
      plurkId = (String) plurk.get("plurk_id");
      if (("3".equals(plurkType) || "2".equals(plurkType)) && !PlurkStore.getInstance().contains(plurkId)) {
        PlurkStore.getInstance().save(plurk);
      }
      ProfileStore.getInstance().processPlurk(false, plurk);
      if (!plurkIds.contains(plurkId)) {
        plurkIds.insertElementAt(plurkId, 0);
      }
      ProfileStore.getInstance().putPlurk(plurk);
    }
    updatePostedDates();
    setState(22);
  }

  public final void updatePostedDates() {
    // Needs a non-empty plurkIds, since Vector.firstElement throws on an empty vector. lastPosted
    // comes from the first id and postedFrom from the last, both passed through
    // DateUtil.toIsoDateTime.
    Hashtable newest = this.firstPlurk();
    this.lastPosted = (String) newest.get("posted");
    this.lastPosted = DateUtil.toIsoDateTime(lastPosted);
    Hashtable oldest = this.lastPlurk();
    this.postedFrom = (String) oldest.get("posted");
    this.postedFrom = DateUtil.toIsoDateTime(postedFrom);
  }

  public final int[] getIndexBuffer() {
    return new int[1];
  }

  public final Hashtable firstPlurk() {
    String plurkId = (String) plurkIds.firstElement();
    return ProfileStore.getInstance().getPlurk(plurkId);
  }

  public final Hashtable lastPlurk() {
    String plurkId = (String) plurkIds.lastElement();
    return ProfileStore.getInstance().getPlurk(plurkId);
  }

  public final Hashtable plurkAt(int index) {
    String plurkId = (String) plurkIds.elementAt(index);
    return ProfileStore.getInstance().getPlurk(plurkId);
  }

  public void onLeave() {
    // isLoading may itself switch to state 100 or 10. Only otherwise is focus reset, a deleted id
    // removed once and cleared, and the list rebuilt through state 12.
    if (!isLoading()) {
      listView.state.resetFirst();
      String deletedPlurkId = ProfileStore.getInstance().deletedPlurkId;
      if (!TextUtils.isBlank(deletedPlurkId)) {
        plurkIds.removeElement(deletedPlurkId);
        ProfileStore.getInstance().deletedPlurkId = null;
      }
      setState(12);
    }
  }

  public boolean isLoading() {
    // Has side effects: an unloaded store sets state 100, and an empty id list sets state 10.
    if (!ProfileStore.getInstance().loaded) {
      setState(100);
      return true;
    }
    if (plurkIds == null || plurkIds.isEmpty()) {
      setState(10);
      return true;
    }
    return false;
  }

  public void paint(Graphics gfx) {
    listView.paint(gfx);
    if (header != null) {
      header.paint(gfx);
    }
  }

  public void setState(int newState) {
    super.setState(newState);
    // States not listed, such as 100, leave the flags unchanged. State 1 needs listView to exist,
    // because it resets its focus.
    switch (state) {
      case 0:
      case 10:
      case 11:
      case 12:
      case 20:
      case 21:
      case 22:
        showingSpinner = true;
        hasOptionBar = false;
        hasBackButton = false;
        break;
      case 1:
        listView.state.resetFirst();
        hasOptionBar = true;
        hasBackButton = true;
        backIsClose = true;
        showingSpinner = false;
    }
    updateLayout();
  }

  public void release() {
  }

}
