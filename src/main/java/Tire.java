/*
 * Moves a tire that keeps its own velocity, loses 2.5% of it each move and bounces off the
 * scenery. Each move advances the position, pushes the tire out of any blocked probe points,
 * deflecting the velocity on the first push, and then calls steerTowardTrack. Vertical motion is
 * applied at half scale throughout, and collision pushes double y before normalising to undo that.
 */
import java.util.Vector;

import ui.graphics.RectFiller;

// Pneu qui roule et rebondit contre le decor.
class Tire extends Vehicle
{
	SpriteBank tireSprite;
	SpriteBank cartSprite;
	int tireFrame;
	int dotFrame;
	double[][] probeOffsets;

	void onBeforeMove()
	{
		x += velocity[0];
		// Vertical velocity moves y at half rate, matching the halving in resolveCollisions.
		y += velocity[1] / 2.0;
		velocity[0] *= 0.975;
		velocity[1] *= 0.975;
		resolveCollisions();
		steerTowardTrack((int) x, (int) y, true);
	}

	void setPosition(double[] position)
	{
		setTarget(position[0], position[1]);
	}

	void draw()
	{
		int depth = track.depthAt(x, y);
		tireSprite.drawFrame(track, RenderQueue.KIND_ALPHA, tireFrame, 0, (int) x, (int) y + 8, 16384 + depth, 0);
	}

	Tire(RaceGame world, double posX, double posY)
	{
		super(world);
		// Huit points de contact autour du pneu ; l'oppose d'un point est a l'indice + 4.
		double[][] offsets = new double[8][];
		offsets[0] = new double[]{-16.0, -8.0};
		double[] top = new double[2];
		top[1] = -10.0;
		offsets[1] = top;
		offsets[2] = new double[]{16.0, -8.0};
		double[] right = new double[2];
		right[0] = 20.0;
		offsets[3] = right;
		offsets[4] = new double[]{16.0, 8.0};
		double[] bottom = new double[2];
		bottom[1] = 10.0;
		offsets[5] = bottom;
		offsets[6] = new double[]{-16.0, 8.0};
		double[] left = new double[2];
		left[0] = -20.0;
		offsets[7] = left;
		probeOffsets = offsets;
		tireSprite = world.loader.loadSprite("sprites/tire.sprite");
		tireFrame = tireSprite.findGroup("tire");
		cartSprite = world.loader.loadSprite("sprites/redcart.sprite");
		dotFrame = cartSprite.findGroup("dot");
		this.x = posX;
		this.y = posY;
		// The tire starts rolling down the screen at 4 units per move.
		velocity[1] = 4.0;
	}

	double[] getPosition()
	{
		return new double[]{x, y};
	}

	// Repousse le pneu hors du decor et devie sa vitesse au premier contact.
	void resolveCollisions()
	{
		int firstPass = 1;
		while (true)
		{
			// Probes are taken around the point 10 units right of and below the position.
			double[] center = {x + 10.0, y + 10.0};
			Vector pushes = new Vector<>();
			for (int k = 0; k < probeOffsets.length; k++)
			{
				if (hitsWall(center, probeOffsets[k]))
				{
					// Each touching probe pushes the opposite way; a hit only at (20, 0) pushes
					// along (-20, 0), which normalises to (-1, 0) and moves x by -1.
					pushes.addElement(probeOffsets[k + 4 & 7]);
				}
			}
			// Repeats until no probe touches a wall, or until opposite pushes cancel out. Each pass
			// moves at most one unit.
			if (pushes.size() == 0)
			{
				return;
			}
			double[] push = new double[2];
			for (int k = 0; k < pushes.size(); k++)
			{
				double[] offset = (double[]) pushes.elementAt(k);
				push[0] += offset[0];
				push[1] += offset[1];
			}
			// Doubling y before normalising undoes the half-scale vertical axis; a push of (0, 10)
			// becomes (0, 20) and then (0, 1), which moves y by 0.5.
			push[1] *= 2.0;
			double length = Math.sqrt(push[0] * push[0] + push[1] * push[1]);
			if (length == 0.0)
			{
				return;
			}
			push[0] /= length;
			push[1] /= length;
			x += push[0];
			y += push[1] / 2.0;
			// The new velocity is (push + unit direction) * speed. Moving down at (0, 4) against a
			// push of (0, -1) gives (0, 0), so a head-on hit stops the tire.
			if (firstPass != 0)
			{
				firstPass = 0;
				double velX = velocity[0];
				double velY = velocity[1];
				double speed = Math.sqrt(velX * velX + velY * velY);
				double dirX = velX / speed;
				double dirY = velY / speed;
				double newX = push[0] + dirX;
				double newY = push[1] + dirY;
				velocity[0] = newX * speed;
				velocity[1] = newY * speed;
			}
		}
	}

	void drawBounds()
	{
		double[] position = getPosition();
		int x = (int) (position[0] - track.screenX[track.focusIndex]);
		int y = (int) (position[1] - track.screenY[track.focusIndex]);
		RectFiller.drawRect(track.frameBuffer, x - 20, y - 5, x + 20, y + 15, 16711935);
	}

	boolean hitsWall(double[] origin, double[] offset)
	{
		// A probe counts as touching when tileAt returns 0 at that point.
		if (tileAt((int) (origin[0] + offset[0]), (int) (origin[1] + offset[1])) != 0)
		{
			return false;
		}
		return true;
	}
}
