package ralvaria;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Test helper for the web jobs: the web server stand-in (stubs.Server with stubs.WebApi on a free
 * port, its data in a temporary home) that the app is pointed at and trusts, the app started from
 * its MIDlet, and the menu, form and message steps a user takes.
 */
final class WebPhone {

  static final int DOWN = -2, RIGHT = -4, FIRE = -5, MENU = -6;

  static Path home;
  static stubs.Server server;
  static stubs.WebApi api;

  /** Starts the stand-in server (WebApi's paths unless the caller adds its own) and the app. */
  static Alerts start(boolean registerApi) throws Exception {
    home = Files.createTempDirectory("tmj-web");
    // Port 0 lets the system pick a free port. getPort gives the one chosen.
    server = new stubs.Server(0, home);
    api = new stubs.WebApi(Paths.get("stubs/web"), home);
    if (registerApi) {
      api.register(server);
    }
    System.setProperty("javax.net.ssl.trustStore", server.keyStore.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", stubs.Server.PASSWORD);
    // This is set before start, so the app is pointed at this server from the beginning.
    EmulatedPhone.server = "localhost:" + server.getPort();
    return EmulatedPhone.start();
  }

  /** Opens the main menu and selects the items with these labels in turn. */
  static void menu(Alerts main, String... labels) throws Exception {
    dismissMessages(main);
    main.closeMenu();
    EmulatedPhone.press(MENU);
    for (String label : labels) {
      choose(main, label);
    }
  }

  /** Closes the message boxes shown (keys go to them before the menu). */
  static void dismissMessages(Alerts main) throws Exception {
    while (EmulatedPhone.field(main, "message") != null) {
      EmulatedPhone.press(FIRE);
    }
  }

  /** Moves down the open menu to the item whose label starts with label and selects it. */
  static void choose(Alerts main, String label) throws Exception {
    MenuList m = (MenuList) EmulatedPhone.field(main, "menu");
    String seen = "";
    // There are at most size()+1 looks. A null menu or a label never met ends in the
    // AssertionError listing the items seen.
    for (int i = 0; m != null && i <= m.size(); i++) {
      // A message box appearing meanwhile would take the key presses.
      dismissMessages(main);
      // This is a prefix match, so the first item whose label begins with label is selected.
      if (m.selectedItem().toString().startsWith(label)) {
        EmulatedPhone.press(FIRE);
        return;
      }
      seen += m.selectedItem() + "; ";
      EmulatedPhone.press(DOWN);
    }
    throw new AssertionError("no menu item " + label + " in " + seen);
  }

  /** Fills the text fields (null: left as it is) of the form or text box shown and selects its command. */
  static void fill(String command, String... texts) throws Exception {
    Displayable d = EmulatedPhone.current();
    Object listener = EmulatedPhone.field(d, "listener");
    // A text box takes only texts[0], and any further texts are ignored.
    if (d instanceof TextBox) {
      ((TextBox) d).setString(texts[0]);
    } else {
      // Texts go to fields by position. More texts than fields throws
      // ArrayIndexOutOfBoundsException.
      TextField[] fields = (TextField[]) EmulatedPhone.field(listener, "fields");
      for (int i = 0; i < texts.length; i++) {
        if (texts[i] != null) {
          fields[i].setString(texts[i]);
        }
      }
    }
    answer(command);
  }

  /** Selects the command that the current screen's listener keeps in the named field. */
  static void answer(String command) throws Exception {
    Displayable d = EmulatedPhone.current();
    // The command is delivered straight to commandAction, without key presses.
    EmulatedPhone.display().commandAction((Command) EmulatedPhone.field(EmulatedPhone.field(d, "listener"), command), d);
    Thread.sleep(150);
  }

  /** Waits for the message box with this title (earlier ones are dismissed) and returns its text. */
  static String message(final Alerts main, final String title) throws Exception {
    final StringBuilder text = new StringBuilder();
    EmulatedPhone.waitUntil("the message " + title, 15000, () -> {
      Object box = EmulatedPhone.field(main, "message");
      if (box == null) {
        return false;
      }
      Vector lines = (Vector) EmulatedPhone.field(box, "lines");
      // Element 0 is the title. A box with another title is dismissed and the wait goes on.
      if (!title.equals(lines.elementAt(0))) {
        EmulatedPhone.press(FIRE);
        return false;
      }
      for (int i = 1; i < lines.size(); i++) {
        // Lines are joined with spaces, leaving a trailing space, so callers test with contains.
        text.append(lines.elementAt(i)).append(' ');
      }
      EmulatedPhone.press(FIRE);
      return true;
    });
    return text.toString();
  }

  /** The lines of a file the stand-in keeps for the account (empty while it has none). */
  static List<String> stored(String user, String file) throws Exception {
    Path path = home.resolve("web").resolve(user).resolve(file);
    // A missing file gives an empty list rather than an exception.
    return Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : new ArrayList<String>();
  }

  private WebPhone() {}
}
