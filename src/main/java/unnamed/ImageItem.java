/*
 * Holds a decoded picture for a profile-image widget. loadImage turns raw bytes into the image,
 * shrinking it when it is wider than the widget. paint draws that image or, when none is held, the
 * one cached under imagePath.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends ProfileImage {
    public Image image;

    public ImageItem(Widget par) {
        super(par);
    }

    public final String defaultImagePath() {
        return "/ic_menu_gallery.png";
    }

    public final void loadImage(byte[] data) {
        try {
            Image img = Image.createImage(data, 0, data.length);
            // Only the width is compared, so a picture no wider than the widget keeps its own size
            // even if it is taller.
            if (img.getWidth() > width) {
                image = ImageCache.scaleImage(img, width, height);
            } else {
                image = img;
            }
        } catch (Exception e) {
            // Any decoding failure, including null data, leaves image null, so paint falls back to
            // the cached path image.
            image = null;
        } finally {
            System.gc();
        }
    }

    public final void layoutCentered() {
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }
        // This centers the widget on screen: with a 240-pixel screen and a 100-pixel image,
        // offsetX is (240-100)>>1 = 70.
        offsetX = (Display2.screenWidth - width) >> 1;
        offsetY = (Display2.screenHeight - height) >> 1;
    }

    public final void paint(Graphics g) {
        if (visible) {
            computeBounds();
            // A negative backgroundColor means no fill, and the previous drawing color is put back
            // after the fill.
            if (backgroundColor >= 0) {
                int color = g.getColor();
                g.setColor(backgroundColor);
                g.setClip(screenX, screenY, width, height);
                g.fillRect(screenX, screenY, width, height);
                g.setColor(color);
            }
            Image img = image;
            if (img == null) {
                img = ImageCache.getInstance().getImage(imagePath, true);
            }
            drawImageClipped(g, img, screenX, screenY, width, height, 0);
        }
    }

    public final void onActivate() {
        image = null;
        super.onActivate();
    }

    public final void release() {
        image = null;
        super.release();
    }
}
