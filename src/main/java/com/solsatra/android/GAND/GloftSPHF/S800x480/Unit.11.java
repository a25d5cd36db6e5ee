/*
 * Unit keeps one game entity's position, velocity, state numbers and a general-purpose params
 * array, and drives it with per-frame routines. updatePlayerAction keeps a marker sprite on the
 * player's current target, either cycling through orbit slots around it or following its anchor
 * point. updateAi2 is an enemy state machine covering chase, lunge, melee, grab, death, item
 * pickup and a curved jump. drawTiledSprite draws a clipped, tiled layer with parallax scrolling.
 * trySpawnMinion periodically spawns a companion from a weighted pool. The meaning of each params
 * slot depends on which routine drives the unit, and the static fields are shared by every unit.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {
    /**
     * Used by state 16 of updateAi2: when a unit whose groupId is at least 10000 finishes dying,
     * this unit's trySpawnEnemy is called with it.
     */
    static Unit leader;
    /**
     * Added to the unit level in state 0 of updateAi2 for units whose groupId is below 10000, with
     * the sum clamped to 0..9.
     */
    static int baseSeed;
    /**
     * Static, so one table is shared by all units and is rebuilt whenever any unit enters state 0
     * of updatePlayerAction on an orbiting target; it holds orbit slot values, where a zero slot
     * plays animation 4 instead of 3.
     */
    private static int[] ani;
    /**
     * Created lazily by updatePlayerAction from sprite sheet 9; many states poll isFinished on it
     * to know when their animation has ended.
     */
    TileMapRenderer sprite;
    Unit target;
    public PathNode activeEffect;
    int groupId;
    int screenX;
    int screenY;
    ScriptTrack effect3;
    /**
     * Subtracted from every tile's y position in drawTiledSprite, lifting the whole layer.
     */
    private int altitudePx;
    int state;
    /**
     * Remembered so that stun (state 3) and state 7 can return to the interrupted state; both
     * treat 5 and 6 as going back to 1 instead.
     */
    int prevState;
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * Frame drawn for every tile by drawTiledSprite; updateAi2 overrides it while the params[29]
     * countdown runs.
     */
    private int snowFrameIndex;
    /**
     * Slot meanings vary by routine; in updateAi2 params[1] and params[2] are compared as a pair
     * (both start at the same cover value), and several slots act as countdown timers.
     */
    int[] params;
    /**
     * Checked against Game.viewRect in parallax mode 2 of drawTiledSprite.
     */
    int[] bounds = new int[4];
    /**
     * Tested for overlap with this unit's allyIds rectangle when state 20 lands.
     */
    int[] bounds2;
    PathNode targetPoint;
    /**
     * Refreshed by updateRect(2) during attack animations; a non-empty rectangle means the attack
     * frame is live.
     */
    int[] allyIds;
    /**
     * Spawned by trySpawnMinion; while it is set the spawn countdown is paused, and it is dropped
     * once it carries flag 65536.
     */
    Unit companion;
    int cooldown2;
    int kind;

    /**
     * Positions this unit as a marker on Game.player.targetEntity. State 0 sets up the marker
     * (orbit table or anchor sequence) and moves to state 1, which tracks the target every frame.
     * A target carrying flag 65536 clears the player's target instead, and flag 16 is set on this
     * unit while there is nothing to show.
     */
    private void updatePlayerAction() {
        this.target = Game.player.targetEntity;
        if (this.target == null || !this.target.hasFlag(65536)) {
            // Flag 16 is cleared on every call, so it stays set only for frames in which the hide
            // condition below holds.
            this.clearFlags(16);
            // Hidden while a blocking script runs, when there is no target, or while the player is
            // in state 17 or 18; the state is left unchanged so tracking resumes afterwards.
            if (Game.activeScript != null && Game.activeScript.isRunning() && Game.scriptBlocking || this.target == null || Game.player.state == 17 || Game.player.state == 18) {
                this.addFlags(16);
                return;
            }
            switch (state) {
                case 0x0: {
                    this.target = Game.player.targetEntity;
                    if (this.target == null) {
                        return;
                    }
                    if (sprite == null) {
                        sprite = new TileMapRenderer(Game.sprites[9], 0, 0);
                    }
                    // Orbiting targets: rebuild the shared slot table and place the marker on slot
                    // 0 plus its orbit offset.
                    if (this.isOrbitingKind(target.kind)) {
                        int extraSlots = Game.getExtraSlotCount(Game.getSlotType(Game.player.getSlotIndex()));
                        // Table length is the base count plus the player's extra slots; for
                        // example 6 base counts and 2 extra slots give 8 entries, the last two
                        // zero.
                        ani = new int[AnimationTables.counts.length + extraSlots];
                        int baseCount = AnimationTables.counts.length;
                        for (int i = 0; i < baseCount; ++i) {
                            ani[i] = AnimationTables.counts[i];
                        }
                        for (int i = 0; i < extraSlots; ++i) {
                            ani[baseCount + i] = 0;
                        }
                        this.setAnimation(3, -1);
                        params[0] = 0;
                        if (this.target != null) {
                            posX = this.target.posX;
                            posY = this.target.posY;
                            // Kind 1 targets in state 24 or 25 load their path with the flag set;
                            // the same test is repeated in state 1.
                            boolean flag = this.target.kind == 1 && (this.target.state == 24 || this.target.state == 25);
                            if (this.target.loadPath(flag) != null) {
                                // The offset comes in whole units and is converted with toFixed
                                // before it is added to the fixed-point position.
                                int[] offset = this.getOrbitOffset(ani[params[0]]);
                                posX += GLLib.toFixed(offset[0]);
                                posY += GLLib.toFixed(offset[1]);
                            }
                            // The offset from the target is stored in params[1] and params[2], so
                            // state 1 can keep the marker attached while the target moves.
                            params[1] = posX - this.target.posX;
                            params[2] = posY - this.target.posY;
                        }
                    } else {
                        sprite.setSequence(5, 1);
                        posX = this.target.getAnchorX(0);
                        posY = this.target.getAnchorY(0);
                    }
                    state = 1;
                    return;
                }
                case 0x1: {
                    final Player player = Game.player;
                    if (this.isOrbitingKind(target.kind)) {
                        // ani is shared and may have been rebuilt with fewer entries since the
                        // index was stored, so an index past the end wraps to 0.
                        if (params[0] > ani.length - 1) {
                            params[0] = 0;
                        }
                        final int slotValue = ani[params[0]];
                        player.moveIndex = slotValue;
                        if (slotValue != 0) {
                            Game.randomInt(64, 100);
                        }
                        final Unit unit = Game.player.targetEntity;
                        if (unit.hasFlag(65536)) {
                            Game.player.targetEntity = null;
                        } else {
                            // Re-apply the stored offset first so the marker follows the target
                            // even when the orbit step below is skipped.
                            posX = unit.posX + params[1];
                            posY = unit.posY + params[2];
                            // Orbit movement runs unless the player is in state 38, and in that
                            // case only while the target is in state 5 or 50.
                            if (Game.player.state != 38 || unit.state == 5 || unit.state == 50) {
                                int orbitX = unit.posX;
                                int orbitY = unit.posY;
                                final int[] slots = ani;
                                final int length = slots.length;
                                boolean flag = unit.kind == 1 && (unit.state == 24 || unit.state == 25);
                                if (unit.loadPath(flag) != null) {
                                    final int[] offset = this.getOrbitOffset(slots[params[0]]);
                                    orbitX += GLLib.toFixed(offset[0]);
                                    orbitY += GLLib.toFixed(offset[1]);
                                }
                                // Kind 41 targets orbit twice as fast (2048 against 1024); once
                                // stepTowards returns true the marker picks the next slot.
                                if (this.stepTowards(orbitX, orbitY, (unit.kind == 41) ? 2048 : 1024)) {
                                    int next = params[0];
                                    // advance to the next usable orbit slot, wrapping around
                                    while (true) {
                                        if (++next >= length) {
                                            next = 0;
                                        }
                                        // Kind 41 accepts every slot; other kinds accept only
                                        // slots whose value passes isBitSet against the target's
                                        // params[16].
                                        if (unit.kind == 41 || this.isBitSet(slots[next], unit.params[16])) {
                                            params[0] = next;
                                            break;
                                        }
                                    }
                                }
                                // Store the new offset so the next frame's re-attachment above
                                // uses the moved position.
                                params[1] = posX - unit.posX;
                                params[2] = posY - unit.posY;
                            }
                        }
                        if (slotValue == 0) {
                            this.setAnimation(4, -1);
                            return;
                        }
                        this.setAnimation(3, -1);
                        return;
                    }
                    else {
                        // Anchor-following targets: the marker plays a column sequence from 4 to 8
                        // and sits on anchor point 0.
                        player.moveIndex = 3;
                        if (Game.player.isSlotGroupB()) {
                            if (Game.player.state == 38) {
                                // In player state 38 the column climbs by one every third frame
                                // and stops at 8.
                                if (GLLib.frameCount2 % 3 == 0) {
                                    final int column = this.getColumn() + 1;
                                    if (column <= 8) {
                                        this.setAnimation(column, 1);
                                    }
                                }
                            }
                            else if (this.getColumn() <= 5) {
                                // Outside state 38 the column winds back down: from 8 it goes 7,
                                // 6, 5 and then snaps to 4, where it stays.
                                if (this.getColumn() != 4) {
                                    this.setAnimation(4, 1);
                                }
                            }
                            else {
                                final int column = this.getColumn() - 1;
                                if (column >= 5) {
                                    this.setAnimation(column, 1);
                                }
                            }
                        }
                        else if (sprite.isFinished()) {
                            final int column = this.getColumn() + 1;
                            if (column <= 8) {
                                this.setAnimation(column, 1);
                            }
                            else {
                                state = 0;
                            }
                        }
                        posX = target.getAnchorX(0);
                        posY = target.getAnchorY(0);
                        return;
                    }
                }

                default: {
                    return;
                }
            }
        } else {
            Game.player.targetEntity = null;
        }
    }

    /**
     * State 2 is the chase state of updateAi2.
     */
    private boolean isChasing() {
        return state == 0x2;
    }

    /**
     * Places the player one unit below this unit for directions 0, 1 and 7, one unit above for 2
     * through 6, and leaves other values alone.
     */
    private void nudgePlayerByDirection() {
        switch (params[5]) {
            case 0x0:
            case 0x1:
            case 0x7: {
                Game.player.posY = posY + 1;
                Game.player.posX = posX;
                break;
            }

            case 0x2:
            case 0x3:
            case 0x4:
            case 0x5:
            case 0x6: {
                Game.player.posY = posY - 1;
                Game.player.posX = posX;
                break;
            }
            default: {
            }
        }
    }

    /**
     * Per-frame enemy logic: it picks a target, ticks its timers, may switch to an item pickup or
     * grab state, then runs the current state. Transitions go through changeState2, and
     * updateTargeting runs after every state that finishes the frame.
     */
    private void updateAi2() {

        // While updatePath returns true the whole update is skipped for this frame.
        if (this.updatePath()) {
            return;
        }
        this.unsyncChild();
        // In level type 5 the target is the unit whose id is in params[32], falling back to the
        // player if no such unit is found.
        if (Game.getLevelType(Game.currentLevel) == 5) {
            target = Game.findUnitById(params[32]);
            if (target == null) {
                target = Game.player;
            }
        } else {
            target = Game.findTarget(this);
        }
        this.attackNearby();
        // Countdowns that stop at zero: params[15] gates the lunge, params[16] the grab,
        // params[17] state 18, params[20] the stun, and params[34] the delay of state 22.
        if (params[12] > 0) {
            --params[12];
        }
        if (params[14] > 0) {
            --params[14];
        }
        if (params[15] > 0) {
            --params[15];
        }
        if (params[16] > 0) {
            --params[16];
        }
        if (params[20] > 0) {
            --params[20];
        }
        if (params[17] > 0) {
            --params[17];
        }
        if (params[34] > 0) {
            --params[34];
        }
        // Frame countdown: at 3 or more frame 1 is shown, from 2 to 0 frame 2, and at -1 params[6]
        // is restored, after which it stops. Starting from 5, it shows frame 1 twice, then frame 2
        // three times, then restores.
        if (params[29] >= 0) {
            --params[29];
            if (params[29] < 0) {
                snowFrameIndex = params[6];
            } else if (params[29] < 3) {
                snowFrameIndex = 2;
            } else {
                snowFrameIndex = 1;
            }
        }
        // Pickup is not started while spawning, idle-waiting, stunned, in state 7, dying, removed
        // or already handling an item.
        boolean canPickUp = state != 3 && state != 16 && state != 17 && state != 0 && state != 15 && state != 21 && state != 22 && state != 7;
        if (canPickUp) {
            PathNode item = this.findItemById(params[33]);
            // Only items of type 1 are pursued; the item's cost is computed before entering the
            // walk state 21.
            if (item != null && item.type == 1) {
                activeEffect = item;
                if (activeEffect != null) {
                    activeEffect.computeCost();
                }
                this.changeState2(21);
            }
        }
        // Grab attempt: the cooldown has ended, the player is alive and in sight, and params[1] is
        // at most a third of params[2] (30 or less when params[2] is 90). It is not started from
        // the excluded states or from the grab chain 10 to 14.
        if (params[16] <= 0 && target == Game.player && this.hasLineOfSight(this, target, true) && Game.player.params[4] > 0 && !Game.player.isInFinalPhase() && params[1] <= params[2] / 3 && !this.isProtected(this) && state != 16 && state != 17 && state != 0 && state != 3 && state != 18 && state != 19 && state != 20 && state != 7 && (state < 10 || state > 14)) {
            this.changeState2(10);
        }
        switch (state) {
            case 0x0: {
                // State 0 sets up the unit: its level is clamped to 0..9 after adding baseSeed
                // (baseSeed 3 with level 8 gives 9), then any script track in params[4] starts
                // once.
                int level = Game.getUnitLevel(this);
                if (groupId < 10000) {
                    level = Game.clamp(baseSeed + level, 0, 9);
                    if (!Game.usesFixedStats()) {
                        int value = getCoverValue(this, level, 0);
                        params[1] = value;
                        params[2] = value;
                    }
                }
                params[3] = level;
                if (params[4] > 0) {
                    effect3 = new ScriptTrack();
                    effect3.startTrack(ScriptTrack.indexOfTrack(params[4]));
                    effect3.resume();
                    // Setting -1 marks the track as started so it isn't restarted.
                    params[4] = -1;
                }
                this.changeState2(1);
                break;
            }
            case 0x1: {
                // Idle until isReady2 and the player is alive; params[31] = 70 sets the starting
                // chance of a follow-up lunge for state 6.
                if (this.isReady2() && Game.player.params[4] > 0) {
                    targetPoint = null;
                    params[31] = 70;
                    this.changeState2(2);
                    break;
                }
                break;
            }
            case 0x2: {
                // Without a target point the unit chases: within 108 it locks onto the target's
                // position, at 180 to 252 it starts a lunge, and at 144 to 288 with params[1] at
                // most two thirds of params[2] it enters state 18. A blocked path also forces
                // state 18 once params[17] is zero.
                if (targetPoint == null && Game.player.state != 127) {
                    this.moveTowardUnit(target);
                    boolean canMove = this.canMoveTo(target.posX, target.posY, this.computeTimer());
                    if (Game.distance(target, this) <= 108) {
                        this.setTargetPoint(target.posX, target.posY);
                    } else if (params[15] <= 0 && target == Game.player && this.hasLineOfSight(this, target, true) && !Game.player.isInFinalPhase() && Game.inRange(Game.distance(target, this), 180, 252)) {
                        this.changeState2(4);
                    } else if (params[17] <= 0 && target == Game.player && !Game.player.isInFinalPhase() && Game.player.state != 24 && Game.player.params[4] > 0 && params[1] <= params[2] * 2 / 3 && Game.inRange(Game.distance(target, this), 144, 288)) {
                        this.changeState2(18);
                    }
                    if (!canMove && params[17] <= 0) {
                        this.changeState2(18);
                    }
                    break;
                }
                if (targetPoint != null) {
                    this.aimPrimary(targetPoint.x, targetPoint.y);
                    boolean canMove = this.canMoveTo(targetPoint.x, targetPoint.y, this.computeTimer());
                    int distance = Game.pointDistance(targetPoint.x, targetPoint.y, posX, posY);
                    if (!canMove && params[17] <= 0) {
                        this.changeState2(18);
                        break;
                    }
                    // Within 51 of the locked point the unit melees if it sees the target and
                    // otherwise falls back to state 18.
                    if (distance < 51) {
                        if (this.hasLineOfSight(this, target, true)) {
                            this.changeState2(8);
                            break;
                        }
                        if (params[17] <= 0) {
                            this.changeState2(18);
                            break;
                        }
                        break;
                    }
                    break;
                } else {
                    this.changeState2(1);
                    break;
                }
            }
            // State 7 waits for its animation to end and returns to the interrupted state, except
            // that 5 and 6 go back to idle.
            case 0x7: {
                if (sprite.isFinished()) {
                    if (prevState == 5 || prevState == 6) {
                        this.changeState2(1);
                        break;
                    }
                    this.changeState2(prevState);
                    break;
                } else {
                    break;
                }
            }
            case 0x3: {
                // The stun ends when params[20] reaches zero; a stun that cut a lunge short
                // (prevState 5 or 6) also starts the 192-frame lunge cooldown.
                if (params[20] <= 0) {
                    this.endStun();
                    if (prevState == 5 || prevState == 6) {
                        this.changeState2(1);
                        params[15] = 192;
                        break;
                    }
                    if (prevState == 7) {
                        this.changeState2(1);
                        break;
                    }
                    this.changeState2(prevState);
                    break;
                } else {
                    break;
                }
            }
            case 0x6: {
                if (sprite.isFinished()) {
                    if (this.isReady2()) {
                        // Chained lunge: each success lowers the chance by 30, so from 70 it tries
                        // at 70, 40 and 10 and then stops; params[30] is cleared on a hit, which
                        // ends the chain.
                        if (params[30] == 1 && params[31] > 0 && GLLib.randomInRange(1, 100) <= params[31]) {
                            params[31] -= 30;
                            this.changeState2(4);
                            this.aimPrimary(target.posX, target.posY);
                            break;
                        }
                        this.changeState2(1);
                        break;
                    } else {
                        break;
                    }
                } else {
                    this.updateRect(2);
                    // While the attack rectangle is live the hit lands only within 102 and if
                    // canHit allows it; the cooldowns are set on every live frame, hit or miss.
                    if (!Game.isRectEmpty(allyIds)) {
                        if (Game.distance(this, target) <= 102 && this.canHit(this, target)) {
                            this.issueOrder(target, this.countNearby(), 16, 0, 0, 8);
                            params[30] = 0;
                        }
                        params[12] = 16;
                        params[15] = 192;
                        break;
                    }
                    break;
                }
            }
            case 0x8: {
                this.updateRect(2);
                // Melee hits only while the attack rectangle is live, the target is within 51 and
                // it is in sight.
                if (!Game.isRectEmpty(allyIds) && Game.distance(this, target) <= 51 && this.hasLineOfSight(this, target, true)) {
                    if (target.kind == 39) {
                        Game.playSound(23);
                    }
                    // The player must be hittable; other targets must not be protected.
                    if ((target == Game.player && Game.player.isHittable()) || (target != Game.player && !this.isProtected(target))) {
                        int damage = this.countNearby();
                        this.issueOrder(target, damage, 8, 0, 0, 8);
                        int bonus = Game.player.getBonusA(damage);
                        if (target == Game.player && bonus > 0) {
                            this.runCommand(bonus, -1, true);
                            // If runCommand leaves params[1] at zero or below, the move to state 9
                            // is skipped for this frame.
                            if (params[1] <= 0) {
                                break;
                            }
                        }
                    }
                }
                if (sprite.isFinished()) {
                    params[12] = 16;
                    this.changeState2(9);
                    break;
                }
                break;
            }
            case 0x9: {
                if (this.isReady2()) {
                    this.changeState2(1);
                    break;
                }
                break;
            }
            case 0x5: {
                // Lunge movement: a true result from moveByKeys stops the unit and returns it to
                // idle with the lunge cooldown; otherwise it enters the strike state 6 once within
                // 51 of the locked point, or at once if there is none.
                this.shiftTrail();
                this.aimPrimary(posX + velX, posY + velY);
                if (this.moveByKeys()) {
                    this.fillTrail();
                    velX = 0;
                    velY = 0;
                    this.changeState2(1);
                    params[15] = 192;
                    break;
                }
                if (targetPoint != null && Game.pointDistance(targetPoint.x, targetPoint.y, posX, posY) > 51) {
                    break;
                }
                this.changeState2(6);
                break;
            }
            case 0x4: {
                // Wind-up: when the animation ends the lunge locks onto the player's current
                // position.
                if (sprite.isFinished() && target != null && target == Game.player) {
                    this.setTargetPoint(target.posX, target.posY);
                    this.aimPrimary(targetPoint.x, targetPoint.y);
                    this.changeState2(5);
                    break;
                }
                break;
            }
            case 0xe: {
                if (sprite.isFinished()) {
                    this.changeState2(1);
                    break;
                }
                break;
            }
            // Grab starts: params[19] gives the player 80 frames to break free and params[18]
            // counts key presses; the player is put in state 128.
            case 0xc: {
                if (sprite.isFinished()) {
                    this.changeState2(13);
                    params[19] = 80;
                    params[18] = 0;
                    Game.player.setDirection(params[5]);
                    Game.player.setState(128);
                    break;
                }
                break;
            }
            case 0xd: {
                // If the player has already run out of health, the grab ends in state 14.
                if (Game.player.params[4] <= 0) {
                    ((Unit) Game.player).setStatusTimer(0);
                    this.changeState2(14);
                    break;
                }
                --params[19];
                if (params[19] > 0 && params[18] < 4) {
                    // The player is held at this unit while the timer runs and fewer than 4
                    // presses have been made.
                    this.moveAndStop(127, this.centerX(Game.player.bounds), Game.player.bounds[1]);
                    if (Game.isKeyPressed(16416)) {
                        ++params[18];
                        Game.consumeKey(16416);
                        Game.playSound(23);
                    }
                }
                // Four presses break the grab: the player goes to state 131 and is nudged off, and
                // the grab cooldown params[16] is set to 240.
                if (params[18] >= 4) {
                    Game.player.setDirection(params[5]);
                    Game.player.setState(131);
                    this.nudgePlayerByDirection();
                    this.changeState2(1);
                    params[12] = 16;
                    params[16] = 240;
                    params[18] = 0;
                    break;
                }
                // Timeout deals countNearby damage: if that would bring the player's health to
                // zero or below, the player goes to state 130 and this unit to 14, otherwise the
                // damage is applied and the player goes to state 131.
                if (params[19] <= 0) {
                    final int damage = this.countNearby();
                    Game.player.setDirection(params[5]);
                    if (Game.player.params[4] <= damage) {
                        Game.player.setState(130);
                        ((Unit) Game.player).setStatusTimer(0);
                        this.changeState2(14);
                    }
                    else {
                        this.issueOrder(target, damage, 8, 0, 0, 8);
                        Game.player.setState(131);
                        this.changeState2(1);
                        params[12] = 16;
                    }
                    this.nudgePlayerByDirection();
                    params[16] = 240;
                    break;
                }
                break;
            }
            case 0xa: {
                // After the grab wind-up the conditions are checked again; if any has failed the
                // unit returns to idle instead of rushing.
                if (sprite.isFinished()) {
                    if (target == null || target != Game.player || !this.hasLineOfSight(this, target, true) || Game.player.params[4] <= 0 || Game.player.isInFinalPhase()) {
                        this.changeState2(1);
                        break;
                    }
                    this.changeState2(11);
                    break;
                } else {
                    break;
                }
            }
            case 0xb: {
                // Rush: the unit steers straight at the target each frame and grabs on contact if
                // the target is still the live, visible player; otherwise it falls back to the
                // strike state 6.
                this.moveTowardUnit(target);
                this.setVelocityToward(target.posX, target.posY);
                this.shiftTrail();
                this.aimPrimary(posX + velX, posY + velY);
                if (this.moveByKeys()) {
                    this.fillTrail();
                    velX = 0;
                    velY = 0;
                    this.changeState2(1);
                    params[16] = 240;
                    break;
                }
                if (this.overlaps(Game.player, 1) && this.canHit(this, target)) {
                    if (target != null && target == Game.player && Game.player.params[4] > 0 && this.hasLineOfSight(this, target, true) && !Game.player.isInFinalPhase()) {
                        // The player is moved onto this unit and nudged by one unit according to
                        // its direction before being put in the held state 127.
                        Game.player.posX = posX;
                        Game.player.posY = posY;
                        this.nudgePlayerByDirection();
                        this.changeState2(12);
                        Game.player.setDirection(params[5]);
                        Game.player.setState(127);
                    }
                    else {
                        this.changeState2(6);
                    }
                    Game.player.stopMoving();
                    break;
                }
                break;
            }
            case 0xf: {
                if (sprite.isFinished()) {
                    this.moveTowardUnit(target);
                    this.changeState2(1);
                    break;
                }
                break;
            }
            case 0x10: {
                // A pending transfer in params[11] is tried every frame until transferTo succeeds,
                // then cleared.
                if (params[11] >= 0) {
                    if (this.transferTo(params[11], true)) {
                        params[11] = -1;
                    }
                }
                if (sprite.isFinished()) {
                    // When the death animation ends the defeat is reported, and leader may spawn a
                    // replacement for units whose groupId is 10000 or more.
                    Game.onUnitDefeated(this);
                    if (leader != null && groupId >= 10000) {
                        leader.trySpawnEnemy(this);
                    }
                    --cooldown2;
                    this.changeState2(17);
                    break;
                }
                break;
            }
            case 0x11: {
                // Removed from the game once params[13] counts down to zero.
                --params[13];
                if (params[13] <= 0) {
                    removeSpawned(this);
                    this.destroy();
                    break;
                }
                break;
            }
            case 0x12: {
                if (sprite.isFinished()) {
                    // Before the jump the unit copies the target's cooldown2 and the target's flag
                    // 512.
                    cooldown2 = target.cooldown2;
                    if (target.hasFlag(512)) {
                        this.addFlags(512);
                    }
                    else {
                        this.clearFlags(512);
                    }
                    this.aimPrimary(targetPoint.x, targetPoint.y);
                    this.changeState2(19);
                    break;
                }
                break;
            }
            case 0x13: {
                if (params[27] <= params[28]) {
                    // Jump along a curve through three control points (params[21] to params[26]),
                    // with progress params[27] / params[28] scaled by trigScale; when params[28]
                    // is 20 this takes 21 frames, since frames 0 to 20 are included. The point is
                    // read back from GLLib.lightX and lightY.
                    GLLib.interpolateCurve(Game.toScreenX(params[21]), Game.toScreenY(params[22]), Game.toScreenX(params[23]), Game.toScreenY(params[24]), Game.toScreenX(params[25]), Game.toScreenY(params[26]), GLLib.trigScale * params[27] / params[28]);
                    this.screenX = GLLib.lightX;
                    this.screenY = GLLib.lightY;
                    this.loadScreenPos();
                    ++params[27];
                    break;
                }
                this.changeState2(20);
                break;
            }
            case 0x14: {
                if (sprite.isFinished()) {
                    if (this.isReady2()) {
                        this.changeState2(1);
                        break;
                    }
                    break;
                }
                else {
                    this.updateRect(2);
                    // Landing hit: the target is damaged only if its bounds2 overlaps this unit's
                    // attack rectangle; the cooldowns are set whenever the target rectangle is
                    // non-empty.
                    if (!Game.isRectEmpty(allyIds) && target != null) {
                        if (!Game.isRectEmpty(target.bounds2)) {
                            if (Game.rectsOverlap(allyIds, target.bounds2)) {
                                this.issueOrder(target, this.countNearby(), 16, 0, 0, 8);
                            }
                            params[12] = 16;
                            params[17] = 192;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
            }
            case 0x15: {
                // Walk to the item; when there is an item its openIndex, shifted left by 8,
                // replaces the computed timer.
                int timer = this.computeTimer();
                if (activeEffect != null) {
                    this.aimPrimary(activeEffect.x, activeEffect.y);
                    params[4] = activeEffect.hScore;
                    timer = activeEffect.openIndex << 8;
                }
                int result = this.followPath(timer, GLLib.frameDelta);
                // A result of 1 from followPath ends the walk: the item's script track starts
                // once, the item id is cleared and a target is chosen again.
                if (result == 1) {
                    if (params[4] > 0) {
                        effect3 = new ScriptTrack();
                        effect3.startTrack(ScriptTrack.indexOfTrack(params[4]));
                        effect3.resume();
                        params[4] = -1;
                        this.updatePath();
                    }
                    params[33] = -1;
                    this.changeState2(1);
                    target = Game.findTarget(this);
                    break;
                }
                break;
            }
            case 0x16: {
                // Waits until params[34] has counted down, then starts the item walk.
                if (params[34] > 0) {
                    break;
                }
                if (activeEffect != null) {
                    activeEffect.computeCost();
                }
                this.changeState2(21);
                break;
            }
        }
        this.updateTargeting();
    }

    /**
     * Fills a params[4] by params[5] area at offset (params[2], params[3]) from the screen
     * position with copies of the current sequence's cell, clipped to the screen. params[6]
     * selects the mode: 1 is a fixed grid, 0 a grid scrolling at half the camera speed, 2 a single
     * sprite with clamped parallax, and 3 the unit's normal render.
     */
    private void drawTiledSprite() {

        if (sprite == null) {
            return;
        }
        final SpriteSheetRenderer spriteSet = sprite.getSpriteSet();
        final int seq = sprite.getSequence();
        final int width = spriteSet.getBoundsWidth(spriteSet.getCellPropertyInt(seq, 0));
        final int boundsHeight = spriteSet.getBoundsHeight(spriteSet.getCellPropertyInt(seq, 0));
        // One extra column and row cover the remainder; an area 100 wide with 32-pixel tiles gives
        // 4 columns, or 128 pixels.
        final int columns = params[4] / width + 1;
        final int rows = params[5] / boundsHeight + 1;
        final int screenPosX = screenX + params[2];
        final int screenPosY = screenY + params[3];
        int clipX = screenPosX;
        int clipY = screenPosY;
        int clipWidth = params[4];
        int clipHeight = params[5];
        // keep the clip rectangle on the 800x480 screen
        if (clipX < 0) {
            // A negative edge shrinks the size by the overhang; x = -20 with width 100 becomes x =
            // 0 with width 80.
            clipWidth += clipX;
            clipX = 0;
        }
        if (clipX + clipWidth > 800) {
            clipWidth = 800 - clipX;
        }
        if (clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
        }
        if (clipY + clipHeight > 480) {
            clipHeight = 480 - clipY;
        }
        GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
        switch (params[6]) {
            case 1: {
                for (int col = 0; col < columns; ++col) {
                    for (int row = 0; row < rows; ++row) {
                        sprite.setFrame(snowFrameIndex);
                        sprite.setPosition(col * width + screenPosX, row * boundsHeight + screenPosY - altitudePx);
                        sprite.draw();
                    }
                }
                break;
            }

            case 0: {
                // scroll the tiles with half the camera movement
                if (Game.cameraX != Game.cameraPrevX || Game.cameraY != Game.cameraPrevY) {
                    params[7] += (Game.cameraPrevX - Game.cameraX) / 2;
                    // Java's % keeps the sign, so the offset stays strictly within one tile in
                    // either direction; the loops then start at -1 and run to columns inclusive,
                    // so the shifted grid leaves no gaps.
                    params[7] %= width;
                    params[8] += (Game.cameraPrevY - Game.cameraY) / 2;
                    params[8] %= boundsHeight;
                }
                for (int originX = screenPosX + params[7], originY = screenPosY + params[8], col = -1; col <= columns; ++col) {
                    for (int row = -1; row <= rows; ++row) {
                        sprite.setFrame(snowFrameIndex);
                        sprite.setPosition(col * width + originX, row * boundsHeight + originY - altitudePx);
                        sprite.draw();
                    }
                }
                break;
            }

            case 0x2: {
                // The offset follows camera motion only while the area is visible or already
                // displaced, and it is clamped to half the area on each axis.
                if ((Game.isRectInView(bounds, Game.viewRect) || params[7] != 0 || params[8] != 0) && (Game.cameraX != Game.cameraPrevX || Game.cameraY != Game.cameraPrevY)) {
                    params[7] += Game.cameraPrevX - Game.cameraX;
                    params[8] += Game.cameraPrevY - Game.cameraY;
                    if (params[7] >= params[4] / 2) {
                        params[7] = params[4] / 2;
                    }
                    else if (params[7] <= -params[4] / 2) {
                        params[7] = -params[4] / 2;
                    }
                    if (params[8] >= params[5] / 2) {
                        params[8] = params[5] / 2;
                    }
                    else if (params[8] <= -params[5] / 2) {
                        params[8] = -params[5] / 2;
                    }
                }
                // The sprite is drawn at half the stored offset, so it moves at most a quarter of
                // the area.
                int x = screenX + params[7] / 2;
                int y = screenY + params[8] / 2;
                sprite.setFrame(snowFrameIndex);
                sprite.setPosition(x, y - altitudePx);
                sprite.draw();
                break;
            }
            case 3: {
                this.render();
                break;
            }
        }
        // The clip is reset to the full 800x480 screen so later drawing is not cut.
        GLLib.setClip(0, 0, 800, 480);
    }

    /**
     * Total weight of all 10 minion types, used to size the candidate pool.
     */
    private static int countAllItems() {
        int total = 0;
        for (int i = 0; i < 10; ++i) {
            total += getCost(i);
        }
        return total;
    }

    /**
     * Spawns a companion when none is alive: params[4] counts down, params[3] is its reload value,
     * params[2] is the spawn chance in percent and the low 10 bits of params[1] choose the allowed
     * types.
     */
    private void trySpawnMinion() {
        if (this.isFrozen() || this.updatePath()) {
            return;
        }
        if (companion == null && params[4] > 0) {
            --params[4];
        }
        if (companion != null && companion.hasFlag(65536)) {
            companion = null;
        }
        if (companion == null && params[4] <= 0) {
            if (Game.randomInt(0, 100) < params[2]) {
                Game.resetCandidates(countAllItems());
                for (int i = 0; i < 10; ++i) {
                    // Each allowed type that meets its requirement is added getCost(i) times, so
                    // the pick is weighted; types 0 and 3 with costs 2 and 1 give the pool [0, 0,
                    // 3], which picks type 0 two times in three.
                    if (hasBit(params[1], 1 << i) && meetsRequirement(i)) {
                        int actualCount = getCost(i);
                        for (int copy = 0; copy < actualCount; ++copy) {
                            Game.addCandidate(new Integer(i));
                        }
                    }
                }
                if (Game.candidateCount() > 0) {
                    final int cooldown = getCooldown((Integer) Game.pickCandidate());
                    companion = createUnitAt(posX, posY, cooldown);
                    // Flag 512 is passed on to the companion, whose cooldown2 is then set to 70.
                    if (companion != null && this.hasFlag(512)) {
                        companion.addFlags(512);
                        companion.cooldown2 = 70;
                    }
                }
            }
            // The countdown restarts after every attempt, whether or not the chance roll succeeded
            // or a companion was made.
            params[4] = params[3];
        }
    }
}
