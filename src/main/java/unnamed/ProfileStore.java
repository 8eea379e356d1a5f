/*
 * Keeps the account's name, password, cookie and own uid, a uid-keyed cache of user profiles, and
 * friend, follow and group lists in one singleton that is built when the class initializes. The
 * constructor restores this state from the first record of a record store, and save writes it back
 * as one encoded string under the same keys load reads. Incoming profile and post maps are
 * normalized in place before they are cached or listed. The friend, follow and group lists hold
 * only uids, which are resolved through the profile cache on each read. Timeline, alert and post
 * lists live only in memory and are never saved.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public final class ProfileStore {

	private static final String RMS_PROFILE = "RMS_PROFILE";

	/**
	 * The instance already exists once the class is initialized, so this never creates one; reset
	 * swaps in a new instance.
	 */
	public static synchronized ProfileStore getInstance() {
		return instance;
	}

	private ProfileStore() {
		if (RecordStoreHelper.storeExists(RMS_PROFILE)) {
			try {
				// Only the first record is decoded; on any load failure the store is deleted and
				// recreated empty, leaving the fields at their defaults.
				byte[][] bytes = RecordStoreHelper.loadRecords(RMS_PROFILE, null, null);
				if (bytes != null) {
					load(bytes[0]);
					new StringBuffer().append("load MyDataBean=").append(bytes.length).toString();
				}
			}
			catch (Exception e) {
				new StringBuffer().append("load MyDataBean=").append(e.toString()).toString();
				RecordStoreHelper.deleteStore(RMS_PROFILE);
				RecordStoreHelper.createStore(RMS_PROFILE);
			}
		}
		else {
			RecordStoreHelper.createStore(RMS_PROFILE);
		}
		// A failed or absent load leaves these null, so they get empty collections; the post index
		// is never persisted and always starts empty.
		if (profiles == null) {
			profiles = new Hashtable();
		}
		if (groups == null) {
			groups = new Hashtable();
		}
		if (friendUids == null) {
			friendUids = new Vector();
		}
		if (followUids == null) {
			followUids = new Vector();
		}
		plurksById = new Hashtable();
	}

	public static void reset() {
		// Deleting first makes the new constructor find no store, so every field starts empty;
		// references to the old instance keep their data.
		RecordStoreHelper.deleteStore(RMS_PROFILE);
		instance = new ProfileStore();
	}

	public void save() {
		// The store is rebuilt from scratch on each save; if encoding or writing throws, it is
		// deleted, and loaded is set true in both cases.
		RecordStoreHelper.deleteStore(RMS_PROFILE);
		RecordStoreHelper.createStore(RMS_PROFILE);
		try {
			byte[] bytes = serialize();
			RecordStoreHelper.replaceRecords(RMS_PROFILE, bytes);
			new StringBuffer().append("save MyDataBean=").append(bytes.length).toString();
		}
		catch (Exception e) {
			new StringBuffer().append("save MyDataBean=").append(e.toString()).toString();
			RecordStoreHelper.deleteStore(RMS_PROFILE);
		}
		finally {
			loaded = true;
		}
	}

	private byte[] serialize() {
		// Profile Pool
		long nowTime = System.currentTimeMillis();
		// Own, friend and followed profiles are always kept; any other profile is kept only while
		// its usershelftime (now plus 259,200,000 ms, three days, when it was normalized) is still
		// ahead of now. Each cached profile needs that field, or parseLong throws, and ownUid must
		// be set.
		Vector userPool = new Vector();
		for (Enumeration e = profiles.keys(); e.hasMoreElements();) {
			String uid = (String) e.nextElement();
			Hashtable p = (Hashtable) profiles.get(uid);
			String shelfTime = (String) p.get("usershelftime");
			if (ownUid.equals(uid) || friendUids.contains(uid) || followUids.contains(uid)) {
				userPool.addElement(p);
			}
			else {
				if (nowTime < Long.parseLong(shelfTime)) {
					userPool.addElement(p);
				}
			}
		}
		byte[] bytes = null;
		ByteArrayOutputStream bout = null;
		DataOutputStream dout = null;
		try {
			bout = new ByteArrayOutputStream();
			dout = new DataOutputStream(bout);
			// Everything goes into one Response string; load expects each group value to come back
			// as a JSON array string of uids.
			Response resp = new Response();
			resp.putString("mNickname", nickname);
			resp.putString("mPassword", password);
			resp.putString("mCookie", cookie);
			resp.putString("mUserInfo_Uid", ownUid);
			resp.putObject("mGroup_Uids", groups);
			resp.putArray("mFriend_Uids", friendUids);
			resp.putArray("mFollow_Uids", followUids);
			resp.putObjectArray("mUser_Pool", userPool);
			resp.putString("EmoticonData", ProfileOptions.getCurrentName());
			// writeUTF prefixes the string's length and throws when its encoded form exceeds 65535
			// bytes, so a large state makes this return null.
			dout.writeUTF(resp.serialize());
			bytes = bout.toByteArray();
		}
		catch (Exception e) {
			new StringBuffer().append("MyDataBean.toByteArrays=").append(e.toString()).toString();
		}
		finally {
			try {
				if (dout != null)
					dout.close();
			}
			catch (Exception e) {
			}
			try {
				if (bout != null)
					bout.close();
			}
			catch (Exception e) {
			}
		}
		return bytes;
	}

	private void load(byte[] input) throws Exception {
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		try {
			bin = new ByteArrayInputStream(input);
			din = new DataInputStream(bin);
			din.skipBytes(8);
			String encoded = din.readUTF();
			// A blank string changes no field and leaves loaded false, so the constructor fills in
			// empty collections.
			if (!TextUtils.isBlank(encoded)) {
				Response resp = new Response(encoded);
				nickname = resp.getString("mNickname");
				password = resp.getString("mPassword");
				cookie = resp.getString("mCookie");
				ownUid = resp.getString("mUserInfo_Uid");
				groups = resp.getObject("mGroup_Uids");
				// Each group value is replaced by a Vector of uid strings in reverse order, so
				// "[1,2,3]" becomes "3","2","1"; only existing keys are overwritten during the
				// walk.
				for (Enumeration e = groups.keys(); e.hasMoreElements();) {
					String groupName = (String) e.nextElement();
					String uidList = (String) groups.get(groupName);
					JSONArray uids = new JSONArray(uidList);
					Vector vector = new Vector();
					for (int i = uids.length() - 1; i >= 0; i--) {
						String uid = String.valueOf(uids.get(i));
						vector.addElement(uid);
					}
					groups.put(groupName, vector);
				}
				friendUids = resp.getArray("mFriend_Uids");
				followUids = resp.getArray("mFollow_Uids");
				profiles = new Hashtable();
				Vector userPool = resp.getObjectArray("mUser_Pool");
				// The pool is re-keyed by each profile's uid; the loop runs backwards, so for a
				// repeated uid the earliest element wins.
				for (int i = userPool.size() - 1; i >= 0; i--) {
					Hashtable p = (Hashtable) userPool.elementAt(i);
					String uid = (String) p.get("uid");
					this.profiles.put(uid, p);
				}
				ProfileOptions.setCurrentName(resp.getString("EmoticonData"));
				loaded = true;
			}
		}
		catch (Exception e) {
			new StringBuffer().append("MyDataBean.setBean=").append(e.toString()).toString();
			// Any failure is rethrown so that the constructor resets the store.
			throw new Exception();
		}
		finally {
			try {
				if (din != null)
					din.close();
			}
			catch (Exception e) {
			}
			try {
				if (bin != null)
					bin.close();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * A blank cookie or one without an expires attribute counts as expired. For "a=b; expires=X;
	 * path=/" the text X is parsed as an RFC 1123 date in the default time zone and compared with
	 * now.
	 */
	public boolean isCookieExpired() {
		if (TextUtils.isBlank(cookie)) {
			return true;
		}
		int start = cookie.indexOf("expires=");
		if (start == -1) {
			return true;
		}
		start += "expires=".length();
		int end = cookie.indexOf(";", start);
		// expires may be the last attribute of the cookie
		if (end == -1) {
			end = cookie.length();
		}
		Calendar expires = DateUtil.parseRfc1123(cookie.substring(start, end), TimeZone.getDefault());
		return Calendar.getInstance().after(expires);
	}

	public void setCredentials(String nickname, String password) {
		this.nickname = nickname;
		this.password = password;
	}

	/**
	 * Sets four count fields on the given map, each defaulting to "0": the arguments go in order
	 * to friends_count, fans_count, unread_count and alerts_count. The map is then cached, and its
	 * uid, after normalization, becomes ownUid.
	 */
	public void updateCounts(String friendRequests, String unreadPlurks, String pendingResponses, String newFans, Hashtable profile) {
		profile.put("friends_count", (friendRequests == null ? "0" : friendRequests));
		profile.put("fans_count", (unreadPlurks == null ? "0" : unreadPlurks));
		profile.put("unread_count", (pendingResponses == null ? "0" : pendingResponses));
		profile.put("alerts_count", (newFans == null ? "0" : newFans));
		this.ownUid = null; // storeProfile passes over the own uid: the counts are stored as any profile
		storeProfile(profile);
		this.ownUid = (String) profile.get("uid");
	}

	public Hashtable getOwnProfile() {
		return getProfile(this.ownUid);
	}

	/**
	 * The uid comes from ownUid itself; any other field is read from the cached own profile, which
	 * must exist.
	 */
	public Object getField(String fieldName) {
		if ("uid".equals(fieldName)) {
			return this.ownUid;
		}
		return getProfileField(this.ownUid, fieldName);
	}

	/**
	 * A map seen for the first time is cached as the given object; later maps are copied key by
	 * key into the cached one, so keys missing from the update survive. Maps with a blank uid are
	 * dropped after normalization.
	 */
	private void storeProfile(Hashtable profile) {
		if (profile == null || profile.isEmpty()) {
			return;
		}
		normalizeProfile(profile);
		String uid = (String) profile.get("uid");
		if (TextUtils.isBlank(uid) || uid.equals(this.ownUid)) {
			return;
		}
		Hashtable existing = (Hashtable) profiles.get(uid);
		if (existing == null) {
			profiles.put(uid, profile);
		}
		else {
			for (Enumeration e = profile.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				existing.put(key, profile.get(key));
			}
		}
	}

	/**
	 * Same merge as storeProfile, but only for the own uid; any other uid is ignored, and an
	 * accepted update is saved at once.
	 */
	public void updateOwnProfile(Hashtable profile) {
		if (profile == null || profile.isEmpty()) {
			return;
		}
		normalizeProfile(profile);
		String uid = (String) profile.get("uid");
		if (TextUtils.isBlank(uid) || !uid.equals(this.ownUid)) {
			return;
		}
		Hashtable existing = (Hashtable) profiles.get(uid);
		if (existing != null) {
			for (Enumeration e = profile.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				existing.put(key, profile.get(key));
			}
		}
		else {
			profiles.put(uid, profile);
		}
		save();
	}

	public void storeProfiles(Vector profiles) {
		if (profiles == null) {
			return;
		}
		// The loop runs backwards, so when a uid repeats, the earlier element is merged last and
		// its values win.
		for (int i = profiles.size() - 1; i >= 0; i--) {
			storeProfile((Hashtable) profiles.elementAt(i));
		}
	}

	public Object getProfileField(String uid, String fieldName) {
		// Expects a cached profile for uid; a missing one makes the get call throw
		// NullPointerException.
		Hashtable profile = (Hashtable) profiles.get(uid);
		return profile.get(fieldName);
	}

	public Hashtable getProfile(String uid) {
		// Each read strips head and acttype from the cached map itself.
		Hashtable profile = (Hashtable) profiles.get(uid);
		if (profile != null) {
			profile.remove("head");
			profile.remove("acttype");
		}
		return profile;
	}

	/**
	 * Rewrites a raw map in place: display_name falls back to nick_name, uid falls back to id, and
	 * id is always removed.
	 */
	private static void normalizeProfile(Hashtable p) {
		if (p == null || p.isEmpty()) {
			return;
		}
		String displayName = (String) p.get("display_name");
		if (TextUtils.isBlank(displayName)) {
			String nickName = (String) p.get("nick_name");
			if (!TextUtils.isBlank(nickName)) {
				p.put("display_name", nickName);
			}
		}
		String uid = (String) p.get("uid");
		if (TextUtils.isBlank(uid)) {
			uid = (String) p.get("id");
			if (!TextUtils.isBlank(uid)) {
				p.put("uid", uid);
			}
		}
		p.remove("id");
		// Fixed profile data for user 18757
		if ("18757".equals(uid)) {
			p.put("date_of_birth", "Tue, 03 Jun 2008 11:27:00 GMT");
			p.put("display_name", "Plurk \u5925\u8a08");
			p.remove("avatar");
		}
		// has_profile_image "0" gives the default image path; a blank, "null" or "0" avatar gives
		// an address ending in uid-medium.gif; otherwise the avatar value follows the size, so uid
		// 5 with avatar 3 ends in 5-medium3.gif.
		String size = "medium";
		String tmpHasImage = (String) p.get("has_profile_image");
		String tmpAvatar = (String) p.get("avatar");
		String profileUrl = null;
		if ("0".equals(tmpHasImage)) {
			profileUrl = "/po_profiledf.gif";
		}
		else if (TextUtils.isBlank(tmpAvatar) || "null".equals(tmpAvatar) || "0".equals(tmpAvatar)) {
			profileUrl = new StringBuffer().append("http://avatars.plurk.com/").append(uid).append("-").append(size).append(".gif").toString();
		}
		else {
			profileUrl = new StringBuffer().append("http://avatars.plurk.com/").append(uid).append("-").append(size).append(tmpAvatar).append(".gif").toString();
		}
		if (!TextUtils.isBlank(profileUrl)) {
			p.put("profile_url", profileUrl);
		}
		// gender must be a numeric string, because parseInt throws on null or other text, which
		// leaves the map half-normalized.
		String genderText = ProfileOptions.getGenderLabel(Integer.parseInt((String) p.get("gender")));
		p.put("gender_text", genderText);
		String ageText = ProfileOptions.computeAge(p);
		p.put("age_text", ageText);
		// cached profiles stay for three days
		p.put("usershelftime", String.valueOf((System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000)));
	}

	public void setSource(byte source, String navTarget) {
		this.sourceType = source;
		this.sourceId = navTarget;
	}

	/**
	 * This compares strings, not numbers: it returns true when the built-in version string sorts
	 * at or after the offered one, or when none is offered; "V1.0.0_Build00006300" sorts after it
	 * and gives false. versionChecked is set in each case.
	 */
	public boolean checkVersion(String availableVersion) {
		versionChecked = true;
		if (TextUtils.isBlank(availableVersion)) {
			return true;
		}
		return ("V1.0.0_Build00006222".compareTo(availableVersion) >= 0);
	}

	public void setMode(int modeCode) {
		// The cast keeps the low 8 bits, so 200 becomes -56.
		this.mode = (byte) modeCode;
	}

	public Vector getTimeline() {
		if (this.timeline == null) {
			this.timeline = new Vector();
		}
		return this.timeline;
	}

	/**
	 * Each item is normalized in place and this vector is kept as is; null is accepted, and
	 * getTimeline later replaces it with an empty vector.
	 */
	public void setTimeline(Vector timeline) {
		if (timeline != null) {
			for (int i = timeline.size() - 1; i >= 0; i--) {
				Hashtable item = (Hashtable) timeline.elementAt(i);
				normalizeProfile(item);
			}
		}
		this.timeline = timeline;
	}

	public void removeTimeline(Hashtable item) {
		// Needs a timeline that is already set or fetched; the item is matched by Hashtable
		// equality.
		this.timeline.removeElement(item);
	}

	public Vector getAlerts() {
		if (this.alerts == null) {
			this.alerts = new Vector();
		}
		return this.alerts;
	}

	/**
	 * Works like setTimeline, for the alert list.
	 */
	public void setAlerts(Vector alerts) {
		if (alerts != null) {
			for (int i = alerts.size() - 1; i >= 0; i--) {
				Hashtable item = (Hashtable) alerts.elementAt(i);
				normalizeProfile(item);
			}
		}
		this.alerts = alerts;
	}

	public void removeAlert(Hashtable item) {
		this.alerts.removeElement(item);
	}

	public void putPlurk(Hashtable entry) {
		if (entry == null || entry.isEmpty()) {
			return;
		}
		// plurk_id must be present, since a Hashtable rejects a null key; a repeated id replaces
		// the earlier entry.
		String plurkId = (String) entry.get("plurk_id");
		this.plurksById.put(plurkId, entry);
	}

	public void processPlurk(boolean extractResponseId, Hashtable entry) {
		// The entry's current plurk_id moves to reponse_id and its id becomes plurk_id; id must be
		// present, since a Hashtable rejects null values.
		if (extractResponseId) {
			entry.put("reponse_id", (String) entry.get("plurk_id"));
			entry.put("plurk_id", (String) entry.get("id"));
		}
		else {
			// reply holds the response count followed by a fixed suffix; a missing count yields
			// the text "null" before the suffix.
			String replyCount = (String) entry.get("response_count");
			String replyText = new StringBuffer().append(String.valueOf(replyCount)).append("\u56de\u8986").toString();
			entry.put("reply", replyText);
		}
		String ownerId = (String) entry.get("owner_id");
		String userId;
		// owner_id falls back to user_id, and user_id is always removed.
		if (TextUtils.isBlank(ownerId)) {
			userId = (String) entry.get("user_id");
			if (!TextUtils.isBlank(userId)) {
				entry.put("owner_id", userId);
			}
		}
		entry.remove("user_id");
		String postedRaw = (String) entry.get("posted");
		// posted is parsed as an RFC 1123 date and stored as relative-time text before the content
		// is parsed.
		Calendar postedDate = DateUtil.parseRfc1123(postedRaw, TimeZone.getDefault());
		String relativeText = DateUtil.toRelativeTime(postedDate);
		entry.put("posteddaybefore", relativeText);
		parseContent(entry);
	}

	private void parseContent(Hashtable entry) {
		String rawContent = (String) entry.get("content");
		// Only content that holds an anchor tag gets a content_link vector, which the parser
		// fills; content must not be null.
		if (rawContent.indexOf("<a href=") >= 0) {
			Vector linksOut = new Vector();
			Vector plain = HtmlParser.parseHtml(rawContent, linksOut);
			entry.put("content_display", plain);
			entry.put("content_link", linksOut);
		}
		else {
			Vector plain = HtmlParser.parseHtml(rawContent, null);
			entry.put("content_display", plain);
		}
	}

	public Hashtable getPlurk(String plurkId) {
		return (Hashtable) this.plurksById.get(plurkId);
	}

	/**
	 * currentPlurkId must be set first, because Hashtable.get throws on a null key.
	 */
	public Hashtable getCurrentPlurk() {
		return (Hashtable) this.plurksById.get(currentPlurkId);
	}

	/**
	 * If a group already has this name, its members are reset to none.
	 */
	public void addGroup(String name) {
		if (name != null) {
			groups.put(name, new Vector());
		}
	}

	public void removeGroup(String name) {
		if (name != null) {
			groups.remove(name);
		}
	}

	/**
	 * Caching the profiles first normalizes them, so maps with only an id gain a uid; the new uids
	 * are then appended. The group must already exist when profiles is non-empty.
	 */
	public void addToGroup(String name, Vector profiles) {
		if (TextUtils.isBlank(name)) {
			return;
		}
		storeProfiles(profiles);
		Vector memberUids = (Vector) groups.get(name);
		if (profiles != null) {
			for (int i = 0; i < profiles.size(); i++) {
				Hashtable p = (Hashtable) profiles.elementAt(i);
				String uid = (String) p.get("uid");
				if (TextUtils.isBlank(uid) || memberUids.contains(uid)) {
				}
				else {
					memberUids.addElement(uid);
				}
			}
		}
		groups.put(name, memberUids);
	}

	public Vector getGroupMembers(String name) {
		if (!TextUtils.isBlank(name)) {
			return (Vector) groups.get(name);
		}
		return null;
	}

	public int getGroupCount() {
		return groups.size();
	}

	public boolean hasGroup(String name) {
		return groups.containsKey(name);
	}

	public void addFriends(Vector profiles) {
		if (profiles != null) {
			storeProfiles(profiles);
			for (int i = 0; i < profiles.size(); i++) {
				Hashtable p = (Hashtable) profiles.elementAt(i);
				String uid = (String) p.get("uid");
				if (TextUtils.isBlank(uid) || friendUids.contains(uid)) {
				}
				else {
					friendUids.addElement(uid);
				}
			}
		}
	}

	public void addFriend(Hashtable profile) {
		if (profile != null) {
			storeProfile(profile);
			String uid = (String) profile.get("uid");
			if (TextUtils.isBlank(uid) || friendUids.contains(uid)) {
			}
			else {
				friendUids.addElement(uid);
			}
		}
	}

	/**
	 * An unknown name yields an empty map, not null.
	 */
	public Hashtable getGroupInfo(String name) {
		Hashtable result = new Hashtable();
		if (groups != null && groups.containsKey(name)) {
			Vector uids = (Vector) groups.get(name);
			int count = uids.size();
			result.put("group_name", name);
			result.put("friends_count", String.valueOf(count));
		}
		return result;
	}

	/**
	 * First means first in Hashtable enumeration order, which is not insertion order.
	 */
	public Hashtable getFirstGroup() {
		Hashtable result = null;
		if (groups != null && !groups.isEmpty()) {
			Enumeration e = groups.keys();
			if (e.hasMoreElements()) {
				result = new Hashtable();
				String name = (String) e.nextElement();
				Vector uids = (Vector) groups.get(name);
				int count = uids.size();
				result.put("group_name", name);
				result.put("friends_count", String.valueOf(count));
			}
		}
		return result;
	}

	public Vector getGroupList() {
		Vector list = new Vector();
		if (groups != null) {
			for (Enumeration e = groups.keys(); e.hasMoreElements();) {
				Hashtable group = new Hashtable();
				String name = (String) e.nextElement();
				group.put("group_name", name);
				Vector uids = (Vector) groups.get(name);
				int count = uids.size();
				group.put("friends_count", String.valueOf(count));
				list.addElement(group);
			}
		}
		return list;
	}

	/**
	 * Replaces every group and drops all member lists.
	 */
	public void setGroupNames(Vector names) {
		groups.clear();
		if (names != null) {
			for (int i = 0; i < names.size(); i++) {
				String name = (String) names.elementAt(i);
				groups.put(name, new Vector());
			}
		}
	}

	/**
	 * Members are resolved through getProfile, so a uid with no cached profile adds a null
	 * element.
	 */
	public Vector getGroupProfiles(String name) {
		Vector list = new Vector();
		if (groups != null && groups.containsKey(name)) {
			Vector memberUids = (Vector) groups.get(name);
			for (int i = 0; i < memberUids.size(); i++) {
				String uid = (String) memberUids.elementAt(i);
				Hashtable p = getProfile(uid);
				list.addElement(p);
			}
		}
		return list;
	}

	/**
	 * Friends in friend-list order, minus the named group's members; an unknown group gives an
	 * empty list.
	 */
	public Vector getNonGroupFriends(String name) {
		Vector list = new Vector();
		if (groups != null && groups.containsKey(name) && friendUids != null) {
			Vector memberUids = (Vector) groups.get(name);
			for (int i = 0; i < friendUids.size(); i++) {
				String uid = (String) friendUids.elementAt(i);
				if (memberUids.contains(uid)) {
					continue;
				}
				Hashtable p = getProfile(uid);
				list.addElement(p);
			}
		}
		return list;
	}

	public int getFriendCount() {
		return friendUids.size();
	}

	public Vector getFriends() {
		Vector list = new Vector();
		if (friendUids != null) {
			for (int i = 0; i < friendUids.size(); i++) {
				String uid = (String) friendUids.elementAt(i);
				Hashtable p = getProfile(uid);
				list.addElement(p);
			}
		}
		return list;
	}

	public boolean isFriend(String uid) {
		return friendUids.contains(uid);
	}

	public Hashtable getFirstFriend() {
		Hashtable p = null;
		if (friendUids != null && !friendUids.isEmpty()) {
			String uid = (String) friendUids.elementAt(0);
			p = getProfile(uid);
		}
		return p;
	}

	/**
	 * Also removes the uid from every group, which removeFollow does not do.
	 */
	public void removeFriend(String uid) {
		if (friendUids != null) {
			friendUids.removeElement(uid);
			for (Enumeration e = groups.keys(); e.hasMoreElements();) {
				String groupName = (String) e.nextElement();
				Vector memberUids = (Vector) groups.get(groupName);
				memberUids.removeElement(uid);
			}
		}
	}

	public void clearFriends() {
		friendUids.removeAllElements();
	}

	public void addFollows(Vector profiles) {
		if (profiles != null) {
			storeProfiles(profiles);
			for (int i = 0; i < profiles.size(); i++) {
				Hashtable p = (Hashtable) profiles.elementAt(i);
				String uid = (String) p.get("uid");
				if (TextUtils.isBlank(uid) || followUids.contains(uid)) {
				}
				else {
					followUids.addElement(uid);
				}
			}
		}
	}

	public void clearFollows() {
		followUids.removeAllElements();
	}

	public int getFollowCount() {
		return followUids.size();
	}

	public boolean isFollowing(String uid) {
		return followUids.contains(uid);
	}

	public Vector getFollows() {
		Vector list = new Vector();
		if (followUids != null) {
			for (int i = 0; i < followUids.size(); i++) {
				String uid = (String) followUids.elementAt(i);
				Hashtable p = getProfile(uid);
				list.addElement(p);
			}
		}
		return list;
	}

	public void removeFollow(String uid) {
		if (followUids != null) {
			followUids.removeElement(uid);
		}
	}

	public Hashtable getFirstFollow() {
		Hashtable p = null;
		if (followUids != null && !followUids.isEmpty()) {
			String uid = (String) followUids.elementAt(0);
			p = getProfile(uid);
		}
		return p;
	}

	public void markNotLoaded() {
		this.loaded = false;
	}

	/**
	 * Returns an empty map, never null, when there are no alerts.
	 */
	public Hashtable getFirstAlert() {
		if (alerts != null && !alerts.isEmpty()) {
			return (Hashtable) alerts.firstElement();
		}
		return new Hashtable();
	}

	public int getAlertCount() {
		if (alerts == null) {
			return 0;
		}
		return alerts.size();
	}

	public int getTimelineCount() {
		if (timeline == null) {
			return 0;
		}
		return timeline.size();
	}

	public Hashtable getFirstTimeline() {
		if (timeline != null && !timeline.isEmpty()) {
			return (Hashtable) timeline.firstElement();
		}
		return new Hashtable();
	}

	/**
	 * Each map is checked by its raw id before normalization copies it to uid; friends and the own
	 * user are skipped, and ownUid must be set.
	 */
	public void addPlurks(Vector dataList) {
		if (plurks == null) {
			plurks = new Vector();
		}
		for (int i = 0; i < dataList.size(); i++) {
			Hashtable data = (Hashtable) dataList.elementAt(i);
			String uid = (String) data.get("id");
			if (!isFriend(uid) && !ownUid.equals(uid)) {
				normalizeProfile(data);
				plurks.addElement(data);
			}
		}
	}

	/**
	 * Created lazily, so a call after clearPlurks returns a new empty vector.
	 */
	public Vector getPlurks() {
		if (plurks == null) {
			plurks = new Vector();
		}
		return plurks;
	}

	public void clearPlurks() {
		this.plurks = null;
	}

	// Returns the pending text once and clears it
	public String takePendingText() {
		String text = this.pendingText;
		this.pendingText = null;
		return text;
	}

	// Cookie
	public String cookie;
	/**
	 * updateCounts clears this briefly; storeProfile skips this uid and updateOwnProfile accepts
	 * only it.
	 */
	public String ownUid;
	// group name -> member uids
	private Hashtable groups;
	/**
	 * friendUids and followUids hold uid strings whose profiles live in profiles.
	 */
	private Vector friendUids;
	private Vector followUids;
	// cached profiles by uid
	private Hashtable profiles;
	public String nickname;
	public String password;
	/**
	 * Set by a successful load and by every save; only markNotLoaded clears it.
	 */
	public boolean loaded;
	private Vector plurks;
	private Vector timeline;
	private Vector alerts;
	private Hashtable plurksById;
	public String currentPlurkId;

	public byte sourceType;
	public String sourceId;
	public String deletedPlurkId;
	public String groupName;
	public byte mode;
	public String searchQuery;
	public byte uploadTarget;
	public String pendingText;
	public boolean versionChecked;
	/**
	 * Built during class initialization, so the record store is read on first use of the class.
	 */
	private static ProfileStore instance = new ProfileStore();
	private HtmlParser linkParser = new HtmlParser();
}
