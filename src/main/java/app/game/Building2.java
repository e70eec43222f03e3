/*
 * Turns one tab-separated data row into a record, keeps a shared tally of active players per
 * profile group, and saves, loads or resets the record's state and dirty pair. The row constructor
 * reads 24 columns by fixed position. updateCounts rebuilds the static counts array from
 * GameState's players on each call. readState and writeState read and write the same
 * short-then-boolean layout. restore clears the pair and, when flag bit 1 is set, marks the record
 * used without leaving it dirty.
 */
package app.game;

import core.GameState;
import game.Battle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Building2 extends Record {
   /**
    * One slot per profile group; updateCounts indexes it by group, so a group of 10 or more would
    * throw ArrayIndexOutOfBoundsException.
    */
   public static int[] counts = new int[10];
   public String name;
   public int index;
   /**
    * getLevel reads slot 0 and getCountFor picks the slot by player.sex, so sex must be 0 or 1.
    */
   public int[] pair = new int[2];
   public int population;
   public int capacity;
   public int income;
   public int type;
   public int[] inputs;
   public int[] outputs;
   public int[] rangeLow;
   public int[] rangeHigh;
   public int level;
   public int limit;
   public int[] areas;
   public int upkeep;
   public int fee;
   public int tax;
   private int flag;
   public String label;
   public int group;
   public int grade;
   public int[] baseStats;
   public static Vector all = new Vector();
   public static Building2 first;
   public static Building2 second;
   private static GameState gameState;
   private static Battle battle;

   public Building2() {
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
   }

   public Building2(final String line) {
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
      // The row needs at least 24 fields (indexes 0 to 23); a missing column throws
      // ArrayIndexOutOfBoundsException and a non-numeric one NumberFormatException.
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.recordId = Integer.parseInt(fields[0]);
      this.name = fields[1];
      // group and index both get the value of column 2.
      this.group = this.index = Integer.parseInt(fields[2]);
      this.pair[0] = Integer.parseInt(fields[3]);
      this.pair[1] = Integer.parseInt(fields[4]);
      this.capacity = Integer.parseInt(fields[5]);
      this.population = Integer.parseInt(fields[6]);
      this.income = Integer.parseInt(fields[7]);
      this.type = Integer.parseInt(fields[8]);
      // baseStats and inputs refer to the same array, so a change through one shows through the
      // other.
      this.baseStats = this.inputs = StringUtil.splitInts(fields[9], "&");
      this.outputs = StringUtil.splitInts(fields[10], "&");
      this.rangeLow = new int[2];
      this.rangeLow[0] = Integer.parseInt(fields[11]);
      this.rangeLow[1] = Integer.parseInt(fields[12]);
      this.rangeHigh = new int[2];
      this.rangeHigh[0] = Integer.parseInt(fields[13]);
      this.rangeHigh[1] = Integer.parseInt(fields[14]);
      // grade and level both get the value of column 15.
      this.grade = this.level = Integer.parseInt(fields[15]);
      this.limit = Integer.parseInt(fields[16]);
      this.areas = StringUtil.splitInts(fields[17], "&");
      this.upkeep = Integer.parseInt(fields[18]);
      this.fee = Integer.parseInt(fields[19]);
      this.tax = Integer.parseInt(fields[20]);
      this.flag = Integer.parseInt(fields[21]);
      this.label = fields[22];
      this.flags = Integer.parseInt(fields[23]);
   }

   public static void resetCounts() {
      updateCounts();
   }

   // Counts the active players per profile group.
   public static void updateCounts() {
      GameState current = GameState.getInstance();

      int i;
      // Zeroing first lets repeated calls recount from scratch instead of adding to earlier
      // totals.
      for(i = 0; i < counts.length; ++i) {
         counts[i] = 0;
      }

      if (current.players != null) {
         for(i = 0; i < current.players.length; ++i) {
            Player player = current.players[i];
            // Only players whose state is non-zero are counted; with a null players array every
            // count stays 0.
            if (player.state != 0) {
               ++counts[player.getProfile().group];
            }
         }
      }

   }

   public final int getLevel() {
      return this.pair[0];
   }

   public final int getCountFor(final Player player) {
      return this.pair[player.sex];
   }

   public final void readState(final InputStream stream) {
      // Reads in the same order writeState writes, so a saved record loads back unchanged.
      this.state = StreamUtil.readShort(stream);
      this.dirty = StreamUtil.readBoolean(stream);
   }

   public final void writeState(final OutputStream stream) throws IOException {
      // state is narrowed to a short, so values outside the short range wrap when saved.
      StreamUtil.writeShort(stream, (short)this.state);
      StreamUtil.writeBoolean(stream, this.dirty);
   }

   public final void restore() {
      this.state = 0;
      this.dirty = false;
      if (Bits.isSet(this.flags, 1)) {
         this.use();
         // use sets dirty on the move from state 0; clearing it here lets a preset record start
         // used but not dirty.
         this.dirty = false;
      }

   }

   public final void use() {
      // dirty is set only on the first move out of state 0; later calls leave it as it is.
      if (this.state == 0) {
         this.dirty = true;
      }

      this.state = 1;
   }
}
