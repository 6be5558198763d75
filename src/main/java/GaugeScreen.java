import javax.microedition.lcdui.Graphics;

public final class GaugeScreen {

  GameCanvas2 game;
  int state;
  public int result;

  boolean flagged;
  SpriteAnimation[] leftFrames;
  SpriteAnimation needle;
  SpriteAnimation[] rightFrames;
  SpriteAnimation[] leftMeter;
  SpriteAnimation[] rightMeter;
  boolean done;
  SpriteAnimation[] markers;
  int side;
  int timer;
  int[] choices = new int[2];
  int balance;
  int count, limit;
  boolean paused;
  int elapsed;
  int span = 8000; //total gauge length
  int offset; // progress along the gauge
  SpriteAnimation extra;

  public GaugeScreen(GameCanvas2 gameCanvas) {
    game = gameCanvas;
  }

  public final void setState(int st) {
    state = st;
    switch (state) {
      case 0:
        game.initScreen(17, AppCanvas.readString(131079), AppCanvas.readString(196614));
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

	  game.stateChanged();
	  refreshKeys();
  }

  private void pickChoices() {

    choices[0] = GameCanvas2.random(5);

    if (GameCanvas2.random(2) == 0) {
      choices[1] = choices[0];
    }
    else while ((choices[1] = GameCanvas2.random(5)) == (choices[0]));

  }

  final void chooseSide(int side) {
    if (side == 1) {
			game.subtractTime(2000);
    }

    this.side = side;

    timer = 200;
    markers[side].setFrameIndex(0);

    pickChoices();

    // Choosing side 0 raises balance; side 1 lowers it but never below zero, and also costs 2
    // seconds.
    balance += side == 0 ? 1 : (balance > 0 ? -1 : 0);

  }

  final void reset() {
    paused = false;
    elapsed = 0;
    done = false;
    // Each round the gauge length is random in 8000 to 11999.
    span = GameCanvas2.random(4000) + 8000;
    offset = 0;
    balance = 0;
    pickChoices();
  }

  final void paintLeftMeter(Graphics g) {
    int 
      scrW = AppCanvas.getScreenWidth(),
      scrH = AppCanvas.getScreenHeight();
      
      // The meter covers three quarters of the screen width as offset goes from 0 to span; once x
      // reaches the screen width the round is marked done.
      int x = ((scrW>>2) + (scrW>>1))*offset/span;
      x -= leftMeter[0].getBoundsWidth() / 2;
      
    if (!paused) {
    
      leftMeter[1].draw(g, x,scrH>>1);
      leftMeter[0].draw(g, x,scrH>>1);
    
    } else {
        
      leftMeter[2].draw(g, x, scrH>>1);

    }

    if ( x >= scrW) {
      done = true;
    }

  }

  final void paintRightMeter(Graphics g) {
    int 
      scrW = AppCanvas.getScreenWidth(),
      scrH = AppCanvas.getScreenHeight();

      int x = (scrW>>2) + (scrW>>1) + (scrW>>3);
      // Moves left by up to an eighth of the screen as offset approaches span.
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
   
    AppCanvas.clearKeys();
    switch (state) {
      case 1:
        // State 1 adds key 0 and falls through to add key 9 as well; state 3 gets only key 9.
        AppCanvas.addKey(0, 0);
      case 3:
        AppCanvas.addKey(9, 0);
    }
  }
}
