/*
 * Checks and advances the town's rank-up terms. Each mission row pairs a list of requirement codes
 * with target values; isCleared takes one entry of GameState.rankUpTerms, rebuilds the shared
 * static progress and done arrays from Battle's actors and counters, and reports whether every
 * done slot is set. advanceRank raises Battle.rank by one up to 5 and stores two town stats in
 * that rank's slot. use, readState and writeState handle the state and dirty pair.
 */
package app.game;

import core.GameState;
import game.Battle;
import game.Troop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Mission extends Record {
   /**
    * Seven rows, the same count as the requirement codes 0 to 6 tested in isCleared.
    */
   public static final String[][] labels = new String[][]{{"月收入", ""}, {"设施的数量", ""}, {"居民数", ""}, {"<0> 建设", ""}, {"完成任务数", ""}, {"街道人气", ""}, {"举办活动数", "次"}};
   public static final int[][] goals = new int[][]{{15, 12}, {15, 12}, {15, 12}, {15, 12}, {15, 12}, {15, 12}, {15, 12}};
   public int[] requirements;
   public int[] targets;
   public int active;
   public int count;
   private String title;
   private static int[] counts = new int[7];
   /**
    * done and progress have four slots each, so a mission checked by isCleared may list at most
    * four requirements.
    */
   public static boolean[] done = new boolean[4];
   public static int[] progress = new int[4];
   private static GameState gameState;
   private static Battle battle;

   public Mission() {
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
   }

   public Mission(final String line) {
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.recordId = Integer.parseInt(fields[0]);
      this.title = fields[1];
      this.requirements = StringUtil.splitInts(fields[2], "&");
      this.targets = StringUtil.splitInts(fields[3], "&");
      this.flags = Integer.parseInt(fields[4]);
   }

   // Fills progress/done for the given mission and tells whether every condition is met.
   public static boolean isCleared(final int missionIndex) {
      // Indexes 5 and up return false without touching progress or done; a negative index throws.
      if (missionIndex >= 5) {
         return false;
      } else {
         Battle battle = Battle.getInstance();
         Mission mission = GameState.getInstance().rankUpTerms[missionIndex];

         int i;
         // Both arrays are cleared so that results from an earlier call for another mission do not
         // carry over.
         for(i = 0; i < done.length; ++i) {
            done[i] = false;
         }

         for(i = 0; i < progress.length; ++i) {
            progress[i] = 0;
         }

         int facilityCount = 0;
         int residentCount = 0;

         int j;
         Troop troop;
         // One pass over the non-leader actors counts facility categories 3 and 9 as facilities
         // and category 12 as residents.
         for(j = 0; j < battle.actors.size(); ++j) {
            troop = (Troop)battle.actors.elementAt(j);
            if (!troop.isLeader()) {
               Facility facility = troop.currentState();
               if (facility.category == 3 || facility.category == 9) {
                  ++facilityCount;
               }

               if (facility.category == 12) {
                  ++residentCount;
               }
            }
         }

         for(j = 0; j < mission.requirements.length; ++j) {
            if (mission.requirements[j] == 0) {
               progress[j] = battle.monthlyIncome;
               if (progress[j] >= mission.targets[j]) {
                  done[j] = true;
               }
            } else if (mission.requirements[j] == 1) {
               progress[j] = facilityCount;
               if (progress[j] >= mission.targets[j]) {
                  done[j] = true;
               }
            } else if (mission.requirements[j] == 2) {
               progress[j] = residentCount;
               if (progress[j] >= mission.targets[j]) {
                  done[j] = true;
               }
            } else if (mission.requirements[j] == 3) {
               // Code 3 records no progress number; it is met when any actor, leaders included,
               // has a current state whose recordId equals the target.
               for(int k = 0; k < battle.actors.size(); ++k) {
                  troop = (Troop)battle.actors.elementAt(k);
                  if (troop.currentState().recordId == mission.targets[j]) {
                     done[j] = true;
                     break;
                  }
               }
            } else if (mission.requirements[j] == 4) {
               progress[j] = battle.questsCleared;
               if (progress[j] >= mission.targets[j]) {
                  done[j] = true;
               }
            } else if (mission.requirements[j] == 5) {
               progress[j] = battle.popularity;
               if (progress[j] >= mission.targets[j]) {
                  done[j] = true;
               }
            } else if (mission.requirements[j] == 6) {
               progress[j] = battle.eventsHeld;
               if (progress[j] >= mission.targets[j]) {
                  done[j] = true;
               }
            }
         }

         // When allTermsMet is 1 the result is true whatever the checks found, though progress and
         // done are still filled.
         if (Battle.allTermsMet == 1) {
            return true;
         } else {
            for(i = 0; i < done.length; ++i) {
               if (!done[i]) {
                  return false;
               }
            }

            return true;
         }
      }
   }

   public static void advanceRank() {
      Battle battle = Battle.getInstance();
      // The rank stops at 5. Once it reaches 5, nothing more is recorded.
      if (battle.rank != 5) {
         battle.rank = GameState.min(battle.rank + 1, 5);
         // For example, rank 2 becomes 3 and writes slot 2. The clamp keeps the slot inside the
         // row count.
         int slot = GameState.clamp(battle.rank - 1, 0, battle.rankUpDates[0].length - 1);
         // Column 0 of the slot takes townStats value 1 and column 1 takes value 2.
         battle.rankUpDates[0][slot][0] = gameState.townStats.values[1];
         battle.rankUpDates[0][slot][1] = gameState.townStats.values[2];
      }

   }

   public final void use() {
      // state is first put back to 0, so without flag bit 1 the mission ends unused; with it,
      // dirty is set and state becomes 1.
      this.state = 0;
      if (Bits.isSet(this.flags, 1)) {
         if (this.state == 0) {
            this.dirty = true;
         }

         this.state = 1;
      }

   }

   public final void readState(final InputStream stream) {
      // Same short-then-boolean order as writeState.
      this.state = StreamUtil.readShort(stream);
      this.dirty = StreamUtil.readBoolean(stream);
   }

   public final void writeState(final OutputStream stream) throws IOException {
      StreamUtil.writeShort(stream, (short)this.state);
      StreamUtil.writeBoolean(stream, this.dirty);
   }
}
