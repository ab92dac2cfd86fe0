package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TargetsTest {
	// Mode 6: the run lasts exactly the time limit of Race-Time (in seconds), then ends in 103.
	@Test
	public void theTimeLimitEndsTheRun() throws Exception {
		Race race = Race.start(new String[] { "Race-Mode: 6", "Race-Time: 20" });
		race.toRace();
		assertEquals(20000, race.intField("timeLeft") + 40);
		race.run(19000);
		assertEquals(102, race.screen.state);
		race.run(1000);
		assertEquals(103, race.screen.state);
		assertEquals(0, race.intField("timeLeft"));
	}
}
