/*
 * Shows an image widget through the shared image cache: setText sets the image path, and paint
 * picks the path by focus and current state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconItem extends ImageView {

	public IconItem(Widget parent) {
		super(parent);
	}

	public void setText(String text) {
		super.setImagePath(text);
	}

	@Override
	public void paint(Graphics g) {
		if (this.visible) {
			String path = (this.focusable ? this.selectedIcon : this.imagePath);
			// A non-current item looks the path up with a "+" prefix, so "a.png" becomes "+a.png",
			// a separate cache key.
			if (!isCurrent()) {
				path = new StringBuffer().append("+").append(path).toString();
			}
			Image image = ImageCache.getInstance().getImage(path);
			if (image != null) {
				computeBounds();
				drawImageClipped(g, image, this.screenX, this.screenY, this.width, this.height, 0);
			}
		}
	}

	@Override
	public void onActivate() {
		super.onActivate();
	}

	@Override
	public void release() {
		if (this.selectedIcon != null) {
			ImageCache.getInstance().removeImage(this.selectedIcon);
			this.selectedIcon = null;
		}
		super.release();
	}

	public String selectedIcon;
}
