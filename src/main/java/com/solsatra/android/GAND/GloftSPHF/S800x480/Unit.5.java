/*
 * Holds per-unit game logic: entering a state and setting its animation and movement, taking
 * damage from projectiles and commands, searching for area hits over the player and unit lists,
 * moving with walkability checks, and drawing a fading trail, plus static helpers for draw-order
 * selection, spawn-node linking and time text. Most per-unit values sit in the params array at
 * fixed indices that several methods share: changeState writes params[20] through params[28],
 * runCommand reads params[C_HP], and drawAura reads and shrinks params[20]. Damage paths lower HP
 * through setHp, which clamps at zero, and a result of zero or less goes through
 * GameWorld.onUnitKilled into state 16. For draw order, sortSelectionByPriority orders the first
 * resetSelectedCount entries of sortSelection, and updateFlagged then walks that same range.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.graphics.Graphics;

class Unit {

    // indices into params
    static final int C_HP = 1;
    /**
     * Entering state 17 sets this slot to 160.
     */
    static final int C_DELAY = 13;

    /**
     * Returns 0 for null and 300 for kind 0; every other kind gets 30. When the current stage type
     * is 6 it also fires the stage event first, as a side effect of asking.
     */
    private static int getDelayFor(Unit unit) {
        if (unit == null) {
            return 0;
        }
        if (unit.kind == 0) {
            return 300;
        }
        if (GameWorld.getStageType(GameWorld.currentStage) == 6) {
            GameWorld.triggerStageEvent();
        }
        return 30;
    }

    /**
     * Only the eleven listed kinds map to an id, for example kind 12 gives 212; any other kind
     * returns -1, so callers must handle that value.
     */
    private static int getIconId(int unitKind) {
        int icon = -1;
        switch (unitKind) {
            case 0: icon = 209; break;
            case 4: icon = 210; break;
            case 8: icon = 211; break;
            case 12: icon = 212; break;
            case 16: icon = 213; break;
            case 20: icon = 214; break;
            case 24: icon = 215; break;
            case 28: icon = 216; break;
            case 32: icon = 217; break;
            case 39: icon = 218; break;
            case 43: icon = 219; break;
        }
        return icon;
    }

    /**
     * Averages entries 1 and 3 with an arithmetic shift, which rounds toward negative infinity:
     * {0,10,0,21} gives 31>>1 = 15, and {0,-3,0,0} gives -2.
     */
    static int centerY(int[] rect) {
        return (rect[1] + rect[3]) >> 1;
    }

    static int centerX(int[] rect) {
        return (rect[0] + rect[2]) >> 1;
    }

    /**
     * Refreshes attackMask with updateRect(0) and leaves if it is empty. It then hits the player
     * and any matching units whose rect overlaps it, passing the offset from this unit to each hit
     * call.
     */
    private void findTargets(int range, int color, int targetFlags, boolean header) {
        updateRect(0);

        if (GameWorld.isRectEmpty(attackMask)) return;

        // The player is hit only when hasBit reports bit 1 of targetFlags and the player is an
        // opponent, or the color is 2 or 3, which hit regardless of side.
        if (hasBit(targetFlags, 1) && (isOpponent(GameWorld.player, this) || color == 2 || color == 3)) {
            if (GameWorld.rectsOverlap(attackMask, GameWorld.player.bounds2)) {
                applyHit(GameWorld.player, range, color, GameWorld.player.posX - posX, GameWorld.player.posY - posY, -1);
            }
        }

        int k = GameWorld.targetUnitCount;
        Unit[] students = GameWorld.targetUnits;
        // Color 12 scans the allied list instead of the target list, and later skips the overlap
        // test, so every allied unit that passes the filters is hit.
        if (color == 12) {
            k = GameWorld.alliedUnitCount;
            students = GameWorld.alliedUnits;
        }

        int r = range;
        for (int i = 0; i < k; i++) {
            Unit other = students[i];
            // Only the listed kinds qualify. Kind 39 must also be active, ready, in state 0,
            // without flag 64, and have bit 2048 set in params[4].
            if ((isOpponent(other, this) || color == 12 || color == 2 || color == 3)
                    && !isExcluded(other)
                    && (other.kind == 0 || other.kind == 19
                    || other.kind == 1 || other.kind == 22
                    || other.kind == 41 || other.kind == 11 || other.kind == 12
                    || (other.kind == 39 && other.isActive()
                    && !other.hasFlag(64) && other.state == 0
                    && other.isReady() && (other.params[4] & 2048) != 0))) {

                // Gates by targetFlags: kind 0 needs bit 1, kind 11 needs bit 2, and building
                // kinds and kind 12 need bit 4. Kind 12 under bit 4 also needs canHitStructures().
                if ((hasBit(targetFlags, 1) || other.kind != 0)
                        && (hasBit(targetFlags, 2) || other.kind != 11)
                        && (hasBit(targetFlags, 4) || (!isBuildingKind(other.kind) && other.kind != 12))
                        && (!hasBit(targetFlags, 4) || other.kind != 12 || canHitStructures())) {

                    // Reset on every pass so a reduction for one building does not carry over to
                    // the next unit.
                    r = range;
                    // Color 1 deals a tenth against buildings, using integer division: range 250
                    // becomes 25, and range 9 becomes 0.
                    if (isBuildingKind(other.kind) && color == 1) {
                        r = range / 10;
                    }

                    int[] targetRect;
                    // Kinds 11 and 39 are tested with their attack mask and the rest with bounds2;
                    // each rect is refreshed just before use.
                    if (other.kind == 11 || other.kind == 39) {
                        other.updateRect(0);
                        targetRect = other.attackMask;
                    } else {
                        other.updateRect(1);
                        targetRect = other.bounds2;
                    }

                    if (color == 12 || GameWorld.rectsOverlap(attackMask, targetRect)) {
                        applyAreaHit(other, r, color, other.posX - posX, other.posY - posY, -1, header);
                    }
                }
            }
        }
    }

    /**
     * Minutes are ms/1000/60, seconds are (ms/1000)%60 and hundredths are (ms/10)%100, each padded
     * to two digits. For example, 83450 gives "01 : 23 . 45", or "01 : 23" when shortCode is true.
     * Zero or negative parts print "00", and minutes above 99 print more digits.
     */
    public static String formatTime(int MSeconds, boolean shortCode) {
        String finalTime = "";
        int c = MSeconds / 1000;
        c /= 60;
        String strMinutes = (c <= 0) ? "00" : ((c < 10) ? ("0" + Integer.toString(c)) : (Integer.toString(c)));
        strMinutes += " : ";
        c = MSeconds / 1000;
        c %= 60;
        String strSeconds = (c <= 0) ? "00" : ((c < 10) ? ("0" + Integer.toString(c)) : (Integer.toString(c)));
        finalTime = strMinutes + strSeconds;

        if (!shortCode) {
            finalTime += " . ";
            c = MSeconds / 10;
            c %= 100;
            String strMS = (c <= 0) ? "00" : ((c < 10) ? ("0" + Integer.toString(c)) : (Integer.toString(c)));
            finalTime += strMS;
        }

        return finalTime;
    }

    private static int globalCounter;
    /**
     * Read by runCommand at the control unit's params[0]; while null, the lookup yields -1, which
     * takes the non-zero branch.
     */
    private static int[] statusTable;

    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    int shiftX;
    int shiftY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    int flags;
    int[] params;
    int[] bounds2;
    int[] attackMask;
    /**
     * Filled from a kind-specific params entry on exit or death, and set to 1 on entering state 3.
     */
    private int frameIndex;
    int cooldown2;
    boolean alive;
    PathNode targetPoint;
    Unit target;
    TileMapRenderer sprite;
    TileMapRenderer secondaryAnimator;
    ScriptTrack effect3;
    /**
     * Probe slots for walkability: moveByKeys reads slots 0–3 or 9–12 depending on whether bounds2
     * is empty.
     */
    int[] keyBindings = new int[13];

    /**
     * Measures to the current target, or to the player when there is none.
     */
    private int getRange() {
        return distanceTo(target != null ? target : GameWorld.player, 0, 0);
    }

    /**
     * Hits this unit with the first live projectile whose area meets attackMask, then returns
     * true. At most one projectile lands per call, and the listed params[0] types never hit.
     */
    private boolean attackNearby() {
        updateRect(0);
        int k = 0;
        for (int i = 0; i < GameWorld.projectileCount; i++) {
            Unit other = GameWorld.projectiles[i];
            if (other == null || other.state == 2
                    || other.params[0] == 8 || other.params[0] == 5
                    || other.params[0] == 9 || other.params[0] == 11
                    || other.params[0] == 28 || other.params[0] == 20
                    || other.params[0] == 21 || other.params[0] == 22
                    || other.params[0] == 23 || other.params[0] == 16
                    || other.params[0] == 7 || other.params[0] == 29) {
                continue;
            }
            if (GameWorld.intersects(other, attackMask)) {
                // A kind-12 unit marks the projectile by writing 2 into its params[19].
                if (kind == 12) {
                    other.params[19] = 2;
                }
                // Damage is scaled by params[22] percent, then cut to 70% for each step params[31]
                // has fallen below params[32]. With base 100, params[22] 50, params[32] 3 and
                // params[31] 1, damage goes 50, then 35, then 24.
                int dmg = baseDamage(other.params[0]) * other.params[22] / 100;
                if (other.params[32] > 0) {
                    k = other.params[32] - other.params[31];
                    for (int j = 0; j < k; j++) {
                        dmg *= 7;
                        dmg /= 10;
                    }
                }
                applyTypedHit(this, dmg, 0, other.params[3], other.params[4], other.params[0], other.params[23]);
                // Each hit spends one of the projectile's uses; at zero it enters state 2, which
                // the skip check above then excludes.
                if (--other.params[31] <= 0) {
                    other.state = 2;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fixed capacity of 1000 nodes, of which only the first nodeCount are scanned.
     */
    public static PathNode[] nodeSlots = new PathNode[1000];
    public static int nodeCount = 0;

    /**
     * Writes each child's id into the parentY of the node whose id equals the child's parentX.
     * When several children share a parent, the one in the highest slot wins, and a parentX with
     * no matching node is ignored.
     */
    public static void linkSpawnIds() {
        for (int i = 0; i < nodeCount; i++) {
            if (nodeSlots[i] != null && nodeSlots[i].parentX >= 0) {
                PathNode par = findItemById(nodeSlots[i].parentX);
                if (par != null) {
                    par.parentY = nodeSlots[i].id;
                }
            }
        }
    }

    /**
     * Clamps negative values to 0 so HP is never stored below zero.
     */
    private void setHp(int n) {
        if (n < 0) {
            n = 0;
        }
        params[C_HP] = n;
    }

    private void highlightUnit(Unit leader) {
        if (leader != null) {
            aimAt(leader.posX, leader.posY);
        }
    }

    /**
     * Returns false for a negative id or an unknown unit. A found unit of kind 17 still gets reset
     * and moved but returns false. With follow set, the linked unit copies this unit's position,
     * cooldown2 and flag 512.
     */
    private boolean attachLinked(int id, boolean follow) {
        if (id >= 0) {
            Unit linked = GameWorld.getUnitById(id);
            if (linked != null) {
                boolean result = true;
                if (linked.kind == 17) {
                    result = false;
                }
                linked.resetState();
                if (follow) {
                    linked.posX = posX;
                    linked.posY = posY;
                    linked.cooldown2 = cooldown2;
                    if (hasFlag(512)) {
                        linked.setFlag(512);
                        return result;
                    }
                    linked.clearFlag(512);
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Saves the old state in prevState before switching, then performs entry actions for the new
     * state. States without a case here, and state 0, change nothing else.
     */
    private void changeState(int ns) {
        prevState = state;
        state = ns;
        switch (state) {
            case 0:
                break;

            case 1:
                stopMoving();
                setAnimation(0, -1);
                break;

            case 2:
                setAnimation(10, -1);
                break;

            case 3:
                // Stores the camera X in params[20] and sets flag 536870912, which blocks
                // tryExitVehicle until storeExitValue clears it.
                params[20] = PlayerCharacter.getCameraX();
                setFlag(536870912);
                frameIndex = 1;
                stopMoving();
                break;

            case 4:
                setAnimation(25, 1);
                break;

            case 5:
                prepareFlight();
                // targetPoint must be non-null before entering state 5.
                flyTo(targetPoint.x, targetPoint.y);
                setAnimation(102, -1);
                break;

            case 6:
                params[30] = 1;
                setAnimation(102, 1);
                break;

            case 7:
                stopMoving();
                setAnimation(147, 1);
                break;

            case 8:
                setAnimation(142, 1);
                break;

            case 9:
                setAnimation(0, -1);
                break;

            case 10:
                setAnimation(97, 1);
                break;

            case 11:
                prepareFlight();
                setAnimation(102, 1);
                break;

            case 12:
                setAnimation(107, 1);
                break;

            case 13:
                setAnimation(112, -1);
                break;

            case 14:
                setAnimation(117, 1);
                break;

            case 15:
                stopMoving();
                setAnimation(30, 1);
                break;

            case 16:
                // Death forces HP to 0 and, through storeExitValue, saves a kind-specific value
                // and clears flag 536870912.
                setHp(0);
                stopMoving();
                storeExitValue();
                setAnimation(152, 1);
                break;

            case 17:
                params[C_DELAY] = 160;
                break;

            case 18:
                stopMoving();
                setAnimation(127, 1);
                // Sets up an arc: start in params[21..22], target in params[25..26], and apex x at
                // the midpoint. Apex y is 92160 below the smaller y, so y values 10000 and 20000
                // give -82160. target must be non-null here.
                params[21] = posX;
                params[22] = posY;
                params[25] = target.posX;
                params[26] = target.posY;
                params[23] = (params[21] + params[25]) / 2;
                params[24] = Math.min(params[22], params[26]) - 92160;
                params[27] = 0;
                params[28] = countFrames();
                setDestination(target.posX, target.posY);
                Unit proj = GameWorld.spawnEffect(target.posX, target.posY, 12, 202);
                if (proj != null) {
                    // The spawned effect is given a cooldown2 one less than the target's, which
                    // places it before the target in the priority order used by isHigherPriority.
                    proj.cooldown2 = target.cooldown2 - 1;
                }
                break;

            case 19:
                setAnimation(132, 1);
                break;

            case 20:
                GameWorld.playSound(27);
                GameWorld.spawnScreenEffect(10, 10, 16);
                setAnimation(137, 1);
                break;

            case 21:
                setAnimation(10, -1);
                break;

            case 22:
                setAnimation(45, -1);
                break;
        }
    }

    /**
     * Sets shiftX and shiftY from the current frame's sprite offsets scaled by 256 (<< 8),
     * negating them when flag bit 1 or 2 is set: an x offset of 3 gives 768, or -768 when
     * mirrored. It skips the update when there is no valid animation or frame.
     */
    private void updateVelocity() {
        if (currentAnim() < 0 || currentFrame() < 0) {
            return;
        }
        int ri = sprite.getSheet().animFrameStart[currentAnim()] + currentFrame();
        shiftX = sprite.getSheet().getFrameOffsetX(ri) << 8;
        if ((flags & 1) != 0) {
            shiftX = -shiftX;
        }
        shiftY = sprite.getSheet().getFrameOffsetY(ri) << 8;
        if ((flags & 2) != 0) {
            shiftY = -shiftY;
        }
    }

    /**
     * Moves first, then on each blocked axis restores only that coordinate, so the unit can slide
     * along a wall. A velocity component of 0 never blocks, and the return value reports whether
     * any direction was blocked.
     */
    private boolean moveByKeys() {
        int ox = posX;
        int oy = posY;
        applyMovement();
        updateCollision();
        boolean blockLeft;
        boolean blockRight;
        boolean blockUp;
        boolean blockDown;
        if (GameWorld.isRectEmpty(this.bounds2)) {
            blockLeft = velX < 0 && !isWalkable(keyBindings[10]);
            blockRight = velX > 0 && !isWalkable(keyBindings[11]);
            blockUp = velY < 0 && !isWalkable(keyBindings[9]);
            blockDown = velY > 0 && !isWalkable(keyBindings[12]);
        } else {
            blockLeft = velX < 0 && !isWalkable(keyBindings[0]);
            blockRight = velX > 0 && !isWalkable(keyBindings[2]);
            blockUp = velY < 0 && !isWalkable(keyBindings[1]);
            blockDown = velY > 0 && !isWalkable(keyBindings[3]);
        }
        if (blockLeft || blockRight) {
            posX = ox;
        }
        if (blockUp || blockDown) {
            posY = oy;
        }
        return blockLeft || blockRight || blockUp || blockDown;
    }

    /**
     * Clamps to the last frame. If frameCount() is 0, the result is -1, which updateVelocity
     * treats as no frame.
     */
    private int currentFrame() {
        int i = animFrame();
        if (i >= frameCount()) {
            i = frameCount() - 1;
        }
        return i;
    }

    /**
     * Returns true whenever an effect was present at the start of the call, including the call in
     * which it finishes and is dropped.
     */
    private boolean updateEffect() {
        if (effect3 != null) {
            effect3.update(GLLib.frameDelta);
            if (effect3.isFinished()) {
                effect3 = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Only kinds 22, 41 and 1 can exit, and all of them need flag 536870912 clear. Kind 41 must
     * also be on the ground and not in state 3, 12, 13 or 14.
     */
    private void tryExitVehicle() {
        boolean canExit;
        switch (kind) {
            case 22:
                canExit = !hasFlag(536870912) && canDismount();
                break;

            case 41:
                canExit = !hasFlag(536870912) && isOnGround()
                        && state != 12 && state != 13 && state != 14 && state != 3;
                break;

            case 1:
                canExit = !hasFlag(536870912) && canUnload();
                break;

            default:
                canExit = false;
        }
        if (canExit) {
            switch (kind) {
                case 22:
                    startDismount(10);
                    break;

                case 41:
                    changeState(3);
                    break;

                case 1:
                    startUnload(20);
                    break;
            }
        }
    }

    /**
     * Copies a kind-specific params entry into frameIndex; the flag is cleared for every kind,
     * including those with no case.
     */
    private void storeExitValue() {
        switch (kind) {
            case 22:
                frameIndex = params[21];
                break;

            case 1:
                frameIndex = params[1];
                break;

            case 41:
                frameIndex = params[6];
                break;
        }
        clearFlag(536870912);
    }

    static void resetCounter() {
        globalCounter = 0;
    }

    /**
     * Type 2 and any unlisted type return 0.
     */
    private static int typeOffset(int type) {
        switch (type) {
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
            default:
                return 0;
        }
    }

    /**
     * Weights for types 0 to 9; any other type weighs 0.
     */
    private static int typeWeight(int type) {
        switch (type) {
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
            default:
                return 0;
        }
    }

    /**
     * Types 0, 1, 4 and 5 are available when any of four weapon slots (0–3, 4–7, 8–11, 16–19) is
     * not -1. Types 8 and 9 and any unlisted type are always available.
     */
    private static boolean isCategoryAvailable(int type) {
        switch (type) {
            case 0:
                return (GameWorld.player.weaponSlot(0) != -1)
                        || (GameWorld.player.weaponSlot(1) != -1)
                        || (GameWorld.player.weaponSlot(2) != -1)
                        || (GameWorld.player.weaponSlot(3) != -1);
            case 1:
                return (GameWorld.player.weaponSlot(4) != -1)
                        || (GameWorld.player.weaponSlot(5) != -1)
                        || (GameWorld.player.weaponSlot(6) != -1)
                        || (GameWorld.player.weaponSlot(7) != -1);
            case 2:
                return !GameWorld.isLocked()
                        && !GameWorld.isRestricted();
            case 3:
                return GameWorld.player.hasCategoryThree();
            case 4:
                return (GameWorld.player.weaponSlot(8) != -1)
                        || (GameWorld.player.weaponSlot(9) != -1)
                        || (GameWorld.player.weaponSlot(10) != -1)
                        || (GameWorld.player.weaponSlot(11) != -1);
            case 5:
                return (GameWorld.player.weaponSlot(16) != -1)
                        || (GameWorld.player.weaponSlot(17) != -1)
                        || (GameWorld.player.weaponSlot(18) != -1)
                        || (GameWorld.player.weaponSlot(19) != -1);
            case 6:
                return GameWorld.player.hasCategorySix();
            case 7:
                return GameWorld.player.hasCategorySeven();
        }

        return true;
    }

    /**
     * Number of valid entries at the front of sortSelection.
     */
    private static int resetSelectedCount = 0;
    /**
     * Indices into GameWorld.allUnits, with room for 500.
     */
    private static short[] sortSelection = new short[500];

    /**
     * Resets only the count; old indices stay in the array until they are overwritten.
     */
    static void clearSelectionCount() {
        resetSelectedCount = 0;
    }

    static void clearSelection() {
        for (int i = 0; i < sortSelection.length; i++) {
            sortSelection[i] = 0;
        }
        resetSelectedCount = 0;
    }

    // bubble sort of the selection, stops early once a pass makes no swap
    static void sortSelectionByPriority() {
        short[] order = sortSelection;
        int count = resetSelectedCount;
        // Each swap moves the higher-priority unit later, so the list ends in ascending priority.
        // For example, cooldown2 values 3, 1, 2 end as 1, 2, 3, with the highest drawn last.
        for (int pass = 0; pass < count - 1; pass++) {
            boolean sorted = true;
            for (int j = 0; j < count - 1 - pass; j++) {
                short first = order[j];
                short second = order[j + 1];
                if (isHigherPriority(GameWorld.allUnits[first], GameWorld.allUnits[second])) {
                    order[j] = second;
                    order[j + 1] = first;
                    sorted = false;
                }
            }
            if (sorted) {
                break;
            }
        }
    }

    /**
     * Compares cooldown2 first, then depth, then posX. Units equal on all three return false, so
     * they are never swapped and keep their relative order.
     */
    private static boolean isHigherPriority(Unit u1, Unit u2) {
        return (u1.cooldown2 > u2.cooldown2)
                || (u1.cooldown2 == u2.cooldown2 && GameWorld.depthOf(u1) > GameWorld.depthOf(u2))
                || (u1.cooldown2 == u2.cooldown2 && GameWorld.depthOf(u1) == GameWorld.depthOf(u2) && u1.posX > u2.posX);
    }

    /**
     * Picks units with flag 1024 in the foreground pass and units without it otherwise, and only
     * if they are alive or a redraw is forced. It clears alive on each pick and returns whether
     * any unit was picked.
     */
    public static boolean updateFlagged() {
        boolean b = false;
        for (int i = 0; i < resetSelectedCount; i++) {
            Unit r = GameWorld.allUnits[sortSelection[i]];
            if (r.sprite == null) {
                continue;
            }
            if ((GameWorld.isForegroundPass() && r.hasFlag(1024)
                    || !GameWorld.isForegroundPass() && (!r.hasFlag(1024)))
                    && (r.alive || GameWorld.forceRedraw)) {
                r.alive = false;
                b = true;
            }
        }

        // Cleared after the loop, so a forced redraw covers only one call.
        GameWorld.forceRedraw = false;
        return b;
    }

    /**
     * Applies secs as damage for actionType, after gating on shield, ground and state. It then
     * lowers HP and either handles death or picks a reaction state, and sets hit feedback by type.
     */
    private void runCommand(int secs, int actionType, boolean bSkipCheck) {
        if (actionType == 12 && isShieldActive()) {
            return;
        }
        // Type 23 goes ahead when the unit cannot fall or is already in state 21 or 22; every
        // other type requires the unit to be on the ground.
        if (actionType == 23) {
            if (canFall() && state != 22 && state != 21) {
                return;
            }
        } else if (!isOnGround()) {
            return;
        }
        if (actionType != 17 && actionType != 19 && actionType != 18
                && actionType != 1 && actionType != 2
                && actionType != 3 && actionType != 4 && actionType != 24 && actionType != 12) {
            int[] table = statusTable;
            // A status entry of 0 for the control unit's params[0] forces state 7 when the unit is
            // on the ground and not in state 3 or 7. Any other value makes the unit ignore the hit
            // while it is in state 5 or 6.
            if ((table != null ? table[GameWorld.controlUnit.params[0]] : -1) == 0) {
                if ((isOnGround() && state != 3 && state != 7)) {
                    changeState(7);
                    if (state == 5 || state == 6) {
                        params[15] = 192;
                    }
                }
            } else {
                if (state == 5 || state == 6) {
                    return;
                }
            }
        } else {
            if (actionType == 12) {
                tryExitVehicle();
                // For type 12 the damage is replaced by the camera Y value, and a value of zero or
                // less cancels the hit.
                secs = PlayerCharacter.getCameraY();
                if (secs <= 0) {
                    return;
                }
            }
        }
        // HP 50 with secs 70 gives a remainder of -20, so setHp stores 0 and the death path runs.
        int remain = params[C_HP] - secs;
        setHp(remain);
        if (remain <= 0) {
            GameWorld.onUnitKilled(this, bSkipCheck);
            // Dying in state 13 hands control back to the player with this unit's params[5]
            // direction and breaks the link.
            if (state == 13) {
                GameWorld.player.setDirection(params[5]);
                GameWorld.player.setState(131);
                clearLink();
            } else if (state == 3) {
                frameIndex = params[6];
            }
            changeState(16);
            if (hasAttribute(3)) {
                GameWorld.playSound(28);
            }
        } else {
            if (actionType == 23) {
                if (canFall()) {
                    changeState(22);
                    params[34] = 3;
                }
            } else if (actionType == 20) {
                // Only states 1, 2, 8 and 9 in the range 0–22 react to type 20 by entering state
                // 15.
                if (state != 0 && state != 3
                        && state != 4 && state != 5
                        && state != 6 && state != 7
                        && state != 10 && state != 11
                        && state != 12 && state != 13
                        && state != 14 && state != 16
                        && state != 17 && state != 15
                        && state != 19 && state != 20
                        && state != 18 && state != 21
                        && state != 22) {
                    changeState(15);
                }
            }
            if (hasAttribute(3)
                    && (actionType == 23 || actionType == 4)) {
                // The sound plays only on every 16th frame, so continuous damage does not repeat
                // it each frame.
                if (GLLib.frameCount2 % 16 == 0) {
                    GameWorld.playSound(16);
                }
            }
        }
        if (actionType == 1) {
            setHitFeedback(3);
        } else if (actionType == 23) {
            setHitFeedback(2);
        } else {
            setHitFeedback(0);
        }
    }

    /**
     * Draws nothing without a secondary animator or when u is 3, 4 or 5. When u is 28, it draws a
     * beam of length params[20] along angle params[16]. Otherwise it draws params[20] trail copies
     * that step by three times the sine and cosine, opposite to the angle.
     */
    private void drawAura(Graphics g, int sx, int sy, int u) {
        if (secondaryAnimator == null) {
            return;
        }

        SpriteSheetRenderer lm = secondaryAnimator.getSheet();

        int effect = params[16];
        if (u == 3 || u == 4 || u == 5) {
            return;
        } else if (u == 28) {
            updateScreenPos();
            int offset = (params[20]);
            int x2 = screenX + GLLib.roundFixed((GLLib.sinAngle(params[16]) * offset));
            int y2 = screenY + GLLib.roundFixed((offset * GLLib.cosAngle(params[16])));
            GameWorld.drawBeam(g, GameWorld.getPalette(2, 3),
                    screenX, screenY, x2, y2, 0xffffff, 75, 40);
            return;
        }

        int lsx = -3 * GLLib.sinAngle(effect);
        int lsy = -3 * GLLib.cosAngle(effect);
        int startAt = 2;
        // For u 0, power levels 4 to 7 select frames 0 to 3, and any other level keeps frame 2.
        // For u 7, the frame comes from params[30].
        if (u == 0) {
            if (GameWorld.player.powerLevel == 4) {
                startAt = 0;
            } else if (GameWorld.player.powerLevel == 5) {
                startAt = 1;
            } else if (GameWorld.player.powerLevel == 6) {
                startAt = 2;
            } else if (GameWorld.player.powerLevel == 7) {
                startAt = 3;
            }
        } else if (u == 7) {
            startAt = params[30];
        }
        // When the angle is strictly between 160 and 224, the trail shortens by 2 on each call.
        // The change persists in params[20], but it never drops below 2.
        if (params[16] > 160 && params[16] < 224) {
            params[20] -= 2;
        }
        if (params[20] < 2) {
            params[20] = 2;
        }
        for (int i = 0; i < params[20]; i++) {
            // Alpha fades from 128 toward the tail as (n-i)*128/n, so n 4 gives 128, 96, 64 and
            // 32. The floor of 2 above keeps n from being 0 in this division.
            lm.setAlpha(0, (params[20] - i) * 128 / params[20]);
            sx += lsx;
            sy += lsy;
            int x = GameWorld.toScreenX(sx);
            int y = GameWorld.toScreenY(sy);

            lm.paintFrame(g, startAt, 0, x, y, 0);
        }

        // Restores full alpha on the sheet so later draws from it are not faded.
        lm.setAlpha(0, 0xFF);
    }

}
