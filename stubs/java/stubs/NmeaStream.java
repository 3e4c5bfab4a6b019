package stubs;

import java.io.IOException;
import java.io.InputStream;

/**
 * The byte stream of a stand-in GPS receiver (Bluetooth GPS of stubs.Phone, comm: port): once a
 * second, when the last burst has been read, the NMEA sentences of the current fix (stubs.Track).
 * available() never blocks; read() waits for the next burst.
 */
public class NmeaStream extends InputStream {
    /** Whether the receiver sends; the comm: port starts it on "$STA". */
    public volatile boolean sending = true;
    private byte[] burst = new byte[0];
    private int pos;
    private long next;
    private boolean closed;

    public synchronized int available() throws IOException {
        long now = System.currentTimeMillis();
        if (sending && pos == burst.length && now >= next) {
            burst = Track.at(now).nmea().getBytes("US-ASCII");
            pos = 0;
            next = now - now % 1000 + 1000;
        }
        return burst.length - pos;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (available() == 0) {
            if (closed) return -1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
        synchronized (this) {
            int n = Math.min(len, burst.length - pos);
            System.arraycopy(burst, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    public void close() {
        closed = true;
    }
}
