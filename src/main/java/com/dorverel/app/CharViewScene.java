/*
 * Drives a two-card character selection screen in which moveFlag picks the phase. draw() renders
 * the current phase and advances loading, accept() turns key messages into card switches or
 * confirmations, and setMoveFlag() rearranges sprites before recording the new phase. Loading is
 * spread over successive draw calls keyed by GameContext.loadStep, building each card, its stats,
 * texts and panel sprite on separate steps. Phase 1 lists the cards with the selected one lit,
 * phases 3 and 4 form a two-frame slide after a selection change, and phase 2 shows the chosen
 * card's description page.
 */
package com.dorverel.app;

import app.game.GameEngine;
import app.game.Sprite;
import app.game.Sprite2;

public final class CharViewScene extends MainMenuScreen
{
	/**
	 * count mirrors cardIds.length; selected is the index into cards, panels and the text arrays,
	 * kept in 0..count-1 by modular stepping.
	 */
	private int count;
	private int selected;
	
	private MainCharacter[] cards;
	/**
	 * Base stat arrays per card; index 20 is the id passed to PlayerStats.getMcData and index 16
	 * the frame index restored on the card.
	 */
	private int[][] cardStats;
	private Sprite[] panels;
	private Sprite header;

	/**
	 * Description page text, its line breaks and the name shown on it, filled by setMoveFlag(2).
	 */
	private String pageKey;
	private short[] pageChars;
	private String nameText;
	
	private short[][] infoGlyphs;
	/**
	 * Vertical start of the side info text, set when an info text is first built.
	 */
	private int infoY;
	/**
	 * Label prefixes, written before the name, level and intro text when building each card's info
	 * text.
	 */
	private String jobLabel = "\\2\u804c\u4e1a\uff1a\\0";
	private String levelLabel = "\\2\u7b49\u7ea7\uff1a\\0";
	private String introLabel = "\\2\u7b80\u4ecb\uff1a\\0";
	
	/**
	 * Names and intro texts are kept across back() so a later entry skips refetching them.
	 */
	private String[] names = null;
	private String[] introTexts = null;
	private String[] infoTexts;

	private int originX;
	private int originY;
	
	public CharViewScene()
	{
		data = new byte[]{2};
	}

	/**
	 * Entering with phase 0 makes draw() run the loading steps.
	 */
	public final void enterScene() {
		super.show();
		MessageDispatcher.register(this);
		GameContext.setHintIconsFlag(-1, -1, true);
		setMoveFlag(0);
	}

	/**
	 * Phases 0 (loading) and -1 (already left) are ignored, so sprites are released only once and
	 * never mid-load.
	 */
	public final void back() {
		if(moveFlag <= 0)
			return;
		super.back();
		setMoveFlag(-1);
		// Cards are parked off screen at x -100 rather than dropped; step 1 of loading reuses
		// non-null arrays on the next entry.
		for(int i = 0; i < count; i++) {
			cards[i].setTileX(-100);
			SpriteCache.releaseSprite(panels[i].getDefinition());
			panels[i] = null;
		}
		panels = null;
		SpriteCache.releaseSprite(header.getDefinition());
		header = null;
		pageKey = null;
		pageChars = null;
		cardStats = null;
		infoTexts = null;
		setStatus(16, false);
		MessageDispatcher.unregister(this);
		GameContext.clearCaches();
	}

	public final void draw() {
		if (!hasStatus(16))
			return;
		GameEngine.setDrawColor(0);
		GameEngine.fillScreenRect(0, 0, GameEngine.getScreenWidth(),
				GameEngine.getScreenHeight());
		// The phase is read before the drawing, so the slide phases 3 and 4 each last exactly one
		// frame before setMoveFlag moves on.
		switch (moveFlag) {
		case 0:
			GameContext.drawLoadingScreen(10);
			short[] data;
			int id;
			// One step runs per frame; steps 9 and above 10 only advance the counter, and step 10
			// ends loading by switching to phase 1.
			switch (GameContext.loadStep) {
			case 1:
				count = cardIds.length;
				// Centres a 240x320 layout; on a 360x320 screen originX is 60, so the panels later
				// sit at x 140 and 220.
				originX = (GameEngine.getScreenWidth() - 240) / 2;
				originY = (GameEngine.getScreenHeight() - 320) / 2;
				final int n = count;
				if (cards == null)
					cards = new MainCharacter[n];
				if (cardStats == null) {
					cardStats = new int[n][];
				}
				if (names == null)
					names = new String[n];
				if (introTexts == null)
					introTexts = new String[n];
				if (panels == null)
					panels = new Sprite[n];
				if (header == null) {
					header = Sprite.create();
					header.setDefinition(SpriteCache.getSprite(20));
					header.setAnimation(-1);
					header.setPosition(GameEngine.getScreenWidth() >> 1,
							GameEngine.getScreenHeight());
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				final MainCharacter[] cs = cards;
				final int[][] baseStats = cardStats;
				final String[] ns = names;
				final String[] its = introTexts;
				for (int i = 0; i < count; i++) {
					// Card 0 is handled on steps 2 to 4 and card 1 on steps 5 to 7, so the loop
					// only touches the card whose step it is.
					if (GameContext.loadStep == 2 && i == 0 || GameContext.loadStep == 5 && i == 1) {
						if (cs[i] == null) {
							cs[i] = new MainCharacter();
							cs[i].init(cardIds[i], -1);
						}
					} else if (GameContext.loadStep == 3 && i == 0 || GameContext.loadStep == 6 && i == 1) {
						baseStats[i] = cs[i].getStats().getBaseStats();
						// Fetched card data supplies the name at index 20 and the intro at index
						// 18; panel sprite and animation come from indices 10 and 11 on the next
						// step.
						data = PlayerStats.getMcData(id = baseStats[i][20]);
						cs[i].setTileX(GameEngine.getScreenWidth() >> 1);
						cs[i].setFrameIndex(baseStats[i][16], -1);
						if(ns[i] == null)
							ns[i] = TextCache.getText(data[20]);
						if(its[i] == null)
							its[i] = TextCache.getText(data[18]);
						if (panels[i] == null) {
							panels[i] = Sprite.create();
						}
					} else if (GameContext.loadStep == 4 && i == 0 || GameContext.loadStep == 7 && i == 1) {
						baseStats[i] = cs[i].getStats().getBaseStats();
						data = PlayerStats.getMcData(id = baseStats[i][20]);
						panels[i].setDefinition(SpriteCache
								.getSprite(data[10]));
						panels[i].setAnimation(data[11], -1);
						panels[i].setPosition(originX + (i == 0 ? 80 : 160),
								GameEngine.getScreenHeight() >> 1);
					}
				}
				if(GameContext.loadStep != 8)
					break;
				// Scanning downward lets the lowest index with a saved view win as the initial
				// selection.
				for(int i = count - 1; i >= 0; i--)
					if(cs[i].hasSavedView())
						selected = i;
				setSlots(MainMenuScreen.spriteSheet, 12, 14, 13);
				break;
			case 10:
				super.setMoveFlag(1);
				GameContext.setHintIconsFlag(1, 2, true);
				break;
			}
			GameContext.loadStep++;
			break;
		case 1:
			drawPanels(false);
			break;
		// Phase 3 draws the moved-out layout with the selected panel under the overlay, then steps
		// to 4.
		case 3:
			drawPanels(true);
			setMoveFlag(4);
			break;
		case 4:
			drawPanels(false);
			setMoveFlag(1);
			break;
		// Description page for the selected card, entered by confirming in phase 1.
		case 2:
			final int pageX = originX + 32;
			final int pageY = originY + 90;
			GameEngine.setDrawColor(0x7f7f7f);
			GameEngine.fillScreenRect(pageX, pageY, 176, 180);
			GameEngine.setDrawColor(0xffffff);
			GameEngine.drawRect(pageX, pageY, 176, 180);
			final int innerX = pageX + 5;
			final int innerY = (GameEngine.getScreenHeight() >> 1) + 5;
			// With screen height 320 and originY 0, pageY is 90 and innerY 165, so innerH is 90 +
			// 180 - 165 - 5 = 100.
			final int innerH = pageY + 180 - innerY - 5;
			GameEngine.setDrawColor(0x2f2f2f);
			GameEngine.fillScreenRect(innerX, innerY, 166, innerH);
			GameContext.uiFont.setColorIndex(0);
			GameContext.uiFont.setColorIndex(1);
			pageChars = GameContext.uiFont.computeLineBreaks(pageKey, 166);
			GameContext.uiFont.drawLines(GameEngine.currentGraphics, pageKey,
					pageChars, innerX + 83, innerY + (innerH >> 1),
					0, -1, 3);
			final Sprite2 pageOrnament = SpriteCache.getSprite(4);
			final int badgeY = originY + 60;
			if (pageOrnament != null) {
				pageOrnament.paintFrameAt(106, GameEngine.getScreenWidth() >> 1,
						badgeY, 0);
			}
			GameContext.uiFont.drawString(GameEngine.currentGraphics,
					nameText, GameEngine.getScreenWidth() >> 1, badgeY + 3,
					17);
			// Header frames 0/1 or 2/3 depend on which card is selected, marking it at its panel
			// position.
			header.getDefinition().paintFrameAt(selected == 0 ? 0 : 2, originX + 80, GameEngine.getScreenHeight() >> 1, 0);
			header.getDefinition().paintFrameAt(selected == 0 ? 1 : 3, originX + 160, GameEngine.getScreenHeight() >> 1, 0);
			// The card sprite is drawn at its stored x and screen mid-height, with its offsets
			// copied from its tile position.
			final SpriteActor currentCard = cards[selected];
			currentCard.setTileY(GameEngine.getScreenHeight() >> 1);
			currentCard.offsetX = currentCard.getTileX();
			currentCard.offsetY = currentCard.getTileY();
			currentCard.drawFrame();
			currentCard.commitRender();
			break;
		default:
			break;
		}
	}
	
	/**
	 * With flag false the unselected panels go under the translucent overlay and the selected one
	 * above it; flag true inverts this for the slide frame.
	 */
	final private void drawPanels(boolean flag)
	{
		if(flag)
			panels[selected].paint();
		else
			for(int i = count - 1; i >= 0; i--)
				if(selected != i)
					panels[i].paint();
		GameEngine.setFillColor(0xAF000000);
		GameEngine.fillTiled(GameEngine.currentGraphics, 0, 0, GameEngine.getScreenWidth(), GameEngine.getScreenHeight());
		if(flag) {
			for(int i = count - 1; i >= 0; i--)
				if(selected != i)
					panels[i].paint();
		} else
			panels[selected].paint();
		// Only the selected panel's animation advances.
		panels[selected].update(GameEngine.elapsedMillis);
		final int y = originY + 60;
		final Sprite2 spr = header.getDefinition();
		if(y >= 0)
			spr.paintFrameAt(0, GameEngine.getScreenWidth() >> 1, originY + 60, 0);
		header.update(GameEngine.elapsedMillis);
		header.paint();
		if(moveFlag == 1) {
			// The info text sits on the side away from the selected card: x 50 when card 1 is
			// selected, otherwise 50 from the right edge.
			int x = GameEngine.getScreenWidth() - 50;
			if (selected == 1) {
				x = 50;
			}
			spr.paintFrameAt(selected == 1 ? 2 : 1, x, originY + 85, 0);
			if (infoTexts == null) {
				infoTexts = new String[count];
				infoGlyphs = new short[count][];
			}
			GameContext.uiFont.setColorIndex(1);
			// Info text is built once per card and cached; resetCard clears it to force a rebuild.
			if (infoTexts[selected] == null) {
				StringBuffer buffer = new StringBuffer(jobLabel);
				final int[] status = cards[selected].getStats().getBaseStats();
				final int id = status[20];
				final int lv = status[21];
				final short[] chardata = PlayerStats.getMcData(id);
				names[selected] = TextCache.getText(chardata[20]);
				buffer.append(names[selected]);
				buffer.append('\n');
				buffer.append(levelLabel);
				buffer.append(lv);
				buffer.append('\n');
				buffer.append(introLabel);
				buffer.append(introTexts[selected]);
				infoTexts[selected] = buffer.toString();
				final short[] chars = GameContext.uiFont.computeLineBreaks(infoTexts[selected], 92);
				final int len = chars.length;
				infoGlyphs[selected] = new short[len];
				System.arraycopy(chars, 0, infoGlyphs[selected], 0, len);
				infoY = originY + 85 + (GameContext.uiFont.getHeightOfLines(chars[0]) >> 1);
			}
			// Line breaks for the cached text are recomputed on every frame before drawing at x -
			// 46, centring the 92-wide block on x.
			infoGlyphs[selected] = GameContext.uiFont.computeLineBreaks(infoTexts[selected], 92);
			GameContext.uiFont.drawLines(GameEngine.currentGraphics,
					infoTexts[selected], infoGlyphs[selected], x - 46,
					infoY, 0, -1, 6);
		}
	}
	/**
	 * Requires phase 1 to have run, since infoTexts is created only in drawPanels.
	 */
	final public void resetCard()
	{
		infoTexts[selected] = null;
		cards[selected].init(cardIds[selected], -1);
	}
	
	/**
	 * Only key messages whose first argument is 1 are handled; every message is reported as
	 * accepted.
	 */
	public final boolean accept(MessageDispatcher msg) {
		switch(msg.getType()) {
		case 2:
			int[] keys = msg.getArgs();
			int keyCode = keys[1];
			if(keys[0] != 1)
				break;
			final MainCharacter[] cs = cards;
			final int[][] baseStats = cardStats;
			final int n = count;
			switch(moveFlag) {
			case 1:
				// return to the previous screen
				if((keyCode & 0x80000) != 0) {
					back();
					MessageDispatcher.dispatch(MessageDispatcher.obtain(3,
			                new int[]{97}, null, -1, -1));
				}
				// previous card
				else if ((keyCode & 0x408) != 0) {
					// Adding n keeps the value non-negative; with two cards, 0 steps back to 1.
					selected = (selected + n - 1) % n;
					setMoveFlag(3);
				}
				// next card
				else if ((keyCode & 0x1010) != 0) {
					selected = (selected + n + 1) % n;
					setMoveFlag(3);
				}
				// confirm
				else if ((keyCode & 0x40820) != 0) {
					GameContext.hero = cs[selected];
					// A card with a saved view shows a toast and stays in the list instead of
					// opening the page.
					if(cs[selected].hasSavedView()) {
						GameContext.showToast(99, -1);
						break;
					}
					setMoveFlag(2);
				}
				break;
			case 2:
				// Leaving the page returns to the list; confirming makes this card the hero and
				// restores its frame index from stat 16.
				if ((keyCode & 0x80000) != 0) {
					setMoveFlag(1);
					GameContext.drawRollNext();
				}
				else if ((keyCode & 0x40820) != 0) {
					GameContext.hero = cs[selected];
					cs[selected].setFrameIndex(baseStats[selected][16], -1);
					GameContext.showToast(59, -1);
				}
				break;
			default:
				break;
			}
			break;
		}
		return true;
	}
	
	/**
	 * The switch reads the old moveFlag, since super.setMoveFlag at the end records the new value.
	 */
	public final void setMoveFlag(int flag) {
		switch(flag) {
		case 1:
			// Coming back from the page only restores the list header, leaving panels where they
			// were.
			if(moveFlag == 2) {
				SpriteCache.releaseSprite(header.getDefinition());
				header.setDefinition(SpriteCache.getSprite(20));
				header.setAnimation(-1);
				header.setPosition(GameEngine.getScreenWidth() >> 1,
						GameEngine.getScreenHeight());
				break;
			}
			// Puts panels back at their list positions and restarts each animation from card data
			// index 11.
			panels[0].setPosition(originX + 80, panels[0].getY());
			panels[1].setPosition(originX + 160, panels[1].getY());
			for (int i = count - 1; i >= 0; i--) {
				final short[] mcdata = PlayerStats.getMcData(cardStats[i][20]);
				panels[i].setAnimation(mcdata[11], -1);
			}
			break;
		// Slide frames: 3 spreads panels to originX and originX + 240, 4 brings them to +40 and
		// +200.
		case 3:
			panels[0].setPosition(originX, panels[0].getY());
			panels[1].setPosition(originX + 240, panels[1].getY());
			break;
		case 4:
			panels[0].setPosition(originX + 40, panels[0].getY());
			panels[1].setPosition(originX + 200, panels[1].getY());
			break;
		// Swaps the header for the page sprite and prepares the page text (data index 19) and name
		// (index 20) for draw().
		case 2:
			SpriteCache.releaseSprite(header.getDefinition());
			header.reset();
			header.setDefinition(SpriteCache.getSprite(22));
			final short[] data = PlayerStats.getMcData(cardStats[selected][20]);
			pageKey = TextCache.getText(data[19]);
			pageChars = GameContext.uiFont.computeLineBreaks(pageKey, 166);
			nameText = TextCache.getText(data[20]);
			GameContext.uiFont.measureText(nameText);
			break;
		default:
			break;
		}
		super.setMoveFlag(flag);
	}
	
	/**
	 * Card ids loaded by this screen; the panel layout places exactly two of them.
	 */
	final private static int cardIds[] = new int[]{1, 2};
}
