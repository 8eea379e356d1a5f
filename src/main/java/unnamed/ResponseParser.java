/*
 * Turns a raw response body into a Response according to a type code: a JSON object or array, raw
 * bytes, a karma emoticon list, or friend requests split by direction. configure resets the shared
 * Response and stores the inputs, then parse fills and returns that same object, so a Response
 * returned earlier is reset by the next configure.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseParser {

    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private Response result = new Response();
    private byte type;
    private byte[] data;
    private Hashtable extra;

    /**
     * Returns this so calls can chain as configure(...).parse().
     */
    public final ResponseParser configure(byte type, byte[] data, Hashtable extra) {
        this.jsonObject = null;
        this.jsonArray = null;
        this.result.reset();
        this.type = type;
        this.data = data;
        this.extra = extra;
        return this;
    }

    public final Response parse() {
        try {
            // Type codes other than 0 to 3 leave the result empty.
            switch (this.type) {
                case 0:
                    parseJsonObject();
                    break;
                case 1:
                    parseRaw();
                    break;
                case 2:
                    parseKarma();
                    break;
                case 3:
                    parseFriendRequests();
                    break;
            }
        } catch (Exception exception) {
            new StringBuffer("parse Error!").append(exception.toString()).toString();
            // Any failure, including a missing key or malformed JSON, leaves an error_text entry
            // instead of throwing.
            this.result.putString("error_text", "data error!!");
        }
        return this.result;
    }

    private void parseJsonObject() throws Exception {
        // Only the first byte decides the form; data starting with anything else leaves the result
        // empty, and empty data throws, which parse turns into error_text.
        if (this.data[0] == '{') {
            String value = new String(this.data);
            this.result.load(value);
            return;
        }
        if (this.data[0] == '[') {
            // A top-level array is wrapped in an object under "get_array".
            String value = new StringBuffer("{\"get_array\":").append(new String(this.data)).append("}").toString();
            this.result.load(value);
        }
    }

    private void parseRaw() throws Exception {
        this.result.buffer = this.data;
    }

    private void parseKarma() throws Exception {
        this.jsonObject = new JSONObject(new String(this.data));
        JSONObject karmaObj = this.jsonObject.getObject("karma");
        JSONObject karmaStat = this.jsonObject.getObject("recuited");

        // extra must carry the karma value as a Double and the friend count as a Long, or the
        // casts fail into parse's error path.
        double karma = ((Double) this.extra.get("karma")).doubleValue();
        long friendsCount = ((Long) this.extra.get("friends_count")).longValue();

        Vector petCategories = new Vector();
        // Karma thresholds are tested against the karma value and the "recuited" thresholds
        // against the friend count, and both append to one list.
        collectEmoticons(karmaObj, karma, petCategories);
        collectEmoticons(karmaStat, friendsCount, petCategories);

        this.result.putObjectArray("karma", petCategories);
    }

    /**
     * Gives the same list as the karma parse but without a Response; on any error it returns the
     * entries gathered so far.
     */
    public static Vector parseKarmaData(String data, double karma, long friendsCount) {
        Vector pets = new Vector();
        try {
            JSONObject parser = new JSONObject(data);
            JSONObject karmaObj = parser.getObject("karma");
            JSONObject karmaStat = parser.getObject("recuited");

            collectEmoticons(karmaObj, karma, pets);
            collectEmoticons(karmaStat, friendsCount, pets);
        } catch (Exception e) {
        }
        return pets;
    }

    // Adds the emoticons of every threshold key that the given value reaches.
    private static void collectEmoticons(JSONObject source, double threshold, Vector target) throws Exception {
        Enumeration keys = source.keys();
        String key;
        JSONArray array;
        JSONArray subArray;
        String code;
        String urlPath;
        Hashtable emoticon;
        while (keys.hasMoreElements()) {
            // Keys are numeric thresholds: with a value of 5, keys "3" and "5" match and "10" does
            // not.
            if (threshold >= Double.parseDouble(key = (String) keys.nextElement())) {
                array = source.getArray(key);
                for (int i = 0; i < array.length(); i++) {
                    subArray = array.getArray(i);
                    // j is advanced inside the body as well as by the loop, so the first pass
                    // reads elements 0 and 1 and the loop then ends; each inner array yields one
                    // emoticon.
                    for (int j = 0; j < 2; j++) {
                        code = subArray.getString(j++);
                        urlPath = subArray.getString(j);
                        emoticon = new Hashtable();
                        emoticon.put("emoticon_code", code);
                        emoticon.put("emoticon_url", urlPath);
                        // The local path is the URL's path after the host, found as the first
                        // slash past the seven-character scheme prefix, placed under /emoticon.
                        emoticon.put("emoticon_path",
                                new StringBuffer("/emoticon")
                                .append(urlPath.substring((urlPath.indexOf("/", "http://".length()))))
                                .toString());
                        target.addElement(emoticon);
                    }
                }
            }
        }
    }

    private void parseFriendRequests() throws Exception {
        Hashtable hashtable;
        JSONObject jsonNode;
        Vector fromUsers = new Vector();
        Vector toUsers = new Vector();

        this.jsonArray = new JSONArray(new String(this.data));
        int size = this.jsonArray.length();

        for (int i = 0; i < size; ++i) {
            JSONObject parser;
            String type = (parser = this.jsonArray.getObject(i)).getString("type");
            Vector targetVector;
            if ("friendship_request".equals(type)) {
                if ((jsonNode = parser.getObject("from_user")) == null) {
                    continue;
                }
                targetVector = fromUsers;
                hashtable = new Hashtable();
                Response.fillHashtable(hashtable, jsonNode);
            } else {
                // Entries of any other type, or without the expected user object, are skipped.
                if (!"friendship_pending".equals(type) || (jsonNode = parser.getObject("to_user")) == null) {
                    continue;
                }
                targetVector = toUsers;
                hashtable = new Hashtable();
                Response.fillHashtable(hashtable, jsonNode);
            }
            targetVector.addElement(hashtable);
        }

        // Both keys are always set, possibly to empty lists.
        this.result.putObjectArray("from_user", fromUsers);
        this.result.putObjectArray("to_user", toUsers);
    }
}
