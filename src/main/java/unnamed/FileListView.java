/*
 * Lists files by turning the Hashtable at a given index of items into a fresh FileItemView
 * whenever a row is requested; the other overrides defer to ItemList.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class FileListView extends ItemList {
   public final Widget getItemAt(int index) {
      Hashtable data = (Hashtable)this.items.elementAt(index);
      FileItemView view = new FileItemView(null);
      view.markContentDirty();
      // A true result from bindPlurk means no view is returned for this index.
      if(view.bindPlurk(data)) {
         view = null;
      }

      return view;
   }

   public final void paint(Graphics g) {
      super.paint(g);
   }

   public final void onActivate() {
      super.onActivate();
   }

   public final void release() {
      super.release();
   }
}
