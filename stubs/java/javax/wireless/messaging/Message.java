package javax.wireless.messaging;

/** Stand-in for JSR-120 (WMA) Message: a message a MessageConnection makes and sends. */
public interface Message {
}
