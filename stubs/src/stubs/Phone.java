/*
 * Start-up stand-in: opens MicroEmulator's phone window with the TMJ-Mobile suite and starts its
 * MIDlet at once, as pressing "Start" in the emulator's launcher would. Not part of the app.
 * Before that it switches on the other stand-ins of stubs/: the tile and web Server (on
 * localhost:${tmj.server.port}, default 8084, trusted for HTTPS by this JVM) with the WebApi, the Bluetooth
 * GpsReceiver on BlueCove's emulated stack, and the SmsNetwork. The app learns the server's address
 * from the suite attribute TMJ-Server, written into a copy of the JAD (tmj-phone.jad beside it).
 * Data stays under user.home (the phone home folder run.sh gives). Run from the project folder.
 * Usage: stubs.Phone path/to/tmj.jad
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

import com.intel.bluetooth.BlueCoveImpl;

public final class Phone {

  public static void main(String[] args) throws Exception {
    Server server = new Server(Integer.getInteger("tmj.server.port", 8084), Paths.get(System.getProperty("user.home")));
    server.handle("/", new Tiles());
    new WebApi(Paths.get("stubs/web"), Paths.get(System.getProperty("user.home"))).register(server);
    server.handle("/vtile.php", new VectorTiles());
    System.setProperty("javax.net.ssl.trustStore", server.keyStore.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", Server.PASSWORD);

    bluetooth();
    new GpsReceiver(Paths.get("stubs/track.nmea"), Paths.get(System.getProperty("user.home"), "gps-off")).start();

    Path jad = Paths.get(args[0]).toAbsolutePath();
    Path phoneJad = jad.resolveSibling("tmj-phone.jad");
    Files.write(phoneJad, (new String(Files.readAllBytes(jad), StandardCharsets.UTF_8).trim()
        + "\nTMJ-Server: localhost:" + server.getPort() + "\n").getBytes(StandardCharsets.UTF_8));

    Main.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "--impl", "stubs.SmsNetwork",
        phoneJad.toString()});
    final Common common = (Common) MIDletBridge.getMicroEmulator();
    // Replacing the launcher's list before it has been shown and painted can leave the window
    // painting the MIDlet's canvas below the list's title area.
    Display launcher = Display.getDisplay(common.getLauncher());
    for (int i = 0; i < 100 && (launcher.getCurrent() == null || !launcher.getCurrent().isShown()); i++) {
      Thread.sleep(100);
    }
    Thread.sleep(500);
    launcher.callSerially(new Runnable() {
      public void run() {
        common.initMIDlet(true);
      }
    });
  }

  /**
   * BlueCove's emulated stack, in this JVM: the phone is device 1, and its stack is the default for
   * the MIDlet's threads, which have none of their own.
   */
  public static void bluetooth() throws Exception {
    System.setProperty("bluecove.stack", "emulator");
    System.setProperty("bluecove.emu.rmiRegistryPort", "0");
    System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
    BlueCoveImpl.useThreadLocalBluetoothStack();
    BlueCoveImpl.setConfigProperty("bluecove.deviceID", "1");
    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
  }
}
