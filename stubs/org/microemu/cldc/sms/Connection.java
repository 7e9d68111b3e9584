/*
 * Stand-in for the premium-SMS billing gateway, not a real SMS connection.
 * MicroEmulator opens "sms://NUMBER" through this class; the one in
 * microemu-jsr-120 2.0.3 returns null. This one sends nothing: it prints the
 * number and the text, keeps them for the tests, and answers unpaid (send
 * throws an IOException) unless a test's own call set paid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	/** Only tests set it: whether the billing answers paid. */
	public static boolean paid = false;

	/** The last number and text that the gateway was given. */
	public static String lastNumber;

	public static String lastText;

	private String number;

	public javax.microedition.io.Connection open(String name)
			throws IOException {
		Connection connection = new Connection();
		connection.number = name.substring(name.indexOf("://") + 3);
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, number);
	}

	public Message newMessage(String type, String address) {
		Text message = new Text();
		message.address = address;
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the billing gateway sends nothing back");
	}

	public void send(Message message) throws IOException {
		lastNumber = number;
		lastText = ((TextMessage) message).getPayloadText();
		System.out.println("SMS to " + lastNumber + ": " + lastText);
		if (!paid)
			throw new IOException("unpaid: " + lastText);
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String address;
		private String payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String text) {
			payload = text;
		}
	}
}
