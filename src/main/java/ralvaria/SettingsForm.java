/*
 * Builds an LCDUI Form of text fields for one of three modes and shows it in place of the current
 * screen. On OK it copies the edited values back into Settings. show must run before any command
 * arrives, because commandAction uses the MIDlet and previous screen it stores. Mode 1 saves
 * options and raises an alert. Mode 3 validates the IP and port and marks settings dirty. Mode 2
 * builds a post string from the login fields and passes it to a new HttpFetchTask.
 */
package ralvaria;

import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class SettingsForm implements CommandListener {
  private Form form;
  private Displayable previous;
  private MIDlet midlet;

  private JourneyCanvas owner;

  // 1-TMJ settings, 2-Login, 3-Connection settings
  private byte mode = 0;

  private Command cancelCommand;
  private Command okCommand;
  /**
   * Field order is fixed per mode, and commandAction reads the fields back by index, so both
   * places must change together.
   */
  private TextField[] tf;

  // Create the form for the given mode.
  public SettingsForm(JourneyCanvas owner, int mm) {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    mode = (byte) mm;
    this.owner = owner;

    try {

      String captionTitle = "Settings";
      String saveText = "Save";
      String cancel = "Cancel";

      if (mode == 1) {
        // TMJ Settings
        tf = new TextField[3];  // size of array == number of textfields
        tf[0] = new TextField("TMJ Username", Settings.licenseEmail, 40, TextField.ANY);
        tf[1] = new TextField("TMJ Device Code", Settings.licenseUser, 20, TextField.NUMERIC);
        tf[2] = new TextField("TMJ Device Password", Settings.licenseCode, 30, TextField.PASSWORD);

      } else if (mode == 3) {
        // Connection Settings
        tf = new TextField[6];  // size of array == number of textfields

        // Blanks null connection settings, which writes the empty strings back into Settings even
        // if the user later cancels.
        if (Settings.apnName == null) Settings.apnName = "";
        if (Settings.apnIp == null) Settings.apnIp = "";
        if (Settings.apnPort == null) Settings.apnPort = "";
        if (Settings.apnUser == null) Settings.apnUser = "";
        if (Settings.apnPassword == null) Settings.apnPassword = "";
        if (Settings.extraConnection == null) Settings.extraConnection = "";
        
        // A stored port with any non-digit is blanked, e.g. "80a" becomes "". A NUMERIC TextField
        // constructor throws IllegalArgumentException on text that breaks its constraint.
        if (Settings.apnPort != null && Settings.apnPort.length() > 0) {
          String legalPortNums = "0123456789";
          for (int i = 0; i < Settings.apnPort.length(); i++) {
            if (legalPortNums.indexOf(Settings.apnPort.charAt(i)) < 0) {
              Settings.apnPort = "";  // invalid character
            }
          }
        }

        tf[0] = new TextField("WAP APN Name", Settings.apnName, 50, TextField.ANY);
        tf[1] = new TextField("APN IP", Settings.apnIp, 15, TextField.ANY);
        tf[2] = new TextField("APN Port", Settings.apnPort, 50, TextField.NUMERIC);
        tf[3] = new TextField("APN Username", Settings.apnUser, 50, TextField.ANY);
        tf[4] = new TextField("APN Password", Settings.apnPassword, 50, TextField.ANY);
        tf[5] = new TextField("Extra BB Connection String", Settings.extraConnection, 100, TextField.ANY);

      } else if (mode == 2) {
        // Login Settings
        tf = new TextField[2];
        tf[0] = new TextField("Username", Settings.licenseEmail, 30, TextField.ANY);
        // The password field starts empty, so the user retypes it for each login.
        tf[1] = new TextField("Password", null, 30, TextField.PASSWORD);
        saveText = "Login";
      }

      // Load Form
      form = new Form(captionTitle);

      // Fields appear on screen in array order.
      for (int i = 0; i < tf.length; i++) form.append(tf[i]);

      cancelCommand = new Command(cancel, Command.BACK, 0);
      okCommand = new Command(saveText, Command.OK, 1);
      form.addCommand(cancelCommand);
      form.addCommand(okCommand);
      form.setCommandListener(this);

    } catch (Exception exa) {
      // Any failure while building leaves form without commands or unassigned; the short code tags
      // the log entry.
      Settings.logError(exa.toString(), "FSN1");
    }
  }

  // Display this Form
  protected final void show(MIDlet midlet) {
    this.midlet = midlet;
    // Remembers the replaced screen so both Cancel and OK can return to it.
    previous = Display.getDisplay(midlet).getCurrent();
    Display.getDisplay(midlet).setCurrent(form);
  }

  public final void commandAction(Command cmd, Displayable disp) {
    if (cmd == cancelCommand) {
      // Cancel returns without touching Settings, so edits are discarded.
      Display.getDisplay(midlet).setCurrent(previous);
    } else if (cmd == okCommand) {

      String msg = null;

      // Get all the values from the fields and set the properties

      if (mode == 1) {  // username, deviceCode, devicePassword
        Settings.licenseEmail = tf[0].getString().trim();
        Settings.licenseUser = tf[1].getString().trim();
        Settings.licenseCode = tf[2].getString().trim();

        Settings.saveOptions((OutputStream) null);  // save to settings
        msg = "Settings Saved!";

      } else if (mode == 3) {  // Connection Settings

        // Trims, lowercases and turns spaces into dots, so " My Apn " becomes "my.apn".
        Settings.apnName = tf[0].getString() == null ? "" : tf[0].getString().trim().toLowerCase().replace(' ', '.');
        Settings.apnIp = tf[1].getString() == null ? "" : tf[1].getString().trim();
        Settings.apnUser = tf[3].getString() == null ? "" : tf[3].getString().trim();
        Settings.apnPassword = tf[4].getString() == null ? "" : tf[4].getString().trim();
        Settings.extraConnection = tf[5].getString() == null ? "" : tf[5].getString().trim();

        // Validate APN IP
        String legalPortNums = "0123456789.";
        for (int i = 0; i < Settings.apnIp.length(); i++) {
          if (legalPortNums.indexOf(Settings.apnIp.substring(i, i+1)) < 0) {
            Settings.apnIp = "";  // invalid character
          }
        }

        // Validate APN Port
        try {
          // Empty or non-numeric input throws and leaves "", while "-80" and "0080" both become
          // "80".
          Settings.apnPort = String.valueOf(Math.abs(Integer.parseInt(tf[2].getString())));
        } catch (Exception exa) {
          Settings.apnPort = "";
        }

        // Unlike mode 1, nothing is written here; settings are only flagged as changed.
        Settings.settingsDirty = true;

      } else if (mode == 2) {  // username, password

        String username = tf[0].getString();
        String password = tf[1].getString();

        // Both values need more than two characters and no space; otherwise nothing is sent and
        // the form simply closes.
        if (username != null && username.length() > 2 && username.indexOf(' ') < 0 &&
          password != null && password.length() > 2 && password.indexOf(' ') < 0) {

          String postData = "username=" + username + "&password=" + password;
          HttpFetchTask ht = new HttpFetchTask(owner, 1, postData, true);
        }
      }

      // show would then have no form to display, so each further edit needs a new SettingsForm.
      form = null;

      Display.getDisplay(midlet).setCurrent(previous);

      // Only mode 1 sets msg, and the alert comes after the previous screen is restored.
      if (msg != null) JourneyCanvas.setAlertContent(msg, null, (byte) 2, 0);
    }
  }
}
