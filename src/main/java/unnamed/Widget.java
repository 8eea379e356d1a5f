/*
 * Base class of the drawable controls: each holds offsets relative to its parent, a size, an
 * anchor and optional handlers. computeBounds turns these into screen coordinates before painting.
 * Focus is tracked by number: setListener gives a widget a new serial from a static counter, and
 * the static focusedId names the current one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    private static int nextId = 0;      // 下一個可用編號
    public static int focusedId = 0;    // 當前焦點的編號
    public int serial;                  // 控制項編號，非零值表示有監聽器
    public Widget parent;               // 上層控制項
    public int offsetX;                 // 起始 x 座標（相對於上層）
    public int offsetY;                 // 起始 y 座標（相對於上層）
    public int width;                   // 控制項寬度
    public int height;                  // 控制項高度
    public int screenX;                 // 起始 x 座標（相對於螢幕）
    public int screenY;                 // 起始 y 座標（相對於螢幕）
    public int anchor;                  // 控制項定位（參照 javax.microedition.lcdui.Graphics 常數）
    public boolean visible;             // 可見狀態
    public boolean focusable;           // 焦點狀態
    public FocusManager state;        // 焦點管理器
    public boolean hasListener;         // 存在焦點監聽器
    public ButtonAction listener;     // 焦點監聽器
    public IncrementListener clickHandler;  // 點擊處理器
    public DecrementListener changeHandler; // 變更處理器

    // 建構子
    public Widget(Widget par) {
        parent = par;
        visible = true;
    }
    // 設定監聽器
    public final void setListener(ButtonAction li) {
        if (li == null) {
            hasListener = false;
            listener = null;
            // Widgets without a listener share serial 0, so they all count as current whenever
            // focusedId is 0.
            serial = 0;
        } else {
            hasListener = true;
            listener = li; 
            // Serials start at 1, and each non-null call, even on the same widget, takes the next
            // number.
            serial = ++nextId;
        }
    }
    // 設定點擊處理器
    public final void setClickHandler(IncrementListener ch) {
        clickHandler = ch;
    }
    // 設定變更處理器
    public final void setChangeHandler(DecrementListener ch) {
        changeHandler = ch;
    }
    // 繪出控制項
    public abstract void paint(Graphics g);
    // 檢查是否為焦點
    public final boolean isCurrent() {
        return serial == focusedId;
    }
    // 設為焦點項目
    public final void makeCurrent() {
        focusedId = serial;
    }
    // 設定當前編號
    public static void setFocusedId(int i) {
        focusedId = i;
    }
    // 計算螢幕座標
    public final void computeBounds() {
        screenX = offsetX;
        screenY = offsetY;
        // Only the direct parent's offsets are added, not the offsets of that parent's own parent.
        if (parent != null) {
            screenX += parent.offsetX;
            screenY += parent.offsetY;
        }
        if (anchor == 0) {
            return;
        }
        // 水平對齊
        if ((anchor & Graphics.LEFT) == 0) {
            if ((anchor & Graphics.HCENTER) != 0) {
                screenX -= width >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                screenX -= width;
            }
        }
        // 垂直對齊
        if ((anchor & Graphics.TOP) == 0) {
            if ((anchor & Graphics.VCENTER) != 0) {
                screenY -= height >> 1;
            } else if ((anchor & Graphics.BOTTOM) != 0 || (anchor & Graphics.BASELINE) != 0) {
                screenY -= height;
            }
        }
    }
    // 建立焦點管理器
    public final FocusManager createState() {
        state = new FocusManager();
        return state;
    }
    // 顯示時執行
    public void onActivate() {}
    // 釋放資源
    public void release() {
        // Only references are dropped; position, size, visibility and serial stay as they were.
        parent = null;
        listener = null;
        clickHandler = null;
        changeHandler = null;
        state = null;
    }
}
