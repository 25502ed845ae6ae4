package ralvaria;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the MIDlet in a headless MicroEmulator (record stores in memory, the app's
 * classes from the test class path) and works it with keys as a user would. Each test class runs in
 * a JVM of its own (surefire reuseForks=false), since the app keeps its state in statics.
 */
final class EmulatedPhone {

  interface Condition {
    boolean holds() throws Exception;
  }

  private static Common common;

  /** The suite attribute TMJ-Server (the stand-in server's host:port), as the launcher adds it; null for none. */
  static String server;

  /** Starts the app from its MIDlet, accepts the terms page and waits for the main screen. */
  static Alerts start() throws Exception {
    // Headless context: no window, and resources are loaded through the running MIDlet's class.
    final EmulatorContext context = new EmulatorContext() {
      private final DisplayComponent displayComponent = new NoUiDisplayComponent();
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fontManager = new J2SEFontManager();
      public DisplayComponent getDisplayComponent() { return displayComponent; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
      public FontManager getDeviceFontManager() { return fontManager; }
      public java.io.InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
      // No URL is ever opened.
      public boolean platformRequest(String url) { return false; }
    };
    common = new Common(context);
    // A copy, so the server line can be appended without changing the checked-in JAD. The relative
    // path needs the project root as the working directory.
    Path jad = Files.createTempFile("tmj-test", ".jad");
    Files.write(jad, Files.readAllLines(Paths.get("src/test/resources/tmj-test.jad")));
    if (server != null) {
      Files.write(jad, Arrays.asList("TMJ-Server: " + server), StandardOpenOption.APPEND);
    }
    // Record stores in memory give each JVM empty settings. The system class loader serves the app
    // from the test class path.
    common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
        "--propertiesjad", jad.toString(), "ralvaria.TMJ")),
        new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    MIDletBridge.getRecordStoreManager().init(common);
    common.initMIDlet(true);
    // The terms page is recognised by its acceptCommand field. A first start may show it before
    // the main screen.
    waitUntil("the terms page or the main screen", 60000,
        () -> current() instanceof Alerts
            || current() != null && field(current(), "acceptCommand") != null);
    // Accept only if the terms page is showing.
    if (!(current() instanceof Alerts)) {
      command("acceptCommand");
    }
    waitUntil("the main screen", 60000, () -> current() instanceof Alerts);
    return (Alerts) current();
  }

  /** Gives the phone its file roots c/ and e/ in a new folder, as the launcher's FileSystem does. */
  static Path fileRoots() throws Exception {
    Path root = Files.createTempDirectory("tmj-files");
    Files.createDirectories(root.resolve("c"));
    Files.createDirectories(root.resolve("e"));
    Map<String, String> config = new HashMap<String, String>();
    config.put(FileSystem.fsRootConfigProperty, root + "/");
    // Registers the file connection roots. The returned folder lets tests put files under c/ or
    // e/.
    new FileSystem().registerImplementation(config);
    return root;
  }

  /** The index of the list's entry with this text, or -1. */
  static int indexOf(List list, String entry) {
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(entry)) {
        return i;
      }
    }
    return -1;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
  }

  static Displayable current() {
    return display().getCurrent();
  }

  /** Presses and releases a key on the current screen. */
  static void press(int keyCode) throws Exception {
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    // Gives the app time to react before the next key or check.
    Thread.sleep(150);
  }

  /** Selects the command that the current screen keeps in the named field. */
  static void command(String fieldName) throws Exception {
    Displayable d = current();
    display().commandAction((Command) field(d, fieldName), d);
    Thread.sleep(150);
  }

  static Object field(Object owner, String name) throws Exception {
    // Walks the superclasses because getDeclaredField sees only a class's own fields. A missing
    // field gives null, the same as a field holding null.
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    return null;
  }

  static void waitUntil(String what, long millis, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // Checked before the deadline, so a condition that already holds returns at once. Exceptions
    // from the condition propagate.
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(100);
    }
  }

  private EmulatedPhone() {}
}
