/*
 * Shows a startup canvas while a worker thread loads the app's stored data, then shows a
 * scrollable terms page when AppState.licenseRequired is set, and finally hands the display to a
 * new Alerts canvas. The constructor records the screen size, makes this canvas current and starts
 * run on its own thread. Each loader receives this object and reports through setMessage,
 * setProgress and advanceProgress, and paint reads the fields they set from the UI thread. Key and
 * pointer handlers let the user skip, which clears the track and route data, select Alerts.INFO as
 * the current screen, or scroll the terms. run waits on licenseAccepted, which commandAction sets,
 * and stops early once TMJ.alive goes false.
 */
package ralvaria;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Mostly just a splash screen, does little else.
 * 
 */
public final class Callback extends Canvas implements Runnable, CommandListener {
  /**
   * Canvas size, read once in the constructor after the screen mode is chosen; paint lays
   * everything out from these.
   */
  private int width;
  private int height;
  private MIDlet midlet;
  private TMJ app;
  private Thread worker;
  private Display display;
  /**
   * Fill of the upper bar for the current step, from 0 to 1. setMessage resets it to 0, and in
   * unknown mode it sweeps from 0 to 1 over and over.
   */
  private double progress = 0;
  /**
   * Share of the whole load already done, drawn as the lower bar; advanceProgress adds
   * progressStep to it.
   */
  private double progressOffset = 0;
  /**
   * Share of the lower bar given to one step. run sets it to 1/9 and advances six times, so the
   * offset is 6/9 after the last advance.
   */
  private double progressStep = 0.2;
  /**
   * Text above the bars; an empty string hides both the text and the bars.
   */
  private String message = "";
  /**
   * Set when construction or startup fails; paint then shows it in place of the message.
   */
  private String error = null;
  /**
   * X of a 2 px marker on the bottom edge that moves one pixel per paint and wraps at the width,
   * so each repaint shows movement.
   */
  private int scrollX = 0;
  /**
   * pointerY and dragStartY hold the press point and the terms page's top line at that moment;
   * pointerDragged measures every drag from them.
   */
  private int pointerY = 0;
  private int dragStartY = 0;
  /**
   * True after setProgress gets a negative value; paint then draws a moving marker instead of a
   * filled bar.
   */
  private boolean progressUnknown = false;
  private boolean splashDone = false;
  /**
   * Set by the star key or a tap in the top-right corner; run then clears the track and route, and
   * paint adds an asterisk to the wait text.
   */
  protected boolean userSkipped = false;
  /**
   * run's worker thread polls this after showing the terms; commandAction sets it, or run sets it
   * at once when no license is required.
   */
  private boolean licenseAccepted = false;
  /**
   * Non-null only while the terms are shown: paint draws it instead of the splash and the key and
   * pointer handlers scroll it. run sets it back to null before starting Alerts.
   */
  private TextWrapper termsPage = null;
  /**
   * Created and added only when the terms are shown; commandAction compares the incoming command
   * against these by reference.
   */
  private Command acceptCommand = null;
  private Command declineCommand = null;
  private Command extraCommand = null;
  
  /**
   * Runs on the thread that calls TMJ.startApp; the loading is left to run, on the worker thread
   * started at the end.
   */
  public Callback(TMJ m) {
    try {
      midlet = m;
      
      // When the terms will be shown, the canvas stays out of full-screen mode, and run later adds
      // its Accept and Decline commands to it.
      if (!AppState.licenseRequired) {
        this.setFullScreenMode(true);      
      }
      
      AppState.version=midlet.getAppProperty("MIDlet-Version");
      AppState.initState();
      
      app = m;
      // Read after the screen mode is set, since a canvas's size depends on that mode; TMJ keeps a
      // copy for code without a reference to this object.
      width = this.getWidth();
      height = this.getHeight();
      TMJ.screenWidth=(short) width;
      TMJ.screenHeight=(short) height;
      display = Display.getDisplay(midlet);
      
      // Made current before the worker starts, so the first setMessage from a loader is drawn.
      display.setCurrent(this);

      worker = new Thread(this);
      worker.start();
    } catch (Exception e) {
      // A failure is only recorded and paint shows its text. If it happens before worker.start,
      // the loading never begins.
      error = e.toString();
    }
  }

  /**
   * Runs on the UI thread while run changes the progress fields from the worker, so each frame
   * shows whatever values are current at that moment.
   */
  public final void paint(Graphics g) {
    // Because the error replaces the message, the message is non-empty and the error text is drawn
    // above the bars.
    if (error != null) {
      message = error;
    }
    
    // Spectral band colors
    int[] colors = { 16711680, 16729088, 16746496, 16763904, 16776960,
        8969472, 52224, 43656, 35071, 2245819, 4456584, 6684859, 8913151 };
    try {
      
      // While the terms are shown and not yet accepted, only the terms page is drawn; after
      // acceptance the splash returns until Alerts takes over.
      if (termsPage != null && !licenseAccepted) {
        termsPage.paint(g, 0xffffff, 0x88);
      } else {
        g.setColor(0xcce0ff);
        g.fillRect(0, 0, width, height);
        
        g.setColor(0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                               Font.STYLE_BOLD,
                               Font.SIZE_LARGE));
        // This line's top and the next line's bottom both sit at height/4, so the two stack on the
        // quarter line.
        g.drawString("- MOBILE -", (width / 2), (height / 4),
                     Graphics.TOP | Graphics.HCENTER);

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0x88);
        g.drawString("TrackMyJourney", (width / 2), (height / 4),
                     Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(0x888888);
        g.drawString("Please Wait...".concat((userSkipped == true) ? "*" : ""),
                     (width / 2), (height / 2), Graphics.BASELINE
                         | Graphics.HCENTER);        
        
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                               Font.STYLE_BOLD,
                               Font.SIZE_SMALL));
        g.setColor(0x000000);
        g.drawString("(c) 2016 A N Author", (width / 2), height - 2,
                     Graphics.BOTTOM | Graphics.HCENTER);

        g.setColor(0x77AADD);
        g.drawString("v" + AppState.version, (width / 2), height - 2 - g.getFont().getHeight(),
                     Graphics.BOTTOM | Graphics.HCENTER);        
        
        // A strip height/64 tall across the top. Each segment is width/13 rounded down plus 1 px
        // so rounding leaves no gaps: at width 240 each is 19 px and the last starts at 12*240/13
        // = 221, ending at 240.
        for (int i = 0; i < colors.length; i++) {
          g.setColor(colors[i]);
          g
              .fillRect(i * width / colors.length, 0, width / colors.length + 1, height / 64);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                               Font.STYLE_BOLD,
                               Font.SIZE_SMALL));
        // Refills the message and bar band and the bottom 2 px strip with the background colour
        // before drawing on them.
        g.setColor(0xcce0ff);
        g.fillRect(0, ((height * 2) / 3) - 3 - g.getFont().getHeight(),
                   width, g.getFont().getHeight() + 22);
        g.fillRect(0, height - 2, width, 2);
        
        
        if (!message.equals("")) {
          g.setColor(0x000000);
          g.drawString(message, (width / 2), ((height * 2) / 3) - 3,
                       Graphics.BOTTOM | Graphics.HCENTER);

          // The bars take the middle three quarters of the width: at width 240 they are 180 px
          // wide from x 30. The upper bar shows the current step and the lower one the whole load.
          int progressWidth = (3 * width) / 4;
          int progressLeft = width / 8;
          g.setColor(0xFFFF88);
          g.fillRect(progressLeft, (height * 2) / 3, progressWidth, 8);
          g.fillRect(progressLeft, ((height * 2) / 3) + 10, progressWidth, 8);

          int fillWidth;
          if (progressUnknown) {
            // While progress is unknown it places an 8 px marker; progressWidth - 8 keeps it inside the
            // bar, e.g. width 240 gives a 180 px bar and a marker x from 30 to 202.
            fillWidth = (int) (((double) (progressWidth - 8) * progress));
            
            g.setColor(0x660000);
            g.fillRect(progressLeft + fillWidth, ((height * 2) / 3) + 5, 8, 3);
            g.setColor(0xBB0000);
            g.fillRect(progressLeft + fillWidth, ((height * 2) / 3) + 2, 8, 3);
            g.setColor(0xff0000);
            g.fillRect(progressLeft + fillWidth, ((height * 2) / 3), 8, 2);

            // While the step's progress is unknown, the lower bar shows only the steps already
            // finished.
            int fillWidth2 = (int) ((double) progressWidth * (progressOffset));
            g.setColor(0x66);
            g.fillRect(progressLeft, ((height * 2) / 3) + 15, fillWidth2, 3);
            g.setColor(0xBB);
            g.fillRect(progressLeft, ((height * 2) / 3) + 12, fillWidth2, 3);
            g.setColor(0x3366ff);
            g.fillRect(progressLeft, ((height * 2) / 3) + 10, fillWidth2, 2);
            
          } else {

            // The extra pixel keeps a sliver visible at progress 0; at width 240 and progress 0.5
            // the fill is 180*0.5+1 = 91 px.
            fillWidth = (int) (((double) progressWidth * progress) + 1);
            g.setColor(0x55 * 0x100);
            g.fillRect(progressLeft, ((height * 2) / 3) + 5, fillWidth, 3);
            g.setColor(0x88 * 0x100);
            g.fillRect(progressLeft, ((height * 2) / 3) + 2, fillWidth, 3);
            g.setColor(0x00ff00);
            g.fillRect(progressLeft, ((height * 2) / 3), fillWidth, 2);

            // Adds the current step's share to the finished ones: with offset 2/9, progress 0.5
            // and step 1/9, at width 240 the fill is 180*2.5/9+1 = 51 px.
            int fillWidth2 = (int) ((double) progressWidth * (progressOffset + (progress * progressStep))) + 1;
            g.setColor(0x66);
            g.fillRect(progressLeft, ((height * 2) / 3) + 15, fillWidth2, 3);
            g.setColor(0xBB);
            g.fillRect(progressLeft, ((height * 2) / 3) + 12, fillWidth2, 3);
            g.setColor(0x3366ff);
            g.fillRect(progressLeft, ((height * 2) / 3) + 10, fillWidth2, 2);
          }

          // Outlines are drawn after the fills so they stay on top of them.
          g.setColor(0x000000);
          g.drawRect(progressLeft, (height * 2) / 3, progressWidth, 8);
          g.drawRect(progressLeft, ((height * 2) / 3) + 10, progressWidth, 8);
        }
      }
      double saveProgress = progress;
      scrollX = (scrollX + 1) % width;
      g.setColor(0x000000);
      g.drawRect(scrollX, height - 2, 2, 2);
    } catch (Exception e) {
      // Drawing errors are only logged, so a bad frame does not stop later repaints.
      AppState.logError(e.toString(), "SSP");
    }
  }

  /**
   * Runs on the UI thread; setting licenseAccepted releases run's wait loop on the worker thread.
   */
  public final void commandAction(Command c, Displayable d) {
    if (c==acceptCommand) {
      AppState.log("License Accepted.");
      licenseAccepted = true;
      removeCommand(acceptCommand);
      removeCommand(declineCommand);
    }
    else if (c==null) {
      AppState.licenseRequired=false;
      AppState.log("License Accepted.");
      licenseAccepted = true;
      
      removeCommand(acceptCommand);
      removeCommand(declineCommand);
    }
    else if (c==declineCommand){
      ((TMJ)midlet).destroyApp(true);
      // destroyApp has already set TMJ.alive to false, which ends run's wait loop without
      // accepting.
      removeCommand(acceptCommand);
      removeCommand(declineCommand);
    }
  }
  
  
  protected final void keyPressed(int keyCode) {
    handleKey(keyCode, false);    
  }
  
  /**
   * Star and pound are checked first, so they work on both the splash and the terms page; other
   * keys only scroll the terms.
   */
  private void handleKey(int keyCode, boolean repeated) {

      int i;

      // Skips: run clears the track and route after loading, and paint marks the wait text with an
      // asterisk.
      if (keyCode == getGameAction(Canvas.KEY_STAR)
              || keyCode == AppState.keyCodes[10]) {
        userSkipped = true;
          splashDone = false;
          repaint();
          return;
      }
      
      // Pound, or the key in slot 11, sets start mode 2 and selects Alerts.INFO; neither value is
      // acted on in this class.
      if (keyCode == getGameAction(Canvas.KEY_POUND)
          || keyCode == AppState.keyCodes[11]) {
        AppState.startMode=2;
        Alerts.currentScreen=Alerts.INFO;
        splashDone = false;
        repaint();
        return;
      }

      // Pass to terms scrolling window
      if (termsPage!=null){
        // UP and DOWN pass false to the scroll calls and LEFT and RIGHT pass true.
        if (keyCode==getKeyCode(UP)) {
          termsPage.scrollUp(false);repaint();return;
        }
        else if (keyCode==getKeyCode(DOWN)) {
          termsPage.scrollDown(false);repaint();return;
        }
        else if (keyCode==getKeyCode(LEFT)) {
          termsPage.scrollUp(true);repaint();return;
        }
        else if (keyCode==getKeyCode(RIGHT)) {
          termsPage.scrollDown(true);repaint();return;
        }
      }
      
      // Test virtual keys
      for (i = 0; i < AppState.keyCodes.length; i++) {
        if (AppState.keyCodes[i] == keyCode) {
          switch (i) {
          case 12:
            if (termsPage != null)
              this.termsPage.scrollUp(false);
            repaint();
            return;
          case 13:
            if (termsPage != null)
              this.termsPage.scrollDown(false);
            repaint();
            return;
          case 14:
            if (termsPage != null)
              this.termsPage.scrollUp(true);
            repaint();
            return;
          case 15:
            if (termsPage != null)
              this.termsPage.scrollDown(true);
            repaint();
            return;
          }
          // Only the first matching slot counts.
          return;
        }
      }
  }

  protected final void keyRepeated(int keyCode) {
    handleKey(keyCode, true);
  }
  
  /**
   * On the terms page a press only records where a drag starts. On the splash, a tap in the right
   * quarter of the width and the top quarter of the height skips, and only the first such tap
   * acts.
   */
  protected final void pointerPressed(int x, int y) {
    if (termsPage!=null){try {
      pointerY = y;
      dragStartY = termsPage.getTopLine();
    } catch (Exception e) {}} else {
      if (x > (width * 3) / 4 && y < height / 4) {
        if (!userSkipped) {
            userSkipped = true;
            splashDone = false;
            repaint();
            return;
        }
    }
    }
  }

  protected final void pointerDragged(int x, int y) {
    if (termsPage==null) {
      return;
    }
    try {
      int j;
      // Distance is measured from the press, not from the last event, so the top line does not
      // drift: a press at y 200 dragged to 170 with 12 px lines gives 30/12 = 2, so the top line
      // becomes the start line plus 2. Moves of less than one line round to 0 and change nothing.
      if ((j = ((pointerY - y)) / termsPage.getLineHeight()) != 0) {
        termsPage.setTopLine(j + dragStartY);
        repaint();
      }
    } catch (Exception e) {} 
  }
  
  
  /**
   * Runs on the worker thread in a fixed order: load the data, show the terms if needed, wait for
   * acceptance, then start Alerts.
   */
  public final void run() {
    try {
      long startTime=System.currentTimeMillis();
      // phase names the failed step in the error tag, e.g. SS3 for the map cache index.
      int phase=0;
      
      // On landscape screens the layout is set up before any loading.
      if (width>height) {
        AppState.initLayout();
      }
      
      try {
        
      // Each load call gets this object so it can report through setMessage and setProgress;
      // advanceProgress then moves the lower bar on by a ninth.
      progressStep=1d/9d;
      progressOffset=0;
      phase=1;
      AppState.loadSettings(this);
      advanceProgress();
            
      phase=2;
      new VectorMap();  // map file image loader thread
      VectorTile.resetTileArrays();
      // Maps load here only when mapLoadMode is 0.
      if (AppState.mapLoadMode == 0) {
        VectorMap.loadMaps(this, false);
      }
      advanceProgress();
      
      phase=3;
      MapCache.loadIndex(this);
      advanceProgress();
      
      phase=4;
      AppState.loadLog(this);
      advanceProgress();

      phase=5;
      AppState.loadPositions(this);
      advanceProgress();

      phase=6;
      AppState.loadKeys(this);
      AppState.loadDebugLog(this);
      advanceProgress();
      
      phase=7;
      AppState.loadProfile(this);
      
      phase=8;
      JourneyTracker.loadState();
            
      } catch (Exception e) {
        // A failure skips the remaining loads, but startup carries on to the terms and the main
        // canvas.
        AppState.logError(e.toString(), "SS".concat(Integer.toString(phase)));
      }
      
      // A skip pressed during loading discards the track and route; the same check runs again at
      // the end, for a skip pressed later.
      if (userSkipped) {
        TrackData.clearTrack();
        TrackData.clearRoute();
      }
      
      AppState.log(System.getProperty("microedition.encoding"));
      // An empty message hides the text and the bars.
      setMessage("");
      
      if (AppState.licenseRequired) {
        
        
      /* ---------------- License Agreement --------------- */
        try {
          AppState.log("Display License...");
          StringBuffer buffer = new StringBuffer();
          // The commands exist only on this path; commandAction matches them by reference.
          acceptCommand = new Command("Accept",  Command.OK, 0);
          declineCommand = new Command("Decline",  Command.EXIT, 0);
          
          addCommand(acceptCommand);
          addCommand(declineCommand);
          setCommandListener(this);
          
          
          buffer.append("\n1. In Using This Software You Agree To Be Bound By These Terms.");
          buffer.append("\n\n2. You May Not Reverse Engineer, Decompile Or Disassemble This Software Under Any Circumstances.");
          buffer.append("\n\n3. Distribution, Transmission Or Publication Of This Software Is Strictly Prohibited Without The Express Written Consent Of The Author.");
          buffer.append("\n\n4. Title To All Copies Of This Software Remains With The Author. This Software Is " +
          		"Protected By The Copyright Laws Of England And Wales And Other Countries, And International Treaty Provisions.");
          buffer.append("\n\n5. This Software Is For Your Personal Recreational Use Only. Its Use Is Expressly Prohibited For " +
          		"Commercial Fleet Tracking, Tracking Of Minors, Or Tracking Of Persons Without Their Knowledge Or Consent, Or " +
          		"Any Other Commercial Purposes.");
          buffer.append("\n\n6. This Software Is Under Constant Development, Evolution And Testing. Whilst The Author Tries To " +
          		"Test The Software On A Range Of Devices, Different Phone Models Have Varying Characteristics So Performance, " +
          		"Reliability And Compatibility May Vary.");
          buffer.append("\n\n7. The Online Functions Of This Software Require Internet Access Which May Incur Data Transmission " +
          		"Costs From Your Mobile Network Provider.");
          buffer.append("\n\n8. Every Effort Is Made To Keep The Web-Based Services Up And Running Smoothly, Including The " +
          		"Position/Track Upload And Map Tile Download Services. However These Services Require Routine Maintenance And/Or " +
          		"Modification And The Author Makes No Guarantee As To Their Availability.");
          buffer.append("\n\n9. This Software Should Not Be Relied Upon As A Sole Navigational Device. It Is Neither Designed, " +
          		"Tested, Nor Recommended For Use During High Risk Activities Or Extreme Sports.");
          buffer.append("\n\n10. The Coverage And Precision Of The OpenStreetMap Mapping Data Used In This Software Varies " +
          		"Considerably, May Contain Significant Errors And Should Not Be Relied Upon For Accuracy Or Completeness.");
          buffer.append("\n\n11. Your TMJ Device Code And Password Is For Use On A Single Device Only. Your " +
          		"TMJ Device Password And Customer Account Password Should Be Kept Private And Never Distributed Or Published. " +
          		"If You Are Aware Or Suspect That Your Password Has Become Known To A Third Party You Should Change This " +
          		"Immediately Via The TrackMyJourney Website.");
          buffer.append("\n\n12. Use Of A Mobile Phone Whilst Driving May Be Distracting And/Or Dangerous And May Be Prohibited " +
          		"In Some Territories. The Software Should Only Be Operated By A Passenger Or Whilst Parked.");
          buffer.append("\n\n13. YOUR USE OF THIS SOFTWARE IS AT YOUR OWN RISK. THE AUTHOR MAKES NO REPRESENTATION OR WARRANTY " +
          		"ABOUT THE SUITABILITY OF THIS SOFTWARE OR ABOUT ANY CONTENT OR INFORMATION MADE ACCESSIBLE BY THIS SOFTWARE, " +
          		"FOR ANY PURPOSE. THIS SOFTWARE IS PROVIDED 'AS IS' WITHOUT ANY EXPRESS OR IMPLIED WARRANTY OF ANY KIND " +
          		"INCLUDING WARRANTIES OF MERCHANTABILITY, NON-INFRINGEMENT, OR FITNESS FOR A PARTICULAR PURPOSE.");
          buffer.append("\n\n14. IN NO EVENT SHALL THE AUTHOR BE LIABLE FOR ANY DAMAGES WHATSOEVER (INCLUDING, WITHOUT " +
          		"LIMITATION, INCIDENTAL, DIRECT, INDIRECT, SPECIAL AND CONSEQUENTIAL DAMAGES, DAMAGES FOR LOSS OF BUSINESS " +
          		"PROFITS, BUSINESS INTERRUPTION, LOSS OF BUSINESS INFORMATION, OR OTHER PECUNIARY LOSS) ARISING OUT OF THE " +
          		"USE OR INABILITY TO USE THIS SOFTWARE, WHETHER OR NOT THE AUTHOR HAS BEEN ADVISED OF THE POSSIBILITY OF " +
          		"SUCH DAMAGES.");
          buffer.append("\n\n15. THESE TERMS & CONDITIONS ARE GOVERNED BY THE LAWS OF ENGLAND AND WALES AND YOU AGREE TO " +
          		"THE EXCLUSIVE JURISDICTION OF THE COURTS OF ENGLAND AND WALES.");
          buffer.append("\n\nTMJ-Mobile (C) A N Author, Copyright 2016");
          buffer.append("\nwww.trackapp.example\n");
          
          // Alerts sizes are set from the small bold font height before the terms page is built.
          Alerts.largeIconSize=(byte)Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
          Alerts.batteryLevel=(byte)Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
          Alerts.headerHeight=(short) Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight();
          
          // The terms page covers the whole canvas.
          int x1 = 0, y1 = 0, x2 = this.getWidth(), y2 = this.getHeight();
          
          
          termsPage = new TextWrapper("Terms & Conditions of Use",
                  buffer.toString(), x1, y1, x2, y2, true, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0);
          
          this.repaint();
        } catch (Exception e) {
          AppState.logError(e.toString(), "SSSL");
          // licenseAccepted stays false, so the wait below still needs a command, if one was
          // added, or app shutdown to end.
          error = e.toString();
        }
        /* ^^^^^^^^^^^^^^^^ License Agreement ^^^^^^^^^^^^^^^^^ */
        
        
      } else {
        // No terms to accept, so the wait loop below ends at once.
        licenseAccepted = true;
      }
      
      // Polls every 500 ms. It ends on acceptance, or returns once destroyApp has set TMJ.alive to
      // false, which skips setting up the main canvas.
      while (!licenseAccepted) {
        // spin until license agreed, or app closed
        try {
          Thread.currentThread().sleep(500);
        } catch (Exception e) {}
      if (!TMJ.alive){
        return;
      }
      }
      
    } catch (Throwable t) {
      // Errors from any earlier step end up here with tag SS1, and setting up the main canvas
      // still follows.
      AppState.logError(t.toString(), "SS1");
      error = t.toString();
    }

    try {
      // Cleared first, so paint and the input handlers go back to splash behaviour.
      termsPage=null;
      
      splashDone=false;
      this.repaint();
      
      // Until setCanvas runs, TMJ's pause, resume and shutdown code finds no canvas and passes
      // over it.
      Alerts alerts=new Alerts(midlet);
      // associate the returned canvas with the main app
      app.setCanvas(alerts);
      // unpause the canvas's keyboard loop
      alerts.timerPaused=false;
      display.setCurrent(alerts);
      AppState.log("Started");

      alerts.checkLicense();
    } catch (Throwable t) {
      AppState.logError(t.toString(), "SS1");
      error = t.toString();
    }
    
    try {
      if (userSkipped) {
        TrackData.clearTrack();
        TrackData.clearRoute();
      }
    } catch (Throwable e) {
      AppState.logError(e.toString(), "SS2");      
    }    

  }

  /**
   * Each new message starts the upper bar again from 0.
   */
  public final void setMessage(String s) {
    AppState.log(s);
    message=s;
    progress=0;
    safeRepaint();
  }

  /**
   * A negative value means the amount is unknown: each call then moves the marker 0.03 along and
   * wraps it to 0 once it passes 1, so a sweep takes about 34 calls (34*0.03 = 1.02). A value of 0
   * or more sets the upper bar directly and leaves unknown mode.
   */
  public final void setProgress(double d) {
    if (d < 0) {
      progressUnknown = true;
      progress += 0.03;
      if (progress > 1) progress = 0;
    } else {
      progressUnknown = false;
      this.progress = d;
    }
    safeRepaint();
  }

  // Progress is shown from the loading thread; a failed repaint (MicroEmulator's paint queue can
  // throw when another thread repaints at the same moment) must not stop the loading.
  private void safeRepaint() {
    try {
      repaint();
    } catch (RuntimeException e) {
    }
  }
  
  /**
   * Called once a step is finished; it does not reset progress, which the next setMessage does.
   */
  public final void advanceProgress() {
    progressOffset+=progressStep;
  }
}
