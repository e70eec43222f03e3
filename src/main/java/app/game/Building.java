package app.game;

import core.GameState;
import game.Battle;
import game.CameraView;
import game.GameMap;
import game.PathNode;
import game.Troop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.util.Bits;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.StringUtil;

/**
 * Building type (tenantData.txt), and the placement controller that GameForm's mode 1 drives.
 */
public final class Building extends data.Building {
   public String name;
   public int subCategory;
   public int kind;
   public int layout;
   public int spriteId;
   private int cost;
   private int baseStock;
   public int stock;
   public int interval;
   public int traits;
   public boolean isSpecial;
   public boolean showsNotice;
   public boolean showsWarning;
   /** 0 place, 1 road start, 2 road end, 3/4 remove, 5 road removal end, 6 pick up, 7 drop. */
   public static int action;
   public static int selectedType = -1;
   public static int rotation;
   public static int[] anchor = new int[2];
   public static int[] cursorScreen = new int[2];
   private static final String[] PROMPTS = {"要建在哪里？", "从哪里铺路？", "铺到哪里？", "要撤去哪个？", "要撤去哪个？", "撤去到哪里？", "要移动哪个？", "移到哪里？"};
   public static String prompt = PROMPTS[0];
   private static int noticeTicks;
   /** Piece's name for the footprints. */
   public static final int[][][][] offsets = shapes;
   public static int waitOffset;
   private static Troop moved;
   private static int[] screenPos = new int[2];

   /**
    * Sixteen tokens: id, name, type, subCategory, shape, piece, cost, stock, interval, traits,
    * value2, stayKind, mode, tileKind, dealsIn, flags. Flag 1 opens the type from the start, 16
    * removes it when the zone grows, 32 widens the camera, 64 makes it special.
    */
   public Building(String record) {
      String[] tokens = StringUtil.split(record, "\t", true, false);
      int i = 0;
      this.recordId = this.id = this.param = Integer.parseInt(tokens[i]);
      this.name = tokens[++i];
      this.category = this.type = Integer.parseInt(tokens[++i]);
      this.subCategory = Integer.parseInt(tokens[++i]);
      this.shapeIndex = this.kind = this.layout = Integer.parseInt(tokens[++i]);
      this.pieceIndex = this.spriteId = Integer.parseInt(tokens[++i]);
      this.cost = Integer.parseInt(tokens[++i]);
      this.baseStock = Integer.parseInt(tokens[++i]);
      this.interval = Integer.parseInt(tokens[++i]);
      this.traits = Integer.parseInt(tokens[++i]);
      this.value2 = Integer.parseInt(tokens[++i]);
      this.stayKind = Integer.parseInt(tokens[++i]);
      this.mode = Integer.parseInt(tokens[++i]);
      this.tileKind = Integer.parseInt(tokens[++i]);
      this.dealsIn = Integer.parseInt(tokens[++i]);
      this.flags = Integer.parseInt(tokens[++i]);
      this.isSpecial = Bits.has(this.flags, 64);
      this.reset();
      // The first record of each fixed kind serves the map code.
      if (empty == null && this.type == 0) {
         empty = this;
         blocked = this;
      } else if (open == null && this.type == 10) {
         open = this;
      } else if (start == null && this.type == 5) {
         start = this;
      } else if (end == null && this.type == 4) {
         end = this;
      }
   }

   public final int getCost() {
      return this.cost;
   }

   public final void reset() {
      this.stock = this.baseStock;
      this.unlocked = Bits.has(this.flags, 1) ? 1 : 0;
   }

   public final void readState(InputStream stream) {
      this.stock = DataIO.readShort(stream);
      this.unlocked = DataIO.readShort(stream);
   }

   public final void writeState(OutputStream stream) throws IOException {
      DataIO.writeShort(stream, (short)this.stock);
      DataIO.writeShort(stream, (short)this.unlocked);
   }

   public static void setAction(int newAction) {
      action = newAction;
      prompt = PROMPTS[newAction];
      noticeTicks = 0;
   }

   // Brings the prompt of the action back once a notice has been shown long enough.
   public static void update() {
      if (noticeTicks > 0 && --noticeTicks == 0) {
         prompt = PROMPTS[action];
      }
   }

   public static void showNotice(String text) {
      prompt = text;
      noticeTicks = 40;
   }

   public static Troop place(int[] tile, int typeId, int rot, boolean refresh, boolean build) {
      return placeAt(tile, typeId, rot, refresh, build);
   }

   public static void remove(Troop troop) {
      Battle.getInstance().actors.removeElement(troop);
   }

   public static void clearTile(int[] tile, boolean refresh) {
      clearAt(tile, refresh);
   }

   public static void setRoadStart(int[] tile) {
      anchor[0] = tile[0];
      anchor[1] = tile[1];
   }

   public static void beginRoadRemoval(int[] tile) {
      setRoadStart(tile);
   }

   public static void beginMove(int[] tile) {
      setRoadStart(tile);
   }

   // Tiles from the anchor towards end along the longer axis; a tie goes vertical.
   private static Vector segment(int[] end) {
      Vector tiles = new Vector();
      int axis = Math.abs(anchor[1] - end[1]) >= Math.abs(anchor[0] - end[0]) ? 1 : 0;
      for (int i = Math.min(anchor[axis], end[axis]); i <= Math.max(anchor[axis], end[axis]); i++) {
         int[] tile = new int[]{anchor[0], anchor[1]};
         tile[axis] = i;
         if (GameMap.inBounds(tile[0], tile[1])) {
            tiles.addElement(tile);
         }
      }

      return tiles;
   }

   // Lays road on the open town ground of the segment and returns how many tiles got one.
   public static int layRoad(int[] end, int typeId) {
      GameState game = GameState.getInstance();
      Vector tiles = segment(end);
      int laid = 0;
      for (int i = 0; i < tiles.size(); i++) {
         int[] tile = (int[])tiles.elementAt(i);
         if (game.cells[tile[1]][tile[0]].content == empty.tileKind && GameMap.insideZone(tile[0], tile[1])) {
            placeAt(tile, typeId, 0, false, false);
            laid++;
         }
      }

      return laid;
   }

   // Removes the road that removal started on along the segment and returns the tiles cleared.
   public static int removeRoad(int[] end) {
      GameState game = GameState.getInstance();
      int road = game.cells[anchor[1]][anchor[0]].cellIndex;
      Vector tiles = segment(end);
      int removed = 0;
      for (int i = 0; i < tiles.size(); i++) {
         int[] tile = (int[])tiles.elementAt(i);
         if (game.cells[tile[1]][tile[0]].cellIndex == road) {
            clearAt(tile, false);
            removed++;
         }
      }

      return removed;
   }

   public static void drawRemovalPreview(GraphicsCanvas canvas, int[] cursor) {
      GameState game = GameState.getInstance();
      int road = game.cells[anchor[1]][anchor[0]].cellIndex;
      Vector tiles = segment(cursor);
      for (int i = 0; i < tiles.size(); i++) {
         int[] tile = (int[])tiles.elementAt(i);
         if (game.cells[tile[1]][tile[0]].cellIndex == road) {
            CameraView.toScreen(GameMap.tileCenters[tile[1]][tile[0]], screenPos);
            GameState.drawSprite(canvas, screenPos[0], screenPos[1], game.uiSheet.sprites[4], game.uiSheet.images[4], 7);
         }
      }
   }

   public static void refreshRoads(boolean refresh) {
      clearAll(refresh);
   }

   // Takes the troop off the list while it is moved; finishMove hands its state on.
   public static void detach(Troop troop) {
      remove(troop);
      moved = troop;
   }

   public static void finishMove(Troop troop) {
      troop.mode = moved.mode;
      troop.timer = moved.timer;
      troop.nextTick = moved.nextTick;
      troop.energy = moved.energy;
      troop.baseX = moved.baseX;
      troop.baseY = moved.baseY;
      troop.stance = moved.stance;
      troop.pendingAction = moved.pendingAction;
      troop.autoFlag = moved.autoFlag;
      troop.counters = moved.counters;
      troop.skillList = moved.skillList;
      troop.statList = moved.statList;
      moved = null;
   }

   public static void consume(int typeId) {
      GameState.getInstance().buildings[typeId].stock--;
   }

   // The worker lives in the facility and counts as employed.
   public static void assignWorker(Troop troop, Player worker) {
      troop.pendingAction = worker.id;
      worker.status[2] = 1;
   }

   public static void releaseWorker(Troop troop) {
      if (troop.pendingAction != -1) {
         GameState.getInstance().players[troop.pendingAction].status[2] = 2;
         troop.pendingAction = -1;
      }
   }

   // Every type gets its monthly stock back.
   public static void onNewMonth() {
      Building[] types = GameState.getInstance().buildings;
      for (int i = 0; i < types.length; i++) {
         types[i].stock = types[i].baseStock;
      }
   }

   // Construction is over: the finished piece replaces the building site.
   public static void onTroopReady(Troop troop, Building type) {
      GameState.getInstance().display.markDirty();
   }

   // Marks the tile where a quest party left from.
   public static void setOccupied(int[] tile, boolean occupied) {
      PathNode node = GameState.getInstance().cells[tile[1]][tile[0]];
      node.stayCount = occupied ? Bits.set(node.stayCount, 1) : Bits.clear(node.stayCount, 1);
   }
}
