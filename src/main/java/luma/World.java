/*
 * Runs one level of a launcher game: it loads object bounds and a level file, sets turrets and
 * walkers on a platform drifting left toward the launcher, and fires bullets typed by a five-slot
 * queue. Each update eases the power gauge, spawns pickups, applies blast damage, steps actors
 * with a capped delta, restacks units and moves the camera; render draws it scaled by 0.6 and
 * offset by the camera. Input methods move mode through slot choice (0), aim (1 and 2), flight
 * (3), a wait (4), a pan back (5) and end (6). tuning, playerType and the popups are static,
 * shared by every World.
 */
package luma;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Actor;

public final class World {
    /**
     * Tile indices per turret kind 0 to 7. For kinds 0, 1, 2 and 7, render takes column 0 at 90%
     * health or more, column 1 from 30% to under 90%, and column 2 below 30%; kinds 3 to 6 always
     * use column 0.
     */
    private static int[][] unitFrames = {
        {24, 55, 56},
        {46, 57, 58},
        {67, 68, 69},
        {10, 10, 10},
        {16, 16, 16},
        {32, 32, 32},
        {33, 33, 33},
        {64, 65, 66},
    };

    /**
     * Starting health per level object kind. Turrets (kinds 0 to 7) take the value as it is;
     * walkers (8 and up) have it multiplied by tuning[16], so kind 15 starts with 16 * 10 = 160.
     */
    private static int[] baseHealth = {
        38, 45, 100, 5, 60, 40, 30, 90, 5, 1, 4, 2, 3, 8, 12, 16,
    };

    /**
     * Indices into tuning, not values: tuning[1] = 150 is the power cap, tuning[10] = 10 the
     * per-update camera step in mode 5, and tuning[14] = 35 and tuning[15] = 30 the platform's
     * width and height.
     */
    static final int TUNING_MAX_POWER = 1;
    static final int TUNING_CAMERA_TRANSITION = 10;
    static final int TUNING_ACTOR_WIDTH = 14;
    static final int TUNING_ACTOR_HEIGHT = 15;

    /**
     * Read by position throughout the class. Among the uses here: [0] the wait after a shot, [2]
     * the slot cooldown step, [3] the touch radius, [5] drag distance to power, [7] the ground
     * band as a fraction of screen height, [11] the pan speed cap, [12] and [13] parallax factors,
     * [16] one health unit, [20] and [21] blast radius squared and peak damage, [22] the camera
     * step, [33] to [37] pickup weights and [38] to [55] shotPower per type.
     */
    static final float[] tuning = {30.0F, 150.0F, 8.0F, 100.0F, 100.0F, 37.0F, 2.0F, 0.12F, 0.5F, 12.0F, 10.0F, 35.0F,
            0.42F, 0.08F, 150.0F, 30.0F, 10.0F, 5.0F, 500.0F, 3.0F, 10000.0F, 200.0F, 50.0F, -1.0F, 30.0F, 5.0F, 180.0F,
            30.0F, 7000.0F, 5.0F, 3000.0F, 100.0F, 5.0F, 50.0F, 30.0F, 1.0F, 20.0F, 5.0F, 100.0F, 100.0F, 100.0F,
            100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F, 100.0F,
            100.0F, 100.0F, 500.0F, 50.0F, 100.0F, 5.0F, 60.0F, 40.0F, 30.0F, 40.0F, 80.0F, 10.0F, 25.0F, 0.0F, 1.0F,
            0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F, 1.0F, 500.0F, 25.0F, 0.01F, 0.5F, 0.1F, 0.2F};

    /**
     * Pickup kinds run from 42 to 46; kind - 42 indexes pickupWeights and the weight arrays built
     * in update.
     */
    static final int PICKUP_KIND_COUNT = 5;

    static final int AIM_SLOT_COUNT = 5;
    /**
     * Descending fractions of tuning[1]. chooseSlotTypes stops at the first one power reaches and
     * fills 5 - i trooper slots, so power 100 of 150 fails 0.8 (120) and passes 0.6 (90), giving
     * four. A full count of five only comes from reaching the first threshold.
     */
    private static float[] powerThresholds = {
        0.8f, 0.6f, 0.4f, 0.2f, 0.1f,
    };

    /**
     * Types cycled through the trooper slots, offset by shotCount so each shot shifts the lineup
     * by one.
     */
    private static int[] trooperTypes = {
        27, 25, 26, 28,
    };
    /**
     * Type put into slot 4 when the top power threshold is met, chosen by shotCount % 3.
     */
    private static int[] bossTypes = {
        30, 29, 31,
    };
    /**
     * Per playerType, two values passed to the Projectile constructor; playerType must be 0, 1 or
     * 2.
     */
    private static int[][] playerOffsets = {
        {80, -80}, {90, 0}, {70, 10}
    };

    /**
     * Health levels for kind 14 walkers, 80 then 40 with tuning[16] = 10. Enemy.cooldown counts
     * how many have been passed and picks the matching entry in hitFrameSeqs.
     */
    private static int[] burstThresholds = {
        (int)tuning[16] << 3, (int)tuning[16] << 2
    };

    private static int[][] hitFrameSeqs = {
        {7}, {8}
    };

    /**
     * Health levels for kind 15: 120, 80 and 40 with tuning[16] = 10. The same three levels turn
     * on the spark overlays in render; cooldown indexes laserFrameSeqs.
     */
    private static int[] laserThresholds = {
        (int)tuning[16] * 12, (int)tuning[16] << 3,
        (int)tuning[16] << 2
    };

    private static int[][] laserFrameSeqs = {
        {3}, {4}, {5}
    };
    /**
     * Static, so the weights of the most recently constructed World apply to all.
     */
    private static int[] pickupWeights = new int[PICKUP_KIND_COUNT];
    /**
     * Actors that update steps each frame. removeActor, removePickup and removeBullet each take
     * their entry out of this list as well.
     */
    Vector objects;
    /**
     * Per kind 0 to 23: bounding width, height and a flag set to 1, filled by loadTypeBounds. Rows
     * for kinds absent from objectTypes.dat stay zero, so such units spawn with a zero-size box.
     */
    private int[][] typeBounds;
    /**
     * Leftmost edge over the platform and every stacked unit, rebuilt each update by
     * separateActors. update ends the game once it comes within 18 of player.x.
     */
    private int minX;
    /**
     * Time of the previous update, used for the frame delta.
     */
    private long lastTimeMillis;
    /**
     * Read only at the switch to mode 4: when still null, a fifth of max power is taken away.
     */
    Actor lastHit;
    Actor platform;
    /**
     * Static update count that gates animation: sprites step every 4th count, walker frames every
     * 5th, the pickup flicker uses 8 and the hint blink 20.
     */
    private static long frameCounter = 0;
    /**
     * Counts updates up to 50, then a pickup spawn is tried and the count restarts.
     */
    private int spawnTimer;
    /**
     * Bullets fired in this World; it rotates slot types and limits the level 0 hints to the first
     * three shots.
     */
    private int shotCount;
    /**
     * Camera offsets in screen pixels, already scaled by 0.6, subtracted from every drawn world
     * position.
     */
    int cameraX;
    private int cameraY;
    private int groundY;
    private int worldWidth;
    /**
     * The bullet the camera follows and that fireSelected can split in mode 3. A split replaces it
     * with one of the fragments; it is cleared when it dies.
     */
    Ball aimedBullet;
    private boolean aiming;
    /**
     * Camera limits; setBounds swaps each pair if given in reverse, and clampCamera enforces them.
     */
    int minCamX;
    int maxCamX;
    private int maxCamY;
    private int minCamY;
    /**
     * Negative offset, half the view width with tuning[8] = 0.5, added to the furthest x to get
     * the right camera limit, so at that limit the furthest object sits at mid-screen.
     */
    private int titleOffsetX;
    /**
     * Corners, passed through worldToScreen, of the touch rectangles that start a cannon drag
     * (aimOrigin and dragAnchorY) and a power drag (aimMin and aimMax).
     */
    private int aimOriginX;
    private int aimOriginY;
    private int dragAnchorY;
    private int aimMinX;
    private int aimMaxX;
    private int aimMinY;
    private int aimMaxY;
    Projectile player;
    /**
     * Rotation passed to paintRotated for both wheels; it falls by 0.4 times the platform speed
     * per update, so at speed -5 it rises by 2.
     */
    private float wheelAngle;
    /**
     * Power from 0 to tuning[1], changed by addPower. displayPower trails it by 3 per update for
     * the gauge, and powerHoldTimer delays that trailing for 25 updates after each change.
     */
    private int power;
    private int displayPower;
    private int powerHoldTimer;
    /**
     * Set once per World: gaveBonus when slot 4 first gets type 30, overloaded when power first
     * reaches the cap.
     */
    private boolean gaveBonus;
    private boolean overloaded;
    int score;
    /**
     * Score recorded on each return to mode 0, used to detect a 4000-point gain.
     */
    private int lastScoreBonus;
    Vector turrets;
    Vector walkers;
    private Vector bullets;
    Vector pickups;
    /**
     * Point lists handed over by removeBullet during a shot; launchBall empties it when the next
     * shot starts.
     */
    private Vector trails;
    private Vector trailSnapshots;
    /**
     * Units ordered by bottom edge, lowest on screen first; see insertSorted.
     */
    private Vector sortedActors;
    /**
     * Zero-size actors where kind 3 turrets died in the previous update. damageActor hurts units
     * near them, so one such death can set off another.
     */
    Vector blastZones;
    /**
     * Explosion Counters. Steps 0 and 1 select tiles 38 and 7, and count is the drawn frame.
     */
    Vector effects;
    private int[] queuedUnits;
    /**
     * Pickup kind per slot type, indexed by type - 24, or -1 for none.
     */
    private static int[] pickupForType;
    static final int GS_PLAYING          = 0;
    static final int GS_ROUND_WON        = 1;
    static final int GS_GAME_OVER        = 2;
    int gameState;
    /**
     * Turn phase; see setMode and fireSelected.
     */
    int mode;
    /**
     * Updates left in mode 4 before the pan back (mode 5) starts.
     */
    private int modeTimer;
    /**
     * Milestone trigger: when it reaches tuning[19] = 3, update calls onMilestone and resets it.
     */
    int comboCount;
    /**
     * Updates left in the milestone flash; render draws the flash image while it is positive.
     */
    int flashTimer;
    /**
     * Updates before the end-of-round dialog logic runs, 40 after entering a win or loss.
     */
    private int stateTimer;
    /**
     * Counts down from 5 after holdCamera; at 1 a small pan velocity is dropped.
     */
    int holdTimer;
    private int selectedSlot;
    private int slotSpacing;
    private int slotGap;
    /**
     * Counts toward 0 by tuning[2] each update after a slot change or pick, and slot input waits
     * until it is 0. Starting at 33 it takes five updates: 25, 17, 9, 1, 0. Its sign only records
     * the direction.
     */
    private int slotCooldown;
    private int slotsBaseY;
    /**
     * Pan velocity at the moment of a touch; touches are refused while it is beyond 2 either way.
     */
    private float savedVelocity;
    /**
     * Horizontal pan speed applied by scroll each update. update does not decay it; it is zeroed
     * at the camera limits, at cameraAnchor, by nudge and by holdCamera.
     */
    private float camVelocity;
    /**
     * Set when the camera starts panning right toward cameraAnchor after a pick; only then does
     * scroll stop a rightward pan at the anchor.
     */
    private static boolean recentering = false;
    public static boolean touching = false;
    public static boolean bonusRound = false;
    private LumaCanvas canvas;
    /**
     * True until the first update finishes: render paints black, and setMode skips its side
     * effects.
     */
    private boolean entering;
    /**
     * Must be set before a World is built; it indexes playerOffsets and the per-type pairs in
     * tuning.
     */
    public static int playerType;
    /**
     * Shift of the touch pivot once the pull goes beyond tuning[3] - 30, set by updateAimOffset.
     */
    private static int aimOffsetX;
    private static int aimOffsetY;
    /**
     * Static input flags, cleared together by resetDragFlags. While a drag flag is set, panning,
     * touch presses and launches are refused.
     */
    private static boolean dragCannon = false;
    private static boolean dragPower = false;
    private static boolean aimReady = false;
    private static int bgColor;
    private static int aimColorA;
    private static int aimColorB;
    /**
     * Screen x the camera returns to between shots, leaving the launcher two thirds of the view
     * from the left edge; set by setViewport.
     */
    private static int cameraAnchor;

    /**
     * Ring of five floating texts shared by all Worlds; showDamagePopup reuses the next slot.
     */
    private static FloatingText[] popups = new FloatingText[5];
    private static int popupIndex = 0;
    /**
     * x of the slot panel, sliding by 6 per update between -48 (hidden) and 24 in mode 0; drawn at
     * panelY * 0.6.
     */
    private int panelY;
    
    /**
     * Per slot type, indexed by type - 24 for types 24 to 41: draw offsets x and y, then either an
     * effect kind for animated types or a tile index for static ones.
     */
    private static int[][] spriteOffsets = {
        {12, 12, 1},
        {11, 12, 2},
        {9, 13, 4},
        {12, 13, 3},
        {7, 10, 5},
        {8, 10, 17},
        {11, 12, 0},
        {9, 10, 21},
        {9, 13, 4},
        {4, 9, 45},
        {11, 12, 2},
        {12, 13, 3},
        {9, 12, 15},
        {7, 10, 5},
        {12, 15, 30},
        {11, 12, 0},
        {9, 10, 21},
        {8, 10, 17},
    };
    /**
     * The player must exist before the aim rectangles and the platform, which are placed from its
     * position.
     */
    public World(LumaCanvas canvas, String levelName, int startX, int startY, int bg, int aimA, int aimB) {
        lastTimeMillis = System.currentTimeMillis();
        lastHit = null;
        shotCount = 0;
        aiming = false;
        gaveBonus = false;
        overloaded = false;
        lastScoreBonus = 0;
        savedVelocity = 0;
        camVelocity = 0;
        entering = true;
        panelY = -48;
        this.canvas = canvas;
        // popups is static, so each new World replaces the floating texts of any earlier one with
        // texts tied to itself.
        for (int popIdx = 0; popIdx < 5; popIdx ++) {
            popups[popIdx] = new FloatingText(this);
        }

        bgColor = bg;
        aimColorA = aimA;
        aimColorB = aimB;
        // gameState is still 0 here, so setState changes nothing; setMode(4) only records the mode
        // because entering is true, and the first update then runs the intro wait and pan.
        setState(GS_PLAYING);
        setMode(4);
        // Ground line in screen y: height minus 12%, e.g. 320 - 38.4 gives 281.
        groundY = (int) (this.canvas.getHeight() - this.canvas.getHeight() * tuning[7]);
        worldWidth = 1700;
        int tileOffset = 0;
        int tileHeight = 0;
        Tile baseTile;
        // Both stay 0 when tile 41 is missing.
        if ((baseTile = this.canvas.tiles[41]) != null) {
            tileOffset = (int)(baseTile.getHeight() * 0.48F);
            tileHeight = baseTile.getHeight();
        }
        int tileGap = 0;
        Tile wallTile;
        if ((wallTile = this.canvas.tiles[43]) != null) {
        	tileGap = wallTile.getHeight() - 2;
        }
        // The launcher's settings come from tuning pairs selected by playerType * 2 and from tile
        // sizes scaled back by 0.6.
        player = new Projectile(playerType, tuning[28] + playerType * tuning[79], playerOffsets[playerType][0], playerOffsets[playerType][1], 233, 0 - (int)(tileGap / 0.6F), tuning[81], tuning[80], tileOffset, tuning[74 + (playerType << 1)] * tileHeight / 0.6F, tuning[73 + (playerType << 1)] * tileHeight / 0.6F, tuning[67 + (playerType << 1)] * 140.0F, tuning[68 + (playerType << 1)] * 140.0F, tuning[28] * 0.3F, this);
        worldWidth += 140;
        titleOffsetX = -(int)(this.canvas.getWidth() * tuning[8]);
        // All camera limits are still 0 at this point.
        clampCamera();
        aimOriginX = (int)(player.x * 0.6F);
        aimOriginY = -20;
        dragAnchorY = 100;
        aimMinX = (int)(player.x * 0.6F);
        aimMaxX = (int)((player.x + 50) * 0.6F);
        aimMinY = (int)(player.y * 0.6F);
        aimMaxY = (int) (this.canvas.getHeight() * tuning[7]);
        objects = new Vector();
        typeBounds = new int[24][3];
        turrets = new Vector();
        walkers = new Vector();
        pickups = new Vector();
        bullets = new Vector();
        trails = new Vector();
        trailSnapshots = new Vector();
        sortedActors = new Vector();
        blastZones = new Vector();
        effects = new Vector();
        slotSpacing = 4 * 8;
        slotGap = 1;
        if (slotGap == 0) {
        	slotGap = 1;
        }
        // The slot panel and ammo gauge hang from this base, 5 above the ground line.
        slotsBaseY = groundY - 5;
        queuedUnits = new int[AIM_SLOT_COUNT];
        // Only types 26, 29, 30 and 31 bring a pickup kind (42, 45, 46 and 43); the rest map to
        // -1.
        pickupForType = new int[8];
        pickupForType[0] = -1;
        pickupForType[1] = -1;
        pickupForType[2] = 42;
        pickupForType[3] = -1;
        pickupForType[4] = -1;
        pickupForType[5] = 45;
        pickupForType[6] = 46;
        pickupForType[7] = 43;
        // pickupWeights is static and rewritten by each World. It is indexed by pickup kind - 42.
        pickupWeights[0] = (int)tuning[33];
        pickupWeights[1] = (int)tuning[34];
        pickupWeights[2] = (int)tuning[35];
        pickupWeights[4] = (int)tuning[37];
        pickupWeights[3] = (int)tuning[36];
        // Power is 0 here, so every slot starts as type 24.
        chooseSlotTypes();
        // The platform starts 350 right of the launcher with its bottom at y 0, the ground line,
        // and drifts left at tuning[29] = 5.
        int platformX = player.x + (int)tuning[26];
        platform = new Actor(platformX + 170, 0 - (int)tuning[TUNING_ACTOR_HEIGHT] / 2,
            (int)tuning[TUNING_ACTOR_WIDTH], (int)tuning[TUNING_ACTOR_HEIGHT], 1000.0F, true);
        platform.velocityX = -tuning[29];
        platform.active = true;
        objects.addElement(platform);
        minX = platform.x - (platform.width >> 1);
        // typeBounds must be loaded, and the platform placed, before loadLevel. Spawn positions
        // and parents use both.
        loadTypeBounds();
        loadLevel(levelName);
    }
    /**
     * Reads objectTypes.dat as a count, then per type an id, a point count and that many x, y
     * floats, keeping only the bounding box size. A missing file or read error leaves the
     * remaining rows zero.
     */
    private void loadTypeBounds() {
    	int typeCount, typeId, pointCount, minY, minX, maxY, maxX, px, py;
        try {
            InputStream resourceAsStream;
            if ((resourceAsStream = getClass().getResourceAsStream("/objectTypes.dat")) != null) {
                DataInputStream stream;
                typeCount = LumaCanvas.readInt(stream = new DataInputStream(resourceAsStream));
                for (int t = 0; t < typeCount; t++) {
                    typeId = LumaCanvas.readInt(stream);
                    pointCount = LumaCanvas.readInt(stream);
                    minY = Integer.MAX_VALUE;
                    minX = Integer.MAX_VALUE;
                    maxY = Integer.MIN_VALUE;
                    maxX = Integer.MIN_VALUE;
                    for (int p = 0; p < pointCount; p++) {
                        px = (int)LumaCanvas.readFloat(stream);
                        py = (int)LumaCanvas.readFloat(stream);
                        if (px < minX) {
                            minX = px;
                        }
                        if (px > maxX) {
                            maxX = px;
                        }
                        if (py < minY) {
                            minY = py;
                        }
                        if (py > maxY) {
                            maxY = py;
                        }
                    }
                    System.out.println(new StringBuffer().append("type\t----->\t").append(typeId).toString());
                    // Per-kind height adjustments: kind 3 grows by 13 except on level index 4,
                    // kind 4 shrinks by 10.
                    if (typeId == 3) {
                        if (this.canvas.levelIndex != 4) {
                            minY -= 13;
                        }
                    } else if (typeId == 4) {
                        minY += 10;
                    }
                    // Ids outside 0 to 23 are read and skipped.
                    if (typeId >= 0 && typeId < this.typeBounds.length) {
                        this.typeBounds[typeId][0] = maxX - minX;
                        this.typeBounds[typeId][1] = maxY - minY;
                        this.typeBounds[typeId][2] = 1;
                    }
                }
                resourceAsStream.close();
            }
            return;
        } catch (IOException e1) {
            return;
        }
    }
    /**
     * Scans from the end and inserts after the last actor whose bottom is lower on screen, keeping
     * the order from lowest bottom to highest; a new actor goes before any with an equal bottom.
     * Example: bottoms 20 and 0, inserting -10 gives 20, 0, -10.
     */
    private void insertSorted(Actor moving) {
    	int index;
    	int movingBottom = moving.y + (moving.height >> 1);
    	for (index = this.sortedActors.size() - 1; index >= 0; index--) {
    		Actor other = (Actor)this.sortedActors.elementAt(index);
    		if (movingBottom < other.y + (other.height >> 1)) {
    			this.sortedActors.insertElementAt(moving, index + 1);
    			return;
    		}
    	}
    	this.sortedActors.insertElementAt(moving, 0);
    }
    /**
     * Walks sortedActors from lowest to highest so lower units settle first. Each is clamped
     * against the platform top as described below, then stacked on an earlier unit it overlaps. It
     * also widens minX to the leftmost unit edge.
     */
    private void separateActors() {
    	int count = this.sortedActors.size();
    	int platformTop = this.platform.y - (this.platform.height >> 1);
    	int platformLeft = this.platform.x - (this.platform.width >> 1);
    	int platformRight = this.platform.x + (this.platform.width >> 1);
    	for (int idx = 0; idx < count; idx++) {
    		Actor cur = (Actor)this.sortedActors.elementAt(idx);
    		Actor pushedBy = null;
    		int bestY = Integer.MAX_VALUE;
    		int halfW = cur.width >> 1;
    		int curLeft;
    		if ((curLeft = cur.x - halfW) < this.minX) {
    			this.minX = curLeft;
    		}
    		int curBottom;
    		// Only an actor reaching below the platform's top is moved here. One wholly right of
    		// the platform is detached, left active on its own and stopped. One wholly left of it is
    		// only dropped to rest on y = 0. Any other rests on top of the platform.
    		if ((curBottom = cur.y + (cur.height >> 1)) > platformTop) {
                if (curLeft > platformRight) {
                    cur.parent = null;
                    cur.active = true;
                    cur.velocityX = 0;
                    if (curBottom > 0) {
                        cur.posY = cur.y = -(cur.height >> 1);
                        cur.velocityY = 0;
                    }
                } else if (cur.x + halfW < platformLeft) {
                    if (curBottom > 0) {
                        cur.posY = cur.y = -(cur.height >> 1);
                        cur.velocityY = 0;
                    }
                } else {
                    cur.posY = cur.y = platformTop - (cur.height >> 1);
                    cur.velocityY = 0;
                }
            }
    		// Among earlier, lower units that overlap this one, the one with the highest top wins;
    		// this unit is set on it and takes its horizontal speed. Example: tops at -30 and -60
    		// both overlap, so it rests on -60.
    		for (int prevIdx = 0; prevIdx < idx; prevIdx++) {
                Actor prev = (Actor)this.sortedActors.elementAt(prevIdx);
                if (cur.overlaps(prev) && prev.y - (prev.height >> 1) < bestY) {
                    pushedBy = prev;
                    bestY = prev.y - (pushedBy.height >> 1);
                }
            }
    		if (pushedBy != null) {
                cur.posY = cur.y = bestY - (cur.height >> 1);
                cur.velocityY = 0;
                cur.velocityX = pushedBy.velocityX;
            }
    	}
    }
    /**
     * Records are an int kind and three floats (x, y, angle) until kind -1. x is relative to the
     * platform and y is raised by tuning[15]. Kinds 0 to 7 become turrets. Kinds from 8 become
     * walkers with hp baseHealth[kind] * tuning[16], so kind 9 gets 1 * 10 = 10. Other kinds are
     * read and dropped.
     */
    private void loadLevel(String levelName) {
        int unitSpeed, unitScore;
        {
            try {
                InputStream resourceAsStream;
                if ((resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(levelName).toString())) != null) {
                    DataInputStream stream;
                    for (int kind = LumaCanvas.readInt(stream = new DataInputStream(resourceAsStream)); kind != -1; kind = LumaCanvas.readInt(stream)) {
                        int spawnX = (int)(LumaCanvas.readFloat(stream) + this.platform.x);
                        int spawnY = (int)(LumaCanvas.readFloat(stream) - tuning[TUNING_ACTOR_HEIGHT]);
                        int spawnAngle = (int)LumaCanvas.readFloat(stream);
                        if (kind >= 0) {
                            unitSpeed = 200;
                            unitScore = 500;
                            if (kind < 8) {
                                Actor spawned = spawnActor(spawnX, spawnY, spawnAngle, kind, baseHealth[kind], unitSpeed, unitScore);
                                this.turrets.addElement(spawned);
                                insertSorted(spawned);
                            } else if (kind < 24) {
                                int hpScaled = baseHealth[kind] * (int)tuning[16];
                                // Walkers from kind 13 up get speed 800 and score 1000 instead of
                                // 200 and 500.
                                if (kind >= 13) {
                                	unitSpeed = 800;
                                	unitScore = 1000;
                                }
                                Actor spawned = spawnActor(spawnX, spawnY, spawnAngle, kind, hpScaled, unitSpeed, unitScore);
                                this.walkers.addElement(spawned);
                                insertSorted(spawned);
                            }
                        }
                    }
                    resourceAsStream.close();
                }
            } catch (IOException e1) {
            }
        }
        // All units are stacked once after loading so none start inside the platform or each
        // other.
        separateActors();
    }
    /**
     * Builds a unit riding the platform: parent set, anchored, same horizontal speed. At angles
     * strictly between 45 and 135 or 225 and 315 the box is passed swapped, bounds[1] across and
     * bounds[0] down, and rotated is set, which render paints at 90; at other angles, 45 included,
     * bounds[0] is the width. The unit joins objects; the caller adds it to turrets or walkers.
     */
    private Actor spawnActor(int x, int y, int angle, int kind, int baseHp, int unitSpeed, int unitScore) {
    	int[] bounds;
    	int w, h;
    	boolean flip;
    	Actor spawn;
    	{
    		bounds = this.typeBounds[kind];
    		if ((angle > 45 && angle < 135) || (angle > 225 && angle < 315)) {
    			w = bounds[0];
    			h = bounds[1];
    			flip = true;
    		} else {
    			h = bounds[0];
    			w = bounds[1];
    			flip = false;
    		}
    		spawn = new Actor(x, y, h, w, bounds[2], false);
    		spawn.velocityX = this.platform.velocityX;
    		spawn.parent = this.platform;
    		spawn.rotated = flip;
    		spawn.anchored = true;
    		spawn.setObject(new Enemy(baseHp, unitSpeed, unitScore, kind, 8));
    		this.objects.addElement(spawn);
    	}
    	return spawn;
    }
    /**
     * Applies the 0.6 world scale and the camera; y 0 maps to the ground line. Example with the
     * camera at 0 and groundY 281: (100, -50) maps to (60, 251).
     */
    private int[] worldToScreen(int x, int y) {
    	int[] out = new int[2];
    	out[0] = (int)(x * 0.6F) - this.cameraX;
    	out[1] = (int)(y * 0.6F) + this.groundY - this.cameraY;
    	return out;
    }
    private void drawTrails(Graphics g, Tile tile, Vector list, int ox, int oy) {
    	for (int idx = 0; idx < list.size(); idx++) {
    		drawTrail(g, tile, (Vector)list.elementAt(idx), ox, oy);
    	}
    }
    /**
     * The last point of each list is not drawn.
     */
    private static void drawTrail(Graphics g, Tile tile, Vector points, int ox, int oy) {
    	int[] pt;
    	for (int idx = 0; idx < points.size() - 1; idx++) {
    		pt = (int[])points.elementAt(idx);
    		tile.draw(g, (int)(pt[0] * 0.6F) + ox, (int)(pt[1] * 0.6F) + oy);
    	}
    }
    private static void drawHitbox(Graphics g, Actor actor, int ox, int oy) {
    	g.drawRect(ox + (int)((actor.x - (actor.width >> 1)) * 0.6F), oy + (int)((actor.y - (actor.height >> 1)) * 0.6F), (int)(actor.width * 0.6F), (int)(actor.height * 0.6F));
    }
    /**
     * Kind 42 uses tile 25, kind 43 tiles 26 to 28 by its slot, kinds 44 to 46 tiles 29 to 31;
     * unknown kinds get a cyan outline. Kind 46 switches its first draw flag every 4 frames.
     */
    private void drawPickups(Graphics g, int ox, int oy) {
    	int idx;
    	for (idx = 0; idx < this.pickups.size(); idx++) {
    		Actor pickupActor;
    		Object obj;
    		if ((pickupActor = (Actor)this.pickups.elementAt(idx)) != null && pickupActor.getObject() != null && (obj = pickupActor.getObject()) instanceof Pickup) {
    			Pickup pickup;
    			Tile icon;
	    		switch ((pickup = (Pickup)obj).kind) {
	    			case 42:
	    				icon = this.canvas.tiles[25];
	    				break;
	    			case 43:
	    				icon = this.canvas.tiles[26 + pickup.slot];
	    				break;
	    			case 44:
	    			case 45:
	    			case 46:
	    				icon = this.canvas.tiles[28 + pickup.kind - 43];
	    				break;
	    			default:
	    				icon = null;
	    				g.setColor(0xFF00FFFF);
	    				drawHitbox(g, pickupActor, ox, oy);
	    		}
	    		int iconX = (int)(pickupActor.x * 0.6F) + ox;
	    		int iconY = (int)(pickupActor.y * 0.6F) + oy;
	    		if (icon != null) {
	    			if (pickup.kind == 46 && frameCounter % 8 < 4) {
	    				icon.drawFrame(g, iconX - icon.getTileWidth() / 2, iconY - icon.getTileHeight() / 2, 0, true, false);
	    			} else {
	    				icon.drawFrame(g, iconX - icon.getTileWidth() / 2, iconY - icon.getTileHeight() / 2, 0, false, false);
	    			}
	    		}
			}
    	}
    }
    static int actorX(Actor actor) {
    	return actor.x;
    }
    static int actorY(Actor actor) {
    	return actor.y;
    }
    /**
     * Paints back to front: background layers, milestone flash, wall, platform and wheels,
     * turrets, walkers with health pips, floor, power bars, trails, launcher, aim band, bullets,
     * effects, pickups, slot panel, ammo gauge, popups, HUD text, pause box and first-level hints.
     * camLeft and camTop turn a world position already scaled by 0.6 into screen space.
     */
    final void render(Graphics graphics) {
    	Tile floorTile;
        if (this.entering) {
            graphics.setColor(0xFF000000);
            graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
            return;
        }
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        int camLeft = -this.cameraX;
        int camTop = this.groundY - this.cameraY;
        int camRight = this.canvas.getWidth();
        Tile farLayer = this.canvas.tiles[3];
        Tile cloudLayer = this.canvas.tiles[1];
        Tile fenceLayer = this.canvas.tiles[2];
        Tile skyLayer = this.canvas.tiles[51];
        // Backgrounds are skipped unless all four layers exist. Offsets wrap within one tile
        // width: the far layer moves with the camera, clouds at 0.42 and the fence at 0.08 of it.
        if (cloudLayer != null && farLayer != null && fenceLayer != null && skyLayer != null) {
            int repeats = this.canvas.getWidth() / farLayer.getTileWidth() + 2;
            int farOffset = camLeft % farLayer.getTileWidth();
            int cloudOffset = (int)(camLeft * tuning[12]) % cloudLayer.getTileWidth();
            int fenceOffset = (int)(camLeft * tuning[13]) % fenceLayer.getTileWidth();
            int horizonY = camTop;
            int cloudY = horizonY - cloudLayer.getTileHeight() + 2;
            int fenceY = horizonY - (fenceLayer.getTileHeight() << 1);
            for (int ri = -1; ri < repeats; ri++) {
                fenceLayer.drawFrame(graphics, ri * fenceLayer.getTileWidth() / 2 + (fenceOffset << 1), fenceY - 24, ri % 2 == 0 ? 0 : 1, false, false);
            }
            skyLayer.draw(graphics, camLeft - 69, horizonY - 22 - skyLayer.getHeight());
            for (int ri = -1; ri < repeats; ri++) {
                cloudLayer.draw(graphics, ri * cloudLayer.getTileWidth() + cloudOffset, cloudY);
            }
            for (int ri = -1; ri < repeats; ri++) {
                farLayer.draw(graphics, ri * farLayer.getTileWidth() + farOffset, horizonY);
            }
            int bottomY;
            // Any screen below the far layer is filled black.
            if ((bottomY = horizonY + farLayer.getTileHeight()) < this.canvas.getHeight()) {
                graphics.setColor(0xFF000000);
                graphics.fillRect(0, bottomY, this.canvas.getWidth(), this.canvas.getHeight() - bottomY + 1);
            }
        }
        // With more than 50 updates left (tuning[18] * 0.1) the flash image shows steadily; in the
        // last 50 it is hidden whenever flashTimer % 5 is 0 or 1, so it blinks.
        if (this.flashTimer > 0 && (this.flashTimer > tuning[18] * 0.1F || this.flashTimer % 5 != 0 && this.flashTimer % 5 != 1)) {
            Tile flashTile;
            if ((flashTile = this.canvas.tiles[20]) != null) {
                flashTile.draw(graphics, this.canvas.getWidth() / 2 - flashTile.getOffsetX(), this.canvas.getHeight() / 4);
            } else {
                graphics.setColor(0xFF22FF55);
                graphics.fillArc(this.canvas.getWidth() / 4, this.canvas.getHeight() / 7, this.canvas.getWidth() / 2, this.canvas.getHeight() / 3, 0, 360);
            }
        }
        Tile baseTile = this.canvas.tiles[41];
        Tile wallTile = this.canvas.tiles[43];
        Tile wallEndTile = this.canvas.tiles[44];
        int wallRepeat = 0;
        // Enough wall tiles to span from x 0 to the launcher, plus an end tile; wallRepeat also
        // places the power bars.
        if (wallTile != null && wallEndTile != null) {
        	int i;
            float spanX;
            if ((spanX = this.player.x * 0.6F) < 0) {
                spanX = -spanX;
            }
            wallRepeat = (int)(spanX / wallTile.getWidth()) + 1;
            for (i = 0; i < wallRepeat; i++) {
                wallTile.draw(graphics, i * wallTile.getWidth() + camLeft, 0 - wallTile.getHeight() + camTop);
            }
            wallEndTile.draw(graphics, wallRepeat * wallTile.getWidth() + camLeft, 0 - wallTile.getHeight() + camTop);
        }
        // The platform image is painted three times around platform.x, and the two wheels at its
        // edges turn by wheelAngle.
        RotationRenderer platformImage = (RotationRenderer)this.canvas.tiles[24];
        int platformX = this.platform.x;
        int platformY = this.platform.y;
        int halfW = (int)(tuning[TUNING_ACTOR_WIDTH] / 2.0F);
        int halfH = (int)(tuning[TUNING_ACTOR_HEIGHT] / 2.0F);
        int platformImgW = platformImage.getWidth();
        int platformImgH = platformImage.getHeight();
        platformImage.paintRotated(graphics, (int)(platformX * 0.6F) - platformImgW - 5 + camLeft, (int)((platformY - halfH) * 0.6F) + camTop - platformImgH / 2 + 5, 0);
        platformImage.paintRotated(graphics, (int)(platformX * 0.6F) + halfW - (platformImgW << 1) - 5 + camLeft, (int)((platformY - halfH) * 0.6F) + camTop - platformImgH / 2 + 5, 0);
        platformImage.drawRegion(graphics, (int)(platformX * 0.6F) - platformImgW / 2 + 5 + camLeft, (int)((platformY - halfH) * 0.6F) + camTop - platformImgH / 2 + 5, 3, 0, 39, platformImgH, false, false);
        RotationRenderer wheelImage = (RotationRenderer)this.canvas.tiles[4];
        wheelImage.paintRotated(graphics, (int)((platformX - halfW) * 0.6F) + camLeft, 0 - wheelImage.getHeight() + 3 + camTop, (int)this.wheelAngle);
        wheelImage.paintRotated(graphics, (int)((platformX + halfW) * 0.6F) - wheelImage.getWidth() + camLeft, 0 - wheelImage.getHeight() + 3 + camTop, (int)this.wheelAngle);
        graphics.setColor(0xFF00FFFF);
        for (int wi = 0; wi < this.turrets.size(); wi++) {
            Actor turretActor;
            Object turretObj;
            if ((turretActor = (Actor)this.turrets.elementAt(wi)) != null && turretActor.getObject() != null && (turretObj = turretActor.getObject()) instanceof Enemy) {
                Enemy unit;
                RotationRenderer turretImage;
	            switch ((unit = (Enemy)turretObj).kind) {
		            case 0:
		            case 1:
		            case 2:
		            case 7:
		            {
		            	int frameIdx;
		            	// Example: maxHp 100 and hp 25 is under 30, so column 2; hp 50 takes
		            	// column 1.
		            	if (unit.hp < unit.maxHp * 0.3) {
		            		frameIdx = unitFrames[unit.kind][2];
		            	} else if (unit.hp < unit.maxHp * 0.9) {
		            		frameIdx = unitFrames[unit.kind][1];
		            	} else {
		            		frameIdx = unitFrames[unit.kind][0];
		            	}
		            	turretImage = (RotationRenderer)this.canvas.tiles[frameIdx];
		            	break;
		            }
		            case 3:
		            case 4:
		            case 5:
		            case 6:
		            {
		            	int frameIdx = unitFrames[unit.kind][0];
		            	turretImage = (RotationRenderer)this.canvas.tiles[frameIdx];
		            	break;
		            }
		            default:
		            	turretImage = null;
		            	drawHitbox(graphics, turretActor, camLeft, camTop);
		            }
	            if (turretImage != null) {
		            int drawX = (int)(turretActor.x * 0.6F) + camLeft - turretImage.getOffsetX();
		            int drawY = (int)(turretActor.y * 0.6F) + camTop - turretImage.getOffsetY();
		            // Turrets wholly off the left or right screen edge are not painted.
		            if (drawX < camRight && drawX + turretImage.getWidth() > 0) {
		            	int paintRotation = turretActor.rotated ? 90 : 0;
		            	turretImage.paintRotated(graphics, drawX, drawY, paintRotation);
		            }
	            }
            }
        }
        Tile walkShadow = this.canvas.tiles[8];
		int cycleLen;
		int walkX;
		int walkY;
		int stepsTotal;
		int stepsLeft;
        graphics.setColor(0xFF00FF00);
        for (int wi = 0; wi < this.walkers.size(); wi++) {
            Actor walkActor;
            Object walkObj;
            if ((walkActor = (Actor)this.walkers.elementAt(wi)) != null && walkActor.getObject() != null && (walkObj = walkActor.getObject()) instanceof Enemy) {
            	int animIdx;
            	int dualFlag;
            	Sprite walkSprite;
            	Enemy unit = (Enemy)walkObj;
	            animIdx = 0;
	            dualFlag = 0;
		        // Kinds 13 to 15 set dualFlag and fall through, so kinds 8 to 15 use sprites 2 to
		        // 9. dualFlag limits their pip rows to 4.
		        switch (unit.kind) {
		            case 13:
		            case 14:
		            case 15:
		            	dualFlag = 1;
		            case 8:
		            case 9:
		            case 10:
		            case 11:
		            case 12:
		            	animIdx = 2 + (unit.kind - 8);
		            	walkSprite = this.canvas.sprites[animIdx];
		            	break;
		        default:
		            walkSprite = null;
		            drawHitbox(graphics, walkActor, camLeft, camTop);
		        }
	            if (walkSprite != null) {
	            	cycleLen = (int)tuning[17];
	            	if (dualFlag != 0) {
	            		cycleLen = 4;
	            	}
	            	walkX = (int)(walkActor.x * 0.6F) + LumaCanvas.spriteOffsets[animIdx][0] + camLeft;
	            	walkY = (int)((16 + walkActor.y) * 0.6F) + LumaCanvas.spriteOffsets[animIdx][1] + camTop;
		            if (walkX < camRight && walkX + 100 > 0) {
		            	int walkH;
		            	int startX;
		            	int startY;
		            	int col;
		            	int si;
		                walkSprite.setPosition(walkX, walkY);
		                walkSprite.paint(graphics);
		                // Kind 13's overlay tile 63 shows only above 40 health; its position
		                // follows the sprite frame and the shot sequence that updateWalkers stored
		                // in cooldown.
		                if (unit.kind == 13 && this.canvas.tiles[63] != null) {
		                    if (unit.hp > (int)tuning[16] << 2) {
		                    	if (unit.cooldown == 2) {
		                    		if (walkSprite.getFrame() == 0) {
		                    			this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[0][0], walkY + LumaCanvas.hitOffsets[0][1], 0, false, false);
		                    		} else if (walkSprite.getFrame() == 1) {
		                    			this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[1][0], walkY + LumaCanvas.hitOffsets[1][1], 1, false, false);
		                    		} else if (walkSprite.getFrame() == 2) {
		                    			this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[2][0], walkY + LumaCanvas.hitOffsets[2][1], 2, false, false);
		                    		} else if (walkSprite.getFrame() == 3) {
		                    			this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[1][0], walkY + LumaCanvas.hitOffsets[1][1], 1, false, false);
		                    		}
		                    	} else if (unit.cooldown == 1) {
		                    		if (walkSprite.getFrame() == 1) {
		                    			this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[3][0], walkY + LumaCanvas.hitOffsets[3][1], 0, false, false);
		                    		} else if (walkSprite.getFrame() == 2) {
		                    			this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[4][0], walkY + LumaCanvas.hitOffsets[4][1], 0, false, false);
		                    		} else if (walkSprite.getFrame() == 4) {
		                    			this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[5][0], walkY + LumaCanvas.hitOffsets[5][1], 0, false, false);
		                    		} else if (walkSprite.getFrame() == 5) {
		                    			this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[6][0], walkY + LumaCanvas.hitOffsets[6][1], 0, false, false);
		                    		} else {
		                    			this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[0][0], walkY + LumaCanvas.hitOffsets[0][1], 0, false, false);
		                    		}
		                    	} else {
		                    		this.canvas.tiles[63].drawFrame(graphics, walkX + LumaCanvas.hitOffsets[0][0], walkY + LumaCanvas.hitOffsets[0][1], 0, false, false);
		                    	}
		                    }
		                } else if (unit.kind == 15 && this.canvas.tiles[70] != null && frameCounter % 6 < 4) {
		                	if (unit.hp <= (int)tuning[16] * 12) {
			            		int sparkFrame = (int)(frameCounter % 6) / 2;
			            		this.canvas.tiles[70].drawFrame(graphics, walkX + LumaCanvas.sparkOffsets[0][0], walkY + LumaCanvas.sparkOffsets[0][1], sparkFrame, false, false);
			            	}
		                	if (unit.hp <= (int)tuning[16] << 3) {
		                		int sparkFrame = (int)(frameCounter % 6) / 2;
			            		this.canvas.tiles[70].drawFrame(graphics, walkX + LumaCanvas.sparkOffsets[1][0], walkY + LumaCanvas.sparkOffsets[1][1], sparkFrame, true, false);
			            	}
		                	if (unit.hp <= (int)tuning[16] << 2) {
		                		int sparkFrame = (int)(frameCounter % 6) / 2;
			            		this.canvas.tiles[70].drawFrame(graphics, walkX + LumaCanvas.sparkOffsets[2][0], walkY + LumaCanvas.sparkOffsets[2][1], sparkFrame, false, false, true);
			            	}
		                }
		                walkH = walkSprite.getHeight() * 3 / 5;
		                if (walkShadow != null) {
			                // Health pips: stepsTotal = maxHp / 10 and stepsLeft = hp / 10 rounded
			                // up. For kinds 13 to 15 more than 4 left wrap, e.g. 10 left show (10
			                // - 1) % 4 + 1 = 2.
			                stepsTotal = unit.maxHp / (int)tuning[16];
			                stepsLeft = unit.hp / (int)tuning[16];
			                if (unit.hp % (int)tuning[16] != 0) {
			                    stepsLeft++;
			                }
			                if (dualFlag != 0 && stepsLeft > cycleLen) {
			                    stepsLeft = (stepsLeft - 1) % cycleLen + 1;
			                }
			                // perRow is the largest divisor of stepsTotal not above cycleLen, so
			                // rows come out full. Example: 12 pips with cycleLen 5 try 5, then
			                // settle on 4. Rows stack upward by the pip height less 2.
			                int perRow;
			                if (stepsTotal <= cycleLen) {
			                    perRow = stepsTotal;
			                } else {             
			                    perRow = cycleLen;               
			                    while (stepsTotal % perRow != 0)
			                        perRow--;
			                }
			                startX = (int)(walkActor.x * 0.6F) - perRow * walkShadow.getOffsetX() + LumaCanvas.turretOffsetX[animIdx];
			                startY = (int)(walkActor.y * 0.6F) - walkH - walkShadow.getOffsetY();
			                int curX = startX;
			                for (col = 0, si = 0; si < stepsLeft; si++) {
			                	walkShadow.draw(graphics, curX + camLeft, startY + camTop);
			                    if (++col >= perRow) {
			                        col = 0;
			                        curX = startX;
			                        startY -= walkShadow.getHeight() - 2;
			                    } else {
			                    	curX += walkShadow.getWidth();
			                    }
			                }
		                }
		            }
		        }
		    }
		}
        // A column of floor tiles stacked upward from the ground line, just left of world x 0.
        if ((floorTile = this.canvas.tiles[49]) != null) {
        	int i;
            int rows = this.canvas.getHeight() / floorTile.getHeight() + 1;
            int rowH = floorTile.getHeight();
            for (i = 1; i < rows; i++) {
                floorTile.draw(graphics, camLeft - 36, 0 - rowH * i + camTop);
            }
        }
        // Bars scale power by 0.015. fillW maps power to 0..511 of the max; red rises to 255 over
        // the first half and green falls from 255 over the second, so empty is green, half is
        // yellow and full is red.
        int powerBar = (int)(player.getPower() * 0.015F);
        int launchBar = (int)(player.launchPower * 0.015F);
        int maxBar = (int)(player.maxPower * 0.015F);
        int fillW = powerBar * 511 / maxBar;
        int fillRed = fillW;
        if (fillW > 255) {
            fillRed = 255;
        }
        int fillGreen;
        if ((fillGreen = 511 - fillW) > 255) {
            fillGreen = 255;
        }
        int barX = 0;
        if (wallTile != null && wallEndTile != null) {
            barX = (int)(wallRepeat * wallTile.getWidth() + wallEndTile.getWidth() * 0.7F);
        }
        graphics.setColor(0x000000);
        graphics.fillRect(barX - 2 - maxBar + camLeft, (int)(this.player.y * 0.6F) - 2 + 6 + camTop, maxBar + 4, 8);
        graphics.fillRect(barX - 2 - maxBar + camLeft, (int)(this.player.y * 0.6F) - 2 + 10 + camTop, maxBar + 4, 8);
        graphics.setColor(fillRed << 16 | fillGreen << 8);
        graphics.fillRect(barX - powerBar + camLeft, (int)(this.player.y * 0.6F) + 6 + camTop, powerBar, 4);
        // The second bar shows launchPower in a fixed colour.
        graphics.setColor(0x7788AA);
        graphics.fillRect(barX - launchBar + camLeft, (int)(this.player.y * 0.6F) + 10 + camTop, launchBar, 4);
        Tile trailTile;
        // The last finished shot's snapshot uses tile 34; finished and live trails use tile 22.
        if ((trailTile = this.canvas.tiles[34]) != null) {
            drawTrails(graphics, trailTile, this.trailSnapshots, camLeft - trailTile.getOffsetX(), camTop - trailTile.getOffsetY());
        }
        Tile trailBase;
        if ((trailBase = this.canvas.tiles[22]) != null) {
            int trailX = camLeft - trailBase.getOffsetX();
            int trailY = camTop - trailBase.getOffsetY();
            drawTrails(graphics, trailBase, this.trails, trailX, trailY);
            for (int ti = 0; ti < this.bullets.size(); ti++) {
                drawTrail(graphics, trailBase, ((Ball)this.bullets.elementAt(ti)).trail, trailX, trailY);
            }
        }
        Sprite playerSprite;
        if ((playerSprite = this.canvas.sprites[0]) != null) {
            playerSprite.setPosition((int)((this.player.x + 5) * 0.6F) + camLeft, 0 - playerSprite.getHeight() + camTop);
            playerSprite.paint(graphics);
        }
        // The launcher base and side pieces are placed from the pivot (x - originX) with small
        // per-playerType pixel shifts.
        if (baseTile != null) {
            int baseDx = 0;
            if (playerType == 1) {
                baseDx = 10;
            }
            baseTile.draw(graphics, (int)((this.player.x - this.player.originX) * 0.6F) - baseTile.getOffsetX() - 1 + baseDx + camLeft, (int)(this.player.y * 0.6F) - baseTile.getHeight() + camTop);
            Sprite operatorSprite;
            if ((operatorSprite = this.canvas.sprites[1]) != null) {
                if (playerType == 0) {
                    operatorSprite.setPosition((int)((this.player.x - this.player.originX) * 0.6F) - 20 + camLeft, (int)(this.player.y * 0.6F - baseTile.getHeight() * 0.8F) - operatorSprite.getHeight() + camTop);
                } else if (playerType == 1) {
                    operatorSprite.setPosition((int)((this.player.x - this.player.originX) * 0.6F) - 20 + camLeft, (int)(this.player.y * 0.6F - baseTile.getHeight() * 0.82F) - operatorSprite.getHeight() + camTop);
                } else if (playerType == 2) {
                    operatorSprite.setPosition((int)((this.player.x - this.player.originX) * 0.6F) - 58 + camLeft, (int)(this.player.y * 0.6F) - operatorSprite.getHeight() + camTop);
                }
                operatorSprite.paint(graphics);
            }
        }
        Tile sideTile;
        if ((sideTile = this.canvas.tiles[42]) != null && baseTile != null) {
            int leftSideDx = 0;
            if (playerType == 1) {
                leftSideDx = 10;
            }
            sideTile.draw(graphics, (int)((this.player.x - this.player.originX) * 0.6F) - baseTile.getOffsetX() + leftSideDx + camLeft, (int)(this.player.y * 0.6F) - sideTile.getHeight() + camTop);
            int rightSideDx = -18;
            if (playerType == 1) {
                rightSideDx = -22;
            }
            if (playerType == 2) {
                rightSideDx = -19;
            }
            sideTile.draw(graphics, (int)((this.player.x - this.player.originX) * 0.6F) + baseTile.getOffsetX() - sideTile.getWidth() + rightSideDx + camLeft, (int)(this.player.y * 0.6F) - sideTile.getHeight() + camTop);
        }
        // Two triangles form a band from the rear point to the pivot, offset sideways by twice
        // (sine, -cosine).
        float playerPx = this.player.x - this.player.originX;
        float playerPy = this.player.y - this.player.originY;
        float finX = this.player.sine;
        float finY = -this.player.cosine;
        float rearX = playerPx - this.player.offsetX;
        float rearY = playerPy - this.player.offsetY;
        float dirDx = this.player.renderDx * this.player.renderRotation;
        float dirDy = this.player.renderDy * this.player.renderRotation;
        graphics.setColor(0xAAAAAA);
        graphics.fillTriangle((int)(rearX * 0.6F + camLeft), (int)(rearY * 0.6F + camTop),
            (int)((rearX - finX * 2.0F) * 0.6F + camLeft), (int)((rearY - finY * 2.0F) * 0.6F + camTop),
            (int)((playerPx - dirDx) * 0.6F + camLeft), (int)((playerPy - dirDy) * 0.6F + camTop));
        graphics.fillTriangle((int)((rearX - finX * 2.0F) * 0.6F + camLeft), (int)((rearY - finY * 2.0F) * 0.6F + camTop),
            (int)((playerPx - dirDx - finX * 2.0F) * 0.6F + camLeft), (int)((playerPy - dirDy - finY * 2.0F) * 0.6F + camTop),
            (int)((playerPx - dirDx) * 0.6F + camLeft), (int)((playerPy - dirDy) * 0.6F + camTop));
        float sideDx = player.unitX;
        float sideDy = player.unitY;
        // Both are 0, so the aim band's far end sits exactly on the pivot while its near end is at
        // the ball.
        float sideDxZ = sideDx * 0.0F;
        float sideDyZ = sideDy * 0.0F;
        if (this.mode == 1 || this.mode == 2) {
            graphics.setColor(0xFFFFF899);
        } else {
            graphics.setColor(aimColorA);
        }
        if (this.mode == 1 || this.mode == 2) {
            graphics.setColor(0xFFFFF899);
        } else {
            graphics.setColor(aimColorB);
        }
        graphics.fillTriangle((int)(this.player.ballX * 0.6F + camLeft), (int)(this.player.ballY * 0.6F + camTop),
            (int)((this.player.ballX - sideDx * 2.0F) * 0.6F + camLeft), (int)((this.player.ballY - sideDy * 2.0F) * 0.6F + camTop),
            (int)((playerPx - sideDxZ) * 0.6F + camLeft), (int)((playerPy - sideDyZ) * 0.6F + camTop));
        graphics.fillTriangle((int)((this.player.ballX - sideDx * 2.0F) * 0.6F + camLeft), (int)((this.player.ballY - sideDy * 2.0F) * 0.6F + camTop),
            (int)((playerPx - sideDxZ - sideDx * 2.0F) * 0.6F + camLeft), (int)((playerPy - sideDyZ - sideDy * 2.0F) * 0.6F + camTop),
            (int)((playerPx - sideDxZ) * 0.6F + camLeft), (int)((playerPy - sideDyZ) * 0.6F + camTop));
        // The type shown at the ball: the fired selection while set, otherwise in mode 0 the
        // highlighted slot's type once slot motion has settled.
        if (this.player.selectedIndex != -1) {
            drawObjectType(graphics, this.player.selectedIndex, (int)(this.player.ballX * 0.6F) + camLeft, (int)(this.player.ballY * 0.6F) + camTop, 0, 0);
        } else if (this.mode == 0 && this.slotCooldown == 0) {
            drawObjectType(graphics, this.queuedUnits[this.selectedSlot], (int)(this.player.ballX * 0.6F) + camLeft, (int)(this.player.ballY * 0.6F) + camTop, 0, 0);
        }
        for (int bi = 0; bi < this.bullets.size(); bi++) {
            Ball bullet = (Ball)this.bullets.elementAt(bi);
            int bulletType = ((ObjectType)bullet.getObject()).type;
            int bx = (int)(bullet.x * 0.6F) + camLeft;
            drawObjectType(graphics, bulletType, bx, (int)(bullet.y * 0.6F) + camTop, bullet.frameIndex, bullet.mode);
        }
        // This runs inside render: once every bullet is gone, the finished trails are copied into
        // trailSnapshots and cleared, so the last path stays drawn until the next shot finishes.
        if (this.bullets.isEmpty() && !this.trails.isEmpty()) {
            this.trailSnapshots.removeAllElements();
            for (int bi = 0; bi < this.trails.size(); bi++) {
                Vector trailCopy = (Vector)this.trails.elementAt(bi);
                Vector copy = new Vector();
                for (int ci = 0; ci < trailCopy.size(); ci++) {
                    copy.addElement(trailCopy.elementAt(ci));
                }
                this.trailSnapshots.addElement(copy);
            }
            this.trails.removeAllElements();
        }
        if (this.effects.size() > 0) {
        	for (int ei = 0; ei < this.effects.size(); ei++) {
        		Counter effect;
        		if ((effect = (Counter)this.effects.elementAt(ei)).isRunning()) {
        			Tile effectTile;
        			if (effect.step == 0) {
        				effectTile = this.canvas.tiles[38];
        			} else if (effect.step == 1) {
        				effectTile = this.canvas.tiles[7];
        			} else {
        				effectTile = null;
        			}
        			if (effectTile != null) {
        				effectTile.drawFrame(graphics, (int)(effect.startX * 0.6F) - effectTile.getOffsetX() + camLeft, (int)(effect.startY * 0.6F) - effectTile.getOffsetY() + camTop, effect.count, false, false);
        			}
        		}
        	}
        }
        drawPickups(graphics, camLeft, camTop);
        int i;
        // Slot i sits at slotsBaseY - (i + 1) * 33 + 2, so with a base of 276 slot 0 is at 245 and
        // slot 4 at 113. Variant 3 marks the panel for drawObjectType.
        if (this.panelY > -48) {
            for (i = 0; i < this.queuedUnits.length; i++) {
                Tile slotTile;
                if ((i == this.selectedSlot && this.mode == 0)) {
                    slotTile = this.canvas.tiles[36];
                } else {
                    slotTile = this.canvas.tiles[35];
                }
                if (slotTile != null) {
                    slotTile.draw(graphics, (int)(this.panelY * 0.6F), this.slotsBaseY - (i + 1) * (this.slotGap + this.slotSpacing) + (this.slotGap << 1) - this.cameraY);
                    drawObjectType(graphics, this.queuedUnits[i], (int)(this.panelY * 0.6F) + slotTile.getOffsetX(), this.slotsBaseY - (i + 1) * (this.slotGap + this.slotSpacing) + (this.slotGap << 1) + slotTile.getOffsetY() + 2 - this.cameraY, 0, 3);
                }
            }
        }
        Tile ammoTile;
        int ammoBase;
        int ammoH;
        int ammoFill;
        int ammoDelta;
        int ammoTop;
        // Fill is displayPower * ammoH / 150 pixels, e.g. 48 for ammoH 96 and displayPower 75. A
        // drop not yet shown adds red over the top of the fill; a pending gain adds cyan above it.
        if ((ammoTile = this.canvas.tiles[37]) != null) {
            ammoBase = this.slotsBaseY - ammoTile.getHeight();
            ammoH = ammoTile.getHeight() - 4;
            ammoFill = (int)((float)this.displayPower * ammoH / tuning[TUNING_MAX_POWER]);
            ammoDelta = (int)(((float)this.power - this.displayPower) * ammoH / tuning[TUNING_MAX_POWER]);
            ammoTop = ammoBase + ammoTile.getHeight() - ammoFill - 2;
            ammoTile.draw(graphics, 3, ammoBase);
            graphics.setColor(0xFF0000FF);
            graphics.fillRect(4, ammoTop, 3, ammoFill);
            graphics.setColor(0xFFFFFFFF);
            graphics.fillRect(7, ammoTop, 3, ammoFill);
            graphics.setColor(0xFFFF0000);
            graphics.fillRect(10, ammoTop, 3, ammoFill);
            if (ammoDelta < 0) {
                graphics.setColor(0xFFFF0000);
                graphics.fillRect(4, ammoTop, 9, -ammoDelta);
            } else if (ammoDelta > 0) {
                graphics.setColor(0xFF11CFFF);
                graphics.fillRect(4, ammoTop - ammoDelta, 9, ammoDelta);
            }
        }
        for (i = 0; i < 5; i++) {
            if (popups[i].isActive()) {
                this.canvas.font.drawString(graphics, popups[i].text, (int)(popups[i].x * 0.6F) + camLeft, (int)(popups[i].y * 0.6F) + camTop, true);
            }
        }
        graphics.setColor(0xFF553344);
        this.canvas.font.drawString(graphics, Strings.get("LUMA_MENU_LEVEL"), 3, 3, false);
        this.canvas.font.drawString(graphics, String.valueOf(this.canvas.levelIndex + 1), 3, 23, false);
        int labelW = this.canvas.font.stringWidth(Strings.get("LUMA_MENU_SCORE"), 0);
        int scoreW = this.canvas.font.stringWidth(String.valueOf(this.score), 0);
        this.canvas.font.drawString(graphics, Strings.get("LUMA_MENU_SCORE"), this.canvas.viewWidth - labelW, 3, false);
        this.canvas.font.drawString(graphics, String.valueOf(this.score), this.canvas.viewWidth - scoreW, 23, false);
        if (!this.canvas.dialogOpen && this.canvas.state == LumaCanvas.STATE_PAUSED) {
            this.canvas.drawBox(graphics, this.canvas.viewWidth / 2 - LumaCanvas.boxWidth / 2, this.canvas.viewHeight / 2 - LumaCanvas.boxHeight / 2, LumaCanvas.boxWidth, LumaCanvas.boxHeight, Strings.get("LUMA_MENU_PAUSE"), 2);
        }
        // Hints show on level index 0 during the first three shots, 10 of every 20 frames, unless
        // hints are off. Mode 0 places hint images with digits at both ends of the slot panel and
        // by the operator sprite; modes 1 and 2 place them on four sides of the ball and by the
        // operator.
        if (!LumaCanvas.hintsOff && this.canvas.levelIndex == 0 && this.shotCount < 3 && frameCounter % 20 < 10 && this.canvas.tiles[59] != null) {
            switch (this.mode) {
                case 0:
                    Tile leftSlot;
                    if ((leftSlot = this.canvas.tiles[35]) != null) {
                        this.canvas.tiles[59].drawRegion(graphics, (int)(this.panelY * 0.6F) + leftSlot.getOffsetX() - 16, this.slotsBaseY - this.queuedUnits.length * (this.slotGap + this.slotSpacing) + (this.slotGap << 1) - 29 - this.cameraY, 0, 0, 33, 29, false, false);
                        this.canvas.font.drawDigit(graphics, 2, (int)(this.panelY * 0.6F) + leftSlot.getOffsetX() - this.canvas.font.charWidth('2') / 2, this.slotsBaseY - this.queuedUnits.length * (this.slotGap + this.slotSpacing) + (this.slotGap << 1) - 14 - this.cameraY - 11);
                        this.canvas.tiles[59].drawRegion(graphics, (int)(this.panelY * 0.6F) + leftSlot.getOffsetX() - 16, this.slotsBaseY - this.cameraY, 0, 0, 33, 29, false, true);
                        this.canvas.font.drawDigit(graphics, 8, (int)(this.panelY * 0.6F) + leftSlot.getOffsetX() - this.canvas.font.charWidth('8') / 2, this.slotsBaseY - this.cameraY + 14 - 11);
                        this.canvas.tiles[59].drawRegion(graphics, this.canvas.sprites[1].getX() + 42, this.canvas.sprites[1].getY() - this.cameraY, 62, 0, 58, 35, false, false);
                        this.canvas.font.drawDigit(graphics, 5, this.canvas.sprites[1].getX() + 42 + 38 - this.canvas.font.charWidth('5') / 2 + 1, this.canvas.sprites[1].getY() - this.cameraY + 17 - 11);
                    }
                    break;
                case 1:
                case 2:
                    this.canvas.tiles[59].drawRegion(graphics, (int)(this.player.ballX * 0.6F) - 16 + camLeft, (int)(this.player.ballY * 0.6F) - 58 + camTop, 0, 0, 33, 29, false, false);
                    this.canvas.font.drawDigit(graphics, 2, (int)(this.player.ballX * 0.6F) + camLeft - this.canvas.font.charWidth('2') / 2, (int)(this.player.ballY * 0.6F) - 43 - 11 + camTop);
                    this.canvas.tiles[59].drawRegion(graphics, (int)(this.player.ballX * 0.6F) - 16 + camLeft, (int)(this.player.ballY * 0.6F) + 43 + camTop, 0, 0, 33, 29, false, true);
                    this.canvas.font.drawDigit(graphics, 8, (int)(this.player.ballX * 0.6F) + camLeft - this.canvas.font.charWidth('8') / 2, (int)(this.player.ballY * 0.6F) + 43 + camTop + 14 - 11);
                    this.canvas.tiles[59].drawRegion(graphics, (int)(this.player.ballX * 0.6F) - 87 + camLeft, (int)(this.player.ballY * 0.6F) - 16 + camTop, 33, 0, 29, 32, false, false);
                    this.canvas.font.drawDigit(graphics, 4, (int)(this.player.ballX * 0.6F) - 72 - this.canvas.font.charWidth('4') / 2 + camLeft, (int)(this.player.ballY * 0.6F) - 1 - 11 + camTop);
                    this.canvas.tiles[59].drawRegion(graphics, (int)(this.player.ballX * 0.6F) + 58 + camLeft, (int)(this.player.ballY * 0.6F) - 16 + camTop, 33, 0, 29, 32, true, false);
                    this.canvas.font.drawDigit(graphics, 6, (int)(this.player.ballX * 0.6F) + 72 - this.canvas.font.charWidth('6') / 2 + camLeft, (int)(this.player.ballY * 0.6F) - 1 - 11 + camTop);
                    this.canvas.tiles[59].drawRegion(graphics, this.canvas.sprites[1].getX() + 42, this.canvas.sprites[1].getY() - this.cameraY, 62, 0, 58, 35, false, false);
                    this.canvas.font.drawDigit(graphics, 5, this.canvas.sprites[1].getX() + 42 + 38 - this.canvas.font.charWidth('5') / 2 + 1, this.canvas.sprites[1].getY() - this.cameraY + 17 - 11);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Draws the frame of the tile that LumaCanvas.keyTiles gives for the effect kind, if that tile
     * exists.
     */
    private void drawEffect(Graphics graphics, int kind, int x, int y, int frame) {
    	if (this.canvas.tiles[LumaCanvas.keyTiles[kind]] != null) {
    		this.canvas.tiles[LumaCanvas.keyTiles[kind]].drawFrame(graphics, x, y, frame, false, false);
    	}
    }
    /**
     * Variant 3 comes from the slot panel: frame tables use variant 0 for it, but type 28 then
     * draws 1 pixel higher (offY + 1.8 truncated). Animated types read their frame from
     * bulletFrames[effect kind][variant][frame]; static types draw a tile and draw nothing if it
     * is missing; unknown types get a cyan circle.
     */
    private void drawObjectType(Graphics graphics, int type, int x, int y, int frame, int variant) {
    	int requestedVariant = variant;
    	if (variant == 3) {
    		variant = 0;
    	}
        switch (type) {
            case 24:
            case 25:
            case 26:
            case 27:
            case 30:
            case 32:
            case 34:
            case 35:
            case 37:
            case 39:
            {
                int slot = type - 24;
                int frameKind = spriteOffsets[slot][2];
                drawEffect(graphics, frameKind, x - spriteOffsets[slot][0], y - spriteOffsets[slot][1], LumaCanvas.bulletFrames[frameKind][variant][frame]);
                return;
            }
            case 28:
            {
                int slot = type - 24;
                int offX = spriteOffsets[slot][0];
                int offY = spriteOffsets[slot][1];
                if (requestedVariant == 3) {
                	offY = (int)(offY + 1.8000001F);
                }
                if (this.canvas.tiles[15] != null) {
                	this.canvas.tiles[15].draw(graphics, x - offX, y - offY + 9);
                }
                drawEffect(graphics, 5, x - offX, y - offY, LumaCanvas.bulletFrames[5][variant][frame]);
                return;
            }
            case 29:
            case 31:
            case 33:
            case 36:
            case 38:
            case 40:
            case 41:
            {
                int slot = type - 24;
                Tile slotTile = this.canvas.tiles[spriteOffsets[slot][2]];
                int offX = spriteOffsets[slot][0];
                int offY = spriteOffsets[slot][1];
                if (slotTile != null) {
                	slotTile.draw(graphics, x - offX, y - offY);
                	return;
                }
                break;
            }
            default:
                graphics.setColor(0xFF00FFFF);
                graphics.drawArc(x - 10, y - 10, 20, 20, 0, 360);
        }
    }
    /**
     * Skipped for dead units. Each blast zone within tuning[20] squared distance (radius 100)
     * deals (1 - d² / 10000) * 200, e.g. 150 at distance 50 and 200 at 0. At the first kill the
     * score is added and shown once, and later zones are not checked.
     */
    private void damageActor(Actor actor, Enemy unit) {
    	int i;
    	if (unit.hp > 0) {
            for (i = 0; i < this.blastZones.size(); i++) {
                Actor zone = (Actor)this.blastZones.elementAt(i);
                int dx = actor.x - zone.x;
                int dy = actor.y - zone.y;
                float distSq;
                if ((distSq = dx * dx + dy * dy) <= tuning[20]) {
                	int dmg = (int)((1.0F - distSq / tuning[20]) * tuning[21]);
                	unit.hp -= dmg;
                	if (unit.hp <= 0) {
                		this.score += unit.score;
                		showDamagePopup(unit.score, actor.x, actor.y);
                		return;
                	}
                }
            }
        }
    }
    /**
     * Dead turrets are removed at once (ti-- keeps the index on the next one). Every death adds an
     * explosion; a kind 3 death also leaves a blast zone in outList and adds 5 power.
     */
    private void updateTurrets(Vector outList) {
        for (int ti = 0; ti < this.turrets.size(); ti++) {
            Actor turret;
            Enemy unit;
            if ((turret = (Actor)this.turrets.elementAt(ti)) != null && turret.getObject() != null && turret.getObject() instanceof Enemy) {
                unit = (Enemy)turret.getObject();
                this.damageActor(turret, unit);
                if (unit.hp <= 0) {
                    if (unit.kind == 3) {
                        outList.addElement(new Actor(turret.x, turret.y, 0, 0, 0.0F, false));
                        this.addPower(5);
                    }
                    this.effects.addElement(new Counter(turret.x, turret.y, 6, 0));
                    this.removeActor(turret);
                    ti--;
                }
            }
        }
    }
    /**
     * Steps walker animations, applies blast damage, removes the dead and returns the furthest x
     * among the rest, starting from maxX. A walker left of limitX, 80 right of the launcher pivot,
     * is pushed back to it, lifted by 4 and stopped.
     */
    private int updateWalkers(int maxX) {
        int limitX = (int)(this.player.x - this.player.originX + 80.0F);
        Sprite walkSprite;
        for (int wi = 0; wi < this.walkers.size(); wi++) {
            Actor walker;
            Enemy unit;
            if ((walker = (Actor)this.walkers.elementAt(wi)) != null && walker.getObject() != null && walker.getObject() instanceof Enemy) {
                unit = (Enemy)walker.getObject();
                walkSprite = null;
                // Walker sprites advance only every fifth frame. Kind 13 picks a random shot
                // sequence each time its sequence ends and stores the choice in cooldown, which the
                // render uses to place the tile 63 overlay.
                if (unit.kind >= 8 && unit.kind <= 24 && (walkSprite = this.canvas.sprites[2 + (unit.kind - 8)]) != null && frameCounter % 5 == 0) {
                    if (unit.kind == 13 && walkSprite.getFrame() == walkSprite.getFrameSequenceLength() - 1) {
                        unit.cooldown = LumaCanvas.randomInt(0, LumaCanvas.shotFrames.length - 1);
                        walkSprite.setFrameSequence(LumaCanvas.shotFrames[unit.cooldown]);
                    } else if (unit.kind == 14 && unit.hp > (int)tuning[16] << 3 && walkSprite.getFrame() == walkSprite.getFrameSequenceLength() - 1) {
                        walkSprite.setFrameSequence(LumaCanvas.fireFrames[LumaCanvas.randomInt(0, LumaCanvas.fireFrames.length - 1)]);
                    } else {
                        walkSprite.nextFrame();
                    }
                }
                this.damageActor(walker, unit);
                if (unit.hp <= 0) {
                    this.effects.addElement(new Counter(walker.x, walker.y, 6, 0));
                    this.removeActor(walker);
                    wi--;
                }
                else {
                	if (walkSprite != null) {
                        // When a kind 14 or 15 walker drops past its next threshold, its sequence
                        // changes and cooldown advances; the method then returns at once with the
                        // maxX found so far, and the remaining walkers wait until the next update.
                        if (unit.kind == 14) {
                            if (unit.cooldown < burstThresholds.length && unit.hp <= burstThresholds[unit.cooldown]) {
                                walkSprite.setFrameSequence(hitFrameSeqs[unit.cooldown]);
                                unit.cooldown++;
                                return maxX;
                            }
                        } else if (unit.kind == 15 && unit.cooldown < laserThresholds.length && unit.hp <= laserThresholds[unit.cooldown]) {
                            walkSprite.setFrameSequence(laserFrameSeqs[unit.cooldown]);
                            unit.cooldown++;
                            return maxX;
                        }
                    }
                    if (walker.x > maxX) {
                        maxX = walker.x;
                    }
                    if (walker.x < limitX) {
                        walker.x = limitX;
                        walker.y -= 4;
                        walker.velocityY = 0;
                        walker.velocityX = 0;
                    }
                }
            }
        }
        return maxX;
    }
    /**
     * Pickups with a positive timer count down and are removed at 0, kind 43 being held at its
     * target spot meanwhile. Those without one (tuning[23] = -1) do not expire here; their fall
     * speed is cut by 5 per update while above 30, e.g. 42, 37, 32, 27.
     */
    private void updatePickups() {
        for (int pi = 0; pi < this.pickups.size(); pi++) {
            Actor pickupActor;
            Pickup pickup;
            if ((pickupActor = (Actor)this.pickups.elementAt(pi)) != null && pickupActor.getObject() != null && pickupActor.getObject() instanceof Pickup) {
                pickup = (Pickup)pickupActor.getObject();
                if (pickup.timer > 0) {
                    pickup.timer--;
                    if (pickup.timer <= 0) {
                        this.removePickup(pickupActor);
                        pi--;
                    } else if (pickup.kind == 43) {
                        pickupActor.posX = pickup.targetX;
                        pickupActor.posY = pickup.targetY;
                    }
                }
                else if (pickupActor.velocityY > 30.0F) {
                    pickupActor.velocityY -= 5.0F;
                }
            }
        }
    }
    /**
     * A bullet that has hit something loses 1 health per update. Leaving the world, right of
     * worldWidth, left of minCamX or 20 below maxCamY, kills it.
     */
    private void updateBullets() {
        int limitY = this.maxCamY + 20;
        for (int bi = 0; bi < this.bullets.size(); bi++) {
            Ball bullet = (Ball)this.bullets.elementAt(bi);
            if (bullet.hasHit) {
                bullet.health--;
            }
            // Bullets with a frame table step to the next frame each time frameTimer runs out,
            // wrapping to 0 after the last frame. frameTimer then restarts at frameDelay.
            if (bullet.animFrames != null && bullet.frameTimer <= 0) {
            	if (bullet.frameIndex < bullet.animFrames.length - 1) {
            		bullet.frameIndex++;
            	} else {
            		bullet.frameIndex = 0;
            	}
            	bullet.frameTimer = bullet.frameDelay;
            } else {
            	bullet.frameTimer--;
            }
            if (bullet.x > this.worldWidth || bullet.x < this.minCamX || bullet.y > limitY) {
                bullet.health = 0;
            }
            ObjectType objType = null;
            if (null != bullet.getObject() && bullet.getObject() instanceof ObjectType) {
                objType = (ObjectType)bullet.getObject();
            }
            // When the followed bullet dies, following stops and mode 4 waits tuning[0] = 30
            // updates before the pan back.
            if (bullet.isDead()) {
                if (bullet == this.aimedBullet) {
                    cancelAim();
                    setMode(4);
                    this.aimedBullet = null;
                    this.modeTimer = (int)tuning[0];
                }
                this.removeBullet(bullet);
                bi--;
            } else {
                if (!bullet.hasHit) {
                    int[] trailPt = new int[2];
                    trailPt[0] = bullet.x;
                    trailPt[1] = bullet.y;
                    bullet.trail.addElement(trailPt);
                }
                // Type 35 bends: while |vx| - |vy| is above -5, the velocity is turned by a factor
                // of 5 over the aimed bullet's speed, and the vy step already uses the new vx.
                if (objType != null && objType.type == 35 && Math.abs(bullet.velocityX) - Math.abs(bullet.velocityY) > -5.0F) {
                    float nudgeF = 5.0F / (float)Math.sqrt(this.aimedBullet.velocityX * this.aimedBullet.velocityX + this.aimedBullet.velocityY * this.aimedBullet.velocityY);
                    bullet.velocityX += bullet.velocityY * nudgeF;
                    bullet.velocityY -= bullet.velocityX * nudgeF;
                }
            }
        }
    }
    private void chooseSlotTypes() {
        int i;
        int count;
        count = 0;
        for (i = 0; i < powerThresholds.length && count == 0; i++) {
            if (this.power >= powerThresholds[i] * tuning[TUNING_MAX_POWER]) {
                count = powerThresholds.length - i;
            }
        }
        for (i = 0; i < this.queuedUnits.length; i++) {
            this.queuedUnits[i] = 24;
        }
        // At full count the last slot gets a boss type that rotates with shotCount, and four
        // trooper slots remain. Below that, slot 4 gets type 30 the first time power reaches half,
        // once per World. Every slot not set here stays type 24.
        if (count == 5) {
            this.queuedUnits[4] = bossTypes[this.shotCount % bossTypes.length];
            count = 4;
        } else if (!this.gaveBonus && this.power >= 0.5 * tuning[TUNING_MAX_POWER]) {
            this.gaveBonus = true;
            this.queuedUnits[4] = 30;
        }
        for (i = 0; i < count; i++) {
            this.queuedUnits[i] = trooperTypes[(this.shotCount + i) % trooperTypes.length];
        }
    }
    /**
     * Horizontal overshoot is pulled back by at most tuning[22] = 50 per call and stops the pan;
     * vertical overshoot is snapped. Example: cameraX 180 with maxCamX 100 moves to 130, then to
     * 100 on the next call.
     */
    private void clampCamera() {
    	int under;
    	if (cameraX > maxCamX) {
    		int over;
    		if ((over = cameraX - maxCamX) > tuning[22]) {
    			over = (int)tuning[22];
    		} else if (over < -tuning[22]) {
    			over = -(int)tuning[22];
    		}
    		cameraX -= over;
    		camVelocity = 0;
    	}
    	if (cameraX < minCamX) {
    		if ((under = cameraX - minCamX) > tuning[22]) {
    			under = (int)tuning[22];
    		} else if (under < -tuning[22]) {
    			under = -(int)tuning[22];
    		}
    		cameraX -= under;
    		camVelocity = 0;
    	}
    	if (cameraY > maxCamY) {
    		cameraY = maxCamY;
    	}
    	if (cameraY < minCamY) {
    		cameraY = minCamY;
    	}
    }
    /**
     * Reversed pairs are swapped so min ends up below max.
     */
    private void setBounds(int minCX, int maxCX, int maxCY, int minCY) {
        this.minCamX = minCX;
        this.maxCamX = maxCX;
        this.maxCamY = maxCY;
        this.minCamY = minCY;
        if (this.minCamX > this.maxCamX) {
        	int swapX = this.minCamX;
        	this.minCamX = this.maxCamX;
        	this.maxCamX = swapX;
        }
        if (minCY > maxCY) {
        	int swapY = this.minCamY;
        	this.minCamY = this.maxCamY;
        	this.maxCamY = swapY;
        }
    }

    /**
     * Accepts 0 to 2 and ignores repeats. Entering a win or loss forces mode 6 and waits 40
     * updates before update shows the result.
     */
    private void setState(int state) {
        {
            if (state >= GS_PLAYING && state <= GS_GAME_OVER) {
            	if (state != this.gameState) {
            		if (state != GS_PLAYING) {
            			setMode(6);
            		}
            		this.gameState = state;
            		if (this.gameState == GS_ROUND_WON) {
            			this.stateTimer = 40;
            		} else if (this.gameState == GS_GAME_OVER) {
            			this.stateTimer = 40;
            		} else if (this.gameState == GS_PLAYING) {
            			this.stateTimer = 0;
            		}
            	}
            }
        }
    }
    /**
     * Side effects run only on a real change and not while entering. Returning to mode 0 refreshes
     * the slot types and checks the score milestone.
     */
    private void setMode(int newMode) {
        {
        	if (this.mode != newMode) {
                this.mode = newMode;
                if (this.entering) {
                } else if (this.mode == 4) {
                	// Entering mode 4 with no lastHit costs a fifth of max power (30 with
                	// tuning[1] = 150). All unit cooldowns are reset for the next shot.
                	if (this.lastHit == null) {
                        this.addPower(-(int)tuning[TUNING_MAX_POWER] / 5);
                	}
                    this.lastHit = null;
                    for (int ti = 0; ti < this.turrets.size(); ti++) {
                        ((Enemy)((Actor)this.turrets.elementAt(ti)).getObject()).cooldown = 0;
                    }
                    for (int ti = 0; ti < this.walkers.size(); ti++) {
                        ((Enemy)((Actor)this.walkers.elementAt(ti)).getObject()).cooldown = 0;
                    }
                } else if (this.mode == 0) {
                    this.chooseSlotTypes();
                    if (this.lastScoreBonus != -1) {
                        // A gain of 4000 or more since the last return to mode 0 triggers a
                        // milestone.
                        if (this.score - this.lastScoreBonus >= 4000) {
                            this.onMilestone();
                            this.lastScoreBonus = -1;
                        }
                        this.lastScoreBonus = this.score;
                    }
                }
            }
        }
    }
    /**
     * One game step. In play it handles pickups, milestones, blast damage, slot cooldown and the
     * mode 4 and 5 camera sequence; in end states, timers and result dialogs. Both then step
     * sprites, pickups, camera limits, effects, physics, stacking, bullet following and bullets,
     * in that order.
     */
    public final void update() {
        int i;
        // Example: power drops from 90 to 60; after 25 held updates the gauge reads 87, 84 and so
        // on until within 3, then snaps to 60.
        if (this.powerHoldTimer > 0) {
            this.powerHoldTimer--;
        } else if (this.power < this.displayPower - 3) {
            this.displayPower -= 3;
        } else if (this.power > this.displayPower + 3) {
            this.displayPower += 3;
        } else {
            this.displayPower = this.power;
        }
        if (touching && this.holdTimer > 0) {
            this.holdTimer--;
            if (this.holdTimer == 1 && this.camVelocity > -2.0F && this.camVelocity < 2.0F) {
                this.savedVelocity = 0;
                this.camVelocity = 0;
            }
        }
        // Twelve updates slide the panel from -48 to 24 and back.
        if (this.mode == 0 && this.panelY < 24) {
            this.panelY += 6;
        } else if (this.mode != 0 && this.panelY > -48) {
            this.panelY -= 6;
        }
        // Pan momentum: camVelocity is applied on every update.
        this.scroll((int)this.camVelocity, 0);
        for (i = 0; i < 5; i++) {
            if (popups[i].isActive()) {
            	FloatingText pop = popups[i];
            	pop.y += pop.vy;
            	pop.x += pop.vx;
            	pop.life--;
            }
        }
        frameCounter++;
        int bestX = 0;
        if (this.gameState == GS_PLAYING) {
	        // Every 50th update one pickup is rolled. Its x is random from 20 right of the
	        // launcher to the screen width, or over a 100-wide range when that gap is under 20.
	        if (++this.spawnTimer >= 50) {
	            spawnBlock: {
	                if (this.gameState == GS_PLAYING) {
	                    int pickKind = 0;
	                    int minX = this.player.x + 20;
	                    int maxX;
	                    if ((maxX = this.canvas.getWidth()) - minX < 20) {
	                        maxX = minX + 100;
	                    }
	                    int[] kinds;
	                    int[] weights;
	                    int count;
	                    int total;
	                    // In bonus rounds the candidate pickups are kind 44 plus the distinct
	                    // kinds that pickupForType gives for the queued slots and the selected type.
	                    // Kind 44 is always first, and the selected type's kind gets tuning[25]
	                    // extra weight.
	                    if (World.bonusRound) {
	                        int[] oldQueued = new int[this.queuedUnits.length + 1];
	                        kinds = new int[this.queuedUnits.length + 2];
	                        weights = new int[this.queuedUnits.length + 2];
	                        System.arraycopy(this.queuedUnits, 0, oldQueued, 0, this.queuedUnits.length);
	                        kinds[0] = 44;
	                        weights[0] = pickupWeights[2];
	                        // Near full power kind 44 gains weight: at 150 of 150, (1 - 0.9) * 100
	                        // / 0.1 = 100 extra.
	                        if (this.power > tuning[TUNING_MAX_POWER] * 0.9) {
	                            weights[0] = (int)(weights[0] + (this.power / tuning[TUNING_MAX_POWER] - 0.9) * 100.0 / 0.1);
	                        }
	                        count = 1;
	                        total = weights[0];
	                        oldQueued[this.queuedUnits.length] = this.player.selectedIndex;
	                        for (i = 0; i < this.queuedUnits.length + 1; i++) {
	                            boolean usable = true;
	                            int typeIdx;
	                            if ((typeIdx = oldQueued[i] - 24) >= 0) {
	                                for (int ki = 0; ki < count && usable; ki++) {
	                                    if (World.pickupForType[typeIdx] != -1 && kinds[ki] == World.pickupForType[typeIdx]) {
	                                        usable = false;
	                                    }
	                                }
	                                if (usable && World.pickupForType[typeIdx] != -1) {
	                                    kinds[count] = World.pickupForType[typeIdx];
	                                    weights[count] = pickupWeights[World.pickupForType[typeIdx] - 42];
	                                    if (i == this.queuedUnits.length) {
	                                        weights[count] = (int)(weights[count] + tuning[25]);
	                                    }
	                                    total += weights[count];
	                                    count++;
	                                }
	                            }
	                        }
	                        if (count == 0) {
	                        	break spawnBlock;
	                        }
	                    } else {
	                        kinds = new int[PICKUP_KIND_COUNT];
	                        weights = new int[PICKUP_KIND_COUNT];
	                        total = 0;
	                        count = PICKUP_KIND_COUNT;
	                        for (int ki = 0; ki < PICKUP_KIND_COUNT; ki++) {
	                            kinds[ki] = ki + 42;
	                            weights[ki] = pickupWeights[ki];
	                            // selectedIndex is a slot type from 24 to 31 here (fireSelected
	                            // caps it at 31). Subtracting 24 keeps it inside the 8 entries of
	                            // pickupForType.
	                            if (this.player.selectedIndex != -1 && ki + 42 == World.pickupForType[this.player.selectedIndex - 24]) {
	                                weights[ki] = (int)(weights[ki] + tuning[25]);
	                            }
	                            if (ki == 2 && this.power > tuning[TUNING_MAX_POWER] * 0.9) {
	                                weights[ki] = (int)(weights[ki] + (this.power / tuning[TUNING_MAX_POWER] - 0.9) * 100.0 / 0.1);
	                            }
	                            total += weights[ki];
	                        }
	                    }
	                    // Weighted pick over a running sum: with the default weights 50, 30, 1,
	                    // 20, 5 (total 106), a roll up to 50 gives kind 42, up to 80 kind 43, 81
	                    // kind 44, up to 101 kind 45 and the rest kind 46.
	                    int roll = LumaCanvas.randomInt(0, total);
	                    int runningW = weights[0];
	                    int pickIdx = 0;
	                    boolean searching = true;
	                    while (searching && pickIdx < count) {
	                        if (roll <= runningW) {
	                            searching = false;
	                            pickKind = kinds[pickIdx];
	                        } else if (++pickIdx < count) {
	                            runningW += weights[pickIdx];
	                        }
	                    }
	                    if (!searching) {
	                        // Kind 43 spawns between 100 and 250 above ground with a tuning[24] =
	                        // 30 update timer; other kinds start 450 above with timer -1.
	                        int spawnY = -450;
	                        int pickTime = (int)tuning[23];
	                        if (pickKind == 43) {
	                            spawnY = LumaCanvas.randomInt(-100, -250);
	                            pickTime = (int)tuning[24];
	                        }
	                        Actor pickActor;
	                        pickActor = new Actor(LumaCanvas.randomInt(minX, maxX), spawnY, 30, 30, 0.05F, true);
	                        pickActor.anchored = true;
	                        Pickup pickup = new Pickup(pickKind, pickTime, pickActor.x, pickActor.y);
	                        if (pickKind == 43) {
	                            pickup.slot = LumaCanvas.randomInt(0, 2);
	                        } else {
	                            pickActor.anchored = true;
	                        }
	                        pickActor.setObject(pickup);
	                        this.objects.addElement(pickActor);
	                        this.pickups.addElement(pickActor);
	                    }
	                }
	            }
	            this.spawnTimer = 0;
	        }
	        // The flash timer only runs down on updates without a milestone; at 0 both sprites
	        // return to their rest frames.
	        if (this.comboCount >= tuning[19]) {
	            this.onMilestone();
	            this.comboCount = 0;
	        } else if (this.flashTimer > 0) {
	            this.flashTimer--;
	            if (this.flashTimer <= 0) {
	                this.canvas.sprites[0].setFrameSequence(LumaCanvas.restFrames0);
	                this.canvas.sprites[1].setFrameSequence(LumaCanvas.restFrames1);
	            }
	        }
	        this.wheelAngle -= 0.4F * this.platform.velocityX;
	        // Kind 3 deaths this update collect in survivors, which replaces blastZones after both
	        // unit passes, so their blasts hit on the next update.
	        Vector survivors = new Vector();
	        this.updateTurrets(survivors);
	        bestX = this.updateWalkers(0);
	        // Killing every walker wins the round; turrets are not required.
	        if (this.walkers.size() <= 0) {
	            this.setState(GS_ROUND_WON);
	        }
	        this.blastZones.removeAllElements();
	        this.blastZones = survivors;
	        // slotCooldown moves toward 0 by tuning[2] from either side.
	        if (this.slotCooldown < 0) {
	        	if (this.slotCooldown < -tuning[2]) {
	        		this.slotCooldown = (int)(this.slotCooldown + tuning[2]);
	        	} else {
	        		this.slotCooldown = 0;
	        	}
	        }
	        if (this.slotCooldown > 0) {
	        	if (this.slotCooldown > tuning[2]) {
	        		this.slotCooldown = (int)(this.slotCooldown - tuning[2]);
	        	} else {
	        		this.slotCooldown = 0;
	        	}
	        }
	        // Mode 4 waits modeTimer updates, 25 on the intro, and then starts the pan back.
	        if (this.mode == 4) {
	            if (this.entering) {
	                this.modeTimer = 25;
	            }
	            this.modeTimer--;
	            if (this.modeTimer <= 0) {
	                this.setMode(5);
	            }
	        }
	        // Mode 5 moves the camera up to y 0 and left to cameraAnchor, 10 per update each.
	        // Example: cameraX 125 with anchor 100 goes 115, 105, 100, and then mode 0 begins.
	        if (this.mode == 5) {
	            int dy = 0;
	            if (this.cameraY > tuning[TUNING_CAMERA_TRANSITION]) {
	                dy = -(int)tuning[TUNING_CAMERA_TRANSITION];
	            } else if (this.cameraY > 0) {
	                dy = -this.cameraY;
	            }
	            int dx = 0;
	            if (this.cameraX > cameraAnchor + tuning[TUNING_CAMERA_TRANSITION]) {
	                dx = -(int)tuning[TUNING_CAMERA_TRANSITION];
	            } else if (this.cameraX > cameraAnchor) {
	                dx = cameraAnchor - this.cameraX;
	            }
	            this.scroll(dx, dy);
	            if (this.cameraX <= cameraAnchor) {
	                this.setMode(0);
	            }
	        }
	        // Loss: the leftmost platform or unit edge came within 18 of the launcher.
	        if (Math.abs(this.minX - this.player.x) < 18) {
	            this.platform.active = false;
	            this.setState(GS_GAME_OVER);
	        }
        }
        else {
            // End states: after the 40-update wait, a won round prepares the next level, records
            // the score when won is set and shows results. Then, while no dialog is open, the
            // matching dialog is shown with handler id 101, 103, 104 or 105 for its buttons.
            if (this.stateTimer > 0) {
                this.stateTimer--;
                if (this.stateTimer == 0 && this.gameState == GS_ROUND_WON) {
                	this.canvas.prepareNext();
                    if (this.canvas.won) {
                    	this.canvas.recordScore();
                    }
                    this.canvas.showResults();
                }
            }
            if (!this.canvas.dialogOpen && this.stateTimer == 0) {
                if (gameState == GS_ROUND_WON) {
                    if (this.canvas.won) {
                        // More levels left: next or quit. On the last level the campaign is
                        // flagged over and only close is offered.
                        if (this.canvas.levelIndex + 1 < LumaCanvas.levelCount) {
                            String resultText = new StringBuffer().append(Strings.get("LUMA_MENU_LEVEL")).append("  ").append(this.canvas.levelIndex + 1).append("\n").append(Strings.get("LUMA_MENU_SCORE")).append("  ").append(String.valueOf(this.score)).append("\n").append(Strings.get("LUMA_MENU_HIGH_SCORE")).append("  ").append(this.canvas.highScores.elementAt(this.canvas.levelIndex).toString()).toString();
                            String titleA = Strings.get("LUMA_DIALOGUE_WIN_HEADER");
                            int midX = this.canvas.getWidth() / 2;
                            int midY = this.canvas.getHeight() / 2;
                            String nextA = Strings.get("LUMA_DIALOGUE_NEXT");
                            String quitA = Strings.get("LUMA_DIALOGUE_QUIT");
                            int actionIdA = 101;
                            this.canvas.showDialog(titleA, resultText, midX, midY, 0, nextA, quitA, "", -1, -1, new ScreenKeyHandler(this.canvas, actionIdA));
                        } else {
                            this.canvas.campaignOver = true;
                            String resultText = new StringBuffer().append(Strings.get("LUMA_DIALOGUE_CAMPAIGN_END")).append("\n").append("\n").append(Strings.get("LUMA_MENU_LEVEL")).append("  ").append(this.canvas.levelIndex + 1).append("\n").append(Strings.get("LUMA_MENU_SCORE")).append("  ").append(String.valueOf(this.score)).append("\n").append(Strings.get("LUMA_MENU_HIGH_SCORE")).append("  ").append(this.canvas.highScores.elementAt(this.canvas.levelIndex).toString()).toString();
                            String titleB = Strings.get("LUMA_DIALOGUE_WIN_HEADER");
                            int midX = this.canvas.getWidth() / 2;
                            int midY = this.canvas.getHeight() / 2;
                            String closeB = Strings.get("LUMA_MENU_CLOSE");
                            this.canvas.showDialog(titleB, resultText, midX, midY, 0, "", closeB, "", -1, -1, new CloseAction(this.canvas));
                        }
                    } else {
                        String resultText = new StringBuffer().append(Strings.get("LUMA_MENU_LEVEL")).append("  ").append(this.canvas.levelIndex + 1).append("\n").append(Strings.get("LUMA_MENU_SCORE")).append("  ").append(String.valueOf(this.score)).append("\n").append(Strings.get("LUMA_MENU_HIGH_SCORE")).append("  ").append(this.canvas.highScores.elementAt(this.canvas.levelIndex).toString()).toString();
                        // Not won: next is offered only if a following level exists and is
                        // unlocked.
                        if (this.canvas.levelIndex < LumaCanvas.levels.length - 1 && !LumaCanvas.levels[this.canvas.levelIndex + 1].locked) {
                            String titleC = Strings.get("LUMA_DIALOGUE_WIN_HEADER");
                            int midX = this.canvas.getWidth() / 2;
                            int midY = this.canvas.getHeight() / 2;
                            String nextC = Strings.get("LUMA_DIALOGUE_NEXT");
                            String quitC = Strings.get("LUMA_DIALOGUE_QUIT");
                            int actionIdC = 103;
                            this.canvas.showDialog(titleC, resultText, midX, midY, 0, nextC, quitC, "", -1, -1, new ScreenKeyHandler(this.canvas, actionIdC));
                        } else {
                            String titleD = Strings.get("LUMA_DIALOGUE_WIN_HEADER");
                            int midX = this.canvas.getWidth() / 2;
                            int midY = this.canvas.getHeight() / 2;
                            String quitD = Strings.get("LUMA_DIALOGUE_QUIT");
                            int actionIdD = 104;
                            this.canvas.showDialog(titleD, resultText, midX, midY, 0, "", quitD, "", -1, -1, new ScreenKeyHandler(this.canvas, actionIdD));
                        }
                    }
                } else if (gameState == GS_GAME_OVER) {
                    String titleE = Strings.get("LUMA_DIALOGUE_LOSE_HEADER");
                    int midX = this.canvas.getWidth() / 2;
                    int midY = this.canvas.getHeight() / 2;
                    String replayE = Strings.get("LUMA_DIALOGUE_REPLAY");
                    String quitE = Strings.get("LUMA_DIALOGUE_QUIT");
                    int actionIdE = 105;
                    this.canvas.showDialog(titleE, "", midX, midY, 0, replayE, quitE, "", -1, -1, new ScreenKeyHandler(this.canvas, actionIdE));
                }
            }
        }
        if (frameCounter % 4 == 0) {
            this.canvas.sprites[0].nextFrame();
            this.canvas.sprites[1].nextFrame();
        }
        this.updatePickups();
        // The platform counts toward the furthest x, so the view can still reach it once the
        // walkers are gone.
        if (this.platform.x > bestX) {
            bestX = this.platform.x;
        }
        // The camera's right limit follows the furthest walker or the platform. It is frozen while
        // any effect is alive so explosions do not shift the view.
        if (this.effects.isEmpty()) {
            setBounds(this.minCamX, (int)(bestX * 0.6F) + this.titleOffsetX, this.maxCamY, this.minCamY);
        }
        clampCamera();
        // On the first update the camera jumps to its right limit, so the level opens on the far
        // end and the mode 4 and 5 sequence pans back.
        if (this.entering) {
            this.entering = false;
            this.cameraX = this.maxCamX;
        }
        // Running effects of steps 0 and 1 advance a frame every second update; an effect that has
        // stopped is removed (ei-- keeps the index).
        int effectStep = 1;
        if (effects.size() > 0) {
        	for (int ei = 0; ei < effects.size(); ei++) {
        		Counter effect;
        		if ((effect = (Counter)effects.elementAt(ei)).isRunning()) {
        			if (effect.step == 0) {
        				effectStep = 2;
        			} else if (effect.step == 1) {
        				effectStep = 2;
        			}
        			if (frameCounter % effectStep == 0) {
        				effect.count++;
        			}
        		} else {
        			effects.removeElement(effect);
        			ei--;
        		}
        	}
        }
        long nowMillis;
        // Delta capped at 100 ms, so a 250 ms stall steps physics by 0.1 s. Dead bullets are not
        // stepped.
        float dt = Math.min((nowMillis = System.currentTimeMillis()) - this.lastTimeMillis, 100L) / 1000.0F;
        for (int ai = this.objects.size() - 1; ai >= 0; ai--) {
            Actor obj;
            if (!((obj = (Actor)this.objects.elementAt(ai)) instanceof Ball) || !((Ball)obj).isDead()) {
                obj.update(dt);
            }
        }
        // minX is reset to the platform's left edge before separateActors widens it again. Without
        // the reset it could only ever shrink.
        this.minX = this.platform.x - (this.platform.width >> 1);
        separateActors();
        // Follows the aimed bullet: the target x keeps it 60 units (36 pixels) from the left edge
        // and the target y is at most 0; moves longer than tuning[22] = 50 are cut to 50 along the
        // same direction.
        if (this.aiming && this.aimedBullet != null) {
            int clampY = Math.min(0, (int)(this.aimedBullet.y * 0.6F) + 100);
            int targetX = (int)((this.aimedBullet.x - 60) * 0.6F);
            float dy = clampY - this.cameraY;
            float dx;
            float dist;
            if ((dist = (float)Math.sqrt((dx = targetX - this.cameraX) * dx + dy * dy)) > tuning[22]) {
                float unitX = dx / dist;
                float unitY = dy / dist;
                dx = unitX * tuning[22];
                dy = unitY * tuning[22];
            }
            this.scroll((int)dx, (int)dy);
            // Following stops once the bullet is 50 past the world's right end, below y 280, or
            // slower than 5 (speed squared under 25).
            if (this.aimedBullet.x > this.worldWidth + 50 || this.aimedBullet.y > 280 || this.aimedBullet.velocityX * this.aimedBullet.velocityX + this.aimedBullet.velocityY * this.aimedBullet.velocityY < 25.0F) {
                this.cancelAim();
            }
        }
        // Bullets are updated after physics and following, so one that died this step is removed
        // before the next render.
        this.updateBullets();
        this.lastTimeMillis = nowMillis;
    }
    /**
     * Adds to bullets only; objects is not touched here.
     */
    public final void addBullet(Ball bullet) {
        this.bullets.addElement(bullet);
    }
    /**
     * Its trail is kept in trails so render can still draw the path.
     */
    private void removeBullet(Ball bullet) {
        this.objects.removeElement(bullet);
        this.trails.addElement(bullet.trail);
        this.bullets.removeElement(bullet);
    }
    /**
     * Takes the unit out of every list it might be in.
     */
    private void removeActor(Actor actor) {
        this.objects.removeElement(actor);
        this.sortedActors.removeElement(actor);
        this.walkers.removeElement(actor);
        this.turrets.removeElement(actor);
    }
    public final void removePickup(Actor actor) {
        this.objects.removeElement(actor);
        this.pickups.removeElement(actor);
    }
    /**
     * Acts only while playing, and the meaning of the call depends on the mode. Mode 0 takes the
     * selected slot, mode 1 launches (a refused launch stays in 1), mode 2 returns to 1. Mode 3
     * splits an aimed bullet that has hit nothing yet, once per bullet.
     */
    public final boolean fireSelected() {
        if (this.gameState != GS_PLAYING) {
            return false;
        }
        switch (this.mode) {
            case 0:
                boolean fired = this.gameState == GS_PLAYING && this.slotCooldown == 0;
                if (fired) {
                    int slotType = this.queuedUnits[this.selectedSlot];
                    // Picking resets the highlight to slot 0 and starts the slot cooldown.
                    this.selectedSlot = 0;
                    this.slotCooldown = this.slotGap + this.slotSpacing;
                    // Types above 31 are stored as 31, so selectedIndex - 24 stays inside the 8
                    // entries of pickupForType.
                    if (slotType >= 32) {
                        slotType = 31;
                    }
                    this.player.selectedIndex = slotType;
                }
                if (fired) {
                    this.setMode(1);
                    // The camera then pans toward cameraAnchor at 50 per update; recentering lets
                    // scroll stop it there when it comes from the left.
                    if (this.cameraX < cameraAnchor) {
                        this.camVelocity = tuning[22];
                        recentering = true;
                    } else if (this.cameraX > cameraAnchor) {
                        this.camVelocity = -tuning[22];
                    }
                    return true;
                }
                break;
            // launchBall sets mode 3 again on success; on refusal mode 1 is restored so aiming
            // continues.
            case 1:
                this.setMode(3);
                if (this.launchBall()) {
                    return true;
                }
                this.setMode(1);
                return false;
            case 2:
                this.setMode(1);
                return true;
            case 3:
            {
                if (this.aimedBullet == null || this.aimedBullet.getObject() == null || !(this.aimedBullet.getObject() instanceof ObjectType)) {
                    break;
                }
                ObjectType objType;
                switch ((objType = (ObjectType)this.aimedBullet.getObject()).type) {
                    // Splits into three type 34 bullets: one keeps the velocity, two get a
                    // sideways offset of length 50. Example: velocity (100, 0) gives (100, 0),
                    // (100, -50) and (100, 50). Health and hit state carry over and the camera
                    // follows the straight one.
                    case 25: {
                        if (this.aimedBullet.hasHit) break;
                        int fx = this.aimedBullet.x;
                        int gy = this.aimedBullet.y;
                        Ball b1 = this.player.createSprite(34, fx, gy);
                        Ball b2 = this.player.createSprite(34, fx, gy);
                        Ball b3 = this.player.createSprite(34, fx, gy);
                        b1.health = this.aimedBullet.health;
                        b2.health = this.aimedBullet.health;
                        b3.health = this.aimedBullet.health;
                        b1.hasHit = this.aimedBullet.hasHit;
                        b2.hasHit = this.aimedBullet.hasHit;
                        b3.hasHit = this.aimedBullet.hasHit;
                        addBullet(b1);
                        addBullet(b2);
                        addBullet(b3);
                        float spd = (float)Math.sqrt(this.aimedBullet.velocityX * this.aimedBullet.velocityX + this.aimedBullet.velocityY * this.aimedBullet.velocityY);
                        float perpX = -this.aimedBullet.velocityX * 50.0F / spd;
                        float perpY = this.aimedBullet.velocityY * 50.0F / spd;
                        b1.velocityX = this.aimedBullet.velocityX;
                        b1.velocityY = this.aimedBullet.velocityY;
                        b2.velocityX = this.aimedBullet.velocityX + perpY;
                        b2.velocityY = this.aimedBullet.velocityY + perpX;
                        b3.velocityX = this.aimedBullet.velocityX - perpY;
                        b3.velocityY = this.aimedBullet.velocityY - perpX;
                        b1.mode = 2;
                        b2.mode = 2;
                        b3.mode = 2;
                        b1.setFrames(LumaCanvas.bulletFrames[2][2], 2);
                        b2.setFrames(LumaCanvas.bulletFrames[2][2], 2);
                        b3.setFrames(LumaCanvas.bulletFrames[2][2], 2);
                        this.removeBullet(this.aimedBullet);
                        this.aimedBullet = b1;
                        return true;
                    }
                    // Replaced by one type 35 bullet 1.5 times as fast, floored: (40, -30) becomes
                    // (60, -45).
                    case 27: {
                        if (this.aimedBullet.hasHit) break;
                        Ball b1 = this.player.createSprite(35, this.aimedBullet.x, this.aimedBullet.y);
                        b1.health = this.aimedBullet.health;
                        b1.hasHit = this.aimedBullet.hasHit;
                        addBullet(b1);
                        b1.velocityX = (float)Math.floor(this.aimedBullet.velocityX * 1.5F);
                        b1.velocityY = (float)Math.floor(this.aimedBullet.velocityY * 1.5F);
                        this.removeBullet(this.aimedBullet);
                        this.aimedBullet = b1;
                        b1.mode = 2;
                        b1.setFrames(LumaCanvas.bulletFrames[3][2], 2);
                        return true;
                    }
                    // Splits into a type 37 bullet on the same course and a type 36 one 20 below,
                    // moving right at 60 with a fifth of the vertical speed; the camera follows
                    // the latter.
                    case 28: {
                        if (this.aimedBullet.hasHit) break;
                        int fx = this.aimedBullet.x;
                        int gy = this.aimedBullet.y;
                        Ball b1 = this.player.createSprite(37, fx, gy);
                        Ball b2 = this.player.createSprite(36, fx, gy + 20);
                        b1.health = this.aimedBullet.health;
                        b2.health = this.aimedBullet.health;
                        b1.hasHit = this.aimedBullet.hasHit;
                        b2.hasHit = this.aimedBullet.hasHit;
                        addBullet(b1);
                        addBullet(b2);
                        b1.velocityX = this.aimedBullet.velocityX;
                        b1.velocityY = this.aimedBullet.velocityY;
                        b2.velocityX = 60.0F;
                        b2.velocityY = this.aimedBullet.velocityY * 0.2F;
                        this.removeBullet(this.aimedBullet);
                        this.aimedBullet = b2;
                        return true;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }
    /**
     * A won round goes to the canvas's round end, a lost one to the in-game menu; in play nothing
     * happens.
     */
    public final void resume() {
        switch (this.gameState) {
            case GS_ROUND_WON:
                this.canvas.onRoundEnd();
                return;
            case GS_GAME_OVER:
                this.canvas.setState(LumaCanvas.STATE_INGAME_MENU);
                return;
            default:
                return;
        }
    }
    /**
     * Refused while a slot move is running; wraps from slot 0 to slot 4.
     */
    public final void selectPrevSlot() {
        if (this.gameState != GS_PLAYING) {
            return ;
        }
        if (this.slotCooldown != 0) {
			return;
		}
        if (this.selectedSlot > 0) {
			this.selectedSlot--;
			this.slotCooldown = this.slotGap + this.slotSpacing;
        } else {
			this.selectedSlot = this.queuedUnits.length - 1;
			this.slotCooldown = this.slotGap + this.slotSpacing;
        }
    }
    /**
     * Like selectPrevSlot in the other direction, wrapping from 4 to 0, with a negative cooldown.
     */
    public final void selectNextSlot() {
        if (this.gameState != GS_PLAYING) {
            return;
        }
        if (this.slotCooldown == 0) {
			if (this.selectedSlot < this.queuedUnits.length - 1) {
				this.selectedSlot++;
				this.slotCooldown = -(this.slotGap + this.slotSpacing);
			} else {
				this.selectedSlot = 0;
				this.slotCooldown = -(this.slotGap + this.slotSpacing);
			}
			return;
		}
    }
    /**
     * Moving left with negative velocity, the camera stops exactly at cameraAnchor when it would
     * cross it; moving right, it stops there only while recentering is set. Example: anchor 100,
     * cameraX 120 and dx -35 stop at 100 with velocity 0.
     */
    private void scroll(int dx, int dy) {
        if (this.camVelocity < 0) {
        	if (this.cameraX > cameraAnchor && this.cameraX + dx <= cameraAnchor) {
                this.cameraX = cameraAnchor;
                this.camVelocity = 0;
            } else {
            	this.cameraX += dx;
            }
        } else if (this.cameraX < cameraAnchor && this.cameraX + dx >= cameraAnchor && recentering) {
            this.cameraX = cameraAnchor;
            this.camVelocity = 0;
        } else {
        	this.cameraX += dx;
        }
        this.cameraY += dy;
        this.clampCamera();
    }
    /**
     * A manual pan stops following the bullet and drops momentum.
     */
    public final void nudge(int dx) {
        this.scroll(dx, 0);
        this.cancelAim();
        this.camVelocity = 0;
    }
    /**
     * Also ends a mode 4 wait or mode 5 pan, going straight to slot choice.
     */
    public final void cancelAim() {
        this.aiming = false;
        this.cameraY = 0;
        if (this.mode == 4 || this.mode == 5) {
            this.setMode(0);
        }
    }
    public final void turnAim(float dx) {
        if (this.gameState != GS_PLAYING) {
            return;
        }
        this.player.addAngle(dx);
    }
    /**
     * Power changes through the launcher, then the touch pivot shift is updated to match.
     */
    public final void pullAim(float dy) {
        if (this.gameState != GS_PLAYING) {
            return;
        }
        this.player.addPower(dy);
        this.updateAimOffset();
    }
    /**
     * Sets angle and power from the drag relative to the launcher pivot, only after a touch press
     * armed aiming. dy squared is doubled (tuning[6] = 2) under the root, the result is scaled
     * back by 0.6, and tuning[5] = 37 turns it into power: a 30-pixel horizontal drag gives 50 *
     * 37 = 1850.
     */
    public final boolean onDragAim(int x, int y) {
        if (!aimReady) {
            return false;
        }
        int[] anchor = this.worldToScreen((int)(this.player.x - this.player.originX), (int)(this.player.y - this.player.originY));
        int dx = x - anchor[0];
        int dy = y - anchor[1];
        float dist = (float)Math.sqrt(dx * dx + dy * dy * tuning[6]) / 0.6F;
        double dyD = dy;
        double dxD = dx;
        double angle;
        // True when dx is 0 or negligible beside dy, giving plus or minus 90 degrees; otherwise
        // this computes atan2(dy, dx) from the series atan with quadrant fixes.
        if (dyD + dxD == dyD) {
            angle = dyD >= 0.0 ? 1.5707963267948966 : -1.5707963267948966;
        } else {
            double atanVal;
            double atanSigned = (atanVal = dyD / dxD) > 0.0 ? atanRange(atanVal) : -atanRange(-atanVal);
            angle = dxD < 0.0 ? atanSigned <= 0.0 ? atanSigned + 3.141592653589793 : atanSigned - 3.141592653589793 : atanSigned;
        }
        float deg;
        // Stored as 180 minus the screen angle, wrapped into -180..180: dragging straight left of
        // the pivot gives 0, straight right 180, straight down 90 and straight up -90.
        if ((deg = (float)(180.0 - Math.toDegrees(angle))) > 180.0F) {
            deg -= 360.0F;
        }
        if (this.gameState == GS_PLAYING) {
            this.player.setAngle(deg);
        }
        float pwr = dist * tuning[5];
        if (this.gameState == GS_PLAYING) {
            this.player.setPower(pwr);
            this.updateAimOffset();
        }
        this.updateAimOffset();
        return true;
    }
    /**
     * When the pull passes tuning[3] - 30 = 70, the touch pivot moves by the excess along the aim
     * direction, e.g. travelDistance 90 shifts it 20; otherwise the shift is 0.
     */
    private void updateAimOffset() {
        float pull;
        if ((pull = this.player.travelDistance) > tuning[3] - 30.0F) {
            float extra = pull - tuning[3] + 30.0F;
            aimOffsetX = (int)(this.player.cosAngle * extra);
            aimOffsetY = (int)(this.player.sinAngle * extra);
            return;
        }
        aimOffsetX = 0;
        aimOffsetY = 0;
    }
    /**
     * Maps a touch in the panel column (x under 57) to a slot. Example with slotsBaseY 276 and
     * cameraY 0: y 250 gives rel 58 and slot (58 + 2) / 33 - 1 = 0; y 200 gives rel 108 and slot
     * 2.
     */
    public final boolean hitSlot(int x, int y) {
        int slotIdx;
        if (this.gameState != GS_PLAYING) {
            return false;
        }
        int rel = -(y + this.cameraY - this.slotsBaseY - this.slotSpacing - this.slotGap / 2);
        if (x < 25 + this.slotSpacing && rel >= 0 && (slotIdx = (rel + (this.slotGap << 1)) / (this.slotSpacing + this.slotGap) - 1) >= 0 && slotIdx < this.queuedUnits.length) {
            this.selectedSlot = slotIdx;
            return true;
        }
        return false;
    }
    /**
     * Ignored while a shot, intro, return pan or end state runs, while dragging, or while the held
     * pan velocity is beyond 2. A touch within tuning[3] of the shifted pivot arms aiming, and in
     * mode 0 it also takes the selected slot first.
     */
    public final boolean onTouchPress(int x, int y) {
        if (this.mode != 3 && this.mode != 6 && this.mode != 4 && this.mode != 5) {
            if (this.gameState != GS_PLAYING) {
                return false;
            }
            if (dragPower || dragCannon || this.savedVelocity > 2.0F || this.savedVelocity < -2.0F) {
                return false;
            }
            int[] anchor = this.worldToScreen((int)(this.player.x - this.player.originX), (int)(this.player.y - this.player.originY));
            // The hit circle is centred on the pivot shifted by the aim offset, with a radius of
            // tuning[3] = 100 pixels.
            int dx = x - anchor[0] - aimOffsetX;
            int dy = y - anchor[1] - aimOffsetY;
            if (dx * dx + dy * dy < tuning[3] * tuning[3]) {
                if (this.mode == 0) {
                    this.fireSelected();
                }
                aimReady = true;
                return true;
            }
        }
        return false;
    }
    /**
     * A cannon drag starts inside the screen rectangle between world (0, aimOriginY) and
     * (aimOriginX, dragAnchorY); refused while aiming is armed.
     */
    public final boolean onTouchDragCannon(int x, int y) {
        if (aimReady) {
            return false;
        }
        int[] leftAnchor = this.worldToScreen(0, this.aimOriginY);
        int[] rightAnchor = this.worldToScreen(this.aimOriginX, this.dragAnchorY);
        if (rectOverlaps(x, y, leftAnchor[0], rightAnchor[0], leftAnchor[1], rightAnchor[1])) {
            dragCannon = true;
            return true;
        }
        return false;
    }
    /**
     * The same test for the power drag rectangle.
     */
    public final boolean onTouchDragPower(int x, int y) {
        if (aimReady) {
            return false;
        }
        int[] leftAnchor = this.worldToScreen(this.aimMinX, this.aimMinY);
        int[] rightAnchor = this.worldToScreen(this.aimMaxX, this.aimMaxY);
        if (rectOverlaps(x, y, leftAnchor[0], rightAnchor[0], leftAnchor[1], rightAnchor[1])) {
            dragPower = true;
            return true;
        }
        return false;
    }
    /**
     * Refused while a cannon or power drag is active, or while touching unless aiming is armed.
     * Old trails are cleared so only this shot's path gets recorded. shotCount grows only when a
     * bullet is actually fired; it rotates the slot types and limits the level 0 hints.
     */
    public final boolean launchBall() {
        int frameKind;
        if (this.gameState != GS_PLAYING) {
            return false;
        }
        if (dragPower || dragCannon) {
            return false;
        }
        if (touching && !aimReady) {
            return false;
        }
        aimReady = false;
        this.trails.removeAllElements();
        this.setMode(3);
        this.aimedBullet = this.player.fire();
        this.aiming = true;
        if (this.aimedBullet != null) {
            ObjectType objT;
            this.aimedBullet.mode = 1;
            if (this.aimedBullet != null && this.aimedBullet.getObject() != null && this.aimedBullet.getObject() instanceof ObjectType) {
                // Types 24 to 28 and 30 get the frame table for mode 1, picked by their effect
                // kind in spriteOffsets.
                switch ((objT = (ObjectType)this.aimedBullet.getObject()).type) {
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 30: {
                        frameKind = spriteOffsets[objT.type - 24][2];
                        this.aimedBullet.setFrames(LumaCanvas.bulletFrames[frameKind][this.aimedBullet.mode], 2);
                        break;
                    }
                    default:
                        break;
                }
            }
            this.addBullet(this.aimedBullet);
            this.shotCount++;
            return true;
        }
        this.setMode(1);
        return false;
    }
    /**
     * Types 24 to 41 read tuning[38] to tuning[55]; any other kind gets 100.
     */
    public static int shotPower(int kind) {
        if (kind >= 24 && kind < 42) {
            return (int)tuning[kind - 24 + 38];
        }
        return 100;
    }
    /**
     * Halves round up for non-negative values: 2.5 gives 3, 2.4 gives 2. A negative value has a
     * negative remainder and is truncated toward 0, so -2.7 gives -2.
     */
    static int round(float v) {
        int out;
        if (v % 1.0F < 0.5F) {
            out = (int)v;
        } else {
            out = (int)v + 1;
        }
        return out;
    }
    // rational approximation of atan(t), accurate for small |t|
    private static double atanPoly(double t) {
        double t2 = t * t;
        return (((((t2 * 16.15364129822302 + 268.42548195503974) * t2 + 1153.029351540485) * t2 + 1780.406316433197) * t2 + 896.7859740366387) / (((((t2 + 58.95697050844462) * t2 + 536.2653740312153) * t2 + 1666.7838148816338) * t2 + 2079.33497444541) * t2 + 896.7859740366387)) * t;
    }
    // atan for t >= 0, reduced to the range where atanPoly is accurate
    private static double atanRange(double t) {
        // Below tan(22.5 degrees) the series is used directly.
        if (t < 0.41421356237309503) {
            return atanPoly(t);
        }
        // Above tan(67.5 degrees): atan t = pi/2 - atan(1/t).
        if (t > 2.414213562373095) {
            return 1.5707963267948966 - atanPoly(1.0 / t);
        }
        // In between: atan t = pi/4 + atan((t - 1) / (t + 1)); t = 1 gives pi/4.
        return 0.7853981633974483 + atanPoly((t - 1.0) / (t + 1.0));
    }
    /**
     * Advances the ring before use; popupIndex is static and not reset per World. Each popup lives
     * 30 updates and rises 3 units per update, 90 in all.
     */
    public static void showDamagePopup(int value, int x, int y) {
        FloatingText popup;
        if (popupIndex == 4) {
            popupIndex = 0;
        } else {
            popupIndex++;
        }
        popup = popups[popupIndex];
        popup.text = String.valueOf(value);
        popup.life = 30;
        popup.x = x;
        popup.y = y;
        popup.vx = 0;
        popup.vy = -3;
    }
    /**
     * canvas.milestoneCount is raised on each milestone, and sound plays from the third on. The
     * player sprites switch to the hit frames until flashTimer runs out.
     */
    private void onMilestone() {
    	this.canvas.milestoneCount++;
        if (this.canvas.milestoneCount >= 3) {
            Sound.instance.play(0);
        }
        this.flashTimer = (int)tuning[18];
        this.canvas.sprites[0].setFrameSequence(LumaCanvas.hitFrames0);
        this.canvas.sprites[1].setFrameSequence(LumaCanvas.hitFrames1);
    }
    /**
     * Ignored outside play. Power is clamped to 0..tuning[1], e.g. 140 + 20 stores 150, and the
     * first time it reaches the cap a milestone fires, once per World. Each call restarts the
     * 25-update hold before the gauge moves.
     */
    public final void addPower(int amount) {
        if (this.gameState != GS_PLAYING) {
            return;
        }
        this.power += amount;
        if (this.power >= tuning[TUNING_MAX_POWER]) {
            this.power = (int)tuning[TUNING_MAX_POWER];
            if (!this.overloaded) {
                this.overloaded = true;
                this.onMilestone();
            }
        }
        if (this.power < 0) {
            this.power = 0;
        }
        this.powerHoldTimer = 25;
    }
    /**
     * Sets camera limits for a view of viewX by viewY: x from 0 to worldWidth - viewX, y from
     * -viewY to 0. cameraAnchor puts the launcher two thirds across: at screen x 300 with viewX
     * 240 it is 300 - 160 = 140, and never below 0.
     */
    public final void setViewport(int viewX, int viewY) {
        this.titleOffsetX = -(int)(viewX * tuning[8]);
        this.setBounds(0, this.worldWidth - viewX, 0, -viewY);
        if ((cameraAnchor = (int)(this.player.x * 0.6F - (viewX << 1) / 3)) < 0) {
            cameraAnchor = 0;
        }
    }
    /**
     * The pan velocity is parked in savedVelocity for five updates of holdTimer. update clears it
     * when holdTimer reaches 1 and the velocity is small.
     */
    final void holdCamera() {
        touching = true;
        this.savedVelocity = this.camVelocity;
        this.holdTimer = 5;
        this.camVelocity = 0;
        if (this.mode == 5) {
            this.setMode(0);
        }
    }
    /**
     * Pans by the distance from the canvas's pointer x, unless a drag or armed aim is in progress.
     */
    final void onPanDrag(int x) {
        if (!dragCannon && !dragPower && !aimReady) {
            this.panCamera(this.canvas.pointerX - x);
        }
    }
    /**
     * All four flags are static, so this clears them for every World.
     */
    static void resetDragFlags() {
        touching = false;
        dragCannon = false;
        dragPower = false;
        aimReady = false;
    }
    /**
     * Only when the world is wider than the view: adds half the drag to the pan speed, capped at
     * tuning[11] = 35 either way. A rightward speed turns recentering off.
     */
    final void panCamera(float dx) {
        if (this.worldWidth > this.canvas.viewWidth) {
            this.camVelocity += dx / 2.0F;
            if (this.camVelocity + this.canvas.viewWidth > this.worldWidth) {
                this.camVelocity = this.worldWidth - this.canvas.viewWidth;
            }
            if (this.camVelocity > tuning[11]) {
                this.camVelocity = tuning[11];
            } else if (this.camVelocity < -tuning[11]) {
                this.camVelocity = -tuning[11];
            }
            if (this.camVelocity > 0) {
                recentering = false;
            }
        }
    }
    /**
     * Inclusive point-in-rectangle test that first orders the corners, so they may come in any
     * order. Example: (5, 5) is inside corners (10, 0) and (0, 10).
     */
    static boolean rectOverlaps(int px, int py, int x1, int x2, int y1, int y2) {
        if (x1 > x2) {
        	int swapX = x1;
        	x1 = x2;
        	x2 = swapX;
        }
        if (y2 > y1) {
        	int swapY = y2;
        	y2 = y1;
        	y1 = swapY;
        }
        if (px > x2) {
            return false;
        }
        if (px < x1) {
            return false;
        }
        if (py > y1) {
            return false;
        }
        if (py < y2) {
            return false;
        }
        return true;
    }
}
