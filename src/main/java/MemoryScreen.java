/*
 * Runs a repeat-the-sequence game on a 3 by 3 grid of lights. A random sequence of values 1 to 9
 * is lit one light at a time, then the player moves a cursor and picks the lights in order,
 * scoring a point for each right pick. Rounds ask for a growing prefix of the sequence. After the
 * whole sequence is repeated the next one is one value longer, up to 12, and a mistake starts a
 * new sequence of the same length. requestStart moves state 0 to 1, update then cycles states 1 to
 * 4 until the 30 s limit is hit, and state 5 submits score.
 */
import javax.microedition.lcdui.Graphics;

public final class MemoryScreen {

  GameCanvas2 game;
  int state;
  public int score;

  boolean flagged;

  SpriteAnimation lightOn;
  SpriteAnimation[] lights;
  SpriteAnimation hint;
  SpriteAnimation greenSprite;
  SpriteAnimation redSprite;
  /**
   * Holds up to 12 values from 1 to 9, of which the first length are in use.
   */
  int[] sequence = new int[12];
  /**
   * The number of values shown and asked for this round; the starting value of 100 forces a new
   * sequence.
   */
  int round;
  /**
   * While showing, the milliseconds into the current value; while answering, the number of values
   * matched so far.
   */
  int step;
  int showIndex;
  int stepsLeft;
  int stepSpeed;
  /**
   * Set when a whole sequence was repeated; state 2 then makes the next sequence longer.
   */
  boolean failed;
  int length;
  private int streak;
  /**
   * Milliseconds a picked light stays lit; when it runs out, lastValue is cleared.
   */
  int pause;
  int delay;
  /**
   * Value 1 to 9 of the light drawn as lit, or 0 for none.
   */
  int lastValue;
  int lastIndex;
  
  int extraCount;

  public MemoryScreen(GameCanvas2 gameCanvas) {
    game = gameCanvas;
  }

  public final void load() {
    // Light i shows value i + 1; the nine lights are laid out 3 by 3 like a keypad.
    SpriteAnimation light = new SpriteAnimation(ImageCache.createSprite(917856, false), false);
    lights = new SpriteAnimation[9];
    for (int i = 0; i < 9; i++) {
      (lights[i] = light.copy()).setFrameIndex(i);
    }
    light.release();
    lightOn = new SpriteAnimation(ImageCache.createSprite(917857, false), false);
    hint = new SpriteAnimation(ImageCache.createSprite(917858, false), true);
    greenSprite = new SpriteAnimation(ImageCache.createSprite(917859, false), false);
    redSprite = new SpriteAnimation(ImageCache.createSprite(917860, false), false);
  }

  public final void setState(int st) {
    state = st;
    switch (state) {
      case 0:
        game.showDialog(22, AppCanvas.readString(131072), AppCanvas.readString(196614));
			  game.setTimeLimit(30 * 1000);
        length = 5;
        round = 100;
        failed = false;
        score = 0;
        break;
      case 1:
        delay = 1200;
        greenSprite.setFrameIndex(0);
        redSprite.setFrameIndex(0);
        break;
      case 2:

        step = 0;
        showIndex = 0; // index to highlight
        // For example, length 5 gives rounds showing 1, 2, 3, 4 and then 5 values; after round 5 a
        // new sequence is drawn and round goes back to 1.
        if (round >= length) {
          if (failed) {
            ++streak;
            // streak is at least 1 after the increment, so each lengthening happens at once,
            // stopping at 12, the size of sequence.
            if (streak >= 1) {
              if (length < 12) {
                streak = 0;
                ++length;
              }
            }
          }
          for (int i = 0; i < length; ++i) {
            // A value never repeats the one before it, so neighbouring steps light different
            // lights.
            do
              sequence[i] = 1 + GameCanvas2.randomInt(9);
            while ((i > 0)
              && sequence[i] == sequence[i - 1]);
          }
          round = 1;
        } else {
          ++round;
        }
        break;

      case 3:
        step = 0;
        // The cursor starts on the centre light.
        stepsLeft = 1;
        stepSpeed = 1;
        pause = 0;
        break;
      case 5:
			  game.submitScore(score);
        break;
      default:
        break;

    }

	  game.clearInput();
	  refreshKeys();


  }

  public final void refreshKeys() {
    
    AppCanvas.resetSoftKeys();
    switch (state) {
      // State 3 has no break, so it sets soft keys 0 and 9; states 1, 2 and 4 set only 9.
      case 3:
        AppCanvas.setSoftKey(0, 0);
      case 1:
      case 2:
      case 4:
        AppCanvas.setSoftKey(9, 0);
      default:
    }
  }

  // State 1 waits delay ms, state 2 lights the first round values of the sequence one by one,
  // state 3 takes them back from the player, state 4 shows green or red, state 5 ends the game.
  public final int update(int dt) {
    if (flagged) {
      flagged = false;
      if (state == 0)
        setState(1);
      else if (state == 5)
        return 2;
    }

    hint.advance(dt);
    if (pause > 0) {
      pause -= dt;
      if (pause <= 0)
        lastValue = 0;
    }

    if (state == 1) {
      delay -= dt;
      if (delay <= 0)
        setState(2);
    }
    else if (state == 2) {
      // each value is lit for 500 ms and followed by 250 ms of dark
      step += dt;
      lastValue = step < 500 ? sequence[showIndex] : 0;
      // For example, round 3 shows for 2250 ms before input starts.
      if (step >= 750) {
        step = 0;
        if (++showIndex >= round)
          setState(3);
      }
    }
    else if (state == 3) {
      int k = game.updateTimer(dt);
      if (k == 3) {
        setState(5);
      }
      else if (k == 0 || k == 1) {
        if (game.cheatRequested) {
          game.cheatRequested = false;
          // The cheat completes the round and scores every value not yet entered.
          score += round - step;
          step = round;
          setState(4);
          return 0;
        }

        // stepsLeft and stepSpeed are the column and row of the cursor, 1 and 1 at the centre
        if ((game.keyState & 1) != 0) {
          if (stepsLeft > 0) stepsLeft--;
        }
        else if ((game.keyState & 2) != 0) {
          if (stepsLeft < 2) stepsLeft++;
        }
        else if ((game.keyState & 4) != 0) {
          if (stepSpeed > 0) stepSpeed--;
        }
        else if ((game.keyState & 8) != 0) {
          if (stepSpeed < 2) stepSpeed++;
        }
        else if (game.lastKey == 0 || (game.keyState & 16) != 0) {
          // For example, row 0 and column 0 give 1, and the centre gives 5, matching light i = row
          // * 3 + column in paint.
          lastValue = stepSpeed * 3 + stepsLeft + 1;
          pause = 300;
          // A right value scores a point; a wrong one ends the round with step short of round.
          if (lastValue == sequence[step]) {
            score++;
            if (++step >= round)
              setState(4);
          }
          else {
            setState(4);
          }
        }
        game.clearInput();
      }
    }
    else if (state == 4) {
      SpriteAnimation result = step >= round ? greenSprite : redSprite;
      result.advance(dt);
      // Both the feedback animation and the 300 ms light of the last pick must finish first.
      if (result.isFinished() && pause <= 0) {
        if (step < round) {
          // a mistake drops the sequence: the next round starts a new one of the same length
          failed = false;
          round = length;
        }
        else if (round >= length) {
          // the whole sequence was repeated, so the next one is one value longer
          failed = true;
        }
        // updateTimer(1) only checks whether time has run out, since the timer counts down in
        // state 3.
        if (game.updateTimer(1) == 3)
          setState(5);
        else
          setState(1);
      }
    }
    return 0;
  }

  public final void paint(Graphics g) {
    int width = AppCanvas.getScreenWidth();
    int height = AppCanvas.getSoftKeyTop();
    MenuList.fillGradient(g, 0, 0, width, height, 12314591, 15989992, 2);
    if (state < 1 || state > 4)
      return;

    Bounds part = lights[0].findPartById(0);
    int cellW = part.width;
    int cellH = part.height;
    // The middle column and row are centred: for example, width 240 and cellW 40 put the columns
    // at 80, 120 and 160.
    int baseX = (width >> 1) - cellW;
    int baseY = (game.getPlayAreaTop() + game.getPlayAreaBottom() >> 1) - cellH;
    for (int i = 0; i < 9; i++) {
      int x = baseX + (i % 3) * cellW;
      int y = baseY + (i / 3) * cellH;
      lights[i].draw(g, x, y);
      if (lastValue == i + 1)
        lightOn.draw(g, x, y);
    }

    if (state == 3) {
      hint.draw(g, baseX + stepsLeft * cellW, baseY + stepSpeed * cellH);
    }
    else if (state == 4) {
      if (step >= round)
        greenSprite.draw(g, width >> 1, baseY + cellH);
      else
        redSprite.draw(g, width >> 1, baseY + cellH);
    }
  }

  public final void requestStart() {
    flagged = true;
  }

  public final int getInputFlags() {
    // Returns 3 only while the player is answering.
    return state == 3 ? 3 : 0;
  }

  public final void release() {
    for (int i = 0; i < lights.length; i++)
      lights[i].release();
    lightOn.release();
    hint.release();
    greenSprite.release();
    redSprite.release();
  }
}
