public final class Dashboard
{
	boolean  flag;
	Sprite  main_sprite;
	Sprite  sub_sprite;
	int  state;
	int  count;
	int[]  slots = new int[16];
	int  offset;
	int  index;
	int  limit;

	/**
	 * Advances the running round by one frame.
	 * Level 0 starts level 1, levels 1 and 2 run the game and level 3 ends the round.
	 *
	 * @param metaData    container of the game's state
	 * @param scrollDelta elapsed time of the frame
	 * @return 2 when the round has ended, otherwise 0
	 */
	public static final int  updateRound(Object[] metaData, int scrollDelta)
	{
		// level action
		if (((boolean[])metaData[1])[0])
		{
			// call one time
			((boolean[])metaData[1])[0] = false;
			if (((int[])metaData[2])[0] == 0)
			{
				// load level data
				setupLevel(metaData, 1);
			}
			else if (((int[])metaData[2])[0] == 3)
			{
				// cool down
				return 2;
			}
		}
		// in level 1 and level 2
		if ((((int[])metaData[2])[0] == 1)||(((int[])metaData[2])[0] == 2))
		{
			// check game action
			int  t = GameUtil.update((Object[])metaData[12], 0);

			if (((int[])metaData[2])[0] == 1)
			{
				// In level 1 the clock runs only while GameUtil reports 2; level 2 always advances
				// it.
				if (t == 2)
				{
					t = GameUtil.update((Object[])metaData[12], scrollDelta);
				}
			}
			else
			{
				t = GameUtil.update((Object[])metaData[12], scrollDelta);
			}

			// game over
			if (t == 3)
			{
				// Result 3 ends the game from either level.
				setupLevel(metaData, 3); // level 3: cool down
			}
			else if ((t == 0)||(t == 1))
			{
				// level 1
				if (((int[])metaData[2])[0] == 1)
				{
					// advance to the next row
					if ((((int[])metaData[2])[15] < ((int[])metaData[2])[3])
						&& ((((int[][])metaData[13])[((int[])metaData[2])[15] - 1][2] == 2)
							&& (((int[][])metaData[13])[((int[])metaData[2])[15] - 1][3] > 0)))
					{
						// The next row is opened right away if not yet finished; a finished next
						// row waits for the 2000 delay below.
						if (((int[][])metaData[13])[((int[])metaData[2])[15]][2] != 2)
						{
							((int[])metaData[2])[15] ++;
						}
						else
						{
							// Value 2 at index 2 of a row marks it finished; index 3 then counts
							// time since that.
							if (((int[])metaData[2])[2] == -2000)
							{
								((int[])metaData[2])[15] ++;
								((int[])metaData[2])[2] = 2000;
							}
						}
					}
					for (int  row = 0; row < ((int[])metaData[2])[15]; row ++)
					{
						// The newest row is frozen while the delay at index 2 is still positive.
						if ((((int[])metaData[2])[2] < 0)
							|| (row != ((int[])metaData[2])[15] - 1))
						{
							((int[][])metaData[13])[row][3] += scrollDelta;
							// A row becomes finished after 2000 of elapsed time; its counter
							// restarts at 1.
							if ((((int[][])metaData[13])[row][2] != 2)
								&& (((int[][])metaData[13])[row][3] > 2000))
							{
								((int[][])metaData[13])[row][2] = 2;
								((int[][])metaData[13])[row][3] = 1;
							}
						}
					}
					((int[])metaData[2])[2] -= scrollDelta;
					// Clamped at -2000 so the check above for exactly -2000 can trigger once the
					// delay is used up.
					if (((int[])metaData[2])[2] < -2000)
					{
						((int[])metaData[2])[2] = -2000;
					}
					// round end
					if (( (((int[][])metaData[13])[((int[])metaData[2])[3] - 1][2] == 2)
							&& (((int[][])metaData[13])[((int[])metaData[2])[3] - 1][3] > 2000) )
						|| ( (((int[][])metaData[13])[((int[])metaData[2])[3] - 1][2] != 2)
							&& (((int[][])metaData[13])[((int[])metaData[2])[3] - 1][3] > 4000) ))
					{
						// next level
						setupLevel(metaData, 2);
					}
				}
				// level 2
				else
				{
					// new selection
					if (((boolean[])((Object[])metaData[12])[0])[6])
					{
						((boolean[])((Object[])metaData[12])[0])[6] = false;
						((int[])metaData[2])[13] = ((Display)metaData[3]).selected;
						((int[])((Object[])metaData[12])[2])[2] = 0;
					}

					// Bit 0x0010 confirms; a zero timer counts as a timeout and is scored the same
					// way.
					if (( ((((int[])((Object[])metaData[12])[2])[1] & 0x0010) != 0) )
							|| (((int[])((Object[])metaData[12])[2])[2] == 0))
					{
						// confirmed or time out
						if (((Display)metaData[3]).selected == ((int[])metaData[2])[13])
						{
							// correct
							((int[])metaData[2])[1] += 7;
							GameUtil.success((Object[])metaData[12], 3000);
							((int[])metaData[2])[11] ++;
						}
						else
						{
							// wrong
							GameUtil.failure((Object[])metaData[12], 5000);
						}

						((int[])metaData[2])[12] ++;
						// After enough rounds, return to level 1; otherwise a new selection round.
						if (((int[])metaData[2])[12] >= ((int[])metaData[2])[5])
						{
							setupLevel(metaData, 1);
						}
						else
						{
							setupLevel(metaData, 2);
						}
					}
					else if ((((int[])((Object[])metaData[12])[2])[1] & 0x0004) != 0)
					{
						((Display)metaData[4]).setAnimation(50, 0);
					}
					else if ((((int[])((Object[])metaData[12])[2])[1] & 0x0008) != 0)
					{
						((Display)metaData[4]).setAnimation(56, 0);
					}
					else if ((((int[])((Object[])metaData[12])[2])[1] & 0x0001) != 0)
					{
						((Display)metaData[3]).setAnimation(52, 0);
					}
					else if ((((int[])((Object[])metaData[12])[2])[1] & 0x0002) != 0)
					{
						((Display)metaData[3]).setAnimation(54, 0);
					}

					GameUtil.refresh((Object[])metaData[12]);

					// clamp the counter at 400
					((int[])metaData[2])[14] += scrollDelta;
					// Capped so the counter cannot grow without bound over a long level.
					if (((int[])metaData[2])[14] > 400)
					{
						((int[])metaData[2])[14] = 400;
					}

					((Display)metaData[4]).update(scrollDelta);
					((Display)metaData[3]).update(scrollDelta);
				}
			}
		}
		// Only level 3 entered through the flag path returns 2.
		return 0;
	}

	/**
	 * Updates sound and display for the level just entered.
	 *
	 * @param metaData container of the game's state.
	 */
	public static final void finishPhase(Object[] metaData)
	{
		GameUtil.stopSound();
		switch (((int[])metaData[2])[0])
		{
		case 1:
			GameUtil.playSound(9, 0);
			break;
		case 2:
			((Display)metaData[3]).reset(true);
			break;
		}
	}

	/**
	 * Allocates the state arrays of the selection game and stores the shared session.
	 *
	 * @param metaData container of the game's state
	 * @param st       shared session
	 */
	public static void initSession(Object[] metaData, Object[]/*[3]*/ st)
	{
		// Index 0 holds 8 slots, the most items shown.
		metaData[1] = new boolean[1];
		metaData[2] = new int[7];
		metaData[0] = new int[8];
		metaData[5] = st;
	}

	/**
	 * Enters a level of the selection game.
	 *
	 * @param metaData container of the game's state
	 * @param level    level to enter
	 */
	public static final void enterPhase(Object[] metaData, int level)
	{
		((int[])metaData[2])[0] = level;

		switch (((int[])metaData[2])[0])
		{
		case 0:
			// set color & pattern
			GameUtil.setup((Object[])metaData[5],
				18,
				GameUtil.getText( 112 ),
				GameUtil.getText( 129 ));

			GameUtil.setTimer(
				(Object[])metaData[5],
				15000); /* 15 seconds */

			// level step
			((int[])metaData[2])[5] = 0;

			// number of items shown
			((int[])metaData[2])[4] = 3;

			// current score is 0
			((int[])metaData[2])[1] = 0;
			break;
		case 1:
			// random frame
			int  number_of_cars =
				GameUtil.random(((Sprite)metaData[4]).getFrameCount());
			((int[])metaData[2])[3] = number_of_cars;

			((int[])metaData[2])[6] = 0;
			break;
		case 2:
		{
			for (int  i = 0; i < 8; i ++)
			{
				((Display)metaData[3]).clearItem(i);
			}
			int  previous = ((int[])metaData[2])[3];
			((int[])metaData[2])[3] = GameUtil.random(((Sprite)metaData[4]).getFrameCount());
			((int[])metaData[2])[2] = GameUtil.random(((int[])metaData[2])[4]);
			((int[])metaData[0])[((int[])metaData[2])[2]] = previous;

			// fill the other slots with distinct frames that differ from the previous one
			for (int  i = 0; i < ((int[])metaData[2])[4]; i ++)
			{
				if (i != ((int[])metaData[2])[2])
				{
					int  frame = 0;
					boolean  unique = false;
					// Needs more frames than items shown (at most 8), or this loop never ends.
					while (!unique)
					{
						frame = GameUtil.random(((Sprite)metaData[4]).getFrameCount());
						unique = frame != previous;
						if (unique)
						{
							// Compared only with earlier slots; later ones are filled afterwards.
							for (int  j = 0; j < i; j ++)
							{
								if (frame == ((int[])metaData[0])[j])
								{
									unique = false;
									break;
								}
							}
						}
					}
					((int[])metaData[0])[i] = frame;
				}
			}
			for (int  i = 0; i < ((int[])metaData[2])[4]; i ++)
			{
				// Each item gets its own copy, so setting its frame does not change the shared
				// sprite.
				Sprite  item = ((Sprite)metaData[4]).copy();
				item.setFrame(((int[])metaData[0])[i]);
				((Display)metaData[3]).setItem(i, 0, null, item, -1);
			}
			((Display)metaData[3]).setMarker(0, 0, GameUtil.getMarkerImage(), GameUtil.getMarkerSprite());
			((Display)metaData[3]).select(0);
			break;
		}
		case 3:
			// success
			if (((Display)metaData[3]).selected == ((int[])metaData[2])[2])
			{
				((int[])metaData[2])[1] += 5;
				GameUtil.success((Object[])metaData[5], 1500);
				((int[])metaData[2])[5] ++;

				// one more item every third success, at most 8
				if ((((int[])metaData[2])[5] >= 3)
					&& (((int[])metaData[2])[4] < 8))
				{
					((int[])metaData[2])[5] = 0;
					((int[])metaData[2])[4] ++;
				}
			}
			// fail
			else
			{
				GameUtil.failure((Object[])metaData[5], 3000);
			}
			break;
		case 4:
			// update
			GameUtil.finish((Object[])metaData[5], ((int[])metaData[2])[1]);
			break;
		}
		GameUtil.refresh((Object[])metaData[5]);

		exitPhase(metaData);
	}

	/**
	 * Updates sound and display for the level just entered.
	 *
	 * @param metaData container of the game's state.
	 */
	public static final void exitPhase(Object[] metaData)
	{
		GameUtil.stopSound();
		switch (((int[])metaData[2])[0])
		{
		// Levels 1 and 3 play the same sound.
		case 3:
		case 1:
			GameUtil.playSound(9, 0);
			break;
		case 2:
			((Display)metaData[3]).reset(true);
			break;
		}
	}

	/**
	 * Allocates the state arrays of the flash game and stores the shared session.
	 *
	 * @param md: container of the game's state
	 * @param st: shared session
	 */
	public static void initPuzzle(Object[] md, Object[]/*[3]*/ st)
	{
		md[1] = new boolean[2];
		md[2] = new int[14];
		md[0] = new int[12];
		md[8] = st;
	}

	/**
	 * Updates the sound for the level just entered in the flash game.
	 *
	 * @param metaData master information object
	 */
	public static final void endPuzzle(Object[] metaData)
	{
		GameUtil.stopSound();
		switch (((int[])metaData[2])[0])
		{
		// Level 3 plays sound 0 and then falls through to sound 9 as well.
		case 3:
			GameUtil.playSound(0, 0);
			// falls through
		case 1:
		case 2:
		case 4:
			GameUtil.playSound(9, 0);
			break;
		}
	}

	/**
	 * Enters a level of the flash game.
	 *
	 * @param metaData master information object
	 * @param level    level to enter
	 */
	public static final void runPuzzle(Object[] metaData, int level)
	{
		((int[])metaData[2])[0] = level;

		switch (((int[])metaData[2])[0])
		{
		case 0:
			// set color & pattern
			GameUtil.setup((Object[])metaData[8],
				22,
				GameUtil.getText(111),
				GameUtil.getText(129));

			GameUtil.setTimer(
				(Object[])metaData[8],
				30000);
			// sequence length
			((int[])metaData[2])[7] = 5;

			((int[])metaData[2])[2] = 100;

			((boolean[])metaData[1])[1] = false;

			// set score 0
			((int[])metaData[2])[1] = 0;
			break;
		case 1:
			// timer
			((int[])metaData[2])[10] = 1200;
			((Sprite)metaData[5]).setFrame(0);
			((Sprite)metaData[6]).setFrame(0);
			break;
		case 2:
			((int[])metaData[2])[3] = 0;
			((int[])metaData[2])[4] = 0;
			// A new sequence is built once the counter reaches the length; 100 at start forces one
			// on the first entry.
			if (( (((int[])metaData[2])[2] >= ((int[])metaData[2])[7])))
			{
				// lengthen the sequence, at most 12
				if (((boolean[])metaData[1])[1])
				{
					((int[])metaData[2])[8] ++;
					// With the check at 1, every lengthening round adds one, up to 12.
					if ( ((((int[])metaData[2])[8] >= 1)) &&
						(((int[])metaData[2])[7] < 12))
					{
						((int[])metaData[2])[8] = 0;
						((int[])metaData[2])[7] ++;
					}
				}
				// random values 1..9, no value repeated directly
				for (int  j = 0; j < ((int[])metaData[2])[7]; j ++)
				{
					do
					{
						((int[])metaData[0])[j] =
							1     +
								GameUtil.random(9);
					}
					// Redraw while a value equals the one before it; with 9 choices this ends.
					while (
						( (j > 0) &&
							(((int[])metaData[0])[j] == ((int[])metaData[0])[j - 1])));
				}

				((int[])metaData[2])[2] = 1;
			}
			else
			{
				((int[])metaData[2])[2] ++;
			}
			break;
		case 3:
			((int[])metaData[2])[3] = 0;
			((int[])metaData[2])[5] = 1;
			((int[])metaData[2])[6] = 1;
			((int[])metaData[2])[9] = 0;
			break;
		case 5:
			GameUtil.finish(
				(Object[])metaData[8],
					((int[])metaData[2])[1]);
			break;
		}
		GameUtil.refresh((Object[])metaData[8]);
		endPuzzle(metaData);
	}

	/**
	 * Allocates the state arrays of the board game and stores the shared session.
	 *
	 * @param metaData container of the game's state
	 * @param st       shared session
	 */
	public static void initBoard(Object[] metaData, Object[] st)
	{
		metaData[0] = new boolean[3];
		metaData[1] = new int[12];
		metaData[2] = new int[30][2][2];
		metaData[8] = new Sprite[30][2][3];
		metaData[9] = st;
	}

	/**
	 * Enters a level of the board game.
	 *
	 * @param metaData master information object
	 * @param level    level to enter
	 */
	public static final void runBoard(Object[] metaData, int level)
	{
		((int[])metaData[1])[0] = level;

		switch (((int[])metaData[1])[0])
		{
		case 0:
			// set color & pattern
			GameUtil.setup((Object[])metaData[9],
				9,
				GameUtil.getText( 107 ),
				GameUtil.getText( 129 ));

			GameUtil.setTimer(
				(Object[])metaData[9],
				60000); /* 1 min */

			// number of rows
			((int[])metaData[1])[2] = 4;

			// reset level
			((int[])metaData[1])[3] = 0;

			// chance of a second car
			((int[])metaData[1])[4] = 0;

			// current score is 0
			((int[])metaData[1])[1] = 0;
			break;
		case 1:
			((Sprite)metaData[3]).setFrame(0);
			((Sprite)metaData[4]).setFrame(0);
			((Sprite)metaData[5]).setFrame(0);

			((Sprite)metaData[6]).setFrame(0);

			((boolean[])metaData[0])[2] = false;

			boolean  done = false;
			do
			{
				// -1 marks a row with no second car; path checks rely on this.
				for (int  i = 0; i < ((int[][][])metaData[2]).length; i ++)
				{
					((int[][][])metaData[2])[i][1][0] = -1;

					((int[][][])metaData[2])[i][1][1] = -1;
				}
				((int[])metaData[1])[5] = 0;
				((boolean[])metaData[0])[1] = false;

				int  cur_x = GameUtil.random(5);

				for (int  i = 0; i < ((int[][][])metaData[2]).length; i ++)
				{
					((int[][][])metaData[2])[i][0][1] = cur_x;

					// generate car that keeps the path on the board
					int  next_x;
					// Retry the type until the next position stays in columns 0..4; type 1 has
					// step 0, so this always ends.
					do
					{
						((int[][][])metaData[2])[i][0][0/*type*/] = 1 + GameUtil.random(
							((Sprite[][])metaData[7]).length - 1
						) ;
						next_x = cur_x + stepDelta(((int[][][])metaData[2])[i][0][0/*type*/]);
					}
					while ((next_x < 0 || next_x > 4));

					for (int  j = 0; j < 3; j ++)
					{
							((Sprite[][][])metaData[8])[i][0/*0=front,1=second car*/][j]
								= ((Sprite[][])metaData[7])[((int[][][])metaData[2])[i][0][0/*type*/]][j].copy();
					}

					// second car
					if (GameUtil.random(100) < ((int[])metaData[1])[4] )
					{
						int  type = ((int[][][])metaData[2])[i][0][0/*type*/] ;
						int  front = cur_x, back = cur_x;
						if (type == 2 || type == 4)
						{
							front += stepDelta(type);
						}
						else
						{
							back += stepDelta(type);
						}
						// use the larger free side, a tie picks one at random
						boolean  front_side = (front > 4 - back)
							|| ((front == 4 - back) && (GameUtil.random(2) == 0));
						int  space = front_side ? front : 4 - back;
						type = 1;

						// large car
						if (space >= 3)
						{
							// With 3 or more cells any type 1..5 fits; with 2, only types 1..3;
							// otherwise type stays 1.
							type += GameUtil.random(5);
						}
						// middle car
						else if (space == 2)
						{
							type += GameUtil.random(3);
						}

						// get space
						int  t = 1;
						// large car space
						if ((type == 4) || (type == 5) )
						{
							t = 3;
						}
						else if ((type == 2) || (type == 3))
						{
							t = 2;
						}
						// Offset 0..space-t, so the car of length t (1, 2 or 3) fits the free
						// side; e.g. space 4, t 3 gives 0 or 1.
						int  spc = GameUtil.random(space - t + 1);
						// back side
						if (!front_side)
						{
							// On the back side the offset starts one past the first car's rear
							// position.
							spc += back + 1;
						}
						// adjust for middle cars
						if (type == 2)
						{
							// Types 2 and 4 step left, so their stored position is their rightmost
							// cell; shift by length-1 (1 or 2).
							spc ++;
						}
						// adjust for large cars
						else if (type == 4)
						{
							spc += 2;
						}

						// second car info
						((int[][][])metaData[2])[i][1/*Second Car*/][0/*type*/] = type;
						((int[][][])metaData[2])[i][1/*Second Car*/][1] = spc;

						for (int  j = 0; j < 3; j ++)
						{
								((Sprite[][][])metaData[8])[i][1/*Second Car*/][j]
									= ((Sprite[][])metaData[7])[((int[][][])metaData[2])[i][1/*Second Car*/][0/*type*/]][j].copy();
						}
					}
					cur_x = next_x;
				}

				// shuffle the rows; build a new board while they still connect
				for (int  i = 0; i < 30; i ++)
				{
					// A connecting path is kept only while swaps keep finding one; after 21 tries
					// a failed swap leaves the board without a connection, ending the outer loop.
					done = trySwap(metaData, GameUtil.random(((int[])metaData[1])[2]), GameUtil.random(((int[])metaData[1])[2]), false);
					if (i > 20 && !done)
					{
						break;
					}
				}
			}
			while (done);
			break;
		case 2:
			((int[])metaData[1])[7] = ((int[])metaData[1])[6];
			((int[])metaData[1])[8] = 0;
			((int[])metaData[1])[5] = 0;
			break;
		case 4:
			// update
			GameUtil.finish((Object[])metaData[9], ((int[])metaData[1])[1]);
			break;
		}
		GameUtil.refresh((Object[])metaData[9]);

		endBoardPhase(metaData);
	}

	/**
	 * Swaps the cars of two rows and checks whether a path leads from the first row through all rows.
	 * Without a path, new start and end positions are chosen.
	 *
	 * @param md: container of the game's state
	 * @param o1: first row index
	 * @param o2: second row index
	 * @param to_cb: if it is true, a found path enters board level 2
	 * @return    : true if a path was found, false otherwise
	 */
	public static final boolean trySwap(Object[] md, int o1, int o2, boolean to_cb)
	{
		boolean  finished = false;

		// Both the main car (l=0) and the second car (l=1) are swapped, with their sprites, so
		// rows stay consistent.
		for (int  l = 0; l < 2; l ++)
		{
			int  t = ((int[][][])md[2])[o1][l][0/*type*/];

			int  y = ((int[][][])md[2])[o1][l][1];

			((int[][][])md[2])[o1][l][0/*type*/]
				= ((int[][][])md[2])[o2][l][0/*type*/];

			((int[][][])md[2])[o1][l][1]
				= ((int[][][])md[2])[o2][l][1];

			((int[][][])md[2])[o2][l][0/*type*/] = t;

			((int[][][])md[2])[o2][l][1] = y;

			// swap sprites
			for (int  m = 0; m < 3; m ++)
			{
				Sprite  sp = ((Sprite[][][])md[8])[o1][l][m];
				((Sprite[][][])md[8])[o1][l][m] = ((Sprite[][][])md[8])[o2][l][m];
				((Sprite[][][])md[8])[o2][l][m] = sp;
			}
		}

		// Only the second start car may be -1; the main car of row 0 always has a type.
		for (int  s = 0; s < 2; s ++)
		{
			// start connection
			if (((int[][][])md[2])[0][s][0/*type*/] != -1)
			{
				finished = true;
				// first position
				int  pos = ((int[][][])md[2])[0][s][1];
				((int[])md[1])[6] = pos;

				// next position
				pos += stepDelta( ((int[][][])md[2])[0][s][0/*type*/] );

				// Walk the rows in use; each row must have a car at the current position, and that
				// car's step gives the next position.
				for (int  i = 1; i < ((int[])md[1])[2]; i ++)
				{
					if (pos == ((int[][][])md[2])[i][0/*Main car*/][1])
					{
						// next
						pos += stepDelta( ((int[][][])md[2])[i][0/*Main car*/][0/*type*/] );
					}
					// alternative possibility
					else if ((((int[][][])md[2])[i][1/*Second Car*/][0/*type*/] != -1) &&
						(pos == ((int[][][])md[2])[i][1/*Second Car*/][1]))
					{
						// next
						pos += stepDelta( ((int[][][])md[2])[i][1/*Second Car*/][0/*type*/] );
					}
					else
					{
						// end
						finished = false;
						break;
					}
				}

				// connection
				if (finished)
				{
					((int[])md[1])[9] = pos;

					if (to_cb)
					{
						runBoard(md, 2);
					}
					// A found path returns at once, so the second start car is tried only when the
					// first fails.
					return finished;
				}

				// no path: choose start and end positions
				pos = ((int[][][])md[2])[0][0/*Main car*/][1];
				((int[])md[1])[6] = pos;

				if (((((int[][][])md[2])[0][1/*Second Car*/][0/*type*/] != -1) &&
					GameUtil.random(2) == 0))
				{
					pos = ((int[][][])md[2])[0][1/*Second Car*/][1];
					((int[])md[1])[6] = pos;
				}
				// exit from (len-1) position
				pos = ((int[][][])md[2])[((int[])md[1])[2] - 1/*Last car*/][0][1] + stepDelta( ((int[][][])md[2])[((int[])md[1])[2] - 1/*Last car*/][0][0/*type*/] );
				((int[])md[1])[9] = pos;

				if (((((int[][][])md[2])[((int[])md[1])[2] - 1][1/*Second Car*/][0/*type*/] != -1) &&
					GameUtil.random(2) == 0))
				{
					pos = ((int[][][])md[2])[((int[])md[1])[2] - 1/*Last car*/][1/*Second Car*/][1]
							+ stepDelta( ((int[][][])md[2])[((int[])md[1])[2] - 1/*Last car*/][1/*Second Car*/][0/*type*/] );
					((int[])md[1])[9] = pos;
				}
			}
		}
		return finished;
	}


	/*** position change caused by a car type ***/
	public static int  stepDelta(int type)
	{
		// Unknown types, including -1, do not move the position.
		switch (type)
		{
		case 1:
			return 0;
		case 2:
			return -1;
		case 3:
			return 1;
		case 4:
			return -2;
		case 5:
			return 2;
		default:
			return 0;
		}
	}


	/**
	 * After a success, adds to the score and raises the difficulty of the board game.
	 *
	 * @param metaData container of the game's state
	 */
	public static final void raiseDifficulty(Object[] metaData)
	{
		// SCORE
		((int[])metaData[1])[1] += 5;
		GameUtil.success((Object[])metaData[9], 20000);

		// level finished
		((int[])metaData[1])[3] ++;
		// one more row every second level
		if (((int[])metaData[1])[3] >= 2)
		{
			// reset level
			((int[])metaData[1])[3] = 0;

			// Capped at 30, the size of the row arrays.
			if (((int[])metaData[1])[2] < 30)
			{
				((int[])metaData[1])[2] ++;
			}
		}

		// chance of a second car rises by 10, at most 90
		((int[])metaData[1])[4] += 10;
		// Capped at 90 so some rows still have a single car.
		if (((int[])metaData[1])[4] > 90)
		{
			((int[])metaData[1])[4] = 90;
		}
	}

}
