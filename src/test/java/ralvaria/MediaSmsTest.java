package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SmsNetwork;

/**
 * "Send via SMS": the location's message, edited on InputScreen's message screen, goes with the
 * number typed on the next screen through SmsSender to the SMS network (the stand-in, registered
 * as the launcher does); an empty number sends nothing, a refused send is logged.
 */
public class MediaSmsTest {

  static File sent;
  static Alerts main;

  @BeforeClass
  public static void startWithSmsNetwork() throws Exception {
    File home = Files.createTempDirectory("tmj-sms").toFile();
    // user.home points to a fresh temporary directory, so the sms folder starts empty for this
    // class.
    System.setProperty("user.home", home.getPath());
    sent = new File(home, "sms");
    // Registered before the phone starts, as the launcher does.
    new SmsNetwork().registerImplementation(null);
    main = EmulatedPhone.start();
  }

  /** Tools > Current Location > Send via SMS: returns the message offered for editing. */
  static String sendCurrentLocation() throws Exception {
    MediaPhone.choose(main, 76, 170, 0);
    return MediaPhone.textBox("Edit Message Text").getString();
  }

  @Test
  public void currentPositionReachesTheNetworkWithTheNumberTyped() throws Exception {
    String text = sendCurrentLocation();
    assertEquals("Current Location\n" + TrackFormat.formatLatLon(JourneyTracker.currentPoint.latitude,
        JourneyTracker.currentPoint.longitude), text);
    MediaPhone.ok();
    TextBox number = MediaPhone.textBox("Enter SMS Number");
    number.setString("+447700900123");
    MediaPhone.ok();
    // Waits for exactly one message file at the network.
    EmulatedPhone.waitUntil("the message at the network", 5000, () -> sent.list() != null && sent.list().length == 1);
    assertEquals("To: +447700900123\n\n" + text,
        new String(Files.readAllBytes(sent.listFiles()[0].toPath()), StandardCharsets.UTF_8));
    // After sending, the main screen is shown again.
    assertTrue(EmulatedPhone.current() instanceof Alerts);
  }

  @Test
  public void emptyNumberSendsNothingAndARefusedNumberIsLogged() throws Exception {
    // An empty number is no entry (InputScreen's empty case): back to the main screen, nothing sent
    int before = sent.list() == null ? 0 : sent.list().length;
    sendCurrentLocation();
    MediaPhone.ok();
    MediaPhone.textBox("Enter SMS Number").setString("");
    MediaPhone.ok();
    assertTrue(EmulatedPhone.current() instanceof Alerts);
    // A number the network refuses: SmsSender logs the failure
    sendCurrentLocation();
    MediaPhone.ok();
    // A lone "+" is a number the network refuses.
    MediaPhone.textBox("Enter SMS Number").setString("+");
    MediaPhone.ok();
    EmulatedPhone.waitUntil("the refusal in the log", 5000, () -> AppState.eventLog().indexOf(
        "ERR SendSMS: java.io.IOException: SMS refused by the network: invalid number '+'") >= 0);
    // The empty number never reached SmsSender, so nothing about it is logged.
    assertEquals(-1, AppState.eventLog().indexOf("invalid number ''"));
    // Neither attempt left a message at the network.
    assertEquals(before, sent.list() == null ? 0 : sent.list().length);
  }
}
