/*
 * Keeps a player's numbers in parallel 24-slot arrays (base, equipment, buff, passive skill) and
 * sums them into totalStats in recalcTotals, which also derives attack, defence, hit and the other
 * stats from the four point stats. Buffs live in a 35-row table: tryActivate checks which buffs
 * exclude each other, stores the bonus and schedules an event through EventScheduler. applyBuff
 * and clearBuffBonus then add that bonus to buffStats and take it back out. Skill levels, base
 * stats and config tables are loaded lazily, and records are keyed per variant. loadStats and
 * loadSkills must run before recalcTotals, because it reads skillLevels once set pieces are worn.
 */
package com.dorverel.app;

import app.game.ConfigParser;
import app.game.DataReader;
import app.game.DataReader2;
import app.game.TilesetHelper;
import app.game.RecordStore2;
import java.util.Enumeration;
import java.util.Hashtable;

public class PlayerStats {
	/** 玩家自身属性 0力量,1敏捷,2体力,3幸运,4攻击,5防御,6闪避,7命中,8暴击,9韧性,10血量上限,11魔法上限 */
	protected int[] baseStats=new int[24];
	//装备增加的属性
	private int[] equipStats=new int[24];
	//buff临时增加的属性
	private int[] buffStats=new int[24];
	/** 技能被动 */
	private int[] skillStats=new int[24];
	/**
	 * Rebuilt in place by recalcTotals, so the array returned by getTotalStats stays current.
	 */
	private int[] totalStats=new int[24];
	private static final int MAX_BUFFCOUNT = 35;
	/** 每个技能的状态: [0]是否激活, [1]调度id, [2]加成值, [3]百分比 */
	public int[][] buffs;
	public int variant=0;
	/**
	 * With no skill save, the first id of each pair is seeded as {1,1} and the second as {0,1}.
	 */
	public static final int[][] pairedSkills = {
		{107,102},{108,103},{109,104},{110,105}
	};
	private Hashtable skillLevels;
	private static Hashtable skillTable;
	private static Hashtable skillBonusTable;
	/**
	 * Built on first use and cached, so the variant bit read at that moment decides the file for
	 * the object's lifetime.
	 */
	private int[][] panelRows;
	private int[][] panelLineRows;
	/** 装备id，小于0为无装备 */
	public int[] equippedIds;
	/** 套装部件id */
	private static int[] setItemIds = {
		2130,2230,2330,2430,2530,
		3211,3212,3213,3214,3215
	};
	/** 穿戴的套装部件数，0~5 */
	private int setCount;

	/**
	 * equipStats and skillStats keep their field initializers; every buff row starts as six zeros.
	 */
	public PlayerStats() {
		baseStats=new int[24];
		buffStats=new int[24];
		totalStats=new int[24];
		buffs = new int[MAX_BUFFCOUNT][];
		for (int i = buffs.length - 1; i >= 0; --i) {
			buffs[i] = new int[6];
		}
		loadSkillBonusTable();
	}

	/** 尝试激活一个技能，已激活时则取消
	 * @param tgtId 目标id
	 */
	protected final boolean tryActivate(int id, int level, short[] skillInfo, int tgtId) {
		int[][] buffs = this.buffs;
		int[] buff = buffs[id];
		boolean active = false;
		if (id == 0) {
			buff[0]=1;
			return true;
		}
		short target = skillInfo[1];
		if (target == -1) {//直接发动
			buff[0]=1;
			return true;
		}

		// An active buff 4 blocks every id that reaches this point.
		if (buffs[4][0] > 0) {
			return false;
		}
		// Buff 3 lets only 4 through, and case 4 below then drops 3.
		if (buffs[3][0] > 0 && id != 4) {
			return false;
		}
		if (buffs[11][0] > 0 && id != 11) {
			return false;
		}
		// Buffs 5, 15 and 16 exclude one another.
		if (buffs[15][0] > 0) {
			switch(id){
			case 5: case 16:
				return false;
			}
		}
		if (buffs[16][0] > 0) {
			switch(id){
			case 5: case 15:
				return false;
			}
		}
		if (buffs[5][0] > 0) {
			switch(id){
			case 15: case 16:
				return false;
			}
		}

		if (buffs[8][0] > 0) {
			switch(id){
			case 1:	case 2:	case 3:	case 4:	case 5:
			case 14:
			case 24:
				return false;
			}
		}
		if (buffs[22][0] > 0 && id != 2) {
			return false;
		}
		if (buffs[23][0] > 0 && id != 2) {
			return false;
		}
		if (buffs[21][0] > 0 && id != 3) {
			return false;
		}
		if (buffs[6][0] > 0) {
			switch(id){
			case 1:	case 2:	case 3:	case 4:
				return false;
			}
		}

		// active stays true here, so the block below marks the buff active again and schedules a
		// new event; the old bonus values in [2] and [3] are reused.
		if (buff[0] > 0) {//取消技能，同时取消buff
			if (buff[1] >= 0) EventScheduler.cancel(buff[1]);
			clearBuffBonus(id);
			active=true;
		} else {//激活 & 取消其他技能
			switch(id){
			// Falls through on purpose, so 4 also gets the group handling below.
			case 4:
				if (buffs[3][0] > 0) {
					deactivateBuff(3, false);
				}
			case 1: case 2: case 3:	case 5: case 14:
				// Only the first of 1, 5, 14 that is active with a schedule is stopped, checked in
				// that order; buff 2 is dropped only when none of them qualifies.
				int evokeCnID=-1;
				if (buffs[1][0] > 0 && buffs[1][1] >= 0) evokeCnID=1;
				else if (buffs[5][0] > 0 && buffs[5][1] >= 0) evokeCnID=5;
				else if (buffs[14][0] > 0 && buffs[14][1] >= 0) evokeCnID=14;
				if(evokeCnID>0){
					EventScheduler.cancel(buffs[evokeCnID][1]) ;
					deactivateBuff(evokeCnID, false);
				}else if(buffs[2][0] > 0) deactivateBuff(2, false);
				// Ids 2 and 3 are flagged but leave active false, so no event is scheduled and the
				// call returns false.
				if(id==2||id==3) buff[0]=1;
				else active=true;
				buff[2]=skillInfo[5];//buff bonus
				buff[3]=skillInfo[6];
				break;
			case 10:
			case 24:
				active=true;
				// Percent of baseStats[13]: for example, 20 with baseStats[13]=150 gives 30.
				buff[2]=skillInfo[5]*baseStats[13]/100;
				buff[3]=0;
				break;
			case 8:
				buff[0]=1;
				break;
			default:
				active = true;
				if(skillInfo[4]==0){//是否百分比
					// Integer division can reach 0, for example level 1 and value 50 give 0, and
					// the next line raises it to 1.
					buff[2]=level*skillInfo[5]/100;
				}else buff[2]=skillInfo[5];//buff bonus
				if(buff[2]<=0) buff[2]=1;
				buff[3]=skillInfo[6];
				break;
			}
		}
		if (active) {
			buff[0]=1;
			if (target != -2) {//激活buff
				long when = EventScheduler.time;
				// Ids 1, 2, 4 and 5 fire at the current scheduler time; others fire 1000 later.
				if (id != 1 && id != 4 && id != 2 && id != 5) when += 1000;

				// The returned value is kept in buff[1] and later passed to EventScheduler.cancel.
				buff[1] = EventScheduler.schedule(ObjectPool.obtain(when, skillInfo[3], target, 4, new int[]{1, id}, tgtId));
			}
		}
		return active;
	}

	/**
	 * Maps the buff id to a stat slot and adds buff[2] to it, recording the running amount in
	 * buff[4]. For id 24 the sign is negative: with bonus 30, buff[4] becomes -30 and
	 * buffStats[13] drops by 30. clearBuffBonus then subtracts -30, which restores the slot.
	 */
	protected final void applyBuff(int id) {
		int buffKey=-1;
		int buffSign=1;
		switch (id) {
		case 9:
			buffKey = 10;
			break;
		case 10:
			buffKey = 13;
			break;
		case 12:
			buffKey = 6;
			break;
		case 17:
			buffKey = 5;
			break;
		case 18:
			buffKey = 4;
			break;
		case 19:
			buffKey = 4;
			break;
		case 20:
			buffKey = 7;
			break;
		case 24:
			buffKey = 13;
			buffSign = -1;
			break;
		case 1:
			break;
		default:new StringBuffer().append("是否要处理buff:").append(id);
			break;
		}
		int[][] buffs = this.buffs;
		// The bounds check comes after the switch, so ids above 34 fall through the switch but
		// change nothing.
		if(id>(buffs.length-1)) return;
		int[] buff = buffs[id];
		if (buffKey >= 0) {
			buff[4] += buffSign * buff[2];
			if (buffSign > 0) buffStats[buffKey] += buff[2];
			else buffStats[buffKey] -= buff[2];
		}
		// Each application then shrinks the next one by buff[3] percent, for example 40 at 50
		// becomes 20.
		if (buff[2] > 0 && buff[3] > 0) {
			buff[2] = buff[2] * buff[3] / 100;
		}

		recalcTotals();
	}

	/**
	 * Subtracts the accumulated buff[4] rather than buff[2], so every shrinking application is
	 * fully undone; it does not recalculate totals.
	 */
	private void clearBuffBonus(int id) {
		int buffKey=-1;
		switch (id) {
		case 9:
			buffKey = 10;
			break;
		case 10:
			buffKey = 13;
			break;
		case 12:
			buffKey = 6;
			break;
		case 15:
			buffKey = 10;
			break;
		case 16:
			buffKey = 11;
			break;
		case 17:
			buffKey = 5;
			break;
		case 18:
			buffKey = 4;
			break;
		case 19:
			buffKey = 4;
			break;
		case 20:
			buffKey = 7;
			break;
		case 24:
			buffKey = 13;
			break;
		default:
			break;
		}
		if(buffKey>=0) {
			buffStats[buffKey] -= buffs[id][4];
			buffs[id][4] = 0;
		}
	}

	/** 取消一个技能，同时取消buff
	 * @param autocancel 是否同时取消调度
	 */
	protected final void deactivateBuff(int id, boolean autocancel) {
		int[] buff;
		if ((buff = buffs[id])[0] == 0) return;

		buff[0] = 0;
		if(autocancel&&buff[1]>=0) EventScheduler.cancel(buff[1]);
		clearBuffBonus(id);
		recalcTotals();
	}

	protected final void removeBuff(int id) {
		deactivateBuff(id, false);
	}
	/** 是否有指定的buff对象 */
	public final boolean isBuffActive(int id) {
		if (buffs[id][0] > 0) return true;
		return false;
	}
	/**
	 * Parses segments of the form letter then integer, joined by '|'. For example "S10|a5" adds 10
	 * to slot 0 and 5 to slot 4, and returns the labels with \2+value\0， markup and the trailing
	 * separator removed. When bonusInfo[0] is "0", each value is a percent of baseStats for that
	 * slot.
	 */
	protected final String applyBonusString(int[] stats, String bonus, String[] bonusInfo) {
		StringBuffer s = new StringBuffer();
		final int len=bonus.length();
		if(len<=0) return "";
		final int[] baseStats=this.baseStats;
		//symbol A: Agility,敏捷
		//symbol L: Lucky 幸运
		//symbol S: Strength 力量
		//symbol V: VIT stamina 体力
		//symbol H: 血量上限
		//symbol M: 魔力(法力)上限
		//symbol a: attack 攻击
		//symbol d: defence 防御
		//symbol c: Crit 爆击
		//symbol h: Hit命中
		//symbol f: evade闪避
		//symbol r: Robustness 韧性
		//symbol b, s: 忽略

		//symbol |: Splitter 分隔符

		int pos=0;
		int k = 0;
		int nextpos;
		final boolean isPercent = bonusInfo!=null&&Integer.parseInt(bonusInfo[0])==0;
		while(pos < len){
			int pstat=-1;
			char type=bonus.charAt(pos++);
			nextpos =bonus.indexOf('|',pos);
			if(nextpos<0) nextpos=len;
			// 值
			k = Integer.parseInt(bonus.substring(pos,nextpos));
			pos=nextpos+1;
			switch(type){
			case 'H':
				pstat = 10;//maxHP
				s.append("血量上限");
				break;
			case 'M':
				pstat = 11;//maxMP
				s.append("魔法上限");
				break;

			case 'S':
				pstat = 0;//力量
				s.append("力量");
				break;
			case 'L':
				pstat = 3;//幸运
				s.append("幸运");
				break;
			case 'A':
				pstat = 1;//敏捷
				s.append("敏捷");
				break;
			case 'V':
				pstat = 2;//体力
				s.append("体力");
				break;

			case 'c':
				pstat = 8;//爆击
				s.append("暴击");
				break;
			case 'b':
			case 's':
				break;

			case 'd':
				pstat = 5;//防御
				s.append("防御");
				break;

			case 'r':
				pstat = 9;//韧性
				s.append("韧性");
				break;
			case 'a':
				pstat = 4;//攻击
				s.append("攻击");
				break;

			case 'f':
				pstat = 6;//闪避
				s.append("闪避");
				break;
			case 'h':
				pstat = 7;//命中
				s.append("命中");
				break;
			default:
				// Characters '1' through ':' start a segment that is read again as a whole number:
				// in "35" the type is '3', k was 5 and becomes 35. Only an attack label is
				// appended, and stats are not changed.
				if(type>'0'&&type<';'){
					s.append("攻击");
					k=Integer.parseInt(bonus.substring(bonus.lastIndexOf('|', nextpos - 1) + 1, nextpos));
					s.append("\\2+");
					s.append(k);
					if(isPercent) s.append("%");
					s.append("\\0，");
				}
				new StringBuffer().append("Wrong Bonus ").append(type).append(" = ").append(k);
				break;
			}
			if(pstat>=0){
				s.append("\\2+");
				s.append(k);
				if(isPercent){
					s.append("%");
				}
				s.append("\\0，");
				if(isPercent){
					// Percent of the base value, not the total: 10 with base 40 adds 4.
					k = k*baseStats[pstat]/100;
				}

				stats[pstat]+=k;
			}
		}
		final int charCount=s.length();
		// Drops the final '，' left by the last segment.
		if(charCount>0) s.deleteCharAt(charCount-1);
		return s.toString();
	}

	/* skills *****************************************************************************************/
	protected final Hashtable getSkillLevels(){
		return skillLevels;
	}

	protected final byte[] getSkillState(int id) {
		// Returns {level, assigned}, or null when the id is absent or the table is not loaded.
		if(skillLevels!=null&&id>=0) return (byte[]) skillLevels.get(new Integer(id));
		return null;
	}

	protected final void saveSkills() {
		Hashtable skillLevels=this.skillLevels;
		final int cnt=skillLevels.size();
		// Four bytes per entry: a short id, then the level byte and the assigned byte.
		byte[] data = new byte[cnt<<2];
		DataReader2 h=new DataReader2(data);
		Integer c;
		for (Enumeration en = skillLevels.keys(); en.hasMoreElements();) {
			c = (Integer) en.nextElement();
			short id=c.shortValue();
			byte[] r=(byte[])skillLevels.get(c);
			h.writeShort( id );
			h.writeByte( r[0] );
			h.writeByte( r[1] );
		}
		RecordStore2.writeRecord( TilesetHelper.concatInt("GZ2-RNSKILLTR",variant), h.buffer);
	}

	protected final void loadSkills() {
		byte[] data=RecordStore2.readRecord( TilesetHelper.concatInt("GZ2-RNSKILLTR",variant) );
		// Existing entries are kept; loaded ids overwrite them.
		if(skillLevels==null) skillLevels=new Hashtable();

		Hashtable skillLevels=this.skillLevels;
		if(data!=null){
			final int size=data.length>>2;
			DataReader2 h=new DataReader2(data);
			for (int i = 0; i < size; i++) {
				int id=h.readShort();
				byte level=h.readByte();
				byte assigned=h.readByte();
				skillLevels.put( new Integer(id),new byte[]{level,assigned} );
			}
		}else{//没有存档，初始
			// With no save, every positive id in the panel rows starts at level 0, with its
			// assigned byte taken from column 2 of its skill config row.
			final int[][] rows = getPanelRows();
			final int rowCnt=rows.length;
			for (int i = 0; i < rowCnt; i++) {
				final int len=rows[i].length;
				for (int j = len-1; j >= 0; j--) {
					int skillIndex=rows[i][j];
					if(skillIndex>0){
						Integer id=new Integer(skillIndex);
						if (skillTable == null) loadSkillTable();
						byte[] levels= new byte[] {0, (byte)((short[]) skillTable.get(new Integer(skillIndex)))[2]};
						skillLevels.put( id, levels );
					}
				}
			}
			final int len=pairedSkills.length;
			for (int j = len-1; j >= 0; j--) {
				int skillIndex=pairedSkills[j][0];
				if(skillIndex>0) skillLevels.put( new Integer(skillIndex),new byte[]{1,1} );
				skillIndex=pairedSkills[j][1];
				if(skillIndex>0) skillLevels.put( new Integer(skillIndex),new byte[]{0,1} );
			}
		}
		refreshSkills(false);
	}

	protected final void deleteSkills() {
		RecordStore2.deleteRecord( TilesetHelper.concatInt("GZ2-RNSKILLTR",variant) );
	}

	public final void resetSkillBonus() {
		skillStats=new int[24];
	}

	/** 根据技能配置表重新刷新加成 recalcTotals */
	public final void refreshSkills(boolean needCountTotal) {
		resetSkillBonus();
		final Hashtable skillLevels=this.skillLevels;
		if( skillLevels!=null ) {
			for (Enumeration en = skillLevels.keys(); en.hasMoreElements();) {
				int skillIndex=((Integer)en.nextElement()).intValue();
				int learned=((byte[])skillLevels.get(new Integer(skillIndex)))[0];
				if (learned > 0 && PlayerStats.getSkillData(skillIndex)[0] == 2){
					if( (skillIndex==52||skillIndex==53) && setCount<=0 ) continue;
					applySkillBonus(skillIndex, learned);
				}
			}
		}
		if (needCountTotal) {
			recalcTotals();
		}
	}

	/** 仅处理属性加成(被动技能)
	 * @param index skillIndex
	 * @param level skillLevel
	 */
	public final void applySkillBonus(int skillIndex, int level) {
		if(skillIndex<0) return;
		String[] bonus = PlayerStats.getSkillBonusText(skillIndex);
		if (bonus != null) {
			// Entry 0 of the bonus row is the percent flag, so level n uses entry n, for example
			// level 1 uses bonus[1].
			applyBonusString(skillStats,bonus[1 + (level - 1)], bonus);
		}
	}

	private static void loadSkillTable() {
		if( skillTable!=null ) return;
		skillTable=ConfigParser.loadTable("/skill.ini",0, 1,"SKILL","UTF-8");
	}

	/** 技能配置数据 */
	public static short[] getSkillData(int index) {
		if( skillTable==null ) loadSkillTable();
		return (short[]) skillTable.get(new Integer(index));
	}

	protected static Hashtable getSkillTable() {
		if( skillTable==null ) loadSkillTable();
		return skillTable;
	}

	/** 技能加成配置 */
	public static String[] getSkillBonusText(int index) {
		if( skillBonusTable==null ) loadSkillBonusTable();
		return (String[]) skillBonusTable.get( new Integer(index) );
	}

	private static void loadSkillBonusTable() {
		if( skillBonusTable!=null ) return;
		skillBonusTable=ConfigParser.loadTable("/skillBonus.ini",0, 3,"SB","UTF-8");
	}

	/**
	 * Each config row starts with a count followed by that many ids; rows with count 0 stay null.
	 * Bit 2 of variant picks the alternate file.
	 */
	public final int[][] getPanelRows() {
		if(panelRows==null){
			String iniFile="/panelst.ini";
			if( (variant&2)!=0 ) iniFile="/panelst1.ini";
			Hashtable table = ConfigParser.loadTable(iniFile,0,0,"panelST","UTF-8");
			final int rowCount = table.size();
			int[][] rows = panelRows = new int[rowCount][];
			int[] row;
			int cnt;
			for (int i = 0; i < rowCount; i++) {
				row = (int[]) table.get(new Integer(i));
				if ((cnt = row[0]) > 0) {
					rows[i] = new int[cnt];
					System.arraycopy(row, 1, rows[i], 0, cnt);
				}
			}
		}
		return panelRows;
	}

	/**
	 * Same row layout and caching as getPanelRows.
	 */
	public final int[][] getPanelLineRows() {
		if(panelLineRows==null){
			Hashtable table;
			{
				String iniFile="/panelstline.ini";
				if( (variant&2)!=0 ) iniFile="/panelstline1.ini";
				table = ConfigParser.loadTable(iniFile,0,0,"panelSTLine","UTF-8");
			}
			int rowCount = table.size();
			int[][] rows = panelLineRows = new int[rowCount][];
			int[] row;
			int cnt;
			for (int i = 0; i < rowCount; i++) {
				row = (int[]) table.get(new Integer(i));
				if ((cnt = row[0]) > 0) {
					rows[i] = new int[cnt];
					System.arraycopy(row, 1, rows[i], 0, cnt);
				}
			}
		}
		return panelLineRows;
	}


	//------------------- stats -----------------------------------------------
	protected final void recalcEquipment(boolean needCountTotal) {
		int[] _equip=equippedIds;
		int[] equipStats=this.equipStats = new int[24];

		if (_equip != null) {
			String s;
			for (int i = 0; i<5; i++) {
				int itemID=_equip[i];
				if (itemID >= 0) {
					s = ItemStorage.getBagSlot(0,itemID).getString(0);
					if(s!=null&&s.length()>0) applyBonusString(equipStats,s,null);
				}
			}
		}
		if (needCountTotal) {
			recalcTotals();
		}
	}

	public final int[] getTotalStats() {
		return totalStats;
	}

	public final int[] getBaseStats() {
		return baseStats;
	}

	/**
	 * The order matters: point stats are summed first, then the derived stats are computed from
	 * them, then equipment, buff and skill bonuses are added to slots 4 to 14, and finally the set
	 * bonus is added. Derived values are also written back into baseStats, so strength 12 gives an
	 * attack of 60 in both arrays.
	 */
	protected final void recalcTotals() {
		final int[] totalStats=this.totalStats;
		final int[] baseStats=this.baseStats;
		final int[] equipStats=this.equipStats;
		final int[] buffStats=this.buffStats;
		final int[] skillStats=this.skillStats;

		final int pointLen=4;
		final int profession=baseStats[20];

		// 0~3 基础属性: 0力量, 1敏捷, 2体力, 3幸运
		for (int i = 0; i < pointLen; i++) {
			totalStats[i] = baseStats[i]+equipStats[i]+buffStats[i]+skillStats[i];
		}

		// 15~23 其他基础属性
		for (int i = 15; i < 24; i++) {
			totalStats[i] =baseStats[i];
		}

		// 4~12 衍生属性
		baseStats[4]=totalStats[4] = totalStats[0]*5;//攻击=5*力量
		baseStats[5]=totalStats[5] = totalStats[1]/2;//防御=敏捷/2
		baseStats[6]=totalStats[6] = totalStats[1]/3;//闪避=敏捷/3
		baseStats[7]=totalStats[7] = totalStats[3]*2/3;//命中=幸运*2/3
		baseStats[10]=totalStats[10] = totalStats[2]*30+totalStats[21]*7;//maxHP
		baseStats[11]=totalStats[11] = totalStats[2]*20+totalStats[21]*3;//maxMP
		baseStats[12] = totalStats[12] = totalStats[3]/10;
		if (profession < 0) {
			baseStats[8] = totalStats[8] = 0;//暴击
		} else {
			baseStats[8] = totalStats[8] = totalStats[3]/3;//暴击 = Lucky/3;
		}
		totalStats[13] = baseStats[13];
		totalStats[14] = baseStats[14];

		int[] staticStats;
		int[] dynamicStats;

		for (int i = 4; i < 15; i++) {
			dynamicStats = equipStats;
			staticStats = buffStats;
			totalStats[i] += dynamicStats[i]+staticStats[i]+skillStats[i];
		}
		if(setCount>0){
			final int dpsKey = 52, defenceKey = 53;
			final int baseAttack = baseStats[4];
			final int baseDefence = baseStats[5];

			final Hashtable skillLevels=this.skillLevels;
			byte lv;
			// Requires entries for 52 and 53 in skillLevels. With 3 set pieces, a learned 52 and a
			// base attack of 60, attack gains 60*15/100 = 9.
			if( (lv=((byte[])skillLevels.get(new Integer(dpsKey)))[0])>0 ){
				//攻击+
				totalStats[4]+=(baseAttack*(setCount*5))/100;
			}

			if( (lv=((byte[])skillLevels.get(new Integer(defenceKey)))[0])>0 ){
				//防御+
				totalStats[5]+=(baseDefence*(setCount*5))/100;
			}
		}
	}
	/**
	 * Recounts set pieces from int field 1 of each equipped item, then refreshes skills and
	 * totals; equipStats itself is not recomputed.
	 */
	public final void recalcAllEquipment(){
		int[] ids=equippedIds;
		int count=ids.length,id;
		DataReader item;
		setCount=0;
		for (int i=0;i<count;i++){
			if((id=ids[i])>=0){
				item = (ItemStorage.getBagSlot(0,id));
				updateSetCount(item.getInt(1),true);
			}
		}
		refreshSkills(true);
	}

	/** 是否是指定的套装衣服 */
	public static boolean isSetItem(int id){
		int[] itemIds=setItemIds;
		int count=itemIds.length;
		for (int i=0; i<count; i++){
			if(id==itemIds[i]) return true;
		}
		return false;
	}

	/**
	 * Ids that are not set pieces are ignored; the count is clamped to 0 through 5.
	 */
	public final void updateSetCount(int id, boolean increment){
		int[] itemIds=setItemIds;
		int count=itemIds.length;
		for (int i=0; i<count; i++){
			if(id==itemIds[i]){
				if(increment) ++setCount;
				else --setCount;
				if(setCount<0){
					setCount=0;
					return;
				}
				if(setCount>5) setCount=5;
				return;
			}
		}
		//id为非套装衣物，忽略
		return ;
	}

	/**
	 * Layout is 30 bytes: four shorts (8), shorts for slots 15 to 17 (6), little-endian ints for
	 * 18 to 20 (12), a byte for 21, a short for 22 and a byte for 23.
	 */
	protected final void saveStats() {
		byte[] data = new byte[30];
		DataReader2 h=new DataReader2(data);
		final int[] baseStats=this.baseStats;
		for (int i = 0; i < 4; i++) {
			h.writeShort(baseStats[i]);
		}
		for (int i=15;i<24;i++){
			switch(i){
			case 18:
			case 19:
			case 20: {
				int k=baseStats[i];
				// 小端写入int
				byte[] buffer=h.buffer;
				int pos=h.position;
				buffer[pos++]=(byte)k;
				buffer[pos++]=(byte)(k>>8);
				buffer[pos++]=(byte)(k>>16);
				buffer[pos++]=(byte)(k>>>24);
				h.position=pos;
				break;
			}
			case 21:
			case 23:
				h.writeByte(baseStats[i]);
				break;
			case 22:
				h.writeShort(baseStats[i]);
				break;
			default:
				h.writeShort(baseStats[i]);
				break;
			}
		}
		RecordStore2.writeRecord(TilesetHelper.concatInt("GZ2-MCBA",variant),data);
	}
	/**
	 * A saved record restores slots 0 to 3 and 15 to 23 and refills 13 and 14 from the mc data
	 * row; without one, the row for variant seeds the starting values.
	 */
	protected final void loadStats(boolean needCountTotal) {
		if(baseStats==null) baseStats=new int[24];
		int[] baseStats=this.baseStats;
		byte[] data = RecordStore2.readRecord(TilesetHelper.concatInt("GZ2-MCBA",variant));
		if (data != null) {
			int i;
			DataReader2 h=new DataReader2(data);
			for (i = 0; i < 4; i++) {
				baseStats[i] = h.readShort();
			}
			for (i=15;i<24;i++){
				switch(i){
				case 18:
				case 19:
				case 20:
					baseStats[i]= h.readInt();
					break;
				case 21:
				case 23:
					baseStats[i]= h.readByte();
					break;
				case 22:
					baseStats[i]= h.readShort();
					break;
				default:
					baseStats[i]=h.readShort();
					break;
				}
			}
			short[] values=getMcData(baseStats[20]);
			baseStats[14]=values[6];
			baseStats[13]=values[5];
		} else {
			baseStats[20]=variant;
			baseStats[22]=1;

			baseStats[18]=0;
			baseStats[21]=1;
			baseStats[19]=0;

			short[] values=getMcData(baseStats[20]);
			baseStats[1] =values[1];
			baseStats[0] =values[0];
			baseStats[2] =values[2];
			baseStats[3] =values[3];

			baseStats[15] =values[4];

			baseStats[16] =values[9];
			baseStats[17] =values[11];

			baseStats[23] =values[8];

			baseStats[14] =values[6];
			baseStats[13] =values[5];
		}
		if (needCountTotal) {
			recalcTotals();
		}
	}

	protected final void deleteStats() {
		RecordStore2.deleteRecord(TilesetHelper.concatInt("GZ2-MCBA",variant));
	}

	/**
	 * Loaded on first call and cached; returns null for an index with no row.
	 */
	public static short[] getMcData(int index) {
		if( mcDataTable==null ) mcDataTable = ConfigParser.loadTable("/mc_data.ini", 2, 1,"mcData","UTF-8");
		return (short[]) mcDataTable.get(new Integer(index));
	}
	protected static Hashtable mcDataTable;
}
