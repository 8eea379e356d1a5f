/*
 * Draws a bordered text box whose fill changes when it has focus, showing wrapped prompt lines
 * until text is entered and asterisks in place of masked text. setPrompt wraps the prompt to the
 * current width and grows the box to fit it, and paint picks between the prompt and the entered
 * lines on every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InputField extends TextLabel {

    public String[] promptLines;
    public int borderColor = 6579300;
    public int focusColor = 16777160;
    public boolean masked;

    public InputField(Widget parent) {
        super(parent);
        this.bgColor = -1;
    }

    /**
     * Widens the box to the widest line but never narrows it; height becomes one font line per
     * entry, or a single line when the array is null or empty.
     */
    public final void setLines(String[] text) {
        if (text != null && text.length > 0) {
            int i = text.length;
            while (--i >= 0) {
                int measuredWidth = TextUtils.measureWidth(text[i]);
                if (this.width < measuredWidth) {
                    this.width = measuredWidth;
                }
            }
            this.height = Display2.fontHeight * text.length;
        } else {
            this.height = Display2.fontHeight;
        }
    }

    public final void setPrompt(String text) {
        // Lines break at the current width and at each "|" in the prompt.
        String[] lines = TextUtils.wrapText(this.width, text, "|");
        this.promptLines = lines;
        setLines(lines);
    }

    public final void setMasked() {
        this.masked = true;
    }

    public final void paint(Graphics g) {
        if (this.visible) {
            computeBounds();
            int color = g.getColor();
            Graphics graphics;
            int focusColor;
            // The focused field is filled with focusColor and any other with bgColor, which the
            // constructor sets to -1.
            if (isCurrent()) {
                g.setClip(this.screenX, this.screenY, this.width, this.height);
                graphics = g;
                focusColor = this.focusColor;
            } else {
                g.setClip(this.screenX, this.screenY, this.width, this.height);
                graphics = g;
                focusColor = this.bgColor;
            }
            graphics.setColor(focusColor);
            g.fillRect(this.screenX, this.screenY, this.width, this.height);
            // The clip grows by one pixel because drawRect covers width + 1 by height + 1 pixels.
            g.setClip(this.screenX, this.screenY, this.width + 1, this.height + 1);
            g.setColor(this.borderColor);
            g.drawRect(this.screenX, this.screenY, this.width, this.height);

            String[] textToDraw;
            // The prompt is shown when no wrapped lines exist or the entered text is only
            // whitespace.
            if ((this.lines == null || TextUtils.isBlank(this.text))) {
                textToDraw = this.promptLines;

            } else {
                textToDraw = this.lines;
                if (this.masked) {
                    // Masked fields show up to twelve asterisks per line instead of the text.
                    int i = textToDraw.length;
                    while (--i >= 0) {
                        textToDraw[i] = "************".substring(0, Math.min(12, textToDraw[i].length()));
                    }
                }
            }
            int textX = this.screenX + 3;
            // Both terms of the offset are the same font height, so the first line starts at the
            // top edge of the box.
            int textY = this.screenY + (Display2.fontHeight - Display2.fontHeight) / 2;
            g.setClip(this.screenX, this.screenY, this.width, this.height);
            // Focused text is drawn in color 0 over the focus fill; otherwise textColor is used.
            g.setColor(isCurrent() ? 0 : this.textColor);
            int i = 0;
            while (textToDraw != null && i < textToDraw.length) {
                g.drawString(textToDraw[i], textX, textY, 0);
                textY += Display2.fontHeight;
                ++i;
            }
            g.setColor(color);
        } else {
            return;
        }
    }

    public final void release() {
        super.release();
    }

    public final void clear() {
        this.promptLines = null;
    }
}
