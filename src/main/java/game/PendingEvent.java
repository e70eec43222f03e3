package game;

/**
 * An event waiting delay steps before GameForm triggers it from template templateId.
 */
public final class PendingEvent {
	public int delay;
	public int value;
	public int templateId;
	public String text;
	public String detail;
	public int param;
}
