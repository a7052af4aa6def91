/**
 * A Kart driven by the input flags held in rgb.
 */
class EffectSprite extends Kart {

	int rgb = 0;

	/**
	 * Each set bit of rgb triggers its control before the base move, and several bits may be set
	 * together.
	 */
	void onBeforeMove() {
		if((rgb & 1) != 0) {
			accelerate();
		}
		if((rgb & 2) != 0) {
			reverse();
		}
		if((rgb & 4) != 0) {
			steerLeft();
		}
		if((rgb & 8) != 0) {
			steerRight();
		}
		if((rgb & 0x10) != 0) {
			brake();
		}
		super.onBeforeMove();
	}

	EffectSprite(RaceGame action, int i, boolean aiDriver) {
		super(action, i, aiDriver);
	}
}
