/*
 * Keeps one camera whose static points (camera, previous camera, target) are used both by the
 * projection helpers and by the per-frame movement. Each update saves the previous position, then
 * moves the target with direction keys, edge touches or pointer motion, follows a selected unit,
 * or glides toward a drag target. It then clamps the result and recomputes the tile under the
 * target. pickAt and drawSelection read that tile and the unit lists in GameState. load and save
 * stream the three points in one fixed order.
 */
package game;

import app.village.FrameLimiter;
import app.village.GameForm;
import touch.Button;
import core.GameState;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.util.Bits;
import ralrarex.android.util.DataIO;
import ralrarex.android.math.vector.Point;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.ViewHost;
import model.TroopState;

/**
 * Owns camera movement, unit finding, drag scrolling, and viewport-to-world coordinate conversion.
 */
public final class CameraView {
	/**
	 * Once idleFrames reaches this many ticks, picking, the selection highlight and the cursor are
	 * skipped; update counts up to it and stops there.
	 */
	private static final int IDLE_LIMIT = 80;
	/**
	 * Static, so reset and load replace the objects every static helper sees; a reference kept
	 * from before keeps the old point.
	 */
	public static Point cameraPos;
	/**
	 * Copied from cameraPos at the start of each update, so it holds the previous frame's camera
	 * position.
	 */
	public static Point prevCameraPos;
	/**
	 * Point the keys, pointer and glide move; pickAt runs at its coordinates and the camera
	 * follows it.
	 */
	public static Point targetPos;
	private static Point isoPos;
	private static int[] highlightScreen;
	/**
	 * Integer copy of targetPos taken at the end of update and projected into isoPos.
	 */
	public static int[] gridPos;
	/**
	 * Tile under targetPos, refreshed at the end of each update; game.tiles is indexed with it as
	 * [1][0].
	 */
	public static int[] tileIndex;
	private static Point spareIso;
	/**
	 * Screen point that mode 2 glides targetPos toward.
	 */
	public static int[] dragTarget;
	/** The same objects as cameraPos, targetPos, tileIndex and dragTarget (set in reset and load). */
	public static Point position;
	public static Point target;
	public static int[] cursorTile;
	public static int[] tapPoint;
	/** The camera position the map buffer was last drawn at. */
	public static Point drawnPosition = new Point();
	/** Screen point the camera pans to. */
	public static int[] focusPoint = new int[2];
	private static CameraView instance;
	private static boolean clampEnabled = true;
	public static int centerX = 0;
	public static int centerY = 0;
	private static int viewLeft = 0;
	public static int viewTop = 0;
	private static int viewRight = 0;
	public static int viewBottom = 0;
	/**
	 * Scratch buffers for the static conversions; each call overwrites them, so results must be
	 * copied out before the next call.
	 */
	private static int[] tmpIsoPos = new int[2];
	private static Point tmpIso = new Point();
	private static int[] tmpScreen = new int[2];
	/**
	 * 0 scrolls and picks, 1 follows selectedUnit, 2 glides to dragTarget; any other value only
	 * refreshes the tile and battle state in update.
	 */
	public int mode;
	public Unit selectedUnit;
	public Unit selectedItem;
	public Troop selectedFacility;
	public Quest selectedQuest;
	public Unit previousUnit;
	public Unit previousItem;
	public Troop previousFacility;
	public Quest previousQuest;
	/**
	 * reset makes velocity the same Point, and mode 2 writes its step into game.camera's
	 * cameraOffset.
	 */
	public Point cameraOffset;
	public Point velocity;
	/** No finger is on the map. */
	public boolean touchIdle = true;
	private long frameDelta;
	private Point[] scrollZones;
	private long lastFrameTime;
	private Point tmpWorld;
	private final int[] shakeOffsets = { 0, 5, 0, -5 };
	/**
	 * Frame time divided by 50 ms, passed through GameState.clampScale; a 50 ms frame gives 1.0
	 * before that clamp.
	 */
	private float frameScale = 1.0F;
	private int scrollSpeed = 12;
	private Point scratch1 = new Point();
	private Point scratch2 = new Point();
	private Point scratch3 = new Point();
	private Point scratch4 = new Point();
	private Point scratch5 = new Point();
	private Point scratch6 = new Point();
	// Scratch screen coordinate used while following a unit.
	private int[] tmpGrid = new int[2];
	/**
	 * Updates a unit or item has stayed selected in mode 0; at 100 both are dropped.
	 */
	public int selectionTicks;
	public boolean enabled = true;
	/**
	 * Consecutive frames with movement, reset to 0 when no key or edge moves the target.
	 */
	private int scrollFrames = 0;
	/**
	 * [0][0] is the minimum x, [1][0] the maximum x, [1][1] the minimum y and [0][1] the maximum
	 * y; clampCamera insets each by 120.
	 */
	private int[][] cameraBounds = { {0, 420}, {1380, -330} };
	// Ticks since the last arrow key press, capped at 80.
	public int idleFrames;
	private GameState game;
	private ViewHost input;
	private Battle battle;

	/**
	 * The other singletons are fetched before reset, which allocates the shared points the rest of
	 * the class reads.
	 */
	private CameraView() {
		this.game = GameState.getInstance();
		this.input = ViewHost.getInstance();
		this.battle = Battle.getInstance();
		this.reset();
	}

	public static CameraView getInstance() {
		if (instance == null) {
			instance = new CameraView();
		}

		return instance;
	}

	/**
	 * Integer division sets the center: left 0 and right 241 give centerX 120. The conversions
	 * read these values, so this must run before them.
	 */
	public static void setViewport(int left, int top, int right, int bottom) {
		centerX = (left + right) / 2;
		centerY = (top + bottom) / 2;
		viewLeft = left;
		viewTop = top;
		viewRight = right;
		viewBottom = bottom;
	}

	/**
	 * Shifts the point so the camera sits at the viewport center, then mirrors y: with viewTop 0,
	 * viewBottom 320, centerY 160, camera y 100 and screenY 40, worldY is 100 and out[1] is 220.
	 */
	public static void screenToWorld(int screenX, int screenY, int[] out) {
		int worldX = centerX + screenX - (int)cameraPos.x;
		int worldY = centerY + screenY - (int)cameraPos.y;
		int mirroredY = viewTop + viewBottom - worldY;
		out[0] = worldX;
		out[1] = mirroredY;
	}

	/**
	 * Reads in the order save writes and re-links position and target; cursorTile and tapPoint
	 * keep the buffers reset made.
	 */
	public static void load(InputStream input) {
		cameraPos = DataIO.readPoint(input);
		prevCameraPos = DataIO.readPoint(input);
		targetPos = DataIO.readPoint(input);
		position = cameraPos;
		target = targetPos;
	}

	/**
	 * The order must match load: camera, previous camera, target.
	 */
	public static void save(OutputStream output) throws IOException {
		DataIO.writePoint(output, cameraPos);
		DataIO.writePoint(output, prevCameraPos);
		DataIO.writePoint(output, targetPos);
	}

	/**
	 * Truncates x and y to integers and projects them to the ground through the shared tmpIsoPos
	 * buffer.
	 */
	public static void snapToIso(Point src, Point dst) {
		tmpIsoPos[0] = (int)src.x;
		tmpIsoPos[1] = (int)src.y;
		screenToIso(tmpIsoPos, dst);
	}

	/**
	 * Screen x sums terms from x and z; screen y sums a term from x with a negative target range,
	 * a term from z, and the truncated elevation.
	 */
	public static void isoToScreen(Point isoPos, int[] out) {
		// X/Z combine into the horizontal iso axis, elevation (Y) lifts on-screen y.
		float screenX = MathUtil.remap(isoPos.x, 0.0F, 100.0F, 0.0F, 30.0F, false) + MathUtil.remap(isoPos.z, 0.0F, 100.0F, 0.0F, 30.0F, false);
		float lift = MathUtil.remap(isoPos.z, 0.0F, 100.0F, 0.0F, 15.0F, false);
		float screenY = MathUtil.remap(isoPos.x, 0.0F, 100.0F, 0.0F, -15.0F, false) + lift + (int)isoPos.y;
		out[0] = (int)screenX;
		out[1] = (int)screenY;
	}

	/**
	 * Output y is always 0; x and z come from the screen point combined as x - 2z and z + x/2
	 * before remapping.
	 */
	public static void screenToIso(int[] screenPos, Point isoPos) {
		float x = screenPos[0];
		float z = screenPos[1];
		// Inverts the projection of isoToScreen on the ground plane (y = 0).
		float wx = MathUtil.remap(x - z * 60.0F / 30.0F, 0.0F, 60.0F, 0.0F, 100.0F, false);
		float wz = MathUtil.remap(z + x * 30.0F / 60.0F, 0.0F, 30.0F, 0.0F, 100.0F, false);
		isoPos.x = wx;
		isoPos.y = 0.0F;
		isoPos.z = wz;
	}

	/**
	 * Same arithmetic as screenToWorld: offset by camera against the viewport center, then mirror
	 * y between viewTop and viewBottom.
	 */
	public static void screenToTile(int[] screenPos, int[] out) {
		int worldSX = screenPos[0] + centerX - (int)cameraPos.x;
		int worldSY = screenPos[1] + centerY - (int)cameraPos.y;
		int mappedY = viewTop + viewBottom - worldSY;
		out[0] = worldSX;
		out[1] = mappedY;
	}

	/**
	 * The cast truncates toward zero, so x -50 and x 50 both give tile 0.
	 */
	public static void isoToTile(Point isoPos, int[] tile) {
		tile[0] = (int)(isoPos.x / 100.0F);
		tile[1] = (int)(isoPos.z / 100.0F);
	}

	/**
	 * Only x and z are written, at 100 units per tile; out.y is left unchanged.
	 */
	public static void tileToIso(int[] tileCoord, Point out) {
		out.x = (float)tileCoord[0] * 100.0F;
		out.z = (float)tileCoord[1] * 100.0F;
	}

	/**
	 * Treats tile as a screen point, projects it to the ground and divides by 100, overwriting the
	 * shared tmpIso.
	 */
	public static void tileToScreen(int[] tile, int[] out) {
		screenToIso(tile, tmpIso);
		isoToTile(tmpIso, out);
	}

	/**
	 * Like isoToTile but at 50 units per cell, so one tile spans two cells on each axis.
	 */
	public static void isoToHalfTile(Point isoPos, int[] half) {
		half[0] = (int)(isoPos.x / 50.0F);
		half[1] = (int)(isoPos.z / 50.0F);
	}

	/**
	 * Projects to screen, then applies the camera and viewport offset of screenToTile, using the
	 * shared tmpScreen.
	 */
	public static void isoToTileIndex(Point isoPos, int[] out) {
		isoToScreen(isoPos, tmpScreen);
		screenToTile(tmpScreen, out);
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void setState(int mode) {
		setMode(mode);
	}

	public final void refresh() {
		update();
	}

	public final void draw(GraphicsCanvas g) {
		drawSelection(g);
	}

	public final void drawOverlay(GraphicsCanvas g) {
		drawCursor(g);
	}

	/** The camera was moved from outside: the cursor and picking come back. */
	public final void onCameraMoved() {
		this.enabled = true;
		this.idleFrames = 0;
	}

	/** Screen space to view, like screenToTile. */
	public static void toScreen(int[] screenPos, int[] out) {
		screenToTile(screenPos, out);
	}

	/** Ground position to screen space, like isoToScreen. */
	public static void toScreen(Point isoPos, int[] out) {
		isoToScreen(isoPos, out);
	}

	/** Screen space to tile indexes, like tileToScreen. */
	public static void toTile(int[] screenPos, int[] tile) {
		tileToScreen(screenPos, tile);
	}

	/**
	 * Gathers units whose screen box overlaps a 20 by 18 box at (x, y), sorts them by distance,
	 * and selects the nearest as unit (mode 0) or item (mode 1). Without a hit it tries the troop
	 * on tileIndex, then quests on that tile. x and y are used only for the box test. selectedUnit
	 * and selectedItem are not cleared, so an earlier pick survives a miss.
	 */
	public final void pickAt(int x, int y) {
		if (this.idleFrames >= IDLE_LIMIT) return;
		if (FrameLimiter.getInstance().getCurrentScene().getId() != 9 || game.gameForm.gameMode != 0 && game.gameForm.gameMode != 6) return;
		// Cleared on every pick, so at most one of facility and quest is set afterward.
		selectedFacility = null;
		selectedQuest = null;

		if (hitCandidates.size() > 0) {
			hitCandidates.removeAllElements();
		}

		Unit candidate;
		int candidateX;
		int candidateY;

		for(int i = 0; i < game.units.size(); ++i) {
			candidate = (Unit)game.units.elementAt(i);
			// Units with bit 1 set in flags are skipped; otherUnits get no such check.
			if (!Bits.isSet(candidate.flags, 1)) {
				if (MathUtil.rectsOverlap(x - 10, y + 9, 20, 18, candidate.screenPos[0] - 7, candidate.screenPos[1] + 28, 14, 28, true)) {
					candidateX = candidate.screenPos[0];
					candidateY = candidate.screenPos[1] + 14;
					// Tap (100, 50) and a unit at (103, 32) give center (103, 46) and distance 5.
					candidate.distance = (float)Math.sqrt((x - candidateX) * (x - candidateX) + (y - candidateY) * (y - candidateY));
					hitCandidates.addElement(candidate);
				}
			}
		}

		for(int i = 0; i < game.otherUnits.size(); ++i) {
			candidate = (Unit)game.otherUnits.elementAt(i);
			if (MathUtil.rectsOverlap(x - 10, y + 9, 20, 18, candidate.screenPos[0] - 7, candidate.screenPos[1] + 28, 14, 28, true)) {
				candidateX = candidate.screenPos[0];
				candidateY = candidate.screenPos[1] + 14;
				candidate.distance = (float)Math.sqrt((x - candidateX) * (x - candidateX) + (y - candidateY) * (y - candidateY));
				hitCandidates.addElement(candidate);
			}
		}

		// Each pass moves the smallest remaining distance into slot i, so element 0 ends up the
		// nearest.
		for(int i = 0; i < hitCandidates.size() - 1; ++i) {
			for(int j = hitCandidates.size() - 1; j > i; --j) {
				Unit disState = (Unit)hitCandidates.elementAt(i);
				Unit disStateB = (Unit)hitCandidates.elementAt(j);
				if (disStateB.distance < disState.distance) {
					hitCandidates.setElementAt(disStateB, i);
					hitCandidates.setElementAt(disState, j);
				}
			}
		}

		boolean hasCandidate = false;
		if (hitCandidates.size() > 0) {
			Unit front = (Unit)hitCandidates.elementAt(0);
			// A nearest unit with another mode sets nothing, yet still counts as a hit and skips
			// the tile and quest checks.
			if (front.mode == 0) {
				selectedUnit = front;
			} else if (front.mode == 1) {
				selectedItem = front;
			}
			hasCandidate = true;
		}

		Troop troop;
		TroopState state;
		Quest quest;
		// Bounds are checked before game.tiles is indexed row first.
		if (!hasCandidate && GameMap.inBounds(tileIndex[0], tileIndex[1])) {
			troop = game.tiles[tileIndex[1]][tileIndex[0]].getTroop();
			if (troop != null) {
				state = troop.currentState();
				if (state.type == 3 || state.type == 9 || state.type == 2 || state.type == 12 || state.type == 13) {
					selectedFacility = troop;
					hasCandidate = true;
				}
			}
		}

		// Only the first quest on the tile is taken.
		if (!hasCandidate) {
			for(int i = 0; i < game.quests.size(); ++i) {
				quest = (Quest)game.quests.elementAt(i);
				if (tileIndex[0] == quest.tilePos[0] && tileIndex[1] == quest.tilePos[1]) {
					selectedQuest = quest;
					break;
				}
			}
		}

	}

	/**
	 * Draws sprite 35 at the facility's tile only while the same troop, matched by index, still
	 * stands on tileIndex. A quest is drawn only when no facility is set, so a facility that fails
	 * these checks hides the quest highlight.
	 */
	public final void drawSelection(GraphicsCanvas g) {
		if (this.idleFrames >= IDLE_LIMIT) return;
		if (FrameLimiter.getInstance().getDisplayedScene().getId() != 9) return;
		Troop troop = this.selectedFacility;
		Building quest = this.selectedQuest;

		if (troop != null) {
			TroopState state = troop.currentState();

			if (state.type == 3 || state.type == 9 || state.type == 2 || state.type == 12 || state.type == 13) {
				Troop current = game.tiles[tileIndex[1]][tileIndex[0]].getTroop();
				if (current != null && current.index == troop.index) {
					screenToTile(GameMap.tileScreenPos[tileIndex[1]][tileIndex[0]], highlightScreen);
					GameState.drawSprite(g, highlightScreen[0], highlightScreen[1], game.assets.sprites[35], game.assets.images[15], 0);
					return;
				}
			}
		} else if (quest != null) {
			screenToTile(GameMap.tileScreenPos[quest.tilePos[1]][quest.tilePos[0]], highlightScreen);
			GameState.drawSprite(g, highlightScreen[0], highlightScreen[1], game.assets.sprites[35], game.assets.images[15], 0);
		}

	}

	/**
	 * Allocates new shared buffers, re-links position, target, cursorTile and tapPoint to them,
	 * puts camera and target at (426, -72) and clears current and previous selections.
	 */
	public final void reset() {
		this.cameraPos = new Point();
		this.prevCameraPos = new Point();
		this.targetPos = new Point();
		this.velocity = this.cameraOffset = new Point();
		this.tmpWorld = new Point();
		gridPos = new int[2];
		highlightScreen = new int[2];
		isoPos = new Point();
		tileIndex = new int[2];
		spareIso = new Point();
		dragTarget = new int[2];
		position = cameraPos;
		target = targetPos;
		cursorTile = tileIndex;
		tapPoint = dragTarget;
		this.scrollZones = new Point[4];

		for(int i = 0; i < this.scrollZones.length; ++i) {
			this.scrollZones[i] = new Point();
		}

		this.targetPos.x = 426.0F;
		this.targetPos.y = -72.0F;
		this.cameraPos.set(this.targetPos);
		this.selectedUnit = null;
		this.selectedItem = null;
		this.selectedFacility = null;
		this.selectedQuest = null;
		this.previousUnit = null;
		this.previousItem = null;
		this.previousFacility = null;
		this.previousQuest = null;
	}

	/**
	 * Draws the cursor at tileSize percent of the way from camera to target, then offsets it
	 * through screenToTile. Camera x 400, target x 500 and tileSize 50 give 450. Image 142 is
	 * drawn behind it, offset by 11, in gameMode 1 outside the zone.
	 */
	public final void drawCursor(GraphicsCanvas g) {
		if (!enabled) return;
		if (this.idleFrames >= IDLE_LIMIT) return;
		if (mode != 0) return;
		if (!game.gameForm.isInCity()) return;

		if (game.gameForm.gameMode == 5 || game.gameForm.gameMode == 4) return;
		Button.getInstance();

		int zoom = game.gameForm.tileSize;
		markerPos[0] = (int)(cameraPos.x + (targetPos.x - cameraPos.x) * (float)zoom / 100.0F);
		markerPos[1] = (int)(cameraPos.y + (targetPos.y - cameraPos.y) * (float)zoom / 100.0F);
		screenToTile(markerPos, markerScreen);

		if (game.gameForm.gameMode == 1 && !GameMap.insideZone(tileIndex[0], tileIndex[1])) {
			g.drawImage(game.assets.images[142], markerScreen[0] - 11, markerScreen[1] - 11);
		}

		g.drawImage(game.assets.images[80], markerScreen[0], markerScreen[1]);
	}

	/**
	 * Moves the camera according to mode, then refreshes tileIndex, gridPos and isoPos from
	 * targetPos in every mode. The battle is set inactive only when neither a unit nor a facility
	 * is selected.
	 */
	public final void update() {
		long now = System.currentTimeMillis();
		// The first call measures from lastFrameTime 0, so the delta clamps to 1000.
		this.frameDelta = GameState.clamp(now - this.lastFrameTime, 0L, 1000L);
		this.lastFrameTime = now;
		this.prevCameraPos.set(this.cameraPos);
		boolean keyUp = this.input.isKeyPressed(131072);
		boolean keyDown = this.input.isKeyPressed(524288);
		boolean keyLeft = this.input.isKeyPressed(65536);
		boolean keyRight = this.input.isKeyPressed(262144);
		this.frameScale = GameState.clampScale((float)this.frameDelta / 50.0F);
		if (this.idleFrames < IDLE_LIMIT) this.idleFrames++;
		// Any direction key drops all selections and resets both counters.
		if (keyUp || keyDown || keyLeft || keyRight) {
			this.idleFrames = 0;
		}
		if (keyUp || keyDown || keyLeft || keyRight) {
			this.selectedUnit = null;
			this.selectedItem = null;
			this.selectedFacility = null;
			this.selectedQuest = null;
			this.idleFrames = 0;
			this.selectionTicks = 0;
		}

		if (this.mode == 0) {
			this.cameraOffset.set(0.0F, 0.0F, 0.0F);
			// Keys are re-read; the edge checks below can then set them from the touch position,
			// which the clearing above did not see.
			keyUp = this.input.isKeyPressed(131072);
			keyDown = this.input.isKeyPressed(524288);
			keyLeft = this.input.isKeyPressed(65536);
			keyRight = this.input.isKeyPressed(262144);
			Button btn = Button.getInstance();
			// Edge scrolling applies only in gameMode 1 while button 17 is touched, a drag is
			// under way and nothing is selected.
			boolean edgeScroll = game.gameForm.gameMode == 1 && btn.isTouching(17) && !game.gameForm.hasSelection && game.gameForm.isDragging;
			int scrollSpeed;
			int diagSpeed;

			if (edgeScroll) {
				scrollSpeed = btn.touchX;
				diagSpeed = btn.touchY;
				int diagX = GameForm.viewWidth;
				int diagY = GameForm.viewHeight - 22;
				edgeScroll = false;
				// A touch within 24 px of a view edge scrolls that way: with originX 0 and
				// viewWidth 240, touch x above 216 scrolls right. The bottom edge uses viewHeight
				// minus 22.
				if (diagSpeed < GameForm.originY + 24) {
					keyUp = true;
					edgeScroll = true;
				}

				if (scrollSpeed > diagX + GameForm.originX - 24) {
					keyRight = true;
					edgeScroll = true;
				}

				if (diagSpeed > GameForm.originY + diagY - 24) {
					keyDown = true;
					edgeScroll = true;
				}

				if (scrollSpeed < GameForm.originX + 24) {
					keyLeft = true;
					edgeScroll = true;
				}

				// Once in this branch, any set key makes edgeScroll true, so real key presses then
				// also move cameraPos by the offset only.
				if (keyUp || keyRight || keyDown || keyLeft) {
					edgeScroll = true;
				}
			}

			// scrollFrames counts consecutive scrolling frames, and speed ramps in three tiers. At
			// frameScale 1.0 that is 3/4 px up to frame 3, 6/8 px up to frame 20, then 12/10 px.
			if (this.scrollFrames <= (int)(3.0F / this.frameScale)) {
				scrollSpeed = (int)(3.0F * this.frameScale);
				diagSpeed = (int)(4.0F * this.frameScale);
			} else if (this.scrollFrames <= (int)(20.0F / this.frameScale)) {
				scrollSpeed = (int)(6.0F * this.frameScale);
				diagSpeed = (int)(8.0F * this.frameScale);
			} else {
				scrollSpeed = (int)(12.0F * this.frameScale);
				diagSpeed = (int)(10.0F * this.frameScale);
			}

			int offsetX = 0;
			int offsetY = 0;
			// Diagonals use the full diagonal speed on x and half on y: diagSpeed 8 gives (8, 4)
			// for right and up. Up is positive y.
			if (keyRight && keyUp) {
				offsetX = diagSpeed / 1;
				offsetY = diagSpeed / 2;
			} else if (keyRight && keyDown) {
				offsetX = diagSpeed / 1;
				offsetY = -diagSpeed / 2;
			} else if (keyLeft && keyUp) {
				offsetX = -diagSpeed / 1;
				offsetY = diagSpeed / 2;
			} else if (keyLeft && keyDown) {
				offsetX = -diagSpeed / 1;
				offsetY = -diagSpeed / 2;
			} else if (keyUp) {
				offsetY = scrollSpeed;
			} else if (keyDown) {
				offsetY = -scrollSpeed;
			} else if (keyRight) {
				offsetX = scrollSpeed;
			} else if (keyLeft) {
				offsetX = -scrollSpeed;
			}

			this.cameraOffset.set(offsetX, offsetY, 0.0F);
			this.targetPos.add(this.cameraOffset);
			// Without key movement, leftPointer motion accumulates into rightPointer and decays by
			// 1.75 each frame until an axis drops under 0.5 (3 goes to 1.71, 0.98, 0.56, then 0).
			// Only whole units leave rightPointer; fractions wait for later frames. z moves target
			// y with its sign flipped.
			if (offsetX == 0 && offsetY == 0) {
				this.scrollFrames = 0;
				Point axis = game.gameForm.leftPointer;
				Point shake = game.gameForm.rightPointer;
				if (axis.x != 0.0F || axis.z != 0.0F) {
					shake.add(axis);
					axis.set(axis.x / 1.75F, axis.y / 1.75F, axis.z / 1.75F);
					if (Math.abs(axis.x) < 0.5F) {
						axis.x = 0.0F;
					}

					if (Math.abs(axis.z) < 0.5F) {
						axis.z = 0.0F;
					}

					int deltaX = (int)shake.x;
					int deltaY = (int)shake.z;
					shake.add((float)(-deltaX), 0.0F, (float)(-deltaY));
					this.targetPos.add((float)deltaX, (float)(-deltaY), 0.0F);
					++this.scrollFrames;
					this.cameraPos.set(this.targetPos);
					// When pointer motion has stopped, game.camera's idleFrames resets. While it
					// still moves in gameMode 0, idleFrames is set to the limit, which hides the
					// cursor and stops picking.
					if (axis.x == 0.0F && axis.z == 0.0F) {
						game.camera.idleFrames = 0;
					} else if (game.gameForm.gameMode == 0) {
						game.camera.idleFrames = IDLE_LIMIT;
					}
				}
			} else {
				++this.scrollFrames;
				// Edge scrolling moves the camera by the offset, so the target can run ahead until
				// clampCamera limits it. Otherwise the camera jumps to the target.
				if (edgeScroll) {
					this.cameraPos.add(this.cameraOffset);
				} else {
					this.cameraPos.set(this.targetPos);
				}

				this.enabled = true;
			}

			this.clampCamera();
			// Selection ticks count only while a unit or item is selected.
			if (this.selectionTicks < 100 && (this.selectedUnit != null || this.selectedItem != null)) {
				++this.selectionTicks;
			}

			if (this.selectionTicks >= 100) {
				this.selectionTicks = 0;
				this.selectedUnit = null;
				this.selectedItem = null;
			}

			// This pick uses the tileIndex left by the previous update, because tileIndex is
			// refreshed at the end.
			if (this.enabled && this.touchIdle) {
				this.pickAt((int)this.targetPos.x, (int)this.targetPos.y);
			}
		} else if (this.mode == 1) {
			// Target and camera lock to the unit's projected aim point. Mode falls back to 0 when
			// no unit is selected or it has left game.units, checked after this frame's move.
			if (this.selectedUnit == null) {
				this.mode = 0;
			} else {
				isoToScreen(this.selectedUnit.aimPoint, this.tmpGrid);
				this.targetPos.x = (float)this.tmpGrid[0];
				this.targetPos.y = (float)this.tmpGrid[1];
				this.cameraPos.set(this.targetPos);
				if (game.units.indexOf(this.selectedUnit) == -1) {
					this.selectedUnit = null;
					this.mode = 0;
				}
			}
		} else if (this.mode == 2) {
			// Step length comes from remap of the distance between 10 and 50. Once the distance is
			// below the step, the target snaps to the goal and mode returns to 0.
			int[] target = dragTarget;
			Point current = targetPos;
			Point velocity = game.camera.cameraOffset;
			float dist = (float)Math.sqrt((target[0] - current.x) * (target[0] - current.x) + (target[1] - current.y) * (target[1] - current.y));
			float step = MathUtil.remap(dist, 10.0F, 150.0F, 10.0F, 50.0F, true);
			if (dist < step) {
				targetPos.x = (float)target[0];
				targetPos.y = (float)target[1];
				cameraPos.set(targetPos);
				mode = 0;
			} else {
				velocity.x = step * (target[0] - current.x) / dist;
				velocity.y = step * (target[1] - current.y) / dist;
				targetPos.add(velocity);
				cameraPos.set(targetPos);
			}
			clampCamera();
		}

		snapToIso(targetPos, tmpIso);
		isoToTile(tmpIso, tileIndex);
		gridPos[0] = (int)targetPos.x;
		gridPos[1] = (int)targetPos.y;
		screenToIso(gridPos, isoPos);
		if (this.selectedUnit == null && this.selectedFacility == null) {
			this.battle.setActive(false);
		} else {
			this.battle.setActive(true);
		}

	}

	/**
	 * Clamps cameraPos to x 120..1260 and y -210..300, then keeps targetPos within half a screen
	 * of the clamped camera, scaled by 100/tileSize. A screen width of 480 at tileSize 100 allows
	 * 240 on either side. The upper y limit of the target is reduced by GameForm.originY.
	 */
	public final void clampCamera() {
		if (clampEnabled) {
			Button btn = Button.getInstance();
			int maxX = btn.getScreenWidth() / 2 * 100 / game.gameForm.tileSize;
			int maxY = btn.getScreenHeight() / 2 * 100 / game.gameForm.tileSize;
			if (this.cameraPos.x < (float)(this.cameraBounds[0][0] + 120)) {
				this.cameraPos.x = (float)(this.cameraBounds[0][0] + 120);
			}

			if (this.cameraPos.x > (float)(this.cameraBounds[1][0] - 120)) {
				this.cameraPos.x = (float)(this.cameraBounds[1][0] - 120);
			}

			if (this.cameraPos.y < (float)(this.cameraBounds[1][1] + 120)) {
				this.cameraPos.y = (float)(this.cameraBounds[1][1] + 120);
			}

			if (this.cameraPos.y > (float)(this.cameraBounds[0][1] - 120)) {
				this.cameraPos.y = (float)(this.cameraBounds[0][1] - 120);
			}

			if (this.targetPos.x < this.cameraPos.x - (float)maxX) {
				this.targetPos.x = this.cameraPos.x - (float)maxX;
			}

			if (this.targetPos.x > this.cameraPos.x + (float)maxX) {
				this.targetPos.x = this.cameraPos.x + (float)maxX;
			}

			if (this.targetPos.y < this.cameraPos.y - (float)maxY) {
				this.targetPos.y = this.cameraPos.y - (float)maxY;
			}

			if (this.targetPos.y > this.cameraPos.y + (float)(maxY - GameForm.originY)) {
				this.targetPos.y = this.cameraPos.y + (float)(maxY - GameForm.originY);
			}

		}
	}

	/** Interpolated marker position before projection. */
	private static int[] markerPos = new int[2];
	/** Cached screen projection for marker drawing. */
	private static int[] markerScreen = new int[2];
	/**
	 * Reused by every pickAt and cleared at its start; afterward it holds the last pick's hits,
	 * nearest first.
	 */
	private static Vector hitCandidates = new Vector<>();

}
