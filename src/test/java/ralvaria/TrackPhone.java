package ralvaria;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Test helper for the track, waypoint and route tests. GPS fixes go to the app as its Bluetooth
 * reader hands them on: NMEA sentences (RMC then GGA, checksum cut off) queued on an NmeaParser,
 * whose thread parses them and calls JourneyTracker.update for each GGA. Fix times count on from
 * 10:00:00. Menus are worked with the soft keys and the joystick, forms and text boxes with their
 * OK command.
 */
final class TrackPhone {

  /** Keys that open a menu: the left soft key (main menu), the right one (the screen's menu),
   * the joystick (on the waypoints screen, the waypoint's menu). */
  static final int MAIN = -6, SCREEN = -7, FIRE = -5;
  /** ITEM + code in a menu path: the item of that code, never a sub-menu of that number. */
  static final int ITEM = 100000;
  /**
   * One parser and its thread serve every test in the JVM.
   */
  private static final NmeaParser parser = new NmeaParser();
  /**
   * 36000 s is 10:00:00; never reset, so fix times keep rising across tests and the hour wraps
   * past midnight.
   */
  private static int seconds = 10 * 3600;

  /** Sends one fix, stepSeconds after the last one, and waits until the app has taken it. */
  static void fix(int stepSeconds, double lat, double lon, double alt) throws Exception {
    seconds += stepSeconds;
    // For example 36011 s gives "100011.00".
    String t = String.format(Locale.ROOT, "%02d%02d%02d.00", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60);
    // NMEA degrees and minutes: 47.2 gives "4712.0000,N" and 11.39 gives "01123.4000,E"; the sign
    // becomes the hemisphere letter.
    String pos = String.format(Locale.ROOT, "%02d%07.4f,%s,%03d%07.4f,%s", (int) Math.abs(lat),
        (Math.abs(lat) % 1) * 60, lat < 0 ? "S" : "N", (int) Math.abs(lon), (Math.abs(lon) % 1) * 60,
        lon < 0 ? "W" : "E");
    parser.enqueue("$GPRMC," + t + ",A," + pos + ",10.0,90.0,120624,,,A");
    // GGA goes second: the parser's thread updates the tracker for each GGA, so the RMC of the
    // same time is already read.
    parser.enqueue("$GPGGA," + t + "," + pos + ",1,08,0.8," + String.format(Locale.ROOT, "%.1f", alt) + ",M,47.3,M,,");
    // Returns only once the queue is parsed, so the caller's next check sees the fix.
    EmulatedPhone.waitUntil("the fix to be parsed", 5000, parser::isIdle);
  }

  /** n fixes, 5 s apart, from (lat, lon, alt) moving dLat, dLon, dAlt per fix. */
  static void drive(double lat, double lon, double alt, double dLat, double dLon, double dAlt, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      fix(5, lat + i * dLat, lon + i * dLon, alt + i * dAlt);
    }
  }

  /** Paints the current screen, as the display does when it is shown. */
  static void show(Alerts main) throws Exception {
    main.paint(javax.microedition.lcdui.Image.createImage(Alerts.screenWidth, Alerts.screenHeight).getGraphics());
  }

  /** Titles of the messages shown or waiting, the shown one first; closes them all. */
  static String messages(Alerts main) throws Exception {
    StringBuilder titles = new StringBuilder();
    Object shown = EmulatedPhone.field(main, "message");
    if (shown != null) {
      titles.append(((Vector<?>) EmulatedPhone.field(shown, "lines")).elementAt(0)).append('|');
    }
    Vector<?> queue = (Vector<?>) EmulatedPhone.field(main, "alertQueue");
    // The app adds to the queue from its own threads; holding the vector's lock makes reading and
    // clearing one step, so no message is lost between them.
    synchronized (queue) {
      for (Object m : queue) {
        // Each queued message is an array whose first element is its title.
        titles.append(((Object[]) m)[0]).append('|');
      }
      queue.removeAllElements();
    }
    // The field is private, so it is cleared by reflection.
    java.lang.reflect.Field f = Alerts.class.getDeclaredField("message");
    f.setAccessible(true);
    f.set(main, null);
    return titles.toString();
  }

  /**
   * Opens a menu with the key (MAIN, SCREEN or FIRE) and selects along the path: a sub-menu by its
   * number, an item by its code (the first enabled one).
   */
  static void menu(Alerts main, int openKey, int... path) throws Exception {
    // Integer.MIN_VALUE stands for no value, so that value itself can never be matched.
    menuValue(main, openKey, Integer.MIN_VALUE, path);
  }

  /** As menu; the last item must also carry this value (a section, group, type...). */
  static void menuValue(Alerts main, int openKey, int value, int... path) throws Exception {
    // Closing messages and any open menu first makes the key open a fresh menu at its top level.
    messages(main);
    main.closeMenu();
    EmulatedPhone.press(openKey);
    for (int k = 0; k < path.length; k++) {
      int step = path[k];
      boolean valued = k == path.length - 1 && value != Integer.MIN_VALUE;
      MenuList m = (MenuList) EmulatedPhone.field(main, "menu");
      // The items are read only once the menu is idle.
      EmulatedPhone.waitUntil("menu " + m.getTitleText(), 5000, m::isIdle);
      int found = -1;
      for (int i = 0; i < m.size() && found < 0; i++) {
        MenuItem item = m.itemAt(i);
        // Weighted items match by weight, others by code, offset by ITEM when the step is: step
        // 100044 matches the item of code 44, not one of weight 44.
        int key = item.hasWeight() ? item.getWeight() : step >= ITEM ? ITEM + item.getCode() : item.getCode();
        // The first enabled match wins; disabled items are skipped.
        if (item.isEnabled() && key == step && (!valued || item.getValue() == value)) {
          found = i;
        }
      }
      if (found < 0) {
        throw new AssertionError("no item " + step + " in menu " + m.getTitleText());
      }
      m.setSelectedIndex((short) found);
      EmulatedPhone.press(FIRE);
    }
  }

  /** Fills the text fields of the form shown (by label start) and selects its OK command. */
  static void ok(String... labelsAndTexts) throws Exception {
    // An Alert is accepted too, so a call without arguments confirms a question.
    EmulatedPhone.waitUntil("a form or text box", 5000,
        () -> EmulatedPhone.current() instanceof Form || EmulatedPhone.current() instanceof TextBox
            || EmulatedPhone.current() instanceof javax.microedition.lcdui.Alert);
    Displayable d = EmulatedPhone.current();
    // Arguments come as label-start and text pairs; a text box takes the text whatever the label.
    for (int k = 0; k < labelsAndTexts.length; k += 2) {
      if (d instanceof TextBox) {
        ((TextBox) d).setString(labelsAndTexts[k + 1]);
        continue;
      }
      Form f = (Form) d;
      for (int i = 0; i < f.size(); i++) {
        // Every text field whose label starts so is filled, not only the first.
        if (f.get(i) instanceof TextField && f.get(i).getLabel().startsWith(labelsAndTexts[k])) {
          ((TextField) f.get(i)).setString(labelsAndTexts[k + 1]);
        }
      }
    }
    // getCommands is not public, hence the reflection.
    Method commands = Displayable.class.getDeclaredMethod("getCommands");
    commands.setAccessible(true);
    for (Object c : (Vector<?>) commands.invoke(d)) {
      if (((Command) c).getCommandType() == Command.OK) {
        EmulatedPhone.display().commandAction((Command) c, d);
        // Gives the command's handling time to start; results that come later are awaited by the
        // callers.
        Thread.sleep(200);
        return;
      }
    }
    throw new AssertionError("no OK command on " + d);
  }

  private TrackPhone() {}
}
