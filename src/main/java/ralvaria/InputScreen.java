package ralvaria;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Text input screen displayed to the end-user.
 */
public final class InputScreen implements CommandListener {
    /**
     * Command canvas used to provide most input and output.
     */
    private JourneyCanvas canvas;

    // Save overall previous screen for Back command to know where to return.
    private Displayable previousScreen;

    // Owning MIDlet.
    private MIDlet midlet;

    private Command backCommand;
    private Command okCommand;

    /**
     * Display object for text input.
     */
    private TextBox textBox;

    // SMS number (first SMS screen) or message text (second SMS screen).
    private String smsNumber = null;

    // Waypoint being edited across chained prompts.
    private Waypoint2 waypoint = null;

    // Kind of input requested.
    private int inputType;

    // index of selected item to save input to.
    private int itemIndex;

    /**
     * Constructor for the given input type, working on the item at the given index.
     */
    public InputScreen(MIDlet mlet, JourneyCanvas cmdCanvas, int type, int index) {
        canvas = cmdCanvas;
        midlet = mlet;
        inputType = type;
        itemIndex = index;
        previousScreen = Display.getDisplay(midlet).getCurrent(); // Save what was shown.

        String title = "Input:";  // Assign default prompt.
        String text = "";
        String okLabel = "OK"; // Assign default prompt.
        String backLabel = "Cancel";

        // Number of allowed characters; expanded as needed if length is
        // not known beforehand.
        int length = 30;

        // Input constraints for the text box.
        int style = TextField.INITIAL_CAPS_WORD;
        // These four types share one name prompt. On OK, splitLines turns the first line into the
        // name and the rest into the description.
        if (inputType == 1 || inputType == 5 || inputType == 6 || inputType == 15) {
            style = TextField.INITIAL_CAPS_WORD;
            title = "New Waypoint Name:";
        } else if (inputType == 2) {  // Modify waypoint name; old one is shown.
            style = TextField.INITIAL_CAPS_WORD;
            title = "Edit Waypoint Name:";
            text = ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).label;
            // The box must hold the current label. A 40-character label gives room for 42.
            length = Math.max(30, text.length() + 2);
        } else if (inputType == 16) {  // Modify waypoint description.
            style = TextField.ANY;
            waypoint = (Waypoint2) TrackStore.waypoints.elementAt(itemIndex);
            title = "Edit Desc: " + waypoint.label;
            if (waypoint.link == null) {
                text = "";
            } else if (waypoint.link.endsWith("\u00A0")) {
                text = waypoint.link.substring(0, waypoint.link.length() - 1);
            } else {
                text = waypoint.link;
            }
            if (text == null) {
                text = "";
            }
            // TextBox rejects initial text longer than its maximum size, so an existing
            // description longer than 2048 characters raises the limit.
            length = Math.max(2048, text.length());
        } else if (inputType == 3) {  // Modify waypoint latitude
            style = TextField.ANY;
            title = "Edit Latitude (\u00B0N):";
            text = Formatter.formatCoordinate(
                    ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.latitude, null, true);
        } else if (inputType == 4) {  // Modify waypoint longitude
            style = TextField.ANY;
            title = "Edit Longitude (\u00B0E):";
            text = Formatter.formatCoordinate(
                    ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.longitude, null, true);
        } else if (inputType == 18) {  // Modify waypoint altitude
            style = TextField.ANY;
            if (Settings.altitudeUnit == 0) { // Units are meters
                title = "Edit Altitude (m):";
                text = Formatter.formatNumber(
                        ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.altitude, 1);
            } else { // Feet
                title = "Edit Altitude (ft):";
                // Altitude is stored in meters and shown in feet. For example, 100 m shows as 328
                // ft.
                text = Formatter.formatNumber(
                        ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.altitude / .3048D, 0);
            }
        } else if (inputType == 19) {  // Magnetic variation change.
            style = TextField.ANY;
            title = "Local Magnetic Variation:";
            text = Formatter.formatCoordinate(Settings.magneticVariation, null, true);
        } else if (inputType == 7) { // Switch route
            style = TextField.NUMERIC;
            title = "TMJ Route ID:";
        } else if (inputType == 9) { // Search input
            style = TextField.ANY;
            // A negative index selects the map index search instead of the waypoint search.
            if (index < 0) {
                title = "Search Map Index";
            } else {
                title = "Search Waypoints:";
            }
            okLabel = "Search";
        } else if (inputType == 10) { // Manual input for connection string
            style = TextField.ANY;
            title = "Connection String:";
            okLabel = "Connect";
        } else if (inputType == 17) { // Geocoding query box
            style = TextField.ANY;
            title = "Find Place:";
            okLabel = "Lookup";
            // Only index 1 prefills the query with TrackStore.lastPlaceQuery.
            if (index == 1) {
                text = TrackStore.lastPlaceQuery;
            }
            length = 200;
        } else if (inputType == 20) { // Unlock code input
            style = TextField.ANY;
            title = "Enter Unlock Code:";
            okLabel = "Register";
            length = 20;
        }

        textBox = new TextBox(title, text, length, style);
        backCommand = new Command(backLabel, Command.BACK, 0);
        okCommand = new Command(okLabel, Command.OK, 1);
    }

    /**
     * Input constructor for the chained latitude, longitude and name prompts of a waypoint.
     */
    public InputScreen(MIDlet mlet, JourneyCanvas cmdCanvas, Displayable previous, int type,
                       Waypoint2 way, int index) {
        canvas = cmdCanvas;
        midlet = mlet;
        // The type argument is not used. This constructor always builds type 14, and itemIndex
        // picks the step: 0 latitude, 1 longitude, 2 name.
        inputType = 14;
        itemIndex = index;
        waypoint = way;
        if (previous == null) {
            previousScreen = Display.getDisplay(midlet).getCurrent(); // Save what was shown.
        } else { // Use upstream screen instead of current.
            previousScreen = previous;
        }

        String title = "Input:";  // Assign default prompt.
        String okLabel = "OK"; // Assign default prompt.
        String text = "";
        String backLabel = "Cancel";

        int style = TextField.INITIAL_CAPS_WORD;
        if (inputType == 14 && itemIndex == 2) {  // Edit name field
            style = TextField.INITIAL_CAPS_WORD;
            title = "Edit Waypoint Name:";
            okLabel = "Save";
        } else if (inputType == 14 && itemIndex == 0) {  // Edit latitude field
            style = TextField.ANY;
            title = "Edit Latitude (\u00B0N):";
            okLabel = "Next";
        } else if (inputType == 14 && itemIndex == 1) {  // Edit longitude field
            style = TextField.ANY;
            title = "Edit Longitude (\u00B0E):";
            okLabel = "Next";
        }

        textBox = new TextBox(title, text, 200, style);
        backCommand = new Command(backLabel, Command.BACK, 0);
        okCommand = new Command(okLabel, Command.OK, 1);
    }

    /**
     * Connection-string input with the given title and initial value.
     */
    public InputScreen(MIDlet mlet, JourneyCanvas cmdCanvas, int type, String title, String value) {
        canvas = cmdCanvas;
        midlet = mlet;
        // Always type 10, so the box is non-predictive and holds up to 200 characters.
        inputType = 10;
        previousScreen = Display.getDisplay(midlet).getCurrent(); // Save what was shown.

        String okLabel = "OK"; // Assign default prompt.
        String backLabel = "Cancel";

        // Number of allowed characters; expanded as needed if length is
        // not known beforehand.
        int length = 50;

        // Input constraints for the text box.
        int style = TextField.INITIAL_CAPS_WORD;
        if (inputType == 1) {
            length = 200;
            style = TextField.INITIAL_CAPS_WORD;
        } else if (inputType == 10) {
            style = TextField.NON_PREDICTIVE;
            length = 200;
        } else if (inputType == 8) { // Read-only page. Do not show OK button.
            length = 2048;
            style = TextField.UNEDITABLE;
            backLabel = "OK";
        }

        // TextBox throws IllegalArgumentException if value is longer than length.
        textBox = new TextBox(title, value, length, style);
        backCommand = new Command(backLabel, Command.BACK, 0);

        // Some input boxes should not be able to be changed via OK and should only be dismissed.
        if (inputType != 8) {
            okCommand = new Command(okLabel, Command.OK, 1);
        }
    }

    /**
     * SMS constructor. The first screen (type 11) takes the message text, the second
     * (type 12) takes the number to send it to.
     * Previous screen may be a sub-screen of real previous screen.
     *
     * @param smsContext for type 11 the default SMS number (null for none);
     *                   for type 12 the message text to send.
     */
    public InputScreen(MIDlet mlet, JourneyCanvas cmdCanvas, Displayable previous, int type,
                       String title, String value, String smsContext) {
        canvas = cmdCanvas;
        midlet = mlet;
        inputType = type;
        if (previous == null) {
            previousScreen = Display.getDisplay(midlet).getCurrent(); // Save what was shown.
        } else { // Use upstream screen instead of current.
            previousScreen = previous;
        }

        String okLabel = "OK"; // Assign default prompt.
        String backLabel = "Cancel";
        // Number of allowed characters.
        int length = 50;
        int style = TextField.INITIAL_CAPS_WORD;

        // For type 11, smsContext is the number used to prefill the next screen. For type 12, it
        // is the message text, held until Send.
        if (inputType == 11) { // Message text screen.
            okLabel = "Next";
            // 160 is the character limit of a single SMS.
            length = 160;
            style = TextField.ANY;
            if (smsContext == null) {
                smsNumber = "";
            } else {
                smsNumber = smsContext;
            }
        } else if (inputType == 12) { // Phone number screen.
            okLabel = "Send";
            length = 160;
            style = TextField.PHONENUMBER;
            smsNumber = smsContext;
        }

        textBox = new TextBox(title, value, length, style);
        backCommand = new Command(backLabel, Command.BACK, 0);
        okCommand = new Command(okLabel, Command.OK, 1);
    }

    protected final void show() {
        // Read-only pages only get the dismiss command.
        if (inputType == 8) {
            textBox.addCommand(backCommand);
        } else {
            textBox.addCommand(okCommand);
            textBox.addCommand(backCommand);
        }
        textBox.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(textBox);
    }

    /**
     * Splits a string into two parts at its first line break.  Blank input causes the
     * default text to be assigned.
     *
     * @param in input string to split
     * @return array where index zero is first line and index 1 is the rest (or null if
     * there is no second line).
     */
    private String[] splitLines(final String in) {
        String[] out = {null, null};

        // Use default from settings if nothing was entered.
        if (in == null || in.trim().length() == 0) {
            // itemIndex must be a valid index into Settings.defaultValues. The second line stays
            // null.
            out[0] = Settings.categoryNames[itemIndex];
            return out;
        }

        String input = in.trim();
        // Split at the first line break.
        int splitPoint = input.indexOf("\r\n");
        if (splitPoint < 0) {
            splitPoint = input.indexOf("\n");
        }
        if (splitPoint < 0) {
            splitPoint = input.indexOf("\r");
        }

        // After trim, a break cannot be at index 0, so a positive index means there is a real
        // first line.
        if (splitPoint > 0) {
            out[0] = input.substring(0, splitPoint).replace('\t', ' ');
            out[1] = input.substring(splitPoint + 1).replace('\t', ' ');
        } else {
            out[0] = input.replace('\t', ' ');
        }
        return out;
    }

    /**
     * User event for when a button is pressed.
     *
     * @param command  which command was activated
     * @param local    unused
     */
    public final void commandAction(Command command, Displayable local) {
        boolean dismiss = true;   // Return to the calling screen

        // Only OK does work. Back, or any other command, just dismisses the screen.
        if (command != backCommand && command == okCommand) {
            if (inputType == 1) {  // Save location from GPS
                String[] lines = splitLines(textBox.getString());
                // Assign the item an icon based on the active list.  If none is
                // selected, use default.
                Waypoint2 addWay = new Waypoint2(lines[0], lines[1], false, 0,
                        canvas.currentPosition.latitude, canvas.currentPosition.longitude,
                        canvas.currentPosition.altitude, itemIndex,
                        (canvas.mode == 1 && JourneyCanvas.activeListIndex > 0 &&
                        JourneyCanvas.activeListIndex < 9) ?
                        (int) JourneyCanvas.activeListIndex : 1);
                TrackStore.addWaypoint(addWay, true, false);
                TrackStore.setCategoryFilter((byte) itemIndex);
                TrackStore.rebuildCategoryList();
                Settings.logWaypoint(addWay);
            } else if (inputType == 5) {  // Waypoint input on map
                String[] lines = splitLines(textBox.getString());
                Waypoint2 addWay = new Waypoint2(lines[0], lines[1], false, 0,
                        canvas.mapScreen.previewLatitude, canvas.mapScreen.previewLongitude, 0, itemIndex, 1);
                TrackStore.addWaypoint(addWay, true, false);
                TrackStore.refreshCategory(1);
                TrackStore.setCategoryFilter((byte) itemIndex);
                Settings.logWaypoint(addWay);
            } else if (inputType == 6) {  // Waypoint input at map cursor
                String[] lines = splitLines(textBox.getString());
                Waypoint2 addWay = new Waypoint2(lines[0], lines[1], false, 0,
                        canvas.mapScreen.latitude, canvas.mapScreen.longitude, 0, itemIndex, 1);
                TrackStore.addWaypoint(addWay, true, false);
                TrackStore.refreshCategory(1);
                TrackStore.setCategoryFilter((byte) itemIndex);
                Settings.logWaypoint(addWay);
            } else if (inputType == 15) {  // Save location from Target
                String[] lines = splitLines(textBox.getString());
                Waypoint2 addWay = new Waypoint2(lines[0], lines[1], false, 0,
                        canvas.mapScreen.centerLatitude, canvas.mapScreen.centerLongitude, 0, itemIndex, 1);
                TrackStore.addWaypoint(addWay, true, false);
                TrackStore.refreshCategory(1);
                TrackStore.setCategoryFilter((byte) itemIndex);
                Settings.logWaypoint(addWay);
            } else if (inputType == 2) {  // Change waypoint name. Remove newlines.
                String newString = textBox.getString().trim();
                newString = newString.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).label = newString;
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind =
                        -Math.abs(((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind);
                TrackStore.waypointChangeCount++;  // Flag change was made.
            } else if (inputType == 16) {  // Change waypoint description.  Keep newlines. Append NBSP.
                // The trailing non-breaking space is removed again when the description is
                // reopened for editing.
                String newString = textBox.getString().trim() + '\u00A0';
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).link =
                        newString;
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind =
                        -Math.abs(((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind);
                TrackStore.waypointChangeCount++;  // Flag change was made.
            } else if (textBox.getString() == null || textBox.getString().trim().equals("")) {
                // Nothing entered; ignore.
            } else if (inputType == 3) { // latitude input for existing item
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.latitude =
                        parseCoordinate(textBox.getString());
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.updateEcef();
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind =
                        -Math.abs(((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind);
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).initCoords();
                TrackStore.waypointChangeCount++;  // Flag change was made.
            } else if (inputType == 4) { // longitude input for existing item
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.longitude =
                        parseCoordinate(textBox.getString());
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.updateEcef();
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind =
                        -Math.abs(((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind);
                ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).initCoords();
                TrackStore.waypointChangeCount++;  // Flag change was made.
            } else if (inputType == 18) { // Altitude
                try {
                    if (Settings.altitudeUnit == 0) { // User intends to enter meters.
                        ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.altitude =
                                Float.parseFloat(textBox.getString());
                    } else {  // User intended to enter feet. Convert to meters.
                        ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.altitude =
                                Float.parseFloat(textBox.getString()) * 0.3048F;
                    }
                    ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).location.updateEcef();
                    ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind =
                            -Math.abs(((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).kind);
                    ((Waypoint2) TrackStore.waypoints.elementAt(itemIndex)).initCoords();
                    TrackStore.waypointChangeCount++;  // Flag change was made.
                } catch (NumberFormatException e) {
                    // Text that is not a number leaves the altitude as it was.
                }
            } else if (inputType == 7) { // Change route index
                // The NUMERIC box allows only digits, and blank input was filtered above.
                TMJ.connection.setRoute(Integer.parseInt(textBox.getString()), false);
            } else if (inputType == 17) { // Geocoding query box
                TMJ.connection.setGeoQuery(textBox.getString());
            } else if (inputType == 19) { // set magnetic variation
                // This is parsed like a coordinate. For example, "2 30 W" gives -2.5.
                Settings.magneticVariation = (float) parseCoordinate(textBox.getString().trim());
            } else if (inputType == 9) { // Perform search for waypoint(s).
                TrackStore.searchItems(canvas, textBox.getString().toUpperCase());
            } else if (inputType == 10) { // Set connection string.
                String newString = textBox.getString().trim();
                String origString = newString;
                String deviceUrl;
                if (newString.startsWith("btspp://")) {
                    // Removing 7 characters leaves a leading '/', which the search below skips by
                    // starting at index 3.
                    newString = newString.substring(7);
                }
                // Result string is stored as ADDRESS#FULLSTRING
                deviceUrl = newString.replace('#', '%');
                if (deviceUrl.indexOf("/", 3) > 0) {
                    // Keeps only the part before the next '/'. For example, "ab/cd" gives "ab".
                    deviceUrl = deviceUrl.substring(0, deviceUrl.indexOf("/", 3));
                }
                DeviceScanner.selectedDeviceUrl = deviceUrl + "#" + origString;
                Settings.gpsRequested = true;
                Settings.settingsDirty = true;
            } else if (inputType == 11) { // Message entered; ask for the number next.
                dismiss = false;
                // Passing previousScreen on means finishing or cancelling the number screen
                // returns to the original screen, not to this message screen.
                InputScreen outputObj = new InputScreen(midlet, canvas,
                        previousScreen, 12, "Enter SMS Number", smsNumber, textBox.getString());
                outputObj.show();
            } else if (inputType == 12) { // Send the SMS to the entered number.
                // The entered text is the number, and smsNumber holds the message text carried
                // over from type 11.
                new SmsSender(textBox.getString().trim(), smsNumber).start();
            } else if (inputType == 14 && itemIndex == 0) { // Edit latitude; a second line holds longitude.
                String value = textBox.getString();
                // '\n' counts as numeric so a pasted two-line pair such as "51.5\n-0.12" fills
                // both latitude and longitude.
                if (isNumericInput(value)) {  // is numeric
                    DelimitedReader parser = new DelimitedReader(value, "\n");
                    waypoint.location.latitude = parseCoordinate(parser.getToken(0));
                    if (parser.getToken(1) != null) {
                        waypoint.location.longitude = parseCoordinate(parser.getToken(1));
                    }
                    dismiss = false;
                    InputScreen outputObj = new InputScreen(midlet, canvas,
                            previousScreen, 14, waypoint, 1);
                    outputObj.show();
                } else {   // Not numeric: parse as a link giving both latitude and longitude.
                    // Non-numeric input is read as a link holding both coordinates, so the
                    // longitude prompt is skipped and the chain goes straight to the name.
                    GeoPoint input = GeoPoint.fromShortlink(value);
                    waypoint.location.latitude = input.latitude;
                    waypoint.location.longitude = input.longitude;
                    dismiss = false;
                    InputScreen outputObj = new InputScreen(midlet, canvas,
                            previousScreen, 14, waypoint, 2);
                    outputObj.show();
                }
            } else if (inputType == 14 && itemIndex == 1) { // Edit longitude, then ask for name.
                waypoint.location.longitude = parseCoordinate(textBox.getString());
                dismiss = false;
                InputScreen outputObj = new InputScreen(midlet, canvas,
                        previousScreen, 14, waypoint, 2);
                outputObj.show();
            } else if (inputType == 14 && itemIndex == 2) { // Edit name/label and save the waypoint.
                String[] lines = splitLines(textBox.getString());
                waypoint.label = lines[0];
                waypoint.link = lines[1] == null ? "" : lines[1];
                waypoint.location.updateEcef();
                TrackStore.addWaypoint(waypoint, true, false);
                TrackStore.refreshCategory(waypoint.iconType);
                TrackStore.rebuildCategoryList();
                Settings.logWaypoint(waypoint);
            } else if (inputType == 20) { // Set unlock code.
                Settings.licenseHash = textBox.getString().trim();
                Settings.checkRegistration(canvas, true);
            }
        }

        if (dismiss) {  // Move to previous screen when done with this one.
            Display.getDisplay(midlet).setCurrent(previousScreen);
        }
        // After this, the instance cannot handle another command, because it no longer has a text
        // box.
        textBox = null;  // Allow garbage collection on textBox.
    }

    /**
     * Return true if content consists only of characters used in numeric coordinates,
     * and false otherwise.
     *
     * @param input string to examine
     * @return true if content is in numeric form
     */
    private static boolean isNumericInput(String input) {
        // Space, signs and hemisphere letters are allowed so that degree-minute-second input like
        // "51 30 N" counts as numeric.
        final String validChars = "0123456789. +-NSEWnsew\n";
        for (int i = 0; i < input.length(); i++) {
            if (validChars.indexOf(input.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Method converts a coordinate given as space-separated degrees, minutes and seconds,
     * or as a decimal value, into decimal degrees.
     * The result is negative if the multi-part value starts with '-' or ends with S or W.
     *
     * @param value human-typed coordinate to process
     * @return coordinate in decimal degrees.
     */
    private static double parseCoordinate(final String value) {
        // Blank or null input gives 0.0.
        if (value == null || value.length() == 0 || value.trim().equals("")) {
            return 0.0;
        }

        DelimitedReader parser = new DelimitedReader(value, " ");
        double result = 0.0;
        // Each part adds its absolute value. For example, "51 30 36 N" gives 51 + 30/60 + 36/3600
        // = 51.51. A part that does not parse, such as "N", adds nothing.
        if (parser.countTokens() > 1) {  // Complex format.
            try {
                result = Math.abs(Double.parseDouble(parser.getToken(0).trim()));
            } catch (Exception ignored) {
            }
            try {
                result = result + Math.abs(Double.parseDouble(parser.getToken(1).trim()) / 60D);
            } catch (Exception ignored) {
            }
            if (parser.countTokens() > 2) {
                try {
                    result = result + Math.abs(Double.parseDouble(parser.getToken(2).trim()) / 3600D);
                } catch (Exception ignored) {
                }
            }
            // The sign comes from the whole string. For example, "0 7 30 W" gives -0.125.
            if (value.startsWith("-") || value.toUpperCase().endsWith("S") ||
                    value.toUpperCase().endsWith("W")) {
                result = -result;
            }
        } else {
            try {
                // A single token must be a plain decimal like "-33.86". Something like "33.86S"
                // fails to parse and gives 0.0.
                result = Double.parseDouble(value.trim());
            } catch (Exception ignored) {
            }
        }
        return result;
    }
}
