/*
 * Runs one round of a pouring puzzle over shared state arrays. setMode switches the round mode in
 * state[1][0]; mode 1 rolls seven slots into state[10] as {amount, capacity, flag} in thousandths,
 * lays them out and calls computeTargets. update2 runs once per frame: it starts the round from
 * mode 0, scrolls the view offset state[1][6..7] toward the target state[1][8..9] and reads input
 * to select a slot or start pouring. It also moves content between slots and checks for a win or
 * loss. drawGauge and drawNumber draw one slot at a time, shifted by the same view offset.
 */
import javax.microedition.lcdui.Graphics;

public final class Dashboard
{
    Sprite gaugeSprites;

    int anchor;

    int delay;

    /**
     * Capacities are rounded up to one of these steps, and the index of the step is the gauge
     * frame of the frame sprite in state[2], so a capacity above 30 has no frame of its own.
     */
    private static int[] gearRatios =
    {
        1,
        2,
        3,
        4,
        6,
        8,
        10,
        13,
        16,
        20,
        25,
        30
    };

    /**
     * Maps each gauge frame to the frame of the fill sprite in state[3]: three neighbouring sizes
     * share one fill image.
     */
    private static int[] gearGroups =
    {
        0,
        0,
        0,
        1,
        1,
        1,
        2,
        2,
        2,
        3,
        3,
        3,
    };

    /**
     * Stores mode m in state[1][0], then runs that mode's entry work. Mode 0 resets the round
     * counters, mode 1 builds a new puzzle, mode 3 applies the outcome of a finished puzzle and
     * mode 4 reports the score. Each call ends with a flush and updateState, so even an unlisted
     * mode such as 2 runs those.
     */
    public static final void setMode(Object[] state,int m)
    {
        ((int[])state[1])[0]=m;
        switch(((int[])state[1])[0])
        {
            // Entry mode: clears the score in state[1][1] and the level counter in state[1][2]
            // before the first puzzle.
            case 0:
                GameUtil.showLabel(((Object[])state[9]),6,GameUtil.text(0x74),GameUtil.text(0x81));
                GameUtil.setTimeout(((Object[])state[9]),60000);
                ((int[])state[1])[2]=0;
                ((int[])state[1])[1]=0;
                break;
            // Builds a puzzle whose difficulty comes from the level counter in state[1][2].
            case 1:
                int startRange=1;
                int extraRange=2;
                int pickCount=2;
				Object[] st=state;
				int t;
				// The loop does not break, so the last row whose threshold is at or below the
				// counter wins. If no row matches, the defaults 1, 2 and 2 stay.
				for(t=0;t<GameUtil.levelTable.length;t++)
                {
                    if(((int[])st[1])[2]>=GameUtil.levelTable[t][0])
                    {
                        startRange=GameUtil.levelTable[t][1];
                        extraRange=GameUtil.levelTable[t][2];
                        pickCount=GameUtil.levelTable[t][3];
                    }
                }
                ((boolean[])st[0])[2]=false;
                // Slots 0 to 3 are sources, slots 4 and 5 are middle containers, and slot 6 is the
                // final container that must end up holding exactly targetSum.
                int[] startValues=new int[7];
                int[] capacities=new int[7];
                int targetSum=99;
				int pick0=0,pick1=0,pick2=0,pick3=0,pick4=0,pick5=0;
				int pass=0;
				t=0;
				// Roll new values until pickCount of them add up to at most 30;
				// after 50 failed tries the values are rolled again.
				while(pass==0){
					startValues[0]=GameUtil.random(startRange);
					startValues[1]=GameUtil.random(startRange);
					startValues[2]=GameUtil.random(startRange);
					startValues[3]=GameUtil.random(startRange);
					// Capacity equals the start value, so each source slot begins full.
					capacities[0]=startValues[0];
					capacities[1]=startValues[1];
					capacities[2]=startValues[2];
					capacities[3]=startValues[3];
					startValues[4]=GameUtil.random(extraRange);
					startValues[5]=GameUtil.random(extraRange);
					// Slot 4 must be able to take all of slot 0 or slot 1 and hold at most 30, so
					// the capacity is rolled again until it meets both limits.
					do
					{
						capacities[4]=startValues[4]+GameUtil.random(extraRange);
					}
					while(capacities[4]<startValues[0]||capacities[4]<startValues[1]||capacities[4]>30);
					// The same rule for slot 5 with sources 2 and 3.
					do
					{
						capacities[5]=startValues[5]+GameUtil.random(extraRange);
					}
					while(capacities[5]<startValues[2]||capacities[5]<startValues[3]||capacities[5]>30);
					targetSum=99;

					// Slots that start empty can never be picked, and targetSum is the sum of the
					// picked start values. For example, picking slot 0 holding 3 and slot 4
					// holding 5 gives a targetSum of 8. The loop ends as soon as exactly pickCount
					// slots are picked with a sum of 30 or less.
					while((pick0+pick1+pick2+pick3+pick4+pick5!=pickCount||targetSum>30)&&t<50)
					{
						t++;
						pick0=GameUtil.random(2)<1?0:(startValues[0]==0?0:1);
						pick1=GameUtil.random(2)<1?0:(startValues[1]==0?0:1);
						pick2=GameUtil.random(2)<1?0:(startValues[2]==0?0:1);
						pick3=GameUtil.random(2)<1?0:(startValues[3]==0?0:1);
						pick4=GameUtil.random(2)<1?0:(startValues[4]==0?0:1);
						pick5=GameUtil.random(2)<1?0:(startValues[5]==0?0:1);
						targetSum=(pick0>0?startValues[0]:0)+(pick1>0?startValues[1]:0)+(pick2>0?startValues[2]:0)+(pick3>0?startValues[3]:0)+(pick4>0?startValues[4]:0)+(pick5>0?startValues[5]:0);
					}
					// t counts tries across this inner loop. It is reset only when the tries run
					// out, so the next pass gets a fresh 50.
					if(t>=50){
						t=0;
						System.out.println("Safety");
					}else{
						pass=1;
					}
				}
                // Slot 6 starts partly filled and gets room for the target plus 2 to 6 extra
                // units. For example, with a target of 8 and a roll of 3 the capacity is 13, which
                // the rounding below raises to 13.
                startValues[6]=GameUtil.random(targetSum);
                capacities[6]=GameUtil.random(5)+targetSum+2;
                if(capacities[6]>30)
                {
                    capacities[6]=30;
                }
                // Each capacity is rounded up to the smallest step in gearRatios that fits it, so
                // 7 becomes 8 and 11 becomes 13. A capacity of 0 is left at 0, which marks an
                // empty slot that selection skips.
                for(int n=0;n<7;n++)
                {
                    int frame=0;
                    for(int r=gearRatios.length-1;r>=0;r--)
                    {
                        if(capacities[n]<=gearRatios[r])
                        {
                            frame=r;
                        }
                    }
                    if(capacities[n]>0)
                    {
                        capacities[n]=gearRatios[frame];
                    }
					((int[][])st[10])[n][0]=startValues[n]*1000;
                    ((int[][])st[10])[n][1]=capacities[n]*1000;
                }
                ((int[])st[1])[5]=targetSum*1000;
                // Horizontal layout: each slot's column count is half of its gauge frame width
                // divided by the unit size state[1][10], plus 1. For example, width 40 with unit 8
                // gives 20/8+1 = 3.
                int unitSize=((int[])st[1])[10];
                int offset=((int[])st[1])[11];
                int tableValue=readTableValue(st,((int[][])st[10])[0][1],2);
				int	half=tableValue>>1;
                int cells=half/unitSize+1;
                ((int[])st[1])[18]=cells;
                tableValue=readTableValue(st,((int[][])st[10])[1][1],2);
				half=tableValue>>1;
                cells=half/unitSize+1;
                ((int[])st[1])[19]=cells;
                tableValue=readTableValue(st,((int[][])st[10])[2][1],2);
				half=tableValue>>1;
                cells=half/unitSize+1;
                ((int[])st[1])[20]=cells;
                tableValue=readTableValue(st,((int[][])st[10])[3][1],2);
				half=tableValue>>1;
                cells=half/unitSize+1;
                ((int[])st[1])[21]=cells;
                tableValue=readTableValue(st,((int[][])st[10])[4][1],2);
                half=tableValue>>1;
                cells=half/unitSize+1;
                ((int[])st[1])[16]=cells;
                // Slot 4 is pushed out to at least twice slot 1's column count, so slots 0 and 1,
                // which computeTargets places relative to it, fit beside it. Slot 5 does the same
                // for slot 2 below.
                if(((int[])st[1])[16]<((int[])st[1])[19]<<1)
                {
                    ((int[])st[1])[16]=((int[])st[1])[19]<<1;
                }
                tableValue=readTableValue(st,((int[][])st[10])[5][1],2);
                half=tableValue>>1;
                cells=half/unitSize+1;
                ((int[])st[1])[17]=cells;
                if(((int[])st[1])[17]<((int[])st[1])[20]<<1)
                {
                    ((int[])st[1])[17]=((int[])st[1])[20]<<1;
                }
                // Vertical layout: the gauge heights (frame data index 3) of slots 6, 4 and 5,
                // each plus three times state[1][11], become the y distances that computeTargets
                // adds up.
                tableValue=readTableValue(st,((int[][])st[10])[6][1],3);
                ((int[])st[1])[13]=tableValue+offset*3;
                tableValue=readTableValue(st,((int[][])st[10])[4][1],3);
                ((int[])st[1])[14]=tableValue+offset*3;
                tableValue=readTableValue(st,((int[][])st[10])[5][1],3);
                ((int[])st[1])[15]=tableValue+offset*3;
                ((int[])st[1])[4]=6;
                // Slot 6 is selected first, so computeTargets falls into its last branch and the
                // view target is 0,0.
                computeTargets(st);
                break;
            // Results: a solved puzzle adds 7 to the score, adds 10000 to the timer and raises the
            // level counter. A failed one pauses for 5000.
            case 3:
                if(((boolean[])state[0])[2])
                {
                    ((int[])state[1])[1]=((int[])state[1])[1]+7;
                    GameUtil.addTime(((Object[])state[9]),10000);
                    ((int[])state[1])[2]=((int[])state[1])[2]+1;
                }
                else
                {
                    GameUtil.pause(((Object[])state[9]),5000);
                }
                break;
            // Round over: the score in state[1][1] is passed on as the step value.
            case 4:
                GameUtil.setStep(((Object[])state[9]),((int[])state[1])[1]);
                break;
        }
        // Runs for every mode, after that mode's entry work.
        GameUtil.flush(((Object[])state[9]));

        updateState(state);
    }

    /**
     * Finds the gauge frame for a capacity in thousandths, with the same round-up search as
     * setMode, and returns one value of that frame's data. Indices 0 and 1 are the drawing offsets
     * and 2 and 3 the width and height, as drawGauge uses them. Any other index returns 0. It
     * leaves state[2] set to that frame.
     */
    private static int readTableValue(Object[] state,int inputValue,int index)
    {
        int level=inputValue/1000;
        int frameIndex=0;
        for(int i=gearRatios.length-1;i>=0;i--)
        {
            if(level<=gearRatios[i])
            {
                frameIndex=i;
            }
        }
        ((Sprite)state[2]).setFrame(frameIndex);
        switch(index)
        {
            case 0:
                return ((Sprite)state[2]).getFrameData(0)[0];
            case 1:
                return ((Sprite)state[2]).getFrameData(0)[1];
            case 2:
                return ((Sprite)state[2]).getFrameData(0)[2];
            case 3:
                return ((Sprite)state[2]).getFrameData(0)[3];
        }
        return 0;
    }

    /**
     * Sets the view target for the selected slot state[1][4]: x in state[1][8] and y in
     * state[1][9]. Slots 4 and 5 sit right and left of the centre by their column counts times the
     * unit, and slots 0/1 and 2/3 are placed from slot 4 and slot 5 respectively. For example,
     * slot 1 with 6 columns for slot 4, 2 columns for itself and unit 8 gives x = (6-2)*8 = 32.
     * Slot 6 and any other value give 0,0.
     */
    private static void computeTargets(Object[] state)
    {
        if(((int[])state[1])[4]==0)
        {
            ((int[])state[1])[8]=
            ((int[])state[1])[16]*((int[])state[1])[10]+
            ((int[])state[1])[18]*((int[])state[1])[10];
            ((int[])state[1])[9]=
            ((int[])state[1])[13]+
            ((int[])state[1])[14];
        }
        else if(((int[])state[1])[4]==1)
        {
            ((int[])state[1])[8]=
            ((int[])state[1])[16]*((int[])state[1])[10]-
            ((int[])state[1])[19]*((int[])state[1])[10];
            ((int[])state[1])[9]=
            ((int[])state[1])[13]+
            ((int[])state[1])[14];
        }
        else if(((int[])state[1])[4]==2)
        {
            ((int[])state[1])[8]=
            -(((int[])state[1])[17]*((int[])state[1])[10])+
            ((int[])state[1])[20]*((int[])state[1])[10];
            ((int[])state[1])[9]=
            ((int[])state[1])[13]+
            ((int[])state[1])[15];
        }
        else if(((int[])state[1])[4]==3)
        {
            ((int[])state[1])[8]=
            -(((int[])state[1])[17]*((int[])state[1])[10])-
            ((int[])state[1])[21]*((int[])state[1])[10];
            ((int[])state[1])[9]=
            ((int[])state[1])[13]+
            ((int[])state[1])[15];
        }
        else if(((int[])state[1])[4]==4)
        {
            ((int[])state[1])[8]=
            ((int[])state[1])[16]*((int[])state[1])[10];
            ((int[])state[1])[9]=
            ((int[])state[1])[13];
        }
        else if(((int[])state[1])[4]==5)
        {
            ((int[])state[1])[8]=
            -(((int[])state[1])[17]*((int[])state[1])[10]);
            ((int[])state[1])[9]=
            ((int[])state[1])[13];
        }
        else
        {
            ((int[])state[1])[8]=0;
            ((int[])state[1])[9]=0;
        }
    }

    /**
     * Per-frame update, where elapsed is in milliseconds. It returns 2 only when the start flag
     * arrives in mode 4, and 0 otherwise. In mode 1 it scrolls, handles input, pours, and ends the
     * puzzle through setMode(3). Mode 3 lasts a single call.
     */
    public static final int update2(Object[] state,int elapsed)
    {
        // state[0][0] is a one-shot start flag: it is cleared here, then it either starts the
        // first puzzle from mode 0 or ends the game from mode 4.
        if(((boolean[])state[0])[0])
        {
            ((boolean[])state[0])[0]=false;
            if(((int[])state[1])[0]==0)
            {
                setMode(state,1);
            }
            else if(((int[])state[1])[0]==4)
            {
                return 2;
            }
        }
        if(((int[])state[1])[0]==1)
        {
            // Input is read before scrolling, but any mode change it causes is handled only after
            // the scroll step below.
            int input=GameUtil.readInput(((Object[])state[9]),elapsed);
            // Scroll the view offsets towards their targets without overshooting
            if(((int[])state[1])[9]!=((int[])state[1])[7])
            {
                // When a step passes the target, the position is set to the target, so the
                // view never oscillates.
                if(((int[])state[1])[9]<((int[])state[1])[7])
                {
					// The step is speed state[1][12] per second scaled to elapsed milliseconds.
					// For example, speed 200 over 50 ms moves 10 units toward the target.
					int next=((int[])state[1])[7]-elapsed*((int[])state[1])[12]/1000;
                    ((int[])state[1])[7]=next;
                    if(((int[])state[1])[9]>((int[])state[1])[7])
                    {
                        ((int[])state[1])[7]=((int[])state[1])[9];
                    }
                }
                else if(((int[])state[1])[9]>((int[])state[1])[7])
                {
					int next=((int[])state[1])[7]+elapsed*((int[])state[1])[12]/1000;
                    ((int[])state[1])[7]=next;
                    if(((int[])state[1])[9]<((int[])state[1])[7])
                    {
                        ((int[])state[1])[7]=((int[])state[1])[9];
                    }
                }
            }
            // The same clamped approach for the x offset state[1][6] toward state[1][8].
            if(((int[])state[1])[8]!=((int[])state[1])[6])
            {
                if(((int[])state[1])[8]<((int[])state[1])[6])
                {
					int next=((int[])state[1])[6]-elapsed*((int[])state[1])[12]/1000;
                    ((int[])state[1])[6]=next;
                    if(((int[])state[1])[8]>((int[])state[1])[6])
                    {
                        ((int[])state[1])[6]=((int[])state[1])[8];
                    }
                }
                else if(((int[])state[1])[8]>((int[])state[1])[6])
                {
					int next=((int[])state[1])[6]+elapsed*((int[])state[1])[12]/1000;
                    ((int[])state[1])[6]=next;
                    if(((int[])state[1])[8]<((int[])state[1])[6])
                    {
                        ((int[])state[1])[6]=((int[])state[1])[8];
                    }
                }
            }
            // Input 3 quits to mode 4. Inputs 0 and 1 are acted on through the key bits in
            // state[9][2][1], unless state[9][2][2] is 0, which ends the puzzle as a loss or a win
            // depending on state[0][2].
            if(input==3)
            {
                setMode(state,4);
            }
            else if(input==0||input==1)
            {
                // Bit 0x10 starts pouring from the selected slot. Bits 1 and 2 step the selection,
                // but only while bits 4 and 8 are clear.
                if(((int[])((Object[])state[9])[2])[2]==0)
                {
                    setMode(state,3);
                }
                else if((((int[])((Object[])state[9])[2])[1]&0x10)!=0)
                {
                    ((boolean[])state[0])[1]=true;
                }
                else if((
                    (((int[])((Object[])state[9])[2])[1]& 4)==0)
                    &&(((((int[])((Object[])state[9])[2])[1]& 8))==0)
                ){
                    // Select the previous or next slot, skipping empty ones
                    if((((int[])((Object[])state[9])[2])[1]& 1)!=0)
                    {
                        // Selection is frozen while pouring, so the pour keeps its source.
                        // Stepping wraps between 0 and 6 and skips slots with capacity 0, so the
                        // skip loop ends only if at least one slot has a capacity.
                        if(!((boolean[])state[0])[1])
                        {
                            int slot=((int[])state[1])[4];
                            slot--;
                            ((int[])state[1])[4]=slot;
                            if(((int[])state[1])[4]<0)
                            {
                                ((int[])state[1])[4]=6;
                            }
                            while(((int[][])state[10])[((int[])state[1])[4]][1]==0)
                            {
                                slot=((int[])state[1])[4];
                                slot--;
                                ((int[])state[1])[4]=slot;
                                if(((int[])state[1])[4]<0)
                                {
                                    ((int[])state[1])[4]=6;
                                }
                            }
                        }
                        // Called even when pouring froze the selection, which then just restores
                        // the same target.
                        computeTargets(state);
                    }
                    else if((((int[])((Object[])state[9])[2])[1]&2)!=0)
                    {
                        if(!((boolean[])state[0])[1])
                        {
                            int slot=((int[])state[1])[4];
                            slot++;
                            ((int[])state[1])[4]=slot;
                            if(((int[])state[1])[4]>6)
                            {
                                ((int[])state[1])[4]=0;
                            }
                            while(((int[][])state[10])[((int[])state[1])[4]][1]==0)
                            {
                                slot=((int[])state[1])[4];
                                slot++;
                                ((int[])state[1])[4]=slot;
                                if(((int[])state[1])[4]>6)
                                {
                                    ((int[])state[1])[4]=0;
                                }
                            }
                        }
                        computeTargets(state);
                    }
                }
                GameUtil.flush(((Object[])state[9]));
            }
            // Pouring: state[1][3] adds up the pour time, and the marker sprite state[4] is
            // animated.
            if(((boolean[])state[0])[1])
            {
                int total=((int[])state[1])[3]+elapsed;
                ((int[])state[1])[3]=total;
                ((Sprite)state[4]).update(elapsed);
                // Move content out of the selected slot at a fixed rate
                int transfer=0;
                // The rate is 15 units per second in thousandths, so 40 ms moves 600, which is 0.6
                // of a unit. The source's flag [2] stays 1 while it still has content left after
                // the step.
                if(((int[][])state[10])[((int[])state[1])[4]][0]>elapsed*15000/1000)
                {
                    ((int[][])state[10])[((int[])state[1])[4]][0]-=elapsed*15000/1000;
                    transfer=elapsed*15000/1000;
                    ((int[][])state[10])[((int[])state[1])[4]][2]=1;
                }
                else
                {
                    // The last step moves only what is left, then clears the source, stops
                    // pouring, and resets the time and the marker frame.
                    transfer=((int[][])state[10])[((int[])state[1])[4]][0];
                    ((int[][])state[10])[((int[])state[1])[4]][0]=0;
                    ((int[][])state[10])[((int[])state[1])[4]][2]=0;
                    ((boolean[])state[0])[1]=false;
                    ((int[])state[1])[3]=0;
                    ((Sprite)state[4]).setFrame(0);
                }
                // Slots 0 and 1 feed slot 4, slots 2 and 3 feed slot 5, and slots 4 and 5 feed
                // slot 6. The receiver is capped at its capacity, so any overflow is lost, and
                // content drained from slot 6 goes to no other slot.
                switch(((int[])state[1])[4])
                {
                    case 0:
                        total=((int[][])state[10])[4][0]+transfer;
                        ((int[][])state[10])[4][0]=total;
                        if(total>(((int[][])state[10])[4][1]))
                        {
                            ((int[][])state[10])[4][0]=((int[][])state[10])[4][1];
                        }
                        break;
                    case 1:
                        total=((int[][])state[10])[4][0]+transfer;
                        ((int[][])state[10])[4][0]=total;
                        if(total>(((int[][])state[10])[4][1]))
                        {
                            ((int[][])state[10])[4][0]=((int[][])state[10])[4][1];
                        }
                        break;
                    case 2:
						total=((int[][])state[10])[5][0]+transfer;
						((int[][])state[10])[5][0]=total;
						if(total>((int[][])state[10])[5][1])
						{
                           ((int[][])state[10])[5][0]=((int[][])state[10])[5][1];
						}
                        break;
                    case 3:
						total=((int[][])state[10])[5][0]+transfer;
						((int[][])state[10])[5][0]=total;
						if(total>((int[][])state[10])[5][1])
						{
                           ((int[][])state[10])[5][0]=((int[][])state[10])[5][1];
						}
                        break;
                    case 4:
                        total=((int[][])state[10])[6][0]+transfer;
                        ((int[][])state[10])[6][0]=total;
                        if(total>((int[][])state[10])[6][1])
                        {
                            ((int[][])state[10])[6][0]=((int[][])state[10])[6][1];
                        }
                        break;
					case 5:
						total=((int[][])state[10])[6][0]+transfer;
						((int[][])state[10])[6][0]=total;
						if(total>((int[][])state[10])[6][1])
						{
                           ((int[][])state[10])[6][0]=((int[][])state[10])[6][1];
						}
						break;
                }
            }
            else
            {
                ((Sprite)state[7]).update(elapsed);
                // Between pours: if the total across all slots has dropped below the target, the
                // puzzle can no longer be solved and ends with the success flag still false.
                int sum=0;
                for(int n=0;n<7;n++)
                {
                    sum+=((int[][])state[10])[n][0];
                }
                if(sum<((int[])state[1])[5])
                {
                    setMode(state,3);
                }
                // Exact equality in thousandths is needed, so slot 6 must hold precisely the
                // target. It cannot happen in the same call as the check above, since slot 6 can't
                // exceed the total.
                if(((int[][])state[10])[6][0]==((int[])state[1])[5])
                {
                    ((boolean[])state[0])[2]=true;
                    setMode(state,3);
                }
            }
        }
        else if(((int[])state[1])[0]==3)
        {
            // The result frame goes straight back to building the next puzzle.
            setMode(state,1);
        }
        return 0;
    }

    /**
     * Draws a whole number from digit frames 0 to 9 of state[5], shifted by the view offset. The
     * digits are spread evenly around x, so with 2 digits of width 8 they are drawn at x+4 and
     * then x-4.
     */
    private static void drawNumber(Object[] state,Graphics graphics,int value,int x,int y,int unused)
    {
        int digitWidth=((Sprite)state[5]).getWidth();
        x-=digitWidth>>1;
        int digits=0;
        int rest=value;
        // Zero still takes one digit. A value at or below zero skips the counting loop, while the
        // do-while below draws at least one digit.
        if(value==0)
        {
            digits=1;
        }
        while(rest>0)
        {
            rest/=10;
            digits++;
        }
        // Start at the rightmost digit and draw leftwards
        x+=(digits*digitWidth)>>1;
        int digit;
        do
        {
            // Takes the lowest digit first and steps x left by one digit width each time.
            digit=value%10;
            ((Sprite)state[5]).setFrame(digit);
            ((Sprite)state[5]).draw(graphics,x+((int[])state[1])[6],y+((int[])state[1])[7]);
            x-=digitWidth;
            value/=10;
        }while(value!=0);
    }

    /**
     * Draws a gauge whose bottom centre is x,y: the fill image cut to the gauge rectangle, the
     * pour marker on the fill surface when pouring and showMarker are both set, then the frame on
     * top and the whole amount in the middle. Capacity and amount are in thousandths, and the
     * amount is capped at the capacity.
     */
    private static void drawGauge(Object[] state,Graphics graphics,int x,int y,int capacity,int amount,boolean showMarker)
    {
        int screenWidth=GameUtil.screenWidth();
        int screenHeight=GameUtil.screenHeight();
        if(amount>capacity)
        {
            amount=capacity;
        }
        int level=capacity/1000;
        int frame=0;
        for(int r=gearRatios.length-1;r>=0;r--)
        {
            if(level<=gearRatios[r])
            {
                frame=r;
            }
        }
        ((Sprite)state[2]).setFrame(frame);
        int offsetX=((Sprite)state[2]).getFrameData(0)[0];
        int offsetY=((Sprite)state[2]).getFrameData(0)[1];
        int width=((Sprite)state[2]).getFrameData(0)[2];
        int height=((Sprite)state[2]).getFrameData(0)[3];
        // The fill height is a share of the rounded capacity. For example, height 60 with an
        // amount of 4000 in a capacity of 8000 gives 30.
        int fillHeight=height*amount/(gearRatios[frame]*1000);
        // The clip keeps the fill sprite inside the gauge, and the fill is drawn 5 pixels above
        // the surface line.
        graphics.setClip(x-(width>>1)+((int[])state[1])[6],y-height+((int[])state[1])[7],width,height);
        ((Sprite)state[3]).setFrame(gearGroups[frame]);
        ((Sprite)state[3]).draw(graphics,x-(width>>1)+((int[])state[1])[6],y-fillHeight+((int[])state[1])[7]-5);
        if(((boolean[])state[0])[1]&&showMarker)
        {
            ((Sprite)state[4]).draw(graphics,x-(((Sprite)state[4]).getWidth()>>1)+((int[])state[1])[6],y-fillHeight+((int[])state[1])[7]);
        }
        // The clip is widened to the full screen again before the frame is drawn, which the
        // frame's offsets can push beyond the gauge rectangle.
        graphics.setClip(0,0,screenWidth,screenHeight);
        ((Sprite)state[2]).draw(graphics,x-offsetX-(width>>1)+((int[])state[1])[6],y-offsetY-height+((int[])state[1])[7]);
        // Shows the whole units, rounded down, at half the gauge height.
        drawNumber(state,graphics,amount/1000,x,y-(height>>1),1);
    }
}
