package app.game;

/** Receives the events that an animation frame carries (int[5]: ev[4] is the event id). */
public interface Listener {
	/**
	 * Sprite.collectShape does not read the return value.
	 */
	boolean handleFrameEvent(int[] event);
}
