package app.game;

import core.GameState;
import game.Battle;
import ralrarex.android.util.StringUtil;

public final class Weapon extends Record {
   private static GameState gameState;
   private static Battle battle;
   public String name;
   public int owned;
   public int baseCost;
   public int attack;
   public int durability;
   public int range;
   public int[] stats;
   public int rarity;
   public int level;

   public Weapon() {
      this.stats = new int[4];
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
   }

   /**
    * Row columns: id, name, attack, range, durability, base cost, four stats, rarity, level, flags.
    * That is 13 in all.
    */
   public Weapon(final String line) {
      this.stats = new int[4];
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.recordId = Integer.parseInt(fields[0]);
      this.name = fields[1];
      this.attack = Integer.parseInt(fields[2]);
      this.range = Integer.parseInt(fields[3]);
      this.durability = Integer.parseInt(fields[4]);
      this.baseCost = Integer.parseInt(fields[5]);
      int index = 6;

      for(int i = 0; i < this.stats.length; ++i) {
         this.stats[i] = Integer.parseInt(fields[index++]);
      }

      this.rarity = Integer.parseInt(fields[index++]);
      this.level = Integer.parseInt(fields[index++]);
      this.flags = Integer.parseInt(fields[index++]);
   }

   public final void use() {
      if (this.state == 0) {
         this.dirty = true;
         // owned is the marker that getPrice checks. Only the first use sets it and calls
         // Facility.unlock(1).
         this.owned = 1;
         Facility.unlock(1);
      }

      this.state = 1;
   }

   // -1 once owned, otherwise twice the base cost
   public final int getPrice() {
      // For example, base cost 40 gives 80 while owned is still 0.
      return this.owned > 0 ? -1 : this.baseCost * 2;
   }
}
