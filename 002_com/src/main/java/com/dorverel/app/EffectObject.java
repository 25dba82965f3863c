/*
 * Shows short-lived stage effects such as floating numbers and animations, reusing instances from
 * a fixed stack. Each effect is configured from a table parsed from the "EFFECT" config section,
 * so loadEffectTable must run before any create method. The effect is placed relative to a world
 * point or an anchor object, then moved by tick and drawn by render. data.values[5] selects a
 * number mode: mode 1 drifts and settles, modes 2 to 4 step frameIndex through offset tables, and
 * mode 0 follows its anchor or the camera until it ends. release returns the instance to the
 * stack.
 */
package com.dorverel.app;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.game.GameCanvas;
import app.game.Sprite2;

/**
 * Visual effect object (damage numbers, buff text, particle effects)
 * Pooled.
 */
final class EffectObject extends GameObject {

	/**
	 * Stack of idle instances: slots below poolCount hold objects, and obtain nulls a slot when it
	 * takes that object.
	 */
	private static EffectObject[] pool = new EffectObject[30];
	/**
	 * Count of idle instances on the stack; initPool resets it to the array length after filling
	 * every slot.
	 */
	private static int poolCount = 30;
	
	private GameObject anchor;
	private Buff source;
	private int effectId;
	/**
	 * Shared counter that gives each loaded effect an id of 2000 or more, one higher each time.
	 */
	private static int nextSerial = 0;
	/**
	 * -1 means no number is drawn; createDamageText replaces it with the value to show.
	 */
	private int displayValue;
	private String valueText;
	private long spawnTime;
	private int frameIndex;
	/**
	 * render adds these per-frame values to the digit module index, so each entry picks another
	 * set of digit glyphs; in modes 2 and 3 the array length also sets how many frames the number
	 * lasts.
	 */
	private int[] bounceOffsets;
	private int[] waveOffsets;
	private int[] fadeOffsets;
	/**
	 * Pixel size of the number text, measured in createDamageText and used there to centre the
	 * text above the anchor.
	 */
	private int textWidth;
	private int textHeight;
	private static Hashtable effectTable;

	/**
	 * Initializes the effect pool
	 */
	public static void initPool() {
		int i = 0;
		for(i = 0; i<pool.length; i++){
			pool[i] = new EffectObject();
		}
		poolCount = pool.length;
	}
	
	/**
	 * Retrieves an effect from pool or creates a new one
	 */
	private static EffectObject obtain() {
		EffectObject obj;
		// Pops from the top of the stack; when it is empty a new instance is made, and release may
		// later push it if there is room.
		if(poolCount > 0){
			obj = pool[poolCount-1];
			pool[poolCount-1] = null;
			poolCount--;
		}
		else{
			obj = new EffectObject();
		}
		// tick returns early for pooled instances, so the flag must be cleared before reuse.
		obj.pooled = false;
		return obj;
	}

	
	EffectObject() {
		displayValue = -1;
		valueText = null;
		frameIndex = 0;
		bounceOffsets = new int[] { 0, 20, 30, 20, 0 };
		waveOffsets = new int[] { 20, 40, 50, 40, 20 };
		fadeOffsets = new int[] { 40, 30, 20 };
		textWidth = 0;
		textHeight = 0;
	}

	
	/**
	 * Creates effect at specified position
	 */
	public static GameObject createEffectAt(int unused, int effectId, int[] posParams) {
		EffectObject eff = obtain();
		// Type 101 makes isOnScreen always report true for effects.
		eff.applyParams(101, posParams);
		StageController.addToList(eff, 0);
		eff.loadEffect(effectId);
		return eff;
	}

	/**
	 * Creates damage number display above the anchor
	 */
	public static GameObject createDamageText(int effectId, GameObject anchor, int value) {
		EffectObject eff = obtain();
		eff.loadEffect(effectId);
		// Text is measured only for number modes, where values[5] is non-zero.
		if (eff.data != null && eff.data.values[5] != 0) {
			eff.displayValue = value;
			eff.valueText = String.valueOf(eff.displayValue);
			eff.textWidth = 0;
			eff.textHeight = 0;
			if (eff.displayValue != -1) {
				int len = eff.valueText.length();
				int w = 0;
				int roundOffset = 0;
				// Mode 4 measures glyphs from the last fade set, so the measured module is 20 + 8
				// = 28.
				if (eff.data.values[5] == 4) {
					roundOffset = eff.fadeOffsets[eff.fadeOffsets.length - 1];
				}
				int[] rect = null;
				for(int i = 0; i<len; i++){
					// The glyph is measured only once and reused for every character, so the width
					// is length times one glyph width: "123" with a 9-pixel glyph gives textWidth
					// 27.
					if(rect == null){
						rect = new int[4];
						eff.sprite.image.measureFrame(rect, roundOffset + 8, 0, 0, 0);
					}
					eff.textWidth += rect[2] - rect[0];
					w = rect[3] - rect[1];
					if(eff.textHeight < w){
						eff.textHeight = w;
					}
				}
			}
		}
		int[] params = new int[3];
		int targetX; 
		int targetY;
		// Mode 1 centres the text over the anchor and puts its bottom at the anchor's y minus
		// getHitBox()[3], which is the height entry in initHitBox's layout. It also stores random
		// offsets that tick later shrinks.
		if (eff.data.values[5] == 1) {
			targetX = -(eff.textWidth >> 1);
			targetY = -(eff.textHeight);
			if(eff.data.values[8] > 0){
				// The horizontal offset is randomInRange(0, values[8]) minus half of values[8], so
				// values[8] = 40 spreads it around zero by about 20.
				eff.offsetX = GameCanvas.randomInRange(0, eff.data.values[8]) - (eff.data.values[8] >> 1);
			}
			if(eff.data.values[9] > 0){
				eff.offsetY = -GameCanvas.randomInRange(eff.data.values[9] - 20, eff.data.values[9]);
			}
			targetX += GameCanvas.roundDiv256(anchor.posX);
			targetY = GameCanvas.roundDiv256(anchor.posY) + (targetY - anchor.getHitBox()[3]);
		} else{
			// Other modes scatter horizontally by up to values[7] and lift the text by between
			// values[7] and half of values[7].
			targetX =  GameCanvas.roundDiv256(anchor.posX) + GameCanvas.randomInRange(-eff.data.values[7], eff.data.values[7]);
			targetY = GameCanvas.roundDiv256(anchor.posY) + (GameCanvas.randomInRange(-eff.data.values[7], -(eff.data.values[7] >> 1)) - anchor.getHitBox()[3] - eff.textHeight);
		}
		
		// Positions are stored in 1/256 units, so whole pixels are shifted left by 8; 2816 is a z
		// of 11 units.
		params[0] = targetX << 8;
		params[1] = targetY << 8;
		params[2] = 2816;
		eff.applyParams(101, params);
		StageController.addToList(eff, 0);
		return eff;
	}

	/**
	 * Creates effect that follows an anchor while its source is active
	 */
	public static GameObject createTrackedEffect(int effectId, GameObject anchor, Buff source) {
		EffectObject trackedObj = obtain();
		trackedObj.loadEffect(effectId);
		int[] params = new int[3];
		params[0] = GameCanvas.roundDiv256(anchor.posX) << 8;
		params[1] = GameCanvas.roundDiv256(anchor.posY) << 8;
		// Effect 11 gets a z of -256 instead of 2560, which changes where sortKey places it.
		if (effectId == 11) {
			params[2] = -256;
		} else {
			params[2] = 2560;
		}		
		trackedObj.applyParams(101, params);
		trackedObj.anchor = anchor;
		trackedObj.source = source;
		StageController.addToList(trackedObj, 0);
		return trackedObj;
	}

	/**
	 * Returns range value from config
	 */
	public final int getRange() {
		return data.values[2];
	}

	/**
	 * Reads the config row for this id: values[1] picks the sprite and values[2], if not negative,
	 * is the animation placed at start. values[3] == 1 passes -1 instead of 1 to placeAt. Flag 4
	 * is cleared because tick and render skip objects that have it.
	 */
	private void loadEffect(int effectId){
		this.effectId = effectId;
		data = IntArrayPool.obtain();
		Integer key = new Integer(effectId);
		int[] eData = (int[]) effectTable.get(key);
		data.setValues(eData);
		spawnTime = GameCanvas.now;
		setFlag(4, false);
		frameIndex = 0;
		setImage(SpriteManager.getSprite(data.values[1]));
		if(data.values[2] >= 0){
			int frame = 1;
			if(data.values[3] == 1){
				frame = -1;
			}
			placeAt(data.values[2], frame);
		}
		id = 2000 + nextSerial++;
	}

	
	
	public final boolean isExpired(){
		// values[4] is the lifetime, in the same units as GameCanvas.now.
		if(GameCanvas.now - this.spawnTime > data.values[4]){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Updates effect animation and position
	 */
	public final void tick() {
		// updated stops a second tick in the same pass; the method sets it here, and it must be
		// cleared before the next tick can run.
		if (pooled || hasFlag(4) || updated) {
			return;
		}
		updated = true;
		applyScale();
		
		int effectMode = data.values[5];
		if (effectMode != 0) {
			switch (effectMode) {
				case 1:{
					// Integer division by 3 each tick makes the drift settle, for example -40,
					// -13, -4, -1, 0; the effect is released when both offsets reach 0.
					offsetY /= 3;
					offsetX /= 3;
					if (offsetX == 0 && offsetY == 0) {
						release();
					}
					int moveX = GameCanvas.roundDiv256(posX) + this.offsetX;
					setTilePos(moveX, GameCanvas.roundDiv256(posY) + this.offsetY);

				}
				break;
				case 2:{
					// Modes 2 and 3 end once render has advanced frameIndex past their table, for
					// example after 5 rendered frames.
					if(frameIndex >= bounceOffsets.length){
						release();
					}
				}
				break;
				case 3:{
					if(frameIndex >= waveOffsets.length){
						release();
					}
				}
				break;
				// Mode 4 is never released by tick; every number mode returns here without the
				// lifetime checks below.
				case 4:{
					return;
				}
			}
			return;
		}
		
		int newX = GameCanvas.roundDiv256(posX) + this.offsetX;
		int newY = GameCanvas.roundDiv256(posY) + this.offsetY;
		// An anchored effect follows the anchor's position and ends when its Buff's state is 0 or
		// the anchor is dead.
		if(anchor != null){
			newX = GameCanvas.roundDiv256(anchor.posX);
			newY = GameCanvas.roundDiv256(anchor.posY);
			if(source.state == 0 || anchor.isDead()){
				release();
				return;
			}				
		}
		
		// Effects 16 and 17 are pinned to the camera origin instead of a world point.
		if(effectId == 16 || effectId == 17){			
			newX = Sprite2.getCameraX(0);
			newY =  Sprite2.getCameraY(0);
			
			if(sprite == null){
				GameScreen.stopTimer();
			}			
		}

		int effectType = data.values[3];
		// With an animation (values[2] >= 0) and values[3] == 0, the effect ends when the sprite
		// finishes. Otherwise a positive values[4] ends it after that lifetime.
		if(data.values[2] >= 0){
			if(effectType == 0){				
				if(sprite == null){
					unlink();					
				}
				else if(sprite.isFinished()){
					if(effectId == 16){
						GameScreen.stopTimer();
					}
					release();
					return;					
				}
			}
			else if(data.values[4] > 0 && isExpired()){
				release();
				return;
			}
		}
		else if(data.values[4] > 0 && isExpired()){	
			new StringBuffer().append("m_effectID = ").append(effectId);
			release();
			return;
		}	
		setTilePos(newX, newY);
	}

	/**
	 * Returns to pool
	 */
	private void release(){
		// Unlinks the effect and recycles its data. It goes back on the stack only while fewer
		// than 30 are idle, with its references cleared so a pooled object keeps no anchor or buff
		// reachable.
		unlink();
		if(this != null){
			IntArrayPool.recycle(data);
			data = null;
			if(poolCount < 30){
				sprite = null;
				source = null;
				anchor = null;
				prevObj = null;
				nextObj = null;
				pooled = true;
				pool[poolCount] = this;
				poolCount++;			
			}
			
		}		
	}
	
	public final void render() {
		if (!hasFlag(4)) {

			if (hasFlag(64)) {
				return;
			}
			updateScreenPos();
			if (sprite != null) {
				sprite.image.drawPalette(frame);
				sprite.setScreenPos(screenX, screenY);
				int range = data.values[2];

				int effectType;
				if ((effectType = data.values[5]) != 0) {
					int posX = screenX;
					int posY = screenY;
					Graphics graphics;
					int module;
					
					
					// A displayValue of 0 draws the single module 62 instead of digits.
					if (displayValue == 0) {
						module = 62;
						new StringBuffer().append("\uff01\uff01\uff01\uff01\uff01\u4e22\u5931:").append(module);
						graphics = GameCanvas.graphics;
						sprite.image.drawModules(graphics, module, posX, posY, 0, 0, 0);
						frameIndex += 1;
					} else if (displayValue > 0) {
						int k = valueText.length();
						int i = 0;
						int dx = 0;
						int step = 0;
						int roundOffset = 0;
						switch (data.values[5]) {
							case 2:{
								if(frameIndex < bounceOffsets.length){
									roundOffset = bounceOffsets[frameIndex];
								}
							}
							break;
							case 3:{
								if(frameIndex < waveOffsets.length){
									roundOffset = waveOffsets[frameIndex];
								}
							}
							break;
							case 4:{
								if(frameIndex < fadeOffsets.length){
									roundOffset = fadeOffsets[frameIndex];
								}else{
									roundOffset = fadeOffsets[fadeOffsets.length - 1];
								}
								// Mode 4 draws an extra module next to the number: 60 at x + 30 on
								// the first frame, 61 at x + 30 on the second, and 61 at x + 22
								// after that.
								if(frameIndex == 0){
									graphics = GameCanvas.graphics;
									module = 60;
									int y = posY - 10;
									int x = posX + 25 + 5;
									sprite.image.drawModules(graphics, module, x, y, 0, 0, 0);
									
								}
								else if(frameIndex == 1){
									graphics = GameCanvas.graphics;
									module = 61;
									int y = posY - 10;
									int x = posX + 25 + 5;
									sprite.image.drawModules(graphics, module, x, y, 0, 0, 0);
								}
								else{
									graphics = GameCanvas.graphics;
									module = 61;
									int y = posY - 10;
									int x = posX + 25 - 3;
									sprite.image.drawModules(graphics, module, x, y, 0, 0, 0);	
								}
							}
							break;
						}
						// Digits are drawn right to left from posX. Each step left is the width of
						// the first digit drawn minus 5, so glyphs overlap by 5 pixels.
						for(i = k - 1; i>= 0; i-=1){
							// Subtracting 48 turns the character into its digit value; '7' with
							// wave offset 40 gives module 47.
							int digit = roundOffset + valueText.charAt(i) - 48;
							int x = posX + dx;
							sprite.image.drawModules(GameCanvas.graphics, digit, x, posY - 3, 0, 0, 0);
							if(step == 0){
								step = sprite.image.getWidth(digit) - 5;
							}
							dx -= step;
						}
						
						// frameIndex advances once per rendered number, and tick's mode 2 and 3
						// release depends on this count.
						frameIndex += 1;
					}
				}
				sprite.setScreenPos(screenX, screenY);
				if (range >= 0) {
					sprite.update();
				}
			}

		}

	}
	/**
	 * Runs only once. It reads keys "0" up to the section size minus 1, stores each row under its
	 * first integer, then removes the section from the reader.
	 */
	static void loadEffectTable(){
		if (effectTable == null){
			effectTable = new Hashtable();
			ConfigReader cfgReader = ConfigReader.getInstance();

			Hashtable hashTable = cfgReader.getSection("EFFECT");
			int keyCount = cfgReader.getSectionSize("EFFECT");
			
			for (int i = 0; i < keyCount; ++i)
			{
				String tempValue = (String)hashTable.get(String.valueOf(i));
				tempValue = ConfigReader.stripQuotes(tempValue);
				int[] array = ConfigReader.splitToInts(tempValue, 0, ",", 0);
				effectTable.put(new Integer(array[0]), array);
			}
			cfgReader.removeSection("EFFECT");
			return;
		}
	}


}
