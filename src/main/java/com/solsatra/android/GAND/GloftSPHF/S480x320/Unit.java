package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Unit
{
    static int globalCounter;
    private static int[] lookupTable;
    private static boolean dirtyHistory;
    private static int frameTick;
    public static int cooldown2;
    private static int[] bonusList;
    private static int countdown;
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
    private static boolean busy;
    private static int freezeTimer;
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
    private int facing;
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
    int[] cornerIndices = new int[4];
    int[] slotValues = new int[13];
    private int cooldown4 = -1;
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
     * An owner that is null means GameEngine.player. Flag 2048 is always added, and flags 1024 and
     * 512 are copied from the owner.
     */
    public static void spawnUnit(final int n, final int n2, final int n3, final int arg, final boolean b, final boolean b2, final boolean b3, final boolean b4, final Unit d) {
        GameEngine.triggerEvent(17);
        Unit unit = null;
        if (b3) {
            if (b4) {
                unit = GameEngine.createUnit(n2, n3, n, 3);
            }
        }
        else if (Unit.actionMode >= 0) {
            unit = GameEngine.createUnit(n2, n3, n, Unit.actionMode);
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
        unit.addFlag(2048);
        if (owner.hasFlag(1024)) {
            unit.addFlag(1024);
        }
        if (owner.hasFlag(512)) {
            unit.addFlag(512);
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
        bitmapFont.blitItem(array, n, n2, n3 >> 8, n4 >> 8, n5);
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
                GameEngine.player.receiveHit(this, n, n2);
                break;
            }
            case 41: {
                unit.handleHit(n, n2, b);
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
                unit.setRange(n3, n4, n, n2, n5);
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
                // Kind 19 reacts only to positive n with attrs[0] = 14. getPosX 2 or 12 gives
                // performAction(false), and 4..8 gives performAction(true).
                if (n > 0 && unit.attrs[0] == 14) {
                    if (unit.getPosX() == 2 || unit.getPosX() == 12) {
                        unit.performAction(false);
                        break;
                    }
                    final int posX = unit.getPosX();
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
            tileMapManager.getSource().getCollisionRect(n, n2, n3, array, n4 & 0x7);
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
                        // Kind 19 with attrs[0] = 14 is dead only when getPosX() returns -1.
                        if (unit.kind == 19 && unit.attrs[0] == 14) {
                            if (unit.getPosX() == -1) {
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
        this.updateBounds(1);
        unit.updateBounds(1);
        final int[] hitBox = this.hitBox;
        final int[] hitBox2 = unit.hitBox;
        return !GameEngine.isEmptyRect(hitBox) && !GameEngine.isEmptyRect(hitBox2) && GameEngine.rectsOverlap(hitBox, hitBox2);
    }
    
    public static boolean onOpposingSides(final Unit unit, final Unit unit2) {
        // True when exactly one of the two has flag 1024.
        return (unit.hasFlag(1024) && !unit2.hasFlag(1024)) || (!unit.hasFlag(1024) && unit2.hasFlag(1024));
    }
    
    public static boolean canAffect(final Unit unit, final Unit unit2, final boolean b) {
        // Flag 16384 on either unit allows the effect even between units that are not hostile.
        return areHostile(unit, unit2) || unit.hasFlag(16384) || unit2.hasFlag(16384);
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
    private static Unit spawnAt(final int n, final int n2, final int n3) {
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
        array[2] = (short)GLLib.Q(n);
        array[3] = (short)GLLib.Q(n2);
        array[4] = (short)n3;
        array[7] = (short)initialValueForType(n3);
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
        array[2] = (short)GLLib.Q(n);
        array[3] = (short)GLLib.Q(n2);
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
        array[17] = (short)GameEngine.randomInt(16, 48);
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
        array[2] = (short)GLLib.Q(n);
        array[3] = (short)GLLib.Q(n2);
        array[4] = 0;
        array[5] = 0;
        array[6] = 20;
        array[7] = 0;
        array[8] = 1000;
        array[9] = (short)GameEngine.randomInt(0, 7);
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
        actor.onCreated();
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
        array[2] = (short)GLLib.Q(n);
        array[3] = (short)GLLib.Q(n2);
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
        array[20] = (short)GameEngine.randomInt(16, 48);
        array[21] = 0;
        array[22] = -1;
        return createActor(1, array);
    }
    
    // whether the angle lies within 64 steps of the direction's angle
    static boolean isWithinArc(final int n, final int n2) {
        // The window is 64 either side of the direction's angle, and it wraps near 0 and 256. For
        // angle 32, n2 up to 96 or from 224 matches. For angle 224, n2 from 160 or up to 32
        // matches.
        final int angle = directionToAngle(n);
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
        return angleToDirection(GLLib.B(n, n2));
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
        final Unit container = GameEngine.getUnit(n);
        if (container == null) {
            return false;
        }
        if (container.kind != 17) {
            return false;
        }
        GameEngine.beginPool(getSpawnList());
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
    
    private boolean isTileBlocked(final int n, final int n2) {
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
        this.attrs[31] = this.sumPathCost();
        this.attrs[26] = this.posX;
        this.attrs[27] = this.posY;
        int tileX;
        int tileY;
        if (n == 0 && n2 == 0) {
            tileX = GLLib.Q(this.posX) / 28;
            tileY = GLLib.Q(this.posY) / 28;
            // walk down until a tile of type 1 or 12
            do {
                ++tileY;
                n2 = GameEngine.tileAt(tileX, tileY);
            } while (n2 != 1 && n2 != 12);
        }
        else {
            tileX = GLLib.Q(this.posX) / 28 + n;
            tileY = GLLib.Q(this.posY) / 28 + n2;
        }
        this.attrs[28] = GLLib.P(tileX * 28 + 14);
        this.attrs[29] = GLLib.P(tileY * 28 + 14);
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
        final int angle = GLLib.B(n - this.posX, n2 - this.posY);
        this.velX = this.initTimer() * GLLib.U(angle) >> 8;
        this.velY = GLLib.T(angle) * this.initTimer() >> 8;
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
}
