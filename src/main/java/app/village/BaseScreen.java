package app.village;

import app.game.Building;
import app.game.Equipment;
import app.game.Player;
import core.GameState;
import game.Target;

import java.util.Vector;

import ralrarex.android.engine.Form;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.TextFormat;
import touch.Button;

/**
 * Base of the app's forms. Besides the form life it carries the fields that a game dialog is
 * handed (player, card, values, items).
 */
public class BaseScreen extends Form
{
	/** The touch screen: size, finger and areas. */
	public Button screen = Button.getInstance();
	public GameState gameState;
	public SpriteSet uiSprites;

	public Player player;
	public int playerId;
	public int displayMode;
	public Building actionHandler;
	public int primaryValue;
	public int secondaryValue;
	public Equipment card;
	public Target target;
	public Vector items;

	/** Set by FormManager between init() and release(). */
	boolean started;
	private String leftSoftKey;
	private String rightSoftKey;

	public BaseScreen(int id)
	{
		super(id);
	}

	public static String format(String pattern, String value)
	{
		return TextFormat.format(pattern, value);
	}

	// Portrait (a character id) from the character sprites, its top left at x, y.
	public static void drawPortrait(GraphicsCanvas canvas, int x, int y, int portrait)
	{
		Game.characterSprites.drawSprite(canvas, x, y, 0, portrait);
	}

	// The labels of the two soft keys; may be called from any thread.
	public final void setSoftKeys(String left, String right)
	{
		leftSoftKey = left;
		rightSoftKey = right;
	}

	// Shows the scene over this form; true because this form stops its frame here.
	public final boolean openScene(TownScreen scene)
	{
		return FormManager.push(scene);
	}

	@Override
	public boolean init()
	{
		if (gameState == null)
			gameState = GameState.getInstance();
		return true;
	}

	// The soft key labels, at the bottom corners.
	@Override
	public void draw(GraphicsCanvas canvas)
	{
		if (leftSoftKey != null)
			canvas.drawString(leftSoftKey, 2, Display.getHeight() - 14);
		if (rightSoftKey != null)
			canvas.drawAligned(rightSoftKey, Display.getWidth() - 2, Display.getHeight() - 14, 4);
	}

	// Margin around the form's content on a width x height screen.
	public int getPadding(int width, int height)
	{
		return 0;
	}

	public void onResize(int width, int height)
	{
	}
}
