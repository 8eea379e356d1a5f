/*
 * Holds shared display settings as static fields. The small plain and underlined system fonts are
 * created when the class loads, and the line height and the width of one CJK glyph are measured
 * from the plain font.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Display2 {
    public static int screenWidth;
    public static int screenHeight;
    public static long holdDelay = 1000;
    public static final Font plainFont;
    public static final Font underlinedFont;
    public static int fontHeight;
    public static final int glyphWidth;
    public static int inputGap = 50;
    public static boolean useGameActions = false;
    public static int rowHeight;

    static {
        plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
        fontHeight = plainFont.getHeight();
        glyphWidth = plainFont.stringWidth("酷");
    }
}
