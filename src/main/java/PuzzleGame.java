import javax.microedition.lcdui.Graphics;

public final class PuzzleGame
{
	private int[] piece = new int[5 * 5];
	private int[][] shapes = new int[10][5 * 5];	
	private int[] rotated = new int[5 * 5];
	private int cursor = 0;
	private int slot;
	private boolean demoMode;
	private int width, height;
	private int stepCount, elapsed, slideTimer, ticks;	
	private boolean	slideRight;
	private int slotCount, speedTicks, difficulty, levelTicks, threshold, drift, velocity, limit,	penalty;	
	private SpriteAnimation normalSprite, activeSprite, warnSprite, markerSprite, ghostSprite, pieceSprite, cursorSprite;	
	private boolean stepped;	
	private int state;
	public int score;	
	private GameCanvas2 canvas;
	private boolean pendingStart;
		
	public PuzzleGame(GameCanvas2 canvas, boolean demoMode)
	{
		this.canvas = canvas;
		this.demoMode = demoMode;
		
		initSqrtTable();
		initSineTable();
	}
	
	public final void loadSprites()
	{
		normalSprite = new SpriteAnimation(ImageCache.createSprite(589861, false), false);
		activeSprite = new SpriteAnimation(ImageCache.createSprite(786442, false), false);		
		warnSprite = new SpriteAnimation(ImageCache.createSprite(589899, false), false);
		ghostSprite = new SpriteAnimation(ImageCache.createSprite(786469, false), false);
		markerSprite = new SpriteAnimation(ImageCache.createSprite(524336, false), false);
		pieceSprite = new SpriteAnimation(ImageCache.createSprite(655397, false), false);
		cursorSprite = new SpriteAnimation(ImageCache.createSprite(589893, false), false);
	}
		
	/**
	 * Sets the game state.
	 * 
	 * @param state Value for the state to enter. 
	 */
	public final void setState(int state)
	{
		this.state = state;
		
		switch (this.state)
		{
			case 0:				
				if (demoMode)
					canvas.showDialog(10, AppCanvas.readString(65546), AppCanvas.readString(196614));
				else
					canvas.showDialog(4, AppCanvas.readString(98), AppCanvas.readString(196614));

				this.score = 0;
				
				canvas.setTimeLimit(20000);

				this.ticks = 0;
				this.width = 3;
				this.height = 3;
				this.stepCount = 0;
				this.slotCount = 5;
				this.speedTicks = 0;
				this.difficulty = 0;
				this.levelTicks = 0;
				
				if (demoMode)
					this.limit = 366666;
				else
					this.limit = 641666;
				break;
				
			case 1:										
				if (this.stepped)
				{
					this.stepped = false;
					
					this.stepCount++;
					// Every 8 cleared rounds the board grows one dimension, height first while it
					// is shorter than the width, so 3x3 becomes 3x4, then 4x4, up to 5x5.
					if (this.stepCount >= 8)
					{
						this.stepCount = 0;
						if (this.height < this.width && this.height < 5)
							this.height++;
						else if (this.width < 5)
							this.width++;
					}
					
					this.speedTicks++;
					// Each 5 cleared rounds add one candidate slot, capped at 10 because shapes
					// has only 10 rows.
					if (this.speedTicks >= 5 && this.slotCount < 10) {
						this.speedTicks = 0;
						this.slotCount++;
					}
					
					this.levelTicks++;
					// Difficulty climbs 10 every 5 cleared rounds and stops at 90, so at least 10
					// percent of rounds keep the matching slot undisguised.
					if (this.levelTicks >= 5 && this.difficulty < 90)
					{
						this.levelTicks = 0;
						this.difficulty += 10;
					}
				}
						
				this.cursor = 0;
				this.generateShape(this.piece);				
				
				for (int i = 0; i < this.slotCount; i++)
				{
					boolean unique = false;
					
					while (!unique)
					{
						this.generateShape(this.shapes[i]);
						
						unique = true;
						
						for (int sides = 0; sides < 2; sides++)
						{
							// Square shapes are compared in all 4 quarter turns, others only at 0
							// and 180 degrees since a quarter turn would change their dimensions.
							// After a full pass of turns the piece is back in its first
							// orientation.
							for (int rotates = 0; rotates < (this.width == this.height ? 4 : 2); rotates++)
							{
								boolean equals = true;
								for (int cell = 0; cell < this.piece.length; cell++) {
									if (this.shapes[i][cell] != this.piece[cell]) {
										equals = false;
										break;
									}
								}
								
								if (equals) {
									unique = false;
									break;
								}
								
								if (this.width == this.height)
									this.rotate(this.piece);
								else
									this.rotate180(this.piece);
							}
							
							if (!unique)
								break;

							// The second side compares the mirrored piece; the next flip after
							// both sides restores it, so piece ends unchanged for the copy below.
							this.flipVertical(this.piece);
						}
					}
				}
				
				// The matching slot overwrites one generated decoy, so exactly one slot holds a
				// shape equal to piece under rotation or reflection.
				this.slot = GameCanvas2.randomInt(this.slotCount);
				for (int i = 0; i < this.piece.length; i++)
					this.shapes[this.slot][i] = this.piece[i];
				
				// Disguise the matching shape by flipping or rotating it
				if (!this.demoMode && GameCanvas2.randomInt(100) < this.difficulty)
				{
					boolean flipped = false;

					if (this.difficulty >= 40 && GameCanvas2.randomInt(100) < 50)
					{
						flipped = true;
						this.flipVertical(this.shapes[this.slot]);
					}
				
					if (this.width == this.height)
					{
						// An unflipped disguise turns 1 to 3 quarters so it never looks identical;
						// once flipped, 0 turns is allowed because the mirror already differs.
						int rotates = 1 + GameCanvas2.randomInt(3);
						if (flipped)
							rotates = GameCanvas2.randomInt(4);
						
						for (int rotate = 0; rotate < rotates; rotate++)
							this.rotate(this.shapes[this.slot]);
					}
					else if (!flipped || GameCanvas2.randomInt(100) < 50)
						this.rotate180(this.shapes[this.slot]);
				}

				if (this.demoMode)
					this.threshold = 641666;
				else
					this.threshold = 366666;
				
				this.drift = 0;
				this.velocity = 0;
				this.penalty = 0;
				this.slideTimer = 0;				
				break;
				
			case 2:
				if (this.cursor == this.slot)
				{
					this.stepped = true;
					this.score += 3;
					
					this.ticks++;
					// Since ticks is reset here and the threshold is 1, every correct answer adds
					// 2000 ms.
					if (this.ticks >= 1)
					{
						this.ticks = 0;
						this.canvas.addTime(2000);
					}

					// Copying piece back undoes the disguise so the matched slot is drawn in the
					// same orientation as piece.
					for (int i = 0; i < this.piece.length; i++)
						this.shapes[this.slot][i] = this.piece[i];
				}
				else
					this.canvas.removeTime(2000);
				
				this.elapsed = 0;
				break;
				
			case 3:
				this.canvas.submitScore(this.score);
				break;				
		}
					
		canvas.clearInput();			
		this.refreshHud();
	}
	
	/*
	 * Randomly generates a continuous piece of a specific width and height. 
	 */
	private void generateShape(int[] minos)
	{
		for (int i = 0; i < minos.length; i++)
			minos[i] = 0;
		
		int x = GameCanvas2.randomInt(this.width);
		int y = GameCanvas2.randomInt(this.height);
		int count = 0;
		boolean valid = false;
		
		// The walk runs until about two thirds of the cells are filled, e.g. 6 of 9 on 3x3, and
		// the shape touches all four edges, so it spans the full width and height. Cells only come
		// from steps of one, so the filled set stays connected.
		while (count < this.width * this.height * 2 / 3 || !valid)
		{
			int ox = x, oy = y;
			
			// Move in a random direction (up, down, left or right)
			switch (GameCanvas2.randomInt(4))
			{
				case 0:
					y--;
					break;
					
				case 1:
					y++;
					break;
				
				case 2:
					x--;
					break;
				
				case 3:
					x++;
					break;
			}
			
			// Stay in place if the movement is out of bounds
			if (y < 0 || y >= this.height || x < 0 || x >= this.width)
			{
				x = ox;
				y = oy;
				continue;
			}
			
			// Check if a square was actually produced
			if (minos[y * this.width + x] == 0)
			{	
				minos[y * this.width + x]  = 1;
				count++;
				
				if (!valid)
				{
					boolean up = false, down = false, left = false, right = false;
										
					for (int i = 0; i < this.width; i++)
					{
						if (minos[i] != 0)
							up = true;
						if (minos[(this.height - 1) * this.width + i] != 0)
							down = true;
					}
					
					for (int i = 0; i < this.height; i++)
					{
						if (minos[i * this.width] != 0)
							left = true;
						if (minos[i * this.width + (this.width - 1)] != 0)
							right = true;
					}
					
					if (up && down && left && right)
						valid = true;
				}
			}
		}
	}

	/*
	 * Rotates a square shape 90-degrees clockwise.
	 */
	private void rotate(int[] minos)
	{
		for (int i = 0; i < this.rotated.length; i++)
			this.rotated[i] = 0;
		
		// Only width is used here: callers run this only when width equals height.
		for (int y = 0; y < this.width; y++)
			for (int x = 0; x < this.width; x++)
				this.rotated[y * this.width + x] = minos[(this.width - 1 - x) * this.width + y];

		for (int i = 0; i < this.rotated.length; i++)
			minos[i] = this.rotated[i];
	}
	
	/*
	 * Rotates the shape 180-degrees.
	 */
	private void rotate180(int[] minos)
	{
		// Clearing the scratch buffer first leaves cells beyond width times height at 0, so
		// whole-array equality checks are not disturbed by leftovers.
		for (int i = 0; i < this.rotated.length; i++)
			this.rotated[i] = 0;
		
		for (int y = 0; y < this.height; y++)
			for (int x = 0; x < this.width; x++)
				this.rotated[y * this.width + x] = minos[(this.height - 1 - y) * this.width + (this.width - 1 - x)];

		for (int i = 0; i < this.rotated.length; i++)
			minos[i] = this.rotated[i];
	}
	
	/*
	 * Flips the shape vertically.
	 */
	private void flipVertical(int[] minos)
	{
		for (int i = 0; i < this.rotated.length; i++)
			this.rotated[i] = 0;
		
		for (int y = 0; y < this.height; y++)
			for (int x = 0; x < this.width; x++)
				this.rotated[y * this.width + x] = minos[(this.height - 1 - y) * this.width + x];

		for (int i = 0; i < this.rotated.length; i++)
			minos[i] = this.rotated[i];
	}
	
	/**
	 * Updates the game logic.
	 * 
	 * @param delta Amount of milliseconds since the last update 
	 * @return The action that needs to be carried out, 0 is none. 
	 */
	public final int update(int delta)
	{
		if (pendingStart)
		{
			pendingStart = false;
			
			if (this.state == 0)
				setState(1);
			else if (this.state == 3)
				return 2;
		}
		
		// Change shapes
		if (this.state == 1)
		{
			if (this.canvas.cheatRequested)
			{
				this.canvas.cheatRequested = false;
				this.cursor = this.slot;
				setState(2);
			}
				    			
			int key;
			if ((key = this.canvas.updateTimer(delta)) != 0 && key != 1)
			{
				if (key == 3)
					setState(3);
			}
			else
			{		
				this.elapsed += delta;
				this.slideTimer -= delta;
				
				if ((this.canvas.keyState & 1) != 0)
				{
					// Adding slotCount before subtracting keeps the index non-negative, so moving
					// left from slot 0 wraps to the last slot.
					this.cursor = (this.cursor + this.slotCount - 1) % this.slotCount;			   					
					this.slideTimer = 400;
					this.slideRight = false;
				}
				else if ((this.canvas.keyState & 2) != 0)
				{
					this.cursor = ++this.cursor % this.slotCount;			   					
					this.slideTimer = 400;
					this.slideRight = true;
				}
				
				// The round ends on soft command 0 or on key bit 0x10, and the
				// currently selected slot is submitted.
				if (this.canvas.lastKey == 0 || (this.canvas.keyState & 0x10) != 0)
				{
					this.slideTimer = 0;
					setState(2);
				}
				
				this.canvas.clearInput();
			}
		}
		else if (this.state == 2)
		{
			int height = AppCanvas.getSoftKeyTop();
			
			// Velocity grows with sprite width, so the drop speed scales with screen-size sprites.
			// Positions use a 0 to 1100000 range mapped onto the playfield height.
			this.velocity += delta * this.activeSprite.getBoundsWidth() / 8;
			this.drift += this.velocity * delta;
			
			if (this.demoMode)
			{
				if ((this.limit + this.drift) * height / 1100000 > height)
					setState(1);
			}
			else
			{
				if (this.cursor == this.slot)
				{
					if ((this.threshold + this.drift) * height / 1100000 > height)
						setState(1);
				}
				else
				{
					// A wrong choice stops at limit, then waits 800 ms of penalty before the next
					// round; the penalty time also drives the scatter effect in drawBoard.
					if (this.threshold + this.drift >= this.limit)
					{
						this.drift = this.limit - this.threshold;
						this.penalty += delta;
						if (this.penalty > 800)
							setState(1);
					}
				}
			}
		}
		
		return 0;
	}
	
	public final void requestStart()
	{
		pendingStart = true;
	}
	
	/**
	 * Render the shapes on the canvas
	 * 
	 * @param graphics The graphics context to paint on 
	 */
	public final void paint(Graphics graphics)
	{
		// Calculate some useful dimension numbers
		int width = AppCanvas.getScreenWidth();
		int height = AppCanvas.getSoftKeyTop();
		int pieceSize = this.width;
		// Limit and drift are in 1100000-unit space, so e.g. 641666 maps to about 58 percent of
		// the playfield height.
		int limitY = this.limit * height / 1100000;
		int driftY = this.drift * height / 1100000;
				
		// Draw the background
		MenuList.fillGradient(graphics, 0, 0, width, limitY, 0xA0E5D8, 0xF5FCE0, 2); // RGB(160, 229, 216), RGB(245, 252, 224)
		graphics.setColor(0xF5FCE0);
		graphics.fillRect(0, limitY, width, height - limitY);
		
		// Draw the shapes
		if (this.state == 1 || this.state == 2 || this.state == 3)
		{
			// First draw the unique piece in the background
			if (!this.demoMode)
				drawBoard(graphics, this.piece, width >> 1, limitY, false, pieceSize, this.pieceSprite);
			
			// Now draw the grid with shape slots
			int x = width >> 1;
			int y = this.threshold * height / 1100000;
			
			// Add a little bit of wave motion to the grid
			if (this.state == 1)
			{		
				int frame = this.elapsed / 13;
				int frame2 = this.elapsed / 20;
				int wobble = this.activeSprite.getBoundsWidth() * ImageCache.sin(frame) / 10;
				x += FixedMath.fixedMul(wobble, ImageCache.cos(frame2)) >> 12;
				y += FixedMath.fixedMul(wobble, ImageCache.sin(frame2)) >> 12;
			}
			
			int farLeft = (this.cursor + this.slotCount - 1) % this.slotCount;
			farLeft = (farLeft + this.slotCount - 1) % this.slotCount;
			int farRight = (this.cursor + 1) % this.slotCount;
			farRight = (farRight + 1) % this.slotCount;
			SpriteAnimation activeSpritems = this.activeSprite;
			SpriteAnimation current = this.normalSprite;
			if (this.demoMode)
				current = activeSpritems = this.ghostSprite;
			
			// Draw the slots with the sliding effect
			int spacing = width >> 1;
			if (this.slideTimer > 0)
			{			
				int offset = 180 * this.slideTimer / 400;
				// offset eases from 0 to one spacing as slideTimer falls from 400 to 0, using (1 +
				// cos) / 2 in 12-bit fixed point, so slots slide in smoothly.
				offset = (spacing << 1) - (spacing * (4096 + ImageCache.cos(offset)) >> 12) >> 1;
				
				if (this.slideRight)
				{					
					drawBoard(graphics, this.shapes[farLeft], x - (spacing << 1) + offset, y, false, pieceSize + 2, current);
					drawBoard(graphics, this.shapes[(this.cursor + this.slotCount - 1) % this.slotCount], x - spacing + offset, y, false, pieceSize + 2, current);
					drawBoard(graphics, this.shapes[this.cursor], x + offset, y, false, pieceSize, activeSpritems);
					drawBoard(graphics, this.shapes[(this.cursor + 1) % this.slotCount], x + spacing + offset, y, false, pieceSize + 2, current);
				}
				else
				{
					drawBoard(graphics, this.shapes[(this.cursor + this.slotCount - 1) % this.slotCount], x - spacing - offset, y, false, pieceSize + 2, current);
					drawBoard(graphics, this.shapes[this.cursor], x - offset, y, false, pieceSize, activeSpritems);
					drawBoard(graphics, this.shapes[(this.cursor + 1) % this.slotCount], x + spacing - offset, y, false, pieceSize + 2, current);
					drawBoard(graphics, this.shapes[farRight], x + (spacing << 1) - offset, y, false, pieceSize + 2, current);
				}
			}
			else
			{
				if (this.state != 2)
				{
					// Without sliding the left and right slot are simple
					drawBoard(graphics, this.shapes[(this.cursor + this.slotCount - 1) % this.slotCount], x - spacing, y, false, pieceSize + 2, current);
					drawBoard(graphics, this.shapes[(this.cursor + 1) % this.slotCount], x + spacing, y, false, pieceSize + 2, current);
				}
				
				// The center slot can change though
				if (this.demoMode)
					activeSpritems = this.ghostSprite;
				else if (this.state == 2)
				{
					if (this.cursor == this.slot)
						activeSpritems = this.activeSprite;
					else
						activeSpritems = this.warnSprite;
				}
							
				drawBoard(graphics, this.shapes[this.cursor], x, y + (this.demoMode ? 0 : driftY), !this.demoMode, pieceSize, activeSpritems);
			}
			
			if (this.demoMode)
			{
				y = Math.min(y, limitY + driftY);
				drawBoard(graphics, this.piece, width >> 1, y, false, pieceSize, this.markerSprite);
			}
		}
	}
	
	/**
	 * Renders a single piece with a variable number of minos.
	 * 
	 * @param graphics The graphics context to paint on
	 * @param minos The minos to paint, stored as rows
	 * @param x The horizontal position for drawing
	 * @param y The vertical position for drawing
	 * @param placeMarker Whether to draw the markers and the penalty effect
	 * @param cols The sprite frame to use, larger values also tighten the tile spacing
	 * @param activeSpritems The sprite to use for the filled minos
	 */
	private void drawBoard(Graphics graphics, int[] minos, int x, int y, boolean placeMarker, int cols, SpriteAnimation activeSpritems)
	{		
		// Calculate some useful dimension numbers
		int width = AppCanvas.getScreenWidth();
		int height = AppCanvas.getSoftKeyTop();
		int limitY = this.limit * height / 1100000;
		this.activeSprite.setFrameIndex(0);
		// Larger cols shrink the step between tiles, so overlapping tiles draw the bigger decoy
		// boards tighter.
		int minoWidth = this.activeSprite.findPartById(0).width - (cols << 1);
		int minoHeight = this.activeSprite.findPartById(0).height - cols;
		
		// Lift the piece along a curve depending on its horizontal position
		int angle = ImageCache.sin(180 * (x + (width >> 1)) / (width << 1));
		// sin of the mapped position is 4096 at screen center, so pieces at the center are not
		// lifted and side slots are raised.
		y -= (angle - 4096) * this.activeSprite.getBoundsHeight() >> 12;
		
		// Render the piece using tiled sprites
		int startY = y;
		
		activeSpritems.setFrameIndex(cols);
		this.cursorSprite.setFrameIndex(cols);
		
		int maxPass = placeMarker && this.penalty > 0 ? 2 : 1;
		
		int random = 0;
		if (placeMarker)
			random = (height - (limitY + (this.height + this.width - 1) * minoHeight)) / (minoHeight << 1) + Math.max(this.width, this.height);
		
		for (int pass = 0; pass < maxPass; pass++)
		{
			int i = 0;
			int ax = width >> 1;
			int ay = limitY;
			
			for (int y2 = 0; y2 < this.height + random; y2++)
			{
				int bx = x;
				int by = startY;
				int bax = ax;
				int bay = ay;
				
				for (int x2 = 0; x2 < this.width + random; x2++)
				{
					if (y2 < this.height && x2 < this.width)
					{					
						if (minos[i] != 0)
						{
							// The second pass scatters only tiles that fall where piece is empty,
							// pushing them outward with strength capped at penalty 200.
							if (this.penalty > 0 && pass == 1 && this.piece[i] == 0)
							{								
								int weight = this.penalty;
								if (weight > 200)
									weight = 200;
								
								// Offset of this mino from the center, the center row and column are skipped
								int dx = x2, dy = y2;
								// Skipping index 2 gives offsets -2,-1,1,2 with no zero, so every
								// tile has a direction away from the center.
								if (x2 >= 2)
									dx++;
								if (y2 >= 2)
									dy++;
					
								dx -= 2;
								dy -= 2;
								
								// Direction vector pointing away from the center
								int fx = dx << 12;
								int fy = -dy << 12;
								int vx = fx, vy = fy;
								
								// Get the squared length
								fx = FixedMath.fixedMul(fx, fx) + FixedMath.fixedMul(fy, fy);
											
								// The squared length can overflow the int and turn negative; it is
								// then treated as zero.
								if (fx < 0)
									fx = 0;
								else
								{
									// Calculate the square root using Newton's method
									// Note that we initialize guess by looking up the value in the square root table
									if (fx >= 1 << 16)
									{
										if (fx >= 1 << 24)
										{
											if (fx >= 1 << 28)
											{
												if (fx >= 1 << 30)
													fy = sqrtTable[fx >> 24] << 8;
												else
													fy = sqrtTable[fx >> 22] << 7;
											}
											else if (fx >= 1 << 26)
												fy = sqrtTable[fx >> 20] << 6;
											else
												fy = sqrtTable[fx >> 18] << 5;
											
											fy = 1 + fy + fx / fy >> 1;
											fy = 1 + fy + fx / fy >> 1;
											
											if (fy * fy > fx)
												fy--;
										}
										else
										{
											if (fx >= 1 << 20)
											{
												if (fx >= 1 << 22)
													fy = sqrtTable[fx >> 16] << 4;
												else
													fy = sqrtTable[fx >> 14] << 3;
											}
											else if (fx >= 1 << 18)
												fy = sqrtTable[fx >> 12] << 2;
											else
												fy = sqrtTable[fx >> 10] << 1;
											
											fy = 1 + fy + fx / fy >> 1;
											
											if (fy * fy > fx)
												fy--;
										}
									}
									else
									{
										if (fx >= 1 << 8)
										{
											if (fx >= 1 << 12)
											{
												if (fx >= 1 << 14)
													fy = sqrtTable[fx >> 8] + 1;
												else
													fy = (sqrtTable[fx >> 6] >> 1) + 1;
											}
											else if (fx >= 1 << 10)
												fy = (sqrtTable[fx >> 4] >> 2) + 1;
											else
												fy = (sqrtTable[fx >> 2] >> 3) + 1;
							
											if (fy * fy > fx)
												fy--;
										}
										else
											fy = sqrtTable[fx] >> 4;
									}
						
									fx = fy;
								}
													
								// Calculate the angle of the direction vector as a fraction of a full turn
								int value;
								// The root is shifted back to 12-bit fixed point before dividing,
								// and a zero length gives angle 0 so divide is never called with
								// zero.
								if ((fx = fx << 6) == 0)
									value = 0;
								else
								{
									int vx2 = FixedMath.fixedDiv(vx, fx);
									int vy2 = FixedMath.fixedDiv(vy, fx);
									
									int offset;
									if (vx2 >= 0)
									{
										offset = 0;
										if (vy2 < 0)
										{
											offset = FixedMath.fixedRatio(25, 100);
											vx = -vy2;
											vy = vx2;
										}
										else
										{
											vx = vx2;
											vy = vy2;
										}
									} 
									else
									{
										if (vy2 < 0)
										{
											offset = FixedMath.fixedRatio(5, 10);
											vx = -vx2;
											vy = -vy2;
										}
										else
										{
											offset = FixedMath.fixedRatio(75, 100);
											vx = vy2;
											vy = -vx2;
										}
									}
								
									// The vector is folded into one quadrant and the table, which
									// covers up to 45 degrees, is read from whichever component is
									// smaller.
									if (vx > COS45)
									{
										int cosine = FixedMath.fixedMul(vy, FixedMath.fixedDiv(128, COS45));
										if (cosine < 0)
											cosine = 0;
										if (cosine >= 128)
											cosine = 127;
										cosine = sineTable[cosine];
										offset += FixedMath.fixedRatio(25, 100) - cosine;
									}
									else
									{
										int sine = FixedMath.fixedMul(vx, FixedMath.fixedDiv(128, COS45));
										if (sine < 0)
											sine = 0;
										if (sine >= 128)
											sine = 127;
										sine = sineTable[sine];
										offset += sine;
									}
									
									value = offset;
								}
								
								// value is a fraction of a turn scaled by 4096, converted here to
								// degrees, e.g. 1024 becomes 90, then shifted by 45.
								value = 360 * value >> 12;
								value -= 45;
								
								// Push grows with the cube of the offset, so outer tiles fly much
								// farther than inner ones; vertical push is damped more than
								// horizontal.
								int pushX = (Math.abs(dx * dx * dx) + Math.abs(dy * dy * dy)) * this.activeSprite.getBoundsWidth();
								pushX = pushX * (weight * ImageCache.cos(value) >> 12) / 1500;					
								int pushY = (Math.abs(dx * dx * dx) + Math.abs(dy * dy * dy)) * this.activeSprite.getBoundsWidth();
								pushY = pushY * (weight * ImageCache.sin(value) >> 12) / 5000;
								
								// The frame is kept inside 0 to frameCount - 1 so a large push
								// cannot pick a missing frame.
								activeSpritems.setFrameIndex(Math.max(0, Math.min(activeSpritems.getFrameCount() - 1, cols - pushY / (activeSpritems.getBoundsHeight() / 3))));
								activeSpritems.draw(graphics, bax + pushX, bay + pushY);
							}
							else if (pass == 0)
								activeSpritems.draw(graphics, bx, by);
						} // Check for filled mino
												
						if (placeMarker && this.piece[i] == 0 && pass == 0)
							this.cursorSprite.draw(graphics, bax, bay);
						
						i++;
					} // Check for valid row/column
					else if (placeMarker && pass == 0)
						this.cursorSprite.draw(graphics, bax, bay);
					
					bx += minoWidth;
					by += minoHeight;
					if (placeMarker)
					{
						bax += minoWidth;
						bay += minoHeight;
					}
				}
			
				x -= minoWidth;
				startY += minoHeight;
				if (placeMarker)
				{
					ax -= minoWidth;
					ay += minoHeight;
				}
			}
		}
	}
	
	private static final void initSineTable()
	{
		sineTable = new int[128];
		
		for (int i = 0; i < 128; i++)
		{
			// Scale the index into the domain [0, COS45>
			int angle = FixedMath.fixedMul(COS45, i << 12);
			angle = FixedMath.fixedDiv(angle, 128 << 12);
			
			// Arcsine series x + x^3/6 + 3*x^5/40 + 15*x^7/336, divided by SCALE_MAX to get a fraction of a full turn
			int temp = FixedMath.fixedMul(angle, angle);
			int angle3 = FixedMath.fixedMul(temp, angle);
			int angle5 = FixedMath.fixedMul(angle3, temp);
			int angle7 = FixedMath.fixedMul(angle5, temp);
			
			sineTable[i] = FixedMath.fixedDiv(angle + FixedMath.fixedMul(FixedMath.fixedRatio(1, 6), angle3) + FixedMath.fixedMul(FixedMath.fixedRatio(3, 40), angle5) + FixedMath.fixedMul(FixedMath.fixedRatio(15, 336), angle7), SCALE_MAX);
		}
	}
	
	private static int COS45 = 2896;
	private static int SCALE_MAX = 25736;
	private static short[] sqrtTable;
	private static int[] sineTable;
	
	/*
	 * Builds a 256 entry lookup table for the square root. In the form of
	 * SQRT(x << 8) where x is the value to calculate the square root.
	 * The implementation is bitwise square root.
	 */
	private static final void initSqrtTable()
	{
		sqrtTable = new short[256];
		
		for (int i = 0; i < 256; i++)
		{
			// Each entry is the integer root of i shifted by 8, i.e. sqrt(i) scaled by 16, e.g.
			// entry 4 is 32.
			int op = i << 8;
			int result = 0;
		    int one = 1 << 8;

		    while (one != 0)
		    {
		        // Bits are tried from high to low and kept only while the square stays within op.
		        result ^= one;

		        if (result * result > op)
		            result ^= one;

		        one >>= 1;
		    }
		    
		    sqrtTable[i] = (short) result;
		}
	}
	
	/**
	 * Refresh the HUD. Will set the soft keys for the current state. 
	 */
	public final void refreshHud()
	{			
		AppCanvas.resetSoftKeys();
		
		switch (this.state)
		{
			case 1:		
				AppCanvas.setSoftKey(0, 0);
				AppCanvas.setSoftKey(9, 0);
				break;
				
			case 2:		
				AppCanvas.setSoftKey(9, 0);
				break;
		}
	}
	
	/**
	 * Returns state if the game is in progress. 
	 * 
	 * @return 1 if the game is in progress, 0 otherwise. 
	 */
	public final int isPlaying()
	{
		if (this.state == 1)
			return 1;
		
		return 0;
	}
	
	public final void disposeSprites()
	{
		normalSprite.release();
		activeSprite.release();
		warnSprite.release();
		ghostSprite.release();
		markerSprite.release();
		pieceSprite.release();
		cursorSprite.release();
	}
}
