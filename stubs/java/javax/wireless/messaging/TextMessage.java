package javax.wireless.messaging;

/** Stand-in for JSR-120 (WMA) TextMessage: a message carrying text. */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
