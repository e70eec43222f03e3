/*
 * Parses a skill from seven tab-separated tokens: id, name, power, cooldown, range, effect groups
 * and flags. activate moves state to 1 and sets dirty only on the first change from 0.
 */
package app.game;

import core.GameState;
import game.Battle;
import ralrarex.android.util.StringUtil;

public final class Skill extends Record {
   public int power;
   private int cooldown;
   private String name;
   public int range;
   public int[][] effects;
   private static GameState game;
   private static Battle battle;

   public Skill() {
      game = GameState.getInstance();
      battle = Battle.getInstance();
   }

   public Skill(String record) {
      game = GameState.getInstance();
      battle = Battle.getInstance();
      String[] tokens = StringUtil.split(record, "\t", true, false);
      int i = 0;
      this.recordId = Integer.parseInt(tokens[i]);
      this.name = tokens[++i];
      this.power = Integer.parseInt(tokens[++i]);
      this.cooldown = Integer.parseInt(tokens[++i]);
      this.range = Integer.parseInt(tokens[++i]);
      // Token 5 is passed to Stage.parseGroups as a grouped list; flags follow as token 6.
      this.effects = Stage.parseGroups(tokens[++i]);
      this.flags = Integer.parseInt(tokens[++i]);
   }

   public final void activate() {
      if (this.state == 0) {
         this.dirty = true;
      }

      this.state = 1;
   }
}
