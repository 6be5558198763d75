/*
 * Plays and draws an animation built from frame sequences, tracking the current sequence, the
 * frame index, the time spent in that frame and the repeats left. Construction goes through
 * setSequences, which takes a reference on every sequence through NameRef.adjustRefs and selects
 * sequence 0. releaseSequences gives those references back. advance moves the clock, and draw
 * renders the current frame, directly or through a pooled RenderContext when tint, offset or scale
 * differ from their defaults. The drawing state sits in static fields shared by all instances,
 * which draw overwrites during rendering and then restores.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a persistent instance of an animation made of frame sequences
// this class provides the functionality required to control and display it
public final class FieldDescriptor
{
	private FrameSequence[] sequences;
	private FrameSequence currentSequence;
	
	private int frameIndex;
	private int frameTime;
	/**
	 * When true, any time left over at a frame change is dropped, so one advance call moves at
	 * most one frame. setSequence sets it, and seekTo clears it only while it runs.
	 */
	private boolean suppressTiming;
	private int loopMode; // -2 = use the sequence's own setting, -1 = loop forever, n > 0 = play n times
	/**
	 * Counts down at each wrap past the last frame, and zero means finished. -1 never reaches zero
	 * because it is only decremented while positive.
	 */
	private int repeatsLeft;
	
	/**
	 * Created lazily, and only element 0 is ever used, so all instances share one RenderContext.
	 */
	private static Vector drawStatePool;
	
	/**
	 * draw treats -8355712 as "no tint set" and then uses the sequence's per-frame blend values
	 * instead.
	 */
	private static int tintColor;
	private static int offsetX;
	/**
	 * 1024 counts as unscaled in draw's fast-path check, as does 1024 for scaleY.
	 */
	private static int scaleX;
	private static int scaleY;
	private static int cursorX;
	private static int cursorY;
	private static int cursorFlags;
	private static boolean blendingEnabled;
	
	static
	{
		// default drawing state
		int prevTint = -8355712;
		int prevOffsetX = 0;
		int prevScaleX = 1024;
		int prevScaleY = 1024;
		int prevCursorX = 0;
		int prevCursorY = 0;
		int prevFlags = 0;

		tintColor = prevTint;
		offsetX = prevOffsetX;
		scaleX = prevScaleX;
		scaleY = prevScaleY;
		cursorX = prevCursorX;
		cursorY = prevCursorY;
		cursorFlags = prevFlags;
	}
	
	/**
	 * Loop mode -2 lets restart take the repeat count from the sequence's own reversed flag. Only
	 * copy uses this.
	 */
	private FieldDescriptor(FrameSequence[] framesequences)
	{
		setSequences(framesequences,-2);
	}
	
	// Construct a Field descriptor with an array of FrameSequences
	public FieldDescriptor(FrameSequence[] framesequences, boolean reversed) { 
		// true gives loop mode -1 (loop forever) and false gives 1 (play once).
		int newLoopMode = reversed ? -1 : 1;
		this.setSequences(framesequences,newLoopMode);
	}

	// creates a field descriptor from a frame sequence and the loop flag
	public FieldDescriptor(FrameSequence framesequences, boolean reversed) {
		this(new FrameSequence[] {framesequences},reversed);
	}
	
	/**
	 * Leaves sequences and currentSequence null.
	 */
	public FieldDescriptor() {
	}

	
	/********************************
	/*
	/* Copy functions
	/*
	/********************************/
	
	// creates a copy of the provided FieldDescriptor
	public final FieldDescriptor copy() {
		// Only the loop mode carries over, while frame position and time start fresh. The copy
		// shares the same array and adds its own reference to each sequence.
		if(this.loopMode == -2) {
			return new FieldDescriptor(this.sequences);
		}
		return new FieldDescriptor(this.sequences, this.loopMode == -1);
	}
	
	
	private void setSequences(FrameSequence[] framesequences,int newLoopMode) 
	{
		// Dropping the old references first keeps the counts balanced when sequences are replaced.
		if(this.sequences != null)
			releaseSequences();
		
		sequences = framesequences;
		// One reference per sequence, matched by the -1 in releaseSequences.
		for(int i = sequences.length; --i >= 0; ) { NameRef.adjustRefs(framesequences[i], 1);} 
			
		setSequence(0, newLoopMode);
	}
	
	// number of frames in the current sequence
	public final int getFrameCount() {
		return this.currentSequence.frames.length;
	}
	
	
	// start time of the last frame plus its duration
	public final int getTotalDuration() {
		FrameSequence currentFrames;
		// If the last frame starts at 150 and lasts 200, the total is 350.
		return ((currentFrames = this.currentSequence)
				.startTime(currentFrames.durations.length - 1)
				+ currentFrames.durations[currentFrames.durations.length - 1]);
	}

	// time elapsed since the start of the current sequence
	private int getPosition() {
		return this.currentSequence.startTime(this.frameIndex) + this.frameTime;
	}
	
	public final Cell[] getCurrentCells() {
		return this.currentSequence.frames[this.frameIndex].cells;
	}

	// finds the cell with the given id in the current frame
	public final Cell findCell(int id)
	{
		Frame frame;
		// Searches from the last cell down, so with duplicate ids the highest index wins. It
		// returns null if no cell matches.
		for (int i = (frame = this.currentSequence.frames[this.frameIndex]).cells.length; --i >= 0;) {
			if(frame.cells[i].id == id) {
				return frame.cells[i];
			}
		}
		return null;
	}
	

	/********************************
	/*
	/* Frame timing functions
	/*
	/********************************/

	// restarts the animation and advances the clock by the given time
	public final void seekTo(int animspeed) 
	{
		// Restarting resets the frame and repeat count. Timing suppression is lifted for this one
		// advance, so leftover time carries across frame boundaries and the whole offset is
		// applied.
		restart(0);
		boolean suppressed = this.suppressTiming;
		this.suppressTiming = false;
		this.advance( animspeed);
		this.suppressTiming = suppressed;
	}

	// advances the animation by the given time
	public final void advance(int animspeed) {
		int currentFrameWaitTime;

		// Adds the elapsed time, then uses up whole frame durations. With durations {100,100},
		// frameTime 30 and advance(180): 210 becomes 110 at frame 1, then 10 at frame 2. Frame 2
		// wraps to 0, and if repeatsLeft was 1 the animation finishes.
		for (currentFrameWaitTime = this.currentSequence.durations[this.frameIndex],
				this.frameTime += animspeed;
				this.frameTime >= currentFrameWaitTime; currentFrameWaitTime = this.currentSequence.durations[this.frameIndex]) {
			this.frameTime -= currentFrameWaitTime;
			if (this.suppressTiming)
				this.frameTime = 0;
			int framecount = this.currentSequence.frames.length;
			this.frameIndex++;
			if (this.frameIndex >= framecount) {
				// A value of -1 is never decremented, so looping animations wrap forever.
				if (this.repeatsLeft > 0)
					this.repeatsLeft--;
				this.frameIndex = 0;
				// Parks on the last frame with frameTime one below its duration. Any later advance
				// wraps again, sees zero again and parks again, so a finished animation stays on
				// its last frame.
				if (this.repeatsLeft == 0) {
					this.frameIndex = framecount - 1;
					this.frameTime = currentFrameWaitTime - 1;
					break;
				}
			}
		}
	}

	
	/******************************************
	/*
	/* Frame sequence drawing functions
	/*
	/********************************/

	public final void draw(Graphics g, int x, int y)
	{
		int localTintColor = tintColor;
		int localOffsetX = offsetX;
		int localScaleX = scaleX;
		int localScaleY = scaleY;

		// position within the current sequence
		int position = this.getPosition();
			
		// with the default tint the tint is blended from the sequence's per-frame values
		if(localTintColor == -8355712) {
			localTintColor = this.blendAlphaValue();
		}

		// Fast path: with nothing altered, the sequence draws itself straight to the Graphics.
		if(localTintColor == -8355712 && localOffsetX == 0 && localScaleX == 1024 && localScaleY == 1024)
		{ // there are no alterations being applied to the frame
			this.currentSequence.draw(g, x, y, position);
			return;
		}

		// The statics hold the effective values during rendering and are restored below, so the
		// per-frame blend never leaks into later draws.
		int prevTintColor = tintColor;
		int prevOffsetX = offsetX;
		int prevScaleX = scaleX;
		int prevScaleY = scaleY;
		tintColor = localTintColor;
		offsetX = localOffsetX;
		scaleX = localScaleX;
		scaleY = localScaleY;

		// nothing is drawn when the tint's alpha is zero
		if((tintColor & ~0xffffff) != 0) {
			RenderContext renderContext;
			if(drawStatePool != null && 0 < drawStatePool.size()) {
				renderContext = (RenderContext) drawStatePool.elementAt(0);
			} else {
				if(drawStatePool == null)
					drawStatePool = new Vector();
				renderContext = new RenderContext();
				drawStatePool.addElement(renderContext);
			}

			FrameSequence sequence = this.currentSequence;
			int sequencewidth = sequence.boundsWidth;
			int sequenceheight = sequence.boundsHeight;
			int x1 = sequence.boundsX;
			int y1 = sequence.boundsY;

			renderContext.dirty = false;
					
			Image unalteredFrame = null;
			short[][] commands = sequence.frames[this.frameIndex].commands;
			short[] command;
			// a frame made of a single image is rendered from that image directly
			if(commands.length == 1 && (command = commands[0])[0] == 1)
			{
				x1 -= command[1];
				y1 -= command[2];
				unalteredFrame = NameRef.getImage(command[3]);
				renderContext.configure(unalteredFrame.getWidth(), unalteredFrame.getHeight(), x1, y1, false);
				renderContext.sourceImage = unalteredFrame;
				NameRef.applyTransform(renderContext.pixels[0], renderContext.width, renderContext.height, command[4]);
			}
			// Otherwise the whole sequence is drawn into the context's target at the sequence's
			// bounds size.
			if(unalteredFrame == null)
			{
				renderContext.configure(sequencewidth, sequenceheight, x1, y1, true);
				position = this.getPosition();
				sequence.drawTo(renderContext.target, x1, y1, position);
			}
				
			renderContext.setTint(tintColor);
			renderContext.offsetX = offsetX;
			renderContext.scaleX = scaleX;
			renderContext.scaleY = scaleY;
				
			if(0 != renderContext.shiftX || 0 != renderContext.shiftY)
			{
				renderContext.shiftX = 0;
				renderContext.shiftY = 0;
			}
				
			renderContext.render(g, null, 0, x, y);
		}
		// Restored in every case, including when the alpha was zero.
		scaleY = prevScaleY;
		scaleX = prevScaleX;
		offsetX = prevOffsetX;
		tintColor = prevTintColor;
	}

	// calculates the blended colour between the current and the next frame
	private int blendAlphaValue() {
		FrameSequence sequence = this.currentSequence; 
		int framecount = sequence.frames.length;
		int currentframe = this.frameIndex;

		// past the last frame the first frame is used, unless the animation is finished
		int nextframe = this.frameIndex + 1;
		// With 4 frames at frame 3, the next frame is 0. A finished animation keeps frame 3, so it
		// does not blend toward the first frame.
		if(nextframe == framecount) {
			nextframe = 0;
			if( this.repeatsLeft == 0) {
				nextframe = this.frameIndex;
			}
		}
		
		
		// get the color used for the current frame
		int startColor = sequence.blendValues[currentframe];
		
		// get the color used for the next frame
		int endColor = sequence.blendValues[nextframe];

		// if both colors are the same the color does not need blending
		if(startColor == endColor)
		{
			return startColor;
		}
		else
		{
			// interpolate the colors by the time spent in this frame
			int duration = sequence.durations[this.frameIndex];
			int timeThroughFrame = this.frameTime;
			return NameRef.interpolate(startColor,endColor,timeThroughFrame,duration);
		}	
	}

	
	/**
	 * Always restarts at frame 0 and turns timing suppression on.
	 */
	public final void setSequence(int index, int loopMode) {
		this.currentSequence = this.sequences[index];
		this.loopMode = loopMode;
		this.suppressTiming = true;
		this.restart(0);
	}

	public final int getSequenceIndex() {
		int i;
		// Linear search by identity; it ends because currentSequence is always taken from
		// sequences in setSequence.
		for (i = 0; this.currentSequence != this.sequences[i]; i++) {
		}
		return i;
	}

	
	public final int getSequenceCount() {
		return this.sequences.length;
	}
	
	// restarts the animation at the given frame and resets the repeat count
	public final void restart(int framenumber) {
		// framenumber must be a valid frame of the current sequence, as no check is made.
		this.frameIndex = framenumber;
		this.repeatsLeft = this.loopMode;
		// In mode -2 the sequence decides: reversed means loop forever (-1), otherwise play once.
		if(this.loopMode == -2) {
			this.repeatsLeft = 1;
			if(this.currentSequence.reversed)
				this.repeatsLeft = -1;
		}
		this.frameTime = 0;
	}

	// true once the animation has played all of its repeats
	public final boolean isFinished() {
		if(this.repeatsLeft == 0)
			return true;
		else
			return false;
	}
	
	// bounds of the current sequence
	public final int getBoundsX() {
		return this.currentSequence.boundsX;
	}
	
	public final int getBoundsY() {
		return this.currentSequence.boundsY;
	}
	
	public final int getBoundsWidth() {
		return this.currentSequence.boundsWidth;
	}
	
	public final int getBoundsHeight() {
		return this.currentSequence.boundsHeight;
	}
	
	
	// releases the references held on the sequences
	public final void releaseSequences()
	{
		// The null check makes a second call do nothing. NameRef.flush runs only after all counts
		// have dropped.
		if(this.sequences != null)
		{
			for(int i = this.sequences.length; --i >= 0; ) {
				NameRef.adjustRefs(this.sequences[i],-1);
			}
			
			NameRef.flush();
			
			this.sequences = null;
		}
	}
	
	/**
	 * Always false, whatever blendingEnabled holds.
	 */
	public static boolean supportsBlending() {
		return false;
	}
	
}
