/*
 * Shows a profile header: an avatar with three text lines to its right for the name, the gender
 * and age, and the karma, over a background image sized to the panel. The constructor sizes and
 * centres the panel first, then places each label one font height plus one pixel below the
 * previous one. bindProfile fills the avatar and labels from a profile Hashtable; paint,
 * onActivate and release pass on to those four children explicitly.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class HeaderPanel extends LayoutContainer {
   private ProfileImage avatar;
   private TextLabel nameLabel;
   private TextLabel genderLabel;
   private TextLabel karmaLabel;

   public HeaderPanel() {
      super(null, (byte)0, (byte)3);
      this.initLayout();
      this.avatar = new ProfileImage(this);
      this.nameLabel = new TextLabel(this);
      this.nameLabel.textColor = 0;
      // The name column starts 5 pixels right of the avatar, so the avatar must be created before
      // this line reads its width.
      this.nameLabel.offsetX += this.avatar.width + 5;
      this.nameLabel.offsetY = 2;
      this.genderLabel = new TextLabel(this);
      this.genderLabel.textColor = 8289918;
      this.genderLabel.offsetX = this.nameLabel.offsetX;
      this.genderLabel.offsetY = this.nameLabel.offsetY + Display2.fontHeight + 1;
      this.karmaLabel = new TextLabel(this);
      this.karmaLabel.textColor = 686257;
      this.karmaLabel.offsetX = this.genderLabel.offsetX;
      this.karmaLabel.offsetY = this.genderLabel.offsetY + Display2.fontHeight + 1;
   }

   private void initLayout() {
      // Three text rows plus 6 pixels of spacing.
      this.height = Display2.fontHeight * 3 + 6;
      // Width is 90% of the screen, capped at 300.
      this.width = Math.min(300, Display2.screenWidth * 90 / 100);
      // Subtraction binds tighter than the shift, so this halves the spare width, e.g. a 240
      // screen gives width 216 and offsetX 12.
      this.offsetX = Display2.screenWidth - this.width >> 1;
      this.offsetY = 0;
      ImageView background = new ImageView(null);
      this.addChild(background);
      background.setColorAndSize(16777215, this.width, this.height);
      background.offsetX = this.offsetX;
      background.offsetY = this.offsetY;
   }

   public final void bindProfile(Hashtable profile) {
      String avatarUrl = (String)profile.get("profile_url");
      this.avatar.setUrl(avatarUrl);
      String displayName = (String)profile.get("display_name");
      this.nameLabel.setText(displayName);
      String gender = (String)profile.get("gender_text");
      String age = (String)profile.get("age_text");
      // String concatenation turns a missing gender or age into the text null instead of failing.
      this.genderLabel.setText("" + gender + " " + age);
      String karma = (String)profile.get("karma");
      this.karmaLabel.setText("Karma: " + karma);
   }

   public final void paint(Graphics g) {
      super.paint(g);
      this.avatar.paint(g);
      this.nameLabel.paint(g);
      this.genderLabel.paint(g);
      this.karmaLabel.paint(g);
   }

   public final void onActivate() {
      this.avatar.onActivate();
      super.onActivate();
   }

   /**
    * Each child is nulled once released, so bindProfile, paint and onActivate cannot be called
    * after this.
    */
   public final void release() {
      this.avatar.release();
      this.avatar = null;
      this.nameLabel.release();
      this.nameLabel = null;
      this.genderLabel.release();
      this.genderLabel = null;
      this.karmaLabel.release();
      this.karmaLabel = null;
      super.release();
   }
}
