package unnamed;

import com.obtario.plurk.core.ZenithMIDlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Login screen run as a numeric state machine. 10 requests the version, 11 waits for it, 13 shows
 * the update dialog, 12 chooses between automatic login and the form, 1 is the form, 14 validates
 * and sends the login, 15 waits for it, 16 to 19 load profile data.
 */
public final class LoginScreen extends MenuScreen
{

    private InputField userIdField;
    private InputField passwordField;
    private Widget loginButton;
    private String downloadUrl;
    private LoginForm loginPanel;
    private LoginForm updatePanel;
    /**
     * Set whenever either field is opened for editing. State 1 in onUpdate consumes it once, so
     * finishing an edit with both fields filled submits the login without pressing the button.
     */
    private boolean inputEdited;

    public final void init()
    {
    }

    public final void onStart()
    {
        hasHeader = false;
        hasOptionBar = false;
        hasSureButton = true;
        hasBackButton = true;
        backIsClose = false;
        updateLayout();
        buildLoginPanel();
        loginPanel.state.focusFirst();
    }

    public final void onPause()
    {
    }

    public final boolean handleEvent(int event, boolean longPress)
    {
        // Keys taken by handleKey stop here. Every path of this method returns false.
        if(handleKey(event))
            return false;
        // game actions: 1 up, 2 left, 5 right, 6 down, 8 fire
        if(state == 1)
        {
            // On the form, up and left both move back and down and right both move forward, so
            // either axis walks the fields and buttons.
            if(event == 1)
            {
                loginPanel.state.previousVisible();
                return false;
            }
            if(event == 6)
            {
                loginPanel.state.nextVisible();
                return false;
            }
            if(event == 8)
            {
                loginPanel.state.invokeSelect();
                return false;
            }
            if(event == 2)
            {
                loginPanel.state.previousVisible();
                return false;
            }
            if(event == 5)
                loginPanel.state.nextVisible();
            return false;
        }
        // The update dialog reacts only to left, right and fire. Up and down are ignored there.
        if(state == 13)
        {
            if(event == 2)
            {
                updatePanel.state.previousVisible();
                return false;
            }
            if(event == 5)
            {
                updatePanel.state.nextVisible();
                return false;
            }
            if(event == 8)
            {
                updatePanel.state.invokeSelect();
                return false;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    }

    public final boolean isLoading()
    {
        // Returns true when it has moved the screen into a busy state. The version check comes
        // first. An expired cookie with saved credentials logs in again through state 14, and
        // without them returns false so the caller shows the form. A live cookie goes to state 16
        // without contacting the login service.
        if(!ProfileStore.getInstance().versionChecked)
        {
            showMessage("\u7248\u672C\u6AA2\u67E5\u4E2D", true);
            setState(10);
            return true;
        }
        if(ProfileStore.getInstance().isCookieExpired())
        {
            String nickname = ProfileStore.getInstance().nickname;
            String password = ProfileStore.getInstance().password;
            if(!TextUtils.isBlank(nickname) && !TextUtils.isBlank(password))
            {
                userIdField.setText(nickname);
                passwordField.setText(password);
                setState(14);
                return true;
            }
            return false;
        }
        String nickname = ProfileStore.getInstance().nickname;
        String password = ProfileStore.getInstance().password;
        // The stored values are copied in even if blank, because no login is sent from this path.
        userIdField.setText(nickname);
        passwordField.setText(password);
        setState(16);
        return true;
    }

    public final void onUpdate()
    {
        // When updateState reports true, this tick's state handling is skipped.
        if(updateState())
        {
            return;
        }
        if(state == 1)
        {
            // Fires only once per edit and only when both fields are non-blank, so filling just
            // one field does not submit.
            if(!inputEdited)
                return;
            inputEdited = false;
            String id = userIdField.text;
            String password = passwordField.text;
            if(TextUtils.isBlank(id) || TextUtils.isBlank(password))
                return;
            setState(14);
            return;
        }
        if(state == 14)
        {
            String id;
            // Each failed check shows its message, focuses the offending field and returns to the
            // form. The nickname is checked before the password, so only the first problem is
            // reported.
            if(TextUtils.isBlank(id = userIdField.text))
            {
                showMessage("\u66B1\u7A31\u4E0D\u53EF\u4EE5\u7A7A\u767D", true);
                userIdField.makeCurrent();
                setState(1);
                return;
            }
            if(!TextUtils.isValidNickname(id))
            {
                showMessage("\u66B1\u7A31\u81F3\u5C11\u5927\u65BC\u4E09\u500B\u5B57\uFF0C\u53EA\u5141\u8A31\u82F1\u6587\u5B57\u6BCD\u3001\u6578\u5B57\u3001\u5E95\u7DDA", true);
                userIdField.makeCurrent();
                setState(1);
                return;
            }
            String password;
            if(TextUtils.isBlank(password = passwordField.text))
            {
                showMessage("\u5BC6\u78BC\u4E0D\u53EF\u4EE5\u7A7A\u767D", true);
                passwordField.makeCurrent();
                setState(1);
                return;
            }
            if(!TextUtils.isValidPassword(password))
            {
                showMessage("\u5BC6\u78BC\u9577\u5EA6\u81F3\u5C11\u8981\u56DB\u500B\u5B57\u5143", true);
                passwordField.makeCurrent();
                setState(1);
                return;
            }
            // After the request, state 15 waits for onItemClicked on success or onItemChanged on
            // failure.
            loginButton.makeCurrent();
            NetworkClient.getInstance().login(this, id, password);
            setState(15);
            return;
        }
        if(state == 16)
        {
            // A profile that is already loaded skips the request in state 17.
            if(ProfileStore.getInstance().loaded)
                setState(19);
            else
                setState(17);
            return;
        }
        if(state == 17)
        {
            NetworkClient.getInstance().requestEmoticons(this);
            setState(18);
            return;
        }
        if(state == 19)
        {
            // Both fields are read as strings and parsed. A missing or non-numeric value throws
            // here.
            String friendsCount = (String)ProfileStore.getInstance().getField("friends_count");
            String karma = (String)ProfileStore.getInstance().getField("karma");
            ProfileOptions.setCachedItems(ResponseParser.parseKarmaData(ProfileOptions.getCurrentName(), Double.parseDouble(karma), Long.parseLong(friendsCount)));
            setSavedByte((byte)1);
            // Expired stored images are pruned only once login has completed.
            RmsImageCache.getInstance().removeExpired();
            return;
        }
        if(state == 10)
        {
            NetworkClient.getInstance().requestVersion(this);
            setState(11);
            return;
        }
        if(state == 12)
        {
            // Reached after the version step, whether it succeeded, failed or was cancelled. Focus
            // is reset and isLoading picks automatic login or the form.
            loginPanel.state.focusFirst();
            if(isLoading())
                return;
            setState(1);
            return;
        } else
        {
            return;
        }
    }

    public final void paint(Graphics canvas)
    {
        int canvasWidth = Display2.screenWidth;
        int canvasHeight = Display2.screenHeight;
        // 17 = TOP | HCENTER, 33 = BOTTOM | HCENTER
        Image headerImage = imageLoader.getImage("/login_header.png");
        // Each image is clipped to its own band. The header is anchored top centre and the footer
        // bottom centre, with x at half the width, for example 240 >> 1 = 120.
        canvas.setClip(0, 0, canvasWidth, headerImage.getHeight());
        canvas.drawImage(headerImage, canvasWidth >> 1, 0, 17);
        Image img;
        int i = (img = imageLoader.getImage("/login_footer.png")).getHeight();
        canvas.setClip(0, canvasHeight - i, canvasWidth, i);
        canvas.drawImage(img, canvasWidth >> 1, canvasHeight, 33);
        if(loginPanel != null)
            loginPanel.paint(canvas);
        // The update dialog is drawn over the form only while in state 13.
        if(state == 13)
            updatePanel.paint(canvas);
    }

    public final void setState(int state)
    {
        super.setState(state);
        // Every busy state shows the spinner and lets back close. State 13 hides all soft buttons
        // so only the dialog buttons act. States not listed keep their previous flags, and
        // updateLayout runs after the flags are set.
        switch(this.state)
        {
        case 0: // '\0'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
            showingSpinner = true;
            hasOptionBar = false;
            hasSureButton = false;
            hasBackButton = true;
            backIsClose = true;
            break;

        case 13: // '\r'
            showingSpinner = false;
            hasOptionBar = false;
            hasSureButton = false;
            hasBackButton = false;
            backIsClose = false;
            break;

        case 1: // '\001'
            showingSpinner = false;
            hasOptionBar = false;
            hasSureButton = true;
            hasBackButton = true;
            backIsClose = true;
            break;
        }
        updateLayout();
    }

    public final void onItemClicked(Response item)
    {
        if(state == 15)
        {
            showErrorDialog(item, "\u767B\u5165\u6210\u529F");
            item.getString("privacy");
            item.getString("has_read_permission");
            String friendsCount = item.getString("friends_count");
            String fansCount = item.getString("fans_count");
            String unreadCount = item.getString("unread_count");
            String alertsCount = item.getString("alerts_count");
            Hashtable userInfo = item.getObject("user_info");
            // Credentials are taken from the fields and stored only after the server accepts the
            // login.
            String nickname = userIdField.text;
            String password = passwordField.text;
            ProfileStore.getInstance().setCredentials(nickname, password);
            ProfileStore.getInstance().updateCounts(friendsCount, fansCount, unreadCount, alertsCount, userInfo);
            setState(16);
            return;
        }
        if(state == 18)
        {
            ProfileOptions.setCurrentName(item.serialize());
            setState(19);
            return;
        }
        if(state == 11)
        {
            hideMessage();
            // Kept for the confirm button of the update dialog.
            downloadUrl = item.getString("android_se");
            String versionInfo = item.getString("version");
            (new StringBuffer()).append("versionInfo=").append(versionInfo).toString();
            // An accepted version stores the help items and continues through state 12. Otherwise
            // the update dialog is built before entering state 13, which paints it.
            if(ProfileStore.getInstance().checkVersion(versionInfo))
            {
                ProfileOptions.setPendingItems(item.getObjectArray("help"));
                setState(12);
                return;
            } else
            {
                buildUpdateDialog();
                setState(13);
                return;
            }
        } else
        {
            super.onItemClicked(item);
            return;
        }
    }

    public final void onItemChanged(Response item)
    {
        if(state == 15)
        {
            // A failed login returns to the form for another attempt.
            showErrorDialog(item, "\u767B\u5165\u5931\u6557");
            setState(1);
            return;
        }
        if(state == 18)
        {
            // Failure here still continues to state 19, as success does.
            setState(19);
        } else
        {
            if(state == 11)
            {
                hideMessage();
                // A failed version request is handled like cancelling the update:
                // checkVersion(null) and on to state 12.
                ProfileStore.getInstance().checkVersion(null);
                setState(12);
                return;
            }
            super.onItemChanged(item);
            return;
        }
    }

    public final int[] getIndexBuffer()
    {
        return new int[1];
    }

    private void buildLoginPanel()
    {
        loginPanel = new LoginForm();
        // Subtraction binds tighter than the shift, so this centres the form. For example, (320 -
        // 200) >> 1 = 60.
        loginPanel.offsetY = Display2.screenHeight - loginPanel.height >> 1;
        userIdField = loginPanel.addTextField("/login_id.png", ProfileOptions.aliasPrompts[0], new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                // Set before the editor opens so the next update can submit automatically.
                inputEdited = true;
                open((TextLabel)w, ProfileOptions.aliasPrompts[1], 30);
            }
        });
        passwordField = loginPanel.addTextField("/login_pw.png", ProfileOptions.passwordPrompts[0], new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                inputEdited = true;
                open((TextLabel)w, ProfileOptions.passwordPrompts[1], 30);
            }
        });
        passwordField.setMasked();
        loginPanel.layoutMode = 5;
        loginPanel.addButton("/login_noid.png", "/login_noid.png", null);
        loginPanel.addButton("/login_butregister.png", "/login_butregister.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setSavedByte((byte)5);
            }
        });
        loginButton = loginPanel.addButton("/login_butlogin.png", "/login_butlogin.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                setState(14);
            }
        });
    }

    private void buildUpdateDialog()
    {
        updatePanel = new LoginForm();
        // Centred within contentHeight rather than the full screen height.
        updatePanel.offsetY = contentHeight - updatePanel.height >> 1;
        updatePanel.addMessage("\u4E0D\u662F\u6700\u65B0\u7248\u672C", 0);
        TextLabel tl = new TextLabel(updatePanel);
        tl.setText("\u78BA\u5B9A\u8981\u66F4\u65B0\u81F3\u6700\u65B0\u7248\u672C\u55CE\uFF1F");
        tl.anchor = 0;
        updatePanel.addWidget(tl);
        updatePanel.addButton("/but2_sure.png", "/but2_sure.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                // Confirming opens the download URL and then shuts the MIDlet down.
                NetworkClient.openUrl(downloadUrl);
                ZenithMIDlet.shutdown();
            }
        });
        updatePanel.addButton("/but2_cancel.png", "/but2_cancel.png", new ButtonAction()
        {

            public final void onAction(Widget w, int btn)
            {
                // Cancel continues with the current version, the same as a failed version request.
                ProfileStore.getInstance().checkVersion(null);
                setState(12);
            }
        });
    }

    public final void onLeave()
    {
        // The form's focus is reset only when isLoading did not start a busy state.
        if(isLoading())
            return;
        loginPanel.state.resetFirst();
    }

    public final void reset()
    {
        imageLoader.removeImage("/login_header.png");
        imageLoader.removeImage("/login_footer.png");
        downloadUrl = null;
        if(updatePanel != null)
        {
            updatePanel.release();
            updatePanel = null;
        }
        userIdField = null;
        passwordField = null;
        loginButton = null;
        // loginPanel is released without a null check, so reset relies on onStart having built it.
        loginPanel.release();
        loginPanel = null;
        super.reset();
    }

}
