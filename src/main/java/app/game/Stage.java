/*
 * Holds stage records whose two grids are parsed from text columns 3 and 4 by parseGroups. Groups
 * are split on "&" and values within a group on ",".
 */
package app.game;

import ralrarex.android.util.StringUtil;

public final class Stage extends Record {
   public static String[] names;
   private String title;
   private int level;
   public int[][] gridA;
   public int[][] gridB;

   public Stage() {
   }

   public Stage(final String line) {
      String[] fields = StringUtil.split(line, "\t", true, false);
      this.recordId = Integer.parseInt(fields[0]);
      this.title = fields[1];
      this.level = Integer.parseInt(fields[2]);
      this.gridA = parseGroups(fields[3]);
      this.gridB = parseGroups(fields[4]);
   }

   // Parses "a,b&c,d" into {{a, b}, {c, d}}; null or empty gives an empty array.
   public static int[][] parseGroups(final String text) {
      int[][] groups;
      if (text != null && text.length() != 0) {
         String[] parts = StringUtil.split(text, "&", true, false);
         // Each group gets its own array, so groups with different value counts give rows of
         // different lengths.
         groups = new int[parts.length][];

         for(int i = 0; i < parts.length; ++i) {
            String[] values = StringUtil.split(parts[i], ",", true, false);
            groups[i] = new int[values.length];

            for(int j = 0; j < values.length; ++j) {
               // A value that is not an integer throws NumberFormatException.
               groups[i][j] = Integer.parseInt(values[j]);
            }
         }
      } else {
         // A null or empty text gives a zero-length array rather than null.
         groups = new int[0][];
      }

      return groups;
   }
}
