package ralvaria;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the MIDlet starts through the splash to the main canvas and its thread. */
public class StartTest {

  @Test
  public void startsToTheInformationScreen() throws Exception {
    JourneyCanvas canvas = Emulator.canvas();
    assertTrue(canvas.running);
    assertEquals(0, canvas.mode);
    assertNotNull(TMJ.connection);
  }
}
