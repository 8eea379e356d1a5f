/*
 * Builds a centered login dialog. A background strip is assembled from three images, an optional
 * header message sits above it, labeled input fields stack below the header, and a row of buttons
 * is attached to the bottom edge. The shakeOffsets and paddingOffsets arrays are shared layout
 * state: addMessage and addButton adjust paddingOffsets, and addLabeledField reads it afterwards,
 * so the message should be added before fields and the first button. Input fields and action
 * buttons are registered in the inherited focus state. Painting, activation and release walk the
 * header, then the field list, then the button box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LoginForm extends LayoutContainer {
    public LayoutContainer headerBox;
    public Vector children2;
    public LayoutContainer buttonBox;
    public byte layoutMode;
    /**
     * Index 0 and 2 are horizontal nudges and 1 and 3 vertical nudges applied to the header,
     * fields and button box.
     */
    public final int[] shakeOffsets = new int[]{6, 9, -6, -9};
    /**
     * Per-form insets (left, top, right, bottom) that later calls mutate in place, even though the
     * array reference is final.
     */
    public final int[] paddingOffsets = new int[]{20, 10, -20, -10};

    public LoginForm() {
        super(null, (byte) 0, (byte) 3);
        layoutBackground();
        children2 = new Vector();
        layoutMode = 6;
        // createState runs after layoutBackground, so the focus state exists before any field or
        // button is added.
        createState();
    }

    public void layoutBackground() {
        ImageView leftImage = new ImageView(this);
        leftImage.setImagePath("/login_lf.png");
        ImageView centerImage = new ImageView(this);
        centerImage.setImagePath("/login_mid.png");
        ImageView rightImage = new ImageView(this);
        rightImage.setImagePath("/login_rg.png");
        int left = leftImage.width;
        int right = rightImage.width;
        int middle = centerImage.width;
        this.height = centerImage.height;
        // Width is one left cap, three middle tiles and one right cap. For example, caps of 10 and
        // a tile of 60 give 10 + 180 + 10 = 200.
        this.width = left + (middle * 3) + right;
        // Subtraction binds tighter than the shift, so this is (screenWidth - width) / 2. For
        // example, (240 - 200) >> 1 = 20.
        this.offsetX = Display2.screenWidth - this.width >> 1;
        this.offsetY = Display2.screenHeight - this.height >> 1;
        addChild(leftImage);
        // Runs three times. Each pass adds the current middle tile and then loads a fresh one,
        // because a widget instance can be added only once per slot.
        for (int i = 3; --i >= 0; ) {
            addChild(centerImage);
            centerImage = new ImageView(this);
            centerImage.setImagePath("/login_mid.png");
        }
        addChild(rightImage);
    }

    public final void addMessage(String message, int color) {
        Widget widget;
        if (TextUtils.isBlank(message)) {
            return;
        }
        // Each call replaces any previous header. The header is moved down by shakeOffsets[1] (9).
        this.headerBox = new LayoutContainer(this, (byte) 0, (byte) 4);
        LayoutContainer p = this.headerBox;
        p.offsetY = p.offsetY + this.shakeOffsets[1];
        // A message starting with "/" is treated as an image resource path and shown as an image
        // rather than text.
        if (message.startsWith("/")) {
            ImageView image = new ImageView(this.headerBox);
            image.setImagePath(message);
            widget = image;
        } else {
            TextLabel textView = new TextLabel(this.headerBox);
            textView.setText(message);
            textView.textColor = color;
            widget = textView;
        }
        this.headerBox.addChild(widget);
        int[] padding = this.paddingOffsets;
        // The top inset grows by the header height so the first labeled field starts below the
        // message.
        padding[1] = padding[1] + this.headerBox.height;
    }

    public final void addWidget(Widget widget) {
        int y;
        int x;
        // The first widget goes at the form origin, below the header if there is one. Later
        // widgets stack directly under the previous one.
        if (this.children2.isEmpty()) {
            x = this.offsetX;
            y = this.offsetY;
            if (this.headerBox != null) {
                y += this.headerBox.height;
            }
        } else {
            Widget prev = (Widget) this.children2.lastElement();
            x = prev.offsetX;
            y = prev.offsetY + prev.height;
        }
        widget.offsetX = x;
        widget.offsetY = y;
        this.children2.addElement(widget);
    }

    public final InputField addTextField(String label, String text, ButtonAction action) {
        // Delegates with fixed label, border and focus colors.
        return addLabeledField(label, 0, text, 6579300, 16777160, action);
    }

    public final InputField addLabeledField(String label, int labelColor, String text, int borderColor, int focusColor, ButtonAction action) {
        Widget widget;
        // For example, with the default insets x = 20 + 6 = 26 and y = 10 + 9 = 19, plus any
        // header height added by addMessage.
        int x = this.paddingOffsets[0] + this.shakeOffsets[0];
        int y = this.paddingOffsets[1] + this.shakeOffsets[1];
        int innerWidth = this.width - this.shakeOffsets[0] + this.shakeOffsets[2];
        int[] padding = this.paddingOffsets;
        // For example, with width 200: innerWidth = 200 - 6 - 6 = 188 and fieldWidth = 188 - 20 -
        // 20 = 148. The label width and a 5px gap come out of this below.
        int fieldWidth = innerWidth - padding[0] + padding[2];
        if (!this.children2.isEmpty()) {
            Widget last = (Widget) this.children2.lastElement();
            // After the first row, the new row starts 3px below the vertical middle of the last
            // child, which is the previous input field.
            y = last.offsetY + (last.height >> 1) + 3;
        }
        LayoutContainer box = null;
        // A blank label, or any label not starting with "/", becomes a text label. Only
        // "/"-prefixed labels load an image.
        if (TextUtils.isBlank(label) || !label.startsWith("/")) {
            TextLabel textView = new TextLabel(this);
            textView.setText(label);
            textView.textColor = labelColor;
            textView.setAlign(6);
            widget = textView;
        } else {
            ImageView imageView = new ImageView(this);
            imageView.setImagePath(label);
            imageView.setAlign(6);
            widget = imageView;
        }
        widget.offsetX = x;
        // Shifting by half a font height vertically centers the label within its row.
        widget.offsetY = y + (Display2.fontHeight >> 1);
        InputField inputField = new InputField(this);
        inputField.borderColor = borderColor;
        inputField.focusColor = focusColor;
        inputField.setAlign(6);
        inputField.offsetX = widget.offsetX + widget.width + 5;
        inputField.offsetY = widget.offsetY;
        inputField.width = (fieldWidth - widget.width) - 5;
        inputField.height = Display2.fontHeight;
        inputField.setPrompt(text);
        inputField.setListener(action);
        this.children2.addElement(widget);
        this.children2.addElement(inputField);
        // Only the input field joins the focus state; its label stays unfocusable.
        this.state.add(inputField);
        return inputField;
    }

    public final Widget addButton(String selectedIcon, String text, ButtonAction action) {
        // The button box is created once, on the first call. It is placed at the form's bottom
        // edge and lifted by 9 (shakeOffsets[3] is -9). In layout mode 5 it is also shifted left
        // by 6.
        if (this.buttonBox == null) {
            this.buttonBox = new LayoutContainer(this, (byte) 0, this.layoutMode);
            this.buttonBox.offsetY = this.offsetY + this.height;
            if (this.layoutMode == 5) {
                LayoutContainer p = this.buttonBox;
                p.offsetX = p.offsetX + this.shakeOffsets[2];
            }
            this.buttonBox.offsetY += this.shakeOffsets[3];
            int[] padding = this.paddingOffsets;
            // The bottom inset shrinks by one font height only once, when the box is first
            // created.
            padding[3] = padding[3] - Display2.fontHeight;
        }
        // Without an action, text is used as an image path and the image is added as decoration,
        // with no focus registration.
        if (action == null) {
            ImageView imageView = new ImageView(this.buttonBox);
            imageView.setImagePath(text);
            imageView.setAlign(36);
            this.buttonBox.addChild(imageView);
            return imageView;
        }
        IconItem iconItem = new IconItem(this.buttonBox);
        iconItem.setListener(action);
        iconItem.selectedIcon = selectedIcon;
        iconItem.setText(text);
        iconItem.setAlign(36);
        this.buttonBox.addChild(iconItem);
        this.state.add(iconItem);
        return iconItem;
    }

    public void paint(Graphics g) {
        // The background draws first, so the header, fields and buttons paint over it.
        super.paint(g);
        if (this.headerBox != null) {
            this.headerBox.paint(g);
        }
        for (int i = 0; i < this.children2.size(); i++) {
            Widget widget = (Widget) this.children2.elementAt(i);
            widget.paint(g);
        }
        if (this.buttonBox != null) {
            this.buttonBox.paint(g);
        }
    }

    public void onActivate() {
        if (this.headerBox != null) {
            this.headerBox.onActivate();
        }
        for (int i = 0; i < this.children2.size(); i++) {
            Widget widget = (Widget) this.children2.elementAt(i);
            widget.onActivate();
        }
        if (this.buttonBox != null) {
            this.buttonBox.onActivate();
        }
        // Children are activated before the container's own activation runs.
        super.onActivate();
    }

    public void release() {
        if (this.headerBox != null) {
            this.headerBox.release();
        }
        this.headerBox = null;
        for (int i = 0; i < this.children2.size(); i++) {
            Widget widget = (Widget) this.children2.elementAt(i);
            widget.release();
        }
        // The field list is dropped after each child is released, so the form cannot lay out
        // fields again after release.
        this.children2 = null;
        if (this.buttonBox != null) {
            this.buttonBox.release();
        }
        this.buttonBox = null;
        super.release();
    }
}
