/*
 * A hash table from int keys to objects, with a bucket chain per slot; put adds new entries at the
 * head of a chain and doubles the table when it fills. keys is dropped on each new key and on
 * clear, so a key list kept there stays valid only until the table changes.
 */
package app.game;

/** Hash table of int keys (chained buckets); keys caches the key list until the table changes. */
public final class Frame {

	public FrameNode[] buckets = new FrameNode[16];
	public boolean powerOfTwo = true;
	public int count;
	public int[] keys;

	private int indexOf(int key) {
		// The sign bit is cleared first so the index is never negative: with 16 buckets, key -1
		// gives 0x7fffffff & 15 = 15.
		return powerOfTwo ? key & 0x7fffffff & buckets.length - 1 : (key & 0x7fffffff) % buckets.length;
	}

	public Object get(int key) {
		for (FrameNode node = buckets[indexOf(key)]; node != null; node = node.next) {
			if (node.key == key) {
				return node.value;
			}
		}
		return null;
	}

	public void put(int key, Object value) {
		int index = indexOf(key);
		for (FrameNode node = buckets[index]; node != null; node = node.next) {
			if (node.key == key) {
				node.value = value;
				return;
			}
		}
		FrameNode node = new FrameNode();
		node.key = key;
		node.value = value;
		node.next = buckets[index];
		buckets[index] = node;
		keys = null;
		// The 13th key of 16 buckets (13 > 12) doubles them to 32, and each old node is put again;
		// count restarts at zero because those puts count the nodes anew, and the old chains stay
		// intact because put makes new nodes.
		if (++count > buckets.length * 3 / 4) {
			FrameNode[] old = buckets;
			buckets = new FrameNode[old.length * 2];
			count = 0;
			for (int i = 0; i < old.length; i++) {
				for (FrameNode n = old[i]; n != null; n = n.next) {
					put(n.key, n.value);
				}
			}
		}
	}

	public void clear() {
		for (int i = buckets.length - 1; i >= 0; i--) {
			buckets[i] = null;
		}
		count = 0;
		keys = null;
	}
}
