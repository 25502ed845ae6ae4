/*
 * Runs a Bluetooth device inquiry on its own thread, collects each device found with its friendly
 * name, and once one is chosen searches it for a Serial Port Profile service and publishes that
 * service's connection URL. The constructor and restartSearch() each start run(), which resets the
 * results, starts the inquiry and then blocks on this object's monitor until selectDevice() or
 * cancel() calls notify(). The stack's callbacks fill the device list and set the completion flags
 * that callers poll through isInquiryDone() and isSearchDone(). servicesDiscovered() stores its
 * result in the static serviceUrl and selectedSource fields and sets AppState.sourceSelected.
 */
package ralvaria;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public final class BluetoothDiscovery implements Runnable, DiscoveryListener 
{

	private DiscoveryAgent	discoveryAgent;
	/**
	 * deviceDiscovered() fills devices and deviceNames in step, so index i in both refers to the
	 * same device, and deviceCount is the number of filled entries.
	 */
	private Vector 			devices 				= new Vector();
	private String[]		deviceNames				= new String[30];
	private int				deviceCount 			= 0;
	/**
	 * Set by selectDevice() and never reset by run(); servicesDiscovered() uses it to pick the
	 * display name, and -1 makes it fall back to the device address.
	 */
	private int				selectedIndex			= -1;
	private UUID[]			uuids					= new UUID[] { new UUID( 0x1101 ) };	// Serial Port Profile
	/**
	 * Transaction id returned by searchServices(), kept so that restartSearch() can cancel that
	 * search.
	 */
	private int				tranId					= 0;
	private RemoteDevice	device;
	public static String        serviceUrl = "";
	/**
	 * Static so other classes can read the chosen source in "label#url" form; run() clears both
	 * fields at the start of every search.
	 */
	public static String	    selectedSource="";
	
	private boolean			inquiryComplete 	= false;
	/**
	 * The two running flags make a new run() wait until the callbacks for the previous inquiry and
	 * service search have cleared them.
	 */
	private boolean			deviceInquiryRunning= false;
	private boolean			serviceInquiryRunning= false;
	private boolean			searchComplete 		= false;
	private boolean			cancelled			= false;

	
	public BluetoothDiscovery() {
		Thread	t	= new Thread( this );
		t.start(); // start background discovery thread
		
	}
	
	public final void restartSearch()
	{
		// The pending service search is cancelled by its id before the new thread starts, and that
		// thread's run() then waits until the running flags are clear.
		discoveryAgent.cancelServiceSearch(this.tranId);
		Thread	t	= new Thread( this );
		t.start(); // start background discovery thread
	}
	
	public final Vector getDevices()
	{
		return devices;
	}
	
	public final String[] getDeviceNames()
	{
		return deviceNames;
	}
	
	public final int getDeviceCount()
	{
		return this.deviceCount;
	}
	
	public final boolean isInquiryDone()
	{
		return inquiryComplete;
	}

	public final boolean isSearchDone()
	{
		return searchComplete;
	}
	
	public static String getServiceUrl()
	{
		return serviceUrl;
	}

	public final void selectDevice( int device )
	{
		discoveryAgent.cancelInquiry( this );
		// The index must lie within devices; after the inquiry is cancelled, notify() wakes run()
		// so that it goes on to the service search.
		this.device		= (RemoteDevice) devices.elementAt( device );
		this.selectedIndex= device;
		synchronized( this ) { notify(); }
	}
	
	public final void cancel() 
	{
		// The flag is set before notify() so that run() sees it when it wakes and returns without
		// a service search.
		this.cancelled	= true;
		synchronized( this ) { notify(); }
	}
	
	
	public final void run() 
	{
		 // wait until previous searches are finished, if active
		while ( deviceInquiryRunning || serviceInquiryRunning ) {
			// Spins with yield() until inquiryCompleted() and serviceSearchCompleted() have
			// cleared both flags.
			Thread.yield();
		}
		// initialize all class fields as required to eliminate previously cached info
		devices			= null;
		devices			= new Vector();
		deviceNames		= null;
		deviceNames		= new String[20];
		deviceCount		= 0;
		device			= null;

		searchComplete	= false;
		cancelled		= false;
		inquiryComplete	= false;
        serviceUrl="";
        selectedSource="";
		try {
			// get local BT device
			LocalDevice		localDevice		= LocalDevice.getLocalDevice();
			discoveryAgent		= localDevice.getDiscoveryAgent();
			
			AppState.log(	"BT Device '" +
						localDevice.getFriendlyName() + "', Mac: " +
						localDevice.getBluetoothAddress()  );
			
			// begin BT device discovery for devices in range
			deviceInquiryRunning = true;
			// GIAC finds devices in general discoverable mode; each one is reported to
			// deviceDiscovered().
			discoveryAgent.startInquiry( DiscoveryAgent.GIAC, this );
			
			// deviceDiscovered()  will be invoked asynchronously with each new BT device
			// found, and wait here for selectDevice() or cancel() ....
			synchronized( this ) { 
				try {
					// wait() releases the monitor until notify() is called from selectDevice() or
					// cancel(); any exception is swallowed, and control falls through to the
					// cancelled check.
					this.wait();
				} catch (Exception e2) {}
			}
			if ( cancelled ) {
				return;
			}
			// rest of this is now executed asynchronously after user Selects a device
			
			serviceInquiryRunning = true;
			// A null attribute set asks only for the default attributes.
			this.tranId = discoveryAgent.searchServices( 	null,
														 	uuids,
														 	device,
														 	this );
			// results arrive via servicesDiscovered() and serviceSearchCompleted()
			return;
			
		} catch ( Exception e ) {
			AppState.logError( e.toString(), "BTR" );
		}
	}
	
	
	public final void deviceDiscovered( 	RemoteDevice device,
											DeviceClass deviceClass ) 
	{
		try {
			// The name is stored at the current count before the count is incremented, so devices
			// stays aligned with it; if getFriendlyName throws, neither list changes.
			deviceNames[deviceCount]	= device.getFriendlyName( false );// false = don't query the device again if the name is known
			AppState.log( 	deviceCount + " : " + deviceNames[deviceCount] );
			deviceCount++;
			devices.addElement(device);

		} catch ( Exception e ) {
			AppState.logError( e.toString(), "BTDD" );
		}
	}
	
	public final void servicesDiscovered( int transId, ServiceRecord[] servRecord ) 
	{
		// Only the first record is used; 0 requests no authentication or encryption, and the
		// master flag comes from AppState.
		serviceUrl	= servRecord[0].getConnectionURL(
							0,
							AppState.btMustBeMaster );
		// Any '#' in the label becomes '%' so that '#' stays the separator: for example, a device
		// named "GPS#2" gives "GPS%2#" followed by the URL.
		if (selectedIndex>=0 && deviceNames[selectedIndex] != null) {
			selectedSource = deviceNames[selectedIndex].replace('#','%') + "#" + serviceUrl;

		}else
		{
			selectedSource = device.getBluetoothAddress().replace('#','%') + "#" + serviceUrl;
		}
		AppState.sourceSelected=true;
		AppState.log( "url: " + serviceUrl );
	}
	
	public final void serviceSearchCompleted( int transID, int respCode ) 
	{
		AppState.log(  "serviceSearchCompleted" );
		// Clearing this flag also releases a run() waiting in its yield loop.
		serviceInquiryRunning = false;
		searchComplete	= true;
	}
	
	public final void inquiryCompleted( int discType ) 
	{
		AppState.log(  "inquiryCompleted" );
		deviceInquiryRunning= false;
		inquiryComplete 	= true;
	}
	
}
