package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

// One request for HttpClient: the address, its parameters and, after execute, the answer.
public final class HttpRequest {

    private String url;
    public Hashtable params = new Hashtable();   // String -> String
    public byte[] uploadData;                    // non-null: multipart POST
    public boolean acceptGzip;
    public boolean useCookies;
    public boolean useCookiesFallback;
    // written back by HttpClient
    public byte[] result;
    public int responseCode;

    public HttpRequest(String url) {
        this.url = url;
    }

    // Adds a parameter; a null value is left out.
    public final void put(String key, String value) {
        if (value != null) {
            this.params.put(key, value);
        }
    }

    // The address, followed by the query string unless this is an upload.
    public final String getUrl() {
        // Uploads return the bare address; params are not appended.
        if (this.uploadData != null) {
            return this.url;
        }
        StringBuffer buffer = new StringBuffer(this.url);
        char separator = '?';
        // Parameter order follows the Hashtable enumeration and is not fixed. Empty values are
        // dropped. Address "x" with a=1 gives "x?a=1".
        Enumeration keys = this.params.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) this.params.get(key);
            if (value.length() == 0) {
                continue;
            }
            // Only the value is URL-encoded; keys are appended as given.
            buffer.append(separator).append(key).append('=').append(TextUtils.urlEncode(value));
            separator = '&';
        }
        return buffer.toString();
    }
}
