/*
 * A text label that carries a table of attributes: setData picks its text from "alt", then "text",
 * then a fixed default label, and paint draws a filled, outlined box behind the wrapped lines,
 * highlighted when the item is current.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class LinkItem extends TextLabel {
    public Hashtable data;

    public LinkItem(Widget parent) {
        super(parent);
    }

    public final void paint(Graphics g) {
        if (visible && !TextUtils.isBlank(text)) {
            computeBounds();
            // A negative bgColor skips both the fill and the border.
            if (bgColor >= 0) {
                // The previous colour is restored afterwards so later painting is unaffected.
                int color = g.getColor();
                g.setColor(isCurrent() ? 0xFFFFC8 : bgColor);
                g.setClip(screenX, screenY, width, height);
                g.fillRect(screenX, screenY, width, height);
                g.setColor(0x646464);
                g.drawRect(screenX + 1, screenY + 1, width - 2, height - 2);
                g.setColor(color);
            }
            // Each line sits one font height lower; the third line is drawn at screenY + 2 *
            // fontHeight.
            for (int i = 0; i < lines.length; i++) {
                drawLine(g, lines[i], screenX, screenY + Display2.fontHeight * i, width, 0);
            }
        }
    }

    public final void release() {
        data = null;
        super.release();
    }

    public final void setData(Hashtable data) {
        this.data = data;
        // data must be non-null, and the "alt" and "text" values must be Strings or the cast
        // fails.
        String text = (String)this.data.get("alt");
        if (TextUtils.isBlank(text)) {
            text = (String)this.data.get("text");
        }
        if (TextUtils.isBlank(text)) {
            text = "連結";
        }
        setText(text);
    }
}
