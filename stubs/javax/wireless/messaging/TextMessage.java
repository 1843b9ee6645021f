/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry here serves and
 * MicroEmulator does not ship: only the members that fenteTec.SmsSender calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String text);
}
