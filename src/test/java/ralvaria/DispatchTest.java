package ralvaria;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The menu dispatch's job: a setting changed with the menu keys is written back, shown and kept
 * when the settings are saved and read again.
 */
public class DispatchTest {

  static final int MENU_KEY = -6, FIRE_KEY = -5, RIGHT_KEY = -4;

  @Test
  public void aSettingChangedInTheMenusIsKeptAfterTheSettingsAreReloaded() throws Exception {
    Alerts main = EmulatedPhone.start();
    // Start-up messages are closed first so the menu key reaches the menu.
    while (EmulatedPhone.field(main, "message") != null) {
      EmulatedPhone.press(FIRE_KEY);
    }
    EmulatedPhone.press(MENU_KEY);
    select(main, 52);                    // Settings
    EmulatedPhone.press(FIRE_KEY);
    select(main, 23);                    // Units
    EmulatedPhone.press(FIRE_KEY);
    select(main, 98);                    // Distance: Metric
    // Right steps Metric to Imperial, which is distanceUnit 1.
    EmulatedPhone.press(RIGHT_KEY);

    assertEquals(1, AppState.distanceUnit);
    // Looked up again because the menu is rebuilt from the setting after a change.
    assertEquals("Distance: Imperial", select(main, 98).toString());  // the menu, rebuilt from the setting

    // Cleared in memory, so a 1 after reloading can only come from the saved settings.
    AppState.distanceUnit = 0;
    AppState.loadSettings(null);
    assertEquals(1, AppState.distanceUnit);
  }

  /** Selects the item of the open menu with this sub-menu number or item code. */
  static MenuItem select(Alerts main, int code) throws Exception {
    MenuList m = (MenuList) EmulatedPhone.field(main, "menu");
    for (int i = 0; i < m.size(); i++) {
      MenuItem item = m.itemAt(i);
      if ((item.hasWeight() ? item.getWeight() : item.getCode()) == code) {
        m.setSelectedIndex((short) i);
        return item;
      }
    }
    throw new AssertionError("no item " + code + " in menu " + m.getTitleText());
  }
}
