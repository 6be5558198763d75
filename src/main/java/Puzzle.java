/*
 * Runs a path puzzle on a column of slots, five lanes wide. Each slot holds a piece that shifts a
 * path by 0 to 2 columns, and sometimes a second piece. A dealt board is shuffled, and the player
 * swaps whole slots until a path runs from slot 0 through every slot in play. trySwap both moves
 * slots and checks the path. update handles input and lighting per frame, and paint draws the same
 * state. When the solve animation (state 3) ends, advance raises score, time, level and the chance
 * of second pieces before setState deals the next board.
 */
import javax.microedition.lcdui.Graphics;

public final class Puzzle {
	/**
	 * Starting percent chance that a slot gets a second piece.
	 */
	static final int STARTBONUS = 0;
	
	/**
	 * Piece kinds 1 to 5; directionOffset gives each kind's column shift.
	 */
	static final int NW = 1;
	static final int W = 2;
	static final int NE = 3;
	static final int NWW = 4;
	static final int NEE = 5;
	
	int state;
	public int num;
	
	GameCanvas2 platform;
	boolean dirty;
	/**
	 * Per slot and lane: [0] is the piece kind (-1 when there is no second piece) and [1] is its
	 * starting column, 0 to 4. After a deal, lane 0 always holds a piece.
	 */
	int[][][] slots = new int[30][2][2];
	/**
	 * Each piece's plain, picked and lit sprites, copied from pieceTypes.
	 */
	SpriteAnimation[][][] slotSprites = new SpriteAnimation[30][2][3];
	int level; // Number of slots in play.
	private int tickCount;
	private int bonus;
	int cursor;
	/**
	 * The column where the path enters slot 0, shown by the start marker; targetPos is where it
	 * leaves the last slot.
	 */
	int startPos;
	/**
	 * During state 2, the column the lit path has reached; stepCount is the slot being lit.
	 */
	int moveDone;
	int stepCount;
	int targetPos;
	boolean won;
	SpriteAnimation[][] pieceTypes;
	SpriteAnimation startMarker;
	SpriteAnimation cursorMarker;
	SpriteAnimation targetMarker;
	SpriteAnimation resultSprite;
	/**
	 * The first picked slot, valid while hasMoved is true.
	 */
	int spare;
	boolean hasMoved;
	int spare2;
	
	public Puzzle(GameCanvas2 main) {
		this.platform = main;
	}
	
	/**
	 * Kind 0 is the empty lane drawn under every row; each kind has a plain, a picked and a lit
	 * sprite.
	 */
	public final void load() {
		this.pieceTypes = new SpriteAnimation[6][3];
		for (int kind = 0; kind < 6; kind++) {
			for (int look = 0; look < 3; look++) {
				this.pieceTypes[kind][look] = new SpriteAnimation(ImageCache.createSprite(917648 + kind * 3 + look, false), false);
			}
		}
		this.startMarker = new SpriteAnimation(ImageCache.createSprite(917666, false), false);
		this.cursorMarker = new SpriteAnimation(ImageCache.createSprite(917667, false), true);
		this.targetMarker = new SpriteAnimation(ImageCache.createSprite(917668, false), false);
		this.resultSprite = new SpriteAnimation(ImageCache.createSprite(917669, false), false);
	}
	
	public final void setState(int i) {
		state = i;
		switch (this.state) {
		case 0:
			platform.showDialog(9, AppCanvas.readString(65544), AppCanvas.readString(196614));
			platform.setTimeLimit(60000);
			// A run starts with 4 slots, 60 s and no second pieces.
			this.level = 4;
			this.tickCount = 0;
			this.bonus = STARTBONUS;
			num = 0;
			break;

		case 1:
			this.startMarker.setFrameIndex(0);
			this.cursorMarker.setFrameIndex(0);
			this.targetMarker.setFrameIndex(0);
			this.resultSprite.setFrameIndex(0);
			this.hasMoved = false;
			boolean isValid = false;
			// Regenerate while the shuffle leaves the board already solved.
			do {
				// Clearing lane 1 removes every second piece left from the previous board.
				for (int ch = 0; ch < this.slots.length; ch++) {
					this.slots[ch][1][0] = -1;
					this.slots[ch][1][1] = -1;
				}
				this.cursor = 0;
				this.won = false;
				// Lane 0 pieces are laid as one connected path, each starting where the previous
				// one ends. A kind is redrawn until its end stays within columns 0 to 4.
				int pos = GameCanvas2.randomInt(5);
				for (int ch = 0; ch < this.slots.length; ch++) {
					this.slots[ch][0][1] = pos;
					int nextPos;
					for (nextPos = -1; nextPos < 0 || nextPos > 4; nextPos = pos + directionOffset(this.slots[ch][0][0])) {
						this.slots[ch][0][0] = 1 + GameCanvas2.randomInt(this.pieceTypes.length - 1);
					}
					for (int i2 = 0; i2 < 3; i2++) {
						this.slotSprites[ch][0][i2] = this.pieceTypes[this.slots[ch][0][0]][i2].copy();
					}
					if (GameCanvas2.randomInt(100) < this.bonus) {
						// A second piece goes on the wider free side of the first piece (ties at
						// random). startA and endA are the leftmost and rightmost columns the
						// first piece covers.
						int type = this.slots[ch][0][0];
						int startA = 0;
						int endA = 0;
						if (type == W || type == NWW) {
							startA = pos + directionOffset(type);
							endA = pos;
						} else {
							startA = pos;
							endA = pos + directionOffset(type);
						}
						int left = startA;
						int right = 4 - endA;
						boolean leftFirst = false;
						if (left > right || (left == right && GameCanvas2.randomInt(2) == 0)) {
							leftFirst = true;
						}
						int span = leftFirst ? left : right;
						// Kinds that shift 2 need three free columns and kinds that shift 1 need
						// two, so span limits the kind; for example, span 2 allows kinds 1 to 3.
						int txLen = 1;
						if (span >= 3) {
							txLen += GameCanvas2.randomInt(5);
						} else if (span == 2) {
							txLen += GameCanvas2.randomInt(3);
						}
						int minStart = 1;
						if (txLen == 4 || txLen == 5) {
							minStart = 3;
						} else if (txLen == 2 || txLen == 3) {
							minStart = 2;
						}
						// pad is the second piece's leftmost column, moved past endA on the right
						// side. Kinds 2 and 4 start at their right end, so pad gains 1 or 2. For
						// example, a kind 3 piece at column 3 leaves a left span of 3, and kind 4
						// gets pad 0 + 2 = 2, covering columns 2 down to 0.
						int pad = GameCanvas2.randomInt(span - minStart + 1);
						// The right-hand span begins after the piece's end.
						if (!leftFirst) {
							pad += endA + 1;
						}
						if (txLen == 2) {
							pad++;
						} else if (txLen == 4) {
							pad += 2;
						}
						this.slots[ch][1][0] = txLen;
						this.slots[ch][1][1] = pad;
						for (int i3 = 0; i3 < 3; i3++) {
							this.slotSprites[ch][1][i3] = this.pieceTypes[this.slots[ch][1][0]][i3].copy();
						}
					}
					pos = nextPos;
				}
				// From attempt 21 on, counting from 0, the loop stops at the first broken path; a
				// board still solved after 30 attempts is dealt again. The last call also leaves
				// startPos and targetPos set for the markers.
				for (int attempt = 0; attempt < 30; attempt++) {
					isValid = trySwap(GameCanvas2.randomInt(this.level), GameCanvas2.randomInt(this.level), false);
					if (attempt > 20 && !isValid) {
						break;
					}
				}
			} while (isValid);
			
			break;
		case 2:
			// Lighting starts at the path's entry column, with slot 0 and the cursor at the top.
			this.moveDone = this.startPos;
			this.stepCount = 0;
			this.cursor = 0;
			break;
		case 4:
			platform.submitScore(num);
			break;
		}
		platform.clearInput();
		render();
	}
	
	/**
	 * Swaps both lanes of slots a and b, sprites included, and never undoes the swap. It then
	 * follows the path from each piece of slot 0, lane 0 first: every later slot must have a piece
	 * starting where the path arrives, with lane 0 checked before lane 1. On success it sets
	 * startPos and targetPos, moves to state 2 if execute is set, and returns true.
	 */
	final boolean trySwap(int a, int b, boolean execute) {
		boolean success = false;
		for (int i = 0; i < 2; i++) {
			int kind = this.slots[a][i][0];
			int pos = this.slots[a][i][1];
			this.slots[a][i][0] = this.slots[b][i][0];
			this.slots[a][i][1] = this.slots[b][i][1];
			this.slots[b][i][0] = kind;
			this.slots[b][i][1] = pos;
			for (int t = 0; t < 3; t++) {
				SpriteAnimation temp = this.slotSprites[a][i][t];
				this.slotSprites[a][i][t] = this.slotSprites[b][i][t];
				this.slotSprites[b][i][t] = temp;
			}
		}
		for (int lane = 0; lane < 2; lane++) {
			if (this.slots[0][lane][0] != -1) {
				success = true;
				int curr = this.startPos = this.slots[0][lane][1];
				int next = curr + directionOffset(this.slots[0][lane][0]);
				for (int j = 1; j < this.level; j++) {
					if (next == this.slots[j][0][1]) {
						next += directionOffset(this.slots[j][0][0]);
					} else if (this.slots[j][1][0] == -1 || next != this.slots[j][1][1]) {
						success = false;
						break;
					} else {
						next += directionOffset(this.slots[j][1][0]);
					}
				}
				if (success) {
					this.targetPos = next;
					if (execute) {
						setState(2);
					}
					return success;
				}
				// On failure, the markers show the start of one of slot 0's pieces and the end of
				// one of the last slot's pieces. Each picks the lane 1 piece half the time when
				// there is one.
				this.startPos = this.slots[0][0][1];
				if (this.slots[0][1][0] != -1 && GameCanvas2.randomInt(2) == 0) {
					this.startPos = this.slots[0][1][1];
				}
				this.targetPos = this.slots[this.level - 1][0][1] + directionOffset(this.slots[this.level - 1][0][0]);
				if (this.slots[this.level - 1][1][0] != -1 && GameCanvas2.randomInt(2) == 0) {
					this.targetPos = this.slots[this.level - 1][1][1] + directionOffset(this.slots[this.level - 1][1][0]);
				}
			}
		}
		return success;
	}
	
	/**
	 * For example, kind 4 from column 3 ends at column 1; any other value shifts by 0.
	 */
	static int directionOffset(int direction) {
		switch (direction) {
		case NW:
			return 0;
		case W:
			return -1;
		case NE:
			return 1;
		case NWW:
			return -2;
		case NEE:
			return 2;
		}
		return 0;
	}
	
	/**
	 * Each solve gives 5 points and 20 s. Every second solve adds a slot, up to 30, and the
	 * second-piece chance rises 10 points per solve, up to 90.
	 */
	final void advance() {
		this.num += 5;
		this.platform.addTime(20000);
		this.tickCount++;
		if (this.tickCount >= 2) {
			this.tickCount = 0;
			if (this.level < 30) {
				this.level++;
			}
		}
		this.bonus += 10;
		if (this.bonus > 90) {
			this.bonus = 90;
		}
	}
	
	/**
	 * State 1 falls through, so play shows soft keys 0 and 9 and states 2 and 3 show only 9.
	 */
	public final void render() {
		AppCanvas.resetSoftKeys();
		switch (state) {
		case 1:
			AppCanvas.setSoftKey(0, 0);
		case 2:
		case 3:
			AppCanvas.setSoftKey(9, 0);
			break;
		}
	}

	/**
	 * The lane (0 or 1) of the slot's pieces that starts at pos, lane 0 first, or -1.
	 */
	private int pathLane(int slot, int pos) {
		if (this.slots[slot][0][1] == pos) {
			return 0;
		}
		if (this.slots[slot][1][0] != -1 && this.slots[slot][1][1] == pos) {
			return 1;
		}
		return -1;
	}
	
	/**
	 * State 1: up and down move the cursor over the slots in play, fire or soft key 0 picks a slot
	 * and a second pick swaps it with the first; a swap that closes the chain starts state 2, which
	 * lights the chain slot by slot. State 3 plays the solved animation and deals a longer chain.
	 */
	public final int update(int delta) {
		if (this.dirty) {
			this.dirty = false;
			if (this.state == 0) {
				setState(1);
			} else if (this.state == 4) {
				return 2;
			}
		}
		
		if (this.state == 1) {
			this.startMarker.advance(delta);
			this.cursorMarker.advance(delta);
			this.targetMarker.advance(delta);
			// Timer result 3 ends the game; any result other than 0, 1 and 3 skips input.
			int result = this.platform.updateTimer(delta);
			if (result == 3) {
				setState(4);
			} else if (result == 0 || result == 1) {
				if (this.platform.cheatRequested) {
					this.platform.cheatRequested = false;
					// The cheat skips straight to the solve animation.
					setState(3);
				} else if ((this.platform.keyState & 4) != 0) {
					if (this.cursor > 0) {
						this.cursor--;
					}
				} else if ((this.platform.keyState & 8) != 0) {
					if (this.cursor < this.level - 1) {
						this.cursor++;
					}
				} else if (this.platform.lastKey == 0 || (this.platform.keyState & 16) != 0) {
					// The first press picks the cursor slot. A second press on another slot swaps
					// the two; on the same slot it only drops the pick.
					if (!this.hasMoved) {
						this.hasMoved = true;
						this.spare = this.cursor;
					} else {
						this.hasMoved = false;
						if (this.spare != this.cursor) {
							// A swap that leaves the path broken stays in place, so the board can
							// be rearranged step by step.
							trySwap(this.spare, this.cursor, true);
						}
					}
				}
				this.platform.clearInput();
			}
		} else if (this.state == 2) {
			// The lit sprite of the chain piece in the current slot plays once; then the chain
			// moves on to the next slot.
			SpriteAnimation lit = this.slotSprites[this.stepCount][pathLane(this.stepCount, this.moveDone)][2];
			lit.advance(delta);
			if (lit.isFinished()) {
				this.moveDone += directionOffset(this.slots[this.stepCount][pathLane(this.stepCount, this.moveDone)][0]);
				// Once the last slot in play is lit, the solve animation starts.
				if (++this.stepCount >= this.level) {
					setState(3);
				}
			}
		} else if (this.state == 3) {
			this.resultSprite.advance(delta);
			// When the animation ends, the next board is dealt with the raised level and chance.
			if (this.resultSprite.isFinished()) {
				advance();
				setState(1);
			}
		}
		return 0;
	}
	
	/**
	 * Slots are drawn top to bottom, five lanes wide, between the start marker above slot 0 and the
	 * end marker below the last slot; a chain longer than the play area scrolls to the cursor.
	 */
	public final void paint(Graphics g) {
		int width = AppCanvas.getScreenWidth();
		MenuList.fillGradient(g, 0, 0, width, AppCanvas.getSoftKeyTop(), 12314591, 15989992, 2);
		if (this.state != 1 && this.state != 2 && this.state != 3) {
			return;
		}
		this.pieceTypes[0][0].setFrameIndex(0);
		Bounds tile = this.pieceTypes[0][0].findPartById(0);
		int top = this.platform.getPlayAreaTop() + tile.height;
		int bottom = this.platform.getPlayAreaBottom() - tile.height;
		// The shift binds looser than the minus, so this halves the spare width; a 240 px screen
		// with 40 px tiles gives 20.
		int baseX = width - 5 * tile.width >> 1;
		// Centres the slots in play between top and bottom, with the same precedence as baseX.
		int baseY = top + (bottom - top - this.level * tile.height >> 1);
		int visible = (bottom - top) / tile.height;
		if (this.level > visible) {
			int focus = this.state == 1 ? this.cursor : Math.min(this.stepCount, this.level - 1);
			// This scrolls to the focus slot. With 6 visible rows, level 10 and focus 8, the first
			// row shown is min(max(8 - 3, 0), 10 - 6) = 4, so rows 4 to 9 fill the area.
			baseY = top - Math.min(Math.max(focus - (visible >> 1), 0), this.level - visible) * tile.height;
		}
		
		int pos = this.startPos;
		for (int slot = 0; slot < this.level; slot++) {
			int y = baseY + slot * tile.height;
			for (int lane = 0; lane < 5; lane++) {
				this.pieceTypes[0][0].draw(g, baseX + lane * tile.width, y);
			}
			// Slots the chain has passed show their chain piece lit.
			int lit = -1;
			// State 3 traces the whole path; state 2 traces it up to the slot being lit. pos stays
			// put at any slot with no piece starting at pos.
			if (this.state == 3 || (this.state == 2 && slot <= this.stepCount)) {
				lit = pathLane(slot, pos);
				if (lit != -1) {
					pos += directionOffset(this.slots[slot][lit][0]);
				}
			}
			for (int lane = 0; lane < 2; lane++) {
				if (this.slots[slot][lane][0] != -1) {
					int look = 0;
					if (lane == lit) {
						look = 2;
					} else if (this.state == 1 && this.hasMoved && slot == this.spare) {
						look = 1;
					}
					this.slotSprites[slot][lane][look].draw(g, baseX + this.slots[slot][lane][1] * tile.width, y);
				}
			}
			if (this.state == 1 && slot == this.cursor) {
				this.cursorMarker.draw(g, baseX, y);
			}
		}
		// The markers sit one tile above slot 0 and one tile below the last slot, in the space
		// that top and bottom leave free.
		this.startMarker.draw(g, baseX + this.startPos * tile.width, baseY - tile.height);
		this.targetMarker.draw(g, baseX + this.targetPos * tile.width, baseY + this.level * tile.height);
		if (this.state == 3) {
			this.resultSprite.draw(g, width >> 1, this.platform.getPlayAreaTop() + (this.platform.getPlayAreaBottom() - this.platform.getPlayAreaTop() >> 1));
		}
	}
	
	public final void requestStart() {
		this.dirty = true;
	}
	
	public final int getInputFlags() {
		return this.state == 1 ? 3 : 0;
	}
	
	public final void release() {
		// Second-piece sprites stay null for any slot never given one, which is why each entry is
		// checked.
		for (int slot = 0; slot < this.slotSprites.length; slot++) {
			for (int lane = 0; lane < 2; lane++) {
				for (int look = 0; look < 3; look++) {
					if (this.slotSprites[slot][lane][look] != null) {
						this.slotSprites[slot][lane][look].release();
					}
				}
			}
		}
		for (int kind = 0; kind < this.pieceTypes.length; kind++) {
			for (int look = 0; look < 3; look++) {
				this.pieceTypes[kind][look].release();
			}
		}
		this.startMarker.release();
		this.cursorMarker.release();
		this.targetMarker.release();
		this.resultSprite.release();
	}
}
