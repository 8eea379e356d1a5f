/*
 * Turns each screen action into an HttpRequest against the configured base address and passes it
 * through a shared queue to a single background thread. init must run first: it sets the base,
 * creates the one instance and starts its worker, and getInstance returns null before that. The
 * request methods only build and enqueue, so they return at once. The worker later executes each
 * request in queue order, parses the body with the parser type chosen when it was queued, and
 * calls one listener method, so callbacks arrive on the worker thread, not the caller's.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.HttpConnection;

import com.obtario.plurk.core.ZenithMIDlet;

// Sends the requests of the screens to the Plurk service. One worker thread runs them one at a
// time, in the order they were queued, and hands each answer to its listener:
// onItemClicked = success, onItemChanged = failure, onItemRemoved = login required.
public final class NetworkClient implements Runnable {

    /**
     * Created once, under the class lock in init.
     */
    private static NetworkClient instance;
    /**
     * Prefix for every API path; paths are appended directly, so it must end with '/' to give a
     * base followed by API/Users/login. A later init replaces it for requests built afterwards and
     * does not start a second worker.
     */
    private static String baseUrl;

    // each entry: { HttpRequest, ItemListener, Byte parser type, Long time queued }
    private final Vector queue = new Vector();

    private NetworkClient() {
    }

    /**
     * Synchronized, so two concurrent first calls cannot start two workers.
     */
    public static synchronized void init(String base) {
        baseUrl = base;
        if (instance == null) {
            instance = new NetworkClient();
            new Thread(instance).start();
        }
    }

    public static NetworkClient getInstance() {
        return instance;
    }

    public static void openUrl(String url) {
        try {
            // Asks the MIDlet to open the address through the platform; any failure is printed and
            // swallowed, so the caller gets no signal.
            ZenithMIDlet.getInstance().platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- queue and worker ----

    private static HttpRequest api(String path) {
        HttpRequest request = new HttpRequest(baseUrl + path);
        // Every API request starts with cookies on; login, register and requestVersion switch them
        // off afterwards.
        request.useCookies = true;
        return request;
    }

    // a JSON call with one parameter
    private void send(ItemListener l, String path, String key, String value) {
        HttpRequest r = api(path);
        // A null value adds no parameter, because HttpRequest.put drops it.
        r.put(key, value);
        enqueue(l, r, 0);
    }

    // a JSON call with two parameters
    private void send(ItemListener l, String path, String key, String value, String key2, String value2) {
        HttpRequest r = api(path);
        r.put(key, value);
        r.put(key2, value2);
        enqueue(l, r, 0);
    }

    private void enqueue(ItemListener listener, HttpRequest request, int type) {
        synchronized (this.queue) {
            // The queue time lets the worker hold the job back. The type is handed to
            // ResponseParser.configure later: downloadImage uses 1, fetchFriendRequests uses 3 and
            // every other call uses 0.
            this.queue.addElement(new Object[] { request, listener, new Byte((byte) type),
                    new Long(System.currentTimeMillis()) });
            // notify is enough because a single worker is the only thread waiting on this queue.
            this.queue.notify();
        }
    }

    public void run() {
        while (true) {
            Object[] job;
            synchronized (this.queue) {
                // Emptiness is checked again after each wake, so an interrupt or a spurious
                // wake-up just waits again.
                while (this.queue.isEmpty()) {
                    try {
                        this.queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Takes the oldest job first, then leaves the lock before any network work, so
                // enqueue never waits for a request to finish.
                job = (Object[]) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            try {
                // the caller sets its waiting state right after queueing: give it one frame
                long delay = ((Long) job[3]).longValue() + 50L - System.currentTimeMillis();
                // Example: a job queued at 1000 ms and taken at 1020 ms sleeps 30 ms, while one
                // taken at 1080 ms runs at once.
                if (delay > 0) {
                    Thread.sleep(delay);
                }
                perform((HttpRequest) job[0], (ItemListener) job[1], ((Byte) job[2]).byteValue());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private static void perform(HttpRequest request, ItemListener listener, byte type) {
        // Runs synchronously on the worker and fills result and responseCode; the body is then
        // parsed even on failure, so every callback receives a Response.
        new HttpClient().execute(request);
        Response response = new ResponseParser().configure(type, request.result, null).parse();
        String error = response.getString("error_text");
        // The login check comes first and compares the body by reference with HttpClient's marker
        // array, so even a 200 answer carrying Requires login goes to onItemRemoved.
        if (request.result == HttpClient.LOGIN_REQUIRED_BODY || "Requires login".equals(error)) {
            listener.onItemRemoved(response);
        } else if (request.responseCode == HttpConnection.HTTP_OK && error == null) {
            listener.onItemClicked(response);
        } else {
            listener.onItemChanged(response);
        }
    }

    // "[a,b,…]" from the elements of a Vector
    private static String toList(Vector values) {
        // Elements are written with their toString and no quotes, so a Vector of "12" and "34"
        // gives [12,34] and an empty one gives [].
        StringBuffer buffer = new StringBuffer("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(values.elementAt(i));
        }
        return buffer.append(']').toString();
    }

    private static String toText(Object value) {
        // Boolean.TRUE becomes "true", while null stays null, so put leaves the parameter out.
        return value == null ? null : value.toString();
    }

    // ---- users ----

    public void login(ItemListener l, String username, String password) {
        HttpRequest r = api("API/Users/login");
        // Login sends no stored cookies and is the only request here that sets useCookiesFallback.
        r.useCookies = false;
        r.useCookiesFallback = true;
        r.put("username", username);
        r.put("password", password);
        enqueue(l, r, 0);
    }

    public void register(ItemListener l, String nickName, String fullName, String password, String gender,
            String dateOfBirth, String email) {
        HttpRequest r = api("API/Users/register");
        r.useCookies = false;
        r.put("nick_name", nickName);
        r.put("full_name", fullName);
        r.put("password", password);
        r.put("gender", gender);
        r.put("date_of_birth", dateOfBirth);
        r.put("email", email);
        enqueue(l, r, 0);
    }

    public void requestVersion(ItemListener l) {
        // This path has no API/ prefix and is sent without cookies.
        HttpRequest r = api("version");
        r.useCookies = false;
        enqueue(l, r, 0);
    }

    public void requestEmoticons(ItemListener l) {
        enqueue(l, api("API/Emoticons/get"), 0);
    }

    public void downloadImage(ItemListener l, String url) {
        // Uses the full image address instead of the base, leaves cookies at their default of off,
        // and is parsed with type 1.
        enqueue(l, new HttpRequest(url), 1);
    }

    public void uploadAvatar(ItemListener l, String fileName, byte[] data) {
        upload(l, "API/Users/updatePicture", "profile_image", fileName, data);
    }

    public void uploadShared(ItemListener l, String fileName, byte[] data) {
        upload(l, "API/Timeline/uploadPicture", "image", fileName, data);
    }

    // a multipart POST of the file in the given form field
    private void upload(ItemListener l, String path, String field, String fileName, byte[] data) {
        HttpRequest r = api(path);
        r.put("fileparametername", field);
        r.put("file", fileName);
        // Setting uploadData makes getUrl leave the parameters out of the query string, and per
        // HttpRequest the data goes as a multipart POST.
        r.uploadData = data;
        enqueue(l, r, 0);
    }

    // ---- timelines ----

    public void loadNew(ItemListener l, String offset, String limit, String onlyUser, Boolean onlyResponded,
            Boolean onlyPrivate) {
        HttpRequest r = api("API/Timeline/getPlurks");
        // Each null argument is simply left out of the request.
        r.put("offset", offset);
        r.put("limit", limit);
        r.put("only_user", onlyUser);
        r.put("only_responded", toText(onlyResponded));
        r.put("only_private", toText(onlyPrivate));
        enqueue(l, r, 0);
    }

    public void loadOld(ItemListener l, String offset, String limit) {
        send(l, "API/Polling/getPlurks", "offset", offset, "limit", limit);
    }

    public void requestUnreadPlurks(ItemListener l, String offset, String limit) {
        send(l, "API/Timeline/getUnreadPlurks", "offset", offset, "limit", limit);
    }

    public void searchPlurks(ItemListener l, String query, String offset) {
        send(l, "API/PlurkSearch/search", "query", query, "offset", offset);
    }

    // ---- plurks and responses ----

    public void requestResponses(ItemListener l, String plurkId, String fromResponse) {
        send(l, "API/Responses/get", "plurk_id", plurkId, "from_response", fromResponse);
    }

    public void markRead(ItemListener l, Vector ids) {
        HttpRequest r = api("API/Timeline/markAsRead");
        // An empty Vector still sends ids as [].
        r.put("ids", toList(ids));
        enqueue(l, r, 0);
    }

    public void deletePlurk(ItemListener l, String plurkId) {
        send(l, "API/Timeline/plurkDelete", "plurk_id", plurkId);
    }

    public void deleteResponse(ItemListener l, String plurkId, String responseId) {
        send(l, "API/Responses/responseDelete", "plurk_id", plurkId, "response_id", responseId);
    }

    public void postPlurk(ItemListener l, String content, String qualifier, Vector limitedTo, boolean noComments) {
        HttpRequest r = api("API/Timeline/plurkAdd");
        r.put("content", content);
        r.put("qualifier", qualifier);
        // no_comments is always sent, as 1 or 0.
        r.put("no_comments", noComments ? "1" : "0");
        // limited_to is sent only for a non-empty Vector; null or empty leaves it out.
        if (limitedTo != null && limitedTo.size() > 0) {
            r.put("limited_to", toList(limitedTo));
        }
        enqueue(l, r, 0);
    }

    public void editPlurk(ItemListener l, String plurkId, String content) {
        send(l, "API/Timeline/plurkEdit", "plurk_id", plurkId, "content", content);
    }

    public void addResponse(ItemListener l, String plurkId, String content, String qualifier) {
        HttpRequest r = api("API/Responses/responseAdd");
        r.put("plurk_id", plurkId);
        r.put("content", content);
        r.put("qualifier", qualifier);
        enqueue(l, r, 0);
    }

    // ---- groups (cliques) ----

    public void requestGroups(ItemListener l) {
        enqueue(l, api("API/Cliques/get_cliques"), 0);
    }

    public void requestGroupMembers(ItemListener l, String name) {
        send(l, "API/Cliques/get_clique", "clique_name", name);
    }

    public void createGroup(ItemListener l, String name) {
        send(l, "API/Cliques/create_clique", "clique_name", name);
    }

    public void requestDeleteGroup(ItemListener l, String name) {
        send(l, "API/Cliques/delete_clique", "clique_name", name);
    }

    public void addToGroup(ItemListener l, String cliqueName, String userId) {
        send(l, "API/Cliques/add", "clique_name", cliqueName, "user_id", userId);
    }

    public void removeFromGroup(ItemListener l, String cliqueName, String userId) {
        send(l, "API/Cliques/remove", "clique_name", cliqueName, "user_id", userId);
    }

    // ---- friends and fans ----

    public void requestFriends(ItemListener l, String userId, String offset) {
        send(l, "API/FriendsFans/getFriendsByOffset", "user_id", userId, "offset", offset);
    }

    public void requestFollowing(ItemListener l, String offset) {
        send(l, "API/FriendsFans/getFollowingByOffset", "offset", offset);
    }

    public void addFriend(ItemListener l, String friendId) {
        send(l, "API/FriendsFans/becomeFriend", "friend_id", friendId);
    }

    public void requestRemoveFriend(ItemListener l, String friendId) {
        send(l, "API/FriendsFans/removeAsFriend", "friend_id", friendId);
    }

    public void requestFriendAction(ItemListener l, String userId, boolean follow) {
        HttpRequest r = api("API/FriendsFans/setFollowing");
        r.put("user_id", userId);
        // follow is always sent, as the text true or false.
        r.put("follow", follow ? "true" : "false");
        enqueue(l, r, 0);
    }

    public void searchUsers(ItemListener l, String query, String offset) {
        send(l, "API/UserSearch/search", "query", query, "offset", offset);
    }

    // ---- alerts ----

    public void fetchFriendRequests(ItemListener l) {
        // Alerts are sent with no parameters and parsed with type 3.
        enqueue(l, api("API/Alerts/getActive"), 3);
    }

    public void acceptFriend(ItemListener l, String uid) {
        send(l, "API/Alerts/addAsFriend", "user_id", uid);
    }

    public void rejectFriend(ItemListener l, String uid) {
        send(l, "API/Alerts/denyFriendship", "user_id", uid);
    }

    public void cancelFriend(ItemListener l, String uid) {
        send(l, "API/Alerts/removeNotification", "user_id", uid);
    }
}
