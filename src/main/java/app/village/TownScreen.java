package app.village;

import app.game.Building;
import app.game.Equipment;
import app.game.Player;
import app.game.Tower;
import dialog.NameInputDialog;
import game.Battle;
import game.Quest;
import game.Troop;
import game.Unit;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.ui.Font;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.ViewHost;
import touch.Button;

/**
 * Every dialog and page screen (form id 4). screenId says which page it is; the fields are what
 * its caller hands it. The page is a plain panel: a title for the id and the subject as text. A
 * tap or confirm closes it and leaves the answer in result (0 = yes). Page 0 is a text screen.
 */
public class TownScreen extends BaseScreen
{
	public static int textColor = GraphicsCanvas.rgb(64, 40, 24);
	public static int labelColor = GraphicsCanvas.rgb(89, 84, 67);
	/** Text on the dark strips and plates. */
	public static int stripColor = GraphicsCanvas.rgb(255, 255, 255);
	public static int buttonColor = GraphicsCanvas.rgb(238, 222, 170);
	public static int colorBrown = GraphicsCanvas.rgb(64, 40, 24);
	public static int colorBlue = GraphicsCanvas.rgb(0, 101, 255);
	/** Row 0 widens a button's touch box: dx, dy, dw, dh. */
	public static int[][] buttonInsets = {{-4, -4, 8, 8}};

	// Titles by screenId.
	private static final int[] titleIds = {3, 14, 17, 22, 23, 26, 30, 31, 32, 33, 48, 60, 74, 81, 90, 92, 96, 99, 100};
	private static final String[] titles = {"菜单", "菜单", "结局", "冒险", "开始攻略", "任务", "报酬", "攻略结果", "攻略结果", "工资", "升级", "人物", "设施", "设施", "奖金", "详细", "工作", "魔物", "魔物"};

	public Unit unit;
	public int page;
	public Object subject;
	public Troop troop;
	public Building buildingType;
	public int amount;
	public Quest quest;
	public Equipment questInfo;
	public int result;
	public int speakerId;
	public int speakerKind;
	public int screenId;
	public int firstLine;
	public int delayTicks;
	public int mode;
	public Object clearedQuest;
	public int argB;

	private int panelX;
	private int panelY;
	private String text;
	private Vector lines;
	/** Entry labels and what each entry does, for the menus and the person page. */
	private Vector entries;
	private Vector choices;

	public TownScreen(int screenId)
	{
		super(4);
		this.screenId = screenId;
		this.panelX = -1;
		this.panelY = -1;
	}

	// A page placed at x, y.
	public TownScreen(int screenId, int x, int y)
	{
		this(screenId);
		this.panelX = x;
		this.panelY = y;
	}

	// A text screen.
	public static TownScreen createText(String text)
	{
		TownScreen screen = new TownScreen(0);
		screen.setText(text);
		return screen;
	}

	final void setText(String text)
	{
		this.text = text;
	}

	public boolean needsDim()
	{
		return true;
	}

	// Icon frame from icon set iconSet, its top left at x, y.
	public static void drawItem(GraphicsCanvas canvas, int x, int y, int iconSet, int frame)
	{
		Game.iconSprites.drawSprite(canvas, x, y, iconSet, frame);
	}

	private String title()
	{
		for (int i = 0; i < titleIds.length; i++)
		{
			if (titleIds[i] == screenId)
				return titles[i];
		}
		return "";
	}

	// The text that the caller handed over, one entry a line.
	Vector body()
	{
		Vector v = new Vector();
		if (text != null)
			v.addElement(text);
		if (player != null)
			v.addElement(player.name);
		if (player != null && screenId == 60)
		{
			String stats = "HP " + player.hp + "/" + player.maxHp + " 工资 " + player.wage + "G";
			for (int i = 0; i < player.stats.length; i++)
				stats += " " + Player.statNames[i] + " " + player.stats[i];
			v.addElement(stats);
		}
		if (unit != null && player == null && unit.getPlayer() != null)
			v.addElement(unit.getPlayer().name);
		if (subject instanceof Tower)
		{
			Tower tower = (Tower) subject;
			v.addElement(tower.title);
			v.addElement("Lv " + (tower.level + 1) + " HP " + tower.hp + " 攻击 " + tower.attack);
		}
		else if (subject instanceof Player)
			v.addElement(((Player) subject).name);
		else if (subject != null)
			v.addElement(subject.toString());
		if (screenId == 90)
			for (int i = 0; i < gameState.players.length; i++)
				if (bonusPaid(gameState.players[i]))
					v.addElement(gameState.players[i].name + " " + gameState.players[i].bonus + "G");
		if (buildingType != null)
			v.addElement(buildingType.name);
		if (troop != null)
			v.addElement("收入 " + troop.counters[gameState.status.ints[2]][0] + "G");
		if (quest != null)
			v.addElement(quest.getInfo().describe(true));
		if (questInfo != null && quest == null)
			v.addElement(questInfo.describe(true));
		if (card != null)
			v.addElement(card.describe(true));
		if (amount != 0)
			v.addElement(amount + "G");
		// Troop sets primaryValue, secondaryValue, playerId and displayMode where the other
		// callers set mode, argB, speakerId and speakerKind.
		int first = primaryValue != 0 ? primaryValue : mode;
		int second = secondaryValue != 0 ? secondaryValue : argB;
		if (screenId == 31 || screenId == 32)
		{
			v.addElement(gameState.players[first].name);
			v.addElement(gameState.players[second].name);
		}
		else if (first != 0)
		{
			v.addElement(String.valueOf(first));
		}
		int kind = speakerKind != 0 ? speakerKind : displayMode;
		int who = speakerKind != 0 ? speakerId : playerId;
		if (kind == 1)
			v.insertElementAt(gameState.players[who].name, 0);
		else if (kind == 2)
			v.insertElementAt(gameState.towers[who].title, 0);
		return v;
	}

	// Those whom the month-3 bonus is for: joined and employed, as the town form counts them.
	private static boolean bonusPaid(Player p)
	{
		return p.joined != 0 && p.status[2] == 1 && p.bonus > 0;
	}

	@Override
	public boolean init()
	{
		super.init();
		this.result = 0;
		this.firstLine = 0;
		this.lines = null;
		this.entries = new Vector();
		this.choices = new Vector();
		if (screenId == 3)
		{
			addEntry("建设", 0);
			addEntry("铺路", 1);
			addEntry("撤去", 2);
			addEntry("移动", 3);
			addEntry("任务", 6);
			addEntry("战斗", 7);
		}
		else if (screenId == 14)
		{
			// The building types open for placement.
			for (int i = 0; i < Game.tenants.length; i++)
			{
				Building type = Game.tenants[i];
				if (type.unlocked != 0 && type.tileKind == 1)
					addEntry(type.name + " " + type.getCost() + "G", 10 + i);
			}
		}
		else if (screenId == 22)
		{
			addEntry("任务一览", 4);
		}
		else if (screenId == 26)
		{
			quest = Battle.getInstance().currentQuest;
		}
		else if (screenId == 60 && player != null)
		{
			addEntry("改名", 5);
		}
		return true;
	}

	private void addEntry(String label, int choice)
	{
		entries.addElement(label);
		choices.addElement(new Integer(choice));
	}

	// First open type whose tiles are of the given kind (3 road), or 0.
	private static int findType(int tileKind)
	{
		for (int i = 0; i < Game.tenants.length; i++)
		{
			if (Game.tenants[i].unlocked != 0 && Game.tenants[i].tileKind == tileKind)
				return i;
		}
		return 0;
	}

	// Runs a menu entry once the screen has closed.
	private void choose(int choice)
	{
		GameForm town = Game.mainForm;
		if (choice == 0)
		{
			FormManager.push(new TownScreen(14));
		}
		else if (choice == 1)
		{
			Building.selectedType = findType(3);
			Building.setAction(1);
			town.setMode(1);
		}
		else if (choice == 2 || choice == 3)
		{
			// Removal and moving pick the building on the map; the type is only a placeholder.
			if (Building.selectedType < 0)
				Building.selectedType = 0;
			Building.setAction(choice == 2 ? 3 : 6);
			town.setMode(1);
		}
		else if (choice == 4)
		{
			if (Battle.getInstance().isOnQuest())
			{
				// As the quest's marker answers while it runs.
				gameState.addMessage(62, Battle.getInstance().currentQuest.getInfo().getName(), null);
				FormManager.push(new TownScreen(26));
			}
			else if (gameState.quests.size() > 0)
				town.openQuestPanel(0);
			else
				FormManager.push(createText("没有任务。"));
		}
		else if (choice == 5)
		{
			String name = new NameInputDialog("名字", player.name, 12).showModal(ViewHost.getInstance());
			// A changed name ends with a backspace mark.
			if (name != null && name.endsWith("\b"))
				player.name = name.substring(0, name.length() - 1);
		}
		else if (choice == 6)
		{
			FormManager.push(new TownScreen(22));
		}
		else if (choice == 7)
		{
			town.setMode(2);
		}
		else
		{
			Building.selectedType = choice - 10;
			Building.setAction(0);
			town.setMode(1);
		}
	}

	// Starts the quest on page 23: the fee is paid and the free adventurers set out.
	private void startQuest()
	{
		Battle battle = Battle.getInstance();
		Vector members = new Vector();
		for (int i = 0; i < gameState.players.length; i++)
		{
			Player p = gameState.players[i];
			if (p.joined != 0 && p.status[2] != 2)
				members.addElement(new Integer(i));
		}
		gameState.pay(quest.getInfo().totalCost(), 4);
		battle.startQuest(quest, members);
		Game.mainForm.setMode(0);
	}

	@Override
	public boolean update() throws IOException, InterruptedException
	{
		if (delayTicks > 0)
		{
			delayTicks--;
			return true;
		}
		// A tap anywhere is confirm; the wage question's no button presses 0x200000.
		if (screenId == 33 && Input.isTriggered(0x200000))
		{
			result = 1;
			FormManager.back();
			return true;
		}
		for (int i = 0; i < entries.size(); i++)
		{
			if (screen.wasTapped(100 + i))
			{
				FormManager.back();
				choose(((Integer) choices.elementAt(i)).intValue());
				return true;
			}
		}
		if (Input.isTriggered(0x100000))
		{
			if (lines != null && firstLine + pageLines() < lines.size())
			{
				firstLine += pageLines();
				return true;
			}
			FormManager.back();
			if (screenId == 23)
				startQuest();
			// The yearly bonuses that the town form worked out leave the money.
			if (screenId == 90)
				for (int i = 0; i < gameState.players.length; i++)
					if (bonusPaid(gameState.players[i]))
						gameState.pay(gameState.players[i].bonus, 1);
			// Closing a facility's page pans the map to it.
			if (troop != null)
			{
				Game.mainForm.setMode(7);
				gameState.selection.selectedFacility = troop;
			}
		}
		return true;
	}

	private int pageLines()
	{
		return Math.max(1, (Display.getHeight() - 80) / 16);
	}

	@Override
	public void draw(GraphicsCanvas canvas)
	{
		Font font = canvas.getFont();
		int w = Math.min(Display.getWidth() - 16, 224);
		if (lines == null)
		{
			// Wraps the body to the panel width.
			lines = new Vector();
			Vector body = body();
			for (int i = 0; i < body.size(); i++)
			{
				String s = (String) body.elementAt(i);
				while (s.length() > 0)
				{
					int n = s.length();
					while (n > 1 && font.stringWidth(s.substring(0, n)) > w - 16)
						n--;
					lines.addElement(s.substring(0, n));
					s = s.substring(n);
				}
			}
		}
		int count = Math.min(lines.size() - firstLine, pageLines());
		int h = 48 + count * 16 + (screenId == 33 ? 20 : 0) + entries.size() * 20;
		int x = panelX >= 0 ? panelX : (Display.getWidth() - w) / 2;
		int y = panelY >= 0 ? panelY : (Display.getHeight() - h) / 2;
		canvas.setColor(textColor);
		canvas.fillRect(x, y, w, h);
		canvas.setColor(buttonColor);
		canvas.fillRect(x + 2, y + 2, w - 4, h - 4);
		canvas.setColor(textColor);
		canvas.drawString(title(), x + 8, y + 6);
		for (int i = 0; i < count; i++)
			canvas.drawString((String) lines.elementAt(firstLine + i), x + 8, y + 26 + i * 16);
		// Entries are buttons under the text; their key 21 keeps a tap from confirming.
		for (int i = 0; i < entries.size(); i++)
		{
			int ey = y + 26 + count * 16 + i * 20;
			Button.registerButton(canvas, 100 + i, x + 8, ey, w - 16, 18, 21);
			canvas.drawString((String) entries.elementAt(i), x + 12, ey + 2);
		}
		if (screenId == 33)
		{
			Button.registerButton(canvas, 98, x + 16, y + h - 38, 48, 16, 20);
			Button.registerButton(canvas, 99, x + w - 64, y + h - 38, 48, 16, 21);
			canvas.drawString("是", x + 34, y + h - 36);
			canvas.drawString("否", x + w - 46, y + h - 36);
		}
		canvas.setColor(colorBlue);
		canvas.drawString("▼", x + w - 18, y + h - 18);
	}
}
