package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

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
    public void profileStoreKeepsAnEmptyGroupEmpty() throws Exception {
        ProfileStore.getInstance().addGroup("empty");
        ProfileStore.getInstance().save();
        Constructor<ProfileStore> c = ProfileStore.class.getDeclaredConstructor();
        c.setAccessible(true);
        assertEquals(0, c.newInstance().getGroupMembers("empty").size()); // read back from RMS
    }
}
