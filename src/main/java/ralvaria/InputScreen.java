/*
 * Builds a MIDP text-entry screen whose title, default text, length limit and input constraints
 * are chosen by a mode, then applies the entered text for that mode. A constructor records the
 * displayable that was current, or one passed in. show() attaches the commands and makes the box
 * current, and commandAction runs when the user picks OK or Cancel. On OK the text creates or
 * edits entries in TrackData.waypoints, starts web requests, sets a Bluetooth source, or sends an
 * SMS or an unlock code. Some modes chain to a further InputScreen carrying the same previous
 * screen; otherwise the previous screen is restored.
 */
package ralvaria;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class InputScreen implements CommandListener
{
	/**
	 * Mode codes are only compared for equality, so each value must stay distinct across both
	 * groups; the numbering is not in order and nothing depends on it.
	 */
	public static final int EDIT_TITLE = 1;
	public static final int EDIT_WAYPOINT_NAME = 2;
	public static final int EDIT_WAYPOINT_LAT = 3;
	public static final int EDIT_WAYPOINT_LON = 4;
	public static final int EDIT_CENTER_TITLE = 5;
	public static final int EDIT_POINTER_TITLE = 6;
	public static final int EDIT_ROUTE_ID = 7;
	public static final int EDIT_WAYPOINT_DESC = 16;
	public static final int EDIT_WAYPOINT_ALT = 18;
	public static final int EDIT_ANCHOR_TITLE = 15;
	public static final int EDIT_LOCAL_MAG_VAR = 19;

	public static final int ADDR_BOOK = 8;
	public static final int MSG_TEXT = 11;
	public static final int MSG_NUMBER = 12;
	public static final int WAYPOINT_SEARCH = 9;
	public static final int BT_CONNECT = 10;
	public static final int FIND_PLACE = 17;
	public static final int WAYPOINT_ADD = 14;
	public static final int REGISTER = 20;

	private MIDlet midlet;
	private Alerts journey;
	private TextBox textBox = null;
	private Command okCommand;
	private Command cancelCommand;
	private int mode;
	/**
	 * index means different things per mode: the position in TrackData.waypoints for the waypoint
	 * edit modes, the waypoint type for the four title modes, a 1-based slot in
	 * AppState.recentSearches for FIND_PLACE, the step number 0 to 2 for WAYPOINT_ADD, and a
	 * negative value for a map-index search.
	 */
	private int index;
	private String recipient = null;
	/**
	 * Screen restored after OK or Cancel unless a follow-up InputScreen was shown; chained screens
	 * receive this same value so the whole chain returns to where it started.
	 */
	private Displayable previous;
	/**
	 * Set for EDIT_WAYPOINT_DESC and for WAYPOINT_ADD, where it is the waypoint being filled in
	 * across steps before it is added.
	 */
	private Waypoint waypoint = null;

	/**
	 * Public entry for the single-step modes. previous is captured here, so the caller should
	 * construct and show the screen while its own screen is still current. Modes without a branch
	 * keep the defaults: 30 characters, initial caps per word, empty text; EDIT_ROUTE_ID keeps 30
	 * but takes numeric input.
	 */
	public InputScreen(MIDlet midlet_screen, Alerts alerts, int mode,
			int index_screen)
	{
		String title = "Input:";
		String defaultStr = "";
		String okStr = "OK";
		String cancelStr = "Cancel";
		int maxLen = 30;
		int flags = TextField.INITIAL_CAPS_WORD;

		journey = alerts;
		midlet = midlet_screen;
		this.mode = mode;
		index = index_screen;

		previous = Display.getDisplay(midlet).getCurrent();

		if (mode == EDIT_TITLE || mode == EDIT_CENTER_TITLE
				|| mode == EDIT_POINTER_TITLE || mode == EDIT_ANCHOR_TITLE)
		{
			maxLen = 200;
			title = "New Waypoint Name:";
		}
		else if (mode == EDIT_WAYPOINT_NAME)
		{
			title = "Edit Waypoint Name:";
			defaultStr = ((Waypoint) TrackData.waypoints.elementAt(index)).name;
			// The limit grows with the current name, since a TextBox rejects default text longer
			// than its maximum size; a 250-character name gives a limit of 252.
			maxLen = Math.max(200, defaultStr.length() + 2);
		}
		else if (mode == EDIT_WAYPOINT_DESC)
		{
			flags = TextField.ANY;
			waypoint = (Waypoint) TrackData.waypoints.elementAt(index);
			title = "Edit Desc: " + waypoint.name;
			if (waypoint.description == null)
			{
				defaultStr = "";
			}
			else if (waypoint.description.endsWith("\u00A0"))
			{
				// Strip the trailing no-break space appended on save
				defaultStr = waypoint.description.substring(0, waypoint.description.length() - 1);
			}
			else
			{
				defaultStr = waypoint.description;
			}
			if (defaultStr == null)
			{
				defaultStr = "";
			}
			// Same reason as for the name: a 3000-character description raises the limit to 3000,
			// while shorter ones get 2048.
			maxLen = Math.max(2048, defaultStr.length());
		}
		else if (mode == EDIT_WAYPOINT_LAT)
		{
			title = "Edit Latitude (\u00B0N):";
			defaultStr = TrackFormat.formatCoordinateSpaced(((Waypoint) TrackData.waypoints
					.elementAt(index)).position.latitude, null, true);
			flags = TextField.ANY;
		}
		else if (mode == EDIT_WAYPOINT_LON)
		{
			title = "Edit Longitude (\u00B0E):";
			defaultStr = TrackFormat.formatCoordinateSpaced(((Waypoint) TrackData.waypoints
					.elementAt(index)).position.longitude, null, true);
			flags = TextField.ANY;
		}

		else if (mode == EDIT_WAYPOINT_ALT)
		{
			// altitudeUnit 0 shows metres with one decimal; any other value shows feet with no
			// decimals, e.g. a stored 100 m is shown as about 328 (100 / 0.3048 = 328.08).
			if (AppState.altitudeUnit == 0)
			{
				title = "Edit Altitude (m):";
				defaultStr = TrackFormat.formatFixed(((Waypoint) TrackData.waypoints
						.elementAt(index)).position.altitude, 1);
			}
			else
			{
				title = "Edit Altitude (ft):";
				defaultStr = TrackFormat.formatFixed(
						((Waypoint) TrackData.waypoints.elementAt(index)).position.altitude / 0.3048, 0);
			}
			flags = TextField.ANY;
		}
		else if (mode == EDIT_LOCAL_MAG_VAR)
		{
			title = "Local Magnetic Variation:";
			defaultStr = TrackFormat.formatCoordinateSpaced(AppState.magneticVariation, null, true);
			flags = TextField.ANY;
		}
		else if (mode == EDIT_ROUTE_ID)
		{
			title = "TMJ Route ID:";
			flags = TextField.NUMERIC;
		}
		else if (mode == WAYPOINT_SEARCH)
		{
			// Only the title depends on the sign of index; the OK branch runs the same search
			// either way.
			if (index < 0)
			{
				title = "Search Map Index";
			}
			else
			{
				title = "Search Waypoints:";
			}
			okStr = "Search";
			flags = TextField.ANY;
		}
		else if (mode == BT_CONNECT)
		{
			title = "Connection String:";
			okStr = "Connect";
			flags = TextField.ANY;
		}
		else if (mode == FIND_PLACE)
		{
			title = "Find Place:";
			okStr = "Lookup";

			// index_screen is 1-based here: 1 prefills AppState.recentSearches[0], while 0 or less
			// leaves the box empty.
			if (index_screen > 0)
			{
				defaultStr = AppState.recentSearches[index_screen - 1];
			}
			maxLen = 200;
			flags = TextField.ANY;
		}
		else if (mode == REGISTER)
		{
			title = "Enter Unlock Code:";
			okStr = "Register";
			maxLen = 20;
			flags = TextField.ANY;
		}

		textBox = new TextBox(title, defaultStr, maxLen, flags);
		cancelCommand = new Command(cancelStr, Command.CANCEL, 0);
		okCommand = new Command(okStr, Command.OK, 1);
	}

	/**
	 * Private step of the waypoint-add chain, reached only from commandAction. editField selects
	 * the step: 0 asks for latitude, 1 for longitude, 2 for the name. The waypoint object is
	 * carried from step to step, and each step starts with an empty box of up to 200 characters.
	 */
	private InputScreen(MIDlet midlet_screen, Alerts alerts,
			Displayable previousScreen, int index_screen, Waypoint editWaypoint,
			int editField)
	{
		String title = "Input:";
		String defaultStr = "";
		String okStr = "OK";
		String cancelStr = "Cancel";
		int flags = TextField.INITIAL_CAPS_WORD;

		journey = alerts;
		midlet = midlet_screen;
		mode = WAYPOINT_ADD;
		index = editField;
		waypoint = editWaypoint;

		if (previousScreen == null)
		{
			previous = Display.getDisplay(midlet).getCurrent();
		}
		else
		{
			previous = previousScreen;
		}

		if (mode == WAYPOINT_ADD && index == 2)
		{
			title = "Edit Waypoint Name:";
			okStr = "Save";
		}
		else if (mode == WAYPOINT_ADD && index == 0)
		{
			title = "Edit Latitude (\u00B0N):";
			flags = TextField.ANY;
			okStr = "Next";
		}
		else if (mode == WAYPOINT_ADD && index == 1)
		{
			title = "Edit Longitude (\u00B0E):";
			flags = TextField.ANY;
			okStr = "Next";
		}

		textBox = new TextBox(title, defaultStr, 200, flags);
		cancelCommand = new Command(cancelStr, Command.CANCEL, 0);
		okCommand = new Command(okStr, Command.OK, 1);
	}

	/**
	 * mode is fixed to BT_CONNECT here, so the box is non-predictive, holds up to 200 characters
	 * and gets OK and Cancel; index is left at 0.
	 */
	public InputScreen(MIDlet midlet_screen, Alerts alerts, int index_screen,
			String title, String defaultStr)
	{
		String okStr = "OK";
		String cancelStr = "Cancel";
		int flags = TextField.INITIAL_CAPS_WORD;
		int maxLen = 50;

		journey = alerts;
		midlet = midlet_screen;
		mode = BT_CONNECT;

		previous = Display.getDisplay(midlet).getCurrent();

		if (mode == EDIT_TITLE)
		{
			flags = TextField.INITIAL_CAPS_WORD;
			maxLen = 200;
		}
		else if (mode == BT_CONNECT)
		{
			flags = TextField.NON_PREDICTIVE;
			maxLen = 200;
		}
		else if (mode == ADDR_BOOK)
		{
			flags = TextField.UNEDITABLE;
			maxLen = 2048;
			cancelStr = "OK";
		}

		textBox = new TextBox(title, defaultStr, maxLen, flags);
		cancelCommand = new Command(cancelStr, Command.CANCEL, 0);
		if (mode != ADDR_BOOK)
		{
			okCommand = new Command(okStr, Command.OK, 1);
		}

	}

	/**
	 * Used for the SMS pair: MSG_TEXT and MSG_NUMBER set their own limits and recipient, while any
	 * other inputMode keeps 50 characters, initial caps and no recipient.
	 */
	public InputScreen(MIDlet midlet_screen, Alerts alerts,
			Displayable previousScreen, int inputMode, String title,
			String defaultStr, String recipientStr)
	{
		String okStr = "OK";
		String cancelStr = "Cancel";
		int flags = TextField.INITIAL_CAPS_WORD;
		int maxLen = 50;

		journey = alerts;
		midlet = midlet_screen;
		mode = inputMode;

		if (previousScreen == null)
		{
			previous = Display.getDisplay(midlet).getCurrent();
		}
		else
		{
			previous = previousScreen;
		}

		// For MSG_TEXT, the text entered on this screen becomes the next screen's recipient, and
		// this screen's recipient becomes the next screen's initial text.
		if (mode == MSG_TEXT)
		{
			okStr = "Next";
			flags = TextField.ANY;
			maxLen = 160;
			if (recipientStr == null)
			{
				recipient = "";
			}
			else
			{
				recipient = recipientStr;
			}
		}
		else if (mode == MSG_NUMBER)
		{
			okStr = "Send";
			flags = TextField.PHONENUMBER;
			maxLen = 160;
			// SmsSender later receives the typed number first and this carried value second.
			recipient = recipientStr;
		}

		textBox = new TextBox(title, defaultStr, maxLen, flags);
		cancelCommand = new Command(cancelStr, Command.CANCEL, 0);
		okCommand = new Command(okStr, Command.OK, 1);
	}

	/**
	 * In ADDR_BOOK mode only the cancel command is added, so that mode offers a single way out.
	 * The box becomes current immediately; previous was already captured by the constructor.
	 */
	protected final void show()
	{
		if (mode == ADDR_BOOK)
		{
			textBox.addCommand(cancelCommand);
		}
		else
		{
			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
		}
		textBox.setCommandListener(this);

		// Show the text box
		Display.getDisplay(midlet).setCurrent(textBox);
	}

	/**
	 * Splits entered text into a name and an optional description at the first line break, looking
	 * for CRLF, then LF, then CR. Blank or null text yields the type name waypointTypeNames[index]
	 * and no description. Example: "  Hut\nWarm\tdry " trims to "Hut\nWarm\tdry" and gives {"Hut",
	 * "Warm dry"}; text without a break gives {text, null}. Only the first break splits; later
	 * breaks stay in the second line.
	 */
	private String[] splitTwoLines(String str)
	{
		int linebreak;

		String line[] =
		{ null, null };
		if (str == null || str.trim().length() == 0)
		{
			line[0] = AppState.waypointTypeNames[index];
			return line;
		}
		else
		{
			str = str.trim();
		}
		linebreak = str.indexOf("\r\n");
		if (linebreak < 0)
		{
			linebreak = str.indexOf("\n");
		}
		if (linebreak < 0)
		{
			linebreak = str.indexOf("\r");
		}

		// After trim the text cannot start with a line break, so linebreak is never 0 here; a
		// negative value means a single line.
		if (linebreak > 0)
		{
			line[0] = str.substring(0, linebreak).replace('\t', ' ');
			line[1] = str.substring(linebreak + 1).replace('\t', ' ');
		}
		else
		{
			line[0] = str.replace('\t', ' ');
		}

		return line;
	}

	/**
	 * Cancel does nothing but fall through to the restore at the end. OK applies the text for the
	 * current mode; redisplay is cleared only when a follow-up screen has already been made
	 * current, so previous is not shown over it.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		boolean redisplay = true;

		if (command == cancelCommand)
		{
			;
		}
		else if (command == okCommand)
		{
			if (mode == EDIT_TITLE)
			{
				String strName = textBox.getString();

				String line[] = splitTwoLines(strName);

				byte icon = Alerts.activeCategory;
				// The default menu icon is used only on the waypoint screen and only when it is in 1..8.
				// Otherwise icon 1 is used.
				if (Alerts.currentScreen != Alerts.WAYPOINTS || Alerts.activeCategory <= 0 || Alerts.activeCategory >= 9)
				{
					icon = 1;
				}
				Waypoint newpoint = new Waypoint(line[0], line[1], false, 0,
						JourneyTracker.currentPoint.latitude, JourneyTracker.currentPoint.longitude,
						JourneyTracker.currentPoint.altitude, index, icon);
				// Flag 2 is set on every path here that adds a waypoint or changes one in
				// TrackData.waypoints.
				newpoint.setFlag(2, true);
				TrackData.addWaypoint(newpoint, true, false);
				TrackData.rememberRecentItem((byte) index);
				TrackData.refreshVisibleWaypoints();
				AppState.saveWaypoint(newpoint);
			}
			else if (mode == EDIT_CENTER_TITLE)
			{
				String strName = textBox.getString();

				String line[] = splitTwoLines(strName);

				// Center, pointer and anchor modes differ only in which map point they use.
				// Altitude comes from VectorTile at that point, the icon is always 1, and type 1
				// is selected afterwards instead of refreshing the visible waypoints.
				Waypoint newpoint = new Waypoint(line[0], line[1], false, 0,
						journey.mapView.centerLat, journey.mapView.centerLon,
						VectorTile.altitudeAt(journey.mapView.centerLat, journey.mapView.centerLon),
						index, 1);
				newpoint.setFlag(2, true);
				TrackData.addWaypoint(newpoint, true, false);
				TrackData.selectWaypointType(1);
				TrackData.rememberRecentItem((byte) index);
				AppState.saveWaypoint(newpoint);
			}
			else if (mode == EDIT_POINTER_TITLE)
			{
				String strName = textBox.getString();

				String line[] = splitTwoLines(strName);

				Waypoint newpoint = new Waypoint(line[0], line[1], false, 0,
						journey.mapView.pointLat, journey.mapView.pointLon,
						VectorTile.altitudeAt(journey.mapView.pointLat, journey.mapView.pointLon), index,
						1);
				newpoint.setFlag(2, true);
				TrackData.addWaypoint(newpoint, true, false);
				TrackData.selectWaypointType(1);
				TrackData.rememberRecentItem((byte) index);
				AppState.saveWaypoint(newpoint);
			}
			else if (mode == EDIT_ANCHOR_TITLE)
			{
				String strName = textBox.getString();

				String line[] = splitTwoLines(strName);

				Waypoint newpoint = new Waypoint(line[0], line[1], false, 0,
						journey.mapView.anchorLat, journey.mapView.anchorLon,
						VectorTile.altitudeAt(journey.mapView.anchorLat, journey.mapView.anchorLon), index,
						1);
				newpoint.setFlag(2, true);
				TrackData.addWaypoint(newpoint, true, false);
				TrackData.selectWaypointType(1);
				TrackData.rememberRecentItem((byte) index);
				AppState.saveWaypoint(newpoint);
			}
			else if (mode == EDIT_WAYPOINT_NAME)
			{
				// Name edits run before the blank test below, so an empty name is stored. Line
				// breaks and tabs become spaces, e.g. "Old\nMill" becomes "Old Mill".
				String strName = textBox.getString().trim();
				strName = strName.replace('\n', ' ');
				strName = strName.replace('\r', ' ');
				strName = strName.replace('\t', ' ');
				((Waypoint) TrackData.waypoints.elementAt(this.index)).name = strName;
				((Waypoint) TrackData.waypoints.elementAt(this.index))
						.setFlag(2, true);
				AppState.dataChanged = true;
				TrackData.waypointChangeCount++;
			}
			else if (mode == EDIT_WAYPOINT_DESC)
			{
				String strDesc = textBox.getString().trim();
				strDesc = strDesc + '\u00A0';
				((Waypoint) TrackData.waypoints.elementAt(this.index)).description = strDesc;
				((Waypoint) TrackData.waypoints.elementAt(this.index))
						.setFlag(2, true);
				AppState.dataChanged = true;
				TrackData.waypointChangeCount++;
			}
			else if (textBox.getString() == null
					|| textBox.getString().trim().equals(""))
			{
				// Name and description were handled above, so only the remaining modes reach this
				// test; blank or null text changes nothing and the previous screen is restored.
				; // empty case
			}
			else if (mode == EDIT_WAYPOINT_LAT)
			{
				((Waypoint) TrackData.waypoints.elementAt(this.index)).position.latitude = TrackFormat
						.parseCoordinate(textBox.getString());
				((Waypoint) TrackData.waypoints.elementAt(index)).position.recompute();
				((Waypoint) TrackData.waypoints.elementAt(index))
						.setFlag(2, true);
				// dataChanged and waypointChangeCount are raised on every edit of an existing
				// waypoint, as in the name and description branches.
				AppState.dataChanged = true;
				((Waypoint) TrackData.waypoints.elementAt(index)).updateScreenPosition();
				TrackData.waypointChangeCount++;
			}
			else if (mode == EDIT_WAYPOINT_LON)
			{
				((Waypoint) TrackData.waypoints.elementAt(this.index)).position.longitude = TrackFormat
						.parseCoordinate(textBox.getString());
				((Waypoint) TrackData.waypoints.elementAt(this.index)).position.recompute();
				((Waypoint) TrackData.waypoints.elementAt(this.index))
						.setFlag(2, true);
				AppState.dataChanged = true;
				((Waypoint) TrackData.waypoints.elementAt(this.index)).updateScreenPosition();
				TrackData.waypointChangeCount++;
			}
			else if (mode == EDIT_WAYPOINT_ALT)
			{
				try
				{
				// Feet are converted back with the same factor used for display: 328 ft becomes
				// 0.3048 × 328 = 99.97 m, so an unchanged round trip can shift the altitude
				// slightly.
				if (AppState.altitudeUnit == 0)
				{
					((Waypoint) TrackData.waypoints.elementAt(this.index)).position.altitude = Float
							.parseFloat(textBox.getString());
				}
				else
				{
					((Waypoint) TrackData.waypoints.elementAt(this.index)).position.altitude = 0.3048f * Float
							.parseFloat(textBox.getString());
				}
				((Waypoint) TrackData.waypoints.elementAt(index)).position.recompute();
				((Waypoint) TrackData.waypoints.elementAt(index))
						.setFlag(2, true);
				AppState.dataChanged = true;
				((Waypoint) TrackData.waypoints.elementAt(index)).updateScreenPosition();
				TrackData.waypointChangeCount++;
				}
				catch (NumberFormatException e)
				{
					// Text that is not a plain number leaves the altitude as it was
				}
			}
			else if (mode == EDIT_ROUTE_ID)
			{
				WebWorker httpGet = TMJ.engine;
				// The NUMERIC constraint and the blank test above limit the text to an integer
				// value; the route request goes through the shared TMJ.engine worker.
				int num = Integer.parseInt(textBox.getString());
				httpGet.requestRoute(num, false);
			}
			else if (mode == FIND_PLACE)
			{
				WebWorker httpGet = TMJ.engine;
				// Only the trimmed query is passed on; the lookup itself happens in the worker.
				httpGet.requestGeoSearch(textBox.getString().trim());
			}
			else if (mode == EDIT_LOCAL_MAG_VAR)
			{
				// Magnetic variation is read with the coordinate parser, matching the coordinate
				// formatting used to prefill the box.
				AppState.magneticVariation = (float) TrackFormat.parseCoordinate(textBox.getString().trim());
			}
			else
			{
				String strName = textBox.getString();

				if (mode == WAYPOINT_SEARCH)
				{
					// Search text is upper-cased first, so "hut" is searched as "HUT".
					TrackData.searchItems(journey, strName.toUpperCase());
				}

				else if (mode == BT_CONNECT)
				{
					strName = textBox.getString().trim();
					String url = strName;
					if (url.startsWith("btspp://"))
					{
						url = url.substring(8);
					}
					url = url.replace('#', '%');
					if (url.indexOf("/", 3) > 0)
					{
						url = url.substring(0, url.indexOf("/", 3));
					}
					BluetoothDiscovery.selectedSource = url + "#" + strName;
					AppState.sourceSelected = true;
				}
				else if (mode == MSG_TEXT)
				{
					InputScreen inputTitle = new InputScreen(midlet,
							this.journey, previous, MSG_NUMBER, "Enter SMS Number",
							recipient, textBox.getString());
					// The SMS number screen is already current, so the restore at the end must be
					// skipped. It inherits previous, so its own OK or Cancel returns past this
					// screen.
					redisplay = false;
					inputTitle.show();
				}
				else if (mode == MSG_NUMBER)
				{
					SmsSender sms = new SmsSender(textBox.getString().trim(), recipient);
					sms.startSending();
				}

				else if (mode == WAYPOINT_ADD && index == 0)
				{
					String latlon = textBox.getString();
					if (TrackFormat.isCoordinateText(latlon))
					{
						// Coordinate text may hold latitude and longitude on separate lines; the
						// longitude line is optional, and the chain still goes to the longitude
						// step.
						Tokenizer tk = new Tokenizer(latlon, "\n");
						waypoint.position.latitude = TrackFormat.parseCoordinate(tk.getField(0));
						if (tk.getField(1) != null)
						{
							waypoint.position.longitude = TrackFormat.parseCoordinate(tk.getField(1));
						}
						redisplay = false;
						InputScreen wpt = new InputScreen(midlet, this.journey, previous, WAYPOINT_ADD, waypoint, 1);
						wpt.show();
					}
					else
					{
						// Other text is handed to GeoLocation.parse, which supplies both
						// coordinates, so the chain jumps straight to the name step.
						GeoLocation latlon_obj = GeoLocation.parse(latlon);
						waypoint.position.latitude = latlon_obj.latitude;
						waypoint.position.longitude = latlon_obj.longitude;
						redisplay = false;
						InputScreen wpt = new InputScreen(midlet, this.journey, previous, WAYPOINT_ADD, waypoint, 2);
						wpt.show();
					}
				}
				else if (mode == WAYPOINT_ADD && index == 1)
				{
					waypoint.position.longitude = TrackFormat
							.parseCoordinate(textBox.getString());
					redisplay = false;
					InputScreen wpt = new InputScreen(midlet, this.journey, previous, WAYPOINT_ADD, waypoint, 2);
					wpt.show();
				}
				else if (mode == WAYPOINT_ADD && index == 2)
				{
					// The name step finishes the chain: name and description come from
					// splitTwoLines, then the waypoint is added, its kind remembered, the visible
					// set refreshed and the waypoint saved.
					String line[] = splitTwoLines(textBox.getString());
					waypoint.name = line[0];
					waypoint.description = line[1];
					waypoint.setFlag(2, true);
					TrackData.addWaypoint(waypoint, true, false);
					TrackData.rememberRecentItem(waypoint.kind);
					TrackData.refreshVisibleWaypoints();
					AppState.saveWaypoint(waypoint);
				}
				else if (mode == REGISTER)
				{
					// The trimmed code is stored in AppState before register is called.
					AppState.unlockCode = textBox.getString().trim();
					AppState.register(journey, true);
				}
			}
		}
		if (redisplay)
		{
			Display.getDisplay(midlet).setCurrent(previous);
		}
		// The text box is dropped after any command, so an instance serves one show(); calling
		// show again would find textBox null.
		textBox = null;
	}
}
