/*
 * Starts the emulated app, then checks its version, that its timer runs, and that the tick count
 * grows within five seconds.
 */
package ralvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void startsPastTheTermsToTheMainScreenWhichKeepsTime() throws Exception {
    Alerts main = EmulatedPhone.start();
    assertEquals("1.0.0", AppState.version);
    assertTrue(main.timerRunning);
    // Captured before the wait so the condition has a fixed starting count to compare against.
    final int started = Alerts.tickCount;
    EmulatedPhone.waitUntil("the clock to tick", 5000, () -> Alerts.tickCount > started);
  }
}
