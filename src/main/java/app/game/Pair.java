/*
 * Passes its two objects straight to the GameEngine constructor.
 */
package app.game;

public class Pair extends GameEngine {

	public Pair(Object first, Object second) {
		super(first, second);
	}
}
