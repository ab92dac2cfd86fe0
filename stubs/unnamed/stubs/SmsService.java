// Stand-in for the phone's messaging service: MicroEmulator loads it with "--impl unnamed.stubs.SmsService".
package unnamed.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

/** Registers the "sms" scheme; every message sent is appended as "address<TAB>text" to the outbox file
 * (system property sms.outbox, default sms-outbox.txt in the working directory). */
public final class SmsService implements ImplementationInitialization, ConnectorDelegate {
	public void registerImplementation(final Map parameters) {
		ImplFactory.registerGCF("sms", this);
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	public Connection open(final String name) throws IOException {
		return new Outbox(name.substring("sms://".length()));
	}

	public Connection open(final String name, final int mode) throws IOException {
		return open(name);
	}

	public Connection open(final String name, final int mode, final boolean timeouts) throws IOException {
		return open(name);
	}

	public DataInputStream openDataInputStream(final String name) throws IOException {
		throw new IOException("sms has no streams");
	}

	public DataOutputStream openDataOutputStream(final String name) throws IOException {
		throw new IOException("sms has no streams");
	}

	public InputStream openInputStream(final String name) throws IOException {
		throw new IOException("sms has no streams");
	}

	public OutputStream openOutputStream(final String name) throws IOException {
		throw new IOException("sms has no streams");
	}

	private static final class Outbox implements MessageConnection {
		private final String address;

		Outbox(final String address) {
			this.address = address;
		}

		public Message newMessage(final String type) {
			return newMessage(type, "sms://" + address);
		}

		public Message newMessage(final String type, final String address) {
			// Binary messages are refused too, while the WMA interface also accepts the binary
			// type.
			if (!TEXT_MESSAGE.equals(type)) {
				throw new IllegalArgumentException(type);
			}
			return new Note(address);
		}

		/**
		 * Always 1 here, whatever the text length, while the WMA method counts the segments the
		 * message needs and gives 0 if it cannot be sent.
		 */
		public int numberOfSegments(final Message message) {
			return 1;
		}

		/**
		 * The WMA method blocks until a message arrives; this one throws at once.
		 */
		public Message receive() throws IOException {
			throw new IOException("sms outbox only sends");
		}

		public void send(final Message message) throws IOException {
			// Nothing goes over a network: each sent message is only appended to this file.
			final String path = System.getProperty("sms.outbox", "sms-outbox.txt");
			final Writer out = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
			try {
				out.write(message.getAddress() + "\t" + ((TextMessage) message).getPayloadText() + "\n");
			}
			finally {
				out.close();
			}
		}

		public void setMessageListener(final MessageListener listener) {
		}

		public void close() {
		}
	}

	private static final class Note implements TextMessage {
		private String address;
		private String text;

		Note(final String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(final String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(final String text) {
			this.text = text;
		}
	}
}
