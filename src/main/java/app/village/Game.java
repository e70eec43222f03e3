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

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SpriteSet;

/**
 * What BootForm loads: the boot record, the data tables, the texts and the sprite sets.
 */
public final class Game
{
	/** The boot record: [0] data version, [5] boot countdown. */
	public static final class Record
	{
		public int[] values = new int[6];
	}

	public static Record record;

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
			r.values = new int[in.readInt()];
			for (int i = 0; i < r.values.length; i++)
				r.values[i] = in.readInt();
			record = r;
			return true;
		}
		catch (Exception e)
		{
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
	}

	public static synchronized void save()
	{
		DataOutputStream out = null;
		try
		{
			out = new DataOutputStream(new FileOutputStream(saveFile()));
			out.writeInt(record.values.length);
			for (int i = 0; i < record.values.length; i++)
				out.writeInt(record.values[i]);
		}
		catch (Exception e)
		{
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
}
