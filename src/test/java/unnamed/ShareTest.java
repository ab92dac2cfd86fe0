package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.junit.Test;

public class ShareTest {
	@Test
	public void sharedResultIsSentAnd115WaitsForTheOutcome() throws Exception {
		File outbox = File.createTempFile("outbox", ".txt");
		outbox.deleteOnExit();
		System.setProperty("sms.outbox", outbox.getAbsolutePath());
		// Share-To gives the number the result is sent to.
		Race race = Race.start(new String[] { "Race-Mode: 0", "Race-Laps: 1", "Race-Opponents: 0", "Share-To: 5550100" });
		race.toRace();
		assertTrue(race.runUntil(107, 90000));
		race.run(400);
		// 141 as the result menu's share entry gives it.
		race.game.handleCommand(141, (short) 0);
		assertEquals(110, race.screen.state);
		race.run(400);
		// "send now" (142): the text goes out and 115 waits for Prefs.sendStatus() to report it sent, then shows 111.
		race.press(Race.FIRE);
		race.release(Race.FIRE);
		// 115 is already on top without a frame being run. The press acts at once.
		assertEquals(115, race.screen.state);
		// The send runs on its own thread: frames go on (game time, no sleep) until it reports.
		assertTrue(race.runUntil(111, 600000));
		// 4 is the status that reports the text as sent. 111 is entered only after it.
		assertEquals(4, Prefs.sendStatus());
		BufferedReader in = new BufferedReader(new FileReader(outbox));
		String line = in.readLine();
		in.close();
		// Each outbox line is the address, a tab, then the message. The message must not be empty.
		assertTrue(line, line.startsWith("sms://5550100\t"));
		assertTrue(line, line.length() > "sms://5550100\t".length());
	}
}
