/*
 * Builds, runs and draws a grid level whose whole state lives in caller-owned Object arrays: int
 * grids at slots 0 and 1, a one-element flag at 2, a 15-int variable block at 3, sprites at 4 to 8
 * and a shared array at 9. Call allocate, then createSprites, then changeMode(state, 0), which
 * sizes the grid and generates the map. step is then called each frame with the elapsed time and
 * moves between modes 0 to 4 through changeMode, while drawBoard renders the doubled tile grid
 * and, in mode 2, an overview panel. initState and createLayout fill a different array layout with
 * their own counters and sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class Dashboard {

	/**
	 * Rebuilds the command set from element 0 of state[1]; value 1 falls through and gets commands
	 * 0 and 9, values 2 and 3 get only 9, and any other value leaves the set empty.
	 */
	public static final void resetLevel(final Object[] state) {
		GameUtil.clearCommands();
		switch (((int[]) state[1])[0]) {
		case 1: {
			GameUtil.addCommand(0, 0);
			// falls through
		}
		case 2:
		case 3: {
			GameUtil.addCommand(9, 0);
			break;
		}
		}
	}

	/**
	 * The sizes fit the largest grid changeMode allows: 50 by 40 cells is 2000, and the doubled
	 * grid is 100 by 80, which is 8000.
	 */
	public static void allocate(final Object[] state, final Object[] shared) {
		state[2] = new boolean[1];
		state[3] = new int[15];
		state[0] = new int[2000];
		state[1] = new int[8000];
		state[9] = shared;
	}

	/**
	 * The width and height of frame 0 of the floor sprite are stored at [13] and [14]; drawBoard
	 * doubles them to space tiles, so this must run before any drawing.
	 */
	public static final void createSprites(final Object[] state) {
		state[5] = new Sprite(Sprite.load(65694, false), false);
		state[6] = new Sprite(Sprite.load(65648, false), false);
		state[8] = new Sprite(Sprite.load(65777, false), false);
		state[4] = new Sprite(Sprite.load(65607, false), false);
		state[7] = new Sprite(Sprite.load(65737, false), false);
		final int tileWidth = ((Sprite) state[5]).getFrameRect(0)[2];
		((int[]) state[3])[13] = tileWidth;
		final int tileHeight = ((Sprite) state[5]).getFrameRect(0)[3];
		((int[]) state[3])[14] = tileHeight;
	}

	/**
	 * Stores the new mode at [0] and keeps the old one for mode 2's checks. It always ends by
	 * refreshing the shared status and rebuilding the commands.
	 */
	public static final void changeMode(final Object[] state, final int mode) {
		final int previous = ((int[]) state[3])[0];
		((int[]) state[3])[0] = mode;
		switch (((int[]) state[3])[0]) {
		// A fresh game starts at 30 by 20 cells with score 0.
		case 0: {
			GameUtil.showDialog((Object[]) state[9], 13, GameUtil.getText(105), GameUtil.getText(129));
			GameUtil.startTimer((Object[]) state[9], 60000);
			((int[]) state[3])[2] = 30;
			((int[]) state[3])[3] = 20;
			((int[]) state[3])[1] = 0;
			generateMap(state);
			break;
		}
		// Mode 3 to mode 2 builds the next level; mode 1 to mode 2 costs 6000 through the shared
		// helper.
		case 2: {
			if (previous == 3) {
				generateMap(state);
			}
			if (previous == 1) {
				GameUtil.applyPenalty((Object[]) state[9], 6000);
				break;
			}
			break;
		}
		case 3: {
			final int score = ((int[]) state[3])[1] + 7;
			((int[]) state[3])[1] = score;
			GameUtil.addBonus((Object[]) state[9], 30000);
			// Growth stops at the array limits: width goes 30, 32 and on up to 50, and height goes
			// 20 up to 40.
			if (((int[]) state[3])[2] < 50) {
				final int width = ((int[]) state[3])[2] + 2;
				((int[]) state[3])[2] = width;
			}
			if (((int[]) state[3])[3] < 40) {
				final int height = ((int[]) state[3])[3] + 2;
				((int[]) state[3])[3] = height;
			}
			break;
		}
		case 4: {
			GameUtil.finishGame((Object[]) state[9], ((int[]) state[3])[1]);
			break;
		}
		}
		GameUtil.refreshStatus((Object[]) state[9]);
		updateDisplay(state);
	}

	/**
	 * Loops until a map succeeds. It seeds the grid with one starting shape, grows it by joining
	 * random shapes onto open connector cells (value -2), and turns the remaining negatives into
	 * 0. It then places the player and expands each cell into a 2 by 2 block of the display grid,
	 * which is twice the width and height.
	 */
	private static void generateMap(final Object[] state) {
		final int displayWidth = ((int[]) state[3])[2] << 1;
		((int[]) state[3])[4] = displayWidth;
		final int displayHeight = ((int[]) state[3])[3] << 1;
		((int[]) state[3])[5] = displayHeight;
		((Sprite) state[4]).setFrame(0);
		int done;
		do {
			final Object[] mapState = state;
			System.out.println("Generating map");
			// -1 marks an unclaimed cell; fitShape accepts only negative cells, so this reset is
			// what frees the whole grid.
			for (int i = 0; i < ((int[]) mapState[0]).length; ++i) {
				((int[]) mapState[0])[i] = -1;
			}
			// place the starting shape at random cells until it fits
			int start = 0;
			for (boolean placed = false; !placed; placed = placeShape(mapState, Dashboard.kicks, (int[]) mapState[0], start)) {
				start = GameUtil.random(((int[]) mapState[0]).length);
			}
			// Example: a 30 by 20 grid needs 600 / 20 = 30 shapes placed, and it gets 60 tries.
			final int required = ((int[]) mapState[3])[2] * ((int[]) mapState[3])[3] / 20;
			int blockCount = 0;
			for (int attempt = 0; attempt < required << 1; ++attempt) {
				final int[] shape = Dashboard.shapes[GameUtil.random(Dashboard.shapes.length)];
				int cell = GameUtil.random(((int[]) mapState[0]).length);
				// The scan wraps from a random cell and visits each cell once, trying to join the
				// shape only at connector cells.
				for (int tried = 0; tried < ((int[]) mapState[0]).length; ++tried) {
					if (((int[]) mapState[0])[cell] == -2 && placeShape(mapState, shape, (int[]) mapState[0], cell)) {
						++blockCount;
						break;
					}
					++cell;
					cell %= ((int[]) mapState[0]).length;
				}
			}
			System.out.println(new StringBuffer().append(".. block count ").append(blockCount).toString());
			// Too few shapes joined, so the do-while throws the grid away and starts again from
			// -1.
			if (blockCount < required) {
				System.out.println(".. failed");
				done = 0;
			} else {
				for (int j = 0; j < ((int[]) mapState[0]).length; ++j) {
					if (((int[]) mapState[0])[j] < 0) {
						((int[]) mapState[0])[j] = 0;
					}
				}
				// the player starts on the floor cell farthest from the starting shape
				int cell = GameUtil.random(((int[]) mapState[0]).length);
				int farthest = 0;
				// Manhattan distance is measured from the start cell. The comparison is strict, so
				// on a tie the first cell found, counting from the random starting point, wins.
				// Both the player position [8],[9] and the marker [6],[7] get the result.
				for (int tried = 0; tried < ((int[]) mapState[0]).length; ++tried) {
					if (((int[]) mapState[0])[cell] == 1) {
						final int column = cell % ((int[]) mapState[3])[2];
						final int row = cell / ((int[]) mapState[3])[2];
						int distance;
						if ((distance = Math.abs(column - start % ((int[]) mapState[3])[2]) + Math.abs(row - start / ((int[]) mapState[3])[2])) > farthest) {
							farthest = distance;

							((int[]) mapState[3])[6] = column;

							((int[]) mapState[3])[8] = column;

							((int[]) mapState[3])[7] = row;

							((int[]) mapState[3])[9] = row;
						}
					}
					++cell;
					cell %= ((int[]) mapState[0]).length;
				}
				// Display cell (x, y) reads grid cell (x/2, y/2). A 14 survives only at odd x and
				// odd y, so each 14 cell yields one 14 tile, and its other three tiles become
				// floor 1.
				for (int y = 0; y < ((int[]) mapState[3])[5]; ++y) {
					for (int x = 0; x < ((int[]) mapState[3])[4]; ++x) {
						int tile;
						if ((tile = ((int[]) mapState[0])[(y >> 1) * ((int[]) mapState[3])[2] + (x >> 1)]) == 14 && (y % 2 != 1 || x % 2 != 1)) {
							tile = 1;
						}
						((int[]) mapState[1])[y * ((int[]) mapState[3])[4] + x] = tile;
					}
				}
				System.out.println(".. ok");
				done = 1;
			}
		} while (done == 0);
	}

	/**
	 * Shape arrays hold width, height, then the cells row by row. From a random start it wraps
	 * through each entry once, looking for a -2 connector that can sit on target. It tests the fit
	 * first and only writes when the whole shape fits.
	 */
	private static boolean placeShape(final Object[] state, final int[] shape, final int[] cells, final int target) {
		boolean placed = false;
		final int shapeWidth = shape[0];
		final int shapeHeight = shape[1];
		int offset = GameUtil.random(shapeWidth * shapeHeight);
		for (int i = 0; i < shapeWidth * shapeHeight; ++i) {
			if (shape[offset + 2] == -2 && (placed = fitShape(state, shape, cells, target, offset, true))) {
				fitShape(state, shape, cells, target, offset, false);
				// The target was a connector. After the shape's own -2 is written there, it is set
				// to floor 1, which joins the two shapes.
				cells[target] = 1;
				break;
			}
			++offset;
			offset %= shapeWidth * shapeHeight;
		}
		return placed;
	}

	/**
	 * Places the shape's rectangle so that its entry at offset lands on target. Example: target 65
	 * in a 30-wide grid is (5, 2); offset 4 in a 3-wide shape is (1, 1), so the top-left is (4,
	 * 1).
	 */
	private static boolean fitShape(final Object[] state, final int[] shape, final int[] cells, final int target, final int offset, final boolean checkOnly) {
		final int targetX = target % ((int[]) state[3])[2];
		final int targetY = target / ((int[]) state[3])[2];
		final int shapeWidth = shape[0];
		final int offsetX = offset % shapeWidth;
		final int offsetY = offset / shapeWidth;
		final int left = targetX - offsetX;
		final int top = targetY - offsetY;
		final int shapeHeight = shape[1];
		int index = 0;
		for (int y = top; y < top + shapeHeight; ++y) {
			for (int x = left; x < left + shapeWidth; ++x) {
				// Cells on the outer ring are refused, so generated content never touches the edge
				// and row or column ±1 from any placed cell stays inside the grid.
				if (x > 0 && x < ((int[]) state[3])[2] - 1 && y > 0 && y < ((int[]) state[3])[3] - 1) {
					final int cell = y * ((int[]) state[3])[2] + x;
					// Any claimed cell (0 or more) blocks the fit; both -1 and -2 may be covered.
					if (cells[cell] >= 0) {
						return false;
					}
					if (!checkOnly) {
						cells[cell] = shape[index + 2];
					}
					++index;
				}
				else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Runs one frame. It returns 2 when the flag is raised in mode 4 and 0 otherwise.
	 */
	public static final int step(final Object[] state, final int elapsed) {
		// The flag set by requestRedraw is consumed once: it leaves mode 0 for 2, or ends the run
		// in mode 4.
		if (((boolean[]) state[2])[0]) {
			((boolean[]) state[2])[0] = false;
			if (((int[]) state[3])[0] == 0) {
				changeMode(state, 2);
			}
			else if (((int[]) state[3])[0] == 4) {
				return 2;
			}
		}
		if (((int[]) state[3])[0] == 1 || ((int[]) state[3])[0] == 2) {
			final int status = GameUtil.tick((Object[]) state[9], elapsed);
			// [12] counts down a move's 400 ms and keeps going below zero, which both the input
			// gate and the arrival check rely on.
			final int remaining = ((int[]) state[3])[12] - elapsed;
			((int[]) state[3])[12] = remaining;
			if (status == 3) {
				changeMode(state, 4);
			}
			else if (status == 0 || status == 1) {
				if (((int[]) state[3])[0] == 1) {
					// When this shared flag is set, the player is moved to the cell just right of
					// the first 14 cell in grid order.
					if (((boolean[]) ((Object[]) state[9])[0])[6]) {
						((boolean[]) ((Object[]) state[9])[0])[6] = false;
						for (int i = 0; i < ((int[]) state[0]).length; ++i) {
							if (((int[]) state[0])[i] == 14) {
								final int row = i / ((int[]) state[3])[2];

								((int[]) state[3])[9] = row;
								final int column = i % ((int[]) state[3])[2] + 1;

								((int[]) state[3])[8] = column;
								break;
							}
						}
					}
					// The player can move only while no 14 cell is orthogonally adjacent;
					// otherwise the else branch waits for the timer to go negative and then enters
					// mode 3.
					if (((int[]) state[0])[(((int[]) state[3])[9] - 1) * ((int[]) state[3])[2] + ((int[]) state[3])[8]] != 14 && ((int[]) state[0])[(((int[]) state[3])[9] + 1) * ((int[]) state[3])[2] + ((int[]) state[3])[8]] != 14 && ((int[]) state[0])[((int[]) state[3])[9] * ((int[]) state[3])[2] + (((int[]) state[3])[8] - 1)] != 14 && ((int[]) state[0])[((int[]) state[3])[9] * ((int[]) state[3])[2] + (((int[]) state[3])[8] + 1)] != 14) {
						int targetX = ((int[]) state[3])[8];
						int targetY = ((int[]) state[3])[9];
						if (((int[]) state[3])[12] <= 0) {
							// The input bits are tested in a fixed order, 4 then 8 then 1 then 2,
							// so only one step is taken even when several bits are set.
							if ((((int[]) ((Object[]) state[9])[2])[1] & 0x4) != 0x0) {
								--targetY;
							}
							else if ((((int[]) ((Object[]) state[9])[2])[1] & 0x8) != 0x0) {
								++targetY;
							}
							else if ((((int[]) ((Object[]) state[9])[2])[1] & 0x1) != 0x0) {
								--targetX;
							}
							else if ((((int[]) ((Object[]) state[9])[2])[1] & 0x2) != 0x0) {
								++targetX;
							}
							final int tile = ((int[]) state[0])[targetY * ((int[]) state[3])[2] + targetX];
							// A move happens only onto a different cell holding 1 to 14. The old
							// position goes to [10],[11] for drawBoard's slide, and the timer
							// restarts at 400.
							if ((targetX != ((int[]) state[3])[8] || targetY != ((int[]) state[3])[9]) && tile >= 1 && tile <= 14) {

								((int[]) state[3])[10] = ((int[]) state[3])[8];

								((int[]) state[3])[11] = ((int[]) state[3])[9];

								((int[]) state[3])[8] = targetX;

								((int[]) state[3])[9] = targetY;
								((int[]) state[3])[12] = 400;
							}
						}
						// 22 is the command updateDisplay adds in mode 1; it or input bit 0x10
						// opens mode 2.
						if (((int[]) ((Object[]) state[9])[2])[2] == 22 || (((int[]) ((Object[]) state[9])[2])[1] & 0x10) != 0x0) {
							changeMode(state, 2);
						}
					}
					else if (((int[]) state[3])[12] < 0) {
						changeMode(state, 3);
					}
				}
				else if (((int[]) ((Object[]) state[9])[2])[2] == 1 || (((int[]) ((Object[]) state[9])[2])[1] & 0x10) != 0x0) {
					// Command 1, which mode 2 offers, or bit 0x10 returns to mode 1.
					changeMode(state, 1);
				}
			}
		}
		else if (((int[]) state[3])[0] == 3) {
			((Sprite) state[4]).animate(elapsed);
			// Once the sprite animation ends, mode 2 regenerates because the previous mode was 3.
			if (((Sprite) state[4]).isFinished()) {
				changeMode(state, 2);
			}
		}
		return 0;
	}

	/**
	 * Draws a diagonal view centred on the player, then the player sprite at screen centre, then
	 * the overview panel in mode 2.
	 */
	public static final void drawBoard(final Object[] state, final Graphics graphics) {
		GameUtil.getScreenWidth();
		GameUtil.getScreenHeight();
		int offsetX = 0;
		int offsetY = 0;
		// slide the view while a move is in progress
		if (((int[]) state[3])[12] > 0) {
			// The offset shrinks in step with the timer. Example: tile 16 by 8, a move one column
			// right and timer 200 give offsetX 1*32*200/400 = 16 and offsetY 8, and both reach 0
			// at timer 0.
			if (((int[]) state[3])[11] != ((int[]) state[3])[9]) {
				offsetX = (((int[]) state[3])[9] - ((int[]) state[3])[11]) * -(((int[]) state[3])[13] << 1) * ((int[]) state[3])[12] / 400;
				offsetY = (((int[]) state[3])[9] - ((int[]) state[3])[11]) * (((int[]) state[3])[14] << 1) * ((int[]) state[3])[12] / 400;
			}
			else {
				offsetX = (((int[]) state[3])[8] - ((int[]) state[3])[10]) * (((int[]) state[3])[13] << 1) * ((int[]) state[3])[12] / 400;
				offsetY = (((int[]) state[3])[8] - ((int[]) state[3])[10]) * (((int[]) state[3])[14] << 1) * ((int[]) state[3])[12] / 400;
			}
		}
		int mapY = 0;
		final int shiftY = offsetY;
		final int shiftX = offsetX;
		final Graphics graphics2 = graphics;
		final Object[] view = state;
		final int screenWidth = GameUtil.getScreenWidth();
		final int screenHeight = GameUtil.getScreenHeight();
		// Four spare columns and rows cover the staggered edges; an even count drops by one so
		// there is a middle tile. Example: 240 / 32 + 4 = 11.
		int columns = screenWidth / (((int[]) view[3])[13] << 1) + 4;
		int rows = screenHeight / (((int[]) view[3])[14] << 1) + 4;
		if (columns % 2 == 0) {
			--columns;
		}
		if (rows % 2 == 0) {
			--rows;
		}
		final int originX = (screenWidth >> 1) - (columns >> 1) * (((int[]) view[3])[13] << 1);
		int originY = (screenHeight >> 1) - (rows >> 1) * (((int[]) view[3])[14] << 1);
		final int centerX = ((int[]) view[3])[8] << 1;
		int mapX = 0;
		// Starting display cells are chosen so that the middle of the drawn area falls on the
		// player's doubled coordinates.
		int startX = centerX - (columns >> 1) - (rows >> 1);
		int startY = (((int[]) view[3])[9] << 1) + (columns >> 1) - (rows >> 1);
		// isometric rows: each screen row draws two staggered lines of tiles
		for (int i = 0; i < rows; ++i) {
			int drawX = originX;
			int drawY = originY;
			mapX = startX;
			mapY = startY;
			// The first pass of each row starts at the origin. The second starts half a tile right
			// and down, with mapX one higher. Along a pass mapX rises and mapY falls.
			for (int j = 0; j < 2; ++j) {
				for (int k = 0; k < columns; ++k) {
					int tile;
					if (mapX >= 0 && mapX < ((int[]) view[3])[4] && mapY >= 0 && mapY < ((int[]) view[3])[5]) {
						if ((tile = ((int[]) view[1])[mapY * ((int[]) view[3])[4] + mapX]) == 0) {
							((Sprite) view[6]).draw(graphics2, drawX + shiftX, drawY + shiftY);
						}
						else {
							((Sprite) view[5]).draw(graphics2, drawX + shiftX, drawY + shiftY);
							if (tile == 14) {
								((Sprite) view[4]).draw(graphics2, drawX + shiftX, drawY + shiftY - ((int[]) view[3])[14]);
							}
						}
					}
					else {
						((Sprite) view[5]).setFrame(0);
						((Sprite) view[5]).draw(graphics2, drawX + shiftX, drawY + shiftY);
					}
					drawX += ((int[]) view[3])[13] << 1;
					++mapX;
					--mapY;
				}
				drawX = originX + ((int[]) view[3])[13];
				drawY = originY + ((int[]) view[3])[14];
				mapX = startX + 1;
				mapY = startY;
			}
			originY += ((int[]) view[3])[14] << 1;
			++startX;
			++startY;
		}
		((Sprite) state[8]).draw(graphics, screenWidth >> 1, (screenHeight >> 1) + ((int[]) state[3])[14]);
		// The panel appears only in mode 2.
		if (((int[]) state[3])[0] == 2) {
			final Graphics graphics3 = graphics;
			final Object[] mapView = state;
			final int panelScreenWidth = GameUtil.getScreenWidth();
			final int panelScreenHeight = GameUtil.getScreenHeight();
			final int cellSize;
			// The cell size is the smaller of the width and height fits after room is left for the
			// shared sprite 8 and the header, so the whole grid shows.
			final int panelWidth = (cellSize = Math.min((panelScreenWidth - ((Sprite) ((Object[]) mapView[9])[8]).getWidth() - 8) / ((int[]) mapView[3])[2], (panelScreenHeight - GameUtil.getHeaderHeight((Object[]) mapView[9]) - ((Sprite) ((Object[]) mapView[9])[8]).getHeight()) / ((int[]) mapView[3])[3])) * ((int[]) mapView[3])[2];
			final int panelHeight = cellSize * ((int[]) mapView[3])[3];
			final int panelX = panelScreenWidth - panelWidth >> 1;
			// The panel is centred horizontally, and vertically it sits a quarter of the free
			// space below the header.
			final int panelY = GameUtil.getHeaderHeight((Object[]) mapView[9]) + (panelScreenHeight - GameUtil.getHeaderHeight((Object[]) mapView[9]) - panelHeight >> 2);
			GameUtil.drawPanel((Object[]) mapView[9], graphics3, panelX, panelY, panelWidth, panelHeight);
			for (int y = 0; y < ((int[]) mapView[3])[3]; ++y) {
				for (int x = 0; x < ((int[]) mapView[3])[2]; ++x) {
					int cell;
					if ((cell = ((int[]) mapView[0])[y * ((int[]) mapView[3])[2] + x]) >= 1 && cell <= 14) {
						graphics3.setColor(16777215);
						graphics3.fillRect(panelX + x * cellSize, panelY + y * cellSize, cellSize, cellSize);
					}
					if (cell == 14) {
						((Sprite) mapView[7]).setFrame(1);
						((Sprite) mapView[7]).draw(graphics3, panelX + x * cellSize + (cellSize >> 1), panelY + y * cellSize + (cellSize >> 1));
					}
					// Frame 0 of sprite 7 marks the spot chosen as the farthest cell when the map
					// was built.
					if (y == ((int[]) mapView[3])[7] && x == ((int[]) mapView[3])[6]) {
						((Sprite) mapView[7]).setFrame(0);
						((Sprite) mapView[7]).draw(graphics3, panelX + x * cellSize + (cellSize >> 1), panelY + y * cellSize + (cellSize >> 1));
					}
				}
			}
		}
	}

	/**
	 * Only modes 1 and 2 get commands; the ids 22 and 1 are the ones step checks for.
	 */
	public static final void updateDisplay(final Object[] state) {
		GameUtil.clearCommands();
		switch (((int[]) state[3])[0]) {
		case 0: {
			break;
		}
		case 1: {
			GameUtil.addCommand(22, 0);
			GameUtil.addCommand(9, 0);
			break;
		}
		case 2: {
			GameUtil.addCommand(1, 0);
			GameUtil.addCommand(9, 0);
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			break;
		}
		}
	}

	/**
	 * step reads this flag on its next call.
	 */
	public static final void requestRedraw(final Object[] state) {
		((boolean[]) state[2])[0] = true;
	}

	public static final void releaseSprites(final Object[] state) {
		((Sprite) state[8]).release();
		((Sprite) state[5]).release();
		((Sprite) state[6]).release();
		((Sprite) state[4]).release();
		((Sprite) state[7]).release();
	}
	public int score;
	private static int maxAngle;
	private static int amplitude;
	private static int counter;

	Sprite display;

	int round;

	int anchor;

	int gap;

	/**
	 * Shape used for the first placement, in placeShape's width, height and cells format.
	 */
	private static int[] kicks;

	/**
	 * Pool of shapes joined onto connectors during generation.
	 */
	private static int[][] shapes;

		/**
		 * Fills a separate layout: a boolean[3], an int[22] of starting values, and a table of
		 * seven triples at slot 10.
		 */
		public static void initState(final Object[] state, final Object[] shared) {
			state[0] = new boolean[3];
			state[1] = new int[22];
			state[10] = new int[][] {
				{1000, 1000, 0},
				{2000, 2000, 0},
				{3000, 3000, 0},
				{4000, 4000, 0},
				{3000, 5000, 0},
				{4000, 7000, 0},
				{10000, 15000, 0}
			};

			((int[]) state[1])[3] = 0;

			((int[]) state[1])[4] = 0;

			((int[]) state[1])[5] = 11000;
			((boolean[]) state[0])[1] = false;
			((boolean[]) state[0])[2] = false;
			((int[]) state[1])[13] = 50;

			((int[]) state[1])[14] = 50;

			((int[]) state[1])[15] = 50;

			((int[]) state[1])[16] = 3;

			((int[]) state[1])[17] = 4;

			((int[]) state[1])[18] = 3;

			((int[]) state[1])[19] = 1;

			((int[]) state[1])[20] = 2;

			((int[]) state[1])[21] = 2;
			state[9] = shared;
		}

		/**
		 * Loads this layout's sprites and derives sizes from the first icon.
		 */
		public static final void createLayout(final Object[] state) {
			state[2] = new Sprite(Sprite.load(65644, false), false);
			state[3] = new Sprite(Sprite.load(65780, false), false);
			state[4] = new Sprite(Sprite.load(65637, false), false);
			state[8] = new Sprite[2];
			((Sprite[]) state[8])[0] = new Sprite(Sprite.load(65615, false), false);
			((Sprite[]) state[8])[1] = new Sprite(Sprite.load(65582, false), false);
			state[5] = new Sprite(Sprite.load(65764, false), false);
			state[6] = new Sprite(Sprite.load(65576, false), false);
			state[7] = new Sprite(Sprite.load(65711, true), true);
			final int iconWidth = ((Sprite[]) state[8])[0].getWidth();
			((int[]) state[1])[10] = iconWidth;
			final int iconHeight = ((Sprite[]) state[8])[0].getHeight();
			((int[]) state[1])[11] = iconHeight;
			// The strip height is 20 icon heights.
			final int stripHeight = ((int[]) state[1])[11] * 20;
			((int[]) state[1])[12] = stripHeight;
		}
	}
