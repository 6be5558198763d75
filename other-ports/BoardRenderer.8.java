/*
 * Drives a puzzle in which amounts are moved between seven slots until slot 6 holds a generated
 * target. Each slot holds an amount and a capacity, both scaled by 1000. All state lives in the
 * caller's Object[]: data[0] is the slot table, data[8] an int array of mode, score, scroll and
 * layout values, data[9] the engine's state, data[10] boolean flags, and data[1] to data[7]
 * sprites. initSprites must run first, since setMode(1) and the scroll read the tile size it
 * stores. setMode switches the mode in data[8][0] and builds each round; tick handles input,
 * scrolling and moving, and calls setMode when a round ends; drawGauge and drawNumber paint a slot
 * offset by the scroll in data[8][6] and [8][7].
 */
import javax.microedition.lcdui.Graphics;

public final class BoardRenderer {

	Object[] data;

	Sprite sprite;
	
	int tick;

	int index;
	
	/**
	 * Capacities a slot may have, in whole units. setMode rounds each capacity up to the first
	 * entry not below it, and the matching index is used as the gauge sprite frame.
	 */
	private static int[] levelValues = {1,2,3,4,6,8,10,13,16,20,25,30};
	/**
	 * Maps a levelValues index to a fill sprite frame, so each three consecutive capacities share
	 * one of four frames.
	 */
	private static int[] frameForStep = {0,0,0,1,1,1,2,2,2,3,3,3};

	/**
	 * Loads sprites into data[1] to data[7], where data[7] holds two. It stores the width and
	 * height of data[7][0] as the tile size in data[8][10] and [8][11], and twenty tile heights in
	 * data[8][12] as the scroll speed per 1000 ticks. data[8] must already be an int array long
	 * enough for setMode, which writes up to index 21.
	 */
	public static final void initSprites(Object[] data) {
		data[1] = new Sprite(Sprite.load(589861,false),false);
		data[2] = new Sprite(Sprite.load(917540,false),false);
		data[3] = new Sprite(Sprite.load(589856,false),false);
		data[7] = new Sprite[2];
		((Sprite[])data[7])[0] = new Sprite(Sprite.load(589836,false),false);
		((Sprite[])data[7])[1] = new Sprite(Sprite.load(524325,false),false);
		data[4] = new Sprite(Sprite.load(917520,false),false);
		data[5] = new Sprite(Sprite.load(524318,false),false);
		data[6] = new Sprite(Sprite.load(786451,true),true);
			((int[])data[8])[10] = ((Sprite[])data[7])[0].getWidth();
			((int[])data[8])[11] = ((Sprite[])data[7])[0].getHeight();
			((int[])data[8])[12] = ((int[])data[8])[11]*20;
	}

	public static final void setMode(Object[] data,int mode){

		((int[])data[8])[0] = mode;
		switch (((int[])data[8])[0]) {
		// Mode 0 starts a session: the engine is set up with a 60000 timer, and the score
		// data[8][1] and the solved-round counter data[8][2] are zeroed.
		case 0:
			Engine.init((Object[]) data[9], 6, Engine.loadResource(65540), Engine
					.loadResource(65547));
			Engine.setTimer((Object[]) data[9], 60000);
			((int[])data[8])[2] = 0;
			((int[])data[8])[1] = 0;
			break;
		case 1:
			// Defaults apply when no row of Engine.levelTable has its threshold reached. Otherwise
			// the last row whose column 0 is at most the solved-round count wins.
			int min = 1;
			int max = 2;
			int perf = 2;
			for(int lp = 0; lp < Engine.levelTable.length;lp++){
				if(((int[])data[8])[2]>=Engine.levelTable[lp][0]){
					min = Engine.levelTable[lp][1];
					max = Engine.levelTable[lp][2];
					perf = Engine.levelTable[lp][3];
				}
			}
			int checkSum,val,safe;

			((boolean[])data[10])[2] = false;
			((boolean[])data[10])[1] = false;
			((int[])data[8])[3] = 0;
			((Sprite)data[3]).setFrame(0);
			checkSum=0;
			val=0;

			safe = 0;
			int safety = 0;
			int p0=0,p1=0,p2=0,p3=0,p4=0,p5=0;
			// ya holds start amounts and xa capacities, in whole units, for the seven slots.
			int ya[] = new int[7];
			int xa[] = new int[7];
			while(safe==0){
				ya[0] = Engine.random(min);
				ya[1] = Engine.random(min);
				ya[2] = Engine.random(min);
				ya[3] = Engine.random(min);
				// Slots 0 to 3 start full: capacity equals amount.
				xa[0] = ya[0];
				xa[1] = ya[1];
				xa[2] = ya[2];
				xa[3] = ya[3];
				ya[4] = Engine.random(max);
				ya[5] = Engine.random(max);
	
				// Slot 4's capacity is its amount plus a random extra, redrawn until it is at
				// least slot 0's and slot 1's capacity and at most 30. Slot 5 does the same
				// against slots 2 and 3.
				do {
					xa[4] = Engine.random(max);
					xa[4] += ya[4];
				} while ((xa[4] < xa[0]) || (xa[4] < xa[1]) || (xa[4]>30));
				do {
					xa[5] = Engine.random(max);
					xa[5] += ya[5];
				} while ((xa[5] < xa[2]) || (xa[5] < xa[3]) || (xa[5]>30));
	
				// pick random slots until exactly perf of them are used and their sum fits
				checkSum = 99;
				// A slot joins a try on a random(2) draw, and only if its amount is nonzero.
				// checkSum starts at 99 so at least one try runs.
				while(((p0+p1+p2+p3+p4+p5 != perf)||(checkSum>30))&&safety<50){
					safety ++;
					p0 = ((Engine.random(2)<1)?0:((ya[0]==0)?0:1));
					p1 = ((Engine.random(2)<1)?0:((ya[1]==0)?0:1));
					p2 = ((Engine.random(2)<1)?0:((ya[2]==0)?0:1));
					p3 = ((Engine.random(2)<1)?0:((ya[3]==0)?0:1));
					p4 = ((Engine.random(2)<1)?0:((ya[4]==0)?0:1));
					p5 = ((Engine.random(2)<1)?0:((ya[5]==0)?0:1));
					val = 0;
					val += ((p0>0)?ya[0] : 0);
					val += ((p1>0)?ya[1] : 0);
					val += ((p2>0)?ya[2] : 0);
					val += ((p3>0)?ya[3] : 0);
					val += ((p4>0)?ya[4] : 0);
					val += ((p5>0)?ya[5] : 0);
					checkSum = val;
				}
				// After 50 tries without a fit, every amount is regenerated and the search
				// restarts from zero tries.
				if(safety>=50){
					safety = 0;
					System.out.println("Safety");
				}else{
					safe = 1;
				}
			}
			
			// The chosen sum becomes the target. Slot 6 starts with random(checkSum) and gets
			// capacity 2 + checkSum + random(5), capped at 30.
			val = Engine.random(checkSum);
			ya[6] = val;
			xa[6] = 2+(checkSum+Engine.random(5));
			if(xa[6]>30){
				xa[6] = 30;
			}
			for(int lp = 0; lp < 7;lp++){
				val = lp;
				safe = 0;
				// Rounds a capacity up to the smallest levelValues entry not below it: 7 becomes
				// 8, 21 becomes 25, and zero stays zero.
				for(int lp2 = (levelValues.length-1);lp2>=0;lp2--){
					if(xa[val]<=levelValues[lp2]){
						safe = lp2;
					}
				}
				if(xa[val]>0){
					xa[val] = levelValues[safe];
				}
				((int[][])data[0])[lp][0] = ya[lp]*1000;
				((int[][])data[0])[lp][1] = xa[lp]*1000;
			}
			((int[])data[8])[5] = checkSum*1000;

			// Horizontal layout in tile widths: half the gauge frame width for the capacity,
			// divided by data[8][10], plus one. For example, frame width 40 and tile width 8 give
			// 20/8 + 1 = 3.
			val = ((readFrameValue(data,((int[][])data[0])[0][1],2)>>1)/((int[])data[8])[10])+1;
			((int[])data[8])[18] = val;

			val = ((readFrameValue(data,((int[][])data[0])[1][1],2)>>1)/((int[])data[8])[10])+1;
			((int[])data[8])[19] = val;

			val = ((readFrameValue(data,((int[][])data[0])[2][1],2)>>1)/((int[])data[8])[10])+1;
			((int[])data[8])[20] = val;

			val = ((readFrameValue(data,((int[][])data[0])[3][1],2)>>1)/((int[])data[8])[10])+1;
			((int[])data[8])[21] = val;

			val = ((readFrameValue(data,((int[][])data[0])[4][1],2)>>1)/((int[])data[8])[10])+1;
			((int[])data[8])[16] = val;
			// Slot 4's offset is raised to at least twice slot 1's; slot 5's below is raised to at
			// least twice slot 2's.
			if(((int[])data[8])[16]<(((int[])data[8])[19]<<1)){
				((int[])data[8])[16] = (((int[])data[8])[19]<<1);
			}
			val = ((readFrameValue(data,((int[][])data[0])[5][1],2)>>1)/((int[])data[8])[10])+1;
			((int[])data[8])[17] = val;
			if(((int[])data[8])[17]<(((int[])data[8])[20]<<1)){
				((int[])data[8])[17] = (((int[])data[8])[20]<<1);
			}

			// Vertical offsets are three tile heights plus the frame height for the capacity of
			// slot 6, 4 and 5, stored in data[8][13] to [8][15]. Selection then starts on slot 6.
			val = ((((int[])data[8])[11]*3)+(readFrameValue(data,((int[][])data[0])[6][1],3)));
			((int[])data[8])[13] = val;
			val = ((((int[])data[8])[11]*3)+(readFrameValue(data,((int[][])data[0])[4][1],3)));
			((int[])data[8])[14] = val;
			val = ((((int[])data[8])[11]*3)+(readFrameValue(data,((int[][])data[0])[5][1],3)));
			((int[])data[8])[15] = val;
			((int[])data[8])[4] = 6;

			computeTargets(data);
			break;
		case 3:
			// Mode 3 settles a round. A set flag data[10][2] adds 7 to the score and counts a
			// solved round, which reaches later rows of Engine.levelTable.
			if(((boolean[])data[10])[2]){
				((int[])data[8])[1]=((int[])data[8])[1]+7;
				Engine.onSuccess((Object[])data[9],10000);
				((int[])data[8])[2]=((int[])data[8])[2]+1;
			}else{
				Engine.onFailure((Object[])data[9],5000);
			}
			break;
		case 4:
			Engine.submitScore((Object[])data[9],((int[])data[8])[1]);
			break;
		case 6:
			break;
		}
		// Every mode value, including unlisted ones, ends by clearing keys and calling refresh.
		Engine.clearKeys((Object[])data[9]);
		refresh(data);
	}

	/**
	 * Takes a capacity scaled by 1000 and finds its levelValues index the way setMode does;
	 * anything above 30 units falls back to index 0. It leaves data[1] on that frame and returns
	 * the frame rectangle's x, y, width or height for indx 0 to 3, and 0 for any other indx.
	 */
	private static int readFrameValue(Object[] data,int val,int indx){
		val = val/1000;
		int m = 0;
		for(int lpx = (levelValues.length-1);lpx>=0;lpx--){
			if(val<=levelValues[lpx]){
				m = lpx;
			}
		}
		((Sprite)data[1]).setFrame(m);
		switch(indx){
			case 0:
				return (((Sprite)data[1]).getFrameRect(0)[0]);
			case 1:
				return (((Sprite)data[1]).getFrameRect(0)[1]);
			case 2:
				return (((Sprite)data[1]).getFrameRect(0)[2]);
			case 3:
				return (((Sprite)data[1]).getFrameRect(0)[3]);
		}
		return 0;
	}
	// scroll target for the currently selected slot
	private static void computeTargets(Object[] data){
		// For slots 0 to 3, x combines ±data[8][16] or data[8][17] with the slot's own tile-width
		// offset. For slots 0 and 1, y is data[8][13] plus [8][14]; for slots 2 and 3, plus
		// [8][15]. Slots 4 and 5 use their bare offsets, and slot 6 or any other index gives
		// (0,0).
		if(((int[])data[8])[4]==0){
			((int[])data[8])[8] = (((int[])data[8])[16]*((int[])data[8])[10])+(((int[])data[8])[18]*((int[])data[8])[10]);
			((int[])data[8])[9] = (((int[])data[8])[13]+((int[])data[8])[14]);
		} else if(((int[])data[8])[4]==1){
			((int[])data[8])[8] = ((((int[])data[8])[16]*((int[])data[8])[10])-(((int[])data[8])[19]*((int[])data[8])[10]));
			((int[])data[8])[9] = ((((int[])data[8])[13]+((int[])data[8])[14]));
		} else if(((int[])data[8])[4]==2){
			((int[])data[8])[8] = -((((int[])data[8])[17]*((int[])data[8])[10]))+(((int[])data[8])[20]*((int[])data[8])[10]);
			((int[])data[8])[9] = ((((int[])data[8])[13]+((int[])data[8])[15]));
		} else if(((int[])data[8])[4]==3){
			((int[])data[8])[8] = -((((int[])data[8])[17]*((int[])data[8])[10]))-(((int[])data[8])[21]*((int[])data[8])[10]);
			((int[])data[8])[9] = ((((int[])data[8])[13]+((int[])data[8])[15]));
		} else if(((int[])data[8])[4]==4){
			((int[])data[8])[8] = ((int[])data[8])[16]*((int[])data[8])[10];
			((int[])data[8])[9] = ((((int[])data[8])[13]));
		} else if(((int[])data[8])[4]==5){
			((int[])data[8])[8] = -((((int[])data[8])[17]*((int[])data[8])[10]));
			((int[])data[8])[9] = ((((int[])data[8])[13]));
		} else {
			((int[])data[8])[8] = 0;
			((int[])data[8])[9] = 0;
		}
	}

	/**
	 * Consumes flag data[10][0]: in mode 0 it starts the first round, and in mode 4 it makes tick
	 * return 2. Every other path returns 0.
	 */
	public static final int tick(Object[] data, int deltaTicks) {

		if (((boolean[])data[10])[0]) {
			((boolean[])data[10])[0] = false;
			
			if (((int[])data[8])[0] == 0) {
				setMode(data,1);
			} else if (((int[])data[8])[0] == 4) {
				return 2;
			}
		}

		int move;
		int x;
		int dpad;
		int pressed;

		if (((int[])data[8])[0] == 1) { // Game

			pressed = Engine.updateKeys((Object[]) data[9], deltaTicks);
			
			// The view moves toward the target at data[8][12] per 1000 ticks. When it passes the
			// target, the position is set to the target so the two compare equal next tick.
			if(((int[])data[8])[9]!=((int[])data[8])[7]){
				// For example, data[8][12] = 200 and deltaTicks 50 give a step of 10.
				if(((int[])data[8])[9]<((int[])data[8])[7]){
					((int[])data[8])[7] -= (deltaTicks*((int[])data[8])[12]/1000);
					if(((int[])data[8])[9]>((int[])data[8])[7]){
						((int[])data[8])[7] = ((int[])data[8])[9];
					}
				}else if(((int[])data[8])[9]>((int[])data[8])[7]){
					((int[])data[8])[7] += (deltaTicks*((int[])data[8])[12]/1000);
					if(((int[])data[8])[9]<((int[])data[8])[7]){
						((int[])data[8])[7] = ((int[])data[8])[9];
					}				
				}
			}
			if(((int[])data[8])[8]!=((int[])data[8])[6]){
				if(((int[])data[8])[8]<((int[])data[8])[6]){
					((int[])data[8])[6] -= (deltaTicks*((int[])data[8])[12]/1000);
					if(((int[])data[8])[8]>((int[])data[8])[6]){
						((int[])data[8])[6] = ((int[])data[8])[8];
					}
				}else if(((int[])data[8])[8]>((int[])data[8])[6]){
					((int[])data[8])[6] += (deltaTicks*((int[])data[8])[12]/1000);
					if(((int[])data[8])[8]<((int[])data[8])[6]){
						((int[])data[8])[6] = ((int[])data[8])[8];
					}				
				}
			}
			// Key result 3 ends the game and submits the score. Results 0 and 1 read the engine's
			// key state at index 21.
			if (pressed == 3) {
				setMode(data,4);
				
			} else if ((pressed == 0) || (pressed == 1)) {

				dpad = ((int[])((Object[]) data[9])[21])[2];

				// A zero in entry 2 ends the round as mode 3; with no success flag set, it counts
				// as a failure.
				if (dpad == 0) {
					setMode(data,3);
				} else {
					// Bit 0x10 starts a pour from the selected slot. Bits 0x4 and 0x8 are tested
					// first but do nothing, so holding either one hides 0x1 and 0x2.
					if ((((int[])((Object[]) data[9])[21])[1] & 0x10) != 0) {
						((boolean[])data[10])[1] = true;
					} else if ((((int[])((Object[]) data[9])[21])[1] & 0x4) != 0) {
					} else if ((((int[])((Object[]) data[9])[21])[1] & 0x8) != 0) {
					} else if ((((int[])((Object[]) data[9])[21])[1] & 0x1) != 0) {
						// Moves the selection back with wrap from 0 to 6, skipping slots of zero
						// capacity; it stays put while a pour runs. The skip loop ends only at a
						// slot with nonzero capacity.
						if (!((boolean[])data[10])[1]) {
							((int[])data[8])[4] -= 1;
							if (((int[])data[8])[4] < 0) {
								((int[])data[8])[4] = 6;
							}
							while (((int[][])data[0])[((int[])data[8])[4]][1] == 0) {
								((int[])data[8])[4] -= 1;
								if (((int[])data[8])[4] < 0) {
									((int[])data[8])[4] = 6;
								}
							}
						}
						computeTargets(data);
					} else if ((((int[])((Object[]) data[9])[21])[1] & 0x2) != 0) {
						// Same as above going forwards, with wrap from 6 to 0.
						if (!((boolean[])data[10])[1]) {
							((int[])data[8])[4] += 1;
							if (((int[])data[8])[4] > 6) {
								((int[])data[8])[4] = 0;
							}

							while (((int[][])data[0])[((int[])data[8])[4]][1] == 0) {
								((int[])data[8])[4] += 1;
								if (((int[])data[8])[4] > 6) {
									((int[])data[8])[4] = 0;
								}
							}
						}						
						computeTargets(data);
					}
				}
				Engine.clearKeys((Object[]) data[9]);
			}
			// A pour drains the selected slot at 15000 scaled units per 1000 ticks; deltaTicks 100
			// moves 1500. The last step moves only what is left and ends the pour.
			if (((boolean[])data[10])[1]) {
				((int[])data[8])[3]+= deltaTicks;
				((Sprite) data[3]).update(deltaTicks);
				if (((int[][])data[0])[((int[])data[8])[4]][0] > (deltaTicks*15000/1000)) {
					move = (deltaTicks*15000/1000);
					((int[][])data[0])[((int[])data[8])[4]][0] -= (deltaTicks*15000/1000);
					((int[][])data[0])[((int[])data[8])[4]][2] = 1;
				} else {
					move = ((int[][])data[0])[((int[])data[8])[4]][0];
					((int[][])data[0])[((int[])data[8])[4]][0] = 0;
					((int[][])data[0])[((int[])data[8])[4]][2] = 0;
					((boolean[])data[10])[1] = false;
					((int[])data[8])[3] = 0;
					((Sprite) data[3]).setFrame(0);
				}
				// Slots 0 and 1 pour into 4, 2 and 3 into 5, and 4 and 5 into 6. The receiver is
				// clipped to its capacity, so excess is lost, and a pour from slot 6 only drains
				// it.
				switch (((int[])data[8])[4]) {
				case 0:
					((int[][])data[0])[4][0] += move;
					if (((int[][])data[0])[4][0]>((int[][])data[0])[4][1]) {
						((int[][])data[0])[4][0] = ((int[][])data[0])[4][1];
					}
					break;
				case 1:
					((int[][])data[0])[4][0] += move;
					if (((int[][])data[0])[4][0]>((int[][])data[0])[4][1]) {
						((int[][])data[0])[4][0] = ((int[][])data[0])[4][1];
					}
					break;
				case 2:
					((int[][])data[0])[5][0] += move;
					if (((int[][])data[0])[5][0]>((int[][])data[0])[5][1]) {
						((int[][])data[0])[5][0] = ((int[][])data[0])[5][1];
					}
					break;
				case 3:
					((int[][])data[0])[5][0] += move;
					if (((int[][])data[0])[5][0]>((int[][])data[0])[5][1]) {
						((int[][])data[0])[5][0] = ((int[][])data[0])[5][1];
					}
					break;
				case 4:
					((int[][])data[0])[6][0] += move;
					if (((int[][])data[0])[6][0]>((int[][])data[0])[6][1]) {
						((int[][])data[0])[6][0] = ((int[][])data[0])[6][1];
					}
					break;
				case 5:
					((int[][])data[0])[6][0] += move;
					if (((int[][])data[0])[6][0]>((int[][])data[0])[6][1]) {
						((int[][])data[0])[6][0] = ((int[][])data[0])[6][1];
					}
					break;
				}
			}else{
				((Sprite) data[6]).update(deltaTicks);
				// With no pour running, the round is lost once the total of all amounts falls
				// below the target data[8][5], and won once slot 6 holds exactly the target. The
				// repeated mode test allows only one setMode(3) per tick.
				move = 0;
				for(x = 0; x < 7;x++){
					move = move + ((int[][])data[0])[x][0];
				}
				if(((int[])data[8])[0]==1 && move<((int[])data[8])[5]){
					setMode(data,3);
				}
				if (((int[])data[8])[0]==1 && ((int[][])data[0])[6][0] == ((int[])data[8])[5]) {
					((boolean[])data[10])[2] = true;
					setMode(data,3);
				}
			}
		} else if (((int[])data[8])[0] == 3) {
			// Mode 3 lasts one tick: the next tick builds a new round.
			setMode(data,1);
		}
		return 0;
	}

	/**
	 * Paints value's decimal digits right to left from the rightmost position, x - w/2 +
	 * w*digits/2. For example, width 8 and value 123 paint 3, 2 and 1 at x+8, x and x-8. Zero
	 * paints a single 0 at x.
	 */
	private static void drawNumber(Object[] data,Graphics g,int value,int x,int y,int c) {
		int offx = ((Sprite)data[4]).getWidth();
		int scala = 0;
		x = (x - (offx>>1));
		int scalv = value;
		while(value > 0){
			value/=10;
			scala ++;
		}
		if(scalv==0){
			x = x + (offx>>1);
		}else{
			x = x + ((offx*scala)>>1);
		}
		do {
			int digit = scalv%10;
			((Sprite)data[4]).setFrame(digit);
			((Sprite)data[4]).paint(g,(x+((int[])data[8])[6]),(y+((int[])data[8])[7]));
			scalv/=10;
			x = x - offx;
		}while (scalv != 0);
	}

	/**
	 * Paints one slot with x as the gauge's centre and y its bottom. It draws the amount offset
	 * (scaled by 1000 and clipped to max) as fill inside the frame chosen by capacity max. It adds
	 * the pointer at the surface during a pour when drawPointer is true, and the whole-unit amount
	 * at half height.
	 */
	private static void drawGauge(Object[] data,Graphics g,int x,int y,int max,int offset,boolean drawPointer) {

		int screenW = Engine.screenWidth();
		int screenH = Engine.screenHeight();

		int ol = offset;
		int mol = max;
		offset = 0;
		if(ol>mol){
			ol=mol;
		}
		max = max/1000;
		int m = 0;
		for(int lpx = (levelValues.length-1);lpx>=0;lpx--){
			if(max<=levelValues[lpx]){
				m = lpx;
			}
		}
		((Sprite)data[1]).setFrame(m);
		int offx = ((Sprite)data[1]).getFrameRect(offset)[0];
		int offy = ((Sprite)data[1]).getFrameRect(offset)[1];
		int width = ((Sprite)data[1]).getFrameRect(offset)[2];
		int height = ((Sprite)data[1]).getFrameRect(offset)[3];
		offset = height*ol/(levelValues[m]*1000);
		// A nonzero amount keeps a tenth of the frame as a floor: height/10 + (height - height/10)
		// * amount / capacity. Height 100, capacity 10000 and amount 5000 give 10 + 90*5000/10000
		// = 55; amount 0 gives 0.
		offset = (height/10)+((height-(height/10))*ol/(levelValues[m]*1000));
		if(ol==0){
			offset = height*ol/(levelValues[m]*1000);
		}
	
		// The clip limits the fill sprite, drawn with its top at y - offset, to the frame
		// rectangle, so only the filled height shows.
		g.setClip((x-(width>>1))+((int[])data[8])[6], (y-(height))+((int[])data[8])[7], width, height);

		((Sprite)data[2]).setFrame(frameForStep[m]);
		((Sprite)data[2]).paint(g,(x-(width>>1))+((int[])data[8])[6],((y-(offset))+((int[])data[8])[7]));
		
		if(((boolean[])data[10])[1]&&(drawPointer)){
			((Sprite)data[3]).paint(g,(x-(((Sprite)data[3]).getWidth()>>1))+((int[])data[8])[6],((y-(offset))+((int[])data[8])[7]));
		}

		// The full-screen clip is restored so the frame and number are drawn unclipped.
		g.setClip(0,0, screenW, screenH);

		((Sprite)data[1]).paint(g,(x-offx-(width>>1))+((int[])data[8])[6],(y-offy-(height))+((int[])data[8])[7]);
		
		drawNumber(data,g,ol/1000,x,y- (height>>1),1);
	
	}

}
