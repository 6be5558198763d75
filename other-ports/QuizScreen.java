/*
 * Runs two small quiz games that share one game-state array. The instance methods drive a
 * pick-the-missing-value round: a ring of ten rows, each holding three distinct values that choose
 * a sprite frame, a text color and a label, is stacked up the screen, and the player picks from
 * four menu items the value absent from the bottom row. The static methods drive an arithmetic
 * quiz whose whole state lives in a caller-supplied Object array, with numeric or picture
 * questions and a choice count that grows with right answers. Both sides follow one cycle: a phase
 * or stage setter prepares content and refreshes soft keys, an update method polls input and
 * advances timers, and a paint method draws the current phase. The instance order is constructor,
 * init, setPhase(0), then update and paint each frame, then release; the static order is
 * initState, initPanels, setStage(0), updateStage and paintStage, then releaseStage.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class QuizScreen
{
        /**
         * Shared game-state array; update reads input from slot 21, an int array whose element 1
         * is a bit mask and whose element 2 is tested for non-zero, and from slot 23, a boolean
         * array whose element 6 is a one-shot flag.
         */
        private Object[] gameState;
        /**
         * Current phase: 0 intro dialog, 1 waiting for a pick, 2 showing the outcome of a pick, 3
         * final score; it is set only through setPhase.
         */
        private int phase;
        /**
         * Points for this game, 5 per right pick, reset in phase 0 and passed to showScore in
         * phase 3.
         */
        private int score;

        /**
         * Set by queueAdvance and consumed by the next update, which moves phase 0 to 1 or ends
         * the screen from phase 3.
         */
        private boolean advancePending;
        /**
         * Four-item picker; item i shows frame i of the choice strip, so the cursor index is
         * compared directly with expectedIndex.
         */
        private Form menu;
        /**
         * Value missing from the bottom row, recomputed in phase 1 only after a passed round, so a
         * failed round keeps the same target for the retry.
         */
        private int expectedIndex;
        /**
         * Ring of ten rows; each row holds three distinct values used as the headerSprite frame,
         * an index into colors and an index into labels.
         */
        private int[][] rounds;
        /**
         * Row of rounds shown at the bottom as the current question; it advances modulo
         * rounds.length after each passed round.
         */
        private int roundIndex;
        private Dice headerSprite;
        /**
         * The bottom row carries one mark: questionMark while waiting in phase 1, then correctMark
         * or wrongMark in phase 2 depending on roundPassed.
         */
        private Dice questionMark;
        private Dice correctMark;
        private Dice wrongMark;
        private String[] labels;
        /**
         * Vertical gap between ordinary rows, read once in init from element 3 of headerSprite's
         * metrics for argument 1 and reused by every paint.
         */
        private int lineHeight;
        /**
         * Milliseconds counted only after correctMark has finished; paint scales the slide by it
         * from 0 to 500, and phase 2 ends once it passes 500.
         */
        private int answerTimer;
        /**
         * Outcome of the last pick; phase 1 refills and advances rows only when it is true, and
         * paint uses it to pick the mark and to enable the slide.
         */
        private boolean roundPassed;
        private Font font;

        /**
         * Indexes 0 to 3 match the MODE constants, so an operator code stored in state[5] selects
         * its symbol directly; index 4 is the equals sign that ends every question.
         */
        private static String[] operators = { "+", "-", "*", "/", "=" };

        /**
         * Picture questions for MODE_EXTENDED: columns 0 and 1 are frames for the two equation
         * sprites drawn either side of '+', and column 2 is the frame of the right answer; column
         * 2 holds each value from 5 to 19 once.
         */
        private static int[][] operationTable =
                {
                                { 0, 1, 5 },
                                { 1, 2, 6 },
                                { 0, 2, 7 },
                                { 0, 4, 8 },
                                { 1, 4, 9 },
                                { 2, 4, 10 },
                                { 5, 4, 11 },
                                { 6, 4, 12 },
                                { 7, 4, 13 },
                                { 0, 3, 14 },
                                { 1, 3, 15 },
                                { 2, 3, 16 },
                                { 5, 3, 17 },
                                { 6, 3, 18 },
                                { 7, 3, 19 }
                };

        /**
         * Stores the shared array only; init must run before setPhase, which uses rounds and menu.
         */
        public QuizScreen(
                Object[] state)
        {
                gameState = state;
        }

        public final void init()
        {
                Dice choices;

                headerSprite = new Dice(Dice.loadImage(65566, false), false);

                // Four label strings from the text table, indexed by column 2 of a row.
                labels = new String[4];
                labels[0] = GameUtil.text(91);
                labels[1] = GameUtil.text(92);
                labels[2] = GameUtil.text(93);
                labels[3] = GameUtil.text(94);

                // Small bold monospace font used for each row's label.
                font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );

                headerSprite = new Dice( Dice.loadImage( 65566, false ), false );

                headerSprite.setFrame(0);

                // lineHeight is taken while frame 0 is selected.
                lineHeight = headerSprite.getMetrics(1)[3];

                // questionMark is ticked on every update call whatever the phase, so its animation
                // keeps running between picks.
                questionMark = new Dice(Dice.loadImage(65557, false), true);
                correctMark = new Dice(Dice.loadImage(65562, false), false);
                wrongMark = new Dice(Dice.loadImage(65563, false), false);

                // Strip of four choice frames; each menu item gets its own choices.copy() with its
                // own frame set.
                choices = new Dice(Dice.loadImage(131075, false), false);

                menu = new Form();
                // Four items here, against five in initPanels; the slot values and wrap setting
                // are the same on both sides.
                menu.setup(101, 4, 3);
                menu.setMode(2);
                menu.slots[0] = 0;
                menu.slots[1] = 9;
                menu.wrap = true;

                // Item slot shows frame slot, which is how a cursor position maps to a value that
                // expectedIndex can hold.
                for (int slot = 0; slot < 4; slot++)
                {
                        Dice choice;

                        choice = choices.copy();

                        choice.setFrame(slot);

                        menu.addItem(slot, 0, null, choice, -1);
                }

                // The menu is given the whole screen as its bounds.
                menu.setBounds(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());

                // Rows are allocated here but filled only when phase 0 starts.
                rounds = new int[10][3];
        }

        /**
         * Enters a phase and runs its one-time setup, then commits the shared state and refreshes
         * soft keys; update calls it for every transition.
         */
        public final void setPhase(
                int newPhase)
        {
                phase = newPhase;

                switch (phase)
                {
                case 0:
                        GameUtil.showDialog(gameState, 15, GameUtil.text(123), GameUtil.text(138));

                        // The intro dialog is given a 20000 timeout.
                        GameUtil.setTimeout(gameState, 20000);

                        // All ten rows get fresh values so the ring is full before phase 1 first
                        // paints.
                        for (int round = 0; round < rounds.length; round++)
                        {
                                fillRandomRow(round);
                        }

                        roundIndex = 0;
                        // roundPassed starts true so the first entry into phase 1 refills row 0,
                        // moves to row 1 and computes expectedIndex for it.
                        roundPassed = true;

                        menu.select(0);

                        score = 0;

                        break;

                case 1:
                        // After a failed pick nothing changes here, so the same row and
                        // expectedIndex are asked again.
                        if (roundPassed)
                        {
                                // The row just answered is refilled before moving on; it becomes
                                // the last row in ring order from the new bottom row, the one
                                // drawn furthest up if enough rows fit.
                                fillRandomRow(roundIndex);

                                // Pre-increment then modulo: with roundIndex 9 this gives 10 % 10
                                // = 0, wrapping back to the first row.
                                roundIndex = ++roundIndex % rounds.length;

                                // When each value lies in 0..3, three distinct values leave out
                                // exactly one, and the sum names it, since all four add to 6: row
                                // {2, 0, 3} sums to 5, so expectedIndex becomes 1, and row {1, 2,
                                // 3} sums to 6, giving 0.
                                int sum = 0;

                                for (int col = 0; col < rounds[roundIndex].length; col++)
                                {
                                        sum += rounds[roundIndex][col];
                                }

                                switch (sum)
                                {
                                case 6:
                                        expectedIndex = 0;
                                        break;

                                case 5:
                                        expectedIndex = 1;
                                        break;

                                case 4:
                                        expectedIndex = 2;
                                        break;

                                case 3:
                                        expectedIndex = 3;
                                        break;

                                // Any other sum only prints a message and leaves expectedIndex at
                                // its previous value.
                                default:
                                        System.out.println("ERROR **********************");
                                }
                        }

                        break;

                case 2:
                        // The pick is judged against expectedIndex; update may have just set
                        // expectedIndex to the cursor, which makes this check pass.
                        if (menu.cursor == expectedIndex)
                        {
                                // A right pick adds 5; answerTimer restarts at 0 and grows only
                                // once correctMark's animation is done, so the slide in paint
                                // starts after the mark finishes.
                                score += 5;

                                GameUtil.playRight(gameState, 1500);

                                correctMark.setFrame(0);

                                answerTimer = 0;

                                roundPassed = true;
                        }
                        else
                        {
                                // Wrong picks pass 4000 to playWrong against 1500 for right ones;
                                // roundPassed false keeps the row for a retry.
                                GameUtil.playWrong(gameState, 4000);

                                wrongMark.setFrame(0);

                                roundPassed = false;
                        }

                        break;

                case 3:
                        GameUtil.showScore(gameState, score);

                        break;
                }

                // Shared state is committed and soft keys refreshed after every transition,
                // including those whose case does nothing.
                GameUtil.commit(gameState);

                refresh();
        }

        /**
         * Fills each column of row target with a randomInt(4) draw that differs from all earlier
         * columns of that row, redrawing on a repeat. Example: after 2 and 0 are placed, a draw of
         * 2 or 0 is rejected and 1 or 3 is accepted. The retry loop ends only if randomInt(4) can
         * yield at least three different values.
         */
        private void fillRandomRow(
                int target)
        {
                for (int col = 0; col < rounds[target].length; col++)
                {
                        boolean found = false;
                        int random = 0;

                        while (!found)
                        {
                                random = GameUtil.randomInt(4);

                                found = true;

                                // Only columns before col are compared, because later columns
                                // still hold the row's previous values.
                                for (int prev = 0; prev < col; prev++)
                                {
                                        if (random == rounds[target][prev])
                                        {
                                                found = false;
                                                break;
                                        }
                                }
                        }

                        rounds[target][col] = random;
                }
        }

        /**
         * Advances the screen by elapsed milliseconds; returns 2 when a pending advance arrives in
         * phase 3 and 0 in every other case.
         */
        public final int update(
                int elapsed)
        {
                // The request is cleared before acting, so one queueAdvance moves at most one
                // step; in phases 1 and 2 it is dropped.
                if (advancePending)
                {
                        advancePending = false;

                        if (phase == 0)
                        {
                                setPhase(1);
                        }
                        else if (phase == 3)
                        {
                                return 2;
                        }
                }

                // Menu and question mark animate in every phase.
                menu.tick(elapsed);

                questionMark.tick(elapsed);

                if (phase == 1)
                {
                        // processKey result 3 ends the game and 0 or 1 handle a pick; any other
                        // result does nothing here.
                        switch (GameUtil.processKey(gameState, elapsed))
                        {
                        case 3:
                                setPhase(3);
                                break;

                        case 0:
                        case 1:
                                // One-shot flag 6 of slot 23: it is cleared and expectedIndex is
                                // set to the cursor, so the phase 2 check counts the pick as
                                // right.
                                if (((boolean[]) gameState[23])[6])
                                {
                                        ((boolean[]) gameState[23])[6] = false;

                                        expectedIndex = menu.cursor;

                                        setPhase(2);
                                }

                                // When element 2 of slot 21 is non-zero and bit 16 of element 1 is
                                // clear, bit 1 or else bit 2 is forwarded to the menu as keypad
                                // '4' or '6'; in any other case the cursor is submitted by
                                // entering phase 2. If bits 1 and 2 are both set, bit 1 wins.
                                if (((int[]) gameState[21])[2] != 0 && (((int[]) gameState[21])[1] & 16) == 0)
                                {
                                        if ((((int[]) gameState[21])[1] & 1) != 0)
                                        {
                                                menu.pressKey('4', 0);
                                        }
                                        else if ((((int[]) gameState[21])[1] & 2) != 0)
                                        {
                                                menu.pressKey('6', 0);
                                        }
                                }
                                else
                                {
                                        setPhase(2);
                                }

                                // Input handling is committed to the shared state after each key
                                // result of 0 or 1.
                                GameUtil.commit(gameState);
                        }
                }
                else if (phase == 2)
                {
                        // The outcome is derived again from the cursor here, not read from
                        // roundPassed.
                        if (menu.cursor == expectedIndex)
                        {
                                // Right pick: wait for correctMark to finish, then count more than
                                // 500 ms of slide before returning to phase 1, which advances to
                                // the next row. With 40 ms frames answerTimer passes 500 on the
                                // 13th frame after the mark is done (13 × 40 = 520).
                                if (correctMark.isDone())
                                {
                                        answerTimer += elapsed;

                                        if (answerTimer > 500)
                                        {
                                                setPhase(1);
                                        }
                                }

                                // The mark is ticked after the done check, so the check sees the
                                // state left by the previous tick.
                                correctMark.tick(elapsed);
                        }
                        else
                        {
                                // Wrong pick: as soon as wrongMark finishes, phase 1 is entered
                                // with roundPassed false, which keeps the same row and target.
                                if (wrongMark.isDone())
                                {
                                        setPhase(1);
                                }

                                wrongMark.tick(elapsed);
                        }
                }

                return 0;
        }

        /**
         * Fills the background, then in phases 1 and 2 draws the rows from the bottom row upward,
         * each with its sprite frame and colored label, plus the mark on the bottom row and the
         * menu on top; phases 0 and 3 show only the background.
         */
        public final void paint(
                Graphics g)
        {
                int screenWidth = GameUtil.screenWidth();
                int screenHeight = GameUtil.screenHeight();

                g.setColor(7518152);
                g.fillRect(0, 0, screenWidth, screenHeight);

                headerSprite.setFrame(0);

                // Offsets read from frame 0 metrics place each label relative to its row's sprite:
                // allowance horizontally, dropped vertically.
                int allowance = headerSprite.getMetrics(0)[0];
                int dropped = headerSprite.getMetrics(0)[1];
                // Number of ordinary rows, from the panel, footer and sprite heights. Example:
                // panelHeight 200, footerHeight 20, sprite height 30 and lineHeight 20 give (200 -
                // 20 - 3 - 30) / 20 = 7, so visibleRows is 8.
                int visibleRows = 1 + (GameUtil.panelHeight(gameState) - GameUtil.footerHeight(gameState) - 3 - headerSprite.height())
                                / lineHeight;

                if (phase == 1 || phase == 2)
                {
                        // Bottom row's y position; each pass moves it up by the gap to the next
                        // row.
                        int rowCenter = GameUtil.panelHeight(gameState) - 2 - headerSprite.height();

                        // color walks the ring from roundIndex, so pass k shows rounds[(roundIndex
                        // + k) % 10].
                        int color = roundIndex;

                        // One extra pass after the visible rows draws the row that slides in from
                        // above; it is skipped unless the slide is running.
                        for (int row = 0; row < visibleRows + 1; row++)
                        {
                                int rowOffset = 0;

                                // after a correct answer the rows slide down over answerTimer (0..500)
                                if (phase == 2 && roundPassed)
                                {
                                        // Each offset equals the gap that row closes, so at
                                        // answerTimer 500 every row sits where the row below it
                                        // was, while row 0 drops by half the screen. With
                                        // lineHeight 20 at answerTimer 250, ordinary rows move 20
                                        // * 250 / 500 = 10 and row 1 moves 25 * 250 / 500 = 12.
                                        if (row == 0)
                                        {
                                                rowOffset = (screenHeight >> 1) * answerTimer / 500;
                                        }
                                        else if (visibleRows > 1 && row == 1)
                                        {
                                                rowOffset = (lineHeight * 5) / 4 * answerTimer / 500;
                                        }
                                        else if (row == visibleRows)
                                        {
                                                rowOffset = (GameUtil.footerHeight(gameState) + (lineHeight << 1)) * answerTimer / 500;
                                        }
                                        else
                                        {
                                                rowOffset = lineHeight * answerTimer / 500;
                                        }
                                }
                                else if (row == visibleRows)
                                {
                                        // This is always the final pass, so skipping the position
                                        // and ring updates below affects no other row.
                                        continue;
                                }

                                // Column 0 of the row selects the sprite frame.
                                headerSprite.setFrame(rounds[color][0]);

                                headerSprite.draw(g, screenWidth >> 1, rowCenter + rowOffset);

                                g.setFont(font);
                                // Column 1 of the row selects one of the four colors.
                                g.setColor(colors[rounds[color][1]]);

                                // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the label is
                                // centered at the screen middle plus allowance, with its bottom at
                                // rowCenter plus dropped plus the slide offset.
                                g.drawString(labels[rounds[color][2]], (screenWidth >> 1) + allowance, rowCenter + dropped + rowOffset, 33);

                                // The mark is drawn without rowOffset, so it stays put while row 0
                                // slides away beneath it.
                                if (row == 0)
                                {
                                        if (phase == 1)
                                        {
                                                questionMark.draw(g, screenWidth >> 1, rowCenter);
                                        }
                                        else if (roundPassed)
                                        {
                                                correctMark.draw(g, screenWidth >> 1, rowCenter);
                                        }
                                        else
                                        {
                                                wrongMark.draw(g, screenWidth >> 1, rowCenter);
                                        }
                                }

                                // Gap above row 0 is 5/4 lineHeight, above the last visible row it
                                // is footerHeight plus two lines, elsewhere one lineHeight; with
                                // one visible row, row 0 takes the footer gap. With lineHeight 20
                                // and footer 16 the gaps run 25, 20, ..., 20, 56.
                                if (visibleRows > 1 && row == 0)
                                {
                                        rowCenter -= (lineHeight * 5) / 4;
                                }
                                else if (row == visibleRows - 1)
                                {
                                        rowCenter -= GameUtil.footerHeight(gameState) + (lineHeight << 1);
                                }
                                else
                                {
                                        rowCenter -= lineHeight;
                                }

                                // Same wrap as in setPhase: index 9 moves to 0.
                                color = ++color % rounds.length;
                        }

                        // The menu is drawn last, over the rows.
                        menu.paint(g);
                }
        }

        /**
         * Four RGB colors, indexed by column 1 of a row.
         */
        private static final int[] colors =
                {
                                0x00FA2626,
                                0x004CEC4C,
                                0x000090FF,
                                0x00FFFF00
                };

        /**
         * Clears the frame, then in phase 1 activates the menu and in phase 2 sets soft key 9;
         * other phases only clear.
         */
        public final void refresh()
        {
                GameUtil.clearFrame();

                switch (phase)
                {
                case 1:
                        menu.setActive(true);

                        break;

                case 2:
                        GameUtil.setSoftKey(9, 0);

                        break;
                }
        }

        /**
         * Requests the step handled at the start of the next update; repeated calls before then
         * act once.
         */
        public final void queueAdvance()
        {
                advancePending = true;
        }

        /**
         * Returns 5 while a round is in play (phases 1 and 2) and 0 otherwise, not the phase value
         * itself.
         */
        public final int getPhase()
        {
                if (phase != 1 && phase != 2)
                {
                        return 0;
                }

                return 5;
        }

        public final void release()
        {
                headerSprite.dispose();
                headerSprite.dispose();
                questionMark.dispose();
                correctMark.dispose();
                wrongMark.dispose();
                menu.dispose();
        }

        /**
         * Mode values double as operator codes: numeric questions store them in state[5][0] and
         * state[5][4], where they index operators. MODE_EXTENDED selects picture questions;
         * numeric modes 5 to 20 each combine two operators, as built in setStage.
         */
        private static final int MODE_ADDITION = 0;
        private static final int MODE_SUBTRACTION = 1;
        private static final int MODE_MULTIPLICATION = 2;
        private static final int MODE_DIVISION = 3;
        private static final int MODE_EXTENDED = 4;

        // state slots: 5 operands, 6 choices, 7 counters, 8 game state, 9 fonts, 10 menu, 11 flags
        public static void initState(Object[] state, Object[] gameState, Object[] fonts, int mode)
        {
                // state[7] holds the counters: 0 stage, 1 mode, 2 score, 3 last key result, 4
                // stage timer, 5 slot of the right choice, 6 choice count, 7 right answers since
                // the last extra choice, 8 number range, 9 a value lowered on each right answer,
                // 10 operationTable row.
                state[7] = new int[11];
                // Flag 0 is the pending advance set by markDirty; flag 1 records whether the last
                // answer was right.
                state[11] = new boolean[2];
                // Operands: 0 first operator, 1 first operand, 2 second operand, 3 result, 4
                // second operator, 5 third operand.
                state[5] = new int[6];
                // One cell per possible choice; only the first state[7][6] cells are filled for
                // each question.
                state[6] = new int[5];
                state[8] = gameState;
                state[9] = fonts;

                ((int[]) state[7])[1] = mode;
        }

        /**
         * Reads the mode from state[7][1], so initState must run first. Picture mode loads the
         * answer strip into state[2] and three equation sprites into state[4]; every other mode
         * loads the numeric strip into state[3], and releaseStage disposes by the same rule.
         */
        public static final void initPanels(Object[] state)
        {
                if (((int[]) state[7])[1] == MODE_EXTENDED)
                {
                        state[2] = new Dice(Dice.loadImage(65559, false), false);
                        // The three equation sprites start as copies of one strip; each question
                        // sets their frames from operationTable.
                        state[4] = new Dice[3];

                        ((Dice[]) state[4])[0] = new Dice(Dice.loadImage(131072, false), false);
                        ((Dice[]) state[4])[1] = ((Dice[]) state[4])[0].copy();
                        ((Dice[]) state[4])[2] = ((Dice[]) state[4])[0].copy();
                }
                else
                {
                        state[3] = new Dice(Dice.loadImage(65564, false), false);
                }

                // The form is set up for five items, the most choices a question can have.
                state[10] = new Form();

                ((Form) state[10]).setup(101, 5, 3);
                ((Form) state[10]).setMode(2);
                ((Form) state[10]).slots[0] = 0;
                ((Form) state[10]).slots[1] = 9;
                ((Form) state[10]).wrap = true;
        }

        /**
         * Enters a stage and runs its setup: 0 intro and difficulty reset, 1 new question and
         * choices, 4 scoring of the last answer, 5 final score. Every stage then commits the
         * shared state and refreshes soft keys.
         */
        public static final void setStage(Object[] state, int stage)
        {
                ((int[]) state[7])[0] = stage;

                switch (((int[]) state[7])[0])
                {
                // Beyond the dialog, the intro resets difficulty to three choices, range 20 and
                // 5000, and clears score and streak.
                case 0:
                        if (((int[]) state[7])[1] == MODE_EXTENDED)
                        {
                                GameUtil.showDialog((Object[]) state[8], 1, GameUtil.text(111), GameUtil.text(138));
                        }
                        else
                        {
                                GameUtil.showDialog((Object[]) state[8], 0, GameUtil.text(110), GameUtil.text(138));
                        }

                        GameUtil.setTimeout((Object[]) state[8], 30000);

                        ((int[]) state[7])[6] = 3;
                        ((int[]) state[7])[7] = 0;
                        ((int[]) state[7])[8] = 20;
                        ((int[]) state[7])[9] = 5000;
                        ((int[]) state[7])[2] = 0;
                        break;

                case 1:
                        // Picture question: a random operationTable row supplies the equation
                        // frames, and the right answer frame goes into a random choice slot before
                        // the other slots are filled.
                        if (((int[]) state[7])[1] == MODE_EXTENDED)
                        {
                                ((int[]) state[7])[10] = GameUtil.randomInt(operationTable.length);

                                ((int[]) state[7])[5] = GameUtil.randomInt(((int[]) state[7])[6]);

                                ((int[]) state[6])[((int[]) state[7])[5]] = operationTable[((int[]) state[7])[10]][2];

                                // Every slot except the right one gets a random frame that differs
                                // from the answer frame and from all earlier slots. The retry loop
                                // ends only if state[2] has at least state[7][6] distinct frames
                                // counting the answer.
                                for (int slot = 0; slot < ((int[]) state[7])[6]; slot++)
                                {
                                        if (slot != ((int[]) state[7])[5])
                                        {
                                                boolean unique = false;
                                                int frame = 0;

                                                while (!unique)
                                                {
                                                        unique = false;

                                                        frame = GameUtil.randomInt(((Dice) state[2]).frameCount());

                                                        if (frame != operationTable[((int[]) state[7])[10]][2])
                                                        {
                                                                unique = true;

                                                                for (int cell = 0; cell < slot; cell++)
                                                                {
                                                                        if (frame == ((int[]) state[6])[cell])
                                                                        {
                                                                                unique = false;
                                                                                break;
                                                                        }
                                                                }
                                                        }
                                                }

                                                ((int[]) state[6])[slot] = frame;
                                        }
                                }

                                // Removes all five items of the previous question before adding
                                // the current choices, since the form can hold more items than
                                // there are choices.
                                for (int slot = 0; slot < 5; slot++)
                                {
                                        ((Form) state[10]).clearItem(slot);
                                }

                                for (int slot = 0; slot < ((int[]) state[7])[6]; slot++)
                                {
                                        Dice option;

                                        // Each item gets its own copy of the strip set to its
                                        // slot's frame.
                                        option = ((Dice) state[2]).copy();
                                        option.setFrame(((int[]) state[6])[slot]);

                                        ((Form) state[10]).addItem(slot, 0, null, option, -1);
                                }

                                ((Dice[]) state[4])[0].setFrame(operationTable[((int[]) state[7])[10]][0]);
                                ((Dice[]) state[4])[1].setFrame(operationTable[((int[]) state[7])[10]][1]);
                                ((Dice[]) state[4])[2].setFrame(operationTable[((int[]) state[7])[10]][2]);
                        }
                        else
                        {
                                // Numeric question: operands are built back from a random target
                                // so results come out whole and above zero. Each example below
                                // gives successive randomInt draws with range 20 and the question
                                // text that results.
                                switch (((int[]) state[7])[1])
                                {
                                // Sum first, then a first operand below it, the second being the
                                // rest: draws 8 and 3 give 4+6= with answer 10.
                                case MODE_ADDITION:
                                        ((int[]) state[5])[0] = MODE_ADDITION;

                                        ((int[]) state[5])[3] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[1] = 1 + GameUtil.randomInt(((int[]) state[5])[3] - 1);
                                        ((int[]) state[5])[2] = ((int[]) state[5])[3] - ((int[]) state[5])[1];
                                        break;

                                // Minuend first, subtrahend below it: draws 10 and 4 give 12-5=
                                // with answer 7.
                                case MODE_SUBTRACTION:
                                        ((int[]) state[5])[0] = MODE_SUBTRACTION;

                                        ((int[]) state[5])[1] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[1] - 1);
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] - ((int[]) state[5])[2];
                                        break;

                                // Target is rounded down to an exact product by dividing and
                                // multiplying back: draws 11 and 3 give target 13, second factor
                                // 4, first 13 / 4 = 3, so 3*4= with answer 12.
                                case MODE_MULTIPLICATION:
                                        ((int[]) state[5])[0] = MODE_MULTIPLICATION;

                                        ((int[]) state[5])[3] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[3] / 2);
                                        ((int[]) state[5])[1] = ((int[]) state[5])[3] / ((int[]) state[5])[2];
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] * ((int[]) state[5])[2];
                                        break;

                                // Dividend is rebuilt as divisor times quotient so the division is
                                // exact: draws 15 and 4 give 17 / 5 = 3, dividend 15, so 15/5=
                                // with answer 3.
                                case MODE_DIVISION:
                                        ((int[]) state[5])[0] = MODE_DIVISION;

                                        ((int[]) state[5])[1] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[1] - 1);
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] / ((int[]) state[5])[2];
                                        ((int[]) state[5])[1] = ((int[]) state[5])[2] * ((int[]) state[5])[3];
                                        break;

                                // Total first, then two parts that leave a positive third: draws
                                // 9, 4 and 2 give total 12, parts 5 and 3, third 4, so 5+3+4= with
                                // answer 12.
                                case 5:
                                        ((int[]) state[5])[0] = MODE_ADDITION;
                                        ((int[]) state[5])[4] = MODE_ADDITION;

                                        ((int[]) state[5])[3] = 3 + GameUtil.randomInt(((int[]) state[7])[8] - 2);
                                        ((int[]) state[5])[1] = 1 + GameUtil.randomInt(((int[]) state[5])[3] - 2);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[3] - ((int[]) state[5])[1] - 1);
                                        ((int[]) state[5])[5] = ((int[]) state[5])[3] - ((int[]) state[5])[1] - ((int[]) state[5])[2];
                                        break;

                                // Draws 6, 4 and 8 give 7 and 5, then a subtrahend below their sum
                                // of 12, so 7+5-9= with answer 3.
                                case 6:
                                        ((int[]) state[5])[0] = MODE_ADDITION;
                                        ((int[]) state[5])[4] = MODE_SUBTRACTION;

                                        ((int[]) state[5])[1] = 1 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[7])[8] - ((int[]) state[5])[1]);
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(((int[]) state[5])[1] + ((int[]) state[5])[2] - 1);
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] + ((int[]) state[5])[2] - ((int[]) state[5])[5];
                                        break;

                                // The product term is rounded like MODE_MULTIPLICATION, then a
                                // first operand is added that keeps the sum within range: draws
                                // 10, 2 and 5 give 6+4*3= with answer 18.
                                case 7:
                                        ((int[]) state[5])[0] = MODE_ADDITION;
                                        ((int[]) state[5])[4] = MODE_MULTIPLICATION;

                                        // product is declared here but also used by later cases
                                        // through the switch block's scope, each of which assigns
                                        // it before use.
                                        int product = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 2);

                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(product / 2);
                                        ((int[]) state[5])[2] = product / ((int[]) state[5])[5];
                                        product = ((int[]) state[5])[2] * ((int[]) state[5])[5];
                                        ((int[]) state[5])[1] = 1 + GameUtil.randomInt(((int[]) state[7])[8] - product);
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] + product;
                                        break;

                                // Quotient term made exact first: draws 12, 3 and 7 give 14 / 4 =
                                // 3, dividend 12, first operand 8, so 8+12/4= with answer 11.
                                case 8:
                                        ((int[]) state[5])[0] = MODE_ADDITION;
                                        ((int[]) state[5])[4] = MODE_DIVISION;

                                        ((int[]) state[5])[2] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 2);
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(((int[]) state[5])[2] - 1);
                                        product = ((int[]) state[5])[2] / ((int[]) state[5])[5];
                                        ((int[]) state[5])[2] = ((int[]) state[5])[5] * product;
                                        ((int[]) state[5])[1] = 1 + GameUtil.randomInt(((int[]) state[7])[8] - product);
                                        ((int[]) state[5])[3] = (((int[]) state[5])[2] / ((int[]) state[5])[5]) + ((int[]) state[5])[1];
                                        break;

                                // Draws 8, 2 and 4 give 10-3 = 7, then 5 is added, so 10-3+5= with
                                // answer 12.
                                case 9:
                                        ((int[]) state[5])[0] = MODE_SUBTRACTION;
                                        ((int[]) state[5])[4] = MODE_ADDITION;

                                        ((int[]) state[5])[1] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[1] - 1);
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(((int[]) state[7])[8] - (((int[]) state[5])[1] - ((int[]) state[5])[2]));
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] - ((int[]) state[5])[2] + ((int[]) state[5])[5];
                                        break;

                                // Minuend from 3 up so both subtrahends fit: draws 9, 3 and 2 give
                                // 12-4-3= with answer 5.
                                case 10:
                                        ((int[]) state[5])[0] = MODE_SUBTRACTION;
                                        ((int[]) state[5])[4] = MODE_SUBTRACTION;

                                        ((int[]) state[5])[1] = 3 + GameUtil.randomInt(((int[]) state[7])[8] - 2);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[1] - 2);
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(((int[]) state[5])[1] - ((int[]) state[5])[2] - 1);
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] - ((int[]) state[5])[2] - ((int[]) state[5])[5];
                                        break;

                                // First operand starts above the exact product, so the result is
                                // at least 1: draws 8, 2 and 4 give product 3 * 3 = 9 and first
                                // 14, so 14-3*3= with answer 5.
                                case 11:
                                        ((int[]) state[5])[0] = MODE_SUBTRACTION;
                                        ((int[]) state[5])[4] = MODE_MULTIPLICATION;

                                        product = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 2);
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(product / 2);
                                        ((int[]) state[5])[2] = product / ((int[]) state[5])[5];
                                        product = ((int[]) state[5])[2] * ((int[]) state[5])[5];
                                        ((int[]) state[5])[1] = product + 1 + GameUtil.randomInt(((int[]) state[7])[8] - product);
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] - ((int[]) state[5])[2] * ((int[]) state[5])[5];
                                        break;

                                // Draws 8, 2 and 5 give quotient 10 / 3 = 3, dividend 9 and first
                                // operand 9, so 9-9/3= with answer 6.
                                case 12:
                                        ((int[]) state[5])[0] = MODE_SUBTRACTION;
                                        ((int[]) state[5])[4] = MODE_DIVISION;

                                        ((int[]) state[5])[2] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 2);
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(((int[]) state[5])[2] - 1);
                                        product = ((int[]) state[5])[2] / ((int[]) state[5])[5];
                                        ((int[]) state[5])[2] = ((int[]) state[5])[5] * product;
                                        ((int[]) state[5])[1] = product + 1 + GameUtil.randomInt(((int[]) state[7])[8] - product);
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] - ((int[]) state[5])[2] / ((int[]) state[5])[5];
                                        break;

                                // Draws 7, 1 and 3 give factors 4 and 2, product 8, addend 4, so
                                // 4*2+4= with answer 12.
                                case 13:
                                        ((int[]) state[5])[0] = MODE_MULTIPLICATION;
                                        ((int[]) state[5])[4] = MODE_ADDITION;

                                        product = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 2);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(product / 2);
                                        ((int[]) state[5])[1] = product / ((int[]) state[5])[2];
                                        product = ((int[]) state[5])[1] * ((int[]) state[5])[2];
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(((int[]) state[7])[8] - product);
                                        ((int[]) state[5])[3] = product + ((int[]) state[5])[5];
                                        break;

                                // Draws 13, 3 and 6 give product 3 * 4 = 12 and a subtrahend 7
                                // below it, so 3*4-7= with answer 5.
                                case 14:
                                        ((int[]) state[5])[0] = MODE_MULTIPLICATION;
                                        ((int[]) state[5])[4] = MODE_SUBTRACTION;

                                        product = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(product / 2);
                                        ((int[]) state[5])[1] = product / ((int[]) state[5])[2];
                                        product = ((int[]) state[5])[1] * ((int[]) state[5])[2];
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(product - 1);
                                        ((int[]) state[5])[3] = product - ((int[]) state[5])[5];
                                        break;

                                // Target from 4 up, then two factors, the first factor being what
                                // divides out: draws 14, 1 and 2 give target 18, factors 2 and 3,
                                // first 18 / 6 = 3, so 3*2*3= with answer 18.
                                case 15:
                                        ((int[]) state[5])[0] = MODE_MULTIPLICATION;
                                        ((int[]) state[5])[4] = MODE_MULTIPLICATION;

                                        ((int[]) state[5])[3] = 4 + GameUtil.randomInt(((int[]) state[7])[8] - 3);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[3] / 4);
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(((int[]) state[5])[3] / ((int[]) state[5])[2]);
                                        ((int[]) state[5])[1] = ((int[]) state[5])[3] / (((int[]) state[5])[2] * ((int[]) state[5])[5]);
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] * ((int[]) state[5])[2] * ((int[]) state[5])[5];
                                        break;

                                // Result times divisor makes the product, which is then split into
                                // two factors, falling back to product and 1 when the split is not
                                // exact. Draws 10, 4 and 3 give result 2, product 10, split 2 * 4
                                // = 8, so the fallback shows 10*1/5=; a third draw of 1 gives
                                // 5*2/5= instead.
                                case 16:
                                        ((int[]) state[5])[0] = MODE_MULTIPLICATION;
                                        ((int[]) state[5])[4] = MODE_DIVISION;

                                        product = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(product - 1);
                                        ((int[]) state[5])[3] = product / ((int[]) state[5])[5];
                                        product = ((int[]) state[5])[5] * ((int[]) state[5])[3];
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(product / 2);
                                        ((int[]) state[5])[1] = product / ((int[]) state[5])[2];

                                        if (((int[]) state[5])[1] * ((int[]) state[5])[2] != product)
                                        {
                                                ((int[]) state[5])[1] = product;
                                                ((int[]) state[5])[2] = 1;
                                        }

                                        break;

                                // Draws 14, 4 and 6 give 16 / 5 = 3, dividend 15, addend 7, so
                                // 15/5+7= with answer 10.
                                case 17:
                                        ((int[]) state[5])[0] = MODE_DIVISION;
                                        ((int[]) state[5])[4] = MODE_ADDITION;

                                        ((int[]) state[5])[1] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 2);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[1] - 1);
                                        product = ((int[]) state[5])[1] / ((int[]) state[5])[2];
                                        ((int[]) state[5])[1] = ((int[]) state[5])[2] * product;
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(((int[]) state[7])[8] - product);
                                        ((int[]) state[5])[3] = (((int[]) state[5])[1] / ((int[]) state[5])[2]) + ((int[]) state[5])[5];
                                        break;

                                // Divisor limited to half the dividend so the quotient is at least
                                // 2 and a subtrahend fits below it: draws 18, 3 and 2 give 20/4-3=
                                // with answer 2.
                                case 18:
                                        ((int[]) state[5])[0] = MODE_DIVISION;
                                        ((int[]) state[5])[4] = MODE_SUBTRACTION;

                                        ((int[]) state[5])[1] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[1] / 2);
                                        product = ((int[]) state[5])[1] / ((int[]) state[5])[2];
                                        ((int[]) state[5])[1] = ((int[]) state[5])[2] * product;
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(product - 1);
                                        ((int[]) state[5])[3] = (((int[]) state[5])[1] / ((int[]) state[5])[2]) - ((int[]) state[5])[5];
                                        break;

                                // Result is rounded down to a multiple of the quotient to find the
                                // factor: draws 10, 4 and 7 give quotient 2, dividend 10, target
                                // 9, factor 4, so 10/5*4= with answer 8.
                                case 19:
                                        ((int[]) state[5])[0] = MODE_DIVISION;
                                        ((int[]) state[5])[4] = MODE_MULTIPLICATION;

                                        ((int[]) state[5])[1] = 2 + GameUtil.randomInt(((int[]) state[7])[8] - 1);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[1] - 1);
                                        product = ((int[]) state[5])[1] / ((int[]) state[5])[2];
                                        ((int[]) state[5])[1] = ((int[]) state[5])[2] * product;
                                        ((int[]) state[5])[3] = product + GameUtil.randomInt(((int[]) state[7])[8] - product + 1);
                                        ((int[]) state[5])[5] = ((int[]) state[5])[3] / product;
                                        ((int[]) state[5])[3] = product * ((int[]) state[5])[5];
                                        break;

                                // Two divisors chosen small enough to divide out, then the
                                // dividend rebuilt: draws 15, 1 and 2 give 19 / 2 / 3 = 3,
                                // dividend 18, so 18/2/3= with answer 3.
                                case 20:
                                        ((int[]) state[5])[0] = MODE_DIVISION;
                                        ((int[]) state[5])[4] = MODE_DIVISION;

                                        ((int[]) state[5])[1] = 4 + GameUtil.randomInt(((int[]) state[7])[8] - 3);
                                        ((int[]) state[5])[2] = 1 + GameUtil.randomInt(((int[]) state[5])[1] / 4);
                                        ((int[]) state[5])[5] = 1 + GameUtil.randomInt(((int[]) state[5])[1] / ((int[]) state[5])[2]);
                                        ((int[]) state[5])[3] = ((int[]) state[5])[1] / ((int[]) state[5])[2] / ((int[]) state[5])[5];
                                        ((int[]) state[5])[1] = ((int[]) state[5])[2] * ((int[]) state[5])[5] * ((int[]) state[5])[3];
                                        break;
                                }

                                ((int[]) state[7])[5] = GameUtil.randomInt(((int[]) state[7])[6]);

                                ((int[]) state[6])[((int[]) state[7])[5]] = ((int[]) state[5])[3];

                                // Distractors are 1 + randomInt(range), rejected if equal to the
                                // result or to an earlier cell; the right answer's slot was filled
                                // just above, from state[7][5].
                                for (int slot = 0; slot < ((int[]) state[7])[6]; slot++)
                                {
                                        if (slot != ((int[]) state[7])[5])
                                        {
                                                boolean unique = false;
                                                int frame = 0;

                                                while (!unique)
                                                {
                                                        unique = false;

                                                        frame = 1 + GameUtil.randomInt(((int[]) state[7])[8]);

                                                        if (frame != ((int[]) state[5])[3])
                                                        {
                                                                unique = true;

                                                                for (int cell = 0; cell < slot; cell++)
                                                                {
                                                                        if (frame == ((int[]) state[6])[cell])
                                                                        {
                                                                                unique = false;
                                                                                break;
                                                                        }
                                                                }
                                                        }
                                                }

                                                ((int[]) state[6])[slot] = frame;
                                        }
                                }

                                // Removes the previous question's items before the current choices
                                // are added.
                                for (int slot = 0; slot < 5; slot++)
                                {
                                        ((Form) state[10]).clearItem(slot);
                                }

                                for (int slot = 0; slot < ((int[]) state[7])[6]; slot++)
                                {
                                        Dice option;

                                        // The number in the cell is used directly as the frame of
                                        // the numeric strip.
                                        option = ((Dice) state[3]).copy();
                                        option.setFrame(((int[]) state[6])[slot]);

                                        ((Form) state[10]).addItem(slot, 0, null, option, -1);
                                }

                                // Modes up to MODE_DIVISION show two operands, as in 4+6=, the
                                // rest three, as in 6+4*3=; state[1] holds the result text that
                                // paintStage shows after answering.
                                if (((int[]) state[7])[1] <= MODE_DIVISION)
                                {
                                        state[0] = new StringBuffer().append(((int[]) state[5])[1]).append(
                                                operators[((int[]) state[5])[0]]).append(((int[]) state[5])[2]).append(operators[4]).toString();
                                }
                                else
                                {
                                        state[0] = new StringBuffer().append(((int[]) state[5])[1]).append(
                                                operators[((int[]) state[5])[0]]).append(((int[]) state[5])[2]).append(
                                                operators[((int[]) state[5])[4]]).append(((int[]) state[5])[5]).append(operators[4]).toString();
                                }

                                state[1] = new StringBuffer().append("").append(((int[]) state[5])[3]).toString();
                        }

                        ((Form) state[10]).setBounds(0, 0, GameUtil.screenWidth(), GameUtil.screenHeight());

                        ((Form) state[10]).select(0);

                        ((boolean[]) state[11])[1] = false;

                        ((int[]) state[7])[4] = 0;

                        break;

                // Scores the answer recorded in state[11][1] and restarts the stage timer; a wrong
                // answer only plays its sound.
                case 4:
                        ((int[]) state[7])[4] = 0;

                        if (((boolean[]) state[11])[1])
                        {
                                ((int[]) state[7])[2] += 5;

                                GameUtil.playRight((Object[]) state[8], 2000);

                                // Counts right answers, not consecutive ones, since a wrong answer
                                // never resets it: choices grow from 3 to 4 on the 4th right
                                // answer and to 5 on the 8th.
                                if (++((int[]) state[7])[7] >= 4 && ((int[]) state[7])[6] < 5)
                                {
                                        ((int[]) state[7])[7] = 0;

                                        ++((int[]) state[7])[6];
                                }

                                // Range grows by 5 up to 99: the 16th right answer would give 20 +
                                // 80 = 100, which is clamped.
                                if (((int[]) state[7])[8] < 99)
                                {
                                        ((int[]) state[7])[8] += 5;

                                        if (((int[]) state[7])[8] > 99)
                                        {
                                                ((int[]) state[7])[8] = 99;
                                        }
                                }

                                // Drops by 200 per right answer from 5000, clamped at 500: the
                                // 22nd gives 600 and the 23rd gives 400, which becomes 500.
                                if (((int[]) state[7])[9] > 500)
                                {
                                        ((int[]) state[7])[9] -= 200;

                                        if (((int[]) state[7])[9] < 500)
                                        {
                                                ((int[]) state[7])[9] = 500;
                                        }
                                }
                        }
                        else
                        {
                                GameUtil.playWrong((Object[]) state[8], 2000);
                        }

                        break;

                case 5:
                        // The final score is the accumulated state[7][2].
                        GameUtil.showScore((Object[]) state[8], ((int[]) state[7])[2]);
                        break;
                }

                // Commit and soft-key refresh run for every stage.
                GameUtil.commit((Object[]) state[8]);

                refreshStage(state);
        }

        /**
         * Per-frame driver: handles a pending advance, ticks the form, reads input in stage 1 and
         * times stage 4; returns 2 when the advance arrives in stage 5, otherwise 0.
         */
        public static final int updateStage(Object[] state, int elapsed)
        {
                // The request is cleared before acting, so one markDirty moves at most one step;
                // it is dropped in stages 1 and 4.
                if (((boolean[]) state[11])[0])
                {
                        ((boolean[]) state[11])[0] = false;

                        if (((int[]) state[7])[0] == 0)
                        {
                                setStage(state, 1);
                        }
                        else if (((int[]) state[7])[0] == 5)
                        {
                                return 2;
                        }
                }

                ((Form) state[10]).tick(elapsed);

                if (((int[]) state[7])[0] == 1)
                {
                        // Flag 6 of slot 23 marks the answer right without looking at the cursor,
                        // clears itself and starts stage 4; the key handling below still runs in
                        // this call.
                        if (((boolean[]) ((Object[]) state[8])[23])[6])
                        {
                                ((boolean[]) ((Object[]) state[8])[23])[6] = false;

                                ((boolean[]) state[11])[1] = true;

                                setStage(state, 4);
                        }

                        ((int[]) state[7])[3] = GameUtil.processKey((Object[]) state[8], elapsed);

                        // The key result stays in state[7][3], which paintStage also reads to
                        // decide whether to show the numeric question.
                        if (((int[]) state[7])[3] == 3)
                        {
                                setStage(state, 5);
                        }
                        else if (((int[]) state[7])[3] == 0 || ((int[]) state[7])[3] == 1)
                        {
                                // Same rule as in update: with bit 16 clear and element 2
                                // non-zero, bit 1 or else bit 2 becomes keypad '4' or '6'; any
                                // other case submits the cursor.
                                if ((((int[]) ((Object[]) state[8])[21])[1] & 16) == 0 && ((int[]) ((Object[]) state[8])[21])[2] != 0)
                                {
                                        if ((((int[]) ((Object[]) state[8])[21])[1] & 1) != 0)
                                        {
                                                ((Form) state[10]).pressKey('4', 0);
                                        }
                                        else if ((((int[]) ((Object[]) state[8])[21])[1] & 2) != 0)
                                        {
                                                ((Form) state[10]).pressKey('6', 0);
                                        }
                                }
                                else
                                {
                                        boolean correct;

                                        // Right when the cursor sits on the slot where setStage
                                        // placed the answer.
                                        correct = (((Form) state[10]).cursor == ((int[]) state[7])[5]);

                                        ((boolean[]) state[11])[1] = correct;

                                        setStage(state, 4);
                                }
                        }

                        GameUtil.commit((Object[]) state[8]);
                }
                else if (((int[]) state[7])[0] == 4)
                {
                        ((int[]) state[7])[4] += elapsed;

                        // Stage 4 lasts just over 1000 ms whatever the outcome, then a new
                        // question follows; a wrong answer is not asked again.
                        if (((int[]) state[7])[4] > 1000)
                        {
                                setStage(state, 1);
                        }
                }

                return 0;
        }

        /**
         * Fills the background; in stages 1 and 4 it draws the question centered on the screen's
         * middle line, showing the answer only in stage 4, and the form is drawn in every stage.
         */
        public static final void paintStage(Object[] state, Graphics g)
        {
                int screenWidth = GameUtil.screenWidth();
                int screenHeight = GameUtil.screenHeight();

                g.setColor(7518152);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (((int[]) state[7])[0] == 1 || ((int[]) state[7])[0] == 4)
                {
                        // Everything is laid out around the screen's vertical middle.
                        int vert = screenHeight >> 1;

                        if (((int[]) state[7])[1] == MODE_EXTENDED)
                        {
                                // Layout is three sprites and two operators in a row, with both
                                // operator gaps sized by the width of the equals sign.
                                int dicew = ((Dice[]) state[4])[0].width();
                                int opsw = Form.textWidth((Object[]) state[9], operators[4]);

                                // Left edge of the centered row, then the center of the first
                                // sprite. Example: screen 176, sprite width 30, operator width 10
                                // give (176 - 90 - 20) / 2 = 33 and first center 48; each step of
                                // (30 + 10) / 2 = 20 puts '+' at 68, the second sprite at 88, '='
                                // at 108 and the answer at 128.
                                int curx = (screenWidth - (3 * dicew) - (opsw << 1)) >> 1;

                                curx += dicew >> 1;

                                // Text top is half a font height above the middle line, so the
                                // operators sit vertically centered on it.
                                int texty = vert - (Form.fontHeight((Object[]) state[9]) >> 1);

                                ((Dice[]) state[4])[0].draw(g, curx, vert);
                                curx += (dicew + opsw) >> 1;

                                Form.drawText((Object[]) state[9], g, operators[0], curx, texty, Graphics.HCENTER | Graphics.TOP);
                                curx += (dicew + opsw) >> 1;

                                ((Dice[]) state[4])[1].draw(g, curx, vert);
                                curx += (dicew + opsw) >> 1;

                                Form.drawText((Object[]) state[9], g, operators[4], curx, texty, Graphics.HCENTER | Graphics.TOP);
                                curx += (dicew + opsw) >> 1;

                                // The answer sprite appears only once the question has been
                                // answered.
                                if (((int[]) state[7])[0] == 4)
                                {
                                        ((Dice[]) state[4])[2].draw(g, curx, vert);
                                }
                        }
                        else
                        {
                                int curx;

                                // Question and answer text are centered as one run: screen 176,
                                // question width 60 and answer width 20 give (176 - 60 - 20) / 2 =
                                // 48, so the question starts at 48 and the answer at 108.
                                curx = (screenWidth - Form.textWidth((Object[]) state[9], (String) state[0]));
                                curx -= Form.textWidth((Object[]) state[9], (String) state[1]);
                                curx >>= 1;

                                // The question text is shown only when the last key result stored
                                // in state[7][3] was 0 or 1.
                                if (((int[]) state[7])[3] == 0 || ((int[]) state[7])[3] == 1)
                                {
                                        Form.drawText((Object[]) state[9], g, (String) state[0], curx, vert, Graphics.LEFT | Graphics.BOTTOM);

                                        if (((int[]) state[7])[0] == 4)
                                        {
                                                Form.drawText((Object[]) state[9], g, (String) state[1], curx + Form.textWidth((Object[]) state[9],
                                                        (String) state[0]), vert, Graphics.LEFT | Graphics.BOTTOM);
                                        }
                                }
                        }
                }

                ((Form) state[10]).paint(g);
        }

        /**
         * Clears the frame, then activates the form in stage 1 and sets soft key 9 in stages 2, 3
         * and 4; stages 0 and 5 only clear.
         */
        public static final void refreshStage(Object[] state)
        {
                GameUtil.clearFrame();

                switch (((int[]) state[7])[0])
                {
                case 1:
                        ((Form) state[10]).setActive(true);
                        break;

                case 2:
                case 3:
                case 4:
                        GameUtil.setSoftKey(9, 0);

                        break;
                }
        }

        /**
         * Requests the step consumed by the next updateStage, as queueAdvance does for the
         * instance game.
         */
        public static final void markDirty(Object[] state)
        {
                ((boolean[]) state[11])[0] = true;
        }

        /**
         * Returns 5 in every stage but 0, so unlike getPhase it also returns 5 on the final score
         * stage.
         */
        public static final int getStageCode(Object[] state)
        {
                if (((int[]) state[7])[0] != 0)
                {
                        return 5;
                }

                return 0;
        }

        /**
         * Disposes by the same mode test as initPanels, so state[7][1] must not change between the
         * two calls.
         */
        public static final void releaseStage(Object[] state)
        {
                if (((int[]) state[7])[1] == MODE_EXTENDED)
                {
                        ((Dice) state[2]).dispose();

                        for (int index = 0; index < ((Dice[]) state[4]).length; index++)
                        {
                                ((Dice[]) state[4])[index].dispose();
                        }
                }
                else
                {
                        ((Dice) state[3]).dispose();
                }

                ((Form) state[10]).dispose();
        }

}
