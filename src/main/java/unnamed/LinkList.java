package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class LinkList extends ScrollableList {
    private ImageView header;
    private static final int listWidth = (Display2.screenWidth * 3 / 4);            // 列表寬度

    public LinkList() {
        header = new ImageView(null);
        header.backgroundColor = 0x9FD9FE;
        header.setImagePath("/menu_rlinkto2.png");
        header.setAlign(17);
        header.width = listWidth;
        header.height += 5;
        header.offsetX = (Display2.screenWidth >> 1);
        header.offsetY = 10;
        offsetX = (Display2.screenWidth - listWidth) >> 1;
        offsetY = header.offsetY + (header.height >> 1);
        offset = header.height;
    }

    public final Widget getItemAt(int index) {
        Hashtable item = (Hashtable)items.elementAt(index);
        TextLabel v = new TextLabel(header) {
            public Hashtable data;
            public final void paint(Graphics g) {
                if (visible && !TextUtils.isBlank(text)) {
                    computeBounds();
                    if (fillColor >= 0) {
                        int color = g.getColor();
                        g.setColor(isCurrent() ? 0xFFFFC8 : fillColor);
                        g.setClip(screenX, screenY, width, height);
                        g.fillRect(screenX, screenY, width, height);
                        g.setColor(0x646464);
                        g.drawRect(screenX + 1, screenY + 1, width - 2, height - 2);
                        g.setColor(color);
                    }
                    for (int i = 0; i < lines.length; i++) {
                        drawText(g, lines[i], screenX, screenY + Display2.lineHeight * i, width, 0);
                    }
                }
            }
            public final void release() {
                data = null;
                super.release();
            }
            public final void setData(Hashtable data) {
                this.data = data;
                String text = (String)this.data.get("alt");
                if (TextUtils.isBlank(text)) {
                    text = (String)this.data.get("text");
                }
                if (TextUtils.isBlank(text)) {
                    text = "連結";
                }
                setText(text);
            }
        };
        v.setAlign(17);
        v.width = listWidth;
        v.autoWrap = false;
        v.fillColor = 0xFFFFFF;
        v.setData(item);
        v.height = Math.max(v.height, Display2.rowHeight);
        return v;
    }

    public final void paint(Graphics g) {
        header.paint(g);
        super.paint(g);
    }

    public final void onActivate() {
        header.onActivate();
        super.onActivate();
    }

    public final void release() {
        header.release();
        header = null;
        super.release();
    }
}
