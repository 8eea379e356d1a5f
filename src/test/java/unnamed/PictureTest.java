package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pictures from MicroEmulator's JSR-75 file system (roots are folders in user.home/.microemulator/filesystem). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PictureTest {
    /**
     * The same JPEG bytes are written as photo.jpg and anim.gif. Only the name differs, so the
     * listings test filtering by extension.
     */
    static byte[] photo;

    @BeforeClass
    public static void start() throws Exception {
        App.start();
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/root1");
        root.mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black 40x30 RGB image, encoded as JPEG.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        photo = out.toByteArray();
        Files.write(new File(root, "photo.jpg").toPath(), photo);
        Files.write(new File(root, "anim.gif").toPath(), photo);
        // The browser never lists notes.txt, because only picture names appear in the expected
        // listings.
        Files.write(new File(root, "notes.txt").toPath(), "not a picture".getBytes());
        App.login("alice", "alice123");
    }

    /** The friends tab's "myself" row uploads an avatar; the own avatar is then the stand-in's copy of that picture. */
    @Test
    public void a_uploadsAvatar() throws Exception {
        App.keys(App.RIGHT);
        App.await(FriendGroupScreen.class);
        App.keys(App.FIRE);                        // myself
        // The avatar picker lists no gif.
        pickPhoto("[.., photo.jpg]");
        App.await(FriendGroupScreen.class);

        String url = (String) ProfileStore.getInstance().getOwnProfile().get("profile_url");
        assertEquals("http://avatars.plurk.com/1-medium1.gif", url);
        // Waits until the myself row has requested the avatar. The bytes are then fetched from the
        // server on App.port and must equal the uploaded ones.
        App.waitFor(() -> ProfileImage.loadingUrls.contains(url));  // the myself row asks for it (the stand-in serves it on port 80)
        assertArrayEquals(photo, get("http://localhost:" + App.port + "/1-medium1.gif"));
    }

    /** Compose's "share picture" uploads the picture and appends its address to the plurk text. */
    @Test
    public void b_sharesPicture() throws Exception {
        App.keys(App.LEFT);
        App.await(AllTimelineScreen.class);
        App.keys(App.LEFT);
        App.await(PlurkComposeScreen.class);
        App.keys(App.DOWN, App.FIRE);
        App.type("look");
        App.keys(App.MENU, App.FIRE);              // share picture
        // The compose picker does list the gif.
        pickPhoto("[.., anim.gif, photo.jpg]");
        App.await(PlurkComposeScreen.class);
        App.keys(App.DOWN, App.DOWN, App.DOWN, App.FIRE); // back on the qualifier row: down to the plurk button
        AllTimelineScreen timeline = (AllTimelineScreen) App.await(AllTimelineScreen.class);

        // firstElement is the newest plurk, the one just posted.
        String text = (String) ProfileStore.getInstance().getPlurk((String) timeline.plurkIds.firstElement()).get("content_raw");
        assertTrue(text, text.matches("look http://localhost:" + App.port + "/pictures/\\d+\\.jpg"));
        // substring(5) drops "look " and leaves the picture address.
        assertArrayEquals(photo, get(text.substring(5)));
    }

    /** The picture's part names its type from the file name's last extension, as a plain media type. */
    @Test
    public void c_uploadPartHasThePictureType() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // StringBuffer, because the handler appends on the server's own thread.
        StringBuffer body = new StringBuffer();
        server.createContext("/", x -> {
            // ISO-8859-1 maps each byte to one char, so the binary JPEG part cannot break the
            // string for indexOf.
            body.append(new String(read(x.getRequestBody()), "ISO-8859-1"));
            // The length 2 matches the "{}" body written below.
            x.sendResponseHeaders(200, 2);
            x.getResponseBody().write("{}".getBytes());
            x.close();
        });
        server.start();
        HttpRequest request = new HttpRequest("http://localhost:" + server.getAddress().getPort() + "/API/Timeline/uploadPicture");
        request.put("fileparametername", "image");
        request.put("file", "my.photo.jpg");
        request.uploadData = photo;
        new HttpClient().execute(request);
        server.stop(0);
        // "my.photo.jpg" has two dots and still gives image/jpg. The header has no space after the
        // colon.
        assertTrue(body.indexOf("filename=\"my.photo.jpg\"\r\nContent-Type:image/jpg\r\n") > 0);
    }

    /** In the picture browser: open root1, check what it lists (avatars: no gif), pick photo.jpg, move to "upload" and press it. */
    private static void pickPhoto(String listed) throws Exception {
        ImageUploadScreen up = (ImageUploadScreen) App.await(ImageUploadScreen.class);
        App.keys(App.FIRE);                        // root1/
        // More than one row means more entries than "..".
        App.waitFor(() -> up.plurkIds.size() > 1);
        // The TreeMap sorts the names for the listing compare and keeps each one's row index for
        // the key presses.
        TreeMap<String, Integer> names = new TreeMap<>();
        for (int i = 0; i < up.plurkIds.size(); i++) {
            names.put((String) ((Hashtable) up.plurkIds.elementAt(i)).get("file_name"), i);
        }
        assertEquals(listed, names.keySet().toString());
        // One DOWN per row above photo.jpg, starting from the first row.
        for (int i = names.get("photo.jpg"); i > 0; i--) {
            App.keys(App.DOWN);
        }
        App.keys(App.FIRE);                        // photo.jpg
        App.waitFor(() -> up.state == 11);
        App.keys(App.LEFT, App.FIRE);              // upload
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return read(in);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // read returns -1 at the end. It returns 0 only for an empty buffer, which b never is.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
