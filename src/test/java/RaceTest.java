import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RaceTest
{
	GameDriver driver;
	RaceGame game;

	@Before
	public void startQualifyingRace() throws Exception
	{
		driver = new GameDriver("UserName=Test");
		driver.startRace(0);
		game = driver.game;
	}

	@After
	public void close()
	{
		driver.close();
	}

	@Test
	public void playerKartDrivesAlongTheRouteAndALapCountsAtTheStartLine()
	{
		Kart player = driver.player();
		driver.frame();
		double standing = player.x;
		while (!game.raceStarted)
			driver.driveFrame();
		assertEquals(standing, player.x, 1.0);
		// The timer counts from the start of the race: 00:00 before the kart reaches the line.
		driver.driveFrame();
		int[] digits = driver.engine.digitCache;
		assertArrayEquals(new int[] {0, 0, 0}, new int[] {digits[0], digits[1], digits[3]});
		// The karts stand where the start triggers put them: on the last segment, behind the line.
		assertEquals(game.routePoints[1], (int) player.y);
		assertTrue(player.x < game.routePoints[0]);

		double last = player.raceDistance;
		for (int i = 1; player.currentLap < 1; i++)
		{
			assertTrue("no lap after " + i + " frames", i < 3000);
			driver.driveFrame();
			if (i % 100 == 0)
			{
				assertTrue("no progress by frame " + i, player.raceDistance > last + 10.0);
				last = player.raceDistance;
			}
		}
		assertEquals(game.lapLength, player.raceDistance, 60.0);
		assertTrue(player.bestLap < Long.MAX_VALUE - 1);
		assertEquals(3000, game.lapTimeDisplay);
	}

	@Test
	public void opponentsRaceTheQualifyingLapsAndTheLevelEnds()
	{
		for (int i = 0; game.level == 1; i++)
		{
			assertTrue("level 1 did not end", i < 20000);
			driver.driveFrame();
		}
		assertEquals(2, game.level);
		assertEquals(RaceMenu.STATE_HEAT1, driver.menu.state);
		assertEquals(5, game.ranking.length);
		for (int i = 0; i < game.ranking.length; i++)
			assertTrue("entrant " + game.ranking[i].player + " has no lap", game.ranking[i].time < Long.MAX_VALUE - 1);
	}

	/**
	 * A kart facing down (heading 0) on the top straight, where the route runs left (24): the
	 * short turn is 8 units one way, and five karts alongside push the error 10 units the other.
	 */
	@Test
	public void aiSteersByTheShortTurnAcrossTheHeadingWrap()
	{
		AiCarController ai = (AiCarController) game.opponents.elementAt(0);
		ai.setTarget(640.0, 256.0);
		ai.resetLap();
		ai.heading = 0.0;
		ai.trackPosition = 1500.0;
		ai.trackDistance = 0.0;
		for (int i = 0; i < 5; i++)
		{
			AiCarController alongside = new AiCarController(game, 1 + i % 4, false);
			alongside.trackPosition = 1510.0;
			game.updatables.addElement(alongside);
		}
		ai.onBeforeMove();
		assertEquals(-1, ai.rightDelay);
		assertNotEquals(-1, ai.leftDelay);
	}

	/** 51 start lights, 49 in one place and 2 in another: the view rests on the 49, then turns to the 2. */
	@Test
	public void triggersComingIntoViewAreActivatedOnce() throws Exception
	{
		short[] triples = new short[51 * 3];
		for (int i = 0; i < 51; i++)
		{
			triples[i * 3] = 13;
			triples[i * 3 + 1] = (short) (i < 2 ? 10 : 200);
			triples[i * 3 + 2] = 10;
		}
		game.mapLoader.shortValues = triples;
		TriggerManager triggers = new TriggerManager(game);
		triggers.loadTriggers(0);
		triggers.refreshActiveTriggers(1560, 0);
		triggers.refreshActiveTriggers(1560, 0);
		triggers.refreshActiveTriggers(0, 0);
		assertEquals(2, count(triggers, "activeCount"));
		assertEquals(49, count(triggers, "pendingCount"));
	}

	static int count(TriggerManager triggers, String name) throws Exception
	{
		Field field = TriggerManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(triggers);
	}

	/** A map that cannot be read fails with an IOException each time it is asked for. */
	@Test
	public void aMissingMapIsReportedAndNotKept() throws Exception
	{
		URL missing = new URL(game.engine.getCodeBase(), "maps/level5.jsmap");
		for (int i = 0; i < 2; i++)
		{
			try
			{
				game.mapLoader.load(missing);
				fail("level 5 loaded");
			}
			catch (IOException expected)
			{
			}
		}
	}

	/** The four maps as loadLevel builds them: route, start grid, start lights in the player's first view, extras. */
	@Test
	public void everyLevelHasRouteGridStartLightsAndItsExtras()
	{
		for (int level = 1; level <= 4; level++)
		{
			String at = "level " + level + ": ";
			game.level = level;
			// From level 2 on, the player's slow qualifying lap puts it last, farthest from the lights.
			game.ranking = new RaceGame.RankEntry[5];
			for (int i = 0; i < 5; i++)
				game.ranking[i] = game.new RankEntry(i, i == game.playerIndex ? 90000 : 10000 + i);
			game.loadLevel();

			// The route runs from the RouteStart point S over at least 4 nodes back to S.
			int[] s = game.triggerManager.findNearestNode(11, 0, 0, 0, Integer.MAX_VALUE);
			int[] route = game.routePoints;
			int points = game.segmentLengths.length + 1;
			assertTrue(at + "route nodes " + (points - 2), points - 2 >= 4);
			assertArrayEquals(at + "route ends", new int[] {s[0], s[1], s[0], s[1]},
				new int[] {route[0], route[1], route[2 * points - 2], route[2 * points - 1]});
			double length = 0;
			for (int i = 0; i < points - 1; i++)
				length += Math.hypot(route[2 * i + 2] - route[2 * i], route[2 * i + 3] - route[2 * i + 1]);
			assertEquals(at + "lap length", length, game.lapLength, 1e-6);
			assertEquals(at + "lap length", 2560, length, 1e-6);

			// The grid: the player at StartRed on level 1, five karts 48 px apart behind S later.
			Kart player = driver.player();
			if (level == 1)
			{
				int[] red = game.triggerManager.findNearestNode(1, 0, 0, 0, Integer.MAX_VALUE);
				assertArrayEquals(at + "player at StartRed", red, new int[] {(int) player.x, (int) player.y});
			}
			else
			{
				double[] xs = new double[game.cars.size()];
				assertEquals(at + "karts", 5, xs.length);
				for (int i = 0; i < 5; i++)
				{
					Kart kart = (Kart) game.cars.elementAt(i);
					assertEquals(at + "kart " + i + " y", s[1], kart.y, 0.0);
					xs[i] = kart.x;
				}
				Arrays.sort(xs);
				assertTrue(at + "grid behind the line", xs[4] < s[0]);
				for (int i = 0; i < 4; i++)
					assertEquals(at + "grid spacing", 48.0, xs[i + 1] - xs[i], 0.0);
				assertEquals(at + "player slot", xs[0], player.x, 0.0);
			}

			// The lights lie in the first view, centred on the player's slot, and start the race.
			assertArrayEquals(at + "camera", new double[] {player.x - 160, player.y - 112}, new double[] {game.cameraX, game.cameraY}, 0.5);
			GameObject[] lights = game.triggerManager.findTriggersOfClass(new StartLights());
			assertEquals(at + "start lights", 1, lights.length);
			Rectangle view = new Rectangle(game.screenX[game.focusIndex] - 64, game.screenY[game.focusIndex] - 64, 448, 352);
			assertTrue(at + "lights at " + lights[0].posX + "," + lights[0].posY + " outside " + view, lights[0].isInside(view));
			for (int i = 0; !game.raceStarted; i++)
			{
				assertTrue(at + "the lights did not start the race", i < 1000);
				driver.frame();
				// Once lit, all three lights are drawn inside the 320 px wide view.
				int x = (int) lights[0].posX - game.screenX[game.focusIndex];
				if (((StartLights) lights[0]).lightState < 3.0)
					assertTrue(at + "lights drawn at x " + x, x >= 0 && x + 48 <= 320);
			}

			// Extras: nitro from level 2, oil from level 3, tires on level 4.
			assertEquals(at + "nitro", level >= 2, game.triggerManager.findTriggersOfClass(new Nitro()).length > 0);
			assertEquals(at + "oil", level >= 3, first(OilSpill.class) != null);
			assertEquals(at + "tires", level == 4, first(Tire.class) != null);
		}
	}

	/** Level 4 has a tire, an oil spill and the nitro; karts meet them through the frame's own collision step. */
	@Test
	public void tiresRollAwayOilSlowsAndNitroBoosts()
	{
		game.level = 4;
		game.loadLevel();
		while (!game.raceStarted)
			driver.frame();
		Kart player = driver.player();

		Tire tire = (Tire) first(Tire.class);
		double tireY = tire.y;
		player.setPosition(new double[] {tire.x, tire.y - 15.0});
		player.velocity[0] = 0.0;
		player.velocity[1] = 3.0;
		driver.frames(20);
		assertTrue("tire at " + tire.y + ", was " + tireY, tire.y > tireY + 5.0);
		assertTrue(Math.abs(tire.velocity[1]) < 3.0);
		// A tire wholly inside a wall, where every push has its opposite, stays where it is.
		double[] wall = null;
		for (int y = 16; y < 2000 && wall == null; y += 8)
			for (int x = 16; x < 2000 && wall == null; x += 8)
			{
				boolean inside = true;
				for (double[] probe : tire.probeOffsets)
					inside &= tire.hitsWall(new double[] {x, y}, probe);
				if (inside)
					wall = new double[] {x - 10, y - 10};
			}
		tire.setTarget(wall[0], wall[1]);
		tire.velocity[0] = tire.velocity[1] = 0.0;
		driver.frame();
		assertArrayEquals(wall, new double[] {tire.x, tire.y}, 0.0);

		OilSpill oil = (OilSpill) first(OilSpill.class);
		player.setPosition(oil.getPosition());
		driver.frame();
		assertTrue(player.penaltyTimer > 100);

		GameObject nitro = game.triggerManager.findTriggersOfClass(new Nitro())[0];
		player.boostTimer = 0;
		player.setPosition(new double[] {nitro.posX, nitro.posY});
		driver.frames(2);
		assertTrue(player.boostTimer > 900);
	}

	Object first(Class<?> kind)
	{
		for (int i = 0; i < game.updatables.size(); i++)
			if (kind.isInstance(game.updatables.elementAt(i)))
				return game.updatables.elementAt(i);
		return null;
	}
}
