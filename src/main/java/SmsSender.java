import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final public class SmsSender implements Runnable, CommandListener {

	private MessageConnection conn = null;
	private TextMessage txtMessage = null;
	private String address = "";
	private String message = "";

	/**
	 * Perform the SMS notification.
	 * 
	 * @param addr -
	 *            String containing the number for SMS delivery
	 * @param msg -
	 *            String containing the message for delivery.
	 */
	public final void send(String addr, String msg) {
		// Returns immediately, and the blocking send runs on a new thread. address and message are
		// read later by that thread.
		this.address = addr;
		this.message = msg;
		System.out.println("fullSMS: " + message);
		// Spawn a new thread to handle blocking on the SMS send.
		(new Thread(this)).start();
	}

	/**
	 * Sends the SMS on a separate thread.
	 * 
	 * @see SmsSender#send
	 */
	public final void run() {
		try {

			/*
			 * Open the message connection, construct the object, set the recipient and
			 * payload, and send the message!
			 */

			conn = (MessageConnection) Connector.open("sms://" + address);
			txtMessage = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			txtMessage.setPayloadText(message);
			conn.send(txtMessage);
		} catch (Exception ex) { // Catch any old exception.
		} finally {
			try {
				// conn is null if open failed. The resulting exception is swallowed here as well.
				conn.close();
			} catch (Exception ex) {
			}
		}
	}
	public final void commandAction(Command c, Displayable d) {
	}

}
