/*
 * Performs one HTTP or HTTPS request on its own thread, started by the constructor, and acts on
 * the pipe-separated reply. Request types 1 to 3 get a built-in address rewritten by
 * AppState.serverUrlFor; any other type uses the data string as the full address. run counts
 * requests, bytes, replies and errors in TrackData, reads the body into a RecordBuffer, and for
 * types 1 and 2 turns an M reply into an alert or a C|5 reply into stored login settings.
 * Connection failures are logged and shown through reportError.
 */
package ralvaria;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.io.InputConnection;

/*
 * Server replies handled:
 * M|Title|Message|Status
 * C|5|Username|DeviceCode|DevicePassword|Device
 */

public final class WebRequestThread implements Runnable {
    private Alerts owner;
    /**
     * Chooses HttpsConnection or HttpConnection casts; it is set from the constructor's encrypt
     * flag, independent of the address.
     */
    private boolean secure=false;
    /**
     * Selects the base address, whether a bad status is shown to the user (type 2), and whether
     * the reply is parsed (types 1 and 2).
     */
    private byte requestType;
    
    private String url;
    
    private Thread thread = null;
    
    // Connects to web server to send data.
    public WebRequestThread(Alerts own,int key,String data,boolean encrypt) {
        owner=own;
        // Assigned first so that for any type other than 1 to 3 the data itself is the address.
        url=data;
        secure=encrypt;
        requestType=(byte)key;
        if (key==1) {
            url="https://www.routelog.example/store079.php?"+url;
        } else if (key==2) {
            url="http://www.routelog.example/connectiontest.php5?"+url;
        } else if (key==3) {
            url="https://www.routelog.example/storetest.php5?"+url;
        }
        if (key>=1 && key<=3) {
            url=AppState.serverUrlFor(url);
        }
        // Started last, after every field run reads has been set.
        thread = new Thread(this);
        thread.start();
    }
    
    public final void run() {
        ContentConnection conn=null;
        InputConnection inp=null;
        InputStream in=null;
        int responseCode=0;
        String responseMessage=null;
        int expectSize = 0;
        try {
            try {
                if (secure) {
                    TrackData.requestCount++;
                    conn=(HttpsConnection)Connector.open(url+WebWorker.emptyValue());
                    inp=(InputConnection)conn;
                    responseCode=((HttpsConnection)conn).getResponseCode();
                    responseMessage=((HttpsConnection)conn).getResponseMessage();
                    // The body is read only for status 200; any other status leaves in null, so
                    // parsing is skipped.
                    if (responseCode==HttpsConnection.HTTP_OK) {
                        // ContentConnection.getLength gives -1 when the length is unknown; the
                        // buffer then starts at 512 bytes.
                        expectSize = (int)((ContentConnection)conn).getLength();
                        in=inp.openInputStream();
                    }
                } else {
                    TrackData.requestCount++;
                    conn=(HttpConnection)Connector.open(url+WebWorker.emptyValue());
                    inp=(InputConnection)conn;
                    responseCode=((HttpConnection)conn).getResponseCode();
                    responseMessage=((HttpConnection)conn).getResponseMessage();
                    if (responseCode==HttpConnection.HTTP_OK) {
                        expectSize = (int)((ContentConnection)conn).getLength();
                        in=inp.openInputStream();
                    }
                }
                // A code of 0 means no status was read because the open failed, which the catch
                // blocks already counted.
                if ((responseCode)!=0&&responseCode!=HttpsConnection.HTTP_OK) {
                    TrackData.errorCount++;
                    AppState.logMessage("Web Response: "+responseCode+" "+responseMessage);
                    if (requestType==2) {
                        if (responseMessage!=null) Alerts.show("Connection Problem","Connection Response code:\n"+responseCode+" "+responseMessage+"\n",(byte)8,0);
                    }
                }
            } catch (SecurityException es) {
                AppState.logMessage("Web Operations Cancelled by User.");
                TrackData.errorCount++;
                AppState.webEnabled=false;
            } catch (Exception e) {
                TrackData.errorCount++;
                reportError(e.toString());
                AppState.logError(e.toString(),"THP1");
            }
            if (in!=null) {
                try {
                    RecordBuffer buff;
                    if (expectSize>0) buff = new RecordBuffer(expectSize);
                    else buff = new RecordBuffer(512);
                    int rstored;
                    // Reads until readFromStream returns a negative count, adding each chunk to
                    // the per-session and total byte counters.
                    while ((rstored=buff.readFromStream(in))>=0) {
                        TrackData.bytesReceived+=rstored;
                        TrackData.totalBytesReceived+=rstored;
                        try {
                            thread.yield();
                        } catch (Exception e) {}
                    }
                    TrackData.responseCount++;
                    RecordBuffer rb=buff;
                    if (requestType==1||requestType==2) {
                        Tokenizer tk;
                        // The body is decoded with the platform default charset and split on '|'.
                        tk = new Tokenizer(new String(rb.getData(),0,rb.getSize()),"|");
                        // Example: "M|Title|Text|1" shows Text under Title as type 2; a missing
                        // fourth field or any value other than "1" gives type 1.
                        if (tk.getFieldCount()>2&&tk.getField(0).equals("M")) {
                            // Show message from server
                            String msgcont=WebWorker.decodeLineBreaks(tk.getField(2));
                            String msgtitle;
                            byte msgtype;
                            if ((tk.getField(3))==null) {
                                msgtitle=tk.getField(1);
                                msgtype=1;
                            } else {
                                msgtitle=tk.getField(1);
                                if (!tk.getField(3).equals("1")) msgtype=1;
                                else msgtype=2;
                            }
                            Alerts.show(msgtitle,msgcont,msgtype,0);
                        } else if (tk.getFieldCount()>5&&tk.getField(0).equals("C")&&tk.getField(1).equals("5")) {
                            // Completed user login
                            if (tk.getField(2)!=null&&tk.getField(2).length()>0) {
                                AppState.userName=tk.getField(2);
                            }
                            if (tk.getField(3)!=null&&tk.getField(3).length()>0) {
                                AppState.deviceCode=tk.getField(3);
                            }
                            if (tk.getField(4)!=null&&tk.getField(4).length()>0) {
                                AppState.password=WebWorker.decodeLineBreaks(tk.getField(4));
                            }
                            // A missing device field is left out of the success message.
                            String dinfo=WebWorker.decodeLineBreaks(tk.getField(5));
                            if (dinfo==null) dinfo="";
                            else dinfo="\nDevice: "+dinfo;
                            Alerts.show("Login Success!","Device details set:\n\nUsername: "+AppState.userName+
                                dinfo+"\nDevice Code: "+AppState.deviceCode+"\n\nSettings Stored.\nUse Menu/Web/Enable Web to activate online functions.",
                                (byte)1,0);
                            // Stores the new login details at once.
                            AppState.saveSettings((OutputStream)null);
                        }
                    }
                } catch (Exception ex) {
                    TrackData.errorCount++;
                    AppState.logError(ex.toString(),"THP2");
                }
            }
        } catch (Throwable t) {
            AppState.logError(t.toString(),"THP");
            reportError(t.toString());
        } finally {
            try {
                if (in!=null) in.close();
            } catch (Exception ex) {}
            try {
                if (conn!=null) conn.close();
            } catch (Exception ex) {}
        }
    }
    
    /**
     * Only the wording differs: it names a secure connection when secure is set.
     */
    private void reportError(String detail) {
        if (secure) Alerts.show("Connection Error","Unable to establish secure connection to TMJ website!\n\n>Error detail:\n"+detail,(byte)8,0);
        else Alerts.show("Connection Error","Unable to establish connection to TMJ website!\n\n>Error detail:\n"+detail,(byte)8,0);
    }
}
