/*
 * Holds skill records read from a tab-separated row of id, name, cooldown, max rank, icon, base
 * cost, four levels, step, bonus and flags. use marks the skill owned on its first call, and
 * getPrice derives the price from owned and baseCost.
 */
package app.game;

import core.GameState;
import game.Battle;
import ralrarex.android.util.StringUtil;

public final class Skill2 extends Record {
   private static GameState gameState;
   private static Battle battle;
   public String name;
   public int maxRank;
   public int icon;
   public int[] levels;
   public int baseCost;
   private int cooldown;
   public int step;
   public int owned;
   public int bonus;

   public Skill2() {
      this.levels = new int[4];
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
   }

   public Skill2(final String line) {
      this.levels = new int[4];
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
      // The row needs at least 13 fields; a missing column or non-numeric number throws.
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.recordId = Integer.parseInt(fields[0]);
      this.name = fields[1];
      this.cooldown = Integer.parseInt(fields[2]);
      this.maxRank = Integer.parseInt(fields[3]);
      this.icon = Integer.parseInt(fields[4]);
      this.baseCost = Integer.parseInt(fields[5]);
      // index starts at 6 and reaches 10 after the four levels, so step, bonus and flags are
      // columns 10 to 12.
      int index = 6;

      for(int i = 0; i < this.levels.length; ++i) {
         this.levels[i] = Integer.parseInt(fields[index++]);
      }

      this.step = Integer.parseInt(fields[index++]);
      this.bonus = Integer.parseInt(fields[index++]);
      this.flags = Integer.parseInt(fields[index++]);
   }

   public final void use() {
      // Only the first use sets owned to 1 and calls Facility.unlock(2). getPrice reads owned to
      // decide ownership.
      if (this.state == 0) {
         this.dirty = true;
         this.owned = 1;
         Facility.unlock(2);
      }

      // state is set to 1 on every call, but the ownership steps run only once.
      this.state = 1;
   }

   // -1 once owned, otherwise twice the base cost
   public final int getPrice() {
      // For example, base cost 150 gives 300 until the first use sets owned.
      return this.owned > 0 ? -1 : this.baseCost * 2;
   }
}
