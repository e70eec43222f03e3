package core;

import android.graphics.Canvas;

import app.game.Building;
import app.game.Mission;
import app.game.Piece;
import app.game.Player;
import app.game.Potion;
import app.game.Stage;
import app.game.Tower;
import app.village.BaseScreen;
import app.village.Display;
import app.village.FormManager;
import app.village.Game;
import app.village.GameForm;
import app.village.TownScreen;
import game.Battle;
import game.CameraView;
import game.Encounter;
import game.GameMap;
import game.PathNode;
import game.Projectile;
import game.Unit;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.resource.ResourceLoader;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.ui.OffscreenBuffer;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import touch.Button;

/**
 * The state of the running town: the loaded tables (bound to Game's after loading), the unit and
 * quest lists, time and money, the map, the sprite sheets, messages and the map's sprite queue.
 * Several fields are other names for the same object (see getInstance and initMap).
 */
public final class GameState {
   private static GameState instance;

   /**
    * Address of the licence server, read once at run time from the system property "licence.url".
    * The default is a server on this machine.
    */
   private static final String AUTH_URL = System.getProperty("licence.url", "http://127.0.0.1:8765/licence");
   private static String errorMessage;

   public static String[] softKeyLabels = new String[]{""};
   public static String[] talkTexts;
   /** Raw resource entries by [pack][entry]; [1][12] is the terrain sprite set. */
   public static byte[][][] resourceTable = new byte[2][13][];
   /** Terrain parts that become passable (type 0) and blocked (type 1) after loading. */
   public static int[] passableTiles = new int[]{0};
   public static int[] blockedTiles = new int[]{1};
   /**
    * Camera targets for GameForm.ACTION_TABLE: x values at 0, 3, 6, 9 and y values at 2, 4, 10,
    * all the town centre that CameraView starts on.
    */
   public static int[] cameraPresets = new int[]{426, 0, -72, 426, -72, 0, 426, 0, 0, 426, -72};
   /** In-week time added per simulation step; a week is 10800. */
   public static int frameStep = 20;
   /** Troop progress icon thresholds and the wait before a finished trip ends. */
   public static int[] progressSteps = new int[]{20, 40, 60, 80};
   public static int[] finishDelays = new int[]{30};
   public static int speedFactor = 1;

   /** Screens waiting to be shown, oldest first; onFrame shows them one by one over the map. */
   private static Vector scenes = new Vector();
   private static int frameCount;

   /** Fields shared by status, calendar and townStats: [1] year, [2] month, [3] week, [4] time. */
   public static final class Values {
      public int[] ints = new int[16];
      public long[] longs = new long[1];
      public String[] strings = new String[1];
      public int[] date = this.ints;
      public int[] values = this.ints;
      public String[] names = this.strings;
   }

   /** An events.txt row as a trigger: its message fires once when the condition holds. */
   public static final class Trigger {
      public int messageId;
      public int[][] condition;
   }

   public Piece[] pieces;
   public Building[] buildings;
   public Building[] buildingTypes;
   public Player[] players;
   public Mission[] rankUpTerms;
   public Tower[] towers;
   public Potion[] potions;
   public Trigger[] eventTriggers;

   // units = allies = heroUnits and otherUnits = enemies = monsterUnits; targets = quests
   public Vector heroUnits = new Vector();
   public Vector units = this.heroUnits;
   public Vector allies = this.heroUnits;
   public Vector monsterUnits = new Vector();
   public Vector otherUnits = this.monsterUnits;
   public Vector enemies = this.monsterUnits;
   public Vector quests = new Vector();
   public Vector targets = this.quests;
   public Vector encounters = new Vector();
   public Vector pendingEvents = new Vector();
   public Vector projectiles = new Vector();
   public Vector mapObjects = new Vector();

   public Values status = new Values();
   public Values calendar = this.status;
   public Values townStats = this.status;
   public Values settings = new Values();
   public int shownSeason = -1;
   public int shownYear = -1;
   public int shownMonth = -1;
   public int shownWeek = -1;
   public int shownExtra = -1;
   public int shownSpare = -1;
   public long shownMoney = -1L;

   // cells = grid = tiles; game = terrain = tileRenderer
   public PathNode[][] cells;
   public PathNode[][] grid;
   public PathNode[][] tiles;
   public GameMap game;
   public GameMap terrain;
   public GameMap tileRenderer;

   // gameForm = display; selection = camera
   public GameForm gameForm;
   public GameForm display;
   public CameraView selection;
   public CameraView camera;

   // mainSheet = assets; boardSheet = spriteBank = atlas
   public SpriteSet mainSheet;
   public SpriteSet assets;
   public SpriteSet uiSheet;
   public SpriteSet extraSheet;
   public SpriteSet subSheet;
   public SpriteSet iconSheet;
   public SpriteSet boardSheet;
   public SpriteSet spriteBank;
   public SpriteSet atlas;
   public SpriteSet sprites;

   public OffscreenBuffer topBarBuffer;
   public GraphicsCanvas topBarCanvas;
   public StringBuilder textBuilder = new StringBuilder();

   /** Message ids already shown, one bit each. */
   private int[] seenMessages = new int[16];
   /** Map sprites {layer, arg, depth, image, anim, frame, x, y, flags}, kept sorted by depth. */
   private Vector spriteQueue = new Vector();
   /** Short effects {kind, x, y, age}. */
   private Vector effects = new Vector();

   private GameState() {
      this.status.longs[0] = 50000L;
      this.status.strings[0] = "城镇";
   }

   /**
    * The camera calls getInstance back, so it is wired only once the instance is set (GameForm
    * uses it before initMap). A load makes new tables and sheets, the terrain set last: the first
    * call after it binds them (the town form's start calls this before drawing its top bar).
    */
   public static GameState getInstance() {
      if (instance == null) {
         instance = new GameState();
         instance.selection = CameraView.getInstance();
         instance.camera = instance.selection;
         resourceTable[1][12] = ResourceLoader.load(1, 12);
      }

      if (instance.spriteBank != Game.terrainSprites) {
         instance.pieces = Game.mapChips;
         // Off-map cells show mapchip row 1, the ground outside the town.
         Piece.instance = Game.mapChips[1];
         instance.buildings = Game.tenants;
         instance.buildingTypes = Game.tenants;
         instance.players = Game.characters;
         instance.rankUpTerms = Game.rankUpTerms;
         instance.towers = Game.monsters;
         instance.potions = Game.asEvents;
         instance.eventTriggers = new Trigger[Game.events.length];
         for(int i = 0; i < Game.events.length; ++i) {
            instance.eventTriggers[i] = new Trigger();
            instance.eventTriggers[i].messageId = Game.events[i].recordId;
            instance.eventTriggers[i].condition = Game.events[i].gridA;
         }

         instance.mainSheet = Game.baseSprites;
         instance.assets = Game.baseSprites;
         instance.uiSheet = Game.mainForm.uiSprites;
         instance.subSheet = Game.effectSprites;
         instance.iconSheet = Game.iconSprites;
         instance.boardSheet = Game.terrainSprites;
         instance.spriteBank = Game.terrainSprites;
         instance.atlas = Game.terrainSprites;
         instance.sprites = Game.battleSprites;
      }

      return instance;
   }

   public static int min(int a, int b) {
      return a < b ? a : b;
   }

   public static int max(int a, int b) {
      return a > b ? a : b;
   }

   public static int cap(int value, int limit) {
      return min(value, limit);
   }

   public static int limit(int value, int floor) {
      return max(value, floor);
   }

   public static int clamp(int value, int low, int high) {
      return value < low ? low : (value > high ? high : value);
   }

   public static long clamp(long value, long low, long high) {
      return value < low ? low : (value > high ? high : value);
   }

   // A frame counts as at most two normal frames.
   public static float clampScale(float scale) {
      return scale < 0.0F ? 0.0F : (scale > 2.0F ? 2.0F : scale);
   }

   public static int scaleValue(int value, int factor) {
      return value * factor;
   }

   // 1234567 gives "1,234,567"; -1234 gives "-1,234".
   public static String formatMoney(long value) {
      String digits = String.valueOf(Math.abs(value));
      StringBuilder text = new StringBuilder();
      if (value < 0L) {
         text.append('-');
      }

      for(int i = 0; i < digits.length(); ++i) {
         if (i > 0 && (digits.length() - i) % 3 == 0) {
            text.append(',');
         }

         text.append(digits.charAt(i));
      }

      return text.toString();
   }

   // Layer 0 of the frame, cut from image and placed at its offset from (x, y).
   public static void drawSprite(GraphicsCanvas canvas, int x, int y, Sprite anim, OffscreenBuffer image, int frame) {
      int[] rect = anim.getFrameRect(frame, 0);
      canvas.drawRegion(image, (float)(x + rect[6]), (float)(y + rect[7]), rect[2], rect[3], rect[4], rect[5]);
   }

   public static void drawAnimation(GraphicsCanvas canvas, int x, int y, Sprite anim, OffscreenBuffer image, int frame) {
      drawSprite(canvas, x, y, anim, image, frame);
   }

   public static void drawImage(GraphicsCanvas canvas, int x, int y, Sprite anim, OffscreenBuffer image, int frame) {
      drawSprite(canvas, x, y, anim, image, frame);
   }

   // Layer 0 of the frame stretched to width x height from (x, y); -1 keeps that side's size.
   public static void drawSpriteScaled(GraphicsCanvas canvas, int x, int y, Sprite anim, int frame, int width, int height) {
      int[] rect = anim.getFrameRect(frame, 0);
      if (rect[4] <= 0 || rect[5] <= 0) {
         return;
      }

      Canvas target = (Canvas)canvas.getNativeCanvas();
      target.save();
      target.translate((float)x, (float)y);
      target.scale(width < 0 ? 1.0F : (float)width / (float)rect[4], height < 0 ? 1.0F : (float)height / (float)rect[5]);
      anim.drawLayer(canvas, -rect[6], -rect[7], null, frame, 0);
      target.restore();
   }

   // A light box with a dark frame between the two corners.
   public static void drawPanel(GraphicsCanvas canvas, int x1, int y1, int x2, int y2) {
      canvas.setColor(TownScreen.buttonColor);
      canvas.fillRect((float)x1, (float)y1, (float)(x2 - x1), (float)(y2 - y1));
      canvas.setColor(TownScreen.textColor);
      canvas.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
   }

   // True once for each tap on touch area id.
   public static boolean isButtonPressed(int id) {
      return Button.getInstance().wasTapped(id);
   }

   public static void queueScene(BaseScreen screen) {
      scenes.addElement(screen);
   }

   public static void pushScreen(BaseScreen screen) {
      queueScene(screen);
   }

   public static void post(BaseScreen screen) {
      queueScene(screen);
   }

   // Each frame, before the forms update: the next waiting screen opens once the map is on top.
   public static void onFrame() {
      frameCount++;
      if (scenes.size() > 0 && Display.current() != null && Display.current().getId() == 9) {
         BaseScreen screen = (BaseScreen)scenes.elementAt(0);
         scenes.removeElementAt(0);
         FormManager.push(screen);
      }
   }

   // Row id order, so getEventTemplate can search by id.
   public static Stage[] sortEvents(Stage[] events) {
      for(int i = 1; i < events.length; ++i) {
         Stage event = events[i];
         int j = i - 1;
         while(j >= 0 && events[j].recordId > event.recordId) {
            events[j + 1] = events[j];
            --j;
         }

         events[j + 1] = event;
      }

      return events;
   }

   /**
    * Asks the licence server: GET AUTH_URL?id=..&version=... A 200 reply returns its body. Any
    * other reply is a refusal: its text is kept for getErrorMessage and an IOException is thrown.
    * No connection throws too, with a plain text.
    */
   public static byte[] requestAuth(String id, String version) throws Exception {
      HttpURLConnection connection = null;
      int code;
      byte[] reply;
      try {
         URL url = new URL(AUTH_URL + "?id=" + URLEncoder.encode(id, "UTF-8") + "&version=" + URLEncoder.encode(version, "UTF-8"));
         connection = (HttpURLConnection)url.openConnection();
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         code = connection.getResponseCode();
         InputStream in = code == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
         reply = in != null ? StreamUtil.readAll(in) : new byte[0];
      } catch (IOException e) {
         errorMessage = "无法连接认证服务器。";
         throw e;
      } finally {
         if (connection != null) {
            connection.disconnect();
         }
      }

      if (code != HttpURLConnection.HTTP_OK) {
         errorMessage = reply.length > 0 ? new String(reply, "UTF-8") : "认证失败。";
         throw new IOException(errorMessage);
      }

      errorMessage = null;
      return reply;
   }

   public static String getErrorMessage() {
      return errorMessage;
   }

   /**
    * When the town form starts (its tables are bound by then, see getInstance): points the
    * form's names at it and loads the town map on first use.
    */
   public final void initMap() {
      this.gameForm = Game.mainForm;
      this.display = Game.mainForm;
      // loadLevel sets game; parseLevel sets cells, grid and tiles together. The first start of
      // a boot with a saved town reads it back over a fresh level.
      if (!Game.started && Game.town != null) {
         GameMap.loadLevel();
         try {
            Game.readTown(new DataInputStream(new ByteArrayInputStream(Game.town)));
         } catch (IOException e) {
            throw new RuntimeException(e);
         }
      } else if (this.game == null) {
         GameMap.loadLevel();
      }

      Game.started = true;

      this.terrain = this.game;
      this.tileRenderer = this.game;
   }

   // Time, money, town name, settings and the seen messages; readState reads them in this order.
   public final void writeState(DataOutputStream out) throws IOException {
      for(int i = 0; i < this.status.ints.length; ++i) {
         out.writeInt(this.status.ints[i]);
      }

      out.writeLong(this.status.longs[0]);
      out.writeUTF(this.status.strings[0]);
      for(int i = 0; i < this.settings.ints.length; ++i) {
         out.writeInt(this.settings.ints[i]);
      }

      for(int i = 0; i < this.seenMessages.length; ++i) {
         out.writeInt(this.seenMessages[i]);
      }
   }

   public final void readState(DataInputStream in) throws IOException {
      for(int i = 0; i < this.status.ints.length; ++i) {
         this.status.ints[i] = in.readInt();
      }

      this.status.longs[0] = in.readLong();
      this.status.strings[0] = in.readUTF();
      for(int i = 0; i < this.settings.ints.length; ++i) {
         this.settings.ints[i] = in.readInt();
      }

      for(int i = 0; i < this.seenMessages.length; ++i) {
         this.seenMessages[i] = in.readInt();
      }
   }

   // First call of each step: effects age and drop after 8 steps.
   public final void tick() {
      for(int i = this.effects.size() - 1; i >= 0; --i) {
         int[] effect = (int[])this.effects.elementAt(i);
         if (++effect[3] >= 8) {
            this.effects.removeElementAt(i);
         }
      }
   }

   // Every step after the mode's own work: finished encounters and projectiles leave.
   public final void updateWorld() {
      for(int i = this.encounters.size() - 1; i >= 0; --i) {
         if (((Encounter)this.encounters.elementAt(i)).update()) {
            this.encounters.removeElementAt(i);
         }
      }

      for(int i = this.projectiles.size() - 1; i >= 0; --i) {
         if (((Projectile)this.projectiles.elementAt(i)).update()) {
            this.projectiles.removeElementAt(i);
         }
      }

      if (this.game != null) {
         this.game.updateDangerMaps();
      }
   }

   /**
    * Weekly accounts, run while ints[4] still holds the time before the roll-over: a week of
    * salary (a quarter of the monthly one) for every joined, salaried player (status[2] == 1).
    */
   public final void settleWeek(boolean pay) {
      if (!pay) {
         return;
      }

      int total = 0;
      for(int i = 0; i < this.players.length; ++i) {
         if (this.players[i].joined != 0 && this.players[i].status[2] == 1) {
            total += this.players[i].salary / 4;
         }
      }

      this.pay(total, 1);
   }

   // After a quest clear: the top bar is drawn again in full.
   public final void updateStatus() {
      this.shownMoney = Long.MIN_VALUE;
      this.shownYear = -1;
      this.shownMonth = -1;
      this.shownWeek = -1;
   }

   public final boolean canAfford(int amount) {
      return this.status.longs[0] >= (long)amount;
   }

   // The balance may go negative; category 0 building, 1 salaries, 4 quest wages.
   public final void pay(int amount, int category) {
      this.status.longs[0] -= (long)amount;
   }

   public final void playSound(int id) {
   }

   // Monsters of the given kinds (tower indexes) come out at the map's first spawn point.
   public final void grantItems(int[] kinds) {
      for(int i = 0; i < kinds.length; ++i) {
         Unit unit = Battle.createUnit(Unit.countEnemyUnits(), kinds[i], this.game.spawnPoints[0]);
         unit.changeState(8);
         this.monsterUnits.addElement(unit);
      }
   }

   /**
    * Queues message id (evtmsgs.txt) and marks it seen. a fills <0>, <1>, ... (split at tabs), b
    * the next placeholder. The caller may still set the speaker on the returned screen.
    */
   public final TownScreen addMessage(int id, String a, String b) {
      this.seenMessages[id >> 5] |= 1 << (id & 31);
      TownScreen screen = TownScreen.createText(fill(Game.eventMessages[id], a, b));
      queueScene(screen);
      return screen;
   }

   private static String fill(String text, String a, String b) {
      String[] args = a != null ? StringUtil.split(a, "\t") : new String[0];
      for(int i = 0; i < args.length; ++i) {
         text = text.replace("<" + i + ">", args[i]);
      }

      if (b != null) {
         text = text.replace("<" + args.length + ">", b);
      }

      return text;
   }

   public final boolean hasSeenMessage(int id) {
      return (this.seenMessages[id >> 5] & 1 << (id & 31)) != 0;
   }

   public final boolean hasEvent(int id) {
      return this.hasSeenMessage(id);
   }

   public final boolean isEventDone(int id) {
      return this.hasSeenMessage(id);
   }

   public final TownScreen triggerEvent(int id, String a, String b) {
      return this.addMessage(id, a, b);
   }

   public final TownScreen showEvent(int id, String a, String b) {
      return this.addMessage(id, a, b);
   }

   public final TownScreen startEvent(int id, String a, String b) {
      return this.addMessage(id, a, b);
   }

   // A pending event: the template's message (its row id) with the event's texts.
   public final TownScreen triggerEvent(Stage template, String text, String detail, int param) {
      return this.addMessage(template.recordId, text, detail);
   }

   // events.txt row by id, or null.
   public final Stage getEventTemplate(int id) {
      int low = 0;
      int high = Game.events.length - 1;
      while(low <= high) {
         int mid = (low + high) / 2;
         if (Game.events[mid].recordId < id) {
            low = mid + 1;
         } else if (Game.events[mid].recordId > id) {
            high = mid - 1;
         } else {
            return Game.events[mid];
         }
      }

      return null;
   }

   /**
    * A trigger's condition: groups {i, v}, each met when status.ints[i] >= v (1 year, 2 month, 3
    * week). No group means always.
    */
   public final boolean checkCondition(int[][] condition) {
      for(int i = 0; i < condition.length; ++i) {
         if (this.status.ints[condition[i][0]] < condition[i][1]) {
            return false;
         }
      }

      return true;
   }

   // Talk line eventId (talk.txt) spoken by player playerId.
   public final TownScreen triggerPlayerEvent(int eventId, String a, String b, int x, int kind, int playerId) {
      TownScreen screen = TownScreen.createText(fill(talkTexts[eventId], a, b));
      screen.speakerId = playerId;
      screen.speakerKind = kind;
      queueScene(screen);
      return screen;
   }

   // A notice is the news.txt entry with that id, if news loaded; it is not marked seen.
   public final void addNotice(int id, String arg) {
      for(int i = 0; Game.newsIds != null && i < Game.newsIds.length; ++i) {
         if (Game.newsIds[i] == id && Game.newsBodies[i] != null) {
            queueScene(TownScreen.createText(fill(Game.newsTitles[i] + " " + Game.newsBodies[i], arg, null)));
            return;
         }
      }
   }

   public final void showEffect(int kind, int x, int y) {
      this.effects.addElement(new int[]{kind, x, y, 0});
   }

   public final void showMarker(int kind, int x, int y) {
      this.showEffect(kind, x, y);
   }

   public final void prepareDraw() {
      this.spriteQueue.removeAllElements();
   }

   /**
    * Queues a map sprite; equal depths keep their order. Layers: 3 a terrain image standing on the
    * tile (image -1: the image of the animation's frame), 6 and 7 main sheet, 11 projectile
    * sheet, 16 a dot of colour arg.
    */
   public final void drawSprite(int layer, int arg, int depth, int image, int anim, int frame, int x, int y, int flags) {
      int i = this.spriteQueue.size();
      while(i > 0 && ((int[])this.spriteQueue.elementAt(i - 1))[2] > depth) {
         --i;
      }

      this.spriteQueue.insertElementAt(new int[]{layer, arg, depth, image, anim, frame, x, y, flags}, i);
   }

   public final void addSprite(int layer, int arg, int depth, int image, int anim, int frame, int x, int y, int flags) {
      this.drawSprite(layer, arg, depth, image, anim, frame, x, y, flags);
   }

   // Draws the queue back to front.
   public final void drawMap(GraphicsCanvas canvas) {
      for(int i = 0; i < this.spriteQueue.size(); ++i) {
         int[] s = (int[])this.spriteQueue.elementAt(i);
         switch (s[0]) {
            case 3:
               OffscreenBuffer image = this.spriteBank.images[s[3] != -1 ? s[3] : this.spriteBank.sprites[s[4]].frameAt(s[5], 0)[1]];
               canvas.drawImage(image, (float)s[6], (float)(s[7] + 29 - image.getHeight()));
               break;
            case 6:
            case 7:
               drawSprite(canvas, s[6], s[7], this.mainSheet.sprites[s[4]], this.mainSheet.images[s[3]], s[5]);
               break;
            case 11:
               drawSprite(canvas, s[6], s[7], this.sprites.sprites[s[4]], this.sprites.images[s[3]], s[5]);
               break;
            case 16:
               canvas.setColor(s[1]);
               canvas.fillRect((float)(s[6] - 3), (float)(s[7] - 3), 6.0F, 6.0F);
         }
      }
   }

   // Projectiles and short effects, over the map.
   public final void drawEffects(GraphicsCanvas canvas) {
      this.prepareDraw();
      for(int i = 0; i < this.projectiles.size(); ++i) {
         Projectile projectile = (Projectile)this.projectiles.elementAt(i);
         projectile.draw(canvas);
         projectile.spawnEffect();
      }

      this.drawMap(canvas);
      for(int i = 0; i < this.effects.size(); ++i) {
         int[] effect = (int[])this.effects.elementAt(i);
         this.subSheet.sprites[effect[0]].draw(canvas, (float)effect[1], (float)effect[2], this.subSheet.images, effect[3]);
      }
   }

   // While the tutorial runs (step >= 0), a bobbing arrow points at the menu on the top bar.
   public final void drawGuide(GraphicsCanvas canvas, int step) {
      if (step < 0) {
         return;
      }

      this.mainSheet.sprites[3].draw(canvas, (float)(GameForm.viewWidth / 2), (float)(GameForm.originY + 4 + frameCount % 16 / 8 * 3), this.mainSheet.images, 1);
   }

   // A 22-pixel strip across the view with the text centred.
   public final void drawPrompt(GraphicsCanvas canvas, String text, int y) {
      canvas.setColor(GraphicsCanvas.rgba(0, 0, 0, 160));
      canvas.fillRect((float)GameForm.originX, (float)y, (float)GameForm.viewWidth, 22.0F);
      canvas.setColor(TownScreen.stripColor);
      canvas.drawStringAnchored(text, GameForm.originX + GameForm.viewWidth / 2, y + 5, 2);
   }

   /**
    * Numbers are drawn as text. style picks the colour (19 and 18 red, 20 white, others dark);
    * pad is extra space in pixels after each digit; anchor 2 centres on x, 4 ends at x.
    */
   public final void drawNumber(GraphicsCanvas canvas, int style, int value, int x, int y, int pad, int anchor) {
      this.drawNumberText(canvas, style, "", value, "", x, y, pad, anchor);
   }

   public final void drawValue(GraphicsCanvas canvas, int style, int value, int x, int y, int pad, int anchor) {
      this.drawNumber(canvas, style, value, x, y, pad, anchor);
   }

   public final void drawNumber(GraphicsCanvas canvas, int x, int y, long value) {
      this.drawLongNumber(canvas, 8, value, x, y);
   }

   // Ends at x.
   public final void drawLongNumber(GraphicsCanvas canvas, int style, long value, int x, int y) {
      this.drawText(canvas, style, String.valueOf(value), x, y, 0, 4);
   }

   public final void drawNumberText(GraphicsCanvas canvas, int style, String prefix, int value, String suffix, int x, int y, int pad, int anchor) {
      this.drawText(canvas, style, prefix + value + suffix, x, y, pad, anchor);
   }

   // Money with separators and G, ending at x.
   public final void drawPrice(GraphicsCanvas canvas, int x, int y, long value, int style) {
      this.drawText(canvas, style, formatMoney(value) + "Ｇ", x, y, 0, 4);
   }

   private void drawText(GraphicsCanvas canvas, int style, String text, int x, int y, int pad, int anchor) {
      int width = canvas.getFont().stringWidth(text) + pad * text.length();
      if (anchor == 2) {
         x -= width / 2;
      } else if (anchor == 4) {
         x -= width;
      }

      canvas.setColor(style != 19 && style != 18 ? (style == 20 ? GraphicsCanvas.rgb(255, 255, 255) : GraphicsCanvas.rgb(89, 84, 67)) : GraphicsCanvas.rgb(255, 0, 0));
      if (pad == 0) {
         canvas.drawString(text, (float)x, (float)y);
      } else {
         for(int i = 0; i < text.length(); ++i) {
            String c = text.substring(i, i + 1);
            canvas.drawString(c, (float)x, (float)y);
            x += canvas.getFont().stringWidth(c) + pad;
         }
      }
   }

   public final void clearText() {
      this.textBuilder.setLength(0);
   }
}
