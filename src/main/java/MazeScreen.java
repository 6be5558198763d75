/*
 * Builds and plays a random maze. generateMap grows a cell grid from a start shape that holds the
 * flag cell (value 14) by attaching random block shapes, puts the player on the walkable cell
 * farthest from that shape, and expands each cell into a 2 by 2 block of renderGrid sprite frames.
 * In state 1 the player steps over cells 1 to 14 and an isometric field centred on the player is
 * drawn, while state 2 shows an overview of the whole maze. Standing next to the flag gives state
 * 3, which adds time and enlarges the next maze, and state 4 submits progress. loadSprites must
 * run before setState(0), because generateMap uses the sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class MazeScreen {

  private GameCanvas2 game;
  private int state; // Current state

  /**
   * Points: 7 per completed maze.
   */
  public int progress;
  /**
   * Set by requestReset and consumed by update: state 0 goes to the overview, and in state 4
   * update returns 2.
   */
  private boolean resetPending;

  //Map array of movements and blocks
  private int cells[] = new int[40*50];
  // Cached movement array for drawing the actual map
  private int renderGrid[] = new int[80*100];

  /**
   * The start shape in the same layout as SHAPES: 5 by 5 cells, whose centre value 4 + (5 << 1) is
   * 14, the flag cell.
   */
  private static final int STEP_OFFSETS[] =  {
    5,5,0, -1,-2,-1 ,
    0,-1,1, 1,1,-1 ,
    -2,1,4 + (5 << 1), 1,-2,-1 ,
    1,1,1, -1,0,-1 ,
    -2,-1,0 };

  /**
   * A shape value of -1 leaves the cell unset for later shapes, 0 blocks it, 1 makes it walkable
   * and -2 marks an attachment point.
   */
  private static final int SHAPES[][] = {
    //Block shapes: width, height, then one value per cell
    {
      3,3, -1,-2,-1,-2,1,-2,-1,-2,-1,},
    {
      3,4, -1,-2,-1,0,1,0,0,1,0,-1,-2,-1,},
    {
      4,3, -1,0,0,-1,-2,1,1,-2,-1,0,0,-1,},
    {
      4,4, -1,0,0,0,-2,1,1,0,-1,0,1,0,-1,-1,-2,-1,},
    {
      4,4,-1,-1,-2,-1,-1,0,1,0,-2,1,1,0,-1,0,0,0,},
    {
      4,4, -1,-2,-1,-1,0,1,0,-1,0,1,1,-2,0,0,0,-1,},
    {
      4,4,0,0,0,-1,0,1,1,-2,0,1,0,-1,-1,-2,-1,-1,}
  };

  /**
   * The maze size in cells starts at 30 by 20 and grows by 2 in each direction per level, up to 50
   * by 40.
   */
  private int cols;
  private int rows;

  /**
   * Twice cols and rows: the part of renderGrid in use.
   */
  private int pixelWidth;

  private int pixelHeight;

  /**
   * The player's start cell, marked in the overview.
   */
  private int targetX;

  private int targetY;

  private int playerX;

  private int playerY;

  private int dir; // Current direction (0,1,2,3)
  private int prevX; // Position of previous player's move
  private int prevY;

  /**
   * Milliseconds left of the current step's scroll; a new step starts only at 0 or below, and each
   * step sets this to 400.
   */
  private int moveTimer;

  // Player gizmos in each direction
  private SpriteAnimation sprites[];

  private SpriteAnimation exitSprite;

  private SpriteAnimation wallSprite;

  private SpriteAnimation hazardSprite;

  private SpriteAnimation playerSprite;

  // Width and height of the tile sprites
  private int tileWidth;
  private int tileHeight;


  public MazeScreen(GameCanvas2 gc) {
    game = gc;
  }

  public final void loadSprites() {

    sprites = new SpriteAnimation[4];
    sprites[0] = new SpriteAnimation(ImageCache.createSprite(655365,false),false);
    sprites[2] = new SpriteAnimation(ImageCache.createSprite(786484,false),false);
    sprites[3] = new SpriteAnimation(ImageCache.createSprite(589906,false),false);
    sprites[1] = new SpriteAnimation(ImageCache.createSprite(589851,false),false);

    wallSprite = new SpriteAnimation(ImageCache.createSprite(524331,false),true);
    hazardSprite = new SpriteAnimation(ImageCache.createSprite(524339,false),true);

    exitSprite = new SpriteAnimation(ImageCache.createSprite(589842,false),false);
    playerSprite = new SpriteAnimation(ImageCache.createSprite(720922,false),false);

    // Width and height of tile
    tileWidth = wallSprite.findPartById(0).width;
    tileHeight = wallSprite.findPartById(0).height;
  
  }

  public final void setState( int st)
  {
    int oldState = state;
    state = st;
    switch (state) 
    {
    case 0:
      game.showDialog(13, 
          AppCanvas.readString(65542), 
          AppCanvas.readString(196614));
			game.setTimeLimit(60 * 1000);

      cols = 30;
      rows = 20;

      progress = 0;
      generateMap();
      break;
    case 2:

      // Coming from level complete, the overview shows a freshly built, larger maze.
      if (oldState == 3 )
        generateMap();

			// Opening the overview from play costs 6000 ms; arriving from state 0 or 3 costs
			// nothing.
			if (oldState == 1 )
				game.removeTime(6000);
      break;
    case 3: //Level complete
      progress += 7;

			game.addTime(30 * 1000);

      // Growth stops at 50 by 40, the largest size cells and renderGrid hold.
      if(cols < 50) cols +=2;
      if(rows < 40) rows +=2;
      break;
    case 4:
			game.submitScore(progress);
      break;
    default:
      break;
    }

		game.clearInput();
		refreshKeys();

  } 


  private void generateMap()
  {

    pixelWidth = cols<<1;
    pixelHeight= rows<<1;

    exitSprite.setFrameIndex(0);

    boolean mapOK = false;
    while (!mapOK)
    {
      System.out.println("Generating map");
      for( int i=0; i < cells.length; i++)
        cells[i] = -1; //init to not set
      int tgtPos;
      boolean added = false;
      tgtPos = 0;
      // The start shape is tried at random positions until it fits; tgtPos keeps its anchor for
      // the distance test below.
      while(!added) {
        tgtPos = GameCanvas2.randomInt( cells.length);
        added = placeShape( STEP_OFFSETS,cells,tgtPos);
      }
      //add some blocks
      int blockAim = cols*rows / 20;
      int blockCount = 0;
      //place no more blocks than aim*2 times to avoid infinite loops
      for(int j=0; j<blockAim<<1; j++) { 
        //select shape to place
        int[] tgtShape = SHAPES[GameCanvas2.randomInt( SHAPES.length )];

        //select position to place at
        int blockPos = GameCanvas2.randomInt( cells.length);
        // From a random cell the scan moves forward, wrapping at the end, to the first attachment
        // point where the shape fits; if none is found, this try places nothing.
        for(int i = 0; i < cells.length; i++) {
          if  
            ( (cells[blockPos] == -2) && 
              (placeShape( tgtShape, cells, blockPos))
            ) {
            blockCount++;
            break;
          }
          blockPos++;
          blockPos %= cells.length;
        }
      }
      System.out.println(".. block count "+ blockCount);
      if (blockCount < blockAim) { //try again
        System.out.println(".. failed");
        continue;
      }
      // Unset and attachment cells both become blocked.
      for( int i=0; i < cells.length; i++)
        if (cells[i] < 0) cells[i] = 0;

      //select the floor position farthest from the start shape
      int exitPos;
      int dist = 0;
      int maxDist = 0;
      exitPos = GameCanvas2.randomInt(cells.length);
      // The scan starts at a random cell and wraps, and only a strictly greater distance replaces
      // the best, so among equal distances the first one met wins.
      for(int i=0; i<cells.length; i++) {
        if (cells[exitPos]==1) {
          int exitX = exitPos % cols;
          int exitY = exitPos / cols;
          dist = Math.abs(exitX - tgtPos%cols) + 
            Math.abs(exitY - tgtPos/cols);
          if (dist > maxDist) {
            maxDist = dist;
            targetX = exitX;
            playerX = targetX;
            targetY = exitY;
            playerY = targetY;
          }
        }
        exitPos++;
        exitPos %= cells.length;
      }

      //copy cached map 
      for (int y=0; y<pixelHeight; y++) {
        for (int x=0; x<pixelWidth; x++) {
          int piece = cells[ (y>>1) *cols + (x>>1) ];
          
          // Only the lower right sub-cell of the flag cell keeps 14, so the flag is drawn once.
          // For example, flag cell (3, 2) covers x 6 to 7 and y 4 to 5, and only (7, 5) keeps 14.
          if ((piece == 14) &&
           ((y%2 != 1) || (x%2 != 1))
          ) piece = 1;
          renderGrid[ y*pixelWidth + x] = piece;
        }
      }

      //process further for edges
      for (int y=0; y<pixelHeight; y++) {
        for (int x=0; x<pixelWidth; x++) {
          int c = renderGrid[ y * pixelWidth + x ];
          // Shapes never touch the outer ring of cells, so every 1 lies at least two sub-cells
          // inside the grid and these neighbour reads stay in range.
          if (c != 1) continue;

          //we have a wall, determine repeat sprites for it
          boolean u = (renderGrid[ (y-1) * pixelWidth + x ] == 0);
          boolean d = (renderGrid[ (y+1) * pixelWidth + x ] == 0);
          boolean l = (renderGrid[ y * pixelWidth + x -1] == 0);
          boolean r = (renderGrid[ y * pixelWidth + x +1] == 0);
          boolean ul = (renderGrid[ (y-1) * pixelWidth + x -1] == 0);
          boolean ur = (renderGrid[ (y-1) * pixelWidth + x +1] == 0);
          boolean dl = (renderGrid[ (y+1) * pixelWidth + x -1] == 0);
          boolean dr = (renderGrid[ (y+1) * pixelWidth + x +1] == 0);

          // Frames are chosen in priority order: two blocked sides meeting at a corner give 2 to
          // 5, one blocked side gives 6 to 9, one blocked diagonal gives 10 to 13, and otherwise
          // the value stays 1.
          if (u && l) c=2;
          else if (u && r) c=3;
          else if (d && l) c=4;
          else if (d && r) c=5;

          else if (u) c=6;
          else if (d) c=7;
          else if (l) c=8;
          else if (r) c=9;

          else if (ul) c=10;
          else if (ur) c=11;
          else if (dl) c=12;
          else if (dr) c=13;

          renderGrid[ y * pixelWidth + x ] = c;

        } //each col (x) checked
      } //each row (y) checked

      //overall map values calculated
      //procede to decorate randomly
      for (int y=0; y<pixelHeight; y++) {
        for (int x=0; x<pixelWidth; x++) {
          int c = renderGrid[ y * pixelWidth + x ];
          if (c != 0) continue;

          // About one blocked sub-cell in five gets a hazard frame from 15 to 18.
          int att = GameCanvas2.randomInt(20);
          if (att < 4) {
            c = 15 + att;
          }
          renderGrid[ y * pixelWidth + x ] = c;
        }
      }

      mapOK = true;
      System.out.println(".. ok");
    }
    //Start facing down

    dir = 2;
    sprites[dir].setFrameIndex( sprites[dir].getFrameCount()-1 );
    sprites[dir].advance(10000);

  } // end generateMap


  /**
   * Tries each attachment cell (-2) of the shape as the anchor, starting from a random one and
   * wrapping, and writes the shape only after a dry run succeeds. The dry run matters because
   * tryPlaceAt writes as it checks, so a failing real run would leave part of a shape behind.
   * Returns false if no anchor fits.
   */
  private boolean placeShape( 
      int[] shape, int[] target, int tgtPos )
  {
    boolean fits = false;
    int avail = shape[0];
    int accept = shape[1];
    int ptr = GameCanvas2.randomInt( avail * accept );
    for (int c=0; c < avail*accept; c++) {
      if (shape[ptr+2] == -2
          && 
          (
           ( fits = tryPlaceAt(shape, target, tgtPos, ptr, true))
          )
         )
      {
        tryPlaceAt( shape, target, tgtPos, ptr, false);
        //anchor cell becomes floor
        target[tgtPos] = 1;
        break;
      }
      ptr++;
      ptr %= avail*accept;
    }
    return fits;
  }

  private boolean tryPlaceAt(
      int[] shape, int[] target, int tgtPos, int shapePos, 
      boolean dryRun)
  {

    int relX = tgtPos % cols;
    int relY = tgtPos / cols;

    int avail = shape[ 0 ];
    int accept = shape[ 1 ];

    int shapeX = shapePos % avail;
    int shapeY = shapePos / avail;

    // The shape is shifted so its cell shapePos lands on tgtPos. For example, a 3 by 3 shape with
    // shapePos 1 (column 1, row 0) and tgtPos at column 10, row 5 gets its top left corner at
    // column 9, row 5.
    relX -= shapeX;
    relY -= shapeY;

    int shapeByte = 0;
    for(int y=relY ; y < relY+accept; y++) {
      for(int x=relX ; x < relX+avail; x++) {
        // Rejecting the outer ring keeps the ring blocked and also stops a shape from wrapping
        // into the next row.
        if ((x<=0) || (x>=cols-1) || (y<=0) || (y>=rows-1)) {
          //reject - out of bounds
          return false;
        }
        int targetByte = y*cols + x;
        int shapeId = shape[ 2 + shapeByte ];
        // Unset (-1) and attachment (-2) cells may be covered; any value 0 or above rejects the
        // shape.
        if (target[targetByte] >=0 ) {
          //reject, square not empty
          return false;
        }
        if (!dryRun) {
          target[targetByte] = shapeId;
        }
        shapeByte++;
      }
    }

    return true;
  }

  public final int update(int dt)
  {
    if (resetPending) {
      resetPending = false;
      if (state == 0)
        setState(2);
      else if (state == 4)
        return 2;
    }

    // The game timer runs in the overview too.
    if (state == 1 || state == 2) {

      int k = game.updateTimer(dt);
      moveTimer -= dt;
      sprites[dir].advance(dt);

      //game over
      if (k == 3) {
        setState(4);
      }
      else if (k == 0 || k == 1) {

        if (state == 1) {

          //jump next to the flag
          if (game.cheatRequested)
          {
            game.cheatRequested = false;
            // The player is moved to the cell right of the first flag cell in scan order, which
            // puts the player next to the flag.
            for( int i=0; i<cells.length; i++) 
              if (cells[i] == 14) {
                playerY = i / cols;
                playerX = (i % cols) + 1;
                break;
              }
          }

          // While no orthogonal neighbour is the flag, the player can move or open the overview.
          // Once one is, the level ends as soon as the current step's 400 ms are over.
          if (
              (cells[ (playerY-1) *cols + playerX ]!=14) &&
              (cells[ (playerY+1) *cols + playerX ]!=14) &&
              (cells[ playerY*cols + playerX-1]!=14) &&
              (cells[ playerY*cols + playerX+1]!=14)
             )
          { //player must reach target for puzzle to end

            int destX = playerX, destY = playerY;
            int newDir = 0;

            // Only one direction is taken per step, checked in the order up, down, left, right.
            if (moveTimer<=0) {
              if ((game.keyState & 4) != 0) {
                destY--;
                newDir = 0;
              }
              else if ((game.keyState & 8) != 0) {
                destY++;
                newDir = 2;
              }
              else if ((game.keyState & 1) != 0) {
                destX--;
                newDir = 3;
              }
              else if ((game.keyState & 2) != 0) {
                destX++;
                newDir = 1;
              }

              // With no key pressed the destination is the player's own cell, so nothing moves. A
              // step needs a target value from 1 to 14, and the blocked outer ring keeps the
              // player inside the grid.
              int destBlock = cells[destY*cols + destX];

              if (
                  ((destX != playerX)||
                   (destY != playerY)) // new pos
                  && 
                  (destBlock >0)  // tile space
                  && 
                  (destBlock <=14)
                 )
              {
                // Store last position
                prevX = playerX;
                prevY = playerY;
                // Move to queried position.
                playerX = destX;
                playerY = destY;
                moveTimer = 400;
                dir = newDir;
                sprites[dir].setFrameIndex(0);

              }
            }

            // Soft command 22 or fire opens the overview, which costs 6000 ms.
            if ( game.lastKey == 22 ||
                (game.keyState & 0x10) != 0)
            {
              setState(2);
            }

          } //player next to the flag
          else if (moveTimer < 0) {
            setState(3);
          }

        } 
        else //STATE==2 OVERVIEW
        {
          //return to maze on key
          if (
              (game.lastKey == 1) ||
              (game.keyState & 0x10) != 0
             )
          {
            setState(1);
          }
        } 
      }

    } 
    else if (state == 3) {
      exitSprite.advance(dt);
      if (exitSprite.isFinished()) {
        setState(2);
      }
    }
    return 0;
  } 


  public final void paint(Graphics g)
  {
    AppCanvas.getScreenWidth();
    AppCanvas.getScreenHeight();

    int xOff = 0, yOff = 0;

    // During a step the scene is shifted by the step's screen vector times moveTimer / 400, so it
    // starts at the previous cell's view and slides to the new one. For example, a step down with
    // tileWidth 16, tileHeight 8 and moveTimer 200 gives xOff -16 and yOff 8.
    if (moveTimer>0) { //perform move scroll

      if (prevY != playerY ) { // vertical move

        xOff = -(playerY - prevY)*(tileWidth << 1)*moveTimer/400;
        yOff = (playerY - prevY)*(tileHeight << 1)*moveTimer/400;
      } else { // horizontal move
        xOff = (playerX - prevX)*(tileWidth << 1)*moveTimer/400;
        yOff = (playerX - prevX)*(tileHeight << 1)*moveTimer/400;
      }

    }
    // The three passes set the draw order: walls and floor first, then front pieces and the
    // player, then the front pieces that must cover the player.
    drawGrid( g,xOff, yOff, false, false );
    drawGrid( g,xOff, yOff, true, true );
    drawGrid( g,xOff, yOff, true, false );

    if(state == 2)
    //overview
    {

      int 
        scrW = AppCanvas.getScreenWidth(),
        scrH = AppCanvas.getScreenHeight();
        
        // The square size is the largest that fits cols across the width less the menu bar and 10,
        // and rows into the play height. For example, width 240, a 30 wide menu bar and 30 columns
        // give 6.
        int square = (scrW - game.menuBar.getBoundsWidth() - 10)/cols;
        square = Math.min( square, (scrH- game.getPlayAreaTop()- game.menuBar.getBoundsHeight())/rows);
        
        int mapW = square * cols ;
        int mapH = square * rows;
      int xs = ((scrW - mapW)>>1),
          ys = (game.getPlayAreaTop()) + ((scrH - game.getPlayAreaTop()- mapH)>>2);
      
      game.drawPanel(g,xs,ys, mapW, mapH);
      
      
      
      for(int y=0; y<rows; y++){
        for(int x=0; x<cols; x++){
          
          int c;
          
          // Walkable cells are white; the flag cell gets player frame 1 and the start cell frame
          // 0.
          if ((c = cells[y * cols + x])>=1 && c<=14) {

            g.setColor(16777215);
            g.fillRect(xs + square*x,ys + square*y,
              square,square);

          }

          if (c == 14) {
            playerSprite.setFrameIndex(1);
            playerSprite.draw(g, 
              xs + square*x + (square>>1),
              ys + square*y + (square>>1));
          }

          if (y == targetY && x == targetX) {
            playerSprite.setFrameIndex(0);
            playerSprite.draw(g, 
              xs + square*x + (square>>1),
              ys + square*y + (square>>1));
          }

        }
      }
      
    }

  }

  private void drawGrid(
      Graphics g, 
      int xOff, int yOff,
      boolean frontPieces,
      boolean showPlayer)
  {
    int scrW = AppCanvas.getScreenWidth();
    int scrH = AppCanvas.getScreenHeight();

    // The visible columns and rows include 4 spare and are forced odd so one sits at the centre.
    // For example, width 240 with tileWidth 16 gives 11 columns and xs = 120 - 5 * 32 = -40.
    int visX = scrW / (tileWidth<<1) + 4;
    int visY = scrH / (tileHeight<<1) + 4;

    if ((visX % 2) == 0) visX -= 1;
    if ((visY % 2) == 0) visY -= 1;

    int xs = (scrW>>1) - (visX>>1)*(tileWidth<<1);
    int ys = (scrH>>1) - (visY>>1)*(tileHeight<<1);

    // These starts put sub-cell (2 * playerX, 2 * playerY) in the middle column of the middle row,
    // drawn at the screen centre; stepping along a half-row adds 1 to mapX and takes 1 from mapY.
    int startX = (playerX << 1) - (visX>>1) - (visY>>1);
    int startY = (playerY << 1) + (visX>>1) - (visY>>1);

    for (int y=0; y<visY; y++) {
      int drawX = xs;
      int drawY = ys;
      int mapX = startX;
      int mapY = startY;
      for (int h=0; h<2; h++) {
        for (int x=0; x<visX; x++) {
          if (
              (mapX<0) || 
              (mapX>=pixelWidth) || 
              (mapY<0) || 
              (mapY>=pixelHeight)
             )
          {
            // Outside the map, the background pass fills in wall frame 0.
            if (!frontPieces) { 
              wallSprite.setFrameIndex(0);
              wallSprite.draw(g, 
                  drawX+xOff, 
                  drawY+yOff);
            }

          } else {
            int c = renderGrid[ mapY * pixelWidth + mapX ];
            if (frontPieces) { //hazard sprites layer

              // Hazards are split around the player: with showPlayer set, a hazard is drawn if its
              // cell comes before the player's, comparing columns first after a vertical step and
              // rows first after a horizontal one. The pass without the player draws those that
              // come after.
              if (c >= 15) { //hazard
                if
                ( 
                 (
                  showPlayer && (
                  ( 
                   ((playerY-prevY != 0))
                   &&
                   ((mapX>>1 < playerX) || 
                    (
                     (mapX>>1 == playerX) &&
                     (mapY>>1 < playerY)
                    )
                   )
                  )
                  ||
                  (
                   (playerX-prevX != 0)
                   &&
                   ((mapY>>1 < playerY) ||
                    (
                     (mapY>>1 == playerY) &&
                     (mapX>>1 < playerX)
                    )
                   ) 
                  ) 
                  )
                 )
                 ||
                 (
                  (!showPlayer) && (
                   (
                    ((playerY-prevY != 0))
                    &&
                    ((mapX>>1 > playerX) || 
                     (
                      (mapX>>1 == playerX) &&
                      (mapY>>1 > playerY)
                     )
                    )
                   ) 
                   ||
                   (
                    (playerX-prevX != 0)
                    &&
                    ((mapY>>1 > playerY) || 
                     (
                      (mapY>>1 == playerY) &&
                      (mapX>>1 > playerX)
                     )
                    ) 
                   )
                  )
                 )
                 ) {
                  hazardSprite.setFrameIndex(c-15);
                  hazardSprite.draw(g, 
                      drawX+xOff,
                      drawY+yOff); 
                }
              }
              // check exit
              else if (c==14) {
                exitSprite.draw(g, 
                  drawX+xOff,
                  drawY+yOff-tileHeight);
              } //hazard/exit

            } //frontPieces==true
            else if (c>=0 && c<=14) {
              //wall sprite
              if (c==14) c=1;
              wallSprite.setFrameIndex(c);
              wallSprite.draw(g, 
                  drawX+xOff,
                  drawY+yOff);
            } //wall sprite check

          } //mapX in range

          drawX += tileWidth<<1;
          mapX++;
          mapY--;
        }

        // The second half-row starts one sub-cell further along x, offset by one tileWidth and one
        // tileHeight, and fills the gaps of the first.
        drawX = xs + tileWidth;
        mapX = startX + 1;
        mapY = startY;
        drawY = ys + tileHeight;
      } //h = 0, 1
      ys += tileHeight<<1;
      startX ++;
      startY ++;
    } //draw tile loop: x


    // The player is drawn at the screen centre, tileHeight lower, after the hazards that lie
    // behind it.
    if (showPlayer) {
      int x = scrW>>1;
      int y = (scrH>>1) + tileHeight;
      //draw player sprite
      sprites[dir].draw(g, x, y);
    }

  }

  public final void refreshKeys(){

		AppCanvas.resetSoftKeys();

    // State 2 has no break, but the cases after it are empty, so state 3 and others set no soft
    // keys.
    switch (state) {
    case 1: //gameplay

      AppCanvas.setSoftKey(22,0);
      AppCanvas.setSoftKey(9,0);
      break;
    case 2:
      AppCanvas.setSoftKey(1,0);
      AppCanvas.setSoftKey(9,0);
    case 3:
      default:
    }
  }

  public final void requestReset() {
    resetPending = true;
  }

  /**
   * Returns 3 only during play.
   */
  public final int getNextScreen() {
    if (state == 1)
      return 3;
    else
      return 0;
  }

  public final void releaseSprites() {
    for (int i=0; i<sprites.length; i++)
      sprites[i].release();

    wallSprite.release();
    hazardSprite.release();

    exitSprite.release();
    playerSprite.release();
  }

}
