/*
 * Parses an item from ten tab-separated tokens: id, name, cost, power, durability, four stats and
 * flags. activate marks the record active for the run.
 */
package app.game;

import core.GameState;
import game.Battle;
import ralrarex.android.util.StringUtil;

public final class Item extends Record {
   public int cost;
   public int power;
   public int durability;
   public int[] stats;
   public String name;
   private static GameState game;
   private static Battle battle;

   public Item() {
      this.stats = new int[4];
      game = GameState.getInstance();
      battle = Battle.getInstance();
   }

   public Item(String record) {
      this.stats = new int[4];
      game = GameState.getInstance();
      battle = Battle.getInstance();
      String[] tokens = StringUtil.split(record, "\t", true, false);
      int index = 0;
      this.recordId = Integer.parseInt(tokens[index]);
      this.name = tokens[++index];
      this.cost = Integer.parseInt(tokens[++index]);
      this.power = Integer.parseInt(tokens[++index]);
      this.durability = Integer.parseInt(tokens[++index]);
      int i = 0;

      // index ends on the last stats token, tokens[8], so the next ++index reads flags from
      // tokens[9].
      for (int tokenIndex = ++index; i < this.stats.length; tokenIndex++) {
         this.stats[i] = Integer.parseInt(tokens[tokenIndex]);
         i++;
         index = tokenIndex;
      }

      this.flags = Integer.parseInt(tokens[++index]);
   }

   /**
    * dirty is set only on the change from state 0; later calls leave dirty as it is.
    */
   public final void activate() {
      if (this.state == 0) {
         this.dirty = true;
      }

      this.state = 1;
   }
}
