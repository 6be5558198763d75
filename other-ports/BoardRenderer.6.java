/**
 * Drives four timed minigames and an intro step as static routines over untyped Object[] state
 * arrays; none of the instance or static fields are read by the shown code. Each game has an init
 * method that puts its int counters, boolean flags, buffers and the shared context into fixed
 * slots. A run method then writes the new mode into element 0 of the counter array and does that
 * mode's work. Each run method ends by refreshing the context through GameUtil and calling a
 * follow-up routine (postUpdate, postPuzzle, postSolve or onShow), which for the first three
 * rebuilds the command list from that same mode. The path puzzle in runSolver uses tryLayout and
 * stepOffset to shuffle pieces and test whether they connect.
 */
public final class BoardRenderer {
    Object[] data;
    boolean active;
    int delay;
    int count;
    int index;
    int timer;
    int bottomMargin;
    private static int atanRange;
    private static int boardHeight;
    private static int[][] tileShapes;

    /**
     * Rebuilds the commands from the mode at element 0 of the int array in slot 14: mode 1 offers
     * command 9, mode 2 activates the canvas in slot 16 instead, and any other mode leaves the
     * list empty.
     */
    public static final void processIntro(Object[] state) {
        GameUtil.resetCommands();
        switch (((int[]) state[14])[0]) {
        default:
            break;
        case 1:
            GameUtil.addCommand(9, 0);
            return;
        case 2:
            ((GameCanvas) state[16]).setActive(true);
            break;
        }
    }

    /**
     * Allocates the memory game. Slot 2 holds seven counters (mode, score, correct slot, target
     * frame, slot count, pick count, and one cleared each round), slot 1 holds the frame in each
     * of up to eight slots, and slot 5 holds one flag. The sprite in slot 0 and the canvas in slot
     * 4 are read by runStage but are not allocated here.
     */
    public static void initState2(Object[] state, Object[] context) {
        state[2] = new int[7];
        state[5] = new boolean[1];
        state[1] = new int[8];

        state[3] = context;
    }

    /**
     * Mode 0 starts a game with a 15000 time limit and three slots, mode 1 draws a frame, mode 2
     * lays out the slots, mode 3 scores the pick and mode 4 ends with the score.
     */
    public static final void runStage(Object[] state, int mode) {
        ((int[]) state[2])[0] = mode;
        Sprite s;
        switch (((int[]) state[2])[0]) {
        default:
            break;
        case 0:
            GameUtil.setupGame((Object[]) state[3], 18, GameUtil.getText(0x10000), GameUtil.getText(0x1000B));
            GameUtil.setTimeLimit((Object[]) state[3], 15000);
            
            ((int[]) state[2])[5] = 0;
            ((int[]) state[2])[4] = 3;
            ((int[]) state[2])[1] = 0;
            break;
        case 1:
            // The frame drawn here becomes the correct answer at the next mode 2, which also draws
            // the frame for the round after.
            int target = GameUtil.randomInt(((Sprite) state[0]).getFrameCount());
            ((int[]) state[2])[3] = target;
            ((int[]) state[2])[6] = 0;
            break;
        case 2:
            Object[] board = state;
            // All eight canvas slots are cleared, not just the active count.
            for(int other = 0; other < 8; ++other) {
                ((GameCanvas) board[4]).clearSlot(other);
            }

            // the previous target goes into a random slot, the other slots get distinct frames
            target = ((int[]) board[2])[3];
            ((int[]) board[2])[3] = GameUtil.randomInt(((Sprite) board[0]).getFrameCount());
            ((int[]) board[2])[2] = GameUtil.randomInt(((int[]) board[2])[4]);
            ((int[]) board[1])[((int[]) board[2])[2]] = target;

            int slot = 0;
            // Every other slot gets a frame that differs from the answer and from all lower slots,
            // and the correct slot already holds the answer, so no two used slots repeat. The
            // retry loop can only finish if the sprite has at least as many frames as the slot
            // count.
            while(slot < ((int[]) board[2])[4]) {
                if(slot != ((int[]) board[2])[2]) {
                    int candidate = 0;
                    boolean unique = false;
                    while(!unique) {
                        candidate = GameUtil.randomInt(((Sprite) board[0]).getFrameCount());
                        if(candidate != target) {
                            unique = true;
                            int other = 0;
                            while(other < slot) {
                                if(candidate == ((int[]) board[1])[other]) {
                                    unique = false;
                                    break;
                                }

                                ++other;
                            }
                        }
                    }

                    ((int[]) board[1])[slot] = candidate;
                }

                ++slot;
            }

            // Each used slot gets a sprite copy set to its frame, and then the cursor starts on
            // slot 0.
            for(slot = 0; slot < ((int[]) board[2])[4]; ++slot) {
                s = ((Sprite) board[0]).copy();
                s.setFrame(((int[]) board[1])[slot]);
                ((GameCanvas) board[4]).setSlot(slot, 0, null, s, ~0);
            }

            ((GameCanvas) board[4]).setCursor(0, 0, GameUtil.getCursorImage(), GameUtil.getCursorStyle());
            ((GameCanvas) board[4]).select(0);
            break;
        case 3:
            // A correct pick adds 5 points and 1500 time, and every third correct pick (counted in
            // element 5) resets that count and adds a slot. For example, 3 slots become 4 after
            // three hits, up to the cap of 8. A wrong pick only removes 3000 time and leaves the
            // count as it is.
            if(((GameCanvas) state[4]).selectedSlot == ((int[]) state[2])[2]) {
                ((int[]) state[2])[1] += 5;
                GameUtil.addTime((Object[])state[3], 1500);
                ++((int[]) state[2])[5];
                if(((int[]) state[2])[5] >= 3 && ((int[]) state[2])[4] < 8) {
                    ((int[]) state[2])[5] = 0;
                    ((int[]) state[2])[4] += 1;
                }
            }
            else {
                GameUtil.removeTime((Object[])state[3], 3000);
            }
            break;
        case 4: 
            GameUtil.endGame((Object[]) state[3], ((int[]) state[2])[1]);
        }
        // Unknown modes reach this refresh without any other work.
        GameUtil.refresh((Object[]) state[3]);
        postUpdate(state);
    }

    /**
     * Modes 1 and 3 offer command 9, mode 2 enables the canvas for picking and adds nothing, and
     * other modes leave the list empty.
     */
    public static final void postUpdate(Object[] state) {
        GameUtil.resetCommands();
        switch (((int[]) state[2])[0]) {
        default:
            break;
        case 1:
        case 3:
            GameUtil.addCommand(9, 0);
            break;
        case 2:
            ((GameCanvas) state[4]).setActive(true);
            return;
        }
    }

    /**
     * Allocates the sequence game: slot 6 holds fourteen counters, slot 5 holds up to twelve
     * sequence values and slot 8 holds two flags. The sprites in slots 2 and 3 are used by
     * runPuzzle but are not allocated here.
     */
    public static void initBoard(Object[] state, Object[] context) {
        state[6] = new int[14];
        state[8] = new boolean[2];
        state[5] = new int[12];
        state[7] = context;
    }

/**
 * Mode 0 sets a 30000 limit and a length of 5, mode 1 resets the sprites and sets element 10 to
 * 1200, mode 2 keeps or rebuilds the sequence, mode 3 resets input counters and mode 5 ends with
 * the score. Mode 4 does no work here.
 */
public static final void runPuzzle(Object[] state, int mode) {
    ((int[]) state[6])[0] = mode;

    switch(((int[]) state[6])[0]) {
        case 0: {
            GameUtil.setupGame((Object[]) state[7], 22, GameUtil.getText(0x6F), GameUtil.getText(0x1000B));
            GameUtil.setTimeLimit((Object[]) state[7], 30000);
            ((int[]) state[6])[7] = 5;
            ((int[]) state[6])[2] = 100;
            ((boolean[]) state[8])[1] = false;
            ((int[]) state[6])[1] = 0;
            break;
        }
        case 1: {
            ((int[]) state[6])[10] = 1200;
            ((Sprite)state[2]).setFrame(0);
            ((Sprite)state[3]).setFrame(0);
            break;
        }
        case 2: {
            ((int[]) state[6])[3] = 0;
            ((int[]) state[6])[4] = 0;
            // Element 2 counts mode-2 entries and, once it reaches the length, a new sequence is
            // built and the count restarts at 1. For example, with length 5 the counter goes 1, 2,
            // 3, 4, 5, so one sequence serves five entries in a row.
            if(((int[]) state[6])[2] >= ((int[]) state[6])[7]) {
                // When flag 1 is set the growth counter rises, and because the test is for at
                // least 1, every rebuild with the flag set adds one value to the length. This
                // stops at 12, the size of the value buffer.
                if(((boolean[]) state[8])[1]) {
                    ((int[]) state[6])[8] += 1;
                    if(((int[]) state[6])[8] >= 1 && ((int[]) state[6])[7] < 12) {
                        ((int[]) state[6])[8] = 0;
                        ((int[]) state[6])[7] += 1;
                    }
                }

                // new sequence of values 1..9, no value repeated directly after itself
                for(int step = 0; step < ((int[]) state[6])[7]; ++step) {
                    // A value equal to its predecessor is redrawn, so 4 followed by 4 becomes 4
                    // followed by one of the other eight values.
                    do {
                        ((int[]) state[5])[step] = 1 + GameUtil.randomInt(9);
                    } while(step > 0 && ((int[]) state[5])[step] == ((int[]) state[5])[step - 1]);
                }

                ((int[]) state[6])[2] = 1;break;
            }

            ++((int[]) state[6])[2];
            break;
        }
        case 3: {
            ((int[]) state[6])[3] = 0;
            ((int[]) state[6])[5] = 1;
            ((int[]) state[6])[6] = 1;
            ((int[]) state[6])[9] = 0;
            break;
        }
        case 5: {
            GameUtil.endGame((Object[]) state[7], ((int[]) state[6])[1]);
        }
    }

    GameUtil.refresh((Object[]) state[7]);
    postPuzzle(state);
}

/**
 * Mode 3 adds command 0 and falls through to also add command 9, modes 1, 2 and 4 add only command
 * 9, and other modes add nothing.
 */
public static final void postPuzzle(Object[] state) {
    GameUtil.resetCommands();
    switch(((int[]) state[6])[0]) {
        case 3:
            GameUtil.addCommand(0, 0);
        case 1:
        case 2:
        case 4:
            GameUtil.addCommand(9, 0);
            break;
        default:
            break;
    }
}

    /**
     * Allocates the path puzzle. Slot 8 holds 30 pieces, each with a main layer and an extra layer
     * of [type, lane], where type -1 marks an empty extra layer, and slot 0 holds three sprite
     * parts per layer. The piece-type sprite table in slot 1 is read by runSolver but is not made
     * here.
     */
    public static void initPuzzle(Object[] state, Object[] context) {
        state[6] = new int[12];
        state[9] = new boolean[3];
        state[8] = new int[30][2][2];
        state[0] = new Sprite[30][2][3];

        state[7] = context;
    }

/**
 * Mode 0 sets a 60000 limit, 4 pieces in play and a 0 percent extra chance, mode 1 builds a
 * shuffled layout, mode 2 stores the start lane and mode 4 ends with the score.
 */
public static final void runSolver(Object[] state, int mode) {
    ((int[]) state[6])[0] = mode;
    switch(((int[]) state[6])[0]) {
        case 0: {
            GameUtil.setupGame((Object[]) state[7], 9, GameUtil.getText(0x6B), GameUtil.getText(0x1000B));
            GameUtil.setTimeLimit((Object[]) state[7], 60000);
            ((int[]) state[6])[2] = 4;
            ((int[]) state[6])[3] = 0;
            ((int[]) state[6])[4] = 0;
            ((int[]) state[6])[1] = 0;
            break;
        }
            case 1: {
                ((Sprite)state[2]).setFrame(0);
                ((Sprite)state[3]).setFrame(0);
                ((Sprite)state[4]).setFrame(0);
                ((Sprite) state[5]).setFrame(0);
                ((boolean[]) state[9])[2] = false;

                boolean solved = false;
                // build a new layout until the shuffled one is not already solved
                do {
                    // All 30 pieces are cleared and built, not only the first count in element 2
                    // that tryLayout walks.
                    for(int piece = 0; piece < ((int[][][]) state[8]).length; ++piece) {
                        ((int[][][]) state[8])[piece][1][0] = -1;
                        ((int[][][]) state[8])[piece][1][1]= -1;
                    }

                    ((int[]) state[6])[5] = 0;
                    ((boolean[]) state[9])[1] = false;

                    // The path starts in one of lanes 0 to 4, and each main layer enters at the
                    // lane where the previous one left, so before shuffling the pieces form one
                    // connected path.
                    int lane = GameUtil.randomInt(5);
                    for(int piece = 0; piece < ((int[][][]) state[8]).length; ++piece) {
                        ((int[][][]) state[8])[piece][0][1] = lane;

                        // pick a piece type that keeps the path inside lanes 0..4
                        int nextLane = -1;
                        while(nextLane < 0 || nextLane > 4) {
                            ((int[][][]) state[8])[piece][0][0] = 1 + GameUtil.randomInt(((Sprite[][]) state[1]).length - 1);
                            nextLane = lane + BoardRenderer.stepOffset(((int[][][]) state[8])[piece][0][0]);
                        }

                        for(int part = 0; part < 3; ++part) {
                            ((Sprite[][][]) state[0])[piece][0][part] = ((Sprite[][]) state[1])[((int[][][]) state[8])[piece][0][0]][part].copy();
                        }

                        // optional second piece in the lanes left free by the first one
                        if(GameUtil.randomInt(100) < ((int[]) state[6])[4]) {
                            int type = ((int[][][]) state[8])[piece][0][0];
                            int low;
                            int high;
                            // Types 2 and 4 move down, so for them the exit lane is the low end of
                            // the span. For example, type 4 entering at lane 3 covers lanes 1 to
                            // 3.
                            if(type != 2 && type != 4) {
                                low = lane;
                                high = lane + BoardRenderer.stepOffset(type);
                            }
                            else {
                                low = lane + BoardRenderer.stepOffset(type);
                                high = lane;
                            }

                            // The free lanes are 0 to low-1 below and high+1 to 4 above; the
                            // larger side is used, and a tie is decided at random.
                            int spaceBelow = low;
                            int spaceAbove = 4 - high;
                            boolean useBelow = spaceBelow > spaceAbove || spaceBelow == spaceAbove && GameUtil.randomInt(2) == 0;
                            int space = useBelow ? spaceBelow : spaceAbove;

                            int extraType = 1;
                            // Only types whose span fits the space are allowed: three or more
                            // lanes allow types 1 to 5, two lanes allow types 1 to 3, and
                            // otherwise the one-lane type 1 is used.
                            if(space >= 3) {
                                extraType = 1 + GameUtil.randomInt(5);
                            }
                            else if(space == 2) {
                                extraType = 1 + GameUtil.randomInt(3);
                            }

                            int width = 1;
                            if(extraType != 4 && extraType != 5) {
                                if(extraType == 2 || extraType == 3) {
                                    width = 2;
                                }
                            }
                            else {
                                width = 3;
                            }

                            // Draws the lowest lane of the extra span inside the chosen side;
                            // types 2 and 4 then enter at the top of that span. Example: a main
                            // type 3 at lane 1 covers lanes 1 to 2, so the two lanes above are
                            // used, and an extra type 2 gets lane 0+3=3, then 4, moving from 4 to
                            // 3.
                            int extraLane = GameUtil.randomInt(space - width + 1);
                            if(!useBelow) {
                                extraLane += high + 1;
                            }

                            if(extraType == 2) {
                                ++extraLane;
                            }
                            else if(extraType == 4) {
                                extraLane += 2;
                            }

                            ((int[][][]) state[8])[piece][1][0] = extraType;
                            ((int[][][]) state[8])[piece][1][1] = extraLane;

                            for(int part = 0; part < 3; ++part) {
                                ((Sprite[][][]) state[0])[piece][1][part] = ((Sprite[][]) state[1])[((int[][][]) state[8])[piece][1][0]][part].copy();
                            }
                        }

                        lane = nextLane;
                    }

                    // Thirty random swaps among the pieces in play shuffle the layout, because
                    // tryLayout keeps each swap. After attempt 20, the first unconnected result
                    // stops the loop early. If the final result is still connected, the do-while
                    // builds a whole new layout.
                    for(int attempt = 0; attempt < 30; ++attempt) {
                        solved = BoardRenderer.tryLayout(state, GameUtil.randomInt(((int[]) state[6])[2]), GameUtil.randomInt(((int[]) state[6])[2]), false);
                        if(attempt > 20 && !solved) {
                            break;
                        }
                    }
                } while(solved);
                break;
            }
            case 2: {
                // The start lane left by tryLayout is copied to element 7, and elements 8 and 5
                // restart at 0.
                int start = ((int[]) state[6])[6];
                ((int[]) state[6])[7] = start;
                ((int[]) state[6])[8] = 0;
                ((int[]) state[6])[5] = 0;
                break;
            }
            case 4: {
                GameUtil.endGame((Object[]) state[7], ((int[]) state[6])[1]);
                break;
            }
            default:
                break;
        }
    GameUtil.refresh((Object[]) state[7]);
    postSolve(state);
}

    // swaps two pieces and checks whether the pieces now form a connected path
    public static final boolean tryLayout(Object[] state, int first, int second, boolean apply) {
        int layer;
        int step;
        boolean connected = false;
        for(layer = 0; layer < 2; ++layer) {
            int type = ((int[][][]) state[8])[first][layer][0];
            int lane = ((int[][][]) state[8])[first][layer][1];
            ((int[][][]) state[8])[first][layer][0] = ((int[][][]) state[8])[second][layer][0];
            ((int[][][]) state[8])[first][layer][1] = ((int[][][]) state[8])[second][layer][1];
            ((int[][][]) state[8])[second][layer][0] = type;
            ((int[][][]) state[8])[second][layer][1] = lane;
            // Sprite parts move with the type and lane data, so each piece keeps drawing its own
            // type.
            for(step = 0; step < 3; ++step) {
                Sprite swapped = ((Sprite[][][]) state[0])[first][layer][step];
               ((Sprite[][][]) state[0])[first][layer][step] = ((Sprite[][][]) state[0])[second][layer][step];
               ((Sprite[][][]) state[0])[second][layer][step] = swapped;
           }
        }

       for(layer = 0; layer < 2; ++layer) {
           if(((int[][][]) state[8])[0][layer][0] != -1) {
                connected = true;
                ((int[]) state[6])[6] = ((int[][][]) state[8])[0][layer][1];
                int lane = ((int[]) state[6])[6] + BoardRenderer.stepOffset(((int[][][]) state[8])[0][layer][0]);
                for(step = 1; step < ((int[]) state[6])[2]; ++step) {
                    if(lane == ((int[][][]) state[8])[step][0][1]) {
                        lane += BoardRenderer.stepOffset(((int[][][]) state[8])[step][0][0]);
                    }
                    else if(((int[][][]) state[8])[step][1][0] != -1 && lane == ((int[][][]) state[8])[step][1][1]) {
                        lane += BoardRenderer.stepOffset(((int[][][]) state[8])[step][1][0]);
                    }
                    else {
                        connected = false;
                        break;
                    }
                }

                if(connected) {
                    ((int[]) state[6])[9] = lane;
                    if(apply) {
                        runSolver(state, 2);
                    }

                    return connected;
                }

                ((int[]) state[6])[6] = ((int[][][]) state[8])[0][0][1];
                if(((int[][][]) state[8])[0][1][0] != -1 && GameUtil.randomInt(2) == 0) {
                    ((int[]) state[6])[6] = ((int[][][]) state[8])[0][1][1];
                }

                ((int[]) state[6])[9] = ((int[][][]) state[8])[((int[]) state[6])[2] - 1][0][1] + BoardRenderer.stepOffset(((int[][][]) state[8])[((int[]) state[6])[2] - 1][0][0]);
                if(((int[][][]) state[8])[((int[]) state[6])[2] - 1][1][0] != -1 && GameUtil.randomInt(2) == 0) {
                    ((int[]) state[6])[9] = ((int[][][]) state[8])[((int[]) state[6])[2] - 1][1][1] + BoardRenderer.stepOffset(((int[][][]) state[8])[((int[]) state[6])[2] - 1][1][0]);
                }
            }
        }

        return connected;
    }

    // lane shift caused by a piece type
    public static int stepOffset(int type) {
        switch(type) {
        default:
            return 0;
        case 1:
            return 0;
        case 2:
            return -1;
        case 3:
            return 1;
        case 4:
            return -2;
        case 5:
            return 2;
        }
    }

/**
 * Adds 5 points and 20000 time, adds one piece to play on every second call up to 30, the piece
 * table size, and raises the extra chance by 10 up to 90. From 4 pieces and 0 percent, two calls
 * give 5 pieces and 20 percent.
 */
public static final void tickCounters(Object[] state) {

    ((int[]) state[6])[1] += 5;
    GameUtil.addTime((Object[]) state[7], 20000);

    ++((int[]) state[6])[3];
    if(((int[]) state[6])[3] >= 2) {
        ((int[]) state[6])[3] = 0;
        if(((int[]) state[6])[2] < 30) {
            ++((int[]) state[6])[2];
        }
    }

    ((int[]) state[6])[4] += 10;
    if(((int[]) state[6])[4] > 90) {
        ((int[]) state[6])[4] = 90;
    }

}

/**
 * Mode 1 adds command 0 and falls through to also add command 9, modes 2 and 3 add only command 9,
 * and other modes add nothing.
 */
public static final void postSolve(Object[] state) {
    GameUtil.resetCommands();
    switch(((int[]) state[6])[0]) {
        case 1:
            GameUtil.addCommand(0, 0);
        case 2:
        case 3:
            GameUtil.addCommand(9, 0);
            break;
        default:
            break;
    }
}

    /**
     * Allocates 16 counters in slot 7, one flag in slot 9, int buffers of 2000 and 8000 in slots 5
     * and 6, and the context in slot 8. initTiles writes into slot 7, so it must run after this.
     */
    public static void initSolver(Object[] state, Object[] context) {
        state[7] = new int[16];
        state[9] = new boolean[1];
        state[5] = new int[2000];
        state[6] = new int[8000];
        
        state[8] = context;
    }

    /**
     * Loads a four-sprite table into slot 4 and single sprites into slots 0 to 3. Elements 2 and 3
     * of the frame-0 rectangle of the sprite in slot 1 are stored as counters 14 and 15.
     */
    public static final void initTiles(Object[] state) {
        state[4] = new Sprite[4];
        ((Sprite[])state[4])[0] = new Sprite(Sprite.loadImage(0xA001B, false), false);
        ((Sprite[])state[4])[2] = new Sprite(Sprite.loadImage(0xE0020, false), false);
        ((Sprite[])state[4])[3] = new Sprite(Sprite.loadImage(0xA000D, false), false);
        ((Sprite[])state[4])[1] = new Sprite(Sprite.loadImage(0x90006, false), false);
        state[1] = new Sprite(Sprite.loadImage(0x80027, false), true);
        state[2] = new Sprite(Sprite.loadImage(0x8002D, false), true);
        state[0] = new Sprite(Sprite.loadImage(0x8003D, false), false);
        state[3] = new Sprite(Sprite.loadImage(0xD0009, false), false);
        Sprite tile = ((Sprite)state[1]);
        int frame = 0;
        int width = tile.getFrameRect(frame)[2];
        ((int[])state[7])[14] = width;
        tile = ((Sprite)state[1]);
        int height = tile.getFrameRect(frame)[3];
        ((int[])state[7])[15] = height;
    }

/**
 * The previous mode is kept so that mode 2 can act on the transition: coming from mode 3 it
 * rebuilds the map, and coming from mode 1 it removes 6000 time.
 */
public static final void runMenu(Object[] state, int mode) {
    int previous = ((int[]) state[7])[0];
    ((int[]) state[7])[0] = mode;

    switch(((int[]) state[7])[0]) {
        case 0: {
            GameUtil.setupGame((Object[]) state[8], 13, GameUtil.getText(0x69), GameUtil.getText(0x1000B));
            GameUtil.setTimeLimit((Object[]) state[8], 60000);
            ((int[]) state[7])[2] = 30;
            ((int[]) state[7])[3] = 20;
            ((int[]) state[7])[1] = 0;
            generateMap(state);
            break;
        }
        case 2: {
            if(previous == 3) {
                generateMap(state);
            }

            if(previous == 1) {
                GameUtil.removeTime((Object[]) state[8], 6000);
            }
            break;
        }
        // Adds 7 points and 30000 time and raises counters 2 and 3 by 2, up to 50 and 40. Starting
        // from 30 and 20, both stop after ten passes.
        case 3: {
            ((int[]) state[7])[1] += 7;
            GameUtil.addTime((Object[]) state[8], 30000);
            if(((int[]) state[7])[2] < 50) {
                ((int[]) state[7])[2] += 2;
            }

            if(((int[]) state[7])[3] < 40) {
                ((int[]) state[7])[3] += 2;
            }
            break;
        }
        case 4: {
            GameUtil.endGame((Object[]) state[8], ((int[]) state[7])[1]);
            break;
        }
        default:
            break;
    }

    GameUtil.refresh((Object[]) state[8]);
    onShow(state);
}
}
