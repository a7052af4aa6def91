import static org.junit.Assert.*;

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
		// The karts stand where the start triggers put them: on the last segment, behind the line.
		assertEquals(game.polyScratch[1], (int) player.y);
		assertTrue(player.x < game.polyScratch[0]);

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
		assertEquals(game.baseSpeed, player.raceDistance, 60.0);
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
		player.pos[0] = 0.0;
		player.pos[1] = 3.0;
		driver.frames(20);
		assertTrue("tire at " + tire.y + ", was " + tireY, tire.y > tireY + 5.0);
		assertTrue(Math.abs(tire.pos[1]) < 3.0);

		OilSpill oil = (OilSpill) first(OilSpill.class);
		player.setPosition(oil.getPosition());
		driver.frame();
		assertTrue(player.penaltyTimer > 100);

		GameObject nitro = game.physicsWorld.findTriggersOfClass(new Nitro())[0];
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
		throw new AssertionError("no " + kind.getName());
	}
}
