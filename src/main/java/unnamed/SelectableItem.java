/*
 * Checkbox-style item that swaps between on and off background images through IconItem and can
 * carry a text label to its right. Layout widens the item by the label's width. When the item is
 * current, paint fills its bounds with backgroundColor before the icon and label.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SelectableItem extends IconItem {
    public SelectableItem(Widget parent) {
        super(parent);
        this.selectedIcon = "/checkbox_on_background.png";
        this.imagePath = "/checkbox_off_background.png";
    }

    public final void setLabelText(String string) {
        if (!TextUtils.isBlank(string)) {
            // A blank string creates no label, so the later layout and paint calls skip it.
            label = new TextLabel(this);
            label.setText(string);
            label.setAlign(Graphics.VCENTER | Graphics.LEFT);
        }
    }

    public final void layout() {
        if (label == null) {
            return;
        }
        // Both lines add to existing values, so each call moves the label right again and widens
        // the item again.
        label.offsetX += width;
        // Centres the label text vertically in a row; for rowHeight 24 and fontHeight 16, the
        // offset is 4.
        label.offsetY = (Display2.rowHeight - Display2.fontHeight) / 2;
        width += label.width;
    }

    public final void layoutAt(int x, int y) {
        if (label == null) {
            return;
        }
        // Same as layout, but measured from the origin x, y.
        label.offsetX += x + width;
        label.offsetY = y + (Display2.rowHeight - Display2.fontHeight) / 2;
        width += label.width;
    }

    public void paint(Graphics g) {
        if (visible) {
            // The highlight fill is drawn only for the current item, and the previous colour is
            // restored afterwards.
            if (isCurrent()) {
                int oldColor = g.getColor();
                int x = screenX;
                int y = screenY;
                int w = width;
                int h = height;

                g.setColor(backgroundColor);
                g.setClip(x, y, w, h);
                g.fillRect(x, y, w, h);
                g.setColor(oldColor);
            }
            super.paint(g);
            if (label != null) {
                label.paint(g);
            }
        }
    }

    public void onActivate() {
        super.onActivate();
    }

    public void release() {
        if (label != null) {
            label.release();
        }
        label = null;
        super.release();
    }

    private TextLabel label;
}
