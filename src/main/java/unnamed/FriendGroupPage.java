/*
 * Turns the profile store's current group into list rows and then into widgets. buildItems fills
 * items with Hashtable rows: an optional group row, friend rows chosen by the store's mode, and a
 * trailing "more" row. getItemAt later maps one row, by index, to either a bordered IconItem or a
 * FriendCard. Each row carries an "acttype" tag that getItemAt and the screen's selection handlers
 * read. The Hashtables come from the store itself, so the tags and icons are written into shared
 * data.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FriendGroupPage extends FriendListPanel {

	public FriendGroupPage() {
		this.offsetX = 0;
		this.offsetY = 0;
		this.offset = 0;
	}

	public final void buildItems() {
		// The Vector is reused rather than replaced, so any reference held elsewhere stays valid;
		// each rebuild starts from an empty list.
		if (this.items == null) {
			this.items = new Vector();
		} else {
			this.items.removeAllElements();
		}
		
		if (this.includeGroups) {
			final String groupName = ProfileStore.getInstance().groupName;
			Hashtable group;
			(group = ProfileStore.getInstance().getGroupInfo(groupName)).put("head",
					"/friend_group.png");
			group.put("acttype", "group");
			this.items.addElement(group);
		}
		if (this.includeFriends) {
			Vector vector = new Vector();
			final String groupName = ProfileStore.getInstance().groupName;
			// A positive mode lists friends outside the group and a negative one lists the group's
			// own profiles. With mode 0 the vector stays empty, so only the group row can appear.
			if (ProfileStore.getInstance().mode > 0) {
				vector = ProfileStore.getInstance().getNonGroupFriends(groupName);
			} else if (ProfileStore.getInstance().mode < 0) {
				vector = ProfileStore.getInstance().getGroupProfiles(groupName);
			}
			// Under the "friend" category every profile becomes a row; otherwise only the first is
			// shown as a preview. In both cases the first row gets the friend icon as its head.
			if ("friend".equals(this.category)) {
				if (vector != null && !vector.isEmpty()) {
					((Hashtable) vector.firstElement()).put("head",
							"/friend_friend.png");
				}
				for (int i = 0; i < vector.size(); ++i) {
					Hashtable friend;
					(friend = (Hashtable) vector.elementAt(i)).put("acttype",
							"friend");
					this.items.addElement(friend);
				}
			} else {
				if (vector != null && !vector.isEmpty()) {
					Hashtable first;
					(first = (Hashtable) vector.firstElement()).put("head",
							"/friend_friend.png");
					first.put("acttype", "friend");
					this.items.addElement(first);
				}
			}
			// The "more" row appears when at least two profiles exist; for example, three profiles
			// in preview mode give one friend row plus "more".
			if (vector.size() >= 2) {
				Hashtable more;
				(more = new Hashtable()).put("more", "/time_arrow.png");
				more.put("acttype", "friend");
				this.items.addElement(more);
			}
		}
	}

	public final Widget getItemAt(final int n) {
		final Hashtable hashtable = (Hashtable) this.items
				.elementAt(n);
		final String actType = (String) hashtable.get("acttype");
		final String head = (String) hashtable.get("head");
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
						// The current row uses the highlight fill and other rows the plain fill. A
						// separator is drawn along the top edge after the text, and then the
						// caller's color is restored.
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
			icon.width = FriendCard.CARD_PADDING;
			icon.height += 5;
			icon.offsetX = 57;
			return icon;
		}
		FriendCard card;
		(card = new FriendCard(null)).visible = this.filtered;
		card.setLabel(head);
		if ("group".equals(actType)) {
			card.visible = false;
			card.loadGroup(hashtable);
			final String groupName = (String) hashtable.get("group_name");

			// Focusability follows membership in the selected sets, keyed by group name or by uid.
			// Friend cards on an unfiltered page keep the card's default.
			card.focusable = this.selectedGroups.contains(groupName);
		} else {
			if ("friend".equals(actType)) {
				card.loadProfile(hashtable);
				if (this.filtered) {
					final String uid = (String) hashtable.get("uid");

					card.focusable = this.selectedUids.contains(uid);
				}
			}
		}
		// selectedType is one-shot: the first built row whose type matches takes focus, and
		// clearing it stops later rows from overriding that index.
		if (this.selectedType != null && this.selectedType.equals(actType)) {
			this.selectedType = null;
			this.state.focusIndex = n;
		}
		return card;
	}
	
}
