/*
 * Renders one row of a friend or group list: a checkbox image to its left, a picture, a name line
 * and a grey second line. loadGroup or loadProfile fills the labels from a Hashtable and then
 * calls layoutItems, which sizes the card and positions the children. paint clears the card, draws
 * the optional background image and the children, then a divider along the top edge. The static
 * topOffset and rowHeight are shared by every card and are taken from the first setLabel call, so
 * setLabel has to run before layoutItems for the card to leave room for the checkbox.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FriendCard extends IconItem {

    /**
     * Used as the card width in layoutItems: the screen width less 57 pixels.
     */
    public static final int    CARD_PADDING    = Display2.screenWidth - 57;
    
    /**
     * Shared by all cards: the checkbox width from the first setLabel call. layoutItems shifts the
     * card right by this plus 5.
     */
    public static int topOffset;
    public static int rowHeight;
    
    public ImageView           checkbox;
    public ProfileImage        icon;
    public TextLabel           nameLabel;
    public TextLabel           countLabel;
    
    public FriendCard(Widget parent) {
        super(parent);
        this.selectedIcon = "/checkbox_on_background.png";
        this.imagePath = "/checkbox_off_background.png";
        
        checkbox = new ImageView(this);
        icon = new ProfileImage(this);
        nameLabel = new TextLabel(this);
        countLabel = new TextLabel(this);
    };
    
    // sets the checkbox image and places the checkbox left of the card
    public final void setLabel(String path) {
        if (TextUtils.isBlank(path)) {
            checkbox.visible = false;
        } else {
            checkbox.setImagePath(path);
        }
        
        // Only the first call sets these statics, so a later checkbox image of a different size
        // does not change them.
        if (topOffset == 0)             topOffset = checkbox.width;
        if (rowHeight == 0)             rowHeight = checkbox.height;
        // The negative offset puts the checkbox in the gap that layoutItems opens: a 20-pixel
        // checkbox gives the card offsetX 25 and the checkbox -25.
        checkbox.offsetX = -topOffset - 5;
    }
    
    public final void loadGroup(Hashtable data) {
        String str;
        
        icon.setImagePath("/friend_grouppic.png");
        // A blank name clears visible, so paint skips the background image and layoutItems moves
        // the icon in to 3. A placeholder string is shown instead of the name.
        if (TextUtils.isBlank(str = (String) data.get("group_name"))) {
            visible = false;
            str = "無資料";
        }
        nameLabel.setText(str);
        
        str = (String) data.get("friends_count");
        
        countLabel.setText(str);
        layoutItems();
    }
    
    public final void loadProfile(Hashtable data) {
        String path;
        String str;

        path = (String) data.get("profile_url");
        icon.setUrl(path);

        if (TextUtils.isBlank(str = (String) data.get("display_name"))) {
            visible = false;
            str = "無資料";
        }
        nameLabel.setText(str);

        path = (String) data.get("gender_text");
        str = (String) data.get("age_text");
        // Missing gender or age becomes empty text, so the line reads, for example, "M " rather
        // than containing "null".
        if (path == null) {
            path = "";
        }
        if (str == null) {
            str = "";
        }
        StringBuffer buffer = new StringBuffer(2);
        buffer.append(path).append(" ").append(str);
        countLabel.setText(buffer.toString());
        layoutItems();
    }
    
    public void layoutItems() {
        // Fixes the height at 50, which the vertical centring below depends on.
        setColorAndSize(0xffffc8, CARD_PADDING, 50);
        offsetX = topOffset + 5;
        if (visible) {
            icon.offsetX = 35;
        } else {
            icon.offsetX = 3;
        }
        // A 40-pixel icon in the 50-pixel card gives offsetY (50 - 40) >> 1 = 5.
        icon.offsetY = ((height - icon.height) >> 1);
        
        nameLabel.textColor = 0;
        nameLabel.offsetX = icon.offsetX + icon.width + 5;
        // Centres two text lines: with fontHeight 16 this gives (50 - 32) >> 1 = 9, and countLabel
        // then sits at 9 + 16 + 1 = 26.
        nameLabel.offsetY = (height - (Display2.fontHeight << 1)) >> 1;
        
        countLabel.textColor = 0x7e7e7e;
        countLabel.offsetX = nameLabel.offsetX;
        countLabel.offsetY = nameLabel.offsetY + Display2.fontHeight + 1;
    }

    public final void paint(Graphics g) {
        // make sure the line always on top of child widgets.
        int oldColor = g.getColor(), x = screenX, y = screenY, w = width, h = height;
        // Clears the card area first, using backgroundColor while the card is current and white
        // otherwise.
        g.setColor(isCurrent() ? backgroundColor : 0xffffff);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
        
        // The background image below uses screenX and screenY as read after computeBounds. The
        // fill and the divider use the x and y captured before it.
        computeBounds();
        if (visible) {
            // draw background
            Image bg;
            String path = focusable ? selectedIcon : imagePath;
            if (!isCurrent()) {
                // The "+" prefix selects a different cache key for a card that is not current.
                path = "+" + path;
            }
            if ((bg = ImageCache.getInstance().getImage(path)) != null) {
                drawImageClipped(g, bg, screenX, screenY, width, height, 0);
            }
        }

        checkbox.paint(g);
        
        icon.paint(g);
        nameLabel.paint(g);
        countLabel.paint(g);
        
        g.setColor(0x646464);
        // The clip is reset to the card rectangle before the divider is drawn, since child
        // painting may have changed it.
        g.setClip(x, y, w, h);
        g.drawLine(x, y, x + w, y);
        
        g.setColor(oldColor);
    }

    public final void onActivate() {
        // Forwards activation to the checkbox and the icon only; the labels are not activated.
        checkbox.onActivate();
        icon.onActivate();
        super.onActivate();
    }

    public final void release() {
        // Every child field is nulled after release, so the card must not be loaded, laid out or
        // painted afterwards.
        checkbox.release();
        checkbox = null;
        icon.release();
        icon = null;
        nameLabel.release();
        nameLabel = null;
        countLabel.release();
        countLabel = null;
        super.release();
    }

}
