// Short effect: sparks.
class SparkEmitter
{
	SpriteBank sparkSprite;
	private RaceGame renderContext;
	SparkEmitter.Spark[] particles;
	/**
	 * One AlphaBlend per level 0 to 255, built once in the static block below.
	 */
	static AlphaBlend[] colorShades = new AlphaBlend[256];

	/**
	 * Sparks at particles[0] through particles[activeCount-1] are live; the rest are idle pool
	 * entries that spawnSpark reuses.
	 */
	int activeCount = 0;

	static
	{
		int i = 0;
		do
		{
			colorShades[i] = new AlphaBlend(i);
		}
		while (++i < 256);
	}

	public void drawSparks()
	{
		int frames = sparkSprite.getFrameCount(0);
		for (int index = 0; index < activeCount; index++)
		{
			SparkEmitter.Spark spark = particles[index];
			int x = (int) spark.x;
			// The frame is re-chosen at random on every draw, so each spark flickers through the
			// sprite's frames.
			int y = (int) (spark.y + spark.heightOffset);

			// Draw spark sprite in a random animation frame.
			sparkSprite.drawFrame(renderContext, RenderQueue.KIND_ADD, 0, (int) (Math.random() * frames), x, y, 16384, 0);
		}
	}

	public SparkEmitter(RaceGame game)
	{
		this(game, 160);
	}

	public SparkEmitter(RaceGame game, int number)
	{
		// The whole pool is allocated here, so spawning never allocates; when the pool is full,
		// spawnSpark drops the spark.
		particles = new SparkEmitter.Spark[number];
		for (int index = 0; index < particles.length; index++)
		{
			particles[index] = new SparkEmitter.Spark();
		}

		renderContext = game;
		sparkSprite = game.loader.loadSprite("sprites/sparks.sprite");
	}

	class Spark
	{
		double x;
		double y;
		double heightOffset;
		double age;
		double velocityX;
		double velocityY;
		double spare;
		final SparkEmitter owner;

		Spark()
		{
			super();
			owner = SparkEmitter.this;
		}
	}

	// 20% chance of spawning a spark.
	public void spawnSpark(double x, double y, double angle, double[] velocity)
	{
		if (Math.random() > 0.2)
		{
			return;
		}

		if (activeCount == particles.length)
		{
			return;
		}

		SparkEmitter.Spark spark = particles[activeCount++];

		// The start point is jittered by up to 2 units each way and raised 8 units.
		spark.x = x + (Math.random() * 4D - 2D);
		spark.y = (y - 8D) + (Math.random() * 4D - 2D);
		spark.heightOffset = 0.0D;
		spark.age = 0.0D;

		spark.velocityX = velocity[0];
		spark.velocityY = velocity[1] / 2D;
		double direction = angle + (Math.random() * 4D - 2D);
		// Angles use 32 steps per full turn. Example: direction 8 is a quarter turn, so sin gives
		// 1 and cos 0, and only velocityX loses the speed of 0.5 to 1.5; vertical motion is
		// halved.
		direction %= 32D;
		double speed = Math.random() * 1.0D + 0.5D;
		spark.velocityX += -Math.sin(direction * Math.PI * 2D / 32D) * speed;
		spark.velocityY += -Math.cos(direction * Math.PI * 2D / 32D) * speed / 2.0D;
	}

	public void updateSparks()
	{
		int i = 0;
		while (i < activeCount)
		{
			SparkEmitter.Spark spark = particles[i];

			// An expired spark is swapped with the last live one and i is not advanced, so the
			// swapped-in spark is checked in the same pass; each spark moves on 16 updates before
			// removal.
			if (spark.age >= 16D)
			{
				if (activeCount == 0)
				{
					break;
				}

				activeCount--;
				particles[i] = particles[activeCount];
				particles[activeCount] = spark;
			}
			else
			{
				spark.age += 1.0D;
				spark.x += spark.velocityX;
				spark.y += spark.velocityY;
				i++;
			}
		}
	}
}
