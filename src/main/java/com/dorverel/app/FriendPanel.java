/*
 * Keeps up to four partner slots in static state shared by the panel and the rest of the game.
 * flags marks a slot unlocked when it holds 1, marked marks it active, and markedCount counts
 * active slots against the limit maxFriends. saveState and loadState store this state in the
 * 10-byte "FRIEND_RMS" record. Other code unlocks slots through setFlag, and the panel toggles
 * active slots in accept; both apply the change to the hero through setFriendMark. enterTab lays
 * out a list of at most four rows with a hint box, and draw shows names, icons, the selected
 * slot's hint and the count of free slots.
 */
package com.dorverel.app;

import app.game.GameEngine;
import app.game.RecordStore2;
import java.util.Hashtable;

public final class FriendPanel extends MainMenuScreen {
	private int itemIndex = -1;

	private int itemsX;

	private int itemsY;

	private int itemWidth;

	private int itemHeight;

	private int itemShowCount;

	private int txtHintX;

	private int txtHintY;

	private int txtHintWidth;

	private int txtHintHeight;

	/**
	 * Only the value 1 counts as unlocked (see isFlagged).
	 */
	public static byte[] flags = new byte[4];

	/**
	 * Limit on simultaneously active slots. It is 1 by default and raised to 4 by resetFriends or
	 * show when the team is unlocked.
	 */
	public static byte maxFriends = 1;

	/**
	 * True when at least one slot is unlocked. It is recomputed in show and zeroes the free-slot
	 * count in draw.
	 */
	private static boolean hasFlag = false;

	public static boolean[] marked = new boolean[4];

	/**
	 * Not saved directly; loadState derives it from maxFriends and the stored free-slot byte.
	 */
	private static int markedCount;

	// Record layout: [0..3] flags, [4] maxFriends, [5..8] marked, [9] free slots
	public static void saveState() {
		byte[] data;
		(data = new byte[10])[4] = maxFriends;
		for (int n = 0; n < 4; n++) {
			data[n] = flags[n];
		}

		for (int i = 5; i < 9; i++) {
			data[i] = marked[i - 5] ? (byte) 1 : 0;
		}

		// Example: limit 4 with 1 active slot stores 3. Negative values are stored as 0.
		int freeSlots = maxFriends - markedCount;
		if (freeSlots < 0)
			freeSlots = 0;

		data[9] = (byte) freeSlots;
		RecordStore2.writeRecord("FRIEND_RMS", data);
	}

	public static void loadState() {
		byte[] data;
		// A missing or short record leaves the current static state unchanged.
		if ((data = RecordStore2.readRecord("FRIEND_RMS")) != null && data.length >= 10) {
			for (int i = 0; i < 4; i++) {
				byte flag = data[i];
				flags[i] = flag;
			}
			maxFriends = data[4];
			for (int i = 5; i < 9; i++) {
				marked[i - 5] = data[i] == 1;
			}

			// Reverses the saveState arithmetic: limit 4 with 3 free slots gives 1 active.
			markedCount = maxFriends - data[9];
			if (markedCount < 0) {
				markedCount = 0;
			}
		}

	}

	/**
	 * Deletes the saved record and restores defaults: limit 4 if the team is unlocked and 1
	 * otherwise, no active count, all slots locked and no partner skill.
	 */
	public static void resetFriends() {
		RecordStore2.deleteRecord("FRIEND_RMS");
		if (GameContext.teamUnlocked) {
			maxFriends = 4;
		} else {
			maxFriends = 1;
		}

		markedCount = 0;
		flags = new byte[4];
		GameContext.hero.setPartnerSkill(-1);
	}

	/**
	 * Locking a slot (flag 0) always deactivates it. Unlocking activates it only while markedCount
	 * is below the limit. Example: limit 1 with one slot active means a newly unlocked slot stays
	 * inactive.
	 */
	public static void setFlag(int idx, byte flag) {
		if (flags[idx] != flag) {
			if (flag == 0) {
				if (markedCount > 0) {
					--markedCount;
				}

				GameContext.hero.setPartnerSkill(-1);
				marked[idx] = false;
			} else if (markedCount < maxFriends) {
				++markedCount;
				marked[idx] = true;
			}

			flags[idx] = flag;
			// setFriendMark runs only when the slot was locked or actually activated, so an unlock
			// over the limit changes no skills.
			if (flag == 0 || marked[idx]) {
				setFriendMark(idx, isFlagged(idx));
			}
		}
	}

	private static boolean isFlagged(int idx) {
		return flags[idx] == 1;
	}

	// Toggles the friend's paired skill and keeps current HP/MP in line with the new maxima.
	private static void setFriendMark(int index, boolean active) {
		PlayerStats stats;
		int[] totals;
		// Maxima are read before the skill change so the HP adjustment below can compare them
		// against the new values.
		int oldMaxHp = (totals = (stats =  GameContext.hero.getStats()).getTotalStats())[10];
		int oldMaxMp = totals[11];
		int skillId = PlayerStats.pairedSkills[index][1];
		Hashtable levels;
		byte[] level = (byte[]) (levels = stats.getSkillLevels()).get(new Integer(skillId));
		// The level entry is {current, max}: activating sets current to max, deactivating sets it
		// to 0.
		levels.put(new Integer(skillId), new byte[] { active ? level[1] : 0, level[1] });
		if (PlayerStats.getSkillData(skillId)[0] == 2) {
			stats.refreshSkills(true);
		}

		int newMaxHp = totals[10];
		int newMaxMp = totals[11];
		int value;
		// A higher max HP raises current HP by the same amount, and a lower one only clamps.
		// Example: max 100 to 120 with HP 80 gives 100.
		if (oldMaxHp != newMaxHp) {
			value = GameContext.hero.getHp();
			int diff;
			if ((diff = newMaxHp - oldMaxHp) > 0) {
				value += diff;
			} else if (value > newMaxHp) {
				value = newMaxHp;
			}

			GameContext.hero.setHp(value);
		}

		if (oldMaxMp != newMaxMp) {
			value = GameContext.hero.getMaxHp();
			int diff;
			if ((diff = newMaxMp - oldMaxMp) > 0) {
				value += diff;
			} else if (value > newMaxMp) {
				value = newMaxMp;
			}

			GameContext.hero.setMaxHp(value);
		}

		short[] skillData = PlayerStats.getSkillData(skillId);
		String name = TextCache.getText(skillData[7]);
		if (active) {
			GameContext.hero.setPartnerSkill(PlayerStats.pairedSkills[index][0]);
			GameContext.showMessage("开启队友：" + name, 1000);
		} else {
			GameContext.hero.setPartnerSkill(-1);
			GameContext.showMessage("关闭队友：" + name, 1000);
		}

	}

	/**
	 * Example: height 200 gives 143 - 16 = 127, then a list area of 121, a list of 90 (75%) and a
	 * hint of 31. That is 90/22 = 4 rows, remainder 2, so 4 rows capped at 4 and a list height of
	 * 84.
	 */
	public final void enterTab(int screenIndex) {
		super.enterTab(screenIndex);
		int areaHeight = height - 27 - 30;
		int footerHeight = 16;
		int listAreaHeight = (areaHeight -= footerHeight) - 6;
		int listHeight = listAreaHeight * 75 / 100;
		int hintHeight = listAreaHeight - listHeight;
		int rows = listHeight / 22 + listHeight % 22 / 18;
		if (rows > 4) {
			rows = 4;
		}

		itemShowCount = rows;
		itemWidth = 160;
		itemHeight = itemShowCount * 22 - 4;
		itemsX = left + (width - itemWidth >> 1);
		// Centers the list, the 6-pixel gap and the hint box together inside the area.
		itemsY = super.top + 27 + (areaHeight - itemHeight - 6 - hintHeight >> 1);
		txtHintX = itemsX;
		txtHintY = itemsY + itemHeight + 6;
		txtHintWidth = itemWidth;
		txtHintHeight = hintHeight;
	}

	public final void show() {
		super.show();
		enterTab(3);
		// Raises the limit to 4 only when payment option 11, the feature and the team unlock all
		// allow it; it never lowers the limit here.
		if (BaseForm.isPayEnabled(11)) {
			if (GameContext.featureOpen && GameContext.teamUnlocked) {
				maxFriends = 4;
			}
		}

		hasFlag = false;

		for (int i = 0; i < 4; i++) {
			if (flags[i] == 1) {
				hasFlag = true;
				break;
			}
		}

	}

	public final void back() {
		super.back();
		itemIndex = -1;
	}

	public final void draw() {
		super.draw();
		GameEngine.setDrawColor(16777215);
		int showCount = itemShowCount;
		int x = itemsX;
		int y = itemsY;
		// Same scroll rule as the selection: the selected slot stays on the last visible row.
		int first = itemIndex - showCount + 1 > 0 ? itemIndex - showCount + 1 : 0;
		String hint = "";

		for (int row = 0; row < showCount; ++row) {
			int index = row + first;
			String name;
			if (isFlagged(index)) {
				short[] skillData = PlayerStats.getSkillData(PlayerStats.pairedSkills[index][1]);
				spriteSheet.paintFrameAt(index + 112, x + -1 + 11, y - 1 + row * 22 + 11, 0);
				name = TextCache.getText(skillData[7]);
				byte hintOffset = 0;
				// With the team unlocked, the hint text comes from an index 4 further along.
				if (GameContext.teamUnlocked) {
					hintOffset = 4;
				}

				if (itemIndex == index) {
					hint = TextCache.getText(skillData[8] + hintOffset);
				}
			} else {
				name = "???";
				spriteSheet.paintFrameAt(116, x + -1 + 11, y - 1 + row * 22 + 11, 0);
			}

			// Unlocked but inactive slots get a tiled overlay on their icon.
			if (!marked[index] && isFlagged(index)) {
				GameEngine.fillTiled(GameEngine.currentGraphics, x - 1, y - 1 + row * 22, 20, 20);
			}

			GameEngine.drawRect(x - 1, y - 1 + row * 22, 20, 20);
			GameEngine.setDrawColor(0);
			GameEngine.fillScreenRect(x - 1 + 20 + 2, y - 1 + row * 22, itemWidth + 2 - 20 - 2, 20);
			GameEngine.setDrawColor(16777215);
			GameEngine.drawRect(x - 1 + 20 + 2, y - 1 + row * 22, itemWidth + 2 - 20 - 2, 20);
			GameContext.uiFont.drawString(GameEngine.currentGraphics, name, x + 20 + 2, y + 9 + row * 22, 6);
		}

		GameEngine.setDrawColor(0);
		GameEngine.fillScreenRect(txtHintX - 1, txtHintY - 1, txtHintWidth + 2, txtHintHeight + 2);
		GameEngine.setDrawColor(16777215);
		GameEngine.drawRect(txtHintX - 1, txtHintY - 1, txtHintWidth + 2, txtHintHeight + 2);
		GameEngine.setDrawColor(0);
		GameEngine.fillScreenRect(left + 8, super.top + height - 30 - 12, width - 16, 16);
		GameEngine.setDrawColor(16777215);
		GameEngine.drawRect(left + 8, super.top + height - 30 - 12, width - 16, 16);
		GameContext.uiFont.setColorIndex(3);
		int freeSlots = maxFriends - markedCount;
		// Shown as 0 when no slot is unlocked, whatever the limit is.
		if (!hasFlag || freeSlots < 0) {
			freeSlots = 0;
		}

		GameContext.uiFont.drawString(GameEngine.currentGraphics, "可开启队友数：" + freeSlots, left + 8 + 2,
				super.top + height - 30 - 12 + 1, 20);
		GameContext.uiFont.setColorIndex(0);
		if (this.itemIndex >= 0) {
			if (!isFlagged(this.itemIndex)) {
				hint = "???";
			}

			GameContext.uiFont.drawString(GameEngine.currentGraphics, hint, txtHintX, txtHintY, 20);
			GameEngine.setDrawColor(16711680);
			int selY = itemsY + this.itemIndex * 22 - 1;
			// The highlight stays on the last visible row when the list has scrolled.
			if (this.itemIndex > itemShowCount - 1) {
				selY = itemsY + (itemShowCount - 1) * 22 - 1;
			}

			GameEngine.drawRect(itemsX - 1 + 20 + 2, selY, itemWidth + 2 - 20 - 2, 20);
			// The progress bar appears only when fewer than all four slots fit on screen.
			if (4 > itemShowCount) {
				MainMenuScreen.drawProgressBar(itemsX + itemWidth + 2 + 3, itemsY, 3, itemShowCount * 22 - 4,
						this.itemIndex, itemShowCount, 4);
			}
		}

	}

	public final void setMoveFlag(int flag) {
		super.setMoveFlag(flag);
		// Move flag 2 selects the first slot; any other value clears the selection, which hides
		// the hint and the highlight.
		if (flag == 2) {
			itemIndex = 0;
		} else {
			itemIndex = -1;
		}

	}

	public final boolean accept(MessageDispatcher event) {
		int[] args = event.getArgs();
		switch (event.getType()) {
		case 2:
			int keyCode = args[1];

			if ((keyCode & 258) != 0) {
				if (this.itemIndex > 0) {
					--this.itemIndex;
				}
			} else if ((keyCode & 16388) != 0) {
				// Four slots, so index 3 is the last.
				if (this.itemIndex < 3) {
					++this.itemIndex;
				}
			} else if ((keyCode & 1032) != 0) {
				// left is ignored in this list
			} else if ((keyCode & 4112) != 0) {
				// right is ignored in this list
			} else if ((keyCode & 264224) != 0) {
				// The first confirm with no selection only selects slot 0; locked slots ignore
				// confirm.
				if (this.itemIndex < 0) {
					this.itemIndex = 0;
				} else {
					if (!isFlagged(this.itemIndex)) {
						break;
					}

					// Below the limit a slot can be switched either way; at the limit it can only
					// be switched off.
					if (markedCount < maxFriends) {
						if (marked[this.itemIndex]) {
							--markedCount;
							if (markedCount < 0) {
								markedCount = 0;
							}

							marked[this.itemIndex] = false;
							setFriendMark(this.itemIndex, false);
							new StringBuffer().append("取消标记队友 ").append(this.itemIndex);
						} else {
							++markedCount;
							marked[this.itemIndex] = true;
							setFriendMark(this.itemIndex, true);
							new StringBuffer().append("标记队友 ").append(this.itemIndex);
						}
					} else if (marked[this.itemIndex]) {
						--markedCount;
						if (markedCount < 0) {
							markedCount = 0;
						}

						marked[this.itemIndex] = false;
						setFriendMark(this.itemIndex, false);
						new StringBuffer().append("取消标记队友 ").append(this.itemIndex);
					} else {
						// At the limit, activating another slot either opens purchase option 11
						// (when available and the team is still locked) or reports the current
						// limit.
						if (BaseForm.isPayEnabled(11)) {
							if (GameContext.featureOpen && !GameContext.teamUnlocked) {
								GameContext.openFeature(11);
							}
						} else {
							GameContext.showMessage(
									"目前只能开启\\2" + maxFriends + "\\0个队友！", 1000);
						}

					}
				}
			}

			new StringBuffer().append("m_itemIndex = ").append(itemIndex);
		default:
			return true;
		}
		return true;
	}
}
