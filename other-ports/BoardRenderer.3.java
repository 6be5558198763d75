/**
 * Runs a figure-matching round on a shared Object[] state array. A random figure is generated as a
 * template, several other figures are generated as variants, and one variant is replaced by a copy
 * of the template that may be mirrored or turned; the player moves a cursor over the variants and
 * confirms a choice. initialize must run first to allocate the slots, runState does the one-time
 * work of phases 0 start, 1 new round, 2 check and animation, and 3 result, and advance is called
 * with elapsed time to move between them. Slot 10 holds int counters, slot 12 boolean flags, slot
 * 8 the template, slot 0 the variants and slot 9 the scratch grid used by every transform.
 * Separately, tryDirection, stepAlong and isBlocked move a position kept in an event array across
 * a grid whose size and blocked cells live in slots 27 and 23.
 */
public final class BoardRenderer
{
    Object[] data;
    int mode;

    public int level;

    int symW;
    int symH;
    int counter;

    /**
     * Read only by initialize when it builds the second table: the first sets the span of the
     * input and the second divides each result.
     */
    private static int atanRange;
    private static int boardHeight;

    /**
     * Filled by initialize; entry i is floor(sqrt(i*256)), that is floor(16*sqrt(i)), so entry 4
     * is 32 and entry 255 is 255.
     */
    private static short[] sqrtTable;
    private static int[] atanTable;
    private static int[][] table_n_cur_norm_interv;

    /**
     * Splits move 0..11 into a direction written to event[0] and a step length of 1 to 3, three
     * moves per direction: 0..2 use direction 0, 3..5 direction 2, 6..8 direction 3 and 9..11
     * direction 1, so move 7 means direction 3 with a step of 2. stepAlong then moves the position
     * held in event[1] and event[2]; any other move leaves event untouched and returns false.
     */
    public static final boolean tryDirection(Object[] data, int move, int[] event, boolean forward) {
        boolean collision = false;
        switch (move) {
            //--- Shift Up    
            case 0:
                event[0] = 0;                
                collision = stepAlong(data, 1, event, forward);
                break;
            case 1:                    
                event[0] = 0;
                collision = stepAlong(data, 2, event, forward);
                break;
            case 2:
                event[0] = 0;
                collision = stepAlong(data, 3, event, forward);
                break;
            //--- Shift Down    
            case 3:
                event[0] = 2;
                collision = stepAlong(data, 1, event, forward);
                break;
            case 4:                    
                event[0] = 2;
                collision = stepAlong(data, 2, event, forward);
                break;
            case 5:
                event[0] = 2;
                collision = stepAlong(data, 3, event, forward);
                break;
            //--- Shift Left
            case 6:
                event[0] = 3;
                collision = stepAlong(data, 1,event, forward);
                break;
            case 7:                    
                event[0] = 3;
                collision = stepAlong(data, 2,event, forward);
                break;
            case 8:
                event[0] = 3;
                collision = stepAlong(data, 3,event, forward);
                break;
            //--- Shift Right    
            case 9:
                event[0] = 1;
                collision = stepAlong(data, 1, event, forward);
                break;
            case 10:                    
                event[0] = 1;
                collision = stepAlong(data, 2, event, forward);
                break;
            case 11:
                event[0] = 1;
                collision = stepAlong(data, 3, event, forward);
                break;
            default:
                break;
        }
        return collision;
    }

    
    /**
     * Tests each cell between the current position and the target, not the start cell, and stops
     * at the first blocked one; direction 0 lowers j, 1 raises i, 2 raises j and 3 lowers i. The
     * position is written back when the path is free, or regardless when forward is true, so a
     * blocked step with forward false leaves event unchanged. From i=2, j=5 with direction 0 and
     * shift 2 it tests (2,4) then (2,3); if (2,3) is blocked it returns true, and the position
     * becomes (2,3) only when forward is set.
     */
    private static boolean stepAlong(Object[] data, int shift, int[] event, boolean forward) {
        final int nsym = event[0];
        int i = event[1];
        int j = event[2];
        boolean fa = false;
        switch (nsym) {
            case 0:                
                for (int c = j - 1; c >= j - shift; c--) {
                    if (isBlocked(data, i, c)) {
                        fa = true;
                        break;
                    }
                }
                
                j -= shift; 
                break;
            case 1:               
                for (int c = i + 1; c <= i + shift; c++) {
                    if (isBlocked(data, c, j)) {
                        fa = true;
                        break;
                    }
                }
                i += shift; 
                break;
            case 2:               
                for (int c = j + 1; c <= j + shift; c++) {
                    if (isBlocked(data, i, c)) {
                        fa = true;
                        break;
                    }
                }
                j += shift;
                break;
            case 3:               
                for (int c = i - 1; c >= i - shift; c--) {
                    if (isBlocked(data, c, j)) {
                        fa = true;
                        break;
                    }
                }
                i -= shift; 
                break;
            default:
                break;
        }
        if (!fa || forward) {
            event[1] = i;
            event[2] = j;                            
        }
        
        return fa;
    }

    
    /**
     * Any cell outside the grid counts as blocked, with i bounded by entry 3 and j by entry 4 of
     * the int array in slot 27, so callers can step toward edges without their own range checks.
     * Inside the grid it scans the first entry-8 pairs of slot 23, stored flat as (i, j) at
     * indices 2d and 2d+1, and reports a hit only on an exact match; with a count of zero no
     * inside cell is blocked.
     */
    public static final boolean isBlocked(Object[] data, int i, int j) {
        if (i < 0 || i >= ((int[])data[27])[3] || j < 0 || j >= ((int[])data[27])[4]) {

             return true;
         }        

         boolean res = false;

         for (int d = 0; d < ((int[])data[27])[8]; d++){             
             if (i == ((int[])data[23])[d << 1] && j == ((int[])data[23])[(d << 1) + 1]) {
                 res = true; break; 
                             
             }
         }    

        return res;
    }

    
    /**
     * Refreshes, then acts on the code in entry 0 of slot 27: codes 1, 3, 4, 9 and 14 set soft key
     * 9 to 0, code 2 marks the screen in slot 29 dirty, codes 8 and 13 set soft keys 1 and 9 to 0,
     * and any other code does nothing more.
     */
    public static final void updateBoard(Object[] data) {
        GameUtil2.refresh();
        switch (((int[])data[27])[0]) {
            case 1:
            case 3:
            case 4:
            case 9:
            case 14:
                GameUtil2.setSoftKey(9, 0);
                return;
            case 2:
                ((GameScreen)data[29]).setDirty(true);
                break;
            case 8:
            case 13:
                GameUtil2.setSoftKey(1, 0);
                GameUtil2.setSoftKey(9, 0);
                return;
            default:
                break;
        }
    }

    
    /**
     * Must precede runState and advance: slot 10 gets 19 int counters, slot 12 four flags with
     * flag 0 taken from forward, slots 8 and 9 one 25-cell grid each, and slot 0 ten 25-cell
     * variant grids. Twenty-five cells hold the largest board runState allows, 5 by 5, and ten is
     * its highest variant count. Both static tables are rebuilt here and are shared by every state
     * array.
     */
    public static void initialize(Object[] data, Object[] menu, boolean forward){
        final int D = 25; 
        final int NSYM_VAR = 10;
        data[10] = new int[19];
        data[12] = new boolean[4];
        data[8] = new int[D];        
        data[0] = new int[NSYM_VAR][D];
        data[9] = new int[D];
        
        ((int[])data[10])[0] = 0;
        data[11] = menu;        
        ((boolean[])data[12])[0] = forward;
        sqrtTable = new short[256];
        final int SWAKSLOT = 256;
                
        // Integer square roots of i << 8, found bit by bit.
        for (int i = 0; i < 256; i++) {
            int V = i << 8;
            int va = 0;
            // Tries each bit from 256 down to 1 and keeps it only while the square stays within V;
            // starting at 256 covers the largest root, 255 for i=255. For i=4, V=1024 and only bit
            // 32 survives, giving 32.
            for (int mask = SWAKSLOT; mask != 0; mask >>= 1) {
                int vb = va ^ mask;
                if (vb * vb > V)
                {
                    vb = va;
                }                
                va = vb;
            }            
            sqrtTable[i] = (short) va;
        }
        atanTable = new int[128];
        
        // x spreads i over 0 up to atanRange in 128 equal steps; the coefficients are the first
        // terms of the arcsine Maclaurin series, and each sum is divided by boardHeight before it
        // is stored.
        for (int i = 0; i < 128; i++){
            // Series x + x^3/6 + 3x^5/40 + 15x^7/336 in fixed point.
            int x = GameUtil2.fixedDiv(GameUtil2.fixedMul(atanRange, i << 12), 128 << 12);
            int x2 = GameUtil2.fixedMul(x, x);
            int x3 = GameUtil2.fixedMul(x2, x);
            int x5 = GameUtil2.fixedMul(x3, x2);
            int x7 = GameUtil2.fixedMul(x5, x2);
            int c1 = GameUtil2.fixedRatio(1, 6);
            int c2 = GameUtil2.fixedRatio(3, 40);
            int c3 = GameUtil2.fixedRatio(15, 336);
            atanTable[i] =
                GameUtil2.fixedDiv(x + GameUtil2.fixedMul(c1, x3) + GameUtil2.fixedMul(c2, x5)
                        + GameUtil2.fixedMul(c3, x7), boardHeight);
        }
    
    }   
    
    /**
     * Fills slots 1 to 7 with sprite sheets, each built from one numbered resource; advance later
     * reads the height of the sheet in slot 2 to set the acceleration of the phase 2 animation.
     */
    public static final void loadSprites(Object[] data) {   

    
        data[1] = new SpriteSheet(
        SpriteSheet.load(0x090010, false), /*slice*/ false);

        data[2] = new SpriteSheet(
        SpriteSheet.load(0x0D0013, false), /*slice*/ false);

        data[3] = new SpriteSheet(
        SpriteSheet.load(0x0A0007, false), /*slice*/ false);    

    
        data[5] = new SpriteSheet(
        SpriteSheet.load(0x0E0013, false), /*slice*/ false);
        data[4] = new SpriteSheet(
        SpriteSheet.load(0x08002B, false), /*slice*/ false);
        data[6] = new SpriteSheet(
        SpriteSheet.load(0x0C0002, false), /*slice*/ false);
        data[7] = new SpriteSheet(
                SpriteSheet.load(0x0A0002, false), /*slice*/ false);                        
    }
    
    /**
     * Stores the new phase in counter 17 and does its one-time work, while advance does the work
     * per call. Counters of slot 10 used here: 2 and 3 are board width and height, 8 the variant
     * count, 0 the cursor, 1 the index of the correct variant, 10 the flip chance in percent, 18
     * the score, and 12 to 16 drive the animation.
     */
    public static final void runState(Object[] data, int state) {
        int i, k, s, t;
        int smir = 0;
        ((int[])data[10])[17] = state;
        switch (((int[])data[10])[17]) {
            // Initializing game.
            case 0:
                
                if (((boolean[])data[12])[0]) {
                    GameUtil2.showHeader(((Object[])data[11]),
                    10,
                    GameUtil2.getText(64 + 45), GameUtil2.getText(65537 + 10));
                } else {
                    GameUtil2.showHeader(((Object[])data[11]),
                    4,
                    GameUtil2.getText(64 + 34), GameUtil2.getText(65537 + 10));
                }
                
                ((int[])data[10])[18] = 0;
                GameUtil2.startTimer(((Object[])data[11]),
                /*time*/ 20 * 1000);
                
                ((int[])data[10])[7] = 0;
                ((int[])data[10])[2] = 3;
                ((int[])data[10])[3] = 3;
                ((int[])data[10])[4] = 0;
                ((int[])data[10])[8] = 5;                
                ((int[])data[10])[9] = 0;
                ((int[])data[10])[10] = 0;
                ((int[])data[10])[11] = 0;
    
                // The two values swap with the mode flag, and case 1 gives counter 12 the other
                // one, so with the flag clear counter 12 starts at 366666 below the 825000 limit
                // in counter 15.
                if (((boolean[])data[12])[0]) {
                    ((int[])data[10])[15] = 366666;
                } else {
                    ((int[])data[10])[15] = 825000;
                }
     
                    break;
    
            // Init variables, create variants.
            case 1: {
        
                // Progression runs only after a correct pick, which case 2 signals through flag 2.
                // Every eighth such round the smaller side grows, height only when it is shorter:
                // from 3 by 3 the width becomes 4 after 8 correct rounds, the height 4 after 16,
                // and so on up to 5 by 5. Every fifth correct round adds one variant up to 10 and
                // raises the flip chance by 10 up to 90.
                if (((boolean[])data[12])[2]) {
                    ((boolean[])data[12])[2] = false;
        
                    ((int[])data[10])[4]++;
                    if (((int[])data[10])[4] >= 8) {
                        ((int[])data[10])[4] = 0;
                        if (((int[])data[10])[3] < ((int[])data[10])[2]) {
                            if (((int[])data[10])[3] < 5) {
                                ((int[])data[10])[3]++;
                            }
                        } else {
                            if (((int[])data[10])[2] < 5) {
                                ((int[])data[10])[2]++;
                            }
                        }
                    }
        
                    ((int[])data[10])[9]++;
                    if (((int[])data[10])[9] >= 5
                            && ((int[])data[10])[8] < 10) {
                        ((int[])data[10])[9] = 0;
                        ((int[])data[10])[8]++;
                    }
        
                    ((int[])data[10])[11]++;
                    if (((int[])data[10])[11] >= 5
                            && ((int[])data[10])[10] < 90) {
                        ((int[])data[10])[11] = 0;
                        ((int[])data[10])[10] += 10;
                    }
                }
        
                // Let's create a field.
                ((int[])data[10])[0] = 0;
        
                // Cells past width times height stay zero from createImg, so the full-length
                // comparisons below only see the board.
                createImg(data, ((int[])data[8]));

                // Create variants.
                for (i = 0; i < ((int[])data[10])[8]; i++) {
                    smir = 0;
                    // A variant is regenerated until it matches no orientation of the template.
                    // Pass tr tries the template as it is and then mirrored; within a pass a
                    // square board is tried in four quarter turns and any other board in two half
                    // turns, and these turns plus the two mirrors bring the template back to its
                    // start. A match breaks out early, leaving the template in the orientation it
                    // had reached, which is still the same figure. Variants are compared only with
                    // the template, not with each other.
                    while (smir == 0) {
        
                        createImg(data, ((int[][])data[0])[i]);
                        smir = 1;
                        gen_sus:
                        for (int tr = 0; tr < 2; tr++) {
                            // Compare the variant with every rotation and flip of the template.
                            for (int turn = 0; turn < (((int[])data[10])[2]
                                    == ((int[])data[10])[3] ? 4 : 2); turn++) {
                                boolean match = true;
                                for (int c = 0; c < ((int[])data[8]).length; c++) {
                                    if (((int[][])data[0])[i][c] != ((int[])data[8])[c]) {
                                        match = false;
                                        break;
                                    }
                                }                        
        
                                if (match) {
                                    smir = 0;
                                    break gen_sus;
                                }
                                if (((int[])data[10])[2]
                                        == ((int[])data[10])[3]) {
                                    rollLeft(data, ((int[])data[8]));
                                } else {
                                    rotateImg(data, ((int[])data[8]));
                                }
                            }
                            reverseImgVertical(data, ((int[])data[8]));
                        }
                    }
                }
        
                // One random variant is overwritten with the template, so only that slot holds a
                // copy of the figure.
                t = GameUtil2.randomInt(((int[])data[10])[8]);
                ((int[])data[10])[1] = t;                
                for (k = 0; k < ((int[])data[8]).length; k++) {
                    ((int[][])data[0])[((int[])data[10])[1]][k] = ((int[])data[8])[k];
                }
        
                // Let's rotate the picture randomly.
        
                // Skipped when the mode flag is set.
                if (!((boolean[])data[12])[0]) {
                    // With a chance equal to counter 10 percent the answer is shown changed. From
                    // a chance of 40 it is mirrored half the time. A square board then gets 1 to 3
                    // quarter turns, or 0 to 3 after a mirror; any other board gets a half turn
                    // always when not mirrored and half the time when mirrored, so an unmirrored
                    // answer is always turned.
                    s = GameUtil2.randomInt(100);
                    if (s < ((int[])data[10])[10]) {
                        // Flipped by chance.
                        s = 0;
        
                        if (((int[])data[10])[10] >= 40
                                && GameUtil2.randomInt(100) < 50) {
                            s = 1;
                            reverseImgVertical(data, ((int[][])data[0])[((int[])data[10])[1]]);
                        }
        
                        if (((int[])data[10])[2] 
                        == ((int[])data[10])[3]) {
                            // And rotate.
        
                            t = 1 + GameUtil2.randomInt(3);
                            if (s != 0) {
                                t = GameUtil2.randomInt(4);
                            }
                            for (smir = 0; smir < t; smir++) {
                                rollLeft(data, ((int[][])data[0])[((int[])data[10])[1]]);
                            }
                        } else {
                            if (s == 0 || GameUtil2.randomInt(100) < 50) {
                                rotateImg(data, ((int[][])data[0])[((int[])data[10])[1]]);
                            }
                        }
        
                    }
        
                }
        
                // Counter 12 is the start of the animated value, 13 its added offset, 14 its speed
                // and 16 the time spent waiting; 6 is the cursor countdown.
                if (((boolean[])data[12])[0]){
                    ((int[])data[10])[12] = 825000;
                } else {
                    ((int[])data[10])[12] = 366666;
                }
        
                ((int[])data[10])[13] = 0;
                ((int[])data[10])[14] = 0;
                ((int[])data[10])[16] = 0;
                ((int[])data[10])[6] = 0;
                }
            break;
    
            // Check the chosen variant.
            case 2:
              
                // A correct pick sets flag 2 for the progression in the next case 1 and adds 3 to
                // the score. Counter 7 is reset to 0 each time, so the check after its increment
                // passes on every correct pick. The answer slot is then overwritten with the
                // template so it shows unturned.
                if (((int[])data[10])[0] 
                == ((int[])data[10])[1]) {
                    ((boolean[])data[12])[2] = true;
                    ((int[])data[10])[18] += (3);
        
                    ((int[])data[10])[7]++;
                    if (((int[])data[10])[7] >= 1) {
                        ((int[])data[10])[7] = 0;
                        GameUtil2.showRightAnswer(((Object[])data[11]), 2000);
                    }
        
                    // Copy the finished image to field.
                    for (k = 0; k < ((int[])data[8]).length; k++) {
                        ((int[][])data[0])[((int[])data[10])[1]][k] = ((int[])data[8])[k];
                    }
                    
                } else {
                    // Wrong choice.                                
                    GameUtil2.showWrongAnswer(((Object[])data[11]), 2000);
                }
        
                ((int[])data[10])[5] = 0;
    
                break;
    
            // Show the result.
            case 3:
                GameUtil2.showResult(((Object[])data[11]),
                ((int[])data[10])[18]);
        
                break;
            default:
                break;
        }
    
        // Runs after every phase, including an unknown one, so input from one phase never carries
        // into the next.
        GameUtil2.clearInput(((Object[])data[11]));    
        BoardRenderer.updateMenu(data);
    
    }

    
    //////////////////////////////////////////////////
    // Figure generator
    //////////////////////////////////////////////////
    private static void createImg(Object[] data, int[] arr) {
        // Clears the whole array, then walks from a random start cell and marks each newly reached
        // cell, until the marked count reaches two thirds of the board, rounded down, and the
        // figure touches the top and bottom rows and the left and right columns. For 3 by 3 that
        // is 6 of 9 cells and for 5 by 5 it is 16 of 25. Moves that would leave the board are
        // discarded, and the start cell is marked only when the walk comes back to it. Cell (j, k)
        // sits at k times width plus j.
        int i, j, k, s;
        for (k = 0; k < arr.length; k++) {
            arr[k] = 0;
        }
    
        j = GameUtil2.randomInt(((int[])data[10])[2]);
        k = GameUtil2.randomInt(((int[])data[10])[3]);
    
        // Random walk until two thirds of the board are marked and the figure touches all four edges.
        for (i = 0, s = 0; 
                i < (((((int[])data[10])[2]
                * ((int[])data[10])[3]) << 1) / 3) || s == 0; ) {

            int nj = j;
            int nk = k;

            // Randomly "walk" through the board.
            int rnd = GameUtil2.randomInt(4);              

            switch (rnd) {
                case 0:
                    // Up.
                    nk--;
                    break;
                case 3:
                    // Right.
                    nj++;
                    break;
                case 1:
                    // Down.
                    nk++;
                    break;
                case 2:
                    // Left.
                    nj--;
                    break;
                default:
                    break;
            }

            if (nk >= 0 && nk < ((int[])data[10])[3] && nj >= 0 && nj < ((int[])data[10])[2]) {
                j = nj;
                k = nk;
    
                // Mark the cell.
                if (arr[k * ((int[])data[10])[2] + j] == 0) {
                    arr[k * ((int[])data[10])[2] + j] = 1;
                    i++;
    
                    // The edge check stops once it has passed, since marked cells are never
                    // cleared during the walk.
                    if (s == 0) {
                        // Check that the figure touches all four edges.
                        boolean f0 = false, f1 = false, f2 = false, f3 = false;
                        for (int h = 0; h < ((int[])data[10])[2]; h++) {
                            if (arr[(0) * ((int[])data[10])[2]
                                    + h] != 0) {
                                f0 = true;
                            }
                            if (arr[(((int[])data[10])[3] - 1)
                                    * ((int[])data[10])[2] + h] != 0) {
                                f1 = true;
                            }
                        }
                        for (int h = 0; h < ((int[])data[10])[3]; h++) {
                            if (arr[h * ((int[])data[10])[2]]
                                    != 0) {
                                f2 = true;
                            }
                            if (arr[h * ((int[])data[10])[2]
                                    + (((int[])data[10])[2] - 1)] != 0) {
                                f3 = true;
                            }
                        }
    
                        if (f0 && f1 && f2 && f3) {
                           s = 1;
                        }
                    }
                }
    
            }
        }
    }

    //////////////////////////////////////////////////
    // Rotate a square figure by 90 degrees
    //////////////////////////////////////////////////
    private static void rollLeft(Object[] data, int[] arr) {
        // Quarter turn that reads only the width, so it is only called when width equals height.
        // Row j of the result is column j of the source read bottom to top: on 3 by 3 the new top
        // row is cells 6, 3, 0. Working through the scratch grid in slot 9 keeps the source intact
        // while it is read, and four calls restore the figure.
        for (int k = 0; k < ((int[])data[9]).length; k++) {
            ((int[])data[9])[k] = 0;
        }
    
        for (int j = 0; j < ((int[])data[10])[2]; j++) {
            for (int i = 0; i < ((int[])data[10])[2]; i++) {
                ((int[])data[9])[j * ((int[])data[10])[2] + i]
                        = arr[(((int[])data[10])[2] - 1 - i) 
                        * ((int[])data[10])[2] + j];
            }
        }
        for (int k = 0; k < ((int[])data[9]).length; k++) {
            arr[k] = ((int[])data[9])[k];
        }
    }

    //////////////////////////////////////////////////
    // Rotate 180 degrees
    //////////////////////////////////////////////////
    private static void rotateImg(Object[] data, int[] arr) {
        // Half turn: result cell (i, j) takes source cell (width-1-i, height-1-j), so on 3 by 3
        // cell 0 swaps with 8. It works for any width and height and two calls restore the figure;
        // zeroing the scratch grid first makes cells past the board come back as zero.
        for (int k = 0; k < ((int[])data[9]).length; k++) {
            ((int[])data[9])[k] = 0;
        }
    
        for (int j = 0; j < ((int[])data[10])[3]; j++) {
            for (int i = 0; i < ((int[])data[10])[2]; i++) {
                ((int[])data[9])[j * ((int[])data[10])[2] + i]
                        = arr[(((int[])data[10])[3] - 1 - j) 
                        * ((int[])data[10])[2]
                        + (((int[])data[10])[2] - 1 - i)];
            }
        }
        for (int k = 0; k < ((int[])data[9]).length; k++) {
            arr[k] = ((int[])data[9])[k];
        }
    }

    /**
     * Mirrors top to bottom: row j of the result is row height-1-j of the source, columns
     * unchanged. Two calls restore the figure, which the variant check in runState needs to return
     * the template to its start.
     */
    private static void reverseImgVertical(Object[] data, int[] arr) {
        for (int k = 0; k < ((int[])data[9]).length; k++) {
            ((int[])data[9])[k] = 0;
        }
    
        for (int j = 0; j < ((int[])data[10])[3]; j++) {
            for (int i = 0; i < ((int[])data[10])[2]; i++) {
                ((int[])data[9])[j * ((int[])
                data[10])[2] + i]
                = arr[(((int[])data[10])[3] - 1 - j)
                * ((int[])data[10])[2] + i];
            }
        }
        for (int k = 0; k < ((int[])data[9]).length; k++) {
            arr[k] = ((int[])data[9])[k];
        }
    }

    //////////////////////////////////////////////////
    // Event generation.
    //////////////////////////////////////////////////
    public static final int advance(Object[] data, int time) {
        
        // The flag set by requestRedraw is consumed once: in phase 0 it starts the first round, in
        // phase 3 it makes advance return 2, and in other phases it is dropped.
        if (((boolean[])data[12])[3]) {
            ((boolean[])data[12])[3] = false;
            if (((int[])data[10])[17] == 0) {
                runState(data, 1);
            } else if (((int[])data[10])[17] == 3) {                
                return 2;
            }
        }
    
        // In phase 1 a flag in the menu state forces the correct variant to be chosen and checked.
        // Of the poll results, only 0 and 1 process keys and 3 moves to phase 3; any other result
        // changes nothing on this call.
        if (((int[])data[10])[17] == 1) {
    
            // Forced confirmation of the current choice.
            if (((boolean[])((Object[])data[11])[23])[6]) {
                ((boolean[])((Object[])data[11])[23])[6] = false; 
                ((int[])data[10])[0] = ((int[])data[10])[1];
                runState(data, 2);
            }
    
            int result = GameUtil2.pollInput(
            ((Object[])data[11]), time);
            if (result == 0
                    || result == 1) {
                ((int[])data[10])[5] += time;
                ((int[])data[10])[6] -= time;
    
                // Bit 1 of the key state moves the cursor back and bit 2 forward, both wrapping
                // over the variant count: with 5 variants, back from 0 gives (0+5-1)%5 = 4 and
                // forward from 4 gives 0. Flag 1 records the last direction and counter 6 restarts
                // at 400.
                if ((((int[])(((Object[])data[11])[21]))[1] & 1) != 0) {
                    ((int[])data[10])[0] =
                            (((int[])data[10])[0]
                            + ((int[])data[10])[8]
                            - 1) % ((int[])data[10])[8];
                    ((int[])data[10])[6] = 400;
                    ((boolean[])data[12])[1] = false;
        
                } else if ((((int[])
                    ((Object[])data[11])[21])[1]
                    & 2) != 0) {
                    ((int[])data[10])[0]++;
                    ((int[])data[10])[0] 
                    %= ((int[])data[10])[8];
                    ((int[])data[10])[6] = 400;
                    ((boolean[])data[12])[1] = true;
                }
    
                // The pick is checked when bit 0x10 is set or when the value at index 2 of the key
                // state is zero.
                if (((int[])
                    ((Object[])data[11])[21])[2]
                    == 0 
                    || 
                    (((int[])
                    ((Object[])data[11])[21])[1]
                    & 0x10) != 0) {
                    ((int[])data[10])[6] = 0;
                    runState(data, 2);
                    }
    
                GameUtil2.clearInput(((Object[])data[11]));               
            } else if (result == 3) {
                runState(data, 3);
            }
        } else if (((int[])data[10])[17] == 2) {
            
            // Speed in counter 14 grows by the elapsed time times one eighth of the slot 2 sheet
            // height, and the offset in counter 13 by time times speed, so the offset grows
            // roughly with the square of the elapsed time. Start plus offset is on a scale where
            // 1100000 maps to the view height.
            int tca = GameUtil2.getViewHeight();
            
            ((int[])data[10])[14]               // Generate acceleration.
                    += time * ((SpriteSheet)data[2]).getHeight() / 8;
            ((int[])data[10])[13] += time * ((int[])data[10])[14];               
            
            // With the mode flag set the round ends once start plus offset, scaled to the view,
            // passes the view height, whatever was picked.
            if (((boolean[])data[12])[0]) {
                 if ((((int[])data[10])[15]
                         + ((int[])data[10])[13]) * tca / 1100000
                         > tca) {
                     runState(data, 1);
                 }
             } else {
                // With the flag clear a correct pick runs past the view the same way, while a
                // wrong pick stops where start plus offset reaches counter 15: from start 366666
                // the offset is held at 825000 - 366666 = 458334, and a new round starts after
                // more than 800 time units spent there.
                if (((int[])data[10])[0] 
                 == ((int[])data[10])[1]) {
                    if ((((int[])data[10])[12]
                            + ((int[])data[10])[13]) 
                            * tca / 1100000 > tca) {
                        runState(data, 1);
                    }
                } else if (((int[])data[10])[12] 
                  + ((int[])data[10])[13] 
                  >= ((int[])data[10])[15]) {
                    ((int[])data[10])[13] = ((int[])data[10])[15] - ((int[])data[10])[12];
                    ((int[])data[10])[16] += time; 
                    if (((int[])data[10])[16]
                            > 800) {
                        runState(data, 1);
                    }
                }
             }
    
        }
        
        // 0 is returned in every case except the phase 3 request above.
        return 0;
    }

    /**
     * Only sets the flag that the next advance call consumes.
     */
    public static final void requestRedraw(
    Object[] data) {        
        ((boolean[])data[12])[3] = true;
    }    

}
