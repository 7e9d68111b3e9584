/*
 * Sends one text message to a given number over a Wireless Messaging API connection, and is meant
 * to run on its own thread. The menu's addTurns runs only after send returns, so a failed open or
 * send adds no turns. Any exception is discarded, and the connection is closed again in finally.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender2 implements Runnable {

	private MessageConnection connection;
	private String text;
	private String number;
	private MainMenuCanvas menu;
	private TextMessage message;

	public SmsSender2(final String text, final String number, final MainMenuCanvas menu) {
		this.message = null;
		this.menu = menu;
		this.text = text;
		this.number = number;
	}

	public final void run() {
		try {
			this.connection = (MessageConnection) Connector.open("sms://" + this.number);
			this.message = (TextMessage) this.connection.newMessage(MessageConnection.TEXT_MESSAGE);
			this.message.setPayloadText(this.text);
			this.connection.send(this.message);
			if (this.menu != null) {
				this.menu.addTurns();
				this.menu.notify();
			}
			this.connection.close();
		} catch (Exception ex) {
		} finally {
			try {
				if (this.connection != null) {
					this.connection.close();
				}
			} catch (IOException ex2) {
			}
		}
	}
}
