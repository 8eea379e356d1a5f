/*
 * Lays out a single-row scrollable list eight glyphs wide at the right edge of its parent,
 * building one colored text cell per qualifier entry.
 */
package unnamed;

import java.util.Hashtable;

public final class QualifierRow extends ScrollableList {
  
  public QualifierRow(Widget parent) {
    offsetX = parent.offsetX + parent.width - Display2.glyphWidth * 8;
    offsetY = parent.screenY + (Display2.rowHeight >> 1);
    width = Display2.glyphWidth * 8;
    height = Display2.rowHeight;
    offset = offsetY;
  }
  
  public final Widget getItemAt(int index) {
    Hashtable data = (Hashtable)items.elementAt(index);
    String text = (String)data.get("Qualifier_Translated");
    String color = (String)data.get("Qualifier_Background");
    InputField cell = new InputField(null);
    cell.borderColor = 0xaaaaaa;
    cell.focusColor = 0xffffc8;
    cell.setAlign(6);
    cell.setText(text);
    cell.textColor = 0xffffff;
    // The background is a hex string, e.g. ff8800 parses to 0xff8800; a non-hex value throws
    // NumberFormatException.
    cell.bgColor = Integer.valueOf(color, 16);
    cell.offsetX = offsetX;
    cell.width = width;
    cell.height = height;
    return cell;
  }
  
}
