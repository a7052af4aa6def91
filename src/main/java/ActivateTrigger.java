/**
 * Sends the race car at the given slot toward this trigger's position, centering the camera there
 * first when that car is an EffectSprite; any exception is ignored.
 */
public class ActivateTrigger extends GameObject {

  public void activate(int slot) {
    try {
      Vehicle target = (Kart) body.race.cars.elementAt(slot);
      if (target instanceof EffectSprite) {
        body.race.centerCamera((int) this.posX, (int) this.posY);
      }
      target.setTarget(this.posX, this.posY);
    } catch (Exception e) {
    }
  }
}
