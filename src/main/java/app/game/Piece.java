/*
 * Parses a piece record (id, label, row, sprite, frame, building type index, flags) and provides
 * static drawing helpers. The helpers look up the piece in GameState.pieces and its building in
 * game.buildings, walk that building kind's tile list in Building.offsets, map each grid offset to
 * screen coordinates and draw the piece's atlas sprite there. drawPiece uses offset set 0 and
 * shifts each tile by a kind-specific amount; drawPieceFrame uses the given state's set with no
 * shift and gives category 6 buildings fixed frames.
 */
package app.game;

import core.GameState;
import game.Battle;
import ralrarex.android.ui.GraphicsCanvas;
import ralrarex.android.util.StringUtil;

public final class Piece extends Record {
   public int row;
   public int sprite;
   public int typeIndex;
   public int frame;
   private String label;
   public static Piece instance;
   private static GameState game;
   private static Battle battle;

   public Piece() {
      game = GameState.getInstance();
      battle = Battle.getInstance();
   }

   public Piece(String record) {
      game = GameState.getInstance();
      battle = Battle.getInstance();
      String[] tokens = StringUtil.split(record, "\t", true, false);
      int i = 0;
      this.recordId = Integer.parseInt(tokens[i]);
      this.label = tokens[++i];
      this.row = Integer.parseInt(tokens[++i]);
      this.sprite = Integer.parseInt(tokens[++i]);
      this.frame = Integer.parseInt(tokens[++i]);
      this.typeIndex = Integer.parseInt(tokens[++i]);
      this.flags = Integer.parseInt(tokens[++i]);
   }

   // Draws each tile of the piece's building footprint on the isometric grid.
   public static void drawPiece(GraphicsCanvas canvas, int x, int y, int pieceIndex) {
      GameState game = GameState.getInstance();
      Piece piece = game.pieces[pieceIndex];
      Building building = game.buildings[piece.typeIndex];

      for (int j = 0; j < Building.offsets[building.kind][0].length; j++) {
         // Grid offset (a, b) maps to x + 30(a + b) and y + 15(a - b); for example (1, 0) lands 30
         // right and 15 down, (0, 1) 30 right and 15 up.
         int drawX = x + Building.offsets[building.kind][0][j][0] * 30 + Building.offsets[building.kind][0][j][1] * 30;
         int drawY = y - (-Building.offsets[building.kind][0][j][0] * 15 + Building.offsets[building.kind][0][j][1] * 15);
         int dx = -30;
         int dy = 0;
         // Kind 0 shifts by (-30, 0), kind 1 by (-45, 7) and every other kind by (-30, 15).
         if (building.kind == 0) {
            dx = -30;
            dy = 0;
         } else if (building.kind == 1) {
            dx = -45;
            dy = 7;
         } else {
            dx = -30;
            dy = 15;
         }

         drawX += dx;
         drawY += dy;
         game.atlas.sprites[piece.sprite]
            .draw(canvas, drawX, drawY, game.atlas.paletteIndex, Building.frames[building.kind][0][j]);
      }
   }

   /**
    * Forwards to drawPieceFrame, so this overload applies no kind-specific shift.
    */
   public static void drawPiece(GraphicsCanvas canvas, int x, int y, int pieceIndex, int state) {
      drawPieceFrame(canvas, x, y, pieceIndex, state);
   }

   public static void drawPieceFrame(GraphicsCanvas canvas, int x, int y, int pieceIndex, int state) {
      GameState game = GameState.getInstance();
      Piece piece = game.pieces[pieceIndex];
      Building building = game.buildings[piece.typeIndex];

      for (int j = 0; j < Building.offsets[building.kind][state].length; j++) {
         int drawX = x + Building.offsets[building.kind][state][j][0] * 30 + Building.offsets[building.kind][state][j][1] * 30;
         int drawY = y - (-Building.offsets[building.kind][state][j][0] * 15 + Building.offsets[building.kind][state][j][1] * 15);
         // Category 6 ignores Building.frames: frame 1 in state 1, otherwise frame 11.
         if (building.category == 6) {
            int frameIndex = 11;
            if (state == 1) {
               frameIndex = 1;
            }

            game.atlas.sprites[piece.sprite].draw(canvas, drawX, drawY, game.atlas.paletteIndex, frameIndex);
         } else {
            game.atlas
               .sprites[piece.sprite]
               .draw(canvas, drawX, drawY, game.atlas.paletteIndex, Building.frames[building.kind][state][j]);
         }
      }
   }
}
