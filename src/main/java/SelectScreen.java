public final class SelectScreen
{	
	GameCanvas2 canvas;
	
	/**
	 * The state the game is in.
	 */
	int state;

	public int score;
	
	boolean ready;
	
	/**
	 * The sprites to use for the selection screen.
	 */
	SpriteAnimation sprites;
	
	MenuList painter;
	
	int chosen;
	
	int target;
	
	private int[] order = new int[8];
	
	private int count, ticks;
	
	int index;
	
	public SelectScreen(GameCanvas2 canvas)
	{
		this.canvas = canvas;
	}
	
	/**
	 * Sets the game state.
	 * 
	 * @param state Value for the state to enter. 
	 */
	public final void setState(int state)
	{
		this.state = state;
		
		switch (this.state)
		{
			case 0:
				canvas.setHeader(18, AppCanvas.readString(131073), AppCanvas.readString(196614));
				canvas.setTimeLimit(15000);
				this.ticks = 0;
				this.count = 3;
				
				this.score = 0;
				break;
		
			case 1:
				this.target = GameCanvas2.randomInt(this.sprites.getFrameCount());
				this.index = 0;
				break;
				
			case 2:
				// All 8 items are removed, since the previous round may have shown more items than
				// count.
				for (int i = 0; i < 8; i++)
					this.painter.removeItem(i);
						
				int previous = this.target;
				this.target = GameCanvas2.randomInt(this.sprites.getFrameCount());
			
				this.chosen = GameCanvas2.randomInt(this.count);
				// The previous target goes into a random position; that index is the correct
				// answer checked in state 3.
				this.order[this.chosen] = previous;
				
				for (int i = 0; i < this.count; i++)
				{
					if (i == this.chosen)
						continue;
					
					int random = 0;
					boolean unique = false;
					while (!unique)
					{
						// Decoys must differ from the previous target and from earlier entries, so
						// frame count must exceed count or this loop never ends.
						unique = (random = GameCanvas2.randomInt(this.sprites.getFrameCount())) != previous;
						
						if (unique)
						{
							for (int j = 0; j < i; j++)
								if (random == this.order[j])
								{
									unique = false;
									break;
								}
						}
					}
					
					this.order[i] = random;
				}
				
				for (int i = 0; i < this.count; i++)
				{
					SpriteAnimation image = this.sprites.copy();
					image.setFrameIndex(this.order[i]);
					this.painter.setWidgetItem(i, 0, null, image, -1);
				}

				this.painter.placeAt(0, 0, AppCanvas.getScreenWidth(), AppCanvas.getSoftKeyTop());
				this.painter.scrollToItem(0);
				break;
				
			case 3:
				if (this.painter.selectedIndex == this.chosen)
				{
					this.score += 5;
					this.canvas.addTime(1500);
					
					this.ticks++;
					// Every 3 correct answers add one option, capped at 8, the size of order.
					if (this.ticks >= 3 && this.count < 8)
					{
						this.ticks = 0;
						this.count++;
					}
				}
				else
					this.canvas.removeTime(3000);	
				break;	
				
			case 4:
				canvas.showScore(score);
				break;
		}
		
		canvas.clearInput();
		this.refresh();
	}
	
	/**
	 * Refresh the HUD. 
	 */
	public final void refresh()
	{
		AppCanvas.resetSoftKeys();
		
		switch (this.state)
		{
			case 1:
			case 3:
				AppCanvas.setSoftKey(9, 0);
				break;
						
			case 2:
				this.painter.reset(true);
				break;
		}
	}
}
