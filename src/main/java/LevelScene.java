/*
 * Runs a pouring puzzle one round after another. There are seven containers in three tiers: the
 * four top ones drain in pairs into two middle ones, both middle ones drain into the bottom one,
 * and a round is won when the bottom one holds exactly the goal amount. setState(1) builds a
 * random round from the progress count and Difficulty.spawnTable and lays out the scene.
 * update(elapsed) then advances the canvas timer, scrolling, key handling and pouring each tick,
 * and paint draws every container whose capacity is above zero, shifted by the scroll offsets.
 * loadSprites must run before setState(1) or paint, because the layout divides by the block width
 * it reads. The state field goes from 0 to 1, then to 3, which the next update turns back into 1,
 * and to 4 once the canvas timer reports 3.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScene {
   /**
    * Host canvas supplying the timer, key state, dialogs, time changes and score submission.
    */
   private GameCanvas2 canvas;
   /**
    * Drawn vertical scroll offset, added to every y in the draw helpers; it steps toward targetY.
    */
   private int curY;
   /**
    * Horizontal scroll destination, written by updatePosition; the drawn horizontal offset is
    * targetX, so the naming is the reverse of the vertical pair.
    */
   private int curX;
   /**
    * Drawn horizontal offset added to every x in the draw helpers; it steps toward curX.
    */
   private int targetX;
   private int targetY;
   /**
    * setState gives meaning to 0 (intro), 1 (playing), 3 (round result) and 4 (game over).
    */
   private int state;
   /**
    * Rises by 7 per won round, resets in state 0 and is submitted as the score in state 4.
    */
   public int coins;
   /**
    * Set by requestStart and consumed at the top of the next update.
    */
   private boolean pendingStart;
   /**
    * Width of the first block sheet, used as the column width; setState(1) divides by it, so
    * loadSprites must have set it to a nonzero value first.
    */
   private int unitSize;
   private int itemHeight;
   /**
    * Pixels per second for both scroll axes.
    */
   private int scrollSpeed;
   /**
    * Amount in thousandths that the bottom container must reach; setState(1) sets it to goalUnits
    * * 1000.
    */
   private int goal = 11000;
   /**
    * Milliseconds since the current pour began; it drives the star animation and returns to 0 when
    * the source empties or a round starts.
    */
   private int holdTime = 0;
   /**
    * Index into stages of the container the view follows; 6 is the bottom one.
    */
   private int selected = 0;
   /**
    * Stays true from a fire press until the selected container is empty; while it is true the
    * selection is locked and the win and loss checks are skipped.
    */
   private boolean holding = false;
   /**
    * Set when the bottom container reaches the goal; setState(3) reads it to choose between reward
    * and penalty.
    */
   private boolean won = false;
   /**
    * Vertical distance from the bottom container's anchor up to the middle tier; leftSpan and
    * rightSpan give the distance from each middle container up to its top pair.
    */
   private int baseY = 50;
   private int leftSpan = 50;
   private int rightSpan = 50;
   /**
    * Block columns that separate container anchors; setState(1) derives all six from the tower
    * interior widths.
    */
   private int outerLeftCount = 3;
   private int innerLeftCount = 1;
   private int midLeftCount = 3;
   private int innerRightCount = 2;
   private int outerRightCount = 2;
   private int midRightCount = 4;
   /**
    * One row per container, {amount, capacity, pouring flag}, with amounts in thousandths of a
    * whole unit. Rows 0 and 1 pour into 4, rows 2 and 3 into 5, and rows 4 and 5 into 6. Capacity
    * 0 means the container is absent, so it is neither drawn nor selectable. setState(1)
    * overwrites these starting values.
    */
   private int[][] stages = new int[][]{
      {1000, 1000, 0}, {2000, 2000, 0}, {3000, 3000, 0}, {4000, 4000, 0}, {3000, 5000, 0}, {4000, 7000, 0}, {10000, 15000, 0}
   };
   /**
    * Rounds won since state 0; it picks the difficulty row in setState(1).
    */
   private int progress;

   public LevelScene(GameCanvas2 canvas) {
      this.canvas = canvas;
   }

   private SpriteAnimation towerSprite;
   private SpriteAnimation backSprite;
   private SpriteAnimation chipSprite;
   private SpriteAnimation[] blockSprites;
   private SpriteAnimation digitSprite;
   private SpriteAnimation starSprite;
   private SpriteAnimation hudSprite;

   /**
    * Builds the eight sprites from ImageCache ids and takes the layout units from the first block
    * sheet; for example, a block 16 pixels high gives a scroll speed of 320 pixels per second.
    */
   public final void loadSprites() {
      this.towerSprite = new SpriteAnimation(ImageCache.createSprite(589888, false), false);
      this.backSprite = new SpriteAnimation(ImageCache.createSprite(786488, false), false);
      this.chipSprite = new SpriteAnimation(ImageCache.createSprite(589881, false), false);
      this.blockSprites = new SpriteAnimation[2];
      this.blockSprites[0] = new SpriteAnimation(ImageCache.createSprite(589857, false), false);
      this.blockSprites[1] = new SpriteAnimation(ImageCache.createSprite(524328, false), false);
      this.digitSprite = new SpriteAnimation(ImageCache.createSprite(786466, false), false);
      this.starSprite = new SpriteAnimation(ImageCache.createSprite(524321, false), false);
      this.hudSprite = new SpriteAnimation(ImageCache.createSprite(655418, true), true);
      this.unitSize = this.blockSprites[0].getBoundsWidth();
      this.itemHeight = this.blockSprites[0].getBoundsHeight();
      this.scrollSpeed = this.itemHeight * 20;
   }

   /**
    * Sets the scroll destinations so that the selected container's anchor, as placed in paint,
    * lands at (screen centre, baseLine). For example, container 0 is drawn at width/2 -
    * unit*(midLeft + outerLeft), and adding curX = unit*(midLeft + outerLeft) once the scroll
    * settles puts it at width/2; baseY + leftSpan cancels its vertical offset in the same way.
    * Selection 6, or any other value, targets 0,0, where the bottom container already sits.
    */
   private void updatePosition() {
      if (this.selected == 0) {
         int sel = this.midLeftCount * this.unitSize + this.outerLeftCount * this.unitSize;
         int spacing = this.baseY + this.leftSpan;
         this.curX = sel;
         this.targetY = spacing;
      } else if (this.selected == 1) {
         int sel = this.midLeftCount * this.unitSize - this.innerLeftCount * this.unitSize;
         int spacing = this.baseY + this.leftSpan;
         this.curX = sel;
         this.targetY = spacing;
      } else if (this.selected == 2) {
         int sel = -this.midRightCount * this.unitSize + this.innerRightCount * this.unitSize;
         int spacing = this.baseY + this.rightSpan;
         this.curX = sel;
         this.targetY = spacing;
      } else if (this.selected == 3) {
         int sel = -this.midRightCount * this.unitSize - this.outerRightCount * this.unitSize;
         int spacing = this.baseY + this.rightSpan;
         this.curX = sel;
         this.targetY = spacing;
      } else if (this.selected == 4) {
         int sel = this.midLeftCount * this.unitSize;
         int spacing = this.baseY;
         this.curX = sel;
         this.targetY = spacing;
      } else if (this.selected == 5) {
         int sel = -this.midRightCount * this.unitSize;
         int spacing = this.baseY;
         this.curX = sel;
         this.targetY = spacing;
      } else {
         int sel = 0;
         int spacing = 0;
         this.curX = sel;
         this.targetY = spacing;
      }
   }

   /**
    * Runs one tick and returns 2 only when a start is requested in state 4, otherwise 0. In state
    * 1 the order is: timer, scroll, keys, then pour or win and loss checks.
    */
   public final int update(int elapsed) {
      // In states other than 0 and 4 a pending start is only cleared.
      if (this.pendingStart) {
         this.pendingStart = false;
         if (this.state == 0) {
            this.setState(1);
         } else if (this.state == 4) {
            return 2;
         }
      }

      if (this.state == 1) {
         int status = this.canvas.updateTimer(elapsed);
         // curY is the drawn vertical offset and steps toward targetY. On overshoot curY is set to
         // targetY, which ends the scroll.
         if (this.targetY != this.curY) {
            if (this.targetY < this.curY) {
               // Example: a speed of 320 and a 50 ms tick move the view 16 pixels.
               this.curY -= elapsed * this.scrollSpeed / 1000;
               if (this.targetY > this.curY) {
                  this.curY = this.targetY;
               }
            } else if (this.targetY > this.curY) {
               this.curY += elapsed * this.scrollSpeed / 1000;
               if (this.targetY < this.curY) {
                  this.curY = this.targetY;
               }
            }
         }

         if (this.curX != this.targetX) {
            if (this.curX < this.targetX) {
               // Horizontal scrolling runs the other way round from vertical: curX is the
               // destination set by updatePosition, and targetX is the drawn offset that steps
               // toward it. On overshoot targetX is set to curX, which ends the scroll.
               this.targetX -= elapsed * this.scrollSpeed / 1000;
               if (this.curX > this.targetX) {
                  this.targetX = this.curX;
               }
            } else if (this.curX > this.targetX) {
               this.targetX += elapsed * this.scrollSpeed / 1000;
               if (this.curX < this.targetX) {
                  this.targetX = this.curX;
               }
            }
         }

         // Timer status 3 ends the game; keys are read only for status 0 or 1, and any other
         // status leaves them uncleared for a later tick.
         if (status == 3) {
            this.setState(4);
         } else if (status == 0 || status == 1) {
            // A lastKey of 0 ends the round through state 3 with won still false, so the time
            // penalty applies.
            if (this.canvas.lastKey == 0) {
               this.setState(3);
            } else if ((this.canvas.keyState & 16) != 0) {
               this.holding = true;
            } else if ((this.canvas.keyState & 4) == 0 && (this.canvas.keyState & 8) == 0) {
               if ((this.canvas.keyState & 1) != 0) {
                  if (!this.holding) {
                     // Steps back with wrap from 0 to 6, and the loop below also skips containers
                     // whose capacity is 0.
                     --this.selected;
                     if (this.selected < 0) {
                        this.selected = 6;
                     }

                     while (this.stages[this.selected][1] == 0) {
                        --this.selected;
                        if (this.selected < 0) {
                           this.selected = 6;
                        }
                     }
                  }

                  // This runs even while pouring, when the selection has not changed, and simply
                  // restates the same destination.
                  this.updatePosition();
               } else if ((this.canvas.keyState & 2) != 0) {
                  if (!this.holding) {
                     // Steps forward with wrap from 6 to 0, again skipping absent containers.
                     ++this.selected;
                     if (this.selected > 6) {
                        this.selected = 0;
                     }

                     while (this.stages[this.selected][1] == 0) {
                        ++this.selected;
                        if (this.selected > 6) {
                           this.selected = 0;
                        }
                     }
                  }

                  this.updatePosition();
               }
            }

            // Input is consumed only when updateTimer reports 0 or 1.
            this.canvas.clearInput();
         }

         // Pours from the selected container into the one below it and animates the falling
         // stream.
         if (this.holding) {
            this.holdTime += elapsed;
            this.chipSprite.advance(elapsed);
            int transferred;
            // The rate is 15000 thousandths, or 15 whole units, per second. For example, a 40 ms
            // tick moves 600: a source holding 1500 keeps 900, while a source holding 600 or less
            // hands over all of it and the pour ends, because the test is strict.
            if (this.stages[this.selected][0] > elapsed * 15000 / 1000) {
               this.stages[this.selected][0] -= elapsed * 15000 / 1000;
               transferred = elapsed * 15000 / 1000;
               // The pouring flag makes drawStarIcon animate this container's star.
               this.stages[this.selected][2] = 1;
            } else {
               transferred = this.stages[this.selected][0];
               this.stages[this.selected][0] = 0;
               this.stages[this.selected][2] = 0;
               this.holding = false;
               this.holdTime = 0;
               this.chipSprite.setFrameIndex(0);
            }

            // poured amount flows into the container below, capped at its capacity
            switch(this.selected) {
            case 0:
               this.stages[4][0] += transferred;
               // Anything beyond the receiver's capacity is discarded, which lowers the total and
               // can trigger the loss check on a later tick.
               if (this.stages[4][0] > this.stages[4][1]) {
                  this.stages[4][0] = this.stages[4][1];
               }
               break;
            case 1:
               this.stages[4][0] += transferred;
               if (this.stages[4][0] > this.stages[4][1]) {
                  this.stages[4][0] = this.stages[4][1];
               }
               break;
            case 2:
               this.stages[5][0] += transferred;
               if (this.stages[5][0] > this.stages[5][1]) {
                  this.stages[5][0] = this.stages[5][1];
               }
               break;
            case 3:
               this.stages[5][0] += transferred;
               if (this.stages[5][0] > this.stages[5][1]) {
                  this.stages[5][0] = this.stages[5][1];
               }
               break;
            case 4:
               this.stages[6][0] += transferred;
               if (this.stages[6][0] > this.stages[6][1]) {
                  this.stages[6][0] = this.stages[6][1];
               }
               break;
            case 5:
               this.stages[6][0] += transferred;
               if (this.stages[6][0] > this.stages[6][1]) {
                  this.stages[6][0] = this.stages[6][1];
               }
            }
         } else {
            // Win and loss are judged only between pours.
            this.hudSprite.advance(elapsed);
            int total = 0;

            // Sums the amount left in every container.
            for(int idx = 0; idx < 7; ++idx) {
               total += this.stages[idx][0];
            }

            // The state == 1 guards matter because a setState call earlier in this same tick may
            // already have moved to 3 or 4. A total below the goal can never reach it, so the
            // round is lost.
            if (this.state == 1 && total < this.goal) {
               this.setState(3);
            }

            // Winning needs an exact match; a container that lands above the goal cannot win.
            if (this.state == 1 && this.stages[6][0] == this.goal) {
               this.won = true;
               this.setState(3);
            }
         }
      } else if (this.state == 3) {
         this.setState(1);
      }

      return 0;
   }

   /**
    * Draws a gradient over the play area, then the top containers, the middle ones, the bottom one
    * and the goal digits, all shifted by targetX and curY. baseLine sits at 5/8 of the play
    * height; for example, a height of 320 gives 160 + 40 = 200. For each container the order is
    * marker (when selected), pipe row, star, then tower.
    */
   public final void paint(Graphics graphics) {
      MenuList.fillGradient(graphics, 0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop(), 12314591, 15989992, 2);
      int width = AppCanvas.getScreenWidth();
      int height = AppCanvas.getSoftKeyTop();
      int baseLine = (height >> 1) + (height >> 3);
      // Container 0 sits outerLeftCount columns left of the middle-left anchor and leftSpan above
      // it.
      if (this.stages[0][1] > 0) {
         if (this.selected == 0) {
            this.drawHud(graphics, (width >> 1) - this.unitSize * this.midLeftCount - this.unitSize * this.outerLeftCount, baseLine - this.baseY - this.leftSpan);
         }

         boolean highlight = false;
         if (this.holding && this.selected == 0) {
            highlight = true;
         }

         // The pipe row sits one item height below the anchor: frame 7 at the container's column,
         // then frame 6 for each further column toward the middle. Highlighting switches to sheet
         // 1 while this container pours.
         this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount - this.unitSize * this.outerLeftCount, baseLine - this.baseY - this.leftSpan + this.itemHeight, 7, highlight);

         for(int col = 1; col < this.outerLeftCount; ++col) {
            this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount - this.unitSize * this.outerLeftCount + this.unitSize * col, baseLine - this.baseY - this.leftSpan + this.itemHeight, 6, highlight);
         }

         this.drawStarIcon(graphics, (width >> 1) - this.unitSize * this.midLeftCount - this.unitSize * this.outerLeftCount, baseLine - this.baseY - this.leftSpan, this.stages[0][2] != 0);
         this.drawTower(graphics, (width >> 1) - this.unitSize * this.midLeftCount - this.unitSize * this.outerLeftCount, baseLine - this.baseY - this.leftSpan, this.stages[0][1], this.stages[0][0], false);
      }

      // Container 1 sits innerLeftCount columns right of the middle-left anchor, and its extra
      // pipe columns run back toward that anchor.
      if (this.stages[1][1] > 0) {
         if (this.selected == 1) {
            this.drawHud(graphics, (width >> 1) - this.unitSize * this.midLeftCount + this.unitSize * this.innerLeftCount, baseLine - this.baseY - this.leftSpan);
         }

         boolean highlight = false;
         if (this.holding && this.selected == 1) {
            highlight = true;
         }

         this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount + this.unitSize * this.innerLeftCount, baseLine - this.baseY - this.leftSpan + this.itemHeight, 3, highlight);

         for(int col = 1; col < this.innerLeftCount; ++col) {
            this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount + this.unitSize * this.innerLeftCount - this.unitSize * col, baseLine - this.baseY - this.leftSpan + this.itemHeight, 6, highlight);
         }

         this.drawStarIcon(graphics, (width >> 1) - this.unitSize * this.midLeftCount + this.unitSize * this.innerLeftCount, baseLine - this.baseY - this.leftSpan, this.stages[1][2] != 0);
         this.drawTower(graphics, (width >> 1) - this.unitSize * this.midLeftCount + this.unitSize * this.innerLeftCount, baseLine - this.baseY - this.leftSpan, this.stages[1][1], this.stages[1][0], false);
      }

      // Container 2 sits innerRightCount columns left of the middle-right anchor.
      if (this.stages[2][1] > 0) {
         if (this.selected == 2) {
            this.drawHud(graphics, (width >> 1) + this.unitSize * this.midRightCount - this.unitSize * this.innerRightCount, baseLine - this.baseY - this.rightSpan);
         }

         boolean highlight = false;
         if (this.holding && this.selected == 2) {
            highlight = true;
         }

         this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount - this.unitSize * this.innerRightCount, baseLine - this.baseY - this.rightSpan + this.itemHeight, 7, highlight);

         for(int col = 1; col < this.innerRightCount; ++col) {
            this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount - this.unitSize * this.innerRightCount + this.unitSize * col, baseLine - this.baseY - this.rightSpan + this.itemHeight, 6, highlight);
         }

         this.drawStarIcon(graphics, (width >> 1) + this.unitSize * this.midRightCount - this.unitSize * this.innerRightCount, baseLine - this.baseY - this.rightSpan, this.stages[2][2] != 0);
         this.drawTower(graphics, (width >> 1) + this.unitSize * this.midRightCount - this.unitSize * this.innerRightCount, baseLine - this.baseY - this.rightSpan, this.stages[2][1], this.stages[2][0], false);
      }

      // Container 3 sits outerRightCount columns right of the middle-right anchor.
      if (this.stages[3][1] > 0) {
         if (this.selected == 3) {
            this.drawHud(graphics, (width >> 1) + this.unitSize * this.midRightCount + this.unitSize * this.outerRightCount, baseLine - this.baseY - this.rightSpan);
         }

         boolean highlight = false;
         if (this.holding && this.selected == 3) {
            highlight = true;
         }

         this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount + this.unitSize * this.outerRightCount, baseLine - this.baseY - this.rightSpan + this.itemHeight, 3, highlight);

         for(int col = 1; col < this.outerRightCount; ++col) {
            this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount + this.unitSize * this.outerRightCount - this.unitSize * col, baseLine - this.baseY - this.rightSpan + this.itemHeight, 6, highlight);
         }

         this.drawStarIcon(graphics, (width >> 1) + this.unitSize * this.midRightCount + this.unitSize * this.outerRightCount, baseLine - this.baseY - this.rightSpan, this.stages[3][2] != 0);
         this.drawTower(graphics, (width >> 1) + this.unitSize * this.midRightCount + this.unitSize * this.outerRightCount, baseLine - this.baseY - this.rightSpan, this.stages[3][1], this.stages[3][0], false);
      }

      // The junction above a middle container is drawn only when at least one of its feeders
      // exists: frame 0 two item heights under the top tier, then frame 2, 5 or 4 depending on
      // whether both feeders, only the left one, or only the right one exist. It lights up while
      // either feeder pours.
      if (this.stages[4][1] > 0) {
         boolean highlight = false;
         if (this.holding && (this.selected == 0 || this.selected == 1)) {
            highlight = true;
         }

         if (this.stages[0][1] > 0 || this.stages[1][1] > 0) {
            this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount, baseLine - this.baseY - this.leftSpan + (this.itemHeight << 1), 0, highlight);
            if (this.stages[0][1] > 0 && this.stages[1][1] > 0) {
               this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount, baseLine - this.baseY - this.leftSpan + this.itemHeight, 2, highlight);
            } else if (this.stages[0][1] > 0) {
               this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount, baseLine - this.baseY - this.leftSpan + this.itemHeight, 5, highlight);
            } else {
               this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount, baseLine - this.baseY - this.leftSpan + this.itemHeight, 4, highlight);
            }
         }

         if (this.selected == 4) {
            this.drawHud(graphics, (width >> 1) - this.unitSize * this.midLeftCount, baseLine - this.baseY);
         }

         boolean highlightSelf = false;
         if (this.holding && this.selected == 4) {
            highlightSelf = true;
         }

         this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount, baseLine - this.baseY + this.itemHeight, 7, highlightSelf);

         for(int col = 1; col < this.midLeftCount; ++col) {
            this.drawBlock(graphics, (width >> 1) - this.unitSize * this.midLeftCount + this.unitSize * col, baseLine - this.baseY + this.itemHeight, 6, highlightSelf);
         }

         this.drawStarIcon(graphics, (width >> 1) - this.unitSize * this.midLeftCount, baseLine - this.baseY, this.stages[4][2] != 0);
         // The flowing flag is true while a feeder pours, so drawTower adds the stream sprite at
         // this container's surface.
         this.drawTower(graphics, (width >> 1) - this.unitSize * this.midLeftCount, baseLine - this.baseY, this.stages[4][1], this.stages[4][0], this.holding && (this.selected == 0 || this.selected == 1));
      }

      // Mirrors container 4 for the right pair 2 and 3, around the middle-right anchor.
      if (this.stages[5][1] > 0) {
         boolean highlight = false;
         if (this.holding && (this.selected == 2 || this.selected == 3)) {
            highlight = true;
         }

         if (this.stages[2][1] > 0 || this.stages[3][1] > 0) {
            this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount, baseLine - this.baseY - this.rightSpan + (this.itemHeight << 1), 0, highlight);
            if (this.stages[2][1] > 0 && this.stages[3][1] > 0) {
               this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount, baseLine - this.baseY - this.rightSpan + this.itemHeight, 2, highlight);
            } else if (this.stages[2][1] > 0) {
               this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount, baseLine - this.baseY - this.rightSpan + this.itemHeight, 5, highlight);
            } else {
               this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount, baseLine - this.baseY - this.rightSpan + this.itemHeight, 4, highlight);
            }
         }

         if (this.selected == 5) {
            this.drawHud(graphics, (width >> 1) + this.unitSize * this.midRightCount, baseLine - this.baseY);
         }

         boolean highlightSelf = false;
         if (this.holding && this.selected == 5) {
            highlightSelf = true;
         }

         this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount, baseLine - this.baseY + this.itemHeight, 3, highlightSelf);

         for(int col = 1; col < this.midRightCount; ++col) {
            this.drawBlock(graphics, (width >> 1) + this.unitSize * this.midRightCount - this.unitSize * col, baseLine - this.baseY + this.itemHeight, 6, highlightSelf);
         }

         this.drawStarIcon(graphics, (width >> 1) + this.unitSize * this.midRightCount, baseLine - this.baseY, this.stages[5][2] != 0);
         this.drawTower(graphics, (width >> 1) + this.unitSize * this.midRightCount, baseLine - this.baseY, this.stages[5][1], this.stages[5][0], this.holding && (this.selected == 2 || this.selected == 3));
      }

      // The bottom container's anchor is (width/2, baseLine), and its junction is drawn without
      // checking whether either middle container exists.
      if (this.stages[6][1] > 0) {
         boolean highlight = false;
         if (this.holding && (this.selected == 4 || this.selected == 5)) {
            highlight = true;
         }

         this.drawBlock(graphics, width >> 1, baseLine - this.baseY + (this.itemHeight << 1), 0, highlight);
         if (this.stages[4][1] > 0 && this.stages[5][1] > 0) {
            this.drawBlock(graphics, width >> 1, baseLine - this.baseY + this.itemHeight, 2, highlight);
         } else if (this.stages[4][1] > 0) {
            this.drawBlock(graphics, width >> 1, baseLine - this.baseY + this.itemHeight, 5, highlight);
         } else {
            this.drawBlock(graphics, width >> 1, baseLine - this.baseY + this.itemHeight, 4, highlight);
         }

         if (this.selected == 6) {
            this.drawHud(graphics, width >> 1, baseLine);
         }

         this.drawStarIcon(graphics, width >> 1, baseLine, this.stages[6][2] != 0);
         this.drawTower(graphics, width >> 1, baseLine, this.stages[6][1], this.stages[6][0], this.holding && (this.selected == 4 || this.selected == 5));
      }

      // Shows the goal in whole units, three columns right of the bottom anchor.
      this.drawDigits(graphics, this.goal / 1000, (width >> 1) + this.unitSize * 3, baseLine, 1);
   }

   /**
    * Draws a non-negative number around centerX by counting its digits first. Example: value 25,
    * digit width 10, centerX 100 give left = 95 and drawX = 95 + 10 = 105, so the 5 is drawn at
    * 105 and the 2 at 95.
    */
   private void drawDigits(Graphics graphics, int value, int centerX, int y, int mode) {
      int digitWidth = this.digitSprite.getBoundsWidth();
      int halfWidth = digitWidth >> 1;
      int left = centerX - halfWidth;
      int digitCount = 0;
      int rest = value;
      // Zero counts as one digit, and the do-while below still draws it once.
      if (value == 0) {
         digitCount = 1;
      }

      while (rest > 0) {
         rest /= 10;
         ++digitCount;
      }

      int drawX = left + (digitCount * digitWidth >> 1);

      // digits are drawn from the rightmost one to the left
      do {
         int digit = value % 10;
         this.digitSprite.setFrameIndex(digit);
         this.digitSprite.draw(graphics, drawX + this.targetX, y + this.curY);
         drawX -= digitWidth;
      } while ((value /= 10) != 0);

   }

   /**
    * Draws a container: its fill level, clipped to the tower interior, then the tower frame and
    * the amount in whole units. The amount is capped at capacity for drawing only.
    */
   private void drawTower(Graphics graphics, int x, int y, int capacity, int amount, boolean flowing) {
      int screenWidth = AppCanvas.getScreenWidth();
      int screenHeight = AppCanvas.getSoftKeyTop();
      if (amount > capacity) {
         amount = capacity;
      }

      // The loop runs from the end and keeps overwriting, so it ends on the lowest index whose
      // step value is at least units. Example: capacity 13000 gives units 13 and index 7. If units
      // is above 30, step stays 0.
      int units = capacity / 1000;
      int step = 0;

      for(int idx = stepValues.length - 1; idx >= 0; --idx) {
         if (units <= stepValues[idx]) {
            step = idx;
         }
      }

      this.towerSprite.setFrameIndex(step);
      // Part 0 of the tower frame gives the interior rectangle that the fill occupies.
      Bounds bounds = this.towerSprite.findPartById(0);
      int offsetX = bounds.x;
      int offsetY = this.towerSprite.findPartById(0).y;
      int towerWidth = this.towerSprite.findPartById(0).width;
      int towerHeight = this.towerSprite.findPartById(0).height;
      // Example: a step value of 6 with 3000 held fills half of towerHeight.
      int fillHeight = towerHeight * amount / (stepValues[step] * 1000);
      // the fill is clipped to the tower area
      graphics.setClip(x - (towerWidth >> 1) + this.targetX, y - towerHeight + this.curY, towerWidth, towerHeight);
      this.backSprite.setFrameIndex(stepFrames[step]);
      this.backSprite.draw(graphics, x - (towerWidth >> 1) + this.targetX, y - fillHeight + this.curY);
      if (this.holding && flowing) {
         this.chipSprite.draw(graphics, x - (this.chipSprite.getBoundsWidth() >> 1) + this.targetX, y - fillHeight + this.curY);
      }

      // Resets the clip to the whole play area so that the frame and digits drawn next are not
      // cut.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.towerSprite.draw(graphics, x - offsetX - (towerWidth >> 1) + this.targetX, y - offsetY - towerHeight + this.curY);
      // Whole units are truncated, so 2500 shows as 2.
      this.drawDigits(graphics, amount / 1000, x, y - (towerHeight >> 1), 1);
   }

   /**
    * While active, the star animation is positioned by holdTime; otherwise it is reset to frame 0.
    */
   private void drawStarIcon(Graphics graphics, int x, int y, boolean active) {
      if (active) {
         this.starSprite.skipAhead(this.holdTime);
      } else {
         this.starSprite.setFrameIndex(0);
      }

      this.starSprite.draw(graphics, x + this.targetX, y + (this.itemHeight >> 1) + this.curY);
   }

   /**
    * Draws the selection marker half an item height below the given anchor, shifted by the scroll.
    */
   private void drawHud(Graphics graphics, int x, int y) {
      this.hudSprite.draw(graphics, x + this.targetX, y + (this.itemHeight >> 1) + this.curY);
   }

   /**
    * Draws one pipe piece from sheet 0, or from sheet 1 when active. Only pieces 0 to 7 are drawn,
    * and any other value draws nothing. The vertical offset always uses sheet 0's height.
    */
   private void drawBlock(Graphics graphics, int x, int y, int piece, boolean active) {
      int sheet = 0;
      if (active) {
         sheet = 1;
      }

      if (piece == 0) {
         this.blockSprites[sheet].setFrameIndex(0);
         this.blockSprites[sheet].draw(graphics, x + this.targetX, y + this.blockSprites[0].getBoundsHeight() / 2 + this.curY);
      } else if (piece == 6) {
         this.blockSprites[sheet].setFrameIndex(6);
         this.blockSprites[sheet].draw(graphics, x + this.targetX, y + this.blockSprites[0].getBoundsHeight() / 2 + this.curY);
      } else if (piece == 3) {
         this.blockSprites[sheet].setFrameIndex(3);
         this.blockSprites[sheet].draw(graphics, x + this.targetX, y + this.blockSprites[0].getBoundsHeight() / 2 + this.curY);
      } else if (piece == 7) {
         this.blockSprites[sheet].setFrameIndex(7);
         this.blockSprites[sheet].draw(graphics, x + this.targetX, y + this.blockSprites[0].getBoundsHeight() / 2 + this.curY);
      } else if (piece == 5) {
         this.blockSprites[sheet].setFrameIndex(5);
         this.blockSprites[sheet].draw(graphics, x + this.targetX, y + this.blockSprites[0].getBoundsHeight() / 2 + this.curY);
      } else if (piece == 4) {
         this.blockSprites[sheet].setFrameIndex(4);
         this.blockSprites[sheet].draw(graphics, x + this.targetX, y + this.blockSprites[0].getBoundsHeight() / 2 + this.curY);
      } else if (piece == 1) {
         this.blockSprites[sheet].setFrameIndex(1);
         this.blockSprites[sheet].draw(graphics, x + this.targetX, y + this.blockSprites[0].getBoundsHeight() / 2 + this.curY);
      } else if (piece == 2) {
         this.blockSprites[sheet].setFrameIndex(2);
         this.blockSprites[sheet].draw(graphics, x + this.targetX, y + this.blockSprites[0].getBoundsHeight() / 2 + this.curY);
      }

   }

   /**
    * Clears the soft keys and sets soft key 9 to 0 only in states 1 and 3.
    */
   public final void refresh() {
      AppCanvas.resetSoftKeys();
      switch(this.state) {
      case 0:
      case 2:
      default:
         break;
      case 1:
         AppCanvas.setSoftKey(9, 0);
         break;
      case 3:
         AppCanvas.setSoftKey(9, 0);
         break;
      case 4:
      }

   }

   /**
    * Takes effect on the next update: it starts play from state 0 and makes update return 2 from
    * state 4.
    */
   public final void requestStart() {
      this.pendingStart = true;
   }

   /**
    * Action bar code for the host: 1 (left, right and fire) while a round is played, else 0.
    */
   public final int getInputFlags() {
      return this.state == 1 ? 1 : 0;
   }

   /**
    * Switches state and runs that state's entry work, then clears input and refreshes the soft
    * keys.
    */
   public final void setState(int state) {
      this.state = state;
      switch(this.state) {
      case 0:
         // The intro shows a dialog, sets a 60000 ms limit and restarts progress and coins.
         this.canvas.showDialog(6, AppCanvas.readString(131077), AppCanvas.readString(196614));
         this.canvas.setTimeLimit(60000);
         this.progress = 0;
         this.coins = 0;
         break;
      case 1: {
         // value ranges for the current progress
         int smallRange = 1;
         int largeRange = 2;
         int openCount = 2;

         // The last row whose first column is at or below progress wins, because later matches
         // overwrite earlier ones; if no row matches, the values stay 1, 2 and 2.
         for(int row = 0; row < Difficulty.spawnTable.length; ++row) {
            if (this.progress >= Difficulty.spawnTable[row][0]) {
               smallRange = Difficulty.spawnTable[row][1];
               largeRange = Difficulty.spawnTable[row][2];
               openCount = Difficulty.spawnTable[row][3];
            }
         }

         // Clears any pour left over from the previous round.
         this.won = false;
         this.holding = false;
         this.holdTime = 0;
         this.chipSprite.setFrameIndex(0);
         int[] amounts = new int[7];
         int[] capacities = new int[7];
         int goalUnits = 99;
         int attempts = 0;
         boolean done = false;
         int pick0 = 0;
         int pick1 = 0;
         int pick2 = 0;
         int pick3 = 0;
         int pick4 = 0;
         int pick5 = 0;

         // Retries whole layouts until a goal subset is found within 50 attempts.
         while(!done) {
            amounts[0] = GameCanvas2.randomInt(smallRange);
            amounts[1] = GameCanvas2.randomInt(smallRange);
            amounts[2] = GameCanvas2.randomInt(smallRange);
            amounts[3] = GameCanvas2.randomInt(smallRange);
            // Top capacities equal their amounts, so the top containers start full, and a zero
            // amount leaves that container absent.
            capacities[0] = amounts[0];
            capacities[1] = amounts[1];
            capacities[2] = amounts[2];
            capacities[3] = amounts[3];
            amounts[4] = GameCanvas2.randomInt(largeRange);
            amounts[5] = GameCanvas2.randomInt(largeRange);

            // Redraws until the middle container can hold both feeders' full amounts without going
            // past 30 units.
            do {
               capacities[4] = GameCanvas2.randomInt(largeRange) + amounts[4];
            } while(capacities[4] < amounts[0] || capacities[4] < amounts[1] || capacities[4] > 30);

            do {
               capacities[5] = GameCanvas2.randomInt(largeRange) + amounts[5];
            } while(capacities[5] < amounts[2] || capacities[5] < amounts[3] || capacities[5] > 30);

            // 99 exceeds 30, which forces at least one pass of the pick loop.
            goalUnits = 99;

            // pick which non-empty containers make up the goal, with a limited number of tries
            while((pick0 + pick1 + pick2 + pick3 + pick4 + pick5 != openCount || goalUnits > 30) && attempts < 50) {
               ++attempts;
               pick0 = GameCanvas2.randomInt(2) < 1 ? 0 : (amounts[0] == 0 ? 0 : 1);
               pick1 = GameCanvas2.randomInt(2) < 1 ? 0 : (amounts[1] == 0 ? 0 : 1);
               pick2 = GameCanvas2.randomInt(2) < 1 ? 0 : (amounts[2] == 0 ? 0 : 1);
               pick3 = GameCanvas2.randomInt(2) < 1 ? 0 : (amounts[3] == 0 ? 0 : 1);
               pick4 = GameCanvas2.randomInt(2) < 1 ? 0 : (amounts[4] == 0 ? 0 : 1);
               pick5 = GameCanvas2.randomInt(2) < 1 ? 0 : (amounts[5] == 0 ? 0 : 1);
               goalUnits = (pick0 > 0 ? amounts[0] : 0) + (pick1 > 0 ? amounts[1] : 0) + (pick2 > 0 ? amounts[2] : 0) + (pick3 > 0 ? amounts[3] : 0) + (pick4 > 0 ? amounts[4] : 0) + (pick5 > 0 ? amounts[5] : 0);
            }

            // After 50 failed attempts the counter resets and the whole layout is drawn again.
            if (attempts >= 50) {
               attempts = 0;
               System.out.println("Safety");
            } else {
               done = true;
            }
         }

         // The bottom container starts partly filled, and its capacity is the goal plus 2 plus a
         // random extra, capped at 30.
         amounts[6] = GameCanvas2.randomInt(goalUnits);
         capacities[6] = GameCanvas2.randomInt(5) + goalUnits + 2;
         if (capacities[6] > 30) {
            capacities[6] = 30;
         }

         // Rounds each nonzero capacity up to the smallest step value that holds it, for example
         // 11 to 13 or 27 to 30; a capacity of 0 stays 0.
         for(int stage = 0; stage < 7; ++stage) {
            int step = 0;

            for(int idx = stepValues.length - 1; idx >= 0; --idx) {
               if (capacities[stage] <= stepValues[idx]) {
                  step = idx;
               }
            }

            if (capacities[stage] > 0) {
               capacities[stage] = stepValues[step];
            }

            // Stores values in thousandths and clears every pouring flag.
            this.stages[stage][0] = amounts[stage] * 1000;
            this.stages[stage][1] = capacities[stage] * 1000;
            this.stages[stage][2] = 0;
         }

         this.goal = goalUnits * 1000;
         // Column count is half the tower interior width divided by the block width, plus 1.
         // Example: width 40 and block 8 give 20/8 + 1 = 3.
         this.outerLeftCount = (this.frameValue(this.stages[0][1], 2) >> 1) / this.unitSize + 1;
         this.innerLeftCount = (this.frameValue(this.stages[1][1], 2) >> 1) / this.unitSize + 1;
         this.innerRightCount = (this.frameValue(this.stages[2][1], 2) >> 1) / this.unitSize + 1;
         this.outerRightCount = (this.frameValue(this.stages[3][1], 2) >> 1) / this.unitSize + 1;
         this.midLeftCount = (this.frameValue(this.stages[4][1], 2) >> 1) / this.unitSize + 1;
         // With midLeftCount at least twice innerLeftCount, container 1, which sits midLeft -
         // innerLeft columns left of the centre, stays at least innerLeftCount columns from the
         // bottom anchor; the right side is handled the same way below.
         if (this.midLeftCount < this.innerLeftCount << 1) {
            this.midLeftCount = this.innerLeftCount << 1;
         }

         this.midRightCount = (this.frameValue(this.stages[5][1], 2) >> 1) / this.unitSize + 1;
         if (this.midRightCount < this.innerRightCount << 1) {
            this.midRightCount = this.innerRightCount << 1;
         }

         // Each tier gap is the interior height of the lower container's tower frame plus three
         // item heights.
         this.baseY = this.frameValue(this.stages[6][1], 3) + this.itemHeight * 3;
         this.leftSpan = this.frameValue(this.stages[4][1], 3) + this.itemHeight * 3;
         this.rightSpan = this.frameValue(this.stages[5][1], 3) + this.itemHeight * 3;
         // The view returns to the bottom container. curY and targetX are not reset, so it scrolls
         // back from wherever the previous round left it.
         this.selected = 6;
         this.updatePosition();
         break;
      }
      case 3:
         // A win adds 7 coins and 10000 ms and raises progress; a loss removes 5000 ms.
         if (this.won) {
            this.coins += 7;
            this.canvas.addTime(10000);
            ++this.progress;
         } else {
            this.canvas.removeTime(5000);
         }
         break;
      case 4:
         // Game over hands the coin total to the canvas.
         this.canvas.submitScore(this.coins);
      }

      this.canvas.clearInput();
      this.refresh();
   }

   /**
    * Returns x, y, width or height (field 0 to 3) of the interior part for the tower frame that
    * fits this capacity, using the same step lookup as drawTower. It leaves the tower sprite on
    * that frame; drawTower sets its own frame before drawing.
    */
   private int frameValue(int capacity, int field) {
      int units = capacity / 1000;
      int step = 0;

      for(int idx = stepValues.length - 1; idx >= 0; --idx) {
         if (units <= stepValues[idx]) {
            step = idx;
         }
      }

      this.towerSprite.setFrameIndex(step);
      int value = 0;
      switch(field) {
      case 0:
         value = this.towerSprite.findPartById(0).x;
         break;
      case 1:
         value = this.towerSprite.findPartById(0).y;
         break;
      case 2:
         value = this.towerSprite.findPartById(0).width;
         break;
      case 3:
         value = this.towerSprite.findPartById(0).height;
      }

      return value;
   }

   /**
    * Releases the eight sprites made by loadSprites; loadSprites must run again before the next
    * paint.
    */
   public final void releaseSprites() {
      this.towerSprite.release();
      this.backSprite.release();
      this.chipSprite.release();

      for(int idx = 0; idx < 2; ++idx) {
         this.blockSprites[idx].release();
      }

      this.digitSprite.release();
      this.starSprite.release();
      this.hudSprite.release();
   }

   /**
    * Allowed container sizes in whole units. They must stay ascending, because each step lookup
    * keeps the lowest index whose value is at least the size.
    */
   private static int[] stepValues = new int[]{1, 2, 3, 4, 6, 8, 10, 13, 16, 20, 25, 30};
   /**
    * Back sprite frame for each step, matching stepValues one for one; each group of three sizes
    * shares a frame.
    */
   private static int[] stepFrames = new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
}
