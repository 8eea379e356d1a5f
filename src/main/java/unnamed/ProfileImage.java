/*
 * Shows a profile picture that starts as a bundled default and switches to a remote image once
 * that image is in the image cache. setUrl only records a missing URL. The first paint after that
 * starts the download with this widget as the listener, and onItemClicked caches the bytes and
 * switches imagePath. The static loadingUrls list is shared by every instance, so each URL is
 * requested once while it is in flight.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProfileImage extends ImageView implements ItemListener {
	
	/**
	 * URLs with a download in flight: paint adds them and a successful download reply removes
	 * them.
	 */
	public static final Vector loadingUrls = new Vector();
	public boolean loaded;
	public boolean scaled;
	public String pendingUrl;

	public ProfileImage(final Widget widget) {
		super(widget);
		this.setImagePath(this.defaultImagePath());
		this.loaded = true;
	}

	public String defaultImagePath() {
		return "/po_profiledf.gif";
	}

	public final void setUrl(final String pendingUrl) {
		// A value that is not an http URL leaves imagePath unchanged.
		if (TextUtils.isHttpUrl(pendingUrl)) {
			if (!RmsImageCache.getInstance().hasImage(pendingUrl)) {
				this.loaded = false;
				this.pendingUrl = pendingUrl;
				return;
			}
			this.loaded = true;
			this.imagePath = pendingUrl;
		} else {
			this.loaded = true;
		}
		this.pendingUrl = null;
	}

	public void paint(final Graphics graphics) {
		if (this.visible) {
			this.computeBounds();
			if (this.backgroundColor >= 0) {
				final int color = graphics.getColor();
				graphics.setColor(this.backgroundColor);
				graphics.setClip(this.screenX, this.screenY, this.width, this.height);
				graphics.fillRect(this.screenX, this.screenY, this.width, this.height);
				graphics.setColor(color);
			}
			Image image;
			// An imagePath that ImageCache cannot supply, such as a URL whose download is still
			// running, draws the default image instead.
			if ((image = ImageCache.getInstance().getImage(this.imagePath, true)) == null) {
				image = ImageCache.getInstance().getImage(this.defaultImagePath(), true);
			}
			this.drawImageClipped(graphics, image, this.screenX, this.screenY, this.width, this.height, 0);
			if (!this.loaded) {
				// Set first so that the check runs once per setUrl rather than on every repaint.
				this.loaded = true;
				if (RmsImageCache.getInstance().hasImage(this.pendingUrl)) {
					this.imagePath = this.pendingUrl;
					this.pendingUrl = null;
					return;
				}
				// Another instance is already fetching this URL, so this one only points imagePath
				// at it and picks the image up from the cache once it lands.
				if (ProfileImage.loadingUrls.contains(this.pendingUrl)) {
					this.imagePath = this.pendingUrl;
					this.pendingUrl = null;
					return;
				}
				ProfileImage.loadingUrls.addElement(this.pendingUrl);
				NetworkClient.getInstance().downloadImage(this, this.pendingUrl);
			}
		}
	}

	public final void onItemClicked(final Response response) {
		boolean cached = false;
		final byte[] data = response.buffer;
		// A scaled image is cached at this widget's current size.
		if (this.scaled) {
			cached = RmsImageCache.getInstance().cacheScaledImage(this.pendingUrl,
					data, this.width, this.height);
		} else {
			cached = RmsImageCache.getInstance().cacheImage(this.pendingUrl, data);
		}
		if (cached) {
			this.imagePath = this.pendingUrl;
		}
		// The URL leaves the in-flight list whether or not caching succeeded.
		loadingUrls.removeElement(this.pendingUrl);
		this.pendingUrl = null;
	}

	public final void onItemChanged(final Response obj) {
		this.pendingUrl = null;
	}

	public final void onItemRemoved(final Response obj) {
		this.pendingUrl = null;
	}

	public void onActivate() {
		// empty
	}

	public void release() {
		this.pendingUrl = null;
	}

}
