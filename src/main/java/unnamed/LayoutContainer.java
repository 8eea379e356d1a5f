/*
 * Arranges child widgets in a row or column and places each child as it is added. Anchors 0 and 3
 * stack the children one after another, 1 and 4 centre the whole run, 2 and 5 push it to the far
 * edge, and 6 spreads it with equal gaps. The container grows to its largest child in both axes,
 * and its extent along the layout direction starts from the parent's. paint, onActivate and
 * release are forwarded to every child.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* 
 * direction : 1 lays the children out vertically, any other value horizontally. 
 * anchor : how the children are placed along that direction. 
 */
public class LayoutContainer extends Widget {

    public byte direction;
    public Vector children;

    public LayoutContainer(Widget parent, byte direction, byte anchor) {
        // Passing null detaches the container from the given parent. That parent only supplies the
        // starting offset and the starting height (vertical) or width (otherwise).
        super(null);
        this.direction = direction;
        this.anchor = anchor;

        children = new Vector();
        
        if (parent != null) {
            offsetX = parent.offsetX;
            offsetY = parent.offsetY;
            if (this.direction == 1) {
                this.height = parent.height;
            } else {
                this.width = parent.width;
            }
        }
    }
    
    public final void addChild(Widget child) {
        // The container grows before the child is placed, so centring and end alignment use the
        // enlarged size.
        if (width < child.width) {
            width = child.width;
        }
        if (height < child.height) {
            height = child.height;
        }
        
        switch (anchor) {
        case 0 :
        case 3 :
            // place the child after the last one
            if (!children.isEmpty()) {
                final Widget last = (Widget) children.lastElement();
                if (direction == 1) {
                    // The previous child's end is added to the new child's own offset, so any
                    // offset it carries stays as a margin: a last child at 10 with height 20 puts
                    // a child with offsetY 2 at 32.
                    child.offsetY += last.offsetY + last.height;
                } else {
                    child.offsetX += last.offsetX + last.width;
                }
            }
            children.addElement(child);
            break;

        case 1 :
        case 4 :
            // center the children
            children.addElement(child);
            
            if (direction == 1) {
                int tempy = 0;
                for (int i = children.size(); --i >= 0;) {
                    tempy += ((Widget)children.elementAt(i)).height;
                }
                // Every add repositions all children. Heights 20 and 30 in a 100-high container
                // start at (100 - 50) >> 1 = 25, giving 25 and 45. Children taller than the
                // container give a negative start.
                int nextY = (this.height - tempy) >> 1;
                for (int i = 0; i < children.size(); i++) {
                    final Widget w = (Widget) children.elementAt(i);
                    w.offsetY = nextY;
                    nextY += w.height;
                }
            } else {
                int tempx = 0;
                for (int i = children.size(); --i >= 0;) {
                    tempx += ((Widget)children.elementAt(i)).width;
                }
                int nextX = (this.width - tempx) >> 1;
                for (int i = 0; i < children.size(); i++) {
                    final Widget w = (Widget) children.elementAt(i);
                    w.offsetX = nextX;
                    nextX += w.width;
                }
            }
            
            break;

        case 2 :
        case 5 :
            children.addElement(child);
            if (direction == 1) {
                // align items to bottom
                int temp = this.height;
                for (int i = children.size(); --i >= 0;) {
                    final Widget w = (Widget) children.elementAt(i);
                    temp -= w.height;
                    w.offsetY = temp;
                }
            } else {
                int temp = this.width;
                // align items to right
                for (int j = children.size(); --j >= 0;) {
                    final Widget w = (Widget) children.elementAt(j);
                    temp -= w.width;
                    w.offsetX = temp;
                }
            }
            
            break;
            
        case 6 :
            // spread the children with equal gaps
            children.addElement(child);
            if (direction == 1) {
                int tempy = 0;
                for (int i = children.size(); --i >= 0;) {
                    tempy += ((Widget) children.elementAt(i)).height;
                }
                int temp = 0;
                // Splits the free space into one more gap than there are children. With height 100
                // and heights 20 and 30, gap = 50 / 3 = 16, so the offsets are 16 and 52. The
                // integer remainder is left at the end.
                int gap = (this.height - tempy) / (children.size() + 1);
                for (int i = 0; i < children.size(); i++) {
                    final Widget w = (Widget) children.elementAt(i);
                    temp += gap;
                    w.offsetY = temp;
                    temp += w.height;
                }
            } else {
                int tempx = 0;
                for (int i = children.size(); --i >= 0;) {
                    tempx += ((Widget) children.elementAt(i)).width;
                }
                int temp = 0;
                int gap = (this.width - tempx) / (children.size() + 1);
                for (int i = 0; i < children.size(); i++) {
                    final Widget w = (Widget) children.elementAt(i);
                    temp += gap;
                    w.offsetX = temp;
                    temp += w.width;
                }
            }
            break;
            
        // Any other anchor neither places nor stores the child; only the container's size grows.
        default :
            break;
        }

    }

    public void paint(Graphics g) {
        if (visible) {
            for (int i = 0; i < children.size(); i++) {
                final Widget w = (Widget) children.elementAt(i);
                w.paint(g);
            }
        }

    }

    public void onActivate() {
        // release sets children to null, so this check lets a released container be activated
        // without failing.
        if (children != null) {
            for (int i = children.size(); --i >= 0;) {
                final Widget w = (Widget) children.elementAt(i);
                w.onActivate();
            }
        }

        super.onActivate();
    }

    public void release() {
        if (children != null) {
            for (int i = children.size(); --i >= 0;) {
                final Widget w = (Widget) children.elementAt(i);
                w.release();
            }
        }
        children = null;

        super.release();
    }

}
