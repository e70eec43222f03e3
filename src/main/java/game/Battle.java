package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.Equipment;
import app.game.Player;
import app.village.BaseScreen;
import app.village.TownScreen;
import app.village.Game;
import app.village.GameForm;
import core.GameState;
import ralrarex.android.math.vector.Point;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.util.Bits;
import ralrarex.android.util.DataIO;

/**
 * Town progress, quests and fights on the map. A singleton next to GameState; it holds no loaded
 * tables.
 */
public final class Battle {
	private static Battle instance;
	/** Zone index of the town (GameMap.zoneRects). */
	public static int currentLevel;
	/** Most monsters on the map at once. */
	public static int maxMonsters = 6;
	/** 1: every rank-up term counts as met. */
	public static int allTermsMet;
	/** The unit the player steers in battle mode. */
	public static Unit commander;
	/** Bonus range of a worker event. */
	public static int[] workerBonusRange = { 10, 50 };
	/** Quests on offer at most, by rank. */
	public static int[] questLimits = { 1, 2, 3, 3, 4, 5 };
	public static String[] labels = new String[14];
	public static int restockBase;
	public static int cameraTicks;
	/** Hit boxes {dx, dz, w, h}: [0] by projectile row, [1] by unit facing + 3. */
	private static int[][][] hitBoxes = new int[2][10][];
	private static int[] scratchTile = new int[2];
	private static int[] scratchScreen = new int[2];

	public Vector actors = new Vector();
	public Vector troops = actors;
	/** Player indexes of the party on the running quest. */
	public Vector adventurers = new Vector();
	public Vector party = adventurers;
	public Quest currentQuest;
	public int colorIndex;
	/** Rank-up progress: monthly income, quests cleared, popularity, events held. */
	public int monthlyIncome;
	public int questsCleared;
	public int popularity;
	public int eventsHeld;
	public int rank;
	/** [0][rank slot]{year, month} of each rank-up. */
	public int[][][] rankUpDates = new int[1][5][2];
	public int questWeeks;
	public int monthTicks;
	public int dungeonWait;
	public int restockTime;
	public int alertCount;
	public int points;
	public int flags;
	/** A unit is selected or a facility hovered: its status is shown. */
	private boolean active;
	/** Numbers over units: {Unit, int[]{delay, amount, age}}. */
	private Vector popups = new Vector();
	private GameState game;

	static {
		labels[13] = "请看任务一览";
		for (int i = 0; i < hitBoxes[0].length; i++) {
			hitBoxes[0][i] = new int[] { -10, -10, 20, 20 };
			hitBoxes[1][i] = new int[] { -30, -30, 60, 60 };
		}
	}

	private Battle() {
	}

	public static Battle getInstance() {
		if (instance == null) {
			instance = new Battle();
			instance.game = GameState.getInstance();
		}
		return instance;
	}

	/** A monster of kind (index into towers) standing on tile. */
	public static Unit createUnit(int id, int kind, int[] tile) {
		Unit unit = new Unit(1, kind, tile);
		unit.id = id;
		return unit;
	}

	/** A bonus of workerBonusRange for the worker; the page shows it when show is set or it is not 0. */
	public static BaseScreen createScreen(Player player, int low, int high, boolean show) {
		int amount = low + MathUtil.random(high - low);
		player.schedule(0, amount);
		if (!show && amount == 0) {
			return null;
		}
		BaseScreen screen = new TownScreen(30);
		screen.primaryValue = amount;
		return screen;
	}

	public static void notifyHit(Unit unit) {
		unit.queuePopup(0, -1);
	}

	/** Pushes unit 10 units further along from -> to. */
	public static void placeTowards(Point from, Point to, Unit unit) {
		float dx = to.x - from.x;
		float dz = to.z - from.z;
		float d = (float) Math.sqrt(dx * dx + dz * dz);
		if (d > 0) {
			unit.position.x += 10 * dx / d;
			unit.position.z += 10 * dz / d;
			// a push stays on the map, as a wandering goal does
			Unit.keepOnMap(unit.position);
		}
	}

	/** Battle mode: the commander and its target as markers. */
	public static void drawBattle(int frameTick) {
		if (commander == null) {
			return;
		}
		GameState game = GameState.getInstance();
		CameraView.screenToTile(commander.screenPos, scratchScreen);
		game.drawSprite(16, GraphicsCanvas.rgb(255, 255, 0), scratchScreen[1], 0, 0, 0, scratchScreen[0], scratchScreen[1] - 8, 0);
		if (Unit.isActive(commander.target) && frameTick % 4 < 2) {
			CameraView.screenToTile(commander.target.screenPos, scratchScreen);
			game.drawSprite(16, GraphicsCanvas.rgb(255, 0, 0), scratchScreen[1], 0, 0, 0, scratchScreen[0], scratchScreen[1] - 20, 0);
		}
	}

	/** Battle mode starts with the commander in the middle of the town. */
	public static void startBattleMode() {
		int[][] zone = GameMap.zoneRects[currentLevel];
		scratchTile[0] = (zone[0][0] + zone[1][0]) / 2;
		scratchTile[1] = (zone[0][1] + zone[1][1]) / 2;
		commander = new Unit(0, -1, scratchTile);
		commander.speed = 3;
		getInstance().updateCombat();
	}

	/** Every step in every mode: animation tick, units and number popups. */
	public static void updateAll() {
		Battle battle = getInstance();
		battle.colorIndex++;
		battle.updateUnits(battle.game.heroUnits);
		battle.updateUnits(battle.game.monsterUnits);
		Vector popups = battle.popups;
		for (int i = popups.size() - 1; i >= 0; i--) {
			int[] p = (int[]) ((Object[]) popups.elementAt(i))[1];
			if (p[0] > 0) {
				p[0]--;
			} else if (++p[2] >= 20) {
				popups.removeElementAt(i);
			}
		}
	}

	/** The ending (year 15) opens every rank-up term. */
	public static void unlockEnding() {
		allTermsMet = 1;
	}

	private void updateUnits(Vector list) {
		for (int i = list.size() - 1; i >= 0; i--) {
			Unit unit = (Unit) list.elementAt(i);
			unit.update();
			if (unit.removed) {
				list.removeElementAt(i);
			}
		}
	}

	final void addPopup(Unit unit, int delay, int amount) {
		popups.addElement(new Object[] { unit, new int[] { delay, amount, 0 } });
	}

	/**
	 * Town progress, the quests on the board, the party and the units on the map. load must read
	 * in the same order; it runs before the troops and encounters are read, whose links
	 * (Troop.linkMembers, Encounter.sortFormation, linkUnits) need the units.
	 */
	public final void save(OutputStream out) throws IOException {
		int[] values = { currentLevel, maxMonsters, rank, flags, questsCleared, popularity, eventsHeld, monthlyIncome, points, questWeeks, monthTicks, dungeonWait, restockTime };
		for (int i = 0; i < values.length; i++) {
			DataIO.writeInt(out, values[i]);
		}
		for (int i = 0; i < rankUpDates[0].length; i++) {
			DataIO.writeInt(out, rankUpDates[0][i][0]);
			DataIO.writeInt(out, rankUpDates[0][i][1]);
		}
		DataIO.writeShort(out, (short) game.quests.size());
		for (int i = 0; i < game.quests.size(); i++) {
			Quest q = (Quest) game.quests.elementAt(i);
			int index = 0;
			while (Game.quests[index] != q.getInfo()) {
				index++;
			}
			DataIO.writeShort(out, (short) index);
			DataIO.writeShort(out, (short) q.location[0]);
			DataIO.writeShort(out, (short) q.location[1]);
			DataIO.writeBoolean(out, q == currentQuest);
			DataIO.writeBoolean(out, q.progress != null);
			if (q.progress != null) {
				DataIO.writeInt(out, q.progress.startWeek);
				DataIO.writeInt(out, q.progress.currentWeek);
			}
		}
		DataIO.writeShort(out, (short) adventurers.size());
		for (int i = 0; i < adventurers.size(); i++) {
			DataIO.writeShort(out, (short) ((Integer) adventurers.elementAt(i)).intValue());
		}
		Vector[] lists = { game.heroUnits, game.monsterUnits };
		for (int k = 0; k < lists.length; k++) {
			DataIO.writeShort(out, (short) lists[k].size());
			for (int i = 0; i < lists[k].size(); i++) {
				((Unit) lists[k].elementAt(i)).writeState(out);
			}
		}
	}

	public final void load(InputStream in) {
		currentLevel = DataIO.readInt(in);
		maxMonsters = DataIO.readInt(in);
		rank = DataIO.readInt(in);
		flags = DataIO.readInt(in);
		questsCleared = DataIO.readInt(in);
		popularity = DataIO.readInt(in);
		eventsHeld = DataIO.readInt(in);
		monthlyIncome = DataIO.readInt(in);
		points = DataIO.readInt(in);
		questWeeks = DataIO.readInt(in);
		monthTicks = DataIO.readInt(in);
		dungeonWait = DataIO.readInt(in);
		restockTime = DataIO.readInt(in);
		for (int i = 0; i < rankUpDates[0].length; i++) {
			rankUpDates[0][i][0] = DataIO.readInt(in);
			rankUpDates[0][i][1] = DataIO.readInt(in);
		}
		game.quests.removeAllElements();
		currentQuest = null;
		int n = DataIO.readShort(in);
		for (int i = 0; i < n; i++) {
			Equipment info = Game.quests[DataIO.readShort(in)];
			scratchTile[0] = DataIO.readShort(in);
			scratchTile[1] = DataIO.readShort(in);
			Quest q = new Quest(info, scratchTile);
			if (DataIO.readBoolean(in)) {
				currentQuest = q;
			}
			if (DataIO.readBoolean(in)) {
				q.progress = new Quest.Progress();
				q.progress.startWeek = DataIO.readInt(in);
				q.progress.currentWeek = DataIO.readInt(in);
			}
			game.quests.addElement(q);
		}
		adventurers.removeAllElements();
		n = DataIO.readShort(in);
		for (int i = 0; i < n; i++) {
			adventurers.addElement(new Integer(DataIO.readShort(in)));
		}
		Vector[] lists = { game.heroUnits, game.monsterUnits };
		for (int k = 0; k < lists.length; k++) {
			lists[k].removeAllElements();
			n = DataIO.readShort(in);
			for (int i = 0; i < n; i++) {
				lists[k].addElement(Unit.readState(in));
			}
		}
	}

	/**
	 * After the troops and encounters are loaded: a running hunt finds its gate again, and each
	 * monster its encounter.
	 */
	public final void linkUnits() {
		if (currentQuest != null && currentQuest.getInfo().tier == 0) {
			currentQuest.troop = gate();
		}
		for (int i = 0; i < game.monsterUnits.size(); i++) {
			((Unit) game.monsterUnits.elementAt(i)).linkEncounter(game.encounters);
		}
		for (int i = 0; i < game.heroUnits.size(); i++) {
			((Unit) game.heroUnits.elementAt(i)).linkEncounter(game.encounters);
		}
	}

	public final int[] getHitBox(int table, int row) {
		return hitBoxes[table][row];
	}

	/** A quest was cleared: one more cleared quest and its points. */
	public final void addClearedQuest(int questPoints) {
		questsCleared++;
		points += questPoints;
	}

	/** The first clear: more monsters may roam. */
	public final void applyGrowth() {
		maxMonsters += 2;
	}

	public final boolean isUnlocked(int bit) {
		return Bits.has(flags, bit);
	}

	public final void markFlag(int bit) {
		flags = Bits.set(flags, bit);
	}

	public final boolean hasFlag(int bit) {
		return isUnlocked(bit);
	}

	public final void addFlag(int bit) {
		markFlag(bit);
	}

	public final void setActive(boolean on) {
		active = on;
	}

	/** Town step (modes 0 and 2): facilities work, monsters in town are counted. */
	public final void update() {
		for (int i = 0; i < actors.size(); i++) {
			((Troop) actors.elementAt(i)).update();
		}
		alertCount = 0;
		for (int i = 0; i < game.monsterUnits.size(); i++) {
			Unit unit = (Unit) game.monsterUnits.elementAt(i);
			if (Unit.isActive(unit) && GameMap.insideZoneInclusive(unit.tile[0], unit.tile[1])) {
				alertCount++;
			}
		}
	}

	/** Battle mode: while no monster is left, a new one comes out at a spawn point. */
	public final void updateCombat() {
		if (game.monsterUnits.size() == 0) {
			int[][] spawnPoints = game.game.spawnPoints;
			Unit unit = createUnit(Unit.countEnemyUnits(), Unit.randomMonsterKind(), spawnPoints[MathUtil.random(spawnPoints.length)]);
			unit.changeState(8);
			game.monsterUnits.addElement(unit);
		}
	}

	/** A tile within one tile of the town, where no encounter may stand. */
	private static boolean nearTown(int[] tile) {
		for (int i = 0; i < MathUtil.neighbors.length; i++) {
			if (GameMap.insideZoneInclusive(tile[0] + MathUtil.neighbors[i][0], tile[1] + MathUtil.neighbors[i][1])) {
				return true;
			}
		}
		return false;
	}

	/** Tries one normal encounter on a random tile; create() refuses tiles in or near town. */
	private void spawnEncounter() {
		scratchTile[0] = MathUtil.random(GameMap.mapWidth);
		scratchTile[1] = 1 + MathUtil.random(GameMap.mapHeight - 1);
		Encounter.create(0, scratchTile);
	}

	/**
	 * Quests (green, the running one yellow) and units (adventurers blue, monsters red) as
	 * markers in the depth-sorted map queue.
	 */
	public final void drawUnderlay(GraphicsCanvas canvas) {
		for (int i = 0; i < game.quests.size(); i++) {
			Quest q = (Quest) game.quests.elementAt(i);
			CameraView.screenToTile(GameMap.tileScreenPos[q.location[1]][q.location[0]], scratchScreen);
			game.drawSprite(16, q == currentQuest ? GraphicsCanvas.rgb(255, 220, 0) : GraphicsCanvas.rgb(0, 200, 60), scratchScreen[1] + 15, 0, 0, 0, scratchScreen[0] + 30, scratchScreen[1] + 15, 0);
		}
		queueUnits(game.heroUnits, GraphicsCanvas.rgb(40, 90, 255));
		queueUnits(game.monsterUnits, GraphicsCanvas.rgb(230, 30, 30));
	}

	private void queueUnits(Vector list, int rgb) {
		for (int i = 0; i < list.size(); i++) {
			Unit unit = (Unit) list.elementAt(i);
			if (!Unit.isActive(unit) || Bits.has(unit.flags, 1)) {
				continue;
			}
			CameraView.screenToTile(unit.screenPos, scratchScreen);
			game.drawSprite(16, rgb, scratchScreen[1], 0, 0, 0, scratchScreen[0], scratchScreen[1] - 8, 0);
		}
	}

	/** Health bars over hurt units, and the gate's bar while a hunt's party is out. */
	public final void drawOverlay(GraphicsCanvas canvas) {
		Troop gate = currentQuest != null ? currentQuest.getTroop() : null;
		if (gate != null && gate.selected.size() > 0) {
			CameraView.screenToTile(GameMap.tileScreenPos[gate.lastPos[1]][gate.lastPos[0]], scratchScreen);
			gate.drawEnergy(canvas, scratchScreen[0], scratchScreen[1]);
		}
		drawBars(canvas, game.heroUnits);
		drawBars(canvas, game.monsterUnits);
	}

	private void drawBars(GraphicsCanvas canvas, Vector list) {
		for (int i = 0; i < list.size(); i++) {
			Unit unit = (Unit) list.elementAt(i);
			int max = unit.getMaxHp();
			if (!Unit.isActive(unit) || Bits.has(unit.flags, 1) || unit.hp >= max || max <= 0) {
				continue;
			}
			CameraView.screenToTile(unit.screenPos, scratchScreen);
			canvas.setColor(GraphicsCanvas.rgb(0, 0, 0));
			canvas.fillRect(scratchScreen[0] - 11, scratchScreen[1] - 31, 22, 4);
			canvas.setColor(GraphicsCanvas.rgb(0, 220, 0));
			canvas.fillRect(scratchScreen[0] - 10, scratchScreen[1] - 30, 20 * unit.hp / max, 2);
		}
	}

	/** Numbers rising over units. */
	public final void drawEffects(GraphicsCanvas canvas) {
		for (int i = 0; i < popups.size(); i++) {
			Object[] entry = (Object[]) popups.elementAt(i);
			int[] p = (int[]) entry[1];
			if (p[0] > 0) {
				continue;
			}
			CameraView.screenToTile(((Unit) entry[0]).screenPos, scratchScreen);
			game.drawNumber(canvas, p[1] < 0 ? 18 : 8, Math.abs(p[1]), scratchScreen[0], scratchScreen[1] - 36 - p[2], 0, 1);
		}
	}

	/** Battle mode: the commander's health at the map's top left. */
	public final void drawHudLayer(GraphicsCanvas canvas) {
		if (commander == null || game.gameForm.gameMode != 2 || commander.getMaxHp() <= 0) {
			return;
		}
		canvas.setColor(GraphicsCanvas.rgb(0, 0, 0));
		canvas.fillRect(GameForm.originX + 4, GameForm.originY + 4, 62, 6);
		canvas.setColor(GraphicsCanvas.rgb(0, 220, 0));
		canvas.fillRect(GameForm.originX + 5, GameForm.originY + 5, 60 * commander.hp / commander.getMaxHp(), 4);
	}

	/** The selected unit's health while a selection is active. */
	public final void drawStatus(GraphicsCanvas canvas) {
		Unit unit = game.selection.selectedUnit != null ? game.selection.selectedUnit : game.selection.selectedItem;
		if (!active || unit == null || unit.getMaxHp() <= 0) {
			return;
		}
		CameraView.screenToTile(unit.screenPos, scratchScreen);
		canvas.setColor(GraphicsCanvas.rgb(0, 0, 0));
		canvas.fillRect(scratchScreen[0] - 16, scratchScreen[1] - 42, 32, 5);
		canvas.setColor(GraphicsCanvas.rgb(255, 200, 0));
		canvas.fillRect(scratchScreen[0] - 15, scratchScreen[1] - 41, 30 * unit.hp / unit.getMaxHp(), 3);
	}

	public final void drawTop(GraphicsCanvas canvas) {
	}

	/** Tutorial pointer: the step while fewer than count facilities stand, else -1. */
	public final int getGuideStep(int count) {
		return actors.size() < count ? actors.size() : -1;
	}

	public final boolean isOnQuest() {
		return currentQuest != null;
	}

	/** The party sets out on q (players by index); a dungeon quest opens its encounter. */
	public final void startQuest(Quest q, Vector members) {
		currentQuest = q;
		q.progress = new Quest.Progress();
		questWeeks = 0;
		adventurers.removeAllElements();
		for (int i = 0; i < members.size(); i++) {
			adventurers.addElement(members.elementAt(i));
		}
		Equipment info = q.getInfo();
		if (info.tier == 0) {
			q.troop = gate();
		}
		if (Bits.has(info.attributes, 2)) {
			Encounter e = Encounter.create(2, q.location);
			if (e != null) {
				e.maxMonsters = 2 + info.rank;
			}
		}
		for (int i = 0; i < game.heroUnits.size(); i++) {
			Unit unit = (Unit) game.heroUnits.elementAt(i);
			if (adventurers.contains(new Integer(unit.cellIndex))) {
				unit.chooseMoveTarget(q.troop != null ? q.troop.lastPos : q.location);
			}
		}
	}

	/** The town gate's first half, where a hunt's party sets out. */
	private Troop gate() {
		for (int i = 0; i < actors.size(); i++) {
			Troop troop = (Troop) actors.elementAt(i);
			if (troop.getBuilding().id == app.game.Building.start.id) {
				return troop;
			}
		}
		return null;
	}

	/**
	 * Ends the running quest: the party comes home, out of the gate and back in town, the gate is
	 * ready for the next trip and the quest leaves the board.
	 */
	final void endQuest() {
		if (currentQuest != null) {
			game.quests.removeElement(currentQuest);
			if (currentQuest.getTroop() != null) {
				currentQuest.getTroop().setMode(1);
			}
		}
		for (int i = 0; i < adventurers.size(); i++) {
			int index = ((Integer) adventurers.elementAt(i)).intValue();
			Player player = game.players[index];
			player.onQuestEnd();
			Unit unit = findUnit(index);
			if (unit != null) {
				player.release(unit);
				if (unit.actionState == 0) {
					unit.queueCommandOne(0);
				}
			}
		}
		adventurers.removeAllElements();
		currentQuest = null;
		questWeeks = 0;
	}

	public final void abandonQuest() {
		endQuest();
	}

	public final void changeReputation(int d) {
		adjustReputation(d, false, 0);
	}

	/** Popularity; show and kind say where the change came from (not kept). */
	public final void adjustReputation(int d, boolean show, int kind) {
		popularity = GameState.clamp(popularity + d, 0, 999);
	}

	/** A new year: one more monster may roam. */
	public final void onNewYear() {
		maxMonsters++;
	}

	/** The quest board is cleared at the turn of the year, except the running quest. */
	public final void refreshYear() {
		for (int i = game.quests.size() - 1; i >= 0; i--) {
			if (game.quests.elementAt(i) != currentQuest) {
				game.quests.removeElementAt(i);
			}
		}
	}

	/** Last month's income of every facility. */
	public final void onNewMonth() {
		int month = (game.calendar.date[2] + 11) % 12;
		monthlyIncome = 0;
		for (int i = 0; i < actors.size(); i++) {
			monthlyIncome += ((Troop) actors.elementAt(i)).counters[month][0];
		}
	}

	/** Weekly: quest weeks, residents out on the map, a chance of monsters. */
	public final void onNewWeek(boolean spawn) {
		if (currentQuest != null && currentQuest.progress != null) {
			currentQuest.progress.currentWeek++;
		}
		dungeonWait += 10;
		for (int i = 0; i < game.players.length; i++) {
			if (game.players[i].joined != 0 && findUnit(i) == null) {
				addHero(i);
			}
		}
		if (spawn) {
			spawnEncounter();
		}
	}

	private Unit findUnit(int player) {
		for (int i = 0; i < game.heroUnits.size(); i++) {
			Unit unit = (Unit) game.heroUnits.elementAt(i);
			if (unit.cellIndex == player) {
				return unit;
			}
		}
		return null;
	}

	/** An adventurer at the town's lower edge, inside its wall. */
	private Unit addHero(int player) {
		int[][] zone = GameMap.zoneRects[currentLevel];
		scratchTile[0] = (zone[0][0] + zone[1][0]) / 2;
		scratchTile[1] = zone[1][1] + 1;
		Unit unit = new Unit(0, player, scratchTile);
		game.heroUnits.addElement(unit);
		return unit;
	}

	/** A visitor: an adventurer who has not joined comes to town. */
	public final void spawnVisitor() {
		Vector free = new Vector();
		for (int i = 0; i < game.players.length; i++) {
			if (game.players[i].joined == 0 && findUnit(i) == null) {
				free.addElement(new Integer(i));
			}
		}
		if (free.size() > 0) {
			addHero(((Integer) free.elementAt(MathUtil.random(free.size()))).intValue());
		}
	}

	/**
	 * A new quest of type 0 or 1 up to the next rank, not yet on the board, placed on a tile
	 * outside the town; null when none fits.
	 */
	public final Quest createQuest(int type) {
		Vector fit = new Vector();
		for (int i = 0; i < Game.quests.length; i++) {
			Equipment info = Game.quests[i];
			if (info.type != type || info.rank > rank + 1) {
				continue;
			}
			boolean listed = false;
			for (int k = 0; k < game.quests.size(); k++) {
				if (((Quest) game.quests.elementAt(k)).getInfo() == info) {
					listed = true;
				}
			}
			if (!listed) {
				fit.addElement(info);
			}
		}
		if (fit.size() == 0) {
			return null;
		}
		for (int tries = 0; tries < 50; tries++) {
			scratchTile[0] = MathUtil.random(GameMap.mapWidth);
			scratchTile[1] = 1 + MathUtil.random(GameMap.mapHeight - 1);
			if (!nearTown(scratchTile)) {
				Quest q = new Quest((Equipment) fit.elementAt(MathUtil.random(fit.size())), scratchTile);
				game.quests.addElement(q);
				return q;
			}
		}
		return null;
	}
}
