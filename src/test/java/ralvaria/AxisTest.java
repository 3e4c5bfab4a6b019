/*
 * Checks that Axis rounds a value range out to round label steps in the unit shown. Each test sets
 * the static Settings unit field the axis reads before building it, and setRange and setDivisions
 * are called in either order.
 */
package ralvaria;

import static org.junit.Assert.*;

import org.junit.Test;

/** Chart and gauge axes step in round numbers of the unit shown. */
public class AxisTest {

  @Test
  public void altitudeAxisRoundsOutToItsSteps() {
    Settings.altitudeUnit = 0;
    Axis axis = new Axis(3, 5);
    axis.setRange(12, 987);
    assertEquals(200, axis.labelStep, 1e-9);
    assertEquals(0, axis.minValue, 1e-9);
    assertEquals(1000, axis.maxValue, 1e-9);
    assertEquals(axis.minValue, axis.start, 0);
    assertTrue(axis.gridStep > 0 && axis.gridStep < axis.labelStep);
  }

  @Test
  public void speedAxisStepsInTheSpeedUnit() {
    Settings.units = 0;
    Axis axis = new Axis(6);
    axis.setRange(0, 30);
    axis.setDivisions(12);
    assertEquals(10, axis.labelStep * 3.6, 1e-9);
    // 30 times 3.6 is 108, which rounds up to the next step of 10, giving 110.
    assertEquals(110, axis.maxValue * 3.6, 1e-9);
  }

  @Test
  public void timeAxisStepsInWholeMinutes() {
    Axis axis = new Axis(5);
    axis.setDivisions(4);
    axis.setRange(0, 3600000);
    assertEquals(900000, axis.labelStep, 0);
    assertEquals(300000, axis.gridStep, 0);
  }
}
