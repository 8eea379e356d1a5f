/*
 * Lets the user pick a year, month and day through three side-by-side spinner rows, each an input
 * field between two icons, all built by build. Each row's increment and decrement handlers change
 * the picker's own year, month and day fields through the static accessors, then write the new
 * value back into the field. Year and month changes call refreshDay, which re-clamps the day to
 * the month length cached in maxDay. The day handlers only read that cached bound, so build must
 * run before any handler fires.
 */
package unnamed;

public final class DatePicker extends LoginForm {
   /**
    * Public, so the chosen date can be read straight from the picker once the user is done.
    */
   public int year = 0;
   public int month = 0;
   public int day = 1;
   /**
    * Length of the current month, refreshed only by clampDay; the day handlers wrap against it.
    */
   private int maxDay;
   /**
    * The day field, kept so clampDay can rewrite its text when the day is lowered; null until
    * createDayRow runs and again after release.
    */
   private InputField dayButton;

   /**
    * The day is clamped before any row exists, so on a first build dayButton is null and only the
    * field changes; the day prompt then shows the clamped value. Example: 2023, 2, 31 with
    * daysInMonth returning 28 gives a day and day prompt of 28.
    */
   public final void build(int year, int month, int day, int borderColor, int focusColor) {
      this.year = year;
      this.month = month;
      this.day = day;
      this.clampDay();
      int left = this.paddingOffsets[0] + this.shakeOffsets[0];
      int top = this.paddingOffsets[1] + this.shakeOffsets[1];
      // innerWidth is split into equal thirds, one per row; integer division drops the remainder,
      // so an innerWidth of 200 gives fields 66 wide.
      int innerWidth = this.width - this.shakeOffsets[0] + this.shakeOffsets[2] - this.paddingOffsets[0] + this.paddingOffsets[2];
      LayoutContainer yearRow = this.createYearRow(left, top, innerWidth, borderColor, focusColor);
      LayoutContainer monthRow = this.createMonthRow(left, top, innerWidth, borderColor, focusColor);
      LayoutContainer dayRow = this.createDayRow(left, top, innerWidth, borderColor, focusColor);
      this.children2.addElement(yearRow);
      this.children2.addElement(monthRow);
      this.children2.addElement(dayRow);
   }

   // year spinner; the year never goes below 1900
   private LayoutContainer createYearRow(int left, int top, int innerWidth, int borderColor, int focusColor) {
      LayoutContainer row = new LayoutContainer(this, (byte)1, (byte)0);
      row.offsetX += left;
      row.offsetY += top;
      ImageView upIcon = new ImageView(row);
      upIcon.setImagePath("/zoom_in.png");
      InputField field = new InputField(row);
      field.borderColor = borderColor;
      field.focusColor = focusColor;
      field.offsetX = 0;
      field.offsetY = 0;
      field.width = innerWidth / 3;
      field.height = Display2.rowHeight;
      // The prompt shows the starting value; the handlers replace it with setText after each
      // change.
      field.setPrompt("" + this.year);
      ImageView downIcon = new ImageView(row);
      downIcon.setImagePath("/zoom_out.png");
      field.setListener(new ButtonAction() {
         public final void onAction(Widget source, int code) {
            ;
         }
      });
      field.setClickHandler(new IncrementListener() {
         public final void onAction(Widget source, int code) {
            // No upper bound on the year; refreshDay follows because daysInMonth takes the year as
            // well as the month.
            DatePicker.setYear(DatePicker.this, DatePicker.getYear(DatePicker.this) + 1);
            DatePicker.refreshDay(DatePicker.this);
            InputField input = (InputField)source;
            input.setText("" + DatePicker.getYear(DatePicker.this));
         }
      });
      field.setChangeHandler(new DecrementListener() {
         public final void onAction(Widget source, int code) {
            DatePicker.setYear(DatePicker.this, DatePicker.getYear(DatePicker.this) - 1);
            // From 1900 a press gives 1899, which is set back to 1900, so the text stays 1900.
            if(DatePicker.getYear(DatePicker.this) < 1900) {
               DatePicker.setYear(DatePicker.this, 1900);
            }

            DatePicker.refreshDay(DatePicker.this);
            InputField input = (InputField)source;
            input.setText("" + DatePicker.getYear(DatePicker.this));
         }
      });
      this.state.add(field);
      row.addChild(upIcon);
      row.addChild(field);
      row.addChild(downIcon);
      upIcon.offsetX += Display2.rowHeight / 2;
      downIcon.offsetX += Display2.rowHeight / 2;
      return row;
   }

   // month spinner, wrapping between 1 and 12
   private LayoutContainer createMonthRow(int left, int top, int innerWidth, int borderColor, int focusColor) {
      LayoutContainer row = new LayoutContainer(this, (byte)1, (byte)0);
      row.offsetX += left + innerWidth / 3;
      row.offsetY += top;
      ImageView upIcon = new ImageView(row);
      upIcon.setImagePath("/zoom_in.png");
      InputField field = new InputField(row);
      field.borderColor = borderColor;
      field.focusColor = focusColor;
      field.width = innerWidth / 3;
      field.height = Display2.rowHeight;
      field.setPrompt("" + this.month);
      ImageView downIcon = new ImageView(row);
      downIcon.setImagePath("/zoom_out.png");
      field.setListener(new ButtonAction() {
         public final void onAction(Widget source, int code) {
            ;
         }
      });
      field.setClickHandler(new IncrementListener() {
         public final void onAction(Widget source, int code) {
            DatePicker.setMonth(DatePicker.this, DatePicker.getMonth(DatePicker.this) + 1);
            if(DatePicker.getMonth(DatePicker.this) > 12) {
               DatePicker.setMonth(DatePicker.this, 1);
            }

            // A day beyond the new month's length is lowered to it, and the day field's text is
            // updated.
            DatePicker.refreshDay(DatePicker.this);
            InputField input = (InputField)source;
            input.setText("" + DatePicker.getMonth(DatePicker.this));
         }
      });
      field.setChangeHandler(new DecrementListener() {
         public final void onAction(Widget source, int code) {
            DatePicker.setMonth(DatePicker.this, DatePicker.getMonth(DatePicker.this) - 1);
            if(DatePicker.getMonth(DatePicker.this) < 1) {
               DatePicker.setMonth(DatePicker.this, 12);
            }

            DatePicker.refreshDay(DatePicker.this);
            InputField input = (InputField)source;
            input.setText("" + DatePicker.getMonth(DatePicker.this));
         }
      });
      this.state.add(field);
      row.addChild(upIcon);
      row.addChild(field);
      row.addChild(downIcon);
      upIcon.offsetX += Display2.rowHeight / 2;
      downIcon.offsetX += Display2.rowHeight / 2;
      return row;
   }

   // day spinner, wrapping between 1 and the length of the current month
   private LayoutContainer createDayRow(int left, int top, int innerWidth, int borderColor, int focusColor) {
      LayoutContainer row = new LayoutContainer(this, (byte)1, (byte)0);
      // Multiplying before dividing places the third row at 2*innerWidth/3, e.g. 133 for 200
      // rather than 2*66.
      row.offsetX += left + innerWidth * 2 / 3;
      row.offsetY += top;
      ImageView upIcon = new ImageView(row);
      upIcon.setImagePath("/zoom_in.png");
      InputField field = new InputField(row);
      field.borderColor = borderColor;
      field.focusColor = focusColor;
      field.offsetX = 0;
      field.offsetY = 0;
      field.width = innerWidth / 3;
      field.height = Display2.rowHeight;
      field.setPrompt("" + this.day);
      ImageView downIcon = new ImageView(row);
      downIcon.setImagePath("/zoom_out.png");
      field.setListener(new ButtonAction() {
         public final void onAction(Widget source, int code) {
            ;
         }
      });
      field.setClickHandler(new IncrementListener() {
         public final void onAction(Widget source, int code) {
            DatePicker.setDay(DatePicker.this, DatePicker.getDay(DatePicker.this) + 1);
            // No refreshDay here, because the year and month, and so maxDay, are unchanged.
            if(DatePicker.getDay(DatePicker.this) > DatePicker.getMaxDay(DatePicker.this)) {
               DatePicker.setDay(DatePicker.this, 1);
            }

            InputField input = (InputField)source;
            input.setText("" + DatePicker.getDay(DatePicker.this));
         }
      });
      field.setChangeHandler(new DecrementListener() {
         public final void onAction(Widget source, int code) {
            DatePicker.setDay(DatePicker.this, DatePicker.getDay(DatePicker.this) - 1);
            if(DatePicker.getDay(DatePicker.this) < 1) {
               DatePicker.setDay(DatePicker.this, DatePicker.getMaxDay(DatePicker.this));
            }

            InputField input = (InputField)source;
            input.setText("" + DatePicker.getDay(DatePicker.this));
         }
      });
      this.state.add(field);
      row.addChild(upIcon);
      row.addChild(field);
      row.addChild(downIcon);
      upIcon.offsetX += Display2.rowHeight / 2;
      downIcon.offsetX += Display2.rowHeight / 2;
      // Saved so later year and month changes can update the day text through clampDay.
      this.dayButton = field;
      return row;
   }

   /**
    * Recomputes maxDay from the current year and month, and only ever lowers the day, never raises
    * it; the text is rewritten only when the day changed and dayButton exists.
    */
   private void clampDay() {
      this.maxDay = DateUtil.daysInMonth(this.year, this.month);
      if(this.day > this.maxDay) {
         this.day = this.maxDay;
         if(this.dayButton != null) {
            this.dayButton.setText("" + this.day);
         }
      }

   }

   public final void onActivate() {
      super.onActivate();
   }

   public final void release() {
      // Cleared before the base release, so a later clampDay skips the text update.
      this.dayButton = null;
      super.release();
   }

   public static int getYear(DatePicker picker) {
      return picker.year;
   }

   /**
    * The setters do no range checks; each handler applies its own bounds after calling them.
    */
   public static void setYear(DatePicker picker, int value) {
      picker.year = value;
   }

   public static void refreshDay(DatePicker picker) {
      picker.clampDay();
   }

   public static int getMonth(DatePicker picker) {
      return picker.month;
   }

   public static void setMonth(DatePicker picker, int value) {
      picker.month = value;
   }

   public static int getDay(DatePicker picker) {
      return picker.day;
   }

   public static void setDay(DatePicker picker, int value) {
      picker.day = value;
   }

   public static int getMaxDay(DatePicker picker) {
      return picker.maxDay;
   }
}
