/*
 * Parses a tower record and derives its damage from damageTable by tier and level. Per-run
 * counters (kills, misses, combo, hits, locked) are cleared by reset and saved or loaded by
 * writeState and readState in one fixed order. Static range tables are filled by initTables, and
 * computeCooldown and computeDelay choose upgraded or plain Combatant scaling by flag 4.
 */
package app.game;

import core.GameState;
import game.Battle;
import game.Combatant;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.Bits;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public final class Tower extends Record {
   public String title;
   public String name;
   public int id;
   public int kind;
   public int stock;
   public int usage;
   public int tier;
   public int cost;
   public int level;
   public int xp;
   public int maxLevel;
   public int hp;
   public int attack;
   public int range;
   private int cooldown;
   public int speed;
   public int count;
   private int delay;
   public String label;
   public int[][] matrix;
   private int combo;
   public int kills;
   public int misses;
   public boolean locked;
   public int hits;
   private static int baseRangeA = 100;
   private static int baseRangeB = 130;
   private static int baseRangeC = 130;
   private static int baseRangeD = 130;
   public static int[] ranges = new int[4];
   private static int[] rangeOffsets = new int[4];
   public static int offsetBase = 70;
   public static Vector towers;
   public static Vector projectiles;
   public static Vector effects;
   public static Vector explosions;
   public static Vector[] layers;
   public int damage;
   private static int[] upgradeCosts = new int[]{16, 20, 30, 40, 40, 40};
   public static final int[] sellCosts = new int[]{16, 28, 30, 60, 60, 60};
   private static int[] levelCosts = new int[]{4, 6, 8, 12};
   /**
    * Rows have 9, 12, 8 and 6 entries and are indexed [tier][level], so level must be below its
    * row's length; tier 3 allows levels 0 to 5, and anything outside throws during parsing.
    */
   private static int[][] damageTable = new int[][]{
      {42, 43, 44, 45, 46, 47, 48, 49, 50},
      {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41},
      {16, 17, 18, 19, 20, 21, 22, 23},
      {24, 25, 26, 27, 28, 29}
   };
   private static float[] speedFactors = new float[]{1.2F, 0.5F};
   private static GameState game;
   private static Battle battle;

   public Tower() {
      game = GameState.getInstance();
      battle = Battle.getInstance();
   }

   /**
    * Needs at least 17 tokens: id, title, kind, cost, level, xp, maxLevel, hp, attack, range,
    * cooldown, speed, count, delay, label, matrix groups and flags.
    */
   public Tower(String record) {
      game = GameState.getInstance();
      battle = Battle.getInstance();
      String[] tokens = StringUtil.split(record, "\t", true, false);
      int i = 0;
      this.id = this.recordId = Integer.parseInt(tokens[i]);
      this.name = this.title = tokens[++i];
      this.kind = this.tier = Integer.parseInt(tokens[++i]);
      this.cost = Integer.parseInt(tokens[++i]);
      this.level = Integer.parseInt(tokens[++i]);
      this.xp = Integer.parseInt(tokens[++i]);
      this.maxLevel = Integer.parseInt(tokens[++i]);
      this.hp = Integer.parseInt(tokens[++i]);
      this.attack = Integer.parseInt(tokens[++i]);
      this.range = Integer.parseInt(tokens[++i]);
      this.cooldown = Integer.parseInt(tokens[++i]);
      this.speed = Integer.parseInt(tokens[++i]);
      this.stock = this.count = Integer.parseInt(tokens[++i]);
      this.delay = Integer.parseInt(tokens[++i]);
      this.label = tokens[++i];
      this.matrix = Stage.parseGroups(tokens[++i]);
      this.flags = Integer.parseInt(tokens[++i]);
      // Must follow the tier and level parses; tier 2, level 0 gives 16.
      this.damage = damageTable[this.tier][this.level];
   }

   // Scales the value by speedFactors[kind] when the combatant has flag 4096.
   public static int applyBonus(int kind, int value, Combatant unit) {
      // Kinds other than 0 and 1 return the value unchanged. The float product is truncated toward
      // zero: 7 becomes 8 (8.4) for kind 0 and 3 (3.5) for kind 1.
      if (Bits.has(unit.flags, 4096)) {
         if (kind == 0) {
            value = (int)(value * speedFactors[kind]);
         } else if (kind == 1) {
            value = (int)(value * speedFactors[kind]);
         }
      }

      return value;
   }

   /**
    * Until this runs both arrays hold zeros. With the shown bases, ranges become 100, 130, 130,
    * 130 and rangeOffsets 30, 60, 60, 60; offsetBase is read at call time, so changing it later
    * needs another call.
    */
   public static void initTables() {
      ranges[0] = baseRangeA;
      ranges[1] = baseRangeB;
      ranges[2] = baseRangeC;
      ranges[3] = baseRangeD;
      rangeOffsets[0] = baseRangeA - offsetBase;
      rangeOffsets[1] = baseRangeB - offsetBase;
      rangeOffsets[2] = baseRangeC - offsetBase;
      rangeOffsets[3] = baseRangeD - offsetBase;
   }

   /**
    * Reads short state, boolean dirty, four ints (kills, misses, combo, hits) and boolean locked,
    * the order writeState writes them in.
    */
   public final void readState(InputStream stream) {
      this.state = DataIO.readShort(stream);
      this.dirty = DataIO.readBoolean(stream);
      this.kills = DataIO.readInt(stream);
      this.misses = DataIO.readInt(stream);
      this.combo = DataIO.readInt(stream);
      this.hits = DataIO.readInt(stream);
      this.locked = DataIO.readBoolean(stream);
   }

   public final void writeState(OutputStream stream) throws IOException {
      DataIO.writeShort(stream, (short)this.state);
      DataIO.writeBoolean(stream, this.dirty);
      DataIO.writeInt(stream, this.kills);
      DataIO.writeInt(stream, this.misses);
      DataIO.writeInt(stream, this.combo);
      DataIO.writeInt(stream, this.hits);
      DataIO.writeBoolean(stream, this.locked);
   }

   /**
    * Also clears dirty; a flag-1 tower then goes through activate, which sets dirty true because
    * state is 0, and ends locked.
    */
   public final void reset() {
      this.state = 0;
      this.dirty = false;
      this.locked = false;
      this.kills = 0;
      this.misses = 0;
      this.combo = 0;
      this.hits = 0;
      this.locked = false;
      if (Bits.has(this.flags, 1)) {
         this.activate();
         this.locked = true;
      }
   }

   public final void activate() {
      if (this.state == 0) {
         this.dirty = true;
      }

      this.state = 1;
   }

   /**
    * Flag 4 selects scaleUpgradedStat, otherwise scaleStat, both with last argument 1;
    * computeDelay follows the same rule for delay.
    */
   public final int computeCooldown() {
      return Bits.has(this.flags, 4) ? Combatant.scaleUpgradedStat(this, this.cooldown, 1) : Combatant.scaleStat(this, this.cooldown, 1);
   }

   public final int computeDelay() {
      return Bits.has(this.flags, 4) ? Combatant.scaleUpgradedStat(this, this.delay, 1) : Combatant.scaleStat(this, this.delay, 1);
   }
}
