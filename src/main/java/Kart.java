/*
 * Simulates one kart per frame and draws it. Input calls (steerLeft, steerRight, accelerate,
 * reverse, brake) only set flags or wheel values, and the next onBeforeMove consumes them. That
 * method runs the timers, computeForces and setHeadingFrom, integrates x and y, and finally calls
 * afterCollide, which probes nine sensor offsets against the tile map and nudges the kart out of
 * walls. Two inner Wheel objects share the kart's heading, velocity and maxSpeed, and the gap
 * between each wheel's speed and velocity acts as slip. Headings are in 1/32-turn units, and
 * vertical motion is stored at half scale.
 */
import ui.graphics.EllipseDrawer;
import app.sound.streams.ScaledStream;

class Kart extends Vehicle {
    SpriteBank bodySprite, markerSprite;

    /**
     * Kept in [0, 32) by the modulo steps below; resetLap restores this start value of 11.
     */
    double heading = 11;
    /**
     * Weight dampVelocity uses to blend the kart's velocity toward the rear wheel's each frame;
     * onBeforeMove rewrites it every frame from the boost and penalty timers.
     */
    double speedFactor = 3.0 / 60;
    /**
     * Upper clamp for Wheel.addVelocity; raised to 8 while boostTimer runs.
     */
    double maxSpeed = 4;
    /**
     * accelerate adds friction / speedFactor per call: 0.02667 / 0.05 = 0.533 normally, and
     * 0.02667 / 0.075 = 0.356 during boost.
     */
    final double friction = 8.0 / 300;

    int bodyFrame, markerFrame;
    int boostTimer = 0;
    /**
     * While nonzero, speedFactor is multiplied by 1 - 0.9 * penaltyTimer / 150; on the first frame
     * after setting it to 150 that is 1 - 0.9 * 149 / 150 = 0.106, and at 75 it is 0.55.
     */
    int penaltyTimer = 0;
    static final int PENALTY_DURATION = 150;
    Wheel frontWheel = new Wheel();
    Wheel rearWheel = new Wheel();
    /**
     * When true, the next onBeforeMove takes the heading from steerTowardTrack instead of keeping
     * the current one.
     */
    boolean needsHeadingInit = true;
    ScaledStream engineSound;
    SmokeTrail particles;

    /**
     * Offsets relative to the kart, rebuilt by afterCollide from the current heading; they stay
     * null until the first afterCollide, which is why draw tests nearRightSensor.
     */
    double[] nearRightSensor, farRightSensor;
    double[] nearLeftSensor, farLeftSensor;
    double[] frontSensor;
    double[] midRightSensor, midLeftSensor;
    double[] centerNearSensor, centerFarSensor;

    /**
     * brakePending and accelerating are one-frame requests: onBeforeMove clears brakePending and
     * updateSkid clears accelerating.
     */
    boolean brakePending = false;
    double brakeLevel = 1.0;
    double skidAccumulator = 0.0;
    boolean accelerating = false;

    /**
     * MAX_VALUE means not finished yet; once set, accelerate and reverse turn into braking.
     */
    int finishPlace = Integer.MAX_VALUE;
    long finishTime = 0L;
    /**
     * Anchor point for the stuck check; stuckFrames counts down from 1000 in frameTime units while
     * the kart stays near it.
     */
    double stuckX = 0.0, stuckY = 0.0;
    boolean stuck = false;
    int stuckFrames = 1000;

    /**
     * side runs across the heading and forward along it. Sensor, particle and light positions all
     * come from here, so every one of them turns with the kart.
     */
    double[] rotateOffset(int side, int forward) {
        // Heading is in units of 1/32 turn. The vertical result is halved, so y is drawn at half
        // scale. Heading 8 gives {forward, side / 2}.
        double rad = heading * Math.PI * 2 / 32;
        return new double[]{
            Math.sin(rad) * forward - Math.cos(rad) * side,
            (Math.cos(rad) * forward + Math.sin(rad) * side) / 2.0
        };
    }

    /**
     * Any move of more than 64 units from the anchor (4096 = 64 squared, with dy doubled to undo
     * the half-scale y) moves the anchor and restarts the countdown. With frameTime 16, 63 calls
     * without such a move set stuck. Finished karts are never stuck.
     */
    void updateStuckTimer(int frameTime) {
        if (finishPlace != Integer.MAX_VALUE) {
            stuck = false;
            return;
        }
        double dx = x - stuckX;
        double dy = y - stuckY;
        if (dx * dx + dy * dy * 2 * 2 > 4096.0) {
            stuckX = x;
            stuckY = y;
            stuckFrames = 1000;
            stuck = false;
        } else {
            stuckFrames -= frameTime;
            if (stuckFrames <= 0) {
                stuckFrames = 0;
                stuck = true;
            }
        }
    }

    /**
     * The returned force is heading * 64 plus the difference between the smoothed front and rear
     * wheel vectors, so the front wheel's angle offset tilts it slightly; setHeadingFrom turns it
     * into the new heading. The kart velocity is taken from the rear wheel only, through
     * dampVelocity.
     */
    double[] computeForces() {
        double[] heading = headingVector();
        double[] fv = frontWheel.velocityVector();
        double[] rv = rearWheel.velocityVector();
        double[] fp = frontWheel.smoothedVelocity(fv);
        double[] rp = rearWheel.smoothedVelocity(rv);
        velocity = dampVelocity(rp);
        double[] force = {
            heading[0] * 64.0 + fp[0] - rp[0],
            heading[1] * 64.0 + fp[1] - rp[1]
        };
        // Must run after smoothedVelocity, because the smoothing depends on velocity and speed
        // still differing.
        rearWheel.syncVelocity();
        frontWheel.syncVelocity();
        return force;
    }

    void setHeadingFrom(double[] force) {
        // Inverse of headingVector: force (1, 1) gives atan2(-1, -1) = -3pi/4, so -12 + 16 = 4,
        // and headingVector at 4 is (0.707, 0.707); the modulo folds 32 to 0.
        heading = Math.atan2(-force[0], -force[1]) * 16 / Math.PI + 16;
        heading %= 32;
    }

    void drawTarget() {
        double[] pos = getPosition();
        // Screen coordinates are the getPosition point minus the focused camera offset; the
        // ellipse spans 40 wide and runs from 5 above to 15 below that point.
        int sx = (int) (pos[0] - track.screenX[track.focusIndex]);
        int sy = (int) (pos[1] - track.screenY[track.focusIndex]);
        EllipseDrawer.drawEllipse(
            track.frameBuffer,
            sx - 20, sy - 5, sx + 20, sy + 15,
            0xFF00FF
        );
    }

    /**
     * Only collidable karts emit. The accumulator gains 1 per frame, or |rear wheel velocity| +
     * 0.5 when accelerate was called this frame; at velocity 4 it goes 4.5, then 9 (emit, keep 3).
     */
    void updateSkid() {
        if (!canCollide) {
            return;
        }
        double delta = 1.0;
        if (accelerating) {
            delta = Math.abs(rearWheel.velocity) + 0.5;
        }
        accelerating = false;
        skidAccumulator += delta;
        if (skidAccumulator > 6.0) {
            skidAccumulator %= 6.0;
            // Side -16, forward -13 places the puff behind one side of the kart.
            double[] offset = rotateOffset(-16, -13);
            track.particles.emit(
                x + offset[0],
                y + offset[1] + 3.0,
                heading
            );
        }
        if (boostTimer == 0) {
            return;
        }
        // Two sparks leave the rear corners, angled 2 units (1/16 turn) to either side of the
        // heading.
        double[] left = rotateOffset(12, -10);
        track.particleSystem.spawnSpark(
            x + left[0], y + left[1] + 8.0,
            (heading + 2.0) % 32.0,
            velocity
        );
        double[] right = rotateOffset(-12, -10);
        track.particleSystem.spawnSpark(
            x + right[0], y + right[1] + 8.0,
            (heading - 2.0) % 32.0,
            velocity
        );
    }

    protected void crash() {
        // Picks the kart whose teamIndex matches track.playerIndex as the listener; if none
        // matches, the last kart in the list is used.
        Vehicle target = null;
        for (int i = 0; i < track.cars.size(); i++) {
            target = (Kart) track.cars.elementAt(i);
            if (target.teamIndex == track.playerIndex) {
                break;
            }
        }
        double dx = x - target.x;
        double dy = y - target.y;
        // Impact volume is speed - 1 clamped to [0, 3], then scaled to [0, 1]; speed 2.5 gives 0.5
        // and volume 16383.
        double speed = Math.sqrt(velocity[0] * velocity[0] + velocity[1] * velocity[1]) - 1.0;
        if (speed < 0.0) {
            speed = 0.0;
        } else if (speed > 3.0) {
            speed = 3.0;
        }
        speed /= 3.0;
        // Multiplying by 1.9999 keeps the index at 0 or 1.
        int toneIndex = (int) (Math.random() * 1.9999);
        track.engine.sound.playDistanced(
            SoundPlayer.pulseSamples[toneIndex],
            dx, dy * 2.0,
            (int) (speed * 32767.0),
            (int) (Math.random() * 2000 + 7000)
        );
        // Zeroing both the velocity and the wheel speeds leaves no momentum for the next frame.
        velocity[1] = 0.0;
        velocity[0] = 0.0;
        rearWheel.speed = 0.0;
        frontWheel.speed = 0.0;
    }

    void onBeforeMove() {
        if (boostTimer != 0) {
            boostTimer--;
            // The boost values are written every frame, so they end the frame boostTimer reaches
            // 0.
            speedFactor = 75.0 / 1000.0;
            maxSpeed = 8;
        } else {
            speedFactor = 3.0 / 60;
            maxSpeed = 4;
        }
        if (penaltyTimer != 0) {
            penaltyTimer--;
            speedFactor *= 1.0 + -0.9 * penaltyTimer / PENALTY_DURATION;
        }
        double[] pos = getPosition();
        double[] force = steerTowardTrack((int) pos[0], (int) pos[1], true);
        // The first element of steerTowardTrack's result is taken as an angle in radians and
        // converted to 1/32 turns, then wrapped into [0, 32).
        if (needsHeadingInit) {
            needsHeadingInit = false;
            heading = force[0] * 16 / Math.PI;
            if (heading < 0.0) {
                heading += 32;
            }
        }
        // Above level 1, a kart finishes when its distance in laps exceeds the level's lap count;
        // from then on it brakes every frame.
        if (track.level > 1) {
            if (finishPlace == Integer.MAX_VALUE) {
                if (raceDistance / track.lapLength > GameConstants.levelLaps[track.level - 1]) {
                    finishPlace = track.nextFreePlace++;
                    finishTime = System.currentTimeMillis() - startTime;
                }
            } else {
                brakePending = true;
            }
        }
        updateSkid();
        // Before the start, only the timers, heading setup and skid puffs run; the kart does not
        // move.
        if (!track.raceStarted) {
            return;
        }
        if (canCollide && track.lightMap != null) {
            // The local pos is the point 16 units ahead of the kart.
            double steerAngle = Math.atan2(-this.velocity[0], -this.velocity[1]) * 16 / Math.PI + 16;
            heading %= 32;
            // Folds the angle between heading and travel into [0, 8] and doubles it, ignoring
            // forward or back: heading 10 and travel 14 give -4, then 28, then 4, then 8; driving
            // straight backwards gives 16, then 0.
            double diff = (heading - steerAngle) % 32;
            if (diff < 0.0) {
                diff += 32.0;
            }
            if (diff > 16.0) {
                diff = 32 - diff;
            }
            if (diff > 8.0) {
                diff = 16 - diff;
            }
            diff *= 2.0;
            int leftVol = (int) diff;
            // Squared wheel slip; rightVol takes it unless the drift angle is larger. Both are
            // clamped to 8 and halved to 0..4.
            double power = Math.pow((rearWheel.speed - rearWheel.velocity) * 2.0, 2.0);
            int rightVol = diff > power ? leftVol : (int) power;
            if (leftVol > 8) {
                leftVol = 8;
            }
            if (rightVol > 8) {
                rightVol = 8;
            }
            leftVol >>= 1;
            rightVol >>= 1;
            // Only the first 29 penalty frames add light. As the timer falls, skidExtra runs 29
            // down to 1: 29 gives 4 and 6, 26 gives 25, 25 peaks at 32, and 1 gives 1.
            int skidExtra = penaltyTimer - 120;
            if (skidExtra > 0) {
                int scaled;
                if (skidExtra > 25) {
                    skidExtra -= 25;
                    scaled = ((5 - skidExtra) * 32) / 5;
                } else {
                    scaled = (skidExtra * 32) / 25;
                }
                leftVol += scaled;
                rightVol += scaled;
            }
            // This stamps a 4x2 block at each corner of a 32-unit square. The corners at forward =
            // -16 take rightVol, the ones at +16 take leftVol.
            for (int dy = 0; dy < 2; dy++) {
                for (int dx = 0; dx < 4; dx++) {
                    double[] corner1 = rotateOffset(16 - dx, -16 + dy);
                    double[] corner2 = rotateOffset(-16 + dx, -16 + dy);
                    double[] corner3 = rotateOffset(16 - dx, 16 - dy);
                    double[] corner4 = rotateOffset(-16 + dx, 16 - dy);
                    track.lightMap.addLight((int) (pos[0] + corner1[0]), (int) (pos[1] + corner1[1] + 8.0), rightVol);
                    track.lightMap.addLight((int) (pos[0] + corner2[0]), (int) (pos[1] + corner2[1] + 8.0), rightVol);
                    track.lightMap.addLight((int) (pos[0] + corner3[0]), (int) (pos[1] + corner3[1] + 8.0), leftVol);
                    track.lightMap.addLight((int) (pos[0] + corner4[0]), (int) (pos[1] + corner4[1] + 8.0), leftVol);
                }
            }
        }
        // Both wheel speeds are reset to the signed forward speed, so Wheel slip only comes from
        // what input changed since.
        setHeadingFrom(computeForces());
        double carSpeed = forwardSpeed();
        frontWheel.speed = carSpeed;
        rearWheel.speed  = carSpeed;
        x += this.velocity[0];
        // y moves by half the vertical velocity, matching the half-scale drawing.
        y += this.velocity[1] / 2.0;
        // On consecutive brake frames the rear velocity is divided by 1.5, 2.0, 2.5 and so on,
        // capped at 10 in scaleVelocity. One frame without resets the divisor.
        if (brakePending) {
            brakeLevel += 0.5;
            rearWheel.scaleVelocity(brakeLevel);
            brakePending = false;
        } else {
            brakeLevel = 1.0;
        }
        // This clears the steering offset every frame, so steerRight and steerLeft only last one
        // frame.
        frontWheel.headingOffset = 0.0;
        // Runs last so the sensors use this frame's heading and the collision step can undo this
        // frame's move.
        afterCollide();
    }

    /**
     * Shared by finalize; nulling the field lets resetLap start a fresh stream.
     */
    void stopEngineSound() {
        if (engineSound != null) {
            track.engine.sound.stopClip(engineSound);
            engineSound = null;
        }
    }

    void resetLap() {
        super.resetLap();
        // Only collidable karts get an engine sound, and only one, because of the null check.
        if (engineSound == null && canCollide) {
            engineSound = new ScaledStream(SoundPlayer.toneSamples);
            engineSound.looping = true;
            track.engine.sound.play(engineSound);
        }
        velocity[0] = 0.0;
        velocity[1] = 0.0;
        heading = 11.0;
        frontWheel.reset();
        rearWheel.reset();
        needsHeadingInit = true;
    }

    /**
     * Unlike getPosition, this probe does not halve the vertical step. draw adds the result to
     * 0x4000 as the sprite depth.
     */
    int depthAhead(double cx, double cy) {
        double[] heading = headingVector();
        double px = cx + heading[0] * 16.0;
        double py = cy + heading[1] * 16.0;
        return track.depthAt(px, py);
    }

    /**
     * Inverse of getPosition at the current heading: afterwards getPosition returns target.
     */
    void setPosition(double[] target) {
        double[] heading = headingVector();
        x = target[0] - heading[0] * 16.0;
        y = target[1] - heading[1] * 8.0;
    }

    void steerLeft() {
        // 4 units is 1/8 turn for the front wheel only; onBeforeMove clears it after the physics
        // step.
        frontWheel.headingOffset = 4.0;
    }

    void steerRight() {
        frontWheel.headingOffset = -4.0;
    }

    void brake() {
        brakePending = true;
    }

    void draw() {
        int cell = depthAhead(x, y);
        bodySprite.drawFrame(
            track, RenderQueue.KIND_ALPHA, bodyFrame, (int) heading,
            (int) x, (int) y, 0x4000 + cell, 0
        );
        if (track.showSensors && nearRightSensor != null) {
            markerSprite.drawFrame(track, RenderQueue.KIND_ALPHA, markerFrame, 0, (int) (x + nearRightSensor[0]), (int) (y + nearRightSensor[1]), 0, 0);
            markerSprite.drawFrame(track, RenderQueue.KIND_ALPHA, markerFrame, 0, (int) (x + farRightSensor[0]), (int) (y + farRightSensor[1]), 0, 0);
            markerSprite.drawFrame(track, RenderQueue.KIND_ALPHA, markerFrame, 0, (int) (x + midRightSensor[0]), (int) (y + midRightSensor[1]), 0, 0);
            markerSprite.drawFrame(track, RenderQueue.KIND_ALPHA, markerFrame, 0, (int) (x + nearLeftSensor[0]), (int) (y + nearLeftSensor[1]), 0, 0);
            markerSprite.drawFrame(track, RenderQueue.KIND_ALPHA, markerFrame, 0, (int) (x + farLeftSensor[0]), (int) (y + farLeftSensor[1]), 0, 0);
            markerSprite.drawFrame(track, RenderQueue.KIND_ALPHA, markerFrame, 0, (int) (x + midLeftSensor[0]), (int) (y + midLeftSensor[1]), 0, 0);
            markerSprite.drawFrame(track, RenderQueue.KIND_ALPHA, markerFrame, 0, (int) (x + centerNearSensor[0]), (int) (y + centerNearSensor[1]), 0, 0);
            markerSprite.drawFrame(track, RenderQueue.KIND_ALPHA, markerFrame, 0, (int) (x + centerFarSensor[0]), (int) (y + centerFarSensor[1]), 0, 0);
            markerSprite.drawFrame(track, RenderQueue.KIND_ALPHA, markerFrame, 0, (int) (x + frontSensor[0]), (int) (y + frontSensor[1]), 0, 0);
        }
        if (engineSound != null) {
            // The engine is heard relative to the first kart in track.cars.
            Kart leader = (Kart) track.cars.elementAt(0);
            // volFactor is |speed| / 8 plus up to 0.05 of jitter. Loudness falls linearly to 0 at
            // distance 500 and is scaled into [0.5, 1] by volFactor: distance 100 at speed 4 gives
            // 0.8 * 0.75 = 0.6, or 19660.
            double volFactor = Math.abs(forwardSpeed()) / 8.0 + Math.random() * 0.05;
            double dist = distanceTo(leader);
            // How much the distance grows over one step; closing karts give a negative value.
            double sideDist = gapTo(leader) - dist;
            if (dist > 500.0) {
                dist = 500.0;
            }
            double volume = (500.0 - dist) / 500.0;
            volume *= volFactor / 2.0 + 0.5;
            if (sideDist > 16.0) {
                sideDist = 16.0;
            } else if (sideDist < -16.0) {
                sideDist = -16.0;
            }
            double panAdjust = 0.0;
            if (leader != this) {
                panAdjust -= sideDist / 16.0;
            }
            // Closing raises the rate: volFactor 0.5 and closing by 8 give panAdjust 0.5, pitch
            // 0.75 and rate 20000. The leader itself gets panAdjust 0.
            double pitchFactor = (panAdjust + 1.0) * volFactor;
            engineSound.volume = (int) (volume * 32767.0);
            // A zero volume stops the clip, and any later nonzero volume restarts it.
            if (engineSound.volume == 0) {
                if (track.engine.sound.isPlaying(engineSound)) {
                    track.engine.sound.stopClip(engineSound);
                }
            } else if (!track.engine.sound.isPlaying(engineSound)) {
                track.engine.sound.startClip(engineSound);
            }
            engineSound.setTargetRate((int) (pitchFactor * 16000.0 + 8000.0));
        }
    }

    Kart(RaceGame game, int teamIndex, boolean collidable) {
        super(game);
        this.teamIndex = teamIndex;
        // Non-collidable karts load no sprites. If the team sprite fails to load, the marker
        // sprite is drawn instead.
        if (collidable) {
            markerSprite = game.loader.loadSprite("sprites/redcart.sprite");
            markerFrame  = markerSprite.findGroup("dot");
            bodySprite   = game.loader.loadSprite("sprites/" + GameConstants.teamSprites[teamIndex]);
            if (bodySprite == null) {
                bodySprite = markerSprite;
            }
            bodyFrame    = bodySprite.findGroup("cart");
        }
        canCollide = collidable;
    }

    /**
     * Heading 8 gives (1, 0) and heading 0 gives (0, 1); the y part is not halved here.
     */
    double[] headingVector() {
        return new double[]{
            Math.sin(Math.PI * 2.0 * heading / 32),
            Math.cos(Math.PI * 2.0 * heading / 32)
        };
    }

    double[] headingVectorAt(double deltaAngle) {
        double offset = deltaAngle + heading;
        return new double[]{
            Math.sin(Math.PI * 2.0 * offset / 32),
            Math.cos(Math.PI * 2.0 * offset / 32)
        };
    }

    /**
     * The point 16 units ahead, with the vertical step halved to 8.
     */
    double[] getPosition() {
        double[] heading = headingVector();
        return new double[]{x + heading[0] * 16.0, y + heading[1] * 8.0};
    }

    /**
     * Plain distance in stored coordinates, without undoing the half-scale y.
     */
    double distanceTo(Kart other) {
        double dx = x - other.x;
        double dy = y - other.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Each pass reads the sensors around the fixed base point (x + 12, y + 12), then moves the
     * kart one unit along the chosen sensor direction. The loop exits when no sensor hits or on
     * any bit combination without a case. corrections keeps the sign from the last nudge.
     */
    void afterCollide() {
        nearRightSensor = rotateOffset(20, -16);
        farRightSensor = rotateOffset(20, 40);
        midRightSensor = rotateOffset(20, 12);
        nearLeftSensor = rotateOffset(-20, -16);
        farLeftSensor = rotateOffset(-20, 40);
        midLeftSensor = rotateOffset(-20, 12);
        centerNearSensor = rotateOffset(0, -16);
        centerFarSensor = rotateOffset(0, 40);
        frontSensor = rotateOffset(0, 50);
        int corrections = 0;
        // The combined sensor bits pick the direction the kart is nudged in until none are set.
        collide:
        do {
            // frontBlocked is read apart from the bits; it decides whether a far-side hit is a
            // crash.
            double[] corner = {x + 12, y + 12};
            boolean frontBlocked = hitsWall(corner, frontSensor) ;
            double[] adjust = null;
            double[] leftHit;
            double[] rightHit;
            double speed;
            int hits = 0;
            if (hitsWall(corner, farRightSensor)) {
                hits |= 2;
            }
            if (hitsWall(corner, farLeftSensor)) {
                hits |= 8;
            }
            if (hitsWall(corner, centerFarSensor)) {
                hits |= 10;
            }
            if (hitsWall(corner, nearRightSensor)) {
                hits |= 1;
            }
            // The sensor bits overlap on purpose: centerFar sets 10 (2|8), centerNear sets 5
            // (1|4), midRight 3 and midLeft 12, so one tile can read as both sides at once.
            // hitsWall is true when the tile value is 0.
            if (hitsWall(corner, nearLeftSensor)) {
                hits |= 4;
            }
            if (hitsWall(corner, centerNearSensor)) {
                hits |= 5;
            }
            if (hitsWall(corner, midRightSensor)) {
                hits |= 3;
            }
            if (hitsWall(corner, midLeftSensor)) {
                hits |= 12;
            }
            speed = forwardSpeed();
            switch (hits) {
                case 0:
                    break collide;
                case 1:
                    // Hitting the near side while stopped or reversing counts as a crash; moving
                    // forward steers away instead.
                    if (speed <= 0.0) {
                        crash();
                    } else {
                        corrections = 1;
                    }
                    adjust = farLeftSensor;
                    break;
                default:
                    // Combinations without a case (6, 7, 9, 11, 13, 14 and 15) roll back to the
                    // position stored at the end of the last afterCollide.
                    x = prevX;
                    y = prevY;
                    crash();
                    break collide;
                case 2:
                    if (frontBlocked) {
                        crash();
                    } else {
                        corrections = -1;
                    }
                    adjust = nearLeftSensor;
                    break;
                case 3:
                    // Both right sensors hit, so the kart is pushed toward the middle of the left
                    // side.
                    double[] nearLeft = nearLeftSensor;
                    leftHit = farLeftSensor;
                    adjust = new double[2];
                    adjust[0] = (leftHit[0] + nearLeft[0]) / 2.0;
                    adjust[1] = (leftHit[1] + nearLeft[1]) / 2.0;
                    break;
                case 4:
                    if (speed <= 0.0) {
                        crash();
                    } else {
                        corrections = -1;
                    }
                    adjust = farRightSensor;
                    break;
                case 5:
                    // Both rear sensors hit, so after the crash the kart is pushed toward the
                    // midpoint of the far sensors, ahead of it.
                    crash();
                    double[] farLeft = farLeftSensor;
                    rightHit = farRightSensor;
                    adjust = new double[2];
                    adjust[0] = (rightHit[0] + farLeft[0]) / 2.0;
                    adjust[1] = (rightHit[1] + farLeft[1]) / 2.0;
                    break;
                case 8:
                    if (frontBlocked) {
                        crash();
                    } else {
                        corrections = 1;
                    }
                    adjust = nearRightSensor;
                    break;
                case 10:
                    // Both front sensors hit, so after the crash the kart is pushed toward the
                    // midpoint of the near sensors, behind it.
                    crash();
                    leftHit = nearRightSensor;
                    rightHit = nearLeftSensor;
                    adjust = new double[2];
                    adjust[0] = (rightHit[0] + leftHit[0]) / 2.0;
                    adjust[1] = (rightHit[1] + leftHit[1]) / 2.0;
                    break;
                case 12:
                    leftHit = farRightSensor;
                    rightHit = nearRightSensor;

                    adjust = new double[2];
                    adjust[0] = (leftHit[0] + rightHit[0]) / 2.0;
                    adjust[1] = (leftHit[1] + rightHit[1]) / 2.0;
                    break;
            }
            // Dividing by the length makes each nudge exactly one unit along the chosen direction.
            double dist = Math.sqrt(adjust[0] * adjust[0] + adjust[1] * adjust[1]);
            x += adjust[0] / dist;
            y += adjust[1] / dist;
        } while (true);
        // One steer of 0.25 units against the last correction's sign; speed and wheel speeds are
        // divided by 1.05, for example 4 becomes 3.81.
        if (corrections != 0) {
            steer(-0.25 * corrections);
            velocity[0] /= 1.05;
            velocity[1] /= 1.05;
            frontWheel.speed /= 1.05;
            rearWheel.speed /= 1.05;
        }
        // The position after any nudges is kept for the rollback in the default case.
        prevX = x;
        prevY = y;
    }

    /**
     * speed is the kart's signed forward speed, copied in each frame; velocity is the wheel's own
     * drive speed, changed by input. Their difference is slip.
     */
    class Wheel {
        double speed      = 0.0;
        double headingOffset = 0.0;
        double velocity   = 0.0;

        /**
         * The cap of 10 stops long brake runs from dividing by ever larger values.
         */
        void scaleVelocity(double divisor) {
            if (divisor > 10.0) {
               divisor = 10.0;
            }
            velocity /= divisor;
        }

        /**
         * Called after smoothing so slip added by input lasts one physics step.
         */
        void syncVelocity() {
            velocity = speed;
        }

        void reset() {
            speed = 0.0;
            headingOffset = 0.0;
            velocity = 0.0;
        }

        /**
         * A vector of length velocity along the wheel's angle, at full vertical scale.
         */
        double[] velocityVector() {
            double angle = wheelAngle();
            return new double[]{
                Math.sin(Math.PI * 2.0 * angle / 32) * velocity,
                Math.cos(Math.PI * 2.0 * angle / 32) * velocity
            };
        }

        /**
         * Positive changes clamp at maxSpeed and negative ones at -2. A positive call while above
         * maxSpeed, for example 8 after a boost ends, drops straight to 4.
         */
        void addVelocity(double delta) {
            if (delta > 0.0) {
                velocity += delta;
                if (velocity > maxSpeed) {
                    velocity = maxSpeed;
                }
            } else {
                velocity += delta;
                if (velocity < -2.0) {
                    velocity = -2.0;
                }
            }
        }

        /**
         * With slip above 0.5 the result moves only k of the way from the kart velocity toward
         * target: slip 1.5 gives k = 0.4. Otherwise target is returned unchanged.
         */
        double[] smoothedVelocity(double[] target) {
            if (Math.abs(velocity - speed) > 0.5) {
                double k = 1.0 / (Math.abs(velocity - speed) + 1.0);
                return new double[]{
                    (target[0] - Kart.this.velocity[0]) * k + Kart.this.velocity[0],
                    (target[1] - Kart.this.velocity[1]) * k + Kart.this.velocity[1]
                };
            }
            return target;
        }

        double wheelAngle() {
            // Java's % keeps the sign, so heading 1 with offset -4 gives -3, wrapped to 29.
            double a = (heading + headingOffset) % 32;
            if (a < 0.0) {
                a += 32;
            }
            return a;
        }

    }

    void accelerate() {
        accelerating = true;
        // Finished karts use accelerate and reverse only to request a brake.
        if (finishPlace != Integer.MAX_VALUE) {
            brake();
            return;
        }
        rearWheel.addVelocity(friction / speedFactor);
    }

    /**
     * Linear blend from the current velocity toward forces, with weight speedFactor (5% per frame
     * normally).
     */
    double[] dampVelocity(double[] forces) {
        return new double[]{
            (forces[0] - velocity[0]) * speedFactor + velocity[0],
            (forces[1] - velocity[1]) * speedFactor + velocity[1]
        };
    }

    boolean hitsWall(double[] from, double[] offset) {
        // The coordinates are truncated to ints before the tile lookup.
        return tileAt((int) (from[0] + offset[0]), (int) (from[1] + offset[1])) == 0;
    }

    double forwardSpeed() {
        // The direction of travel is measured against the heading: within a quarter turn (8 units)
        // of it counts forward, otherwise the magnitude is negated. At heading 0, velocity (0, -2)
        // maps to 16, so the result is -2.
        double angle = (Math.atan2(-velocity[0], -velocity[1]) * 16 / Math.PI + 16) % 32;
        angle -= heading;
        if (angle < 0.0) {
            angle += 32;
        }
        if (angle > 16.0) {
            angle = 32 - angle;
        }
        double speed = Math.sqrt(velocity[0] * velocity[0] + velocity[1] * velocity[1]);
        if (angle > 8.0) {
            speed = -speed;
        }
        return speed;
    }

    double gapTo(Kart other) {
        // Distance after both karts advance one step by their velocity, vertical velocity not
        // halved.
        double dx = x + velocity[0] - (other.x + other.velocity[0]);
        double dy = y + velocity[1] - (other.y + other.velocity[1]);
        return Math.sqrt(dx * dx + dy * dy);
    }

    void reverse() {
        accelerating = false;
        if (finishPlace != Integer.MAX_VALUE) {
            brake();
            return;
        }
        // Above a quarter unit forward, reverse slows the rear wheel instead of backing up.
        if (forwardSpeed() > 1.0 / 4.0) {
            brake();
            return;
        }
        // Each call backs the rear wheel off by 0.25, down to addVelocity's floor of -2.
        rearWheel.addVelocity(-1.0 / 4.0);
    }

    /**
     * The velocity is re-aimed along the new heading with the same signed forward speed, so
     * sideways motion is dropped.
     */
    protected void steer(double delta) {
        double speed = forwardSpeed();
        heading += delta;
        velocity = headingVector();
        velocity[0] *= speed;
        velocity[1] *= speed;
    }

    /**
     * Releases the looping engine clip when the kart is collected.
     */
    public void finalize() {
        stopEngineSound();
    }
}
