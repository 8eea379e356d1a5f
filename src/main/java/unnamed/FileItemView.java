/*
 * Renders one row for a file entry: an icon picked by the entry's file type, with the file name
 * beside it. bindPlurk sizes the row, sets the icon and the name, then lays out the children,
 * while bindContent only swaps the text. paint fills the background, draws both children and draws
 * a separator on the top edge.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class FileItemView extends PlurkItem {
  /* ---------------- Methods ---------------- */
  public FileItemView(Widget parent) {
    super(parent);
    bgColor = 0xffffff;
    avatar = new ImageItem(this);
    nameLabel = new TextLabel(this);
  }

  public boolean bindPlurk(Hashtable plurk) {
    setColorAndSize(0xFFFFC8, screenWidth, headerHeight);
    String fileName = (String) plurk.get("file_name");
    String fileType = (String) plurk.get("file_type");
    // Only the exact type "directory" gets the archive icon; any other type, or a missing one,
    // gets the gallery icon.
    if ("directory".equals(fileType)) {
      avatar.setImagePath("/ic_menu_archive.png");
    } else {
      avatar.setImagePath("/ic_menu_gallery.png");
    }

    // The label gets the row width minus the icon before its text is set.
    nameLabel.width = width - avatar.width;
    nameLabel.setText(fileName);

    layoutChildren();
    return false;
  }

  public void bindContent(Hashtable plurk) {
    String fileName = (String) plurk.get("file_name");
    nameLabel.setText(fileName);
  }

  private void layoutChildren() {
    offsetX = 0;
    avatar.offsetX = 0;
    avatar.offsetY = 0;

    nameLabel.textColor = 0x000000;

    int nameLeftX = avatar.offsetX + avatar.width;
    int nameX = nameLeftX + 5;
    nameLabel.offsetX = nameX;
    // Centres the name on the icon: a 32 high icon and a 12 high label give an offset of 10.
    int nameY = (avatar.height - nameLabel.height) >> 1;
    nameLabel.offsetY = nameY;

    int iconH = avatar.height;
    // Row height is the larger of the icon height and rowHeight times one fewer than the line
    // count, so rows of 16 with 3 lines give 32.
    int nameH = Display2.rowHeight * (nameLabel.getLineCount() - 1);
    int maxH = Math.max(iconH, nameH);
    height = maxH;
  }

  public void paint(Graphics gfx) {
    int oldColor = gfx.getColor();
    int x = this.screenX;
    int y = this.screenY;
    int width = this.width;
    int height = this.height;

    // The current row uses backgroundColor instead of its own bgColor.
    int color = isCurrent() ? backgroundColor : bgColor;
    gfx.setColor(color);
    gfx.setClip(x, y, width, height);
    gfx.fillRect(x, y, width, height);

    computeBounds();
    avatar.paint(gfx);
    nameLabel.paint(gfx);

    gfx.setColor(0x646464);
    gfx.setClip(x, y, width, height);
    gfx.drawLine(x, y, x + width, y);

    gfx.setColor(oldColor);
  }

  public void onActivate() {
    super.onActivate();
  }

  public void release() {
    avatar.release();
    avatar = null;
    nameLabel.release();
    nameLabel = null;
    super.release();
  }
}
