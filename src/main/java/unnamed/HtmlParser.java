/*
 * Turns an HTML or XML string into a flat Vector of Hashtables, one per tag-or-text run, using
 * kXML in relaxed mode. Each table holds the tag name under "tagname", the tag's attributes under
 * their own names, and any trimmed text under "text". A table is emitted when a text node or end
 * tag closes it, and anchor tables are also appended to the caller's links Vector. On any parse or
 * encoding failure the partial result is dropped and a single table carrying the raw input as
 * "text" is returned instead.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public final class HtmlParser {
    public static Vector parseHtml(String html, Vector links) {
        Vector result = new Vector();
        InputStream is = null;
        Hashtable tagData = null;
        try {
            is = new ByteArrayInputStream(html.getBytes("UTF-8"));
            KXmlParser parser = new KXmlParser();
            // Relaxed mode lets the XML pull parser accept HTML-style input such as unclosed or
            // unquoted tags, which strict XML parsing would reject.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(is, "UTF-8");
            while (true) {
                int state = parser.next();
                if (state == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (state == XmlPullParser.START_TAG) {
                    String tagName = parser.getName().toLowerCase();
                    // Only the first start tag after a flush creates a table. Nested start tags
                    // before any text or end tag merge their attributes into that same table, and
                    // "tagname" keeps the first tag's name.
                    if (tagData == null) {
                        tagData = new Hashtable();
                        tagData.put("tagname", tagName);
                        if (links != null && "a".equals(tagName)) {
                            // The same Hashtable object is shared with the result, so attributes
                            // and text added later also show up in the links entry.
                            links.addElement(tagData);
                        }
                    }
                    int attrCount = parser.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String name = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        tagData.put(name, value);
                    }
                } else if (state == XmlPullParser.TEXT) {
                    if (tagData == null) {
                        tagData = new Hashtable();
                    }
                    String text = parser.getText();
                    // Blank text adds no "text" key, but the pending table is still emitted below.
                    if (!TextUtils.isBlank(text)) {
                        tagData.put("text", text.replace('\n', ' ').trim());
                    }
                    result.addElement(tagData);
                    tagData = null;
                } else if (state == XmlPullParser.END_TAG && tagData != null) {
                    result.addElement(tagData);
                    tagData = null;
                }
            }
        } catch (Exception e) {
            // Entries already appended to links are not removed here; only the result is reset.
            result.removeAllElements();
            tagData = new Hashtable();
            tagData.put("text", html);
            result.addElement(tagData);
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
