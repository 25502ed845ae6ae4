/*
 * Start-up stand-in: opens MicroEmulator's phone window with the TMJ-Mobile suite and starts its
 * MIDlet at once, as pressing "Start" in the emulator's launcher would. Not part of the app.
 * Usage: stubs.Phone path/to/tmj.jad
 */
package stubs;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Main;

public final class Phone {

  public static void main(String[] args) throws Exception {
    Main.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", args[0]});
    final Common common = (Common) MIDletBridge.getMicroEmulator();
    Display.getDisplay(common.getLauncher()).callSerially(new Runnable() {
      public void run() {
        common.initMIDlet(true);
      }
    });
  }
}
