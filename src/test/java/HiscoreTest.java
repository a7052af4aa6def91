import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Plays a whole game against HiscoreServer, the stand-in for the web server's addhiscore.asp
 * page, and checks that the result is sent after the last heat and picks the menu's result page.
 */
public class HiscoreTest
{
	@Test
	public void aPlayerInTheTopThreeAfterTheLastHeatIsSentToTheHiscorePage() throws Exception
	{
		// The stand-in keeps its entries in a static list: start from an empty one.
		HiscoreServer.entries.clear();
		HttpServer server = HiscoreServer.start(0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty("documentBase", base);
		GameDriver driver = null;
		try
		{
			driver = new GameDriver("UserName=Test");
			GameEngine engine = driver.engine;
			RaceGame game = driver.game;
			RaceMenu menu = driver.menu;

			// Part 1: the whole game, through the game's own menus and races.
			driver.startRace(0);
			int heatPages = 0;
			for (int i = 0; menu.state != RaceMenu.STATE_HIGHSCORE && menu.state != RaceMenu.STATE_FINISH && menu.state != RaceMenu.STATE_OUT; i++)
			{
				assertTrue("game did not end, level " + game.level + ", menu state " + menu.state, i < 200000);
				if (engine.state == game)
				{
					// Test-only help so the player qualifies in every heat: nitro as the Nitro
					// pickup gives it (boostTimer = 1000), again whenever it has run out.
					Kart kart = driver.player();
					if (kart.boostTimer == 0)
						kart.boostTimer = 1000;
					driver.driveFrame();
				}
				else if (engine.state instanceof CreditsScreen)
					driver.keyDown(' ');
				else
				{
					driver.frame();
					if (engine.state == menu && menu.state >= RaceMenu.STATE_HEAT1 && menu.state <= RaceMenu.STATE_HEAT3 && menu.buttonEnabled[2])
					{
						driver.clickRow(2);
						heatPages++;
					}
				}
			}
			assertEquals(RaceMenu.STATE_HIGHSCORE, menu.state);
			assertEquals(3, heatPages);
			assertEquals(5, game.level);
			RaceGame.RoundResult totals = (RaceGame.RoundResult) game.roundResults.lastElement();
			assertEquals(5, totals.level);
			assertNull(totals.bestLaps);
			assertEquals(1, HiscoreServer.entries().size());
			assertEquals("Test", HiscoreServer.entries().get(0).name());
			assertEquals(totals.placings[game.playerIndex].time, HiscoreServer.entries().get(0).total());

			// Part 2: ten better totals on the server; the same total, sent again from the totals
			// round that finishHeat computes anew, no longer ranks. The stand-in stores every
			// submission: Test, ten X, Test again.
			for (int i = 0; i < 10; i++)
				try (InputStream in = new URL(base + "addhiscore.asp?Pn=X&Pt=0&H5_0=1").openStream())
				{
					in.readAllBytes();
				}
			game.roundResults.removeElement(totals);
			menu.finishHeat();
			assertEquals(RaceMenu.STATE_FINISH, menu.nextState);
			driver.frame();
			assertEquals(RaceMenu.STATE_FINISH, menu.state);
			assertEquals(12, HiscoreServer.entries().size());
			assertEquals(totals.placings[game.playerIndex].time, ((RaceGame.RoundResult) game.roundResults.lastElement()).placings[game.playerIndex].time);

			// Part 3: with the console unlocked (as the Cheat parameter does) the query is only
			// printed, nothing is sent, and the finish page shows.
			game.hudPanel.locked = false;
			game.roundResults.removeElementAt(game.roundResults.size() - 1);
			menu.finishHeat();
			assertEquals(RaceMenu.STATE_FINISH, menu.nextState);
			assertEquals(12, HiscoreServer.entries().size());
		}
		finally
		{
			if (driver != null)
				driver.close();
			System.clearProperty("documentBase");
			server.stop(0);
		}
	}
}
