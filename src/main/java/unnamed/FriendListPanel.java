/*
 * Builds a scrollable list of up to four sections: the user's own profile, then groups, friends
 * and follows, each drawn from ProfileStore as Hashtables tagged with an "acttype" key. setOptions
 * picks the sections and an optional uid filter, buildItems fills items, and setItems turns each
 * item into a widget through getItemAt and registers it with the container and the focus state. A
 * section shows only its first entry unless category names it, in which case every entry is
 * listed, and a section whose store count is two or more ends with an expander row. setCategory
 * toggles the expanded section and records the acttype under the last visible row, so the next
 * rebuild can refocus that section.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class FriendListPanel extends ScrollableList {
	public boolean includeMyself, includeGroups, includeFriends,
			includeFollows, filtered;

	public String category, selectedType;

	public Vector selectedUids, selectedGroups;

	public ImageView loader;

	public FriendListPanel() {
		offsetX = 0;
		offsetY = 0;
		offset = 0;
	}

	/**
	 * The rows come from buildItems, not from entries. getItemAt may set state.focusIndex while
	 * the loop runs, so focus is read only after it; a negative index falls back to the first row.
	 */
	public void setItems(Vector entries, int viewHeight, ButtonAction handler) {
		buildItems();
		viewportHeight = viewHeight;

		state.clear();
		container.children.removeAllElements();
		for (int i = 0; i < items.size(); i++) {
			Widget widget = getItemAt(i);
			widget.setListener(handler);
			container.addChild(widget);
			state.add(widget);
		}
		int selected = state.focusIndex;
		if (selected < 0) {
			selected = 0;
		}
		state.setFocus(selected);
		relayoutVisible();
	}

	/**
	 * A null filter turns filtering off. A non-null Vector is stored by reference, so toggleGroup
	 * later adds uids to the caller's own Vector. Clearing category and selectedGroups drops any
	 * earlier expansion and group choices.
	 */
	public final void setOptions(boolean includeMyself, boolean includeGroups,
			boolean includeFriends, boolean includeFollows, Vector filter) {
		this.includeMyself = includeMyself;
		this.includeGroups = includeGroups;
		this.includeFriends = includeFriends;
		this.includeFollows = includeFollows;
		category = null;
		selectedUids = filter;
		this.filtered = selectedUids != null;
		selectedGroups = new Vector();
	}

	/**
	 * The items Vector is reused, and Hashtables from ProfileStore are changed in place by adding
	 * "head" and "acttype" keys.
	 */
	public void buildItems() {
		if (items == null) {
			items = new Vector();
		} else {
			items.removeAllElements();
		}
		if (includeMyself) {
			Hashtable myself = ProfileStore.getInstance().getOwnProfile();
			myself.put("head", "/friend_me.png");
			myself.put("acttype", "myself");
			items.addElement(myself);
		}
		if (includeGroups) {
			Hashtable group;
			// Only the first group gets the section icon. For example, three groups expanded give
			// three group rows, and only the first has a "head" label, so the rest get a null
			// label.
			if ("group".equals(category)) {
				Vector groups = ProfileStore.getInstance().getGroupList();
				if (!groups.isEmpty()) {
					group = (Hashtable) groups.firstElement();
					group.put("head", "/friend_group.png");
				}
				for (int i = 0; i < groups.size(); i++) {
					group = (Hashtable) groups.elementAt(i);
					group.put("acttype", "group");
					items.addElement(group);
				}
			} else {
				group = ProfileStore.getInstance().getFirstGroup();
				// An empty placeholder keeps the section's header row even when the store returns
				// no group.
				if (group == null) {
					group = new Hashtable();
				}
				group.put("head", "/friend_group.png");
				group.put("acttype", "group");
				items.addElement(group);
			}
			// The expander row has a "more" key and no "head". getItemAt uses "more" to tell it
			// apart from profile rows.
			if (ProfileStore.getInstance().getGroupCount() >= 2) {
				group = new Hashtable();
				group.put("more", "/time_arrow.png");
				group.put("acttype", "group");
				items.addElement(group);
			}
		}
		if (includeFriends) {
			Hashtable friend;
			if ("friend".equals(category)) {
				Vector friends = ProfileStore.getInstance().getFriends();
				if (!friends.isEmpty()) {
					friend = (Hashtable) friends.firstElement();
					friend.put("head", "/friend_friend.png");
				}
				for (int i = 0; i < friends.size(); i++) {
					friend = (Hashtable) friends.elementAt(i);
					friend.put("acttype", "friend");
					items.addElement(friend);
				}
			} else {
				friend = ProfileStore.getInstance().getFirstFriend();
				if (friend == null) {
					friend = new Hashtable();
				}
				friend.put("head", "/friend_friend.png");
				friend.put("acttype", "friend");
				items.addElement(friend);
			}
			if (ProfileStore.getInstance().getFriendCount() >= 2) {
				friend = new Hashtable();
				friend.put("more", "/time_arrow.png");
				friend.put("acttype", "friend");
				items.addElement(friend);
			}
		}
		if (includeFollows) {
			Hashtable follow;
			if ("follow".equals(category)) {
				Vector follows = ProfileStore.getInstance().getFollows();
				if (!follows.isEmpty()) {
					follow = (Hashtable) follows.firstElement();
					follow.put("head", "/friend_follow.png");
				}
				for (int i = 0; i < follows.size(); i++) {
					follow = (Hashtable) follows.elementAt(i);
					follow.put("acttype", "follow");
					items.addElement(follow);
				}
			} else {
				follow = ProfileStore.getInstance().getFirstFollow();
				if (follow == null) {
					follow = new Hashtable();
				}
				follow.put("head", "/friend_follow.png");
				follow.put("acttype", "follow");
				items.addElement(follow);
			}
			if (ProfileStore.getInstance().getFollowCount() >= 2) {
				follow = new Hashtable();
				follow.put("more", "/time_arrow.png");
				follow.put("acttype", "follow");
				items.addElement(follow);
			}
		}
	}

	public final Hashtable getItem(int i) {
		return (Hashtable) items.elementAt(i);
	}

	public Widget getItemAt(int i) {
		Hashtable item = getItem(i);
		String actType = (String) item.get("acttype");
		String label = (String) item.get("head");
		String moreLabel = (String) item.get("more");
		Widget widget;
		if (moreLabel != null) {
			// "more" entries are expander rows, not profile cards
			widget = new IconItem(this) {
				public final void paint(Graphics g) {
					if (visible) {
						int color = g.getColor();
						int x = screenX;
						int y = screenY;
						int w = width;
						int h = height;
						// A light yellow fill marks the current row, white otherwise. The clip is
						// set again after super.paint so the top divider line stays inside the
						// row.
						g.setColor(isCurrent() ? 0xffffc8 : 0xffffff);
						g.setClip(x, y, w, h);
						g.fillRect(x, y, w, h);
						super.paint(g);
						g.setColor(0x646464);
						g.setClip(x, y, w, h);
						g.drawLine(x, y, x + w, y);
						g.setColor(color);
					}
				}
			};
			((IconItem) widget).setText(moreLabel);
			((IconItem) widget).selectedIcon = moreLabel;
			// Width and offset are fixed values, and height is 5 more than the IconItem's own
			// height.
			widget.width = FriendCard.CARD_PADDING;
			widget.height = widget.height + 5;
			widget.offsetX = 57;
			return widget;
		} else {
			FriendCard friendCard = new FriendCard(null);
			friendCard.visible = filtered;
			friendCard.setLabel(label);
			if ("myself".equals(actType)) {
				friendCard.loadProfile(item);
			} else if ("group".equals(actType)) {
				friendCard.loadGroup(item);
				String name = (String) item.get("group_name");
				// A group card is focusable only when its group_name is in selectedGroups.
				friendCard.focusable = selectedGroups.contains(name);
			} else if ("friend".equals(actType)) {
				friendCard.loadProfile(item);
				// Without a filter, friend and follow cards keep FriendCard's own focusable value.
				if (filtered) {
					String uid = (String) item.get("uid");
					friendCard.focusable = selectedUids.contains(uid);
				}
			} else if ("follow".equals(actType)) {
				friendCard.loadProfile(item);
				if (filtered) {
					String uid = (String) item.get("uid");
					friendCard.focusable = selectedUids.contains(uid);
				}
			}
			widget = friendCard;
		}
		// The first row whose acttype matches selectedType takes focus, and clearing selectedType
		// makes later matches ignored. For example, after setCategory recorded "friend", the
		// rebuild focuses the first friend row.
		if (selectedType != null && selectedType.equals(actType)) {
			selectedType = null;
			state.focusIndex = i;
		}
		return widget;
	}

	public void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Passing the current category again collapses it to null. Passing a different one switches to
	 * it. For example, "friend" then "friend" again gives null.
	 */
	public final void setCategory(String category) {
		this.category = (this.category != null && this.category
				.equals(category)) ? null : category;
		int pos = state.indexOfLastVisible();
		if (pos >= 0 && items != null) {
			Hashtable item = getItem(pos);
			selectedType = (String) item.get("acttype");
		}
	}

	/**
	 * Needs setOptions first so that selectedGroups exists. Removing a group leaves the uids it
	 * added in selectedUids. Adding a group with a filter active merges its members and skips uids
	 * already present.
	 */
	public final void toggleGroup(String gid) {
		if (selectedGroups.contains(gid)) {
			selectedGroups.removeElement(gid);
		} else {
			selectedGroups.addElement(gid);
			if (filtered) {
				Vector uids = ProfileStore.getInstance().getGroupMembers(gid);
				for (int i = uids.size(); --i >= 0;) {
					String uid = (String) uids.elementAt(i);
					if (!selectedUids.contains(uid)) {
						selectedUids.addElement(uid);
					}
				}
			}
		}
	}

	/**
	 * The loader is activated before the list itself.
	 */
	public final void onActivate() {
		if (loader != null) {
			loader.onActivate();
		}
		super.onActivate();
	}

	/**
	 * After release, setOptions must run again before toggleGroup or before building group rows,
	 * since selectedGroups is null.
	 */
	public final void release() {
		if (loader != null) {
			loader.release();
			loader = null;
		}
		category = null;
		selectedUids = null;
		selectedGroups = null;
		super.release();
	}
}
