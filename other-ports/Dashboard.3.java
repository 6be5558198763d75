/*
 * Runs a shape-matching puzzle as a state machine over one shared Object array whose slots hold a
 * flag array, a counter array, shape grids, sprites and the view. init lays out the slots and
 * builds two lookup tables. runState then sets up intro, next-level, play and game-over states,
 * keeping the current state at index STATE of the counter array in data[3]. Each next level draws
 * a target shape by random walk, fills candidate pieces that match it in no checked orientation,
 * and copies the target, possibly turned or flipped, into one random candidate. A second group of
 * methods builds random move paths over a grid with obstacles, using tryMove, tryStep and
 * isBlocked to reject moves that leave the grid or cross a blocked cell.
 */
import java.util.Vector;

/**
 * This class controls the Dashboard mini-game.
 */
public final class Dashboard {

    // States
    private static final int ST_INTRO = 0;
    private static final int ST_NEXT_LEVEL = 1;
    private static final int ST_PLAY = 2;
    private static final int ST_GAME_OVER = 3;

    // Controller
    private static final int STATE = 17;                       // index of the current state (int)

    // Flags
    private static final int IS_HARD_MODE = 0;              // index of the flag that indicates if the player selected
    //   the hard game mode (boolean)
    private static final int LEVEL_COMPLETED = 2;           // index of the flag that is set when the last answer
    //   was right (boolean)

    public int score;

    Sprite pieceSprite;
    Sprite display;

    int anchor;
    int delay;

    /**
     * Clears input, then acts on the mode in slot 0 of the int array in data[10]: modes 1, 3, 4, 9
     * and 14 fire trigger 9; modes 8 and 13 fire trigger 1 and then trigger 9; mode 2 activates
     * the Display in data[11]; any other mode does nothing more.
     */
    public final static void handleFrame(Object[] data) {
        GameUtil.clearInput();
        switch (((int[]) data[10])[0]) {
            case 1:
            case 3:
            case 4:
            case 9:
            case 14:
                GameUtil.trigger(9, 0);
                return;

            case 2:
                ((Display) data[11]).setActive(true);
                break;

            case 8:
            case 13:
                GameUtil.trigger(1, 0);
                GameUtil.trigger(9, 0);
                return;

            default:
                break;
        } // switch
    } // handleFrame()

    /**
     * Filled by init with the floor of the square root of i * 256, so every entry lies between 0
     * and 255.
     */
    static private short[] checksumTable;
    static private int[] checks;
    /**
     * Read by init's arcsine loop: maxAngle scales each index and amplitude is the second argument
     * to GameUtil.wrap for each sum.
     */
    private static int maxAngle, amplitude;

    // Picks a free start cell and builds a random sequence of moves from it;
    // the sequence is rebuilt until it ends away from the start cell.
    private static void buildPath(Object[] data)
    {
        // Moves the start cell until it is not blocked
        while (isBlocked(data, ((int[]) data[2])[1], ((int[]) data[2])[2]))
        {
            ((int[]) data[2])[0] = 2;
            ((int[]) data[2])[1] = GameUtil.random(((int[]) data[10])[3]);
            ((int[]) data[2])[2] = GameUtil.random(((int[]) data[10])[4]);
            ((Sprite)data[16]).setFrame(0);
        }

        // The whole path is rebuilt when it ends on its start cell, so a path whose moves cancel,
        // such as up 2 then down 2, is thrown away.
        do
        {
            // start the cursor at the start cell
            for(int i = 0;i<((int[])data[2]).length;i++){
                ((int[])data[3])[i]=((int[])data[2])[i];
            }
            // Slot 6 of data[10] is the path length. Each move code is drawn below the length of
            // the Sprite array in data[26] and redrawn while tryMove reports it blocked, so the
            // cursor advances only on accepted moves. Every reached cell needs at least one open
            // move, or this loop never ends.
            for(int i = 0; i < ((int[])data[10])[6]; i++){
                int direction = 0;
                boolean blocked=true;
                while(blocked){
                    direction = GameUtil.random(((Sprite[])data[26]).length);
                    blocked=tryMove(data,direction,((int[])data[3]),false);
                }

                ((int[])data[1])[i] = direction;
            }
        }
        while(((int[])data[2])[1] == ((int[])data[3])[1] && ((int[])data[2])[2] == ((int[])data[3])[2]);

        ((Vector)data[12]).removeAllElements();
        // Mode 1 scatters the path's move codes over the slot array in data[0], whose size is slot
        // 5 of data[10]. It then fills the leftover slots with random codes and shows each slot's
        // sprite frame.
        if(((int[])data[10])[0]==1){
            for(int i= 0; i < ((int[]) data[10])[5]; i++){
                ((int[])data[0])[i]=-1;
            }
            for(int i= 0; i < ((int[]) data[10])[6]; i++){
                // The slot is redrawn until it finds one still at -1, so the slot count must be at
                // least the path length.
                int slot = GameUtil.random(((int[]) data[10])[5]);

                while (((int[])data[0])[slot]>=0){
                slot= GameUtil.random(((int[]) data[10])[5]);
                }
                ((int[]) data[0])[slot] = ((int[])data[1])[i];
            }
            for(int i= 1; i < 7; i++){
                ((Display)data[11]).clearSlot(i);
            }
            for(int i= 0; i < ((int[]) data[10])[5]; i++){
                int index = ((int[]) data[0])[i];
                // Slots left at -1 get a random move code, so the shown row mixes the path's moves
                // with extra codes.
                if(index==-1){
                    index=GameUtil.random(((Sprite[])data[26]).length);
                    ((int[])data[0])[i]=index;
                }
                // Display positions start at 1, so slot i shows at position i + 1.
                int pos = i+1;
                Sprite sprite = ((Sprite[])data[26])[index];
                ((Display)data[11]).setItem(pos,0,null,sprite.getFrame(),-1);
            }
            ((Display)data[11]).setCell(0,0,GameUtil.getLabels(),GameUtil.getColors());
            ((Display)data[11]).show(1);
        }else{
        // Modes 8 and 13 expand the path into single steps. A code adds its group base (code / 3)
        // * 3 exactly code % 3 + 1 times. For example, code 7 (left 2) adds 6 twice, and code 9
        // (right 1) adds 9 once.
        if(((int[])data[10])[0]==8 || ((int[])data[10])[0]==13){
            for(int i = 0;i<((int[]) data[10])[6];i++){
               
            int count = 0;
            int offset=0;

                switch(((int[])data[1])[i]){
                    case 0:
                        count=1;
                        offset=0;
                        break;
                    case 1:
                        count=2;
                        offset=0;
                        break;
                    case 2:
                        count=3;
                        offset=0;
                        break;
                    case 3:
                        count=1;
                        offset=3;
                        break;
                    case 4:
                        count=2;
                        offset=3;
                        break;
                    case 5:
                        count=3;
                        offset=3;
                        break;
                    case 6:
                        count=1;
                        offset=6;
                        break;
                    case 7:
                        count=2;
                        offset=6;
                        break;
                    case 8:
                        count=3;
                        offset=6;
                        break;
                    case 9:
                        count=1;
                        offset=9;
                        break;
                    case 10:
                        count=2;
                        offset=9;
                        break;
                    case 11:
                        count=3;
                        offset=9;
                        break;

                }
                // Codes outside 0 to 11 keep count 0 and add nothing.
                for(int j=0;j<count;j++){
                    ((Vector)data[12]).addElement(new Integer(offset));
                }

            }
            
                
        }
    }
    }

    // Tries moving the cursor by the given move; the cursor is moved unless
    // the move is blocked, or always when forced. Returns true if it is blocked.
    public final static boolean tryMove(Object[] data, int direction, int[] cursor, boolean force)
    {
        boolean blocked=false;
        // Codes come in groups of three, one group per direction, and the step count is code % 3 +
        // 1. cursor[0] uses tryStep's numbering (0 up, 1 right, 2 down, 3 left), not the group
        // order. It is written even when the move turns out blocked.
        switch (direction)
        {
            case 0: // up, 1 step
                cursor[0] = 0;
                blocked=tryStep(data, 1, cursor,force);
                break;
            case 1: // up, 2 steps
                cursor[0] = 0;
                blocked=tryStep(data, 2, cursor,force);
                break;

            case 2: // up, 3 steps
                cursor[0] = 0;
                blocked=tryStep(data, 3, cursor,force);
                break;
            case 3: // down, 1 step
                cursor[0] = 2;
                blocked=tryStep(data, 1, cursor,force);
                break;
            
            case 4: // down, 2 steps
                cursor[0] = 2;
                blocked=tryStep(data, 2, cursor,force);
                break;
            case 5: // down, 3 steps
                cursor[0] = 2;
                blocked=tryStep(data, 3, cursor,force);
                break;

            case 6: // left, 1 step
                cursor[0] = 3;
                blocked=tryStep(data, 1, cursor,force);
                break;
            case 7: // left, 2 steps
                cursor[0] = 3;
                blocked=tryStep(data, 2, cursor,force);
                break;
            case 8: // left, 3 steps
                cursor[0] = 3;
                blocked=tryStep(data, 3, cursor,force);
                break;
            case 9: // right, 1 step
                cursor[0] = 1;
                blocked=tryStep(data, 1, cursor,force);
                break;
            case 10: // right, 2 steps
                cursor[0] = 1;
                blocked=tryStep(data, 2, cursor,force);
                break;
            case 11: // right, 3 steps
                cursor[0] = 1;
                blocked=tryStep(data, 3, cursor,force);
                break;
            
        } // switch
        // A code outside 0 to 11 leaves the cursor's position untouched and returns false, as if
        // the move were open.
        return blocked;
    } // tryMove()

    // Tries taking a certain number of steps in a certain direction
    //return TRUE if it is blocked
    private static boolean tryStep(Object[] data, int steps, int[] cursor, boolean force)
    {
        final int direction = cursor[0];
        int col = cursor[1];
        int row = cursor[2];
        boolean blocked=false;
        // Every cell from one step away up to the full distance is tested, so a move cannot jump
        // an obstacle or the grid edge. For example, right 3 from column 1 tests columns 2, 3 and
        // 4.
        switch (direction)
        {
            case 0: // up
                for(int i = row-1; i >= row-steps; i--){
                    if(isBlocked(data, col, i)){
                        blocked=true;
                        break;
                    }
                }
                row -= steps;
                break;
            case 1: // right
                for(int i = col+1; i <= col+steps; i++){
                    if(isBlocked(data, i, row)){
                        blocked=true;
                        break;
                    }
                }
                col += steps;
                break;
            case 2: // down
                for(int i = row+1; i <= row+steps; i++){
                    if(isBlocked(data, col, i)){
                        blocked=true;
                        break;
                    }
                }
                row += steps;
                break;
            case 3: // left
                for(int i = col-1; i >= col-steps; i--){
                    if(isBlocked(data, i, row)){
                        blocked=true;
                        break;
                    }
                }
                col -= steps;
                break;
        }
        // With force set, the cursor moves the full distance even through blocked cells or off the
        // grid. Otherwise a blocked move leaves column and row as they were.
        if(!blocked||force){
        cursor[1] = col;
        cursor[2] = row;
        }
        return blocked;
        
    } // tryStep()

    /**
     * The grid is slot 3 of data[10] columns by slot 4 rows, and any cell outside it counts as
     * blocked. Inside, obstacles are a flat list in data[5] of column and row pairs at indices 2i
     * and 2i+1, for i below slot 8 of data[10]. The list is searched linearly.
     */
    public final static boolean isBlocked(Object[] data, int col, int row){
        if(col<0 || col >= ((int[]) data[10])[3] ||
                   row<0 || row >= ((int[]) data[10])[4]){
            return true;
        }
        boolean blocked=false;
        for(int i=0;i<((int[]) data[10])[8];i++){
            if(col==((int[]) data[5])[i<<1] && row==((int[]) data[5])[(i<<1)+1]){
                blocked=true;
                break;
            }
        }
        return blocked;
    }

    /**
     * Initializes all necessary data for the game.
     *
     * @param data        array to store the gameplay data.
     * @param view        view to be used for the game.
     * @param isHardMode  indicates if the hard mode is selected.
     */
    public static void init(Object[] data, Object[] view, boolean isHardMode) {
        // The four flags are indexed by IS_HARD_MODE and LEVEL_COMPLETED; play sets index 2
        // directly.
        data[0] = new boolean[4]; // Flags
        // Index STATE (17) holds the current state and index 18 holds the score, so 19 slots are
        // needed.
        data[3] = new int[19];
        // 25 cells fit the largest grid, 5 by 5, that runState grows to.
        data[1] = new int[25]; // Next path
        // Ten rows match the cap of 10 that runState puts on the piece count in counter slot 8.
        data[12] = new int[10][25]; // List of paths
        // Scratch grid for rotate, rotate180 and flipVertical. They copy its full length back, so
        // every shape passed to them needs at least 25 cells.
        data[2] = new int[25];
        
        ((int[]) data[3])[0] = ST_INTRO;

        // runState reads the view back from this slot.
        data[11] = view;

        ((boolean[]) data[0])[0] = isHardMode;

        // Creates a table of integer square roots of i * 256 for i from 0 to 255
        checksumTable = new short[256];
        for (int i = 0; i < 256; i++)
        {
            // Builds the root one bit at a time from 0x100 down, keeping a bit when the trial
            // value squared stays within v. For i = 4, v = 1024 and only bit 32 passes, so the
            // entry is 32; i = 255 gives 255.
            int v = i << 8, cont = 0, k;
            for (int r = 0x100; r != 0; r >>= 1)
                if ((k = cont ^ r) * k <= v)
                    cont = k;
            checksumTable[i] = (short) cont;
        } // for

        // Creates a table of arcsines from their series x + x^3/6 + 3x^5/40 + 15x^7/336
        checks = new int[128];
        for (int i = 0; i < 128; i++)
        {
            // The index is shifted left by 12, multiplied with maxAngle and wrapped against 128 <<
            // 12. The odd powers are then built from x and x squared by repeated multiply.
            int x = GameUtil.wrap(GameUtil.multiply(maxAngle, i << 12), 128 << 12);
            int x2 = GameUtil.multiply(x, x);
            int x3 = GameUtil.multiply(x2, x);
            int x5 = GameUtil.multiply(x3, x2);
            int x7 = GameUtil.multiply(x5, x2);
            int k1 = GameUtil.scale(1, 6);
            int k3 = GameUtil.scale(3, 40);
            int k5 = GameUtil.scale(15, 336);
            checks[i] = GameUtil.wrap(x + GameUtil.multiply(k1, x3) + GameUtil.multiply(k3, x5)
                    + GameUtil.multiply(k5, x7), amplitude);
        }

    } // init()

    /**
     * Loads the sprites for the game.
     *
     * @param data  array to store the gameplay data.
     */
    public final static void loadSprites(Object[] data) {
        // Slots 4 through 10 of data each get one Sprite, built from data loaded by numeric id.
        data[4] = new Sprite(Sprite.loadData(65619, false), false);
        data[5] = new Sprite(Sprite.loadData(65746, false), false);
        data[6] = new Sprite(Sprite.loadData(65652, false), false);
        data[8] = new Sprite(Sprite.loadData(65767, false), false);
        data[7] = new Sprite(Sprite.loadData(65587, false), false);
        data[9] = new Sprite(Sprite.loadData(65694, false), false);
        data[10] = new Sprite(Sprite.loadData(65648, false), false);
    } // loadSprites()

    /**
     * Switches to the given state and runs its setup.
     *
     * @param data   array to store the gameplay data.
     * @param state  state to switch to.
     */
    public final static void runState(Object[] data, int state) {
        final Object[] view = (Object[]) data[11];

        ((int[]) data[3])[STATE] = state;

        // Each case only sets up the new state; refresh and reset run after the switch whichever
        // state was chosen.
        switch((int)((int[]) data[3])[STATE]) {

            case ST_INTRO:

                // Both modes show different text ids. Every counter below restarts, so a new game
                // begins with a 3 by 3 grid, five pieces, no mutation chance and score 0.
                if (((boolean[])data[0])[IS_HARD_MODE]) {
                    GameUtil.showMessage(view, 10, GameUtil.getText(109), GameUtil.getText(129));
                } else {
                    GameUtil.showMessage(view, 4, GameUtil.getText(98), GameUtil.getText(129));
                    
                }

                ((int[]) data[3])[18] = 0; //score
                GameUtil.setTimer(view,20000);
                ((int[]) data[3])[7] = 0;
                ((int[]) data[3])[2] = 3; //gridCols
                ((int[]) data[3])[3] = 3; //gridRows
                ((int[]) data[3])[4] = 0;
                ((int[]) data[3])[8] = 5; //availablePieces
                ((int[]) data[3])[9] = 0;
                ((int[]) data[3])[10] = 0; //randomMutateChance
                ((int[]) data[3])[11] = 0;
                if(((boolean[])data[0])[IS_HARD_MODE]){
                ((int[]) data[3])[15] = 366666;
                }else{
                ((int[]) data[3])[15] = 825000;
                }
                break;

            case ST_NEXT_LEVEL:
                // Difficulty rises only after a level that play flagged complete. A failed level
                // keeps its grid size, piece count and mutation chance but still gets new shapes.
                if (((boolean[]) data[0])[LEVEL_COMPLETED]) {
                    // raise the difficulty
                    ((boolean[]) data[0])[LEVEL_COMPLETED] = false;
                    ((int[]) data[3])[4]++;

                    // Every 8 completed levels the grid grows by one: rows if they are fewer than
                    // columns, otherwise columns, each capped at 5. As columns by rows this gives
                    // 3x3, 4x3, 4x4, 5x4, then 5x5.
                    if (((int[]) data[3])[4] >= 8) {
                        ((int[]) data[3])[4] = 0;

                        if ((((int[]) data[3])[3] < ((int[]) data[3])[2]) && (((int[]) data[3])[3] < 5)) {
                            ((int[]) data[3])[3]++;
                        } else if ((((int[]) data[3])[2] < 5)) {
                            ((int[]) data[3])[2]++;
                        }
                    }

                    ((int[]) data[3])[9]++;
                    // Every 5 completed levels adds one piece. The test comes before the
                    // increment, so the count stops at 10, the row count of data[12].
                    if ((((int[]) data[3])[9] >= 5) && (((int[]) data[3])[8] < 10)) {
                        ((int[]) data[3])[9] = 0;
                        ((int[]) data[3])[8]++;

                    }
                    ((int[]) data[3])[11]++;
                    // Every 5 completed levels the mutation chance in slot 10 rises by 10 points
                    // and stops at 90.
                    if ((((int[]) data[3])[11] >= 5) && (((int[]) data[3])[10] < 90)) {
                        ((int[]) data[3])[11] = 0;
                        ((int[]) data[3])[10] = ((int[]) data[3])[10] + 10;
                    }
                } 

                ((int[]) data[3])[0]=0;
                // The new target shape is drawn into data[1] after counter slot 0 is reset.
                placeBlocks(data,((int[])data[1]));
                for(int j=0;j<((int[])data[3])[8];j++){
                	boolean fail=false;

                	// regenerate each piece while it equals the answer in any rotation or mirror
                	do{
                        placeBlocks(data,((int[][])data[12])[j]);


                        fail=false;

                        // Checks the candidate against the target in every orientation by
                        // transforming data[1] in place. A square grid tries 4 quarter turns and a
                        // non-square one 2 half turns, each before and after a vertical flip.
                        // Finishing both passes returns data[1] to where it started; an early
                        // match leaves it in an equivalent orientation.
                        check:
                        for(int r=0;r<2;r++){
                        	// Quarter turns need a square grid because rotate uses the column
                        	// count for both sides.
                        	for(int rr=0;rr<(((int[])data[3])[2]==((int[])data[3])[3]?4:2);rr++){
                                boolean match=true;
        		                    for(int i=0;i<((int[])data[1]).length;i++){
                                        if(((int[][])data[12])[j][i]!=((int[])data[1])[i]){
			                                match=false;
			                                break;
		                                }
                                    }
		                    if(match){
		                    	fail=true;
		                    	break check;
		                    }

                            if(((int[])data[3])[2]==((int[])data[3])[3]){
		                        rotate(data, ((int[])data[1]));
                            }else{
		                        rotate180(data, ((int[])data[1]));
                            }

                        
                        }
                        	// The flip follows each set of turns, so the second pass checks the
                        	// mirrored orientations.
                        	flipVertical(data, ((int[])data[1]));
                    }

                	}while(fail);

                }
                
                // The answer index goes into counter slot 1, and the target replaces the piece
                // generated in that candidate row.
                int selected = GameUtil.random(((int[])data[3])[8]);
                ((int[])data[3])[1] = selected;
                for(int i=0;i<((int[])data[1]).length;i++){
                	
                	((int[][])data[12])[((int[])data[3])[1]][i]=((int[])data[1])[i];
                }

                // Outside hard mode, a roll below the chance in slot 10 transforms the answer
                // copy. From a chance of 40 up it is flipped half the time. A square grid then
                // gets 1 to 3 quarter turns, or 0 to 3 after a flip. A non-square grid gets a half
                // turn unless flipped, and half the time when flipped. So at least one transform
                // runs whenever this branch does.
                if(!((boolean[])data[0])[IS_HARD_MODE]){
                	if(GameUtil.random(100)<((int[])data[3])[10]){
                		boolean flipped=false;
                		if(((int[])data[3])[10]>=40 && GameUtil.random(100)<50){
                			flipped=true;
                			flipVertical(data, ((int[][])data[12])[((int[])data[3])[1]]);
                		}
                		if(((int[])data[3])[2]==((int[])data[3])[3]){
                			int rotates=1+GameUtil.random(3);
                		    if(flipped){
                		    	rotates=GameUtil.random(4);
                		    }
                		    for(int i=0;i<rotates;i++){
                			    rotate(data, ((int[][])data[12])[((int[])data[3])[1]]);
                		    }
                	    }else{
                		    if (!flipped || GameUtil.random(100)<50){
                			   rotate180(data, ((int[][])data[12])[((int[])data[3])[1]]);
                            }
                        }
                	}
                 }


                if(((boolean[])data[0])[IS_HARD_MODE]){
                ((int[])data[3])[12] = 825000;
                }else{
                ((int[])data[3])[12] = 366666;
                }

                ((int[])data[3])[13] = 0;
                ((int[])data[3])[14] = 0;
                ((int[])data[3])[16] = 0;
                ((int[]) data[3])[6] = 0;
                break; //ST_NEXT_LEVEL

            case ST_PLAY:
                // Play compares counter slot 0 with the answer index in slot 1. A match scores 3
                // and sets the flag that ST_NEXT_LEVEL reads; a miss waits 2000 on the view.
                int start = ((int[]) data[3])[0];
                int end = ((int[]) data[3])[1];
                if (start==end){
                	((boolean[]) data[0])[2] = true;
                	((int[])data[3])[18] = ((int[])data[3])[18]+3;
                    ((int[])data[3])[7] = ((int[])data[3])[7]+1;
                	// Slot 7 starts at 0 and is reset here, so this test passes on every correct
                	// answer and each one extends the timer.
                	if (((int[])data[3])[7] >= 1){
                        ((int[])data[3])[7] = 0;
                        GameUtil.extendTimer(view, 2000);
                    }
                	// Copies data[1] over the answer's row, replacing any turn or flip applied in
                	// ST_NEXT_LEVEL.
                	for(int i=0;i<((int[])data[1]).length;i++){
                	   ((int[][])data[12])[((int[])data[3])[1]][i]=((int[])data[1])[i];
                	}
                }else{
                    GameUtil.waitFor(view,2000);
                }
                ((int[])data[3])[5]=0;
                break; //ST_PLAY

            case ST_GAME_OVER:
                GameUtil.showScore(view,((int[])data[3])[18]);
                break; //ST_GAME_OVER
        } // switch

        GameUtil.refresh(view);

        reset(data);
    } // runState()

    // Fills the shape with a random walk until it covers two thirds of the grid
    // and touches all four edges
    private static void placeBlocks(Object[] data,int[] shape){
		// Clears the whole array, not just the grid's cells, so cells past the current grid stay
		// 0.
		for(int i=0;i<shape.length;i++){
			shape[i]=0;
		}

		// The start cell is not marked; only cells reached by a step are filled, so it stays empty
		// unless the walk returns to it.
		int col = GameUtil.random(((int[])data[3])[2]);
		int row = GameUtil.random(((int[])data[3])[3]);

		int placedBlocks = 0;
		boolean insideCorners = false;

		// The target is two thirds of the cells with integer division: 6 of 9 on a 3 by 3 grid, or
		// 13 of 20 on a 5 by 4 grid. The walk also continues until the edge test passes, and it
		// ends only by chance, with no step limit.
		while(placedBlocks < (2*((int[])data[3])[2]*((int[])data[3])[3])/3 || !insideCorners){
			int iCol = col;
			int iRow = row;

			int direction = GameUtil.random(4);
			switch(direction){
				case 0: iRow--; break;
				case 1: iRow++; break;
				case 2: iCol--; break;
				case 3: iCol++; break;
			}
			// A step that would leave the grid is dropped, and the walk stays put for that pass.
			if(iRow < 0 || iRow >= ((int[])data[3])[3])
				continue;
			if(iCol < 0 || iCol >= ((int[])data[3])[2])
				continue;
			
			col = iCol;
			row = iRow;
			// Each filled cell is next to the walk's previous position, so the marked cells form
			// one connected trail. Revisits are not counted again.
			if(shape[row*((int[])data[3])[2]+col]==0){
				shape[row*((int[])data[3])[2]+col]=1;
				placedBlocks++;

				// Once all four edges are touched the test is skipped, since cells are never
				// cleared during the walk.
				if(!insideCorners){
					boolean top=false;
					boolean bottom=false;
					boolean left=false;
					boolean right=false;
					for(int i=0;i<((int[])data[3])[2];i++){
						if(shape[i]!=0)
							top=true;
						if(shape[(((int[])data[3])[3]-1)*((int[])data[3])[2]+i]!=0){
							bottom=true;
						}
					}
					for(int i=0;i<((int[])data[3])[3];i++){
						if(shape[i*((int[])data[3])[2]]!=0)
							left=true;
						if(shape[i*((int[])data[3])[2]+(((int[])data[3])[2]-1)]!=0)
							right=true;
					}
					if(top && bottom && left && right)
						insideCorners = true;
				}
			}
		}

	}
	/**
	 * Turns a square shape a quarter turn clockwise through the scratch grid in data[2], with the
	 * column count as the side. New cell (row, col) takes old (n-1-col, row), so on a 3 by 3 grid
	 * the bottom-left cell moves to the top-left.
	 */
	private static void rotate(Object[] data,int[] shape){
		for(int i=0;i<((int[])data[2]).length;i++){
			((int[])data[2])[i]=0;
		}
		for(int row=0;row<((int[])data[3])[2];row++){
			for(int col=0;col<((int[])data[3])[2];col++){
				((int[])data[2])[row*((int[])data[3])[2]+col] = shape[(((int[])data[3])[2]-1-col)*((int[])data[3])[2]+row];
			}
		}
		
		// Copies the full scratch length back, so cells past the grid become 0 and the shape needs
		// at least as many cells as data[2].
		for(int i=0;i<((int[])data[2]).length;i++){
			shape[i]=((int[])data[2])[i];
		}
	}
	/**
	 * Turns any grid by a half turn: new (row, col) takes old (rows-1-row, cols-1-col). On a
	 * 4-column by 3-row grid, the top-left cell swaps with the bottom-right.
	 */
	private static void rotate180(Object[] data, int[] shape){
		for(int i=0;i<((int[])data[2]).length;i++){
			((int[])data[2])[i]=0;
		}
		for(int row=0;row<((int[])data[3])[3];row++){
			for(int col=0;col<((int[])data[3])[2];col++){
				((int[])data[2])[row*((int[])data[3])[2]+col] = shape[(((int[])data[3])[3]-1-row)*((int[])data[3])[2]+(((int[])data[3])[2]-1-col)];
			}
		}
		
		for(int i=0;i<((int[])data[2]).length;i++){
			shape[i]=((int[])data[2])[i];
		}
	}
	/**
	 * Mirrors top to bottom: row r takes old row rows-1-r with columns kept. On 4 rows, rows 0 and
	 * 3 swap, as do rows 1 and 2.
	 */
	private static void flipVertical(Object[] data, int[] shape){
		for(int i=0;i<((int[])data[2]).length;i++){
			((int[])data[2])[i]=0;
		}
		for(int row=0;row<((int[])data[3])[3];row++){
			for(int col=0;col<((int[])data[3])[2];col++){
				((int[])data[2])[row*((int[])data[3])[2]+col] = shape[(((int[])data[3])[3]-1-row)*((int[])data[3])[2]+col];
			}
		}
		
		for(int i=0;i<((int[])data[2]).length;i++){
			shape[i]=((int[])data[2])[i];
		}
	}
    

} // class Dashboard
