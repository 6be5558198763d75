/*
 * Runs a piece-selection screen whose state sits in one shared Object[]: flags in slot 0, an int
 * state block in slot 3 with the mode at index 17, sprites in slots 4–10, an input track in slot
 * 11 and per-piece cell sets in slot 12. update advances timers by the elapsed time and calls
 * runState to change mode, and markDirty sets the request flag that update reads on its next call.
 * paint reads the same slots to draw a gradient backdrop, a sliding row of neighbouring pieces and
 * the chosen piece as it falls or rests. drawSprites lays a cell grid out diagonally and, while
 * the piece rests, spreads some pieces outward using an integer square root and a table
 * arctangent.
 */
import javax.microedition.lcdui.Graphics;

// Per-frame update, painting and the helper that draws a group of pieces.
// runState(Object[], int) is declared elsewhere in this class.
public final class Dashboard {

	/* ### DATA ### */

	int level;
	public int score;
	Sprite pieceSprite;
	Sprite display;
	int mode;
	int anchor;
	// fixed-point bound used when scaling a ratio into the arctangent table
	private static int maxAngle;
	// square-root seed table
	private static short[] checksumTable;
	// arctangent table with 128 entries
	private static int[] checks;

	/* ### METHODS ### */

	public static final int update(Object[] arr, int times) {
		// pending start request
		if (((boolean[]) arr[0])[3]) {
			((boolean[]) arr[0])[3] = false;
			
			// Flag 3 is cleared before it is acted on, so the request fires once. Mode 0 moves to
			// mode 1, and mode 3 returns 2, the only nonzero result of update.
			if (((int[]) arr[3])[17] == 0) {
				runState(arr, 1);
			} else if (((int[]) arr[3])[17] == 3) {
				return 2;
			}
		}
		
		// state 1: browsing the pieces
		if (((int[]) arr[3])[17] == 1) {
			// A commit flag on the track copies index 1 into the selection at index 0 and starts
			// mode 2.
			if (((boolean[]) ((Object[]) arr[11])[0])[6]) {
				((boolean[]) ((Object[]) arr[11])[0])[6] = false;
				
				((int[]) arr[3])[0] = ((int[]) arr[3])[1];
				
				runState(arr, 2);
			}
			
			int check;
			// Results 0 and 1 take the normal browsing path, 3 switches to mode 3, and any other
			// value does nothing this frame.
			if ((check = GameUtil.stepTrack((Object[]) arr[11], times)) != 0 && check != 1) {
				if (check == 3) {
					runState(arr, 3);
				}
			} else {
				((int[]) arr[3])[5] += times;
				((int[]) arr[3])[6] -= times;
				
				// Bits 1 and 2 step the selection back or forward modulo the count at index 8.
				// Adding count−1 before the modulo keeps it non-negative: with count 5, 0 becomes
				// 4. Index 6 is set to 400 to start the slide, and flag 1 records its direction
				// for paint.
				if ((((int[]) ((Object[]) arr[11])[2])[1] & 1) != 0) {
					((int[]) arr[3])[0] = (((int[]) arr[3])[0] + ((int[]) arr[3])[8] - 1) % ((int[]) arr[3])[8];
					((int[]) arr[3])[6] = 400;
					
					((boolean[]) arr[0])[1] = false;
				} else if ((((int[]) ((Object[]) arr[11])[2])[1] & 2) != 0) {
					((int[]) arr[3])[0] = ++((int[]) arr[3])[0] % ((int[]) arr[3])[8];
					((int[]) arr[3])[6] = 400;
					
					((boolean[]) arr[0])[1] = true;
				}
				
				// A zero at track word 2, or bit 0x10, ends browsing and stops any slide.
				if (((int[]) ((Object[]) arr[11])[2])[2] == 0 || (((int[]) ((Object[]) arr[11])[2])[1] & 0x10) != 0) {
					((int[]) arr[3])[6] = 0;
					runState(arr, 2);
				}
				
				GameUtil.advanceTrack((Object[]) arr[11]);
			}
			
		// state 2: the chosen piece falls
		} else if (((int[]) arr[3])[17] == 2) {
			// Mode 2 integrates motion: velocity at index 14 grows by times·scale/8 and position
			// at index 13 grows by velocity·times. Positions use a scale where 1100000 is the full
			// screen height.
			int screenHeight = GameUtil.getHeight();

			((int[]) arr[3])[14] += times * ((Sprite) arr[5]).getScale() / 8;
			((int[]) arr[3])[13] += ((int[]) arr[3])[14] * times;
			
			if (((boolean[]) arr[0])[0]) {
				// With flag 0 set, the piece leaves once its position plus base 15 maps past the
				// bottom edge, for example past pixel 320 on a 320-pixel screen.
				if ((((int[]) arr[3])[15] + ((int[]) arr[3])[13]) * screenHeight / 1100000 > screenHeight) {
					runState(arr, 1);
				}
			} else {
				if (((int[]) arr[3])[0] == ((int[]) arr[3])[1]) {
					if ((((int[]) arr[3])[12] + ((int[]) arr[3])[13]) * screenHeight / 1100000 > screenHeight) {
						runState(arr, 1);
					}
				} else {
					// A different piece lands: position is clamped so that 12+13 equals the floor
					// at index 15, rest time builds up at index 16, and after more than 800 it
					// returns to mode 1.
					if (((int[]) arr[3])[12] + ((int[]) arr[3])[13] >= ((int[]) arr[3])[15]) {
						((int[]) arr[3])[13] = ((int[]) arr[3])[15] - ((int[]) arr[3])[12];
						((int[]) arr[3])[16] += times;
						
						if (((int[]) arr[3])[16] > 800) {
							runState(arr, 1);
						}
					}
				}
			}
			
		}
		
		return 0;
	}

	/**
	 * Only requests a change; the mode switches on the next update.
	 */
	public static final void markDirty(Object[] arr) {
		((boolean[]) arr[0])[3] = true;
	}
	
	public static final void paint(Object[] arr, Graphics g) {
		final int width = GameUtil.getWidth();
		final int height = GameUtil.getHeight();
		// These values map the 1100000 scale to pixels as y·height/1100000, so 550000 on a
		// 320-pixel screen gives 160.
		final int top = ((int[]) arr[3])[2];
		final int top1 = ((int[]) arr[3])[15] * height / 1100000;
		final int start1 = ((int[]) arr[3])[13] * height / 1100000;
		
		// sky
		Display.drawGradient(g, 0, 0, width, top1, 0xA0E5D8, 0xF5FCE0, 2);
		
		// floor bg
		g.setColor(0xF5FCE0);
		g.fillRect(0, top1, width, height - top1);
		
		// Pieces are drawn only in modes 1–3; other modes show just the backdrop.
		if (((int[]) arr[3])[17] == 1 || ((int[]) arr[3])[17] == 2 || ((int[]) arr[3])[17] == 3) {
			
			if (!((boolean[]) arr[0])[0]) {
				drawSprites(arr, g, (int[]) arr[1], width >> 1, top1, false, top, (Sprite) arr[9]);
			}
			
			// position in the play field
			int cur_model_pos_x = width >> 1;
			int cur_model_pos_y = ((int[]) arr[3])[12] * height / 1100000;
			
			if (((int[]) arr[3])[17] == 1) {
				// sway the pieces along a circle while browsing
				int sdx = ((Sprite) arr[5]).getScale() * Sprite.sinFixed(((int[]) arr[3])[5] / 13) / 10;
				
				cur_model_pos_x += GameUtil.fixedMul(sdx, Sprite.cosFixed(((int[]) arr[3])[5] / 20)) >> 12;
				cur_model_pos_y += GameUtil.fixedMul(sdx, Sprite.sinFixed(((int[]) arr[3])[5] / 20)) >> 12;
			}
			
			// Neighbours wrap around the count. With count 5 and selection 0, previous is 4, down
			// 3, next 1 and up 2.
			final int previous = (((int[]) arr[3])[0] + ((int[]) arr[3])[8] - 1) % ((int[]) arr[3])[8];
			final int down = (previous + ((int[]) arr[3])[8] - 1) % ((int[]) arr[3])[8];
			final int next = (((int[]) arr[3])[0] + 1) % ((int[]) arr[3])[8];
			final int up = (next + 1) % ((int[]) arr[3])[8];
			
			Sprite cur_mmodel = (Sprite) arr[5];
			Sprite cur_next_mmodel = (Sprite) arr[4];
			
			if (((boolean[]) arr[0])[0]) {
				cur_mmodel = (Sprite) arr[8];
				cur_next_mmodel = (Sprite) arr[8];
			}
			
			// spacing between neighbouring pieces
			final int SS = (width << 1) / 3;
			
			if (((int[]) arr[3])[6] > 0) {
				// slide towards the newly selected piece
				final int offsetX = (SS << 1) - (SS * (4096 + Sprite.cosFixed(180 * ((int[]) arr[3])[6] / 400)) >> 12) >> 1;
				
				// After a forward step the row starts one slot to the right and slides left, so
				// the piece two back is drawn. A backward step mirrors this and draws the piece
				// two ahead.
				if (((boolean[]) arr[0])[1]) {
					drawSprites(arr, g, ((int[][]) arr[12])[down], cur_model_pos_x - (SS << 1) + offsetX, cur_model_pos_y, false, top + 2, cur_next_mmodel);
					drawSprites(arr, g, ((int[][]) arr[12])[previous], cur_model_pos_x - SS + offsetX, cur_model_pos_y, false, top + 2, cur_next_mmodel);
					drawSprites(arr, g, ((int[][]) arr[12])[((int[]) arr[3])[0]], cur_model_pos_x + offsetX, cur_model_pos_y, false, top, cur_mmodel);
					drawSprites(arr, g, ((int[][]) arr[12])[next], cur_model_pos_x + SS + offsetX, cur_model_pos_y, false, top + 2, cur_next_mmodel);
				} else {
					drawSprites(arr, g, ((int[][]) arr[12])[previous], cur_model_pos_x - SS - offsetX, cur_model_pos_y, false, top + 2, cur_next_mmodel);
					drawSprites(arr, g, ((int[][]) arr[12])[((int[]) arr[3])[0]], cur_model_pos_x - offsetX, cur_model_pos_y, false, top, cur_mmodel);
					drawSprites(arr, g, ((int[][]) arr[12])[next], cur_model_pos_x + SS - offsetX, cur_model_pos_y, false, top + 2, cur_next_mmodel);
					drawSprites(arr, g, ((int[][]) arr[12])[up], cur_model_pos_x + (SS << 1) - offsetX, cur_model_pos_y, false, top + 2, cur_next_mmodel);
				}
			} else {
				// While the piece falls its neighbours are hidden.
				if (((int[]) arr[3])[17] != 2) {
					drawSprites(arr, g, ((int[][]) arr[12])[previous], cur_model_pos_x - SS, cur_model_pos_y, false, top + 2, cur_next_mmodel);
					drawSprites(arr, g, ((int[][]) arr[12])[next], cur_model_pos_x + SS, cur_model_pos_y, false, top + 2, cur_next_mmodel);
				}
				
				Sprite model = (Sprite) arr[5];
				
				if (((boolean[]) arr[0])[0]) {
					model = (Sprite) arr[8];
				} else if (((int[]) arr[3])[17] == 2) {
					if (((int[]) arr[3])[0] == ((int[]) arr[3])[1]) {
						model = (Sprite) arr[5];
					} else {
						model = (Sprite) arr[6];
					}
				}
				
				// The fall offset applies only when flag 0 is clear. This is also the only call
				// with epr true, which turns on the cell tiles and the spread.
				final int astub = ((boolean[]) arr[0])[0] ? 0 : start1;
				drawSprites(arr, g, ((int[][]) arr[12])[((int[]) arr[3])[0]], cur_model_pos_x, cur_model_pos_y + astub, !((boolean[]) arr[0])[0], top, model);
			}
			
			if (((boolean[]) arr[0])[0]) {
				// The piece drawn with sprite slot 7 stays at whichever is higher: the current row
				// or the floor plus the fall.
				final int ibath = Math.min(cur_model_pos_y, top1 + start1);
				drawSprites(arr, g, (int[]) arr[1], width >> 1, ibath, false, top, (Sprite) arr[7]);
			}
		}
		
	}

	private static void drawSprites(Object[] arr, Graphics g, int[] set, int dx, int dy, boolean epr, int top, Sprite sprite) {
		final int width = GameUtil.getWidth();
		final int height = GameUtil.getHeight();
		final int top_ = ((int[]) arr[3])[15] * height / 1100000;
		((Sprite) arr[5]).setFrame(0);
		
		int[] frameData = ((Sprite) arr[5]).getFrameData(0);
		// Each column steps by (+top1, +mmodel_w) and each row by (−top1, +mmodel_w), which gives
		// a diagonal grid.
		int top1 = frameData[2];
		int mmodel_w = ((Sprite) arr[5]).getFrameData(0)[3];
		// At the centre, dx = width/2 gives sin 90 = 4096, so there is no shift. Away from the
		// centre the sine is smaller and start moves down by up to the radius.
		int dmodel_w = Sprite.sinFixed(180 * (dx + (width >> 1)) / (width << 1));
		int start = dy - ((dmodel_w - 4096) * ((Sprite) arr[5]).getRadius() >> 12);
		sprite.setFrame(0);
		((Sprite) arr[10]).setFrame(0);
		
		// a second pass draws the scattered pieces
		int coeff = epr && ((int[]) arr[3])[16] > 0 ? 2 : 1;
		int restore = 0;
		
		// restore adds rows and columns beyond the grid; those cells only get the tile from slot
		// 10.
		if (epr) {
			// extra cells needed to fill the screen down to its bottom edge
			restore = (height - (top_ + (((int[]) arr[3])[3] + ((int[]) arr[3])[2] - 1) * mmodel_w)) / (mmodel_w << 1)
					+ Math.max(((int[]) arr[3])[2], ((int[]) arr[3])[3]);
		}
		
		for (int iCoeff = 0; iCoeff < coeff; iCoeff++) {
			int index = 0;
			// screen translation on X
			int cdmx = width >> 1;
			// screen translation on Y
			int cdmy = top_;
			
			// index advances only inside the real grid, so it follows set and slot 1 in row-major
			// order with width index 2.
			for (int zvi = 0; zvi < ((int[]) arr[3])[3] + restore; zvi++) {
				int pieceX = dx;
				int pieceY = start;
				int cellX = cdmx;
				int cellY = cdmy;
				
				for (int asvi = 0; asvi < ((int[]) arr[3])[2] + restore; asvi++) {
					if (zvi < ((int[]) arr[3])[3] && asvi < ((int[]) arr[3])[2]) {
					
						if (set[index] != 0) {
							// In the second pass, pieces whose cell in slot 1 is zero are pushed
							// out from the centre, with rest time capped at 200.
							if (((int[]) arr[3])[16] > 0 && iCoeff == 1 && ((int[]) arr[1])[index] == 0) {
								int sim1;
								if ((sim1 = ((int[]) arr[3])[16]) > 200) {
									sim1 = 200;
								}
								int mi = asvi;
								int mj = zvi;
								
								// Columns and rows 0,1,2,3 map to −2,−1,1,2, skipping zero; for
								// example, 3 becomes 2.
								if (asvi >= 2) {
									mi++;
								}
								if (zvi >= 2) {
									mj++;
								}
								mi -= 2;
								mj -= 2;
								
								int vectorX = mi << 12;
								int vectorY = -mj << 12;
								
								// integer square root of the squared length
								int lengthSq = GameUtil.fixedMul(vectorX, vectorX) + GameUtil.fixedMul(vectorY, vectorY);
								int length;
								if (lengthSq < 0) {
									length = 0;
								} else if (lengthSq >= 65536) {
									if (lengthSq >= 16777216) {
										int guess;
										if (lengthSq >= 268435456) {
											if (lengthSq >= 1073741824) {
												guess = checksumTable[lengthSq >> 24] << 8;
											} else {
												guess = checksumTable[lengthSq >> 22] << 7;
											}
										} else if (lengthSq >= 67108864) {
											guess = checksumTable[lengthSq >> 20] << 6;
										} else {
											guess = checksumTable[lengthSq >> 18] << 5;
										}
										int refined = guess + 1 + lengthSq / guess >> 1;
										int root = refined + 1 + lengthSq / refined >> 1;
										if (root * root > lengthSq) {
											root--;
										}
										length = root;
									} else {
										int guess;
										if (lengthSq >= 1048576) {
											if (lengthSq >= 4194304) {
												guess = checksumTable[lengthSq >> 16] << 4;
											} else {
												guess = checksumTable[lengthSq >> 14] << 3;
											}
										} else if (lengthSq >= 262144) {
											guess = checksumTable[lengthSq >> 12] << 2;
										} else {
											guess = checksumTable[lengthSq >> 10] << 1;
										}
										int root = guess + 1 + lengthSq / guess >> 1;
										if (root * root > lengthSq) {
											root--;
										}
										length = root;
									}
								} else if (lengthSq >= 256) {
									int root;
									if (lengthSq >= 4096) {
										if (lengthSq >= 16384) {
											root = checksumTable[lengthSq >> 8] + 1;
										} else {
											root = (checksumTable[lengthSq >> 6] >> 1) + 1;
										}
									} else if (lengthSq >= 1024) {
										root = (checksumTable[lengthSq >> 4] >> 2) + 1;
									} else {
										root = (checksumTable[lengthSq >> 2] >> 3) + 1;
									}
									if (root * root > lengthSq) {
										root--;
									}
									length = root;
								} else {
									length = checksumTable[lengthSq] >> 4;
								}
								
								// direction of the vector as a fraction of a full turn
								int scaledLength;
								int turn;
								// A zero length gives turn 0 and avoids dividing by zero.
								if ((scaledLength = length << 6) == 0) {
									turn = 0;
								} else {
									int unitX = GameUtil.fixedDiv(vectorX, scaledLength);
									int unitY = GameUtil.fixedDiv(vectorY, scaledLength);
									int quadrant;
									// The vector is rotated into the first quadrant, adding 1024
									// per quarter of a 4096 turn.
									if (unitX >= 0) {
										if (unitY >= 0) {
											quadrant = 0;
										} else {
											quadrant = 1024;
											int swap = unitY;
											unitY = unitX;
											unitX = -swap;
										}
									} else if (unitY < 0) {
										quadrant = 2048;
										unitX = -unitX;
										unitY = -unitY;
									} else {
										quadrant = 3072;
										int swap = unitX;
										unitX = unitY;
										unitY = -swap;
									}
									
									int inQuadrant;
									// Past maxAngle the complement 1024 − atan of the other
									// component is used, and lookups are clamped to 0..127.
									if (unitX > maxAngle) {
										int lookup;
										if ((lookup = GameUtil.fixedMul(unitY, GameUtil.fixedDiv(128, maxAngle))) < 0) {
											lookup = 0;
										}
										if (lookup >= 128) {
											lookup = 127;
										}
										inQuadrant = 1024 - checks[lookup];
									} else {
										int lookup;
										if ((lookup = GameUtil.fixedMul(unitX, GameUtil.fixedDiv(128, maxAngle))) < 0) {
											lookup = 0;
										}
										if (lookup >= 128) {
											lookup = 127;
										}
										inQuadrant = checks[lookup];
									}
									turn = quadrant + inQuadrant;
								}
								
								// A turn of 4096 is 360 degrees, so turn 1024 gives 90, then 45
								// after the offset.
								int azm = 360 * turn >> 12;
								azm -= 45;
								
								// Spread grows with the cube of each offset: mi 2 and mj 1 give
								// 9·scale. Vertical spread is divided by 5000 against 1500
								// horizontally, so it is smaller.
								int distm = (Math.abs(mi * mi * mi) + Math.abs(mj * mj * mj)) * ((Sprite) arr[5]).getScale();
								int toffset1 = distm * (sim1 * Sprite.cosFixed(azm) >> 12) / 1500;
								int textureIndex2 = distm * (sim1 * Sprite.sinFixed(azm) >> 12) / 5000;
								
								sprite.setFrame(0);
								sprite.paint(g, cellX + toffset1, cellY + textureIndex2);
								
							} else if (iCoeff == 0) {
								sprite.paint(g, pieceX, pieceY);
							}
						}
						
						// In the first pass, empty cells in slot 1 get the tile, in both real and
						// extra cells.
						if (epr && ((int[]) arr[1])[index] == 0 && iCoeff == 0) {
							((Sprite) arr[10]).paint(g, cellX, cellY);
						}
						
						index++;
						
					} else if (epr && iCoeff == 0) {
						((Sprite) arr[10]).paint(g, cellX, cellY);
					}
					
					// Cell positions follow piece positions only when epr is set.
					pieceX += top1;
					pieceY += mmodel_w;
					
					if (epr) {
						cellX += top1;
						cellY += mmodel_w;
					}
				}
				
				// The next row starts one step left and down.
				dx -= top1;
				start += mmodel_w;
				
				if (epr) {
					cdmx -= top1;
					cdmy += mmodel_w;
				}
			}
		}
	}

	public static final void reset(Object[] arr) {
		GameUtil.clearBuffer();
		
		// The buffer is always cleared. Mode 1 resets values 0 and 9, mode 2 resets only 9, and
		// other modes set nothing.
		switch (((int[]) arr[3])[17]) {
			case 1: {
				GameUtil.setValue(0, 0);
				GameUtil.setValue(9, 0);
			} break;
			case 2: {
				GameUtil.setValue(9, 0);
			} return;
			default:
				break;
		}
	}
	
	/**
	 * Releases the seven sprites in slots 4 to 10, and each slot must hold a Sprite.
	 */
	public static final void dispose(Object[] arr) {
		((Sprite) arr[4]).release();
		((Sprite) arr[5]).release();
		((Sprite) arr[6]).release();
		((Sprite) arr[8]).release();
		((Sprite) arr[7]).release();
		((Sprite) arr[9]).release();
		((Sprite) arr[10]).release();
	}
	
	/**
	 * Puts fresh arrays in slots 0–3 and blcCoord in slot 10; the other slots are left as they
	 * were.
	 */
	public static void init(Object[] arr, Object[] blcCoord) {
		arr[2] = new boolean[3];
		arr[3] = new int[6];
		arr[0] = new byte[16];
		arr[1] = new byte[16];

		arr[10] = blcCoord;
	}
}
