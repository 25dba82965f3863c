/*
 * Schedules Timer objects in a Vector ordered by absolute due time (times[0]) on a clock that tick
 * advances by deltaTime. Each due timer sends a message of type ints[1] to actor ints[2]. A
 * repeating timer is then rescheduled by times[1] while its remaining span times[2] lasts. A
 * finished timer gets a type 4 message with payload[0] set to 2 and is recycled. addTimer must run
 * first; it creates the Vector and assigns ids.
 */
package com.dorverel.app;

import com.dorverel.app.util.Log;
import java.util.Vector;

// Time-based event scheduler
public final class TimerQueue {
	public static boolean running; // set once the queue has been created
	private static int idCounter;  // auto-increment timer ID
	static long elapsed;           // total elapsed time since start
	public static Vector timers;   // pending timers, sorted by due time

	/**
	 * Due timers fire in queue order until the head lies in the future. If the actor is not found,
	 * nothing is sent and the repeat branch is skipped, so the timer takes the non-repeating path.
	 */
	public static void tick(long deltaTime) {
		if (!running) return;
		long currentTime = deltaTime + elapsed; // elapsed now
		elapsed = currentTime;
		Timer timer;
		int[] info;
		long[] times;
		while (timers.size() > 0 && (timer = ((Timer) timers.elementAt(0))) != null) {
			if (timer.times[0] > currentTime) break;
			info = timer.ints;
			times = timer.times;
			timers.removeElementAt(0);
			SpriteObject sprite = zGlobal.findActor(info[2]);
			Log.begin("Timer_process");
			if (times[2] != 0 && sprite != null) {
				Message msg = Message.obtain(info[1], timer.payload, null, 0, info[2]);
				Message.dispatch(msg);
			}
			Log.end("Timer_process", 1);
			// Example: period 100 with a span of 250 fires at t, t+100 and t+200, then closes; a
			// span of -1 repeats until cancelled.
			if (times[1] > 0 && sprite != null) {
				boolean keepRunning = true;
				if (times[2] > times[1]) {
					times[2] -= times[1];
				} else if (times[2] != -1) {
					keepRunning = false;
				}
				if (keepRunning) {
					times[0] += times[1];
					insertSorted(timer);
				} else {
					Log.begin("Timer_close");
					timer.payload[0] = 2;
					Message msg = Message.obtain(4, timer.payload, null, 0, info[2]);
					Message.dispatch(msg);
					Timer.recycle(timer);
					Log.end("Timer_close", 1);
				}
			} else if (times[2] > 0) {
				times[0] += times[2];
				times[2] = 0;
				insertSorted(timer);
			} else {
				Log.begin("Timer_close");
				timer.payload[0] = 2;
				Message msg = Message.obtain(4, timer.payload, null, 0, info[2]);
				Message.dispatch(msg);
				Timer.recycle(timer);
				Log.end("Timer_close", 1);
			}
		}
	}

	/**
	 * Ids start at 1; the timer is removed and recycled without the close message.
	 */
	public static void cancelTimer(int timerId) {
		if (!running) return;
		for (int i = timers.size() - 1; i >= 0; i--) {
			Timer timer = (Timer) timers.elementAt(i);
			if (timer.ints[0] == timerId) {
				timers.removeElementAt(i);
				Timer.recycle(timer);
				return;
			}
		}
	}

	public static int addTimer(Timer timer) {
		if (timers == null) {
			timers = new Vector(25);
			running = true;
		}
		timer.ints[0] = ++idCounter;
		insertSorted(timer);
		return timer.ints[0];
	}

	/**
	 * A binary search finds the first entry due later than this timer, so timers with equal due
	 * times fire in insertion order. Example: inserting 20 into [10, 20, 20, 30] places it at
	 * index 3.
	 */
	public static void insertSorted(Timer timer) {
		Log.begin("Timer_insert");
		int size = timers.size();
		int lo = 0;
		int hi = size - 1;
		int mid = (hi + lo) >> 1;
		boolean need = false;
		if (size > 0) {
			long loTime = ((Timer) timers.elementAt(lo)).times[0];
			long hiTime = ((Timer) timers.elementAt(hi)).times[0];
			long midTime = ((Timer) timers.elementAt(mid)).times[0];
			long target = timer.times[0];
			if (target > hiTime) {
				mid = hi + 1;
			} else if (target >= loTime) {
				hi = size;
				while (lo < hi) {
					mid = (lo + hi) >> 1;
					midTime = ((Timer) timers.elementAt(mid)).times[0];
					if (target < midTime) {
						hi = mid;
					} else {
						lo = mid + 1;
					}
				}
				mid = lo;
			} else {
				mid = 0;
			}
		} else {
			mid = 0;
		}
		if (need) {
			timers.insertElementAt(timer, mid + 1);
		} else {
			timers.insertElementAt(timer, mid);
		}
		Log.end("Timer_insert", 1);
	}
}
