/*
 * Drives a kart race screen across several levels: it loads sprites and maps, builds the field of
 * karts and hazards, advances the simulation in whole steps taken from the averaged frame time,
 * draws tiled map layers and sprites into a pixel buffer, and shows end-of-race tables before the
 * next level. prepareFrame handles restarts, positions, finish detection and level changes, steps
 * every entity and fills the render queues that paint draws between map layers, together with the
 * HUD, button panel and leader portraits. A restart requested from a button is only flagged, and
 * it runs at the start of the next prepareFrame or paint. Per-level rankings collect in
 * roundResults, which submitScore turns into a query string.
 */
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import ui.graphics.Polygons;
import ui.graphics.PixelTint;
import ui.graphics.PixelCanvas;

import app.graphics.Sprite;
import lorvalio.graphics.PixelBuffer;
import lorvalio.math.SpringValue;

class RaceGame
extends GameScreen {
    /**
     * Set only when advanceLevel reaches level 5, just before the restart request; resetRace
     * clears it.
     */
    boolean finalLevel;
    boolean showingCredits;
    LightMap lightMap;
    double startProgress = 3.0;
    /**
     * Index into buildRankings' result for the next kart without a finish place; loadLevel resets
     * it to 0 and each such kart advances it by one.
     */
    int nextFreePlace;
    boolean raceStarted = false;
    int idleCounter = 0;
    long startTimeMs;
    /**
     * The smoke trail is updated and drawn only while this is set, and resetRace takes it from
     * engine.hasSpunEnough(); the sparks run every step regardless.
     */
    boolean smokeEnabled = true;
    SmokeTrail particles = new SmokeTrail(this);
    SparkEmitter particleSystem = new SparkEmitter(this, 32);
    /**
     * Of this route data, the code here draws routePoints as the debug polygon, reads
     * segmentLengths and segmentLengthsSq by waypoint in computeProjection, and divides
     * raceDistance by lapLength to get laps.
     */
    int[] routePoints;
    double[] segmentAngles;
    double[] segmentLengths;
    double[] segmentLengthsSq;
    double[] segmentOffsets;
    double lapLength;
    double speed;
    Polygon routePolygon;
    /**
     * cars holds the karts that race and are ranked. updatables holds those karts plus every
     * entity from addEntity, and each step moves, collides and draws it. collidables holds only
     * addEntity's entries and is what the random thinning removes from. On level 1, opponents
     * holds the AI karts, which are stepped but never collided or drawn by this class's loops.
     */
    Vector cars = new Vector();
    Vector collidables = new Vector();
    Vector updatables = new Vector();
    Vector opponents = new Vector();
    int level = 1;
    /**
     * shakeAmount and kickAmount each lose dragFactor * avgFrameMs / 10 per updateCamera call
     * while positive; with dragFactor 0.1 and a 20 ms average that is 0.2 per call. advanceLevel
     * and resetRace zero both and restore the 0.1.
     */
    double shakeAmount = 0.0;
    double kickAmount = 0.0;
    double dragFactor = 0.1;
    boolean levelDone = false;
    /**
     * Index of the layer whose scroll position drives the camera bounds, trigger refresh, depth
     * and debug overlay; the light map darkens only the pass for layer index 1.
     */
    int focusIndex = 1;
    /**
     * slotIds maps layer index to the id given to the tile cache; mapScale is each layer's scroll
     * factor, replaced by any non-zero frame scale in the level's map.
     */
    int slotIds[] = new int[3];
    double mapScale[] = new double[]{1.0, 1.0, 1.0};
    /**
     * Key bounds handed to RenderQueue.drawRange between layers; drawLayers indexes it by layer
     * number and uses its last entry to close the final range.
     */
    int drawKeys[];
    /**
     * Bit i set means layer i is drawn; 6 (binary 110) enables layers 1 and 2. paint copies
     * pendingLayers into layerMask and resets the tile cache when they differ, so the region walks
     * only see a mask change at the start of a frame.
     */
    int pendingLayers;
    int layerMask;
    /**
     * Per-layer scroll in pixels, mapScale[i] times the camera position, written by updateCamera.
     */
    int screenX[];
    int screenY[];
    boolean blended;
    boolean debugMode;
    boolean showSensors;
    /**
     * The camera springs follow the player position offset by the lead springs, which lean the
     * view along the player's heading; loadLevel sets their ranges, stiffness and damping.
     */
    SpringValue cameraXSpring;
    SpringValue cameraYSpring;
    SpringValue leadXSpring;
    SpringValue leadYSpring;
    PixelBuffer backBuffer;
    PixelCanvas frameBuffer;
    PixelBuffer hudBuffer;
    boolean hudEnabled;
    CommandConsole hudPanel;
    Sprite spareSprite;
    SpriteRenderer spriteBatch;
    SpriteSheetLoader mapLoader;
    TileCache renderer;
    TriggerManager triggerManager;
    RenderQueue renderQueue;
    Sprite[] smokeImages;
    TickAccumulator frameTimer;
    int frameCounter;
    boolean wasRunning;
    boolean slowMotion;
    double cameraX;
    double cameraY;
    long lastFpsTime;
    int keyFlags;
    int roundTicks;
    boolean shiftHeld;
    boolean firstFrame;
    int sampleCount;
    long lastFrameStart;
    /**
     * Last eight frame durations in ms, oldest first; sampleCount says how many are filled.
     */
    long frameTimes[];
    double avgFrameMs;
    /**
     * Progress counters raised by loadAssets as each batch loads and read by the frame code:
     * loadLevel waits on loadedA, and prepareFrame checks loadedA and loadedC. volatile makes each
     * write visible to reads on other threads.
     */
    volatile int loadedA;
    volatile int loadedB;
    volatile int loadedC;
    volatile int loadedD;
    volatile int loadedE;
    int playerIndex;
    boolean previousLevelRequested;
    /**
     * Indices into cars ordered from first place down, rebuilt by updatePositions; drawShadow
     * reads its first three entries.
     */
    int placeOrder[];
    /**
     * Race fraction per team index, five slots, passed to the position bar in drawOverlay.
     */
    double progressRatios[];
    /**
     * Whole simulation steps taken this frame, also passed to the fuel gauge in paint.
     */
    int frameSteps;
    boolean timerRunning;
    long timerStartMs;
    int lapTimeDisplay;
    long lapStartMs;
    long lastLapMs;
    boolean autoRestart;
    long sleepTimeChangedAt;
    /**
     * While non-zero, updateCamera aims the camera at the fixed focusX/focusY and counts it down
     * once per call; timeLimitReset makes the first such call capture the player's position as
     * that focus.
     */
    private int timeLimit;
    private boolean timeLimitReset;
    double focusX;
    double focusY;
    /**
     * Flips sign on each updateCamera call while kickAmount is positive, so the vertical kick
     * alternates up and down.
     */
    double kickDirection;
    /**
     * Set by requestRestart; handlePendingRestart acts on it at the top of paint or prepareFrame.
     */
    boolean restartPending;
    /**
     * Remaining frames for which drawButtonPanel redraws the panel; set to the engine's buffer
     * count so every buffer gets the new image.
     */
    int drawState;
    Sprite[][] buttonSprites;
    /**
     * Pressed state per button, 0 up and 1 down; entries 0..2 choose a frame in buttonSprites, and
     * entry 3 picks a frame from the menu's buttons.
     */
    int[] buttonStates;
    boolean paused;
    boolean muted;
    boolean sleepTimeChanged;
    /**
     * ISO_SCALE_B is half of ISO_SCALE_A. With these, isoToScreen's two outputs sum to (y + h) /
     * ISO_SCALE_B, which depthAt relies on.
     */
    private static double ISO_SCALE_A = 0.8944543600082397;
    private static double ISO_SCALE_B = 0.4472271800041199;
    /**
     * Six springs, one per results row with row 0 the header; -100 is off screen and 100 fully in.
     * The value serves both as the row's x offset and, scaled to 0..255, as its alpha.
     */
    SpringValue[] rankSprings;
    boolean raceFinished;
    /**
     * Passed to PixelTint.tintPixels while results show; it grows by 655 on each of the first 25
     * result ticks, to 16375, and again in the closing ticks.
     */
    int wipeAmount;
    int raceTicks;
    /**
     * ranking is the best-lap order from sortedResults; placingRanking is the finish order from
     * buildRankings and is never built on level 1.
     */
    RankEntry[] ranking;
    RankEntry[] placingRanking;
    boolean showSecondHalf;
    final int startDelay;
    final int endDelay;
    boolean playerQualified;
    /**
     * One RoundResult per finished level, plus any totals from computeTotals; resetRace starts a
     * fresh Vector.
     */
    Vector roundResults;
    SpriteBank maskSprite;
    /**
     * shadowImage is the composited portrait area. grabbedPixels is the scoreboard patch beneath
     * the mask; it is grabbed once, on the first drawShadow call, and reused every frame.
     */
    PixelBuffer shadowImage;
    int grabbedPixels[];

    /**
     * The restart is deferred to the start of paint or tick so it never runs inside an input
     * callback. triggerManager is null afterwards, so the caller must skip the rest of the frame,
     * which the true return signals.
     */
    boolean handlePendingRestart() {
        if (this.restartPending) {
            this.restartPending = false;
            for (int i = 0; i < this.cars.size(); ++i) {
                ((Kart)this.cars.elementAt(i)).stopEngineSound();
            }
            this.triggerManager.destroyAll();
            this.triggerManager = null;
            this.engine.state = new CreditsScreen(this.engine);
            return true;
        }
        return false;
    }

    /**
     * Returns the player's position in the best-lap ranking, not in the finish order, or -1 before
     * any ranking exists or when the player is not in it.
     */
    public int findPlayerPlace() {
        if (this.ranking == null) {
            return -1;
        }
        for (int i = 0; i < this.ranking.length; ++i) {
            if (this.ranking[i].player != this.playerIndex) continue;
            return i;
        }
        return -1;
    }

    /**
     * Removes 80% of the Tire entities, chosen at random. Example: 5 gives 4 removed and 1 kept; 1
     * gives none removed. The count comes from triggers of type 14 and must match the Tires in
     * collidables, or a pass can find no match and remove nothing.
     */
    void removeRandomTires() {
        int total = this.triggerManager.countTriggersOfType(GameConstants.TRIGGER_TIRE_POS);
        if (total == 0) {
            return;
        }
        int toRemove = (int)(total * 0.8);
        if (toRemove == total) {
            return;
        }
        for (int m = 0; m < toRemove; ++m) {
            // idx counts only Tires, so the walk below skips every other kind of entity.
            int idx = (int)(Math.random() * total);
            for (int j = 0; j < this.collidables.size(); ++j) {
                Vehicle ov = (Vehicle)this.collidables.elementAt(j);
                if (!(ov instanceof Tire)) continue;
                if (idx == 0) {
                    // The walk removes from collidables while iterating it, which works only
                    // because break leaves the inner loop at once; lowering total keeps the next
                    // random index within the Tires still present.
                    this.collidables.removeElement(ov);
                    this.updatables.removeElement(ov);
                    --total;
                    break;
                }
                --idx;
            }
        }
    }

    /**
     * Empty hook run at the end of each unpaused paint, after the camera moves.
     */
    void afterFrame() {
    }

    /**
     * Clears all held keys because a key released while focus is elsewhere sends no keyUp here;
     * firstFrame makes updateFrameTiming restart its average instead of counting the gap as a
     * frame.
     */
    public boolean lostFocus(Event e, Object o) {
        this.keyFlags = 0;
        this.firstFrame = true;
        return true;
    }

    /**
     * firstFrame restarts frame timing so the time spent unfocused is not averaged in.
     */
    public boolean gotFocus(Event e, Object o) {
        this.firstFrame = true;
        return true;
    }

    /**
     * Loads assets in a fixed order and raises the progress counters as each batch finishes;
     * paused and muted are cleared first so the buttons start up. loadedA rises right after each
     * level map, so it equals the number of maps loaded, 1 to 4, which is what loadLevel waits on.
     */
    void loadAssets() {
        this.muted = false;
        this.paused = false;
        this.loadedA = 0;
        this.loadedB = 0;
        this.loadedC = 0;
        this.hudPanel.loadFont("gfx/Font_VerdanaTech_Bold.gif");
        ++this.loadedB;
        this.maskSprite = loader.loadSprite("sprites/mask.sprite");
        SpriteBank buttons = loader.loadSprite("sprites/game_buttons.sprite");
        ++this.loadedB;
        // Frame 0 and frame 1 of each button; buttonStates[k] chooses between them (buttonUp sets 0,
        // buttonDown sets 1).
        this.buttonSprites[0][0] = buttons.getFrameImage(buttons.findGroup("pause_knap"), 0);
        this.buttonSprites[0][1] = buttons.getFrameImage(buttons.findGroup("pause_knap"), 1);
        this.buttonSprites[1][0] = buttons.getFrameImage(buttons.findGroup("mute_knap"), 0);
        this.buttonSprites[1][1] = buttons.getFrameImage(buttons.findGroup("mute_knap"), 1);
        this.buttonSprites[2][0] = buttons.getFrameImage(buttons.findGroup("exit_knap"), 0);
        this.buttonSprites[2][1] = buttons.getFrameImage(buttons.findGroup("exit_knap"), 1);
        this.loadSmokeParticles();
        loader.loadSprite("sprites/redcart.sprite");
        ++this.loadedB;
        loader.loadSprite("sprites/lights.sprite");
        ++this.loadedB;
        this.loadMap("maps/level1.jsmap");
        ++this.loadedB;
        ++this.loadedA;
        // loadedC reaches 5 only after the four cart sprites in this batch and the level 2 map;
        // until then prepareFrame sleeps 5 ms each frame.
        loader.loadSprite("sprites/yellowcart.sprite");
        ++this.loadedC;
        loader.loadSprite("sprites/bluecart.sprite");
        ++this.loadedC;
        loader.loadSprite("sprites/greencart.sprite");
        ++this.loadedC;
        loader.loadSprite("sprites/crispycart.sprite");
        ++this.loadedC;
        this.loadMap("maps/level2.jsmap");
        ++this.loadedC;
        ++this.loadedA;
        loader.loadSprite("sprites/nitro.sprite");
        ++this.loadedD;
        loader.loadSprite("sprites/oilspill.sprite");
        ++this.loadedD;
        loader.loadSprite("sprites/tire.sprite");
        ++this.loadedD;
        this.loadMap("maps/level3.jsmap");
        ++this.loadedD;
        ++this.loadedA;
        this.loadMap("maps/level4.jsmap");
        ++this.loadedE;
        ++this.loadedA;
        loader.loadSprite("sprites/logo.sprite");
        loader.loadSprite("sprites/gameover.sprite");
    }

    // Orders all entrants by best lap time, fastest first.
    RankEntry[] sortedResults() {
        // Selection sort on best lap time, fastest first; equal times keep the lower index first.
        // times is indexed by teamIndex, so teamIndex values must be distinct and within
        // 0..entrants-1.
        RankEntry[] res = new RankEntry[this.cars.size() + this.opponents.size()];
        long[] times = new long[this.cars.size() + this.opponents.size()];
        for (int i = 0; i < this.cars.size(); ++i) {
            Kart ov = (Kart)this.cars.elementAt(i);
            times[ov.teamIndex] = ov.bestLap;
        }
        for (int i = 0; i < this.opponents.size(); ++i) {
            Kart ov = (Kart)this.opponents.elementAt(i);
            times[ov.teamIndex] = ov.bestLap;
        }
        // Example: best laps {5000, 4200, 5000} give player 1 at 4200, then player 0, then player
        // 2; each pick sets its slot to Long.MAX_VALUE so it is not chosen again.
        for (int i = 0; i < times.length; ++i) {
            long best = Long.MAX_VALUE;
            int bi = 0;
            for (int j = 0; j < times.length; ++j) {
                if (times[j] >= best) continue;
                best = times[j];
                bi = j;
            }
            res[i] = new RankEntry(bi, times[bi]);
            times[bi] = Long.MAX_VALUE;
        }
        return res;
    }

    /**
     * Until hudPanel.renderedVersion matches the engine's buffer count, each call re-renders the
     * 320x16 HUD strip, draws it at (110, 247) and skips the position bar. After that, levels 2
     * and up draw the position bar from progressRatios and the level's lap count. onShow sets
     * renderedVersion to 0 to force this redraw.
     */
    void drawOverlay(Graphics g) {
        if (this.hudPanel.renderedVersion != this.engine.getNumberOfBuffers()) {
            this.hudPanel.renderVisible();
            this.hudBuffer.draw(g, 110, 247, this.engine);
            return;
        }
        if (this.level > 1) {
            this.engine.drawPositionBar(g, this.progressRatios, GameConstants.levelLaps[this.level - 1]);
        }
    }

    void updateExtras() {
    }

    /**
     * Walks layerMask from bit 0 for slotIds.length bits and loads the tiles under each enabled
     * layer into region slot ri, which counts enabled layers. With mask 6, layer 1 goes to slot 0
     * through loadRegion and layer 2 to slot 1 through loadRegionWithFlags; only the first enabled
     * layer uses the plain call.
     */
    void loadLayerRegions() {
        int lrem = this.layerMask;
        boolean first = true;
        int ri = 0;
        for (int i = 0; i < this.slotIds.length; ++i) {
            if ((lrem & 1) == 1) {
                if (first) {
                    // >> 5 turns a pixel position into a 32-pixel tile index. Example: 100 gives
                    // tile 3; drawBaseLayer uses & 0x1F for the remaining 4 pixels.
                    this.renderer.loadRegion(this.slotIds[i], ri, this.screenX[i] >> 5, this.screenY[i] >> 5);
                    first = false;
                } else {
                    this.renderer.loadRegionWithFlags(this.slotIds[i], ri, this.screenX[i] >> 5, this.screenY[i] >> 5);
                }
                ++ri;
            }
            lrem >>= 1;
        }
    }

    /**
     * Puts every row spring back at -100, off screen, with stiffness 256 and damping 8, and zeroes
     * raceTicks so the next finished tick in simulateFrames rebuilds the rankings. Exactly six
     * springs are made, matching the six rows in drawResultsTable.
     */
    void resetScrollers() {
        this.raceTicks = 0;
        this.wipeAmount = 0;
        this.raceFinished = false;
        int i = 0;
        do {
            this.rankSprings[i] = new SpringValue(-100.0);
            this.rankSprings[i].setStiffness(256.0);
            this.rankSprings[i].setDamping(8.0);
        } while (++i < 6);
    }

    /**
     * Draws one of two six-row tables over the tinted race view: the finish-order table when
     * showSecondHalf is false, the best-lap table when it is true. The player's row turns white
     * whenever bit 4 of raceTicks is clear, so it blinks every 16 ticks. Example: a spring at 50
     * gives x 50 and alpha 255 * 50 / 100 = 127.
     */
    void drawResultsTable() {
        if (this.raceFinished) {
            PixelTint.tintPixels(this.frameBuffer, 0, this.wipeAmount);
            this.hudPanel.transparentBackground = true;
            this.hudPanel.useFixedColor = true;
            if (this.showSecondHalf) {
                int i = 0;
                do {
                    int xx = (int)this.rankSprings[i].getValue();
                    if (xx < 0) {
                        xx = 0;
                    }
                    this.hudPanel.alpha = 255 * xx / 100;
                    if (i == 0) {
                        this.hudPanel.fixedColor = 0xFFFFFF;
                        this.hudPanel.drawGlyphs(this.backBuffer, "Bedste omgangstider", xx - 4, 66);
                    } else {
                        this.hudPanel.fixedColor = GameConstants.teamColors[this.ranking[i - 1].player];
                        if (this.ranking[i - 1].player == this.playerIndex && (this.raceTicks & 0x10) == 0) {
                            this.hudPanel.fixedColor = 0xFFFFFF;
                        }
                        // Rows are 14 pixels apart. ranking and placingRanking need at least 5
                        // entries for rows 1..5.
                        this.hudPanel.drawGlyphs(this.backBuffer, String.valueOf(new StringBuffer().append("").append(i).append(". ")) + GameConstants.teamNames[this.ranking[i - 1].player], xx + 4, 80 + i * 14);
                        // A best lap of Long.MAX_VALUE - 1 prints fixed text instead of a time.
                        // The placing table below does the same for Long.MAX_VALUE, which
                        // buildRankings gives any kart without a finish place.
                        if (this.ranking[i - 1].time == Long.MAX_VALUE - 1) {
                            this.hudPanel.drawGlyphs(this.backBuffer, "n\u00e5ede ikke rundt", xx + 50 + 8 + 4, 80 + i * 14);
                        } else {
                            this.hudPanel.drawGlyphs(this.backBuffer, this.formatTime(this.ranking[i - 1].time), xx + 50 + 8 + 4, 80 + i * 14);
                        }
                    }
                    ++i;
                } while (i < 6);
            } else {
                int i = 0;
                do {
                    int xx = (int)this.rankSprings[i].getValue();
                    if (xx < 0) {
                        xx = 0;
                    }
                    this.hudPanel.alpha = 255 * xx / 100;
                    if (i == 0) {
                        this.hudPanel.fixedColor = 0xFFFFFF;
                        this.hudPanel.drawGlyphs(this.backBuffer, "Placeringer", xx + 16 + 8, 66);
                    } else {
                        this.hudPanel.fixedColor = GameConstants.teamColors[this.placingRanking[i - 1].player];
                        if (this.placingRanking[i - 1].player == this.playerIndex && (this.raceTicks & 0x10) == 0) {
                            this.hudPanel.fixedColor = 0xFFFFFF;
                        }
                        this.hudPanel.drawGlyphs(this.backBuffer, String.valueOf(new StringBuffer().append("").append(i).append(". ")) + GameConstants.teamNames[this.placingRanking[i - 1].player], xx + 4, 80 + i * 14);
                        if (this.placingRanking[i - 1].time == Long.MAX_VALUE) {
                            this.hudPanel.drawGlyphs(this.backBuffer, "diskvalificeret", xx + 50 + 8 + 4, 80 + i * 14);
                        } else {
                            this.hudPanel.drawGlyphs(this.backBuffer, this.formatTime(this.placingRanking[i - 1].time), xx + 50 + 8 + 4, 80 + i * 14);
                        }
                    }
                    ++i;
                } while (i < 6);
            }
            // Alpha goes back to opaque so later HUD drawing is not faded.
            this.hudPanel.alpha = 255;
        }
    }

    /**
     * Adds h to y before both terms. The two outputs sum to (y + h) / ISO_SCALE_B because the x
     * terms cancel; for example, x = ISO_SCALE_A, y = 0, h = 0 gives (0.5, -0.5).
     */
    double[] isoToScreen(double x, double y, double h) {
        return new double[]{(x / ISO_SCALE_A + (y += h) / ISO_SCALE_B) / 2.0, (- (y / ISO_SCALE_B) + x / ISO_SCALE_A) / -2.0};
    }

    /**
     * Clamps a negative clock reading to 0; only the debug status line uses it.
     */
    long nowMillis() {
        long ms = System.currentTimeMillis();
        if (ms < 0L) {
            ms = 0L;
        }
        return ms;
    }

    /**
     * Formats the player's best lap from ranking; returns "" when there is no ranking or no entry
     * for the player.
     */
    public String getPlayerTimeText() {
        if (this.ranking == null) {
            return "";
        }
        for (int i = 0; i < this.ranking.length; ++i) {
            if (this.ranking[i].player != this.playerIndex) continue;
            return this.formatTime(this.ranking[i].time);
        }
        return "";
    }

    /**
     * Loads a map relative to the code base through the loader's cache; any failure is printed and
     * swallowed, so loadAssets still raises its counters for a map that fails.
     */
    void loadMap(String mapurl) {
        try {
            this.mapLoader.findOrLoad(new URL(this.engine.getCodeBase(), mapurl));
        }
        catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Button 3 flips an engine rendering flag when the engine offers it; buttons 0, 1 and 2 toggle
     * paused, toggle muted and request a restart. Every release also sets drawState so the panel
     * is redrawn with the released frame on each buffer. A restart from here is only flagged, and
     * handlePendingRestart does the work later.
     */
    @Override
    public void buttonUp(int n) {
        this.buttonStates[n] = 0;
        if (n == 3) {
            if (this.engine.isDirectXAvailable()) {
                this.engine.directXEnabled = !this.engine.directXEnabled;
            }
            this.drawState = this.engine.getNumberOfBuffers();
            return;
        }
        this.drawState = this.engine.getNumberOfBuffers();
        switch (n) {
            case 0: {
                this.paused = !this.paused;
                break;
            }
            case 1: {
                this.muted = !this.muted;
                this.engine.sound.setMuted(this.muted);
                break;
            }
            case 2: {
                this.requestRestart();
            }
        }
    }

    /**
     * Since isoToScreen's outputs sum to (y + h) / ISO_SCALE_B, the depth depends only on y
     * relative to the focus layer's scroll: -(y - screenY[focusIndex]) / ISO_SCALE_B, truncated
     * toward zero. Example: 100 pixels below the scroll gives about -223.
     */
    int depthAt(double x, double y) {
        double[] iso = this.isoToScreen(x - this.screenX[this.focusIndex], y - this.screenY[this.focusIndex], 0.0);
        return (int)(- (iso[0] + iso[1]));
    }

    /**
     * Result slots: [0] is the distance from p1 to the projected point. [1] is the distance from p
     * to the returned point. [2],[3] is the returned point. [4] is 1.0 when that point was snapped
     * to an endpoint. [5] is segmentLengths[wp].
     */
    double[] computeProjection(int px, int py, int p1x, int p1y, int p2x, int p2y, int wp) {
        // Projects p onto the line through p1 and p2, solving along the axis where the segment
        // spans more, so the slope rx always lies within -1..1.
        double dxp = px - p1x;
        double dyp = py - p1y;
        double[] result = new double[6];
        double d2dx = p2x - p1x;
        double d2dy = p2y - p1y;
        // Example of this branch: p1 (0,0), p2 (10,0), p (4,3) give rx 0, dy 3, nxx 0, nyy 3, so
        // the point is (4,0), result[1] is 3 and result[0] is 4; with segmentLengthsSq[wp] at 100,
        // neither snap applies.
        if (Math.abs(d2dx) > Math.abs(d2dy)) {
            double rx = d2dy / d2dx;
            double dy = dyp - dxp * rx;
            double nxx = - (dy * rx);
            double nyy = dy + nxx * rx;
            result[1] = Math.sqrt(nxx * nxx + nyy * nyy);
            result[2] = px - nxx;
            result[3] = py - nyy;
        } else {
            double rx = d2dx / d2dy;
            double dx = dxp - dyp * rx;
            double nyy = - (dx * rx);
            double nxx = dx + nyy * rx;
            result[1] = Math.sqrt(nxx * nxx + nyy * nyy);
            result[2] = px - nxx;
            result[3] = py - nyy;
        }
        double ex = result[2] - p1x;
        double ey = result[3] - p1y;
        double dsq = ex * ex + ey * ey;
        result[0] = Math.sqrt(dsq);
        result[4] = 0.0;
        // The snap tests read segment data by wp, so wp must be the index of the segment from p1
        // to p2.
        double mp1sq = this.segmentLengthsSq[wp];
        double mp1 = this.segmentLengths[wp];
        result[5] = mp1;
        // Past segmentLengthsSq[wp] from p1, the point snaps to p2. If it is instead too far from p2,
        // it snaps to p1. result[0] keeps the unsnapped distance from p1 in both cases.
        if (dsq > mp1sq) {
            ex = (double) px - (double) p2x;
            ey = (double) py - (double) p2y;
            result[2] = p2x;
            result[3] = p2y;
            result[1] = Math.sqrt(ex * ex + ey * ey);
            result[4] = 1.0;
        } else {
            ex = result[2] - p2x;
            ey = result[3] - p2y;
            if (ex * ex + ey * ey > mp1sq) {
                ex = (double) px - (double) p1x;
                ey = (double) py - (double) p1y;
                result[2] = p1x;
                result[3] = p1y;
                result[1] = Math.sqrt(ex * ex + ey * ey);
                result[4] = 1.0;
            }
        }
        return result;
    }

    /**
     * Draws the route polygon offset by the focus layer's scroll and ignores any failure from it.
     * It then draws each kart's target, each tire's bounds and each oil-spill marker found in
     * updatables.
     */
    void drawDebugOverlay() {
        if (this.debugMode) {
            try {
                Polygons.drawPolygon(this.frameBuffer, - this.screenX[this.focusIndex], - this.screenY[this.focusIndex], this.routePoints, 0);
            }
            catch (Exception e) {
            }
            int i = 0;
            while (i < this.updatables.size()) {
                Object ov = this.updatables.elementAt(i);
                if (ov instanceof Kart) {
                    ((Kart)ov).drawTarget();
                }
                if (ov instanceof Tire) {
                    ((Tire)ov).drawBounds();
                }
                if (ov instanceof OilSpill) {
                    ((OilSpill)ov).drawMarker();
                }
                ++i;
            }
            return;
        }
    }

    /**
     * Only sets the flag; nothing is torn down until handlePendingRestart runs.
     */
    void requestRestart() {
        this.restartPending = true;
    }

    /**
     * Reads placings[playerIndex] directly, so it depends on the level-5 entry's placings being
     * indexed by player, as the arrays built by computeTotals are; returns "" when there is no
     * level-5 entry.
     */
    public String getFinalTimeText() {
        if (this.roundResults == null) {
            return "";
        }
        for (int i = 0; i < this.roundResults.size(); ++i) {
            RoundResult r = (RoundResult)this.roundResults.elementAt(i);
            if (r.level != 5) continue;
            return this.formatTime(r.placings[this.playerIndex].time);
        }
        return "";
    }

    /**
     * Finished karts go to the slot of their finishPlace with their finish time; each unfinished
     * kart takes the next free slot with Long.MAX_VALUE, which the placing table shows as
     * disqualified. finishPlace must be below cars.size().
     */
    RankEntry[] buildRankings() {
        RankEntry[] eles = new RankEntry[this.cars.size()];
        for (int i = 0; i < this.cars.size(); ++i) {
            Kart p = (Kart)this.cars.elementAt(i);
            if (p.finishPlace != Integer.MAX_VALUE) {
                eles[p.finishPlace] = new RankEntry(p.teamIndex, p.finishTime);
                continue;
            }
            eles[this.nextFreePlace++] = new RankEntry(p.teamIndex, Long.MAX_VALUE);
        }
        return eles;
    }

    /**
     * Same 80% random thinning as removeRandomTires, applied to OilSpill entities counted by
     * triggers of type 15.
     */
    void removeRandomOilSpills() {
        int total = this.triggerManager.countTriggersOfType(GameConstants.TRIGGER_OILSPILL_POS);
        if (total == 0) {
            return;
        }
        int toRemove = (int)(total * 0.8);
        if (toRemove == total) {
            return;
        }
        for (int m = 0; m < toRemove; ++m) {
            int idx = (int)(Math.random() * total);
            for (int j = 0; j < this.collidables.size(); ++j) {
                Vehicle ov = (Vehicle)this.collidables.elementAt(j);
                if (!(ov instanceof OilSpill)) continue;
                if (idx == 0) {
                    this.collidables.removeElement(ov);
                    this.updatables.removeElement(ov);
                    --total;
                    break;
                }
                --idx;
            }
        }
    }

    @Override
    public final boolean keyDown(Event event, int n) {
        if (this.hudPanel.cursorVisible) {
            this.hudPanel.handleKey(n);
            return true;
        }
        this.shiftHeld = event.shiftDown();
        if (event.controlDown()) {
            this.keyFlags |= 32;
        } else {
            this.keyFlags &= -33;
        }
        switch (n) {
            case 32: {
                this.keyFlags |= 16;
                break;
            }
            case Event.UP: {
                this.keyFlags |= 1;
                break;
            }
            case Event.DOWN: {
                this.keyFlags |= 2;
                break;
            }
            case Event.LEFT: {
                this.keyFlags |= 4;
                break;
            }
            case Event.RIGHT: {
                this.keyFlags |= 8;
                break;
            }
            case Event.F10: {
                this.keyFlags = 0;
                this.hudPanel.cursorVisible = true;
                this.hudPanel.handleKey(n);
                System.out.println(new StringBuffer().append("Unused key: ").append(n).toString());
            }
        }
        return true;
    }

    /**
     * cropRight and cropBottom are the offsets within a 32-pixel tile, 0..31; a scroll of 100
     * gives 4.
     */
    void drawBaseLayer(int vi, int layer) {
        this.spriteBatch.tileTable = this.renderer.regionSlots[layer];
        this.spriteBatch.cropRight = this.screenX[vi] & 0x1F;
        this.spriteBatch.cropBottom = this.screenY[vi] & 0x1F;
        this.spriteBatch.renderBase();
        if (vi == 1 && this.lightMap != null) {
            this.lightMap.darkenFrame(this.frameBuffer, this.screenX[vi], this.screenY[vi]);
        }
    }

    /**
     * With blended set, the layer is queued and then blended in one pass; otherwise it is drawn
     * straight in.
     */
    void drawUpperLayer(int vi, int layer) {
        this.spriteBatch.tileTable = this.renderer.regionSlots[layer];
        this.spriteBatch.cropRight = this.screenX[vi] & 0x1F;
        this.spriteBatch.cropBottom = this.screenY[vi] & 0x1F;
        if (this.blended) {
            this.spriteBatch.renderQueued();
            this.spriteBatch.blendAll();
        } else {
            this.spriteBatch.renderDirect();
        }
        if (vi == 1 && this.lightMap != null) {
            this.lightMap.darkenFrame(this.frameBuffer, this.screenX[vi], this.screenY[vi]);
        }
    }

    /**
     * placeOrder is reallocated whenever the number of cars changes.
     */
    void updatePositions() {
        if (this.placeOrder == null) {
            this.placeOrder = new int[this.cars.size()];
        }
        if (this.placeOrder.length != this.cars.size()) {
            this.placeOrder = new int[this.cars.size()];
        }
        double[] distances = new double[this.placeOrder.length];
        for (int i = 0; i < this.cars.size(); ++i) {
            Kart ov = (Kart)this.cars.elementAt(i);
            distances[i] = ov.raceDistance;
            // Fraction of the race done. Example: lapLength 1000, 3 laps, raceDistance 1500 gives
            // 0.5. progressRatios has 5 slots, so teamIndex must be 0..4.
            double frac = ov.raceDistance / (this.lapLength * GameConstants.levelLaps[this.level - 1]);
            this.progressRatios[ov.teamIndex] = frac;
        }
        // For each place, a kart whose finishPlace equals it wins outright; otherwise the kart
        // with the greatest remaining distance does. A chosen kart's distance drops to
        // -Double.MAX_VALUE so it is not chosen again. Example with no finishers and distances
        // {300, 500, 400}: placeOrder becomes {1, 2, 0}.
        for (int ii = 0; ii < this.placeOrder.length; ++ii) {
            double best = -Double.MAX_VALUE;
            int bi = 0;
            for (int j = 0; j < distances.length; ++j) {
                if (((Kart)this.cars.elementAt(j)).finishPlace == ii) {
                    bi = j;
                    break;
                }
                if (distances[j] <= best) continue;
                best = distances[j];
                bi = j;
            }
            this.placeOrder[ii] = bi;
            distances[bi] = -Double.MAX_VALUE;
        }
    }

    /**
     * Entities added here go into collidables and updatables but not cars, so they are moved,
     * collided and drawn but never ranked.
     */
    void addEntity(Vehicle e) {
        this.collidables.addElement(e);
        this.updatables.addElement(e);
    }

    /**
     * Starts a whole run from level 1. The meter is snapped to 0 and then aimed at 100. The kart
     * added here is discarded when loadLevel clears the lists for level 1, and roundResults and
     * both rankings are cleared only after the level loads.
     */
    void resetRace() {
        this.finalLevel = false;
        this.smokeEnabled = this.engine.hasSpunEnough();
        this.resetScrollers();
        this.cars.removeAllElements();
        this.opponents.removeAllElements();
        this.collidables.removeAllElements();
        this.updatables.removeAllElements();
        this.addCar(new EffectSprite(this, 0, true));
        this.engine.lastGaugeValue = -1;
        for (int i = 0; i < this.engine.digitCache.length; ++i) {
            this.engine.digitCache[i] = -1;
        }
        this.engine.meter.setTarget(0.0);
        this.engine.meter.snapToTarget();
        this.engine.meter.setTarget(100.0);
        this.level = 1;
        this.debugMode = false;
        this.resetTimer();
        this.shakeAmount = 0.0;
        this.kickAmount = 0.0;
        this.dragFactor = 0.1;
        this.loadLevel();
        this.levelDone = false;
        this.engine.playGameMusic();
        this.roundResults = new Vector();
        this.ranking = null;
        this.placingRanking = null;
    }

    /**
     * layerMask and pendingLayers start equal at 6, so the first paint does not reset the tile
     * cache. buttonStates has four entries while buttonSprites has three; the fourth state belongs
     * to the engine menu's button.
     */
    RaceGame(GameEngine gameEngine) {
        super(gameEngine);
        this.drawKeys = new int[]{0xFFFF, 65534, 0};
        this.pendingLayers = 6;
        this.layerMask = 6;
        this.screenX = new int[3];
        this.screenY = new int[3];
        this.blended = true;
        this.debugMode = false;
        this.showSensors = false;
        this.cameraXSpring = new SpringValue(0.0);
        this.cameraYSpring = new SpringValue(0.0);
        this.leadXSpring = new SpringValue(0.0);
        this.leadYSpring = new SpringValue(0.0);
        this.backBuffer = new PixelBuffer(GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        this.frameBuffer = new PixelCanvas(this.backBuffer.drawPixels, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        this.hudBuffer = new PixelBuffer(320, 16);
        this.hudEnabled = true;
        this.hudPanel = new CommandConsole(this, this.hudBuffer);
        this.mapLoader = new SpriteSheetLoader();
        this.smokeImages = new Sprite[16];
        this.frameTimer = new TickAccumulator();
        this.frameCounter = 0;
        this.wasRunning = true;
        this.slowMotion = false;
        this.cameraX = 100.0;
        this.cameraY = 0.0;
        this.keyFlags = 0;
        this.roundTicks = 0;
        this.shiftHeld = false;
        this.firstFrame = true;
        this.sampleCount = 0;
        this.frameTimes = new long[8];
        this.loadedA = 0;
        this.loadedB = 0;
        this.loadedC = 0;
        this.loadedD = 0;
        this.loadedE = 0;
        this.playerIndex = 0;
        this.previousLevelRequested = false;
        this.progressRatios = new double[5];
        this.timerRunning = false;
        this.timerStartMs = 0L;
        this.lapTimeDisplay = -1;
        this.lapStartMs = 0L;
        this.lastLapMs = 0L;
        this.autoRestart = true;
        this.timeLimit = 0;
        this.timeLimitReset = true;
        this.kickDirection = 1.0;
        this.restartPending = false;
        this.drawState = 0;
        this.buttonSprites = new Sprite[3][2];
        this.buttonStates = new int[4];
        this.paused = false;
        this.muted = false;
        this.sleepTimeChanged = false;
        this.rankSprings = new SpringValue[6];
        this.raceFinished = false;
        this.wipeAmount = 0;
        this.raceTicks = 0;
        this.startDelay = 500;
        this.endDelay = 100;
        this.playerQualified = false;
        this.shadowImage = null;
        this.renderQueue = new RenderQueue();
        this.slotIds[0] = 0;
        this.slotIds[1] = 1;
        this.slotIds[2] = 2;
        this.lastFpsTime = System.currentTimeMillis();
    }

    /**
     * Runs the results timeline one tick per step, and only after raceFinished is set.
     */
    void simulateFrames(int frames) {
        if (!this.raceFinished) {
            return;
        }
        int f = 0;
        while (f < frames) {
            // Rankings are built and stored once, on the first finished tick. The player qualifies
            // on later levels only by being in the top 3 of placingRanking; on level 1 every player
            // qualifies.
            if (this.raceTicks == 0) {
                this.ranking = this.sortedResults();
                this.showSecondHalf = true;
                if (this.level > 1) {
                    this.playerQualified = false;
                    this.placingRanking = this.buildRankings();
                    int i = 0;
                    do {
                        if (this.placingRanking[i].player == this.playerIndex) {
                            this.playerQualified = true;
                            break;
                        }
                    } while (++i < 3);
                } else {
                    this.playerQualified = true;
                }
                this.recordRound();
            }
            // During the first 25 ticks the wipe grows by 655 a tick.
            if (this.raceTicks < 25) {
                this.wipeAmount += 655;
            }
            // Level 1 shows only the best-lap table. Rows slide in from tick 26, with row i
            // starting 5i ticks after the header, and slide out from tick 526. The wipe grows
            // again from 626, and levelDone is set from tick 701, or from 626 if the player did
            // not qualify.
            if (this.level == 1) {
                if (this.raceTicks > 700) {
                    this.levelDone = true;
                } else if (this.raceTicks > 625) {
                    this.wipeAmount += 655;
                    if (!this.playerQualified) {
                        this.levelDone = true;
                    }
                } else if (this.raceTicks > 525) {
                    int i = 0;
                    do {
                        if (this.raceTicks > 525 + i * 5) {
                            this.rankSprings[i].setTarget(-100.0);
                            this.rankSprings[i].step();
                        }
                        ++i;
                    } while (i < 6);
                } else if (this.raceTicks > 25) {
                    this.showSecondHalf = true;
                    int i = 0;
                    do {
                        if (this.raceTicks > 25 + i * 5) {
                            this.rankSprings[i].setTarget(100.0);
                            this.rankSprings[i].step();
                        }
                        ++i;
                    } while (i < 6);
                }
            } else if (this.raceTicks > 1325) {
                this.levelDone = true;
            } else if (this.raceTicks > 1250) {
                this.wipeAmount += 655;
                if (!this.playerQualified) {
                    this.levelDone = true;
                }
            } else if (this.raceTicks > 1150) {
                int i = 0;
                do {
                    if (this.raceTicks > 1150 + i * 5) {
                        this.rankSprings[i].setTarget(-100.0);
                        this.rankSprings[i].step();
                    }
                    ++i;
                } while (i < 6);
            } else if (this.raceTicks > 650) {
                this.showSecondHalf = true;
                int i = 0;
                do {
                    if (this.raceTicks > 650 + i * 5) {
                        this.rankSprings[i].setTarget(100.0);
                        this.rankSprings[i].step();
                    }
                    ++i;
                } while (i < 6);
            } else if (this.raceTicks <= 625) {
                if (this.raceTicks > 525) {
                    int i = 0;
                    do {
                        if (this.raceTicks > 525 + i * 5) {
                            this.rankSprings[i].setTarget(-100.0);
                            this.rankSprings[i].step();
                        }
                        ++i;
                    } while (i < 6);
                } else if (this.raceTicks > 25) {
                    this.showSecondHalf = false;
                    int i = 0;
                    do {
                        if (this.raceTicks > 25 + i * 5) {
                            this.rankSprings[i].setTarget(100.0);
                            this.rankSprings[i].step();
                        }
                        ++i;
                    } while (i < 6);
                }
            }
            ++this.raceTicks;
            ++f;
        }
    }

    void loadLevel() {
        // Wait until the background loader has fetched this level's assets.
        while (this.loadedA < this.level) {
            Thread.yield();
            try {
                Thread.sleep(200L);
            }
            catch (Exception e) {
            }
        }
        // The old renderer, sprite batch and triggers are dropped before the new map loads, and
        // System.gc() is requested so their memory can be reclaimed first.
        this.renderer = null;
        this.spriteBatch = null;
        if (this.triggerManager != null) {
            this.triggerManager.destroyAll();
        }
        this.triggerManager = null;
        System.gc();
        this.raceStarted = false;
        this.idleCounter = 0;
        this.timerRunning = false;
        this.nextFreePlace = 0;
        this.placeOrder = null;
        // Level 1 builds the field fresh: only the player kart goes into cars, and the AI karts go
        // into opponents with false as the last argument.
        if (this.level <= 1) {
            this.cars.removeAllElements();
            this.collidables.removeAllElements();
            this.updatables.removeAllElements();
            this.opponents.removeAllElements();
            this.addCar(new EffectSprite(this, this.playerIndex, true));
            int i = 0;
            do {
                if (i != this.playerIndex) {
                    this.opponents.addElement(new AiCarController(this, i, false));
                }
                ++i;
            } while (i < 5);
        } else {
            // Grid order for the next race follows the previous best lap times.
            long[] raceTimes = new long[this.cars.size() + this.opponents.size()];
            if (this.ranking != null) {
                for (int i = 0; i < this.ranking.length; ++i) {
                    raceTimes[this.ranking[i].player] = this.ranking[i].time;
                }
            } else {
                for (int i = 0; i < this.cars.size() + this.opponents.size(); ++i) {
                    raceTimes[i] = 0L;
                }
            }
            // The lists are cleared only after raceTimes has been sized from them.
            this.cars.removeAllElements();
            this.collidables.removeAllElements();
            this.opponents.removeAllElements();
            this.updatables.removeAllElements();
            // Same selection as sortedResults: lowest previous best lap first, ties to the lower
            // player number. Example: times {5000, 4200, 6000} add player 1, then 0, then 2. The
            // player gets an EffectSprite and everyone else an AiCarController with true.
            for (int i = 0; i < raceTimes.length; ++i) {
                long best = Long.MAX_VALUE;
                int bi = 0;
                for (int j = 0; j < raceTimes.length; ++j) {
                    if (raceTimes[j] >= best) continue;
                    best = raceTimes[j];
                    bi = j;
                }
                if (bi == this.playerIndex) {
                    this.addCar(new EffectSprite(this, bi, true));
                } else {
                    this.addCar(new AiCarController(this, bi, true));
                }
                raceTimes[bi] = Long.MAX_VALUE;
            }
        }
        // SpriteCache.busy stays set from the map load until the triggers are loaded and thinned.
        SpriteCache.busy = true;
        String url = String.valueOf(new StringBuffer().append("maps/level").append(this.level).append(".jsmap"));
        try {
            this.mapLoader.load(new URL(this.engine.getCodeBase(), url));
            // A frame scale of 0 leaves that layer's previous scale in place.
            for (int i = 0; i < this.mapLoader.frameScales.length; ++i) {
                if (this.mapLoader.frameScales[i] == 0.0) continue;
                this.mapScale[i] = this.mapLoader.frameScales[i];
            }
        }
        catch (IOException e) {
            System.out.println(e);
        }
        // Otherwise the field keeps whatever light map it already held, which is null at first.
        if (this.engine.hasSpunEnough()) {
            this.lightMap = new LightMap(this.mapLoader.frameWidths[this.focusIndex] * 128, this.mapLoader.frameHeights[this.focusIndex] * 128);
        }
        // The camera range in pixels is the focus frame's size in 128-pixel units minus the
        // screen; a frame 10 units wide allows 0 to 1280 - SCREEN_WIDTH.
        this.cameraXSpring.setRange(0.0, this.mapLoader.frameWidths[this.focusIndex] * 128 - GameConstants.SCREEN_WIDTH);
        this.cameraYSpring.setRange(0.0, this.mapLoader.frameHeights[this.focusIndex] * 128 - GameConstants.SCREEN_HEIGHT);
        this.cameraXSpring.setStiffness(32.0);
        this.cameraYSpring.setStiffness(32.0);
        this.cameraXSpring.setDamping(3.0);
        this.cameraYSpring.setDamping(3.0);
        this.leadXSpring.setRange(-128.0, 128.0);
        this.leadYSpring.setRange(-64.0, 64.0);
        this.leadXSpring.setStiffness(500.0);
        this.leadYSpring.setStiffness(500.0);
        this.leadXSpring.setDamping(8.0);
        this.leadYSpring.setDamping(8.0);
        this.resetScrollers();
        for (int i = 0; i < this.updatables.size(); ++i) {
            ((Vehicle)this.updatables.elementAt(i)).resetLap();
        }
        for (int i = 0; i < this.opponents.size(); ++i) {
            ((Kart)this.opponents.elementAt(i)).resetLap();
        }
        // The tile cache and sprite batch are built only after the map has loaded, from its data.
        // The random thinning runs after loadTriggers because it counts triggers the manager has
        // just loaded.
        this.renderer = new TileCache(this.mapLoader, GameConstants.SCREEN_WIDTH, GameConstants.SCREEN_HEIGHT);
        this.spriteBatch = new SpriteRenderer(this.backBuffer);
        this.spriteBatch.pixelData = this.renderer.pixels;
        this.triggerManager = new TriggerManager(this);
        this.triggerManager.loadTriggers(0);
        this.removeRandomTires();
        this.removeRandomOilSpills();
        SpriteCache.busy = false;
        this.firstFrame = true;
        // onShow forces the HUD strip and button panel to redraw for the new level.
        this.onShow();
        this.keyFlags = 0;
    }

    /**
     * Spins with Thread.yield until the image reports its width, then copies it into frame 0.
     */
    public void loadSmokeParticles() {
        Image im = null;
        try {
            im = this.engine.getAppletContext().getImage(new URL(this.engine.getCodeBase(), "gfx/smokeparticle.gif"));
        }
        catch (MalformedURLException e) {
        }
        this.engine.prepareImage(im, this.engine);
        while (im.getWidth(this.engine) < 0) {
            Thread.yield();
        }
        this.smokeImages[0] = new Sprite(im, this.engine);
        // Frames 1..15 fade out progressively; the source brightness becomes the alpha.
        int i = 1;
        do {
            this.smokeImages[i] = new Sprite(32, 32, new int[1024]);
            int j = 0;
            do {
                // Frame i's alpha is (255 minus the source pixel's lowest byte) times 24 / (i +
                // 1). A source byte of 245 gives 120 in frame 1, 15 in frame 15, and 240 in frame
                // 0, whose factor is 24.
                int b = (int)((255 - (this.smokeImages[0].pixels[j] & 0xFF)) * (16.0 / ((i + 1.0) / 1.5)));
                this.smokeImages[i].pixels[j] = b << 24 | 0xFFFFFF;
            } while (++j < 1024);
        } while (++i < 16);
        // Frame 0 is rewritten last because frames 1..15 read its original pixels.
        int j = 0;
        do {
            int b = (int)((255 - (this.smokeImages[0].pixels[j] & 0xFF)) * 24.0);
            this.smokeImages[0].pixels[j] = b << 24 | 0xFFFFFF;
        } while (++j < 1024);
        ++this.loadedB;
    }

    /**
     * startTimeMs and lapStartMs share one clock reading, and paint's timer counts from
     * lapStartMs. Both cars and opponents are started because the level 1 AI karts sit only in
     * opponents.
     */
    void startRace() {
        this.raceStarted = true;
        this.startTimeMs = System.currentTimeMillis();
        this.lapStartMs = this.startTimeMs;
        for (int i = 0; i < this.cars.size(); ++i) {
            ((Kart)this.cars.elementAt(i)).startRace();
        }
        int i = 0;
        while (i < this.opponents.size()) {
            ((Kart)this.opponents.elementAt(i)).startRace();
            ++i;
        }
    }

    boolean submitScore() {
        // Query pairs: Pn is the URL-encoded name from the menu text field and Pt the player
        // number, followed by H<level>_<player>=<time> for every placing and
        // L<level>_<player>=<time> for every best lap in each round. Example:
        // "Pn=abc&Pt=0&H2_3=61230".
        String pairs = String.valueOf(new StringBuffer().append("Pn=").append(URLEncoder.encode(this.engine.menu.textRenderer.getText())).append("&Pt=").append(this.playerIndex));
        for (int i = 0; i < this.roundResults.size(); ++i) {
            RoundResult r = (RoundResult)this.roundResults.elementAt(i);
            if (r.placings != null) {
                for (int j = 0; j < r.placings.length; ++j) {
                    pairs = String.valueOf(new StringBuffer().append(pairs).append("&H").append(r.level).append("_").append(r.placings[j].player).append("=").append(r.placings[j].time));
                }
            }
            if (r.bestLaps == null) continue;
            for (int j = 0; j < r.bestLaps.length; ++j) {
                pairs = String.valueOf(new StringBuffer().append(pairs).append("&L").append(r.level).append("_").append(r.bestLaps[j].player).append("=").append(r.bestLaps[j].time));
            }
        }
        // When hudPanel.locked is false, the string is only printed and false is returned.
        if (!this.hudPanel.locked) {
            System.out.println(pairs);
            return false;
        }
        boolean hiscore = false;
        try {
            // The request goes to a page relative to the document base. Every response line is
            // printed, and the result is true if any line equals "hiscore" ignoring case; a
            // failure is printed and the flag is returned as it stood.
            URL u = new URL(this.engine.getDocumentBase(), String.valueOf(new StringBuffer().append("addhiscore.asp?").append(pairs)));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(u.openStream()));
            do {
                String l;
                if ((l = bufferedReader.readLine()) != null) {
                    System.out.println(l);
                    if (!l.equalsIgnoreCase("hiscore")) continue;
                    hiscore = true;
                    continue;
                }
                break;
            } while (true);
            bufferedReader.close();
            return hiscore;
        }
        catch (Exception e) {
            System.out.println(e);
        }
        return hiscore;
    }

    // Formats milliseconds as mm:ss:hh.
    String formatTime(long millis) {
        // Example: 83456 ms gives 8345 centiseconds, 83 seconds and 1 minute, so "01:23:45".
        // Minutes wrap at 60, so 3,600,000 ms prints "00:00:00".
        int centis = (int)(millis / 10L);
        int totalSeconds = (int)(millis / 1000L);
        int totalMinutes = totalSeconds / 60;
        int hundredths = centis % 100;
        int seconds = totalSeconds % 60;
        int minute = totalMinutes % 60;
        String timeString = String.valueOf(new StringBuffer().append("").append(minute / 10));
        timeString = String.valueOf(new StringBuffer().append(timeString).append(minute % 10));
        timeString = String.valueOf(new StringBuffer().append(timeString).append(':'));
        timeString = String.valueOf(new StringBuffer().append(timeString).append(seconds / 10));
        timeString = String.valueOf(new StringBuffer().append(timeString).append(seconds % 10));
        timeString = String.valueOf(new StringBuffer().append(timeString).append(':'));
        timeString = String.valueOf(new StringBuffer().append(timeString).append(hundredths / 10));
        timeString = String.valueOf(new StringBuffer().append(timeString).append(hundredths % 10));
        return timeString;
    }

    /**
     * Skipped entirely while engine.drawScoreboard is set. The first call after firstFrame only
     * records a start time. Later calls append the frame's duration, dropping the oldest once
     * eight are stored, and average them with long division, so 16, 17 and 17 ms give 16.0.
     */
    void updateFrameTiming() {
        if (!this.engine.drawScoreboard) {
            if (this.firstFrame) {
                this.lastFrameStart = System.currentTimeMillis();
                this.firstFrame = false;
                this.avgFrameMs = 0.0;
                this.sampleCount = 0;
                return;
            }
            long time = System.currentTimeMillis();
            if (this.sampleCount != this.frameTimes.length) {
                ++this.sampleCount;
            } else {
                System.arraycopy(this.frameTimes, 1, this.frameTimes, 0, this.frameTimes.length - 1);
            }
            this.frameTimes[this.sampleCount - 1] = time - this.lastFrameStart;
            this.lastFrameStart = time;
            long delta = 0L;
            for (int i = 0; i < this.sampleCount; ++i) {
                delta += this.frameTimes[i];
            }
            this.avgFrameMs = delta / this.sampleCount;
        }
    }

    /**
     * The restart check comes first because it nulls triggerManager. The timer shows milliseconds
     * since lapStartMs, or 0 before the start. While paused the frame is still drawn but the
     * camera does not move. Any Throwable is printed, and the method returns normally.
     */
    void paint(Graphics g) {
        if (this.handlePendingRestart()) {
            return;
        }
        try {
            if (!this.paused) {
                if (this.raceStarted) {
                    long e = System.currentTimeMillis() - this.lapStartMs;
                    if (e < 0L) {
                        e = 0L;
                    }
                    this.engine.drawTimer(g, (int)e);
                } else {
                    this.engine.showTimer = true;
                    this.engine.drawTimer(g, 0);
                }
                this.engine.drawFuelGauge(g, this.frameSteps);
            }
            if (this.pendingLayers != this.layerMask) {
                this.layerMask = this.pendingLayers;
                this.renderer.reset();
            }
            // Region loading must come before drawing, and releaseLayerRegions must come after it.
            this.loadLayerRegions();
            this.renderer.animateTiles();
            this.drawLayers();
            this.drawDebugOverlay();
            this.drawResultsTable();
            this.drawBackground(g);
            this.drawOverlay(g);
            this.drawButtonPanel(g);
            this.drawShadow(g);
            this.releaseLayerRegions();
            ++this.frameCounter;
            if (this.frameCounter % 25 == 0) {
                long time = System.currentTimeMillis();
                // 2500000 divided by the elapsed ms over 25 frames is frames per second times 100;
                // 1000 ms gives 2500, shown as 25.0.
                long fps = 2500000L / (time - this.lastFpsTime);
                if (this.debugMode) {
                    String st = String.valueOf(new StringBuffer().append("NOFE:").append(this.renderer.getFreeCount()).append(",FPS :").append(fps / 100.0).append(",DT :").append(this.avgFrameMs));
                    st = String.valueOf(new StringBuffer().append(st).append(", NT : ").append(this.nowMillis()));
                    st = String.valueOf(new StringBuffer().append(st).append("               "));
                    this.engine.getAppletContext().showStatus(st);
                }
                this.lastFpsTime = time;
            }
            if (this.paused) {
                return;
            }
            this.updateCamera();
            this.afterFrame();
        }
        catch (Throwable e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * While timeLimit is non-zero, the first call aims at the player's position less (160, 112)
     * and later calls keep aiming there with the lead zeroed. The count falls by one per call and,
     * on reaching zero, re-arms the capture.
     */
    void updateCamera() {
        if (this.timeLimit != 0) {
            if (this.timeLimitReset) {
                for (int i = 0; i < this.cars.size(); ++i) {
                    Kart ov = (Kart)this.cars.elementAt(i);
                    if (!(ov instanceof EffectSprite)) continue;
                    this.focusX = ov.x - 160.0;
                    this.focusY = ov.y - 112.0;
                    break;
                }
                this.timeLimitReset = false;
            }
            this.leadXSpring.setTarget(0.0);
            this.leadYSpring.setTarget(0.0);
            this.cameraXSpring.setTarget(this.focusX + this.leadXSpring.getValue());
            this.cameraYSpring.setTarget(this.focusY + this.leadYSpring.getValue());
            --this.timeLimit;
            if (this.timeLimit == 0) {
                this.timeLimitReset = true;
            }
        }
        // Lead springs step before the camera springs whose targets include them.
        this.leadXSpring.step();
        this.leadYSpring.step();
        this.cameraXSpring.step();
        this.cameraYSpring.step();
        // In debug mode the springs still step, but the camera keeps the value set by the arrow
        // keys in prepareFrame. Shake adds a random offset within plus or minus half of
        // shakeAmount.
        if (!this.debugMode) {
            this.cameraX = this.cameraXSpring.getValue();
            this.cameraY = this.cameraYSpring.getValue();
            if (this.shakeAmount > 0.0) {
                this.cameraX += (Math.random() - 0.5) * this.shakeAmount;
                this.cameraY += (Math.random() - 0.5) * this.shakeAmount;
                this.shakeAmount -= this.dragFactor * (this.avgFrameMs / 10.0);
            }
            if (this.kickAmount > 0.0) {
                this.cameraY += this.kickAmount * this.kickDirection;
                this.kickDirection = - this.kickDirection;
                this.kickAmount -= this.dragFactor * (this.avgFrameMs / 10.0);
            }
        }
        // Example: mapScale 0.5 and cameraX 300 give screenX 150 for that layer.
        for (int i = 0; i < this.mapScale.length; ++i) {
            this.screenX[i] = (int)(this.mapScale[i] * this.cameraX);
            this.screenY[i] = (int)(this.mapScale[i] * this.cameraY);
        }
    }

    /**
     * A renderedVersion of 0 makes drawOverlay re-render the HUD strip, and drawState makes
     * drawButtonPanel redraw once per buffer.
     */
    @Override
    public void onShow() {
        this.hudPanel.renderedVersion = 0;
        this.drawState = this.engine.getNumberOfBuffers();
    }

    /**
     * Shows the pressed frame; the button's action happens in buttonUp.
     */
    @Override
    public void buttonDown(int n) {
        this.buttonStates[n] = 1;
        this.drawState = this.engine.getNumberOfBuffers();
    }

    /**
     * Levels 2 to 4 go on only for a qualified player (level 1 qualifies everyone); otherwise,
     * like after level 5, the game goes to the credits. menu's heat page takes control and
     * loads the level from its "Videre" button.
     */
    void advanceLevel() {
        // Engine sounds stop before the level changes. For the menu state, level 2 picks
        // STATE_HEAT1, level 3 the next state and level 4 the one after. The scroller, timer,
        // shake and kick resets after the switch run in every case.
        for (int i = 0; i < this.cars.size(); ++i) {
            ((Kart)this.cars.elementAt(i)).stopEngineSound();
        }
        this.roundTicks = 0;
        this.keyFlags = 0;
        ++this.level;
        switch (this.level) {
            case 2: 
            case 3: 
            case 4: {
                if (this.playerQualified) {
                    this.engine.menu.changeState(RaceMenu.STATE_HEAT1 + this.level - 2);
                    this.engine.state = this.engine.menu;
                    break;
                }
                this.requestRestart();
                break;
            }
            case 5: {
                this.finalLevel = true;
                this.requestRestart();
            }
        }
        this.resetScrollers();
        this.resetTimer();
        this.shakeAmount = 0.0;
        this.kickAmount = 0.0;
        this.dragFactor = 0.1;
    }

    /**
     * Releases what loadLayerRegions loaded, using the same bit walk, so the two must stay paired
     * within one paint. The walk covers 16 bits but slotIds has 3 entries, so layerMask bits above
     * 2 must stay clear.
     */
    void releaseLayerRegions() {
        int lrem = this.layerMask;
        boolean first = true;
        int ri = 0;
        int i = 0;
        do {
            if ((lrem & 1) == 1) {
                if (first) {
                    this.renderer.unpinRegion(this.slotIds[i], ri);
                    first = false;
                } else {
                    this.renderer.unpinRegionLayers(this.slotIds[i], ri);
                }
                ++ri;
            }
            lrem >>= 1;
        } while (++i < 16);
    }

    /**
     * Puts (x, y) at offset (160, 112) in the view with no easing: every spring snaps to its
     * target before updateCamera applies the result.
     */
    void centerCamera(int x, int y) {
        this.cameraXSpring.setTarget(x - 160);
        this.cameraXSpring.snapToTarget();
        this.cameraYSpring.setTarget(y - 112);
        this.cameraYSpring.snapToTarget();
        this.leadXSpring.setTarget(0.0);
        this.leadXSpring.snapToTarget();
        this.leadYSpring.setTarget(0.0);
        this.leadYSpring.snapToTarget();
        this.updateCamera();
    }

    @Override
    public final boolean keyUp(Event event, int n) {
        if (this.hudPanel.cursorVisible) {
            return true;
        }
        if (event.controlDown()) {
            this.keyFlags |= 32;
        } else {
            this.keyFlags &= -33;
        }
        switch (n) {
            case 32: {
                this.keyFlags &= -17;
                break;
            }
            case Event.UP: {
                this.keyFlags &= -2;
                break;
            }
            case Event.DOWN: {
                this.keyFlags &= -3;
                break;
            }
            case Event.LEFT: {
                this.keyFlags &= -5;
                break;
            }
            case Event.RIGHT: {
                this.keyFlags &= -9;
            }
        }
        return true;
    }

    /**
     * Karts also go into updatables but, unlike entities from addEntity, not into collidables, so
     * the random thinning never removes them.
     */
    void addCar(Kart kart) {
        this.cars.addElement(kart);
        this.updatables.addElement(kart);
    }

    /**
     * Each redraw lowers drawState by one, so a count of 2 redraws on two frames. The panel image
     * is rebuilt from the menu's panel plus the three button frames and blitted at (450, 131). The
     * fourth button is drawn at the scoreboard's centre plus the menu's offset, and only when the
     * engine offers that option.
     */
    void drawButtonPanel(Graphics g) {
        if (this.engine.drawScoreboard || this.drawState != 0) {
            this.engine.drawScoreboard = false;
            --this.drawState;
            this.engine.menu.panel.draw(this.engine.menu.panelBuffer, RenderQueue.KINDS[RenderQueue.KIND_COPY], 0, 0, 0);
            this.buttonSprites[0][this.buttonStates[0]].draw(this.engine.menu.panelBuffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], -1, -13, 0);
            this.buttonSprites[1][this.buttonStates[1]].draw(this.engine.menu.panelBuffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], -1, -13, 0);
            this.buttonSprites[2][this.buttonStates[2]].draw(this.engine.menu.panelBuffer, RenderQueue.KINDS[RenderQueue.KIND_ALPHA], -1, -13, 0);
            this.engine.menu.panelBuffer.draw(g, 450, 131, this.engine);
            if (this.engine.isDirectXAvailable()) {
                Sprite tmp = this.engine.menu.buttons[3][this.buttonStates[3]];
                PixelBuffer bi = new PixelBuffer(tmp.width, tmp.height, tmp.pixels);
                bi.draw(g, (this.engine.scoreboardImage.getWidth(this.engine) >> 1) + this.engine.menu.fullKnapOffset.x, (this.engine.scoreboardImage.getHeight(this.engine) >> 1) + this.engine.menu.fullKnapOffset.y, null);
            }
        }
    }

    /**
     * Draws each enabled layer back to front. Before each later layer, the key range from the
     * previous enabled layer's index to this one is drawn. After the loop, a final range runs to
     * the last drawKeys entry.
     */
    void drawLayers() {
        // Example with layerMask 6: layer 1 is drawn as the base, drawRange(drawKeys[1],
        // drawKeys[2]) runs before layer 2, and the closing range runs from drawKeys[2] to
        // drawKeys[2]. drawKeys has three entries, so mask bits above 2 must stay clear here too.
        int lrem = this.layerMask;
        boolean first = true;
        int ri = 0;
        int rim = 0;
        int i = 0;
        do {
            if ((lrem & 1) == 1) {
                if (first) {
                    this.drawBaseLayer(i, ri);
                    first = false;
                } else {
                    RenderQueue.drawRange(this.backBuffer, this.drawKeys[rim], this.drawKeys[i]);
                    this.drawUpperLayer(i, ri);
                }
                rim = i;
                ++ri;
            }
            lrem >>= 1;
        } while (++i < 16);
        RenderQueue.drawRange(this.backBuffer, this.drawKeys[rim], this.drawKeys[this.drawKeys.length - 1]);
    }

    /**
     * prepareFrame calls this with 100000 once the player finishes and on every frame after the
     * race ends, so the camera stays on the captured focus through the results.
     */
    void setTimeLimit(int t) {
        this.timeLimit = t;
    }

    /**
     * Clears the countdown and re-arms focus capture for the next setTimeLimit.
     */
    void resetTimer() {
        this.timeLimit = 0;
        this.timeLimitReset = true;
    }

    @Override
    public boolean mouseDown(Event event, int x, int y) {
        if (this.debugMode) {
        }
        return true;
    }

    /**
     * Stores the current best-lap ranking and finish order under this level.
     */
    void recordRound() {
        this.roundResults.addElement(new RoundResult(this.level, this.ranking, this.placingRanking));
    }

    /**
     * Sums each player's placing times over every stored round and appends them as a round with no
     * best laps; elc is indexed by player. Example: 60000 and 62000 for player 2 give 122000. Each
     * stored placings array must have at least cars.size() entries.
     */
    void computeTotals() {
        RankEntry[] elc = new RankEntry[this.cars.size()];
        for (int i = 0; i < this.cars.size(); ++i) {
            elc[i] = new RankEntry(i, 0L);
        }
        for (int i = 0; i < this.roundResults.size(); ++i) {
            RoundResult r = (RoundResult)this.roundResults.elementAt(i);
            if (r.placings == null) continue;
            for (int j = 0; j < this.cars.size(); ++j) {
                if (r.placings[j] == null) continue;
                elc[r.placings[j].player].time += r.placings[j].time;
            }
        }
        this.roundResults.addElement(new RoundResult(this.level, null, elc));
    }

    void debugLog(String s) {
        if (this.debugMode) {
            System.out.println(s);
        }
    }

    /**
     * Returns the player kart's finishPlace, which is Integer.MAX_VALUE while unfinished, or -1
     * when no kart has the player's team index.
     */
    public int getPlayerSlot() {
        for (int i = 0; i < this.cars.size(); ++i) {
            Kart p = (Kart)this.cars.elementAt(i);
            if (p.teamIndex != this.playerIndex) continue;
            return p.finishPlace;
        }
        return -1;
    }

    /**
     * True only when the player is in the first three placings of the first level-4 round; false
     * when there is no such round.
     */
    public boolean hasPlayerFinished() {
        if (this.roundResults == null) {
            return false;
        }
        for (int i = 0; i < this.roundResults.size(); ++i) {
            RoundResult r = (RoundResult)this.roundResults.elementAt(i);
            if (r.level != 4) continue;
            int j = 0;
            do {
                if (r.placings[j].player == this.playerIndex) {
                    return true;
                }
            } while (++j < 3);
            break;
        }
        return false;
    }

    void drawBackground(Graphics g) {
        this.backBuffer.draw(g, 110, 13, this.engine);
    }

    // Composites the leading karts' portraits into the mask area of the scoreboard.
    void drawShadow(Graphics g) {
        // The mask is placed at the scoreboard centre shifted by the frame's offset.
        Sprite source = this.maskSprite.getFrameImage(0, 0);
        Point ps = this.maskSprite.getFrameOffset(0, 0, 0);
        int boardWidth = this.engine.scoreboardImage.getWidth(this.engine);
        int boardHeight = this.engine.scoreboardImage.getHeight(this.engine);
        ps.x += boardWidth >> 1;
        ps.y += boardHeight >> 1;
        if (this.shadowImage == null) {
            this.shadowImage = new PixelBuffer(source.width, source.height);
            this.grabbedPixels = new int[source.width * source.height];
            PixelGrabber pg = new PixelGrabber(this.engine.scoreboardImage, ps.x, ps.y, source.width, source.height, this.grabbedPixels, 0, source.width);
            try {
                pg.grabPixels();
            }
            catch (Exception e) {
                System.out.println(e);
            }
        }
        // placeOrder stays null until updatePositions first runs.
        if (this.placeOrder == null) {
            return;
        }
        Kart ov = (Kart)this.cars.elementAt(this.placeOrder[0]);
        Sprite a = ov.bodySprite.getFrameImage(ov.bodyFrame, 27);
        try {
            // Rows 0..33 take the leader's frame, 34..66 second place and 67 onward third place.
            // ai starts 16 pixels into each frame and skips a.width - source.width after each row,
            // and it goes far negative when a place is missing, giving black pixels. Mask alpha 0
            // keeps the grabbed scoreboard pixel and 255 the kart pixel; in between, each channel
            // is bg + ((fg - bg) * alpha >> 8), so alpha 128, fg 200 and bg 100 give 150.
            int ai = 16;
            int j = 0;
            for (int ii = 0; ii < source.height * source.width; ii += source.width) {
                if (j == 34) {
                    if (this.placeOrder.length < 2) {
                        ai = -100000;
                    } else {
                        Kart next = (Kart)this.cars.elementAt(this.placeOrder[1]);
                        a = next.bodySprite.getFrameImage(next.bodyFrame, 27);
                        ai = 16;
                    }
                }
                if (j == 67) {
                    if (this.placeOrder.length < 3) {
                        ai = -100000;
                    } else {
                        Kart next = (Kart)this.cars.elementAt(this.placeOrder[2]);
                        a = next.bodySprite.getFrameImage(next.bodyFrame, 27);
                        ai = 16;
                    }
                }
                for (int i = ii; i < ii + source.width; ++i) {
                    int alpha = source.pixels[i] >> 24 & 0xFF;
                    int out;
                    if (alpha == 0) {
                        out = this.grabbedPixels[i];
                    } else if (alpha == 255) {
                        out = ai < 0 ? 0 : a.pixels[ai];
                    } else {
                        int fg = ai < 0 ? 0 : a.pixels[ai];
                        int fgR = fg >> 16 & 0xFF;
                        int fgG = fg >> 8 & 0xFF;
                        int fgB = fg & 0xFF;
                        int bg = this.grabbedPixels[i];
                        int bgR = bg >> 16 & 0xFF;
                        int bgG = bg >> 8 & 0xFF;
                        int bgB = bg & 0xFF;
                        out = ((fgR - bgR) * alpha >> 8) + bgR << 16 | ((fgG - bgG) * alpha >> 8) + bgG << 8 | ((fgB - bgB) * alpha >> 8) + bgB;
                    }
                    this.shadowImage.drawPixels[i] = out;
                    ++ai;
                }
                ai += a.width - source.width;
                ++j;
            }
        }
        catch (Exception e) {
            System.out.println(e);
        }
        this.shadowImage.draw(g, ps.x, ps.y, this.engine);
    }

    /**
     * Per frame the order is: restart check, positions, finish detection, level changes, timing,
     * simulation steps, then drawing each entity into the cleared render queues.
     */
    void prepareFrame() {
        if (this.handlePendingRestart()) {
            return;
        }
        try {
            this.updatePositions();
            if (!this.raceFinished) {
                switch (this.level) {
                    case 1: {
                        // Level 1 is checked only once loadedA > 1, that is, after the level 2 map
                        // has loaded. It ends when the player (cars[0]) and every opponent have
                        // covered levelLaps[0] laps of raceDistance.
                        if (this.loadedA > 1) {
                            EffectSprite player = (EffectSprite)this.cars.elementAt(0);
                            if (player.raceDistance / this.lapLength < GameConstants.levelLaps[0]) break;
                            this.engine.showTimer = false;
                            int i = 0;
                            while (true) {
                                if (i >= this.opponents.size()) {
                                    this.resetScrollers();
                                    this.raceFinished = true;
                                    // On level 1 the player always takes finish place 0.
                                    player.brakePending = true;
                                    player.finishPlace = 0;
                                    break;
                                }
                                if (((Kart)this.opponents.elementAt(i)).raceDistance / this.lapLength < GameConstants.levelLaps[0]) break;
                                ++i;
                            }
                        }
                        break;
                    }
                    // On later levels the race ends once at least one kart has finished and every
                    // other is stuck, or 10 s after the player finished; for example, 5 karts with
                    // 2 finished and 3 stuck end it. The player finishing also hides the timer and
                    // freezes the camera.
                    default: {
                        int finished = 0;
                        int stuck = 0;
                        for (int i = 0; i < this.cars.size(); ++i) {
                            Kart ksprite = (Kart)this.cars.elementAt(i);
                            if (ksprite.finishPlace == Integer.MAX_VALUE && ksprite.stuck) {
                                ++stuck;
                            }
                            if (ksprite.finishPlace == Integer.MAX_VALUE) continue;
                            ++finished;
                            if (ksprite instanceof EffectSprite) {
                                if (!this.timerRunning) {
                                    this.timerRunning = true;
                                    this.timerStartMs = System.currentTimeMillis();
                                }
                                this.engine.showTimer = false;
                                this.setTimeLimit(100000);
                            }
                        }
                        if (finished != 0 && finished + stuck == this.cars.size() || this.timerRunning && System.currentTimeMillis() - this.timerStartMs > 10000L) {
                            System.out.println("her");
                            this.resetScrollers();
                            this.raceFinished = true;
                        }
                    }
                }
            }
            if (this.raceFinished) {
                this.setTimeLimit(100000);
            }
            // levelDone and previousLevelRequested each end the frame before any simulation.
            if (this.levelDone) {
                this.levelDone = false;
                this.advanceLevel();
                return;
            }
            // Lowering level before advanceLevel raises it means the same level is entered again,
            // with qualification forced so that levels 2..4 go to the menu.
            if (this.previousLevelRequested) {
                this.previousLevelRequested = false;
                --this.level;
                this.playerQualified = true;
                this.advanceLevel();
                return;
            }
            this.updateFrameTiming();
            RenderQueue.clearQueues();
            // Whole simulation steps for this frame, clamped to 0..255. slowMotion forces exactly
            // one step, whatever the elapsed time.
            this.frameSteps = this.frameTimer.takeWholeUnits(this.avgFrameMs, 10);
            if (this.frameSteps < 0) {
                this.frameSteps = 0;
            }
            if (this.frameSteps > 255) {
                this.frameSteps = 255;
            }
            if (this.slowMotion) {
                this.frameSteps = 1;
            }
            if (!this.paused) {
                this.simulateFrames(this.frameSteps);
                for (int s = 0; s < this.frameSteps; ++s) {
                    this.triggerManager.refreshActiveTriggers(this.screenX[this.focusIndex], this.screenY[this.focusIndex]);
                    this.updateExtras();
                    if (this.smokeEnabled) {
                        this.particles.update();
                    }
                    this.particleSystem.updateSparks();
                    // Level 1 AI karts in opponents are stepped here but, being outside
                    // updatables, take part in no collideWith call and are not drawn by the loop
                    // below.
                    for (int i = 0; i < this.opponents.size(); ++i) {
                        ((Kart)this.opponents.elementAt(i)).onBeforeMove();
                    }
                    // Each pair collides once, i with every later j, so 4 entities give 6 calls.
                    // The player's heading sets the lead springs, up to 128 px horizontally and 64
                    // px vertically, before the camera targets add them.
                    for (int i = 0; i < this.updatables.size(); ++i) {
                        Vehicle e = (Vehicle)this.updatables.elementAt(i);
                        if (e instanceof EffectSprite) {
                            double[] vector = ((EffectSprite)e).headingVector();
                            this.leadXSpring.setTarget(vector[0] * 128.0);
                            this.leadYSpring.setTarget(vector[1] * 64.0);
                            this.cameraXSpring.setTarget(this.leadXSpring.getValue() + e.x - 160.0);
                            this.cameraYSpring.setTarget(this.leadYSpring.getValue() + e.y - 112.0);
                        }
                        e.onBeforeMove();
                        for (int j = i + 1; j < this.updatables.size(); ++j) {
                            e.collideWith((Vehicle)this.updatables.elementAt(j));
                        }
                    }
                    this.updateCamera();
                }
                // Stuck timers and key forwarding run once per frame with the step count, not once
                // per step. In debug mode the arrows pan the camera 4 px per frame, or 64 with
                // shift, clamped to the focus frame minus a 320x224 view.
                if (!this.debugMode) {
                    for (int i = 0; i < this.cars.size(); ++i) {
                        Kart p = (Kart)this.cars.elementAt(i);
                        p.updateStuckTimer(this.frameSteps);
                        if (!(p instanceof EffectSprite)) continue;
                        ((EffectSprite)p).keyFlags = this.keyFlags;
                    }
                } else {
                    int step = this.shiftHeld ? 64 : 4;
                    if ((this.keyFlags & 1) != 0) {
                        this.cameraY -= step;
                        if (this.cameraY < 0.0) {
                            this.cameraY = 0.0;
                        }
                    }
                    if ((this.keyFlags & 2) != 0) {
                        this.cameraY += step;
                        if (this.cameraY * this.mapScale[this.focusIndex] > (this.mapLoader.frameHeights[this.focusIndex] << 7) - 224.0) {
                            this.cameraY = ((this.mapLoader.frameHeights[this.focusIndex] << 7) - 224.0) / this.mapScale[this.focusIndex];
                        }
                    }
                    if ((this.keyFlags & 4) != 0) {
                        this.cameraX -= step;
                        if (this.cameraX < 0.0) {
                            this.cameraX = 0.0;
                        }
                    }
                    if ((this.keyFlags & 8) != 0) {
                        this.cameraX += step;
                        if (this.cameraX * this.mapScale[this.focusIndex] > (this.mapLoader.frameWidths[this.focusIndex] << 7) - 320.0) {
                            this.cameraX = ((this.mapLoader.frameWidths[this.focusIndex] << 7) - 320.0) / this.mapScale[this.focusIndex];
                        }
                    }
                }
            }
            this.triggerManager.drawTriggers();
            for (int i = 0; i < this.updatables.size(); ++i) {
                Vehicle e = (Vehicle)this.updatables.elementAt(i);
                if (e instanceof EffectSprite) {
                    // Example: a forward speed of 4 gives 50 on the meter; a reverse speed is
                    // clamped to 0.
                    double speedFraction = ((EffectSprite)e).forwardSpeed() * 100.0 / 8.0;
                    if (speedFraction < 0.0) {
                        speedFraction = 0.0;
                    }
                    this.engine.meter.setTarget(speedFraction);
                }
                e.draw();
            }
            if (this.smokeEnabled) {
                this.particles.draw();
            }
            this.particleSystem.drawSparks();
        }
        catch (Throwable e) {
            System.out.println(e);
            e.printStackTrace();
        }
        // Until loadedC reaches 5, after the four cart sprites in its batch and the level 2 map,
        // each frame sleeps 5 ms.
        if (this.loadedC != 5) {
            try {
                Thread.sleep(5L);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Pairs a player number with a time in ms; drawResultsTable reads Long.MAX_VALUE and
     * Long.MAX_VALUE - 1 as markers rather than times.
     */
    class RankEntry {
        int player;
        long time;

        RankEntry(int player, long time) {
            this.player = player;
            this.time = time;
        }
    }

    /**
     * One level's stored results: bestLaps comes from ranking and placings from placingRanking, or
     * from the totals array in computeTotals.
     */
    class RoundResult {
        int level;
        RankEntry[] bestLaps;
        RankEntry[] placings;

        RoundResult(int level, RankEntry[] bestLaps, RankEntry[] placings) {
            this.level = level;
            // Non-null arrays are cloned, so later reassignment of ranking or placingRanking
            // leaves them unchanged, though the RankEntry objects are shared.
            if (bestLaps != null) {
                this.bestLaps = bestLaps.clone();
            }
            if (placings != null) {
                this.placings = placings.clone();
            }
        }
    }
}
