package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.Equipment;
import app.game.Player;
import app.game.Tower;
import core.GameState;
import ralrarex.android.math.vector.Point;
import ralrarex.android.util.Bits;
import ralrarex.android.util.DataIO;

/**
 * A person or monster on the map. mode 0 is an adventurer (cellIndex indexes players), mode 1 a
 * monster (cellIndex indexes towers). position is on the ground plane, 100 units per tile.
 * actionState: 0 inside a facility, 1 active, 2 retreating, 3 leaving, 8 appearing, 10 cheering,
 * 16 down.
 */
public final class Unit extends Combatant {
	/** Cumulative percent tables for the back line's attack pattern (Formation). */
	public static int[] hardnessLevels = { 30, 70, 100 };
	public static int[] normalLevels = { 60, 90, 100 };
	/** Row 6: reward timing, its last entry is the base delay. */
	public static int[][] timingTable = { {}, {}, {}, {}, {}, {}, { 10, 20, 30 } };
	/** [effect type 4..6][step]{.., .., .., .., delay or amount}. */
	public static int[][][] eventScripts = { null, null, null, null,
		{ { 0, 0, 0, 0, 10 } }, { { 0, 0, 0, 0, 15 } }, { { 0, 0, 0, 0, 10 }, { 0, 0, 0, 0, 10 } } };
	/** Scratch point and its screen place for hit effects. */
	public static Point cursorPoint = new Point();
	public static int[] cursorOffset = new int[2];
	private static int nextSerial = 1;
	private static Vector scratch = new Vector();

	public int serial;
	public int id;
	public int mode;
	public int[] tile = new int[2];
	public int[] cell = tile;
	public int[] halfTile = new int[2];
	public Point position = new Point();
	public int[] screenPos = new int[2];
	public Point aimPoint = new Point();
	public float distance;
	public int facing;
	public int direction4;
	public int actionDelay;
	public int patternIndex;
	public int actionState;
	public int alertLevel;
	public boolean hidden;
	public boolean removed;
	public int speed = 2;
	public int cellIndex;
	public Route route = new Route();
	public Vector path = new Vector();
	public int moveDistance;
	public int troopIndex = -1;
	public int hp;
	public int[] progressValues = new int[2];
	public int tripDistance;
	public int lastTripDistance;
	public int progress;
	public int moveState;
	public int moveTimer;
	public boolean visible;
	public int frame2;
	public Unit target;
	private int stateTimer;
	private int exitDelay = -1;
	private int effectType;
	private int effectDelay = -1;
	private Encounter encounter;
	private int encounterId = -1;
	private Formation formation;
	private Point goal = new Point();
	private Point next = new Point();
	private int[] goalTile = new int[2];
	private boolean moving;
	private GameState game;

	/** Where a unit came from; released monsters wander around it. */
	public static final class Route {
		public Point origin = new Point();

		public final void setOrigin(Point p) {
			origin.set(p);
		}
	}

	public Unit(int mode, int cellIndex, int[] at) {
		game = GameState.getInstance();
		this.mode = mode;
		this.cellIndex = cellIndex;
		serial = nextSerial++;
		id = mode == 0 ? cellIndex : serial;
		CameraView.tileToIso(at, position);
		position.x += 50;
		position.z += 50;
		route.setOrigin(position);
		hp = getMaxHp();
		place();
		changeState(1);
	}

	/**
	 * Reads what writeState wrote; the encounter is linked again by linkEncounter once the
	 * encounters are loaded.
	 */
	public static Unit readState(InputStream in) {
		int mode = DataIO.readShort(in);
		int cellIndex = DataIO.readShort(in);
		Unit unit = new Unit(mode, cellIndex, new int[2]);
		unit.serial = DataIO.readInt(in);
		unit.id = DataIO.readInt(in);
		if (nextSerial <= unit.serial) {
			nextSerial = unit.serial + 1;
		}
		unit.position = DataIO.readPoint(in);
		unit.route.setOrigin(DataIO.readPoint(in));
		unit.hp = DataIO.readInt(in);
		unit.actionState = DataIO.readShort(in);
		unit.flags = DataIO.readInt(in);
		unit.hidden = DataIO.readBoolean(in);
		unit.speed = DataIO.readShort(in);
		unit.encounterId = DataIO.readInt(in);
		unit.place();
		return unit;
	}

	public final void writeState(OutputStream out) throws IOException {
		DataIO.writeShort(out, (short) mode);
		DataIO.writeShort(out, (short) cellIndex);
		DataIO.writeInt(out, serial);
		DataIO.writeInt(out, id);
		DataIO.writePoint(out, position);
		DataIO.writePoint(out, route.origin);
		DataIO.writeInt(out, hp);
		DataIO.writeShort(out, (short) actionState);
		DataIO.writeInt(out, flags);
		DataIO.writeBoolean(out, hidden);
		DataIO.writeShort(out, (short) speed);
		DataIO.writeInt(out, encounter != null ? encounter.id : -1);
	}

	/** After loading: the encounter with the saved id, and its formation for units in line. */
	public final void linkEncounter(Vector encounters) {
		for (int i = 0; i < encounters.size(); i++) {
			Encounter e = (Encounter) encounters.elementAt(i);
			if (e.id == encounterId) {
				encounter = e;
				if (Bits.has(flags, 128)) {
					formation = e.formation;
				}
			}
		}
	}

	/** Monster kind for a normal encounter: any monster whose flag 2 (boss) is clear. */
	public static int randomMonsterKind() {
		Tower[] towers = GameState.getInstance().towers;
		scratch.removeAllElements();
		for (int i = 0; i < towers.length; i++) {
			if (!Bits.has(towers[i].flags, 2)) {
				scratch.addElement(new Integer(i));
			}
		}
		if (scratch.size() == 0) {
			return MathUtil.random(towers.length);
		}
		return ((Integer) scratch.elementAt(MathUtil.random(scratch.size()))).intValue();
	}

	public static int countEnemyUnits() {
		return GameState.getInstance().monsterUnits.size();
	}

	/** Monster kind for a quest encounter; the last one of a flag-2 quest is its boss. */
	public static int questMonsterKind(Equipment info, boolean last) {
		if (last && Bits.has(info.attributes, 2)) {
			return info.towerIndex;
		}
		return randomMonsterKind();
	}

	public static boolean isActive(Unit u) {
		return u != null && !u.removed && !u.hidden && u.actionState != 16;
	}

	/** Turns unit toward target and returns the new target. */
	public static Unit assignTo(Unit unit, Unit target) {
		if (target != null) {
			unit.face(target.position);
		}
		return target;
	}

	/** Effect group of an effect type: 0..2. */
	public static int effectGroup(int type) {
		return type < 4 ? 0 : (type - 4) % 3;
	}

	private int attackValue() {
		if (mode == 1) {
			return game.towers[cellIndex].attack;
		}
		Player p = getPlayer();
		return p == null ? 15 : p.stats[0];
	}

	private int defenceValue() {
		if (mode == 1) {
			return game.towers[cellIndex].level;
		}
		Player p = getPlayer();
		return p == null ? 0 : p.stats[1];
	}

	/** Damage of one strike: attack plus up to a quarter more, less half the defence; at least 1. */
	public static int computeDamage(Unit src, Unit dst) {
		int atk = src.attackValue();
		int dmg = atk + MathUtil.random(atk / 4 + 1) - dst.defenceValue() / 2;
		dmg = dmg * (2 + src.patternIndex) / 2;
		dmg = Tower.applyBonus(0, dmg, src);
		dmg = Tower.applyBonus(1, dmg, dst);
		return dmg < 1 ? 1 : dmg;
	}

	/** Takes dmg off dst; a monster at 0 goes down and adds to its encounter's budget. */
	public static void resolveHit(Unit src, Unit dst, int dmg) {
		if (!isActive(dst)) {
			return;
		}
		dst.hp -= dmg;
		dst.queuePopup(0, -dmg);
		if (src != null) {
			src.alertLevel++;
			if (dst.target == null) {
				dst.target = src;
			}
		}
		if (dst.hp <= 0) {
			dst.hp = 0;
			dst.flags = Bits.clear(dst.flags, 128);
			if (dst.mode == 1) {
				Encounter.addBudget(dst);
				dst.changeState(16);
			} else {
				dst.changeState(2);
			}
			if (src != null && src.target == dst) {
				src.target = null;
			}
		}
	}

	public final void changeState(int state) {
		actionState = state;
		stateTimer = 0;
		moving = false;
	}

	public final void setEncounter(Encounter e) {
		encounter = e;
	}

	public final Encounter getEncounter() {
		return encounter;
	}

	public final void setFormation(Formation f) {
		formation = f;
	}

	public final void clearCounter() {
		alertLevel = 0;
	}

	/** Shows effect type after delay ticks. */
	public final void queueEffect(int type, int delay) {
		effectType = type;
		effectDelay = delay < 0 ? 0 : delay;
	}

	public final void startAnimation() {
		queueEffect(5, 0);
	}

	/** A number over the unit after delay ticks (rewards, damage). */
	public final void queuePopup(int delay, int amount) {
		Battle.getInstance().addPopup(this, delay, amount);
	}

	public final void setHealth(int v) {
		hp = v;
	}

	public final int getMaxHp() {
		if (mode == 1) {
			return game.towers[cellIndex].hp;
		}
		Player p = getPlayer();
		return p == null ? 100 : p.maxHp;
	}

	/** Drops the current task; the unit leaves. */
	public final void reset() {
		target = null;
		path.removeAllElements();
		flags = Bits.clear(flags, 128);
		route.setOrigin(position);
		changeState(3);
	}

	public final void addEffect(int type, int sx, int sy) {
		game.showEffect(type, sx, sy);
	}

	/** Walks to the middle of tile t. */
	public final void chooseMoveTarget(int[] t) {
		CameraView.tileToIso(t, goal);
		goal.x += 50;
		goal.z += 50;
		setOff();
		hidden = false;
		flags = Bits.clear(flags, 1);
	}

	/** Comes out of its facility after delay ticks. */
	public final void queueCommandOne(int delay) {
		exitDelay = delay;
	}

	public final void queueDelay(int delay) {
		if (exitDelay >= 0) {
			exitDelay += delay;
		}
	}

	public final Player getCurrentTile() {
		return getPlayer();
	}

	public final Player getPlayer() {
		if (mode != 0 || game.players == null || cellIndex < 0 || cellIndex >= game.players.length) {
			return null;
		}
		return game.players[cellIndex];
	}

	public final Unit getCurrentFrame() {
		return this;
	}

	/** Portrait index for p: its character id. */
	public final int forPlayer(Player p) {
		return p == null ? 0 : p.characterId;
	}

	/** The monster record shown on its page. */
	public final Object getDetail() {
		return mode == 1 ? game.towers[cellIndex] : getPlayer();
	}

	/**
	 * Nearest active opponent in reach, or null: 3 tiles for a monster, 6 for the commander,
	 * 20 for an adventurer out hunting.
	 */
	public final Unit findTarget() {
		Vector list = mode == 1 ? game.heroUnits : game.monsterUnits;
		Unit best = null;
		float bestDist = mode == 1 ? 300 : this == Battle.commander ? 600 : 2000;
		for (int i = 0; i < list.size(); i++) {
			Unit u = (Unit) list.elementAt(i);
			if (!isActive(u) || Bits.has(u.flags, 1)) {
				continue;
			}
			float d = distanceTo(u.position);
			if (d < bestDist) {
				bestDist = d;
				best = u;
			}
		}
		return best;
	}

	private float distanceTo(Point p) {
		float dx = p.x - position.x;
		float dz = p.z - position.z;
		return (float) Math.sqrt(dx * dx + dz * dz);
	}

	private void face(Point p) {
		float dx = p.x - position.x;
		float dz = p.z - position.z;
		if (Math.abs(dx) > Math.abs(dz)) {
			direction4 = dx > 0 ? 0 : 2;
		} else {
			direction4 = dz > 0 ? 1 : 3;
		}
		facing = direction4;
	}

	/** Sets out for goal along the cells the path search finds; straight where it finds none. */
	private void setOff() {
		CameraView.isoToTile(goal, goalTile);
		PathNode from = game.grid[tile[1]][tile[0]];
		PathFinder.getInstance().findReachable(this, from, 7, Integer.MAX_VALUE);
		if (!PathFinder.tracePath(this, from, game.grid[goalTile[1]][goalTile[0]])) {
			path.removeAllElements();
		}
		moving = true;
	}

	/** Steps toward p; true once there. */
	private boolean stepTo(Point p) {
		float d = distanceTo(p);
		float step = 4 * speed;
		face(p);
		if (d <= step) {
			position.x = p.x;
			position.z = p.z;
			return true;
		}
		position.x += (p.x - position.x) * step / d;
		position.z += (p.z - position.z) * step / d;
		return false;
	}

	/** Recomputes tile, half-cell and screen places from position. */
	private void place() {
		CameraView.isoToTile(position, tile);
		CameraView.isoToHalfTile(position, halfTile);
		CameraView.isoToScreen(position, screenPos);
		aimPoint.set(position);
		aimPoint.y = 30;
	}

	private void wander(Point around, int range) {
		goal.x = around.x + MathUtil.random(range * 2 + 1) - range;
		goal.z = around.z + MathUtil.random(range * 2 + 1) - range;
		keepOnMap(goal);
		setOff();
	}

	/** Moves a ground position back onto the map. */
	static void keepOnMap(Point p) {
		if (p.x < 0) {
			p.x = 0;
		}
		if (p.z < 0) {
			p.z = 0;
		}
		if (p.x > GameMap.mapWidth * 100 - 1) {
			p.x = GameMap.mapWidth * 100 - 1;
		}
		if (p.z > GameMap.mapHeight * 100 - 1) {
			p.z = GameMap.mapHeight * 100 - 1;
		}
	}

	private void strike(Unit t) {
		face(t.position);
		resolveHit(this, t, computeDamage(this, t));
		Battle.placeTowards(position, t.position, t);
	}

	/** One step of the unit's behaviour. */
	public final void update() {
		if (removed) {
			return;
		}
		stateTimer++;
		if (effectDelay >= 0 && effectDelay-- == 0) {
			CameraView.isoToScreen(aimPoint, cursorOffset);
			addEffect(effectType, cursorOffset[0], cursorOffset[1]);
		}
		if (exitDelay >= 0 && exitDelay-- == 0) {
			flags = Bits.clear(flags, 1);
			hidden = false;
			changeState(1);
		}
		if (actionState == 0) {
			return;
		}
		if (this == Battle.commander) {
			// The player aims the commander; it does not move or strike by itself.
			place();
			return;
		}
		if (actionState == 8) {
			if (stateTimer >= 10) {
				changeState(1);
			}
		} else if (actionState == 16) {
			if (stateTimer >= 20) {
				removed = true;
			}
		} else if (actionState == 10) {
			if (stateTimer >= 30) {
				changeState(1);
			}
		} else if (actionState == 2) {
			// Out of the fight: heals over time, then takes part again.
			if (stateTimer % 10 == 0 && hp < getMaxHp()) {
				hp++;
			}
			if (!moving) {
				wander(route.origin, 100);
			}
			if (stateTimer >= 200) {
				hp = getMaxHp();
				changeState(1);
			}
		} else if (actionState == 3) {
			if (!moving) {
				wander(route.origin, 300);
			}
			if (mode == 1 && stateTimer >= 150) {
				removed = true;
			}
		} else {
			updateActive();
		}
		if (moving && path.size() > 0) {
			// The middle of the path's next cell, then the goal itself.
			CameraView.tileToIso((int[]) path.elementAt(0), next);
			next.x += 50;
			next.z += 50;
			if (stepTo(next)) {
				path.removeElementAt(0);
			}
		} else if (moving && stepTo(goal)) {
			moving = false;
		}
		place();
	}

	private boolean isNear(int[] place) {
		return Math.abs(tile[0] - place[0]) <= 1 && Math.abs(tile[1] - place[1]) <= 1;
	}

	private void updateActive() {
		if (!isActive(target) || Bits.has(target.flags, 1)) {
			target = findTarget();
		}
		if (target == null) {
			// Nobody left to fight: out of the line.
			flags = Bits.clear(flags, 128);
			Battle battle = Battle.getInstance();
			Quest quest = battle.currentQuest;
			if (mode == 0 && quest != null && battle.adventurers.contains(new Integer(cellIndex))) {
				// A hunt's party sets out through the town gate, which takes it in once all of it
				// stands by; a dungeon's party waits at the quest's place until its monsters come out.
				Troop gate = quest.getTroop();
				int[] place = gate != null ? gate.lastPos : quest.location;
				if (!isNear(place)) {
					if (!moving) {
						chooseMoveTarget(place);
					}
				} else if (gate != null && gate.mode == 1 && !gate.selected.contains(this)) {
					Vector party = new Vector();
					for (int i = 0; i < game.heroUnits.size(); i++) {
						Unit unit = (Unit) game.heroUnits.elementAt(i);
						if (battle.adventurers.contains(new Integer(unit.cellIndex))) {
							if (!unit.isNear(place)) {
								return;
							}
							party.addElement(unit);
						}
					}
					for (int i = 0; i < party.size(); i++) {
						Unit unit = (Unit) party.elementAt(i);
						gate.addCard(unit);
						unit.flags = Bits.set(unit.flags, 1);
						unit.changeState(0);
					}
				}
				return;
			}
			if (!moving && stateTimer % 40 == 0) {
				if (mode == 0) {
					// Adventurers stroll about the town, inside its wall.
					int[][] zone = GameMap.zoneRects[Battle.currentLevel];
					goal.x = (zone[0][0] + 1 + MathUtil.random(zone[1][0] - zone[0][0] - 1)) * 100 + 50;
					goal.z = (zone[1][1] + 1 + MathUtil.random(zone[0][1] - zone[1][1] - 1)) * 100 + 50;
					setOff();
				} else {
					wander(route.origin, 100);
				}
			}
			return;
		}
		if (distanceTo(target.position) > 100) {
			// The monsters of an encounter wait at its place, where the winners are paid.
			if (mode == 0 || encounter == null) {
				goal.set(target.position);
				if (!moving || goalTile[0] != target.tile[0] || goalTile[1] != target.tile[1]) {
					setOff();
				}
			}
			return;
		}
		moving = false;
		if (!Bits.has(flags, 128) && target.encounter != null && mode == 0) {
			Encounter.pairUnits(target.encounter, this, target);
			if (!Bits.has(target.flags, 128)) {
				target.flags = Bits.set(target.flags, 128);
				target.setFormation(target.encounter.formation);
			}
		}
		if (Bits.has(flags, 128)) {
			// In a formation the line timing says when to strike.
			if (actionDelay > 0 && --actionDelay == 0) {
				strike(target);
			}
		} else if (stateTimer % 20 == 0) {
			strike(target);
		}
	}
}
