/*
 * Runs a memory game in which a new picture is shown while the player picks, from a horizontal
 * icon list, the picture shown one round earlier. setState drives the flow: 0 resets, 1 shows the
 * first picture for about two seconds, 2 builds the list, 3 scores the pick and update sends it
 * straight back to 2, and 4 submits the score. load must run before setState(1), since states 1
 * and 2 use sprites and painter.
 */
import javax.microedition.lcdui.Graphics;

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
	
	/**
	 * Slot that holds the previous target, the only correct answer in the list.
	 */
	int chosen;
	
	/**
	 * Frame shown at the top now; it becomes the answer on the next round.
	 */
	int target;
	
	/**
	 * Frame index per list slot; eight entries cover the largest count.
	 */
	private int[] order = new int[8];
	
	/**
	 * count is the number of items offered, starting at 3; ticks counts correct picks since count
	 * last grew.
	 */
	private int count, ticks;
	
	/**
	 * Milliseconds spent in state 1.
	 */
	int index;
	
	public SelectScreen(GameCanvas2 canvas)
	{
		this.canvas = canvas;
	}
	
	public final void load()
	{
		this.sprites = new SpriteAnimation(ImageCache.createSprite(917792, false), false);
		this.painter = new MenuList();
		this.painter.setup(MenuList.TYPE_HORIZONTAL_ICON_MENU, 8, 3);
		this.painter.setStyle(MenuList.STYLE_FRAME);
		this.painter.pressKeys[0] = 0;
		this.painter.pressKeys[1] = 9;
		this.painter.disabled = true;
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
				canvas.showDialog(18, AppCanvas.readString(131073), AppCanvas.readString(196614));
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
				for (int i = 0; i < 8; i++)
					this.painter.removeItem(i);
						
				// The picture shown until now becomes the answer and a new one is drawn to
				// remember, e.g. target 5 puts frame 5 in slot chosen.
				int previous = this.target;
				this.target = GameCanvas2.randomInt(this.sprites.getFrameCount());
			
				this.chosen = GameCanvas2.randomInt(this.count);
				this.order[this.chosen] = previous;
				
				for (int i = 0; i < this.count; i++)
				{
					if (i == this.chosen)
						continue;
					
					int random = 0;
					boolean unique = false;
					while (!unique)
					{
						// Redraws until the frame differs from previous and from every slot filled
						// before i, so the answer appears once and no decoy repeats; this needs at
						// least count + 1 frames to end.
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
					// After every third correct pick the list grows by one, e.g. 3 to 4, and stops
					// at 8.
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
				canvas.submitScore(score);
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
	
	/**
	 * State 1 shows the first item for 2000 ms; in state 2 the item shown is the next one to
	 * remember while the list holds the one shown before; state 3 returns to 2 on the next tick.
	 */
	public final int update(int delta)
	{
		if (this.ready)
		{
			this.ready = false;
			// ready is set by requestStart and used once: it starts play from state 0, or makes
			// update return 2 from state 4.
			if (this.state == 0)
				this.setState(1);
			else if (this.state == 4)
				return 2;
		}
		
		this.painter.update(delta);
		if (this.state == 1)
		{
			this.index += delta;
			if (this.index > 2000)
				this.setState(2);
		}
		else if (this.state == 2)
		{
			if (this.canvas.cheatRequested)
			{
				this.canvas.cheatRequested = false;
				// Setting chosen to the current selection makes state 3 score the pick as correct.
				this.chosen = this.painter.selectedIndex;
				this.setState(3);
			}
			
			int result = this.canvas.updateTimer(delta);
			// Timer results other than 0, 1 and 3 leave input untouched this tick.
			if (result == 3)
				this.setState(4);
			else if (result == 0 || result == 1)
			{
				// Soft command 0 or fire takes the selected item; bits 1 and 2 move the list.
				if (this.canvas.lastKey != 0 && (this.canvas.keyState & 16) == 0)
				{
					if ((this.canvas.keyState & 1) != 0)
						this.painter.handleKey(52, 0);
					else if ((this.canvas.keyState & 2) != 0)
						this.painter.handleKey(54, 0);
				}
				else
					this.setState(3);
				
				this.canvas.clearInput();
			}
		}
		else if (this.state == 3)
			this.setState(2);
		
		return 0;
	}
	
	public final void paint(Graphics graphics)
	{
		int width = AppCanvas.getScreenWidth();
		int height = AppCanvas.getSoftKeyTop();
		MenuList.fillGradient(graphics, 0, 0, width, height, 12314591, 15989992, 2);
		this.sprites.setFrameIndex(this.target);
		// The target is centred between the top and bottom of the play area.
		this.sprites.draw(graphics, width >> 1, this.canvas.getPlayAreaTop() + this.canvas.getPlayAreaBottom() >> 1);
		if (this.state == 2 || this.state == 3)
			this.painter.paint(graphics);
	}
	
	public final void requestStart()
	{
		this.ready = true;
	}
	
	public final int getInputFlags()
	{
		return this.state == 2 || this.state == 3 ? 5 : 0;
	}
	
	public final void release()
	{
		this.sprites.release();
		this.painter.release();
	}
}
