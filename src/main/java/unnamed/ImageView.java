/*
 * Shows one cached image inside a widget box, optionally over a solid fill. setImagePath takes the
 * box size from the image that ImageCache returns, paint fills the background and draws the image
 * clipped to the box, and release evicts the image from the cache before the widget itself is
 * released.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageView extends Widget {
    public String imagePath;
    /**
     * A negative value means no background fill; paint only fills when this is zero or more, and
     * clear sets it back to -1.
     */
    public int backgroundColor = -1;

    public ImageView(Widget parent) {
        super(parent);
    }

    /**
     * Leaves the current width and height untouched when the cache returns no image for the path.
     */
    public void loadImageSize() {
        Image image;
        if ((image = ImageCache.getInstance().getImage(this.imagePath, false)) != null) {
            this.width = image.getWidth();
            this.height = image.getHeight();
        }
    }

    public final void setImagePath(String path) {
        this.imagePath = path;
        loadImageSize();
    }

    public final void setColorAndSize(int backgroundColor, int width, int height) {
        this.backgroundColor = backgroundColor;
        // Zero or negative sizes keep the current dimension, so a size already taken from the
        // image survives.
        if (width > 0) {
            this.width = width;
        }
        if (height > 0) {
            this.height = height;
        }
    }

    public final void setAlign(int alignment) {
        this.anchor = alignment;
    }

    public void paint(Graphics g) {
        if (this.visible) {
            computeBounds();

            if (this.backgroundColor >= 0) {
                int color = g.getColor();
                g.setColor(this.backgroundColor);
                g.setClip(this.screenX, this.screenY, this.width, this.height);
                g.fillRect(this.screenX, this.screenY, this.width, this.height);
                g.setColor(color);
            }
            Image image;
            if ((image = ImageCache.getInstance().getImage(this.imagePath)) != null) {
                drawImageClipped(g, image, this.screenX, this.screenY, this.width, this.height, 0);
            }
        }
    }

    public static void drawImageClipped(Graphics g, Image image, int x, int y, int width, int height, int anchor) {
        // The clip cuts off any part of the image that extends past the box.
        g.setClip(x, y, width, height);
        g.drawImage(image, x, y, anchor);
    }

    public void release() {
        if (this.imagePath != null) {
            ImageCache.getInstance().removeImage(this.imagePath);
        }
        super.release();
    }

    public void clear() {
        this.imagePath = null;
        this.backgroundColor = -1;
    }
}
