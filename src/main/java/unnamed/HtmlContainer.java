/*
 * Turns a Vector of tag maps into a vertical stack of child widgets. Images and picture or video
 * links become scaled ProfileImages with a fallback icon, "ex_link" anchors become underlined
 * text, other anchors are skipped, and any other tag becomes plain text. buildContent creates the
 * widgets, and addChild stacks each one below the previous child and sets height to the sum of
 * child heights. layoutChildren then shifts every child by the container's own offset. Children
 * are created with this container's parent as their parent, so their offsets start out independent
 * of this container.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HtmlContainer extends Widget {

    public Vector   items           = new Vector();
    /**
     * When true, only the first entry is built and text is single-line, giving a one-item preview.
     * When false, all entries are built and text wraps.
     */
    public boolean  wrapText        = true;
    public int      textColor;
    public int      linkColor;

    public HtmlContainer(Widget parent) {
        super(parent);
    }

    public final void buildContent(Vector data) {
        Hashtable map;
        // Earlier items are dropped from the list, so a rebuild starts from an empty stack.
        items.removeAllElements();
        // Math.min keeps an empty Vector at zero passes: 5 entries give 1 with wrapText and 5
        // without it.
        int num = wrapText ? Math.min(1, data.size()) : data.size();
        for (int i = 0; i < num; i++) {
            map = (Hashtable) data.elementAt(i);
            String str = (String) map.get("tagname");
            Widget item = null;
            if ("img".equals(str)) {
                str = (String) map.get("src");
                item = new ProfileImage(parent) {
                    public final String defaultImagePath() {
                        return "/stat_notify_alarm.png";
                    }
                };
                ((ProfileImage) item).scaled = true;
                ((ProfileImage) item).setUrl(str);
            } else if ("a".equals(str)) {
                str = (String) map.get("class");
                if ("ex_link".equals(str)) {
                    str = (String) map.get("text");
                    item = new TextLabel(parent) {
                        public final void paint(Graphics g) {
                            // Uses the underlined font only while this label paints, then restores
                            // the plain font so later widgets are unaffected.
                            g.setFont(Display2.underlinedFont);
                            super.paint(g);
                            g.setFont(Display2.plainFont);
                        }
                    };
                    ((TextLabel) item).width = width;
                    ((TextLabel) item).singleLine = wrapText;
                    ((TextLabel) item).textColor = linkColor;
                    ((TextLabel) item).setText(str);
                } else if ("ex_link pictureservices".equals(str)) {
                    str = (String) map.get("src");
                    item = new ProfileImage(parent) {
                        public final String defaultImagePath() {
                            return "/stat_notify_alarm.png";
                        }
                    };
                    ((ProfileImage) item).scaled = true;
                    // A blank src shows the fallback icon directly instead of loading a URL.
                    if (TextUtils.isBlank(str)) {
                        ((ProfileImage) item).setImagePath("/stat_notify_alarm.png");
                    } else {
                        ((ProfileImage) item).setUrl(str);
                    }
                } else if ("ex_link youtube".equals(str)) {
                    str = (String) map.get("src");
                    item = new ProfileImage(parent) {
                        public final String defaultImagePath() {
                            return "/stat_notify_alarm.png";
                        }
                    };
                    ((ProfileImage) item).scaled = true;
                    ((ProfileImage) item).setUrl(str);
                } else {
                    // other link classes are skipped
                    continue;
                }
            } else {
                str = (String) map.get("text");
                item = new TextLabel(parent);
                ((TextLabel) item).width = width;
                ((TextLabel) item).singleLine = wrapText;
                ((TextLabel) item).textColor = textColor;
                ((TextLabel) item).setText(str);
            }
            // Reached only when a widget was built; unrecognised link classes skip it through
            // continue.
            addChild(item);
        }
    }

    private void addChild(Widget child) {
        Widget item;
        if (!items.isEmpty()) {
            item = (Widget) items.lastElement();
            // The previous child's bottom edge is added to the offsetY the new child already has,
            // so each item starts where the one above ends.
            child.offsetY += item.offsetY + item.height;
        }
        items.addElement(child);

        // Height is recomputed as the plain sum of the child heights, with no gaps, and each add
        // walks the whole list.
        int h = 0;
        for (int i = items.size(); --i >= 0 ; ) {
            h += ((Widget) items.elementAt(i)).height;
        }
        height = h;
    }

    public final void layoutChildren() {
        // Adds the container offset to every child. Calling it twice shifts the children twice, so
        // it belongs once after buildContent.
        for (int i = items.size(); --i >= 0;) {
            Widget w = (Widget) items.elementAt(i);
            w.offsetX += this.offsetX;
            w.offsetY += this.offsetY;
        }
    }

    public final void paint(Graphics g) {
        if (visible) {
            for (int j = 0; j < items.size(); j++) {
                ((Widget) items.elementAt(j)).paint(g);
            }
        }
    }

    public final void onActivate() {
        super.onActivate();
    }

    public final void release() {
        super.release();
    }

}
