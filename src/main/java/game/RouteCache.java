package game;

/**
 * Road reachability of the facilities, recomputed after every change to the town.
 */
public final class RouteCache {
	private static RouteCache instance;

	public static RouteCache getInstance() {
		if (instance == null) {
			instance = new RouteCache();
		}
		return instance;
	}

	public final void rebuild() {
		// The search starts at the town's start marker.
		if (GameMap.pendingEvents.size() > 0) {
			PathFinder.getInstance().refreshUnits();
		}
	}
}
