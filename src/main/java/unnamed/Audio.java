/** The sound slots 0..11, played through MMAPI from the resources "/s<id>.wav". */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class Audio {
	private final Player[] players = new Player[12];

	// Creates and prefetches the player of slot id; an absent or unplayable sound leaves the slot empty.
	final void load(final int id) {
		// A loaded slot is kept as it is; it loads again only after close(id).
		if (this.players[id] != null) {
			return;
		}
		// Any failure, including a missing resource, is swallowed and leaves the slot null, so
		// play and stop then do nothing for it.
		try {
			final InputStream stream = this.getClass().getResourceAsStream("/s" + id + ".wav");
			final Player player = Manager.createPlayer(stream, "audio/x-wav");
			player.realize();
			player.prefetch();
			this.players[id] = player;
		}
		catch (final Exception e) {
		}
	}

	// Plays slot id from the start, loops times (-1 = until stopped).
	final void play(final int id, final int loops) {
		final Player player = this.players[id];
		if (player == null) {
			return;
		}
		try {
			// Stopping and rewinding first makes a sound that is still playing restart from the
			// beginning.
			player.stop();
			player.setMediaTime(0L);
			player.setLoopCount(loops);
			player.start();
		}
		catch (final MediaException e) {
		}
	}

	final void stop(final int id) {
		final Player player = this.players[id];
		if (player == null) {
			return;
		}
		try {
			player.stop();
		}
		catch (final MediaException e) {
		}
	}

	// Stops every slot.
	public final void stop() {
		for (int id = 0; id < this.players.length; ++id) {
			this.stop(id);
		}
	}

	final void close(final int id) {
		if (this.players[id] != null) {
			// Frees the player; the slot can then be loaded anew.
			this.players[id].close();
			this.players[id] = null;
		}
	}
}
