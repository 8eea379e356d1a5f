package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Read a plurk; respond, @reply and private plurk; edit and delete; as alice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlurkTest {
    /**
     * A Vector, because the Message listener may be called from another thread.
     */
    static final List<String> messages = new Vector<>();

    @BeforeClass
    public static void start() throws Exception {
        App.start();
        // Opening a link goes through platformRequest, whose text arrives here. a_readPlurk waits
        // for the URL in it.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> messages.add(text)); // platformRequest reports here
        App.api("bob", "bob123", "API/Timeline/plurkAdd?qualifier=shares&content=see+http://example.com/page"); // 1004
        App.api("bob", "bob123", "API/Responses/responseAdd?plurk_id=1004&qualifier=says&content=first"); // 1005
        App.api("bob", "bob123", "API/Users/register?nick_name=carol&full_name=Carol&password=carol123&gender=0&date_of_birth=1990-1-1");
        // Carol is not alice's friend, which d_menuRules relies on for plurk 1002.
        App.api("carol", "carol123", "API/Responses/responseAdd?plurk_id=1002&qualifier=says&content=hello"); // 1006, not a friend
        App.login("alice", "alice123");
    }

    @Test
    public void a_readPlurk() throws Exception {
        App.keys(App.FIRE);
        PlurkDetailScreen detail = (PlurkDetailScreen) App.await(PlurkDetailScreen.class);
        // plurkIds holds only the responses, not the plurk itself.
        assertEquals(Arrays.asList("1005"), detail.plurkIds);
        // Polls until opening the plurk has marked 1004 read on the server.
        App.waitFor(() -> !App.api("alice", "alice123", "API/Timeline/getUnreadPlurks").contains("\"plurk_id\":1004")); // marked read

        App.api("bob", "bob123", "API/Responses/responseAdd?plurk_id=1004&qualifier=says&content=second"); // 1007
        App.keys(App.MENU, App.FIRE); // update
        App.await(PlurkDetailScreen.class);
        // "update" reloads the responses into the same screen object, so the held detail sees
        // 1007.
        assertEquals(Arrays.asList("1005", "1007"), detail.plurkIds);

        App.keys(App.UP, App.UP, App.UP, App.UP, App.FIRE, App.DOWN, App.FIRE); // the plurk's menu: links
        App.keys(App.FIRE);
        App.waitFor(() -> messages.toString().contains("following URL: http://example.com/page"));
    }

    @Test
    public void b_respond() throws Exception {
        // The methods run in name order and each one starts on the screen the previous one left.
        // Four UPs reach the plurk at the top.
        App.keys(App.UP, App.UP, App.UP, App.UP, App.FIRE, App.FIRE); // the plurk's menu: respond
        respond("nice link");
        assertTrue(responses(1004).contains("\"content_raw\":\"nice link\""));

        App.keys(App.UP, App.UP, App.UP, App.UP, App.DOWN, App.FIRE, App.FIRE); // bob's first response: respond to this
        respond("thanks");
        // The reply dialog starts with "@bob ". respond() keeps it in front of the typed text.
        assertTrue(responses(1004).contains("\"content_raw\":\"@bob thanks\""));

        App.keys(App.UP, App.UP, App.UP, App.UP, App.DOWN, App.FIRE, App.DOWN, App.FIRE); // bob's first response: private plurk
        respond("just us");
        String bobs = App.api("bob", "bob123", "API/Timeline/getPlurks?only_private=true");
        // The private plurk's owner is alice (1) and it is limited to bob (2).
        assertTrue(bobs.contains("\"owner_id\":1") && bobs.contains("\"limited_to\":\"|2|\"") && bobs.contains("just us"));
    }

    @Test
    public void c_editAndDelete() throws Exception {
        App.keys(App.BACK);
        AllTimelineScreen all = (AllTimelineScreen) App.await(AllTimelineScreen.class);
        App.keys(App.UP, App.UP, App.UP, App.DOWN, App.FIRE); // 1003, alice's own
        App.await(PlurkDetailScreen.class);
        App.keys(App.FIRE, App.DOWN, App.FIRE); // edit
        App.await(PlurkComposeScreen.class);
        App.keys(App.DOWN, App.FIRE);
        App.type("what to have for dinner");
        App.keys(App.DOWN, App.DOWN, App.FIRE);
        App.await(PlurkDetailScreen.class);
        assertTrue(App.api("alice", "alice123", "API/Timeline/getPlurks?only_user=1").contains("what to have for dinner"));

        // Two DOWNs reach delete. FIRE twice opens the dialog and presses cancel, so 1003 must
        // still exist.
        App.keys(App.FIRE, App.DOWN, App.DOWN, App.FIRE, App.FIRE); // delete, but the dialog's cancel
        App.await(PlurkDetailScreen.class);
        assertTrue(App.api("alice", "alice123", "API/Timeline/getPlurks?only_user=1").contains("\"plurk_id\":1003"));
        // LEFT moves the dialog's focus to confirm.
        App.keys(App.FIRE, App.DOWN, App.DOWN, App.FIRE, App.LEFT, App.FIRE); // delete, confirmed
        App.await(AllTimelineScreen.class);
        assertFalse(all.plurkIds.contains("1003"));
        assertFalse(App.api("alice", "alice123", "API/Timeline/getPlurks?only_user=1").contains("\"plurk_id\":1003"));

        App.keys(App.UP, App.UP, App.UP, App.DOWN, App.DOWN, App.FIRE); // 1000, alice's own, with bob's response 1001
        PlurkDetailScreen detail = (PlurkDetailScreen) App.await(PlurkDetailScreen.class);
        assertEquals(Arrays.asList("1001"), detail.plurkIds);
        App.keys(App.FIRE, App.DOWN, App.DOWN, App.FIRE, App.LEFT, App.FIRE); // the response's menu: delete, confirmed
        App.await(PlurkDetailScreen.class);
        assertFalse(responses(1000).contains("\"id\":1001"));
        // Deleting the response also removes it from the screen's own list.
        assertTrue(detail.plurkIds.isEmpty());
    }

    @Test
    public void d_menuRules() throws Exception {
        App.keys(App.BACK);
        App.await(AllTimelineScreen.class);
        App.keys(App.UP, App.UP, App.UP, App.FIRE); // 1004, bob's
        App.await(PlurkDetailScreen.class);
        assertEquals(2, menuSize(App.UP, App.UP, App.UP, App.UP)); // the plurk: respond, links; no edit or delete
        assertEquals(2, menuSize(App.UP, App.UP, App.UP, App.UP, App.DOWN)); // bob's response on bob's plurk: respond, private; no delete
        // Three DOWNs pass bob's two responses and reach alice's "nice link".
        assertEquals(1, menuSize(App.UP, App.UP, App.UP, App.UP, App.DOWN, App.DOWN, App.DOWN)); // alice's own response: delete only
        App.keys(App.BACK);
        App.await(AllTimelineScreen.class);
        App.keys(App.DOWN, App.FIRE); // 1002, bob's, with carol's response
        App.await(PlurkDetailScreen.class);
        assertEquals(1, menuSize()); // carol is no friend: respond only
    }

    /** Presses the keys, opens the menu of the focused item, counts its entries and closes it. */
    private static int menuSize(int... keys) throws Exception {
        App.keys(keys);
        App.keys(App.FIRE);
        // Counts the entries of the menu that is open now. BACK closes it before returning.
        int size = ((PlurkDetailScreen) App.screen()).content.state.items.size();
        App.keys(App.BACK);
        return size;
    }

    /** In the compose screen: adds the text to what the text box holds, posts, and waits for the detail screen. */
    private static void respond(String text) throws Exception {
        App.await(PlurkComposeScreen.class);
        App.keys(App.DOWN, App.FIRE);
        // Waits for the text dialog before reading what it holds.
        App.waitFor(() -> MenuScreen.isWaiting() && MenuScreen.getDialog() != null);
        // The dialog's text is typed again in front, e.g. "@bob " + "thanks" becomes "@bob
        // thanks".
        App.type(MenuScreen.getDialog().getString() + text);
        App.keys(App.DOWN, App.DOWN, App.FIRE);
        App.await(PlurkDetailScreen.class);
    }

    private static String responses(int plurkId) throws Exception {
        return App.api("alice", "alice123", "API/Responses/get?plurk_id=" + plurkId);
    }
}
