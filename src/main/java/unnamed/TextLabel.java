/*
 * Draws a text either as one line or wrapped to its width, in textColor, one font height per line.
 * setText splits the text with updateLines and then sizes the label with setLines. paint draws
 * each line clipped to the label's width, and fillBackground is used by ToastLabel to paint a
 * backdrop.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextLabel extends Widget {
   public String text;
   public String[] lines;
   public int textColor;
   public int bgColor;
   public boolean singleLine = true;

   public TextLabel(Widget parent) {
      super(parent);
   }

   /**
    * The width only grows, to the widest line; the height is one font height per line, or one font
    * height when there are no lines. Example: width 50 and lines measuring 40 and 70 give width 70
    * and two font heights.
    */
   public void setLines(String[] newLines) {
      int newHeight;
      if(newLines != null && newLines.length > 0) {
         int index = newLines.length;

         while(true) {
            --index;
            if(index < 0) {
               newHeight = Display2.fontHeight * newLines.length;
               break;
            }

            int lineWidth = TextUtils.measureWidth(newLines[index]);
            if(this.width < lineWidth) {
               this.width = lineWidth;
            }
         }
      } else {
         newHeight = Display2.fontHeight;
      }

      this.height = newHeight;
   }

   public void setText(String value) {
      this.updateLines(value);
      this.setLines(this.lines);
   }

   public final void updateLines(String value) {
      // Null becomes the empty string, which paint then treats as blank.
      this.text = value == null?"":value;
      if(this.singleLine) {
         this.lines = new String[]{this.text};
      } else {
         // wrap to the current width, breaking also at '|'
         this.lines = TextUtils.wrapText(this.width, this.text, "|");
      }
   }

   public final int getLineCount() {
      return this.lines == null?0:this.lines.length;
   }

   public final void setAlign(int align) {
      this.anchor = align;
   }

   public void paint(Graphics g) {
      if(this.visible && !TextUtils.isBlank(this.text)) {
         this.computeBounds();

         for(int i = 0; i < this.lines.length; ++i) {
            this.drawLine(g, this.lines[i], this.screenX, this.screenY + Display2.fontHeight * i, this.width, 0);
         }

      }
   }

   public final void fillBackground(Graphics g, int x, int y, int w, int h) {
      // A negative bgColor turns the fill off; the clip set here is left in place.
      if(this.bgColor >= 0) {
         int oldColor = g.getColor();
         g.setColor(this.bgColor);
         g.setClip(x, y, w, h);
         g.fillRect(x, y, w, h);
         g.setColor(oldColor);
      }

   }

   public final void drawLine(Graphics g, String line, int x, int y, int w, int anchor) {
      int oldColor = g.getColor();
      g.setColor(this.textColor);
      // Clipping to one line cuts off text wider than w; in MIDP an anchor of 0 is read as
      // top-left.
      g.setClip(x, y, w, Display2.fontHeight);
      g.drawString(line, x, y, anchor);
      g.setColor(oldColor);
   }

   public void release() {
      this.lines = null;
      super.release();
   }
}
