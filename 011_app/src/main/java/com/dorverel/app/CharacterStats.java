/*
 * Keeps a character's stats in parallel 24-slot arrays: base stats, equipment, buff and skill
 * bonuses, and the totals built from them. load fills the base stats from a saved record or from
 * the job's row in the mc data table, and save writes them back. Buffs live in 35 six-int rows;
 * applyBuff checks which active buffs block a new one and schedules an expiry timer, unapplyBuff
 * adds a buff's value to buffBonus, and clearBuffBonus withdraws it. Equipment and skill bonuses
 * come from '|'-separated bonus strings read by parseBonusString. The static ini tables are loaded
 * on first use and shared by all instances; each bonus change should be followed by recalcTotals.
 */
package com.dorverel.app;

import graphics.DataReader;
import graphics.ImageDrawer;
import graphics.IniLoader;
import graphics.Log;
import graphics.RecordStore2;
import java.util.Enumeration;
import java.util.Hashtable;

public class CharacterStats
{
   // Base stats
   protected int[] stats;

   // Equip bonus
   private int[] equipBonus;

   // Buff bonus
   private int[] buffBonus;

   // Skill bonus
   private int[] skillBonus;

   // totals
   int[] totals;

   // Per-buff state: [0] flag, [1] timer, [2] value, [3] modifier
   public int[][] buffs;

   // Character job
   public int job;

   /**
    * Maps an Integer skill ID to a byte[] status whose first byte is the learned level;
    * recalcSkills and getStatusData read it.
    */
   public Hashtable statusTable;

   /**
    * Static and shared, filled once from /skill.ini; recalcSkills applies only the skills whose
    * entry has 2 as its first element.
    */
   static Hashtable skillTable;

   /**
    * Each entry's element 0 holds the flags passed to parseBonusString, where a first flag of 0
    * means percentages; element N holds the bonus string for level N.
    */
   private static Hashtable skillBonusTable;

   /**
    * Built once by getPanelTable and then reused; a row stays null when its stored length is 0.
    */
   private int[][] panelTable;

   int[][] extraTable;

   /**
    * recalcEquipBonus reads the first five slots, and a negative ID marks an empty slot.
    */
   public int[] equipIds;

   /**
    * Static per-job base data, loaded on first use by getMcData.
    */
   protected static Hashtable mcDataTable;

   /**
    * All buff rows start at zero, so every buff begins inactive. Slot [4] of a row holds the
    * amount that unapplyBuff has currently added to buffBonus.
    */
   public CharacterStats()
   {
      job = 0;
      stats = new int[24];
      equipBonus = new int[24];
      buffBonus = new int[24];
      skillBonus = new int[24];
      totals = new int[24];

      buffs = new int[35][];
      for (int i = buffs.length - 1; i >= 0; i--)
      {
         buffs[i] = new int[6];
      }
   }

//---------------- Buff Begin ----------------

   // Applies a buff described by skill data
   protected final boolean applyBuff(int buff, int level, short[] data, int dst)
   {
      int[] bs = buffs[buff];

      // Buff 0 only sets its flag; it skips the blocking checks and gets no timer.
      if (buff == 0)
      {
         bs[0] = 1;
         return true;
      }

      // data[1] is the duration handed to the timer: -1 only sets the flag, and -2 (checked below)
      // activates the buff without an expiry timer.
      short time = data[1];
      if (time == -1)
      {
         // a period of -1 only sets the flag
         bs[0] = 1;
         return true;
      }

      // Active buffs block new ones. While 4 is active nothing can be applied, not even 4 again; 3
      // allows only 4, 11 only 11, 22 and 23 only 2, 21 only 3; 8 and 6 block their listed groups.
      // For example, with 22 active, applyBuff(3, ...) returns false before any state changes.
      if (buffs[4][0] > 0)
         return false;

      if (buffs[3][0] > 0 && buff != 4)
         return false;

      if (buffs[11][0] > 0 && buff != 11)
         return false;

      if (buffs[8][0] > 0)
      {
         switch (buff)
         {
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

      if (buffs[22][0] > 0 && buff != 2)
         return false;

      if (buffs[23][0] > 0 && buff != 2)
         return false;

      if (buffs[21][0] > 0 && buff != 3)
         return false;

      if (buffs[6][0] > 0)
      {
         switch (buff)
         {
            case 1:
            case 2:
            case 3:
            case 4:
               return false;
         }
      }

      boolean ret = false;

      // Reapplying an active buff cancels its running timer and withdraws the bonus stored in slot
      // [4], but keeps the value and modifier from the earlier call, then schedules a fresh timer.
      if (bs[0] > 0)
      {
         // already active: restart it
         if (bs[1] >= 0)
            TimerQueue.cancelTimer(bs[1]);
         
         // Clear original buff bonus
         clearBuffBonus(buff);

         ret = true;
      }
      else
      {
         switch (buff)
         {
            // Buff 4 first removes buff 3 and then falls through into the shared group below.
            case 4:

               if (buffs[3][0] > 0)
                  removeBuff(3);

            case 1:
            case 2:
            case 3:
            case 5:
            case 14:
               // only one of these buffs stays active
               int BUFF = -1;
               // Searches 1, then 5, then 14 for an active buff with a timer ID of 0 or more. Only
               // the first match is cancelled and removed; if none matches, an active buff 2 is
               // removed instead, and its timer is not cancelled.
               if (buffs[1][0] > 0 && buffs[1][1] >= 0)
                  BUFF = 1;
               else if (buffs[5][0] > 0 && buffs[5][1] >= 0)
                  BUFF = 5;
               else if (buffs[14][0] > 0 && buffs[14][1] >= 0)
                  BUFF = 14;

               if (BUFF > 0)
               {
                  TimerQueue.cancelTimer(buffs[BUFF][1]);
                  this.removeBuff(BUFF);
               }
               else if (buffs[2][0] > 0)
               {
                  this.removeBuff(2);
               }

               // Buffs 2 and 3 are marked active here but leave ret false, so they get no timer
               // and the method returns false for them.
               if (buff != 2 && buff != 3)
               {
                  ret = true;
               }
               else
               {
                  bs[0] = 1;
               }

               bs[2] = data[5];
               bs[3] = data[6];
               break;

            case 8:
               bs[0] = 1;
               break;

            // The value is data[5] percent of base stat 13: data[5]=20 with stats[13]=500 gives
            // 100. The modifier is 0, so unapplyBuff never scales this value.
            case 10:
            case 24:
               ret = true;
               bs[2] = data[5] * this.stats[13] / 100;
               bs[3] = 0;
               break;

            // When data[4] is 0 the value scales with level: level 3 and data[5]=250 give
            // 750/100=7. Otherwise data[5] is used as it is. Either way the value is at least 1.
            default:
               ret = true;

               if (data[4] == 0)
               {
                  bs[2] = level * data[5] / 100;
               }
               else
               {
                  bs[2] = data[5];
               }

               if (bs[2] <= 0) bs[2] = 1;
               bs[3] = data[6];
               break;
         }
      }

      Log.startTimer("Timer_add_buff");

      if (ret)
      {
         // Set Buff
         bs[0] = 1;

         // The first timer event fires 1000 ms from the current queue time and carries data[3],
         // the duration, type 4 and the payload {1, buff}. The returned ID is kept in bs[1] so the
         // timer can be cancelled later.
         if (time != -2)
         {
            bs[1] = TimerQueue.addTimer(TimerEvent.create(TimerQueue.currentTime + 1000L, data[3], time, 4, new int[] {1, buff}, dst));
         }
      }

      Log.stopTimer("Timer_add_buff", 1);

      return ret;
   }

   // Adds the buff's value to its stat bonus, then scales the value by its modifier
   protected final void unapplyBuff(int buff)
   {
      // Maps the buff to the stat index it changes; buff 24 subtracts, and any buff with no
      // mapping changes no stat here.
      int org_stat = -1;
      int sign = 1;

      switch (buff)
      {
         case 1:
            break;

         case 9:
            org_stat = 10;
            break;

         case 10:
            org_stat = 13;
            break;

         case 12:
            org_stat = 6;
            break;

         case 17:
            org_stat = 5;
            break;

         case 18:
            org_stat = 4;
            break;

         case 19:
            org_stat = 4;
            break;

         case 20:
            org_stat = 7;
            break;

         case 24:
            org_stat = 13;
            sign = -1;
            break;

         default:
            new StringBuffer().append("是否要处理buff:").append(buff);
            break;
      }

      if (buffs == null || buff >= buffs.length || buffs[buff] == null)
         return;

      int[] bs = buffs[buff];

      // Slot [4] tracks the net amount added, so clearBuffBonus can withdraw it exactly. Buff 9
      // with value 40 adds 40 to buffBonus[10] and sets [4] to 40; buff 24 moves both in the
      // negative direction.
      if (org_stat >= 0)
      {
         bs[4] += (sign > 0) ? bs[2] : -bs[2];
         if (sign > 0)
         {
            this.buffBonus[org_stat] += bs[2];
         }
         else
         {
            this.buffBonus[org_stat] -= bs[2];
         }
      }

      // After each call the value shrinks to its modifier percent, so value 40 with modifier 50
      // adds 40, then 20, then 10 on later calls. This only happens when both numbers are
      // positive.
      if (bs[2] > 0 && bs[3] > 0)
      {
         bs[2] = bs[2] * bs[3] / 100;
      }

      recalcTotals();
   }

   /**
    * Withdraws the amount recorded in slot [4] and zeroes it, so calling it twice is harmless. It
    * does not recompute totals; endBuff does that afterwards.
    */
   private void clearBuffBonus(int buff)
   {
      int org_stat = -1;

      switch (buff)
      {
         case 9:
            org_stat = 10;
            break;

         case 10:
            org_stat = 13;
            break;

         case 12:
            org_stat = 6;
            break;

         case 15:
            org_stat = 10;
            break;

         case 16:
            org_stat = 11;
            break;

         case 17:
            org_stat = 5;
            break;

         case 18:
            org_stat = 4;
            break;

         case 19:
            org_stat = 4;
            break;

         case 20:
            org_stat = 7;
            break;

         case 24:
            org_stat = 13;
            break;

         default:
            break;
      }

      if (org_stat >= 0)
      {
         buffBonus[org_stat] -= buffs[buff][4];
         buffs[buff][4] = 0;
      }

   }

   // Ends an active buff
   protected final void endBuff(int buff, boolean cancelTimer)
   {
      // Ending a buff that is already inactive does nothing.
      int[] bs = buffs[buff];
      if (bs[0] == 0) return;

      bs[0] = 0;
      // removeBuff passes false here, which leaves any timer whose ID is in bs[1] scheduled.
      if (cancelTimer && bs[1] >= 0)
      {
         TimerQueue.cancelTimer(bs[1]);
      }

      clearBuffBonus(buff);
      recalcTotals();
   }

   protected final void removeBuff(int buff)
   {
      endBuff(buff, false);
   }

   public final boolean isBuffActive(int buff)
   {
      if (buffs[buff][0] > 0)
         return true;

      return false;
   }

//---------------- Buff End ----------------

//---------------- Bonus Begin ----------------

   /**
    * Parse bonus string
    * 
    * @param src The data[] to be filled by this method's result
    * @param bonus The bonus string
    * @param flags Bonus flags
    * 
    * @return bonus description
    */
   protected final String parseBonusString(int[] src, String bonus, String[] flags)
   {
      // Each entry is a one-character code followed by an integer, and entries are separated by
      // '|': "S5|a10" adds 5 to src[0] and 10 to src[4]. Each described entry is appended to the
      // text with its value between \2+ and \0 markers.
      StringBuffer sb = new StringBuffer();

      int n = bonus.length();
      if (n <= 0) return "";

      int[] stats = this.stats;
      int p = 0;
      int bac = 0;

      // a first flag of 0 means the values are percentages
      if (flags != null && Integer.parseInt(flags[0]) == 0)
         bac = 1;

      while (p < n)
      {
         int idx = -1;
         // The value runs from just after the code up to the next '|', or to the end of the
         // string. A value that is not a number throws NumberFormatException.
         char c0 = bonus.charAt(p++);
         int next = bonus.indexOf('|', p);
         // last entry
         if (next < 0) next = n;

         int value = Integer.parseInt(bonus.substring(p, next));
         p = next + 1;

         switch (c0)
         {
            case 'A':
               idx = 1;
               sb.append("敏捷");
               break;

            case 'L':
               idx = 3;
               sb.append("幸运");
               break;

            case 'S':
               idx = 0;
               sb.append("力量");
               break;

            case 'V':
               idx = 2;
               sb.append("体力");
               break;
         }

         // The four primary stats (codes A, L, S, V) are always added as absolute values, even in
         // percentage mode.
         if (idx >= 0)
         {
            src[idx] += value;

            // e.g. "+30"
            sb.append("\\2+");
            sb.append(value);
            sb.append("\\0，");
            continue;
         }

         switch (c0)
         {
            case 'H':
               idx = 10;
               sb.append("血量上限");
               break;

            case 'M':
               idx = 11;
               sb.append("魔法上限");
               break;

            case 'a':
               idx = 4;
               sb.append("攻击");
               break;

            // 'b' and 's' read a value but add nothing to src or to the text.
            case 'b':
            case 's':
               break;

            case 'c':
               idx = 8;
               sb.append("暴击");
               break;

            case 'd':
               idx = 5;
               sb.append("防御");
               break;

            case 'f':
               idx = 6;
               sb.append("闪避");
               break;

            case 'h':
               idx = 7;
               sb.append("命中");
               break;

            case 'r':
               idx = 9;
               sb.append("韧性");
               break;

            default:
               // Codes '1' to ':' only add text. The number shown is read from the start of the
               // entry, code character included, so the entry "35" displays 35.
               if (c0 > '0' && c0 < ';')
               {
                  sb.append("攻击");
                  int m = Integer.parseInt(bonus.substring(bonus.lastIndexOf('|', next - 1) + 1, next));
                  sb.append("\\2+");
                  sb.append(m);
                  if (bac != 0) sb.append("%");
                  sb.append("\\0，");
               }
               new StringBuffer().append("Wrong Bonus ").append(c0).append(" = ").append(value);
               break;
         }

         // idx can't be 0 here, because code S, which maps to index 0, is handled above.
         if (idx > 0)
         {
            // e.g. "+30"

            sb.append("\\2+");
            sb.append(value);
            if (bac != 0) sb.append("%");
            sb.append("\\0，");

            // percentage of the base stat
            if (bac != 0)
            {
               // In percentage mode the value becomes a share of this character's base stat, not
               // its total: 10 with stats[7]=80 adds 8.
               value = value * stats[idx] / 100;
            }

            src[idx] += value;
         }
      }

      // drop the trailing separator
      p = sb.length();
      // Removes the last character, which is the separator written after the last described entry.
      if (p > 0) sb.deleteCharAt(p - 1);

      return sb.toString();
   }

   protected final byte[] getStatusData(int tid)
   {
      // Returns null when there is no status table or the ID is negative.
      if (statusTable == null || tid < 0)
         return null;

      return (byte[])statusTable.get(new Integer(tid));
   }

//---------------- Skill Begin ----------------

   /**
    * Clears the skill bonus.
    */
   public final void resetSkillBonus()
   {
      // Swaps in a fresh zeroed array rather than clearing the old one.
      skillBonus = new int[24];
   }

   /**
    * Recalculates the skill bonus from the learned skills.
    */
   public final void recalcSkills(boolean totals)
   {
      resetSkillBonus();

      if (statusTable != null)
      {
         Integer key;

         Enumeration e = statusTable.keys();
         while (e.hasMoreElements())
         {
            byte[] status = (byte[])statusTable.get(key = (Integer)e.nextElement());

            int skillID = key.intValue();
            int level = status[0];

            // Applies only learned skills (level above 0) whose skill data has type 2 in element
            // 0.
            if (level > 0 && getSkillData(skillID)[0] == 2)
               applySkill(skillID, level);
         }
      }

      // Callers can pass false to apply several changes and recompute the totals once.
      if (totals) recalcTotals();
   }

   /**
    * Adds the bonus of the given skill level to the skill bonus.
    * 
    * @param skillID int
    */
   public final void applySkill(int skillID, int level)
   {
      if (skillID < 0) return;

      String[] skill = getSkillBonusData(skillID);

      if (skill != null)
      {
         // Level 1 reads skill[1], so the level must be between 1 and the number of bonus strings.
         // The whole entry serves as the flags array.
         parseBonusString(skillBonus, skill[1 + (level - 1)], skill);
      }
   }

   /**
    * Loads Skill Data
    */
   public static void loadSkillTable()
   {
      if (skillTable != null)
         return;

      skillTable = IniLoader.load("/skill.ini", 0, 1, "SKILL", "UTF-8");
   }

   /**
    * Retrieves Skill Data from cache.
    */
   public static short[] getSkillData(int id)
   {
      if (skillTable == null)
         loadSkillTable();

      return (short[])skillTable.get(new Integer(id));
   }

   /**
    * Retrieves Skill Bonus Data from cache
    * 
    * @param id skill's ID
    * 
    * @return String[]
    */
   public static String[] getSkillBonusData(int id)
   {
      // Loaded on first call and cached for all instances.
      if (skillBonusTable == null)
      {
         if (skillBonusTable == null)
            skillBonusTable = IniLoader.load("/skillBonus.ini", 0, 3, "SB", "UTF-8");
      }

      return (String[])skillBonusTable.get(new Integer(id));
   }

//---------------- Skill End ----------------

//---------------- Bonus End ----------------

//---------------- Load/Save/Initializer Begin ----------------

   public final int[][] getPanelTable()
   {
      Hashtable table;

      // The file is chosen by bit 1 of job (job 2 reads panelst1.ini, job 1 reads panelst.ini) and
      // the result is cached, so later changes to job do not reload it.
      if (panelTable == null)
      {
         String filename = "/panelst.ini";

         if ((job & 2) != 0)
         {
            filename = "/panelst1.ini";
         }

         table = IniLoader.load(filename, 0, 0, "panelST", "UTF-8");

         int nTab = table.size();
         int[][] pt = panelTable = new int[nTab][];

         int i, len;
         int[] panel;

         for (i = 0; i < nTab; i++)
         {
            // Each entry's element 0 is a count, followed by that many values to copy. The keys
            // are expected to run from 0 to size-1.
            panel = (int[])table.get(new Integer(i));

            if ((len = panel[0]) > 0) 
            {
               pt[i] = new int[len];
               System.arraycopy(panel, 1, pt[i], 0, len);
            }
         }
      }

      return panelTable;
   }

   /**
    * Recalculates the equipment bonus.
    */
   protected final void recalcEquipBonus(boolean totals)
   {
      // A fresh array means a removed item leaves no leftover bonus.
      equipBonus = new int[24];

      int[] ids = equipIds;
      int[] total = equipBonus;

      if (ids != null)
      {
         String bonus;
         for (int p = 0; p < 5; p++)
            if (ids[p] >= 0)
               if ((bonus = InventoryManager.getItem(0, ids[p]).getString(0)) != null && bonus.length() > 0)
               {
                  // The flags are null, so every equipment bonus value is absolute.
                  parseBonusString(total, bonus, null);
               }
      }

      if (totals) recalcTotals();
   }

   public final int[] getStats()
   {
      return stats;
   }

   /**
    * Recalculates derived and total stats.
    */
   protected final void recalcTotals()
   {
      int[] tots = totals;

      int[] sts = stats;
      int[] eb = equipBonus;
      int[] bb = buffBonus;
      int[] sb = skillBonus;

      // The job used here is taken from base stat 20, not from the job field.
      int i, job = sts[20];

      for (i = 0; i < 4; i++)
         tots[i] = sts[i] + eb[i] + bb[i] + sb[i];

      // Slots 15 to 23 are copied from the base stats unchanged.
      for (i = 15; i < 24; i++)
         tots[i] = sts[i];

      // derived stats
      tots[11] = sts[11] = tots[3] * 20;
      tots[8] = sts[8] = tots[1] / 4;
      tots[9] = sts[9] = tots[1] / 9;
      tots[6] = sts[6] = tots[1] / 10;
      tots[7] = sts[7] = tots[1] / 5;

      // job-specific stats
      switch (job)
      {
         case 1:
         case 257:
         case 513:
            tots[4] = sts[4] = ((tots[0] * 35) / 100) + tots[2];
            tots[5] = sts[5] = tots[0] + 2;
            tots[10] = sts[10] = tots[0] * 5 + tots[2] * 25;
            break;

         case 2:
         case 1026:
         case 2050:
            tots[4] = sts[4] = ((tots[3] * 35) / 100) + (tots[0] * 2);
            tots[5] = sts[5] = tots[0] + 2;
            tots[10] = sts[10] = tots[0] * 5 + tots[2] * 25;
            break;

         default:
            tots[4] = sts[4] = ((tots[0] * 35) / 100);
            tots[5] = sts[5] = tots[3];
            tots[10] = sts[10] = tots[2] * 25;
            break;
      }

      tots[13] = sts[13];
      tots[14] = sts[14];

      // Equipment, buff and skill bonuses for slots 4 to 14 are added on top of the derived
      // values, so only the totals include them.
      for (i = 4; i < 15; i++)
      {
         tots[i] += eb[i] + bb[i] + sb[i];
      }
   }

   /**
    * Saves the base stats to the record store.
    */
   protected final void save()
   {
      // The record is 29 bytes: four shorts for stats 0-3, shorts for stats 15-17, four-byte ints
      // for 18-20 and single bytes for 21-23.
      byte[] merged = new byte[29];
      DataReader ds = new DataReader(merged);

      int i;
      int[] sts = stats;

      for (i = 0; i < 4; i++)
         ds.writeShort(sts[i]);
      for (i = 15; i < 24; i++)
      {
         switch (i)
         {
            case 18:
            case 19:
            case 20:
               // 32-bit little-endian value
               int vl = sts[i];

               byte[] buf = ds.buffer;
               int pos = ds.position;
               buf[pos++] = (byte)(vl);
               buf[pos++] = (byte)((vl) >> 8);
               buf[pos++] = (byte)((vl) >> 16);
               buf[pos++] = (byte)((vl) >>> 24);
               ds.position = pos;
               break;

            case 21:
            case 22:
            case 23:
               ds.writeByte(sts[i]);
               break;

            default:
               ds.writeShort(sts[i]);
         }
      }

      // Records are keyed by the prefix combined with the job field, so each job keeps its own
      // save.
      RecordStore2.save(ImageDrawer.makeName("GZ2-MCBA", job), merged);
   }

   /**
    * Loads the base stats from the record store, or initializes them from the job data.
    * 
    * @param bDB unused
    */
   protected final void load(boolean bDB)
   {
      if (stats == null)
      {
         stats = new int[24];
      }

      int i;
      int[] sts = stats;

      int job = this.job;
      {
         byte[] data;
         // A saved record restores stats 0-3 and 15-23 in the same order save writes them. Stats
         // 13 and 14 are not saved and are always reread from the mc data of the saved job.
         if ((data = RecordStore2.load(ImageDrawer.makeName("GZ2-MCBA", job))) != null)
         {
            DataReader dr = new DataReader(data);

            for (i = 0; i < 4; i++)
               sts[i] = dr.readShort();
            for (i = 15; i < 24; i++)
            {
               switch (i)
               {
                  case 18:
                  case 19:
                  case 20:
                     sts[i] = dr.readInt();
                     break;

                  case 21:
                  case 22:
                  case 23:
                     sts[i] = dr.readByte();
                     break;

                  default:
                     sts[i] = dr.readShort();
               }
            }

            short[] data_ = getMcData(sts[20]);
            sts[14] = data_[6];
            sts[13] = data_[5];
            return;
         }

         // A new character starts from its job's mc data with level-style counters reset. Note
         // that stats 2 and 3 take data elements 3 and 2 respectively, and stats 4 to 12 are left
         // for recalcTotals.
         sts[20] = job;
         sts[22] = 0;
         sts[18] = 0;
         sts[21] = 1;
         sts[19] = 0;

         short[] data_ = getMcData(sts[20]);

         sts[1] = data_[1];
         sts[0] = data_[0];
         sts[2] = data_[3];
         sts[3] = data_[2];
         sts[15] = data_[4];
         sts[16] = data_[9];
         sts[17] = data_[11];
         sts[23] = data_[8];
         
         sts[14] = data_[6];
         sts[13] = data_[5];

      }
   }

   /**
    * Retrieves MC Data from Cache.
    */
   public static short[] getMcData(int idx)
   {
      // Loaded on first call and shared by all instances; it returns null for a job with no row.
      if (mcDataTable == null)
         mcDataTable = IniLoader.load("/mc_data.ini", 2, 1, "mcData", "UTF-8");

      return (short[])mcDataTable.get(new Integer(idx));
   }

//---------------- Load/Save/Initializer End ----------------

}
