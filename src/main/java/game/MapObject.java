package game;

/**
 * A thing on a map cell that units may attack while status is 1.
 */
public final class MapObject {
	public int[] cell = new int[2];
	public int status;

	public final MapObject getState() {
		return this;
	}
}
