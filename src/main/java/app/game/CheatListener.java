package app.game;

/** Receives the cheat ids that Layers recognises in the key sequence. */
public interface CheatListener {
	/**
	 * Gets one recognised cheat id; what the returned flag does is up to the caller.
	 */
	boolean onCheat(int id);
}
