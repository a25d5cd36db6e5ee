/*
 * Unit holds the per-unit state of the game: a position in 8-bit fixed point, a params array whose
 * slots mean different things for each kind, animation renderers, and links to other units, plus
 * static values shared by every unit. The static factories fill a short[] record and pass it to
 * create with a kind code. applyInteraction routes an effect to the handler that fits the target's
 * kind, and isDepleted reads the same per-kind health slots. Geometry helpers convert sprite
 * rectangles between pixels and fixed point. Angle helpers turn offsets into directions that are
 * stored in params and drive animation changes.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import java.lang.reflect.Array;

class Unit {
    static int frameCounter;
    private static int[] tempRect;
    private static boolean paused;
    private static int spawnTimer;
    public static int killCount;
    private static int[] tempBounds;
    private static int nextId;
    private static int scratchX;
    private static int scratchY;
    private static int scratchWidth;
    private static int scratchHeight;
    private static int scratchDx;
    private static int scratchDy;
    private static int scratchDistance;
    private static int scratchAngle;
    private static int markX;
    private static int markY;
    private static int scratchIndex;
    static int[][] damageTable;
    static boolean sharedFlag;
    private static Unit[][] unitGrid;
    static Unit focusedUnit;
    /**
     * Fixed pool of 1000 slots; waypointCount tracks how many of them are in use.
     */
    public static GridPoint[] waypoints = new GridPoint[1000];
    public static int waypointCount = 0;
    private static boolean initialized = false;
    private static int activeCount = 0;
    /**
     * Indices are shorts, so this table can hold up to 500 entries.
     */
    private static short[] activeIndices = new short[500];
    private static int[] argBuffer = new int[4];
    private static int[][] rectTable;
    static int cooldown;
    static int cooldownA;
    static int cooldownB;
    static int cooldownC;
    public static int pendingBuildType;
    public static int pendingBonus;
    public static int pendingExtra;
    private static int hitFlag;
    private static int bannerTimer;
    private static int alertLevel;
    private static int doubleSpacing;
    private static Unit[] spawnList;
    private static int queueSize;
    private static int[] slotBuffer;
    private static int activationDepth;
    private static int maxScore;
    private static int[] scoreBuffer;
    int state;
    int id;
    int kind;
    int posX;
    int posY;
    private int altitudePx;
    int elevation;
    int offsetX;
    int offsetY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    int drawX;
    int drawY;
    private int frameIndex;
    int cooldown2;
    /**
     * Slot meaning depends on kind; for example, health sits in params[0] for kinds 12 and 14,
     * params[1] for kinds 22 and 41, and params[2] for kind 1, as isDepleted reads them.
     */
    int[] params;
    int groupId;
    /**
     * Refreshed by updateRect before overlap tests, and checked with GameWorld.isEmptyRect before
     * any comparison.
     */
    int[] bounds;
    int[] hitBounds;
    int[] attackBounds;
    private int palette;
    int flashTimer;
    int spawnDelay;
    boolean selected;
    GridPoint destination;
    Unit target;
    public GridPoint homePoint;
    TileMapRenderer sprite;
    TileMapRenderer effect;
    TileMapRenderer overlay;
    TileMapRenderer shadow;
    UnitBrain brain;
    UnitPathData pathData;
    Unit companion;
    Unit owner;
    Unit leader;
    Unit follower;
    int[] drawRect = new int[4];
    int[] savedParams = new int[13];
    /**
     * -1 stands for "no animation yet", so the first real animation index always counts as a
     * change.
     */
    private int lastAnim = -1;
    private boolean alive = true;
    private int blinkCounter = 0;

    static {
        int[] dimensions = {30, 4};
        // Array.newInstance with dimensions {30, 4} gives a table of 30 zero-filled rows of four
        // ints, the same shape as new int[30][4].
        rectTable = (int[][]) Array.newInstance(int.class, dimensions);
        cooldown = 0;
        cooldownA = 0;
        cooldownB = 0;
        cooldownC = 0;
        pendingBuildType = 0;
        pendingBonus = 0;
        pendingExtra = 0;
        hitFlag = 0;
        bannerTimer = 0;
        alertLevel = 0;
        // Read only once when the class loads, so a later change to GameSettings.spacing does not
        // update doubleSpacing.
        doubleSpacing = GameSettings.spacing << 1;
        spawnList = new Unit[50];
        queueSize = 0;
        slotBuffer = new int[7];
        activationDepth = 0;
        maxScore = 10000;
        scoreBuffer = new int[20];
    }

    /**
     * Damage lands only while health is positive and the unit is not moving and not in state 0 or
     * 15. A unit already in state 15 therefore takes no further damage. If enabled is 0, the whole
     * call does nothing.
     */
    private void applyDamage(int amount, int cause, int enabled) {
        if (params[0] > 0) {
            boolean active2 = !hasMovement() && this.state != 0 && this.state != 15;
            if (active2 && enabled != 0) {
                params[0] -= amount;
                // Example: params[0] of 5 hit for 8 drops to -3, so the unit goes to stance 15
                // instead of the hit stance.
                if (params[0] <= 0) {
                    setStance(15);
                } else {
                    boolean alreadyInHitState = this.state == 3 || this.state == 6
                        || this.state == 7 || this.state == 8
                        || this.state == 9 || this.state == 10
                        || this.state == 11 || this.state == 12
                        || this.state == 13 || this.state == 14;
                    // Stance 3 is applied only when the unit is not already in state 3 or in
                    // states 6 to 14, and cause is not 21. A running hit reaction is therefore not
                    // restarted.
                    if ((alreadyInHitState ? 0 : 1) != 0 && cause != 21) {
                        setStance(3);
                    }
                }
                // Runs after both outcomes, the fatal one and the surviving one.
                settleState(0);
            }
        }
    }

    static int combineFlags(int value, int mask) {
        return value | mask;
    }

    // Reuses the current animation when it already plays the given sprite sheet.
    private TileMapRenderer prepareAnimation(SpriteSheetRenderer spriteSheet, TileMapRenderer current, int anim, int loop) {
        TileMapRenderer result;
        // Identity comparison: a renderer is reused only when it holds this exact sprite sheet
        // object.
        if (current != null && current.getSprite() == spriteSheet) {
            result = current;
        } else {
            result = new TileMapRenderer(spriteSheet, drawX, drawY);
        }
        // playAnimation runs only when isFinished is true, so a sequence still playing on a reused
        // renderer keeps going rather than restarting.
        if (result.isFinished()) {
            result.playAnimation(anim, loop);
        }
        return result;
    }

    /**
     * Spawns either a guard (type 16) with an optional unit, or a unit whose variant comes from
     * pendingBuildType, then applies supply and HUD side effects. Supply changes even when nothing
     * spawns.
     */
    public static void spawnAt(int type, int x, int y, int supply, boolean clearSelection, boolean announce,
                               boolean withGuard, boolean includeUnit, Unit source) {
        GameWorld.playSound(17);
        // The guard uses variant 0. The requested type then spawns with variant 3, and only if
        // includeUnit is set.
        if (withGuard) {
            GameWorld.spawnUnit(x, y, 16, 0);
        }
        Unit spawned;
        if (withGuard) {
            if (includeUnit) {
                spawned = GameWorld.spawnUnit(x, y, type, 3);
            } else {
                spawned = null;
            }
        } else if (pendingBuildType >= 0) {
            spawned = GameWorld.spawnUnit(x, y, type, pendingBuildType);
            if (spawned != null) {
                int level = 0;
                // Build type 0 reads upgrade 25 and build type 1 reads upgrade 26. Any other type
                // keeps level 0 and gets no bonus.
                switch (pendingBuildType) {
                    case 0:
                        level = GameWorld.getUpgradeLevel(25);
                        break;
                    case 1:
                        level = GameWorld.getUpgradeLevel(26);
                        break;
                    default:
                        break;
                }
                int bonus;
                // Example: build type 1 with upgrade 26 at level 2 gives bonus 120, which is
                // written to params[3]. pendingBonus is reset to 0 so it cannot carry over to the
                // next spawn.
                switch (level) {
                    case 1:
                        bonus = 110;
                        break;
                    case 2:
                        bonus = 120;
                        break;
                    case 3:
                        bonus = 130;
                        break;
                    default:
                        bonus = 0;
                        break;
                }
                pendingBonus = bonus;
                if (bonus > 0) {
                    spawned.params[3] = pendingBonus;
                    pendingBonus = 0;
                }
            }
        } else {
            spawned = null;
        }
        Unit origin;
        // With no source, flags are inherited from GameWorld.player.
        if (source == null) {
            origin = GameWorld.player;
        } else {
            origin = source;
        }
        if (spawned != null) {
            // Every spawned unit gets flag 2048 and copies flags 1024 and 512 from its origin.
            spawned.addFlags(2048);
            if (origin.hasFlag(1024)) {
                spawned.addFlags(1024);
            }
            if (origin.hasFlag(512)) {
                spawned.addFlags(512);
            }
        }
        GameWorld.changeSupply(supply);
        // The selection is cleared only when supply is being spent (negative) and clearSelection
        // is set.
        if (clearSelection && supply < 0) {
            GameWorld.selectedSlot = -1;
            GameWorld.refreshHud();
        }
        if (announce) {
            GameWorld.queueEvent(2, 4, 16);
        }
    }

    private void spawnFromSelf(int x, int y, int variant, boolean queued, boolean instant, boolean silent, int buildType) {
        // Must be set before spawnAt, because spawnAt reads it to pick the variant and upgrade
        // bonus. A negative buildType spawns nothing, yet one supply is still spent.
        pendingBuildType = buildType;
        spawnAt(35, x, y, -1, true, true, false, true, this);
    }

    private static void applySpriteFlags(SpriteSheetRenderer spriteSheet, boolean enabled, int paletteIndex) {
        // A null sheet skips the palette change as well as the two flags.
        if (spriteSheet != null) {
            spriteSheet.setBuffered(enabled);
            spriteSheet.setMirrored(enabled);
            SpriteSheetRenderer.setActivePalette(paletteIndex);
        }
    }

    // Positions are 8-bit fixed point; the sprite sheet works in whole pixels.
    private static void loadFrameRect(SpriteSheetRenderer spriteSheet, int[] rect, int anim, int frame, int x, int y, int flags) {
        spriteSheet.getFrameRect(rect, anim, frame, x >> 8, y >> 8, flags);
        // Shifting left by 8 returns each coordinate to fixed point; for example, a pixel x of 10
        // becomes 2560.
        rect[0] <<= 8;
        rect[1] <<= 8;
        rect[2] <<= 8;
        rect[3] <<= 8;
    }

    private void interact(Unit other, int amount, int ignoredType, int x, int y, int power, int timer) {
        // Always passes type 0 with forced set. A kind 1 target then gets updateState but is never
        // launched, because launching needs type 2 or 3.
        applyInteraction(other, amount, 0, x, y, power, 0, timer, true);
    }

    private void applyInteraction(Unit other, int amount, int type, int x, int y, int power, int spare,
                                  int timer, boolean forced) {
        // The target's kind picks the handler; kinds not listed here are ignored.
        switch (other.kind) {
            case 0:
                // For kind 0 the effect goes to GameWorld.player, whichever unit was passed as
                // other.
                GameWorld.player.receiveInteraction(this, amount, type);
                break;
            case 1:
                other.updateState(amount, type, timer, forced);
                // A soldier is launched toward this unit only for types 2 and 3. It must not be
                // depleted, evasive, aggressive, retreating or fortified, and must not be in
                // states 40 to 42.
                if ((type == 2 || type == 3) && !isDepleted(other) && !other.isEvasive() && !other.isAggressive2() && !other.isRetreating() && !other.isFortified() && other.state != 41 && other.state != 42 && other.state != 40) {
                    other.launchToward(this);
                    break;
                }
                break;
            case 11:
                if (type == 1 || type == 2) {
                    // 48 is a frame count for the shared banner; types other than 1 and 2 leave it
                    // alone.
                    bannerTimer = 48;
                    break;
                }
                break;
            case 12:
                other.takeDamage(amount, power);
                break;
            case 14:
                // power is passed as the enabled argument, so a power of 0 deals no damage to a
                // kind 14 unit.
                other.applyDamage(amount, type, power);
                break;
            case 19:
                // Acts only on a positive amount when params[0] is 14. Columns 2 and 12 give
                // onDestroyed(false). Of the other columns, only 4 to 8 give onDestroyed(true),
                // and any other column does nothing. Example: column 5 is destroyed with true,
                // column 3 is left as it is.
                if (amount > 0 && other.params[0] == 14) {
                    if (other.getColumn() != 2 && other.getColumn() != 12) {
                        int column = other.getColumn();
                        boolean clearAll = other.params[0] == 14
                            && (column == 4 || column == 7
                                || column == 8 || column == 5
                                || column == 6);
                        if (clearAll) {
                            other.onDestroyed(true);
                        }
                        break;
                    }
                    other.onDestroyed(false);
                }
                break;
            case 22:
                other.tickTimer(amount, type, forced);
                break;
            case 39:
                other.takeAreaDamage(x, y, amount, type, power);
                break;
            case 41:
                other.runCommand(amount, type, forced);
                break;
            default:
                break;
        }
    }

    private void interactTimed(Unit other, int amount, int type, int x, int y, int power, boolean forced) {
        // Same as interact, but the caller chooses type and forced, and timer is fixed at -1.
        applyInteraction(other, amount, type, x, y, power, 0, -1, forced);
    }

    private void placeAnimation(TileMapRenderer anim, int flags) {
        if (anim != null) {
            // The unit's own palette is applied before flags and position, so shared renderers
            // draw in this unit's colours.
            anim.setPalette(palette);
            anim.flags = flags;
            anim.setPosition(drawX, drawY);
            // update runs last so the renderer works from the new flags and position.
            anim.update();
        }
    }

    private static void placeAnimationAt(TileMapRenderer anim, int x, int y, int flags) {
        if (anim != null) {
            anim.flags = flags;
            anim.setPosition(x, y);
            anim.update();
        }
    }

    private void computeModuleRect(TileMapRenderer anim, int animIndex, int frame, int module, int[] rect, int flags) {
        int frameId = anim.getSprite().getFrameId(animIndex, frame);
        // If the frame has no module at that index, rect is left untouched, and callers see
        // whatever it held before.
        if (anim.getSprite().getModuleCount(frameId) > module) {
            anim.getSprite().getModuleRect(animIndex, frame, module, rect, flags & 7);
            rect[0] += offsetX >> 8;
            rect[1] += offsetY >> 8;
            // params[33] scales the player's rectangle in percent
            if (kind == 0 && params[33] > 0 && params[33] != 100) {
                // Offsets are scaled before the unit's pixel position is added. Example: 20 px at
                // scale 150 with posX pixel 100 gives 30 + 100 = 130.
                rect[0] = rect[0] * params[33] / 100 + (posX >> 8);
                rect[1] = rect[1] * params[33] / 100 + (posY >> 8);
                // For module 2, rect[2] and rect[3] are not scaled or moved, so they keep the raw
                // values that getModuleRect wrote.
                if (module != 2) {
                    rect[2] = rect[2] * params[33] / 100 + rect[0];
                    rect[3] = rect[3] * params[33] / 100 + rect[1];
                }
            } else {
                rect[0] += posX >> 8;
                rect[1] += posY >> 8;
                // Width and height become right and bottom edges here, so rect ends up as two
                // corners.
                rect[2] += rect[0];
                rect[3] += rect[1];
            }
            // The final rectangle is returned in 8-bit fixed point to match posX and posY.
            rect[0] <<= 8;
            rect[1] <<= 8;
            rect[2] <<= 8;
            rect[3] <<= 8;
        }
    }

    private static void setBaseFlag(TileMapRenderer anim, boolean enabled) {
        // Sets the lowest flag bit on the renderer.
        anim.flags |= 1;
    }

    static boolean isDepleted(Unit u) {
        // A null unit counts as depleted, so callers can treat a missing target and a dead one the
        // same way.
        if (u == null) {
            return true;
        }
        if (u.kind == 12 && u.params[0] <= 0) {
            return true;
        }
        if (u.kind == 22) {
            if (u.params[1] <= 0) {
                return true;
            }
        } else {
            if (u.kind == 1) {
                if (u.params[2] <= 0) {
                    return true;
                }
            } else {
                if (u.kind == 41) {
                    if (u.params[1] <= 0) {
                        return true;
                    }
                } else {
                    if (u.kind == 14) {
                        if (u.params[0] <= 0) {
                            return true;
                        }
                    } else {
                        // Kinds 4, 7 and 11 are never depleted. Any kind not tested here also
                        // falls through to false.
                        if (u.kind == 4) {
                            return false;
                        }
                        // For kind 19, this applies only when params[0] is 14: the unit is
                        // depleted once getColumn reports -1.
                        if (u.kind == 19 && u.params[0] == 14) {
                            return u.getColumn() == -1;
                        }
                        if (u.kind == 39) {
                            // Kind 39 keeps its health in params[6].
                            if (u.params[6] <= 0) {
                                return true;
                            }
                        } else {
                            if (u.kind == 11) {
                                return false;
                            }
                            if (u.kind == 7) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean overlaps(Unit other, int passRect) {
        boolean result;
        if (other == null) {
            result = false;
        } else {
            // Both rectangles are refreshed first, so the comparison never uses stale bounds.
            updateRect(1);
            other.updateRect(1);
            int[] ownBounds = bounds;
            int[] otherBounds = other.bounds;
            // An empty rectangle on either side means no overlap, whatever rectsOverlap would say.
            result = !GameWorld.isEmptyRect(ownBounds) && !GameWorld.isEmptyRect(otherBounds)
                ? GameWorld.rectsOverlap(ownBounds, otherBounds) : false;
        }
        return result;
    }

    public static boolean hasDifferentFlag(Unit a, Unit b) {
        // True when exactly one of the two units carries flag 1024, the same as a.hasFlag(1024) !=
        // b.hasFlag(1024).
        return (a.hasFlag(1024) && !b.hasFlag(1024))
            || (!a.hasFlag(1024) && b.hasFlag(1024));
    }

    public static boolean isHostile(Unit a, Unit b, boolean forced) {
        // Flag 16384 on either unit makes the pair hostile even when isRivalPair is false.
        return isRivalPair(a, b) || a.hasFlag(16384) || b.hasFlag(16384);
    }

    private boolean isMainSpriteType(int type) {
        // True only when the main sprite is on sequence type and that sequence has finished.
        return sprite.getSequence() == type && sprite.isFinished();
    }

    static int clearBits(int value, int mask) {
        return value & (~mask);
    }

    private static boolean hasAnyBit(int value, int mask) {
        return (value & mask) != 0;
    }

    private static boolean matchesMask(int value, int mask) {
        // The result depends on the shared GameWorld.activeMask as well as on the two arguments.
        return GameWorld.testMask(value, mask, GameWorld.activeMask);
    }

    private void setRangeTarget(int n, int flag, int n2) {
        // Steps from the direction in params[2] and passes -1 as the animation type.
        setAnimation(nextStep(n, 0, params[2]), -1);
    }

    static boolean inLaneRange(int zone, int column) {
        // Each zone is a 64-unit window on a 0 to 256 circle, moving by 32 per zone. Zone 2 wraps
        // across 0. Windows share endpoints; for example, column 192 lies in zones 0, 1 and 7. Any
        // zone outside 0 to 7 gives false.
        switch (zone) {
            case 0:
                return column >= 160 && column <= 224;
            case 1:
                return column >= 192 && column <= 256;
            case 2:
                return (column >= 0 && column <= 32)
                    || (column >= 224 && column <= 256);
            case 3:
                return column >= 0 && column <= 64;
            case 4:
                return column >= 32 && column <= 96;
            case 5:
                return column >= 64 && column <= 128;
            case 6:
                return column >= 96 && column <= 160;
            case 7:
                return column >= 128 && column <= 192;
            default:
                return false;
        }
    }

    /**
     * For facing 96 to 160 the arc is facing ±64. For facing up to 64 it wraps: facing 32 accepts
     * targets up to 96 or from 224 up. For facing above 160 it wraps the other way: facing 200
     * accepts targets up to 8 or from 136 up. For facing 65 to 95 it returns false.
     */
    static boolean inFacingArc(int origin, int target) {
        int facing = facingOf(origin);
        if (facing < 96 || facing > 160) {
            if (facing <= 64) {
                if (target <= facing + 64) {
                    return true;
                }
                if (target >= facing + 192) {
                    return true;
                }
            } else if (facing < 128) {
                return false;
            } else {
                if (target <= facing + -192) {
                    return true;
                }
                if (target >= facing + -64) {
                    return true;
                }
            }
            return false;
        }
        return target >= facing + -64 && target <= facing + 64;
    }

    public static int directionOf(int dx, int dy) {
        // Turns the offset into a full angle, then reduces it to the sector index stored in params
        // direction slots.
        return sectorOf(GLLib.angleOf(dx, dy));
    }

    private void setSpeedTarget(int n, int type, int n2) {
        // Same stepping as setRangeTarget, but from params[7], the slot that aimPrimary writes.
        setAnimation(nextStep(n, 0, params[7]), type);
    }

    // Fills a weighted pool from the crate's item bits and spawns one random pickup.
    private boolean dropLoot(int unitIndex, int paramIndex) {
        if (unitIndex >= 0) {
            Unit crate = GameWorld.getUnit(unitIndex);
            if (crate != null && crate.kind == 17) {
                // Each call resets the pool, so earlier drops never leave entries behind.
                GameWorld.resetPool(countAllItems());
                for (int item = 0; item < 10; item++) {
                    // Bit i of the crate's param enables item i. An item enters the pool only if
                    // meetsRequirement also accepts it.
                    if (hasAnyBit(crate.params[paramIndex], 1 << item) && meetsRequirement(item)) {
                        // getCost sets the weight. Example: items 0 and 3 with costs 2 and 1 make
                        // the pool [0, 0, 3], so item 0 has twice as many entries as item 3.
                        int copies = getCost(item);
                        for (int copy = 0; copy < copies; copy++) {
                            GameWorld.addToPool(new Integer(item));
                        }
                    }
                }
                if (GameWorld.poolSize() > 0) {
                    int pickupType = getCooldown((Integer) GameWorld.pickFromPool());
                    // The pickup appears at this unit's position, not at the crate's.
                    Unit pickup = spawnPickup(posX, posY, pickupType);
                    if (pickup != null && hasFlag(512)) {
                        pickup.addFlags(512);
                        pickup.flashTimer = 70;
                    }
                }
            }
        }
        // The result is false on every path, whether or not a pickup was spawned.
        return false;
    }

    private static Unit spawnPickup(int x, int y, int type) {
        int allowed;
        // Each rejection breaks out of the labelled block with allowed = 0, which skips the final
        // allowed = 1.
        check: {
            if (GameWorld.isChallengeMode()) {
                switch (type) {
                    case 4:
                    case 24:
                    case 32:
                    case 51:
                        allowed = 0;
                        break check;
                    default:
                        break;
                }
            } else if (GameWorld.isHardMode() && type == 0) {
                allowed = 0;
                break check;
            }
            // at most two pickups of type 0 may lie on the map at once
            if (type == 0) {
                int count = 0;
                for (int index = 0; index < GameWorld.unitCount; index++) {
                    Unit unit = GameWorld.units[index];
                    // Counts kind 15 units whose params[0] equals the requested type, scanning
                    // only the first GameWorld.unitCount entries.
                    if (unit.kind == 15 && unit.params[0] == type) {
                        count++;
                        if (type == 0 && count >= 2) {
                            allowed = 0;
                            break check;
                        }
                    }
                }
            }
            allowed = 1;
        }
        Unit pickup;
        if (allowed == 0) {
            pickup = null;
        } else {
            short[] data = new short[8];
            data[0] = 15;
            data[1] = -1;
            // The record stores whole pixels, so fixed-point coordinates are converted back with
            // fromFixed.
            data[2] = (short) GLLib.fromFixed(x);
            data[3] = (short) GLLib.fromFixed(y);
            data[4] = (short) type;
            data[7] = (short) pickupValue(type);
            data[5] = 0;
            data[6] = 20;
            pickup = create(15, data);
            if (GameWorld.isNightMode()) {
                pickup.addFlags(4);
            }
            // updateTile is called once here and its result is tested against 12 to decide on flag
            // 512 and the 70-frame flash.
            if (pickup.updateTile() == 12) {
                pickup.addFlags(512);
                pickup.flashTimer = 70;
            }
        }
        return pickup;
    }

    private boolean checkTileAt(int x, int y) {
        // Coordinates are reduced to pixels before the tile flags are looked up, and applyCommand
        // then decides the result.
        return applyCommand(GameWorld.tileFlagsAt(x >> 8, y >> 8));
    }

    private static Unit createVehicle(int x, int y, int variant) {
        if (variant == 1) {
            GameWorld.playSound(56);
        }
        short[] data = new short[20];
        data[0] = 22;
        data[1] = -1;
        data[2] = (short) GLLib.fromFixed(x);
        data[3] = (short) GLLib.fromFixed(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[9] = 0;
        // Variant 1 stores 1 in data[7]; every other variant stores 50.
        if (variant == 1) {
            data[7] = 1;
        } else {
            data[7] = 50;
        }
        data[8] = 0;
        data[10] = -1;
        data[12] = (short) variant;
        data[14] = -1;
        data[15] = -1;
        data[13] = -1;
        data[11] = -1;
        // Each vehicle gets its own random value from randomRange(16, 48) in slot 17.
        data[17] = (short) GameWorld.randomRange(16, 48);
        data[18] = -1;
        return create(22, data);
    }

    private void faceToward(int x, int y) {
        int direction = directionOf(x - posX, y - posY);
        // refreshState runs only when the direction really changes, so facing the same way does
        // not restart the current state.
        if (params[4] != direction) {
            params[4] = direction;
            refreshState(state);
        }
    }

    public static Unit createStructure(int x, int y, int variant) {
        short[] data = new short[15];
        data[0] = 12;
        data[1] = -1;
        data[2] = (short) GLLib.fromFixed(x);
        data[3] = (short) GLLib.fromFixed(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[7] = 0;
        data[8] = 1000;
        // Slot 9 gets a random value from randomRange(0, 7) for each structure.
        data[9] = (short) GameWorld.randomRange(0, 7);
        data[10] = (short) variant;
        // Only variant 1 takes the 32/48 pair. Every other variant, 0 included, gets 64/32.
        if (variant != 0 && variant == 1) {
            data[11] = 32;
            data[12] = 48;
        } else {
            data[11] = 64;
            data[12] = 32;
        }
        data[13] = -1;
        data[14] = 1;
        Unit structure = create(12, data);
        // The structure starts its state animation straight after creation, unlike the soldier and
        // vehicle factories.
        structure.playStateAnim();
        return structure;
    }

    public static Unit createSoldier(int x, int y, int variant) {
        short[] data = new short[23];
        data[0] = 1;
        data[1] = -1;
        data[2] = (short) GLLib.fromFixed(x);
        data[3] = (short) GLLib.fromFixed(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[9] = 0;
        // data[7] is 40 for variant 2, 50 for variant 5 and 60 otherwise.
        if (variant == 2) {
            data[7] = 40;
        } else if (variant == 5) {
            data[7] = 50;
        } else {
            data[7] = 60;
        }
        // Easy mode overrides the variant value with 10.
        if (GameWorld.isEasyMode()) {
            data[7] = 10;
        }
        data[11] = -1;
        data[8] = 0;
        data[12] = (short) variant;
        data[14] = -1;
        data[15] = -1;
        data[10] = -1;
        data[13] = -1;
        data[16] = -1;
        data[18] = 1;
        data[19] = 0;
        data[20] = (short) GameWorld.randomRange(16, 48);
        data[21] = 0;
        data[22] = -1;
        return create(1, data);
    }

    private static boolean isBitSet(int sel, int mask) {
        // sel is the bit index and mask the value tested; for example, isBitSet(3, 8) is true.
        return (mask & (1 << sel)) != 0;
    }

    private void aimPrimary(int x, int y) {
        int direction = directionOf(x - posX, y - posY);
        // setAction runs only when params[7] changes, which avoids needless restarts.
        if (params[7] != direction) {
            params[7] = direction;
            setAction(state);
        }
    }

    // Stores the start position and the centre of the target tile (tiles are 36 pixels).
    private void startHop(int tileDx, int tileDy) {
        // params[30] starts at 0 and params[31] takes the frame count; both are set before the
        // target is worked out.
        params[30] = 0;
        int frames = countFrames();
        params[31] = frames;
        int startX = posX;
        params[26] = startX;
        int startY = posY;
        params[27] = startY;
        int tileX;
        int tileY;
        // With no offset, the target is found by scanning downward from the tile below the unit
        // until tile 1 or tile 12 turns up.
        if (tileDx == 0 && tileDy == 0) {
            tileX = GLLib.fromFixed(posX) / 36;
            tileY = GLLib.fromFixed(posY) / 36;
            int tile;
            do {
                tileY++;
                tile = GameWorld.tileAt(tileX, tileY);
                if (tile == 1) {
                    break;
                }
            } while (tile != 12);
        } else {
            tileX = GLLib.fromFixed(posX) / 36 + tileDx;
            tileY = GLLib.fromFixed(posY) / 36 + tileDy;
        }
        // Example: pixel x 100 is tile 2, whose centre is 2 * 36 + 18 = 90 px, stored back in
        // fixed point. With tileDx 1 it would be tile 3, centre 126.
        int targetX = GLLib.toFixed(tileX * 36 + 18);
        params[28] = targetX;
        int targetY = GLLib.toFixed(tileY * 36 + 18);
        params[29] = targetY;
    }

    private static void setMark(int x, int y) {
        markX = x;
        markY = y;
    }

    private void setPrimaryTarget(int n, int type) {
        setAnimation(nextStep(n, 0, params[5]), type);
    }

    private void aimSecondary(int x, int y) {
        int direction = directionOf(x - posX, y - posY);
        // changeState2 runs only when params[5] changes.
        if (params[5] != direction) {
            params[5] = direction;
            changeState2(state);
        }
    }

    private void setDestination(int x, int y) {
        // A new GridPoint is made on each call, so earlier holders of the old destination are not
        // affected.
        destination = new GridPoint(x, y);
    }

    private void setVelocityToward(int targetX, int targetY) {
        int angle = GLLib.angleOf(targetX - posX, targetY - posY);
        // x uses the sine and y the cosine of the angle; shifting right by 8 divides the product
        // by 256. computeTimer is called once per axis.
        velX = (computeTimer() * GLLib.sinAngle(angle)) >> 8;
        int speed = computeTimer();
        velY = (GLLib.cosAngle(angle) * speed) >> 8;
    }

    public static int lookupDamage(Unit unit, int row, int column) {
        int result;
        if (unit == null) {
            // A null unit gives -1 rather than a table entry.
            result = -1;
        } else {
            int category;
            switch (unit.kind) {
                case 1:
                    if (unit.isStance2()) {
                        category = 1;
                        break;
                    }
                    if (unit.isStance5()) {
                        category = 2;
                        break;
                    }
                    if (unit.isStance4()) {
                        category = 4;
                        break;
                    }
                    // Both outcomes give category 0, so a soldier with none of the three stances
                    // always uses row 0.
                    if (!unit.isPassive() && !unit.isLocked2() && !unit.isAggressive2()) {
                        category = 0;
                        break;
                    }
                    category = 0;
                    break;
                case 20:
                    category = 8;
                    break;
                case 22:
                    // An intact vehicle uses category 6; a dead or half-health one uses category
                    // 5.
                    category = !unit.isDead() && !unit.isHalfHealth() ? 6 : 5;
                    break;
                case 41:
                    category = 3;
                    break;
                default:
                    category = 0;
                    break;
            }
            // Each row index holds four columns. Example: row 2, column 1 reads index 9 of the
            // category's array.
            result = damageTable[category][(row << 2) + column];
        }
        return result;
    }
}
