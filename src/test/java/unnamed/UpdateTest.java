/*
 * Starts the program against a version answer that announces a newer build, then walks through the
 * update panel, registration and exit. The tests run in name order on one program. test2 dismisses
 * the update panel to reach the login screen, test3 registers from there and lands on the
 * all-plurks timeline, and test4 leaves the program from that tab screen. Because the sure button
 * ends the program, test1 checks it in a JVM of its own through the nested Sure class, which
 * leaves this JVM's program at the update panel for test2.
 */
package unnamed;

import static org.junit.Assert.*;

import com.obtario.plurk.core.ZenithMIDlet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** A newer version, register, and back on a tab screen exits, on a stand-in that offers a newer version. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {
    /**
     * This download address is written into the version answer, and Sure expects the program to
     * ask the device to open exactly this URL.
     */
    static final String DOWNLOAD = "http://localhost/download/plurk-new.jad";

    @BeforeClass
    public static void start() throws Exception {
        // newerVersion returns the path of a rewritten version file, which App.start receives for
        // the start-up version check.
        App.start(newerVersion());
    }

    @Test
    public void test1_sureOpensDownloadAndExits() throws Exception {
        File log = new File(System.getProperty("user.home"), "Sure.log");
        // The child JVM gets only the class path, and its test starts a program of its own. Its
        // output goes to Sure.log and becomes the assertion message when its exit code is not 0.
        Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore",
                "unnamed.UpdateTest$Sure").redirectErrorStream(true).redirectOutput(log).start();
        int code = p.waitFor();
        assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"), 0, code);
    }

    @Test
    public void test2_cancelGoesOnToLogin() throws Exception {
        awaitUpdatePanel();
        App.keys(App.FIRE); // the cancel button has the focus
        App.await(LoginScreen.class);
    }

    @Test
    public void test3_registerChecksThenLogsInAsNewUser() throws Exception {
        App.keys(App.DOWN, App.DOWN, App.FIRE); // the register button
        App.await(RegisterScreen.class);
        // Each step fills one more field and then presses register, so each message is the first
        // check still failing. The order is: blank nickname, nickname rule, missing first name,
        // missing surname, blank password, then a password under four characters.
        String[][] steps = { // field, text, then the message of the register button
            {null, null, "暱稱不可以空白"},
            {"0", "ab", "暱稱至少大於三個字，只允許英文字母、數字、底線"},
            {"0", "carol_7", "您必須輸入名字"},
            {"1", "Carol", "您必須輸入姓氏"},
            {"2", "Wu", "密碼不可以空白"},
            {"3", "abc", "密碼長度至少要四個字元"},
        };
        for (String[] step : steps) {
            if (step[0] != null) {
                field(Integer.parseInt(step[0]), step[1]);
            }
            // The test relies on eight DOWN presses from any item of the form ending on the
            // register button.
            App.keys(App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.FIRE);
            App.await(RegisterScreen.class);
            assertEquals(step[2], App.message());
        }
        // A password of eight characters passes the last length check.
        field(3, "carol123");
        select(5); // male
        select(6); // birthday: year down 2, month down 1, day up 1, then the sure button
        App.keys(App.DOWN, App.DOWN, App.RIGHT, App.DOWN, App.RIGHT, App.UP, App.RIGHT, App.RIGHT, App.FIRE);
        LocalDate today = LocalDate.now();
        // The expected birthday follows the picker's moves from today: two years back, then one
        // month back. From January, minusMonths also drops one more year.
        YearMonth month = YearMonth.of(today.getYear() - 2, today.getMonthValue()).minusMonths(1);
        // The day is clamped to the target month's length, then stepped up by one, so the last day
        // wraps to the first. On the 31st with a 28-day month, min gives 28, 28 % 28 is 0, and the
        // day is 1. On the 15th of a 30-day month it is 16.
        int day = Math.min(today.getDayOfMonth(), month.lengthOfMonth()) % month.lengthOfMonth() + 1;
        LocalDate birthday = month.atDay(day);
        App.await(RegisterScreen.class);
        // The form now passes every check, so the register button registers and logs in as
        // carol_7.
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.DOWN, App.FIRE);
        App.await(AllTimelineScreen.class);
        assertEquals("carol_7", ProfileStore.getInstance().nickname);
        // The user search shows what registration sent: the full name from first name and surname,
        // gender 1 for male, and the birthday at midnight GMT.
        String user = App.api("carol_7", "carol123", "API/UserSearch/search?query=carol_7");
        String born = birthday.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy 00:00:00 'GMT'", Locale.US));
        assertTrue(user, user.contains("\"full_name\":\"Carol Wu\"") && user.contains("\"gender\":1")
                && user.contains("\"date_of_birth\":\"" + born + "\""));
    }

    @Test
    public void test4_backOnTabScreenExits() throws Exception {
        // BACK on the all-plurks timeline, a tab screen, ends the program, and the test waits for
        // the MIDlet instance to clear.
        App.keys(App.BACK);
        App.waitFor(() -> ZenithMIDlet.getInstance() == null);
    }

    /** Opens a text field of the register form by its place and types into it. */
    private static void field(int index, String text) throws Exception {
        select(index);
        App.type(text);
        App.await(RegisterScreen.class);
    }

    /** Fires the register form's item at the given place (counted from the nickname field). */
    private static void select(int index) throws Exception {
        // Eight UP presses bring the focus back to the nickname field wherever the tests left it,
        // so index always counts from there.
        for (int i = 0; i < 8; i++) {
            App.keys(App.UP);
        }
        for (int i = 0; i < index; i++) {
            App.keys(App.DOWN);
        }
        App.keys(App.FIRE);
    }

    private static void awaitUpdatePanel() throws Exception {
        // Polls until the current screen is the login screen in state 13, the state these tests
        // treat as the update panel being shown.
        App.waitFor(() -> App.screen() instanceof LoginScreen && App.screen().state == 13);
    }

    /** A version answer like stubs/version.json, with a newer version and its own download address. */
    private static String newerVersion() throws Exception {
        // Only the first version value and the first android_se value are replaced. The rest of
        // the answer, such as the help entries, stays as in the shared file.
        String json = new String(Files.readAllBytes(Paths.get("stubs/version.json")), "UTF-8")
                .replaceFirst("\"version\": \"[^\"]*\"", "\"version\": \"V1.0.1_Build00007000\"")
                .replaceFirst("\"android_se\": \"[^\"]*\"", "\"android_se\": \"" + DOWNLOAD + "\"");
        // A temporary file, deleted when the JVM exits, leaves the shared version file unchanged
        // for the other test classes.
        File f = File.createTempFile("version", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), json.getBytes("UTF-8"));
        return f.getPath();
    }

    /** Run in a new JVM by test1: the sure button leaves the program. */
    public static class Sure {
        @Test
        public void sureOpensDownloadAndExits() throws Exception {
            final String[] asked = new String[1];
            // The listener is registered before the program starts, so the emulator's message
            // about the URL request is caught whenever it comes.
            Message.addListener((level, title, text, error) -> asked[0] = text);
            App.start(newerVersion());
            awaitUpdatePanel();
            // LEFT moves the focus from cancel, which has it first, to the sure button.
            App.keys(App.LEFT, App.FIRE);
            App.waitFor(() -> ZenithMIDlet.getInstance() == null);
            // The program is gone before the message arrives, and the message text must name the
            // download address.
            App.waitFor(() -> asked[0] != null);
            assertEquals("MIDlet requests that the device handle the following URL: " + DOWNLOAD, asked[0]);
        }
    }
}
