/*
 * Draws a seven-slot board in which slots 0 and 1 join into slot 4, slots 2 and 3 join into slot
 * 5, and slots 4 and 5 join into slot 6. All state comes from the shared Object[] root: integer
 * layout values in root[8], per-slot int triples in root[0], boolean flags in root[10], and
 * sprites at root[1] through root[7]. paint2 works out each slot's position from the screen centre
 * and the layout values. For each slot it paints line segments through drawSegment, then the
 * piece, marker and cards on top. refresh, setDirty and disposeAll work on the same root array,
 * and disposeAll releases the sprites that paint2 draws with.
 */
import javax.microedition.lcdui.Graphics;

public final class BoardRenderer {
    Object[] data;
    Sprite sprite;
    int state;
    int counter;
    int index;

    /**
     * Draws the piece sprite at layout position (x, y).
     * When isSelected is true, the animation given by the layout table is set instead of frame 0.
     */
    private static void drawPiece(Object[] root, Graphics g, int x, int y, boolean isSelected) {
        // The piece shares its offset with drawMarker: x plus layout[6], and y plus half of
        // layout[11] plus layout[7]. For example, layout[11]=20 and layout[7]=3 move the sprite 13
        // pixels below y. When selected, the animation number is read from layout[3]; otherwise
        // the sprite is reset to frame 0. The choice is stored on the shared sprite, so it must be
        // set again on every call.
        if (isSelected) {
            ((Sprite) root[5]).setAnimation(((int[]) root[8])[3]);
        } else {
            ((Sprite) root[5]).setFrame(0);
        }
        ((Sprite) root[5]).paint(g,
                x + ((int[]) root[8])[6],
                y + (((int[]) root[8])[11] >> 1) + ((int[]) root[8])[7]);
    }

    /**
     * Paints the root[6] sprite with the same offset as drawPiece, so a marker and a piece passed
     * the same (x, y) line up exactly.
     */
    private static void drawMarker(Object[] root, Graphics g, int x, int y) {
        ((Sprite) root[6]).paint(g,
                x + ((int[]) root[8])[6],
                y + (((int[]) root[8])[11] >> 1) + ((int[]) root[8])[7]);
    }

    /**
     * root[7] holds two segment sprites: index 0 for normal drawing and index 1 when isSelected is
     * true. In every branch the frame set equals segType, so only values 0 to 7 draw anything and
     * any other value paints nothing. The vertical offset always uses the height of sprite 0, even
     * when sprite 1 is drawn, so both variants sit on the same row.
     */
    private static void drawSegment(Object[] root, Graphics g, int x, int y, int segType, boolean isSelected) {
        int segIdx = 0;
        if (isSelected) {
            segIdx = 1;
        }
        if (segType == 0) {
            ((Sprite[]) root[7])[segIdx].setFrame(0);
            ((Sprite[]) root[7])[segIdx].paint(g,
                    x + ((int[]) root[8])[6],
                    y + ((Sprite[]) root[7])[0].getHeight() / 2 + ((int[]) root[8])[7]);
        } else if (segType == 6) {
            ((Sprite[]) root[7])[segIdx].setFrame(6);
            ((Sprite[]) root[7])[segIdx].paint(g,
                    x + ((int[]) root[8])[6],
                    y + ((Sprite[]) root[7])[0].getHeight() / 2 + ((int[]) root[8])[7]);
        } else if (segType == 3) {
            ((Sprite[]) root[7])[segIdx].setFrame(3);
            ((Sprite[]) root[7])[segIdx].paint(g,
                    x + ((int[]) root[8])[6],
                    y + ((Sprite[]) root[7])[0].getHeight() / 2 + ((int[]) root[8])[7]);
        } else if (segType == 7) {
            ((Sprite[]) root[7])[segIdx].setFrame(7);
            ((Sprite[]) root[7])[segIdx].paint(g,
                    x + ((int[]) root[8])[6],
                    y + ((Sprite[]) root[7])[0].getHeight() / 2 + ((int[]) root[8])[7]);
        } else if (segType == 5) {
            ((Sprite[]) root[7])[segIdx].setFrame(5);
            ((Sprite[]) root[7])[segIdx].paint(g,
                    x + ((int[]) root[8])[6],
                    y + ((Sprite[]) root[7])[0].getHeight() / 2 + ((int[]) root[8])[7]);
        } else if (segType == 4) {
            ((Sprite[]) root[7])[segIdx].setFrame(4);
            ((Sprite[]) root[7])[segIdx].paint(g,
                    x + ((int[]) root[8])[6],
                    y + ((Sprite[]) root[7])[0].getHeight() / 2 + ((int[]) root[8])[7]);
        } else if (segType == 1) {
            ((Sprite[]) root[7])[segIdx].setFrame(1);
            ((Sprite[]) root[7])[segIdx].paint(g,
                    x + ((int[]) root[8])[6],
                    y + ((Sprite[]) root[7])[0].getHeight() / 2 + ((int[]) root[8])[7]);
        } else if (segType == 2) {
            ((Sprite[]) root[7])[segIdx].setFrame(2);
            ((Sprite[]) root[7])[segIdx].paint(g,
                    x + ((int[]) root[8])[6],
                    y + ((Sprite[]) root[7])[0].getHeight() / 2 + ((int[]) root[8])[7]);
        }
    }

    // ==========================================================================
    //  paint
    // ==========================================================================

    public static final void paint2(Object[] root, Graphics g) {
        // Fills the whole screen with one fixed colour first, so each call to paint2 redraws the
        // board from a blank background. Later draws cover earlier ones, so within each slot the
        // segments are painted before the piece and the cards.
        GameCanvas.fillRect(g, 0, 0, GameUtil.getScreenWidth(), GameUtil.getScreenHeight(), 12314591);
        int sw = GameUtil.getScreenWidth();
        int sh = GameUtil.getScreenHeight();

        // layout values, slot contents and flags kept in the shared state array
        int[] layout = (int[]) root[8];
        int[][] slots = (int[][]) root[0];
        boolean[] flags = (boolean[]) root[10];

        // baseline at five eighths of the screen height
        int by = (sh >> 1) + (sh >> 3);

        // A slot is drawn only when its count slots[k][1] is positive. That count and slots[k][0]
        // go to drawCards, and a non-zero slots[k][2] makes drawPiece use the selected animation.
        // Slot 0's x is centre minus layout[10]*(layout[16]+layout[18]). For example, sw=240,
        // layout[10]=10, layout[16]=3 and layout[18]=2 give x=120-30-20=70.
        if (slots[0][1] > 0) {
            // layout[4] holds the focused slot number, 0 to 6. The marker appears only on the slot
            // whose number matches it.
            if (layout[4] == 0) {
                drawMarker(root, g,
                        (sw >> 1) - layout[10] * layout[16] - layout[10] * layout[18],
                        by - layout[13] - layout[14]);
            }

            // A slot's own segments are highlighted only when flags[1] is set and the focus is on
            // this slot.
            boolean hl0 = false;
            if (flags[1] && layout[4] == 0) {
                hl0 = true;
            }

            // The type 7 segment starts the run at the slot's own x, one layout[11] below the
            // piece row.
            drawSegment(root, g,
                    (sw >> 1) - layout[10] * layout[16] - layout[10] * layout[18],
                    by - layout[13] - layout[14] + layout[11],
                    7, hl0);

            // Fills layout[18]-1 type 6 segments stepping right by layout[10]. The last one lands
            // at centre minus layout[10]*(layout[16]+1), one step short of the join at centre
            // minus layout[10]*layout[16]. When layout[18] is 0 or 1, no filler is drawn.
            for (int ii = 1; ii < layout[18]; ii++) {
                drawSegment(root, g,
                        (sw >> 1) - layout[10] * layout[16] - layout[10] * layout[18] + layout[10] * ii,
                        by - layout[13] - layout[14] + layout[11],
                        6, hl0);
            }

            drawPiece(root, g,
                    (sw >> 1) - layout[10] * layout[16] - layout[10] * layout[18],
                    by - layout[13] - layout[14],
                    slots[0][2] != 0);

            // Outer slots always pass false for the last drawCards flag; only the join slots pass
            // a highlight derived from the focus.
            drawCards(root, g,
                    (sw >> 1) - layout[10] * layout[16] - layout[10] * layout[18],
                    by - layout[13] - layout[14],
                    slots[0][1], slots[0][0], false);
        }

        // Slot 1 mirrors slot 0 on the other side of the same join. It sits layout[10]*layout[19]
        // to the right of the join and uses a type 3 end segment.
        if (slots[1][1] > 0) {
            if (layout[4] == 1) {
                drawMarker(root, g,
                        (sw >> 1) - layout[10] * layout[16] + layout[10] * layout[19],
                        by - layout[13] - layout[14]);
            }

            boolean hl1 = false;
            if (flags[1] && layout[4] == 1) {
                hl1 = true;
            }

            drawSegment(root, g,
                    (sw >> 1) - layout[10] * layout[16] + layout[10] * layout[19],
                    by - layout[13] - layout[14] + layout[11],
                    3, hl1);

            // Fillers step left from slot 1 back toward the join. With layout[19]=4 they land 3, 2
            // and 1 steps right of the join x.
            for (int ii = 1; ii < layout[19]; ii++) {
                drawSegment(root, g,
                        (sw >> 1) - layout[10] * layout[16] + layout[10] * layout[19] - layout[10] * ii,
                        by - layout[13] - layout[14] + layout[11],
                        6, hl1);
            }

            drawPiece(root, g,
                    (sw >> 1) - layout[10] * layout[16] + layout[10] * layout[19],
                    by - layout[13] - layout[14],
                    slots[1][2] != 0);

            drawCards(root, g,
                    (sw >> 1) - layout[10] * layout[16] + layout[10] * layout[19],
                    by - layout[13] - layout[14],
                    slots[1][1], slots[1][0], false);
        }

        // Slots 2 and 3 mirror slots 0 and 1 around the join at centre plus layout[10]*layout[17].
        // They use layout[15] instead of layout[14] for their extra height.
        if (slots[2][1] > 0) {
            if (layout[4] == 2) {
                drawMarker(root, g,
                        (sw >> 1) + layout[10] * layout[17] - layout[10] * layout[20],
                        by - layout[13] - layout[15]);
            }

            boolean hl2 = false;
            if (flags[1] && layout[4] == 2) {
                hl2 = true;
            }

            drawSegment(root, g,
                    (sw >> 1) + layout[10] * layout[17] - layout[10] * layout[20],
                    by - layout[13] - layout[15] + layout[11],
                    7, hl2);

            for (int ii = 1; ii < layout[20]; ii++) {
                drawSegment(root, g,
                        (sw >> 1) + layout[10] * layout[17] - layout[10] * layout[20] + layout[10] * ii,
                        by - layout[13] - layout[15] + layout[11],
                        6, hl2);
            }

            drawPiece(root, g,
                    (sw >> 1) + layout[10] * layout[17] - layout[10] * layout[20],
                    by - layout[13] - layout[15],
                    slots[2][2] != 0);

            drawCards(root, g,
                    (sw >> 1) + layout[10] * layout[17] - layout[10] * layout[20],
                    by - layout[13] - layout[15],
                    slots[2][1], slots[2][0], false);
        }

        if (slots[3][1] > 0) {
            if (layout[4] == 3) {
                drawMarker(root, g,
                        (sw >> 1) + layout[10] * layout[17] + layout[10] * layout[21],
                        by - layout[13] - layout[15]);
            }

            boolean hl3 = false;
            if (flags[1] && layout[4] == 3) {
                hl3 = true;
            }

            drawSegment(root, g,
                    (sw >> 1) + layout[10] * layout[17] + layout[10] * layout[21],
                    by - layout[13] - layout[15] + layout[11],
                    3, hl3);

            for (int ii = 1; ii < layout[21]; ii++) {
                drawSegment(root, g,
                        (sw >> 1) + layout[10] * layout[17] + layout[10] * layout[21] - layout[10] * ii,
                        by - layout[13] - layout[15] + layout[11],
                        6, hl3);
            }

            drawPiece(root, g,
                    (sw >> 1) + layout[10] * layout[17] + layout[10] * layout[21],
                    by - layout[13] - layout[15],
                    slots[3][2] != 0);

            drawCards(root, g,
                    (sw >> 1) + layout[10] * layout[17] + layout[10] * layout[21],
                    by - layout[13] - layout[15],
                    slots[3][1], slots[3][0], false);
        }

        // joins slots 0 and 1
        if (slots[4][1] > 0) {
            // The link into slot 4 is highlighted when the focus is on one of its feeder slots, 0
            // or 1, not on slot 4 itself.
            boolean hlLT = false;
            if (flags[1] && (layout[4] == 0 || layout[4] == 1)) {
                hlLT = true;
            }

            // The link is drawn only if at least one feeder exists. A type 0 segment sits two
            // layout[11] steps below the feeder row, and the segment above it shows which sides
            // are filled.
            if (slots[0][1] > 0 || slots[1][1] > 0) {
                drawSegment(root, g,
                        (sw >> 1) - layout[10] * layout[16],
                        by - layout[13] - layout[14] + (layout[11] << 1),
                        0, hlLT);

                // Type 2 is drawn when both feeders exist, type 5 when only slot 0 exists, and
                // type 4 when only slot 1 exists. The else branch is reached only with slot 1
                // present, because of the guard above.
                if (slots[0][1] > 0 && slots[1][1] > 0) {
                    drawSegment(root, g,
                            (sw >> 1) - layout[10] * layout[16],
                            by - layout[13] - layout[14] + layout[11],
                            2, hlLT);
                } else if (slots[0][1] > 0) {
                    drawSegment(root, g,
                            (sw >> 1) - layout[10] * layout[16],
                            by - layout[13] - layout[14] + layout[11],
                            5, hlLT);
                } else {
                    drawSegment(root, g,
                            (sw >> 1) - layout[10] * layout[16],
                            by - layout[13] - layout[14] + layout[11],
                            4, hlLT);
                }
            }

            if (layout[4] == 4) {
                drawMarker(root, g,
                        (sw >> 1) - layout[10] * layout[16],
                        by - layout[13]);
            }

            // Slot 4's own horizontal run is highlighted only when the focus is on slot 4. This
            // differs from hlLT above, which follows the feeder slots.
            boolean hlM = false;
            if (flags[1] && layout[4] == 4) {
                hlM = true;
            }

            drawSegment(root, g,
                    (sw >> 1) - layout[10] * layout[16],
                    by - layout[13] + layout[11],
                    7, hlM);

            // These fillers run right toward the centre. The last one sits at the centre minus
            // layout[10], next to where slot 6's link is drawn.
            for (int ii = 1; ii < layout[16]; ii++) {
                drawSegment(root, g,
                        (sw >> 1) - layout[10] * layout[16] + layout[10] * ii,
                        by - layout[13] + layout[11],
                        6, hlM);
            }

            drawPiece(root, g,
                    (sw >> 1) - layout[10] * layout[16],
                    by - layout[13],
                    slots[4][2] != 0);
            // Slot 4's cards take the feeder highlight, so cards under a join light up when either
            // slot feeding it has focus.
            drawCards(root, g,
                    (sw >> 1) - layout[10] * layout[16],
                    by - layout[13],
                    slots[4][1], slots[4][0], (flags[1] && (layout[4] == 0 || layout[4] == 1)));
        }

        // joins slots 2 and 3
        if (slots[5][1] > 0) {
            // Slot 5 mirrors slot 4 on the right side. It uses layout[17] for its distance from
            // the centre, and its fillers step left toward the centre.
            boolean hlRB = false;
            if (flags[1] && (layout[4] == 2 || layout[4] == 3)) {
                hlRB = true;
            }

            if (slots[2][1] > 0 || slots[3][1] > 0) {
                drawSegment(root, g,
                        (sw >> 1) + layout[10] * layout[17],
                        by - layout[13] - layout[15] + (layout[11] << 1),
                        0, hlRB);

                if (slots[2][1] > 0 && slots[3][1] > 0) {
                    drawSegment(root, g,
                            (sw >> 1) + layout[10] * layout[17],
                            by - layout[13] - layout[15] + layout[11],
                            2, hlRB);
                } else if (slots[2][1] > 0) {
                    drawSegment(root, g,
                            (sw >> 1) + layout[10] * layout[17],
                            by - layout[13] - layout[15] + layout[11],
                            5, hlRB);
                } else {
                    drawSegment(root, g,
                            (sw >> 1) + layout[10] * layout[17],
                            by - layout[13] - layout[15] + layout[11],
                            4, hlRB);
                }
            }

            if (layout[4] == 5) {
                drawMarker(root, g,
                        (sw >> 1) + layout[10] * layout[17],
                        by - layout[13]);
            }

            boolean hlMR = false;
            if (flags[1] && layout[4] == 5) {
                hlMR = true;
            }

            drawSegment(root, g,
                    (sw >> 1) + layout[10] * layout[17],
                    by - layout[13] + layout[11],
                    3, hlMR);

            for (int ii = 1; ii < layout[17]; ii++) {
                drawSegment(root, g,
                        (sw >> 1) + layout[10] * layout[17] - layout[10] * ii,
                        by - layout[13] + layout[11],
                        6, hlMR);
            }

            drawPiece(root, g,
                    (sw >> 1) + layout[10] * layout[17],
                    by - layout[13],
                    slots[5][2] != 0);
            drawCards(root, g,
                    (sw >> 1) + layout[10] * layout[17],
                    by - layout[13],
                    slots[5][1], slots[5][0],
                    (flags[1] && (layout[4] == 2 || layout[4] == 3)));
        }

        // joins slots 4 and 5
        if (slots[6][1] > 0) {
            // Slot 6's link is highlighted when the focus is on slot 4 or 5.
            boolean hlCT = false;
            if (flags[1] && (layout[4] == 4 || layout[4] == 5)) {
                hlCT = true;
            }

            drawSegment(root, g,
                    sw >> 1,
                    by - layout[13] + (layout[11] << 1),
                    0, hlCT);

            // This link has no guard requiring a feeder. If slot 4 is empty, the else branch draws
            // type 4 whether or not slot 5 exists.
            if (slots[4][1] > 0 && slots[5][1] > 0) {
                drawSegment(root, g,
                        sw >> 1,
                        by - layout[13] + layout[11],
                        2, hlCT);
            } else if (slots[4][1] > 0) {
                drawSegment(root, g,
                        sw >> 1,
                        by - layout[13] + layout[11],
                        5, hlCT);
            } else {
                drawSegment(root, g,
                        sw >> 1,
                        by - layout[13] + layout[11],
                        4, hlCT);
            }

            if (layout[4] == 6) {
                drawMarker(root, g, sw >> 1, by);
            }

            // Slot 6 sits on the baseline at the screen centre and has no horizontal run of its
            // own, only the link segments above it.
            drawPiece(root, g, sw >> 1, by, slots[6][2] != 0);
            drawCards(root, g, sw >> 1, by, slots[6][1], slots[6][0],
                    (flags[1] && (layout[4] == 4 || layout[4] == 5)));
        }

        // Integer division drops the last three digits of layout[5]. For example, 12345 becomes
        // 12, which is drawn three layout[10] steps right of the centre on the baseline.
        int scoreIdx = (layout[5] / 1000);
        drawNumber(root, g, scoreIdx,
                (sw >> 1) + layout[10] * 3, by, 1);
    }


    /**
     * Calls GameUtil.stop every time, then calls GameUtil.start(9, 0) only when layout[0] is 1 or
     * 3. For any other value, nothing is started again.
     */
    public static final void refresh(Object[] root) {
        GameUtil.stop();
        switch (((int[]) root[8])[0]) {
        case 3:
        case 1:
            GameUtil.start(9, 0);
            break;
        default:
            break;
        }
    }

    /**
     * Sets index 0 of the same flags array whose index 1 controls highlighting in paint2.
     */
    public static final void setDirty(Object[] root) {
        ((boolean[]) root[10])[0] = true;
    }

    /**
     * Releases the sprites at root[1] through root[6] and both entries of root[7]. paint2 draws
     * with root[5], root[6] and root[7], so it should not run after this call.
     */
    public static final void disposeAll(Object[] root) {
        ((Sprite) root[1]).release();
        ((Sprite) root[2]).release();
        ((Sprite) root[3]).release();
        // The bound of 2 matches the two segment sprites that drawSegment chooses between with
        // segIdx.
        for (int i = 0; i < 2; i++) {
            ((Sprite[]) root[7])[i].release();
        }
        ((Sprite) root[4]).release();
        ((Sprite) root[5]).release();
        ((Sprite) root[6]).release();
    }

}
