/*
 * Grid cell that carries both the path search's per-cell state and the action of the troop
 * standing on it. The selection methods, cancelMove, startBorder and startStay turn a chosen
 * building's type into a phase and a moveType. PathFinder reads moveType through moveTable and
 * reads phase in its target filters. getCellAt and getCell look up the chosen building in
 * GameState by cellIndex.
 */
package game;

import core.GameState;
import data.Building;

public final class PathNode {

	/** 포지션 */
	public int[] position;
	/** 종합비용 */
	public int cost;
	/** 닫힌 플래그 */
	public boolean closed;
	/** 부모 */
	public PathNode parent;
	/** 이동유형 */
	public int moveType;
	private Troop troop;
	/** 모션 페이즈 */
	public int phase;
	/** 페이즈 내의 스텝 */
	private int stepCounter;

	/**
	 * Indexed [from moveType][to moveType]. Rows 0 and 3 and column 3 are all false, so the table
	 * never allows a move out of a moveType 0 or 3 cell or into a moveType 3 cell.
	 */
	public static final boolean[][] moveTable = {
		{ false, false, false, false, false },
		{ true, true, true, false, true },
		{ true, true, true, false, true },
		{ false, false, false, false, false },
		{ true, true, true, false, true }};
	
	public static int[][] borderIconOffsets =	{
		{ 13, 22 },
		{ 16, 22 },
		{ 13, 21 },
		{ 42, 22 },
		{ 15, 23 },
		{ 16, 9 }
	};
	public static int[] indexes = { 0, 1, 2, 3, 4, 5 };
	/**
	 * These names share the arrays above, so a write through either name changes both.
	 */
	public static int[][] iconOffsets = borderIconOffsets;
	public static int[] iconIds = indexes;
	
	public static int[][] spawnOffsets = {
		{ 15, 24 },
		{ 26, 19 },
		{ 15, 18 },
		{ 28, 24 }
	};
	public static int[][] markerOffsets = spawnOffsets;
	
	private GameState gameState;
	private Battle battle;

	public int cellIndex;

	public int neighbourMask;

	public int frame;

	public int kind;
	
	public int borderFrame;
	
	public int stayCount;
	
	public int rotation;

	public int range;

	public boolean alive;
	
	public boolean selected;

	/** What stands on the cell: 1 building, 2 and 10 occupied, 3 road, 4 open ground. */
	public int content;

	/** Index into the pieces drawn on this cell, -1 for none. */
	public int turnCount = -1;

	/** Set where the cell and its neighbours form one road block (GameMap). */
	public boolean reachable;
	
	public PathNode()
	{
		gameState = GameState.getInstance();
		battle = Battle.getInstance();
		troop = null;
		position = new int[2];
	}
	
	public PathNode(int x,int y)
	{
		gameState = GameState.getInstance();
		battle = Battle.getInstance();
		troop = null;
		position = new int[2];
		position[0] = x;
		position[1] = y;
		
		alive = false;

		selected = false;
		kind = -1;
	}

	/** 이동관련 파라메터의 초기화 */
	public final void reset() {
		cellIndex = Building.empty.id;
		moveType = 2;
		setPhase(4);
		return;
	}

	/**
	 * Entering phase 4 always forces moveType 2, overriding any value set before the call.
	 */
	public final void setPhase(int phase) {
		this.phase = phase;
		this.stepCounter = 0;
		if (phase == 4) {
			moveType = 2;
		}
		return;
	}

	/** 移动目标选择完成 */
	public final void onMoveSelected(Troop unit, int buildingId, int frame) {
		troop = unit;
		cellIndex = buildingId;
		this.frame = frame;
		Building targetState = gameState.buildings[buildingId];
		// Types 3, 12 and 13 give phase 1, type 1 gives 8, type 8 gives 9 and type 9 gives 10,
		// each with moveType 0. Type 4 gives phase 6 with moveType 4, type 5 starts a stay, and
		// any other type gives phase 2 with moveType 3.
		if ((targetState.type == 3) || (targetState.type == 12) || (targetState.type == 13)) 
		{
			setPhase(1);
			moveType = 0;
		} 
		else if (targetState.type == 1) 
		{
			setPhase(8);
			moveType = 0;
		} 
		else if (targetState.type == 8) 
		{
			setPhase(9);
			moveType = 0;
		} 
		else if (targetState.type == 9) 
		{
			setPhase(10);
			moveType = 0;
		}
		else if (targetState.type == 4) 
		{
			setPhase(6);
			moveType = 4;
		}
		else if (targetState.type == 5) 
		{
			startStay(targetState.stayKind);
		}
		else 
		{
			setPhase(2);
			moveType = 3;
		}
	}

	/** 이동의 캔슬 */
	public final void cancelMove(boolean showMarker) {
		troop = null;
		cellIndex = Building.empty.id;
		moveType = 2;
		kind = -1;
		borderFrame = -1;
		setPhase(4);
		if (showMarker) {
			int[] screenPosition = GameMap.screenPositions[position[1]][position[0]];
			// The marker is offset +30 in x and -15 in y from the cell's screen position.
			gameState.showMarker(0, screenPosition[0] + 30, screenPosition[1] - 15);
		}
	}

	public final Building getCell() {
		return getCellAt(-1);
	}

	/** 공격목표 선택완료 */
	public final void onAttackSelected(int buildingId) {
		cellIndex = buildingId;
		Building targetState = gameState.buildings[buildingId];
		// Type 6 gives phase 3 with moveType 1, type 10 gives phase 11 with moveType 3, and any
		// other type returns to phase 4.
		if (targetState.type == 6) {
			moveType = 1;
			setPhase(3);
		} else if (targetState.type == 10) {
			moveType = 3;
			setPhase(11);
		} else {
			moveType = 2;
			setPhase(4);
		}
	}

	public final Troop getUnit() {
		return troop;
	}

	public final Troop getTroop() {
		return troop;
	}

	public final void onCastSelected(int buildingId) {
		cellIndex = buildingId;
		// Any type other than 11 changes only cellIndex and leaves phase and moveType as they
		// were.
		if (gameState.buildings[buildingId].type == 11) {
			moveType = 3;
			setPhase(12);
		}
	}

	/** 유닛의 이동상태에 따라서 적절한 대상맵 엔티티를 돌려준다 */
	public final Building getCellAt(int requiredPhase) {
		// With -1 the building is returned whatever the phase; any other value returns it only
		// when phase matches, else null.
		return requiredPhase == -1 ? gameState.buildings[cellIndex]
				: phase != requiredPhase ? null : gameState.buildings[cellIndex];
	}

	public final void startBorder(int frame) {
		borderFrame = frame;
		moveType = 3;
		setPhase(5);
	}

	public final void startStay(int targetKind) {
		kind = targetKind;
		borderFrame = -1;
		moveType = 4;
		setPhase(7);
	}
}
