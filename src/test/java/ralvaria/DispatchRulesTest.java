package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dispatch rules the menus rest on: values written back in the units the menus were built
 * from, the licence gate of the starred items and the unlock code, and the display flags of the
 * screen a menu was opened on.
 */
public class DispatchRulesTest {

  /**
   * Key codes of the emulated device, passed straight to the display.
   */
  static final int MENU_KEY = -6, BACK_KEY = -7, FIRE_KEY = -5, LEFT_KEY = -3, RIGHT_KEY = -4;
  /**
   * Shared by every test in the class: the app is started once per JVM and keeps its state in
   * statics.
   */
  static Alerts main;

  @BeforeClass
  public static void start() throws Exception {
    main = EmulatedPhone.start();
  }

  @Test
  public void convertedValuesAreWrittenBackInTheUnitsTheMenuReadsThem() throws Exception {
    // State is static, so each test sets what it relies on and restores units at the end.
    AppState.speedUnit = 0;
    AppState.maxTrackSpeed = 0;
    menu(52, 54);                                  // Settings > Activity Profile
    step(200, RIGHT_KEY);                          // Max Track Speed: Disabled (2.9) -> 3.0 km/h
    // Stored in m/s: 3.0 km/h / 3.6 ≈ 0.833.
    assertEquals(3.0 / 3.6, AppState.maxTrackSpeed, 1e-9);
    assertEquals(30, item(200).getCurrentIndex());
    step(200, LEFT_KEY);                           // back to the special value: disabled
    assertEquals(0.0, AppState.maxTrackSpeed, 0);

    AppState.cacheLimitKb = 1024;
    menu(52, 87);                                  // Other Settings: Map Cache Size 1MB -> 2MB
    step(314, RIGHT_KEY);
    // Kept in KB: 2 MB is 2048.
    assertEquals(2048, AppState.cacheLimitKb);

    AppState.speedUnit = 4;                        // min/km: the speed limit is a pace
    // 2.0 m/s is 1000 / 2 = 500 s/km, which the menu shows as 8 min/km.
    TrackData.speedLimit = 2.0;                    // 8 min/km
    menu(18, 30);                                  // Tools > Speed Limits: Max
    step(115, RIGHT_KEY);                          // 9 min/km
    // A slower pace means a lower speed: 1000 m / (9 × 60 s) ≈ 1.85 m/s.
    assertEquals(1000.0 / 60.0 / 9, TrackData.speedLimit, 1e-9);
    AppState.speedUnit = 0;
  }

  @Test
  public void fullVersionItemsAndTheUnlockCodeAreRefusedWhileLocked() throws Exception {
    menu(18, 30);                                  // Tools > Speed Limits
    step(113, FIRE_KEY);                           // Maximum Speed Active (starred)
    assertFalse(AppState.maxSpeedActive);
    assertFalse(item(113).isChecked());
    // The refusal shows a message on the main canvas, and neither the setting nor the checkmark
    // changes.
    assertTrue(EmulatedPhone.field(main, "message") != null);

    menu(15, 59);                                  // File > Import Route > OZI (starred)
    step(67, FIRE_KEY);
    // The main canvas is still current, so the starred import opened no other screen.
    assertTrue(EmulatedPhone.current() instanceof Alerts);

    menu(15, 63);                                  // File > Export Waypoints > GPX (starred, opens a list)
    step(58, FIRE_KEY);
    // The menu stays on the export list rather than moving on.
    assertEquals(63, ((MenuList) EmulatedPhone.field(main, "menu")).getMenuType());
    assertTrue(EmulatedPhone.field(main, "message") != null);

    // Exactly one failed attempt must be counted.
    int attempts = AppState.unlockAttempts;
    menu(52);                                      // Settings > Enter Unlock Code...
    step(300, FIRE_KEY);
    // The box appears some time after the key press, so the test polls for it.
    EmulatedPhone.waitUntil("the unlock code box", 5000, () -> EmulatedPhone.current() instanceof TextBox);
    TextBox box = (TextBox) EmulatedPhone.current();
    box.setString("ABCD-1234");
    // The OK command is taken from the listener's okCommand field and sent as if the user had
    // chosen it.
    EmulatedPhone.display().commandAction((Command) EmulatedPhone.field(EmulatedPhone.field(box, "listener"), "okCommand"), box);
    assertFalse(AppState.unlocked);
    assertEquals(attempts + 1, AppState.unlockAttempts);
  }

  @Test
  public void displayFlagsGoToTheScreenTheMenuWasOpenedOn() throws Exception {
    // Only the plan screen's flag may flip, so both flags are recorded first.
    boolean plan = AppState.planFlags[14], map = AppState.mapFlags[14];
    dismiss();
    main.setMode((byte) Alerts.PLAN);
    EmulatedPhone.press(BACK_KEY);                 // the plan screen's menu
    choose(27);                                    // View Options
    step(29, FIRE_KEY);                            // Thicker Lines
    assertEquals(!plan, AppState.planFlags[14]);
    assertEquals(map, AppState.mapFlags[14]);
    assertEquals(!plan, item(29).isChecked());
    // Later tests expect the map screen.
    main.setMode((byte) Alerts.MAP);
  }

  @Test
  public void aMenuOpensOnTheItemItSelectsItself() throws Exception {
    int style = AppState.onlineMapStyle;
    AppState.onlineMapStyle = 1;
    dismiss();
    main.openMenu((short) 81, null);               // Map Source, with an online style active
    // Style 1 must open with entry 1 selected instead of the first entry.
    assertEquals(1, ((MenuList) EmulatedPhone.field(main, "menu")).getSafeSelectedIndex());
    AppState.onlineMapStyle = style;
  }

  // ---------------------------------------------------------------------------------------------

  /** Closes any menu and message, then opens the main menu and the sub-menus with these numbers. */
  static void menu(int... menus) throws Exception {
    // A known starting state, so MENU_KEY always opens the main menu.
    dismiss();
    EmulatedPhone.press(MENU_KEY);
    for (int i = 0; i < menus.length; i++) {
      choose(menus[i]);
    }
  }

  static void dismiss() throws Exception {
    // Brings the canvas back if a TextBox or other screen replaced it.
    EmulatedPhone.display().setCurrent(main);
    // Each FIRE closes one message.
    while (EmulatedPhone.field(main, "message") != null) {
      EmulatedPhone.press(FIRE_KEY);
    }
    while (EmulatedPhone.field(main, "menu") != null) {
      EmulatedPhone.press(BACK_KEY);
    }
    assertNull(EmulatedPhone.field(main, "menu"));
  }

  /**
   * Sub-menus are matched by their weight.
   */
  static void choose(int weight) throws Exception {
    step(weight, FIRE_KEY);
  }

  /** Selects the item with this sub-menu number or code and presses a key on it. */
  static void step(int code, int key) throws Exception {
    MenuList m = (MenuList) EmulatedPhone.field(main, "menu");
    // item() throws when the code is absent. An empty menu returns without pressing anything.
    for (int i = 0; i < m.size(); i++) {
      if (m.itemAt(i) == item(code)) {
        m.setSelectedIndex((short) i);
        EmulatedPhone.press(key);
        return;
      }
    }
  }

  static MenuItem item(int code) throws Exception {
    MenuList m = (MenuList) EmulatedPhone.field(main, "menu");
    for (int i = 0; i < m.size(); i++) {
      MenuItem item = m.itemAt(i);
      // Items with a weight match on it and the rest on their code. The first match wins.
      if ((item.hasWeight() ? item.getWeight() : item.getCode()) == code) {
        return item;
      }
    }
    throw new AssertionError("no item " + code + " in menu " + m.getTitleText());
  }
}
