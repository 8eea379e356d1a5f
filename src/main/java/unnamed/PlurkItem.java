/*
 * Draws one plurk as a list row. bindPlurk reads the plurk Hashtable and its owner's profile from
 * ProfileStore and fills the avatar, an optional private badge, the name, a qualifier badge, the
 * HTML content, the reply label and the time label. layoutChildren then positions these left to
 * right and top to bottom and derives the row height. bindContent re-lays out only the content and
 * the labels below it, and markContentDirty makes that pass recompute the content width. paint
 * fills the background, draws every child and adds a grey separator across the top.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PlurkItem extends SelectableItem {
    public boolean bindPlurk(Hashtable plurk) {
        // Starts as a full-screen-wide row three font heights tall, before the real height is
        // computed.
        setColorAndSize(0xffffc8, screenWidth, headerHeight);

        final String ownerId = (String) plurk.get("owner_id");
        Hashtable profile = ProfileStore.getInstance().getProfile(ownerId);
        // Returns true when the owner's profile is unknown and leaves the row unbound. It returns
        // false after a full bind.
        if (profile == null)
            return true;

        // Rows carrying the "reponse_id" key are white. Others are white when is_unread is missing
        // or "1", and grey 0xd0d0d0 otherwise.
        if (plurk.containsKey("reponse_id")) {
            bgColor = 0xffffff;
        } else {
            String unreadString = (String) plurk.get("is_unread");
            if (unreadString == null || "1".equals(unreadString))
                bgColor = 0xffffff;
            else
                bgColor = 0xd0d0d0;
        }

        String bigAvatar = (String) profile.get("profile_url");
        avatar.setUrl(bigAvatar);

        String plurkType = (String) plurk.get("plurk_type");
        // plurk_type "1" or "3" adds a badge pinned inside the avatar's bottom-right corner. For
        // an avatar at x 0 and 48 wide with a 12-wide icon, the badge sits at x 36.
        if ("1".equals(plurkType) || "3".equals(plurkType)) {
            privateIcon = new ImageView(this);
            privateIcon.setImagePath("/plurk_private.png");
            privateIcon.offsetX = avatar.offsetX + avatar.width - privateIcon.width;
            privateIcon.offsetY = avatar.offsetY + avatar.height - privateIcon.height;
        }

        String displayName = (String) profile.get("display_name");
        nameLabel.setText(displayName);

        String qualifier = (String) plurk.get("qualifier");
        Hashtable translation = ProfileOptions.findQualifierByName(qualifier);
        String qualifierText = (String) translation.get("Qualifier_Translated");

        String backgroundHex = (String) translation.get("Qualifier_Background");
        qualifierLabel.setText(qualifierText);
        // The qualifier's background colour arrives as a hex string parsed base 16; for example,
        // "ff8800" gives 0xff8800.
        qualifierLabel.bgColor = Integer.valueOf(backgroundHex, 16);

        bindContent(plurk);
        String replier = (String) plurk.get("reply");
        if (TextUtils.isBlank(replier))
            replyLabel.visible = false;
        else
            replyLabel.setText(replier);
        String posteddaybefore = (String) plurk.get("posteddaybefore");
        timeLabel.setText(posteddaybefore);
        layoutChildren();
        return false;
    }

    public final void markContentDirty() {
        // A cleared wrapText makes the next bindContent set the content width to the row width
        // minus the avatar width.
        contentBox.wrapText = false;
    }

    public void bindContent(Hashtable plurk) {
        if (!contentBox.wrapText)
            contentBox.width = width - avatar.width;

        Vector sentence = (Vector) plurk.get("content_display");
        contentBox.buildContent(sentence);
        contentBox.layoutChildren();

        replyLabel.textColor = 0x7e7e7e;
        replyLabel.offsetX = contentBox.offsetX;
        replyLabel.offsetY = contentBox.offsetY + contentBox.height;

        timeLabel.textColor = 0x7e7e7e;
        timeLabel.offsetX = replyLabel.offsetX + replyLabel.width + 2;
        timeLabel.offsetY = replyLabel.offsetY;

        // The row is as tall as the avatar or the stacked name, content and reply heights,
        // whichever is larger. For example, avatar 48 and 16 + 32 + 16 give 64.
        height = Math.max(avatar.height, nameLabel.height + contentBox.height + replyLabel.height);
    }

    /**
     * Order matters: the name width places the qualifier, the content height places the reply
     * label, and the reply width places the time label.
     */
    private void layoutChildren() {
        offsetX = 0;

        avatar.offsetX = 0;
        avatar.offsetY = 1;

        nameLabel.textColor = 0x0a78b1;
        nameLabel.offsetX = avatar.offsetX + avatar.width + 2;
        nameLabel.offsetY = avatar.offsetY;

        qualifierLabel.textColor = 0xffffff;
        qualifierLabel.offsetX = nameLabel.offsetX + nameLabel.width + 2;
        qualifierLabel.offsetY = nameLabel.offsetY;

        contentBox.offsetX = nameLabel.offsetX;
        // Content starts one font height below the name row.
        contentBox.offsetY = nameLabel.offsetY + Display2.fontHeight;
        contentBox.layoutChildren();

        replyLabel.textColor = 0x7e7e7e;
        replyLabel.offsetX = contentBox.offsetX;
        replyLabel.offsetY = contentBox.offsetY + contentBox.height;

        timeLabel.textColor = 0x7e7e7e;
        timeLabel.offsetX = replyLabel.offsetX + replyLabel.width + 2;
        timeLabel.offsetY = replyLabel.offsetY;

        // This pass adds 2 px under the avatar and uses the time label's height where bindContent
        // uses the reply label's height.
        height = Math.max(avatar.height + 2, nameLabel.height + contentBox.height + timeLabel.height);
    }

    public void paint(Graphics g) {
        if (visible) {
            int oldColor = g.getColor();
            int x = screenX;
            int y = screenY;
            int w = width;
            int h = height;

            g.setColor(bgColor);
            g.setClip(x, y, w, h);
            g.fillRect(x, y, w, h);

            // Drawing order is background, then the superclass (selection and icon), then the
            // children, then the separator.
            super.paint(g);
            avatar.paint(g);
            if (privateIcon != null) {
                privateIcon.paint(g);
            }
            nameLabel.paint(g);
            qualifierLabel.paint(g);
            contentBox.paint(g);
            replyLabel.paint(g);
            timeLabel.paint(g);

            g.setColor(0x646464);
            // The clip is set again to the row bounds before drawing the top separator. The
            // original colour is restored, but the clip is not.
            g.setClip(x, y, w, h);
            g.drawLine(x, y, x + w, y);

            g.setColor(oldColor);
        }
    }

    public void onActivate() {
        avatar.onActivate();
        contentBox.onActivate();
        super.onActivate();
    }

    public void release() {
        avatar.release();
        avatar = null;
        // privateIcon exists only for private plurk types, so it alone is null-checked.
        if (privateIcon != null) {
            privateIcon.release();
            privateIcon = null;
        }
        nameLabel.release();
        nameLabel = null;
        qualifierLabel.release();
        qualifierLabel = null;
        contentBox.release();
        contentBox = null;
        replyLabel.release();
        replyLabel = null;
        timeLabel.release();
        timeLabel = null;
        super.release();
    }


    /**
     * Captured from Display2 once, when this class is initialised.
     */
    public static final int  screenWidth = Display2.screenWidth;
    public static final int  headerHeight = Display2.fontHeight * 3;


    public PlurkItem(Widget parent) {
        super(parent);
        bgColor = 0xffffff;

        avatar = new ProfileImage(this);

        nameLabel = new TextLabel(this);

        // The qualifier badge computes its bounds, then draws each wrapped line at fontHeight
        // spacing over a background box 1 px larger on every side.
        qualifierLabel = new TextLabel(this) {
            public final void paint(Graphics g) {
                if (visible && !TextUtils.isBlank(text)) {
                    computeBounds();
                    int x = screenX;
                    int y = screenY;
                    int w = width;
                    int h = Display2.fontHeight;

                    for (int i = 0; i < lines.length; i++) {
                        y = screenY + (Display2.fontHeight * i);
                        fillBackground(g, x - 1, y - 1, w + 2, h + 2);
                        drawLine(g, lines[i], x, y, w, 0);
                    }
                }
            }
        };

        contentBox = new HtmlContainer(this);
        contentBox.textColor = 0x000000;
        contentBox.linkColor = 0x0000ff;

        replyLabel = new TextLabel(this);

        timeLabel = new TextLabel(this);
    }

    public int       bgColor;

    public ProfileImage      avatar;
    public  ImageView         privateIcon;

    public  TextLabel         nameLabel;
    public  TextLabel         qualifierLabel;

    public  HtmlContainer      contentBox;

    public  TextLabel         replyLabel;
    public  TextLabel         timeLabel;
}
