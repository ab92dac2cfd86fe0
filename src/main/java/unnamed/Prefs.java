/** Sends the share text message over an "sms://" connection, on its own thread. */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class Prefs implements Runnable {
	// the destination number, from the application property Share-To (set by GameState)
	static String destination;
	private static String message;
	// 0 nothing sent, 1 sending, 4 sent, -1 failed
	private static volatile int status;

	private Prefs() {
	}

	/**
	 * Probing by class name detects the Wireless Messaging API without loading its classes.
	 */
	static final boolean isSupported() {
		try {
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		}
		catch (final ClassNotFoundException e) {
			return false;
		}
	}

	static final void sendMessage(final String text) {
		// Without a destination, no thread starts and the status fails at once.
		if (destination == null) {
			status = -1;
			return;
		}
		message = text;
		status = 1;
		new Thread(new Prefs()).start();
	}

	// 4 sent, -1 failed, anything else pending.
	static final int sendStatus() {
		return status;
	}

	public final void run() {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open("sms://" + destination);
			final TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			sms.setPayloadText(message);
			connection.send(sms);
			status = 4;
		}
		catch (final Exception e) {
			status = -1;
		}
		// The connection is closed whether or not the send succeeded. Close errors are ignored
		// because the status is already set.
		if (connection != null) {
			try {
				connection.close();
			}
			catch (final Exception e) {
			}
		}
	}
}
