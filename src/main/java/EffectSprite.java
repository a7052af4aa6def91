/**
 * A Kart driven by the input flags held in keyFlags.
 */
class EffectSprite extends Kart {

	int keyFlags = 0;

	/**
	 * Each set bit of keyFlags triggers its control before the base move, and several bits may be set
	 * together.
	 */
	void onBeforeMove() {
		if((keyFlags & 1) != 0) {
			accelerate();
		}
		if((keyFlags & 2) != 0) {
			reverse();
		}
		if((keyFlags & 4) != 0) {
			steerLeft();
		}
		if((keyFlags & 8) != 0) {
			steerRight();
		}
		if((keyFlags & 0x10) != 0) {
			brake();
		}
		super.onBeforeMove();
	}

	EffectSprite(RaceGame game, int i, boolean collidable) {
		super(game, i, collidable);
	}
}
