/**
 * Calls activate(3) when initialised, the index the green start marker uses.
 */
public class StartGreen extends ActivateTrigger {
	public boolean init() {
		activate(3);

		return false;
	}
}
