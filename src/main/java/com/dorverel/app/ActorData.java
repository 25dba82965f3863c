/*
 * Keeps a stack-style pool of up to 100 ActorData holders, each carrying an int array. obtain pops
 * the top entry, or allocates a new one when the stack is empty. recycle and release clear the
 * values and push the object back.
 */
package com.dorverel.app;

public final class ActorData {
	private static boolean pooling = true;
	int[] values;
	private static ActorData[] pool = new ActorData[100];
	private static int poolSize = 0;

	protected ActorData() {
	}

	/**
	 * Stores a private copy, so later edits to the caller's array don't change this object; null
	 * clears values.
	 */
	public final void setValues(int[] vals) {
		if (vals == null) {
			values = null;
		} else {
			int[] copy = new int[vals.length];
			System.arraycopy(vals, 0, copy, 0, copy.length);
			values = copy;
		}
	}

	public final void copyStrings(String[] strs) {
		if (strs == null) {
			return;
		}
		String[] copy = new String[strs.length];
		System.arraycopy(strs, 0, copy, 0, copy.length);
	}

	public static void fillPool() {
		for (int i = 0; i < 100; i++) {
			pool[i] = new ActorData();
		}
		poolSize = 100;
	}

	public static ActorData obtain() {
		if (pooling) {
			// Pops from the top and nulls that slot, so the pool keeps no reference to an object
			// in use.
			if (poolSize > 0) {
				ActorData obj = pool[poolSize - 1];
				pool[poolSize - 1] = null;
				poolSize--;
				return obj;
			}
			return new ActorData();
		}
		return new ActorData();
	}

	public static void recycle(ActorData obj) {
		if (obj == null) {
			return;
		}
		if (pooling) {
			obj.values = null;
			// Once 100 objects are pooled, any further one is not kept.
			if (poolSize < 100) {
				pool[poolSize] = obj;
				poolSize++;
			}
		}
	}

	public static ActorData obtainPooled() {
		if (pooling) {
			return obtain();
		}
		return new ActorData();
	}

	public static void release(ActorData obj) {
		if (obj == null) {
			return;
		}
		if (pooling) {
			recycle(obj);
		} else {
			obj.values = null;
		}
	}
}
