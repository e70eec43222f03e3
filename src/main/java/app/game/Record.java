/*
 * Holds the id, state, dirty marker, flags and extra value that subclasses share.
 */
package app.game;

public class Record {
   public int recordId;
   public boolean dirty;
   public int state;
   public int flags;
   public int extra;
}
