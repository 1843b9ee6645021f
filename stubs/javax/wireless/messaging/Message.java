/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry here serves and
 * MicroEmulator does not ship: only the members that fenteTec.SmsSender calls.
 */
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);
}
