package ralvaria;

import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * Bluetooth GPS search: lists the devices DeviceScanner finds, searches the chosen one for its
 * serial port service and lists that. Choosing the service sets gpsRequested, so the canvas run
 * loop connects a BluetoothGpsReader to DeviceScanner.selectedDeviceUrl.
 */
public final class GpsSearchScreen implements CommandListener, Runnable {

  private MIDlet midlet;
  private JourneyCanvas canvas;
  private DeviceScanner scanner;

  private List list;
  private Command cancelCommand;
  private Command searchCommand;

  // 0 listing devices, 1 searching the chosen device, 2 service listed, 3 no service found
  private int stage = 0;
  private boolean running = true;

  /** Shows the list and starts the search at once. */
  public GpsSearchScreen(MIDlet midlet, JourneyCanvas canvas) {
    this.midlet = midlet;
    this.canvas = canvas;
    list = new List("Searching for BT-GPS...", List.IMPLICIT);
    cancelCommand = new Command("Cancel", Command.BACK, 0);
    searchCommand = new Command("Search Again", Command.SCREEN, 1);
    list.addCommand(cancelCommand);
    list.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(list);
    scanner = new DeviceScanner();
    new Thread(this).start();
  }

  /** Adds the devices and the service to the list as the scanner finds them. */
  public final void run() {
    while (running) {
      synchronized (this) {
        if (stage == 0) {
          // A restarted search counts from 0 again.
          if (list.size() > scanner.getDeviceCount()) list.deleteAll();
          while (list.size() < scanner.getDeviceCount()) {
            String name = scanner.getDeviceNames()[list.size()];
            // A device whose name was not read is listed by its address, as DeviceScanner stores it.
            list.append(name != null ? name
                : ((RemoteDevice) scanner.getDiscoveredDevices().elementAt(list.size())).getBluetoothAddress(), null);
          }
          if (scanner.isInquiryDone()) list.setTitle("Select GPS Device");
        } else if (stage == 1 && scanner.isSearchDone()) {
          if (DeviceScanner.serviceUrl.length() > 0) {
            list.append(DeviceScanner.serviceUrl, null);
            list.setTitle("Select GPS Service");
            stage = 2;
          } else {
            list.setTitle("No GPS Service Found");
            list.addCommand(searchCommand);
            stage = 3;
          }
        }
      }
      try {
        Thread.sleep(500);
      } catch (Exception e) {
      }
    }
  }

  public final synchronized void commandAction(Command command, Displayable screen) {
    if (command == cancelCommand) {
      if (stage == 0) scanner.cancel();
      close();
    } else if (command == searchCommand) {
      list.removeCommand(searchCommand);
      list.setTitle("Searching for BT-GPS...");
      stage = 0;
      scanner.restartSearch();
    } else if (command == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
      if (stage == 0) {
        stage = 1;
        scanner.selectDevice(list.getSelectedIndex());
        list.deleteAll();
        list.setTitle("Searching Services...");
      } else if (stage == 2) {
        // selectedDeviceUrl (NAME#URL) was set when the service was found.
        Settings.gpsRequested = true;
        close();
      }
    }
  }

  private void close() {
    running = false;
    Display.getDisplay(midlet).setCurrent(canvas);
  }
}
