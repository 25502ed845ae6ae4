/*
 * Builds one input form whose content and save action depend on a numeric mode: account settings,
 * login, network access point settings, editing or adding a waypoint, and entering coordinates to
 * jump to or route to. The constructors store the mode and the optional waypoint, and buildForm
 * fills the fields array, records each field's starting text in originalValues, and wires up the
 * commands. show then puts the form on screen and remembers the screen it replaced. On OK,
 * commandAction reads the fields back for the same mode and writes them into shared static
 * settings or the waypoint, or passes the coordinates on; readFields picks which coordinate fields
 * to use by comparing them with their starting text.
 */
package ralvaria;

import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// Multi-purpose input form
public final class InputForm implements CommandListener, ItemCommandListener {
	
	/**
	 * Set to null once OK has been handled.
	 */
	private Form form;
	/**
	 * Only the three-argument constructor sets this; modes 4 and 5 read and write it, so they need
	 * a non-null waypoint.
	 */
	private Waypoint waypoint = null;
	/**
	 * The screen that was current when show ran; both Cancel and OK return to it.
	 */
	private Displayable previousDisplay;
	private MIDlet midlet;
	private Alerts controller;
	/**
	 * Chooses the layout in buildForm and the save action in commandAction, so the two must keep
	 * the same meaning for each value from 1 to 7.
	 */
	private byte mode = 0;
	private Command cancelCommand;
	private Command okCommand;
	private Command helpCommand;
	/**
	 * Appended after the fields when the mode supplies one, so it sits between the fields and any
	 * help item.
	 */
	private StringItem infoItem = null;
	/**
	 * When present this is the last item on the form, which the item-level commandAction relies on
	 * when it deletes the last item.
	 */
	private StringItem helpItem = null;
	/**
	 * Set only in modes 3 to 7; while it stays null no Help link is added.
	 */
	private String helpText = null;
	/**
	 * Starting text of each field, at the same indices as fields, and null where the field slot is
	 * null. Comparing against it tells which inputs the user changed.
	 */
	private String[] originalValues;
    /**
     * Layout per mode: the waypoint modes use 0 name, 1 grid reference or UTM zone, 2 UTM
     * coordinates, 4 latitude, 5 longitude, 6 altitude and 7 description, and never fill 3. Modes
     * 6 and 7 use 0 grid reference or zone, 1 UTM coordinates, 2 latitude and 3 longitude. Slots
     * the current grid format does not need stay null.
     */
    private TextField[] fields;
	
	// CONSTRUCTORS \\
	
	// form for editing or adding a waypoint
	public InputForm(final Alerts controller, final int mode, final Waypoint wpt) {
		// Must be set before buildForm runs, because modes 4 and 5 read the waypoint while
		// building their fields.
		waypoint = wpt;
		buildForm(controller, mode);
	}
	
	// form without a waypoint
	public InputForm(final Alerts controller, final int mode) {
		// Leaves waypoint null, so this form suits only the modes that never touch it: 1, 2, 3, 6
		// and 7.
		buildForm(controller, mode);
	}

	// METHODS \\
	
	// constructs a multi-purpose form for various data input requirements
	private void buildForm(final Alerts controller, final int mode) {
		this.mode = (byte)mode;
		this.controller = controller;
		
		// All building runs inside one try. An exception, such as a null waypoint in a waypoint
		// mode or an out-of-range type index, is logged under FSN1 and can leave form partly built
		// or null.
		try {
			// These defaults hold unless a mode overrides them; the cancel label never changes.
			String title = "Settings", okButton = "Save", cancelButton = "Cancel";
	
			if (this.mode == 1) {		// TMJ account
				title = "TMJ Account Details";
				fields = new TextField[3];
				fields[0] = new TextField("TMJ Username:", AppState.userName, 40, TextField.ANY);
				fields[1] = new TextField("TMJ Device Code:", AppState.deviceCode, 20, TextField.NUMERIC);
				// Masking is added only when a password is already stored. With none stored the OR
				// adds 0, which leaves plain ANY, so a first entry is shown in clear.
				fields[2] = new TextField("TMJ Device Password:", AppState.password, 30, TextField.ANY |
						((AppState.password != null && AppState.password.length() != 0) ? TextField.PASSWORD : 0));
				infoItem = new StringItem(null, "These details are used to identify your device when transmitting " + 
						"to the TMJ website. Your Device Code and Password are given in your registration email and can also "+
								"be found under the MY ACCOUNT / SETTINGS / DEVICES page on the routelog.example website.");
			} else if (this.mode == 3) {		// GPRS Settings
				title = "BlackBerry APN";
				fields = new TextField[6];
				helpText = "These fields may need to be completed if the phone is unable to connect using " +
						"its default settings.\n\nThe APN, IP and Port fields must all be completed, but the Username " +
						"and Password are optional. Check with your provider for their APN settings.\n\nThe BB Connection " +
						"String field can be used to force connection through Wifi by entering 'interface=wifi'.";
				// Replacing nulls with empty strings lets the TextFields and the port check below
				// work on real strings.
				if (AppState.apnName == null) AppState.apnName = "";
				if (AppState.apnIp == null) AppState.apnIp = "";
				if (AppState.apnPort == null) AppState.apnPort = "";
				if (AppState.apnUsername == null) AppState.apnUsername = "";
				if (AppState.apnPassword == null) AppState.apnPassword = "";
				if (AppState.bbConnectionString == null) AppState.bbConnectionString = "";
				// A single character outside the digits clears the whole port, so "80a" becomes
				// "". The loop then ends because the length is 0.
				if (AppState.apnPort != null && AppState.apnPort.length() > 0) {
					String ok = "0123456789";
					for (int c = 0; c < AppState.apnPort.length(); c++) {
						if (ok.indexOf(AppState.apnPort.charAt(c)) < 0) AppState.apnPort = "";
					}
				}
				fields[0] = new TextField("WAP APN Name:", AppState.apnName, 50, TextField.ANY);
				fields[1] = new TextField("APN IP:", AppState.apnIp, 15, TextField.ANY);
				fields[2] = new TextField("APN Port:", AppState.apnPort, 50, TextField.NUMERIC);
				fields[3] = new TextField("APN Username:", AppState.apnUsername, 50, TextField.ANY);
				fields[4] = new TextField("APN Password:", AppState.apnPassword, 50, TextField.ANY);
				fields[5] = new TextField("Extra BB Connection String:", AppState.bbConnectionString, 200, TextField.ANY);
			} else if (this.mode == 2) {		// Login
				title = "TMJ Account Details";
				fields = new TextField[2];
				fields[0] = new TextField("Username", AppState.userName, 30, TextField.ANY);
				fields[1] = new TextField("Password", "", 30, TextField.ANY);
				okButton = "Login";
				infoItem = new StringItem(null, "Enter your TMJ Username and Password to login to your account and set " +
						"up your phone to enable raster and vector map download, online routing and location search, " +
						"and for uploading your tracks and live location to the TMJ website.");
			} else if (this.mode == 4) {		// Edit waypoint
				title = "Edit Waypoint";
				fields = new TextField[8];
				fields[0] = new TextField("Name", waypoint.name, 200, TextField.ANY);
				// Grid formats 1 to 4 share one grid reference field. Formats 6 and 5 show the
				// zone from toUtm's element 0 and a coordinate string built from elements 1 and 2.
				// Any other format shows only latitude and longitude.
				if (AppState.gridFormat == 4 || AppState.gridFormat == 1 || AppState.gridFormat == 2 || AppState.gridFormat == 3) {
					// British National Grid
					fields[1] = new TextField("OS Grid Reference", InstrumentRenderer.formatByPrecision(
							waypoint.position.latitude, waypoint.position.longitude, AppState.gridFormat), 24, TextField.ANY);
				} else if (AppState.gridFormat == 6) {
					// UTM ED-50
					final double[] utm = InstrumentRenderer.toUtm(waypoint.position.latitude,
							waypoint.position.longitude, (byte)1, (byte)0);
					fields[1] = new TextField("UTM Zone (ED50)", String.valueOf((int)utm[0]), 2, TextField.NUMERIC);
					fields[2] = new TextField("UTM Coords", InstrumentRenderer.formatZonedUtm(0, utm[1], utm[2]), 20, TextField.ANY);
				} else if (AppState.gridFormat == 5) {
					// UTM WGS-84
					final double[] utm = InstrumentRenderer.toUtm(waypoint.position.latitude,
							waypoint.position.longitude, (byte)0, (byte)0);
					fields[1] = new TextField("UTM Zone (WGS84)", String.valueOf((int)utm[0]), 2, TextField.NUMERIC);
					fields[2] = new TextField("UTM Coords", InstrumentRenderer.formatZonedUtm(0, utm[1], utm[2]), 20, TextField.ANY);
				}
				// Slot 3 is left null in both waypoint modes, so the append loop skips it.
				fields[4] = new TextField("Latitude (\u00b0N)", TrackFormat.formatCoordinateSpaced(waypoint.position.latitude, null, true), 16, TextField.ANY);
				fields[5] = new TextField("Longitude (\u00b0E)", TrackFormat.formatCoordinateSpaced(waypoint.position.longitude, null, true), 16, TextField.ANY);
				if (AppState.altitudeUnit == 0) {		// metric
					fields[6] = new TextField("Altitude (m)", TrackFormat.formatFixed(waypoint.position.altitude, 1), 8, TextField.ANY);
				} else {		// feet
					// Altitude is kept in metres; the feet display divides by 0.3048 and shows no
					// decimals, so 100 m appears as 328.
					fields[6] = new TextField("Altitude (ft)", TrackFormat.formatFixed(waypoint.position.altitude / 0.3048, 0), 8, TextField.ANY);
				}
				String description = waypoint.description;
				// A trailing no-break space is removed for editing. commandAction adds it back
				// only if the description is changed.
				if (description == null) description = "";
				else if (description.endsWith("\u00a0")) {
					description = description.substring(0, description.length() - 1);
				}
				// Capacity is the larger of 2048 and the current length plus 10; a 3000-character
				// description gets 3010.
				fields[7] = new TextField("Description", description, Math.max(description.length() + 10, 2048), TextField.ANY);
				fields[7].setLayout(Item.LAYOUT_2);
				
				// Looks up display names by the waypoint's kind and category; an out-of-range
				// value throws and is logged.
				infoItem = new StringItem(null, "Type: " + AppState.waypointTypeNames[waypoint.kind] +
						"\nGroup: " + AppState.groupNames[waypoint.category] + '\n');
				
				// Setting helpText here is what makes buildForm add the Help link for this mode.
				updateHelpText();
				okButton = "Save";
			} else if (this.mode == 5) {		// New waypoint
				title = "New Waypoint";
				fields = new TextField[8];
				fields[0] = new TextField("Name", null, 200, TextField.ANY);
				// A position of exactly 0,0 counts as no position yet. All fields start empty
				// except the UTM zone, which is taken from JourneyTracker.smoothedPoint.
				if (waypoint.position.latitude == 0.0 && waypoint.position.longitude == 0.0) {
					if (AppState.gridFormat == 4 || AppState.gridFormat == 1 || AppState.gridFormat == 2 || AppState.gridFormat == 3) {
						// British National Grid
						fields[1] = new TextField("OS Grid Reference", null, 24, TextField.ANY);
					} else if (AppState.gridFormat == 6){
						// UTM ED-50
						final double[] utm = InstrumentRenderer.toUtm(JourneyTracker.smoothedPoint.latitude,
							JourneyTracker.smoothedPoint.longitude, (byte)1, (byte)0);
						fields[1] = new TextField("UTM Zone (ED50)", String.valueOf((int)utm[0]), 2, TextField.NUMERIC);
						fields[2] = new TextField("UTM Coords", null, 20, TextField.ANY);
					} else if (AppState.gridFormat == 5) {
						// UTM WGS-84
						final double[] utm = InstrumentRenderer.toUtm(JourneyTracker.smoothedPoint.latitude,
								JourneyTracker.smoothedPoint.longitude, (byte)0, (byte)0);
						fields[1] = new TextField("UTM Zone (WGS84)", String.valueOf((int)utm[0]), 2, TextField.NUMERIC);
						fields[2] = new TextField("UTM Coords", null, 20, TextField.ANY);
					}
					fields[4] = new TextField("Latitude (\u00b0N)", null, 16, TextField.ANY);
					fields[5] = new TextField("Longitude (\u00b0E)", null, 16, TextField.ANY);
					if (AppState.altitudeUnit == 0) {		// metric
						fields[6] = new TextField("Altitude (m)", null, 8, TextField.ANY);
					} else {
						fields[6] = new TextField("Altitude (ft)", null, 8, TextField.ANY);
					}
				} else {
					// With a real position the fields are filled exactly as in edit mode.
					if (AppState.gridFormat == 4 || AppState.gridFormat == 1 || AppState.gridFormat == 2 || AppState.gridFormat == 3) {
						// British National Grid
						fields[1] = new TextField("OS Grid Reference", InstrumentRenderer.formatByPrecision(
								waypoint.position.latitude, waypoint.position.longitude, AppState.gridFormat), 24, TextField.ANY);
					} else if (AppState.gridFormat == 6) {
						// UTM ED-50
						final double[] utm = InstrumentRenderer.toUtm(waypoint.position.latitude,
								waypoint.position.longitude, (byte)1, (byte)0);
						fields[1] = new TextField("UTM Zone (ED50)", String.valueOf((int)utm[0]), 2, TextField.NUMERIC);
						fields[2] = new TextField("UTM Coords", InstrumentRenderer.formatZonedUtm(0, utm[1], utm[2]), 20, TextField.ANY);
					} else if (AppState.gridFormat == 5) {
						// UTM WGS-84
						final double[] utm = InstrumentRenderer.toUtm(waypoint.position.latitude,
								waypoint.position.longitude, (byte)0, (byte)0);
						fields[1] = new TextField("UTM Zone (WGS84)", String.valueOf((int)utm[0]), 2, TextField.NUMERIC);
						fields[2] = new TextField("UTM Coords", InstrumentRenderer.formatZonedUtm(0, utm[1], utm[2]), 20, TextField.ANY);
					}
					fields[4] = new TextField("Latitude (\u00b0N)", TrackFormat.formatCoordinateSpaced(waypoint.position.latitude, null, true), 16, TextField.ANY);
					fields[5] = new TextField("Longitude (\u00b0E)", TrackFormat.formatCoordinateSpaced(waypoint.position.longitude, null, true), 16, TextField.ANY);
					if (AppState.altitudeUnit == 0) {		// metric
						fields[6] = new TextField("Altitude (m)", TrackFormat.formatFixed(waypoint.position.altitude, 1), 8, TextField.ANY);
					} else {		// feet
						fields[6] = new TextField("Altitude (ft)", TrackFormat.formatFixed(waypoint.position.altitude / 0.3048, 0), 8, TextField.ANY);
					}
				}
				String description = waypoint.description;
				if (description == null) description = "";
				else if (description.endsWith("\u00a0")) {
					description = description.substring(0, description.length() - 1);
				}
				fields[7] = new TextField("Description", description, Math.max(description.length() + 10, 2048), TextField.ANY);
				fields[7].setLayout(Item.LAYOUT_2);
				
				infoItem = new StringItem(null, "Type: " + AppState.waypointTypeNames[waypoint.kind] +
						"\nGroup: " + AppState.groupNames[waypoint.category] + '\n');
				
				updateHelpText();
				// Mode 5 differs from mode 4 only in the title, this label and the empty-position
				// case above; the save paths split in commandAction.
				okButton = "Add";
			} else if (this.mode == 6 || this.mode == 7) {		// Go To or Navigate To coordinates
				title = (this.mode == 6) ? "Enter Coordinates" : "Navigate to...";
				fields = new TextField[4];

				// Only the UTM zone is prefilled, from the smoothed current position, so
				// readFields treats the UTM fields as edited once the coordinates are typed.
				if (AppState.gridFormat == 4 || AppState.gridFormat == 1 || AppState.gridFormat == 2 || AppState.gridFormat == 3) {
					// British National Grid
					fields[0] = new TextField("OS Grid Reference", null, 24, TextField.ANY);
				} else if (AppState.gridFormat == 6) {
					// UTM ED-50
					final double[] utm = InstrumentRenderer.toUtm(JourneyTracker.smoothedPoint.latitude,
							JourneyTracker.smoothedPoint.longitude, (byte)1, (byte)0);
					fields[0] = new TextField("UTM Zone (ED50)", String.valueOf((int)utm[0]), 2, TextField.NUMERIC);
					fields[1] = new TextField("UTM Coords", null, 20, TextField.ANY);
				} else if (AppState.gridFormat == 5) {
					// UTM WGS-84
					final double[] utm = InstrumentRenderer.toUtm(JourneyTracker.smoothedPoint.latitude,
							JourneyTracker.smoothedPoint.longitude, (byte)0, (byte)0);
					fields[0] = new TextField("UTM Zone (WGS84)", String.valueOf((int)utm[0]), 2, TextField.NUMERIC);
					fields[1] = new TextField("UTM Coords", null, 20, TextField.ANY);
				}
				updateHelpText();
				fields[2] = new TextField("Latitude (\u00b0N)", null, 16, TextField.ANY);
				fields[3] = new TextField("Longitude (\u00b0E)", null, 16, TextField.ANY);
				okButton = "GoTo";
			}
			form = new Form(title);
			
			originalValues = new String[fields.length];
			// Null slots are neither shown nor snapshotted, so originalValues stays null at those
			// indices.
			for (int i = 0; i < fields.length; i++) {
				if (fields[i] != null) {
					form.append(fields[i]);
					originalValues[i] = fields[i].getString();
				}
			}
			// Added after the fields and before any help item, so the help item stays last.
			if (infoItem != null) form.append(infoItem);
			
			// Cancel maps to BACK and OK to OK, so the device can place them on its usual back and
			// confirm keys.
			cancelCommand = new Command(cancelButton, Command.BACK, 0);
			okCommand = new Command(okButton, Command.OK, 1);
			form.addCommand(cancelCommand);
			form.addCommand(okCommand);

			if (helpText != null) {
				helpCommand = new Command("Help", Command.HELP, 2);
				// Shown as a hyperlink whose default command is helpCommand, so selecting it calls
				// the item-level commandAction.
				helpItem = new StringItem("Help", null, Item.HYPERLINK);
				helpItem.setDefaultCommand(helpCommand);
				helpItem.setItemCommandListener(this);
				form.append(helpItem);
			}
			form.setCommandListener(this);
		} catch (Exception e) {
			AppState.logError(e.toString(), "FSN1");
		}
	}
	
	// updates help text based on the selected grid format
	private void updateHelpText() {
		// Builds the generic latitude/longitude hints first, then adds a format-specific preface
		// in front of them.
		helpText = "Enter Lat/Lng as D\u00a0M\u00a0S, D\u00a0M.MMM or D.DDDD" +
				"\n\nOmit symbols (\u00b0'\")\n\nUse negative numbers for Southern Latitudes or Western Longitudes or append " +
				"S or W to field.\neg: -42.6\nor 42 36 S\nor -42 36";
		// The grid formats get grid reference examples; the two UTM formats differ only in their
		// example figures.
		if (AppState.gridFormat == 4 || AppState.gridFormat == 1 || AppState.gridFormat == 2 || AppState.gridFormat == 3) {
			helpText = "Enter either Grid Ref or Lat/Lng fields." +
				"\n\nExample Grid Refs:\nTQ 291 797\nTQ29097972\n529094 179723\n\n" + helpText;
		} else if (AppState.gridFormat == 6) {
			helpText = "Enter either UTM or Lat/Lng." +
				"\n\nFor Southern Hemisphere UTM append S to field, eg:\nZone34 261313 6242698S" +
				"\n\n" + helpText;
		} else if (AppState.gridFormat == 5) {
			helpText = "Enter either UTM or Lat/Lng." +
				"\n\nFor Southern Hemisphere UTM append S to field, eg:\nZone34 261260 6242673S" +
				"\n\n" + helpText;
		}
		// Both UTM formats also get an accuracy note at the end.
		if (AppState.gridFormat == 5 || AppState.gridFormat == 6) {
			helpText += "\n\nNote: UTM <-> Lat/Lng Conversion accuracy may vary!";
		}
	}
	
	// displays form (as current)
	protected final void show(final MIDlet midlet) {
		// Must run before any command arrives, because commandAction uses midlet to switch
		// screens.
		this.midlet = midlet;
		previousDisplay = Display.getDisplay(midlet).getCurrent();
		Display.getDisplay(midlet).setCurrent(form);
	}
	
	// listen for help
	public final void commandAction(final Command command, final Item item) {
		if (command == helpCommand) {
			// Replaces the Help link, the last item, with the full help text, so the text can only
			// be expanded once.
			form.delete(form.size() - 1);
			form.append("\n" + helpText);
		}
	}
	
	/**
	 * Cancel is checked first, then null commands are ignored. OK does its work and then always
	 * closes the form.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command == cancelCommand) {
			Display.getDisplay(midlet).setCurrent(previousDisplay);
		} else if (command == null) {
			return;
		} else if (command == helpCommand) {
			// expand help text
			form.removeCommand(helpCommand);
			// This branch removes the command and appends the text but leaves the help item in
			// place.
			form.append("\n" + helpText);
		} else if (command == okCommand) {
			String message = null;
			
			// Any exception while saving is logged under IFS; the form still closes below, so a
			// failed save is not reported on screen.
			try {
				// TMJ Account
				if (mode == 1) {
					AppState.userName = fields[0].getString().trim();
					AppState.deviceCode = fields[1].getString().trim();
					AppState.password = fields[2].getString().trim();
					// Mode 1 is the only mode that saves settings at once and sets a message to
					// show after the form closes.
					AppState.saveSettings((OutputStream)null);
					message = "Settings Saved!";
				} else if (mode == 3) {
					// The APN name is trimmed, lowercased and has spaces turned into dots, so " My
					// APN " is stored as "my.apn".
					AppState.apnName = fields[0].getString() == null ? "" : fields[0].getString().trim().toLowerCase().replace(' ', '.');
					AppState.apnIp = fields[1].getString() == null ? "" : fields[1].getString().trim();
					AppState.apnUsername = fields[3].getString() == null ? "" : fields[3].getString().trim();
					AppState.apnPassword = fields[4].getString() == null ? "" : fields[4].getString().trim();
					AppState.bbConnectionString = fields[5].getString() == null ? "" : fields[5].getString().trim();
					// Any character other than a digit or a dot clears the whole IP; once it is
					// cleared the loop ends.
					String ok = "0123456789.";
					for (int c = 0; c < AppState.apnIp.length(); c++) {
						if (ok.indexOf(AppState.apnIp.substring(c, c + 1)) < 0) AppState.apnIp = "";
					}
					try {
						// Parsing drops a minus sign through abs, so "-80" is stored as "80";
						// anything that fails to parse is stored as "".
						AppState.apnPort = String.valueOf(Math.abs(Integer.parseInt(fields[2].getString())));
					} catch (Exception e) {
						AppState.apnPort = "";
					}
					// The changed flag is set on every save, whether or not any value differs.
					AppState.apnSettingsChanged = true;
					// BlackBerry
					if ((AppState.apnName != null && AppState.apnName.length() > 0) ||
							(AppState.bbConnectionString != null && AppState.bbConnectionString.length() > 0)) AppState.connectionMethod = 3;
				} else if (mode == 2) { // TMJ Account Login
					// Both values need at least three characters and no spaces. Otherwise nothing
					// is sent and the form simply closes.
					final String user = fields[0].getString(), pass = fields[1].getString();
					if (user != null && user.length() > 2 && user.indexOf(' ') < 0 &&
							pass != null && pass.length() > 2 && pass.indexOf(' ') < 0) {
						// Credentials are not trimmed before being encoded and sent.
						new WebRequestThread(controller, (byte)1, "username=" + WebWorker.urlEncode(user) +
								"&password=" + WebWorker.urlEncode(pass), true);
					}
				} else if (mode == 4 || mode == 5) { 
					// Add/Edit Waypoint
					final String name = fields[0].getString().trim();
					// Line breaks and tabs become spaces, so the name stays on one line.
					waypoint.name = name.replace('\n', ' ')
						.replace('\r', ' ').replace('\t', ' ');
					// The trailing no-break space is added back only when the description text was
					// changed.
					if (!fields[7].getString().equals(originalValues[7])) {
						waypoint.description = fields[7].getString().trim() + '\u00a0';
					}
					
					// read lat/lng
					readFields(waypoint.position, 1, 2, 4, 5);
					// read/set altitude
					if (AppState.altitudeUnit == 0) {
						// When readFields finds no edited coordinate field it returns false and
						// leaves the position as it was; the steps below still run.
						waypoint.position.altitude = (float)TrackFormat.parseDoubleOrZero(fields[6].getString(), 0.0);
					} else {
						// Feet are converted back to metres, so 328 becomes about 99.97 m.
						waypoint.position.altitude = (float)(0.3048 * TrackFormat.parseDoubleOrZero(fields[6].getString(), 0.0));
					}
					
					waypoint.position.recompute();
					waypoint.position.source = Alerts.defaultSource;
					waypoint.setFlag(2, true);
					AppState.dataChanged = true;
					waypoint.refreshDistance();
					TrackData.waypointChangeCount++;

					// New waypoints are added, remembered by kind and saved. Edits only mark the
					// data as changed and bump the change counter above.
					if (mode == 5) {
						if (waypoint.name.length() == 0)
							waypoint.name = AppState.waypointTypeNames[waypoint.kind];
						TrackData.addWaypoint(waypoint, true, false);
						TrackData.rememberRecentItem(waypoint.kind);
						TrackData.refreshVisibleWaypoints();
						
						AppState.saveWaypoint(waypoint);
					}
				} else if (mode == 6) {		// Go To coordinates
					final GeoLocation loc = new GeoLocation();
					// Acts only when readFields found and parsed an edited coordinate input;
					// otherwise the form closes without doing anything.
					if (readFields(loc, 0, 1, 2, 3)) {
						controller.goTo(loc.latitude, loc.longitude);
					}
				} else if (mode == 7) {		// Navigate To coordinates
					final GeoLocation loc = new GeoLocation();
					if (readFields(loc, 0, 1, 2, 3)) {
						TMJ.engine.requestAutoRoute(null, loc, true, false);
					}
				}
			} catch (Exception e) {
				AppState.logError(e.toString(), "IFS");
			}

			// Dropping the form means this instance cannot be shown again after OK.
			form = null;
			Display.getDisplay(midlet).setCurrent(previousDisplay);
			
			// Only mode 1 sets a message, so only the account save shows a notice.
			if (message != null) Alerts.showNotice(message, 3);
		}
	}
	
	// read coords from form fields gridRefIndex, utmIndex, latIndex & lngIndex
	private boolean readFields(final GeoLocation loc, final int gridRefIndex, final int utmIndex,
			final int latIndex, final int lngIndex) {
		// Priority is latitude/longitude first, then the grid reference or UTM fields, and only
		// for inputs whose text differs from its starting value. It returns true only when a
		// location was written into loc.
		try {
			if (fields[latIndex] != null && fields[lngIndex] != null &&
					(!fields[latIndex].getString().equals(
							originalValues[latIndex]) || !fields[lngIndex].getString().equals(
									originalValues[lngIndex]))) {
				// compare Lat/Lng to original values
				// read Lat/Lng
				final String lat = fields[latIndex].getString();
				// In coordinate text form the two fields are parsed separately. Otherwise
				// GeoLocation.parse takes the whole position from the latitude field, and the
				// longitude field is ignored.
				if (TrackFormat.isCoordinateText(lat)) {
					loc.latitude = TrackFormat.parseCoordinate(lat);
					loc.longitude = TrackFormat.parseCoordinate(fields[lngIndex].getString());
					return true;
				} else {
					final GeoLocation loc2 = GeoLocation.parse(lat);
					loc.latitude = loc2.latitude;
					loc.longitude = loc2.longitude;
					return true;
				}
			} else if ((AppState.gridFormat == 4 || AppState.gridFormat == 1 || AppState.gridFormat == 2 || AppState.gridFormat == 3) &&
					!fields[gridRefIndex].getString().equals(originalValues[gridRefIndex])) {
				// compare grid ref to original values
				// read grid reference
				final GeoLocation loc2 = InstrumentRenderer.parseGridReference(fields[gridRefIndex].getString());
				// A grid reference that does not parse yields null, and readFields then returns
				// false without touching loc.
				if (loc2 != null) {
					loc.latitude = loc2.latitude;
					loc.longitude = loc2.longitude;
					return true;
				} else return false;
			} else if (AppState.gridFormat == 6 && (!fields[gridRefIndex].getString().equals(
					originalValues[gridRefIndex]) || !fields[utmIndex].getString().equals(
					originalValues[utmIndex]))) {
				// compare UTM to original values
				// read UTM ED50
				final GeoLocation loc2 = InstrumentRenderer.parseLatLon(
						fields[gridRefIndex].getString(), fields[utmIndex].getString(), (byte)1, (byte)0);
				// For format 6 the zone and coordinate fields are parsed together, and they count
				// as edited if either one changed.
				if (loc2 != null) {
					loc.latitude = loc2.latitude;
					loc.longitude = loc2.longitude;
					return true;
				} else return false;
			} else if (AppState.gridFormat == 5 && !(fields[gridRefIndex].getString().equals(
					originalValues[gridRefIndex]) && fields[utmIndex].getString().equals(
					originalValues[utmIndex]))) {
				// compare UTM to original values
				// read UTM WGS84
				final GeoLocation loc2 = InstrumentRenderer.parseLatLon(fields[gridRefIndex].getString(), fields[utmIndex].getString(), (byte)0, (byte)0);
				// Format 5 uses the same either-changed test, written as a negated AND, and passes
				// 0 where format 6 passes 1.
				if (loc2 != null) {
					loc.latitude = loc2.latitude;
					loc.longitude = loc2.longitude;
					return true;
				} else return false;
			}
			// Reached when nothing was edited or the grid format has no matching branch.
			return false;
		} catch (Exception e) {
			// Errors such as a null field or a parse exception are logged under FGC and treated as
			// no location.
			AppState.logError(e.toString(), "FGC");
			return false;
		}
	}
}
