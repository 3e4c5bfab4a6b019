/*
 * Checks the hand-written atan, exp and log against java.lang.Math, checks that scaleToRatio and
 * ratioToScale undo each other, and checks that zoom-12 tile numbers fall between the edges the
 * tile maths gives for them.
 */
package ralvaria;

import static org.junit.Assert.*;

import org.junit.Test;

/** The maths CLDC lacks, and the web-map tile maths built on it. */
public class MathUtilsTest {

  @Test
  public void atanExpLogMatchTheJavaLibrary() {
    for (double x = -30; x <= 30; x += 0.37) {
      assertEquals(Math.atan(x), MathUtils.atan(x), 1e-12);
      // The exp tolerance is relative because exp(30) is about 1e13, where a fixed 1e-12 would be
      // far finer than double precision.
      assertEquals(Math.exp(x), MathUtils.exp(x), Math.exp(x) * 1e-13);
      if (x > 0) {
        assertEquals(Math.log(x), MathUtils.log(x), 1e-13);
      }
    }
    // A tiny input far from the loop's range, and a negative one, which must give NaN.
    assertEquals(Math.log(1e-300), MathUtils.log(1e-300), 1e-10);
    assertTrue(Double.isNaN(MathUtils.log(-1)));
  }

  @Test
  public void profileScaleAndRatioAreInverses() {
    for (double s = 8.1; s <= 11; s += 0.1) {
      assertEquals(s, MathUtils.ratioToScale(MathUtils.scaleToRatio(s)), 1e-12);
    }
  }

  @Test
  public void tileEdgesEncloseTheirPosition() {
    double lat = 51.5074, lon = -0.1278;
    int row = MathUtils.rowOf(lat, 12), column = MathUtils.columnOf(lon, 12);
    assertEquals(1362, row);
    assertEquals(2046, column);
    // Edge 0 of a row lies north of the position and edge 1 south, since rows count down in
    // latitude while columns count east.
    assertTrue(MathUtils.rowEdge(row, 0, 12) > lat && lat > MathUtils.rowEdge(row, 1, 12));
    assertTrue(MathUtils.columnEdge(column, 0, 12) < lon && lon < MathUtils.columnEdge(column, 1, 12));
    // At zoom 12 there are 4096 rows, so row 2048 is the middle one and its top edge is the
    // equator.
    assertEquals(0.0, MathUtils.rowEdge(1 << 11, 0, 12), 1e-9);
  }
}
