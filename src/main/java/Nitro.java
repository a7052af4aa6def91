/*
 * Runs a nitro pickup that sits on one of the track's nitro trigger nodes and animates its flame
 * each update. When a kart comes within range, the pickup gives that kart a boostTimer of 1000. It
 * then hides for 500 updates and respawns at a randomly chosen node. draw shows nothing while
 * cooldown is non-zero.
 */
import java.awt.Rectangle;
import java.util.Vector;

public class Nitro extends GameObject {

	static boolean ready = true;
	int[] spawnPoints;

	SpriteBank sprite;
	int dunkFrame, flameFrame;
	int cooldown = 0;

	SpriteBank carSprite;
	int dotFrame;

	double phase = 0.0;

	public void draw() {
		if(cooldown == 0) {
			int wp = body.race.depthAt(posX, posY);
			// Both parts are drawn at depths derived from depthAt, the flame one level below the
			// can.
			sprite.drawFrame(body.race, RenderQueue.KIND_ALPHA, dunkFrame, 0, (int)posX + 1, (int)posY + 6, 16384 + wp, 0);
			sprite.drawFrame(body.race, RenderQueue.KIND_ADD, flameFrame, (int)phase, (int)posX + 1, (int)posY + 6, 16383 + wp, 0);
		}
	}

	/**
	 * ready is static and reset in update, so between two resets only one Nitro initialises.
	 * The others return false.
	 */
	public boolean init() {
		if(ready) {
			ready = false;

		sprite = body.race.engine.spriteCache.loadSprite("sprites/nitro.sprite");
		dunkFrame = sprite.findGroup("dunk");
		flameFrame = sprite.findGroup("flame");

		carSprite = body.race.engine.spriteCache.loadSprite("sprites/redcart.sprite");
		dotFrame = carSprite.findGroup("dot");

		// Flat x,y pairs of nitro nodes, which pickSpawnPoint picks from.
		spawnPoints = body.findNearestNode(GameConstants.TRIGGER_NITRO, 0, 0, 0, 1);

		pickSpawnPoint();

		return true;
		}

		return false;
	}

	public boolean update() {
		ready = true;

		if(cooldown == 0) {
			// Adds 1/12 per update, so the flame frame, the integer part of phase, changes every
			// 12 updates.
			phase += 0.08333333333333333;

			Vector cars = body.race.cars;
			int i;

			for(i = 0; i < cars.size(); i++) {
				Kart c = (Kart)cars.elementAt(i);
				double[] pos = c.getPosition();
				
				double dx = pos[0] - posX;
				double dy = pos[1] - posY;

				// Vertical distance counts double, so the pickup area is an ellipse of radius 30
				// across and 15 up and down.
				double dist = dx * dx + dy * dy * 2 * 2;

				if(dist < 30.0 * 30.0) {
					// Only the first kart found in range gets the boost, and the loop ends at
					// once.
					c.boostTimer = 1000;
					cooldown = 500;

					pickSpawnPoint();

					return true;
				}
			}
		}
		else
			cooldown--;

		return true;
	}

	public boolean isInside(Rectangle clip) {
		return true;
	}

	private void pickSpawnPoint() {
		int n = spawnPoints.length >> 1;
		// Picks an even index of a pair: with 3 nodes, n = 3 and i is 0, 2 or 4.
		int i = ((int)(Math.random() * n)) << 1;

		posX = spawnPoints[i];
		posY = spawnPoints[i+1];
	}
}
