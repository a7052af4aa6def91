/**
 * Calls activate(2) when initialised. The start markers use indices 0 to 4: red 0, yellow 1, blue
 * 2, green 3, crispy 4.
 */
public class StartBlue extends ActivateTrigger {
	public boolean init() {
		activate(2);

		return false;
	}
}
