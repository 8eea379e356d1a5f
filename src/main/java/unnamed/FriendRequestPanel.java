/*
 * Builds and shows a two-section list. It starts with a header row, then friend entries from the
 * ProfileStore timeline and an optional arrow row, then a second header, follow entries from the
 * store's alerts and another optional arrow row. Each row is a Hashtable whose "acttype" names its
 * section; rows that carry a "more" image path are drawn as full-width icon bars, and the others
 * as profile cards. setItems calls buildItems, turns each row into a widget with getItemAt,
 * registers the widgets in both the container and the focus state, then restores focus, which a
 * pending selectedType can steer.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FriendRequestPanel extends FriendListPanel{
	public void buildItems() {
        Vector vector;
        Hashtable hashtable;
		// The item vector is reused across rebuilds; only its contents are replaced.
		if (items == null) {
			items = new Vector();
		} else {
			items.removeAllElements();
		}
        hashtable = new Hashtable();
        hashtable.put("more", "/title_request.png");
        hashtable.put("acttype", "title");
        items.addElement(hashtable);
        // Only the section named by category is expanded to all its entries; the other section
        // shows just its first entry, or an empty card when the store returns null.
        if ("friend".equals(category)) {
            vector =  ProfileStore.getInstance().getTimeline();
            for (int i=0; i < vector.size(); i++)
            {
                hashtable = (Hashtable) vector.elementAt(i);
                // Tagging each entry with its section lets getItemAt match it against
                // selectedType.
                hashtable.put("acttype", "friend");
                items.addElement(hashtable);
            }
        } else {
            hashtable = ProfileStore.getInstance().getFirstTimeline();
            if (hashtable == null) {
                hashtable = new Hashtable();
            }
            hashtable.put("acttype", "friend");
            items.addElement(hashtable);
        }
        // The arrow row depends only on the entry count, so it appears whenever there are two or
        // more entries, whether or not the section is expanded.
        if (ProfileStore.getInstance().getTimelineCount() >= 2) {
            hashtable = new Hashtable();
            hashtable.put("more", "/time_arrow.png");
            hashtable.put("acttype", "friend");
            items.addElement(hashtable);
        }
        hashtable = new Hashtable();
        hashtable.put("more", "/title_pending.png");
        hashtable.put("acttype", "title");
        items.addElement(hashtable);
        if ("follow".equals(category)) {
            vector = ProfileStore.getInstance().getAlerts();
            for (int i=0; i < vector.size(); i++) {
                hashtable = (Hashtable) vector.elementAt(i);
                hashtable.put("acttype", "follow");
                items.addElement(hashtable);
            }
        } else {
            hashtable = ProfileStore.getInstance().getFirstAlert();
            if (hashtable == null) {
                hashtable = new Hashtable();
            }
            hashtable.put("acttype", "follow");
            items.addElement(hashtable);
        }
        if (ProfileStore.getInstance().getAlertCount() >= 2) {
            hashtable = new Hashtable();
            hashtable.put("more", "/time_arrow.png");
            hashtable.put("acttype", "follow");
            items.addElement(hashtable);
        }
    }
	public void setItems(Vector items, int pos, ButtonAction handler) {
		buildItems();
        viewportHeight = pos;
        state.clear();        
        // Old widgets are dropped before new ones are added, so the container and focus state hold
        // one widget per row, in row order.
        container.children.removeAllElements();        
        for (int i = 0; i < this.items.size(); i++) {
            Widget widget = getItemAt(i);
            widget.setListener(handler);
            container.addChild(widget);
            state.add(widget);
        }
        // During the loop, getItemAt may have moved state.focusIndex to the row matching
        // selectedType; a negative index falls back to the first row.
        pos = state.focusIndex;
        if (pos < 0) {
            pos = 0;
        }
        state.setFocus(pos);
        relayoutVisible();
    }
	
	public FriendRequestPanel() {
		offsetX = 0;
		offsetY = 0;
		offset = 0;
	}
	
	public Widget getItemAt(int index) {
		Hashtable hashtable = (Hashtable) items.elementAt(index);
		String type = (String) hashtable.get("acttype");
		String icon = (String) hashtable.get("more");
		Widget widget;
		// Header and arrow rows become icon bars and return before the selectedType check, so they
		// never take focus through it.
		if (icon != null) {
            widget = new IconItem(this) {
                public void paint(Graphics g) {
                    if (visible) {
                        int color = g.getColor();
                        // The focused bar is filled pale yellow and the others white, then a grey
                        // line marks the top edge; the caller's colour is restored afterwards.
                        g.setColor(isCurrent() ? 0xFFFFC8 : 0xFFFFFF);
                        g.setClip(screenX, screenY, width, height);
                        g.fillRect(screenX, screenY, width, height);
                        super.paint(g);
                        g.setColor(0x646464);
                        g.setClip(screenX, screenY, width, height);
                        g.drawLine(screenX, screenY, screenX + width, screenY);
                        g.setColor(color);
                    }
                }
            };
	        ((IconItem) widget).setText(icon);
	        ((IconItem) widget).selectedIcon = icon;
	        // This leaves a 5-pixel margin on each side, e.g. 240 - 10 = 230 on a 240-wide screen,
	        // which matches the cards' width.
	        widget.width = Display2.screenWidth - (5 << 1);
	        widget.height += 5;
	        widget.offsetX = 5;
			return widget;
		}
		widget = new FriendCard(null) {
            public void layoutItems() {
                setColorAndSize(0xFFFFC8, Display2.screenWidth - (5 << 1), 50);
                offsetX = 5;
                if (visible) {
                    // The icon is indented to 35 only while the card is visible, otherwise it sits
                    // at 5; cards start out invisible.
                    icon.offsetX = 35;
                } else {
                    icon.offsetX = 5;
                }
                // Subtraction binds tighter than the shift, so the icon is centred: a 32-pixel
                // icon in the 50-pixel card gets (50 - 32) >> 1 = 9.
                icon.offsetY = height - icon.height >> 1;
                nameLabel.textColor = 0;
                nameLabel.offsetX = icon.offsetX + icon.width + 5;
                // Name and count are centred as a two-line block: with a 16-pixel font, (50 - 32)
                // >> 1 = 9, and the count line starts fontHeight + 1 lower, at 26.
                nameLabel.offsetY = height - (Display2.fontHeight << 1) >> 1;
                countLabel.textColor = 0x7E7E7E;
                countLabel.offsetX = nameLabel.offsetX;
                countLabel.offsetY = nameLabel.offsetY + Display2.fontHeight + 1;
            }
        };
        widget.visible = false;
        ((FriendCard) widget).loadProfile(hashtable);
        // selectedType is one-shot: the first card whose section matches takes focus, and the
        // field is cleared so later cards do not.
        if (selectedType != null && selectedType.equals(type)) {
            selectedType = null;
            state.focusIndex = index;
        }
		return widget;
	}	
	
	public void paint(Graphics g) {
		super.paint(g);
	}
}
