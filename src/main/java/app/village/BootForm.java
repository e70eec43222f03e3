/*
 * Shows the boot loading screen and, on a background thread, prepares the game's data before
 * handing over to the main form. init() tiles a 240x240 background, makes sure save data exists,
 * sets state 0 and starts run() on a new thread. That thread moves through state 0 (boot counter),
 * 2 (authentication), 1 (parsing archive tables into Game arrays and loading sprite sets) and a
 * short wait, then sets state 4, or sets state 3 with errorText and loadError on failure. update()
 * runs on the UI thread and reacts to the volatile state, and draw() paints progress during states
 * 1 and 2.
 */
package app.village;

import core.GameState;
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

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.resource.AssetLoader;
import ralrarex.android.resource.ResourceLoader;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.Archive;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.TextConverter;

// 一些预处理
public final class BootForm extends BaseScreen
implements Runnable
{
	/**
	 * Wraps 0..15 in update() and is reset to 0 by setState, so the dot count starts over on each
	 * state change.
	 */
	private int frame;
	private int tick;
	private int stepCount;
	private SpriteSet sprites;
	/**
	 * Written by the loader thread during its final wait and read by draw(), which adds no dots
	 * while it is above zero.
	 */
	private int waitTicks;
	private OffscreenBuffer background;
	private Thread loaderThread;
	/**
	 * Response bytes from the authentication request, left null when state 2 is skipped; its
	 * second newline-separated line is parsed as a number by both run() and update().
	 */
	private byte[] saveData;
	/**
	 * Set once the error text screen is pushed in state 3, so the next update goes back instead of
	 * pushing it again.
	 */
	private TownScreen nextForm;
	/**
	 * Written by the loader thread and read by the UI thread: 0 start, 1 loading data, 2
	 * authenticating, 3 error, 4 loaded, 5 upgrade notice shown.
	 */
	private volatile int state;
	private int animFrame = 0;
	private int unusedCounter = 0;
	private int spinCounter = 0;
	private final int originX = 66;
	private final int originY = 174;
	private final int barWidth = 20;
	private final int barHeight = 5;
	/**
	 * One row per state 0..5, each holding two indexes into GameState.softKeyLabels for the left
	 * and right soft keys.
	 */
	private static final int[][] stateSoftKeys = 
	{
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0}
	};
	/**
	 * Kept so that state 3 can hand the failure to ErrorScreen.
	 */
	private Exception loadError;
	private String errorText;
	/**
	 * Numerator and denominator of the bar width; run() sets the maximum to 30 in state 1, and
	 * each finished loading step adds one to the step count.
	 */
	private int progressMax;
	private int progressStep;

	public BootForm()
	{
		super(0);
	}

	@Override
	public final int getPadding(int width, int height)
	{
		return 0;
	}
	
	// 状态设置 (loading)
	private void setState(int newState)
	{
		// newState indexes stateSoftKeys, so it must be 0..5. run() calls this from the loader
		// thread; state is volatile, so draw() and update() see the new state together with what
		// was set before it, such as errorText.
		int[] softKeys = stateSoftKeys[newState];
		setSoftKeys(GameState.softKeyLabels[softKeys[0]], GameState.softKeyLabels[softKeys[1]]);
		state = newState;
		frame = 0;
	}

	/**
	 * Expects the canvas origin to be already moved to the centred 240x240 area. It draws the
	 * frame, four bobbing sprites and, when total is above zero, a bar up to 60 px wide.
	 */
	private void drawProgress(GraphicsCanvas canvas, String label, int progress, int total)
	{
		// 背景帧
		canvas.drawImage(this.sprites.images[0], 43.0F, 90.0F);

		// 底图
		this.sprites.animations[0].draw(canvas, 120.0F, 236.0F, this.sprites.images, 5);

		// 更新动画计数器
		this.spinCounter = (this.spinCounter + 1) % Integer.MAX_VALUE;

		// 当前动画帧索引 (0-3循环)
		int animFrame = this.spinCounter % 16 / 4;

		// 叠加层偏移 (x/y)
		int[][] spriteOffsets = {{-9, -3}, {-8, -4}, {-9, -1}, {-7, 1}};
		// Places the four sprites 26 px apart, at x = 81, 107, 133 and 159; the overlay moves down
		// one pixel on odd animation frames.
		for (int i = 0; i < 4; i++)
		{
			int cx = i * 26 + 81;

			// 基础帧 (animations[0..3])
			GameState.drawAnimation(canvas, cx, 90, this.sprites.animations[i + 0], this.sprites.images[2], animFrame);

			// 叠加层 (animations[5])
			GameState.drawAnimation(canvas, cx + spriteOffsets[i][0], spriteOffsets[i][1] + 90 + animFrame % 2 * 1, this.sprites.animations[5], this.sprites.images[2], i);
		}

		// 进度条填充
		if (total > 0)
		{
			// 外层深色框
			canvas.setColor(GraphicsCanvas.rgb(0, 185, 134));
			// Width scales progress onto 60 px, for example 15 of 30 gives 30 px; the total > 0
			// check keeps this division from running when total is 0.
			canvas.fillRect(85.0F, 130.0F, progress * 60 / total, 4.0F);

			// 上方亮绿线
			canvas.setColor(GraphicsCanvas.rgb(26, 255, 121));
			canvas.fillRect(85.0F, 129.0F, progress * 60 / total, 1.0F);

			// 主进度条
			canvas.setColor(GraphicsCanvas.rgb(0, 241, 99));
			canvas.fillRect(85.0F, 130.0F, progress * 60 / total, 1.0F);

			// 下方暗线
			canvas.setColor(GraphicsCanvas.rgb(0, 229, 94));
			canvas.fillRect(85.0F, 131.0F, progress * 60 / total, 1.0F);
			canvas.setColor(GraphicsCanvas.rgb(0, 229, 94));
			canvas.fillRect(85.0F, 132.0F, progress * 60 / total, 1.0F);
		}

		// 进度文字 (深色阴影 + 浅色文字)
		canvas.setColor(GraphicsCanvas.rgb(55, 51, 35));
		// The shadow copy sits one pixel below the light copy drawn next.
		canvas.drawString(label, 83.0F, 107.0F);

		canvas.setColor(GraphicsCanvas.rgb(221, 221, 221));
		canvas.drawString(label, 83.0F, 106.0F);
	}
	
	// 绘制屏幕元素和状态文字
	@Override
	public final void draw(GraphicsCanvas canvas)
	{
		super.draw(canvas);
		// Screens in states 0, 3, 4 and 5 draw only what the base class draws.
		if (state == 1 || state == 2)
		{
			canvas.setColor(GraphicsCanvas.rgb(70, 28, 142));
			// Fills the whole display, then stretches the 240x240 background over it.
			canvas.fillRect(0.0F, 0.0F, Display.getWidth(), Display.getHeight());
			canvas.drawScaled(background, 0.0F, 0.0F, Display.getWidth(), Display.getHeight(), 0, 0, 240, 240);
			
			// Centres the 240x240 layout, for example a 480x320 display gives an origin of (120,
			// 40).
			int fx = (Display.getWidth() - 240) / 2;
			int fy = (Display.getHeight() - 240) / 2;
			canvas.setOrigin(fx, fy);
			if (state != 0)
			{
				if (state == 1)
				{
					String status = TextConverter.convert("\u5f00\u7f57\u6e38\u620f\u6c49\u5316\u7ec4");
                    // This adds one dot for each 4 of frame (the state's 0..15 animation count) above 4, for example 13 gives
                    // three. No dots are added while waitTicks is nonzero.
                    for (int n = 4; n < frame && waitTicks == 0; n += 4)
					{
						status += ".";
					}
					// Reads progress values that the loader thread writes while drawing happens.
					drawProgress(canvas, status, progressStep, progressMax);
				}
				else if (state == 2)
				{
					String status = TextConverter.convert("\u8ba4\u8bc1\u4e2d");
                    for (int n = 4; n < frame && waitTicks == 0; n += 4)
					{
						status += ".";
					}
					// Passing total 0 draws the sprites and text but no bar, because
					// authentication has no step count.
					drawProgress(canvas, status, 0, 0);
				}
			}
			// Restores the origin so that later drawing is not shifted.
			canvas.setOrigin(0, 0);
		}
	}
	
	// 初始化加载画面
	@Override
	public final boolean init()
	{
		super.init();
		// With no save data yet, the file loader is advanced four times before fresh save data is
		// created and written, so the boot counters below have values to work on.
		if (!Game.hasSaveData())
		{
			ResourceLoader fileLoader = ResourceLoader.open(0);
			fileLoader.advance();
			fileLoader.advance();
			fileLoader.advance();
			fileLoader.advance();
			Game.initSaveData();
			Game.save();
		}
		// Clears pending input so that no key held before the boot screen reaches the loader's
		// skip check.
		Input.reset();
		Input.flush();
		this.sprites = new SpriteSet();
		this.sprites.load(AssetLoader.load("load.dat"));
		this.background = OffscreenBuffer.create(240, 240);
		GraphicsCanvas bgCanvas = this.background.getCanvas();
		// Tiles images[1] at x = 0, 7, ..., 231 (34 copies), and the 2 px strip drawn at x = 238
		// closes the 240 px width.
		int n = 0;
		while (n < 34)
		{
			bgCanvas.drawImage(this.sprites.images[1], n * 7 + 0, 0.0F);
			++n;
		}
		bgCanvas.drawImageRegion(this.sprites.images[1], 238.0F, 0.0F, 0, 0, 2, 240);
		// The state must be 0 before the thread starts, since run() only enters its first branch
		// when state is 0; errorText and saveData are also cleared before start so run() begins
		// with no leftovers.
		this.setState(0);
		this.errorText = null;
		this.saveData = null;
		this.loaderThread = new Thread(this);
		this.loaderThread.start();
		SystemHooks.onBootStarted();
		return true;
	}

	@Override
	public final void onResize(int width, int height)
	{
	}

	// 主更新循环 (加载屏幕)
	@Override
	public final boolean update() throws IOException, InterruptedException
	{
		boolean result = true;
		super.update();
		// 动画计数器 (0-15循环)
		this.frame = (this.frame + 1) % 16;
		this.tick = (this.tick + 1) % Integer.MAX_VALUE;

		if (this.state == 3)
		{
			// 错误处理
			if (this.nextForm != null)
			{
				FormManager.back();
				if ((Input.getKeys() & 0x800) != 0)
				{
					FormManager.push(new ErrorScreen(loadError));
				}
			}
			else if (Game.baseSprites != null)
			{
				this.nextForm = TownScreen.createText(errorText);
				result = FormManager.push(this.nextForm);
			}
			else
			{
				MessageDialog alert = new MessageDialog(0, "\u9519\u8bef");
				alert.setMessage(errorText);
				alert.show();
				FormManager.back();
				if ((Input.getKeys() & 0x800) != 0)
				{
					FormManager.push(new ErrorScreen(loadError));
				}
			}
		}
		else if (this.state == 5)
		{
			// State 5 is set after the upgrade text screen is pushed, and here the boot form goes
			// back.
			result = FormManager.back();
		}
		else
		{
			// 状态4: 版本检查
			if (this.state == 4)
			{
				// saveData is null when no authentication ran on this boot, so there is no version
				// to compare.
				if (this.saveData == null)
				{
					// 无版本数据 -> 直接进游戏
					FormManager.change(Game.mainForm);
				}
				else
				{
					// 检查版本号 (第2行 > 101则提示升级)
					String[] lines = StringUtil.split(new String(saveData), "\n");
					if (Integer.parseInt(lines[1]) > 101)
					{
						// 版本过旧 -> 弹窗提示
						Game.record.values[5] = 1;
						Game.save();
						FormManager.push(TownScreen.createText("\u53bb\u63d0\u5347\u6e38\u620f\u7248\u672c"));
						this.setState(5);
					}
					else
					{
						// 版本正常 -> 继续游戏
						FormManager.change(Game.mainForm);
					}
				}
			}
			// Paces the UI loop at about 50 ms per update while the loader thread works.
			Thread.sleep(50L);
		}
		return result;
	}

	@Override
	public final boolean isReady()
	{
		return true;
	}
	
	// 清理资源
	@Override
	public final boolean release()
	{
		super.release();
		if (this.sprites != null)
		{
			this.sprites.dispose();
		}
		// Nulling after dispose means that a second release call skips both dispose calls.
		this.sprites = null;
		if (this.background != null)
		{
			this.background.dispose();
		}
		this.background = null;
		return true;
	}
	
	// 后台线程 (加载资产数据)
	@Override
	public final void run()
	{
		// The finally clears loaderThread on every exit, including the early returns after errors.
		try
		{
			// Resets progress so that draw() shows no bar until state 1 sets a maximum.
			this.progressMax = 0;
			this.progressStep = 0;

			// 状态0: 读存档 + 版本检查
			if (this.state == 0)
			{
				System.gc();
				try
				{
					// Raises record slot 0 to at least 101.
					if (Game.record.values[0] < 101)
					{
						Game.record.values[0] = 101;
						Game.save();
					}
					// Record slot 5 counts boots down. Reaching 0 or less routes to
					// authentication, which resets it to 30, so with no other changes
					// authentication runs again on the 30th boot after it.
					Game.record.values[5]--;
					Game.save();
					if (Game.record.values[5] <= 0)
					{
						this.setState(2);
					}
					else
					{
						this.setState(1);
					}
				}
				catch (Exception e)
				{
					this.loadError = e;
					this.errorText = "\u8bfb\u53d6\u5931\u8d25\u3002";
					this.setState(3);
					return;
				}
			}

			// 状态2: 认证
			if (this.state == 2)
			{
				try
				{
					// The response is kept for the version checks in the final wait and in
					// update()'s state 4.
					this.saveData = GameState.requestAuth("-1", "0");
					Game.record.values[5] = 30;
					Game.save();
					// The state branches are plain ifs in the order 0, 2, 1, so a single run()
					// call can pass 0 → 2 → 1 without returning.
					this.setState(1);
				}
				catch (Exception e)
				{
					this.loadError = e;
					this.errorText = GameState.getErrorMessage();
					this.setState(3);
					return;
				}
			}

			// 状态1: 加载游戏数据
			if (this.state == 1)
			{
				try
				{
					this.progressMax = 30;
					this.progressStep = 0;
					// 释放旧纹理
					if (Game.baseSprites != null) Game.baseSprites.dispose();
					Game.baseSprites = null;
					this.progressStep++;

					Archive dataFile = null;
					try
					{
						// All text tables below are read by name from this one archive, which the
						// finally at the end of the block closes.
						byte[] fileData = ResourceLoader.open(1).readBytes(10);
						dataFile = new Archive(fileData);

						// 0: mapchip_main.txt -> Piece[]
						String[] pieceData = StringUtil.readLines(dataFile, "mapchip_main.txt");
						Game.mapChips = new Piece[pieceData.length];
						for (int n = 0; n < Game.mapChips.length; n++)
						{
							Game.mapChips[n] = new Piece(pieceData[n]);
						}
						this.progressStep++;
						// 1: tenantData.txt -> Building[]
						String[] buildingData = StringUtil.readLines(dataFile, "tenantData.txt");
						Game.tenants = new Building[buildingData.length];
						for (int n = 0; n < Game.tenants.length; n++)
						{
							Game.tenants[n] = new Building(buildingData[n]);
						}
						this.progressStep++;
						// 2: job.txt -> Building2[]
						String[] jobData = StringUtil.readLines(dataFile, "job.txt");
						Game.jobs = new Building2[jobData.length];
						for (int n = 0; n < Game.jobs.length; n++)
						{
							Game.jobs[n] = new Building2(jobData[n]);
						}
						this.progressStep++;
						// 3: weapon.txt -> Unit[]
						String[] weaponData = StringUtil.readLines(dataFile, "weapon.txt");
						Game.weapons = new Unit[weaponData.length];
						for (int n = 0; n < Game.weapons.length; n++)
						{
							Game.weapons[n] = new Unit(weaponData[n]);
						}
						this.progressStep++;
						// 4: character.txt -> Player[]
						String[] characterData = StringUtil.readLines(dataFile, "character.txt");
						Game.characters = new Player[characterData.length];
						for (int n = 0; n < Game.characters.length; n++)
						{
							Game.characters[n] = new Player(characterData[n]);
						}
						this.progressStep++;
						// 5: monster.txt -> Tower[]
						String[] monsterData = StringUtil.readLines(dataFile, "monster.txt");
						Game.monsters = new Tower[monsterData.length];
						for (int n = 0; n < Game.monsters.length; n++)
						{
							Game.monsters[n] = new Tower(monsterData[n]);
						}
						this.progressStep++;
						// 6: asEventData.txt -> Potion[]
						String[] asEventData = StringUtil.readLines(dataFile, "asEventData.txt");
						Game.asEvents = new Potion[asEventData.length];
						for (int n = 0; n < Game.asEvents.length; n++)
						{
							Game.asEvents[n] = new Potion(asEventData[n]);
						}
						this.progressStep++;
						// 7: item.txt -> Magic[]
						String[] itemData = StringUtil.readLines(dataFile, "item.txt");
						Game.items = new Magic[itemData.length];
						for (int n = 0; n < Game.items.length; n++)
						{
							Game.items[n] = new Magic(itemData[n]);
						}
						this.progressStep++;
						// 8: armour.txt -> Weapon[]
						String[] armourData = StringUtil.readLines(dataFile, "armour.txt");
						Game.armours = new Weapon[armourData.length];
						for (int n = 0; n < Game.armours.length; n++)
						{
							Game.armours[n] = new Weapon(armourData[n]);
						}
						this.progressStep++;
						// 9: accessory.txt -> Skill2[]
						String[] accessoryData = StringUtil.readLines(dataFile, "accessory.txt");
						Game.accessories = new Skill2[accessoryData.length];
						for (int n = 0; n < Game.accessories.length; n++)
						{
							Game.accessories[n] = new Skill2(accessoryData[n]);
						}
						this.progressStep++;
						// 10: rankUpTerm.txt -> Mission[]
						String[] rankUpData = StringUtil.readLines(dataFile, "rankUpTerm.txt");
						Game.rankUpTerms = new Mission[rankUpData.length];
						for (int n = 0; n < Game.rankUpTerms.length; n++)
						{
							Game.rankUpTerms[n] = new Mission(rankUpData[n]);
						}
						this.progressStep++;
						// 11: popularBonus.txt -> Skill[]
						String[] popularData = StringUtil.readLines(dataFile, "popularBonus.txt");
						Game.popularBonuses = new Skill[popularData.length];
						for (int n = 0; n < Game.popularBonuses.length; n++)
						{
							Game.popularBonuses[n] = new Skill(popularData[n]);
						}
						this.progressStep++;
						// 12: questData.txt -> Equipment[]
						String[] questData = StringUtil.readLines(dataFile, "questData.txt");
						Game.quests = new Equipment[questData.length];
						for (int n = 0; n < Game.quests.length; n++)
						{
							Game.quests[n] = new Equipment(questData[n]);
						}
						this.progressStep++;
						// 13: magicPot.txt -> Item[]
						String[] magicPotData = StringUtil.readLines(dataFile, "magicPot.txt");
						Game.magicPots = new Item[magicPotData.length];
						for (int n = 0; n < Game.magicPots.length; n++)
						{
							Game.magicPots[n] = new Item(magicPotData[n]);
						}
						this.progressStep++;
						// 14: manual.txt
						InputStream is = null;
						try
						{
							is = dataFile.open("manual.txt");
							byte[] data = StreamUtil.readAll(is);
							Game.manualTexts = StringUtil.split(new String(data), "|");
						}
						finally
						{
							if (is != null)
							{
								is.close();
							}
						}
						this.progressStep++;
						// 15: talk.txt
						is = null;
						try
						{
							is = dataFile.open("talk.txt");
							byte[] data = StreamUtil.readAll(is);
							GameState.talkTexts = StringUtil.split(new String(data), "|");
						}
						finally
						{
							if (is != null)
							{
								is.close();
							}
						}
						this.progressStep++;
						// 16: news.txt
						is = null;
						// Records are separated by "|" and fields by tabs: id, title, body. Errors
						// here are only printed, so a bad record stops filling the arrays at that
						// point while loading continues.
						try
						{
							is = dataFile.open("news.txt");
							byte[] data = StreamUtil.readAll(is);
							String[] lines = StringUtil.split(new String(data), "|");
							Game.newsIds = new int[lines.length];
							Game.newsTitles = new String[lines.length];
							Game.newsBodies = new String[lines.length];
							for (int n = 0; n < lines.length; n++)
							{
								String[] news = StringUtil.split(lines[n], "\t");
								Game.newsIds[n] = Integer.parseInt(news[0]);
								Game.newsTitles[n] = news[1];
								Game.newsBodies[n] = news[2];
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							if (is != null)
							{
								is.close();
							}
						}
						this.progressStep++;
						// 17: evtmsgs.txt
						is = null;
						try
						{
							is = dataFile.open("evtmsgs.txt");
							byte[] data = StreamUtil.readAll(is);
							Game.eventMessages = StringUtil.split(new String(data), "|");
						}
						finally
						{
							if (is != null)
							{
								is.close();
							}
						}
						this.progressStep++;
						// 18: events.txt -> Stage[]
						String[] eventData = StringUtil.readLines(dataFile, "events.txt");
						Game.events = new Stage[eventData.length];
						for (int n = 0; n < eventData.length; n++)
						{
							Game.events[n] = new Stage(eventData[n]);
						}
						// The parsed events are replaced by the array that GameState.sortEvents
						// returns.
						Game.events = GameState.sortEvents(Game.events);
						this.progressStep++;
						// 释放旧纹理并重新加载精灵
						if (Game.baseSprites != null) Game.baseSprites.dispose();
						Game.baseSprites = new SpriteSet();
						Game.baseSprites.load(ResourceLoader.load(1, 1));
						this.progressStep++;
						if (Game.actionSprites != null) Game.actionSprites.dispose();
						Game.actionSprites = new SpriteSet();
						Game.actionSprites.load(ResourceLoader.load(1, 7));
						this.progressStep++;
						if (Game.mainForm.uiSprites != null) Game.mainForm.uiSprites.dispose();
						Game.mainForm.uiSprites = new SpriteSet();
						Game.mainForm.uiSprites.load(ResourceLoader.load(1, 11));
						this.progressStep++;
						if (Game.effectSprites != null) Game.effectSprites.dispose();
						Game.effectSprites = new SpriteSet();
						Game.effectSprites.load(ResourceLoader.load(1, 3));
						this.progressStep++;
						if (Game.colorSprites != null) Game.colorSprites.dispose();
						Game.colorSprites = new SpriteSet();
						Game.colorSprites.load(ResourceLoader.load(1, 4));
						this.progressStep++;
						if (Game.iconSprites != null) Game.iconSprites.dispose();
						Game.iconSprites = new SpriteSet();
						Game.iconSprites.load(ResourceLoader.load(1, 9));
						this.progressStep++;
						if (Game.characterSprites != null) Game.characterSprites.dispose();
						Game.characterSprites = new SpriteSet();
						Game.characterSprites.load(ResourceLoader.load(1, 5));
						this.progressStep++;
						if (Game.battleSprites != null) Game.battleSprites.dispose();
						Game.battleSprites = new SpriteSet();
						Game.battleSprites.load(ResourceLoader.load(1, 6));
						this.progressStep++;
						if (Game.terrainSprites != null) Game.terrainSprites.dispose();
						Game.terrainSprites = new SpriteSet();
						// Terrain comes from GameState.resourceTable rather than
						// ResourceLoader.load like the other sets.
						Game.terrainSprites.load(GameState.resourceTable[1][12]);
						// Marks tile parts: passable tiles are reset and given type 0, then
						// blocked tiles get type 1, so a tile in both lists ends up as type 1.
						int n = 0;
						while (n < GameState.passableTiles.length)
						{
							Game.terrainSprites.parts[GameState.passableTiles[n]].reset();
							Game.terrainSprites.parts[GameState.passableTiles[n]].setType(0);
							++n;
						}
						n = 0;
						while (n < GameState.blockedTiles.length)
						{
							Game.terrainSprites.parts[GameState.blockedTiles[n]].setType(1);
							++n;
						}
					}
					finally
					{
						if (dataFile != null)
						{
							dataFile.close();
						}
					}
					// 所有数据加载完成
					Game.save();
				}
				catch (Exception e)
				{
					this.loadError = e;
					this.errorText = "\u8bfb\u53d6\u5931\u8d25\u3002";
					this.setState(3);
					return;
				}
			}

			// 版本检测后等待
			try
			{
				// Holds the finished screen for 5 × 50 ms before state 4. There is no hold when
				// the authenticated version is above 101 or cannot be parsed, and key 1048576 cuts
				// it short.
				this.waitTicks = 5;
				if (this.saveData != null)
				{
					String[] versionInfo = StringUtil.split(new String(this.saveData), "\n");
					if (Integer.parseInt(versionInfo[1]) > 101)
					{
						this.waitTicks = 0;
					}
				}
			}
			catch (Exception ignored)
			{
				this.waitTicks = 0;
			}
			// 等待
			while (this.waitTicks > 0)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
				this.waitTicks--;
				if (Input.isPressed(1048576))
				{
					this.waitTicks = 0;
				}
			}
			// Handing over through state 4 lets update() on the UI thread do the form change.
			this.setState(4);
		}
		finally
		{
			this.loaderThread = null;
		}
	}

	@Override
	public final String toString()
	{
		return "BootForm:" + this.state;
	}
}
