/*
 * Runs the per-frame behaviour of game units and lets a unit take over camera limits. think()
 * steps a numbered state machine for mobile units (wander, chase, melee, ranged spawn, death and
 * corpse, node following, node search) and then picks which nearby unit the player may grab.
 * moveAlongPath() and drawBeam() handle a straight hazard that grows in 6-pixel steps until a
 * blocking object stops it and that damages any unit it overlaps; updateMovement() switches that
 * hazard between timed move and turn phases. Positions are fixed point with 8 fractional bits, so
 * ">> 8" gives pixels. The shared params array holds both settings and countdowns, and one slot
 * can mean different things in different methods. clampCamera() and updateScrollLimits() each let
 * only one unit at a time own a camera limit, through Game.boundsOwner and Game.scrollOwner.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {
    /**
     * Added to the unit level in state 0 before the result is clamped to 0..9. This happens only
     * for units whose groupId is below 10000.
     */
    static int baseSeed;
    /**
     * Shared by all units. A dying unit whose groupId is 10000 or more calls trySpawnEnemy on it.
     */
    static Unit leader;

    int state;
    int prevState;
    int kind;
    int posX, posY;
    int velX, velY;
    int screenX, screenY;
    int flags;
    int[] params;
    /**
     * Hit rectangle that moveAlongPath rebuilds each frame and tests against other units' bounds2
     * through Game.intersects.
     */
    int[] bounds2;
    int[] allyIds;

    int cooldown2;
    int groupId;

    PathNode targetPoint;
    Unit target;
    public PathNode activeEffect;

    TileMapRenderer sprite;
    TileMapRenderer secondaryAnimator;
    TileMapRenderer effect;
    ScriptTrack effect3;

    Unit leader2;
    Unit owner;
    /**
     * Read as a fixed-point rectangle with left, top, right and bottom in slots 0 to 3.
     * clampCamera turns it into camera limits for an 800x480 screen.
     */
    int[] bounds = new int[4];

    /**
     * Per-frame AI. It returns early when updatePath() reports true. Otherwise it counts down the
     * timers, may switch to node following, runs the state switch, updates the player's grab
     * candidate and finally calls updateTargeting().
     */
    private void think() {
        if (updatePath()) {
            return;
        }

        unsyncChild();
        target = Game.findTarget(this);
        attackNearby();

        // Each timer drops only while it is positive, so it stops at 0. A negative value, such as
        // the -1 the death states may put in params[15], is left unchanged.
        if (params[12] > 0) {
            params[12]--;
        }
        if (params[13] > 0) {
            params[13]--;
        }
        if (params[14] > 0) {
            params[14]--;
        }
        if (params[15] > 0) {
            params[15]--;
        }
        if (params[20] > 0) {
            params[20]--;
        }

        // saveTarget runs only after the params[14] countdown has reached zero or below.
        if (!(params[14] > 0)) {
            saveTarget();
        }

        // Units that are not structures, and are outside states 0, 11 and 23, look up the node
        // with id params[11]. A node of type 12 moves them into node following, state 23 or 11.
        if (!isStructureType() && state != 0 && state != 23 && state != 11) {
            PathNode node = findItemById(params[11]);
            if (node != null && node.type == 12) {
                activeEffect = node;
                if (activeEffect != null) {
                    activeEffect.computeCost();
                }
                if (isLowHealth()) {
                    setState(23);
                } else if (isDead()) {
                    setState(11);
                }
            }
        }

        // Most states come in pairs (1/16, 2/17, 3/18, 4/19, 9/22, 11/23, 12/24). Where
        // isLowHealth() holds the code picks the higher number of a pair; where isDead() holds it
        // picks the lower. Keep this pairing when adding transitions.
        switch (state) {
            case 0: {
                int roll = Game.getUnitLevel(this);
                if (groupId < 10000) {
                    // For example, a level of 8 with baseSeed 3 gives 11, which is clamped to 9.
                    // Units with a groupId of 10000 or more keep their raw level.
                    roll = Game.clamp(roll + baseSeed, 0, 9);
                    if (!Game.isStatLocked()) {
                        int cover = getCoverValue(this, roll, 0);
                        // params[1] and params[2] both get the same cover value unless
                        // Game.isStatLocked() is true, in which case both keep their earlier
                        // values.
                        params[1] = cover;
                        params[2] = cover;
                    }
                }
                params[3] = roll;
                if (isLowHealth()) {
                    setState(16);
                } else if (isDead() || isHalfHealth()) {
                    setState(1);
                }
                // A positive params[10] starts a ScriptTrack once. Setting it to -1 stops the
                // track from starting again, and updatePath() is called at once so the track can
                // act this frame.
                if (params[10] > 0) {
                    effect3 = new ScriptTrack();
                    effect3.startTrack(ScriptTrack.indexOfTrack(params[10]));
                    effect3.resume();
                    params[10] = -1;
                    updatePath();
                }
                break;
            }
            case 1:
            case 16:
                if (isHalfHealth() && target != null) {
                    highlightUnit(target);
                }
                if (isInView()) {
                    if (isLowHealth()) {
                        setState(22);
                        break;
                    }
                    if (isDead()) {
                        setState(9);
                        break;
                    }
                    // The unit moves to ranged state 5 only when the cooldown is ready, the target
                    // is within getSelectionSize(), and hasClearPath returns false.
                    if (isHalfHealth() && isCooldownReady2() && Game.distance(target, this) <= getSelectionSize()) {
                        if (!hasClearPath(this, target, 0)) {
                            setState(5);
                            break;
                        }
                    }
                    break;
                }
                // Out of view, the unit switches to the wander pair on a roll below 5 from
                // Game.random(0, 100).
                if (Game.random(0, 100) < 5) {
                    if (isLowHealth()) {
                        setState(17);
                        break;
                    }
                    if (isDead()) {
                        setState(2);
                        break;
                    }
                }
                break;
            case 2:
            case 17:
                if (isInView()) {
                    if (isLowHealth()) {
                        setState(22);
                        break;
                    }
                    if (isDead()) {
                        setState(9);
                        break;
                    }
                    break;
                }
                {
                    boolean hasVel;
                    // A new direction is picked when either velocity component is zero. Each axis
                    // becomes +768 or -768 (3 pixels in fixed point), so wandering is always
                    // diagonal.
                    if (velX == 0 || velY == 0) {
                        hasVel = Game.randomBoolean();
                        velX = (hasVel ? 1 : -1) * 768;
                        hasVel = Game.randomBoolean();
                        velY = (hasVel ? 1 : -1) * 768;
                    }
                    aimAt(posX + velX, posY + velY);
                    // When moveByKeys() returns true both components are zeroed, so a fresh
                    // direction is rolled on the next frame.
                    if (moveByKeys()) {
                        velY = 0;
                        velX = 0;
                    }
                    // A roll below 2 sends the unit back to the idle pair.
                    if (Game.random(0, 100) < 2) {
                        if (isLowHealth()) {
                            setState(16);
                            break;
                        }
                        if (isDead()) {
                            setState(1);
                            break;
                        }
                    }
                    break;
                }
            case 3:
            case 18:
                updateRect(2);
                // A hit lands only when allyIds is not empty by Game.isEmptyRect, the target is
                // within distance 72, and isHostile is true.
                if (!Game.isEmptyRect(allyIds)) {
                    if (Game.distance(this, target) <= 72 && isHostile(this, target, true)) {
                        if (target.kind == 39) {
                            Game.playSound(23);
                        }
                        int delay = params[16];
                        // params[15] gets the recovery delay from params[16]. States 4 and 19 then
                        // wait for it to count down.
                        params[15] = delay;
                        int facing = getCoverValue(this, params[3], 1);
                        issueOrder(target, facing, 8, 0, 0, 8);
                        // The amount comes from Game.player whatever the target is, but it is
                        // passed to tickTimer only when the target is the player.
                        int amount = Game.player.computeDamageTaken(facing);
                        if (target == Game.player && amount > 0) {
                            tickTimer(amount, -1, true);
                            // Breaking here skips the check for the end of the animation on this
                            // frame.
                            if (params[1] <= 0) {
                                break;
                            }
                        }
                    }
                }

                if (sprite.isFinished()) {
                    if (isLowHealth()) {
                        setState(19);
                        break;
                    } else {
                        if (isDead()) {
                            setState(4);
                            break;
                        }
                        break;
                    }
                }
                break;
            case 4:
            case 19:
                // Recovery ends once params[15] is zero or below. With params[16] = 20 that takes
                // about 20 frames after the hit. If no hit landed, the countdown may already be
                // zero, so the unit leaves this state at once.
                boolean flag = false;
                if (!(params[15] > 0)) {
                    flag = true;
                }
                if (flag) {
                    if (isLowHealth()) {
                        setState(16);
                        break;
                    } else {
                        if (isDead()) {
                            setState(1);
                            break;
                        }
                        break;
                    }
                }
                break;
            case 5: {
                int row;
                row = getRow();
                // The projectile unit (kind 7) is spawned only when getRow() returns 4. It gets
                // the 0x200 bit added to this unit's flags, and this unit becomes its owner.
                if (row == 4) {
                    Unit spawned = Game.spawnUnit(7, getRange(), allyIds[0], allyIds[1], getDisplayHeading(), posX, posY, false, 0, flags | 0x200, target);
                    if (spawned != null) {
                        spawned.owner = this;
                        spawned.target = target;
                    }
                    // params[20] becomes five times params[16]; for example 20 gives 100 frames.
                    // The per-frame countdown then brings it down.
                    params[20] = params[16] * 5;
                    if (isHalfHealth()) {
                        setState(1);
                    } else {
                        setState(9);
                    }
                }
                // The state is also left when the animation ends without ever reaching row 4, in
                // which case nothing is spawned.
                if (sprite.isFinished()) {
                    if (isHalfHealth()) {
                        setState(1);
                    } else {
                        setState(9);
                    }
                }
                break;
            }

            case 6:
                highlightUnit(target);
                if (sprite.isFinished()) {
                    setState(1);
                }
                break;
            // States 7, 13, 15, 20 and 26 share one handler. Each ends in its own follow-up state
            // once the animation finishes.
            case 7:
            case 13:
            case 15:
            case 20:
            case 26: {
                // While params[9] is non-negative, each frame rolls against params[19] as a
                // percent chance. In level types 6 or 3 during special mode it sets params[15] to
                // -1 instead; otherwise a successful transferTo clears params[9] so the transfer
                // happens only once.
                if (params[9] >= 0) {
                    int killChance = params[19];
                    if (Game.random(0, 100) < killChance) {
                        if ((Game.getLevelType(Game.levelIndex) == 6
                                || Game.getLevelType(Game.levelIndex) == 3)
                                && Game.isSpecialMode()) {
                            params[15] = -1;
                        } else if (transferTo(params[9], true)) {
                            params[9] = -1;
                        }
                    }
                }

                if (sprite.isFinished()) {
                    // The follow-up states are: 7 and 15 go to 8, 13 to 14, 20 to 21, and 26 to
                    // 27.
                    int nextState = 1;
                    switch (state) {
                        case 7:
                        case 15:
                            nextState = 8;
                            break;
                        case 13:
                            nextState = 14;
                            break;
                        case 20:
                            nextState = 21;
                            break;
                        case 26:
                            nextState = 27;
                            break;
                    }

                    if ((isDead() || isHalfHealth()) && state != 15) {
                        // Spawn on the four edges of the tile the unit stands on
                        int cellX = (posX >> 8) / 36;
                        int cellY = (posY >> 8) / 36;
                        int cx = GLLib.toFixed((cellX * 36) + 18);
                        int cy = GLLib.toFixed((cellY * 36) + 18);
                        for (int side = 0; side < 4; side++) {
                            int px = cx;
                            int py = cy;
                            switch (side) {
                                case 0:
                                    py = cy - GLLib.toFixed(17);
                                    break;
                                case 1:
                                    px = cx + GLLib.toFixed(17);
                                    break;
                                case 2:
                                    py = cy + GLLib.toFixed(17);
                                    break;
                                case 3:
                                    px = cx - GLLib.toFixed(17);
                                    break;
                            }
                            int tile = Game.getTileType(px >> 8, py >> 8);
                            // No spawn is made on tile types 0 and 2.
                            if (tile != 2 && tile != 0) {
                                Unit spawn = createProjectile(px, py, 1);
                                // The 512 flag passes on to each spawn, along with a cooldown2 of
                                // 70.
                                if (hasFlag(512)) {
                                    spawn.addFlags(512);
                                    spawn.cooldown2 = 70;
                                }
                            }
                        }
                    }

                    // The state is set before Game.onUnitDied runs. The leader is told only for
                    // units with a groupId of 10000 or more.
                    setState(nextState);
                    Game.onUnitDied(this);
                    if (leader != null && groupId >= 10000) {
                        leader.trySpawnEnemy(this);
                    }

                    cooldown2--;
                }
                break;
            }
            case 8:
            case 14:
            case 21:
            case 27:
                // This is a pre-decrement. params[18] = 1 removes the unit on the first frame, and
                // a value of 0 or below also removes it at once.
                if (--params[18] <= 0) {
                    removeSpawned(this);
                    destroy();
                }
                break;
            case 9:
            case 22: {
                {
                    // Near a pickup, losing sight of the target or no longer being hostile sends
                    // the unit to search state 12 or 24.
                    if (isNearPickup() && (!hasLineOfSight(posX, posY, target.posX, target.posY) || !isHostile(this, target, true))) {
                        if (isDead()) {
                            setState(12);
                            break;
                        }
                        if (isLowHealth()) {
                            setState(24);
                            break;
                        }
                        break;
                    }
                }

                highlightUnit(target);
                moveWithCollision(target.posX, target.posY, 768, 768);
                // Outside melee range 72, or when not hostile, the unit may still choose ranged
                // state 5, but only when not low on health. Inside range it starts melee, state 18
                // or 3.
                if (!(Game.distance(target, this) <= 72) || !isHostile(this, target, true)) {
                    if (!isLowHealth() && isCooldownReady2() && Game.distance(target, this) <= getSelectionSize()) {
                        if (!hasClearPath(this, target, 0)) {
                            setState(5);
                            break;
                        }
                    }
                    break;
                }
                if (isLowHealth()) {
                    setState(18);
                    break;
                }
                if (isDead()) {
                    setState(3);
                    break;
                }
                break;
            }
            case 10:
                // The unit holds here until flag bit 1 << 29 clears, then returns to prevState.
                if (!hasFlag(536870912)) {
                    setState(prevState);
                }

                break;
            case 11:
            case 23:
                if (activeEffect != null) {
                    aimAt(activeEffect.x, activeEffect.y);
                }

                // When followPath returns 1 the unit rejoins the idle pair. params[11] is set to
                // -1 so the pre-switch check no longer looks up the node it just reached.
                if (followPath(768, GLLib.frameDelta) == 1) {
                    if (isLowHealth()) {
                        setState(16);
                    } else if (isDead()) {
                        setState(1);
                    }
                    params[11] = -1;
                }

                break;
            case 12:
            case 24: {
                // Once the target can be targeted and seen again, the node is dropped and the
                // chase pair resumes.
                if (canTarget(this, target) && hasLineOfSight(posX, posY, target.posX, target.posY)) {
                    targetPoint = null;
                    if (isDead()) {
                        setState(9);
                        break;
                    }
                    if (isLowHealth()) {
                        setState(22);
                        break;
                    }
                    break;
                }
                if (targetPoint != null) {
                    // closedIndex picks which link to follow: 2 follows parentX and 1 follows
                    // parentY. The old value is copied onto each new node so the walk stays on the
                    // same chain.
                    int savedIndex = targetPoint.closedIndex;
                    advance: {
                        // The unit advances once it is within 768 (3 pixels) of the current node.
                        if (Game.length(posX - targetPoint.x, posY - targetPoint.y) <= 768) {
                            chainEnded: {
                                if (targetPoint.closedIndex == 2) {
                                    targetPoint = findItemById(targetPoint.parentX);
                                    PathNode next = targetPoint;
                                    // Unless the next node has type 6 or flag 32768 is set, the
                                    // unit walks ahead along the chain. Any node it can see
                                    // becomes the goal, and the walk stops at the first node the
                                    // target can see. If the chain ends first, targetPoint is
                                    // cleared.
                                    if (next != null && next.type != 6 && !hasFlag(32768)) {
                                        // Skip ahead while the target cannot see the next node
                                        while (next != null) {
                                            next = findItemById(next.parentX);
                                            if (next == null) {
                                                break chainEnded;
                                            }
                                            if (target.hasLineOfSight(target.posX, target.posY, next.x, next.y)) {
                                                break;
                                            }
                                            if (hasLineOfSight(posX, posY, next.x, next.y)) {
                                                targetPoint = next;
                                            }
                                        }
                                    }
                                    break advance;
                                }
                                if (targetPoint.closedIndex == 1) {
                                    targetPoint = findItemById(targetPoint.parentY);
                                    PathNode next = targetPoint;
                                    if (next != null && next.type != 6 && !hasFlag(32768)) {
                                        while (next != null) {
                                            next = findItemById(next.parentY);
                                            if (next == null) {
                                                break chainEnded;
                                            }
                                            if (target.hasLineOfSight(target.posX, target.posY, next.x, next.y)) {
                                                break;
                                            }
                                            if (hasLineOfSight(posX, posY, next.x, next.y)) {
                                                targetPoint = next;
                                            }
                                        }
                                    }
                                    break advance;
                                }
                            }
                            // This is reached when the chain ends during the skip-ahead, or when
                            // closedIndex is neither 1 nor 2.
                            targetPoint = null;
                        }
                    }

                    // A null node from findItemById also ends up here without movement. On the
                    // next frame chooseTarget is called.
                    if (targetPoint != null) {
                        targetPoint.closedIndex = savedIndex;
                        aimAt(targetPoint.x, targetPoint.y);
                        moveWithCollision(targetPoint.x, targetPoint.y, 768, 768);
                    }
                } else {
                    chooseTarget();
                }

                break;
            }
            case 25:
                applyVelocity();
                // Once leader2 is closer than 10, the unit sets cooldown2 to 9 and calls
                // tickTimer(9999, 17, false).
                if (leader2 != null && Game.distance(this, leader2) < 10) {
                    cooldown2 = 9;
                    tickTimer(9999, 17, false);
                }
                break;
        }

        // A unit becomes the player's grab candidate when it is not depleted, can target the
        // player, is low on health, is within angle and within distance 54, and the player is not
        // busy.
        if (!isDepleted(this)
                && (canTarget(this, Game.player)
                && isLowHealth()
                && !Game.player.isBusy() && Game.player.isWithinAngle(this) && Game.distance(this, Game.player) <= 54)) {
            // Only the closest candidate is kept. With no other candidate the comparison is
            // against Integer.MAX_VALUE, so any qualifying unit takes the slot.
            if (Game.distance(this, Game.player) < (Game.player.grabEntity != null && Game.player.grabEntity != this ? Game.distance(Game.player.grabEntity, Game.player) : Integer.MAX_VALUE)) {
                Game.player.grabEntity = this;
            }
        } else if (Game.player.grabEntity == this) {
            Game.player.grabEntity = null;
        }

        // checkSpecialAction(116) runs while this unit is the grab candidate, except when the
        // player's state is 49.
        if (Game.player.grabEntity == this && Game.player.state != 49) {
            checkSpecialAction(116);
        }

        updateTargeting();
    }

    /**
     * Draws the hazard with a length of params[12], which moveAlongPath computed. When params[0]
     * is 3 it is horizontal, and flag 1 makes it point left. isRoleNone() makes it vertical and
     * pointing down; otherwise the length is zero. Note that dy holds the horizontal offset and dx
     * the vertical one.
     */
    private void drawBeam() {
        int offset = params[12];
        int dx;
        int dy;
        if (isFacingLeft()) {
            if (!hasFlag(1)) {
                dx = 0;
                dy = offset;
            } else {
                dx = 0;
                dy = -offset;
            }
        } else if (isRoleNone()) {
            dx = offset;
            dy = 0;
        } else {
            dx = 0;
            dy = 0;
        }

        if (isRoleNone()) {
            // Vertical beams are clipped to a full-width strip from screenY with a height of the
            // length plus one.
            GLLib.setClip(0, screenY, 800, dx + 1);
        }

        Game.drawLine(screenX, screenY, screenX + dy, screenY + dx, 1, Game.graphics);
        // A length below params[9] means an object cut the beam short, so an impact effect is
        // drawn at its tip.
        if (offset < params[9]) {
            setLayer(1);
            if (isRoleNone()) {
                effect.startSequence(5);
            } else {
                effect.startSequence(3);
                if (hasFlag(1)) {
                    setMirrored(effect, true);
                }
            }

            if (effect != null && !effect.isFinished()) {
                drawEffect(effect, screenX + dy, screenY + dx, sprite.drawFlags);
            }
        }

        // Segment sprites are drawn every 6 pixels from a lazily created animator using
        // Game.sprites[52]. The horizontal loop stops before the length and the vertical loop
        // includes it; for a length of 12 that is 0 and 6 against 0, 6 and 12.
        if (isFacingLeft()) {
            if (secondaryAnimator == null) {
                secondaryAnimator = new TileMapRenderer(Game.sprites[52], screenX, screenY);
                secondaryAnimator.startSequence(2);
            }
            for (int step = 0; step < offset; step += 6) {
                if (!hasFlag(1)) {
                    secondaryAnimator.setPosition(screenX + step, screenY);
                } else {
                    secondaryAnimator.setPosition(screenX - step, screenY);
                }
                secondaryAnimator.draw();
            }
        } else if (isRoleNone()) {
            if (secondaryAnimator == null) {
                secondaryAnimator = new TileMapRenderer(Game.sprites[52], screenX, screenY);
                secondaryAnimator.startSequence(1);
            }
            for (int step = 0; step <= offset; step += 6) {
                secondaryAnimator.setPosition(screenX, screenY + step);
                secondaryAnimator.draw();
            }
        }

        // The clip is put back to the full 800x480 screen for later drawing.
        GLLib.setClip(0, 0, 800, 480);
    }

    private boolean isModeZero() {
        return params[4] == 0;
    }

    private boolean isModeOne() {
        return params[4] == 1;
    }

    /**
     * params[0] equal to 3 selects the horizontal layout in drawBeam and moveAlongPath.
     */
    private boolean isFacingLeft() {
        return params[0] == 3;
    }

    /**
     * params[6] counts down the move phase and params[8] the turn phase. Both are decremented in
     * updateMovement.
     */
    private boolean isMoving() {
        return params[6] > 0;
    }

    private boolean isTurning() {
        return params[8] > 0;
    }

    /**
     * Measures the beam, rebuilds its hit rectangle and damages whatever it overlaps. Nothing
     * happens in mode 1 during a move phase, or while params[11] is negative.
     */
    private void moveAlongPath() {
        if (isModeOne() && isMoving() || params[11] < 0) {
            return;
        }

        int offsetY = 0;
        // params[12] grows by 6 for each step before an obstruction, so it can overshoot the
        // limit. A limit of 20 runs steps 0, 6, 12 and 18 and ends at 24, which is not below
        // params[9], so drawBeam shows no impact.
        int limit = params[9];
        params[12] = 0;
        int offsetX = 0;
        // Extend the path in 6px steps until a blocking terrain object is hit
        for (int step = 0; step < limit; step += 6) {
            int sx = posX + (offsetX << 8);
            int sy = posY + (offsetY << 8);
            boolean isObstructed = false;
            // Objects of kind 100 whose params[0] is 35 block the beam. Each step tests the
            // current tip before moving it forward.
            for (int k = 0; k < Game.objectCount; k++) {
                Unit other = Game.objects[k];
                if (other != null && other.kind == 100 && other.params[0] == 35) {
                    other.updateRect(3);
                    if (Game.containsPoint(sx, sy, other.bounds)) {
                        isObstructed = true;
                    }
                }
            }

            if (isObstructed) {
                break;
            }

            // In the layout that is neither horizontal nor vertical the tip never moves, but
            // params[12] still grows.
            if (isFacingLeft()) {
                if (!hasFlag(1)) {
                    offsetX += 6;
                } else {
                    offsetX -= 6;
                }
            } else if (isRoleNone()) {
                offsetY += 6;
            }

            params[12] += 6;
        }

        int x0 = posX;
        int y0 = posY;
        int x1 = (offsetX << 8) + posX;
        int y1 = (offsetY << 8) + posY;
        bounds2 = Game.allocRect(bounds2);

        // The rectangle is padded by 3 pixels across the beam. For a horizontal beam its ends are
        // ordered so the left edge is never greater than the right.
        int margin = GLLib.toFixed(3);
        if (isRoleNone()) {
            bounds2[0] = x0 - margin;
            bounds2[1] = y0;
            bounds2[2] = x1 + margin;
            bounds2[3] = y1;
        } else {
            if (hasFlag(1)) {
                bounds2[0] = x1;
                bounds2[2] = x0;
            } else {
                bounds2[0] = x0;
                bounds2[2] = x1;
            }
            bounds2[1] = y0 - margin;
            bounds2[3] = y1 + margin;
        }

        if (canTarget(this, Game.player)) {
            // A player in state 5 is spared only when params[10] is non-zero.
            if (Game.intersects(bounds2, Game.player.bounds2) && (params[10] == 0 || Game.player.state != 5)) {
                Game.player.takeDamage(this, getCollectRate(Game.player), 4);
            }

            updateRect(3);

            // When params[10] is non-zero and the vertical beam overlaps the player, a child (33
            // or 197) is spawned. Which one depends on the player's facing and side of the unit.
            if (params[10] != 0 && Game.intersects(bounds, Game.player.bounds2) && isRoleNone()) {
                if (Game.player.getFacing() == 2 && Game.player.posX < posX) {
                    if (spawnChild2(33, Game.player.posX, Game.player.posY)) {
                        syncChild();
                    }
                } else if (Game.player.getFacing() == 6 && Game.player.posX > posX) {
                    if (spawnChild2(197, Game.player.posX, Game.player.posY)) {
                        syncChild();
                    }
                }
            }
        }

        for (int i = 0; i < Game.unitCount; i++) {
            Unit other = Game.units[i];
            // Hit units get a push vector that points from this unit to them.
            if (isDamageableKind(other.kind) && !isDepleted(other) && canTarget(this, other)) {
                other.updateRect(1);
                if (Game.intersects(bounds2, other.bounds2)) {
                    interactTimed(other, getCollectRate(other), 4, other.posX - posX, other.posY - posY, -1, false);
                }
            }
        }
    }

    /**
     * Picks the animation from the phase timers and steps the phase counter params[11]. Horizontal
     * layouts use animations 3 to 5 and the others use 0 to 2. Nothing happens while the unit is
     * frozen.
     */
    private void updateMovement() {
        if (isFrozen()) {
            return;
        }

        unsyncChild();
        if (params[6] > 0) {
            params[6]--;
        }
        if (params[8] > 0) {
            params[8]--;
        }

        if (params[11] < 0) {
            if (isFacingLeft()) {
                setAnimation(4, -1);
            } else {
                setAnimation(1, -1);
            }
        } else if (!isModeZero()) {
            // The last 15 frames of a move phase show the winding-down animation. Sound 16 plays
            // on its final frame if the unit is visible.
            if (isMoving() && params[6] < 16) {
                if (params[6] == 1 && isVisible(3)) {
                    Game.playSound(16);
                }
                if (isFacingLeft()) {
                    setAnimation(5, -1);
                } else {
                    setAnimation(2, -1);
                }
            } else if (isMoving()) {
                if (isFacingLeft()) {
                    setAnimation(4, -1);
                } else {
                    setAnimation(1, -1);
                }
            } else if (isTurning()) {
                if (isFacingLeft()) {
                    setAnimation(3, -1);
                } else {
                    setAnimation(0, -1);
                }
            }
        }

        switch (state) {
            case 0:
                // A node with id params[2] makes path state 2 (moving along nodes); without one,
                // path state 1 keeps the unit in place.
                activeEffect = findItemById(params[2]);
                if (activeEffect != null) {
                    if (params[11] >= 0) {
                        params[8] = params[7];
                        params[11]++;
                    }
                    activeEffect.computeCost();
                    setPathState(2);
                } else {
                    setPathState(1);
                }
                break;
            case 1:
                moveAlongPath();
                if (params[11] >= 0) {
                    // An even params[11] waits for the move timer and then starts a turn timer
                    // from params[7]; an odd one waits for the turn timer and then starts a move
                    // timer from params[5]. For example, params[5] = 30 and params[7] = 10 give 30
                    // frames of movement and 10 of turning, over and over.
                    if (params[11] % 2 == 0) {
                        if (!isMoving()) {
                            params[8] = params[7];
                            params[11]++;
                        }
                    } else if (!isTurning()) {
                        params[6] = params[5];
                        params[11]++;
                    }
                }
                break;
            case 2:
                moveAlongPath();
                // Path state 2 also follows nodes at speed params[1].
                followPath(params[1], GLLib.frameDelta);
                if (params[11] >= 0) {
                    if (params[11] % 2 == 0) {
                        if (!isMoving()) {
                            params[8] = params[7];
                            params[11]++;
                        }
                    } else if (!isTurning()) {
                        params[6] = params[5];
                        params[11]++;
                    }
                }
                break;
        }
    }

    /**
     * Lets this unit supply Game.cameraLimits while the watched point is inside bounds. The
     * watched point is the player, or the player's companion when the player is in state 67.
     */
    private void clampCamera() {
        boolean viewMatches = Game.containsPoint(Game.player.posX, Game.player.posY, bounds);
        if (Game.player.state == 67) {
            viewMatches = Game.containsPoint(Game.player.companion.posX, Game.player.companion.posY, bounds);
        }

        if (Game.gameMode == 6) {
            viewMatches = Game.containsPoint(0, 0, bounds);
            if (viewMatches) {
                // Here + binds tighter than <<, so the camera centre is shifted whole into fixed
                // point.
                viewMatches = Game.containsPoint(Game.cameraX + 400 << 8, Game.cameraY + 240 << 8, bounds);
            }
        }

        // The unit releases and clears the limits when it no longer matches, but only if it is the
        // current owner. A unit never takes ownership from another owner.
        if (!viewMatches || !(Game.boundsOwner == null || Game.boundsOwner == this)) {
            if (Game.boundsOwner == this) {
                Game.boundsOwner = null;
                Game.clearLimits(Game.cameraLimits);
            }
            return;
        }

        // The bottom edge can only move up, towards 120 pixels below where the player is heading.
        // The change is written into bounds itself.
        if (Game.isVerticalFollow()) {
            int limitY = Game.player.posY + Game.player.velY + GLLib.toFixed(120);
            if (limitY <= bounds[3]) {
                bounds[3] = limitY;
            }
        }

        Game.boundsOwner = this;
        // Bits 1, 2, 4 and 8 of params[1] turn on the left, top, right and bottom limits; a limit
        // left off is 0. Right and bottom become camera origins by subtracting the screen size.
        // For example, a right edge of 2000 << 8 gives 1200.
        if ((params[1] & 1) != 0) {
            Game.cameraLimits[0] = bounds[0] >> 8;
        } else {
            Game.cameraLimits[0] = 0;
        }
        if ((params[1] & 2) != 0) {
            Game.cameraLimits[1] = bounds[1] >> 8;
        } else {
            Game.cameraLimits[1] = 0;
        }
        if ((params[1] & 4) != 0) {
            Game.cameraLimits[2] = (bounds[2] >> 8) - 800;
        } else {
            Game.cameraLimits[2] = 0;
        }
        if ((params[1] & 8) != 0) {
            Game.cameraLimits[3] = (bounds[3] >> 8) - 480;
        } else {
            Game.cameraLimits[3] = 0;
        }
    }

    /**
     * Lets one active unit at a time set a single camera bound while its bounds overlap the view.
     * Here params[0] chooses the edge: 0 is left, 1 right, 2 top and 3 bottom. Each edge applies
     * only while the player is on the matching side.
     */
    private void updateScrollLimits() {
        if (!isActive()) {
            return;
        }

        if (Game.intersects(bounds, Game.viewRect) && (Game.scrollOwner == null || Game.scrollOwner == this)) {
            Game.scrollOwner = this;
            Camera.resetCameraBounds();

            if (params[0] == 0 && Game.player.posX >= posX) {
                Camera.cameraBounds[0] = posX >> 8;
                Camera.cameraBounds[0] = Game.clampRange(Camera.cameraBounds[0], Game.viewMetrics[7], Game.viewMetrics[2]);
            } else if (params[0] == 1 && Game.player.posX <= posX) {
                Camera.cameraBounds[2] = posX >> 8;
                Camera.cameraBounds[2] = Game.clampRange(Camera.cameraBounds[2], Game.viewMetrics[7], Game.viewMetrics[2]);
            } else if (params[0] == 2 && Game.player.posY >= posY) {
                Camera.cameraBounds[1] = posY >> 8;
                Camera.cameraBounds[1] = Game.clampRange(Camera.cameraBounds[1], Game.viewMetrics[9], Game.viewMetrics[3]);
            } else if (params[0] == 3 && Game.player.posY <= posY) {
                Camera.cameraBounds[3] = posY >> 8;
                Camera.cameraBounds[3] = Game.clampRange(Camera.cameraBounds[3], Game.viewMetrics[9], Game.viewMetrics[3]);
            }
        } else if (Game.scrollOwner == this) {
            Camera.reset();
        }
    }
}
