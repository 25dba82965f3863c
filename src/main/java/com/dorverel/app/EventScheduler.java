/*
 * Runs a time-ordered queue of pooled timer entries, and shares one clock and one queue across all
 * callers. schedule stamps an entry with a fresh id and binary-inserts it by due time. update
 * advances the clock and fires every entry that has come due, and cancel removes one entry by id.
 * Each entry keeps its id, message code and owner id in intData, and its due time, repeat interval
 * and remaining duration in longData. Firing sends the entry's message to its owner through
 * MessageDispatcher. A finished entry sends message 4 with extraData[0] set to 2 before going back
 * to ObjectPool.
 */
package com.dorverel.app;

import java.util.Vector;

public final class EventScheduler {

    /**
     * Set by init; update and cancel return at once while it is false, and schedule calls init on
     * first use.
     */
    public static boolean started;

    /**
     * Pending entries kept in ascending order of longData[0], so the head is always the next one
     * due.
     */
    public static Vector queue;

    /**
     * Last id handed out by schedule; it is pre-incremented, so the first id is 1.
     */
    private static int lastId;

    /**
     * Scheduler clock, advanced only by update; due times are compared against it.
     */
    static long time;

    public static void init() {
        queue = new Vector(25);
        started = true;
    }

    public static void update(long delta) {
        long currentTime;
        if (!started) {
            return;
        }
        // Move the clock forward once, then drain every entry whose due time is at or before the
        // new value.
        currentTime = time += delta;
        do {
            ObjectPool e;
            int[] params;
            long[] times;
            SpriteActor owner;
            // Stop at the first entry not yet due; because the queue is sorted, every later entry
            // is due later still.
            if (queue.size() <= 0
                    || (e = (ObjectPool) queue.elementAt(0)) == null
                    || e.longData[0] > currentTime) {
                break;
            }
            params = e.intData;
            times = e.longData;
            queue.removeElementAt(0);
            owner = zGlobal.getObject(params[2]);
            // A zero remaining duration marks an entry whose final delay has run out, so its
            // message is not sent again.
            if (times[2] != 0
                    && owner != null) {
                MessageDispatcher.dispatch(MessageDispatcher.obtain(params[1], e.extraData, null, 0, params[2]));
            }
            // Repeating entry: the remaining duration shrinks by one interval per firing, and -1
            // repeats without end. E.g. times {100,30,70} fires at 100 (70→40, due 130), then at
            // 130 (40→10, due 160), and at 160 it ends because 10 is not above 30.
            if (times[1] > 0
                    && owner != null) {
                boolean reschedule = true;
                if (times[2] > times[1]) {
                    times[2] -= times[1];
                } else if (times[2] != -1) {
                    reschedule = false;
                }
                if (reschedule) {
                    times[0] += times[1];
                    insertSorted(e);
                    continue;
                }
                // Finished: notify the owner with message 4, then hand the entry back to the pool;
                // it must not be used after recycle.
                e.extraData[0] = 2;
                MessageDispatcher.dispatch(MessageDispatcher.obtain(4, e.extraData, null, 0, params[2]));
                ObjectPool.recycle(e);
                continue;
            }
            // One-shot entry with a duration, or an entry whose owner is gone: it is pushed back
            // by that duration and the duration is zeroed. At the new due time it sends only the
            // end message. E.g. due 100 with duration 50 sends its message at 100 and message 4 at
            // 150.
            if (times[2] > 0) {
                times[0] += times[2];
                times[2] = 0;
                insertSorted(e);
                continue;
            }
            e.extraData[0] = 2;
            MessageDispatcher.dispatch(MessageDispatcher.obtain(4, e.extraData, null, 0, params[2]));
            ObjectPool.recycle(e);
        } while (true);
    }

    /**
     * Ids from schedule are unique, so the scan stops at the first match; an unknown id leaves the
     * queue unchanged.
     */
    public static void cancel(int eventId) {
        int i;
        if (!started) {
            return;
        }
        for (i = queue.size() - 1; i >= 0; i--) {
            ObjectPool e;
            if ((e = (ObjectPool) queue.elementAt(i)).intData[0] != eventId) {
                continue;
            }
            queue.removeElementAt(i);
            ObjectPool.recycle(e);
            return;
        }

    }

    /**
     * Creates the queue on first use and returns the new id, which cancel accepts.
     */
    public static int schedule(ObjectPool e) {
        if (queue == null) {
            init();
        }
        e.intData[0] = ++lastId;
        insertSorted(e);
        return e.intData[0];
    }

    /**
     * Binary search on longData[0]. A time later than the tail appends, and one earlier than the
     * head goes to index 0. Otherwise the range narrows until idx meets left, and after moves the
     * slot past a smaller entry. E.g. times 10,20,30 and new 25: mid 20, left becomes 1, idx stays
     * 1, so it inserts at 2. The queue must already exist.
     */
    public static void insertSorted(ObjectPool e) {
        int size;
        int left = 0;
        int right = (size = queue.size()) - 1;
        int idx = size > 0 ? left + right >> 1 : 0;
        boolean after = false;
        if (size > 0) {
            long[] leftTime = ((ObjectPool) queue.elementAt(left)) .longData;
            long[] rightTime = ((ObjectPool) queue.elementAt(right)) .longData;
            long[] midTime = ((ObjectPool) queue.elementAt(idx)) .longData;
            long first = leftTime[0];
            long last = rightTime[0];
            long mid = midTime[0];
            long newTime = e.longData[0];
            if (newTime > last) {
                idx = right + 1;
            } else if (newTime >= first) {
                do {
                    if (newTime < mid) {
                        right = idx;
                    } else if (newTime == mid) {
                        break;
                    } else {
                        left = idx;
                    }
                    idx = left + right >> 1;
                    mid = ((ObjectPool) queue.elementAt(idx)) .longData[0];
                    if (idx == left) {
                        break;
                    }
                } while (true);
                if (mid < newTime) {
                    after = true;
                }
            } else {
                idx = left;
            }
        }
        if (after) {
            queue.insertElementAt(e, idx + 1);
            return;
        }
        queue.insertElementAt(e, idx);
    }

}
