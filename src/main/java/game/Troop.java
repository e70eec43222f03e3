/*
 * Runs one troop: a group of units attached to the building at state.buildings[side], which moves
 * through three modes driven by update once per tick. In mode 0 it waits until timer reaches
 * nextTick, in mode 1 the selected units advance along a track while energy follows the furthest
 * one and actionQueue entries fire at progress thresholds, and in mode 2 it waits out a delay and
 * then settles the current quest or frees its tile. The pending list drives the status indicators
 * that drawBack paints, and tickPending ages its head entry. readState and writeState must keep
 * the same field order, and linkMembers must run after readState to turn the saved unit serials
 * back into selected. getPosition and drawBack reuse static buffers that every troop shares.
 */
package game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.game.Building;
import app.game.Building2;
import app.game.Equipment;
import app.game.Piece;
import app.game.Player;
import app.village.BaseScreen;
import app.village.TownScreen;
import core.GameState;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;

public final class Troop {
	/**
	 * Row count of counters; addCounterA, addCounterB and getCounterTotal index rows with
	 * state.calendar.date[2], so that value must stay below 12.
	 */
	public static final int LAND_COUNT = 12;

	/**
	 * Ascending age bounds for the head pending entry: drawBack picks the first index whose bound
	 * is above the entry's age and clamps to the last index. For example, age 10 fails 4 and 8 and
	 * stops at 12, giving frame 2.
	 */
	private static int VISUAL_THRESHOLDS_A[] = { 4, 8, 12,
			16, 44, };
	private static int VISUAL_THRESHOLDS_B[] = { 2, 4, 6,
			9, 12, 15, 43, };
	private static int VISUAL_THRESHOLDS_C[] = { 2, 4, 6,
			9, 12, 15, 43, };

	/**
	 * Lifetime in ticks of a pending entry, indexed by its kind in tickPending: kind 0 lives 44
	 * ticks, kinds 1 to 6 live 43, and kind 7 lives 60. A kind above 7 would index past the end.
	 */
	private static int VISUAL_COOLDOWNS[] = {
			VISUAL_THRESHOLDS_A[VISUAL_THRESHOLDS_A.length - 1],
			VISUAL_THRESHOLDS_B[VISUAL_THRESHOLDS_B.length - 1],
			VISUAL_THRESHOLDS_B[VISUAL_THRESHOLDS_B.length - 1],
			VISUAL_THRESHOLDS_B[VISUAL_THRESHOLDS_B.length - 1],
			VISUAL_THRESHOLDS_B[VISUAL_THRESHOLDS_B.length - 1],
			VISUAL_THRESHOLDS_B[VISUAL_THRESHOLDS_B.length - 1],
			VISUAL_THRESHOLDS_B[VISUAL_THRESHOLDS_B.length - 1], 60, };

	/**
	 * Energy at which mode 1 ends; setMode(1) derives it from baseX, and toProgress scales against
	 * the quest troop's copy of it.
	 */
	private int maxEnergy;

	private int energyPercent;

	private int prevEnergyPercent;

	private static int SPRITE_OFFSETS_A[][] = {
			{ 0, 4, 0 },
			{ 0, 3, 1 },
			{ 0, 1, 2 },
			{ 0, 0, 2 },
			{ 0, 0, 2 },
			{ 0, 0, 2 },
			{ 0, 0, 2 },
			{ 0, 0, 1 } };

	private static int SPRITE_OFFSETS_B[][] = {
			{ 1, -3, 1 },
			{ -5, 1, 1 },
			{ -2, 11, 1 },
			{ 37, 4, 1 },
			{ 40, -2, 0 },
			{ -4, -3, 1 },
			{ 0, 3, 2 },
			{ 35, -5, 2 },
			{ 41, -2, 2 },
			{ 38, 3, 2 } };

	/**
	 * Scratch screen coordinates shared by every troop; drawBack refills it through
	 * CameraView.toScreen before each use.
	 */
	private static int screenPos[] = new int[2];

	/**
	 * Used only for category 9 buildings. The three tables cycle over colorIndex modulo 27: the
	 * first threshold above the phase selects a frame delta and an x,y jiggle. For example,
	 * colorIndex 40 gives phase 13, then index 4, frame 3 and offset (2,-3).
	 */
	private static final int TIMER_THRESHOLDS[] = { 3, 6, 9, 12, 18, 21, 24, 27 };
	private static final int TIMER_FRAME_DELTAS[] = { -1, 0, 1, 2, 3, 2, 1, 0 };
	private static final int TIMER_OFFSET_TABLE[][] = {
			{ 0, 0 },
			{ 0, 0 },
			{ 0, -1 },
			{ 1, -2 },
			{ 2, -3 },
			{ 1, -2 },
			{ 0, -1 },
			{ 0, 0 } };

	/**
	 * Returned by getPosition itself, not a copy, so each call overwrites the result of the
	 * previous one for every troop.
	 */
	private static int positionBuf[] = new int[2];

	/**
	 * Unit serials loaded by readState; they only become units in selected once linkMembers runs.
	 */
	private int[] memberUids;

	/**
	 * Lowest number not used by another troop in Battle actors; assigned in setPosition.
	 */
	public int index;

	public int slot;

	/**
	 * Index into state.buildings; every building lookup in this class goes through it.
	 */
	public int side;

	/**
	 * 0 waits for nextTick, 1 advances the units, and 2 waits out the finish delay; setMode resets
	 * timer whenever it changes this.
	 */
	public int mode;

	/**
	 * Ticks since the last setMode call, incremented at the start of update.
	 */
	public int timer;

	/**
	 * Furthest tripDistance reached during mode 1; it only rises there, and drawEnergy draws
	 * nothing while it is negative.
	 */
	public int energy;

	/**
	 * Read by setMode(1) over the range 1 to 9 to scale maxEnergy.
	 */
	public int baseX;

	public int baseY;

	/**
	 * Bit 1 makes drawBack show the stance icon when the building has no notice or warning.
	 */
	public int stance;

	/**
	 * When the building layout is 1, 0 picks the left x offset in getPosition and any other value
	 * picks the right.
	 */
	public int formation;

	/**
	 * Player index used when autoFlag is 1 at a type 12 building, or -1 for none; setPosition
	 * resets it to -1.
	 */
	public int pendingAction;

	public int autoFlag;

	/**
	 * Timer value at which mode 0 ends; setMode(0) sets it from the building interval.
	 */
	public int nextTick;

	public int spare;

	public boolean active;

	/**
	 * Each entry is an int array read as {threshold, kind, state, age, a, b}. addCard reads kind,
	 * update reads all six, and writeState stores each value as a short, so the values must fit in
	 * 16 bits.
	 */
	public Vector actionQueue = new Vector();

	/**
	 * One row per calendar period: column 0 is raised by addCounterA and column 1 by addCounterB,
	 * and getCounterTotal nets them up to the current period.
	 */
	public int[][] counters = new int[LAND_COUNT][2];

	public Vector skillList = new Vector();

	public int[] statList = new int[2];

	private GameState state = GameState.getInstance();

	private Battle battle = Battle.getInstance();

	/**
	 * update, getPosition and drawEnergy all read members[0], so those calls need at least one
	 * member; the constructor leaves the array empty.
	 */
	public PathNode[] members;

	/**
	 * Units in this troop. In mode 1, index 0 is the lead and each later unit is spaced against
	 * the one before it, so order matters.
	 */
	public Vector selected;

	/**
	 * Indicator entries {kind, age}; only the head is drawn and aged, and addPending keeps the
	 * kinds distinct.
	 */
	public Vector pending;

	/**
	 * Track position handed to Unit.chooseMoveTarget and Obstacle.clear, and compared against
	 * target troops when a mode 2 troop leaves without a quest.
	 */
	public int[] lastPos;

	public int[] hitBuf;

	public int[] dmgBuf;

	/**
	 * memberUids stays null here, so linkMembers may only be called after readState has filled it.
	 */
	public Troop() {
		members = new PathNode[0];
		selected = new Vector();
		pending = new Vector();
		lastPos = new int[2];
		hitBuf = new int[3];
		dmgBuf = new int[3];
		actionQueue = new Vector();
		counters = new int[LAND_COUNT][2];
	}

	/** Maps a value onto 0..100 of the active target troop's maxEnergy. */
	public static int toProgress(int value) {
		int progress = 0;
		Target quest = Battle.getInstance().currentQuest;
		if (quest != null) {
			Troop troop = quest.getTroop();
			if (troop != null) {
				progress = MathUtil.mapRange(value, 0, troop.maxEnergy, 0, 100, true);
			}
		}
		return progress;
	}

	/**
	 * Rebuilds selected in memberUids order by finding, for each uid, the first unit in
	 * state.units with the same serial, so a lookup scans the whole unit list in the worst case.
	 */
	public final void linkMembers() {
		selected = new Vector();
		for (int i = 0; i < memberUids.length; i++) {
			int uid = memberUids[i];
			boolean found = false;
			for (int k = 0; k < state.units.size(); k++) {
				Unit unit = (Unit) state.units.elementAt(k);
				if (uid == unit.serial) {
					selected.addElement(unit);
					found = true;
					break;
				}
			}
			// An unmatched uid is only logged, so selected can end up shorter than memberUids and
			// the load carries on.
			if (!found) {
				System.out
						.println((new StringBuilder(
								"\u25a0Tenant.java deserialize2() human \u89d2\u8272\u63a2\u7d22\u5931\u8d25 i = "))
								.append(i).append(", uid = ").append(uid)
								.toString());
			}
		}
	}

	/**
	 * Places the troop at a building and track position and gives it a fresh index and slot. It
	 * sets mode to 1 directly rather than through setMode, so timer, energy and maxEnergy keep
	 * their old values. The troop's units and indicators are cleared.
	 */
	public final void setPosition(int buildingIndex, int pos[]) {
		side = buildingIndex;
		lastPos[0] = pos[0];
		lastPos[1] = pos[1];
		Vector actors = Battle.getInstance().actors;
		// lowest index not used by any other troop
		for (int i = 0;; i++) {
			boolean indexFree = true;
			for (int k = 0; k < actors.size(); k++) {
				Troop troop = (Troop) actors.elementAt(k);
				if (troop.index == i) {
					indexFree = false;
					break;
				}
			}
			if (indexFree == true) {
				index = i;
				break;
			}
		}
		Vector troops = Battle.getInstance().actors;
		// lowest slot not used by another troop of the same building
		for (int l = 0;; l++) {
			boolean slotFree = true;
			for (int i2 = 0; i2 < troops.size(); i2++) {
				Troop troop = (Troop) troops.elementAt(i2);
				// Compares each troop's building id with buildingIndex, so slots are unique only among
				// troops whose building id equals buildingIndex.
				if (troop.getBuilding().id == buildingIndex && troop.slot == l) {
					slotFree = false;
					break;
				}
			}
			if (slotFree == true) {
				slot = l;
				break;
			}
		}
		mode = 1;
		pendingAction = -1;
		if (selected.size() > 0) {
			selected.removeAllElements();
		}
		if (pending.size() > 0) {
			pending.removeAllElements();
		}
	}

	/**
	 * For a category 5 building, resets the unit's trip and releases it from its current tile
	 * before it joins. Only the first unit of a fresh approach (no units yet and energy 0) can
	 * raise the two checks below. The unit is appended in every case.
	 */
	public final void addCard(Unit unit) {
		if (getBuilding().category == 5) {
			unit.tripDistance = 0;
			unit.lastTripDistance = 0;
			unit.progress = 0;
			unit.getCurrentTile().release(unit);
			unit.moveState = 0;
			unit.moveTimer = 0;
			if (selected.size() == 0 && energy == 0) {
				boolean noKind1 = true;
				int scanned = 0;
				// The last queue entry is excluded from the scan. An empty or single-entry queue
				// leaves scanned at 0, so no event fires.
				for (int j = 0; j < actionQueue.size() - 1; j++) {
					int entry[] = (int[]) actionQueue.elementAt(j);
					if (entry[1] == 1) {
						noKind1 = false;
						break;
					}
					scanned++;
				}

				// Fires only when at least five entries come before the last one and none of them
				// has kind 1, which means six or more queue entries. The event id is 168 plus
				// MathUtil.random(2).
				if (noKind1 == true && scanned >= 5) {
					BaseScreen screen = state.triggerEvent(168 + MathUtil.random(2), null, null);
					screen.playerId = unit.getCurrentTile().id;
					screen.displayMode = 1;
				}
				scanned = 0;
				boolean noKind0 = true;
				for (int l = 0; l < actionQueue.size() - 1; l++) {
					int entry[] = (int[]) actionQueue.elementAt(l);
					if (entry[1] == 0) {
						noKind0 = false;
						break;
					}
					scanned++;
				}

				// Same test as above with kind 0 entries, using event ids offset from 170.
				if (noKind0 == true && scanned >= 5) {
					BaseScreen screen = state.triggerEvent(170 + MathUtil.random(2), null, null);
					screen.playerId = unit.getCurrentTile().id;
					screen.displayMode = 1;
				}
			}
		}
		selected.addElement(unit);
	}

	/**
	 * Field order and widths must match writeState exactly, since nothing in the stream marks
	 * field boundaries.
	 */
	public final void readState(InputStream inputstream) {
		index = StreamUtil.readInt(inputstream);
		slot = StreamUtil.readInt(inputstream);
		side = StreamUtil.readShort(inputstream);
		mode = StreamUtil.readShort(inputstream);
		timer = StreamUtil.readInt(inputstream);
		energy = StreamUtil.readInt(inputstream);
		maxEnergy = StreamUtil.readInt(inputstream);
		energyPercent = StreamUtil.readInt(inputstream);
		prevEnergyPercent = StreamUtil.readInt(inputstream);
		actionQueue = new Vector();
		// Queue entries are stored with their own length prefix, so entries of different lengths
		// round-trip.
		short queueSize = StreamUtil.readShort(inputstream);
		for (int i = 0; i < queueSize; i++) {
			int entry[] = new int[StreamUtil.readShort(inputstream)];
			for (int j = 0; j < entry.length; j++) {
				entry[j] = StreamUtil.readShort(inputstream);
			}

			actionQueue.addElement(entry);
		}

		baseX = StreamUtil.readShort(inputstream);
		baseY = StreamUtil.readShort(inputstream);
		stance = StreamUtil.readInt(inputstream);
		// Member serials go into memberUids rather than selected; linkMembers resolves them
		// against state.units later.
		short memberCount = StreamUtil.readShort(inputstream);
		memberUids = new int[memberCount];
		for (int k = 0; k < memberCount; k++) {
			memberUids[k] = StreamUtil.readInt(inputstream);
		}

		// The pairs must still be consumed so that formation and the fields after it are read from
		// the right offset.
		short pendingCount = StreamUtil.readShort(inputstream);
		pending = new Vector();
		// saved entries are read but not restored
		for (int l = 0; l < pendingCount; l++) {
			int entry[] = {
					StreamUtil.readShort(inputstream), StreamUtil.readShort(inputstream) };
		}

		formation = StreamUtil.readShort(inputstream);
		// lastPos and hitBuf lengths come from the constructor (2 and 3), so those lengths are
		// part of the format.
		for (int i1 = 0; i1 < lastPos.length; i1++) {
			lastPos[i1] = StreamUtil.readShort(inputstream);
		}

		for (int j1 = 0; j1 < hitBuf.length; j1++) {
			hitBuf[j1] = StreamUtil.readInt(inputstream);
		}

		pendingAction = StreamUtil.readShort(inputstream);
		autoFlag = StreamUtil.readShort(inputstream);
		// Always reads LAND_COUNT pairs, matching the fixed count that writeState writes.
		for (int k1 = 0; k1 < counters.length; k1++) {
			counters[k1][0] = StreamUtil.readInt(inputstream);
			counters[k1][1] = StreamUtil.readInt(inputstream);
		}

		skillList = new Vector();
		short skillCount = StreamUtil.readShort(inputstream);
		for (int l1 = 0; l1 < skillCount; l1++) {
			skillList.addElement((new int[] {
					StreamUtil.readInt(inputstream), StreamUtil.readInt(inputstream) }));
		}

		nextTick = StreamUtil.readInt(inputstream);
		for (int k2 = 0; k2 < statList.length; k2++) {
			statList[k2] = StreamUtil.readInt(inputstream);
		}

	}

	/**
	 * The (short) casts keep only the low 16 bits, so side, mode, baseX, baseY, formation,
	 * lastPos, pendingAction, autoFlag and every queue and pending value must fit a short to
	 * survive a save and load.
	 */
	public final void writeState(OutputStream outputstream) throws IOException {
		StreamUtil.writeInt(outputstream, index);
		StreamUtil.writeInt(outputstream, slot);
		StreamUtil.writeShort(outputstream, (short) side);
		StreamUtil.writeShort(outputstream, (short) mode);
		StreamUtil.writeInt(outputstream, timer);
		StreamUtil.writeInt(outputstream, energy);
		StreamUtil.writeInt(outputstream, maxEnergy);
		StreamUtil.writeInt(outputstream, energyPercent);
		StreamUtil.writeInt(outputstream, prevEnergyPercent);
		StreamUtil.writeShort(outputstream, (short) actionQueue.size());
		for (int i = 0; i < actionQueue.size(); i++) {
			int entry[] = (int[]) actionQueue.elementAt(i);
			StreamUtil.writeShort(outputstream, (short) entry.length);
			for (int j = 0; j < entry.length; j++) {
				StreamUtil.writeShort(outputstream, (short) entry[j]);
			}

		}

		StreamUtil.writeShort(outputstream, (short) baseX);
		StreamUtil.writeShort(outputstream, (short) baseY);
		StreamUtil.writeInt(outputstream, stance);
		// Units are saved as their serials; readState reads them back into memberUids.
		StreamUtil.writeShort(outputstream, (short) selected.size());
		for (int k = 0; k < selected.size(); k++) {
			Unit unit = (Unit) selected.elementAt(k);
			StreamUtil.writeInt(outputstream, unit.serial);
		}

		StreamUtil.writeShort(outputstream, (short) pending.size());
		for (int l = 0; l < pending.size(); l++) {
			int entry[] = (int[]) pending.elementAt(l);
			StreamUtil.writeShort(outputstream, (short) entry[0]);
			StreamUtil.writeShort(outputstream, (short) entry[1]);
		}

		StreamUtil.writeShort(outputstream, (short) formation);
		for (int i1 = 0; i1 < lastPos.length; i1++) {
			StreamUtil.writeShort(outputstream, (short) lastPos[i1]);
		}

		for (int j1 = 0; j1 < hitBuf.length; j1++) {
			StreamUtil.writeInt(outputstream, hitBuf[j1]);
		}

		StreamUtil.writeShort(outputstream, (short) pendingAction);
		StreamUtil.writeShort(outputstream, (short) autoFlag);
		for (int k1 = 0; k1 < counters.length; k1++) {
			StreamUtil.writeInt(outputstream, counters[k1][0]);
			StreamUtil.writeInt(outputstream, counters[k1][1]);
		}

		StreamUtil.writeShort(outputstream, (short) skillList.size());
		for (int l1 = 0; l1 < skillList.size(); l1++) {
			int entry[] = (int[]) skillList.elementAt(l1);
			StreamUtil.writeInt(outputstream, entry[0]);
			StreamUtil.writeInt(outputstream, entry[1]);
		}

		StreamUtil.writeInt(outputstream, nextTick);
		for (int i2 = 0; i2 < statList.length; i2++) {
			StreamUtil.writeInt(outputstream, statList[i2]);
		}

	}

	/**
	 * Draws the overlays above the troop: at most one status icon (notice, warning or stance),
	 * then the head pending indicator, and then either up to four unit cards for category 2 or one
	 * portrait with an animated sprite for category 9.
	 */
	public final void drawBack(GraphicsCanvas canvas) {
		Building building = getBuilding();
		CameraView.toScreen(getPosition(), screenPos);
		if (building.showsNotice) {
			int i = 0;
			// colorIndex modulo 75 falls into five 15-tick phases, and the notice bobs only in the
			// first two. For example, colorIndex 100 gives 25, phase 1, so wave is called with 10.
			int x = (battle.colorIndex % 75) / 15;
			if (x == 0 || x == 1) {
				i = (int) MathUtil.wave(3.0F, 10, battle.colorIndex % 15);
			}
			state.mainSheet.animations[79].draw(canvas, screenPos[0], (screenPos[1] - 31) - i, state.mainSheet.images, 0);
		} else if (building.showsWarning) {
			state.mainSheet.animations[81].draw(canvas, screenPos[0], (screenPos[1] - 7) - 3, state.mainSheet.images, 0);
		} else if (Bits.has(stance, 1)) {
			state.subSheet.animations[2].draw(canvas, screenPos[0], (screenPos[1] - 7 - 3) - 16, state.subSheet.images, 0);
		}
		// Only the head entry is shown; later entries wait until tickPending removes it.
		if (pending.size() > 0) {
			int ai[] = (int[]) pending.elementAt(0);
			if (ai[0] == 0) {
				int j = 0;
				do {
					if (j >= VISUAL_THRESHOLDS_A.length
							|| ai[1] < VISUAL_THRESHOLDS_A[j]) {
						break;
					}
					j++;
				} while (true);
				if (j >= VISUAL_THRESHOLDS_A.length) {
					j = VISUAL_THRESHOLDS_A.length - 1;
				}
				if (building.type == 12) {
					state.mainSheet.animations[91].draw(canvas, screenPos[0],
							screenPos[1] - 32 - 5, state.mainSheet.images, j);
				} else {
					state.mainSheet.animations[68].draw(canvas, screenPos[0],
							screenPos[1] - 32 - 5, state.mainSheet.images, j);
				}
			} else if (ai[0] == 1 || ai[0] == 2 || ai[0] == 3) {
				// Kind 1 uses animation 69, kind 2 uses 70 and kind 3 uses 71.
				int k = ai[0] != 2 ? ai[0] != 3 ? 69 : 71 : 70;
				int k2 = 0;
				do {
					if (k2 >= VISUAL_THRESHOLDS_B.length
							|| ai[1] < VISUAL_THRESHOLDS_B[k2]) {
						break;
					}
					k2++;
				} while (true);
				if (k2 >= VISUAL_THRESHOLDS_B.length) {
					k2 = VISUAL_THRESHOLDS_B.length - 1;
				}
				// Over the first VISUAL_THRESHOLDS_B[2] (6) ticks of age the icon rises from 24 to
				// 31 pixels above the point; at age 3 it sits about halfway.
				int k3 = MathUtil.mapRange(ai[1], 0, VISUAL_THRESHOLDS_B[2],
						-24, -31, true);
				state.mainSheet.animations[k].drawLayer(canvas, screenPos[0],
						screenPos[1] + k3, state.mainSheet.images, k2, 0);
				if (k2 >= 3 && k2 <= 5) {
					state.mainSheet.animations[k].drawLayer(canvas, screenPos[0],
							screenPos[1] + k3, state.mainSheet.images, k2, 1);
				}
			} else if (ai[0] == 4 || ai[0] == 5 || ai[0] == 6) {
				// Kinds 4, 5 and 6 start at frames 0, 3 and 6. The age stage then adds 0 for
				// stages 0 to 1, 1 for stages 2 to 3 and 2 from stage 4. For example, kind 5 at
				// age 10 reaches stage 4 and uses frame 5.
				int l = 0;
				if (ai[0] == 4) {
					l = 0;
				} else if (ai[0] == 5) {
					l = 3;
				} else if (ai[0] == 6) {
					l = 6;
				}
				int l2 = 0;
				do {
					if (l2 >= VISUAL_THRESHOLDS_C.length
							|| ai[1] < VISUAL_THRESHOLDS_C[l2]) {
						break;
					}
					l2++;
				} while (true);
				if (l2 >= VISUAL_THRESHOLDS_C.length) {
					l2 = VISUAL_THRESHOLDS_C.length - 1;
				}
				if (l2 > 1) {
					if (l2 <= 3) {
						l++;
					} else {
						l += 2;
					}
				}
				int l3 = MathUtil.mapRange(ai[1], 0, VISUAL_THRESHOLDS_C[2],
						-32, -28, true);
				state.mainSheet.animations[85].drawLayer(canvas, screenPos[0],
						screenPos[1] + l3, state.mainSheet.images, l, 0);
			} else if (ai[0] == 7) {
				// The phase alternates every 6 ticks, giving y offsets of -29 and -31.
				int i1 = (ai[1] % 12) / 6;
				int i3 = (i1 * -2 - 1) - 28;
				state.mainSheet.animations[97]
						.drawLayer(canvas, screenPos[0],
								screenPos[1] + i3, state.mainSheet.images, 0, 0);
			}
		}
		// Only units with flag bit 32 get a card, and j3 counts drawn cards, so the cards stack 20
		// pixels upward with no gaps for skipped units. At most the first four units are
		// considered.
		if (building.category == 2 && selected.size() > 0) {
			int j1 = 23 + (screenPos[0] - 25);
			int j2 = screenPos[1] - 42;
			int j3 = 0;
			for (int i4 = 0; i4 < selected.size() && i4 < 4; i4++) {
				Unit cardentry1 = (Unit) selected.elementAt(i4);
				Player scenehostas1 = cardentry1
						.getCurrentTile();
				if (Bits.has(cardentry1.flags, 32)) {
					int j4 = j2 + j3 * -20;
					// Before frame2 reaches 200 minus waitOffset, the card shows a 30-pixel pink
					// wait bar. After that it shows the max hp number and a 26-pixel bar, green
					// for progressValues[1] of max hp and dark for the rest.
					if (cardentry1.frame2 < 200 - Building.waitOffset) {
						canvas.drawImage(state.mainSheet.images[67], j1 - 24, j4);
						int k4 = MathUtil
								.mapRange(cardentry1.frame2, 0, 200 - Building.waitOffset,
										0, 30, true);
						canvas.setColor(GraphicsCanvas.rgb(255, 83, 152));
						canvas.fillBar(j1 - 24 + 17, j4 + 13,
								k4, 2.0F);
						BaseScreen.drawPortrait(canvas, j1 + 1
								- 24, j4 + 1, cardentry1
								.getCurrentFrame().forPlayer(scenehostas1));
					} else {
						int k1 = j1 - 5;
						int l3 = j4 + 10;
						int l4 = l3 + 1;
						canvas.drawRegion(state.mainSheet.images[67],
								j1 - 24, j4, 0, 0, 17, 17);
						state.drawValue(canvas, 18,
								cardentry1.getMaxHp(), k1 + 14, l4
										- 10, 0, 2);
						canvas.setColor(GraphicsCanvas.rgb(246, 246,
										246));
						canvas.fillRect(k1 - 1, l4 - 1,
								29.0F, 5.0F);
						canvas.setColor(GraphicsCanvas.rgb(39, 53, 74));
						canvas.fillRect(k1 + 0, l4 + 0,
								27.0F, 3.0F);
						canvas.setColor(GraphicsCanvas.rgb(83, 255, 0));
						int i5 = MathUtil
								.mapRange(cardentry1.progressValues[1],
										0, cardentry1
												.getMaxHp(), 0, 26,
										true);
						canvas.fillBar(k1 + 0 + 1, l4
								+ 0 + 1, i5, 2.0F);
						canvas.setColor(GraphicsCanvas.rgb(68, 100, 104));
						canvas.fillBar(k1 + 0 + 1
								+ i5, l4 + 0 + 1, 26 - i5, 2.0F);
						BaseScreen.drawPortrait(canvas, j1 + 1
								- 24, j4 + 1, cardentry1
								.getCurrentFrame().forPlayer(scenehostas1));
						int l5 = cardentry1.frame2
								- (200 - Building.waitOffset);
						// Ticks past the wait select a progressSteps frame; once they pass the
						// last step, the icon is no longer drawn.
						if (l5 < GameState.progressSteps[GameState.progressSteps.length - 1]) {
							int j5 = 0;
							do {
								if (j5 >= GameState.progressSteps.length
										|| l5 < GameState.progressSteps[j5]) {
									break;
								}
								j5++;
							} while (true);
							if (j5 >= GameState.progressSteps.length) {
								j5 = GameState.progressSteps.length - 1;
							}
							GameState.drawSprite(canvas, k1 - 9, l4 + 9, state.iconSheet.animations[2],
									state.iconSheet.images[2], j5);
						}
					}
					j3++;
				}
			}

		} else if (building.category == 9 && selected.size() > 0) {
			int k2 = screenPos[0];
			int k3 = screenPos[1];
			Unit cardentry = (Unit) selected.elementAt(0);
			Player scenehostas = cardentry
					.getCurrentTile();
			GameState.drawSprite(canvas, k2, k3 - 20,
					state.mainSheet.animations[82], state.mainSheet.images[53], 0);
			BaseScreen.drawPortrait(canvas, k2 - 11,
					k3 - 20 - 21, cardentry.getCurrentFrame()
							.forPlayer(scenehostas));
			int l1 = battle.colorIndex
					% TIMER_THRESHOLDS[TIMER_THRESHOLDS.length - 1];
			int i2 = 0;
			for (int l2 = 0; l2 < TIMER_THRESHOLDS.length; l2++) {
				if (l1 < TIMER_THRESHOLDS[l2]) {
					i2 = l2;
					break;
				}
			}

			int i4 = TIMER_FRAME_DELTAS[i2];
			// A delta of -1 draws nothing, so the sprite is hidden for the first 3 ticks of each
			// 27-tick cycle.
			if (i4 != -1) {
				int offsetX = 3;
				k2 += offsetX;
				GameState.drawSprite(canvas, k2 + TIMER_OFFSET_TABLE[i2][0], k3
						- 20 - 8 + TIMER_OFFSET_TABLE[i2][1],
						state.mainSheet.animations[83],
						state.mainSheet.images[54], i4);
			}

		}
	}

	public final void drawEnergy(GraphicsCanvas canvas, int i, int j) {
		if (mode == 1 && energy >= 0) {
			PathNode node = members[0];
			Piece piece = state.pieces[node.turnCount];
			// Lifts the bar by the piece image height minus 38; for example, a 50-pixel image
			// gives -12.
			int offsetY = -state.boardSheet.images[piece.row].getHeight()
					+ 38;
			// Two scales of the same value: percent is a percentage for the number, and fill is the
			// fill width inside the 52 px frame. For example, energy at half of maxEnergy gives 50 and 25.
			int percent = MathUtil.mapRange(energy, 0, maxEnergy, 0, 100, true);
			int fill = MathUtil.mapRange(energy, 0, maxEnergy, 0, 50, true);
			canvas.drawRegion(state.mainSheet.images[8], i, j + offsetY, 0, 0,
					52, 10);
			canvas.drawRegion(state.mainSheet.images[8], i + 1, j + 1 + offsetY, 1,
					10, fill, 8);
			state.drawNumber(canvas, (i + 52 + 24 - 21) + 5, (j - 10) + -2
					+ offsetY, (long) percent);
			GameState.drawSprite(canvas, i + 12,
					(j - 1) + offsetY, state.mainSheet.animations[66],
					state.mainSheet.images[65], 1);
		}
	}

	/**
	 * Every mode change restarts timer. Mode 1 also zeroes energy and scales maxEnergy from baseX
	 * 1..9 onto speedFactor*120..speedFactor*240, so baseX 5 gives about speedFactor*180. Mode 0
	 * sets nextTick from Building2.counts[9] over 0..3, shrinking from interval to interval/10;
	 * with interval 300 and a count of 3 it is 30.
	 */
	public final void setMode(int newMode) {
		mode = newMode;
		timer = 0;
		if (mode == 1) {
			energy = 0;
			maxEnergy = MathUtil.mapRange(baseX, 1, 9, GameState.speedFactor * 12 * 10,
					GameState.speedFactor * 12 * 2 * 10, true);
		} else if (mode == 0) {
			Building2.resetCounts();
			Building building = state.buildings[side];
			nextTick = MathUtil.mapRange(Building2.counts[9], 0, 3,
					building.interval, building.interval / 10, true);
		}
	}

	public final void removeCard(Unit unit) {
		selected.removeElement(unit);
	}

	public final boolean isBasic() {
		return state.buildings[side].type == 1;
	}

	/**
	 * Called once per tick. tickPending runs first in every mode, so indicators age even while the
	 * troop is waiting or finishing.
	 */
	public final void update() {
		timer++;
		Building building = getBuilding();
		tickPending();
		if (mode == 0) {
			if (timer >= nextTick) {
				// A kind 0 indicator is put at the head so it shows at once; the entry it
				// displaces stops aging until it is head again. Type 13 buildings get no indicator
				// and no event 88.
				if (building.type != 13) {
					boolean noKind0 = true;
					for (int j = 0; j < pending.size(); j++) {
						int entry[] = (int[]) pending.elementAt(j);
						if (entry[0] == 0) {
							noKind0 = false;
							break;
						}
					}

					if (noKind0 == true) {
						pending.insertElementAt((new int[] {
								0, 0 }), 0);
					}
				}
				// Mode switches before onTroopReady, so the building sees the troop already in
				// mode 1 with energy 0 and a fresh maxEnergy.
				setMode(1);
				Building.onTroopReady(this, building);
				if (building.type != 13) {
					if (!state.hasEvent(88)) {
						state.triggerEvent(88, null, null);
					}
				}
				// Pushes TownScreen 96 for the chosen player, then the bonus screen when
				// Battle.createScreen returns one, and fires the player's event.
				if (autoFlag == 1 && building.type == 12
						&& pendingAction != -1) {
					Player player = state.players[pendingAction];
					BaseScreen bonusScreen = Battle.createScreen(player,
							Battle.workerBonusRange[0], Battle.workerBonusRange[1],
							false);
					BaseScreen screen = new TownScreen(96);
					screen.player = player;
					screen.actionHandler = building;
					GameState.pushScreen(screen);
					if (bonusScreen != null) {
						bonusScreen.player = player;
						GameState.pushScreen(bonusScreen);
					}
					state.triggerPlayerEvent(player.eventId, null, null,
							0, 1, player.id);
					if (!state.hasEvent(202)) {
						state.triggerEvent(
								202,
								state.calendar.names[0]
										+ "\t" + player.name,
								null);
					}
				}
				// Each trait bit from 256 to 65536 has its own event, raised only if it is not
				// already present, so several can fire on the same tick.
				if (Bits.has(building.traits, 256)) {
					if (!state.hasEvent(73)) {
						state.triggerEvent(73, null, null);
					}
				}
				if (Bits.has(building.traits, 512)) {
					if (!state.hasEvent(74)) {
						state.triggerEvent(74, null, null);
					}
				}
				if (Bits.has(building.traits, 1024)) {
					if (!state.hasEvent(75)) {
						state.triggerEvent(75, null, null);
					}
				}
				if (Bits.has(building.traits, 2048)) {
					if (!state.hasEvent(76)) {
						state.triggerEvent(76, null, null);
					}
				}
				if (Bits.has(building.traits, 4096)) {
					if (!state.hasEvent(211)) {
						state.triggerEvent(211, null, null);
					}
				}
				if (Bits.has(building.traits, 8192)) {
					if (!state.hasEvent(212)) {
						state.triggerEvent(212, null, null);
					}
				}
				if (Bits.has(building.traits, 16384)) {
					if (!state.hasEvent(213)) {
						state.triggerEvent(213, null, null);
					}
				}
				if (Bits.has(building.traits, 32768)) {
					if (!state.hasEvent(214)) {
						state.triggerEvent(214, null, null);
					}
				}
				if (Bits.has(building.traits, 65536)) {
					if (!state.hasEvent(215)) {
						state.triggerEvent(215, null, null);
					}
				}
				if (building.type == 13) {
					if (!state.hasEvent(117)) {
						state.triggerEvent(117, null, null);
					}
				}
				if (building.type == 12) {
					if (!state.hasEvent(118)) {
						state.triggerEvent(118, null, null);
					}
				}
			}
		} else if (mode == 1) {
			// The lead's step is 10 plus 3 for each unbroken run of followers from index 1 that
			// were marked visible on the previous tick, so a spaced-out group speeds its lead. For
			// example, followers 1 and 2 visible and 3 not give a step of 16.
			if (building.category == 5 && selected.size() > 0) {
				int step = 10;
				for (int j1 = 1; j1 < selected.size() && ((Unit) selected
						.elementAt(j1)).visible; j1++) {
					step += 3;
				}

				// Visibility is cleared here and set again only by the spacing pass below.
				for (int k1 = 0; k1 < selected.size(); k1++) {
					((Unit) selected.elementAt(k1)).visible = false;
				}

				boolean targetPicked = false;
				int furthest = 0;
				for (int i2 = selected.size() - 1; i2 >= 0; i2--) {
					Unit unit = (Unit) selected.elementAt(i2);
					unit.moveTimer++;
					if (unit.moveState == 0) {
						unit.lastTripDistance = unit.tripDistance;
						int unitStep = 10;
						if (i2 == 0) {
							unitStep = step;
						}
						// The lead moves one step once it has reached energy, and two steps while
						// behind it. Other units always move 20. For example, a lead at 100 with
						// energy 150 and step 10 moves to 120.
						if (i2 == 0 && unit.tripDistance >= energy) {
							unit.tripDistance += unitStep;
						} else {
							unit.tripDistance += unitStep * 2;
						}
						furthest = furthest >= unit.tripDistance ? furthest
								: unit.tripDistance;
						unit.progress = toProgress(unit.tripDistance);
					} else if (unit.moveState == 1 && unit.moveTimer >= 0 + 20) {
						unit.chooseMoveTarget(lastPos);
						targetPicked = true;
					}
				}

				// Re-sorting (largest tripDistance first) happens only on ticks where some unit
				// picked a move target, so the chase order otherwise stays as added.
				if (targetPicked == true) {
					for (int k2 = 0; k2 < selected.size() - 1; k2++) {
						for (int k3 = selected.size() - 1; k3 > k2; k3--) {
							Unit earlier = (Unit) selected.elementAt(k2);
							Unit later = (Unit) selected
									.elementAt(k3);
							if (later.tripDistance > earlier
									.tripDistance) {
								selected.setElementAt(later,
										k2);
								selected.setElementAt(earlier,
										k3);
							}
						}

					}

				}
				// Each unit's distance is passed through GameState.limit against the unit ahead
				// minus 300. A change marks the unit visible, which feeds the next tick's lead
				// step.
				for (int l2 = 0; l2 < selected.size() - 1; l2++) {
					Unit ahead = (Unit) selected.elementAt(l2);
					Unit behind = (Unit) selected
							.elementAt(l2 + 1);
					int previous = behind.tripDistance;
					behind.tripDistance = GameState
							.limit(behind.tripDistance,
									ahead.tripDistance - 300);
					behind.progress = toProgress(behind.tripDistance);
					if (previous != behind.tripDistance) {
						behind.visible = true;
					}
				}

				if (energy < furthest) {
					energy = furthest;
				}
				int progress = toProgress(energy);
				// Walks backwards so that removeElementAt does not skip the entry after a removed
				// one.
				for (int i4 = actionQueue.size() - 1; i4 >= 0; i4--) {
					int entry[] = (int[]) actionQueue.elementAt(i4);
					int threshold = entry[0];
					int kind = entry[1];
					int entryState = entry[2];
					// 0: waiting for the progress threshold
					// 1: counting down before removal
					// 2: holding units back for a while
					// 3: finished, left in the queue
					entry[3]++;
					if (entryState == 0) { // WAITING FOR TRIGGER
						if (progress >= threshold) {
							// Kind 0 enters the hold state and activates the obstacle given by a
							// and b.
							if (kind == 0) {
								entry[2] = 2;
								entry[3] = 0;
								Obstacle.activate(entry[4], entry[5]);
							} else if (kind == 1) {
								for (int i6 = selected.size() - 1; i6 >= 0; i6--) {
									Unit unit = (Unit) selected
											.elementAt(i6);
									if (unit.progress >= threshold
											&& unit.moveState == 0) {
										boolean hitThisTick = false;
										// Units past the threshold take one hp every 25 ticks.
										// While hits remain they are pushed back to lastTripDistance,
										// except that a unit whose hp drops to 0 on this tick
										// switches to moveState 1 instead.
										if (timer % 25 == 0) {
											unit.hp--;
											entry[5]--;
											Battle.notifyHit(unit);
											hitThisTick = true;
										}
										if (entry[5] > 0) {
											if (unit.hp > 0 || !hitThisTick) {
												unit.tripDistance = unit.lastTripDistance;
											} else {
												unit.moveState = 1;
												unit.moveTimer = 0;
											}
										} else {
											entry[2] = 1;
											entry[3] = 0;
										}
									}
								}

							}
						}
					} else if (entryState == 1) { // WAITING FOR COMPLETION
						// In state 1, kind 0 clears its obstacle and leaves the queue after 10
						// ticks, and kind 1 leaves after 40.
						if (kind == 0) {
							if (entry[3] >= 10) {
								Obstacle.clear(lastPos,
										entry[4], entry[5]);
								actionQueue.removeElementAt(i4);
							}
						} else if (kind == 1 && entry[3] >= 40) {
							actionQueue.removeElementAt(i4);
						}
					} else if (entryState == 2) { // HOLDING UNITS BACK
						// Kind 0 pins units past the threshold at their previous distance for 40
						// ticks, then settles in state 3, which nothing here processes further.
						if (kind == 0) {
							for (int j6 = selected.size() - 1; j6 >= 0; j6--) {
								Unit unit = (Unit) selected
										.elementAt(j6);
								if (unit.progress >= threshold
										&& unit.moveState == 0) {
									unit.tripDistance = unit.lastTripDistance;
								}
							}

							if (entry[3] >= 40) {
								entry[2] = 3;
								entry[3] = 0;
							}
						}
					}
				}

				// Reaching maxEnergy ends the approach. setMode(2) resets timer, and each unit's first
				// command is staggered by 5 ticks per position in selected.
				if (energy >= maxEnergy) {
					setMode(2);
					for (int k4 = 0; k4 < selected.size(); k4++) {
						Unit unit = (Unit) selected
								.elementAt(k4);
						unit.flags = Bits.set(
								unit.flags, 1);
						unit.changeState(0);
						unit.queueCommandOne(k4 * 5 + 0);
						unit.queueDelay(0);
					}

				}
				// prevEnergyPercent and energyPercent hold the previous and current energy as a 0..100
				// percentage.
				prevEnergyPercent = energyPercent;
				energyPercent = MathUtil.mapRange(energy, 0, maxEnergy, 0, 100, true);
			}
		} else if (mode == 2 && timer >= GameState.finishDelays[GameState.finishDelays.length - 1]) {
			Target quest = battle.currentQuest;
			if (quest == null) {
				int pos[] = members[0].position;
				Building.setOccupied(pos, false);
				for (int i3 = state.targets.size() - 1; i3 >= 0; i3--) {
					Target target = (Target) state.targets
							.elementAt(i3);
					if (target.getEquipment().tier == 0) {
						if (target.troop == null) {
							state.targets.removeElementAt(i3);
						} else if (pos[0] == target.troop.lastPos[0]
								&& pos[1] == target.troop.lastPos[1]) {
							state.targets.removeElementAt(i3);
						}
					}
				}

			} else {
				Equipment info = quest.getEquipment();
				if (info.tier == 1) {
					Target.finish();
				} else {
					// Reward is rank times 5, so rank 3 gives 15 to each adventurer's first unit
					// found on their tile; an adventurer with no such unit gets nothing.
					int reward = quest.rank * 5;
					for (int j2 = 0; j2 < battle.adventurers.size(); j2++) {
						int playerIndex = ((Integer) battle.adventurers.elementAt(j2))
								.intValue();
						Player player = state.players[playerIndex];
						Unit unit = null;
						for (int l2 = 0; l2 < state.units.size(); l2++) {
							Unit candidate = (Unit) state.units
									.elementAt(l2);
							if (candidate.getCurrentTile().id == player.id) {
								unit = candidate;
								break;
							}
						}

						if (unit != null) {
							unit.queuePopup(
									20 - Player.rewardOffset,
									reward);
							player.addReward(20, reward);
							unit.flags = Bits.set(
									unit.flags, 2048);
						}
					}

					BaseScreen rewardScreen = new TownScreen(30);
					rewardScreen.primaryValue = reward;
					rewardScreen.card = info;
					GameState.pushScreen(rewardScreen);
					BaseScreen resultScreen = new TownScreen(32);
					resultScreen.target = quest;
					resultScreen.card = info;
					// The two featured adventurers are drawn independently and may be the same
					// one.
					resultScreen.primaryValue = ((Integer) battle.adventurers
							.elementAt(MathUtil.random(battle.adventurers
									.size()))).intValue();
					resultScreen.secondaryValue = ((Integer) battle.adventurers
							.elementAt(MathUtil.random(battle.adventurers
									.size()))).intValue();
					resultScreen.items = new Vector();
					Troop troop = quest.getTroop();
					// The result lists the a and b values of the quest troop's kind 0 entries
					// still left in its queue.
					for (int k3 = 0; k3 < troop.actionQueue.size(); k3++) {
						int entry[] = (int[]) troop.actionQueue
								.elementAt(k3);
						if (entry[1] == 0) {
							resultScreen.items.addElement((new int[] {
									entry[4], entry[5] }));
						}
					}

					GameState.pushScreen(resultScreen);
					state.triggerEvent(126, null, null);
					// Records the clear and marks the tile occupied, then calls Target.complete
					// and Target.finish.
					battle.addClearedQuest(info.maxStack);
					Building.setOccupied(members[0].position, true);
					Target.complete(info);
					Target.finish();
					if (!state.hasEvent(201)) {
						state.triggerEvent(201, null, null);
					}
					if (!state.hasEvent(92)) {
						state.triggerEvent(92, null, null);
					}
				}
			}
		}
	}

	/**
	 * Ignores a kind that is already pending. A new kind is appended with age 0, so it shows only
	 * after the entries before it expire.
	 */
	public final void addPending(int kind) {
		for (int j = 0; j < pending.size(); j++) {
			int entry[] = (int[]) pending.elementAt(j);
			if (entry[0] == kind) {
				return;
			}
		}
		pending.addElement((new int[] {
				kind, 0 }));
	}

	/**
	 * Only the head ages; for example, a kind 0 head is removed on the tick its age reaches 44.
	 */
	public final void tickPending() {
		if (pending.size() > 0) {
			int head[] = (int[]) pending.elementAt(0);
			head[1]++;
			if (head[1] >= VISUAL_COOLDOWNS[head[0]]) {
				pending.removeElementAt(0);
			}
		}
	}

	/**
	 * Adds to column 0 of the row for the current calendar period.
	 */
	public final void addCounterA(int amount) {
		counters[state.calendar.date[2]][0] += amount;
	}

	public final Building getBuilding() {
		return state.buildings[side];
	}

	/**
	 * These aliases return the same values as getBuilding, isBasic and getPosition.
	 */
	public final Building currentState() {
		return getBuilding();
	}

	public final Building getType() {
		return getBuilding();
	}

	public final boolean isLeader() {
		return isBasic();
	}

	public final int[] getCenter() {
		return getPosition();
	}

	/** The yearly ledger starts again. */
	public final void onNewYear() {
		resetCounters();
	}

	public final void addCounterB(int amount) {
		counters[state.calendar.date[2]][1] += amount;
	}

	/**
	 * Tile pixel position of members[0] plus a layout offset: layout 0 adds (30,-15), layout 1
	 * adds (15,-22) or (45,-22) by formation, and layout 2 adds (30,-30).
	 */
	public final int[] getPosition() {
		Building building = getBuilding();
		int pos[] = members[0].position;
		positionBuf[0] = GameMap.tilePositions[pos[1]][pos[0]][0];
		positionBuf[1] = GameMap.tilePositions[pos[1]][pos[0]][1];
		if (building.layout == 0) {
			positionBuf[0] += 30;
			positionBuf[1] += -15;
		} else if (building.layout == 1) {
			if (formation == 0) {
				positionBuf[0] += 15;
				positionBuf[1] += -22;
			} else {
				positionBuf[0] += 45;
				positionBuf[1] += -22;
			}
		} else if (building.layout == 2) {
			positionBuf[0] += 30;
			positionBuf[1] += -30;
		}
		return positionBuf;
	}

	public final void resetCounters() {
		for (int i = 0; i < counters.length; i++) {
			counters[i][0] = 0;
			counters[i][1] = 0;
		}

	}

	/**
	 * Net of column 0 minus column 1 from row 0 through the current period. For example, rows
	 * (10,3), (5,0) and (0,4) give 8.
	 */
	public final int getCounterTotal() {
		int total = 0;
		for (int j = 0; j <= state.calendar.date[2]; j++) {
			total = (total + counters[j][0]) - counters[j][1];
		}

		return total;
	}
}
