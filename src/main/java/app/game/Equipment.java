/*
 * Builds an equipment record from one tab-separated line, storing some values in two fields at
 * once (title and name, tier and type, rank and level, duration and towerIndex, flags and
 * attributes). describe builds display text from title plus either the linked tower's miss count
 * or a turns-based bonus, and totalCost adds that same bonus to baseCost. reset, readState and
 * writeState handle the per-run values state, dirty and turns.
 */
package app.game;

import core.GameState;
import game.Battle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.Bits;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

public final class Equipment extends Record {
   public String tooltip;
   private String title;
   public String name;
   public int type;
   public int level;
   public int towerIndex;
   public int attributes;
   public int[] tags;
   public int[] bonus;
   public int[] requirements;
   public int maxStack;
   public int duration;
   private int baseCost;
   private int[][] costMatrix;
   public int rank;
   public int slot;
   public int weight;
   public int tier;
   public int turns;
   public int maxLevel;
   private static GameState game;
   private static Battle battle;
   public static Vector registry = new Vector();
   public static int nextId = 0;
   public static int loadedCount = 0;
   public static Vector pool = new Vector();

   public Equipment() {
      game = GameState.getInstance();
      battle = Battle.getInstance();
   }

   /**
    * Needs at least 17 tokens: id, title, tooltip, type, level, slot, weight, '&'-separated tags,
    * two bonus values, '&'-separated requirements, tower index, baseCost, cost groups, maxStack,
    * maxLevel, flags; a short line throws ArrayIndexOutOfBoundsException and a non-number
    * NumberFormatException.
    */
   public Equipment(String record) {
      game = GameState.getInstance();
      battle = Battle.getInstance();
      String[] tokens = StringUtil.split(record, "\t", true, false);
      int i = 0;
      this.recordId = Integer.parseInt(tokens[i]);
      this.name = this.title = tokens[++i];
      this.tooltip = tokens[++i];
      this.type = this.tier = Integer.parseInt(tokens[++i]);
      this.level = this.rank = Integer.parseInt(tokens[++i]);
      this.slot = Integer.parseInt(tokens[++i]);
      this.weight = Integer.parseInt(tokens[++i]);
      this.tags = StringUtil.splitInts(tokens[++i], "&");
      int index = i + 1;
      this.bonus = new int[2];
      this.bonus[0] = Integer.parseInt(tokens[index]);
      this.bonus[1] = Integer.parseInt(tokens[++index]);
      this.requirements = StringUtil.splitInts(tokens[++index], "&");
      this.towerIndex = this.duration = Integer.parseInt(tokens[++index]);
      this.baseCost = Integer.parseInt(tokens[++index]);
      this.costMatrix = Stage.parseGroups(tokens[++index]);
      this.maxStack = Integer.parseInt(tokens[++index]);
      this.maxLevel = Integer.parseInt(tokens[++index]);
      this.attributes = this.flags = Integer.parseInt(tokens[++index]);
   }

   // Appends the linked tower's counter (flag 2) or the upgrade bonus (flag 4) to the title.
   public final String describe(boolean current) {
      // Flag 2 is tested first, so flag 4 is never checked for such records. With misses 3 the
      // current text is title plus "3" and the preview title plus "4"; with misses 0 the plain
      // title is returned.
      if (Bits.has(this.flags, 2)) {
         Tower tower = game.towers[this.duration];
         if (tower.misses > 0) {
            return current ? this.title + tower.misses : this.title + (tower.misses + 1);
         }
      } else if (Bits.has(this.flags, 4) && (current && this.turns - 1 > 0 || !current && this.turns > 0)) {
         int bonusValue;
         if (current) {
            bonusValue = GameState.scaleValue((this.turns - 1) * 2, 10);
         } else {
            bonusValue = GameState.scaleValue(this.turns * 2, 10);
         }

         return this.title + "+" + bonusValue;
      }

      return this.title;
   }

   public final void reset() {
      this.state = 0;
      this.turns = 0;
      // Since state was just zeroed, a flag-1 record always ends with dirty true and state 1;
      // other records keep whatever dirty held before.
      if (Bits.has(this.flags, 1)) {
         if (this.state == 0) {
            this.dirty = true;
         }

         this.state = 1;
      }
   }

   /**
    * Reads short state, boolean dirty, int turns, the same order and widths writeState uses.
    */
   public final void readState(InputStream stream) {
      this.state = DataIO.readShort(stream);
      this.dirty = DataIO.readBoolean(stream);
      this.turns = DataIO.readInt(stream);
   }

   public final void writeState(OutputStream stream) throws IOException {
      DataIO.writeShort(stream, (short)this.state);
      DataIO.writeBoolean(stream, this.dirty);
      DataIO.writeInt(stream, this.turns);
   }

   public final String describeShort() {
      return this.describe(false);
   }

   public final String getName() {
      return this.describeShort();
   }

   // A quest runs twelve weeks; GameForm ends it there.
   public final int getDuration() {
      return 12;
   }

   /**
    * Adds the same scaled value as describe(false), so the preview text and the cost follow turns
    * together.
    */
   public final int totalCost() {
      return Bits.has(this.flags, 4) ? GameState.scaleValue(this.turns * 2, 10) + this.baseCost : this.baseCost;
   }
}
