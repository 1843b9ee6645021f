/*
 * Sends one text message through the Wireless Messaging API and reports the outcome as a status
 * code. sendDefault passes the prefix field as the number and the phoneNumber field as message
 * text. sendSms appends the code loaded in the constructor to the text.
 */
package fenteTec;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
	private final String prefix = "900000";
	private final String phoneNumber = "SU";
	/**
	 * Codes returned by sendSms; STATUS_NONE is not returned by any code here.
	 */
	public static final int STATUS_NONE = -1;
	public static final int STATUS_FAILED = 2;
	public static final int STATUS_SENT = 0;
	public static final int STATUS_CANCELLED = 1;
	private String authCode;

	public SmsSender() {
		authCode = "";
		String code = loadAuthCode();
		if (code != null) {
			authCode = code;
		}
	}

	private String loadAuthCode() {
		return "YOUR_APP_ID";
	}

	public int sendDefault() {
		return sendSms(prefix, phoneNumber);
	}

	private int sendSms(String number, String content) {
		int result = STATUS_FAILED;
		MessageConnection messageConnection = null;
		try {
			String address = "sms://" + number;
			messageConnection = (MessageConnection) Connector.open(address);

			TextMessage textMessage = (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress(address);
			// The payload is the content followed by authCode.
			textMessage.setPayloadText(content + authCode);
			messageConnection.send(textMessage);
			result = STATUS_SENT;

		} catch (SecurityException ex) {
			result = STATUS_CANCELLED;
			System.out.println("SEND_USERCANCLE");
		} catch (IOException ex) {
		        System.out.println("SEND_FAIL");
		} finally {
			try {
				if (messageConnection != null) {
					messageConnection.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		System.out.println("return result");
		return result;
	}
}
