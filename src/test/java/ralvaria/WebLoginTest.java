package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The one-shot requests (WebRequestThread): account login and the connection test. */
public class WebLoginTest {

  private static Alerts main;

  @BeforeClass
  public static void startApp() throws Exception {
    main = WebPhone.start(true);
  }

  @Test
  public void logsInFromTheHelpMenuAndKeepsTheDeviceDetailsTheWebMenuNeeds() throws Exception {
    WebPhone.menu(main, "Help", "TMJ Website Login");
    WebPhone.fill("okCommand", "carol", "top&secret=1");  // characters a form value must encode
    assertTrue(WebPhone.message(main, "Login Success!").contains("Carol's Phone"));
    // A second login as another account must replace the details the first one stored.
    WebPhone.menu(main, "Help", "TMJ Website Login");
    WebPhone.fill("okCommand", "demo", "walker1");
    assertTrue(WebPhone.message(main, "Login Success!").contains("Demo Phone"));
    assertEquals("demo", AppState.userName);
    assertEquals("1001", AppState.deviceCode);
    assertEquals("trail42", AppState.password);
    WebPhone.menu(main, "Web");
    // Once the device details are set, the Web menu opens as menu type 5.
    assertEquals(5, ((MenuList) EmulatedPhone.field(main, "menu")).getMenuType());
    main.closeMenu();
  }

  @Test
  public void aRefusedLoginShowsTheServersMessageAndNoConnectionShowsTheError() throws Exception {
    String device = AppState.deviceCode;
    WebPhone.menu(main, "Help", "TMJ Website Login");
    WebPhone.fill("okCommand", "demo", "wrong1");
    assertTrue(WebPhone.message(main, "Login Failed").contains("not recognised"));
    assertEquals(device, AppState.deviceCode);

    String host = AppState.serverHost;
    AppState.serverHost = "localhost:1";
    try {
      WebPhone.menu(main, "Help", "TMJ Website Login");
      WebPhone.fill("okCommand", "demo", "walker1");
      assertTrue(WebPhone.message(main, "Connection Error").contains("secure connection"));
    } finally {
      AppState.serverHost = host;
    }
    assertEquals(device, AppState.deviceCode);
  }

  @Test
  public void theConnectionTestShowsTheServersAnswer() throws Exception {
    WebPhone.menu(main, "Settings", "Debug Options", "Test Web Connection");
    assertTrue(WebPhone.message(main, "Connection Test").contains("working"));
  }
}
