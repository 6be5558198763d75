/**
 * Runs two variants of a pick-the-matching-item game as numbered phases. advance keeps its state
 * in fields, while stepState keeps it in an Object[] whose slot 2 is an int array of counters.
 * Each entry point stores the phase, does that phase's work, calls GameUtil.redraw, and then
 * refresh or finishStep flushes and plays a sound or activates the form. Phase 0 must run first
 * because it sets the item counts. Phase 2 fills the form whose selection phase 3 grades, and
 * phase 4 passes the total to GameUtil.render.
 */
public final class GameState
{
	Object[] context;
	int phase;
	Dice source, alternate, backup, pacer; int count, startIndex, size, offset;
	/**
	 * Values shown in phase 1. Only the first count entries are used, and positions holds the x,y
	 * of each.
	 */
	int[] choices = new int[16];
	private int elapsed;
	/**
	 * margin is kept clear above the bottom of the play area when items are placed.
	 */
	int pick, target, bonus, best, margin;
	/**
	 * Options offered in phase 2. Its five entries bound size, matching the five form slots
	 * cleared there.
	 */
	private int[] selected = new int[5];
	int[][] positions = new int[16][2];
	Form view;
	boolean finished;



	public GameState(Object[] ctx)
	{
		context = ctx;
	}


	public final void advance(int newPhase)
	{
		switch (phase = newPhase)
		{
			case 1:
			// Each draw is repeated until it differs from every earlier entry, so the count values
			// are distinct.
			for (int i = 0; i < count; i++)
			{
				int roll = 0, f = 1;
				while (f == 1)
				{
					roll = GameUtil.random(source.roll()); f = 0;
					for (int k = 0; k < i; k++) if (choices[k] == roll) { f = 1; break; }
				}
				choices[i] = roll;
			}
			placeNonOverlapping();
			best = bonus;
		break;


			case 2:
			{
				GameState self = this;
				int found, value;
				// Placement runs again and may lower count, so pick is drawn only after it.
				self.placeNonOverlapping();
				self.pick = GameUtil.random(self.count);
				for (int i = 0; i < self.size; i++)
				{
					// A value is kept only if it matches no choice and no earlier option, and the
					// loop ends only when such a value is drawn.
					value = 0; found = 1;
					while (found == 1)
					{
						value = GameUtil.random(self.source.roll()); found = 0;
						for (int k = 0; k < self.count; k++) if (self.choices[k] == value) { found = 1; break; }
						if (found == 0)
						for (int k = 0; k < i; k++) if (self.selected[k] == value) { found = 1; break; }
						if (found == 0) self.selected[i] = value;
					}
				}
				self.target = GameUtil.random(self.size);
				// The other options exclude every choice, so exactly one option matches a shown
				// value, and phase 3 compares the selection with this index.
				self.selected[self.target] = self.choices[self.pick];
				for (int i = 0; i < 5; i++) self.view.clearSlot(i);
				for (int i = 0; i < self.size; i++)
				{
					Dice slot;
					(slot = self.source.copy()).setValue(self.selected[i]);
					self.view.addItem(i, 0, null, slot, -1);
				}
				self.view.setBounds(0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
				self.view.select(0);
				break;
			}
			case 0:
				GameUtil.setCaption(context, 7, GameUtil.getString(117), GameUtil.getString(138));
				GameUtil.setTimeout(context, 60000);
				count = 3; startIndex = 0; size = 3; offset = 0;
				bonus = 8000; elapsed = 0;
			break;


			case 3:
				// A correct pick adds 5 to elapsed, which phase 4 renders.
				if (view.selection == target) { elapsed += 5; GameUtil.pauseTimer(context, 5000); pacer.setValue(0); }
				else { GameUtil.startTimer(context, 5000); backup.setValue(0); }
			break;


			case 4:
				GameUtil.render(context, elapsed);
			break;
		}
		GameUtil.redraw(context);
		refresh();
	}



	// Puts every chosen item at a random spot in the play area until no two frames overlap;
	// after three failed rounds one item is dropped.
	private void placeNonOverlapping()
	{
		boolean done = false; int tries;
		for (int attempt = 0; !done; )
		{
			done = true;
			for (int i = 0; i < count; i++)
			{
				tries = 100;
				source.setValue(choices[i]);
				int[] fr = source.getFrame(0);
				// Without a frame, the box is built from the origin and size, so fr holds the x
				// offset, y offset, width and height.
				if (fr == null) Bounds.set(fr = new int[5], -source.originX(), -source.originY(), source.width(), source.height(), 0);
				for (;;)
				{
					// Subtracting fr[0] makes the frame's left edge equal the random draw over
					// screen width minus frame width.
					positions[i][0] = -fr[0] + GameUtil.random(GameUtil.getScreenWidth() - fr[2]);
					positions[i][1] = GameUtil.getTop(context) - fr[1] + GameUtil.random(GameUtil.getBottom(context) - GameUtil.getTop(context) - fr[3]);
					// After 100 draws the item keeps its last spot and the round is marked failed,
					// so the outer loop places everything again.
					if (--tries < 0) { done = false; break; }

					GameState self = this;
					int[] fr1, fr2; boolean bad;
					self.source.setValue(self.choices[i]);
					if ((fr1 = self.source.getFrame(0)) == null) Bounds.set(fr1 = new int[5], -self.source.originX(), -self.source.originY(), self.source.width(), self.source.height(), 0);
					if ((bad = self.positions[i][0] + fr1[0] - 1 < 0
						|| self.positions[i][0] + fr1[0] + fr1[2] + 1 > GameUtil.getScreenWidth()
						|| self.positions[i][1] + fr1[1] < GameUtil.getTop(self.context)
						|| self.positions[i][1] + fr1[1] + fr1[3] > GameUtil.getBottom(self.context) - self.margin)) continue;

					for (int j = 0; j < self.count; j++)
					{
						if (j == i) continue;
						self.source.setValue(self.choices[j]);
						if ((fr2 = self.source.getFrame(0)) == null) Bounds.set(fr2 = new int[5], -self.source.originX(), -self.source.originY(), self.source.width(), self.source.height(), 0);
						// Boxes clash when, padded by 1 before and 2 after on each axis, they
						// intersect. If item i spans x 10 to 50, an item starting at 52 clashes
						// but one at 53 does not.
						if ((bad = self.positions[i][0] + fr1[0] + fr1[2] + 2 > self.positions[j][0] + fr2[0] - 1
							&& self.positions[i][0] + fr1[0] - 1 < self.positions[j][0] + fr2[0] + fr2[2] + 2
							&& self.positions[i][1] + fr1[1] + fr1[3] + 2 > self.positions[j][1] + fr2[1] - 1
							&& self.positions[i][1] + fr1[1] - 1 < self.positions[j][1] + fr2[1] + fr2[3] + 2)) break;
					}
					if (!bad) break;
				}
			}
			attempt++;
			// Three failed rounds drop the last item by lowering count, and the tally restarts.
			if (!done && attempt >= 3) { attempt = 0; count--; }
		}
	}


	public final void refresh()
	{
		GameUtil.flush();
		switch (phase)
		{
			// Phase 1 falls through, so it plays sound 1 and then sound 9.
			case 1: GameUtil.playSound(1, 0);
			case 3: GameUtil.playSound(9, 0);
			break;
			case 2: view.setActive(true);
			break;
		}
	}

	/**
	 * Slot 2's int array holds the phase at 0, the total rendered in phase 4 at 1, the answer
	 * index at 2, the current value at 3, the option count at 4 and a hit tally at 5. os[0] is the
	 * Dice, os[1] the option values, os[3] the context and os[4] the Form.
	 */
	public static final void stepState(Object[] os, int i)
	{
		((int[]) os[2])[0] = i;
		switch (((int[]) os[2])[0])
		{
			case 0:
				GameUtil.setCaption((Object[])os[3], 18, GameUtil.getString(121), GameUtil.getString(138));
				GameUtil.setTimeout((Object[])os[3], 15000);
				((int[]) os[2])[5] = 0;
				((int[]) os[2])[4] = 3;
				((int[]) os[2])[1] = 0;
			break;
			case 1:
				((int[]) os[2])[3] = GameUtil.random(((Dice) os[0]).roll());
				((int[]) os[2])[6] = 0;
			break;
			case 2:
			{
				int col, old, reject; Object[] os1 = os;
				// Eight slots are cleared because the option count can grow to 8.
				for (int s = 0; s < 8; s++) ((Form)os1[4]).clearSlot(s);
				// The previous round's value is saved before a new one is drawn and goes to the
				// random answer index.
				old = ((int[]) os1[2])[3];
				((int[]) os1[2])[3] = GameUtil.random(((Dice) os1[0]).roll());
				((int[]) os1[2])[2] = GameUtil.random(((int[]) os1[2])[4]);
				((int[]) os1[1])[((int[]) os1[2])[2]] = old;
				for (int n = 0; n < ((int[]) os1[2])[4]; n++)
				{
					if (n == ((int[]) os1[2])[2]) continue;

					col = reject = 0;
					// reject becomes nonzero only when col differs from old and from every earlier
					// entry, which ends the loop.
					while (reject == 0)
					{
						col = GameUtil.random(((Dice) os1[0]).roll());
						if ((reject = col != old ? 1 : 0) != 0) for (int k = 0; k < n; k++) if (col == ((int[]) os1[1])[k]) { reject = 0; break; }
					}
					((int[]) os1[1])[n] = col;
				}
				for (int n = 0; n < ((int[]) os1[2])[4]; n++)
				{
					Dice slot = ((Dice) os1[0]).copy();
					slot.setValue(((int[]) os1[1])[n]);
					((Form)os1[4]).addItem(n, 0, null, slot, -1);
				}
				((Form)os1[4]).setBounds(0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight());
				((Form)os1[4]).select(0);
			}
			break;
			case 3:
				if (((Form) os[4]).selection == ((int[]) os[2])[2])
				{
					((int[]) os[2])[1] += 5;
					GameUtil.pauseTimer((Object[])os[3], 1500);
					// Every third hit adds an option, so counts go 3, 4 and up, stopping once
					// index 4 reaches 8. Misses do not reset the tally.
					if ((++((int[]) os[2])[5]) >= 3 && ((int[]) os[2])[4] < 8)
					{
						((int[]) os[2])[5] = 0;
						((int[]) os[2])[4]++;
					}
				}
				else
				{
					GameUtil.startTimer((Object[])os[3], 3000);
				}
			break;
			case 4:
				GameUtil.render((Object[])os[3], ((int[]) os[2])[1]);
			break;
		}
		GameUtil.redraw((Object[])os[3]);
		finishStep(os);
	}


	public static final void finishStep(Object[] os)
	{
		GameUtil.flush();
		switch (((int[]) os[2])[0])
		{
			case 1:
			// Unlike refresh, phase 1 here plays only sound 9.
			case 3: GameUtil.playSound(9, 0);
			break;
			case 2: ((Form)os[4]).setActive(true);
			break;
		}
	}

}
