package com.solsatra.android.GAND.GloftSPHF.S480x320;

import lib.ui.draw.DrawContext;

/**
 * 地图单位对象 - 包含位置、HP 及精灵引用。
 */
class Unit {
    int kind;
    int posX;
    int posY;
    int speedX;
    int speedY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    int[] attrs;
    int[] hitBox;
    int[] bounds2;
    int[] cornerIndices = new int[13];
    int state;
    int prevState;
    private int facing;
    int cooldown3;
    int flags;

    boolean dirty;
    ScriptTrack effect;
    MapCell pathNode;
    Unit target2;
    TileMapManager sprite;        // 主精灵
    TileMapManager altSprite; // 绘制拖尾效果所用的精灵
    public static MapCell[] entries = new MapCell[1000];
    public static int currentLevel = 0;
    private static short[] activeIndices = new short[500];
    private static int activeCount = 0;
    private static int[] bonusList;
    private static int frameTick;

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
        if (GameWorld.typeOf(GameWorld.currentStage) == 6) {
            GameWorld.markProgress();
        }
        return 30;
    }

    static int midpointX(int[] bounds) {
        // The arithmetic shift rounds toward negative infinity, so bounds 0 and -3 give -2.
        return (bounds[0] + bounds[2]) >> 1;
    }

    private void attackNearby(int power, int targetKind, int flags, boolean chain) {
        setBoundsSet(0);
        if (GameWorld.isBoxEmpty(bounds2)) return;
        // Inside this method, flags is the parameter and shadows the field. Bit 1 alone decides
        // whether the player can be hit.
        if (hasBit(flags, 1) && (canInteract(GameWorld.player, this) || targetKind == 2 || targetKind == 3) && GameWorld.boxesOverlap(bounds2, GameWorld.player.hitBox)) {
            attack(GameWorld.player, power, targetKind, GameWorld.player.posX - posX, GameWorld.player.posY - posY, -1);
        }
        int count = GameWorld.enemyCount;
        Unit[] pool = GameWorld.enemies;
        // targetKind 12 scans props instead of enemies. It also skips the overlap test below, so
        // every eligible prop is hit.
        if (targetKind == 12) {
            count = GameWorld.propCount;
            pool = GameWorld.props;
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
                if (!hasBit(flags, 4) && (isResistantKind(other.kind) || other.kind == 12)) continue;
                if (hasBit(flags, 4) && other.kind == 12 && !canAttack()) continue;
                int usepower = power;
                if (isResistantKind(other.kind) && targetKind == 1) {
                    // Integer division truncates, so a power of 45 becomes 4.
                    usepower = power / 10;
                }
                int[] bounds;
                // Kinds 11 and 39 are tested with their bounds2 set. All other kinds use hitBox.
                if (other.kind == 11 || other.kind == 39) {
                    other.setBoundsSet(0);
                    bounds = other.bounds2;
                } else {
                    other.setBoundsSet(1);
                    bounds = other.hitBox;
                }
                if (targetKind == 12 || GameWorld.boxesOverlap(bounds2, bounds)) {
                    attackChained(other, usepower, targetKind, other.posX - posX, other.posY - posY, -1, chain);
                }
            }
        }
    }

    private void updateAction(int amount, int actionKind, boolean flag) {
        if (actionKind == 12 && ignoresBlast()) return;
        if (actionKind == 23 ? hasStatusEffect() && state != 22 && state != 21 : !canBeSelected()) return;
        if (actionKind != 17 && actionKind != 19 && actionKind != 18 &&
                actionKind != 1 && actionKind != 2 && actionKind != 3 &&
                actionKind != 4 && actionKind != 24 && actionKind != 12) {
            // With no bonusList the bonus is -1, which takes the else branch. Then units in state
            // 5 or 6 ignore the action.
            int bonus = bonusList != null ? bonusList[GameWorld.focusUnit.attrs[0]] : -1;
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
                    GameWorld.triggerEffect(16);
                }
            }
        } else {
            // handleDefeat and the state 13 and 3 checks must run before changeState3(16), which
            // overwrites state. That call also zeroes the timer and runs saveReturnValue.
            GameWorld.handleDefeat(this, flag);
            if (state == 13) {
                GameWorld.player.setDirection(attrs[5]);
                GameWorld.player.setState(131);
                clearPath();
            } else if (state == 3) {
                facing = attrs[6];
            }
            changeState3(16);
            if (checkRectContains(3)) {
                GameWorld.triggerEffect(28);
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

    private void drawEffect(DrawContext g, int x, int y, int action) {
        if (altSprite == null) return;
        BitmapFont font = altSprite.getSource();
        if (action == 3 || action == 4 || action == 5) return;
        if (action == 28) {
            saveScreenPos();
            int len = attrs[20];
            int tx = screenX + GLLib.fixedToInt(GLLib.cos(attrs[16]) * len);
            int ty = screenY + GLLib.fixedToInt(len * GLLib.sin(attrs[16]));
            GameWorld.drawBeam(g, GameWorld.rangeValue(2, 3),
                    screenX, screenY, tx, ty, 16777215, 75, 40);
            return;
        }
        int stepX = GLLib.cos(attrs[16]) * -3;
        int stepY = GLLib.sin(attrs[16]) * -3;
        int frame = 2;
        if (action == 0) {
            if (GameWorld.player.slot == 4) frame = 0;
            else if (GameWorld.player.slot == 5) frame = 1;
            else if (GameWorld.player.slot == 6) frame = 2;
            else if (GameWorld.player.slot == 7) frame = 3;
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
            font.drawItemAt(g, frame, 0, GameWorld.toScreenX(x), GameWorld.toScreenY(y), 0);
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
            Unit other = GameWorld.unitById(id);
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
                        other.clearFlags(512);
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
        return a.kind != 4 && b.kind != 4 && (a.cooldown3 > b.cooldown3 || a.cooldown3 == b.cooldown3 && GameWorld.depthOf(a) > GameWorld.depthOf(b) ||
                a.cooldown3 == b.cooldown3 && GameWorld.depthOf(a) == GameWorld.depthOf(b) && a.posX > b.posX);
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
                if (isHigherPriority(GameWorld.allUnits[first], GameWorld.allUnits[second])) {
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
            Unit unit = GameWorld.allUnits[activeIndices[idx]];
            if (unit.sprite == null) continue;
            // Only units whose flag 1024 matches the current layer are considered. Dirty units on
            // the other layer stay dirty for a later call.
            boolean showItem = GameWorld.isAltLayer() && unit.hasFlag(1024) ||
                    (!GameWorld.isAltLayer() && !unit.hasFlag(1024));
            if (showItem && (unit.dirty || GameWorld.forceRefresh)) {
                unit.dirty = false;
                changed = true;
            }
        }
        // forceRefresh is cleared even when no unit was dirty.
        GameWorld.forceRefresh = false;
        return changed;
    }

    private boolean tryMove() {
        int oldX = posX;
        int oldY = posY;
        applyForces();
        updateNeighborTiles();
        boolean blockLeft, blockRight, blockUp, blockDown;
        // When hitBox is empty, blocking is tested at corner slots 9 to 12 instead of 0 to 3.
        if (GameWorld.isBoxEmpty(hitBox)) {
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
        return angleTo(target2 != null ? target2 : GameWorld.player, 0, 0);
    }

    private boolean applyAreaDamage() {
        setBoundsSet(0);
        for (int idx = 0; idx < GameWorld.hazardCount; idx++) {
            Unit other = GameWorld.hazards[idx];
            if (other == null || other.state == 2) continue;
            if (other.attrs[0] == 8 || other.attrs[0] == 5 || other.attrs[0] == 9) continue;
            if (other.attrs[0] == 11 || other.attrs[0] == 28 || other.attrs[0] == 20) continue;
            if (other.attrs[0] == 21 || other.attrs[0] == 22 || other.attrs[0] == 23) continue;
            if (other.attrs[0] == 16 || other.attrs[0] == 7 || other.attrs[0] == 29) continue;
            if (!GameWorld.unitInBox(other, bounds2)) continue;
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
                playAnimation(0, -1);
                break;
            case 2:
                // prevState is recorded before the switch, so it always holds the state being
                // left.
                playAnimation(10, -1);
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
                playAnimation(25, 1);
                break;
            case 5:
                fillTrail();
                // State 5 needs a non-null pathNode.
                computeVelocity(pathNode.x, pathNode.y);
                playAnimation(102, -1);
                break;
            case 6:
                attrs[30] = 1;
                playAnimation(102, 1);
                break;
            case 7:
                clearMotion();
                playAnimation(147, 1);
                break;
            case 8:
                playAnimation(142, 1);
                break;
            case 9:
                playAnimation(0, -1);
                break;
            case 10:
                playAnimation(97, 1);
                break;
            case 11:
                fillTrail();
                playAnimation(102, 1);
                break;
            case 12:
                playAnimation(107, 1);
                break;
            case 13:
                playAnimation(112, -1);
                break;
            case 14:
                playAnimation(117, 1);
                break;
            case 15:
                clearMotion();
                playAnimation(30, 1);
                break;
            case 16:
                setTimer(0);
                clearMotion();
                saveReturnValue();
                playAnimation(152, 1);
                break;
            case 17:
                attrs[13] = 160;
                break;
            case 18:
                clearMotion();
                playAnimation(127, 1);
                attrs[21] = posX;
                attrs[22] = posY;
                // State 18 needs a non-null target2. Calling it without one throws.
                attrs[25] = target2.posX;
                attrs[26] = target2.posY;
                attrs[23] = (attrs[21] + attrs[25]) / 2;
                attrs[24] = (attrs[22] < attrs[26] ? attrs[22] : attrs[26]) - 71680;
                attrs[27] = 0;
                attrs[28] = sumPathCost();
                setPosition(target2.posX, target2.posY);
                Unit spawned = GameWorld.spawnUnit(target2.posX,
                        target2.posY, 12, 202);
                if (spawned != null) {
                    // One lower cooldown3 makes target2 the higher-priority unit, so the sort
                    // places the spawned unit before it.
                    spawned.cooldown3 = target2.cooldown3 - 1;
                }
                break;
            case 19:
                playAnimation(132, 1);
                break;
            case 20:
                GameWorld.triggerEffect(27);
                GameWorld.shakeCamera(10, 10, 16);
                playAnimation(137, 1);
                break;
            case 21:
                playAnimation(10, -1);
                break;
            case 22:
                playAnimation(45, -1);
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
                return GameWorld.player.lookupSlot(0) != -1 ||
                        GameWorld.player.lookupSlot(1) != -1 ||
                        GameWorld.player.lookupSlot(2) != -1 ||
                        GameWorld.player.lookupSlot(3) != -1;
            case 1:
                return GameWorld.player.lookupSlot(4) != -1 ||
                        GameWorld.player.lookupSlot(5) != -1 ||
                        GameWorld.player.lookupSlot(6) != -1 ||
                        GameWorld.player.lookupSlot(7) != -1;
            case 2:
                return !GameWorld.isBusy() && !GameWorld.isPaused();
            case 3:
                return GameWorld.player.isModeIdle();
            case 4:
                return GameWorld.player.lookupSlot(8) != -1 ||
                        GameWorld.player.lookupSlot(9) != -1 ||
                        GameWorld.player.lookupSlot(10) != -1 ||
                        GameWorld.player.lookupSlot(11) != -1;
            case 5:
                return GameWorld.player.lookupSlot(16) != -1 ||
                        GameWorld.player.lookupSlot(17) != -1 ||
                        GameWorld.player.lookupSlot(18) != -1 ||
                        GameWorld.player.lookupSlot(19) != -1;
            case 6:
                return GameWorld.player.isModeOne();
            case 7:
                return GameWorld.player.isModeTwo();
        }
        // Unknown indices count as met.
        return true;
    }

    private void updatePosFromPath() {
        if (getPosX() < 0 || clampFrame() < 0) return;
        // Both indices must be non-negative. The frame is capped to the last valid one by
        // clampFrame.
        int index = sprite.getSource().glyphStart[getPosX()] + clampFrame();
        // The shift by 8 scales the offset by 256. Flag bits 1 and 2 mirror the X and Y
        // components.
        speedX = sprite.getSource().getDx(index) << 8;
        if ((flags & 1) != 0) speedX = -speedX;
        speedY = sprite.getSource().getDy(index) << 8;
        if ((flags & 2) != 0) speedY = -speedY;
    }

    private int clampFrame() {
        int frame = getPosY();
        if (frame >= getFrameLimit()) {
            frame = getFrameLimit() - 1;
        }
        return frame;
    }

    private boolean updateDialog() {
        if (effect != null) {
            effect.update(GLLib.frameTime);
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
                shouldAuto = !hasFlag(536870912) && isInteractable();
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
        clearFlags(536870912);
    }

    static void resetCounter() {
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
            GameWorld.registerUnit(unit);
            return unit;
        }
        // Hazards of kind 2 are capped at 60. Past the cap, null is returned and nothing is
        // created.
        if (kind == 2 && GameWorld.hazardCount >= 60) {
            return null;
        }
        Unit unit = new Unit();
        unit.loadObject(kind, data);
        // A kind 102 unit is built but not registered with GameWorld.
        if (kind != 102) {
            GameWorld.registerUnit(unit);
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
}
