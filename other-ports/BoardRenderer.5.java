/**
 * Runs two small game screens whose whole state lives in shared Object[] slot arrays rather than
 * in the instance fields. init2 allocates the tables for the counting game, and enterState and
 * update drive it: state 0 resets the difficulty, state 1 reveals and animates a row of items,
 * state 2 asks questions about them, and state 3 shows the score. handleInput and draw drive a
 * separate 4x4 pattern editor through slots 7 to 10 and call runState2 to change state. Both input
 * loops get key results from GameUtil.pollInput and the key mask in host slot 21. They return 2
 * only when a pending flag is consumed in their final state.
 */
public final class BoardRenderer
{
    Object[] data;
    public int level;
    Sprite patternSprite;
    int tick;
    int match;

    /**
     * Allocates the arrays for the counting game and stores the host array that every GameUtil
     * call uses; call it before enterState or update, because they index these slots without
     * checks.
     */
    public static void init2(Object[] target, Object[] host)
    {
        // Item table with four columns per item: kind, variant, phase and elapsed milliseconds.
        // Twenty rows are enough because enterState stops growing the item count in slot 14 index
        // 3 once it reaches 20.
        target[0] = new int[20][4];
        // Question table of (type, variant) pairs; three rows match the cap of 3 on slot 14 index
        // 5.
        target[2] = new int[3][2];
        // Answer values, one per on-screen choice; six entries match the cap of 6 on slot 14 index
        // 7.
        target[13] = new int[6];

        // Counters: 0 state, 1 score, 2 reveal countdown, 3 item count, 5 questions, 7 choices, 9
        // variants, 4/6/8/10 progress toward each, 11 correct this round, 12 question index, 13
        // right-answer position, 14 question time, 15 revealed items, 16 animating item or -1.
        target[14] = new int[17];

        // Pending flag: update clears it and either leaves state 0 for state 1 or ends the game
        // from state 3.
        target[18] = new boolean[1];

        // Host array; its slot 21 holds the key mask and hold flag, and slot 23 holds further
        // flags.
        target[15] = host;
    }

    /**
     * Steps the pattern editor, whose state is in slot 7 (index 0 state, 2 row, 3 column, 4
     * selected cell, 5 countdown). It returns 2 only when the pending flag is consumed in state 4,
     * and 0 otherwise.
     */
    public static final int handleInput(Object[] target, int count)
    {
        // A pending flag moves state 0 into state 1, or makes state 4 report 2 to the caller.
        if(((boolean[])target[10])[0])
        {
            ((boolean[])target[10])[0] = false;
            if(((int[])target[7])[0] == 0)
            {
                runState2(target, 1);
            }
            else if(((int[])target[7])[0] == 4)
            {
                return 2;
            }
        }

        switch(((int[])target[7])[0])
        {
            case 1:
            {
                int pressed;
                // A poll result of 3 leaves for state 4; results other than 0 or 1 skip this tick
                // with no repaint.
                if((pressed = GameUtil.pollInput((Object[])target[8], count)) == 3)
                {
                    runState2(target, 4);
                    return 0;
                }
                if(pressed != 0 && pressed != 1)
                {
                    return 0;
                }

                {
                    int ligne;
                    int col;

                    // Row and column are worked on in copies and written back after the branch, so
                    // the wraparound below is stored in one place.
                    ligne = ((int[])target[7])[2];
                    col = ((int[])target[7])[3];

                    // When the host hold flag is zero the pattern is checked: slot 10 index 1 ends
                    // true only if every entry of slot 0 equals the same entry of slot 1, and then
                    // state 3 runs.
                    if(((int[])((Object[])target[8])[21])[2] == 0)
                    {
                        // compare the player's pattern with the expected one
                        ((boolean[])target[10])[1] = true;
                        for(byte i = 0; i < ((byte[])target[0]).length; i++)
                        {
                            if(((byte[])target[0])[i] != ((byte[])target[1])[i])
                            {
                                ((boolean[])target[10])[1] = false;
                                break;
                            }
                        }
                        runState2(target, 3);
                    }
                    else
                    {
                        // select the cell under the cursor
                        if((((int[])((Object[])target[8])[21])[1] & 0x10) != 0)
                        {
                            ((int[])target[7])[4] = (((int[])target[7])[3] << 2) + ((int[])target[7])[2];
                            // Bit 0x10 picks the cell as column*4+row, so row 2, column 1 gives 6;
                            // state 2 then opens the value chooser. Because of the else-if chain,
                            // selecting takes priority and only one move happens per tick.
                            runState2(target, 2);
                        }

                        // move the cursor on the 4x4 grid
                        else if((((int[])((Object[])target[8])[21])[1] & 4) != 0)
                        {
                            // Bit 4 moves left, and column 0 wraps to 3.
                            col--;
                            if(col < 0)
                                col = 3;
                        }
                        else if((((int[])((Object[])target[8])[21])[1] & 8) != 0)
                        {
                            // Bit 8 moves right, and column 3 wraps to 0.
                            col++;
                            if(col > 3)
                                col = 0;
                        }
                        else if((((int[])((Object[])target[8])[21])[1] & 1) != 0)
                        {
                            // Bit 1 moves up, and row 0 wraps to 3.
                            ligne--;
                            if(ligne < 0)
                                ligne = 3;
                        }
                        else if((((int[])((Object[])target[8])[21])[1] & 2) != 0)
                        {
                            // Bit 2 moves down, and row 3 wraps to 0.
                            ligne++;
                            if(ligne > 3)
                                ligne = 0;
                        }
                    }

                    ((int[])target[7])[2] = ligne;
                    ((int[])target[7])[3] = col;
                }
                // Falls through to the shared repaint at the end of the method.
                break;
            }
            // Value chooser: the canvas in slot 9 animates every tick before input is read.
            case 2:
            {
                ((GameCanvas)target[9]).update(count);

                int pressed;
                if((pressed = GameUtil.pollInput((Object[])target[8], count)) == 3)
                {
                    runState2(target, 4);
                    return 0;
                }
                if(pressed != 0 && pressed != 1)
                {
                    return 0;
                }

                // While a key is held without 0x10, bits 1 and 2 reach the canvas as key codes 52
                // and 54. Otherwise the choice is stored as 3 minus selectedIndex, so index 0
                // stores 3 and index 3 stores 0, and any other index leaves the cell unchanged.
                if(((int[])((Object[])target[8])[21])[2] != 0 && (((int[])((Object[])target[8])[21])[1] & 0x10) == 0)
                {
                    if((((int[])((Object[])target[8])[21])[1] & 1) != 0)
                    {
                        ((GameCanvas)target[9]).keyPressed(52, 0);
                    }
                    else if((((int[])((Object[])target[8])[21])[1] & 2) != 0)
                    {
                        ((GameCanvas)target[9]).keyPressed(54, 0);
                    }
                }
                else
                {
                    // store the chosen value in the selected cell
                    if(((GameCanvas)target[9]).selectedIndex == 0)
                    {
                        ((byte[])target[1])[((int[])target[7])[4]] = 3;
                    }
                    else if(((GameCanvas)target[9]).selectedIndex == 1)
                    {
                        ((byte[])target[1])[((int[])target[7])[4]] = 2;
                    }
                    else if(((GameCanvas)target[9]).selectedIndex == 2)
                    {
                        ((byte[])target[1])[((int[])target[7])[4]] = 1;
                    }
                    else if(((GameCanvas)target[9]).selectedIndex == 3)
                    {
                        ((byte[])target[1])[((int[])target[7])[4]] = 0;
                    }

                    ((int[])target[7])[4] = -1;

                    // Clearing index 4 to -1 before returning to state 1 means no cell stays
                    // selected.
                    runState2(target, 1);
                }
                // This case repaints and returns itself, so the shared repaint below does not run
                // a second time.
                GameUtil.requestRepaint((Object[])target[8]);

                return 0;
            }

            // The result screen animates the two sprites in slot 6 and counts index 5 down by the
            // elapsed time. From 500 with steps of 200 it goes 300, 100, -100, and returns to
            // state 1 on the third tick.
            case 3:
                ((Sprite[])target[6])[0].update(count);
                ((Sprite[])target[6])[1].update(count);

                (((int[])target[7])[5]) -= count;
                if(((int[])target[7])[5] <= 0)
                {
                    runState2(target, 1);
                }
                break;

            // Other states do nothing and skip the repaint.
            default:
                return 0;
        }

        GameUtil.requestRepaint((Object[])target[8]);
        return 0;
    }

    /**
     * Starts a frame and draws by pattern-editor state: states 1 and 3 make the same two image
     * calls, state 2 lets the chooser canvas draw itself, and other states draw nothing more.
     */
    public static final void draw(Object[] target)
    {
        GameUtil.beginFrame();

        switch(((int[])target[7])[0])
        {
            case 1:
                GameUtil.drawImage(0, 0);
                GameUtil.drawImage(9, 0);
                return;

            case 2:
                ((GameCanvas)target[9]).draw(true);
                return;

            case 3:
                GameUtil.drawImage(0, 0);
                GameUtil.drawImage(9, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Steps the counting game by count milliseconds. It returns 2 only when the pending flag is
     * consumed in state 3.
     */
    public static final int update(Object[] target, int count)
    {
        if(((boolean[])target[18])[0])
        {
            ((boolean[])target[18])[0] = false;
            if(((int[])target[14])[0] == 0)
            {
                enterState(target, 1);
            }
            else if(((int[])target[14])[0] == 3)
            {
                return 2;
            }
        }

        int pressed;
        switch(((int[])target[14])[0])
        {
            case 1:
            case 2:

                // Polls first with zero elapsed time. State 2 always polls again with count, while
                // state 1 does so only when the first result is 2.
                pressed = GameUtil.pollInput((Object[])target[15], 0);
                if(((int[])target[14])[0] != 1 || pressed == 2)
                {
                    pressed = GameUtil.pollInput((Object[])target[15], count);
                }

                //fin du jeu ?
                if(pressed == 3)
                {
                    // Result 3 ends the game, and enterState then shows the score.
                    enterState(target, 3);
                }
                else if(pressed == 0 || pressed == 1)
                {
                    switch(((int[])target[14])[0])
                    {
                        case 1:
                            // Reveals the next item once the newest one has phase 2 and a running
                            // clock. A next item without phase 2 appears at once; one with phase 2
                            // waits until the countdown sits at its -2000 floor, which resets it
                            // to 2000. At 100 ms per tick that is 40 ticks.
                            if(((int[])target[14])[15] < ((int[])target[14])[3]
                            && ((int[][])target[0])[((int[])target[14])[15] - 1][2] == 2
                            && ((int[][])target[0])[((int[])target[14])[15] - 1][3] > 0)
                            {
                                if(((int[][])target[0])[((int[])target[14])[15]][2] != 2)
                                {
                                    ((int[])target[14])[15] += 1;
                                }
                                else if(((int[])target[14])[2] == -2000)
                                {
                                    ((int[])target[14])[15] += 1;
                                    ((int[])target[14])[2] = 2000;
                                }
                            }

                            {
                                boolean createSprite = false;

                                // Index 16 names the item whose sprite is playing; kind 2 also
                                // plays the second sprite in slot 12, and a finished sprite frees
                                // the slot with -1.
                                if(((int[])target[14])[16] >= 0)
                                {
                                    ((Sprite)target[11]).update(count);

                                    if(((int[][])target[0])[((int[])target[14])[16]][0] == 2)
                                    {
                                        ((Sprite)target[12]).update(count);
                                    }

                                    if(((Sprite)target[11]).isFinished())
                                    {
                                        ((int[])target[14])[16] = -1;
                                    }
                                }

                                // Every revealed item except the newest and the animating one
                                // ages. One without phase 2 that passes 2000 ms starts animating,
                                // and if several pass in one tick the last one wins.
                                for(int i = 0; i < ((int[])target[14])[15] - 1; i++) {
                                    if(i != ((int[])target[14])[16])
                                    {
                                        ((int[][])target[0])[i][3] += count;

                                        if(((int[][])target[0])[i][2] != 2 && ((int[][])target[0])[i][3] > 2000)
                                        {
                                            ((int[])target[14])[16] = i;
                                            createSprite = true;
                                        }
                                    }
                                }

                                ((int[])target[14])[2] -= count;
                                // The countdown stops at -2000 so the wait test at the top can
                                // match it exactly.
                                if(((int[])target[14])[2] < -2000)
                                {
                                    ((int[])target[14])[2] = -2000;
                                }

                                // The newest item ages only while the countdown is negative.
                                if(((int[])target[14])[2] < 0
                                && ((int[])target[14])[15] - 1 != ((int[])target[14])[16])
                                {
                                    ((int[][])target[0])[((int[])target[14])[15] - 1][3] += count;

                                    if(((int[][])target[0])[((int[])target[14])[15] - 1][2] != 2 && ((int[][])target[0])[((int[])target[14])[15] - 1][3] > 2000)
                                    {
                                        ((int[])target[14])[16] = ((int[])target[14])[15] - 1;
                                        createSprite = true;
                                    }
                                }

                                // The sprite is looked up in slot 4 by [kind][variant][phase]
                                // before the phase is overwritten. Kind 2 takes two sprites from
                                // banks 1 and 0. Setting phase 2 stops the item from triggering
                                // again, and setting elapsed to 1 satisfies the greater-than-zero
                                // test used for revealing.
                                if(createSprite)
                                {
                                    if(((int[][])target[0])[((int[])target[14])[16]][0] == 2)
                                    {
                                        target[11] = ((Sprite[][][])target[4])[1][((int[][])target[0])[((int[])target[14])[16]][1]][((int[][])target[0])[((int[])target[14])[16]][2]];
                                        target[12] = ((Sprite[][][])target[4])[0][((int[][])target[0])[((int[])target[14])[16]][1]][((int[][])target[0])[((int[])target[14])[16]][2]];

                                        ((Sprite)target[11]).setFrame(0);
                                        ((Sprite)target[12]).setFrame(0);
                                    }
                                    else
                                    {
                                        target[11] = ((Sprite[][][])target[4])[((int[][])target[0])[((int[])target[14])[16]][0]][((int[][])target[0])[((int[])target[14])[16]][1]][((int[][])target[0])[((int[])target[14])[16]][2]];
                                        ((Sprite)target[11]).setFrame(0);
                                    }

                                    ((int[][])target[0])[((int[])target[14])[16]][2] = 2;
                                    ((int[][])target[0])[((int[])target[14])[16]][3] = 1;
                                }
                            }

                            // Every sprite in the three-level table in slot 3 advances, whatever
                            // its item's state.
                            for(int i = 0; i < ((Sprite[][][])target[3]).length; i++) {
                                for(int j = 0; j < ((Sprite[][][])target[3])[i].length; j++) {
                                    for(int k = 0; k < ((Sprite[][][])target[3])[i][j].length; k++) {
                                        ((Sprite[][][])target[3])[i][j][k].update(count);
                                    }
                                }
                            }

                            // The round moves to questions once the last item has been shown for
                            // 2000 ms with phase 2, or has aged 4000 ms otherwise.
                            if((((int[][])target[0])[((int[])target[14])[3] - 1][2] == 2 && ((int[][])target[0])[((int[])target[14])[3] - 1][3] > 2000)
                            || ((int[][])target[0])[((int[])target[14])[3] - 1][2] != 2 && ((int[][])target[0])[((int[])target[14])[3] - 1][3] > 4000) {
                                enterState(target, 2);
                            }
                            break;

                        default:

                            {
                                // When host flag 6 is set, the current selection becomes the
                                // right-answer position and the hold flag is cleared, so the
                                // answer branch below judges it on this same tick.
                                if(((boolean[])((Object[])target[15])[23])[6])
                                {
                                    ((boolean[])((Object[])target[15])[23])[6] = false;

                                    ((int[])target[14])[13] = ((GameCanvas)target[16]).selectedIndex;
                                    ((int[])((Object[])target[15])[21])[2] = 0;
                                }

                                // While held without 0x10, bits 4 and 8 reach the text canvas as
                                // codes 50 and 56, and bits 1 and 2 reach the choice list as 52
                                // and 54.
                                if((((int[])((Object[])target[15])[21])[1] & 0x10) == 0
                                && ((int[])((Object[])target[15])[21])[2] != 0)
                                {
                                    if((((int[])((Object[])target[15])[21])[1] & 4) != 0)
                                    {
                                        ((GameCanvas)target[17]).keyPressed(50, 0);
                                    }
                                    else if((((int[])((Object[])target[15])[21])[1] & 8) != 0)
                                    {
                                        ((GameCanvas)target[17]).keyPressed(56, 0);
                                    }
                                    else if((((int[])((Object[])target[15])[21])[1] & 1) != 0)
                                    {
                                        ((GameCanvas)target[16]).keyPressed(52, 0);
                                    }
                                    else if((((int[])((Object[])target[15])[21])[1] & 2) != 0)
                                    {
                                        ((GameCanvas)target[16]).keyPressed(54, 0);
                                    }
                                }
                                // an answer was chosen
                                else
                                {
                                    // A right answer adds 7 points, shows for 3000 and counts
                                    // toward difficulty; a wrong one shows for 5000. After the
                                    // last question of the round, state 1 starts a new, harder
                                    // round; otherwise state 2 sets up the next question.
                                    if(((GameCanvas)target[16]).selectedIndex == ((int[])target[14])[13])
                                    {
                                        ((int[])target[14])[1] += 7;
                                        GameUtil.showCorrect((Object[])target[15], 3000 - 0);
                                        ((int[])target[14])[11]++;
                                    }
                                    else
                                    {
                                        GameUtil.showWrong((Object[])target[15], 7000 - 2000);
                                    }
                                    ((int[])target[14])[12]++;
                                    if(((int[])target[14])[12] >= ((int[])target[14])[5])
                                    {
                                        enterState(target, 1);
                                    }
                                    else
                                    {
                                        enterState(target, 2);
                                    }
                                }
                            }

                            // The question timer in index 14 grows by the elapsed time but stops
                            // at 400.
                            GameUtil.requestRepaint((Object[])target[15]);

                            ((int[])target[14])[14] += count;
                            if(((int[])target[14])[14] > 400)
                                ((int[])target[14])[14] = 400;

                            ((GameCanvas)target[17]).update(count);
                            ((GameCanvas)target[16]).update(count);
                            break;

                    }
                }
                break;
        }
        // Only the pending-flag path returns anything other than 0.
        return 0;
    }

    /**
     * Stores the new state and prepares it; every state ends with a repaint and a call to
     * processIntro.
     */
    public static final void enterState(Object[] target, int i_5)
    {
        ((int[])target[14])[0] = i_5;

        switch(((int[])target[14])[0])
        {
            // A new game shows a dialog, starts a 25000 timer and resets to 3 items, 1 question, 3
            // choices and 1 variant, with no progress and no score.
            case 0:
                {
                    GameUtil.showDialog((Object[])target[15], 2, GameUtil.getResource(103), GameUtil.getResource(65547));

                    GameUtil.startTimer((Object[])target[15], 25000);

                    ((int[])target[14])[3] = 3;
                    ((int[])target[14])[4] = 0;
                    ((int[])target[14])[5] = 1;
                    ((int[])target[14])[6] = 0;
                    ((int[])target[14])[7] = 3;
                    ((int[])target[14])[8] = 0;
                    ((int[])target[14])[9] = 1;
                    ((int[])target[14])[10] = 0;
                    ((int[])target[14])[11] = 0;
                    ((int[])target[14])[2] = -2000;
                    ((int[])target[14])[1] = 0;
                }
                break;

            // The answers found last round feed four progress counters. Each reaching its
            // threshold (3, 4, 3, 1) raises items to at most 20, questions to at most 3, choices
            // to at most 6, or variants to at most 5, one step per call. For example, progress 2
            // plus 3 answers gives 5, keeps 2 and adds one item.
            case 1:
                {
                    // raise the difficulty by the answers found in the last round
                    ((int[])target[14])[4] += ((int[])target[14])[11];
                    if(((int[])target[14])[4] >= 3 && ((int[])target[14])[3] < 20)
                    {
                        ((int[])target[14])[4] -= 3;
                        ((int[])target[14])[3] += 1;
                    }

                    ((int[])target[14])[6] += ((int[])target[14])[11];
                    if(((int[])target[14])[6] >= 4 && ((int[])target[14])[5] < 3) {
                        ((int[])target[14])[6] -= 4;
                        ((int[])target[14])[5] += 1;
                    }

                    ((int[])target[14])[8] += ((int[])target[14])[11];
                    if(((int[])target[14])[8] >= 3 && ((int[])target[14])[7] < 6) {
                        ((int[])target[14])[8] -= 3;
                        ((int[])target[14])[7] += 1;
                    }

                    ((int[])target[14])[10] += ((int[])target[14])[11];
                    if(((int[])target[14])[10] >= 1 && ((int[])target[14])[9] < 5) {
                        ((int[])target[14])[10] -= 1;
                        ((int[])target[14])[9] += 1;
                    }

                    ((int[])target[14])[11] = 0;
                    ((int[])target[14])[12] = 0;

                    ((int[])target[14])[16] = -1;

                    Object[] data = target;

                    // Each item gets a random kind, variant and phase and an elapsed time of zero.
                    for(int i = 0; i < ((int[])data[14])[3]; i++)
                    {
                        ((int[][])data[0])[i][0] = GameUtil.random(3);
                        ((int[][])data[0])[i][1] = GameUtil.random(((int[])data[14])[9]);
                        ((int[][])data[0])[i][2] = GameUtil.random(3);
                        ((int[][])data[0])[i][3] = 0;
                    }

                    // each question of the round gets a different type
                    for(int i = 0; i < ((int[])data[14])[5]; i++)
                    {
                        // Draws a question type and variant again whenever the type repeats one
                        // from an earlier row.
                        do
                        {
                            ((int[][])data[2])[i][0] = GameUtil.random(7);
                            ((int[][])data[2])[i][1] = GameUtil.random(((int[])data[14])[9]);

                            boolean isOK = true;

                            for(int j = 0; j < i; j++) {
                                if(((int[][])data[2])[j][0] == ((int[][])data[2])[i][0])
                                {
                                    isOK = false;
                                    break;
                                }
                            }

                            if(isOK)
                                break;
                        }
                        while(true);
                    }

                    // The countdown starts at 2000 when the first item has phase 2 and at -2000
                    // otherwise, and index 15 set to 1 reveals that first item.
                    if(((int[][])data[0])[0][2] == 2)
                        ((int[])target[14])[2] = 2000;
                    else
                        ((int[])target[14])[2] = -2000;

                    ((int[])target[14])[15] = 1;
                }
                break;

            case 2:
                {
                    Object[] data = target;
                    for(int i = 0 ; i < 6; i++)
                    {
                        ((GameCanvas)data[16]).clearItem(i);
                    }

                    // t is the current question: its type picks the counting rule and its variant
                    // filters types 4 to 6.
                    int t[] = ((int[][])data[2])[((int[])data[14])[12]];
                    int n = 0;
                    {
                        // count the right answer for the question type
                        switch(t[0])
                        {
                            // Type 0 counts items of kind 0 or 2; for kinds 0, 2 and 1 that gives
                            // 2.
                            case 0:
                                for(int i = 0; i < ((int[])data[14])[3]; i++) {
                                    if(((int[][])data[0])[i][0] == 0 || ((int[][])data[0])[i][0] == 2)
                                        n++;
                                }
                                break;

                            // Type 1 counts kind 1 or 2; for kinds 0, 2 and 1 that gives 2.
                            case 1:
                                for(int i = 0; i < ((int[])data[14])[3]; i++) {
                                    if(((int[][])data[0])[i][0] == 1 || ((int[][])data[0])[i][0] == 2)
                                        n++;
                                }
                                break;

                            // Type 2 counts only kind 2; for kinds 0, 2 and 1 that gives 1.
                            case 2:
                                for(int i = 0; i < ((int[])data[14])[3]; i++) {
                                    if(((int[][])data[0])[i][0] == 2)
                                        n++;
                                }
                                break;

                            // Type 3 counts every item and kind 2 twice; for kinds 0, 2 and 1 that
                            // gives 4.
                            case 3:
                                for(int i = 0; i < ((int[])data[14])[3]; i++) {
                                    if(((int[][])data[0])[i][0] == 2)
                                        n+=2;
                                    else
                                        n++;
                                }
                                break;

                            // Types 4, 5 and 6 repeat the rules of types 0, 1 and 3 for items
                            // whose variant matches the question's.
                            case 4:
                                for(int i = 0; i < ((int[])data[14])[3]; i++) {
                                    if(((int[][])data[0])[i][1] == t[1])
                                        if(((int[][])data[0])[i][0] == 0 || ((int[][])data[0])[i][0] == 2)
                                            n++;
                                }
                                break;

                            case 5:
                                for(int i = 0; i < ((int[])data[14])[3]; i++) {
                                    if(((int[][])data[0])[i][1] == t[1])
                                        if(((int[][])data[0])[i][0] == 1 || ((int[][])data[0])[i][0] == 2)
                                            n++;
                                }
                                break;

                            case 6:
                                for(int i = 0; i < ((int[])data[14])[3]; i++) {
                                    if(((int[][])data[0])[i][1] == t[1])
                                        if(((int[][])data[0])[i][0] == 2)
                                            n+=2;
                                        else
                                            n++;
                                }
                                break;

                            default:
                                break;
                        }

                        ((int[])data[14])[13] = GameUtil.random(((int[])data[14])[7]);
                        ((int[])data[13])[((int[])data[14])[13]] = n;
                    }

                    {
                        // Wrong answers are drawn from 1 up to the item count, doubled for types 3
                        // and 6 because kind 2 counts twice there.
                        int none = ((int[])data[14])[3];
                        if(((int[][])data[2])[((int[])data[14])[12]][0] == 3
                        || ((int[][])data[2])[((int[])data[14])[12]][0] == 6) {
                            none = ((int[])data[14])[3] << 1;
                        }

                        // The loop skips the right-answer position and draws again while a value
                        // equals the right answer or any earlier entry.
                        for(int i = 0; i < ((int[])data[14])[7]; i++) {
                            if(i == ((int[])data[14])[13])
                                continue;

                            boolean exists;

                            // pick a wrong answer that differs from the right one and the earlier ones
                            do {
                                exists = false;

                                ((int[])data[13])[i] = 1 + GameUtil.random(none);

                                if(((int[])data[13])[i] != n)
                                {
                                    for(int j = 0; j < i; j++)
                                    {
                                        if(((int[])data[13])[j] == ((int[])data[13])[i])
                                        {
                                            exists = true;
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    exists = true;
                                }
                            } while(exists);
                        }
                    }

                    // Each choice shows a copy of the digit sprite in slot 10, set to the frame of
                    // its value.
                    for(int i = 0; i < ((int[])data[14])[7]; i++)
                    {
                        Sprite s;

                        s = ((Sprite)data[10]).copy();
                        s.setFrame(((int[])data[13])[i]);

                        ((GameCanvas)data[16]).setItem(i, 0, null, s, -1);
                    }

                    ((GameCanvas)data[16]).select(0);

                    String instructions;

                    // The question text comes from slot 5 by type, and types 4, 5 and 6 insert the
                    // name from slot 6 for the variant.
                    instructions = ((String[])data[5])[((int[][])data[2])[((int[])data[14])[12]][0]];
                    if(((int[][])data[2])[((int[])data[14])[12]][0] == 6
                    || ((int[][])data[2])[((int[])data[14])[12]][0] == 4
                    || ((int[][])data[2])[((int[])data[14])[12]][0] == 5)
                        instructions = GameUtil.format(instructions, new String[]{((String[])data[6])[((int[][])data[2])[((int[])data[14])[12]][1]]});

                    ((GameCanvas)data[17]).setItem(0, 1, instructions, (Sprite) null, 0);

                    ((GameCanvas)data[16]).setBounds(0, 0, GameUtil.getWidth(), GameUtil.getHeight());
                    // The text box takes 90% of the width and 90% of the height left between two
                    // soft-key bars. On 240x320 with 20-pixel bars that is 216 by 252, and its
                    // height is then fitted to the text.
                    int width = GameUtil.getWidth() * 9 / 10;
                    int height = (GameUtil.getHeight() - 2 * GameUtil.getSoftKeyHeight()) * 9 / 10;
                    int textHeight = ((GameCanvas)data[17]).computeHeight(width, height);
                    ((GameCanvas)data[17]).setSize(width, textHeight, false);

                    ((int[])target[14])[14] = 0;
                }
                break;

            // The final state shows the score from index 1.
            case 3:
                GameUtil.showScore((Object[])target[15], ((int[])target[14])[1]);
                break;

            default:
                break;
        }

        // Runs after every state, including states that have no setup of their own.
        GameUtil.requestRepaint((Object[])target[15]);
        processIntro(target);
    }

}
