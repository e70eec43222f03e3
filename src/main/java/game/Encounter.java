/*
 * Manages a group of monster units tied to one map tile, from creation through clearing and
 * rewards. create() validates the point, registers the encounter in GameState.encounters under an
 * id no other encounter holds, then either spawns units at once (kind 0) or only sets a start
 * state (kinds 1 and 2). update() runs one step of the current state: state 0 fights spawned
 * units, state 3 spawns quest monsters one at a time, and both hand out rewards on a clear before
 * moving to state 1, which returns true after 100 steps. A monster belongs to an encounter when
 * its getEncounter() has the same id, so liveCount and releaseUnits() both rely on ids staying
 * unique. save() writes member serials that load() reads into Formation.frontOrder and backOrder,
 * for sortFormation() to turn back into units.
 */
package game;

import core.GameState;
import app.game.Equipment;
import app.game.Player;
import app.village.TownScreen;
import ralrarex.android.util.Bits;
import ralrarex.android.util.DataIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Encounter
{
	/**
	 * When 1, every unit spawned by create() for kind 0 uses unit kind 13 in place of
	 * Unit.randomMonsterKind().
	 */
	private static int forcedKind;
	/**
	 * Scratch list of {x, y} neighbour tiles for state 3 spawning; shared by all encounters and
	 * emptied before each fill.
	 */
	private static java.util.Vector candidates;
	/**
	 * Scratch list of heroes to reward on a state 0 clear; shared by all encounters and emptied
	 * before each use.
	 */
	private static java.util.Vector nearby;
	/**
	 * Cumulative percent cut-offs for the extra unit count in create(): the first entry above the
	 * roll gives its index plus one, so a roll of 85 against {80, 95, 100} gives 2.
	 */
	private static int[] nearThresholds;
	private static int[] farThresholds;
	/**
	 * Set to 0, 1 or 2 when create() refuses a point; a refusal from the monster cap leaves it
	 * unchanged.
	 */
	private static int lastFailReason;
	/**
	 * Last issued id; create() advances it and then skips any value an existing encounter holds.
	 */
	private static int nextId;
	// Debug labels indexed by lastFailReason.
	private static String[] failReasonNames;
	/**
	 * Spawn cap for state 3; this class only sets it through load().
	 */
	public int maxMonsters;
	private int kind;
	/**
	 * Counts state 0 steps without a clear; at 600 the units are released and the encounter ends.
	 */
	public int ticks;
	public int reserved;
	private Unit leader;
	private int leaderLevel;
	private GameState game;
	private Battle session;
	public Formation formation;
	public java.util.Vector members;
	/**
	 * Tile coordinates {x, y} of the encounter; the constructor makes tile the same array, so a
	 * write to either shows in both.
	 */
	public int[] position;
	public int[] tile;
	public int id;
	/**
	 * Heroes found near the position on the latest update; in state 3 it caps how many monsters
	 * may be alive.
	 */
	private int nearbyCount;
	/**
	 * Monsters whose encounter id equals this id, recounted on each update.
	 */
	public int liveCount;
	public int spawnedCount;
	/**
	 * Accumulated through addBudget(); half of it is shared to each rewarded hero on a clear.
	 */
	private int budget;
	public int state;
	private int stateTimer;
	/**
	 * These four grids are indexed [row][col] and overwritten from the terrain danger grids on
	 * every state 0 and state 3 update.
	 */
	public int[][] heights;
	public int[][] savedHeights;
	public int[][] costs;
	public int[][] savedCosts;
	
	public Encounter()
	{
		this.game = null;
		this.session = null;
		this.formation = null;
		this.members = null;
		this.position = new int[2];
		this.tile = this.position;
		this.id = 0;
		this.nearbyCount = 0;
		this.liveCount = 0;
		this.spawnedCount = 0;
		this.budget = 0;
		this.state = 0;
		this.stateTimer = 0;
		this.heights = new int[GameMap.pixelHeight][GameMap.pixelWidth];
		this.savedHeights = new int[GameMap.pixelHeight][GameMap.pixelWidth];
		this.costs = new int[GameMap.pixelHeight][GameMap.pixelWidth];
		this.savedCosts = new int[GameMap.pixelHeight][GameMap.pixelWidth];
		this.game = GameState.getInstance();
		this.session = Battle.getInstance();
		this.formation = new Formation();
		this.members = new java.util.Vector();
	}
	
	/**
	 * Builds the unit with Unit.countEnemyUnits() as its index, puts it in state 8, links it to
	 * this encounter and adds it to the global monster list; the caller must add it to members
	 * itself.
	 */
	private Unit spawnUnit(final int[] point, final int unitKind) {
		final Unit unit = Battle.createUnit(Unit.countEnemyUnits(), unitKind, point);
		unit.changeState(8);
		unit.setEncounter(this);
		game.monsterUnits.addElement(unit);
		++spawnedCount;
		return unit;
	}
	
	/**
	 * Returns null when the point is refused; on success the encounter is already in
	 * GameState.encounters.
	 */
	public static Encounter create(final int kind, final int[] point) {
		final GameState gameState = GameState.getInstance();
		// Checks the three tiles in the row above the point, from x-1 to x+1; if any lies inside
		// the zone, every kind is refused with reason 0.
		for (int i = 0; i < 3; ++i) {
			if (GameMap.insideZoneInclusive(point[0] - 1 + i, point[1] - 1)) {
				Encounter.lastFailReason = 0;
				return null;
			}
		}
		if (kind == 0) {
			if (gameState.monsterUnits.size() >= Battle.maxMonsters) {
				return null;
			}
			for (int j = 0; j < gameState.encounters.size(); ++j) {
				final Encounter encounter = (Encounter)gameState.encounters.elementAt(j);
				// Kind 0 is refused when a 4x4 rectangle around the point overlaps the same
				// rectangle around any existing encounter.
				if (MathUtil.rectsOverlap(point[0] - 2, point[1] + 2, 4, 4, encounter.position[0] - 2, encounter.position[1] + 2, 4, 4, true)) {
					Encounter.lastFailReason = 1;
					return null;
				}
			}
		}
		else if (kind == 2) {
			for (int k = 0; k < gameState.encounters.size(); ++k) {
				final Encounter other = (Encounter)gameState.encounters.elementAt(k);
				// Kind 2 is refused when the point is within 2 tiles of another encounter on both
				// axes, e.g. a point at (10, 10) against an encounter at (12, 8).
				if (point[0] >= other.position[0] - 2 && point[0] <= other.position[0] + 2 && point[1] >= other.position[1] - 2 && point[1] <= other.position[1] + 2) {
					Encounter.lastFailReason = 2;
					return null;
				}
			}
		}
		final Encounter created = new Encounter();
		final java.util.Vector encounters = GameState.getInstance().encounters;
		Encounter.nextId = (Encounter.nextId + 1) % Integer.MAX_VALUE;
		// Pick an id that no existing encounter uses.
		boolean unique;
		// Rescans the whole list after each bump, so the loop ends only when no encounter holds
		// nextId.
		while (true) {
			scan: {
				for (int l = 0; l < encounters.size(); ++l) {
					if (((Encounter)encounters.elementAt(l)).id == Encounter.nextId) {
						++Encounter.nextId;
						unique = false;
						break scan;
					}
				}
				unique = true;
			}
			if (!unique) {
				continue;
			}
			break;
		}
		created.id = Encounter.nextId;
		created.kind = kind;
		created.position[0] = point[0];
		created.position[1] = point[1];
		created.leader = null;
		gameState.encounters.addElement(created);
		if (created.kind == 0) {
			final int roll = MathUtil.random(100);
			int[] thresholds;
			// When calendar.date[1] + 1 is below 5 the three-entry table applies, otherwise the
			// four-entry table; with {50, 80, 95, 100} a roll of 97 gives 4 extra units.
			if (gameState.calendar.date[1] + 1 < 5) {
				thresholds = Encounter.nearThresholds;
			}
			else {
				thresholds = Encounter.farThresholds;
			}
			int extra = 1;
			for (int t = 0; t < thresholds.length; ++t) {
				if (roll < thresholds[t]) {
					extra = t + 1;
					break;
				}
			}
			int near = 0;
			// Counts heroes standing in the 3x3 tiles centred on the point.
			for (int u = 0; u < gameState.heroUnits.size(); ++u) {
				final Unit unit = (Unit)gameState.heroUnits.elementAt(u);
				if (unit.tile[0] >= point[0] - 1 && unit.tile[0] <= point[0] + 1 && unit.tile[1] >= point[1] - 1 && unit.tile[1] <= point[1] + 1) {
					++near;
				}
			}
			// With no nearby heroes only the table roll counts; otherwise a random value from the
			// hero count, passed through GameState.cap with 3, is added to it.
			int count = (near > 0 ? GameState.cap(MathUtil.random(near), 3) : 0) + extra;
			// When date[1] is 0 and date[2] is below 7, a single unit spawns whatever the rolls
			// gave.
			if (gameState.calendar.date[1] == 0 && gameState.calendar.date[2] < 7) {
				count = 1;
			}
			for (int s = 0; s < count; ++s) {
				int unitKind = Unit.randomMonsterKind();
				if (Encounter.forcedKind == 1) {
					unitKind = 13;
				}
				// Every unit of a kind 0 encounter spawns on the encounter tile itself.
				created.members.addElement(created.spawnUnit(created.position, unitKind));
			}
			created.setState(0);
			gameState.gameForm.updateTileFlags();
		}
		else if (created.kind == 1) {
			created.setState(2);
		}
		else if (created.kind == 2) {
			created.setState(3);
			gameState.gameForm.updateTileFlags();
		}
		return created;
	}
	
	/**
	 * Adds the cooldown of the tower at the unit's cellIndex to the budget of the unit's
	 * encounter; units without one are ignored.
	 */
	public static void addBudget(final Unit unit) {
		final Encounter encounter = unit.getEncounter();
		if (encounter != null) {
			encounter.budget += GameState.getInstance().towers[unit.cellIndex].computeCooldown();
		}
	}
	
	/**
	 * Only unit gets flag 128 here. Formation.tick() drops any member without that flag at the
	 * next period end, so target stays only if it is flagged elsewhere. Modes other than 0 and 1
	 * add no one to either line but still set the formation.
	 */
	public static void pairUnits(final Encounter encounter, final Unit unit, final Unit target) {
		if (encounter != null) {
			unit.flags = Bits.set(unit.flags, 128);
			unit.actionDelay = 0;
			final Formation formation2 = encounter.formation;
			if (unit.mode == 0) {
				formation2.front.addElement(unit);
				formation2.back.addElement(target);
			}
			else if (unit.mode == 1) {
				formation2.back.addElement(unit);
				formation2.front.addElement(target);
			}
			unit.setFormation(formation2);
		}
	}
	
	/**
	 * Starts a new kind 0 encounter on the unit's tile only when Building.isInside accepts that
	 * tile; a refused create() is ignored.
	 */
	public static void respawn(final Unit unit) {
		if (Building.isInside(unit.tile)) {
			create(0, unit.tile);
		}
	}

	/**
	 * Rebuilds front from heroUnits and back from monsterUnits by matching the saved serials in
	 * order; the first unit with a matching serial is taken, and serials with no match are
	 * dropped.
	 */
	public final void sortFormation() {
		final Formation formation = this.formation;
		formation.front = new java.util.Vector();
		for (int i = 0; i < formation.frontOrder.length; ++i) {
			final int level = formation.frontOrder[i];
			for (int j = 0; j < formation.game.heroUnits.size(); ++j) {
				final Unit unit = (Unit)formation.game.heroUnits.elementAt(j);
				if (level == unit.serial) {
					formation.front.addElement(unit);
					break;
				}
			}
		}
		formation.back = new java.util.Vector();
		for (int l = 0; l < formation.backOrder.length; ++l) {
			final int level = formation.backOrder[l];
			for (int k = 0; k < formation.game.monsterUnits.size(); ++k) {
				final Unit unit = (Unit)formation.game.monsterUnits.elementAt(k);
				if (level == unit.serial) {
					formation.back.addElement(unit);
					break;
				}
			}
		}
	}
	
	/**
	 * Resetting stateTimer makes the 100-step wait of state 1 count from the moment the state is
	 * entered.
	 */
	public final void setState(final int state) {
		this.state = state;
		this.stateTimer = 0;
	}
	
	/**
	 * Reads fields in exactly the order save() writes them, so the two methods must change
	 * together.
	 */
	public final void load(final InputStream inputStream) {
		this.id = DataIO.readInt(inputStream);
		for (int i = 0; i < this.position.length; ++i) {
			this.position[i] = DataIO.readShort(inputStream);
		}
		this.spawnedCount = DataIO.readShort(inputStream);
		this.maxMonsters = DataIO.readShort(inputStream);
		this.budget = DataIO.readInt(inputStream);
		this.kind = DataIO.readShort(inputStream);
		this.leaderLevel = DataIO.readShort(inputStream);
		this.state = DataIO.readShort(inputStream);
		this.stateTimer = DataIO.readInt(inputStream);
		this.ticks = DataIO.readInt(inputStream);
		final Formation formation = this.formation;
		// Each list length is read as a short and followed by that many int serials.
		final short d = DataIO.readShort(inputStream);
		formation.frontOrder = new int[d];
		for (int j = 0; j < d; ++j) {
			formation.frontOrder[j] = DataIO.readInt(inputStream);
		}
		final short d2 = DataIO.readShort(inputStream);
		formation.backOrder = new int[d2];
		for (int k = 0; k < d2; ++k) {
			formation.backOrder[k] = DataIO.readInt(inputStream);
		}
		formation.speed = DataIO.readShort(inputStream);
		formation.timer = DataIO.readInt(inputStream);
		formation.phase = DataIO.readShort(inputStream);
		formation.cycle = DataIO.readInt(inputStream);
		formation.period = DataIO.readInt(inputStream);
	}
	
	/**
	 * Most fields are narrowed to short here, so values outside the short range do not survive a
	 * save and load.
	 */
	public final void save(final OutputStream outputStream) throws IOException {
		DataIO.writeInt(outputStream, this.id);
		for (int i = 0; i < this.position.length; ++i) {
			DataIO.writeShort(outputStream, (short)this.position[i]);
		}
		DataIO.writeShort(outputStream, (short)this.spawnedCount);
		DataIO.writeShort(outputStream, (short)this.maxMonsters);
		DataIO.writeInt(outputStream, this.budget);
		DataIO.writeShort(outputStream, (short)this.kind);
		// Writes -1 when there is no leader.
		if (this.leader != null) {
			DataIO.writeShort(outputStream, (short)this.leader.serial);
		}
		else {
			DataIO.writeShort(outputStream, (short)(-1));
		}
		DataIO.writeShort(outputStream, (short)this.state);
		DataIO.writeInt(outputStream, this.stateTimer);
		DataIO.writeInt(outputStream, this.ticks);
		final Formation formation = this.formation;
		DataIO.writeShort(outputStream, (short)formation.front.size());
		for (int j = 0; j < formation.front.size(); ++j) {
			DataIO.writeInt(outputStream, ((Unit)formation.front.elementAt(j)).serial);
		}
		DataIO.writeShort(outputStream, (short)formation.back.size());
		for (int k = 0; k < formation.back.size(); ++k) {
			DataIO.writeInt(outputStream, ((Unit)formation.back.elementAt(k)).serial);
		}
		DataIO.writeShort(outputStream, (short)formation.speed);
		DataIO.writeInt(outputStream, formation.timer);
		DataIO.writeShort(outputStream, (short)formation.phase);
		DataIO.writeInt(outputStream, formation.cycle);
		DataIO.writeInt(outputStream, formation.period);
	}
	
	/**
	 * Returns true only in state 1 once 100 steps have passed since the state was entered; every
	 * other path returns false.
	 */
	public final boolean update() {
		boolean b = false;
		++this.stateTimer;
		if (this.state == 0) {
			// Same zone check as create(): if the area now touches the zone, the units are
			// released and the encounter ends.
			for (int i = 0; i < 3; ++i) {
				if (GameMap.insideZoneInclusive(this.position[0] - 1 + i, this.position[1] - 1)) {
					this.releaseUnits();
					this.setState(1);
					this.game.gameForm.updateTileFlags();
					return b;
				}
			}
			if (this.formation != null) {
				this.formation.tick();
			}
			this.nearbyCount = 0;
			for (int j = 0; j < this.game.heroUnits.size(); ++j) {
				final Unit hero = (Unit)this.game.heroUnits.elementAt(j);
				if (MathUtil.rectsOverlap(this.position[0] - 1, this.position[1] - 1, 2, 2, hero.tile[0], hero.tile[1], 0, 0, false)) {
					++this.nearbyCount;
				}
			}
			this.liveCount = 0;
			for (int k = 0; k < this.game.monsterUnits.size(); ++k) {
				final Encounter encounter = ((Unit)this.game.monsterUnits.elementAt(k)).getEncounter();
				if (encounter != null && encounter.id == this.id) {
					++this.liveCount;
				}
			}
			if (this.liveCount < 5 && this.spawnedCount < 5) {
				MathUtil.random(1000);
			}
			// Copies the terrain danger grids into both the working and saved grids.
			for (int l = 0; l < this.heights.length; ++l) {
				for (int c = 0; c < this.heights[l].length; ++c) {
					this.heights[l][c] = this.game.terrain.tileDanger[l][c];
					this.savedHeights[l][c] = this.heights[l][c];
					this.costs[l][c] = this.game.terrain.tileDangerAlt[l][c];
					this.savedCosts[l][c] = this.costs[l][c];
				}
			}
			if (this.spawnedCount > 0 && this.liveCount == 0) {
				// Every spawned monster is gone; the encounter ends.
				this.setState(1);
				if (Encounter.nearby.size() > 0) {
					Encounter.nearby.removeAllElements();
				}
				// Reward timings are offsets from the last entry of Unit.timingTable[6].
				final int base = Unit.timingTable[6][Unit.timingTable[6].length - 1];
				for (int m = 0; m < this.game.heroUnits.size(); ++m) {
					final Unit hero = (Unit)this.game.heroUnits.elementAt(m);
					// Rewards go to heroes in the 3x3 tiles around the position that are not
					// hidden and not in action state 2.
					if (hero.tile[0] >= this.position[0] - 1 && hero.tile[0] <= this.position[0] + 1 && hero.tile[1] >= this.position[1] - 1 && hero.tile[1] <= this.position[1] + 1
							&& !hero.hidden && hero.actionState != 2) {
						Encounter.nearby.addElement(hero);
					}
				}
				// Integer share of half the budget, e.g. a budget of 75 gives 37.
				final int share = this.budget * 50 / 100;
				for (int index = 0; index < Encounter.nearby.size(); ++index) {
					final Unit hero = (Unit)Encounter.nearby.elementAt(index);
					// Staggers heroes 4 steps apart: 10 for the first, 14 for the second, 18 for
					// the third.
					final int delay = index * 4 + 10;
					if (hero.alertLevel >= 2) {
						hero.changeState(10);
					}
					hero.clearCounter();
					final Player player = this.game.players[hero.cellIndex];
					int hit;
					// Effect chance by player tier: 15% for tier 0, 40% for tier 1 and 60% for any
					// other tier.
					if (player.tier == 0) {
						if (MathUtil.random(100) < 15) {
							hit = 1;
						}
						else {
							hit = 0;
						}
					}
					else if (player.tier == 1) {
						if (MathUtil.random(100) < 40) {
							hit = 1;
						}
						else {
							hit = 0;
						}
					}
					else if (MathUtil.random(100) < 60) {
						hit = 1;
					}
					else {
						hit = 0;
					}
					if (hit != 0) {
						hero.queueEffect(5, delay - 5);
					}
					// Each hero gets its own player bonus plus the shared part; the popup is
					// queued Player.delayOffset earlier than the scheduled payment.
					final int amount = player.bonus + share;
					player.prepare();
					hero.queuePopup(base + 16 + delay - Player.delayOffset, amount);
					player.schedule(base + 16 + delay, amount);
				}
				// Event 91 is shown only on the first clear.
				if (!this.game.isEventDone(91)) {
					this.game.showEvent(91, null, null);
				}
				this.game.gameForm.updateTileFlags();
				b = false;
			}
			else {
				// Only steps without a clear count toward the 600-step timeout.
				++this.ticks;
				if (this.ticks >= 600) {
					this.releaseUnits();
					this.setState(1);
					this.game.gameForm.updateTileFlags();
				}
				b = false;
			}
		}
		else if (this.state == 1) {
			if (this.stateTimer >= 100) {
				b = true;
			}
		}
		else if (this.state != 2) {
			if (this.state == 3) {
				final Building activeTarget = this.session.currentQuest;
				// Without a current quest the encounter drops its building, releases its monsters
				// and ends.
				if (activeTarget == null) {
					Building.clear();
					this.releaseUnits();
					this.setState(1);
					this.game.gameForm.updateTileFlags();
				}
				else {
					final Equipment equipment = activeTarget.getEquipment();
					if (this.formation != null) {
						this.formation.tick();
					}
					this.nearbyCount = 0;
					for (int h = 0; h < this.game.heroUnits.size(); ++h) {
						final Unit hero = (Unit)this.game.heroUnits.elementAt(h);
						if (MathUtil.rectsOverlap(this.position[0] - 1, this.position[1] - 1, 2, 2, hero.tile[0], hero.tile[1], 0, 0, false)) {
							++this.nearbyCount;
						}
					}
					this.liveCount = 0;
					for (int mIndex = 0; mIndex < this.game.monsterUnits.size(); ++mIndex) {
						final Encounter encounter = ((Unit)this.game.monsterUnits.elementAt(mIndex)).getEncounter();
						if (encounter != null && encounter.id == this.id) {
							++this.liveCount;
						}
						if (encounter == null) {
							System.out.println("■ERROR MAA.java proc_monsterAppear() maa == null となる怪物の発生");
						}
					}
					int canSpawn;
					// A spawn is allowed only while below maxMonsters and while fewer monsters are
					// alive than heroes are nearby; at most one spawns per update.
					if (this.spawnedCount < this.maxMonsters && this.liveCount < this.nearbyCount) {
						canSpawn = 1;
					}
					else {
						canSpawn = 0;
					}
					if (canSpawn != 0) {
						if (Encounter.candidates.size() > 0) {
							Encounter.candidates.removeAllElements();
						}
						// Collects neighbour tiles inside the map whose content is 4, skipping
						// neighbour index 4.
						for (int dir = 0; dir < MathUtil.neighbors.length; ++dir) {
							if (dir != 4) {
								final int x = this.position[0] + MathUtil.neighbors[dir][0];
								final int y = this.position[1] + MathUtil.neighbors[dir][1];
								if (x >= 0 && x < GameMap.mapWidth && y >= 0 && y < GameMap.mapHeight && this.game.tiles[y][x].content == 4) {
									Encounter.candidates.addElement(new int[] { x, y });
								}
							}
						}
						if (Encounter.candidates.size() != 0) {
							final int[] point = (int[])Encounter.candidates.elementAt(MathUtil.random(Encounter.candidates.size()));
							// A candidate inside the zone is skipped without a spawn; a later
							// update rolls again.
							if (!GameMap.insideZone(point[0], point[1])) {
								boolean last;
								// last marks the spawn that brings spawnedCount to maxMonsters,
								// e.g. the fifth spawn when maxMonsters is 5 and four have
								// spawned.
								if (this.spawnedCount == this.maxMonsters - 1) {
									last = true;
								}
								else {
									last = false;
								}
								final Unit monster = this.spawnUnit(point, Unit.questMonsterKind(equipment, last));
								this.members.addElement(monster);
								// Flag 16384 makes Formation pick this unit's pattern from
								// Unit.hardnessLevels.
								if (last && Bits.isSet(equipment.attributes, 2)) {
									monster.flags = Bits.set(monster.flags, 16384);
								}
								monster.setEncounter(this);
								// Counting the new monster at once keeps the clear check below
								// from firing during this same update.
								++this.liveCount;
							}
						}
					}
					for (int row = 0; row < this.heights.length; ++row) {
						for (int col = 0; col < this.heights[row].length; ++col) {
							this.heights[row][col] = this.game.terrain.tileDanger[row][col];
							this.savedHeights[row][col] = this.heights[row][col];
							this.costs[row][col] = this.game.terrain.tileDangerAlt[row][col];
							this.savedCosts[row][col] = this.costs[row][col];
						}
					}
					// The quest clears only after every monster has spawned and none is left
					// alive.
					if (this.spawnedCount > 0 && this.spawnedCount >= this.maxMonsters && this.liveCount == 0) {
						this.setState(1);
						final int base = Unit.timingTable[6][Unit.timingTable[6].length - 1];
						// With an empty budget and equipment attribute 2, the budget comes from
						// the cooldown of the equipment's tower.
						if (this.budget <= 0 && Bits.isSet(equipment.attributes, 2)) {
							this.budget = this.game.towers[equipment.towerIndex].computeCooldown();
						}
						final int share = this.budget * 50 / 100;
						for (int a = 0; a < this.session.adventurers.size(); ++a) {
							// adventurers holds player indices; each player's hero is the unit
							// whose current tile carries the player's characterId.
							final Player player2 = this.game.players[(int)this.session.adventurers.elementAt(a)];
							Unit hero = null;
							for (int u = 0; u < this.game.heroUnits.size(); ++u) {
								final Unit candidate = (Unit)this.game.heroUnits.elementAt(u);
								if (candidate.getCurrentTile().characterId == player2.characterId) {
									hero = candidate;
									break;
								}
							}
							if (hero != null) {
								// Heroes in action state 0, 2 or 16 skip the heal and state change
								// but still get paid; tier 1 uses 30% here instead of 40%.
								if (hero.actionState != 2 && hero.actionState != 16 && hero.actionState != 0) {
									hero.setHealth(hero.getMaxHp());
									hero.changeState(10);
									int hit;
									if (player2.tier == 0) {
										if (MathUtil.random(100) < 15) {
											hit = 1;
										}
										else {
											hit = 0;
										}
									}
									else if (player2.tier == 1) {
										if (MathUtil.random(100) < 30) {
											hit = 1;
										}
										else {
											hit = 0;
										}
									}
									else if (MathUtil.random(100) < 60) {
										hit = 1;
									}
									else {
										hit = 0;
									}
									if (hit != 0) {
										hero.startAnimation();
									}
								}
								final int amount = player2.bonus + share;
								player2.prepare();
								// Every adventurer is paid at the same fixed offset of 20, with no
								// stagger.
								hero.queuePopup(base + 20 - Player.delayOffset, amount);
								player2.schedule(base + 20, amount);
								hero.flags = Bits.clear(hero.flags, 2048);
							}
						}
						this.game.gameForm.updateTileFlags();
						final TownScreen rewardScreen = new TownScreen(30);
						rewardScreen.mode = share;
						rewardScreen.card = equipment;
						GameState.post(rewardScreen);
						final TownScreen resultScreen = new TownScreen(31);
						resultScreen.clearedQuest = activeTarget;
						resultScreen.card = equipment;
						// The two adventurers are drawn independently, so the same one can appear
						// twice.
						resultScreen.mode = (int)this.session.adventurers.elementAt(MathUtil.random(this.session.adventurers.size()));
						resultScreen.argB = (int)this.session.adventurers.elementAt(MathUtil.random(this.session.adventurers.size()));
						GameState.post(resultScreen);
						if (Bits.isSet(equipment.attributes, 2)) {
							this.game.showEvent(equipment.slot + 145, null, null);
							this.game.showEvent(152, this.game.towers[equipment.towerIndex].title, null);
						}
						this.game.showEvent(126, null, null);
						this.session.addClearedQuest(equipment.maxStack);
						Building.apply(equipment);
						Building.clear();
						this.game.updateStatus();
						// The first clear applies growth and shows event 128; later clears only
						// add session flag 16 if it is missing.
						if (!this.game.isEventDone(128)) {
							this.session.applyGrowth();
							this.game.showEvent(128, null, null);
						}
						else if (!this.session.hasFlag(16)) {
							this.session.addFlag(16);
						}
						if (!this.game.isEventDone(205)) {
							this.game.showEvent(205, null, null);
						}
					}
				}
			}
		}
		return b;
	}
	
	/**
	 * Each matching monster moves to state 3 at speed 1 with its route starting from where it
	 * stands; none is removed from the monster list.
	 */
	public final void releaseUnits() {
		for (int i = 0; i < this.game.monsterUnits.size(); ++i) {
			final Unit unit = (Unit)this.game.monsterUnits.elementAt(i);
			final Encounter encounter = unit.getEncounter();
			if (encounter != null && encounter.id == this.id) {
				unit.changeState(3);
				unit.speed = 1;
				unit.route.setOrigin(unit.position);
			}
		}
	}
	
	static {
		Encounter.forcedKind = 0;
		Encounter.candidates = new java.util.Vector();
		Encounter.nearby = new java.util.Vector();
		Encounter.nearThresholds = new int[] { 80, 95, 100 };
		Encounter.farThresholds = new int[] { 50, 80, 95, 100 };
		Encounter.lastFailReason = 0;
		Encounter.nextId = 0;
		Encounter.failReasonNames = new String[] { "街範囲内", "maaと被る_NORMAL", "maaと被る_QUEST" };
	}
}
