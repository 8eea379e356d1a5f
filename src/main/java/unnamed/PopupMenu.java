/*
 * Draws a popup menu whose background image sits at the bottom of the screen, with items stacked
 * over it in rows. setIcon must run before addItem, because each item is positioned from the row
 * height and width that setIcon derives from the image.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupMenu extends Widget {

  public Vector items;
  public ImageView title;
  private int iconType;
  private int centerX;
  private int rowHeight;
  
  public PopupMenu(Widget parent) {
    super(parent);
    
    items = new Vector();
    createState();
  }

  public final void setIcon(String imagePath) {
    title = new ImageView(null);
    title.setImagePath(imagePath);
    title.offsetX = 0;
    title.offsetY = Display2.screenHeight - title.height;
    
    // Each known background image carries a fixed row count, and rowHeight is the image height
    // divided by that count, e.g. a 300-pixel /menu_popbg.png gives 50-pixel rows.
    if ("/menu_popbg-po.png".equals(imagePath)) {
      iconType = 4;
    }
    else if ("/menu_popbg-f.png".equals(imagePath)) {
      iconType = 5;
    }
    else if ("/menu_popbg.png".equals(imagePath)) {
      iconType = 6;
    }
    else if ("/menu_popbg-more.png".equals(imagePath)) {
      iconType = 1;
    }
    
    centerX = title.width >> 1;
    rowHeight = title.height / iconType;
  }
  
  public final void addItem(String iconPath, String label, ButtonAction handler) {
    IconItem m = new IconItem(title) {
      public final void paint(Graphics g) {
        if (visible) {
          String image = isCurrent() ? selectedIcon : imagePath;
          Image img = ImageCache.getInstance().getImage(image);
          
          if (img != null) {
            computeBounds();
            drawImageClipped(g, img, screenX, screenY, width, height, 0);
          }
        }
      }
    };
    m.setListener(handler);
    m.selectedIcon = iconPath;
    m.setText(label);
    m.setAlign(Graphics.HCENTER | Graphics.BOTTOM);
    m.offsetX = centerX;
    // The nth item, counting from 0, gets offsetY (n+1) * rowHeight, so the first item sits one
    // row down.
    m.offsetY = (items.size() + 1) * rowHeight;
    items.addElement(m);
    state.add(m);
  }

  public final void paint(Graphics g) {
    title.paint(g);
    
    // The background is drawn first so the items paint over it.
    for (int i = items.size(); --i >= 0;) {
      Widget m = (Widget)items.elementAt(i);
      m.paint(g);
    }
  }

  public final void onActivate() {
    super.onActivate();
  }

  public final void release() {
    title.release();
    title = null;
    
    for (int i = items.size(); --i >= 0;) {
      Widget m = (Widget)items.elementAt(i);
      m.release();
    }
    items = null;
    
    super.release();
  }

}
