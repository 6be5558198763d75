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
  int[] sequence = new int[12];
  int round;
  int step;
  int showIndex;
  int stepsLeft;
  int stepSpeed;
  boolean failed;
  int length;
  private int streak;
  int pause;
  int delay;
  int lastValue;
  int lastIndex;
  
  int extraCount;

  public MemoryScreen(GameCanvas2 gameCanvas) {
    game = gameCanvas;
  }

  public final void setState(int st) {
    state = st;
    switch (state) {
      case 0:
        game.initScreen(22, AppCanvas.readString(131072), AppCanvas.readString(196614));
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
        // A new sequence is made once every round for the current length has been played; round
        // starts at 100 so the first visit always builds one.
        if (round >= length) {
          if (failed) {
            ++streak;
            if (streak >= 1) {
              // Length grows by one per streak point up to the 12 slots in sequence[].
              if (length < 12) {
                streak = 0;
                ++length;
              }
            }
          }
          for (int i = 0; i < length; ++i) {
            do
              sequence[i] = 1 + GameCanvas2.random(9);
            // Values run 1 to 9 and two neighbours are never equal, so each step is a visible
            // change.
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

	  game.stateChanged();
	  refreshKeys();


  }

  public final void refreshKeys() {
    
    AppCanvas.clearKeys();
    switch (state) {
      case 3:
        // State 3 adds key 0 then falls through; states 1, 2 and 4 add only key 9.
        AppCanvas.addKey(0, 0);
      case 1:
      case 2:
      case 4:
        AppCanvas.addKey(9, 0);
      default:
    }
  }

}
