/*
 * Loads classpath resources named by a numeric id: open returns the raw stream at "/" + id, and
 * loadImage decodes "/" + id + ".png".
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/** Resource streams ("/" + id) and images ("/" + id + ".png") by numeric id. */
final class ResourceLoader {
	public final InputStream open(final int id) throws IOException {
		final InputStream stream = this.getClass().getResourceAsStream("/" + id);
		if (stream == null) {
			throw new IOException();
		}
		return stream;
	}

	public static final Image loadImage(final int id) {
		try {
			return Image.createImage("/" + id + ".png");
		}
		catch (IOException ex) {
			// A missing or undecodable image gives null, not an exception.
			return null;
		}
	}
}
