/*
 * Drives the game through GameDriver, one scenario per test: the menu pages from name entry into
 * the race, the function keys during a race, the locked console, and the credits after an exit.
 * Each test creates its own driver before anything else, and close releases its sound and window
 * after every test.
 */
import static org.junit.Assert.*;

import java.awt.Event;

import org.junit.After;
import org.junit.Test;

public class ScreensTest
{
	GameDriver driver;

	@After
	public void close()
	{
		driver.close();
	}

	@Test
	public void menuRefusesAnEmptyNameThenTakesColourTipsAndStart() throws Exception
	{
		// No UserName parameter, so the name page has no name filled in.
		driver = new GameDriver();
		RaceMenu menu = driver.menu;
		driver.menuFramesUntil(RaceMenu.STATE_NAME);
		// Enter and a row click on the empty name must not leave the name page, even after three
		// frames.
		driver.keyDown('\n');
		driver.clickRow(0);
		driver.frames(3);
		assertEquals(RaceMenu.STATE_NAME, menu.state);

		driver.type("Ole");
		driver.keyDown('\n');
		driver.frame();
		assertEquals(RaceMenu.STATE_COLOR, menu.state);
		// Row 1 is the second colour, so playerIndex becomes 1.
		driver.clickRow(1);
		driver.frame();
		assertEquals(RaceMenu.STATE_INTRO, menu.state);
		assertEquals(1, driver.game.playerIndex);
		// Row 1 on the intro page steps through the tips; two clicks bring tipIndex to 2.
		driver.clickRow(1);
		driver.clickRow(1);
		assertEquals(2, menu.tipIndex);
		// Start is enabled only by a menu frame after loadedA has reached 1, hence the wait and
		// then one frame.
		while (driver.game.loadedA < 1)
			Thread.sleep(20);
		driver.frame();
		driver.clickRow(2);
		driver.frame();
		assertEquals(RaceMenu.STATE_READY, menu.state);
		driver.clickRow(2);
		// The ready page's Start switches the engine to the race within the click, with no frame
		// in between.
		assertSame(driver.game, driver.engine.state);
		assertEquals(1, driver.player().teamIndex);
		assertEquals("Ole", menu.textRenderer.getText());
	}

	@Test
	public void functionKeysPauseMuteAndExitTheRace() throws Exception
	{
		driver = new GameDriver("UserName=Test");
		driver.startRace(0);
		RaceGame game = driver.game;
		while (!game.raceStarted)
			driver.driveFrame();

		press(Event.F1);
		assertTrue(game.paused);
		double x = driver.player().x;
		for (int i = 0; i < 50; i++)
			driver.driveFrame();
		// While paused, 50 frames of held keys leave the kart exactly where it was.
		assertEquals(x, driver.player().x, 0.0);
		// The button panel is redrawn on the clean cut of the scoreboard, as the menu draws it.
		assertEquals(driver.menu.panel.pixels[2 * 43 + 40], driver.menu.panelBuffer.drawPixels[2 * 43 + 40]);
		press(Event.F1);
		for (int i = 0; i < 50; i++)
			driver.driveFrame();
		assertTrue(driver.player().x > x + 10.0);

		press(Event.F2);
		assertTrue(driver.engine.sound.muted);
		press(Event.F2);
		assertFalse(driver.engine.sound.muted);

		press(Event.F3);
		driver.frame();
		assertTrue(driver.engine.state instanceof CreditsScreen);
	}

	void press(int key)
	{
		driver.keyDown(key);
		driver.keyUp(key);
	}

	@Test
	public void consoleIsLockedUntilItsPhraseThenRunsCommands() throws Exception
	{
		driver = new GameDriver("UserName=Test");
		driver.startRace(0);
		RaceGame game = driver.game;
		// Before the phrase unlocks the console, commands are ignored and the level stays 1.
		command("Level=3");
		driver.frame();
		assertEquals(1, game.level);

		command("lille hund fra mars");
		assertFalse(game.hudPanel.locked);
		command("Layer=0,on");
		driver.frame();
		assertEquals(7, game.layerMask);

		// Level 3 comes through its heat page, whose loading bar stays inside its frame.
		command("Level=3");
		driver.frame();
		assertSame(driver.menu, driver.engine.state);
		driver.frame();
		assertEquals(RaceMenu.STATE_HEAT2, driver.menu.state);
		assertEquals(4, game.loadedD);
		int[] pixels = driver.menu.buffer.drawPixels;
		// Pixel index is x + y * 320: x 200 on row 200 lies inside the loading bar, x 240 does
		// not.
		assertEquals(0x188C96, pixels[200 + 200 * 320]);
		assertNotEquals(0x188C96, pixels[240 + 200 * 320]);
		driver.clickRow(2);
		assertSame(game, driver.engine.state);
		assertEquals(3, game.level);
	}

	void command(String line)
	{
		// F10 opens the console input, which the visible cursor confirms before the line is typed.
		driver.keyDown(Event.F10);
		assertTrue(driver.game.hudPanel.cursorVisible);
		driver.type(line);
		driver.keyDown('\n');
	}

	@Test
	public void creditsRunAfterAnExitAndReturnToTheOutPage() throws Exception
	{
		driver = new GameDriver("UserName=Test");
		driver.startRace(0);
		driver.keyDown(Event.F3);
		driver.keyUp(Event.F3);
		driver.frame();
		CreditsScreen credits = (CreditsScreen) driver.engine.state;
		int lastState = credits.state;
		for (long end = System.currentTimeMillis() + 120000; driver.engine.state == credits; )
		{
			assertTrue("credits still running in state " + credits.state, System.currentTimeMillis() < end);
			// Frames of about 30 ms, as on a slow machine: every frame then moves the credits on.
			Thread.sleep(30);
			driver.frame();
			// The credits state only moves forward, apart from a wrap from 6 back to 0.
			assertTrue(credits.state >= lastState || lastState == 6 && credits.state == 0);
			lastState = credits.state;
			// The hold after the scroll keeps the last page up; the closing fade comes after.
			if (credits.state == 3)
				assertEquals(0, credits.fadeAmount);
		}
		// The credits hand back to the menu from state 4.
		assertEquals(4, lastState);
		driver.frame();
		assertEquals(RaceMenu.STATE_OUT, driver.menu.state);
	}
}
