/*
 * Builds a form of option rows on top of LoginForm. Each row is a text or image title followed by
 * square SelectableItems. Rows stack downward from the last child already added. layoutBackground
 * sets the padding and shake offsets and centres the form. setSelectedIndex turns focusable into a
 * single-choice mark across every SelectableItem in the form.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionForm extends LoginForm {
    public final void addOptionRow(String label, int color, int itemColor, Vector items) {
        // The first row starts at the padding origin plus the shake offset.
        int fx = paddingOffsets[0] + shakeOffsets[0];
        int fy = paddingOffsets[1] + shakeOffsets[1];

        Widget title;
        if (!children2.isEmpty()) {
            Widget last = (Widget) children2.lastElement();
            // Widgets are vertically centred, so offsetY is the last child's centre. Adding half
            // its height gives its bottom edge, plus a 3 px gap; for offsetY 40 and height 20, the
            // next row starts at 53.
            fy = last.offsetY + (last.height >> 1) + 3;
        }

        // a label starting with "/" is an image resource path
        if (!TextUtils.isBlank(label) && label.startsWith("/")) {
            ImageView imageView = new ImageView(this);
            imageView.setImagePath(label);
            imageView.setAlign(Graphics.VCENTER | Graphics.LEFT);
            title = imageView;
        } else {
            TextLabel textLabel = new TextLabel(this);
            textLabel.setText(label);
            textLabel.textColor = color;
            textLabel.setAlign(Graphics.VCENTER | Graphics.LEFT);
            title = textLabel;
        }
        title.offsetX = fx;
        // The title is centred within a row of Display2.rowHeight starting at fy.
        title.offsetY = fy + (Display2.rowHeight >> 1);
        children2.addElement(title);

        // Items begin 5 px right of the title. Each is a rowHeight square, and layout() may widen
        // it by its label's width before the 2 px step to the next item.
        int itemX = title.offsetX + title.width + 5;
        int itemY = title.offsetY;
        int itemWidth = Display2.rowHeight;
        int itemHeight = itemWidth;
        for (int i = 0; i < items.size(); i++) {
            SelectableItem s = (SelectableItem) items.elementAt(i);
            s.setAlign(Graphics.VCENTER | Graphics.LEFT);
            s.setColorAndSize(itemColor, 0, 0);
            s.offsetX = itemX;
            s.offsetY = itemY;
            s.width = itemWidth;
            s.height = itemHeight;
            s.layout();
            children2.addElement(s);
            itemX += s.width + 2;
        }
    }

    public final void layoutBackground() {
        shakeOffsets[0] = 0;
        shakeOffsets[1] = 0;
        shakeOffsets[2] = 0;
        shakeOffsets[3] = -1;

        paddingOffsets[0] = 20;
        paddingOffsets[1] = 10;
        paddingOffsets[2] = -20;
        paddingOffsets[3] = -10;

        width = Display2.screenWidth - 6;
        height = Display2.screenHeight - 6;
        // The form is 6 px smaller than the screen in each direction, so this centring leaves a 3
        // px margin on every side.
        offsetX = (Display2.screenWidth - width) >> 1;
        offsetY = (Display2.screenHeight - height) >> 1;
    }

    public final void setSelectedIndex(int index) {
        Object item;
        for (int i = 0; i < children2.size(); i++) {
            if (!((item = children2.elementAt(i)) instanceof SelectableItem)) continue;
            SelectableItem selectableItem = (SelectableItem) item;
            // Exactly the items whose serial equals index become focusable, and all others are
            // cleared. This holds across all rows, not per row.
            selectableItem.focusable = selectableItem.serial == index;
        }
    }
}
