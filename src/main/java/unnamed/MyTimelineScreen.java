/*
 * Timeline screen for the user's own posts. It is narrowed to the stored own uid and adds its own
 * menu buttons when paused.
 */
package unnamed;

public final class MyTimelineScreen extends PlurkListScreen {

   public final void init() {
      // The filters must be set after super.init(), or the parent's setup would overwrite them.
      super.init();
      this.filterType = ProfileStore.getInstance().ownUid;
      this.includeRead = null;
      this.includeOwn = null;
      this.setHeader("/title_myplurk.png");
   }

   public final void onPause() {
      // Each button adds a second and a first image, and its action either changes the screen
      // state or stores a different byte through setSavedByte.
      super.onPause();
      this.content.addItem("/menu_wupdate2.png", "/menu_wupdate.png", new ButtonAction() {
         public final void onAction(Widget widget, int index) {
            MyTimelineScreen.this.setState(20);
         }
      });
      this.content.addItem("/menu_wall2.png", "/menu_wall.png", new ButtonAction() {
         public final void onAction(Widget widget, int index) {
            MyTimelineScreen.setSavedByte((byte)1);
         }
      });
      this.content.addItem("/menu_wprivate2.png", "/menu_wprivate.png", new ButtonAction() {
         public final void onAction(Widget widget, int index) {
            MyTimelineScreen.setSavedByte((byte)7);
         }
      });
      this.content.addItem("/menu_wresponse2.png", "/menu_wresponse.png", new ButtonAction() {
         public final void onAction(Widget widget, int index) {
            MyTimelineScreen.setSavedByte((byte)8);
         }
      });
      this.content.addItem("/menu_wnoread2.png", "/menu_wnoread.png", new ButtonAction() {
         public final void onAction(Widget widget, int index) {
            MyTimelineScreen.setSavedByte((byte)9);
         }
      });
   }

   /**
    * Passes firstPosted, the oldest loaded position, together with the same filters used for this
    * screen.
    */
   public final void requestLoadOld() {
      NetworkClient.getInstance().loadNew(this, "", this.firstPosted, this.filterType, this.includeRead, this.includeOwn);
   }
}
