package data;

import core.GameState;
import game.Battle;
import game.PathNode;
import game.Troop;
import model.TroopState;

/**
 * The building-type record as the tile map sees it, and the placing of records on map cells.
 */
public class Building extends TroopState {
   public int id;
   /** Record placed for this type's map piece; the type's own id. */
   public int param;
   public int value2;
   public int stayKind;
   public int mode;
   public int pieceIndex;
   public int shapeIndex;
   /** What a covered cell holds: 1 building, 3 road, 4 open ground, 10 fixed structure. */
   public int tileKind;
   /** Ground: the record of an empty cell and the piece it shows. */
   public static Building empty;
   public static Building blocked;
   public static Building open;
   /** First gate record (type 5); the next record is the second gate cell. */
   public static Building start;
   /** First end marker (type 4); two records per zone follow it. */
   public static Building end;
   /** Footprints [shape][rotation][cell]{dx, dy}: one cell, two cells, two by two. */
   public static final int[][][][] shapes = {
      {{{0, 0}}, {{0, 0}}},
      {{{0, 0}, {0, -1}}, {{0, 0}, {1, 0}}},
      {{{0, 0}, {1, 0}, {0, -1}, {1, -1}}, {{0, 0}, {1, 0}, {0, -1}, {1, -1}}}};
   /** Sprite frame of each footprint cell, indexed like shapes. */
   public static final int[][][] frames = {
      {{0}, {0}},
      {{0, 1}, {2, 3}},
      {{0, 1, 2, 3}, {0, 1, 2, 3}}};

   /**
    * Puts record typeId on the map with its footprint anchored at cell. Types 6, 7 and 10 fill
    * one cell, type 11 starts a cast, every other type becomes a troop covering its footprint,
    * under construction when build is set. refresh redraws the map pieces at once.
    */
   public static Troop placeAt(int[] cell, int typeId, int rotation, boolean refresh, boolean build) {
      GameState game = GameState.getInstance();
      Building type = game.buildings[typeId];
      Troop troop = null;
      PathNode node = game.cells[cell[1]][cell[0]];
      if (type.type == 6 || type.type == 7 || type.type == 10) {
         node.onAttackSelected(typeId);
         node.content = type.tileKind;
      } else if (type.type == 11) {
         node.onCastSelected(typeId);
         node.content = type.tileKind;
      } else {
         troop = new Troop();
         troop.formation = rotation;
         troop.setPosition(typeId, cell);
         troop.baseX = 1;
         int[][] shape = shapes[type.shapeIndex][rotation];
         troop.members = new PathNode[shape.length];
         for (int i = 0; i < shape.length; i++) {
            node = game.cells[cell[1] + shape[i][1]][cell[0] + shape[i][0]];
            node.onMoveSelected(troop, typeId, frames[type.shapeIndex][rotation][i]);
            node.content = type.tileKind;
            troop.members[i] = node;
         }

         Battle.getInstance().actors.addElement(troop);
         troop.setMode(build ? 0 : 1);
      }

      if (refresh) {
         clearAll(true);
      }

      return troop;
   }

   public static void placeAt(int[] cell, int typeId, boolean refresh, boolean build) {
      placeAt(cell, typeId, 0, refresh, build);
   }

   public static void placeAt(int[] cell, int typeId) {
      placeAt(cell, typeId, 0, false, false);
   }

   /**
    * Turns the cell back into ground; a troop standing there leaves with its whole footprint.
    * refresh also shows the clearing mark and redraws the map pieces.
    */
   public static void clearAt(int[] cell, boolean refresh) {
      GameState game = GameState.getInstance();
      PathNode node = game.cells[cell[1]][cell[0]];
      Troop troop = node.getUnit();
      PathNode[] cleared = troop != null ? troop.members : new PathNode[]{node};
      for (int i = 0; i < cleared.length; i++) {
         cleared[i].cancelMove(refresh);
         cleared[i].content = empty.tileKind;
      }

      if (troop != null) {
         Battle.getInstance().actors.removeElement(troop);
      }

      if (refresh) {
         clearAll(true);
      }
   }

   public static void clearAt(int[] cell) {
      clearAt(cell, false);
   }

   /**
    * Makes every cell that nothing was placed on empty ground and sets what each cell holds from
    * its record; refresh also recomputes the pieces, road frames and zone border.
    */
   public static void clearAll(boolean refresh) {
      GameState game = GameState.getInstance();
      for (int y = 0; y < game.cells.length; y++) {
         for (int x = 0; x < game.cells[y].length; x++) {
            PathNode node = game.cells[y][x];
            // A new cell has phase 0 until something is placed on it.
            if (node.phase == 0) {
               node.reset();
            }

            node.content = game.buildings[node.cellIndex].tileKind;
         }
      }

      if (refresh) {
         game.game.resetTiles();
         game.game.computeZones();
      }
   }
}
