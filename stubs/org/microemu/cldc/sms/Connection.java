/*
 * Stand-in for the premium SMS billing network: MicroEmulator's Connector loads this class for
 * "sms://" addresses. It keeps the address and text of the last message it was asked to send and
 * answers unpaid (send throws an IOException) unless a test's own call has set paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    /** Set only by a test; no start, setting or main code sets it. */
    public static boolean paid = false;
    public static String sentAddress;
    public static String sentText;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return this;
    }

    /**
     * The type is ignored and a text message comes back for any type, where JSR 120 throws
     * IllegalArgumentException for an unknown type.
     */
    public Message newMessage(String type) {
        return new SmsText();
    }

    public void send(Message message) throws IOException {
        SmsText text = (SmsText) message;
        sentAddress = text.address;
        sentText = text.payload;
        if (!paid) {
            throw new IOException("message not paid");
        }
    }

    public void close() {
    }

    private static class SmsText implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
