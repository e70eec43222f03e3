/*
 * Keeps the data tables, texts and sprite sets as static fields, and reads and writes the save
 * file. The file holds an int count, that many record ints, then the town bytes with no length
 * prefix. hasSaveData loads the record and the raw town bytes. save() writes them back, first
 * re-serializing the live town through writeTown once the town form has started. writeTown and
 * readTown must walk the same objects in the same order, since nothing in the stream marks where
 * one object ends.
 */
package app.village;

import app.game.Building;
import app.game.Building2;
import app.game.Equipment;
import app.game.Item;
import app.game.Magic;
import app.game.Mission;
import app.game.Piece;
import app.game.Player;
import app.game.Potion;
import app.game.Skill;
import app.game.Skill2;
import app.game.Stage;
import app.game.Tower;
import app.game.Unit;
import app.game.Weapon;

import core.GameState;

import game.Battle;
import game.CameraView;
import game.Encounter;
import game.PathNode;
import game.Projectile;
import game.Troop;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.StreamUtil;

/**
 * What BootForm loads: the boot record, the data tables, the texts and the sprite sets.
 */
public final class Game
{
	/** The boot record: [0] data version, [5] boot countdown. */
	public static final class Record
	{
		/**
		 * Only a fresh record has six values; hasSaveData sizes the array from the count stored in
		 * the file.
		 */
		public int[] values = new int[6];
	}

	/**
	 * Null until hasSaveData or initSaveData assigns it; save() reads its values without a check.
	 */
	public static Record record;
	/** The town that follows the record in the save, null until the town first started. */
	public static byte[] town;
	/** The town form has started this boot: from now on each save writes the running town. */
	public static boolean started;

	public static Piece[] mapChips;
	public static Building[] tenants;
	public static Building2[] jobs;
	public static Unit[] weapons;
	public static Player[] characters;
	public static Tower[] monsters;
	public static Potion[] asEvents;
	public static Magic[] items;
	public static Weapon[] armours;
	public static Skill2[] accessories;
	public static Mission[] rankUpTerms;
	public static Skill[] popularBonuses;
	public static Equipment[] quests;
	public static Item[] magicPots;
	public static Stage[] events;

	public static String[] manualTexts;
	public static String[] eventMessages;
	public static String[] newsTitles;
	public static String[] newsBodies;
	public static int[] newsIds;

	public static SpriteSet baseSprites;
	public static SpriteSet actionSprites;
	public static SpriteSet effectSprites;
	public static SpriteSet colorSprites;
	public static SpriteSet iconSprites;
	public static SpriteSet characterSprites;
	public static SpriteSet battleSprites;
	public static SpriteSet terrainSprites;

	public static GameForm mainForm;

	private Game()
	{
	}

	private static File saveFile()
	{
		// The save lives in the app's private files directory from the Android Context.
		return new File(IApplication.getInstance().getContext().getFilesDir(), "save.dat");
	}

	// Reads the record when the save exists.
	public static synchronized boolean hasSaveData()
	{
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(new FileInputStream(saveFile()));
			Record r = new Record();
			// The first int is the number of record values that follow.
			r.values = new int[in.readInt()];
			for (int i = 0; i < r.values.length; i++)
				r.values[i] = in.readInt();
			record = r;
			// Everything after the record values is the town; a file with no such bytes leaves
			// town null, so a later save writes only the record.
			town = StreamUtil.readAll(in);
			if (town.length == 0)
				town = null;
			// Until the town form starts again, save() writes these loaded bytes back unchanged.
			started = false;
			return true;
		}
		catch (Exception e)
		{
			// Any exception, including a missing file, makes the result false.
			return false;
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	// A fresh record is all zeros.
	public static synchronized void initSaveData()
	{
		record = new Record();
		town = null;
		started = false;
	}

	public static synchronized void save()
	{
		DataOutputStream out = null;
		try
		{
			// Once started, the live town is serialized into memory first, so a failure there
			// throws before the file is opened and truncated.
			if (started)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				writeTown(new DataOutputStream(bytes));
				town = bytes.toByteArray();
			}
			out = new DataOutputStream(new FileOutputStream(saveFile()));
			// Must match hasSaveData: count, values, then the town bytes with no length.
			out.writeInt(record.values.length);
			for (int i = 0; i < record.values.length; i++)
				out.writeInt(record.values[i]);
			if (town != null)
				out.write(town);
		}
		catch (Exception e)
		{
			// Failures are only printed; callers get no result to check.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	// The running town, in the order readTown reads it back.
	private static void writeTown(DataOutputStream out) throws IOException
	{
		GameState state = GameState.getInstance();
		state.writeState(out);
		Battle.getInstance().save(out);
		for (int i = 0; i < tenants.length; i++)
			tenants[i].writeState(out);
		for (int i = 0; i < jobs.length; i++)
			jobs[i].writeState(out);
		for (int i = 0; i < weapons.length; i++)
			weapons[i].writeState(out);
		for (int i = 0; i < characters.length; i++)
			characters[i].writeState(out);
		for (int i = 0; i < monsters.length; i++)
			monsters[i].writeState(out);
		for (int i = 0; i < items.length; i++)
			items[i].writeState(out);
		for (int i = 0; i < rankUpTerms.length; i++)
			rankUpTerms[i].writeState(out);
		for (int i = 0; i < quests.length; i++)
			quests[i].writeState(out);
		// Troops carry no count; readTown gets them from placedTroops on the reloaded map, so that
		// list must come back with the same troops in the same order.
		state.game.saveState(out);
		Vector troops = placedTroops();
		for (int i = 0; i < troops.size(); i++)
			((Troop) troops.elementAt(i)).writeState(out);
		// Counts are written as shorts, and readTown reads them back with readShort.
		out.writeShort(state.encounters.size());
		for (int i = 0; i < state.encounters.size(); i++)
			((Encounter) state.encounters.elementAt(i)).save(out);
		out.writeShort(state.projectiles.size());
		for (int i = 0; i < state.projectiles.size(); i++)
			((Projectile) state.projectiles.elementAt(i)).writeState(out);
		CameraView.save(out);
	}

	/**
	 * Reads the saved town back over a freshly loaded level, then links what was saved by
	 * unit level: troop members, encounter formations, units to encounters, projectiles.
	 */
	public static void readTown(DataInputStream in) throws IOException
	{
		GameState state = GameState.getInstance();
		state.readState(in);
		Battle.getInstance().load(in);
		for (int i = 0; i < tenants.length; i++)
			tenants[i].readState(in);
		for (int i = 0; i < jobs.length; i++)
			jobs[i].readState(in);
		for (int i = 0; i < weapons.length; i++)
			weapons[i].readState(in);
		for (int i = 0; i < characters.length; i++)
			characters[i].readState(in);
		for (int i = 0; i < monsters.length; i++)
			monsters[i].readState(in);
		for (int i = 0; i < items.length; i++)
			items[i].readState(in);
		for (int i = 0; i < rankUpTerms.length; i++)
			rankUpTerms[i].readState(in);
		for (int i = 0; i < quests.length; i++)
			quests[i].readState(in);
		state.game.loadState(in);
		Vector troops = placedTroops();
		for (int i = 0; i < troops.size(); i++)
		{
			((Troop) troops.elementAt(i)).readState(in);
			((Troop) troops.elementAt(i)).linkMembers();
		}
		// Encounters and projectiles are rebuilt from the stream rather than merged with whatever
		// the level already held.
		state.encounters.removeAllElements();
		for (int n = in.readShort(); n > 0; n--)
		{
			Encounter e = new Encounter();
			e.load(in);
			e.sortFormation();
			state.encounters.addElement(e);
		}
		// Runs only after every encounter is in the list, so units can be linked to any of them.
		Battle.getInstance().linkUnits();
		state.projectiles.removeAllElements();
		for (int n = in.readShort(); n > 0; n--)
		{
			Projectile p = new Projectile();
			p.readState(in);
			// A projectile's target is resolved after its state is read, once the troops and
			// encounters it may point at are in place.
			p.updateTarget();
			state.projectiles.addElement(p);
		}
		CameraView.load(in);
	}

	// The troops on the map in cell order, each at its anchor cell, where GameMap.loadState
	// places it again.
	private static Vector placedTroops()
	{
		PathNode[][] cells = GameState.getInstance().cells;
		Vector troops = new Vector();
		for (int y = 0; y < cells.length; y++)
			for (int x = 0; x < cells[y].length; x++)
			{
				Troop troop = cells[y][x].getUnit();
				// Other cells may return the same troop from getUnit; only the cell equal to its
				// lastPos adds it. A troop with lastPos (3,2) that is also returned at (4,2) is
				// listed once, at x 3, y 2.
				if (troop != null && troop.lastPos[0] == x && troop.lastPos[1] == y)
					troops.addElement(troop);
			}
		return troops;
	}
}
