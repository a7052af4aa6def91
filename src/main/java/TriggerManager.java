/*
 * Turns the map loader's short triples (type, tileX, tileY) into trigger objects by class name and
 * keeps them in allTriggers in load order. Each refreshActiveTriggers call moves triggers that
 * enter a view rectangle around the camera from the pending array to the active one, then updates
 * the active ones. It returns those that leave the view to pending and drops those whose update
 * returns false. Other methods search the raw triples directly. loadTriggers must run before
 * refresh, drawing and the allTriggers lookups.
 */
import java.awt.Rectangle;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Vector;

class TriggerManager implements GameConstants {

  /**
   * The view rectangle reaches 64 pixels past each edge of the 320x224 screen: 320+128 = 448 and
   * 224+128 = 352.
   */
  final int VIEW_OFFSET_X = -64;
  final int VIEW_OFFSET_Y = -64;
  final int VIEW_WIDTH = 448;
  final int VIEW_HEIGHT = 352;

  protected RaceGame race;

  private int initialTriggerCount;
  /**
   * Where the pending scan resumes, kept across calls so each call covers at most
   * TRIGGER_SCAN_LIMIT slots.
   */
  private int scanIndex;
  private GameObject[] pendingTriggers;
  private GameObject[] allTriggers;
  /**
   * Fixed capacity of 256; refresh adds nothing more once it is full.
   */
  private GameObject[] activeTriggers = new GameObject[256];
  private int activeCount;
  private int pendingCount;

  static final int FLAG_UP = 1;
  static final int FLAG_LEFT = 2;
  static final int FLAG_DOWN = 4;
  static final int FLAG_RIGHT = 8;
  static final int FLAG_ANY = 16;

  int[] spawnPositions = new int[] {
      1172, 1307, 2160, 1000, 3400, 900, 3650, 470,
      5800, 270, 5600, 2470, 5460, 2660, 5850, 3000
  };

  Hashtable triggerRegistry = new Hashtable();

  public int[] findNearestNodeAt(int triggerType, double fx, double fy, int directionFlags, int searchRadius) {
    // Coordinates are truncated to int before the search.
    return findNearestNode(triggerType, (int) fx, (int) fy, directionFlags, searchRadius);
  }

  /**
   * Returns a flat array x0,y0,x1,y1,… of trigger positions of the given type, nearest first. Each
   * outer pass picks the best unconsumed entry and stops at the first pass whose best is missing
   * or not within searchRadius pixels.
   */
  public int[] findNearestNode(int triggerType, int worldX, int worldY, int directionFlags, int searchRadius) {
    Vector results = new Vector();
    // World pixels become 8-pixel tiles, matching the tile units stored in the data.
    int targetTileX = worldX >> 3;
    int targetTileY = worldY >> 3;
    short[] triggerData = race.mapLoader.shortValues;
    int entryCount = Array.getLength(triggerData) / 3;
    // Marks entries already returned so each appears at most once.
    boolean[] consumed = new boolean[entryCount];
    while (true) {
      double bestDistance = Double.MAX_VALUE;
      int bestIndex = -1;
      int idx = 0;
      while (true) {
        if (idx < entryCount) {
          if (!consumed[idx] && triggerData[idx * 3] == triggerType) {
            if (directionFlags != 0) {
              short tileX = triggerData[idx * 3 + 1];
              short tileY = triggerData[idx * 3 + 2];
              // Each directional flag accepts only entries on the same column or row on that side,
              // e.g. DOWN needs the same tileX and a larger tileY. Because the test is <=, the
              // later of two equally near entries wins.
              if ((directionFlags & FLAG_DOWN) != 0 && tileX == targetTileX && tileY > targetTileY && (tileY - targetTileY) <= bestDistance) {
                bestDistance = tileY - targetTileY;
                bestIndex = idx;
              }
              if ((directionFlags & FLAG_UP) != 0 && tileX == targetTileX && tileY < targetTileY && (targetTileY - tileY) <= bestDistance) {
                bestDistance = targetTileY - tileY;
                bestIndex = idx;
              }
              if ((directionFlags & FLAG_LEFT) != 0 && tileY == targetTileY && tileX < targetTileX && (targetTileX - tileX) <= bestDistance) {
                bestDistance = targetTileX - tileX;
                bestIndex = idx;
              }
              if ((directionFlags & FLAG_RIGHT) != 0 && tileY == targetTileY && tileX > targetTileX && (tileX - targetTileX) <= bestDistance) {
                bestDistance = tileX - targetTileX;
                bestIndex = idx;
              }
              // ANY uses straight-line tile distance, including an entry on the target tile itself
              // at 0.
              if ((directionFlags & FLAG_ANY) != 0) {
                double dx = tileX - targetTileX;
                double dy = tileY - targetTileY;
                double dist = Math.sqrt(dx * dx + dy * dy);
                if (dist <= bestDistance) {
                  bestDistance = dist;
                  bestIndex = idx;
                }
              }
              idx++;
              continue;
            }
            // With no flags, the first matching unconsumed entry is taken at distance 0 without
            // scanning further. Every entry of the type is then returned in data order whenever
            // searchRadius is above 0.
            bestDistance = 0.0;
            bestIndex = idx;
          } else {
            idx++;
            continue;
          }
        }
        // Distance is in tiles, so ×8 gives pixels: with radius 48, a node 5 tiles away (40) is
        // kept and one 6 tiles away (48) ends the search.
        if (bestIndex != -1 && bestDistance * 8.0 < searchRadius) {
          consumed[bestIndex] = true;
          int dataOffset = bestIndex * 3;
          // Tile coordinates are shifted back to world pixels.
          results.addElement(new Integer(triggerData[dataOffset + 1] << 3));
          results.addElement(new Integer(triggerData[dataOffset + 2] << 3));
          break;
        }
        int[] output = new int[results.size()];
        for (int k = 0; k < results.size(); k++) {
          output[k] = ((Integer) results.elementAt(k)).intValue();
        }
        return output;
      }
    }
  }

  /**
   * Draws only triggers currently in the active array.
   */
  public void drawTriggers() {
    for (int i = 0; i < activeCount; i++) {
      GameObject trigger = activeTriggers[i];
      if (trigger != null) {
        trigger.draw();
      } else {
        System.out.println("null trigger detected, skipping");
      }
    }
  }

  public TriggerManager(RaceGame game) {
    this.race = game;
  }

  public GameObject findTriggerAt(int x, int y) {
    // Positions are tile×8, so only multiples of 8 can match exactly.
    for (int i = 0; i < allTriggers.length; i++) {
      GameObject trigger = allTriggers[i];
      if (x == trigger.posX && y == trigger.posY) {
        return trigger;
      }
    }
    return null;
  }

  public void destroyAll() {
    if (allTriggers != null) {
      for (int i = 0; i < allTriggers.length; i++) {
        // A failure in one onDestroy is swallowed so the remaining triggers still get theirs.
        try {
          allTriggers[i].onDestroy();
        } catch (Throwable e) {
        }
      }
    } else {
      return;
    }
  }

  /**
   * Counts raw entries, including types that loadTriggers builds no object for.
   */
  int countTriggersOfType(int triggerType) {
    int count = 0;
    short[] triggerData = race.mapLoader.shortValues;
    int entryCount = Array.getLength(triggerData) / 3;
    for (int i = 0; i < entryCount; i++) {
      if (triggerData[i * 3] == triggerType) {
        count++;
      }
    }
    return count;
  }

  /**
   * Triggers dropped after update returned false are in neither array and get no event.
   */
  void broadcastEvent(int event) {
    for (int i = 0; i < activeCount; i++) {
      activeTriggers[i].onEvent(event);
    }
    for (int i = 0; i < pendingCount; i++) {
      pendingTriggers[i].onEvent(event);
    }
  }

  public void refreshActiveTriggers(int cameraX, int cameraY) {
    try {
      boolean processActive = true;
      if (activeCount == 256) {
        processActive = false;
      }
      // Once the scan reaches the end of pending it restarts at 0; with nothing pending the scan
      // is skipped.
      if (this.scanIndex == pendingCount) {
        if (pendingCount == 0) {
          processActive = false;
        }
        this.scanIndex = 0;
      }
      Rectangle viewRect = new Rectangle(VIEW_OFFSET_X + cameraX, VIEW_OFFSET_Y + cameraY, VIEW_WIDTH, VIEW_HEIGHT);
      if (processActive) {
        int startIndex = this.scanIndex;
        int attempts = 0;
        do {
          if (activeCount == 256) {
            break;
          }
          GameObject trigger = pendingTriggers[this.scanIndex];
          if (trigger == null) {
            System.out.println("null trigger detected, skipping");
            attempts++;
          } else {
            if (trigger.isInside(viewRect)) {
              // Swap-remove: the last pending trigger fills this slot and scanIndex stays, so the
              // moved one is checked next.
              activeTriggers[activeCount++] = trigger;
              pendingCount--;
              pendingTriggers[this.scanIndex] = pendingTriggers[pendingCount];
            } else {
              this.scanIndex++;
            }
            if (this.scanIndex == pendingCount) {
              this.scanIndex = 0;
            }
            // Stops after one full round, once none is pending, or after 50 attempts per call.
            if (startIndex == this.scanIndex || pendingCount == 0) {
              break;
            }
          }
        } while (++attempts < TRIGGER_SCAN_LIMIT);
      }
      int i = 0;
      while (i < activeCount) {
        GameObject trigger = activeTriggers[i];
        if (trigger == null) {
          System.out.println("null trigger detected, skipping");
          i++;
        } else {
          try {
            // A true update keeps the trigger: it stays active if still in view, otherwise it goes
            // back to pending. False removes it from both arrays, though it stays in allTriggers.
            if (trigger.update()) {
              if (!trigger.isInside(viewRect)) {
                pendingTriggers[pendingCount++] = trigger;
                activeCount--;
                // Swap-remove again; i is not advanced, so the trigger moved here is updated in
                // this same pass.
                activeTriggers[i] = activeTriggers[activeCount];
              } else {
                i++;
              }
            } else {
              activeCount--;
              activeTriggers[i] = activeTriggers[activeCount];
            }
          } catch (Exception e) {
            System.out.println(e);
            e.printStackTrace();
          }
        }
      }
    } catch (Throwable e) {
      System.out.println("ut : " + e);
      e.printStackTrace();
      return;
    }
  }

  /**
   * Returns the type of the first entry on the tile holding the given world point, or -1 if none.
   */
  int segmentAt(double fx, double fy) {
    int targetTileX = (int) fx >> 3;
    int targetTileY = (int) fy >> 3;
    short[] triggerData = race.mapLoader.shortValues;
    int entryCount = Array.getLength(triggerData) / 3;
    for (int i = 0; i < entryCount; i++) {
      short tileX = triggerData[i * 3 + 1];
      short tileY = triggerData[i * 3 + 2];
      if (tileX == targetTileX && tileY == targetTileY) {
        return triggerData[i * 3];
      }
    }
    return -1;
  }

  public void loadTriggers(int mapId) {
    short[] triggerData = race.mapLoader.shortValues;
    Vector loaded = new Vector();
    for (int i = 0; i < Array.getLength(triggerData) / 3; i++) {
      short typeId = triggerData[i * 3];
      // Types past the end of triggerClassNames, or whose name starts with '-', are skipped.
      if (typeId < Array.getLength(GameConstants.triggerClassNames) && GameConstants.triggerClassNames[typeId].charAt(0) != '-') {
        short tx = triggerData[i * 3 + 1];
        short ty = triggerData[i * 3 + 2];
        try {
          try {
            try {
              // The class is looked up by the name in triggerClassNames; reflection failures skip
              // the entry silently.
              GameObject t = (GameObject) Class.forName(GameConstants.triggerClassNames[typeId]).newInstance();
              t.posX = tx * 8;
              t.posY = ty * 8;
              t.body = this;
              // Position and owner are set before init, and a trigger is kept only when init
              // returns true.
              if (t.init()) {
                // index is the trigger's index in allTriggers.
                t.index = (short) loaded.size();
                loaded.addElement(t);
              }
            } catch (IllegalAccessException e) {
            }
          } catch (InstantiationException e) {
          }
        } catch (ClassNotFoundException e) {
        }
      }
    }
    this.scanIndex = 0;
    activeCount = 0;
    // Both arrays start with the same triggers. Refresh reorders pending, while allTriggers keeps
    // load order so each trigger's index stays valid.
    pendingCount = initialTriggerCount = loaded.size();
    pendingTriggers = new GameObject[initialTriggerCount];
    allTriggers = new GameObject[initialTriggerCount];
    loaded.copyInto(pendingTriggers);
    System.arraycopy(pendingTriggers, 0, allTriggers, 0, initialTriggerCount);
  }

  public GameObject[] findTriggersOfClass(GameObject sample) {
    Class type = sample.getClass();
    Vector found = new Vector();
    for (int i = 0; i < allTriggers.length; i++) {
      GameObject trigger = allTriggers[i];
      Class candClass = trigger.getClass();
      // Only the exact class matches; subclasses of the sample's class are not included.
      if (type.equals(candClass)) {
        found.addElement(trigger);
      }
    }
    GameObject[] foundArray = new GameObject[found.size()];
    found.copyInto(foundArray);
    return foundArray;
  }
}
