/*
 * Shows a pop-up message near the bottom centre of the screen: wrapped text on a filled
 * background, at most three quarters of the screen wide. It hides itself after a number of paint
 * calls set by setLongDisplay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToastLabel extends TextLabel {
   private int remainingFrames;

   public ToastLabel(Widget parent) {
      super(parent);
      this.singleLine = false;
      this.anchor = 33;
      this.bgColor = 4210752;
      this.textColor = 16777215;
      this.offsetX = Display2.screenWidth >> 1;
      this.width = Display2.screenWidth * 3 / 4;
      this.offsetY = Display2.screenHeight - Display2.fontHeight;
   }

   public final void setText(String value) {
      // The width is reset to the full limit first, since wrapping uses the current width and
      // setLines narrows it to fit the text.
      this.width = Display2.screenWidth * 3 / 4;
      super.setText(value);
   }

   /**
    * Empty text hides the toast. Otherwise the width becomes the widest line, capped at the limit,
    * e.g. lines of 90 and 300 on a 240 screen give 180.
    */
   public final void setLines(String[] newLines) {
      if(newLines != null && newLines.length > 0) {
         this.visible = true;
         this.width = 0;
         int maxWidth = Display2.screenWidth * 3 / 4;
         int index = newLines.length;

         while(--index >= 0) {
            int lineWidth = TextUtils.measureWidth(newLines[index]);
            if(this.width < lineWidth) {
               this.width = lineWidth;
               if(this.width > maxWidth) {
                  this.width = maxWidth;
                  break;
               }
            }
         }

         this.height = Display2.fontHeight * newLines.length;
      } else {
         this.visible = false;
      }

   }

   public final void setLongDisplay(boolean longDisplay) {
      this.remainingFrames = longDisplay?50:20;
   }

   public final void paint(Graphics g) {
      if(this.visible && !TextUtils.isBlank(this.text)) {
         this.computeBounds();
         // The background reaches 4 pixels past the text on every side.
         this.fillBackground(g, this.screenX - 4, this.screenY - 4, this.width + 8, this.height + 8);

         for(int i = 0; i < this.lines.length; ++i) {
            this.drawLine(g, this.lines[i], this.screenX, this.screenY + Display2.fontHeight * i, this.width, 0);
         }
      }

      // hide once the frame countdown has run out
      if(this.remainingFrames-- < 0) {
         this.visible = false;
      }

   }

   public final void release() {
      super.release();
   }
}
