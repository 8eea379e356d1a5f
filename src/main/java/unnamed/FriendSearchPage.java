/*
 * Lists the profile store's search results under a centered title image. The constructor places
 * the title and starts the list just below it. setItems rebuilds the rows through buildItems,
 * turns each into a widget with getItemAt, registers them with the container and the focus state,
 * and then restores focus. Result rows are FriendCards with their own layout, and hasMore appends
 * a "more" row.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FriendSearchPage extends FriendListPanel {
	
	/**
	 * Read by buildItems, so it must be set before setItems to add the trailing "more" row.
	 */
	public boolean hasMore;

	public FriendSearchPage() {
		this.offsetX = 0;
		this.offsetY = 0;
		this.loader = new ImageView(null);
		this.loader.setImagePath("/title_searchfriend.png");
		// Centers the title: with a 240-pixel screen and a 100-pixel image, (240 - 100) >> 1 = 70,
		// because subtraction binds tighter than the shift.
		this.loader.offsetX = Display2.screenWidth - this.loader.width >> 1;
		// List rows start right below the title image.
		this.offset = this.loader.offsetY + this.loader.height;
	}

	public final void buildItems() {
		if (this.items == null) {
			this.items = new Vector();
		} else {
			this.items.removeAllElements();
		}
		Vector plurks = ProfileStore.getInstance().getPlurks();
		for (int i = 0; i < plurks.size(); i++) {
			Hashtable hashtable = (Hashtable) plurks.elementAt(i);
			// The acttype tag is written into the store's own Hashtables.
			hashtable.put("acttype", "friend");
			this.items.addElement(hashtable);
		}
		if (this.hasMore) {
			Hashtable hashtable;
			(hashtable = new Hashtable()).put("more", "/time_arrow.png");
			hashtable.put("acttype", "friend");
			this.items.addElement(hashtable);
		}
	}

	public final void setItems(Vector vector, int n, ButtonAction itemListener) {
		this.buildItems();
		// n is first the viewport height and is then reused as the focus index.
		this.viewportHeight = n;
		this.state.clear();
		this.container.children.removeAllElements();
		for (int i = 0; i < this.items.size(); ++i) {
			final Widget itemAt = this.getItemAt(i);
			itemAt.setListener(itemListener);
			this.container.addChild(itemAt);
			this.state.add(itemAt);
		}
		// A negative focus index falls back to row 0.
		if ((n = this.state.focusIndex) < 0) {
			n = 0;
		}
		this.state.setFocus(n);
		this.relayoutVisible();
	}

	public final Widget getItemAt(final int n) {
		final Hashtable hashtable = (Hashtable) this.items.elementAt(n);
		final String more = (String) hashtable.get("more");
		if (more != null) {
			final IconItem icon;
			(icon = new IconItem(this) {
				public final void paint(final Graphics graphics) {
					if (this.visible) {
						final int color = graphics.getColor();
						final int screenX = this.screenX;
						final int screenY = this.screenY;
						final int width = this.width;
						final int height = this.height;
						Graphics target;
						int fill;
						if (this.isCurrent()) {
							final Graphics current = graphics;
							final int highlight = 16777160;
							target = current;
							fill = highlight;
						} else {
							final Graphics normal = graphics;
							final int background = 16777215;
							target = normal;
							fill = background;
						}
						target.setColor(fill);
						graphics.setClip(screenX, screenY, width, height);
						graphics.fillRect(screenX, screenY, width, height);
						super.paint(graphics);
						graphics.setColor(6579300);
						graphics.setClip(screenX, screenY, width, height);
						graphics.drawLine(screenX, screenY, screenX + width, screenY);
						graphics.setColor(color);
					}
				}
			}).setText(more);
			icon.selectedIcon = more;
			// The "more" row spans the screen minus a 5-pixel margin on each side, the same as the
			// cards.
			icon.width = Display2.screenWidth - 10;
			icon.height += 5;
			icon.offsetX = 5;
			return icon;
		}
		FriendCard card;
		(card = new FriendCard(null) {
			public final void layoutItems() {
				this.setColorAndSize(16777160, Display2.screenWidth - 10, 50);
				this.offsetX = 5;
				ProfileImage avatar;
				int n;
				// Visible cards push the avatar 35 pixels right, other cards 3 pixels.
				if (this.visible) {
					avatar = this.icon;
					n = avatar.offsetX + 35;
				} else {
					avatar = this.icon;
					n = avatar.offsetX + 3;
				}
				avatar.offsetX = n;
				final ProfileImage icon = this.icon;
				// Centers the avatar vertically inside the 50-pixel card.
				icon.offsetY += (this.height - this.icon.height >> 1);
				this.nameLabel.textColor = 0;
				final TextLabel nameLabel = this.nameLabel;
				nameLabel.offsetX += this.icon.offsetX + this.icon.width + 5;
				// Centers two text lines vertically: with fontHeight 16, (50 - 32) >> 1 = 9 for
				// the name, and the count line sits at 9 + 16 + 1 = 26.
				this.nameLabel.offsetY = this.height - (Display2.fontHeight << 1) >> 1;
				this.countLabel.textColor = 8289918;
				this.countLabel.offsetX = this.nameLabel.offsetX;
				this.countLabel.offsetY = this.nameLabel.offsetY + Display2.fontHeight + 1;
			}
		}).loadProfile(hashtable);
		return card;
	}

	@Override
	public final void paint(final Graphics graphics) {
		// The title is drawn first so the list paints over it.
		this.loader.paint(graphics);
		super.paint(graphics);
	}
	
}
