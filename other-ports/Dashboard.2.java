/*
 * Moves a grid puzzle game through numbered phases. runPhase stores the phase and then applies
 * that phase's work to one shared Object array, whose slots hold int arrays, sprites, a move queue
 * and a GameUtil context. The int array in slot 10 carries the phase, the score, the grid width
 * and height, streak counters and difficulty values, and later phases read these back. Setup
 * phases reset the grid and the timer. Outcome phases compare the position in slot 2 with the
 * target in slot 3 to reward or penalise, and generation phases build a new path or blocked cell.
 * Each phase ends with a refresh of the context and a call to handleFrame; phase 13 does both
 * itself and then returns.
 */
import java.util.Vector;

public final class Dashboard {
  Sprite display;
  int anchor;

  /**
   * Switch to the given phase and apply its level setup or the outcome of the last move.
   */
  public static final void runPhase(Object[] state, int phase) {
    ((int[])state[10])[0] = phase;
    // The switch reads back the value just stored, so slot 10 index 0 is the single record of the
    // current phase that the other methods see.
    switch (((int[])state[10])[0]) {
      case 0:
      // Phase 0 starts a 60 second round on a 4 by 4 grid, where index 3 is the width and index 4
      // the height; the -1 coordinates in slot 2 mean there is no position yet.
      GameUtil.setTimeLimit((Object[])state[29], 60000);
      GameUtil.setupLevel((Object[])state[29], 16, GameUtil.toIndex(99), GameUtil.toIndex(129));
      ((int[])state[10])[2] = 0;
      ((int[])state[10])[3] = 4;
      ((int[])state[10])[4] = 4;
      ((int[])state[10])[5] = 5;
      ((int[])state[10])[6] = 3;
      ((int[])state[2])[1] = -1;
      ((int[])state[2])[2] = -1;
      ((int[])state[10])[9] = 0;
      ((int[])state[10])[10] = 0;
      ((int[])state[10])[8] = 0;
      ((int[])state[10])[12] = 0;
      ((int[])state[10])[11] = 0;
      ((Sprite)state[21]).setCount(((Sprite)state[21]).getCount() - 1);
      ((Sprite)state[21]).setDelay(10000);
      break;
      case 1:
      ((Sprite)state[13]).setCount(0);
      ((Sprite)state[14]).setCount(0);
      // A success counts only when both coordinates of slot 2 equal those of slot 3; a miss leaves
      // every streak counter as it was and goes straight to building the next path.
      if (((int[])state[2])[1] == ((int[])state[3])[1] && ((int[])state[2])[2] == ((int[])state[3])[2]) {
        ((int[])state[10])[9]++;
        if (((int[])state[10])[9] >= 2 && ((int[])state[10])[5] < 6) {
          ((int[])state[10])[9] = 0;
          ((int[])state[10])[5]++;
        }
        ((int[])state[10])[10]++;
        if (((int[])state[10])[10] >= 2 && ((int[])state[10])[6] < 5) {
          ((int[])state[10])[10] = 0;
          ((int[])state[10])[6]++;
        }
        // every second success grows the grid, rows first
        ((int[])state[10])[11]++;
        // Growth from 4 by 4: height 4 is not below width 4, so the width becomes 5; the next
        // growth raises the height to 5; after that both caps of 5 hold and the grid stays 5 by 5.
        if (((int[])state[10])[11] >= 2) {
          ((int[])state[10])[11] = 0;
          if (((int[])state[10])[4] < ((int[])state[10])[3] && ((int[])state[10])[4] < 5) {
            ((int[])state[10])[4]++;
          } else if (((int[])state[10])[3] < 5) {
            ((int[])state[10])[3]++;
          }
        }
      }
      // buildPath runs after a hit and after a miss, using the width and height settled above.
      buildPath(state);
      break;
      case 3:
      // Phase 3 copies slot 2 into slot 4 element by element over slot 4's length, so slot 2 must
      // be at least as long as slot 4.
      for (int i = 0; i < ((int[])state[4]).length; i++) {
        ((int[])state[4])[i] = ((int[])state[2])[i];
      }
      ((int[])state[10])[1] = 1;
      ((int[])state[10])[7] = 1;
      ((boolean[])state[9])[1] = false;
      break;
      case 4:
      ((Sprite)state[17]).setCount(0);
      ((Sprite)state[18]).setCount(0);
      ((Sprite)state[19]).setCount(0);
      ((Sprite)state[15]).setCount(0);
      // Phase 4 rewards a hit with 5 points and 5 extra seconds; the break at the end of this
      // branch skips the 5 second penalty that follows for a miss.
      if (((int[])state[2])[1] == ((int[])state[3])[1] && ((int[])state[2])[2] == ((int[])state[3])[2]) {
        ((int[])state[10])[2] += 5;
        GameUtil.addTime((Object[])state[29], 5000);
        ((int[])state[10])[12]++;
        // Every second hit adds one blocked cell until five exist. Slot 5 stores them as
        // column,row pairs, so pair i sits at indexes 2i and 2i+1, and the new pair is written
        // after the last one before the count at index 8 grows.
        if (((int[])state[10])[12] >= 2 && ((int[])state[10])[8] < 5) {
          ((int[])state[10])[12] = 0;
          int retry = 1;
          int col = 0;
          int row = 0;
          // pick a new blocked cell that keeps every free cell reachable from the target
          search: while (retry != 0) {
            retry = 0;
            col = GameUtil.randomInt(((int[])state[10])[3]);
            row = GameUtil.randomInt(((int[])state[10])[4]);
            // A candidate on the current position or on the target is rejected before any grid
            // work.
            if (col == ((int[])state[2])[1] && row == ((int[])state[2])[2]
                || col == ((int[])state[3])[1] && row == ((int[])state[3])[2]) {
              retry = 1;
            }
            if (retry == 0) {
              // Slot 6 is rebuilt on every attempt: 1 marks a free cell, 0 a blocked or visited
              // cell, and 2 a cell waiting to spread.
              for (int i = 0; i < ((int[])state[6]).length; i++) {
                ((int[])state[6])[i] = 1;
              }
              for (int i = 0; i < ((int[])state[10])[8]; i++) {
                // A candidate that matches an existing blocked cell is rejected. The early break
                // leaves slot 6 only partly filled, but that attempt is discarded anyway.
                if (col == ((int[])state[5])[i << 1] && row == ((int[])state[5])[(i << 1) + 1]) {
                  retry = 1;
                  break;
                }
                ((int[])state[6])[((int[])state[5])[(i << 1) + 1] * ((int[])state[10])[3]
                    + ((int[])state[5])[i << 1]] = 0;
              }
            }
            if (retry == 0) {
              ((int[])state[6])[row * ((int[])state[10])[3] + col] = 0;
              ((int[])state[6])[((int[])state[3])[2] * ((int[])state[10])[3] + ((int[])state[3])[1]] = 2;
              // Flood fill from the target: each pass turns every 2 into 0 and marks its free
              // orthogonal neighbours 2, and passes repeat until one changes nothing. A cell
              // marked later in the same row-major pass also spreads in that pass.
              int spread = 1;
              while (spread != 0) {
                spread = 0;
                for (int y = 0; y < ((int[])state[10])[4]; y++) {
                  for (int x = 0; x < ((int[])state[10])[3]; x++) {
                    if (((int[])state[6])[y * ((int[])state[10])[3] + x] == 2) {
                      ((int[])state[6])[y * ((int[])state[10])[3] + x] = 0;
                      if (y - 1 >= 0
                          && ((int[])state[6])[(y - 1) * ((int[])state[10])[3] + x] == 1) {
                        ((int[])state[6])[(y - 1) * ((int[])state[10])[3] + x] = 2;
                        spread = 1;
                      }
                      if (y + 1 < ((int[])state[10])[4]
                          && ((int[])state[6])[(y + 1) * ((int[])state[10])[3] + x] == 1) {
                        ((int[])state[6])[(y + 1) * ((int[])state[10])[3] + x] = 2;
                        spread = 1;
                      }
                      if (x - 1 >= 0
                          && ((int[])state[6])[y * ((int[])state[10])[3] + (x - 1)] == 1) {
                        ((int[])state[6])[y * ((int[])state[10])[3] + (x - 1)] = 2;
                        spread = 1;
                      }
                      if (x + 1 < ((int[])state[10])[3]
                          && ((int[])state[6])[y * ((int[])state[10])[3] + (x + 1)] == 1) {
                        ((int[])state[6])[y * ((int[])state[10])[3] + (x + 1)] = 2;
                        spread = 1;
                      }
                    }
                  }
                }
              }
              // Any 1 left over is a free cell the fill could not reach, so the candidate would
              // wall off part of the grid and the search draws again.
              for (int y = 0; y < ((int[])state[10])[4]; y++) {
                for (int x = 0; x < ((int[])state[10])[3]; x++) {
                  if (((int[])state[6])[y * ((int[])state[10])[3] + x] == 1) {
                    retry = 1;
                    continue search;
                  }
                }
              }
            }
          }
          ((int[])state[5])[((int[])state[10])[8] << 1] = col;
          ((int[])state[5])[(((int[])state[10])[8] << 1) + 1] = row;
          ((int[])state[10])[8]++;
          ((Sprite)state[21]).setCount(0);
        }
        break;
      }
      // Reached only on a miss, since a hit breaks out of the switch above.
      GameUtil.subtractTime((Object[])state[29], 5000);
      break;
      case 5:
      // Phases 5, 11 and 16 each end a round by passing the score at index 2 to showResult.
      GameUtil.showResult((Object[])state[29], ((int[])state[10])[2]);
      break;
      case 7:
      // Phase 7 starts a 30 second round on a 5 by 5 grid; index 13 is the reset value that phase
      // 8 copies into index 14.
      GameUtil.setTimeLimit((Object[])state[29], 30000);
      GameUtil.setupLevel((Object[])state[29], 3, GameUtil.toIndex(100), GameUtil.toIndex(129));
      ((int[])state[10])[2] = 0;
      ((int[])state[10])[3] = 5;
      ((int[])state[10])[4] = 5;
      ((int[])state[10])[6] = 2;
      ((int[])state[10])[10] = 0;
      ((int[])state[2])[1] = -1;
      ((int[])state[2])[2] = -1;
      ((int[])state[10])[8] = 0;
      ((int[])state[10])[13] = 5000;
      break;
      case 8:
      {
        ((int[])state[10])[14] = ((int[])state[10])[13];
        buildPath(state);
        break;
      }
      case 9:
      {
        // Phase 9 copies slot 2 into slots 4 and 7 over slot 2's length, then applies the oldest
        // queued move to the copy in slot 4. The Vector in slot 12 must hold at least one move,
        // since elementAt(0) throws on an empty Vector.
        for (int i = 0; i < ((int[])state[2]).length; i++) {
          ((int[])state[4])[i] = ((int[])state[2])[i];
          ((int[])state[7])[i] = ((int[])state[2])[i];
        }
        // replay the oldest queued move
        tryMove(state, ((Integer)((Vector)state[12]).elementAt(0)).intValue(), (int[])state[4], true);
        ((Vector)state[12]).removeElementAt(0);
        // Setting slot 6 to all zeros removes any marks left by the previous move.
        for (int i = 0; i < ((int[])state[6]).length; i++) {
          ((int[])state[6])[i] = 0;
        }
        ((int[])state[10])[1] = 0;
        ((boolean[])state[9])[2] = false;
        break;
      }
      // Phase 10 moves the position onto the target, so a later comparison of slot 2 with slot 3
      // finds a match.
      case 10:
      ((Sprite)state[17]).setCount(0);
      ((Sprite)state[18]).setCount(0);
      ((int[])state[2])[1] = ((int[])state[3])[1];
      ((int[])state[2])[2] = ((int[])state[3])[2];
      break;
      case 11:
      GameUtil.showResult((Object[])state[29], ((int[])state[10])[2]);
      break;
      case 12:
      // Phase 12 starts a 30 second round on a grid 3 wide and 5 high, with the difficulty values
      // at indexes 17, 19 and 21 at their starting levels and their counters at zero.
      GameUtil.setTimeLimit((Object[])state[29], 30000);
      GameUtil.setupLevel((Object[])state[29], 8, GameUtil.toIndex(104), GameUtil.toIndex(129));
      ((int[])state[10])[2] = 0;
      ((int[])state[10])[3] = 3;
      ((int[])state[10])[4] = 5;
      ((int[])state[10])[13] = 5000;
      ((int[])state[10])[17] = 2;
      ((int[])state[10])[19] = 6;
      ((int[])state[10])[21] = 5;
      ((int[])state[10])[11] = 0;
      ((int[])state[10])[18] = 0;
      ((int[])state[10])[20] = 0;
      ((int[])state[10])[22] = 0;
      break;
      case 13:
      {
        // reaching the last row raises the difficulty
        if (((int[])state[7])[2] == ((int[])state[10])[4] - 1) {
          ((int[])state[10])[11]++;
          // Every third arrival grows the grid. From 3 by 5, height 5 is not below the width, so
          // the width goes to 4, 5 and then 6; after that the height rises to 6, and both
          // conditions then fail.
          if (((int[])state[10])[11] >= 3) {
            ((int[])state[10])[11] = 0;
            if (((int[])state[10])[4] < ((int[])state[10])[3] && ((int[])state[10])[4] < 8) {
              ((int[])state[10])[4]++;
            } else if (((int[])state[10])[3] < 6) {
              ((int[])state[10])[3]++;
            }
          }
          // Index 13 drops by 200 per arrival while it is above 1000, so from 5000 it reaches 1000
          // after 20 arrivals and stays there.
          if (((int[])state[10])[13] > 1000) {
            ((int[])state[10])[13] -= 200;
          }
          ((int[])state[10])[18]++;
          // Every third arrival raises index 17 up to at most 6 and index 19 up to at most 9, and
          // every fourth arrival lowers index 21 toward 1.
          if (((int[])state[10])[18] >= 3 && ((int[])state[10])[17] < 6) {
            ((int[])state[10])[18] = 0;
            ((int[])state[10])[17]++;
          }
          ((int[])state[10])[20]++;
          if (((int[])state[10])[20] >= 3 && ((int[])state[10])[19] < 9) {
            ((int[])state[10])[20] = 0;
            ((int[])state[10])[19]++;
          }
          ((int[])state[10])[22]++;
          if (((int[])state[10])[22] >= 4 && ((int[])state[10])[21] > 1) {
            ((int[])state[10])[22] = 0;
            ((int[])state[10])[21]--;
          }
        }
        ((int[])state[10])[14] = ((int[])state[10])[13];
        // random walk from the top row until the last row is reached, retrying on failure
        while (true) {
          // Each attempt restarts with a cleared slot 8, a random column in the top row and zeroed
          // counters; the start cell itself is not marked.
          int steps = 0;
          int placed = 0;
          int col = GameUtil.randomInt(((int[])state[10])[3]);
          int row = 0;
          for (int i = 0; i < ((int[])state[8]).length; i++) {
            ((int[])state[8])[i] = 0;
          }
          while (true) {
            int failed;
            if (row != ((int[])state[10])[4] - 1) {
              // The shift binds after the multiply, so the limit is half the cell count rounded
              // down, for example 7 on a 3 by 5 grid. Going past 100 steps or past that many
              // placed cells fails the attempt, and the outer loop starts a fresh walk.
              if (steps <= 100 && placed <= ((int[])state[10])[3] * ((int[])state[10])[4] >> 1) {
                int dir = GameUtil.randomInt(4);
                int nextCol = col;
                int nextRow = row;
                // Direction 0 moves up, 1 right, 2 down and 3 left. A move off the grid or onto a
                // walked cell is dropped but still counts as a step.
                switch (dir) {
                  case 0:
                  nextRow--;
                  break;
                  case 1:
                  nextCol++;
                  break;
                  case 2:
                  nextRow++;
                  break;
                  case 3:
                  nextCol--;
                  break;
                  default:
                  break;
                }
                if (nextCol >= 0 && nextCol < ((int[])state[10])[3] && nextRow >= 0 && nextRow < ((int[])state[10])[4]
                    && ((int[])state[8])[nextRow * ((int[])state[10])[3] + nextCol] == 0) {
                  ((int[])state[8])[nextRow * ((int[])state[10])[3] + nextCol] = 1;
                  col = nextCol;
                  row = nextRow;
                  placed++;
                }
                steps++;
                continue;
              }
              failed = 1;
            } else {
              for (int y = 0; y < ((int[])state[10])[4]; y++) {
                for (int x = 0; x < ((int[])state[10])[3]; x++) {
                  // The top and bottom rows become -1. In the rows between, walked cells draw from
                  // randomInt of index 17, and the other cells add index 17 to a draw over the gap
                  // up to index 19.
                  if (y != 0 && y != ((int[])state[10])[4] - 1) {
                    if (((int[])state[8])[y * ((int[])state[10])[3] + x] == 1) {
                      ((int[])state[8])[y * ((int[])state[10])[3] + x] = GameUtil.randomInt(((int[])state[10])[17]);
                    } else {
                      ((int[])state[8])[y * ((int[])state[10])[3] + x] = ((int[])state[10])[17]
                          + GameUtil.randomInt(((int[])state[10])[19] - ((int[])state[10])[17]);
                    }
                  } else {
                    ((int[])state[8])[y * ((int[])state[10])[3] + x] = -1;
                  }
                }
              }
              // Slot 30 records which frame of which sprite set is already in use, indexed by set
              // and then frame, and it is cleared before each fill.
              for (int y = 0; y < ((int[][])state[30]).length; y++) {
                for (int x = 0; x < ((int[][])state[30])[y].length; x++) {
                  ((int[][])state[30])[y][x] = 0;
                }
              }
              // pick distinct sprite frames for the tiles
              int start = GameUtil.randomInt(((Sprite[])state[28]).length);
              int offset = 0;
              // Each of the index-19 slots gets its own set and frame pair. The set cycles through
              // index-21 consecutive sets from a random start, wrapping over the array length. A
              // taken pair redraws without advancing the offset, so those sets together must have
              // enough free frames for the loop to end.
              for (int slot = 0; slot < ((int[])state[10])[19]; slot++) {
                int taken = 1;
                while (taken != 0) {
                  taken = 0;
                  int set = (start + offset) % ((Sprite[])state[28]).length;
                  int frame = GameUtil.randomInt(((Sprite[])state[28])[set].getCount());
                  if (((int[][])state[30])[set][frame] == 1) {
                    taken = 1;
                    continue;
                  }
                  ((Sprite[])state[27])[slot] = ((Sprite[])state[28])[set].copy();
                  ((Sprite[])state[27])[slot].setCount(frame);
                  ((int[][])state[30])[set][frame] = 1;
                  offset++;
                  offset %= ((int[])state[10])[21];
                }
              }
              failed = 0;
            }
            // On success the walker starts in the middle column of the top row, for example column
            // 2 on a 5 wide grid, with its first element set to 2.
            if (failed == 0) {
              ((int[])state[7])[0] = 2;
              ((int[])state[7])[1] = ((int[])state[10])[3] >> 1;
              ((int[])state[7])[2] = 0;
              // Phase 13 refreshes and handles the frame here and then returns, so the shared
              // refresh at the end of runPhase does not run a second time for it.
              GameUtil.refresh((Object[])state[29]);
              handleFrame(state);
              return;
            }
            break;
          }
        }
      }
      // Phase 14 only clears index 1.
      case 14:
      ((int[])state[10])[1] = 0;
      break;
      case 15:
      ((Sprite)state[17]).setCount(0);
      ((Sprite)state[19]).setCount(0);
      ((Sprite)state[21]).setCount(0);
      break;
      case 16:
      GameUtil.showResult((Object[])state[29], ((int[])state[10])[2]);
      break;
      default:
      break;
    }
    // Every other phase, including the empty default, ends with one refresh followed by
    // handleFrame.
    GameUtil.refresh((Object[])state[29]);
    handleFrame(state);
  }
}
