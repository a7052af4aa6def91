/**
 * Places a Tire at this marker's position in the race when initialised.
 */
public class TirePos extends GameObject {
	public boolean init() {
		body.race.addEntity(new Tire(body.race, posX, posY));

		return false;
	}
}
