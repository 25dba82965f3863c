package app.game;

/**
 * An animated instance of a Sprite2: which animation plays, its current animation frame, the
 * position, and the listener that receives the events carried by the frames it shows.
 * An animation frame lasts its time (Sprite2.getPaletteIndex) in ticks of one update().
 */
public class Sprite {

	/** Milliseconds in one tick, for update(int). */
	private static final int TICK = 62;

	private Sprite2 definition;
	private int animation = -1;
	private int frame;
	/**
	 * ticks counts update() calls on the current animation frame. elapsed keeps the milliseconds
	 * still short of one TICK.
	 */
	private int ticks;
	private int elapsed;
	private int loops;
	private boolean finished;
	private boolean paused;
	private int x;
	private int y;
	private int transform;
	private Listener listener;
	/**
	 * Set whenever a new animation frame starts and cleared by paint, so frame events reach the
	 * listener once per frame entry.
	 */
	private boolean frameEntered;

	public Sprite() {
	}

	public Sprite(Sprite2 definition, int x, int y) {
		this.definition = definition;
		setPosition(x, y);
	}

	public static Sprite create() {
		return new Sprite();
	}

	public static void recycle(Sprite sprite) {
		sprite.reset();
	}

	/**
	 * animation becomes -1, so the next setAnimation always restarts at frame 0. Position and
	 * frame counters are left as they are.
	 */
	public void reset() {
		definition = null;
		animation = -1;
		listener = null;
		transform = 0;
		paused = false;
	}

	public void release() {
		reset();
	}

	public void setDefinition(Sprite2 definition) {
		this.definition = definition;
	}

	public Sprite2 getDefinition() {
		return definition;
	}

	/** Plays an animation for ever. */
	public void setAnimation(int animation) {
		setAnimation(animation, -1);
	}

	/** Plays an animation loop times (-1: for ever); the animation playing goes on unless it has ended. */
	public void setAnimation(int animation, int loop) {
		setAnimation(animation, loop, false);
	}

	/**
	 * restart forces frame 0 even for the animation already playing. loop is always replaced, so a
	 * new count applies without a restart.
	 */
	public void setAnimation(int animation, int loop, boolean restart) {
		if (restart || animation != this.animation || finished) {
			this.animation = animation;
			frame = 0;
			ticks = 0;
			finished = false;
			frameEntered = true;
		}
		loops = loop;
	}

	public int getCurrentFrame() {
		return animation;
	}

	/** The current animation frame of the animation. */
	public int getCurrentPalette() {
		return frame;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isPaused() {
		return paused;
	}

	/** One tick. */
	public void update() {
		if (definition == null || animation < 0 || finished) {
			return;
		}
		// A frame time of 0 or 1 lasts a single tick.
		if (++ticks < definition.getPaletteIndex(animation, frame)) {
			return;
		}
		ticks = 0;
		if (frame + 1 < definition.getModuleRef(animation)) {
			frame++;
		} else if (loops > 0 && --loops == 0) {
			finished = true;
			return;
		} else {
			frame = 0;
		}
		frameEntered = true;
	}

	public void update(int millis) {
		// Example: 150 ms runs two ticks (124 ms) and carries 26 ms over to the next call.
		for (elapsed += millis; elapsed >= TICK; elapsed -= TICK) {
			update();
		}
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getY() {
		return y;
	}

	public void setAnchor(int transform) {
		this.transform = transform;
	}

	public int getTransform() {
		return transform;
	}

	/** Draws the current animation frame on GameEngine.currentGraphics. */
	public void paint() {
		if (definition != null && animation >= 0) {
			definition.drawFrameWithListener(GameEngine.currentGraphics, animation, frame, x, y, transform, 0, 0, this);
			frameEntered = false;
		}
	}

	/** {left, top, right, bottom} of an animation frame drawn at 0,0. */
	public int[] getBounds(int animation, int frame) {
		int[] rect = new int[4];
		definition.getFrameBounds(rect, animation, frame, 0, 0, 0);
		return rect;
	}

	/** {left, top, right, bottom} of the current animation frame drawn at x,y. */
	public int[] getRect(int x, int y, int transform) {
		if (animation < 0) {
			return null;
		}
		int[] rect = new int[4];
		definition.getFrameBounds(rect, animation, frame, x, y, transform);
		return rect;
	}

	public void dispatch(Listener listener) {
		this.listener = listener;
	}

	/** The events of a frame go to the listener once, when the frame is first drawn. */
	boolean isCollectingShapes() {
		return listener != null && frameEntered;
	}

	void collectShape(int[] event) {
		listener.handleFrameEvent(event);
	}
}
