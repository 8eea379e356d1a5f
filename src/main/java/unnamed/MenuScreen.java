/*
 * Base class for menu screens. It drives a byte state machine through updateState, setState and
 * the reply callbacks, paints the shared frame (header bar, tab mark, buttons, spinner and toast)
 * and routes option-bar keys. States 100 to 111 sync groups, group members, friends and follows in
 * turn, page friends and follows by the count already received, and then save the profile store.
 * States 124 and 123 bring back text from the input box opened by open. The dialog, its target
 * label, the toast, the waiting flag and the spinner timing are static, so every screen shares
 * them.
 */
package unnamed;

import com.obtario.plurk.core.ZenithMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuScreen implements ItemListener {
    public boolean hasHeader = false;        // 是否顯示表頭圖片
    public boolean hasOptionBar = false;     // 是否顯示操作列
    public boolean hasBackButton = false;    // 是否顯示返回按鈕
    public boolean hasSureButton = false;    // 是否顯示確定按鈕
    public boolean inProgress = false;       // 是否正在顯示選單內容
    public boolean showingSpinner = false;   // 是否顯示動畫
    public boolean backIsClose = false;      // 是否將返回按鈕轉為關閉
    public byte markIndex;                   // 標記的索引值
    /**
     * The state is held as a byte, so every value passed to setState must fit in -128..127; the
     * codes used here run up to 124.
     */
    public byte state;                       // 目前狀態
    public byte savedState;                  // 上次的狀態
    public int headerHeight;                 // 表頭高度
    public int footerHeight;                 // 表尾高度
    public int contentHeight;                // 內容高度
    public PopupMenu content;    // 內容容器
    public static ImageCache imageLoader = ImageCache.getInstance(); // 圖片載入器
    public static Byte savedByte;            // 共享的資料
    private static boolean waiting = false;         // 等待中
    private static TextInputBox dialog = null;     // 輸入框
    private static TextLabel inputTarget;        // 接收輸入結果的欄位
    private static int spinnerSize = 10;                    // 動畫大小
    private static int spinnerX = (Display2.screenWidth - spinnerSize) / 2; // 動畫 x 座標
    private static int spinnerY = Display2.screenHeight / 2;           // 動畫 y 座標
    /**
     * spinnerPhase cycles 0..3 at most once per 1200 ms and darkens the red channel, while
     * spinnerTick is bumped on each painted frame so the brightest dot moves around the ring.
     */
    private static long spinnerNextTime;                    // 動畫下次時間
    private static int spinnerPhase;                        // 動畫階段
    private static int spinnerTick;                   // 滴答次數
    private static ToastLabel overlay;     // 訊息遮罩
    /**
     * Holds group names still waiting for a member fetch; the group reply in state 101 fills it
     * and state 103 drains it one name per pass.
     */
    private Vector pendingItems;                 // 待同步的群組
    private String currentItem;                    // 當前項目
    /**
     * Counts the friends or follows received so far and is sent as the paging offset of the next
     * request.
     */
    private int syncedCount;                          // 同步數量

    private static String getDialogText() {
        if (dialog == null) {
            return "";
        }
        String s = dialog.getInputText();
        
        // Blank input becomes "", and with no dialog the result is also "".
        s = TextUtils.isBlank(s) ? "" : s;
        return s;
    }

    // 顯示輸入框
    public final void open(TextLabel tb, String title, int m) {
        // Saves the current state so resumeAfterDialog can restore it; state 124 makes the next
        // updateState step to 123, and the one after copies the text back.
        inputTarget = tb;
        dialog = new TextInputBox(title, tb.text, m);
        savedState = state;
        state = (byte) 124;
        setWaiting(true);
    }
    // 從對話框中恢復
    public final void resumeAfterDialog() {
        String s = getDialogText();
        // Requires open to have set inputTarget first.
        inputTarget.setText(s);
        setState(savedState);
    }
    // 初始化
    public abstract void init();
    // 開始時執行
    public abstract void onStart();
    // 暫停時執行
    public abstract void onPause();
    // 更新時執行
    public abstract void onUpdate();
    // 處理事件
    public abstract boolean handleEvent(int key, boolean longPress);
    // 是否正在載入中
    public boolean isLoading() {
        return false;
    }
    // 關閉內容容器
    public final void closeContent() {
        inProgress = false;
        // content is nulled, so it must be set again before key -1000 can reopen the menu, because
        // that branch dereferences it.
        content.release();
        content = null;
    }
    // 處理按鍵
    public final boolean handleKey(int key) {
        if (hasOptionBar) {
            // While the menu is open, every key is consumed and returns true, even keys that are
            // not handled.
            if (inProgress) {
                if (key == -2000) {
                    closeContent();
                    setState(1);
                } else if (key == 1) {
                    content.state.previousVisible();
                } else if (key == 6) {
                    content.state.nextVisible();
                } else if (key == 8) {
                    // The selection must run before closeContent, which releases and nulls
                    // content.
                    content.state.invokeSelect();
                    closeContent();
                }
                return true;
            } else if (key == -1000) {
                // Opening the menu pauses the screen and focuses the first entry, and state 122
                // makes the back button a plain back button.
                onPause();
                content.state.focusFirst();
                setState(122);
                inProgress = true;
                return true;
            }
        }
        // The program shuts down only when the back button is shown as a close button.
        if ((hasBackButton) && (backIsClose) && (key == -2000)) {
            ZenithMIDlet.shutdown();
            return true;
        }
        return false;
    }
    // 更新表頭與表尾高度
    public final void updateLayout() {
        // Heights are read once from the images and kept; a value of zero or less triggers a
        // reload.
        if (headerHeight <= 0) {
            headerHeight = imageLoader.getImage("/menudw.png", false).getHeight();
        }
        if (footerHeight <= 0) {
            footerHeight = imageLoader.getImage("/menu_sure.png", false).getHeight();
        }
        // Example: a 320-pixel screen with a 40-pixel header shown and any footer button using a
        // 30-pixel footer gives 320-40-30 = 250.
        contentHeight = Display2.screenHeight - (hasHeader ? headerHeight : 0) - (hasSureButton || hasOptionBar || hasBackButton ? footerHeight : 0);
    }
    // 更新狀態
    public final boolean updateState() {
        // Only states 0, 123 and 124 return true; the sync steps and unknown states return false.
        // On the first pass, init and onStart run, then the state moves to 1 unless isLoading
        // reports true.
        if (state == 0) {
            init();
            onStart();
            if (!isLoading()) {
                setState(1);
            }
            return true;
        } else if (state == 123) {
            resumeAfterDialog();
            return true;
        } else if (state == 124) {
            setState(123);
            return true;
        } else if (state == 100) {
            // Each request is followed by a waiting state (101, 104, 107 or 110) that updateState
            // has no branch for, so only the reply callbacks leave it.
            NetworkClient.getInstance().requestGroups(this);
            setState(101);
        } else if (state == 102) {
            // With no stored groups, the member fetch is skipped and sync goes straight to
            // friends.
            if (ProfileStore.getInstance().getGroupCount() > 0) {
                setState(103);
            } else {
                setState(105);
            }
        } else if (state == 103) {
            // Groups are taken one per pass: with groups A and B, state 103 requests A, the reply
            // returns to 103, B is requested, and then the empty queue leads to 105.
            if (pendingItems.size() > 0) {
                currentItem = (String)pendingItems.elementAt(0);
                pendingItems.removeElementAt(0);
                NetworkClient.getInstance().requestGroupMembers(this, currentItem);
                setState(104);
            } else {
                currentItem = null;
                pendingItems = null;
                setState(105);
            }
        } else if (state == 105) {
            ProfileStore.getInstance().clearFriends();
            showMessage("同步朋友資料", true);
            setState(106);
        } else if (state == 106) {
            String id = ProfileStore.getInstance().ownUid;
            // syncedCount is the offset, so after a first reply of 10 uids the next request sends
            // "10".
            NetworkClient.getInstance().requestFriends(this, id, String.valueOf(syncedCount));
            setState(107);
        } else if (state == 108) {
            // Follow paging restarts at zero, and friends and follows are each cleared before
            // their first page, so a full sync replaces the old lists.
            syncedCount = 0;
            ProfileStore.getInstance().clearFollows();
            showMessage("同步追蹤資料", true);
            setState(109);
        } else if (state == 109) {
            NetworkClient.getInstance().requestFollowing(this, String.valueOf(syncedCount));
            setState(110);
        } else if (state == 111) {
            // Saves everything and returns to state 1 unless a subclass reports that it is
            // loading.
            ProfileStore.getInstance().save();
            syncedCount = 0;
            if (!isLoading()) {
                setState(1);
            }
        } else {
            return false;
        }
        return false;
    }
    // 繪製背景
    public final void drawBackground(Graphics g) {
        Image bgImg = imageLoader.getImage("/bg.png");
        g.translate(0, 0);
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.drawImage(bgImg, 0, 0, 0);
        if (hasHeader) {
            // This shift is undone by the translate(0, -headerHeight) in paintFrame, so paintFrame
            // must follow drawBackground on the same Graphics.
            g.translate(0, headerHeight);
        }
    }
    // 繪出內容
    public abstract void paint(Graphics g);

    // 繪製框架
    public final void paintFrame(Graphics g) {
        if (hasHeader) {
            g.translate(0, -headerHeight);
            Image header = imageLoader.getImage("/menudw.png");
            g.setClip(0, 0, Display2.screenWidth, header.getHeight());
            g.drawImage(header, 0, 0, 0);
            // hSlot is an eighth of the header image width and vSlot half its height; the mark is
            // centered at quarter-screen steps, so a 240-pixel screen and header with markIndex 2
            // gives x = 120+30 = 150.
            int hSlot = header.getWidth() >> 3;
            int vSlot = header.getHeight() >> 1;
            if (markIndex >= 0 && markIndex <= 4) {
                Image mark = imageLoader.getImage("/menudw_mark.png");
                g.drawImage(mark, markIndex * (Display2.screenWidth >> 2) + hSlot, vSlot, 3);
            }
        }
        if (inProgress && content != null) {
            content.paint(g);
        }
        if (hasOptionBar && !inProgress) {
            Image menu = imageLoader.getImage("/menu_option.png");
            g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            // Anchors 36, 33 and 40 pin the option bar bottom-left, the sure button bottom-center
            // and the back button bottom-right.
            g.drawImage(menu, 0, Display2.screenHeight, 36);
        }
        if (hasSureButton) {
            Image sure = imageLoader.getImage("/menu_sure.png");
            g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            g.drawImage(sure, Display2.screenWidth >> 1, Display2.screenHeight, 33);
        }
        if (hasBackButton) {
            Image back = null;
            if (backIsClose) {
                back = imageLoader.getImage("/menu_close.png");
            } else {
                back = imageLoader.getImage("/menu_back.png");
            }
            g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            g.drawImage(back, Display2.screenWidth, Display2.screenHeight, 40);
        }
        if (showingSpinner) {
            drawSpinner(g, spinnerX, spinnerY, spinnerSize, spinnerTick++);
        }
        if (overlay != null) {
            // A toast that has hidden itself is released on the next frame, so the next
            // showMessage builds a new one.
            if (overlay.visible) {
                // The toast is repositioned just above the footer on every frame.
                overlay.offsetY = Display2.screenHeight - footerHeight - Display2.fontHeight;
                overlay.paint(g);
            } else {
                overlay.release();
                overlay = null;
            }
        }
    }

    public int[] getIndexBuffer() {
        return new int[1];
    }

    public static boolean isWaiting() {
        return waiting;
    }

    public static void setWaiting(boolean vl) {
        waiting = vl;
    }

    public static TextInputBox getDialog() {
        return dialog;
    }

    public void setState(int i) {
        // Beyond storing the value, states 100 to 111 turn the spinner on, 100 also shows the
        // group message, and 122 shows the back button as back rather than close.
        state = (byte)i;
        switch (state) {
            case 100:
                showMessage("同步群組資料", true);
                showingSpinner = true;
                break;
            case 101:
            case 102:
            case 103:
            case 104:
                showingSpinner = true;
                break;
            case 105:
                showingSpinner = true;
                break;

            case 106:
            case 107:
                showingSpinner = true;
                break;

            case 108:
            case 109:
            case 110:
                showingSpinner = true;
                break;

            case 111:
                showingSpinner = true;
                break;

            case 122:
                hasBackButton = true;
                backIsClose = false;
                break;
        }
    }

    public static Byte getSavedByte() {
        return savedByte;
    }
    public static void setSavedByte(byte b) {
        // The byte is boxed so that null can mean nothing is saved.
        savedByte = new Byte(b);
    }
    public static void clearSavedByte() {
        savedByte = null;
    }
    public void onItemClicked(Response result) {
        // The current state tells which sync request this reply answers; replies that arrive in
        // any other state are ignored.
        if (state == 101) {
            pendingItems = result.getArray("get_array");
            ProfileStore.getInstance().setGroupNames(pendingItems);
            setState(102);
        } else if (state == 104) {
            // A blank current group drops its members but still moves on to the next group.
            if (!TextUtils.isBlank(currentItem)) {
                Vector uids = result.getObjectArray("get_array");
                ProfileStore.getInstance().addToGroup(currentItem, uids);
            }
            setState(103);
        } else if (state == 107) {
            Vector uids = result.getObjectArray("get_array");
            // A non-empty page is stored and the request repeats at the next offset, while a null
            // or empty page ends that list.
            if (uids != null && !uids.isEmpty()) {
                syncedCount += uids.size();
                ProfileStore.getInstance().addFriends(uids);
                setState(106);
            } else {
                setState(108);
            }
        } else if (state == 110) {
            Vector uids = result.getObjectArray("get_array");
            if (uids != null && !uids.isEmpty()) {
                syncedCount += uids.size();
                ProfileStore.getInstance().addFollows(uids);
                setState(109);
            } else {
                setState(111);
            }
        }
    }
    public void onItemChanged(Response result) {
        // This reply path skips the rest of the current step: groups or members go on to friends
        // (105), friends to follows (108) and follows to the save (111).
        if (state == 101) {
            setState(105);
        } else if (state == 104) {
            setState(105);
        } else if (state == 107) {
            setState(108);
        } else if (state == 110) {
            setState(111);
        }
    }
    public final void onItemRemoved(Response result) {
        showErrorDialog(result, "登入失敗");
        // After the error toast, the logout event is stored in the shared saved byte.
        setSavedByte(SceneManager.EVENT_POST_LOGOUT);
    }
    // 顯示訊息
    public final void showMessage(String msg, boolean persist) {
        // One toast is shared by all screens, so a second message replaces the text of the first.
        if (overlay == null) {
            overlay = new ToastLabel(null);
        }
        overlay.offsetY = Display2.screenHeight - footerHeight - Display2.fontHeight;
        overlay.setText(msg);
        overlay.setLongDisplay(persist);
    }
    // 隱藏訊息
    public static void hideMessage() {
        if (overlay != null) {
            overlay.release();
        }
        overlay = null;
    }
    // 顯示錯誤對話框
    public final void showErrorDialog(Response result, String title) {
        String message = title;
        String details = result.getString("error_text");

        // Both title and details present gives "title|(details)", only one present shows that one,
        // and both blank shows nothing.
        if (TextUtils.isBlank(details)) {
            if (TextUtils.isBlank(message)) {
                return;
            }
        } else if (TextUtils.isBlank(message)) {
            message = details;
        } else {
            message = new StringBuffer(String.valueOf(message)).append("|(").append(details).append(")").toString();
        }
        showMessage(message, true);
    }
    private static void drawSpinner(Graphics g, int x, int y, int size, int tick) {
        int itr = 8;
        // Draws eight dots on a ring: itr counts down from 7, and each case moves by size or
        // size/2 with the moves summing to zero, so with size 10 the first dot sits at (x+10, y-5)
        // and the last one at (x, y).
        while (--itr >= 0) {
            switch (itr) {
                case 0:
                    x += size;
                    y += size >> 1;
                    break;
                case 1:
                    x += size >> 1;
                    y += size;
                    break;
                case 2:
                    x -= size >> 1;
                    y += size;
                    break;
                case 3:
                    x -= size;
                    y += size >> 1;
                    break;
                case 4:
                    x -= size;
                    y -= size >> 1;
                    break;
                case 5:
                    x -= size >> 1;
                    y -= size;
                    break;
                case 6:
                    x += size >> 1;
                    y -= size;
                    break;
                case 7:
                    x += size;
                    y -= size >> 1;
                    break;
                default:
                    break;
            }
            tick = (tick + 1) % 8;
            // tick takes each of the eight values once per call, so colors run from 245 down to
            // 70; tick 7 gives 70, and phase 2 lowers red to max(0, 70-60) = 10.
            int color = 245 - 25 * tick;
            int red = Math.max(0, color - spinnerPhase * 30);
            int green = Math.max(0, color);
            int blue = 255;
            g.setColor(red, green, blue);
            if (tick != 7) {
                g.setClip(x, y, size, size);
                g.fillArc(x, y, size, size, 0, 360);
            } else {
                // The tick-7 dot is drawn two pixels larger, and only there may spinnerPhase
                // advance, at most once per 1200 ms.
                g.setClip(x - 1, y - 1, size + 2, size + 2);
                g.fillArc(x - 1, y - 1, size + 2, size + 2, 0, 360);
                if (System.currentTimeMillis() > spinnerNextTime) {
                    spinnerPhase = (spinnerPhase + 1) % 4;
                    spinnerNextTime = System.currentTimeMillis() + 1200L;
                }
            }
        }
    }
    // 開啟好友列表
    public final void openList(FriendListPanel fs, boolean includeMyself, boolean includeGroups, boolean includeFriends, boolean includeFollows, Vector filter) {
        fs.setOptions(includeMyself, includeGroups, includeFriends, includeFollows, filter);
        fs.setCategory(null);
        setListHandler(fs);
    }
    // 開啟朋友列表
    public final void openFriendList(FriendListPanel fs, boolean includeMyself, boolean includeGroups, boolean includeFriends, boolean includeFollows, Vector filter) {
        fs.setOptions(includeMyself, includeGroups, includeFriends, includeFollows, filter);
        // Differs from openList and openMemberList only in the "friend" category; those two pass
        // null.
        fs.setCategory("friend");
        setListHandler(fs);
    }
    // 開啟成員列表
    public final void openMemberList(FriendListPanel fs, boolean includeMyself, boolean includeGroups, boolean includeFriends, boolean includeFollows, Vector filter) {
        fs.setOptions(includeMyself, includeGroups, includeFriends, includeFollows, filter);
        fs.setCategory(null);
        setListHandler(fs);
    }
    // 設定列表處理
    public final void setListHandler(FriendListPanel fs) {
        // Uses the current contentHeight, so updateLayout should run first; selections go to
        // onItemSelected, which does nothing unless overridden.
        fs.setItems(null, contentHeight, new ButtonAction() {
            public final void onAction(Widget widget, int index) {
                onItemSelected(widget, index);
            }
        });
    }

    public void onItemSelected(Widget widget, int index) {
    }
    public void onLeave() {}
    public void reset() {
        // State 0 makes the next updateState run init and onStart again.
        state = (byte)0;
    }
}
