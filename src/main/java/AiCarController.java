/**
 * Drives a computer kart each tick. onBeforeMove aims at a point ahead on the track, nudges the
 * aim away from nearby vehicles, picks throttle and steering, then runs the Kart's own move. Each
 * control call (steer, brake, accelerate, reverse) waits a random number of calls, between
 * minDelay and maxDelay, before reaching the Kart method. Starting one control clears the delays
 * of the opposing ones. Hits, crashes and steering feed back through recoverTicks, spinCount and
 * cooldownTicks.
 */
class AiCarController extends Kart {
  int recoverTicks = 0;
  /**
   * Set to 5 by steer; while above 0, onBeforeMove makes no steering choice and counts it down.
   */
  int cooldownTicks = 0;
  /**
   * The bounds for randomDelay are set per team and level by the constructor.
   */
  int minDelay = 1;
  int maxDelay = 10;
  /**
   * -1 means no delay is pending, so the next matching call draws a fresh one.
   */
  int rightDelay = -1;
  int leftDelay = -1;
  int brakeDelay = -1;
  int accelerateDelay = -1;
  int reverseDelay = -1;
  int spinCount = 0;
  int spinWindow = 0;

  void onBeforeMove() {
    double[] dir = headingVector();
    // The look-ahead point is 96 units along the heading's x and 48 along its y. The returned
    // angle is scaled by 16/π onto heading's 32-step turn, so π/2 becomes 8 and -π/2 becomes -8,
    // which wraps to 24.
    double angle = steerTowardTrack((int) (x + dir[0] * 96.0), (int) (y + dir[1] * 48.0), false)[0] * 16.0 / Math.PI;
    if (angle < 0.0) {
      angle += 32.0;
    }
    // Wraps the gap into -16..16 so the shorter way round is taken: an angle of 30 with heading 2
    // gives 28, then -4.
    double diff = angle - heading;
    if (diff < -16.0) {
      diff = 32.0 + diff;
    } else if (diff > 16.0) {
      diff = diff - 32.0;
    }
    for (int i = 0; i < track.updatables.size(); i++) {
      Vehicle other = (Vehicle) track.updatables.elementAt(i);
      // Only vehicles from 20 behind to 150 ahead in trackPosition count. Lateral offsets are
      // negated for insideRoute so both sit on one sign convention.
      if (other != this && other.trackPosition > trackPosition - 20.0 && other.trackPosition < trackPosition + 150.0) {
        double lateral = this.trackDistance;
        if (insideRoute) {
          lateral = -lateral;
        }
        double otherLateral = other.trackDistance;
        if (other.insideRoute) {
          otherLateral = -otherLateral;
        }
        // A vehicle within 40 laterally shifts diff by 2: down when its offset is negative, up
        // otherwise.
        if (Math.abs(otherLateral - lateral) < 40.0) {
          if (otherLateral < 0.0) {
            diff -= 2.0;
          } else {
            diff += 2.0;
          }
        }
      }
    }
    // No throttle is applied until the race has started.
    if (track.raceStarted) {
      // Positive recoverTicks reverses while counting down. Negative counts up to 0 while
      // accelerating.
      if (recoverTicks > 0) {
        recoverTicks--;
        reverse();
      } else {
        if (recoverTicks < 0) {
          recoverTicks++;
        }
        accelerate();
      }
    }
    double speed = forwardSpeed();
    // The steering sense is flipped when moving forward. While moving backward with no recovery,
    // the car brakes below -0.5 and accelerates otherwise.
    if (speed >= 0.0) {
      diff = -diff;
    } else if (recoverTicks == 0) {
      if (speed < -0.5) {
        brake();
      } else {
        accelerate();
      }
    }
    // Inside the ±0.25 dead band, or during cooldown, both steering delays are cleared so the next
    // turn draws a fresh delay.
    if (cooldownTicks == 0) {
      if (diff < -0.25) {
        steerLeft();
      } else if (diff > 0.25) {
        steerRight();
      } else {
        rightDelay = -1;
        leftDelay = -1;
      }
    } else {
      rightDelay = -1;
      leftDelay = -1;
      cooldownTicks--;
    }
    super.onBeforeMove();
    // Three slow hits inside one 50-tick window force 100 ticks of reversing.
    if (spinWindow != 0) {
      spinWindow--;
      if (spinWindow == 0) {
        spinCount = 0;
      }
    }
    if (spinCount >= 3) {
      recoverTicks = 100;
      spinCount = 0;
    }
  }

  /**
   * Leaves spinCount and spinWindow untouched.
   */
  void resetLap() {
    super.resetLap();
    recoverTicks = 0;
    cooldownTicks = 0;
    rightDelay = -1;
    leftDelay = -1;
    brakeDelay = -1;
    accelerateDelay = -1;
    reverseDelay = -1;
  }

  void draw() {
    super.draw();
  }

  AiCarController(RaceGame race, int index, boolean collidable) {
    super(race, index, collidable);
    // With level 2 the scale of 1 becomes 0.25, so delays grow fourfold (red: 4 to 28). Level 3
    // gives scale 2 (red: 0 to 3), and any level of 1 or less uses scale 1.
    double scale = race.level - 1.0;
    if (scale == 1.0) {
      scale = 0.25;
    } else if (scale <= 0.0) {
      scale = 1.0;
    }
    // An index outside the five team ids keeps the defaults 1 and 10.
    switch (index) {
      case GameConstants.TEAM_RED:
        minDelay = (int) (1.0 / scale);
        maxDelay = (int) (7.0 / scale);
        break;
      case GameConstants.TEAM_BLUE:
        minDelay = (int) (3.0 / scale);
        maxDelay = (int) (7.0 / scale);
        break;
      case GameConstants.TEAM_CRISPY:
        minDelay = (int) (1.0 / scale);
        maxDelay = (int) (5.0 / scale);
        break;
      case GameConstants.TEAM_YELLOW:
        minDelay = (int) (4.0 / scale);
        maxDelay = (int) (10.0 / scale);
        break;
      case GameConstants.TEAM_GREEN:
        minDelay = (int) (5.0 / scale);
        maxDelay = (int) (15.0 / scale);
        break;
    }
  }

  int randomDelay() {
    // Math.random() stays below 1, so minDelay 1 and maxDelay 7 give 1 to 6. Equal bounds always
    // give minDelay, and a result of 0 acts on the same call.
    return (int) (Math.random() * (maxDelay - minDelay) + minDelay);
  }

  /**
   * The first call after a reset draws a delay and cancels any left delay. Each later call counts
   * it down, and once it is 0 every call steers right until the delay is set back to -1.
   */
  void steerRight() {
    if (rightDelay == -1) {
      leftDelay = -1;
      rightDelay = randomDelay();
    }
    if (rightDelay == 0) {
      super.steerRight();
    } else {
      rightDelay--;
    }
  }

  /**
   * Same delay pattern as steerRight. Starting a brake clears the accelerate and reverse delays.
   */
  void brake() {
    if (brakeDelay == -1) {
      accelerateDelay = -1;
      brakeDelay = randomDelay();
      reverseDelay = -1;
    }
    if (brakeDelay == 0) {
      super.brake();
    } else {
      brakeDelay--;
    }
  }

  /**
   * A hit above speed 1 ends any reversing recovery. A slower hit restarts the 50-tick spin window
   * and counts one spin.
   */
  protected void afterHit() {
    if (forwardSpeed() > 1.0) {
      if (recoverTicks > 0) {
        recoverTicks = 0;
      }
    } else if (recoverTicks <= 0) {
      spinWindow = 50;
      spinCount++;
    }
  }

  /**
   * Mirror of steerRight, cancelling any right delay.
   */
  void steerLeft() {
    if (leftDelay == -1) {
      leftDelay = randomDelay();
      rightDelay = -1;
    }
    if (leftDelay == 0) {
      super.steerLeft();
    } else {
      leftDelay--;
    }
  }

  protected void crash() {
    // A crash early in or outside a reversing recovery starts 100 ticks of reversing. Otherwise 100
    // ticks of forced accelerating follow.
    if (recoverTicks >= 0 && recoverTicks < 10) {
      recoverTicks = 100;
    } else {
      recoverTicks = -100;
    }
  }

  /**
   * Starting to accelerate clears the brake and reverse delays.
   */
  void accelerate() {
    if (accelerateDelay == -1) {
      accelerateDelay = randomDelay();
      brakeDelay = -1;
      reverseDelay = -1;
    }
    if (accelerateDelay == 0) {
      super.accelerate();
    } else {
      accelerateDelay--;
    }
  }

  /**
   * Starting to reverse clears the accelerate and brake delays.
   */
  void reverse() {
    if (reverseDelay == -1) {
      accelerateDelay = -1;
      brakeDelay = -1;
      reverseDelay = randomDelay();
    }
    if (reverseDelay == 0) {
      super.reverse();
    } else {
      reverseDelay--;
    }
  }

  protected void steer(double d) {
    super.steer(d);
    cooldownTicks = 5;
  }
}
