/**
 * Runs two game flows as static state machines over arrays held in an Object[] state. setState,
 * handleInput and resetState drive a 4x4 grid puzzle. In it, state[0] holds a generated hidden
 * grid, state[1] the player's grid, state[2] boolean flags and state[3] the ints listed below, and
 * state[10] goes to Engine for messages, input and scoring. handleInput takes the elapsed time,
 * moves a cursor, opens a cell for editing and, on submit, compares the two grids and switches to
 * the result state. initialize and setupLevel use a different layout: ints in state[2], cards in
 * state[13], goals in state[15] and the Engine object in state[12]. With it they run a counting
 * quiz whose answer choices are dealt per goal.
 */
public final class Dashboard
{
  public int score;
  Sprite next;
  Sprite pieceSprite;
  Sprite display;
  int count;
  int[] slots = new int[16];
  int anchor;
  /**
   * Rounds won since the menu was last entered: reset in state 0, incremented on each correct
   * result, and compared against levelThresholds to choose how many hidden cells the next grid
   * marks.
   */
  private static int counter;

	// Values in (int[]) state[3]:
	//[0] = state
	//[1] = points earned
	//[2] = cursor column
	//[3] = cursor row
	//[4] = selected cell (-1 when none)
	//[5] = result display timer
  public static final void setState(Object[] state, int newState)
  {

  	int points;

    ((int[])state[3])[0] = newState;
    switch(((int[])state[3])[0])
      {
    	case 0: //main menu
	
    		Engine.setMessage((Object[])state[10], 19, Engine.getString(121), Engine.getString(129));
    		Engine.setTimeout((Object[])state[10], 60000);
    		((int[])state[3])[1] = 0;
    		// Back on the menu the win count restarts, so the next game starts with the lowest
    		// grid target.
    		counter = 0;
    		((boolean[])state[2])[2] = false;
			break;
    	
        case 1: //build a new hidden grid
			
          // The flag is set only by state 2, so returning from editing a cell keeps the current
          // grid and player input; any other entry regenerates.
          if(!((boolean[])state[2])[2])
          {
            ((Display)state[4]).clear(0);
            Object[] game = state;
            
            int filled = 0;
            int target = 5;
            // Every row whose win requirement in [1] is met overwrites the target, so the last
            // satisfied row wins; with none met the target stays 5. Example: rows {4,0} and {6,3}
            // with counter 3 give 6.
            for(int i = 0; i < Engine.levelThresholds.length; i++)
            {
              if(counter >= Engine.levelThresholds[i][1])
                target = Engine.levelThresholds[i][0]; //number of marked cells for the level
            }
            // regenerate until exactly the target number of cells is marked
            while(filled != target)
            {
            	// Each pass rewrites all 16 cells in row-major order, so cells to the left in the
            	// same row are already fresh when the neighbour rules below read them.
            	for(byte row = 0; row < 4; row++)
                for(byte col = 0; col < 4; col++)
                {
                	// Row-major index: row 2, column 1 gives 9.
                	int cell = (row << 2) + col; 
                	int roll;
                	// Roll 0 (one in four) may place a 3, rolls 1 and 2 a 1 or a 2, and roll 3
                	// leaves the cell empty.
                	if((roll = Engine.random(4)) == 0)
                	{
                    // A 3 needs a column from 1 to 2, a left hidden cell that is not 3, and both
                    // horizontal neighbours in the player's grid (state[1]) equal to 0; the
                    // ternaries turn an out-of-row neighbour into a refusal.
                    if(col > 0 && ((byte[])game[0])[cell - 1] != 3 && !((cell % 4) - 1 < 0 ? true : ((byte[])game[1])[cell - 1] != 0) && !((cell % 4) + 1 >= 4 ? true : ((byte[])game[1])[cell + 1] != 0))
                			((byte[])game[0])[cell] = 3;
                		else
                			((byte[])game[0])[cell] = 0;
                	}
                	else if(roll == 1)
                	{
                		// A 1 is refused after a 2 directly to its left, or when the cell two to
                		// the left holds a 1 or 2; refused cells become 0.
                		if(col - 1 > -1 && ((byte[])game[0])[cell - 1] == 2 || col - 2 > -1 && (((byte[])game[0])[cell - 2] == 1 || ((byte[])game[0])[cell - 2] == 2))
                			((byte[])game[0])[cell] = 0;
                		else
                			((byte[])game[0])[cell] = 1;
                	}
                	else if(roll == 2)
                	{
                		// A 2 is refused after a 1 directly to its left, with the same
                		// two-to-the-left rule as for 1.
                		if(col - 1 > -1 && ((byte[])game[0])[cell - 1] == 1 || col - 2 > -1 && (((byte[])game[0])[cell - 2] == 1 || ((byte[])game[0])[cell - 2] == 2))
                			((byte[])game[0])[cell] = 0;
                		else
                			((byte[])game[0])[cell] = 2;
                	}
                	else
		{
                  ((byte[])game[0])[cell] = 0;
                }

                }
              // Non-zero cells are counted after each full pass; the whole grid is redrawn, not
              // patched, until the count equals the target.
              filled = 0;
              for(int i = 0; i < ((byte[])game[0]).length; i++)
              {
                if(((byte[])game[0])[i] != 0)
                  filled++;
              }
            }

            ((boolean[])game[2])[1] = false;
            ((int[])game[3])[4] = -1; //no cell selected
            ((int[])game[3])[2] = 0; //column
            ((int[])game[3])[3] = 0; //row
            // The player's grid is cleared only here, after generation, so the neighbour test
            // above reads the previous round's entries.
            for(byte i = 0; i < ((byte[])game[0]).length; i++)
              ((byte[])game[1])[i] = 0;
            ((Sprite[])game[9])[0].setValue(0);
            ((Sprite[])game[9])[1].setValue(0);
          }
          ((boolean[])state[2])[2] = false;
			break;
    	
        // Setting the flag marks that state 1 will be re-entered from editing, so case 1 skips
        // regeneration once.
        case 2: //editing the selected cell
			
          ((boolean[])state[2])[2] = true;
			break;
    	
        // The result stays on screen for 1000 units of elapsed time, counted down by handleInput
        // in state 3.
        case 3: //result
			
          ((int[])state[3])[5] = 1000;
          // The win flag is computed by handleInput just before this transition; a correct grid
          // adds 7 points and one win, a wrong one only adds time.
          if(((boolean[])state[2])[1])
          {
            points = ((int[])state[3])[1] + 7;
            ((int[])state[3])[1] = points;
            Engine.addScore((Object[])state[10], 10000);
            ++counter;
          }
          else
          {
            Engine.addTime((Object[])state[10], 5000);
          }
			break;
    	
        case 4:
			
          // The accumulated points, not the Engine score, are passed as the level result.
          Engine.setLevel((Object[])state[10], ((int[])state[3])[1]);
			break;
    	default:
			break;
      }
    Engine.refresh((Object[])state[10]);
    resetState(state);
  }

  public static final int handleInput(Object[] state, int elapsed)
  {
    int result;
    // A pending confirm flag is consumed once: on the menu it starts the game and, since the state
    // is now 1, the same call goes on to poll input below; in state 4 it returns 2 to the caller.
    if(((boolean[])state[2])[0])
    {
  
      ((boolean[])state[2])[0] = false;
      if(((int[])state[3])[0] == 0)//keyboard confirm on the main menu
      {
        setState(state, 1);//start main game
      }
      else if(((int[])state[3])[0] == 4)
      {
        return 2;
      }
    }

    if(((int[])state[3])[0] == 1)
    {
      // A poll result of 3 ends the game through state 4; only 0 and 1 are treated as input, and
      // any other value returns without a refresh.
      if((result = Engine.pollInput((Object[])state[10], elapsed)) == 3)
      {
        setState(state, 4);
        return 0;
      }
      if(result == 0 || result == 1)
      {
        int column;
        int row;
        column = ((int[])state[3])[2];
        row = ((int[])state[3])[3];

        // When Engine input field [2] is 0 the grids are compared; otherwise field [1] is a bit
        // mask tested in order 16 select, 4 up, 8 down, 1 left, 2 right, so one action is handled
        // per call.
        if(((int[])((Object[])state[10])[2])[2] == 0)
        { //check whether every cell matches the hidden grid
          ((boolean[])state[2])[1] = true;
          // Any single mismatch between hidden and player cells clears the win flag; a full match
          // leaves it set for state 3.
          for(byte i = 0; i < ((byte[])state[0]).length; i++)
          {
            if(((byte[])state[0])[i] != ((byte[])state[1])[i])
            {
              ((boolean[])state[2])[1] = false;
              break;
            }
          }
          setState(state, 3);
        }
        else if((((int[])((Object[])state[10])[2])[1] & 16) != 0)
        {
          // Example: cursor row 2, column 3 selects cell 11.
          int cell = (((int[])state[3])[3] << 2) + ((int[])state[3])[2];
          ((int[])state[3])[4] = cell;
          setState(state, 2);
        }
        else if((((int[])((Object[])state[10])[2])[1] & 4) != 0) //UP
        {
          // Cursor moves wrap on the 4x4 board: up from row 0 goes to row 3, right from column 3
          // to column 0.
          if(--row < 0)
            row = 3;
        }
        else if((((int[])((Object[])state[10])[2])[1] & 8) != 0) //DOWN
        {
          if(++row > 3)
            row = 0;
        }
        else if((((int[])((Object[])state[10])[2])[1] & 1) != 0) //LEFT
        {
          if(--column < 0)
            column = 3;
        }
        else if((((int[])((Object[])state[10])[2])[1] & 2) != 0) //RIGHT
        {   
          if(++column > 3)
            column = 0;
        }
		 //store new cursor position
       
        ((int[])state[3])[2] = column;
        ((int[])state[3])[3] = row;
      }
      else
      {
        return 0;
      }
    }
    else if(((int[])state[3])[0] == 2)//editing the selected cell
    {
      ((Display)state[4]).highlight(elapsed);
      if((result = Engine.pollInput((Object[])state[10], elapsed)) == 3)
      {
        setState(state, 4);
        return 0;
      }
      if((result == 0 || result == 1))
      {
        // While editing, left and right with the select bit clear are forwarded to the display as
        // key codes; a select or a field [2] of 0 commits the display's current kind to the cell.
        if(((int[])((Object[])state[10])[2])[2] != 0 && (((int[])((Object[])state[10])[2])[1] & 16) == 0)
        {
          if((((int[])((Object[])state[10])[2])[1] & 1) != 0) //LEFT
          {
            ((Display)state[4]).sendKey(52, 0);
          }
          else if((((int[])((Object[])state[10])[2])[1] & 2) != 0) //RIGHT
          {
            ((Display)state[4]).sendKey(54, 0);
          }
        }
        else
        {
		//store the chosen value in the selected cell
          if(((Display)state[4]).kind == 0)
          {
            ((byte[])state[1])[((int[])state[3])[4]] = 3;
          }
          else if(((Display)state[4]).kind == 1)
          {
            ((byte[])state[1])[((int[])state[3])[4]] = 2;
          }
          else if(((Display)state[4]).kind == 2)
          {
            ((byte[])state[1])[((int[])state[3])[4]] = 1;
          }
          else if(((Display)state[4]).kind == 3)
          {
            ((byte[])state[1])[((int[])state[3])[4]] = 0;
          }
          ((int[])state[3])[4] = -1;
          // Display kinds map to cell values in reverse, kind 0 to 3 through kind 3 to 0; state 1
          // then keeps the grid because state 2 set the skip flag.
          setState(state, 1);
        }
        Engine.refresh((Object[])state[10]);
      }
	  // Editing always returns 0 and refreshes only after a handled input.
	  return 0;
    }
    else if(((int[])state[3])[0] == 3)//showing the result
    {
      ((Sprite[])state[9])[0].tick(elapsed);
      ((Sprite[])state[9])[1].tick(elapsed);

      ((int[])state[3])[5] -= elapsed;
      // Example: starting at 1000 with 250 per call, the fourth call reaches 0 and a new grid is
      // built, since case 1 cleared the skip flag after the last edit.
      if(((int[])state[3])[5] <= 0)
      {
        setState(state, 1);
      }
    }
    else
    {
      // States 0 and 4 without a pending confirm do nothing here.
      return 0;
    }
    Engine.refresh((Object[])state[10]);
    return 0;
  }

  public static final void resetState(Object[] state)
  {
    // The panel is cleared on every transition; states 1 and 3 also zero Engine flags 0 and 9, and
    // state 2 shows the editing display.
    Engine.clearPanel();
    switch(((int[])state[3])[0])
      {
    	case 1:
    		Engine.setFlag(0, 0);
    		Engine.setFlag(9, 0);
    		return;
        case 2:
			
          ((Display)state[4]).setVisible(true);
			break;
    	
        case 3:
    		Engine.setFlag(0, 0);
    		Engine.setFlag(9, 0);
			break;
    	default:
			break;
      }
  }

  /**
   * Allocates the quiz's arrays with sizes matching the caps in setupLevel: 6 answer slots, up to
   * 20 cards of 4 ints, up to 3 goals of 2 ints, and 16 ints of round state.
   */
  public static void initialize(Object[] state, Object[] shared)
  {//memory allocations
    state[1] = new boolean[1];
    state[2] = new int[16];
    state[13] = new int[20][4];
    state[15] = new int[3][2];
    state[0] = new int[6];
    state[12] = shared;
  }

  /**
   * The phase is stored in [2][0]; each call runs that phase's setup, then refreshes and calls
   * finishPhase.
   */
  public static final void setupLevel(Object[] state, int phase)
  {
    ((int[])state[2])[0] = phase;
    switch(((int[])state[2])[0])
      {
    	// Phase 0 resets difficulty to 3 cards, 1 goal, 3 choices and 1 column, zeroes every
    	// progress counter, the pending increment [11] and the score [1], and sets [2] to -2000.
    	case 0:
			
    		Engine.setMessage((Object[])state[12], 2, Engine.getString(103), Engine.getString(129));
    		Engine.setTimeout((Object[])state[12], 25000);
    		((int[])state[2])[3] = 3;
    		((int[])state[2])[4] = 0;
    		((int[])state[2])[5] = 1;
    		((int[])state[2])[6] = 0;
    		((int[])state[2])[7] = 3;
    		((int[])state[2])[8] = 0;
    		((int[])state[2])[9] = 1;
    		((int[])state[2])[10] = 0;
    		((int[])state[2])[11] = 0;
    		((int[])state[2])[2] = -2000;
    		((int[])state[2])[1] = 0;
			break;
    	
        case 1:{//raise the difficulty and deal a new round
          {int cards;
			int goals;
			int choices;
			int columns;
// Each difficulty value has a progress counter fed by the pending increment [11]: cards rise every
// 3 points to at most 20, goals every 4 to at most 3, choices every 3 to at most 6, columns every
// point to at most 5. Only one step is taken per call; example: progress 2 plus increment 2 gives
// 4, so cards go from 3 to 4 and progress keeps 1.
cards = ((int[])state[2])[4] + ((int[])state[2])[11];
          ((int[])state[2])[4] = cards;
          if(((int[])state[2])[4] >= 3 && ((int[])state[2])[3] < 20)
          {
            cards = ((int[])state[2])[4] - 3;
            ((int[])state[2])[4] = cards;
            cards = ((int[])state[2])[3] + 1;
            ((int[])state[2])[3] = cards;
          }goals = ((int[])state[2])[6] + ((int[])state[2])[11];
          ((int[])state[2])[6] = goals;
          if(((int[])state[2])[6] >= 4 && ((int[])state[2])[5] < 3)
          {
            goals = ((int[])state[2])[6] - 4;
            ((int[])state[2])[6] = goals;
            goals = ((int[])state[2])[5] + 1;
            ((int[])state[2])[5] = goals;
          }choices = ((int[])state[2])[8] + ((int[])state[2])[11];
          ((int[])state[2])[8] = choices;
          if(((int[])state[2])[8] >= 3 && ((int[])state[2])[7] < 6)
          {
            choices = ((int[])state[2])[8] - 3;
            ((int[])state[2])[8] = choices;
            choices = ((int[])state[2])[7] + 1;
            ((int[])state[2])[7] = choices;
          }columns = ((int[])state[2])[10] + ((int[])state[2])[11];
          ((int[])state[2])[10] = columns;
          if(((int[])state[2])[10] >= 1 && ((int[])state[2])[9] < 5)
          {
            columns = ((int[])state[2])[10] - 1;
            ((int[])state[2])[10] = columns;
            columns = ((int[])state[2])[9] + 1;
            ((int[])state[2])[9] = columns;
          }
          ((int[])state[2])[11] = 0;
          ((int[])state[2])[12] = 0;
         }Object[] game = state;
          // Each card gets a type 0 to 2 in [0], a column below the column count in [1], a value 0
          // to 2 in [2] and 0 in [3].
          for(int i = 0; i < ((int[])game[2])[3]; i++)
          {
            ((int[][])game[13])[i][0] = Engine.random(3);
            ((int[][])game[13])[i][1] = Engine.random(((int[])game[2])[9]);
            ((int[][])game[13])[i][2] = Engine.random(3);
            ((int[][])game[13])[i][3] = 0;
          }
          for(int goal = 0; goal < ((int[])game[2])[5]; goal++) //re-run until no duplicate card id
          {
            int duplicate;
            do 
            {
              ((int[][])game[15])[goal][0] = Engine.random(7);
              ((int[][])game[15])[goal][1] = Engine.random(((int[])game[2])[9]);
              duplicate = 0;
              // Only the goal kind must be unique; with at most 3 goals and 7 kinds the retry loop
              // can always find one.
              for(int j = 0; j < goal; j++)
              {
                if(((int[][])game[15])[j][0] == ((int[][])game[15])[goal][0])
                {
                  duplicate = 1;
                  break;
                }
              }
            } while(duplicate != 0);

          }

          // The sign of [2] follows whether the first card's [2] value is 2.
          if(((int[][])game[13])[0][2] == 2)
          {
            ((int[])game[2])[2] = 2000;
          }
          else
          {
            ((int[])game[2])[2] = -2000;
          }

          ((int[])game[2])[15] = 1;
			break;}
    	
        case 2:{//show the question and the answer choices
			
          Object[] game = state;
          // Six slots are cleared, the most choices setupLevel allows, so items from a larger
          // earlier round are removed.
          for(int slot = 0; slot < 6; slot++)
          {
            ((Display)game[3]).clearSlot(slot);
          }

          int[] goal = ((int[][])game[15])[((int[])game[2])[12]];
          Object[] source = game;
          int matches = 0;
          // Kinds 0 to 3 count over all cards and kinds 4 to 6 only over cards in the goal's
          // column; type 2 passes both type tests and counts double in kinds 3 and 6. Example:
          // kind 3 with card types 2, 0, 1 gives 2+1+1 = 4.
          switch(goal[0]) //count the cards that match the goal
            {
          	case 0:
			
            	for(int i = 0; i < ((int[])source[2])[3]; i++)
              {
                if(((int[][])source[13])[i][0] == 0 || ((int[][])source[13])[i][0] == 2)
                {
                  matches++;
                }
              }
            	break;
          	
            case 1:
				
              for(int i = 0; i < ((int[])source[2])[3]; i++)
              {
                if(((int[][])source[13])[i][0] == 1 || ((int[][])source[13])[i][0] == 2)
                {
                  matches++;
                }
              }
				break;
          	
            case 2:
				
              for(int i = 0; i < ((int[])source[2])[3]; i++)
              {
                if(((int[][])source[13])[i][0] == 2)
                {
                  matches++;
                }
              }
				break;
          	
            case 3:
				
              for(int i = 0; i < ((int[])source[2])[3]; i++)
              {
                if(((int[][])source[13])[i][0] == 2)
                {
                  matches += 2;
                }
            	  else
            	  {
            		  matches++;
            	  }
              }
				break;
          	
            case 4: //same column only
				
              for(int i = 0; i < ((int[])source[2])[3]; i++)
              {
                if(((int[][])source[13])[i][1] == goal[1] && (((int[][])source[13])[i][0] == 0 || ((int[][])source[13])[i][0] == 2))
                {
                  matches++;
                }
              }
				break;
          	
            case 5: //same column only
				
              for(int i = 0; i < ((int[])source[2])[3]; i++)
              {
                if(((int[][])source[13])[i][1] == goal[1] &&(((int[][])source[13])[i][0] == 1 || ((int[][])source[13])[i][0] == 2))
                {
                  matches++;
                }
              }
				break;
          	
            case 6: //same column only
				
              for(int i = 0; i < ((int[])source[2])[3]; i++)
              {
                if(((int[][])source[13])[i][1] == goal[1])
                {
                  if(((int[][])source[13])[i][0] == 2)
                  {
                    matches += 2;
                  }
            	  else
            	  {
            		  matches++;
            	  }
                }
              }
				break;
          	default:
				break;
            }
          int answer = matches;

          // The correct count goes into a random choice slot, recorded in [13].
          int answerSlot = ((int[])game[2])[13] = Engine.random(((int[])game[2])[7]);
          ((int[])game[0])[answerSlot] = answer;
          int range = ((int[])game[2])[3];
          // Wrong answers are drawn from 1 to the card count, doubled for the double-counting
          // kinds 3 and 6 so they span the same range as the answer.
          if(((int[][])game[15])[((int[])game[2])[12]][0] == 3 || ((int[][])game[15])[((int[])game[2])[12]][0] == 6)
            range = ((int[])game[2])[3] << 1;
          // fill the other slots with distinct wrong numbers
          for(int slot = 0; slot < ((int[])game[2])[7]; slot++)
          {
            if(slot != ((int[])game[2])[13])
            {
              int duplicate;
              do
              {
                // A draw is rejected if it equals the answer or any earlier slot, so all choices
                // differ.
                duplicate = 0;
                ((int[])game[0])[slot] = 1 + Engine.random(range);
                if(((int[])game[0])[slot] != answer)
                {
                  for(int j = 0; j < slot; j++)
                  {
                    if(((int[])game[0])[j] == ((int[])game[0])[slot])
                    {
                      duplicate = 1;
                      break;
                    }
                  }

                }
              else
                {
                  duplicate = 1;
                }
              } while(duplicate != 0);

            }
          }

          // Each slot shows a copy of the template sprite at game[10] carrying that slot's number.
          for(int slot = 0; slot < ((int[])game[2])[7]; slot++)
          {
            Sprite card;
            (card = ((Sprite)game[10]).copy()).setValue(((int[])game[0])[slot]);
            ((Display)game[3]).setItem(slot, 0, null, card, -1);
          }
          ((Display)game[3]).clear(0);
          int kind = ((int[][])game[15])[((int[])game[2])[12]][0];
          String text = ((String[])game[5])[kind];

          // Column-bound kinds insert the column's name from game[6] into the question text.
          if(kind == 6 || kind == 4 || kind == 5)
          {
            text = Engine.format(text, new String[]{((String[])game[6])[((int[][])game[15])[((int[])game[2])[12]][1]]});

          }
          ((Display)game[4]).setItem(0, 1, text, (Sprite)null, 0);
          Object[] layout = game;
          ((Display)game[3]).setSize(0, 0, Engine.getWidth(), Engine.getHeight());
          // Text is fitted to 90% of the screen; example: 240 by 320 with border 10 gives width
          // 216 and height 270.
          int width = Engine.getWidth() * 9 / 10;
          int height = (Engine.getHeight() - (Engine.getBorder() << 1)) * 9 / 10;
          int textHeight = ((Display)layout[4]).measure(width, height);
          ((Display)layout[4]).setScroll(width, textHeight, false);
          ((int[])game[2])[14] = 0;

			break;}
    	
        case 3:
			
          // Phase 3 reports the score in [2][1] as the level result.
          Engine.setLevel((Object[])state[12], ((int[])state[2])[1]);
			break;
    	default:
			break;
      }
    Engine.refresh((Object[])state[12]);
    finishPhase(state);
  }

}
