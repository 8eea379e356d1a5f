// PlurkServer.java: a STAND-IN for the Plurk service, not the real Plurk. It answers the calls the client's
// NetworkClient makes, from state held in memory, so the program and its tests can run without the network.
//
// Start (JDK 17, nothing to build):  java stubs/PlurkServer.java [port] [version-file] [seed-file]
//   port          default 80; the server binds to 127.0.0.1 only
//   version-file  the answer of /version; default stubs/version.json (or -Dplurk.version=<file>)
//   seed-file     start data; default stubs/seed.json when present (or -Dplurk.seed=<file>; "none" starts empty)
// Avatars: run the client's JVM with -Djdk.net.hosts.file=stubs/hosts, so avatars.plurk.com reaches this server
// (avatar urls carry no port, so that needs the server on port 80).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class PlurkServer {
    static final DateTimeFormatter RFC = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})T(\\d{1,2}):(\\d{1,2}):(\\d{1,2})");
    static final Pattern DAY = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
    static final Pattern AVATAR = Pattern.compile("/(\\d+)-(small|medium|big)(\\d*)\\.gif");
    static final Set<String> QUALIFIERS = new HashSet<>(Arrays.asList("says", "is", "thinks", "feels", "wonders", "was",
            "has", "asks", "hopes", "will", "needs", "wishes", "wants", "hates", "gives", "shares", "likes", "loves", "freestyle"));
    // emoticon tables: threshold -> {code, picture name}
    static final String[][] KARMA_0 = {{":-))", "laugh"}, {":-)", "smile"}, {":-(", "sad"}, {";-)", "wink"}};
    static final String[][] KARMA_25 = {{"(woot)", "woot"}, {"(cozy)", "cozy"}};
    static final String[][] RECRUITED_10 = {{"(bigeyes)", "bigeyes"}};
    static final String COOKIE = "plurkcookie";
    static final long SESSION_SECONDS = 30L * 24 * 3600;
    static final int PAGE = 10, LIMIT = 20, MAX_LIMIT = 100;

    static final class User {
        int id; String nick, full, password, email, location = "";
        int gender; long birth; double karma;
        Integer avatar; // null until a picture is uploaded
        final Map<Integer, byte[]> avatars = new HashMap<>();
        final Set<Integer> friends = new LinkedHashSet<>(), following = new LinkedHashSet<>();
        final Map<String, Set<Integer>> cliques = new LinkedHashMap<>();
    }

    static final class Plurk {
        int id, owner, noComments; long posted; String raw, qualifier;
        List<Integer> limitedTo = new ArrayList<>();
        final List<Resp> responses = new ArrayList<>();
        final Set<Integer> readBy = new HashSet<>();
    }

    static final class Resp { int id, plurkId, user; long posted; String raw, qualifier; }

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String text) { super(text); this.code = code; }
    }

    /** One request: its parameters (query and multipart text parts), uploaded files, and the cookie to set. */
    static final class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String cookie, setCookie;
    }

    /**
     * Users, plurks, friendship requests and sessions are held only in memory and restart from the
     * seed file on each run, while the Plurk service keeps accounts and plurks across restarts.
     */
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Plurk> plurks = new LinkedHashMap<>();
    final List<int[]> requests = new ArrayList<>(); // friendship requests {from, to}
    final Set<Integer> welcome = new LinkedHashSet<>(); // users that a new user follows, so the timeline is not empty
    final Map<String, Object[]> sessions = new HashMap<>(); // token -> {uid, expires}
    final Map<String, byte[]> pictures = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    int nextUser = 1, nextItem = 1000, nextPicture = 1; // plurks and responses share nextItem, so ids never collide
    long lastPosted;
    final int port;
    final Path versionFile;
    byte[] placeholder;

    PlurkServer(int port, Path versionFile) { this.port = port; this.versionFile = versionFile; }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(System.getProperty("jdk.launcher.sourcefile", "stubs/PlurkServer.java")).toAbsolutePath().getParent();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String version = args.length > 1 ? args[1] : System.getProperty("plurk.version", dir.resolve("version.json").toString());
        String seed = args.length > 2 ? args[2] : System.getProperty("plurk.seed", dir.resolve("seed.json").toString());
        PlurkServer s = new PlurkServer(port, Paths.get(version));
        s.placeholder = placeholderGif();
        if (!"none".equals(seed) && Files.exists(Paths.get(seed))) s.seed(Paths.get(seed));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", s::handle);
        http.setExecutor(null); // one thread: requests are handled one at a time
        http.start();
        System.out.println("Plurk stand-in on http://127.0.0.1:" + port + "/ (" + s.users.size() + " users, " + s.plurks.size() + " plurks)");
    }

    // ------------------------------------------------------------------ HTTP

    synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200; String type = "application/json; charset=utf-8"; byte[] body; String setCookie = null;
        String path = ex.getRequestURI().getPath();
        try {
            Req r = new Req();
            parseQuery(ex.getRequestURI().getRawQuery(), r.p);
            r.cookie = ex.getRequestHeaders().getFirst("Cookie");
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] in = ex.getRequestBody().readAllBytes();
            if (ct != null && ct.startsWith("multipart/form-data")) parseMultipart(in, boundary(ct), r);
            else if (in.length > 0) parseQuery(new String(in, StandardCharsets.ISO_8859_1), r.p);
            Matcher m;
            if (path.startsWith("/API/")) {
                body = json(api(path.substring(5), r));
                setCookie = r.setCookie;
            } else if (path.equals("/version")) {
                body = json(readJson(versionFile));
            } else if (path.startsWith("/emoticons/") && path.endsWith(".gif") && isEmoticon(path.substring(11, path.length() - 4))) {
                // Every known emoticon gets the same 19-pixel placeholder GIF, where the Plurk
                // service serves each emoticon's own picture.
                type = "image/gif"; body = placeholder;
            } else if (path.startsWith("/pictures/") && pictures.containsKey(path.substring(10))) {
                String name = path.substring(10);
                body = pictures.get(name); type = imageType(body);
            } else if ((m = AVATAR.matcher(path)).matches() && users.containsKey(Integer.parseInt(m.group(1)))) {
                User u = users.get(Integer.parseInt(m.group(1)));
                Integer n = m.group(3).isEmpty() ? u.avatar : Integer.valueOf(m.group(3));
                body = n == null ? null : u.avatars.get(n);
                if (body == null) throw new Fail(404, "No such picture");
                type = imageType(body);
            } else {
                throw new Fail(404, "Not found");
            }
        } catch (Fail f) {
            // Plurk answers API errors with 400, but MicroEmulator's HttpConnection throws on a 400 before the
            // client can read its error_text; so API errors go out as 200 with the same {"error_text"} body.
            code = f.code == 400 ? 200 : f.code; body = json(obj("error_text", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            code = 500; body = json(obj("error_text", "Internal error: " + e));
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        if (setCookie != null) ex.getResponseHeaders().set("Set-Cookie", setCookie);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String boundary(String contentType) {
        int at = contentType.indexOf("boundary=");
        String b = at < 0 ? "*****uploadImage" : contentType.substring(at + 9).trim();
        int semi = b.indexOf(';');
        if (semi >= 0) b = b.substring(0, semi);
        return b.replace("\"", "");
    }

    /** Splits a multipart body: parts with a filename go to files, the others to the parameters. */
    static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = headerValue(head, "name"), file = headerValue(head, "filename");
            if (name != null) {
                if (file != null) { r.files.put(name, data); r.fileNames.put(name, file); }
                else r.p.put(name, new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static String headerValue(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String imageType(byte[] b) {
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        return "application/octet-stream";
    }

    static byte[] placeholderGif() throws IOException {
        BufferedImage img = new BufferedImage(19, 19, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE); g.fillRect(0, 0, 19, 19);
        g.setColor(Color.LIGHT_GRAY); g.drawRect(0, 0, 18, 18);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    static String rfc(long epochSeconds) { return RFC.format(Instant.ofEpochSecond(epochSeconds)); }

    String base() { return "http://localhost" + (port == 80 ? "" : ":" + port) + "/"; }

    // ------------------------------------------------------------------ API

    Object api(String call, Req r) {
        if (call.equals("Users/register")) return register(r);
        if (call.equals("Users/login")) return login(r);
        User me = session(r);
        switch (call) {
            case "Emoticons/get": return emoticons();
            case "Users/updatePicture": {
                me.avatar = me.avatar == null ? 1 : me.avatar + 1;
                me.avatars.put(me.avatar, file(r, "profile_image"));
                return userJson(me, me, true);
            }
            case "Timeline/uploadPicture": {
                byte[] img = file(r, "image");
                String name = r.fileNames.get("image"), ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "jpg";
                if (!ext.matches("[a-z0-9]{1,5}")) ext = "jpg";
                int n = nextPicture++;
                pictures.put(n + "." + ext, img);
                pictures.put(n + "_t." + ext, img);
                return obj("full", base() + "pictures/" + n + "." + ext, "thumbnail", base() + "pictures/" + n + "_t." + ext);
            }
            case "Timeline/getPlurks": {
                String only = r.p.get("only_user");
                boolean responded = flag(r, "only_responded"), priv = flag(r, "only_private");
                Predicate<Plurk> f = p -> (blank(only) ? inTimeline(me, p) : visible(me, p) && String.valueOf(p.owner).equals(only.trim()))
                        && (!responded || respondedBy(p, me.id)) && (!priv || !p.limitedTo.isEmpty());
                return timeline(older(f, offset(r), limit(r)), me);
            }
            case "Timeline/getUnreadPlurks":
                return timeline(older(p -> inTimeline(me, p) && unread(p, me), offset(r), limit(r)), me);
            case "Polling/getPlurks":
                return timeline(newer(p -> inTimeline(me, p), offset(r), limit(r)), me);
            case "Timeline/markAsRead": {
                for (int id : numbers(need(r, "ids"))) {
                    Plurk p = plurks.get(id);
                    if (p != null && visible(me, p)) p.readBy.add(me.id);
                }
                return ok();
            }
            case "Timeline/plurkAdd": {
                Plurk p = new Plurk();
                p.owner = me.id; p.raw = need(r, "content"); p.qualifier = qualifier(r);
                p.noComments = "1".equals(r.p.get("no_comments")) ? 1 : "2".equals(r.p.get("no_comments")) ? 2 : 0;
                if (!blank(r.p.get("limited_to"))) {
                    for (int id : numbers(r.p.get("limited_to"))) {
                        if (id == 0) p.limitedTo.addAll(me.friends); // 0 stands for "all my friends"
                        else if (users.containsKey(id)) p.limitedTo.add(id);
                        else throw new Fail(400, "Invalid limited_to");
                    }
                    if (p.limitedTo.isEmpty()) throw new Fail(400, "Invalid limited_to");
                }
                p.id = nextItem++; // only once the call is valid
                p.posted = nextPosted();
                p.readBy.add(me.id);
                plurks.put(p.id, p);
                return plurkJson(p, me);
            }
            case "Timeline/plurkEdit": {
                Plurk p = ownPlurk(r, me);
                p.raw = need(r, "content");
                return plurkJson(p, me);
            }
            case "Timeline/plurkDelete":
                plurks.remove(ownPlurk(r, me).id);
                return ok();
            case "Responses/get": {
                Plurk p = plurk(r, me);
                int from = Math.max(0, number(r, "from_response", 0));
                Map<String, Object> friends = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                for (Resp x : p.responses) friends.putIfAbsent(String.valueOf(x.user), userJson(users.get(x.user), me, false));
                for (Resp x : p.responses.subList(Math.min(from, p.responses.size()), p.responses.size())) list.add(respJson(x));
                return obj("friends", friends, "responses", list, "responses_seen", p.responses.size(), "response_count", p.responses.size());
            }
            case "Responses/responseAdd": {
                Plurk p = plurk(r, me);
                if (p.owner != me.id && (p.noComments == 1 || p.noComments == 2 && !users.get(p.owner).friends.contains(me.id)))
                    throw new Fail(400, "No permissions");
                Resp x = new Resp();
                x.plurkId = p.id; x.user = me.id; x.raw = need(r, "content"); x.qualifier = qualifier(r);
                x.id = nextItem++;
                x.posted = System.currentTimeMillis() / 1000;
                p.responses.add(x);
                p.readBy.clear(); // a new response makes the plurk unread for everyone else
                p.readBy.add(me.id);
                return respJson(x);
            }
            case "Responses/responseDelete": {
                Plurk p = plurk(r, me);
                int rid = number(r, "response_id", null);
                Resp x = p.responses.stream().filter(y -> y.id == rid).findFirst().orElseThrow(() -> new Fail(400, "Response not found"));
                if (x.user != me.id && p.owner != me.id) throw new Fail(400, "No permissions");
                p.responses.remove(x);
                return ok();
            }
            case "Cliques/get_cliques": return new ArrayList<>(me.cliques.keySet());
            case "Cliques/get_clique": return page(clique(r, me), number(r, "offset", 0), Integer.MAX_VALUE, me);
            case "Cliques/create_clique": {
                String name = need(r, "clique_name");
                if (me.cliques.containsKey(name)) throw new Fail(400, "Clique already exists");
                me.cliques.put(name, new LinkedHashSet<>());
                return ok();
            }
            case "Cliques/delete_clique":
                clique(r, me);
                me.cliques.remove(need(r, "clique_name"));
                return ok();
            case "Cliques/add": {
                Set<Integer> c = clique(r, me);
                User u = other(r, "user_id", me);
                if (!me.friends.contains(u.id)) throw new Fail(400, "User is not your friend");
                c.add(u.id);
                return ok();
            }
            case "Cliques/remove": {
                Set<Integer> c = clique(r, me);
                if (!c.remove(other(r, "user_id", me).id)) throw new Fail(400, "User is not in the clique");
                return ok();
            }
            case "FriendsFans/getFriendsByOffset": {
                User u = blank(r.p.get("user_id")) ? me : user(number(r, "user_id", null));
                return page(u.friends, number(r, "offset", 0), PAGE, me);
            }
            case "FriendsFans/getFollowingByOffset": {
                Set<Integer> ids = new LinkedHashSet<>(me.following);
                ids.removeAll(me.friends);
                return page(ids, number(r, "offset", 0), PAGE, me);
            }
            case "FriendsFans/becomeFriend": {
                User u = other(r, "friend_id", me);
                if (me.friends.contains(u.id)) throw new Fail(400, "Already friends");
                if (request(u.id, me.id) != null) befriend(me, u); // they asked first: this settles it
                else if (request(me.id, u.id) == null) requests.add(new int[] {me.id, u.id});
                return ok();
            }
            case "FriendsFans/removeAsFriend": {
                User u = other(r, "friend_id", me);
                if (!me.friends.remove(u.id)) throw new Fail(400, "Not a friend");
                u.friends.remove(me.id);
                me.following.remove(u.id); u.following.remove(me.id);
                for (Set<Integer> c : me.cliques.values()) c.remove(u.id);
                for (Set<Integer> c : u.cliques.values()) c.remove(me.id);
                return ok();
            }
            case "FriendsFans/setFollowing": {
                User u = other(r, "user_id", me);
                String follow = need(r, "follow");
                if (follow.equalsIgnoreCase("true") || follow.equals("1")) me.following.add(u.id);
                else if (follow.equalsIgnoreCase("false") || follow.equals("0")) me.following.remove(u.id);
                else throw new Fail(400, "Invalid follow");
                return ok();
            }
            case "Alerts/getActive": {
                List<Object> list = new ArrayList<>();
                for (int[] q : requests) {
                    if (q[1] == me.id) list.add(obj("type", "friendship_request", "from_user", userJson(users.get(q[0]), me, false)));
                    else if (q[0] == me.id) list.add(obj("type", "friendship_pending", "to_user", userJson(users.get(q[1]), me, false)));
                }
                return list;
            }
            case "Alerts/addAsFriend": {
                User u = other(r, "user_id", me);
                if (request(u.id, me.id) == null) throw new Fail(400, "No friendship request");
                befriend(me, u);
                return ok();
            }
            case "Alerts/denyFriendship": {
                int[] q = request(other(r, "user_id", me).id, me.id);
                if (q == null) throw new Fail(400, "No friendship request");
                requests.remove(q);
                return ok();
            }
            case "Alerts/removeNotification": {
                User u = other(r, "user_id", me);
                int[] q = request(me.id, u.id);
                if (q == null) q = request(u.id, me.id);
                if (q == null) throw new Fail(400, "No notification");
                requests.remove(q);
                return ok();
            }
            case "UserSearch/search": {
                String q = need(r, "query").toLowerCase();
                List<Integer> ids = users.values().stream().filter(u -> (u.nick + " " + u.full + " " + u.location).toLowerCase().contains(q))
                        .map(u -> u.id).collect(Collectors.toList());
                return obj("counts", ids.size(), "users", page(ids, number(r, "offset", 0), PAGE, me));
            }
            case "PlurkSearch/search": {
                String q = r.p.getOrDefault("query", "").toLowerCase();
                int off = blank(r.p.get("offset")) ? Integer.MAX_VALUE : number(r, "offset", 0);
                List<Plurk> found = plurks.values().stream()
                        .filter(p -> p.id < off && visible(me, p) && p.raw.toLowerCase().contains(q))
                        .sorted((a, b) -> b.id - a.id).collect(Collectors.toList());
                List<Plurk> shown = found.subList(0, Math.min(LIMIT, found.size()));
                Map<String, Object> t = timeline(shown, me);
                return obj("users", t.get("plurk_users"), "plurks", t.get("plurks"), "has_more", found.size() > shown.size(),
                        "last_offset", shown.isEmpty() ? (off == Integer.MAX_VALUE ? 0 : off) : shown.get(shown.size() - 1).id);
            }
            default:
                throw new Fail(404, "No such call: " + call);
        }
    }

    Object register(Req r) {
        String nick = need(r, "nick_name"), full = need(r, "full_name"), password = need(r, "password");
        String gender = need(r, "gender"), dob = need(r, "date_of_birth"), email = r.p.get("email");
        if (!nick.matches("[A-Za-z0-9_]{3,}")) throw new Fail(400, "Nick name must be at least 3 characters and only letters, digits or _");
        if (byLogin(nick) != null) throw new Fail(400, "User already found");
        if (password.length() < 4) throw new Fail(400, "Password too short");
        if (!blank(email) && byLogin(email) != null) throw new Fail(400, "Email already found");
        User u = addUser(nick, full, password, gender(gender), birth(dob));
        u.email = blank(email) ? null : email;
        u.following.addAll(welcome);
        return userJson(u, u, true);
    }

    Object login(Req r) {
        User u = byLogin(need(r, "username"));
        if (u == null || !u.password.equals(need(r, "password"))) throw new Fail(400, "Invalid login");
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        long expires = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
        sessions.put(token, new Object[] {u.id, expires});
        r.setCookie = COOKIE + "=" + token + "; expires=" + rfc(expires) + "; path=/";
        long unreadCount = plurks.values().stream().filter(p -> inTimeline(u, p) && unread(p, u)).count();
        long alerts = requests.stream().filter(q -> q[1] == u.id).count();
        return obj("friends_count", u.friends.size(), "fans_count", fans(u), "unread_count", unreadCount, "alerts_count", alerts,
                "privacy", "world", "has_read_permission", true, "user_info", userJson(u, u, true));
    }

    /** The user of the session named by the first name=value of the Cookie header. */
    User session(Req r) {
        if (r.cookie != null) {
            String first = r.cookie.split(";", 2)[0].trim();
            Object[] s = sessions.get(first.substring(first.indexOf('=') + 1));
            if (first.startsWith(COOKIE + "=") && s != null && (Long) s[1] > System.currentTimeMillis() / 1000) return users.get((Integer) s[0]);
        }
        throw new Fail(400, "Requires login");
    }

    Map<String, Object> emoticons() {
        Map<String, Object> karma = new LinkedHashMap<>(), recruited = new LinkedHashMap<>();
        karma.put("0", emoticonList(KARMA_0));
        karma.put("25", emoticonList(KARMA_25));
        recruited.put("10", emoticonList(RECRUITED_10));
        return obj("karma", karma, "recuited", recruited); // "recuited" is the service's own spelling
    }

    List<Object> emoticonList(String[][] table) {
        List<Object> list = new ArrayList<>();
        for (String[] e : table) list.add(Arrays.asList(e[0], base() + "emoticons/" + e[1] + ".gif"));
        return list;
    }

    static boolean isEmoticon(String name) {
        for (String[][] t : new String[][][] {KARMA_0, KARMA_25, RECRUITED_10})
            for (String[] e : t) if (e[1].equals(name)) return true;
        return false;
    }

    // ------------------------------------------------------------------ state helpers

    User addUser(String nick, String full, String password, int gender, long birth) {
        User u = new User();
        u.id = nextUser++; u.nick = nick; u.full = full; u.password = password; u.gender = gender; u.birth = birth;
        users.put(u.id, u);
        return u;
    }

    User byLogin(String name) {
        for (User u : users.values()) if (u.nick.equalsIgnoreCase(name) || name.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Fail(400, "User not found");
        return u;
    }

    User other(Req r, String key, User me) {
        User u = user(number(r, key, null));
        if (u == me) throw new Fail(400, "Not allowed on yourself");
        return u;
    }

    int[] request(int from, int to) {
        for (int[] q : requests) if (q[0] == from && q[1] == to) return q;
        return null;
    }

    void befriend(User a, User b) {
        a.friends.add(b.id); b.friends.add(a.id);
        a.following.add(b.id); b.following.add(a.id);
        requests.removeIf(q -> q[0] == a.id && q[1] == b.id || q[0] == b.id && q[1] == a.id);
    }

    int fans(User u) {
        return (int) users.values().stream().filter(f -> f.following.contains(u.id) && !u.friends.contains(f.id)).count();
    }

    Set<Integer> clique(Req r, User me) {
        Set<Integer> c = me.cliques.get(need(r, "clique_name"));
        if (c == null) throw new Fail(400, "Clique not found");
        return c;
    }

    long nextPosted() { // strictly increasing, so offset paging by "posted" never skips a plurk
        lastPosted = Math.max(System.currentTimeMillis() / 1000, lastPosted + 1);
        return lastPosted;
    }

    boolean visible(User v, Plurk p) { return p.owner == v.id || p.limitedTo.isEmpty() || p.limitedTo.contains(v.id); }

    boolean inTimeline(User v, Plurk p) {
        return visible(v, p) && (p.owner == v.id || v.following.contains(p.owner) || p.limitedTo.contains(v.id) || respondedBy(p, v.id));
    }

    static boolean respondedBy(Plurk p, int uid) {
        for (Resp x : p.responses) if (x.user == uid) return true;
        return false;
    }

    static boolean unread(Plurk p, User v) { return !p.readBy.contains(v.id); }

    Plurk plurk(Req r, User me) {
        Plurk p = plurks.get(number(r, "plurk_id", null));
        if (p == null || !visible(me, p)) throw new Fail(400, "Plurk not found");
        return p;
    }

    Plurk ownPlurk(Req r, User me) {
        Plurk p = plurk(r, me);
        if (p.owner != me.id) throw new Fail(400, "No permissions");
        return p;
    }

    List<Plurk> sorted(Predicate<Plurk> f) {
        return plurks.values().stream().filter(f).sorted((a, b) -> a.posted != b.posted ? Long.compare(b.posted, a.posted) : b.id - a.id)
                .collect(Collectors.toList());
    }

    /** Newest first, only plurks strictly older than the offset. */
    List<Plurk> older(Predicate<Plurk> f, Long offset, int limit) {
        return sorted(p -> f.test(p) && (offset == null || p.posted < offset)).stream().limit(limit).collect(Collectors.toList());
    }

    /** Newest first, only plurks strictly newer than the offset; the oldest of them when there are more than limit. */
    List<Plurk> newer(Predicate<Plurk> f, Long offset, int limit) {
        List<Plurk> all = sorted(p -> f.test(p) && (offset == null || p.posted > offset));
        return offset == null ? all.subList(0, Math.min(limit, all.size())) : all.subList(Math.max(0, all.size() - limit), all.size());
    }

    Map<String, Object> timeline(List<Plurk> list, User me) {
        Map<String, Object> owners = new LinkedHashMap<>();
        List<Object> out = new ArrayList<>();
        for (Plurk p : list) {
            owners.putIfAbsent(String.valueOf(p.owner), userJson(users.get(p.owner), me, false));
            out.add(plurkJson(p, me));
        }
        return obj("plurk_users", owners, "plurks", out);
    }

    List<Object> page(Collection<Integer> ids, int offset, int size, User me) {
        return ids.stream().skip(Math.max(0, offset)).limit(size).map(id -> userJson(users.get(id), me, false)).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ objects as the client reads them

    Map<String, Object> userJson(User u, User viewer, boolean own) {
        Map<String, Object> m = obj("id", u.id);
        if (own) m.put("uid", u.id);
        m.putAll(obj("nick_name", u.nick, "display_name", u.nick, "full_name", u.full, "karma", u.karma, "location", u.location,
                "has_profile_image", u.avatar == null ? 0 : 1, "avatar", u.avatar, "gender", u.gender,
                "date_of_birth", rfc(u.birth)));
        if (!own) m.put("following_tl", viewer.following.contains(u.id) ? 1 : 0);
        return m;
    }

    Map<String, Object> plurkJson(Plurk p, User v) {
        String limited = p.limitedTo.isEmpty() ? null : p.limitedTo.stream().map(id -> "|" + id + "|").collect(Collectors.joining());
        int type = (p.limitedTo.isEmpty() ? 0 : 1) + (respondedBy(p, v.id) ? 2 : 0);
        return obj("plurk_id", p.id, "owner_id", p.owner, "user_id", p.owner, "posted", rfc(p.posted),
                "response_count", p.responses.size(), "no_comments", p.noComments, "limited_to", limited, "plurk_type", type,
                "is_unread", unread(p, v) ? 1 : 0, "qualifier", p.qualifier, "content", html(p.raw), "content_raw", p.raw, "lang", "en");
    }

    Map<String, Object> respJson(Resp x) {
        return obj("id", x.id, "plurk_id", x.plurkId, "user_id", x.user, "posted", rfc(x.posted),
                "qualifier", x.qualifier, "content", html(x.raw), "content_raw", x.raw, "lang", "en");
    }

    /** The text escaped as HTML, with http:// and https:// links made into anchors. */
    static String html(String raw) {
        String s = raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        return s.replaceAll("(https?://[^\\s<>\"]+)", "<a href=\"$1\" class=\"ex_link\" rel=\"nofollow\">$1</a>");
    }

    // ------------------------------------------------------------------ parameters

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static String need(Req r, String key) {
        String v = r.p.get(key);
        if (blank(v)) throw new Fail(400, "Missing " + key);
        return v;
    }

    /** An integer parameter; dflt null means it is required. */
    static int number(Req r, String key, Integer dflt) {
        String v = r.p.get(key);
        if (blank(v)) { if (dflt != null) return dflt; throw new Fail(400, "Missing " + key); }
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { throw new Fail(400, "Invalid " + key); }
    }

    static List<Integer> numbers(String text) {
        List<Integer> out = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(text);
        while (m.find()) out.add(Integer.parseInt(m.group()));
        return out;
    }

    static boolean flag(Req r, String key) {
        String v = r.p.get(key);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1"));
    }

    static int limit(Req r) {
        try { int n = Integer.parseInt(r.p.getOrDefault("limit", "").trim()); return n > 0 ? Math.min(n, MAX_LIMIT) : LIMIT; }
        catch (NumberFormatException e) { return LIMIT; }
    }

    /** The timeline offset, e.g. 2009-6-05T23:07:13 (GMT), as epoch seconds; null when absent. */
    static Long offset(Req r) {
        String v = r.p.get("offset");
        if (blank(v)) return null;
        Matcher m = ISO.matcher(v.trim());
        if (m.matches()) {
            int[] f = new int[6];
            for (int i = 0; i < 6; i++) f[i] = Integer.parseInt(m.group(i + 1));
            try { return LocalDateTime.of(f[0], f[1], f[2], f[3], f[4], f[5]).toEpochSecond(ZoneOffset.UTC); }
            catch (DateTimeException e) { throw new Fail(400, "Invalid offset"); }
        }
        try { return Instant.from(RFC.parse(v.trim())).getEpochSecond(); }
        catch (java.time.format.DateTimeParseException e) { throw new Fail(400, "Invalid offset"); }
    }

    static String qualifier(Req r) {
        String q = r.p.get("qualifier");
        if (blank(q) || q.trim().equals(":")) return "freestyle";
        if (!QUALIFIERS.contains(q.trim())) throw new Fail(400, "Invalid qualifier");
        return q.trim();
    }

    static int gender(String g) {
        switch (g.trim().toLowerCase()) {
            case "0": case "f": case "female": return 0;
            case "1": case "m": case "male": return 1;
            default: throw new Fail(400, "Invalid gender");
        }
    }

    /** A date of birth such as 1985-3-14, as epoch seconds at midnight GMT. */
    static long birth(String text) {
        Matcher m = DAY.matcher(text.trim());
        try {
            if (m.matches()) return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))
                    .atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        } catch (DateTimeException e) { /* falls through */ }
        throw new Fail(400, "Invalid date_of_birth");
    }

    static byte[] file(Req r, String field) {
        byte[] b = r.files.get(field);
        if (b == null || b.length == 0) throw new Fail(400, "Missing " + field);
        return b;
    }

    static Map<String, Object> ok() { return obj("success_text", "ok"); }

    // ------------------------------------------------------------------ seed data

    /** Loads users, friendships and plurks (with their responses) from a small JSON file. */
    @SuppressWarnings("unchecked")
    void seed(Path file) throws IOException {
        Map<String, Object> s = (Map<String, Object>) readJson(file);
        long now = System.currentTimeMillis() / 1000;
        Map<String, User> byNick = new HashMap<>();
        for (Object o : (List<Object>) s.getOrDefault("users", List.of())) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = addUser((String) m.get("nick_name"), (String) m.get("full_name"), (String) m.get("password"),
                    gender(m.get("gender") instanceof Number ? String.valueOf(((Number) m.get("gender")).intValue()) : (String) m.get("gender")), birth((String) m.get("date_of_birth")));
            u.location = (String) m.getOrDefault("location", "");
            u.karma = ((Number) m.getOrDefault("karma", 0.0)).doubleValue();
            byNick.put(u.nick, u);
        }
        for (Object o : (List<Object>) s.getOrDefault("friends", List.of())) {
            List<Object> pair = (List<Object>) o;
            befriend(byNick.get(pair.get(0)), byNick.get(pair.get(1)));
        }
        for (Object o : (List<Object>) s.getOrDefault("welcome", List.of())) welcome.add(byNick.get(o).id);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : (List<Object>) s.getOrDefault("plurks", List.of())) list.add((Map<String, Object>) o);
        list.sort((a, b) -> Double.compare(((Number) b.get("hours_ago")).doubleValue(), ((Number) a.get("hours_ago")).doubleValue()));
        for (Map<String, Object> m : list) {
            Plurk p = new Plurk();
            p.id = nextItem++; p.owner = byNick.get(m.get("by")).id; p.raw = (String) m.get("content");
            p.qualifier = (String) m.getOrDefault("qualifier", "says");
            p.posted = now - (long) (((Number) m.get("hours_ago")).doubleValue() * 3600);
            p.readBy.add(p.owner);
            lastPosted = Math.max(lastPosted, p.posted);
            for (Object ro : (List<Object>) m.getOrDefault("responses", List.of())) {
                Map<String, Object> rm = (Map<String, Object>) ro;
                Resp x = new Resp();
                x.id = nextItem++; x.plurkId = p.id; x.user = byNick.get(rm.get("by")).id; x.raw = (String) rm.get("content");
                x.qualifier = (String) rm.getOrDefault("qualifier", "says"); x.posted = p.posted + 60L * (p.responses.size() + 1);
                p.responses.add(x);
            }
            plurks.put(p.id, p);
        }
    }

    // ------------------------------------------------------------------ JSON

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] json(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void write(StringBuilder b, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep); sep = ",";
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) { b.append(sep); sep = ","; write(b, o); }
            b.append(']');
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c)); // ASCII only on the wire
                else b.append(c);
            }
            b.append('"');
        }
    }

    static Object readJson(Path file) {
        try {
            JsonReader r = new JsonReader(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            Object v = r.value();
            r.ws();
            if (r.i != r.s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        } catch (IOException | RuntimeException e) {
            throw new Fail(400, "Cannot read " + file.getFileName() + ": " + e.getMessage());
        }
    }

    /** A small JSON reader for the data files: objects, arrays, strings, numbers (as Double), booleans, null. */
    static final class JsonReader {
        final String s; int i;
        JsonReader(String s) { this.s = s; }

        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        char next() {
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end");
            return s.charAt(i++);
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                i++;
                boolean isObj = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                ws();
                if (s.charAt(i) == (isObj ? '}' : ']')) { i++; return isObj ? m : l; }
                while (true) {
                    if (isObj) {
                        ws();
                        String k = str();
                        ws();
                        if (next() != ':') throw new IllegalArgumentException("':' expected at " + i);
                        m.put(k, value());
                    } else {
                        l.add(value());
                    }
                    ws();
                    char d = next();
                    if (d == (isObj ? '}' : ']')) return isObj ? m : l;
                    if (d != ',') throw new IllegalArgumentException("',' expected at " + i);
                }
            }
            if (c == '"') return str();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            if (st == i) throw new IllegalArgumentException("value expected at " + i);
            return Double.parseDouble(s.substring(st, i));
        }

        String str() {
            if (next() != '"') throw new IllegalArgumentException("string expected at " + i);
            StringBuilder b = new StringBuilder();
            for (char c = next(); c != '"'; c = next()) {
                if (c != '\\') { b.append(c); continue; }
                char e = next();
                int k = "ntrbf".indexOf(e);
                if (k >= 0) b.append("\n\t\r\b\f".charAt(k));
                else if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(e);
            }
            return b.toString();
        }
    }
}
