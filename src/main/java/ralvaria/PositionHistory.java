package ralvaria;

/**
 * The list of previous positions visited (for the tail)
 */
public final class PositionHistory {
  /**
  * Information about the last position
  */
  protected short lastX = 0;
  protected short lastY = 0;
  protected short lastZ = 0;

  private short yHistory[] = new short[20];
  private short xHistory[] = new short[20];
  protected long lastUpdateTime = 0;
  protected short historyCount = 0;
  private short lastIndex = 0;
  private short zeroMoveCount = 0;
  private short halfIndex = 0;

  /**
   * A gap of over 10 minutes restarts the tail. A point is stored if the tail is empty or x or y differs from the
   * last stored point by more than historyCount/4. With 12 points stored, the move must be over 3.
   */
  protected final void addSample(short x, short y, short z) {

    if (lastUpdateTime < JourneyCanvas.currentTime - 10 * 60000) {  // 10min
      historyCount = 0; // reset
      lastIndex = 0;
    }

    lastUpdateTime = JourneyCanvas.currentTime;
    zeroMoveCount++;

    if (historyCount == 0 || Math.abs(y - yHistory[halfIndex]) > historyCount / 4 ||
        Math.abs(x - xHistory[halfIndex]) > historyCount / 4) {

      zeroMoveCount = 0;
      if (historyCount < yHistory.length) {
        halfIndex = historyCount;
        historyCount++;
      } else {
        // Wrap around (overwrite oldest)
        halfIndex = lastIndex;
        lastIndex++;
        if (lastIndex >= yHistory.length) lastIndex = 0;
      }
      yHistory[halfIndex] = y;
      xHistory[halfIndex] = x;
    }

    lastX = x;
    lastY = y;
    lastZ = z;
  }

  /**
   * Once the buffer is full, lastIndex is the oldest slot, so index 0 is always the oldest point.
   */
  protected final short getY(int index) {
    return yHistory[(lastIndex + index) % yHistory.length];
  }

  protected final short getX(int index) {
    return xHistory[(lastIndex + index) % xHistory.length];
  }

}
