/*
 * Lets the user name and create a group, using a small form and a state machine. The sure button
 * checks the name, stores it and moves to state 10. onUpdate then sends the create request and
 * waits in state 11, where onItemClicked or onItemChanged shows the outcome and moves on to 12 or
 * back to 1. In state 12 the group is added to ProfileStore and the screen signals back. The form
 * is built in onStart and released by reset, so reset expects onStart to have run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GroupCreateScreen extends MenuScreen {
  /* ---------------- Instance Fields ---------------- */
  private InputField nameField;
  private String groupName;
  private LoginForm menu;

  /* ---------------- Methods ---------------- */
  public GroupCreateScreen() {
  }

  public void init() {
  }

  public void onStart() {
    hasHeader = true;
    hasOptionBar = false;
    hasSureButton = false;
    hasBackButton = false;
    updateLayout();
    buildForm();
    // Focus goes to the name field as soon as the form exists.
    menu.state.focusFirst();
  }

  public void onPause() {
  }

  public boolean handleEvent(int event, boolean downEvent) {
    if (handleKey(event)) {
      return true;
    } else {
      // Only state 1 drives the form. Events 1 and 2 move focus back, 5 and 6 move it forward, and
      // 8 invokes the focused entry.
      if (state == 1) {
        if (event == 1) {
          menu.state.previousVisible();
        } else if (event == 6) {
          menu.state.nextVisible();
        } else if (event == 8) {
          menu.state.invokeSelect();
        } else if (event == 2) {
          menu.state.previousVisible();
        } else if (event == 5) {
          menu.state.nextVisible();
        }
      }
    }
    // Navigation still returns false; only a key that handleKey takes returns true.
    return false;
  }

  public void onUpdate() {
    if (updateState()) {
      return;
    } else {
      // Moving to 11 right after sending keeps this branch from sending the request again on the
      // next update.
      if (state == 10) {
        NetworkClient.getInstance().createGroup(this, groupName);
        setState(11);
      } else if (state == 12) {
        // The group is recorded locally only after the response came back through onItemClicked.
        ProfileStore.getInstance().addGroup(groupName);
        setSavedByte(SceneManager.EVENT_BACK);
      }
    }
  }

  public void paint(Graphics gfx) {
    menu.paint(gfx);
  }

  public void setState(int newState) {
    super.setState(newState);
    switch (state) {
      // Only state 1 hides the spinner; every other state, including 10 to 12, shows it.
      case 1:
        showingSpinner = false;
        break;
      default:
        showingSpinner = true;
    }
    updateLayout();
  }

  public void onItemClicked(Response response) {
    if (state == 11) {
      // Shows the response with a fixed message, then state 12 lets onUpdate record the group.
      showErrorDialog(response, "\u65b0\u589e\u7fa4\u7d44\u6210\u529f");
      setState(12);
    }
  }

  public void onItemChanged(Response response) {
    if (state == 11) {
      showErrorDialog(response, "\u65b0\u589e\u7fa4\u7d44\u5931\u6557");
      // On failure the screen returns to state 1, so the user can edit the name and retry.
      setState(1);
    }
  }

  public int[] getIndexBuffer() {
    return new int[1];
  }

  private void buildForm() {
    menu = new LoginForm();
    menu.offsetY = 20;
    nameField = menu.addTextField("", ProfileOptions.groupNameLabels[1],
        new ButtonAction() {
          public void onAction(Widget widget, int index) {
            // Opens the editor for the tapped label with the field's label text and 30.
            open(
                (TextLabel) widget,
                ProfileOptions.groupNameLabels[1],
                30);
          }
        });
    menu.addButton("/but2_sure.png", "/but2_sure.png",
        new ButtonAction() {
          public void onAction(Widget widget, int index) {
            String name = getNameField(GroupCreateScreen.this).text;
            // Blank names and names ProfileStore already has are rejected with a message, and the
            // state stays unchanged.
            if (TextUtils.isBlank(name)) {
              showMessage("\u7fa4\u7d44\u540d\u7a31\u4e0d\u53ef\u4ee5\u7a7a\u767d", true);
              return;
            }
            if (ProfileStore.getInstance().hasGroup(name)) {
              showMessage("\u7fa4\u7d44\u540d\u7a31\u4e0d\u53ef\u4ee5\u91cd\u8907", true);
              return;
            }
            // groupName must be set before state 10, because onUpdate sends it and later stores
            // it.
            setGroupName(GroupCreateScreen.this, name);
            GroupCreateScreen.this.setState(10);
          }
        });
    menu.addButton("/but2_cancel.png", "/but2_cancel.png",
        new ButtonAction() {
          public void onAction(Widget widget, int index) {
            GroupCreateScreen.this.setSavedByte(SceneManager.EVENT_BACK);
          }
        });
  }

  public void onLeave() {
  }

  public void reset() {
    nameField = null;
    groupName = null;
    menu.release();
    menu = null;
    super.reset();
  }

  /**
   * These static accessors let the anonymous button actions reach the private fields.
   */
  public static InputField getNameField(GroupCreateScreen screen) {
    return screen.nameField;
  }

  public static void setGroupName(GroupCreateScreen screen,
      String groupName) {
    screen.groupName = groupName;
  }
}
