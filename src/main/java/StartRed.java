/**
 * Points every opponent kart at this marker's position, then calls activate(0).
 */
public class StartRed extends ActivateTrigger {
	public boolean init() {
		for(int i = 0; i < body.race.opponents.size(); i++)
			((Kart)body.race.opponents.elementAt(i)).setTarget(posX, posY);

		activate(0);

		return false;
	}
}
