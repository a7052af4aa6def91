// Traine de fumee : des particules qui montent, ralentissent et s'estompent.
class SmokeTrail
{
	private RaceGame world;
	Particle[] particles;
	/**
	 * One blender per intensity 0..255, built once when the class loads.
	 */
	static ScreenBlender[] blenders = new ScreenBlender[256];
	/**
	 * Particles in 0..count-1 are live; the rest of the pool is free for reuse. Removal swaps a
	 * particle with the last live one to keep this split.
	 */
	int count = 0;

	static
	{
		int i = 0;
		do
		{
			blenders[i] = new ScreenBlender(i);
		} while (++i < 256);
	}

	public void draw()
	{
		int i = 0;
		while (i < count)
		{
			Particle particle = particles[i];
			// z starts at -1 and only falls, so height is negative and size grows as the particle
			// rises; at z = -3.5, height is -6 and size is 8 + 6 = 14.
			int height = (int) particle.z * 2;
			int age = (int) (particle.age * 15.0 / 40.0);
			int size = 8 + -(height * 8) / 7;
			int x = (int) particle.x - (size >> 1);
			int y = (int) particle.y - (size >> 1);
			// Age 0 gives brightness 216 and age 40 gives 0, so (255 - brightness) >> 4 picks
			// smoke image 2 up to 15.
			int brightness = (int) (1.0 / (age / 4.0 + 0.6) * 150.0 - 34.0);
			int screenX = x - world.screenX[world.focusIndex];
			int screenY = y + height - world.screenY[world.focusIndex];
			if (screenX + size >= 0 && screenX - size <= GameConstants.SCREEN_WIDTH && screenY + size >= 0 && screenY - size <= GameConstants.SCREEN_HEIGHT)
			{
				world.renderQueue.queueTransformDrawByKind(world.smokeImages[255 - brightness >> 4], RenderQueue.KIND_ALPHA, screenX, screenY,
						16384 + world.depthAt(x, y), size, size, 0);
				i++;
				continue;
			}
			// Hors de l'ecran : la particule est retiree en l'echangeant avec la derniere active.
			count--;
			// i is not advanced, so the particle swapped in here is checked on the next pass.
			particles[i] = particles[count];
			particles[count] = particle;
		}
	}

	public SmokeTrail(RaceGame world)
	{
		this(world, 160);
	}

	public SmokeTrail(RaceGame world, int capacity)
	{
		particles = new Particle[capacity];
		for (int i = 0; i < particles.length; i++)
		{
			particles[i] = new Particle();
		}
		this.world = world;
	}

	// Emet une particule a partir d'un point, dans une direction exprimee en 32emes de tour.
	public void emit(double x, double y, double direction)
	{
		// The loop stops after one particle, and emits none when the pool is full.
		int emitted = 0;
		while (count != particles.length)
		{
			Particle particle = particles[count++];
			particle.x = x + (Math.random() * 2.0 - 1.0);
			particle.y = y - 8.0 + (Math.random() * 2.0 - 1.0);
			particle.z = -1.0;
			particle.age = 0.0;
			// Direction 0 gives velocity (0, -1) and direction 8, a quarter turn, gives (-2, 0); a
			// random push of up to 0.5 across and 0.25 down is added after.
			particle.vx = -Math.sin(direction * Math.PI * 2.0 / 32.0) * 2.0;
			particle.vy = -Math.cos(direction * Math.PI * 2.0 / 32.0) * 1.0;
			x += particle.vx * 2.0;
			y += particle.vy * 2.0;
			double angle = Math.random() * Math.PI * 2.0;
			particle.vx += Math.sin(angle) * 0.5;
			particle.vy += Math.cos(angle) * 0.25;
			particle.vz = -(Math.random() * 0.2 + 0.1);
			if (++emitted >= 1)
			{
				break;
			}
		}
	}

	public void update()
	{
		int i = 0;
		while (i < count)
		{
			Particle particle = particles[i];
			// Age rises by exactly 1.0 from 0, so each particle is removed on the update after its
			// fortieth.
			if (particle.age == 40.0)
			{
				count--;
				particles[i] = particles[count];
				particles[count] = particle;
				continue;
			}
			particle.age += 1.0;
			particle.x += particle.vx;
			particle.y += particle.vy;
			particle.z += particle.vz;
			// Only horizontal speed is damped; vz stays fixed, so a particle keeps rising at a
			// constant rate.
			particle.vx *= 0.95;
			particle.vy *= 0.95;
			i++;
		}
	}

	class Particle
	{
		double x;
		double y;
		double z;
		double age;
		double vx;
		double vy;
		double vz;
	}
}
