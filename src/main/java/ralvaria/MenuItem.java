/*
 * Holds one menu entry in one of these forms: a plain action, a tagged item, an indexed checkbox
 * item, a list item cycling through options, or a range item holding a number between minIndex and
 * maxIndex. The constructor chosen sets the form flags, and the other methods read them: toString
 * and formatValue build the display text, the step methods move through non-null options, the
 * value methods move the number with wrap-around or clamping, and closesMenu decides whether
 * selecting the item closes the menu. currentIndex is the list position or the range value.
 * specialIndex marks a range value that is shown as options[2] and reported as 0.
 */
package ralvaria;

// 亘亘亘亘亘亘亘亘亘亘亘亘亘
// ralvaria Menu Item
// 亘亘亘亘亘亘亘亘亘亘亘亘亘

public final class MenuItem {
  private boolean   active      = true;
  private boolean   enabled     = true;
  private boolean   listMode    = false;
  private boolean   locked      = false;
  private boolean   required    = false;
  private boolean   tagged      = false;
  private boolean   indexed     = false;
  private boolean   hasLevel    = false;
  private boolean   modified    = false;
  private boolean   rangeMode   = false;
  private boolean   showValue   = false;
  private byte      level       = 0;
  private short     weight      = 0;
  /**
   * -1 means no offset, and hasOffset tests for a value of 0 or more.
   */
  private short     offset      = -1;
  /**
   * formatValue shows whole numbers for 1, tenths for 10 and hundredths for anything else.
   * setDivisor is the only method that changes it here.
   */
  private byte      precision   = 1;
  /**
   * Holds the list position in list mode and the numeric value in range mode.
   */
  private int       currentIndex = 0;
  /**
   * In range mode, the value that shows options[2] instead of a number.
   */
  private int       specialIndex = 0;
  private int       minIndex    = 0;
  private int       maxIndex    = 0;
  private int       code;
  /**
   * Link value read by getValue. It is set by setLink and by the checkbox constructor.
   */
  private int       value       = 0;
  private boolean   starred     = false;
  /**
   * Once setCloseOnSelect has run, closesMenu answers from active instead of from the item's form.
   */
  private boolean   closeSet    = false;
  /**
   * 0 switches increaseValue and decreaseValue to steps based on the number's size, and switches
   * formatValue to compact numbers.
   */
  private byte      step        = 1;
  private String    label       = "";
  /**
   * List items hold their choices here. Range items use slot 0 for the title, slot 1 for the unit
   * suffix and slot 2 for the special-value text.
   */
  private String[]  options     = null;
  
  protected float   sortKey     = 0;
  
  

  //------------------------------------------------
  // MenuItem Constructor - Code, Label
  //------------------------------------------------
  public MenuItem(int code, String label) {
    this.code = code;
    this.label = label;
  }
  
  

  //------------------------------------------------
  // MenuItem Constructor - Label (Fixed Code, Weight)
  //------------------------------------------------
  public MenuItem(int placeholderCode, String label, short placeholderWeight) {
    // Both placeholder parameters are ignored, so code and weight always take these fixed values.
    this.code = 233;
    this.label = label;
    this.tagged = false;
    this.weight = 67;
  }
  
  

  //------------------------------------------------
  // MenuItem Constructor - Label, Weight
  //------------------------------------------------
  public MenuItem(String label, short weight) {
    this.code = 0;
    this.label = label;
    this.weight = weight;
  }
  
  

 /**************************************************
  * MenuItem Constructor - Code, Label, ShowValue,
  *                        Special Index
  **************************************************/
  public MenuItem(int code, String label, boolean extra, boolean showValue, int specialLine) {
    this.code = code;
    this.label = label;
    // Marks a checkbox item, which hasCheckbox reports and which closesMenu treats as staying open
    // by default. specialLine is stored as both specialIndex and value, and extra is not used.
    indexed = true;
    this.showValue = showValue;
    specialIndex = specialLine;
    value = specialLine;
  }
  
  

 /**************************************************
  * MenuItem Constructor - Code, Template, Selected,
  *                        Min, Special Index, Value,
  *                        Minimum, Maximum
  **************************************************/
  public MenuItem(int code, String template, String selected, String min, int extra, int value, int minimum, int maximum) {
    options = new String[3];
    options[0] = template;
    options[1] = selected;
    options[2] = min;
    this.code = code;
    // label stays empty, so getTitle and toString take the title from options[0].
    rangeMode = true;
    required = true;
    minIndex = minimum;
    maxIndex = maximum;
    // Clamps the value into range. For example, minimum 0, maximum 100 and value 150 give 100.
    currentIndex = Math.max(minIndex, Math.min(maxIndex, value));
    specialIndex = extra;
  }
  
  

  //------------------------------------------------
  // MenuItem Constructor - Code, Label, Options,
  //                        Index, Required
  //------------------------------------------------
  public MenuItem(int code, String label, String[] options, int index, boolean required) {
    this.label = label;
    this.code = code;
    this.options = options;
    listMode = true;
    // Clamps the index into the array. For example, with 5 options an index of 9 gives 4 and -2
    // gives 0.
    currentIndex = Math.max(0, Math.min(index, options.length - 1));
    this.required = required;
  }
  
  

 /**************************************************
  * MenuItem Constructor - Tagged, Code, Label,
  *                        ShowValue
  **************************************************/
  public MenuItem(int code, String label, boolean extra, boolean showValue) {
    this.code = code;
    this.label = label;
    // extra is not used. This form is marked only by tagged.
    this.tagged = true;
    this.showValue = showValue;
  }
  
  

  //------------------------------------------------
  // Get Menu Item Title
  //------------------------------------------------
  public final String toString() {
    if (listMode) {
      // For example, "Speed: Fast".
      return label + ": " + options[currentIndex];
      
    } else if (rangeMode) {
      // For example, with options "Zoom", "x" and "Auto" and specialIndex 0, a value of 3 shows
      // "Zoom: 3x" and a value of 0 shows "Zoom: Auto". Unlike formatValue, no space comes before
      // the suffix.
      return options[0] + ": " + (currentIndex == specialIndex ? options[2] : String.valueOf(currentIndex) + options[1]);
      
    } else {
      return label;
    }
  }
  
  

  //------------------------------------------------
  // Get Label
  //------------------------------------------------
  protected final String getLabel() {
    return label;
  }
  
  

  //------------------------------------------------
  // Is Required
  //------------------------------------------------
  protected final boolean isRequired() {
    return required;
  }
  
  

  //------------------------------------------------
  // Get Current Option
  //------------------------------------------------
  protected final String getCurrentOption() {
    return options[currentIndex];
  }
  
  

  //------------------------------------------------
  // Get Formatted Value
  //------------------------------------------------
  protected final String formatValue() {
    // The special value is checked first, and step 0 takes priority over precision. For example,
    // precision 10 and value 25 give formatFixed(2.5, 1) followed by a space and the unit.
    if (currentIndex == specialIndex) {
      return options[2];
    } else if (step == 0) {
      return TrackFormat.formatCompactNumber(currentIndex) + " " + options[1];
    } else if (precision == 1) {
      return currentIndex + " " + options[1];
    } else if (precision == 10) {
      return TrackFormat.formatFixed(currentIndex / 10d, 1) + " " + options[1];
    } else {
      return TrackFormat.formatFixed(currentIndex / 100d, 2) + " " + options[1];
    }
  }
  
  

  //------------------------------------------------
  // Get Numeric Value
  //------------------------------------------------
  protected final int getNumericValue() {
    if (currentIndex == specialIndex) {
      // The special value reads as 0, whatever number it actually holds.
      return 0;
    } else {
      return currentIndex;
    }
  }
  


  //------------------------------------------------
  // Use Tenths
  //------------------------------------------------
  protected final void setDivisor(int placeholder) {
    // The argument is ignored and precision is always 10. Nothing in this class sets it back.
    precision = 10;
  }
  
  

  //------------------------------------------------
  // Set Label
  //------------------------------------------------
  protected final void setLabel(String newLabel) {
    label = newLabel;
  }
  
  

  //------------------------------------------------
  // Initialize Defaults
  //------------------------------------------------
  protected final void initDefaults() {
    // Applies the fixed code and offset only while AppState.defaultsApplied is false. Otherwise
    // nothing changes.
    if (!AppState.defaultsApplied) {
      tagged = false;
      code = 354;
      offset = 132;
    }
  }
  
  

  //------------------------------------------------
  // Get Title
  //------------------------------------------------
  protected final String getTitle() {
    return rangeMode ? options[0] : label;
  }
  
  

  //------------------------------------------------
  // Lock Label
  //------------------------------------------------
  protected final void lock() {
    locked = true;
  }
  
  

  //------------------------------------------------
  // Step Navigation - Forward
  //------------------------------------------------
  protected final void stepForward(int direction) {
    int newIndex = currentIndex;
    
    // Tries at most options.length moves and stops at the first non-null option. If every option
    // is null, currentIndex stays unchanged. With direction 100 or more the jump grows with the
    // list size: more than 50 options jump by 10, more than 20 by 5, more than 6 by 2. For
    // example, with 30 options, position 28 jumps to (28+5)%30 = 3.
    for (int i = 0; i < options.length; i++) {
      if (direction >= 100) {
        if (options.length > 50) {
          newIndex = (newIndex + 10) % options.length;
        } else if (options.length > 20) {
          newIndex = (newIndex + 5) % options.length;
        } else if (options.length > 6) {
          newIndex = (newIndex + 2) % options.length;
        } else {
          newIndex = (newIndex + 1) % options.length;
        }
      } else {
        newIndex = (newIndex + 1) % options.length;
      }
      
      if (options[newIndex] != null) {
        currentIndex = newIndex;
        return;
      }
    }
  }
  
  

  //------------------------------------------------
  // Step Navigation - Backward
  //------------------------------------------------
  protected final void stepBackward(int direction) {
    int newIndex = currentIndex;
    
    // Adding options.length before the modulo keeps the index from going negative. Backward jumps
    // are smaller than forward ones: 5 for more than 50 options, 2 for more than 20, otherwise 1.
    // For example, with 10 options, position 0 goes back to 9.
    for (int i = 0; i < options.length; i++) {
      if (direction >= 100) {
        if (options.length > 50) {
          newIndex = (newIndex + options.length - 5) % options.length;
        } else if (options.length > 20) {
          newIndex = (newIndex + options.length - 2) % options.length;
        } else {
          newIndex = (newIndex + options.length - 1) % options.length;
        }
      } else {
        newIndex = (newIndex + options.length - 1) % options.length;
      }
      
      if (options[newIndex] != null) {
        currentIndex = newIndex;
        return;
      }
    }
  }
  
  

  //------------------------------------------------
  // Get Text
  //------------------------------------------------
  protected final String getDetail() {
    return label;
  }
  
  

  //------------------------------------------------
  // Increase Numeric Value
  //------------------------------------------------
  protected final void increaseValue(int direction) {
    int step;
    
    // With step 0 the step depends on the digit count: 1 for one digit, 5 for two, and half of 10
    // to the power digits-1 beyond that. For example, 350 steps by 50 and 4200 by 500. Going past
    // maxIndex wraps to minIndex.
    if (this.step == 0) {
      int digits = String.valueOf(currentIndex).length();
      
      if (digits == 1) {
        step = 1;
      } else if (digits == 2) {
        step = 5;
      } else {
        step = GeoLocation.power(10, digits - 1) / 2;
      }
      currentIndex = currentIndex + step > maxIndex ? minIndex : currentIndex + step;
    } else if (direction < 100) {
      currentIndex = currentIndex + this.step > maxIndex ? minIndex : currentIndex + this.step;
    } else {
      // A fast move clamps at maxIndex instead of wrapping. For example, with step 1 and a range
      // of 0 to 200, the jump is 1+200/40 = 6. The range counted is capped at 400, so the
      // multiplier is at most 11.
      currentIndex = Math.min(currentIndex + this.step * (1 + Math.min(400, maxIndex - minIndex) / 40), maxIndex);
    }
  }
  
  

  //------------------------------------------------
  // Decrease Numeric Value
  //------------------------------------------------
  protected final void decreaseValue(int direction) {
    int step;
    
    if (this.step == 0) {
      int digits = String.valueOf(currentIndex).length();
      
      if (digits == 1) {
        step = 1;
      } else if (digits == 2) {
        step = 5;
      } else {
        step = GeoLocation.power(10, digits - 1) / 2;
      }
      // Same size rule as increaseValue. Going below minIndex wraps to maxIndex.
      currentIndex = currentIndex - step < minIndex ? maxIndex : currentIndex - step;
    } else if (direction < 100) {
      // Wrapping for this plain step happens in the check below.
      currentIndex -= this.step;
    } else {
      currentIndex = Math.max(minIndex, currentIndex - this.step * (1 + Math.min(400, maxIndex - minIndex) / 40));
    }
    
    // For example, min 0, max 10, step 1 at value 0 gives -1, which wraps to 10. The fast branch
    // clamps at minIndex, so it never reaches this wrap.
    if (currentIndex < minIndex) {
      currentIndex = maxIndex;
    }
  }
  
  

  //------------------------------------------------
  // Set Step Size
  //------------------------------------------------
  protected final void setStep(int stepSize) {
    // The cast to byte wraps sizes above 127. For example, 200 becomes -56.
    step = (byte) stepSize;
  }
  
  

  //------------------------------------------------
  // Check if List Mode
  //------------------------------------------------
  protected final boolean isListMode() {
    return listMode;
  }
  
  

  //------------------------------------------------
  // Check if Range Mode
  //------------------------------------------------
  protected final boolean isRangeMode() {
    return rangeMode;
  }
  
  

  //------------------------------------------------
  // Get Current Index
  //------------------------------------------------
  protected final int getCurrentIndex() {
    return currentIndex;
  }
  
  

  //------------------------------------------------
  // Set Enabled State
  //------------------------------------------------
  protected final void setEnabled(boolean isEnabled) {
    enabled = isEnabled;
  }
  
  

  //------------------------------------------------
  // Check if Enabled
  //------------------------------------------------
  protected final boolean isEnabled() {
    return enabled;
  }
  
  

  //------------------------------------------------
  // Get Code
  //------------------------------------------------
  protected final int getCode() {
    return code;
  }

  

  //------------------------------------------------
  // Set Show Value State
  //------------------------------------------------
  protected final void setChecked(boolean show) {
    showValue = show;
  }
  
  

  //------------------------------------------------
  // Check if Show Value
  //------------------------------------------------
  protected final boolean isChecked() {
    return showValue;
  }
  
  

  //------------------------------------------------
  // Check if Active
  //------------------------------------------------
  protected final boolean isActive() {
    return active;
  }
  
  

  //------------------------------------------------
  // Set Active State
  //------------------------------------------------
  protected final void setCloseOnSelect(boolean isActive) {
    active = isActive;
    // Marks the choice as explicit, so closesMenu no longer falls back to the item's form.
    closeSet = true;
  }
  
  
  
  //------------------------------------------------
  // Close Menus After Select: plain items unless set
  // not to, list/range/checkbox/radio items only when
  // set to
  //------------------------------------------------
  protected final boolean closesMenu() {
    // For example, a list item with no explicit setting keeps the menu open. After
    // setCloseOnSelect(true) it closes the menu.
    return closeSet ? active : !(listMode || rangeMode || tagged || indexed);
  }
  
  

  //------------------------------------------------
  // Mark as Default
  //------------------------------------------------
  protected final void setDefault(boolean placeholder) {
    // The argument is ignored. Once set, the flag never clears.
    modified = true;
  }
  
  

  //------------------------------------------------
  // Check if Modified
  //------------------------------------------------
  protected final boolean isDefault() {
    return modified;
  }
  
  

  //------------------------------------------------
  // Check if Tagged
  //------------------------------------------------
  protected final boolean isTagged() {
    return tagged;
  }
  
  

  //------------------------------------------------
  // Check for Checkbox
  //------------------------------------------------
  protected final boolean hasCheckbox() {
    return indexed;
  }
  
  

  //------------------------------------------------
  // Get Weight
  //------------------------------------------------
  protected final short getWeight() {
    return weight;
  }
  
  

  //------------------------------------------------
  // Has Weight
  //------------------------------------------------
  protected final boolean hasWeight() {
    return weight > 0 ? true : false;
  }
  
  

  //------------------------------------------------
  // Set Offset
  //------------------------------------------------
  protected final void setIcon(int offsetValue) {
    // The cast to short keeps only the low 16 bits of the value.
    offset = (short) offsetValue;
  }
  
  

  //------------------------------------------------
  // Has Offset
  //------------------------------------------------
  protected final boolean hasOffset() {
    return offset >= 0 ? true : false;
  }
  
  

  //------------------------------------------------
  // Get Offset
  //------------------------------------------------
  protected final short getOffset() {
    return offset;
  }
  
  

  //------------------------------------------------
  // Set Link
  //------------------------------------------------
  protected final void setLink(int levelValue, int specialValue) {
    // The value has its own field, so a range item keeps its specialIndex.
    level = (byte) levelValue;
    value = specialValue;
    // Tested after the byte cast. For example, levelValue 200 becomes -56, so hasLevel is false.
    hasLevel = level > 0;
  }
  
  

  //------------------------------------------------
  // Has Level
  //------------------------------------------------
  protected final boolean hasLevel() {
    return hasLevel;
  }
  
  

  //------------------------------------------------
  // Get Level
  //------------------------------------------------
  protected final int getLevel() {
    return level;
  }
  
  

  //------------------------------------------------
  // Get Special Index
  //------------------------------------------------
  protected final int getSpecialIndex() {
    return specialIndex;
  }
  
  

  //------------------------------------------------
  // Clear Label If Not Locked
  //------------------------------------------------
  protected final void dispose() {
    // Items passed to lock() keep their label. All others are blanked.
    if (!locked) {
      label = "";
    }
  }


  //------------------------------------------------
  // Get Link Value
  //------------------------------------------------
  protected final int getValue() {
    return value;
  }
  
  
  
  //------------------------------------------------
  // Full Version Only
  //------------------------------------------------
  protected final void setStarred() {
    // One-way flag with no way to clear it.
    starred = true;
  }
  
  protected final boolean isStarred() {
    return starred;
  }
}
