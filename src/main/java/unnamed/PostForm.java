/*
 * Builds a centred posting form on top of LoginForm. It holds a tiled background, a qualifier
 * label with a coloured field, a text field, a check item, and a send icon in a separate button
 * box. The add methods place each item relative to earlier ones, so call order matters:
 * addInfoLine needs a child already in children2, and addDisableReplyButton needs infoField. Added
 * items go into children2 for painting and into state for focus. updateFields and appendInfo later
 * edit the fields in place.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class PostForm extends LoginForm {
  /* ---------------- Instance Fields ---------------- */
  public InputField replyField;
  public InputField infoField;
  private SelectableItem selectable;
  private IconItem icon;

  /* ---------------- Methods ---------------- */
  public PostForm() {
    layoutMode = 4;
    buttonBox = new LayoutContainer(this, (byte) 0, layoutMode);
    // The add methods use these as the left, top, right and bottom adjustments.
    shakeOffsets[0] = 4;
    shakeOffsets[1] = 5;
    shakeOffsets[2] = -3;
    shakeOffsets[3] = -5;
  }

  public void layoutBackground() {
    ImageView bglf = new ImageView(this);
    bglf.setImagePath("/po_lf.png");
    ImageView bg = new ImageView(this);
    bg.setImagePath("/po_bg.png");
    ImageView bgrg = new ImageView(this);
    bgrg.setImagePath("/po_rg.png");

    int bgWidth = 10;
    int measuredWidth = bglf.width;
    int rightWidth = bgrg.width;
    int tileWidth = bg.width;
    int tileHeight = bg.height;
    // Ten middle tiles plus both caps: tiles of 20 and caps of 8 give 216, centred at x 12 on a
    // 240 wide screen.
    int spanWidth = bgWidth * tileWidth + measuredWidth + rightWidth;
    this.height = tileHeight;
    this.width = spanWidth;
    int screenW = Display2.screenWidth;
    int posX = (screenW - spanWidth) >> 1;
    this.offsetX = posX;
    int screenH = Display2.screenHeight;
    int posY = (screenH - tileHeight) >> 1;
    this.offsetY = posY;

    addChild(bglf);
    // Each pass adds the current tile and then creates a fresh view for the next pass, so every
    // added tile is a distinct child.
    for (int i = bgWidth; --i >= 0; ) {
      addChild(bg);
      bg = new ImageView(this);
      bg.setImagePath("/po_bg.png");
    }
    addChild(bgrg);

  }

  public void addOptionButton(String label, String qualifier, final ButtonAction action) {
    int focusText = 0xFFFFC8;
    int borderColor = 0x646464;
    int height = 120;
    int x = paddingOffsets[0] + shakeOffsets[0];
    int baseY = paddingOffsets[1] + shakeOffsets[1];
    int labelY = baseY + Display2.fontHeight;

    // With zero padding and the constructor's offsets, a 200 wide form gives 200 - 4 - 3 = 193.
    int wLabel = width - shakeOffsets[0] + shakeOffsets[2] - paddingOffsets[0] + paddingOffsets[2];

    TextLabel labelView = new TextLabel(this);
    labelView.setText(label);
    labelView.textColor = 0x000000;
    labelView.setAlign(6);
    labelView.offsetX = x;
    labelView.offsetY = labelY;

    // The label is capped at 120 pixels, the value of the local named height.
    if (labelView.width > height) {
      labelView.width = height;
    }
    Hashtable info = ProfileOptions.findQualifierByName(qualifier);
    String title = (String) info.get("Qualifier_Translated");
    String bg = (String) info.get("Qualifier_Background");

    replyField = new InputField(this);
    replyField.borderColor = borderColor;
    replyField.focusColor = focusText;
    replyField.setAlign(6);
    replyField.offsetX = x + labelView.width + 5;
    int fontH = Display2.fontHeight;
    replyField.offsetY = baseY + (fontH >> 1);
    // The field takes the rest of the width after the label and a 5 pixel gap.
    replyField.width = wLabel - labelView.width - 5;
    replyField.height = fontH;
    replyField.setText(title);
    replyField.textColor = 0xFFFFFF;
    // The background is parsed as hex, and a value that is not hex throws NumberFormatException.
    int bgColor = Integer.valueOf(bg, 16).intValue();
    replyField.bgColor = bgColor;
    replyField.setListener(action);

    children2.addElement(labelView);
    children2.addElement(replyField);
    state.add(replyField);
  }

  public void addInfoLine(String label, final ButtonAction action) {
    int focusText = 0xFFFFC8;
    int borderColor = 0x646464;
    int offsetX = paddingOffsets[0];
    int x = offsetX + shakeOffsets[0];

    int wLabel = width - shakeOffsets[0] + (shakeOffsets[2] - paddingOffsets[0]) + paddingOffsets[2];
    // Placed below the last child, at its offsetY plus half its height plus 5, then moved down
    // half a font height more.
    Widget last = (Widget) children2.lastElement();
    int height = last.height >> 1;
    int labelY = last.offsetY + height + 5;

    infoField = new InputField(this);
    infoField.borderColor = borderColor;
    infoField.focusColor = focusText;
    infoField.setAlign(6);
    infoField.offsetX = x;
    int fontH = Display2.fontHeight;
    infoField.offsetY = labelY + (fontH >> 1);
    infoField.width = wLabel;
    infoField.height = fontH;
    infoField.setPrompt(ProfileOptions.editPrompts[0]);
    infoField.setText(label);
    infoField.setListener(action);

    children2.addElement(infoField);
    state.add(infoField);
  }

  public void addDisableReplyButton(ButtonAction action) {
    int offsetX = paddingOffsets[0];
    int x = offsetX + shakeOffsets[0];
    int offsetY = paddingOffsets[1];
    int baseY = offsetY + shakeOffsets[1];
    // Starts 3 pixels past the lower half of infoField and half a font height further down, with
    // the top padding and shake added on top.
    int infoBottom = infoField.offsetY + (infoField.height >> 1) + 3;
    int labelY = baseY + infoBottom;
    int focusText = 0xFFFFC8;
    int inset = Display2.fontHeight >> 1;
    labelY += inset;

    int size = Display2.fontHeight;
    selectable = new SelectableItem(this);
    selectable.offsetX = x;
    selectable.offsetY = labelY;
    selectable.width = size;
    selectable.height = size;
    selectable.setLabelText("\u7981\u6b62\u56de\u8986");
    // The item is not focusable, yet it is still added to state.
    selectable.focusable = false;
    selectable.setListener(action);
    selectable.setAlign(6);
    selectable.setColorAndSize(focusText, size, size);

    selectable.offsetX = x;
    // layoutAt gets 5 and one and a half font heights, for example 24 for a 16 pixel font.
    int labelWidth = size * 3 / 2;
    selectable.offsetY = labelY;
    selectable.layoutAt(5, labelWidth);

    children2.addElement(selectable);
    state.add(selectable);

  }

  public void addPlurkButton(ButtonAction action) {
    int offsetY = this.offsetY;
    int height = this.height;
    int baseY = offsetY + height;
    // shakeOffsets[3] is -5 from the constructor, so the box sits 5 pixels above the form's bottom
    // edge.
    baseY += shakeOffsets[3];
    buttonBox.offsetY = baseY;
    int iconSize = Display2.fontHeight;
    // This changes the shared padding array, so each call shrinks it by another font height.
    paddingOffsets[3] -= iconSize;
    icon = new IconItem(buttonBox);
    icon.setListener(action);
    icon.selectedIcon = "/po_plurk.png";
    icon.setText("/po_plurk.png");
    icon.setAlign(36);

    buttonBox.addChild(icon);
    state.add(icon);
  }

  public void updateFields(Hashtable info) {
    String title = (String) info.get("Qualifier_Translated");
    String bg = (String) info.get("Qualifier_Background");

    replyField.setText(title);
    // Uses the same hex parsing as addOptionButton, which must have created replyField first.
    int bgColor = Integer.valueOf(bg, 16).intValue();
    replyField.bgColor = bgColor;
  }

  public void appendInfo(String info) {
    StringBuffer text = new StringBuffer(String.valueOf(infoField.text));
    text.append(" ").append(info);
    infoField.setText(text.toString());
  }

  public void paint(Graphics gfx) {
    super.paint(gfx);
    int index = 0;
    Widget widget = null;
    // Children are painted after the superclass in insertion order, so later items draw over
    // earlier ones.
    while (index < children2.size()) {
      widget = (Widget) children2.elementAt(index);
      widget.paint(gfx);
      index++;
    }
  }

  public void onActivate() {
    super.onActivate();
  }

  public void release() {
    replyField = null;
    infoField = null;
    selectable = null;
    icon = null;
    super.release();
  }
}
