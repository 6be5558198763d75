/**
 * A chain of slots. Each slot has lane 0, which is always filled, and lane 1, which is empty while
 * its kind is -1. A lane holds [kind, start], with start in 0..4 and kind 1..5 choosing the move
 * from directionOffset.
 */
public final class Puzzle {
	static final int STARTBONUS = 0;
	
	static final int NW = 1;
	static final int W = 2;
	static final int NE = 3;
	static final int NWW = 4;
	static final int NEE = 5;
	
	int state;
	public int num;
	
	GameCanvas2 platform;
	boolean dirty;
	int[][][] slots = new int[30][2][2];
	SpriteAnimation[][][] slotSprites = new SpriteAnimation[30][2][3];
	int level; // Number of slots in play.
	private int tickCount;
	private int bonus;
	int cursor;
	int startPos;
	int moveDone;
	int stepCount;
	int targetPos;
	boolean won;
	SpriteAnimation[][] pieceTypes;
	SpriteAnimation sprite1;
	SpriteAnimation sprite2;
	SpriteAnimation sprite3;
	SpriteAnimation sprite4;
	int spare;
	boolean hasMoved;
	int spare2;
	
	public Puzzle(GameCanvas2 main) {
		this.platform = main;
	}
	
	public final void setState(int i) {
		state = i;
		switch (this.state) {
		case 0:
			platform.showDialog(9, AppCanvas.readString(65544), AppCanvas.readString(196614));
			platform.setMaxHealth(60000);
			this.level = 4;
			this.tickCount = 0;
			this.bonus = STARTBONUS;
			num = 0;
			break;

		case 1:
			this.sprite1.setFrameIndex(0);
			this.sprite2.setFrameIndex(0);
			this.sprite3.setFrameIndex(0);
			this.sprite4.setFrameIndex(0);
			this.hasMoved = false;
			boolean isValid = false;
			// Regenerate while the shuffle leaves the board already solved.
			do {
				for (int ch = 0; ch < this.slots.length; ch++) {
					this.slots[ch][1][0] = -1;
					this.slots[ch][1][1] = -1;
				}
				this.cursor = 0;
				this.won = false;
				int pos = GameCanvas2.randomInt(5);
				for (int ch = 0; ch < this.slots.length; ch++) {
					this.slots[ch][0][1] = pos;
					int nextPos;
					// Redraw the kind until start plus offset stays inside 0..4. Index 0 of
					// pieceTypes is never drawn here.
					for (nextPos = -1; nextPos < 0 || nextPos > 4; nextPos = pos + directionOffset(this.slots[ch][0][0])) {
						this.slots[ch][0][0] = 1 + GameCanvas2.randomInt(this.pieceTypes.length - 1);
					}
					for (int i2 = 0; i2 < 3; i2++) {
						this.slotSprites[ch][0][i2] = this.pieceTypes[this.slots[ch][0][0]][i2].copy();
					}
					// bonus is the percent chance of an extra lane-1 piece. It starts at 0, so the
					// first board has none.
					if (GameCanvas2.randomInt(100) < this.bonus) {
						int type = this.slots[ch][0][0];
						int startA = 0;
						int endA = 0;
						// W and NWW move left, so their covered range runs from the end back to
						// the start. NWW at 3 covers 1..3.
						if (type == W || type == NWW) {
							startA = pos + directionOffset(type);
							endA = pos;
						} else {
							startA = pos;
							endA = pos + directionOffset(type);
						}
						// These are the free positions on each side of the covered range. A piece
						// covers at most 3 of the 5 positions, so the larger side is at least 1
						// and the randomInt below always gets at least 1.
						int left = startA;
						int right = 4 - endA;
						boolean leftFirst = false;
						if (left > right || (left == right && GameCanvas2.randomInt(2) == 0)) {
							leftFirst = true;
						}
						int span = leftFirst ? left : right;
						int txLen = 1;
						if (span >= 3) {
							txLen += GameCanvas2.randomInt(5);
						} else if (span == 2) {
							txLen += GameCanvas2.randomInt(3);
						}
						// minStart is the width the extra kind needs: 1 for NW, 2 for W or NE, 3
						// for NWW or NEE.
						int minStart = 1;
						if (txLen == 4 || txLen == 5) {
							minStart = 3;
						} else if (txLen == 2 || txLen == 3) {
							minStart = 2;
						}
						int pad = GameCanvas2.randomInt(span - minStart + 1);
						// The right-hand span begins after the piece's end.
						if (!leftFirst) {
							pad += endA + 1;
						}
						// Leftward kinds start at the right end of their range. NWW with pad 0
						// starts at 2 and ends at 0.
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
				// Scramble with up to 30 trial swaps among the slots in play. Stop early only
				// after 21 swaps, and only if the chain is not solved.
				for (int attempt = 0; attempt < 30; attempt++) {
					isValid = trySwap(GameCanvas2.randomInt(this.level), GameCanvas2.randomInt(this.level), false);
					if (attempt > 20 && !isValid) {
						break;
					}
				}
			} while (isValid);
			
			break;
		case 2:
			this.moveDone = this.startPos;
			this.stepCount = 0;
			this.cursor = 0;
			break;
		case 4:
			platform.beginMove(num);
			break;
		}
		platform.clearInput();
		render();
	}
	
	/**
	 * Swaps both lanes of slots a and b, then reports whether the first level slots form a chain.
	 * Each next slot must start a lane where the previous one ends, and lane 0 is tried before
	 * lane 1.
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
				// startPos and targetPos must be set before setState(2), which copies startPos
				// into moveDone.
				if (success) {
					this.targetPos = next;
					if (execute) {
						setState(2);
					}
					return success;
				}
				// On failure, show a random start lane of the first slot and a random end of the
				// last slot in play.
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
	 * Codes outside 1..5, including -1, give no movement.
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
	 * Every second call adds a slot, up to the 30 the arrays hold. bonus rises 10 per call, capped
	 * at 90.
	 */
	final void advance() {
		this.num += 5;
		this.platform.heal(20000);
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
	
	public final void render() {
		AppCanvas.resetSoftKeys();
		switch (state) {
		// Falls through so that state 1 gets both soft keys.
		case 1:
			AppCanvas.setSoftKey(0, 0);
		case 2:
		case 3:
			AppCanvas.setSoftKey(9, 0);
			break;
		}
	}
}
