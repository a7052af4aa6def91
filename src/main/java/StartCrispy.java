/**
 * Calls activate(4) when initialised, the index the crispy start marker uses.
 */
public class StartCrispy extends ActivateTrigger {
	public boolean init() {
		activate(4);

		return false;
	}
}
