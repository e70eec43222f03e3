package app.game;

import core.GameState;

/**
 * The building-type record as the rank terms see it; base of the whole building chain.
 */
public class Facility extends Record {
   public int category;
   /** Kind of goods a shop type deals in (0 weapon, 1 armour, 2 accessory), -1 for none. */
   public int dealsIn;
   public int unlocked;

   // The first owned item of a kind opens the shop types that deal in it.
   public static void unlock(int kind) {
      Building[] types = GameState.getInstance().buildings;
      for (int i = 0; i < types.length; i++) {
         if (types[i].dealsIn == kind) {
            types[i].unlocked = 1;
         }
      }
   }
}
