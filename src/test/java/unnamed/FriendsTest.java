/*
 * Drives the friends screens as alice through key presses, then checks each result on the server
 * through direct API calls and in ProfileStore. The tests run in name order and share state: each
 * starts on the screen the previous one left and relies on users, groups and requests made before
 * it. setUp makes the friend and follow lists longer than one page of 10, so the "more" rows that
 * load further pages get used. The helpers find a row by name in the top screen's FriendListPanel
 * and move the focus there before pressing fire.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Friends jobs: first sync, friends centre, groups, people search, friend requests (alice, with more friends than a page). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendsTest {
    static String alice;

    @BeforeClass
    public static void setUp() throws Exception {
        App.start();
        alice = uid("alice", "alice123");
        // Creates the "work" group holding bob on the server before any login in the app, so the
        // first sync has a group to fetch.
        api("API/Cliques/create_clique?clique_name=work");
        api("API/Cliques/add?clique_name=work&user_id=" + uid("bob", "bob123"));
        for (int i = 1; i <= 11; i++) { // 12 friends and 11 follows: two pages of 10 each
            String friend = register("fr" + i);
            // Each new user asks alice for friendship and alice accepts through the alert, so each
            // one becomes her friend.
            App.api("fr" + i, "pass1", "API/FriendsFans/becomeFriend?friend_id=" + alice);
            api("API/Alerts/addAsFriend?user_id=" + friend);
            api("API/FriendsFans/setFollowing?follow=true&user_id=" + register("fo" + i));
        }
    }

    private static String api(String path) throws Exception {
        return App.api("alice", "alice123", path);
    }

    private static String register(String nick) throws Exception {
        // The regex keeps the digits after "uid": in the JSON answer, with (?s) so that . spans
        // newlines; if the answer has no uid, replaceAll finds no match and returns the whole
        // answer unchanged.
        return api("API/Users/register?nick_name=" + nick + "&full_name=" + nick + "&password=pass1&gender=1&date_of_birth=1990-1-2")
                .replaceAll("(?s).*\"uid\":(\\d+).*", "$1");
    }

    private static String uid(String nick, String pw) throws Exception {
        // Logs in as that user only to read the uid from the answer, so it doubles as a nick-to-id
        // lookup for assertions.
        return App.api(nick, pw, "API/Users/login?username=" + nick + "&password=" + pw).replaceAll("(?s).*\"uid\":(\\d+).*", "$1");
    }

    private static String friendsOnServer() throws Exception {
        // Joins the pages at offsets 0 and 10, covering up to 20 friends, so string checks search
        // both pages at once.
        return api("API/FriendsFans/getFriendsByOffset?offset=0") + api("API/FriendsFans/getFriendsByOffset?offset=10");
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the exact class given or o's runtime class, not its
        // superclasses.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /** The list of the screen on top. */
    private static FriendListPanel list() throws Exception {
        MenuScreen s = App.screen();
        // Each screen type keeps its FriendListPanel in a field with a different name; any other
        // screen falls back to "friendList".
        return (FriendListPanel) field(s, s instanceof FriendScreen ? "contacts" : s instanceof FriendSearchScreen ? "resultPage"
                : s instanceof FriendManagerScreen ? "panel" : "friendList");
    }

    /** Index of the row that shows this nick or group name, or of the "more" row of this kind ("more friend"); -1 if none. */
    private static int row(String name) throws Exception {
        FriendListPanel l = list();
        for (int i = 0; i < l.items.size(); i++) {
            Hashtable h = l.getItem(i);
            // A "more" row matches on its acttype, and any other row on display_name or
            // group_name; the loop returns the first hit, so a duplicate name finds its lowest
            // index.
            if (h.get("more") != null ? name.equals("more " + h.get("acttype")) : name.equals(h.get("display_name")) || name.equals(h.get("group_name"))) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the focus to that row with up and down, and presses fire. */
    private static void pick(String name) throws Exception {
        int to = row(name);
        assertTrue(name, to >= 0);
        // Treats indexOfLastVisible as the focused index and sends one key per row: going from 2
        // to 5 sends DOWN three times, and going from 5 to 2 sends UP three times.
        for (int at = list().state.indexOfLastVisible(); at != to; at += at < to ? 1 : -1) {
            App.keys(at < to ? App.DOWN : App.UP);
        }
        App.keys(App.FIRE);
    }

    @Test
    public void a_firstSyncFetchesGroupsFriendsAndFollowsAndSavesThem() throws Exception {
        App.login("alice", "alice123");
        Constructor<ProfileStore> c = ProfileStore.class.getDeclaredConstructor();
        c.setAccessible(true);
        // The same checks run against the singleton and against a fresh instance, so the sync must
        // have been both applied and saved.
        for (ProfileStore p : new ProfileStore[] {ProfileStore.getInstance(), c.newInstance()}) { // in memory, and read back from RMS
            assertEquals(1, p.getGroupCount());
            assertEquals(uid("bob", "bob123"), p.getGroupMembers("work").elementAt(0));
            assertEquals(12, p.getFriendCount());
            assertTrue(p.isFriend(uid("fr11", "pass1")));
            assertEquals(11, p.getFollowCount());
            assertTrue(p.isFollowing(uid("fo11", "pass1")));
        }
    }

    @Test
    public void b_friendsCentreExpandsFollowsUnfriendsUnfollowsAndUpdates() throws Exception {
        App.keys(App.RIGHT);
        App.await(FriendGroupScreen.class);
        // The friends centre shows only the first page, so fr11 has no row until "more friend"
        // loads the next one.
        assertEquals(-1, row("fr11"));
        pick("more friend");
        App.await(FriendGroupScreen.class);
        assertTrue(row("fr11") > 0);

        pick("fr1");
        App.keys(App.FIRE); // stop following
        App.await(FriendGroupScreen.class);
        // [^}]* keeps the match inside fr1's own JSON object, so the following_tl matched is fr1's
        // and not a later friend's.
        assertTrue(friendsOnServer().matches(".*\"nick_name\":\"fr1\"[^}]*\"following_tl\":0.*"));
        pick("fr1");
        App.keys(App.FIRE); // follow
        App.await(FriendGroupScreen.class);
        assertTrue(friendsOnServer().matches(".*\"nick_name\":\"fr1\"[^}]*\"following_tl\":1.*"));

        pick("fr2");
        App.keys(App.DOWN, App.FIRE, App.LEFT, App.FIRE); // unfriend, sure
        App.await(FriendGroupScreen.class);
        assertFalse(friendsOnServer().contains("\"fr2\""));
        assertFalse(ProfileStore.getInstance().isFriend(uid("fr2", "pass1")));

        pick("fo1");
        App.keys(App.FIRE, App.LEFT, App.FIRE); // unfollow, sure
        App.await(FriendGroupScreen.class);
        assertFalse(api("API/FriendsFans/getFollowingByOffset?offset=0").contains("\"fo1\""));
        assertEquals("fo2", list().getItem(row("more follow") - 1).get("display_name"));

        // A follow made directly on the server shows up in ProfileStore only after the menu's
        // update.
        String fo12 = register("fo12");
        api("API/FriendsFans/setFollowing?follow=true&user_id=" + fo12);
        App.keys(App.MENU, App.DOWN, App.DOWN, App.DOWN, App.FIRE); // update
        App.await(FriendGroupScreen.class);
        assertTrue(ProfileStore.getInstance().isFollowing(fo12));
    }

    @Test
    public void c_groupsCreateRefuseAddRemoveMembersAndDelete() throws Exception {
        App.keys(App.MENU, App.DOWN, App.DOWN, App.FIRE); // new group
        App.await(GroupCreateScreen.class);
        App.keys(App.DOWN, App.FIRE);
        assertEquals("群組名稱不可以空白", App.message());
        App.keys(App.UP, App.FIRE);
        App.type("work");
        App.keys(App.DOWN, App.FIRE);
        // "work" is already in the local store, so the duplicate is refused without reaching the
        // server, whose list still holds only work.
        assertEquals("群組名稱不可以重複", App.message());
        assertEquals("[\"work\"]", api("API/Cliques/get_cliques"));
        App.keys(App.UP, App.FIRE);
        App.type("pals");
        App.keys(App.DOWN, App.FIRE);
        App.await(FriendGroupScreen.class);
        assertEquals("[\"work\",\"pals\"]", api("API/Cliques/get_cliques"));

        pick("more group");
        App.await(FriendGroupScreen.class);
        pick("pals");
        App.keys(App.FIRE); // add members
        App.await(FriendScreen.class);
        pick("more friend");
        App.await(FriendScreen.class);
        pick("fr3");
        App.await(FriendScreen.class);
        // Picking a friend in add-members mode puts it in the group on the server straight away,
        // with no separate save step.
        assertTrue(api("API/Cliques/get_clique?clique_name=pals").contains("\"fr3\""));
        App.keys(App.BACK);

        App.await(FriendGroupScreen.class);
        pick("more group");
        App.await(FriendGroupScreen.class);
        pick("pals");
        App.keys(App.DOWN, App.FIRE); // remove members
        App.await(FriendScreen.class);
        pick("fr3");
        App.await(FriendScreen.class);
        assertEquals("[]", api("API/Cliques/get_clique?clique_name=pals"));
        App.keys(App.BACK);

        App.await(FriendGroupScreen.class);
        pick("more group");
        App.await(FriendGroupScreen.class);
        pick("pals");
        App.keys(App.DOWN, App.DOWN, App.FIRE, App.LEFT, App.FIRE); // delete, sure
        App.await(FriendGroupScreen.class);
        assertEquals("[\"work\"]", api("API/Cliques/get_cliques"));
        assertFalse(ProfileStore.getInstance().hasGroup("pals"));
    }

    @Test
    public void d_searchPeoplePagesAndAddsOrFollows() throws Exception {
        for (int i = 1; i <= 12; i++) {
            // Twelve matching users make the search result longer than one page of 10.
            register("sr" + i);
        }
        App.keys(App.MENU, App.FIRE); // search
        App.await(FriendSearchScreen.class);
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.FIRE);
        assertEquals("關鍵字不可以空白", App.message());
        App.keys(App.UP, App.UP, App.UP, App.FIRE);
        App.type("sr");
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.FIRE);
        // Waits for state 13 with no request pending, the same condition used after every search
        // action here.
        App.waitFor(() -> App.screen().state == 13 && !MenuScreen.isWaiting());
        assertEquals(11, list().items.size()); // 10 and "more"
        pick("more friend");
        App.waitFor(() -> App.screen().state == 13 && !MenuScreen.isWaiting());
        assertEquals(12, list().items.size());
        assertEquals(-1, row("more friend"));

        pick("sr11");
        App.keys(App.FIRE); // add as friend
        App.waitFor(() -> App.screen().state == 13 && !MenuScreen.isWaiting());
        // Adding from search only sends a request: alice's active alerts gain a friendship_pending
        // addressed to sr11.
        assertTrue(api("API/Alerts/getActive").contains("\"type\":\"friendship_pending\",\"to_user\":{\"id\":" + uid("sr11", "pass1")));
        pick("sr12");
        App.keys(App.DOWN, App.FIRE); // follow
        App.waitFor(() -> App.screen().state == 13 && !MenuScreen.isWaiting());
        assertTrue(api("API/FriendsFans/getFollowingByOffset?offset=10").contains("\"sr12\""));
    }

    @Test
    public void e_friendRequestsAcceptRejectAndCancel() throws Exception {
        for (String nick : new String[] {"rq1", "rq2"}) {
            register(nick);
            App.api(nick, "pass1", "API/FriendsFans/becomeFriend?friend_id=" + alice);
        }
        App.keys(App.BACK);
        App.await(FriendSearchScreen.class);
        App.keys(App.MENU, App.DOWN, App.FIRE);
        App.await(FriendManagerScreen.class);
        pick("rq1");
        App.keys(App.FIRE); // accept
        App.await(FriendManagerScreen.class);
        assertTrue(friendsOnServer().contains("\"rq1\""));
        assertTrue(ProfileStore.getInstance().isFriend(uid("rq1", "pass1")));
        pick("rq2");
        App.keys(App.DOWN, App.FIRE); // reject
        App.await(FriendManagerScreen.class);
        assertFalse(api("API/Alerts/getActive").contains("\"rq2\""));
        assertFalse(friendsOnServer().contains("\"rq2\""));
        pick("sr11");
        App.keys(App.FIRE); // cancel the one sent in the search test
        App.await(FriendManagerScreen.class);
        // With rq1 accepted, rq2 rejected and sr11 cancelled, alice has no active alerts left.
        assertEquals("[]", api("API/Alerts/getActive"));
    }

    @Test
    public void f_serverRefusalsShowTheirErrorAndChangeNothing() throws Exception {
        // The group now exists on the server but not in ProfileStore, so the app's duplicate check
        // lets "late" through and the server refuses it.
        api("API/Cliques/create_clique?clique_name=late"); // made elsewhere after the sync
        App.keys(App.MENU, App.DOWN, App.FIRE); // friends centre
        App.await(FriendGroupScreen.class);
        App.keys(App.MENU, App.DOWN, App.DOWN, App.FIRE); // new group
        App.await(GroupCreateScreen.class);
        App.keys(App.FIRE);
        App.type("late");
        App.keys(App.DOWN, App.FIRE);
        App.await(GroupCreateScreen.class);
        // The message joins the app's own text and the server's error in parentheses, with a |
        // between them.
        assertEquals("新增群組失敗|(Clique already exists)", App.message());
        assertFalse(ProfileStore.getInstance().hasGroup("late"));
        App.keys(App.DOWN, App.FIRE); // cancel
        App.await(FriendGroupScreen.class);

        register("rq3");
        App.api("rq3", "pass1", "API/FriendsFans/becomeFriend?friend_id=" + alice);
        App.keys(App.MENU, App.DOWN, App.FIRE); // friend requests
        App.await(FriendManagerScreen.class);
        // rq3 withdraws the request after the list has loaded, so the row is still shown when
        // accept is pressed.
        App.api("rq3", "pass1", "API/Alerts/removeNotification?user_id=" + alice); // withdrawn meanwhile
        pick("rq3");
        App.keys(App.FIRE); // accept
        App.await(FriendManagerScreen.class);
        assertEquals("加入朋友失敗|(No friendship request)", App.message());
        assertFalse(ProfileStore.getInstance().isFriend(uid("rq3", "pass1")));
    }

    @Test
    public void g_friendPageWithNeitherModeAndSyncWithoutGroupList() throws Exception {
        // With mode 0 and the "friend" category, buildItems must give an empty list; it is called
        // both before and after the category is set.
        ProfileStore.getInstance().setMode(0); // neither adding nor removing members
        FriendGroupPage page = new FriendGroupPage();
        page.setOptions(false, false, true, false, null);
        page.buildItems();
        page.category = "friend";
        page.buildItems();
        assertEquals(0, page.items.size());

        App.keys(App.MENU, App.DOWN, App.FIRE); // friends centre
        App.await(FriendGroupScreen.class);
        int down;
        // Binding port 0 gets a free port, and closing the socket straight away leaves nothing
        // listening there, so connections are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            down = s.getLocalPort();
        }
        NetworkClient.init("http://localhost:" + down + "/"); // the service cannot be reached
        try {
            App.keys(App.MENU, App.DOWN, App.DOWN, App.DOWN, App.FIRE); // update
            App.await(FriendGroupScreen.class);
            // A failed update must keep the groups already stored rather than clear them.
            assertTrue(ProfileStore.getInstance().hasGroup("work"));
        } finally {
            // Runs even if the assertion fails, so that later tests reach the test server again.
            NetworkClient.init("http://localhost:" + App.port + "/");
        }
    }
}
