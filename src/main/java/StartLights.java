/**
 * Runs the start-light countdown. Before the race starts, update holds lightState at 3 (hidden)
 * for 100 ticks, at 0 for 200 ticks, then at 1 for an even 100 to 198 ticks, then calls startRace
 * and sets it to 2. After 200 more ticks the lights follow body.race.startProgress, rising by 0.2
 * per tick up to 3. draw plays a click on each change to 0 or 1 and a noise on the change to 2,
 * then goes silent.
 */
public class StartLights extends GameObject {

	static SpriteBank lightsSprite;
	static int lightsFrame;

	/**
	 * countdownC is twice a random whole number from 50 to 99.
	 */
	int countdownA = 100, countdownB = 200, countdownC = (int)(Math.random() * 50.0 + 50.0) * 2, waitTicks = 200;
	double lightState = 3.0;

	int lastLightState = 3;
	boolean finished = false;

	public void draw() {
		if(!finished) {
			if((int)lightState != lastLightState) {
				if(lastLightState == 2)
					finished = true;
				lastLightState = (int)lightState;

				if(lastLightState != 3) {
					if(lastLightState == 2) {
						body.race.engine.sound.playCompressed(SoundPlayer.noiseSample);
					}
					else
						body.race.engine.sound.playCompressed(SoundPlayer.clickSample);
				}
			}
		}

		if(lightState < 3.0) {
			// Each state moves the sprite by 16 pixels across and 8 down from the marker.
			lightsSprite.drawPlain(body.race, RenderQueue.KIND_ADD, lightsFrame, (int)lightState, (int)(posX + ((int)lightState) * 16), (int)(posY + ((int)lightState) * 8), 0, 0);
		}
	}

	public boolean init() {
		lightsSprite = body.race.loader.loadSprite("sprites/lights.sprite");
		lightsFrame = lightsSprite.findGroup("lights");

		return true;
	}

	public boolean update() {
		if(!body.race.raceStarted) {
			if(countdownA != 0) {
				lightState = 3.0; countdownA--;
			}
			else if(countdownB != 0) {
				lightState = 0.0; countdownB--;
			}
			else if(countdownC != 0) {
				lightState = 1.0; countdownC--;
			}
			else {
				body.race.startRace();

				lightState = 2.0;
			}
		}
		else {
			if(waitTicks != 0) {
				waitTicks--;
			}
			else if(body.race.startProgress < 3.0) {
				lightState = body.race.startProgress;
				body.race.startProgress += 0.2;
			}
			else
				lightState = 3.0;
		}

		return true;
	}
}
