/*
 * Holds two lines of units, front and back, and times their actions in a repeating period driven
 * by tick(), which Encounter calls once per update. Halfway through each period tick() flips phase
 * and sets staggered front delays. At the end of a period it drops members without flag 128,
 * dissolves the formation when either line is empty, or else sets back delays 40 later than the
 * front and rolls an action pattern for each back unit. frontOrder and backOrder hold serials read
 * from a save, for Encounter.sortFormation() to turn back into units.
 */
package game;

import core.GameState;
import ralrarex.android.util.Bits;

public final class Formation
{
    public int speed;
	public int timer;
    public int phase;
	public int cycle;
    public java.util.Vector front;
    public java.util.Vector back;
    public int[] frontOrder;
    public int[] backOrder;
	public GameState game;
	private Battle battle;
	/**
	 * Length of a period in ticks; set back to 80 at the end of each period.
	 */
	public int period;
	
	public Formation() {
		this.front = new java.util.Vector();
		this.back = new java.util.Vector();
		this.game = null;
		this.battle = null;
		this.period = 80;
		this.game = GameState.getInstance();
		this.battle = Battle.getInstance();
	}
	
	public final boolean tick() {
		++this.timer;
		if (this.timer == this.period / 2) {
			this.phase = 1 - this.phase;
			// A spacing of 3 is used while 22 / size is at least 3, i.e. up to 7 units, giving 10,
			// 13, ... 28; with 8 or more units, MathUtil.spread sets the delays using the range 10
			// to 32.
			if (this.front.size() <= 0 || 22 / this.front.size() >= 3) {
				for (int i = 0; i < this.front.size(); ++i) {
					((Unit)this.front.elementAt(i)).actionDelay = i * 3 + 10;
				}
			}
			else {
				for (int j = 0; j < this.front.size(); ++j) {
					((Unit)this.front.elementAt(j)).actionDelay = MathUtil.spread(j, 0, this.front.size(), 10, 32, true);
				}
			}
		}
		if (this.timer >= this.period) {
			this.timer = 0;
			this.cycle = (this.cycle + 1) % 3;
			this.period = 80;
			for (int k = this.front.size() - 1; k >= 0; --k) {
				if (!Bits.isSet(((Unit)this.front.elementAt(k)).flags, 128)) {
					this.front.removeElementAt(k);
				}
			}
			for (int l = this.back.size() - 1; l >= 0; --l) {
				if (!Bits.isSet(((Unit)this.back.elementAt(l)).flags, 128)) {
					this.back.removeElementAt(l);
				}
			}
			// When either line is empty, every remaining member loses flag 128 and tick() returns
			// true, its only true result.
			if (this.front.size() == 0 || this.back.size() == 0) {
				if (this.front.size() > 0) {
					for (int n = 0; n < this.front.size(); ++n) {
                        final Unit unit = (Unit)this.front.elementAt(n);
						unit.flags = Bits.clear(unit.flags, 128);
					}
					this.front.removeAllElements();
				}
				if (this.back.size() > 0) {
					for (int n2 = 0; n2 < this.back.size(); ++n2) {
                        final Unit unit = (Unit)this.back.elementAt(n2);
						unit.flags = Bits.clear(unit.flags, 128);
					}
					this.back.removeAllElements();
				}
				return true;
			}
			// Back delays follow the same rule plus 40, e.g. 50, 53, 56 for three units.
			if (this.back.size() <= 0 || 22 / this.back.size() >= 3) {
				for (int n3 = 0; n3 < this.back.size(); ++n3) {
					((Unit)this.back.elementAt(n3)).actionDelay = n3 * 3 + 10 + 40;
				}
			}
			else {
				for (int n4 = 0; n4 < this.back.size(); ++n4) {
					((Unit)this.back.elementAt(n4)).actionDelay = MathUtil.spread(n4, 0, this.back.size(), 10, 32, true) + 40;
				}
			}
			for (int n5 = 0; n5 < this.back.size(); ++n5) {
                final Unit unit = (Unit)this.back.elementAt(n5);
				unit.patternIndex = 0;
				// A lone back unit keeps pattern 0; otherwise the roll is checked against
				// cumulative cut-offs, with flag 16384 choosing hardnessLevels over normalLevels
				// and both loops bounded by the length of hardnessLevels.
				if (this.back.size() != 1) {
					final int roll = MathUtil.random(100);
					if (Bits.isSet(unit.flags, 16384)) {
						for (int level = 0; level < Unit.hardnessLevels.length; ++level) {
							if (roll < Unit.hardnessLevels[level]) {
								unit.patternIndex = level;
								break;
							}
						}
					}
					else {
						for (int level = 0; level < Unit.hardnessLevels.length; ++level) {
							if (roll < Unit.normalLevels[level]) {
								unit.patternIndex = level;
								break;
							}
						}
					}
				}
			}
            return false;
		}
        return false;
	}
}
