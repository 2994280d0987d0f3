/*
 * Checks that Timer paces a loop: the first call only starts it, later calls return once a cycle,
 * and a call made after overrunning a cycle reports by how much.
 */
package SuperRes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimerTest {
	private static final int CycleTime = 200;

	// cycles that passed since start
	private static double cycles(long start){
		return (double) (System.currentTimeMillis() - start) / CycleTime;
	}

	@Test
	public void returnsOncePerCycleAndTellsAnOverrun() throws Exception {
		Timer timer = new Timer(CycleTime);
		assertEquals("Timer initialised.", timer.waitUntilNextCycle());
		long start = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) assertTrue(timer.waitUntilNextCycle().startsWith("Time spent: 0 min 0 s / Waiting: "));
		// The three waits after the first span about three 200 ms cycles.
		assertTrue(cycles(start) > 2.9);

		Thread.sleep(CycleTime * 3 / 2);
		assertTrue(timer.waitUntilNextCycle().startsWith("Too long... by "));
		start = System.currentTimeMillis();
		timer.waitUntilNextCycle();
		assertTrue(cycles(start) > 0.9);
	}
}
