/*
 * Runs one actor through an integer state machine every frame. updateActor counts down timers,
 * advances animations, applies missile hits, chooses a target, and handles regeneration, shield
 * drain and automatic potions. It then dispatches on state to read keys and either move, attack or
 * change state through setState, which starts the matching animation. Weapons live in slotTable as
 * 24 triples of slot id, loaded count and reserve, and currentSlot's group of four decides
 * animations and attack style. Movement runs through tryMoveOrInteract, resolveCollisions and
 * moveStep against cells 36 wide in position >> 8 units. Many statics are shared, and several
 * helpers read GameCore.player instead of this.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

final class Timer2 extends Actor {
    private static long frameMarker = -1L;
    private static int spareA = 0, spareB = 0;
    /**
     * When not -1, updateActor skips the enemy scan and only refreshes targetAngle from the
     * current target. It is put back to -1 whenever the target is null, inactive or fails
     * isValidTarget.
     */
    private static int targetIndex = -1;
    /**
     * Frame skip rows for state 42, one per upgrade level: level t from 1 to 3 uses row t-1. Each
     * listed frame the animation reaches is pushed one frame further, so a higher level plays
     * through its animation in fewer ticks.
     */
    private static int[][] frameSequences = { { 1, 2 }, { 1, 2, 4, 6 }, { 1, 2, 4, 5, 6 } };
    /**
     * Arc route used by states 26, 29 and 32. planMove fills the start, end and a mid point lifted
     * above the higher end. stepRouteMove passes all three to GLLib.b each frame with progress
     * routeStep/routeSteps. routeOffsetX and routeOffsetY come from setRouteOffset and shift the
     * target cell for some facings.
     */
    private int routeStartX, routeStartY, routeMidX, routeMidY, routeEndX, routeEndY, routeStep, routeSteps, routeOffsetX, routeOffsetY;

    /**
     * Limits checked in resolveCollisions in position >> 8 units: index 0 left, 1 top, 2 right, 3
     * bottom. resetCameraBounds sets the first two to 0 and copies the other two from
     * GameCore.viewBounds.
     */
    public static int[] cameraBounds = new int[4];
    /**
     * Consecutive frames spent in state 2 or 6 with no target, a non-empty reserve and an unfilled
     * clip. Reaching 32 starts an automatic reload; any other frame and every takeHit put it back
     * to 0.
     */
    private static int idleCount = 0;
    private static boolean specialReady = false;
    /**
     * Holds posY from the start of updateActor. It is zeroed just before the state dispatch and
     * refilled with posY at the end if still zero.
     */
    int lastY;
    private static boolean shieldActive = false;
    int pendingReset;
    Actor target;
    Actor pendingTarget;
    Actor guardTarget;
    Actor linkedTarget;
    Actor holdTarget;
    Actor trailTarget;
    boolean lowHealth;
    boolean canAct = true;
    private boolean hitFlag = false;
    private boolean firstFrame = true;
    private boolean canInteract = true;
    private int avoidDir = 0;
    private int stateTicks = 0;
    /**
     * Twenty-four weapon triples at stride 3: [i*3] slot id or -1 when free, [i*3+1] loaded count,
     * [i*3+2] reserve. initPlayer sets all 72 entries to -1, and findSlot and findFreeSlot scan
     * the id column.
     */
    int[] slotTable = new int[72];
    int currentSlot;
    /**
     * Frames left on the power boost; tickTimers lowers it by one per updateActor call and
     * isBoosted is true while it is above zero.
     */
    private static int boostTime;
    /**
     * Extra percent that getMaxPower applies while boosted. Example: 100 turns a power of 40 into
     * 40 * 200 / 100 = 80.
     */
    static int boostPercent;
    private int modeIndex;
    private int pressCount = 0;
    public int hitCooldown = 0;
    public int healCooldown = 0;
    private static int shieldTime;
    private boolean lockInput = false;
    private int bonusKind;
    private int secondaryKind;
    private static int stunTime;
    /**
     * Combo gate for states 46 and 47. Entering either sets it to 3, and advanceCombo adds one per
     * frame, so it is already 4 after the first frame. Only a cancel press during the swing, which
     * zeroes it, keeps it at 3 or less when the animation ends and lets canContinueCombo chain the
     * next hit.
     */
    private int comboStep = 3;
    public int bonusA = 0;
    public int bonusB = 0;
    static int spareCount;
    static MapSoundRenderer effectA;
    static MapSoundRenderer effectB;
    private boolean stopAtLimit = false;
    /**
     * Fall distance, in position units, at or above which state 24 treats the fall as fatal.
     * setStopLimit(0) selects 92160.
     */
    private static int stopLimit;
    int preferredDir;
    static int savedX;
    static int savedY;
    /**
     * Bits 1 << dir for dir 0, 2, 4 and 6, set by updateOpenDirs when cells at offsets 0, 1 and 2
     * in that direction all carry flag 0x80.
     */
    private int blockedMask;
    /**
     * Velocity bits built in moveAlongOpenDir in the same bit layout as blockedMask: bit 2 for
     * velX > 0, bit 6 for velX < 0, bit 4 for velY > 0, bit 0 for velY < 0.
     */
    private int moveMask;
    private int tempAngle;
    private boolean keepVelocity;
    private int skillType;
    private int targetAngle;
    private int lastAngle;
    int hitSerial;
    private boolean chargeLocked;
    public boolean itemsEnabled;
    private boolean skillsEnabled;

    /**
     * Facing values of 8 and above are folded down by 8 before the range test. The angle ma comes
     * from GLLib.B of the offset to other.
     */
    final boolean isInArc(Actor other) {
        int ma = GLLib.B(other.posX - posX, other.posY - posY);
        int dir = params[35];
        return Actor.isInRange(dir >= 8 ? dir - 8 : dir, ma);
    }

    /**
     * Unlike isInArc, this passes the raw facing to Actor.isInSector. isValidTarget uses it to
     * accept targets outside the 108 distance.
     */
    private boolean isInSight(Actor other) {
        int ma = GLLib.B(other.posX - posX, other.posY - posY);
        return Actor.isInSector(params[35], ma);
    }

    public static void setSpecialReady(boolean special) {
        specialReady = special;
    }

    /**
     * id must already be in slotTable. A missing id makes findSlot return -1, the index becomes -2
     * and the array access throws. num may be negative, as the shot drain callers pass.
     */
    private void addSlotCount(int id, int num) {
        int slot = findSlot(id);
        slotTable[slot * 3 + 1] += num;
    }

    /**
     * params[16] is the power-slot gauge, capped at getHealthCap. Reaching the cap also reloads
     * the params[17] countdown to 48. While that countdown is negative, updateActor calls this
     * every frame with a drain. Example: with a cap of 96, adding 10 to 90 clamps the gauge to 96
     * and sets params[17] to 48.
     */
    private void addHealthBonus(int num) {
        params[16] += num;
        if (isStaminaFull()) {
            params[17] = 48;
            params[16] = getHealthCap();
        } else if (params[16] < 0) {
            params[16] = 0;
        }
    }

    /**
     * Only starts a cooldown when none is running and t is positive, so a running cooldown is
     * neither lengthened nor shortened.
     */
    private void setHitCooldown(int t) {
        if (hitCooldown <= 0 && t > 0) {
            hitCooldown = t;
        }
    }

    /**
     * Guard order matters: an active hit cooldown, zero or negative damage, or a state where
     * canFight is false all ignore the hit. Element 24 is the exception and bypasses canFight.
     */
    final void takeHit(Actor attacker, int damage, int elemType) {
        if (hitCooldown > 0)
            return;
        if (damage <= 0)
            return;
        if (!(canFight() || elemType == 24))
            return;
        GameCore.onPlayerHit();
        // The bonus item cuts damage by a percentage. Example: bonusPercent 20 turns 50 damage
        // into 80 * 50 / 100 = 40, and 100 percent reduces it to 0.
        if (!hasNoBonus())
            damage = (100 - GameCore.bonusPercent(GameCore.bonusItem(bonusKind))) * damage / 100;
        idleCount = 0;
        // Cheat mode, an active heal cooldown or demo mode keep health unchanged, but the sound,
        // reaction and cooldown below still run.
        if (!GameCore.cheatMode && healCooldown <= 0 && !GameCore.isDemo()) {
            // params[7] absorbs the whole hit while it is above zero. Any damage beyond what is
            // left there is not carried over to params[4], so params[7] can go negative.
            if (params[7] > 0) {
                params[7] -= damage;
            } else {
                params[4] -= damage;
            }
        }
        hitFlag = false;
        hitSerial = 0;
        if (elemType == 8) {
            GameCore.playSound(21);
        } else if (elemType == 23 || elemType == 4) {
            GameCore.playSound(16);
        } else
            GameCore.playSound(20);
        // Elements 21 and 3 start the params[37] countdown at 16. decayTimers lowers it each frame
        // and isBlinking reports its odd values, so the effect alternates for 16 frames.
        if (elemType == 21 || elemType == 3)
            setTimer37(16);
        // Health at or below zero is clamped to 0. A held state goes to 54; states 128 and 129 go
        // to 130; any other state goes to 74, whose setState also records prevState.
        if (params[4] <= 0) {
            params[4] = 0;
            if (isHeldState())
                setState(54);
            else {
                if (state == 128 || state == 129) {
                    setState(130);
                } else
                    setState(74);
            }
            GameCore.onPlayerDown();
        } else {
            // An attacker of kind 2 with params[0] 16 causes no hit reaction. Damage and the
            // cooldown below still apply.
            boolean isAngel = true;
            if (attacker.kind == 2 && attacker.params[0] == 16)
                isAngel = false;
            // canShowHit filters by current state and element, so many busy states take damage
            // without being knocked back or stunned.
            if (canShowHit(elemType) && isAngel) {
                int dX, dY;
                int an;
                switch (elemType) {
                    case 8:
                    case 9:
                    case 10:
                    case 0:
                        if (hitCooldown == 0)
                            setState(63);
                        break;
                    case 1:
                    case 4:
                    case 23:
                        // Element 4 pushes along one axis only. For a horizontal attacker the push
                        // runs along x, opposite to the current velX, or away from the attacker
                        // when standing still; otherwise it runs along y against velY.
                        if (elemType == 4) {
                            if (attacker.isHorizontal()) {
                                dY = 0;
                                dX = velX < 0 ? 1 : (velX > 0) ? -1 : ((attacker.posX < posX) ? 1 : -1);
                            } else {
                                dX = 0;
                                dY = velY < 0 ? 1 : -1;
                            }
                        } else if (elemType == 23) {
                            // An inactive attacker of kind 6 gives no reaction. Otherwise the axis
                            // depends on whether the attacker's anchor shares its posX, which
                            // decides between an x push and a y push.
                            if (attacker.kind == 6 && attacker.isInactive()) {
                                break;
                            } else {
                                dX = 0;
                                dY = 0;

                                if (attacker.getAnchor().posX == attacker.posX) {
                                    dX = velX < 0 ? 1 : (velX > 0) ? -1 : ((attacker.posX < posX) ? 1 : -1);
                                } else {
                                    dY = velY < 0 ? 1 : -1;
                                }
                            }
                        } else {
                            // Element 1 pushes straight away from the attacker, along the vector
                            // from its position to this actor.
                            dX = posX - attacker.posX;
                            dY = posY - attacker.posY;
                        }
                        // The push speed is the fixed constant 5632, scaled by GLLib.U and GLLib.T
                        // of the angle and passed through GLLib.Q.
                        an = GLLib.B(dX, dY);
                        velX = GLLib.Q(GLLib.U(an) * 5632);
                        velY = GLLib.Q(GLLib.T(an) * 5632);
                        // The facing is set opposite to the push, angleIndex plus 4 modulo 8.
                        // Example: a push toward direction 2 leaves the actor facing 6, toward the
                        // attacker, while state 64 slides it back.
                        an = Actor.angleIndex(velX, velY);
                        an = (an + 4) % 8;
                        setDirection(an);
                        setState(64);
                        break;
                    case 24:
                        dX = 0;
                        dY = 0;
                        // Element 24 takes a diagonal from the attacker's params[1]: 1 gives (-1,
                        // 1), 3 gives (1, 1), 5 gives (1, -1) and 7 gives (-1, -1). Any other
                        // value leaves (0, 0). Note that GLLib.B is called with dY first here,
                        // unlike the other branches.
                        switch (attacker.params[1]) {
                            case 1:
                                dX = -1;
                                dY = 1;
                                break;
                            case 3:
                                dX = 1;
                                dY = 1;
                                break;
                            case 5:
                                dX = 1;
                                dY = -1;
                                break;
                            case 7:
                                dX = -1;
                                dY = -1;
                                break;
                        }
                        an = GLLib.B(dY, dX);
                        velX = GLLib.Q(GLLib.U(an) * 6 << 10);
                        velY = GLLib.Q(GLLib.T(an) * 6 << 10);
                        an = Actor.angleIndex(velX, velY);
                        an = (an + 4) % 8;
                        setDirection(an);
                        setState(65);
                        break;

                    // Elements 2 and 16 enter state 19, the same animation state that a landed
                    // fall from state 24 uses before 20.
                    case 2:
                    case 16:
                        setState(19);
                        break;

                    default:
                }
            }

            // Damage is checked again because the bonus reduction above can bring it to 0. Pushing
            // hits (1, 4, 23, 2) set half of GameConfig.frameRateLimit on GameCore.player; all
            // other hits give only 2 frames.
            if (damage > 0) {
                if (elemType == 1 || elemType == 4 || elemType == 23 || elemType == 2) {
                    GameCore.player.setHitCooldown(GameConfig.frameRateLimit / 2);
                } else
                    setHitCooldown(2);
            }
        }

    }

    /**
     * The switch falls through on purpose. In states 3, 5, 72, 73 and 38, elements 4, 1, 23 and 24
     * return true at once. Anything else falls into default, where elements 21 and 3 return false
     * in every state, and then the long state list decides. Example: state 72 with element 4 gives
     * true, and state 72 with element 0 gives false.
     */
    final boolean canShowHit(int eId) {
        switch (state) {
            case 3:
            case 5:
            case 72:
            case 73:
            case 38:
                if (eId == 4 || eId == 1 || eId == 23 || eId == 24)
                    return true;
            default:
                if (eId == 21 || eId == 3)
                    return false;

        }
        if (state == 62 || state == 69 || state == 70 || state == 72 || state == 73 || state == 3 || state == 5 || state == 34 || state == 35 || state == 36 || state == 38 || state == 48
                || isSpecialState() || state == 42 || state == 44 || state == 45
                        || state == 49 || state == 58 || state == 50 || state == 71 || state == 79 || state == 80 || state == 59 || state == 123
                || state == 124 || state == 125
                        || state == 93 || state == 115 || state == 96 || state == 97 || state == 51 || state == 52 || state == 14 || state == 15
                || state == 16 || state == 126
                        || state == 116 || state == 127 || state == 63 || state == 128 || state == 129 || state == 130 || state == 131 || state == 75
                || state == 53) {
            return false;
        }
        return true;
    }

    /**
     * Zero selects the default limit of 92160, so callers such as state 14 can reset it with
     * setStopLimit(0).
     */
    public static void setStopLimit(int v) {
        if (v == 0)
            stopLimit = 92160;
        else
            stopLimit = v;
    }

    /**
     * Plans the arc for states 26 (mode 6), 29 (mode 7) and 32 (mode 8). routeSteps comes from
     * getTravelFrames and the end point is a cell centre, cell * 36 + 18. The do-while scans have
     * no bound, so a cell of the wanted type must exist in that direction.
     */
    private void planMove(int mode) {

        routeStep = 0;
        routeSteps = getTravelFrames();

        routeStartX = posX;
        routeStartY = posY;

        int d = params[35];

        // Cell coordinates come from GLLib.Q of the position divided by 36. GLLib.P of cell * 36 +
        // 18 later turns a cell back into the position of its centre.
        int cellX = GLLib.Q(posX) / 36;
        int cellY = GLLib.Q(posY) / 36;
        int bit;
        // Mode 6 with facing 0 scans upward until a cell of type 12. Facings 2 and 6 jump by the
        // stored route offsets instead, and only those facings move routeEndX off the current
        // column.
        if (mode == 6) {
            if (d == 0) {
                do {
                    cellY--;
                } while (GameCore.cellType(cellX, cellY) != 12);
            } else if (d == 2 || d == 6) {
                cellX += routeOffsetX;
                cellY += routeOffsetY;
            }
            if (d == 0) {
                routeEndX = posX;
            } else if (d == 2 || d == 6) {
                routeEndX = GLLib.P(cellX * 36 + 18);
            }
            routeEndY = GLLib.P(cellY * 36 + 18);
        } else if (mode == 7) {
            if (d == 4) {
                if (routeOffsetY != 0) {
                    cellY += routeOffsetY;
                } else {
                    do {
                        cellY++;
                    } while (GameCore.cellType(cellX, cellY) != 1);
                }
            } else if (d == 2 || d == 6) {
                cellX += routeOffsetX;
                cellY += routeOffsetY;
            }
            if (d == 4) {
                routeEndX = posX;
            } else if (d == 2 || d == 6) {
                routeEndX = GLLib.P(cellX * 36 + 18);
            }
            routeEndY = GLLib.P(cellY * 36 + 18);

        } else if (mode == 8) {
            // Mode 8 walks one cell at a time along the facing until it finds a cell matching the
            // current layer. A normal actor stops on type 1 or 13, and a mirrored one stops on
            // type 12 or 13.
            do {
                if (d == 0) {
                    cellY--;
                } else if (d == 4) {
                    cellY++;
                } else if (d == 6) {
                    cellX--;
                } else if (d == 2) {
                    cellX++;
                }
                bit = GameCore.cellType(cellX, cellY);
            } while (!(isNormal() && (bit == 1 || bit == 13)) && !(isMirrored() && (bit == 12 || bit == 13)));
            // Vertical moves keep posX and horizontal moves keep posY, so only one axis changes in
            // mode 8.
            if (d == 0 || d == 4) {
                routeEndX = posX;
                routeEndY = GLLib.P(cellY * 36 + 18);
            } else if (d == 6 || d == 2) {
                routeEndX = GLLib.P(cellX * 36 + 18);
                routeEndY = posY;
            }
        }
        // The mid x is halfway between the ends. The mid y sits 9 * 1024 above whichever end has
        // the smaller y. Example: ends at y 40960 and 20480 give a mid y of 20480 - 9216 = 11264.
        routeMidX = (routeStartX + routeEndX) / 2;
        routeMidY = (routeStartY < routeEndY ? routeStartY : routeEndY) - 9 * 1024;
    }

    public static void clearMap() {
        GameCore.currentMap = null;
        resetCameraBounds();
    }

    /**
     * Resets the collision limits to the full view, so movement is no longer bounded by a previous
     * map's limits.
     */
    public static void resetCameraBounds() {
        cameraBounds[0] = 0;
        cameraBounds[1] = 0;
        cameraBounds[2] = GameCore.viewBounds[2];
        cameraBounds[3] = GameCore.viewBounds[3];
    }

    /**
     * weaponTable has 5 columns per slot. Column 0 is the clip capacity, 1 is read by
     * getSlotAttack, 2 is the reload time, 3 is the per-shot drain, and 4 is the total from which
     * assignSlot derives the reserve.
     */
    private int getSlotCapacity() {
        return LevelData.weaponTable[currentSlot * 5];
    }

    /**
     * Linear scan of the id column, returning the triple index 0 to 23 or -1. With id -1 it
     * matches the first free triple.
     */
    private int findSlot(int id) {
        for (int i = 0; i < 24; i++)
            if (id == slotTable[i * 3])
                return i;
        return -1;
    }

    /**
     * Same scan as findSlot, exposed for callers outside the class such as cycleSlot and
     * initPlayer.
     */
    public final int findSlotIndex(int id) {
        for (int i = 0; i < 24; i++)
            if (id == slotTable[i * 3])
                return i;
        return -1;
    }

    private int getSlotDrain() {
        return LevelData.weaponTable[currentSlot * 5 + 3];
    }

    private static boolean isCancelHeld() {
        return GameCore.isKeyPressed(16416);
    }

    /**
     * Returns true on every frame the key is held with no menu open and input not blocked,
     * counting consecutive frames in pressCount. Some states call it more than once per frame, and
     * each call adds to the count.
     */
    private boolean updateCancelPress() {
        if (GameCore.isKeyHeld(16416) && GameCore.activeMenu == null
                && !GameCore.inputBlocked) {
            pressCount++;
            return true;
        }
        pressCount = 0;
        return false;
    }

    final void setParamSeven(int i) {
        setParam(7, i);
    }

    public static int getSavedX() {
        return savedX;
    }

    public static int getSavedY() {
        return savedY;
    }

    public static int getSlotKind(int i) {
        return GameCore.slotKind(i);
    }

    // Animation sheet that holds the given animation id
    private static int sheetForAnim(int i) {
        // Sheet 0 for ids 2 to 445, sheet 1 for 450 to 517, and sheet 2 for everything else,
        // including -1, 0, 1 and 446 to 449.
        return i > 1 && i < 446 ? 0 : i > 449 && i < 518 ? 1 : 2;
    }

    /**
     * Power is the weapon's base power, then the bonus-kind 3 percentage, then the boost. Example:
     * base 40 with a 25 percent power bonus gives 50, and a 100 percent boost makes that 100.
     */
    private static int getMaxPower() {
        int a = GameCore.weaponPower(GameCore.weaponItem(GameCore.player.currentSlot));
        a = GameCore.player.applyPowerBonus(a);
        return isBoosted() ? (a * (boostPercent + 100)) / 100 : a;
    }

    /**
     * Gauge cap is the weapon gauge shifted left by 4, so a gauge of 6 gives 96. It caps both the
     * params[16] gauge and the params[14] rage value.
     */
    private static int getHealthCap() {
        return GameCore.weaponGauge(GameCore.weaponItem(GameCore.player.currentSlot)) << 4;
    }

    static int getMaxHealthA() {
        return getHealthCap();
    }

    static int getMaxHealthB() {
        return getHealthCap();
    }

    /**
     * Called once per updateActor and also from resetFrameState when frameMarker matches; each
     * timer stops at 0.
     */
    private static void tickTimers() {
        if (boostTime > 0)
            boostTime--;
        if (shieldTime > 0)
            shieldTime--;
        if (stunTime > 0)
            stunTime--;
    }

    private boolean isPaused() {
        return isDeathSeq() || isFadeSeq();
    }

    private boolean isFadeSeq() {
        return state == 121;
    }

    private boolean isDeathSeq() {
        return state == 120 || state == 118 || state == 119;
    }

    /**
     * Both operands are the same call, so this is true only while the current animation matches id
     * -1 on sheet 2, as sheetForAnim(-1) returns 2.
     */
    private boolean hasTargetNear() {
        return isPlayingAnim(-1) || isPlayingAnim(-1);
    }

    static boolean isBoosted() {
        return boostTime > 0;
    }

    public static boolean isSpecialReady() {
        return specialReady;
    }

    public static boolean isShielded() {
        return shieldActive;
    }

    private boolean hasNoBonus() {
        return bonusKind == -1;
    }

    private boolean hasNoSecondary() {
        return secondaryKind == -1;
    }

    /**
     * Revives from health 0 with the first item found among 4, 5 and 6, healing a percentage of
     * params[3] and starting a heal cooldown. Example: params[3] 200 with a 25 percent heal adds
     * 50. No cap to params[3] is applied here, unlike the automatic potion in updateActor.
     */
    private void useHealItem() {
        int cnt = 0;
        for (int i = 4; i <= 6; i++) {
            cnt += GameCore.itemCount(i);
        }
        if (cnt == 0)
            return;
        boolean f = true;
        if (GameCore.itemCount(4) > 0) {
            GameCore.addItem(4, -1);
            params[4] += params[3] * GameCore.reviveHealSmall() / 100;
            setHealCooldown(GameCore.reviveGuardSmall());
        } else if (GameCore.itemCount(5) > 0) {
            GameCore.addItem(5, -1);
            params[4] += params[3] * GameCore.reviveHealMedium() / 100;
            setHealCooldown(GameCore.reviveGuardMedium());
        } else if (GameCore.itemCount(6) > 0) {
            GameCore.addItem(6, -1);
            params[4] += params[3] * GameCore.reviveHealLarge() / 100;
            setHealCooldown(GameCore.reviveGuardLarge());
        } else
            f = false;
        if (f) {
            GameCore.playSound(19);
            // effectA is a static shared overlay, created on first use and then only re-pointed at
            // a new map index.
            if (effectA == null) {
                effectA = new MapSoundRenderer(GameCore.sprites[5], 0, 0);
            }
            effectA.setMapIndex(79, 1);
            overlayAnim = null;
        }
    }

    /**
     * Sets both the facing (params[35]) and the turn marker (params[36]). updateActor resets the
     * marker to -1 each frame, so getTurnDirection shows only changes made this frame.
     */
    public final void setDirection(int i) {
        params[35] = i;
        params[36] = i;
    }

    public final void setDirectionOnly(int i) {
        params[35] = i;
    }

    final void setHealCooldown(int t) {
        if (healCooldown <= 0 && t > 0) {
            healCooldown = t;
        }
    }

    /**
     * Only the upper end is clamped, to 96000, which is three of the 32000 charges that state 34
     * spends; a negative value is stored as given.
     */
    public final void setEnergy(int num) {
        params[12] = num;

        if (params[12] >= 32000 * 3)
            params[12] = 32000 * 3;
    }

    public final void setTimer37(int i) {
        params[37] = i;
    }

    /**
     * Melee sweep: each living enemy kind, shootable kind 12, or kind 39 whose hit rect overlaps
     * attackRect takes one hit. Level type 1 skips the in-front test. Targets with flag 64 are
     * skipped.
     */
    private void hitNearby() {
        for (int i = 0; i < GameCore.enemyCount; i++) {
            Actor other = GameCore.enemies[i];
            if ((Actor.isEnemyKind(other.kind) || other.kind == 12 && other.isShootable() || other.kind == 39)
                    && !Actor.isDead(other)
                    && (GameCore.levelType(GameCore.levelId) == 1 || Actor.isInFront(other, this, true))) {
                other.computeRects(0);
                if (!GameCore.isEmptyRect(other.hitRect) && GameCore.rectsOverlap(other.hitRect, attackRect)
                        && !other.hasFlag(64)) {
                    // Base attacks stagger with a 5 percent roll. Group E never staggers, and
                    // power slots always stagger and shake both actors when the target is an enemy
                    // kind.
                    boolean stagger = GameCore.random(0, 100) < 5;
                    int power;
                    int hitStyle;
                    int effect;
                    if (isSlotGroupE()) {
                        power = getMaxPower();
                        hitStyle = 3;
                        effect = 19;
                        stagger = false;
                    } else if (isPowerSlot()) {
                        power = getMaxPower();
                        if (Actor.isEnemyKind(other.kind)) {
                            applyShake(3);
                            other.applyShake(3);
                        }
                        hitStyle = 3;
                        effect = 20;
                        stagger = true;
                    } else {
                        hitStyle = -1;
                        effect = 17;
                        power = 30;
                    }
                    // Each kind has its own damage entry point. Only kind 1 gets the attacker set
                    // and a possible knock-down, and only when it is alive and not already
                    // stunned, knocked, frozen, falling or busy.
                    if (other.kind == 1) {
                        other.setAttacker(this);
                        other.receiveHit(power, effect, -1, hitStyle);
                        if (stagger && !Actor.isDead(other) && !other.isStunned() && !other.isKnocked()
                                && !other.isFrozen() && !other.isFalling() && !other.isBusy()) {
                            other.knockDown(this);
                        }
                    } else if (other.kind == 12) {
                        other.receiveDamage(power, -1);
                    } else if (other.kind == 22) {
                        other.receiveStrike(power, effect, -1);
                    } else if (other.kind == 41) {
                        other.receiveBlow(power, effect, -1);
                    } else if (other.kind == 39) {
                        other.receiveAttack(0, 0, power, 17, -1);
                    }
                    if (effect == 17) {
                        GameCore.playSound(51);
                    }
                }
            }
        }
    }

    /**
     * Writes triple i2 for weapon i. It briefly selects i so the capacity getters read i's row:
     * count becomes the full capacity and reserve becomes column 4 minus capacity. Example: column
     * 0 of 30 and column 4 of 120 give 30 loaded and 90 in reserve. i2 must be 0 to 23; -1 from a
     * full findFreeSlot throws.
     */
    public final void assignSlot(int i, int i2) {
        int b = currentSlot;

        // selectSlot also loads the weapon and may save a record, so both calls here have those
        // side effects.
        selectSlot(i);

        slotTable[i2 * 3] = i;
        slotTable[i2 * 3 + 1] = getSlotCapacity();
        slotTable[i2 * 3 + 2] = LevelData.weaponTable[currentSlot * 5 + 4] - getSlotCapacity();

        selectSlot(b);
    }

    /**
     * params[27] is a regeneration pool and params[28] the amount drained into health each frame,
     * a 48th of the pool but at least 1. Example: adding 100 to an empty pool gives 2 per frame.
     */
    public final void addRegen(int i) {
        params[27] += i;
        params[28] = params[27] / 48;
        if (params[28] == 0)
            params[28] = 1;
    }

    /**
     * Clamps the shield timer to 0 to 720, the same value setShield refills it to.
     */
    public final void addShieldTime(int i) {
        params[13] += i;
        if (params[13] < 0) {
            params[13] = 0;
        } else if (params[13] > 720)
            params[13] = 720;
    }

    /**
     * State 9 faces direction 0 and uses animation 524. Otherwise the weapon group picks the
     * aiming animation, and no slot or power-type weapons start nothing.
     */
    private void triggerAction() {
        if (state == 9) {
            setDirectionOnly(0);
            startAction(524, -1);
        } else if (isSlotGroupA())
            startAction(18, -1);

        else if (isSlotGroupB())
            startAction(23, -1);

        else if (isSlotGroupC())
            startAction(283, -1);
        else if (isSlotGroupD())
            startAction(358, -1);
    }

    /**
     * Starts the entry animation and motion for newState, then stores it. state is assigned last,
     * so branches that read state see the outgoing one, as case 72 and case 74 do.
     */
    public final void setState(int newState) {
        // Leaving a death or fade sequence for any other state while GameCore.screenState is -5
        // switches the screen with changeScreen(-4, -2, false).
        if ((isDeathSeq() || isFadeSeq()) && newState != 120 && newState != 118 && newState != 119 && newState != 121
                && GameCore.screenState == -5) {
            GameCore.changeScreen(-4, -2, false);
        }
        switch (newState) {
            case 1:
            case 2:
                if (isNoSlot()) {
                    startAction(3, -1);
                } else if (isSlotGroupA()) {
                    startAction(8, -1);
                } else if (isSlotGroupB()) {
                    startAction(13, -1);
                } else if (isSlotGroupC()) {
                    startAction(278, -1);
                } else if (isSlotGroupE()) {
                    startAction(318, -1);
                } else if (isSlotGroupD()) {
                    startAction(353, -1);
                } else if (isPowerSlot()) {
                    startAction(394, -1);
                }
                resetMotion();
                break;
            case 3:
                startWalkAction();
                break;
            case 4:
                startAction(184, 1);
                break;
            case 5:
                // The dash sets 6144 on each moving axis from the facing. Diagonals get 6144 on
                // both axes with no scaling, and collisions and one move step run right away.
                GameCore.playSound(48);
                resetMotion();
                startAction(204, 1);
                switch (params[35]) {
                    case 0:
                        velY = -6144;
                        break;
                    case 1:
                        velX = 6144;
                        velY = -6144;
                        break;
                    case 2:
                        velX = 6144;
                        break;
                    case 3:
                        velX = 6144;
                        velY = 6144;
                        break;
                    case 4:
                        velY = 6144;
                        break;
                    case 5:
                        velX = -6144;
                        velY = 6144;
                        break;
                    case 6:
                        velX = -6144;
                        break;
                    case 7:
                        velX = -6144;
                        velY = -6144;
                        break;
                }
                resolveCollisions();
                moveStep();
                break;
            case 6:
                triggerAction();
                break;
            case 7:
                // stateTicks counts the strafe duration that state 7 compares with 1500.
                stateTicks = 0;
                if (target != null) {
                    faceTarget(target);
                    startGrab();
                }
                break;
            case 8:
                startAction(523, -1);
                resetMotion();
                break;
            case 9:
                setDirectionOnly(0);
                startAction(524, -1);
                break;
            case 10:
                startAction(526, 1);
                resetMotion();
                break;
            case 12:
                startAction(212, -1);
                resetMotion();
                break;
            case 14:
                startSpawnAction();
                stateTicks = 0;
                break;
            case 15:
                setFrame(547, -1);
                resetMotion();
                GameCore.hudMode = 0;
                break;
            case 16:
                setFrame(541, 1);
                resetMotion();
                break;
            case 17:
                startAction(119, -1);
                resetMotion();
                break;
            case 18:
                startAction(134, 1);
                resetMotion();
                break;
            case 19:
                startAction(328, 1);
                resetMotion();
                break;
            case 20:
                startAction(333, 1);
                break;
            case 21:
                resetMotion();
                startAction(451, 1);
                GameCore.playSound(22);
                break;
            case 22:
                startAction(454, -1);
                break;
            case 23:
                resetMotion();
                startAction(457, 1);
                GameCore.playSound(22);
                break;
            case 24: {
                startAction(328, 1);
                resetMotion();
                int step = getTravelFrames();
                // Scans downward from the current cell to the first type 1 or 12 cell, with no
                // bound, and aims at its centre.
                int cellX = GLLib.Q(posX) / 36;
                int cellY = GLLib.Q(posY) / 36;
                int bit;
                do {
                    cellY++;
                    bit = GameCore.cellType(cellX, cellY);
                } while (bit != 1 && bit != 12);
                int groundY = GLLib.P(cellY * 36 + 18);
                // The fall is spread evenly over getTravelFrames frames. Example: a drop of 46080
                // over 30 frames gives 1536 per frame.
                velY = (groundY - posY) / step;
                // a fall higher than the limit is fatal
                if (groundY - posY >= stopLimit) {
                    // A fatal fall zeroes health at once. State 24 then tries a revive item on
                    // landing and either respawns or ends the game.
                    stopAtLimit = true;
                    params[4] = 0;
                    break;
                }
                stopAtLimit = false;
                break;
            }
            case 25:
                startAction(466, 1);
                resetMotion();
                break;
            case 26:
                startAction(469, 1);
                // planMove reads params[35] and the route offsets, so the facing and
                // setRouteOffset must be set before entering 26, 29 or 32.
                planMove(6);
                break;
            case 27:
                startAction(472, 1);
                break;
            case 28:
                startAction(475, 1);
                resetMotion();
                break;
            case 29:
                startAction(478, 1);
                planMove(7);
                break;
            case 30:
                startAction(481, 1);
                break;
            case 31:
                startAction(475, 1);
                resetMotion();
                break;
            case 32:
                startAction(478, 1);
                planMove(8);
                break;
            case 33:
                startAction(481, 1);
                break;
            case 34:
                startAction(499, 1);
                break;
            case 35:
                startAction(545, 1);
                break;
            case 36:
                startAction(514, 1);
                break;
            case 39:
                startAction(288, 1);
                spawnFollower();
                break;
            case 40:
                startAction(293, 1);
                moveFollower();
                break;
            case 41: {
                startAction(298, 1);
                // The follower spawned in state 39 must still exist, because its last animation is
                // chosen from its own animIndex.
                int step = follower.animIndex(10, 0, params[35]);
                follower.setFrame(step, 1);
                break;
            }
            case 42:
                startAction(505, 1);
                GameCore.playSound(39);
                break;
            case 43:
                startAction(508, 1);
                break;
            case 44:
                startAction(511, 1);
                break;
            case 45:
                if (isSlotGroupA()) {
                    startAction(263, 1);
                } else if (isSlotGroupB()) {
                    startAction(268, 1);
                } else if (isSlotGroupC()) {
                    startAction(273, 1);
                } else if (isSlotGroupD()) {
                    startAction(348, 1);
                }
                break;
            case 46:
                startComboAction(46);
                setDirectionVelocity();
                comboStep = 3;
                GameCore.playSound(16);
                break;
            case 47:
                startComboAction(47);
                setDirectionVelocity();
                comboStep = 3;
                GameCore.playSound(16);
                break;
            case 48:
                startComboAction(48);
                GameCore.playSound(16);
                break;
            case 49:
                if (isNoSlot()) {
                    startAction(502, 1);
                } else if (isSlotGroupA()) {
                    startAction(502, 1);
                } else if (isSlotGroupB()) {
                    startAction(502, 1);
                } else if (isSlotGroupC()) {
                    startAction(502, 1);
                } else if (isSlotGroupE()) {
                    startAction(502, 1);
                } else if (isSlotGroupD()) {
                    startAction(502, 1);
                } else if (isPowerSlot()) {
                    startAction(502, 1);
                }
                break;
            case 51:
                resetMotion();
                moveAlongOpenDir(493, -1);
                break;
            case 52:
                moveAlongOpenDir(496, -1);
                break;
            case 53:
                resetMotion();
                break;
            case 54:
                startAction(493, 1);
                break;
            case 55:
                startAction(-1, -1);
                break;
            case 56:
                startAction(-1, 1);
                break;
            case 57:
                startAction(-1, -1);
                break;
            case 58:
                updateCenterTile();
                startAction(-1, -1);
                break;
            case 59:
                startAction(-1, -1);
                break;
            // Falls through to case 64: state 63 stops motion before the hit animation, while 64
            // keeps the knockback velocity set by takeHit.
            case 63:
                resetMotion();
            case 64:
                if (isNoSlot()) {
                    startAction(89, 1);
                } else if (isSlotGroupA()) {
                    startAction(89, 1);
                } else if (isSlotGroupB()) {
                    startAction(89, 1);
                } else if (isSlotGroupC()) {
                    startAction(89, 1);
                } else if (isSlotGroupE()) {
                    startAction(89, 1);
                } else if (isSlotGroupD()) {
                    startAction(89, 1);
                } else if (isPowerSlot()) {
                    startAction(89, 1);
                }
                break;
            case 65:
                startAction(328, 1);
                break;
            case 67:
                startAction(-1, -1);
                GameCore.hudMode = 0;
                break;
            case 72:
                resetMotion();
                updateCenterTile();
                // Here state is still the outgoing state, so coming from 125 skips the
                // blocked-tile animation. The depth value also differs between the two branches.
                if (isOnBlockedTile() && state != 125) {
                    depth = 5 * 1024;
                    startAction(-1, 1);
                } else {
                    depth = 25 * 512;
                    if (isSlotGroupA()) {
                        startAction(169, -1);
                    } else if (isSlotGroupB()) {
                        startAction(174, -1);
                    } else if (isSlotGroupC()) {
                        startAction(174, -1);
                    } else if (isSlotGroupD()) {
                        startAction(378, -1);
                    }
                }
                break;
            case 73:
                startSpecialAction();
                break;
            case 74:
                startAction(159, 1);
                // prevState records the state held when the down animation started, since state is
                // not yet replaced.
                prevState = state;
                params[4] = 0;
                break;
            case 75:
                resetMotion();
                if (isHeldState())
                    moveAlongOpenDir(493, -1);
                else
                    startAction(3, -1);
                break;
            case 76:
                // Faces the direction of moveGoal from the current position before walking; state
                // 76 refreshes this each frame until arrival.
                setDirection(Actor.getDirectionIndex(GLLib.B(moveGoal.x - posX, moveGoal.y - posY)));
                startAction(58, -1);
                break;
            case 81:
                resetMotion();
                addFlag(512);
                startAction(-1, 1);
                break;
            case 82:
                resetMotion();
                addFlag(512);
                startAction(-1, 1);
                break;
            case 83:
                resetMotion();
                addFlag(512);
                startAction(-1, 1);
                break;
            case 86:
                resetMotion();
                break;
            case 89:
                startAction(-1, -1);
                break;
            case 90:
                resetMotion();
                startAction(-1, 1);
                break;
            case 91:
                resetMotion();
                startAction(-1, 1);
                break;
            case 92:
                resetMotion();
                startAction(189, 1);
                break;
            case 107:
                resetMotion();
                startAction(-1, 1);
                break;
            case 108:
                resetMotion();
                startAction(-1, 1);
                break;
            case 109:
                resetMotion();
                startAction(-1, 1);
                break;
            case 117:
                GameCore.openScreen(11);
                break;
            case 118:
                startAction(-1, 1);
                break;
            case 119:
                startAction(-1, 1);
                break;
            case 120:
                startAction(-1, -1);
                break;
            case 127:
                startAction(238, 1);
                break;
            case 128:
                startAction(243, -1);
                resetMotion();
                GameCore.hudMode = 0;
                break;
            case 129:
                startAction(253, 1);
                break;
            case 130:
                params[4] = 0;
                startAction(248, 1);
                break;
            case 131:
                startAction(258, 1);
                GameCore.hudMode = 1;
                break;
            default:
        }
        // Assigned after the switch, so any setState made while entering a state is overwritten by
        // newState.
        state = newState;

    }

    /**
     * Per-frame order: timers and animations first, then the early return for modal menus,
     * cooldowns, auto reload, missile hits, targeting, regeneration, shield, gauges and auto
     * potion. After those comes the state dispatch and finally applyMotion. Animations only
     * advance when canCheck is true, and the body after the timers is skipped for hidden actors
     * that are not flying and while GameCore.paused.
     */
    @Override
    public final void updateActor(boolean isHidden) {

        updateTimers();
        tickTimers();
        syncSpriteFlags();
        // Records the frame-start y before any movement in this call.
        lastY = posY;

        decayTimers();
        if (canCheck()) {
            if (anim != null)
                anim.advanceFrame(GameCore.tickTime);

            if (overlayAnim != null)
                overlayAnim.advanceFrame(GameCore.tickTime);

            if (effectAnim != null)
                effectAnim.advanceFrame(GameCore.tickTime);

            if (extraAnim != null)
                extraAnim.advanceFrame(GameCore.tickTime);

            if (effectA != null)
                effectA.advanceFrame(GameCore.tickTime);

            if (effectB != null)
                effectB.advanceFrame(GameCore.tickTime);
        }

        // A modal menu freezes everything after timers and animations unless the actor is in aim
        // mode (state 66).
        if (GameCore.activeMenu != null && GameCore.activeMenu.isModal()
                && !isAimMode())
            return;
        if (emitter != null) {
            emitter.update();
            if (!emitter.isRunning())
                emitter = null;

        }
        if (!firstFrame) {
            GameCore.clearKey(16010);
        }
        // Cooldowns go down by one per frame and are pinned at 0 so setHitCooldown and
        // setHealCooldown see an expired timer.
        if (--hitCooldown <= 0)
            hitCooldown = 0;
        if (--healCooldown <= 0)
            healCooldown = 0;

        if ((!isHidden || isFlying()) && !GameCore.paused) {
            // Clears the turn marker, so params[36] only holds a direction set by setDirection
            // during this frame.
            params[36] = -1;

            // Automatic reload applies only to clip weapons. No slot, power slots and group E use
            // gauges instead.
            if (!isNoSlot() && !isPowerSlot() && !isSlotGroupE()) {
                // A quiet reload is possible only in state 2 or 6 with no target, some reserve
                // left and a clip below capacity.
                boolean isSwitch = false;
                if ((state != 2 && state != 6) || target != null || getSlotLimit() <= 0
                        || getSlotCount() >= getSlotCapacity())
                    isSwitch = false;

                else
                    isSwitch = true;
                // An empty clip with reserve left forces a reload in any state outside this list,
                // without the 32-frame wait.
                boolean highAnim = state != 0 && state != 72 && state != 73
                        && state != 38 && state != 74 && state != 24
                        && !isFightState() && state != 127 && state != 128 && state != 130 && state != 131
                        && state != 17
                        && state != 18 && state != 12 && state != 13 && state != 5 && state != 34
                        && getSlotLimit() > 0 && getSlotCount() <= 0;
                // reload only after standing still with an unfilled clip for a while
                if (isSwitch) {
                    // Example: standing in state 2 with 12 of 30 loaded, the reload begins on the
                    // 32nd consecutive frame; any interruption restarts the count.
                    if (++idleCount >= 32) {
                        isSwitch = true;
                    } else
                        isSwitch = false;

                } else
                    idleCount = 0;

                if (isSwitch || highAnim) {
                    GameCore.playSound(32);
                    // In these states the clip is refilled instantly through finishSlot.
                    // Everywhere else the actor stops and enters reload state 72 with a timer.
                    if (state == 125 || state == 127 || state == 128 || state == 129 || state == 131 || state == 8 || state == 9 || state == 11
                            || state == 64 || state == 65) {

                        finishSlot();
                    } else {

                        // prevState records where to go after the reload: 125 or 58 are kept, and
                        // anything else becomes 2.
                        velX = velY = 0;
                        if (state == 125) {
                            prevState = 125;
                        } else if (state == 58) {
                            prevState = 58;
                        } else {
                            prevState = 2;
                        }
                        setState(72);
                        // params[32] counts down the reload in states 72 and 73, which call
                        // finishSlot when it drops below 0.
                        params[32] = getReloadTime();
                    }
                }
            }
            // Each listed missile kind is tested against this actor; a hit deals
            // Actor.getBaseDamage for its kind, as element 0, and sets the missile to state 2.
            // Missiles already in state 2 are skipped, so each one hits once.
            if (canFight()) {
                for (int i = 0; i < GameCore.missileCount; i++) {
                    Actor other = GameCore.missiles[i];
                    if (other == null || other.state == 2)
                        continue;
                    if (other.params[0] == 8 || other.params[0] == 5 || other.params[0] == 16 || other.params[0] == 9 || other.params[0] == 11
                            || other.params[0] == 20 || other.params[0] == 21 || other.params[0] == 22 || other.params[0] == 23
                            || other.params[0] == 7 || other.params[0] == 29) {
                        // Kind 7 passes through during the intro route states and the dash.
                        if (other.params[0] == 7 && (isIntroState() || state == 5))
                            continue;
                        // Kinds 29 and 7 convert their hit rect to screen space and test it
                        // against boundsRect; the hit position is stored in the missile's
                        // params[5] and params[6].
                        if (other.params[0] == 29 || other.params[0] == 7) {
                            other.hitRect = GameCore.toScreenRect(other.hitRect);
                            other.computeRects(0);
                            if (GameCore.rectsOverlap(other.hitRect, boundsRect)) {
                                takeHit(other, Actor.getBaseDamage(other.params[0]), 0);
                                other.params[5] = GameCore.player.posX;
                                other.params[6] = GameCore.player.posY;
                                other.state = 2;
                            }
                        } else {
                            if (GameCore.actorHits(other, hitRect)) {
                                takeHit(other, Actor.getBaseDamage(other.params[0]), 0);
                                other.state = 2;
                            }
                        }
                    }
                }
            }
            if ((state != 2 || state == 2 && isPlayingAnim(-1)) && state != 6 && state != 9 && state != 7 && state != 38
                    && state != 11 && state != 63 && state != 58 && !isPaused()) {
                GameCore.playMusic(0);
            }

            // Targeting runs in aim mode, or when not in any listed state and holding a clip
            // weapon with ammo; the else branch clears the target unless canRetarget is false.
            if (state != 120) {
                if (isAimMode()
                        || !(state == 0 || state == 12 || state == 13 || state == 5
                                || state == 17 || state == 18
                                || state == 35 || state == 36 || state == 92 || state == 25 || state == 26
                                || state == 27
                                || state == 28 || state == 29 || state == 30 || state == 31 || state == 32 || state == 33
                                || state == 20
                                || state == 70 || state == 62 || state == 67 || state == 104 || state == 78
                                || state == 79
                                || state == 80 || state == 113 ||
                                state == 114 || state == 115 || state == 111 || state == 112 || state == 122 || state == 127
                                || state == 130 || state == 131 || isPaused()
                                || getSlotTotal() <= 0 || isHeldState() || isFightState() || isNoSlot()
                                || isSlotGroupE() || isPowerSlot())) {
                    // A target that is missing, inactive or invalid resets targetIndex, which
                    // forces the full scan below.
                    if (target != null && !target.isActive(0) || target == null || !isValidTarget(target))
                        targetIndex = -1;
                    if (targetIndex != -1) {
                        targetAngle = angleTo(target, 0, 0);
                    } else {
                        Actor prev = null;
                        if (target != null)
                            prev = target;
                        else {
                            GameCore.playMusic(0);
                        }
                        // The target is kept only while hasTargetNear holds and it remains active
                        // and valid; otherwise the scan starts empty.
                        if (!hasTargetNear() || target != null && (!target.isActive(0) || !isValidTarget(target))) {
                            target = null;
                        }
                        // Scan radius is 576, reduced to 252 for group C and to 180 in aim mode.
                        // Each accepted enemy's distance becomes the new maximum, so nearer ones
                        // replace it. Example: enemies at 300 and then 200 both pass, and the
                        // second wins.
                        int maxRange = 24 * 24;
                        if (isSlotGroupC()) {
                            maxRange = 252;
                        }
                        if (isAimMode())
                            maxRange = 180;
                        for (int i = 0; i < GameCore.enemyCount; i++) {
                            Actor other = GameCore.enemies[i];
                            if (other != null && isValidTarget(other)) {
                                int x = posX, y = posY;
                                // In aim mode distances are measured from (GameCore.cameraX + 427,
                                // GameCore.cameraY + 240) shifted left by 8, not from the actor.
                                if (isAimMode()) {
                                    x = (GameCore.cameraX + 427) << 8;
                                    y = (GameCore.cameraY + 240) << 8;
                                }
                                int d = GameCore.distance(other.posX, other.posY, x, y);
                                if (d > maxRange)
                                    d = -1;
                                else {
                                    int limit = GLLib.R(180);
                                    tempAngle = angleTo(other, 0, 0);
                                    if (!isAimMode() && GLLib.B(GLLib.W(0), GLLib.W(0)) > limit) {
                                        d = -1;
                                    }
                                }
                                // A candidate replaces the target only when hasTargetNear is false
                                // or the current target is absent or invalid, so once a valid
                                // target is held and hasTargetNear is true it stays.
                                if (d != -1 && (!hasTargetNear() || target == null || !isValidTarget(target))) {
                                    target = other;
                                    targetAngle = tempAngle;
                                    maxRange = d;
                                }
                                // targetAngle follows the chosen target even when a later
                                // candidate is rejected.
                                if (target == other) {
                                    targetAngle = tempAngle;
                                }
                            }
                        }
                        if (target != null) {
                            if (prev != target)
                                GameCore.playMusic(0);
                        }
                    }
                } else if (canRetarget()) {
                    target = null;
                }
            }

            updateSpawnTimers();
            if (state != 3 && state != 7) {
                avoidDir = 0;
            }
            // With the special skill ready, energy grows 100 per frame, or 200 in state 38 while a
            // target is held, up to 96000.
            if (specialReady) {
                if (params[12] < 32000 * 3) {
                    if (state == 38 && target != null) {
                        addEnergy(200);
                    } else
                        addEnergy(100);

                }
            }

            if (state != 74 && params[4] != 0) {
                // lowHealth is true at or below a fifth of params[3]: with 200 maximum, at 40 or
                // less.
                if (params[4] <= params[3] / 5) {
                    lowHealth = true;
                } else
                    lowHealth = false;

                // When GLLib.wV is a multiple of 16, the pool (plus the regen bonus for bonus kind
                // 4) is written to both params[27] and params[28]. The per-frame amount then
                // equals the whole pool, so the block below adds it all at once. Example: an empty
                // pool with a bonus of 5 adds 5 health.
                if (params[4] < params[3] && GLLib.wV % 16 == 0) {
                    int addition = params[27];
                    int more = 0;
                    if (GameCore.player.bonusKind == 4) {
                        more = GameCore.regenBonus();
                    }
                    if (more > 0 && params[4] + more >= params[3]) {
                        GameCore.playSound(19);
                    }
                    addition += more;
                    params[27] = addition;
                    params[28] = addition;
                }

                // Moves params[28] from the pool into health each frame, capped at params[3].
                // Reaching the maximum or overdrawing the pool empties it.
                if (params[27] > 0) {
                    params[27] -= params[28];
                    params[4] += params[28];
                    if (params[4] >= params[3])
                        params[4] = params[3];
                    if (params[4] == params[3] || params[27] < 0)
                        params[27] = 0;
                }
            }
            // While shielded, the shield timer drains 1 per frame with a vibration every tenth
            // GLLib.wV. Once it hits 0, health drops by 10 per frame outside cheat mode until
            // state 74.
            if (shieldActive && state != 74) {
                addShieldTime(-1);
                if (GLLib.wV % 10 == 0)
                    GameCore.vibrate(5);
                if (params[13] <= 0) {
                    if (!GameCore.cheatMode)
                        params[4] -= 10;
                    if (params[4] <= 0) {
                        setState(74);
                        GameCore.playSound(20);
                    }
                }
            }

            // Group E rage: after the params[15] delay runs out, rage grows 2 per frame in state
            // 43 and falls 1 per frame otherwise; addRage reloads the delay when full.
            if (isSlotGroupE()) {
                if (--params[15] < 0) {
                    if (state == 43) {
                        addRage(2);
                    } else
                        addRage(-1);
                }
            }
            // Power slots: after the params[17] delay, the gauge grows 2 per frame during the
            // combo states and otherwise drains by the weapon's gaugeDrain.
            if (isPowerSlot()) {
                if (--params[17] < 0) {
                    if (isSpecialAttack()) {
                        addHealthBonus(2);
                    } else
                        addHealthBonus(-GameCore.gaugeDrain(GameCore.weaponId(currentSlot)));
                }
            }

            // low health: drink a potion automatically
            if (params[4] != 0 && params[4] <= params[3] / 4) {
                // Triggers at or below a quarter of params[3], using items 0 to 3 in order, one
                // per frame. Only item 3 also starts a heal cooldown, and health is capped at
                // params[3] afterward.
                int c = 0;
                for (int i = 0; i <= 3; i++) {
                    c += GameCore.itemCount(i);
                }
                if (c != 0) {
                    boolean f = true;
                    if (GameCore.itemCount(0) > 0) {
                        GameCore.addItem(0, -1);
                        params[4] += params[3] * GameCore.potionHealSmall() / 100;
                    } else if (GameCore.itemCount(1) > 0) {
                        GameCore.addItem(1, -1);
                        params[4] += params[3] * GameCore.potionHealMedium() / 100;

                    } else if (GameCore.itemCount(2) > 0) {
                        GameCore.addItem(2, -1);
                        params[4] += params[3] * GameCore.potionHealLarge() / 100;

                    } else if (GameCore.itemCount(3) > 0) {
                        GameCore.addItem(3, -1);
                        params[4] += params[3] * GameCore.potionHealHuge() / 100;
                        setHealCooldown(GameCore.potionGuardHuge());

                    } else
                        f = false;
                    if (params[4] >= params[3])
                        params[4] = params[3];
                    // A used potion plays sound 19 and points both shared effect overlays at map
                    // indices 81 and 80, creating them on first use.
                    if (f) {
                        GameCore.playSound(19);
                        if (effectA == null) {
                            effectA = new MapSoundRenderer(GameCore.sprites[5], 0, 0);
                        }
                        effectA.setMapIndex(81, 1);
                        if (effectB == null) {
                            effectB = new MapSoundRenderer(GameCore.sprites[5], 0, 0);
                        }
                        effectB.setMapIndex(80, 1);

                    }
                }
            }

            // Zeroed so the check after the dispatch can tell whether the state code set lastY
            // itself.
            lastY = 0;

            switch (state) {
                case 0:
                    initPlayer();
                    break;

                // Idle states 2 and 8 pick between attacking, dashing, walking, using the skill or
                // switching to a targeting state.
                case 2:
                case 8: {
                    depth = 25 * 512;
                    // Called every frame for its pressCount side effect even when the power-slot
                    // branch uses isCancelHeld instead.
                    boolean power = updateCancelPress();
                    // Power slots, and clip weapons with no ammo at all, need a fresh press
                    // through isCancelHeld; other weapons fire while the key is held.
                    if ((isPowerSlot() || getSlotTotal() <= 0 && !isNoSlot() ? isCancelHeld() : power) && !GameCore.fireDisabled) {
                        // A pending finisher target takes priority over firing. Without a weapon
                        // nothing happens, and state 8 moves to 9 instead of attacking.
                        if (pendingTarget != null) {
                            setState(49);
                        } else if (!isNoSlot()) {
                            GameCore.clearKey(16416);
                            if (state == 8) {
                                setState(9);
                            } else {
                                tryAttack(state);
                            }
                        }
                    } else if (state != 8 && !lockInput
                            && GameCore.isKeyHeld(16010)) {
                        GameCore.playMusic(0);
                        updateCenterTile();
                        // A double tap dashes. Otherwise walking starts only if the centre tile
                        // tiles[8] is walkable.
                        if (!lockInput
                                && GameCore.isKeyDoubleTap(16010)) {
                            chooseDirectionFromInput();
                            setState(5);
                            break;
                        }
                        if (isWalkable(tiles[8])) {
                            chooseDirectionFromInput();
                            startAction(58, -1);
                            setState(3);
                        }
                    } else {
                        // Key 524288 also dashes from idle, and key 1 uses the selected skill.
                        if (GameCore.isKeyPressed(524288)) {
                            chooseDirectionFromInput();
                            setState(5);
                            break;
                        }
                        if (GameCore.isKeyPressed(1)) {
                            useSkill();
                        }
                    }
                    // Gaining a target switches to the aiming state, 6 or 9 from 8, even after the
                    // input handling above.
                    if (target != null) {
                        if (state == 8) {
                            setState(9);
                            break;
                        }
                        setState(6);
                    }
                    break;
                }
                // tryMoveOrInteract falls back to state 2 when no move key is held, and firing
                // while walking is allowed for any weapon holder.
                case 3:
                    depth = 25 * 512;
                    tryMoveOrInteract(2);

                    if (updateCancelPress())
                        if (!isNoSlot())
                            tryAttack(2);
                    break;
                // During the dash a push of 512 is added along the moving axis in the facing's
                // direction; vertical motion is checked first, so diagonals only get a vertical
                // push.
                case 5: {
                    if (anim.isDone()) {
                        setState(2);
                        break;
                    }
                    int dir = params[35];
                    if (velY != 0) {
                        if (dir == 0 || dir == 7 || dir == 1) {
                            pushY = -512;
                        } else if (dir == 4 || dir == 5 || dir == 3) {
                            pushY = 512;
                        }
                    } else if (velX != 0) {
                        if (dir == 6 || dir == 7 || dir == 5) {
                            pushX = -512;
                        } else if (dir == 2 || dir == 1 || dir == 3) {
                            pushX = 512;
                        }
                    }
                    // A moving partner of kind 4, or a rising partner of kind 104, adds half its
                    // velocity to the dash.
                    if (partner != null && partner.kind == 4 && partner.isMoving()) {
                        velX += partner.velX / 2;
                        velY += partner.velY / 2;
                    } else if (partner != null && partner.kind == 104 && partner.isRising()) {
                        velY += partner.velY / 2;
                    }

                    // Speed is clamped to 6144 on each axis minus the push. Example: velX 7000
                    // with pushX 512 becomes 5632.
                    if (velX < -4 * 1536 || velX > 4 * 1536) {
                        velX = (velX < 0 ? -4 * 1536 : 4 * 1536) - pushX;
                    }
                    if (velY < -4 * 1536 || velY > 4 * 1536) {
                        velY = (velY < 0 ? -4 * 1536 : 4 * 1536) - pushY;
                    }
                    // With input locked the dash keeps its animation but stands still.
                    if (lockInput)
                        resetMotion();
                    resolveCollisions();
                    moveStep();

                    break;
                }
                // States 6 and 9 turn toward the target and replay the aiming animation every
                // frame before handling input.
                case 6:
                case 9:
                    if (target != null) {
                        faceTarget(target);
                        triggerAction();
                    }
                    // Firing from here passes the current state, so tryAttack keeps 6 or 9 as
                    // prevState to return to after the shot.
                    if (updateCancelPress()) {
                        if (pendingTarget != null) {
                            setState(49);
                            break;
                        }
                        tryAttack(state);
                        break;
                    }
                    // Moving while aiming at an enemy kind switches to strafe state 7; other
                    // targets just walk.
                    if (state != 9 && !lockInput && GameCore.isKeyHeld(16010)) {
                        updateCenterTile();
                        if (!lockInput
                                && GameCore.isKeyDoubleTap(16010)) {
                            chooseDirectionFromInput();
                            setState(5);
                            break;
                        }
                        if (isWalkable(tiles[8])) {
                            chooseDirectionFromInput();
                            if (target != null && Actor.isEnemyKind(target.kind)) {
                                setState(7);
                                break;
                            }
                            setState(3);
                        }
                        break;
                    }
                    if (GameCore.isKeyPressed(524288)) {
                        chooseDirectionFromInput();
                        setState(5);
                        break;
                    }
                    if (GameCore.isKeyPressed(1)) {
                        useSkill();
                    }
                    break;

                // Strafing keeps facing the target and fires on a fresh press. It lasts until
                // stateTicks, increased by GLLib.wS per frame, reaches 1500 or isActive(3) is
                // false.
                case 7:
                    depth = 25 * 512;
                    // Without a held move key this already switches to state 6, but the code below
                    // still runs this frame.
                    tryMoveOrInteract(6);
                    if (target != null) {
                        faceTarget(target);
                        startGrab();
                    }
                    if (isCancelHeld()) {
                        tryAttack(6);
                    }
                    stateTicks += GLLib.wS;
                    if (stateTicks < 1500 && isActive(3)) {
                        break;
                    }
                    setState(3);
                    break;

                // Once its animation ends, state 10 drops the weapon with selectSlot(-1) and moves
                // to 8.
                case 10:
                    if (isAnimDone()) {
                        selectSlot(-1);
                        setState(8);
                    }
                    break;

                // Firing states 11 and 38. On the last frame another shot is chained if the key is
                // held and ammo remains. Otherwise the actor returns to prevState (2 if unset) and
                // clears prevState.
                case 11:
                case 38:
                    if (isPlayingAnim(3)) {
                        setState(2);
                        break;
                    }
                    if (getFrameIndex() == getFrameCount() - 1) {
                        if (updateCancelPress()
                                && getSlotCount() > 0) {
                            tryAttack(prevState);
                            break;
                        }
                        if (prevState < 0)
                            prevState = 2;
                        setState(prevState);
                        prevState = -1;
                        break;
                    }
                    if (target != null)
                        lastAngle = angleTo(target, 0, 0);
                    // A missile is launched on each frame the animation's attack rect is
                    // non-empty.
                    computeRects(2);
                    // Without auto aim the actor faces the aim cursor instead of the target.
                    if (!GameCore.isAutoAim())
                        faceTarget(GameCore.aimCursor);

                    if (!GameCore.isEmptyRect(attackRect)) {
                        int angle = lastAngle;
                        // Against kind 1 targets the shot aims from the muzzle at the aim cursor,
                        // or straight along the facing when the muzzle already overlaps the
                        // target.
                        if (target != null && target.kind == 1) {
                            angle = GLLib.B(GameCore.aimCursor.posX - attackRect[0], GameCore.aimCursor.posY - attackRect[1]);
                            if (GameCore.rectsOverlap(attackRect, target.hitRect))
                                angle = Actor.getDirectionAngle(params[35]);

                        }
                        // A target outside the sight sector gets a shot along the facing rather
                        // than toward it. Missiles inherit flag 0x200 when either side has flag
                        // 512.
                        if (target != null && !isInSight(target)) {
                            angle = Actor.getDirectionAngle(params[35]);
                        }
                        (target != null && (target.hasFlag(512) || hasFlag(512))
                                ? GameCore.fireMissile(getWeaponKind(), angle, attackRect[0], attackRect[1], getDisplayMode(), posX, posY,
                                        true, 0, flags | 0x200, target)
                                : GameCore.fireMissile(getWeaponKind(), angle, attackRect[0], attackRect[1], getDisplayMode(), posX, posY,
                                        true, 0, flags, target)).owner = this;
                        // Each launched missile removes the weapon's per-shot drain from the
                        // loaded count.
                        addSlotCount(currentSlot, -getSlotDrain());
                    }

                    break;

                // After 32 frames with guardTarget.params[3] at 2, the actor faces down and starts
                // a fall with the default limit, detaching from its partner.
                case 14:
                    tryMoveOrInteract(15);
                    if (guardTarget != null && guardTarget.params[3] == 2 && stateTicks++ > 32) {
                        setDirection(4);
                        setStopLimit(0);
                        setState(24);
                        partner = null;
                        GameCore.hudMode = 1;
                    }
                    break;

                // Without left or right held there is a 25 percent chance per frame of animation
                // state 16 while guardTarget.params[3] is 2; pressing left or right returns to 14.
                case 15:
                    if (!GameCore.isKeyHeld(4096) && !GameCore.isKeyHeld(8192)) {
                        if (guardTarget != null && guardTarget.params[3] == 2 && GameCore.random(0, 100) < 25) {
                            setState(16);
                        }
                        break;
                    }
                    chooseDirectionFromInput();
                    setState(14);
                    break;

                case 16:
                    if (isAnimDone())
                        setState(15);
                    break;

                // Held while the target lives and stays in state 21; the target must be non-null
                // here.
                case 17:
                    if (!Actor.isDead(target) && target.state == 21) {
                        break;
                    }
                    target = null;
                    setState(2);
                    break;

                case 18:
                    computeRects(2);
                    // The throw is applied on each frame the attack rect is non-empty, and the
                    // target is released when the animation ends.
                    if (!GameCore.isEmptyRect(attackRect) && target != null) {
                        target.thrownBy(this);
                        GameCore.playSound(23);
                    }
                    if (isAnimDone()) {
                        GameCore.playMusic(0);
                        setState(2);
                        target = null;
                    }
                    break;

                // State 19 keeps moving until the animation ends, then stops and plays the
                // recovery animation of state 20.
                case 19:
                    if (anim.isDone()) {
                        resetMotion();
                        setState(20);
                    } else
                        moveStep();
                    break;

                case 20:
                    if (isAnimDone())
                        setState(2);
                    break;

                // On landing the actor is snapped to the centre of the first type 1 or 12 cell at
                // or below it.
                case 24:
                    if (isAnimDone()) {
                        int cellX = GLLib.Q(posX) / 36;
                        int cellY = GLLib.Q(posY) / 36;
                        while (true) {
                            int bit = GameCore.cellType(cellX, cellY);
                            if (bit == 1 || bit == 12) {
                                break;
                            }
                            cellY++;
                        }
                        posY = GLLib.P(cellY * 36 + 18);
                        // A survivable fall recovers through state 20. A fatal one already set
                        // health to 0, so only a revive item from useHealItem allows respawning.
                        if (!stopAtLimit)
                            setState(20);
                        else {
                            useHealItem();
                            if (params[4] > 0) {
                                respawnAtPoint();
                            } else
                                GameCore.gameOver();
                        }
                        resetMotion();
                        // Landing on a type 1 cell returns the actor to layer 20 without the
                        // mirrored flag.
                        if (updateCenterTile() == 1) {
                            setLayer(20);
                            clearFlag(512);
                        }
                    }
                    break;

                case 25:
                    if (isAnimDone())
                        setState(26);
                    break;
                // All three route states share the per-frame arc step and finish in stepRouteMove.
                case 26:
                case 29:
                case 32:
                    stepRouteMove();
                    break;
                case 27:
                    if (isAnimDone())
                        setState(2);
                    break;
                case 28:
                    if (isAnimDone())
                        setState(29);
                    break;
                case 30:
                    if (isAnimDone())
                        setState(2);
                    break;
                case 31:
                    if (isAnimDone())
                        setState(32);
                    break;
                case 33:
                    if (isAnimDone())
                        setState(2);
                    break;

                // The special attack spends 32000 energy on each frame its attack rect is present,
                // outside cheat mode, and centres the effect on the target or on the actor.
                case 34:
                    computeRects(2);
                    if (!GameCore.isEmptyRect(attackRect)) {
                        GameCore.playSound(40);
                        if (!GameCore.cheatMode) {
                            addEnergy(-32000);
                        }
                        if (target != null) {
                            GameCore.castSpecial(target.posX, target.posY);
                        } else {
                            GameCore.castSpecial(posX, posY);
                        }
                    }
                    if (isAnimDone())
                        setState(2);
                    break;

                // Releases the linked target on the first frame the attack rect appears, giving it
                // frame 9.
                case 35:
                    computeRects(2);
                    if (!GameCore.isEmptyRect(attackRect) && linkedTarget != null) {
                        linkedTarget.setFrame(9, 1);
                        linkedTarget = null;
                    }
                    if (isAnimDone())
                        setState(2);
                    break;

                // When the animation ends, one charge moves from params[24] to params[25] outside
                // cheat mode and a kind 35 actor spawns one layer below, mirrored with this actor.
                case 36:
                    if (isAnimDone()) {
                        GameCore.playSound(14);
                        if (!GameCore.cheatMode) {
                            addCharge(-1);
                            addUsedCharge(1);
                        }
                        Actor summon = GameCore.spawnActor(posX, posY, 35, 4);
                        summon.playAnim(4, -1);
                        summon.addFlag(4);
                        if (isMirrored())
                            summon.addFlag(512);
                        summon.setLayer(getLayer() - 1);
                        setState(2);
                    }
                    break;

                // Moving fire needs both the fire key and a move key. Releasing either goes to
                // melee, strafe, walk or idle below.
                case 37:
                    if (updateCancelPress() && GameCore.isKeyHeld(16010)) {
                        tryMoveOrInteract(state);
                        if (target != null) {
                            faceTarget(target);
                        } else {
                            lastAngle = Actor.getDirectionAngle(params[35]);
                        }
                        // fireAlt keeps the moving-fire animation running, and for group C it
                        // keeps the follower alive.
                        fireAlt();
                        // whether the player body left the screen on the aimed side
                        boolean outside;
                        switch (getAimDirection()) {
                            case 0:
                                outside = boundsRect[1] < GameCore.screenRect[1];
                                break;
                            case 1:
                                outside = !(boundsRect[1] >= GameCore.screenRect[1] && boundsRect[2] <= GameCore.screenRect[2]);
                                break;
                            case 2:
                                outside = boundsRect[2] > GameCore.screenRect[2];
                                break;
                            case 3:
                                outside = !(boundsRect[3] <= GameCore.screenRect[3] && boundsRect[2] <= GameCore.screenRect[2]);
                                break;
                            case 4:
                                outside = boundsRect[3] > GameCore.screenRect[3];
                                break;
                            case 5:
                                outside = !(boundsRect[3] <= GameCore.screenRect[3] && boundsRect[0] >= GameCore.screenRect[0]);
                                break;
                            case 6:
                                outside = boundsRect[0] < GameCore.screenRect[0];
                                break;
                            case 7:
                                outside = !(boundsRect[1] >= GameCore.screenRect[1] && boundsRect[0] >= GameCore.screenRect[0]);
                                break;
                            default:
                                outside = false;
                                break;
                        }
                        // Shooting at a target is blocked once the body crosses the screen edge on
                        // the aim side. Without a target it is never blocked by this.
                        boolean canFire = target != null && !outside || target == null;
                        if (getSlotCount() > 0 && canFire && canAct) {
                            // Group C fires no missile; its follower is the attack, and ammo
                            // drains when GLLib.wV is a multiple of 3.
                            if (isSlotGroupC()) {
                                if (GLLib.wV % 3 == 0) {
                                    addSlotCount(currentSlot, -getSlotDrain());
                                }
                                break;
                            }
                            if (target != null) {
                                lastAngle = angleTo(target, 0, 0);
                            }
                            computeRects(2);
                            if (!GameCore.isAutoAim()) {
                                faceTarget(GameCore.aimCursor);
                            }
                            if (!GameCore.isEmptyRect(attackRect)) {
                                int angle = lastAngle;
                                if (target != null && target.kind == 1) {
                                    angle = GLLib.B(GameCore.aimCursor.posX - attackRect[0], GameCore.aimCursor.posY - attackRect[1]);
                                }
                                (target != null && (target.hasFlag(512) || hasFlag(512))
                                        ? GameCore.fireMissile(getWeaponKind(), angle, attackRect[0], attackRect[1], getDisplayMode(), posX, posY,
                                                false, 0, flags | 0x200, target)
                                        : GameCore.fireMissile(getWeaponKind(), angle, attackRect[0], attackRect[1], getDisplayMode(), posX, posY,
                                                false, 0, flags, target)).owner = this;
                                addSlotCount(currentSlot, -getSlotDrain());
                            }
                            break;
                        }
                        // Out of ammo, blocked or unable to act: the target is dropped and the
                        // actor walks on, facing the aim direction.
                        target = null;
                        setDirection(getAimDirection());
                        setState(3);
                        break;
                    }
                    // Leaving moving fire drops the group C follower.
                    if (isSlotGroupC()) {
                        follower = null;
                    }
                    if (updateCancelPress()) {
                        tryAttack(6);
                        break;
                    }
                    // With a move key still held, a target sends the actor to strafe state 7 and
                    // no target to walk state 3.
                    if (GameCore.isKeyHeld(16010)) {
                        if (target != null) {
                            setState(7);
                            break;
                        }
                        setState(3);
                        break;
                    }
                    setState(2);
                    break;

                case 39:
                    if (isAnimDone()) {
                        setState(40);
                    }
                    break;

                // Channelled attack: the follower tracks the actor each frame. The channel
                // restarts while fire is held with ammo left, and otherwise ends in state 41.
                case 40:
                    moveFollower();
                    if (isAnimDone()) {
                        if (updateCancelPress() && getSlotCount() > 0) {
                            if (target != null) {
                                faceTarget(target);
                            }
                            setState(40);
                        } else {
                            setState(41);
                        }
                    }
                    // Holding fire and a move key during the channel starts a normal attack from
                    // state 40.
                    if (updateCancelPress() && GameCore.isKeyHeld(16010)) {
                        tryAttack(state);
                    }
                    break;

                case 41:
                    if (isAnimDone()) {
                        follower = null;
                        setState(6);
                    }
                    break;

                case 42: {
                    int t = 12;
                    // Only currentSlot 12 to 15 change t, and each maps to itself; any other slot
                    // keeps 12.
                    switch (currentSlot) {
                        case 12:
                            t = 12;
                            break;
                        case 13:
                            t = 13;
                            break;
                        case 14:
                            t = 14;
                            break;
                        case 15:
                            t = 15;
                            break;
                        default:
                            break;
                    }
                    t = GameCore.upgradeLevel(t, 3);
                    // higher upgrade levels skip frames of the animation
                    if (t > 0) {
                        // Upgrade levels 1 to 3 use frameSequences rows 0 to 2; level 0 plays
                        // every frame.
                        t--;
                        int len = frameSequences[t].length;
                        // Rows are walked in order while the frame advances, so consecutive
                        // entries chain. Example: row {1, 2, 4, 6} on frame 1 seeks to 2, matches
                        // 2 and seeks to 3, all in one tick.
                        for (int i = 0; i < len; i++) {
                            int index = getFrameIndex();
                            int countFrame = getFrameCount();
                            if (index == frameSequences[t][i]
                                    && ++index < countFrame) {
                                anim.seekFrame(getFrameIndex() + 1);
                            }
                        }
                    }
                    if (isAnimDone()) {
                        setState(43);
                    }
                    break;
                }
                // Each frame of state 43 runs a melee sweep. It repeats while the cancel key is
                // held and rage is not yet full, and otherwise ends in 44.
                case 43:
                    hitNearby();
                    if (isAnimDone()) {
                        if (!isDodgeFull() && updateCancelPress()) {
                            setState(43);
                            break;
                        }
                        setState(44);
                    }
                    break;
                case 44:
                    if (isAnimDone()) {
                        setState(2);
                    }
                    break;

                case 45:
                    computeRects(2);
                    if (!GameCore.isEmptyRect(attackRect))
                        hitNearby();
                    if (isAnimDone())
                        setState(2);
                    break;

                case 46:
                    // advanceCombo must run every frame of the swing so a cancel press within it
                    // resets comboStep and allows the chain.
                    advanceCombo();
                    computeRects(2);
                    // A sweep is taken only on frames where the attack rect exists and frameDelay
                    // is 0, so a held frame does not hit twice.
                    if (!GameCore.isEmptyRect(attackRect) && frameDelay == 0) {
                        hitNearby();
                    }
                    if (isAnimDone()) {
                        if (canContinueCombo()) {
                            setState(47);
                            break;
                        }
                        setState(2);
                        break;
                    }
                    // advanceMove(256) gives the lunge its forward motion when canCheck is true.
                    if (canCheck()) {
                        advanceMove(256);
                    }
                    break;
                case 47:
                    advanceCombo();
                    computeRects(2);
                    if (!GameCore.isEmptyRect(attackRect) && frameDelay == 0)
                        hitNearby();

                    if (isAnimDone()) {
                        // The second hit chains to the third only when input is not locked; the
                        // first hit chains regardless.
                        if (canContinueCombo() && !lockInput) {
                            setState(48);
                            break;
                        }
                        setState(2);
                        break;
                    }
                    if (canCheck()) {
                        advanceMove(256);
                    }
                    break;
                case 48:
                    computeRects(2);
                    if (!GameCore.isEmptyRect(attackRect) && frameDelay == 0)
                        hitNearby();
                    if (isAnimDone()) {
                        setState(2);
                    }
                    break;

                // The finisher deals 9999 only to a stunned kind 1 or dazed kind 22 target, and
                // the pending target is cleared once the attack rect appears.
                case 49:
                    computeRects(2);
                    if (!GameCore.isEmptyRect(attackRect)) {
                        GameCore.playSound(49);
                        if (pendingTarget != null) {
                            if (pendingTarget.kind == 1
                                    && pendingTarget.isStunned()) {
                                pendingTarget.receiveHit(9999, 18, -1, -1);
                            } else if (pendingTarget.kind == 22
                                    && pendingTarget.isDazed()) {
                                pendingTarget.receiveStrike(9999, 18, -1);
                            }
                            pendingTarget = null;
                        }
                    }
                    if (isAnimDone())
                        setState(2);
                    break;

                // Held states 51 and 52 refresh the open-direction mask each frame and switch
                // between standing and moving with the move key.
                case 51:
                    updateOpenDirs();
                    if (GameCore.isKeyHeld(16010)) {
                        tryMoveOrInteract(52);
                        setState(52);
                    }
                    break;
                case 52:
                    updateOpenDirs();
                    if (GameCore.isKeyHeld(16010))
                        tryMoveOrInteract(52);
                    else
                        setState(51);
                    break;

                // States 54 and 74 wait for their animation, then revive with an item or end the
                // game.
                case 54:
                case 74:
                    handleRecovery();
                    break;

                case 63:
                    if (anim.isDone()) {
                        velX = 0;
                        velY = 0;
                        updateCenterTile();
                        // After a hit reaction on a blocked tile the actor enters state 58 rather
                        // than idle.
                        if (isOnBlockedTile()) {
                            setState(58);
                        } else {
                            setState(2);
                        }
                        break;
                    }
                    moveStep();
                    break;

                case 64:
                case 65:
                    // advanceMove(768) drives the knockback. Once it reports true, element 24 hits
                    // (state 65) continue into state 19 and others return to idle.
                    if (advanceMove(768)) {
                        resetMotion();
                        if (state == 65) {
                            setState(19);
                            break;
                        }
                        setState(2);
                    }
                    break;

                // A double tap during reload dashes without refilling the clip. Holding a move key
                // switches to moving reload 73, which keeps the same timer.
                case 72:
                    if (!lockInput
                            && GameCore.isKeyDoubleTap(16010)) {
                        chooseDirectionFromInput();
                        setState(5);
                        break;
                    }
                    if (GameCore.isKeyHeld(16010)) {
                        chooseDirectionFromInput();
                        setState(73);
                        break;
                    }
                    // When params[32] drops below 0 the clip is refilled from the reserve, the
                    // actor returns to idle and the overlay is removed.
                    if (--params[32] < 0) {
                        finishSlot();
                        setState(2);
                        overlayAnim = null;
                    }
                    break;

                case 73:
                    tryMoveOrInteract(72);
                    if (--params[32] < 0) {
                        finishSlot();
                        setState(2);
                        overlayAnim = null;
                    }
                    break;

                // moveToGoal returns 1 on arrival. Until then the facing and walk animation are
                // refreshed each frame.
                case 76:
                    if (moveToGoal(getMoveSpeedX(), GameCore.tickTime) == 1)
                        returnToStand(false);
                    else {
                        setDirection(Actor.getDirectionIndex(GLLib.B(moveGoal.x - posX, moveGoal.y - posY)));
                        startAction(58, -1);
                    }
                    break;

                case 92:
                    handleTravel();
                    break;

                // The state 130 animation must finish before the effects are cleared and the
                // revive or game-over check runs.
                case 130:
                    if (isAnimDone()) {
                        clearEffects();
                        handleRecovery();
                    }
                    break;

                case 131:
                    if (isAnimDone()) {
                        clearEffects();
                        setState(2);
                    }
                    break;

                default:
                    break;
            }
            // Knockback and the combo states do their own movement, so the general motion step is
            // skipped for them.
            if (state != 64 && state != 65 && !isSpecialAttack()) {
                applyMotion();
            }

            if (lastY == 0)
                lastY = posY;
        }
    }

    /**
     * Spawns a kind 53 actor at GameCore.player's position, one layer above. It takes flags 6144
     * plus 512 when mirrored, and its animation matches the facing.
     */
    private void spawnFollower() {

        follower = GameCore.spawnActor(GameCore.player.posX, GameCore.player.posY, 53, 0);
        int step = follower.animIndex(0, 0, params[35]);
        follower.playAnim(step, -1);

        follower.setLayer(getLayer() + 1);
        follower.addFlag(6144);
        if (isMirrored())
            follower.addFlag(512);
        GameCore.playSound(35);

    }

    /**
     * The follower animation comes from followerAnims indexed by currentSlot - 8 and the upgrade
     * level, so only slots 8 to 11 index the table correctly.
     */
    private void moveFollower() {
        int id = currentSlot - 8;
        int bits = GameCore.upgradeLevel(id + 8, 3);
        int i = LevelData.followerAnims[id][bits];
        int step = follower.animIndex(i, 0, params[35]);
        follower.setFrame(step, -1);

        // The follower is placed one velocity step ahead of the actor and copies its mirrored flag
        // every call.
        follower.posX = posX + velX;
        follower.posY = posY + velY;
        if (isMirrored()) {
            follower.addFlag(512);
        } else
            follower.clearFlag(512);
        // Ammo drains while any is left and GLLib.wV is a multiple of 3.
        if (getSlotCount() > 0 && GLLib.wV % 3 == 0) {
            addSlotCount(currentSlot, -getSlotDrain());
        }
    }

    /**
     * Groups A and B only start their moving-fire animation. Group C also creates the follower if
     * needed and updates it.
     */
    private void fireAlt() {
        if (isSlotGroupA()) {
            startAction(144, -1);
        } else if (isSlotGroupB()) {
            startAction(154, -1);
        } else if (isSlotGroupC()) {
            if (follower == null)
                spawnFollower();
            moveFollower();
            startAction(308, -1);
        }
    }

    static void setBoost(int p, int t) {
        boostPercent = p;
        boostTime = t;
    }

    /**
     * Chooses a facing for held states from the velocity and the open directions found by
     * updateOpenDirs, then starts animId.
     */
    private void moveAlongOpenDir(int animId, int type) {
        updateOpenDirs();
        moveMask = 0;

        if (velX > 0) {
            moveMask |= 1 << 2;
        } else if (velX < 0) {
            moveMask |= 1 << 6;
        }

        if (velY > 0) {
            moveMask |= 4 << 2;
        } else if (velY < 0) {
            moveMask |= 1 << 0;
        }

        int i = blockedMask;

        // An open up or down direction marks both vertical bits, and an open left or right marks
        // both horizontal bits, so each axis is judged as a whole.
        if ((i & (1 | 4 << 2)) != 0) {
            i |= 1 | 4 << 2;
        }
        if ((i & (1 << 2 | 4 << 4)) != 0) {
            i |= 1 << 2 | 4 << 4;

        }
        int an;
        // an is the lowest bit shared by the motion and open masks. Example: moving right (bit 2)
        // with only left open (bit 6) widens the mask to bit 2, so an is 2.
        if ((moveMask & i) != 0) {
            for (an = 0; (moveMask & i & (1 << an)) == 0; an++) {
            }
        } else {
            an = 0;
        }
        // The stored facing changes only when unset or when the motion runs along an open axis;
        // otherwise the previous facing is kept.
        if (preferredDir == -1
                || moveMask != 0 && (i & moveMask) != 0) {
            preferredDir = an;
        }
        setDirection(preferredDir);
        startAction(animId, -1);
    }

    /**
     * State 92 skill: when the attack rect appears, a charge moves from params[24] to params[25]
     * outside cheat mode. A kind 7 child is spawned at the target, or ahead along the facing from
     * GLLib.U and GLLib.T times 216.
     */
    private void handleTravel() {
        if (anim.isDone()) {

            if (isOnBlockedTile()) {
                setState(58);
            } else {

                setState(2);
            }
        } else {
            computeRects(2);

            if (!GameCore.isEmptyRect(attackRect)) {
                if (!GameCore.cheatMode) {
                    addCharge(-1);

                    addUsedCharge(1);
                }

                GameCore.playSound(33);

                if (target != null) {
                    spawnChild(7, target.posX, target.posY);
                } else {

                    int angle = Actor.getDirectionAngle(params[35]);
                    int dX = GLLib.U(angle) * 216, dY = GLLib.T(angle) * 216;
                    spawnChild(7, dX + posX, dY + posY);

                }
            }
        }
    }

    /**
     * Same upper clamp of 96000 as setEnergy; negative amounts, such as the 32000 the special
     * spends, are not clamped below.
     */
    private void addEnergy(int num) {
        params[12] += num;

        if (params[12] >= 32000 * 3)
            params[12] = 32000 * 3;
    }

    /**
     * params[37] and params[38] count down to 0; isBlinking and isFlashing read their odd values,
     * giving a flicker that stops at 0.
     */
    private void decayTimers() {

        if (params[37] > 0)
            params[37]--;

        if (params[38] > 0)
            params[38]--;
    }

    private void startSpecialAction() {
        if (isSlotGroupA()) {
            startAction(338, -1);
        } else if (isSlotGroupB()) {
            startAction(343, -1);
        } else if (isSlotGroupC()) {
            startAction(343, -1);
        } else if (isSlotGroupD()) {
            startAction(383, -1);
        }

    }

    /**
     * Moves the smaller of the missing clip space and the reserve from reserve to clip. Example:
     * capacity 30, 12 loaded and 10 in reserve moves 10, leaving 22 loaded and none in reserve.
     */
    private void finishSlot() {
        int temp = getSlotCapacity() - getSlotCount();
        if (getSlotLimit() < temp)
            temp = getSlotLimit();
        addSlotLimit(currentSlot, -temp);
        addSlotCount(currentSlot, temp);
    }

    /**
     * Leaves the revive state first: 54 becomes held state 51 and any other becomes 2. Then, if a
     * checkpoint exists, the actor moves there and flashes for 30.
     */
    private void respawnAtPoint() {
        clearFlag(16);
        if (state == 54)
            setState(51);
        else
            setState(2);
        if (GameCore.checkpoint != null) {
            posX = GameCore.checkpoint.x;
            posY = GameCore.checkpoint.y;
            // A checkpoint on a type 12 pixel puts the actor on the mirrored side at layer 70;
            // anything else gives layer 20 without the flag.
            if (GameCore.pixelType(posX >> 8, posY >> 8) == 12) {
                addFlag(512);
                setLayer(70);
            } else {
                clearFlag(512);
                setLayer(20);

            }
            GameCore.flashActor(this, 30);
        }
    }

    /**
     * Keeps the actor still until the animation ends, then spends a revive item if one exists;
     * health still at 0 ends the game.
     */
    private void handleRecovery() {
        resetMotion();
        if (anim.isDone()) {
            useHealItem();
            if (params[4] > 0) {
                respawnAtPoint();
            } else
                GameCore.gameOver();
        }
    }

    /**
     * Landing blow after routes 29 and 32: every living enemy kind whose hit rect overlaps
     * moveRect takes 30 damage with effect 18.
     */
    private void wakeNeighbors() {
        for (int i = 0; i < GameCore.enemyCount; i++) {
            Actor other = GameCore.enemies[i];
            if (Actor.isEnemyKind(other.kind) && !Actor.isDead(other)) {
                other.computeRects(0);
                if (!GameCore.isEmptyRect(other.hitRect) && GameCore.rectsOverlap(other.hitRect, moveRect)) {
                    GameCore.playSound(49);
                    if (other.kind == 1) {
                        other.receiveHit(30, 18, -1, -1);
                    } else if (other.kind == 22) {
                        other.receiveStrike(30, 18, -1);
                    } else if (other.kind == 41) {
                        other.receiveBlow(30, 18, -1);
                    }
                }
            }
        }
    }

    private void stepRouteMove() {
        // routeStep runs from 0 to routeSteps inclusive, so the arc takes routeSteps + 1 frames.
        // Each frame draws from GLLib.xf and GLLib.xg and then restores the logical position.
        if (routeStep <= routeSteps) {
            GLLib.b(
                    GameCore.toScreenX(routeStartX), GameCore.toScreenY(routeStartY),
                    GameCore.toScreenX(routeMidX), GameCore.toScreenY(routeMidY),
                    GameCore.toScreenX(routeEndX), GameCore.toScreenY(routeEndY),
                    routeStep * GLLib.xd / routeSteps);
            drawX = GLLib.xf;
            drawY = GLLib.xg;
            restorePosition();
            routeStep++;
        } else if (state == 26) {
            addFlag(512);
            setLayer(70);
            setState(27);
        } else if (state == 29) {
            clearFlag(512);
            setLayer(20);
            setState(30);
            wakeNeighbors();
        } else if (state == 32) {
            setState(33);
            wakeNeighbors();
        }
    }

    /**
     * A null actor leaves the facing unchanged; otherwise the facing and turn marker point at it.
     */
    public final void faceTarget(Actor other) {
        if (other != null) {
            int ex = other.posX, ey = other.posY;
            int an = Actor.angleIndex(ex - posX, ey - posY);
            setDirection(an);
        }
    }

    /**
     * True only with GameCore.mapMode on while GameCore.player is in state 2, 6, 58 or 51; a null
     * player gives false.
     */
    public static boolean isMapMode() {
        return GameCore.player != null && (GameCore.player.state == 2 || GameCore.player.state == 6
                || GameCore.player.state == 58 || GameCore.player.state == 51) && GameCore.mapMode;
    }

    /**
     * A target must be hostile, of an accepted kind in an attackable phase, alive, inside the
     * sight sector or within 108, and not blocked by isPathBlocked.
     */
    private boolean isValidTarget(Actor other) {
        if (Actor.isFriendly(other, this))
            return false;
        int i;
        if (isAimMode()) {
            i = GameCore.distance(other.posX, other.posY, (GameCore.cameraX + 427) << 8,
                    (GameCore.cameraY + 240) << 8);
        } else {
            i = GameCore.distanceBetween(other, this);
        }
        // Kind 19 counts only with params[0] 14 in phase 2 or 12 while this actor is standing
        // still.
        return ((other.kind == 19
                && other.anim != null
                && other.params[0] == 14
                && (other.getPhase() == 2 || other.getPhase() == 12)
                && velX == 0 && velY == 0)
                || (other.kind == 12 && other.isShootable())
                || (other.kind == 1 && other.isAttackable())
                || (other.kind == 22 && other.isHittable())
                || (other.kind == 41 && other.isVulnerable())
                || ((other.kind == 39) && other.isExposed()))
                && !Actor.isDead(other)
                && (isInSight(other) || i <= 108)
                && !isPathBlocked(this, other, 0);

    }

    /**
     * Starts the strafe-aim animation of the weapon group; no slot, group E and power slots start
     * nothing.
     */
    private void startGrab() {
        if (isSlotGroupA()) {
            startAction(139, -1);
        } else if (isSlotGroupB()) {
            startAction(149, -1);
        } else if (isSlotGroupC()) {
            startAction(303, -1);
        } else if (isSlotGroupD()) {
            startAction(368, -1);
        }

    }

    /**
     * The timer is refilled to 720 even when turning the shield off.
     */
    public final void setShield(boolean v) {
        shieldActive = v;
        params[13] = 720;
    }

    public final void moveStep() {
        // Works on copies of position, velocity and push; the end writes them back, so posX and
        // posY end at these entry values unless a snap below replaced them.
        int oX = posX, oY = posY, oXa = velX, oYa = velY, oTx = pushX, oTy = pushY;
        int tile = updateCenterTile();
        moveBy(oTx, oTy, oXa, oYa);
        savePosition();
        anim.setPosition(drawX, drawY);
        updateNeighborTiles();
        boolean keepVelocityOnly = false;

        // Walking or state 111 onto a blocked tile snaps to the cell centre. Only the axis
        // matching an exit is snapped when moving along it, and otherwise both axes are. The actor
        // then enters 58 with all motion cleared.
        if (state == 3 || state == 111) {
            if (isOnBlockedTile()) {
                int x = (posX >> 8) / 36,
                        y = (posY >> 8) / 36;
                if ((Actor.isExitLeft(tiles[8]) || Actor.isExitRight(tiles[8])) && (params[35] == 6 || params[35] == 2)) {
                    oX = (x * 36 + 18 << 8);
                } else if ((Actor.isExitUp(tiles[8]) || Actor.isExitDown(tiles[8])) && (params[35] == 0 || params[35] == 4)) {
                    oY = (y * 36 + 18 << 8);
                } else {
                    oX = (x * 36 + 18 << 8);
                    oY = (y * 36 + 18 << 8);
                }
                setState(58);
                keepVelocityOnly = true;

                oXa = oYa = oTx = oTy = 0;
            }

        } else if (state == 59) {
            // In state 59, motion into a closed side is dropped before checking the next cell
            // along the movement.
            int
                    x = (oX >> 8) / 36,
                    y = (oY >> 8) / 36,
                    dx = 0, dy = 0;
            if (oXa > 0)
                dx = 1;
            else if (oXa < 0)
                dx = -1;
            if (oYa > 0)
                dy = 1;
            else if (oYa < 0)
                dy = -1;
            if (velX > 0 && !isDirOpen(2) || velX < 0 && !isDirOpen(0))
                oTx = oXa = 0;
            if (velY > 0 && isTileBlocked(tiles[3])
                    || velY < 0 && isTileBlocked(tiles[1]))
                oTy = oYa = 0;
            // When the next cell is type 1 or 12 the actor snaps to its own cell centre. Leaving
            // through a matching exit sets state 2 directly, bypassing setState, while a sideways
            // move sets state 60 and params[9] to -1.
            if (GameCore.cellType(x + dx, y + dy) == 1
                    || GameCore.cellType(dx + x, dy + y) == 12) {
                oX = (x * 36 + 18 << 8);
                oY = (y * 36 + 18 << 8);

                if (Actor.isExitUp(tile) || Actor.isExitDown(tile)) {
                    if (oYa < 0 && Actor.isExitUp(tile)) {
                        oYa = 0;
                        startAction(-1, 1);
                        state = 2;
                        oXa = oTx = oTy = 0;
                    } else if (oYa > 0 && Actor.isExitDown(tile)) {
                        oYa = 0;
                        startAction(-1, 1);
                        state = 2;
                        oXa = oTx = oTy = 0;
                    } else if (oXa != 0) {
                        oYa = 0;
                        state = 60;
                        params[9] = -1;
                        oXa = oTx = oTy = 0;
                    }
                } else if (Actor.isExitLeft(tile) || Actor.isExitRight(tile)) {
                    if (oXa < 0 && Actor.isExitLeft(tile)) {
                        oYa = 0;
                        startAction(-1, 1);
                        state = 2;
                        oXa = oTx = oTy = 0;
                    } else if (oXa > 0 && Actor.isExitRight(tile)) {
                        oYa = 0;
                        startAction(-1, 1);
                        state = 2;
                        oXa = oTx = oTy = 0;
                    } else if (oYa != 0) {
                        oXa = oYa = oTx = oTy = 0;
                        state = 60;
                        params[9] = -1;
                    }
                }
            }
        }
        // A slide found by resolveCollisions replaces the motion with full speed along the other
        // axis. Example: avoidDir 1 gives velY = -getMoveSpeedY() and velX 0. A snap onto a
        // blocked tile skips this.
        if (!keepVelocityOnly) {
            if (avoidDir == 1) {
                oYa = -getMoveSpeedY();
                oXa = 0;
            } else if (avoidDir == 2) {
                oYa = getMoveSpeedY();
                oXa = 0;
            } else if (avoidDir == 3) {
                oXa = -getMoveSpeedX();
                oYa = 0;
            } else if (avoidDir == 4) {
                oXa = getMoveSpeedX();
                oYa = 0;
            }
        }
        velX = oXa;
        pushX = oTx;
        velY = oYa;
        pushY = oTy;
        posX = oX;
        posY = oY;
    }

    /**
     * Tests the next step of the moving edge of moveRect against camera bounds, blocker rectangles
     * and tile collisions. Blocked axes are zeroed, or with keepVelocity set a slide direction is
     * kept in avoidDir for moveStep.
     */
    final void resolveCollisions() {
        avoidDir = 0;
        computeRects(1);
        int oX = posX, oY = posY;
        int aLeft = moveRect[0], aRight = moveRect[2], aTop = moveRect[1], aBottom = moveRect[3];
        int cellX = oX >> 8, cellY = oY >> 8;
        int leftX = aLeft >> 8, rightX = aRight >> 8;
        int topY = aTop >> 8, bottomY = aBottom >> 8;
        boolean h;
        boolean v;
        // A zero-width moveRect falls back to testing the centre position plus velocity and push,
        // with no camera test.
        if (moveRect[0] != moveRect[2]) {
            if (velX != 0) {
                if (velX > 0) {
                    oX = moveRect[2] + velX + pushX;
                    h = oX >> 8 >= cameraBounds[2];
                } else {
                    oX = moveRect[0] + velX + pushX;
                    h = oX >> 8 <= cameraBounds[0];
                }
            } else
                h = false;
            if (velY != 0) {
                if (velY > 0) {
                    oY = moveRect[3] + velY + pushY;
                    v = oY >> 8 >= cameraBounds[3];
                } else {
                    oY = moveRect[1] + velY + pushY;
                    v = oY >> 8 <= cameraBounds[1];
                }
            } else
                v = false;
        } else {
            oX += velX + pushX;
            oY += velY + pushY;
            v = false;
            h = false;
        }
        // Any blocker rectangle containing the next x at the top or bottom edge blocks x; one
        // containing the next y at the left or right edge blocks y.
        for (int i = 0; i < GameCore.blockerCount; i++) {
            int[] r = GameCore.blockers[i];

            if (GameCore.containsPoint(oX, moveRect[1], r) || GameCore.containsPoint(oX, moveRect[3], r)) {
                h = true;
            }
            if (GameCore.containsPoint(moveRect[0], oY, r) || GameCore.containsPoint(moveRect[2], oY, r)) {
                v = true;
            }
        }
        int nextX = oX >> 8;
        int nextY = oY >> 8;
        boolean tL;
        // tL is the horizontal block, tested at the next x on the top and bottom edges. tC is the
        // vertical block, tested at the next y on the left, right and middle of the rect.
        int tR = GameCore.pixelCollision(nextX, moveRect[1] >> 8);
        tL = h ? true : isTileBlocked(tR);
        tR = GameCore.pixelCollision(nextX, moveRect[3] >> 8);
        tL = ((tL) ? true : isTileBlocked(tR));
        boolean tT;
        int tTop = GameCore.pixelCollision(moveRect[0] >> 8, nextY);
        tT = v ? true : isTileBlocked(tTop);
        tTop = GameCore.pixelCollision(moveRect[2] >> 8, nextY);
        tT = ((tT) ? true : isTileBlocked(tTop));
        boolean tC;
        int tC2 = GameCore.pixelCollision(moveRect[2] + moveRect[0] >> 9, nextY);
        tC = tT ? true : isTileBlocked(tC2);
        if (tL || tC) {
            int oXa = velX, oYa = velY;
            if (tL && oXa != 0) {

                // Held states probe from the bottom edge, others from the centre; the probe steps
                // 18 units at a time for up to 9 steps.
                if (oYa == 0) {
                    if (!isHeldState()) {
                        topY = cellY;
                    } else {
                        cellY = bottomY;
                    }
                    // look above and below for a gap to slide around the obstacle
                    boolean upOpen = true, upFound = false, downOpen = true, downFound = false;
                    for (int step = 1; step < 10; step++) {
                        int t = GameCore.pixelCollision(cellX, topY - step * 18);
                        if (upOpen && isTileBlocked(t))
                            upOpen = false;
                        t = GameCore.pixelCollision(nextX, topY - step * 18);
                        if (upOpen && !isTileBlocked(t))
                            upFound = true;
                        t = GameCore.pixelCollision(cellX, step * 18 + cellY);
                        if (downOpen && isTileBlocked(t))
                            downOpen = false;
                        t = GameCore.pixelCollision(nextX, step * 18 + cellY);
                        // Only a clear cell at the next x counts as a gap, and an upward gap is
                        // preferred over a downward one.
                        if (downOpen && !upFound && !isTileBlocked(t))
                            downFound = true;
                        if (upFound || downFound || !upOpen && !downOpen)
                            break;
                    }
                    if (upFound) {
                        avoidDir = 1;
                    } else if (downFound) {
                        avoidDir = 2;
                    } else
                        resetVelocityX();
                } else
                    resetVelocityX();
            } else if (tC && oYa != 0) {

                if (oXa == 0) {
                    if (!hasHoldTarget() && !isHeldState()) {
                        leftX = cellX;
                    } else {
                        cellX = rightX;
                    }
                    // look left and right for a gap to slide around the obstacle
                    boolean leftOpen = true, leftFound = false, rightOpen = true, rightFound = false;
                    for (int step = 1; step < 10; step++) {
                        int t = GameCore.pixelCollision(leftX - step * 18, cellY);
                        if (leftOpen && isTileBlocked(t))
                            leftOpen = false;
                        t = GameCore.pixelCollision(leftX - step * 18, nextY);
                        if (leftOpen && !isTileBlocked(t))
                            leftFound = true;
                        t = GameCore.pixelCollision(step * 18 + cellX, cellY);
                        if (rightOpen && isTileBlocked(t))
                            rightOpen = false;
                        t = GameCore.pixelCollision(step * 18 + cellX, nextY);
                        // A right-side gap is taken only when no left-side gap was found,
                        // mirroring the up-before-down rule above.
                        if (rightOpen && !leftFound && !isTileBlocked(t))
                            rightFound = true;
                        if (leftFound || rightFound || !leftOpen && !rightOpen)
                            break;
                    }
                    if (leftFound) {
                        avoidDir = 3;
                    } else if (rightFound) {
                        avoidDir = 4;
                    } else
                        resetVelocityY();
                } else
                    resetVelocityY();

            }
            // Blocked on both axes, the actor stops completely.
            if (tL && tC) {
                resetMotion();
                avoidDir = 0;
            }
            // Without keepVelocity every blocked axis is zeroed and avoidDir is cleared, so slides
            // only take effect while setKeepVelocity(true) is in force.
            if (!keepVelocity) {

                if (tL)
                    velX = 0;
                if (tC)
                    velY = 0;
                avoidDir = 0;
            }
        }

    }

    public final boolean isHeldState() {
        return state == 51 || state == 52 || state == 53 || state == 54;
    }

    public final boolean isFightState() {
        return state == 15 || state == 14 || state == 16;
    }

    final boolean canRetarget() {
        return state != 17 && state != 18 && state != 92;
    }

    /**
     * True only outside knockback, fall, intro route, down, several cutscene-like states and while
     * isCooldownNotReady is false; takeHit uses this as its main gate.
     */
    final boolean canFight() {
        return state != 64 && state != 65 && state != 20 && state != 12 && state != 13 && state != 17 && state != 18
                && state != 19 && state != 24
                && !isIntroState() && state != 74 && state != 94 && state != 95 && state != 100 && state != 77
                && state != 92 && state != 67
                && state != 61 && state != 62 && state != 69 && state != 70 && state != 81 && state != 82 && state != 83
                && state != 90
                && state != 91 && state != 111 && state != 112 && state != 66 && state != 114 && state != 113
                && state != 131 && state != 75
                && !isCooldownNotReady();

    }

    public final boolean isSpecialAttack() {
        return (state == 46 || state == 47 || state == 48);
    }

    /**
     * Compares the power-slot gauge with the cap; a full gauge blocks new combos in tryAttack.
     */
    public final boolean isStaminaFull() {
        return params[16] >= getHealthCap();
    }

    public final int getStamina() {

        return params[16];
    }

    public final boolean isEndState() {
        return (state == 127
                || state == 128
                || state == 129
                || state == 130
                || state == 131);
    }

    public final boolean isIntroState() {
        return state == 25 || state == 26 || state == 27 || state == 28 || state == 29 || state == 30
                || state == 31 || state == 32 || state == 33;
    }

    public final boolean isRecovering() {
        return (state == 42 || state == 43 || state == 44);
    }

    /**
     * Full rage blocks new group E attacks in tryAttack and ends the repeat in state 43.
     */
    public final boolean isDodgeFull() {
        return params[14] >= getHealthCap();
    }

    public final int getDodge() {
        return params[14];
    }

    /**
     * Same clamp as addHealthBonus but for params[14], reloading the params[15] delay to 48 when
     * the cap is reached.
     */
    private void addRage(int num) {
        params[14] += num;

        if (isDodgeFull()) {
            params[15] = 48;
            params[14] = getHealthCap();
        } else if (params[14] < 0) {
            params[14] = 0;
        }
    }

    public final boolean hasHoldTarget() {
        return holdTarget != null;
    }

    public final boolean hasSecondaryView() {
        return false;
    }

    private void startComboAction(int i) {
        switch (i) {
            case 46:
                startAction(409, 1);
                break;
            case 47:
                startAction(414, 1);
                break;

            case 48:
                int tN;
                // The finishing swing picks one of three animations at random.
                switch (GameCore.random(0, 2)) {
                    case 0:
                        tN = 419;
                        break;
                    case 1:
                        tN = 424;
                        break;
                    case 2:
                        tN = 429;
                        break;
                    default:
                        tN = 419;
                }
                startAction(tN, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Adjusts a base speed: standing inside a living partner of kind 39 or 4 gives two thirds, and
     * locked input gives 0. A nonzero result then gains getSpeedBonus. Example: 4096 on a platform
     * becomes 2730 plus the bonus.
     */
    private int adjustSpeed(int speed) {
        boolean onPlatform;
        // While stunTime runs the platform check is skipped entirely and the partner is kept.
        if (stunTime > 0) {
            onPlatform = false;
        } else if (partner != null && (partner.kind == 39 || partner.kind == 4)) {
            partner.computeRects(0);
            if (GameCore.containsPoint(posX, posY, partner.hitRect) && !Actor.isDead(partner)) {
                onPlatform = true;
            } else {
                partner = null;
                onPlatform = false;
            }
        } else {
            onPlatform = false;
        }
        if (onPlatform) {
            speed = (speed << 1) / 3;
        } else if (lockInput) {
            speed = 0;
        }
        return speed != 0 ? speed + getSpeedBonus() : speed;
    }

    /**
     * Directions 1 and 3 need three tiles clear, 1, 4, 5 or 3, 6, 7; any other direction checks
     * the single tile with that index.
     */
    private boolean isDirOpen(int dir) {
        return dir == 1 ? !isTileBlocked(tiles[1]) && !isTileBlocked(tiles[4]) && !isTileBlocked(tiles[5])
                : dir == 3 ? !isTileBlocked(tiles[3]) && !isTileBlocked(tiles[6]) && !isTileBlocked(tiles[7])
                : !isTileBlocked(tiles[dir]);
    }

    /**
     * In held states a tile is passable only with bit 0x80 set; otherwise walkability ignores that
     * bit. Each call also updates the mirrored flag and layer from the centre tile as a side
     * effect.
     */
    private boolean isTileBlocked(int tile) {
        boolean mirrored = isMirrored();
        boolean blocked;
        if (isHeldState()) {
            blocked = (tile & 0x80) == 0;
        } else {
            blocked = !isWalkable(tile & ~0x80);
            // Centre type 12 sets the mirrored side at layer 70 and type 1 the normal side at
            // layer 20. Type 13 re-applies the current side, and other types change nothing.
            int center = updateCenterTile();
            if (center == 12) {
                addFlag(512);
                setLayer(70);
            } else if (center != 1) {
                if (center == 13) {
                    if (mirrored) {
                        addFlag(512);
                        setLayer(70);
                    } else {
                        clearFlag(512);
                        setLayer(20);
                    }
                }
            } else {
                clearFlag(512);
                setLayer(20);
            }
        }
        return blocked;
    }

    /**
     * Returns true whenever a move key is held, even if the tile forbids moving. Otherwise it
     * stops, enters fallbackState and returns false. In state 14 left and right keys count as held
     * even without key 16010.
     */
    private boolean tryMoveOrInteract(int fallbackState) {
        boolean held = GameCore.isKeyHeld(16010);
        if (state == 14 && (GameCore.isKeyHeld(4096) || GameCore.isKeyHeld(8192)) ? true : held) {
            boolean canMove;
            // Held states test bit 0x80 of the tile flags under the actor instead of the walkable
            // centre tile.
            if (!isHeldState()) {
                updateCenterTile();
                canMove = isWalkable(tiles[8]);
            } else {
                canMove = (GameCore.tileFlags(posX >> 8, posY >> 8) & 0x80) != 0;
            }
            if (canMove) {
                velX = 0;
                velY = 0;
                int speedX = getMoveSpeedX();
                int speedY = getMoveSpeedY();
                // diagonal moves are scaled by about 1/sqrt(2)
                if (GameCore.isKeyHeld(2) || GameCore.isKeyHeld(1024) && GameCore.isKeyHeld(4096)) {
                    // Diagonal keys or key pairs scale both axes by 707/1000. Example: 4096
                    // becomes 2895 on each axis.
                    velX = -speedX * 707 / 1000;
                    velY = -speedY * 707 / 1000;
                } else if (GameCore.isKeyHeld(128) || GameCore.isKeyHeld(2048) && GameCore.isKeyHeld(4096)) {
                    velX = -speedX * 707 / 1000;
                    velY = speedY * 707 / 1000;
                } else if (GameCore.isKeyHeld(8) || GameCore.isKeyHeld(1024) && GameCore.isKeyHeld(8192)) {
                    velX = speedX * 707 / 1000;
                    velY = -speedY * 707 / 1000;
                } else if (GameCore.isKeyHeld(512) || GameCore.isKeyHeld(2048) && GameCore.isKeyHeld(8192)) {
                    velX = speedX * 707 / 1000;
                    velY = speedY * 707 / 1000;
                } else if (GameCore.isKeyHeld(1024)) {
                    velY = -speedY;
                } else if (GameCore.isKeyHeld(2048)) {
                    velY = speedY;
                } else if (GameCore.isKeyHeld(4096)) {
                    velX = -speedX;
                } else if (GameCore.isKeyHeld(8192)) {
                    velX = speedX;
                }
                // State 14 only turns left or right: vertical speed is dropped, and both
                // collisions and moveStep are skipped below.
                if (state == 14) {
                    resetVelocityY();
                }
                // Partners of kind 4 add their full velocity while moving, and kind 104 adds its
                // vertical velocity while rising.
                if (partner != null && partner.kind == 4 && partner.isMoving()) {
                    velX += partner.velX;
                    velY += partner.velY;
                }
                if (partner != null && partner.kind == 104 && partner.isRising()) {
                    velY += partner.velY;
                }
                if (state != 14) {
                    resolveCollisions();
                }
                // When collisions cancel all motion the facing still follows the pressed keys.
                if (velX == 0 && velY == 0) {
                    chooseDirectionFromInput();
                } else {
                    setDirection(Actor.angleIndex(velX, velY));
                }
                // Strafe state 7 and moving fire 37 keep their own animations; only the other
                // states restart a walk or reload animation here.
                if (!isHeldState()) {
                    if (state == 14) {
                        startSpawnAction();
                    } else if (state != 7 && state != 37) {
                        if (state == 22) {
                            startAction(454, -1);
                        } else if (state == 73) {
                            startSpecialAction();
                        } else {
                            startWalkAction();
                        }
                    }
                }
                if (state != 14) {
                    moveStep();
                }
                if (isHeldState()) {
                    moveAlongOpenDir(496, -1);
                }
            }
            return true;
        }
        resetMotion();
        setState(fallbackState);
        return false;
    }

    private void startFireAnim(int fromState) {
        if (fromState == 37) {
            fireAlt();
        } else {
            int animId = 28;
            if (isSlotGroupB()) {
                animId = 33;
            } else if (isSlotGroupC()) {
                animId = 288;
            } else if (isSlotGroupD()) {
                animId = 363;
            }
            // State 9 fires with animation 525; otherwise group A and others use 28, B 33, C 288
            // and D 363.
            startAction(fromState == 9 ? 525 : animId, -1);
        }
    }

    /**
     * Starts an attack when canAct is set. No ammo at all, with a weapon, gives melee state 45. A
     * loaded clip picks by group, and an empty clip with reserve does nothing, which leaves
     * refilling to the automatic reload.
     */
    private void tryAttack(int fromState) {
        if (canAct) {
            if (getSlotTotal() <= 0 && !isNoSlot()) {
                resetMotion();
                setState(45);
            } else if (getSlotCount() > 0) {
                if (isSlotGroupE()) {
                    if (!isDodgeFull()) {
                        resetMotion();
                        setState(42);
                    } else {
                        GameCore.playSound(18);
                    }
                } else if (isPowerSlot()) {
                    if (!isStaminaFull()) {
                        resetMotion();
                        setState(46);
                    } else {
                        GameCore.playSound(18);
                    }
                } else if (isSlotGroupC() && !GameCore.isKeyHeld(16010)) {
                    resetMotion();
                    setState(39);
                } else {
                    // prevState is not overwritten from firing states, so chained shots return to
                    // the state held before the first one.
                    if (fromState != 38 && fromState != 11 && fromState != 37) {
                        prevState = fromState;
                    }
                    if (target == null) {
                        if (!canInteract) {
                            return;
                        }
                        resetMotion();
                        // The firing state is written directly rather than through setState, so
                        // only startFireAnim starts the animation: 11 after 9, 37 while moving
                        // with weapons outside groups A and D, and 38 otherwise.
                        if (fromState == 9) {
                            state = 11;
                        } else if (GameCore.isKeyHeld(16010) && !isSlotGroupA() && !isSlotGroupD()) {
                            state = 37;
                        } else {
                            state = 38;
                        }
                        depth = 12800;
                        targetAngle = Actor.getDirectionAngle(params[35]);
                        startFireAnim(fromState);
                    } else {
                        if (!canInteract) {
                            return;
                        }
                        resetMotion();
                        depth = 12800;
                        if (fromState == 9) {
                            state = 11;
                        } else if (GameCore.isKeyHeld(16010) && !isSlotGroupA() && !isSlotGroupD()) {
                            state = 37;
                        } else {
                            state = 38;
                        }
                        // With a target the facing comes from targetAngle under auto aim, or from
                        // the direction to the aim cursor.
                        int angle = targetAngle;
                        setDirection(Actor.getDirectionIndex(!GameCore.isAutoAim()
                                ? GLLib.B(GameCore.aimCursor.posX - posX, GameCore.aimCursor.posY - posY) : angle));
                        startFireAnim(fromState);
                    }
                    lastAngle = targetAngle;
                }
            }
        }
    }

    private int getSlotTotalAt(int slot) {
        return slotTable[slot * 3 + 1] + slotTable[slot * 3 + 2];
    }

    /**
     * Strafe, moving fire and moving reload use 2560. Otherwise held states use 1268, fight states
     * 1536, a hold target or state 57 512, and everything else 4096, all through adjustSpeed.
     */
    private int getMoveSpeedX() {
        return state != 7 && state != 37 && state != 73
                ? isHeldState() ? adjustSpeed(1268) : isFightState() ? adjustSpeed(1536) : hasHoldTarget() ? adjustSpeed(512)
                : state == 57 ? adjustSpeed(512) : adjustSpeed(4096)
                : adjustSpeed(2560);
    }

    /**
     * Differs from getMoveSpeedX in having no fight-state case, so in fight states vertical speed
     * is 4096 before tryMoveOrInteract zeroes it.
     */
    private int getMoveSpeedY() {
        return state != 7 && state != 37 && state != 73
                ? isHeldState() ? adjustSpeed(1268) : hasHoldTarget() ? adjustSpeed(512)
                : state == 57 ? adjustSpeed(512) : adjustSpeed(4096)
                : adjustSpeed(2560);
    }

    private void chooseDirectionFromInput() {
        // Left and right are checked first, so holding 4096 with 1024 gives facing 6, not the
        // diagonal 7; then single diagonal keys, then up and down.
        if (GameCore.isKeyHeld(4096)) {
            setDirection(6);
        } else if (GameCore.isKeyHeld(8192)) {
            setDirection(2);
        } else if (GameCore.isKeyHeld(2)) {
            setDirection(7);
        } else if (GameCore.isKeyHeld(128)) {
            setDirection(5);
        } else if (GameCore.isKeyHeld(512)) {
            setDirection(3);
        } else if (GameCore.isKeyHeld(8)) {
            setDirection(1);
        } else if (GameCore.isKeyHeld(1024)) {
            setDirection(0);
        } else if (GameCore.isKeyHeld(2048)) {
            setDirection(4);
        }
    }

    /**
     * Walk animation per weapon group; each group has its own id.
     */
    private void startWalkAction() {
        if (isNoSlot()) {
            startAction(58, -1);
        } else if (isSlotGroupA()) {
            startAction(63, -1);
        } else if (isSlotGroupB()) {
            startAction(68, -1);
        } else if (isSlotGroupC()) {
            startAction(313, -1);
        } else if (isSlotGroupE()) {
            startAction(323, -1);
        } else if (isSlotGroupD()) {
            startAction(373, -1);
        } else if (isPowerSlot()) {
            startAction(399, -1);
        }
    }

    // marks the directions in which the next three cells are all passable
    private void updateOpenDirs() {
        // Cells come from the position shifted right by 8 and divided by 36. The inner loop stops
        // at the first cell without flag 0x80, and reaching n = 3 marks the direction.
        blockedMask = 0;
        int cellX = (posX >> 8) / 36;
        int cellY = (posY >> 8) / 36;
        int stepY = 0;
        int stepX = 0;
        for (int dir = 0; dir <= 6; dir += 2) {
            if (dir == 0) {
                stepY = -1;
                stepX = 0;
            } else if (dir == 2) {
                stepY = 0;
                stepX = 1;
            } else if (dir == 4) {
                stepY = 1;
                stepX = 0;
            } else if (dir == 6) {
                stepY = 0;
                stepX = -1;
            }
            int n;
            for (n = 0; n < 3 && (GameCore.cellFlags(stepX * n + cellX, stepY * n + cellY) & 0x80) != 0; n++) {
            }
            if (n == 3) {
                blockedMask |= 1 << dir;
            }
        }
    }

    private void startSpawnAction() {
        setFrame(548, -1);
        // The sprite is flipped only when facing 6.
        setFlipped(params[35] == 6);
    }

    private int getWeaponKind() {
        return isSlotGroupD() ? 3 : 0;
    }

    /**
     * The combo lunge moves 512 per axis along the facing, diagonals included, and does nothing
     * when input is locked.
     */
    private void setDirectionVelocity() {
        if (!lockInput) {
            resetMotion();
            switch (params[35]) {
                case 0:
                    velY = -512;
                    break;
                case 1:
                    velX = 512;
                    velY = -512;
                    break;
                case 2:
                    velX = 512;
                    break;
                case 3:
                    velX = 512;
                    velY = 512;
                    break;
                case 4:
                    velY = 512;
                    break;
                case 5:
                    velX = -512;
                    velY = 512;
                    break;
                case 6:
                    velX = -512;
                    break;
                case 7:
                    velX = -512;
                    velY = -512;
                    break;
                default:
                    break;
            }
        }
    }

    private boolean canContinueCombo() {
        return comboStep <= 3;
    }

    /**
     * Called each combo frame; holding the cancel key resets the step so the next hit can chain.
     */
    private void advanceCombo() {
        comboStep++;
        if (isCancelHeld()) {
            comboStep = 0;
        }
    }

    /**
     * Moves GameCore.player to the first slot of the next group of four, wrapping after group 5.
     * With no weapon it takes group 0. Example: if weaponGroup gives 2, the next slot is 3 << 2 =
     * 12.
     */
    public static void cycleSlot() {
        int slot = GameCore.player.currentSlot;
        int group;
        if (slot == -1) {
            group = 0;
        } else {
            group = GameCore.weaponGroup(GameCore.weaponId(slot)) + 1;
            if (group >= 6) {
                group = 0;
            }
        }
        int nextSlot = group << 2;
        GameCore.player.selectSlot(nextSlot);
        // A weapon already in slotTable reuses its triple and keeps its total; a new one takes a
        // free triple with no extra ammo.
        int index = GameCore.player.findSlotIndex(GameCore.player.currentSlot);
        int ammo;
        if (index == -1) {
            index = GameCore.player.findFreeSlot();
            ammo = 0;
        } else {
            ammo = GameCore.player.getSlotTotal();
        }
        // assignSlot writes a full clip and table reserve, then any previous total is added on top
        // of that reserve.
        GameCore.player.assignSlot(GameCore.player.currentSlot, index);
        if (ammo > 0) {
            GameCore.player.addSlotLimit(GameCore.player.currentSlot, ammo);
        }
        GameCore.player.returnToStand(true);
    }

    /**
     * Clears the hold target and motion, then returns to held state 51 when asked and it came from
     * 51, to 58 on a blocked tile, or to idle.
     */
    public final void returnToStand(boolean keepHeld) {
        holdTarget = null;
        resetMotion();
        updateNeighborTiles();
        if (keepHeld && prevState == 51) {
            setState(51);
        } else if (isOnBlockedTile()) {
            setState(58);
        } else {
            setState(2);
        }
    }

    public final void setLockInput(boolean lock) {
        lockInput = lock;
    }

    final void setKeepVelocity(boolean keep) {
        keepVelocity = keep;
    }

    /**
     * Linking disables attacks through canAct until unlinked; state 35 clears the link on its
     * attack frame.
     */
    final void setLinkedTarget(Actor linkedTarget, boolean linked) {
        if (linked) {
            canAct = false;
            this.linkedTarget = linkedTarget;
        } else {
            canAct = true;
            this.linkedTarget = null;
        }
    }

    /**
     * Like addSlotCount, the id must already own a triple or the negative index throws.
     */
    public final void setSlotCount(int id, int num) {
        int slot = findSlot(id);
        slotTable[slot * 3 + 1] = num;
    }

    public final void setSlotLimit(int id, int num) {
        int slot = findSlot(id);
        slotTable[slot * 3 + 2] = num;
    }

    public final void addSlotLimit(int id, int num) {
        int slot = findSlot(id);
        slotTable[slot * 3 + 2] += num;
    }

    public final void startAction(int animId, int loop) {
        // The animation index depends on the id, its sheet from sheetForAnim and the facing, so
        // changing params[35] needs a new startAction to show.
        setFrame(animIndex(animId, sheetForAnim(animId), params[35]), loop);
    }

    /**
     * Read only when planMove runs, so set it before entering states 26, 29 or 32.
     */
    public final void setRouteOffset(int dx, int dy) {
        routeOffsetX = dx;
        routeOffsetY = dy;
    }

    /**
     * Only bonus kind 1 gives extra, as a percent of i. Example: 20 percent of 50 adds 10; other
     * kinds give 0.
     */
    public final int getBonusExtra(int i) {
        return GameCore.player.bonusKind == 1 ? GameCore.bonusExtra() * i / 100 : 0;
    }

    /**
     * Bonus kind 2 scales i up by its percent. Example: 10 percent turns 50 into 55; other kinds
     * return i unchanged.
     */
    public final int applySecondBonus(int i) {
        return GameCore.player.bonusKind == 2 ? (GameCore.bonusPercentTwo() + 100) * i / 100 : i;
    }

    public final int applyPowerBonus(int i) {
        return GameCore.player.bonusKind == 3 ? (GameCore.bonusPercentThree() + 100) * i / 100 : i;
    }

    /**
     * Mirrors the choice into GameCore.savedBonusKind so initPlayer can restore it.
     */
    public final void setBonusKind(int i) {
        bonusKind = i;
        GameCore.savedBonusKind = i;
    }

    public final void setSecondaryKind(int i) {
        secondaryKind = i;
        GameCore.savedSecondaryKind = i;
    }

    /**
     * Selecting also loads the weapon. The group is saved when it changes, is not negative and not
     * in demo mode.
     */
    public final void selectSlot(int i) {
        currentSlot = i;
        GameCore.loadWeapon(GameCore.weaponId(i));
        int group = GameCore.weaponGroup(GameCore.weaponId(i));
        if (GameCore.savedSlotGroup != group && group >= 0 && !GameCore.isDemo()) {
            GameCore.savedSlotGroup = (byte) group;
            GameCore.saveRecord(9);
        }
    }

    public final void setSkillType(int i) {
        skillType = i;
        // Every call applies the skill's setup again, so setting type 1 or 2 twice adds its
        // charges twice.
        switch (skillType) {
            case 0:
                specialReady = true;
                break;
            case 1:
                addCharge(GameCore.skillCharges(25));
                break;
            case 2:
                addCharge(GameCore.skillCharges(26));
                break;
            default:
                break;
        }
        // Only a changed skill outside demo mode is stored and saved.
        if (GameCore.savedSkill != i && !GameCore.isDemo()) {
            GameCore.savedSkill = (byte) i;
            GameCore.saveRecord(9);
        }
    }

    public final void addCharge(int i) {
        params[24] += i;
    }

    public final void addUsedCharge(int i) {
        params[25] += i;
    }

    public final boolean isPlayingAnim(int animId) {
        return isAnim(animId, sheetForAnim(animId));
    }

    public final boolean isPowerSlot() {
        return currentSlot == 20 || currentSlot == 21 || currentSlot == 22 || currentSlot == 23;
    }

    /**
     * Free triples are marked by id -1 from initPlayer; -1 means all 24 are taken.
     */
    public final int findFreeSlot() {
        for (int i = 0; i < 24; i++) {
            if (slotTable[i * 3] == -1) {
                return i;
            }
        }
        return -1;
    }

    public final int getSlotAttack() {
        return LevelData.weaponTable[currentSlot * 5 + 1];
    }

    public final int getReloadTime() {
        return LevelData.weaponTable[currentSlot * 5 + 2];
    }

    public final int getSlotCount() {
        // Uses currentSlot's triple. With no weapon, findSlot(-1) matches the first free triple,
        // whose fields are -1 after initPlayer, so the count is -1.
        int slot = findSlot(currentSlot);
        return slotTable[slot * 3 + 1];
    }

    public final int getSlotLimit() {
        int slot = findSlot(currentSlot);
        return slotTable[slot * 3 + 2];
    }

    /**
     * Loaded plus reserve; tryAttack and the targeting checks treat a total of zero or below as
     * out of ammo.
     */
    public final int getSlotTotal() {
        return getSlotCount() + getSlotLimit();
    }

    public final boolean isInterruptible() {
        return state != 126 && state != 121 && state != 122;
    }

    public final void standUp() {
        returnToStand(true);
    }

    final int getFacingDir() {
        return params[35];
    }

    final int getTurnDirection() {
        return params[36];
    }

    /**
     * During the route states the facing is returned; otherwise the movement direction from
     * getMoveDirection.
     */
    final int getAimDirection() {
        return state != 26 && state != 29 && state != 32 ? getMoveDirection() : params[35];
    }

    public final int getEnergy() {
        return params[12];
    }

    /**
     * Skill 0 fires the special with at least 32000 energy and the special ready. Skills 1 and 2
     * need a charge, with 1 summoning in state 36 and 2 using state 92.
     */
    public final void useSkill() {
        switch (skillType) {
            case 0:
                if (specialReady && params[12] >= 32000) {
                    setState(34);
                }
                break;
            case 1:
            case 2:
                if (params[24] > 0) {
                    if (isSkillTypeSummon()) {
                        setState(36);
                        break;
                    }
                    setState(92);
                }
                break;
            default:
                break;
        }
    }

    public final int getShieldTime() {
        return params[13];
    }

    public final void dropItems() {
        // Puts every carried item of kinds 7 to 9 in the drop queue, mapping 7 to 0, 8 to 3 and 9
        // to 1. It then takes one value out, removes that item from the inventory and spawns it
        // nearby; one item leaves per call.
        if (GameCore.canDropItems()) {
            int total = 0;
            for (int i = 7; i <= 9; i++) {
                total += GameCore.itemCount(i);
            }
            if (total != 0) {
                GameCore.prepareDrops(total);
                for (int i = 7; i <= 9; i++) {
                    int count = GameCore.itemCount(i);
                    int type;
                    switch (i) {
                        case 7:
                            type = 0;
                            break;
                        case 8:
                            type = 3;
                            break;
                        case 9:
                            type = 1;
                            break;
                        default:
                            type = 0;
                            break;
                    }
                    for (int n = 0; n < count; n++) {
                        GameCore.pushDrop(new Integer(type));
                    }
                }
                int intValue;
                if (GameCore.dropCount() > 0) {
                    intValue = (Integer) GameCore.popDrop();
                    switch (intValue) {
                        case 0:
                            GameCore.addItem(7, -1);
                            break;
                        case 1:
                            GameCore.addItem(9, -1);
                            break;
                        case 3:
                            GameCore.addItem(8, -1);
                            break;
                        default:
                            break;
                    }
                } else {
                    intValue = -1;
                }
                if (intValue != -1) {
                    // drop the item in a random neighbouring cell
                    int side = GameCore.random(0, 7);
                    // side 0 to 7 picks one of the eight neighbouring cells clockwise from the one
                    // above, and the item spawns at that cell's centre on this actor's side and
                    // layer.
                    int cellX = GLLib.Q(posX) / 36;
                    int cellY = GLLib.Q(posY) / 36;
                    switch (side) {
                        case 0:
                            cellY--;
                            break;
                        case 1:
                            cellX++;
                            cellY--;
                            break;
                        case 2:
                            cellX++;
                            break;
                        case 3:
                            cellX++;
                            cellY++;
                            break;
                        case 4:
                            cellY++;
                            break;
                        case 5:
                            cellX--;
                            cellY++;
                            break;
                        case 6:
                            cellX--;
                            break;
                        case 7:
                            cellX--;
                            cellY--;
                            break;
                        default:
                            break;
                    }
                    Actor item = Actor.spawnItem(GLLib.P(cellX * 36 + 18), GLLib.P(cellY * 36 + 18), intValue);
                    if (isMirrored()) {
                        item.addFlag(512);
                    }
                    item.setLayer(getLayer());
                }
            }
        }
    }

    public final boolean hasParam5() {
        return getParam(5) > 0;
    }

    public final boolean hasParam6() {
        return getParam(6) > 0;
    }

    public final boolean hasParam7() {
        return getParam(7) > 0;
    }

    /**
     * getParam(6) is set from GameCore.speedAmount in initPlayer and passed through GLLib.P before
     * adjustSpeed adds it.
     */
    public final int getSpeedBonus() {
        return GLLib.P(getParam(6));
    }

    /**
     * Gives every slot from 0 to 23 a triple, keeping existing totals, then reselects the previous
     * weapon. Any exception ends the loop at once and is ignored, which also skips reselecting.
     */
    public final void rebuildSlots() {
        try {
            int prev = currentSlot;
            for (int slot = 0; slot <= 23; slot++) {
                selectSlot(slot);
                int index = findSlotIndex(currentSlot);
                int ammo;
                if (index == -1) {
                    index = findFreeSlot();
                    ammo = 0;
                } else {
                    ammo = getSlotTotal();
                }
                // Same reassign-and-restore steps as cycleSlot, so each existing weapon also gets
                // a full clip plus its previous total in reserve.
                assignSlot(currentSlot, index);
                if (ammo > 0) {
                    addSlotLimit(currentSlot, ammo);
                }
            }
            if (prev != -1) {
                selectSlot(prev);
            }
        } catch (Exception ignored) {
        }
    }

    public final int getCharge() {
        return params[24];
    }

    public final int getUsedCharge() {
        return params[25];
    }

    public final boolean isSkillTypeSpecial() {
        return skillType == 0;
    }

    public final boolean isSkillTypeSummon() {
        return skillType == 1;
    }

    public final boolean isSkillTypeSecond() {
        return skillType == 2;
    }

    public final int getCurrentSlot() {
        return currentSlot;
    }

    public final boolean isNoSlot() {
        return currentSlot == -1;
    }

    /**
     * Slots go in groups of four: 0 to 3 A, 4 to 7 B, 8 to 11 C, 12 to 15 E, 16 to 19 D, and 20 to
     * 23 the power slots.
     */
    public final boolean isSlotGroupA() {
        return currentSlot == 0 || currentSlot == 1 || currentSlot == 2 || currentSlot == 3;
    }

    public final boolean isSlotGroupB() {
        return currentSlot == 4 || currentSlot == 5 || currentSlot == 6 || currentSlot == 7;
    }

    public final boolean isSlotGroupC() {
        return currentSlot == 8 || currentSlot == 9 || currentSlot == 10 || currentSlot == 11;
    }

    public final boolean isSlotGroupE() {
        return currentSlot == 12 || currentSlot == 13 || currentSlot == 14 || currentSlot == 15;
    }

    public final boolean isSlotGroupD() {
        return currentSlot == 16 || currentSlot == 17 || currentSlot == 18 || currentSlot == 19;
    }

    public final boolean isSpecialState() {
        return state == 39 || state == 40 || state == 41;
    }

    final boolean isAimMode() {
        return state == 66;
    }

    final boolean isInAimState() {
        return state == 66;
    }

    /**
     * Odd values of the params[37] countdown, so a timer of 16 alternates each frame until 0.
     */
    public final boolean isBlinking() {
        return params[37] % 2 == 1;
    }

    public final boolean isFlashing() {
        return params[38] % 2 == 1;
    }

    final boolean isSecondMode() {
        return modeIndex == 2;
    }

    /**
     * Restores per-life flags and camera limits and records the current position in params[19] and
     * params[20].
     */
    public final void resetFrameState() {
        if (frameMarker == 9999L) {
            tickTimers();
            decayTimers();
        }
        resetCameraBounds();
        params[19] = posX;
        params[20] = posY;
        canAct = true;
        itemsEnabled = true;
        skillsEnabled = true;
        canInteract = true;
        chargeLocked = false;
        setTimer37(0);
        prevState = -1;
    }

    /**
     * Resets the actor to a fresh start, and state 0 calls it from updateActor. Several steps act
     * on GameCore.player, so this actor is expected to be that one. slotTable must be cleared
     * before the saved weapon is assigned.
     */
    public final void initPlayer() {
        GameCore.respawnDelay = 80;
        lockInput = false;
        resetFrameState();
        params[1] = -1;
        shieldTime = 0;
        setBoost(0, 0);
        specialReady = false;
        setShield(false);
        params[12] = 96000;
        setParam(7, 0);
        params[21] = 0;
        params[40] = 0;
        params[26] = 0;
        if (params[26] >= 9) {
            params[26] = 9;
        }
        // Every triple becomes -1, so all are free and findFreeSlot returns 0 for the first
        // weapon.
        for (int i = 0; i < 72; i++) {
            slotTable[i] = -1;
        }
        selectSlot(GameCore.loadSetting(0));
        if (!GameCore.player.isNoSlot()) {
            int index = GameCore.player.findSlotIndex(GameCore.player.currentSlot);
            int slot = index == -1 ? GameCore.player.findFreeSlot() : index;
            GameCore.player.assignSlot(GameCore.player.currentSlot, slot);
            int ammo = GameCore.savedAmmo();
            if (ammo > 0) {
                GameCore.player.addSlotLimit(GameCore.player.currentSlot, ammo);
            }
        }
        // returnToStand already leaves the actor in state 2, and state is set to 2 again directly
        // further down.
        GameCore.player.returnToStand(true);
        setSkillType(GameCore.loadSetting(1));
        setBonusKind(GameCore.savedBonusKind);
        setSecondaryKind(GameCore.savedSecondaryKind);
        // params[1] and params[2] come from the bonus tables: solo when only the bonus is set,
        // dual when both are. With no bonus, params[1] is 1 if a secondary exists and -1
        // otherwise.
        if (hasNoBonus()) {
            if (hasNoSecondary()) {
                params[1] = -1;
            } else {
                params[1] = 1;
            }
            params[2] = 0;
        } else if (hasNoSecondary()) {
            params[1] = LevelData.soloBonusStats[bonusKind][0];
            params[2] = LevelData.soloBonusStats[bonusKind][1];
        } else {
            params[1] = LevelData.dualBonusStats[bonusKind][0];
            params[2] = LevelData.dualBonusStats[bonusKind][1];
        }
        state = 2;
        modeIndex = 1;
        firstFrame = true;
        canAct = true;
        pendingReset = 3;
        preferredDir = -1;
        // After resetting items, each consumable 10 to 13 found is spent once to start with a
        // boost, params[5], a speed bonus or a guard in params[7].
        GameCore.resetItems();
        if (GameCore.itemCount(11) > 0) {
            GameCore.addItem(11, -1);
            setBoost(100, GameCore.boostDuration());
        }
        if (GameCore.itemCount(12) > 0) {
            GameCore.addItem(12, -1);
            setParam(5, 1);
        }
        if (GameCore.itemCount(13) > 0) {
            GameCore.addItem(13, -1);
            setParam(6, GameCore.speedAmount());
        }
        if (GameCore.itemCount(10) > 0) {
            GameCore.addItem(10, -1);
            setParam(7, GameCore.guardAmount());
        }
    }

    public final boolean isInputLocked() {
        return lockInput;
    }
}
