package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ResultsTest {
	// {money, races} of the saved profile (GameState.saveState's record layout).
	private static int[] profile() throws Exception {
		RecordStore store = RecordStore.openRecordStore("profile", true);
		int[] p = new int[2];
		// A fresh store has no record, and both values then stay 0.
		if (store.getNumRecords() > 0) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// Skips the int stored before the money.
			in.skipBytes(4);
			p[0] = in.readInt();
			// Skips 150 bytes (4 + 32 ints + 8 + 4 + 2 + 4) between the money and the race count.
			in.skipBytes(4 + 32 * 4 + 8 + 4 + 2 + 4);
			p[1] = in.readInt();
		}
		store.closeRecordStore();
		return p;
	}

	// A won quick race books its money and the race count once; the leaderboard rows stay empty while it
	// has no entries. Retry and continue load a new race.
	@Test
	public void resultBooksOnceAndRetryOrContinueStartANewRace() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 0", "Race-Laps: 1", "Race-Opponents: 0", "Race-Championship: true" });
		// no leaderboard yet: its rows stay empty
		try {
			// Deleting a store that does not exist throws. That absence is the wanted state, so
			// the exception is ignored.
			RecordStore.deleteRecordStore("board");
		} catch (Exception e) {
		}
		race.toRace();
		// Read after toRace, so the comparison covers only this race's booking.
		int[] before = profile();
		assertTrue(race.runUntil(107, 90000));
		int[] booked = profile();
		assertTrue(booked[0] > before[0]);
		assertEquals(before[1] + 1, booked[1]);
		assertEquals("", race.game.displayText(16).toString());
		assertEquals("", race.game.displayText(17).toString());

		// Tips (52, the first entry): 119 shows tip 387 on its only page; closing it books nothing again.
		race.run(400);
		// The 400 ms before this let the result menu finish sliding in. A key sent earlier would
		// be ignored, as MistakeTest shows.
		race.tap(Race.FIRE);
		assertEquals(119, race.screen.state);
		// The same Text object is shown, not a copy of it.
		assertSame(race.game.environment.text(387), race.game.displayText(152));
		assertEquals("1/1", race.game.displayText(106).toString());
		race.run(400);
		race.tap(Race.SOFT_RIGHT);
		assertTrue(race.runUntil(107, 1000));
		race.run(400);
		// Closing the tips must not book the result a second time.
		assertArrayEquals(booked, profile());

		// Retry (53, the second entry) loads a new race; its result books once more; continue (86) loads again.
		race.tap(Race.DOWN);
		// The DOWN before this moved to the second entry, retry.
		race.tap(Race.FIRE);
		assertTrue(race.runUntil(99, 20000));
		race.toRace();
		// the new race queues its start gate (event 320) again
		assertTrue(race.queued(320));
		assertTrue(race.runUntil(107, 90000));
		assertEquals(booked[1] + 1, profile()[1]);
		race.run(400);
		race.tap(Race.SOFT_RIGHT);
		// SOFT_RIGHT on the result is continue (86). It enters 97 at once, before the loading.
		assertEquals(97, race.screen.state);
		assertTrue(race.runUntil(99, 20000));
	}
}
