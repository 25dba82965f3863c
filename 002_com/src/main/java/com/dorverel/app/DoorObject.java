package com.dorverel.app;

import java.util.Enumeration;
import java.util.Hashtable;

import app.game.GameCanvas;

/**
 * Teleport door / stage exit triggers.
 * Checks player collision to warp to next level.
 * Tracks a kill count that is reset on exit.
 */
public class DoorObject extends GameObject
{
	private int bonusLevel = 0;
	private int highLevel = 0;
	private int lowLevel = 0;
	private static Hashtable doorTable;
	private static int killCount = 0;
	private GameObject target;
	private int[] cachedBounds = null;



	



	/**
	 * canExit is called twice per tick, and it may call StageController.resetFlags on the final
	 * level door, so the first call can change what the second call sees.
	 */
	final void tick(){
		if(canExit()){
			super.tick();
		}
		GameObject player;
		if((player = target) == null) {
			return;
		}
		else{
			// The door bounds are measured once, on the first tick that has a target, and reused
			// after that. Moving the door later does not move its trigger area.
			if(cachedBounds == null) {
				cachedBounds = getScreenBounds();
			}
			int[] localBounds = cachedBounds;
			
			// The player position is converted from 1/256 fixed point to pixels and passed as both
			// corners of a box, so the test is effectively a point inside the door bounds.
			if(GameCanvas.boxesOverlap((int)GameCanvas.roundDiv256(player.posX), (int)GameCanvas.roundDiv256(player.posY), (int)GameCanvas.roundDiv256(player.posX), (int)GameCanvas.roundDiv256(player.posY), localBounds[0], localBounds[1], localBounds[2], localBounds[3]) && canExit()){
				
					if(GameScreen.timeExpired){						
						GameScreen.stage.addMessage("Version Expired", 0);
						return;						
					}
					else{
						triggerExit();	
					}					
				}
		}
	}

	/**
	 * Warps player to the door's destination.
	 * - If random(0-10) > 4, spawn Y is highLevel
	 * - Otherwise spawn Y is lowLevel
	 * Spawn X is bonusLevel when it is not negative,
	 * and 0 for the final level door.
	 */
	public final void triggerExit() {
		if(GameCanvas.randomInRange(0, 10) > 4){
			GameScreen.spawnY = highLevel;
		}
		else{
			GameScreen.spawnY = lowLevel;
		}
		
		if(bonusLevel >= 0){
			GameScreen.spawnX = bonusLevel;
		}
		
		// This check runs after the bonusLevel assignment so it can override it. The final level
		// has bonusLevel 10, so spawnX is first set to 10 and then to 0.
		if(isFinalLevel()){
			GameScreen.spawnX = 0;
		}		
		PlayerCharacter.setNeedsSetup(false);
		TaskManager.setLoaded(false);
		GameScreen.transitionType = 3;
		GameScreen.transitionNext = 5;
		GameScreen.requestState(4);
		// killCount is static, so one counter is shared by all doors and every exit clears it.
		killCount = 0;
	}

	/**
	 * Factory method to create a door trigger.
	 * Applies the position params and loads config.
	 */
	public static GameObject createDoor(int unused, int dataReference[], int doorId){
		DoorObject door = new DoorObject();
		door.applyParams(5, dataReference);
		door.loadDoor(doorId);
		StageController.addToList(door, 0);
		return door;
	}

	/**
	 * Creates a standalone door handler (no world position)
	 */
	public static GameObject createDoorById(int id){
		DoorObject door = new DoorObject();
		door.loadDoor(id);
		return door;
	}

	/**
	 * Loads door config from lookup table.
	 * Reads 3 fields: bonusLevel, highLevel, lowLevel.
	 */
	private void loadDoor(int id){
		super.initData();
		data = IntArrayPool.obtain();

		// The table keys are Integer objects, so the lookup must use an Integer key and not a raw
		// int.
		int[] cfg = (int[]) doorTable.get(new Integer(id));
		if(cfg == null) {
			new StringBuffer().append("\u4f20\u9001\u95e8\u6ca1\u6709\u5b9a\u4e49\uff0cid\uff1a").append(id);
		}
		data.setValues(cfg);
		
		bonusLevel = data.values[0];
		highLevel = data.values[1];
		lowLevel = data.values[2];
		
		if(GameScreen.stage != null){
			target = GameScreen.stage;
		}
	}

	/**
	 * Increments kill counter.
	 */
	public static void incrementKillCount(){
		killCount++;
		new StringBuffer().append("m_currentKillCount = ").append(killCount);
	}

	/**
	 * Checks if this door is the final level exit (level 10).
	 */
	private boolean isFinalLevel(){
		if(bonusLevel == 10){
			return true;
		}
		return false;
	}

	/**
	 * Checks if player can exit.
	 * The final level door is blocked while a dialog is pending
	 * and not yet shown; once shown, the flags are reset.
	 */
	private boolean canExit(){
		if(!isFinalLevel()){
			return true;
		}
		if(StageController.dialogPending){
			if(StageController.dialogShown){
				StageController.resetFlags();
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Loads door config table from 'DOOR' config section.
	 */
	public static void loadDoorTable(){
		
		if (doorTable == null){
			doorTable = new Hashtable();
			
			Enumeration keys;
			ConfigReader cfgReader = ConfigReader.getInstance();

			Hashtable configTable = cfgReader.getSection("DOOR");

			keys = configTable.keys();

			while (keys.hasMoreElements())
			{
				
				String doorKey = (String)keys.nextElement();
				String doorTableValue = ConfigReader.stripQuotes((String)configTable.get(doorKey));

				// Each key is parsed with Integer.valueOf, so a non-numeric key in DOOR throws
				// NumberFormatException. loadDoor reads indices 0 to 2 of each value array.
				doorTable.put(Integer.valueOf(doorKey), ConfigReader.splitToInts(doorTableValue, 0, ",", 5));
			}

			// Once the section is removed, doorTable is non-null, so later calls skip the reload
			// entirely.
			cfgReader.removeSection("DOOR");
			return;
		}
		
	}



  
}
