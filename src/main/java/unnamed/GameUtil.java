/** Career results, the local leaderboard of winning times and the upgrade tuning values. */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

final class GameUtil {
	// {group, index, 16.16 value}: boost x1.5, speed upgrade x1.2, money bonus x2.0
	private static final int[][] tuning = { { 1, 2, 98304 }, { 2, 2, 78643 }, { 3, 2, 131072 } };
	private static final int BOARD_SIZE = 10;

	private static int status;
	private static String lastOutcome = "";
	/**
	 * -1 means the board has not been read yet; loadBoard sets it to 0 or more once, and later
	 * calls reuse the arrays in memory.
	 */
	private static int boardCount = -1;
	private static final String[] boardNames = new String[BOARD_SIZE];
	private static final int[] boardTimes = new int[BOARD_SIZE];
	private static int ownRank;

	private GameUtil() {
	}

	static final int upgradeFactor(final int group, final int index, final int def) {
		for (int i = 0; i < tuning.length; ++i) {
			if (tuning[i][0] == group && tuning[i][1] == index) {
				return tuning[i][2];
			}
		}
		return def;
	}

	// Status of the last recordWin: 2 saved, -1 failed, -5 store full, 0 nothing started.
	static final int saveStatus() {
		return status;
	}

	static final void prepareCareer() {
		// ownRank 0 means the last win earned no place on the board.
		status = 0;
		lastOutcome = "";
		ownRank = 0;
	}

	static final void recordResult(final int timeMs, final String outcome) {
		lastOutcome = outcome;
	}

	// Puts the winning time on the leaderboard (best first) and saves the board to the record store "board".
	static final void recordWin(final int timeMs) {
		loadBoard();
		int rank = 0;
		// Equal times stay ahead of the new one: with times {50000, 60000, 60000} and timeMs
		// 60000, rank ends at 3.
		while (rank < boardCount && boardTimes[rank] <= timeMs) {
			++rank;
		}
		// A full board whose ten times are all at or below timeMs is left unchanged and unsaved,
		// yet status still reports 2.
		if (rank >= BOARD_SIZE) {
			ownRank = 0;
			status = 2;
			return;
		}
		// On a full board last is 9, so the tenth entry is overwritten and dropped; otherwise the
		// board grows by one, e.g. count 4 and rank 1 move entries 1..3 to 2..4 and count becomes
		// 5.
		final int last = boardCount < BOARD_SIZE ? boardCount : BOARD_SIZE - 1;
		for (int i = last; i > rank; --i) {
			boardNames[i] = boardNames[i - 1];
			boardTimes[i] = boardTimes[i - 1];
		}
		boardNames[rank] = EventQueue.ownName();
		boardTimes[rank] = timeMs;
		boardCount = last + 1;
		ownRank = rank + 1;
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			// Layout is the count, then a UTF name and an int time per entry, in the order
			// loadBoard reads them.
			out.writeInt(boardCount);
			for (int i = 0; i < boardCount; ++i) {
				out.writeUTF(boardNames[i]);
				out.writeInt(boardTimes[i]);
			}
			GameState.writeRecord("board", bytes.toByteArray());
			status = 2;
		}
		catch (final RecordStoreFullException e) {
			status = -5;
		}
		catch (final RecordStoreException e) {
			status = -1;
		}
		catch (final IOException e) {
			status = -1;
		}
	}

	private static final void loadBoard() {
		if (boardCount >= 0) {
			return;
		}
		// Set before reading so a missing or unreadable record leaves an empty board and is not
		// read again.
		boardCount = 0;
		try {
			final byte[] data = GameState.readRecord("board");
			if (data != null) {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				final int n = in.readInt();
				for (int i = 0; i < n; ++i) {
					boardNames[i] = in.readUTF();
					boardTimes[i] = in.readInt();
				}
				// If reading stops early with an exception, boardCount stays 0 and the partly read
				// entries are ignored.
				boardCount = n;
			}
		}
		catch (final IOException e) {
		}
		catch (final RecordStoreException e) {
		}
	}

	// > 0 allows a restart from the result screen.
	static final int savedCount() {
		return 1;
	}

	// "M:SS.CC"
	static final String formatScore(final int ms) {
		final StringBuffer b = new StringBuffer();
		// Example: 83456 ms gives 1 minute, 83 % 60 = 23 seconds and 8345 % 100 = 45 hundredths,
		// so "1:23.45"; minutes are not padded.
		b.append(ms / 60000).append(':');
		final int seconds = ms / 1000 % 60;
		if (seconds < 10) {
			b.append('0');
		}
		b.append(seconds).append('.');
		final int hundredths = ms / 10 % 100;
		if (hundredths < 10) {
			b.append('0');
		}
		b.append(hundredths);
		return b.toString();
	}

	static final Text resultText() {
		return new Text(lastOutcome);
	}

	static final int entryCount() {
		loadBoard();
		return boardCount;
	}

	static final int rankAt(final int i) {
		return i + 1;
	}

	static final String nameAt(final int i) {
		// Does not load the board; call entryCount first.
		return boardNames[i];
	}

	static final String scoreAt(final int i) {
		return i < entryCount() ? formatScore(boardTimes[i]) : "";
	}

	static final int ownRank() {
		return ownRank;
	}
}
