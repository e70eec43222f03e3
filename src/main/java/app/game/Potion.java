/*
 * Holds consumable records read from a 12-column tab-separated row and applies them to a player.
 * applyTo saves the player's current value in previousValue before changing it. It then either
 * restores HP or raises one stat by a share of the profile's base stat. use marks the record used,
 * setting dirty only on its first call.
 */
package app.game;

import core.GameState;
import game.Battle;
import game.MathUtil;
import ralrarex.android.util.StringUtil;

public final class Potion extends Record {
   private static GameState gameState;
   private static Battle battle;
   public String name;
   public String description;
   public int effectType;
   public int amount;
   public int power;
   public int target;
   public int duration;
   public int value;
   public int cost;
   public int slot;
   public String iconName;

   public Potion() {
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
   }

   public Potion(final String line) {
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
      // The row needs at least 12 fields (indexes 0 to 11); a missing column or non-numeric number
      // throws.
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.recordId = Integer.parseInt(fields[0]);
      this.name = fields[1];
      this.amount = Integer.parseInt(fields[2]);
      this.duration = Integer.parseInt(fields[3]);
      this.effectType = Integer.parseInt(fields[4]);
      this.target = Integer.parseInt(fields[5]);
      this.power = Integer.parseInt(fields[6]);
      this.value = Integer.parseInt(fields[7]);
      this.cost = Integer.parseInt(fields[8]);
      this.iconName = fields[9];
      this.description = fields[10];
      this.flags = Integer.parseInt(fields[11]);
   }

   public final void use() {
      if (this.state == 0) {
         this.dirty = true;
      }

      this.state = 1;
   }

   // Type 0 restores HP scaled down between 15 and 55; type 1 raises a stat by a percentage of its base value.
   public final void applyTo(final Player player) {
      if (this.effectType == 0) {
         // previousValue keeps the HP from before the effect.
         player.previousValue = player.hp;
         player.addHp((int)(this.value * MathUtil.interpolate(player.hp, 15.0F, 55.0F, 1.0F, 0.5F, true)));
      } else if (this.effectType == 1) {
         player.previousValue = player.stats[this.target];
         int baseStat = player.getProfile().baseStats[this.target];
         // Integer division truncates; for example a value of 20 on a base stat of 55 gives 1100 /
         // 100 = 11.
         int gain = this.value * baseStat / 100;
         player.addStat(this.target, gain);
         // Stats are recomputed after the raw stat is added.
         player.updateStats();
      }

   }
}
