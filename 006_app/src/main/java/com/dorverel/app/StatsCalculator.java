/*
 * Computes a character's stats from four 23-slot arrays (base, equipment, buff and passive-skill
 * bonuses), which recalcTotals combines into totalStats. Buffs live in a 35-row table: addBuff
 * applies blocking rules and schedules an expiry timer, applyBuff adds a buff's value into
 * buffBonus, and clearBuffEffect or removeBuff takes it back out. Bonus strings from equipment
 * text and skill tables go through parseBonus, which adds to a target array and also builds
 * display text. Base stats are saved and loaded through Storage under a key built from jobId, and
 * the ini lookup tables are loaded on first use.
 */
package com.dorverel.app;

import engine.DataBuffer;
import engine.IniLoader;
import engine.Profiler;
import engine.Storage;
import engine.TextUtil;
import java.util.Enumeration;
import java.util.Hashtable;

public class StatsCalculator {
	/** 基础属性 力量 敏捷 体力 幸运 攻击 防御 闪避 命中 暴击 韧性 血上限 魔上限 */
	protected int[] baseStats = new int[23];
	/** 装备加成属性 */
	private int[] equipBonus = new int[23];
	/** buff加成属性 */
	private int[] buffBonus = new int[23];
	/**
	 * Passive-skill bonuses, replaced with a fresh zeroed array on every refreshSkills call.
	 */
	private int[] skillBonus = new int[23];
	/**
	 * Slots 15 to 22 are copied straight from baseStats; every other slot is base plus the three
	 * bonus arrays.
	 */
	int[] totalStats = new int[23];
	/** 每个buff: 0是否启用 1计时器编号 2数值 3百分比 */
	public int[][] buffs;
	public int jobId = 0;
	public Hashtable skillLevels;
	static Hashtable skillData;
	private static Hashtable skillBonusData;
	/**
	 * Loaded once per instance, so a later jobId change does not switch the file that was picked.
	 */
	private int[][] panelData;
	int[][] extraTable;
	/**
	 * refreshEquipBonus reads only the first five entries, and a negative id marks an empty slot.
	 */
	public int[] equipIds;
	protected static Hashtable mcData;

	{
		baseStats = new int[23];
		buffBonus = new int[23];
		totalStats = new int[23];
		// Each row has six ints. Besides the documented slots, slot 4 holds the amount applyBuff
		// added to buffBonus, so clearBuffEffect can subtract exactly that amount.
		buffs = new int[35][];
		for (int i = buffs.length - 1; i >= 0; i--) {
			buffs[i] = new int[6];
		}
	}

	/**
	 * A true result means the buff took effect and may have a timer. arr[1] is the timer type,
	 * arr[3] goes to the timer, arr[4] == 0 makes arr[5] a percent of baseValue, and arr[6] is a
	 * percent.
	 */
	protected final boolean addBuff(final int buffId, final int baseValue, final short[] arr,
			final int casterId) {
		final int[] buf = buffs[buffId];
		if (buffId == 0) {
			buf[0] = 1;
			return true;
		}
		final short timerType = arr[1];
		if (timerType == -1) {
			buf[0] = 1;
			return true;
		}
		// Blocking rules: active 4 rejects everything; 3 rejects all but 4; 11 all but 11; 8
		// rejects 1-5, 14 and 24; 22 and 23 allow only 2; 21 allows only 3; 6 rejects 1-4.
		if (buffs[4][0] > 0) {
			return false;
		}
		if (buffs[3][0] > 0 && buffId != 4) {
			return false;
		}
		if (buffs[11][0] > 0 && buffId != 11) {
			return false;
		}
		if (buffs[8][0] > 0) {
			switch (buffId) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 14:
			case 24:
				return false;
			}
		}
		if (buffs[22][0] > 0 && buffId != 2) {
			return false;
		}
		if (buffs[23][0] > 0 && buffId != 2) {
			return false;
		}
		if (buffs[21][0] > 0 && buffId != 3) {
			return false;
		}
		if (buffs[6][0] > 0) {
			switch (buffId) {
			case 1:
			case 2:
			case 3:
			case 4:
				return false;
			}
		}

		boolean ok = false;
		// Reapplying an active buff cancels its timer and undoes its stat effect. It keeps the
		// stored buf[2] and buf[3] and is then rescheduled below.
		if (buf[0] > 0) { // 已存在
			if (buf[1] >= 0)
				Scheduler.cancel(buf[1]);
			clearBuffEffect(buffId);
			ok = true;
		} else {
			int tmpId = 0;
			switch (buffId) {
			// Buff 4 first drops an active 3 and then falls through into the shared handling.
			case 4:
				if (buffs[3][0] > 0) {
					removeBuff(3, false);
				}
			case 1:
			case 2:
			case 3:
			case 5:
			case 14:
				// Only the first of buffs 1, 5 and 14 that has a live timer is replaced; if none
				// has one, an active 2 is removed instead.
				tmpId = -1;
				if (buffs[1][0] > 0 && buffs[1][1] >= 0) {
					tmpId = 1;
				} else if (buffs[5][0] > 0
						&& buffs[5][1] >= 0) {
					tmpId = 5;
				} else if (buffs[14][0] > 0 && buffs[14][1] >= 0) {
					tmpId = 14;
				}
				if (tmpId > 0) {
					Scheduler.cancel(buffs[tmpId][1]);
					removeBuff(tmpId, false);
				} else if (buffs[2][0] > 0) {
					removeBuff(2, false);
				}
				// Buffs 2 and 3 become active with ok still false, so they get no timer and the
				// method returns false.
				if (buffId == 2 || buffId == 3) {
					buf[0] = 1;
				} else {
					ok = true;
				}
				buf[2] = arr[5];
				buf[3] = arr[6];
				break;
			case 8:
				// Buff 8 is marked active without a timer, and the method returns false.
				buf[0] = 1;
				break;
			case 10:
			case 24:
				ok = true;
				// Example: arr[5] = 20 with base slot 13 = 500 gives buf[2] = 100.
				buf[2] = arr[5] * baseStats[13] / 100;
				buf[3] = 0;
				break;
			default:
				ok = true;
				// Example: arr[4] = 0, arr[5] = 15 and baseValue = 200 give 30. Results of zero or
				// below are raised to 1.
				if (arr[4] == 0)
					buf[2] = (arr[5] * baseValue) / 100;
				else
					buf[2] = arr[5];
				if (buf[2] <= 0)
					buf[2] = 1;
				buf[3] = arr[6];
				break;
			}
		}
		Profiler.start("Timer_add_buff");
		if (ok) {
			buf[0] = 1;
			// A timer type of -2 keeps the buff active with no expiry timer. Otherwise the timer
			// fires 1000 ms after Scheduler.currentTime, carrying {1, buffId} and the caster.
			if (timerType != -2) {
				buf[1] = Scheduler.schedule(GameTimer.create(Scheduler.currentTime + 1000L, arr[3], timerType, 4, new int[] { 1, buffId }, casterId));
			}
		}
		Profiler.stop("Timer_add_buff", 1);
		return ok;
	}

	/**
	 * Maps the buff id to a stat slot, adds buff[2] there and keeps the signed running total in
	 * buff[4]; buff 24 subtracts instead. Each call stacks again, and a set buff[3] then scales
	 * buff[2], for example 40 at 50 becomes 20 for the next call.
	 */
	protected final void applyBuff(final int id) {
		//真加上
		int i = -1, d = 1;
		switch (id) {
		case 1:
			break;
		case 9:
			i = 10;
			break;
		case 10:
			i = 13;
			break;
		case 12:
			i = 6;
			break;
		case 17:
			i = 5;
			break;
		case 18:
		case 19:
			i = 4;
			break;
		case 20:
			i = 7;
			break;
		case 24:
			i = 13;
			d = -1;
			break;
		default:
			new StringBuffer().append("是否要处理buff:").append(id);
			break;
		}
		final int[] buff = buffs[id];
		if (i >= 0) {
			buff[4] += d * buff[2];
			if (d > 0) {
				buffBonus[i] += buff[2];
			} else
				buffBonus[i] -= buff[2];
		}
		if (buff[2] > 0 && buff[3] > 0) {
			buff[2] = buff[2] * buff[3] / 100;
		}
		recalcTotals();
	}

	/**
	 * Subtracts whatever buff[4] recorded and zeroes it, so calling it twice is harmless. It does
	 * not recalculate totals; the caller must do that.
	 */
	private void clearBuffEffect(final int buffId) {
		int i = -1;
		switch (buffId) {
		case 9:
			i = 10;
			break;
		case 10:
			i = 13;
			break;
		case 12:
			i = 6;
			break;
		case 15:
			i = 10;
			break;
		case 16:
			i = 11;
			break;
		case 17:
			i = 5;
			break;
		case 18:
			i = 4;
			break;
		case 19:
			i = 4;
			break;
		case 20:
			i = 7;
			break;
		case 24:
			i = 13;
			break;
		}
		if (i >= 0) {
			buffBonus[i] -= buffs[buffId][4];
			buffs[buffId][4] = 0;
		}
	}

	/**
	 * Does nothing for an inactive buff. The timer is cancelled only when showTips is true.
	 */
	protected final void removeBuff(final int id, final boolean showTips) {
		final int[] buf = buffs[id];
		if (buf[0] == 0)
			return;
		buf[0] = 0;
		if (showTips && buf[1] >= 0)
			Scheduler.cancel(buf[1]);
		clearBuffEffect(id);
		recalcTotals();
	}

	protected final void endBuff(final int id) {
		removeBuff(id, false);
	}

	public final boolean isBuffActive(final int id) {
		return buffs[id][0] > 0;
	}

	/**
	 * 解析bonus域
	 * @param stats
	 * @param bonus 加成内容
	 * @param extra 附加信息 第一项为0时按百分比处理
	 */
	protected final String parseBonus(final int[] stats, final String bonus, final String[] extra) {
		// Entries are a letter followed by an integer, separated by '|', e.g. "S5|a12". S adds 5
		// to stats[0] and appends "力量\2+5\0，"; a adds 12 to stats[4], or 12 * baseStats[4] / 100
		// when percent is on.
		final StringBuffer b = new StringBuffer();
		final int len = bonus.length();
		if (len <= 0) {
			return "";
		}
		final int[] bs = baseStats;
		int start = 0, end;
		int value;
		char ch;
		int idx;
		boolean percent = false;
		// Percent mode applies only to the second letter group, never to S, A, L or V.
		if (extra != null && Integer.parseInt(extra[0]) == 0) {
			percent = true;
		}
		while (start < len) {
			idx = -1;
			ch = bonus.charAt(start);
			start++;
			if ((end = bonus.indexOf('|', start)) < 0)
				end = len;
			value = Integer.parseInt(bonus.substring(start, end));
			start = end + 1;
			//书写
			switch (ch) {
			case 'A': //敏捷
				idx = 1;
				b.append("敏捷");
				break;
			case 'L': //幸运
				idx = 3;
				b.append("幸运");
				break;
			case 'S': //力量
				idx = 0;
				b.append("力量");
				break;
			case 'V': //体力
				idx = 2;
				b.append("体力");
				break;
			}
			// Primary attributes are always added flat and skip the second switch.
			if (idx >= 0) {
				stats[idx] += value;
				b.append("\\2+").append(value).append("\\0，");
				continue;
			}
			switch (ch) {
			case 'H': //血上限
				idx = 10;
				b.append("血量上限");
				break;
			case 'M': //魔上限
				idx = 11;
				b.append("魔法上限");
				break;
			case 'a': //攻击
				idx = 4;
				b.append("攻击");
				break;
			case 'b':
			// 'b' and 's' are accepted but add nothing and write no text.
			case 's':
				break;
			case 'c': //暴击
				idx = 8;
				b.append("暴击");
				break;
			case 'd': //防御
				idx = 5;
				b.append("防御");
				break;
			case 'f': //闪避
				idx = 6;
				b.append("闪避");
				break;
			case 'h': //命中
				idx = 7;
				b.append("命中");
				break;
			case 'r': //韧性
				idx = 9;
				b.append("韧性");
				break;
			default:
				// For '1' to ':', the whole bonus string is parsed as one integer and shown as
				// attack text, but nothing is added to stats.
				if (ch > '0' && ch < ';') {
					b.append("攻击");
					final int whole = Integer.parseInt(bonus);
					b.append("\\2+").append(whole);
					if (percent)
						b.append("%");
					b.append("\\0，");
				}
				new StringBuffer().append("Wrong Bonus ").append(ch).append(" = ").append(value);
				break;
			}
			// Every index in the second group is positive, so this only skips unknown letters.
			if (idx > 0) {
				b.append("\\2+").append(value);
				if (percent)
					b.append("%");
				b.append("\\0，");
				if (percent)
					value = value * bs[idx] / 100;
				stats[idx] += value;
			}
		}
		// Removes the last character, which is the trailing comma; idx is reused here as the
		// length.
		if ((idx = b.length()) > 0) {
			b.deleteCharAt(idx - 1);
		}
		final String ret = b.toString();
		return ret;
	}

	/**
	 * The first byte of the returned array is the skill level, as refreshSkills reads it.
	 */
	protected final byte[] getSkillBytes(final int id) {
		if (skillLevels == null || id < 0) {
			return null;
		}
		return (byte[]) skillLevels.get(new Integer(id));
	}

	public final void clearSkillBonus() {
		skillBonus = new int[23];
	}

	/** 更新技能加成 */
	public final void refreshSkills(final boolean update) {
		// Rebuilding from zero stops removed or downgraded skills from lingering. Only skills with
		// a level above 0 and info[0] == 2 contribute.
		clearSkillBonus();
		if (skillLevels != null) {
			final Hashtable list = skillLevels;
			final Enumeration e = list.keys();
			byte level;
			Integer key;
			while (e.hasMoreElements()) {
				key = (Integer) e.nextElement();
				level = ((byte[]) list.get(key))[0];
				if (level > 0) {
					final short[] info = StatsCalculator.getSkillInfo(key.intValue());
					if (info[0] == 2) { // 被动技能
						applySkill(key.intValue(), level);
					}
				}
			}
		}
		if (update)
			recalcTotals();
	}

	/** 应用技能加成
	 */
	public final void applySkill(final int id, final int level) {
		if (id < 0) {
			return;
		}
		final String[] bonus = StatsCalculator.getSkillBonus(id);
		if (bonus != null) {
			// Level n reads bonus[n]. bonus[0] doubles as the extra field, and a value of 0 there
			// switches on percent mode.
			parseBonus(skillBonus, bonus[1 + (level - 1)], bonus);
		}
	}

	public static void loadSkillData() {
		if (skillData != null) {
			return;
		}
		// Loaded only once; later calls return early.
		skillData = IniLoader.load("/skill.ini", 0, 1, "SKILL", "UTF-8");
	}

	/**
	 * 获取技能信息
	 * @param id
	 */
	public static short[] getSkillInfo(final int id) {
		if (skillData == null) {
			loadSkillData();
		}
		return (short[]) skillData.get(new Integer(id));
	}

	public static String[] getSkillBonus(final int id) {
		if (skillBonusData == null) {
			if (skillBonusData == null) {
				skillBonusData = IniLoader.load("/skillBonus.ini", 0, 3, "SB", "UTF-8");
			}
		}
		return (String[]) skillBonusData.get(new Integer(id));
	}

	public final int[][] getPanelStats() {
		if (panelData == null) {
			String name = "/panelst.ini";
			if ((jobId & 2) != 0) {
				name = "/panelst1.ini";
			}
			final Hashtable data = IniLoader.load(name, 0, 0, "panelST", "UTF-8");
			final int len = data.size();
			panelData = new int[len][];
			int[] tmp;
			int leng = 0;
			for (int i = 0; i < len; i++) {
				// Row keys must run 0..size-1. The first int is the count of values that follow,
				// and rows with a count of 0 stay null.
				tmp = (int[]) data.get(new Integer(i));
				leng = tmp[0];
				if (leng > 0) {
					panelData[i] = new int[leng];
					System.arraycopy(tmp, 1, panelData[i], 0, leng);
				}
			}
		}
		return panelData;
	}

	protected final void refreshEquipBonus(final boolean update) {
		equipBonus = new int[23];
		final int[] is = equipIds;
		final int[] bonus = equipBonus;
		if (is != null) {
			String tmp;
			for (int i = 0; i < 5; i++) {
				if (is[i] >= 0 && (tmp = ItemBag.getItem(0, is[i]).getText(0)) != null && tmp.length() > 0) {
					// Equipment bonuses are always flat, because extra is null.
					parseBonus(bonus, tmp, null);
				}
			}
		}
		if (update)
			recalcTotals();
	}

	public final int[] getBaseStats() {
		return baseStats;
	}

	protected final void recalcTotals() {
		final int[] total = totalStats;
		final int[] b = baseStats;
		final int[] eb = equipBonus;
		final int[] buf = buffBonus;
		final int[] sb = skillBonus;
		// The job comes from base slot 19, not from the jobId field.
		final int jobId = b[19];
		for (int i = 0; i < 4; i++) {
			total[i] = b[i] + eb[i] + buf[i] + sb[i];
		}
		for (int i = 15; i < 23; i++) {
			total[i] = b[i];
		}
		// These derived values are written back into baseStats, so base slots 4 to 11 are
		// overwritten on every call. Example: agility 40 gives crit 10, toughness 4, dodge 4 and
		// hit 8.
		b[11] = total[11] = total[3] * 20;
		b[8] = total[8] = total[1] / 4;
		b[9] = total[9] = total[1] / 9;
		b[6] = total[6] = total[1] / 10;
		b[7] = total[7] = total[1] / 5;
		switch (jobId) {
		case 1:
		case 257:
		case 513:
			// Example: strength 100 and stamina 30 give attack 35 + 30 = 65, defense 102 and HP
			// 500 + 750 = 1250.
			b[4] = total[4] = total[0] * 35 / 100 + total[2];
			b[5] = total[5] = total[0] + 2;
			b[10] = total[10] = total[0] * 5 + total[2] * 25;
			break;
		case 2:
		case 1026:
		case 2050:
			b[4] = total[4] = total[3] * 35 / 100 + 2 * total[0];
			b[5] = total[5] = total[0] + 2;
			b[10] = total[10] = total[0] * 5 + total[2] * 25;
			break;
		default:
			b[4] = total[4] = total[0] * 35 / 100;
			b[5] = total[5] = total[3];
			b[10] = total[10] = total[2] * 25;
			break;
		}
		// Slots 13 and 14 come from the character table through loadStats, and the loop below then
		// adds bonuses to them.
		total[13] = b[13];
		total[14] = b[14];
		for (int i = 4; i < 15; i++) {
			total[i] += eb[i] + buf[i] + sb[i];
		}
	}

	protected final void saveStats() {
		// Layout: four shorts, shorts for slots 15-16, four-byte ints for 17-19 and bytes for
		// 20-22, 27 bytes in total.
		final byte[] data = new byte[29];
		final DataBuffer b = new DataBuffer(data);
		final int[] stats = baseStats;
		for (int i = 0; i < 4; i++) {
			b.writeShort(stats[i]);
		}
		for (int i = 15; i < 23; i++) {
			switch (i) {
			case 17:
			case 18:
			case 19: {
				// 按小端写入int
				final int value = stats[i];
				final byte[] bytes = b.data;
				int pos = b.position;
				bytes[pos++] = (byte) value;
				bytes[pos++] = (byte) (value >> 8);
				bytes[pos++] = (byte) (value >> 16);
				bytes[pos++] = (byte) (value >>> 24);
				b.position = pos;
				break;
			}
			case 20:
			case 21:
			case 22:
				b.writeByte(stats[i]);
				break;
			default:
				b.writeShort(stats[i]);
				break;
			}
		}
		// loadStats reads back from the same key.
		Storage.save(TextUtil.join("GZ2-MCBA", jobId), data);
	}

	protected final void loadStats(final boolean update) {
		if (baseStats == null) {
			baseStats = new int[23];
		}
		final int[] bs = baseStats;
		final String name = TextUtil.join("GZ2-MCBA", jobId);
		final byte[] temp = Storage.load(name);
		if (temp != null) {
			final DataBuffer b = new DataBuffer(temp);
			for (int i = 0; i < 4; i++)
				bs[i] = b.readShort();
			for (int i = 15; i < 23; i++) {
				switch (i) {
				case 17:
				case 18:
				case 19:
					bs[i] = b.readInt();
					break;
				case 20:
				case 21:
				case 22:
					bs[i] = b.readByte();
					break;
				default:
					bs[i] = b.readShort();
					break;
				}
			}
			// Only the persisted slots are restored; slots 13 and 14 are refreshed from the table
			// row for the job in slot 19.
			final short[] mcData = getMcData(bs[19]);
			bs[14] = mcData[6];
			bs[13] = mcData[5];
		} else {
			final short[] mcData;
			// A new character takes its defaults from the table. Note the order: agility from
			// index 1, strength from 0, stamina from 3 and luck from 2.
			bs[19] = jobId;
			bs[21] = 0;
			bs[17] = 0;
			bs[20] = 1;
			bs[18] = 0;
			mcData = getMcData(bs[19]);
			bs[1] = mcData[1];
			bs[0] = mcData[0];
			bs[2] = mcData[3];
			bs[3] = mcData[2];
			bs[15] = mcData[4];
			bs[16] = mcData[9];
			bs[17] = mcData[11];
			bs[22] = mcData[8];
			bs[14] = mcData[6];
			bs[13] = mcData[5];
		}
	}

	/** 从人物数据表里得到人物属性 **/
	public static short[] getMcData(final int id) {
		if (mcData == null) {
			// Loaded once and keyed by job id.
			mcData = IniLoader.load("/mc_data.ini", 2, 1, "mcData", "UTF-8");
		}
		return (short[]) mcData.get(new Integer(id));
	}
}
