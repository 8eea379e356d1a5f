package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PostTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
        App.login("alice", "alice123");
    }

    /** Post: qualifier, text, no comments, a recipient and an emoticon; blank text is refused; the plurk tops the timeline. */
    @Test
    public void postsPlurkWithQualifierRecipientAndEmoticon() throws Exception {
        App.keys(App.LEFT);
        App.await(PlurkComposeScreen.class);
        // Blank text keeps the compose screen open and shows the refusal message.
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.FIRE);              // plurk button with no text
        App.await(PlurkComposeScreen.class);
        assertEquals("噗文不可以空白", App.message());

        App.keys(App.UP, App.UP, App.UP, App.FIRE, App.DOWN, App.DOWN, App.FIRE); // qualifier: says -> thinks
        App.keys(App.DOWN, App.FIRE);
        App.type("hello world");
        App.keys(App.DOWN, App.FIRE);                                  // no comments
        App.keys(App.MENU, App.DOWN, App.DOWN, App.FIRE);              // emoticon panel
        App.keys(App.DOWN, App.FIRE);                                  // the second one
        App.keys(App.MENU, App.DOWN, App.FIRE);                        // friends and groups picker
        App.keys(App.DOWN, App.FIRE, App.BACK);                        // bob
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.FIRE);              // plurk button
        AllTimelineScreen timeline = (AllTimelineScreen) App.await(AllTimelineScreen.class);

        // The first id in the timeline is the plurk just posted.
        Hashtable top = ProfileStore.getInstance().getPlurk((String) timeline.plurkIds.firstElement());
        String text = (String) top.get("content_raw");
        // Index 1 is the emoticon the single DOWN reached on the panel.
        Hashtable emoticon = (Hashtable) ProfileOptions.getCachedItems().elementAt(1);
        assertEquals("hello world " + emoticon.get("emoticon_code"), text);
        assertTrue(RmsImageCache.getInstance().hasImage((String) emoticon.get("emoticon_url"))); // the panel showed its picture
        String server = App.api("alice", "alice123", "API/Timeline/getPlurks?limit=1");
        // The trailing comma keeps a longer id that starts with the same digits from matching.
        assertTrue(server, server.contains("\"plurk_id\":" + top.get("plurk_id") + ","));
        assertTrue(server, server.contains("\"qualifier\":\"thinks\""));
        assertTrue(server, server.contains("\"no_comments\":1"));
        // The recipient bob is user 2.
        assertTrue(server, server.contains("\"limited_to\":\"|2|\""));
    }

    /** The emoticon table offers each group whose threshold the user reaches: alice has karma 42.5 and 1 friend. */
    @Test
    public void emoticonPanelOffersWhatKarmaReaches() throws Exception {
        // TreeSets make the compare ignore order. A code that appears twice counts once.
        assertEquals(new TreeSet<>(Arrays.asList(":-))", ":-)", ":-(", ";-)", "(woot)", "(cozy)")), new TreeSet<>(emoticonCodes()));
    }

    private static Vector emoticonCodes() {
        Vector codes = new Vector();
        for (Object e : ProfileOptions.getCachedItems()) {
            codes.add(((Hashtable) e).get("emoticon_code"));
        }
        return codes;
    }
}
