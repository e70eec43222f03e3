/*
 * Parses a unit record from one tab-separated line and tracks its per-run ownership through state,
 * dirty and owned. activate does the first-time work when state leaves 0: it sets dirty and owned,
 * may start event 216 and calls Facility.unlock(0); reset clears the run values and reactivates
 * flag-1 units. The static pickEquipment chooses a record id for weapon, armour or accessory modes
 * from Game's lists, reusing shared scratch vectors. The large static tables hold screen offsets,
 * signs and hit boxes indexed by group and row; getPrice depends on owned.
 */
package app.game;

import app.village.Game;
import core.GameState;
import game.Battle;
import game.MathUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.Bits;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

/**
 * Game data record for a weapon (weapon.txt), parsed from one tab-separated line; state, dirty
 * and owned are the only fields saved per run.
 */
public final class Unit extends Record {
   /**
    * pickEquipment compares column values to pick weapons near the current one.
    */
   public int column;
   public int baseCost;
   public int[] stats;
   public int hp;
   public int attack;
   public int defense;
   public int speed;
   public int cost;
   public int maxHp;
   private int level;
   public int skillPoints;
   public int extraTurns;
   public static int[][][][] attackOffsets = new int[][][][]{
      {
         {{-3, -28}, {-3, -27}, {-3, -28}, {-3, -27}},
         {{-3, -28}, {-3, -27}, {-3, -28}, {-3, -27}},
         {{-18, -28}, {-18, -27}, {-18, -28}, {-18, -27}},
         {{-18, -28}, {-18, -27}, {-18, -28}, {-18, -27}}
      },
      {
         {{-7, -22}, {-7, -21}, {-7, -22}, {-7, -21}},
         {{-7, -22}, {-7, -21}, {-7, -22}, {-7, -21}},
         {{-15, -22}, {-15, -21}, {-15, -22}, {-15, -21}},
         {{-15, -22}, {-15, -21}, {-15, -22}, {-15, -21}}
      },
      {
         {{-5, -28}, {-5, -27}, {-5, -28}, {-5, -27}},
         {{-5, -28}, {-5, -27}, {-5, -28}, {-5, -27}},
         {{-20, -28}, {-20, -27}, {-20, -28}, {-20, -27}},
         {{-20, -28}, {-20, -27}, {-20, -28}, {-20, -27}}
      },
      {
         {{-9, -38}, {-9, -37}, {-9, -38}, {-9, -37}},
         {{-9, -37}, {-9, -36}, {-9, -37}, {-9, -36}},
         {{-22, -37}, {-22, -36}, {-22, -37}, {-22, -36}},
         {{-23, -38}, {-23, -37}, {-23, -38}, {-23, -37}}
      }
   };
   public static int[][][][] moveOffsetsA = new int[][][][]{
      {
         {{-13, -28}, {2, -26}, {3, -16}, {3, -16}},
         {{-15, -29}, {0, -29}, {3, -11}, {3, -11}},
         {{-10, -29}, {-24, -29}, {-24, -11}, {-24, -11}},
         {{-8, -28}, {-23, -25}, {-24, -16}, {-24, -16}}
      },
      {
         {{-4, -21}, {-4, -22}, {-4, -21}, {-4, -22}},
         {{-2, -22}, {-4, -22}, {-2, -22}, {-4, -22}},
         {{-19, -22}, {-12, -22}, {-19, -22}, {-12, -22}},
         {{-17, -22}, {-12, -22}, {-17, -22}, {-12, -22}}
      },
      {
         {{-13, -28}, {2, -25}, {3, -15}, {3, -15}},
         {{-15, -29}, {0, -29}, {3, -11}, {3, -11}},
         {{-10, -29}, {-24, -29}, {-24, -11}, {-24, -11}},
         {{-8, -28}, {-23, -25}, {-25, -15}, {-25, -15}}
      },
      {
         {{-22, -35}, {-3, -37}, {1, -22}, {1, -22}},
         {{-22, -36}, {-5, -36}, {1, -15}, {1, -15}},
         {{-10, -36}, {-27, -36}, {-34, -15}, {-34, -15}},
         {{-10, -35}, {-27, -36}, {-33, -22}, {-33, -22}}
      }
   };
   /**
    * Groups 1 and 2 hold only two pairs per row, unlike groups 0 and 3 with four, so a third index
    * above 1 throws there.
    */
   public static int[][][][] moveOffsetsB = new int[][][][]{
      {
         {{-13, -28}, {2, -25}, {3, -15}, {3, -15}},
         {{-15, -29}, {0, -29}, {3, -11}, {3, -11}},
         {{-10, -29}, {-24, -29}, {-24, -11}, {-24, -11}},
         {{-8, -28}, {-23, -25}, {-25, -15}, {-25, -15}}
      },
      {
         {{-4, -21}, {-4, -22}},
         {{-2, -22}, {-4, -22}},
         {{-19, -22}, {-12, -22}},
         {{-17, -22}, {-12, -22}}
      },
      {
         {{-12, -27}, {0, -29}},
         {{-9, -26}, {0, -22}},
         {{-14, -28}, {-24, -24}},
         {{-15, -25}, {-24, -28}}
      },
      {
         {{-13, -28}, {2, -25}, {3, -15}, {3, -15}},
         {{-15, -29}, {0, -29}, {3, -11}, {3, -11}},
         {{-10, -29}, {-24, -29}, {-24, -11}, {-24, -11}},
         {{-8, -28}, {-23, -25}, {-25, -15}, {-25, -15}}
      }
   };
   /**
    * Every row here has exactly two pairs, so the last index may only be 0 or 1.
    */
   public static int[][][][] moveOffsetsC = new int[][][][]{
      {{{-5, -36}, {1, -19}}, {{-4, -36}, {1, -15}}, {{-19, -37}, {-27, -14}}, {{-17, -36}, {-25, -18}}},
      {{{-4, -35}, {-1, -25}}, {{-4, -35}, {-2, -23}}, {{-17, -35}, {-18, -22}}, {{-17, -34}, {-18, -23}}},
      {{{-5, -36}, {-4, -28}}, {{-4, -36}, {-6, -25}}, {{-22, -37}, {-24, -24}}, {{-20, -36}, {-23, -27}}},
      {{{-9, -45}, {1, -24}}, {{-8, -46}, {2, -16}}, {{-24, -46}, {-34, -16}}, {{-23, -46}, {-33, -24}}}
   };
   public static int[] rowOffsets = new int[]{0, 4, 8, 12};
   public static int[] columnSteps = new int[]{1, 2, 3, 1};
   public String name;
   private static String[] labels = new String[]{"\u6447", "\u5f13", "\u67aa", "\u5927\u5251"};
   public static int timeLimit = 300;
   public static int slotCount = 4;
   public static int[][] rangeTable = new int[][]{{5, 8}, {-1, -1}, {5, 8}, {5, 8}};
   /**
    * Each inner row is all +1 or all -1, so the last index never changes the sign; only the first
    * two indexes matter.
    */
   public static int[][][] facingSign = new int[][][]{
      {{1, 1, 1, 1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {1, 1, 1, 1}},
      {{-1, -1, -1, -1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {-1, -1, -1, -1}},
      {{1, 1, 1, 1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {1, 1, 1, 1}},
      {{1, 1, 1, 1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {1, 1, 1, 1}}
   };
   public static int[][][] hitBoxes = new int[][][]{
      {{-14, -7}, {-8, -10}},
      {{-14, -5}, {-6, -8}},
      {{-1, -5}, {-9, -8}},
      {{-1, -7}, {-7, -10}}
   };
   public static int[] facingDelta = new int[]{-1, 0, 1, -1};
   private static GameState game;
   private static Battle battle;
   public int attackRange;
   public int owned;
   /**
    * These vectors are static and shared by every call; pickEquipment empties them at the start,
    * so their contents last only until the next call.
    */
   private static Vector candidates = new Vector();
   private static Vector reserveCandidates = new Vector();
   private static Vector nearbyCandidates = new Vector();
   public static Unit current;

   public Unit() {
      this.stats = new int[4];
      game = GameState.getInstance();
      battle = Battle.getInstance();
   }

   /**
    * Needs at least 19 tokens: id, name, cost, attackRange, level, column, hp, maxHp, speed,
    * attack, defense, baseCost, four stats, skillPoints, extraTurns and flags.
    */
   public Unit(String record) {
      this.stats = new int[4];
      game = GameState.getInstance();
      battle = Battle.getInstance();
      String[] tokens = StringUtil.split(record, "\t", true, false);
      this.recordId = Integer.parseInt(tokens[0]);
      this.name = tokens[1];
      this.cost = Integer.parseInt(tokens[2]);
      this.attackRange = Integer.parseInt(tokens[3]);
      this.level = Integer.parseInt(tokens[4]);
      this.column = Integer.parseInt(tokens[5]);
      this.hp = Integer.parseInt(tokens[6]);
      this.maxHp = Integer.parseInt(tokens[7]);
      this.speed = Integer.parseInt(tokens[8]);
      this.attack = Integer.parseInt(tokens[9]);
      this.defense = Integer.parseInt(tokens[10]);
      // Token 11 is baseCost and token 12 starts the stats.
      int index = 11 + 1;
      this.baseCost = Integer.parseInt(tokens[11]);
      int i = 0;

      // index ends on the last stats token, tokens[15], so the next ++index reads skillPoints from
      // tokens[16].
      for (int tokenIndex = index; i < this.stats.length; tokenIndex++) {
         this.stats[i] = Integer.parseInt(tokens[tokenIndex]);
         i++;
         index = tokenIndex;
      }

      this.skillPoints = Integer.parseInt(tokens[++index]);
      this.extraTurns = Integer.parseInt(tokens[++index]);
      this.flags = Integer.parseInt(tokens[++index]);
   }

   // Keeps the current entry while its counter is positive, otherwise picks a random active entry of similar level.
   public static int pickEquipment(int mode, Player player, int slot) {
      // Stays 0 for modes other than 1, 4 and 5, and when no candidate qualifies and nothing is
      // equipped in that slot.
      int result = 0;
      GameState game = GameState.getInstance();
      if (candidates.size() > 0) {
         candidates.removeAllElements();
      }

      if (reserveCandidates.size() > 0) {
         reserveCandidates.removeAllElements();
      }

      if (nearbyCandidates.size() > 0) {
         nearbyCandidates.removeAllElements();
      }

      if (mode == 1) {
         Unit weapon = player.getWeapon();
         int column = 0;
         if (weapon != null) {
            column = weapon.column;
         }

         // A positive keep counter keeps the current weapon; otherwise any active weapon whose
         // column is the same or up to two higher qualifies, including the current one. With no
         // weapon the column is 0.
         if (weapon != null && player.keepCounts[0] > 0) {
            result = weapon.recordId;
         } else {
            // Example: current column 3 accepts active weapons in columns 3 to 5.
            for (int weaponIndex = 0; weaponIndex < Game.weapons.length; weaponIndex++) {
               Unit weaponEntry = Game.weapons[weaponIndex];
               if (weaponEntry.state != 0 && weaponEntry.column >= column && weaponEntry.column <= column + 2) {
                  nearbyCandidates.addElement(weaponEntry);
               }
            }

            if (nearbyCandidates.size() > 0) {
               // Picks the element at the index MathUtil.random returns for the list size, so each
               // qualifying entry can be chosen.
               result = ((Unit)nearbyCandidates.elementAt(MathUtil.random(nearbyCandidates.size()))).recordId;
            } else if (weapon != null) {
               // With no active weapon in that window, the current weapon is kept.
               result = weapon.recordId;
            }
         }
      } else {
         // slot is 1-based for getArmours but used as is for keepCounts, so armour slot 1 is kept
         // by keepCounts[1].
         if (mode == 4) {
            // slot must be at least 1, since slot 0 indexes getArmours at -1; keepCounts is read
            // at slot, not slot-1.
            Weapon armour = player.getArmours()[slot - 1];
            int durability = 0;
            if (armour != null) {
               durability = armour.durability;
            }

            if (armour != null && player.keepCounts[slot] > 0) {
               result = armour.recordId;
            } else {
               // Example: current durability 3 accepts active armour of durability 2 to 5 that
               // also passes the slot's attack test.
               for (int armourIndex = 0; armourIndex < Game.armours.length; armourIndex++) {
                  Weapon armourEntry = Game.armours[armourIndex];
                  // Slot 1 only takes entries whose attack is 2, other slots only entries whose
                  // attack is not 2. Durability must lie in [d-1, d+2]; with no armour d is 0,
                  // giving [-1, 2].
                  if (armourEntry.state != 0
                     && (slot == 1 ? armourEntry.attack == 2 : armourEntry.attack != 2)
                     && armourEntry.durability >= durability - 1
                     && armourEntry.durability <= durability + 2) {
                     nearbyCandidates.addElement(armourEntry);
                  }
               }

               if (nearbyCandidates.size() > 0) {
                  result = ((Weapon)nearbyCandidates.elementAt(MathUtil.random(nearbyCandidates.size()))).recordId;
               } else if (armour != null) {
                  result = armour.recordId;
               }
            }
         } else if (mode == 5) {
            // Accessories are compared by icon, not level; with none equipped the window starts
            // from icon 0.
            Skill2 accessory = player.getAccessory();
            int level = 0;
            if (accessory != null) {
               level = accessory.icon;
            }

            // Accessories use keepCounts[3] and the same [-1, +2] window, on icon.
            if (accessory != null && player.keepCounts[3] > 0) {
               result = accessory.recordId;
            } else {
               for (int accessoryIndex = 0; accessoryIndex < Game.accessories.length; accessoryIndex++) {
                  Skill2 accessoryEntry = Game.accessories[accessoryIndex];
                  if (accessoryEntry.state != 0 && accessoryEntry.icon >= level - 1 && accessoryEntry.icon <= level + 2) {
                     nearbyCandidates.addElement(accessoryEntry);
                  }
               }

               if (nearbyCandidates.size() > 0) {
                  result = ((Skill2)nearbyCandidates.elementAt(MathUtil.random(nearbyCandidates.size()))).recordId;
               } else if (accessory != null) {
                  result = accessory.recordId;
               }
            }
         }
      }

      return result;
   }

   /**
    * Because state was just zeroed, activate takes its first-time branch, so flag-1 units end with
    * state 1 and owned 1, yet dirty is cleared again; event 216 and Facility.unlock(0) run on
    * every such reset.
    */
   public final void reset() {
      this.state = 0;
      this.dirty = false;
      this.owned = 0;
      if (Bits.has(this.flags, 1)) {
         this.activate();
         this.dirty = false;
      }
   }

   /**
    * Field order and widths must match writeState: short state, boolean dirty, short owned.
    */
   public final void readState(InputStream stream) {
      this.state = DataIO.readShort(stream);
      this.dirty = DataIO.readBoolean(stream);
      this.owned = DataIO.readShort(stream);
   }

   public final void writeState(OutputStream stream) throws IOException {
      // state and owned are cut to 16 bits, so values outside the short range do not survive a
      // save.
      DataIO.writeShort(stream, (short)this.state);
      DataIO.writeBoolean(stream, this.dirty);
      DataIO.writeShort(stream, (short)this.owned);
   }

   /**
    * Everything inside the branch happens only on a change from state 0; repeated calls only keep
    * state at 1. After reset zeroes state, the next activate repeats the first-time work.
    */
   public final void activate() {
      if (this.state == 0) {
         this.dirty = true;
         this.owned = 1;
         // Event 216 starts at most once, and only for flag 32 weapons.
         if (Bits.has(this.flags, 32) && !game.isEventDone(216)) {
            game.startEvent(216, null, null);
         }

         // Called on each first activation of any unit, not only those with flag 32.
         Facility.unlock(0);
      }

      this.state = 1;
   }

   public final int getPrice() {
      // -1 once owned; otherwise 1.5 times baseCost, rounded down, e.g. baseCost 5 gives 7.
      return this.owned > 0 ? -1 : 3 * this.baseCost / 2;
   }
}
