package com.dorverel.app;

import static org.junit.Assert.*;

import org.junit.Test;

/** The timed events (a buff's ticks and end, a monster's wandering) leave the queue in time order. */
public class EventSchedulerTest {

	@Test
	public void anEventJoinsTheQueueAtItsTime() {
		EventScheduler.init();
		// The times are out of order, with a repeated 30 and values below and above the rest, so
		// each place of insertion is used.
		final long[] times = {10, 20, 30, 40, 50, 15, 45, 5, 60, 30};
		for (int i = 0; i < times.length; i++) {
			EventScheduler.schedule(ObjectPool.obtain(times[i], 0, 0, 4, new int[] {1, 0}, 0));
		}
		long last = 0;
		for (int i = 0; i < times.length; i++) {
			// longData[0] is the event's time.
			final long time = ((ObjectPool) EventScheduler.queue.elementAt(i)).longData[0];
			assertTrue("event " + i + " at " + time + " after " + last, time >= last);
			last = time;
		}
	}
}
