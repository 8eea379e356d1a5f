package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data layer: API answers through ResponseParser and Response, and ProfileStore kept in RMS. */
public class DataTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
        App.await(LoginScreen.class);
    }

    @Test
    public void apiJsonRoundTripsThroughResponse() throws Exception {
        String json = "{\"n\":12,\"big\":12345678901,\"d\":1.5,\"b\":true,\"s\":\"a\\\"\\u4e2d\","
                + "\"plurk_users\":{\"3\":{\"id\":3,\"nick_name\":\"bob\"}},\"plurks\":[{\"plurk_id\":7,\"content\":\"hi\"}]}";
        Response r = new ResponseParser().configure((byte) 0, json.getBytes("UTF-8"), null).parse();
        assertEquals("12", r.getString("n"));
        assertEquals("12345678901", r.getString("big"));
        assertEquals("1.5", r.getString("d"));
        assertEquals("true", r.getString("b"));
        assertEquals("a\"\u4e2d", r.getString("s"));
        assertNull(r.getString("missing"));
        assertEquals("bob", ((Hashtable) r.getObjectArray("plurk_users").elementAt(0)).get("nick_name"));
        assertEquals("7", ((Hashtable) r.getObjectArray("plurks").elementAt(0)).get("plurk_id"));

        Response again = new Response(r.serialize());
        assertEquals("a\"\u4e2d", again.getString("s"));
        assertEquals("hi", ((Hashtable) again.getObjectArray("plurks").elementAt(0)).get("content"));

        Response list = new ResponseParser().configure((byte) 0, "[\"friends\",\"family\"]".getBytes(), null).parse();
        assertEquals(2, list.getArray("get_array").size());
        assertEquals("family", list.getArray("get_array").elementAt(1));
        Response empty = new ResponseParser().configure((byte) 0, "[]".getBytes(), null).parse();
        assertEquals(0, empty.getObjectArray("get_array").size());

        try {
            new PlurkParser("{\"a\":");
            fail("broken JSON must throw");
        } catch (AppException expected) {
        }
    }

    @Test
    public void profileStoreSavesAndLoadsGroupsFriendsAndCookie() throws Exception {
        ProfileStore store = ProfileStore.getInstance();
        Hashtable me = user("1", "alice");
        store.updateCounts("1", "0", "0", "0", me);
        store.cookie = "plurkcookie=abc; expires=Fri, 05 Jun 2037 23:07:13 GMT";
        Vector friends = new Vector();
        friends.addElement(user("2", "bob"));
        friends.addElement(user("3", "carol"));
        store.addFriends(friends);
        store.addGroup("family");
        store.addToGroup("family", friends);
        store.addGroup("empty");
        store.save();

        Constructor<ProfileStore> c = ProfileStore.class.getDeclaredConstructor();
        c.setAccessible(true);
        ProfileStore loaded = c.newInstance();
        assertEquals(store.cookie, loaded.cookie);
        assertFalse(loaded.isCookieExpired());
        assertEquals("1", loaded.getField("uid"));
        assertEquals(2, loaded.getFriendCount());
        assertTrue(loaded.isFriend("3"));
        assertEquals("bob", loaded.getProfileField("2", "nick_name"));
        assertEquals(2, loaded.getGroupCount());
        Vector members = loaded.getGroupMembers("family");
        assertTrue(members.contains("2") && members.contains("3") && members.size() == 2);
        assertEquals(0, loaded.getGroupMembers("empty").size());
    }

    private static Hashtable user(String id, String nick) {
        Hashtable u = new Hashtable();
        u.put("id", id);
        u.put("nick_name", nick);
        u.put("gender", "1");
        u.put("has_profile_image", "0");
        u.put("date_of_birth", "Fri, 05 Jun 1987 00:00:00 GMT");
        return u;
    }
}
