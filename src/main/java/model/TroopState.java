package model;

import app.game.Facility;

/**
 * The building-type record as the camera sees it.
 */
public class TroopState extends Facility {
   /** Cell behaviour 0..13; the same column as category. */
   public int type;
}
