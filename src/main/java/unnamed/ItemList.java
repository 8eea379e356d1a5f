/*
 * Shows a scrollable list of plurk entries: items holds plurk ids, and getItemAt looks each one up
 * in ProfileStore and builds a PlurkItem for it. populate rebuilds the child widgets and focus
 * order from a new list, and addTimeArrow appends one extra focusable row after them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemList extends ScrollableList {

  public boolean highlighted;
  
  public ItemList() {
    offsetX = 0;
    offsetY = 0;
    width = Display2.screenWidth;
    offset = 0;
  }
  
  public final void markHighlighted() {
    highlighted = true;
  }

  public final void populate(Vector list, int selectedId, int viewportHeight, ButtonAction handler) {
    setItems(list);
    this.viewportHeight = viewportHeight;
    // Clears the focus order and children before re-adding, so repeated calls do not pile up
    // widgets. Entries that fail to bind are skipped, so focus positions can run behind list
    // positions.
    state.clear();
    container.children.removeAllElements();
    
    if (items != null && !items.isEmpty()) {
      for (int i = 0; i < items.size(); ++i) {
        Widget child = getItemAt(i);
        if (child != null) {
          child.setListener(handler);
          container.addChild(child);
          state.add(child);
        }
      }

      // selectedId is treated as a position and clamped by setFocus.
      state.setFocus(selectedId);
      relayoutVisible();
    }
    else {
      if (visibleItems == null) {
        visibleItems = new Vector();
      }
      else {
        visibleItems.removeAllElements();
      }
    }
  }

  public final void addTimeArrow(int selectedId, ButtonAction handler) {
    IconItem m = new IconItem(this) {
      public final void paint(Graphics g) {
        if (visible) {
          int oldColor = g.getColor();
          int dy = screenY;
          int dw = width;
          int dh = height;
          g.setColor(isCurrent() ? 0xffffc8 : 0xffffff);
          g.setClip(0, dy, dw, dh);
          g.fillRect(0, dy, dw, dh);
          super.paint(g);
          g.setColor(0x646464);
          g.setClip(0, dy, dw, dh);
          g.drawLine(0, dy, dw, dy);
          g.setColor(oldColor);
        }
      }
    };
    String time_arrow = "/time_arrow.png";
    m.setText(time_arrow);
    m.selectedIcon = time_arrow;
    // Centers the icon before widening it to the full row, e.g. a 40-pixel icon in a 240-pixel
    // list gives offsetX 100; >> binds looser than -, so the difference is halved.
    m.offsetX = width - m.width >> 1;
    m.width = width;
    m.height = Math.max(m.height, Display2.rowHeight);
    m.setListener(handler);
    container.addChild(m);
    state.add(m);
    state.setFocus(selectedId);
  }

  public final void setItems(Vector list) {
    items = list;
  }
  
  public Widget getItemAt(int index) {
    String plurkId = (String)items.elementAt(index);
    ProfileStore store = ProfileStore.getInstance();
    Hashtable data = store.getPlurk(plurkId);
    PlurkItem item = new PlurkItem(null);
    if (highlighted) {
      item.markContentDirty();
    }
    // A true result from bindPlurk means no widget is returned for this id.
    if (item.bindPlurk(data)) {
      item = null;
    }
    return item;
  }
  
  public void paint(Graphics g) {
    super.paint(g);
  }

  public void onActivate() {
    super.onActivate();
  }

  public void release() {
    super.release();
  }
  
}
