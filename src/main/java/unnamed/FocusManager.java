/*
 * Keeps an ordered list of focusable widgets and moves focus among them. The focused widget is the
 * highest-indexed one whose isCurrent is true. previousVisible and nextVisible step to a
 * neighbour, and setFocus and focusFirst jump to a position. The invoke methods pass the focused
 * widget and its position to one of its three handlers.
 */
package unnamed;

import java.util.Vector;

public final class FocusManager {

  public Vector items;
  /**
   * Holds a widget serial rather than a position in items; focusIndex holds the position and stays
   * -1 until setFocus or focusCurrent runs.
   */
  public int selectedIndex;
  public int focusIndex = -1;
  
  public FocusManager() {
    items = new Vector();
  }
  
  public final void clear() {
    items.removeAllElements();
  }

  /**
   * Only non-null widgets with hasListener set join the focus order, and each is made current as
   * it is added.
   */
  public final void add(Widget w) {
    if (w == null || !w.hasListener) {
      return;
    }
    
    w.makeCurrent();
    
    items.addElement(w);
  }
  
  /**
   * Returns 0 both for an empty list and when no widget is current, so callers cannot tell either
   * case apart from focus on the first widget.
   */
  public final int indexOfLastVisible() {
    if (items.isEmpty()) {
      return 0;
    }
    
    for (int i = items.size(); --i >= 0;) {
      Widget child = (Widget)items.elementAt(i);
      
      if (child.isCurrent()) {
        return i;
      }
    }

    return 0;
  }

  /**
   * Acts on the last current widget; when it is first, or none is current, returns null and focus
   * does not wrap.
   */
  public final Widget previousVisible() {
    int size = items.size();
    
    for (int i = size; --i >= 0;) {
      Widget child = (Widget)items.elementAt(i);

      if (!child.isCurrent()) {
        continue;
      }
      
      if (i <= 0) {
        break;
      }
      
      Widget node = (Widget)items.elementAt(i - 1);
      node.makeCurrent();
      
      return node;
    }

    return null;
  }

  public final Widget nextVisible() {
    int size = items.size();
    
    for (int i = 0; i < size; ++i) {
      Widget child = (Widget)items.elementAt(i);

      if (!child.isCurrent()) {
        continue;
      }
      
      if (i >= size - 1) {
        break;
      }
      
      Widget node = (Widget)items.elementAt(i + 1);
      node.makeCurrent();
      
      return node;
    }
    
    return null;
  }
  
  /**
   * selectedIndex changes only when the focused widget has a listener.
   */
  public final void invokeSelect() {
    int i = indexOfLastVisible();
    if (items.isEmpty() || i < 0) {
      return;
    }
    
    Widget w = (Widget)items.elementAt(i);
    OnActionListener l = w.listener;

    if (l != null) {
      l.onAction(w, i);
      selectedIndex = w.serial;
    }
  }

  public final void invokeAction() {
    int i = indexOfLastVisible();
    if (items.isEmpty() || i < 0) {
      return;
    }
    
    Widget w = (Widget)items.elementAt(i);
    OnActionListener l = w.clickHandler;

    if (l != null) {
      l.onAction(w, i);
    }
  }
  
  public final void invokeLongAction() {
    int i = indexOfLastVisible();
    if (items.isEmpty() || i < 0) {
      return;
    }
    
    Widget w = (Widget)items.elementAt(i);
    OnActionListener l = w.changeHandler;
    if (l != null) {
      l.onAction(w, i);
    }
  }

  /**
   * Clamps the position, so with three items -1 becomes 0 and 7 becomes 2.
   */
  public final void setFocus(int index) {
    if (items.isEmpty()) {
      return;
    }
    
    if (index < 0) {
      index = 0;
    }
    else if (index >= items.size()) {
      index = items.size() - 1;
    }
    
    Widget w = (Widget)items.elementAt(index);
    if (w != null) {
      w.makeCurrent();
      selectedIndex = w.serial;
      focusIndex = index;
    }
  }

  public final void focusFirst() {
    if (items.isEmpty()) {
      return;
    }

    Widget w = (Widget)items.firstElement();
    if (w != null) {
      w.makeCurrent();
      selectedIndex = w.serial;
    }
  }

  public final void focusCurrent() {
    if (items.isEmpty()) {
      return;
    }

    int index = indexOfLastVisible();
    Widget w = (Widget)items.elementAt(index);
    if (w != null) {
      selectedIndex = w.serial;
      focusIndex = index;
    }
  }

  /**
   * Passes the stored serial to Widget.setFocusedId without changing it; the first element is only
   * checked for null.
   */
  public final void resetFirst() {
    if (items.isEmpty()) {
      return;
    }

    Widget w = (Widget)items.firstElement();
    if (w != null) {
      Widget.setFocusedId(selectedIndex);
    }
  }

}
