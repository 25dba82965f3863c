package com.dorverel.app;

// This thread handles the continuous updating of the game state,
// ensuring the game logic processes as long as this thread is active.
final class UpdateThread extends Thread
{
	public final void run()
	{
		GameState.updating = true;
		
		while (GameState.updating)
		{
			// If the game is in an updating state, proceed with game updates
			if (GameState.updating)
			{
				// Perform game update logic; if an update completes, stop the thread
				if (GameState.update())
				{
					GameState.updating = false;
					GameState.pendingUpdate = null;
				}
				
				GameState.updateFrame(false);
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
