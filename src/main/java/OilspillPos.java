/**
 * Places an OilSpill at this marker's position in the race when initialised.
 */
public class OilspillPos extends GameObject {
	public boolean init() {
		body.race.addEntity(new OilSpill(body.race, posX, posY));
		return false;
	}
}
