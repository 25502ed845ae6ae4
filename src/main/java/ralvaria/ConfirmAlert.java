/*
 * Shows a confirmation Alert for one of several actions, picked by an integer kind, and runs that
 * action when the user confirms. A constructor sets the title, message and button labels for the
 * kind and records the screen that is showing at that moment. show() adds the OK and Cancel
 * commands, registers this object as listener and displays the alert. commandAction runs the
 * chosen action, mostly by starting a BackgroundTask with a byte code, and then always returns to
 * the recorded screen.
 */
package ralvaria;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ConfirmAlert
  implements CommandListener
{
  /**
   * Picks both the prompt text and the action on OK: 1 track, 2 route, 3 waypoints, 5 map cache, 6
   * exit, 7 internet permission.
   */
  private int kind;
  /**
   * -1 means all waypoints; any other value indexes AppState.groupNames and is passed on to the
   * waypoint BackgroundTask.
   */
  private int groupIndex;
  private Alert alert;
  private Alerts alerts;
  private MIDlet midlet;
  private Command cancelCommand = null;
  private Command okCommand = null;
  private Displayable returnScreen;
  private AlertType alertType;

  
  public ConfirmAlert(MIDlet midlet, Alerts alerts, int kind, AlertType alertType)
  {
    this.alerts = alerts;
    this.midlet =  midlet;
    this.kind = kind;
    this.groupIndex = -1;
    this.alertType = alertType; 
    
    // Captured before the alert is displayed, so commandAction can go back to whatever screen
    // opened the prompt.
    returnScreen = Display.getDisplay(this.midlet).getCurrent();    
    String title = "Input:";
    String message = "";
    String okLabel = "OK";
    String cancelLabel = "Cancel";
    
    // Any kind not matched below keeps the defaults: title "Input:", an empty message and
    // OK/Cancel labels.
    if (this.kind == 2)
    {
      title = "Clear Route?";
      okLabel = "Clear";
      message = "Are you sure you want to clear the current Route? This cannot be undone!";
    } else if (this.kind == 1) 
    {
      title = "Clear Track";
      okLabel = "Clear";
      message = "Are you sure you want to clear the current Track? This cannot be undone!";
    } else if (this.kind == 5)
    {
      title = "Clear Cache";
      okLabel = "Clear";
      message = "Are you sure you want to clear the Map Cache? This may take a minute or two...";
    } else if (this.kind == 3) 
    {
      title = "Clear Waypoints?";
      okLabel = "Clear";
      message = "Are you sure you want to clear the Waypoints? This cannot be undone!";
    } else if (this.kind == 6)
    {
      title = "Exit TMJ-Mobile?";
      okLabel = "Exit";
      cancelLabel = "Back";
      message = "Are you sure you want to Exit?";
    } else if (this.kind == 7)
    {
      title = "Allow Internet Connection?";
      okLabel = "OK";
      cancelLabel = "Cancel";
      message = "Please note that Web functions require a connection to the internet for which you may be charged " +
                "by your Mobile Provider.";
    }
    
    this.alert = new Alert(title, message, null, this.alertType);
    // commandAction matches commands by identity, so these exact instances are the ones show()
    // must add.
    this.cancelCommand = new Command(cancelLabel, Command.CANCEL, 0);
    this.okCommand = new Command(okLabel, Command.OK, 1);
  }
  
  /**
   * Builds only the waypoint-clearing prompt, because kind is fixed to 3, and names a single group
   * when groupIndex is not negative.
   */
  public ConfirmAlert(MIDlet midlet, Alerts alerts, int kind, AlertType alertType, int groupIndex)
  {
    this.alerts = alerts;
    this.midlet =  midlet;
    this.kind = 3;
    this.alertType = alertType; 
    this.groupIndex = groupIndex;
    
    returnScreen = Display.getDisplay(this.midlet).getCurrent();    
    String title = "Input:";
    String message = "";
    String okLabel = "OK";
    String cancelLabel = "Cancel";
    
    if (this.kind == 3) 
    {
      title = "Clear Waypoints?";
      okLabel = "Clear";
      // For example, groupIndex 2 puts AppState.groupNames[2] into the message, so the index must
      // be within that array.
      if (this.groupIndex < 0)
      {
        message = "Are you sure you want to clear All Waypoints? This cannot be undone!";
      } else 
      {
        message = "Are you sure you want to clear Waypoints Group '" +
        	       AppState.groupNames[this.groupIndex] + 
        	      "'? This cannot be undone!";
      }
    }
    
    this.alert = new Alert(title, message, null, this.alertType);
    this.cancelCommand = new Command(cancelLabel, Command.CANCEL, 0);
    this.okCommand = new Command(okLabel, Command.OK, 1);
  }


  protected final void show()
  {
    if (this.okCommand != null)
      this.alert.addCommand(this.okCommand);
    if (this.cancelCommand != null)
      this.alert.addCommand(this.cancelCommand);
    this.alert.setCommandListener(this);
    Display.getDisplay(this.midlet).setCurrent(this.alert);
  }


  public final void commandAction(Command c, Displayable d)
  {
    // Cancel only has a side effect for the internet prompt, where it aborts TMJ.engine and leaves
    // AppState.webEnabled unchanged.
    if (c == this.cancelCommand) 
    {
      if (kind == 7) 
        TMJ.engine.abort();
    } 
    else if (c == this.okCommand)
    {
      if (kind == 2) 
      {
        // BackgroundTask codes: 3 clears the route, 1 the track, 4 the cache, and 2 the waypoints,
        // which also receives groupIndex.
        new BackgroundTask(this.alerts, (byte) 3);
      } else if (kind == 1) 
      {
        new BackgroundTask(this.alerts, (byte) 1);
      } else if (kind == 5)
      {
        // Tiles are purged on this thread before the cache task starts.
        MapTile.purgeTiles();
        new BackgroundTask(this.alerts, (byte) 4);
      } else if (kind == 6) 
      {
    	this.alerts.exitApp();
      } else if (kind == 7)
      {
        AppState.webEnabled = true;
      } else if (kind == 3) 
      {
        new BackgroundTask(this.alerts, (byte) 2, groupIndex);
      } 
    }
    // Runs for every command, so the previous screen comes back whether the user confirmed or
    // cancelled.
    Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
    this.alert = null;
  }
}
