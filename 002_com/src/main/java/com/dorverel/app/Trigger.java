/*
 * Checks whether a target object's position lies inside this trigger's screen bounds. For
 * dispatcher id 0, a press of key 11 or 5 opens menu 20 and moves stage state 1 back to 0.
 */
package com.dorverel.app;

import java.util.Hashtable;

import app.game.GameCanvas;

public class Trigger extends GameObject
{
	GameObject target;
	static Hashtable triggerTable;
	private int[] bounds = null;

	final void update()
	{
		if (target == null) {
			return;
		}
	}

	public final boolean accept(ViewPool dispatcher)
	{
		if (target == null)
		{
			return false;
		}

		// Bounds are fetched on the first accept and reused afterwards.
		if (bounds == null) {
			bounds = getScreenBounds();
		}

		// Target position is scaled down by 256 and tested as a zero-size box.
		if (!GameCanvas.boxesOverlap(GameCanvas.roundDiv256(target.posX), GameCanvas.roundDiv256(target.posY), GameCanvas.roundDiv256(target.posX), GameCanvas.roundDiv256(target.posY), bounds[0], bounds[1], bounds[2], bounds[3])) {
			return false;
		}

		switch (dispatcher.getId())
		{
		case 0:
			if ((!GameCanvas.isKeyPressed(11)) && (!GameCanvas.isKeyPressed(5))) {
				return false;
			}

			GameMenu.showMenu(20);
			// With speedLevel 1, only item 2 is disabled.
			for (int i = 0; i < 3; i++) {
				if (i > GameScreen.speedLevel) {
					GameMenu.setItemEnabled(i, false);
				}
			}

			if (GameScreen.stage.state == 1) {
				GameScreen.stage.setState(0);
			}
			return true;
		}

		return false;
	}

	public final void detach()
	{
		ViewPool.popScreen(this);

		super.detach();
	}
}
