package unnamed;

import static org.junit.Assert.*;

import com.obtario.plurk.core.ZenithMIDlet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start and version check, log in (and the next start on the saved cookie), help and logout. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("plurk.rms", "file"); // RMS under user.home, so a next start in a new JVM finds it
        App.start();
        App.await(LoginScreen.class);
    }

    @Test
    public void test2_loginRefusedLocally() throws Exception {
        // In order, the cases are an empty nickname, a too-short nickname, an empty password, a
        // nickname with a dot and a three-character password.
        String nickRule = "暱稱至少大於三個字，只允許英文字母、數字、底線";
        String[][] cases = {
            {"", "abcd", "暱稱不可以空白"},
            {"ab", "abcd", nickRule},
            {"alice", "", "密碼不可以空白"},
            {"ali.ce", "abcd", nickRule},
            {"alice", "abc", "密碼長度至少要四個字元"},
        };
        for (String[] c : cases) {
            fill(c[0], c[1]);
            App.keys(App.DOWN, App.DOWN, App.DOWN, App.FIRE); // the login button
            App.await(LoginScreen.class);
            // The failure text names the nickname and password of the case that failed.
            assertEquals(c[0] + " / " + c[1], c[2], App.message());
        }
    }

    @Test
    public void test3_wrongPasswordShowsServerError() throws Exception {
        fill("alice", "wrong1");
        App.await(LoginScreen.class);
        assertEquals("登入失敗|(Invalid login)", App.message());
    }

    @Test
    public void test4_loginFetchesEmoticonsAndOpensAllPlurks() throws Exception {
        fill("alice", "alice123");
        AllTimelineScreen s = (AllTimelineScreen) App.await(AllTimelineScreen.class);
        // "recuited" is matched as the name returns it.
        assertTrue(ProfileOptions.getCurrentName().indexOf("recuited") >= 0);
        assertEquals(3, s.plurkIds.size());
    }

    @Test
    public void test5_nextStartSkipsLoginWithSavedCookie() throws Exception {
        nextStart("NextStart", ProfileStore.getInstance().cookie);
    }

    @Test
    public void test6_expiredCookieLogsInAgain() throws Exception {
        // a month later: the saved cookie has expired (prepared in the stored profile)
        ProfileStore store = ProfileStore.getInstance();
        String cookie = store.cookie;
        // Moves only the expiry to a past date, so the stored profile holds an expired cookie.
        store.cookie = cookie.replaceFirst("expires=[^;]*", "expires=Thu, 01 Jan 2009 00:00:00 GMT");
        store.save();
        // Restores the live cookie after saving, so the next start receives the unexpired value to
        // compare against.
        store.cookie = cookie;
        nextStart("ExpiredStart", cookie);
    }

    @Test
    public void test7_helpListsVersionEntries() throws Exception { // stored at start from the up-to-date answer
        App.keys(App.RIGHT);
        App.await(FriendGroupScreen.class);
        App.keys(App.RIGHT);
        MoreScreen more = (MoreScreen) App.await(MoreScreen.class);
        App.keys(App.FIRE);
        // The help view is state 10.
        assertEquals(10, more.state);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < more.listPanel.container.children.size(); i++) {
            shown.add(((TextLabel) more.listPanel.container.children.elementAt(i)).text);
        }
        // Each help label must read "title|context||", in the order the entries stand in
        // version.json.
        Matcher m = Pattern.compile("\"title\": \"([^\"]*)\", \"context\": \"([^\"]*)\"")
                .matcher(new String(Files.readAllBytes(Paths.get("stubs/version.json")), "UTF-8"));
        List<String> help = new ArrayList<>();
        while (m.find()) {
            help.add(m.group(1) + "|" + m.group(2) + "||");
        }
        assertEquals(help, shown);
    }

    @Test
    public void test8_logoutWipesStoredDataAndExits() throws Exception {
        App.keys(App.BACK, App.DOWN, App.FIRE);
        // Logout ends the MIDlet, which clears its instance.
        App.waitFor(() -> ZenithMIDlet.getInstance() == null);
        assertNull(ProfileStore.getInstance().cookie);
        assertNull(ProfileStore.getInstance().nickname);
        // An empty cookie is passed because nothing is saved anymore.
        nextStart("AfterLogout", "");
    }

    /** Types the nickname and the password into the login screen's fields. */
    private static void fill(String nick, String password) throws Exception {
        App.keys(App.UP, App.UP, App.UP, App.FIRE);
        App.type(nick);
        App.await(LoginScreen.class);
        App.keys(App.UP, App.UP, App.UP, App.DOWN, App.FIRE);
        App.type(password);
    }

    /** Starts the program again in a new JVM on the same home and stand-in, and runs the nested test class there. */
    private static void nextStart(String name, String cookie) throws Exception {
        File log = new File(System.getProperty("user.home"), name + ".log");
        // The child JVM gets the same home, file-backed RMS, server port and class path. The
        // cookie is passed only for its asserts.
        Process p = new ProcessBuilder("java", "-Dplurk.home=" + System.getProperty("user.home"), "-Dplurk.rms=file",
                "-Dplurk.port=" + App.port, "-Dplurk.cookie=" + cookie, "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", "unnamed.StartTest$" + name).redirectErrorStream(true).redirectOutput(log).start();
        int code = p.waitFor();
        // JUnitCore exits with 0 only when every test of the nested class passed.
        assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"), 0, code);
    }

    public static class NextStart {
        @Test
        public void savedCookieSkipsLogin() throws Exception {
            App.start(); // on the first JVM's stand-in, whose sessions know the saved cookie
            AllTimelineScreen s = (AllTimelineScreen) App.await(AllTimelineScreen.class);
            // Started with no login, so the cookie must be the one saved by the first JVM.
            assertEquals(System.getProperty("plurk.cookie"), ProfileStore.getInstance().cookie);
            assertEquals(3, s.plurkIds.size());
        }
    }

    public static class ExpiredStart {
        @Test
        public void expiredCookieLogsInWithSavedPassword() throws Exception {
            App.start(); // on the first JVM's stand-in, whose sessions know the saved cookie
            AllTimelineScreen s = (AllTimelineScreen) App.await(AllTimelineScreen.class);
            // The expired cookie was replaced through a new login, and the new one has not
            // expired.
            assertNotEquals(System.getProperty("plurk.cookie"), ProfileStore.getInstance().cookie);
            assertFalse(ProfileStore.getInstance().isCookieExpired());
            assertEquals(3, s.plurkIds.size());
        }
    }

    public static class AfterLogout {
        @Test
        public void startsAtLoginWithNothingSaved() throws Exception {
            App.start(); // on the first JVM's stand-in, whose sessions know the saved cookie
            App.await(LoginScreen.class);
            assertNull(ProfileStore.getInstance().cookie);
            assertNull(ProfileStore.getInstance().nickname);
        }
    }
}
