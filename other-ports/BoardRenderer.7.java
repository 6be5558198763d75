/*
 * Generates a random cave-like cell map, lets the player step across it one cell at a time, and
 * draws it as an isometric view with an optional minimap overlay. Every static method works on one
 * shared Object[]. Slot 5 holds the coarse cell map, slot 6 holds the tile grid built from it at
 * twice the resolution, and slot 7 is an int array of sizes, positions, facing and a move timer.
 * generateMap writes the sizes and starting position that update2 and draw later read. update2
 * advances input and movement each frame, draw renders from the same slot-7 values, and markDirty
 * raises a flag that the next update2 consumes.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardRenderer {

	Object[] data;
	int index;
	public int value;
	Sprite sprite;
	int count;
	int total;
	int start;
	int end;
	private static int cursor;
	private static int offset;
	/**
	 * Uses the same layout as each entry of tileShapes and is always the first shape placed on an
	 * empty map.
	 */
	private static int[] startShape;
	/**
	 * Each shape is stored as width, height, then width*height cell values in row-major order; a
	 * -2 cell is a connector where a later shape may attach.
	 */
	private static int[][] tileShapes;

	private static void generateMap(Object[] list) {
		int[] info = (int[]) list[7];
		// Each map cell becomes a 2x2 block of tiles, so the tile grid is twice the map width and
		// height.
		info[4] = info[2] << 1;
		info[5] = info[3] << 1;
		((Sprite)list[0]).setFrame(0);
		// Repeats full generation from scratch until enough shapes fit, so the method only returns
		// with a usable map.
		for (;;) {
			int[] map = (int[]) list[5];
			int[] tiles = (int[]) list[6];
			System.out.println("Generating map");
			// -1 marks an empty cell; fitShapeAt may overwrite any negative cell.
			for (int a=0; a<map.length; ++a) {
				map[a] = -1;
			}
			int i = 0;
			boolean body = false;
			// The start position i is kept because the entrance search below measures distance
			// from it.
			while (!body) {
				i = GameUtil.randomInt(map.length);
				body = placeShape(list, startShape, map, i);
			}
			// For example, a 20x15 map gives 300/20 = 15 target blocks and 30 placement attempts.
			int targetBlockCount = info[2] * info[3] / 20;
			int blockCount = 0;
			for (int a=0; a<targetBlockCount*2; ++a) {
				int[] shape = tileShapes[GameUtil.randomInt(tileShapes.length)];
				// The scan starts at a random index and wraps, so every cell is tried at most once
				// per attempt.
				int rotate = GameUtil.randomInt(map.length);
				for (int b=0; b<map.length; ++b) {
					// Only connector cells left by earlier shapes are accepted, so each new shape
					// joins the structure already placed.
					if ((map[rotate] == -2) && placeShape(list, shape, map, rotate)) {
						blockCount ++;
						break;
					}
					rotate ++;
					rotate %= map.length;
				}
			}
			System.out.println(".. block count " + blockCount);
			if (blockCount < targetBlockCount) {
				System.out.println(".. failed");
				continue;
			}

			// Leftover empty cells and unused connectors become wall (0).
			for (int a=0; a<map.length; ++a) {
				if (map[a] < 0) { map[a] = 0; }
			}

			// Place the entrance on the floor cell farthest from the first shape
			int i2 = GameUtil.randomInt(map.length);
			int maxDist = 0;
			for (int a=0; a<map.length; ++a) {
				// Ties keep the first cell found, so the random scan start breaks ties. For
				// example, with i at (3,4), a floor cell at (10,2) is 7+2 = 9 away. The result
				// sets both the marker position [6],[7] and the player position [8],[9].
				if (map[i2] == 1) {
					int x = i2 % info[2];
					int y = i2 / info[2];
					int x1 = i % info[2];
					int y1 = i / info[2];
					int d = Math.abs(x-x1) + Math.abs(y-y1);
					if (d > maxDist) {
						maxDist = d;
						info[6] = x;
						info[8] = x;
						info[7] = y;
						info[9] = y;
					}
				}
				i2 ++;
				i2 %= map.length;
			}

			// Expand each map cell into 2x2 tiles
			for (int y=0; y<info[5]; ++y) {
				for (int x=0; x<info[4]; ++x) {
					int c = map[(y >> 1)*info[2] + (x >> 1)];
					// A cell valued 14 keeps that value only in the bottom-right tile of its 2x2
					// block; the other three tiles become plain floor.
					if (c == 14) {
						if (((y%2) != 1) || ((x%2) != 1)) { c = 1; }
					}
					tiles[x+y*info[4]] = c;
				}
			}

			// Choose floor edge tiles from the neighbouring walls
			for (int y=0; y<info[5]; ++y) {
				for (int x=0; x<info[4]; ++x) {
					int c = tiles[x+y*info[4]];
					if (c == 1) {
						// These neighbour reads stay inside the grid because fitShapeAt never
						// fills border cells, so floor tiles never touch the outer two tile rows
						// or columns.
						boolean wT = tiles[x + (y-1)*info[4]] == 0;
						boolean wB = tiles[x + (y+1)*info[4]] == 0;
						boolean wL = tiles[(x-1) + y*info[4]] == 0;
						boolean wR = tiles[(x+1) + y*info[4]] == 0;
						boolean wTL = tiles[(x-1) + (y-1)*info[4]] == 0;
						boolean wTR = tiles[(x+1) + (y-1)*info[4]] == 0;
						boolean wBL = tiles[(x-1) + (y+1)*info[4]] == 0;
						boolean wBR = tiles[(x+1) + (y+1)*info[4]] == 0;
						// Two-sided corners win over single edges, and diagonal-only walls are
						// checked last. For example, walls above and to the left give 2 whatever
						// the diagonals hold.
						if (wT && wL) { c = (2); }
						else if (wT && wR) { c = (3); }
						else if (wB && wL) { c = (4); }
						else if (wB && wR) { c = (5); }
						else if (wT) { c = (6); }
						else if (wB) { c = (7); }
						else if (wL) { c = (8); }
						else if (wR) { c = (9); }
						else if (wTL) { c = (10); }
						else if (wTR) { c = (11); }
						else if (wBL) { c = (12); }
						else if (wBR) { c = (13); }
					}
					tiles[x+y*info[4]] = c;
				}
			}

			// Scatter random decorations over the walls
			for (int y=0; y<info[5]; ++y) {
				for (int x=0; x<info[4]; ++x) {
					int c = tiles[x+y*info[4]];
					if (c == 0) {
						// About 4 wall tiles in 20 become 15..18, which drawTiles shows as
						// decoration frames 0..3.
						int r = GameUtil.randomInt(20);
						if (r < 4) { c += 15 + r; }
					}
					tiles[x+y*info[4]] = c;
				}
			}

			System.out.println(".. ok");
			break;
		}
		
		((int[])list[7])[10] = 2;
		((Sprite[])list[4])[((int[])list[7])[10]].setFrame(((Sprite[])list[4])[((int[])list[7])[10]].getFrame() - 1);
		((Sprite[])list[4])[((int[])list[7])[10]].update(10000);
	}
	
	/**
	 * Tries each connector cell of the shape as the anchor placed on pos, starting from a random
	 * one. The first anchor that fits is written, and pos becomes floor (1) so it is no longer a
	 * connector. Returns false and leaves the map untouched when no anchor fits.
	 */
	private static boolean placeShape(Object[] list, int[] shape, int[] tiles, int pos) {
		boolean anyToFill = false;
		int rw = shape[0];
		int rh = shape[1];
		int i = GameUtil.randomInt(rw*rh);
		for (int a=0; a<rw*rh; ++a) {
			if (shape[2 + i] == -2) {
				// Checking first matters because a real write could stop part-way at a blocked
				// cell and leave a half-placed shape.
				anyToFill = fitShapeAt(list, shape, tiles, pos, i, true);
				if (anyToFill) {
					fitShapeAt(list, shape, tiles, pos, i, false);
					tiles[pos] = 1;
					break;
				}
			}
			i ++;
			i %= rw*rh;
		}
		return anyToFill;
	}
	
	/**
	 * Aligns shape cell centre onto map cell pos. For example, with rw=3 and centre=4, (cx,cy) is
	 * (1,1), so pos (5,5) covers cells 4..6 on both axes. With test true it only checks; otherwise
	 * it writes the cells.
	 */
	private static boolean fitShapeAt(Object[] list, int[] shape, int[] tiles, int pos, int centre, boolean test) {
		int px = pos % ((int[])list[7])[2];
		int py = pos / ((int[])list[7])[2];
		int rw = shape[0];
		int rh = shape[1];
		int cx = centre % rw;
		int cy = centre / rw;
		int ox = px - cx;
		int oy = py - cy;
		int c = 0;
		for (int y=oy; y<oy+rh; ++y) {
			for (int x=ox; x<ox+rw; ++x) {
				// Map border cells are always rejected, which keeps every placed shape enclosed by
				// wall.
				if ((x <= 0) || (x >= ((int[])list[7])[2]-1) || (y <= 0) || (y >= ((int[])list[7])[3]-1)) { return false; }
				int tp = y*((int[])list[7])[2] + x;
				// Cells already set to zero or above block the fit, so shapes never overlap.
				if (tiles[tp] >= 0) { return false; }
				if (!test) {
					// c walks the covered rectangle in the same row-major order as the shape's
					// cell list.
					tiles[tp] = shape[2 + c];
				}
				c ++;
			}
		}
		return true;
	}

    /**
     * Returns 2 only when the dirty flag is found in state 4; every other path returns 0.
     */
    public static final int update2(Object[] list, int deltaMS) {
		boolean onShow = ((boolean[])list[9])[0];
		// The flag is raised by markDirty and cleared here, so the check runs once per raise.
		if (onShow) {
			((boolean[])list[9])[0] = false;
			int state = ((int[])list[7])[0];
			if (state == 0) {
				runMenu(list, 2);
			} else if (state == 4) {
				return 2;
			}
		}
		if ((((int[])list[7])[0] == 1) || (((int[])list[7])[0] == 2)) {
			// States 1 and 2 both poll input and count the move timer down by the elapsed time.
			int inputRet = GameUtil.pollInput((Object[])list[8], deltaMS);
			((int[])list[7])[13] -= deltaMS;
			((Sprite[])list[4])[((int[])list[7])[10]].update(deltaMS);
			if (inputRet == 3) {
				BoardRenderer.runMenu(list, 4);
				return 0;
			}
			if ((inputRet == 0) || (inputRet == 1)) {
				if (((int[])list[7])[0] == 1) {
					// When this input flag is set it is consumed, and the player jumps to the cell
					// just right of the first map cell valued 14.
					if (((boolean[])((Object[])list[8])[23])[6]) {
						((boolean[])((Object[])list[8])[23])[6] = false;
						for (int a=0; a<((int[])list[5]).length; ++a) {
							if (((int[])list[5])[a] == 14) {
								int y = a / ((int[])list[7])[2];
								((int[])list[7])[9] = y; int x = a % ((int[])list[7])[2];
								((int[])list[7])[8] = x+1; break;
							}
						}
					}
					// Checks the four orthogonal neighbours; the indices stay in range because the
					// player never stands on a border cell.
					if ((((int[])list[5])[((int[])list[7])[8] + ((int[])list[7])[9]*((int[])list[7])[2] - ((int[])list[7])[2]] == 14) ||
							(((int[])list[5])[((int[])list[7])[8] + ((int[])list[7])[9]*((int[])list[7])[2] + ((int[])list[7])[2]] == 14) ||
							(((int[])list[5])[(((int[])list[7])[8]-1) + ((int[])list[7])[9]*((int[])list[7])[2]] == 14) ||
							(((int[])list[5])[(((int[])list[7])[8]+1) + ((int[])list[7])[9]*((int[])list[7])[2]] == 14)) {
						// Waits until the timer goes negative, so the step that led here finishes
						// first.
						if (((int[])list[7])[13] < 0) {
							BoardRenderer.runMenu(list, 3);
						}
					} else {
					int px = ((int[])list[7])[8];
					int py = ((int[])list[7])[9];
					int dir = 0;
					
					// Allows at most one step per 400 ms. If several direction bits are set, the
					// order of preference is up, down, left, right.
					if (((int[])list[7])[13] <= 0) {
					if ((((int[])((Object[])list[8])[21])[1] & 4) != 0) {
						py --; dir = 0;
					}
					else if ((((int[])((Object[])list[8])[21])[1] & 8) != 0) {
						py ++; dir = 2;
					}
					else if ((((int[])((Object[])list[8])[21])[1] & 1) != 0) {
						px --; dir = 3;
					}
					else if ((((int[])((Object[])list[8])[21])[1] & 2) != 0) {
						px ++; dir = 1;
					}
					int tile = ((int[])list[5])[px + py*((int[])list[7])[2]];
					// Only cells 1..14 can be entered. The old position is saved in [11],[12] so
					// draw can slide from it.
					if (((px != ((int[])list[7])[8]) || (py != ((int[])list[7])[9])) && (tile >= 1) && (tile <= 14)) {
						((int[])list[7])[11] = ((int[])list[7])[8]; ((int[])list[7])[12] = ((int[])list[7])[9];
						((int[])list[7])[8] = px; ((int[])list[7])[9] = py; ((int[])list[7])[13] = 400; ((int[])list[7])[10] = dir;
						((Sprite[])list[4])[((int[])list[7])[10]].setFrame(0);
					}
					}
					
					if (((int[])((Object[])list[8])[21])[2] == 22) { BoardRenderer.runMenu(list, 2); }
					else if ((((int[])((Object[])list[8])[21])[1] & 16) != 0) { BoardRenderer.runMenu(list, 2); }
					}
				} else {
					// This branch is state 2.
					if (((int[])((Object[])list[8])[21])[2] == 1) { BoardRenderer.runMenu(list, 1); }
					else if ((((int[])((Object[])list[8])[21])[1] & 16) != 0) { BoardRenderer.runMenu(list, 1); }
				}
			}
		} else if (((int[])list[7])[0] == 3) {
			((Sprite)list[0]).update(deltaMS);
			// State 3 plays the slot-0 sprite to its end before calling runMenu with 2.
			if (((Sprite)list[0]).isFinished()) {
				BoardRenderer.runMenu(list, 2);
			}
		}
		return 0;
    }

    public static final void draw(Object[] list, Graphics graphics) {
        int screenW = GameUtil.screenWidth();
        int screenH = GameUtil.screenHeight();

		// Scroll offset while moving between cells
		int moveX = 0;
		int moveY = 0;
		// The offset shrinks linearly with the timer. For example, a downward step with [14]=16,
		// [15]=8 and 200 ms left gives moveX = -32*200/400 = -16 and moveY = 16*200/400 = 8, so
		// the scene slides from the old cell to the new one.
		if (((int[])list[7])[13] > 0) {
			if (((int[])list[7])[12] != ((int[])list[7])[9]) {
				moveX = -((((int[])list[7])[9] - ((int[])list[7])[12]) * (((int[])list[7])[14] << 1)) * ((int[])list[7])[13] / 400;
				moveY = (((int[])list[7])[9] - ((int[])list[7])[12]) * (((int[])list[7])[15] << 1) * ((int[])list[7])[13] / 400;
			} else {
				moveX = (((int[])list[7])[8] - ((int[])list[7])[11]) * (((int[])list[7])[14] << 1) * ((int[])list[7])[13] / 400;
				moveY = (((int[])list[7])[8] - ((int[])list[7])[11]) * (((int[])list[7])[15] << 1) * ((int[])list[7])[13] / 400;
			}
		}
		// The base pass draws floors and walls. The middle pass draws decorations ordered before
		// the player and then the player. The last pass draws decorations after the player, so
		// they overlap it.
		drawTiles(list, graphics, moveX, moveY, false, false);
		drawTiles(list, graphics, moveX, moveY, true, true);
		drawTiles(list, graphics, moveX, moveY, true, false);

		if (((int[])list[7])[0] == 2) {
			screenW = GameUtil.screenWidth();
			screenH = GameUtil.screenHeight();
			// For example, a 240x320 screen with a 20-pixel top bar and a 20x20 map gives
			// min(224/20, 294/20) = min(11, 14) = 11 pixels per cell.
			int s = Math.min((screenW-6-10)/((int[])list[7])[2],
					(screenH-GameUtil.topBarHeight((Object[])list[8])-6)/((int[])list[7])[3]);
			int mw = (s) * ((int[])list[7])[2] + 0;
			int mh = (s) * ((int[])list[7])[3] + 0;
			int mx = (screenW-mw) >> 1;
			// Places a quarter of the leftover height above the minimap and the rest below it.
			int my = GameUtil.topBarHeight((Object[])list[8]) + ((screenH-GameUtil.topBarHeight((Object[])list[8])-mh) >> 2);
			GameUtil.drawFrame(graphics, mx, my, mw, mh);
			for (int y=0; y<((int[])list[7])[3]; ++y) {
				for (int x=0; x<((int[])list[7])[2]; ++x) {
					int tile = ((int[])list[5])[y*((int[])list[7])[2] + x];
					if ((tile >= 1) && (tile <= 14)) {
						graphics.setColor(0x00ffffff);
						graphics.fillRect(mx + x*s, my + y*s, s, s);
					}
					if (tile == 14) {
						((Sprite)list[3]).setFrame(1);
						((Sprite)list[3]).drawAt(graphics, mx + x*s + (s >> 1), my + y*s + (s >> 1));
					}
					if ((y == ((int[])list[7])[7]) && (x == ((int[])list[7])[6])) {
						((Sprite)list[3]).setFrame(0);
						((Sprite)list[3]).drawAt(graphics, mx + x*s + (s >> 1), my + y*s + (s >> 1));
					}
				}
			}
		}
    }
    
    private static void drawTiles(Object[] list, Graphics graphics, int moveX, int moveY, boolean drawDug, boolean drawToPlayer) {
        int screenW = GameUtil.screenWidth();
        int screenH = GameUtil.screenHeight();

		// Covers the screen plus a margin of four tiles, forced odd so one column and one row sit
		// on the screen centre.
		int view_b = (screenW / (((int[])list[7])[14]<<1)) + 4;
		int view_h = (screenH / (((int[])list[7])[15]<<1)) + 4;
		if ((view_b%2) == 0) { view_b -= 1; }
		if ((view_h%2) == 0) { view_h -= 1; }
		int bx = (screenW >> 1) - ((view_b >> 1)*(((int[])list[7])[14]<<1));
		int by = (screenH >> 1) - ((view_h >> 1)*(((int[])list[7])[15]<<1));
		// Starts at the top-left of the view by moving back half a row along one isometric axis
		// and half a column along the other from the player's tile.
		int tx = (((int[])list[7])[8]<<1) - (view_b >> 1);
		int ty = (((int[])list[7])[9]<<1);
		int tx2 = tx - (view_h >> 1);
		int ty2 = ty + (view_b >> 1) - (view_h >> 1);
		tx = tx2;
		ty = ty2;
		// Walk the isometric view row by row, two staggered half-rows each
		for (int by2=0; by2<view_h; ++by2) {
			int _x = bx;
			int _y = by;
			int _tx = tx;
			int _ty = ty;
			for (int h=0; h<2; ++h) {
        		for (int bx2=0; bx2<view_b; ++bx2) {
					// Tiles outside the grid are drawn as wall frame 0, and only in the base pass.
					if ((_tx < 0) || (_tx >= ((int[])list[7])[4]) ||
							(_ty < 0) || (_ty >= ((int[])list[7])[5])) {
						if (!drawDug) {
							((Sprite)list[1]).setFrame(0);
							((Sprite)list[1]).drawAt(graphics, _x+moveX, _y+moveY);
						}
	        		} else {
	        			int tile = ((int[])list[6])[(_ty*((int[])list[7])[4] + _tx)];
	        			if (drawDug) {
	        				if (tile >= 15) {
        						// Decorations are split by cell order relative to the player along
        						// the axis of the last move. The middle pass takes cells before
        						// the player and the last pass takes cells after it. While both
        						// old and new positions equal the current one, neither condition
        						// matches.
        						if (drawToPlayer && ((((int[])list[7])[9]-((int[])list[7])[12] != 0) && 
        								(((_tx>>1) < ((int[])list[7])[8]) || (((_tx>>1) == ((int[])list[7])[8]) && ((_ty>>1) < ((int[])list[7])[9]))) ||
        								(((int[])list[7])[8]-((int[])list[7])[11] != 0) &&
        								(((_ty>>1) < ((int[])list[7])[9]) || (((_ty>>1) == ((int[])list[7])[9]) && ((_tx>>1) < ((int[])list[7])[8])))) ||
	        						(!drawToPlayer && ((((int[])list[7])[9]-((int[])list[7])[12] != 0) &&
	        								(((_tx>>1) > ((int[])list[7])[8]) || (((_tx>>1) == ((int[])list[7])[8]) && ((_ty>>1) > ((int[])list[7])[9]))) ||
	        								(((int[])list[7])[8]-((int[])list[7])[11] != 0) &&
	        								(((_ty>>1) > ((int[])list[7])[9]) || (((_ty>>1) == ((int[])list[7])[9]) && ((_tx>>1) > ((int[])list[7])[8])))))) {
		        					((Sprite)list[2]).setFrame(tile - 15);
									((Sprite)list[2]).drawAt(graphics, _x+moveX, _y+moveY);
	        					}
	        				} else if (tile == 14) {
		        				((Sprite)list[0]).drawAt(graphics, _x+moveX, _y+moveY-((int[])list[7])[15]);
	        				}
						} else {
						if ((tile >= 0) && (tile <= 14)) {
	        				// A 14 tile is drawn as plain floor here; the dug passes draw the
	        				// slot-0 sprite over it, raised by half a tile height.
	        				if (tile == 14) { tile = 1; }
							((Sprite)list[1]).setFrame(tile);
							((Sprite)list[1]).drawAt(graphics, _x+moveX, _y+moveY);
						}
						}
					}
					// Moving right on screen steps one tile along x and one tile back along y in
					// the grid.
					_x += ((int[])list[7])[14]<<1;
					_tx ++;
					_ty --;
				}
				// The second half-row is shifted by half a tile on both screen axes and starts one
				// tile further along x.
				_x = bx + ((int[])list[7])[14];
				_y = by + ((int[])list[7])[15];
				_tx = tx + 1;
				_ty = ty;
			}
			by += ((int[])list[7])[15]<<1;
			tx ++; ty ++;
		}
		if (drawToPlayer) {
			((Sprite[])list[4])[((int[])list[7])[10]].drawAt(graphics, screenW >> 1, (screenH >> 1) + ((int[])list[7])[15]);
		}
	}

    /**
     * Resets input, then sends one pair of commands in state 1 and a different pair in state 2;
     * other states send nothing.
     */
    public static final void onShow(Object[] list) {
        GameUtil.resetInput();
		int state = ((int[])list[7])[0];
		if (state == 1) {
			GameUtil.sendCommand(22, 0);
			GameUtil.sendCommand(9, 0);
		} else if (state == 2) {
			GameUtil.sendCommand(1, 0);
			GameUtil.sendCommand(9, 0);
		}
    }

    public static final void markDirty(Object[] list) {
		((boolean[])list[9])[0] = true;
    }

    /**
     * Resets every directional player sprite and the four other sprites the drawing code uses.
     */
    public static final void dispose(Object[] list) {
		for (int a=0; a<((Sprite[])list[4]).length; ++a) { ((Sprite[])list[4])[a].reset(); }
		((Sprite)list[1]).reset();
		((Sprite)list[2]).reset();
		((Sprite)list[0]).reset();
		((Sprite)list[3]).reset();
    }

    /**
     * Allocates the int and boolean arrays at slots 8 and 10, builds a seven-row table with three
     * values per row at slot 0, presets fixed values and stores resources at slot 9.
     */
    public static void initialize(Object[] list, Object[] resources) {
		list[8] = new int[22];
		list[10] = new boolean[3];

		list[0] = new int[][]{
				{1000, 1000, 0}, {2000, 2000, 0}, {3000, 3000, 0}, {4000, 4000, 0},
				{3000, 5000, 0}, {4000, 7000, 0}, {10000, 15000, 0},
		};

		((int[])list[8])[3] = 0;
		((int[])list[8])[4] = 0;
		((int[])list[8])[5] = 11000;

		((boolean[])list[10])[1] = false;
		((boolean[])list[10])[2] = false;

		((int[])list[8])[13] = 50;
		((int[])list[8])[14] = 50;
		((int[])list[8])[15] = 50;
		((int[])list[8])[16] = 3;
		((int[])list[8])[17] = 4;
		((int[])list[8])[18] = 3;
		((int[])list[8])[19] = 1;
		((int[])list[8])[20] = 2;

		((int[])list[8])[21] = 2;

		list[9] = resources;
    }
}
