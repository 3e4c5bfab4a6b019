/*
 * Holds one entry of a settings menu drawn without a real Form: plain text, a choice over labels,
 * or a composite number shown with a unit and a none label. selectedIndex serves both as the
 * chosen label's index and as the number. nextChoice and selectPrevious step it through labels,
 * skipping null slots, while increaseNumber and decrease step it within minValue..maxValue and
 * wrap on short presses. toString, getDisplayValue and getValue turn the index into text or a
 * saved value, and the composite forms treat noneIndex as none.
 */
package ralvaria;

/**
* A setting item, used in place of a real Form.
*/
public final class SettingItem {
  private String text = "";
  /**
   * Choice items keep their option names here, indexed by selectedIndex. Composite items keep
   * title, unit and none text at positions 0, 1 and 2.
   */
  private String[] labels = null;  // values
  private boolean enabled = true;
  private boolean wrap = false;
  private boolean numeric = false;
  private boolean ranged = false;
  private boolean active = false;  // range in use
  private boolean locked = false;
  private boolean keep = false;
  private boolean choice = false;
  private boolean multiline = false;
  private boolean visible = true;
  private boolean composite = false;  // text,number,None

  private int startValue = 0;
  private int noneIndex = 0;
  private int itemId;
  /**
   * For choice items this indexes labels; for composite items it is the number itself, and equals
   * noneIndex when the value is none.
   */
  private int selectedIndex = 0;  // value, 0 based
  private int minValue = 0;
  private int maxValue = 0;
  private short flags = 0;  // optional

  protected float fraction = 0;
  protected float cachedBearing = 0;  // bearing to a listed map element, 0 = not yet computed
  private byte step = 1;
  /**
   * Only 1 and 10 are handled specially by getDisplayValue; any other value shows hundredths.
   */
  private byte decimals = 1;  // 1 units, 10 tenths, otherwise hundredths

  public SettingItem(int id, String text) {
    itemId = id;
    this.text = text;
    numeric = false;
  }

  public SettingItem(int id, String text, short flags) {
    itemId = id;
    this.text = text;
    numeric = false;
    this.flags = flags;
  }

  public SettingItem(String text, short flags) {
    itemId = 0;
    this.text = text;
    numeric = false;
    this.flags = flags;
  }

  /**
   * Creates a Ranged type item
   */
  public SettingItem(int id, String text, boolean none, boolean grayToZero, int noneIndex) {
    itemId = id;
    this.text = text;
    ranged = true;
    wrap = grayToZero;
    this.noneIndex = noneIndex;
  }

  /**
   * Item that shows [Text          ]  [  7][sec   ]  [None   ]
   */
  public SettingItem(int id, String labelLeft, String labelMid, String labelRight, int noneIndex, int val, int valFrom, int valTo) {
    // text stays "" for this form, so getTitle and toString read labels[0] instead.
    itemId = id;
    labels = new String[3];
    labels[0] = labelLeft;
    labels[1] = labelMid;
    labels[2] = labelRight;
    composite = true;
    multiline = true;

    minValue = valFrom;
    maxValue = valTo;
    // Clamps the start value into range, so val 90 with 0..60 starts at 60.
    selectedIndex = Math.max(minValue, Math.min(maxValue, val));

    this.noneIndex = noneIndex;
  }

  /**
  * Single selection list
  */
  public SettingItem(int id, String text, String[] names, int val, boolean multiline) {
    this.text = text;
    itemId = id;
    labels = names;
    numeric = false;
    choice = true;

    selectedIndex = val;
    this.multiline = multiline;
  }

  public SettingItem(int id, String text, boolean negative, boolean wrap) {
    itemId = id;
    this.text = text;
    numeric = true;
    this.wrap = wrap;
  }

  public final String toString() {
    if (choice) return text + ": " + labels[selectedIndex];
    else if (composite) {
      // With labels {"Delay","sec","None"} and noneIndex 0, selectedIndex 7 gives "Delay: 7sec"
      // with no space, while 0 gives "Delay: None".
      return labels[0] + ": " + (selectedIndex == noneIndex ? labels[2] : String.valueOf(selectedIndex) + labels[1]);
    } else return text;
  }

  public final String getText() {
    return text;
  }

  public final boolean isMultiline() {
    return multiline;
  }

  public final String getLabel() {
    return labels[selectedIndex];
  }

  public final String getDisplayValue() {
    // Checked before scaling, so the none label wins whatever decimals holds.
    if (selectedIndex == noneIndex) return labels[2];  // none/off

    if (decimals == 1) {
      return selectedIndex + " " + labels[1];  // Eg. 8 sec
    } else if (decimals == 10) {
      // In tenths mode selectedIndex 85 is passed to Formatter as 8.5 with one decimal place,
      // followed by the unit.
      return Formatter.formatNumber((double) selectedIndex / 10.0, 1) + " " + labels[1];  // Eg. 8 sec
    } else {
      return Formatter.formatNumber((double) selectedIndex / 100.0, 2) + " " + labels[1];  // Eg. 8 sec
    }
  }

  /**
  * Gets the count value to save in settings (0 if none)
  */
  public final int getValue() {
    return selectedIndex == noneIndex ? 0 : selectedIndex;
  }

  public final void setTenths(int tenths) {
    decimals = 10;
  }

  public final void setText(String newText) {
    text = newText;
  }

  public final void disable() {
    // Only acts while Settings.registered is false; setRange(1, 132) also marks the range active
    // because its start is positive.
    if (!Settings.registered) {
      enabled = false;
      setRange(1, 132);
    }
  }

  /**
  * Gets the title, the first label for composite items
  */
  public final String getTitle() {
    if (composite) return labels[0];
    else return text;
  }

  /**
  * Keeps the text from being cleared by clearText
  */
  public final void keepText() {
    keep = true;
  }

  /**
   * A long press (100 or more) jumps further on longer lists: with 30 labels it moves 5, so from
   * 27 it lands on 2. The loop makes at most labels.length tries, so if every slot it tries is
   * null the selection stays put.
   */
  public final void nextChoice(int timePressed) {
    int next = selectedIndex;

    for (int i = 0; i < labels.length; i++) {  // loop through all items as needed
      if (timePressed < 100) {
        next = (next + 1) % labels.length;
      } else {
        if (labels.length > 50) next = (next + 10) % labels.length;
        else if (labels.length > 20) next = (next + 5) % labels.length;
        else if (labels.length > 6) next = (next + 2) % labels.length;
        else next = (next + 1) % labels.length;
      }
      if (labels[next] != null) {  // It is in use
        selectedIndex = next;
        return;
      }
    }
  }

  /**
   * Long presses jump back 5 over 50 labels and 2 over 20, otherwise 1; with 30 labels, from 1 it
   * lands on 29.
   */
  public final void selectPrevious(int timePressed) {
    int next = selectedIndex;

    for (int i = 0; i < labels.length; i++) {  // loop through all items as needed
      if (timePressed < 100) {
        next = (next + labels.length - 1) % labels.length;
      } else {
        if (labels.length > 50) next = (next + labels.length - 5) % labels.length;
        else if (labels.length > 20) next = (next + labels.length - 2) % labels.length;
        else next = (next + labels.length - 1) % labels.length;
      }
      if (labels[next] != null) {  // It is in use
        selectedIndex = next;
        return;
      }
    }
  }

  public final String getPlainText() {
    return text;
  }

  /**
   * A short press adds step and wraps to minValue past maxValue. A long press adds
   * step*(1+min(400,range)/40) and stops at maxValue: for 0..120 and step 1 that is 4, so 10
   * becomes 14.
   */
  public final void increaseNumber(int timePressed) {
    if (timePressed < 100) {
      selectedIndex = selectedIndex+step > maxValue ? minValue : selectedIndex+step;
    } else {
      selectedIndex = Math.min(selectedIndex+step*(1+Math.min(400, maxValue-minValue)/40), maxValue);
    }
  }

  /**
   * A short press below minValue wraps to maxValue, so 0 in 0..60 becomes 60. A long press is
   * clamped first, so it never wraps.
   */
  public final void decrease(int timePressed) {
    if (timePressed < 100) {
      selectedIndex -= step;
    } else {
      selectedIndex = Math.max(minValue, selectedIndex-step*(1+Math.min(400, maxValue-minValue)/40));
    }
    if (selectedIndex < minValue) selectedIndex = maxValue;
  }

  public final void setStep(int step) {
    // Stored as a byte, so the step must fit in -128..127.
    this.step = (byte) step;
  }

  public final boolean isChoice() {
    return choice;
  }

  public final boolean isComposite() {
    return composite;
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final int getItemId() {
    return itemId;
  }

  public final void setWrap(boolean wrap) {
    this.wrap = wrap;
  }

  public final boolean isWrap() {
    return wrap;
  }

  public final boolean closesMenu() {
    return visible;
  }

  public final void setVisible(boolean visible) {
    this.visible = visible;
  }

  public final void lock(boolean lockedForever) {
    locked = true;
  }

  public final boolean isLocked() {
    return locked;
  }

  public final boolean isNumeric() {
    return numeric;
  }

  public final boolean isRanged() {
    return ranged;
  }

  public final short getFlags() {
    return flags;
  }

  public final boolean hasFlags() {
    if (flags > 0) return true;
    else return false;
  }

  /**
   * The second argument becomes noneIndex, and the range counts as active only for a start value
   * above 0.
   */
  public final void setRange(int startValue, int noneCount) {
    this.startValue = startValue;
    this.noneIndex = noneCount;

    // We have a range defined active or not?
    active = startValue > 0;
  }

  public final boolean isActive() {
    return active;
  }

  public final int getStartValue() {
    return startValue;
  }
  public final int getNoneIndex() {
    return noneIndex;
  }

  /**
  * Saves ram by clearing unused text
  */
  public final void clearText() {
    // Text survives only after keepText; otherwise getText and toString for plain items return ""
    // afterwards.
    if (!keep) text = "";
  }

}
