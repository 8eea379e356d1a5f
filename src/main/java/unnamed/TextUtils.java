/*
 * Static text and byte helpers: blank checks, URL encoding, width-based line wrapping with the
 * plain font, list formatting, big-endian long packing, and the sign-up rules for nicknames and
 * passwords.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtils {

    public static boolean isBlank(String value) {
        // Null, empty and whitespace-only strings all count as blank.
        if (value != null && value.trim().length() > 0) {
            return false;
        }
        return true;
    }

    public static String urlEncode(String value) {
        String encoded = null;
        try {
            encoded = UrlEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported as unsupported, the input is returned unencoded.
            return value;
        }
        return encoded;
    }

    public static String[] wrapText(int maxWidth, String text, String separator) {
        return toStringArray(splitWords(maxWidth, text, Display2.plainFont, separator));
    }

    private static String[] toStringArray(Vector vector) {
        int size;
        String[] result;
        // Elements are cast to String, so the vector must hold only strings.
        result = new String[size = vector.size()];
        int i = size;
        while (--i >= 0) {
            result[i] = (String) vector.elementAt(i);
        }
        return result;
    }

    // Breaks the text into lines no wider than maxWidth and at every separator.
    private static Vector splitWords(int maxWidth, String text, Font font, String separator) {
        // Empty text yields an empty vector, and a trailing separator adds no empty line after it.
        Vector resultVector = new Vector();
        StringBuffer lineBuffer = new StringBuffer();
        int width = 0;
        int i = 0;

        // Widths are summed one character at a time: with maxWidth 10 and each character 4 wide,
        // "abcd" overflows at c, giving "ab" and then "cd".
        while (i < text.length()) {
            String ch = text.substring(i, i + 1);
            width += font.stringWidth(ch);

            if (width > maxWidth) {
                resultVector.addElement(lineBuffer.toString());
                lineBuffer.setLength(0);

                // A separator that causes the overflow is dropped, and the new line starts empty.
                if (ch.equals(separator)) {
                    width = 0;
                } else {
                    lineBuffer.append(ch);
                    width = font.stringWidth(ch);
                    // The overflowing character is the last one, so its one-character line is
                    // added here.
                    if (i == text.length() - 1) {
                        resultVector.addElement(lineBuffer.toString());
                    }
                }
            } else if (ch.equals(separator)) {
                resultVector.addElement(lineBuffer.toString());
                lineBuffer.setLength(0);
                width = 0;
            } else if (i == text.length() - 1) {
                lineBuffer.append(ch);
                resultVector.addElement(lineBuffer.toString());
            } else {
                lineBuffer.append(ch);
            }
            ++i;
        }
        return resultVector;
    }

    public static int measureWidth(String text) {
        return Display2.plainFont.stringWidth(text);
    }

    public static String vectorToString(Vector values) {
        int length = values.size();
        StringBuffer buffer = new StringBuffer("[");
        for (int i = 0; i < length; i++) {
            buffer.append((String) values.elementAt(i));
            buffer.append(",");
        }
        // Each element is followed by a comma and the last comma becomes ']': a and b give [a,b],
        // and no elements give [].
        if (length == 0) {
            buffer.append(']');
        } else {
            buffer.setCharAt(buffer.length() - 1, ']');
        }
        return buffer.toString();
    }

    /**
     * Writes big-endian, most significant byte first, into the first eight slots; the buffer needs
     * at least eight.
     */
    public static void writeLong(byte[] buffer, long value) {
        buffer[0] = (byte) ((value >>> 56) & 0xffL);
        buffer[1] = (byte) ((value >>> 48) & 0xffL);
        buffer[2] = (byte) ((value >>> 40) & 0xffL);
        buffer[3] = (byte) ((value >>> 32) & 0xffL);
        buffer[4] = (byte) ((value >>> 24) & 0xffL);
        buffer[5] = (byte) ((value >>> 16) & 0xffL);
        buffer[6] = (byte) ((value >>> 8) & 0xffL);
        buffer[7] = (byte) ((value >>> 0) & 0xffL);
    }

    public static byte[] longToBytes(long value) {
        byte[] buffer = new byte[8];
        writeLong(buffer, value);
        return buffer;
    }

    public static long readLong(byte[] data) {
        if (data == null) {
            return 0;
        }
        byte[] newData = null;
        // Shorter arrays are right-aligned in eight zero bytes, so {1, 0} reads as 256; longer
        // arrays use only their first eight bytes.
        if (data.length < 8) {
            newData = new byte[8];
            System.arraycopy(data, 0, newData, newData.length - data.length, data.length);
        } else {
            newData = data;
        }
        return ((long) (newData[0] & 255) << 56) | ((long) (newData[1] & 255) << 48) | ((long) (newData[2] & 255) << 40) | ((long) (newData[3] & 255) << 32) | ((long) (newData[4] & 255) << 24) | ((long) (newData[5] & 255) << 16) | ((long) (newData[6] & 255) << 8) | ((long) (newData[7] & 255) << 0);
    }

    public static boolean isValidNickname(String nickname) {
        // Needs three or more characters, all of which must be lowercase letters, digits or
        // underscores after lowercasing; the scan runs from the end and stops at the first other
        // character.
        if (nickname.length() < 3) {
            return false;
        }
        boolean valid = false;
        String lower = nickname.toLowerCase();
        int i = lower.length();
        while (--i >= 0) {
            char ch = lower.charAt(i);
            valid = Character.isLowerCase(ch) || Character.isDigit(ch) || ch == '_';
            if (!valid) {
                break;
            }
        }
        return valid;
    }

    public static boolean isValidPassword(String password) {
        // Only length is checked: four or more characters pass.
        if (password.length() < 4) {
            return false;
        }
        return true;
    }

    public static boolean isHttpUrl(String url) {
        if (isBlank(url) || !url.startsWith("http://")) {
            return false;
        }
        return true;
    }

}
