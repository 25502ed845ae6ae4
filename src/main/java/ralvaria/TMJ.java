/*
 * Drives the MIDP lifecycle: the first startApp builds the Callback splash, which later creates
 * the main Alerts canvas and registers it through setCanvas. Pause and resume then toggle that
 * canvas's timer. destroyApp clears alive, which Callback's wait loop checks, then saves each kind
 * of data in its own try block, setting statusText and forcing a repaint before most steps. It
 * then shuts the web worker down and calls notifyDestroyed. The static fields hold state that
 * other code reads without a reference to this object.
 */
package ralvaria;

import javax.microedition.midlet.MIDlet;

/**
 * The class that sets everything else going :)
 * 
 */
public final class TMJ extends MIDlet {

  protected static WebWorker engine = null;
  /**
   * Cleared by destroyApp; Callback.run stops waiting for the terms once it is false.
   */
  protected static boolean alive = true;
  protected String statusText = "";

  /**
   * Callback overwrites both with the real canvas size; until then the width is 240 and the height
   * 0.
   */
  protected static short screenWidth = 240;
  protected static short screenHeight;

  protected static VectorTile[] tiles = null;
  
  protected static byte[] slotOrder = null;

  // Name of the vector file in each tile slot.
  protected static String[] slotNames = new String[9];

  // The main canvas, for code that has no reference to it.
  protected static Alerts mainCanvas = null;
  
  private Alerts canvas = null;
  /**
   * Makes startApp build the splash only once, and makes a repeated destroyApp return at once.
   */
  private boolean started = false;

  public TMJ() {
    // Both values come from the application properties. TMJ-Keycodes replaces AppState's value
    // only when present, while TMJ-Server is copied even when it is null.
    if (getAppProperty("TMJ-Keycodes") != null) {
      AppState.keycodesProperty=getAppProperty("TMJ-Keycodes");
    }
    AppState.serverHost = getAppProperty("TMJ-Server");
  }
  
  /**
   * Called again on resume after pauseApp; only the first call builds the splash, and every call
   * unpauses the main canvas once it exists.
   */
  public final void startApp() {
    if (!started) {
      new Callback(this);
      started = true;
    }
    if (canvas!=null) {
      canvas.timerPaused=false;
      if (AppState.debugInfo) {
        AppState.log("TMJ Un-paused.");
      }
    }
  }
  
  protected final void setCanvas(Alerts c) {
    canvas=c;
    mainCanvas=c;
  }

  public final void pauseApp() {
    if (canvas!=null) {
      canvas.timerPaused=true;
    }
    if (AppState.debugInfo) {
      AppState.log("TMJ Paused.");      
    }
  }

  public final void destroyApp(boolean unconditional) {
    if (!started) {return;}
    // Set first, so Callback.run, if still waiting for the terms, returns instead of building the
    // main canvas.
    alive = false;
    started = false;
    
    if (engine!=null) {engine.disable();}
    // While the splash is still showing there is no main canvas, so the app exits without any of
    // the save steps.
    if (canvas==null) {
      notifyDestroyed();
      return;
    }
    
    canvas.timerRunning=false;
    // Each step has its own try block, so one failure does not skip the later saves;
    // serviceRepaints makes the pending repaint finish before the save starts.
    try {
      statusText = "Closing Log File";
      canvas.repaint();
      canvas.serviceRepaints();
      AppState.closeLog();
    } catch (Exception e) {}

    try {
      statusText = "Saving Map Cache";
      canvas.repaint();
      canvas.serviceRepaints();
      MapCache.saveIndex();
    } catch (Exception e) {}

    try {
      statusText = "Saving Position";
      canvas.repaint();
      canvas.serviceRepaints();
      AppState.savePosition(null, true);
      AppState.saveLog(null);
    } catch (Exception e) {}

    try {
      statusText = "Saving Waypoints";
      canvas.repaint();
      canvas.serviceRepaints();
      TrackData.saveWaypoints(true, true);    
    } catch (Exception e) {}

    try {
      statusText = "Saving Track";
      canvas.repaint();
      canvas.serviceRepaints();
      TrackData.flushTrackPoints();
    } catch (Exception e) {}
    
    try {
      TrackData.saveSketches();
    } catch (Exception e) {}

    try {
      statusText = "Saving Route";
      canvas.repaint();
      canvas.serviceRepaints();
      TrackData.saveRoute(true);
    } catch (Exception e) {}

    try {
      statusText="Closing Web Connection";
      canvas.repaint();
      canvas.serviceRepaints();

      int i;
      // Waits up to 10 x 250 ms = 2.5 s for the worker to stop, then interrupts it.
      for (i = 0; engine.isRunning() && i < 10; i++) {
        try {
          // Give worker a quarter second to shut down
          Thread.currentThread().sleep(250);
        } catch (Exception e) {}
      }

      if (engine.isRunning()) {
        engine.interruptWorker();
      }

      // the counter carries on, so at most five more waits
      for (; engine.isRunning() && i < 15; i++) {
        try {
          // Give worker a quarter second to recover
          Thread.currentThread().sleep(250);
        } catch (Exception e) {}
      }

    } catch (Exception r) {} finally {
      // Cleared whichever way the shutdown went.
      engine=null;
    }

    try {
      statusText="Exiting";
      canvas.repaint();
    } catch (Exception s) {}
    canvas = null;
    notifyDestroyed();    
  }
}
