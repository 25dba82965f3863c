/*
 * Keeps a stack of up to 20 reusable event records, each holding three ints, three longs and an
 * optional extra array. initPool fills the stack. obtain pops the top entry, or allocates when the
 * stack is empty, then stores key, coordinates, type and romID. recycle clears an object and
 * pushes it back, dropping it when the stack is full.
 */
package com.dorverel.app;

/**
 * 事件类
 * <p>
 * 为方便事件传递，特定义一些属性
 * 本类负责保存这些属性
 */
public final class ObjectPool
{
	//
	// 当事件不用时应该立即再回收入列表，注意维护此列表
	//

	int[]  intData = new int[3];
	long[] longData = new long[3];
	int[] extraData; // Hold the parameters for special event type

	private static ObjectPool[] pool=new ObjectPool[20];
	private static int poolSize=0;

	private ObjectPool(){}

    /**
	 * 初始化池
	 */
	public static final void initPool()
	{
		for(int i= pool.length-1;i>=0;i--)
			pool[i]=new ObjectPool();
		poolSize=pool.length;
	}

	/**
	 * 从池中获取一个对象
	 */
	public static final ObjectPool obtain(
        long key, long glbX, long glbY, int type, int[] extra, int romID)
	{
        ObjectPool keyItem = null;
        if(poolSize>0)
        {
        	poolSize--;
        	keyItem = pool[poolSize];
        	pool[poolSize]=null;
        }
        else
        {
        	keyItem = new ObjectPool();
        }

		// intData[0] is never set here and is zero in both recycled and new objects.
		keyItem.intData[1] = type;
		keyItem.intData[2] = romID;

		keyItem.longData[1] = glbX;
		keyItem.longData[0] = key;
		keyItem.longData[2] = glbY;

		keyItem.extraData = extra;

		return (keyItem);
	}

	/**
	 * 将obj对象放入池中
	 */
	public final static void recycle(ObjectPool obj)
	{
		if(poolSize<pool.length)
		{
			obj.intData=new int[3];
			obj.longData=new long[3];
			obj.extraData=null;
			pool[poolSize]=obj;
			poolSize++;
		}
	}
}
