package ralvaria;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * List screen that shows devices as BluetoothDiscovery finds them, animates the title while
 * searching or connecting, and returns to returnScreen when the service search ends, on Back, or
 * on an error.
 */
public final class GpsDeviceSelector implements Runnable, CommandListener 
{

	private MIDlet				midlet;
	private List				deviceList		= new List ( "Select GPS Device:", List.IMPLICIT );
	private Command				backCommand, selectCommand, refreshCommand;
	
	private int					animFrame		= 0;
	private int					listedCount		= 0;
	private String[]			names;
	private String				spinnerChars	= "-\\|/";
	
	private static int			STATE_SEARCHING	= 0;
	private static int			STATE_CONNECTING= 1;
	private static int			STATE_FOUND		= 2;
	/**
	 * The run() loop ends in DONE or ERROR and switches the display back to returnScreen.
	 */
	private static int			STATE_DONE		= 3;	// this will cause the form to quit!
	private static int			STATE_ERROR		= 4;	// this will cause the form to quit!
	
	private int					state;
	private	BluetoothDiscovery	btFinder;
	private Alerts				returnScreen;
		
	public GpsDeviceSelector( MIDlet midlet, Alerts returnScreen ) 
	{
		// init fields
		this.midlet		= midlet;
		this.returnScreen= returnScreen;
		// set initial cmd, other cmds added by run()
		backCommand		= new Command( "Back",		Command.BACK,	0 );
		selectCommand	= new Command( "Select",	Command.OK,		0 );
		refreshCommand	= new Command( "Refresh",	Command.ITEM,	0 );
		// add those cmds that appear in this view now
		deviceList.addCommand(backCommand);
		deviceList.addCommand(selectCommand);
		deviceList.setCommandListener( this );
		btFinder		= new BluetoothDiscovery();
		// Result ignored; the list is filled by the polling in run().
		btFinder.getDevices();
		state			= STATE_SEARCHING;
		
		Display.getDisplay( midlet ).setCurrent( deviceList );
		
		Thread	t	= new Thread( this );
		t.start(); // start background thread that updates the list
	}
	
	public final void run() {
		
		// Polls the finder every 250 ms instead of using callbacks, so the UI reflects finder
		// state with up to one tick of delay.
		while (		state != STATE_DONE
				&&	state != STATE_ERROR ) {
			try {
				
				if ( state == STATE_SEARCHING ) {
					
					// add animated spinner to display while initial device search active
					animFrame	= ( animFrame + 1 ) % 4;
					deviceList.setTitle(	spinnerChars.charAt( animFrame ) +
							" Searching " +
							spinnerChars.charAt( animFrame ));
					
					if ( btFinder.isInquiryDone() ) {
						state	= STATE_FOUND;
						deviceList.setTitle( "Devices found:" );
						deviceList.addCommand( refreshCommand );
					}
					
				} else if ( state == STATE_CONNECTING ) {
					
					// add animated spinner to display while accessing selected device
					animFrame	= ( animFrame + 1 ) % 4;
					deviceList.setTitle(	"Connecting " +
							spinnerChars.charAt( animFrame ));
					
					// A search that found no serial port service ends here too, with nothing to connect.
					if (	btFinder.isSearchDone() ) {
						// make this the last iteration through this loop ...
						state	= STATE_DONE;
					}			
				}
					
				names	= btFinder.getDeviceNames();
				int	deviceCount;
				
				// Only rows beyond listedCount are appended, so each device is added once; Refresh
				// resets listedCount to 0 after deleteAll().
				if ( (deviceCount = btFinder.getDeviceCount()) > listedCount ) {
					// add names to list only if new entries found
					for ( int row = listedCount; row < deviceCount; row++ ) {
						// A device with no friendly name is listed by its Bluetooth address.
						deviceList.append(
								( names[row] != null ) ? names[row] :
								(( RemoteDevice ) btFinder.getDevices().elementAt( row )).getBluetoothAddress(),
								null );
					}
					listedCount	= deviceCount;
				}
				
				Thread.sleep( 250 );// speed of animation loop
				
			} catch ( InterruptedException e ) {
				AppState.logError( e.toString(), "BTDVE" );
			} catch ( Exception e ) {
				AppState.logError( e.toString(), "BTDVL" );
				state	= STATE_ERROR;
			}
		}
		// when done, return where we first came from and drop the finder
		Display.getDisplay( midlet ).setCurrent( returnScreen );
		btFinder		= null;
	}
	
	public final void commandAction( Command command, Displayable screen ) {
		// Also handles the implicit-list SELECT_COMMAND, so a direct press on a row selects as
		// well.
		if (		( command == selectCommand	|| command == List.SELECT_COMMAND )
				&&	deviceList.getSelectedIndex() >= 0 ) {
			btFinder.selectDevice( deviceList.getSelectedIndex());
			state	= STATE_CONNECTING;
		} else if ( command == backCommand ) {
			state	= STATE_ERROR;// this will cause the form to quit!
			if ( btFinder != null ) {
				btFinder.cancel();
			}
			Display.getDisplay( midlet ).setCurrent( returnScreen );
			
		} else if ( command == refreshCommand ) {
			deviceList.removeCommand( refreshCommand );
			deviceList.deleteAll();
			listedCount	= 0;
			state		= STATE_SEARCHING;
			btFinder.restartSearch();
		}
	}
}
