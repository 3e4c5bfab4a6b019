package ralvaria;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Runs a Bluetooth inquiry on its own thread, blocks until the caller picks a device with
 * selectDevice or calls cancel, then searches that device for the service UUID. Results are
 * published through the static serviceUrl and selectedDeviceUrl.
 */
public final class DeviceScanner implements Runnable, DiscoveryListener {

  private DiscoveryAgent agent;
  private Vector discoveredDevices = new Vector();
  private String[] deviceNames = new String[30];
  private int deviceCount = 0;
  private int selectedIndex = -1;
  private UUID[] serviceUuids;
  private int serviceSearchId = 0;
  private RemoteDevice selectedDevice;
  public static String serviceUrl = "";
  public static String selectedDeviceUrl = "";
  private boolean inquiryDone = false;
  private boolean inquiring = false;
  private boolean searching = false;
  private boolean searchDone = false;
  private boolean cancelled = false;

  /** Creates a new instance of DeviceScanner */
  public DeviceScanner() {
    int[] attrIds = new int[]{0x4321};
    // 0x1101 is the Serial Port Profile short UUID.
    serviceUuids = new UUID[]{new UUID(0x1101)};
    Thread dst2 = new Thread(this);
	dst2.start();
  }

  public final void restartSearch() {
      // The new thread busy-waits in run until the inquiring and searching flags clear, so the old
      // search must be cancelled first.
      agent.cancelServiceSearch(serviceSearchId);
	Thread ds = new Thread(this);
	ds.start();
  }

  public final Vector getDiscoveredDevices() {
    return this.discoveredDevices;
  }

  public final String[] getDeviceNames() {
    return this.deviceNames;
  }

  public final int getDeviceCount() {
    return this.deviceCount;
  }

  public final boolean isInquiryDone() {
    return this.inquiryDone;
  }

  public final boolean isSearchDone() {
    return this.searchDone;
  }

  public static String getServiceUrl() {
    return serviceUrl;
  }

  public final void selectDevice(int selectedIndex) {
    // The inquiry is stopped before the waiting thread is woken, so no further devices are added
    // while the selection is used.
    agent.cancelInquiry(this);
    this.selectedDevice = (RemoteDevice)discoveredDevices.elementAt(selectedIndex);
    this.selectedIndex = selectedIndex;
	synchronized(this){
		notify();
	}
  }

  public final void cancel() {
    // The inquiry is stopped too, so a new search can start its own at once.
    if (agent != null) agent.cancelInquiry(this);
	cancelled = true;
	synchronized(this){
		notify();
	}
  }

  // Runnable.run - run a device inquiry, wait for a device to be selected, then search its services
  public final void run() {
	  // Wait for a running inquiry or service search to finish first
	  while (inquiring || searching) {
		  Thread.yield(); 
	  }
	  // New objects are created, so callers still holding the old Vector or array keep the
	  // previous results.
	  discoveredDevices = null;
	  discoveredDevices = new Vector();
	  deviceNames = null;
	  deviceNames = new String[20];
	  deviceCount = 0;
	  selectedDevice = null;
	  searchDone = false;
	  inquiryDone = false;
	  cancelled = false;
	  serviceUrl = "";
	  selectedDeviceUrl = "";
	  try {
		  LocalDevice device = LocalDevice.getLocalDevice();

		  agent = device.getDiscoveryAgent();


	Settings.logMessage("BT Device '" + device.getFriendlyName() + "', Mac: " +
							  device.getBluetoothAddress());
		  inquiring = true;
		  agent.startInquiry(DiscoveryAgent.GIAC, this);
		  try {
			  synchronized(this){
					// Only selectDevice or cancel release this wait. inquiryCompleted does not
					// notify, so the thread stays here after the inquiry ends until the user
					// chooses.
					this.wait();
				}
		  } catch (Exception e) {}
		  // After cancel this run returns here; the next run clears the flag above.
		  if (cancelled){
			  return;
		  }
		  searching = true;
		  serviceSearchId = agent.searchServices(null, serviceUuids, selectedDevice, this);

	  } catch (Exception e) {
		  // An inquiry or search that failed to start will not report its end, so a later run
		  // does not wait for it.
		  inquiring = false;
		  searching = false;
		  Settings.logError (e.toString(), "BTR");
	  }


  }


  /**
   * Called when an inquiry result occurs.
   * Records the device and its name.
   */
  public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
    try{
	// If getFriendlyName throws, neither the name nor the device is stored, so deviceNames and
	// discoveredDevices keep the same indexes.
	deviceNames[deviceCount] = remoteDevice.getFriendlyName(false);
	Settings.logMessage(deviceCount + " : " + deviceNames[deviceCount]);
	++deviceCount;
    discoveredDevices.addElement(remoteDevice);
    } catch (Exception e) {
		Settings.logError (e.toString(), "BTDD");
	}
  }

  /**
   * Called when a service is found. Stores the connection URL
   * of the first service record.
   */
  public final void servicesDiscovered(int transid, ServiceRecord[] servRecord) {
    // Only the first record is used. Security argument 0 is
    // ServiceRecord.NOAUTHENTICATE_NOENCRYPT.
    serviceUrl = servRecord[0].getConnectionURL(0, Settings.mustBeMaster);
    if (selectedIndex >= 0 && deviceNames[selectedIndex] != null) {
      // The hash separates the name from the URL, so it is replaced in the name
      selectedDeviceUrl = deviceNames[selectedIndex].replace('#','%') +"#"+ serviceUrl;
    } else {
      // A device whose name was not read is stored under its address.
      selectedDeviceUrl = selectedDevice.getBluetoothAddress() +"#"+ serviceUrl;
    }
    Settings.serviceFound = true;
    Settings.logMessage("url: " + serviceUrl);
  }

  /**
   * Called when the service search is completed
   */
  public final void serviceSearchCompleted(int transid, int respCode) {
	  Settings.logMessage("serviceSearchCompleted");
	  // Clearing this releases a run() that is spinning in restartSearch.
	  searching = false;
	  searchDone = true;
  }

  /**
   * Called when the device inquiry is completed
   */
  public final void inquiryCompleted(int discType) {
	  Settings.logMessage("inquiryCompleted");
	  inquiring = false;
	  inquiryDone = true;
  }
}
