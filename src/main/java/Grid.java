/*
 * Runs a board game in which the player presses cells to raise their values. A cell that passes 5
 * bursts into four shots, which travel up, down, left and right and raise the first non-empty cell
 * they reach, and a cleared board leads to a larger one. setState moves between the phases 0
 * (intro dialog), 1 (play), 2 (bursts resolving), 3 (cleared) and 4 (score submitted), and tick
 * runs each phase's logic frame by frame. paint draws from the same fields. Short animations are
 * pooled in cellPool and tilePool and referenced by index from cellIndex and tileIndex, where -1
 * means none, so load must run before tick or paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Grid {
	
	GameCanvas2 platform;
	int state;
	public int num;
	boolean dirty;
	/**
	 * Cell values in row-major order, with the current width as stride, so only the first
	 * width*height entries are read. 0 is empty, 1 to 5 are drawn, and a value above 5 marks a
	 * cell that bursts on the next state 2 tick.
	 */
	int[] cellKinds = new int[81];
	/**
	 * Moving shots, each an int[] {direction, x, y}. Direction 0 moves up, 1 right, 2 down and 3
	 * left; x and y use 1000 units per column and 765 units per row.
	 */
	Vector effects = new Vector();
	int cursorX;
	int cursorY;
	SpriteAnimation[] rowSprites;
	SpriteAnimation cursorSprite;
	SpriteAnimation[] colSprites;
	SpriteAnimation[] pieceSprites;
	SpriteAnimation cellSprite;
	Vector cellPool = new Vector();
	/**
	 * Up to five concurrent press animations per cell, each an index into cellPool or -1.
	 */
	int[][][] cellIndex = new int[9][9][5];
	SpriteAnimation cellFactory;
	Vector tilePool = new Vector();
	/**
	 * At most one burst animation per cell, an index into tilePool or -1.
	 */
	int[][] tileIndex = new int[9][9];
	int width;
	int height;
	/**
	 * Counts clears, so that every second clear grows the board.
	 */
	private int animTick;
	/**
	 * Runs from 0 to 100 and shifts the cell value weights from timeBonuses toward penalties.
	 */
	private int difficulty;
	
	public Grid(GameCanvas2 main) {
		this.platform = main;
		// Marks every animation slot free, which is how placeTile and tick read -1.
		for (int y = 0; y < this.cellIndex.length; y++) {
			for (int x = 0; x < this.cellIndex[y].length; x++) {
				for (int k = 0; k < this.cellIndex[y][x].length; k++) {
					this.cellIndex[y][x][k] = -1;
				}
				this.tileIndex[y][x] = -1;
			}
		}
	}
	
	public final void load() {
		// A row sprite per cell value 0 to 5. Column sprites carry a burst up (0) and down (1),
		// piece sprites left (0) and right (1).
		this.rowSprites = new SpriteAnimation[6];
		this.rowSprites[0] = new SpriteAnimation(ImageCache.createSprite(65675, false), true);
		this.rowSprites[1] = new SpriteAnimation(ImageCache.createSprite(65578, false), true);
		this.rowSprites[2] = new SpriteAnimation(ImageCache.createSprite(65748, false), true);
		this.rowSprites[3] = new SpriteAnimation(ImageCache.createSprite(65706, false), true);
		this.rowSprites[4] = new SpriteAnimation(ImageCache.createSprite(65718, false), true);
		this.rowSprites[5] = new SpriteAnimation(ImageCache.createSprite(65581, false), true);
		this.cursorSprite = new SpriteAnimation(ImageCache.createSprite(65664, false), true);
		this.colSprites = new SpriteAnimation[2];
		this.colSprites[0] = new SpriteAnimation(ImageCache.createSprite(65781, false), true);
		this.colSprites[1] = new SpriteAnimation(ImageCache.createSprite(65655, false), true);
		this.pieceSprites = new SpriteAnimation[2];
		this.pieceSprites[0] = new SpriteAnimation(ImageCache.createSprite(65677, false), true);
		this.pieceSprites[1] = new SpriteAnimation(ImageCache.createSprite(65703, false), true);
		this.cellSprite = new SpriteAnimation(ImageCache.createSprite(65776, false), false);
		this.cellFactory = new SpriteAnimation(ImageCache.createSprite(65600, false), false);
	}
	
	/**
	 * Enters a phase and applies its one-off effects, then clears pending input and refreshes the
	 * soft keys through render.
	 */
	public final void setState(int newState) {
		int prev = this.state;
		this.state = newState;
		switch (this.state) {
		case 0:
			this.platform.showDialog(21, AppCanvas.readString(65543), AppCanvas.readString(196614));
			// State 0 resets a run: a 30 s limit, score 0, a 5 by 5 board and difficulty 0.
			this.platform.setTimeLimit(30000);
			num = 0;
			width = 5;
			height = 5;
			animTick = 0;
			difficulty = 0;
			break;

		case 1:
			// Coming back from bursts (state 2) keeps the board; coming from state 0 or 3 deals a
			// new one.
			if (prev != 2) {
				for (int i = 0; i < this.cellKinds.length; i++) {
					// Each cell rolls 0 to 99 and subtracts weights, each interpolated from
					// timeBonuses[j] toward penalties[j] by the difficulty percent. For example,
					// 20 and 40 at difficulty 50 give 30. The first kind that takes the roll below
					// 0 wins. If the roll is at or past the sum of the weights, the cell keeps its
					// previous value.
					int target = GameCanvas2.randomInt(100);
					for (int j = 0; j < Difficulty.timeBonuses.length; j++) {
						int probability = Difficulty.timeBonuses[j] + ((Difficulty.penalties[j] - Difficulty.timeBonuses[j]) * this.difficulty / 100);
						target -= probability;
						if (target < 0) {
							this.cellKinds[i] = j;
							break;
						}
					}
				}
				// The cursor starts at the centre, for example column 2, row 2 on a 5 by 5 board.
				this.cursorX = this.width >> 1;
				this.cursorY = this.height >> 1;
				for (int y = 0; y < this.cellIndex.length; y++) {
					for (int x = 0; x < this.cellIndex[y].length; x++) {
						for (int k = 0; k < this.cellIndex[y][x].length; k++) {
							this.cellIndex[y][x][k] = -1;
						}
					}
				}
				for (int y = 0; y < this.tileIndex.length; y++) {
					for (int x = 0; x < this.tileIndex[y].length; x++) {
						this.tileIndex[y][x] = -1;
					}
				}
			}
			break;
		case 3:
			// A clear scores 15 and adds 10 s. Every second clear adds a row while height is below
			// width, otherwise a column, up to 9 by 9. From 5 by 5, the second clear makes the
			// board 6 wide and the fourth makes it 6 high.
			num += 15;
			this.platform.addTime(10000);
			this.animTick++;
			if (this.animTick >= 2) {
				this.animTick = 0;
				if (this.height < this.width && this.height < 9) {
					this.height++;
				} else if (this.width < 9) {
					this.width++;
				}
			}
			// The difficulty reaches its cap of 100 after 20 clears.
			this.difficulty += 5;
			this.difficulty = Math.min(100, this.difficulty);
			break;
		case 4:
			this.platform.submitScore(num);
			break;
		}
		this.platform.clearInput();
		render();
	}
	
	/**
	 * Starts a press animation in the first free slot of cell (x, y). It rewinds a finished pooled
	 * sprite or appends a copy of cellSprite, and adds nothing when all five slots are busy.
	 */
	private void placeTile(int x, int y) {
		for (int i = 0; i < this.cellIndex[y][x].length; i++) {
			if (this.cellIndex[y][x][i] < 0) {
				boolean reused = false;
				for (int k = 0; k < this.cellPool.size(); k++) {
					SpriteAnimation tile = (SpriteAnimation) this.cellPool.elementAt(k);
					if (tile.isFinished()) {
						tile.setFrameIndex(0);
						this.cellIndex[y][x][i] = k;
						reused = true;
						break;
					}
				}
				if (!reused) {
					this.cellIndex[y][x][i] = this.cellPool.size();
					this.cellPool.addElement(this.cellSprite.copy());
				}
				return;
			}
		}
	}
	
	/**
	 * Advances everything by delta. Returns 2 when a start request arrives in state 4, which ends
	 * the game, and 0 otherwise.
	 */
	public final int tick(int delta) {
		// requestStart sets dirty; it starts play from the intro, or ends the game once the score
		// has been submitted.
		if (this.dirty) {
			this.dirty = false;
			if (this.state == 0) {
				setState(1);
			} else if (this.state == 4) {
				return 2;
			}
		}
		for (int i = 0; i < this.rowSprites.length; i++) {
			this.rowSprites[i].advance(delta);
		}
		for (int i = 0; i < this.colSprites.length; i++) {
			this.colSprites[i].advance(delta);
		}
		// A finished animation frees its slot in the same step that finds it finished, so
		// placeTile and state 2 can reuse the pooled sprite.
		for (int y = 0; y < this.cellIndex.length; y++) {
			for (int x = 0; x < this.cellIndex[y].length; x++) {
				for (int i = 0; i < this.cellIndex[y][x].length; i++) {
					if (this.cellIndex[y][x][i] >= 0) {
						SpriteAnimation tile = (SpriteAnimation) this.cellPool.elementAt(this.cellIndex[y][x][i]);
						tile.advance(delta);
						if (tile.isFinished()) {
							this.cellIndex[y][x][i] = -1;
						}
					}
				}
			}
		}
		for (int y = 0; y < this.tileIndex.length; y++) {
			for (int x = 0; x < this.tileIndex[y].length; x++) {
				if (this.tileIndex[y][x] >= 0) {
					SpriteAnimation tile = (SpriteAnimation) this.tilePool.elementAt(this.tileIndex[y][x]);
					tile.advance(delta);
					if (tile.isFinished()) {
						this.tileIndex[y][x] = -1;
					}
				}
			}
		}
		if (this.state == 1) {
			// Timer result 3 ends the game, 0 or 1 allows input, and any other result skips input
			// for this tick.
			int f = this.platform.updateTimer(delta);
			if (f == 3) {
				setState(4);
			} else if (f == 0 || f == 1) {
				if (this.platform.cheatRequested) {
					this.platform.cheatRequested = false;
					// The cheat sets every non-empty cell to 6, so state 2 bursts them all.
					for (int y = 0; y < this.height; y++) {
						for (int x = 0; x < this.width; x++) {
							if (this.cellKinds[(y * this.width) + x] > 0) {
								this.cellKinds[(y * this.width) + x] = 6;
							}
						}
					}
					setState(2);
				}
				// Only one action per tick. A press (soft key 0 or input bit 16) on a non-empty
				// cell comes first; otherwise bits 4, 8, 1 and 2 step the cursor, kept inside the
				// board.
				if ((this.platform.lastKey == 0 || (this.platform.keyState & 16) != 0) && this.cellKinds[(this.cursorY * this.width) + this.cursorX] > 0) {
					this.cellKinds[(this.cursorY * this.width) + this.cursorX] = this.cellKinds[(this.cursorY * this.width) + this.cursorX] + 1;
					placeTile(this.cursorX, this.cursorY);
					// Each press costs 1 s. A press that takes a cell from 5 to 6 starts the
					// bursts.
					this.platform.removeTime(1000);
					if (this.cellKinds[(this.cursorY * this.width) + this.cursorX] > 5) {
						setState(2);
					}
				} else if ((this.platform.keyState & 4) != 0 && this.cursorY > 0) {
					this.cursorY--;
				} else if ((this.platform.keyState & 8) != 0 && this.cursorY < this.height - 1) {
					this.cursorY++;
				} else if ((this.platform.keyState & 1) != 0 && this.cursorX > 0) {
					this.cursorX--;
				} else if ((this.platform.keyState & 2) != 0 && this.cursorX < this.width - 1) {
					this.cursorX++;
				}
				this.platform.clearInput();
				this.cursorSprite.advance(delta);
			}
		} else if (this.state == 2) {
			// Each cell above 5 is emptied and fires four shots from its own position. It also
			// gets a burst animation, from a finished tilePool sprite or a new copy of
			// cellFactory.
			for (int y = 0; y < this.height; y++) {
				for (int x = 0; x < this.width; x++) {
					if (this.cellKinds[(y * this.width) + x] > 5) {
						this.cellKinds[(y * this.width) + x] = 0;
						this.effects.addElement(new int[] { 0, x * 1000, y * 765 });
						this.effects.addElement(new int[] { 2, x * 1000, y * 765 });
						this.effects.addElement(new int[] { 3, x * 1000, y * 765 });
						this.effects.addElement(new int[] { 1, x * 1000, y * 765 });
						boolean reused = false;
						for (int k = 0; k < this.tilePool.size(); k++) {
							SpriteAnimation tile = (SpriteAnimation) this.tilePool.elementAt(k);
							if (tile.isFinished()) {
								tile.setFrameIndex(0);
								this.tileIndex[y][x] = k;
								reused = true;
								break;
							}
						}
						if (!reused) {
							this.tileIndex[y][x] = this.tilePool.size();
							this.tilePool.addElement(this.cellFactory.copy());
						}
					}
				}
			}
			for (int i = 0; i < this.effects.size(); i++) {
				int[] e = (int[]) this.effects.elementAt(i);
				switch (e[0]) {
				case 0:
					// Shots move 5 units per unit of delta, so a delta of 200 covers one column
					// (1000 units).
					e[2] = e[2] - (delta * 5);
					break;
				case 1:
					e[1] = e[1] + (delta * 5);
					break;
				case 2:
					e[2] = e[2] + (delta * 5);
					break;
				case 3:
					e[1] = e[1] - (delta * 5);
					break;
				}
				// Rounds to the nearest cell, adding half a cell (500 of 1000, 382 of 765). For
				// example, x 1499 maps to column 1 and x 1500 to column 2.
				int x = (e[1] + 500) / 1000;
				int y = (e[2] + 382) / 765;
				// Empty cells let a shot pass, and its own cell was just emptied, so it flies on.
				// Any non-empty cell, even one already above 5, is raised and consumes the shot.
				if (x >= 0 && x < this.width && y >= 0 && y < this.height && this.cellKinds[(y * this.width) + x] > 0) {
					this.cellKinds[(y * this.width) + x] = this.cellKinds[(y * this.width) + x] + 1;
					this.effects.removeElementAt(i);
					i--;
					placeTile(x, y);
				}
				// Drops shots once they are more than one cell outside the board.
				if (x < -1 || x > this.width + 1 || y < -1 || y > this.height + 1) {
					this.effects.removeElementAt(i);
					i--;
				}
			}
			// This runs only when no shots remain. Any cell still above 5 keeps state 2, so the
			// next tick bursts it. Otherwise an empty board counts as cleared (state 3) and any
			// other board returns to play.
			if (this.effects.size() == 0) {
				boolean bubblePhase = true;
				boolean allEmpty = true;
				for (int j = 0; j < this.height; j++) {
					for (int k = 0; k < this.width; k++) {
						if (this.cellKinds[(j * this.width) + k] > 0) {
							allEmpty = false;
							if (this.cellKinds[(j * this.width) + k] > 5) {
								bubblePhase = false;
								break;
							}
						}
					}
				}
				if (bubblePhase) {
					if (allEmpty) {
						setState(3);
					} else {
						setState(1);
					}
				}
			}
		} else if (this.state == 3) {
			// State 3 lasts one tick; returning to state 1 deals the larger board.
			setState(1);
		}
		return 0;
	}
	
	/**
	 * Draws the gradient, then the board centred in the play area. Each cell shows its value
	 * sprite, plus the cursor during play and its press and burst animations. Shots are drawn
	 * last, scaled from board units to pixels.
	 */
	public final void paint(Graphics g) {
		int screenWidth = AppCanvas.getScreenWidth();
		MenuList.fillGradient(g, 0, 0, screenWidth, AppCanvas.getSoftKeyTop(), 12314591, 15989992, 2);
		if (this.state == 0) {
			return;
		}
		// A row is 765 units high for 1000 across, as the bursts in tick count them.
		int cellWidth = this.rowSprites[0].getBoundsWidth();
		// For example, cells 40 px wide are 30 px high.
		int cellHeight = cellWidth * 765 / 1000;
		// Centres the board; the same is done vertically inside the play area.
		int left = (screenWidth - this.width * cellWidth) >> 1;
		int top = this.platform.getPlayAreaTop() + ((this.platform.getPlayAreaBottom() - this.platform.getPlayAreaTop() - this.height * cellHeight) >> 1);
		for (int y = 0; y < this.height; y++) {
			for (int x = 0; x < this.width; x++) {
				// A cell raised past 5 shows as 5 until it bursts.
				int value = Math.min(this.cellKinds[(y * this.width) + x], this.rowSprites.length - 1);
				this.rowSprites[value].draw(g, left + x * cellWidth, top + y * cellHeight);
				if (this.state == 1 && x == this.cursorX && y == this.cursorY) {
					this.cursorSprite.draw(g, left + x * cellWidth, top + y * cellHeight);
				}
				for (int i = 0; i < this.cellIndex[y][x].length; i++) {
					if (this.cellIndex[y][x][i] >= 0) {
						((SpriteAnimation) this.cellPool.elementAt(this.cellIndex[y][x][i])).draw(g, left + x * cellWidth, top + y * cellHeight);
					}
				}
				if (this.tileIndex[y][x] >= 0) {
					((SpriteAnimation) this.tilePool.elementAt(this.tileIndex[y][x])).draw(g, left + x * cellWidth, top + y * cellHeight);
				}
			}
		}
		for (int i = 0; i < this.effects.size(); i++) {
			int[] e = (int[]) this.effects.elementAt(i);
			SpriteAnimation shot;
			switch (e[0]) {
			case 0:
				shot = this.colSprites[0];
				break;
			case 1:
				shot = this.pieceSprites[1];
				break;
			case 2:
				shot = this.colSprites[1];
				break;
			default:
				shot = this.pieceSprites[0];
				break;
			}
			// With 40 by 30 px cells, a shot at (1500, 765) is drawn 60 px right of left and 30 px
			// below top.
			shot.draw(g, left + e[1] * cellWidth / 1000, top + e[2] * cellHeight / 765);
		}
	}
	
	/**
	 * State 1 falls through into state 2, so play shows soft keys 0 and 9 and bursts show only 9.
	 * Other states show none.
	 */
	public final void render() {
		AppCanvas.resetSoftKeys();
		switch (this.state) {
		case 1:
			AppCanvas.setSoftKey(0, 0);
		case 2:
			AppCanvas.setSoftKey(9, 0);
			break;
		}
	}
	
	public final void requestStart() {
		this.dirty = true;
	}
	
	/**
	 * Returns 3 during play and 0 otherwise.
	 */
	public final int getInputFlags() {
		return this.state == 1 ? 3 : 0;
	}
	
	/**
	 * Releases every sprite load created and every pooled copy, then empties both pools.
	 */
	public final void release() {
		for (int i = 0; i < this.pieceSprites.length; i++) {
			this.pieceSprites[i].release();
		}
		for (int i = 0; i < this.rowSprites.length; i++) {
			this.rowSprites[i].release();
		}
		for (int i = 0; i < this.colSprites.length; i++) {
			this.colSprites[i].release();
		}
		for (int i = 0; i < this.cellPool.size(); i++) {
			((SpriteAnimation) this.cellPool.elementAt(i)).release();
		}
		for (int i = 0; i < this.tilePool.size(); i++) {
			((SpriteAnimation) this.tilePool.elementAt(i)).release();
		}
		this.cellPool.removeAllElements();
		this.tilePool.removeAllElements();
		this.cursorSprite.release();
		this.cellSprite.release();
		this.cellFactory.release();
	}
}
