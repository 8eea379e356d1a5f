/*
 * Checks that NetworkClient delivers each outcome to the matching ItemListener method; the
 * listener records one string per call in a queue, and next() takes them out in order. Three cases
 * are covered: an HTTP 400 from a local server, a request sent without a cookie, and a login
 * followed by that same request.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** NetworkClient against the stand-in: each answer reaches the right ItemListener callback. */
public class NetworkTest {
    static final BlockingQueue<String> calls = new ArrayBlockingQueue<String>(10);
    static final ItemListener listener = new ItemListener() {
        public void onItemClicked(Response r) { calls.add("success"); }
        public void onItemChanged(Response r) { calls.add("failure " + r.getString("error_text")); }
        public void onItemRemoved(Response r) { calls.add("login " + r.getString("error_text")); }
    };

    @BeforeClass
    public static void start() throws Exception {
        App.start();
        App.await(LoginScreen.class);
    }

    @Test
    public void answersReachSuccessFailureAndLoginCallbacks() throws Exception {
        HttpServer plurk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // Plurk's own 400 answer
        plurk.createContext("/", x -> {
            byte[] body = "{\"error_text\":\"Bad request\"}".getBytes();
            x.sendResponseHeaders(400, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        plurk.start();
        NetworkClient.getInstance().downloadImage(listener, "http://localhost:" + plurk.getAddress().getPort() + "/1-medium.gif");
        // The error_text in the 400 body does not reach the failure callback, whose Response has
        // none.
        assertEquals("failure null", next());
        plurk.stop(0);

        // Clearing the cookie makes the groups request come back with a login error.
        ProfileStore.getInstance().cookie = null;
        NetworkClient.getInstance().requestGroups(listener);
        assertEquals("login Requires login", next());

        NetworkClient.getInstance().login(listener, "alice", "alice123");
        assertEquals("success", next());
        // The stored cookie keeps its expires attribute.
        assertTrue(ProfileStore.getInstance().cookie.indexOf("expires=") > 0);
        NetworkClient.getInstance().requestGroups(listener);
        assertEquals("success", next());
    }

    private static String next() throws InterruptedException {
        // Waits at most 10 seconds and returns null on timeout, so a missing callback fails the
        // assertion instead of hanging.
        return calls.poll(10, TimeUnit.SECONDS);
    }
}
