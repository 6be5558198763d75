/*
 * Runs the state changes of several small board puzzles, driven by a mode number that dispatch
 * stores in slot 0 of the int array at data[27] before branching. That array holds the shared
 * counters: score in slot 2, board width and height in slots 3 and 4, and difficulty limits and
 * hit counters in higher slots. The int arrays at data[20] and data[21] hold a start and a target
 * position as {flag, x, y}. fillQueue builds a random move sequence from the start to a different
 * target, then either lays move sprites into canvas slots or expands the moves into the step queue
 * at data[13]. Every branch ends with GameUtil.refresh and updateBoard.
 */
import java.util.Vector;

public final class BoardRenderer {

	Object[] objects;
	int count;
	public int value;
	AnimSprite sprite;
	int frame;
	int offset;
	int index;
	private static int[][] grid;

	/**
	 * Writes mode into data[27][0] before the switch, so fillQueue, which reads that slot, sees
	 * the current mode. Modes 0, 7 and 12 reset a puzzle: each starts a timer, shows an intro and
	 * sets the board size and limits. Later modes score a result or build the next round. Mode 13
	 * returns from inside its own case, so refresh and updateBoard still run once and it cannot
	 * fall into case 14.
	 */
	public static final void dispatch(Object[] data, int mode) {
		((int[])data[27])[0] = mode;
		switch (((int[])data[27])[0]) {
			case 0:
				GameUtil.startTimer((Object[])data[28], 60000);
				GameUtil.showIntro((Object[])data[28], 16, GameUtil.text(99), GameUtil.text(65547));
				((int[])data[27])[2] = 0;
				((int[])data[27])[3] = 4;
				((int[])data[27])[4] = 4;
				((int[])data[27])[5] = 5;
				((int[])data[27])[6] = 3;
				((int[])data[20])[1] = -1;
				((int[])data[20])[2] = -1;
				((int[])data[27])[9] = 0;
				((int[])data[27])[10] = 0;
				((int[])data[27])[11] = 0;
				((int[])data[27])[8] = 0;
				((int[])data[27])[12] = 0;
				((AnimSprite)data[9]).setFrame(((AnimSprite)data[9]).getFrameCount() - 1);
				((AnimSprite)data[9]).setDelay(10000);
				break;
			case 1:
				((AnimSprite)data[1]).setFrame(0);
				((AnimSprite)data[2]).setFrame(0);
				// position matched the target: raise the limits every second hit
				if (((int[])data[20])[1] == ((int[])data[21])[1]
						&& ((int[])data[20])[2] == ((int[])data[21])[2]) {
					((int[])data[27])[9] = ((int[])data[27])[9] + 1;
					// Slot 5 (slot count) stops at 6 and slot 6 (move count) stops at 5, while
					// both start at 5 and 3, so the move count never exceeds the slot count;
					// fillQueue needs this to find a free slot for every move.
					if (((int[])data[27])[9] >= 2 && ((int[])data[27])[5] < 6) {
						((int[])data[27])[9] = 0;
						((int[])data[27])[5] = ((int[])data[27])[5] + 1;
					}
					((int[])data[27])[10] = ((int[])data[27])[10] + 1;
					if (((int[])data[27])[10] >= 2 && ((int[])data[27])[6] < 5) {
						((int[])data[27])[10] = 0;
						((int[])data[27])[6] = ((int[])data[27])[6] + 1;
					}
					((int[])data[27])[11] = ((int[])data[27])[11] + 1;
					// Every second hit grows the board by one cell in one direction: height while
					// it is below width, otherwise width. From 4x4: width becomes 5, then height
					// becomes 5, then both are capped.
					if (((int[])data[27])[11] >= 2) {
						((int[])data[27])[11] = 0;
						if (((int[])data[27])[4] < ((int[])data[27])[3]
						        && ((int[])data[27])[4] < 5
						        ) {
							((int[])data[27])[4] = ((int[])data[27])[4] + 1;
						} else if (((int[])data[27])[3] < 5) {
							((int[])data[27])[3] = ((int[])data[27])[3] + 1;
						}
					}
				}
				fillQueue(data);
				break;
			case 3:
				for (int a = 0; a < ((int[])data[22]).length; a++) {
					((int[])data[22])[a] = ((int[])data[20])[a];
				}
				((int[])data[27])[1] = 1;
				((int[])data[27])[7] = 1;
				((boolean[])data[30])[1] = false;
				break;
			case 4:
				((AnimSprite)data[5]).setFrame(0);
				((AnimSprite)data[6]).setFrame(0);
				((AnimSprite)data[7]).setFrame(0);
				((AnimSprite)data[3]).setFrame(0);
				// A match scores 5 points and a bonus. The break at the end of this block skips
				// the penalty, so only a miss reaches addPenalty.
				if (((int[])data[20])[1] == ((int[])data[21])[1]
						&& ((int[])data[20])[2] == ((int[])data[21])[2]) {
					((int[])data[27])[2] = ((int[])data[27])[2] + 5;
					GameUtil.addBonus((Object[])data[28], 5000);
					((int[])data[27])[12] = ((int[])data[27])[12] + 1;
					// Every second match adds one obstacle, up to 5. Obstacle coordinates are
					// stored as x,y pairs in data[23], and slot 8 holds their count.
					if (((int[])data[27])[12] >= 2 && ((int[])data[27])[8] < 5) {
						((int[])data[27])[12] = 0;
						// pick a cell for a new obstacle that leaves every open cell reachable from the target
						boolean retry = true;
						int x = 0;
						int y = 0;
						placement:
						while (retry) {
							retry = false;
							x = GameUtil.random(((int[])data[27])[3]);
							y = GameUtil.random(((int[])data[27])[4]);
							// A candidate may not sit on the start or the target cell.
							if (x == ((int[])data[20])[1] && y == ((int[])data[20])[2]
									|| x == ((int[])data[21])[1] && y == ((int[])data[21])[2]) {
								retry = true;
							}
							if (!retry) {
								// data[24] is a width-by-height grid indexed y*width+x. It is
								// rebuilt on each try: 1 means open and 0 means blocked.
								for (int a = 0; a < ((int[])data[24]).length; a++) {
									((int[])data[24])[a] = 1;
								}
								for (int a = 0; a < ((int[])data[27])[8]; a++) {
									// A duplicate obstacle exits early and leaves the grid half
									// marked. That is harmless, because retry skips the flood fill
									// and the next try rebuilds the grid.
									if (x == ((int[])data[23])[a << 1] && y == ((int[])data[23])[(a << 1) + 1]) {
										retry = true;
										break;
									}
									((int[])data[24])[((int[])data[23])[(a << 1) + 1] * ((int[])data[27])[3]
											+ ((int[])data[23])[a << 1]] = 0;
								}
							}
							if (!retry) {
								((int[])data[24])[y * ((int[])data[27])[3] + x] = 0;
								((int[])data[24])[((int[])data[21])[2] * ((int[])data[27])[3] + ((int[])data[21])[1]] = 2;
								// flood fill from the target cell
								boolean spread = true;
								// Each pass turns every frontier cell (2) into 0 and marks its
								// open (1) four-way neighbours as 2. Passes repeat until a pass
								// adds nothing.
								while (spread) {
									spread = false;
									for (int m = 0; m < ((int[])data[27])[4]; m++) {
										for (int n = 0; n < ((int[])data[27])[3]; n++) {
											if (((int[])data[24])[m * ((int[])data[27])[3] + n] == 2) {
												((int[])data[24])[m * ((int[])data[27])[3] + n] = 0;
												if (m - 1 >= 0
														&& ((int[])data[24])[(m - 1) * ((int[])data[27])[3] + n] == 1) {
													((int[])data[24])[(m - 1) * ((int[])data[27])[3] + n] = 2;
													spread = true;
												}
												if (m + 1 < ((int[])data[27])[4]
														&& ((int[])data[24])[(m + 1) * ((int[])data[27])[3] + n] == 1) {
													((int[])data[24])[(m + 1) * ((int[])data[27])[3] + n] = 2;
													spread = true;
												}
												if (n - 1 >= 0
														&& ((int[])data[24])[m * ((int[])data[27])[3] + (n - 1)] == 1) {
													((int[])data[24])[m * ((int[])data[27])[3] + (n - 1)] = 2;
													spread = true;
												}
												if (n + 1 < ((int[])data[27])[3]
														&& ((int[])data[24])[m * ((int[])data[27])[3] + (n + 1)] == 1) {
													((int[])data[24])[m * ((int[])data[27])[3] + (n + 1)] = 2;
													spread = true;
												}
											}
										}
									}
								}
								// Any cell still 1 could not be reached from the target, so the
								// candidate would cut the board apart. The labelled continue then
								// draws a new cell.
								for (int m = 0; m < ((int[])data[27])[4]; m++) {
									for (int n = 0; n < ((int[])data[27])[3]; n++) {
										if (((int[])data[24])[m * ((int[])data[27])[3] + n] == 1) {
											retry = true;
											continue placement;
										}
									}
								}
							}
						}
						((int[])data[23])[((int[])data[27])[8] << 1] = x;
						((int[])data[23])[(((int[])data[27])[8] << 1) + 1] = y;
						((int[])data[27])[8] = ((int[])data[27])[8] + 1;
						((AnimSprite)data[9]).setFrame(0);
					}
					break;
				}
				// Reached only when the positions differ.
				GameUtil.addPenalty((Object[])data[28], 5000);
				break;
			case 5:
				GameUtil.showScore((Object[])data[28], ((int[])data[27])[2]);
				break;
			case 7:
				// Mode 7 uses a fixed 5x5 board with 2 moves per round. Slot 13 holds a value that
				// modes 8 and 13 copy into slot 14.
				GameUtil.startTimer((Object[])data[28], 30000);
				GameUtil.showIntro((Object[])data[28], 3, GameUtil.text(100), GameUtil.text(65547));
				((int[])data[27])[2] = 0;
				((int[])data[27])[3] = 5;
				((int[])data[27])[4] = 5;
				((int[])data[27])[6] = 2;
				((int[])data[27])[10] = 0;
				((int[])data[20])[1] = -1;
				((int[])data[20])[2] = -1;
				((int[])data[27])[8] = 0;
				((int[])data[27])[13] = 5000;
				break;
			case 8:
				((int[])data[27])[14] = ((int[])data[27])[13];
				fillQueue(data);
				break;
			case 9:
				// Copies the start position into both data[22] and data[25]. The copy loop runs
				// over data[20].length, so both arrays must be at least that long.
				for (int a = 0; a < ((int[])data[20]).length; a++) {
					((int[])data[22])[a] = ((int[])data[20])[a];
					((int[])data[25])[a] = ((int[])data[20])[a];
				}
				// Takes the head of the step queue and applies it to the data[22] copy.
				// Vector.elementAt(0) throws ArrayIndexOutOfBoundsException if the queue is empty,
				// so mode 9 needs a queue filled by fillQueue.
				tryDirection(data, ((Integer)((Vector)data[13]).elementAt(0)).intValue(), ((int[])data[22]), true);
				((Vector)data[13]).removeElementAt(0);
				for (int a = 0; a < ((int[])data[24]).length; a++) {
					((int[])data[24])[a] = 0;
				}
				((int[])data[27])[1] = 0;
				((boolean[])data[30])[2] = false;
				break;
			case 10:
				((AnimSprite)data[5]).setFrame(0);
				((AnimSprite)data[6]).setFrame(0);
				((int[])data[20])[1] = ((int[])data[21])[1];
				((int[])data[20])[2] = ((int[])data[21])[2];
				break;
			case 11:
				GameUtil.showScore((Object[])data[28], ((int[])data[27])[2]);
				break;
			case 12:
				// Mode 12 starts a 3-wide, 5-tall board. Slots 17, 19 and 21 are limits that mode
				// 13 tunes. Slots 11, 18, 20 and 22 are their hit counters.
				GameUtil.startTimer((Object[])data[28], 30000);
				GameUtil.showIntro((Object[])data[28], 8, GameUtil.text(104), GameUtil.text(65547));
				((int[])data[27])[2] = 0;
				((int[])data[27])[3] = 3;
				((int[])data[27])[4] = 5;
				((int[])data[27])[13] = 5000;
				((int[])data[27])[17] = 2;
				((int[])data[27])[19] = 6;
				((int[])data[27])[21] = 5;
				((int[])data[27])[11] = 0;
				((int[])data[27])[18] = 0;
				((int[])data[27])[20] = 0;
				((int[])data[27])[22] = 0;
				break;
			case 13:
				{
					// Only a y in data[25] on the last row counts as a success and raises the
					// difficulty.
					if (((int[])data[25])[2] == ((int[])data[27])[4] - 1) {
						((int[])data[27])[11] = ((int[])data[27])[11] + 1;
						if (((int[])data[27])[11] >= 3) {
							((int[])data[27])[11] = 0;
							// Every third success grows height while it is below width and under
							// 8, otherwise width up to 6. From 3x5 the first growth widens the
							// board to 4.
							if (((int[])data[27])[4] < ((int[])data[27])[3]
							        && ((int[])data[27])[4] < 8
							        ) {
								((int[])data[27])[4] = ((int[])data[27])[4] + 1;
							} else if (((int[])data[27])[3] < 6) {
								((int[])data[27])[3] = ((int[])data[27])[3] + 1;
							}
						}
						// Slot 13 drops by 200 per success while it is above 1000. From 5000 it
						// stops exactly at 1000 after 20 successes.
						if (((int[])data[27])[13] > 1000) {
							((int[])data[27])[13] = ((int[])data[27])[13] - 200;
						}
						((int[])data[27])[18] = ((int[])data[27])[18] + 1;
						if (((int[])data[27])[18] >= 3 && ((int[])data[27])[17] < 6) {
							((int[])data[27])[18] = 0;
							((int[])data[27])[17] = ((int[])data[27])[17] + 1;
						}

						((int[])data[27])[20] = ((int[])data[27])[20] + 1;
						if (((int[])data[27])[20] >= 3 && ((int[])data[27])[19] < 9) {
							((int[])data[27])[20] = 0;
							((int[])data[27])[19] = ((int[])data[27])[19] + 1;
						}

						((int[])data[27])[22] = ((int[])data[27])[22] + 1;
						// Slot 21 counts down, every fourth success, to a floor of 1. It bounds
						// how many sprite sets the picking loop below cycles through.
						if (((int[])data[27])[22] >= 4 && ((int[])data[27])[21] > 1) {
							((int[])data[27])[22] = 0;
							((int[])data[27])[21] = ((int[])data[27])[21] - 1;
						}
					}
					((int[])data[27])[14] = ((int[])data[27])[13];
					// walk a random path from the top row to the bottom row, retrying until one is found
					for (;;) {
						// The walk starts at a random column of row 0 without marking that cell.
						// It marks only cells it moves into, in data[26], and never revisits a
						// marked cell.
						int tries = 0;
						int steps = 0;
						int x = GameUtil.random(((int[])data[27])[3]);
						int y = 0;
						for (int a = 0; a < ((int[])data[26]).length; a++) {
							((int[])data[26])[a] = 0;
						}
						// The walk gives up after 101 draws or once its steps pass half the cell
						// count. A walk that misses the last row restarts the whole attempt
						// through continue.
						while (y != ((int[])data[27])[4] - 1
								&& tries <= 100
								&& steps <= ((((int[])data[27])[3] * ((int[])data[27])[4]) >> 1)) {
							int rnd = GameUtil.random(4);
							int m = x;
							int n = y;
							switch (rnd) {
								case 0:
									n = y - 1;
									break;
								case 1:
									m = x + 1;
									break;
								case 2:
									n = y + 1;
									break;
								case 3:
									m = x - 1;
									break;
							}
							if (m >= 0 && m < ((int[])data[27])[3]
							          && n >= 0 && n < ((int[])data[27])[4]
							          && ((int[])data[26])[n * ((int[])data[27])[3] + m] == 0
							          ) {
								((int[])data[26])[n * ((int[])data[27])[3] + m] = 1;
								x = m;
								y = n;
								++steps;
							}
							tries++;
						}
						if (y != ((int[])data[27])[4] - 1) {
							continue;
						}
						// Recodes data[26]. The first and last rows become -1. Path cells get
						// GameUtil.random(slot 17). Other inner cells get slot 17 plus
						// GameUtil.random(slot 19 minus slot 17).
						for (int m = 0; m < ((int[])data[27])[4]; m++) {
							for (int n = 0; n < ((int[])data[27])[3]; n++) {
								if (m != 0 && m != ((int[])data[27])[4] - 1) {
									if (((int[])data[26])[m * ((int[])data[27])[3] + n] == 1) {
										((int[])data[26])[m * ((int[])data[27])[3] + n] = GameUtil.random(((int[])data[27])[17]);
									} else {
										((int[])data[26])[m * ((int[])data[27])[3] + n] = ((int[])data[27])[17] + GameUtil.random(((int[])data[27])[19] - ((int[])data[27])[17]);
									}
								} else {
									((int[])data[26])[m * ((int[])data[27])[3] + n] = -1;
								}
							}
						}
						// data[0] marks which frame of each sprite set is already in use, so no
						// frame is picked twice in one round.
						for (int m = 0; m < ((int[][])data[0]).length; m++) {
							for (int n = 0; n < ((int[][])data[0])[m].length; n++) {
								((int[][])data[0])[m][n] = 0;
							}
						}
						// The sprite sets are picked in rotation from a random start t. After each
						// successful pick, a advances modulo slot 21, so only slot 21 consecutive
						// sets are used. A frame already marked is redrawn.
						int t = GameUtil.random(((AnimSprite[])data[17]).length);
						int a = 0;
						for (int c = 0; c < ((int[])data[27])[19]; c++) {
							boolean again = true;
							while (again) {
								again = false;
								int arrayId = (t + a) % ((AnimSprite[])data[17]).length;
								int rnd = GameUtil.random(((AnimSprite[])data[17])[arrayId].getFrameCount());
								if (((int[][])data[0])[arrayId][rnd] == 1) {
									again = true;
								} else {
									((AnimSprite[])data[16])[c] = ((AnimSprite[])data[17])[arrayId].copy();
									((AnimSprite[])data[16])[c].setFrame(rnd);
									((int[][])data[0])[arrayId][rnd] = 1;
									a++;
									a %= ((int[])data[27])[21];
								}
							}
						}
						((int[])data[25])[0] = 2;
						((int[])data[25])[1] = ((int[])data[27])[3] >> 1;
						((int[])data[25])[2] = 0;
						GameUtil.refresh((Object[])data[28]);
						updateBoard(data);
						return;
					}
				}
			case 14:
				((int[])data[27])[1] = 0;
				break;
			case 15:
				((AnimSprite)data[5]).setFrame(0);
				((AnimSprite)data[7]).setFrame(0);
				((AnimSprite)data[9]).setFrame(0);
				break;
			case 16:
				GameUtil.showScore((Object[])data[28], ((int[])data[27])[2]);
				break;
			default:
				break;
		}
		GameUtil.refresh((Object[])data[28]);
		updateBoard(data);
	}

	private static void fillQueue(Object[] data) {
		// Redraws a random start while isBlocked reports the current one. Each redraw sets flag 2
		// and resets the sprite at data[4].
		while (isBlocked(data, ((int[])data[20])[1], ((int[])data[20])[2])) {
			((int[])data[20])[0] = 2;
			((int[])data[20])[1] = GameUtil.random(((int[])data[27])[3]);
			((int[])data[20])[2] = GameUtil.random(((int[])data[27])[4]);
			((AnimSprite)data[4]).setFrame(0);
		}
		// Plays slot 6 random directions from the start into data[21]. tryDirection is called with
		// false and the direction is redrawn while it returns true. The move ids go to data[19]. A
		// sequence that ends back on the start is thrown away and rebuilt.
		for (;;) {
			for (int a = 0; a < ((int[])data[20]).length; a++) {
				((int[])data[21])[a] = ((int[])data[20])[a];
			}
			for (int t = 0; t < ((int[])data[27])[6]; t++) {
				int dir = 0;
				for (boolean loop = true; loop;) {
					dir = GameUtil.random(((AnimSprite[])data[15]).length);
					loop = BoardRenderer.tryDirection(data, dir, ((int[])data[21]), false);
				}
				((int[])data[19])[t] = dir;
			}
			if (!((((int[])data[20])[1] == ((int[])data[21])[1]
			       && ((int[])data[20])[2] == ((int[])data[21])[2]))) {
				break;
			}
		}
		((Vector)data[13]).removeAllElements();
		int state = ((int[])data[27])[0];
		if (state == 1) {
			// In mode 1 the moves are scattered into random free slots of data[18], where -1 marks
			// a free slot. The search ends because the move count never exceeds the slot count.
			for (int a = 0; a < ((int[])data[27])[5]; a++) {
				((int[])data[18])[a] = -1;
			}
			for (int a = 0; a < ((int[])data[27])[6]; a++) {
				int rnd = GameUtil.random(((int[])data[27])[5]);
				for (;((int[])data[18])[rnd] >= 0;
				      ) { rnd = GameUtil.random(((int[])data[27])[5]); }
				((int[])data[18])[rnd] = ((int[])data[19])[a];
			}
			// Layers 1 to 6 are cleared first, covering the largest slot count of 6. Empty slots
			// are then filled with random decoy sprites.
			for (int a = 1; a < 7; a++) {
				((LayerCanvas)data[29]).clearLayer(a);
			}
			for (int a = 0; a < ((int[])data[27])[5]; a++) {
				if (((int[])data[18])[a] == -1) {
					((int[])data[18])[a] = GameUtil.random(((AnimSprite[])data[15]).length);
				}
				((LayerCanvas)data[29]).setLayer(a + 1, 0,
						null
						, ((AnimSprite[])data[15])[((int[])data[18])[a]].copy()
						, -1
						);
			}
			((LayerCanvas)data[29]).setArea(0, 0,
					GameUtil.width()
					, GameUtil.height()
							);
			((LayerCanvas)data[29]).setMode(1);
		} else if (state == 8
				|| state == 13) {
			// each move id queues a count of steps in one direction
			for (int a = 0; a < ((int[])data[27])[6]; a++) {
				int h = 0;
				int r = 0;
				// Ids 0 to 11 encode direction and length: r is 3 times id/3 and h is id%3 plus 1.
				// Id 4 queues 3 twice. Any other id queues nothing.
				switch (((int[])data[19])[a]) {
				case 0:
					h = 1;
					r = 0;
					break;
				case 1:
					h = 2;
					r = 0;
					break;
				case 2:
					h = 3;
					r = 0;
					break;
				case 3:
					h = 1;
					r = 3;
					break;
				case 4:
					h = 2;
					r = 3;
					break;
				case 5:
					h = 3;
					r = 3;
					break;
				case 6:
					h = 1;
					r = 6;
					break;
				case 7:
					h = 2;
					r = 6;
					break;
				case 8:
					h = 3;
					r = 6;
					break;
				case 9:
					h = 1;
					r = 9;
					break;
				case 10:
					h = 2;
					r = 9;
					break;
				case 11:
					h = 3;
					r = 9;
					break;
				}
				for (int c = 0; c < h; c++) {
					((Vector)data[13]).addElement(new Integer(r));
				}
			}
		}
	}

}
