/*
 * Runs one memory round as a state machine driven by setMode. Mode 0 resets counters and score.
 * Mode 1 picks distinct gauge frames for the shown slots and places them apart from each other
 * with relocate. Mode 2 builds a menu in which exactly one choice matches a shown frame. Mode 3
 * scores the menu focus against that choice. Modes must run in order, because mode 2 reads slots
 * and count from mode 1 and mode 3 reads hole from mode 2. Every mode change ends with
 * Engine.refresh and advance.
 */
import java.util.Vector;

public final class Dashboard {
   /**
    * Stored by reference from the constructor and passed to every Engine call that takes a state
    * argument.
    */
   Object[] state;
   int mode;
   public int score;
   boolean dirty;
   Sprite gaugeSprites;
   Sprite next;
   Sprite pieceSprite;
   Sprite display;
   int count;
   int round;
   int level;
   int phase;
   /**
    * Frame indices of the shown sprites; only the first count entries are used, so count may not
    * exceed 16.
    */
   int[] slots = new int[16];
   /**
    * Frame indices offered in the menu; the first level entries are filled, and the array length
    * matches the five menu items cleared in mode 2.
    */
   private int[] chosen = new int[5];
   int anchor;
   /**
    * Per-slot x and y offsets written by relocate and read back in its overlap checks.
    */
   int[][] offsets = new int[16][2];
   Display menu;
   /**
    * Menu index whose frame was copied from a shown slot, so it is the correct answer in mode 3.
    */
   int hole;
   int delay;
   int pending;
   /**
    * Space kept clear above Engine.bottom when relocate checks that a sprite fits.
    */
   int gap;
   private static int maxAngle = 2896;
   private static int amplitude = 25736;
   private static int[] gearRatios = new int[]{1, 2, 3, 4, 6, 8, 10, 13, 16, 20, 25, 30};
   private static int[] gearGroups = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
   private static short[] checksumTable;
   private static int[] checks;
   private static int counter;
   private static int[] kicks = new int[]{5, 5, 0, -1, -2, -1, 0, -1, 1, 1, 1, -1, -2, 1, 14, 1, -2, -1, 1, 1, 1, -1, 0, -1, -2, -1, 0};
   private static int[][] shapes = new int[][]{{3, 3, -1, -2, -1, -2, 1, -2, -1, -2, -1}, {3, 4, -1, -2, -1, 0, 1, 0, 0, 1, 0, -1, -2, -1}, {4, 3, -1, 0, 0, -1, -2, 1, 1, -2, -1, 0, 0, -1}, {4, 4, -1, 0, 0, 0, -2, 1, 1, 0, -1, 0, 1, 0, -1, -1, -2, -1}, {4, 4, -1, -1, -2, -1, -1, 0, 1, 0, -2, 1, 1, 0, -1, 0, 0, 0}, {4, 4, -1, -2, -1, -1, 0, 1, 0, -1, 0, 1, 1, -2, 0, 0, 0, -1}, {4, 4, 0, 0, 0, -1, 0, 1, 1, -2, 0, 1, 0, -1, -1, -2, -1, -1}};

   public Dashboard(Object[] state) {
      this.state = state;
   }

   public final void setMode(int mode) {
      this.mode = mode;
      switch(this.mode) {
      case 0:
         Engine.showText(this.state, 7, Engine.str(108), Engine.str(129));
         // Round defaults: three sprites shown, three menu choices, and pending is later set from
         // this delay of 8000.
         Engine.setDeadline(this.state, 60000);
         this.count = 3;
         this.round = 0;
         this.level = 3;
         this.phase = 0;
         this.delay = 8000;
         this.score = 0;
         break;
      case 1:
         // pick distinct frames for every slot
         for(int slot = 0; slot < this.count; ++slot) {
            int candidate = 0;
            boolean retry = true;

            // Rejection sampling: draws again until the frame differs from all earlier slots, so
            // this only ends if gaugeSprites has at least count frames.
            while(retry) {
               candidate = Engine.nextRandom(this.gaugeSprites.count());
               retry = false;

               for(int other = 0; other < slot; ++other) {
                  if (this.slots[other] == candidate) {
                     retry = true;
                     break;
                  }
               }
            }

            this.slots[slot] = candidate;
         }

         this.relocate();
         this.pending = this.delay;
         break;
      case 2:
         this.relocate();
         // The shown slot whose frame becomes the right answer.
         this.anchor = Engine.nextRandom(this.count);

         // choices must differ from the shown frames and from each other
         for(int choice = 0; choice < this.level; ++choice) {
            boolean retry = true;

            // A candidate must avoid all count shown frames and all earlier choices, so it needs
            // count + level distinct frames, for example 3 + 3 = 6.
            while(retry) {
               int candidate = Engine.nextRandom(this.gaugeSprites.count());
               retry = false;

               for(int slot = 0; slot < this.count; ++slot) {
                  if (this.slots[slot] == candidate) {
                     retry = true;
                     break;
                  }
               }

               if (!retry) {
                  for(int other = 0; other < choice; ++other) {
                     if (this.chosen[other] == candidate) {
                        retry = true;
                        break;
                     }
                  }

                  if (!retry) {
                     this.chosen[choice] = candidate;
                  }
               }
            }
         }

         // one of the choices is replaced by a frame that was shown
         this.hole = Engine.nextRandom(this.level);
         // All other choices differ from every shown frame, so after this overwrite exactly one
         // menu item matches.
         this.chosen[this.hole] = this.slots[this.anchor];

         // Clears all five items, so a lower level leaves no stale entries from an earlier round.
         for(int item = 0; item < 5; ++item) {
            this.menu.clear(item);
         }

         for(int item = 0; item < this.level; ++item) {
            Sprite sprite = this.gaugeSprites.create();
            sprite.select(this.chosen[item]);
            this.menu.setItem(item, 0, null, sprite, -1);
         }

         this.menu.setLayout(0, 0, Engine.width(), Engine.defaultStyle());
         this.menu.show(0);
         break;
      case 3:
         // A correct pick adds 5 points and extends the timer by 5000; a wrong pick reduces the
         // timer by the same amount.
         if (this.menu.focus == this.hole) {
            this.score += 5;
            Engine.extendTimer(this.state, 5000);
            this.display.select(0);
            break;
         }
         Engine.reduceTimer(this.state, 5000);
         this.pieceSprite.select(0);
         break;
      case 4:
         Engine.drawScore(this.state, this.score);
         break;
      default:
         break;
      }

      Engine.refresh(this.state);
      this.advance();
   }

   /**
    * Gives each slot random offsets until its box fits on screen and clears the others, with 100
    * tries per slot. A slot that runs out of tries keeps its last offsets and marks the pass as
    * failed. After three failed passes, count drops by one and the passes start over. The loop
    * ends on the first pass that places every slot, or when count reaches 0.
    */
   private void relocate() {
      boolean placed = false;
      int attempts = 0;

      while(!placed) {
         placed = true;
         int index = 0;

         while(index < this.count) {
            int tries = 100;
            this.gaugeSprites.select(this.slots[index]);
            int[] frame = this.gaugeSprites.frameBox(0);
            if (frame == null) {
               frame = new int[5];
               SpriteFrames.setFields(frame, -this.gaugeSprites.getLeft(), -this.gaugeSprites.getTop(), this.gaugeSprites.getWidth(), this.gaugeSprites.getHeight(), 0);
            }

            while(true) {
               // Keeps the box's left edge in range; for a width of 240 and a box 40 wide, the
               // edge falls from 0 to 199.
               this.offsets[index][0] = -frame[0] + Engine.nextRandom(Engine.width() - frame[2]);
               this.offsets[index][1] = Engine.top(this.state) - frame[1] + Engine.nextRandom(Engine.bottom(this.state) - Engine.top(this.state) - frame[3]);
               // Out of tries: the pass fails, but index still advances with the last offsets
               // kept.
               if (--tries < 0) {
                  placed = false;
               } else {
                  this.gaugeSprites.select(this.slots[index]);
                  int[] box;
                  if ((box = this.gaugeSprites.frameBox(0)) == null) {
                     int[] fallback = new int[5];
                     SpriteFrames.setFields(fallback, -this.gaugeSprites.getLeft(), -this.gaugeSprites.getTop(), this.gaugeSprites.getWidth(), this.gaugeSprites.getHeight(), 0);
                     box = fallback;
                  }

                  // blocked when off screen or overlapping another placed sprite
                  boolean blocked;
                  check: {
                     // Needs 2 px of margin on each side and the gap above the bottom.
                     if (this.offsets[index][0] + box[0] - 2 >= 0 && this.offsets[index][0] + box[0] + box[2] + 2 <= Engine.width() && this.offsets[index][1] + box[1] >= Engine.top(this.state) && this.offsets[index][1] + box[1] + box[3] <= Engine.bottom(this.state) - this.gap) {
                        for(int other = 0; other < this.count; ++other) {
                           if (other != index) {
                              this.gaugeSprites.select(this.slots[other]);
                              int[] otherBox;
                              if ((otherBox = this.gaugeSprites.frameBox(0)) == null) {
                                 int[] fallback = new int[5];
                                 SpriteFrames.setFields(fallback, -this.gaugeSprites.getLeft(), -this.gaugeSprites.getTop(), this.gaugeSprites.getWidth(), this.gaugeSprites.getHeight(), 0);
                                 otherBox = fallback;
                              }

                              // Padded overlap test: each box is widened by 2 on one side and 4 on
                              // the other, so boxes less than 6 px apart count as blocked. It
                              // compares against every other slot's current offsets, including
                              // slots not yet repositioned in this pass.
                              if (this.offsets[index][0] + box[0] + box[2] + 4 > this.offsets[other][0] + otherBox[0] - 2 && this.offsets[index][0] + box[0] - 2 < this.offsets[other][0] + otherBox[0] + otherBox[2] + 4 && this.offsets[index][1] + box[1] + box[3] + 4 > this.offsets[other][1] + otherBox[1] - 2 && this.offsets[index][1] + box[1] - 2 < this.offsets[other][1] + otherBox[1] + otherBox[3] + 4) {
                                 blocked = true;
                                 break check;
                              }
                           }
                        }

                        blocked = false;
                     } else {
                        blocked = true;
                     }
                  }

                  if (blocked) {
                     continue;
                  }
               }

               ++index;
               break;
            }
         }

         ++attempts;
         // Dropping one sprite after three failed passes makes the remaining sprites easier to
         // fit.
         if (!placed && attempts >= 3) {
            attempts = 0;
            --this.count;
         }
      }

   }

   /**
    * Commits, then acts by mode. Mode 1 falls through, so it fires trigger 1 and then trigger 9.
    * Mode 3 fires only trigger 9. Mode 2 activates the menu instead.
    */
   public final void advance() {
      Engine.commit();
      switch(this.mode) {
      case 1:
         Engine.trigger(1, 0);
      case 3:
         Engine.trigger(9, 0);
         break;
      case 2:
         this.menu.setActive(true);
         return;
      default:
         break;
      }

   }

   /**
    * Fills fixed indices of the caller's array with fresh arrays of set sizes, so slots needs a
    * length of at least 30. Indices not listed here are left as they were.
    */
   public static void initArrays(Object[] slots, Object[] shared) {
      slots[9] = new boolean[4];
      slots[10] = new int[23];
      slots[0] = new int[6];
      slots[1] = new int[6];
      slots[2] = new int[3];
      slots[3] = new int[3];
      slots[4] = new int[3];
      slots[12] = new Vector();
      slots[5] = new int[10];
      slots[6] = new int[25];
      slots[7] = new int[3];
      slots[8] = new int[48];
      slots[27] = new Sprite[9];
      // The shared array is stored as given, not copied.
      slots[29] = shared;
   }
}
