/*
 * Checks how DelimitedReader splits a reply into fields, by index and in sequence. It uses the
 * given delimiter, or the comma when none is passed.
 */
package ralvaria;

import static org.junit.Assert.*;

import org.junit.Test;

/** The server replies (WebSync, HttpFetchTask) are split by DelimitedReader. */
public class DelimitedReaderTest {

  @Test
  public void emptyFieldIsEmptyAndMissingFieldIsNull() {
    DelimitedReader r = new DelimitedReader("C|5|name||pw", "|");
    assertEquals(5, r.countTokens());
    assertEquals("name", r.getToken(2));
    assertEquals("", r.getToken(3));
    // Indexes count from 0, so 5 is one past the last of the five fields.
    assertNull(r.getToken(5));
    r = new DelimitedReader(",a,b"); // a leading delimiter: an empty first field
    assertEquals(3, r.countTokens());
    assertEquals("", r.getToken(0));
    assertEquals("b", r.getToken(2));
  }

  @Test
  public void nextTokenEndsWithTrailingEmptyToken() {
    DelimitedReader r = new DelimitedReader("a,b,");
    assertEquals("a", r.nextToken());
    assertEquals("b", r.nextToken());
    // A trailing delimiter still yields one empty field before the end.
    assertEquals("", r.nextToken());
    assertFalse(r.hasMore());
    assertNull(r.nextToken());
  }
}
