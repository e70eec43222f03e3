/*
 * Holds magic and item records read from tab-separated rows, together with static lookup tables
 * and a helper that draws an item's one-line effect caption. Each record keeps a runtime
 * currentValue and maxValue: restore reloads them from the row's start columns, increment and
 * decrement change currentValue within 0 to 999, and writeState and readState save and load them
 * next to state, dirty and active. use moves the record out of state 0, setting dirty on that
 * move, and increment calls it the first time the value grows.
 */
package app.game;

import app.village.BaseScreen;
import app.village.TownScreen;
import core.GameState;
import game.Battle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.util.Bits;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Magic extends Record {
   public static final int[] costs;
   public static final int[] elements;
   /**
    * Four entries, so drawEffect's type 9 branch needs element in 0 to 3.
    */
   public static final String[] names;
   public String name;
   private int baseValue;
   public int kind;
   public int type;
   public int power;
   public int element;
   public int range;
   public int cost;
   public int[] slots;
   public int[] levels;
   public int duration;
   private int startValue;
   private int startMaxValue;
   public int radius;
   public int damage;
   public int heal;
   private int extra2;
   public String description;
   public int currentValue;
   public int maxValue;
   public boolean active;
   private static GameState gameState;
   private static Battle battle;

   public Magic() {
      this.slots = new int[3];
      this.levels = new int[4];
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
   }

   /**
    * Row columns: id, name, base value, kind, type, power, element, range, cost, three slots, four
    * levels, duration, startValue, startMaxValue, radius, damage, heal, extra2, description,
    * flags. That is 25 in all, read in sequence through index.
    */
   public Magic(final String line) {
      this.slots = new int[3];
      this.levels = new int[4];
      gameState = GameState.getInstance();
      battle = Battle.getInstance();
      // A missing column throws ArrayIndexOutOfBoundsException and a non-numeric one
      // NumberFormatException.
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.recordId = Integer.parseInt(fields[0]);
      this.name = fields[1];
      this.baseValue = Integer.parseInt(fields[2]);
      this.kind = Integer.parseInt(fields[3]);
      this.type = Integer.parseInt(fields[4]);
      this.power = Integer.parseInt(fields[5]);
      this.element = Integer.parseInt(fields[6]);
      this.range = Integer.parseInt(fields[7]);
      this.cost = Integer.parseInt(fields[8]);
      // index starts at 9; after three slots and four levels it is 16, so duration is column 16
      // and flags ends at column 24.
      int index = 9;

      for(int i = 0; i < this.slots.length; ++i) {
         this.slots[i] = Integer.parseInt(fields[index++]);
      }

      for(int i = 0; i < this.levels.length; ++i) {
         this.levels[i] = Integer.parseInt(fields[index++]);
      }

      this.duration = Integer.parseInt(fields[index++]);
      // startValue and startMaxValue are the values that restore() puts back into currentValue and
      // maxValue.
      this.startValue = Integer.parseInt(fields[index++]);
      this.startMaxValue = Integer.parseInt(fields[index++]);
      this.radius = Integer.parseInt(fields[index++]);
      this.damage = Integer.parseInt(fields[index++]);
      this.heal = Integer.parseInt(fields[index++]);
      this.extra2 = Integer.parseInt(fields[index++]);
      this.description = fields[index++];
      this.flags = Integer.parseInt(fields[index++]);
   }

   // Draws the one-line effect description of the item, centred at x = 120.
   public static void drawEffect(final GraphicsCanvas canvas, final Magic magic) {
      Font font = canvas.getFont();
      canvas.setColor(TownScreen.colorBrown);
      // Types 6, 7 and 8 each draw a fixed centred line; every other type draws an icon and text
      // as one block centred on x = 120.
      if (magic.type != 6 && magic.type != 7 && magic.type != 8) {
         if (magic.type == 9) {
            // width is the text width plus 18 for the icon; for example a text width of 62 gives
            // 80, so the icon starts at x = 80 and the text is anchored at x = 160.
            int width = font.stringWidth(BaseScreen.format("学会<0>", names[magic.element])) + 18;
            int icon = magic.element;
            // Element 3 uses icon 4; the other elements use their own number as the icon.
            if (magic.element == 3) {
               icon = 4;
            }

            TownScreen.drawItem(canvas, 120 - width / 2, 197, 14, icon);
            canvas.setColor(TownScreen.colorBrown);
            canvas.drawTagged(BaseScreen.format("学会<co=0065FF><0></co>", names[magic.element]), 120 + width / 2, 199.0F, 4);
         } else {
            String suffix = "上升";
            // Stat type 0 gets the "maximum raised" wording, any other stat type the plain "rises"
            // wording.
            if (magic.type == 0) {
               suffix = "的最大值提升";
            }

            // Player.statNames is indexed by type, so any type outside 6 to 9 must be a valid
            // index into it.
            int labelWidth = font.stringWidth(Player.statNames[magic.type]) + 18;
            int totalWidth = labelWidth + font.stringWidth(suffix);
            TownScreen.drawItem(canvas, 120 - totalWidth / 2, 197, 7, magic.type);
            canvas.setColor(TownScreen.colorBlue);
            // The stat name starts 18 px into the block (16 + 2), within the 18 px reserved in
            // labelWidth.
            canvas.drawString(Player.statNames[magic.type], 120 - totalWidth / 2 + 16 + 2, 199.0F);
            canvas.setColor(TownScreen.colorBrown);
            canvas.drawAligned(suffix, 120 + totalWidth / 2, 199.0F, 4);
         }
      } else if (magic.type == 6) {
         // Within type 6, kind 11 gets its own line and every other kind gets the shop-trade line.
         if (magic.kind == 11) {
            canvas.drawAligned("提升满足度和努力度", 120.0F, 199.0F, 2);
         } else {
            canvas.drawAligned("在商店进行高额交易", 120.0F, 199.0F, 2);
         }
      } else if (magic.type == 7) {
         canvas.drawAligned("可作为魔法材料使用", 120.0F, 199.0F, 2);
      } else if (magic.type == 8) {
         canvas.drawAligned("HP恢复", 120.0F, 199.0F, 2);
      }

   }

   public final void restore() {
      this.state = 0;
      this.dirty = false;
      this.active = false;
      // Values come back from the row's start columns, discarding any changes made by increment or
      // decrement.
      this.currentValue = this.startValue;
      this.maxValue = this.startMaxValue;
      if (Bits.isSet(this.flags, 1)) {
         this.use();
         // use sets dirty on the move from state 0; clearing it here lets a preset record start
         // used, but not dirty.
         this.dirty = false;
         // active ends true only for records whose flag bit 1 is set.
         this.active = true;
      }

   }

   public final void readState(final InputStream stream) {
      // Reads short, boolean, int, int, boolean: the exact order writeState writes.
      this.state = StreamUtil.readShort(stream);
      this.dirty = StreamUtil.readBoolean(stream);
      this.currentValue = StreamUtil.readInt(stream);
      this.maxValue = StreamUtil.readInt(stream);
      this.active = StreamUtil.readBoolean(stream);
   }

   public final void writeState(final OutputStream stream) throws IOException {
      StreamUtil.writeShort(stream, (short)this.state);
      StreamUtil.writeBoolean(stream, this.dirty);
      StreamUtil.writeInt(stream, this.currentValue);
      StreamUtil.writeInt(stream, this.maxValue);
      StreamUtil.writeBoolean(stream, this.active);
   }

   public final void use() {
      if (this.state == 0) {
         this.dirty = true;
      }

      this.state = 1;
      // extra is cleared on every call, not only the first.
      this.extra = 0;
   }

   public final void increment() {
      // Capped at 999: 998 becomes 999, and 999 stays 999. The first gain from state 0 also marks
      // the record used.
      this.currentValue = GameState.min(this.currentValue + 1, 999);
      if (this.state == 0) {
         this.use();
      }

   }

   public final void decrement() {
      // Floored at 0, so decrementing 0 leaves 0.
      this.currentValue = GameState.max(this.currentValue - 1, 0);
   }

   static {
      costs = new int[]{0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 2, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 2, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2};
      elements = new int[]{1, 4, 6, 2, 3};
      names = new String[]{"火之魔法", "冰之魔法", "雷之魔法", "治愈魔法"};
   }
}
