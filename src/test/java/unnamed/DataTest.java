/*
 * Checks the data layer while the app waits at login: JSON answers parsed by ResponseParser into
 * Response and rebuilt from serialize, the fallbacks for HTML, JSON and dates it cannot read, and
 * the RMS stores. Some checks build a second ProfileStore through its private constructor, so
 * values come from RMS rather than from the singleton's memory.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The data layer: API answers through ResponseParser and Response, plurk text and dates, and the stores kept in RMS. */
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
        // An object keyed by id ("3") reads as a Vector of its values, so element 0 is bob's
        // Hashtable.
        assertEquals("bob", ((Hashtable) r.getObjectArray("plurk_users").elementAt(0)).get("nick_name"));
        assertEquals("7", ((Hashtable) r.getObjectArray("plurks").elementAt(0)).get("plurk_id"));

        Response again = new Response(r.serialize());
        assertEquals("a\"\u4e2d", again.getString("s"));
        assertEquals("hi", ((Hashtable) again.getObjectArray("plurks").elementAt(0)).get("content"));

        // A bare JSON array has no key, so its items sit under "get_array"; "[]" gives an empty
        // Vector there, not null.
        Response list = new ResponseParser().configure((byte) 0, "[\"friends\",\"family\"]".getBytes(), null).parse();
        assertEquals(2, list.getArray("get_array").size());
        assertEquals("family", list.getArray("get_array").elementAt(1));
        Response empty = new ResponseParser().configure((byte) 0, "[]".getBytes(), null).parse();
        assertEquals(0, empty.getObjectArray("get_array").size());

        // JSONObject throws AppException on truncated input, unlike the Response(String)
        // constructor checked further down.
        try {
            new JSONObject("{\"a\":");
            fail("broken JSON must throw");
        } catch (AppException expected) {
        }
    }

    @Test
    public void profileStoreKeepsAnEmptyGroupEmpty() throws Exception {
        // An empty group must survive a save and reload as a group with no members, which reads
        // back as an empty Vector rather than null.
        ProfileStore.getInstance().addGroup("empty");
        ProfileStore.getInstance().save();
        Constructor<ProfileStore> c = ProfileStore.class.getDeclaredConstructor();
        c.setAccessible(true);
        assertEquals(0, c.newInstance().getGroupMembers("empty").size()); // read back from RMS
    }

    @Test
    public void parsersKeepWhatTheyCannotRead() throws Exception {
        Vector content = HtmlParser.parseHtml("&#xZZ;", null); // a broken character reference
        assertEquals(1, content.size());
        // The reference that cannot be decoded is kept as literal text in a single item, not
        // dropped.
        assertEquals("&#xZZ;", ((Hashtable) content.elementAt(0)).get("text"));
        // Empty or truncated text gives a Response with no fields; lookups on it return null
        // instead of throwing.
        assertNull(new Response("").getString("a"));
        assertNull(new Response("{\"a\":").getString("a"));

        // Midnight GMT is 1230768000000 ms since the epoch; the Calendar keeps that instant in
        // Taipei's UTC+8, so its hour is 8.
        Calendar expires = DateUtil.parseRfc1123("Thu, 01 Jan 2009 00:00:00 GMT", TimeZone.getTimeZone("Asia/Taipei"));
        assertEquals(1230768000000L, expires.getTime().getTime());
        assertEquals(8, expires.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void profileStoreUpdatesTheOwnCountsAtTheNextLogin() throws Exception {
        ProfileStore store = ProfileStore.getInstance();
        for (String friends : new String[] {"3", "4"}) {
            Hashtable me = new Hashtable();
            me.put("uid", "77");
            me.put("gender", "1");
            me.put("has_profile_image", "0");
            // The second call, with 4 friends, must replace the 3 stored by the first.
            store.updateCounts(friends, "0", "0", "0", me);
        }
        assertEquals("4", store.getField("friends_count"));
    }

    @Test
    public void recordStoresReplaceDeletedRecordsSortLongIdsAndDropExpiredImages() throws Exception {
        RecordStoreHelper.createStore("test");
        // Passing the id of a deleted record back to saveRecord must give a new record, not an
        // error.
        int id = RecordStoreHelper.saveRecord("test", new byte[] {1, 2, 3}, 0);
        RecordStoreHelper.deleteRecord("test", id);
        int again = RecordStoreHelper.saveRecord("test", new byte[] {1, 2, 3}, id); // that record is gone: a new one
        assertEquals(3, RecordStoreHelper.loadRecord("test", again)[10]);

        // 3000000000 exceeds Integer.MAX_VALUE, so the descending order 3000000000, 7, 5 only
        // holds when ids are compared as longs.
        for (String plurkId : new String[] {"5", "3000000000", "7"}) {
            Hashtable plurk = new Hashtable();
            plurk.put("plurk_id", plurkId);
            plurk.put("owner_id", "1");
            plurk.put("plurk_type", "0");
            plurk.put("is_unread", "0");
            PlurkStore.getInstance().save(plurk);
        }
        Vector sorted = PlurkStore.getInstance().sortedPlurks();
        assertEquals("3000000000", ((Hashtable) sorted.firstElement()).get("plurk_id"));
        assertEquals("5", ((Hashtable) sorted.lastElement()).get("plurk_id"));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = "http://localhost/old.png";
        RmsImageCache images = RmsImageCache.getInstance();
        images.cacheImage(url, png.toByteArray());
        for (byte[] r : RecordStoreHelper.loadRecords("RMS_IMAGES", null, null)) { // three days on: every image expired
            // Writes the long 1 into bytes 8 to 15 and stores the record back from offset 8, under
            // the number read as a long from its first eight bytes, so removeExpired drops it.
            System.arraycopy(TextUtils.longToBytes(1L), 0, r, 8, 8);
            RecordStoreHelper.writeRecord("RMS_IMAGES", r, (int) TextUtils.readLong(r), 8, r.length - 8);
        }
        images.removeExpired();
        assertFalse(images.hasImage(url));
        images.cacheImage(url, png.toByteArray());
        assertNotNull(images.getImage(url));
    }
}
