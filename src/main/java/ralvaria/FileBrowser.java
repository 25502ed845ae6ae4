package ralvaria;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class FileBrowser implements Runnable, CommandListener {

	private Alerts			alerts;
	private Displayable		previousDisplayable;
	private MIDlet			midlet;
	private Command			cancelCommand, selectCommand, actionCommand, saveCommand;
	private List			fileList;
	private TextBox		nameBox		= null;
	/**
	 * trackIndex is set only by the second constructor and is passed on for modes 1, 3, 15 and 16.
	 */
	private int 			mode,trackIndex;
	private Thread			loaderThread;
	private Image			fileIcon, folderIcon, driveIcon, upIcon;
	private String			title;
	/**
	 * Folder URL of the last listing, shared by all instances; it is the start path when none is
	 * given and is reset to null when a listing fails.
	 */
	protected static String	lastPath	= null;
	/**
	 * saveMode adds a command that asks for a new file name, and folderMode adds "Use Folder" and
	 * leaves files out of the list.
	 */
	private boolean			saveMode	= false, folderMode = false;

	private Vector		pathSegments= new Vector();

	public FileBrowser( MIDlet midlet, Alerts alerts, int mode, String path ) {
		this.alerts		= alerts;
		this.midlet		= midlet;
		this.mode		= mode;
		// If lastPath is also null, the browser starts at the roots.
		if ( path == null ) {
			path	= lastPath;
		}
		initialize(path);
	}
	
	public FileBrowser( MIDlet midlet, Alerts alerts, int mode, int trackToLoad ) {
		this.alerts		= alerts;
		this.midlet		= midlet;
		this.mode		= mode;
		// index of the track to export
		this.trackIndex	= trackToLoad;
		initialize(lastPath);
	}
	
	private void initialize(String path)
	{
		// Remembered so that commandAction() can return to this screen when the browser closes.
		previousDisplayable	= Display.getDisplay( midlet ).getCurrent();
		
		String aLastPath = path;
		// split the path into folder segments
		Tokenizer	st ;
		
		if (aLastPath!=null && aLastPath.length()>0 && !aLastPath.equalsIgnoreCase("file:///") ) // not root or unset
		{
			if (aLastPath.startsWith("file:///"))  // strip leading "file:///"
				st	= new	Tokenizer( aLastPath.substring(8), "/");
			else
				st	= new	Tokenizer( aLastPath, "/");
		
			String sToken;
			while(st.hasMoreTokens())
			{
			   if ( (sToken = st.nextToken() )!=null && sToken.length() >0)
			   {
				   pathSegments.addElement( sToken + "/" );
			   }
		    }
		}
		// Modes not listed leave the title null and both flags false; modes 10, 20, 21 and 26 are
		// folder pickers, and the save modes set saveMode.
		if ( mode == 2 ) {
			title	= "Select Route File";
		} else if ( mode == 9 ) {
			title	= "Select CSV File";
		} else if ( mode == 1 ) {
			title	= "Select Waypoints File";
		} else if ( mode == 12 ) {
			title	= "Select CSV/TXT File";
		} else if ( mode == 13 ) {
			title	= "Select OZI File";
		} else if ( mode == 14 ) {
			title	= "Select TMJ Vector File";

		} else if ( mode == 4 ) {
			saveMode= true;
			title	= "Save OZI Route File";
		} else if ( mode == 17 ) {
			saveMode= true;
			title	= "Save CSV Route File";
		} else if ( mode == 3 ) {
			saveMode= true;
			title	= "Save Waypoints File";
		} else if ( mode == 15 ) {
			saveMode= true;
			title	= "Save OSM XML File";
		} else if ( mode == 16 ) {
			saveMode= true;
			title	= "Save GPX File";
		} else if ( mode == 5 ) {
			title	= "Select *.tmj Map File";
		} else if ( mode == 26 ) {
			title	= "Select Map Folder";
			folderMode = true;
			
		} else if ( mode == 8 ) {
			saveMode= true;
			title	= "Save PLT File";
		} else if ( mode == 6 ) {
			saveMode= true;
			title	= "Save GPX File";
		} else if ( mode == 7 ) {
			saveMode= true;
			title	= "Save KML File";
		} else if ( mode == 11 ) {
			saveMode= true;
			title	= "Save CSV/TXT File";
		} else if ( mode == 24 ) {
			saveMode= true;
			title	= "Save Track Summary Report";
		} else if ( mode == 18 ) {
			saveMode= true;
			title	= "Save Event Log to File";
		} else if ( mode == 10 ) {
			folderMode = true;
			title	= "Select Log Folder";
		} else if ( mode == 20 ) {
			folderMode = true;
			title	= "Locate Voices Folder";
		} else if ( mode == 21 ) {
			folderMode = true;
			title	= "Select Map Cache Folder";
		} else if ( mode == 25 ) {
			saveMode= true;
			title	= "Save Sketch as GPX File";
		} else if ( mode == 19 ) {
			title = "Select NMEA GPS File";
		} else if ( mode == 23 ) {
		    title= "Restore TMJ Settings";
		}else if ( mode == 22 ) {
	        title= "Backup TMJ Settings";
	        saveMode= true;
	    }
		
		cancelCommand	= new Command( "Cancel",		Command.BACK,	0 );
		selectCommand	= new Command( "Select",		Command.ITEM,	1 );
		// The label depends on the picker kind, but run() adds this command only in save or folder
		// mode.
		if (folderMode) {
			actionCommand	= new Command( "Use Folder",	Command.ITEM,	2 );
		}else {
			actionCommand	= new Command( "Save As...",	Command.ITEM,	2 );
		}
		saveCommand		= new Command( "Save",			Command.OK,		1 );

		// icons are optional, fall back to none if they can't be loaded
		try {
			driveIcon	= Image.createImage( "/res/drive.png" );
			fileIcon	= Image.createImage( "/res/file.png" );
			folderIcon	= Image.createImage( "/res/folder.png" );
			upIcon		= Image.createImage( "/res/up.png" );
		} catch ( Exception e ) {
			driveIcon	= fileIcon	= folderIcon= upIcon	= null;
		}
	}

	/**
	 * Each call starts a fresh loader thread that rebuilds and shows the list for the current
	 * segments.
	 */
	protected final void refresh() {
		startLoading();
	}

	private void startLoading() {
	   loaderThread	= new Thread( this );
	   loaderThread.start();
    }
	
	public final void run() {
		// A new List is built off-screen and shown only once filled, replacing fileList.
		List	list	= new List( title, List.IMPLICIT );
		list.addCommand( cancelCommand );
		if ( saveMode || folderMode) {
			list.addCommand( actionCommand );
		}
		// The select key fires selectCommand, which commandAction() handles as opening the
		// highlighted entry.
		list.setSelectCommand( selectCommand );
		list.setCommandListener( this );

		if ( pathSegments.size() > 0 ) {
			String		loadPath		=	"file:///";
			for ( int s = 0; s < pathSegments.size(); s++) 
			{
				loadPath	+=	( String )pathSegments.elementAt( s );
			}
			// Recorded before the folder is opened so that a later browser can start here, and
			// reset to null if the listing throws.
			lastPath = loadPath;

			// ".." is the first entry, but only below the roots, so going up never pops an empty
			// vector.
			list.append( "..", upIcon );
			AppState.log( loadPath );
			FileConnection	fc	= null;
			try {
				fc	= (FileConnection)Connector.open( loadPath , Connector.READ);
				// Passing true to list() includes hidden entries; folder names end with "/", and
				// file names starting with "TMJ-" are always left out.
				Enumeration		e 	= fc.list( "*", true );
				String			temp;
				while ( e.hasMoreElements() ) {
					temp	= ( String ) e.nextElement();
					if ( temp.endsWith( "/" ) ) {
						list.append( temp, folderIcon );
					} else if (!folderMode && !temp.startsWith("TMJ-")) {
						list.append( temp, fileIcon );
					}
				}

			} catch ( Exception e ) {
				AppState.logError( e.toString(), "FSLF" );
				lastPath	= null;
			} finally {
				if ( fc != null ) {
					try {
						fc.close();
					} catch ( Exception ex ) {
					}
				}
			}
		}else
		{
			// At the top level the filesystem roots are listed; their names end with "/", so
			// selecting one moves down into it just as a folder does.
			Enumeration	e				= FileSystemRegistry.listRoots();
			
			String temp = null;
			String textroots="";
			while ( e.hasMoreElements() ) {
				temp	= ( String ) e.nextElement();
				textroots+=temp + " ";
				list.append( temp, driveIcon );
			}
			AppState.log( textroots );
		}

		fileList	= list;
		// fileList is set before the list is shown, because commandAction() reads the selection
		// from it.
		Display.getDisplay( midlet ).setCurrent( fileList );
	 }


	public final void commandAction( Command command, Displayable screen )
	{
		// Starts as the URL of the current folder; a chosen or typed file name is appended to it.
		String		action	= "file:///";
		for ( int s = 0; s < pathSegments.size(); s++) {
			action	+= ( String )pathSegments.elementAt( s );
		}
		boolean	launch	= false;	// true once a file or folder has been chosen
		
		if ( command == selectCommand && ( fileList ).getSelectedIndex() >= 0 ) {
			String selectedFile	= ( fileList ).getString(( fileList ).getSelectedIndex());
			// The "/" check comes first; ".." has no trailing slash and so reaches the next
			// branch, which drops the last segment.
			if ( selectedFile.endsWith( "/" )) {
				pathSegments.addElement( selectedFile );
				startLoading();
				return;
			} else if ( selectedFile.equals( ".." ) ) {
				pathSegments.removeElementAt( pathSegments.size() - 1 );
				startLoading();
				return;
			}
			action	+= selectedFile;
			launch	= true;
		
		} else if ( command == saveCommand ) {
			// A blank or whitespace-only name is ignored and the name box stays on screen.
			if ( nameBox.getString().trim().equals("") ) {
				return;
			}
			action	+= nameBox.getString().trim();
			launch 	= true;
		} else if (command == actionCommand && folderMode) {
			launch = true;
		}else if ( command == actionCommand ) {
			String	str	= "";
			String	name= "";
			if ( mode == 4 ) {
				str	= "Route Filename:";
				name	= "Route " + TrackFormat.formatDateTime( null, 4, true ) + ".rte";
			} else if ( mode == 17 ) {
				str	= "Route Filename:";
				name	= "Route " + TrackFormat.formatDateTime( null, 4, true ) + ".csv";
			} else if ( mode == 3 ) {
				str	= "Waypoints Filename:";
				name	= "Waypoints " + TrackFormat.formatDateTime( null, 4, true ) + ".wpt";
			} else if ( mode == 15 ) {
				str	= "Waypoints Filename:";
				name	= "Waypoints " + TrackFormat.formatDateTime( null, 4, true ) + ".osm";
			} else if ( mode == 16 ) {
				str	= "Waypoints Filename:";
				name	= "Waypoints " + TrackFormat.formatDateTime( null, 4, true ) + ".gpx";

			} else if ( mode == 8 ) {
				str	= "Track Filename:";
				name	= "Track " + TrackFormat.formatDateTime( null, 4, true ) + ".plt";
			} else if ( mode == 6 ) {
				str	= "Track Filename:";
				name	= "Track " + TrackFormat.formatDateTime( null, 4, true ) + ".gpx";
			} else if ( mode == 7 ) {
				str	= "Track Filename:";
				name	= "Track " + TrackFormat.formatDateTime( null, 4, true ) + ".kml";
			} else if ( mode == 11 ) {
				str	= "Track Filename:";
				name	= "Track " + TrackFormat.formatDateTime( null, 4, true ) + ".txt";
			} else if ( mode == 25 ) {
				str	= "Sketch Filename:";
				name	= "Sketch " + TrackFormat.formatDateTime( null, 4, true ) + ".gpx";
			} else if ( mode == 24 ) {
				str	= "Report Filename:";
				name	= "Summary Report " + TrackFormat.formatDateTime( null, 4, true ) + ".txt";
			} else if ( mode == 18 ) {
				str	= "Log Filename:";
				name	= "TMJ Event Log " + TrackFormat.formatDateTime( null, 4, true ) + ".txt";
			} else if ( mode == 22 ) {
				str  = "Settings Filename:";
				name = "TMJ Settings v" + AppState.version + " " + TrackFormat.formatDateTime( null, 4, true )+ ".dat";
			}

			nameBox		= new TextBox( str, name, 80, TextField.NON_PREDICTIVE );
			nameBox.addCommand( cancelCommand );
			nameBox.addCommand( saveCommand );
			nameBox.setCommandListener( this );

			Display.getDisplay( midlet ).setCurrent( nameBox );
			return;
		}
		// Browser modes map to ImportExportTask codes that do not always match, for example 12 to
		// 11, 13 to 12, 14 to 13, 11 to 10 and 17 to 16.
		if ( launch ) {

		     if ( mode == 2 ) {
				new ImportExportTask( action, 2 );
			} else if ( mode == 9 ) {
				new ImportExportTask( action, 9 );

			} else if ( mode == 12 ) {
				new ImportExportTask( action, 11 );
			} else if ( mode == 14 ) {
				new ImportExportTask( action, 13 );
			} else if ( mode == 13 ) {
				new ImportExportTask( action, 12 );

			} else if ( mode == 4 ) {
				new ImportExportTask( action, 4 );
			} else if ( mode == 17 ) {
				new ImportExportTask( action, 16 );
			} else if ( mode == 1 ) {
				new ImportExportTask( action, 1 ,this.trackIndex );
			} else if ( mode == 3 ) {
				new ImportExportTask( action, 3 ,this.trackIndex );
			} else if ( mode == 15 ) {
				new ImportExportTask( action, 14 , this.trackIndex);
			} else if ( mode == 16 ) {
				new ImportExportTask( action, 15 , this.trackIndex);

			} else if ( mode == 8 ) {
				new ImportExportTask( action, 8 );
			} else if ( mode == 6 ) {
				new ImportExportTask( action, 6 );
			} else if ( mode == 7 ) {
				new ImportExportTask( action, 7 );
			} else if ( mode == 11 ) {
				new ImportExportTask( action, 10 );
			} else if ( mode == 24 ) {
				new ImportExportTask( action, 20 );
			} else if ( mode == 25 ) {
				new ImportExportTask( action, 21 );
			} else if ( mode == 18 ) {
				new ImportExportTask( action, 17 );
			} else if ( mode == 22 ) {
                new ImportExportTask( action, 18 );
            } else if ( mode == 23 ) {
                new ImportExportTask( action, 19 );
                
			} else if ( mode == 5 ) {
				// A new map file resets the map offsets to zero before BackgroundTask 6 runs.
				AppState.mapFileName	= action;
				AppState.addRecentMap( action );
				MapTransform.offsetX	= 0.0F;
				MapTransform.offsetY	= 0.0F;
				new BackgroundTask( alerts, (byte) 6 );

			} else if ( mode == 26 ) {
				// The online map style is set to -1 and the cached tiles are purged before the new
				// tile root is stored and opened.
				AppState.onlineMapStyle 			= -1;
				MapTile.notifyZoomChanged();
				MapTile.purgeTiles();
				AppState.tileRootPath	= action;
				AppState.openMap();
				AppState.addRecentMap( AppState.tileRootPath );
				AppState.mapsChanged	= true;

			} else if ( mode == 10 ) {
				AppState.logFolder		= action;
				AppState.applyLogFolder();
			} else if ( mode == 20 ) {
				AppState.voiceFolder= action;

			} else if ( mode == 21 ) {
				AppState.fileCacheRoot	= action;
				new BackgroundTask( alerts, (byte) 4 );
			}else if ( mode == 19 ) {
				// Uses the same "label#url" form as BluetoothDiscovery.selectedSource, with "Local
				// File" as the label.
				BluetoothDiscovery.selectedSource =  "Local File#" + action;
				AppState.sourceSelected = true;
			}
			
		}

		// Reached after Cancel as well as after a launch, since neither returns early; the
		// browser's references are dropped and the earlier screen is shown again.
		fileList	= null;
		nameBox		= null;
		pathSegments= null;
		Display.getDisplay( midlet ).setCurrent( previousDisplayable );
	}

}
