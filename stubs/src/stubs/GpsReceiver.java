/*
 * Stand-in for the Bluetooth GPS receiver (a device, not part of the app). It is emulated device 2 on
 * BlueCove's emulated stack, in its own thread: discoverable, offering the serial port service 0x1101,
 * and sending the NMEA sentences of a file (GGA, GSA, GSV, RMC, CR LF) at one fix a second, looping.
 * Like a live receiver it stamps each fix with the current UTC time and date (checksums recomputed).
 * After the phone disconnects it waits for the next connection and goes on from where it stopped.
 * Its power switch is a file: while offSwitch exists the receiver is off, so it drops the connection
 * (as a receiver switched off or out of range does) and refuses new ones until the file is gone.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class GpsReceiver implements Runnable {

  private final List<String> lines;
  private final Path offSwitch;
  private int next;
  private long fixAt;
  private String time = "000000.00";
  private String date = "010100";

  public GpsReceiver(Path nmeaFile, Path offSwitch) throws IOException {
    this.offSwitch = offSwitch;
    lines = Files.readAllLines(nmeaFile, StandardCharsets.US_ASCII);
    lines.removeIf(l -> !l.startsWith("$"));
  }

  /** Starts the receiver as emulated device 2 in a thread of its own. */
  public Thread start() {
    Thread thread = new Thread(this, "GPS receiver");
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  public void run() {
    try {
      EmulatorTestsHelper.useThreadLocalEmulator("2", null);
      LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
      StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
          "btspp://localhost:" + new UUID(0x1101) + ";name=GPS Serial Port");
      while (true) {
        StreamConnection conn = notifier.acceptAndOpen();
        try (OutputStream out = conn.openOutputStream()) {
          fixAt = System.currentTimeMillis();
          while (true) {
            if (Files.exists(offSwitch)) {
              throw new IOException("switched off");
            }
            out.write(nextSentence().getBytes(StandardCharsets.US_ASCII));
            out.flush();
          }
        } catch (IOException | InterruptedException disconnected) {
          System.out.println("GPS receiver: connection ended (" + disconnected + ")");
        } finally {
          conn.close();
        }
        while (Files.exists(offSwitch)) {
          Thread.sleep(200);
        }
      }
    } catch (IOException | InterruptedException e) {
      System.out.println("GPS receiver stopped: " + e);
    }
  }

  /** The next line of the file with CR LF; a GGA line starts a new fix, one second after the last. */
  private String nextSentence() throws InterruptedException {
    String line = lines.get(next);
    next = (next + 1) % lines.size();
    String body = line.substring(1, line.indexOf('*') < 0 ? line.length() : line.indexOf('*'));
    String[] f = body.split(",", -1);
    if (f[0].equals("GPGGA")) {
      Thread.sleep(Math.max(0, fixAt - System.currentTimeMillis()));
      SimpleDateFormat utc = new SimpleDateFormat("HHmmss,ddMMyy");
      utc.setTimeZone(TimeZone.getTimeZone("UTC"));
      String[] now = utc.format(new Date(fixAt)).split(",");
      time = now[0] + ".00";
      date = now[1];
      fixAt += 1000;
    }
    if (f[0].equals("GPGGA") || f[0].equals("GPRMC")) {
      f[1] = time;
    }
    if (f[0].equals("GPRMC")) {
      f[9] = date;
    }
    body = String.join(",", f);
    int sum = 0;
    for (int i = 0; i < body.length(); i++) {
      sum ^= body.charAt(i);
    }
    return String.format("$%s*%02X\r\n", body, sum);
  }
}
