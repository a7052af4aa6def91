/*
 * Models an oil spill as a non-colliding Vehicle. Each tick it steers toward the track at its own
 * spot; a Kart it hits gets its penalty timer set to the full duration. It draws as an
 * alpha-blended sprite frame 8 units below its position.
 */
import ui.graphics.EllipseDrawer;

public class OilSpill extends Vehicle {

  SpriteBank oilspillSprite;
  int spriteFrame;

  void onBeforeMove() {
    steerTowardTrack((int) this.x, (int) this.y, true);
  }

  void setPosition(double[] pos) {
    setTarget(pos[0], pos[1]);
  }

  protected void onHit(Vehicle targetCar) {
    if (targetCar instanceof Kart) {
      ((Kart) targetCar).penaltyTimer = Kart.PENALTY_DURATION;
    }
  }

  void draw() {
    oilspillSprite.drawFrame(track, RenderQueue.KIND_ALPHA, spriteFrame, 0, (int) this.x, (int) this.y + 8, 16384, 0);
  }

  OilSpill(RaceGame race, double x, double y) {
    super(race);
    this.canCollide = false;
    oilspillSprite = race.loader.loadSprite("sprites/oilspill.sprite");
    spriteFrame = oilspillSprite.findGroup("oilspill");
    this.x = x;
    this.y = y;
    this.velocity[1] = 4.0;
  }

  double[] getPosition() {
    double[] pos = new double[2];
    pos[0] = x;
    pos[1] = y;
    return pos;
  }

  void drawMarker() {
    double[] pos = getPosition();
    // Subtracts the focused view's scroll offset to get screen coordinates, then outlines a
    // 40-by-20 ellipse around the spill.
    int screenX = (int) (pos[0] - track.screenX[track.focusIndex]);
    int screenY = (int) (pos[1] - track.screenY[track.focusIndex]);
    EllipseDrawer.drawEllipse(track.frameBuffer, screenX - 20, screenY - 5, screenX + 20, screenY + 15, 0xff00ff);
  }
}
