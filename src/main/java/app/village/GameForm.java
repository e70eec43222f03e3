/*
 * Runs the main town screen: it renders a cached top bar, a zoomable scrolling map and
 * mode-specific controls, turns map touches into camera scrolling, pinch zoom, selection and
 * confirm presses, and advances the game through a per-mode state machine plus the week, month and
 * year calendar. The mode lives in gameMode and changes only through setMode, which also resets
 * frameTick and aims the camera through ACTION_TABLE. handleEvent feeds update indirectly: it
 * records picks in gameState.selection and raises input bit 1048576 with Input.press, and update
 * reads that bit with Input.isTriggered on a later step. The static view fields and the CameraView
 * statics are shared with other classes, and draw temporarily swaps viewWidth and viewHeight to
 * world-scaled sizes while it renders the map offscreen, restoring them in a finally block. init
 * must run before draw or update, because it creates battle, panelItems, the menu scene and the
 * top bar buffer they use.
 */
package app.village;

import app.game.Building;
import app.game.Equipment;
import app.game.Mission;
import app.game.Piece;
import app.game.Player;
import app.game.Potion;
import app.game.RankTable;
import app.game.Tower;
import core.GameState;
import game.Battle;
import game.CameraView;
import game.Encounter;
import game.GameMap;
import game.MathUtil;
import game.PathNode;
import game.PendingEvent;
import game.Projectile;
import game.Quest;
import game.RouteCache;
import game.Troop;
import game.Unit;
import ralrarex.android.input.TouchArea;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.math.vector.Point;
import ralrarex.android.resource.ResourceLoader;
import ralrarex.android.engine.Form;
import ralrarex.android.anim.Easing;
import ralrarex.android.ui.ClipRegion;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.Bits;
import ralrarex.android.util.ObjectList;
import touch.Button;

import java.io.IOException;
import java.util.Vector;

public final class GameForm extends BaseScreen {
   /**
    * Wall-clock start of a measurement. startMeasure sets it, and stopMeasure turns it into
    * measuredMillis, the elapsed milliseconds between the two calls.
    */
   private static long measureStart;
   private static long measuredMillis;
   /**
    * One row per gameMode value, 0 to 7. Each pair holds two indexes into GameState.cameraPresets,
    * used as the x and y of the camera target by setMode and after build steps that return to a
    * resting action. For example, mode 1 uses presets 0 and 2.
    */
   public static final int[][] ACTION_TABLE = new int[][]{{3, 4}, {0, 2}, {0, 2}, {0, 0}, {6, 2}, {0, 0}, {0, 0}, {0, 0}};
   /**
    * Extra height, in pixels, added below the view when the dim layer is painted, so the dim also
    * covers the strip under the map.
    */
   private static int overlayMargin = 22;
   /**
    * Top-left corner of the map view on screen. originY leaves room for the top bar, whose buffer
    * is allocated exactly originY pixels high in rebuildTopBar.
    */
   public static int originX = 0;
   public static int originY = 23;
   /**
    * Screen-space view size. draw recomputes both values from the screen every frame, switches
    * them to world-scaled sizes while drawing offscreen, and restores them afterwards, so other
    * code reading them mid-draw can see the scaled values.
    */
   public static int viewWidth = 240;
   public static int viewHeight = 240 - originY;
   /**
    * When this is 0, any camera movement forces a full map redraw instead of shifting the old
    * image with copyArea and repainting only the uncovered strips.
    */
   private static int incrementalScroll = 1;
   /**
    * RGBA tint painted over the view while the current form has id 4 and reports needsDim.
    */
   private static int[] dimColor = new int[]{168, 255, 214, 127};
   /**
    * Shared scratch arrays. checkTile is filled by canPlaceAt, the drag-start pair is captured on
    * touch-down, and pointerWorld/pointerTile hold the point under the finger in build mode.
    * Because they are static, these calls are not reentrant.
    */
   private static int[] checkTile = new int[2];
   private static int[] dragStartPointer = new int[2];
   private static int[] pointerWorld = new int[2];
   private static int[] pointerTile = new int[2];
   private static int[] dragStartScroll = new int[2];
   /**
    * Source rectangle {x, y, width, height} in sprite image 78 for the small bar drawn by drawBar
    * kind 0.
    */
   public static final int[] MINI_BAR_LAYOUT = new int[]{0, 0, 21, 22};
   /**
    * Three-slice source rectangles in image 78: left cap, stretchable middle and right cap.
    * drawBar tiles the middle piece to reach any requested width.
    */
   private static int[][] leftBarLayout = new int[][]{{21, 0, 15, 22}, {36, 0, 62, 22}, {98, 0, 13, 22}};
   private static int[][] rightBarLayout = new int[][]{{111, 0, 6, 22}, {117, 0, 117, 22}, {234, 0, 6, 22}};
   /**
    * Sum of the three slice widths, computed in the static block: 90 for the left bar and 129 for
    * the right bar. drawBar draws a single region when the requested width is at most this value.
    */
   public static final int leftBarWidth;
   public static final int rightBarWidth;
   /**
    * Top bar parts as {source x, width} in image 26. panelOrder maps each of the seven slots to a
    * part, and panelRatio gives the percentage of the width beyond 240 px that slots 0, 4 and 6
    * absorb.
    */
   private static int[][] panelLayout;
   private static int[][] panelFillLayout;
   private static int[][] panelEndLayout;
   private static int panelEndWidth;
   private static int panelFillWidth;
   private static int[] panelOrder;
   private static int[] panelRatio;
   /**
    * Set to false on every touch-down. In build mode, the drag hint in draw is shown only while
    * this is false.
    */
   public boolean hasSelection;
   /**
    * True while the finger drags the build cursor itself rather than scrolling the map. During
    * moves it makes the camera target follow the finger.
    */
   public boolean isDragging;
   /**
    * Diagnostic stage marker shown by toString: 1 during update, 2 during draw, -1 once either
    * finishes normally. An exception in draw leaves it at 2.
    */
   private int renderPhase;
   private int renderSubPhase;
   private Battle battle;
   /**
    * Counts simulation steps and is reset to 0 by setMode. It drives the 10-of-20-frame blink of
    * the placement preview and the 10-step input delay of mode 3.
    */
   private int frameTick;
   /**
    * Quest-end dialog queued when a quest reaches twelve weeks. The start of the next update reads
    * its result, then clears the field.
    */
   private TownScreen questEndDialog;
   private TownScreen menuEvent;
   /**
    * Counts update calls, whatever the mode and speed. It drives the highlight pulse phase and the
    * bobbing of the quest panel arrows.
    */
   private int updateTick;
   /**
    * Snapshot of gameState.quests taken by openQuestPanel. panelIndex selects the quest shown and
    * targeted in modes 4 and 5.
    */
   private Vector panelItems;
   private int panelIndex;
   private long lastUpdateMillis;
   private long renderMillis;
   private Vector sidebarItems;
   /**
    * Raw pinch accumulator clamped to [minZoom, 240]. handleEvent maps it to tileSize with a dead
    * band, so init's 120 corresponds to tileSize 100.
    */
   private int zoomLevel;
   /**
    * Two offscreen buffers sized for the smallest zoom. overlayBuffer keeps the persistent terrain
    * image that is scrolled in place, and mapBuffer receives that image plus the dynamic layers
    * before being scaled to the screen.
    */
   private OffscreenBuffer overlayBuffer;
   private GraphicsCanvas overlayCanvas;
   private OffscreenBuffer mapBuffer;
   private GraphicsCanvas mapBufferOverlay;
   /**
    * Screen position of the last touch-down, used for the 4-pixel jitter threshold on moves.
    */
   private int touchStartX;
   private boolean needsRepaint;
   private int hintTick;
   /**
    * True after a touch-down that should scroll the map. It is cleared when the press grabs the
    * build cursor and when a pinch happens, so those gestures do not scroll.
    */
   private boolean touchActive;
   private int touchStartY;
   private boolean pointerStill;
   /**
    * Counts frames while the build cursor is held. draw fades the arrow hint out once it passes
    * 20.
    */
   private int pointerHoldTicks;
   private int holdLimit;
   /**
    * Set when createQuest returns null, so the next week 1 or 3 spawns a quest even in an odd
    * month. It is cleared when that retry is taken.
    */
   private boolean retryQuestSpawn;
   public int gameMode;
   public int lastMode;
   public int cameraX;
   public int cameraY;
   public int cameraZoom;
   public long totalTicks;
   public int clickCount;
   /**
    * Zoom as a percentage: 100 draws one world unit per pixel. Screen offsets convert to world
    * units as pixels * 100 / tileSize, so at 200 a 40-pixel move is 20 units.
    */
   public int tileSize;
   public int[] tileMarker = new int[2];
   public int markerCount = 0;
   private int[] tileScreenPos = new int[2];
   private int[] scratchPoint = new int[2];
   private int[] scratchTile = new int[2];
   /**
    * Reused list of joined players from which the reporter of a new quest is picked at random.
    */
   private Vector activePlayers = new Vector();
   /**
    * Money value last formatted into moneyText, so formatMoney runs only when the balance changes.
    */
   private long lastMoney = 0L;
   private String moneyText = "0";
   /**
    * Sizes of the strips uncovered by a scroll, in the order top, right, bottom, left. They are
    * passed to invalidateEdges so the tile renderer redraws only those edges.
    */
   private int[] dirtyRects = new int[4];
   /**
    * Prompt text in build mode. setMode resets it when entering mode 1.
    */
   private String defaultPromptText = "要建在哪里？";
   /**
    * Reused {min, max} pair for setZoom's clamp.
    */
   private int[] zoomBounds = new int[2];
   /**
    * leftPointer receives the release-time offset between the finger and the newest drag sample,
    * with the vertical part in z. rightPointer is zeroed at the same time.
    */
   public Point leftPointer = new Point();
   public Point rightPointer = new Point();
   /**
    * Up to five recent move samples in world scale, newest at index 0. A tap is taken as a tap
    * only while this is empty.
    */
   private ObjectList dragPath = new ObjectList();
   /**
    * End tile of the straight road preview, snapped onto the anchor's row or column.
    */
   private int[] pathEnd = new int[2];

   /**
    * Passes 9 as this screen's id. isInCity and the guide check in draw compare
    * Display.current().getId() with the same 9.
    */
   public GameForm() {
      super(9);
   }

   /**
    * Packs the coordinates into the static checkTile and calls canPlace with notify set, so a
    * failing tile also shows its notice. The shared static array makes this unsafe to call from
    * two threads.
    */
   private boolean canPlaceAt(int tileX, int tileY, int kind) {
      checkTile[0] = tileX;
      checkTile[1] = tileY;
      return this.canPlace(checkTile, kind, true);
   }

   /**
    * Clamps to [minZoom, 200] and flags a full repaint only when the value changes. Example: a
    * pinch mapped to 230 is stored as 200, and a repeated 200 does not repaint.
    */
   private void setZoom(int zoom) {
      this.zoomBounds[0] = this.minZoom();
      this.zoomBounds[1] = 200;
      int[] bounds = this.zoomBounds;
      int clamped = GameState.clamp(zoom, bounds[0], bounds[1]);
      if (clamped != this.tileSize) {
         this.tileSize = clamped;
         this.needsRepaint = true;
      }
   }

   /**
    * Moves only the camera target, not its current position. The selection is told, so it can
    * react to the camera move.
    */
   private void setCameraTarget(int x, int y) {
      CameraView.target.x = x;
      CameraView.target.y = y;
      this.gameState.selection.onCameraMoved();
   }

   // x offset of a top bar slot; the stretchable parts share the width above 240
   private static int panelOffset(int slot) {
      // Worked example at a 240-px screen (extra 0): slots 1 to 7 give 2, 22, 111, 118, 118, 237,
      // 250. At 400 px (extra 160) they give 3, 23, 112, 119, 275, 394, 408, so slot 4 grows from
      // 0 to 156 px.
      int offset = 0;
      int extra = Button.getScreen().getWidth() - 240;
      if (slot != 0) {
         offset = panelRatio[0] * extra / 100 + panelLayout[0][1];
         if (slot != 1) {
            offset += panelLayout[1][1];
            if (slot != 2) {
               offset += panelLayout[2][1];
               if (slot != 3) {
                  offset += panelLayout[3][1];
                  if (slot != 4) {
                     // Slot 4 gets no fixed width from panelLayout[4]. Its width is only its share
                     // of the extra screen width.
                     offset += panelRatio[1] * extra / 100;
                     if (slot != 5) {
                        offset += panelLayout[5][1];
                        if (slot != 6) {
                           offset += extra * panelRatio[2] / 100 + panelLayout[6][1] + 10;
                        }
                     }
                  }
               }
            }
         }
      }

      return offset;
   }

   public static void startMeasure() {
      measureStart = System.currentTimeMillis();
   }

   public static void stopMeasure() {
      measuredMillis = System.currentTimeMillis() - measureStart;
   }

   /**
    * Width of the map view in world units at the current zoom. Example: a 240-px view at tileSize
    * 60 covers 400 units, and at 200 it covers 120.
    */
   private int scaledWidth() {
      return (this.screen.getWidth() - originX) * 100 / this.tileSize;
   }

   private int scaledHeight() {
      return (this.screen.getHeight() - originY) * 100 / this.tileSize;
   }

   /**
    * Wider screens may not zoom out as far. The offscreen buffers are still sized for 60, so both
    * bounds fit.
    */
   private int minZoom() {
      return this.screen.getWidth() > 240 ? 75 : 60;
   }

   @Override
   public final int onPointerPress(int x, int y) {
      return super.onPointerPress(x, y);
   }

   /**
    * Aims the camera through ACTION_TABLE, resets frameTick and drops any selected facility.
    * Entering mode 1 also resets the build prompt, and entering mode 2 starts battle mode.
    */
   public final void setMode(int mode) {
      int[] presets = ACTION_TABLE[mode];
      if (presets != null) {
         this.setCameraTarget(GameState.cameraPresets[presets[0]], GameState.cameraPresets[presets[1]]);
      }

      this.gameMode = mode;
      this.frameTick = 0;
      if (this.gameState.selection.selectedFacility != null) {
         this.gameState.selection.selectedFacility = null;
      }

      if (this.gameMode != 0) {
         if (this.gameMode == 1) {
            this.defaultPromptText = "要建在哪里？";
            this.hintTick = 0;
            // A selectedType of -1 aims x at preset 0. A real type whose flags have bit 32 set
            // aims x at preset 9. y keeps the mode's preset, and -2 leaves the first target
            // unchanged.
            if (Building.selectedType == -1) {
               this.setCameraTarget(GameState.cameraPresets[0], GameState.cameraPresets[presets[1]]);
            } else if (Building.selectedType != -2 && Bits.has(this.gameState.buildingTypes[Building.selectedType].flags, 32)) {
               this.setCameraTarget(GameState.cameraPresets[9], GameState.cameraPresets[presets[1]]);
            }

            this.needsRepaint = true;
         } else if (this.gameMode == 2) {
            Battle.startBattleMode();
         }
      }
   }

   @Override
   public final void draw(GraphicsCanvas canvas) {
      // View size is recomputed each frame from the screen, so a rotation or resize is picked up
      // without extra calls.
      viewWidth = this.screen.getWidth() - originX;
      viewHeight = this.screen.getHeight() - originY;
      this.renderPhase = 2;
      this.renderSubPhase = 0;
      // Clamps the zoom to [minZoom, 240] for this frame, then hands it to setZoom, which applies
      // the lower 200 ceiling. Example: a tileSize below minZoom after a switch to a wide screen
      // is raised to 75 here.
      int zoom = GameState.clamp(this.tileSize, this.minZoom(), 240);
      if (zoom != this.tileSize) {
         this.setZoom(zoom);
      }

      try {
         long startMillis = System.currentTimeMillis();
         CameraView.setViewport(originX, originY, viewWidth, viewHeight);
         // the map buffers are sized for the smallest zoom (60%)
         int bufferWidth = this.screen.getWidth() * 100 / 60 + 1;
         int bufferHeight = this.screen.getHeight() * 100 / 60 + 1;
         // Both buffers are recreated when the screen size changes. The canvases are disposed
         // before their buffers are released, and new buffers start filled with the sky color and
         // a full repaint flagged.
         if (this.mapBuffer == null || this.mapBuffer.getWidth() != bufferWidth || this.mapBuffer.getHeight() != bufferHeight) {
            if (this.mapBuffer != null) {
               this.mapBufferOverlay.dispose();
               this.mapBuffer.release();
               this.overlayCanvas.dispose();
               this.overlayBuffer.release();
            }

            this.mapBuffer = OffscreenBuffer.create(bufferWidth, bufferHeight);
            this.mapBufferOverlay = this.mapBuffer.getCanvas();
            this.mapBufferOverlay.setColorRgb(128, 210, 255);
            this.mapBufferOverlay.fillRect(0.0F, 0.0F, (float)bufferWidth, (float)bufferHeight);
            this.overlayBuffer = OffscreenBuffer.create(bufferWidth, bufferHeight);
            this.overlayCanvas = this.overlayBuffer.getCanvas();
            this.overlayCanvas.setColorRgb(128, 210, 255);
            this.overlayCanvas.fillRect(0.0F, 0.0F, (float)bufferWidth, (float)bufferHeight);
            this.needsRepaint = true;
         }

         // The top bar buffer is exactly the screen width, so a width change rebuilds it and
         // resets every cached field.
         if (this.screen.getWidth() != this.gameState.topBarBuffer.getWidth()) {
            this.rebuildTopBar();
         }

         GraphicsCanvas bar = this.gameState.topBarCanvas;
         Font font = bar.getFont();
         // Month is zero-based (the bar shows it plus one). Months 2-4 give season 0, 5-7 give 1,
         // 8-10 give 2, and 11, 0 and 1 give 3.
         int month = this.gameState.status.ints[2];
         int season;
         if (month >= 2 && month < 5) {
            season = 0;
         } else if (month >= 5 && month < 8) {
            season = 1;
         } else if (month >= 8 && month < 11) {
            season = 2;
         } else {
            season = 3;
         }

         // Each bar field is repainted only when its cached shown value differs. The old content
         // is erased by copying the matching background region from image 26, then the new value
         // is drawn. rebuildTopBar sets the caches to -1 to force a full repaint.
         if (this.gameState.shownSeason != season) {
            int seasonX = panelOffset(1);
            this.gameState.shownSeason = season;
            bar.drawRegion(this.gameState.mainSheet.images[26], seasonX + 1, 2.0F, 3, 2, 18, 18);
            GameState.drawSprite(bar, seasonX + 1, 2, this.gameState.mainSheet.sprites[24], this.gameState.mainSheet.images[95], this.gameState.shownSeason);
         }

         // Year, month and week are drawn one-based beside the label frames that rebuildTopBar
         // puts at dateX + 25, 55 and 78.
         if (this.gameState.shownYear != this.gameState.status.ints[1] + 1) {
            int dateX = panelOffset(2);
            this.gameState.shownYear = this.gameState.status.ints[1] + 1;
            bar.drawRegion(this.gameState.mainSheet.images[26], dateX, 9.0F, 22, 9, 25, 12);
            this.gameState.drawNumberText(bar, 8, "", this.gameState.shownYear, "", dateX + 23, 9, 1, 4);
         }

         if (this.gameState.shownMonth != this.gameState.status.ints[2] + 1) {
            int dateX = panelOffset(2);
            this.gameState.shownMonth = this.gameState.status.ints[2] + 1;
            bar.drawRegion(this.gameState.mainSheet.images[26], dateX + 38, 9.0F, 60, 9, 16, 12);
            this.gameState.drawNumberText(bar, 8, "", this.gameState.shownMonth, "", dateX + 54, 9, 0, 4);
         }

         if (this.gameState.shownWeek != this.gameState.status.ints[3] + 1) {
            int dateX = panelOffset(2);
            this.gameState.shownWeek = this.gameState.status.ints[3] + 1;
            bar.drawRegion(this.gameState.mainSheet.images[26], dateX + 68, 9.0F, 90, 9, 8, 12);
            this.gameState.drawNumberText(bar, 8, "", this.gameState.shownWeek, "", dateX + 76, 9, 0, 4);
         }

         if (this.lastMoney != this.gameState.status.longs[0]) {
            this.moneyText = GameState.formatMoney(this.gameState.status.longs[0]);
            this.lastMoney = this.gameState.status.longs[0];
         }

         // rebuildTopBar sets shownMoney to Integer.MIN_VALUE, which differs from any balance, so
         // the money field redraws after every rebuild.
         if (this.gameState.shownMoney != this.gameState.status.longs[0]) {
            int moneyX = panelOffset(5);
            this.gameState.shownMoney = this.gameState.status.longs[0];
            bar.drawRegion(this.gameState.mainSheet.images[26], moneyX, 3.0F, 118, 3, 118, 16);
            int moneyRight = panelOffset(6);
            // A negative balance is drawn in red, otherwise in a dark text color.
            if (this.gameState.status.longs[0] >= 0L) {
               bar.setColor(GraphicsCanvas.rgb(89, 84, 67));
            } else {
               bar.setColor(GraphicsCanvas.rgb(255, 0, 0));
            }

            this.gameState.clearText();
            this.gameState.textBuilder.append(this.moneyText);
            this.gameState.textBuilder.append("Ｇ");
            String moneyLabel = this.gameState.textBuilder.toString();
            // Right-aligns the label 5 px left of slot 6. The x is the right edge minus the
            // label's pixel width, so long amounts grow leftward.
            moneyRight -= 5;
            bar.drawString(moneyLabel, moneyRight - font.stringWidth(moneyLabel), 6.0F);
         }

         // Copies only the first originY rows of the bar onto the screen, straight over the area
         // above the map.
         canvas.drawBuffer(this.gameState.topBarBuffer, 0.0F, 0.0F, 0, 0, this.gameState.topBarBuffer.getWidth(), originY);
         // The week clock runs 0..10800 ticks and maps to 0..10. The marker y is twice that plus
         // 2, so it steps from 2 to 22. Example: 5400 ticks gives 5, a y of 12.
         int clockHeight = MathUtil.mapRange(this.gameState.status.ints[4], 0, 10800, 0, 10, true);
         int clockX = panelOffset(3);
         canvas.setColor(GraphicsCanvas.rgb(255, 255, 0));
         canvas.fillRect((float)(clockX + 2), (float)(clockHeight * 2 + 2), 3.0F, 1.0F);
         // The screen-space view size is saved here and restored in the finally block, because the
         // offscreen pass below overwrites the static fields with world-scaled sizes.
         int savedWidth = viewWidth;
         int savedHeight = viewHeight;
         GraphicsCanvas mapCanvas = canvas;

         try {
            // From here the map is drawn at world scale into mapBuffer, then stretched onto the
            // screen in the finally block.
            mapCanvas = Input.beginOffscreen(this.mapBufferOverlay);
            viewWidth = this.scaledWidth();
            viewHeight = this.scaledHeight();
            CameraView.setViewport(originX, originY, viewWidth, viewHeight);
            // 0 means nothing moved, 1 means shift the old image, and 2 means redraw everything. A
            // pending needsRepaint overrides a shift with a full redraw.
            int redraw = 0;
            if (CameraView.drawnPosition.x != CameraView.position.x || CameraView.drawnPosition.y != CameraView.position.y) {
               redraw = 1;
               if (incrementalScroll == 0) {
                  redraw = 2;
               }
            }

            if (this.needsRepaint) {
               this.needsRepaint = false;
               redraw = 2;
            }

            // overlayCanvas holds the persistent terrain layer that survives between frames and is
            // shifted with copyArea when the camera moves.
            GraphicsCanvas scrollCanvas = Input.beginOffscreen(this.overlayCanvas);
            int outerWidth = viewWidth;
            int outerHeight = viewHeight;
            viewWidth = this.scaledWidth();
            viewHeight = this.scaledHeight();
            scrollCanvas.setClip((float)originX, (float)originY, (float)viewWidth, (float)viewHeight);
            ClipRegion.push(originX, originY, viewWidth, viewHeight);
            this.gameState.prepareDraw();
            int background = GraphicsCanvas.rgb(128, 210, 255);
            scrollCanvas.setColor(background);
            scrollCanvas.fillRect((float)originX, (float)originY, (float)viewWidth, (float)viewHeight);
            // A full redraw invalidates every tile and snaps drawnPosition to the camera, so the
            // next frame's shift starts from zero.
            if (redraw == 2) {
               scrollCanvas.setColor(background);
               scrollCanvas.fillRect((float)originX, (float)originY, (float)viewWidth, (float)viewHeight);
               this.gameState.tileRenderer.invalidateAll();
               CameraView.drawnPosition.x = CameraView.position.x;
               CameraView.drawnPosition.y = CameraView.position.y;
            } else {
               // World x grows to the right, so content moves left when the camera moves right.
               // World y grows upward, so the y shift keeps its sign. Example: the camera moves
               // +10 in x, shiftX is -10, and a 10-px strip on the right is repainted.
               int shiftX = -((int)(CameraView.position.x - CameraView.drawnPosition.x));
               int shiftY = (int)(CameraView.position.y - CameraView.drawnPosition.y);
               CameraView.drawnPosition.x = CameraView.position.x;
               CameraView.drawnPosition.y = CameraView.position.y;
               scrollCanvas.copyArea(originX, originY, viewWidth, viewHeight, shiftX, shiftY);

               // Cleared each time, so an axis that did not move leaves a zero-size strip.
               for(int i = 0; i < this.dirtyRects.length; ++i) {
                  this.dirtyRects[i] = 0;
               }

               // only the strips uncovered by the scroll are repainted
               if (shiftX > 0) {
                  this.dirtyRects[3] = shiftX;
               } else {
                  this.dirtyRects[1] = -shiftX;
               }

               if (shiftY > 0) {
                  this.dirtyRects[0] = shiftY;
               } else {
                  this.dirtyRects[2] = -shiftY;
               }

               // Each uncovered strip is filled with the sky color before the tile renderer
               // redraws just those edges.
               if (this.dirtyRects[0] > 0) {
                  scrollCanvas.setColor(background);
                  scrollCanvas.fillRect((float)originX, (float)originY, (float)viewWidth, (float)this.dirtyRects[0]);
               }

               if (this.dirtyRects[1] > 0) {
                  scrollCanvas.setColor(background);
                  scrollCanvas.fillRect((float)(viewWidth - this.dirtyRects[1]), (float)originY, (float)this.dirtyRects[1], (float)viewHeight);
               }

               if (this.dirtyRects[2] > 0) {
                  scrollCanvas.setColor(background);
                  scrollCanvas.fillRect((float)originX, (float)(originY + viewHeight - this.dirtyRects[2]), (float)viewWidth, (float)this.dirtyRects[2]);
               }

               if (this.dirtyRects[3] > 0) {
                  scrollCanvas.setColor(background);
                  scrollCanvas.fillRect((float)originX, (float)originY, (float)this.dirtyRects[3], (float)viewHeight);
               }

               this.gameState.tileRenderer.invalidateEdges(this.dirtyRects);
            }

            this.gameState.drawMap(scrollCanvas);
            ClipRegion.pop();
            scrollCanvas.flush();
            Input.endOffscreen(scrollCanvas);
            viewWidth = outerWidth;
            viewHeight = outerHeight;
            // The persistent layer is composited into mapBuffer. invalidateAll then makes the
            // second drawMap pass repaint every tile on top, together with the battle layers and
            // effects in this fixed order.
            mapCanvas.drawBuffer(this.overlayBuffer, originX, originY, originX, originY, viewWidth, viewHeight);
            mapCanvas.clipRect((float)originX, (float)originY, (float)viewWidth, (float)viewHeight);
            this.gameState.prepareDraw();
            this.gameState.tileRenderer.invalidateAll();
            this.battle.drawUnderlay(mapCanvas);
            if (this.gameMode == 2) {
               Battle.drawBattle(this.frameTick);
            }

            this.gameState.drawMap(mapCanvas);
            this.battle.drawOverlay(mapCanvas);
            this.gameState.drawEffects(mapCanvas);
            // The build preview depends on Building.action: 0 and 7 show a blinking piece, 1 and 6
            // a cursor marker, 2 a straight road line, and 3 to 5 the removal cursor, with 5 also
            // previewing what would be removed.
            if (this.gameMode != 0) {
               if (this.gameMode == 1) {
                  if (Building.action == 0) {
                     int[] cursor = CameraView.cursorTile;
                     if (this.gameState.tileRenderer.isTileVisible(cursor)) {
                        CameraView.toScreen(GameMap.tileCenters[cursor[1]][cursor[0]], this.tileScreenPos);
                        GameState.drawSprite(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.mainSheet.sprites[35], this.gameState.mainSheet.images[15], 0);
                        this.drawTileHighlight(mapCanvas, cursor[0], cursor[1]);
                        // The piece is visible for 10 of every 20 frames, which makes it blink.
                        if (this.frameTick % 20 < 10) {
                           Piece.drawPiece(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.buildingTypes[Building.selectedType].spriteId, Building.rotation);
                        }
                     }
                  } else if (Building.action == 1) {
                     int[] cursor = CameraView.cursorTile;
                     if (this.gameState.tileRenderer.isTileVisible(cursor)) {
                        CameraView.toScreen(GameMap.tileCenters[cursor[1]][cursor[0]], this.tileScreenPos);
                        GameState.drawSprite(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.mainSheet.sprites[35], this.gameState.mainSheet.images[15], 0);
                     }
                  } else if (Building.action == 2) {
                     int[] start = Building.anchor;
                     int[] cursor = CameraView.cursorTile;
                     this.pathEnd[0] = cursor[0];
                     this.pathEnd[1] = cursor[1];
                     // The road runs along whichever axis has the larger distance, with ties going
                     // vertical. Example: anchor (3,3) and cursor (5,9) give column 3, rows 3 to
                     // 9, ending at (3,9).
                     if (Math.abs(start[1] - cursor[1]) >= Math.abs(start[0] - cursor[0])) {
                        this.pathEnd[0] = start[0];
                        int last;
                        int row;
                        if (start[1] <= cursor[1]) {
                           row = start[1];
                           last = cursor[1];
                        } else {
                           row = cursor[1];
                           last = start[1];
                        }

                        for(; row <= last; ++row) {
                           // Rows outside the map are skipped, and tiles whose content is 1 get no
                           // road marker.
                           if (row >= 0 && row < this.gameState.tiles.length && this.gameState.tiles[row][start[0]].content != 1) {
                              CameraView.toScreen(GameMap.tileCenters[row][start[0]], this.tileScreenPos);
                              GameState.drawSprite(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.uiSheet.sprites[4], this.gameState.uiSheet.images[4], 7);
                           }
                        }
                     } else {
                        this.pathEnd[1] = start[1];
                        int last;
                        int column;
                        if (start[0] <= cursor[0]) {
                           column = start[0];
                           last = cursor[0];
                        } else {
                           column = cursor[0];
                           last = start[0];
                        }

                        for(; column <= last; ++column) {
                           if (column >= 0 && column < this.gameState.tiles[start[1]].length && this.gameState.tiles[start[1]][column].content != 1) {
                              CameraView.toScreen(GameMap.tileCenters[start[1]][column], this.tileScreenPos);
                              GameState.drawSprite(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.uiSheet.sprites[4], this.gameState.uiSheet.images[4], 7);
                           }
                        }
                     }

                     // The pulse is drawn at the snapped end of the line, not at the raw cursor.
                     this.gameState.gameForm.drawTileHighlight(mapCanvas, this.pathEnd[0], this.pathEnd[1]);
                     int[] endCursor = CameraView.cursorTile;
                     if (this.gameState.tileRenderer.isTileVisible(endCursor)) {
                        CameraView.toScreen(GameMap.tileCenters[endCursor[1]][endCursor[0]], this.tileScreenPos);
                        GameState.drawSprite(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.mainSheet.sprites[35], this.gameState.mainSheet.images[15], 0);
                     }
                  } else if (Building.action == 6) {
                     int[] cursor = CameraView.cursorTile;
                     if (this.gameState.tileRenderer.isTileVisible(cursor)) {
                        CameraView.toScreen(GameMap.tileCenters[cursor[1]][cursor[0]], this.tileScreenPos);
                        GameState.drawSprite(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.mainSheet.sprites[35], this.gameState.mainSheet.images[15], 0);
                     }
                  } else if (Building.action == 7) {
                     int[] cursor = CameraView.cursorTile;
                     if (this.gameState.tileRenderer.isTileVisible(cursor)) {
                        CameraView.toScreen(GameMap.tileCenters[cursor[1]][cursor[0]], this.tileScreenPos);
                        GameState.drawSprite(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.mainSheet.sprites[35], this.gameState.mainSheet.images[15], 0);
                        this.drawTileHighlight(mapCanvas, cursor[0], cursor[1]);
                        if (this.frameTick % 20 < 10) {
                           Piece.drawPiece(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.buildingTypes[Building.selectedType].spriteId, Building.rotation);
                        }
                     }
                  } else if (Building.action == 3 || Building.action == 4 || Building.action == 5) {
                     int[] cursor = CameraView.cursorTile;
                     if (Building.action == 5 && this.gameState.tileRenderer.isTileVisible(cursor)) {
                        Building.drawRemovalPreview(mapCanvas, cursor);
                     }

                     if (this.gameState.tileRenderer.isTileVisible(cursor)) {
                        CameraView.toScreen(GameMap.tileCenters[cursor[1]][cursor[0]], this.tileScreenPos);
                        GameState.drawSprite(mapCanvas, this.tileScreenPos[0], this.tileScreenPos[1], this.gameState.uiSheet.sprites[4], this.gameState.uiSheet.images[4], 0);
                     }
                  }

                  // Building reads the last computed screen position of the cursor. If the cursor
                  // is off-screen, it keeps the value from the previous visible draw.
                  Building.cursorScreen[0] = this.tileScreenPos[0];
                  Building.cursorScreen[1] = this.tileScreenPos[1];
                  if (Building.action == 1 || Building.action == 6) {
                     this.drawTileHighlight(mapCanvas, CameraView.cursorTile[0], CameraView.cursorTile[1]);
                  }

                  this.gameState.selection.draw(mapCanvas);
               }
            } else {
               this.gameState.selection.draw(mapCanvas);
            }

            mapCanvas.resetClip();
         } finally {
            Input.endOffscreen(mapCanvas);
            viewWidth = savedWidth;
            viewHeight = savedHeight;
            CameraView.setViewport(originX, originY, viewWidth, viewHeight);
            // mapBuffer holds scaledWidth × scaledHeight world units and is stretched to the view.
            // Example: at tileSize 200 a 240-px view shows 120 units drawn twice as large.
            canvas.drawBufferScaled(this.mapBuffer, originX, originY, viewWidth, viewHeight, originX, originY, this.scaledWidth(), this.scaledHeight());
         }

         canvas.clipRect((float)originX, (float)originY, (float)viewWidth, (float)viewHeight);
         // While the build cursor is held, four direction arrows are drawn around it. They stay
         // fully opaque for 20 frames, then fade out over the next 20.
         if (this.gameMode == 1 && this.screen.isTouched(17) && !this.hasSelection && this.isDragging) {
            ++this.pointerHoldTicks;
            int[] cursor = CameraView.cursorTile;
            if (this.gameState.tileRenderer.isTileVisible(cursor)) {
               int alpha = 255;
               if (this.pointerHoldTicks > 20) {
                  alpha = Easing.interpolate(255, 0, 20, this.pointerHoldTicks - 20, 0);
               }

               if (alpha > 0) {
                  canvas.setBlend(1, alpha);
                  CameraView.toScreen(GameMap.tileCenters[cursor[1]][cursor[0]], this.scratchPoint);
                  int centerX = this.scratchPoint[0] + 30;
                  int centerY = this.scratchPoint[1] + 15;
                  this.gameState.uiSheet.drawSprite(canvas, centerX + 60, centerY - 30, 7, 0);
                  this.gameState.uiSheet.drawSprite(canvas, centerX + 60, centerY + 30, 7, 1);
                  this.gameState.uiSheet.drawSprite(canvas, centerX - 60, centerY + 30, 7, 2);
                  this.gameState.uiSheet.drawSprite(canvas, centerX - 60 - 2, centerY - 30 - 7, 7, 3);
                  canvas.resetBlend();
               }
            }

            // scroll arrows along the edges the finger is close to
            int touchX = this.screen.touchX;
            int touchY = this.screen.touchY;
            int width = viewWidth;
            // The bottom 22 px belong to the prompt strip, so the side and bottom arrows stop
            // above it.
            int height = viewHeight - 22;
            // Each arrow band appears only when the finger is within 24 px of that edge of the
            // view.
            if (touchY < originY + 24) {
               GameState.drawSpriteScaled(canvas, originX, originY, this.gameState.uiSheet.sprites[5], 0, width, -1);
               this.gameState.uiSheet.drawSprite(canvas, originX + width / 2, originY, 6, 0);
            }

            if (touchX > originX + width - 24) {
               GameState.drawSpriteScaled(canvas, originX + width, originY, this.gameState.uiSheet.sprites[5], 1, -1, height);
               this.gameState.uiSheet.drawSprite(canvas, originX + width, originY + height / 2, 6, 1);
            }

            if (touchY > originY + height - 24) {
               GameState.drawSpriteScaled(canvas, originX, originY + height, this.gameState.uiSheet.sprites[5], 2, width, -1);
               this.gameState.uiSheet.drawSprite(canvas, originX + width / 2, originY + height, 6, 2);
            }

            if (touchX < originX + 24) {
               GameState.drawSpriteScaled(canvas, originX, originY, this.gameState.uiSheet.sprites[5], 3, -1, height);
               this.gameState.uiSheet.drawSprite(canvas, originX, originY + height / 2, 6, 3);
            }
         }

         canvas.resetClip();
         this.battle.drawEffects(canvas);
         // While a touch is held, the map's touch area grows to a 2000-px square, so a drag that
         // leaves the view keeps reporting to source 17.
         if (this.screen.isTouched(17)) {
            TouchArea area = TouchArea.standard();
            area.inset = 40;
            Button.registerArea(canvas, 17, -1000, -1000, 2000, 2000, 0, area);
         } else {
            Button.registerArea(canvas, 17, originX, originY, viewWidth, viewHeight, 0, TouchArea.standard());
         }

         if (this.gameMode == 0) {
            // In mode 0 the top bar, extended 200 px upward and 10 px down into the map, acts as
            // menu button 4.
            Button.registerArea(canvas, 4, originX, -200, viewWidth, originY + 200 + 10, 22, TouchArea.withFlags(32));
         } else if (this.gameMode == 1) {
            // While placing, the same area cancels (10).
            Button.registerArea(canvas, 10, originX, -200, viewWidth, originY + 200 + 10, 22, TouchArea.withFlags(32));
         }

         this.gameState.selection.drawOverlay(canvas);
         this.battle.drawHudLayer(canvas);
         if (this.gameMode == 0) {
            // The guide overlay is drawn only while this screen (id 9) is current, not under
            // another form.
            if (Display.current().getId() == 9) {
               this.gameState.drawGuide(canvas, this.battle.getGuideStep(2));
            }

            this.battle.drawStatus(canvas);
            if (this.battle.alertCount != 0) {
               Button.highlightMenu();
            }
         } else if (this.gameMode == 1) {
            // Build mode shows the prompt supplied by Building in the bottom strip, with back and
            // rotate buttons at its two ends.
            this.gameState.drawPrompt(canvas, Building.prompt, originY + viewHeight - 22);
            // Back (2) at the left end of the prompt strip, rotate (9) at the right end.
            Button.registerButton(canvas, 2, originX + 2, originY + viewHeight - 20, 36, 18, 21);
            Button.registerButton(canvas, 9, originX + viewWidth - 38, originY + viewHeight - 20, 36, 18, 21);
            canvas.setColor(TownScreen.stripColor);
            canvas.drawString("返回", originX + 6, originY + viewHeight - 18);
            canvas.drawString("旋转", originX + viewWidth - 34, originY + viewHeight - 18);
         } else if (this.gameMode == 3) {
            // nothing extra is drawn in this mode
         } else if (this.gameMode == 4) {
            // Mode 4 panel: a 240×240 layout centered in the view, with the quest name at the top
            // and difficulty or level plus the fee lower down.
            Quest quest = (Quest)this.panelItems.elementAt(this.panelIndex);
            int left = (originX + viewWidth) / 2 - 120;
            int top = (originY + viewHeight) / 2 - 120;
            GameState state = GameState.getInstance();
            Equipment info = quest.getInfo();
            int titleX = left + 17;
            int titleY = top + 40;
            GameState.drawPanel(canvas, titleX, titleY, titleX + 202, titleY + 20);
            canvas.setColor(TownScreen.textColor);
            if (info.type == 0) {
               canvas.drawStringAnchored(info.getName(), titleX + 103, titleY + 3, 2);
            } else if (info.type == 1) {
               canvas.drawStringAnchored(info.getName(), titleX + 103, titleY + 3, 2);
            }

            // Arrows appear only when there is more than one quest. They bob inward by 0 or 3 px,
            // switching every 8 update ticks.
            if (state.quests.size() > 1) {
               Button.drawArrow(canvas, titleX + 103 - 90 + 16 - state.gameForm.updateTick % 16 / 8 * 3, titleY + 21, state.mainSheet.sprites[3], 3, 16);
               Button.drawArrow(canvas, state.gameForm.updateTick % 16 / 8 * 3 + (titleX + 103 + 90 - 16), titleY + 21, state.mainSheet.sprites[3], 0, 18);
            }

            int infoX = left + 44;
            int infoY = top + 150;
            GameState.drawPanel(canvas, infoX - 27, infoY, infoX - 27 + 202, infoY + 50);
            int lineY = top + 172;
            // Type 0 quests show their difficulty, and type 1 quests show their level counted from
            // 1.
            if (info.type == 0) {
               GameState.drawSprite(canvas, infoX, lineY + 12, state.mainSheet.sprites[27], state.mainSheet.images[6], 2);
               state.drawNumber(canvas, 11, quest.difficulty, infoX + 22, lineY, 0, 4);
            } else if (info.type == 1) {
               canvas.drawImage(state.mainSheet.images[38], infoX - 7, lineY + 2);
               state.drawNumber(canvas, 11, info.level + 1, infoX + 22, lineY, 0, 4);
            }

            int feeX = left + 136;
            canvas.setColor(TownScreen.labelColor);
            canvas.drawString("费用", feeX, lineY);
            // The fee uses style 15 when affordable and style 19 when not.
            if (state.canAfford(info.totalCost())) {
               state.drawPrice(canvas, feeX + 72, lineY + 1, (long)info.totalCost(), 15);
            } else {
               state.drawPrice(canvas, feeX + 72, lineY + 1, (long)info.totalCost(), 19);
            }

            int buttonTop = top + 150;
            int labelWidth = canvas.getFont().stringWidth("开始攻略");
            // From here, left is the horizontal center of the panel, so the start button is
            // centered on it.
            left += 120;
            int buttonY = buttonTop + 40;
            canvas.setColor(TownScreen.buttonColor);
            canvas.fillRect((float)(left - (labelWidth + 16) / 2), (float)buttonY, (float)(labelWidth + 16), 16.0F);
            int buttonX = left - (labelWidth + 16) / 2;
            // The start button confirms (key 20); the id is not the menu's 4, which every mode reads.
            Button.registerButton(canvas, -1, TownScreen.buttonInsets[0][0] + buttonX, buttonY + TownScreen.buttonInsets[0][1], TownScreen.buttonInsets[0][2] + (labelWidth + 16), TownScreen.buttonInsets[0][3] + 16, 20);
            canvas.setColor(TownScreen.textColor);
            canvas.drawStringAnchored("开始攻略", left, buttonY + 2, 2);
            state.mainSheet.sprites[21].drawCurrent(canvas, left - (labelWidth + 16) / 2 - 4, buttonY + 9, state.mainSheet.images);
         }

         // Modes 4 and 5 share the quest prompt strip, so the adventure menu stays reachable while
         // the camera glides.
         if (this.gameMode == 4 || this.gameMode == 5) {
            this.gameState.drawPrompt(canvas, "请选择任务", originY + viewHeight - 22);
            // The adventure menu (6) at the right end of the prompt strip.
            Button.registerButton(canvas, 6, originX + viewWidth - 38, originY + viewHeight - 20, 36, 18, 21);
            canvas.setColor(TownScreen.stripColor);
            canvas.drawString("菜单", originX + viewWidth - 34, originY + viewHeight - 18);
         }

         // Back (2) at the bottom left in battle mode and on the quest panel, on a dark plate, as
         // battle mode has no strip.
         if (this.gameMode == 2 || this.gameMode == 4 || this.gameMode == 5) {
            canvas.setColor(GraphicsCanvas.rgba(0, 0, 0, 160));
            canvas.fillRect((float)(originX + 2), (float)(originY + viewHeight - 20), 36.0F, 18.0F);
            Button.registerButton(canvas, 2, originX + 2, originY + viewHeight - 20, 36, 18, 21);
            canvas.setColor(TownScreen.stripColor);
            canvas.drawString("返回", originX + 6, originY + viewHeight - 18);
         }

         // The HUD is right-aligned against x = viewWidth, just under the top bar.
         this.drawHud(canvas, viewWidth, originY);
         Form current = Display.current();
         // A dim tint is laid over the map while form 4 is current and asks for it.
         if (current.getId() == 4 && ((TownScreen)current).needsDim()) {
            canvas.setColor(GraphicsCanvas.rgba(dimColor[0], dimColor[1], dimColor[2], dimColor[3]));
            canvas.fillRect((float)originX, (float)originY, (float)viewWidth, (float)(viewHeight + overlayMargin));
            canvas.setColor(GraphicsCanvas.rgba(0, 0, 0, 255));
         }

         this.renderMillis = System.currentTimeMillis() - startMillis;
         canvas.resetClip();
         this.battle.drawTop(canvas);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }

      this.renderPhase = -1;
   }

   /**
    * Pulses a scaled, fading copy of the cursor sprite over a tile. phase (updateTick + 14) % 20
    * sets the scale to 1.1 + 0.02·phase and the alpha to 128 falling toward 0. Example: phase 0
    * gives ×1.1 at alpha 128, and phase 19 gives ×1.48 nearly transparent. The negative (rect -
    * size) / 2 offset keeps the grown sprite centered.
    */
   public final void drawTileHighlight(GraphicsCanvas canvas, int tileX, int tileY) {
      int phase = (this.updateTick + 14) % 20;
      SpriteSet sheet = this.gameState.mainSheet;
      int frame;
      int spriteIndex;
      if (Building.action != 3 && Building.action != 4 && Building.action != 5) {
         frame = 0;
         spriteIndex = 35;
      } else {
         sheet = this.gameState.uiSheet;
         frame = 8;
         spriteIndex = 4;
      }

      int[] rect = sheet.sprites[spriteIndex].getFrameRect(frame, 0);
      float scale = 1.1F + (float)phase * 0.02F;
      int alpha = Easing.interpolate(128, 0, 20, phase, 0);
      int width = (int)((float)rect[4] * scale);
      int height = (int)(scale * (float)rect[5]);
      canvas.setBlend(1, alpha);
      if (this.gameState.tileRenderer.isTileVisibleAt(tileX, tileY)) {
         CameraView.toScreen(GameMap.tileCenters[tileY][tileX], this.tileScreenPos);
         GameState.drawSpriteScaled(canvas, (rect[4] - width) / 2 + this.tileScreenPos[0], (rect[5] - height) / 2 + this.tileScreenPos[1], sheet.sprites[spriteIndex], frame, width, height);
      }

      canvas.resetBlend();
   }

   /**
    * Draws a bar from image 78. Kind 0 is the fixed mini bar, and kinds 1 and 2 are three-slice
    * bars. A width at or below the full slice width draws one region. Otherwise the caps are drawn
    * and the middle is tiled. Example: kind 1 at 200 px gives a 15-px cap, middles of 62, 62 and
    * 48, and the end cap at 187.
    */
   public final void drawBar(GraphicsCanvas canvas, int kind, int x, int y, int width) {
      if (kind == 0) {
         canvas.drawRegion(this.gameState.mainSheet.images[78], x, y, MINI_BAR_LAYOUT[0], MINI_BAR_LAYOUT[1], MINI_BAR_LAYOUT[2], MINI_BAR_LAYOUT[3]);
      } else if (kind == 1) {
         if (width <= leftBarWidth) {
            canvas.drawRegion(this.gameState.mainSheet.images[78], x, y, leftBarLayout[0][0], leftBarLayout[0][1], leftBarWidth, leftBarLayout[0][3]);
         } else {
            canvas.drawRegion(this.gameState.mainSheet.images[78], x, y, leftBarLayout[0][0], leftBarLayout[0][1], leftBarLayout[0][2], leftBarLayout[0][3]);
            int remaining = width - (leftBarLayout[0][2] + leftBarLayout[2][2]);
            int offset = leftBarLayout[0][2];

            int piece;
            for(; remaining > 0; remaining -= piece) {
               piece = GameState.clamp(remaining, 1, leftBarLayout[1][2]);
               canvas.drawRegion(this.gameState.mainSheet.images[78], x + offset, y, leftBarLayout[1][0], leftBarLayout[1][1], piece, leftBarLayout[1][3]);
               offset += piece;
            }

            canvas.drawRegion(this.gameState.mainSheet.images[78], x + offset, y, leftBarLayout[2][0], leftBarLayout[2][1], leftBarLayout[2][2], leftBarLayout[2][3]);
         }
      } else if (kind == 2) {
         if (width <= rightBarWidth) {
            canvas.drawRegion(this.gameState.mainSheet.images[78], x, y, rightBarLayout[0][0], rightBarLayout[0][1], rightBarWidth, rightBarLayout[0][3]);
         } else {
            canvas.drawRegion(this.gameState.mainSheet.images[78], x, y, rightBarLayout[0][0], rightBarLayout[0][1], rightBarLayout[0][2], rightBarLayout[0][3]);
            int remaining = width - (rightBarLayout[0][2] + rightBarLayout[2][2]);
            int offset = rightBarLayout[0][2];

            int piece;
            for(; remaining > 0; remaining -= piece) {
               piece = GameState.clamp(remaining, 1, rightBarLayout[1][2]);
               canvas.drawRegion(this.gameState.mainSheet.images[78], x + offset, y, rightBarLayout[1][0], rightBarLayout[1][1], piece, rightBarLayout[1][3]);
               offset += piece;
            }

            canvas.drawRegion(this.gameState.mainSheet.images[78], x + offset, y, rightBarLayout[2][0], rightBarLayout[2][1], rightBarLayout[2][2], rightBarLayout[2][3]);
         }
      }
   }

   @Override
   public final boolean init() {
      // The order matters: the old extra sheet is released before a new one is loaded, and
      // setMode(0) runs before tileSize and zoomLevel are set, which it does not read.
      // rebuildTopBar precedes initMap.
      super.init();
      this.battle = Battle.getInstance();
      this.panelItems = new Vector();
      this.panelIndex = 0;
      this.lastMode = 0;
      this.menuEvent = new TownScreen(3, 0, 25);
      Input.reset();
      if (this.gameState.extraSheet != null) {
         this.gameState.extraSheet.release();
      }

      this.gameState.extraSheet = new SpriteSet();
      this.gameState.extraSheet.load(ResourceLoader.load(1, 2));
      this.setMode(0);
      this.needsRepaint = true;
      // tileSize 100 with zoomLevel 120 matches the pinch mapping, because 120 - 40 = 80 is raised
      // to 100.
      this.tileSize = 100;
      this.zoomLevel = 120;
      this.rebuildTopBar();
      this.sidebarItems = new Vector();
      this.gameState.initMap();
      OptionSetting.apply(this.gameState.settings.values[13]);
      this.needsRepaint = true;
      return true;
   }

   @Override
   public final boolean handleEvent(TouchEvent event) {
      // Only touches on the map area (source 17) are handled here. Every other source returns true
      // to pass the event on. Map touches in modes 4 and 5 are swallowed without effect.
      boolean passThrough = false;
      if (event.source.id == 17) {
         int action = event.action;
         if (this.gameMode != 5 && this.gameMode != 4) {
            // Touch position in world scale, used for the drag samples and the release offset.
            float sampleX = event.screenX * 100 / this.tileSize;
            float sampleY = event.screenY * 100 / this.tileSize;
            // The screen center maps to the camera position, and world y grows upward. Example: at
            // tileSize 200, a touch 40 px right of and 20 px above center lies 20 units right and
            // 10 units up of the camera.
            int worldX = (int)(CameraView.position.x + (float)((event.x - this.screen.getWidth() / 2) * 100 / this.tileSize));
            int worldY = (int)(CameraView.position.y - (float)((event.y - this.screen.getHeight() / 2) * 100 / this.tileSize));
            int scaledX = event.x * 100 / this.tileSize;
            int scaledY = (event.y - originY) * 100 / this.tileSize;
            // The selection is snapshotted first, so the code below can tell when a different unit
            // has been picked.
            this.gameState.selection.previousUnit = this.gameState.selection.selectedUnit;
            this.gameState.selection.previousItem = this.gameState.selection.selectedItem;
            this.gameState.selection.previousFacility = this.gameState.selection.selectedFacility;
            this.gameState.selection.previousQuest = this.gameState.selection.selectedQuest;
            switch(action) {
            // Touch-down resets the gesture state and records where the finger and camera started,
            // so later moves scroll relative to this point rather than accumulating error.
            case 0:
               this.dragPath.clear();
               this.leftPointer.set(0.0F, 0.0F, 0.0F);
               this.touchActive = true;
               this.isDragging = false;
               this.holdLimit = 40;
               this.touchStartX = event.x;
               this.touchStartY = event.y;
               this.hasSelection = false;
               // pointerStill = true arms the 4-pixel jitter threshold checked when the pointer
               // moves.
               this.pointerStill = true;
               this.pointerHoldTicks = 0;
               dragStartPointer[0] = scaledX;
               dragStartPointer[1] = scaledY;
               dragStartScroll[0] = (int)CameraView.position.x;
               dragStartScroll[1] = (int)CameraView.position.y;
               // In mode 0 the press aims the camera at the touch and re-picks. Picking a
               // different unit resets the selection state, and a picked unit or item is posted as
               // event 2.
               if (this.gameMode == 0) {
                  this.setCameraTarget(worldX, worldY);
                  this.gameState.selection.selectedUnit = null;
                  this.gameState.selection.selectedItem = null;
                  this.gameState.selection.pickAt(worldX, worldY);
                  if (this.gameState.selection.previousUnit != null && this.gameState.selection.selectedUnit != null && this.gameState.selection.previousUnit.id != this.gameState.selection.selectedUnit.id) {
                     this.gameState.selection.setState(0);
                  }

                  Unit picked;
                  if (this.gameState.selection.selectedUnit != null) {
                     picked = this.gameState.selection.selectedUnit;
                  } else if (this.gameState.selection.selectedItem != null) {
                     picked = this.gameState.selection.selectedItem;
                  } else {
                     picked = null;
                  }

                  if (picked != null) {
                     this.screen.postEvent(2, 0, 0, -1, null).data = picked;
                  }
               } else if (this.gameMode == 1) {
                  // In build mode, pressing on the cursor tile grabs the cursor instead of
                  // scrolling. For actions 1 and 6 it also confirms at once and seeds dragPath, so
                  // the following tap does not confirm a second time.
                  pointerWorld[0] = worldX;
                  pointerWorld[1] = worldY;
                  CameraView.toTile(pointerWorld, pointerTile);
                  if (pointerTile[0] == CameraView.cursorTile[0] && pointerTile[1] == CameraView.cursorTile[1]) {
                     this.touchActive = false;
                     this.isDragging = true;
                     if (Building.action == 1 || Building.action == 6) {
                        Input.press(1048576);
                        this.dragPath.add(new int[]{0, 0});
                     }
                  }
               }

               // touchIdle is false for as long as the finger is down.
               this.gameState.selection.touchIdle = false;
               break;
            case 1:
               this.gameState.selection.touchIdle = true;
               this.gameState.selection.selectionTicks = 0;
               // On release after a scrolling drag, the offset between the finger and the newest
               // sample is kept in leftPointer.
               if (this.dragPath.count > 0 && this.touchActive) {
                  int[] newest = (int[])this.dragPath.items[0];
                  this.leftPointer.set((float)((int)sampleX - newest[0]), 0.0F, (float)((int)sampleY - newest[1]));
                  this.rightPointer.set(0.0F, 0.0F, 0.0F);
               }
               break;
            case 5:
               this.gameState.selection.touchIdle = true;
               // A tap counts only when no drag samples were taken and the cursor tile lies on the
               // map. It clears all four selections and picks again at the touch point.
               if (this.dragPath.count == 0 && GameMap.inBounds(CameraView.cursorTile[0], CameraView.cursorTile[1])) {
                  this.gameState.selection.selectedUnit = null;
                  this.gameState.selection.selectedItem = null;
                  this.gameState.selection.selectedFacility = null;
                  this.gameState.selection.selectedQuest = null;
                  this.gameState.selection.pickAt(worldX, worldY);
                  int tapped = this.gameState.selection.selectedUnit == null && this.gameState.selection.selectedItem == null && this.gameState.selection.selectedFacility == null && this.gameState.selection.selectedQuest == null ? 0 : 1;
                  // In build mode, a tap on the cursor tile confirms even when nothing was picked.
                  // A tap elsewhere switches the selection state and records the tap point.
                  if (this.gameMode == 1) {
                     this.scratchPoint[0] = worldX;
                     this.scratchPoint[1] = worldY;
                     CameraView.toTile(this.scratchPoint, this.scratchTile);
                     if (this.scratchTile[0] == CameraView.cursorTile[0] && this.scratchTile[1] == CameraView.cursorTile[1]) {
                        tapped = 1;
                     } else {
                        this.gameState.selection.setState(2);
                        CameraView.tapPoint[0] = worldX;
                        CameraView.tapPoint[1] = worldY;
                     }
                  }

                  // In mode 6, tapping a different unit from the one followed does not confirm.
                  if (this.gameMode == 6 && this.gameState.selection.previousUnit != null && this.gameState.selection.selectedUnit != null && this.gameState.selection.previousUnit.id != this.gameState.selection.selectedUnit.id) {
                     tapped = 0;
                  }

                  if (this.gameState.selection.previousUnit != null && this.gameState.selection.selectedUnit != null && this.gameState.selection.previousUnit.id != this.gameState.selection.selectedUnit.id) {
                     this.gameState.selection.setState(0);
                  }

                  // Raises the confirm bit that update's Input.isTriggered checks on its next
                  // step.
                  if (tapped != 0) {
                     Input.press(1048576);
                  }
               }
               break;
            case 8: {
               // Moves under 4 pixels on both axes are ignored until the threshold is crossed
               // once. After that, pointerStill is false and every move scrolls.
               if (this.pointerStill && Math.abs(this.touchStartX - event.x) < 4 && Math.abs(this.touchStartY - event.y) < 4) {
                  break;
               }

               // Once the threshold is crossed, every selection is dropped, so a scroll never ends
               // in an accidental pick.
               this.pointerStill = false;
               this.gameState.selection.selectedUnit = null;
               this.gameState.selection.selectedItem = null;
               this.gameState.selection.selectedFacility = null;
               this.gameState.selection.selectedQuest = null;
               if (this.touchActive) {
                  this.holdLimit = 0;
                  // The camera moves opposite to the finger in x and along with it in y, because
                  // world y points up. Example: the drag starts at camera (500,300) and the finger
                  // moves 30 units right and 20 down, so the camera goes to (470,320). Position is
                  // copied from target, so scrolling has no easing.
                  int scrollX = dragStartScroll[0] - (scaledX - dragStartPointer[0]);
                  int scrollY = dragStartScroll[1] + (scaledY - dragStartPointer[1]);
                  CameraView.target.x = (float)scrollX;
                  CameraView.target.y = (float)scrollY;
                  CameraView.position.copy(CameraView.target);
                  this.gameState.selection.onCameraMoved();
               }

               if (this.isDragging) {
                  this.setCameraTarget(worldX, worldY);
               }

               // keep the last five samples, newest first
               int[] sample;
               if (this.dragPath.count < 5) {
                  sample = new int[]{(int)sampleX, (int)sampleY};
               } else {
                  // Once five samples exist, the oldest array is reused for the newest, so long
                  // drags stop allocating.
                  sample = (int[])this.dragPath.last();
                  sample[0] = (int)sampleX;
                  sample[1] = (int)sampleY;
                  this.dragPath.removeAt(this.dragPath.count - 1);
               }

               this.dragPath.insertAt(sample, 0);
               break;
            }
            case 12: {
               // A pinch ends any cursor drag. The accumulator is clamped, and values above 100
               // lose 40 with a floor of 100, which gives a dead band. Example: 120 maps to 100,
               // 180 to 140, 240 to 200, and 90 stays 90.
               this.isDragging = false;
               this.zoomLevel = GameState.clamp(this.zoomLevel + event.pinchDelta, this.minZoom(), 240);
               int zoom = this.zoomLevel;
               if (zoom > 100) {
                  zoom -= 40;
                  zoom = GameState.max(zoom, 100);
               }

               this.setZoom(zoom);
               // Scrolling is disabled for the rest of this touch, so the fingers that pinched do
               // not also move the map.
               this.touchActive = false;
               break;
            }
            default:
               break;
            }
         }
      } else {
         passThrough = true;
      }

      return passThrough;
   }

   /**
    * Returns false with no notice when the tile is not visible. Kind 0 also rejects tiles whose
    * content is 1, 10 or 2, and tiles outside the town. Kinds 1 and 3 only require the town. Kind
    * 2 and kinds 4 and above need only visibility. notify decides whether the reason is shown to
    * the player.
    */
   public final boolean canPlace(int[] tile, int kind, boolean notify) {
      boolean placeable = false;
      // gameState is fetched here when missing, so this can run before init has set it up.
      if (this.gameState == null) {
         this.gameState = GameState.getInstance();
      }

      if (this.gameState.tileRenderer.isTileVisible(tile)) {
         PathNode node = this.gameState.tiles[tile[1]][tile[0]];
         if (kind == 0) {
            if (node.content == 1 || node.content == 10 || node.content == 2) {
               if (notify) {
                  Building.showNotice("有建筑物了");
               }

               return placeable;
            }

            if (!GameMap.isInTown(tile[0], tile[1])) {
               if (notify) {
                  Building.showNotice("请在街内选择");
               }

               return placeable;
            }
         } else if (kind != 1 && kind != 2) {
            if (kind == 3 && !GameMap.isInTown(tile[0], tile[1])) {
               if (notify) {
                  Building.showNotice("请在街内选择");
               }

               return placeable;
            }
         } else if (kind == 1 && !GameMap.isInTown(tile[0], tile[1])) {
            if (notify) {
               Building.showNotice("请在街内选择");
            }

            return placeable;
         }

         placeable = true;
      }

      return placeable;
   }

   /**
    * Copies the current quests into panelItems and resets an out-of-range index to 0. It then
    * enters mode 5, which glides the camera to that quest before mode 4 shows the panel.
    */
   public final void openQuestPanel(int index) {
      this.panelIndex = index;
      if (this.panelItems.size() > 0) {
         this.panelItems.removeAllElements();
      }

      for(int i = 0; i < this.gameState.quests.size(); ++i) {
         Quest quest = (Quest)this.gameState.quests.elementAt(i);
         this.panelItems.addElement(quest);
      }

      if (this.panelIndex >= this.panelItems.size()) {
         this.panelIndex = 0;
      }

      this.setMode(5);
   }

   @Override
   public final void onPointerDrag(int x, int y) {
      super.onPointerDrag(x, y);
   }

   public final void drawHud(GraphicsCanvas canvas, int x, int y) {
      // While a quest is active and not cleared, a weeks-left box is drawn above the points box,
      // which then moves down by 18 px. Weeks left is the duration minus weeks elapsed since the
      // quest started, or the full duration before progress exists.
      if (this.battle.isOnQuest()) {
         Quest quest = this.battle.currentQuest;
         if (quest.getClearInfo() == null) {
            int iconX = x - 77;
            canvas.drawImage(this.gameState.mainSheet.images[86], iconX, y);
            GameState.drawSprite(canvas, iconX + 3, y + 2, this.gameState.mainSheet.sprites[75], this.gameState.mainSheet.images[84], 1);
            int remaining = quest.progress != null ? quest.getInfo().getDuration() - (quest.progress.currentWeek - quest.progress.startWeek) : quest.getInfo().getDuration();
            this.gameState.drawNumber(canvas, 10, remaining, x - 23 + 3, y + 3, 0, 2);
            GameState.drawSprite(canvas, x - 12, y + 6, this.gameState.mainSheet.sprites[76], this.gameState.mainSheet.images[85], 1);
            y += 18;
         }
      }

      GameState.drawSprite(canvas, x - 58 + 1, y, this.gameState.mainSheet.sprites[75], this.gameState.mainSheet.images[84], 2);
      // The points box is button 3, the second menu.
      Button.registerButton(canvas, 3, x - 58, y, 58, 18, 21);
      this.gameState.drawLongNumber(canvas, 20, (long)this.battle.points, x - 3 + 1, y + 5);
   }

   @Override
   public final boolean update() throws IOException {
      // Handles the quest-end dialog queued by an earlier step. Result 0 with enough money for all
      // party wages pays them and restarts the quest's week count. Any other result, or too little
      // money, abandons the quest with a reputation loss of 10.
      if (this.questEndDialog != null) {
         int result = this.questEndDialog.result;
         this.questEndDialog = null;
         int totalWage = 0;

         for(int i = 0; i < this.battle.party.size(); ++i) {
            int member = (Integer)this.battle.party.elementAt(i);
            totalWage += this.gameState.players[member].wage;
         }

         if (result == 0 && this.gameState.canAfford(totalWage)) {
            this.battle.questWeeks = 0;
            this.gameState.pay(totalWage, 4);
            this.gameState.addNotice(25, null);
         } else {
            if (result == 0 && !this.gameState.canAfford(totalWage)) {
               this.gameState.addMessage(11, null, null);
            }

            this.battle.abandonQuest();
            this.gameState.addMessage(80, null, null);
            this.battle.changeReputation(-10);
            if (!this.gameState.hasSeenMessage(162)) {
               this.gameState.addMessage(162, null, null);
            }

            this.gameState.addNotice(26, null);
         }
      }

      long startMillis = System.currentTimeMillis();
      // The modulo keeps the counter non-negative on wraparound.
      this.updateTick = (this.updateTick + 1) % Integer.MAX_VALUE;
      // Status flag 13 doubles the simulation steps per frame, but only in mode 0. Other modes run
      // one step.
      int speed = this.gameState.status.ints[13] == 1 ? 2 : 1;
      int steps = this.gameMode != 0 ? 1 : speed;
      this.renderPhase = 1;
      this.renderSubPhase = 0;
      // Per-frame work before the steps: the quest modes animate the start-button sprite, modes 0
      // and 1 refresh the selection, and battle mode pins the camera to the commander.
      if (this.gameMode != 4 && this.gameMode != 5) {
         if (this.gameMode != 0 && this.gameMode != 1) {
            if (this.gameMode == 2) {
               CameraView.toScreen(Battle.commander.position, CameraView.focusPoint);
               CameraView.position.x = (float)CameraView.focusPoint[0];
               CameraView.position.y = (float)CameraView.focusPoint[1];
            }
         } else {
            this.gameState.selection.refresh();
         }
      } else {
         this.gameState.mainSheet.sprites[21].animate();
      }

      // Each step ends in one of three ways. break stepDone skips the rest of the step but keeps
      // looping. break sceneOpened keeps openScene's result, and a true result stops the remaining
      // steps. Falling through sets leave to false.
      for(int step = 0; step < steps; ++step) {
         this.frameTick = (this.frameTick + 1) % Integer.MAX_VALUE;
         this.gameState.tick();
         boolean leave;
         sceneOpened: {
            stepDone: {
               if (this.gameMode == 0) {
                  // The first step after returning to mode 0 forces a full map repaint.
                  if (this.frameTick == 1) {
                     this.markDirty();
                  }

                  // A negative balance shows message 161 once. From year 3 onward, if the counts
                  // of active rank-up terms reach 20, it also shows 164.
                  if (this.gameState.status.longs[0] < 0L) {
                     if (!this.gameState.hasSeenMessage(161)) {
                        this.gameState.addMessage(161, null, null);
                     } else if (!this.gameState.hasSeenMessage(164) && this.gameState.status.ints[1] >= 3) {
                        int total = 0;

                        for(int i = 0; i < this.gameState.rankUpTerms.length; ++i) {
                           Mission mission = this.gameState.rankUpTerms[i];
                           if (mission.active != 0) {
                              total += mission.count;
                              if (total >= 20) {
                                 this.gameState.addMessage(164, null, null);
                                 break;
                              }
                           }
                        }
                     }
                  }

                  // At most one trigger message is raised per step, and raising one skips the
                  // battle and world updates for that step.
                  for(int i = 0; i < this.gameState.eventTriggers.length; ++i) {
                     if (this.gameState.eventTriggers[i] != null && !this.gameState.hasSeenMessage(this.gameState.eventTriggers[i].messageId) && this.gameState.checkCondition(this.gameState.eventTriggers[i].condition)) {
                        this.gameState.addMessage(this.gameState.eventTriggers[i].messageId, null, null);
                        break stepDone;
                     }
                  }

                  // Delays count down in list order until the first event fires. That event is
                  // removed and fired, and the step ends, so events after it are not decremented
                  // in that step.
                  for(int i = 0; i < this.gameState.pendingEvents.size(); ++i) {
                     PendingEvent event = (PendingEvent)this.gameState.pendingEvents.elementAt(i);
                     event.delay--;
                     if (event.delay <= 0) {
                        this.gameState.pendingEvents.removeElementAt(i);
                        this.gameState.status.ints[9] = event.value;
                        this.gameState.triggerEvent(this.gameState.getEventTemplate(event.templateId), event.text, event.detail, event.param);
                        break stepDone;
                     }
                  }

                  this.battle.update();
                  // A confirm opens whatever is selected: a unit's player dialog (or a camera
                  // glide in mode 6), an item's detail, a facility's dialog, or the quest panel.
                  // Without a confirm, buttons 4 and 3 open the menu and the points scene.
                  if (Input.isTriggered(1048576)) {
                     if (this.gameState.selection.selectedUnit != null) {
                        if (this.gameState.selection.mode != 0) {
                           TownScreen dialog = new TownScreen(60);
                           dialog.unit = this.gameState.selection.selectedUnit;
                           dialog.player = this.gameState.selection.selectedUnit.getPlayer();
                           dialog.page = 1;
                           leave = this.openScene(dialog);
                           break sceneOpened;
                        }

                        this.setMode(6);
                        this.gameState.selection.setState(1);
                     } else {
                        if (this.gameState.selection.selectedItem != null) {
                           TownScreen dialog = new TownScreen(92);
                           dialog.subject = this.gameState.selection.selectedItem.getDetail();
                           leave = this.openScene(dialog);
                           break sceneOpened;
                        }

                        // Special facilities open dialog 81. Others open dialog 74 only when baseX
                        // is non-zero, after a one-time hint chosen by category, subcategory or
                        // kind. A facility of category 12 with a pending worker opens that
                        // worker's dialog instead.
                        if (this.gameState.selection.selectedFacility != null) {
                           Troop facility = this.gameState.selection.selectedFacility;
                           Building type = facility.getType();
                           if (type.isSpecial) {
                              TownScreen dialog = new TownScreen(81);
                              dialog.troop = this.gameState.selection.selectedFacility;
                              dialog.buildingType = type;
                              leave = this.openScene(dialog);
                              break sceneOpened;
                           }

                           if (facility.baseX != 0) {
                              if (type.category == 12 && facility.pendingAction != -1) {
                                 Player worker = this.gameState.players[facility.pendingAction];
                                 TownScreen dialog = new TownScreen(60);
                                 dialog.player = worker;
                                 dialog.page = 1;
                                 leave = this.openScene(dialog);
                                 break sceneOpened;
                              }

                              if (type.category == 13) {
                                 if (!this.gameState.hasSeenMessage(81)) {
                                    this.gameState.addMessage(81, null, null);
                                 }
                              } else if (type.subCategory == 2) {
                                 if (!this.gameState.hasSeenMessage(87)) {
                                    this.gameState.addMessage(87, null, null);
                                 }
                              } else if (type.kind == 1) {
                                 if (!this.gameState.hasSeenMessage(84)) {
                                    this.gameState.addMessage(84, null, null);
                                 }
                              } else if (type.kind == 4) {
                                 if (!this.gameState.hasSeenMessage(85)) {
                                    this.gameState.addMessage(85, null, null);
                                 }
                              } else if (type.kind == 5 && !this.gameState.hasSeenMessage(86)) {
                                 this.gameState.addMessage(86, null, null);
                              }

                              TownScreen dialog = new TownScreen(74);
                              dialog.troop = this.gameState.selection.selectedFacility;
                              dialog.buildingType = this.gameState.selection.selectedFacility.getType();
                              dialog.amount = 0;
                              leave = this.openScene(dialog);
                              break sceneOpened;
                           }
                        } else if (this.gameState.selection.selectedQuest != null) {
                           if (this.battle.isOnQuest()) {
                              Equipment info = this.battle.currentQuest.getInfo();
                              this.gameState.addMessage(62, info.getName(), null);
                              // The return value of openScene is not kept here, so the step goes
                              // on to the world update.
                              this.openScene(new TownScreen(26));
                           } else {
                              Quest picked = this.gameState.selection.selectedQuest;
                              int found = -1;

                              // The panel is opened at the selected quest's index, found by id. If
                              // no quest matches, nothing opens.
                              for(int i = 0; i < this.gameState.quests.size(); ++i) {
                                 Quest quest = (Quest)this.gameState.quests.elementAt(i);
                                 if (picked.id == quest.id) {
                                    found = i;
                                    break;
                                 }
                              }

                              if (found != -1) {
                                 this.openQuestPanel(found);
                              }
                           }
                        }
                     }
                  } else {
                     if (GameState.isButtonPressed(4)) {
                        leave = this.openScene(this.menuEvent);
                        break sceneOpened;
                     }

                     if (GameState.isButtonPressed(3)) {
                        leave = this.openScene(new TownScreen(14));
                        break sceneOpened;
                     }
                  }
               } else if (this.gameMode == 1) {
                  Building.update();

                  for(int i = 0; i < this.battle.troops.size(); ++i) {
                     ((Troop)this.battle.troops.elementAt(i)).update();
                  }

                  int[] cursor = CameraView.cursorTile;
                  if (Input.isTriggered(1048576)) {
                     Building type = this.gameState.buildingTypes[Building.selectedType];
                     boolean fits = true;

                     // Every tile of the shape at the current rotation, offset from the cursor,
                     // must pass canPlaceAt, which stops at the first failure with a notice.
                     // Removal actions 3 to 5 check only the cursor tile, once per shape entry.
                     for(int i = 0; i < Building.shapes[type.shapeIndex][Building.rotation].length; ++i) {
                        int tileX = Building.shapes[type.shapeIndex][Building.rotation][i][0] + cursor[0];
                        int tileY = cursor[1] + Building.shapes[type.shapeIndex][Building.rotation][i][1];
                        if (Building.action == 4 || Building.action == 5 || Building.action == 3) {
                           tileX = cursor[0];
                           tileY = cursor[1];
                        }

                        if (!this.canPlaceAt(tileX, tileY, Building.action)) {
                           fits = false;
                           break;
                        }
                     }

                     if (fits) {
                        int cost = type.getCost();
                        // Moving (actions 6 and 7) costs a flat 300, removal actions 3 to 5 are
                        // free, and other actions cost the type's price. A cost above the balance
                        // shows message 11 and ends the step.
                        if (Building.action != 6 && Building.action != 7) {
                           if (Building.action != 4 && Building.action != 5) {
                              if (Building.action == 3) {
                                 cost = 0;
                              }
                           } else {
                              cost = 0;
                           }
                        } else {
                           cost = 300;
                        }

                        if (cost > 0 && (long)cost > this.gameState.status.longs[0]) {
                           this.gameState.addMessage(11, null, null);
                           break stepDone;
                        }

                        int rotation = Building.rotation;
                        PathNode node = this.gameState.tiles[cursor[1]][cursor[0]];
                        // Placing pays the type's cost. A category 12 building takes the first
                        // joined player whose status[2] is 2 as its worker. If the type's stock is
                        // then at or below 0, build mode ends and tile bit 1 is cleared
                        // everywhere. The route cache is rebuilt and event 3 posts the tile and
                        // sprite.
                        if (Building.action == 0) {
                           Troop built = Building.place(cursor, Building.selectedType, rotation, true, true);
                           Building builtType = this.gameState.buildingTypes[Building.selectedType];
                           Building.showNotice("已经建造了");
                           this.gameState.playSound(11);
                           this.gameState.pay(builtType.getCost(), 0);
                           if (builtType.category == 12) {
                              Player worker = null;

                              for(int i = 0; i < this.gameState.players.length; ++i) {
                                 Player candidate = this.gameState.players[i];
                                 if (candidate.joined != 0 && candidate.status[2] == 2) {
                                    worker = candidate;
                                    break;
                                 }
                              }

                              built.timer = 0;
                              if (worker != null) {
                                 Building.consume(builtType.id);
                                 Building.assignWorker(built, worker);
                              }

                              if (builtType.stock <= 0) {
                                 builtType.stock = 0;
                                 this.setMode(0);

                                 for(int row = 0; row < this.gameState.tiles.length; ++row) {
                                    for(int column = 0; column < this.gameState.tiles[row].length; ++column) {
                                       PathNode cell = this.gameState.tiles[row][column];
                                       cell.stayCount = Bits.clear(cell.stayCount, 1);
                                    }
                                 }
                              }
                           }

                           RouteCache.getInstance().rebuild();
                           int spriteId = this.gameState.buildingTypes[Building.selectedType].spriteId;
                           this.screen.postEvent(3, 0, 0, -1, null).data = new int[]{CameraView.cursorTile[0], CameraView.cursorTile[1], spriteId};
                        } else if (Building.action != 1 && Building.action != 2) {
                           // Removal: a category 12 building releases its worker, with two
                           // messages if one was assigned. Content 1 or 2 removes the building and
                           // rebuilds routes. Content 3 starts road removal and switches to action
                           // 5.
                           if (Building.action == 3) {
                              Troop target = node.getTroop();
                              if (target != null && target.getType().category == 12) {
                                 if (target.pendingAction != -1) {
                                    Player worker = this.gameState.players[target.pendingAction];
                                    TownScreen message = this.gameState.addMessage(135, null, null);
                                    message.speakerId = worker.id;
                                    message.speakerKind = 1;
                                    this.gameState.addMessage(136, null, null);
                                 }

                                 Building.releaseWorker(target);
                              }

                              if (node.content != 1 && node.content != 2) {
                                 if (node.content == 3) {
                                    Building.beginRoadRemoval(cursor);
                                    Building.setAction(5);
                                 }
                              } else {
                                 Building.remove(target);
                                 Building.clearTile(cursor, true);
                                 Building.showNotice("撤去了");
                                 this.gameState.playSound(21);
                                 this.gameState.pay(0, 0);
                                 if (this.gameState.selection.selectedFacility != null) {
                                    this.gameState.selection.selectedFacility = null;
                                 }

                                 RouteCache.getInstance().rebuild();
                              }
                           } else if (Building.action == 5) {
                              // The removed road is finished here, and the action returns to 3 so
                              // another target can be picked.
                              int removed = Building.removeRoad(cursor);
                              Building.setAction(3);
                              Building.showNotice("撤去了");
                              this.gameState.pay(removed * 0, 0);
                              this.gameState.playSound(21);
                              Building.refreshRoads(true);
                           } else if (Building.action == 6 || Building.action == 7) {
                              if (Building.action == 6) {
                                 // Picking a building to move copies its formation into the
                                 // rotation and enters action 7. Only categories 3, 12, 13 and 2
                                 // can be moved.
                                 Troop target = node.getTroop();
                                 if (target != null) {
                                    Building.rotation = target.formation;
                                    Building movedType = target.getType();
                                    if (movedType.category == 3 || movedType.category == 12 || movedType.category == 13 || movedType.category == 2) {
                                       Building.selectedType = movedType.id;
                                       Building.beginMove(cursor);
                                       Building.setAction(7);
                                       if (Bits.has(movedType.flags, 32)) {
                                          this.setCameraTarget(GameState.cameraPresets[9], GameState.cameraPresets[ACTION_TABLE[this.gameMode][1]]);
                                       }
                                    }
                                 }
                              } else {
                                 Building movedType = this.gameState.buildingTypes[Building.selectedType];
                                 Troop moving = this.gameState.tiles[Building.anchor[1]][Building.anchor[0]].getTroop();
                                 if (moving != null) {
                                    boolean free = true;

                                    // A destination is rejected when any of its tiles overlaps the
                                    // building's current footprint (lastPos plus its formation's
                                    // shape) or fails the kind-0 check. Example: shifting a
                                    // two-tile building by one tile overlaps itself and is
                                    // refused.
                                    for(int i = 0; i < Building.shapes[movedType.shapeIndex][Building.rotation].length; ++i) {
                                       int tileX = cursor[0] + Building.shapes[movedType.shapeIndex][Building.rotation][i][0];
                                       int tileY = cursor[1] + Building.shapes[movedType.shapeIndex][Building.rotation][i][1];
                                       boolean ownTile = false;

                                       for(int j = 0; j < Building.shapes[movedType.shapeIndex][moving.formation].length; ++j) {
                                          int ownX = moving.lastPos[0] + Building.shapes[movedType.shapeIndex][moving.formation][j][0];
                                          int ownY = moving.lastPos[1] + Building.shapes[movedType.shapeIndex][moving.formation][j][1];
                                          if (tileX == ownX && tileY == ownY) {
                                             ownTile = true;
                                             break;
                                          }
                                       }

                                       if (ownTile) {
                                          free = false;
                                          break;
                                       }

                                       if (!this.canPlaceAt(tileX, tileY, 0)) {
                                          free = false;
                                          break;
                                       }
                                    }

                                    // The move detaches the building, clears its old anchor tile,
                                    // places it at the cursor, returns to action 6, re-aims the
                                    // camera, rebuilds routes and charges 300.
                                    if (free) {
                                       moving.formation = Building.rotation;
                                       Building.detach(moving);
                                       Building.clearTile(Building.anchor, false);
                                       Building.finishMove(Building.place(cursor, Building.selectedType, rotation, true, true));
                                       Building.setAction(6);
                                       int[] presets = ACTION_TABLE[this.gameMode];
                                       if (presets != null) {
                                          this.setCameraTarget(GameState.cameraPresets[presets[0]], GameState.cameraPresets[presets[1]]);
                                       }

                                       this.gameState.playSound(11);
                                       RouteCache.getInstance().rebuild();
                                       this.gameState.pay(300, 0);
                                    }
                                 }
                              }
                           }
                        } else if (Building.action == 1) {
                           // The first confirm on a road fixes its start and switches to the line
                           // preview of action 2. The second confirm lays the tiles and charges
                           // their count times the type's cost.
                           Building.setRoadStart(cursor);
                           Building.setAction(2);
                           this.setCameraTarget(GameState.cameraPresets[0], GameState.cameraPresets[10]);
                        } else {
                           int laid = Building.layRoad(cursor, Building.selectedType);
                           Building.setAction(1);
                           Building roadType = this.gameState.buildingTypes[Building.selectedType];
                           this.gameState.pay(laid * roadType.getCost(), 0);
                           Building.showNotice("路铺好了");
                           this.gameState.playSound(11);
                           Building.refreshRoads(true);
                           int[] presets = ACTION_TABLE[this.gameMode];
                           if (presets != null) {
                              this.setCameraTarget(GameState.cameraPresets[presets[0]], GameState.cameraPresets[presets[1]]);
                           }
                        }
                     }
                  } else if (!GameState.isButtonPressed(2) && !GameState.isButtonPressed(10)) {
                     if (GameState.isButtonPressed(9)) {
                        Building.rotation = 1 - Building.rotation;
                     }
                  } else if (Building.action != 0 && Building.action != 1 && Building.action != 3 && Building.action != 4 && Building.action != 6) {
                     if (Building.action == 2) {
                        Building.setAction(1);
                        int[] presets = ACTION_TABLE[this.gameMode];
                        if (presets != null) {
                           this.setCameraTarget(GameState.cameraPresets[presets[0]], GameState.cameraPresets[presets[1]]);
                        }
                     } else if (Building.action == 5) {
                        Building.setAction(3);
                     } else if (Building.action == 7) {
                        Building.setAction(6);
                        int[] presets = ACTION_TABLE[this.gameMode];
                        if (presets != null) {
                           this.setCameraTarget(GameState.cameraPresets[presets[0]], GameState.cameraPresets[presets[1]]);
                        }
                     }
                  } else {
                     this.setMode(0);

                     for(int row = 0; row < this.gameState.tiles.length; ++row) {
                        for(int column = 0; column < this.gameState.tiles[row].length; ++column) {
                           PathNode cell = this.gameState.tiles[row][column];
                           cell.stayCount = Bits.clear(cell.stayCount, 1);
                        }
                     }
                  }
               } else if (this.gameMode == 2) {
                  this.battle.update();
                  this.battle.updateCombat();
                  Battle.commander.update();
                  // A confirm fires a projectile at the commander's found target, or at a random
                  // monster when it finds none.
                  if (Input.isTriggered(1048576)) {
                     Unit target = Battle.commander.findTarget();
                     if (target == null) {
                        target = (Unit)this.gameState.monsterUnits.elementAt(MathUtil.random(this.gameState.monsterUnits.size()));
                     }

                     Battle.commander.target = Unit.assignTo(Battle.commander, target);
                     Projectile.launch(0, Battle.commander, target);
                  } else if (GameState.isButtonPressed(2)) {
                     this.setMode(0);
                  }
               } else if (this.gameMode == 3) {
                  // Mode 3 ignores confirms for the first 10 steps after setMode, so the press
                  // that entered it does not also leave it.
                  if (this.frameTick >= 10 && Input.isTriggered(1048576)) {
                     this.setMode(0);
                  }
               } else if (this.gameMode == 4) {
                  int size = this.panelItems.size();
                  int previousIndex = this.panelIndex;
                  // The index wraps in both directions. Example: with 3 quests, moving left from 0
                  // gives 2. Any change re-enters mode 5 to glide to the new quest.
                  if (Input.isRepeated(65536)) {
                     this.panelIndex = (this.panelIndex - 1 + size) % size;
                  }

                  if (Input.isRepeated(262144)) {
                     this.panelIndex = (this.panelIndex + 1 + size) % size;
                  }

                  if (previousIndex != this.panelIndex) {
                     this.setMode(5);
                  }

                  if (Input.isTriggered(1048576)) {
                     Equipment info = ((Quest)this.panelItems.elementAt(this.panelIndex)).getInfo();
                     if (!this.gameState.canAfford(info.totalCost())) {
                        this.gameState.addMessage(11, null, null);
                        break stepDone;
                     }

                     TownScreen dialog = new TownScreen(23);
                     dialog.quest = (Quest)this.panelItems.elementAt(this.panelIndex);
                     this.openScene(dialog);
                  } else if (GameState.isButtonPressed(2)) {
                     this.setMode(0);
                     if (this.gameState.selection.selectedQuest == null) {
                        this.openScene(new TownScreen(22));
                     } else {
                        this.gameState.selection.refresh();
                        this.gameState.selection.selectedQuest = null;
                     }
                  } else if (GameState.isButtonPressed(6)) {
                     this.setMode(0);
                     this.openScene(new TownScreen(22));
                  }
               } else if (this.gameMode == 5) {
                  int[] location = ((Quest)this.panelItems.elementAt(this.panelIndex)).location;
                  // The camera aims 30 units right of and 5 units below the quest tile's center.
                  CameraView.focusPoint[0] = GameMap.tileCenters[location[1]][location[0]][0] + 30;
                  CameraView.focusPoint[1] = GameMap.tileCenters[location[1]][location[0]][1] - 30 + 25;
                  int[] focus = CameraView.focusPoint;
                  Point position = CameraView.position;
                  Point velocity = this.gameState.selection.velocity;
                  float distance = (float)Math.sqrt((double)(((float)focus[0] - position.x) * ((float)focus[0] - position.x) + ((float)focus[1] - position.y) * ((float)focus[1] - position.y)));
                  // Step length grows with the remaining distance through mapRangeF over 10..150,
                  // so long glides move fast and short ones slow down. When the step would
                  // overshoot, the camera snaps exactly onto the target and the mode changes.
                  float stepLength = MathUtil.mapRangeF(distance, 10.0F, 150.0F, 5.0F, 26.0F, true);
                  if (distance < stepLength) {
                     CameraView.position.x = (float)focus[0];
                     CameraView.position.y = (float)focus[1];
                     CameraView.target.x = (float)focus[0];
                     CameraView.target.y = (float)focus[1];
                     this.setMode(4);
                  } else {
                     // Velocity is the unit direction to the target scaled to the step length, and
                     // it is added to both position and target so they stay together.
                     velocity.x = ((float)focus[0] - position.x) * stepLength / distance;
                     velocity.y = stepLength * ((float)focus[1] - position.y) / distance;
                     CameraView.position.add(velocity);
                     CameraView.target.add(velocity);
                  }
               } else if (this.gameMode == 6) {
                  // Following stops and returns to mode 0 when the unit is deselected. A confirm
                  // during the glide opens the unit's player dialog.
                  if (this.gameState.selection.selectedUnit == null) {
                     this.setMode(0);
                     break stepDone;
                  }

                  int[] unitPosition = this.gameState.selection.selectedUnit.screenPos;
                  Point position = CameraView.position;
                  Point velocity = this.gameState.selection.velocity;
                  float distance = (float)Math.sqrt((double)(((float)unitPosition[0] - position.x) * ((float)unitPosition[0] - position.x) + ((float)unitPosition[1] - position.y) * ((float)unitPosition[1] - position.y)));
                  float stepLength = MathUtil.mapRangeF(distance, 10.0F, 150.0F, 5.0F, 26.0F, true);
                  CameraView.target.x = (float)unitPosition[0];
                  CameraView.target.y = (float)unitPosition[1];
                  if (distance < stepLength) {
                     CameraView.position.x = (float)unitPosition[0];
                     CameraView.position.y = (float)unitPosition[1];
                     CameraView.target.x = (float)unitPosition[0];
                     CameraView.target.y = (float)unitPosition[1];
                     this.setMode(0);
                  } else {
                     velocity.x = ((float)unitPosition[0] - position.x) * stepLength / distance;
                     velocity.y = stepLength * ((float)unitPosition[1] - position.y) / distance;
                     CameraView.position.add(velocity);
                     CameraView.target.add(velocity);
                  }

                  if (Input.isTriggered(1048576)) {
                     this.setMode(0);
                     TownScreen dialog = new TownScreen(60);
                     dialog.unit = this.gameState.selection.selectedUnit;
                     dialog.player = this.gameState.selection.selectedUnit.getPlayer();
                     dialog.page = 1;
                     leave = this.openScene(dialog);
                     break sceneOpened;
                  }

                  Battle.cameraTicks++;
               } else if (this.gameMode == 7) {
                  if (this.gameState.selection.selectedFacility == null) {
                     this.setMode(0);
                     break stepDone;
                  }

                  int[] center = this.gameState.selection.selectedFacility.getCenter();
                  Point position = CameraView.position;
                  Point velocity = this.gameState.selection.velocity;
                  float distance = (float)Math.sqrt((double)(((float)center[0] - position.x) * ((float)center[0] - position.x) + ((float)center[1] - position.y) * ((float)center[1] - position.y)));
                  float stepLength = MathUtil.mapRangeF(distance, 10.0F, 150.0F, 5.0F, 26.0F, true);
                  if (distance < stepLength) {
                     CameraView.position.x = (float)center[0];
                     CameraView.position.y = (float)center[1];
                     CameraView.target.x = (float)center[0];
                     CameraView.target.y = (float)center[1];
                     this.setMode(0);
                  } else {
                     velocity.x = ((float)center[0] - position.x) * stepLength / distance;
                     velocity.y = stepLength * ((float)center[1] - position.y) / distance;
                     CameraView.position.add(velocity);
                     CameraView.target.add(velocity);
                  }
               }

               // The world and all battles advance on every step that is not cut short, whatever
               // the mode. Button 4 clears the selected quest and opens the menu from any mode.
               this.gameState.updateWorld();
               Battle.updateAll();
               if (GameState.isButtonPressed(4)) {
                  this.gameState.selection.selectedQuest = null;
                  leave = this.openScene(this.menuEvent);
                  break sceneOpened;
               }

               if (this.gameMode == 0) {
                  int stepTime = GameState.frameStep;
                  int year = this.gameState.status.ints[1];
                  int month = this.gameState.status.ints[2];
                  int week = this.gameState.status.ints[3];
                  // ints[5] keeps the time before this step. When the step crosses 10800,
                  // settleWeek sees that earlier time, then the new time is restored. Example:
                  // 10790 plus 20 settles at 10790, then the carry loop leaves week + 1 at 10
                  // ticks.
                  this.gameState.status.ints[5] = this.gameState.status.ints[4];
                  this.gameState.status.ints[4] += stepTime;
                  if (this.gameState.status.ints[4] >= 10800) {
                     int time = this.gameState.status.ints[4];
                     this.gameState.status.ints[4] = this.gameState.status.ints[5];
                     this.gameState.settleWeek(true);
                     this.gameState.status.ints[4] = time;
                  }

                  this.battle.monthTicks++;

                  // 10800 ticks per week, 4 weeks per month, 12 months per year
                  while(this.gameState.status.ints[4] >= 10800) {
                     this.gameState.status.ints[3]++;
                     this.gameState.status.ints[4] -= 10800;
                     if (this.gameState.status.ints[3] >= 4) {
                        this.gameState.status.ints[3] = 0;
                        this.gameState.status.ints[2]++;
                        if (this.gameState.status.ints[2] >= 12) {
                           this.gameState.status.ints[2] = 0;
                           this.gameState.status.ints[1]++;
                        }
                     }
                  }

                  // Year rollover notifies battle, every player and every troop, then refreshes
                  // yearly data.
                  if (year != this.gameState.status.ints[1]) {
                     this.battle.onNewYear();

                     for(int i = 0; i < this.gameState.players.length; ++i) {
                        this.gameState.players[i].onNewYear();
                     }

                     for(int i = 0; i < this.battle.troops.size(); ++i) {
                        ((Troop)this.battle.troops.elementAt(i)).onNewYear();
                     }

                     this.battle.refreshYear();
                  }

                  if (month != this.gameState.status.ints[2]) {
                     System.gc();
                     // In month 3 of year 15 the ending is queued and unlocked.
                     if (this.gameState.status.ints[1] == 15 && this.gameState.status.ints[2] == 3) {
                        this.gameState.addMessage(3, "15", null);
                        GameState.queueScene(new TownScreen(17));
                        this.gameState.status.ints[14] = 1;
                        this.gameState.settings.values[9] = 1;
                        Battle.unlockEnding();
                     }

                     if (this.gameState.status.ints[2] == 11) {
                        this.gameState.addMessage(26, null, null);
                     }

                     this.battle.monthTicks = 0;

                     // Tower usage counts reset every month.
                     for(int i = 0; i < this.gameState.towers.length; ++i) {
                        this.gameState.towers[i].usage = 0;
                     }

                     if (RankTable.check(this.battle.rank)) {
                        this.gameState.addMessage(36, null, null);
                        GameState.queueScene(new TownScreen(48));
                     }

                     for(int i = 0; i < this.gameState.players.length; ++i) {
                        Player player = this.gameState.players[i];
                        if (player.joined != 0 && player.restTime > 0) {
                           player.restTime--;
                        }
                     }

                     // A joined player with no unit on the map gains an idle month, and having a
                     // unit resets the count.
                     for(int i = 0; i < this.gameState.players.length; ++i) {
                        Player player = this.gameState.players[i];
                        if (player.joined != 0) {
                           boolean assigned = false;

                           for(int j = 0; j < this.gameState.units.size(); ++j) {
                              if (((Unit)this.gameState.units.elementAt(j)).getPlayer().id == player.id) {
                                 assigned = true;
                                 break;
                              }
                           }

                           if (assigned) {
                              player.idleMonths = 0;
                           } else {
                              player.idleMonths++;
                           }
                        }
                     }

                     // Visitors arrive in months 1, 4, 7 and 10, where (month + 1) % 3 is 2, and
                     // only once unlock 16 is set.
                     if ((this.gameState.status.ints[2] + 1) % 3 == 2 && this.battle.isUnlocked(16)) {
                        this.battle.spawnVisitor();
                     }

                     // In months 2, 5, 8 and 11 the restock timer resets and bit 4 is cleared on
                     // every potion.
                     if (this.gameState.status.ints[2] == 2 || this.gameState.status.ints[2] == 5 || this.gameState.status.ints[2] == 8 || this.gameState.status.ints[2] == 11) {
                        this.battle.restockTime = Battle.restockBase + 3;

                        for(int i = 0; i < this.gameState.potions.length; ++i) {
                           Potion potion = this.gameState.potions[i];
                           potion.flags = Bits.clear(potion.flags, 4);
                        }
                     }

                     for(int i = 0; i < this.gameState.players.length; ++i) {
                        Player player = this.gameState.players[i];
                        if (player.joined != 0) {
                           for(int j = 0; j < player.cooldowns.length; ++j) {
                              if (player.cooldowns[j] > 0) {
                                 player.cooldowns[j]--;
                              }
                           }
                        }
                     }

                     Building.onNewMonth();

                     for(int i = 0; i < this.battle.troops.size(); ++i) {
                        ((Troop)this.battle.troops.elementAt(i)).baseY++;
                     }

                     // In month 3 of every year after the first, joined players with status[2] of
                     // 1 get a bonus of 60% of salary at job grade 7 and 30% otherwise, rounded
                     // down to 10. Example: a salary of 1250 gives 375, paid as 370.
                     if (this.gameState.status.ints[2] == 3 && this.gameState.status.ints[1] > 0) {
                        boolean paid = false;
                        int totalBonus = 0;

                        for(int i = 0; i < this.gameState.players.length; ++i) {
                           Player player = this.gameState.players[i];
                           if (player.joined != 0 && player.status[2] == 1) {
                              paid = true;
                              player.bonus = 0;
                              if (player.getJob().grade == 7) {
                                 player.bonus = player.salary * 60 / 100;
                              } else {
                                 player.bonus = player.salary * 30 / 100;
                              }

                              player.bonus -= player.bonus % 10;
                              totalBonus += player.bonus;
                           }
                        }

                        if (paid) {
                           this.gameState.addMessage(122, null, null);
                           GameState.queueScene(new TownScreen(90));
                           this.gameState.addMessage(123, GameState.formatMoney((long)totalBonus), null);
                        }
                     }

                     // Message 203 is shown once every player, joined or not, has status[2] equal
                     // to 1.
                     if (!this.gameState.hasSeenMessage(203)) {
                        boolean allMatch = true;

                        for(int i = 0; i < this.gameState.players.length; ++i) {
                           if (this.gameState.players[i].status[2] != 1) {
                              allMatch = false;
                              break;
                           }
                        }

                        if (allMatch) {
                           this.gameState.addMessage(203, null, null);
                        }
                     }

                     this.battle.onNewMonth();
                  }

                  if (week != this.gameState.status.ints[3]) {
                     System.gc();
                     this.battle.onNewWeek(true);
                     // Active quests count weeks. Week 8 raises a notice, and week 12 ends the
                     // quest for each party member and queues the wage dialog whose result the
                     // next update handles.
                     if (this.battle.isOnQuest()) {
                        this.battle.questWeeks++;
                        // the quest ends after twelve weeks
                        if (this.battle.questWeeks >= 12) {
                           int totalWage = 0;

                           for(int i = 0; i < this.battle.party.size(); ++i) {
                              int member = (Integer)this.battle.party.elementAt(i);
                              Player player = this.gameState.players[member];
                              player.onQuestEnd();
                              totalWage += player.wage;
                           }

                           this.gameState.addMessage(65, "3", null);
                           this.questEndDialog = new TownScreen(33);
                           this.questEndDialog.amount = totalWage;
                           this.questEndDialog.quest = this.battle.currentQuest;
                           this.questEndDialog.questInfo = this.battle.currentQuest.getInfo();
                           GameState.queueScene(this.questEndDialog);
                        }

                        if (this.battle.questWeeks == 8) {
                           this.gameState.addNotice(27, null);
                        }
                     }

                     // In week 2, the first quest whose info flags have bit 2 set grants its tower
                     // item and lowers reputation by 10.
                     if (this.gameState.status.ints[3] == 2) {
                        Quest flagged = null;

                        for(int i = 0; i < this.gameState.quests.size(); ++i) {
                           Quest quest = (Quest)this.gameState.quests.elementAt(i);
                           if (Bits.has(quest.getInfo().flags, 2)) {
                              flagged = quest;
                              break;
                           }
                        }

                        if (flagged != null) {
                           Equipment info = flagged.getInfo();
                           this.gameState.grantItems(new int[]{info.towerIndex});
                           this.battle.adjustReputation(-10, true, 3);
                        }
                     }

                     // Spawns are tried in weeks 1 and 3. They happen in even months, on a pending
                     // retry, or whenever no quests exist, but not in the first six months of year
                     // 0.
                     if (this.gameState.status.ints[3] == 1 || this.gameState.status.ints[3] == 3) {
                        boolean spawn = false;
                        if (this.gameState.status.ints[2] % 2 == 0 || this.retryQuestSpawn) {
                           if (this.retryQuestSpawn) {
                              this.retryQuestSpawn = false;
                           }

                           spawn = true;
                        }

                        if (this.gameState.quests.size() == 0) {
                           spawn = true;
                        }

                        if (this.gameState.status.ints[1] == 0 && this.gameState.status.ints[2] + 1 <= 6) {
                           spawn = false;
                        }

                        if (spawn) {
                           int questCount = this.gameState.quests.size();
                           int normalCount = 0;
                           int specialCount = 0;

                           for(int i = 0; i < this.gameState.quests.size(); ++i) {
                              Equipment info = ((Quest)this.gameState.quests.elementAt(i)).getInfo();
                              if (info.type == 0) {
                                 ++normalCount;
                              } else if (info.type == 1) {
                                 ++specialCount;
                              }
                           }

                           // The quest count is capped by the rank's limit. The type balances
                           // normal (0) against special (1) quests, a tie picks at random unless
                           // unlock 16 is missing, and a dungeonWait of 500 or more forces
                           // special.
                           if (questCount < Battle.questLimits[this.battle.rank]) {
                              int questType;
                              if (normalCount > specialCount) {
                                 questType = 1;
                              } else if (normalCount < specialCount) {
                                 questType = 0;
                              } else {
                                 questType = MathUtil.random(100) < 50 ? 0 : 1;
                                 if (!this.battle.isUnlocked(16)) {
                                    questType = 1;
                                 }
                              }

                              if (this.battle.dungeonWait >= 500) {
                                 questType = 1;
                              }

                              // Through month 8 of year 0 only a first normal quest may appear.
                              // Once one exists, the type becomes -1 and nothing spawns.
                              if (this.gameState.status.ints[1] == 0 && this.gameState.status.ints[2] + 1 <= 8) {
                                 if (normalCount == 0) {
                                    questType = 0;
                                 } else {
                                    questType = -1;
                                 }
                              }

                              if (questType != -1) {
                                 Quest created = this.battle.createQuest(questType);
                                 if (created != null) {
                                    Equipment info = created.getInfo();
                                    // Message 13 announces a normal quest and 14 a special one,
                                    // using the new quest's name.
                                    this.gameState.addMessage(questType + 13, info.getName(), Battle.labels[13]);
                                    if (!Bits.has(this.battle.flags, 4)) {
                                       this.battle.markFlag(4);
                                    }

                                    if (this.activePlayers.size() > 0) {
                                       this.activePlayers.removeAllElements();
                                    }

                                    for(int i = 0; i < this.gameState.players.length; ++i) {
                                       Player player = this.gameState.players[i];
                                       if (player.joined != 0) {
                                          this.activePlayers.addElement(player);
                                       }
                                    }

                                    // A random joined player is named as the speaker who reports
                                    // the quest.
                                    Player reporter = (Player)this.activePlayers.elementAt(MathUtil.random(this.activePlayers.size()));
                                    if (questType == 0) {
                                       if (!this.gameState.hasSeenMessage(59)) {
                                          this.gameState.addMessage(59, null, null);
                                       } else {
                                          TownScreen message = this.gameState.addMessage(132, info.name, null);
                                          message.speakerId = reporter.id;
                                          message.speakerKind = 1;
                                       }
                                    } else if (questType == 1) {
                                       // Quests with bit 2 set queue a tower scene and its
                                       // one-time messages, depending on the tower's kind and
                                       // stock, and reset dungeonWait. Quests with bit 4 set queue
                                       // a different tower scene.
                                       if (Bits.has(info.flags, 2)) {
                                          TownScreen message = this.gameState.addMessage(134, null, null);
                                          message.speakerId = reporter.id;
                                          message.speakerKind = 1;
                                          Tower tower = this.gameState.towers[info.towerIndex];
                                          TownScreen towerScene = new TownScreen(99);
                                          towerScene.subject = tower;
                                          GameState.queueScene(towerScene);
                                          if (!this.gameState.hasSeenMessage(tower.kind + 139)) {
                                             this.gameState.addMessage(tower.kind + 139, null, null);
                                          }

                                          this.gameState.addMessage(138, tower.name, null);
                                          if (!this.gameState.hasSeenMessage(165) && tower.stock > 0) {
                                             TownScreen notice = this.gameState.addMessage(165, null, null);
                                             notice.speakerId = tower.id;
                                             notice.speakerKind = 2;
                                          }

                                          if (!this.gameState.hasSeenMessage(166) && tower.stock >= 9) {
                                             TownScreen notice = this.gameState.addMessage(166, null, null);
                                             notice.speakerId = tower.id;
                                             notice.speakerKind = 2;
                                          }

                                          this.battle.dungeonWait = 0;
                                       } else if (Bits.has(info.flags, 4)) {
                                          TownScreen message = this.gameState.addMessage(133, info.name, null);
                                          message.speakerId = reporter.id;
                                          message.speakerKind = 1;
                                          Tower tower = this.gameState.towers[info.towerIndex];
                                          TownScreen towerScene = new TownScreen(100);
                                          towerScene.subject = tower;
                                          GameState.queueScene(towerScene);
                                          if (info.bonus[0] > 0 && !this.gameState.hasSeenMessage(167)) {
                                             TownScreen notice = this.gameState.addMessage(167, null, null);
                                             notice.speakerId = tower.id;
                                             notice.speakerKind = 2;
                                          }
                                       } else if (!this.gameState.hasSeenMessage(60)) {
                                          this.gameState.addMessage(60, null, null);
                                       } else {
                                          TownScreen message = this.gameState.addMessage(133, info.name, null);
                                          message.speakerId = reporter.id;
                                          message.speakerKind = 1;
                                       }
                                    }
                                 } else {
                                    // A null result leaves retryQuestSpawn set, so the next spawn
                                    // week tries again regardless of the month.
                                    this.retryQuestSpawn = true;
                                 }
                              }
                           }
                        }
                     }

                     // In week 3 at rank 3, message 163 fires once when houses per unlocked
                     // building type fall below 1.5. Example: 4 unlocked types and 5 houses give
                     // 125, which triggers it. The message joins status string 0 and the house
                     // count with a tab.
                     if (this.gameState.status.ints[3] == 3 && !this.gameState.hasSeenMessage(163) && this.battle.rank == 3) {
                        int unlockedTypes = 0;

                        for(int i = 0; i < this.gameState.buildingTypes.length; ++i) {
                           unlockedTypes = this.gameState.buildingTypes[i].unlocked != 0 ? unlockedTypes + 1 : unlockedTypes;
                        }

                        int houses = 0;

                        for(int i = 0; i < this.battle.troops.size(); ++i) {
                           houses = ((Troop)this.battle.troops.elementAt(i)).getType().category == 3 ? houses + 1 : houses;
                        }

                        if (unlockedTypes > 0 && houses * 100 / unlockedTypes < 150) {
                           this.gameState.addMessage(163, this.gameState.status.strings[0] + "\t" + houses, null);
                        }
                     }
                  }
               }
            }

            leave = false;
         }

         if (leave) {
            break;
         }
      }

      // Records how long this update took, for diagnostics alongside renderMillis.
      this.renderPhase = -1;
      this.lastUpdateMillis = System.currentTimeMillis() - startMillis;
      return true;
   }

   @Override
   public final boolean isReady() {
      // This screen always reports itself ready.
      return true;
   }

   @Override
   public final boolean release() {
      // Frees the extra sheet and the top bar canvas and nulls both references, so init and
      // rebuildTopBar create fresh ones.
      if (this.gameState.extraSheet != null) {
         this.gameState.extraSheet.release();
      }

      this.gameState.extraSheet = null;
      if (this.gameState.topBarCanvas != null) {
         this.gameState.topBarCanvas.dispose();
      }

      this.gameState.topBarCanvas = null;
      System.gc();
      return true;
   }

   /**
    * Reallocates the bar at screen width by originY and resets every shown cache, so draw repaints
    * each field on the next frame. It then paints the seven slots and the static date labels.
    */
   public final void rebuildTopBar() {
      if (this.gameState.topBarCanvas != null) {
         this.gameState.topBarCanvas.dispose();
      }

      this.gameState.topBarCanvas = null;
      if (this.gameState.topBarBuffer != null) {
         this.gameState.topBarBuffer.release();
      }

      this.gameState.topBarBuffer = null;
      this.gameState.topBarBuffer = OffscreenBuffer.allocate(this.screen.getWidth(), originY);
      this.gameState.topBarCanvas = this.gameState.topBarBuffer.getCanvas();
      this.gameState.shownSeason = -1;
      this.gameState.shownYear = -1;
      this.gameState.shownMonth = -1;
      this.gameState.shownWeek = -1;
      this.gameState.shownExtra = -1;
      this.gameState.shownSpare = -1;
      this.gameState.shownMoney = Integer.MIN_VALUE;
      GraphicsCanvas bar = this.gameState.topBarCanvas;
      bar.setColor(GraphicsCanvas.rgb(128, 210, 255));
      bar.fillRect(0.0F, 0.0F, (float)this.gameState.topBarBuffer.getWidth(), (float)this.gameState.topBarBuffer.getHeight());

      // Each slot is drawn inside its own try, so a failing slot is logged without stopping the
      // rest. A slot with zero width, such as slot 4 on a 240-px screen, is skipped.
      for(int slot = 0; slot < 7; ++slot) {
         try {
            int part = panelOrder[slot];
            int x = panelOffset(slot);
            int start = panelOffset(slot);
            int width = panelOffset(slot + 1) - start;
            if (width > 0) {
               // Parts 0, 1, 3 and 6 are single fixed regions. Part 5 is a three-slice panel, and
               // parts 2 and 4 are tiled from the 89-px fill. Example: on a 400-px screen slot 4
               // is 156 px, drawn as tiles of 89 and 67.
               if (part != 5 && part != 2 && part != 4) {
                  bar.drawRegion(this.gameState.mainSheet.images[26], x, 0.0F, panelLayout[part][0], 0, panelLayout[part][1], 24);
               } else if (part == 5) {
                  if (width <= panelEndWidth) {
                     bar.drawRegion(this.gameState.mainSheet.images[26], x, 0.0F, panelLayout[part][0], 0, panelEndWidth, 24);
                  } else {
                     bar.drawRegion(this.gameState.mainSheet.images[26], x, 0.0F, panelEndLayout[0][0], 0, panelEndLayout[0][1], 24);
                     int remaining = width - (panelEndLayout[0][1] + panelEndLayout[2][1]);
                     int offset = panelEndLayout[0][1];

                     int piece;
                     for(; remaining > 0; remaining -= piece) {
                        piece = GameState.clamp(remaining, 1, panelEndLayout[1][1]);
                        bar.drawRegion(this.gameState.mainSheet.images[26], x + offset, 0.0F, panelEndLayout[1][0], 0, piece, 24);
                        offset += piece;
                     }

                     bar.drawRegion(this.gameState.mainSheet.images[26], x + offset, 0.0F, panelEndLayout[2][0], 0, panelEndLayout[2][1], 24);
                  }
               } else if (part == 2 || part == 4) {
                  if (width <= panelFillWidth) {
                     bar.drawRegion(this.gameState.mainSheet.images[26], x, 0.0F, panelLayout[part][0], 0, panelFillWidth, 24);
                  } else {
                     int offset = 0;

                     int piece;
                     for(; width > 0; width -= piece) {
                        piece = GameState.clamp(width, 1, panelFillLayout[0][1]);
                        bar.drawRegion(this.gameState.mainSheet.images[26], x + offset, 0.0F, panelFillLayout[0][0], 0, piece, 24);
                        offset += piece;
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // The label frames sit just after the year, month and week numbers that draw repaints at
      // dateX + 23, 54 and 76.
      int dateX = panelOffset(2);
      this.gameState.mainSheet.sprites[8].drawFrame(bar, dateX + 25, 9.0F, this.gameState.mainSheet.images, 10);
      this.gameState.mainSheet.sprites[8].drawFrame(bar, dateX + 55, 9.0F, this.gameState.mainSheet.images, 11);
      this.gameState.mainSheet.sprites[8].drawFrame(bar, dateX + 78, 9.0F, this.gameState.mainSheet.images, 12);
   }

   /**
    * Sets the flag that makes the next draw do a full map redraw instead of an incremental scroll.
    */
   public final void markDirty() {
      this.needsRepaint = true;
   }

   /**
    * Recomputes tile bit 2: it is cleared everywhere, then set on the in-bounds, unoccupied
    * neighbours of every encounter in state 0 or 3.
    */
   public final void updateTileFlags() {
      for(int row = 0; row < this.gameState.tiles.length; ++row) {
         for(int column = 0; column < this.gameState.tiles[row].length; ++column) {
            PathNode node = this.gameState.tiles[row][column];
            node.stayCount = Bits.clear(node.stayCount, 2);
         }
      }

      for(int i = 0; i < this.gameState.encounters.size(); ++i) {
         Encounter encounter = (Encounter)this.gameState.encounters.elementAt(i);
         if (encounter.state == 0 || encounter.state == 3) {
            for(int j = 0; j < MathUtil.neighborOffsets.length; ++j) {
               int tileX = encounter.tile[0] + MathUtil.neighborOffsets[j][0];
               int tileY = encounter.tile[1] + MathUtil.neighborOffsets[j][1];
               if (GameMap.inBounds(tileX, tileY) && !GameMap.isOccupied(tileX, tileY)) {
                  PathNode node = this.gameState.tiles[tileY][tileX];
                  node.stayCount = Bits.set(node.stayCount, 2);
               }
            }
         }
      }
   }

   /**
    * True only while the current form is this screen, whose id the constructor sets to 9.
    */
   public final boolean isInCity() {
      return Display.current().getId() == 9;
   }

   @Override
   public final String toString() {
      // Reports mode and render phases, so a logged instance shows which stage it was in.
      return "GameForm:" + this.gameMode + "," + this.renderPhase + "," + this.renderSubPhase;
   }

   static {
      // These give 15 + 62 + 13 = 90 and 6 + 117 + 6 = 129.
      leftBarWidth = leftBarLayout[0][2] + leftBarLayout[1][2] + leftBarLayout[2][2];
      rightBarWidth = rightBarLayout[0][2] + rightBarLayout[1][2] + rightBarLayout[2][2];
      panelLayout = new int[][]{{0, 2}, {2, 20}, {22, 89}, {111, 7}, {22, 89}, {118, 119}, {237, 3}};
      // The fill tile reuses part 2's source region, so tiled stretches match the fixed filler.
      panelFillLayout = new int[][]{{panelLayout[2][0], panelLayout[2][1]}};
      panelEndLayout = new int[][]{{118, 13}, {131, 97}, {228, 9}};
      // The money panel slices add up to 13 + 97 + 9 = 119, the same width as part 5.
      panelEndWidth = panelEndLayout[0][1] + panelEndLayout[1][1] + panelEndLayout[2][1];
      panelFillWidth = panelFillLayout[0][1];
      // Slots 0, 2 and 6 reuse the fill part. Slots 1, 3 and 5 hold the season icon, clock and
      // money panels.
      panelOrder = new int[]{2, 1, 2, 3, 4, 5, 2};
      // Slot 0 and slot 6 each take 1% of the extra width, and slot 4 takes 98%.
      panelRatio = new int[]{1, 98, 1};
   }
}
