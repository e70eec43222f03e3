package app.game;

/**
 * Rank-up check run at each new month.
 */
public final class RankTable {
   // True when the terms of rank are met; the rank then moves up one.
   public static boolean check(int rank) {
      if (Mission.isCleared(rank)) {
         Mission.advanceRank();
         return true;
      }

      return false;
   }
}
