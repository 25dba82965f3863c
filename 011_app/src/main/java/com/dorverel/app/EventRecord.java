/*
 * Pools event records. obtain reuses one of at most 20 recycled records or allocates a new one,
 * and stores timestamp, data and token in longData[0..2], the event type and scene id in
 * intData[1..2], and extra by reference. recycle gives a record fresh zeroed arrays before pooling
 * it and drops it once the pool already holds 20.
 */
package com.dorverel.app;

public final class EventRecord
{
  int[] intData = new int[3];

  long[] longData = new long[3];

  int[] extraData;
  private static EventRecord[] pool;
  private static int poolSize = 0;

  private EventRecord()
  {
  }

  public static final EventRecord obtain(long timestamp, long data, long token, int eventType, int[] extra, int sceneId)
  {
    EventRecord record;
    if (poolSize > 0) {
      --poolSize;
      record = pool[poolSize];
      pool[poolSize] = null;
    } else {
      record = new EventRecord();
    }
    EventRecord result = record;
    int[] ints = record.intData;
    long[] longs = result.longData;
    ints[1] = eventType;
    ints[2] = sceneId;
    longs[1] = data;
    longs[0] = timestamp;
    longs[2] = token;
    result.extraData = extra;
    return result;
  }

  public static final void recycle(EventRecord record)
  {
    if (poolSize < 20)
    {
      record.intData = new int[3];
      record.longData = new long[3];
      record.extraData = null;
      pool[poolSize] = record;
      ++poolSize;
    }
  }

  static
  {
    int POOL_SIZE = 20;

    pool = new EventRecord[POOL_SIZE];
  }
}
