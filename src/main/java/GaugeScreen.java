/*
 * Runs a timed same-or-different game: two random symbols are shown, the player says whether they
 * match, and each right answer raises a balance that is added to result when a left meter, moving
 * right over span ms, reaches a right meter moving left. State 0 shows the intro and sets a 60 s
 * limit, requestStart moves it to state 1, and update drives states 1 and 3 while paint draws the
 * meters. paint also sets done, which update waits for before it ends the round. State 3 starts
 * the next round while time remains, and state 4 submits result. load must run before setState,
 * update or paint.
 */
import javax.microedition.lcdui.Graphics;

public final class GaugeScreen {

  GameCanvas2 game;
  int state;
  public int result;

  /**
   * Set by requestStart and consumed by the next update, which moves state 0 to 1 or, in state 4,
   * returns 2.
   */
  boolean flagged;
  SpriteAnimation[] leftFrames;
  SpriteAnimation needle;
  SpriteAnimation[] rightFrames;
  SpriteAnimation[] leftMeter;
  SpriteAnimation[] rightMeter;
  /**
   * Set by paintLeftMeter once the left meter has passed the right edge; update then moves to
   * state 3.
   */
  boolean done;
  SpriteAnimation[] markers;
  /**
   * Outcome of the last answer, 0 right and 1 wrong; it selects the marker that is drawn and
   * advanced.
   */
  int side;
  /**
   * Milliseconds the marker still shows; an answer is read only once this is 0 or below.
   * chooseSide sets it to 200.
   */
  int timer;
  /**
   * Indexes 0 to 4 into leftFrames and rightFrames; equal values mean the symbols match.
   */
  int[] choices = new int[2];
  /**
   * Net right answers this round: +1 for each right one, -1 for each wrong one, but never below 0.
   */
  int balance;
  int count, limit;
  /**
   * True once offset has reached span; input stops and the balance has been scored.
   */
  boolean paused;
  int elapsed;
  int span = 8000; //total gauge length
  int offset; // progress along the gauge
  SpriteAnimation extra;

  public GaugeScreen(GameCanvas2 gameCanvas) {
    game = gameCanvas;
  }

  public final void load() {
    // Entry i of leftFrames and rightFrames shows symbol i of the left and the right set.
    SpriteAnimation left = new SpriteAnimation(ImageCache.createSprite(917776, false), false);
    SpriteAnimation right = new SpriteAnimation(ImageCache.createSprite(917777, false), false);
    leftFrames = new SpriteAnimation[5];
    rightFrames = new SpriteAnimation[5];
    for (int i = 0; i < 5; i++) {
      (leftFrames[i] = left.copy()).setFrameIndex(i);
      (rightFrames[i] = right.copy()).setFrameIndex(i);
    }
    // The template is released once its five copies are made; only the copies are used afterwards.
    left.release();
    right.release();
    needle = new SpriteAnimation(ImageCache.createSprite(917778, false), true);
    leftMeter = new SpriteAnimation[3];
    leftMeter[0] = new SpriteAnimation(ImageCache.createSprite(917779, false), true);
    leftMeter[1] = new SpriteAnimation(ImageCache.createSprite(917780, false), true);
    leftMeter[2] = new SpriteAnimation(ImageCache.createSprite(917781, false), true);
    rightMeter = new SpriteAnimation[2];
    rightMeter[0] = new SpriteAnimation(ImageCache.createSprite(917782, false), true);
    rightMeter[1] = new SpriteAnimation(ImageCache.createSprite(917783, false), true);
    // marker 0 answers a right choice, marker 1 a wrong one
    markers = new SpriteAnimation[2];
    markers[0] = new SpriteAnimation(ImageCache.createSprite(917784, false), false);
    markers[1] = new SpriteAnimation(ImageCache.createSprite(917785, false), false);
    extra = new SpriteAnimation(ImageCache.createSprite(917786, false), false);
  }

  public final void setState(int st) {
    state = st;
    switch (state) {
      case 0:
        game.showDialog(17, AppCanvas.readString(131079), AppCanvas.readString(196614));
			  game.setTimeLimit(60 * 1000);
        result = 0;
        break;
      case 1:
        reset();
        break;
      case 4:
			  game.submitScore(result);
        break;
      default:
        break;
    }

	  game.clearInput();
	  refreshKeys();
  }

  /**
   * Half the time the two symbols match; otherwise choices[1] is drawn again until it differs from
   * choices[0].
   */
  private void pickChoices() {

    choices[0] = GameCanvas2.randomInt(5);

    if (GameCanvas2.randomInt(2) == 0) {
      choices[1] = choices[0];
    }
    else while ((choices[1] = GameCanvas2.randomInt(5)) == (choices[0]));

  }

  /**
   * A wrong answer (side 1) also costs 2000 ms of game time. The balance moves as in this example:
   * 0 stays 0 after a wrong answer, and 2 becomes 1.
   */
  final void chooseSide(int side) {
    if (side == 1) {
			game.removeTime(2000);
    }

    this.side = side;

    timer = 200;
    markers[side].setFrameIndex(0);

    pickChoices();

    balance += side == 0 ? 1 : (balance > 0 ? -1 : 0);

  }

  final void reset() {
    paused = false;
    elapsed = 0;
    done = false;
    // Each round, the meters take 8000 to 11999 ms to meet.
    span = GameCanvas2.randomInt(4000) + 8000;
    offset = 0;
    balance = 0;
    pickChoices();
  }

  final void paintLeftMeter(Graphics g) {
    int 
      scrW = AppCanvas.getScreenWidth(),
      scrH = AppCanvas.getScreenHeight();
      
      // The centre goes from 0 to three quarters of the width as offset goes from 0 to span; for
      // example, with scrW 240 it is at 180 when the meters meet. offset keeps growing after that,
      // so the meter goes on until x reaches the width.
      int x = ((scrW>>2) + (scrW>>1))*offset/span;
      x -= leftMeter[0].getBoundsWidth() / 2;
      
    if (!paused) {
    
      leftMeter[1].draw(g, x,scrH>>1);
      leftMeter[0].draw(g, x,scrH>>1);
    
    } else {
        
      leftMeter[2].draw(g, x, scrH>>1);

    }

    // done is set only here, so update leaves state 1 only while paint keeps being called.
    if ( x >= scrW) {
      done = true;
    }

  }

  final void paintRightMeter(Graphics g) {
    int 
      scrW = AppCanvas.getScreenWidth(),
      scrH = AppCanvas.getScreenHeight();

      // The meter starts at seven eighths of the width and slides left by one eighth as offset
      // reaches span (210 to 180 for scrW 240), the point the left meter reaches at that moment.
      int x = (scrW>>2) + (scrW>>1) + (scrW>>3);
      x -= ((scrW>>3)*offset)/span;
      g.setColor(0xb7ffe9);
      g.drawLine(x+4, 0,x+4, scrH>>1);
      
    if (paused ) {

        rightMeter[1].draw(g, x,scrH>>1);
      
    } else {
        
        rightMeter[0].draw(g, x, scrH>>1);
      
    }

  }

  public final void refreshKeys() {
   
    AppCanvas.resetSoftKeys();
    // State 1 has no break, so it sets soft key 0 and soft key 9; state 3 sets only 9.
    switch (state) {
      case 1:
        AppCanvas.setSoftKey(0, 0);
      case 3:
        AppCanvas.setSoftKey(9, 0);
    }
  }

  // In state 1 the left meter runs span ms to meet the right one while the player tells whether
  // the two symbols are the same (left) or not (right); right answers raise the balance that is
  // scored when the meters meet, and the round ends when the left meter has left the screen.
  public final int update(int dt) {
    if (flagged) {
      flagged = false;
      if (state == 0)
        setState(1);
      else if (state == 4)
        return 2;
    }

    if (state == 1) {
      // Result 3 means time ran out; 0 or 1 let the round run, and for other values nothing
      // happens this frame.
      int k = game.updateTimer(dt);
      if (k == 3) {
        setState(4);
      }
      else if (k == 0 || k == 1) {
        leftMeter[paused ? 2 : 0].advance(dt);
        leftMeter[1].advance(dt);
        rightMeter[paused ? 1 : 0].advance(dt);
        needle.advance(dt);
        markers[side].advance(dt);
        timer -= dt;
        offset += dt;
        if (offset >= span && !paused) {
          // the meters meet: the balance of the round is scored
          paused = true;
          result += balance;
        }

        if (paused) {
          if (done)
            setState(3);
        }
        else if (game.cheatRequested) {
          game.cheatRequested = false;
          chooseSide(0);
        }
        else if (timer <= 0) {
          // soft command 0, fire or left answers "same", right answers "different"
          int answer = -1;
          if (game.lastKey == 0 || (game.keyState & (16 | 1)) != 0)
            answer = 0;
          else if ((game.keyState & 2) != 0)
            answer = 1;
          if (answer >= 0) {
            boolean same = choices[0] == choices[1];
            // For example, choices 3 and 3 with answer 0 give side 0, and choices 2 and 4 with
            // answer 0 give side 1.
            chooseSide(same == (answer == 0) ? 0 : 1);
          }
        }
        game.clearInput();
      }
    }
    else if (state == 3) {
      // updateTimer(1) only checks whether time has run out between rounds; otherwise setState(1)
      // resets the meters for a new round.
      if (game.updateTimer(1) == 3)
        setState(4);
      else
        setState(1);
    }
    return 0;
  }

  public final void paint(Graphics g) {
    int scrW = AppCanvas.getScreenWidth();
    int scrH = AppCanvas.getScreenHeight();
    MenuList.fillGradient(g, 0, 0, scrW, AppCanvas.getSoftKeyTop(), 12314591, 15989992, 2);
    if (state != 1)
      return;

    extra.draw(g, scrW >> 1, scrH >> 1);
    paintRightMeter(g);
    paintLeftMeter(g);
    if (!paused) {
      // the two symbols sit halfway between the meters and the bottom of the play area
      int y = (scrH >> 1) + (game.getPlayAreaBottom() - (scrH >> 1) >> 1);
      leftFrames[choices[0]].draw(g, scrW >> 2, y);
      rightFrames[choices[1]].draw(g, (scrW >> 1) + (scrW >> 2), y);
      // For 200 ms after each answer, the marker for that answer replaces the needle.
      if (timer > 0)
        markers[side].draw(g, scrW >> 1, y);
      else
        needle.draw(g, scrW >> 1, y);
    }
  }

  public final void requestStart() {
    flagged = true;
  }

  public final int getInputFlags() {
    // Returns 1 only while a round runs.
    return state == 1 ? 1 : 0;
  }

  public final void release() {
    for (int i = 0; i < 5; i++) {
      leftFrames[i].release();
      rightFrames[i].release();
    }
    needle.release();
    for (int i = 0; i < leftMeter.length; i++)
      leftMeter[i].release();
    for (int i = 0; i < rightMeter.length; i++)
      rightMeter[i].release();
    markers[0].release();
    markers[1].release();
    extra.release();
  }
}
