package ralvaria;

import static org.junit.Assert.*;

import org.junit.Test;

/** The event log (Debug menu, View Event Log) lists the newest entry first. */
public class EventLogTest {

  @Test
  public void trimmingDropsTheOldestEntries() throws Exception {
    Emulator.canvas();
    java.lang.reflect.Field buffer = Settings.class.getDeclaredField("logBuffer");
    buffer.setAccessible(true);
    StringBuffer entries = (StringBuffer) buffer.get(null);
    String before = entries.toString();
    try {
      for (int i = 0; i < 200; i++) {
        Settings.logMessage("entry " + i);
      }
      String log = Settings.getLogText();
      assertTrue(log.indexOf("entry 199\n") >= 0);
      assertTrue(log.indexOf("entry 199\n") < log.indexOf("entry 198\n"));
      assertEquals(-1, log.indexOf("entry 0\n"));
      for (int i = 0; i < 200; i++) {
        Settings.logError("error " + i, "EVT");
        assertTrue(Settings.getLogText().indexOf("Err: error " + i + " @") >= 0); // kept when trimmed
      }
      log = Settings.getLogText();
      assertTrue(log.indexOf("error 199 @") < log.indexOf("error 198 @"));
      assertEquals(-1, log.indexOf("error 0 @"));
    } finally {
      entries.setLength(0); // the app's own entries (start-up...) as they were
      entries.append(before);
    }
  }
}
