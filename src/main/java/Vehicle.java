/**
 * Base for a vehicle racing along a route; it keeps position, velocity and lap timing, while
 * subclasses supply the real position through getPosition and setPosition. steerTowardTrack
 * projects a point onto nearby route segments to get heading, progress along the lap and whether
 * the point is inside the route polygon, counting laps when the closest segment wraps from last to
 * first. tileAt reads a map pixel through the track's nested lookup tables. collideWith separates
 * two overlapping vehicles and swaps their velocities.
 */
abstract class Vehicle {
   long startTime;
   long lastLap;
   long lapStartTime;
   long bestLap;
   boolean stopSpeedOnLap;
   int teamIndex;
   RaceGame track;
   double[] velocity;
   double x;
   double y;
   double prevX;
   double prevY;
   boolean canCollide;
   private int lastSegment;
   public double trackDistance;
   public double trackPosition;
   public boolean insideRoute;
   public int currentLap;
   private int lapsCounted;
   public double raceDistance;

   void onBeforeMove() {
   }

   void stopEngineSound() {
   }

   /**
    * With lastSegment at -1 the next projection searches every segment. With currentLap and
    * lapsCounted at -1 the next forward crossing only starts counting and records no lap time.
    */
   void resetLap() {
      this.currentLap = -1;
      this.lapsCounted = -1;
      this.lastSegment = -1;
   }

   abstract void setPosition(double[] position);

   protected void onHit(Vehicle other) {
   }

   void draw() {
   }

   Vehicle(RaceGame track) {
      this.startTime = 0L;
      this.lapStartTime = 0L;
      // Almost Long.MAX_VALUE, so the first recorded lap is always shorter and becomes bestLap.
      this.lastLap = 9223372036854775806L;
      this.bestLap = 9223372036854775806L;
      this.teamIndex = -1;
      this.velocity = new double[2];
      this.x = 500.0D;
      this.y = 500.0D;
      this.prevX = 500.0D;
      this.prevY = 500.0D;
      this.canCollide = true;
      this.lastSegment = -1;
      this.trackDistance = 0.0D;
      this.trackPosition = 0.0D;
      this.insideRoute = false;
      this.currentLap = -1;
      this.lapsCounted = -1;
      this.raceDistance = 0.0D;
      this.track = track;
      track.lapTimeDisplay = -1;
      track.lapStartMs = this.startTime + 1000000000L;
      track.lastLapMs = 0L;
   }

   abstract double[] getPosition();

   void startRace() {
      this.lapStartTime = System.currentTimeMillis();
      this.startTime = System.currentTimeMillis();
      double[] position = this.getPosition();
      this.steerTowardTrack((int)position[0], (int)position[1], true);
   }

   void afterCollide() {
   }

   protected void afterHit() {
   }

   int tileAt(int x, int y) {
      // Looks up 128-pixel map blocks, then 4x4 chunks of 32 pixels, then 4x4 tiles of 8 pixels,
      // then 8x8 pixels; mapX 200 and y 50 give map column 1, row 0, chunk 6, tile 9, pixel 16.
      int mapX = x - 8;
      if (mapX >= 0 && y >= 0) {
         int mapWidth = this.track.mapLoader.mapWidth;
         int mapHeight = this.track.mapLoader.mapHeight;
         if (mapX >> 7 < mapWidth && y >> 7 < mapHeight) {
            int block = this.track.mapLoader.mapTiles[(y >> 7) * mapWidth + (mapX >> 7)];
            if (block == 0) {
               return 0;
            }
            int chunk = this.track.mapLoader.colorIndex[(block << 4) + (((y >> 5 & 3) << 2) + (mapX >> 5 & 3))];
            if (chunk == 0) {
               return 0;
            }
            int tile = this.track.mapLoader.blockLookup[(chunk << 4) + (((y >> 3 & 3) << 2) + (mapX >> 3 & 3))];
            return tile == 0 ? 0 : this.track.mapLoader.tilePixels[(tile << 6) + (((y & 7) << 3) + (mapX & 7))] & 255;
         }
         // Points outside the map read as 1, while a zero entry at any lookup level reads as 0.
         return 1;
      } else {
         return 1;
      }
   }

   void setTarget(double x, double y) {
      this.x = x;
      this.prevX = x;
      this.y = y;
      this.prevY = y;
   }

   double[] steerTowardTrack(int x, int y, boolean update) {
      double[] result = new double[2];
      double bestDistance = Double.MAX_VALUE;
      int bestSegment = -1;
      double[] bestProjection = null;
      // routePoints holds x,y pairs, so a segment is named by the even array offset of its start
      // point and segment>>1 is its number.
      int segmentEnd = this.track.routePoints.length - 2;
      int first;
      int last;
      if (this.lastSegment == -1) {
         // With no previous segment, first and stop are both 0, so the loop visits every segment
         // once.
         first = 0;
         last = this.track.routePoints.length - 2;
      } else {
         // only search the segments around the previous one
         int start = this.lastSegment - 4;
         // The window starts two segments back and stops before two segments ahead, wrapping at
         // segmentEnd; with segmentEnd 20 and lastSegment 2 it visits offsets 18, 0, 2 and 4.
         last = this.lastSegment + 4;
         if (start < 0) {
            start += segmentEnd;
         }

         first = start % segmentEnd;
      }

      int stop = last % segmentEnd;
      int segment = first;
      do {
         double[] projection = this.track.computeProjection(x, y, this.track.routePoints[segment], this.track.routePoints[segment + 1], this.track.routePoints[segment + 2], this.track.routePoints[segment + 3], segment >> 1);
         // projection[1] is the distance ranked here; the nearest segment wins and ties keep the
         // one visited first.
         if (projection[1] < bestDistance) {
            bestProjection = projection;
            bestDistance = bestProjection[1];
            bestSegment = segment;
         }

         segment += 2;
         if (segment == segmentEnd) {
            segment = 0;
         }
      } while(segment != stop);

      if (update) {
         // A forward wrap advances currentLap; the lap is counted only when currentLap has caught
         // up with lapsCounted, and the first count records no time.
         if (bestSegment == 0 && this.lastSegment == segmentEnd - 2) {
            if (this.currentLap == this.lapsCounted) {
               if (this.lapsCounted >= 0) {
                  long now = System.currentTimeMillis();
                  this.lastLap = now - this.lapStartTime;
                  this.lapStartTime = now;
                  if (this.lastLap < this.bestLap) {
                     this.bestLap = this.lastLap;
                  }

                  if (this.stopSpeedOnLap) {
                     this.track.speed = 0.0D;
                  }
               }

               ++this.lapsCounted;
               if (this instanceof EffectSprite) {
                  // On the first counted crossing currentLap is still -1, so lapTimeDisplay is
                  // left unchanged.
                  if (this.currentLap >= 0) {
                     this.track.lapTimeDisplay = 3000;
                  }

                  this.track.lapStartMs = this.lapStartTime;
                  this.track.lastLapMs = this.lastLap;
               }
            }

            ++this.currentLap;
         }

         // Backing over the line lowers currentLap, so with both counters at 0 backing gives -1
         // and returning gives 0 again without counting.
         if (this.lastSegment == 0 && bestSegment == segmentEnd - 2) {
            --this.currentLap;
         }

         this.lastSegment = bestSegment;
      }

      if (bestProjection != null) {
         if (update) {
            // lapLength 5000, currentLap 2 and a trackPosition of 1200 give raceDistance 11200.
            this.trackPosition = this.track.segmentOffsets[bestSegment >> 1] + bestProjection[0];
            this.trackDistance = bestProjection[1];
            this.insideRoute = this.track.routePolygon.contains(x, y);
            // One number combining the lap count, weighted by lapLength, with the position along
            // the current lap.
            this.raceDistance = this.track.lapLength * this.currentLap + this.trackPosition;
         }

         result[0] = this.track.segmentAngles[bestSegment >> 1];
         // A nonzero projection[4] takes the next segment's angle, wrapping after the last
         // segment.
         if (bestProjection[4] != 0.0D) {
            result[0] = this.track.segmentAngles[((bestSegment >> 1) + 1) % this.track.segmentAngles.length];
         }

         result[1] = bestProjection[2];
      }

      return result;
   }

   void collideWith(Vehicle other) {
      double[] position = this.getPosition();
      double[] otherPosition = other.getPosition();
      double dx = otherPosition[0] - position[0];
      double dy = otherPosition[1] - position[1];
      // vertical distance counts twice
      double distanceSq = dx * dx + dy * dy * 2.0D * 2.0D;
      // 1600 is 40 squared, so vehicles closer than 40 in this weighted measure touch; if either
      // cannot collide only the onHit hooks run.
      if (distanceSq < 1600.0D) {
         if (!this.canCollide || !other.canCollide) {
            other.onHit(this);
            this.onHit(other);
            return;
         }

         double[] impulse = {other.velocity[0] - this.velocity[0], other.velocity[1] - this.velocity[1]};
         // Volume is relative speed minus 1, clamped to 0..3 and scaled to 0..1; a relative speed
         // of 2.5 gives 0.5, played at 16383.
         double volume = Math.sqrt(impulse[0] * impulse[0] + impulse[1] * impulse[1]) - 1.0D;
         if (volume < 0.0D) {
            volume = 0.0D;
         } else if (volume > 3.0D) {
            volume = 3.0D;
         }

         volume /= 3.0D;
         int sample = (int)(Math.random() * 1.9999D);
         this.track.engine.sound.playDistanced(SoundPlayer.pulseSamples[sample], dx, dy * 2.0D, (int)(volume * 32767.0D), (int)(Math.random() * 2000.0D + 7000.0D));
         double distance = Math.sqrt(distanceSq);
         double midX = position[0] + dx / 2.0D;
         double midY = position[1] + dy / 2.0D;
         // Each vehicle is set 20 units either side of the midpoint along dx, dy divided by the
         // weighted distance.
         double pushX = dx / distance * 20.0D;
         double pushY = dy / distance * 20.0D;
         otherPosition[0] = midX + pushX;
         otherPosition[1] = midY + pushY;
         position[0] = midX - pushX;
         position[1] = midY - pushY;
         other.setPosition(otherPosition);
         this.setPosition(position);
         other.afterCollide();
         this.afterCollide();
         // exchange the velocity difference between both vehicles
         int axis = 0;

         // Other's velocity becomes this one's and this one's becomes other's, so the two
         // velocities swap.
         do {
            other.velocity[axis] -= impulse[axis];
            this.velocity[axis] += impulse[axis];
         } while(++axis < 2);

         other.afterHit();
         this.afterHit();
      }
   }
}
