/*
 * A PlurkListScreen that lists posts already held in PlurkStore instead of fetching them. init
 * clears the filters and sets a header before onStart reads its height, onPause adds four popup
 * entries, and requestLoadNew fills the ids locally.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class RespondedTimelineScreen
    extends PlurkListScreen {
  /* ---------------- Methods ---------------- */
  public void init() {
    super.init();
    filterType = null;
    includeRead = null;
    includeOwn = null;
    setHeader("/title_overplurk.png");
  }

  public void onPause() {
    super.onPause();
    // The entries go into the popup that super.onPause creates. Each one emits its own saved byte:
    // 1, 6, 7 or 9.
    content.addItem("/menu_wall2.png", "/menu_wall.png",
        new ButtonAction() {
          public void onAction(Widget widget, int index) {
            RespondedTimelineScreen.this.setSavedByte((byte) 1);
          }
        });
    content.addItem("/menu_wmy2.png", "/menu_wmy.png",
        new ButtonAction() {
          public void onAction(Widget widget, int index) {
            RespondedTimelineScreen.this.setSavedByte((byte) 6);
          }
        });
    content.addItem("/menu_wprivate2.png", "/menu_wprivate.png",
        new ButtonAction() {
          public void onAction(Widget widget, int index) {
            RespondedTimelineScreen.this.setSavedByte((byte) 7);
          }
        });
    content.addItem("/menu_wnoread2.png", "/menu_wnoread.png",
        new ButtonAction() {
          public void onAction(Widget widget, int index) {
            RespondedTimelineScreen.this.setSavedByte((byte) 9);
          }
        });
  }

  public void requestLoadNew() {
    // Runs from state 10 after the state has become 11. It appends ids in the store's sorted
    // order, skipping any already present, and goes straight to state 12. With hasMore false, the
    // list gets no time arrow.
    Vector plurks = PlurkStore.getInstance().sortedPlurks();
    for (int i = 0; i < plurks.size(); i++) {
      Hashtable plurk = (Hashtable) plurks.elementAt(i);
      ProfileStore.getInstance().processPlurk(false, plurk);
      String plurkId = (String) plurk.get("plurk_id");
      if (!plurkIds.contains(plurkId)) {
        plurkIds.addElement(plurkId);
      }
      ProfileStore.getInstance().putPlurk(plurk);
    }
    unreadCount = 0;
    this.hasMore = false;

    setState(12);
  }
}
