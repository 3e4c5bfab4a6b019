package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS sender: MicroEmulator opens "sms://number" through this class. Each
 * text sent is appended as one line "time<TAB>number<TAB>text" (UTF-8; a line break in the text is
 * written as \n) to the file named by the system property "stubs.sms.file" (default sms-sent.txt
 * in the working directory).
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.number = name.substring(name.indexOf("://") + 3);
        if (c.number.length() == 0) throw new IllegalArgumentException("sms: no number in " + name);
        return c;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("sms: unsupported type " + type);
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (number == null) throw new IOException("sms: connection closed");
        String text = ((Text) message).text;
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\t" + number + "\t"
                + (text == null ? "" : text.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")) + "\n";
        synchronized (Connection.class) {
            Writer out = new OutputStreamWriter(new FileOutputStream(
                    System.getProperty("stubs.sms.file", "sms-sent.txt"), true), "UTF-8");
            try {
                out.write(line);
            } finally {
                out.close();
            }
        }
    }

    public void close() {
        number = null;
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
