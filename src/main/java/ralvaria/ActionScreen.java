package ralvaria;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * File and folder chooser. It browses the file system roots and folders; choosing a file (imports,
 * map file, replay file) or a folder (exports, folder settings) runs the action of its code.
 * Codes: 1 import waypoints (OZI), 2 import route (OZI), 3 export waypoints (OZI), 4 export route
 * (OZI), 5 open map file, 6 export track (GPX), 7 track (KML), 8 track (OZI), 9 import route
 * (CSV), 10 log folder, 11 export track (CSV), 12 import track (CSV), 13 import track (OZI),
 * 14 import vector map, 15 export waypoints (OSM), 16 waypoints (GPX), 17 export route (CSV),
 * 18 export event log, 19 replay log file, 20 tile server URL folder, 21 map cache folder, 22 save
 * settings, 23 load settings, 24 export track summary.
 */
public final class ActionScreen implements CommandListener, Runnable {

  // FileTransferTask operation of each code, 0 where the code runs no file transfer.
  private static final byte[] OPERATIONS = {0, 1, 2, 3, 4, 0, 6, 7, 8, 9, 0, 10, 11, 12, 13,
    14, 15, 16, 17, 0, 0, 0, 18, 19, 20};

  // Name of the file each export code writes into the chosen folder.
  private static final String[] FILE_NAMES = {null, null, null, "TMJ Waypoints.wpt",
    "TMJ Route.rte", null, "TMJ Track.gpx", "TMJ Track.kml", "TMJ Track.plt", null, null,
    "TMJ Track.csv", null, null, null, "TMJ Waypoints.osm", "TMJ Waypoints.gpx", "TMJ Route.csv",
    "TMJ Event Log.txt", null, null, null, "TMJ Settings.bak", null, "TMJ Track Summary.txt"};

  private MIDlet midlet;
  private JourneyCanvas canvas;
  private Displayable previousScreen;

  private List list;
  private Command backCommand;
  private Command selectCommand;

  private int actionCode;
  private int groupIndex;  // waypoint group of the waypoint imports and exports
  private boolean folderChoice;  // true when the code chooses a folder, not a file
  private String folder = null;  // URL of the folder shown, null for the roots

  /** The value is the setting's current folder, where browsing starts. */
  public ActionScreen(MIDlet midlet, JourneyCanvas canvas, int code, String value) {
    this(midlet, canvas, code, 0);
    if (value != null && value.startsWith("file:///") && value.endsWith("/")) {
      folder = value;
    }
  }

  /** The value is the waypoint group, -1 for the active groups. */
  public ActionScreen(MIDlet midlet, JourneyCanvas canvas, int code, int value) {
    this.midlet = midlet;
    this.canvas = canvas;
    actionCode = code;
    groupIndex = value;
    folderChoice = FILE_NAMES[code] != null || code == 10 || code == 20 || code == 21;
  }

  protected final void show() {
    previousScreen = Display.getDisplay(midlet).getCurrent();
    list = new List(folderChoice ? "Select Folder" : "Select File", List.IMPLICIT);
    backCommand = new Command("Back", Command.BACK, 0);
    list.addCommand(backCommand);
    if (folderChoice) {
      selectCommand = new Command(FILE_NAMES[actionCode] != null ? "Save Here" : "Select", Command.OK, 1);
      list.addCommand(selectCommand);
    }
    list.setCommandListener(this);
    Display.getDisplay(midlet).setCurrent(list);
    new Thread(this).start();
  }

  /** Lists the roots or the folder shown; a folder chooser lists folders only. */
  public final void run() {
    FileConnection fc = null;
    try {
      Enumeration entries;
      if (folder == null) {
        entries = FileSystemRegistry.listRoots();
      } else {
        fc = (FileConnection) Connector.open(folder, Connector.READ);
        entries = fc.list();
      }
      list.deleteAll();
      if (folder != null) list.append("..", null);
      while (entries.hasMoreElements()) {
        String name = (String) entries.nextElement();
        if (!folderChoice || name.endsWith("/")) list.append(name, null);
      }
      if (fc != null) fc.close();
      list.setTitle(folder == null ? (folderChoice ? "Select Folder" : "Select File") : folder.substring(8));
    } catch (Exception e) {
      if (fc != null) {
        try {
          fc.close();
        } catch (Exception ce) {
        }
      }
      Settings.logError(e.toString(), "AS");
      // A folder that cannot be listed falls back to the roots.
      if (folder != null) {
        folder = null;
        run();
      }
    }
  }

  public final void commandAction(Command command, Displayable screen) {
    if (command == backCommand) {
      Display.getDisplay(midlet).setCurrent(previousScreen);
    } else if (command == selectCommand) {
      if (folder != null) choose(folder);
    } else if (command == List.SELECT_COMMAND && list.getSelectedIndex() >= 0) {
      String name = list.getString(list.getSelectedIndex());
      if (name.equals("..")) {
        // "file:///a/b/" goes up to "file:///a/"; a root goes up to the list of roots.
        String path = folder.substring(8, folder.length() - 1);
        folder = path.lastIndexOf('/') < 0 ? null : "file:///" + path.substring(0, path.lastIndexOf('/') + 1);
        new Thread(this).start();
      } else if (name.endsWith("/")) {
        folder = (folder == null ? "file:///" : folder) + name;
        new Thread(this).start();
      } else if (!folderChoice) {
        choose(folder + name);
      }
    }
  }

  /** Runs the action of the code on the chosen file or folder, then returns. */
  private void choose(String url) {
    if (OPERATIONS[actionCode] > 0) {
      if (FILE_NAMES[actionCode] != null) url = url + FILE_NAMES[actionCode];
      new FileTransferTask(url, OPERATIONS[actionCode], groupIndex);
    } else if (actionCode == 5) {
      canvas.openMapFile(url);
    } else if (actionCode == 19) {
      // Stored as NAME#URL, as the device search does; the reader opens the part after '#'.
      DeviceScanner.selectedDeviceUrl = url.substring(url.lastIndexOf('/') + 1).replace('#', '%') + "#" + url;
      Settings.gpsRequested = true;
    } else if (actionCode == 10) {
      Settings.logFolder = url;
    } else if (actionCode == 20) {
      Settings.tileServerUrl = url;
    } else if (actionCode == 21) {
      Settings.tileCacheFolder = url;
    }
    Settings.settingsDirty = true;
    Display.getDisplay(midlet).setCurrent(previousScreen);
  }
}
