package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectionImplementation;

import stubs.NmeaStream;

/**
 * Stand-in for a serial port with a GPS receiver on it (an "SE HGE-100"-like unit): MicroEmulator
 * opens "comm:PORT[;baudrate=N]" through this class. The ports are those of the system property
 * "microedition.commports" (COM0 when it is unset). The receiver stays silent
 * until "$STA" is written to it, then sends the NMEA sentences of stubs.Track once a second.
 */
public class Connection implements ConnectionImplementation, CommConnection {
    private NmeaStream in;
    private int baudRate = 9600;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws ConnectionNotFoundException {
        String[] parts = name.substring(name.indexOf(':') + 1).split(";");
        String ports = "," + System.getProperty("microedition.commports", "COM0").replace(" ", "") + ",";
        if (!ports.contains("," + parts[0] + ",")) throw new ConnectionNotFoundException("no serial port " + parts[0]);
        Connection c = new Connection();
        for (int i = 1; i < parts.length; i++)
            if (parts[i].startsWith("baudrate=")) c.baudRate = Integer.parseInt(parts[i].substring(9));
        c.in = new NmeaStream();
        c.in.sending = false;
        return c;
    }

    public InputStream openInputStream() {
        return in;
    }

    public DataInputStream openDataInputStream() {
        return new DataInputStream(in);
    }

    public OutputStream openOutputStream() {
        return new OutputStream() {
            private final StringBuffer received = new StringBuffer();

            public void write(int b) {
                received.append((char) b);
                if (received.indexOf("$STA") >= 0) in.sending = true;
                if (received.length() > 8) received.delete(0, received.length() - 4);
            }
        };
    }

    public DataOutputStream openDataOutputStream() {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int setBaudRate(int baudrate) {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public void close() {
        in.close();
    }
}
