/*
 * Runs the sign-up form: nickname, first and last name, password, a gender radio row and a
 * birthday field, with cancel and register buttons. Key presses move focus in the main form in
 * state 1 or in a date picker overlay in state 11; the birthday field opens the picker, whose
 * buttons write the chosen date back and return to state 1. The register button enters state 10,
 * where setState validates the fields and sends the request through NetworkClient, and
 * onItemClicked and onItemChanged handle the success and failure replies.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RegisterScreen extends MenuScreen {
    private InputField nicknameField;
    private InputField firstNameField;
    private InputField lastNameField;
    private InputField passwordField;
    /**
     * Index into the ProfileOptions gender list; changed by the radio buttons and read when the
     * request is sent.
     */
    private int genderIndex;
    private InputField birthdayField;
    /**
     * The birth date fields are seeded with today's date by init and replaced when the date picker
     * is confirmed.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay = 1;
    private OptionForm form;
    /**
     * Null except while the date picker is open; both picker buttons release it and clear this
     * field.
     */
    private DatePicker confirmForm;

    public void init() {
        Calendar calendar = Calendar.getInstance();
        this.birthYear = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added to store months as 1 to 12.
        this.birthMonth = calendar.get(Calendar.MONTH) + 1;
        this.birthDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public void onStart() {
        this.hasHeader = false;
        this.showingSpinner = false;
        this.hasOptionBar = false;
        this.hasSureButton = false;
        this.hasBackButton = false;
        this.backIsClose = false;
        updateLayout();
        buildForm();
        // The form must exist before focus is placed, hence buildForm comes first.
        this.form.state.focusFirst();
    }

    public void onPause() {
    }

    public boolean handleEvent(int keyCode, boolean isPressed) {
        // In state 1, key codes 1 and 2 move focus back, 5 and 6 move it forward, and 8 selects;
        // in state 11, codes 1 and 6 fire the picker's action and long action instead. Other
        // states ignore keys, and false is returned in every case.
        if (state == 1) {
            if (keyCode == 1) {
                this.form.state.previousVisible();
            } else if (keyCode == 6) {
                this.form.state.nextVisible();
            } else if (keyCode == 8) {
                this.form.state.invokeSelect();
            } else if (keyCode == 2) {
                this.form.state.previousVisible();
            } else if (keyCode == 5) {
                this.form.state.nextVisible();
            }
        } else if (state == 11) {
            if (keyCode == 1) {
                this.confirmForm.state.invokeAction();
            } else if (keyCode == 6) {
                this.confirmForm.state.invokeLongAction();
            } else if (keyCode == 8) {
                this.confirmForm.state.invokeSelect();
            } else if (keyCode == 2) {
                this.confirmForm.state.previousVisible();
            } else if (keyCode == 5) {
                this.confirmForm.state.nextVisible();
            }
        }
        return false;
    }

    public void onUpdate() {
        if (updateState()) {
            return;
        }
    }

    public void paint(Graphics g) {
        this.form.paint(g);
        if (state == 11) {
            this.confirmForm.paint(g);
        }
    }

    public void setState(int newState) {
        super.setState(newState);
        // Runs on the state just stored by super.setState, so the checks below see state 10 after
        // the register button is pressed.
        switch (state) {
            case 10: {
                String nickname = this.nicknameField.text;
                // Each failed check shows its message, puts the state back to 1 and returns at
                // once, so later checks and the spinner update are skipped.
                if (TextUtils.isBlank(nickname)) {
                    showMessage("暱稱不可以空白", true);
                    state = 1;
                    return;
                }
                if (!TextUtils.isValidNickname(nickname)) {
                    showMessage("暱稱至少大於三個字，只允許英文字母、數字、底線", true);
                    state = 1;
                    return;
                }
                String firstName = this.firstNameField.text;
                if (TextUtils.isBlank(firstName)) {
                    showMessage("您必須輸入名字", true);
                    state = 1;
                    return;
                }
                String lastName = this.lastNameField.text;
                if (TextUtils.isBlank(lastName)) {
                    showMessage("您必須輸入姓氏", true);
                    state = 1;
                    return;
                }
                String password = this.passwordField.text;
                if (TextUtils.isBlank(password)) {
                    showMessage("密碼不可以空白", true);
                    state = 1;
                    return;
                }
                if (!TextUtils.isValidPassword(password)) {
                    showMessage("密碼長度至少要四個字元", true);
                    state = 1;
                    return;
                }
                String birthday = this.birthdayField.text;
                Hashtable genderEntry = ProfileOptions.getGenderAt(this.genderIndex);
                String gender = (String) genderEntry.get("Gender");
                // First and last name are sent joined by one space, and the birthday goes as the
                // text shown in its field.
                NetworkClient.getInstance().register(this, nickname, new StringBuffer(String.valueOf(firstName)).append(" ").append(lastName).toString(), password, gender, birthday, null);
                showMessage("註冊申請中", false);
            }
            // Case 10 has no break, so a request that was sent falls through here and, since 10 is
            // neither 1 nor 11, shows the spinner.
            default:
                boolean shouldShowSpinner;
                switch (state) {
                    case 1:
                    case 11:
                        shouldShowSpinner = false;
                        break;
                    default:
                        shouldShowSpinner = true;
                        break;
                }
                showingSpinner = shouldShowSpinner;
                updateLayout();
        }
    }

    /**
     * Stores the entered nickname and password in ProfileStore only after the success reply, then
     * emits the back event to leave the screen.
     */
    public void onItemClicked(Response response) {
        showErrorDialog(response, "註冊成功");
        setState(1);
        ProfileStore.getInstance().nickname = this.nicknameField.text;
        ProfileStore.getInstance().password = this.passwordField.text;
        setSavedByte(SceneManager.EVENT_BACK);
    }

    /**
     * On failure the fields keep their values and the form returns to state 1 for another try.
     */
    public void onItemChanged(Response response) {
        showErrorDialog(response, "註冊失敗");
        setState(1);
    }

    public int[] getIndexBuffer() {
        return new int[1];
    }

    private void buildForm() {
        this.form = new OptionForm();
        this.form.addMessage("/title_join.png", 16777215);
        FocusManager focusManager = this.form.state;
        int labelColor = 6579300;
        int inputColor = 16777160;
        // Each text field's action passes the field itself and the second entry of its label pair
        // to open, with 30 as the third argument.
        this.nicknameField = this.form.addLabeledField(ProfileOptions.aliasLabels[0], 0, "", labelColor, inputColor, new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                RegisterScreen.this.open((TextLabel) widget, ProfileOptions.aliasLabels[1], 30);
            }
        });
        this.firstNameField = this.form.addLabeledField(ProfileOptions.nameLabels[0], 0, "", labelColor, inputColor, new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                RegisterScreen.this.open((TextLabel) widget, ProfileOptions.nameLabels[1], 30);
            }
        });
        this.lastNameField = this.form.addLabeledField(ProfileOptions.surnameLabels[0], 0, "", labelColor, inputColor, new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                RegisterScreen.this.open((TextLabel) widget, ProfileOptions.surnameLabels[1], 30);
            }
        });
        this.passwordField = this.form.addLabeledField(ProfileOptions.passwordLabels[0], 0, "", labelColor, inputColor, new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                RegisterScreen.this.open((TextLabel) widget, ProfileOptions.passwordLabels[1], 30);
            }
        });
        Vector radioButtons = new Vector();
        int gi = 0;
        while (gi < ProfileOptions.getGenderCount()) {
            final int position = gi;
            Hashtable option = ProfileOptions.getGenderAt(gi);
            String label = (String) option.get("Gender_Translated");
            SelectableItem radioButton = new SelectableItem(this.form);
            radioButton.width = Display2.fontHeight;
            radioButton.height = Display2.fontHeight;
            radioButton.setLabelText(label);
            // Only the button at the current genderIndex starts focusable.
            radioButton.focusable = this.genderIndex == position;
            radioButton.setListener(new ButtonAction(){
                public final void onAction(Widget widget, int action) {
                    // position is a final copy made on each pass, so each listener keeps its own
                    // index rather than the loop's last value.
                    RegisterScreen.setGender(RegisterScreen.this, position);
                    // The form's selected index is taken from the widget's serial, not from
                    // position.
                    RegisterScreen.getForm(RegisterScreen.this).setSelectedIndex(widget.serial);
                }
            });
            focusManager.add(radioButton);
            radioButtons.addElement(radioButton);
            ++gi;
        }
        // The radio buttons were added to the focus manager one by one above and are then laid out
        // as a single row.
        this.form.addOptionRow("\u6027\u5225", 0, 16777160, radioButtons);
        this.birthdayField = this.form.addLabeledField("\u51fa\u751f\u5e74\u6708\u65e5", 0, "", labelColor, inputColor, new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                RegisterScreen.showConfirmForm(RegisterScreen.this);
                RegisterScreen.this.setState(11);
            }
        });
        // Must come after birthdayField is assigned, since it writes the date into that field.
        updateBirthdayText();
        this.form.layoutMode = 5;
        this.form.addButton("/but2_cancel.png", "/but2_cancel.png", new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                RegisterScreen.setSavedByte(SceneManager.EVENT_BACK);
            }
        });
        this.form.addButton("/but_register.png", "/but_register.png", new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                RegisterScreen.this.setState(10);
            }
        });
    }

    private void buildConfirmForm() {
        this.confirmForm = new DatePicker();
        // The picker opens on the stored birth date, which is today's date until one is confirmed.
        this.confirmForm.build(this.birthYear, this.birthMonth, this.birthDay, 6579300, 16777160);
        this.confirmForm.layoutMode = 6;
        this.confirmForm.addButton("/but2_cancel.png", "/but2_cancel.png", new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                // Cancel discards the picker without touching the stored date.
                RegisterScreen.getForm(RegisterScreen.this).state.resetFirst();
                RegisterScreen.getConfirmForm(RegisterScreen.this).release();
                RegisterScreen.setConfirmForm(RegisterScreen.this, null);
                RegisterScreen.this.setState(1);
            }
        });
        this.confirmForm.addButton("/but2_sure.png", "/but2_sure.png", new ButtonAction(){
            public final void onAction(Widget widget, int action) {
                // The picker's values are copied before release, because the picker and the field
                // pointing to it are dropped right after.
                RegisterScreen.setBirthYear(RegisterScreen.this, RegisterScreen.getConfirmForm(RegisterScreen.this).year);
                RegisterScreen.setBirthMonth(RegisterScreen.this, RegisterScreen.getConfirmForm(RegisterScreen.this).month);
                RegisterScreen.setBirthDay(RegisterScreen.this, RegisterScreen.getConfirmForm(RegisterScreen.this).day);
                RegisterScreen.updateBirthday(RegisterScreen.this);
                RegisterScreen.getConfirmForm(RegisterScreen.this).release();
                RegisterScreen.setConfirmForm(RegisterScreen.this, null);
                RegisterScreen.getForm(RegisterScreen.this).state.resetFirst();
                RegisterScreen.this.setState(1);
            }
        });
        this.confirmForm.state.focusFirst();
    }

    private void updateBirthdayText() {
        // The date is written as year-month-day with no zero padding, so single-digit months and
        // days stay one digit.
        this.birthdayField.setText(new StringBuffer(String.valueOf(this.birthYear)).append("-").append(this.birthMonth).append("-").append(this.birthDay).toString());
    }

    public void onLeave() {
    }

    public void reset() {
        this.nicknameField = null;
        this.firstNameField = null;
        this.lastNameField = null;
        this.passwordField = null;
        this.birthdayField = null;
        // The picker is released only when it is open, but the main form is released
        // unconditionally, so reset expects onStart to have built it.
        if (this.confirmForm != null) {
            this.confirmForm.release();
        }
        this.confirmForm = null;
        this.form.release();
        this.form = null;
        super.reset();
    }

    /**
     * These static accessors let the anonymous listeners reach private fields and methods.
     */
    public static void setGender(RegisterScreen screen, int genderIndex) {
        screen.genderIndex = genderIndex;
    }

    public static OptionForm getForm(RegisterScreen screen) {
        return screen.form;
    }

    public static void showConfirmForm(RegisterScreen screen) {
        screen.buildConfirmForm();
    }

    public static DatePicker getConfirmForm(RegisterScreen screen) {
        return screen.confirmForm;
    }

    public static void setConfirmForm(RegisterScreen screen, DatePicker form) {
        screen.confirmForm = form;
    }

    public static void setBirthYear(RegisterScreen screen, int birthYear) {
        screen.birthYear = birthYear;
    }

    public static void setBirthMonth(RegisterScreen screen, int birthMonth) {
        screen.birthMonth = birthMonth;
    }

    public static void setBirthDay(RegisterScreen screen, int birthDay) {
        screen.birthDay = birthDay;
    }

    public static void updateBirthday(RegisterScreen screen) {
        screen.updateBirthdayText();
    }
}
