package javax.wireless.messaging;

import java.io.IOException;

/**
 * Stand-in for JSR-120 (WMA) MessageConnection, the phone's SMS: Connector.open("sms://number")
 * gives one (org.microemu.cldc.sms.Connection).
 */
public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
