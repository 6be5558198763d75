/*
 * Paints a seven-slot panel laid out as a bracket, reading everything from a shared Object[]:
 * flags in data[0], layout numbers and the current selection in data[1], sprites in data[2] to
 * data[8], and one row per slot in data[10]. In paintPanel, slots 0 and 1 join into slot 4, slots
 * 2 and 3 join into slot 5, and slots 4 and 5 join into slot 6 at the screen centre. For each slot
 * with a positive data[10][k][1], it draws the highlight, the connector frames, the selectable
 * sprite and then the piece, so each later call paints over earlier ones. updateState, markDirty2
 * and releaseAll handle sound, a flag and sprite resets.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every drawing method is static and takes its whole state from the data array, so callers must
 * fill data[0], data[1], data[6] to data[8] and data[10] before paintPanel runs.
 */
public final class Dashboard {
	Sprite pieceSprite;
	int anchor;
	int delay;

	// Draws sprite data[6] below (x, y); when selected it plays the sequence
	// held in values[3], otherwise it shows frame 0.
	private static void drawSelectable(Object[] data, Graphics g, int x, int y,
			boolean selected) {
		// The sprite is offset by data[1][6] horizontally and by half of data[1][11] plus
		// data[1][7] vertically, the same offset drawHighlight uses, so the two line up on one
		// slot.
		if (selected) {
			((Sprite) data[6]).setSequence(((int[]) data[1])[3]);

		} else {
			((Sprite) data[6]).setFrame(0);
		}
		((Sprite) data[6]).draw(g, x + ((int[]) data[1])[6], y
				+ ((((int[]) data[1])[11]) >> 1) + ((int[]) data[1])[7]);
	}

	/**
	 * Draws the data[7] sprite at the same spot as drawSelectable, and paintPanel calls it first
	 * so the highlight sits underneath.
	 */
	private static void drawHighlight(Object[] data, Graphics g, int x, int y) {
		((Sprite) data[7]).draw(g, x + ((int[]) data[1])[6], y
				+ ((((int[]) data[1])[11]) >> 1) + ((int[]) data[1])[7]);
	}

	// Draws frame "type" of one of the two frame sprites in data[8];
	// the second one is used when highlighted.
	private static void drawFrame(Object[] data, Graphics g, int x, int y,
			int type, boolean highlighted) {
		// Index 1 picks the second sprite of data[8] when highlighted. The vertical offset always
		// uses half the height of sprite 0, even when sprite 1 is drawn.
		int index = 0;
		if (highlighted)
			index = 1;

		// Every branch sets the frame equal to type, so types 0 to 7 each draw that frame and any
		// other type draws nothing.
		if (type == 0) {
			((Sprite[]) data[8])[index].setFrame(0);
			((Sprite[]) data[8])[index].draw(g, x + ((int[]) data[1])[6], y
					+ ((Sprite[]) data[8])[0].height() / 2
					+ ((int[]) data[1])[7]);
		} else if (type == 6) {
			((Sprite[]) data[8])[index].setFrame(6);
			((Sprite[]) data[8])[index].draw(g, x + ((int[]) data[1])[6], y
					+ ((Sprite[]) data[8])[0].height() / 2
					+ ((int[]) data[1])[7]);
		} else if (type == 3) {
			((Sprite[]) data[8])[index].setFrame(3);
			((Sprite[]) data[8])[index].draw(g, x + ((int[]) data[1])[6], y
					+ ((Sprite[]) data[8])[0].height() / 2
					+ ((int[]) data[1])[7]);
		} else if (type == 7) {
			((Sprite[]) data[8])[index].setFrame(7);
			((Sprite[]) data[8])[index].draw(g, x + ((int[]) data[1])[6], y
					+ ((Sprite[]) data[8])[0].height() / 2
					+ ((int[]) data[1])[7]);
		} else if (type == 5) {
			((Sprite[]) data[8])[index].setFrame(5);
			((Sprite[]) data[8])[index].draw(g, x + ((int[]) data[1])[6], y
					+ ((Sprite[]) data[8])[0].height() / 2
					+ ((int[]) data[1])[7]);
		} else if (type == 4) {
			((Sprite[]) data[8])[index].setFrame(4);
			((Sprite[]) data[8])[index].draw(g, x + ((int[]) data[1])[6], y
					+ ((Sprite[]) data[8])[0].height() / 2
					+ ((int[]) data[1])[7]);
		} else if (type == 1) {
			((Sprite[]) data[8])[index].setFrame(1);
			((Sprite[]) data[8])[index].draw(g, x + ((int[]) data[1])[6], y
					+ ((Sprite[]) data[8])[0].height() / 2
					+ ((int[]) data[1])[7]);
		} else if (type == 2) {
			((Sprite[]) data[8])[index].setFrame(2);
			((Sprite[]) data[8])[index].draw(g, x + ((int[]) data[1])[6], y
					+ ((Sprite[]) data[8])[0].height() / 2
					+ ((int[]) data[1])[7]);
		}
	}

	/**
	 * The background is filled first and the number last, so the number is painted over everything
	 * else.
	 */
	public static final void paintPanel(Object[] data, Graphics g) {
		// background
		Display.fillRect(g, 0, 0, GameUtil.screenWidth(),
				GameUtil.screenHeight(), 0xbbe7df, 0xf3fce8, 2);

		int w = GameUtil.screenWidth();
		int h = GameUtil.screenHeight();
		// The panel centre lies below mid-screen by an eighth of the height, for example h = 320
		// gives 160 + 40 = 200.
		int centreY = (h >> 1) + (h >> 3);

		// draw pieces

		if (((int[][]) data[10])[0][1] > 0) {
			// draw highlight
			if (((int[]) data[1])[4] == 0) {
				// Slot 0's x is the centre minus data[1][10] times (data[1][16] + data[1][18]).
				// With w = 240, a step of 10, 16 = 3 and 18 = 2, that gives 120 - 30 - 20 = 70.
				drawHighlight(
						data,
						g,
						(w >> 1)
								- ((((int[]) data[1])[10])
										* (((int[]) data[1])[16]))
								- ((((int[]) data[1])[10])
										* (((int[]) data[1])[18])),
						(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[14])));
			}

			// Connector frames are tinted only when flag data[0][1] is set and this slot is the
			// selection in data[1][4]. The highlight sprite above needs only the selection.
			boolean highlighted = false;
			if (((boolean[]) data[0])[1] && ((int[]) data[1])[4] == 0)
				highlighted = true;

			// Connectors sit one data[1][11] row below the slot, starting with frame 7 at the
			// slot's own column.
			drawFrame(
					data,
					g,
					(w >> 1)
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[16]))
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[18])),
					(centreY - (((int[]) data[1])[13])
							- (((int[]) data[1])[14]) + (((int[]) data[1])[11])),
					7, highlighted);

			// Frame 6 is repeated one step at a time toward slot 4's column. Using the example
			// numbers it lands at x = 80 only, because the loop runs for i below data[1][18]. A
			// count of 1 or less draws no frame 6.
			for (int i = 1; i < ((int[]) data[1])[18]; i++) {
				drawFrame(
						data,
						g,
						(w >> 1)
								- ((((int[]) data[1])[10]) * (((int[]) data[1])[16]))
								- ((((int[]) data[1])[10]) * (((int[]) data[1])[18]))
								+ ((((int[]) data[1])[10]) * i),
						(centreY - (((int[]) data[1])[13])
								- (((int[]) data[1])[14]) + (((int[]) data[1])[11])),
						6, highlighted);
			}

			// The selectable sprite plays its sequence only while data[10][0][2] is non-zero.
			drawSelectable(
					data,
					g,
					(w >> 1)
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[16]))
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[18])),
					(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[14])),
					(((int[][]) data[10])[0][2] != 0));

			// draw piece
			drawPiece(
					data,
					g,
					(w >> 1)
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[16]))
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[18])),
					(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[14])),
					((int[][]) data[10])[0][1], ((int[][]) data[10])[0][0],
					false);
		}

		// Slot 1 sits right of slot 4's column by data[1][19] steps, and its frames run leftward
		// instead.
		if (((int[][]) data[10])[1][1] > 0) {
			// draw highlight
			if (((int[]) data[1])[4] == 1) {
				drawHighlight(
						data,
						g,
						((w >> 1)
								- ((((int[]) data[1])[10]) * (((int[]) data[1])[16])) + ((((int[]) data[1])[10]) * (((int[]) data[1])[19]))),
						(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[14])));
			}

			boolean highlighted = false;
			if (((boolean[]) data[0])[1] && ((int[]) data[1])[4] == 1)
				highlighted = true;

			// Slot 1 starts its connector with frame 3 rather than frame 7.
			drawFrame(
					data,
					g,
					(w >> 1)
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[16]))
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[19])),
					(centreY - (((int[]) data[1])[13])
							- (((int[]) data[1])[14]) + (((int[]) data[1])[11])),
					3, highlighted);

			// Each i moves one step left of slot 1 back toward slot 4's column, mirroring slot 0's
			// loop.
			for (int i = 1; i < ((int[]) data[1])[19]; i++) {
				drawFrame(
						data,
						g,
						(w >> 1)
								- ((((int[]) data[1])[10]) * (((int[]) data[1])[16]))
								+ ((((int[]) data[1])[10]) * (((int[]) data[1])[19]))
								- ((((int[]) data[1])[10]) * i),
						(centreY - (((int[]) data[1])[13])
								- (((int[]) data[1])[14]) + (((int[]) data[1])[11])),
						6, highlighted);
			}

			drawSelectable(
					data,
					g,
					(w >> 1)
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[16]))
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[19])),
					(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[14])),
					(((int[][]) data[10])[1][2] != 0));

			// draw piece
			drawPiece(
					data,
					g,
					(w >> 1)
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[16]))
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[19])),
					(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[14])),
					((int[][]) data[10])[1][1], ((int[][]) data[10])[1][0],
					false);

		}

		// Slots 2 and 3 mirror slots 0 and 1 around slot 5's column at centre plus data[1][17]
		// steps, and use data[1][15] instead of data[1][14] for their height.
		if (((int[][]) data[10])[2][1] > 0) {
			// draw highlight
			if (((int[]) data[1])[4] == 2) {
				drawHighlight(
						data,
						g,
						(w >> 1)
								+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
								- ((((int[]) data[1])[10]) * (((int[]) data[1])[20])),
						(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[15])));
			}

			boolean highlighted = false;
			if (((boolean[]) data[0])[1] && ((int[]) data[1])[4] == 2)
				highlighted = true;

			// Slot 2 starts data[1][20] steps left of slot 5's column.
			drawFrame(
					data,
					g,
					(w >> 1)
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[20])),
					(centreY - (((int[]) data[1])[13])
							- (((int[]) data[1])[15]) + (((int[]) data[1])[11])),
					7, highlighted);

			// Frame 6 runs rightward from slot 2 toward slot 5's column.
			for (int i = 1; i < ((int[]) data[1])[20]; i++) {
				drawFrame(
						data,
						g,
						(w >> 1)
								+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
								- ((((int[]) data[1])[10]) * (((int[]) data[1])[20]))
								+ ((((int[]) data[1])[10]) * i),
						(centreY - (((int[]) data[1])[13])
								- (((int[]) data[1])[15]) + (((int[]) data[1])[11])),
						6, highlighted);
			}

			drawSelectable(
					data,
					g,
					(w >> 1)
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[20])),
					(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[15])),
					(((int[][]) data[10])[2][2] != 0));

			// draw piece
			drawPiece(
					data,
					g,
					(w >> 1)
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[20])),
					(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[15])),
					((int[][]) data[10])[2][1], ((int[][]) data[10])[2][0],
					false);

		}

		// Slot 3 sits data[1][21] steps right of slot 5's column.
		if (((int[][]) data[10])[3][1] > 0) {
			// draw highlight
			if (((int[]) data[1])[4] == 3) {
				drawHighlight(
						data,
						g,
						((w >> 1)
								+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17])) + ((((int[]) data[1])[10]) * (((int[]) data[1])[21]))),
						(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[15])));
			}

			boolean highlighted = false;
			if (((boolean[]) data[0])[1] && ((int[]) data[1])[4] == 3) {
				highlighted = true;
			}

			// Slot 3 uses frame 3 and runs its frames leftward.
			drawFrame(
					data,
					g,
					(w >> 1)
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[21])),
					(centreY - (((int[]) data[1])[13])
							- (((int[]) data[1])[15]) + (((int[]) data[1])[11])),
					3, highlighted);

			for (int i = 1; i < ((int[]) data[1])[21]; i++) {
				drawFrame(
						data,
						g,
						(w >> 1)
								+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
								+ ((((int[]) data[1])[10]) * (((int[]) data[1])[21]))
								- ((((int[]) data[1])[10]) * i),
						(centreY - (((int[]) data[1])[13])
								- (((int[]) data[1])[15]) + (((int[]) data[1])[11])),
						6, highlighted);
			}

			drawSelectable(
					data,
					g,
					(w >> 1)
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[21])),
					(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[15])),
					(((int[][]) data[10])[3][2] != 0));

			// draw piece
			drawPiece(
					data,
					g,
					(w >> 1)
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
							+ ((((int[]) data[1])[10]) * (((int[]) data[1])[21])),
					(centreY - (((int[]) data[1])[13]) - (((int[]) data[1])[15])),
					((int[][]) data[10])[3][1], ((int[][]) data[10])[3][0],
					false);

		}

		// Slot 4's piece and junction frames are tinted when either child, slot 0 or 1, is the
		// selection and the flag is set.
		if (((int[][]) data[10])[4][1] > 0) {
			boolean highlighted = false;
			if (((boolean[]) data[0])[1]
					&& (((int[]) data[1])[4] == 0 || ((int[]) data[1])[4] == 1)) {
				highlighted = true;
			}

			// The junction at slot 4's column is drawn only if a child is present: frame 0 two
			// rows below the child height, then one frame a row up.
			if (((int[][]) data[10])[0][1] > 0 || ((int[][]) data[10])[1][1] > 0) {
				drawFrame(
						data,
						g,
						(w >> 1)
								- ((((int[]) data[1])[10]) * (((int[]) data[1])[16])),
						(centreY - (((int[]) data[1])[13])
								- (((int[]) data[1])[14]) + (((int[]) data[1])[11] << 1)),
						0, highlighted);

				// Frame 2 is drawn when both children are present, frame 5 when only slot 0 is,
				// and frame 4 when only slot 1 is.
				if (((int[][]) data[10])[0][1] > 0
						&& ((int[][]) data[10])[1][1] > 0) {
					drawFrame(
							data,
							g,
							(w >> 1)
									- ((((int[]) data[1])[10]) * (((int[]) data[1])[16])),
							(centreY - (((int[]) data[1])[13])
									- (((int[]) data[1])[14]) + (((int[]) data[1])[11])),
							2, highlighted);
				} else if (((int[][]) data[10])[0][1] > 0) {
					drawFrame(
							data,
							g,
							(w >> 1)
									- ((((int[]) data[1])[10]) * (((int[]) data[1])[16])),
							(centreY - (((int[]) data[1])[13])
									- (((int[]) data[1])[14]) + (((int[]) data[1])[11])),
							5, highlighted);
				} else {
					drawFrame(
							data,
							g,
							(w >> 1)
									- ((((int[]) data[1])[10]) * (((int[]) data[1])[16])),
							(centreY - (((int[]) data[1])[13])
									- (((int[]) data[1])[14]) + (((int[]) data[1])[11])),
							4, highlighted);
				}
			}

			// draw highlights
			if (((int[]) data[1])[4] == 4) {
				// Slots 4 and 5 sit at centreY - data[1][13], without the child's extra height.
				drawHighlight(
						data,
						g,
						(w >> 1)
								- ((((int[]) data[1])[10]) * (((int[]) data[1])[16])),
						centreY - (((int[]) data[1])[13]));
			}

			// The tint is reset here, so slot 4's own connector toward slot 6 is tinted only when
			// slot 4 itself is selected.
			highlighted = false;
			if (((boolean[]) data[0])[1] && ((int[]) data[1])[4] == 4)
				highlighted = true;

			// The connector starts with frame 7 one row below slot 4, and the loop then steps
			// right toward the centre column.
			drawFrame(
					data,
					g,
					(w >> 1)
							- ((((int[]) data[1])[10]) * (((int[]) data[1])[16])),
					(centreY - (((int[]) data[1])[13]) + (((int[]) data[1])[11])),
					7, highlighted);
			// With 16 = 3 and a step of 10, the frames land at x = 100 and 110, and the centre
			// column 120 is left to slot 6's junction.
			for (int i = 1; i < ((int[]) data[1])[16]; i++) {
				drawFrame(
						data,
						g,
						(w >> 1) - ((((int[]) data[1])[10]) * (((int[]) data[1])[16]))
								+ ((((int[]) data[1])[10]) * i),
						(centreY - (((int[]) data[1])[13]) + (((int[]) data[1])[11])),
						6, highlighted);
			}

			// The final argument to drawPiece is the child-selected test, not slot 4's own
			// selection.
			drawSelectable(data, g,
					(w >> 1) - ((((int[]) data[1])[10]) * (((int[]) data[1])[16])),
					centreY - (((int[]) data[1])[13]),
					(((int[][]) data[10])[4][2] != 0));

			// draw piece
			drawPiece(
					data,
					g,
					(w >> 1) - ((((int[]) data[1])[10]) * (((int[]) data[1])[16])),
					(centreY - (((int[]) data[1])[13])), ((int[][]) data[10])[4][1],
					((int[][]) data[10])[4][0],
					((boolean[]) data[0])[1]
							&& (((int[]) data[1])[4] == 0 || ((int[]) data[1])[4] == 1));

		}

		// Slot 5 mirrors slot 4 on the right side, with slots 2 and 3 as its children.
		if (((int[][]) data[10])[5][1] > 0) {
			boolean highlighted = false;
			if (((boolean[]) data[0])[1]
					&& (((int[]) data[1])[4] == 2 || ((int[]) data[1])[4] == 3))
				highlighted = true;

			// Frame 5 is chosen when only slot 2 is present and frame 4 when only slot 3 is,
			// matching the left-then-right order used for slot 4.
			if (((int[][]) data[10])[2][1] > 0 || ((int[][]) data[10])[3][1] > 0) {
				drawFrame(
						data,
						g,
						(w >> 1)
								+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17])),
						(centreY - (((int[]) data[1])[13])
								- (((int[]) data[1])[15]) + (((int[]) data[1])[11] << 1)),
						0, highlighted);

				if (((int[][]) data[10])[2][1] > 0
						&& ((int[][]) data[10])[3][1] > 0) {
					drawFrame(
							data,
							g,
							(w >> 1)
									+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17])),
							(centreY - (((int[]) data[1])[13])
									- (((int[]) data[1])[15]) + (((int[]) data[1])[11])),
							2, highlighted);
				} else if (((int[][]) data[10])[2][1] > 0) {
					drawFrame(
							data,
							g,
							(w >> 1)
									+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17])),
							(centreY - (((int[]) data[1])[13])
									- (((int[]) data[1])[15]) + (((int[]) data[1])[11])),
							5, highlighted);
				} else {
					drawFrame(
							data,
							g,
							(w >> 1)
									+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17])),
							(centreY - (((int[]) data[1])[13])
									- (((int[]) data[1])[15]) + (((int[]) data[1])[11])),
							4, highlighted);
				}
			}

			// draw highlights
			if (((int[]) data[1])[4] == 5) {
				drawHighlight(
						data,
						g,
						(w >> 1)
								+ ((((int[]) data[1])[10]) * (((int[]) data[1])[17])),
						centreY - (((int[]) data[1])[13]));
			}

			highlighted = false;
			if (((boolean[]) data[0])[1] && ((int[]) data[1])[4] == 5)
				highlighted = true;

			// Slot 5's connector starts with frame 3 and runs left toward the centre column.
			drawFrame(
					data,
					g,
					(w >> 1) + ((((int[]) data[1])[10]) * (((int[]) data[1])[17])),
					(centreY - (((int[]) data[1])[13]) + (((int[]) data[1])[11])),
					3, highlighted);
			// Each i moves one data[1][10] step left of slot 5's column.
			for (int i = 1; i < ((int[]) data[1])[17]; i++) {
				drawFrame(
						data,
						g,
						(w >> 1) + ((((int[]) data[1])[10]) * (((int[]) data[1])[17]))
								- ((((int[]) data[1])[10]) * i),
						(centreY - (((int[]) data[1])[13]) + (((int[]) data[1])[11])),
						6, highlighted);
			}

			drawSelectable(data, g,
					(w >> 1) + ((((int[]) data[1])[10]) * (((int[]) data[1])[17])),
					centreY - (((int[]) data[1])[13]),
					(((int[][]) data[10])[5][2] != 0));

			// draw piece
			drawPiece(
					data,
					g,
					(w >> 1) + ((((int[]) data[1])[10]) * (((int[]) data[1])[17])),
					(centreY - (((int[]) data[1])[13])), ((int[][]) data[10])[5][1],
					((int[][]) data[10])[5][0],
					((boolean[]) data[0])[1]
							&& (((int[]) data[1])[4] == 2 || ((int[]) data[1])[4] == 3));
		}

		// Slot 6 is tinted when slot 4 or slot 5 is selected. Its own highlight uses selection
		// value 6.
		if (((int[][]) data[10])[6][1] > 0) {
			boolean highlighted = false;
			if (((boolean[]) data[0])[1]
					&& (((int[]) data[1])[4] == 4 || ((int[]) data[1])[4] == 5))
				highlighted = true;

			// Unlike slots 4 and 5, frame 0 here is drawn without first checking that a child slot
			// is occupied.
			drawFrame(data, g, (w >> 1), 
					(centreY - (((int[]) data[1])[13]) + (((int[]) data[1])[11] << 1)),
					0, highlighted);

			// When neither slot 4 nor slot 5 is occupied, the else branch still draws frame 4.
			if (((int[][]) data[10])[4][1] > 0
					&& ((int[][]) data[10])[5][1] > 0) {
				drawFrame(data, g, (w >> 1), 
						(centreY - (((int[]) data[1])[13]) + (((int[]) data[1])[11])),
						2, highlighted);
			} else if (((int[][]) data[10])[4][1] > 0) {
				drawFrame(data, g, (w >> 1), 
						(centreY - (((int[]) data[1])[13]) + (((int[]) data[1])[11])),
						5, highlighted);
			} else {
				drawFrame(data, g, (w >> 1), 
						(centreY - (((int[]) data[1])[13]) + (((int[]) data[1])[11])),
						4, highlighted);
			}

			// draw highlights
			if (((int[]) data[1])[4] == 6) {
				// Slot 6 is drawn exactly at the panel centre.
				drawHighlight(data, g, (w >> 1), centreY);
			}

			// After the pieces, data[1][5] is divided by 1000 and drawn three steps right of
			// centre. Integer division truncates, so 12345 shows as 12.
			drawSelectable(data, g, (w >> 1), centreY,
					(((int[][]) data[10])[6][2] != 0));

			// draw piece
			drawPiece(data, g, (w >> 1), (centreY), ((int[][]) data[10])[6][1],
					((int[][]) data[10])[6][0],
					((boolean[]) data[0])[1]
							&& (((int[]) data[1])[4] == 4 || ((int[]) data[1])[4] == 5));

		}

		// draw number
		drawNumber(data, g, (((int[]) data[1])[5]) / 1000, (w >> 1)
				+ ((((int[]) data[1])[10]) * 3), centreY, 1);

	}

	/**
	 * GameUtil.refresh runs on every call, before the state code in data[1][0] is checked.
	 */
	public static final void updateState(Object[] data) {
		GameUtil.refresh();

		// State codes 1 and 3 both play sound 9 with argument 0. Nothing follows the switch, so
		// the return and the break end the method the same way, and other codes play nothing.
		switch (((int[]) data[1])[0]) {
		case 1: {
			GameUtil.playSound(9, 0);
			return;
		}
		case 3: {
			GameUtil.playSound(9, 0);
			break;
		}
		default:
			break;
		}

	}

	/**
	 * Only sets flag data[0][0]. Flag data[0][1], which paintPanel reads for tinting, is left
	 * unchanged.
	 */
	public static final void markDirty2(Object[] data) {
		((boolean[]) data[0])[0] = true;
	}

	/**
	 * Resets the sprites in data[2] to data[7] and both entries of data[8]. Each slot must hold a
	 * sprite, or the cast or call fails.
	 */
	public static final void releaseAll(Object[] data) {
		((Sprite) data[2]).reset();
		((Sprite) data[3]).reset();
		((Sprite) data[4]).reset();
		// The count of 2 matches the two frame sprites that drawFrame picks between.
		for (int i = 0; i < 2; i++) {
			((Sprite[]) data[8])[i].reset();
		}

		((Sprite) data[5]).reset();
		((Sprite) data[6]).reset();
		((Sprite) data[7]).reset();

	}

}
