/**
 * Calls activate(1) when initialised, the index the yellow start marker uses.
 */
public class StartYellow extends ActivateTrigger {
	public boolean init() {
		activate(1);

		return false;
	}
}
