/*
 * Vertically scrolling list that shows only the children that fit in a viewport. setItems asks
 * getItemAt for one widget per item, wires each to the shared action, adds it to an internal
 * container and to the focus state, and then calls relayoutVisible. relayoutVisible picks a window
 * of children around the focused index into visibleItems. paint stacks that window top-down from
 * offset, drawing the current widget last. Activation and release walk visibleItems and the
 * container.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScrollableList extends Widget {
    /**
     * Height in pixels that relayoutVisible fills.
     */
    public int viewportHeight;
    public Vector items;
    /**
     * Top y coordinate where painting starts. It also reduces the usable viewport height.
     */
    public int offset;
    public Vector visibleItems;
    public LayoutContainer container = new LayoutContainer(null, (byte) 1, (byte) 0);

    public ScrollableList() {
        super(null);
        createState();
    }

    /**
     * setItems calls this once for each index of the items Vector and uses the returned widget
     * directly.
     */
    public Widget getItemAt(int i) {
        return null;
    }

    public void paint(Graphics g) {
        int posY = offset;
        if (!visible) {
            return;
        }
        Vector v = visibleItems;
        if (v == null) {
            return;
        }
        Widget focused = null;
        Widget prev = null;
        for (int i = 0; i < v.size(); i++) {
            Widget w = (Widget) v.elementAt(i);
            // Positions are recomputed on every paint: the first visible widget sits at offset and
            // each next one directly below its predecessor.
            w.offsetY = prev == null ? posY : prev.offsetY + prev.height;
            if (w.isCurrent()) {
                focused = w;
            } else {
                w.paint(g);
            }
            prev = w;
        }
        // The current widget is painted after all others so that it draws on top of any overlap.
        if (focused != null) {
            focused.paint(g);
        }
    }

    public void setItems(Vector newList, int vpHeight, ButtonAction action) {
        items = newList;
        viewportHeight = vpHeight;
        for (int i = 0; i < items.size(); i++) {
            Widget w = getItemAt(i);
            w.setListener(action);
            container.addChild(w);
            state.add(w);
        }
        // Reapplies the existing focus index now that the children are registered, before
        // computing the visible window.
        state.setFocus(state.focusIndex);
        relayoutVisible();
    }

    // Collects the children around the focused one, alternating downwards and upwards, until the viewport is filled.
    public final void relayoutVisible() {
        if (visibleItems == null) {
            visibleItems = new Vector();
        } else {
            visibleItems.removeAllElements();
        }
        // For example, viewportHeight 100 and offset 0 give limit 100. With ten 20px items and loc
        // 5, the window grows 5, 6, 4, 7, 3 until acc reaches 100, leaving visibleItems
        // [3,4,5,6,7].
        int limit = viewportHeight - offset;
        int loc = state.indexOfLastVisible();
        Vector all = container.children;
        int total = all.size();
        if (total <= 0) {
            return;
        }
        boolean goUp = true;
        int acc = 0;
        boolean goDown = true;
        Widget focus = (Widget) all.elementAt(loc);
        acc += focus.height;
        visibleItems.addElement(focus);
        int offs = 1;
        int rounds = 0;
        while (true) {
            // rounds grows once per pass and stops the loop after total passes, even if the
            // viewport is never filled, for example when the items are too short.
            if (rounds >= total) {
                return;
            }
            if (goDown) {
                int idx = loc + offs;
                if (idx < total) {
                    Widget next = (Widget) all.elementAt(idx);
                    acc += next.height;
                    visibleItems.addElement(next);
                    if (acc >= limit) {
                        // When the focus is the last child, only upward growth happens. On
                        // overflow the topmost (just-inserted) item is dropped so the window ends
                        // at the last child without exceeding the limit.
                        if (loc == total - 1) {
                            visibleItems.removeElementAt(0);
                        }
                        return;
                    }
                } else {
                    goDown = false;
                }
            }
            if (goUp) {
                int prevIdx = loc - offs;
                if (prevIdx >= 0) {
                    Widget prev = (Widget) all.elementAt(prevIdx);
                    acc += prev.height;
                    // Upward neighbours are inserted at the front so that visibleItems stays in
                    // top-to-bottom order for paint.
                    visibleItems.insertElementAt(prev, 0);
                    if (acc >= limit) {
                        if (loc == total - 1) {
                            visibleItems.removeElementAt(0);
                        }
                        return;
                    }
                } else {
                    goUp = false;
                }
            }
            rounds++;
            offs++;
        }
    }

    public void onActivate() {
        if (visibleItems == null) {
            return;
        }
        // Activates in reverse, from the bottom visible item to the top.
        for (int i = visibleItems.size() - 1; i >= 0; i--) {
            Widget w = (Widget) visibleItems.elementAt(i);
            w.onActivate();
        }
        super.onActivate();
    }

    public void release() {
        // Assumes relayoutVisible has run. A list released before that has a null visibleItems
        // here.
        visibleItems.removeAllElements();
        visibleItems = null;
        container.release();
        container = null;
        items = null;
        super.release();
    }
}
