import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The four maps as loadLevel builds them: route, start grid, start lights in the player's first
// view, and the extras of levels 2-4.
public class DataTest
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
			int[] s = game.physicsWorld.findNearestNode(11, 0, 0, 0, Integer.MAX_VALUE);
			int[] route = game.polyScratch;
			int points = game.thresholds.length + 1;
			assertTrue(at + "route nodes " + (points - 2), points - 2 >= 4);
			assertArrayEquals(at + "route ends", new int[] {s[0], s[1], s[0], s[1]},
				new int[] {route[0], route[1], route[2 * points - 2], route[2 * points - 1]});
			double length = 0;
			for (int i = 0; i < points - 1; i++)
				length += Math.hypot(route[2 * i + 2] - route[2 * i], route[2 * i + 3] - route[2 * i + 1]);
			assertEquals(at + "lap length", length, game.baseSpeed, 1e-6);
			assertEquals(at + "lap length", 2560, length, 1e-6);

			// The grid: the player at StartRed on level 1, five karts 48 px apart behind S later.
			Kart player = driver.player();
			if (level == 1)
			{
				int[] red = game.physicsWorld.findNearestNode(1, 0, 0, 0, Integer.MAX_VALUE);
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
			GameObject[] lights = game.physicsWorld.findTriggersOfClass(new StartLights());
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
			assertEquals(at + "nitro", level >= 2, game.physicsWorld.findTriggersOfClass(new Nitro()).length > 0);
			assertEquals(at + "oil", level >= 3, has(OilSpill.class));
			assertEquals(at + "tires", level == 4, has(Tire.class));
		}
	}

	boolean has(Class<?> kind)
	{
		for (int i = 0; i < game.updatables.size(); i++)
			if (kind.isInstance(game.updatables.elementAt(i)))
				return true;
		return false;
	}
}
