/*
 * Shows emoticons as one centered column of square image cells; each call to getItemAt builds a
 * fresh cell from the Hashtable row at that index.
 */
package unnamed;

import java.util.Hashtable;

public final class EmoticonPanel extends ScrollableList {

    public EmoticonPanel() {
        width = Display2.rowHeight;
        // Centers the column: with screenWidth 240 and rowHeight 40, offsetX is (240 - 40) >> 1 =
        // 100.
        offsetX = (Display2.screenWidth - width) >> 1;
        offsetY = Display2.rowHeight;
        offset = offsetY;
    }

    public final Widget getItemAt(int index) {
        Hashtable data = (Hashtable)items.elementAt(index);
        EmoticonItem item = new EmoticonItem(null);
        item.value = (String)data.get("emoticon_code");
        item.setUrl((String)data.get("emoticon_url"));
        item.backgroundColor = 0xFFFFFF;
        item.offsetX = offsetX;
        item.width = width;
        // Height equals width, so every cell is a rowHeight square.
        item.height = width;
        return item;
    }
}
