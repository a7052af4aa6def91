import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import js.applet.AutoUpdate;

/**
 * Starts the game as java -jar does: the host stand-in shows the applet, the applet's own thread
 * runs the frames, and this thread sends the input the browser's event thread sent.
 */
public class StartTest
{
	GameEngine engine;

	@After
	public void close() throws Exception
	{
		if (engine == null)
			return;
		Field field = AutoUpdate.class.getDeclaredField("thread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(engine);
		engine.stop();
		engine.destroy();
		thread.join(5000);
		((Frame) engine.getParent()).dispose();
		assertFalse("the applet thread still runs", thread.isAlive());
	}

	@Test
	public void theAppletStartsAndItsMenuLeadsIntoTheQualifyingRace() throws Exception
	{
		engine = AppletHost.start(new String[] {"UserName=Test"});
		waitFor("the name page", 30000, () -> engine.menu != null && engine.menu.state == RaceMenu.STATE_NAME);
		assertEquals("Test", engine.menu.textRenderer.getText());
		// The one-second spin count must fit its field. Each pass adds 10000, so a count that
		// wrapped (hasSpunEnough false at random) goes negative or leaves a remainder.
		long spins = engine.spinCount;
		assertTrue("spin count " + spins + " wrapped", spins > 0 && spins % 10000 == 0);

		engine.keyDown(new Event(engine, System.currentTimeMillis(), Event.KEY_PRESS, 0, 0, '\n', 0), '\n');
		waitFor("the colour page", 5000, () -> engine.menu.state == RaceMenu.STATE_COLOR);
		clickRowUntil(0, RaceMenu.STATE_INTRO);
		assertEquals(0, engine.game.playerIndex);
		// Start is enabled by the first menu frame after level 1 has loaded.
		waitFor("level 1 loaded", 30000, () -> engine.game.loadedA > 0);
		clickRowUntil(2, RaceMenu.STATE_READY);
		// The ready page's Start loads the qualifying race in this call, as on the event thread.
		clickRow(2);
		assertSame(engine.game, engine.state);
		waitFor("the start lights starting the race", 10000, () -> engine.game.raceStarted);
	}

	void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean())
		{
			assertTrue("waited " + millis + " ms for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Clicks until the page changes: a row is enabled only from the menu frame that shows it. */
	void clickRowUntil(int row, int page) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 5000;
		while (engine.menu.state != page)
		{
			assertTrue("no page " + page + " after clicks on row " + row, System.currentTimeMillis() < end);
			if (engine.menu.nextState == -1)
				clickRow(row);
			Thread.sleep(200);
		}
	}

	void clickRow(int row)
	{
		int x = 390, y = 125 + row * 37 + 20;
		engine.mouseDown(new Event(engine, System.currentTimeMillis(), Event.MOUSE_DOWN, x, y, 0, 0), x, y);
		engine.mouseUp(new Event(engine, System.currentTimeMillis(), Event.MOUSE_UP, x, y, 0, 0), x, y);
	}
}
