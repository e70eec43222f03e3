package game;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.village.GameForm;
import core.GameState;
import data.Building;
import app.game.Piece;
import ralrarex.android.math.vector.Point;
import ralrarex.android.resource.ResourceLoader;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.util.Archive;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import touch.Button;

/**
 * Battle map: loads the level's {@code .gmap} data into the cells of
 * {@link GameState}, sets up the zone border and wall frames, and draws
 * the visible cells and units.
 * <p>
 * Also keeps two grids at twice the map resolution ({@link #tileDanger} and
 * {@link #tileDangerAlt}) that {@link #updateDangerMaps} fills from the units'
 * positions and that the overlay in {@link #drawAll} can show.
 */
public final class GameMap {

    /** Map width in tiles (loaded from binary file). */
    public static int mapWidth;
    /** Map height in tiles (loaded from binary file). */
    public static int mapHeight;
    /** Full-pixel canvas width = mapWidth * 2. */
    public static int pixelWidth;
    /** Full-pixel canvas height = mapHeight * 2. */
    public static int pixelHeight;
    /** Screen-space pixel positions: tileScreenPos[row][col] = {sx, sy}. */
    public static int[][][] tileScreenPos;
    /** The same array as tileScreenPos. */
    public static int[][][] tileCenters, tilePositions, screenPositions;
    /** Zone rectangles: zoneRects[level][0..1][x,y]. */
    public static int[][][] zoneRects;
    /** Second set of rectangles read from the map file: spawnRects[index][0..1][x,y]. */
    public static int[][][] spawnRects;
    /** Start markers found while loading: Vector of int[3]{tileX, tileY, value}. */
    public static Vector pendingEvents = new Vector<>();
    /**
     * When 1, cells whose stayCount has bit 2 also get the stay marker in render and drawAll.
     */
    public static int bonusFlag = 0;
    /** Pixel offsets of the four overlay markers inside a tile. */
    private static final int[][] cornerOffsets = {
            {30,  0}, {45,  7}, {30, 15}, {15,  7}
    };
    /** Debug overlay mode: 0=off, 1=tileDanger, 2=tileDangerAlt. */
    private static int overlayMode = 0;
    /** Visibility flag for stay markers. */
    private static int showMarkers = 1;
    /** Level file names. */
    private static String[] levelNames = {"game", "test1"};
    /** Current level index. */
    private static int levelIndex = 0;
    /** Tile frame for each mask of connected neighbours. */
    private static final int[]    tileMaskTable = new int[]{0, 13, 15, 3, 14, 11, 5, 7, 12, 9, 1, 10, 4, 8, 6, 2};
    /** Weights added around a unit (25 samples). */
    private static int[] dangerWeights = new int[]{30, 30, 30, 30, 30, 30, 50, 50, 50, 30, 30, 50, 100, 50, 30, 30, 50, 50, 50, 30, 30, 30, 30, 30, 30};
    /** Weight table with 13 samples. */
    private static int[] wallWeights = new int[]{30, 50, 50, 50, 30, 50, 100, 50, 30, 50, 50, 50, 30};
    /** Multipliers applied around a unit (9 samples). */
    private static float[] dangerFactors = new float[]{0.95F, 0.9F, 0.95F, 0.9F, 0.8F, 0.9F, 0.95F, 0.9F, 0.95F};
    /** Reciprocals of dangerFactors. */
    private static float[] tileFactors = new float[]{1.0526316F, 1.1111112F, 1.0526316F, 1.1111112F, 1.25F, 1.1111112F, 1.0526316F, 1.1111112F, 1.0526316F};
    private static int[] probeCell = new int[2];
    private static Point probePoint = new Point();
    /**
     * Filled by updateCorners and shared by render and drawAll.
     */
    private static int[] visibleRange = new int[4];
    private static int[][] corners;
    private static int[][] cornersOut;

    static {
        corners = new int[4][2];
        cornersOut = new int[4][2];
    }

    /** Points read from the map file, {x, y} each. */
    public int[][] spawnPoints;
    /** Values per half-cell, filled by updateDangerMaps. */
    public int[][] tileDanger;
    /** Second grid of values per half-cell, filled by updateDangerMaps. */
    public int[][] tileDangerAlt;
    /** Reference to game state for cell/piece/building lookups. */
    private GameState game;
    /** Reference to Battle for actor state. */
    private Battle world;
    /** Original frame of each cell, stored as byte[row][col]. */
    private byte[][] loadedFrames;
    /** Scratch position buffers for drawing. */
    private int[] screenPos = new int[2];
    private int[] projPos = new int[2];
    private int[] scratch = new int[4];
    private int[][] tileHeights;
    private int tickCounter;
    /** Per-stage unit label offsets for drawAll. */
    private int[][] labelOffsets;

    public GameMap() {
        tileHeights = new int[5][5];
        tickCounter = 0;
        // One {dx, dy} label offset per stage 0..2 in drawAll.
        labelOffsets = new int[][]{ {13, 12}, {42, 6}, {15, -2} };
    }

    /**
     * Converts cell grid coordinates to canvas pixel coordinates.
     * Each cell occupies 100px; result is the cell center.
     */
    public static Point cellToPixel(int x, int y, Point out) {
        // Cells are 100 px wide, so cell (3, 2) maps to (350, 250). The y result goes into out.z.
        out.x = x * 100.0F;
        out.z = y * 100.0F;
        out.x += 50.0F;
        out.z += 50.0F;
        return out;
    }

    /* Converts a cell coordinate to pixel center via CameraView projection. */
    public static Point cellToPixelArray(int[] cell, Point out) {
        // Adds the same half-cell offset as cellToPixel after the projection.
        CameraView.tileToIso(cell, out);
        out.x += 50.0F;
        out.z += 50.0F;
        return out;
    }

    /**
     * Loads the current level's map file from the archive and parses it
     * into a new GameMap.
     */
    public static void loadLevel() {
        GameState session = GameState.getInstance();
        Archive archive = null;
        try {

            // Open the archive and read the level's .gmap entry
            ResourceLoader source = ResourceLoader.open(1);
            archive = new Archive(source.readBytes(8));
            // The new map goes into the session before parsing. Its game and world fields are set
            // first because parseLevel uses both.
            session.game = new GameMap();
            GameMap map = session.game;
            map.game = GameState.getInstance();
            map.world = Battle.getInstance();
            String mapName = levelNames[levelIndex];
            byte[] levelBytes = archive.read(mapName + ".gmap");
            session.game.parseLevel(levelBytes);

        } finally {
            if (archive != null) {
                // The archive is closed even when reading or parsing throws.
                archive.close();
            }
        }
    }

    // ================================================================
    //  Level data parsing
    // ================================================================

    /* Deserializes a binary level file into GameState.
     * Populates map dimensions, cell data (turnCount, frame),
     * zone rectangles and points.
     * Rows and y coordinates are stored bottom-up and are flipped
     * (mapHeight - 1 - y) while reading.
     */
    private void parseLevel(byte[] levelData) {
        // Both lists are emptied so markers and troops from an earlier level do not carry over.
        // loadState appends to pendingEvents without emptying it.
        if (pendingEvents.size() > 0) {
            pendingEvents.removeAllElements();
        }
        if (world.actors.size() > 0) {
            world.actors.removeAllElements();
        }
        ByteArrayInputStream stream = null;
        try {
            stream = new ByteArrayInputStream(levelData);
            mapWidth = StreamUtil.readShort(stream);
            mapHeight = StreamUtil.readShort(stream);
            pixelWidth = mapWidth * 2;
            pixelHeight = mapHeight * 2;
            game.cells = game.grid = game.tiles = new PathNode[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    game.cells[row][col] = new PathNode(col, row);
                }
            }
            // Cell data read loop - Y-axis is flipped here

            for (int row = mapHeight - 1; row >= 0; row--) {
                for (int col = 0; col < mapWidth; col++) {

                    // Each cell record is two shorts in this order: turnCount, then frame.
                    game.cells[row][col].turnCount = StreamUtil.readShort(stream);

                    game.cells[row][col].frame = StreamUtil.readShort(stream);
                }
            }

            // Zone rectangles (each zone: x0, y0, x1, y1 as 2 points)
            zoneRects = new int[StreamUtil.readShort(stream)][2][2];
            for (int i = 0; i < zoneRects.length; i++) {
                zoneRects[i][0][0] = StreamUtil.readShort(stream);             // p0x
                zoneRects[i][0][1] = StreamUtil.readShort(stream);             // p0y
                zoneRects[i][1][0] = StreamUtil.readShort(stream);             // p1x
                zoneRects[i][1][1] = StreamUtil.readShort(stream);             // p1y
                // Y is flipped to match the bottom-up rows. A file with p0y below p1y ends with
                // [0][1] larger than [1][1], the order that insideZone, placeSprites and
                // computeZones rely on. With mapHeight 20, file y 2 and 9 become 17 and 10.
                zoneRects[i][0][1] = mapHeight - 1 - zoneRects[i][0][1];
                zoneRects[i][1][1] = mapHeight - 1 - zoneRects[i][1][1];
            }

            // Second set of rectangles in the same layout
            spawnRects = new int[StreamUtil.readShort(stream)][2][2];
            for (int i = 0; i < spawnRects.length; i++) {
                spawnRects[i][0][0] = StreamUtil.readShort(stream);
                spawnRects[i][0][1] = StreamUtil.readShort(stream);
                spawnRects[i][1][0] = StreamUtil.readShort(stream);
                spawnRects[i][1][1] = StreamUtil.readShort(stream);
                spawnRects[i][0][1] = mapHeight - 1 - spawnRects[i][0][1];
                spawnRects[i][1][1] = mapHeight - 1 - spawnRects[i][1][1];
            }
            int spawnTotal = StreamUtil.readShort(stream);
            short spawnCount = (short) spawnTotal;
            spawnPoints = new int[spawnTotal][2];
            for (int i = 0; i < spawnCount; i++) {
                spawnPoints[i][0] = StreamUtil.readShort(stream);
                spawnPoints[i][1] = StreamUtil.readShort(stream);
                spawnPoints[i][1] = mapHeight - 1 - spawnPoints[i][1];
            }
            // Precompute screen-space pixel positions for every cell

            for (int row = (tileScreenPos = new int[mapHeight][mapWidth][2]).length - 1; row >= 0; row--) {
                for (int col = 0; col < tileScreenPos[row].length; col++) {
                    tileScreenPos[row][col][0] = row * 60 / 2 + col * 60 / 2;
                    tileScreenPos[row][col][1] = row * 30 / 2 - col * 30 / 2;
                    tileScreenPos[row][col][1] += 15;
                }
            }
            tileCenters = tilePositions = screenPositions = tileScreenPos;
            // Place the buildings referenced by each cell's piece

            int[] temp = new int[2];
            for (int row = game.cells.length - 1; row >= 0; row--) {
                for (int col = 0; col < game.cells[row].length; col++) {
                    PathNode cell = game.cells[row][col];
                    // turnCount is an index into game.pieces; -1 marks a cell with no piece.
                    int code = cell.turnCount;
                    if (code == -1) {
                        continue;
                    }
                    Piece piece = game.pieces[code];
                    Building building = null;
                    if (piece.typeIndex != -1) {
                        building = game.buildings[piece.typeIndex];
                    }
                    if (building == null) {
                        continue;
                    }
                    temp[0] = col;
                    temp[1] = row;
                    // Types 1, 2, 3, 4, 8, 9, 12 and 13 are placed plainly. Type 5 also starts a
                    // stay and records a start marker. Types 6, 7 and 10 clear the cell before
                    // placing, and 11 uses the short placeAt. Any other type places nothing.
                    // loadState repeats this table but passes the saved rotation for the first
                    // group.
                    if (building.type != 3 && building.type != 1 && building.type != 8 && building.type != 9 && building.type != 4
                            && building.type != 2 && building.type != 13 && building.type != 12) {
                        if (building.type == 5) {
                            Building.placeAt(temp, building.param, 0, false, false);
                            cell.startStay(building.value2);
                            // Every type-5 cell appends {col, row, value2}. placeSprites reads
                            // only element 0, so a level needs at least one such cell or
                            // elementAt(0) throws. Rows are scanned from mapHeight-1 down, so
                            // element 0 is the first type-5 cell in that scan.
                            pendingEvents.addElement(new int[]{col, row, building.value2});
                        } else if (building.type != 6 && building.type != 7 && building.type != 10) {
                            if (building.type == 11) {
                                Building.placeAt(temp, building.param);
                            }
                        } else {
                            Building.clearAt(temp);
                            Building.placeAt(temp, building.param, false, true);
                        }
                    } else {
                        Building.placeAt(temp, building.param, 0, false, false);
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        Building.clearAll(false);
        // Keeps the file's frame per cell so computeZones can restore it for phase 4 and 5
        // cells after resetTiles zeroes them. Values must fit in a byte.
        loadedFrames = new byte[mapHeight][mapWidth];
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                loadedFrames[row][col] = (byte) game.cells[row][col].frame;
            }
        }
        resetTiles();
        computeZones();
        placeSprites();
        // Both grids are twice the map size in each direction; updateDangerMaps needs them, so it
        // can only run after a level has been parsed.
        tileDanger = new int[pixelHeight][pixelWidth];
        tileDangerAlt = new int[pixelHeight][pixelWidth];
        Building.clearAll(false);
        PathFinder.getInstance().refreshUnits();
    }


    /**
     * Multiplies the grid values at the offsets around (originX, originY)
     * by the matching factors; samples outside the grid are skipped.
     */
    private static void applyFactors(int[][] grid, int originX, int originY, float[] factors, int[][] offsets) {
        for (int i = 0; i < offsets.length; i++) {
            int x = offsets[i][0] + originX;
            int y = offsets[i][1] + originY;
            // Samples that land outside the pixelWidth x pixelHeight grid are dropped rather than
            // clamped.
            if (x < 0 || x >= pixelWidth || y < 0 || y >= pixelHeight) {
                continue;
            }
            // The product is truncated toward zero: 30 * 0.95 = 28.5 becomes 28. A sample hit
            // twice by 0.8 goes 100 -> 80 -> 64.
            grid[y][x] = (int) (grid[y][x] * factors[i]);
        }
    }

    /**
     * Adds the non-zero values at the offsets around (originX, originY)
     * to the grid; samples outside the grid are skipped.
     */
    private static void addValues(int[][] grid, int originX, int originY, int[] values, int[][] offsets) {
        for (int i = 0; i < offsets.length; i++) {
            // Zero weights are skipped without touching the grid.
            if (values[i] == 0) {
                continue;
            }
            int x = offsets[i][0] + originX;
            int y = offsets[i][1] + originY;
            if (x < 0 || x >= pixelWidth || y < 0 || y >= pixelHeight) {
                continue;
            }
            grid[y][x] += values[i];
        }
    }

    /* Checks whether the cell holds a building with the given param ID.
     * Cells outside the map count as matching.
     */
    private boolean hasTileType(int x, int y, int param) {
        // Starts true so that any coordinate off the map counts as a match. This makes
        // computeZones treat the map edge as a connected neighbour.
        boolean matches = true;
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            PathNode cell = game.cells[y][x];
            // The building comes from cellIndex, not from the piece in turnCount, so the result is
            // unaffected by resetTiles, which only rewrites turnCount and frame.
            Building building = game.buildings[cell.cellIndex];
            if (building == null || building.param != param) {
                matches = false;
            }
        }
        return matches;
    }

    /* Converts cell grid coordinates to half-scale canvas pixel coordinates.
     * Half-scale canvas: each tile occupies 50px instead of 100.
     * Result is the tile center.
     */
    public static Point cellToPixelHalf(int x, int y, Point out) {
        // Cell (3, 2) maps to (175, 125).
        out.x = x * 100.0F / 2.0F;
        out.z = y * 100.0F / 2.0F;
        out.x += 25.0F;
        out.z += 25.0F;
        return out;
    }

    /* Returns true if cell (x, y) is strictly interior to the zone rectangle.
     * Uses exclusive bounds: x > zone.x0 && x < zone.x1 && y > zone.y1 && y < zone.y0.
     */
    public static boolean insideZone(int x, int y) {
        // With x0 2, x1 6, y1 3 and y0 8 the interior is x 3..5 and y 4..7. Expects [0][1] >=
        // [1][1], as parseLevel leaves it.
        if (x <= zoneRects[Battle.currentLevel][0][0] || x >= zoneRects[Battle.currentLevel][1][0] || y <= zoneRects[Battle.currentLevel][1][1]
                || y >= zoneRects[Battle.currentLevel][0][1]) {
            return false;
        }
        return true;
    }

    /* Returns true if cell (x, y) lies in the zone rectangle, border included.
     * Uses inclusive bounds: x >= zone.x0 && x <= zone.x1 && y >= zone.y1 && y <= zone.y0.
     */
    public static boolean insideZoneInclusive(int x, int y) {
        // Border cells count here: x 2..6 and y 3..8 for the same zone.
        if (x < zoneRects[Battle.currentLevel][0][0] || x > zoneRects[Battle.currentLevel][1][0]
                || y < zoneRects[Battle.currentLevel][1][1] || y > zoneRects[Battle.currentLevel][0][1]) {
            return false;
        }
        return true;
    }

    /* The town is the zone's interior. */
    public static boolean isInTown(int x, int y) {
        return insideZone(x, y);
    }

    /* Returns true if a facility stands on cell (x, y). */
    public static boolean isOccupied(int x, int y) {
        return GameState.getInstance().cells[y][x].getUnit() != null;
    }

    /* Returns true if (x, y) is within the map grid bounds. */
    public static boolean inBounds(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return false;
        }
        return true;
    }

    /* Converts the given coordinates with CameraView.screenToIso
     * into a shared point that is reused on every call.
     */
    public static Point probeCellPoint(int dx, int dy) {
        // Returns the shared probePoint, and the next call overwrites it, so callers must copy the
        // result first.
        probeCell[0] = dx;
        probeCell[1] = dy;
        CameraView.screenToIso(probeCell, probePoint);
        return probePoint;
    }

    /* Advances to the next zone if one exists, then re-places sprites,
     * resets the tiles and recomputes the zone border.
     */
    public static void advanceLevel() {
        int max = zoneRects.length;
        // At the last zone nothing changes.
        if (Battle.currentLevel < max - 1) {
            Battle.currentLevel++;
            GameState gs = GameState.getInstance();
            // placeSprites changes phases that resetTiles then reads, so in this order the pieces
            // match the new zone.
            gs.game.placeSprites();
            gs.game.resetTiles();
            gs.game.computeZones();
        }
    }

    // ================================================================
    //  Sprite placement
    // ================================================================

    /**
     * Re-places the end markers for the current zone, removes flagged troops
     * inside the zone, resets the zone's cells, places the start markers and
     * resets enemies inside the zone.
     */
    private void placeSprites() {
        Vector endMarkers = new Vector<>();
        for (int i = world.actors.size() - 1; i >= 0; i--) {
            Troop troop = (Troop) world.actors.elementAt(i);
            Building state = troop.currentState();
            if (state.type != 4) {
                continue;
            }
            // Records the troop's anchor cell and value2 before clearing it; the end marker is
            // placed again at that same cell below.
            endMarkers.addElement(new int[]{troop.lastPos[0], troop.lastPos[1], state.value2});
            Building.clearAt(troop.lastPos, false);
        }
        for (int i = 0; i < endMarkers.size(); i++) {
            int[] entry = (int[]) endMarkers.elementAt(i);
            int[] cell = new int[]{entry[0], entry[1]};
            int typeOffset = Building.end.param;
            int levelOffset = Battle.currentLevel * 2;
            int paramOffset = entry[2] % 2;
            // Picks the end marker for the current zone: two params per zone, with the low bit of
            // value2 choosing one. With currentLevel 1 and value2 3 the result is end.param + 2 +
            // 1.
            int param = typeOffset + levelOffset + paramOffset;
            // An occupied cell is cleared first so placeAt starts from an empty cell.
            if (this.game.cells[cell[1]][cell[0]].getUnit() != null) {
                Building.clearAt(cell, false);
            }
            Building.placeAt(cell, param, 0, true, false);
        }
        for (int i = world.actors.size() - 1; i >= 0; i--) {
            Troop troop = (Troop) world.actors.elementAt(i);
            Building state = troop.currentState();
            PathNode[] members = troop.members;
            boolean inZone = false;
            // A troop is removed only when its state has flag 16 and at least one member is
            // strictly inside the zone. It is cleared through its first member's position.
            if (Bits.has(state.flags, 16)) {
                for (int k = 0; k < members.length; k++) {
                    if (insideZone(members[k].position[0], members[k].position[1])) {
                        inZone = true;
                        break;
                    }
                }
            }
            if (!inZone) {
                continue;
            }
            Building.clearAt(members[0].position, false);
        }
        int[][] bounds = zoneRects[Battle.currentLevel];

        int y;
        int x;
        // Walks the zone, border included, from row [1][1] up to [0][1].
        for (y = bounds[1][1]; y <= bounds[0][1]; y++) {
            for (x = bounds[0][0]; x <= bounds[1][0]; x++) {
                PathNode cell = game.cells[y][x];
                // Phase 12 cells are cancelled and set to 4 by direct assignment. Phase 5 cells
                // become 4 through setPhase only when strictly inside, so phase 5 on the border
                // stays.
                if (cell.phase == 12) {
                    cell.cancelMove(false);
                    cell.phase = 4;
                }
                if (cell.phase != 5) {
                    continue;
                }
                if (y >= bounds[1][1] + 1 && y <= bounds[0][1] - 1 && x >= bounds[0][0] + 1 && x <= bounds[1][0] - 1) {
                    cell.setPhase(4);
                }
            }
        }
        for (y = 0; y < mapHeight; y++) {
            for (x = 0; x < mapWidth; x++) {
                PathNode cell = this.game.cells[y][x];
                // kind -1 turns off the marker that drawAll draws for a cell.
                cell.kind = -1;
            }
        }
        // The start markers take x from the first recorded type-5 cell and y from row [0][1] of
        // the current zone. The second marker sits at x + 1, which must be inside the map.
        int stayValue = ((int[]) pendingEvents.elementAt(0))[2];
        x = ((int[]) pendingEvents.elementAt(0))[0];
        y = zoneRects[Battle.currentLevel][0][1];
        int[] spawnPoint = new int[]{x, y};
        int[] spawnPoint2 = new int[]{x + 1, y};
        int spawnType = Building.start.param;
        if (this.game.cells[spawnPoint[1]][spawnPoint[0]].getUnit() != null) {
            Building.clearAt(spawnPoint, false);
        }
        if (this.game.cells[spawnPoint2[1]][spawnPoint2[0]].getUnit() != null) {
            Building.clearAt(spawnPoint2, false);
        }
        Building.placeAt(spawnPoint, spawnType, 0, false, false);
        Building.placeAt(spawnPoint2, spawnType + 1, 0, false, false);
        game.cells[y][x].startStay(stayValue);
        game.cells[y][x + 1].startStay(stayValue + 1);
        if (game.enemies == null) {
            return;
        }
        for (int i = 0; i < game.enemies.size(); i++) {
            Unit enemy = (Unit) game.enemies.elementAt(i);
            if (enemy.removed) {
                continue;
            }
            // Inclusive test: unlike troop removal above, enemies on the zone border are reset
            // too.
            if (!insideZoneInclusive(enemy.tile[0], enemy.tile[1])) {
                continue;
            }
            // Reset enemies standing inside the zone
            enemy.reset();
        }
    }

    // ================================================================
    //  Visible cell range (used by drawAll and render)
    // ================================================================

    private void updateCorners() {
        Button canvas = Button.getInstance();
        // Half the screen size in map units: 480 px wide with tileSize 50 gives 240 * 100 / 50 =
        // 480. The halving comes first, so an odd width loses a pixel.
        int hw = canvas.getWidth() / 2 * 100 / game.display.tileSize;
        int hh = canvas.getHeight() / 2 * 100 / game.display.tileSize;
        corners[0][0] = (int) CameraView.cameraPos.x - hw;
        corners[0][1] = (int) CameraView.cameraPos.y + hh;
        corners[1][0] = (int) CameraView.cameraPos.x + hw;
        corners[1][1] = (int) CameraView.cameraPos.y + hh;
        corners[2][0] = (int) CameraView.cameraPos.x + hw;
        corners[2][1] = (int) CameraView.cameraPos.y - hh;
        corners[3][0] = (int) CameraView.cameraPos.x - hw;
        corners[3][1] = (int) CameraView.cameraPos.y - hh;
        for (int k = 0; k < corners.length; k++) {
            CameraView.tileToScreen(corners[k], cornersOut[k]);
        }
        // visibleRange is {first col, first row, last col, last row}; rows are walked from [1] down to
        // [3].
        visibleRange[0] = cornersOut[0][0];
        visibleRange[1] = cornersOut[1][1];
        visibleRange[2] = cornersOut[2][0];
        visibleRange[3] = cornersOut[3][1];
        // Extends the row range by one at the lower end.
        visibleRange[3]--;
    }

    // ================================================================
    //  Save / load
    // ================================================================

    /**
     * Loads the map from a binary input stream.
     */
    public final void loadState(InputStream stream) {
        // Runs before any cell data is replaced, so Building.clearAt sees the current cells rather
        // than the restored ones.
        for (int i = world.actors.size() - 1; i >= 0; i--) {
            Troop troop = (Troop) world.actors.elementAt(i);
            Building.clearAt(troop.lastPos, false);
        }
        for (int row = 0; row < game.cells.length; row++) {
            for (int col = 0; col < game.cells[0].length; col++) {
                PathNode cell = game.cells[row][col];
                // Phase 3 cells are reset before the read.
                if (cell.phase == 3) {
                    cell.reset();
                }

            }
        }
        // Reads the layout saveState writes. Row 0 comes first, and each cell is short turnCount,
        // short frame, short rotation, then int stayCount: 10 bytes per cell. Unlike the
        // level file, rows are not flipped, and the stream must hold the current map size.
        for (int row = 0; row < game.cells.length; row++) {
            for (int col = 0; col < game.cells[0].length; col++) {
                PathNode cell = game.cells[row][col];
                cell.turnCount = StreamUtil.readShort(stream);               // read game state.
                cell.frame = StreamUtil.readShort(stream);            // read game state.
                cell.rotation = StreamUtil.readShort(stream);             // read game state.
                cell.stayCount = StreamUtil.readInt(stream);                 // read game state.
            }
        }
        // Place buildings from the restored pieces
        int[] temp = new int[2];
        for (int row = 0; row < game.cells.length; row++) {
            for (int col = 0; col < game.cells[0].length; col++) {
                PathNode cell = game.cells[row][col];
                int code = cell.turnCount;
                if (code == -1) {
                    continue;
                }
                Piece piece = game.pieces[code];
                Building building = null;
                if (piece.typeIndex != -1) {
                    building = game.buildings[piece.typeIndex];
                }
                if (building == null) {
                    continue;
                }
                temp[0] = col;
                temp[1] = row;
                if (building.type == 3 || building.type == 1 || building.type == 8 || building.type == 9 || building.type == 4
                        || building.type == 2 || building.type == 13 || building.type == 12) {
                    // The saved rotation is passed here, where parseLevel passes 0.
                    Building.placeAt(temp, building.param, cell.rotation, false, false);
                } else if (building.type == 5) {
                    Building.placeAt(temp, building.param, 0, false, false);
                    cell.startStay(building.value2);
                    pendingEvents.addElement(new int[]{col, row, building.value2});
                } else if (building.type == 6 || building.type == 7 || building.type == 10) {
                    Building.clearAt(temp);
                    Building.placeAt(temp, building.param, false, true);
                } else if (building.type == 11) {
                    Building.placeAt(temp, building.param);
                }
            }
        }
        // Rebuild tile state and refresh zones
        resetTiles();
        computeZones();
        placeSprites();
    }

    /**
     * Saves the current map state to a binary output stream.
     */
    public final void saveState(OutputStream stream) throws IOException {
        for (int row = 0; row < game.cells.length; row++) {
            for (int col = 0; col < game.cells[0].length; col++) {
                PathNode cell = game.cells[row][col];
                int code = cell.turnCount;
                int frame = cell.frame;
                int rotation = cell.rotation;
                int mask = cell.stayCount;
                Troop unit = cell.getUnit();
                // A unit's anchor cell (lastPos) saves the unit's formation in the rotation
                // slot. The other cells it covers save as the blocked piece with frame 0.
                if (unit != null) {
                    if (unit.lastPos[0] == col && unit.lastPos[1] == row) {
                        rotation = unit.formation;
                    } else {
                        code = Building.blocked.pieceIndex;
                        frame = 0;
                    }
                }
                StreamUtil.writeShort(stream, (short) code);         // write game state.
                StreamUtil.writeShort(stream, (short) frame);         // write game state.
                StreamUtil.writeShort(stream, (short) rotation);         // write game state.
                // stayCount is cut to its low 16 bits and sign-extended before being written as an
                // int: 0x18001 is written as -32767.
                StreamUtil.writeInt(stream, (int) (short) mask);     // write game state.
            }
        }
    }

    // ================================================================
    //  Drawing
    // ================================================================

    /**
     * Redraws the flagged pieces whose sprites overlap the top, right,
     * bottom or left screen strips whose sizes are given in mask.
     */
    public final void render(int[] mask) {
        // render clamps the range to the map. drawAll does not, and draws off-map cells with a
        // placeholder tile.
        updateCorners();
        visibleRange[0] = GameState.clamp(visibleRange[0], 0, mapWidth - 1);
        visibleRange[2] = GameState.clamp(visibleRange[2], 0, mapWidth - 1);
        visibleRange[1] = GameState.clamp(visibleRange[1], 0, mapHeight - 1);
        visibleRange[3] = GameState.clamp(visibleRange[3], 0, mapHeight - 1);
        int bottom = GameForm.originY + GameForm.viewHeight;
        for (int row = visibleRange[1]; row >= visibleRange[3]; row--) {
            for (int col = visibleRange[0]; col <= visibleRange[2]; col++) {
                PathNode cell = game.cells[row][col];
                if (cell.turnCount == -1) {
                    continue;
                }
                Piece piece = game.pieces[cell.turnCount];
                // Only pieces with flag bit 1 are redrawn.
                if (!Bits.has(piece.flags, 1)) {
                    continue;
                }
                projPos[0] = tileScreenPos[row][col][0] + CameraView.centerX - (int) CameraView.cameraPos.x;
                // Screen y is taken from bottom, so a larger tile sy draws higher.
                projPos[1] = bottom - (tileScreenPos[row][col][1] + CameraView.centerY - (int) CameraView.cameraPos.y);
                OffscreenBuffer image = game.spriteBank.images[piece.row];
                int height = image.getHeight();
                int width = image.getWidth();
                boolean covered = false;
                if (mask[0] != 0) {
                    // The sprite box is bottom-aligned 29 px below projPos. mask[0..3] are the
                    // sizes of the top, right, bottom and left strips, where 0 means no strip.
                    boolean overlap = MathUtil.overlaps(projPos[0], projPos[1] + 29 - height, width, height, GameForm.originX, GameForm.originY, GameForm.viewWidth, mask[0], false);
                    if (overlap) {
                        covered = true;
                    }
                }
                if (mask[1] != 0 && !covered) {
                    boolean overlap = MathUtil.overlaps(projPos[0], projPos[1] + 29 - height, width, height, GameForm.viewWidth - mask[1], GameForm.originY, mask[1], GameForm.viewHeight, false);
                    if (overlap) {
                        covered = true;
                    }
                    overlap = MathUtil.overlaps(projPos[0], projPos[1] + 29 - height, width, height, GameForm.originX, GameForm.originY, mask[3], GameForm.viewHeight, false);
                    if (overlap) {
                        covered = true;
                    }
                }
                if (mask[2] != 0 && !covered) {
                    boolean overlap = MathUtil.overlaps(projPos[0], projPos[1] + 29 - height, width, height, GameForm.originX, GameForm.originY + GameForm.viewHeight - mask[2],
                            GameForm.viewWidth, mask[2], false);
                    if (overlap) {
                        covered = true;
                    }
                }
                if (mask[3] != 0 && !covered) {
                    boolean overlap = MathUtil.overlaps(projPos[0], projPos[1] + 29 - height, width, height, GameForm.originX, GameForm.originY, mask[3], GameForm.viewHeight, false);
                    if (overlap) {
                        covered = true;
                    }
                }
                if (!covered) {
                    continue;
                }
                // Reached only when the sprite overlaps at least one strip.
                game.drawSprite(3, 0, projPos[1], piece.row,
                        piece.sprite, cell.frame, projPos[0], projPos[1], 0);
                if (Bits.has(cell.stayCount, 1) && showMarkers == 1) {
                    game.drawSprite(6, 0, projPos[1], 16, 36,
                            0, projPos[0], projPos[1], 0);
                }
                if (Bits.has(cell.stayCount, 2) && bonusFlag == 1) {
                    game.drawSprite(6, 0, projPos[1], 16, 36,
                            0, projPos[0], projPos[1], 0);
                }
            }
        }
    }

    /**
     * Used to determine if the passed cell is within the bounds of the map grid
     */
    public final boolean isInside(int x, int y) {
        if (x < 0 || x >= game.cells[0].length || y < 0 || y >= game.cells.length) {
            return false;
        }
        return true;
    }

    /**
     * Draws all visible cells, units and markers; cells outside the map
     * are drawn with a placeholder tile.
     */
    public final void drawAll() {
        updateCorners();
        int bottom = CameraView.viewTop + CameraView.viewBottom;
        for (int row = visibleRange[1]; row >= visibleRange[3]; row--) {
            for (int col = visibleRange[0]; col <= visibleRange[2]; col++) {
                // Off-map cells in the visible range get the placeholder tile when they overlap
                // the view.
                if (col < 0 || col > mapWidth - 1 || row < 0 || row > mapHeight - 1) {
                    screenPos[0] = row * 60 / 2 + col * 60 / 2;
                    screenPos[1] = row * 30 / 2 - col * 30 / 2;
                    screenPos[1] += 15;
                    projPos[0] = screenPos[0] + CameraView.centerX - (int) CameraView.cameraPos.x;
                    projPos[1] = bottom - (screenPos[1] + CameraView.centerY - (int) CameraView.cameraPos.y);
                    if (MathUtil.overlaps(projPos[0], projPos[1], 60, 29, GameForm.originX, GameForm.originY, GameForm.viewWidth, GameForm.viewHeight, false)) {
                        int depth = projPos[1] - 50;
                        game.drawSprite(3, 0, depth,
                                60, Piece.instance.sprite, 0, projPos[0], projPos[1], 0);
                    }
                    continue;
                }
                PathNode cell = game.cells[row][col];
                if (cell.turnCount == -1) {
                    continue;
                }
                Piece piece = game.pieces[cell.turnCount];
                projPos[0] = tileScreenPos[row][col][0] + CameraView.centerX - (int) CameraView.cameraPos.x;
                projPos[1] = bottom - (tileScreenPos[row][col][1] + CameraView.centerY - (int) CameraView.cameraPos.y);
                // Cells with a border frame (borderFrame) or a marker (kind) use a fixed 60 px test
                // box. Other cells use their sprite's height, and pieces with row -1 use the
                // height of the animation frame chosen by cell.frame.
                if (piece.row != -1) {
                    OffscreenBuffer image = game.spriteBank.images[piece.row];
                    if (cell.borderFrame != -1) {
                        if (!MathUtil.overlaps(projPos[0], projPos[1] + 29 - 60, 60, 60, GameForm.originX, GameForm.originY, GameForm.viewWidth, GameForm.viewHeight, false)) {
                            continue;
                        }
                    } else if (cell.kind != -1) {
                        if (!MathUtil.overlaps(projPos[0], projPos[1] + 29 - 60, 60, 60, GameForm.originX, GameForm.originY, GameForm.viewWidth, GameForm.viewHeight, false)) {
                            continue;
                        }
                    } else {
                        if (!MathUtil.overlaps(projPos[0], projPos[1] + 29 - image.getHeight(), 60, image.getHeight(), GameForm.originX, GameForm.originY, GameForm.viewWidth, GameForm.viewHeight, false)) {
                            continue;
                        }
                    }
                } else {
                    int[] frame = game.spriteBank.animations[piece.sprite].frameAt(cell.frame, 0);

                    OffscreenBuffer image = game.spriteBank.images[frame[1]];
                    if (!MathUtil.overlaps(projPos[0], projPos[1] + 29 - image.getHeight(), 60, image.getHeight(), GameForm.originX, GameForm.originY, GameForm.viewWidth, GameForm.viewHeight, false)) {
                        continue;
                    }
                }
                // Pieces with flag bit 1 sort 50 px higher; others sort 15 px lower. piece.frame
                // then shifts both.
                int depth = Bits.has(piece.flags, 1) ? projPos[1] - 50 : projPos[1] + 15;

                depth += piece.frame;
                Troop unit = cell.getUnit();
                // Units not in mode 0 are drawn as the plain piece; mode 0 units get the stage
                // sprite and label.
                if (unit == null || unit.mode != 0) {
                    game.drawSprite(3, 0, depth, piece.row, piece.sprite, cell.frame, projPos[0], projPos[1], 0);
                } else {
                    Building state = unit.currentState();
                    int stage = 0;
                    // Stage splits the unit's timer into thirds of nextTick. With nextTick 90,
                    // timer 0..29 is stage 0, 30..59 is stage 1 and 60 on is stage 2. nextTick 1
                    // always gives stage 2.
                    if (unit.timer < unit.nextTick / 3) {
                        stage = 0;
                    } else if (unit.timer < unit.nextTick * 2 / 3) {
                        stage = 1;
                    } else {
                        stage = 2;
                    }
                    if (unit.nextTick == 1) {
                        stage = 2;
                    }
                    game.drawSprite(6, 0, depth, 46 + stage,
                            53 + stage, 0, projPos[0], projPos[1], 0);
                    int baseX = projPos[0];
                    int baseY = projPos[1];
                    int labelDepth = depth + 1;
                    int[] position = cell.position;

                    // The label is skipped only for a mode-2 state on a cell other than the unit's
                    // anchor, so a mode-2 unit covering several cells shows one label.
                    if (state.mode != 2 || (unit.lastPos[0] == position[0] && unit.lastPos[1] == position[1])) {
                        int blinkFrame = 0;
                        // Blink cycle of 23 ticks: frame 2 for 0..5, 1 for 6..7, 0 for 8..21, 1
                        // for 22.
                        int cycle = world.colorIndex % 23;
                        if (cycle < 6) {
                            blinkFrame = 2;
                        } else if (cycle < 8) {
                            blinkFrame = 1;
                        } else if (cycle < 22) {
                            blinkFrame = 0;
                        } else if (cycle < 23) {
                            blinkFrame = 1;
                        }

                        // In the last 30 ticks before nextTick the label stays on frame 0, before
                        // the stage offset.
                        if (unit.timer >= unit.nextTick - 30) {
                            blinkFrame = 0;
                        }
                        if (stage == 1) {
                            // Stage 1 uses the second set of three frames, 3..5. labelOffsets is
                            // indexed by stage, so stage must stay within 0..2.
                            blinkFrame += 3;
                        }
                        game.drawSprite(6, 0, labelDepth, 122,
                                86, blinkFrame, baseX + labelOffsets[stage][0], baseY + labelOffsets[stage][1], 0);
                    }
                }
                if (cell.borderFrame != -1) {
                    // The border frame icon is drawn 60 above the cell depth, from the icon set of
                    // the current zone.
                    game.drawSprite(6, 0, depth + 60, 64, Battle.currentLevel + 63, PathNode.iconIds[cell.borderFrame], projPos[0]
                            + PathNode.iconOffsets[cell.borderFrame][0], projPos[1] + PathNode.iconOffsets[cell.borderFrame][1], 0);
                }
                if (cell.kind != -1) {
                    // Kinds share frames in pairs: kinds 4 and 5 both use frame 2.
                    int markerFrame = cell.kind / 2;
                    int markerDepth = projPos[1] + PathNode.markerOffsets[cell.kind][1];
                    game.drawSprite(6, 0, markerDepth,
                            5, 26, markerFrame, projPos[0] + PathNode.markerOffsets[cell.kind][0], projPos[1] + PathNode.markerOffsets[cell.kind][1], 0);
                }
                if (Bits.has(cell.stayCount, 1)) {
                    if (showMarkers == 1) {
                        game.drawSprite(6, 0, projPos[1], 16, 36,
                                0, projPos[0], projPos[1], 0);
                        if (overlayMode != 0) {
                            for (int k = 0; k < 4; k++) {
                                int dx = MathUtil.crossOffsets[k][0] + col * 2;
                                int dy = MathUtil.crossOffsets[k][1] + (row * 2 + 1);
                                int value = tileDanger[dy][dx];
                                if (overlayMode == 2) {
                                    value = tileDangerAlt[dy][dx];
                                }
                                // Values are clamped to 0..100. Value 0 gives red 0 and 255 in the
                                // third channel; value 100 gives the reverse.
                                int red = MathUtil.mapRange(value, 0, 100, 0, 255, true);
                                int blue = MathUtil.mapRange(value, 0, 100, 255, 0, true);
                                game.drawSprite(16, GraphicsCanvas.rgb(red, 0, blue),
                                        projPos[1], 0, 0, 0, projPos[0] + cornerOffsets[k][0], projPos[1] + cornerOffsets[k][1], 0);
                            }
                        }
                    }
                } else if (Bits.has(cell.stayCount, 2) && bonusFlag == 1) {
                    game.drawSprite(6, 0, projPos[1], 16, 36,
                            0, projPos[0], projPos[1], 0);
                    if (overlayMode != 0) {
                        for (int k = 0; k < 4; k++) {
                            int dx = MathUtil.crossOffsets[k][0] + col * 2;
                            int dy = MathUtil.crossOffsets[k][1] + (row * 2 + 1);
                            int value = tileDanger[dy][dx];
                            if (overlayMode == 2) {
                                value = tileDangerAlt[dy][dx];
                            }
                            int red = MathUtil.mapRange(value, 0, 100, 0, 255, true);
                            int blue = MathUtil.mapRange(value, 0, 100, 255, 0, true);
                            game.drawSprite(16, GraphicsCanvas.rgb(red, 0, blue),
                                    projPos[1], 0, 0, 0, projPos[0] + cornerOffsets[k][0], projPos[1] + cornerOffsets[k][1], 0);
                        }
                    }
                }
            }
        }
        // Second pass over the whole map, not only the visible range. Each sprite is tested
        // against the view before drawing.
        for (int row = mapHeight - 1; row >= 0; row--) {
            for (int col = 0; col < mapWidth; col++) {
                PathNode cell = game.cells[row][col];
                int depth;
                int offsetX;
                // reachable cells get layer-7 sprite 0 at (+14, +21).
                if (cell.reachable) {
                    CameraView.screenToTile(tileScreenPos[row][col], projPos);
                    if (cell.turnCount == -1) {
                        continue;
                    }
                    Piece piece = game.pieces[cell.turnCount];
                    OffscreenBuffer image = game.spriteBank.images[piece.row];
                    if (MathUtil.overlaps(projPos[0] + 14, projPos[1] + 29
                            - image.getHeight() + 21, image.getWidth(), image.getHeight(), GameForm.originX, GameForm.originY, GameForm.viewWidth, GameForm.viewHeight, false)) {
                        depth = projPos[1] - 10;
                        offsetX = 14;
                        game.drawSprite(7, 0, depth, 0,
                                0, 0, projPos[0] + offsetX, projPos[1] + 21, 0);
                    }
                    continue;
                }
                // selected cells get sprite 155 at (+20, +19).
                if (!cell.selected) {
                    continue;
                }
                CameraView.screenToTile(tileScreenPos[row][col], projPos);
                if (cell.turnCount == -1) {
                    continue;
                }
                Piece piece = game.pieces[cell.turnCount];
                OffscreenBuffer image = game.spriteBank.images[piece.row];
                if (!MathUtil.overlaps(projPos[0] + 14, projPos[1] + 29 - image.getHeight() + 21, image.getWidth(),
                        image.getHeight(), GameForm.originX, GameForm.originY, GameForm.viewWidth, GameForm.viewHeight, false)) {
                    continue;
                }
                depth = projPos[1] - 10;
                offsetX = 20;
                game.drawSprite(7, 0, depth, 155,
                        0, 0, projPos[0] + offsetX, projPos[1] + 19, 0);
            }
        }
    }

    public final boolean isTileVisible(int[] coord) {
        return isInBounds(coord);
    }

    public final boolean isTileVisibleAt(int x, int y) {
        return isInside(x, y);
    }

    public final void invalidateAll() {
        drawAll();
    }

    public final void invalidateEdges(int[] mask) {
        render(mask);
    }

    /**
     * Used to determine if the passed cell is within the bounds of the map grid
     */
    public final boolean isInBounds(int[] coord) {
        if (coord[0] >= 0 && coord[0] < game.cells[0].length) {
            if (coord[1] >= 0 && coord[1] < game.cells.length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets each cell's piece from its phase: blocked for phases 4, 5 and 7,
     * open for phase 11, otherwise the piece of the cell's building.
     */
    public final void resetTiles() {
        for (int y = 0; y < game.cells.length; y++) {
            for (int x = 0; x < game.cells[y].length; x++) {
                PathNode cell = game.cells[y][x];
                cell.borderFrame = -1;
                // Phases 4, 5 and 7 show the blocked piece with frame 0, and phase 11 shows
                // the open piece. Other phases keep their frame and take their building's
                // piece.
                if (cell.phase != 4 && cell.phase != 5 && cell.phase != 7) {
                    if (cell.phase == 11) {
                        cell.frame = 0;
                        cell.turnCount = Building.open.pieceIndex;
                        continue;
                    }
                    cell.turnCount = game.buildings[cell.cellIndex].pieceIndex;
                    continue;
                }
                cell.frame = 0;
                cell.turnCount = Building.blocked.pieceIndex;
            }
        }

    }

    /**
     * Restores tile frames, picks frames for connected type-6 buildings,
     * marks the border of the current zone and flags the cells that get
     * the extra decorations drawn in drawAll.
     */
    public final void computeZones() {
        GameState game = GameState.getInstance();
        int width = game.cells[0].length;
        int height = game.cells.length;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                PathNode cell = game.cells[y][x];

                cell.neighbourMask = 0;
                cell.borderFrame = -1;
                // Undoes the zeroing of frame by resetTiles for phases 4 and 5, using the
                // values saved at load.
                if (cell.phase == 4 || cell.phase == 5) {
                    cell.frame = loadedFrames[y][x];
                }
                if (cell.phase == 3 || cell.phase == 5) {
                    Building building = game.buildings[cell.cellIndex];
                    if (building.type == 6) {
                        // Builds a bitmask of same-param neighbours, one bit per ringOffsets
                        // entry. tileMaskTable has 16 entries, so this assumes four ring offsets.
                        // Off-map neighbours count as set. Bits 0 and 2 give mask 5 and frame
                        // tileMaskTable[5] = 11.
                        for (int bit = 0; bit < MathUtil.ringOffsets.length; bit++) {
                            if (hasTileType(x + MathUtil.ringOffsets[bit][0],
                                    y + MathUtil.ringOffsets[bit][1], building.param)) {
                                cell.neighbourMask |= 1 << bit;
                            }
                        }
                        cell.frame = tileMaskTable[cell.neighbourMask];
                    }
                }
            }
        }
        int lvl = Battle.currentLevel;
        int x0 = zoneRects[lvl][0][0];
        int y0 = zoneRects[lvl][0][1];
        int x1 = zoneRects[lvl][1][0];
        int y1 = zoneRects[lvl][1][1];

        int i;

        // Rows y0 and y1 get frame 1 and columns x0 and x1 get frame 0, but only on phase 4 or 5
        // cells.
        for (i = x0; i <= x1; i++) {
            if (game.cells[y0][i].phase == 4 || game.cells[y0][i].phase == 5) {
                game.cells[y0][i].startBorder(1);
            }
            if (game.cells[y1][i].phase == 4 || game.cells[y1][i].phase == 5) {
                game.cells[y1][i].startBorder(1);
            }
        }
        for (i = y0; i >= y1; i--) {
            if (game.cells[i][x0].phase == 4 || game.cells[i][x0].phase == 5) {
                game.cells[i][x0].startBorder(0);
            }
            if (game.cells[i][x1].phase == 4 || game.cells[i][x1].phase == 5) {
                game.cells[i][x1].startBorder(0);
            }
        }
        // Corners are set last and without a phase check, overwriting the edge frames from the
        // loops above: (x0,y0)=4, (x1,y0)=2, (x0,y1)=3, (x1,y1)=5.
        game.cells[y0][x0].startBorder(4);
        game.cells[y0][x1].startBorder(2);
        game.cells[y1][x0].startBorder(3);
        game.cells[y1][x1].startBorder(5);

        // Marks type-6 walls whose neighbours at crossOffsets[1..] all share the wall's param;
        // index 0 is not tested. Row 0 and the last column are not visited, so those cells keep
        // their previous reachable value.
        for (int y = game.cells.length - 1; y > 0; y--) {
            for (int x = 0; x < game.cells[0].length - 1; x++) {
                PathNode cell = game.cells[y][x];

                cell.reachable = false;
                Building building = cell.getCellAt(3);
                if (building == null || building.type != 6) {
                    continue;
                }
                boolean connected;
                int k;

                for (connected = true, k = 1; k < MathUtil.crossOffsets.length; k++) {
                    if (hasTileType(x + MathUtil.crossOffsets[k][0],
                            y + MathUtil.crossOffsets[k][1], building.param)) {
                        continue;
                    }
                    connected = false;
                    break;
                }
                if (connected) {
                    cell.reachable = true;
                }
            }
        }
        for (int y = 0; y < game.cells.length; y++) {
            // Only the first and last rows are checked. A wall there is selected when the cell to
            // its right has the same param. The last column is skipped.
            if (y != 0 && y != game.cells.length - 1) {
                continue;
            }
            for (int x = 0; x < game.cells[0].length - 1; x++) {
                PathNode cell = game.cells[y][x];

                cell.selected = false;
                Building building = cell.getCellAt(3);
                if (building == null || building.type != 6) {
                    continue;
                }
                if (hasTileType(x + 1, y + 0, building.param)) {
                    cell.selected = true;
                }
            }
        }
        // Marks the display dirty so the changed frames get redrawn.
        game.display.markDirty();
    }

    /**
     * Rebuilds the two half-cell grids from the units' positions.
     * {@code tileDanger}: weights added around allies, scaled around enemies.
     * {@code tileDangerAlt}: weights added around enemies, scaled around allies.
     * Both are zeroed where cells have move type 0 or 3.
     */
    public final void updateDangerMaps() {
        // Clear both maps to zero.

        for (int iy = 0; iy < tileDanger.length; iy++) {
            for (int jx = 0; jx < tileDanger[iy].length; jx++) {
                tileDanger[iy][jx] = 0;
                tileDangerAlt[iy][jx] = 0;
            }
        }

        int ix;

        // Allies add weights to the first map.
        for (ix = 0; ix < game.allies.size(); ix++) {
            Unit unit = (Unit) game.allies.elementAt(ix);
            if (Unit.isActive(unit)) {
                addValues(tileDanger, unit.halfTile[0], unit.halfTile[1], dangerWeights, MathUtil.valueOffsets);
            }
        }
        // Enemies scale the first map.
        for (ix = 0; ix < game.enemies.size(); ix++) {
            Unit unit = (Unit) game.enemies.elementAt(ix);
            if (Unit.isActive(unit)) {
                applyFactors(tileDanger, unit.halfTile[0], unit.halfTile[1], dangerFactors, MathUtil.factorOffsets);
            }
        }
        // Enemies add weights to the second map.
        for (ix = 0; ix < game.enemies.size(); ix++) {
            Unit unit = (Unit) game.enemies.elementAt(ix);
            if (Unit.isActive(unit)) {
                addValues(tileDangerAlt, unit.halfTile[0], unit.halfTile[1], dangerWeights, MathUtil.valueOffsets);
            }
        }
        // Allies scale the second map.
        for (ix = 0; ix < game.allies.size(); ix++) {
            Unit unit = (Unit) game.allies.elementAt(ix);
            if (Unit.isActive(unit)) {
                applyFactors(tileDangerAlt, unit.halfTile[0], unit.halfTile[1], dangerFactors, MathUtil.factorOffsets);
            }
        }
        // Zero out entries for cells with move type 0 or 3.
        for (int iy = 0; iy < mapHeight; iy++) {
            for (int jx = 0; jx < mapWidth; jx++) {
                PathNode cell = game.cells[iy][jx];
                if (cell.moveType == 3 || cell.moveType == 0) {
                    tileDanger[iy * 2][jx * 2] = 0;
                    tileDanger[iy * 2][jx * 2 + 1] = 0;
                    tileDanger[iy * 2 + 1][jx * 2] = 0;
                    tileDanger[iy * 2 + 1][jx * 2 + 1] = 0;
                    tileDangerAlt[iy * 2][jx * 2] = 0;
                    tileDangerAlt[iy * 2][jx * 2 + 1] = 0;
                    tileDangerAlt[iy * 2 + 1][jx * 2] = 0;
                    tileDangerAlt[iy * 2 + 1][jx * 2 + 1] = 0;
                }
            }
        }
    }
}
