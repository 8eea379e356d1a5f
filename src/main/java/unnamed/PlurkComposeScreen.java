/*
 * Compose screen for a new plurk, an edit, a response or a private plurk, chosen by
 * ProfileStore.sourceType in init. onStart builds a header and a PostForm from the text and
 * qualifier that init prefilled. A state machine then drives submission: ENTRY, then SUBMIT, then
 * a per-type request state and an in-flight state that waits for NetworkClient. The in-flight
 * state ends through onItemClicked on success or onItemChanged on failure, then a done state that
 * onUpdate turns into a scene event. The qualifier, emoticon and friend-list panels are entered as
 * states 10–12. They are drawn by paint, driven by handleEvent and built lazily by the open
 * methods.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlurkComposeScreen extends MenuScreen {
    private static final byte TYPE_EDIT              = 1;
    private static final byte TYPE_RESPONSE          = 2;
    private static final byte TYPE_PRIVATE           = 3;

    /**
     * State codes fall into groups: 0–1 are loading and editing, and 10–12 are overlay panels. 30
     * dispatches by type, and 31–42 form triples per type: request, in flight, done.
     */
    private static final int  STATE_START            = 0;
    private static final int  STATE_ENTRY            = 1;
    private static final int  STATE_QUALIFIER        = 10;
    private static final int  STATE_FRIEND           = 11;
    private static final int  STATE_MEMBER_LIST      = 12;
    private static final int  STATE_SUBMIT           = 30;
    private static final int  STATE_POST             = 31;
    private static final int  STATE_POSTING          = 32;
    private static final int  STATE_POSTED           = 33;
    private static final int  STATE_EDIT             = 34;
    private static final int  STATE_EDITING          = 35;
    private static final int  STATE_EDITED           = 36;
    private static final int  STATE_RESPOND          = 37;
    private static final int  STATE_RESPONDING       = 38;
    private static final int  STATE_RESPONDED        = 39;
    private static final int  STATE_PRIVATE_POST     = 40;
    private static final int  STATE_PRIVATE_POSTING  = 41;
    private static final int  STATE_PRIVATE_POSTED   = 42;

    /**
     * Must run before onStart, because initMainPanel reads the text and qualifier set here.
     */
    public final void init() {
        plurkType = ProfileStore.getInstance().sourceType;
        targetIds = new Vector();
        switch (plurkType) {
            case TYPE_EDIT:
                Hashtable plurk = ProfileStore.getInstance().getCurrentPlurk();
                text = (String) plurk.get("content_raw");
                qualifier = (String) plurk.get("qualifier");
                // Comparing with the literal first makes a missing no_comments flag count as
                // false.
                noComments = "1".equals(plurk.get("no_comments"));
                backIsClose = false;
                break;
            case TYPE_RESPONSE:
                String senderId = ProfileStore.getInstance().sourceId;
                if (TextUtils.isBlank(senderId)) {
                    text = "";
                } else {
                    Hashtable friend = ProfileStore.getInstance().getProfile(senderId);
                    // A response to a sender is prefilled with a mention, for example "@bob " for
                    // nick_name bob. A blank sourceId gives empty text instead.
                    text = "@" + friend.get("nick_name") + " ";
                }
                qualifier = "";
                noComments = false;
                backIsClose = false;
                break;
            case TYPE_PRIVATE:
                text = "";
                qualifier = "";
                noComments = false;
                // A private plurk starts with its one recipient, sourceId, in targetIds, which
                // postPlurk later receives.
                targetIds.addElement(ProfileStore.getInstance().sourceId);
                backIsClose = false;
                break;
            default:
                text = "";
                qualifier = "";
                noComments = false;
                // Only a new plurk treats back as close; setState(ENTRY) applies the same rule
                // again.
                backIsClose = true;
                break;
        }
    }

    public final void onLeave() {
        // mainPanel is null after reset, so the pending text from ProfileStore is appended only
        // while the form exists. The state still returns to ENTRY either way.
        if (mainPanel != null) {
            String pending = ProfileStore.getInstance().takePendingText();
            if (!TextUtils.isBlank(pending))
                mainPanel.appendInfo(pending);
        }
        setState(STATE_ENTRY);
    }

    public final void onStart() {
        hasHeader = true;
        showingSpinner = false;
        hasOptionBar = false;
        hasSureButton = true;
        hasBackButton = false;
        // initHeader must come before initMainPanel, which places the form directly below the
        // header's bottom edge.
        updateLayout();
        initHeader();
        initMainPanel();
        mainPanel.state.focusFirst();
    }

    /**
     * Rebuilds the popup menu with the upload entry and the emoticon entry. A group-target entry
     * is added only when plurkType is 0, a new plurk.
     */
    public final void onPause() {
        content = new PopupMenu(null);
        content.setIcon("/menu_popbg-po.png");
        content.addItem("/menu_wsharepic2.png", "/menu_wsharepic.png", new ButtonAction() {
            public final void onAction(Widget item, int index) {
                // Records upload target 2 in ProfileStore before raising the upload event for the
                // scene manager.
                ProfileStore.getInstance().uploadTarget = 2;
                mainPanel.state.focusCurrent();
                setSavedByte(SceneManager.EVENT_POST_UPLOAD);
            }
        });
        // choosing target groups is only offered for a new plurk
        if (plurkType == 0) {
            content.addItem("/menu_wpoprogroup2.png", "/menu_wpoprogroup.png", new ButtonAction() {
                public final void onAction(Widget item, int index) {
                    groupSelector = new FriendListPanel();
                    // Passes targetIds, the same vector that onItemSelected edits, so choices made
                    // in the list reach postPlurk.
                    openFriendList(groupSelector, false, true, true, false, targetIds);
                    setState(STATE_MEMBER_LIST);
                }
            });
        }
        content.addItem("/menu_wfacepic2.png", "/menu_wfacepic.png", new ButtonAction() {
            public final void onAction(Widget item, int index) {
                openFriendPanel();
                setState(STATE_FRIEND);
            }
        });
    }

    public final void reset() {
        // Clearing the source makes the next init see type 0 with no sourceId.
        ProfileStore.getInstance().setSource((byte) 0, null);
        if (friendSelector != null) {
            friendSelector.release();
            friendSelector = null;
        }
        if (groupSelector != null) {
            groupSelector.release();
            groupSelector = null;
        }
        if (replyPanel != null) {
            replyPanel.release();
            replyPanel = null;
        }
        // header and mainPanel are released without null checks, so reset assumes onStart has
        // built them. The three panels are optional and are checked.
        header.release();
        header = null;
        mainPanel.release();
        mainPanel = null;
        super.reset();
        text = null;
        qualifier = null;
        targetIds = null;
    }

    private void initHeader() {
        header = new HeaderPanel();
        Hashtable profile = ProfileStore.getInstance().getOwnProfile();
        header.bindProfile(profile);
    }

    /**
     * Adds four rows in order: qualifier chooser, text line, disable-reply toggle and submit
     * button.
     */
    private void initMainPanel() {
        String name = (String) ProfileStore.getInstance().getField("display_name");

        mainPanel = new PostForm();
        mainPanel.offsetY = header.offsetY + header.height;

        mainPanel.addOptionButton(name, qualifier, new ButtonAction() {
            public final void onAction(Widget item, int index) {
                openReplyPanel();
                setState(STATE_QUALIFIER);
            }
        });

        mainPanel.addInfoLine(text, new ButtonAction() {
            public final void onAction(Widget item, int index) {
                // Opens the text editor on this label with a prompt from editPrompts and a limit
                // of 140.
                open((TextLabel) item, ProfileOptions.editPrompts[1], 140);
            }
        });

        mainPanel.addDisableReplyButton(new ButtonAction() {
            public final void onAction(Widget item, int index) {
                noComments = !noComments;
                // The toggle's focusable flag mirrors noComments and serves as its checked mark.
                item.focusable = noComments;
            }
        });

        mainPanel.addPlurkButton(new ButtonAction() {
            public final void onAction(Widget item, int index) {
                // The form shows the translated qualifier, which is mapped back to its internal
                // name. Both fields are read only at submit time, so the latest edits are sent.
                String translatedQualifier = mainPanel.replyField.text;
                qualifier = ProfileOptions.qualifierNameFromTranslation(translatedQualifier);
                text = mainPanel.infoField.text;
                setState(STATE_SUBMIT);
            }
        });
    }

    private void openReplyPanel() {
        // The qualifier row is created once and bound to replyField. Later opens only reset focus
        // and relayout.
        if (replyPanel == null) {
            replyPanel = new QualifierRow(mainPanel.replyField);
            replyPanel.setItems(ProfileOptions.getQualifiers(), contentHeight, new ButtonAction() {
                public final void onAction(Widget item, int index) {
                    // Selecting a qualifier updates the form fields from that entry and returns to
                    // ENTRY.
                    Hashtable qualifierEntry = ProfileOptions.getQualifierAt(index);
                    mainPanel.updateFields(qualifierEntry);
                    mainPanel.state.resetFirst();
                    setState(STATE_ENTRY);
                }
            });
            return;
        }
        replyPanel.state.resetFirst();
        replyPanel.relayoutVisible();
    }

    private void openFriendPanel() {
        // The emoticon panel is built lazily from the cached items. Choosing one appends its value
        // to the text field and returns to ENTRY.
        if (friendSelector == null) {
            friendSelector = new EmoticonPanel();
            friendSelector.setItems(ProfileOptions.getCachedItems(), contentHeight, new ButtonAction() {
                public final void onAction(Widget item, int index) {
                    String value = ((EmoticonItem) item).value;
                    mainPanel.appendInfo(value);
                    mainPanel.state.resetFirst();
                    setState(STATE_ENTRY);
                }
            });
            return;
        }
        friendSelector.state.resetFirst();
        friendSelector.relayoutVisible();
    }

    public final void setState(int toState) {
        // super.setState runs first so that state already holds the new value when the switch
        // reads it.
        super.setState(toState);
        // The switch sets the spinner and button flags per state. States not listed, such as
        // SUBMIT, keep the previous flags and only relayout.
        switch (state) {
            case STATE_START:
            case STATE_POST:
            case STATE_POSTING:
            case STATE_EDIT:
            case STATE_EDITING:
            case STATE_RESPOND:
            case STATE_RESPONDING:
            case STATE_PRIVATE_POST:
            case STATE_PRIVATE_POSTING:
                showingSpinner = true;
                hasOptionBar = false;
                hasSureButton = false;
                hasBackButton = false;
                break;
            case STATE_ENTRY:
                // Needs mainPanel, so ENTRY is valid only after onStart.
                mainPanel.state.resetFirst();
                showingSpinner = false;
                hasOptionBar = true;
                hasSureButton = true;
                hasBackButton = true;
                switch (plurkType) {
                    case TYPE_EDIT:
                    case TYPE_RESPONSE:
                    case TYPE_PRIVATE:
                        backIsClose = false;
                        updateLayout();
                        // ENTRY returns after its own updateLayout, skipping the shared call
                        // below.
                        return;
                    default:
                        backIsClose = true;
                        updateLayout();
                        return;
                }
            case STATE_QUALIFIER:
            case STATE_FRIEND:
            case STATE_MEMBER_LIST:
                showingSpinner = false;
                hasOptionBar = false;
                hasSureButton = true;
                hasBackButton = true;
                break;
            case STATE_POSTED:
            case STATE_EDITED:
            case STATE_RESPONDED:
            case STATE_PRIVATE_POSTED:
                showingSpinner = false;
                hasOptionBar = false;
                hasSureButton = false;
                hasBackButton = false;
                break;
            default:
                break;
        }
        updateLayout();
    }

    /**
     * Network success callback; the branch is chosen by the in-flight state, and calls in any
     * other state are ignored. New, edited and private plurks are parsed and stored in
     * ProfileStore, while a response stores nothing.
     */
    public final void onItemClicked(Response env) {
        if (state == STATE_POSTING) {
            showErrorDialog(env, "發噗成功");
            Hashtable plurk = env.toHashtable();
            ProfileStore.getInstance().processPlurk(false, plurk);
            ProfileStore.getInstance().putPlurk(plurk);
            // Only a new post clears its draft, because after POSTED the screen returns to ENTRY
            // for reuse.
            mainPanel.infoField.setText(null);
            text = null;
            setState(STATE_POSTED);
        } else if (state == STATE_EDITING) {
            showErrorDialog(env, "發噗成功");
            Hashtable plurk = env.toHashtable();
            ProfileStore.getInstance().processPlurk(false, plurk);
            ProfileStore.getInstance().putPlurk(plurk);
            setState(STATE_EDITED);
        } else if (state == STATE_RESPONDING) {
            showErrorDialog(env, "回噗成功");
            setState(STATE_RESPONDED);
        } else if (state == STATE_PRIVATE_POSTING) {
            showErrorDialog(env, "發噗成功");
            Hashtable plurk = env.toHashtable();
            ProfileStore.getInstance().processPlurk(false, plurk);
            ProfileStore.getInstance().putPlurk(plurk);
            setState(STATE_PRIVATE_POSTED);
        }
    }

    /**
     * Network failure callback. A failed new post goes back to ENTRY and keeps the draft. Failed
     * edits, responses and private posts go to their done state, which onUpdate turns into
     * EVENT_BACK.
     */
    public final void onItemChanged(Response env) {
        env.toHashtable();
        if (state == STATE_POSTING) {
            showErrorDialog(env, "發噗失敗");
            setState(STATE_ENTRY);
        } else if (state == STATE_EDITING) {
            showErrorDialog(env, "發噗失敗");
            setState(STATE_EDITED);
        } else if (state == STATE_RESPONDING) {
            showErrorDialog(env, "回噗失敗");
            setState(STATE_RESPONDED);
        } else if (state == STATE_PRIVATE_POSTING) {
            showErrorDialog(env, "發噗失敗");
            setState(STATE_PRIVATE_POSTED);
        }
    }

    public final boolean handleEvent(int key, boolean pointer) {
        // Keys consumed by handleKey stop here. The method returns false on every path.
        if (handleKey(key)) return false;

        if (state == STATE_ENTRY) {
            if (key == Canvas.UP)
                mainPanel.state.previousVisible();
            else if (key == Canvas.DOWN)
                mainPanel.state.nextVisible();
            else if (key == Canvas.FIRE)
                mainPanel.state.invokeSelect();
            else if (key == -2000) {
                // Key -2000 raises EVENT_BACK only when the back button is shown.
                if (hasBackButton)
                    setSavedByte(SceneManager.EVENT_BACK);
            } else if (key == Canvas.LEFT) {
                setSavedByte((byte) 3);
            } else if (key == Canvas.RIGHT) {
                setSavedByte((byte) 1);
            }
            return false;
        }

        // In the panel states, a relayout happens only when focus actually moved (a non-null
        // result). Key -2000 returns to ENTRY without applying a choice.
        if (state == STATE_QUALIFIER) {
            if (key == Canvas.UP) {
                if (replyPanel.state.previousVisible() != null)
                    replyPanel.relayoutVisible();
            } else if (key == Canvas.DOWN) {
                if (replyPanel.state.nextVisible() != null)
                    replyPanel.relayoutVisible();
            } else if (key == Canvas.FIRE) {
                replyPanel.state.invokeSelect();
            } else if (key == -2000) {
                mainPanel.state.resetFirst();
                setState(STATE_ENTRY);
            }
            return false;
        }

        if (state == STATE_FRIEND) {
            if (key == Canvas.UP) {
                if (friendSelector.state.previousVisible() != null)
                    friendSelector.relayoutVisible();
            } else if (key == Canvas.DOWN) {
                if (friendSelector.state.nextVisible() != null)
                    friendSelector.relayoutVisible();
            } else if (key == Canvas.FIRE) {
                friendSelector.state.invokeSelect();
            } else if (key == -2000) {
                mainPanel.state.resetFirst();
                setState(STATE_ENTRY);
            }
            return false;
        }

        if (state == STATE_MEMBER_LIST) {
            if (key == Canvas.UP) {
                if (groupSelector.state.previousVisible() != null)
                    groupSelector.relayoutVisible();
            } else if (key == Canvas.DOWN) {
                if (groupSelector.state.nextVisible() != null)
                    groupSelector.relayoutVisible();
            } else if (key == Canvas.FIRE) {
                groupSelector.state.invokeSelect();
            } else if (key == -2000) {
                mainPanel.state.resetFirst();
                setState(STATE_ENTRY);
            }
        }

        return false;
    }

    public final void onUpdate() {
        // Nothing advances while updateState reports it handled this tick.
        if (updateState())
            return;

        // SUBMIT is held for one update and then dispatched to the request state for plurkType,
        // with 0 or an unknown type meaning a new post.
        if (state == STATE_SUBMIT) {
            switch (plurkType) {
                case TYPE_EDIT:
                    setState(STATE_EDIT);
                    break;
                case TYPE_RESPONSE:
                    setState(STATE_RESPOND);
                    break;
                case TYPE_PRIVATE:
                    setState(STATE_PRIVATE_POST);
                    break;
                default:
                    setState(STATE_POST);
                    break;
            }
        } else if (state == STATE_POST) {
            // Each request state rejects blank text with a message and goes back to ENTRY.
            // Otherwise it sends the request and enters its in-flight state until a callback
            // arrives.
            if (TextUtils.isBlank(text)) {
                showMessage("噗文不可以空白", true);
                setState(STATE_ENTRY);
            } else {
                showMessage("發噗中", true);
                NetworkClient.getInstance().postPlurk(this, text, qualifier, targetIds, noComments);
                setState(STATE_POSTING);
            }
        } else if (state == STATE_POSTED) {
            setState(STATE_ENTRY);
            // After a new post, the screen returns to ENTRY and then raises saved byte -3. The
            // edit, response and private done states raise EVENT_BACK instead.
            setSavedByte((byte) -3);
        } else if (state == STATE_EDIT) {
            if (TextUtils.isBlank(text)) {
                showMessage("噗文不可以空白", true);
                setState(STATE_ENTRY);
            } else {
                Hashtable plurk = ProfileStore.getInstance().getCurrentPlurk();
                String plurkId = (String) plurk.get("plurk_id");
                // An edit sends only the plurk id and text. The qualifier and noComments are not
                // part of this request.
                NetworkClient.getInstance().editPlurk(this, plurkId, text);
                setState(STATE_EDITING);
            }
        } else if (state == STATE_EDITED) {
            setSavedByte(SceneManager.EVENT_BACK);
        } else if (state == STATE_RESPOND) {
            if (TextUtils.isBlank(text)) {
                showMessage("噗文不可以空白", true);
                setState(STATE_ENTRY);
            } else {
                Hashtable plurk = ProfileStore.getInstance().getCurrentPlurk();
                String plurkId = (String) plurk.get("plurk_id");
                NetworkClient.getInstance().addResponse(this, plurkId, text, qualifier);
                setState(STATE_RESPONDING);
            }
        } else if (state == STATE_RESPONDED) {
            setSavedByte(SceneManager.EVENT_BACK);
        } else if (state == STATE_PRIVATE_POST) {
            if (TextUtils.isBlank(text)) {
                showMessage("噗文不可以空白", true);
                setState(STATE_ENTRY);
            } else {
                // A private plurk uses the same postPlurk call as a new one. It differs only in
                // targetIds, which init seeded with sourceId.
                NetworkClient.getInstance().postPlurk(this, text, qualifier, targetIds, noComments);
                setState(STATE_PRIVATE_POSTING);
            }
        } else if (state == STATE_PRIVATE_POSTED) {
            setSavedByte(SceneManager.EVENT_BACK);
        }
    }

    public final void paint(Graphics g) {
        // The member list fills the screen, so header and form are skipped. The qualifier and
        // emoticon panels are drawn after the form, on top of it.
        if (state == STATE_MEMBER_LIST) {
            groupSelector.paint(g);
            return;
        }

        header.paint(g);
        mainPanel.paint(g);
        if (state == STATE_QUALIFIER) {
            replyPanel.paint(g);
        } else if (state == STATE_FRIEND) {
            friendSelector.paint(g);
        }
    }

    /**
     * Callback from the member list. A "more" entry switches the category and re-registers the
     * handler. "myself" entries are ignored.
     */
    public final void onItemSelected(Widget item, int index) {
        Hashtable member = groupSelector.getItem(index);
        String uid = (String) member.get("uid");
        String actType = (String) member.get("acttype");
        if (member.get("more") != null) {
            groupSelector.setCategory(actType);
            setListHandler(groupSelector);
            return;
        }
        if ("myself".equals(actType)) {
            return;
        }
        if ("group".equals(actType)) {
            // focusable flips as the row's checked mark, and the group name is toggled in the
            // selector only when it is non-blank.
            item.focusable = !item.focusable;
            String groupName = (String) member.get("group_name");
            if (!TextUtils.isBlank(groupName)) {
                groupSelector.toggleGroup(groupName);
            }
        } else if ("friend".equals(actType) || "follow".equals(actType)) {
            item.focusable = !item.focusable;
            // Toggles membership, so targetIds never holds a uid twice through this path. For
            // example, selecting "42" adds it and selecting it again removes it.
            if (targetIds.contains(uid)) {
                targetIds.removeElement(uid);
            } else {
                targetIds.addElement(uid);
            }
        }
    }


    /**
     * Source type: 0 for a new plurk, 1 edit, 2 response, 3 private.
     */
    private byte              plurkType;
    /**
     * Internal qualifier name; the form displays its translation.
     */
    private String            qualifier;
    private String            text;
    private Vector            targetIds;
    private boolean           noComments;

    private HeaderPanel       header;
    private PostForm mainPanel;

    private QualifierRow  replyPanel;
    private EmoticonPanel   friendSelector;
    private FriendListPanel   groupSelector;

    public final int[] getIndexBuffer() {
        // Returns a new one-element array on each call.
        return new int[1];
    }
}
