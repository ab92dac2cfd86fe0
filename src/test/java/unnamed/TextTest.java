/*
 * Checks that placeholders \0 and \1 in texts are filled by slot index, that the scratch ring
 * hands out distinct buffers, and that times, scores and percents format as expected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class TextTest {
	// Texts hold placeholders: text 418 is "418 \0/\1", text 396 is "396 \0".
	@Test
	public void formatFillsTheArgumentSlots() {
		Environment env = new Environment();
		Text out = new Text(8).append("lap ");
		env.format(out, env.text(418), new int[] { 2, 10 });
		assertEquals("lap 418 2/10", out.toString());
		Text swapped = new Text(8);
		// Slots fill by index, not by order, and a trailing backslash with no digit stays as it
		// is.
		env.format(swapped, new Text("\\1-\\0\\"), new int[] { 7, -3 });
		assertEquals("-3-7\\", swapped.toString());
		assertEquals("396 5", env.text(396).format(5).toString());
		// format returns its result without changing the stored text, which keeps its placeholder.
		assertEquals("396 \\0", env.text(396).toString());
		assertEquals("b a", new Text("\\1 \\0").format(new Text[] { new Text("a"), new Text("b") }).toString());
		assertEquals("x12y-4", new Text(2).append("x").append(12).append(new Text("y")).append(-4).toString());
		// the ring gives eight distinct cleared buffers before it reuses one
		Text first = env.scratchBuffer().append("old");
		for (int i = 1; i < 8; i++) {
			assertNotSame(first, env.scratchBuffer());
		}
		assertEquals("", env.scratchBuffer().toString());
	}

	@Test
	public void timesAndNumbersFormat() {
		GameState gameState = new GameState(null, 240, 320);
		Text t = new Text(16);
		gameState.formatValue(62345, 0, t);
		// 62345 ms is 62.345 s: one minute, 02 seconds, with the hundredths cut to 34.
		assertEquals("1:02.34", t.toString());
		t.setLength(0);
		gameState.formatValue(605, 2, t);
		assertEquals("00:00.60", t.toString());
		assertEquals("1:02.34", GameUtil.formatScore(62345));
		t.setLength(0);
		EventQueue.appendGradeMarks((byte) 5, EventQueue.appendPercent(50, t));
		assertEquals("50%*.*", t.toString());
	}
}
