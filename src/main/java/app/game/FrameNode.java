package app.game;

/** One entry of a Frame bucket chain. */
public final class FrameNode {
	public int key;
	public Object value;
	/**
	 * Points to the node added before this one in the bucket.
	 */
	public FrameNode next;
}
