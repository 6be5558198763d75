/*
 * Draws a board of sprite cells from a shared Object table and runs a small shape-generating mini
 * game on another table. paint clears the screen and, in states 1 to 3 of slot 10 entry 17, calls
 * drawRow for the filled row in slot 8 and for the current row of slot 0 and its neighbours,
 * sliding or shaking them from counters in slot 10. drawRow lays cells out on a slanted grid and,
 * on an optional second pass, scatters cells outward using a table-driven square root and
 * arctangent. init must fill the game table's slots before runState2 steps the mini game, commits
 * through Engine and redraws.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardRenderer 
{
	// Shared object table
	Object data[];
	
	int lastShape;
	public int level;
	Sprite shape;
	int state;
	int rand;
	int spriteSize;
	
	// Upper bound of the arctangent lookup range
	private static int atanRange;
	
	// Lookup table for the integer square root
	private static short sqrtTable[];
	
	// Lookup table for the arctangent
	private static int atanTable[];
	
	// Number of rounds won in the mini game
	private static int winCount;
	
	/**
	 * Slot 10 holds int parameters, slot 12 boolean flags and slot 0 the rows; heights in slot 10
	 * are scaled by screenHeight/1100000, so a stored 550000 lands at mid-screen.
	 */
	public static final void paint( Object data[], Graphics g )
	{
		int screenWidth = Engine.getScreenWidth();
		int screenHeight = Engine.getScreenHeight();
		int spriteFrame = ((int[])data[10])[2];
		int filledRowHeight = (((int[])data[10])[15]*screenHeight)/1100000;
		int rowOffsetY = (((int[])data[10])[13]*screenHeight)/1100000;
		
		g.setColor( 16121056 );
		g.fillRect(0, 0, screenWidth, screenHeight );
		
		// Any other value of entry 17 leaves only the background.
		if( ((int[])data[10])[17] == 1 || ((int[])data[10])[17] == 2 || ((int[])data[10])[17] == 3 )
		{
			// Draw filledRows
			if( !((boolean[])data[12])[0] )
			{
				// While flag 0 is clear the filled row is drawn first, beneath the current row;
				// while it is set it is drawn last, at a falling height.
				drawRow( data, g, ((int[])data[8]), (screenWidth >> 1), filledRowHeight, false, spriteFrame, ((Sprite)data[6]) );
			}
			
			int startX = screenWidth >> 1;
			int sth = ((int[])data[10])[12]*screenHeight/1100000;
			
			// Shake the current row
			if( ((int[])data[10])[17] == 1 )
			{
				// The shake amplitude is a tenth of the sprite width scaled by Sprite.cos of the
				// timer in entry 5 over 13, then split into x and y parts by the sine and cosine
				// of the timer over 20.
				int xOffset = ((Sprite)data[2]).getWidth()*Sprite.cos(((int[])data[10])[5]/13)/10;
				
				startX += ( Engine.fixedMul( xOffset, Sprite.sin( ((int[])data[10])[5]/20 ) ) >> 12 );
				sth += ( Engine.fixedMul( xOffset, Sprite.cos( ((int[])data[10])[5]/20 ) ) >> 12 );
			}
			
			// Indices wrap around the row count in entry 8: with 8 rows and current row 0, frame
			// is 7, framePrev 6, frameNext 1 and frameNext2 2; adding the count first keeps the
			// modulo non-negative.
			int frame = (((int[])data[10])[0] + ((int[])data[10])[8] - 1) % ((int[])data[10])[8];
			int framePrev = (frame + ((int[])data[10])[8] - 1) % ((int[])data[10])[8];
			int frameNext = (((int[])data[10])[0] + 1) % ((int[])data[10])[8];
			int frameNext2 = (frameNext + 1) % ((int[])data[10])[8];
			
			Sprite currentMapSprite = (Sprite)data[2];  
			Sprite holeSprite = (Sprite)data[1];  
			// During the fall animation every row, neighbours included, uses slot 5's sprite.
			if( ((boolean[])data[12])[0] )
			{
				currentMapSprite = (Sprite)data[5];			
				holeSprite = (Sprite)data[5];			
			}
			
			// Calculate offset to the left
			int rowWidth = screenWidth >> 1;
			if( ((int[])data[10])[6] > 0 )
			{
				// With s the Sprite.sin value and w the half width, offsetLeft is (2w -
				// w*(4096+s)/4096)/2: s of 4096 gives 0, s of 0 gives w/2, so 60 pixels when w is
				// 120.
				int offsetLeft = ((rowWidth << 1) - ((rowWidth * ( 0x00001000 + Sprite.sin((180 * ((int[])data[10])[6] ) / 400) )) >> 12)) >> 1; 
				
				// Flag 1 picks the direction: set, the rows from two back through the current one
				// shift right; clear, the current row through two ahead shift left.
				if( ((boolean[])data[12])[1] )
				{
					drawRow( data, g, ((int[][])data[0])[framePrev], startX - ( rowWidth << 1 ) + offsetLeft, sth, false, spriteFrame+2, holeSprite  );
					drawRow( data, g, ((int[][])data[0])[frame], startX - rowWidth + offsetLeft, sth, false, spriteFrame+2, holeSprite  );
					drawRow( data, g, ((int[][])data[0])[(((int[])data[10])[0])], startX + offsetLeft, sth, false, spriteFrame, currentMapSprite  );
					drawRow( data, g, ((int[][])data[0])[frameNext], startX + rowWidth + offsetLeft, sth, false, spriteFrame+2, holeSprite  );
				}
				else
				{
					drawRow( data, g, ((int[][])data[0])[frame], startX - rowWidth - offsetLeft, sth, false, spriteFrame+2, holeSprite  );
					drawRow( data, g, ((int[][])data[0])[(((int[])data[10])[0])], startX - offsetLeft, sth, false, spriteFrame, currentMapSprite  );
					drawRow( data, g, ((int[][])data[0])[frameNext], startX + rowWidth - offsetLeft, sth, false, spriteFrame+2, holeSprite  );
					drawRow( data, g, ((int[][])data[0])[frameNext2], startX + ( rowWidth << 1 ) - offsetLeft, sth, false, spriteFrame+2, holeSprite  );
				}
			}
			else
			{					
				// Normal states
				if(((int[])data[10])[17] != 2 )
				{
					drawRow( data, g, ((int[][])data[0])[frame], startX - rowWidth, sth, false, spriteFrame+2, holeSprite  );		
					drawRow( data, g, ((int[][])data[0])[frameNext], startX + rowWidth, sth, false, spriteFrame+2, holeSprite  );
				}
				
				Sprite currentSprite = (Sprite)data[2];
				
				if( ((boolean[])data[12])[0] )
				{
					currentSprite = (Sprite)data[5];
				}
				else
				{			
					// In state 2 slot 2's sprite is used only when entry 0 equals entry 1, slot
					// 3's otherwise.
					if( ((int[])data[10])[17] == 2 )
					{
						if( ((int[])data[10])[0] == ((int[])data[10])[1] )
							currentSprite = (Sprite)data[2];
						else
							currentSprite = (Sprite)data[3];
					}
				}
			
				int xt = 0;
				if( !((boolean[])data[12])[0] )
					xt = rowOffsetY;
				
				// Only this call can show highlights, and only outside the fall animation, when
				// the row is also lowered by rowOffsetY.
				drawRow( data, g, ((int[][])data[0])[(((int[])data[10])[0])], startX, sth+xt, !((boolean[])data[12])[0], spriteFrame, currentSprite  );
			}
			
			// Draw falling filledRows if we're animating
			if( ((boolean[])data[12])[0] )
			{
				// The falling filled row never goes below the current row's height sth.
				int rowsFalling = Math.min( sth, filledRowHeight + rowOffsetY );
				drawRow( data, g, ((int[])data[8]), (screenWidth >> 1), rowsFalling, false, spriteFrame, ((Sprite)data[4]) );
			}
		}
	}

	/**
	 * Entries 2 and 3 of slot 10 give column and row counts and row holds the cells in row-major
	 * order; each cell steps right by stepX and down by stepY, and each new row starts stepX
	 * further left, so the grid runs diagonally.
	 */
	private static void drawRow( Object g[], Graphics j2mEGraphics,
			int row[],  int horizontalOffset, 
			int verticalOffset, boolean showHighlights, 
			int frame, Sprite sprite )
	{
		int screenWidth = Engine.getScreenWidth();
		int screenHeight = Engine.getScreenHeight();
		int yOrigin = (((int[])g[10])[15]*screenHeight)/1100000;		
		((Sprite)g[2]).setFrame(0);
		int xy[] = ((Sprite)g[2]).getFrameRect(0);
		// Higher frames pack cells tighter: frame 2 takes 4 from the width in entry 2 of frame 0's
		// rectangle and 2 from the height in entry 3.
		int stepX = xy[2]-(frame<<1);
		int stepY = ((Sprite)g[2]).getFrameRect(0)[3]-frame;
		
		// Perspective correction along the row
		int perspective = Sprite.cos( 180*(horizontalOffset+(screenWidth>>1)) / (screenWidth << 1) );
		verticalOffset -= ( (perspective - 4096) * ((Sprite)g[2]).getHeight() )>>12;
			
		sprite.setFrame(frame);
		((Sprite)g[7]).setFrame(frame);
			
		// The second pass runs only for highlighted rows with a positive spread in entry 16, and
		// draws only the scattered cells.
		int passes = showHighlights && ((int[])g[10])[16] > 0 ? 2 : 1;
			
		int extraDots2Draw = 0;
		
		// Extra dots extend the grid toward the screen bottom: height 320, yOrigin 40, 4 by 4
		// cells and stepY 10 give (320 - 110)/20 + 4 = 14.
		if( showHighlights )
		{
			// show dots
			extraDots2Draw =
				(screenHeight-(yOrigin+(((int[])g[10])[3] + ((int[])g[10])[2] - 1)*stepY)) /
				(stepY<<1)
				+ Math.max(((int[])g[10])[2],((int[])g[10])[3]);
		}
		
		for( int q=0;q<passes;q++)
		{
			int i=0;
			
			// Highlight positions start at screen centre and yOrigin, not the row's offsets, so
			// they stay put while the row shakes.
			int koWidth = screenWidth>>1;
			int koHeight = yOrigin;
			
			for( int y=0;y<(((int[])g[10])[3])+extraDots2Draw;y++)
			{
				int x = horizontalOffset;
				int realY = verticalOffset;
				int highlightX = koWidth;
				int highlightY = koHeight;
				
				for( int o=0;o<(((int[])g[10])[2])+extraDots2Draw;o++)
				{
					// Cells outside the real grid carry no row data, so i advances only inside it
					// and outside cells get just the highlight sprite.
					if( y < ((int[])g[10])[3] && o < ((int[])g[10])[2] )
					{
						if( row[i] != 0 ) 
						{
							// On the second pass, filled cells whose slot 8 entry is zero are
							// drawn displaced; other filled cells are drawn once, in place, on the
							// first pass.
							if( ((int[])g[10])[16] > 0 && q == 1 && ((int[])g[8])[i] == 0 )
							{
								int dist = ((int[])g[10])[16];
								if( dist > 200 ) dist = 200;
								
								// dx and dy measure from the centre of a 4 by 4 block with no zero
								// column: indices 0 to 3 map to -2, -1, 1 and 2.
								int dx = o;
								int dy = y;
								if( o >= 2 )
								{
									dx++;
								}
								if( y >= 2 )
								{
									dy++;
								}
								
								dx -= 2;
								dy -= 2;
								
								int n = dx << 12;
								int rn = -dy << 12;
								
								// Integer square root of the distance
								int f;
								// The root takes a table entry from the top bits of length chosen
								// by its magnitude, shifts it back up, refines it with one or two
								// Newton steps (f + 1 + length/f)/2 and steps down once when f
								// squared overshoots.
								int length = Engine.fixedMul( n, n ) + Engine.fixedMul( rn, rn );
								if( length < 0 )
								{
									length = 0;
								}
								else
								if( length >= 65536 )
								{
									if( length >= 16777216 )
									{
										if( length >= 268435456 )
										{
											if( length >= 1073741824 )
											{
												f = sqrtTable[length>>(24)]<<(8);
											}
											else
											{
												f = sqrtTable[length>>(22)]<<(7);
											}
										}
										else
										{
											if( length >= 67108864 )
											{
												f = sqrtTable[length>>(20)]<<(6);
											}
											else
											{
												f = sqrtTable[length>>(18)]<<(5);
											}
										}
										
										f = (f+1+length/f)>>1;
										f = (f+1+length/f)>>1;
	
										if( f*f > length )
										{
											f--;
										}
										
										length = f;								
									}
									else
									{
										if( length >= 1048576 )
										{
											if( length >= 4194304 )
											{
												f = sqrtTable[length>>(16)]<<(4);
											}
											else
											{
												f = sqrtTable[length>>(14)]<<(3);
											}
										}
										else
										{
											if( length >= 262144 )
											{
												f = sqrtTable[length>>(12)]<<(2);
											}
											else
											{
												f = sqrtTable[length>>(10)]<<(1);
											}
										}
										
										f = (f+1+length/f)>>1;
	
										if( f*f > length )
										{
											f--;
										}
										
										length = f;
									}
								}
								else
								if( length >= 256 )
								{
									if( length >= 4096 )
									{
										if( length >= 16384 )
										{
											f = sqrtTable[length>>(8)]+1;
										}
										else
										{
											f = (sqrtTable[length>>(6)]>>(1))+1;
										}
									}
									else
									{
										if( length >= 1024 )
										{
											f = (sqrtTable[length>>(4)]>>(2))+1;
										}
										else
										{
											f = (sqrtTable[length>>(2)]>>(3))+1;
										}
									}
									
									if( f*f > length )
									{
										f--;
									}
									
									length = f;
								}
								else
								{
									length = sqrtTable[length]>>(4);
								}
													
								// If length is L times 4096, its integer root is the root of L
								// times 64, so shifting by 6 restores the 4096 scale.
								length <<= 6;
								
								// Angle of the direction, 4096 is a full turn
								int rang;
								if(length == 0)
								{
									rang = 0;
								}
								else
								{
									// Dividing both parts by the length gives a unit direction;
									// each quadrant is rotated into the first, adding Engine.ratio
									// bases of 25, 50 or 75 hundredths.
									int kn = Engine.fixedDiv(n,length);
									int krn = Engine.fixedDiv(rn,length);
												
									int newAng;
									
									if( kn >= 0 )
									{								
										if (krn >= 0)
										{
											newAng = 0;
										}
										else
										{
											newAng = Engine.ratio(25,100);
											int t = krn;
											krn = kn;
											kn = -t;
										}
									}
									else
									{
										if (krn < 0)
										{
											newAng = Engine.ratio(5,10);
											kn = -kn;
											krn = -krn;
										}
										else
										{
											newAng = Engine.ratio(75,100);
											int t = kn;
											kn = krn;
											krn = -t;
										}
									}
									
									int offset;
									// Beyond atanRange the lookup uses the other component and
									// subtracts from Engine.ratio(25,100); either index is clamped
									// to 0..127.
									if( kn > atanRange )
									{
										int pos = Engine.fixedMul(krn,Engine.fixedDiv(128,atanRange));
										if( pos < 0 ) pos = 0;
										if( pos >= 128 ) pos = 128-1;
										offset = (Engine.ratio(25,100))-atanTable[pos];
									}
									else
									{
										int pos = Engine.fixedMul(kn,Engine.fixedDiv(128,atanRange));
										if( pos < 0 ) pos = 0;
										if( pos >= 128 ) pos = 128-1;
										offset = atanTable[pos];
									}
									
									rang = newAng + offset;
								}
								
								// With 4096 as a full turn, rang 1024 gives 90 degrees, then 45
								// after the turn.
								int degrees = (360*rang) >> 12;
								degrees -= 45;
								
								// Outer cells move much further: dx 2, dy -1 give 9 sprite widths,
								// against 2 for dx 1, dy -1; moveY divides by 5000, so vertical
								// travel is smaller.
								int spread = (Math.abs(dx*dx*dx)+Math.abs(dy*dy*dy))*(((Sprite)g[2]).getWidth());
								int moveX = spread * ((dist*Sprite.sin(degrees))>>12) / 1500;
								int moveY = spread * ((dist*Sprite.cos(degrees))>>12) / 5000;							
								
								// Cells moving down use lower frames, one per third of the sprite
								// height, clamped to the sprite's frame range.
								sprite.setFrame( Math.max( 0, Math.min( sprite.getFrameCount()-1, frame - (moveY/(sprite.getHeight()/3)) ) ) );
								
								sprite.draw( j2mEGraphics, highlightX+moveX, highlightY+moveY );								
							}
							else
							{
								if( q == 0 )
									sprite.draw(j2mEGraphics, x,realY);
							}
						}
		
						if( showHighlights && ((int[])g[8])[i] == 0 && q == 0 )
						{					
							((Sprite)g[7]).draw(j2mEGraphics, highlightX, highlightY);
						}					
		
						i++;
					}
					else
					if( showHighlights && q == 0 )
					{
						((Sprite)g[7]).draw(j2mEGraphics, highlightX, highlightY);
					}
					
					x += stepX;
					realY += stepY;	
					
					if( showHighlights )
					{
						highlightX += stepX;
						highlightY += stepY;
					}
				}
				horizontalOffset -= stepX;
				verticalOffset += stepY;
					
				if( showHighlights  )
				{
					koWidth -= stepX;
					koHeight += stepY;
				}			
			}
		}
	}

	/**
	 * Rebuilds the command list from entry 17: state 1 gets commands 0 and 9, state 2 only 9,
	 * other states none.
	 */
	public static final void updateMenu( Object g[] )
	{
		Engine.clearCommands();
		switch( ((int[])g[10])[17] )
		{
		case 1:
			Engine.addCommand( 0, 0 );
			Engine.addCommand( 9, 0 );
			break;
		case 2:
			Engine.addCommand( 9, 0 );
			return;
		default:
			break;
		}
	}
		
	public final static void releaseAll( Object g[] )
	{		
		((Sprite)g[1]).release();
		((Sprite)g[2]).release();
		((Sprite)g[3]).release();
		((Sprite)g[5]).release();
		((Sprite)g[4]).release();
		((Sprite)g[6]).release();
		((Sprite)g[7]).release();
	}
	
	/**
	 * Slot 7 holds six ints (pointer, score, counters), slot 10 three flags, slots 0 and 1 two 4
	 * by 4 grids and slot 8 the table passed to Engine; runState2 casts these slots, so init must
	 * run first.
	 */
	public static void init( Object g[], Object data[] )
	{
		g[7] = new int[6];
		g[10] = new boolean[3];
		g[0] = new byte[16];
		g[1] = new byte[16];
		g[8] = data;		
	}
		
	/**
	 * Every call, whatever the pointer, ends by committing through Engine and drawing.
	 */
	public final static void runState2( Object g[], int pointer )
	{
		((int[])g[7])[0] = pointer;
				
		switch(((int[])g[7])[0])
		{
		case 0:
			// Step 0 starts a 60000 timer and resets score, wins and the skip flag.
			Engine.showMessageBox( (Object[])g[8], 19, Engine.getText(65545), Engine.getText(65547) );
			Engine.setTimer( (Object[])g[8], 60000 );
			((int[])g[7])[1]=0;
			winCount = 0;
			((boolean[])g[10])[2] = false;
			break;
		case 1:
			// Flag 2, set by step 2, makes the next step 1 skip generation once; it is cleared
			// afterwards either way.
			if( !((boolean[])g[10])[2] )
			{
				((GameCanvas)g[9]).setState(0);
				
				int starCount = 0;
				int maxStars = 5;
				
				// The last difficulty row whose threshold in column 1 is at most winCount sets the
				// count; if none is reached it stays 5.
				for( int t=0;t<Engine.difficultyTable.length;t++ )
				{
					if( winCount >= Engine.difficultyTable[t][1] )
					{
						maxStars = Engine.difficultyTable[t][0];
					}					
				}
							
				// Generate shapes until the wanted count is reached
				while( starCount != maxStars )
				{
					// The grid is rebuilt until its non-zero cells equal maxStars; each pass
					// rewrites every cell.
					for( byte y=0;y<4;y++)
					{
						for( byte x=0;x<4;x++)
						{
							int index = (y<<2)+x;
							int rand = Engine.random(4);
									
							// Value 3 needs a column after the first whose left cell is not 3 and
							// whose grid 1 neighbours are zero, so only columns 1 and 2 qualify.
							if( rand == 0 )
							{
								if( x > 0 && ((byte[])g[0])[index-1] != 3 )
								{
									if( !( index%4-1 < 0 || ((byte[])g[1])[index-1] != 0 ) )
									{
										if( !( index%4+1 >= 4 || ((byte[])g[1])[index+1] != 0 ) )
										{
											((byte[])g[0])[index] = 3;
											continue;
										}
									}
									((byte[])g[0])[index] = 0;
								}
								else
									((byte[])g[0])[index] = 0;
							}
							else
							{
								// Values 1 and 2 never directly follow each other, and neither is
								// placed when the cell two to the left is 1 or 2; blocked cells
								// become 0.
								if( rand == 1 )
								{
									if( x-1 <= -1 || ((byte[])g[0])[index-1] != 2 )
									{
										if( x-2 > -1 && (((byte[])g[0])[index-2] == 1 ||
												((byte[])g[0])[index-2] == 2))
										{
											((byte[])g[0])[index] = 0;
											continue;
										}
										((byte[])g[0])[index] = 1;
										continue;
									}
								}
								else
								if( rand == 2 && ( x-1 <= -1 || ((byte[])g[0])[index-1] != 1 ) )
								{
									if( x-2 > -1 && (((byte[])g[0])[index-2] == 1 ||
											((byte[])g[0])[index-2] == 2 ) )
									{
										((byte[])g[0])[index] = 0;
										continue;
									}
									((byte[])g[0])[index] = 2;
									continue;
								}
								((byte[])g[0])[index] = 0;
							}
						}
					}
					
					starCount = 0;
					for( int t=0;t<((byte[])g[0]).length;t++ )
					{
						if( ((byte[])g[0])[t] != 0 )
						{
							starCount++;
						}
					}
				}
				
				((boolean[])g[10])[1] = false;
				// hole list
				((int[])g[7])[4] = -1;
				// row counter
				((int[])g[7])[2] = 0;
				// col counter
				((int[])g[7])[3] = 0;
				
				// Grid 1 is cleared only here, after generation, so the check for 3 reads the
				// previous round's grid 1.
				for( byte x=0;x<((byte[])g[0]).length;x++ )
					((byte[])g[1])[x] = 0;					
				
				((Sprite[])g[6])[0].setFrame(0);
				((Sprite[])g[6])[1].setFrame(0);
			}
				
			((boolean[])g[10])[2] = false;
			break;
		case 2:
			((boolean[])g[10])[2] = true;
			break;
		case 3:
			((int[])g[7])[5] = 1000;
			// A win adds 7 to the score and one to winCount, which can raise later rounds' shape
			// count.
			if( ((boolean[])g[10])[1] )
			{
				((int[])g[7])[1]+=7;
				Engine.showWin( (Object[])g[8], 10000 );
				winCount++;
			}
			else
				Engine.showLoss( (Object[])g[8], 5000 );
			break;
		case 4:
			// Step 4 passes the accumulated score to Engine.finishGame.
			Engine.finishGame( (Object[])g[8], ((int[])g[7])[1] );
			break;
		default:
			break;
		}
		
		Engine.commit( (Object[])g[8] );
		
		draw( g );
	}

}
