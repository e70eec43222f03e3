/*
 * Computes movement costs over the shared GameState grid with a Dijkstra-style search and turns
 * them into candidate target lists. resetNodes clears every cell's cost, closed flag and parent
 * and refills openList, the start cell gets cost 0, and runSearch spreads costs and parent links
 * from it; that order must be kept because runSearch expands only cells in openList. findReachable
 * filters and sorts the costed cells by move mode, tracePath walks parent links into a unit's
 * path, and refreshUnits flags actors whose member cells got no cost.
 */
package game;

import java.util.Vector;

import core.GameState;
import data.Building;
import ralrarex.android.ui.ViewHost;
import ralrarex.android.util.Bits;

// 网格最短路径搜索
public final class PathFinder {
	private static PathFinder instance = null;
	private static long start;
	private static long finish;
	private static long spend;
	private Vector openList;
	// 移动可能座标리스트
	private Vector reachableList = new Vector();
	private GameState map;

	private ViewHost viewHost;

	public static PathFinder getInstance() {
		if (instance == null) {
			instance = new PathFinder();
		}
		return instance;
	}

	public PathFinder() {
		openList = new Vector();
		map = GameState.getInstance();
		viewHost = ViewHost.getInstance();
	}

	/**
	 * Each round scans openList from the end, dropping closed cells, and expands the open cell
	 * with the lowest cost. Cells still at Integer.MAX_VALUE are never chosen, so the loop stops
	 * when no open cell has a cost or the cheapest exceeds limit. An exception is printed and
	 * leaves the costs found so far.
	 */
	private void runSearch(int limit) {
		int maxCost = limit;
		PathNode nextNode = null;
		boolean directMove = true;

		try {
			while (true) {
				int minCost = Integer.MAX_VALUE;
				nextNode = null;
				for (int i = openList.size() - 1; i >= 0; i--) {
					PathNode node = (PathNode) openList.elementAt(i);
					if (node.closed) {
						openList.removeElementAt(i);
						continue;
					}
					if (node.cost < minCost) {
						minCost = node.cost;
						nextNode = map.grid[node.position[1]][node.position[0]];
					}
				}

				if ((nextNode == null) || (nextNode.cost > maxCost)) {
					break;
				}

				nextNode.closed = true;

				// A step costs 5 for odd direction indices and 7 for even ones, ten times that
				// when leaving a moveType 2 cell: from cost 0 a moveType 2 cell gives 50 or 70,
				// any other cell gives 5 or 7.
				for (int dir = 0; dir < MathUtil.directions.length; dir++) {
					int newX = nextNode.position[0] + MathUtil.directions[dir][0];
					int newY = nextNode.position[1] + MathUtil.directions[dir][1];

					if ((newX < 0) || (newX >= map.grid[0].length) || (newY < 0) || (newY >= map.grid.length)) {
						continue;
					}

					// Cells that resetNodes left out of openList still get costs and parents here
					// but are never expanded, so they can be end points, not waypoints.
					PathNode nextCell = map.grid[newY][newX];

					if (nextCell.closed) {
						continue;
					}
					// 首轮扩展时阶段为3或4的格子可直接进入，否则按移动表判断
					if (!((directMove) && ((nextCell.phase == 3) || (nextCell.phase == 4)))
							&& (!PathNode.moveTable[nextNode.moveType][nextCell.moveType])) {
						continue;
					}

					int nextCost;

					if (nextNode.moveType == 2) {
						if (dir % 2 == 1) {
							nextCost = nextNode.cost + 50;
						} else {
							nextCost = nextNode.cost + 70;
						}
					}
					else {
						if (dir % 2 == 1) {
							nextCost = nextNode.cost + 5;
						}
						else {
							nextCost = nextNode.cost + 7;
						}
					}

					// Only a strictly lower cost replaces the parent, so on a tie the first cell
					// that reached the neighbour stays its parent.
					if (nextCost < nextCell.cost) {
						nextCell.cost = nextCost;
						nextCell.parent = nextNode;
					}
				}

				// Cleared after the first round, so the phase 3 and 4 exception applies only to
				// the start cell's neighbours.
				if (directMove) {
					directMove = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}

	public static int stepCount = 0;

	public static int pathLength = 0;

	/**
	 * Follows parent links from currentNode back to endNode, inserting each position at the front
	 * of unit.path, so the path runs from endNode's neighbour to currentNode; endNode itself is
	 * not added. Returns false if the chain ends first, leaving what was inserted. stepCount marks
	 * how far the last iteration got.
	 */
	public static boolean tracePath(Unit unit, PathNode endNode,
			PathNode currentNode) {
		
		PathNode node = currentNode;
		boolean found = false;

		stepCount = 0;
		pathLength = 0;

		while (node != null) {
			stepCount = 1;
			if (node.equals(endNode)) {
				stepCount = 5;
				found = true;
				break;
			} else {
				stepCount = 2;
				unit.path.insertElementAt(node.position, 0);
				stepCount = 3;
				node = node.parent;
				stepCount = 4;
				// pathLength ends as the number of positions inserted.
				pathLength++;
			}
		}

		return found;
	}

	private void resetNodes() {
		GameState map = GameState.getInstance();

		if (openList.size() > 0) {
			openList.removeAllElements();
		}

		for (int i = 0; i < map.grid.length; i++) {
			for (int j = 0; j < map.grid[i].length; j++) {
				map.grid[i][j].cost = Integer.MAX_VALUE;
				map.grid[i][j].closed = false;
				map.grid[i][j].parent = null;

				Troop troop = map.grid[i][j].getUnit();

				// 无单位且移动类型为3或0的格子不加入openList
				if ((troop == null) && ((map.grid[i][j].moveType == 3) || (map.grid[i][j].moveType == 0))) {
					continue;
				}
				openList.addElement(map.grid[i][j]);
			}
		}
	}

	public final Vector findReachable(Unit unit, PathNode selectedCell,
			int moveMode, int limit) {
		
		if (unit.path.size() > 0) {
			unit.path.removeAllElements();
		}
		if (reachableList.size() > 0) {
			reachableList.removeAllElements();
		}
		//记录移动距离
		unit.moveDistance = 0;

		try 
		{
			resetNodes();
			// If resetNodes left this cell out of openList (no unit, moveType 3 or 0), nothing is
			// expanded and only this cell has a cost.
			selectedCell.cost = 0;
			//运行寻路，寻得cost
			start = System.currentTimeMillis();
			
			runSearch(limit);
			finish = System.currentTimeMillis();
			// spend holds the search time in milliseconds.
			spend = finish - start;
			
			// Modes 6 and 8 collect reached phase 4 or 9 cells in rows below zoneRect[1][1] that
			// lie outside the zone. Mode 7 collects reached cells inside the zone, and any other
			// mode collects attack targets.
			if ((moveMode != 6) && (moveMode != 8)) 
			{
				if (moveMode == 7) 
				{
					for (int i = 0; i < map.grid.length; i++) {
						for (int j = 0; j < map.grid[i].length; j++) {
							PathNode cell = map.grid[i][j];
							if (cell.cost == Integer.MAX_VALUE) {
								continue;
							}
							if (!GameMap.insideZone(j, i)) {
								continue;
							}
							reachableList.addElement(cell);
						}
					}
				}
				else
				{
					// 攻撃可能座標リストの作成
					Troop attacker = map.grid[unit.cell[1]][unit.cell[0]].getUnit();
					
					for (int i = 0; i < map.grid.length; i++) {
						for (int j = 0; j < map.grid[i].length; j++) {
							PathNode cell = map.grid[i][j];

							if (((cell.cost == Integer.MAX_VALUE) || (unit.cell[0] == j) && (unit.cell[1] == i))) {
								continue;
							}

							// Targets are reached cells in phase 1, 6, 7, 8, 9 or 10 that hold a
							// unit whose mode is not 0 and whose index differs from
							// unit.troopIndex.
							if ((cell.phase != 1)
									&& (cell.phase != 8)
									&& (cell.phase != 6)
									&& (cell.phase != 7)
									&& (cell.phase != 10)
									&& (cell.phase != 9)) {
								continue;
							}
							Troop defender = cell.getUnit();
							if (defender == null || defender.mode == 0) {
								continue;
							}
							// Skips a defender carrying the unit's own index.
							if ((attacker != null) && (defender != null)&& (defender.index == unit.troopIndex)) {
								continue;
							}
							reachableList.addElement(cell);
						}
					}
					
					// Map objects with status 1 are added whatever their cost, so they appear even
					// when the search did not reach them.
					for (int i = 0; i < map.mapObjects.size(); i++) {
						MapObject asset = (MapObject) map.mapObjects.elementAt(i);
						if (asset.getState().status == 1) {
							reachableList.addElement(map.grid[asset.cell[1]][asset.cell[0]]);
						}
					}
				}
			} 
			else 
			{
				int[][] zoneRect = GameMap.zoneRects[Battle.currentLevel];
				
				for (int i = 0; i < map.grid.length; i++) {
					for (int j = 0; j < map.grid[i].length; j++) {
						if (i <= zoneRect[1][1]) {
							continue;
						}
						PathNode cell = map.grid[i][j];
						if (cell.cost == Integer.MAX_VALUE) {
							continue;
						}
						if (((cell.phase != 4) && (cell.phase != 9))|| GameMap.insideZone(j, i)) {
							continue;
						}
						reachableList.addElement(cell);
					}
				}
				
			} 
			// The start cell is removed so it is never offered as a destination.
			reachableList.removeElement(selectedCell);

			// sorting reachableList by cost
			for (int i = 0; i < (reachableList.size() - 1); i++) {
				for (int j = reachableList.size() - 1; j > i; j--) {
					PathNode targetCell = (PathNode) (reachableList.elementAt(i));
					PathNode compareCell = (PathNode) (reachableList.elementAt(j));
					if (compareCell.cost < targetCell.cost) {
						reachableList.setElementAt(compareCell, i);
						reachableList.setElementAt(targetCell, j);
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}

		return reachableList;
	}

	public final void refreshUnits() {
		// pendingEvents must not be empty: its first entry is read as an x,y pair outside the try,
		// and the search from that cell has no cost limit.
		int[] startMarker = (int[]) GameMap.pendingEvents.elementAt(0);
		PathNode selectedCell = map.grid[startMarker[1]][startMarker[0]];

		try {
			resetNodes();
			selectedCell.cost = 0;
			runSearch(Integer.MAX_VALUE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Battle battle = Battle.getInstance();

		boolean anyDisabled = false;
		for (int k = 0; k < battle.actors.size(); k++)
		{
			Troop actor = (Troop) battle.actors.elementAt(k);
			Building cell = actor.currentState();
	
			if ((cell.type == 12) || (cell.type == 3)) 
			{
				// Bit 1 of stance is cleared for each type 12 or 3 actor and set again only when
				// none of its members got a cost; an actor with no members is never flagged.
				actor.stance = Bits.clear(actor.stance, 1);
				//所有成员格子都无法到达时才标记
				boolean disabled = actor.members.length > 0;
				for (int i = 0; i < actor.members.length; i++) 
				{
					if (actor.members[i].cost != Integer.MAX_VALUE) 
					{
						disabled = false;
						break;
					}
				}
				if (disabled) 
				{
					actor.stance = Bits.set(actor.stance, 1);
					anyDisabled = true;
				}
			}
		}
		// Event 115 starts only when at least one actor was flagged and the event has not already
		// run.
		if (anyDisabled && !map.isEventDone(115)) {
			map.startEvent(115, null, null);
		}
	}
}
