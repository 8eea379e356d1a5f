/*
 * Shows a scrollable list of link entries under a fixed header image, both three quarters of the
 * screen wide. Each row is built on demand from a Hashtable and parented to the header.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class LinkList extends ScrollableList {
    private ImageView header;
    /**
     * With a 240-pixel screen this is 180, and offsetX in the constructor becomes (240-180)>>1 =
     * 30.
     */
    private static final int listWidth = (Display2.screenWidth * 3 / 4);            // 列表寬度

    public LinkList() {
        header = new ImageView(null);
        header.backgroundColor = 0x9FD9FE;
        header.setImagePath("/menu_rlinkto2.png");
        header.setAlign(17);
        header.width = listWidth;
        header.height += 5;
        header.offsetX = (Display2.screenWidth >> 1);
        header.offsetY = 10;
        offsetX = (Display2.screenWidth - listWidth) >> 1;
        offsetY = header.offsetY + (header.height >> 1);
        offset = header.height;
    }

    public final Widget getItemAt(int index) {
        Hashtable item = (Hashtable)items.elementAt(index);
        // A new row widget is made on every call, and parenting it to the header makes its
        // computeBounds add the header's offsets.
        LinkItem v = new LinkItem(header);
        v.setAlign(17);
        v.width = listWidth;
        v.singleLine = false;
        v.bgColor = 0xFFFFFF;
        v.setData(item);
        // Rows are never shorter than Display2.rowHeight.
        v.height = Math.max(v.height, Display2.rowHeight);
        return v;
    }

    public final void paint(Graphics g) {
        header.paint(g);
        super.paint(g);
    }

    public final void onActivate() {
        header.onActivate();
        super.onActivate();
    }

    public final void release() {
        header.release();
        // header is nulled here, so paint and onActivate must not run after release.
        header = null;
        super.release();
    }
}
