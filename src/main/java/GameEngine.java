/*
 * Runs a racing game as an applet. onReady measures CPU speed, creates the timer and bar buffers,
 * the sprite cache, the RaceGame and the sound player, and loads the scoreboard images while
 * raising loadProgress. It then makes a RaceMenu the current GameScreen in state. Input, focus and
 * paint callbacks are passed on to state whenever it is non-null, and F1 to F4 plus four round
 * screen areas become buttonDown/buttonUp indices 0 to 3. The draw helpers paint the timer,
 * position bar and fuel gauge, and destroy nulls the references the handlers check.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import js.applet.AutoUpdate;

import lorvalio.math.SpringValue;

public class GameEngine extends AutoUpdate {
	/**
	 * Extra milliseconds per frame beyond 10: skipUpdate sleeps frameDelay - 10, so the default of
	 * 10 adds no sleep.
	 */
	int frameDelay = 10;
	GameScreen state;
	SpriteCache spriteCache = null;

	SoundPlayer sound;

	/**
	 * Any of these stays null if loadImage reports an error, and the draw helpers test for null
	 * before using them.
	 */
	Image scoreboardImage = null, guiBackground = null, energyBarImage = null, fontImage = null;

	static final int MODE_MENU = 0;
	static final int MODE_MUSIC = 1;
	static final int MODE_GAME = 2;
	/**
	 * Set by init from the Browser parameter: 1 for "ie", 2 for "netscape", otherwise 0.
	 */
	static int browserType = 0;

	Image graphBuffer;
	long spinCount;
	RaceGame game;
	RaceMenu menu;
	GameThread loaderThread;
	/**
	 * Counts loaded steps for the bar in paintFallback, which is full at 6. onReady adds 4 of
	 * these steps.
	 */
	volatile int loadProgress;
	boolean hasFocus;

	/**
	 * paintReady sets needsRedraw, and the next skipUpdate copies it into drawScoreboard and
	 * clears it, so the full scoreboard is repainted only once per such request.
	 */
	boolean drawScoreboard = false; boolean needsRedraw = false;
	
	SpringValue meter;
	int lastGaugeValue;
	/**
	 * Last digit drawn in each of the 8 seven-pixel slots of timerImage, or -1, so drawDigit
	 * repaints only slots whose digit changed.
	 */
	int[] digitCache = new int[8];

	Image timerImage;
	boolean showTimer;
	
	/**
	 * Button index taken in mouseDown, or -1, so mouseUp can send the matching buttonUp.
	 */
	int pressedButton;

	/**
	 * 0 for menu music, 1 for game music. replayMusic uses it to restart the last choice.
	 */
	int currentMusic = 0;

	class GameThread extends Thread
	{
		GameThread()
		{
			// Runs two levels below the creating thread so loading yields to the game. The
			// constructor starts the thread itself, so startLoading begins loading at once.
			setPriority(getPriority() - 2);

			start();
		}
		
		public void run()
		{
			game.loadAssets();

			// Ends this loader thread once loadAssets returns.
			stop();
		}
	}
	
	public final void prepareFrame()
	{	
		if(state != null)
			state.prepareFrame();
	}

	public final boolean mouseEnter(Event event, int x, int y)
	{
		if(state != null)
			state.mouseEnter(event, x, y);
		return false;
	}
	
	public final boolean lostFocus(Event event, Object obj)
	{
		hasFocus = false;

		if(state != null)
			state.lostFocus(event, obj);
		return true;
	}
	
	public final boolean gotFocus(Event event, Object obj)
	{
		hasFocus = true;

		if(state != null)
			state.gotFocus(event, obj);
		return true;
	}
	
	public final void onReady()
	{
		// Asks the JVM to compile this class before the timing loop below, so the loop measures
		// compiled speed.
		Compiler.enable();
		Compiler.compileClass(getClass());
		
		int i;
	
		// count busy-loop iterations for one second to estimate CPU speed
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		long t = System.currentTimeMillis();
		spinCount = 0;
		// spinCount counts how many increments fit in one second at top priority; hasSpunEnough
		// compares this count with a threshold.
		while(System.currentTimeMillis() - t < 1000)
		{
			for(i = 0; i < 10000; i++)
				spinCount += 1;
		}
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		System.out.println(spinCount);

		// Black 56x11 canvas that holds eight 7-pixel timer digit slots drawn by drawDigit.
		timerImage = createImage(56, 11);
		Graphics gr = timerImage.getGraphics();

		gr.setColor(Color.black);
		gr.fillRect(0, 0, 56, 11);
		gr.dispose();

		graphBuffer = createImage(320, 9);

		spriteCache = new SpriteCache(this);
		game = new RaceGame(this);

		// A Cheat parameter equal to this fixed phrase, ignoring case, unlocks
		// game.hudPanel.
		String cheatSign = getParameter("Cheat");

		if(cheatSign != null && cheatSign.equalsIgnoreCase("lille hund fra mars"))
			game.hudPanel.locked = false;

		hasFocus = true;
		loadProgress = 0;
		pressedButton = -1;

		// -1 matches no digit, so the first drawTimer paints every slot.
		for(i = 0; i < digitCache.length; i++)
			digitCache[i] = -1;

		sound = new SoundPlayer(this);

		requestFocus();
		loadProgress = 0;
		scoreboardImage = loadImage("gfx/scoreboard.jpg"); loadProgress++; repaint();
		guiBackground = loadImage("gfx/guibg.jpg"); loadProgress++; repaint();
		energyBarImage = loadImage("gfx/energibar.jpg"); loadProgress++; repaint();

		fontImage = loadImage("gfx/Font_scoreboard_points.gif"); loadProgress++; repaint();

		lastGaugeValue = -1;
		meter = new SpringValue();
		meter.setStiffness(128);
		meter.setDamping(6);
		meter.setTarget(0);

		// Runs last so that handlers stay idle, because state is null, until everything above
		// exists.
		state = (menu = new RaceMenu(this));
	}
	
	void playGameMusic()
	{
		// Recorded before the mute check so replayMusic can replay this choice later.
		currentMusic = 1;

		// When muted, the choice is still recorded, and replayMusic can start it after unmuting.
		if(sound.muted)
			return;

		try 
		{
			URL musicurl = new URL(getCodeBase(), "music/game.htm");
			// Music plays by loading an HTML page into the browser frame named musicframe. If that
			// fails, the exception is ignored and the game goes on silently.
			getAppletContext().showDocument(musicurl, "musicframe");
		}
		catch(Exception e) { }
	}

	public final synchronized boolean skipUpdate(Graphics gr)
	{
		if(hasFocus)
		{
			// Throttles only while focused. Without focus each frame waits 240 ms to reduce load.
			if((frameDelay - 10) > 0)
			{
				try {
					Thread.currentThread().sleep(frameDelay - 10);
				}
				catch(InterruptedException e) { }
			}
		}
		else
		{
			try {
				Thread.currentThread().sleep(240);
			}
			catch(InterruptedException e) { }
		}

		try {
			// The scoreboard is drawn first so the screen's paint lands on top of it.
			drawScoreboard = needsRedraw; needsRedraw = false;
			if(drawScoreboard && scoreboardImage != null)
				gr.drawImage(scoreboardImage, 0, 0, this);

			if(state != null)
				state.paint(gr);
		}
		catch(Throwable e) { e.printStackTrace(); }
		return true;
	}
	
	/**
	 * timet is in milliseconds. Below minimumMs, lastLapMs is shown instead, even if showTimer is
	 * off. Example: 83456 gives minutes 01, seconds 23, hundredths 45 in slots 0-1, 3-4 and 6-7.
	 * Slots 2 and 5 are never drawn, and minutes wrap at 60.
	 */
	public void drawTimer(Graphics gr, int timet)
	{
		if(fontImage != null)
		{
			boolean showLastLap = false;

			// While timet is below game.lapTimeDisplay, the frozen last lap time is shown instead
			// of the running one.
			if(timet < game.lapTimeDisplay)
			{
				timet = (int)game.lastLapMs;

				showLastLap = true;
			}

			if(showTimer || showLastLap)
			{
				// t0 is hundredths, t1 is whole seconds and t2 is minutes, each reduced to two
				// digits below.
				int t0 = timet / 10;
				int t1 = timet / 1000;
				int t2 = t1 / 60;

				t0 %= 100;
				t1 %= 60;
				t2 %= 60;

				Graphics tgr = timerImage.getGraphics();

				drawDigit(tgr, 7, t0 % 10);
				drawDigit(tgr, 6, t0 / 10);

				drawDigit(tgr, 4, t1 % 10);
				drawDigit(tgr, 3, t1 / 10);

				drawDigit(tgr, 1, t2 % 10);
				drawDigit(tgr, 0, t2 / 10);

				tgr.dispose();
			}
			
			gr.drawImage(timerImage, 40, 13, this);
		}
	}
	
	boolean hasSpunEnough()
	{
		// Threshold on the one-second spin count from onReady: more than 50,000,000 increments
		// counts as fast enough.
		if(spinCount <= 50000000)
			return false;

		return true;
	}
	
	void replayMusic()
	{
		switch(currentMusic)
		{
		case 0:
			playMenuMusic();
			break;

		case 1:
			playGameMusic();
			break;
		}
	}

	/**
	 * Releases sound before stopping the applet.
	 */
	public final void shutdownGame() {
		sound.release();
		stop();
	}
	
	private final boolean inCircle(int mx, int my, int cx, int cy, int radi)
	{
		double dx = mx - cx;
		double dy = my - cy;

		// Strict test: a point exactly radius pixels away is outside.
		if((dx * dx) + (dy * dy) < (radi * radi))
			return true;
		return false;
	}
	
	/**
	 * d holds at least 5 fractions in 0..1, one per marker. num is the number of equal sections.
	 */
	public void drawPositionBar(Graphics gr, double[] d, int num)
	{
		Graphics g2 = graphBuffer.getGraphics();
		g2.setColor(new Color(0x333333));
		g2.drawRect(0, 0, 319, 8);
		g2.setColor(Color.black);
		g2.fillRect(1, 1, 318, 7);

		int left_start = 2;
		int right_end = 318;
		int top_offset = 2;

		g2.setColor(new Color(0x6C6C6C));

		for(int x = 1; x <= num - 1; x++)
		{
			// Divider x is 2 + 316*x/num. For num = 4 the dividers fall at 81, 160 and 239.
			int pos = ((right_end - left_start) * x) / num;
			pos += left_start;

			g2.drawLine(pos, 0, pos, 8);
		}

		Color[] cl = new Color[5];
		cl[0] = new Color(0xdf0029);
		cl[1] = new Color(0xffd800);
		cl[2] = new Color(0x69B3);
		cl[3] = new Color(0xB03B);
		cl[4] = new Color(0xe48d08);

		// Drawn from index 4 down, so marker 0 ends up on top where markers overlap.
		for(int i = 4; i >= 0; i--)
		{
			int pos = (int)((right_end - left_start) * d[i]) + left_start;
			g2.setColor(cl[i]);
			g2.fillRect(pos, top_offset, 5, 5);
		}

		g2.dispose();
		gr.drawImage(graphBuffer, 110, 250, this);
	}
	
	public final void paintFallback(Graphics gr)
	{
		Image image = createImage(201, 40);
		Graphics g2 = image.getGraphics();

		g2.setColor(Color.black);
		g2.fillRect(0, 0, 201, 40);

		g2.setColor(Color.white);
		g2.drawString("Vent et øjeblik", 0, 20);
		g2.drawRect(0, 22, 200, 16);
		// Bar width grows with loadProgress: at 4 steps it is 197*4/6 = 131 pixels, and at 6 it is
		// 197.
		g2.fillRect(2, 24, (197 * loadProgress) / 6, 13);
		g2.dispose();

		gr.setColor(Color.black);
		// These four rectangles paint black around the 201x40 box placed at (170, 90).
		gr.fillRect(0, 0, 170, size().height);
		gr.fillRect(371, 0, size().width - 371, size().height);

		gr.fillRect(170, 0, 371, 90);
		gr.fillRect(170, 130, 371, size().height - 130);

		gr.drawImage(image, 170, 90, this);
		image.flush();
	}

	public final void paintReady(Graphics gr)
	{
		// Forces the next skipUpdate to redraw the whole scoreboard under the screen.
		needsRedraw = true;

		skipUpdate(gr);
	}

	public void drawDigit(Graphics g2, int i, int digit)
	{
		// Skips the blit when the slot already shows this digit. Slot i covers x = i*7 .. i*7+6 of
		// the canvas.
		if(digitCache[i] != digit)
		{
			Graphics lg = g2.create(i * 7, 0, 7, 11);
			lg.setColor(Color.black);
			lg.fillRect(0, 0, 7, 11);
			// The font strip has 7-pixel-wide glyphs in digit order, shifted left so glyph digit
			// lands in the clipped slot.
			lg.drawImage(fontImage, -(digit * 7), 0, this);
			lg.dispose();

			digitCache[i] = digit;
		}
	}
	
	void playMenuMusic()
	{
		currentMusic = 0;

		if(sound.muted)
			return;

		try
		{
			URL musicurl = new URL(getCodeBase(), "music/menu.htm");
			getAppletContext().showDocument(musicurl, "musicframe");
		}
		catch(Exception e) { }
	}

	/**
	 * Leaves currentMusic unchanged, so replayMusic later restarts the last menu or game choice.
	 */
	void playNoMusic()
	{
		try {
			URL musicurl = new URL(getCodeBase(), "music/nomusic.htm");
			getAppletContext().showDocument(musicurl, "musicframe");
		}
		catch(Exception e) { }
	}

	public final void init()
	{
		super.init();

		try
		{
			// A missing parameter gives null, and the resulting exception is caught, leaving
			// browserType at 0.
			String br = getParameter("Browser");
			if(br.equalsIgnoreCase("ie")) browserType = 1;
			// "ie" stops here with browserType 1. Only "netscape" reaches the assignment of 2.
			if(!br.equalsIgnoreCase("netscape")) return;
			browserType = 2;
		}
		catch(Exception e) { }
	}

	
	/**
	 * F1 to F4 send buttonDown 0 to 3, the same indices as the round buttons in mouseDown. keyUp pairs
	 * these with buttonUp. Returns true for every key.
	 */
	public final boolean keyDown(Event e, int x)
	{
		if(state != null)
		{
			if(x == Event.F1)
			{
				state.buttonDown(0);
				return true;
			}
			
			if(x == Event.F2)
			{
				state.buttonDown(1);
				return true;
			}
			
			if(x == Event.F3)
			{
				state.buttonDown(2);
				return true;
			}
			
			if(x == Event.F4)
			{
				state.buttonDown(3);
				return true;
			}
	
			state.keyDown(e, x);
		}
		
		return true;
	}

	public final boolean mouseExit(Event e, int x, int y)
	{
		if(state != null)
			state.mouseExit(e, x, y);
		return false;
	}
	
	public final boolean mouseDrag(Event e, int x, int y)
	{
		if(state != null)
			state.mouseDrag(e, x, y);
		return false;
	}

	/**
	 * buttonUp fires only for a button pressed in mouseDown, even when released elsewhere, and then
	 * clears it.
	 */
	public final boolean mouseUp(Event e, int x, int y) {
		if(state != null)
		{
			if(pressedButton != -1)
			{
				state.buttonUp(pressedButton);
				pressedButton = -1;
			}

			state.mouseUp(e, x, y);
		}

		return false;
	}

	public void destroy()
	{
		super.destroy();

		System.out.println("Trying to kill sounds..");
		try {
			sound.release();
		}
		catch(Throwable e) { }
		
		System.out.println("Stopping thread..");
		try {
			stop();
		}
		catch(Throwable e) { }

		System.out.println("Stopping gameserver..");
		// Nulling state makes every input handler below do nothing from now on.
		sound = null;
		spriteCache = null;
		state = null;
		game = null;
		menu = null;

		super.destroy();

		System.runFinalization();
		System.gc();
	}

	void startLoading()
	{
		// The GameThread constructor starts the thread, which calls game.loadAssets.
		loaderThread = new GameThread();
	}

	public Image loadImage(String filename) {
		Image i = getImage(getCodeBase(), filename);

		prepareImage(i, this);

		// Blocks the caller, polling every 10 ms until the image is ready or fails.
		while(true) {
			int k = checkImage(i, this);
			// Uses ImageObserver flags: 3 is WIDTH|HEIGHT, 48 is FRAMEBITS|ALLBITS, so the image
			// is returned only once its size and a full frame are known.
			if((k & 3) == 3 && (k & 48) != 0) {
				while(i.getWidth(this) < 0);
				while(i.getHeight(this) < 0);

				return i;
			}

			// 192 is ERROR|ABORT: the loop stops and null is returned.
			if((k & 192) != 0) {
				i = null;
				break;
			}

			try {
				Thread.currentThread().sleep(10);
			}
			catch(InterruptedException x) { }
		}

		return i;
	}
	
	public void onGraphicsReady()
	{
		if(state != null)
			state.onShow();
	}

	public final boolean keyUp(Event e, int x)
	{
		if(state != null)
		{
			if(x == Event.F1)
			{
				state.buttonUp(0);
				return true;
			}
			
			if(x == Event.F2)
			{
				state.buttonUp(1);
				return true;
			}
			
			if(x == Event.F3)
			{
				state.buttonUp(2);
				return true;
			}
			
			if(x == Event.F4)
			{
				state.buttonUp(3);
				return true;
			}
	
			state.keyUp(e, x);
		}
		
		return true;
	}

	public void drawFuelGauge(Graphics gr, int i)
	{
		if(energyBarImage != null)
		{
			lastGaugeValue = -1;

			// Advances the meter spring once for each of the i elapsed ticks.
			for(int j = 0; j < i; j++)
				meter.step();

			// The gauge shows 100 minus the spring value, clamped to 0..100.
			double val = 100.0 - meter.getValue();

			if(val < 0)
				val = 0;
			else if(val > 100)
				val = 100;

			// Maps percent to the 209-pixel bar: for example, a value of 75 gives 156 pixels.
			int dv = (int)((val * 209.0) / 100.0);

			if(dv != lastGaugeValue)
				lastGaugeValue = dv;
			else
				return;

			Graphics lg = gr.create();
			// The top dv pixels of the bar column are restored from the scoreboard, and the rest
			// below comes from energyBarImage, so a larger dv shows a shorter bar.
			lg.clipRect(87, 33, 10, dv);
			lg.drawImage(scoreboardImage, 0, 0, this);
			lg.dispose();

			lg = gr.create();
			lg.clipRect(87, 33 + dv, 10, 209 - dv);
			lg.drawImage(energyBarImage, 87, 33, this);
			lg.dispose();
		}
	}

	protected void finalize() throws Throwable {
		super.finalize();

		try {
			stop();
		}
		catch(Throwable e) { }
		
		try {
			sound.release();
		}
		catch(Throwable e) { }
	}

	public final boolean mouseDown(Event e, int x, int y) {
		requestFocus();
		if(state != null) {

			// Four 14-pixel-radius hot spots. Their centres are at least 37 pixels apart, so one
			// click hits at most one.
			if(this.inCircle(x, y, 464, 144, 14)) {
				state.buttonDown(0);
				pressedButton = 0;
			}
			if(this.inCircle(x, y, 464, 181, 14)) {
				state.buttonDown(1);
				pressedButton = 1;
			}
			if(this.inCircle(x, y, 464, 218, 14)) {
				state.buttonDown(2);
				pressedButton = 2;
			}
			if(this.inCircle(x, y, 65, 217, 14)) {
				state.buttonDown(3);
				pressedButton = 3;
			}

			// The screen gets the raw click as well, whether or not a button was hit.
			state.mouseDown(e, x, y);
		}

		return false;
	}

	public final boolean mouseMove(Event e, int x, int y) {
		if(state != null) {
			state.mouseMove(e, x, y);
		}
		return false;
	}
}
