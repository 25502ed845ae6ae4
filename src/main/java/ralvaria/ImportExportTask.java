package ralvaria;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Background task for import/export of text-based file formats (GPX tracks,
 * OziExplorer routes, etc), file operations that otherwise block the 
 * UI/draw thread.
 * 
 * Categories of tasks include:
 *  - Import/Export Tracks
 *  - Import/Export Routes
 *  - Import/Export Waypoints
 *  - Import/Export Misc     
 */
public final class ImportExportTask implements Runnable
{
    /** Background thread for file operations */
    private Thread worker;
    
    private String fileName;
    private int operation;
    private int category;
    
    private boolean importing = false;
    private FileConnection connection;
    private InputStream input;
    private OutputStream output;
    
    
    
    /////////////////////////////////////////////////////////////////////////    
    //Worker Interface    

    /**
     * Starts import/export of a file on a background thread
     * @param filename File URL to read or write
     * @param opCode Operation to perform
     */
    public ImportExportTask(String filename, int opCode)
    {        
        //store job parameters
        this.fileName = filename;
        this.operation = opCode;
        
        //start worker thread
        worker = new Thread(this, "FILE" + opCode );
        // The worker starts inside the constructor, so every field it reads must be assigned
        // before this call.
        worker.start();
    }    


    /**
     * Used when the job needs a waypoint category; the other constructor leaves category at 0.
     */
    public ImportExportTask(String filename, int opCode, int waypointCategory)
    {        
        //store job parameters
        this.category  = waypointCategory;
        this.fileName  = filename;
        this.operation = opCode;
        
        //start worker thread
        worker = new Thread(this, "FILE" + opCode );
        worker.start();
    }    
    
    /**
     * Runs as background thread, importing from or exporting the designated dataset to a file 
     */
    public final void run()
    {              
        // Logged before opening, so failed jobs still leave the file name in the log.
        AppState.log( "Import/Export: " + fileName );
                
        //determine whether operation is import or export
        importing = false;
        // Opcodes listed here open the file read-only and close the input stream at the end; every
        // other opcode deletes and recreates the file. A new import opcode must be added both here
        // and to the dispatch below, or its target file is wiped.
        if(operation == 2 ||
           operation == 1 ||
           operation == 9 ||
           operation == 11 || 
           operation == 13 || 
           operation == 19 || 
           operation == 12)
        {   importing = true;   }
        
        //clear name of category slot for operation 13
        if(operation == 13)
        {   TMJ.slotNames[category] = null;   }

        //open file for import or export
        try
        {        
            //create/write-overwrite or read file
            if(importing)
            {
                // Imports open read-only, so a read job never changes the file.
                connection = (FileConnection)Connector.open(fileName, Connector.READ );                

                //check file exists
                if( !connection.exists() )
                {
                    //not found, close and abort
                    connection.close();                    
                    // A missing import file ends the task without any alert. Neither stream was
                    // opened, so the close step below is skipped by returning here.
                    worker = null;
                    return;
                }                 
                
                //create files
                input = connection.openInputStream();
            }
            else
            {
                //delete existing file, re-create
                connection = (FileConnection)Connector.open(fileName, Connector.READ_WRITE );
                // An existing file is deleted, closed and reopened before create(), because
                // FileConnection.create() throws when the file already exists; the export
                // therefore always starts from an empty file.
                if( connection.exists() )
                {
                    connection.delete();
                    connection.close();
                    connection = (FileConnection)Connector.open(fileName, Connector.READ_WRITE );
                }                 
                // A missing file reaches create() directly on the first connection.
                connection.create();
                
                //create files
                output = connection.openOutputStream(); 
            }
        }
        catch(Exception e) 
        {   
            // Open failures return before dispatch, so no format routine runs with a null stream,
            // and the close step is not reached either.
            AppState.logError(e.toString() + " - " + fileName, "IE");
            worker = null;
            return;
        }

        
        ///////////////////////////////////////////////////////////////////
        //chose operation
        try
        {   
            //OZI ROUTE - OziExplorer-style route file
            if(operation == 2)         
            {   importOziRoute();                       }
            
            else if(operation == 1)       
            {   importWaypoints();                      }
                
            else if(operation == 9)    
            {   importRouteList();                    }
            
            else if(operation == 11)    
            {   importCsvTrack();                       }
            
            //track point file in the format written by exportOziTrack
            else if(operation == 12)    
            {   importOziTrack();                       }
                
            else if(operation == 19)     
            {   
                // readBytes returns null for an empty or unreadable file, and that null is passed
                // straight to importSettings.
                AppState.importSettings( readBytes() );            
                
                //check if username, devicecode or password fields are empty
                if(AppState.userName     == null || AppState.userName.length()     == 0 ||
                   AppState.deviceCode   == null || AppState.deviceCode.length()   == 0 ||
                   AppState.password     == null || AppState.password.length()     == 0)
                {
                    Alerts.show("SETTINGS IMPORTED", "The Settings file imported successfully!" + 
                        " Please set your TMJ Username, Device Code and Password via the Menu/Settings/Other Settings screen." +
                        "  It is recommended to restart TMJ-Mobile before continuing.",
                        (byte) 2, 0);
                }
                else
                {
                    Alerts.show("SETTINGS IMPORTED", "The Settings file imported successfully!" +
                        " It is recommended to restart TMJ-Mobile before continuing.",
                        (byte) 2, 0);
                }
        
                //reset map, track and route data
                VectorTile.clearAll();
                // Map tiles, track and route are all cleared after every settings import, whatever
                // the settings contained.
                TrackData.clearTrack();
                TrackData.clearRoute();

                //rewrite settings
                AppState.exportSettings( null );
                // These three calls with a null stream rewrite the stored settings; exporting to a
                // file (operation 18) uses the same three calls in the same order with the open
                // stream.
                AppState.exportSettingsBlock( null, true );        
                AppState.exportSettingsFooter(null);
                
                //flag settings as imported
                AppState.settingsImported = true;
            }
            else if(operation == 4)    
            {   exportOziRoute();                       }
            
            
            //////////////////////////////////////            
            //ROUTE AND WAYPOINT EXPORTS
            else if(operation == 16)    
            {   exportRouteTmj();                       }
            else if(operation == 3)   
            {   exportOziWaypoints();                       }
            else if(operation == 14)   
            {   exportOsmWaypoints();                       }
            else if(operation == 15)   
            {   exportGpxWaypoints();                       }
                    
            
            //////////////////////////////////////            
            //TRACK EXPORTS
            //normal track route formats
            else if(operation == 8)    
            {   exportOziTrack();                       }
            else if(operation == 6)    
            {   exportGpxTrack();                       }
            else if(operation == 10)    
            {   exportCsvTrack();                       }
                        
            //KML track
            else if(operation == 7) 
            {   exportKmlTrack();                       }
            
            //GPX sketch segments
            else if(operation == 21) 
            {   exportGpxSketches();               }            
            
            
            //////////////////////////////////////
            //MISC EXPORTS            
            //export logs
            if(operation == 17)          
            {   writeText("TMJ-Mobile (" + AppState.version + ") Event Log\n" + 
                          TrackFormat.formatDateTime(null, 3, true) );
                
                // Log, settings and report exports use separate ifs rather than else-if; only one
                // of them can match because each opcode is a single value, and none of them is in
                // the import list, so each writes to a freshly created file.
                writeText("\nPlatform: " + TrackGraph.getPlatform() + "\n" );
                writeText( AppState.eventLog() );
                
                // The alert shows the file name the log was saved to.
                Alerts.show("Event Log Exported!", "Log Saved to\n" + fileName,
                    (byte) 2, 0);            
            }
            
            //export settings
            if(operation == 18)
            {   AppState.exportSettings( output );        
                // The same three calls as the settings rewrite after import, in the same order,
                // here writing to the file.
                AppState.exportSettingsBlock( output, true );        
                AppState.exportSettingsFooter( output );
                
                //show confirmation
                Alerts.show("Settings Saved!", "Settings Backup File saved as " + fileName,
                    (byte) 2, 0);            
            }
            
            //export track summary report            
            if(operation == 20)
            {   writeText( TrackData.buildStatusReport() );
                
                //show confirmation
                Alerts.show("Track Report Exported!", "Saved Track Summary Report to " + fileName,
                    (byte) 2, 0);            
            }
            
        }
        catch( Exception e )
        {   AppState.logError(e.toString(), "IEX");            
        }
        

        ///////////////////////////////////////////////////////////////////
        //Complete        
        //close file and finish up, stop file thread
        try
        {                 
            // The importing flag picks which stream to close, so it must stay in step with the
            // branch that opened the stream; a failure in any close is logged under IEC.
            if(importing)
            {   input.close();
                // The connection is closed after its stream.
                connection.close();
            }
            else
            {   output.close();
                connection.close();
            }            
        }
        catch( Exception e)
        {   AppState.logError(e.toString(), "IEC");        }
        
        //complete
        worker = null;
    }

    
    
   
    
    //////////////////////////////////////////////////////////////////////////
    // Writers
    
    /**
     * Writes string to file as utf-8 if enabled and supported, else as ISO-8859-1
     * @param line String of text to write to file
     */
    private void writeText(String line)
    {   
        // Write failures are logged and rethrown, so an export stops at the first failed write
        // and shows no success alert.
        try 
        {                        
            byte[] data;
                        
            //check if utf8 supported by platform
            if(AppState.utf8Enabled  && AppState.utf8Supported)
            {   data = line.getBytes("utf-8");   }
            //fallback
            else
            {   data = line.getBytes("ISO-8859-1");   }            
            // The encoding must match the encoding declared in the XML headers; both test the same
            // two flags.
            output.write(data);
        } 
        catch (Exception e)
        {   AppState.logError(e.toString(), "FO");
            throw new RuntimeException(e.toString());
        }
    }

    
    
    
    
    //////////////////////////////////////////////////////////////////////////    
    // Misc IO Utilities    

    /** Reads file, returns string of text */
    private String readText()
    {       
        // An empty string is returned for an empty or unreadable file, so the callers' tokenizers
        // see no lines and import zero points.
        String fileText = "";
        try
        {          
            //read whole file
            byte[] data = new byte[ (int)connection.fileSize() ];
            // The buffer is sized from fileSize, which is cast to int, and filled by repeated read
            // calls until full or end of file; text is decoded only when at least one byte was read.
            int bytesRead = readInto(data);
            
            //decode if something read
            if(bytesRead > 0)
            {    
                //UTF-8
                if(AppState.utf8Enabled && AppState.utf8Supported)
                {   fileText = new String(data, 0, bytesRead, "utf-8");    }
                //ISO-8859-1
                else
                {   fileText = new String(data, 0, bytesRead, "ISO-8859-1");    }
            }
        } 
        catch (Exception e)
        {   AppState.logError(e.toString(), "FTS");    }        

        //return text
        return fileText;
    }    
    
    
    
    /** Fills data by repeated reads until it is full or the file ends; returns the bytes read */
    private int readInto(byte[] data) throws Exception
    {
        int bytesRead = 0;
        int count;
        while(bytesRead < data.length &&
              (count = input.read(data, bytesRead, data.length - bytesRead)) > 0)
        {   bytesRead += count;   }
        return bytesRead;
    }
    
    
    
    /** Reads file, returns bytes */
    private byte[] readBytes()
    {       
        // Returns null both when the file is empty and when reading fails; the only caller shown
        // does not tell these two cases apart.
        try
        {          
            //read whole file
            byte[] data = new byte[ (int)connection.fileSize() ];
            int bytesRead = readInto(data);
            
            //return if something read
            if(bytesRead > 0)
            {    return data;   }
        } 
        catch (Exception e)
        {   AppState.logError(e.toString(), "FTR");    }      
        
        
        //nothing read, fail
        return null;
    }
    
    
    
    
    
    
    //////////////////////////////////////////////////////////////////////////    
    //IMPORTS
    
    /**
     * Import OziExplorer-style route file
     */
    private void importOziRoute()
    {
        //clear current route
        if( !AppState.clearOnImport )
        {   TrackData.clearRoute();            }
        
        //parse file
        Tokenizer lines = new Tokenizer( readText(), "\n");
        // rtLast stays -1 until the first W line is read, then holds that line's route number, so
        // only points of the first route in the file are imported.
        int rtLast  = -1;
        int wpCount = 0;
        
        //skip past headers
        if(lines.hasMoreTokens())    lines.nextToken();
        if(lines.hasMoreTokens())    lines.nextToken();
        if(lines.hasMoreTokens())    lines.nextToken();
        if(lines.hasMoreTokens())    lines.nextToken();
        
        //read routepoints, parse
        while(lines.hasMoreTokens())
        {     
            //check more than 7 columns, waypoint line of the first route read
            Tokenizer tok = new Tokenizer( lines.nextToken().trim() );            
            // Fields follow exportOziRoute: W (0), route number (1), point number (2), reference
            // (3), name (4), lat (5), lon (6), and the label at index 13.
            if(tok.countTokens() > 7            &&
               tok.tokenAt(0).trim().equals("W")   &&
               (rtLast < 0 || Integer.parseInt(tok.tokenAt(1).trim()) == rtLast))
            {   
                //store
                rtLast = Integer.parseInt(tok.tokenAt(1).trim());
                
                //parse into routepoints
                double lat  = Double.parseDouble( tok.tokenAt(5).trim() );
                double lon  = Double.parseDouble( tok.tokenAt(6).trim() );
                // Routepoints from Ozi files carry no altitude, so every point gets 0.0.
                GeoPoint gp = new GeoPoint( lat, lon, 0.0 );
                
                //check if label exists
                if(tok.tokenAt(13) != null  &&  tok.tokenAt(13).length() > 0  &&  
                   !tok.tokenAt(13).equals("0") )
                {   
                    //get label/desc        
                    gp.label = decodeOziField( tok.tokenAt(13).trim() );
                    
                    //if label exists, assume waypoint is a destination-type waypoint
                    gp.kind  = 1;                
                    // A single labelled point is enough to mark the whole route as having a
                    // destination.
                    TrackData.routeHasDestination = 1;
                }
                
                //store
                TrackData.insertRoutePoint(gp, -1, false);                
                // wpCount counts only accepted W lines of the first route, not all lines in the
                // file.
                wpCount++;
            }
        }        
        
        //recalc overall route stats
        TrackData.recalcRouteStats();        
        
        //show confirmation
        Alerts.show("Route Imported", "Loaded " + wpCount + " routepoints from " + fileName,
             (byte) 2, 0);
    }
    
    
    
    
    /**
     * Import routelist as plain text after a header line, 1 point per line in the format
     * LATITUDE,LONGITUDE,[ALTITUDE],[DESCRIPTION/NAME],[LEVEL x2]
     */
    private void importRouteList()
    {
        //clear current route
        if( !AppState.clearOnImport )
        {   TrackData.clearRoute();            }
        
        //parse file
        Tokenizer lines = new Tokenizer( readText(),  "\n");
        int wpCount = 0;
        
        //skip past header
        if(lines.hasMoreTokens())   lines.nextToken();
        
        //read points, parse
        while(lines.hasMoreTokens())
        {     
            //check at least 2 columns
            Tokenizer tok = new Tokenizer( lines.nextToken().trim() );            
            // Lines need at least lat and lon; altitude, label and level are each optional, and
            // each is read only if the field before it is present.
            if(tok.countTokens() > 1)
            {                
                //read lat, lon, alt and label               
                double lat = Double.parseDouble( tok.tokenAt(0).trim() );
                double lon = Double.parseDouble( tok.tokenAt(1).trim() );
                double alt = 0.0;
                if(tok.countTokens() > 2)
                {   alt = Double.parseDouble( tok.tokenAt(2).trim() );   }
                
                //store
                GeoPoint point = new GeoPoint( lat, lon, alt );
                                
                //check if text exists - description/name
                if(tok.countTokens() > 3)
                {   
                    //get label/desc        
                    point.label = tok.tokenAt(3);
                
                    //if label exists, assume waypoint is a destination-type waypoint
                    point.kind  = 1;                
                    // Any label makes the point a destination type and marks the route as having a
                    // destination.
                    TrackData.routeHasDestination = 1;
                }
                
                //check if waypoint level supplied
                if(tok.countTokens() > 4)
                {   point.level = (byte)( Integer.parseInt(tok.tokenAt(4)) / 2 );   }
                
                
                //store
                TrackData.insertRoutePoint(point, -1, false);                
                // The level field holds the level shifted left by one, so it is halved on reading:
                // 6 in the file gives level 3, undoing the shift in exportRouteTmj.
                wpCount++;
            }
        }

        //if route has destination labels, make last point the destination
        if(TrackData.routeHasDestination == 1)
        {   //update 
            ((GeoPoint)TrackData.routePoints.lastElement()).label = "Destination";
            ((GeoPoint)TrackData.routePoints.lastElement()).level = (byte)0x0;
            ((GeoPoint)TrackData.routePoints.lastElement()).kind  = 1;
        }
        
        //recalc overall route stats
        TrackData.recalcRouteStats();        
        
        //show confirmation
        Alerts.show("Route Imported", "Loaded " + wpCount + " routepoints from " + fileName,
             (byte) 2, 0);
    }    
    
    
    
    
    //Import OziExplorer-style waypoint file    
    private void importWaypoints()
    {        
        //parse file
        Tokenizer lines = new Tokenizer( readText(),  "\n");
        // Unlike the route imports, waypoint import never clears existing waypoints; it adds to
        // them under the task's category.
        int wpCount = 0;
        
        //skip past headers
        if(lines.hasMoreTokens())    lines.nextToken();
        if(lines.hasMoreTokens())    lines.nextToken();
        if(lines.hasMoreTokens())    lines.nextToken();
        if(lines.hasMoreTokens())    lines.nextToken();
        
        //read wps, parse
        while(lines.hasMoreTokens())
        {     
            //check at least 6 columns
            Tokenizer tok = new Tokenizer( lines.nextToken().trim() );            
                        
            if(tok.countTokens() > 5                  )
            {   
                //read name and coordinates
                String name = tok.tokenAt(1).trim();
                // Fields are number (0), name (1), lat (2), lon (3), date (4), type (5) and
                // description (10), as exportOziWaypoints writes them.
                double lat  = Double.parseDouble( tok.tokenAt(2).trim() );
                double lon  = Double.parseDouble( tok.tokenAt(3).trim() );
                
                //parse type
                int wpType  = 0;
                // An empty type field gives type 0. The type is then clamped to 0..110 when the
                // Waypoint is built, so 200 is stored as 110 and -3 as 0.
                if(tok.tokenAt(5).trim().length() > 0)
                {   wpType  = Integer.parseInt( tok.tokenAt(5).trim() );  }
                
                //check if desc exists
                String desc = null;
                // The appended char 160 survives the trim inside decodeOziField, because trim
                // strips only characters up to U+0020.
                if(tok.countTokens() > 10)
                {   desc = decodeOziField( tok.tokenAt(10) + (char)160 );   }
                
                //store
                Waypoint wp = new Waypoint(name, desc, false, 0, 
                              lat, lon, 0.0, 
                              (byte)Math.max(0,Math.min( 110, wpType)), 
                              category);
                
                //add                   
                TrackData.addWaypoint(wp, false, true);      //add to map
                // Saving happens once after the loop rather than once per waypoint.
                wpCount++;
            }
        }
        
        //save       
        TrackData.saveWaypoints(true, false);
        
        //show confirmation
        Alerts.show("Waypoints Imported", "Loaded " + wpCount + " waypoints from " + fileName,
             (byte) 2, 0);
    }
    
    
    ////////////////////////////////////////////////////////////////////////////
    //EXPORTS
    
    
    
    
    
    /**
     * Export routepoints to simple text-based ASCII route format, as read by importRouteList.
     *     
     * Format is lat, lon, alt, [label, level x2]
     */
    private void exportRouteTmj()
    {
        //write header
        writeText("TMJ-Mobile Route File (TMJ v" + AppState.version +
                  " - www.mapmaker.example) " +
                  TrackFormat.formatDateTime(null, 3, true).replace((char)160, ' ') + "\r\n");
                   
        //write data
        //routepoints
        for(int i = 0; i < TrackData.routePoints.size(); i++)
        {
            //get current point
            GeoPoint point = (GeoPoint) TrackData.routePoints.elementAt(i);
            
            //write data
            if(point.kind != 0  &&  point.label != null)
            {   //line of data (with label)
                // Commas in the label become ';' and line breaks become spaces, so each point
                // stays one line of five fields for importRouteList. The level is doubled, so
                // level 3 is written as 6.
                writeText( point.coords.latitude  + "," +
                           point.coords.longitude + "," +
                           point.coords.altitude  + "," +
                           point.label.replace(',', ';').replace('\n', ' ').replace('\r', ' ')  + "," + (point.level << 1) + "\r\n" );                
            }
            else
            {   //line of data (without label)
                // Unlabelled points give three fields, which importRouteList reads as lat, lon and
                // altitude only.
                writeText( point.coords.latitude  + "," +
                           point.coords.longitude + "," +
                           point.coords.altitude  + "\r\n" );                
            }
                        
        }        
        
        //show confirmation
        Alerts.show("Route Exported!", "Saved " + 
                    TrackData.routePoints.size() + " routepoints to " + fileName,
                    (byte) 2, 0);
    }
    
    
    
    /**
     * Export routepoints to OziExplorer-style text-based route format
     *     
     * Routepoint line Format is as follows:
     * W,<routnum>,<wpnum>,<ref>,<name>,<lat>,<lon>,<date>,<symbol>,<type>,<color>,<desc>,<?>,<?>
     */
    private void exportOziRoute()
    {
        //write header
        writeText("OziExplorer Route File Version 1.1\r\n" +
                  "WGS 84\r\n" +
                  "Reserved 1\r\n" +
                  "Reserved 2\r\n");
            
        //write route header    
        writeText( "R,1,TMJ-Mobile Route,Route exported from TMJ-Mobile v" + 
                   AppState.version + " (www.mapmaker.example) " +
                   TrackFormat.formatDateTime(null, 3, false) + " GMT,255\r\n" );
        
        
        //write data
        //routepoints
        for(int i = 0; i < TrackData.routePoints.size(); i++)
        {
            //get current point
            GeoPoint point = (GeoPoint) TrackData.routePoints.elementAt(i);
            
            //write data
            if(point.kind != 0  &&  point.label != null)
            {   //line of data (with label)
                // Point numbers are 1-based. The label lands at field index 13, which is where
                // importOziRoute looks for it.
                writeText( "W,1," + (i +1) + "," + (i +1) + ",Routepoint " + (i +1) + "," + 
                              point.coords.latitude + "," + point.coords.longitude + ",,0,0,3,0,65535," + 
                              encodeOziField(point.label) + ",0,0\r\n" );                
            }
            else
            {   //line of data (unlabelled)
                // A 0 in the label position is treated as no label by importOziRoute.
                writeText( "W,1," + (i +1) + "," + (i +1) + ",Routepoint " + (i +1) + "," + 
                              point.coords.latitude + "," + point.coords.longitude + ",,0,0,3,0,65535,0,0,0\r\n" );
            }
                        
        }        
        
        //show confirmation
        Alerts.show("Route Exported!", "Saved " + 
                    TrackData.routePoints.size() + " routepoints to " + fileName,
                    (byte) 2, 0);
    }
    
    
    
    
    
    /**
     * Export waypoints to OziExplorer-style text-based waypoint format
     *     
     * Waypoint Line Format is as follows:
     * <number>,<name>,<lat>,<lon>,<date>,<type>, <?>, <?>, <?>, <?>,<desc>, <?>, <?>, <?>, <altitude in feet|-777>, ...
     */
    private void exportOziWaypoints()
    {
        //write header
        writeText("OziExplorer Waypoint File Version 1.1\r\n" +
                  "WGS 84\r\n" +
                  "Reserved 2\r\n" +
                  "magellan\r\n" );
    
        //write data
        int wpCount = 0;
        // A point is exported when its category equals the task's category, or, when the category
        // is negative, when its category is above 0 and selected in typeSelected; the same rule is
        // used by the GPX and OSM exports.
        for(int i = 0; i < TrackData.waypoints.size(); i++)
        {
            //get current point
            Waypoint point = (Waypoint) TrackData.waypoints.elementAt(i);
            
            //check category match, or any selected category if no category given
            if(point.category == category || 
               (category < 0  &&  (AppState.categoryVisible[ point.category ]
                                   && point.category > 0)))
            {   
                //increment
                wpCount++;
                
                //write data
                writeText( (i +1) + "," +
                           encodeOziField(point.name) + "," +
                           point.position.latitude + "," + 
                           point.position.longitude );
            
                // Altitude is written in feet, so 100 m gives 328.1; an altitude of exactly 0 is
                // written as -777.
                writeText( ",33605.0000000, " + point.kind + 
                           ", 0, 3, 0, 65535," + 
                           encodeOziField(point.description) + 
                           ", 0, 0, 0, " + 
                           (point.position.altitude == 0 ? "-777" :                 
                           TrackFormat.formatFixed(point.position.altitude / 0.3048, 1)) + 
                           ", 5, 0, 10,17,0.0,0,2,,\r\n" );
            }
        }      
        
        //show confirmation
        Alerts.show("Waypoints Exported!", "Saved " + 
                    wpCount + " waypoints to " + fileName,
                    (byte) 2, 0);
    }
    
    
    
    /**
     * Encode string for OZI files - replace newlines with Broken Bar (0xA6)
     */
    private static String encodeOziField(String input)
    {
        if(input == null)
        {   return "";  }
        
        // Line feeds become char 166 and commas become ';' so the field stays in one column; for
        // example "a,b\nc" becomes "a;b¦c".
        return input.replace((char)10, (char)166).replace(',',';').trim();
    }
    
    
    /**
     * Decode string for OZI files - replace BB with newline (0xA6)
     */
    private static String decodeOziField(String input)
    {
        if(input == null)
        {   return "";  }
        
        // Only char 166 is turned back into a line feed; semicolons that replaced commas stay as
        // semicolons.
        return input.replace((char)166, (char)10).trim();
    }
    
    
            
    /**
     * Export waypoints to standard GPX-format, readable by nearly all mapping packages
     *     
     * Header Format is as follows:
     * <?xml version="1.0" encoding="UTF-8" standalone="yes"?> 
     * <gpx 
     *   version="1.1" 
     *   creator="..."
     *   xmlns="http://www.topografix.com/GPX/1/1" 
     *   xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" 
     *   xsi:schemaLocation="http://www.topografix.com/GPX/1/1 
     *   http://www.topografix.com/GPX/1/1/gpx.xsd">
     * 
     * <wpt lat="...." lon="....">
     *   <name>....</name>
     *   <sym>....</sym>
     *   <geoidheight>...</geoidheight>
     *   <type>....</type>
     *   <desc>....</desc>
     * </wpt>     
     * </gpx>
     */   
    private void exportGpxWaypoints()
    {
        //write xml
        if(AppState.utf8Enabled  && AppState.utf8Supported)
        {   writeText("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");            }
        else
        {   writeText("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\r\n");            }
        
        //write header        
        writeText("<gpx version=\"1.1\" creator=\"TMJ-Mobile " + AppState.version + " (www.mapmaker.example)\" " + 
                  "xmlns=\"http://www.topografix.com/GPX/1/1\" " + 
                  "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
                  "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n");
        
        //write data
        int wpCount = 0;
        // Same category rule as the Ozi waypoint export.
        for(int i = 0; i < TrackData.waypoints.size(); i++)
        {
            //get current point
            Waypoint point = (Waypoint) TrackData.waypoints.elementAt(i);
            
            //check category match, or any selected category if no category given
            if(point.category == category || 
               (category < 0  &&  (AppState.categoryVisible[ point.category ]
                                   && point.category > 0)))
            {   
                //increment
                wpCount++;
                
                //write data
                writeText("<wpt lat=\"" + point.position.latitude + "\" lon=\"" +
                           point.position.longitude + "\">\r\n");
                // Name, symbol and description pass through xmlEscape, so quotes, markup
                // characters and non-ASCII text cannot break the element.
                writeText("  <name>" + xmlEscape(point.name) + "</name>\r\n");
                // typeNames is indexed by the waypoint type, so the type must be a valid index
                // into it.
                writeText("  <sym>" + xmlEscape(AppState.waypointTypeNames[ point.kind ]) + "</sym>\r\n");
                // The waypoint altitude is written in metres into geoidheight, unconverted.
                writeText("  <geoidheight>" + point.position.altitude + "</geoidheight>\r\n");
                writeText("  <type>" + point.kind + "</type>\r\n");
                writeText("  <desc>" + xmlEscape(point.description) + "</desc>\r\n");
                writeText("</wpt>\r\n");
            }
        }
        
        //write footer
        writeText("</gpx>\r\n");
        
        
        //show confirmation
        Alerts.show("Waypoints Exported!", "Saved " + 
                    wpCount + " waypoints to " + fileName,
                    (byte) 2, 0);
    }
    
    
    
    
    
    
    /**
     * Export waypoints to standard OSM format
     */
    private void exportOsmWaypoints()
    {
        
        //ensure sym array in synch with AppState.typeNames wpt icon array
        String[] symbols = new String[] {
                                        //0-31, no OSM tag
                                        null, null, null, null, null, null, null, null,
                                        null, null, null, null, null, null, null, null,
                                        null, null, null, null, null, null, null, null,
                                        null, null, null, null, null, null, null, null,
                                        "amenity=parking",          //32
                                        "railway=station",
                                        "aeroway=terminal",
                                        "waterway=dock",
                                        "tourism=camp_site",
                                        "tourism=caravan_site",
                                        "leisure=marina",
                                        "amenity=hospital",
                                        "shop=supermarket",         //40
                                        "tourism=information",
                                        "historic=castle",
                                        "amenity=bicycle_parking",
                                        "tourism=picnic_site",
                                        "leisure=golf_course",
                                        "amenity=restaurant",
                                        "amenity=pub",
                                        "amenity=telephone",
                                        "amenity=telephone",
                                        "amenity=place_of_worship", //50
                                        "tourism=viewpoint",
                                        null,
                                        "railway=subway_entrance",
                                        "highway=bus_stop",
                                        "railway=tram_stop",
                                        "amenity=fuel",
                                        "amenity=post_office",
                                        "man_made=windmill",
                                        "landuse=commercial",
                                        "man_made=tower",           //60
                                        "power=tower",
                                        "amenity=grave_yard",
                                        "tourism=attraction",
                                        "tourism=museum",
                                        "tourism=attraction",
                                        "tourism=hotel",
                                        "leisure=sports_centre",
                                        "sport=equestrian",
                                        "leisure=fishing",
                                        "tourism=zoo",              //70
                                        "tourism=zoo",
                                        "amenity=nightclub",
                                        "natural=wood",
                                        "amenity=theatre",
                                        "amenity=cinema",
                                        "tourism=viewpoint",
                                        "sport=skiing",
                                        "amenity=place_of_worship",
                                        "natural=beach",
                                        "amenity=atm",              //80
                                        "amenity=atm",
                                        "amenity=atm",
                                        "historic=monument",
                                        "amenity=school",
                                        "tourism=attraction",
                                        "leisure=park",
                                        "historic=monument",
                                        "amenity=cafe",
                                        "amenity=cafe",
                                        "amenity=library",          //90
                                        "amenity=university",
                                        "highway=traffic_signals",
                                        "amenity=toilets",
                                        "sport=soccer",
                                        "sport=rugby",
                                        "sport=tennis",
                                        "sport=swimming",
                                        "sport=cricket",
                                        "highway=speed_camera",
                                        "leisure=geocache",         //100
                                        "leisure=geocache",
                                        "leisure=geocache",
                                        "leisure=geocache",
                                        null,
                                        "amenity=recycling",
                                        null,
                                        null,
                                        null,
                                        "amenity=post_box",         //109
                                        //110-123, no OSM tag
                                        null, null, null, null, null, null, null,
                                        null, null, null, null, null, null, null
        };
        
        
        //write xml and osm headers
        if(AppState.utf8Enabled  && AppState.utf8Supported)
        {   writeText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");            }
        else
        {   writeText("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");            }
        
        //write header
        writeText("<osm version=\"0.5\" generator=\"TMJ-Mobile_" + AppState.version + "\">\r\n");
        
        //write data
        int wpCount = 0;
        // Nodes get negative ids -1, -2 and so on, numbered by count of exported points rather
        // than list position; negative ids mark new objects in OSM files.
        for(int i = 0; i < TrackData.waypoints.size(); i++)
        {
            //get current point
            Waypoint point = (Waypoint) TrackData.waypoints.elementAt(i);
            
            //check category match, or any selected category if no category given
            if(point.category == category || 
               (category < 0  &&  (AppState.categoryVisible[ point.category ]
                                   && point.category > 0)))
            {   
                //increment
                wpCount++;
                
                //write data                
                writeText("  <node id=\"" + (-wpCount) +
                          "\" action=\"modify\" visible=\"true\" lat=\"" +
                          point.position.latitude + "\" lon=\"" +
                          point.position.longitude + "\">\r\n");
                
                //write tag for waypoint icon
                if(symbols[ point.kind ] == null)
                {   
                    //write waypoint name as note for types without OSM tag
                    if(point.name != null && point.name.length() > 0  &&
                       !point.name.equals(AppState.waypointTypeNames[ point.kind ]))
                    {
                        // Types without an OSM tag keep their name only as a note, and only when
                        // the name differs from the type's display name.
                        writeText("    <tag k=\"note\" v=\"" +
                                xmlEscape(point.name) + "\" />\r\n");                
                    }
                }
                //match
                else
                {   
                    //write icon tag
                    //split tag fields                    
                    Tokenizer tagToken = new Tokenizer( symbols[point.kind], ";" );
                    // A symbols entry may hold several key=value pairs separated by ';'. It is
                    // indexed by type, so the type must be below 124, the array's length.
                    Tokenizer infoToken;

                    //for each field
                    while(tagToken.hasMoreTokens())
                    {   
                        //parse tokens
                        infoToken = new Tokenizer( tagToken.nextToken(), "=" );
                        // Only pairs that split into exactly two parts are written; the values
                        // come from the fixed table, so they are not escaped.
                        if(infoToken.countTokens() == 2)
                        {
                            writeText("    <tag k=\"" + infoToken.tokenAt(0) + 
                                    "\" v=\"" + infoToken.tokenAt(1) + "\" />\r\n");                
                        }
                    }
                    
                    //write name tag, skip if same as type name
                    if(point.name != null && point.name.length() > 0  &&
                       !point.name.equals(AppState.waypointTypeNames[ point.kind ]))
                    {
                        // The name tag is skipped when it just repeats the type name, so
                        // icon-named points carry only their type tag.
                        writeText("    <tag k=\"name\" v=\"" +
                                xmlEscape(point.name) + "\" />\r\n");                
                    }
                }

                //write tag for source
                writeText("    <tag k=\"source\" v=\"TMJ-Mobile_" + AppState.version + "\" />\r\n");
                
                //close node
                writeText("  </node>\r\n");               
            }
            
        }
        
        //write footer
        writeText("</osm>\r\n");
        
        
        //show confirmation
        Alerts.show("Waypoints Exported!", "Saved " + 
                    wpCount + " waypoints to " + fileName,
                    (byte) 2, 0);
    }    
    
    
    
    /**
     * Export trackpoints to OziExplorer-style text-based track format 
     *     
     * Header Format is as follows:
     * OziExplorer Track Point File Version 2.1
     * WGS 84
     * Altitude is in Feet
     * Reserved 3
     * 0,2,16711680,<name>,0,0,2,8421376
     * <# points!>
     *     
     * Trackpoint line format is as follows:
     * <lat>, <lon>, <0|1 section break>, <altitude in feet>, <date as number>, <date str>, <time str>                           
     */
    private void exportOziTrack()
    {        
        //write header        
        writeText("OziExplorer Track Point File Version 2.1\r\n" +        
                  "WGS 84\r\n" +
                  "Altitude is in Feet\r\n" +
                  "Reserved 3\r\n" );
                
        //write track details
        writeText("0," + 
                  "2," + 
                  "16711680," +
                  "Track exported from TMJ-Mobile v" + AppState.version + 
                      " (www.mapmaker.example) " +
                      TrackFormat.formatDateTime(null, 3, false) + " GMT," +
                  "0," + 
                  "0," + 
                  "2," + 
                  "8421376\r\n");
                  
        //write point count
        writeText(TrackData.trackPoints.size() + "\r\n");
        
        //write data
        GeoLocation loc;
        // Fields are lat, lon, section flag, feet, date number, date and time. The section flag is
        // forced to 0 on the last point, so a break can never be the final line.
        for(int i = 0; i < TrackData.trackPoints.size(); i++)
        { 
            //get current location
            loc = (GeoLocation) TrackData.trackPoints.elementAt(i);
            
            //line of data
            //lat,lon
            writeText(TrackFormat.formatFixed(loc.latitude, 8) + "," + 
                      TrackFormat.formatFixed(loc.longitude,8) + ",");
            
            //section break flag, not written for the last point
            if(loc.hasFlag(8) && i < TrackData.trackPoints.size()-1)
            {   writeText("1,");  }
            else
            {   writeText("0,");  }
            
            //write altitude and date/time
            writeText( TrackFormat.formatFixed(loc.altitude / 0.3048, 2) + "," + 
                               AppState.formatTimestamp(loc.time) + "," + 
                               TrackFormat.formatDateTime( new Date(loc.time), 1, false ) + "," +
                               TrackFormat.formatDateTime(new Date(loc.time), 2, false) + "\r\n" );
                        

        }
        
        
        //show confirmation
        Alerts.show("Track Exported!", "Saved " + 
                    TrackData.trackPoints.size() + " trackpoints to " + fileName,
                    (byte) 2, 0);
    }
    
    
    
    /**
     * Export trackpoints to comma-separated variable format
     *     
     * Format is as follows:
     * Latitude,Longitude,Altitude,TimestampGMT_YYYYMMDDHHMMSSsss,NewSectionMarker
     *     
     * Trackpoint line format is as follows:
     * <lat>,<lon>,<altitude in metres>,<date/time stamp>,<0|1> (1 signals new section)
     */
    private void exportCsvTrack()
    {        
        //write header                       
        writeText("Latitude_DegsNorth," +
                  "Longitude_DegsEast," +
                  "Altitude_Metres," +
                  "TimestampGMT_YYYYMMDDHHMMSSsss," +
                  "NewSectionMarker\r\n"  );
        
        //write data
        GeoLocation loc;
        // Altitude stays in metres here, in contrast to the Ozi track export, which writes feet.
        for(int i = 0; i < TrackData.trackPoints.size(); i++)
        { 
            //get current location
            loc = (GeoLocation) TrackData.trackPoints.elementAt(i);                        
            
            //write data as lat, lon, alt, timestamp
            writeText( TrackFormat.formatFixed(loc.latitude, 8) + "," + 
                       TrackFormat.formatFixed(loc.longitude,8) + "," +
                       TrackFormat.formatFixed(loc.altitude, 3) + "," +
                       TrackFormat.formatDateTime( new Date(loc.time), 
                                                   16, false) );
            
            //line/section break
            if(loc.hasFlag(8) && i < TrackData.trackPoints.size()-1)
            {   writeText(",1" + "\r\n");            }
            else
            {   writeText(",0" + "\r\n");            }            

        }
        
        
        //show confirmation
        Alerts.show("Track Exported!", "Saved " + 
                    TrackData.trackPoints.size() + " trackpoints to " + fileName,
                    (byte) 2, 0);
    }
    
    
    /**
     * Imports track in the point format written by exportOziTrack, after 6 header lines
     *     
     * Trackpoint line format is as follows:
     * <lat>,<lon>,<0|1 section break>,<altitude in feet>,<date as number>,...
     */
    private void importOziTrack()
    {        
        //local storage
        Vector points = new Vector(50, 50); 

        //parse file
        Tokenizer lines = new Tokenizer( readText(),  "\n");
        // points1 counts the points read from this file only, not the merged track.
        int points1 = 0;
        
        //skip past header
        if(lines.hasMoreTokens())   lines.nextToken();        
        // Together these six skips pass the four fixed header lines, the track details line and
        // the point count line that exportOziTrack writes, so a file from that export starts
        // parsing at its first trackpoint.
        if(lines.hasMoreTokens())   lines.nextToken();        
        if(lines.hasMoreTokens())   lines.nextToken();        
        if(lines.hasMoreTokens())   lines.nextToken();        
        if(lines.hasMoreTokens())   lines.nextToken();        
        if(lines.hasMoreTokens())   lines.nextToken();        
        
        //read points, parse
        while(lines.hasMoreTokens())
        {     
            //check more than 5 columns
            Tokenizer tok = new Tokenizer( lines.nextToken().trim() );            
            // Fields are lat (0), lon (1), section flag (2), altitude in feet (3) and date number
            // (4); lines with fewer than six fields are skipped silently.
            if(tok.countTokens() > 5)
            {                
                
                //read lat, lon, alt, ts                
                double lat  = Double.parseDouble(tok.tokenAt(0).trim());
                double lon  = Double.parseDouble(tok.tokenAt(1).trim());
                // Altitude is stored in feet, so 1000 ft becomes 304.8 m, reversing the division
                // by 0.3048 in exportOziTrack.
                double alt  = Double.parseDouble(tok.tokenAt(3).trim()) * 0.3048; //feet to metres
                // The date field is a number, the same form AppState.formatTimestamp writes on
                // export; toEpochMillis turns it into the millisecond time that GeoLocation holds.
                long   time = AppState.toEpochMillis(Double.parseDouble(tok.tokenAt(4).trim()));
                
                //create point
                GeoLocation nextPoint = new GeoLocation( lat, lon, alt, time);
                
                //check for section break
                if(Integer.parseInt(tok.tokenAt(2).trim()) == 1)
                {   nextPoint.setFlag( 8, true );   }
                
                //flag imported point
                nextPoint.setFlag(4, true);
                
                //store
                points.addElement( nextPoint );
                // The counter is shown in the alert, so appended imports report only the new
                // points.
                points1++;
            }
        }        
        
        //carry the old track distance into removedDistance             
        if(TrackData.trackSections.size() > 0) //if track exists, use first                 
        {   TrackData.removedDistance += 
                (long)((BoundingBox)TrackData.trackSections.firstElement()).distance; 
        }
        
        
        //insert/replace into main track
        if(!AppState.appendImport)
        {   
            //clear and restore
            TrackData.trackPoints = points;
        }
        else
        {   
            //mark first imported point as new section
            if(points.size() > 0)
            {   ((GeoLocation)points.firstElement()).setFlag(8, true);   }
            
            //mark first existing track point as different section
            if(TrackData.trackPoints.size() > 0) ((GeoLocation)TrackData.trackPoints.firstElement()).setFlag(8, true);
    
            //append
            for(int i = 0; i < points.size(); i++)
            {   TrackData.trackPoints.addElement( points.elementAt(i) );   }
        }
        
        //set index of last point
        TrackData.currentTrackIndex = Math.max(0, TrackData.trackPoints.size()-1 );
            
        //sort and rebuild sections, restore removedDistance
        TrackData.sortTrackPoints( null );        
        // Sections are rebuilt only after the sort, so they follow time order rather than file
        // order; in append mode the section flags set above become boundaries here.
        TrackData.rebuildTrackSections();            
        // Subtracting the new first section's distance here, after adding the old one before
        // the merge, shifts removedDistance by their difference; for example 1000 before and 400 after
        // moves it by +600. With no sections beforehand, only this subtraction applies.
        if(TrackData.trackSections.size() > 0)
        {   TrackData.removedDistance -= 
                (long)((BoundingBox)TrackData.trackSections.firstElement()).distance;
        }
        
        //reload the full track, fill all buffers
        TrackData.reloadTrack();        
        // The renderer is asked for a short delay after the reload.
        MapRenderer.addDelay( 1 );
        
        //show confirmation
        Alerts.show("Track Imported", "Loaded " + points1  + " trackpoints from " + fileName,
             (byte) 2, 0);
    }
    
    
    
    /**
     * Imports track in comma-separated variable format as written by exportCsvTrack,
     * after one header line
     *     
     * Trackpoint line format is as follows:
     * <lat>,<lon>,<altitude in metres>,<date/time stamp>,<0|1> (1 signals new section)
     */
    private void importCsvTrack()
    {        
        //local storage
        Vector points = new Vector(50, 50); 

        //skip past header
        Tokenizer lines = new Tokenizer( readText(),  "\n");
        if(lines.hasMoreTokens())   lines.nextToken();        

        //read points, parse
        int points1 = 0;
        while(lines.hasMoreTokens())
        {     
            //check at least 2 columns
            Tokenizer tok = new Tokenizer( lines.nextToken().trim() );            
            // Only two fields are checked here, but altitude, timestamp and section flag are read
            // from indexes 2 to 4; any parse exception stops the whole import and is logged by
            // run.
            if(tok.countTokens() > 1)
            {   
                
                //read lat, lon, alt, ts                
                double lat  = Double.parseDouble(tok.tokenAt(0).trim());
                double lon  = Double.parseDouble(tok.tokenAt(1).trim());
                double alt  = Double.parseDouble(tok.tokenAt(2).trim());
                // The timestamp field must match the layout that formatDateTime style 16 writes in
                // exportCsvTrack, the column headed TimestampGMT_YYYYMMDDHHMMSSsss.
                long   time = TrackFormat.parseTimestamp(tok.tokenAt(3).trim());
                
                //create point
                GeoLocation nextPoint = new GeoLocation( lat, lon, alt, time);
                
                //check for section break
                if(Integer.parseInt(tok.tokenAt(4).trim()) == 1)
                {   nextPoint.setFlag( 8, true );   }
                
                //store
                points.addElement( nextPoint );
                // The counter is shown in the alert, so appended imports report only the new
                // points.
                points1++;
            }
        }        
        
        //carry the old track distance into removedDistance             
        if(TrackData.trackSections.size() > 0) //if track exists, use first                 
        {   TrackData.removedDistance += 
                (long)((BoundingBox)TrackData.trackSections.firstElement()).distance; 
        }
        
        
        //insert/replace into main track
        if(!AppState.appendImport)
        {   
            //clear and restore
            TrackData.trackPoints = points;
        }
        else
        {   
            //mark first imported point as new section
            if(points.size() > 0)
            {   ((GeoLocation)points.firstElement()).setFlag(8, true);   }
            
            //mark first existing track point as different section
            if(TrackData.trackPoints.size() > 0) ((GeoLocation)TrackData.trackPoints.firstElement()).setFlag(8, true);

            //append
            for(int i = 0; i < points.size(); i++)
            {   TrackData.trackPoints.addElement( points.elementAt(i) );   }
        }
        
        //set index of last point
        TrackData.currentTrackIndex = Math.max(0, TrackData.trackPoints.size()-1 );
            
        //sort and rebuild sections, restore removedDistance
        TrackData.sortTrackPoints( null );        
        TrackData.rebuildTrackSections();            
        if(TrackData.trackSections.size() > 0)
        {   TrackData.removedDistance -= 
                (long)((BoundingBox)TrackData.trackSections.firstElement()).distance;
        }
        
        //reload the full track, fill all buffers
        TrackData.reloadTrack();        
        MapRenderer.addDelay( 1 );
        
        //show confirmation
        Alerts.show("Track Imported", "Loaded " + points1  + " trackpoints from " + fileName,
             (byte) 2, 0);
    }
    
    
    
    /**
     * Export trackpoints to GPX track, one trkseg per track section
     */
    private void exportGpxTrack()
    {        
        //write xml 
        if(AppState.utf8Enabled  && AppState.utf8Supported)
        {   writeText("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");            }
        else
        {   writeText("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\r\n");            }

        //write header
        writeText("<gpx version=\"1.1\" creator=\"TMJ-Mobile " + AppState.version + " (www.mapmaker.example)\" " + 
                  "xmlns=\"http://www.topografix.com/GPX/1/1\" " + 
                  "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
                  "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n");
        
        //write trackheader
        writeText("<trk>\r\n" +
                  " <trkseg>\r\n");
                           
        //write data
        GeoLocation loc;
        // A break flag opens a new trkseg, except on the first point, where a segment is already
        // open, and on the last point, so no single-point segment is left at the end.
        for(int i = 0; i < TrackData.trackPoints.size(); i++)
        { 
            //get current location
            loc = (GeoLocation) TrackData.trackPoints.elementAt(i);
                        
            //new section
            if(loc.hasFlag(8) && i > 0 && i < TrackData.trackPoints.size()-1)
            {   writeText(" </trkseg>\r\n <trkseg>\r\n");  }
            
            //point
            writeText( "   <trkpt lat=\"" + TrackFormat.formatFixed(loc.latitude, 8) + 
                          "\" lon=\"" + TrackFormat.formatFixed(loc.longitude,8) + "\">" +
                          "<ele>" + TrackFormat.formatFixed(loc.altitude, 3) + "</ele>" + 
                          "<time>" + TrackFormat.formatDateTime(new Date(loc.time), 8, false) + "</time>" +
                          "</trkpt>\r\n" );                        
        }
        
        //write footer
        writeText(" </trkseg>\r\n");  //close last segment
        // The one closing trkseg above always balances the segment that is still open, however
        // many breaks were written.
        writeText("</trk>\r\n");
        writeText("</gpx>\r\n");        
        
        //show confirmation
        Alerts.show("Track Exported!", "Saved " + 
                    TrackData.trackPoints.size() + " trackpoints to " + fileName,
                    (byte) 2, 0);
    }
    
    
    
    /**
     * Export sketches to GPX track, one trkseg per sketch
     */
    private void exportGpxSketches()
    {        
        //write xml        
        if(AppState.utf8Enabled  && AppState.utf8Supported)
        {   writeText("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n");            }
        else
        {   writeText("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>\r\n");            }

        //write header
        writeText("<gpx version=\"1.1\" creator=\"TMJ-Mobile " + AppState.version + " (www.mapmaker.example)\" " + 
                  "xmlns=\"http://www.topografix.com/GPX/1/1\" " + 
                  "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
                  "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\r\n");
        
        //write trackheader
        writeText("<trk>\r\n");
                          
        
        //write data
        float[]    sketch;
        // Each sketch is a float array whose points start at index 5 as lat/lon/alt triples, so a
        // length of 11 gives two points, at 5 and 8.
        int        nextSketch, nextPoint;
        int        points = 0;
        for(nextSketch = 0; nextSketch < TrackData.sketches.size(); nextSketch++)
        { 
            //get sketch
            sketch = (float[]) TrackData.sketches.elementAt(nextSketch);            
            // Every sketch gets its own trkseg, even one with no points.
            writeText( " <trkseg>\r\n" );
            
            //write points, stored as lat/lon/alt triples from index 5
            for(nextPoint = 5; nextPoint < sketch.length; nextPoint+=3, points++)
            {        
                //point line
                writeText( "   <trkpt lat=\"" + TrackFormat.formatFixed(sketch[nextPoint],   8) + 
                               "\" lon=\"" + TrackFormat.formatFixed(sketch[nextPoint+1], 8) + "\">" +
                                  "<ele>" + TrackFormat.formatFixed(sketch[nextPoint+2], 3) + "</ele>" + 
                                            "</trkpt>\r\n" );                        
            
            }
            writeText( " </trkseg>\r\n" );
        }
        
        //write footer
        writeText("</trk>\r\n");
        // Sketch points have no time element, unlike exportGpxTrack.
        writeText("</gpx>\r\n");        
        
        //show confirmation
        Alerts.show("Track Exported!", "Saved " + 
                    points + " points to " + fileName,
                    (byte) 2, 0);
    }
    
    
    
    
    /**
     * Export whole track as KML to file
     */
    private void exportKmlTrack()
    {        
        //write xml
        if(AppState.utf8Enabled  && AppState.utf8Supported)
        {   writeText("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");            }
        else
        {   writeText("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");            }

        // The whole track is written as one LineString; section breaks are not kept in KML.
        writeText("<kml xmlns=\"http://earth.google.com/kml/2.0\">\r\n");
        writeText(" <Placemark>\r\n");
        writeText("  <Style>\r\n");
        writeText("   <LineStyle>\r\n");
        writeText("    <color>FFBBBBBB</color>\r\n");
        writeText("    <width>2</width>\r\n");
        writeText("   </LineStyle>\r\n");
        writeText("   <PolyStyle>\r\n");
        writeText("    <color>7F808080</color>\r\n");
        writeText("   </PolyStyle>\r\n");
        writeText("  </Style>\r\n");
        writeText("  <LineString>\r\n");
        writeText("   <extrude>1</extrude>\r\n");
        writeText("   <tessellate>1</tessellate>\r\n");
        writeText("   <altitudeMode>absolute</altitudeMode>\r\n");
        writeText("   <coordinates>\r\n    ");
                           
        //write data
        GeoLocation loc;
        // KML coordinates are ordered lon,lat,alt and separated by spaces.
        for(int i = 0; i < TrackData.trackPoints.size(); i++)
        { 
            loc = (GeoLocation) TrackData.trackPoints.elementAt(i);                        
            
            //point line
            writeText( TrackFormat.formatFixed(loc.longitude, 8) + "," +
                       TrackFormat.formatFixed(loc.latitude,  8) + "," +
                       TrackFormat.formatFixed(loc.altitude, 3) + " ");
        }
        
        //write footer
        writeText("\r\n   </coordinates>\r\n");
        writeText("  </LineString>\r\n");
        writeText(" </Placemark>\r\n");
        writeText("</kml>\r\n");        
        
        
        //show confirmation
        Alerts.show("Track Exported!", "Saved " + 
                    TrackData.trackPoints.size() + " trackpoints to " + fileName,
                    (byte) 2, 0);
    }
    
    
    
    ///////////////////////////////////////////////////////////////////////////////////////
    // UTILITIES
    
    
    
    /**
     * Escape special characters in text to be used in XML content 
     * using standard entities.
     *
     * <table border='1' cellpadding='2' cellspacing='0'>
     * <tr><td><i>Character</i></td><td><i>Escaped</i></td></tr>
     * <tr><td>&lt;</td><td>&amp;lt;</td></tr>
     * <tr><td>&gt;</td><td>&amp;gt;</td></tr>
     * <tr><td>&amp;</td><td>&amp;amp;</td></tr>
     * <tr><td>"</td><td>&amp;quot;</td></tr>
     * <tr><td>'</td><td>&amp;apos;</td></tr>
     * <tr><td>> U+007F</td><td>&amp;#[Unicode Dec No.];</td></tr>
     * </table>
     */
    private static String xmlEscape (String input)
    {
        //check for null
        if(input == null  || input.length() == 0)
        {   return "";      }
        
        char current;
        StringBuffer stringBuffer = new StringBuffer();
        
        for(int i = 0; i < input.length(); i++)
        {
            current = input.charAt(i);
            // Characters above 0x7F become decimal references, so 'é' (233) becomes "&#233;"; null
            // or empty input gives "".
            if (current == '"') 
            { stringBuffer.append("&quot;"); }
            else if (current == '\'')
            { stringBuffer.append("&apos;"); }
            else if (current == '<') 
            { stringBuffer.append("&lt;"); }
            else if (current == '>') 
            { stringBuffer.append("&gt;"); }
            else if (current == '&') 
            { stringBuffer.append("&amp;"); }    //must be lowercase
            else if (current > 0x7F) 
            { stringBuffer.append("&#" + Integer.toString( current ) + ";"); }
            else 
            { stringBuffer.append( current ); }
        }
        
        // Each UTF-16 unit is escaped on its own.
        return stringBuffer.toString();
    }    
}
