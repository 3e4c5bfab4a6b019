/*
 * Writes values into a StreamBuffer, builds a second StreamBuffer over the resulting bytes and
 * reads them back, checking each value and where reading stops. Typed records are read with
 * readType, which returns the type and fills the value field of the matching kind. Plain values
 * use paired write and read calls. The last test fills a buffer from an input stream in chunks.
 */
package ralvaria;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/** The settings records and the track, waypoint and download buffers. */
public class StreamBufferTest {

  @Test
  public void settingsRecordReadsBackAsWritten() {
    StreamBuffer out = new StreamBuffer(8);
    out.write(68, "1.2\u00e9");
    out.write(41, (String) null);
    out.write(59, true);
    out.write(144, (byte) -3);
    out.write(71, (short) 300);
    out.write(54, 100000);
    out.write(28, 1234567890123L);
    out.write(173, 1.5f);
    out.write(14, 51.5074);
    // Type 0 ends the record set: readType returns 0 here, and the string written after it is
    // never reached.
    out.write(0, 0);
    out.write(9, "after the end");
    StreamBuffer in = new StreamBuffer(out.toByteArray());
    assertEquals(68, in.readType());
    assertEquals("1.2\u00e9", in.stringValue);
    assertEquals(41, in.readType());
    assertNull(in.stringValue);
    assertEquals(59, in.readType());
    assertTrue(in.booleanValue);
    assertEquals(144, in.readType());
    assertEquals(-3, in.byteValue);
    assertEquals(71, in.readType());
    assertEquals(300, in.shortValue);
    assertEquals(54, in.readType());
    assertEquals(100000, in.intValue);
    assertEquals(28, in.readType());
    assertEquals(1234567890123L, in.longValue);
    assertEquals(173, in.readType());
    assertEquals(1.5f, in.floatValue, 0);
    assertEquals(14, in.readType());
    assertEquals(51.5074, in.doubleValue, 0);
    assertEquals(0, in.readType());
  }

  @Test
  public void recordSetWithoutEndMarkerStopsAtTheEnd() {
    StreamBuffer out = new StreamBuffer(8);
    out.write(157, "1.0");
    StreamBuffer in = new StreamBuffer(out.toByteArray());
    assertEquals(157, in.readType());
    // With no end marker, running out of bytes gives the same 0 as the marker.
    assertEquals(0, in.readType());
  }

  @Test
  public void waypointRecordReadsBack() {
    StreamBuffer out = new StreamBuffer(4);
    out.writeInt(-7);
    out.writeString("Caf\u00e9 \u20ac");
    out.writeText("line 1\nline 2");
    out.writeFloat(51.25f);
    out.writeDouble(-0.125);
    out.writeLong(-2L);
    StreamBuffer in = new StreamBuffer(out.toByteArray());
    assertEquals(-7, in.readInt());
    assertEquals("Caf\u00e9 \u20ac", in.readString());
    assertEquals("line 1\nline 2", in.readUtf());
    assertEquals(51.25f, in.readFloat(), 0);
    assertEquals(-0.125, in.readDouble(), 0);
    assertEquals(-2L, in.readLong());
    // Every written byte was consumed by the six reads.
    assertFalse(in.hasMore());
  }

  @Test
  public void readingAStreamGrowsTheBuffer() throws Exception {
    byte[] data = new byte[5000];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) i;
    }
    // Hands out at most 700 bytes per call, so the 5000 bytes take at least eight reads.
    InputStream in = new ByteArrayInputStream(data) {
      public int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 700));
      }
    };
    StreamBuffer buffer = new StreamBuffer(100, 1000);
    int total = 0, n;
    // read returns each chunk's count, and -1 at the end of the stream; the counts must add up to
    // the whole input.
    while ((n = buffer.read(in)) > -1) {
      total += n;
    }
    assertEquals(5000, total);
    assertEquals(5000, buffer.size());
    assertArrayEquals(data, buffer.toByteArray());
  }
}
