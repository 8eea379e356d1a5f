/*
 * Drives the client through its timeline screens as alice, after start() has bob add 25 public
 * plurks and one limited to user 1, and has alice respond to plurk 1002 through the API. The tests
 * run in name order and share one program and its screens. a_timelines ends on the all-plurks
 * timeline, and b_timeArrowEnds starts from there. d_plurkBoundAgainStaysInPlace reads plurk 1031,
 * which exists only after a_timelines has posted it and refreshed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Timelines and search plurks, as alice, with 25 more plurks by bob on the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TimelineTest {
    @BeforeClass
    public static void start() throws Exception {
        App.start();
        // The 25 posts take ids 1004 to 1028 in order, so bulk n is plurk 1003 + n, which
        // c_searchPlurks relies on.
        for (int i = 1; i <= 25; i++) {
            App.api("bob", "bob123", "API/Timeline/plurkAdd?qualifier=says&content=bulk+" + i); // 1004..1028
        }
        App.api("bob", "bob123", "API/Timeline/plurkAdd?qualifier=says&content=only+for+alice&limited_to=[1]"); // 1029
        // The response takes the next id, 1030, because the server numbers plurks and responses
        // from one counter. Adding it leaves 1002 read for alice, which a_timelines checks on the
        // unread timeline.
        App.api("alice", "alice123", "API/Responses/responseAdd?plurk_id=1002&qualifier=says&content=me+too");
        // Logging in only after the posts means the first timeline fetch already covers all of
        // them.
        App.login("alice", "alice123");
    }

    @Test
    public void a_timelines() throws Exception {
        AllTimelineScreen all = (AllTimelineScreen) App.await(AllTimelineScreen.class);
        // The first fetch brings one page of 20 of the 29 plurks alice can see.
        assertEquals(20, all.plurkIds.size());
        // Twenty DOWN presses pass the 20 plurks and land on the time arrow below them, and firing
        // it loads the older ones.
        down(20); // to the time arrow
        App.keys(App.FIRE);
        App.await(AllTimelineScreen.class);
        // All 29 are now listed, ending with the oldest, 1000.
        assertEquals(29, all.plurkIds.size());
        assertEquals("1000", all.plurkIds.lastElement());

        App.api("bob", "bob123", "API/Timeline/plurkAdd?qualifier=says&content=fresh");
        // Bob's new plurk is 1031 because 1030 went to alice's response in start().
        App.keys(App.MENU, App.FIRE); // update
        App.await(AllTimelineScreen.class);
        assertEquals("1031", all.plurkIds.firstElement());

        assertEquals(Arrays.asList("1003", "1000"), pick(1, MyTimelineScreen.class).plurkIds);
        assertEquals(Arrays.asList("1029"), pick(2, PrivateTimelineScreen.class).plurkIds);
        assertEquals(Arrays.asList("1002"), pick(3, RespondedTimelineScreen.class).plurkIds);
        PlurkListScreen unread = pick(3, UnreadTimelineScreen.class);
        // 1029 is unread for alice because only its poster has read it, while her own response
        // left 1002 read for her.
        assertTrue(unread.plurkIds.contains("1029"));
        assertFalse(unread.plurkIds.contains("1002"));
        // Back on the all-plurks timeline the list is down to its first page of 20 again, which is
        // where b_timeArrowEnds starts.
        assertEquals(20, pick(1, AllTimelineScreen.class).plurkIds.size());
    }

    @Test
    public void b_timeArrowEnds() throws Exception {
        AllTimelineScreen all = (AllTimelineScreen) App.await(AllTimelineScreen.class);
        down(20);
        App.keys(App.FIRE);
        App.await(AllTimelineScreen.class);
        assertTrue(all.hasMore);
        // With bob's fresh plurk there are now 30: the first 20 and 10 older ones. The arrow stays
        // after them because hasMore is still true.
        assertEquals(31, all.listView.container.children.size()); // 30 plurks and the time arrow
        // Ten more DOWN presses reach the arrow again. Firing it finds nothing older, so hasMore
        // turns false and the arrow leaves the list.
        down(10);
        App.keys(App.FIRE); // nothing older
        App.await(AllTimelineScreen.class);
        assertFalse(all.hasMore);
        assertEquals(30, all.listView.container.children.size());
    }

    @Test
    public void c_searchPlurks() throws Exception {
        App.keys(App.RIGHT);
        App.await(FriendGroupScreen.class);
        App.keys(App.MENU, App.FIRE); // search
        App.await(FriendSearchScreen.class);
        App.keys(App.FIRE);
        App.type("bulk");
        App.keys(App.DOWN, App.DOWN, App.FIRE, App.DOWN, App.FIRE); // the plurks tab, then search
        SearchPlurkScreen search = (SearchPlurkScreen) App.await(SearchPlurkScreen.class);
        // The search matches bob's 25 bulk plurks, and the first answer holds the newest 20, 1028
        // down to 1009. postedFrom keeps the last of them as the offset for the next page.
        assertEquals(20, search.plurkIds.size());
        assertEquals("1009", search.postedFrom);
        down(20);
        App.keys(App.FIRE);
        App.await(SearchPlurkScreen.class);
        // The next page adds the remaining five, 1008 down to 1004.
        assertEquals(25, search.plurkIds.size());
        // The test expects the focus on 1008, the first plurk of the new page, which is bulk 5.
        App.keys(App.FIRE);
        App.await(PlurkDetailScreen.class);
        assertEquals("bulk 5", ProfileStore.getInstance().getCurrentPlurk().get("content_raw"));
    }

    @Test
    public void d_plurkBoundAgainStaysInPlace() throws Exception {
        // Binding the same plurk twice must leave the name, qualifier and content at the same x
        // offsets, so a rebind cannot shift the row.
        PlurkItem item = new PlurkItem(null);
        item.bindPlurk(ProfileStore.getInstance().getPlurk("1031"));
        int[] first = {item.nameLabel.offsetX, item.qualifierLabel.offsetX, item.contentBox.offsetX};
        item.bindPlurk(ProfileStore.getInstance().getPlurk("1031"));
        assertArrayEquals(first, new int[] {item.nameLabel.offsetX, item.qualifierLabel.offsetX, item.contentBox.offsetX});
    }

    /**
     * One DOWN key per step, so the count is the number of rows the focus moves.
     */
    private static void down(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            App.keys(App.DOWN);
        }
    }

    /** Opens the option menu, picks the given item and waits for the timeline. */
    private static PlurkListScreen pick(int item, Class<?> timeline) throws Exception {
        App.keys(App.MENU);
        down(item);
        App.keys(App.FIRE);
        return (PlurkListScreen) App.await(timeline);
    }
}
