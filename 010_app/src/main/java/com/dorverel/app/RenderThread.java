package com.dorverel.app;

import engine.Display2;

// Renders the current game state in a loop until it reports being loaded,
// creating the display once the sprites are available.
final class RenderThread extends Thread
{
	public final void run()
	{
		GameState.running = true;
		
		while (GameState.running)
		{
			// Initialize the display if it hasn't been already
			if (GameState.display == null && GameAssets.sprites != null)
			{
				GameAssets.ensureSprite(2);
				GameState.display = new Display2();
				GameState.display.setSprite(GameAssets.getSprite(2));
				GameState.display.setSize(120, 320);
				GameState.display.setOrigin(0, -1);
			}

			// Render the current game state if the thread is supposed to be running
			if (GameState.running)
			{
				GameState.render();
				
				// If the current game state is marked as loaded, stop this thread
				if (GameState.isLoaded())
				{
					GameState.running = false;
					GameState.pending = null;
				}
			}
			
			else
			{
				try
				{
					Thread.sleep(0L);
			   	}
				catch (Exception exception)
				{
				}
			}
		}
	}	
}
