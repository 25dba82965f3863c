package com.dorverel.app;

import java.util.Vector;

public final class EventScheduler {

    public static boolean started;

    public static Vector queue;

    private static int lastId;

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
        currentTime = time += delta;
        do {
            EventPool e;
            int[] params;
            long[] times;
            SpriteActor owner;
            if (queue.size() <= 0
                    || (e = (EventPool) queue.elementAt(0)) == null
                    || e.longs[0] > currentTime) {
                break;
            }
            params = e.ints;
            times = e.longs;
            queue.removeElementAt(0);
            owner = ActorRegistry.findActor(params[2]);
            if (times[2] != 0
                    && owner != null) {
                MessageDispatcher.dispatch(MessageDispatcher.obtain(params[1], e.extra, null, 0, params[2]));
            }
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
                e.extra[0] = 2;
                MessageDispatcher.dispatch(MessageDispatcher.obtain(4, e.extra, null, 0, params[2]));
                EventPool.recycle(e);
                continue;
            }
            if (times[2] > 0) {
                times[0] += times[2];
                times[2] = 0;
                insertSorted(e);
                continue;
            }
            e.extra[0] = 2;
            MessageDispatcher.dispatch(MessageDispatcher.obtain(4, e.extra, null, 0, params[2]));
            EventPool.recycle(e);
        } while (true);
    }

    public static void cancel(int eventId) {
        int i;
        if (!started) {
            return;
        }
        for (i = queue.size() - 1; i >= 0; i--) {
            EventPool e;
            if ((e = (EventPool) queue.elementAt(i)).ints[0] != eventId) {
                continue;
            }
            queue.removeElementAt(i);
            EventPool.recycle(e);
            return;
        }

    }

    public static int schedule(EventPool e) {
        if (queue == null) {
            init();
        }
        e.ints[0] = ++lastId;
        insertSorted(e);
        return e.ints[0];
    }

    public static void insertSorted(EventPool e) {
        int size;
        int left = 0;
        int right = (size = queue.size()) - 1;
        int idx = left + right >> 1;
        boolean after = false;
        if (size > 0) {
            long[] leftTime = ((EventPool) queue.elementAt(left)) .longs;
            long[] rightTime = ((EventPool) queue.elementAt(right)) .longs;
            long[] midTime = ((EventPool) queue.elementAt(idx)) .longs;
            long first = leftTime[0];
            long last = rightTime[0];
            long mid = midTime[0];
            long newTime = e.longs[0];
            if (newTime > last) {
                idx = right + 1;
            } else if (newTime >= first) {
                do {
                    if (newTime < mid) {
                        right = idx;
                    }
                    if (newTime <= mid) {
                        break;
                    }
                    int old;
                    if ((old = idx) == (idx = idx + right >> 1) || idx == right) {
                        break;
                    }
                    mid = ((EventPool) queue.elementAt(idx)) .longs[0];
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
