package ralvaria;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;

/** Test helper for the media tests: menus, InputScreen's text boxes, the phone's files and players. */
final class MediaPhone {

  static final int FIRE = -5;

  /** Opens the menu and selects the item with the code (and link value) in it, as the joystick does. */
  static void choose(Alerts main, int menuType, int code, int value) throws Exception {
    while (EmulatedPhone.field(main, "message") != null) {
      EmulatedPhone.press(FIRE);  // a key first closes the message shown
    }
    // Closes any menu left open before opening the one wanted.
    main.closeMenu();
    main.openMenu((short) menuType, null);
    MenuList menu = (MenuList) EmulatedPhone.field(main, "menu");
    for (int i = 0; i < menu.size(); i++) {
      // Both the code and the value must match, since items sharing a code differ by their link
      // value.
      if (menu.itemAt(i).getCode() == code && menu.itemAt(i).getValue() == value) {
        menu.setSelectedIndex((short) i);
        EmulatedPhone.press(FIRE);
        return;
      }
    }
    // Fails instead of pressing on a wrong item.
    throw new AssertionError("no item " + code + " in menu " + menuType);
  }

  /** Waits for InputScreen's text box with the title and returns it. */
  static TextBox textBox(String title) throws Exception {
    EmulatedPhone.waitUntil(title, 5000, () -> EmulatedPhone.current() instanceof TextBox
        && title.equals(EmulatedPhone.current().getTitle()));
    return (TextBox) EmulatedPhone.current();
  }

  /** Selects the OK command (Next, Send) of the InputScreen shown. */
  static void ok() throws Exception {
    Displayable box = EmulatedPhone.current();
    // The box's listener field holds the InputScreen. Its okCommand is fired directly, as the soft
    // key would.
    Object screen = EmulatedPhone.field(box, "listener");
    EmulatedPhone.display().commandAction((Command) EmulatedPhone.field(screen, "okCommand"), box);
    // Gives the next screen time to appear.
    Thread.sleep(150);
  }

  /** Every media player MicroEmulator made for the app since record() (also those closed since). */
  static final List<Object> made = new Vector<Object>();

  /** Starts recording the players made (MicroEmulator's own list drops them when they close). */
  @SuppressWarnings("serial")
  static void record() throws Exception {
    // Must run before the app makes players; players made earlier are never added to made.
    Field f = MIDletBridge.class.getDeclaredField("players");
    f.setAccessible(true);
    // Every player added to this list also goes into made, which MicroEmulator never removes from.
    // made is a Vector, so access from different threads is synchronized.
    f.set(null, new ArrayList<Object>() {
      public boolean add(Object player) {
        made.add(player);
        return super.add(player);
      }
    });
  }

  private MediaPhone() {}
}
