/*
 * Keeps a six-row by four-column score table, derives per-row averages, levels and part unlocks
 * from it, and draws a layered character whose look follows those levels. A mood state selects a
 * step table per layer. update advances each layer's cell through its steps and falls back to idle
 * or happy once every layer is done, while paint places layers on anchors of the base layer's
 * cell. loadCells must have loaded each layer's current-level cells, and loadSprites the view
 * sprites, before update, paint or renderFace run. A raised score is applied gradually:
 * updateScore records the target, then advanceFill and advanceFlash step the stored score toward
 * it, recomputing averages on every call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/// Draws the animated character and its parts, tracks per-area scores and unlocks parts by score.
public final class Animator {

	// [state][layer][step] = {startTime, cellIndex, repeatCount}
	// startTime: -1 = the step starts as soon as the previous one is done
	// state: 0=HAPPY, 1=SAD, 2=IDLE, 3=EXITED, 4=SURPRISED_ARMS,
	//        5=SURPRISED_LEGS, 6=SURPRISED_EYES, 7=SURPRISED_EARS,
	//        8=SURPRISED_BODY, 9=SURPRISED_MOUTH
	private static final int[][][][] transitions = {

		// ---- State 0: HAPPY ----
		{
			{{-1, 0, 1}},
			{{-1, 0, 1}},
			{{-1, 0, 1}},
			{{-1, 0, 1}},
			{{-1, 0, 1}},
			{{-1, 0, 1}}
		},
		// ---- State 1: SAD ----
		{
			{{-1, 0, 1}},
			{{-1, 1, 1}},
			{{-1, 1, 1}},
			{{-1, 0, 1}},
			{{-1, 1, 1}},
			{{-1, 1, 1}}
		},
		// ---- State 2: IDLE ----
		{
			{{-1, 0, 1000}},
			{{-1, 3, 1000}},
			{{-1, 3, 1000}},
			{{-1, 0, 1000}},
			{{-1, 3, 1000}},
			{{-1, 3, 1000}}
		},
		// ---- State 3: EXITED ----
		{
			{{-1, 0, 1}},
			{{-1, 4, 1}},
			{{-1, 0, 1}},
			{{-1, 0, 1}},
			{{-1, 4, 1}},
			{{-1, 4, 1}}
		},
		// ---- State 4: SURPRISED_ARMS ----
		{
			{{-1, 0, 1}},
			{{-1, 2, 1}},
			{{-1, 2, 1}},
			{{-1, 0, 1}},
			{{-1, 2, 1}},
			{{-1, 2, 1}}
		},
		// ---- State 5: SURPRISED_LEGS ----
		{
			{{-1, 0, 1}},
			{{-1, 5, 1}},
			{{-1, 4, 1}},
			{{-1, 0, 1}},
			{{-1, 5, 1}},
			{{-1, 2, 1}}
		},
		// ---- State 6: SURPRISED_EYES ----
		{
			{{-1, 0, 1}},
			{{-1, 6, 1}},
			{{-1, 4, 1}},
			{{-1, 0, 1}},
			{{-1, 5, 1}},
			{{-1, 2, 1}}
		},
		// ---- State 7: SURPRISED_EARS ----
		{
			{{-1, 0, 1}},
			{{-1, 7, 1}},
			{{-1, 4, 1}},
			{{-1, 0, 1}},
			{{-1, 5, 1}},
			{{-1, 5, 1}}
		},
		// ---- State 8: SURPRISED_BODY ----
		{
			{{-1, 0, 1}},
			{{-1, 8, 1}},
			{{-1, 4, 1}},
			{{-1, 0, 1}},
			{{-1, 5, 1}},
			{{-1, 2, 1}}
		},
		// ---- State 9: SURPRISED_MOUTH ----
		{
			{{-1, 0, 1}},
			{{-1, 8, 1}},
			{{-1, 4, 1}},
			{{-1, 0, 1}},
			{{-1, 6, 1}},
			{{-1, 2, 1}}
		}
	};

	// Cell sprite ids: [layer][level][cell]
	private static final int[][][] cellIds = {
		{
			{0x150005},
			{0x160003, 0x150006},
			{0x18000B, 0x1A0007},
			{0x0E0005, 0x18000C},
			{0x130005, 0x190002},
		},
		{
			{0x190006, 0x0F0001, 0x150003, 0x190003, 0x190006, 0x0F0000, 0x15000B, 0x18000F, 0x170004},
			{0x190006, 0x0F0001, 0x150003, 0x190003, 0x190006, 0x0F0000, 0x15000B, 0x18000F, 0x170004},
			{0x1A0006, 0x0F0004, 0x190007, 0x0F0006, 0x1A0006, 0x150000, 0x14000B, 0x1A0000, 0x160008},
			{0x14000C, 0x120002, 0x15000A, 0x100002, 0x14000C, 0x160000, 0x110009, 0x14000F, 0x180000},
			{0x18000A, 0x110000, 0x1A0001, 0x130000, 0x160009, 0x1A0004, 0x110005, 0x100000, 0x170002},
		},
		{
			new int[0],
			{0x140000, 0x13000A, 0x120006, 0x170005, 0x110008},
			{0x130009, 0x13000C, 0x160001, 0x150008, 0x190009},
			{0x180008, 0x150009, 0x120000, 0x0E0000, 0x150002},
			{0x100001, 0x180005, 0x130008, 0x160002, 0x0E000E},
		},
		{
			{0x180009},
			{0x1A0008},
			{0x150001},
			{0x140010},
			{0x150007},
		},
		{
			new int[0],
			{0x130004, 0x120004, 0x0F0002, 0x130002, 0x130004, 0x140011, 0x140011},
			{0x0F0005, 0x0E0001, 0x170007, 0x1A0002, 0x0F0005, 0x140004, 0x140004},
			{0x11000B, 0x0E0008, 0x180006, 0x0E0002, 0x11000B, 0x170000, 0x170000},
			{0x160005, 0x140008, 0x0E0009, 0x13000B, 0x180002, 0x180010, 0x120005},
		},
		{
			new int[0],
			{0x14000E, 0x14000E, 0x14000E, 0x14000E, 0x14000E, 0x14000E},
			{0x0E000A, 0x0E000A, 0x0E000A, 0x0E000A, 0x0E000A, 0x0E000A},
			{0x170001, 0x170003, 0x190000, 0x0F0003, 0x170001, 0x140006},
			{0x140003, 0x140009, 0x180004, 0x0F0008, 0x19000A, 0x11000A},
		},
	};

	// Resource sprite arrays
	private SpriteAnimation[][][] cells;    // [layer][level][cell]

	// State machine
	private int state;
	/**
	 * Time accumulated since the current mood began; compared with each step's start time to
	 * decide whether a later step may begin.
	 */
	private int time;
	/**
	 * Per layer, the index of the current step in transitions[state][layer].
	 */
	private int[] frameIndex = new int[6];
	/**
	 * Per layer, how many times the current step's cell has played to its end; the step ends once
	 * this reaches the step's repeat count.
	 */
	private int[] frameTicks = new int[6];

	// Scoring
	private int[][] scores = new int[6][4];
	/**
	 * Per row, the mean of its four scores after each is capped at 200000.
	 */
	private int[] averages = new int[6];
	/**
	 * Per row, the index of the highest score threshold the row's average has reached; it selects
	 * which level of cellIds each layer draws.
	 */
	private int[] levels = new int[6];
	/**
	 * Mean of the six row averages; compared against the stage scores to unlock parts.
	 */
	private int overallAverage;

	// View sprites
	private SpriteAnimation background;
	/**
	 * Twenty-four part overlays, four per row, so part index = row * 4 + column.
	 */
	private SpriteAnimation[] parts;
	private SpriteAnimation gauge;
	private SpriteAnimation marker;
	public boolean[][] unlocked = new boolean[6][4];
	/**
	 * Marks only the parts that switched from locked to unlocked during the latest refreshUnlocks
	 * call.
	 */
	private boolean[][] newlyUnlocked = new boolean[6][4];

	// Score fill animation state
	private int targetValue;
	/**
	 * Score the filling cell held before updateScore; advanceFill interpolates from it to
	 * targetValue.
	 */
	private int startValue;
	/**
	 * Row and column of the cell being filled, kept after the fill for getRow and getCol.
	 */
	private int row;
	private int col;
	/**
	 * Fill progress from 0 to 2000; reaching 2000 ends the fill.
	 */
	private int progress;
	/**
	 * Number of levels the filling row will gain once the fill completes.
	 */
	private int delta;
	/**
	 * Ticks elapsed in the blink phase run by advanceFlash.
	 */
	private int flashTicks;
	private boolean newUnlock;
	/**
	 * Once set by unlockAll it stays true and forces every part unlocked on every later refresh.
	 */
	private boolean allUnlocked;

	/**
	 * Mood last shown in tab mode; -1 means none, so the next tab render starts without a slide.
	 */
	public int lastMood;
	private int prevMood;
	/**
	 * Counts down from 400 after a mood change; renderFace slides the face from the previous
	 * mood's position in proportion to it.
	 */
	private int fadeTimer;
	/**
	 * Once this falls below zero, every update call triggers an effect picked by the current
	 * state.
	 */
	private int effectCooldown;

	/**
	 * refreshUnlocks runs while all scores are zero, so parts start unlocked only where the stage
	 * score is zero or below.
	 */
	public Animator() {
		refreshUnlocks();
		setMood(0);
	}

	/**
	 * Example: a row scoring 250000, 100000, 0 and 0 counts the first as 200000, so its average is
	 * 300000 / 4 = 75000. Integer division truncates both the row means and the overall mean.
	 */
	private void updateAverages() {
		int sum = 0;
		for (int r = 0; r < scores.length; r++) {
			int total = 0;
			for (int c = 0; c < scores[r].length; c++) {
				total += Math.min(200000, scores[r][c]);
			}
			averages[r] = total / scores[r].length;
			sum += averages[r];
		}
		overallAverage = sum / averages.length;

		// levels[g] ends at the last l before the first threshold the average fails, because the
		// loop stops at that failure; a row whose average fails the first threshold keeps its
		// previous level.
		for (int g = 0; g < averages.length; g++) {
			for (int l = 0; l < Difficulty.scoreThresholds[g].length && averages[g] >= Difficulty.scoreThresholds[g][l]; l++) {
				levels[g] = l;
			}
		}
	}

	/**
	 * Starts a score fill when value * 1000 beats the stored score for the key's row and column;
	 * otherwise it only plays a sound. The keycode must appear in both this switch and rowForCode,
	 * or the row or column is -1 and indexing throws.
	 */
	public final void updateScore(int keycode, int value) {
		int keyRow = rowForCode(keycode);
		int keyCol = -1;
		// Each of the 24 codes here also appears in rowForCode, so each one names one cell of the
		// 6-by-4 table.
		switch (keycode) {
			case 62:
			case 63:
			case 64:
			case 66:
			case 71:
			case 77:
				keyCol = 0;
				break;
			case 65:
			case 68:
			case 82:
			case 83:
			case 90:
			case 91:
				keyCol = 3;
				break;
			case 67:
			case 70:
			case 73:
			case 74:
			case 75:
			case 76:
				keyCol = 1;
				break;
			case 69:
			case 72:
			case 78:
			case 79:
			case 80:
			case 81:
				keyCol = 2;
				break;
		}

		// Cleared first so that isTransitioning and getDelta report no fill when the new value
		// does not beat the old one.
		targetValue = 0;
		delta = 0;
		row = keyRow;
		col = keyCol;
		newUnlock = false;

		// Example: value 120 gives 120000, which starts a fill only if the cell holds less.
		int target = value * 1000;
		if (target > scores[keyRow][keyCol]) {
			targetValue = target;
			startValue = scores[keyRow][keyCol];
			progress = 0;
			flashTicks = 0;
			// The target is written briefly to learn how many levels the row would gain, then the
			// old score is restored so advanceFill can animate upward from it.
			int oldLevel = levels[row];
			scores[row][col] = targetValue;
			updateAverages();
			delta = levels[row] - oldLevel;
			scores[row][col] = startValue;
			updateAverages();
			AppCanvas.playMusic(393219, 1);
		} else {
			AppCanvas.playMusic(393218, 1);
		}
	}

	/**
	 * Creates the background, the 24 parts, the gauge and the marker on the first call; later
	 * calls do nothing while background is set.
	 */
	public final void loadSprites() {
		if (background == null) {
			background = new SpriteAnimation(ImageCache.createSprite(589894, false), true);

			int[] partIds = {
				720911, 589826, 786465, 524337, 655386, 786437,
				655417, 589884, 655400, 589880, 589885, 655398,
				589874, 589866, 655420, 524335, 589837, 589889,
				786438, 786497, 589830, 655405, 786473, 589827
			};
			parts = new SpriteAnimation[partIds.length];
			for (int i = 0; i < partIds.length; i++) {
				parts[i] = new SpriteAnimation(ImageCache.createSprite(partIds[i], false), false);
			}

			gauge = new SpriteAnimation(ImageCache.createSprite(720900, false), false);
			marker = new SpriteAnimation(ImageCache.createSprite(720924, false), false);
		}
	}

	/**
	 * Keeps only the current level's cells of each layer. With highlightRowInProgress, the filling
	 * row also keeps the levels it will pass through: level 1 with delta 2 keeps levels 1, 2 and
	 * 3. Every other level is released and set to null, so a later call rebuilds it.
	 */
	public final void loadCells(boolean highlightRowInProgress, boolean paused) {
		if (cells == null) {
			cells = new SpriteAnimation[cellIds.length][][];
		}

		for (int r = 0; r < cellIds.length; r++) {
			if (cells[r] == null) {
				cells[r] = new SpriteAnimation[cellIds[r].length][];
			}

			for (int l = 0; l < cellIds[r].length; l++) {
				boolean keepLoaded = l == levels[r];
				if (highlightRowInProgress && r == row && l > levels[r] && l <= levels[r] + delta) {
					keepLoaded = true;
				}

				if (!keepLoaded) {
					if (cells[r][l] != null) {
						for (int c = 0; c < cellIds[r][l].length; c++) {
							cells[r][l][c].release();
						}
						cells[r][l] = null;
					}
					continue;
				}

				if (cells[r][l] == null) {
					cells[r][l] = new SpriteAnimation[cellIds[r][l].length];
					for (int c = 0; c < cellIds[r][l].length; c++) {
						cells[r][l][c] = new SpriteAnimation(ImageCache.createSprite(cellIds[r][l][c], paused), false);
					}
				}
			}
		}
	}

	/**
	 * While a surprised state (4 to 9) is playing, requests are logged and then ignored, so the
	 * surprise runs to its end; update sets state to -1 first when it must leave one.
	 */
	public final void setMood(int newState) {
		switch (newState) {
			case 0:
				System.out.println("HAPPY");
				break;
			case 1:
				System.out.println("SAD");
				break;
			case 2:
				System.out.println("IDLE");
				break;
			case 3:
				System.out.println("EXITED");
				break;
			case 4:
				System.out.println("SURPRISED ARMS");
				break;
			case 5:
				System.out.println("SURPRISED LEGS");
				break;
			case 6:
				System.out.println("SURPRISED EYES");
				break;
			case 7:
				System.out.println("SURPRISED EARS");
				break;
			case 8:
				System.out.println("SURPRISED BODY");
				break;
			case 9:
				System.out.println("SURPRISED MOUTH");
				break;
		}

		if (state == 4 || state == 8 || state == 7 || state == 6 || state == 5 || state == 9) {
			return;
		}

		state = newState;
		time = 0;
		for (int i = 0; i < frameIndex.length; i++) {
			frameIndex[i] = 0;
		}
		for (int i = 0; i < frameTicks.length; i++) {
			frameTicks[i] = 0;
		}
		// cells may still be null before loadCells, as in the constructor, so the cell reset is
		// skipped then.
		for (int layer = 0; layer < (cells != null ? cells.length : 0); layer++) {
			int level = levels[layer];
			for (int cell = 0; cell < cells[layer][level].length; cell++) {
				cells[layer][level][cell].setFrameIndex(0);
			}
		}
	}

	/**
	 * Each layer plays its current step's cell. When the cell ends, the repeat count goes up and
	 * the cell restarts until the count is met. The next step then begins if its start time is -1
	 * or has already passed.
	 */
	public final void update(int dt, boolean paused) {
		time += dt;
		boolean allDone = true;
		int[][][] currentState = transitions[state];

		for (int layer = 0; layer < currentState.length; layer++) {
			// Layers with no steps, or with no cells at their level, are skipped and count as
			// done.
			if (currentState[layer].length <= 0) continue;

			SpriteAnimation[] layerCells = cells[layer][levels[layer]];
			if (layerCells.length <= 0) continue;

			// Column 1 of a step is the cell index within this layer's current level.
			SpriteAnimation current = layerCells[currentState[layer][frameIndex[layer]][1]];
			current.advance(dt);
			if (current.isFinished()) {
				frameTicks[layer]++;
				if (frameTicks[layer] >= currentState[layer][frameIndex[layer]][2]) {
					if (frameIndex[layer] < currentState[layer].length - 1) {
						int nextTime = currentState[layer][frameIndex[layer] + 1][0];
						if (nextTime == -1 || time >= nextTime) {
							frameIndex[layer]++;
							layerCells[currentState[layer][frameIndex[layer]][1]].setFrameIndex(0);
							frameTicks[layer] = 0;
						}
						// A layer that still has later steps counts as not done, even while it
						// waits for the next step's start time.
						allDone = false;
					}
				} else {
					current.setFrameIndex(0);
				}
			} else {
				allDone = false;
			}
		}

		// HAPPY, SAD and IDLE hand over to IDLE; a surprised state first sets state to -1 so that
		// setMood's guard lets HAPPY through.
		if (allDone) {
			if (state == 0 || state == 1 || state == 2) {
				setMood(2);
			} else {
				state = -1;
				setMood(0);
			}
		}

		// The early returns only skip the default effect, so at most one effect fires per call.
		effectCooldown -= dt;
		if (effectCooldown < 0) {
			if (state == 1) {
				Effects.trigger(2);
				return;
			}
			if (state == 2) {
				Effects.trigger(5);
				return;
			}
			Effects.trigger(3);
		}
	}

	/**
	 * Layer 0 is drawn at the given offset and the other layers at anchor points of layer 0's
	 * current cell, in layer order, so later layers cover earlier ones.
	 */
	public final void paint(Graphics g, int offsetX, int offsetY) {
		int[][][] currentState = transitions[state];

		for (int q = 0; q < currentState.length; q++) {
			if (!(currentState[q].length <= 0)) {
				SpriteAnimation[] animationFrames = cells[q][levels[q]];
				if (animationFrames.length > 0) {
					SpriteAnimation cell = animationFrames[currentState[q][frameIndex[q]][1]];

					// Layer 0 uses cell 1 while layer 1 is still at level 0
					if (q == 0 && levels[0] > 0 && levels[1] < 1) {
						cell = animationFrames[1];
					}

					// Looked up for every layer, which needs layer 0 to have cells at its current
					// level.
					SpriteAnimation base = cells[0][levels[0]][currentState[0][frameIndex[0]][1]];

					// Layer-specific attachment points on the base cell
					if (q == 1) {
						// Layer 1 uses the two anchors only when both it and layer 0 are above
						// level 0; otherwise it uses the single anchor 10.
						if (levels[q] >= 1 && levels[0] != 0) {
							int tailIdx = 11;

							// Drawn twice, at anchors 11 and 12
							cell.draw(g, offsetX + base.findPartById(tailIdx  ).x, offsetY + base.findPartById(tailIdx ).y);
							cell.draw(g, offsetX + base.findPartById(tailIdx+1).x, offsetY + base.findPartById(tailIdx+1).y);
						} else {
							int tailIdx = 10;
							cell.draw(g, offsetX + base.findPartById(tailIdx).x, offsetY + base.findPartById(tailIdx).y);
						}
					} else if (q == 4) {
						cell.draw(g, offsetX + base.findPartById(20).x, offsetY + base.findPartById(20).y);
					} else if (q == 5) {
						cell.draw(g, offsetX + base.findPartById(0).x, offsetY + base.findPartById(0).y);
					} else if (q == 2) {
						cell.draw(g, offsetX + base.findPartById(30).x, offsetY + base.findPartById(30).y);
					} else if (q == 3) {
						cell.draw(g, offsetX + base.findPartById(40).x, offsetY + base.findPartById(40).y);
					} else {
						cell.draw(g, offsetX, offsetY);
					}
				}
			}
			// Layers after 1 are not drawn while layer 0 is at level 0
			if (levels[0] == 0 && q == 1) break;
		}
	}

	/**
	 * Counts the slide timer down, stopping at zero, then advances the character.
	 */
	public final void tick(int dt) {
		fadeTimer -= dt;
		if (fadeTimer < 0) {
			fadeTimer = 0;
		}
		update(dt, true);
	}

	/**
	 * tabIndex 6 is tab mode, where the list selection picks the mood and selection 6 shows the
	 * gauge view centred on screen; any other tabIndex is used directly as the mood.
	 */
	public final void render(Graphics g, MenuList menu, int tabIndex) {
		boolean tabsEnabled = false;
		boolean drawGauge = false;
		int selected = menu.selectedIndex;
		int mood = tabIndex;

		if (tabIndex == 6) {
			if (selected == 6) {
				drawGauge = true;
				mood = 6;
			} else {
				mood = selected;
			}
			tabsEnabled = true;
		}

		// A change of mood starts a 400-tick slide from the old mood's spot; the first tab render
		// after lastMood is -1 jumps straight to the new spot.
		if (tabsEnabled) {
			if (lastMood == -1) {
				fadeTimer = 0;
			} else if (mood != lastMood) {
				prevMood = lastMood;
				fadeTimer = 400;
			}
			lastMood = mood;
		}

		renderFace(g, mood, selected, tabsEnabled, drawGauge);
	}

	/**
	 * Positions the face so that background anchor mood lands on the gauge point, or on the screen
	 * centre for mood 6 in tab mode. For example, a screen width of 240 gives gaugeX = 240 * 13 /
	 * 20 = 156.
	 */
	public final void renderFace(Graphics g, int mood, int selectedPart, boolean tabsEnabled, boolean drawGauge) {
		int screenWidth = AppCanvas.getScreenWidth();
		int softKeyTop = AppCanvas.getSoftKeyTop();
		int gaugeWeight = 7;
		int gaugeX = (screenWidth * 13) / 20;
		int gaugeY = (background.getBoundsHeight() * gaugeWeight) / 16;
		int centerX = screenWidth >> 1;
		int centerY = softKeyTop >> 1;
		int faceX = gaugeX;
		int faceY = gaugeY;

		if (tabsEnabled && mood == 6) {
			faceX = centerX;
			faceY = centerY;
		}

		int drawX = faceX - background.findPartById(mood).x;
		int drawY = faceY - background.findPartById(mood).y;
		if (tabsEnabled && fadeTimer > 0) {
			int prevFaceX = gaugeX;
			int prevFaceY = gaugeY;
			if (prevMood == 6) {
				prevFaceX = centerX;
				prevFaceY = centerY;
			}
			int prevDrawX = prevFaceX - background.findPartById(prevMood).x;
			int prevDrawY = prevFaceY - background.findPartById(prevMood).y;
			// Example: prevDrawX 100, drawX 40 and fadeTimer 200 give 40 + 60 * 200 / 400 = 70,
			// halfway between the two spots.
			drawX += (prevDrawX - drawX) * fadeTimer / 400;
			drawY += (prevDrawY - drawY) * fadeTimer / 400;
		}

		// The character is painted at anchor 6 before the background is drawn, so the background
		// draws over it.
		paint(g, drawX + background.findPartById(6).x, drawY + background.findPartById(6).y);
		background.draw(g, drawX, drawY);

		// Part frames: 0 for other rows or the gauge view, 1 or 4 in tab mode depending on unlock,
		// 5 when locked outside tab mode, and 2 for unselected unlocked parts. The selected
		// unlocked part keeps its previous frame here and is redrawn below.
		for (int part = 0; part < parts.length; part++) {
			int groupIdx = part / 4;
			int partIdx = part % 4;

			if (drawGauge || groupIdx != mood) {
				parts[part].setFrameIndex(0);
			} else {
				if (tabsEnabled) {
					if (unlocked[mood][partIdx]) {
						parts[part].setFrameIndex(1);
					} else {
						parts[part].setFrameIndex(4);
					}
				} else if (!unlocked[mood][partIdx]) {
					parts[part].setFrameIndex(5);
				} else if (selectedPart != partIdx) {
					parts[part].setFrameIndex(2);
				}
			}

			parts[part].draw(g, drawX, drawY);
		}

		if (!drawGauge) {
			if (tabsEnabled) {
				// The gauge waits for the slide to finish. Between thresholds its frame is
				// frameCount times the share of the step reached: thresholds 0 and 50000, average
				// 25000 and 10 frames give frame 5. At the last level it shows the final frame.
				if (fadeTimer == 0) {
					int level = levels[mood];
					if (level >= Difficulty.scoreThresholds[mood].length - 1) {
						gauge.setFrameIndex(gauge.getFrameCount() - 1);
					} else {
						int range = Difficulty.scoreThresholds[mood][level + 1] - Difficulty.scoreThresholds[mood][level];
						int gaugeFrame = gauge.getFrameCount() * (averages[mood] - Difficulty.scoreThresholds[mood][level]) / range;
						gauge.setFrameIndex(gaugeFrame);
					}
					gauge.draw(g, gaugeX, gaugeY);
				}
			} else {
				// Uses the same row * 4 + column index as the loop above.
				int index = (mood << 2) + selectedPart;
				if (unlocked[mood][selectedPart]) {
					parts[index].setFrameIndex(3);
				} else {
					parts[index].setFrameIndex(6);
				}
				parts[index].draw(g, drawX, drawY);

				if (unlocked[mood][selectedPart]) {
					// The frame scales the cell score against 200000: with 5 frames, a score of
					// 100000 gives 4 * 100000 / 200000 = 2, and larger scores stop at the last
					// frame.
					int frame = Math.min(marker.getFrameCount() - 1, (marker.getFrameCount() - 1) * scores[mood][selectedPart] / 200000);
					marker.setFrameIndex(frame);
					marker.draw(
						g,
						drawX - parts[index].getOffsetX() + (parts[index].getBoundsWidth() >> 1),
						drawY - parts[index].getOffsetY() + (parts[index].getBoundsHeight() >> 1)
					);
				}
			}
		}
	}

	/**
	 * Writes the 24 scores row by row; load reads them in the same order, so the two methods must
	 * change together.
	 */
	public final void save(DataOutputStream out) throws IOException {
		for (int r = 0; r < scores.length; r++) {
			for (int c = 0; c < scores[r].length; c++) {
				out.writeInt(scores[r][c]);
			}
		}
	}

	public final void load(DataInputStream in) throws IOException {
		for (int r = 0; r < scores.length; r++) {
			for (int c = 0; c < scores[r].length; c++) {
				scores[r][c] = in.readInt();
			}
		}
		// Levels and unlocks are derived data, so they are rebuilt from the loaded scores.
		updateAverages();
		refreshUnlocks();
	}

	/**
	 * Maps a code to a score row from 0 to 5; code 20 gives 6 and unknown codes give -1.
	 */
	public static int rowForCode(int keycode) {
		switch (keycode) {
			case 14:
			case 67:
			case 68:
			case 69:
			case 77:
				return 0;
			case 15:
			case 62:
			case 65:
			case 70:
			case 72:
				return 1;
			case 16:
			case 63:
			case 74:
			case 80:
			case 91:
				return 5;
			case 17:
			case 66:
			case 73:
			case 79:
			case 83:
				return 3;
			case 18:
			case 71:
			case 76:
			case 78:
			case 82:
				return 2;
			case 19:
			case 64:
			case 75:
			case 81:
			case 90:
				return 4;
			case 20:
				return 6;
			default:
				return -1;
		}
	}

	/**
	 * Zeroes every score and rederives averages, levels and unlocks; if allUnlocked is set, it
	 * still forces every part open.
	 */
	public final void reset() {
		for (int r = 0; r < scores.length; r++) {
			for (int c = 0; c < scores[r].length; c++) {
				scores[r][c] = 0;
			}
		}
		updateAverages();
		refreshUnlocks();
	}

	public final int getOverallAverage() {
		return overallAverage;
	}

	/**
	 * True from a successful updateScore until the next updateScore call that fails to raise the
	 * score, since targetValue is assigned only there.
	 */
	public final boolean isTransitioning() {
		return targetValue > 0;
	}

	public final int getDelta() {
		return delta;
	}

	public final boolean isNewUnlock() {
		return newUnlock;
	}

	/**
	 * Moves the filling cell linearly to its target over 2000 ticks and returns true once done,
	 * after refreshing unlocks. Example: start 50000, target 150000 and progress 500 give 50000 +
	 * 100000 * 500 / 2000 = 75000.
	 */
	public final boolean advanceFill(int ticks) {
		progress += ticks;
		if (progress > 2000) {
			progress = 2000;
		}
		scores[row][col] = startValue + ((targetValue - startValue) * progress) / 2000;
		updateAverages();
		if (progress == 2000) {
			refreshUnlocks();
			return true;
		}
		return false;
	}

	/**
	 * Jumps to the end; the next advanceFill call then writes the target and returns true.
	 */
	public final void completeFill() {
		progress = 2000;
	}

	/**
	 * For the first 2000 ticks the cell blinks, showing the old score during the first 200 ticks
	 * of each 400. After that it holds the target, and the method returns true from 3000 ticks on.
	 */
	public final boolean advanceFlash(int ticks) {
		flashTicks += ticks;
		if (flashTicks < 2000 && (flashTicks % 400) < 200) {
			scores[row][col] = startValue;
		} else {
			scores[row][col] = targetValue;
		}
		updateAverages();
		if (flashTicks >= 3000) {
			return true;
		}
		return false;
	}

	/**
	 * Makes the next advanceFlash call write the target and return true.
	 */
	public final void completeFlash() {
		flashTicks = 3000;
	}

	/**
	 * A part opens once overallAverage reaches its stage score and closes again if the average
	 * falls below it. newlyUnlocked and newUnlock record only locked-to-open changes made in this
	 * call, before allUnlocked forces every part open.
	 */
	private void refreshUnlocks() {
		newUnlock = false;
		for (int r = 0; r < unlocked.length; r++) {
			for (int c = 0; c < unlocked[r].length; c++) {
				newlyUnlocked[r][c] = false;
				if (overallAverage >= Difficulty.stageScores[r][c]) {
					if (!unlocked[r][c]) {
						unlocked[r][c] = true;
						newlyUnlocked[r][c] = true;
						newUnlock = true;
					}
				} else {
					unlocked[r][c] = false;
				}
			}
		}
		if (allUnlocked) {
			for (int r = 0; r < unlocked.length; r++) {
				for (int c = 0; c < unlocked[r].length; c++) {
					unlocked[r][c] = true;
				}
			}
		}
	}

	/**
	 * Returns the live array, so its contents change on the next refresh.
	 */
	public final boolean[][] getNewlyUnlocked() {
		return newlyUnlocked;
	}

	public final int getRow() {
		return row;
	}

	public final int getCol() {
		return col;
	}

	public final void unlockAll() {
		allUnlocked = true;
		refreshUnlocks();
	}

	/**
	 * Adds 40000 to the selected column of the key's row until the score reaches 200000; the next
	 * call then resets it to 0, cycling 0, 40000 through 200000, then 0. A selection of 4 or more
	 * changes nothing, and unlocks are not refreshed here.
	 */
	public final void boostScore(int keycode, MenuList menu) {
		int keyRow = rowForCode(keycode);
		int keyCol = menu.selectedIndex;
		if (keyCol < 4) {
			if (scores[keyRow][keyCol] < 200000) {
				scores[keyRow][keyCol] += 40000;
			} else {
				scores[keyRow][keyCol] = 0;
			}
			updateAverages();
		}
	}

	/**
	 * Returns the live array rather than a copy.
	 */
	public final int[] getLevels() {
		return levels;
	}
}
