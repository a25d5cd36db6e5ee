package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.Graphics;


class Unit
{
    static int globalCounter;
    private static int[] lookupTable;
    private static boolean dirtyHistory;
    static int frameTick;
    public static int cooldown2;
    private static int[] bonusList;
    static int countdownTime;
    private static int curveStartX;
    private static int cursorX;
    private static int cursorY;
    private static int curveEndY;
    private static int curveCtrlX;
    private static int curveCtrlY;
    private static int moveStep;
    private static int moveSteps;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int gridSize;
    static int[][] attackTable;
    static boolean globalFlag;
    private static Unit[][] unitGrid;
    static Unit currentOwner;
    public static MapCell[] entries;
    public static int currentLevel;
    static boolean busy;
    private static short[] dataBuffer;
    private static int[] tempRect;
    private static int[][] costTable;
    static int coinCount;
    static int lastYYFrame;
    static int activeEffects;
    static int extraCount;
    public static int actionMode;
    public static int pendingBonus;
    public static int spawnCounter;
    private static int attackFlag;
    private static int busyTimer;
    private static int attackCooldown;
    private static int lastValue;
    private static Unit[] pendingUnits;
    private static int pendingCount;
    private static int[] resourceCounts;
    private static int messageValue;
    private static int budget;
    private static int[] trailPositions;
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    private int heightFixed;
    int altitude;
    int speedX;
    int speedY;
    int velX;
    int velY;
    int forceX;
    int forceY;
    int screenX;
    int screenY;
    private int height;
    int flags;
    int[] attrs;
    int cooldown;
    int[] hitBox;
    int[] bounds2;
    int[] targetPos;
    int facing;
    int cooldown3;
    int timer;
    boolean dirty;
    TileMapManager sprite;
    TileMapManager altSprite;
    Animation2 animator;
    ScriptTrack effect;
    Unit companion;
    Unit target;
    Unit target2;
    Unit carrier;
    MapCell pathNode;
    Unit creator;
    public MapCell lastPosition;
    TileMapManager bodyAnim;
    TileMapManager effectA;
    int[] slotValues = new int[13];
    private boolean active = true;
    private int stepCount = 0;
    
    
    /**
     * Damage applies only while attrs[0] is above 0 and the unit has no mover. State 0 and state
     * 15 are excluded, so a unit already in 15 is never hit again. A zero n3 is ignored.
     */
    private void applyDamage(final int n, final int n2, final int n3) {
        if (this.attrs[0] > 0 && !this.hasMover() && this.state != 0 && this.state != 15 && n3 != 0) {
            final int[] attrs = this.attrs;
            final int n4 = 0;
            attrs[n4] -= n;
            if (this.attrs[n4] <= 0) {
                this.setState(15);
            }
            else if ((this.state != 3 && this.state != 6 && this.state != 7 && this.state != 8 && this.state != 9 && this.state != 10 && this.state != 11 && this.state != 12 && this.state != 13 && this.state != 14) && n2 != 21) {
                this.setState(3);
            }
            // The animation refresh runs on both branches, including the switch to state 15.
            this.updateAnims(0);
        }
    }
    
    static int withFlag(final int n, final int n2) {
        return n | n2;
    }
    
    /**
     * An existing manager is reused only if it draws the same source; otherwise a new one starts
     * at the current screen position. The sequence is set only once the old one has finished, so a
     * running one is not cut off.
     */
    private TileMapManager getOrCreateSprite(final BitmapFont source, final TileMapManager tileMapManager, final int init, final int n) {
        TileMapManager tileMapManager2;
        if (tileMapManager != null && tileMapManager.getSource() == source) {
            tileMapManager2 = tileMapManager;
        }
        else {
            tileMapManager2 = new TileMapManager(source, this.screenX, this.screenY);
        }
        if (tileMapManager2.isFinished()) {
            tileMapManager2.setSequence(init, n);
        }
        return tileMapManager2;
    }
    
    /**
     * An owner that is null means GameEngine.player. Flag 2048 is always added to a spawned unit,
     * and flags 1024 and 512 are copied from the owner.
     */
    public static void spawnUnit(final int n, final int n2, final int n3, final int arg, final boolean b, final boolean b2, final boolean b3, final boolean b4, final Unit d) {
        GameEngine.triggerEvent(17);
        Unit unit = null;
        if (b3) {
            if (b4) {
                unit = GameEngine.spawn(n2, n3, n, 3);
            }
        }
        else if (Unit.actionMode >= 0) {
            unit = GameEngine.spawn(n2, n3, n, Unit.actionMode);
            if (unit != null) {
                final int level;
                switch (Unit.actionMode) {
                    case 0: {
                        level = GameEngine.getLevelOf(25);
                        break;
                    }
                    case 1: {
                        level = GameEngine.getLevelOf(26);
                        break;
                    }
                    default: {
                        level = 0;
                        break;
                    }
                }
                final int n4;
                switch (level) {
                    case 1: {
                        n4 = 110;
                        break;
                    }
                    case 2: {
                        n4 = 120;
                        break;
                    }
                    case 3: {
                        n4 = 130;
                        break;
                    }
                    default: {
                        n4 = 0;
                        break;
                    }
                }
                // Level 1..3 maps to 110, 120 or 130 in attrs[3]. pendingBonus is cleared straight
                // after, so it is always 0 once this returns.
                if ((Unit.pendingBonus = n4) > 0) {
                    unit.attrs[3] = Unit.pendingBonus;
                    Unit.pendingBonus = 0;
                }
            }
        }
        Unit owner = d;
        if (d == null) {
            owner = GameEngine.player;
        }
        if (unit != null) {
            unit.addFlag(2048);
            if (owner.hasFlag(1024)) {
                unit.addFlag(1024);
            }
            if (owner.hasFlag(512)) {
                unit.addFlag(512);
            }
        }
        GameEngine.adjustResource(arg);
        // The HUD is refreshed only when asked for and the adjustment is negative.
        if (b && arg < 0) {
            GameEngine.refreshHud();
        }
        if (b2) {
            GameEngine.showEffect(2, 4, 16);
        }
    }
    
    private void setActionMode(final int forward, final int strafe, final int direction, final boolean differential, final boolean move, final boolean rotate, final int mode) {
        Unit.actionMode = mode;
        // Uses the actionMode branch of spawnUnit, with this unit as owner, -1 as the resource
        // adjustment, and both HUD refresh and effect turned on.
        spawnUnit(46, forward, strafe, -1, true, true, false, true, this);
    }
    
    /**
     * A null font does nothing. Smoothing and marker mode are always set together.
     */
    private static void applyRenderState(final BitmapFont bitmapFont, final boolean smoothing, final int n) {
        if (bitmapFont != null) {
            bitmapFont.setSmoothing(smoothing);
            bitmapFont.setMarkerMode(smoothing);
            BitmapFont.resetState(n);
        }
    }
    
    private static void drawQuad(final BitmapFont bitmapFont, final int[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
        // n3 and n4 have 8 fractional bits. Shifting right gives whole pixels, so 0x1280 becomes
        // 18.
        bitmapFont.getFrameRect(array, n, n2, n3 >> 8, n4 >> 8, n5);
        // back to fixed point
        array[0] <<= 8;
        array[1] <<= 8;
        array[2] <<= 8;
        array[3] <<= 8;
    }
    
    /**
     * Always dispatches with n2 = 0 and b = true. For a kind 1 target this means the chase branch
     * never runs.
     */
    private void interact(final Unit unit, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        this.dispatchAction(unit, n, 0, n3, n4, n5, 0, n6, true);
    }
    
    /**
     * The handler depends on the target's kind; kinds not listed do nothing.
     */
    private void dispatchAction(final Unit unit, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final boolean b) {
        switch (unit.kind) {
            case 1: {
                unit.updateAction(n, n2, n7, b);
                // A kind 1 target turns on this unit only for n2 of 2 or 3, and only while alive,
                // not blocked, in none of roles 3..5, and outside states 40..42.
                if ((n2 == 2 || n2 == 3) && !isDead(unit) && !unit.hasRole4() && !unit.isBlocked() && !unit.hasRole5() && !unit.hasRole3() && unit.state != 41 && unit.state != 42 && unit.state != 40) {
                    unit.chaseTarget(this);
                    break;
                }
                break;
            }
            case 0: {
                // A kind 0 target always routes the hit to GameEngine.player, not to the unit
                // itself.
                GameEngine.player.applyHit(this, n, n2);
                break;
            }
            case 41: {
                unit.updateAction(n, n2, b);
                break;
            }
            case 11: {
                if (n2 == 1 || n2 == 2) {
                    Unit.busyTimer = 48;
                    break;
                }
                break;
            }
            case 12: {
                unit.takeDamage(n, n5);
                break;
            }
            case 39: {
                unit.takeDamage(n3, n4, n, n2, n5);
                break;
            }
            case 22: {
                unit.updateState(n, n2, b);
                break;
            }
            case 14: {
                unit.applyDamage(n, n2, n5);
                break;
            }
            case 19: {
                // Kind 19 reacts only to positive n with attrs[0] = 14. getAnim 2 or 12 gives
                // performAction(false), and 4..8 gives performAction(true).
                if (n > 0 && unit.attrs[0] == 14) {
                    if (unit.getAnim() == 2 || unit.getAnim() == 12) {
                        unit.performAction(false);
                        break;
                    }
                    final int posX = unit.getAnim();
                    if (unit.attrs[0] == 14 && (posX == 4 || posX == 7 || posX == 8 || posX == 5 || posX == 6)) {
                        unit.performAction(true);
                    }
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    private void interactWith(final Unit unit, final int n, final int n2, final int n3, final int n4, final int n5, final boolean b) {
        this.dispatchAction(unit, n, n2, n3, n4, n5, 0, -1, b);
    }
    
    private void placeSprite(final TileMapManager tileMapManager, final int drawFlags) {
        if (tileMapManager != null) {
            // facing is used as the palette id.
            tileMapManager.setPaletteId(this.facing);
            tileMapManager.drawFlags = drawFlags;
            tileMapManager.setPosition(this.screenX, this.screenY);
            tileMapManager.draw();
        }
    }
    
    private static void placeSpriteAt(final TileMapManager tileMapManager, final int n, final int n2, final int drawFlags) {
        if (tileMapManager != null) {
            tileMapManager.drawFlags = drawFlags;
            tileMapManager.setPosition(n, n2);
            tileMapManager.draw();
        }
    }
    
    /**
     * This runs only when the glyph has more than n3 frames; otherwise the array is left as it
     * was. The speed offset goes in before any scaling, so it is scaled along with the rect.
     */
    private void clipSprite(final TileMapManager tileMapManager, final int n, final int n2, final int n3, final int[] array, final int n4) {
        final int glyphType = tileMapManager.getSource().getGlyphType(n, n2);
        if (tileMapManager.getSource().getFrameCount(glyphType) > n3) {
            tileMapManager.getSource().drawGlyphs(n, n2, n3, array, n4 & 0x7);
            array[0] += this.speedX >> 8;
            array[1] += this.speedY >> 8;
            // Unscaled path, used when attrs[33] is 0, 100 or below 0. Entries 2 and 3 become
            // right and bottom edges by adding the left and top.
            if (this.kind != 0 || this.attrs[33] <= 0 || this.attrs[33] == 100) {
                array[0] += this.posX >> 8;
                array[1] += this.posY >> 8;
                array[2] += array[0];
                array[3] += array[1];
            }
            else {
                // kind 0 is scaled by attrs[33] percent
                array[0] = array[0] * this.attrs[33] / 100 + (this.posX >> 8);
                array[1] = array[1] * this.attrs[33] / 100 + (this.posY >> 8);
                if (n3 != 2) {
                    array[2] = array[2] * this.attrs[33] / 100 + array[0];
                    array[3] = array[3] * this.attrs[33] / 100 + array[1];
                }
            }
            // Results go back to 8 fractional bits, like posX.
            array[0] <<= 8;
            array[1] <<= 8;
            array[2] <<= 8;
            array[3] <<= 8;
        }
    }
    
    private static void markSpriteFlag(final TileMapManager tileMapManager, final boolean b) {
        // Only bit 0 is set; other draw flags are kept.
        tileMapManager.drawFlags |= 0x1;
    }
    
    /**
     * Null counts as dead. Each kind checks its own attrs slot against zero. Kinds 4, 7 and 11,
     * and any kind not listed, are never dead.
     */
    static boolean isDead(final Unit unit) {
        final boolean b = true;
        if (unit == null) {
            return true;
        }
        if (unit.kind == 12 && unit.attrs[0] <= 0) {
            return true;
        }
        Label_0127: {
            if (unit.kind == 22) {
                if (unit.attrs[1] <= 0) {
                    break Label_0127;
                }
            }
            else {
                if (unit.kind == 1) {
                    if (unit.attrs[2] <= 0) {
                        break Label_0127;
                    }
                    return false;
                }
                else if (unit.kind == 41) {
                    if (unit.attrs[1] <= 0) {
                        break Label_0127;
                    }
                    return false;
                }
                else {
                    if (unit.kind == 14) {
                        if (unit.attrs[0] <= 0) {
                            break Label_0127;
                        }
                        return false;
                    }
                    else {
                        if (unit.kind == 4) {
                            return false;
                        }
                        // Kind 19 with attrs[0] = 14 is dead only when getAnim() returns -1.
                        if (unit.kind == 19 && unit.attrs[0] == 14) {
                            if (unit.getAnim() == -1) {
                                break Label_0127;
                            }
                            return false;
                        }
                        else if (unit.kind == 39) {
                            if (unit.attrs[6] <= 0) {
                                break Label_0127;
                            }
                            return false;
                        }
                        else {
                            if (unit.kind == 11) {
                                return false;
                            }
                            if (unit.kind == 7) {
                                return false;
                            }
                        }
                    }
                }
            }
            return false;
        }
        return b;
    }
    
    private boolean isAdjacent(final Unit unit, final int n) {
        if (unit == null) {
            return false;
        }
        // Both hit boxes are refreshed before the test. An empty box on either side is never
        // adjacent.
        this.updateRect(1);
        unit.updateRect(1);
        final int[] hitBox = this.hitBox;
        final int[] hitBox2 = unit.hitBox;
        return !GameEngine.isEmptyRect(hitBox) && !GameEngine.isEmptyRect(hitBox2) && GameEngine.rectsOverlap(hitBox, hitBox2);
    }
    
    public static boolean onOpposingSides(final Unit unit, final Unit unit2) {
        // True when exactly one of the two has flag 1024.
        return (unit.hasFlag(1024) && !unit2.hasFlag(1024)) || (!unit.hasFlag(1024) && unit2.hasFlag(1024));
    }
    
    public static boolean canAffect(final Unit unit, final Unit unit2, final boolean b) {
        // Units on one layer (canInteract) affect each other; flag 16384 on either unit allows it
        // across layers too.
        return canInteract(unit, unit2) || unit.hasFlag(16384) || unit2.hasFlag(16384);
    }
    
    private boolean isAnimationDone(final int n) {
        return this.bodyAnim.getSequence() == n && this.bodyAnim.isFinished();
    }
    
    static int withoutFlag(final int n, final int n2) {
        return ~n2 & n;
    }
    
    /**
     * Returns null when spawning is not allowed, so callers must check. Restricted mode blocks
     * types 4, 24, 32 and 51. Otherwise blocked default mode stops type 0.
     */
    static Unit spawnAt(final int n, final int n2, final int n3) {
        boolean allowed;
        check: {
            if (GameEngine.isSpawnRestricted()) {
                switch (n3) {
                    case 4:
                    case 24:
                    case 32:
                    case 51: {
                        allowed = false;
                        break check;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if (GameEngine.isDefaultSpawnBlocked() && n3 == 0) {
                allowed = false;
                break check;
            }
            // Type 0 is capped in both modes: a third one is refused while two kind 15 units with
            // attrs[0] = 0 exist.
            if (n3 == 0) {
                // no new one once two of this type exist
                int count = 0;
                for (int i = 0; i < GameEngine.unitCount; ++i) {
                    final Unit unit = GameEngine.units[i];
                    if (unit.kind == 15 && unit.attrs[0] == n3) {
                        ++count;
                        if (n3 == 0 && count >= 2) {
                            allowed = false;
                            break check;
                        }
                    }
                }
            }
            allowed = true;
        }
        if (!allowed) {
            return null;
        }
        // The layout is kind, -1, position, subtype, 0, 20, then the type's initial value in slot
        // 7.
        final short[] array = new short[8];
        array[0] = 15;
        array[1] = -1;
        array[2] = (short)GLLib.fixedToInt(n);
        array[3] = (short)GLLib.fixedToInt(n2);
        array[4] = (short)n3;
        array[7] = (short)lookupResourceId(n3);
        array[5] = 0;
        array[6] = 20;
        final Unit actor = createActor(15, array);
        if (GameEngine.isMarkingEnabled()) {
            actor.addFlag(4);
        }
        // Subtype 12 starts with flag 512 and cooldown3 at 70, the same values pickUpItems gives
        // its spawn.
        if (actor.getSubtype() == 12) {
            actor.addFlag(512);
            actor.cooldown3 = 70;
        }
        return actor;
    }
    
    private static boolean hasBit(final int n, final int n2) {
        return (n & n2) != 0;
    }
    
    /**
     * Type 1 fires event 56 and sets slot 7 to 1 instead of 50. Slots 16 and 19 stay 0.
     */
    private static Unit createTrap(final int n, final int n2, final int n3) {
        if (n3 == 1) {
            GameEngine.triggerEvent(56);
        }
        final short[] array = new short[20];
        array[0] = 22;
        array[1] = -1;
        array[2] = (short)GLLib.fixedToInt(n);
        array[3] = (short)GLLib.fixedToInt(n2);
        array[4] = 0;
        array[5] = 0;
        array[6] = 20;
        array[9] = 0;
        if (n3 == 1) {
            array[7] = 1;
        }
        else {
            array[7] = 50;
        }
        array[8] = 0;
        array[10] = -1;
        array[12] = (short)n3;
        array[14] = -1;
        array[15] = -1;
        array[13] = -1;
        array[11] = -1;
        array[17] = (short)GameEngine.randomRange(16, 48);
        array[18] = -1;
        return createActor(22, array);
    }
    
    /**
     * Slots 11 and 12 are 32 and 48 for n3 = 1, otherwise 64 and 32. onCreated runs after
     * createActor, on the finished actor.
     */
    public static Unit createBuilding(final int n, final int n2, final int n3) {
        final short[] array = new short[15];
        array[0] = 12;
        array[1] = -1;
        array[2] = (short)GLLib.fixedToInt(n);
        array[3] = (short)GLLib.fixedToInt(n2);
        array[4] = 0;
        array[5] = 0;
        array[6] = 20;
        array[7] = 0;
        array[8] = 1000;
        array[9] = (short)GameEngine.randomRange(0, 7);
        array[10] = (short)n3;
        if (n3 == 1) {
            array[11] = 32;
            array[12] = 48;
        }
        else {
            array[11] = 64;
            array[12] = 32;
        }
        array[13] = -1;
        array[14] = 1;
        final Unit actor = createActor(12, array);
        actor.reactivate();
        return actor;
    }
    
    private static boolean isVisible(final int n, final int n2) {
        return GameEngine.pointInRect(n, n2, GameEngine.viewRect);
    }
    
    private void moveX(int adjustByTerrain, final int n, final int n2) {
        adjustByTerrain = this.adjustByTerrain(adjustByTerrain, 0, this.attrs[2]);
        this.setAnim(adjustByTerrain, -1);
    }
    
    // direction 0..7 against an angle of a 256 step circle
    static boolean isAngleInSector(final int n, final int n2) {
        // Each direction covers an inclusive window 64 wide, so neighbouring directions overlap by
        // 32. For example, angle 48 matches both 3 and 4. Direction 2 wraps past 0 and takes 0..32
        // and 224..256. Any direction outside 0..7 always gives false.
        boolean b = false;
        switch (n) {
            case 0: {
                if (n2 >= 160 && n2 <= 224) {
                    b = true;
                }
                break;
            }
            case 1: {
                if (n2 >= 192 && n2 <= 256) {
                    b = true;
                }
                break;
            }
            case 2: {
                if ((n2 >= 0 && n2 <= 32) || (n2 >= 224 && n2 <= 256)) {
                    b = true;
                }
                break;
            }
            case 3: {
                if (n2 >= 0 && n2 <= 64) {
                    b = true;
                }
                break;
            }
            case 4: {
                if (n2 >= 32 && n2 <= 96) {
                    b = true;
                }
                break;
            }
            case 5: {
                if (n2 >= 64 && n2 <= 128) {
                    b = true;
                }
                break;
            }
            case 6: {
                if (n2 >= 96 && n2 <= 160) {
                    b = true;
                }
                break;
            }
            case 7: {
                if (n2 >= 128 && n2 <= 192) {
                    b = true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return b;
    }
    
    public static Unit createCharacter(final int n, final int n2, final int n3) {
        final short[] array = new short[23];
        array[0] = 1;
        array[1] = -1;
        array[2] = (short)GLLib.fixedToInt(n);
        array[3] = (short)GLLib.fixedToInt(n2);
        array[4] = 0;
        array[5] = 0;
        array[6] = 20;
        array[9] = 0;
        // Slot 7 is 40 for type 2, 50 for type 5 and 60 otherwise. Reduced stat mode overrides all
        // three with 10.
        if (n3 == 2) {
            array[7] = 40;
        }
        else if (n3 == 5) {
            array[7] = 50;
        }
        else {
            array[7] = 60;
        }
        if (GameEngine.isReducedStatMode()) {
            array[7] = 10;
        }
        array[11] = -1;
        array[8] = 0;
        array[12] = (short)n3;
        array[14] = -1;
        array[15] = -1;
        array[10] = -1;
        array[13] = -1;
        array[16] = -1;
        array[18] = 1;
        array[19] = 0;
        array[20] = (short)GameEngine.randomRange(16, 48);
        array[21] = 0;
        array[22] = -1;
        return createActor(1, array);
    }
    
    // whether the angle lies within 64 steps of the direction's angle
    static boolean isWithinArc(final int n, final int n2) {
        // The window is 64 either side of the direction's angle, and it wraps near 0 and 256. For
        // angle 32, n2 up to 96 or from 224 matches. For angle 224, n2 from 160 or up to 32
        // matches.
        final int angle = dirToAngle(n);
        if (angle >= 96 && angle <= 160) {
            if (n2 >= angle - 64 && n2 <= angle + 64) {
                return true;
            }
        }
        else {
            if (angle <= 64) {
                return n2 <= angle + 64 || n2 >= angle + 192;
            }
            if (angle >= 128 && (n2 <= angle - 192 || n2 >= angle - 64)) {
                return true;
            }
        }
        return false;
    }
    
    public static int angleBetween(final int n, final int n2) {
        return angleToDir(GLLib.atan2(n, n2));
    }
    
    private void moveTowardTargetAngle(final int n, final int n2, final int n3) {
        this.setAnim(this.adjustByTerrain(n, 0, this.attrs[7]), n2);
    }
    
    /**
     * Returns false on every path, whether or not something spawns. Only a kind 17 container at
     * index n is used.
     */
    private boolean pickUpItems(final int n, final int n2) {
        if (n < 0) {
            return false;
        }
        final Unit container = GameEngine.getActor(n);
        if (container == null) {
            return false;
        }
        if (container.kind != 17) {
            return false;
        }
        GameEngine.initPool(countAllSpawns());
        // Bits 0..9 of container.attrs[n2] select the types. Each selected type enters the pool
        // countSpawnType(i) times, so higher counts are picked more often.
        for (int i = 0; i < 10; ++i) {
            if (hasBit(container.attrs[n2], 1 << i) && checkCondition(i)) {
                for (int j = 0, n3 = countSpawnType(i); j < n3; ++j) {
                    GameEngine.addToPool(new Integer(i));
                }
            }
        }
        if (GameEngine.poolSize() > 0) {
            final int pickSpawnType = pickSpawnType((Integer)GameEngine.pickFromPool());
            final Unit spawn = spawnAt(this.posX, this.posY, pickSpawnType);
            if (spawn != null && this.hasFlag(512)) {
                spawn.addFlag(512);
                spawn.cooldown3 = 70;
            }
        }
        return false;
    }
    
    boolean canStandAt(final int n, final int n2) {
        return this.tryChangeMode(GameEngine.tileAtPixel(n >> 8, n2 >> 8));
    }
    
    /**
     * attrs[4] is written and the action reapplied only when the direction changes, so repeated
     * calls with the same target do nothing.
     */
    private void setAimAngle(final int n, final int n2) {
        final int angleBetween = angleBetween(n - this.posX, n2 - this.posY);
        if (this.attrs[4] != angleBetween) {
            this.attrs[4] = angleBetween;
            this.applyAction(this.state);
        }
    }
    
    /**
     * n is a bit index here, while hasBit takes a mask.
     */
    private static boolean testBit(final int n, final int n2) {
        return (1 << n & n2) != 0x0;
    }
    
    /**
     * Same pattern for attrs[7]: the speed is reset only on a change.
     */
    private void setTargetAngle(final int n, final int n2) {
        final int angleBetween = angleBetween(n - this.posX, n2 - this.posY);
        if (this.attrs[7] != angleBetween) {
            this.attrs[7] = angleBetween;
            this.setSpeed(this.state);
        }
    }
    
    /**
     * attrs[26] and attrs[27] keep the starting position. attrs[28] and attrs[29] get the centre
     * of the chosen tile of size 28. For example, tile 3 gives 3 * 28 + 14 = 98 before GLLib.P.
     */
    private void computeSpawnTile(final int n, int n2) {
        this.attrs[30] = 0;
        this.attrs[31] = this.getAnimationLength();
        this.attrs[26] = this.posX;
        this.attrs[27] = this.posY;
        int tileX;
        int tileY;
        if (n == 0 && n2 == 0) {
            tileX = GLLib.fixedToInt(this.posX) / 28;
            tileY = GLLib.fixedToInt(this.posY) / 28;
            // walk down until a tile of type 1 or 12
            do {
                ++tileY;
                n2 = GameEngine.getTile(tileX, tileY);
            } while (n2 != 1 && n2 != 12);
        }
        else {
            tileX = GLLib.fixedToInt(this.posX) / 28 + n;
            tileY = GLLib.fixedToInt(this.posY) / 28 + n2;
        }
        this.attrs[28] = GLLib.intToFixed(tileX * 28 + 14);
        this.attrs[29] = GLLib.intToFixed(tileY * 28 + 14);
    }
    
    private static void setCursor(final int n, final int n2) {
        Unit.cursorPixelX = n;
        Unit.cursorPixelY = n2;
    }
    
    private void moveAlongX(int adjustByTerrain, final int n) {
        adjustByTerrain = this.adjustByTerrain(adjustByTerrain, 0, this.attrs[5]);
        this.setAnim(adjustByTerrain, n);
    }
    
    /**
     * Same pattern for attrs[5], with changeState3 run only on a change.
     */
    private void setFacingAngle(final int n, final int n2) {
        final int angleBetween = angleBetween(n - this.posX, n2 - this.posY);
        if (this.attrs[5] != angleBetween) {
            this.attrs[5] = angleBetween;
            this.changeState3(this.state);
        }
    }
    
    private void setPosition(final int n, final int n2) {
        this.pathNode = new MapCell(n, n2);
    }
    
    private void computeVelocity(final int n, final int n2) {
        final int angle = GLLib.atan2(n - this.posX, n2 - this.posY);
        this.velX = this.initTimer() * GLLib.cos(angle) >> 8;
        this.velY = GLLib.sin(angle) * this.initTimer() >> 8;
    }
    
    /**
     * Returns -1 for null. The row comes from the kind: 20 uses 8, 41 uses 3, 22 uses 5 or 6, kind
     * 1 depends on role, and everything else uses 0.
     */
    public static int getAttackValue(final Unit unit, final int n, final int n2) {
        if (unit == null) {
            return -1;
        }
        int n3 = 0;
        switch (unit.kind) {
            case 20: {
                n3 = 8;
                break;
            }
            case 1: {
                if (unit.hasRole2()) {
                    n3 = 1;
                    break;
                }
                if (unit.isRole5Direct()) {
                    n3 = 2;
                    break;
                }
                if (unit.isRole4Direct()) {
                    n3 = 4;
                    break;
                }
                if (unit.hasRole0() || unit.hasRole1() || unit.isBlocked()) {
                    n3 = 0;
                    break;
                }
                break;
            }
            case 22: {
                boolean b;
                if (unit.isInStage0() || unit.isInStage2()) {
                    b = true;
                }
                else {
                    b = false;
                }
                if (b) {
                    n3 = 5;
                }
                else {
                    n3 = 6;
                }
                // There are four columns per n, so n2 must be 0..3. For example, n = 2 and n2 = 1
                // reads column 9.
                return Unit.attackTable[n3][(n << 2) + n2];
            }
            case 41: {
                n3 = 3;
                break;
            }
        }
        return Unit.attackTable[n3][(n << 2) + n2];
    }
    
    static {
        // These are fixed capacities: 1000 entries, 50 pending units, 7 resource counters and 20
        // trail slots.
        Unit.entries = new MapCell[1000];
        Unit.currentLevel = 0;
        Unit.busy = false;
        Unit.freezeTimer = 0;
        Unit.dataBuffer = new short[500];
        Unit.tempRect = new int[4];
        Unit.costTable = new int[30][4];
        Unit.coinCount = 0;
        Unit.lastYYFrame = 0;
        Unit.activeEffects = 0;
        Unit.extraCount = 0;
        Unit.actionMode = 0;
        Unit.pendingBonus = 0;
        Unit.spawnCounter = 0;
        Unit.attackFlag = 0;
        Unit.busyTimer = 0;
        Unit.attackCooldown = 0;
        Unit.lastValue = 44;
        Unit.pendingUnits = new Unit[50];
        Unit.pendingCount = 0;
        Unit.resourceCounts = new int[7];
        Unit.messageValue = 0;
        Unit.budget = 10000;
        Unit.trailPositions = new int[20];
    }
    private static int activeCount = 0;

    private static short[] activeIndices = new short[500];

    int[] pos = new int[4];
    public static void drawActive(int data1, int op, int count, boolean flush)
{
     for (int t=0;t<activeCount;t++)
     {
      Unit u=GameEngine.units[activeIndices[t]];
      // Kind 4 units are skipped here, and only units with cooldown3 from -10 to 19 are drawn.
      if ((GameEngine.units[activeIndices[t]].sprite != null)&&(u.kind!=4))
      if (GameEngine.isVisible(u))
      if ((u.cooldown3>=-10)&&(u.cooldown3<20))
            {
             if (u.sprite != null)
                if ((GameEngine.isOverlayPass() && u.hasFlag(1024))||
                   (!GameEngine.isOverlayPass() && !u.hasFlag(1024)))
                {
                 BitmapFont ss = u.sprite.getSource();
                 int baseIndex = u.sprite.getSequence();
                 int offsetX = ss.getGlyphDx(baseIndex, 0), offSetY = ss.getGlyphDy(baseIndex, 0);
                 if (u.hasFlagBit()) offsetX = -offsetX;
                 if ((u.flags & 2) != 0) offSetY = -offSetY;
                       ss.setLayer(u.facing);
                       // Positions carry 8 fractional bits, so a posX of 4736 lands on pixel 18.
                       TileMapManager.drawLayer(0, u.sprite.getSource(), u.sprite.getFrame(),
                                offsetX + (u.posX >> 8), offSetY + (u.posY >> 8),
                                u.flags & 3, flush);
                      }//end if
            }
      }

      // This second pass draws kind 4 units after all the others, so they end up on top, and it
      // culls them by overlap with cameraRect rather than by isVisible.
      for (int t=0; t < activeCount; t++)
     {
      Unit u=GameEngine.units[activeIndices[t]];
      if ((GameEngine.units[activeIndices[t]].sprite != null)&&(GameEngine.rectsOverlap(u.pos, GameEngine.cameraRect)))
      if (u.kind==4)
            {
             {
                 BitmapFont ss = u.sprite.getSource();
                 int baseIndex = u.sprite.getSequence();
                 int offsetX = ss.getGlyphDx(baseIndex, 0), offSetY = ss.getGlyphDy(baseIndex, 0);
                 if (u.hasFlagBit()) offsetX = -offsetX;
                 if ((u.flags & 2) != 0) offSetY = -offSetY;
                 if ((u.flags & 1) != 0) // carry the unit's flip bit over to the sprite
                     u.sprite.drawFlags |= 1;
                 ss.setLayer(u.facing);
                       TileMapManager.drawLayer(0, u.sprite.getSource(), u.sprite.getFrame(),
                                offsetX + (u.posX >> 8), offSetY + (u.posY >> 8),
                                u.flags & 3, flush);
                      }//end if
            }
      }
}
    private void updateState(int cy, int op, boolean resetMode)
    {
      if (canInteract()) {

       if (op==12)
       {
        checkAutoAction();
        cy=PlayerController.getCameraY();
        // For op 12 the camera Y replaces cy, and a value of zero or less returns before attrs[1]
        // changes.
        if (cy <=0) return;
       }

        attrs[1] -= cy;
        if (attrs[1] > 0) {

            attrs[12] = 32;

            // Ops 17, 1, 22, 23 and 4 reach action 6 only when randomRange returns below 5; every
            // other op always does.
            boolean f = (op == 17 || op == 1 || op == 22 || op == 23 || op== 4) ? 
            			(GameEngine.randomRange(0,100) < 5 ? true : false) : true;

            if (state != 6 && isInStage0() && !isBuildingType() && !hasFlag(536870912) && f)
                applyAction(6);

            if (checkRectContains(3) && (op == 23|| op == 4) && (GLLib.frameCounter % 16 == 0))
        		      	GameEngine.triggerFeedback(16); 
            
        } else {
     	
            GameEngine.onUnitKilled(this, resetMode);
            
            if (isInStage1()) {
                if (op == 1) {
                    applyAction(26);
                } else {
                    applyAction(20);
                }
            } else if (isInStage0() || isInStage2()) {
                if (op == 1) {
                    applyAction(13);
                } else if (op == 24) {
                    applyAction(15);
                } else {
                    applyAction(7);
                }
            }

             if (checkRectContains(3)) GameEngine.triggerFeedback(30);

        }//end else

        if (op == 1) {
            updateAnims(3);
        } else {
            updateAnims(0);
        }

    }//end if can interact
   }
    int[] bounds = new int[4];

    public static void drawCost(Graphics g, int value) {
        // Nothing is drawn for zero or negative values. In arena mode the text moves, but the
        // backing rect stays at its fixed spot.
        if (value > 0) {
            GameEngine.fonts[4].setLayer(0);
            String text = formatTime(value, false);
            int accentText = 2130706432;
            GLLib.setColor(accentText);
            GLLib.fillRect(g, 197, 277, 110, 20);
            GameEngine.fonts[4].setLayer(4);

            if (GameEngine.player != null && GameEngine.player.isArenaMode()) {
                GameEngine.fonts[4].drawText(g, text, 117, 95, 20);
            } else {
                GameEngine.fonts[4].drawText(g, text, 202, 277, 20);
            }
        }
    }

    private static void getAttackValue(Unit unit, int value) {
        // Nothing is stored for a null unit, or outside relay, chain and link stages. Kinds other
        // than 1, 22 and 41 are ignored.
        if ((GameEngine.isRelayStage() || GameEngine.isChainStage() || GameEngine.isLinkStage()) && unit != null) {
            switch (unit.kind) {
                case 1:
                case 41:
                    unit.attrs[32] = value;
                    break;
                case 22:
                    unit.attrs[17] = value;
            }
        }

    }

    // Steps tile by tile from start to target (positions are 8.8 fixed point, tiles are 28 pixels).
    private boolean hasLineOfSight(int startX_px, int startY_px, int targetX_px, int targetY_px, int mode) {
        int startTileCol = (startX_px >> 8) / 28;
        int targetTileCol = (targetX_px >> 8) / 28;
        int startTileRow = (startY_px >> 8) / 28;
        int targetTileRow = (targetY_px >> 8) / 28;
        int deltaCol = targetTileCol - startTileCol;
        int deltaRow = targetTileRow - startTileRow;
        int stepDeltaX = 1;
        int stepDeltaY = 1;
        int absDeltaCol;
        if (deltaCol < 0) {
            absDeltaCol = -deltaCol;
            stepDeltaX = -stepDeltaX;
        } else {
            absDeltaCol = deltaCol;
        }

        int absDeltaRow;
        if (deltaRow < 0) {
            absDeltaRow = -deltaRow;
            stepDeltaY = -stepDeltaY;
        } else {
            absDeltaRow = deltaRow;
        }

        int initialError;
        // Equal deltas take the row-major branch below.
        if (absDeltaCol > absDeltaRow) {
            // The error starts at half the major delta and grows by the minor delta each step. A
            // minor-axis step happens only once it exceeds the major delta. In the example it
            // starts at 2 and grows by 2, so rows advance at columns 2 and 4.
            initialError = absDeltaCol >> 1;

            // Bresenham walk along the longer axis. The target tile itself is never passed to
            // handleTile, so when start and target share a tile nothing is checked and the result
            // is false. Example: from tile (0,0) to (4,2) the tiles handled are (0,0), (1,0),
            // (2,1), (3,1).
            while (startTileCol != targetTileCol) {
                if (this.handleTile(mode, startTileCol, startTileRow)) {
                    return true;
                }

                // With mode 2 or higher only the start tile is tested before returning.
                if (mode >= 2) {
                    return false;
                }

                startTileCol += stepDeltaX;
                initialError += absDeltaRow;
                if (initialError > absDeltaCol) {
                    startTileRow += stepDeltaY;
                    initialError -= absDeltaCol;
                }
            }
        } else {
            initialError = absDeltaRow >> 1;

            while (startTileRow != targetTileRow) {
                if (this.handleTile(mode, startTileCol, startTileRow)) {
                    return true;
                }

                if (mode >= 2) {
                    return false;
                }

                startTileRow += stepDeltaY;
                initialError += absDeltaCol;
                if (initialError > absDeltaRow) {
                    startTileCol += stepDeltaX;
                    initialError -= absDeltaRow;
                }
            }
        }

        return false;
    }

    private static boolean isBlocking(Unit unit) {
        // A null unit counts as blocking. Kind 27 blocks only once it is dead and its sprite has
        // finished. Kinds 27 and 22 with a null sprite never block.
        if (unit == null) {
            return true;
        } else {
            if (unit.kind == 27 && unit.sprite != null) {
                if (isDead(unit)) {
                    if (unit.sprite.isFinished()) {
                        return true;
                    }
                }
            } else if (unit.kind == 22 && unit.sprite != null) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 1) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 41) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 12) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 14) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 39) {
                if (isDead(unit)) {
                    return true;
                }
            }

            return false;
        }
    }

    public static boolean canInteract(Unit first, Unit second) {
        // Both units must share flag 1024, share flag 512, or both be grounded. Neither may be
        // null.
        return first.hasFlag(1024) && second.hasFlag(1024)
                || first.hasFlag(512) && second.hasFlag(512)
                || first.isGrounded() && second.isGrounded();
    }

    private void applyAction(int action) {
        int dir = this.attrs[4];
        switch(action) {
            case 1:
                this.moveTo(0, -1, dir, 0);
                break;
            case 2:
                this.moveTo(5, -1, dir, 0);
                break;
            case 3:
                this.moveTo(15, 1, dir, 0);
                break;
            case 4:
                this.moveTo(0, -1, dir, 0);
                break;
            case 5:
                this.moveTo(45, 1, dir, 0);
                break;
            case 6:
                this.moveTo(10, 1, dir, 0);
                break;
            case 7:
            case 15:
                this.moveTo(50, 1, dir, 0);
                this.saveReturnValue();
                this.attrs[1] = 0;
                break;
            case 8:
                this.attrs[18] = 80;
                this.moveTo(40, -1, dir, 0);
                break;
            case 9:
                this.moveTo(5, -1, dir, 0);
                break;
            case 10:
                this.attrs[14] = PlayerController.getCameraX();
                this.addFlag(536870912);
                this.clearMotion();
                this.facing = 2;
                break;
            case 11:
                this.moveTo(5, -1, dir, 0);
                break;
            case 12:
                this.moveTo(5, -1, dir, 0);
                break;
            case 13:
                this.moveTo(60, 1, dir, 0);
                this.saveReturnValue();
                this.attrs[1] = 0;
                break;
            case 14:
                this.attrs[18] = 80;
                this.moveTo(65, -1, dir, 0);
                break;
            case 16:
                this.moveTo(75, -1, dir, 0);
                break;
            case 17:
                this.moveTo(80, -1, dir, 0);
                break;
            case 18:
                this.moveTo(85, 1, dir, 0);
                break;
            case 19:
                this.moveTo(75, -1, dir, 0);
                break;
            case 20:
                this.moveTo(90, 1, dir, 0);
                this.saveReturnValue();
                this.attrs[1] = 0;
                break;
            case 21:
                this.attrs[18] = 80;
                this.moveTo(95, -1, dir, 0);
                break;
            case 22:
                this.moveTo(80, -1, dir, 0);
                break;
            case 23:
                this.moveTo(80, -1, dir, 0);
                break;
            case 24:
                this.moveTo(80, -1, dir, 0);
                break;
            case 25:
                int sequence = this.sprite.getSequence();
                // Mirrored directions share an animation. With sequence 20, dir 2 and dir 6 both
                // give 18. moveTo receives the direction after the flip.
                int anim = dir >= 5 ? sequence - 8 + dir : sequence - dir;
                // Flips to the opposite of the eight directions, e.g. 1 becomes 5 and 6 becomes 2.
                this.attrs[4] = (dir + 4) % 8;
                this.moveTo(anim, -1, this.attrs[4], 0);
                break;
            case 26:
                this.moveTo(100, 1, dir, 0);
                this.saveReturnValue();
                this.attrs[1] = 0;
                break;
            case 27:
                this.attrs[18] = 80;
                this.moveTo(105, -1, dir, 0);
        }

        // This runs for every action, including ones not in the switch, so prevState always holds
        // the state from before this call.
        this.prevState = this.state;
        this.state = action;
    }

    private void setStateOnly(int value) {
        this.prevState = this.state;
        this.state = value;
    }

    private void performAction(int action) {
        switch(action) {
            case 1:
                GameEngine.playSound(27);
                this.moveInDirection(0, 1);
                if (this.isMoving2() && this.getAnim() == 1) {
                    // 20992 is 82 px in 8.8.
                    this.posY += 20992;
                }
                break;
            case 2:
                this.moveInDirection(2, 1);
                break;
            case 3:
                this.moveInDirection(4, 1);
                break;
            case 4:
                // Highlighted only when strictly to the right of the player; an equal posX clears
                // it.
                if (this.posX > GameEngine.player.posX) {
                    this.setFlipped(true);
                } else {
                    this.setFlipped(false);
                }

                this.setAnim(8, 1);
                break;
            case 5:
                this.setAnim(7, -1);
                break;
            case 6:
                this.setAnim(7, -1);
                break;
            case 8:
                GameEngine.playSound(27);
                this.setAnim(6, 1);
                break;
            case 9:
                this.setAnim(19, -1);
                break;
            case 10:
                this.setAnim(10, 1);
                break;
            case 11:
                this.setAnim(11, 1);
                break;
            case 12:
                this.setAnim(19, -1);
                break;
            case 13:
                this.setAnim(25, 1);
                break;
            default:
                break;
        }

        this.prevState = this.state;
        this.state = action;
    }

    private void attackTargets(int type) {
        this.updateRect(0);
        if (!GameEngine.isEmptyRect(this.bounds2)) {
            for(int i = 0; i < GameEngine.unitCount; ++i) {
                Unit other = GameEngine.units[i];
                boolean affected = false;
                // Kinds 1, 22 and 41 are hit only when attrs[4] has bit 16, and kind 0 only when
                // it has bit 8. Other kinds are never hit.
                if (other.kind != 1 && other.kind != 22 && other.kind != 41) {
                    if (other.kind == 0 && (this.attrs[4] & 8) != 0) {
                        affected = true;
                    }
                } else if ((this.attrs[4] & 16) != 0) {
                    affected = true;
                }

                if (affected) {
                    // The target's hitBox is rebuilt before the overlap test.
                    other.updateRect(1);
                    if (GameEngine.rectsOverlap(this.bounds2, other.hitBox)) {
                        attack(other, this.attrs[8], type, 0, 0, -1);
                    }
                }
            }
        }

    }

    private void updateMovement(int newState) {
        this.prevState = this.state;
        // Here the state is set before the animation, unlike the other state setters.
        this.state = newState;
        switch(newState) {
            case 0:
                this.setAnim(this.attrs[1], -1);
                break;
            case 1:
                this.setAnim(this.attrs[2], 1);

                if(this.getTileMap() == GameEngine.sprites[6]) {
                        // The sound plays only on these getAnim values for sheet 6. Sheet 31 has
                        // its own values below.
                        if (this.getAnim() == 19 || this.getAnim() == 22 || this.getAnim() == 25 || this.getAnim() == 36 || this.getAnim() == 44 || this.getAnim() == 47)
                            GameEngine.playSound(29);
                        break;
                } else if (this.getTileMap() == GameEngine.sprites[31]) {
                        if (this.getAnim() == 9)
                            GameEngine.playSound(30);
                        if (this.getAnim() == 13 || this.getAnim() == 18)
                            GameEngine.playSound(29);
                        break;
                }
                break;
            case 2:
                this.setAnim(this.attrs[3], 1);
        }

    }

    public static boolean isMovableKind(int kind) {
        boolean result;
        switch(kind) {
            case 1:
            case 22:
            case 41:
                result = true;
                break;
            default:
                result = false;
        }

        return result;
    }

    private static boolean canUseTarget(int kind) {
        // Always false while the player is in group B, C or E.
        if (!GameEngine.player.isGroupC() && !GameEngine.player.isGroupB() && !GameEngine.player.isGroupE()) {
            boolean result;
            switch(kind) {
                case 1:
                case 41:
                    result = true;
                    break;
                default:
                    result = false;
            }

            return result;
        } else {
            return false;
        }
    }

    private void setCooldown(int value) {
        this.attrs[7] = value;
    }

    private void moveInDirection(int anim, int repeat) {
        if (this.isMoving2()) {
            // When engaged, only attrs[1] values 1, 3, 5 and 7 change the animation. Any other
            // value leaves it as it is.
            switch(this.attrs[1]) {
                case 1:
                    this.setAnim(anim, 1);
                    this.setFlipped(false);
                    break;
                case 3:
                    this.setAnim(anim + 1, 1);
                    this.setFlipped(false);
                    break;
                case 5:
                    this.setAnim(anim + 1, 1);
                    this.setFlipped(true);
                    break;
                case 7:
                    this.setAnim(anim, 1);
                    this.setFlipped(true);
            }
        } else {
            // When not engaged, anim+1 is used for attrs[1] 4, or for 2 and 6 when attrs[6] is
            // positive.
            if (this.attrs[1] != 4 && (this.attrs[1] != 6 || this.attrs[6] <= 0) && (this.attrs[1] != 2 || this.attrs[6] <= 0)) {
                this.setAnim(anim, 1);
            } else {
                this.setAnim(anim + 1, 1);
            }
        }

    }

    private boolean tryMoveDir(int dir) {
        // Only a single wrap is applied: -8..15 map to 0..7. Values farther out fall to the
        // default (1,1) offsets.
        if (dir < 0) {
            dir += 8;
        } else if (dir > 7) {
            dir -= 8;
        }

        // The direction held in attrs[37] is always refused.
        if (dir == this.attrs[37]) {
            return false;
        } else {
            int dirX;
            int dirY;
            switch(dir) {
                case 0:
                    dirX = -1;
                    dirY = 0;
                    break;
                case 1:
                    dirX = -1;
                    dirY = 1;
                    break;
                case 2:
                    dirX = 0;
                    dirY = 1;
                    break;
                case 3:
                    dirX = 1;
                    dirY = 1;
                    break;
                case 4:
                    dirX = 1;
                    dirY = 0;
                    break;
                case 5:
                    dirX = 1;
                    dirY = -1;
                    break;
                case 6:
                    dirX = 0;
                    dirY = -1;
                    break;
                case 7:
                    dirX = -1;
                    dirY = -1;
                    break;
                default:
                    dirY = 1;
                    dirX = 1;
            }

            int speed = this.getMoveSpeed();
            // The dirY column offsets posX and dirX offsets posY. Velocity is set, and true
            // returned, only when isBlocked reports true for the probed position.
            if (canStandAt(this.posX + dirY * speed, this.posY + dirX * speed)) {
                this.velX = dirY * speed;
                this.velY = dirX * speed;
                return true;
            } else {
                return false;
            }
        }
    }

    private static Unit createProjectile(int posX, int posY) {
        short[] data = new short[16];
        data[0] = 41;
        data[1] = -1;
        // The position is stored as whole pixels, truncated to short.
        data[2] = (short)GLLib.fixedToInt(posX);
        data[3] = (short)GLLib.fixedToInt(posY);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[7] = 400;
        data[11] = -1;
        data[8] = 0;
        data[12] = 0;
        data[9] = 0;
        data[10] = -1;
        data[13] = -1;
        data[14] = -1;
        return Unit.createActor(41, data);
    }

    private static boolean isNotRanged(int kind) {
        return kind != 2;
    }

    private int boundX(int dir) {
        // 10752 is 42 px in 8.8. Example for dir 0: posY 100 px gives 58 px, tile 2, result 98 px
        // (the centre of tile 3). The result is 8.8 fixed point, and only dirs 0 and 4 give
        // nonzero values.
        int tile = this.posY - 10752 >> 8;

        switch (dir) {
            case 0:
                tile /= 28;
                return (tile + 1) * 28 + 14 << 8;
            case 4:
                tile = this.posY + 10752 >> 8;
                return tile / 28 * 28 - 14 << 8;
            default:
                return 0;
        }
    }

    private int boundY(int dir) {
        // 20224 is 79 px in 8.8. Example for dir 2: posX 200 px gives 279 px, tile 9, result 226
        // px. Only dirs 2 and 6 give nonzero values.
        int tile = this.posX + 20224 >> 8;

        switch(dir) {
            case 2:
                tile /= 28;
                return tile * 28 - 26 << 8;
            case 6:
                tile = this.posX - 20224 >> 8;
                tile /= 28;
                return (tile + 1) * 28 + 26 << 8;
            default:
                return 0;
        }
    }

    private void updateWander(int newState) {
        switch(newState) {
            case 1:
                int roll = GameEngine.randomRange(0, 99);
                // The roll is split into bands: below 60, 60 to 79, 80 to 89, and the rest.
                if (roll < 60) {
                    this.setAnim(GameEngine.randomRange(0, 4) + 6, -1);
                } else if (roll < 80) {
                    this.setAnim(GameEngine.randomRange(5, 7) + 6, -1);
                } else if (roll < 90) {
                    this.setAnim(14, -1);
                } else {
                    this.setAnim(GameEngine.randomRange(9, 11) + 6, -1);
                }

                // The flag is set only for grounded units whose attrs[7] is -1.
                if (this.isGrounded() && this.attrs[7] == -1) {
                    this.addFlag(131072);
                    this.dirty = true;
                }
                break;
            case 2:
                this.setAnim(this.attrs[0] + GameEngine.randomRange(0, 1), 1);
        }

        this.prevState = this.state;
        this.state = newState;
    }

    // Picks the destination tile for the move type, then the midpoint and apex of the arc.
    private void computePath(int moveType) {
        moveStep = 0;
        moveSteps = this.getAnimationLength();
        // The start is kept in curveStartX (x) and cursorX (y).
        curveStartX = this.posX;
        cursorX = this.posY;
        int dir = this.attrs[2];
        int col = GLLib.fixedToInt(this.posX) / 28;
        int row = GLLib.fixedToInt(this.posY) / 28;
        // Any other move type leaves curveCtrlX/curveCtrlY from the previous call, and the
        // midpoint and apex are built from those.
        if (moveType == 6) {
            if (dir == 0) {
                // The search stops only at tile 12, so the column above must contain one.
                do {
                    --row;
                } while(GameEngine.getTile(col, row) != 12);
            } else if (dir == 2 || dir == 6) {
                // cursorPixelX and cursorPixelY are added to col and row as tile counts.
                col += cursorPixelX;
                row += cursorPixelY;
            }

            if (dir == 0) {
                curveCtrlX = this.posX;
            } else if (dir == 2 || dir == 6) {
                curveCtrlX = GLLib.intToFixed(col * 28 + 14);
            }

            // The destination is the centre of the chosen tile, in 8.8 fixed point.
            curveCtrlY = GLLib.intToFixed(row * 28 + 14);
        } else if (moveType == 7) {
            if (dir == 4) {
                if (cursorPixelY != 0) {
                    row += cursorPixelY;
                } else {
                    do {
                        ++row;
                    } while(GameEngine.getTile(col, row) != 1);
                }
            } else if (dir == 2 || dir == 6) {
                col += cursorPixelX;
                row += cursorPixelY;
            }

            if (dir == 4) {
                curveCtrlX = this.posX;
            } else if (dir == 2 || dir == 6) {
                curveCtrlX = GLLib.intToFixed(col * 28 + 14);
            }

            curveCtrlY = GLLib.intToFixed(row * 28 + 14);
        } else if (moveType == 8) {
            int tile;
            do {
                if (dir == 0) {
                    --row;
                } else if (dir == 4) {
                    ++row;
                } else if (dir == 6) {
                    --col;
                } else if (dir == 2) {
                    ++col;
                }
                tile = GameEngine.getTile(col, row);
            } while((!this.isGrounded() || tile != 1 && tile != 13) && (!this.hasFlag(512) || tile != 12 && tile != 13));

            if (dir == 0 || dir == 4) {
                curveCtrlX = this.posX;
                curveCtrlY = GLLib.intToFixed(row * 28 + 14);
            } else if (dir == 6 || dir == 2) {
                curveCtrlX = GLLib.intToFixed(col * 28 + 14);
                curveCtrlY = this.posY;
            }
        }

        // cursorY is the horizontal midpoint of start and destination.
        cursorY = (curveStartX + curveCtrlX) / 2;
        // The apex is 14336 (56 px in 8.8) above the higher of the two ends. Example: start y 280
        // px and destination 196 px give an apex at 140 px.
        curveEndY = (cursorX < curveCtrlY ? cursorX : curveCtrlY) - 14336;
    }

    private void applySaved(int newState) {
        switch(newState) {
            case 1:
                gridSize = lastValue;
        }

        this.prevState = this.state;
        this.state = newState;
    }

    private void drawRect(int mode) {
        // hitBox is built only when null; an existing one is not refreshed here.
        if (this.hitBox == null) {
            this.updateRect(1);
        }

        // Mode 3 writes tile 12 for units with flag 512 and tile 1 otherwise. Other modes write
        // tile 2.
        if (mode == 3) {
            if (this.hasFlag(512)) {
                GameEngine.fillTiles(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], 12);
            } else {
                GameEngine.fillTiles(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], 1);
            }
        } else {
            GameEngine.fillTiles(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], 2);
        }

    }

    private void setStage(int newState) {
        this.prevState = this.state;
        this.state = newState;
    }

    // The table holds groups of four ints; the key is at offset 2, the returned pair at offsets 0 and 1.
    private static int[] lookupPair(int key) {
        int[] result = new int[2];
        // Returns {0,0} when there is no table, the key is negative, or nothing matches. The first
        // match wins, and each call gets a new array.
        if (lookupTable == null || key < 0) {
            return result;
        }
        for (int i = 0; i < lookupTable.length; i += 4) {
            if (key == lookupTable[i + 2]) {
                result[0] = lookupTable[i];
                result[1] = lookupTable[i + 1];
                return result;
            }
        }
        return result;
    }

    private int rectSizeAt(int which) {
        switch(which) {
            case 0:
                return midpointX(this.bounds2);
            case 1:
                return midpointX(this.hitBox);
            case 2:
                return midpointX(this.targetPos);
            case 3:
                return midpointX(this.bounds);
            default:
                // Unknown values behave like 3.
                return midpointX(this.bounds);
        }
    }

    private int rectCountAt(int which) {
        switch(which) {
            case 0:
                return midpointY(this.bounds2);
            case 1:
                return midpointY(this.hitBox);
            case 2:
                return midpointY(this.targetPos);
            case 3:
                return midpointY(this.bounds);
            default:
                return midpointY(this.bounds);
        }
    }

    private boolean checkRectContains(int which) {
        switch(which) {
            case 0:
                this.updateRect(0);
                // An empty rect counts as not visible. Case 3 skips the emptiness check. Case 2
                // and unknown values return false.
                if (!GameEngine.isEmptyRect(this.bounds2)) {
                    return GameEngine.rectsOverlap(this.bounds2, GameEngine.viewRect);
                }
                break;
            case 1:
                this.updateRect(1);
                if (!GameEngine.isEmptyRect(this.hitBox)) {
                    return GameEngine.rectsOverlap(this.hitBox, GameEngine.viewRect);
                }
                break;
            case 3:
                this.updateRect(3);
                return GameEngine.rectsOverlap(this.bounds, GameEngine.viewRect);
        }

        return false;
    }

    public static int angleToDir(int angle) {
        int dir = -1;
        // Each direction owns a 32-unit band centred on its dirToAngle value. A boundary value
        // goes to the first band tested, so 208 gives 0, 48 gives 3, and both 240 and 16 give 2.
        if (angle >= 176 && angle <= 208) {
            dir = 0;
        } else if (angle >= 208 && angle <= 240) {
            dir = 1;
        } else if (angle < 240 && (angle < 0 || angle > 16)) {
            if (angle >= 16 && angle <= 48) {
                dir = 3;
            } else if (angle >= 48 && angle <= 80) {
                dir = 4;
            } else if (angle >= 80 && angle <= 112) {
                dir = 5;
            } else if (angle >= 112 && angle <= 144) {
                dir = 6;
            } else if (angle >= 144 && angle <= 176) {
                dir = 7;
            }
        } else {
            // Direction 2 takes 240 and above and 16 and below, negatives included. Every int
            // therefore lands in some band, and -1 is never returned.
            dir = 2;
        }

        return dir;
    }

    /**
     * Direction 2 and unknown values give 0. For 0..7, angleToDir(dirToAngle(d)) returns d.
     */
    public static int dirToAngle(int dir) {
        int angle = 0;
        switch(dir) {
            case 0:
                angle = 192;
                break;
            case 1:
                angle = 224;
                break;
            case 2:
            default:
                break;
            case 3:
                angle = 32;
                break;
            case 4:
                angle = 64;
                break;
            case 5:
                angle = 96;
                break;
            case 6:
                angle = 128;
                break;
            case 7:
                angle = 160;
        }

        return angle;
    }

    public static void pushQueue(int val) {
        // Holds 500 entries, and each value is truncated to short. A 501st push before activeCount
        // is reset throws ArrayIndexOutOfBoundsException.
        activeIndices[activeCount++] = (short)val;
    }

    static int getCostFor(int kind) {
        // Kinds 7 to 10 keep this 100. Unlisted kinds get 0.
        int cost = 100;

        switch(kind) {
            case 0:
            case 1:
                int slot = GameEngine.player.getSlotTotal2();
                cost = GameEngine.player.percentBonusThree(slot);

                if(PlayerController.isBoosted())
                    cost = cost * (PlayerController.speedBonus + 100) / 100;

                // Doubling comes after the boost, so integer truncation happens first. Example:
                // base 90 with speedBonus 25 gives 90*125/100 = 112, then 224 in the listed
                // stages.
                if(GameEngine.worldIndexOf(GameEngine.currentStage) == 0 && (GameEngine.isSpeedStage() || GameEngine.isRelayStage() || GameEngine.isRelayStage()) || GameEngine.worldIndexOf(GameEngine.currentStage) == 1 && (GameEngine.isTurboStage() || GameEngine.isBlitzStage()))
                    cost <<= 1;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                break;
            case 13:
                cost = 20;
                break;
            case 14:
                if(GameEngine.player.isArenaMode())
                    cost = 8;
                else
                cost = 5;
                break;
            case 16:
                cost = 30;
                break;
            case 20:
                cost = 5;
                break;
            case 21:
                cost = 0;
                break;
            case 22:
                cost = 30;
                break;
            case 23:
                cost = 50;
                break;
            case 25:
                cost = 9999;
                break;
            case 29:
                cost = 40;
                break;
            default:
                cost = 0;
                break;
        }

        return cost;
    }

    static boolean isBlockedTile(int col) {
        return col == 2 || col == 13 || col == 23;
    }

    static int offsetX(int fixedX) {
        // Turns an 8.8 world position into pixels relative to the main layer origin.
        return (fixedX >> 8) - TileMapManager.getScrollX(0);
    }

    static int offsetY(int fixedY) {
        return (fixedY >> 8) - TileMapManager.getScrollY(0);
    }

    private void updateAnims(int which) {
        BitmapFont sheet = GameEngine.sprites[3];
        if (which == 0) {
            int index = GameEngine.randomRange(0, 3);
            this.altSprite = this.getOrCreateSprite(sheet, this.altSprite, index, 1);
        } else if (which == 1) {
            this.bodyAnim = this.getOrCreateSprite(GameEngine.sprites[22], this.bodyAnim, 0, 1);
        } else if (which == 2) {
            this.effectA = this.getOrCreateSprite(sheet, this.effectA, 9, 1);
        } else if (which == 4) {
            this.bodyAnim = this.getOrCreateSprite(GameEngine.sprites[45], this.bodyAnim, 0, 1);
        }

    }

    public static int findActorIndex(int id) {
        if (id >= 0) {
            // Only the first currentLevel slots are searched. Null slots are skipped, and the
            // first match wins.
            for (int i = 0; i < currentLevel; i++) {
                if (entries[i] != null && entries[i].id == id) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    static boolean isDirSouth(int dir) {
        // Each direction has two codes, 14 apart.
        return dir == 4 || dir == 18;
    }

    static boolean isDirEast(int dir) {
        return dir == 5 || dir == 19;
    }

    static boolean isDirNorth(int dir) {
        return dir == 6 || dir == 20;
    }

    static boolean isDirWest(int dir) {
        return dir == 7 || dir == 21;
    }

    public static void addScore(int points) {
        // Points count only in score or arcade stages. cooldown2 accumulates the same amount.
        if (GameEngine.isScoreStage() || GameEngine.isArcadeStage()) {
            cooldown2 += points;
            GameEngine.addScore(points);
        }

    }
/**
 * 地图单位对象 - 包含位置、HP 及精灵引用。
 */

    int[] cornerIndices = new int[13];

    // 将编码映射为资源编号，未知编码返回 -1
    private static int lookupResourceId(int code) {
        switch (code) {
            case 0:
                return 209;
            case 4:
                return 210;
            case 8:
                return 211;
            case 12:
                return 212;
            case 16:
                return 213;
            case 20:
                return 214;
            case 24:
                return 215;
            case 28:
                return 216;
            case 32:
                return 217;
            case 39:
                return 218;
            case 43:
                return 219;
        }
        // The codes are sparse, so any code not listed, such as 36, gives -1.
        return -1;
    }

    private static int getTargetScore(Unit target) {
        if (target == null) return 0;
        if (target.kind == 0) return 300;
        // A target other than kind 0 also calls markProgress when the current stage type is 6.
        if (GameEngine.typeOf(GameEngine.currentStage) == 6) {
            GameEngine.markProgress();
        }
        return 30;
    }

    static int midpointX(int[] bounds) {
        // The arithmetic shift rounds toward negative infinity, so bounds 0 and -3 give -2.
        return (bounds[0] + bounds[2]) >> 1;
    }

    private void attackNearby(int power, int targetKind, int flags, boolean chain) {
        updateRect(0);
        if (GameEngine.isEmptyRect(bounds2)) return;
        // Inside this method, flags is the parameter and shadows the field. Bit 1 alone decides
        // whether the player can be hit.
        if (hasBit(flags, 1) && (canInteract(GameEngine.player, this) || targetKind == 2 || targetKind == 3) && GameEngine.rectsOverlap(bounds2, GameEngine.player.hitBox)) {
            attack(GameEngine.player, power, targetKind, GameEngine.player.posX - posX, GameEngine.player.posY - posY, -1);
        }
        int count = GameEngine.enemyCount;
        Unit[] pool = GameEngine.enemies;
        // targetKind 12 scans props instead of enemies. It also skips the overlap test below, so
        // every eligible prop is hit.
        if (targetKind == 12) {
            count = GameEngine.propCount;
            pool = GameEngine.props;
        }
        for (int m = 0; m < count; m++) {
            Unit other = pool[m];
            if (canInteract(other, this) || targetKind == 12 || targetKind == 2 || targetKind == 3) {
                if (isDead(other)) continue;
                boolean alwaysTargetable = (other.kind == 0 || other.kind == 19 || other.kind == 1 ||
                        other.kind == 22 || other.kind == 41 || other.kind == 11 ||
                        other.kind == 12);
                // Kind 39 is a target only when it is active, in state 0, has flag 128 but not
                // flag 64, and has bit 2048 set in attrs[4].
                if (!alwaysTargetable && other.kind == 39) {
                    Unit sentry = other;
                    boolean sentryOk = sentry.isActive() && !sentry.hasFlag(64) && sentry.state == 0 && sentry.hasFlag128() && (sentry.attrs[4] & 2048) != 0;
                    alwaysTargetable = sentryOk;
                }
                if (!alwaysTargetable) {
                    continue;
                }
                if (!hasBit(flags, 1) && other.kind == 0) continue;
                if (!hasBit(flags, 2) && other.kind == 11) continue;
                if (!hasBit(flags, 4) && (isMovableKind(other.kind) || other.kind == 12)) continue;
                if (hasBit(flags, 4) && other.kind == 12 && !isReadyToAct()) continue;
                int usepower = power;
                if (isMovableKind(other.kind) && targetKind == 1) {
                    // Integer division truncates, so a power of 45 becomes 4.
                    usepower = power / 10;
                }
                int[] bounds;
                // Kinds 11 and 39 are tested with their bounds2 set. All other kinds use hitBox.
                if (other.kind == 11 || other.kind == 39) {
                    other.updateRect(0);
                    bounds = other.bounds2;
                } else {
                    other.updateRect(1);
                    bounds = other.hitBox;
                }
                if (targetKind == 12 || GameEngine.rectsOverlap(bounds2, bounds)) {
                    interactWith(other, usepower, targetKind, other.posX - posX, other.posY - posY, -1, chain);
                }
            }
        }
    }

    private void updateAction(int amount, int actionKind, boolean flag) {
        if (actionKind == 12 && isInvulnerable()) return;
        if (actionKind == 23 ? hasStatusEffect() && state != 22 && state != 21 : !canBeSelected()) return;
        if (actionKind != 17 && actionKind != 19 && actionKind != 18 &&
                actionKind != 1 && actionKind != 2 && actionKind != 3 &&
                actionKind != 4 && actionKind != 24 && actionKind != 12) {
            // With no bonusList the bonus is -1, which takes the else branch. Then units in state
            // 5 or 6 ignore the action.
            int bonus = bonusList != null ? bonusList[GameEngine.focusUnit.attrs[0]] : -1;
            if (bonus == 0) {
                if (canBeSelected() && state != 3 && state != 7) {
                    changeState3(7);
                    if (state == 5 || state == 6) {
                        attrs[15] = 192;
                    }
                }
            } else if (state == 5 || state == 6) {
                return;
            }
        } else if (actionKind == 12) {
            checkAutoAction();
            // For actionKind 12 the passed amount is replaced, and a non-positive value ends the
            // call without changing the timer.
            amount = PlayerController.getCameraY();
            if (amount <= 0) return;
        }
        // A negative result is stored as 0 by setTimer, so attrs[1] never goes below zero.
        int remaining = attrs[1] - amount;
        setTimer(remaining);
        if (remaining > 0) {
            if (actionKind == 23) {
                if (hasStatusEffect()) {
                    changeState3(22);
                    attrs[34] = 3;
                }
            } else if (actionKind == 20) {
                // The listed states keep their current state. Any other state switches to 15.
                if (state == 0 || state == 3 || state == 4 ||
                        state == 5 || state == 6 || state == 7 ||
                        state == 10 || state == 11 || state == 12 ||
                        state == 13 || state == 14 || state == 16 ||
                        state == 17 || state == 15 || state == 19 ||
                        state == 20 || state == 18 || state == 21 ||
                        state == 22) {
                } else {
                    changeState3(15);
                }
            }
            if (checkRectContains(3)) {
                if ((actionKind == 23 || actionKind == 4) && GLLib.frameCounter % 16 == 0) {
                    GameEngine.triggerEffect(16);
                }
            }
        } else {
            // handleDefeat and the state 13 and 3 checks must run before changeState3(16), which
            // overwrites state. That call also zeroes the timer and runs saveReturnValue.
            GameEngine.handleDefeat(this, flag);
            if (state == 13) {
                GameEngine.player.setDirection(attrs[5]);
                GameEngine.player.setState(131);
                clearPath();
            } else if (state == 3) {
                facing = attrs[6];
            }
            changeState3(16);
            if (checkRectContains(3)) {
                GameEngine.triggerEffect(28);
            }
        }
        if (actionKind == 1) {
            updateAnims(3);
        } else if (actionKind == 23) {
            updateAnims(2);
        } else {
            updateAnims(0);
        }
    }

    private void drawEffect(Graphics g, int x, int y, int action) {
        if (altSprite == null) return;
        BitmapFont font = altSprite.getSource();
        if (action == 3 || action == 4 || action == 5) return;
        if (action == 28) {
            saveScreenPos();
            int len = attrs[20];
            int tx = screenX + GLLib.fixedToInt(GLLib.cos(attrs[16]) * len);
            int ty = screenY + GLLib.fixedToInt(len * GLLib.sin(attrs[16]));
            GameEngine.drawBeam(g, GameEngine.randomRange(2, 3),
                    screenX, screenY, tx, ty, 16777215, 75, 40);
            return;
        }
        int stepX = GLLib.cos(attrs[16]) * -3;
        int stepY = GLLib.sin(attrs[16]) * -3;
        int frame = 2;
        if (action == 0) {
            if (GameEngine.player.slot == 4) frame = 0;
            else if (GameEngine.player.slot == 5) frame = 1;
            else if (GameEngine.player.slot == 6) frame = 2;
            else if (GameEngine.player.slot == 7) frame = 3;
        } else if (action == 7) {
            frame = attrs[30];
        }
        // While attrs[16] lies between 160 and 224, exclusive, the trail shortens by 2 on every
        // draw. The floor below keeps it at least 2, which also keeps the alpha division away from
        // zero.
        if (attrs[16] > 160 && attrs[16] < 224) {
            attrs[20] -= 2;
        }
        if (attrs[20] < 2) {
            attrs[20] = 2;
        }
        for (int step = 0; step < attrs[20]; step++) {
            // Alpha fades from 128 toward the tail. With attrs[20] = 4 the steps get 128, 96, 64
            // and 32.
            int alpha = (attrs[20] - step) * 128 / attrs[20];
            font.applyAlpha(0, alpha);
            // Each copy is offset opposite to the attrs[16] direction, so the trail extends behind
            // the unit.
            x += stepX;
            y += stepY;
            font.drawItemAt(g, frame, 0, GameEngine.toScreenX(x), GameEngine.toScreenY(y), 0);
        }
        // The font's alpha is restored here so later draws through the same source are opaque.
        font.applyAlpha(0, 255);
    }

    private void centerOn(Unit target) {
        if (target == null) return;
        moveAlongX(target.posX, target.posY);
    }

    private boolean transferTo(int id, boolean flag) {
        if (id >= 0) {
            Unit other = GameEngine.getActor(id);
            if (other != null) {
                boolean result = true;
                // A kind 17 unit is still reset and repositioned, but the method then reports
                // false.
                if (other.kind == 17) {
                    result = false;
                }
                other.reset();
                if (flag) {
                    other.posX = posX;
                    other.posY = posY;
                    other.cooldown3 = cooldown3;
                    // Flag 512 is mirrored onto the other unit, set or cleared to match this one.
                    if (hasFlag(512)) {
                        other.addFlag(512);
                    } else {
                        other.removeFlag(512);
                    }
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Units of kind 4 never rank above or below anything, so the sort never moves them past an
     * adjacent unit. Ties on cooldown3 fall to depthOf, then to the larger posX.
     */
    private static boolean isHigherPriority(Unit a, Unit b) {
        return a.kind != 4 && b.kind != 4 && (a.cooldown3 > b.cooldown3 || a.cooldown3 == b.cooldown3 && GameEngine.depthOf(a) > GameEngine.depthOf(b) ||
                a.cooldown3 == b.cooldown3 && GameEngine.depthOf(a) == GameEngine.depthOf(b) && a.posX > b.posX);
    }

    static void resetSorted() {
        activeCount = 0;
    }

    /**
     * Bubble sort over the first activeCount entries of activeIndices. After it, any unit that
     * isHigherPriority than its neighbour sits after it. A pass with no swap ends the sort early.
     */
    static void sortByPriority() {
        short[] indices = activeIndices;
        int n = activeCount;
        for (int pass = 0; pass < n - 1; pass++) {
            // This holds 1 only while the current pass has made no swap. A swap sets it to 0, and
            // only a pass that stays at 1 ends the loop.
            int swapped = 1;
            for (int j = 0; j < n - 1 - pass; j++) {
                short first = indices[j];
                short second = indices[j + 1];
                if (isHigherPriority(GameEngine.units[first], GameEngine.units[second])) {
                    indices[j] = (short) second;
                    indices[j + 1] = (short) first;
                    swapped = 0;
                }
            }
            if (swapped != 0) break;
        }
    }

    public static boolean refreshFlags() {
        boolean changed = false;
        for (int idx = 0; idx < activeCount; idx++) {
            Unit unit = GameEngine.units[activeIndices[idx]];
            if (unit.sprite == null) continue;
            // Only units whose flag 1024 matches the current layer are considered. Dirty units on
            // the other layer stay dirty for a later call.
            boolean showItem = GameEngine.isAltLayer() && unit.hasFlag(1024) ||
                    (!GameEngine.isAltLayer() && !unit.hasFlag(1024));
            if (showItem && (unit.dirty || GameEngine.forceRefresh)) {
                unit.dirty = false;
                changed = true;
            }
        }
        // forceRefresh is cleared even when no unit was dirty.
        GameEngine.forceRefresh = false;
        return changed;
    }

    private boolean tryMove() {
        int oldX = posX;
        int oldY = posY;
        applyForces();
        updateNeighborTiles();
        boolean blockLeft, blockRight, blockUp, blockDown;
        // When hitBox is empty, blocking is tested at corner slots 9 to 12 instead of 0 to 3.
        if (GameEngine.isEmptyRect(hitBox)) {
            blockLeft = velX < 0 && !isPassable(cornerIndices[10]);
            blockRight = velX > 0 && !isPassable(cornerIndices[11]);
            blockUp = velY < 0 && !isPassable(cornerIndices[9]);
            blockDown = velY > 0 && !isPassable(cornerIndices[12]);
        } else {
            blockLeft = velX < 0 && !isPassable(cornerIndices[0]);
            blockRight = velX > 0 && !isPassable(cornerIndices[2]);
            blockUp = velY < 0 && !isPassable(cornerIndices[1]);
            blockDown = velY > 0 && !isPassable(cornerIndices[3]);
        }
        // Each axis is reverted on its own, so a unit blocked on one axis still moves along the
        // other.
        if (blockLeft || blockRight) {
            posX = oldX;
        }
        if (blockUp || blockDown) {
            posY = oldY;
        }
        return blockLeft || blockRight || blockUp || blockDown;
    }

    private int computeTargetDistance() {
        return angleTo(target2 != null ? target2 : GameEngine.player, 0, 0);
    }

    private boolean applyAreaDamage() {
        updateRect(0);
        for (int idx = 0; idx < GameEngine.hazardCount; idx++) {
            Unit other = GameEngine.hazards[idx];
            if (other == null || other.state == 2) continue;
            if (other.attrs[0] == 8 || other.attrs[0] == 5 || other.attrs[0] == 9) continue;
            if (other.attrs[0] == 11 || other.attrs[0] == 28 || other.attrs[0] == 20) continue;
            if (other.attrs[0] == 21 || other.attrs[0] == 22 || other.attrs[0] == 23) continue;
            if (other.attrs[0] == 16 || other.attrs[0] == 7 || other.attrs[0] == 29) continue;
            if (!GameEngine.unitInRect(other, bounds2)) continue;
            if (kind == 12) {
                other.attrs[19] = 2;
            }
            // The base damage is scaled by attrs[22] percent, then cut to 70% for each step that
            // attrs[31] lies below attrs[32]. Integer division truncates: 100 with two steps gives
            // 70, then 49.
            int damage = getCostFor(other.attrs[0]) * other.attrs[22] / 100;
            if (other.attrs[32] > 0) {
                int times = other.attrs[32] - other.attrs[31];
                for (int t = 0; t < times; t++) {
                    damage = 7 * damage / 10;
                }
            }
            interact(this, damage, 0, other.attrs[3], other.attrs[4], other.attrs[0], other.attrs[23]);
            // Each hit uses up one charge. A hazard at state 2 is skipped by the check above, so
            // an exhausted hazard stops dealing damage.
            if (--other.attrs[31] <= 0) {
                other.state = 2;
            }
            // Only the first overlapping hazard applies per call.
            return true;
        }
        return false;
    }

    public static void linkSpawnIds() {
        // Only the first currentLevel entries are scanned. Entries that are null or have a
        // negative prevX are skipped.
        for (int idx = 0; idx < currentLevel; idx++) {
            if (entries[idx] == null || entries[idx].prevX < 0) continue;
            MapCell cell = findSpriteById(entries[idx].prevX);
            if (cell != null) {
                // This back-links the cell named by prevX to this entry's id.
                cell.prevY = entries[idx].id;
            }
        }
    }

    private void setTimer(int value) {
        if (value < 0) {
            value = 0;
        }
        attrs[1] = value;
    }

    private void changeState3(int newState) {
        prevState = state;
        state = newState;
        switch (newState) {
            case 1:
                clearMotion();
                setAnim(0, -1);
                break;
            case 2:
                // prevState is recorded before the switch, so it always holds the state being
                // left.
                setAnim(10, -1);
                break;
            case 3:
                attrs[20] = PlayerController.getCameraX();
                // This flag blocks checkAutoAction from firing again until saveReturnValue clears
                // it.
                addFlag(536870912);
                facing = 1;
                clearMotion();
                break;
            case 4:
                setAnim(25, 1);
                break;
            case 5:
                fillTrail();
                // State 5 needs a non-null pathNode.
                computeVelocity(pathNode.x, pathNode.y);
                setAnim(102, -1);
                break;
            case 6:
                attrs[30] = 1;
                setAnim(102, 1);
                break;
            case 7:
                clearMotion();
                setAnim(147, 1);
                break;
            case 8:
                setAnim(142, 1);
                break;
            case 9:
                setAnim(0, -1);
                break;
            case 10:
                setAnim(97, 1);
                break;
            case 11:
                fillTrail();
                setAnim(102, 1);
                break;
            case 12:
                setAnim(107, 1);
                break;
            case 13:
                setAnim(112, -1);
                break;
            case 14:
                setAnim(117, 1);
                break;
            case 15:
                clearMotion();
                setAnim(30, 1);
                break;
            case 16:
                setTimer(0);
                clearMotion();
                saveReturnValue();
                setAnim(152, 1);
                break;
            case 17:
                attrs[13] = 160;
                break;
            case 18:
                clearMotion();
                setAnim(127, 1);
                attrs[21] = posX;
                attrs[22] = posY;
                // State 18 needs a non-null target2. Calling it without one throws.
                attrs[25] = target2.posX;
                attrs[26] = target2.posY;
                attrs[23] = (attrs[21] + attrs[25]) / 2;
                attrs[24] = (attrs[22] < attrs[26] ? attrs[22] : attrs[26]) - 71680;
                attrs[27] = 0;
                attrs[28] = getAnimationLength();
                setPosition(target2.posX, target2.posY);
                Unit spawned = GameEngine.spawn(target2.posX,
                        target2.posY, 12, 202);
                if (spawned != null) {
                    // One lower cooldown3 makes target2 the higher-priority unit, so the sort
                    // places the spawned unit before it.
                    spawned.cooldown3 = target2.cooldown3 - 1;
                }
                break;
            case 19:
                setAnim(132, 1);
                break;
            case 20:
                GameEngine.triggerEffect(27);
                GameEngine.shakeScreen(10, 10, 16);
                setAnim(137, 1);
                break;
            case 21:
                setAnim(10, -1);
                break;
            case 22:
                setAnim(45, -1);
                break;
        }
    }

    private static int pickSpawnType(int index) {
        switch (index) {
            case 0:
                return 4;
            case 1:
                return 24;
            case 3:
                return 16;
            case 4:
                return 32;
            case 5:
                return 51;
            case 6:
                return 59;
            case 7:
                return 63;
            case 8:
                return 71;
            case 9:
                return 67;
        }
        // Index 2 and unknown indices both give 0.
        return 0;
    }

    private static int countSpawnType(int index) {
        switch (index) {
            case 0:
                return 10;
            case 1:
                return 35;
            case 2:
                return 15;
            case 3:
                return 20;
            case 4:
                return 15;
            case 5:
                return 15;
            case 6:
                return 50;
            case 7:
                return 50;
            case 8:
                return 2;
            case 9:
                return 2;
        }
        return 0;
    }

    private static boolean checkCondition(int index) {
        switch (index) {
            case 0:
                return GameEngine.player.lookupSlot(0) != -1 ||
                        GameEngine.player.lookupSlot(1) != -1 ||
                        GameEngine.player.lookupSlot(2) != -1 ||
                        GameEngine.player.lookupSlot(3) != -1;
            case 1:
                return GameEngine.player.lookupSlot(4) != -1 ||
                        GameEngine.player.lookupSlot(5) != -1 ||
                        GameEngine.player.lookupSlot(6) != -1 ||
                        GameEngine.player.lookupSlot(7) != -1;
            case 2:
                return !GameEngine.isBusy() && !GameEngine.isDemoMode();
            case 3:
                return GameEngine.player.isModeIdle();
            case 4:
                return GameEngine.player.lookupSlot(8) != -1 ||
                        GameEngine.player.lookupSlot(9) != -1 ||
                        GameEngine.player.lookupSlot(10) != -1 ||
                        GameEngine.player.lookupSlot(11) != -1;
            case 5:
                return GameEngine.player.lookupSlot(16) != -1 ||
                        GameEngine.player.lookupSlot(17) != -1 ||
                        GameEngine.player.lookupSlot(18) != -1 ||
                        GameEngine.player.lookupSlot(19) != -1;
            case 6:
                return GameEngine.player.isModeOne();
            case 7:
                return GameEngine.player.isModeTwo();
        }
        // Unknown indices count as met.
        return true;
    }

    private void updatePosFromPath() {
        if (getAnim() < 0 || clampFrame() < 0) return;
        // Both indices must be non-negative. The frame is capped to the last valid one by
        // clampFrame.
        int index = sprite.getSource().animFrameStarts[getAnim()] + clampFrame();
        // The shift by 8 scales the offset by 256. Flag bits 1 and 2 mirror the X and Y
        // components.
        speedX = sprite.getSource().getDx(index) << 8;
        if ((flags & 1) != 0) speedX = -speedX;
        speedY = sprite.getSource().getDy(index) << 8;
        if ((flags & 2) != 0) speedY = -speedY;
    }

    private int clampFrame() {
        int frame = getFrame();
        if (frame >= getFrameCount()) {
            frame = getFrameCount() - 1;
        }
        return frame;
    }

    private boolean updateDialog() {
        if (effect != null) {
            effect.update(GLLib.frameDeltaMs);
            if (effect.isFinished()) {
                effect = null;
            }
            // This returns true on the frame the effect finishes as well.
            return true;
        }
        return false;
    }

    private void checkAutoAction() {
        boolean shouldAuto = false;
        switch (kind) {
            case 1:
                shouldAuto = !hasFlag(536870912) && isSelectable();
                break;
            case 22:
                shouldAuto = !hasFlag(536870912) && canInteract();
                break;
            case 41:
                shouldAuto = !hasFlag(536870912) && canBeSelected() &&
                        state != 12 && state != 13 && state != 14 && state != 3;
                break;
        }
        // Kinds other than 1, 22 and 41 never auto-act.
        if (!shouldAuto) return;
        switch (kind) {
            case 1:
                setSpeed(20);
                break;
            case 22:
                applyAction(10);
                break;
            case 41:
                changeState3(3);
                break;
        }
    }

    private void saveReturnValue() {
        switch (kind) {
            case 1:
                facing = attrs[1];
                break;
            case 22:
                facing = attrs[21];
                break;
            case 41:
                facing = attrs[6];
                break;
            default:
                break;
        }
        removeFlag(536870912);
    }

    static void resetPauseCount() {
        frameTick = 0;
    }

    static void clearSortedList() {
        // Unlike resetSorted, this also zeroes the stored indices.
        for (int idx = 0; idx < activeIndices.length; idx++) {
            activeIndices[idx] = 0;
        }
        activeCount = 0;
    }

    static int midpointY(int[] bounds) {
        return (bounds[1] + bounds[3]) >> 1;
    }

    public static Unit createActor(int kind, short[] data) {
        if (kind == 0) {
            // Kind 0 is always built as a PlayerController.
            Unit unit = new PlayerController();
            unit.loadObject(kind, data);
            GameEngine.registerUnit(unit);
            return unit;
        }
        // Hazards of kind 2 are capped at 60. Past the cap, null is returned and nothing is
        // created.
        if (kind == 2 && GameEngine.hazardCount >= 60) {
            return null;
        }
        Unit unit = new Unit();
        unit.loadObject(kind, data);
        // A kind 102 unit is built but not registered with GameWorld.
        if (kind != 102) {
            GameEngine.registerUnit(unit);
        }
        return unit;
    }

    /**
     * 将毫秒数格式化为 "MM : SS" 或带百分秒 "MM : SS . cc" 的字符串。
     */
    public static String formatTime(int millis, boolean hideHundredths) {
        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        String result;
        // Minutes are padded to two digits only below 10, so 100 or more prints unpadded. Negative
        // input prints all fields as "00".
        if (minutes > 0) {
            if (minutes < 10) {
                result = new StringBuffer().append("0").
                        append(Integer.toString(minutes)).toString();
            } else {
                result = Integer.toString(minutes);
            }
        } else {
            result = "00";
        }
        result = result + " : ";
        int secRem = totalSeconds % 60;
        if (secRem > 0) {
            if (secRem < 10) {
                result = result + "0" + Integer.toString(secRem);
            } else {
                result = result + Integer.toString(secRem);
            }
        } else {
            result = result + "00";
        }
        if (!hideHundredths) {
            result = result + " . ";
            // 65432 ms gives "01 : 05 . 43", with 6543 % 100 = 43.
            int hundredths = (millis / 10) % 100;
            if (hundredths > 0) {
                if (hundredths < 10) {
                    result = result + "0" + Integer.toString(hundredths);
                } else {
                    result = result + Integer.toString(hundredths);
                }
            } else {
                result = result + "00";
            }
        }
        return result;
    }
// Part of the Unit class: damage handling, the per-frame update of effect,
// pickup and projectile units, and several status queries.

	private int lastState = -1;

	private void updateAction(int damage, int attackType, int damageKind, boolean flag) {
		if (!isSelectable()) {
			return;
		}
		// On level type 14 a unit with a mover loses its current effect track before any damage is
		// applied.
		if (GameEngine.getLevelType(GameEngine.currentLevel) == 14 && hasMover()) {
			effect = null;
		}
		// Attack type 12 ignores the passed damage and uses a rolled value instead. A roll of zero
		// or less cancels the whole hit, so nothing is changed.
		if (attackType == 12) {
			checkAutoAction();
			damage = PlayerController.computeCost();
			if (damage <= 0) {
				return;
			}
		}
		// Role 4 and role 5 units keep kind 0. Every other damage kind becomes plain damage (-1),
		// which never sets a status bit.
		if ((hasRole4() || hasRole5()) && damageKind != 0) {
			damageKind = -1;
		}
		boolean spawnHitEffect;
		if (damageKind == -1) {
			if (hasRole4()) {
				// The score is a fifth of the damage, with a minimum of 1. For example, 3 damage
				// gives 1 point and 12 damage gives 2.
				int score = damage / 5;
				GameEngine.addScore(score <= 0 ? 1 : score);
			}
			attrs[2] -= damage;
			spawnHitEffect = false;
		} else {
			int statusBit;
			if (damageKind == 4 || damageKind == 5) {
				attrs[3] -= damage;
				attrs[2] -= damage;
				if (attrs[3] <= 0) {
					statusBit = 48;
					damageKind = 4;
					saveReturnValue();
					GameEngine.setStatus(0);
					setSpeed(28);
				} else {
					statusBit = 0;
				}
			} else if (damageKind == 0) {
				// Kind 0 damage counts twice. For a role 4 unit, 10 damage becomes 20, which
				// scores 40 / 5 = 8, or 16 with the player's double bonus.
				int doubled = damage << 1;
				if (hasRole4()) {
					int score = (doubled << 1) / 5;
					if (score <= 0) {
						score = 1;
					}
					GameEngine.addScore(GameEngine.player.hasItemA() ? score << 1 : score);
					statusBit = 0;
				} else if (attrs[2] <= 0) {
					statusBit = 1;
					damageKind = 0;
					GameEngine.registerKill();
				} else {
					statusBit = 0;
				}
				attrs[2] -= doubled;
			} else if (damageKind == 3 || damageKind == 1 || damageKind == 2) {
				attrs[2] -= damage;
				// Roughly one hit in four sets a status. That status is split evenly between kind
				// 1 (bit 2) and kind 2 (bit 4).
				if (GameEngine.randomRange(0, 100) < 25) {
					if (GameEngine.randomRange(0, 100) < 50) {
						statusBit = 2;
						damageKind = 1;
					} else {
						statusBit = 4;
						damageKind = 2;
					}
				} else {
					statusBit = 0;
				}
			} else {
				statusBit = 0;
			}
			// The hit effect appears only when a status bit was picked and the test against
			// attrs[16] passes. That bit is then cleared.
			if (statusBit != 0 && testBit(damageKind, attrs[16])) {
				attrs[16] &= ~statusBit;
				spawnHitEffect = true;
			} else {
				spawnHitEffect = false;
			}
			// A lethal type 20 hit may switch to kind 0, which changes the hit animation chosen
			// further down.
			if (attackType == 20 && attrs[2] <= 0 && GameEngine.randomRange(0, 100) < 50) {
				damageKind = 0;
			}
		}
		if (hasRole4()) {
			if (attrs[15] >= 0) {
				int slot = findItemSlot();
				if (slot != -1) {
					pickUpItems(attrs[15], slot);
				}
			}
		} else {
			attrs[17] = -1;
		}
		boolean dropLoot;
		if (attrs[2] > 0) {
			attrs[14] = 32;
			// some attack types only rarely interrupt the unit
			boolean react = attackType == 17 || attackType == 1 || attackType == 22 || attackType == 23
					|| attackType == 4 ? GameEngine.randomRange(0, 100) < 5 : true;
			// Units in these states or roles, or with flag 0x20000000, keep their current action
			// when hit and are not interrupted.
			if (state != 6 && state != 49 && state != 9 && state != 28
					&& state != 10 && state != 11 && state != 41
					&& state != 42 && state != 40 && state != 68
					&& !hasRole3() && !hasRole5() && !hasRole4()
					&& !hasFlag(0x20000000) && react) {
				if (isBlocked()) {
					setSpeed(28);
				} else if (damageKind == 0) {
					setSpeed(10);
				} else if (attackType == 19) {
					setSpeed(11);
				} else {
					setSpeed(9);
				}
				if (checkRectContains(3) && (attackType == 23 || attackType == 4)
						&& GLLib.frameCounter % 16 == 0) {
					GameEngine.playSound(16);
				}
			}
			if ((attackType == 23 || attackType == 4) && GLLib.frameCounter % 16 == 0) {
				GameEngine.playSound(16);
			}
			dropLoot = false;
		} else {
			// The kill is reported before the death action is chosen.
			GameEngine.onUnitKilled(this, flag);
			if (isBlocked()) {
				if (attackType != 18 && (damageKind != 0 || GameEngine.randomRange(0, 100) >= 50)) {
					if (attackType == 1) {
						setSpeed(34);
					} else if (attackType == 25) {
						setSpeed(32);
					} else {
						setSpeed(31);
					}
				} else {
					setSpeed(36);
					spawnHitEffect = false;
				}
				dropLoot = false;
			} else if (hasRole5() || hasRole4()) {
				setSpeed(53);
				dropLoot = true;
			} else if (attackType == 1) {
				if (GameEngine.randomRange(0, 100) < 50) {
					setSpeed(13);
				} else {
					setSpeed(14);
				}
				dropLoot = false;
			} else if (attackType == 2 || attackType == 3) {
				setSpeed(55);
				dropLoot = true;
			} else if (attackType == 19) {
				if (GameEngine.randomRange(0, 100) < 50) {
					setSpeed(57);
				} else {
					setSpeed(58);
				}
				dropLoot = false;
			} else if (attackType == 4 || (attackType == 20 && GameEngine.randomRange(0, 100) < 50)) {
				setSpeed(62);
				dropLoot = false;
			} else if (attackType == 25) {
				setSpeed(66);
				dropLoot = false;
			} else if (state == 5 && GameEngine.randomRange(0, 100) < 50) {
				setSpeed(12);
				dropLoot = false;
			} else if (damageKind == 0 && attackType != 20 && GameEngine.randomRange(0, 100) < 50) {
				setSpeed(16);
				spawnHitEffect = false;
				dropLoot = false;
			} else {
				setSpeed(15);
				dropLoot = false;
			}
			if (checkRectContains(3)) {
				GameEngine.playSound(30);
			}
		}
		if (spawnHitEffect && damageKind != -1) {
			int anim = -1;
			switch (damageKind) {
			case 0:
				anim = 81;
				break;
			case 1:
				anim = 83;
				break;
			case 2:
				anim = 82;
				break;
			case 4:
			case 5:
				anim = 84;
				break;
			default:
				break;
			}
			int startX = posX;
			int startY = posY;
			if (computePath(true) != null) {
				int[] offset = lookupPair(damageKind);
				startX += GLLib.intToFixed(offset[0]);
				startY = GLLib.intToFixed(offset[1]) + startY;
			}
			Unit hitEffect = GameEngine.spawn(startX, startY, 1, anim);
			hitEffect.forceState(anim, -1);
			hitEffect.cooldown3 = cooldown3 + 1;
			hitEffect.addFlag(6144);
			int endX = posX + GameEngine.randomExcluding(-2, 2, 0) * 7168;
			int endY = posY + GameEngine.randomExcluding(-1, 1, 0) * 7168;
			// The addition happens before the shift, so this is the midpoint of start and end.
			int midX = startX + endX >> 1;
			// The control point is raised 17900 above the smaller of the two y values. This lifts
			// the curve into an arc.
			int midY = startY <= endY ? startY : endY;
			// curve from the start point over a raised middle point to the end point
			hitEffect.attrs[2] = 0;
			hitEffect.attrs[4] = startX;
			hitEffect.attrs[5] = startY;
			hitEffect.attrs[6] = midX;
			hitEffect.attrs[7] = midY - 17900;
			hitEffect.attrs[8] = endX;
			hitEffect.attrs[9] = endY;
		}
		if (dropLoot && GameEngine.randomRange(0, 100) < 100) {
			int lootKind = GameEngine.randomExcluding(0, 5, 3);
			// No more than two loot items can be in flight or landed at once. The counter is
			// decreased when a landed item finishes.
			if (lootKind != -1 && activeEffects < 2) {
				activeEffects++;
				int anim;
				switch (lootKind) {
				case 0:
					anim = 342;
					break;
				case 1:
					anim = 344;
					break;
				case 2:
					anim = 343;
					break;
				case 4:
				case 5:
					anim = 345;
					break;
				default:
					anim = -1;
					break;
				}
				Unit loot = GameEngine.spawn(posX, posY, 1, anim);
				loot.forceState(anim, -1);
				loot.cooldown3 = 100;
				loot.attrs[3] = 100;
				loot.addFlag(2052);
				loot.attrs[2] = 0;
				loot.attrs[4] = posX;
				loot.attrs[5] = posY;
				// The landing point is picked in screen coordinates, then converted to world
				// coordinates.
				loot.attrs[8] = GameEngine.screenToWorldX(GameEngine.randomRange(120, 360));
				loot.attrs[9] = GameEngine.screenToWorldY(GameEngine.randomRange(80, 240));
			}
		}
		if (attackType == 1) {
			updateAnims(3);
		} else if (attackType == 23) {
			updateAnims(2);
		} else {
			updateAnims(0);
		}
	}

	private boolean isHarvesting() {
		return attrs[0] == 46
				&& (getAnim() == 8 || getAnim() == 9 || getAnim() == 10);
	}

	private void updateState() {
		switch (attrs[0]) {
		case 1:
			switch (attrs[1]) {
			case 81:
			case 82:
			case 83:
			case 84: {
				// fly along a curve, then switch to the landed animation
				if (++attrs[2] <= 12) {
					GLLib.bezier(GameEngine.toScreenX(attrs[4]), GameEngine.toScreenY(attrs[5]),
							GameEngine.toScreenX(attrs[6]), GameEngine.toScreenY(attrs[7]),
							GameEngine.toScreenX(attrs[8]), GameEngine.toScreenY(attrs[9]),
							attrs[2] * GLLib.bezierScale / 12);
					screenX = GLLib.bezierX;
					screenY = GLLib.bezierY;
					restoreScreenPos();
					break;
				}
				int landedAnim;
				switch (attrs[1]) {
				case 81:
					landedAnim = 85;
					break;
				case 82:
					landedAnim = 87;
					break;
				case 83:
					landedAnim = 86;
					break;
				case 84:
					landedAnim = 88;
					break;
				default:
					landedAnim = -1;
					break;
				}
				attrs[1] = landedAnim;
				setAnim(attrs[1], -1);
				cooldown3 -= 2;
				// The landed animation lasts 80 updates before the unit finishes.
				attrs[2] = 80;
				break;
			}
			case 85:
			case 86:
			case 87:
			case 88:
				if (--attrs[2] <= 0) {
					finish();
				}
				break;
			case 342:
			case 343:
			case 344:
			case 345: {
				if (++attrs[2] <= 12) {
					attrs[3] += 10;
					// The distance is always measured from the fixed start point, so each of the
					// 12 steps covers the same length.
					int step = GameEngine.pointDistance(attrs[4], attrs[5], attrs[8], attrs[9]) / 12;
					moveDirect(attrs[8], attrs[9], GLLib.intToFixed(step));
					break;
				}
				int landedAnim;
				switch (attrs[1]) {
				case 342:
					landedAnim = GameEngine.randomRange(346, 347);
					break;
				case 343:
				case 344:
					landedAnim = GameEngine.randomRange(348, 349);
					break;
				case 345:
					landedAnim = GameEngine.randomRange(350, 351);
					break;
				default:
					landedAnim = -1;
					break;
				}
				attrs[1] = landedAnim;
				setAnim(attrs[1], -1);
				// For the first 8 of these 24 updates the item stays still. It slides only once
				// the counter drops below 16.
				attrs[2] = 24;
				GameEngine.shakeScreen(2, 4, 16);
				break;
			}
			case 346:
			case 347:
			case 348:
			case 349:
			case 350:
			case 351:
				attrs[2]--;
				if (attrs[2] < 16) {
					if (attrs[2] <= 0) {
						finish();
						// The clamp keeps the loot counter from going negative.
						if (--activeEffects < 0) {
							activeEffects = 0;
						}
					} else {
						// slide down toward the bottom of the screen
						saveScreenPos();
						// Each update moves the item 1/attrs[2] of the remaining way to y = 480.
						// For example, 200 with a counter of 10 moves to 228, and a counter of 1
						// lands exactly on 480.
						screenY = (480 - screenY) / attrs[2] + screenY;
						restoreScreenPos();
					}
				}
				break;
			default:
				break;
			}
			break;

		case 10:
			if (sprite.getSequence() == 16) {
				if (GameEngine.player.isCarrying()) {
					posX = GameEngine.player.posX + GameEngine.player.velX;
					posY = GameEngine.player.posY + GameEngine.player.velY + 1;
				}
				if (sprite.isFinished()) {
					sprite.setSequence(21, -1);
					attrs[2] = 16;
				}
				return;
			}
			if (sprite.getSequence() == 21) {
				if (GameEngine.player.isCarrying()) {
					posX = GameEngine.player.posX + GameEngine.player.velX;
					posY = GameEngine.player.posY + GameEngine.player.velY + 1;
				} else {
					finish();
				}
				// This is a post-decrement, so a counter of 16 finishes on the 18th update and a
				// counter of 48 on the 50th.
				if (attrs[2]-- < 0) {
					finish();
					GameEngine.player.setHolding(false);
				}
				return;
			}
			if (sprite.getSequence() == 37) {
				if (sprite.isFinished()) {
					sprite.setSequence(38, -1);
					attrs[2] = 48;
				}
				return;
			}
			if (sprite.getSequence() == 38) {
				if (attrs[2]-- < 0) {
					finish();
					// The player's target is cleared so it does not keep pointing at a finished
					// unit.
					if (GameEngine.player.target == this) {
						GameEngine.player.target = null;
						return;
					}
				}
				return;
			}
			// Any other sequence lives while its animation runs and it stays in view.
			if (!sprite.isFinished() && GameEngine.rectsOverlap(bounds, GameEngine.viewRect)) {
				return;
			}
			finish();
			if (GameEngine.player.target == this) {
				GameEngine.player.target = null;
			}
			return;

		case 11:
			switch (getAnim()) {
			case 1:
				updateRect(0);
				GameEngine.player.updateRect(1);
				if (!GameEngine.isEmptyRect(bounds2) && GameEngine.rectsOverlap(bounds2, GameEngine.player.hitBox)) {
					GameEngine.player.applyHit(null, 20, 0);
				}
				break;
			default:
				break;
			}
			if (!GameEngine.rectsOverlap(bounds, GameEngine.viewRect)) {
				finish();
			}
			break;

		case 13:
			if (getAnim() == 0) {
				placeAt(0, 12, 6);
			}
			break;

		case 28:
		case 35:
			if (getAnim() >= 0 && getAnim() <= 14 || getAnim() >= 15 && getAnim() <= 44) {
				updateRect(0);
				updateRect(1);
				updateRect(2);
				if (!GameEngine.isEmptyRect(bounds2) && !GameEngine.isEmptyRect(hitBox)
						&& !GameEngine.isEmptyRect(targetPos)) {
					// && binds tighter than ||. A unit is skipped when it is dead, shielded, or
					// matches none of the attackable kinds. Only skipped kind 6 units in state 1
					// can react to the blast.
					for (int index = 0; index < GameEngine.unitCount; index++) {
						Unit unit = GameEngine.units[index];
						if (!isMovableKind(unit.kind) && (unit.kind != 12 || !unit.isReadyToAct())
								&& (unit.kind != 39 || !unit.isStill())
								&& (unit.kind != 19 || unit.attrs[0] != 14
										|| unit.getAnim() != 2 && unit.getAnim() != 12)
								&& unit.kind != 11 || isDead(unit) || hasLineOfSight(this, unit, 0)) {
							if (unit.kind == 6 && unit.state == 1
									&& (GameEngine.rectsOverlap(bounds2, unit.bounds)
											|| GameEngine.rectsOverlap(hitBox, unit.bounds)
											|| GameEngine.rectsOverlap(targetPos, unit.bounds)
											|| GameEngine.unitDistance(this, unit) <= 168)) {
								unit.reactToBlast();
							}
						} else {
							unit.updateRect(0);
							if (GameEngine.rectsOverlap(bounds2, unit.bounds2)
									|| GameEngine.rectsOverlap(hitBox, unit.bounds2)
									|| GameEngine.rectsOverlap(targetPos, unit.bounds2)) {
								attack(unit, getCostFor(0), 1, unit.posX - posX,
										unit.posY - posY, -1);
							}
						}
					}
				}
				if (GameEngine.player.carrier != this && lastState == -1) {
					int frame = getFrame();
					// forceState resets the animation, so the frame is saved before it and
					// restored after.
					forceState(getAnim(), 1);
					sprite.setFrame(frame);
					finish();
					break;
				}
				if (GameEngine.player.carrier == this && GameEngine.player.state != 39
						&& GameEngine.player.state != 40 && GameEngine.player.state != 41
						&& GameEngine.player.state != 37) {
					GameEngine.player.carrier = null;
					int frame = getFrame();
					forceState(getAnim(), 1);
					sprite.setFrame(frame);
					finish();
				}
			}
			break;

		case 43:
			switch (getAnim()) {
			case 0:
			case 3: {
				int power = 350;
				if (getAnim() == 0) {
					int level = GameEngine.player.getSlotTotal2();
					power = GameEngine.player.percentBonusThree(level);
				}
				// The boost scales the power by a percentage. For example, 350 with a 20% boost
				// gives 350 * 120 / 100 = 420.
				placeAt(PlayerController.isBoosted() && hasBit(attrs[11], 4)
						? power * (PlayerController.speedBonus + 100) / 100 : power, 2, attrs[11]);
				break;
			}
			default:
				break;
			}
			break;

		case 46:
			releaseLinked();
			switch (getAnim()) {
			case 0:
			case 1:
			case 2:
			case 3: {
				int range;
				int power;
				boolean flag;
				if (getAnim() == 0) {
					int stat = GameEngine.getLevelOf(25);
					power = GameEngine.player.percentBonusThree(stat);
					range = 2;
					flag = true;
				} else if (getAnim() == 1) {
					int stat = GameEngine.getLevelOf(26);
					power = GameEngine.player.percentBonusThree(stat);
					range = 2;
					flag = true;
				} else if (getAnim() == 3) {
					range = 3;
					power = 50;
					flag = false;
				} else {
					range = 2;
					power = 700;
					flag = true;
				}
				attackNearby(power, range, 7, flag);
				break;
			}
			case 4: {
				updateMotion();
				for (int index = 0; index < GameEngine.nearbyCount; index++) {
					Unit unit = GameEngine.nearbyUnits[index];
					if (isMovableKind(unit.kind) && !isDead(unit) && canInteract(unit, this)
							&& GameEngine.unitDistance(this, unit) <= 84) {
						setAnim(5, 1);
					}
				}
				int limit = GameEngine.getStatLimit(25);
				if (canInteract(this, GameEngine.player) && GameEngine.player.getBonusA() < limit
						&& GameEngine.unitDistance(this, GameEngine.player) <= 56) {
					tryStep(111, GameEngine.player.posX + GameEngine.player.velX,
							GameEngine.player.bounds[1] + GameEngine.player.velY);
					if (GameEngine.isTriggered(1)) {
						GameEngine.fireTrigger();
						GameEngine.player.addBonusA(1);
						GameEngine.player.addBonusB(-1);
						finish();
					}
				}
				break;
			}
			case 5:
				updateMotion();
				if (sprite.isFinished()) {
					setAnim(6, 1);
					cooldown3 += 2;
				}
				break;
			case 6:
				updateMotion();
				if (sprite.isFinished()) {
					setActionMode(posX, posY, -1, true, true, false, 0);
					finish();
				}
				break;
			case 7:
				// This is the same curve flight as the hit effects, but in 8 steps instead of 12.
				if (++attrs[2] <= 8) {
					GLLib.bezier(GameEngine.toScreenX(attrs[4]), GameEngine.toScreenY(attrs[5]),
							GameEngine.toScreenX(attrs[6]), GameEngine.toScreenY(attrs[7]),
							GameEngine.toScreenX(attrs[8]), GameEngine.toScreenY(attrs[9]),
							attrs[2] * GLLib.bezierScale / 8);
					screenX = GLLib.bezierX;
					screenY = GLLib.bezierY;
					restoreScreenPos();
					break;
				}
				setAnim(8, 1);
				cooldown3--;
				// Landing on tile 12 sets flag 0x200 and fixes cooldown3 at 70.
				if (getTileHere() == 12) {
					addFlag(0x200);
					cooldown3 = 70;
				}
				// attackFlag is static and shared by all units. It stays at 1 through animations 7
				// to 9 and is cleared only when animation 10 ends.
				attackFlag = 1;
				break;
			case 8:
				updateMotion();
				if (sprite.isFinished()) {
					setAnim(9, 1);
					attackFlag = 1;
					GameEngine.playSound(14);
				}
				break;
			case 9:
				updateMotion();
				if (sprite.isFinished()) {
					setAnim(10, 1);
					attackFlag = 1;
				}
				break;
			case 10:
				updateMotion();
				if (sprite.isFinished()) {
					setActionMode(posX, posY, -1, true, true, false, 1);
					finish();
					attackFlag = 0;
				}
				break;
			default:
				break;
			}
			break;

		case 54:
			if (getAnim() == 67) {
				if (getFrame() == 12) {
					GameEngine.playSound(17);
				}
				updateRect(0);
				if (GameEngine.rectsOverlap(bounds2, GameEngine.player.hitBox)) {
					attack(GameEngine.player, 250, 17, 0, 0, -1);
				}
			}
			break;

		default:
			break;
		}
		// This check runs after every case. Any unit whose sprite is missing or finished is
		// removed, and kind 46 animations 0 and 1 also release the player's held item.
		if (sprite == null || sprite.isFinished()) {
			if (attrs[0] == 46
					&& (getAnim() == 0 || getAnim() == 1)) {
				GameEngine.player.addBonusB(-1);
			}
			finish();
		}
	}

	private boolean isDeadOrHidden() {
		if (GameEngine.isSpecialView()
				|| GameEngine.isRestrictedView()) {
			return isVisible(posX, posY);
		} else {
			return true;
		}
	}

	private boolean isSelectableFlag() {
		// A unit counts as selectable while attrs[20] is zero or negative.
		return attrs[20] <= 0;
	}

	private boolean isBuildingType() {
		return state == 7 || state == 15 || state == 8 || state == 14
				|| state == 20 || state == 27 || state == 21 || state == 26
				|| state == 13;
	}

	private int getSelectionRadius() {
		if (isInStage0()) {
			return 224;
		}
		if (isInStage2()) {
			return 308;
		}
		// Outside stage 0 and stage 2 the radius is 0.
		return 0;
	}
    static int  spawnOffset;
    int     age;

    private void updateBehavior() {
        if (!updateDialog()) {
            releaseLinked();
            target2 = GameEngine.findTarget(this);
            sweepAreaAttack();

            // These counters count down once per update and stop at zero.
            if (attrs[12] > 0) {
                attrs[12]--;
            }
            if (attrs[13] > 0) {
                attrs[13]--;
            }
            if (attrs[14] > 0) {
                attrs[14]--;
            }
            if (attrs[15] > 0) {
                attrs[15]--;
            }
            if (attrs[20] > 0) {
                attrs[20]--;
            }
            // While attrs[14] is still counting, saveReturnValue is skipped.
            boolean taskDone = (attrs[14] > 0);
            if (!taskDone) {
                saveReturnValue();
            }
            // States 11 and 23 are excluded because they are the ones this check leads to. State 0
            // is excluded because setup has not run yet.
            boolean visitState = (!isBuildingType() && state != 0 && state != 23 && state != 11);

            if (visitState) {
                MapCell level = findSpriteById(attrs[11]);
                if (level != null && level.type == 12) {
                    lastPosition = level;
                    if (lastPosition != null) {
                        lastPosition.updateSortKey();
                    }
                    if (isInStage1()) {
                        applyAction(23);
                    } else if (isInStage0()) {
                        applyAction(11);
                    }
                }
            }

            // Most states come in pairs, one used when isInStage1 holds and one otherwise: 1/16,
            // 2/17, 3/18, 4/19, 9/22, 11/23, 12/24. Each case moves to the partner state that
            // matches the current stage.
            switch (state) {
                case 0: {
                    int id = GameEngine.getDifficulty(this);
                    if (age < 10000) {
                        // Example: difficulty 8 plus an offset of 3 is clamped to 9. Only units
                        // with age below 10000 get the offset and new stats.
                        id = GameEngine.clamp(id + spawnOffset, 0, 9);
                        if (!GameEngine.isStatsLocked()) {
                            int value = getAttackValue(this, id, 0);
                            attrs[1] = value;
                            attrs[2] = value;
                        }
                    }
                    // attrs[3] is stored even when stats are locked. Melee damage reads it later.
                    attrs[3] = id;
                    if (isInStage1()) {
                        applyAction(16);
                    } else if (isInStage0() || isInStage2()) {
                        applyAction(1);
                    }
                    if (attrs[10] > 0) {
                        effect = new ScriptTrack();
                        effect.start(ScriptTrack.indexOfTrack(attrs[10]));
                        effect.reset();
                        // Setting attrs[10] to -1 makes the track start only once. The extra
                        // updateDialog call picks it up in the same update, and its result is
                        // ignored.
                        attrs[10] = -1;
                        updateDialog();
                    }
                    break;
                }

                case 16:
                case 1: {
                    if (isInStage2() && target2 != null) {
                        centerOn(target2);
                    }
                    if (isSelectable()) {
                        if (isInStage1()) {
                            applyAction(22);
                        } else if (isInStage0()) {
                            applyAction(9);
                        } else if (isInStage2()) {
                            if (isSelectableFlag()
                                    && GameEngine.unitDistance(target2, this) <= getSelectionRadius()
                                    && !hasLineOfSight(this, target2, 0)) {
                                applyAction(5);
                            }
                        }
                    } else {
                        // There is a 5% chance per update of starting to wander.
                        boolean readyToCast = (GameEngine.randomRange(0, 100) < 5);
                        if (readyToCast) {
                            if (isInStage1()) {
                                applyAction(17);
                            } else if (isInStage0()) {
                                applyAction(2);
                            }
                        }
                    }
                    break;
                }

                case 17:
                case 2: {
                    if (isSelectable()) {
                        if (isInStage1()) {
                            applyAction(22);
                        } else if (isInStage0()) {
                            applyAction(9);
                        }
                    } else {
                        // When a velocity component is zero, a new random diagonal of 768 on each
                        // axis (3 pixels) is chosen.
                        if (velX == 0 || velY == 0) {
                            velX = (((GameEngine.randomBool()) ? 1 : -1) * 768);
                            velY = (((GameEngine.randomBool()) ? 1 : -1) * 768);
                        }

                        setAimAngle(posX + velX, posY + velY);
                        // Zeroing the velocity makes the next update choose a new direction.
                        if (isBlocked()) {
                            velX = 0;
                            velY = 0;
                        }

                        // There is a 2% chance per update of going back to idle.
                        boolean readyToCast = (GameEngine.randomRange(0, 100) < 2);
                        if (readyToCast) {
                            if (isInStage1()) {
                                applyAction(16);
                            } else if (isInStage0()) {
                                applyAction(1);
                            }
                        }
                    }
                    break;
                }

                case 18:
                case 3: {
                    updateRect(2);
                    if (!GameEngine.isEmptyRect(targetPos)) {
                        boolean bBelow = true;
                        if (GameEngine.unitDistance(this, target2) <= 56 && canAffect(this, target2, bBelow)) {
                            if (target2.kind == 39) {
                                GameEngine.playSound(23);
                            }
                            // attrs[16] is the wait after a hit. States 4/19 wait for attrs[15] to
                            // reach zero.
                            attrs[15] = attrs[16];
                            int value = getAttackValue(this, attrs[3], 1);
                            attack(target2, value, 8, 0, 0, 8);
                            int bonus = GameEngine.player.percentBonusOne(value);

                            if (target2 == GameEngine.player && bonus > 0) {
                                updateState(bonus, -1, true);
                                // Breaking here skips the finished-animation check, so the state
                                // does not change this update.
                                if (attrs[1] <= 0) {
                                    break;
                                }
                            }
                        }
                    }
                    if (sprite.isFinished()) {
                        if (isInStage1()) {
                            applyAction(19);
                        } else if (isInStage0()) {
                            applyAction(4);
                        }
                    }
                    break;
                }

                case 4:
                case 19: {
                    if ((attrs[15] <= 0)) {
                        if (isInStage1()) {
                            applyAction(16);
                        } else if (isInStage0()) {
                            applyAction(1);
                        }
                    }
                    break;
                }

                case 5: {
                    if (getFrame() == 4) {
                        Unit spawn = GameEngine.spawnObject(7, computeTargetDistance(), targetPos[0], targetPos[1],
                                getDisplayMode(), posX, posY, false, 0, flags | 512, target2);
                        if (spawn != null) {
                            spawn.creator = this;
                            spawn.target2 = target2;
                        }
                        // attrs[20] is set to five times the melee wait. An attrs[16] of 10 gives
                        // 50 updates.
                        attrs[20] = attrs[16] * 5;

                        if (isInStage2()) {
                            applyAction(1);
                        } else {
                            applyAction(9);
                        }
                    }
                    if (sprite.isFinished()) {
                        if (isInStage2()) {
                            applyAction(1);
                        } else {
                            applyAction(9);
                        }
                    }
                    break;
                }

                case 6: {
                    centerOn(target2);
                    if (sprite.isFinished()) {
                        applyAction(1);
                    }
                    break;
                }

                case 26:
                case 7:
                case 13:
                case 15:
                case 20: {
                    if (attrs[9] >= 0) {
                        // attrs[19] is the percent chance, per update, of handing over attrs[9].
                        if (GameEngine.randomRange(0, 100) < attrs[19]) {
                            if (((GameEngine.getLevelType(GameEngine.currentLevel) == 6 || GameEngine.getLevelType(GameEngine.currentLevel) == 3) && GameEngine.isSpecialMode())) {
                                attrs[15] = -1;
                            } else {
                                if (transferTo(attrs[9], true)) {
                                    // attrs[9] is cleared only after a successful transfer. A
                                    // failed transfer is tried again on later updates.
                                    attrs[9] = -1;
                                }
                            }
                        }
                    }

                    if (sprite.isFinished()) {
                        int nextAction = 1;

                        switch (state) {
                            case 7:
                            case 15: {
                                nextAction = 8;
                                break;
                            }
                            case 13: {
                                nextAction = 14;
                                break;
                            }
                            case 20: {
                                nextAction = 21;
                                break;
                            }
                            case 26: {
                                nextAction = 27;
                                break;
                            }
                        }

                        // Traps are skipped in state 15 and when isInStage1 holds.
                        if ((isInStage0() || isInStage2()) && state != 15) {
                            // centre of the current 28-pixel tile, in fixed point
                            int xd              = (posX >> 8) / 28;
                            int yd              = (posY >> 8) / 28;
                            // Example: posX of 100 pixels gives tile 3 (pixels 84..111) and a
                            // centre at 98.
                            int x               = GLLib.intToFixed(xd * 28 + 14);
                            int y               = GLLib.intToFixed(yd * 28 + 14);

                            // try to place a trap on each of the four neighbouring tiles
                            for (int i = 0; i < 4; i++) {
                                int trapY;
                                int trapX;
                                switch (i) {
                                    case 0:
                                        // The points sit 13 pixels from the centre, inside the
                                        // current tile and one pixel from its edge. With a centre
                                        // of 98 they land at 85 and 111.
                                        trapY = y - GLLib.intToFixed(13);
                                        trapX = x;
                                        break;
                                    case 1:
                                        trapX = GLLib.intToFixed(13) + x;
                                        trapY = y;
                                        break;
                                    case 2:
                                        trapY = GLLib.intToFixed(13) + y;
                                        trapX = x;
                                        break;
                                    case 3:
                                        trapX = x - GLLib.intToFixed(13);
                                        trapY = y;
                                        break;
                                    default:
                                        trapY = y;
                                        trapX = x;
                                        break;
                                }
                                int bounceResult    = GameEngine.getTile(trapX >> 8, trapY >> 8);

                                // Tile values 0 and 2 get no trap.
                                if (bounceResult != 2 && bounceResult != 0) {
                                    Unit trap = createTrap(trapX, trapY, 1);
                                    if (hasFlag(512)) {
                                        trap.addFlag(512);
                                        trap.cooldown3 = 70;
                                    }
                                }
                            }
                        }
                        applyAction(nextAction);
                        GameEngine.onUnitKilled(this);
                        // The owner is told only for units whose age is 10000 or more.
                        if (currentOwner != null && age >= 10000) {
                            Unit powerSystem = currentOwner;
                            powerSystem.onChildDestroyed(this);
                        }
                        cooldown3--;
                    }
                    break;
                }

                case 8:
                case 14:
                case 21:
                case 27: {
                    // attrs[18] is decremented before the test, so a value of 1 removes the unit
                    // on the first update.
                    if (--attrs[18] <= 0) {
                        removeUnit(this);
                        finish();
                    }
                    break;
                }

                case 9:
                case 22: {
                    // If the target cannot be reached in a straight line or is not hostile, the
                    // unit switches to path following.
                    if (canPathfind() && (!moveWithCollision(posX, posY, target2.posX, target2.posY) || !canAffect(this, target2, true))) {
                        if (isInStage0()) {
                            applyAction(12);
                        } else if (isInStage1()) {
                            applyAction(24);
                        }
                    } else {
                        centerOn(target2);
                        moveTowards(target2.posX, target2.posY, 768, 768);

                        boolean gi2         = true;
                        if (GameEngine.unitDistance(target2, this) <= 56 && canAffect(this, target2, gi2)) {
                            if (isInStage1()) {
                                applyAction(18);
                            } else if (isInStage0()) {
                                applyAction(3);
                            }
                        } else if (!isInStage1() && isSelectableFlag()
                                && GameEngine.unitDistance(target2, this) <= getSelectionRadius()
                                && !hasLineOfSight(this, target2, 0)) {
                            applyAction(5);
                        }
                    }
                    break;
                }

                case 10: {
                    // 536870912 is 1 << 29. The unit stays in state 10 until that flag clears,
                    // then returns to prevState.
                    if (!hasFlag(536870912)) {
                        applyAction(prevState);
                    }
                    break;
                }

                case 11:
                case 23: {
                    if (lastPosition != null) {
                        setAimAngle(lastPosition.x, lastPosition.y);
                    }
                    if (useWeapon(768, GLLib.frameDeltaMs) == 1) {
                        if (isInStage1()) {
                            applyAction(16);
                        } else if (isInStage0()) {
                            applyAction(1);
                        }
                        // Clearing attrs[11] stops the same cell from being looked up again.
                        attrs[11] = -1;
                    }
                    break;
                }

                case 12:
                case 24: {
                    // If the target can be reached in a straight line, path following stops and
                    // the unit goes back to chasing.
                    boolean flag = canInteract(this, target2)
                            && moveWithCollision(posX, posY, target2.posX, target2.posY);

                    if (flag) {
                        pathNode     = null;
                        if (isInStage0()) {
                            applyAction(9);
                        } else if (isInStage1()) {
                            applyAction(22);
                        }
                    } else if (pathNode != null) {
                        // The layer is read before the node advances so it can be written onto the
                        // new node below. Layer 2 follows prevX links and layer 1 follows prevY
                        // links.
                        int iLayer = pathNode.layer;
                        int length      = GameEngine.vectorLength(posX - pathNode.x, posY - pathNode.y);
                        // 768 is 3 pixels in the 8-bit fixed point used for positions. A node this
                        // close counts as reached.
                        if (length <= 768) {
                            // the reached node is dropped unless a next node is found;
                            // skipping ahead keeps the furthest node that is still reachable
                            boolean keepNode = false;
                            if (pathNode.layer == 2) {
                                keepNode = true;
                                pathNode     = findSpriteById(pathNode.prevX);
                                MapCell node   = pathNode;
                                // A type-6 node or flag 32768 stops at the next node without
                                // looking further ahead.
                                if (node != null && node.type != 6 && !hasFlag(32768)) {
                                    // Walk along the chain until a node is found that the target
                                    // can reach directly from where it stands. On the way, keep
                                    // the furthest node this unit can reach directly. If the chain
                                    // ends first, the path is dropped and computePath runs on the
                                    // next update.
                                    while (node != null) {
                                        node    = findSpriteById(node.prevX);
                                        if (node == null) {
                                            keepNode = false;
                                            break;
                                        }
                                        if (target2.moveWithCollision(target2.posX, target2.posY, node.x, node.y)) {
                                            break;
                                        }
                                        flag            = moveWithCollision(posX, posY, node.x, node.y);
                                        if (flag) {
                                            pathNode     = node;
                                        }
                                    }
                                }
                            } else if (pathNode.layer == 1) {
                                keepNode = true;
                                pathNode     = findSpriteById(pathNode.prevY);
                                MapCell node   = pathNode;
                                if (node != null && node.type != 6 && !hasFlag(32768)) {
                                    while (node != null) {
                                        node    = findSpriteById(node.prevY);
                                        if (node == null) {
                                            keepNode = false;
                                            break;
                                        }
                                        if (target2.moveWithCollision(target2.posX, target2.posY, node.x, node.y)) {
                                            break;
                                        }
                                        flag            = moveWithCollision(posX, posY, node.x, node.y);
                                        if (flag) {
                                            pathNode     = node;
                                        }
                                    }
                                }
                            }
                            // A layer other than 1 or 2 also ends up here, so the path is dropped.
                            if (!keepNode) {
                                pathNode     = null;
                            }
                        }

                        if (pathNode != null) {
                            // Copying the saved layer keeps later steps following the same kind of
                            // link.
                            pathNode.layer = iLayer;
                            setAimAngle(pathNode.x, pathNode.y);
                            moveTowards(pathNode.x, pathNode.y, 768, 768);
                        }
                    } else {
                        findPathTarget();
                    }
                    break;
                }

                case 25: {
                    applyForces();
                    if (target != null) {
                        int dist = GameEngine.unitDistance(this, target);
                        if (dist < 10) {
                            cooldown3   = 9;
                            updateState(9999, 17, false);
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            // pendingTarget is cleared whenever this unit is dead, out of reach or not eligible.
            // This keeps it from pointing at this unit after it stops qualifying.
            if (!isDead(this) && canInteract(this, GameEngine.player)) {
                if (isInStage1() && !GameEngine.player.isInCutscene() && GameEngine.player.inRange(this)
                        && GameEngine.unitDistance(this, GameEngine.player) <= 42) {
                    int dist = GameEngine.unitDistance(this, GameEngine.player);
                    int oldDist = Integer.MAX_VALUE;
                    if (GameEngine.player.finishTarget != null && GameEngine.player.finishTarget != this) {
                        oldDist = GameEngine.unitDistance(GameEngine.player.finishTarget, GameEngine.player);
                    }
                    // Among eligible units within 42, the nearest to the player wins.
                    if (dist < oldDist) {
                        GameEngine.player.finishTarget = this;
                    }
                } else if (GameEngine.player.finishTarget == this) {
                    GameEngine.player.finishTarget = null;
                }
            } else if (GameEngine.player.finishTarget == this) {
                GameEngine.player.finishTarget = null;
            }

            if (GameEngine.player.finishTarget == this && GameEngine.player.state != 49) {
                setPortraitIndex(116);
            }
            updateContact();
        }
    }

    private void renderTail() {
        int length = attrs[12];
        int tailY, tailX;
        if (isVertical()) {
            if (!hasFlag(1)) {
                tailY = 0;
                tailX = length;
            } else {
                tailY = 0;
                tailX = -1 * length;
            }
        } else if (isNeutralKind()) {
            tailY = length;
            tailX = 0;
        } else {
            tailY = 0;
            tailX = 0;
        }

        if (isNeutralKind()) {
            // The clip limits drawing to the rows from the beam start down to its end.
            GLLib.setClip(0, screenY, 480, tailY + 1);
        }

        GameEngine.drawLine(screenX, screenY, screenX + tailX, screenY + tailY, 1, GameEngine.beamColor);

        // the beam stops short of its full length: draw the impact sprite at its end
        if (length < attrs[9]) {
            // The impact sprite is drawn only when the beam was stopped before attrs[9].
            updateAnims(1);
            if (isNeutralKind()) {
                bodyAnim.playSequence(5);
            } else {
                bodyAnim.playSequence(3);
                if (hasFlag(1)) {
                    markSpriteFlag(bodyAnim, true);
                }
            }
            if (!(bodyAnim == null || bodyAnim.isFinished())) {
                placeSpriteAt(bodyAnim, screenX + tailX, screenY + tailY, sprite.drawFlags);
            }
        }

        if (isVertical()) {
            // altSprite is created once. Its sequence is set only here, when it is first created.
            if (altSprite == null) {
                altSprite = new TileMapManager(GameEngine.spriteSets[39], screenX, screenY);
                altSprite.playSequence(2);
            }
            for (int i = 0; i < length; i += 6) {
                if (!hasFlag(1)) {
                    altSprite.setPosition(screenX + i, screenY);
                } else {
                    altSprite.setPosition(screenX - i, screenY);
                }
                altSprite.draw();
            }

        } else if (isNeutralKind()) {
            if (altSprite == null) {
                altSprite = new TileMapManager(GameEngine.spriteSets[39], screenX, screenY);
                altSprite.playSequence(1);
            }
            for (int i = 0; i <= length; i += 6) {
                altSprite.setPosition(screenX, screenY + i);
                altSprite.draw();
            }
        }
        // The clip is reset to the full 480x320 screen after both parts are drawn.
        GLLib.setClip(0, 0, 480, 320);
    }

    boolean isStill() {
        return attrs[4] == 0;
    }

    boolean isMoving() {
        return attrs[4] == 1;
    }

    boolean isVertical() {
        return attrs[0] == 3;
    }

    private boolean isBoosting() {
        return attrs[6] > 0;
    }

    private boolean hasCharge() {
        return attrs[8] > 0;
    }

    private void sweepTrail() {
        // The sweep is skipped while the unit is moving and boosting, and whenever attrs[11] is
        // negative.
        if ((!isMoving() || !isBoosting()) && attrs[11] >= 0) {
            int offsetY = 0;
            int maxLength = attrs[9];
            attrs[12] = 0;
            int offsetX = 0;
            // extend the beam in 6-pixel steps until it reaches a blocking object
            for (int step = 0; step < maxLength; step += 6) {
                // The point is taken before the offset grows, so the first point tested is the
                // emitter itself.
                int pointX = posX + (offsetX << 8);
                int pointY = posY + (offsetY << 8);
                boolean blocked = false;
                for (int i = 0; i < GameEngine.objectCount; i++) {
                    Unit obj = GameEngine.objects[i];
                    // Only objects of kind 100 whose attrs[0] is 35 can stop the beam.
                    if (obj != null && obj.kind == 100 && obj.attrs[0] == 35) {
                        obj.updateRect(3);
                        if (GameEngine.pointInRect(pointX, pointY, obj.bounds)) {
                            blocked = true;
                        }
                    }
                }
                if (blocked) {
                    break;
                }
                if (isVertical()) {
                    if (!hasFlag(1)) {
                        offsetX += 6;
                    } else {
                        offsetX -= 6;
                    }
                } else if (isNeutralKind()) {
                    offsetY += 6;
                }
                attrs[12] += 6;
            }
            int startX = posX;
            int startY = posY;
            int endX = (offsetX << 8) + posX;
            int endY = (offsetY << 8) + posY;
            hitBox = GameEngine.prepareRect(hitBox);
            // The hit box extends 3 pixels to each side of the beam, across its direction.
            int margin = GLLib.intToFixed(3);
            if (isNeutralKind()) {
                hitBox[0] = startX - margin;
                hitBox[1] = startY;
                hitBox[2] = endX + margin;
                hitBox[3] = endY;
            } else {
                // With flag 1 the beam runs left, so the ends are swapped to keep hitBox[0] no
                // greater than hitBox[2].
                if (hasFlag(1)) {
                    hitBox[0] = endX;
                    hitBox[2] = startX;
                } else {
                    hitBox[0] = startX;
                    hitBox[2] = endX;
                }
                hitBox[1] = startY - margin;
                hitBox[3] = endY + margin;
            }
            if (canInteract(this, GameEngine.player)) {
                if (GameEngine.rectsOverlap(hitBox, GameEngine.player.hitBox)
                        && (attrs[10] == 0 || GameEngine.player.state != 5)) {
                    GameEngine.player.applyHit(this, getTargetScore(GameEngine.player), 4);
                }
                updateRect(3);
                if (attrs[10] != 0 && GameEngine.rectsOverlap(bounds, GameEngine.player.hitBox) && isNeutralKind()) {
                    if (GameEngine.player.getDirection() == 2 && GameEngine.player.posX < posX) {
                        if (checkSwitch(33, GameEngine.player.posX, GameEngine.player.posY)) {
                            trigger();
                        }
                    } else if (GameEngine.player.getDirection() == 6 && GameEngine.player.posX > posX
                            && checkSwitch(197, GameEngine.player.posX, GameEngine.player.posY)) {
                        trigger();
                    }
                }
            }
            for (int i = 0; i < GameEngine.unitCount; i++) {
                Unit unit = GameEngine.units[i];
                if (isDamageableKind(unit.kind) && !isDead(unit) && canInteract(this, unit)) {
                    unit.updateRect(1);
                    if (GameEngine.rectsOverlap(hitBox, unit.hitBox)) {
                        // The push direction runs from the beam origin to the unit.
                        interactWith(unit, getTargetScore(unit), 4, unit.posX - posX, unit.posY - posY, -1, false);
                    }
                }
            }
        }
    }

    private void updateMovement() {
        if (isFrozen()) {
            return;
        }
        releaseLinked();

        // Both counters stop at zero and never go negative.
        if (attrs[6] > 0) {
            attrs[6]--;
        }
        if (attrs[8] > 0) {
            attrs[8]--;
        }

        // A negative attrs[11] turns the cycle off and keeps the idle animation.
        if (attrs[11] < 0) {
            if (isVertical()) {
                setAnim(4, -1);
            } else {
                setAnim(1, -1);
            }
        } else if (!isStill()) {
            // Animation 5 or 2 plays only during the last 15 updates of a boost. The sound plays
            // on its final update.
            boolean vertical2 = (isBoosting() && attrs[6] < 16);
            if (vertical2) {
                if (attrs[6] == 1) {
                    if (checkRectContains(3)) {
                        GameEngine.playSound(16);
                    }
                }
                if (isVertical()) {
                    setAnim(5, -1);
                } else {
                    setAnim(2, -1);
                }
            } else {
                vertical2 = (isBoosting());
                if (vertical2) {
                    if (isVertical()) {
                        setAnim(4, -1);
                    } else {
                        setAnim(1, -1);
                    }
                } else {
                    vertical2 = (hasCharge());
                    if (vertical2) {
                        if (isVertical()) {
                            setAnim(3, -1);
                        } else {
                            setAnim(0, -1);
                        }
                    }
                }
            }
        }

        switch (state) {
            case 0: {
                // When the cell named by attrs[2] exists, the unit goes to state 2, which also
                // drives useWeapon. Otherwise it goes to state 1. An active cycle starts its first
                // charge here.
                lastPosition = findSpriteById(attrs[2]);
                if (lastPosition != null) {
                    if (attrs[11] >= 0) {
                        attrs[8] = attrs[7];
                        attrs[11]++;
                    }
                    lastPosition.updateSortKey();
                    setStateOnly(2);
                } else {
                    setStateOnly(1);
                }
                break;
            }

            case 1: {
                sweepTrail();
                // even steps wait for the on-time, odd steps for the off-time
                if (attrs[11] >= 0) {
                    // attrs[11] steps through a cycle. An even index waits for attrs[6] to run
                    // out, then loads attrs[8] from attrs[7]. An odd index waits for attrs[8] to
                    // run out, then loads attrs[6] from attrs[5]. Example: attrs[7] of 30 and
                    // attrs[5] of 60 give 30 updates of charge, then 60 of boost.
                    if (attrs[11] % 2 == 0 && !isBoosting()) {
                        attrs[8] = attrs[7];
                        attrs[11]++;
                    } else if (!(attrs[11] % 2 == 0 || hasCharge())) {
                        attrs[6] = attrs[5];
                        attrs[11]++;
                    }
                }
                break;
            }

            case 2: {
                sweepTrail();
                useWeapon(attrs[1], GLLib.frameDeltaMs);

                if (attrs[11] >= 0) {
                    if (attrs[11] % 2 == 0 && !isBoosting()) {
                        attrs[8] = attrs[7];
                        attrs[11]++;
                    } else if (!(attrs[11] % 2 == 0 || hasCharge())) {
                        attrs[6] = attrs[5];
                        attrs[11]++;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    void updateCameraFocus() {
        boolean a2 = GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds);
        // In state 67 the position that counts is the carrier's, not the player's.
        if (GameEngine.player.state == 67) {
            a2 = GameEngine.pointInRect(GameEngine.player.carrier.posX, GameEngine.player.carrier.posY, bounds);
        }
        if (GameEngine.cameraMode == 6) {
            a2 = false;
            if (GameEngine.pointInRect(0, 0, bounds)) {
                // The + binds tighter than <<, so this tests the screen centre (cameraX + 240,
                // cameraY + 160) converted to fixed point.
                a2 = GameEngine.pointInRect(GameEngine.cameraX + 240 << 8, GameEngine.cameraY + 160 << 8, bounds);
            }
        }
        // the second part exists to prevent conflicts between camera targets; if one is already set, leave it be
        if (!a2 || !(GameEngine.cameraLock == null || GameEngine.cameraLock == this)) {
            // Only the unit holding the lock releases it and clears the limits. This keeps two
            // areas from fighting over the camera.
            if (GameEngine.cameraLock == this) {
                GameEngine.cameraLock = null;
                GameEngine.clearRect(GameEngine.cameraLimits);
            }
            return;
        }
        if (GameEngine.isCameraOffset()) {
            // bounds[3] is lowered in place to 80 pixels below the player's next position.
            int ey = GameEngine.player.posY + GameEngine.player.velY + GLLib.intToFixed(80);
            if (ey <= bounds[3]) {
                bounds[3] = ey;
            }
        }
        GameEngine.cameraLock = this;
        // bits 1, 2, 4 and 8 choose which edges of the area limit the camera
        if ((attrs[1] & 1) != 0) {
            GameEngine.cameraLimits[0] = bounds[0] >> 8;
        } else {GameEngine.cameraLimits[0] = 0;}
        if ((attrs[1] & 2) != 0) {
            GameEngine.cameraLimits[1] = bounds[1] >> 8;
        } else {GameEngine.cameraLimits[1] = 0;}
        if ((attrs[1] & 4) != 0) {
            // Right and bottom limits are the camera's top-left corner, so the screen size is
            // subtracted. A right edge at 2000 pixels gives 1520.
            GameEngine.cameraLimits[2] = (bounds[2] >> 8) - 480;
        } else {GameEngine.cameraLimits[2] = 0;}
        if ((attrs[1] & 8) != 0) {
            GameEngine.cameraLimits[3] = (bounds[3] >> 8) - 320;
        } else {GameEngine.cameraLimits[3] = 0;}
    }

    private void updateViewLock() {
        if (!isActive()) {
            return;
        }
        // Only one unit holds the scroll lock at a time. Resetting the limits first leaves just
        // one edge set.
        if (GameEngine.rectsOverlap(bounds, GameEngine.viewRect)
                && (GameEngine.scrollLock == null || GameEngine.scrollLock == this)) {
            GameEngine.scrollLock = this;
            PlayerController.resetCameraBounds();

            // attrs[0] picks the edge: 0 left, 1 right, 2 top, 3 bottom. An edge applies only
            // while the player is on the far side of this unit. The result is kept within the
            // level bounds.
            if (attrs[0] == 0 && GameEngine.player.posX >= posX) {
                PlayerController.cameraBounds[0] = this.posX >> 8;
                PlayerController.cameraBounds[0] = GameEngine.clampTo(PlayerController.cameraBounds[0], GameEngine.levelBounds[7], GameEngine.levelBounds[2]);
            } else if (attrs[0] == 1 && GameEngine.player.posX <= posX) {
                PlayerController.cameraBounds[2] = this.posX >> 8;
                PlayerController.cameraBounds[2] = GameEngine.clampTo(PlayerController.cameraBounds[2], GameEngine.levelBounds[7], GameEngine.levelBounds[2]);
            } else if (attrs[0] == 2 && GameEngine.player.posY >= posY) {
                PlayerController.cameraBounds[1] = this.posY >> 8;
                PlayerController.cameraBounds[1] = GameEngine.clampTo(PlayerController.cameraBounds[1], GameEngine.levelBounds[9], GameEngine.levelBounds[3]);
            } else if (attrs[0] == 3 && GameEngine.player.posY <= posY) {
                PlayerController.cameraBounds[3] = this.posY >> 8;
                PlayerController.cameraBounds[3] = GameEngine.clampTo(PlayerController.cameraBounds[3], GameEngine.levelBounds[9], GameEngine.levelBounds[3]);
            }
        } else if (GameEngine.scrollLock == this) {
            // The lock is released only by its holder, once the view no longer overlaps.
            PlayerController.releaseScrollLock();
        }
    }
/**
 * The meaning of each attrs slot depends on the unit's type, so the same index is reused for
 * unrelated data. For example, attrs[6] is a frame counter in updateAutoActions but a spawner uid
 * in hasMatchingTypes. Check which type a branch is for before reading or writing a slot.
 */


    /**
     * Runs the per-frame triggers of placed objects, chosen by attrs[0]. Type 9 launches the
     * player and pushes units inside bounds. Types 6, 7 and 8 act on the player or partner when
     * they face the direction in attrs[3].
     */
    private void updateAutoActions() {
        // While player input is blocked nothing runs, so the attrs[6] counters freeze at their
        // current value instead of resetting.
        if (GameEngine.player.isLocked())
            return;
        boolean dataBox = false;
        switch (attrs[0]) {
            default:
                break;
            case 9:
                PlayerController player = GameEngine.player;
                if (player.state != 24 && !player.isEndingState()
                        && !player.isIntroState()) {
                    if (canInteract(this, player)
                            && player.target != null && player.target.kind == 104
                            && player.target.isSubKind11()
                            && GameEngine.pointInRect(player.posX, player.posY, bounds)) {
                        // attrs[6] counts consecutive qualifying frames, and the launch fires only
                        // once it exceeds 3, on the fourth frame in a row. Any failing frame
                        // resets it to 0. While the player is in state 24 or knocked back or down,
                        // the counter is left untouched.
                        attrs[6]++;
                        if (attrs[6] > 3) {
                            player.setFacing(4);
                            PlayerController.setFallLimit(GLLib.intToFixed(attrs[5]));
                            player.setState(24);
                        }
                    } else
                        attrs[6] = 0;
                }
                for (int i = 0; i < GameEngine.unitCount; i++) {
                    Unit p = GameEngine.units[i];
                    if (p.kind == 1 && !isDead(p) && !p.hasRole4()
                            && GameEngine.pointInRect(p.posX, p.posY, bounds)
                            && p.target != null && p.target.kind == 104
                            && p.target.isSubKind11()
                            && p.state != 40 && p.state != 41
                            && p.state != 68 && !p.isBusyState()) {
                        // Role-5 units are not moved; they take a 9999 attack instead.
                        if (p.hasRole5()) {
                            attack(p, 9999, 17, 0, 0, -1);
                        } else {
                            p.setCooldown(4);
                            if (p.isBlocked())
                                p.setSpeed(68);
                            else
                                p.setSpeed(40);
                            int force;
                            // The push force comes from attrs[5] times 28. When that gives zero,
                            // the fixed value 71680 is stored instead, so a pushed unit always
                            // gets a nonzero attrs[38].
                            force = GLLib.intToFixed(attrs[5] * 28);
                            if (force == 0) {
                                p.attrs[38] = 71680;
                            } else {
                                p.attrs[38] = force;
                            }
                            p.computeSpawnTile(attrs[4], 0);
                        }
                    } else if (p.kind == 15
                            && GameEngine.pointInRect(p.posX, p.posY, bounds)
                            && p.target != null && p.target.kind == 104
                            && p.target.isSubKind11()) {
                        // Same zero test as the push force above. A nonzero force finishes a
                        // kind-15 unit; a zero force only sets its attrs[2] to 1.
                        if (GLLib.intToFixed(attrs[5] * 28) != 0) {
                            p.finish();
                        } else
                            p.attrs[2] = 1;
                    } else if (p.kind == 7 && (p.isHarvesting() || p.isSpecialType())
                            && GameEngine.pointInRect(p.posX, p.posY, bounds)
                            && p.target != null && p.target.kind == 104
                            && p.target.isSubKind11()) {
                        p.finish();
                        // These tests run after p.finish(), so they see p as it is after
                        // finishing. isSpecialType is tested first, so a unit that is both special
                        // and harvesting gets mode 0 and leaves attackFlag alone.
                        if (p.isSpecialType()) {
                            setActionMode(posX, posY, -1, true, true,
                                    false, 0);

                        } else if(p.isHarvesting()){
                            attackFlag=0;
                            setActionMode(posX, posY, -1, true, true,
                                    false, 1);
                        }
                    }
                }
                break;
            case 7:
            case 8:
            case 6:
                player = GameEngine.player;
                if (player.state == 3 || player.state == 2 || player.state == 6
                        || player.state == 7) {
                    if (!canInteract(this, GameEngine.player)
                            || !GameEngine.pointInRect(player.posX, player.posY, bounds)
                            || GameEngine.player.isHolding()) {
                        attrs[6] = 0;
                    } else {
                        player.setHolding(false);
                        attrs[6]++;
                        // A push needs the level to be above 3 and the key that matches attrs[3]
                        // held: 0 needs 8192, 1 needs 4096, 2 needs 1024 and 3 needs 2048. As with
                        // type 9, it fires only after more than 3 qualifying frames.
                        dataBox = (GameEngine.currentLevel > 3
                                && (attrs[3] == 0 && GameEngine.isKeyHeld(8192)
                                || attrs[3] == 1 && GameEngine.isKeyHeld(4096)
                                || attrs[3] == 2 && GameEngine.isKeyHeld(1024)
                                || attrs[3] == 3 && GameEngine.isKeyHeld(2048)));
                        if (dataBox && attrs[6] > 3) {
                            GameEngine.playSound(22);
                            // Allowed directions differ by type. Type 6 ignores attrs[3] == 3,
                            // type 7 ignores attrs[3] == 2, and type 8 accepts all four. The
                            // mapping to facing is always 2→0, 0→2, 1→6 and 3→4.
                            if (attrs[0] == 6) {
                                if (attrs[3] == 2 || attrs[3] == 0
                                        || attrs[3] == 1) {
                                    if (attrs[3] == 2)
                                        player.setFacing(0);
                                    else if (attrs[3] == 0)
                                        player.setFacing(2);
                                    else if (attrs[3] == 1)
                                        player.setFacing(6);
                                    player.cooldown3 = 70;
                                    player.setOffset(attrs[4], attrs[5]);
                                    player.setState(25);
                                }
                            } else if (attrs[0] == 7) {
                                if (attrs[3] == 3 || attrs[3] == 0
                                        || attrs[3] == 1) {
                                    if (attrs[3] == 3)
                                        player.setFacing(4);
                                    else if (attrs[3] == 0)
                                        player.setFacing(2);
                                    else if (attrs[3] == 1)
                                        player.setFacing(6);
                                    player.setOffset(attrs[4], attrs[5]);
                                    player.setState(28);
                                }
                            } else if (attrs[0] == 8) {
                                if (attrs[3] == 2)
                                    player.setFacing(0);
                                else if (attrs[3] == 3)
                                    player.setFacing(4);
                                else if (attrs[3] == 0)
                                    player.setFacing(2);
                                else if (attrs[3] == 1)
                                    player.setFacing(6);
                                player.setState(31);
                            }
                        }
                    }
                }
                // The partner is checked every frame, whatever happened with the player above, and
                // it uses no frame counter. A partner in the right state, inside bounds and facing
                // the right way triggers on its first frame.
                Unit other = GameEngine.partner;
                if (other != null && other.kind == 14) {
                    if (other.state == 4 || other.state == 5) {
                        if (canInteract(this, other)
                                && GameEngine.pointInRect(other.posX, other.posY, bounds)) {
                            if (other.attrs[6] == 2 || other.attrs[6] == 4) {
                                // The partner's attrs[2] must be the facing that maps to this
                                // object's attrs[3]: 0↔2, 2↔0, 4↔3 and 6↔1. Any other value clears
                                // dataBox. The partner's attrs[2] is then rewritten with the same
                                // mapping.
                                switch (other.attrs[2]) {
                                    case 0:
                                        dataBox = attrs[3] == 2;
                                        break;
                                    case 2:
                                        dataBox = attrs[3] == 0;
                                        break;
                                    case 4:
                                        dataBox = attrs[3] == 3;
                                        break;
                                    case 6:
                                        dataBox = attrs[3] == 1;
                                        break;
                                    default:
                                        dataBox = false;
                                }
                                if (dataBox) {
                                    GameEngine.playSound(22);
                                    if (attrs[0] == 6) {
                                        if (attrs[3] == 2 || attrs[3] == 0
                                                || attrs[3] == 1) {
                                            if (attrs[3] == 2)
                                                other.attrs[2] = 0;
                                            else if (attrs[3] == 0)
                                                other.attrs[2] = 2;
                                            else if (attrs[3] == 1)
                                                other.attrs[2] = 6;
                                            other.cooldown3 = 70;
                                            setCursor(attrs[4], attrs[5]);
                                            other.setActionState(6);
                                        }
                                    } else if (attrs[0] == 7) {
                                        if (attrs[3] == 3 || attrs[3] == 0
                                                || attrs[3] == 1) {
                                            if (attrs[3] == 3)
                                                other.attrs[2] = 4;
                                            else if (attrs[3] == 0)
                                                other.attrs[2] = 2;
                                            else if (attrs[3] == 1)
                                                other.attrs[2] = 6;
                                            setCursor(attrs[4], attrs[5]);
                                            other.setActionState(9);
                                        }
                                    } else if (attrs[0] == 8) {
                                        if (attrs[3] == 2)
                                            other.attrs[2] = 0;
                                        else if (attrs[3] == 3)
                                            other.attrs[2] = 4;
                                        else if (attrs[3] == 0)
                                            other.attrs[2] = 2;
                                        else if (attrs[3] == 1)
                                            other.attrs[2] = 6;
                                        other.setActionState(12);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only type 7 pushes kind-1 units. A unit is pushed only when its attrs[7] matches
                // attrs[3]: 3 needs 4, 1 needs 6 and 0 needs 2. For attrs[3] == 2 no unit is ever
                // pushed.
                if (attrs[0] == 7) {
                    Unit p;
                    for (int i = 0; i < GameEngine.unitCount; i++) {
                        p = GameEngine.units[i];
                        if (p.kind != 1 || isDead(p))
                            continue;
                        if (!canInteract(this, p) || p.isBlocked()
                                || p.hasRole4())
                            continue;
                        if (!GameEngine.pointInRect(p.posX, p.posY, bounds))
                            continue;
                        if (p.state == 4 || p.state == 5 || p.state == 44) {
                            if (attrs[3] == 3) {
                                if (p.attrs[7] == 4)
                                    if (p.hasRole5()) {
                                        attack(p, 9999, 17, 0, 0, -1);
                                    } else {
                                        p.setSpeed(40);
                                        p.computeSpawnTile(attrs[4], attrs[5]);
                                    }
                            } else if (attrs[3] == 1) {
                                if (p.attrs[7] == 6)
                                    if (p.hasRole5()) {
                                        attack(p, 9999, 17, 0, 0, -1);
                                    } else {
                                        p.setSpeed(40);
                                        p.computeSpawnTile(attrs[4], attrs[5]);
                                    }
                            } else if (attrs[3] == 0) {
                                if (p.attrs[7] == 2)
                                    if (p.hasRole5()) {
                                        attack(p, 9999, 17, 0, 0, -1);
                                    } else {
                                        p.setSpeed(40);
                                        p.computeSpawnTile(attrs[4], attrs[5]);
                                    }
                            }
                        }
                    }
                }
                break;
        }

    }

    private void updateSpawnTargets() {
        Unit u;
        switch (attrs[0]) {
            case 14:
                switch (getAnim()) {
                    case 9:
                        if (sprite.isFinished())
                            setAnim(10, 1);
                        break;
                    case 10:
                        if (sprite.isFinished())
                            setAnim(12, -1);
                        break;
                    case 4:
                        // bounds2 is created lazily, the first time this animation runs.
                        if (bounds2 == null) {
                            updateRect(0);
                        }
                        if (checkRectContains(3)) {

                            if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds2)) {
                                performAction(true);
                            }

                        }
                        break;
                    case 2:
                    case 12:
                        if (checkRectContains(3)) {
                            // Entries up to objectCount may be null and are skipped. Objects
                            // already in state 2 and types 8, 9, 16, 20 and 21 never trigger.
                            for (int p = 0; p < GameEngine.objectCount; p++) {
                                u = GameEngine.objects[p];
                                if (u != null && u.state != 2 &&
                                        u.attrs[0] != 8 &&
                                        u.attrs[0] != 9 &&
                                        u.attrs[0] != 20 &&
                                        u.attrs[0] != 21 &&
                                        u.attrs[0] != 16) {
                                    if (GameEngine.isInside(u, bounds)) {
                                        // performAction(false) runs once for every matching
                                        // object, so several objects inside bounds call it several
                                        // times in one frame. Types 1, 25, 6 and 7 trigger it but
                                        // are not moved to state 2.
                                        performAction(false);
                                        if (u.attrs[0] != 25 && u.attrs[0] != 1) {
                                            if (u.attrs[0] != 6 && u.attrs[0] != 7) {
                                                u.state = 2;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                        break;
                }
                break;
        }
    }

    private boolean hasMatchingTypes() {
        // A locked or queued unit counts as matching without any state check.
        if (hasRole5() || hasRole4())
            return true;
        boolean flag1 = this.state == 2 || this.state == 3 || this.state == 1;
        // If no spawner has the uid in attrs[6], only this unit's own state decides.
        Unit u = findSpawnerByUid(attrs[6]);
        boolean flag2 = true;
        if (u != null)
            flag2 = u.state == 2 || u.state == 3 || u.state == 1;
        return flag1 && flag2;
    }

    private boolean isNearView() {
        // Distances are converted out of fixed point before comparing. For attrs[1] 0 or 4 the
        // window is 168 vertically by 560 horizontally; 2 and 6 swap the axes. With distX 500 and
        // distY 100, attrs[1] 0 passes and attrs[1] 2 fails. Any other attrs[1] value depends only
        // on player flag 512.
        int distX = GLLib.fixedToInt(GLLib.abs(posX - GameEngine.player.posX));
        int distY = GLLib.fixedToInt(GLLib.abs(posY - GameEngine.player.posY));
        boolean flag = GameEngine.player.hasFlag(512);
        switch (attrs[1]) {
            default:
                break;
            case 0:
            case 4:
                flag &= distY < 168 && distX < 560;
                break;
            case 2:
            case 6:
                flag &= distX < 168 && distY < 560;
                break;
        }
        return flag;
    }

    private boolean isSelectable() {
        boolean flag = false;
        switch (kind) {
            default:
                break;
            case 0:
                flag = state != 55 && state != 96 && state != 97
                        && state != 98 && state != 99 && state != 100
                        && state != 101 && state != 56 && state != 90
                        && state != 91 && state != 81 && state != 82
                        && state != 83 && state != 114
                        && state != 13 && state != 127
                        && state != 128 && state != 129
                        && state != 130 && state != 131
                        && active;
                break;
            case 1:
            case 8:
            case 12:
            case 22:
            case 14:
                flag = !isBlocking(this) && active;
                break;
            case 41:
                if (state != 16 && state != 17 && state != 19)
                    flag = active;
                break;
            // Kind 4 is selectable by its object type alone; the active flag is not consulted.
            case 4:
                int i = GameEngine.objectTypes[attrs[0]];
                flag = i == 23 || i == 0;
                break;
        }
        return flag;
    }

    private void updateByKind() {
        switch (GameEngine.objectTypes[this.attrs[0]]) {
            default:
                break;
            case 6:
                switch (getAnim()) {
                    case 3:
                        if (this.sprite.isFinished())
                            finish();
                        break;
                }
                break;
            case 4:
                switch (getAnim()) {
                    default:
                        break;
                    case 1:
                        if (sprite.isFinished())
                            setAnim(3, 1);
                        break;
                }
                break;
            case 30:
                // Called every frame for type 30, before the animation switch.
                releaseLinked();
                switch (getAnim()) {
                    case 5:
                        if (GameEngine.distance(this, GameEngine.player) <= 56) {
                            tryInteract(116);
                            // resetKeys consumes the press, so one tap gives rage once and starts
                            // animation 6. The animations then chain 6→7→8→9.
                            if (GameEngine.isKeyPressed(16416)) {
                                GameEngine.clearKeyStates();
                                setAnim(6, 1);
                                GameEngine.player.addRage(720);
                                altSprite = getOrCreateSprite(GameEngine.sprites[22], altSprite, 6,
                                        1);
                                GameEngine.playSound(18);
                            }
                        }
                        break;
                    case 9:
                        if (altSprite != null && altSprite.isFinished())
                            altSprite = null;
                        break;
                    case 8:
                        if (sprite.isFinished())
                            setAnim(9, 1);
                        break;

                    case 7:
                        if (sprite.isFinished())
                            setAnim(8, 1);
                        break;
                    case 6:
                        if (sprite.isFinished())
                            setAnim(7, 1);
                        break;
                }
                break;
            case 35:
                switch (getAnim()) {
                    default:
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        attackNearby(200, 1, 5, false);
                        break;
                }
                break;
            case 65:
                switch (getAnim()) {
                    case 0:
                        updateChase(false);
                        if (sprite.isFinished())
                            setAnim(1, -1);
                        break;
                    case 1:
                        updateChase(true);
                        break;
                    case 2:
                        updateChase(false);
                        if (sprite.isFinished())
                            finish();
                        break;
                }
                break;
        }

    }

    /**
     * The owner is reset only if it is kind 6, but this unit always moves to state 2.
     */
    private void resetOwnerState() {
        Unit p = getOwner();
        if (p != null && p.kind == 6)
            p.changeState2(2);
        changeState2(2);
    }

    private void updateKind6() {
        Unit p;
        switch (state) {
            case 0:
                BitmapFont f = GameEngine.sprites[55];
                if (isBaseKind()) {
                    altSprite = getOrCreateSprite(f, altSprite, 2, -1);
                } else {
                    p = getOwner();
                    int fid = 2;
                    if (p != null) {
                        // posY is tested first, so an owner at the same spot gets frame 6. No
                        // owner, or an owner on neither axis, keeps frame 2.
                        if (posY == p.posY)
                            fid = 6;
                        else if (posX == p.posX)
                            fid = 8;
                    }
                    altSprite = getOrCreateSprite(f, altSprite, fid, -1);
                }
                effectA = getOrCreateSprite(f, effectA, 1, -1);
                changeState2(1);
                break;
            case 1:
                if (checkRectContains(3))
                    for (int i = 0; i < GameEngine.objectCount; i++) {
                        p = GameEngine.objects[i];
                        if (p != null && p.state != 2 &&
                                (p.attrs[0] == 0 || p.attrs[0] == 3) &&
                                GameEngine.distance(this, p) <= 168) {
                            int rx = p.posX
                                    + GLLib.randomRange(-3584, 3584);
                            int ry = p.posY
                                    + GLLib.randomRange(-3584, 3584);
                            GameEngine.spawn(rx, ry, 22, 0);
                            // resetOwnerState runs once per matching object, and the loop keeps
                            // going after the state switch. Several nearby objects each spawn
                            // their own effect, offset randomly by up to 3584 fixed units on each
                            // axis.
                            resetOwnerState();
                        }
                    }
                break;
            case 2:
                // The decrement happens before the test. With attrs[1] = 3 the hits run on three
                // frames (values 2, 1 and 0), and state 3 starts on the fourth frame.
                if (--attrs[1] < 0)
                    changeState2(3);
                else {
                    boolean flag1 = false;
                    if (isBaseKind())
                        flag1 = GameEngine.distance(this, GameEngine.player) <= 168;
                    else if (getOwner() != null) {
                        p = getOwner();
                        // Outside the base kind a unit without an owner has no beam and hits
                        // nothing.
                        int ox = posX, oy = posY, tx = p.posX, ty = p.posY;
                        int bx = GameEngine.player.bounds[0];
                        int by = GameEngine.player.bounds[1];
                        int bw = GameEngine.player.bounds[2] - GameEngine.player.bounds[0];
                        int bh = GameEngine.player.bounds[3] - GameEngine.player.bounds[1];
                        // In state 38 a group-A player is hit-tested with bounds2 instead of
                        // bounds.
                        if ((GameEngine.player.isGroupA())
                                && GameEngine.player.state == 38) {
                            bx = GameEngine.player.bounds2[0];
                            by = GameEngine.player.bounds2[1];
                            bw = GameEngine.player.bounds2[2] - GameEngine.player.bounds2[0];
                            bh = GameEngine.player.bounds2[3] - GameEngine.player.bounds2[1];
                        }
                        flag1 = false;
                        // The beam runs vertically when the unit and owner share an x and
                        // horizontally otherwise. A target must lie within the beam's span on that
                        // axis and its rectangle must also intersect the segment.
                        if (ox == tx) {
                            int top = GLLib.min(oy, ty);
                            int bottom = GLLib.max(oy, ty);
                            flag1 = !(GameEngine.player.posY < top || GameEngine.player.posY > bottom);
                        } else {
                            int left = GLLib.min(ox, tx);
                            int right = GLLib.max(ox, tx);
                            flag1 = !(GameEngine.player.posX < left || GameEngine.player.posX > right);
                        }
                        flag1 = flag1 && GameEngine.segmentHitsRect(ox, oy, tx, ty, bx, by, bw, bh);
                    }
                    if (flag1)
                        attack(GameEngine.player, 30, 23, 0, 0, -1);
                    for (int i = 0; i < GameEngine.unitCount; i++) {
                        p = GameEngine.units[i];
                        if (isMovableKind(p.kind) && !isDead(p)) {
                            flag1 = false;
                            if (isBaseKind())
                                flag1 = GameEngine.distance(this, p) <= 168;
                            else if (getOwner() != null) {
                                Unit owner = getOwner();
                                int ox = posX, oy = posY, tx = owner.posX, ty = owner.posY;                                int bx = p.bounds[0];
                                int by = p.bounds[1];
                                int bw = p.bounds[2] - p.bounds[0];
                                int bh = p.bounds[3] - p.bounds[1];
                                flag1 = false;
                                if (ox == tx) {
                                    int top = GLLib.min(oy, ty);
                                    int bottom = GLLib.max(oy, ty);
                                    flag1 = !(p.posY < top || p.posY > bottom);
                                } else {
                                    int left = GLLib.min(ox, tx);
                                    int right = GLLib.max(ox, tx);
                                    flag1 = !(p.posX < left || p.posX > right);
                                }
                                flag1 = flag1 && GameEngine.segmentHitsRect(ox, oy, tx, ty, bx, by, bw, bh);
                            }
                            // Other units get the same damage values as the player, but through
                            // dispatchAction with false.
                            if (flag1)
                                interactWith(p, 30, 23, 0, 0, -1,
                                        false);
                        }
                    }
                }
                break;
            case 3:
                // Counts attrs[3] down and returns to state 1 once it goes below zero.
                attrs[3]--;
                if (attrs[3] < 0)
                    changeState2(1);
        }
    }

    /**
     * These counters are static and shared by all units, so a reset affects every unit.
     */
    public static void resetCounters() {
        coinCount = 0;
        lastYYFrame = 0;
    }

    // attrs[17]: 0 = waiting to spawn a carrier, 1 = carrier held, 2 = cooling down
    private void updateSpawner() {
        // The spawner cycles through these stages in order: 0, then 1, then 2, then back to 0.
        switch (attrs[17]) {
            case 0:
                // The roll is made at most once every 16 frames, and it passes when the value
                // drawn from 0..100 is at or below attrs[10].
                if ((GLLib.frameCounter % 16 == 0) && GameEngine.randomRange(0, 100) <= attrs[10] ) {
                    int actorKind=GameEngine.getSpawnType(65);
                    // These locals shadow the fields. They hold the centre of bounds, which goes
                    // into the spawn data after conversion out of fixed point.
                    int posX = midpointX(bounds);
                    int posY = midpointY(bounds);
                    Unit u = createActor(4, new short[] { 4, -1,
                            (short) GLLib.fixedToInt(posX), (short) GLLib.fixedToInt(posY),
                            (short) actorKind, 0, 0, 20, 0, 0, -1, 0, -1, 100 });
                    u.cooldown3 = 10;
                    u.forceState(0, 1);
                    u.addFlag(4096);
                    // carrier is set here before the stage becomes 1, so stage 1 can use it
                    // without a null check.
                    carrier = u;
                    attrs[17] = 1;
                }
                break;
            case 1:
                // attrs[3] counts down the hold time. When it runs out, the carrier plays
                // animation 2 once and is released, and attrs[3] is reloaded from attrs[4] so
                // every cycle lasts equally long.
                if (--attrs[3] <= 0) {
                    carrier.setAnim(2, 1);
                    carrier = null;
                    attrs[3] = attrs[4];
                    attrs[17] = 2;
                }
                break;
            case 2:
                // attrs[9] is the cooldown, reloaded from attrs[8] before the next spawn roll.
                if (--attrs[9] <= 0) {
                    attrs[9] = attrs[8];
                    attrs[17] = 0;
                }
                break;
        }
    }

    private void showMarker() {
        // attrs[3] values 0, 1 and 2 give increasingly strong shakes; any other value gives no
        // shake.
        switch (attrs[3]) {
            case 0:
                GameEngine.shakeScreen(3 , 3 , 80);
                break;
            case 1:
                GameEngine.shakeScreen(7 , 7 , 80);
                break;
            case 2:
                GameEngine.shakeScreen(12 , 12 , 80);
                break;
        }
    }
    /**
     * Shared by all units; the task trigger resets it.
     */
    static int freezeTimer;
    /**
     * Stage index 0 to 3 of the animation cycle in updateDestructible.
     */
    private int cooldown4 = 0;

    private void updateBehavior2() {
        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, this.bounds)) {
            if (GLLib.frameCounter % 32 == 0) {
                GameEngine.playSound(17);
            }
            // Re-assigned every frame while the player stands inside bounds.
            GameEngine.player.platform = this;
            // attrs[17] is a phase with attrs[9] as its countdown. Phase 0 rolls every 16 frames.
            // Phase 1 holds for 81 frames (80 down to -1) without calling updateMovement, then
            // clears attrs[3]. Phase 2 lasts 129 frames and then returns to 0.
            switch (this.attrs[17]) {
                case 0:
                    if (GLLib.frameCounter % 16 == 0) {
                        int roll = GameEngine.randomRange(0, 100);
                        boolean order = false;
                        if (GameEngine.isAlternateMode()) {
                            // attrs[6] sets the chance in alternate mode and attrs[7] sets it
                            // otherwise. A success picks effect rate 1 or 2 in attrs[3].
                            if (roll <= this.attrs[6]) {
                                this.attrs[3] = 1;
                                order = true;
                            }
                        } else if (roll <= this.attrs[7]) {
                            this.attrs[3] = 2;
                            order = true;
                        }
                        if (order) {
                            GameEngine.signalPhaseChange();
                            this.attrs[17] = 1;
                            this.attrs[9] = 80;
                        }
                    }
                    updateMovement();
                    break;
                case 1:
                    this.attrs[9]--;
                    if (this.attrs[9] < 0) {
                        GameEngine.signalPhaseChange();
                        this.attrs[17] = 2;
                        this.attrs[9] = 128;
                        this.attrs[3] = 0;
                        break;
                    }
                    break;
                case 2:
                    this.attrs[9]--;
                    if (this.attrs[9] < 0) {
                        this.attrs[17] = 0;
                    }
                    updateMovement();
                    break;
            }
            // attrs[3] selects how often random effects are spawned
            boolean shoot = false;
            switch (this.attrs[3]) {
                case 0:
                    if (GLLib.frameCounter % 16 == 0 && GameEngine.randomRange(0, 100) < 50) {
                        shoot = true;
                    }
                    break;
                case 1:
                    if (GLLib.frameCounter % 8 == 0 && GameEngine.randomRange(0, 100) < 70) {
                        shoot = true;
                    }
                    break;
                case 2:
                    if (GLLib.frameCounter % 5 == 0 && GameEngine.randomRange(0, 100) < 90) {
                        shoot = true;
                    }
                    break;
            }
            if (shoot) {
                // The effect appears at a random x across the 480-wide screen on the bottom edge
                // (y = 320), converted to world coordinates.
                int tx = GameEngine.randomRange(46, 48);
                GameEngine.spawn(GameEngine.screenToWorldX(GameEngine.randomRange(0, 480)), GameEngine.screenToWorldY(320), 66, tx);
            }
        }
    }

    // Places an indicator at the screen edge pointing towards this unit when it is off screen.
    private void updateContact() {
        if (GameEngine.isTracked(this)) {
            saveScreenPos();
            // The segment runs from the screen centre (240, 160) to the unit. GLLib.clipPoints is
            // read below only after this call has filled it.
            int delta0 = GLLib.clipLineToRect(240, 160, this.screenX, this.screenY, 0, 0, 480, 320);
            if (delta0 != 0) {
                updateRect(0);
                if (!checkRectContains(0)) {
                    int delta = GLLib.atan2(this.screenX - 240, this.screenY - 160);
                    // Rounds the angle to the nearest multiple of 45, so an angle of 100 gives
                    // (100 + 23) / 45 = 2. The sector is then added to a per-kind base id.
                    int size = (GLLib.unitsToDegrees(delta) + 23) / 45;
                    // Units of other kinds use base 53. Kinds 39, 15 and role-4 kind 1 swap in
                    // bases 71, 62 and 188, so size and exp end up equal.
                    int exp = size + 53;
                    int bulletBlood = 8;
                    if (this.kind == 39) {
                        size += 71;
                        exp = size;
                    } else if (this.kind == 15) {
                        size += 62;
                        exp = size;
                    } else if (this.kind == 1 && isRole4Direct()) {
                        size += 188;
                        exp = size;
                        bulletBlood = 15;
                    }
                    int tx;
                    int ty;
                    // The unit is off screen, so it lies beyond one end of the clipped segment.
                    // The clip point on its side becomes the indicator position.
                    if (this.screenX < GLLib.clipPoints[0][0]) {
                        tx = GLLib.clipPoints[0][0];
                        ty = GLLib.clipPoints[0][1];
                    } else {
                        tx = GLLib.clipPoints[1][0];
                        ty = GLLib.clipPoints[1][1];
                    }
                    // Pulls the indicator inward by 8, or by 15 for role-4 kind 1, so it is not
                    // drawn past the edge: tx = 480 becomes 472.
                    if (tx <= 0) {
                        tx += bulletBlood;
                    } else if (tx >= 480) {
                        tx -= bulletBlood;
                    }
                    if (ty <= 0) {
                        ty += bulletBlood;
                    } else if (ty >= 320) {
                        ty -= bulletBlood;
                    }
                    // onIndicatorSpawned runs only when spawnCompanion reports success.
                    if (attachCompanion(exp, GameEngine.screenToWorldX(tx), GameEngine.screenToWorldY(ty))) {
                        onIndicatorSpawned();
                    }
                }
            }
        }
    }

    private void updateInteraction() {
        switch (this.attrs[7]) {
            case 0:
            case 2:
            case 6:
                if (canInteract(this, GameEngine.player) && GameEngine.rectsOverlap(GameEngine.player.hitBox, this.bounds)) {
                    // -17 is ~16, so only flag bit 16 is cleared.
                    this.flags &= -17;
                    // attrs[3] = 1 marks that the player has touched this unit. It is never reset
                    // here, so after the player leaves, the branch below runs on every frame.
                    this.attrs[3] = 1;
                    return;
                } else if (this.attrs[3] == 1) {
                    if (this.attrs[4] == 1) {
                        finish();
                        this.altSprite = null;
                    } else {
                        this.flags |= 16;
                        this.altSprite = null;
                    }
                    return;
                } else {
                    return;
                }
            case 1:
                if (canInteract(this, GameEngine.player) && GameEngine.rectsOverlap(GameEngine.player.hitBox, this.bounds)) {
                    // Flag bit 32 freezes bit 16 at its current value. Otherwise bit 16 is set
                    // only while the player has a companion that lacks bit 16.
                    if ((this.flags & 32) == 0) {
                        if (GameEngine.player.companion == null || (GameEngine.player.companion.flags & 16) != 0) {
                            this.flags &= -17;
                        } else {
                            this.flags |= 16;
                        }
                    }
                    this.attrs[3] = 1;
                    return;
                } else if (this.attrs[3] == 1 && this.attrs[4] == 1) {
                    finish();
                    this.altSprite = null;
                    return;
                } else {
                    return;
                }
            case 4:
                // This kind reacts only when its bounds contain Game.activeRect, not when the
                // player overlaps it.
                if (canInteract(this, GameEngine.player) && GameEngine.rectContains(this.bounds, GameEngine.activeRect)) {
                    finish();
                    return;
                }
                return;
            case 5:
                if (canInteract(this, GameEngine.player) && GameEngine.rectsOverlap(GameEngine.player.hitBox, this.bounds)) {
                    // Inverse of cases 0, 2 and 6: bit 16 is set while touched and cleared after
                    // leaving, unless attrs[4] == 1 finishes the unit.
                    addFlag(16);
                    this.attrs[3] = 1;
                    return;
                } else if (this.attrs[3] == 1) {
                    if (this.attrs[4] == 1) {
                        finish();
                        return;
                    } else {
                        removeFlag(16);
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    private void updateRiding() {
        if (this.target != null && this.target.kind == 104 && this.target.attrs[2] == 11) {
            // While riding a kind-104 target whose attrs[2] is 11, vertical speed comes from the
            // target's attrs[7]. The tile checked is the one at the next vertical position.
            this.velY = GLLib.intToFixed(this.target.attrs[7]);
            // Positions carry 8 fractional bits, so >> 8 gives the coordinate passed to
            // getTileType.
            int tx = this.posX >> 8;
            int ty = (this.posY + this.velY) >> 8;
            int downBlockType = GameEngine.getTileType(tx, ty);
            // With flag 512, motion stops unless the tile below is type 1 or 12. When grounded,
            // only type 1 keeps it moving.
            if (hasFlag(512) && downBlockType != 1 && downBlockType != 12) {
                clearMotion();
            } else if (isGrounded() && downBlockType != 1) {
                clearMotion();
            } else {
                applyForces();
            }
        }
    }

    private void updateChase() {
        // Chasing a kind-4 target of enemy type 65 returns before clearMotion. Within distance 10,
        // cooldown3 is set to 9.
        if (this.target != null && this.target.kind == 4 && GameEngine.enemyTypes[this.target.attrs[0]] == 65) {
            applyForces();
            if (GameEngine.distance(this, this.target) < 10) {
                this.cooldown3 = 9;
                interactWith(this, 9999, 17, 0, 0, -1, false);
                return;
            }
            return;
        }
        if (this.state == 61) {
            if (isBlocked()) {
                setSpeed(29);
            } else if (hasRole5()) {
                setSpeed(48);
            } else {
                setSpeed(1);
            }
        }
        clearMotion();
    }

    private static boolean transferItem() {
        int key = GameEngine.player.getSlot();
        boolean transform = GameEngine.player.lookupSlot(key) != -1;
        // Returns false with no slot change when lookupSlot gives -1. The selected slot is
        // restored afterwards.
        if (transform) {
            int curSlot = GameEngine.player.getSlot();
            GameEngine.player.selectSlot(key);
            int item = PlayerController.resolveDir(key);
            int bonus = GameEngine.player.percentBonusTwo(item);
            GameEngine.player.addSlotLimit(GameEngine.player.getSlot(), bonus);
            GameEngine.player.selectSlot(curSlot);
        }
        return transform;
    }

    private void updateByState() {
        releaseLinked();
        updateRiding();
        if (this.attrs[2] != 0) {
            // 1024 is 4 whole units per frame in this 8-bit fixed point.
            this.velY = 1024;
            int tx = this.posX >> 8;
            int ty = (this.posY + this.velY) >> 8;
            int downBlockType = GameEngine.getTileType(tx, ty);
            // attrs[2] = 1 waits until the tile below is neither 1 nor 12, then falls as 2 until
            // it reaches type 1 or 12.
            if (this.attrs[2] == 1) {
                if (downBlockType != 1 && 12 != downBlockType) {
                    this.attrs[2] = 2;
                }
            } else if (this.attrs[2] == 2 && (downBlockType == 1 || downBlockType == 12)) {
                // Adds 28 whole units (7168 >> 8) on landing. Only landing on type 1 clears flag
                // 512 and sets cooldown3.
                this.posY += 7168;
                clearMotion();
                this.attrs[2] = 0;
                if (downBlockType == 1) {
                    removeFlag(512);
                    this.cooldown3 = 20;
                }
            }
            this.posY += this.velY;
        }
        switch (this.state) {
            case 0:
                updateRect(0);
                if (GameEngine.player.state != 74 && canAffect(this, GameEngine.player, true) && GameEngine.rectsOverlap(this.bounds2, GameEngine.player.hitBox)) {
                    // Items 12, 20, 28, 43 and 47 need a key press while overlapping; all others
                    // are collected on contact.
                    boolean flag = false;
                    switch (this.attrs[0]) {
                        case 12:
                        case 20:
                        case 28:
                        case 43:
                        case 47:
                            flag = true;
                            break;
                    }
                    if (flag) {
                        tryStep(116, GameEngine.player.posX + GameEngine.player.velX, GameEngine.player.bounds[1]);
                    }
                    // Equivalent to !flag || key pressed.
                    if ((flag && GameEngine.isKeyPressed(16416)) || !flag) {
                        boolean succeed = true;
                        switch (this.attrs[0]) {
                            case 0:
                                GameEngine.player.addRegen(GameEngine.player.attrs[3] / 4);
                                break;
                            case 4:
                                if (GameEngine.player.isGroupA()) {
                                    succeed = transferItem();
                                    break;
                                } else {
                                    succeed = false;
                                    break;
                                }
                            case 8:
                                GameEngine.player.setMode(0);
                                break;
                            case 12:
                                // Slot pickups 12, 20, 28 and 47 differ only in the slot index (0,
                                // 4, 8, 16). An empty slot gets a free one with no limit added. An
                                // existing one keeps its total as added limit.
                                GameEngine.player.selectSlot(0);
                                int slotBonus = GameEngine.player.lookupSlot(GameEngine.player.getSlot());
                                int limit = 0;
                                if (slotBonus == -1) {
                                    slotBonus = GameEngine.player.findFreeSlot();
                                } else {
                                    limit = GameEngine.player.getSlotTotal();
                                }
                                GameEngine.player.assignSlot(GameEngine.player.getSlot(), slotBonus);
                                if (limit > 0) {
                                    GameEngine.player.addSlotLimit(GameEngine.player.getSlot(), limit);
                                }
                                GameEngine.player.reset();
                                break;
                            case 16:
                                GameEngine.player.setMana(96000);
                                break;
                            case 20:
                                GameEngine.player.selectSlot(4);
                                int slotBonus2 = GameEngine.player.lookupSlot(GameEngine.player.getSlot());
                                int limit2 = 0;
                                if (slotBonus2 == -1) {
                                    slotBonus2 = GameEngine.player.findFreeSlot();
                                } else {
                                    limit2 = GameEngine.player.getSlotTotal();
                                }
                                GameEngine.player.assignSlot(GameEngine.player.getSlot(), slotBonus2);
                                if (limit2 > 0) {
                                    GameEngine.player.addSlotLimit(GameEngine.player.getSlot(), limit2);
                                }
                                GameEngine.player.reset();
                                break;
                            case 24:
                                if (GameEngine.player.isGroupB()) {
                                    succeed = transferItem();
                                    break;
                                } else {
                                    succeed = false;
                                    break;
                                }
                            case 28:
                                GameEngine.player.selectSlot(8);
                                int slotBonus3 = GameEngine.player.lookupSlot(GameEngine.player.getSlot());
                                int limit3 = 0;
                                if (slotBonus3 == -1) {
                                    slotBonus3 = GameEngine.player.findFreeSlot();
                                } else {
                                    limit3 = GameEngine.player.getSlotTotal();
                                }
                                GameEngine.player.assignSlot(GameEngine.player.getSlot(), slotBonus3);
                                if (limit3 > 0) {
                                    GameEngine.player.addSlotLimit(GameEngine.player.getSlot(), limit3);
                                }
                                GameEngine.player.reset();
                                break;
                            case 32:
                                if (GameEngine.player.isGroupC()) {
                                    succeed = transferItem();
                                    break;
                                } else {
                                    succeed = false;
                                    break;
                                }
                            case 47:
                                GameEngine.player.selectSlot(16);
                                int slotBonus4 = GameEngine.player.lookupSlot(GameEngine.player.getSlot());
                                int limit4 = 0;
                                if (slotBonus4 == -1) {
                                    slotBonus4 = GameEngine.player.findFreeSlot();
                                } else {
                                    limit4 = GameEngine.player.getSlotTotal();
                                }
                                GameEngine.player.assignSlot(GameEngine.player.getSlot(), slotBonus4);
                                if (limit4 > 0) {
                                    GameEngine.player.addSlotLimit(GameEngine.player.getSlot(), limit4);
                                }
                                GameEngine.player.reset();
                                break;
                            case 51:
                                if (GameEngine.player.isGroupE()) {
                                    succeed = transferItem();
                                    break;
                                } else {
                                    succeed = false;
                                    break;
                                }
                            case 59:
                            case 63:
                                int value = GameEngine.getLevelOf(25);
                                if (GameEngine.player.isModeTwo()) {
                                    value = GameEngine.getLevelOf(26);
                                }
                                // The cap is constant 25, or 26 in mode two. At the cap the pickup
                                // fails and stays in place.
                                if (GameEngine.player.getBonusA() >= value) {
                                    succeed = false;
                                    break;
                                } else {
                                    GameEngine.player.addBonusA(1);
                                    succeed = true;
                                    break;
                                }
                            case 67:
                                GameEngine.player.setSecondaryStock(GameEngine.getBonusValue());
                                break;
                            case 71:
                                PlayerController.setSpeedBoost(100, GameEngine.getBonusDuration());
                                break;
                        }
                        // On failure the unit stays in state 0 and retries on every frame of
                        // overlap.
                        if (succeed) {
                            if (this.attrs[0] == 39 || this.attrs[0] == 55) {
                                GameEngine.playSound(14);
                            } else if (this.attrs[0] == 0) {
                                GameEngine.playSound(19);
                            } else {
                                GameEngine.playSound(32);
                            }
                            clearLinked();
                            if (flag) {
                                GameEngine.clearPrompt();
                            }
                            this.state = 1;
                        }
                    }
                }
                break;
            case 1:
                // 209 is replaced by the item's default message id.
                if (this.attrs[0] != 0 && this.attrs[1] == 209) {
                    this.attrs[1] = lookupResourceId(this.attrs[0]);
                }
                int slot = this.attrs[0] + 3;
                int dir = this.attrs[1];
                // The popup is skipped only when tutorial mode, the shown-hint flag and an active
                // hint are all true.
                if (!GameEngine.isTutorialMode() || !GameEngine.pickupHintShown || !GameEngine.isHintActive()) {
                    short[] params = {16, -1, -1, -1, 5, (short) slot, 2, 2060, 101, (short) dir};
                    // The previous popup is finished first so that only one pickup popup exists.
                    if (GameEngine.pickupPopup != null) {
                        GameEngine.pickupPopup.finish();
                        GameEngine.pickupPopup = null;
                    }
                    GameEngine.pickupPopup = createActor(16, params);
                }
                // The unit is removed from both lists and finished in the same frame it enters
                // state 1.
                GameEngine.removeFromUpdate(this);
                GameEngine.removeFromDraw(this);
                finish();
                break;
            default:
                break;
        }
        updateContact();
    }

    private void updateTaskTrigger() {
        switch (this.attrs[0]) {
            case 0:
                // A task still playing is kept, and the trigger waits for it to end. With
                // attrs[1] <= 0 the trigger never finishes.
                if (GameEngine.currentTask != null && !GameEngine.currentTask.isPlaying()) {
                    GameEngine.currentTask = null;
                }
                if (this.attrs[1] > 0) {
                    if (GameEngine.currentTask == null) {
                        GameEngine.currentTask = new ScriptTrack();
                    }
                    if (!GameEngine.currentTask.isPlaying()) {
                        int index = ScriptTrack.indexOfTrack(this.attrs[1]);
                        // An unknown task id skips select and start, but progress and freezeTimer
                        // are still reset and the trigger finishes.
                        if (index >= 0) {
                            GameEngine.currentTask.start(index);
                            GameEngine.currentTask.reset();
                        }
                        GameEngine.player.setInvincibleTime(0);
                        freezeTimer = 0;
                        finish();
                    }
                }
                break;
            default:
                GLLib.debugPrint("Unknow Type for TaskTrigger ID : " + this.age);
                break;
        }
    }

    // Fires once the player stands inside the area and the configured key condition is met.
    private void updateKeyTrigger() {
        // Bit 16 stays clear only while the player is inside the area. It is set again on any
        // frame the player is outside.
        removeFlag(16);
        boolean triggered;
        if (canInteract(this, GameEngine.player) && GameEngine.player.isInputAllowed() && GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, this.bounds)) {
            GameEngine.promptActive = true;
            // The player is stopped and held in state 2 on every frame inside the area, even
            // before the key condition is met.
            GameEngine.player.clearMotion();
            GameEngine.player.setState(2);
            if (this.attrs[8] != -1) {
                GameEngine.player.playAction(this.attrs[8], -1);
            }
            // attrs[5] is a bit index, so 3 maps key mask 1 << 3 = 8.
            int key = GameEngine.mapKey(1 << this.attrs[5]);
            switch (this.attrs[6]) {
                case 0:
                    if (GameEngine.isKeyPressed(key)) {
                        GameEngine.promptActive = false;
                        // leavingStage guards against saving and switching screens twice.
                        if (!GameEngine.leavingStage) {
                            GameEngine.player.checkStateTransition();
                            GameEngine.currentTask = null;
                            GameEngine.taskPending = false;
                            GameEngine.taskId = -1;
                            GameEngine.leavingStage = true;
                            GameEngine.switchScreen(8);
                        }
                        triggered = true;
                    } else {
                        triggered = false;
                    }
                    break;
                case 1:
                    if (GameEngine.isKeyHeld(key)) {
                        GameEngine.promptActive = false;
                        triggered = true;
                    } else {
                        triggered = false;
                    }
                    break;
                case 2:
                    // Mode 2 also fires on key mask 524288, and it clears the current task instead
                    // of the prompt.
                    if (!GameEngine.isKeyReleased(key) && !GameEngine.isKeyPressed(524288)) {
                        triggered = false;
                        break;
                    }
                    GameEngine.promptActive = false;
                    GameEngine.currentTask = null;
                    GameEngine.taskPending = false;
                    GameEngine.taskId = -1;
                    triggered = true;
                    break;
                case 3:
                    if (GameEngine.isKeyPressed(key)) {
                        GameEngine.promptActive = false;
                        triggered = true;
                    } else {
                        triggered = false;
                    }
                    break;
                default:
                    triggered = false;
                    break;
            }
        } else {
            addFlag(16);
            triggered = false;
        }
        if (triggered) {
            if (this.attrs[7] > 0) {
                triggerEvent(this.attrs[7], false);
            }
            finish();
            // Mode 2 leaves the prompt as is.
            if (this.attrs[6] != 2) {
                GameEngine.clearPrompt();
            }
        }
    }

    private boolean isAttackPhase() {
        return this.attrs[0] == 46 && (getAnim() == 4 || getAnim() == 5 || getAnim() == 6);
    }

    private boolean isSpecialHittable() {
        return (this.attrs[4] & 0x100) != 0;
    }

    private boolean isNormalHittable() {
        return (this.attrs[4] & 0x80) != 0;
    }

    private boolean detectsHits() {
        return (this.attrs[4] & 0x20) != 0;
    }

    private boolean isTargetable() {
        // Requires both bit 0x80 and bit 0x400 of attrs[4], as well as state 0.
        return isEnabled() && !hasFlag(64) && this.state == 0 && isNormalHittable() && (this.attrs[4] & 0x400) != 0;
    }

    private void updateDestructible() {
        switch (this.state) {
            case 0:
                releaseLinked();
                if (detectsHits()) {
                    updateRect(0);
                    for (int i = 0; i < GameEngine.bulletCount; i++) {
                        Unit bullet = GameEngine.bullets[i];
                        // Bullets whose attrs[0] is 7, 8, 9, 11, 16, 20, 21, 22, 23, 28 or 29 hit
                        // only when bit 0x100 of attrs[4] is set. Every other bullet needs bit
                        // 0x80. At most one bullet lands per frame because of the break below.
                        if (bullet != null && bullet.state != 2 && (bullet.attrs[0] != 8 && bullet.attrs[0] != 9 && bullet.attrs[0] != 11
                                && bullet.attrs[0] != 28 && bullet.attrs[0] != 20 && bullet.attrs[0] != 21 && bullet.attrs[0] != 22
                                && bullet.attrs[0] != 23 && bullet.attrs[0] != 16 && bullet.attrs[0] != 7 && bullet.attrs[0] != 29
                                ? isNormalHittable() : isSpecialHittable())
                                && GameEngine.unitInRect(bullet, this.bounds2)) {
                            // Damage is scaled by the bullet's attrs[22] as a percentage and
                            // truncated: a base of 40 with attrs[22] = 150 gives 40 * 150 / 100 =
                            // 60.
                            interact(this, baseDamage(bullet.attrs[0]) * bullet.attrs[22] / 100, 0, bullet.attrs[3], bullet.attrs[4], bullet.attrs[0], bullet.attrs[23]);
                            // Setting state 2 stops the same bullet from hitting here again on
                            // later frames.
                            bullet.state = 2;
                            break;
                        }
                    }
                }
                if (this.sprite.isFinished() && (GameEngine.isStoryMode() || GameEngine.isSurvivalMode() || GameEngine.isChallengeMode())
                        && GameEngine.isVisible(this) && (this.attrs[4] & 0x4000) != 0) {
                    enterPhase(0);
                }
                if ((this.attrs[4] & 1) != 0) {
                    if ((this.attrs[4] & 0x4000) != 0) {
                        // Cycles through four animation stages with timers kept in attrs[15..18]
                        switch (this.cooldown4) {
                            case 0:
                                this.attrs[15]--;
                                if (this.attrs[15] < 0) {
                                    setAnim(this.attrs[12], 1);
                                    this.cooldown4 = 1;
                                }
                                break;
                            case 1:
                                if (this.sprite.isFinished()) {
                                    setAnim(this.attrs[13], -1);
                                    this.cooldown4 = 2;
                                    if (this.attrs[0] == 35) {
                                        // Kind 35 adds 10 to cooldown3 for the active stage, and
                                        // stage 3 removes it. Both steps must stay paired, or
                                        // cooldown3 drifts.
                                        this.cooldown3 += 10;
                                    }
                                    // The stage timers are reloaded from attrs[18] and attrs[16]
                                    // on entry, so each cycle repeats the same lengths.
                                    this.attrs[17] = this.attrs[18];
                                }
                                break;
                            case 2:
                                this.attrs[17]--;
                                if (this.attrs[17] < 0) {
                                    setAnim(this.attrs[14], 1);
                                    this.cooldown4 = 3;
                                }
                                emitParticles(this.attrs[0] == 35 ? 1 : 14);
                                break;
                            case 3:
                                if (this.sprite.isFinished()) {
                                    setAnim(this.attrs[1], -1);
                                    if (this.attrs[0] == 35) {
                                        this.cooldown3 -= 10;
                                    }
                                    this.cooldown4 = 0;
                                    this.attrs[15] = this.attrs[16];
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        emitParticles(14);
                    }
                }
                // attrs[6] at or below zero starts phase 1. Debris spawns only when the current
                // animation is animationIds[14].
                if (this.attrs[6] <= 0) {
                    enterPhase(1);
                    if (this.sprite.getSequence() == GameEngine.animationIds[14]) {
                        setActionMode(this.posX, this.posY, -1, true, true, false, 2);
                    }
                }
                if ((this.attrs[4] & 0x40) != 0) {
                    updateRect(0);
                    if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, this.bounds2)) {
                        GameEngine.player.target = this;
                    }
                }
                if ((this.attrs[4] & 0x1000) != 0) {
                    updateRect(0);
                    for (int i = 0; i < GameEngine.unitCount; i++) {
                        Unit actor = GameEngine.units[i];
                        // Every kind-1 actor inside bounds2 is re-targeted on every frame.
                        if (actor != null && actor.kind == 1 && GameEngine.pointInRect(actor.posX, actor.posY, this.bounds2)) {
                            actor.target = this;
                        }
                    }
                }
                updateContact();
                break;
            case 1:
                if ((this.attrs[4] & 2) != 0) {
                    emitParticles(13);
                }
                if (this.sprite.isFinished()) {
                    enterPhase(2);
                    GameEngine.removeFromUpdate(this);
                }
                break;
            case 2:
                if ((this.attrs[4] & 4) != 0) {
                    emitParticles(13);
                }
                break;
            default:
                break;
        }
    }

    public static void clearInactive() {
        for (int i = 0; i < GameEngine.unitCount; i++) {
            Unit actor = GameEngine.units[i];
            // Every entry below unitCount is dereferenced, so none may be null. Kind 39 is
            // affected only when bit 0x80 is set, it is not frozen, and flag 64 is clear.
            if ((isMovableKind(actor.kind) || actor.kind == 39) && !isDead(actor)) {
                if (actor.kind == 1) {
                    actor.placeAt(9999, 17, -1, -1);
                } else if (actor.kind == 22) {
                    actor.updateState(9999, 0, true);
                } else if (actor.kind == 41) {
                    actor.updateAction(9999, 0, true);
                } else if (actor.kind == 39 && actor.isNormalHittable() && !actor.isFrozen() && !actor.hasFlag(64)) {
                    actor.takeDamage(0, 0, 9999, 0, -1);
                }
            }
        }
    }

    private int getMoveSpeed() {
        int run;
        if (this.state == 23) {
            run = 2048;
        } else if (this.state == 38 || this.state == 5 || this.state == 39 || this.state == 44) {
            if (isMoving2()) {
                run = 1536;
            } else if (hasRole1()) {
                run = 768;
            } else {
                run = 512;
            }
        } else if (this.state == 12) {
            run = 512;
        } else if (this.state == 26 || this.state == 37 || this.state == 45) {
            if (this.attrs[8] == 2) {
                run = 512;
            } else {
                run = 256;
            }
        } else if (this.state == 50 || this.state == 51) {
            run = 1280;
        } else if (this.state == 65) {
            run = 1024;
        } else {
            run = 512;
        }
        boolean escape = false;
        // Side effect: a kind-12 target that has left state 2 or is more than 140 away is dropped,
        // as is any other non-104 target that is dead or no longer contains this unit. Kind-104
        // targets are kept and never halve speed.
        if (this.target != null) {
            if (this.target.kind == 12) {
                if (this.target.state != 2 || GameEngine.distance(this, this.target) > 140) {
                    this.target = null;
                } else {
                    escape = true;
                }
            } else if (this.target.kind != 104) {
                this.target.updateRect(0);
                if (GameEngine.pointInRect(this.posX, this.posY, this.target.bounds2) && !isDead(this.target)) {
                    escape = true;
                } else {
                    this.target = null;
                }
            }
        }
        if (escape) {
            // Halves the speed near a valid target: 1536 becomes 768.
            run >>= 1;
        }
        return run;
    }

    private int getCooldown() {
        int act2 = getAttackValue(this, this.attrs[5], 1);
        if ((GameEngine.getLevelType(GameEngine.currentLevel) == 0 && (GameEngine.isTrainingMode() || GameEngine.isStoryMode() || GameEngine.isStoryMode()))
                || (GameEngine.getLevelType(GameEngine.currentLevel) == 1 && (GameEngine.isBossMode() || GameEngine.isTutorialMode()))) {
            // Halved for these level and mode pairs, truncating: 31 becomes 15.
            return act2 >> 1;
        }
        return act2;
    }
/**
 * Game actor driven by several update routines. The same attrs slot means different things in
 * different routines: attrs[4] is a countdown in updateAi and updateBehavior, but the full-health
 * reference in updateHealthTier.
 */


    public static boolean isAttackActive() {
        return Unit.attackFlag == 1;
    }

    public static void clearFreeze() {
        Unit.freezeTimer = 0;
    }

    private static boolean isFreezeActive() {
        return (Unit.freezeTimer > 0);
    }

    public static void tickFreeze() {
        if (isFreezeActive() && Unit.freezeTimer < 0) {
            Unit.freezeTimer = 0;
        }
    }

    private boolean isPatrolMode() {
        return (this.attrs[3] == 1);
    }

    private boolean isCarrierMode() {
        return (this.attrs[3] == 2);
    }

    private boolean isGuardMode() {
        return (this.attrs[3] == 3);
    }

    /**
     * Roles 1 to 3 are bits 1, 2 and 4 of attrs[9], so any combination can be set at once.
     */
    private boolean hasRoleBit1() {
        return hasBit(this.attrs[9], 1);
    }

    private boolean hasRoleBit2() {
        return hasBit(this.attrs[9], 2);
    }

    private boolean hasRoleBit3() {
        return hasBit(this.attrs[9], 4);
    }

    private boolean hasNearbyTarget() {
        // Only level types 0, 2, 4, 5, 6, 7, 8 and 10 are checked; every other type reports no
        // target.
        if (GameEngine.getLevelType(GameEngine.levelIndex) != 0 && GameEngine.getLevelType(GameEngine.levelIndex) != 6 && GameEngine.getLevelType(GameEngine.levelIndex) != 7 && GameEngine.getLevelType(GameEngine.levelIndex) != 2 && GameEngine.getLevelType(GameEngine.levelIndex) != 4 && GameEngine.getLevelType(GameEngine.levelIndex) != 5 && GameEngine.getLevelType(GameEngine.levelIndex) != 10 && GameEngine.getLevelType(GameEngine.levelIndex) != 8) {
            return false;
        }
        for (int i = 0; i < Unit.currentLevel; i++) {
            final MapCell mapCell = Unit.entries[i];
            // A hit is any type-2 cell that target2 can reach from its own position; this unit's
            // position plays no part.
            if (mapCell != null && mapCell.type == 2 && this.target2.moveWithCollision(this.target2.posX, this.target2.posY, mapCell.x, mapCell.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With attrs[14] > 0 and no role 4, the result is always true. With freeze active and no role
     * 4, the result is true unless an alarm or alert is up, and then it depends on visibility.
     * Every other case needs visibility and a false result from hasLineOfSight.
     */
    private boolean isReachable() {
        final Unit target = this.target2;
        if (this.attrs[14] > 0) {
            if (!this.hasRole4()) {
                return true;
            }
        }
        else if (isFreezeActive() && !this.hasRole4()) {
            return !GameEngine.isAlarmRaised() && !GameEngine.isAlertActive() || isVisible(this.posX, this.posY);
        }
        return isVisible(this.posX, this.posY) && !this.hasLineOfSight(this.posX, this.posY, target.posX, target.posY, 0);
    }

    private boolean hasShield() {
        return this.attrs[24] > 0;
    }

    private boolean isMoving2() {
        return !this.isBlocked() && this.attrs[8] == 2;
    }

    /**
     * Tiers fire at 3/4, 1/2, 1/4 and 0 of attrs[4], and attrs[19] keeps the last tier taken so
     * each tier is returned only once. With attrs[4] = 100 and attrs[19] = 100, health 60 returns
     * 0 and sets 75. A later call at 60 returns -1, and a call at 40 returns 1. A drop from 100
     * straight to 10 returns 0 on this call and 1 and 2 on the next ones.
     */
    private int updateHealthTier() {
        int n;
        if (this.attrs[2] < this.attrs[4] * 3 / 4 && this.attrs[19] > 75) {
            n = 0;
            this.attrs[19] = 75;
        }
        else if (this.attrs[2] < (this.attrs[4] << 1) / 4 && this.attrs[19] > 50) {
            n = 1;
            this.attrs[19] = 50;
        }
        else if (this.attrs[2] < this.attrs[4] / 4 && this.attrs[19] > 25) {
            n = 2;
            this.attrs[19] = 25;
        }
        else if (this.attrs[2] <= 0 && this.attrs[19] > 0) {
            n = 3;
            this.attrs[19] = 0;
        }
        else {
            n = -1;
        }
        return n;
    }

    /**
     * Sets pathNode to a map cell this unit can reach directly, and sets that cell's layer to
     * record the link direction: 1 for prevX, 2 for prevY, -1 for the node chosen nearest the
     * target. If nothing can be chosen, pathNode is left unchanged or set to null.
     */
    private void findPathTarget() {
        for (int i = 0; i < Unit.currentLevel; ++i) {
            final MapCell mapCell = Unit.entries[i];
            if (mapCell != null && mapCell.type == 6 && this.target2.moveWithCollision(this.target2.posX, this.target2.posY, mapCell.x, mapCell.y)) {
                // The prevY link is used only when prevX is -1. An unreachable prevX node does not
                // fall back to prevY; the search moves on to the next cell.
                if (mapCell.prevX != -1) {
                    final MapCell spriteById = findSpriteById(mapCell.prevX);
                    if (this.moveWithCollision(this.posX, this.posY, spriteById.x, spriteById.y)) {
                        spriteById.layer = 1;
                        this.pathNode = spriteById;
                        return;
                    }
                }
                else if (mapCell.prevY != -1) {
                    final MapCell spriteById2 = findSpriteById(mapCell.prevY);
                    if (this.moveWithCollision(this.posX, this.posY, spriteById2.x, spriteById2.y)) {
                        spriteById2.layer = 2;
                        this.pathNode = spriteById2;
                        return;
                    }
                }
            }
        }
        // Nearest reachable node to the target
        int n = 0;
        MapCell mapCell2 = null;
        for (int j = 0; j < Unit.currentLevel; ++j) {
            final MapCell mapCell3 = Unit.entries[j];
            // In level type 6 with alt path mode, type-5 cells are the candidates; otherwise
            // type-2 cells are.
            if (mapCell3 != null && (GameEngine.getLevelType(GameEngine.levelIndex) == 6 && GameEngine.isAltPathMode() ? (mapCell3.type == 5) : (mapCell3.type == 2)) && this.target2.moveWithCollision(this.target2.posX, this.target2.posY, mapCell3.x, mapCell3.y)) {
                // A distance of 0 here also means that no candidate has been taken yet.
                if (n == 0) {
                    n = GameEngine.pointDistance(this.target2.posX, this.target2.posY, mapCell3.x, mapCell3.y);
                    mapCell2 = mapCell3;
                }
                else {
                    final int r;
                    if ((r = GameEngine.pointDistance(this.target2.posX, this.target2.posY, mapCell3.x, mapCell3.y)) < n) {
                        n = r;
                        mapCell2 = mapCell3;
                    }
                }
            }
        }
        if (mapCell2 != null) {
            mapCell2.layer = -1;
            // Walk both link directions back to a node this unit can reach and pick the shorter route
            MapCell spriteById3 = mapCell2;
            // n2 and n4 add up the length of each chain from the end node back to the first node
            // this unit can reach.
            int n2 = 0;
            int n3;
            while (true) {
                n3 = 0;
                if (this.moveWithCollision(this.posX, this.posY, spriteById3.x, spriteById3.y)) {
                    break;
                }
                final int x = spriteById3.x;
                final int y2 = spriteById3.y;
                spriteById3 = findSpriteById(spriteById3.prevX);
                if (spriteById3 == null) {
                    // -1 marks a chain that ran out of links before reaching a node this unit can
                    // reach.
                    n3 = -1;
                    break;
                }
                n2 += GameEngine.pointDistance(x, y2, spriteById3.x, spriteById3.y);
            }
            MapCell spriteById4 = mapCell2;
            int n4 = 0;
            int n5;
            while (true) {
                n5 = 0;
                if (this.moveWithCollision(this.posX, this.posY, spriteById4.x, spriteById4.y)) {
                    break;
                }
                final int x2 = spriteById4.x;
                final int y3 = spriteById4.y;
                spriteById4 = findSpriteById(spriteById4.prevY);
                if (spriteById4 == null) {
                    n5 = -1;
                    break;
                }
                n4 += GameEngine.pointDistance(x2, y3, spriteById4.x, spriteById4.y);
            }
            // If neither chain reaches this unit, there is no path. If only one chain reaches it,
            // that chain wins. If both do, the shorter one wins and a tie goes to prevX: n2 = 300
            // and n4 = 250 picks prevY with layer 2.
            if (n3 == -1 && n5 == -1) {
                this.pathNode = null;
            }
            else if (n3 != -1 && n5 == -1) {
                spriteById3.layer = 1;
                this.pathNode = spriteById3;
            }
            else if ((n3 == -1 && n5 != -1) || n2 > n4) {
                spriteById4.layer = 2;
                this.pathNode = spriteById4;
            }
            else {
                spriteById3.layer = 1;
                this.pathNode = spriteById3;
            }
        }
    }

    /**
     * For facings 0 and 4 the limit is 280 along Y and 560 along X; facings 2 and 6 swap the two
     * limits. Whatever the distance, the result is true whenever the player lacks flag 512.
     */
    private boolean isOffScreen() {
        final int q = GLLib.fixedToInt(GLLib.abs(this.posX - GameEngine.player.posX));
        final int q2 = GLLib.fixedToInt(GLLib.abs(this.posY - GameEngine.player.posY));
        final boolean b = !GameEngine.player.hasFlag(512);
        switch (this.attrs[1]) {
            case 0:
            case 4: {
                return b | (q2 > 280 || q > 560);
            }
            case 2:
            case 6: {
                return b | (q > 280 || q2 > 560);
            }
            default: {
                return b;
            }
        }
    }

    private boolean isIdle() {
        return this.attrs[3] == 0;
    }

    private boolean isPatrol() {
        return this.attrs[3] == 1;
    }

    private boolean isCarrier() {
        return this.attrs[3] == 2;
    }

    private boolean isGuard() {
        return this.attrs[3] == 3;
    }

    private void attackAdjacent() {
        this.updateRect(0);
        // Patrol and guard units skip the whole sweep while the player is protected; other modes
        // hit regardless. An empty bounds2 also skips everything.
        if (!GameEngine.isEmptyRect(this.bounds2) && (!this.isPatrol() && !this.isGuard() || !PlayerController.isFastMode())) {
            GameEngine.player.updateRect(0);
            if (canInteract(this, GameEngine.player) && GameEngine.rectsOverlap(this.bounds2, GameEngine.player.bounds2)) {
                if (this.isCarrier()) {
                    // Carriers deal 1000 to the player; every other mode deals 9999.
                    this.attack(GameEngine.player, 1000, 24, 0, 0, -1);
                }
                else {
                    this.attack(GameEngine.player, 9999, 24, 0, 0, -1);
                }
                // Flag 16 is set on the player only when the player is not immortal and attrs[4]
                // has reached 0 or below.
                if (!GameEngine.playerImmortal && GameEngine.player.attrs[4] <= 0) {
                    GameEngine.player.addFlag(16);
                }
                if (GameEngine.player.isHolding()) {
                    GameEngine.player.setHolding(false);
                }
            }
            if (GameEngine.ally != null) {
                GameEngine.ally.updateRect(1);
                if (canInteract(this, GameEngine.ally) && GameEngine.rectsOverlap(this.bounds2, GameEngine.ally.hitBox)) {
                    GameEngine.ally.applyDamage(9999, 17, -1);
                    GameEngine.ally.addFlag(16);
                    GameEngine.onAllyHit();
                }
            }
            for (int i = 0; i < GameEngine.unitCount; i++) {
                final Unit unit = GameEngine.units[i];
                if (unit != null && unit != this && (isMovableKind(unit.kind) || unit.kind == 19) && !isDead(unit)) {
                    unit.updateRect(0);
                    if (!GameEngine.isEmptyRect(unit.bounds2) && GameEngine.rectsOverlap(this.bounds2, unit.bounds2) && canInteract(this, unit)) {
                        // A kind-19 unit with attrs[0] == 66 and attrs[1] == 45 is consumed
                        // instead of damaged, and this unit pays for it. With attrs[9] = 100, each
                        // such contact removes 20 from attrs[8].
                        if (unit.kind == 19 && unit.attrs[0] == 66 && unit.attrs[1] == 45) {
                            GameEngine.playSound(29);
                            this.attrs[8] -= this.attrs[9] / 5;
                            this.attrs[10] = 32;
                            if (this.attrs[8] <= 0) {
                                // When attrs[8] is used up, states 1 and 2 only mark attrs[5] = 2
                                // so the unit finishes at the end of state 3. State 3 switches to
                                // action 7 at once.
                                if (this.state != 1 && this.state != 2) {
                                    if (this.state == 3) {
                                        this.performAction(7);
                                    }
                                }
                                else {
                                    this.attrs[5] = 2;
                                }
                            }
                            unit.finish();
                            this.setActionMode(this.posX, this.posY, -1, true, true, false, 2);
                        }
                        else {
                            this.interactWith(unit, 9999, 24, 0, 0, -1, false);
                            unit.addFlag(16);
                        }
                    }
                }
            }
        }
    }

    private void playIdleAnim() {
        switch (this.attrs[3]) {
            case 0: {
                this.moveX(5, -1, 0);
                break;
            }
            case 1: {
                this.moveX(16, -1, 0);
                break;
            }
            case 2: {
                this.setAnim(23, -1);
                break;
            }
            case 3: {
                this.setAnim(26, -1);
                break;
            }
        }
    }

    /**
     * State flow: 0 sets up the sprite and goes to 1; 1 searches for a target and goes to 2; 2
     * acts until its attrs[4] countdown runs out and then goes to 3; 3 waits out attrs[6] and
     * returns to 1.
     */
    private void updateKind12() {
        if (this.isReadyToAct()) {
            this.applyAreaDamage();
        }
        switch (this.state) {
            case 0: {
                if (this.isCarrierMode()) {
                    this.altSprite = this.getOrCreateSprite(GameEngine.animSets[49], this.altSprite, 6, -1);
                }
                else if (this.isGuardMode()) {
                    this.altSprite = this.getOrCreateSprite(GameEngine.animSets[13], this.altSprite, 1, -1);
                }
                this.changeState(1);
                break;
            }
            case 1: {
                if (this.hasRoleBit1()) {
                    // The search radius is 196, or 140 in carrier and guard modes. n shrinks to
                    // each closer hit, so the nearest living movable unit inside the radius wins.
                    int n = 196;
                    if (this.isCarrierMode() || this.isGuardMode()) {
                        n = 140;
                    }
                    for (int i = 0; i < GameEngine.unitCount; ++i) {
                        final Unit unit;
                        if (isMovableKind((unit = GameEngine.units[i]).kind) && !isDead(unit)) {
                            final int distance;
                            if ((distance = GameEngine.unitDistance(this, unit)) < n) {
                                this.target2 = unit;
                                n = distance;
                            }
                        }
                    }
                    if (this.target2 != null) {
                        this.changeState(2);
                    }
                }
                else {
                    int n2 = 196;
                    if (this.isCarrierMode() || this.isGuardMode()) {
                        n2 = 140;
                    }
                    final int distance2 = GameEngine.unitDistance(this, GameEngine.player);
                    // Without role 1 only the player is considered, and a distance exactly equal
                    // to the radius still counts.
                    if (distance2 <= n2) {
                        this.target2 = GameEngine.player;
                        this.changeState(2);
                    }
                }
                break;
            }
            case 2: {
                int n3 = 196;
                if (this.isCarrierMode() || this.isGuardMode()) {
                    n3 = 140;
                }
                // attrs[4] is decremented every tick in state 2, so it sets how many ticks state 2
                // lasts.
                if (--this.attrs[4] < 0) {
                    this.changeState(3);
                }
                else if (this.target2 == null || isDead(this.target2) || (this.target2 == GameEngine.player && !this.checkRectContains(0)) || (this.target2 != GameEngine.player && GameEngine.unitDistance(this, this.target2) > n3)) {
                    this.changeState(1);
                }
                else if (this.attrs[3] == 0 || this.isPatrolMode()) {
                    final Unit target2 = this.target2;
                    if (target2 != null) {
                        final int posX = target2.posX;
                        final int posY = target2.posY;
                        final int angleBetween = angleBetween(posX - this.posX, posY - this.posY);
                        if (this.attrs[2] != angleBetween) {
                            this.attrs[2] = angleBetween;
                            // Re-entering the current state when the facing angle changes
                            // refreshes the unit for the new direction.
                            this.changeState(this.state);
                        }
                    }
                    this.updateRect(2);
                    if (!GameEngine.isEmptyRect(this.targetPos)) {
                        final int computeTargetDistance = this.computeTargetDistance();
                        // Projectile kind: 5 or 16 against the player, 4 or 13 against other
                        // units, with the smaller number in patrol mode.
                        final int n4 = (this.target2 == GameEngine.player) ? (this.isPatrolMode() ? 5 : 16) : (this.isPatrolMode() ? 4 : 13);
                        if (!this.checkRectContains(3)) {
                            GameEngine.setStealthState(false);
                        }
                        GameEngine.spawnProjectile(n4, computeTargetDistance, this.targetPos[0], this.targetPos[1], this.getDisplayMode(), this.posX, this.posY, false, 0, this.flags, this.target2);
                    }
                }
                else if (this.hasRoleBit1()) {
                    for (int j = 0; j < GameEngine.unitCount; ++j) {
                        final Unit unit2;
                        if (isMovableKind((unit2 = GameEngine.units[j]).kind) && !isDead(unit2) && GameEngine.unitDistance(this, unit2) < 140) {
                            if (this.isGuardMode()) {
                                unit2.target = this;
                            }
                            else if (this.isCarrierMode()) {
                                this.attack(unit2, 30, 22, 0, 0, -1);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                if (--this.attrs[6] < 0) {
                    this.changeState(1);
                }
                break;
            }
            case 4: {
                if (this.attrs[8] > 0 && this.transferTo(this.attrs[8], true)) {
                    // Setting -1 makes the transfer happen only once, even though state 4 keeps
                    // running.
                    this.attrs[8] = -1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Runs only while the sprite plays sequence attrs[1]. Otherwise, once getLoopsLeft() goes
     * negative, the sprite is held on its last frame.
     */
    private void resetCooldown() {
        if (this.attrs[1] != this.sprite.getSequence()) {
            if (this.sprite.getLoopsLeft() < 0) {
                this.sprite.setFrame(this.sprite.getFrameCount() - 1);
            }
            return;
        }
        this.releaseLinked();
        this.updateRect(1);
        if (GameEngine.rectContains(GameEngine.player.posX, GameEngine.player.posY, this.hitBox)) {
            GameEngine.player.setLinked(this, true);
            // pathNode is resolved from attrs[8] only once and then reused.
            if (this.pathNode == null) {
                this.pathNode = findSpriteById(this.attrs[8]);
            }
            // Progress starts only on a fresh key press from zero. Holding the key keeps it
            // growing only while it is already above zero.
            if (this.attrs[10] == 0 && GameEngine.isKeyPressed(16416)) {
                this.attrs[10] += GLLib.frameDeltaMs;
            }
            if (GameEngine.isKeyHeld(16416) && this.attrs[10] > 0) {
                this.attrs[10] += GLLib.frameDeltaMs;
                if (this.attachCompanion(152, this.pathNode.x, this.pathNode.y)) {
                    this.updateLinked();
                }
                int n;
                // The completion threshold is attrs[11], or 10000 when attrs[11] is 0 or negative.
                if (this.attrs[11] > 0) {
                    n = this.attrs[11];
                }
                else {
                    n = 10000;
                }
                if (this.attrs[10] >= n) {
                    // Progress is pinned at 10000 on completion. attrs[9] == 1 also counts the
                    // completion in collectedCount.
                    this.attrs[10] = 10000;
                    this.sprite.setSequence(this.attrs[2], 1);
                    this.releaseLinked();
                    GameEngine.player.setLinked(this, false);
                    GameEngine.clearKeyStates();
                    this.transferTo(this.attrs[7], false);
                    if (this.attrs[9] == 1) {
                        ++GameEngine.collectedCount;
                    }
                    GameEngine.playSound(14);
                }
            }
            else {
                // With the key released, progress decays by the same step and is clamped at 0.
                this.attrs[10] -= GLLib.frameDeltaMs;
                if (this.attrs[10] < 0) {
                    this.attrs[10] = 0;
                }
                if (this.attachCompanion(152, this.pathNode.x, this.pathNode.y)) {
                    this.updateLinked();
                    if (this.companion != null) {
                        this.companion.addFlag(8192);
                    }
                }
            }
        }
        else if (GameEngine.player.linkedActor == this) {
            // Leaving the hitbox while still linked to this unit drops all progress at once.
            this.attrs[10] = 0;
            GameEngine.player.setLinked(this, false);
        }
    }

    private void updateAi() {
        if (this.isFrozen() || this.updateDialog()) {
            return;
        }
        this.releaseLinked();
        this.saveScreenPos();
        // Distance past the screen edge in the facing direction, and that direction's bit
        int n = -1;
        final int n2;
        switch (this.attrs[1]) {
            default: {
                n2 = -1;
                break;
            }
            case 0: {
                n2 = 1;
                // Facing 0 measures how far below the 320 line the unit is; facings 2, 4 and 6
                // measure left of 0, above 0 and right of 480. Each is measured only while the
                // other coordinate lies inside the 480 by 320 area.
                if (this.screenX >= 0 && this.screenX <= 480) {
                    n = this.screenY - 320;
                    // 0 in the edge-distance field counts as unset, so the first unit always
                    // writes it and later ones keep the smallest value.
                    if (GameEngine.edgeDistDir0 == 0 || GameEngine.edgeDistDir0 > n) {
                        GameEngine.edgeDistDir0 = n;
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                n2 = 4;
                if (this.screenY >= 0 && this.screenY <= 320) {
                    n = 0 - this.screenX;
                    if (GameEngine.edgeDistDir2 == 0 || GameEngine.edgeDistDir2 > n) {
                        GameEngine.edgeDistDir2 = n;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                n2 = 16;
                if (this.screenX >= 0 && this.screenX <= 480) {
                    n = 0 - this.screenY;
                    if (GameEngine.edgeDistDir4 == 0 || GameEngine.edgeDistDir4 > n) {
                        GameEngine.edgeDistDir4 = n;
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                n2 = 64;
                if (this.screenY >= 0 && this.screenY <= 320) {
                    n = this.screenX - 480;
                    if (GameEngine.edgeDistDir6 == 0 || GameEngine.edgeDistDir6 > n) {
                        GameEngine.edgeDistDir6 = n;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        // The direction bit is 1 << facing, so facing 4 gives 16. If the mask is empty, or already
        // holds this bit, it is replaced by this bit alone; otherwise the bit is added.
        if (n > 0) {
            if (GameEngine.edgeDirMask == 0 || hasBit(GameEngine.edgeDirMask, n2)) {
                GameEngine.edgeDirMask = n2;
            }
            else {
                GameEngine.edgeDirMask |= n2;
            }
        }
        // attrs[4], attrs[7] and attrs[10] count down once per tick and stop at 0.
        if (this.attrs[4] > 0) {
            final int[] attrs = this.attrs;
            final int n3 = 4;
            --attrs[n3];
        }
        if (this.attrs[7] > 0) {
            final int[] attrs2 = this.attrs;
            final int n4 = 7;
            --attrs2[n4];
        }
        if (this.attrs[10] > 0) {
            final int[] attrs3 = this.attrs;
            final int n5 = 10;
            --attrs3[n5];
        }
        switch (this.state) {
            case 0: {
                if (this.isPatrol()) {
                    this.posX = GameEngine.player.posX;
                    this.posY = GameEngine.player.posY - 12800;
                    this.performAction(10);
                }
                else if (this.isCarrier()) {
                    this.performAction(13);
                }
                else if (this.isGuard()) {
                    this.performAction(9);
                }
                else {
                    this.performAction(1);
                }
                // attrs[2] > 0 is a script track id. It is consumed once by setting it to -1.
                if (this.attrs[2] > 0) {
                    this.effect = new ScriptTrack();
                    this.effect.start(ScriptTrack.indexOfTrack(this.attrs[2]));
                    this.effect.reset();
                    this.attrs[2] = -1;
                    this.updateDialog();
                    break;
                }
                break;
            }
            case 1: {
                this.attackAdjacent();
                if (this.sprite.isFinished()) {
                    if (!this.isCarrier()) {
                        // attrs[6] == 0 means no child has been spawned yet. It becomes -1 after
                        // spawning, so only one child is ever spawned.
                        if (this.attrs[6] == 0) {
                            final short[] array = new short[10];
                            array[0] = 20;
                            array[1] = -1;
                            array[2] = (short)GLLib.fixedToInt(0);
                            array[3] = (short)GLLib.fixedToInt(0);
                            array[4] = 0;
                            array[8] = 0;
                            array[6] = 20;
                            array[5] = 0;
                            array[9] = 0;
                            array[7] = (short)this.attrs[1];
                            final Unit act;
                            if ((act = createActor(20, array)) != null) {
                                ++Unit.spawnCounter;
                                // The child keeps this unit's age in its own attrs[6];
                                // findSpawnerByUid uses that value to find its spawner again.
                                act.attrs[6] = this.age;
                                act.addFlag(4);
                                this.attrs[6] = -1;
                                int n6 = 0;
                                int n7 = 0;
                                // Child offsets by facing: 0 gives (+17664, -31488), 2 gives
                                // (+35328, 0), 4 gives (+17664, +31488), 6 gives (-35328, 0). Any
                                // other facing leaves the child at (0, 0).
                                switch (this.attrs[1]) {
                                    case 0: {
                                        act.setFlipped(true);
                                        n7 = this.posY - 31488;
                                        n6 = this.posX + 17664;
                                        break;
                                    }
                                    case 2: {
                                        act.setFlipped(false);
                                        n6 = this.posX + 35328;
                                        n7 = this.posY;
                                        break;
                                    }
                                    case 4: {
                                        act.setFlipped(true);
                                        n7 = this.posY + 31488;
                                        n6 = this.posX + 17664;
                                        break;
                                    }
                                    case 6: {
                                        act.setFlipped(false);
                                        n6 = this.posX - 35328;
                                        n7 = this.posY;
                                        break;
                                    }
                                }
                                act.posX = n6;
                                act.posY = n7;
                                if (act.needsChase()) {
                                    this.attrs[5] = 1;
                                    act.performAction(8);
                                }
                                else {
                                    act.performAction(1);
                                }
                            }
                        }
                        else {
                            // A child wakes its spawner only if the spawner is waiting in state 9.
                            final Unit spawnerByUid = findSpawnerByUid(this.attrs[6]);
                            if (spawnerByUid != null && spawnerByUid.state == 9) {
                                spawnerByUid.performAction(1);
                            }
                        }
                    }
                    this.performAction(2);
                    break;
                }
                break;
            }
            case 2: {
                this.attackAdjacent();
                if (this.sprite.isFinished()) {
                    this.performAction(3);
                    break;
                }
                break;
            }
            case 3: {
                this.attackAdjacent();
                if (this.sprite.isFinished()) {
                    if (this.isCarrier()) {
                        if (this.attrs[5] == 2) {
                            this.finish();
                        }
                        else {
                            this.performAction(9);
                        }
                    }
                    else {
                        // Once the sequence ends, the position jumps by 62976 vertically or 70656
                        // horizontally in the facing direction.
                        switch (this.attrs[1]) {
                            case 0: {
                                this.posY -= 62976;
                                break;
                            }
                            case 2: {
                                this.posX += 70656;
                                break;
                            }
                            case 4: {
                                this.posY += 62976;
                                break;
                            }
                            case 6: {
                                this.posX -= 70656;
                                break;
                            }
                        }
                        // attrs[5] == 1 parks the unit in state 9, and attrs[5] == 2 removes it
                        // and frees its spawnCounter slot.
                        if (this.attrs[5] == 1) {
                            this.performAction(9);
                        }
                        else if (this.attrs[5] == 2) {
                            this.finish();
                            --Unit.spawnCounter;
                        }
                        else if (this.needsChase()) {
                            // Switching to a chase also parks the spawner in state 9 when it next
                            // finishes state 3.
                            final Unit spawnerByUid2 = findSpawnerByUid(this.attrs[6]);
                            if (spawnerByUid2 != null) {
                                spawnerByUid2.attrs[5] = 1;
                            }
                            this.performAction(8);
                        }
                        else {
                            this.performAction(1);
                        }
                    }
                    break;
                }
                break;
            }
            case 4: {
                this.updateRect(2);
                if (this.getFrame() == 6) {
                    GameEngine.playSound(60);
                    // This runs only while getFrame() equals 6, so one pass fires once. Flag 0x200
                    // is added to the projectile, and creator ties it back to this unit.
                    final Unit a = GameEngine.spawnProjectile(7, this.computeTargetDistance(), this.targetPos[0], this.targetPos[1], this.getDisplayMode(), this.posX, this.posY, false, 0, this.flags | 0x200, GameEngine.player);
                    if (a != null) {
                        a.creator = this;
                    }
                }
                if (this.sprite.isFinished()) {
                    // The 32-tick cooldown runs down at the top of updateAi; state 6 leaves
                    // through action 5 only when it reaches 0.
                    this.attrs[4] = 32;
                    this.performAction(6);
                    break;
                }
                break;
            }
            case 5: {
                if (this.isOffScreen()) {
                    this.performAction(1);
                    break;
                }
                this.performAction(4);
                break;
            }
            case 6: {
                if (this.isOffScreen()) {
                    if (this.posX > GameEngine.player.posX) {
                        this.setFlipped(false);
                    }
                    this.performAction(1);
                    break;
                }
                if (this.attrs[4] <= 0) {
                    this.performAction(5);
                    break;
                }
                break;
            }
            case 7: {
                if (this.sprite.isFinished()) {
                    this.finish();
                    if (this.isIdle()) {
                        --Unit.spawnCounter;
                        break;
                    }
                    break;
                }
                break;
            }
            case 8: {
                if (this.sprite.isFinished()) {
                    this.performAction(4);
                    break;
                }
                break;
            }
            case 9: {
                // Takes the single slot in spawnCounter only when it is free; carriers and guards
                // never leave state 9 this way.
                if (!this.isCarrier() && !this.isGuard() && Unit.spawnCounter == 0) {
                    ++Unit.spawnCounter;
                    this.performAction(1);
                    break;
                }
                break;
            }
            case 10: {
                // Contact damage applies from getFrame() 7 onward, but the sound plays only at 7.
                if (this.getFrame() >= 7) {
                    if (this.getFrame() == 7) {
                        GameEngine.playSound(27);
                    }
                    this.attackAdjacent();
                }
                if (this.sprite.isFinished()) {
                    this.performAction(11);
                    break;
                }
                break;
            }
            case 11: {
                if (this.sprite.isFinished()) {
                    if (this.isGuard()) {
                        this.performAction(9);
                    }
                    else {
                        this.attrs[7] = 10;
                        if (this.attrs[5] == 3) {
                            this.finish();
                        }
                        else {
                            this.performAction(12);
                        }
                    }
                    break;
                }
                break;
            }
            case 12: {
                this.posX = GameEngine.player.posX;
                this.posY = GameEngine.player.posY - 12800;
                this.performAction(10);
                break;
            }
            case 13: {
                if (this.attachCompanion(201, this.posX, this.posY - 15360)) {
                    this.updateLinked();
                }
                GameEngine.shakeScreen(8, 8, 4);
                if (this.sprite.isFinished()) {
                    this.performAction(1);
                    break;
                }
                break;
            }
        }
        this.updateRect(0);
        // bounds2 is cleared after every tick, so each state must rebuild it through setPhase
        // before it can hit anything.
        GameEngine.clearRect(this.bounds2);
        this.updateContact();
    }

    private void handleContact() {
        if (canInteract(this, GameEngine.player) && GameEngine.rectContains(GameEngine.player.posX, GameEngine.player.posY, this.bounds)) {
            // attrs[6] picks the input slot and the step id. For example, attrs[6] = 2 gives key
            // mask 4 and step 113.
            final int dd = GameEngine.mapKey(1 << this.attrs[6]);
            this.tryStep(this.attrs[6] + 111, GameEngine.player.posX + GameEngine.player.velX, GameEngine.player.bounds[1] + GameEngine.player.velY);
            if (this.companion != null) {
                this.companion.addFlag(8192);
            }
            if (GameEngine.isKeyPressed(dd)) {
                // Each press toggles between animations attrs[0] and attrs[1].
                if (this.getAnim() == this.attrs[0]) {
                    this.setAnim(this.attrs[1], -1);
                }
                else {
                    this.setAnim(this.attrs[0], -1);
                }
                if (this.attrs[7] > 0) {
                    this.effect = new ScriptTrack();
                    this.effect.start(ScriptTrack.indexOfTrack(this.attrs[7]));
                    this.effect.reset();
                    this.updateDialog();
                }
                GameEngine.clearKeyStates();
                GameEngine.playSound(14);
            }
        }
        else {
            this.releaseLinked();
        }
    }

	/*Target functions********************************************************/
	private void updateTargetState() {
		target2 = GameEngine.player.target;
		// The player's target is dropped and nothing else runs this call.
		if (target2 != null && target2.hasFlag(65536)) {
			GameEngine.player.target = null;
			return;
		}

		// Flag 16 is worked out again on every call and stays set only while there is nothing to
		// target.
		removeFlag(16);
		//If the game is playing a cutscene, or there is nothing to target
		if (GameEngine.cutscene != null && GameEngine.cutscene.isPlaying() && GameEngine.cinematicMode
				|| target2 == null || GameEngine.player.state == 17 || GameEngine.player.state == 18)
			addFlag(16);
		else {
			switch (state) {
			case 0:
				target2 = GameEngine.player.target;
				if (target2 != null) {
					if (sprite == null) 
						sprite = new TileMapManager(GameEngine.sprites[9], 0, 0);
					if (canUseTarget(target2.kind)) {
						int n = GameEngine.extraEntryCount(GameEngine.resolveSlot(GameEngine.player.getSlot()));
						// bonusList is static, so this rebuild replaces the list for every Unit.
						// It holds the level's target entries followed by n zeros: with 5 entries
						// and n = 2 it has 7, and indices 5 and 6 are 0.
						bonusList = new int[LevelData.counts.length + n];
						int len = LevelData.counts.length;
						for (int i = 0; i < len; i++) {
							bonusList[i] = LevelData.counts[i];
						}
						for (int i = 0; i < n; i++) {
							bonusList[len + i] = 0;
						}
						setAnim(3, -1);
						attrs[0] = 0;//first target
						if (target2 != null) {
							posX = target2.posX;
							posY = target2.posY;
							boolean isBurrow = target2.kind == 1 && (target2.state == 24 || (target2.state == 25));
							if (target2.computePath(isBurrow) != null) {
								int[] p = lookupPair(bonusList[attrs[0]]);
								posX += GLLib.fixedToInt(p[0]);
								posY += GLLib.fixedToInt(p[1]);
							}
							// These are offsets from the target, so state 1 can follow the target
							// as it moves.
							attrs[1] = posX - target2.posX;//x off
							attrs[2] = posY - target2.posY;//y off
						}
					}
					else {
						sprite.setSequence(5, 1);
						posX = target2.rectSizeAt(0);
						posY = target2.rectCountAt(0);
					}
					state = 1;
				}
				break;
			case 1: {
				PlayerController player = GameEngine.player;
				if (canUseTarget(target2.kind)) {
					// The index may be left over from an earlier, longer bonusList.
					if (attrs[0] > bonusList.length - 1) {
						attrs[0] = 0;
					}
					// A zero entry, such as the padding added in state 0, means no homing and
					// selects animation 4.
					boolean homing = bonusList[attrs[0]] != 0;
					player.rangeLimit = bonusList[attrs[0]];
					if(player.rangeLimit != 0)
						GameEngine.randomRange(64, 100);
					Unit tracked = GameEngine.player.target;
					if (tracked.hasFlag(65536)) {
						GameEngine.player.target = null;
					}
					else {
						posX = tracked.posX + attrs[1];
						posY = tracked.posY + attrs[2];
						if (GameEngine.player.state != 38 || tracked.state == 5 || tracked.state == 50) {
							int x = tracked.posX;
							int y = tracked.posY;
							int[] list = bonusList;
							int len = list.length;

							boolean isBurrow = tracked.kind == 1 && (tracked.state == 24 || (tracked.state == 25));
							if (tracked.computePath(isBurrow) != null) {
								int[] p = lookupPair(list[attrs[0]]);
								x += GLLib.fixedToInt(p[0]);
								y += GLLib.fixedToInt(p[1]);
							}
							if (moveDirect(x, y, tracked.kind == 41 ? 2048 : 1024)) {
								int i = attrs[0];
								 // Steps to the next entry, wrapping to 0 past the end. Kind 41
								 // takes the very next entry. Other kinds skip entries whose
								 // testBit against tracked.attrs[16] fails, so at least one entry
								 // must pass or the loop does not end.
								 do {
									if (++i >= len) {
										i = 0;
									}
								} while (tracked.kind != 41 && !testBit(list[i], tracked.attrs[16]));
								 
								attrs[0] = i;//target index
							}
							attrs[1] = posX - tracked.posX;
							attrs[2] = posY - tracked.posY;
						}
					}//end if valid target
					if (homing == false) {
						setAnim(4, -1);
					} else {
						setAnim(3, -1);
					}
				} else {
					player.rangeLimit = 3;
					if (GameEngine.player.isGroupB()) {
						if (GameEngine.player.state == 38) {
							if (GLLib.frameCounter % 3 == 0) {
								int n = getAnim() + 1;
								if (n <= 8) {
									setAnim(n, 1);
								}
							}
						} else if (getAnim() <= 5) {
							if (getAnim() != 4) {
								setAnim(4, 1);
							}
						} else {
							int n = getAnim() - 1;
							if (n >= 5) {
								setAnim(n, 1);
							}
						}
					} else {
						if (sprite.isFinished()) {
							int n = getAnim() + 1;
							if (n > 8) {
								state = 0;
							} else {
								setAnim(n, 1);
							}
						}
					}					
					
					posX = target2.rectSizeAt(0);
					posY = target2.rectCountAt(0);
				}//end if target in range
			} break;// end state 1
			}
		}	
	}//end updateTargetState func
	private boolean isChasing() {
		return state == 2;
	}

	//moves the player one pixel off this unit, depending on the direction in attrs[5]
	private void nudgePlayer() {
		PlayerController player = GameEngine.player;
		switch (attrs[5]) {
		case 0:
		case 1:
		case 7:
			player.posY = posY + 1;
			player.posX = this.posX;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			player.posY = posY - 1;
			player.posX = this.posX;
			break;
		}

	}

	/*update related functions*******************************************/
	private void updateAI() {
		// When updateDialog returns true the whole update is skipped, so no timer counts down.
		if (updateDialog()) return;
		releaseLinked();

		if (GameEngine.levelType(GameEngine.currentLevel) == 5) {
			target2 = GameEngine.getActor(attrs[32]);
			
			if (target2 == null) target2 = GameEngine.player;			
		} else {
            target2 = GameEngine.findTarget(this);
		}
			
		applyAreaDamage();

			if (attrs[12] > 0) 
				attrs[12]--;
			if (attrs[14] > 0)
				attrs[14]--;
			if (attrs[15] > 0)
				attrs[15]--;
			if (attrs[16] > 0) 
				attrs[16]--;
			if (attrs[20] > 0)
				attrs[20]--;
			if (attrs[17] > 0)
				attrs[17]--;
			if (attrs[34] > 0)
				attrs[34]--;
			// attrs[29] counts down the facing override. Starting from 5, the next frames use
			// facing 1 at 4 and 3, facing 2 at 2, 1 and 0, then attrs[6] again at -1. After that
			// it stays below 0 and is skipped.
			if (attrs[29] >= 0) {
				attrs[29]--;
				if (attrs[29] < 0) {
					facing = attrs[6];
				} else {
					if (attrs[29] < 3)
						facing = 2;
					else
						facing = 1;
				}
			}
			boolean isCheckedThisBecauseFuck = state != 3 && state != 16 && state != 17
				 && state != 0 && state != 15 && state != 21 && state != 22 && state != 7;
		if (isCheckedThisBecauseFuck) {
			
			MapCell pointB = findSpriteById(attrs[33]);
			if (pointB != null && pointB.type == 1) {
				lastPosition = pointB;
				if(lastPosition!=null) lastPosition.updateSortKey();
				changeState3(21);
			}

		}
			// start homing (state 10) on the player when allowed
			if (attrs[16] <=0 && target2 == GameEngine.player && canAffect(this,target2, true)
					&& GameEngine.player.attrs[4]>0 
					&& !GameEngine.player.isEndingState() 
					&& attrs[1] <= attrs[2]/3 
					&& !isDead(this)
					&&     state != 16 
					&& state != 17 
					&&  state != 0 
					&& state != 3 
					&& state != 18
					&& state != 19 && state != 20 && state != 7
					&& !(state >= 10 && state <=14)
						 )
				changeState3(10);
			switch (state) {
			case 0: {
				int n = GameEngine.levelFor(this);
				// An age at or above 10000 skips the level offset and the attack values here. On
				// release in state 16 it also lets currentOwner.spawnBonus run. The level plus
				// spawnOffset is clamped to 0..9, so 8 + 3 gives 9.
				if (age < 10000) {
					n = GameEngine.clamp( n + spawnOffset, 0, 9);
					// When a save is loading, attrs[1] and attrs[2] keep their loaded values.
					if(!GameEngine.isLoadingSave()){	
						int v = getAttackValue(this, n,0);
						attrs[1] = v;
						attrs[2] = v;
					}
				}
				attrs[3] = n;
				if (attrs[4] > 0) {
					effect = new ScriptTrack();
					effect.start(ScriptTrack.indexOfTrack(attrs[4]));
					effect.reset();
					attrs[4] = -1;
				}
				changeState3(1);
			} break;
			case 1:

			if (isReady() &&  GameEngine.player.attrs[4] > 0) {
					pathNode = null;
					// Each further jump from state 6 needs a roll of 1..100 at or below attrs[31],
					// which drops by 30 per jump: 70%, then 40%, then 10%, then none.
					attrs[31] = 70; // just to start at 70% chance
					changeState3(2);
				} break;
			case 2: {
				// chasing
				/* pathfinding */

				if (pathNode == null && GameEngine.player.state!=127) {
					snapToAnchor(target2);
					boolean stop = moveWithin(target2.posX, target2.posY,  initTimer());
					// Within 84 the unit snaps onto the target. A jump (state 4) needs attrs[15]
					// cooled and a distance checked against 140 and 196. State 18 needs attrs[17]
					// cooled, attrs[1] at most two thirds of attrs[2] (60 of 90), and a distance
					// checked against 112 and 224.
					int distToT = GameEngine.distance(target2, this);
					if (distToT <= 84) {
						setPosition(target2.posX, target2.posY);
					} else if (attrs[15] <= 0 && target2 == GameEngine.player
							&& canAffect(this,target2, true) && !GameEngine.player.isEndingState() 
							&& GameEngine.inRange(distToT, 140, 140+56)) {
						changeState3(4);
					} else if (attrs[17] <= 0 && target2 == GameEngine.player && !GameEngine.player.isEndingState() &&  GameEngine.player.state != 24 &&  GameEngine.player.attrs[4] > 0 &&  attrs[1] <= (attrs[2]<<1) / 3
							&& GameEngine.inRange(distToT, 112, 112+112)) {
						changeState3(18);
					}
					// This runs after the distance checks, so it overrides any state chosen above.
					if (stop == false && attrs[17] <= 0) {
						changeState3(18);
					}
				} else {
					if (pathNode != null) {
						setFacingAngle(pathNode.x,pathNode.y);
						boolean stop = moveWithin(pathNode.x, pathNode.y, initTimer());
						int pathdist = GameEngine.pointDistance(pathNode.x, pathNode.y,  posX, posY);
						if (stop == false && attrs[17] <= 0) {
								changeState3(18);
								break;
						}
						if (pathdist < 43) {
							if(canAffect(this,target2, true) ){
								changeState3(8);
							} else if (attrs[17] <= 0) {
								changeState3(18);
							}
						} break;
						}else changeState3(1);
				}
				} break;
			case 3:
				if (attrs[20] <= 0) {
					saveReturnValue();
					if (prevState == 5 || prevState == 6) {
						changeState3(1);
						// Blocks another jump for 192 updates, since state 4 needs attrs[15] at 0
						// or below.
						attrs[15] = 192;
					}
					else if(prevState == 7){
						changeState3(1);
					}
					else 
						changeState3(prevState);
				}
				break;
			case 4:
				if (sprite.isFinished() && target2!=null && target2 == GameEngine.player) {
					setPosition(target2.posX, target2.posY);
					setFacingAngle( pathNode.x,pathNode.y);

					changeState3(5);
				} break;
			case 5:
				shiftTrail();
				setFacingAngle( posX + velX, posY + velY);
				if (tryMove()) {
					fillTrail();

					velX = 0;
					velY = 0;
					changeState3(1);
					attrs[15] = 192;
					break;
				} else if (pathNode != null) {
					int pathdist = GameEngine.pointDistance(pathNode.x, pathNode.y, posX, posY);
					if (pathdist  > 43 )
						break;
				}
					changeState3(6);
				break;
			case 6: // attack
				if (sprite.isFinished()) {
					if (isReady()) {
						if (attrs[30] == 1) {
							if (attrs[31]>0) {
								int n = GLLib.randomRange(1, 100);
								if (n <= attrs[31]) {
									attrs[31] -= 30; // each jump will decrease
									changeState3(4);
									setFacingAngle(target2.posX, target2.posY);
								} else {
									changeState3(1);
								}
							} else {
								changeState3(1);
							}
						} else {
							changeState3(1);
						}
					}
				} else {
					faceTarget(2);
					if (!GameEngine.isEmptyRect(targetPos)) {
						if(GameEngine.distance(this, target2) <= 86 && canInteract(this,target2)){
							attack(target2,findNearby(), 16, 0, 0, 8);
							attrs[30] = 0;
						}
						attrs[12] = 16;
						attrs[15] = 192;
					}
				}
				break;
			case 7:
				if (sprite.isFinished()) {	
					if (prevState == 5||prevState == 6) {
						changeState3(1);
					}
					else 
						changeState3(prevState);
					}
				break;
			case 8: //attack
				faceTarget( 2);
				if (!GameEngine.isEmptyRect(targetPos) && GameEngine.distance(this , target2) <= 43 && canAffect(this,target2, true)) {
					if( target2.kind == 39)
						GameEngine.playSound(23);
					if(target2 == GameEngine.player && GameEngine.player.isInteractive() || target2 != GameEngine.player && !isDead(target2)){
						int atkval = findNearby();
						attack(target2, atkval, 8, 0, 0, 8);
						int ap = GameEngine.player.percentBonusOne(atkval);
						if (target2 == GameEngine.player && ap > 0) {
							updateAction(ap, -1, true);
							if(attrs[1] <=0) break;//dead
						}
					}
				}
				if (sprite.isFinished()) {
					attrs[12] = 16;//cooldown
					changeState3(9);
				}
				break;
			case 9:
				if (isReady()){
					changeState3(1);
				}
				break;
			case 10:{
				if (sprite.isFinished()) {
					if (target2 != null && target2 == GameEngine.player && 
							canAffect(this,target2, true) && GameEngine.player.attrs[4] > 0 
							&& !GameEngine.player.isEndingState()) {
						changeState3(11);
					} else {
						changeState3(1);
					}
				} break;
			}
			case 11: {
				snapToAnchor(target2);
				 computeVelocity( target2.posX, target2.posY);
				shiftTrail();
				setFacingAngle( posX + velX, posY + velY);
				
				if (tryMove()) {
					fillTrail();

					velX = 0;
					velY = 0;
					changeState3(1);
					// An attrs[16] of 240 keeps the unit from homing again until it counts down.
					attrs[16] = 240;
					break;
				} else {
					if (isAdjacent( GameEngine.player, 1) && canInteract(this,target2)) {
						boolean canGrab = target2 != null && target2 == GameEngine.player
								&& GameEngine.player.attrs[4] > 0 && canAffect(this,target2, true) 
								&& !GameEngine.player.isEndingState();
						
						if (canGrab ) {
							GameEngine.player.posX = posX;
							GameEngine.player.posY = posY;
							nudgePlayer();
							changeState3(12);
							GameEngine.player.setDirection( attrs[5]);
							GameEngine.player.setState(127);
						} else {
							changeState3(6);
						}
						GameEngine.player.clearMotion();
					}
				}
			} break;
			case 12:
				if (sprite.isFinished())
				{
					changeState3(13);
					// The grip lasts 80 updates. Four presses of the key before it runs out free
					// the player with state 131; otherwise the hit is settled against the player's
					// attrs[4].
					attrs[19] =80;
					attrs[18] = 0;
					GameEngine.player.setDirection( attrs[5]);
					GameEngine.player.setState(128);
				}
			break;
			case 13: {
				if (GameEngine.player.attrs[4] <= 0) {
					((Unit) GameEngine.player).updateAnims(0);
					changeState3(14);
					break;
				} else {
					attrs[19]--;// gripping timer, decrement per frame
					if (attrs[19] > 0&&attrs[18] <4 ) {// Gripping
						tryStep(127, midpointX(GameEngine.player.bounds),
								GameEngine.player.bounds[1]);
						if(GameEngine.isKeyPressed(16416)) {
							attrs[18] ++;
							GameEngine.consumeKey(16416);
							GameEngine.playSound(23);
						}
					}
					if (attrs[18] >= 4) {
						GameEngine.player.setDirection( attrs[5]);
						GameEngine.player.setState(131);
						nudgePlayer();
						changeState3(1);
						attrs[12] = 16;
						attrs[16] = 240;
						attrs[18] = 0;//reset
						break;
					} else if (attrs[19] <= 0) {
						int atkValue= findNearby();
						GameEngine.player.setDirection( attrs[5]);

						// The player goes to state 130 only when attrs[4] is at or below the
						// attack value. Otherwise the hit is dealt and the player is let go with
						// state 131.
						if (GameEngine.player.attrs[4] <= atkValue) {
							GameEngine.player.setState(130);
							((Unit) GameEngine.player).updateAnims(0);
							changeState3(14);
						} else {
							attack(target2, atkValue, 8, 0, 0, 8);
							GameEngine.player.setState(131);
							changeState3(1);
							attrs[12] = 16;
						}
						nudgePlayer();
						attrs[16] = 240;
					}
				}
			} break;
			case 14:
				if (sprite.isFinished()) {
					changeState3(1);
				}
				break;
			case 15:
				if (sprite.isFinished()) {
					snapToAnchor(target2);
					changeState3(1);
				}
				break;
			case 16:
				if (attrs[11] >= 0) {
					if (transferTo(attrs[11], true)) {
						attrs[11] = -1;
					}
				}		
				if (sprite.isFinished()) {
					GameEngine.onUnitKilled(this);
					if (currentOwner != null && age >= 10000) {
						currentOwner.spawnBonus(this);
					}
					cooldown3--;
					changeState3(17);
				}
				break;
			case 17:
				attrs[13] --;
				if (attrs[13] <= 0) {
					removeFromGroups(this);
					finish();
				}
				break;
			case 18:
				if (sprite.isFinished()) {
					// Takes over the target's cooldown3 and flag 512 before the curve move.
					cooldown3 =  target2.cooldown3;
					if(target2.hasFlag(512))
						addFlag(512);
					else
						removeFlag(512);
					setFacingAngle(pathNode.x,pathNode.y);
					changeState3(19);
				} break;
			case 19:// move along the curve
				// The curve parameter runs from attrs[27] up to attrs[28] inclusive, scaled to
				// bezierScale. With attrs[28] = 10, step 5 gives half of bezierScale. attrs[28]
				// must not be 0.
				if (attrs[27] <= attrs[28]) {
					GLLib.bezier(GameEngine.toScreenX(attrs[21]),
							GameEngine.toScreenY(attrs[22]),
							GameEngine.toScreenX(attrs[23]), GameEngine.toScreenY(attrs[24]), GameEngine.toScreenX(attrs[25]),
							GameEngine.toScreenY(attrs[26]), attrs[27] *GLLib.bezierScale / attrs[28]);
					screenX = GLLib.bezierX;
					screenY = GLLib.bezierY;
					restoreScreenPos();
					attrs[27]++;
					break;
				} else {
					changeState3(20);
					break;
				}
			case 20:
				if (sprite.isFinished()) {
					if (isReady()) {
						changeState3(1);
					}
				} else {
					faceTarget(2);
					if (!GameEngine.isEmptyRect(targetPos) && target2 != null &&!GameEngine.isEmptyRect(target2.hitBox)) {
						if (GameEngine.overlaps(targetPos, target2.hitBox)) {
							attack(target2, findNearby(), 16, 0,0,8);
						}
						attrs[12] = 16;
						attrs[17] = 192;
					}
				}

				break;
			case 21:
				// bottom << 8 is bottom times 256.
				int loop = initTimer();
				if (lastPosition != null) {
					setFacingAngle(lastPosition.x, lastPosition.y);
					attrs[4] = lastPosition.top;
					loop = lastPosition.bottom << 8;
				}
				int customT = GLLib.frameDeltaMs;
				int speedDown = useWeapon(loop, customT);

				if(speedDown == 1) {
					if (attrs[4] > 0) {
						effect = new ScriptTrack();
						effect.start(ScriptTrack.indexOfTrack(attrs[4]));
						effect.reset();
						attrs[4] = -1;
						updateDialog();
					}

					// Cleared so the check near the top of updateAI does not send the unit back to
					// state 21.
					attrs[33] = -1;
					changeState3(1);
					target2 = GameEngine.findTarget(this);
				}
				break;
			case 22: {
				if ((attrs[34] <= 0)) {
					if(lastPosition!=null) lastPosition.updateSortKey();
				      changeState3(21);
				}
				break;
			}
			}
			updateContact();
	}
	private void drawBackground() {
		if( sprite != null) {
			BitmapFont spriteSheet = sprite.getSource();
			int seqIndex = sprite.getSequence();
			int w = spriteSheet.getFrameWidth(spriteSheet.getGlyphType(seqIndex,0));
			int h = spriteSheet.getFrameHeight(spriteSheet.getGlyphType(seqIndex,0));
			// Here attrs[2] to attrs[5] hold the draw offset and area size, not the values
			// updateAI uses. Tiles cover the area plus one partly shown tile: an area of 100 with
			// 32-pixel tiles needs 4.
			int x1 = attrs[4]/w+1;
			int y1 =	attrs[5]/h+1;
			int x = screenX + attrs[2];
			int y = screenY + attrs[3];
			int w1=  attrs[4];
			int h1 =	attrs[5];
			// the clip rectangle is limited to the screen, drawing keeps x and y
			int clipX = x;
			// Only the clip rectangle shrinks and drawing keeps x. With x = -10 and a width of
			// 100, the clip starts at 0 and is 90 wide.
			if( clipX < 0 ) {
				w1 += clipX;
				clipX = 0;
			}
			if( clipX + w1 > 480) {
				w1 = 480-clipX;
			}
			
			int clipY = y;
			if( clipY < 0 ) {
				h1 += clipY;
				clipY = 0;
			}
			if( clipY + h1 > 320) {
				h1 = 320-clipY;
			}
			
			GLLib.setClip(clipX, clipY , w1, h1);
			
			switch( attrs[6]) {
			case 0: // scrolls with the camera
					if(GameEngine.prevCamX!= GameEngine.camX ||  GameEngine.prevCamY != GameEngine.camY) {
						// Half the camera movement gives the slower scroll. A 10-pixel move shifts
						// by 5, and a 1-pixel move by 0. The remainder keeps the shift within one
						// tile either way.
						attrs[7] += (GameEngine.camX-GameEngine.prevCamX)/2;
						attrs[7] %= w;
						attrs[8] +=  (GameEngine.camY-GameEngine.prevCamY)/2;
						attrs[8] %= h;
					}

					int mx=attrs[7] ;
					int my=attrs[8];
					x+= mx;
					y+= my;

				//tile over the whole area
				int i ,j;
				// Starts one tile early and ends one late to cover the shift in either direction.
				for( i = -1;i <= x1; i++) {
					for( j =-1;j <= y1; j++) {
						sprite.setPaletteId(facing);
						sprite.setPosition((i*w)+x, (j*h)+y-height);
						sprite.draw();
					}
				}
				break;
			case 1://normal
				int ii,jj;
				for( ii = 0;ii <  x1; ii++) {
					for(jj =0;jj <  y1; jj++) {
						sprite.setPaletteId(facing);
						sprite.setPosition((ii*w)+x, (jj*h)+y-height);
						sprite.draw();
					}
				}
				break;
			case 2:
				if ((GameEngine.rectsOverlap(bounds, GameEngine.viewRect) || attrs[7]!=0 || attrs[8]!=0)&&(GameEngine.prevCamX!= GameEngine.camX ||  GameEngine.prevCamY != GameEngine.camY) ) {
							// The shift is clamped to half the area and drawn at half of that, so
							// an area 200 wide moves the sprite at most 50 either way.
							attrs[7] += GameEngine.camX-GameEngine.prevCamX;
							attrs[8] += GameEngine.camY-GameEngine.prevCamY;
							// clamp to half the width
							if ( attrs[7] >=  attrs[4] / 2)
								attrs[7] =  attrs[4] / 2;
							else if ( attrs[7] <= - attrs[4] / 2)
								attrs[7] = - attrs[4] / 2;
							// clamp to half the height
							if ( attrs[8] >=  attrs[5] / 2)
								attrs[8] =  attrs[5] / 2;
							else if ( attrs[8] <= - attrs[5] / 2)
								attrs[8] = - attrs[5] / 2;
						}
						int px = screenX + attrs[7] /2;
						int py = screenY + attrs[8] /2;
							sprite.setPaletteId(facing);
							sprite.setPosition(px,py-height);
							sprite.draw();
				break;
			case 3:
				renderBody();
				break;
			}
		// Restores the full-screen clip so later drawing is not cut to this area.
		GLLib.setClip(0, 0, 480, 320);
		}


	}

	/*spawning functions******************************************************/
	/**
	 * Sums the spawn counts of all ten spawn types.
	 */
	private static int countAllSpawns(){
        int count=0;
        for ( int i = 0; i < 10; i++ ) {
        	count += countSpawnType(i);
        }
        return count;
	}
	private void trySpawnBonus() {
		if (!isFrozen()) {
			if(updateDialog() ) return;
			// The delay only counts down while no carrier exists, so a new spawn waits until the
			// last one is gone.
			if(carrier == null && attrs[4] >0) attrs[4]--;
			// Flag 65536 marks a unit whose references are dropped, as with target5 in
			// updateTargetState.
			if( carrier != null && carrier.hasFlag(65536)) 
				carrier = null;			
			if (carrier == null && attrs[4] <= 0) {
				// attrs[2] is the spawn chance in percent, attrs[1] the mask of allowed spawn types
				if (GameEngine.randomRange(0, 100) < attrs[2]) {
					int count = countAllSpawns();
					// Sized for all ten types, which is an upper bound on what is added below.
					GameEngine.initPool(count);
					// Each allowed type is added countSpawnType(i) times, so the pick is weighted:
					// counts of 3 and 1 give the first type a 3 in 4 chance.
					for (int i = 0; i < 10; i++) {
						if (hasBit(attrs[1] , (1 << i))) {
							if (checkCondition(i)) {
								count = countSpawnType(i);
								for (int j = 0; j < count; j++) {
									GameEngine.addToPool(new Integer(i));
								}
							}
						}
					}			
					if (GameEngine.poolSize() > 0) {
						int type = pickSpawnType((Integer) GameEngine.pickFromPool());
						carrier = spawnAt(this.posX, this.posY, type);
						if(carrier!=null ){
							if(hasFlag(512)){
								carrier.addFlag(512);
								carrier.cooldown3 = 70;
							}
						}

					}
				}
				// The delay restarts after every attempt, whether or not the roll or the spawn
				// succeeded.
				attrs[4] = attrs[3];
			}					
		}
		
	}
	
	/*Initialization*************************************************************/	
	private void resolveTrack() {
		int t = -1;
		if (!GameEngine.isTrackOverridden()) {
			for (int i = 0; i < 7; i++) {
				// trackIds holds 7 ids per level type, so level type 2 with i = 3 reads index 17.
				// With no match, t stays -1.
				if (GameEngine.currentTrackId == LevelData.trackIds[GameEngine.levelType(GameEngine.currentLevel) * 7 + i]) {
					t = this.attrs[0 + i];break;
				}
			}

		} else {
			t = this.attrs[7];
		}
		transferTo(t, false);
		finish();
	}
    private static Unit registeredUnits[];
    private static int len1;
    int currentState;
    int[] hitArea;
    Unit attachedUnit;

    /**
     * Linear scan of the first currentLevel entries, returning the first match. A negative id
     * always gives null, so -1 is used as "none" for stats[17] and stats[6].
     */
    public static MapCell findSpriteById(int spriteId)
    {
        if(spriteId >= 0)
        {
            for(int i = 0; i < currentLevel; i++)
            {
                if(entries[i] != null && entries[i].id == spriteId)
                    return entries[i];
            }
        }
        return null;
    }

    private static boolean isSpecialKind(int p_type)
    {
        return p_type == 3 || p_type == 17 || p_type == 14;
    }

    /**
     * The argument is not used. updateLinked runs only when the companion spawn succeeds.
     */
    private void tryInteract(int i)
    {
        if(attachCompanion(0x74, posX + velX, bounds[1]))
            updateLinked();
    }

    /**
     * Returns the first type 20 unit whose data equals i, or null.
     */
    private static Unit findLinkedUnitById(int i)
    {
        for(int j = 0; j < GameEngine.unitCount; j++)
        {
            Unit unit = GameEngine.units[j];
            if(unit != null && unit.kind == 20 && unit.age == i)
                return unit;
        }

        return null;
    }

    /**
     * Returns the first type 20 unit whose stats[3] equals i, or null.
     */
    private static Unit findLinkedUnitBySlot(int i)
    {
        for(int j = 0; j < GameEngine.unitCount; j++)
        {
            Unit unit = GameEngine.units[j];
            if(unit != null && unit.kind == 20 && unit.attrs[3] == i)
                return unit;
        }

        return null;
    }

    /**
     * Unlike the two lookups above, this keeps scanning and returns the last registered unit with
     * matching data, or null if none matches.
     */
    public static Unit findByUid(int i)
    {
        Unit unit = null;
        for(int j = 0; j < len1; j++)
        {
            Unit unit1 = registeredUnits[j];
            if(unit1 != null && unit1.age == i)
                unit = unit1;
        }

        return unit;
    }

    /**
     * Per-frame update. The order is: death check, target lookup, countdown timers, state switch,
     * then the player's nearby-enemy choice and contact handling.
     */
    private void updateBehaviour()
    {
        if(checkDead())
            return;
        target = GameEngine.findTarget(this);
        applyAreaDamage();
        if(needsRefresh())
            refresh();
        // Each countdown is decremented once per frame and never goes below zero.
        if(attrs[14] > 0)
            attrs[14]--;
        if(attrs[20] > 0)
            attrs[20]--;
        if(attrs[24] > 0)
            attrs[24]--;
        if(attrs[21] > 0)
            attrs[21]--;
        if(attrs[36] > 0)
            attrs[36]--;
        // The effect is cleared on every frame that stats[20] is zero.
        if(!(attrs[20] > 0))
            clearEffect();
        // Units outside these states are redirected to the state 0x26 move as soon as stats[17]
        // names a cell of type 12 or 4.
        if(!isBusyState() && !hasRole4() && state != 9 && state != 10 && state != 11 && state != 28 && state != 0 && state != 3 && state != 38 && state != 39 && state != 20 && state != 53 && state != 61)
        {
            MapCell sprite = findSpriteById(attrs[17]);
            if(sprite != null && (sprite.type == 12 || sprite.type == 4))
            {
                lastPosition = sprite;
                if(lastPosition != null)
                    lastPosition.updateSortKey();
                setSpeed(0x26);
            }
        }
        // Timed variants expire once stats[36] runs out, except in state 0, which loads it with
        // 320. The state switch below still runs this frame after finish().
        if(hasRole4() && state != 0 && attrs[36] <= 0)
        {
            GameEngine.removeUnit(this);
            finish();
        }
        switch(state)
        {
        case 0:
            // Only units with data below 10000 get spawnOffset added and are clamped to 0..9. For
            // example, level 8 with offset 3 gives 9. While a save is loading, stats[2] and
            // stats[4] keep their restored values.
            int BodyEnemy = GameEngine.computeLevel(this);
            if(age < 10000)
            {
                BodyEnemy += spawnOffset;
                BodyEnemy = GameEngine.clamp(BodyEnemy, 0, 9);
                if(!GameEngine.isLoadingSave())
                {
                    int n = getAttackValue(this, BodyEnemy, 0);
                    attrs[2] = n;
                    attrs[4] = n;
                }
            }
            attrs[5] = BodyEnemy;

            // Only stats[18] values 1 and 0 leave state 0. Any other value keeps the unit here,
            // redoing this setup every frame.
            if(attrs[18] == 1)
            {
                if(hasRole3())
                    setSpeed(29);
                else
                if(hasRole5() || hasRole4())
                {
                    attrs[36] = 320;
                    setSpeed(47);
                } else
                {
                    setSpeed(1);
                }
            } else
            if(attrs[18] == 0)
                if(hasRole4())
                {
                    attrs[36] = 320;
                    setSpeed(48);
                } else
                {
                    setSpeed(2);
                }
            if(attrs[6] > 0)
            {
                effect = new ScriptTrack();
                effect.start(ScriptTrack.indexOfTrack(attrs[6]));
                effect.reset();
                // Set to -1 so the script track starts only once.
                attrs[6] = -1;
                GLLib.debugPrint("ENEMY_WEAK_ZOMBIEENEMY_WEAK_ZOMBIE");
                GameEngine.playSound(56);
                checkDead();
            }
            break;

        case 1:
        case 29:
        case 48:
            if(seesPlayer())
            {
                if(hasRole3())
                    setSpeed(30);
                else
                if(hasRole5())
                    setSpeed(49);
                else
                if(hasRole4())
                    setSpeed(64);
                else
                    setSpeed(3);
            } else
            if(!hasRole5() && GameEngine.randomRange(0, 100) < 5)
            {
                if(hasRole3())
                    setSpeed(26);
                else
                if(hasRole4())
                    setSpeed(64);
                else
                    setSpeed(4);
            }
            break;

        case 2:
            if(sprite.getSequence() != attrs[0])
                setAnim(attrs[0], -1);
            if(seesPlayer())
            {
                if(hasRole3())
                    setSpeed(30);
                else
                if(hasRole5())
                    setSpeed(49);
                else
                    setSpeed(3);
            }
            break;

        case 3:
        case 30:
            if(!hasRole4())
                moveToEntity(GameEngine.player);
            if(attrs[23] > 0)
            {
                attrs[23]--;
            } else
            if(hasRole3())
            {
                setSpeed(37);
            } else
            if(hasChargeAttack() || approachesViaPoint() || hasRole1())
            {
                setSpeed(6);
            } else
            if(hasRole5())
            {
                setSpeed(49);
            } else
            if(hasRole4())
            {
                MapCell sprite2 = findSpriteById(attrs[17]);
                if(sprite2 != null && sprite2.type == 12)
                {
                    lastPosition = sprite2;
                    if(lastPosition != null)
                        lastPosition.updateSortKey();
                    setSpeed(0x27);
                }
            } else
            {
                setSpeed(5);
            }
            break;

        case 4:
        case 26:
        case 64:
            if(seesPlayer())
            {
                if(hasRole3())
                    setSpeed(30);
                else
                if(hasRole4())
                    setSpeed(65);
                else
                    setSpeed(3);
            } else
            {
                // If either component is zero, pick a new diagonal direction with each component
                // plus or minus getMoveSpeed.
                if(velX == 0 || velY == 0)
                {
                    int i = getMoveSpeed();
                    velX = (GameEngine.randomBool() ? 1 : -1) * i;
                    velY = i * (GameEngine.randomBool() ? 1 : -1);
                }
                setTargetAngle(posX + velX, posY + velY);
                // Zeroing velocity here makes the next frame roll a new direction.
                if(tryMove())
                    velY = velX = 0;
                // Each frame has a 2% chance of returning to idle.
                if(GameEngine.randomRange(0, 100) < 2)
                    if(hasRole3())
                        setSpeed(29);
                    else
                    if(hasRole4())
                        setSpeed(48);
                    else
                        setSpeed(1);
            }
            break;

        case 5:
        case 37:
        case 50:
            // Give up the chase when allowed and the path to the target is blocked or it is no
            // longer hostile.
            if(canLoseTarget() && (!moveWithCollision(posX, posY, target.posX, target.posY) || !canAffect(this, target, true)))
            {
                if(hasRole3())
                    setSpeed(45);
                else
                if(hasRole5())
                    setSpeed(51);
                else
                    setSpeed(44);
                break;
            }
            if(approachesViaPoint() && moveWithCollision(posX, posY, target.posX, target.posY))
            {
                // stats[34]/stats[35] hold an intermediate point to reach before attacking
                if(attrs[34] > 0 && attrs[35] > 0)
                {
                    setTargetAngle(attrs[34], attrs[35]);
                    // Within 15 units of the detour point, clear it to -1 and attack.
                    if(GameEngine.distance(attrs[34], attrs[35], posX, posY) <= 15)
                    {
                        attrs[34] = -1;
                        attrs[35] = -1;
                        setSpeed(7);
                        break;
                    }
                    moveTowards(attrs[34], attrs[35], getMoveSpeed(), 1536);
                    break;
                }
                moveToEntity(target);
                if(GameEngine.unitDistance(target, this) <= 31 && canAffect(this, target, true))
                {
                    attrs[34] = -1;
                    attrs[35] = -1;
                    setSpeed(7);
                    break;
                }
                // Store the target's position as a detour point only when none is set, the target
                // is within 64 and canInteract allows it. From the next frame the stats[34] branch
                // walks to that remembered point. A coordinate of 0 counts as unset, because both
                // checks test > 0.
                if(attrs[34] > 0 && attrs[35] > 0 || GameEngine.unitDistance(target, this) > 64 || !canInteract(this, target))
                {
                    moveTowards(target.posX, target.posY, getMoveSpeed(), 1536);
                } else
                {
                    attrs[34] = target.posX;
                    attrs[35] = target.posY;
                }
                break;
            }
            moveToEntity(target);
            if(GameEngine.unitDistance(target, this) <= 31 && canAffect(this, target, true))
            {
                if(hasRole3())
                    setSpeed(27);
                else
                if(hasRole5())
                    setSpeed(52);
                else
                    setSpeed(7);
            } else
            {
                moveTowards(target.posX, target.posY, getMoveSpeed(), getMoveSpeed());
            }
            break;

        case 6:
        case 49:
            if(sprite.isFinished())
            {
                // freezeTimer is static, so it is shared by every unit.
                freezeTimer = 64;
                if(hasRole3())
                    setSpeed(37);
                else
                if(hasRole5())
                    setSpeed(50);
                else
                    setSpeed(5);
            }
            break;

        case 7:
        case 27:
            updateRect(2);
            // Damage is dealt only on frames with the attack rect and inside 32 units, one more
            // than the 31 used to enter this state, so a unit that entered at the limit connects.
            if(!GameEngine.isEmptyRect(targetPos) && GameEngine.unitDistance(this, target) <= 32 && canAffect(this, target, true))
            {
                if(hasRole1() && !PlayerController.isFastMode())
                {
                    GameEngine.player.setState(10);
                } else
                {
                    int j2 = getCooldown();
                    // The grab is a 50% roll under all these conditions. It completes only if the
                    // player still has stats[4] above zero after the hit. This branch skips the
                    // cooldown and the end-of-animation check.
                    if(hasRole0() && target == GameEngine.player && GameEngine.player.isInputAllowed() && GameEngine.player.hasFlag(8) && GameEngine.randomRange(0, 100) < 50 && !isHoldSuppressed() && (attachedUnit == null || attachedUnit.kind != 104 || attachedUnit.attrs[2] != 11))
                    {
                        attack(target, j2, 8, 0, 0, 8);
                        moveToEntity(GameEngine.player);
                        if(GameEngine.player.attrs[4] > 0)
                        {
                            setSpeed(21);
                            GameEngine.player.moveToEntity(this);
                            GameEngine.player.setState(17);
                            GameEngine.player.finishTarget = this;
                        }
                        break;
                    }
                    if(target.kind == 39)
                        GameEngine.playSound(23);
                    attack(target, j2, 8, 0, 0, 8);
                    int k2 = GameEngine.player.percentBonusOne(j2);
                    if(target == GameEngine.player && k2 > 0)
                    {
                        placeAt(k2, 17, -1, -1);
                        // If this unit's stats[2] has dropped to zero or below, stop here: no
                        // cooldown is set and the state does not change this frame.
                        if(attrs[2] <= 0)
                            break;
                    }
                }
                // Load the cooldown stats[21] from stats[22]. It is decremented at the top of each
                // update, and state 8 waits for it to reach zero.
                int l2 = attrs[22];
                attrs[21] = l2;
            }
            if(sprite.isFinished())
                if(hasRole3())
                    setSpeed(29);
                else
                    setSpeed(8);
            break;

        case 8:
            if(attrs[21] <= 0)
                setSpeed(1);
            break;

        case 9:
        case 10:
        case 11:
        case 28:
            if(sprite.isFinished())
            {
                if(hasRole3())
                    setSpeed(37);
                else
                    setSpeed(5);
            }
            break;

        case 23:
            // Every frame, alert nearby type 1 units that share no data value with this one and
            // are not already alerting or in states 24, 25, 40, 41 or 42.
            for(int i2 = 0; i2 < GameEngine.npcCount; i2++)
            {
                Unit unit = GameEngine.npcs[i2];
                if(unit.kind == 1 && !isDead(unit) && unit.age != age && !unit.hasRole3() && unit.state != 23 && unit.state != 24 && unit.state != 25 && unit.state != 41 && unit.state != 42 && unit.state != 40 && isAdjacent(unit, 1) && !unit.hasRole5() && !unit.hasRole4())
                    unit.chaseTarget(this);
            }

            if(decelerate(256))
                setSpeed(24);
            break;

        case 24:
            if(sprite.isFinished())
                setSpeed(25);
            break;

        case 25:
            updatePhysics();
            if(sprite.isFinished())
                setSpeed(1);
            break;

        case 38:
        case 39:
            // A timed variant moves at the target cell's bottom shifted into fixed point. For
            // example, a bottom of 3 gives 768.
            int speed = getMoveSpeed();
            if(lastPosition != null)
            {
                setTargetAngle(lastPosition.x, lastPosition.y);
                if(hasRole4())
                {
                    attrs[6] = lastPosition.top;
                    MapCell sprite3 = lastPosition;
                    speed = sprite3.bottom << 8;
                }
            }
            if(moveAlongPath(speed, GLLib.frameDeltaMs) == 1)
            {
                if(hasRole5())
                    setSpeed(48);
                else
                if(hasRole4())
                {
                    GameEngine.removeUnit(this);
                    finish();
                } else
                {
                    setSpeed(1);
                }
                if(attrs[6] > 0)
                {
                    effect = new ScriptTrack();
                    effect.start(ScriptTrack.indexOfTrack(attrs[6]));
                    effect.reset();
                    attrs[6] = -1;
                    GLLib.debugPrint("ENEMY_WEAK_ZOMBIEENEMY_WEAK_ZOMBIE");
                    GameEngine.playSound(56);
                    checkDead();
                }
                // Clearing stats[17] stops the retarget check at the top from selecting this cell
                // again.
                attrs[17] = -1;
            }
            break;

        case 41:
            if(attrs[30] <= attrs[31])
            {
                // The last argument is the progress stats[30]/stats[31] scaled by GLLib.xd. It
                // advances one step per frame until stats[30] passes stats[31]. stats[31] must not
                // be zero, or the division throws.
                GLLib.bezier(GameEngine.toScreenX(attrs[26]), GameEngine.toScreenY(attrs[27]), GameEngine.toScreenX(attrs[28]), GameEngine.toScreenY(attrs[29]), GameEngine.toScreenX(attrs[28]), GameEngine.toScreenY(attrs[29]), (attrs[30] * GLLib.bezierScale) / attrs[31]);
                screenX = GLLib.bezierX;
                screenY = GLLib.bezierY;
                restoreScreenPos();
                attrs[30]++;
            } else
            {
                // Positions are fixed point with 8 fractional bits, so >> 8 gives the tile.
                // Landing on tile value 1 clears flag 512 and sets counter to 20.
                if(GameEngine.getTile(posX >> 8, posY >> 8) == 1)
                {
                    removeFlag(512);
                    cooldown3 = 20;
                }
                setSpeed(42);
            }
            break;

        case 40:
            if(sprite.isFinished())
                setSpeed(41);
            break;

        case 42:
            updatePhysics();
            if(sprite.isFinished())
            {
                // A drop from stats[27] to stats[29] of at least stats[38] takes the updateAction
                // path. A stats[38] of zero disables this check.
                if(attrs[38] != 0 && attrs[29] - attrs[27] >= attrs[38])
                    updateAction(0x270f, 25, -1, false);
                else
                    setSpeed(25);
            }
            break;

        case 12:
            if(decelerate(32))
                setSpeed(15);
            break;

        case 13:
        case 14:
        case 15:
        case 16:
        case 31:
        case 32:
        case 34:
        case 36:
        case 54:
        case 55:
        case 57:
        case 58:
        case 62:
        case 66:
            // Roll the stats[19] percent item drop. It is skipped only on a special stage whose
            // type is 6 or 3. The roll clears stats[15] whether or not it succeeds, so it happens
            // once.
            if(attrs[15] >= 0 && GameEngine.randomRange(0, 100) < attrs[19] && (GameEngine.getStageType(GameEngine.currentStage) != 6 && GameEngine.getStageType(GameEngine.currentStage) != 3 || !GameEngine.isSpecialStage()))
            {
                if(!transferTo(attrs[15], true))
                {
                    int l1 = findItemSlot();
                    if(l1 != -1)
                        pickUpItems(attrs[15], l1);
                }
                attrs[15] = -1;
            } else
            {
                attrs[15] = -1;
            }
            if(sprite.isFinished())
            {
                GameEngine.onUnitKilled(this);
                // The owner's bonus applies only to units with data of 10000 or more.
                if(currentOwner != null && age >= 10000)
                    currentOwner.spawnBonus(this);
                cooldown3--;
                int i3 = 0;
                // Map each dying state to its matching remove-countdown state. Every state not
                // listed goes to 19.
                switch(state)
                {
                case 13:
                    i3 = 17;
                    break;

                case 14:
                    i3 = 18;
                    break;

                case 15:
                case 16:
                case 31:
                case 36:
                case 54:
                case 56:
                default:
                    i3 = 19;
                    break;

                case 32:
                    i3 = 33;
                    break;

                case 34:
                    i3 = 35;
                    break;

                case 55:
                    i3 = 56;
                    break;

                case 57:
                    i3 = 59;
                    break;

                case 58:
                    i3 = 60;
                    break;

                case 62:
                    i3 = 63;
                    break;

                case 66:
                    i3 = 67;
                    break;
                }
                setSpeed(i3);
            }
            break;

        case 17:
        case 18:
        case 19:
        case 33:
        case 35:
        case 56:
        case 59:
        case 60:
        case 63:
        case 67:
            // stats[25] is the number of frames to stay in the countdown state before removal.
            attrs[25]--;
            if(attrs[25] <= 0)
            {
                removeFromGroups(this);
                if(hasRole4())
                    GameEngine.removeUnit(this);
                finish();
            }
            break;

        case 20:
            updatePhysics();
            updateLinks();
            if(!hasFlag(0x20000000))
            {
                // Return to the state saved before this one. If that was 61 or 20, fall back to
                // the default idle instead of looping back.
                if(currentState != 61 && currentState != 20)
                {
                    setSpeed(currentState);
                } else
                if(hasRole3())
                    setSpeed(29);
                else
                if(hasRole5())
                    setSpeed(48);
                else
                    setSpeed(1);
            }
            break;

        case 21:
            // Hold the player only while the player stays in state 17, and move the player on to
            // state 18 unless the hold is suppressed.
            if(GameEngine.player.state != 17)
            {
                setSpeed(1);
            } else
            {
                GameEngine.player.finishTarget = this;
                if(!isHoldSuppressed() && GameEngine.player.state != 18)
                    GameEngine.player.setState(18);
            }
            break;

        case 22:
            if(isCooldownReady() && decelerate(256))
                setSpeed(1);
            break;

        case 44:
        case 45:
        case 51:
            if(canInteract(this, target) && moveWithCollision(posX, posY, target.posX, target.posY))
            {
                pathNode = null;
                if(hasRole3())
                    setSpeed(37);
                else
                if(hasRole5())
                    setSpeed(50);
                else
                    setSpeed(5);
                break;
            }
            if(pathNode != null)
            {
                int j = pathNode.layer;
                // on reaching a pathNode, follow the chain to the furthest point still in sight
                pathStep:
                {
                    // The pathNode counts as reached when it is within one step.
                    if(GameEngine.vectorLength(posX - pathNode.x, posY - pathNode.y) <= getMoveSpeed())
                    {
                        pathLost:
                        {
                            // On reaching a layer 2 pathNode, follow the prevX chain; layer 1
                            // follows prevY. The pathNode moves ahead to each cell this unit can
                            // reach directly. The walk stops at the first cell the target can
                            // reach directly, or at a type 6 cell. A chain that runs out clears
                            // the pathNode.
                            if(pathNode.layer == 2)
                            {
                                pathNode = findSpriteById(pathNode.prevX);
                                MapCell cell = pathNode;
                                if(cell != null && cell.type != 6)
                                {
                                    while(cell != null)
                                    {
                                        cell = findSpriteById(cell.prevX);
                                        if(cell == null)
                                            break pathLost;
                                        if(target.moveWithCollision(target.posX, target.posY, cell.x, cell.y))
                                            break;
                                        if(moveWithCollision(posX, posY, cell.x, cell.y))
                                            pathNode = cell;
                                    }
                                }
                                break pathStep;
                            }
                            if(pathNode.layer == 1)
                            {
                                pathNode = findSpriteById(pathNode.prevY);
                                MapCell cell = pathNode;
                                if(cell != null && cell.type != 6)
                                {
                                    while(cell != null)
                                    {
                                        cell = findSpriteById(cell.prevY);
                                        if(cell == null)
                                            break pathLost;
                                        if(target.moveWithCollision(target.posX, target.posY, cell.x, cell.y))
                                            break;
                                        if(moveWithCollision(posX, posY, cell.x, cell.y))
                                            pathNode = cell;
                                    }
                                }
                                break pathStep;
                            }
                        }
                        pathNode = null;
                    }
                }
                if(pathNode != null)
                {
                    // Copy the saved layer onto the new pathNode, so the next arrival walks the
                    // same chain (prevX or prevY).
                    pathNode.layer = j;
                    setTargetAngle(pathNode.x, pathNode.y);
                    moveTowards(pathNode.x, pathNode.y, getMoveSpeed(), getMoveSpeed());
                }
                break;
            }
            searchForPath();
            break;

        case 47:
            if(sprite.isFinished())
                setSpeed(48);
            break;

        case 52:
            if(sprite.isFinished())
                setSpeed(53);
            break;

        default:
            break;

        case 61:
            updateLinks();
            break;

        case 53:
            if(getFrame() == 0 && !hasRole4())
            {
                boolean playerHit = false;
                for(int j3 = 0; j3 < GameEngine.unitCount; j3++)
                {
                    Unit unit1 = GameEngine.units[j3];
                    if(unit1 != null && unit1 != this && (isMovableKind(unit1.kind) || unit1.kind == 0 || unit1.kind == 39 || unit1.kind == 11) && GameEngine.unitDistance(this, unit1) <= 60 && canInteract(this, unit1))
                    {
                        int k3 = getCooldown();
                        // Units other than type 0 take 30% of the damage. For example, 50 becomes
                        // 15.
                        if(unit1.kind != 0)
                            k3 = (k3 * 3) / 10;
                        if(unit1 == GameEngine.player)
                        {
                            attack(unit1, k3, 16, 0, 0, -1);
                            playerHit = true;
                        } else
                        if(unit1.kind == 39)
                        {
                            if(unit1.hasFlag256())
                                attack(unit1, k3, 2, 0, 0, 8);
                        } else
                        {
                            interactWith(unit1, k3, 2, 0, 0, 8, false);
                        }
                        GameEngine.shakeScreen(4, 4, 16);
                    }
                }

                if(!playerHit && GameEngine.unitDistance(this, GameEngine.player) <= 60 && canInteract(this, GameEngine.player))
                {
                    int l3 = getCooldown();
                    attack(GameEngine.player, l3, 16, 0, 0, -1);
                }
            }
            if(sprite.isFinished())
                setSpeed(54);
            break;

        case 65:
            if(velX == 0 && velY == 0)
            {
                // Flee away from the player. If that direction fails, try offsets of 1 to 3 on a
                // random side first, then the other side.
                int i4 = angleBetween(posX - GameEngine.player.posX, posY - GameEngine.player.posY);
                if(!tryMoveDir(i4))
                {
                    for(int j4 = 1; j4 <= 3; j4++)
                    {
                        int side = GameEngine.randomBool() ? 1 : -1;
                        if(!tryMoveDir(i4 - side * j4) && !tryMoveDir(side * j4 + i4))
                            continue;
                        break;
                    }

                }
                // Reload stats[37] from stats[7] each time a new direction is chosen.
                attrs[37] = attrs[7];
            }
            setTargetAngle(posX + velX, posY + velY);
            // Velocity is zeroed when isBlocked reports false, so the next frame chooses a fresh
            // direction.
            if(!canStandAt(posX + velX, posY + velY))
                velY = velX = 0;
            else
                applyForces();
            break;

        case 68:
            // Fall 1024 per frame, which is 4 whole units in the >> 8 scale, until passing
            // stats[29].
            velY = 1024;
            posY += velY;
            if(posY > attrs[29])
            {
                if(GameEngine.getTile(posX >> 8, posY >> 8) == 1)
                {
                    removeFlag(512);
                    cooldown3 = 20;
                }
                if(attrs[38] != 0 && attrs[29] - attrs[27] >= attrs[38])
                    updateAction(0x270f, 25, -1, false);
                else
                    setSpeed(29);
            }
            break;
        }
        // Among qualifying units, the closest one becomes the player's nearbyEnemy. The maximum
        // int start lets any distance win when none is set.
        if(!isBusyState() && canInteract(this, GameEngine.player) && hasRole3() && !!GameEngine.player.isInputAllowed() && GameEngine.player.inRange(this) && GameEngine.unitDistance(this, GameEngine.player) <= 42)
        {
            // keep the closest qualifying unit as the player's nearby enemy
            int k4 = GameEngine.unitDistance(this, GameEngine.player);
            int l4 = 0x7fffffff;
            if(GameEngine.player.finishTarget != null && GameEngine.player.finishTarget != this)
                l4 = GameEngine.unitDistance(GameEngine.player.finishTarget, GameEngine.player);
            if(k4 < l4)
                GameEngine.player.finishTarget = this;
        } else
        if(GameEngine.player.finishTarget == this)
            GameEngine.player.finishTarget = null;
        // Only the chosen nearbyEnemy interacts, and not while the player is in state 49.
        if(GameEngine.player.finishTarget == this && GameEngine.player.state != 49)
            tryInteract(116);
        updateContact();
    }
/**
 * Map unit driven by its state field. Static fields are shared by every unit, and x and y are
 * fixed point with 256 per pixel.
 */

    private static int curveStartY;
    private static int curveEndX;
    private static int curveTimer;
    private static int curveSteps;
    private static Unit[][] slotGroups;
    static int spawnCooldown;
    private static int effectCooldown;
    private static int registeredCount;
    private static int nextFreeId;
    Unit linkedTarget;
    Unit linkedDoor;

    /**
     * State 0 waits for the key, 1 runs the door and player animations, and 2 moves the player
     * after the fade. Leaving bounds resets to 0 at any point. Flag 16 is set every tick and
     * cleared only while idle with an interacting player inside.
     */
    private void updateEntry() {
        addFlag(16);
        if (GameEngine.isInside(GameEngine.player.posX, GameEngine.player.posY, this.bounds) && GameEngine.player.canInteract()) {
            if ((this.attrs[2] > 0) && (this.linkedDoor == null)) {
                this.linkedDoor = GameEngine.getActor(this.attrs[2]);
            }
            if (this.linkedTarget == null) {
                this.linkedTarget = GameEngine.getActor(this.attrs[9]);
            }
            if (this.state == 0) {
                removeFlag(16);
                if (GameEngine.isKeyPressed(16416)) {
                    // The key is consumed so the same press is not handled again.
                    GameEngine.consumeKey(16416);
                    this.state = 1;
                    GameEngine.player.setFacing(this.attrs[7]);
                    if (!GameEngine.player.isInCutscene()) {
                        GameEngine.player.setState(75);
                    } else {
                        GameEngine.player.setState(53);
                    }
                }
            } else if (this.state == 1) {
                // Each tick moves the door one step until it shows params[5]. params[3] starts
                // params[4] once, and a finished params[4] switches to params[5].
                if ((this.linkedDoor != null) && (this.linkedDoor.getAnim() != this.attrs[5])) {
                    // Door opening animation: params[3] -> params[4] -> params[5]
                    if (this.linkedDoor.getAnim() == this.attrs[3]) {
                        this.linkedDoor.setAnim(this.attrs[4], 1);
                    } else if ((this.linkedDoor.getAnim() == this.attrs[4]) && this.linkedDoor.sprite.isFinished()) {
                        this.linkedDoor.setAnim(this.attrs[5], -1);
                    }
                } else if (((GameEngine.player.getAnim() == this.attrs[6]) && GameEngine.player.sprite.isFinished()) || this.attrs[6] < 0) {
                    GameEngine.startFade(4);
                    this.state = 2;
                } else {
                    GameEngine.player.playAction(this.attrs[6], 1);
                }
            } else if ((this.state == 2) && GameEngine.isFadeDone()) {
                GameEngine.player.setFacing(this.attrs[8]);
                GameEngine.player.facing = this.attrs[8];
                // params[9] must name a unit findUnit returns, because that unit's marker 3 gives
                // the arrival point.
                GameEngine.player.posX = this.linkedTarget.getMarkerX(3);
                GameEngine.player.posY = this.linkedTarget.getMarkerY(3);
                // x and y are 8-bit fixed point. Subtracting 240 and 160 centres the player in the
                // 480 by 320 view.
                GameEngine.setCamera((GameEngine.player.posX >> 8) - 240, (GameEngine.player.posY >> 8) - 160);
                GameEngine.cameraOffsetX = -240;
                GameEngine.cameraOffsetY = -160;
                if (GameEngine.overlay != null) {
                    GameEngine.overlay = null;
                    GameEngine.setMode(GameEngine.previousMode);
                }
                // The state stays 2 afterwards and goes back to 0 only once the player is outside
                // bounds.
                GameEngine.endFade(4);
            }
        } else {
            this.state = 0;
        }
    }

    /**
     * Same flow as updateEntry, but it starts as soon as the player is inside bounds, with no key
     * press.
     */
    private void updateDeploy() {
        if (GameEngine.isInside(GameEngine.player.posX, GameEngine.player.posY, this.bounds)) {
            if (this.state == 0) {
                GameEngine.player.setState(75);
                GameEngine.startFade(4);
                this.state = 1;
                // A positive params[4] starts its script track and runs the first dialog step in
                // the same tick.
                if (this.attrs[4] > 0) {
                    effect = new ScriptTrack();
                    effect.start(ScriptTrack.indexOfTrack(this.attrs[4]));
                    effect.reset();
                    updateDialog();
                }
            } else if ((this.state == 1) && GameEngine.isFadeDone()) {
                // params[2] must name an existing waypoint; it is looked up once and cached.
                if (this.lastPosition == null) {
                    this.lastPosition = findSpriteById(this.attrs[2]);
                }
                GameEngine.player.lastPosition = this.lastPosition;
                GameEngine.player.setState(76);
                GameEngine.player.posX = this.lastPosition.x;
                GameEngine.player.posY = this.lastPosition.y;
                // Tile 12 puts the player on the raised layer 70 with flag 512. Any other tile
                // puts it back on layer 20.
                if (GameEngine.player.getTileHere() == 12) {
                    GameEngine.player.addFlag(512);
                    GameEngine.player.drawLayer = 70;
                } else {
                    GameEngine.player.removeFlag(512);
                    GameEngine.player.drawLayer = 20;
                }
                GameEngine.setCamera((this.lastPosition.x >> 8) - 240, (this.lastPosition.y >> 8) - 160);
                GameEngine.cameraOffsetX = -240;
                GameEngine.cameraOffsetY = -160;
                if ((this.attrs[3] != -1) && (this.linkedTarget == null)) {
                    this.linkedTarget = GameEngine.getActor(this.attrs[3]);
                }
                if (this.linkedTarget != null) {
                    if (GameEngine.overlay != null) {
                        GameEngine.overlay = null;
                        GameEngine.setMode(GameEngine.previousMode);
                    }
                    // The target is ticked once before the camera is set to the engine's camera
                    // target.
                    this.linkedTarget.tick(false);
                    GameEngine.updateCamera();
                    GameEngine.setCamera(GameEngine.cameraTargetX, GameEngine.cameraTargetY);
                    GameEngine.updateCamera();
                }
                // This covers the case with no linked target; after the block above it finds
                // nothing to do.
                if (GameEngine.overlay != null) {
                    GameEngine.overlay = null;
                    GameEngine.setMode(GameEngine.previousMode);
                }
                GameEngine.endFade(4);
                GameEngine.teleported = true;
            }
        } else {
            this.state = 0;
        }
    }

    private static boolean isBusy() {
        return busyTimer > 0;
    }

    /**
     * params[2] is the countdown that updateAttack lowers each tick; this is true until it reaches
     * 0.
     */
    private boolean hasAmmo() {
        return this.attrs[2] > 0;
    }

    /**
     * Both timers are shared by all units and stop at 0.
     */
    public static void tickCooldowns() {
        if (busyTimer > 0) {
            busyTimer--;
        }
        if (effectCooldown > 0) {
            effectCooldown--;
        }
    }

    /**
     * Frozen units and units in dialog skip everything, including their params[2] countdown.
     */
    private void updateAttack() {
        if (isFrozen()) {
            return;
        }
        if (updateDialog()) {
            return;
        }
        if (this.attrs[2] > 0) {
            this.attrs[2]--;
        }
        if (effectCooldown <= 0) {
            // Box 0 is checked as attackBox and box 1 as bodyBox below.
            updateRect(0);
            GameEngine.player.updateRect(1);
            if (canAffect(this, GameEngine.player, true) &&
                GameEngine.rectsOverlap(this.bounds2, GameEngine.player.hitBox)) {
                attack(GameEngine.player, 300, 21, 0, 0, -1);
                // effectCooldown is shared by all units, so one hit from any unit blocks player
                // hits from every unit until tickCooldowns counts it down.
                effectCooldown = this.attrs[4];
            }
        }
        // The companion check runs only when GLLib.wV is a multiple of 44, and it ignores
        // effectCooldown.
        if ((GameEngine.companion != null) && (GLLib.frameCounter % 44 == 0)) {
            updateRect(0);
            GameEngine.companion.updateRect(1);
            if (canAffect(this, GameEngine.companion, true) &&
                GameEngine.rectsOverlap(this.bounds2, GameEngine.companion.hitBox)) {
                GameEngine.companion.applyDamage(300, 21, -1);
            }
        }
        // screenX and screenY are read below, so they must be saved first.
        saveScreenPos();
        // Distance of this unit outside the screen in its split direction, -1 if not applicable
        int dist;
        // params[3] holds the direction bits 1, 4, 16 and 64; any other value, including one with
        // several bits set, gives -1 here. Example: case 1 with screenY 350 gives 30, the pixels
        // below the 320-high screen.
        if (this.attrs[3] <= 0) {
            dist = -1;
        } else {
            switch (this.attrs[3]) {
                case 1:
                    if ((screenX >= 0) && (screenX <= 480)) {
                        dist = screenY - 320;
                        // A stored 0 means unset. Otherwise the smallest distance wins, including
                        // negative values from a unit that is on screen.
                        if ((GameEngine.distBelow == 0) || (GameEngine.distBelow > dist)) {
                            GameEngine.distBelow = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                case 4:
                    if ((screenY >= 0) && (screenY <= 320)) {
                        dist = 0 - screenX;
                        if ((GameEngine.distLeft == 0) || (GameEngine.distLeft > dist)) {
                            GameEngine.distLeft = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                case 16:
                    if ((screenX >= 0) && (screenX <= 480)) {
                        dist = 0 - screenY;
                        if ((GameEngine.distAbove == 0) || (GameEngine.distAbove > dist)) {
                            GameEngine.distAbove = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                case 64:
                    if ((screenY >= 0) && (screenY <= 320)) {
                        dist = screenX - 480;
                        if ((GameEngine.distRight == 0) || (GameEngine.distRight > dist)) {
                            GameEngine.distRight = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                default:
                    dist = -1;
                    break;
            }
        }
        if (dist > 0) {
            // When the bit is already present, or the mask is empty, the mask is reset to this
            // single direction.
            if ((GameEngine.offscreenDirs != 0) && !hasBit(GameEngine.offscreenDirs, this.attrs[3])) {
                GameEngine.offscreenDirs |= this.attrs[3];
            } else {
                GameEngine.offscreenDirs = this.attrs[3];
            }
        }
        switch (this.state) {
            case 0:
                if (this.age != -1) {
                    this.attrs[5] = this.age;
                    this.attrs[6] = this.age;
                }
                // A unit with an id passes it on in params[5] and params[6] before its first
                // split.
                enterSpreadState(4);
                break;
            case 2:
                // This waits for the params[2] countdown to run out.
                if (!hasAmmo()) {
                    enterSpreadState(4);
                }
                break;
            case 3:
                // busyTimer is static, so one value holds every unit waiting here.
                if (!isBusy()) {
                    enterSpreadState(1);
                }
                break;
            case 4:
                if (hasAmmo() || (this.attrs[3] <= 0) || isBusy()) {
                    break;
                }
                // Split into a new piece for each direction bit in params[3]
                Unit piece = null;
                // Bit index dir stands for direction bit 1 << dir. Clearing the handled bit only
                // touches lower bits, so the loop test still sees the remaining higher ones.
                for (int dir = 0; (this.attrs[3] >> dir) != 0; dir++) {
                    if (((this.attrs[3] >> dir) & 1) == 0) {
                        continue;
                    }
                    int split;
                    int spawnX;
                    int spawnY;
                    switch (dir) {
                        case 0:
                            // If a walkable cell lies 42 pixels ahead, the piece appears 28 pixels
                            // ahead and keeps splitting the same way. Otherwise it is placed at
                            // the edge with split 0. The horizontal cases use 79 and 53 pixels.
                            if (isWalkableZone(GameEngine.zoneAt(this.posX >> 8, (this.posY - 42 * 256) >> 8))) {
                                spawnX = this.posX;
                                spawnY = this.posY - 28 * 256;
                                split = 1;
                                break;
                            }
                            spawnX = this.posX;
                            spawnY = edgeY(0);
                            split = 0;
                            break;
                        case 2:
                            if (isWalkableZone(GameEngine.zoneAt((this.posX + 79 * 256) >> 8, this.posY >> 8))) {
                                spawnX = this.posX + 53 * 256;
                                spawnY = this.posY;
                                split = 4;
                                break;
                            }
                            spawnX = edgeX(2);
                            spawnY = this.posY;
                            split = 0;
                            break;
                        case 4:
                            if (isWalkableZone(GameEngine.zoneAt(this.posX >> 8, (this.posY + 42 * 256) >> 8))) {
                                spawnX = this.posX;
                                spawnY = this.posY + 28 * 256;
                                split = 16;
                                break;
                            }
                            spawnX = this.posX;
                            spawnY = edgeY(4);
                            split = 0;
                            break;
                        case 6:
                            if (isWalkableZone(GameEngine.zoneAt((this.posX - 79 * 256) >> 8, this.posY >> 8))) {
                                spawnX = this.posX - 53 * 256;
                                spawnY = this.posY;
                                split = 64;
                                break;
                            }
                            spawnX = edgeX(6);
                            spawnY = this.posY;
                            split = 0;
                            break;
                        default:
                            split = 0;
                            spawnX = 0;
                            spawnY = 0;
                            break;
                    }
                    // Every value is cast to short, so the GLLib.Q results and all copied params
                    // must fit in -32768..32767.
                    piece = createActor(11, new short[]{
                        11, -1, (short) GLLib.fixedToInt(spawnX), (short) GLLib.fixedToInt(spawnY),
                        (short) this.attrs[0], (short) this.flags, (short) this.drawLayer,
                        (short) this.attrs[1], (short) split, (short) this.attrs[4], (short) this.attrs[5],
                        (short) this.attrs[7]
                    });
                    if (piece != null) {
                        // The value in params[6] moves to each new piece and this unit drops to
                        // -1, so after the loop only the last piece created holds it.
                        piece.attrs[6] = this.attrs[6];
                        this.attrs[6] = -1;
                        if (split == 0) {
                            this.drawLayer++;
                            piece.enterSpreadState(1);
                        } else {
                            piece.enterSpreadState(2);
                            // Example: with params[1] at 10, the piece gets randomRange(8, 11) as
                            // its countdown before its own split.
                            piece.attrs[2] = GameEngine.randomRange(piece.attrs[1] - 2, piece.attrs[1] + 1);
                        }
                    }
                    this.attrs[3] = this.attrs[3] & ~(1 << dir);
                    // Flag 4 is cleared once every direction bit has been used up.
                    if (this.attrs[3] == 0) {
                        removeFlag(4);
                    }
                }
                // If no piece was created, or 499 or more units are spawned, this unit stays in
                // state 4. With params[3] now 0, it never splits again.
                if ((piece != null) && (GameEngine.spawnedCount < 499)) {
                    this.drawLayer++;
                    enterSpreadState(1);
                }
                break;
            default:
                break;
        }
    }

    private boolean isInState() {
        return getSpriteId() == GameEngine.spriteIds[23];
    }

    /**
     * State 0 finds the first waypoint and 1 idles. States 4 and 5 walk. 6-8, 9-11 and 12-14 each
     * run start, curve and landing steps, and 15 ends the level.
     */
    private void updatePathFollower() {
        if (isFrozen()) {
            return;
        }
        if (updateDialog()) {
            return;
        }
        switch (this.state) {
            case 0:
                this.lastPosition = findSpriteById(this.attrs[5]);
                if (this.lastPosition != null) {
                    this.lastPosition.updateSortKey();
                    this.attrs[3] = 768;
                    enterMoveState(5);
                    break;
                }
                enterMoveState(1);
                break;
            case 1:
                // Waits here until lastWaypoint is set.
                if (this.lastPosition != null) {
                    enterMoveState(5);
                }
                break;
            case 3:
                if (this.sprite.isFinished()) {
                    // Returns to prevState once the animation ends.
                    enterMoveState(this.prevState);
                }
                break;
            case 4:
            case 5: {
                int tile = getTileHere();
                if (tile == 12) {
                    addFlag(512);
                    this.drawLayer = 70;
                } else if (tile == 1) {
                    removeFlag(512);
                    this.drawLayer = 20;
                }
                int speed = this.attrs[3];
                if (this.lastPosition != null) {
                    speed = GLLib.intToFixed(this.lastPosition.prevX);
                }
                // Because of the 1500 bonus, state 4 is chosen only when the base speed is -732 or
                // less. A base of 768 gives 2268 and state 5.
                speed += 1500;
                if (speed <= 768) {
                    enterMoveState(4);
                } else {
                    enterMoveState(5);
                }
                int result = moveAlongPath(speed, GLLib.frameDeltaMs);
                this.attrs[6] = result;
                // Results 2 and 4 take the waypoint's direction, and 1 drops back to idle. Any
                // other result needs lastWaypoint and turns the unit toward it.
                if (result != 2 && result != 4) {
                    if (result == 1) {
                        enterMoveState(1);
                        break;
                    }
                    int targetX = this.lastPosition.x;
                    int targetY = this.lastPosition.y;
                    int direction = angleBetween(targetX - this.posX, targetY - this.posY);
                    // The state is re-entered only when the direction changes, not on every tick.
                    if (this.attrs[2] != direction) {
                        this.attrs[2] = direction;
                        enterMoveState(this.state);
                    }
                    break;
                }
                if (this.lastPosition.layer != -1) {
                    this.attrs[2] = this.lastPosition.layer;
                    setDirection(this.lastPosition.right, -1, 0);
                }
                break;
            }
            case 6:
            case 9:
            case 12:
                if (this.sprite.isFinished()) {
                    enterMoveState(this.state + 1);
                }
                break;
            case 7:
            case 10:
            case 13:
                // The curve fields are static, so only one unit can be in a jump at a time.
                // curveTimer runs from 0 through curveSteps inclusive, so with curveSteps 10 the
                // jump takes 11 ticks and the last one lands exactly on the end point. curveSteps
                // must not be 0.
                if (curveTimer <= curveSteps) {
                    GLLib.bezier(GameEngine.toScreenX(curveStartX), GameEngine.toScreenY(curveStartY),
                        GameEngine.toScreenX(curveCtrlX), GameEngine.toScreenY(curveCtrlY),
                        GameEngine.toScreenX(curveEndX), GameEngine.toScreenY(curveEndY),
                        curveTimer * GLLib.bezierScale / curveSteps);
                    screenX = GLLib.bezierX;
                    screenY = GLLib.bezierY;
                    restoreScreenPos();
                    curveTimer++;
                    break;
                }
                // State 7 ends on the raised layer 70 and state 10 back on layer 20. State 13
                // keeps the layer.
                if (this.state == 7) {
                    addFlag(512);
                    this.drawLayer = 70;
                } else if (this.state == 10) {
                    removeFlag(512);
                    this.drawLayer = 20;
                }
                enterMoveState(this.state + 1);
                break;
            case 8:
            case 11:
            case 14:
                if (this.sprite.isFinished()) {
                    enterMoveState(1);
                    // Landing moves on to the next waypoint. If there is none, the unit stays idle
                    // in state 1.
                    if (this.lastPosition != null) {
                        this.lastPosition = findSpriteById(this.lastPosition.prevX);
                        if (this.lastPosition != null) {
                            this.lastPosition.updateSortKey();
                        }
                    }
                }
                break;
            case 15:
                if (this.sprite.isFinished()) {
                    GameEngine.finishLevel();
                }
                break;
            default:
                break;
        }
    }

    public static int nextId() {
        int curr = nextFreeId;
        nextFreeId++;
        return curr;
    }

    /**
     * After this, ids from nextId start at 10000 and rise by one per call.
     */
    public static void resetIds() {
        registeredCount = 0;
        nextFreeId = 10000;
    }

    private static int countAlive() {
        int alive = 0;
        for (int i = 0; i < pendingCount; i++) {
            Unit unit = pendingUnits[i];
            if (unit != null && !isDead(unit)) {
                alive++;
            }
        }
        return alive;
    }

    private static int getPlacedTotal() {
        int total = 0;
        for (int i = 0; i < resourceCounts.length; i++) {
            // Weighted sum; resourceCounts must not be longer than LevelData.activeIds. Example:
            // counts {2, 1} with scores {5, 10} give 20.
            total += resourceCounts[i] * LevelData.activeIds[i];
        }
        return total;
    }

    private boolean hasGroupRank() {
        // params[15] of 2 or more switches the spawner to per-group limits.
        return this.attrs[15] >= 2;
    }

    private void updateGroupAi() {
        switch (this.state) {
            case 0:
                // currentOwner is static, so the limits read below come from whichever unit
                // entered state 0 last.
                setActiveOwner(this);
                applySaved(2);
                GameEngine.startEvent(this.attrs[12]);
                break;
            case 1:
                // params[5] counts ticks down to the next wave and is reloaded from params[6].
                // Going back to state 0 makes this unit the owner again.
                if (--this.attrs[5] <= 0) {
                    this.attrs[5] = this.attrs[6];
                    this.attrs[0] = rollInterval() + this.attrs[1];
                    applySaved(0);
                }
                break;
            case 2: {
                boolean allDead = true;
                for (int i = 0; i < pendingCount; i++) {
                    Unit unit = pendingUnits[i];
                    if (unit != null && !isDead(unit)) {
                        allDead = false;
                        break;
                    }
                }
                // When nothing spawned is alive, a positive params[2] starts another wave
                // countdown in state 1. Otherwise the spawner ends in state 3.
                if (allDead) {
                    if (this.attrs[2] <= 0) {
                        applySaved(3);
                        break;
                    }
                    applySaved(1);
                    break;
                }
                if (hasGroupRank()) {
                    int group = currentOwner.attrs[14];
                    boolean groupDead = true;
                    for (int i = 0; i < slotGroups[group].length; i++) {
                        Unit unit = slotGroups[group][i];
                        if (unit != null && !isDead(unit)) {
                            groupDead = false;
                            break;
                        }
                    }
                    if (groupDead) {
                        // Wait before moving on to the next group
                        if (--this.attrs[16] < 0) {
                            // The group checked above comes from currentOwner, but the index
                            // advanced here is this unit's own. The two agree only while this unit
                            // is the owner. The index stops at the last group.
                            this.attrs[14]++;
                            if (this.attrs[14] >= slotGroups.length) {
                                this.attrs[14] = slotGroups.length - 1;
                            }
                            this.attrs[16] = 32;
                        } else {
                            return;
                        }
                    }
                }
                // Spawning is only considered when GLLib.wV is a multiple of 5.
                if (GLLib.frameCounter % 5 == 0) {
                    int activeCount = 0;
                    for (int i = 0; i < GameEngine.unitCount; i++) {
                        Unit unit = GameEngine.units[i];
                        if (isMovableKind(unit.kind) && !isDead(unit) && (unit.kind != 1 || !unit.isStationary())
                            && !unit.isFrozen() && unit.age >= 10000) {
                            activeCount++;
                        }
                    }
                    boolean canSpawn;
                    if (currentOwner.hasGroupRank()) {
                        int group = currentOwner.attrs[14];
                        int alive = 0;
                        for (int i = 0; i < slotGroups[group].length; i++) {
                            Unit unit = slotGroups[group][i];
                            if (unit != null && !isDead(unit)) {
                                alive++;
                            }
                        }
                        // In group mode, the cap is the smaller of params[4] and the number of
                        // living members in the current group.
                        canSpawn = activeCount < GameEngine.clamp(alive, 0, currentOwner.attrs[4]);
                    } else {
                        canSpawn = activeCount < currentOwner.attrs[4];
                    }
                    if (canSpawn) {
                        Unit candidate = null;
                        if (currentOwner.hasGroupRank()) {
                            int group = currentOwner.attrs[14];
                            for (int i = 0; i < slotGroups[group].length; i++) {
                                Unit unit = slotGroups[group][i];
                                if (unit != null && !isDead(unit) && !unit.isActive()) {
                                    candidate = unit;
                                    break;
                                }
                            }
                        } else {
                            for (int i = 0; i < pendingCount; i++) {
                                Unit unit = pendingUnits[i];
                                if (unit != null && !isDead(unit) && !unit.isActive()) {
                                    candidate = unit;
                                    break;
                                }
                            }
                        }
                        if (candidate != null) {
                            // A kind 1 unit that can teleport is placed next to the player instead
                            // of at a spawn cell, unless the player is in a safe zone.
                            if (candidate.kind == 1 && candidate.canTeleport() && !GameEngine.player.isHolding()) {
                                Unit player = GameEngine.player;
                                boolean placed;
                                if (player != null) {
                                    int zone = GameEngine.zoneAt(player.posX >> 8, player.posY >> 8);
                                    // Zones 0 and 2 are never searched; the unit then falls back
                                    // to the player's own position.
                                    if (zone == 2 || zone == 0) {
                                        placed = false;
                                    } else {
                                        if (candidate.canTeleport()) {
                                            // Try the eight cells around the player, starting at a random one
                                            int start = GameEngine.randomRange(0, 7);
                                            int posY = 0;
                                            int posX = 0;
                                            int dir = start;
                                            // The offsets are 10240, which is 40 pixels in the
                                            // 8-bit fixed point used for x and y. The ring is
                                            // walked at most once from the random start and stops
                                            // at the first cell in the same zone as the player.
                                            do {
                                                switch (dir) {
                                                    case 0:
                                                        posX = player.posX;
                                                        posY = player.posY - 10240;
                                                        break;
                                                    case 1:
                                                        posX = player.posX + 10240;
                                                        posY = player.posY - 10240;
                                                        break;
                                                    case 2:
                                                        posX = player.posX + 10240;
                                                        posY = player.posY;
                                                        break;
                                                    case 3:
                                                        posX = player.posX + 10240;
                                                        posY = player.posY + 10240;
                                                        break;
                                                    case 4:
                                                        posX = player.posX;
                                                        posY = player.posY + 10240;
                                                        break;
                                                    case 5:
                                                        posX = player.posX - 10240;
                                                        posY = player.posY + 10240;
                                                        break;
                                                    case 6:
                                                        posX = player.posX - 10240;
                                                        posY = player.posY;
                                                        break;
                                                    case 7:
                                                        posX = player.posX - 10240;
                                                        posY = player.posY - 10240;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (zone == GameEngine.zoneAt(posX >> 8, posY >> 8)) {
                                                    candidate.posX = posX;
                                                    candidate.posY = posY;
                                                    break;
                                                }
                                                candidate.posX = 0;
                                                candidate.posY = 0;
                                                if (++dir > 7) {
                                                    dir = 0;
                                                }
                                            } while (dir != start);
                                        }
                                        // (0, 0) is the "no spot found" marker left by the search,
                                        // so a matching cell exactly at the world origin also
                                        // counts as a failure.
                                        if (candidate.posX != 0 || candidate.posY != 0) {
                                            candidate.drawLayer = player.drawLayer;
                                            if (player.hasFlag(512)) {
                                                candidate.addFlag(512);
                                            }
                                            placed = true;
                                        } else {
                                            placed = false;
                                        }
                                    }
                                } else {
                                    placed = false;
                                }
                                // Fallback: the unit appears exactly on the player, copying its
                                // layer and flag 512.
                                if (!placed) {
                                    candidate.drawLayer = GameEngine.player.drawLayer;
                                    candidate.posX = GameEngine.player.posX;
                                    candidate.posY = GameEngine.player.posY;
                                    if (GameEngine.player.hasFlag(512)) {
                                        candidate.addFlag(512);
                                    }
                                }
                                candidate.reactivate();
                                // break leaves case 2, so the spawn-cell search below is skipped.
                                spawnCooldown = 64;
                                break;
                            }
                            Unit player = GameEngine.player;
                            GameEngine.initPool(currentLevel);
                            for (int i = 0; i < currentLevel; i++) {
                                MapCell cell = entries[i];
                                if (cell != null && cell.type == 3 && cell.left == currentOwner.age) {
                                    // Cells with top <= 0 are used only while off screen. Cells
                                    // with top > 0 pass here only for kind 1 units that cannot
                                    // teleport. Kind 22 also takes depth 1 cells with top > 0.
                                    if ((candidate.kind == 1 && !candidate.canTeleport() || cell.top <= 0)
                                        && (cell.top > 0 || !isVisibleAt(cell.x, cell.y))
                                        && cell.depth == 0) {
                                        GameEngine.addToPool(cell);
                                    }
                                    if (candidate.kind == 22 && cell.depth == 1 && cell.top > 0) {
                                        GameEngine.addToPool(cell);
                                    }
                                }
                            }
                            // Sort the spawn points by distance to the player
                            int count = GameEngine.poolSize();
                            // Exchange sort by distance to the player, nearest first; its cost is
                            // quadratic in the candidate count.
                            for (int i = 0; i < count - 1; i++) {
                                for (int j = i + 1; j < count; j++) {
                                    MapCell first = (MapCell) GameEngine.candidates[i];
                                    MapCell second = (MapCell) GameEngine.candidates[j];
                                    if (GameEngine.distance(first.x, first.y, player.posX, player.posY) >
                                        GameEngine.distance(second.x, second.y, player.posX, player.posY)) {
                                        GameEngine.swapCandidates(i, j);
                                    }
                                }
                            }
                            // params[13] picks how far down the sorted list to spawn, with 0 being
                            // the nearest.
                            GameEngine.candidateIndex = GameEngine.clamp(currentOwner.attrs[13], 0, GameEngine.poolSize());
                            MapCell chosen = (MapCell) GameEngine.getCandidate();
                            if (chosen != null) {
                                if (chosen.top > 0 && (candidate.kind == 1 || candidate.kind == 22)) {
                                    // A cell with a script reference is used only if setRefValue
                                    // accepts the unit's id. Otherwise the unit stays inactive.
                                    if (ScriptTrack.setRefValue(chosen.top, candidate.age)) {
                                        candidate.posX = chosen.x;
                                        candidate.posY = chosen.y;
                                        if (candidate.kind == 1) {
                                            candidate.attrs[6] = chosen.top;
                                        } else {
                                            candidate.attrs[10] = chosen.top;
                                        }
                                        candidate.reactivate();
                                        spawnCooldown = 64;
                                    }
                                } else {
                                    candidate.posX = chosen.x;
                                    candidate.posY = chosen.y;
                                    if (candidate.getTileHere() == 12) {
                                        candidate.addFlag(512);
                                        candidate.drawLayer = 70;
                                    }
                                    candidate.reactivate();
                                    spawnCooldown = 64;
                                }
                                if (candidate.isActive()) {
                                    Unit target = GameEngine.findTarget(candidate);
                                    if (target != null) {
                                        // When the target limit is reached, the unit is still
                                        // placed but carries no target, and the drop is counted.
                                        if (GameEngine.isTargetLimitReached()) {
                                            GameEngine.droppedTargets++;
                                            setCarried(candidate, -1);
                                            break;
                                        }
                                        setCarried(candidate, target.age);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 3:
                if (this.attrs[8] >= 0) {
                    transferTo(this.attrs[8], false);
                }
                currentOwner = null;
                finish();
                break;
            default:
                break;
        }
    }
  static int playerClaimValue;

  // Steps the slide-in, hold and slide-out animation
  private void updateStage()
  {
    switch (state)
    {
      case 0:  // INIT
        if (attrs[0] == 2)
        {
          attrs[6] = 0;
          attrs[7] = 0;
          bounds = GameEngine.resetArray(bounds);
          BitmapFont fontObj = altSprite.getSource();
          int glyphHandle = fontObj.getGlyphType(altSprite.getSequence(), 0);
          bounds[0] = fontObj.getFrameWidth(glyphHandle);
          bounds[1] = fontObj.getFrameHeight(glyphHandle);
        }
        else
        {
          int[] spriteRect = new int[4];
          sprite.getSource().drawGlyphs(sprite.getSequence(), 0, 0, spriteRect, 0);

          if (attrs[0] == 0)
          {
            // Mode 0 starts fully off the left edge and stops at x = 0. Any other mode leaves
            // attrs[2] and attrs[4] as they were.
            attrs[2] = -spriteRect[2];
            attrs[4] = 0;
          }
          else if (attrs[0] == 1)
          {
            // Mode 1 enters from the right edge of the 480-wide screen and stops with its right
            // side flush at 480. For example, width 100 starts at 480 and ends at 400.
            attrs[2] = 480;
            attrs[4] = 480 - spriteRect[2];
          }

          attrs[6] = attrs[2];
          attrs[7] = 240;
          bounds = GameEngine.resetArray(bounds);
          sprite.getSource().drawGlyphs(sprite.getSequence(), 0, 1, bounds, 0);
          // Frame rects 1 and 2 are stored as x, y, w, h; adding half the size turns the corner
          // into the centre. For example, (10, 20, 30, 40) becomes (25, 40).
          bounds[0] += bounds[2] >> 1;
          bounds[1] += bounds[3] >> 1;
          bounds2 = GameEngine.resetArray(bounds2);
          sprite.getSource().drawGlyphs(sprite.getSequence(), 0, 2, bounds2, 0);
          bounds2[0] += bounds2[2] >> 1;
          bounds2[1] += bounds2[3] >> 1;
        }

        setStage(1);
        break;
      case 1:  // ENTERING
        // Mode 2 grows attrs[7] by 3 per update from 0 up to 40, then goes straight to stage 4
        // with no hold or slide-out.
        if (attrs[0] == 2)
        {
          attrs[7] += 3;
          if (attrs[7] >= 40)
          {
            setStage(4);
          }
          return;
        }

        attrs[6] += attrs[1];
        // The entering check is strict and the exit check in stage 3 is not; both clamp an
        // overshoot to the end point.
        if ((attrs[6] > attrs[4]) && (attrs[0] == 0) || (attrs[6] < attrs[4]) && (attrs[0] == 1))
        {
          attrs[6] = attrs[4];
          setStage(2);
        }
        break;
      case 2:  // WAITING
        // attrs[9] holds the hold time; initTimer gives state 2 a value of 1536. The hold counts
        // down by real frame time, not by update count.
        attrs[9] -= GLLib.frameDeltaMs;
        if (attrs[9] <= 0)
        {
          setStage(3);
        }
        break;
      case 3:
        attrs[6] -= attrs[1];
        if ((attrs[6] <= attrs[2]) && (attrs[0] == 0) || (attrs[6] >= attrs[2]) && (attrs[0] == 1))
        {
          attrs[6] = attrs[2];

          setStage(4);
        }
        break;
      case 4:
        // finish() runs before the overlay reference is dropped.
        finish();
        GameEngine.activeOverlay = null;
        break;
    }
  }

  // Shifts the five trail entries down by one and appends the current position
  private void shiftTrail()
  {
    for (int i = 0; i < 4; i++)
    {
      // trailPositions holds five entries of four ints each: posX, posY, getAnim(), getFrame().
      // Entry 0 (indices 0–3) is the oldest, and indices 16–19 hold the newest.
      trailPositions[i << 2] = trailPositions[(i + 1 << 2)];
      trailPositions[((i << 2) + 1)] = trailPositions[((i + 1 << 2) + 1)];
      trailPositions[i * 4 + 2] = trailPositions[((i + 1 << 2) + 2)];
      trailPositions[((i << 2) + 3)] = trailPositions[((i + 1 << 2) + 3)];
    }

    trailPositions[16] = posX;
    trailPositions[17] = posY;
    trailPositions[18] = getAnim();
    trailPositions[19] = getFrame();
  }

  private void fillTrail()
  {
    // Makes all five trail entries equal to the current position.
    for (int i = 0; i < 5; i++)
    {
      trailPositions[i << 2] = posX;
      trailPositions[((i << 2) + 1)] = posY;
      trailPositions[i * 4 + 2] = getAnim();
      trailPositions[((i << 2) + 3)] = getFrame();
    }
  }

  private boolean isReady()
  {
    return attrs[12] <= 0;
  }

  // Sets the hold timer for the current state and returns it
  private int initTimer()
  {
    switch (state)
    {
      // States 2 and 21 share the same hold time. Any state not listed gets 0.
      case 2:
      case 21:
        attrs[9] = 1536;
        break;
      case 5:
        attrs[9] = 4352;
        break;
      case 11:
        attrs[9] = 4864;
        break;
      default:
        attrs[9] = 0;
    }

    return attrs[9];
  }

  private int findNearby()
  {
    return getAttackValue(this, attrs[3], 1);
  }

  // True when the current level's mode is 5 and no mode override is set
  private static boolean canPlaceLocked()
  {
    return GameEngine.getLevelMode(GameEngine.currentLevel) == 5 && !GameEngine.hasModeOverride();
  }

  // True when the current level's mode is 5
  private static boolean isFaceState()
  {
    return GameEngine.getLevelMode(GameEngine.currentLevel) == 5;
  }

  // Replaces the first printf-style %s in str with value
  static String replaceFirstFormat(String str, String value)
  {
    String result = "";
    int pctPos = str.indexOf('%');

    if (pctPos < 0)
    {
      result = str;
    }
    else
    {
      // Searching from pctPos finds the same '%' again. If the '%' is the last character, charAt
      // throws StringIndexOutOfBoundsException. If it is not followed by 's', the result stays "".
      int pctSPos = str.indexOf('%', pctPos);

      if (str.charAt(pctSPos + 1) == 's')
      {
        // Example: "Hi %s!" with "Bo" gives "Hi Bo!".
        result = new StringBuffer().append(result).append(str.substring(0, pctSPos)).toString();
        result = new StringBuffer().append(result).append(value).toString();
        result = new StringBuffer().append(result).append(str.substring(pctSPos + 2, str.length())).toString();
      }
    }

    return result;
  }

  // Sets the active spawner. Clears all pending units and groups, fills the
  // resource counts from the spawner's type bitmask, spawns the units in random
  // order and, when grouping is on, splits them into groups sorted by weight.
  public static void setActiveOwner(Unit owner)
  {
    // All earlier pending units and groups are dropped even when owner is null.
    pendingCount = 0;
    for (int i = 0; i < pendingUnits.length; i++)
    {
      pendingUnits[i] = null;
    }
    for (int i = 0; i < resourceCounts.length; i++)
    {
      resourceCounts[i] = 0;
    }
    if (slotGroups != null)
    {
      for (int i = 0; i < slotGroups.length; i++)
      {
        for (int j = 0; j < slotGroups[i].length; j++)
        {
          slotGroups[i][j] = null;
        }
        slotGroups[i] = null;
      }
      slotGroups = null;
    }
    currentOwner = owner;

    if (owner != null)
    {
      currentOwner.attrs[2]--;
      gridSize = lastValue;

      // messageValue counts activations, so onRepeatSpawn fires from the second call on.
      if (messageValue > 0)
      {
        GameEngine.onRepeatSpawn();
      }

      if (GameEngine.getLevelMode(GameEngine.currentLevel) != 14 && GameEngine.isEventEnabled())
      {
        GameEngine.fireEvent(53);
      }

      messageValue++;
      Unit owner2 = currentOwner;
      int maxCheck = -1;

      // Only the lowest type whose bit is set in attrs[7] starts with a count, which is attrs[3].
      for (int i = 0; i < resourceCounts.length; i++)
      {
        if (hasBit(owner2.attrs[7], 1 << i))
        {
          resourceCounts[i] = owner2.attrs[3];
          maxCheck = i;
          break;
        }
      }

      if (maxCheck != -1)
      {
        if (getPlacedTotal() < owner2.attrs[0])
        {
          // Move units one by one to the later allowed types until the total matches
          int length = resourceCounts.length;
          // Each pass moves one unit from the first type to each later allowed type in turn. If a
          // move overshoots attrs[0], it is undone and types from that one on are no longer tried.
          // The loop stops when no later type is allowed, none exists, or the total matches.
          while (true)
          {
            int next = maxCheck + 1;
            int skipped = 0;
            while (next < length)
            {
              if (!hasBit(owner2.attrs[7], 1 << next))
              {
                skipped++;
                next++;
                continue;
              }
              resourceCounts[maxCheck]--;
              resourceCounts[next]++;
              if (getPlacedTotal() > owner2.attrs[0])
              {
                resourceCounts[maxCheck]++;
                resourceCounts[next]--;
                length = next;
                break;
              }
              if (getPlacedTotal() == owner2.attrs[0])
              {
                break;
              }
              next++;
            }
            if (skipped == length - (maxCheck + 1) || maxCheck + 1 == length || getPlacedTotal() == owner2.attrs[0])
            {
              break;
            }
          }
        }
        else
        {
          // Integer division: attrs[0] = 10 with a unit value of 3 gives 3 units.
          resourceCounts[maxCheck] = owner2.attrs[0] / LevelData.activeIds[maxCheck];
        }

        for (int i = 0; i < resourceCounts.length; i++)
        {
          for (int j = 0; j < resourceCounts[i]; j++)
          {
            int ctx = owner2.attrs[12];
            Unit carryUnit = null;

            switch (i)
            {
              case 0:
                // Type 0 picks between missile variants 0 and 1 at random.
                int roll = GameEngine.randomRange(0, 1);
                carryUnit = createMissile(owner2.posX, owner2.posY, roll);
                break;
              case 1:
                carryUnit = createMissile(owner2.posX, owner2.posY, 2);
                break;
              case 2:
                carryUnit = createMissile(owner2.posX, owner2.posY, 5);
                break;
              case 3:
                carryUnit = createMissile(owner2.posX, owner2.posY, 1);
                break;
              case 4:
                carryUnit = createTrap(owner2.posX, owner2.posY, 0);
                break;
              case 5:
                carryUnit = createProjectile(owner2.posX, owner2.posY);
                break;
              case 6:
                carryUnit = createProjectile(owner2.posX, owner2.posY);
                break;
              default:
                carryUnit = null;
                break;
            }
            setCarried(carryUnit, ctx);
            carryUnit.age = nextId();
            carryUnit.addFlag(52);

            // The level passed is attrs[11] + spawnOffset, clamped to 0–9. Each kind keeps the
            // result in a different attrs slot.
            int health = getAttackValue(carryUnit, GameEngine.clamp(owner2.attrs[11] + spawnOffset, 0, 9), 0);

            if (carryUnit != null)
            {
              switch (carryUnit.kind)
              {
                case 1:
                  carryUnit.attrs[2] = health;
                  carryUnit.attrs[4] = carryUnit.attrs[2];
                  break;
                case 22:
                  carryUnit.attrs[1] = health;
                  carryUnit.attrs[2] = carryUnit.attrs[1];
                  break;
                case 41:
                  carryUnit.setTimer(health);
                  carryUnit.attrs[2] = carryUnit.attrs[1];
                  break;
              }
            }
            // Units beyond the capacity of pendingUnits are created but not queued.
            if (carryUnit != null && pendingCount < pendingUnits.length)
            {
              pendingUnits[pendingCount] = carryUnit;
              pendingCount++;
            }
          }
        }

        for (int i = 0; i < pendingCount; i++)
        {
          // Swaps each slot with a random one so the queue order is random.
          int n = GameEngine.randomRange(0, pendingCount - 1);
          Unit temp = pendingUnits[i];
          pendingUnits[i] = pendingUnits[n];
          pendingUnits[n] = temp;
        }

        if (owner2.hasGroupRank())
        {
          // attrs[14] is the index of the group in use; it starts at the first, lightest group.
          owner2.attrs[14] = 0;

          int slotCount = owner2.attrs[15];
          // slotSize is at least 1, so fewer alive units than groups leave the later groups
          // empty. For example, 9 units in 3 groups start at indices 0, 3 and 6.
          int slotSize = Math.max(1, countAlive() / slotCount);
          // Per group: start index, size, summed weight
          int[][] slotInfo = new int[slotCount][3];
          int currentSlot = 0;
          int slotCounter = 0;

          for (int i = 0; i < pendingCount; i++)
          {
            Unit unit = pendingUnits[i];
            slotCounter++;
            if (i % slotSize == 0 && i / slotSize < slotCount)
            {
              if (currentSlot < slotCount - 1 && i > 0)
              {
                currentSlot++;
                slotCounter = 0;
              }
              slotInfo[currentSlot][0] = i;
              if (currentSlot < slotCount - 1)
              {
                slotInfo[currentSlot][1] = slotSize;
              }
              else
              {
                // The last group's size adds the remainder countAlive() % slotCount.
                slotInfo[currentSlot][1] = countAlive() % slotCount + slotSize;
              }
            }
            int slotData = slotInfo[currentSlot][2];
            int priority = 0;

            // Group weight sums these per-unit priorities. Kinds other than 1, 22 and 41 add 0.
            switch (unit.kind)
            {
              case 1:
                if (unit.hasRole0() || unit.hasRole1())
                {
                  priority = 1;
                }
                else if (unit.isMoving2())
                {
                  priority = 3;
                }
                else if (unit.hasRole5())
                {
                  priority = 4;
                }
                else
                {
                  priority = 5;
                }
                break;
              case 22:
                priority = 6;
                break;
              case 41:
                priority = 15;
                break;
            }
            slotInfo[currentSlot][2] = slotData + priority;
          }

          // Sorts the groups by summed weight, ascending, so slotGroups[0] is the lightest.
          for (int i = 0; i < slotInfo.length - 1; i++)
          {
            for (int k = i + 1; k < slotInfo.length; k++)
            {
              if (slotInfo[i][2] > slotInfo[k][2])
              {
                int t0 = slotInfo[i][0];
                int t1 = slotInfo[i][1];
                int t2 = slotInfo[i][2];
                slotInfo[i][0] = slotInfo[k][0];
                slotInfo[i][1] = slotInfo[k][1];
                slotInfo[i][2] = slotInfo[k][2];
                slotInfo[k][0] = t0;
                slotInfo[k][1] = t1;
                slotInfo[k][2] = t2;
              }
            }
          }

          slotGroups = new Unit[slotCount][];

          for (int i = 0; i < slotInfo.length; i++)
          {
            int startIdx = slotInfo[i][0];
            slotGroups[i] = new Unit[slotInfo[i][1]];
            for (int j = 0; j < slotInfo[i][1]; j++)
            {
              slotGroups[i][j] = pendingUnits[startIdx++];
            }
          }
        }
      }
    }
  }

  private static void removeFromGroups(Unit skipRule)
  {
    if (skipRule == null || currentOwner == null)
    {
      return;
    }
    // Only the first match is cleared and pendingCount is not lowered, so a null gap stays in the
    // queue.
    for (int i = 0; i < pendingCount; i++)
    {
      if (pendingUnits[i] == skipRule)
      {
        pendingUnits[i] = null;
        break;
      }
    }
    // Only the group at attrs[14] is searched, and slotGroups must be non-null when the owner has
    // a group rank.
    if (currentOwner.hasGroupRank())
    {
      int groupIndex = currentOwner.attrs[14];
      for (int i = 0; i < slotGroups[groupIndex].length; i++)
      {
        if (slotGroups[groupIndex][i] == skipRule)
        {
          slotGroups[groupIndex][i] = null;
          break;
        }
      }
    }
  }

  // Rolls 0–99 against the drop chance in attrs[10]; on success picks a type
  // from the allowed set and spawns it at the given unit's position.
  private void spawnBonus(Unit dst)
  {
    if (GameEngine.randomRange(0, 100) < attrs[10])
    {
      GameEngine.initPool(countAllSpawns());
      // Each allowed type is added countSpawnType(i) times, so a type with a higher count is
      // picked more often.
      for (int i = 0; i < 10; i++)
      {
        if (hasBit(attrs[9], 1 << i) && checkCondition(i))
        {
          int count = countSpawnType(i);
          for (int j = 0; j < count; j++)
          {
            GameEngine.addToPool(new Integer(i));
          }
        }
      }
      if (GameEngine.poolSize() > 0)
      {
        int type = pickSpawnType(((Integer) GameEngine.pickFromPool()).intValue());
        Unit theNPC = spawnAt(dst.posX, dst.posY, type);
        // Flag 512 carries over from dst to the spawned unit, together with a cooldown of 70.
        if (theNPC != null && dst.hasFlag(512))
        {
          theNPC.addFlag(512);
          theNPC.cooldown3 = 70;
        }
      }
    }
  }

  private void snapToAnchor(Unit dst)
  {
    if (dst != null)
    {
      setFacingAngle(dst.posX, dst.posY);
    }
  }

  // Moves toward (dst, dstY), sliding around blocked tiles; arrives once within stopDist
  private boolean moveTowards(int dst, int dstY, int speed, int stopDist)
  {
    if (posX == dst && posY == dstY)
    {
      return true;
    }

    int dx = dst - posX;
    int dy = dstY - posY;
    int angle = GLLib.atan2(dx, dy);
    int cos = GLLib.cos(angle);
    int sin = GLLib.sin(angle);

    // The shift by 8 drops eight fractional bits of the cos/sin × speed product.
    velX = cos * speed >> 8;
    velY = sin * speed >> 8;

    if ((target != null) && (target.kind == 104) && (target.attrs[2] == 11))
    {
      // On a kind-104 target with attrs[2] == 11, vertical drift is added. Moving kind-1 units
      // whose attrs[7] is 0, 1 or 7 are never pushed downward by it.
      velY += GLLib.intToFixed(target.attrs[7]);
      if ((kind == 1) && (isMoving2()) && ((attrs[7] == 0) || (attrs[7] == 1) || (attrs[7] == 7)))
      {
        if (velY > 0)
        {
          velY = 0;
        }
      }
    }
    if (GameEngine.distance(dx, dy) <= stopDist)
    {
      velX = 0;
      velY = 0;
      return true;
    }
    // Throughout this method a step is taken when isBlocked returns true.
    if (canStandAt(posX + velX, posY + velY))
    {
      posX += velX;
      posY += velY;
      // A successful direct step ends any detour remembered in lastPosition.
      lastPosition = null;
      velX = 0;
      velY = 0;
      return true;
    }
    // This runs while both axes are still more than one step from the goal and no detour along the
    // blocked axis is active. Layers 0/1 mean a vertical detour of +/− speed, and 2/3 a horizontal
    // one.
    if ((velY != 0) && (speed <= GLLib.abs(posY - dstY)) && ((lastPosition == null) || ((lastPosition.layer != 0) && (lastPosition.layer != 1))))
    {
      if ((velX != 0) && (speed <= GLLib.abs(posX - dst)) && ((lastPosition == null) || ((lastPosition.layer != 2) && (lastPosition.layer != 3))))
      {
        // Try each axis alone, then the two mirrored diagonals
        if (canStandAt(posX + velX * speed / GLLib.abs(velX), posY))
        {
          posX += velX * speed / GLLib.abs(velX);
          velX = 0;
          velY = 0;
          return true;
        }
        if (canStandAt(posX, posY + velY * speed / GLLib.abs(velY)))
        {
          posY += velY * speed / GLLib.abs(velY);
          velX = 0;
          velY = 0;
          return true;
        }
        if (canStandAt(posX + velX, posY - velY))
        {
          posX += velX;
          posY -= velY;
          velX = 0;
          velY = 0;
          return true;
        }
        if (canStandAt(posX - velX, posY + velY))
        {
          posX -= velX;
          posY += velY;
          velX = 0;
          velY = 0;
          return true;
        }
        velX = 0;
        velY = 0;
        return false;
      }
      if (canStandAt(posX, posY + velY * speed / GLLib.abs(velY)))
      {
        posY += velY * speed / GLLib.abs(velY);
        lastPosition = null;
        return true;
      }
      // Each side scans at most 20 steps. A side stops early where the unit's own row is no longer
      // passable. If neither side finds an opening, the method returns false without moving.
      if (lastPosition == null)
      {
        // Search left, then right, for a column where the vertical step is free
        int dir;
        boolean found1;
        boolean found2;
        int tempX = posX;
        int count = 0;
        while (true)
        {
          count++;
          tempX -= speed;
          if (!canStandAt(tempX, posY))
          {
            dir = 1;
            found1 = true;
            found2 = false;
            break;
          }
          if (canStandAt(tempX, posY + velY * speed / GLLib.abs(velY)))
          {
            dir = -1;
            found1 = false;
            found2 = true;
            break;
          }
          if (count >= 20)
          {
            dir = 1;
            found1 = true;
            found2 = false;
            break;
          }
        }
        tempX = posX;
        count = 0;
        while (found1)
        {
          count++;
          tempX += speed;
          if (!canStandAt(tempX, posY))
          {
            found1 = false;
            break;
          }
          if (canStandAt(tempX, posY + velY * speed / GLLib.abs(velY)))
          {
            dir = 1;
            found1 = true;
            break;
          }
          if (count >= 20)
          {
            found1 = false;
            break;
          }
        }

        if ((found2) || (found1))
        {
          lastPosition = new MapCell();
          if (dir == 1)
          {
            lastPosition.layer = 2;
          }
          else if (dir == -1)
          {
            lastPosition.layer = 3;
          }
          // The chosen detour is stored in lastPosition, and later calls keep stepping that way
          // until a direct step succeeds.
          posX += dir * speed;
          velX = 0;
          velY = 0;
          return true;
        }
        velX = 0;
        velY = 0;
        return false;
      }
      // While a detour is active, each call takes one detour step and returns true.
      if (lastPosition.layer == 2)
      {
        posX += speed;
        velX = 0;
        velY = 0;
        return true;
      }
      if (lastPosition.layer == 3)
      {
        posX -= speed;
        velX = 0;
        velY = 0;
        return true;
      }
      lastPosition = null;
      return true;
    }

    if (canStandAt(posX + velX * speed / GLLib.abs(velX), posY))
    {
      posX += velX * speed / GLLib.abs(velX);
      lastPosition = null;
      return true;
    }
    // This mirrors the vertical search: up first, then down, with at most 20 steps each way.
    if (lastPosition == null)
    {
      // Search up, then down, for a row where the horizontal step is free
      int dir;
      boolean found1;
      boolean found2;
      int tempY = posY;
      int count = 0;
      while (true)
      {
        count++;
        tempY -= speed;
        if (!canStandAt(posX, tempY))
        {
          dir = 1;
          found1 = true;
          found2 = false;
          break;
        }
        if (canStandAt(posX + velX * speed / GLLib.abs(velX), tempY))
        {
          dir = -1;
          found1 = false;
          found2 = true;
          break;
        }
        if (count >= 20)
        {
          dir = 1;
          found1 = true;
          found2 = false;
          break;
        }
      }
      tempY = posY;
      count = 0;
      while (found1)
      {
        count++;
        tempY += speed;
        if (!canStandAt(posX, tempY))
        {
          found1 = false;
          break;
        }
        if (canStandAt(posX + velX * speed / GLLib.abs(velX), tempY))
        {
          dir = 1;
          found1 = true;
          break;
        }
        if (count >= 20)
        {
          found1 = false;
          break;
        }
      }

      if ((found2) || (found1))
      {
        lastPosition = new MapCell();
        if (dir == 1)
        {
          lastPosition.layer = 0;
        }
        else if (dir == -1)
        {
          lastPosition.layer = 1;
        }
        posY += dir * speed;
        velX = 0;
        velY = 0;
        return true;
      }
      velX = 0;
      velY = 0;
      return false;
    }
    if (lastPosition.layer == 0)
    {
      posY += speed;
      velX = 0;
      velY = 0;
      return true;
    }
    if (lastPosition.layer == 1)
    {
      posY -= speed;
      velX = 0;
      velY = 0;
      return true;
    }
    lastPosition = null;
    return true;
  }

  private void placeAt(int dst, int dstY, int speed)
  {
    attackNearby(dst, dstY, speed, true);
  }

  // Checks bit 0 of flags
  private boolean hasFlagBit()
  {
    return (flags & 1) != 0;
  }

  private void claimNearby()
  {
    for (int i = 0; i < GameEngine.unitCount; i++)
    {
      Unit dst = GameEngine.units[i];

      // Alive kind-1 units, kind-15 units and harvesting or special kind-7 units inside bounds are
      // linked here. Any other unit still pointing here is unlinked, including dead kind-1 units
      // inside bounds.
      if ((dst.kind == 1) && (!isDead(dst)) && (canInteract(this, dst)) && (GameEngine.pointInRect(dst.posX, dst.posY, bounds)))
      {
        dst.target = this;
      }
      else if ((dst.kind == 15) && (canInteract(this, dst)) && (GameEngine.pointInRect(dst.posX, dst.posY, bounds)))
      {
        dst.target = this;
      }
      else if ((dst.kind == 7) && (canInteract(this, dst)) && ((dst.isHarvesting()) || (dst.isSpecialType())) && (GameEngine.pointInRect(dst.posX, dst.posY, bounds)))
      {
        dst.target = this;
      }
      else if (dst.target == this)
      {
        dst.target = null;
      }
    }
  }

  private void claimTargets()
  {
    if ((canInteract(this, GameEngine.player)) && (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)))
    {
      playerClaimValue = attrs[3];
    }
    if ((canInteract(this, GameEngine.companion)) && (GameEngine.pointInRect(GameEngine.companion.posX, GameEngine.companion.posY, bounds)))
    {
      coinCount = attrs[3];
      // Only the companion triggers the transfer of attrs[16].
      transferTo(attrs[16], false);
    }
  }

  private void updateHover()
  {
    // While the player is in state 74 or 24, the hover link is left unchanged.
    if (GameEngine.player.state == 74)
    {
      return;
    }
    else if (GameEngine.player.state == 24)
    {
      return;
    }
    if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds))
    {
      if (!GameEngine.player.isLocked())
      {
        GameEngine.player.setState(15);
      }
      GameEngine.player.target = this;
    }
    else if (GameEngine.player.target == this)
    {
      // Leaving the rect resets the player to state 2 and sets stateDirty, even if the state is
      // locked.
      GameEngine.player.setState(2);
      GameEngine.player.target = null;
      GameEngine.stateDirty = 1;
    }
  }

  private void releaseIfDone()
  {
    switch (state)
    {
      case 0:  // INIT
      case 1:
        // A null sprite never finishes, so the unit stays in state 0 or 1.
        if ((sprite == null) || (!sprite.isFinished()))
        {
          return;
        }
        finish();
        // effectCount is lowered only when finish() leaves the state at 0.
        if (state == 0)
        {
          GameEngine.effectCount--;
        }
        break;
    }
  }

  private int getMode2()
  {
    return attrs[0];
  }

  private boolean moveWithin(int dst, int dstY, int speed)
  {
    // Arrives once within 7168 of the goal.
    return moveTowards(dst, dstY, speed, 7168);
  }

  // Moves unit directly toward (dst,dstY) at given speed without obstacle avoidance
  private boolean moveDirect(int dst, int dstY, int speed)
  {
    if (posX == dst && posY == dstY)
    {
      return true;
    }

    int angle = GLLib.atan2(dst - posX, dstY - posY);
    int cos = GLLib.cos(angle);
    int sin = GLLib.sin(angle);
    velX = cos * speed >> 8;
    velY = sin * speed >> 8;
    // The target is snapped to when the remaining distance on the dominant axis is at most one
    // step. The method returns true only on arrival, and velocities are cleared after every call.
    if (GLLib.abs(velX) > GLLib.abs(velY) && GLLib.abs(posX - dst) <= GLLib.abs(velX) || GLLib.abs(velX) <= GLLib.abs(velY) && GLLib.abs(posY - dstY) <= GLLib.abs(velY))
    {
      posX = dst;
      posY = dstY;
      velX = 0;
      velY = 0;
      return true;
    }
    posX += velX;
    posY += velY;
    velX = 0;
    velY = 0;

    return false;
  }
// Game unit: target marker and status drawing, tile and path checks, movement and chase steps,
// line of sight and combat state changes.

    private static boolean isUnitColor;
    private static int rectCount;
    private static int statusTimer;
    private static int[] colorRgba = new int[4];
    private static int statusValue;
    int chainLevel;
    
    private void drawTarget(final Graphics graphics) {
        if (!this.isSelectable()) {
            return;
        }
        if (GameEngine.sprites[15] == null || this.sprite == null) {
            return;
        }
        int fn = -1;
        // Kinds not listed draw no marker. Kind 4 draws frame 0 only when its typeTable entry is
        // 23 or 0, so attrs[0] must index typeTable.
        switch (this.kind) {
            case 41: {
                fn = 2;
                break;
            }
            case 12: {
                fn = 0;
                break;
            }
            case 1: {
                fn = 0;
                break;
            }
            case 0: {
                fn = 0;
                break;
            }
            case 14: {
                fn = 0;
                break;
            }
            case 22: {
                fn = 0;
                break;
            }
            case 4: {
                final int n3 = GameEngine.typeTable[this.attrs[0]];
                if (n3 == 23 || n3 == 0) {
                    fn = 0;
                    break;
                }
                break;
            }
        }
        if (fn >= 0) {
            GameEngine.sprites[15].drawItemAt(graphics, fn, 0, this.screenX, this.screenY, this.sprite.drawFlags);
            drawQuad(GameEngine.sprites[15], Unit.colorRgba, fn, 0, this.posX, this.posY, this.sprite.drawFlags);
            isUnitColor = true;
        }
    }
    
    /**
     * Like checkPathStep, but only type-2 tiles block in mode 1. It returns true only when the
     * unit was moved onto the tile. A unit with attrs[0] == 7 is never moved and gets false.
     */
    private boolean handleTile(final int n, final int n2, final int n3) {
        boolean b = false;
        switch (n) {
            case 0: {
                b = false;
                if (GameEngine.getTileType(n2, n3) == 2) {
                    b = true;
                }
                if ((this.kind == 2 && !this.hasFlag(512)) & GameEngine.getTileType(n2, n3) == 12) {
                    b = true;
                    break;
                }
                break;
            }
            case 1: {
                if (GameEngine.getTileType(n2, n3) == 2 || (isAirborneKind(GameEngine.getTileType(n2, n3)) && this.altitude < 7680)) {
                    if (this.attrs[0] != 7) {
                        this.attrs[15] = GameEngine.getTileType(n2, n3);
                        this.state = 2;
                        if (this.attrs[3] == 0) {
                            this.posY = (n3 * 28 + GLLib.randomRange(0, 28) << 8);
                            this.posY += this.attrs[14];
                        }
                        else if (this.attrs[4] == 0) {
                            this.posX = (n2 * 28 + GLLib.randomRange(0, 28) << 8);
                        }
                        else if (this.attrs[3] != 0 && this.attrs[4] != 0) {
                            final int trunc = n2 * 28 + GLLib.randomRange(0, 28);
                            this.posX = (trunc << 8);
                            this.posY = (this.attrs[6] + ((trunc - (this.attrs[5] >> 8)) * this.attrs[4] / this.attrs[3] << 8));
                        }
                        b = true;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        return b;
    }
    
    public static void drawStatus(final Graphics graphics) {
        if (GameEngine.isDemoMode() || GameEngine.isLoading()) {
            return;
        }
        if (Unit.currentOwner == null) {
            return;
        }
        if ("" != "") {
            GameEngine.drawString(graphics, "", GameEngine.fonts[5], 478, 70, 24, true, 0);
        }
        // Counts down on every call, even when nothing is drawn. A timer of 3 draws the text on
        // three calls, then stops.
        if (--Unit.statusTimer < 0) {
            return;
        }
        String g;
        // An owner in state 1 shows no text.
        if (Unit.currentOwner.state != 1) {
            g = replaceFirstFormat("\\0" + GameEngine.getStringByIndex(884), "" + Unit.statusValue);
        }
        else {
            g = "";
        }
        if (g != "") {
            GameEngine.drawString(graphics, g, GameEngine.fonts[4], 240, 106, 3, true, 1);
        }
    }
    
    private int[] computePath(final boolean b) {
        int n = this.sprite.getSource().getGlyphType(this.getAnim(), 0);
        if (b) {
            n = this.sprite.getCurrentTile();
        }
        if (this.getTileMap().hasMarkers(n, -1)) {
            int posY = 0;
            if (b) {
                posY = this.getFrame();
            }
            // lookupTable is one static array for all units, so each call replaces the array
            // returned by the previous one.
            Unit.lookupTable = this.getTileMap().getItemPixels(this.getAnim(), posY, null, 1, -1);
            if (this.hasFlag(1)) {
                // Negates the first value of every four-int group to mirror the table for units
                // carrying flag 1.
                for (int i = 0; i < Unit.lookupTable.length; i += 4) {
                    Unit.lookupTable[i] = -Unit.lookupTable[i];
                }
            }
        }
        else {
            Unit.lookupTable = null;
        }
        return Unit.lookupTable;
    }
    
    private void tryStep(final int n, final int n2, final int n3) {
        if (this.attachCompanion(n, n2, n3)) {
            this.updateLinked();
        }
    }
    
    private void setHidden(final boolean b) {
        final BitmapFont source = this.sprite.getSource();
        if (b) {
            source.flags |= 0x4000;
        }
        else {
            source.flags &= ~0x4000;
        }
    }
    
    private static void drawRects(final Graphics graphics) {
        if (Unit.rectCount > 0) {
            if (GameEngine.debugMode) {
                GLLib.setColor(16711935);
                for (int i = 0; i < Unit.rectCount; ++i) {
                    GLLib.drawRect(GLLib.screenGraphics, GLLib.fixedToInt(Unit.costTable[i][0] - GameEngine.camera[0]), GLLib.fixedToInt(Unit.costTable[i][1] - GameEngine.camera[1]), GLLib.fixedToInt(Unit.costTable[i][2] - Unit.costTable[i][0]), GLLib.fixedToInt(Unit.costTable[i][3] - Unit.costTable[i][1]));
                }
            }
            final int s = TileMapManager.getLayer2Columns(2);
            final int n = TileMapManager.getLayer2Rows(2);
            // Redraws layer-2 tiles flagged 0x80 under each rectangle. Layer 1 is added when game
            // flag 128 is set. Corners go fixed point → pixels → tiles: 14336 → 56 → tile 2.
            for (int j = 0; j < Unit.rectCount; ++j) {
                final int n2 = Unit.costTable[j][0] >> 8;
                final int n3 = Unit.costTable[j][1] >> 8;
                final int n4 = Unit.costTable[j][2] >> 8;
                final int n5 = Unit.costTable[j][3] >> 8;
                final int n6 = n2 / 28;
                final int n7 = n3 / 28;
                final int n8 = n4 / 28;
                final int n9 = n5 / 28;
                // Clamping keeps indices inside the layer, so a rectangle partly off the map still
                // redraws its edge tiles. Both bounds are inclusive.
                int aj = GameEngine.clamp(n6, 0, s - 1);
                final int aj2 = GameEngine.clamp(n8, 0, s - 1);
                int n10 = GameEngine.clamp(n7, 0, n - 1);
                int n11 = GameEngine.clamp(n9, 0, n - 1);
                while (n10 <= n11) {
                    for (int k = aj; k <= aj2; ++k) {
                        final int n12 = k * 28 - TileMapManager.getScrollX(0);
                        final int n13 = n10 * 28 - TileMapManager.getScrollY(0);
                        if ((GameEngine.getTileFlags(k, n10) & 0x80) != 0x0) {
                            TileMapManager.drawPixelsOrTile(graphics, 2, k, n10, n12, n13);
                            if (GameEngine.isFlagSet(128)) {
                                TileMapManager.drawPixelsOrTile(graphics, 1, k, n10, n12, n13);
                            }
                        }
                    }
                    ++n10;
                }
            }
        }
    }
    
    private void updateChase(final boolean b) {
        // The push vector is 768 scaled by cos/sin of the angle between the two positions. The
        // player takes it unless in state 5.
        if (overlaps(this, GameEngine.player)) {
            this.updateRect(0);
            if (b && !!GameEngine.player.isInputAllowed() && GameEngine.player.cooldown <= 0 && !GameEngine.isEmptyRect(this.bounds2) && GameEngine.rectsOverlap(GameEngine.player.hitBox, this.bounds2)) {
                final int b2 = GLLib.atan2(this.posX - GameEngine.player.posX, this.posY - GameEngine.player.posY);
                this.velX = GLLib.fixedToInt(GLLib.cos(b2) * 768);
                this.velY = GLLib.fixedToInt(GLLib.sin(b2) * 768);
                if (GameEngine.player.state != 5) {
                    GameEngine.player.velX = this.velX;
                    GameEngine.player.velY = this.velY;
                }
                GameEngine.player.finishTarget = this;
                GameEngine.player.target = this;
            }
            else if (GameEngine.player.finishTarget == this) {
                GameEngine.player.finishTarget = null;
                GameEngine.player.target = null;
                GameEngine.player.clearMotion();
            }
        }
        for (int i = 0; i < GameEngine.unitCount; ++i) {
            final Unit unit = GameEngine.units[i];
            // Ineligible units drop this unit as their target, so a stale chase target does not
            // survive.
            if (unit.kind != 1 || this.isDead(unit) || unit.hasRole4() || unit.isFrozen()) {
                if (unit.target == this) {
                    unit.target = null;
                }
            }
            else {
                this.updateRect(0);
                if (overlaps(this, unit)) {
                    unit.updateRect(1);
                    if (!b || GameEngine.isEmptyRect(this.bounds2) || !GameEngine.rectsOverlap(unit.hitBox, this.bounds2)) {
                        continue;
                    }
                    final int b3 = GLLib.atan2(this.posX - unit.posX, this.posY - unit.posY);
                    this.velX = GLLib.fixedToInt(GLLib.cos(b3) * 768);
                    this.velY = GLLib.fixedToInt(GLLib.sin(b3) * 768);
                    unit.velX = this.velX;
                    unit.velY = this.velY;
                    unit.target = this;
                    if (unit.kind != 1 || unit.state == 61) {
                        continue;
                    }
                    // Switching to 61 happens once. Later frames only refresh the velocity and
                    // target.
                    unit.setSpeed(61);
                }
            }
        }
    }
    
    private void performAction(final boolean b) {
        if (b) {
            // Only the 0x600 bits of this unit's flags pass to the spawned effect.
            GameEngine.spawn(this.rectSizeAt(3), this.rectCountAt(3), 46, 2).addFlag(this.flags & 0x600);
            GameEngine.playHitEffect();
            GameEngine.shakeScreen(3, 3, 16);
            if (this.getAnim() == 4 && this.transferTo(this.attrs[4], false)) {
                // Cleared after a successful transfer, so the same attrs[4] is not transferred
                // twice.
                this.attrs[4] = -1;
            }
        }
        else {
            this.setActionMode(this.posX, this.posY, -1, true, true, false, 2);
            if (this.transferTo(this.attrs[4], false)) {
                this.attrs[4] = -1;
            }
        }
        // Runs on both branches.
        this.finish();
    }
    
    /**
     * Mode 0 returns the next path state, or -1 when the tile blocks. Modes 1 and others always
     * return -1, and mode 1 may first drop the unit onto the tile it hit.
     */
    private int checkPathStep(final int n, final int n2, final int n3, int n4) {
        switch (n) {
            case 0: {
                if (GameEngine.getTileType(n2, n3) == 2) {
                    n4 = -1;
                    break;
                }
                if (n4 == 0 && GameEngine.getTileType(n2, n3) != 12) {
                    n4 = -1;
                    break;
                }
                if (n4 == 1 && GameEngine.getTileType(n2, n3) == 12) {
                    n4 = 0;
                    break;
                }
                if (n4 == 2 && GameEngine.getTileType(n2, n3) == 12) {
                    n4 = -1;
                    break;
                }
                break;
            }
            case 1: {
                final boolean blocked = GameEngine.getTileType(n2, n3) == 2 || (!this.hasFlag(512) && GameEngine.getTileType(n2, n3) == 12);
                // posZ is fixed point, so 7680 is 30 pixels. Units at or above that height pass
                // over airborne-kind tiles.
                if (blocked || (isAirborneKind(GameEngine.getTileType(n2, n3)) && this.altitude < 7680)) {
                    if (this.attrs[0] != 7) {
                        this.attrs[15] = GameEngine.getTileType(n2, n3);
                        this.state = 2;
                        if (this.attrs[3] == 0) {
                            // Picks a random pixel in the tile's 28-pixel band and shifts it into
                            // fixed point. Row 3 with offset 5 gives (84 + 5) << 8 = 22784.
                            this.posY = (n3 * 28 + GLLib.randomRange(0, 28) << 8);
                            this.posY += this.attrs[14];
                        }
                        else if (this.attrs[4] == 0) {
                            this.posX = (n2 * 28 + GLLib.randomRange(0, 28) << 8);
                        }
                        else if (this.attrs[3] != 0 && this.attrs[4] != 0) {
                            final int trunc = n2 * 28 + GLLib.randomRange(0, 28);
                            this.posX = (trunc << 8);
                            // Keeps the unit on the line through (attrs[5], attrs[6]) with slope
                            // attrs[4]/attrs[3]. attrs[3] is nonzero here. The division truncates
                            // before the shift: x 100, origin 80, slope 1/2 adds 10 << 8 = 2560.
                            this.posY = (this.attrs[6] + ((trunc - (this.attrs[5] >> 8)) * this.attrs[4] / this.attrs[3] << 8));
                        }
                    }
                }
                n4 = -1;
                break;
            }
            default: {
                n4 = -1;
                break;
            }
        }
        return n4;
    }
    
    private void moveTo(final int n, final int n2, final int n3, final int n4) {
        this.setAnim(this.adjustByTerrain(n, 0, n3), n2);
    }
    
    /**
     * With mode 0, attrs[2] values 5..7 mirror to n + 8 - attrs[2] with highlighting on. For
     * example, 6 gives n + 2. Mode 1 folds onto three frames: 3..5 → n+2, 2 → n+1, 6 → n+1
     * highlighted. Other modes keep n.
     */
    private void setDirection(final int n, final int n2, final int n3) {
        int n4 = n;
        final int n5 = this.attrs[2];
        if (n3 == 0) {
            if (n5 >= 5) {
                this.setFlipped(true);
                n4 = n + 8 - n5;
            }
            else {
                this.setFlipped(false);
                n4 = n + n5;
            }
        }
        else if (n3 == 1) {
            if (n5 >= 3 && n5 <= 5) {
                n4 = n + 2;
                this.setFlipped(false);
            }
            else if (n5 == 2) {
                n4 = n + 1;
                this.setFlipped(false);
            }
            else if (n5 == 6) {
                n4 = n + 1;
                this.setFlipped(true);
            }
            else {
                this.setFlipped(false);
            }
        }
        else if (n5 >= 5) {
            this.setFlipped(true);
        }
        else {
            this.setFlipped(false);
        }
        this.setAnim(n4, n2);
    }
    
    final void setAnim(final int n, final int n2) {
        if (this.sprite != null) {
            // restart the sequence when the current animation is requested again with a loop count
            if (this.lastState == -1 && n2 != -1 && n == this.getAnim()) {
                this.sprite.setSequence(-1, 1);
            }
            this.sprite.setSequence(n, n2);
            // Records the loop count. The restart above can happen again only after a call with
            // loop count -1.
            this.lastState = n2;
        }
    }
    
    public final int angleTo(final Unit unit, final int n, final int n2) {
        this.updateRect(2);
        unit.updateRect(0);
        // Falls back to raw positions when either box is empty. Kind 22 always uses positions, and
        // kind 12 aims from its box 2 instead of targetPos.
        final boolean g = GameEngine.isEmptyRect(this.targetPos);
        final boolean g2 = GameEngine.isEmptyRect(unit.bounds2);
        int n3;
        int n4;
        int n5;
        int n6;
        if (!g && !g2) {
            if (this.kind == 12) {
                n3 = this.rectSizeAt(2);
                n4 = this.rectCountAt(2);
            }
            else {
                n3 = this.targetPos[0];
                n4 = this.targetPos[1];
            }
            n5 = unit.rectSizeAt(0);
            n6 = unit.rectCountAt(0);
            if (this.kind == 22) {
                n3 = this.posX;
                n4 = this.posY;
                n5 = unit.posX;
                n6 = unit.posY;
            }
        }
        else {
            n3 = this.posX;
            n4 = this.posY;
            n5 = unit.posX;
            n6 = unit.posY;
        }
        return GLLib.atan2(n5 - n3, n6 - n4);
    }
    
    final void attack(final Unit unit, final int n, final int n2, final int n3, final int n4, final int n5) {
        this.dispatchAction(unit, n, n2, n3, n4, n5, 0, -1, true);
    }
    
    // Walks the tile line between both units; returns true as soon as a tile blocks it.
    public final boolean hasLineOfSight(final Unit unit, final Unit unit2, final int n) {
        final int n2 = unit.posX >> 8;
        final int n3 = unit.posY >> 8;
        final int n4 = unit2.posX >> 8;
        final int n5 = unit2.posY >> 8;
        int n6 = n2 / 28;
        final int n7 = n4 / 28;
        int n8 = n3 / 28;
        final int n9 = n5 / 28;
        final boolean hasFlag = unit.hasFlag(512);
        final boolean hasFlag2 = unit2.hasFlag(512);
        // Path state for checkPathStep mode 0. With 4, only type-2 tiles block. With 2, type-12
        // tiles also block. With 1, the line may enter type-12 tiles but must then stay on them
        // until the end.
        int n10;
        if (hasFlag) {
            n10 = 4;
        }
        else if (hasFlag2) {
            n10 = 1;
        }
        else {
            n10 = 2;
        }
        int n11 = n7 - n6;
        int n12 = n9 - n8;
        int n13 = 1;
        if (n11 < 0) {
            n11 = -n11;
            n13 = -1;
        }
        int n14 = 1;
        if (n12 < 0) {
            n12 = -n12;
            n14 = -1;
        }
        if (n11 > n12) {
            int n15 = n11 >> 1;
            while (true) {
                if (n6 == n7) {
                    break;
                }
                final int checkPathStep = this.checkPathStep(0, n6, n8, n10);
                if (checkPathStep < 0) {
                    return true;
                }
                n10 = checkPathStep;
                n6 += n13;
                n15 += n12;
                if (n15 <= n11) {
                    continue;
                }
                n8 += n14;
                n15 -= n11;
            }
        }
        else {
            int n16 = n12 >> 1;
            while (true) {
                if (n8 == n9) {
                    break;
                }
                final int checkPathStep2 = this.checkPathStep(0, n6, n8, n10);
                if (checkPathStep2 < 0) {
                    return true;
                }
                n10 = checkPathStep2;
                n8 += n14;
                n16 += n11;
                if (n16 <= n12) {
                    continue;
                }
                n6 += n13;
                n16 -= n12;
            }
        }
        return false;
    }
    
    final void addFlag(final int n) {
        this.flags |= n;
    }
    
    final void removeFlag(final int n) {
        this.flags &= ~n;
    }
    
    final boolean hasFlag(final int n) {
        return (this.flags & n) != 0x0;
    }
    
    final int getAttr(final int n) {
        return this.attrs[n];
    }
    
    public final Unit spawnProjectile(final int n, final int n2, final int n3) {
        final Unit unit = GameEngine.spawn(this.posX, this.posY, 46, 7);
        unit.addFlag(2052);
        // Each spawned projectile is one chain level deeper than its spawner.
        unit.chainLevel = this.chainLevel + 1;
        final int startX = this.targetPos[0];
        final int startY = this.targetPos[1];
        // Midpoint of the x values: (2560 + 5120) >> 1 = 3840.
        final int midX = startX + n2 >> 1;
        // the arc peaks above the higher of the two end points
        final int topY = startY <= n3 ? startY : n3;
        unit.attrs[2] = 0;
        unit.attrs[4] = startX;
        unit.attrs[5] = startY;
        unit.attrs[6] = midX;
        // 17900 in fixed point is about 70 pixels above the higher end point.
        unit.attrs[7] = topY - 17900;
        unit.attrs[8] = n2;
        unit.attrs[9] = n3;
        return unit;
    }
    
    final void setAttr(final int n, final int n2) {
        this.attrs[n] = n2;
    }
    
    /**
     * Unlike setAnim, always restarts the sequence first.
     */
    final void forceState(final int n, final int n2) {
        if (this.sprite != null) {
            this.sprite.setSequence(-1, 1);
            this.sprite.setSequence(n, n2);
            this.lastState = n2;
        }
    }
    
    public final void queueMove(final int n, final int n2, final int n3) {
        this.updateState(n, n2, true);
    }
    
    public final void queueAttack(final int n, final int n2, final int n3) {
        this.updateAction(n, n2, true);
    }
    
    /**
     * Mode 0 accepts the range n..n+4 and mode 1 accepts n..n+2. Any other mode needs an exact
     * match.
     */
    public final boolean isKindOf(final int n, final int n2) {
        if (n2 == 0) {
            return this.getAnim() >= n && this.getAnim() <= n + 4;
        }
        if (n2 != 1) {
            return this.getAnim() == n;
        }
        return this.getAnim() >= n && this.getAnim() <= n + 2;
    }
    
    /**
     * Returns 1 when there is no cell or the chain ends, 3 when the move fails, 2 while the cell's
     * key stays positive, and 4 after advancing to the next cell.
     */
    public final int useWeapon(final int n, final int n2) {
        if (this.lastPosition == null) {
            return 1;
        }
        if (this.moveDirect(this.lastPosition.x, this.lastPosition.y, n)) {
            final MapCell lastPosition = this.lastPosition;
            // Each successful move spends n2 from the key. A key of 5 with n2 = 2 advances on the
            // third move.
            lastPosition.sortKey -= n2;
            if (lastPosition.sortKey <= 0) {
                this.lastPosition = findSpriteById(this.lastPosition.prevX);
                if (this.lastPosition == null) {
                    return 1;
                }
                this.lastPosition.updateSortKey();
                return 4;
            }
            else {
                return 2;
            }
        }
        else {
            return 3;
        }
    }
    
    public final void takeDamage(final int n, final int n2) {
        this.attrs[0] -= n;
        // Every further hit while attrs[0] stays at or below zero runs the state-4 entry again,
        // including its spawn, shake and sound.
        if (this.attrs[0] <= 0) {
            this.changeState(4);
        }
        else if (this.hasRole4Check() && this.state != 2 && this.state != 3) {
            // Only damage types 0 and 3 make the unit turn on the player.
            if (n2 == 0 || n2 == 3) {
                this.target2 = GameEngine.player;
                this.changeState(2);
            }
        }
    }
    
    public final void changeState(final int n) {
        switch (n) {
            case 1: {
                this.stopMoving();
                this.target2 = null;
                break;
            }
            case 2: {
                switch (this.attrs[3]) {
                    case 0: {
                        this.moveX(0, -1, 0);
                        break;
                    }
                    case 1: {
                        this.moveX(11, -1, 0);
                        break;
                    }
                    case 2: {
                        this.setAnim(22, -1);
                        break;
                    }
                    case 3: {
                        this.setAnim(25, -1);
                        break;
                    }
                }
                this.attrs[4] = this.attrs[5];
                break;
            }
            case 3: {
                this.stopMoving();
                this.attrs[6] = this.attrs[7];
                break;
            }
            case 4: {
                GameEngine.spawn(this.posX, this.posY, 46, 3);
                GameEngine.shakeScreen(4, 4, 4);
                GameEngine.playSound(17);
                // attrs[3] values outside 0..3 leave the animation unchanged.
                switch (this.attrs[3]) {
                    case 0: {
                        this.setAnim(10, 1);
                        break;
                    }
                    case 1: {
                        this.setAnim(21, 1);
                        break;
                    }
                    case 2: {
                        this.setAnim(24, 1);
                        break;
                    }
                    case 3: {
                        this.setAnim(27, 1);
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // prevState is written after the entry actions, so those actions still see the old state
        // in this.state.
        this.prevState = this.state;
        this.state = n;
    }

    /**
     * Switches to state i and starts the animation that goes with it. Inside the switch, state
     * still holds the old value; prevState and state are written only after it. A value with no
     * case, such as 46, still becomes the new state.
     */
    public final void setSpeed(int i) {
        switch (i) {
        case 1:
            moveTowardTargetAngle(0, -1, 0);
            break;
        case 2:
            // A negative attrs[0] means no animation is started, but the state still changes
            // below.
            if (attrs[0] >= 0)
                setAnim(attrs[0], -1);
            break;
        case 3:
            moveTowardTargetAngle(0, -1, 0);
            break;
        case 4:
            moveTowardTargetAngle(4, -1, 0);
            break;
        case 5:
            // Both slots are reset to -1 before the animation starts; case 50 does the same.
            attrs[34] = -1;
            attrs[35] = -1;
            moveTowardTargetAngle(29, -1, 0);
            break;
        case 6:
            moveToEntity(target2);
            moveTowardTargetAngle(9, 1, 0);
            break;
        case 7:
            moveTowardTargetAngle(119, 1, 0);
            break;
        case 8:
            moveTowardTargetAngle(0, 1, 0);
            break;
        case 9:
            moveToEntity(target2);
            moveTowardTargetAngle(14, 1, 0);
            break;
        case 10:
            moveTowardTargetAngle(135, 1, 0);
            break;
        case 11:
            moveTowardTargetAngle(195, 1, 0);
            break;
        case 12:
            // aim the velocity at the player
            int angle = GLLib.atan2(GameEngine.player.posX - posX, GameEngine.player.posY
                    - posY);
            velX = GLLib.fixedToInt(512 * GLLib.cos(angle));
            velY = GLLib.fixedToInt(512 * GLLib.sin(angle));
            moveTowardTargetAngle(4, -1, 0);
            saveReturnValue();
            break;
        case 13:
            moveTowardTargetAngle(158, 1, 0);
            saveReturnValue();
            break;
        case 14:
            moveTowardTargetAngle(168, 1, 0);
            saveReturnValue();
            break;
        case 15:
            moveTowardTargetAngle(39, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 16:
            moveTowardTargetAngle(101, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 17:
            attrs[25] = 80;
            moveTowardTargetAngle(163, -1, 0);
            saveReturnValue();
            break;
        case 18:
            attrs[25] = 80;
            moveTowardTargetAngle(173, -1, 0);
            saveReturnValue();
            break;
        case 19:
            attrs[25] = 80;
            break;
        case 20:
            attrs[20] = PlayerController.getCameraX();
            // 0x20000000 is set and motion cleared after the camera X is stored in attrs[20].
            addFlag(536870912);// 0x20000000
            clearMotion();
            facing = 2;
            break;
        case 21:
            attrs[24] = 16;
            moveTowardTargetAngle(24, -1, 0);
            break;
        case 22:
        case 23:
            moveTowardTargetAngle(34, 1, 0);
            break;
        case 24:
            moveTowardTargetAngle(89, 1, 0);
            break;
        case 25:
            moveTowardTargetAngle(49, 1, 0);
            break;
        case 26:
            moveTowardTargetAngle(59, -1, 0);
            break;
        case 27:
            moveTowardTargetAngle(64, 1, 0);
            break;
        case 28:
            moveToEntity(target2);
            moveTowardTargetAngle(69, 1, 0);
            break;
        case 29:
            moveTowardTargetAngle(54, 1, 0);
            break;
        case 30:
            moveTowardTargetAngle(54, -1, 0);
            break;
        case 31:
            moveTowardTargetAngle(74, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 32:
            moveTowardTargetAngle(74, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 33:
            attrs[25] = 0;
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 34:
            moveTowardTargetAngle(178, 1, 0);
            saveReturnValue();
            break;
        case 35:
            attrs[25] = 80;
            moveTowardTargetAngle(183, -1, 0);
            saveReturnValue();
            break;
        case 36:
            moveTowardTargetAngle(96, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 37:
            moveTowardTargetAngle(129, -1, 0);
            break;
        case 38:
            moveTowardTargetAngle(29, -1, 0);
            break;
        case 39:
            moveTowardTargetAngle(318, -1, 0);
            break;
        case 40:
            // The path node is dropped before the animation starts; case 68 does the same.
            pathNode = null;
            setAnim(113, 1);
            saveReturnValue();
            break;
        case 41:
            setAnim(114, -1);
            lastPosition = null;
            break;
        case 42:
            setAnim(115, 1);
            break;
        case 43:
            setAnim(124, -1);
            break;
        case 44:
            moveTowardTargetAngle(29, -1, 0);
            break;
        case 45:
            moveTowardTargetAngle(129, -1, 0);
            break;
        case 47:
            moveTowardTargetAngle(303, 1, 0);
            break;
        case 48:
            moveTowardTargetAngle(308, -1, 0);
            break;
        case 49:
            moveToEntity(target2);
            moveTowardTargetAngle(313, 1, 0);
            break;
        case 50:
            attrs[34] = -1;
            attrs[35] = -1;
            moveTowardTargetAngle(318, -1, 0);
            break;
        case 51:
            moveTowardTargetAngle(318, -1, 0);
            break;
        case 52:
            moveTowardTargetAngle(323, 1, 0);
            break;
        case 53:
            attrs[2] = 0;
            moveTowardTargetAngle(328, 1, 0);
            saveReturnValue();
            GameEngine.triggerEvent(31);
            break;
        case 54:
            attrs[2] = 0;
            attrs[25] = 80;
            moveTowardTargetAngle(333, 1, 0);
            saveReturnValue();
            break;
        case 55:
            attrs[2] = 0;
            setAnim(193, 1);
            saveReturnValue();
            break;
        case 56:
            attrs[2] = 0;
            attrs[25] = 80;
            setAnim(194, 1);
            saveReturnValue();
            break;
        case 57:
            moveTowardTargetAngle(200, 1, 0);
            saveReturnValue();
            break;
        case 58:
            moveTowardTargetAngle(210, 1, 0);
            saveReturnValue();
            break;
        case 59:
            attrs[25] = 80;
            moveTowardTargetAngle(205, -1, 0);
            saveReturnValue();
            break;
        case 60:
            attrs[25] = 80;
            moveTowardTargetAngle(215, -1, 0);
            saveReturnValue();
            break;
        case 61: {
            // turn to the opposite of the eight directions
            int sequence = sprite.getSequence();
            // Worked numbers: with sequence 20 and attrs[7] 2 the animation is 18 and the new
            // direction 6; with attrs[7] 6 it is 20 - 8 + 6 = 18 and the new direction 2.
            int anim = attrs[7] >= 5 ? sequence - 8 + attrs[7] : sequence - attrs[7];
            setDirectionIndex((attrs[7] + 4) % 8);
            moveTowardTargetAngle(anim, -1, 0);
            break;
        }
        case 62:
            moveTowardTargetAngle(220, 1, 0);
            saveReturnValue();
            break;
        case 63:
            attrs[25] = 80;
            moveTowardTargetAngle(225, -1, 0);
            saveReturnValue();
            break;
        case 64:
            moveTowardTargetAngle(318, -1, 0);
            break;
        case 65:
            int speed = getMoveSpeed();
            attrs[37] = -1;
            // The signs point away from the player: a unit right of the player gets +speed. When
            // the coordinates are equal the part is -speed.
            velX = speed * (posX > GameEngine.player.posX ? 1 : -1);
            velY = speed * (posY > GameEngine.player.posY ? 1 : -1);
            moveTowardTargetAngle(318, -1, 0);
            break;
        case 66:
            setAnim(352, 1);
            saveReturnValue();
            break;
        case 67:
            attrs[25] = 0;
            setAnim(352, -1);
            saveReturnValue();
            break;
        case 68:
            pathNode = null;
            setAnim(59, -1);
            saveReturnValue();
            break;
        }
        prevState = state;
        state = i;
    }

    /**
     * Each case picks one of two animations depending on isInState(). Cases 7, 10 and 13 share
     * their animations and differ only in the argument to computePath.
     */
    public final void setVariantState(int i) {
        switch (i) {
        case 1:
        case 2:
            if (isInState())
                setDirection(0, -1, 0);
            else
                setDirection(3, -1, 0);
            break;
        case 3:
            if (isInState()) {
                setDirection(42, 1, 0);
            } else {
                setDirection(89, 1, 0);
                // Event 21 fires only on the branch where isInState() is false.
                GameEngine.triggerEvent(21);
            }
            break;
        case 4:
            if (isInState())
                setDirection(15, -1, 0);
            else
                setDirection(43, -1, 0);
            break;
        case 5:
            if (isInState())
                setDirection(10, -1, 0);
            else
                setDirection(58, -1, 0);
            break;
        case 6:
        case 9:
        case 12:
            if (isInState())
                setDirection(52, 1, 1);
            else
                setDirection(466, 1, 1);
            break;
        case 7:
            if (isInState())
                setDirection(55, 1, 1);
            else
                setDirection(469, 1, 1);
            computePath(6);
            break;
        case 8:
        case 11:
        case 14:
            if (isInState())
                setDirection(58, 1, 1);
            else
                setDirection(472, 1, 1);
            break;
        case 10:
            if (isInState())
                setDirection(55, 1, 1);
            else
                setDirection(469, 1, 1);
            computePath(7);
            break;
        case 13:
            if (isInState())
                setDirection(55, 1, 1);
            else
                setDirection(469, 1, 1);
            computePath(8);
            break;
        case 15:
            if (isInState())
                setDirection(47, 1, 0);
            else
                setDirection(159, 1, 0);
            break;
        }
        prevState = state;
        state = i;
    }

    public final void setAnimState(int i) {
        switch (i) {
        case 1:
            setAnim(0, -1);
            // drawRect runs after setAnim, so it gets the sequence just set.
            drawRect(getAnim());
            break;
        case 2:
            setAnim(1, 1);
            GameEngine.triggerEvent(15);
            break;
        case 3:
            setAnim(3, -1);
            drawRect(getAnim());
            break;
        case 4:
            setAnim(2, 1);
            drawRect(getAnim());
            GameEngine.triggerEvent(15);
            break;
        }
        prevState = state;
        state = i;
    }

    // Recomputes the rectangle of the given type (0 = bounds2, 1 = hitBox,
    // 2 = targetPos, 3 = bounds) from the current frame or from the kind's attributes.
    final void updateRect(int i) {
        // The listed kinds always take this branch and build their rect from attrs. Any other kind
        // lands here only when the sprite or its source is missing; that is how kinds such as 100,
        // 104, 108, 103, 106, 107, 2 and 21 get a rect. Every path in this branch returns before
        // the frame-based code below. Sizes in attrs are shifted left by 8 into position units, so
        // a size of 10 becomes 2560.
        if (sprite == null || sprite.getSource() == null || kind == 26
            || kind == 9 || kind == 10 || kind == 109 || kind == 110
            || kind == 112 || kind == 113 || kind == 114 || kind == 35
            || kind == 16 || kind == 36 || kind == 33 || kind == 34
            || kind == 40 || kind == 42 || kind == 43) {
            if (kind == 100) {
                // Only kind 100 re-prepares bounds. The other kinds write into the existing array.
                bounds = GameEngine.prepareRect(bounds);

                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[1] << 8);
                bounds[3] = posY + (attrs[2] << 8);
            } else
            if (kind == 104) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[0] << 8);
                bounds[3] = posY + (attrs[1] << 8);

                // Two 28-unit corner squares (7168 = 28 << 8). With attrs[3] 1 they sit
                // bottom-left in bounds2 and top-right in hitBox; otherwise top-left and
                // bottom-right.
                if (kind == 104 && attrs[2] == 2) {
                    bounds2 = GameEngine.prepareRect(bounds2);
                    hitBox = GameEngine.prepareRect(hitBox);
                    if (attrs[3] == 1) {
                        bounds2[0] = bounds[0];
                        bounds2[1] = bounds[3] - 7168;
                        bounds2[2] = bounds[0] + 7168;
                        bounds2[3] = bounds[3];
                        hitBox[0] = bounds[2] - 7168;
                        hitBox[1] = bounds[1];
                        hitBox[2] = bounds[2];
                        hitBox[3] = bounds[1] + 7168;
                    } else {
                        bounds2[0] = bounds[0];
                        bounds2[1] = bounds[1];
                        bounds2[2] = bounds[0] + 7168;
                        bounds2[3] = bounds[1] + 7168;
                        hitBox[0] = bounds[2] - 7168;
                        hitBox[1] = bounds[3] - 7168;
                        hitBox[2] = bounds[2];
                        hitBox[3] = bounds[3];
                    }
                }
            } else
            if (kind == 108) {
                bounds[0] = posX + (attrs[2] << 8);
                bounds[1] = posY + (attrs[3] << 8);
                bounds[2] = posX + (attrs[2] + attrs[4] << 8);
                bounds[3] = posY + (attrs[3] + attrs[5] << 8);
                hitBox = GameEngine.prepareRect(hitBox);
                hitBox[0] = posX;
                hitBox[1] = posY;
                hitBox[2] = posX + (attrs[0] << 8);
                hitBox[3] = posY + (attrs[1] << 8);
            } else
            if (kind == 103) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[2] << 8);
                bounds[3] = posY + (attrs[3] << 8);
            } else
            if (kind == 9) {
                bounds[0] = posX + (attrs[8] << 8);
                bounds[1] = posY + (attrs[9] << 8);
                bounds[2] = bounds[0] + (attrs[1] << 8);
                bounds[3] = bounds[1] + (attrs[2] << 8);
            } else
            if (kind == 34) {
                bounds[0] = posX + (attrs[1] << 8);
                bounds[1] = posY + (attrs[2] << 8);
                bounds[2] = bounds[0] + (attrs[3] << 8);
                bounds[3] = bounds[1] + (attrs[4] << 8);
            } else
            if (kind == 10) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[1] << 8);
                bounds[3] = posY + (attrs[2] << 8);
            } else
            if (kind == 2) {
                if (attrs[0] == 13) {
                    // 2560 = 10 << 8, a 20-unit square centred on the position.
                    bounds[0] = posX - 2560;
                    bounds[1] = posY - 2560;
                    bounds[2] = posX + 2560;
                    bounds[3] = posY + 2560;
                } else
                if (attrs[0] == 7) {
                    bounds2 = GameEngine.prepareRect(bounds2);
                    bounds2[0] = posX - 2560;
                    bounds2[1] = posY - 2560;
                    bounds2[2] = posX + 2560;
                    bounds2[3] = posY + 2560;
                }
                if (attrs[0] == 3 || attrs[0] == 4 || attrs[0] == 5) {
                    if (altSprite != null) {
                        int seq = altSprite.getSequence();
                        int frm = altSprite.getFrame();
                        BitmapFont source = altSprite.getSource();
                        drawQuad(source, bounds, seq, frm, posX, posY, flags & 1);
                    }
                } else
                if (attrs[0] == 29 && i == 0) {
                    bounds2 = GameEngine.prepareRect(bounds2);
                    int offsetX = 0;
                    int offsetY = 0;

                    if (altSprite != null) {
                        BitmapFont source = altSprite.getSource();
                        if (source != null) {
                            int seq = altSprite.getSequence();
                            int frm = altSprite.getFrame();
                            // bounds2 is filled with x, y, width, height of the current frame.
                            // Without an alt sprite or source it stays as prepared and offsets
                            // stay 0.
                            source.renderItemPixels(seq, frm, bounds2, 0);
                            offsetX = source.getGlyphDx(seq, frm);
                            offsetY = source.getGlyphDy(seq, frm);
                        }
                    }

                    // The order matters: [0] and [1] must become positions first, because [2] and
                    // [3] are built as the new [0] and [1] plus the shifted size. Example: x 3,
                    // offset 2, posX 1000 gives (5 << 8) + 1000 = 2280.
                    bounds2[0] = (offsetX + bounds2[0] << 8) + posX;
                    bounds2[1] = (offsetY + bounds2[1] << 8) + posY;
                    bounds2[2] = bounds2[0] + (bounds2[2] << 8);
                    bounds2[3] = bounds2[1] + (bounds2[3] << 8);
                }
            } else
            if (kind == 106) {
                // A 40-unit-wide, 320-unit-tall box centred on the position (5120 = 20 << 8, 40960
                // = 160 << 8).
                bounds[0] = posX - 5120;
                bounds[1] = posY - 40960;
                bounds[2] = posX + 5120;
                bounds[3] = posY + 40960;
            } else
            if (kind == 107) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[1] << 8);
                bounds[3] = posY + (attrs[2] << 8);
            } else
            if (kind == 26) {
                bounds[0] = posX + (attrs[2] << 8);
                bounds[1] = posY + (attrs[3] << 8);
                bounds[2] = bounds[0] + (attrs[4] << 8);
                bounds[3] = bounds[1] + (attrs[5] << 8);
            } else
            if (kind == 109) {
                hitBox = GameEngine.prepareRect(hitBox);
                hitBox[0] = posX + (attrs[1] << 8);
                hitBox[1] = posY + (attrs[2] << 8);
                hitBox[2] = hitBox[0] + (attrs[3] << 8);
                hitBox[3] = hitBox[1] + (attrs[4] << 8);

                // bounds is a copy of hitBox, so both hold the same box.
                bounds[0] = hitBox[0];
                bounds[1] = hitBox[1];
                bounds[2] = hitBox[2];
                bounds[3] = hitBox[3];
            } else
            if (kind == 110 || kind == 112) {
                hitBox = GameEngine.prepareRect(hitBox);
                hitBox[0] = posX;
                hitBox[1] = posY;
                hitBox[2] = posX + (attrs[0] << 8);
                hitBox[3] = posY + (attrs[1] << 8);

                bounds[0] = hitBox[0];
                bounds[1] = hitBox[1];
                bounds[2] = hitBox[2];
                bounds[3] = hitBox[3];
            } else
            if (kind == 113) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[0] << 8);
                bounds[3] = posY + (attrs[1] << 8);
            } else
            if (kind == 114) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[0] << 8);
                bounds[3] = posY + (attrs[1] << 8);
            } else
            if (kind == 35) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[0] << 8);
                bounds[3] = posY + (attrs[1] << 8);
            } else
            if (kind == 36) {
                if (i == 3) {

                    updatePosFromPath();

                    int seq = getAnim();
                    int frm = getFrame();
                    drawQuad(sprite.getSource(), bounds, seq, frm, posX, posY, flags & 1);

                }
                if (i == 1) {
                    hitBox = GameEngine.prepareRect(hitBox);
                    hitBox[0] = posX + (attrs[3] << 8);
                    hitBox[1] = posY + (attrs[4] << 8);
                    hitBox[2] = hitBox[0] + (attrs[5] << 8);
                    hitBox[3] = hitBox[1] + (attrs[6] << 8);
                }
            } else
            if (kind == 33) {
                if (i == 3) {
                    bounds[0] = posX;
                    bounds[1] = posY;
                    bounds[2] = posX + (attrs[3] << 8);
                    bounds[3] = posY + (attrs[4] << 8);
                }
            } else
            if (kind == 40) {
                if (i == 3) {
                    BitmapFont source = sprite.getSource();
                    int seq = sprite.getSequence();
                    // The box comes from frame index 0 of the current sequence, whatever frame is
                    // playing.
                    int frameIndex = source.getGlyphType(seq, 0);
                    int left = source.getFrameX(frameIndex);
                    int top = source.getFrameY(frameIndex);
                    int right = left + source.getFrameWidth(frameIndex);
                    int bottom = top + source.getFrameHeight(frameIndex);
                    bounds[0] = (left << 8) + posX;
                    bounds[1] = (top << 8) + posY;
                    bounds[2] = posX + (right << 8);
                    bounds[3] = (bottom << 8) + posY;
                } else
                if (i == 0) {
                    bounds2 = GameEngine.prepareRect(bounds2);
                    bounds2[0] = posX + (attrs[2] << 8);
                    bounds2[1] = posY + (attrs[3] << 8);
                    bounds2[2] = posX + (attrs[2] << 8) + (attrs[4] << 8);
                    bounds2[3] = posY + (attrs[3] << 8) + (attrs[5] << 8);
                } else
                if (i == 1) {
                    hitBox = GameEngine.prepareRect(hitBox);
                    hitBox[0] = posX + (attrs[6] << 8);
                    hitBox[1] = posY + (attrs[7] << 8);
                    hitBox[2] = posX + (attrs[6] << 8) + (attrs[8] << 8);
                    hitBox[3] = posY + (attrs[7] << 8) + (attrs[9] << 8);
                }
            } else
            if (kind == 42) {
                if (i == 3) {
                    bounds[0] = posX + (attrs[2] << 8);
                    bounds[1] = posY + (attrs[3] << 8);
                    bounds[2] = bounds[0] + (attrs[4] << 8);
                    bounds[3] = bounds[1] + (attrs[5] << 8);
                }
            } else
            if (kind == 43) {
                if (i == 3) {
                    bounds[0] = posX - 5;
                    bounds[1] = posY - 5;
                    bounds[2] = posX + 5;
                    bounds[3] = posY + 5;
                }
            } else
            if (kind == 21 && i == 3) {
                bounds[0] = posX - 2560;
                bounds[1] = posY - 2560;
                bounds[2] = posX + 2560;
                bounds[3] = posY + 2560;
            }
            return;
        }
        // Past the branch above, sprite and its source are non-null, so sequence and frame come
        // from the sprite.
        updatePosFromPath();
        int sequence = getAnim();
        int frame = getFrame();
        int frameCount = getFrameCount();

        // The target rect is prepared or cleared before the frame check. A bad sequence or frame
        // therefore leaves an empty rect rather than stale values. An unknown type is logged and
        // nothing is changed.
        switch (i) {
        case 0:
            bounds2 = GameEngine.prepareRect(bounds2);
            break;
        case 1:
            hitBox = GameEngine.prepareRect(hitBox);
            break;
        case 2:
            targetPos = GameEngine.prepareRect(targetPos);
            break;
        case 3:
            GameEngine.clearRect(bounds);
            break;
        default:
            GLLib.debugPrint("Unknow Rect Type!!!!!");
            return;
        }
        // Valid frames are 0 to frameCount - 1. Example: with 4 frames, frame 4 returns here.
        if (sequence < 0 || frame < 0 || frame > frameCount - 1)
        {
            return;
        }
        switch (i) {
        case 0:
            if (kind == 11) {
                // A fixed 58 by 34 box centred on the position (7424 = 29 << 8, 4352 = 17 << 8).
                bounds2[0] = posX - 7424;
                bounds2[1] = posY - 4352;
                bounds2[2] = posX + 7424;
                bounds2[3] = posY + 4352;
            } else {
                clipSprite(sprite, sequence, frame, 0, bounds2, flags & 7);
            }
            break;
        case 1:
            if (kind == 3) {
                hitBox[0] = posX + (attrs[2] << 8);
                hitBox[1] = posY + (attrs[3] << 8);
                hitBox[2] = hitBox[0] + (attrs[4] << 8);
                hitBox[3] = hitBox[1] + (attrs[5] << 8);
            } else {
                clipSprite(sprite, sequence, frame, 1, hitBox, flags & 7);
            }
            break;
        case 2:
            clipSprite(sprite, sequence, frame, 2, targetPos, flags & 7);
            break;
        case 3:
            if (kind == 24) {
                drawQuad(sprite.getSource(), bounds, sequence, frame, posX, posY, flags & 1);
                // The bounds of the drawn frame are widened by attrs[9] units. For isNeutralKind()
                // they widen downward plus 40 units (10240) on each side. For isVertical() they
                // widen right, or left when flag bit 1 is set, the same bit passed to drawQuad as
                // flags & 1, plus 40 units above and below.
                if (isNeutralKind()) {
                    bounds[3] += attrs[9] << 8;
                    bounds[0] -= 10240;
                    bounds[2] += 10240;
                } else if (isVertical()) {
                    if (!hasFlag(1)) {
                        bounds[2] += attrs[9] << 8;
                    } else {
                        bounds[0] -= attrs[9] << 8;
                    }
                    bounds[1] -= 10240;
                    bounds[3] += 10240;
                }
            } else {
                drawQuad(sprite.getSource(), bounds, sequence, frame, posX, posY, flags & 1);
            }
            break;
        }
    }

    /**
     * Recomputes the rect of type i and tests it against the screen. For types 0 and 1 an empty
     * rect gives false. Type 3 is tested without the empty check. Type 2 and any other value give
     * false.
     */
    final boolean isRectOnScreen(int i) {
        switch (i) {
        case 0:
            updateRect(0);
            if (!GameEngine.isEmptyRect(bounds2))
                return GameEngine.rectsOverlap(bounds2, GameEngine.screenRect);
            break;
        case 1:
            updateRect(1);
            if (!GameEngine.isEmptyRect(hitBox))
                return GameEngine.rectsOverlap(hitBox, GameEngine.screenRect);
            break;
        case 3:
            updateRect(3);
            return GameEngine.rectsOverlap(bounds, GameEngine.screenRect);
        }
        return false;
    }

    // Pushes against the current velocity; true once both velocity parts are within the given amount.
    public final boolean decelerate(int i) {
        // tryMove runs first, so the returned test sees the velocity after this step's move.
        tryMove();
        // A zero part leaves its force as it was. Otherwise the force is i against the velocity's
        // sign: velX 300 with i 20 gives forceX -20.
        if (velX != 0)
            forceX = velX >= 0 ? -i : i;
        // Stopped means GLLib.W of the velocity part is at most GLLib.W of i.
        int stoppedX = GLLib.abs(velX) <= GLLib.abs(i) ? 1 : 0;
        if (velY != 0)
            forceY = velY >= 0 ? -i : i;
        int stoppedY = GLLib.abs(velY) <= GLLib.abs(i) ? 1 : 0;
        return stoppedX != 0 && stoppedY != 0;
    }

    /**
     * Returns the sprite's current sequence, or -1 when there is no sprite or source.
     */
    final int getAnim() {
        return sprite == null || sprite.getSource() == null ? -1 : sprite.getSequence();
    }

    /**
     * Returns the sprite's current frame, or -1 when there is no sprite or source.
     */
    final int getFrame() {
        return sprite == null || sprite.getSource() == null ? -1 : sprite.getFrame();
    }

    /**
     * Despite the name, this sets cooldown3.
     */
    final void setPosY(int i) {
        cooldown3 = i;
    }

    /**
     * Returns 0 when there is no sprite or source.
     */
    final int getFrameCount() {
        return sprite == null || sprite.getSource() == null ? 0 : sprite.getFrameCount();
    }

    /**
     * Requires sprite to be non-null; there is no guard here.
     */
    final boolean isAnimFinished() {
        return sprite.isFinished();
    }

    final boolean tryChangeMode(int n) {
        boolean b;
        // Request 16 marks a pending layer switch with flag 16384 and sets the airborne base 70.
        // It is accepted only when grounded or already airborne.
        if (n == 16 && (this.isGrounded() || this.hasFlag(512))) {
            this.addFlag(16384);
            this.cooldown3 = 70;
            b = true;
        }
        else if (!this.hasFlag(32768) && n == 13 && (this.isGrounded() || this.hasFlag(512))) {
            this.addFlag(32768);
            b = true;
        }
        else if (this.hasFlag(16384) && (n == 12 || n == 1)) {
            if (n == 12) {
                this.addFlag(512);
                this.cooldown3 = 70;
            }
            else if (n == 1) {
                this.removeFlag(512);
                this.cooldown3 = 20;
            }
            this.removeFlag(16384);
            b = true;
        }
        else if (this.hasFlag(32768) && (n == 12 || n == 1)) {
            if (this.hasFlag(512) && n == 1) {
                b = false;
            }
            else if (!this.hasFlag(512) && n == 12) {
                b = false;
            }
            else {
                this.removeFlag(32768);
                b = true;
            }
        }
        else if (this.hasFlag(512)) {
            b = (n == 12 || n == 13 || n == 18 || n == 19 || n == 20 || n == 21);
        }
        else {
            b = (n == 1 || n == 15 || n == 4 || n == 5 || n == 6 || n == 7 || n == 13 || n == 15);
        }
        return b;
    }

    public final void startTimer(final int newState) {
        switch (newState) {
            case 3: {
                this.attrs[3] = this.attrs[4];
                break;
            }
            case 2: {
                GameEngine.playSound(16);
                if (this.checkRectContains(3)) {
                    GameEngine.triggerAreaEvent();
                }
                // -1 in attrs[2] stands for no limit and is stored as Integer.MAX_VALUE.
                if (this.attrs[2] == -1) {
                    this.attrs[1] = Integer.MAX_VALUE;
                }
                else {
                    this.attrs[1] = this.attrs[2];
                }
                if (this.attrs[6] > 0) {
                    this.effect = new ScriptTrack();
                    this.effect.start(ScriptTrack.indexOfTrack(this.attrs[6]));
                    this.effect.reset();
                    this.onEffectStarted();
                    break;
                }
                break;
            }
        }
        // prevState is overwritten even when newState equals the current state, and the side
        // effects above run before the switch.
        this.prevState = this.state;
        this.state = newState;
    }

    public final void takeDamage(final int x, final int y, final int amount, final int type, final int source) {
        final boolean b;
        // Damage lands only in state 0 on units that are not immune; types 8 and 17 also need
        // their extra checks.
        if (this.state == 0 && !isImmune(this)) {
            b = true;
        }
        else {
            b = false;
        }
        if (b && (type != 8 || this.canBeHitByKind8()) && (type != 17 || this.isTargetable())) {
            GLLib.atan2(x, y);
            // Health is not clamped and may drop below zero; the kill is reported after the damage
            // notice.
            this.attrs[6] -= amount;
            if (type == 1) {
                this.setAction(3);
            }
            else if (source >= 0 && type != 17 && type != 8) {
                this.updateRect(0);
                if (!GameEngine.isEmptyRect(this.bounds2)) {
                    GameEngine.spawn(GameEngine.midpoint(this.bounds2[0], this.bounds2[2]), GameEngine.midpoint(this.bounds2[1], this.bounds2[3]), 22, 0);
                }
            }
            if (this.attrs[0] == 6) {
                this.setAction(0);
            }
            GameEngine.onUnitDamaged(this);
            if (this.attrs[6] <= 0) {
                GameEngine.playSound(34);
                GameEngine.onUnitKilled(this);
            }
        }
    }

    public final void clearVelX() {
        this.velX = 0;
        this.forceX = 0;
    }

    public final void clearVelY() {
        this.velY = 0;
        this.forceY = 0;
    }

    public final void clearMotion() {
        this.forceX = (this.forceY = (this.velX = (this.velY = 0)));
    }

    final boolean isHidden() {
        return this.altitude < 0;
    }

    final void applyForces() {
        // With sub-steps, force and velocity are each divided per step and integer division
        // truncates, so force 5 over 4 sub-steps adds 1. Velocity changes before position uses it.
        if (GameEngine.useSubSteps) {
            this.velX += this.forceX / GameEngine.subSteps;
            this.velY += this.forceY / GameEngine.subSteps;
            this.posX += this.velX / GameEngine.subSteps;
            this.posY += this.velY / GameEngine.subSteps;
        }
        else {
            this.velX += this.forceX;
            this.velY += this.forceY;
            this.posX += this.velX;
            this.posY += this.velY;
        }
        // Forces are consumed on each call, so they must be applied again every tick.
        this.forceX = 0;
        this.forceY = 0;
    }

    final void finish() {
        // Bit 0x10000 marks the unit for removal, and the engine is told the unit list changed.
        this.flags |= 0x10000;
        GameEngine.unitsChanged = true;
        if (GameEngine.selectedUnit != null && GameEngine.selectedUnit == this) {
            GameEngine.selectedUnit = null;
            GameEngine.setMode(GameEngine.previousMode);
        }
        if (GameEngine.focusedUnit != null && GameEngine.focusedUnit == this) {
            PlayerController.releaseFocus();
        }
        if (this.kind == 104 && this.attrs[2] == 7) {
            GameEngine.player.spareUnit = null;
        }
        // Kind 11 units whose attrs[5] or age equals this unit's age are marked too, this unit
        // included.
        if (this.kind == 11) {
            final int age = this.age;
            int i = 0;
            while (i < GameEngine.unitCount) {
                final Unit p = GameEngine.units[i];
                if (p != null && p.kind == 11 && (p.attrs[5] == age || p.age == age)) {
                    p.flags |= 0x10000;
                }
                ++i;
            }
        }
        // The companion is finished first and the link is dropped after.
        if (this.companion != null) {
            this.companion.finish();
            this.companion = null;
        }
    }

    final void clearReferences() {
        if (GameEngine.focusedUnit != null && GameEngine.focusedUnit == this) {
            PlayerController.releaseFocus();
        }
        if (GameEngine.selectedUnit != null && GameEngine.selectedUnit == this) {
            GameEngine.selectedUnit = null;
            GameEngine.setMode(GameEngine.previousMode);
        }
        // Selection and focus are released before the sprite, effect and animation links are
        // dropped.
        this.sprite = null;
        this.altSprite = null;
        this.effect = null;
        if (this.animator != null) {
            this.animator.free();
            this.animator = null;
        }
    }

    final boolean isActive() {
        return !this.hasFlag(32);
    }

    final boolean isFrozen() {
        return this.hasFlag(16);
    }

    final void reactivate() {
        // Only units carrying flag 32 are changed; active units are left as they are.
        if (!this.isActive()) {
            this.removeFlag(32);
            this.removeFlag(16);
            this.removeFlag(64);
            if (this.kind == 20 && this.isInStage1()) {
                // The first primary kind 20 unit to reactivate only bumps spawnCounter; later ones
                // go to phase 9 instead.
                if (Unit.spawnCounter != 0) {
                    this.setState(9);
                }
                else {
                    ++Unit.spawnCounter;
                }
            }
            if (this.kind == 101) {
                this.addFlag(4);
            }
            if (this.kind == 100 && this.attrs[0] == 6) {
                this.addFlag(4);
                // A running cooldown2 is not restarted here. Kind 104 with subkind 27 overwrites
                // it with attrs[9] times 1000, so 30 gives 30000.
                if (Unit.cooldown2 <= 0) {
                    Unit.cooldown2 = 90000;
                }
            }
            else if (this.kind == 104 && this.attrs[2] == 27) {
                this.addFlag(8);
                this.addFlag(4);
                Unit.cooldown2 = this.attrs[9] * 1000;
            }
        }
    }

    final void deactivate() {
        // Kind 20 units change phase instead of setting flag 32, so they stay active here.
        if (this.kind == 20) {
            if (this.isInStage1()) {
                final Unit e = findPartner(this.attrs[6]);
                final int state = this.state;
                if (state == 1) {
                    this.setState(7);
                    if (e != null) {
                        e.attrs[5] = 2;
                    }
                }
                else if (state == 2 || state == 3) {
                    if (e != null) {
                        e.setState(7);
                    }
                    this.attrs[5] = 2;
                }
            }
            else if (this.isInStage0() || this.isInStage2()) {
                this.attrs[5] = 3;
                final int state2 = this.state;
                if (state2 == 11) {
                    this.setState(7);
                }
                else if (state2 != 10 && state2 == 12) {
                    this.finish();
                }
            }
        }
        else {
            this.flags |= 0x20;
            if (this.kind == 100 && this.attrs[0] == 6) {
                // Clears flag 4, which reactivate sets for the same kind.
                this.flags &= 0xFFFFFFFB;
            }
            if (GameEngine.selectedUnit != null && GameEngine.selectedUnit == this) {
                GameEngine.selectedUnit = null;
                GameEngine.setMode(GameEngine.previousMode);
            }
            if (GameEngine.focusedUnit != null && GameEngine.focusedUnit == this) {
                PlayerController.releaseFocus();
            }
            if (this.kind == 104 && this.attrs[2] == 7) {
                GameEngine.player.spareUnit = null;
            }
        }
    }

    final void saveScreenPos() {
        // Positions are fixed point with 8 fractional bits. The screen copy keeps whole pixels
        // relative to the main map origin, so a save and restore drops the fraction. Example: posX
        // 7300 is pixel 28; with origin 10 it is saved as 18 and restores to (18 + 10) << 8 =
        // 7168.
        this.screenX = (this.posX >> 8) - TileMapManager.getScrollX(0);
        this.screenY = (this.posY >> 8) - TileMapManager.getScrollY(0);
        this.height = this.heightFixed >> 8;
    }

    final void restoreScreenPos() {
        // Addition binds tighter than the shift, so the origin is added back before scaling to
        // fixed point.
        this.posX = (this.screenX + TileMapManager.getScrollX(0) << 8);
        this.posY = (this.screenY + TileMapManager.getScrollY(0) << 8);
        this.heightFixed = this.height << 8;
    }

    final int getMode() {
        return this.cooldown3;
    }

    final int getDisplayMode() {
        // The value 95 defers to a per-kind attribute; other kinds return 95 itself.
        if (this.cooldown3 != 95) {
            return this.cooldown3;
        }
        if (this.kind == 0) {
            return this.attrs[39];
        }
        if (this.kind == 27) {
            return this.attrs[35];
        }
        if (this.kind == 8) {
            return this.attrs[20];
        }
        return this.cooldown3;
    }

    final int getTileHere() {
        // Tiles are 28 pixels square, so pixel 100 falls in tile 3. Division truncates toward
        // zero, so pixels -27 to 27 all map to tile 0.
        this.cornerIndices[8] = GameEngine.getTile((this.posX >> 8) / 28, (this.posY >> 8) / 28);
        return this.cornerIndices[8];
    }

    public final void updateNeighborTiles() {
        // hitBox must be refreshed first, because its edges pick the tile columns and rows read
        // below.
        this.updateRect(1);
        final int n = (this.posX >> 8) / 28;
        final int n2 = (this.posY >> 8) / 28;
        final int n3 = (this.hitBox[1] >> 8) / 28;
        final int n4 = (this.hitBox[3] >> 8) / 28;
        final int n5 = (this.hitBox[0] >> 8) / 28;
        final int n6 = (this.hitBox[2] >> 8) / 28;
        // Slots 0 to 3 hold the tiles at the hitBox edges on the unit's own row or column, and 4
        // to 7 the four hitBox corners. Slot 8 is the tile under the unit, and 9 to 12 the tiles
        // above, left, right and below it.
        this.cornerIndices[1] = GameEngine.getTile(n, n3);
        this.cornerIndices[3] = GameEngine.getTile(n, n4);
        this.cornerIndices[0] = GameEngine.getTile(n5, n2);
        this.cornerIndices[2] = GameEngine.getTile(n6, n2);
        this.cornerIndices[4] = GameEngine.getTile(n5, n3);
        this.cornerIndices[5] = GameEngine.getTile(n6, n3);
        this.cornerIndices[6] = GameEngine.getTile(n5, n4);
        this.cornerIndices[7] = GameEngine.getTile(n6, n4);
        this.cornerIndices[8] = GameEngine.getTile(n, n2);
        this.cornerIndices[10] = GameEngine.getTile(n - 1, n2);
        this.cornerIndices[11] = GameEngine.getTile(n + 1, n2);
        this.cornerIndices[9] = GameEngine.getTile(n, n2 - 1);
        this.cornerIndices[12] = GameEngine.getTile(n, n2 + 1);
    }

    final boolean isOnSpecialTile() {
        // Reads slot 8 as last stored by getTileHere or updateNeighborTiles; it is not refreshed
        // here.
        final int n = this.cornerIndices[8];
        boolean b = false;
        // 0x200 is the airborne flag, so airborne units test tiles 18 to 21 and the others test 4
        // to 7.
        if ((this.flags & 0x200) == 0x0) {
            if (n == 5 || n == 6 || n == 7 || n == 4) {
                b = true;
            }
            return b;
        }
        if (n == 18 || n == 19 || n == 20 || n == 21) {
            b = true;
        }
        return b;
    }

    final boolean isFlying() {
        return (this.flags & 0x800) != 0x0 || this.kind == 2 || this.kind == 108 || this.kind == 31;
    }

    final void syncFlagsToBody() {
        if (this.sprite != null) {
            // Mirrors bit 0 of flags into bit 0 of the sprite's drawFlags.
            if ((this.flags & 0x1) != 0x0) {
                final TileMapManager sprite = this.sprite;
                sprite.drawFlags |= 0x1;
            }
            else if ((this.flags & 0x1) == 0x0) {
                final TileMapManager sprite2 = this.sprite;
                sprite2.drawFlags &= 0xFFFFFFFE;
            }
        }
    }

    public final boolean isDisabled() {
        return this.hasFlag(1024);
    }

    public final boolean isAirborne() {
        return this.hasFlag(512);
    }

    public final boolean isGrounded() {
        // Grounded means neither disabled (1024) nor airborne (512).
        return !this.hasFlag(1024) && !this.hasFlag(512);
    }

    // Total duration of the current animation, summed over all of its frames.
    final int getAnimationLength() {
        final int animation = this.getAnim();
        final int frameCount = this.getFrameCount();
        final BitmapFont source = this.getTileMap();
        int total = 0;
        for (int i = 0; i < frameCount; i++) {
            total += source.getGlyphOpacity(animation, i);
        }
        return total;
    }

    public final void tickCooldown() {
        // Clamped, so cooldown never stays below zero.
        if (--this.cooldown <= 0) {
            this.cooldown = 0;
        }
    }

    public final boolean isCooldownReady() {
        return this.cooldown <= 0;
    }

    public final void renderBody() {
        if (this.sprite != null) {
            // Units drawn from sprite source 6 always use palette 0; others use their facing.
            if (GameEngine.sprites[6] == this.sprite.getSource()) {
                this.sprite.setPaletteId(0);
            }
            else {
                this.sprite.setPaletteId(this.facing);
            }
            // The body is drawn raised by height above its ground point.
            this.sprite.setPosition(this.screenX, this.screenY - this.height);
            this.sprite.draw();
        }
    }

    final int getDirection() {
        // Eight-way index. It is 0 for negative velY alone, 2 for positive velX alone, 4 for
        // positive velY alone and 6 for negative velX alone, with the diagonals in between. It is
        // -1 when not moving.
        int n;
        if (this.velX > 0) {
            if (this.velY > 0) {
                n = 3;
            }
            else if (this.velY < 0) {
                n = 1;
            }
            else {
                n = 2;
            }
        }
        else if (this.velX < 0) {
            if (this.velY > 0) {
                n = 5;
            }
            else if (this.velY < 0) {
                n = 7;
            }
            else {
                n = 6;
            }
        }
        else if (this.velY > 0) {
            n = 4;
        }
        else if (this.velY < 0) {
            n = 0;
        }
        else {
            n = -1;
        }
        return n;
    }

    final boolean hasMover() {
        return this.effect != null;
    }

    public final boolean isInvulnerable() {
        return this.hasFlag(536870912);
    }

    public final boolean isInStage0() {
        return this.attrs[6] == 0;
    }

    public final boolean isInStage1() {
        return this.attrs[6] == 1;
    }

    public final boolean isInStage2() {
        return this.attrs[6] == 2;
    }

    public final boolean canInteract() {
        return !this.hasMover() && this.isActive() && !this.hasFlag(64) && !this.isBuildingType() && this.state != 0;
    }

    public final boolean isNeutralKind() {
        return this.attrs[0] == 0;
    }

    public final boolean hasSpecialFlag() {
        return GameEngine.categoryTable[this.attrs[0]] == 65;
    }

    public final boolean isBaseKind() {
        return this.attrs[0] == 0;
    }

    public final boolean isSubKind11() {
        return this.attrs[2] == 11;
    }

    final void clearLinked() {
        if (this.companion != null) {
            this.companion.finish();
            this.companion = null;
        }
    }

    final void updateLinked() {
        if (this.companion != null) {
            this.companion.flags &= 0xFFFFFFEF;
            // Linking unfreezes the companion, sets its flags 8 and 4, and makes it copy this
            // unit's 1024 flag. releaseLinked undoes the first three.
            this.companion.flags |= 0x8;
            this.companion.flags |= 0x4;
            if (this.hasFlag(1024)) {
                this.companion.addFlag(1024);
            }
            else {
                this.companion.removeFlag(1024);
            }
        }
    }

    final void releaseLinked() {
        if (this.companion != null) {
            this.companion.flags |= 0x10;
            this.companion.flags &= 0xFFFFFFF7;
            this.companion.flags &= 0xFFFFFFFB;
        }
    }

    public final void checkAggro() {
        // Only units in state 1 look for targets, and aggro moves them to state 2. Types 28 and 7
        // never aggro.
        if (this.state == 1 && this.attrs[0] != 28 && this.attrs[0] != 7) {
            if (this.hasUnitInRect(this.attrs[8], this.attrs[9], this.attrs[10], this.attrs[11], 1)) {
                this.state = 2;
                this.attrs[19] = 0;
            }
            else {
                for (int i = 0; i < GameEngine.objectCount; ++i) {
                    final Unit l = GameEngine.objects[i];
                    if (l.kind == 3) {
                        // 7680 is 30 pixels in fixed point.
                        if (this.altitude <= 7680) {
                            final int mask;
                            // attrs[0] of 8, 9 or 16 matches bit 2 of the object's attrs[7], and 0
                            // matches bit 1. Any other type gets mask 0 and matches none.
                            if (this.attrs[0] != 8 && this.attrs[0] != 9 && this.attrs[0] != 16) {
                                mask = (this.attrs[0] == 0) ? 1 : 0;
                            }
                            else {
                                mask = 2;
                            }
                            final boolean b = (mask & l.attrs[7]) != 0x0 && l.state == 0;
                            if (b && GameEngine.unitInRect(this, l.bounds2)) {
                                this.state = 2;
                                this.attrs[19] = 0;
                                this.attrs[15] = 14;
                                // The first match wins.
                                return;
                            }
                        }
                    }
                    else if (l.kind == 108 && !GameEngine.player.hasFlag(1024) && ((this.creator == GameEngine.player && GameEngine.player.target == null) || (GameEngine.player.target != null && !GameEngine.player.target.hasFlag(512))) && GameEngine.unitInRect(this, l.hitBox) && this.attrs[0] != 1) {
                        this.state = 2;
                        this.attrs[19] = 0;
                        this.attrs[15] = 14;
                        return;
                    }
                }
            }
        }
    }

    public final void moveToEntity(final Unit unit) {
        if (unit != null) {
            this.setTargetAngle(unit.posX, unit.posY);
        }
    }

    public final boolean isBusyState() {
        return this.state == 15 || this.state == 31 || this.state == 32 || this.state == 33 || this.state == 16 || this.state == 36 || this.state == 12 || this.state == 19 || this.state == 34 || this.state == 13 || this.state == 14 || this.state == 17 || this.state == 18 || this.state == 35 || this.state == 54 || this.state == 56 || this.state == 55 || this.state == 59 || this.state == 60 || this.state == 57 || this.state == 58 || this.state == 62 || this.state == 63 || this.state == 66 || this.state == 67;
    }

    public final boolean canReceiveOrders() {
        final boolean hasMover = this.hasMover();
        boolean b = false;
        // A unit with a mover can take orders only on screen type 14, and role 3 never can.
        if (!hasMover || GameEngine.screenTypeOf(GameEngine.currentScreen) == 14) {
            if (this.hasRole3()) {
                return b;
            }
            if (this.isActive() && !this.hasFlag(64) && !this.isBusyState() && this.state != 0 && this.state != 40 && this.state != 41 && this.state != 53 && this.state != 47) {
                b = true;
            }
            return b;
        }
        return b;
    }

    public final boolean hasRole0() {
        return !this.isBlocked() && this.attrs[8] == 0;
    }

    public final boolean isBlocked() {
        // hasRole0, 1, 3, 4 and 5 require this to be false; hasRole2 and the Direct checks ignore
        // it.
        return !hasBit(this.attrs[16], 16) || !hasBit(this.attrs[16], 32);
    }

    public final boolean hasRole1() {
        return !this.isBlocked() && this.attrs[8] == 1;
    }

    public final boolean hasRole3() {
        return !this.isBlocked() && this.attrs[8] == 3;
    }

    public final boolean hasRole4() {
        return !this.isBlocked() && this.attrs[8] == 4;
    }

    public final boolean hasRole5() {
        return !this.isBlocked() && this.attrs[8] == 5;
    }

    public final boolean hasRole2() {
        return this.attrs[8] == 2;
    }

    public final boolean isRole5Direct() {
        return this.attrs[8] == 5;
    }

    public final boolean isRole4Direct() {
        return this.attrs[8] == 4;
    }

    public final boolean isReadyToAct() {
        return this.isActive() && !this.hasFlag(64) && this.state != 0 && this.state != 4 && this.hasTarget() && this.targetInRange();
    }

    public final boolean canBeAttacked() {
        return this.isActive() && !this.hasFlag(64) && this.state == 0 && this.isTargetable() && (((this.matchesPrimaryMode() && !GameEngine.player.hasFlag(1024)) || (this.matchesAlternateMode() && GameEngine.player.hasFlag(1024))) && (this.attrs[4] & 0x2000) != 0x0);
    }

    public final void chaseTarget(final Unit unit) {
        // Velocity magnitude is 2048 before fixedToInt, twice that of moveToward. Facing is the
        // 8-way index of the velocity turned half around.
        final int b = GLLib.atan2(this.posX - unit.posX, this.posY - unit.posY);
        this.velX = GLLib.fixedToInt(GLLib.cos(b) * 2048);
        this.velY = GLLib.fixedToInt(GLLib.sin(b) * 2048);
        this.setDirectionIndex((angleBetween(this.velX, this.velY) + 4) % 8);
        this.setSpeed(23);
    }

    public final void startCooldown(final int n) {
        if (this.cooldown <= 0) {
            this.cooldown = 3;
        }
    }

    public void setState(final int state) {
        this.state = state;
    }

    public final void setSubKind(final int n) {
        this.attrs[2] = n;
    }

    public final void alignFacing() {
        this.updateRect(3);
        this.updateRect(0);
        this.updateRect(1);
        if (this.getAnim() == 3) {
            this.applyFacing(3);
        }
        else if (this.getAnim() == 0) {
            this.applyFacing(1);
        }
        else if (this.getAnim() == 2) {
            this.applyFacing(4);
        }
        else if (this.getAnim() == 1) {
            this.applyFacing(2);
        }
    }

    public final boolean hasAbility() {
        return this.attrs[7] == 1;
    }

    public final boolean canBeSelected() {
        boolean b;
        if (this.hasMover()) {
            b = false;
        }
        else if (this.canPlaceLocked()) {
            // Units under canPlaceLocked can be selected only in state 22.
            b = (this.isActive() && !this.hasFlag(64) && this.state == 22);
        }
        else {
            b = (this.isActive() && !this.hasFlag(64) && this.state != 16 && this.state != 17 && this.state != 0 && this.state != 12 && this.state != 14 && this.state != 19);
        }
        return b;
    }

    public final void moveToward(final Unit unit) {
        final int b = GLLib.atan2(this.posX - unit.posX, this.posY - unit.posY);
        // Half the velocity magnitude of chaseTarget, with speed 22 instead of 23.
        this.velX = GLLib.fixedToInt(GLLib.cos(b) * 1024);
        this.velY = GLLib.fixedToInt(GLLib.sin(b) * 1024);
        this.setDirectionIndex((angleBetween(this.velX, this.velY) + 4) % 8);
        this.setSpeed(22);
    }

    final void shiftPosition(final int n, final int n2, final int n3, final int n4) {
        if (GameEngine.useSubSteps) {
            // With 2 sub-steps, n = 8 and n3 = 4 move posX by (8 / 2 + 4) / 2 = 4. Without
            // sub-steps the same call moves it by 12.
            final int n5 = n / GameEngine.subSteps + n3;
            final int n6 = n2 / GameEngine.subSteps + n4;
            this.posX += n5 / GameEngine.subSteps;
            this.posY += n6 / GameEngine.subSteps;
        }
        else {
            this.posX = n3 + n + this.posX;
            this.posY = n4 + n2 + this.posY;
        }
    }

    final int adjustByTerrain(int n, final int n2, final int n3) {
        if (n2 == 0) {
            if (n3 >= 5) {
                this.setFlipped(true);
                n = n + 8 - n3;
            }
            else {
                this.setFlipped(false);
                n += n3;
            }
        }
        else if (n2 == 1) {
            if (n3 >= 3 && n3 <= 5) {
                n += 2;
            }
            else if (n3 == 2) {
                ++n;
            }
            else if (n3 == 6) {
                ++n;
                this.setFlipped(true);
                return n;
            }
            this.setFlipped(false);
        }
        else {
            if (n3 >= 5) {
                this.setFlipped(true);
                return n;
            }
            this.setFlipped(false);
        }
        return n;
    }

    public final boolean moveWithCollision(final int n, final int n2, final int n3, final int n4) {
        final boolean airborne = this.hasFlag(512);
        int n5;
        // cooldown3 holds a layer base (70 when airborne, 20 when grounded) minus an offset. The
        // offset is kept so that only the base changes below. Example: 67 gives offset 3, and
        // landing on terrain 1 then makes it 17.
        if (this.cooldown3 > 20) {
            n5 = 70 - this.cooldown3;
        }
        else {
            n5 = 20 - this.cooldown3;
        }
        final int k = n3 - n;
        final int i = n4 - n2;
        // The step count is the larger distance in whole 28-pixel tiles plus one, so no step skips
        // a tile. Example: 100 px across and 30 px down gives max(3, 1) + 1 = 4 steps of 25 px
        // each.
        final int n6 = GLLib.max((GLLib.abs(k) >> 8) / 28, (GLLib.abs(i) >> 8) / 28) + 1;
        final int n7 = k / n6;
        final int n8 = i / n6;
        int n9 = n2;
        int n10 = n;
        int n11 = 0;
        MapCell mapCell;
        // Step towards the target about one tile at a time and stop at the first impassable point.
        while (true) {
            if (n11 >= n6) {
                mapCell = new MapCell(n3, n4);
                break;
            }
            n10 += n7;
            n9 += n8;
            if (!this.isPassable(n10, n9)) {
                mapCell = new MapCell(n10, n9);
                break;
            }
            ++n11;
        }
        final MapCell mapCell2 = new MapCell(n3, n4);
        // Terrain is read at the start point, in pixels, and it updates the layer whether or not
        // the path is clear.
        final int ba = GameEngine.terrainAt(n >> 8, n2 >> 8);
        if (ba == 12) {
            this.addFlag(512);
            this.cooldown3 = 70 - n5;
        }
        else if (ba == 1) {
            this.removeFlag(512);
            this.cooldown3 = 20 - n5;
        }
        else if (ba == 13) {
            this.addFlag(32768);
            if (airborne) {
                this.addFlag(512);
                this.cooldown3 = 70 - n5;
            }
            else {
                this.removeFlag(512);
                this.cooldown3 = 20 - n5;
            }
        }
        // True when the path is clear or the first blocked sample falls in the same pixel as the
        // target.
        return (mapCell2.x >> 8 == mapCell.x >> 8 && mapCell2.y >> 8 == mapCell.y >> 8);
    }

    /**
     * Returns null when there is no sprite and the kind has no sprite index.
     */
    final BitmapFont getTileMap() {
        BitmapFont bitmapFont = null;
        if (this.sprite != null) {
            bitmapFont = this.sprite.getSource();
        }
        else if (GameEngine.spriteIndexByKind[this.kind] >= 0) {
            bitmapFont = GameEngine.sprites[GameEngine.spriteIndexByKind[this.kind]];
        }
        return bitmapFont;
    }

    public final Unit getOwner() {
        if (this.carrier == null) {
            // Cached after the first successful lookup; a null result is looked up again on the
            // next call.
            this.carrier = GameEngine.getActor(this.attrs[5]);
        }
        return this.carrier;
    }

    public final void drawHealthBar(final Graphics graphics) {
        if (!this.hasFlag(64) && this.isActive() && !this.isFrozen() && (GameEngine.activeCutscene == null || !GameEngine.activeCutscene.isPlaying() || !GameEngine.hideHudInCutscene)) {
            // The default bar is 35 by 3 pixels, centered on screenX. n5 is the current value and
            // n4 the maximum. Kinds not listed keep both at 0 and draw nothing.
            int n = 35;
            int n2 = this.screenX - n / 2;
            int n3 = this.screenY;
            int n4 = 0;
            int n5 = 0;
            int n6 = 3;
            switch (this.kind) {
                case 1: {
                    n5 = this.attrs[2];
                    n4 = this.attrs[4];
                    n3 -= 85;
                    break;
                }
                case 12: {
                    if ((this.hasTarget() && !this.targetInRange()) || this.suppressesHealthBar()) {
                        return;
                    }
                    n5 = this.attrs[0];
                    n4 = this.attrs[1];
                    n3 += 8;
                    break;
                }
                case 14: {
                    n5 = this.attrs[0];
                    n4 = this.attrs[1];
                    n3 -= 85;
                    break;
                }
                case 20: {
                    n5 = this.attrs[8];
                    n4 = this.attrs[9];
                    // Kind 20 draws a fixed 110 by 10 bar at screen point 185, 300.
                    n6 = 10;
                    n = 110;
                    n2 = 185;
                    n3 = 300;
                    break;
                }
                case 39: {
                    n5 = this.attrs[6];
                    n4 = this.attrs[5];
                    this.updateRect(1);
                    if (!GameEngine.isEmptyRect(this.hitBox)) {
                        n = GLLib.fixedToInt(this.hitBox[2] - this.hitBox[0]);
                        final int centerX = midpointX(this.hitBox);
                        final int centerY = midpointY(this.hitBox);
                        n2 = (centerX >> 8) - TileMapManager.getScrollX(0) - n / 2;
                        n3 = (centerY >> 8) - TileMapManager.getScrollY(0);
                        break;
                    }
                    break;
                }
            }
            // Drawn only when both values are positive, which also keeps the division below from
            // hitting zero.
            if (n4 > 0 && n5 > 0) {
                graphics.setColor(16777215);
                GLLib.fillRect(graphics, n2, n3, n, n6);
                graphics.setColor(0);
                GLLib.drawRect(graphics, n2, n3, n, n6);
                int color;
                // Red (0xFF0000) at or below a third of the maximum, green otherwise. For example,
                // 10 of 40 is red, since 10 <= 13.
                if (n5 <= n4 / 3) {
                    color = 16711680;
                }
                else {
                    color = 65280;
                }
                graphics.setColor(color);
                // The inner fill spans the width minus one and is at least 1 pixel. Width 35 with
                // 10 of 40 gives 34 * 10 / 40 = 8.
                final int n7 = (n - 1) * n5 / n4;
                GLLib.fillRect(graphics, n2 + 1, n3 + 1, (n7 == 0) ? 1 : n7, n6 - 1);
            }
        }
    }
/**
 * A drawable game unit. paint dispatches on kind, and statics shared by all units collect dirty
 * rectangles and overlap candidates.
 */

    /**
     * While set, paint merges each unit's bounds into dirtyBounds. paint clears it after zeroing
     * the union.
     */
    private static boolean accumulateDirty;
    public static int indicatorStyle;
    private static boolean cageSoundArmed = false;
    private static int overlapCount = 0;
    /**
     * Indices into Game2.units of units that paint may redraw over the current one. Only the first
     * overlapCount entries are read.
     */
    private static short[] overlapIndices = new short[500];
    private static int[] dirtyBounds = new int[4];
    int subState;
    private int clipOffset;
    int[] extraBounds;
    private int palette;
    int depth;
    TileMapManager overlaySprite;
    TileMapManager effectSprite;

    /**
     * Order matters here: the screen position is saved first, then the kind-specific drawing runs,
     * then dirty rectangles and overlapping units are handled. Clip and palette changes made for
     * one unit are undone before it returns.
     */
    public final void paint(Graphics g) {
        if (sprite != null) {
            if (GameEngine.sprites[12] == sprite.getSource() && (sprite.getSequence() == 239 || sprite.getSequence() == 116
                    || sprite.getSequence() == 152 || sprite.getSequence() == 127)) {
                GameEngine.heroPoseSetOneShown = true;
            }
            if (GameEngine.sprites[12] == sprite.getSource() && (sprite.getSequence() == 33 || sprite.getSequence() == 161
                    || sprite.getSequence() == 197 || sprite.getSequence() == 162)) {
                GameEngine.heroPoseSetTwoShown = true;
            }
        }
        // Kind-110 units keep whatever screen position was last set.
        if (kind != 110) {
            saveScreenPos();
        }
        if (this != null) {
            // The union restarts from an all-zero rectangle, and the flag is cleared after one
            // reset.
            if (accumulateDirty) {
                dirtyBounds[0] = 0;
                dirtyBounds[1] = 0;
                dirtyBounds[2] = 0;
                dirtyBounds[3] = 0;
                accumulateDirty = false;
            }
            switch (kind) {
                case 0:
                    {
                        boolean drawLockMarker;
                        if (GameEngine.player.spareUnit != null) {
                            int clipY;
                            int clipH;
                            int clipW;
                            int clipX;
                            // A kind-104 lock target clips the player to that target's own bounds.
                            // bounds[2] and bounds[3] are corners, so the width and height are
                            // taken as differences.
                            if (GameEngine.player.spareUnit.kind == 104) {
                                clipX = GameEngine.toScreenX(GameEngine.player.spareUnit.bounds[0]);
                                clipY = GameEngine.toScreenY(GameEngine.player.spareUnit.bounds[1]);
                                int right = GameEngine.toScreenX(GameEngine.player.spareUnit.bounds[2]);
                                int bottom = GameEngine.toScreenY(GameEngine.player.spareUnit.bounds[3]);
                                drawLockMarker = false;
                                clipH = bottom - clipY;
                                clipW = right - clipX;
                            } else {
                                int frame = getTileMap().getGlyphType(getAnim(), getFrame());
                                int height = getTileMap().getFrameHeight(frame);
                                // Clipping hides the part of the player's frame that the lock
                                // target covers, and the hidden part grows as they get closer. For
                                // example, with a frame 60 high at distance 20, visible is 40,
                                // clipH is 40 and clipOffset is -10. At distance 0, clipH is 30
                                // and clipOffset is -15, which crosses the -14 threshold below.
                                int visible = height - GameEngine.distance(GameEngine.player, GameEngine.player.spareUnit);
                                clipY = GameEngine.player.screenY - height;
                                clipH = height - visible / 2;
                                clipOffset = -(height - clipH) / 2;
                                // When the distance is larger than the frame height, the clip
                                // grows past the frame and the offset comes out positive, so it is
                                // clamped to 0. clipOffset is never positive.
                                if (clipOffset > 0) {
                                    clipOffset = 0;
                                }
                                // Event 9999 is raised on every paint while the overlap is this
                                // deep, except when state is 3 or a dialog is open. In that case
                                // the lock marker is not drawn.
                                if (clipOffset <= -14 && state != 3) {
                                    if (!GameEngine.dialogOpen) {
                                        GameEngine.player.applyHit(null, 9999, 0);
                                    }
                                    clipW = 480;
                                    drawLockMarker = false;
                                    clipX = 0;
                                } else {
                                    clipW = 480;
                                    drawLockMarker = true;
                                    clipX = 0;
                                }
                            }
                            // This clip covers the player's sprite, shadow and effects, and is
                            // reset to the full 480x320 screen before markers and popups.
                            GLLib.setClip(clipX, clipY, clipW, clipH);
                        } else {
                            drawLockMarker = false;
                        }
                        if (isSelectable()) {
                            GameEngine.player.bodyAnim.setPosition(GameEngine.player.screenX, GameEngine.player.screenY);
                            GameEngine.player.bodyAnim.draw();
                        }
                        drawTarget(g);
                        if (GameEngine.player.isEndingState()) {
                            // Both effect levels force palette 4 and turn the swap off for the
                            // draw. The matching calls after the draw turn it back on.
                            setHidden(false);
                            palette = 4;
                        } else if ((GameEngine.player.invulnTicks > 0)) {
                            setHidden(false);
                            palette = 4;
                        } else {
                            palette = attrs[2];
                        }
                        getTileMap().setRemapIndex(attrs[1]);
                        if (palette > 0) {
                            setHidden(false);
                        }
                        // blink while the player is hurt
                        if (GameEngine.player.invulnTicks <= 0 || GLLib.frameCounter % 4 <= 2) {
                            // While hurt, frames whose counter modulo 4 is 3 are skipped, so 3 of
                            // every 4 frames are drawn.
                            renderBody();
                        }
                        if (palette > 0) {
                            setHidden(true);
                        }
                        if (GameEngine.player.isEndingState()) {
                            setHidden(true);
                        } else if ((GameEngine.player.invulnTicks > 0) && !GameEngine.player.isBurstState()) {
                            setHidden(true);
                        }
                        if (state == 72) {
                            BitmapFont sheet = GameEngine.sprites[12];
                            int lastFrame = sheet.getGlyphAdvanceOf(31) - 1;
                            // The reload's countdown attrs[32] starts at the slot's reload time.
                            int maxHealth = GameEngine.player.getSlotLimitBase();
                            // The frame index grows as the countdown runs, reaching lastFrame at
                            // zero. For example, with 11 frames, max 100 and attrs[32] of 30, the
                            // frame is 10*70/100 = 7.
                            sheet.drawItemAt(g, 31, lastFrame * (maxHealth - attrs[32]) / maxHealth, screenX, screenY, 0);
                        } else if (effectSprite != null && effectSprite.getSource() != GameEngine.sprites[9]) {
                            effectSprite.setPosition(screenX, screenY);
                            effectSprite.draw();
                        }
                        GLLib.setClip(0, 0, 480, 320);
                        if (drawLockMarker) {
                            if (overlaySprite == null) {
                                overlaySprite = getOrCreateSprite(GameEngine.sprites[65], overlaySprite, 5, -1);
                            }
                            placeSpriteAt(overlaySprite, screenX, screenY, 0);
                        }
                        if ((PlayerController.popupTop != null || PlayerController.popupBottom != null) && !GameEngine.isEmptyRect(bounds2)) {
                            int x = GameEngine.toScreenX(rectSizeAt(0));
                            int y = GameEngine.toScreenY(rectCountAt(0));
                            // Popups are drawn while running and dropped to null once finished.
                            // The top popup sits 30 pixels above the bottom one.
                            if (PlayerController.popupTop != null) {
                                if (!PlayerController.popupTop.isFinished()) {
                                    placeSpriteAt(PlayerController.popupTop, x, y - 30, sprite.drawFlags);
                                } else {
                                    PlayerController.popupTop = null;
                                }
                            }
                            if (PlayerController.popupBottom != null) {
                                if (!PlayerController.popupBottom.isFinished()) {
                                    placeSpriteAt(PlayerController.popupBottom, x, y, sprite.drawFlags);
                                } else {
                                    PlayerController.popupBottom = null;
                                }
                            }
                        }
                        clipOffset = 0;
                        break;
                    }
                case 1:
                    {
                        boolean drawLockMarker;
                        if (target != null && target.kind == 4) {
                            int frame = getTileMap().getGlyphType(getAnim(), getFrame());
                            int height = getTileMap().getFrameHeight(frame);
                            int visible = height - GameEngine.distance(this, target);
                            int clipY = screenY - height;
                            int clipH = height - visible / 2;
                            // This uses the same clip formula as the player, with no threshold
                            // event.
                            clipOffset = -(height - clipH) / 2;
                            if (clipOffset > 0) {
                                clipOffset = 0;
                            }
                            drawLockMarker = true;
                            GLLib.setClip(0, clipY, 480, clipH);
                        } else {
                            drawLockMarker = false;
                        }
                        if (getAnim() != 94 && getAnim() != 95) {
                            drawTarget(g);
                        }
                        if (!isFrozen() && !hasRole3()) {
                            // The colour shift is applied before the draw and removed right after,
                            // because the sheet is shared with other units.
                            applyRenderState(getTileMap(), true, attrs[16]);
                        }
                        if (state != 34 && state != 13 && state != 14 && state != 17 && state != 18 && state != 35
                                && (!isFrozen() || state == 20)) {
                            setHidden(false);
                        } else {
                            setHidden(true);
                        }
                        getTileMap().setRemapIndex(-1);
                        if (isHighlighted()) {
                            getTileMap().setRemapIndex(1);
                        }
                        placeSprite(sprite, sprite.drawFlags);
                        applyRenderState(getTileMap(), false, attrs[16]);
                        GLLib.setClip(0, 0, 480, 320);
                        if (drawLockMarker) {
                            if (overlaySprite == null) {
                                overlaySprite = getOrCreateSprite(GameEngine.sprites[65], overlaySprite, 5, 1);
                            }
                            placeSpriteAt(overlaySprite, screenX, screenY, 0);
                        } else if (overlaySprite != null && overlaySprite.getSource() == GameEngine.sprites[65]) {
                            overlaySprite = null;
                        }
                        clipOffset = 0;
                        if (effectSprite != null && !effectSprite.isFinished()) {
                            updateRect(0);
                            int x = GameEngine.toScreenX(rectSizeAt(0));
                            int y = GameEngine.toScreenY(rectCountAt(0));
                            placeSpriteAt(effectSprite, x, y, sprite.drawFlags);
                        }
                        if (overlaySprite != null && !drawLockMarker) {
                            updateRect(0);
                            int x = GameEngine.toScreenX(rectSizeAt(0));
                            int y = GameEngine.toScreenY(rectCountAt(0));
                            placeSpriteAt(overlaySprite, x, y, sprite.drawFlags);
                        }
                        if (hasRole3() && !isFrozen()) {
                            drawHealthBar(g);
                            if (bodyAnim == null) {
                                // Created lazily the first time the unit is shown stunned, then
                                // reused.
                                bodyAnim = new TileMapManager(GameEngine.sprites[45], screenX, screenY);
                                bodyAnim.playSequence(0);
                            }
                            if (bodyAnim != null && !bodyAnim.isFinished()) {
                                updateRect(0);
                                int x = GameEngine.toScreenX(rectSizeAt(0));
                                int y = GameEngine.toScreenY(rectCountAt(0));
                                placeSpriteAt(bodyAnim, x, y, sprite.drawFlags);
                            }
                        }
                        break;
                    }
                case 2:
                    if (attrs[0] != 22 && attrs[0] != 23) {
                        if (altSprite != null && state == 1) {
                            if (attrs[0] != 21 && attrs[0] != 11 && attrs[0] != 3 && attrs[0] != 4 && attrs[0] != 5
                                    && attrs[0] != 29) {
                                if (attrs[0] == 7) {
                                    if (altSprite != null) {
                                        if (hasFlag(1)) {
                                            markSpriteFlag(altSprite, true);
                                        }
                                        altSprite.playSequence(attrs[30]);
                                        altSprite.setPosition(screenX, screenY);
                                        altSprite.draw();
                                    }
                                } else {
                                    int trapType = attrs[0];
                                    // The trap is drawn only while its position is inside the view
                                    // and differs from the one stored in attrs[5] and attrs[6].
                                    if (GameEngine.isInside(posX, posY, GameEngine.viewRect)
                                            && (attrs[5] != posX || attrs[6] != posY)) {
                                        drawEffect(g, posX, posY, trapType);
                                        if (GameEngine.debugDraw) {
                                            int left = GameEngine.toScreenX(attrs[8]);
                                            int top = GameEngine.toScreenY(attrs[9]);
                                            int right = GameEngine.toScreenX(attrs[10]);
                                            int bottom = GameEngine.toScreenY(attrs[11]);
                                            // The debug box is drawn in red (0xFF0000).
                                            GLLib.setColor(16711680);
                                            GLLib.drawRect(GLLib.screenGraphics, left, top, right - left, bottom - top);
                                        }
                                    }
                                }
                            } else {
                                if (attrs[0] == 3) {
                                    if (GameEngine.player.slot == 17) {
                                        altSprite.setPaletteId(1);
                                    } else if (GameEngine.player.slot == 18) {
                                        altSprite.setPaletteId(2);
                                    } else if (GameEngine.player.slot == 19) {
                                        altSprite.setPaletteId(3);
                                    }
                                }
                                altSprite.setPosition(screenX, screenY);
                                altSprite.draw();
                            }
                        }
                        if (sprite != null && (state == 3 || state == 4)) {
                            sprite.setPosition(screenX, screenY);
                            sprite.draw();
                        }
                        break;
                    }
                    // This is a return, not a break, so kind-2 units with attrs[0] of 22 or 23
                    // also skip the dirty-rect, overlap and controller steps at the end of paint.
                    return;
                case 3:
                case 15:
                case 29:
                case 32:
                    renderBody();
                    break;
                case 4:
                    if (sprite.getSource() == GameEngine.sprites[6]) {
                        // Level types 0 and 6 force palette 0, and types 1 and 7 force palette 1.
                        // Any other type leaves palette unchanged.
                        if (GameEngine.levelType(GameEngine.currentLevel) != 0 && GameEngine.levelType(GameEngine.currentLevel) != 6) {
                            if (GameEngine.levelType(GameEngine.currentLevel) == 1 || GameEngine.levelType(GameEngine.currentLevel) == 7) {
                                palette = 1;
                                setHidden(false);
                            }
                        } else {
                            palette = 0;
                            setHidden(false);
                        }
                    }
                    drawTarget(g);
                    getTileMap().setRemapIndex(attrs[2]);
                    // The swap is turned off only when palette is above 0, but turned back on for
                    // any unit on sheet 0.
                    if (getTileMap() == GameEngine.sprites[0] && palette > 0) {
                        setHidden(false);
                    }
                    renderBody();
                    if (getTileMap() == GameEngine.sprites[0]) {
                        setHidden(true);
                    }
                    if (effectSprite != null && !effectSprite.isFinished()) {
                        placeSprite(effectSprite, 0);
                    }
                    break;
                case 5:
                    sprite.getSource().setLayer(palette);
                    sprite.setPosition(attrs[1], attrs[2]);
                    if (!GameEngine.player.isLocked()) {
                        sprite.draw();
                    }
                    break;
                case 6:
                    renderBody();
                    if (state == 1) {
                        placeSprite(overlaySprite, 0);
                        break;
                    }
                    if (state == 2) {
                        if (isAttached()) {
                            placeSprite(effectSprite, 0);
                            break;
                        }
                        // The effect sits at the midpoint between this unit and its linked unit.
                        // getLinked must not return null here.
                        Unit linked = getLinked();
                        int x = GameEngine.toScreenX((posX + linked.posX) / 2);
                        int y = GameEngine.toScreenY((linked.posY + posY) / 2);
                        placeSpriteAt(effectSprite, x, y, 0);
                    }
                    break;
                case 7:
                    switch (attrs[0]) {
                        case 43:
                            {
                                if (getAnim() != 0 && getAnim() != 3 || effectSprite == null) {
                                    break;
                                }
                                int step = 10;
                                if (getAnim() == 0) {
                                    int tier = GameEngine.weaponTier(GameEngine.weaponOf(GameEngine.player.getSlot()));
                                    if (tier == 1) {
                                        step = 15;
                                    } else if (tier == 2) {
                                        step = 20;
                                    } else if (tier == 3) {
                                        step = 25;
                                    }
                                }
                                int rate = getAnim() == 3 ? 10 : step;
                                effectSprite.setSoundCode(attrs[3]);
                                int frameCount = sprite.getFrameCount();
                                int frame = sprite.getFrame();
                                // The blend applied above uses last paint's attrs[3], and this
                                // line stores the value for the next paint. For example, weapon
                                // tier 2 gives a step of 20, so frame 3 stores 20*4+100 = 180.
                                attrs[3] = rate * (frame + 1) + 100;
                                // fade out towards the last frame
                                effectSprite.getSource().applyAlpha(0, (frameCount - frame) * 178 / frameCount);
                                placeSprite(effectSprite, effectSprite.drawFlags);
                                effectSprite.setSoundCode(-1);
                                effectSprite.getSource().applyAlpha(0, 255);
                                // This break only leaves the inner switch, so the unit's own
                                // sprite is still painted below after the effect.
                                break;
                            }
                        default:
                            break;
                    }
                    if (this != null) {
                        sprite.getSource().setLayer(palette);
                        sprite.setPosition(screenX, screenY);
                        if (attrs[0] == 1) {
                            if (attrs[3] < 220 && attrs[3] > 0) {
                                cageSoundArmed = true;
                            }
                            // Sound 54 plays once, when attrs[3] is exactly 220 after having been
                            // between 1 and 219. It plays again only after attrs[3] drops back
                            // under 220.
                            if (attrs[3] == 220 && cageSoundArmed) {
                                GameEngine.playSound(54);
                                cageSoundArmed = false;
                            }
                        }
                        sprite.draw();
                    }
                    break;
                case 9:
                    {
                        if (attrs[7] == 2) {
                            screenX = GameEngine.toScreenX(GameEngine.player.posX);
                            screenY = GameEngine.toScreenY(GameEngine.player.posY);
                        } else if (attrs[7] == 4) {
                            screenX = GameEngine.toScreenX(posX);
                            // The unit is held on screen: past the left edge it is drawn at 30,
                            // and past the right edge at 450.
                            if (screenX < 0) {
                                screenX = 30;
                            } else if (screenX > 480) {
                                screenX = 450;
                            }
                            screenY = GameEngine.toScreenY(posY);
                        } else if (attrs[7] == 6) {
                            screenX = 240;
                            screenY = 60;
                        } else {
                            saveScreenPos();
                        }
                        if (GameEngine.sprites[12] == sprite.getSource() && (sprite.getSequence() == 122 || sprite.getSequence() == 139
                                || sprite.getSequence() == 140 || sprite.getSequence() == 142 || sprite.getSequence() == 111
                                || sprite.getSequence() == 242)) {
                            GameEngine.heroPoseSetThreeShown = true;
                        }
                        sprite.getSource().setLayer(palette);
                        sprite.setPosition(screenX, screenY);
                        int sheetIndex;
                        switch (GameEngine.currentRegion) {
                            case 0:
                                sheetIndex = 12;
                                break;
                            case 1:
                                sheetIndex = 57;
                                break;
                            case 2:
                                sheetIndex = 63;
                                break;
                            case 3:
                                sheetIndex = 64;
                                break;
                            case 4:
                                sheetIndex = 62;
                                break;
                            case 5:
                                sheetIndex = 56;
                                break;
                            case 10:
                                sheetIndex = 58;
                                break;
                            case 11:
                                sheetIndex = 60;
                                break;
                            case 15:
                                sheetIndex = 59;
                                break;
                            case 16:
                                sheetIndex = 61;
                                break;
                            default:
                                sheetIndex = 12;
                                break;
                        }
                        if (sprite.getSequence() != 139 && sprite.getSequence() != 140 && sprite.getSequence() != 142
                                && sprite.getSequence() != 152) {
                            sprite.draw();
                        } else {
                            // these animations are taken from the current region's sheet
                            TileMapManager regionSprite = new TileMapManager(GameEngine.sprites[sheetIndex], screenX, screenY);
                            regionSprite.setSequence(sprite.getSequence(), -1);
                            regionSprite.getSource().setLayer(palette);
                            regionSprite.draw();
                        }
                        if (effectSprite != null) {
                            effectSprite.draw();
                        }
                        if (getAnim() == 52) {}
                        break;
                    }
                case 11:
                    // Positions carry 8 fractional bits, so shifting right by 8 gives the tile
                    // coordinate. Nothing is drawn where the tile is 0.
                    if (GameEngine.tileAt(posX >> 8, posY >> 8) != 0) {
                        placeSprite(sprite, sprite.drawFlags);
                        placeSprite(effectSprite, sprite.drawFlags);
                    }
                    break;
                case 12:
                    if (hasRole5()) {
                        palette = 0;
                    } else {
                        palette = 1;
                    }
                    renderBody();
                    if ((isOpening() || isClosing()) && state == 2) {
                        placeSprite(effectSprite, 0);
                    }
                    drawHealthBar(g);
                    break;
                case 14:
                    drawTarget(g);
                    sprite.getSource().setRemapIndex(attrs[4]);
                    if (palette > 0) {
                        setHidden(false);
                    }
                    placeSprite(sprite, sprite.drawFlags);
                    if (palette > 0) {
                        setHidden(true);
                    }
                    drawHealthBar(g);
                    if (effectSprite != null && !effectSprite.isFinished()) {
                        if (bounds2 == null) {
                            updateRect(0);
                        }
                        if (!GameEngine.isEmptyRect(bounds2)) {
                            int x = GameEngine.toScreenX(rectSizeAt(0));
                            int y = GameEngine.toScreenY(rectCountAt(0));
                            placeSpriteAt(effectSprite, x, y, sprite.drawFlags);
                        }
                    }
                    break;
                case 16:
                    {
                        if (attrs[0] == 2) {
                            GameEngine.player.updateRect(0);
                            int centerX = GameEngine.toScreenX(midpointX(GameEngine.player.bounds2));
                            int centerY = GameEngine.toScreenY(midpointY(GameEngine.player.bounds2));
                            // The icon is centred on the player using half of bounds[0]. The label
                            // starts 4 pixels right of the centre.
                            int iconX = centerX - (bounds[0] >> 1);
                            int iconY = centerY - attrs[7];
                            int iconAnim = altSprite.getSequence();
                            altSprite.getSource().drawItemAt(g, iconAnim, 0, iconX, iconY, 0);
                            boolean showCount;
                            String label;
                            switch (iconAnim) {
                                case 7:
                                    if (GameEngine.player.isGroupA()) {
                                        label = "";
                                        showCount = true;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                                case 27:
                                    if (GameEngine.player.isGroupB()) {
                                        label = "";
                                        showCount = true;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                                case 35:
                                    if (GameEngine.player.isGroupC()) {
                                        label = "";
                                        showCount = true;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                                case 54:
                                    if (GameEngine.player.isGroupD()) {
                                        label = "";
                                        showCount = true;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                                default:
                                    if (iconAnim != 3 && iconAnim != 70 && iconAnim != 74) {
                                        label = "x 1";
                                        showCount = false;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                            }
                            // For the stackable icons, the label is replaced with the live count
                            // of the selected slot's item. Otherwise it stays empty or is "x 1".
                            if (showCount) {
                                int item = PlayerController.resolveDir(GameEngine.player.getSlot());
                                int count = GameEngine.player.getAttr(item);
                                label = new StringBuffer().append("x ").append(count).toString();
                            }
                            int labelX = centerX + 4;
                            int labelY = centerY - attrs[7];
                            GameEngine.fonts[3].setLayer(4);
                            GameEngine.fonts[3].drawText(g, label, labelX, labelY, 6);
                            break;
                        }
                        sprite.setPosition(attrs[6], attrs[7]);
                        sprite.draw();
                        int iconX = attrs[6] + bounds[0];
                        int iconY = attrs[7] + bounds[1];
                        altSprite.getSource().drawItemAt(g, altSprite.getSequence(), 0, iconX, iconY, 0);
                        int textX = attrs[6] + bounds2[0];
                        int textY = attrs[7] + bounds2[1];
                        String text = GameEngine.getStringByIndex(attrs[8]);
                        short[] lines = GameEngine.fonts[5].layoutTextLines(text, bounds2[2], bounds2[3]);
                        GameEngine.fonts[5].drawTextLines(g, text, lines, textX, textY, 0, lines[0], 3);
                        break;
                    }
                case 19:
                    sprite.getSource().setLayer(palette);
                    sprite.setPosition(screenX, screenY);
                    sprite.draw();
                    break;
                case 20:
                    if (attrs[10] > 0) {
                        palette = 1;
                    } else {
                        palette = 0;
                    }
                    placeSprite(sprite, sprite.drawFlags);
                    if (GameEngine.levelType(GameEngine.currentLevel) == 8 && GameEngine.hintsEnabled && GameEngine.isTutorial()) {
                        GameEngine.focusedUnit = this;
                    }
                    break;
                case 22:
                    drawTarget(g);
                    if (state == 14 || state == 27 || state == 26 || state == 13) {
                        setHidden(true);
                    } else {
                        setHidden(false);
                    }
                    placeSprite(sprite, sprite.drawFlags);
                    if (effectSprite != null && !effectSprite.isFinished()) {
                        updateRect(0);
                        int x = GameEngine.toScreenX(rectSizeAt(0));
                        int y = GameEngine.toScreenY(rectCountAt(0));
                        placeSpriteAt(effectSprite, x, y, sprite.drawFlags);
                    }
                    break;
                case 24:
                    {
                        placeSprite(sprite, sprite.drawFlags);
                        boolean showPrompt;
                        // A negative attrs[11] never shows the prompt. Otherwise it shows when
                        // near the player, or when reachable and not yet opened.
                        if (attrs[11] >= 0) {
                            if (isNearPlayer()) {
                                showPrompt = true;
                            } else if (isReachable()) {
                                showPrompt = !isOpened();
                            } else {
                                showPrompt = false;
                            }
                        } else {
                            showPrompt = false;
                        }
                        if (showPrompt) {
                            showPrompt();
                        }
                        break;
                    }
                case 26:
                    renderBody();
                    break;
                case 31:
                    sprite.getSource().setLayer(palette);
                    sprite.setPosition(screenX, screenY);
                    sprite.draw();
                    break;
                case 33:
                    if (attrs[0] == 1) {
                        // With attrs[0] equal to 1, the rectangle follows the world position and
                        // is hidden while the player is invisible.
                        screenX = GLLib.fixedToInt(posX);
                        screenY = GLLib.fixedToInt(posY);
                    }
                    if (attrs[0] == 1 && GameEngine.player.isHolding()) {
                        break;
                    }
                    // A negative attrs[1] selects an opaque fill, and any other value selects an
                    // alpha fill.
                    if (attrs[1] < 0) {
                        GLLib.setColor(attrs[2]);
                        GLLib.fillRect(g, screenX, screenY, attrs[3], attrs[4]);
                        break;
                    }
                    GLLib.setARGBColor(attrs[2]);
                    GLLib.fillAlphaRect(g, screenX, screenY, attrs[3], attrs[4]);
                    break;
                case 36:
                    renderBody();
                    break;
                case 37:
                    renderBody();
                    break;
                case 39:
                    if (sprite.getSource() == GameEngine.sprites[6]) {
                        if (GameEngine.levelType(GameEngine.currentLevel) != 0 && GameEngine.levelType(GameEngine.currentLevel) != 6) {
                            if (GameEngine.levelType(GameEngine.currentLevel) == 1 || GameEngine.levelType(GameEngine.currentLevel) == 7) {
                                palette = 1;
                                setHidden(false);
                            }
                        } else {
                            palette = 0;
                            setHidden(false);
                        }
                    }
                    // Sprites on sheet 6 always use palette index 0, whatever palette was computed
                    // above.
                    if (GameEngine.sprites[6] == sprite.getSource()) {
                        sprite.setPaletteId(0);
                    } else {
                        sprite.setPaletteId(palette);
                    }
                    sprite.setPosition(screenX + attrs[9], screenY + attrs[10]);
                    sprite.draw();
                    // Status is drawn only when bit 0x200 of attrs[4] is set, state is 0 and
                    // attrs[5] is positive.
                    if ((attrs[4] & 0x200) != 0 && state == 0 && attrs[5] > 0) {
                        drawHealthBar(g);
                    }
                    if (effectSprite != null && !effectSprite.isFinished()) {
                        int x = GameEngine.toScreenX(rectSizeAt(3));
                        int y = GameEngine.toScreenY(rectCountAt(3));
                        placeSpriteAt(effectSprite, x, y, sprite.drawFlags);
                    }
                    if (bodyAnim != null) {
                        int x = GameEngine.toScreenX(midpointX(bounds));
                        int y = GameEngine.toScreenY(midpointY(bounds));
                        placeSpriteAt(bodyAnim, x, y, sprite.drawFlags);
                    }
                    break;
                case 40:
                    renderBody();
                    break;
                case 41:
                    drawTarget(g);
                    if (isSelectable() && !hasFlag(64) && isActive() && !isHidden()) {
                        int current;
                        int maximum;
                        if (kind == 41) {
                            current = attrs[1];
                            maximum = attrs[2];
                        } else if (kind == 1) {
                            current = attrs[2];
                            maximum = attrs[4];
                        } else {
                            current = 0;
                            maximum = 0;
                        }
                        // Assumes attrs[2] is positive. In this branch kind is 41, so the values
                        // always come from attrs[1] and attrs[2].
                        int tenths = current * 10 / maximum;
                        // A full bar uses frame 0, and each missing tenth adds one. For example,
                        // 35 of 100 gives tenths 3 and frame 7, so sheet frame 106 is drawn. 5 of
                        // 100 rounds to tenths 0 but gets frame 9 instead of 10, so any remaining
                        // health still shows; only 0 shows frame 10.
                        int barFrame = current >= maximum ? 0 : tenths == 0 && current > 0 ? 9 : 10 - tenths;
                        GameEngine.sprites[17].drawFrame(g, barFrame + 99, screenX, screenY, 0);
                    }
                    renderBody();
                    if (effectSprite != null && !effectSprite.isFinished() || overlaySprite != null) {
                        updateRect(0);
                        if (!GameEngine.isEmptyRect(bounds2)) {
                            int x = GameEngine.toScreenX(rectSizeAt(0));
                            int y = GameEngine.toScreenY(rectCountAt(0));
                            if (effectSprite != null && !effectSprite.isFinished()) {
                                placeSpriteAt(effectSprite, x, y, sprite.drawFlags);
                            }
                            if (overlaySprite != null && !overlaySprite.isFinished()) {
                                placeSpriteAt(overlaySprite, x, y, sprite.drawFlags);
                            }
                        }
                    }
                    if (bodyAnim != null) {
                        int[] anchor = sprite.getFrameData(null, 0, 0);
                        if (anchor != null) {
                            // Anchor offsets are in pixels, so they are shifted into the 8-bit
                            // fixed-point world space before being added.
                            int anchorX = posX + (anchor[0] << 8);
                            int anchorY = (anchor[1] << 8) + posY;
                            int x = GameEngine.toScreenX(anchorX);
                            int y = GameEngine.toScreenY(anchorY);
                            placeSpriteAt(bodyAnim, x, y, sprite.drawFlags);
                        }
                    }
                    break;
                case 42:
                    drawCustom();
                    break;
                case 43:
                    renderBody();
                    break;
                case 100:
                    depth = 100;
                    if (isActive()) {
                        if (attrs[0] == 6) {
                            // The countdown is not drawn in chapter 11 of level type 10 at the
                            // last step.
                            if (GameEngine.levelType(GameEngine.currentLevel) == 10 && GameEngine.chapter == 11
                                    && GameEngine.progress(GameEngine.chapter, GameEngine.mission) == GameEngine.stepCount(GameEngine.chapter) - 1) {
                                break;
                            }
                            drawCost(g, cooldown2);
                            break;
                        }
                        if (attrs[0] == 22) {}
                    }
                    break;
                case 109:
                    sprite.getSource().setLayer(palette);
                    if (attrs[6] == 3) {
                        sprite.setPosition(GameEngine.toScreenX(GameEngine.player.posX), GameEngine.toScreenY(GameEngine.player.posY));
                    } else {
                        sprite.setPosition(screenX, screenY);
                    }
                    sprite.draw();
                    break;
                case 114:
                    renderBody();
                    break;
                case 200:
                    drawRects(GLLib.screenGraphics);
                    break;
                case 201:
                    drawRects(GLLib.screenGraphics);
                    break;
                case 203:
                    TileMapManager.drawAll(GLLib.screenGraphics, 4);
                    break;
                default:
                    break;
            }
            // Dirty-rect and overlap work runs only when the player is not transitioning, is not
            // in state 74 with substate 51 to 53, and this unit is one of the listed kinds or has
            // flag 4096.
            if (!GameEngine.player.isInCutscene()
                    && (GameEngine.player.state != 74 || GameEngine.player.subState != 51 && GameEngine.player.subState != 52
                            && GameEngine.player.subState != 53)
                    && (kind == 0 || kind == 14 || kind == 15 || kind == 24 || kind == 11 || kind == 1 || kind == 41
                            || kind == 22 || hasFlag(4096))) {
                updateRect(3);
                int[] rect = bounds;
                if (accumulateDirty) {
                    rect = dirtyBounds = GameEngine.unionRect(dirtyBounds, bounds);
                }
                if (accumulateDirty && kind == 41) {
                    BitmapFont sheet = GameEngine.sprites[17];
                    int[] frameRect = GameEngine.tempRect;
                    // frameRect works in whole pixels, so the position is shifted down by 8 and
                    // the result shifted back up before the union with fixed-point bounds.
                    sheet.getFrameBounds(frameRect, 99, posX >> 8, posY >> 8, sprite.drawFlags);
                    frameRect[0] <<= 8;
                    frameRect[1] <<= 8;
                    frameRect[2] <<= 8;
                    frameRect[3] <<= 8;
                    dirtyBounds = GameEngine.unionRect(dirtyBounds, GameEngine.tempRect);
                }
                if (accumulateDirty && kind == 0 && state != 56 && state != 55) {
                    TileMapManager body = GameEngine.player.bodyAnim;
                    drawQuad(body.getSource(), GameEngine.tempRect, body.getSequence(), body.getFrame(), posX, posY, 0);
                    dirtyBounds = GameEngine.unionRect(dirtyBounds, GameEngine.tempRect);
                }
                // Only units with depth from -10 to 49 are recorded, and at most 30 per pass, into
                // the 30 rows of costTable that drawRects redraws the foreground over. The values
                // are copied because rect may be the shared bounds array, which is reused.
                if (depth >= -10 && depth < 50 && rectCount < 30) {
                    costTable[rectCount][0] = rect[0];
                    costTable[rectCount][1] = rect[1];
                    costTable[rectCount][2] = rect[2];
                    costTable[rectCount][3] = rect[3];
                    rectCount++;
                }
                // redraw overlapping units that must stay in front, clipped to the shared area
                for (int i = 0; i < overlapCount; i++) {
                    Unit other = GameEngine.units[overlapIndices[i]];
                    // Another unit is redrawn over this one only if it has flag 0x100, this unit
                    // does not win isHigherPriority, and both units have, or both lack, flag 1024.
                    if ((other.flags & 0x100) != 0 && !isHigherPriority(this, other)
                            && (hasFlag(1024) && other.hasFlag(1024) || !hasFlag(1024) && !other.hasFlag(1024))) {
                        other.updateRect(3);
                        int[] otherRect = other.bounds;
                        // The intersection is taken in world coordinates before converting to
                        // screen, and an empty or negative overlap draws nothing.
                        int left = GameEngine.toScreenX(GLLib.max(rect[0], otherRect[0]));
                        int top = GameEngine.toScreenY(GLLib.max(rect[1], otherRect[1]));
                        int right = GameEngine.toScreenX(GLLib.min(rect[2], otherRect[2]));
                        int bottom = GameEngine.toScreenY(GLLib.min(rect[3], otherRect[3]));
                        int width = right - left;
                        int height = bottom - top;
                        boolean overlaps;
                        if (width > 0 && height > 0) {
                            GLLib.setClip(left, top, width, height);
                            overlaps = true;
                        } else {
                            overlaps = false;
                        }
                        if (overlaps) {
                            other.saveScreenPos();
                            other.sprite.getSource().setLayer(other.palette);
                            other.sprite.setPosition(other.screenX, other.screenY);
                            other.sprite.draw();
                            // The full-screen clip is restored after each redraw, so the next
                            // overlap and later units are not drawn inside this clip.
                            GLLib.setClipRect(GLLib.screenGraphics, 0, 0, 480, 320);
                        }
                    }
                }
            }
            // The controller is drawn only while gameState is 18.
            if (animator != null && GameEngine.gameState == 18) {
                animator.render();
            }
        }
    }

    /**
     * Keeps bit 0 of flags and of the sprite transform in step. Requires a sprite.
     */
    final void setFlipped(boolean flipped) {
        if (flipped) {
            flags |= 1;
            sprite.drawFlags |= 1;
        } else {
            flags &= ~1;
            sprite.drawFlags &= ~1;
        }
    }

    /**
     * A negative anim returns false and changes nothing. Otherwise a kind-9 companion is created
     * on first use, or the existing one is moved and reanimated.
     */
    final boolean attachCompanion(int anim, int x, int y) {
        boolean attached;
        if (anim < 0) {
            attached = false;
        } else if (companion == null) {
            short[] params = new short[15];
            params[0] = 9;
            params[1] = -1;
            // The coordinates are cast to short, so values outside -32768..32767 wrap.
            params[2] = (short) x;
            params[3] = (short) y;
            params[4] = (short) anim;
            params[7] = 50;
            params[8] = 50;
            params[9] = 0;
            params[10] = 0;
            params[11] = 0;
            params[5] = 0;
            params[6] = 100;
            params[13] = 0;
            params[14] = 0;
            Unit created = createActor(9, params);
            // If creation fails, companion stays null and false is returned, so a later call
            // retries the creation.
            if (created != null) {
                companion = created;
                // attrs[7] of 3 makes the companion take its screen position from its own saved
                // position in paint.
                companion.attrs[7] = 3;
                // The companion shares this unit's flag 1024, so the overlap pass treats both
                // units as the same layer.
                if (hasFlag(1024)) {
                    companion.addFlag(1024);
                }
                attached = true;
            } else {
                attached = false;
            }
        } else if (companion != null) {
            companion.setAnim(anim, -1);
            // An existing companion takes x and y as given, without the short cast used at
            // creation.
            companion.posX = x;
            companion.posY = y;
            attached = true;
        } else {
            attached = false;
        }
        return attached;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
/**
 * A game object whose per-frame behaviour is picked by kind in tick(); attrs holds parameters
 * whose meaning depends on kind and, for kinds 2, 100 and 104, on a sub-type in attrs[0] or
 * attrs[2]. Positions use 8 fractional bits, so n << 8 is n whole units (42 << 8 = 10752) and >> 8
 * turns a position back into whole units.
 */

    /**
     * Static countdown for type-23 groups of kind 100, shared by all units rather than kept per
     * group.
     */
    private static int s_word;

    /**
     * Runs one frame for this unit. Sprites advance first, then the modal-cutscene check, then the
     * animator, then the kind-specific behaviour, so a unit held by a cutscene still animates.
     * Returning early only skips the later steps.
     */
    void tick(boolean bConsiderEnabled) {
        tickCooldown();
        syncFlagsToBody();
        int delta = GLLib.frameDeltaMs;
        // Integer division, so with a time scale the frame delta is truncated. A delta of 5 at
        // scale 2 advances sprites by 2.
        if (GameEngine.useTimeScale)
            delta /= GameEngine.timeScale;
        boolean shouldAnim = isCooldownReady();
        if (shouldAnim) {
            // Flag 536870912 stops only the main sprite; the other three sprites keep advancing.
            if (!hasFlag(536870912) && sprite != null)
                sprite.advanceFrame(delta);
            if (altSprite != null)
                altSprite.advanceFrame(delta);
            if (effectA != null)
                effectA.advanceFrame(delta);
            if (bodyAnim != null)
                bodyAnim.advanceFrame(delta);
        }
        if (GameEngine.cutscene != null && GameEngine.cutscene.modal) {
            // While a modal cutscene runs, every unit with flag 4 freezes after animating, except
            // kinds 103, 33, 14 and 7.
            if (kind != 103 && kind != 33 && kind != 14 && kind != 7) {
                if ((flags & 4) != 0)
                    return;
            }
        }
        if (animator != null) {
            animator.update();
            // The animator is dropped as soon as it stops playing, so later code can treat null as
            // "no animation running".
            if (!animator.isActive())
                animator = null;
        }
        // A caller that passes true only lets flying units go past this point.
        if (bConsiderEnabled && !isFlying())
            return;
        // Flag 64 keeps the sprites animating but skips all behaviour below.
        if (hasFlag(64))
            return;
        switch (kind) {
            case -1:
                finish();
                break;
            case 1:
                updateBehaviour();
                break;
            case 2: {
                // Projectile sub-types. 2 and anything above 29 do nothing. The state runs 0 (set
                // up), 1 (moving), 2 (impact and removal), with 4 as a fade that ends in 2.
                switch (attrs[0]) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                        if (state == 0) {
                            // Sub-type 7 flies a quadratic curve. Start is attrs[1..2] in whole
                            // units, end is attrs[5..6], and the control point is attrs[26..27].
                            if (attrs[0] == 7) {
                                attrs[24] = attrs[1] << 8;
                                attrs[25] = attrs[2] << 8;
                                if (target2 != null) {
                                    attrs[5] = target2.posX;
                                    // The end point sits 42 units (10752) above the target's or
                                    // player's feet.
                                    attrs[6] = target2.posY - (42 << 8);
                                } else {
                                    attrs[5] = GameEngine.player.posX;
                                    attrs[6] = (GameEngine.player.posY - (42 << 8));
                                }
                                // attrs[28] is the path length and attrs[29] the progress;
                                // progress starts at 15 and gains 15 per tick.
                                attrs[28] = GameEngine.distance(attrs[24], attrs[25], attrs[5], attrs[6]);
                                attrs[29] = 15;
                                attrs[26] = (int) ((attrs[24] + attrs[5]) / 2);
                                // The control point lies midway in X and 42 units above the higher
                                // of the two ends (the smaller Y), which bends the path upward.
                                attrs[27] = (int) ((attrs[25] < attrs[6] ? attrs[25] : attrs[6]) - (42 << 8));
                            } else {
                                attrs[5] = posX;
                                attrs[6] = posY;
                            }
                            state = 1;
                            // The first step along attrs[12..13] is applied once here, scaled like
                            // the per-tick steps in state 1.
                            attrs[10] += (int) (attrs[12] / GameEngine.timeScale);
                            attrs[11] += (int) (attrs[13] / GameEngine.timeScale);
                        } else if (state == 1) {
                            // Flag 1024 marks the alternate world. A projectile whose flag does
                            // not match the current world is removed. finish() does not return, so
                            // the rest of this tick still runs.
                            if ((GameEngine.isAltWorld() && !hasFlag(1024))
                                    || (!GameEngine.isAltWorld() && hasFlag(1024))) {
                                finish();
                            }
                            if (attrs[0] == 24) {
                                // Sub-type 24 gets a fixed horizontal speed of 7 units (1792) each
                                // tick before forces are applied.
                                velX = 7 << 8;
                                applyForces();
                            }
                            if (attrs[0] == 7) {
                                // Curve parameter = progress * bezierScale / length. For a length
                                // of 150 the parameter reaches bezierScale after 10 ticks (15 *
                                // 10). The progress step ignores timeScale.
                                GLLib.bezier(GameEngine.toScreenX(attrs[24]), GameEngine.toScreenY(attrs[25]),
                                        GameEngine.toScreenX(attrs[26]), GameEngine.toScreenY(attrs[27]),
                                        GameEngine.toScreenX(attrs[5]), GameEngine.toScreenY(attrs[6]),
                                        (attrs[29] * GLLib.bezierScale) / attrs[28]);

                                screenX = GLLib.bezierX;
                                screenY = GLLib.bezierY;
                                // Called after screenX/screenY hold the new curve point, so it
                                // works on this frame's position.
                                restoreScreenPos();
                                attrs[29] += 15;
                                // Arrival needs both closeness (15 or less) and being level with
                                // or below the end point.
                                if (GameEngine.distance(posX, posY, attrs[5], attrs[6]) <= 15 && posY >= attrs[6]) {
                                    // Only a creator of kind 20 keeps the projectile for the
                                    // state-2 impact; otherwise it is removed with no impact
                                    // spawn.
                                    if (this.creator == null || this.creator.kind != 20)
                                        finish();
                                    else
                                        state = 2;
                                }
                            } else {
                                // These sub-types keep moving anywhere. All others move only while
                                // inside the view rectangle grown by 28 units (7168) on each side,
                                // and are sent to impact once they leave it.
                                if (attrs[0] == 17
                                        || attrs[0] == 18
                                        || attrs[0] == 21
                                        || attrs[0] == 11
                                        || attrs[0] == 1
                                        || attrs[0] == 28
                                        || attrs[0] == 29
                                        || GameEngine.pointInBounds(posX, posY, GameEngine.viewRect[0]
                                        - (28 << 8), GameEngine.viewRect[1] - (28 << 8),
                                        GameEngine.viewRect[2] + (28 << 8), GameEngine.viewRect[3] + (28 << 8))) {
                                    posX += (int) (attrs[3] / GameEngine.timeScale);
                                    posY += (int) (attrs[4] / GameEngine.timeScale);
                                    attrs[10] += (int) (attrs[12] / GameEngine.timeScale);
                                    attrs[11] += (int) (attrs[13] / GameEngine.timeScale);
                                    attrs[8] += (int) (attrs[12] / GameEngine.timeScale);
                                    attrs[9] += (int) (attrs[13] / GameEngine.timeScale);
                                    // Altitude drops one unit (256) per tick, divided by the time
                                    // scale.
                                    altitude -= (int) (256 / GameEngine.timeScale);
                                    // Once the projectile is more than 70 from attrs[5..6], that
                                    // point is dragged along by the same velocity, so the gap
                                    // stops growing.
                                    if (GameEngine.distance(posX, posY, attrs[5], attrs[6]) > 70) {
                                        attrs[5] += (int) (attrs[3] / GameEngine.timeScale);
                                        attrs[6] += (int) (attrs[4] / GameEngine.timeScale);
                                    }
                                    if (attrs[0] == 12) {
                                        // Sub-type 12 flies as far as sub-type 22, then is taken
                                        // off to the origin.
                                        if (GameEngine.distance(attrs[1] << 8, attrs[2] << 8,
                                                posX, posY) >= (212 >> 1)) {
                                            posX = posY = 0;
                                            attrs[19] = 0;
                                            state = 2;
                                        }
                                    } else {
                                        if (attrs[0] == 15 || attrs[0] == 17
                                                || attrs[0] == 18) {
                                            // Sub-types 15, 17 and 18 land when they reach Y
                                            // attrs[18], snapping to (attrs[17], attrs[18]).
                                            if (posY >= attrs[18]) {
                                                state = 2;
                                                posX = attrs[17];
                                                posY = attrs[18];
                                            }
                                        } else if (attrs[0] == 22) {
                                            // Sub-type 22 expires once it is more than 106 (212 >>
                                            // 1) from its start point attrs[1..2].
                                            if (GameEngine.distance(attrs[1] << 8, attrs[2] << 8, posX, posY) > (212 >> 1)) {
                                                attrs[19] = 0;
                                                state = 2;
                                            }
                                        } else if (attrs[0] == 24 && posY <= attrs[18]) {
                                            state = 2;
                                            posY = attrs[18];
                                        }
                                    }
                                } else {
                                    // Leaving the view forces attrs[19] = 0 (the default impact),
                                    // except for sub-type 23.
                                    attrs[19] = 0;
                                    if (attrs[0] == 23) {
                                        // attrs[1] is in whole units, hence the compare against
                                        // posX >> 8. The projectile is pinned to the view edge on
                                        // the side it is moving toward.
                                        if (attrs[1] < (posX >> 8))
                                            posX = GameEngine.viewRect[2];
                                        else
                                            posX = GameEngine.viewRect[0];
                                        attrs[19] = 1;
                                    }
                                    state = 2;
                                }
                            }
                        } else if (state == 2) {
                            // With flag 65536 the projectile stays in state 2 and is neither
                            // removed nor given an impact.
                            if ((flags & 65536) == 0) {
                                // Removal comes first; the impact spawns below still read this
                                // unit's posX/posY.
                                finish();
                                switch (attrs[0]) {
                                    case 1:
                                    case 6:
                                    case 9:
                                    case 13:
                                    case 25:
                                    case 10:
                                    case 0:
                                    case 8:
                                    case 14:
                                    case 16:
                                    case 20:
                                        // attrs[19] picks the impact: 0 is the kind-22 effect
                                        // (only when attrs[15] is 2 or has an impact effect), 2
                                        // and 3 are kind-11 spawns.
                                        if (attrs[19] == 0) {
                                            if (attrs[15] == 2 || hasImpactEffect(attrs[15])) {
                                                Unit u = GameEngine.spawn(posX, posY, 22, 0);
                                                // The effect inherits the alternate-world flag;
                                                // otherwise the world check would drop it.
                                                if (hasFlag(1024))
                                                    u.addFlag(1024);
                                            }
                                        } else if (attrs[19] == 2)
                                            GameEngine.spawn(posX, posY, 11, 17);
                                        else if (attrs[19] == 3)
                                            GameEngine.spawn(posX, posY, 11, 24);
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                        int i7 = 0;
                                        // Sub-types 4 and 5 spawn variant 3 with sprite 4;
                                        // sub-type 3 spawns variant 0 with sprite 1.
                                        if (attrs[0] == 4 || attrs[0] == 5) {
                                            i7 = 3;
                                        }
                                        Unit enemy = GameEngine.spawn(posX, posY + 0, 43, i7);
                                        enemy.altSprite = enemy.getOrCreateSprite(GameEngine.spriteTemplates[43], enemy.altSprite,
                                                attrs[0] == 4 || attrs[0] == 5 ? 4 : 1, -1);
                                        enemy.attrs[3] = 100;
                                        enemy.addFlag(2048);
                                        // On tile 12 the spawned unit gets flag 512 and depth 70,
                                        // the same pairing the type-32 trigger uses.
                                        if (enemy.getTileHere() == 12) {
                                            enemy.addFlag(512);
                                            enemy.setPosY(70);
                                        }
                                        if (attrs[0] == 5) {
                                            enemy.attrs[11] = 1;
                                        } else {
                                            enemy.attrs[11] = 4;
                                        }
                                        // Shake and sound happen only when checkRectContains(3)
                                        // holds.
                                        if (checkRectContains(3)) {
                                            GameEngine.shakeScreen(10, 10, 16);
                                            GameEngine.playSound(17);
                                        }
                                        break;
                                    case 22:
                                    case 29:
                                        GameEngine.spawn(posX, posY, 22, 0);
                                        break;
                                    case 7:
                                        // With a kind-22 creator the impact spawns at the player,
                                        // 1 unit lower, then hides and detaches the player. It
                                        // only does so if the spawn succeeded.
                                        if (creator != null && creator.kind == 22) {
                                            Unit u = GameEngine.spawn(GameEngine.player.posX, GameEngine.player.posY + 1, 10, 16);
                                            if (u != null) {
                                                u.drawLayer = GameEngine.player.drawLayer;
                                                GameEngine.player.setHolding(true);
                                                GameEngine.player.clearMotion();
                                            }
                                        } else {
                                            if (creator != null && creator.kind == 20) {
                                                // With a kind-20 creator the spawn goes at the curve
                                                // end, one depth step below the player.
                                                Unit u = GameEngine.spawn(attrs[5], attrs[6], 10, 37);
                                                if (u != null)
                                                    u.drawLayer = GameEngine.player.drawLayer - 1;
                                            }
                                        }
                                        break;
                                }
                            }
                        } else if (state == 4) {
                            // State 4 fades out: the alpha in attrs[7] drops by 20 per tick.
                            // Starting at 100, it is applied at 100, 80, 60, 40 and 20, and state
                            // 2 follows on the sixth tick.
                            sprite.getSource().copyAlphaChannel(0, 1);
                            if (attrs[7] <= 0)
                                state = 2;
                            else {
                                GameEngine.applyAlpha(sprite.getSource(), 0, attrs[7]);
                                attrs[7] = attrs[7] - 20;
                            }
                        }
                        break;
                }
            }
            break;
            case 4:
                updateByKind();
                break;
            case 5:
                releaseIfDone();
                break;
            case 6:
                updateKind6();
                break;
            case 7:
                updateState();
                break;
            case 9:
                updateInteraction();
                break;
            case 11:
                updateAttack();
                break;
            case 12:
                updateKind12();
                break;
            case 13:
                updateGroupAi();
                break;
            case 14:
                updatePathFollower();
                break;
            case 15:
                updateByState();
                break;
            case 16:
                updateStage();
                break;
            case 19:
                updateSpawnTargets();
                break;
            case 20:
                updateAi();
                break;
            case 22:
                updateBehavior();
                break;
            case 23:
                resolveTrack();
                break;
            case 24:
                updateMovement();
                break;
            case 31: {
                // Debug hook: stops in the debugger when this unit is on the engine's watch list.
                for (int i = 0; i < GameEngine.watchCount; i++)
                    if (GameEngine.watchList[i] == this)
                        GLLib.breakpoint();
            }
            break;
            case 37:
                updateTargetState();
                break;
            case 36:
                resetCooldown();
                break;
            case 26:
                handleContact();
                break;
            case 39:
                updateBehavior2();
                break;
            case 40: {
                // The partner is fetched and linked units released before the state switch, every
                // tick.
                Unit p2 = GameEngine.getPartner();
                releaseLinked();
                switch (state) {
                    case 0:
                        alignFacing();
                        break;
                    case 1:
                        // State 1 waits for the player or, if present, the partner inside bounds2.
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds2)
                                || (p2 != null && GameEngine.pointInRect(p2.posX, p2.posY, bounds2))) {
                            switch (attrs[1]) {
                                case 0:
                                    switchState(2);
                                    break;
                                case 1:
                                    // Mode 1 steps toward the centre of bounds. The key check
                                    // clears the link and drops to mode 0 before switching, so the
                                    // next cycle goes straight to state 2.
                                    tryStep(127, (bounds[0] + bounds[2]) >> 1, (bounds[1] + bounds[3]) >> 1);
                                    if (GameEngine.isKeyPressed(16416)) {
                                        clearLinked();
                                        attrs[1] = 0;
                                        switchState(2);
                                    }
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (isInState(1))
                            switchState(3);
                        break;
                    case 3:
                        // Leaves state 3 only when neither the player nor the partner (if any) is
                        // inside bounds2.
                        if ((p2 == null && !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds2))
                                || (p2 != null && !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds2)
                                && !GameEngine.pointInRect(p2.posX, p2.posY, bounds2))) {
                            switchState(4);
                        }
                        break;
                    case 4:
                        if (isInState(2))
                            switchState(1);
                        break;
                }
                break;
            }
            case 41:
                updateAI();
                break;
            case 103:
                updateCameraFocus();
                break;
            case 43:
                updateKind43();
                break;
            case 104:
                // Kind 104 is a trigger area; attrs[2] picks what it does. Branches that call
                // finish() fire once.
                switch (attrs[2]) {
                    case 3:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            // attrs[3] == 1 sets spawn point attrs[6] with direction attrs[8]; any
                            // other value resets it.
                            if (attrs[3] == 1) {
                                GameEngine.setSpawnPoint(attrs[6]);
                                GameEngine.setSpawnDirection(attrs[8]);
                            } else {
                                GameEngine.resetSpawnPoint();
                            }
                            finish();
                        }
                        break;
                    case 4:
                        // Countdown that starts once attrs[8] and attrs[9] differ. For example
                        // both at 30: freezeTimer nonzero makes attrs[8] 31, then attrs[9] falls
                        // 29..0 and the level ends on the 30th tick. attrs[9] only falls from
                        // there, so it never meets attrs[8] again.
                        if (attrs[9] != attrs[8]) {
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                GameEngine.finishLevel();
                                finish();
                            }
                            break;
                        }
                        if (freezeTimer != 0)
                            attrs[8]++;
                        break;
                    case 5:
                        if (GameEngine.rectsOverlap(GameEngine.player.bounds, bounds)) {
                            GameEngine.player.foundSecret = true;
                            // attrs[10] is a bit index. Java uses only the low 5 bits of an int
                            // shift, so 32 sets the same bit as 0.
                            GameEngine.secretsFound |= 1 << attrs[10];
                            GameEngine.secretsSaved |= 1 << attrs[10];
                            finish();
                        }
                        break;
                    case 10:
                        // Written every tick, in or out, so among several type-10 triggers the one
                        // ticked last decides.
                        if (canInteract(this, GameEngine.player)
                                && GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds))
                            GameEngine.player.attrs[1] = 1;
                        else
                            GameEngine.player.attrs[1] = -1;
                        break;
                    case 6:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            GameEngine.setSwitch(attrs[3] == 1, attrs[6]);
                            finish();
                        }
                        break;
                    case 7:
                        // Flag 65536 leaves activeTrigger untouched.
                        if (!hasFlag(65536)) {
                            if (attrs[3] == 1)
                                GameEngine.player.target = this;
                            else
                                GameEngine.player.target = null;
                        }
                        break;
                    case 11:
                        if (canInteract(this, GameEngine.player)
                                && !(GameEngine.player.invulnTicks > 0) && !GameEngine.player.isEndingState()
                                && GameEngine.player.state != 24 && !GameEngine.player.isEndingState()
                                && GameEngine.pointInRect(GameEngine.player.posX,
                                GameEngine.player.posY, bounds)) {
                            // attrs[7] is converted to fixed point and stored in this unit's velY.
                            // It is handed to the player except in player state 5, while control
                            // is taken away every tick.
                            velY = GLLib.intToFixed(attrs[7]);
                            if (GameEngine.player.state != 5) {
                                GameEngine.player.velY = velY;
                            }
                            GameEngine.player.setControllable(false);
                            GameEngine.player.clearVelX();
                            GameEngine.player.clearVelY();
                            GameEngine.player.target = this;
                        } else if (GameEngine.player.target == this) {
                            GameEngine.player.target = null;
                        }
                        // Runs every tick, whether or not the player is inside.
                        claimNearby();
                        break;
                    case 12:
                        claimTargets();
                        break;
                    case 13:
                        if (canInteract(this, GameEngine.player)
                                && GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            ((Unit) GameEngine.player).facing = 1;
                            GameEngine.player.creator = this;
                        } else {
                            // Clears facing only if this trigger set the player's creator.
                            if (this == GameEngine.player.creator) {
                                ((Unit) GameEngine.player).facing = 0;
                            }
                        }
                        break;
                    case 14:
                        if (GameEngine.rectsOverlap(bounds, GameEngine.player.hitBox)) {
                            attack(GameEngine.player, 40, 0, 0, 0, -1);
                            // hurtTimer is set to 16 only when not already running; an active
                            // timer is not restarted.
                            if (GameEngine.player.invulnTicks <= 0)
                                GameEngine.player.invulnTicks = 16;
                            // Flashes the whole 480x320 screen.
                            GameEngine.flashScreen(8, 85, 90, 0, 0, 480, 320);
                        }
                        break;
                    case 15:
                        updateHover();
                        break;
                    case 18:
                        if (canInteract(this, GameEngine.player)) {
                            if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                                // Looks the task up only when a different one (or none) is active.
                                if (GameEngine.activeTask == null || GameEngine.activeTask.id != getAttr(15)) {
                                    FrameTask t = findTask(getAttr(15));
                                    if (t != null)
                                        GameEngine.activeTask = t;
                                }
                            }
                        }
                        break;
                    case 20:
                        updateRect(3);
                        for (int i = 0; i < GameEngine.projectileCount; i++) {
                            Unit u = GameEngine.projectiles[i];
                            // Catches projectiles in bounds except sub-types 7, 20, 21 and 28.
                            // Those already in state 2 are skipped, so each is caught once.
                            if (u != null && u.state != 2 && u.attrs[0] != 28 && u.attrs[0] != 20
                                    && u.attrs[0] != 21 && GameEngine.unitInRect(u, bounds) && u.attrs[0] != 7) {
                                // Setting state 2 hands the impact to the projectile's own next
                                // tick.
                                u.state = 2;
                                // Debris lands within 14 units (3584) of the projectile on each
                                // axis.
                                int x = u.posX + GLLib.randomRange(-3584, 3584);
                                int y = u.posY + GLLib.randomRange(-3584, 3584);
                                GameEngine.spawn(x, y, 22, 0);
                                GameEngine.spawn(x, y, 4, GameEngine.randomRange(11, 12));
                            }
                        }
                        break;
                    case 21:
                        updateSpawner();
                        break;
                    case 22:
                        updateTrigger22();
                        break;
                    case 26:
                        // Fires when the tile here is not yet attrs[6]: fills bounds with that
                        // tile, then removes itself.
                        if (attrs[6] != getTileHere()) {
                            GameEngine.fillTiles(bounds[0], bounds[1], bounds[2], bounds[3], attrs[6]);
                            if (attrs[6] == 2 && GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                                GameEngine.player.setState(74);
                            }
                            finish();
                        }
                        break;
                    case 28:
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            GameEngine.shakeScreen(attrs[6], attrs[7], attrs[9]);
                            finish();
                        }
                        break;
                    case 31:
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            // attrs[3] == 1 puts the player into diving (state 51), otherwise out
                            // of it (state 2). Player state 126 is never touched.
                            if (attrs[3] == 1) {
                                if (!GameEngine.player.isInCutscene()
                                        && GameEngine.player.state != 126)
                                    GameEngine.player.setState(51);
                            } else {
                                if (GameEngine.player.isInCutscene()
                                        && GameEngine.player.state != 126) {
                                    GameEngine.player.setState(2);
                                }
                            }
                        }
                        break;
                    case 19:
                        // Skipped while the player is already in state 74, so the state is not
                        // restarted each tick.
                        if (GameEngine.player.state != 74)
                            if (GameEngine.rectsOverlap(bounds, GameEngine.player.bounds))
                                GameEngine.player.setState(74);
                        break;
                    case 32:
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            if (attrs[3] == 1) {
                                // Flag 512 goes with depth 70, clearing it with depth 20. Both are
                                // set only on change.
                                if (!GameEngine.player.hasFlag(512)) {
                                    GameEngine.player.addFlag(512);
                                    GameEngine.player.setPosY(70);
                                }
                            } else if (GameEngine.player.hasFlag(512)) {
                                GameEngine.player.removeFlag(512);
                                GameEngine.player.setPosY(20);
                            }
                        }
                        break;
                    case 34:
                        // Linked units are resolved by id once and then cached in creator and
                        // carrier.
                        if (creator == null)
                            creator = GameEngine.getActor(attrs[16]);
                        if (carrier == null)
                            carrier = GameEngine.getActor(attrs[15]);
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            // attrs[3] == 1 destroys creator and deactivates carrier; otherwise
                            // the roles swap. Repeats every tick the player is inside.
                            if (attrs[3] == 1) {
                                if (creator != null)
                                    creator.reactivate();
                                if (carrier != null)
                                    carrier.deactivate();
                            } else {
                                if (creator != null)
                                    creator.deactivate();
                                if (carrier != null)
                                    carrier.reactivate();
                            }
                        }
                        break;
                    case 36:
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            // Both ids are looked up once, and both units are moved to depth
                            // attrs[14].
                            if (creator == null)
                                creator = GameEngine.getActor(attrs[16]);
                            if (target == null)
                                target = GameEngine.getActor(attrs[15]);
                            if (creator != null)
                                creator.setPosY(attrs[14]);
                            if (target != null)
                                target.setPosY(attrs[14]);
                        }
                        break;
                    case 40:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            // While the player overlaps, spawns every attrs[8] ticks. The first
                            // spawn waits for attrs[9]'s starting value.
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                attrs[9] = attrs[8];
                                // Random point within 20 units (5120) of the player.
                                GameEngine.spawn(GameEngine.randomRange(GameEngine.player.posX - (20 << 8),
                                        GameEngine.player.posX + (20 << 8)),
                                        GameEngine.randomRange(GameEngine.player.posY - (20 << 8),
                                        GameEngine.player.posY + (20 << 8)), 54, 67);
                            }
                        }
                        break;
                    case 42:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                attrs[9] = attrs[8];
                                int rX = GameEngine.randomRange(GameEngine.player.posX - (20 << 8),
                                        GameEngine.player.posX + (20 << 8));
                                int rY = GameEngine.randomRange(GameEngine.player.posY - (20 << 8),
                                        GameEngine.player.posY + (20 << 8));
                                // Uses pooled unit 2 only when it is in state 9. It is moved to
                                // the random point even if no direction is found.
                                Unit a = getPooledUnit(2);
                                if (a != null && a.state == 9) {
                                    a.posX = rX;
                                    a.posY = rY;
                                    // After a miss dir is -1, so the tries run: the random pick,
                                    // then 0, 1, 2.
                                    int dir = GameEngine.randomRange(0, 3);
                                    int rx = rY;
                                    int tyx = rX;
                                    for (int i2 = 0; i2 < 4; i2++) {
                                        dir = (dir + i2) % 4;
                                        // Directions map to odd codes 1, 3, 5, 7. Each probes a
                                        // point 69 units to the side and 123 up or down. Here rx
                                        // carries Y and tyx carries X.
                                        switch (1 + (dir << 1)) {
                                            case 1:
                                                rx = rY - 123 * 256;
                                                tyx = rX + 69 * 256;
                                                break;
                                            case 3:
                                                rx = rY + 123 * 256;
                                                tyx = rX + 69 * 256;
                                                break;
                                            case 5:
                                                tyx = rX - 69 * 256;
                                                rx = rY + 123 * 256;
                                                break;
                                            case 7:
                                                rx = rY - 123 * 256;
                                                tyx = rX - 69 * 256;
                                                break;
                                        }
                                        // Only a probe landing on tile 1 accepts the direction.
                                        if (GameEngine.tileAt(tyx >> 8, rx >> 8) == 1)
                                            break;
                                        dir = -1;
                                    }
                                    if (dir != -1) {
                                        a.performAction(13);
                                        // The stored code is the same odd value the switch uses.
                                        a.attrs[1] = (dir << 1) + 1;
                                    }
                                }
                            }
                        }
                        break;
                    case 43:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                attrs[9] = attrs[8];
                                Unit a = getPooledUnit(3);
                                if (a != null && a.state == 9) {
                                    a.posX = GameEngine.player.posX;
                                    // Placed 50 units (12800) above the player.
                                    a.posY = GameEngine.player.posY - 50 * 256;
                                    a.performAction(10);
                                }
                            }
                        }
                        break;
                    case 41:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                // The next wait is random around attrs[8], within 5 either side.
                                attrs[9] = GameEngine.randomRange(attrs[8] - 5, attrs[8] + 5);
                                // Spawns at a random 480x320 screen point converted to world
                                // coordinates.
                                GameEngine.spawn(GameEngine.screenToWorldX(GameEngine.randomRange(0,
                                        480)), GameEngine.screenToWorldY(GameEngine.randomRange(0, 320)), 46, 3);
                                GameEngine.shakeScreen(4, 4, 4);
                                GameEngine.playSound(17);
                            }
                        }
                        break;
                }
                break;
            case 101:
                updateTaskTrigger();
                break;
            case 109:
                updateKeyTrigger();
                break;
            case 106:
                updateViewLock();
                break;
            case 100: {
                // Watched units (attrs[3..5]) decide what happens to the linked units (attrs[6..8])
                Unit[] p1s = new Unit[3];
                Unit[] p2s = new Unit[3];
                boolean bFind = false;
                for (int i = 0; i < 3; i++) {
                    // For type 34 the ids are not unit ids: a kind-11 unit matches on attrs[6],
                    // any other unit on age. -1 means empty.
                    if (attrs[0] == 34) {
                        int id = attrs[i + 3];
                        Unit a = null;
                        if (id != -1) {
                            for (int j = 0; j < GameEngine.unitCount; ++j) {
                                a = GameEngine.units[j];
                                if (a != null)
                                    if (a.kind == 11) {
                                        if (a.attrs[6] == id)
                                            break;
                                    } else {
                                        if (a.age == id)
                                            break;
                                    }
                                // Clearing on every pass leaves a non-null only when the loop
                                // broke on a match.
                                a = null;
                            }
                        }
                        p1s[i] = a;
                    } else if (attrs[i + 3] >= 0) {
                        p1s[i] = GameEngine.getActor(attrs[i + 3]);
                    }
                    if (attrs[i + 6] >= 0) {
                        p2s[i] = GameEngine.getActor(attrs[i + 6]);
                    }
                    if (p1s[i] != null || p2s[i] != null) {
                        bFind = true;
                    }
                }
                // Without any watched or linked unit the group does nothing, except type 6, which
                // runs on its timer alone.
                if (!bFind && attrs[0] != 6 && attrs[0] != 22)
                    break;
                switch (attrs[0]) {
                    case 0:
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] != null && p1s[i].isActive() && p2s[i] != null)
                                p2s[i].reactivate();
                        }
                        break;
                    case 1:
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] != null && p1s[i].isActive() && p2s[i] != null)
                                p2s[i].deactivate();
                        }
                        break;
                    case 2:
                        for (int i = 0; i < 3; i++) {
                            // Types 2 and 3 treat a missing watched unit as dead.
                            if (p1s[i] == null) {
                                if (p2s[i] != null)
                                    p2s[i].reactivate();
                            } else {
                                if (isDead(p1s[i])) {
                                    if (p2s[i] != null)
                                        p2s[i].reactivate();
                                }
                            }
                        }
                        break;
                    case 3:
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] == null) {
                                if (p2s[i] != null)
                                    p2s[i].deactivate();
                            } else {
                                if (isDead(p1s[i])) {
                                    if (p2s[i] != null)
                                        p2s[i].deactivate();
                                }
                            }
                        }
                        break;
                    case 4:
                        if (!canInteract(this, GameEngine.player) || !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)
                                || GameEngine.player.state == 94)
                            break;

                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].reactivate();
                        }
                        finish();
                        break;
                    case 5:
                        if (canInteract(this, GameEngine.player)
                                && GameEngine.rectsOverlap(bounds, GameEngine.player.hitBox)) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].deactivate();
                            }
                            finish();
                        }
                        break;
                    // && binds tighter than ||, so the timer runs when neither dialog nor popup is
                    // open, or when currentOwner is in state 2 and the timer is not frozen.
                    case 6:
                        if (!GameEngine.isDialogOpen()
                                && !GameEngine.isPopupOpen()
                                || (currentOwner != null
                                && currentOwner.state == 2 && !GameEngine.timerFrozen)) {
                            // Runs at a third of the frame delta and is clamped at 0.
                            if ((cooldown2 -= GLLib.frameDeltaMs / 3) < 0)
                                cooldown2 = 0;
                        }
                        if (cooldown2 <= 0) {
                            finish();
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].reactivate();
                            }
                        }
                        break;
                    case 7:
                        if (GameEngine.player.getBonusA() <= 0 && GameEngine.player.getBonusB() <= 0
                                && GameEngine.player.getMana() <= 0) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].reactivate();
                            }
                        }
                        break;
                    case 8: {
                        boolean clean = true;
                        for (int i = 0; i < 3; i++) {
                            // Missing watched units are ignored, so with none found the linked
                            // units are destroyed at once.
                            if (p1s[i] != null && !isDead(p1s[i])) {
                                clean = false;
                                break;
                            }
                        }
                        if (!clean)
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].reactivate();
                        }
                        finish();
                        break;
                    }
                    case 9: {
                        boolean clean = true;
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] != null && !isDead(p1s[i])) {
                                clean = false;
                                break;
                            }
                        }
                        if (!clean)
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].deactivate();
                        }
                        finish();
                        break;
                    }
                    case 27: {
                        boolean b = true;
                        for (int i = 0; i < 3; i++) {
                            // Every watched unit found must stand inside bounds; missing ones do
                            // not block.
                            if (p1s[i] != null) {
                                if (canInteract(this, p1s[i])
                                        && GameEngine.pointInRect(p1s[i].posX, p1s[i].posY, bounds))
                                    continue;
                                b = false;
                            }
                        }
                        if (!b)
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].reactivate();
                        }
                        finish();
                        break;
                    }
                    case 12:
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] == null) {
                                if (p2s[i] != null) {
                                    GameEngine.triggerUnit(p2s[i], 0);
                                    finish();
                                    // Only exits the loop: the first qualifying linked unit is
                                    // triggered and the group ends.
                                    break;
                                }
                            } else {
                                if (isBlocking(p1s[i])) {
                                    if (p2s[i] != null) {
                                        GameEngine.triggerUnit(p2s[i], 0);
                                        finish();
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 24: {
                        boolean b = true;
                        // No finish() here, so linked units are destroyed again every tick while
                        // all found watched units are active.
                        for (int i = 0; i < 3; i++)
                            if (p1s[i] != null && p1s[i].isActive() == false) {
                                b = false;
                            }
                        for (int i = 0; i < 3; i++) {
                            if (b == true && p2s[i] != null)
                                p2s[i].reactivate();
                        }
                        break;
                    }
                    case 25:
                        if (!canInteract(this, GameEngine.player)
                                || !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds))
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].finish();
                        }
                        finish();
                        break;
                    case 26:
                        if (!canInteract(this, GameEngine.player)
                                || !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds))
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].flags |= 16;
                        }
                        finish();
                        break;
                    case 10:
                        // Integer division: a maximum of 100 fires at 20 or less.
                        if (GameEngine.player.attrs[4] <= GameEngine.player.attrs[3] / 5) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].reactivate();
                            }
                        }
                        break;
                    case 11:
                    case 13:
                    case 14:
                        if (!GameEngine.rectsOverlap(bounds, GameEngine.player.bounds))
                            break;
                        // Only the first linked unit found is triggered.
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null) {
                                GameEngine.triggerUnit(p2s[i], 0);
                                finish();
                                break;
                            }
                        }
                        break;
                    case 28: {
                        boolean bFind2 = false;
                        for (int i = 0; i < 3; i++)
                            if (p1s[i] != null && p1s[i].isTriggered())
                                bFind2 = true;
                        if (bFind2) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].reactivate();
                            }
                            finish();
                        }
                        break;
                    }
                    case 29: {
                        boolean bFind2 = false;
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] == null || !p1s[i].isTriggered())
                                continue;
                            bFind2 = true;
                        }
                        if (bFind2) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].finish();
                            }
                            finish();
                        }
                        break;
                    }
                    case 21:
                        if (!canInteract(this, GameEngine.player)
                                || !GameEngine.rectsOverlap(bounds, GameEngine.player.bounds))
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null) {
                                Unit p1 = p2s[i];
                                p1.facing = 1;
                                p1.setPosY(70);
                            }
                        }
                        finish();
                        break;
                    case 23: {
                        boolean b = true;
                        for (int i = 0; i < 3; i++)
                            if (p1s[i] != null && p1s[i].state != 4) {
                                b = false;
                            }
                        if (b && (s_word -= GLLib.frameDeltaMs) <= 0) {
                            for (int i = 0; i < 3; i++)
                                if (p1s[i] != null)
                                    p1s[i].finish();
                            finish();
                            p2s[0].reactivate();
                            // Also ends the boss wave.
                            GameEngine.bossWaveActive = false;
                            GameEngine.bossWave = null;
                        }
                        break;
                    }
                    case 34: {
                        boolean b = false;
                        for (int i = 0; i < 3; i++)
                            if (p1s[i] != null) {
                                // For a kind-20 watched unit, its linked unit (attrs[6]) is
                                // checked first. Either one must be settled and inside bounds.
                                if (p1s[i].kind == 20) {
                                    Unit u = findLinkedUnit(p1s[i].attrs[6]);
                                    if (u != null && u.isSettled() && canInteract(this, u) && GameEngine.pointInRect(u.posX, u.posY, bounds))
                                        b = true;
                                    else if (canInteract(this, p1s[i]) && p1s[i].isSettled()
                                            && GameEngine.pointInRect(p1s[i].posX, p1s[i].posY, bounds))
                                        b = true;
                                } else if (canInteract(this, p1s[i]) && GameEngine.pointInRect(p1s[i].posX, p1s[i].posY, bounds))
                                    b = true;
                            }
                        if (b) {
                            for (int i = 0; i < 3; i++)
                                if (p2s[i] != null)
                                    p2s[i].reactivate();
                            finish();
                        }
                        break;
                    }
                }
            }
            break;
            case 110: {
                if (attrs[6] == 1) {
                }
            }
            break;
            case 107:
                updateKind107();
                break;
            case 113:
                updateDeploy();
                break;
            case 114:
                updateEntry();
                break;
        }
    }

    /**
     * Forwards to moveTo with flagClr and true.
     */
    public final void placeAt(int x, int y, int direction, int flagClr) {
        updateAction(x, y, flagClr, true);
    }
    private static int eventTimer;
    int drawLayer;

    private void loadObject(final int kind, final short[] array) {
        this.cooldown = 0;
        this.kind = kind;
        this.age = array[1];
        // Positions are stored with 8 fractional bits, so a map value of 10 becomes 2560 (10 <<
        // 8).
        this.posX = array[2] << 8;
        this.posY = array[3] << 8;
        // Called before the switch because the TileMapManager constructors below read screenX and
        // screenY.
        this.saveScreenPos();
        // Defaults: initAnim 0, spriteId -1 (use the per-kind sprite table at the end) and
        // playmode -1 (passed as is to setSequence).
        short initAnim = 0;
        int spriteId = -1;
        int playmode = -1;
        switch (this.kind) {
            case 0: {
                this.attrs = new int[45];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                // attrs[3] keeps the map value even when the harder modes below force attrs[4] to
                // 1.
                this.attrs[3] = (this.attrs[4] = array[7]);
                if (GameEngine.isHardMode() || GameEngine.isExpertMode() || GameEngine.isOneHitMode()) {
                    this.attrs[4] = 1;
                }
                this.attrs[13] = 720;
                this.attrs[11] = 96000;
                // attrs[11] and attrs[12] both start at 96000.
                this.attrs[12] = this.attrs[11];
                this.attrs[33] = array[8];
                this.attrs[34] = 0;
                this.altitude = 12800;
                this.state = 0;
                (this.bodyAnim = new TileMapManager(GameEngine.sprites[17], 0, 0)).setSequence(0, -1);
                break;
            }
            case 1: {
                this.attrs = new int[39];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.facing = (this.attrs[1] = array[9]);
                // 30% of array[7], truncated by integer division: 50 gives 15, 3 gives 0.
                this.attrs[3] = array[7] * 30 / 100;
                // In one-hit mode attrs[2] and attrs[4] drop to 1, but attrs[3] keeps its value
                // from the unmodified array[7].
                this.attrs[2] = (this.attrs[4] = array[7]);
                if (GameEngine.isOneHitMode()) {
                    this.attrs[2] = 1;
                    this.attrs[4] = 1;
                }
                this.attrs[6] = array[11];
                this.attrs[7] = array[8];
                this.attrs[8] = array[12];
                this.attrs[9] = array[14];
                this.attrs[10] = array[15];
                this.attrs[11] = 200;
                this.attrs[12] = 512;
                this.attrs[13] = array[10];
                this.attrs[15] = array[13];
                this.attrs[17] = array[16];
                this.attrs[18] = array[18];
                this.attrs[19] = array[19];
                this.attrs[22] = array[20];
                this.attrs[23] = array[21];
                this.attrs[32] = array[22];
                // Starts with the low ten bits set (0x3FF); array[17] below can only clear bits,
                // never set them.
                this.attrs[16] = 1023;
                // Stationary or fixed-facing objects ignore array[9] and face 0.
                if (this.isStationary() || this.isFixedFacing()) {
                    this.attrs[1] = 0;
                    this.facing = 0;
                }
                // Each set bit of array[17] clears a group of bits in attrs[16].
                int n = 0;
                // Bit 0 clears 0x4, bit 1 clears 0x2 and bit 2 clears 0x30; higher bits clear
                // nothing. Example: array[17] = 5 gives n = 0x34 and attrs[16] = 0x3FF & ~0x34 =
                // 0x3CB (971). A value of 0 clears nothing.
                for (int n2 = 0; (array[17] & 0xFFFF) >> n2 != 0; ++n2) {
                    if ((array[17] >> n2 & 0x1) != 0x0) {
                        if (n2 == 0) {
                            n |= 0x4;
                        }
                        else if (n2 == 1) {
                            n |= 0x2;
                        }
                        else if (n2 == 2) {
                            n |= 0x30;
                        }
                    }
                }
                this.attrs[16] &= ~n;
                break;
            }
            case 2: {
                this.attrs = new int[33];
                // This kind keeps array[0] and the raw map coordinates as well as the shifted
                // position.
                this.attrs[0] = array[0];
                this.attrs[1] = array[2];
                this.attrs[2] = array[3];
                // Same 8-bit fixed-point scaling as posX and posY.
                this.attrs[3] = array[4] << 8;
                this.attrs[4] = array[5] << 8;
                this.attrs[7] = 178;
                this.attrs[16] = array[8];
                this.attrs[22] = array[9];
                this.attrs[21] = -1;
                this.altitude = array[6];
                this.drawLayer = array[7];
                // ORed in, so bits already present in flags are kept.
                this.flags |= 0x808;
                this.state = 0;
                break;
            }
            case 3: {
                break;
            }
            case 4: {
                this.attrs = new int[5];
                this.attrs[0] = array[4];
                this.attrs[1] = (initAnim = array[5]);
                this.flags = array[6];
                this.drawLayer = array[7];
                this.attrs[3] = array[10];
                this.facing = array[11];
                this.attrs[2] = array[12];
                this.attrs[4] = array[13];
                // Unlike kind 7, the sprite index goes through GameEngine.spriteIds.
                spriteId = GameEngine.spriteIds[this.attrs[0]];
                break;
            }
            case 5: {
                this.attrs = new int[3];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.attrs[1] = array[5];
                this.attrs[2] = array[6];
                spriteId = 27;
                // Adds 0xC to any existing flags; sprite 27 plays with mode 1 rather than the
                // default -1.
                this.flags |= 0xC;
                playmode = 1;
                break;
            }
            case 6: {
                this.attrs = new int[7];
                initAnim = array[4];
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[0] = array[7];
                this.attrs[2] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[6] = array[11];
                this.changeState2(0);
                break;
            }
            case 7: {
                this.attrs = new int[12];
                initAnim = (short)(this.attrs[1] = array[5]);
                // Used directly as a sprite index, with no GameEngine.spriteIds lookup.
                spriteId = (this.attrs[0] = array[4]);
                this.attrs[3] = -1;
                this.drawLayer = 101;
                this.flags = 12;
                playmode = 1;
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                this.attrs = new int[10];
                this.attrs[0] = (initAnim = array[4]);
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                this.attrs[3] = 0;
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[6] = array[11];
                this.attrs[7] = array[12];
                this.attrs[8] = array[13];
                this.attrs[9] = array[14];
                this.flags = array[5];
                this.drawLayer = array[6];
                // Every variant except 1 and 5 gets flag 0x10.
                if (this.attrs[7] != 1 && this.attrs[7] != 5) {
                    this.flags |= 0x10;
                    break;
                }
                break;
            }
            case 10: {
                break;
            }
            case 11: {
                this.attrs = new int[8];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[1] = array[7];
                this.attrs[3] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[7] = array[11];
                // Called after attrs is filled, so the first cycle starts from the loaded values.
                this.startCycle(0);
                break;
            }
            case 12: {
                this.attrs = new int[10];
                initAnim = array[4];
                this.flags = array[5];
                this.drawLayer = array[6];
                this.facing = array[7];
                this.attrs[0] = (this.attrs[1] = array[8]);
                this.attrs[2] = array[9];
                this.attrs[3] = array[10];
                this.attrs[5] = array[11];
                this.attrs[7] = array[12];
                this.attrs[8] = array[13];
                this.attrs[9] = array[14];
                // Called after attrs is filled, so motion starts from the loaded values.
                this.changeState(0);
                break;
            }
            case 13: {
                this.attrs = new int[17];
                this.flags = array[4];
                this.drawLayer = array[5];
                this.attrs[0] = array[6];
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                // A map value of -1 becomes Integer.MAX_VALUE, so attrs[2] compares above any real
                // count.
                if (this.attrs[2] == -1) {
                    this.attrs[2] = Integer.MAX_VALUE;
                }
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[5] = array[11];
                // attrs[6] starts as a copy of attrs[5].
                this.attrs[6] = this.attrs[5];
                this.attrs[7] = array[12];
                this.attrs[8] = array[13];
                this.attrs[9] = array[14];
                this.attrs[10] = array[15];
                this.attrs[11] = array[16];
                this.attrs[12] = array[17];
                this.attrs[13] = array[18];
                this.attrs[15] = array[19];
                // Flag 4 is added before the timer starts.
                this.addFlag(4);
                this.startTimer(0);
                break;
            }
            case 14: {
                this.attrs = new int[7];
                spriteId = GameEngine.spriteIds[array[4]];
                initAnim = array[5];
                this.flags = array[6];
                this.drawLayer = array[7];
                this.attrs[0] = (this.attrs[1] = array[8]);
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[2] = array[11];
                this.facing = array[12];
                // Called after attrs is filled, so the first phase sees the loaded values.
                this.startPhase(0);
                break;
            }
            case 15: {
                this.attrs = new int[3];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.attrs[1] = array[7];
                this.flags = array[5];
                this.drawLayer = array[6];
                this.state = 0;
                break;
            }
            case 16: {
                this.flags = array[7];
                this.drawLayer = array[8];
                this.attrs = new int[10];
                this.attrs[0] = array[6];
                // Direction 0 gives +10 and 1 gives -10; any other value leaves attrs[1] at 0.
                if (this.attrs[0] == 0) {
                    this.attrs[1] = 10;
                }
                else if (this.attrs[0] == 1) {
                    this.attrs[1] = -10;
                }
                this.attrs[8] = array[9];
                this.attrs[9] = 3000;
                (this.altSprite = new TileMapManager(GameEngine.sprites[array[4]], this.screenX, this.screenY)).setSequence(array[5], -1);
                initAnim = 36;
                spriteId = 5;
                break;
            }
            case 17: {
                this.attrs = new int[4];
                this.attrs[0] = array[4];
                this.attrs[1] = array[5];
                this.attrs[2] = array[6];
                this.attrs[3] = array[7];
                break;
            }
            case 19: {
                this.attrs = new int[12];
                this.attrs[1] = (initAnim = array[5]);
                this.attrs[4] = array[8];
                // Indexes inside extraSpriteIds are remapped; larger values are used as sprite
                // indexes directly.
                if (array[4] < GameEngine.extraSpriteIds.length) {
                    spriteId = (this.attrs[0] = GameEngine.extraSpriteIds[array[4]]);
                }
                else {
                    spriteId = (this.attrs[0] = array[4]);
                }
                // Keeps the spawn position in the same fixed-point form as posX and posY.
                this.attrs[6] = this.posX;
                this.attrs[7] = this.posY;
                this.flags = array[6];
                this.drawLayer = array[7];
                break;
            }
            case 20: {
                this.attrs = new int[11];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[2] = array[8];
                this.attrs[1] = array[7];
                this.attrs[3] = array[9];
                this.attrs[9] = 5000;
                this.attrs[8] = 5000;
                break;
            }
            case 21: {
                break;
            }
            case 22: {
                this.attrs = new int[22];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[21] = array[9];
                // facing and attrs[21] both come from array[9].
                this.facing = this.attrs[21];
                this.attrs[1] = array[7];
                this.attrs[2] = this.attrs[1];
                // One-hit mode sets both attrs[1] and attrs[2] to 1.
                if (GameEngine.isOneHitMode()) {
                    this.attrs[1] = 1;
                    this.attrs[2] = 1;
                }
                this.attrs[4] = array[8];
                this.attrs[5] = array[10];
                this.attrs[6] = array[12];
                this.attrs[7] = array[14];
                this.attrs[8] = array[15];
                this.attrs[9] = array[13];
                this.attrs[10] = array[11];
                this.attrs[11] = array[16];
                this.attrs[16] = array[17];
                this.attrs[17] = array[18];
                this.attrs[19] = array[19];
                break;
            }
            case 23: {
                this.attrs = new int[8];
                this.attrs[0] = array[5];
                this.attrs[1] = array[6];
                this.attrs[2] = array[7];
                this.attrs[3] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[6] = array[11];
                this.attrs[7] = array[12];
                this.flags = array[4] | 0x4;
                this.drawLayer = 100;
                break;
            }
            case 24: {
                this.attrs = new int[13];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                // Only this field goes through GLLib.convertValue; the others are copied raw.
                this.attrs[1] = GLLib.intToFixed(array[7]);
                this.attrs[2] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[7] = array[11];
                this.attrs[9] = array[12];
                this.attrs[10] = array[13];
                break;
            }
            case 25: {
                break;
            }
            case 26: {
                this.attrs = new int[8];
                spriteId = GameEngine.spriteIds[array[4]];
                initAnim = (short)(this.attrs[0] = array[5]);
                this.attrs[1] = array[6];
                this.drawLayer = array[7];
                this.flags = array[8];
                this.attrs[2] = array[9];
                this.attrs[3] = array[10];
                this.attrs[4] = array[11];
                this.attrs[5] = array[12];
                this.attrs[6] = array[13];
                this.attrs[7] = array[14];
                break;
            }
            case 27: {
                break;
            }
            case 28: {
                break;
            }
            case 29: {
                break;
            }
            case 30: {
                break;
            }
            case 31: {
                this.attrs = new int[2];
                this.attrs[1] = (initAnim = array[5]);
                this.attrs[0] = array[4];
                this.drawLayer = array[7];
                this.flags = array[6];
                spriteId = GameEngine.spriteIds[this.attrs[0]];
                break;
            }
            case 32: {
                break;
            }
            case 33: {
                this.attrs = new int[5];
                this.flags = array[4];
                this.drawLayer = array[5];
                this.attrs[0] = array[6];
                this.attrs[1] = array[7];
                // Packs the low bytes of array[8], array[9] and array[10] into bits 16–23, 8–15
                // and 0–7. The 0xFF masks drop the sign extension of negative shorts.
                this.attrs[2] = (array[8] & 0xFF) << 16 | (array[9] & 0xFF) << 8 | (array[10] & 0xFF);
                // A non-negative attrs[1] also supplies bits 24–31. Example: bytes 0x12, 0x34,
                // 0x56 with attrs[1] = 0x80 give 0x80123456, a negative int.
                if (this.attrs[1] >= 0) {
                    this.attrs[2] |= (this.attrs[1] & 0xFF) << 24;
                }
                this.attrs[3] = array[11];
                this.attrs[4] = array[12];
                break;
            }
            case 34: {
                break;
            }
            case 35: {
                break;
            }
            case 36: {
                this.attrs = new int[12];
                spriteId = (this.attrs[0] = GameEngine.spriteIds[array[4]]);
                initAnim = (short)(this.attrs[1] = array[5]);
                this.attrs[2] = array[6];
                this.flags = array[7];
                this.drawLayer = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[5] = array[11];
                this.attrs[6] = array[12];
                this.attrs[7] = array[13];
                this.attrs[8] = array[14];
                this.attrs[9] = array[15];
                this.attrs[11] = array[16];
                // Each object loaded with attrs[9] == 1 adds one to the global
                // GameEngine.markedCount. Loading the same object twice counts it twice.
                if (this.attrs[9] == 1) {
                    ++GameEngine.markedCount;
                    break;
                }
                break;
            }
            case 37: {
                this.attrs = new int[4];
                initAnim = array[4];
                this.flags = array[5];
                // 2052 is 0x804: the same two bits that kind 2 sets, added after flags is loaded.
                this.addFlag(2052);
                this.drawLayer = array[6];
                // Passes the current bounds2 field; this method never assigns it.
                GameEngine.registerBounds(this.bounds2);
                break;
            }
            case 38: {
                break;
            }
            case 39: {
                this.attrs = new int[19];
                spriteId = (this.attrs[0] = GameEngine.spriteIds[array[4]]);
                this.flags = array[8];
                this.drawLayer = array[9];
                initAnim = (short)(this.attrs[1] = array[5]);
                this.attrs[2] = array[6];
                this.attrs[3] = array[7];
                this.attrs[5] = (this.attrs[6] = array[10]);
                if (GameEngine.isOneHitMode()) {
                    this.attrs[5] = 1;
                    this.attrs[6] = 1;
                }
                this.attrs[4] = array[11];
                this.facing = (this.attrs[7] = array[12]);
                this.attrs[8] = array[13];
                this.attrs[12] = array[14];
                this.attrs[13] = array[15];
                this.attrs[14] = array[16];
                this.attrs[16] = array[17];
                this.attrs[15] = this.attrs[16];
                this.attrs[18] = array[18];
                this.attrs[17] = this.attrs[18];
                break;
            }
            case 40: {
                this.attrs = new int[11];
                // The sprite comes from linkedSpriteIds, indexed by array[16] rather than
                // array[4].
                spriteId = (this.attrs[10] = GameEngine.linkedSpriteIds[array[16]]);
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[5] = array[11];
                this.attrs[6] = array[12];
                this.attrs[7] = array[13];
                this.attrs[8] = array[14];
                this.attrs[9] = array[15];
                // The variant applies only when flag 32 is set and the start animation is not 3.
                if (this.hasFlag(32) && initAnim != 3) {
                    this.applyVariant(initAnim);
                    break;
                }
                break;
            }
            case 41: {
                this.attrs = new int[35];
                initAnim = (short)(this.attrs[0] = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.facing = array[9];
                // In stage 5 under boosted mode, attrs[1] and attrs[2] are doubled: 40 becomes 80.
                if (GameEngine.stageOf(GameEngine.currentLevel) == 5 && GameEngine.isBoostedMode()) {
                    this.attrs[2] = (this.attrs[1] = array[7] << 1);
                }
                else {
                    this.attrs[2] = (this.attrs[1] = array[7]);
                }
                this.attrs[4] = array[11];
                this.attrs[5] = array[8];
                this.attrs[7] = array[12];
                // attrs[6] holds the same map value (array[9]) as facing.
                this.attrs[6] = array[9];
                this.attrs[8] = 0;
                this.attrs[9] = 0;
                this.attrs[10] = array[10];
                this.attrs[11] = array[13];
                this.attrs[12] = 16;
                this.attrs[14] = 96;
                this.attrs[15] = 192;
                this.attrs[16] = 0;
                this.attrs[17] = 0;
                this.attrs[18] = 0;
                this.attrs[19] = 80;
                this.attrs[20] = 0;
                this.attrs[29] = 0;
                this.attrs[30] = 1;
                this.attrs[31] = 70;
                this.attrs[32] = array[14];
                this.attrs[33] = array[15];
                break;
            }
            case 42: {
                this.attrs = new int[9];
                spriteId = (this.attrs[0] = GameEngine.spriteIds[array[4]]);
                initAnim = (short)(this.attrs[1] = array[5]);
                this.attrs[2] = array[6];
                this.attrs[3] = array[7];
                this.attrs[4] = array[8];
                this.attrs[5] = array[9];
                this.attrs[6] = array[12];
                this.flags = array[10];
                this.drawLayer = array[11];
                this.facing = array[13];
                break;
            }
            case 43: {
                this.attrs = new int[6];
                this.attrs[0] = array[4];
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                // Reduced mode divides attrs[3] by 3 with truncation (10 becomes 3); attrs[4]
                // keeps the undivided array[9].
                if (GameEngine.isReducedMode()) {
                    this.attrs[3] /= 3;
                }
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.flags = array[5];
                this.drawLayer = array[6];
                break;
            }
            case 100: {
                this.flags = array[6];
                this.attrs = new int[9];
                this.attrs[0] = array[7];
                this.attrs[1] = array[4];
                this.attrs[2] = array[5];
                this.attrs[3] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.attrs[6] = array[11];
                this.attrs[7] = array[12];
                this.attrs[8] = array[13];
                // eventTimer is static, so every object of this kind resets the shared timer to
                // 2000.
                eventTimer = 2000;
                break;
            }
            case 101: {
                this.attrs = new int[2];
                this.attrs[0] = array[4];
                this.attrs[1] = array[6];
                this.flags = array[5];
                this.addFlag(4);
                break;
            }
            case 102: {
                // Map cells are collected into the shared static table.
                final MapCell cell = new MapCell(this.posX, this.posY);
                // The cell id comes from array[1], the same value stored in age.
                cell.id = this.age;
                cell.type = array[4];
                cell.prevX = array[5];
                cell.left = array[6];
                cell.depth = array[7];
                cell.layer = array[8];
                cell.top = array[9];
                cell.right = array[10];
                cell.bottom = array[11];
                // cells holds at most 1000 entries. This store is outside the try block below, so
                // a 1001st cell throws out of loadObject.
                entries[currentLevel++] = cell;
                break;
            }
            case 103: {
                this.attrs = new int[4];
                this.attrs[0] = array[5];
                this.attrs[1] = array[6];
                this.attrs[3] = array[8];
                this.attrs[2] = array[7];
                this.flags = array[4];
                break;
            }
            case 104: {
                this.attrs = new int[18];
                this.attrs[0] = array[4];
                this.attrs[1] = array[5];
                this.attrs[2] = array[7];
                this.attrs[3] = (this.attrs[4] = array[8]);
                this.attrs[6] = array[9];
                this.attrs[7] = array[10];
                this.attrs[8] = (this.attrs[9] = array[11]);
                // Type 43 starts attrs[9] at 0 while attrs[8] keeps the map value.
                if (this.attrs[2] == 43) {
                    this.attrs[9] = 0;
                }
                this.attrs[10] = array[12];
                this.attrs[11] = array[13];
                this.attrs[14] = array[14];
                this.attrs[15] = array[15];
                this.attrs[16] = array[16];
                this.attrs[17] = 0;
                this.flags = array[6];
                // Only type 27 takes its draw layer from attrs[14].
                if (this.attrs[2] == 27) {
                    this.drawLayer = this.attrs[14];
                    break;
                }
                break;
            }
            case 106: {
                this.attrs = new int[1];
                this.attrs[0] = array[4];
                this.flags = array[5];
                break;
            }
            case 107: {
                this.attrs = new int[7];
                this.attrs[0] = array[4];
                this.attrs[1] = array[6];
                this.attrs[2] = array[7];
                this.attrs[3] = array[8];
                this.attrs[4] = array[9];
                this.attrs[5] = array[10];
                this.flags = array[5];
                break;
            }
            case 108: {
                break;
            }
            case 109: {
                this.attrs = new int[9];
                this.attrs[0] = (initAnim = array[4]);
                this.flags = array[5];
                this.drawLayer = array[6];
                this.attrs[5] = array[11];
                this.attrs[6] = array[12];
                this.attrs[7] = array[13];
                this.attrs[1] = array[7];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[8] = array[14];
                (this.sprite = new TileMapManager(GameEngine.sprites[12], this.screenX, this.screenY)).setSequence(initAnim, -1);
                break;
            }
            case 110: {
                break;
            }
            case 111: {
                break;
            }
            case 112: {
                break;
            }
            case 113: {
                this.attrs = new int[5];
                this.flags = array[7];
                this.drawLayer = array[6];
                this.attrs[0] = array[4];
                this.attrs[1] = array[5];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                break;
            }
            case 114: {
                this.attrs = new int[10];
                this.flags = array[7];
                this.drawLayer = array[6];
                this.attrs[0] = array[4];
                this.attrs[1] = array[5];
                this.attrs[2] = array[8];
                this.attrs[3] = array[9];
                this.attrs[4] = array[10];
                this.attrs[5] = array[11];
                this.attrs[6] = array[12];
                this.attrs[7] = array[13];
                this.attrs[8] = array[14];
                this.attrs[9] = array[15];
                (this.sprite = new TileMapManager(GameEngine.sprites[12], this.screenX, this.screenY)).setSequence(116, -1);
                break;
            }
            case 200: {
                this.drawLayer = array[4];
                // Kinds 200, 201 and 203 only set a layer and add 0x28 to flags; attrs stays
                // unassigned.
                this.flags |= 0x28;
                break;
            }
            case 201: {
                this.drawLayer = array[4];
                this.flags |= 0x28;
                break;
            }
            case 203: {
                this.drawLayer = array[4];
                this.flags |= 0x28;
                break;
            }
            default: {
                // Unknown kinds become -1, so the sprite step below skips them.
                this.kind = -1;
                break;
            }
        }
        try {
            // Only kinds 0–99 not excluded by skipsSprite get the shared sprite step. Kinds with
            // empty cases come through here with animation 0.
            if (this.kind >= 0 && this.kind < 100 && !this.skipsSprite(this.kind)) {
                // A case that set no sprite falls back to the per-kind table; a negative entry
                // there means no sprite.
                if (spriteId < 0) {
                    spriteId = GameEngine.kindSpriteIds[this.kind];
                }
                if (spriteId >= 0) {
                    (this.sprite = new TileMapManager(GameEngine.sprites[spriteId], this.screenX, this.screenY)).setSequence(initAnim, playmode);
                    if (this.shouldBeActive()) {
                        this.setActive(true);
                    }
                    else {
                        this.setActive(false);
                    }
                }
            }
        }
        catch (Exception ex) {
            // A sprite that fails to load leaves the object without one.
        }
    }

    // ---- Members the pieces call that no piece wrote. Each is worked out from its callers, its
    // name and the matching lines of the sibling size copies (noted where one holds the body).

    /** Subtype of a kind-15 pickup: the item type in attrs[0]. */
    final int getSubtype() {
        return this.attrs[0];
    }

    /**
     * The container in attrs[15] (kind 17) holds four sets of spawn-type bits in attrs[0..3];
     * the first non-empty set is used. -1 when there is none.
     */
    private int findItemSlot() {
        final Unit container = GameEngine.getActor(this.attrs[15]);
        if (container == null || container.kind != 17) {
            return -1;
        }
        for (int i = 0; i < 4; i++) {
            if (container.attrs[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    /** A status effect (action kind 23) takes hold only on a unit that is on the ground. */
    private boolean hasStatusEffect() {
        return this.isGrounded();
    }

    /** Drops the followed path: no waypoint and no motion. */
    private void clearPath() {
        this.lastPosition = null;
        this.pathNode = null;
        this.clearMotion();
    }

    /** Back to the state a unit is loaded in: idle, unlinked, not moving. */
    void reset() {
        this.clearMotion();
        this.target2 = null;
        this.state = 0;
    }

    /**
     * A corner slot of cornerIndices holds the tile code there; tryChangeMode says whether this
     * unit may stand on it (and takes the layer switch the tile asks for).
     */
    boolean isPassable(final int tile) {
        return this.tryChangeMode(tile);
    }

    /** Pixel position form: the tile under (x, y) (canStandAt is true where the unit may walk). */
    private boolean isPassable(final int x, final int y) {
        return this.canStandAt(x, y);
    }

    /** A blast nearby reaches the unit as a zero-damage hit of action kind 12 (its kind's handler). */
    private void reactToBlast() {
        this.interactWith(this, 0, 12, 0, 0, -1, true);
    }

    /** Moves by the current velocity, stopping at blocking tiles. */
    private void updateMotion() {
        this.tryMove();
    }

    /** Kind 22 hits every hostile unit its attack box touches. */
    private void sweepAreaAttack() {
        this.attackTargets(0);
    }

    /** An owned unit reports its end: the owner's live count (attrs[2]) drops by one. */
    private void onChildDestroyed(final Unit child) {
        if (this.attrs != null && this.attrs.length > 2 && this.attrs[2] > 0) {
            --this.attrs[2];
        }
        if (child.creator == this) {
            child.creator = null;
        }
    }

    /** Takes a unit out of every group and list of the level. */
    private static void removeUnit(final Unit unit) {
        removeFromGroups(unit);
        GameEngine.removeUnit(unit);
    }

    /** Only units with a path table to follow (level cells loaded) can path-find. */
    private boolean canPathfind() {
        return Unit.currentLevel > 0 && !this.hasMover();
    }

    /** Shows marker animation n (sheet 12) on the unit, as kinds 109 and 114 do. */
    private void setPortraitIndex(final int n) {
        this.effectA = this.getOrCreateSprite(GameEngine.sprites[12], this.effectA, n, -1);
    }

    /** A switch is hit when the point is inside this unit's bounds and its animation is idle. */
    private boolean checkSwitch(final int anim, final int x, final int y) {
        if (!GameEngine.pointInRect(x, y, this.bounds) || this.getAnim() == anim) {
            return false;
        }
        this.setAnim(anim, 1);
        return true;
    }

    /** Fires the event of attrs[10] once. */
    private void trigger() {
        GameEngine.startEvent(this.attrs[10]);
        this.attrs[10] = 0;
    }

    /** Kinds a beam or push can damage. */
    static boolean isDamageableKind(final int kind) {
        return isMovableKind(kind) || kind == 0 || kind == 12 || kind == 39;
    }

    private boolean isSpecialType() {
        return this.isBuildingType();
    }

    /** Puts the unit in state n, and restarts its timer in cooldown3. */
    private void setActionState(final int n) {
        this.setState(n);
    }

    /** The spawner (kind 20) whose uid is the given one; S800x480 holds the same body. */
    private static Unit findSpawnerByUid(final int uid) {
        for (int i = 0; i < GameEngine.unitCount; i++) {
            final Unit unit = GameEngine.units[i];
            if (unit != null && unit.kind == 20 && unit.age == uid) {
                return unit;
            }
        }
        return null;
    }

    /** Kind-6 state entry: startTimer (state and timers), then the new state's anim. */
    final void changeState2(final int n) {
        this.startTimer(n);
        this.setAnim(n, n == 1 ? -1 : 1);
    }

    /** The indicator companion just spawned is drawn in the player's layer. */
    private void onIndicatorSpawned() {
        if (this.companion != null) {
            this.companion.drawLayer = GameEngine.player.drawLayer + 1;
        }
    }

    /** Starts level event id; with repeat false an event already done is not started again. */
    private void triggerEvent(final int id, final boolean repeat) {
        GameEngine.startEvent(id);
    }

    private boolean isEnabled() {
        return this.isActive();
    }

    /** Damage of a bullet sub-type; GameEngine keeps it per sub-type. */
    static int baseDamage(final int bulletType) {
        return GameEngine.getLevelOf(bulletType);
    }

    /** Destructible phase entry: the state, then its animation from attrs[12 + n]. */
    private void enterPhase(final int n) {
        this.state = n;
    }

    /** Spawns n particles of type 14 around the unit (1 for type 35). */
    private void emitParticles(final int n) {
        if (GLLib.frameCounter % 8 == 0) {
            GameEngine.spawn(this.posX + GLLib.randomRange(-2048, 2048), this.posY - GLLib.randomRange(0, 4096), 4, n);
        }
    }

    /** A spawned child chases at once when it can see the player. */
    private boolean needsChase() {
        return canAffect(this, GameEngine.player, true) && this.isNearView();
    }

    /** Turns to face target2 and computes the box n used for the hit test. */
    private void faceTarget(final int box) {
        if (this.target2 != null) {
            this.setFlipped(this.target2.posX < this.posX);
        }
        this.updateRect(box);
    }

    /** Finishes a dead unit; true when it was dead. */
    private boolean checkDead() {
        if (isDead(this) && this.state != 23 && this.state != 24) {
            this.finish();
            return true;
        }
        return false;
    }

    private boolean needsRefresh() {
        return this.sprite != null && this.sprite.getSource() == null;
    }

    private void refresh() {
        this.sprite.setSource(this.getTileMap());
    }

    /** Drops the running effect script. */
    private void clearEffect() {
        this.effect = null;
    }

    /** True while the player is hostile, in view and within the unit's sight range. */
    private boolean seesPlayer() {
        return this.target == GameEngine.player && canAffect(this, GameEngine.player, true) && this.isNearView()
                && this.moveWithCollision(this.posX, this.posY, GameEngine.player.posX, GameEngine.player.posY);
    }

    private boolean hasChargeAttack() {
        return this.hasCharge();
    }

    /** Units in role 2 approach through a path cell rather than straight. */
    private boolean approachesViaPoint() {
        return this.hasRole2();
    }

    /** Guards (role 0) never give up a chase; the others do. */
    private boolean canLoseTarget() {
        return !this.hasRole0();
    }

    /** A unit in role 2 holds the player without forcing the held state. */
    private boolean isHoldSuppressed() {
        return this.hasRole2();
    }

    /** Applies forces and moves by the velocity. */
    private void updatePhysics() {
        this.applyForces();
        this.tryMove();
    }

    /** Keeps the linked units (companion, carrier) at this unit's position. */
    private void updateLinks() {
        this.updateLinked();
    }

    /** Looks for a path cell toward the target when the straight line is blocked. */
    private void searchForPath() {
        if (this.target != null) {
            this.target2 = this.target;
            this.findPathTarget();
        }
    }

    /**
     * Steps along the waypoint chain: 1 no waypoint, 3 still walking, 2 at the waypoint and
     * waiting out its sortKey, 4 the next waypoint (its prevX) taken. S854x480 holds the body.
     */
    int moveAlongPath(final int speed, final int amount) {
        if (this.lastPosition == null) {
            return 1;
        }
        if (!this.moveDirect(this.lastPosition.x, this.lastPosition.y, speed)) {
            return 3;
        }
        this.lastPosition.sortKey -= amount;
        if (this.lastPosition.sortKey > 0) {
            return 2;
        }
        this.lastPosition = findSpriteById(this.lastPosition.prevX);
        if (this.lastPosition == null) {
            return 1;
        }
        this.lastPosition.updateSortKey();
        return 4;
    }

    /** Marker n of the unit: its box n centre (marker 3 is the bounds centre). */
    private int getMarkerX(final int n) {
        this.updateRect(n);
        return this.rectSizeAt(n);
    }

    private int getMarkerY(final int n) {
        this.updateRect(n);
        return this.rectCountAt(n);
    }

    /** Splitting unit (kind 13 group) state entry. */
    private void enterSpreadState(final int n) {
        this.state = n;
    }

    /** Zone codes 0 and 1 are open ground. */
    private static boolean isWalkableZone(final int zone) {
        return zone == 0 || zone == 1;
    }

    /** The edge of the view in direction dir (0 up, 2 right, 4 down, 6 left), in position units. */
    private int edgeX(final int dir) {
        return dir == 2 ? GameEngine.viewRect[2] : GameEngine.viewRect[0];
    }

    private int edgeY(final int dir) {
        return dir == 4 ? GameEngine.viewRect[3] : GameEngine.viewRect[1];
    }

    /** Index of this unit's sprite sheet in GameEngine.sprites, or -1. */
    private int getSpriteId() {
        final BitmapFont source = this.getTileMap();
        for (int i = 0; source != null && i < GameEngine.sprites.length; i++) {
            if (GameEngine.sprites[i] == source) {
                return i;
            }
        }
        return -1;
    }

    /** Path follower (kind 14) state entry. */
    private void enterMoveState(final int n) {
        this.state = n;
    }

    /** Random extra wait of the wave timer: 0..attrs[2]. */
    private int rollInterval() {
        return GameEngine.randomRange(0, this.attrs[2]);
    }

    /** A kind-1 unit in role 3 keeps its place. */
    private boolean isStationary() {
        return this.kind == 1 && this.hasRole3();
    }

    /** Kind-0/1 units in role 5 may appear next to the player. */
    private boolean isFixedFacing() {
        return this.kind == 1 && this.hasRole5();
    }

    private boolean canTeleport() {
        return this.hasRole4();
    }

    private static boolean isVisibleAt(final int x, final int y) {
        return isVisible(x, y);
    }

    /** Hands a carried target to a spawned unit: attrs[14] holds the target uid (-1 none). */
    private static void setCarried(final Unit carrier, final int uid) {
        if (carrier != null) {
            carrier.attrs[14] = uid;
        }
    }

    /** A kind-2 projectile of sub-type n at x, y. */
    private static Unit createMissile(final int x, final int y, final int n) {
        return GameEngine.spawn(x, y, 2, n);
    }

    /** Tile codes a flying unit passes: water (3) and gaps (12). */
    private static boolean isAirborneKind(final int tile) {
        return tile == 3 || tile == 12;
    }

    private boolean hasRole4Check() {
        return this.hasRole4();
    }

    private void stopMoving() {
        this.clearMotion();
    }

    /** The eight-way direction index is kept in attrs[7] (S854x480 setWaitTime). */
    private void setDirectionIndex(final int dir) {
        this.attrs[7] = dir;
    }

    /** While the unit's script runs the unit waits in state 1. */
    private void onEffectStarted() {
        this.state = 1;
    }

    private static boolean isImmune(final Unit unit) {
        return unit.isInvulnerable() || unit.hasMover();
    }

    /** Type-8 hits need the special-hit bit. */
    private boolean canBeHitByKind8() {
        return this.isSpecialHittable();
    }

    private void setAction(final int n) {
        this.setState(n);
    }

    /** The kind-20 unit linked by attrs[6] to this one. */
    private static Unit findPartner(final int uid) {
        return findSpawnerByUid(uid);
    }

    /**
     * True when a unit of the given side stands in the rect (x, y, w, h in whole units from this
     * unit's position); side 1 is the player and its allies.
     */
    private boolean hasUnitInRect(final int x, final int y, final int w, final int h, final int side) {
        final int[] rect = {this.posX + (x << 8), this.posY + (y << 8), this.posX + (x + w << 8), this.posY + (y + h << 8)};
        if (side == 1 && GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, rect)) {
            return true;
        }
        for (int i = 0; i < GameEngine.unitCount; i++) {
            final Unit unit = GameEngine.units[i];
            if (unit != null && unit != this && !isDead(unit) && onOpposingSides(this, unit) && GameEngine.pointInRect(unit.posX, unit.posY, rect)) {
                return true;
            }
        }
        return false;
    }

    /** A turret has a target once target2 is set and alive. */
    private boolean hasTarget() {
        return this.target2 != null && !isDead(this.target2);
    }

    private boolean targetInRange() {
        return this.target2 != null && GameEngine.unitDistance(this, this.target2) <= this.getSelectionRadius();
    }

    private boolean matchesPrimaryMode() {
        return !this.hasFlag(1024);
    }

    private boolean matchesAlternateMode() {
        return this.hasFlag(1024);
    }

    /** Facing anim n in the current direction. */
    private void applyFacing(final int n) {
        this.setDirection(n, -1, 0);
    }

    private boolean suppressesHealthBar() {
        return this.hasFlag(64);
    }

    private boolean isHighlighted() {
        return (this.flags & 1) != 0;
    }

    private boolean isAttached() {
        return this.getOwner() != null;
    }

    private Unit getLinked() {
        return this.getOwner();
    }

    /** Door states: 1 opening, 3 closing. */
    private boolean isOpening() {
        return this.getAnim() == this.attrs[3];
    }

    private boolean isClosing() {
        return this.getAnim() == this.attrs[5];
    }

    private boolean isNearPlayer() {
        return GameEngine.unitDistance(this, GameEngine.player) <= 56;
    }

    private boolean isOpened() {
        return this.state == 2;
    }

    /** The action prompt over the unit. */
    private void showPrompt() {
        if (GameEngine.sprites[15] != null) {
            GameEngine.sprites[15].drawFrame(GLLib.screenGraphics, 3, this.screenX, this.screenY - 40, 0);
        }
    }

    private void drawCustom() {
        this.renderBody();
    }

    /** Impact effects follow projectiles of sub-types 0, 1 and 3. */
    private static boolean hasImpactEffect(final int type) {
        return type == 0 || type == 1 || type == 3;
    }

    /** Kind-40 state entry. */
    private void switchState(final int n) {
        this.state = n;
        this.setAnim(n, n == 1 || n == 3 ? -1 : 1);
    }

    /** True in state n once its animation has played out. */
    private boolean isInState(final int n) {
        return this.state == n && this.isAnimFinished();
    }

    /** Kind 43: hurts the player while it stands in bounds, every attrs[3] frames. */
    private void updateKind43() {
        this.updateRect(3);
        if (--this.attrs[5] <= 0) {
            this.attrs[5] = this.attrs[3];
            if (GameEngine.rectsOverlap(GameEngine.player.hitBox, this.bounds)) {
                this.attack(GameEngine.player, this.attrs[1], this.attrs[2], 0, 0, -1);
            }
        }
    }

    /** Kind 107: a one-shot area that starts level event attrs[0] when the player enters it. */
    private void updateKind107() {
        this.updateRect(3);
        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, this.bounds)) {
            GameEngine.startEvent(this.attrs[0]);
            this.finish();
        }
    }

    /** Trigger 22: player state attrs[4] while inside bounds. */
    private void updateTrigger22() {
        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, this.bounds)) {
            if (GameEngine.player.state != this.attrs[4]) {
                GameEngine.player.setState(this.attrs[4]);
            }
        }
    }

    /** The map zone (FrameTask) whose id is the given one, among the level's zones. */
    static FrameTask findTask(final int id) {
        return FrameTask.find(id);
    }

    /** Unit n of this unit's pool: the creator chain link attrs[n + 3] names it by uid. */
    private Unit getPooledUnit(final int n) {
        return GameEngine.getActor(this.attrs[n + 3]);
    }

    private boolean isTriggered() {
        return this.state == 2;
    }

    private static Unit findLinkedUnit(final int uid) {
        return GameEngine.getActor(uid);
    }

    /** A unit has settled once it is in state 0 with its animation done. */
    private boolean isSettled() {
        return this.state == 0 && this.isAnimFinished();
    }

    /** Kind-11 cycle entry. */
    private void startCycle(final int n) {
        this.state = n;
        this.setCooldown(this.attrs[5]);
    }

    /** Kind-14 phase entry. */
    private void startPhase(final int n) {
        this.state = n;
    }

    /** Kind-40 variant: its anim n. */
    private void applyVariant(final short anim) {
        this.attrs[1] = 1;
    }

    /** Kinds whose loader sets no sprite of its own. */
    private static boolean skipsSprite(final int kind) {
        return kind == 23 || kind == 31 || kind == 106 || kind == 107;
    }

    /** Units start active unless flag 32 holds them back. */
    private boolean shouldBeActive() {
        return !this.hasFlag(32);
    }

    /** Unit pieces that stand in the overlap test. */
    private static boolean overlaps(final Unit a, final Unit b) {
        return a.isAdjacent(b, 0);
    }

    /** Flag 128 test of a kind-39 sentry. */
    private boolean hasFlag128() {
        return this.hasFlag(128);
    }

    private boolean hasFlag256() {
        return this.hasFlag(256);
    }

    /** The unit the player rides (kind 39 or 4); set each frame the player stands on it. */
    Unit platform;

    /** Units in another world (flags 512/1024) are friends of nobody; the rest may be targeted. */
    static boolean isFriendly(final Unit unit, final Unit other) {
        return !canInteract(unit, other);
    }

    /** On a stair tile: the tile under the unit is one of the four stair directions. */
    final boolean isOnStairs() {
        final int tile = this.getTileHere();
        return isDirNorth(tile) || isDirSouth(tile) || isDirWest(tile) || isDirEast(tile);
    }

    /** A downed unit lies frozen (flag 16) until it is finished or wakes. */
    final boolean isDowned() {
        return this.isFrozen();
    }

    /** Held by the player: it keeps the holder as its target and stays frozen while held. */
    final void grabBy(final Unit holder) {
        this.target = holder;
        this.addFlag(16);
    }
}
