package unnamed;

public final class PlurkMainMenu extends PlurkListScreen {

   public final void init() {
      super.init();
      this.ownerUid = ProfileStore.getInstance().ownUid;
      this.filter = null;
      this.alertType = null;
      this.setHeader("/title_myplurk.png");
   }

   public final void onPause() {
      super.onPause();
      this.menu.addButton("/menu_wupdate2.png", "/menu_wupdate.png", new ButtonAction() {
         public final void onItemSelected(Widget widget, int index) {
            PlurkMainMenu.this.setState(20);
         }
      });
      this.menu.addButton("/menu_wall2.png", "/menu_wall.png", new ButtonAction() {
         public final void onItemSelected(Widget widget, int index) {
            PlurkMainMenu.open((byte)1);
         }
      });
      this.menu.addButton("/menu_wprivate2.png", "/menu_wprivate.png", new ButtonAction() {
         public final void onItemSelected(Widget widget, int index) {
            PlurkMainMenu.open((byte)7);
         }
      });
      this.menu.addButton("/menu_wresponse2.png", "/menu_wresponse.png", new ButtonAction() {
         public final void onItemSelected(Widget widget, int index) {
            PlurkMainMenu.open((byte)8);
         }
      });
      this.menu.addButton("/menu_wnoread2.png", "/menu_wnoread.png", new ButtonAction() {
         public final void onItemSelected(Widget widget, int index) {
            PlurkMainMenu.open((byte)9);
         }
      });
   }

   public final void requestLoadOld() {
      NetworkClient.getInstance().send(this, "", this.firstPosted, this.ownerUid, this.filter, this.alertType);
   }
}
