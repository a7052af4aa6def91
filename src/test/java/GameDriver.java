import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

/**
 * Runs the game in the test's own thread: AppletHost puts a GameEngine on screen, onReady loads it
 * as the applet thread would, and each frame is the applet loop's own prepareFrame and
 * skipUpdate. Input goes through GameEngine's event methods, as the browser sent it.
 */
class GameDriver
{
	GameEngine engine;
	RaceGame game;
	RaceMenu menu;
	Graphics graphics;

	GameDriver(String... parameters) throws Exception
	{
		// Static, and cleared only by a race frame: a game that an earlier test left right after
		// loading a level would otherwise keep the nitro from this one.
		Nitro.ready = true;
		engine = AppletHost.show(parameters);
		engine.onReady();
		graphics = engine.getGraphics();
		game = engine.game;
		menu = engine.menu;
	}

	void frame()
	{
		engine.hasFocus = true;
		engine.prepareFrame();
		engine.skipUpdate(graphics);
	}

	void frames(int count)
	{
		for (int i = 0; i < count; i++)
			frame();
	}

	void keyDown(int key)
	{
		engine.keyDown(new Event(engine, System.currentTimeMillis(), Event.KEY_PRESS, 0, 0, key, 0), key);
	}

	void keyUp(int key)
	{
		engine.keyUp(new Event(engine, System.currentTimeMillis(), Event.KEY_RELEASE, 0, 0, key, 0), key);
	}

	void type(String text)
	{
		for (int i = 0; i < text.length(); i++)
		{
			keyDown(text.charAt(i));
			keyUp(text.charAt(i));
		}
	}

	void click(int x, int y)
	{
		engine.mouseDown(new Event(engine, System.currentTimeMillis(), Event.MOUSE_DOWN, x, y, 0, 0), x, y);
		engine.mouseUp(new Event(engine, System.currentTimeMillis(), Event.MOUSE_UP, x, y, 0, 0), x, y);
	}

	/** Clicks menu row 0, 1 or 2 as drawn by RaceMenu.paint. */
	void clickRow(int row)
	{
		click(390, 125 + row * 37 + 20);
	}

	void menuFramesUntil(int state)
	{
		for (int i = 0; menu.state != state; i++)
		{
			if (i > 2000)
				throw new AssertionError("menu stayed in state " + menu.state + ", waited for " + state);
			frame();
		}
	}

	/** Name page, colour choice (row 0 Rød, row 1 Gul), intro and start into the qualifying race. */
	void startRace(int colourRow) throws Exception
	{
		menuFramesUntil(RaceMenu.STATE_NAME);
		keyDown('\n');
		menuFramesUntil(RaceMenu.STATE_COLOR);
		clickRow(colourRow);
		menuFramesUntil(RaceMenu.STATE_INTRO);
		while (game.loadedA < 4)
			Thread.sleep(20);
		frame();
		clickRow(2);
		menuFramesUntil(RaceMenu.STATE_READY);
		clickRow(2);
		game.slowMotion = true;
	}

	Kart player()
	{
		for (int i = 0; i < game.cars.size(); i++)
			if (game.cars.elementAt(i) instanceof EffectSprite)
				return (Kart) game.cars.elementAt(i);
		return null;
	}

	/**
	 * One race frame with the arrow keys held the way a player follows the route: up always,
	 * left or right toward the heading of the route ahead.
	 */
	void driveFrame()
	{
		Kart kart = player();
		double[] ahead = kart.headingVector();
		double angle = kart.steerTowardTrack((int) (kart.x + ahead[0] * 96.0), (int) (kart.y + ahead[1] * 48.0), false)[0] * 16.0 / Math.PI;
		double diff = (angle - kart.heading + 64.0) % 32.0;
		if (diff > 16.0)
			diff -= 32.0;
		hold(Event.UP, true);
		hold(Event.LEFT, diff > 0.25);
		hold(Event.RIGHT, diff < -0.25);
		frame();
	}

	private void hold(int key, boolean down)
	{
		int bit = key == Event.UP ? 1 : key == Event.LEFT ? 4 : 8;
		if (down && (game.keyFlags & bit) == 0)
			keyDown(key);
		else if (!down && (game.keyFlags & bit) != 0)
			keyUp(key);
	}

	void close()
	{
		engine.sound.release();
		((Frame) engine.getParent()).dispose();
	}
}
