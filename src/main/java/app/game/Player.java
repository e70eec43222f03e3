package app.game;

import app.village.Game;
import game.Battle;
import game.Troop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.Bits;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

/**
 * A person of the town (character.txt) with the state the game gives it.
 */
public final class Player extends Record {
   public static final String[] statNames = new String[]{"攻击", "防御", "魔力", "速度", "体力", "运气"};
   /** How many ticks a unit's popup runs ahead of its player's reward. */
   public static final int delayOffset = 8;
   public static final int rewardOffset = delayOffset;
   public int id;
   public int characterId;
   public String name;
   public int sex;
   public int jobId;
   public int tier;
   public int maxHp;
   public int hp;
   public int previousValue;
   private int[] baseStats;
   public int[] stats;
   public int salary;
   public int wage;
   public int eventId;
   public int weaponId;
   public int[] armourIds = new int[2];
   public int accessoryId;
   private int employment;
   public int joined;
   /** [2]: 1 salaried, 2 free worker. */
   public int[] status = new int[3];
   /** Months each equipment slot (weapon, two armours, accessory) is still kept. */
   public int[] keepCounts = new int[4];
   public int[] cooldowns = new int[4];
   public int restTime;
   public int idleMonths;
   public int bonus;
   public int gold;

   /**
    * Sixteen tokens: id, name, sex, job, tier, hp, '&' list of six stats, salary, wage, event,
    * weapon, two armours, accessory (-1 for an empty slot), employment (status[2]), flags. Flag 1
    * means the person lives in town from the start.
    */
   public Player(String record) {
      String[] tokens = StringUtil.split(record, "\t", true, false);
      int i = 0;
      this.recordId = this.id = this.characterId = Integer.parseInt(tokens[i]);
      this.name = tokens[++i];
      this.sex = Integer.parseInt(tokens[++i]);
      this.jobId = Integer.parseInt(tokens[++i]);
      this.tier = Integer.parseInt(tokens[++i]);
      this.maxHp = Integer.parseInt(tokens[++i]);
      this.baseStats = StringUtil.splitInts(tokens[++i], "&");
      this.salary = Integer.parseInt(tokens[++i]);
      this.wage = Integer.parseInt(tokens[++i]);
      this.eventId = Integer.parseInt(tokens[++i]);
      this.weaponId = Integer.parseInt(tokens[++i]);
      this.armourIds[0] = Integer.parseInt(tokens[++i]);
      this.armourIds[1] = Integer.parseInt(tokens[++i]);
      this.accessoryId = Integer.parseInt(tokens[++i]);
      this.employment = Integer.parseInt(tokens[++i]);
      this.flags = Integer.parseInt(tokens[++i]);
      this.reset();
   }

   public final void reset() {
      this.state = this.joined = Bits.has(this.flags, 1) ? 1 : 0;
      this.hp = this.maxHp;
      this.stats = this.baseStats.clone();
      this.status[2] = this.employment;
      this.restTime = this.idleMonths = this.bonus = this.gold = 0;
   }

   public final Building2 getJob() {
      return Game.jobs[this.jobId];
   }

   public final Building2 getProfile() {
      return this.getJob();
   }

   public final Unit getWeapon() {
      return this.weaponId < 0 ? null : Game.weapons[this.weaponId];
   }

   public final Weapon[] getArmours() {
      Weapon[] worn = new Weapon[this.armourIds.length];
      for (int i = 0; i < worn.length; i++) {
         worn[i] = this.armourIds[i] < 0 ? null : Game.armours[this.armourIds[i]];
      }

      return worn;
   }

   public final Skill2 getAccessory() {
      return this.accessoryId < 0 ? null : Game.accessories[this.accessoryId];
   }

   public final void addHp(int amount) {
      this.hp = Math.max(0, Math.min(this.hp + amount, this.maxHp));
   }

   public final void addStat(int index, int amount) {
      this.stats[index] += amount;
   }

   // No stat falls below zero and hp stays within its maximum.
   public final void updateStats() {
      for (int i = 0; i < this.stats.length; i++) {
         this.stats[i] = Math.max(0, this.stats[i]);
      }

      this.addHp(0);
   }

   // After a fight the person is back at full health.
   public final void prepare() {
      this.hp = this.maxHp;
   }

   // The money is the person's at once; delay only times the popup over its unit.
   public final void schedule(int delay, int amount) {
      this.gold += amount;
   }

   public final void addReward(int delay, int amount) {
      this.schedule(delay, amount);
   }

   // A month of rest after a quest.
   public final void onQuestEnd() {
      this.restTime = 1;
   }

   public final void onNewYear() {
      for (int i = 0; i < this.keepCounts.length; i++) {
         if (this.keepCounts[i] > 0) {
            this.keepCounts[i]--;
         }
      }
   }

   // The unit leaves whatever facility queue it was waiting in.
   public final void release(game.Unit unit) {
      Vector troops = Battle.getInstance().actors;
      for (int i = 0; i < troops.size(); i++) {
         ((Troop)troops.elementAt(i)).removeCard(unit);
      }
   }

   /**
    * Order must match writeState: short joined, int hp, then as shorts stats, status, keepCounts,
    * cooldowns, armours, restTime, idleMonths, then int bonus, gold, short weapon, accessory.
    */
   public final void readState(InputStream stream) {
      this.state = this.joined = DataIO.readShort(stream);
      this.hp = DataIO.readInt(stream);
      int[][] lists = new int[][]{this.stats, this.status, this.keepCounts, this.cooldowns, this.armourIds};
      for (int i = 0; i < lists.length; i++) {
         for (int j = 0; j < lists[i].length; j++) {
            lists[i][j] = DataIO.readShort(stream);
         }
      }

      this.restTime = DataIO.readShort(stream);
      this.idleMonths = DataIO.readShort(stream);
      this.bonus = DataIO.readInt(stream);
      this.gold = DataIO.readInt(stream);
      this.weaponId = DataIO.readShort(stream);
      this.accessoryId = DataIO.readShort(stream);
   }

   public final void writeState(OutputStream stream) throws IOException {
      DataIO.writeShort(stream, (short)this.joined);
      DataIO.writeInt(stream, this.hp);
      int[][] lists = new int[][]{this.stats, this.status, this.keepCounts, this.cooldowns, this.armourIds};
      for (int i = 0; i < lists.length; i++) {
         for (int j = 0; j < lists[i].length; j++) {
            DataIO.writeShort(stream, (short)lists[i][j]);
         }
      }

      DataIO.writeShort(stream, (short)this.restTime);
      DataIO.writeShort(stream, (short)this.idleMonths);
      DataIO.writeInt(stream, this.bonus);
      DataIO.writeInt(stream, this.gold);
      DataIO.writeShort(stream, (short)this.weaponId);
      DataIO.writeShort(stream, (short)this.accessoryId);
   }
}
