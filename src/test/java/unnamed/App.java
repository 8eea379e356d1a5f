package unnamed;

import com.obtario.plurk.core.ZenithMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Test helper: starts the stand-in server (stubs/PlurkServer.java) and the real MIDlet in this JVM, presses keys and types text. */
final class App {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
    static int port;
    static MainCanvas canvas;

    /** Starts the stand-in (with an optional version file; -Dplurk.port reuses a running one) and the MIDlet, once per JVM; user.home is a new folder unless given (-Dplurk.home). */
    static synchronized void start(String versionFile) throws Exception {
        // A non-zero port means the server and MIDlet are already running; tests in one JVM share
        // them, and synchronized keeps two starts from racing.
        if (port != 0) {
            return;
        }
        String home = System.getProperty("plurk.home");
        if (home == null) {
            // createTempFile, delete and mkdirs give a unique directory name to use as the home
            // folder.
            File dir = File.createTempFile("plurk", "home");
            dir.delete();
            dir.mkdirs();
            home = dir.getPath();
        }
        // Set before the MIDlet starts so every file it writes lands in this folder.
        System.setProperty("user.home", home);
        if (System.getProperty("plurk.port") != null) { // a next start in a new JVM, on the first JVM's stand-in
            port = Integer.parseInt(System.getProperty("plurk.port"));
        } else {
            // A free port is found by binding to 0 and closing it before the server takes it.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            ProcessBuilder pb = new ProcessBuilder("java", "stubs/PlurkServer.java", String.valueOf(port));
            if (versionFile != null) {
                pb.command().add(versionFile);
            }
            final Process server = pb.redirectErrorStream(true).redirectOutput(new File(home, "server.log")).start();
            // The server process is killed when this JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls until the server accepts connections, for up to 20 s.
            waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
        }
        // RMS defaults to memory, so records only outlive the JVM when plurk.rms says otherwise.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", System.getProperty("plurk.rms", "memory"), "com.obtario.plurk.core.ZenithMIDlet"});
        // The MIDlet creates its client on its own thread; only after that can it be pointed at
        // the local port.
        waitFor(() -> NetworkClient.getInstance() != null);
        NetworkClient.init("http://localhost:" + port + "/");
        waitFor(() -> Display.getDisplay(ZenithMIDlet.getInstance()).getCurrent() != null);
        canvas = (MainCanvas) Display.getDisplay(ZenithMIDlet.getInstance()).getCurrent();
    }

    static void start() throws Exception {
        start(null);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for 20 s; the error names the top screen and its state, which tells
        // where a test got stuck.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen " + screen().getClass().getSimpleName() + " state " + screen().state);
            }
            Thread.sleep(20);
        }
    }

    /** The screen on top of SceneManager's stack. */
    static MenuScreen screen() throws Exception {
        java.lang.reflect.Field f = SceneManager.class.getDeclaredField("screenStack");
        f.setAccessible(true);
        return (MenuScreen) ((java.util.Vector) f.get(SceneManager.getInstance())).elementAt(0);
    }

    /** The text of the message shown at the bottom of the screen. */
    static String message() throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("overlay");
        f.setAccessible(true);
        return ((ToastLabel) f.get(null)).text;
    }

    /** Waits until the given screen class is on top and idle (state 1), as a user waits for the spinner to stop. */
    static MenuScreen await(Class<?> type) throws Exception {
        waitFor(() -> type.isInstance(screen()) && screen().state == 1 && !MenuScreen.isWaiting());
        return screen();
    }

    /** Presses and releases device keys, one after another, as the phone sends them. */
    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            // 120 ms before each key and 150 ms after the last give the canvas time to handle them
            // in order.
            Thread.sleep(120);
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
        Thread.sleep(150);
    }

    /** Types into the open text box and presses its OK command. */
    static void type(String text) throws Exception {
        // Typing only works once the dialog is the current Displayable, not just created.
        waitFor(() -> MenuScreen.isWaiting() && MenuScreen.getDialog() != null
                && Display.getDisplay(ZenithMIDlet.getInstance()).getCurrent() == MenuScreen.getDialog());
        MenuScreen.getDialog().setString(text);
        MenuScreen.getDialog().commandAction(null, MenuScreen.getDialog());
        waitFor(() -> !MenuScreen.isWaiting());
        Thread.sleep(200);
    }

    /** Calls the stand-in directly as the given user: logs in, then GETs the API path; returns the body. */
    static String api(String nick, String password, String pathAndQuery) throws Exception {
        // Only the password is URL-encoded, so nicks passed here must be URL-safe.
        HttpURLConnection login = (HttpURLConnection) new URL("http://localhost:" + port + "/API/Users/login?username="
                + nick + "&password=" + URLEncoder.encode(password, "UTF-8")).openConnection();
        // Only the name=value part before the first ';' is sent back as the cookie.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/" + pathAndQuery).openConnection();
        c.setRequestProperty("Cookie", cookie);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** Logs in from the login screen as a user does, and waits for the all-plurks timeline. */
    static AllTimelineScreen login(String nick, String password) throws Exception {
        await(LoginScreen.class);
        keys(FIRE);
        type(nick);
        keys(DOWN, FIRE);
        type(password);
        return (AllTimelineScreen) await(AllTimelineScreen.class);
    }
}
