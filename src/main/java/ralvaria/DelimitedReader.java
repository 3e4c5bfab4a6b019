/*
 * Splits text on a delimiter string, comma by default, in two independent ways. nextToken moves a
 * cursor forward and hasMore reports whether tokens remain. countTokens and getToken instead share
 * one scan that records each token's start and end.
 */
package ralvaria;

/**
* A very fast string tokenizer.  Like StringTokenizer, only it is fast
* Note: One instance is NOT thread safe
*/
public final class DelimitedReader {

  private String text;
  private String delim;
  private String token;
  private int tpos[] = null;
  private int tend[] = null;
  private int pos = 0;
  private int tokCount = 0;
  private int ntemp = 0;

  public DelimitedReader(String src) {
    text = src;
    delim = ",";
  }

  public DelimitedReader(String src, String delim) {
    text = src;
    this.delim = delim;
    if (text == null) pos = -1;
  }

  protected final String nextToken() {
    if (pos < 0) return null;

    // The whole delimiter string must match. A trailing delimiter yields a last empty token, so
    // "a,b," gives "a", "b", then "".
    ntemp = text.indexOf(delim, pos);
    if (ntemp == -1) {
      token = text.substring(pos);
      pos = -1;
    } else {
      token = text.substring(pos, ntemp);
      pos = ntemp + delim.length();
    }
    return token;
  }

  protected final boolean hasMore() {
    return (pos >= 0 ? true : false);
  }

  protected final int countTokens() {
    if (tokCount == 0) scan();
    return tokCount;
  }

  private void scan() {
    if (tokCount > 0) return;

    // n delimiters split the text into n+1 tokens, so "a,,b" counts 3 and getToken(1) returns ""
    // because that token's start equals its end.
    tokCount = 1;
    int npos = 0;
    while ((ntemp = text.indexOf(delim, npos)) >= 0) {
      tokCount++;
      npos = ntemp + delim.length();
    }

    tpos = new int[tokCount];
    tend = new int[tokCount];

    tpos[0] = 0;
    for (int i = 0; i < tokCount - 1; i++) {
      tend[i] = text.indexOf(delim, tpos[i]);
      tpos[i + 1] = tend[i] + delim.length();
    }
    tend[tokCount - 1] = text.length();
  }

  protected final String getToken(int index) {
    if (tokCount == 0) scan();
    if (index >= tokCount) return null;
    if (tpos[index] == tend[index]) return "";
    return text.substring(tpos[index], tend[index]);
  }

  public final String toString() {
    return text;
  }

}
