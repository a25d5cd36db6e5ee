package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Unit {
    static int  spawnOffset;
    static Unit currentOwner;

    int[]   attrs, hitBox, targetPos;
    int     state, prevState, kind, posX, posY;
    int     velX, velY, screenX, screenY, flags;
    int     cooldown3, age;
    Unit    target, creator, target2;
    int[]   bounds = new int[4];
    public MapCell lastPosition;
    MapCell pathNode;
    TileMapManager sprite, altSprite, bodyAnim;
    ScriptTrack effect;

    private void updateBehavior() {
        if (!updateDialog()) {
            releaseLinked();
            target2 = GameEngine.findNearestEnemy(this);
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
                MapCell level = findSpriteByType(attrs[11]);
                if (level != null && level.type == 12) {
                    lastPosition = level;
                    if (lastPosition != null) {
                        lastPosition.activate();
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
                    if (isVisible()) {
                        if (isInStage1()) {
                            applyAction(22);
                        } else if (isInStage0()) {
                            applyAction(9);
                        } else if (isInStage2()) {
                            if (isCooldownReady2()
                                    && GameEngine.distanceBetween(target2, this) <= getSelectionRadius()
                                    && !hasLineOfSight(this, target2, 0)) {
                                applyAction(5);
                            }
                        }
                    } else {
                        // There is a 5% chance per update of starting to wander.
                        boolean readyToCast = (GameEngine.random(0, 100) < 5);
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
                    if (isVisible()) {
                        if (isInStage1()) {
                            applyAction(22);
                        } else if (isInStage0()) {
                            applyAction(9);
                        }
                    } else {
                        // When a velocity component is zero, a new random diagonal of 768 on each
                        // axis (3 pixels) is chosen.
                        if (velX == 0 || velY == 0) {
                            velX = (((GameEngine.randomBoolean()) ? 1 : -1) * 768);
                            velY = (((GameEngine.randomBoolean()) ? 1 : -1) * 768);
                        }

                        setAimAngle(posX + velX, posY + velY);
                        // Zeroing the velocity makes the next update choose a new direction.
                        if (isBlocked()) {
                            velX = 0;
                            velY = 0;
                        }

                        // There is a 2% chance per update of going back to idle.
                        boolean readyToCast = (GameEngine.random(0, 100) < 2);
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
                    updateBounds(2);
                    if (!GameEngine.isEmptyRect(targetPos)) {
                        boolean bBelow = true;
                        if (GameEngine.distanceBetween(this, target2) <= 56 && isHostile(this, target2, bBelow)) {
                            if (target2.kind == 39) {
                                GameEngine.playSound(23);
                            }
                            // attrs[16] is the wait after a hit. States 4/19 wait for attrs[15] to
                            // reach zero.
                            attrs[15] = attrs[16];
                            int value = getAttackValue(this, attrs[3], 1);
                            interact(target2, value, 8, 0, 0, 8);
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
                    if (getPosY() == 4) {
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
                        if (GameEngine.random(0, 100) < attrs[19]) {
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
                            int x               = GLLib.toFixed(xd * 28 + 14);
                            int y               = GLLib.toFixed(yd * 28 + 14);

                            // try to place a trap on each of the four neighbouring tiles
                            for (int i = 0; i < 4; i++) {
                                int trapY;
                                int trapX;
                                switch (i) {
                                    case 0:
                                        // The points sit 13 pixels from the centre, inside the
                                        // current tile and one pixel from its edge. With a centre
                                        // of 98 they land at 85 and 111.
                                        trapY = y - GLLib.toFixed(13);
                                        trapX = x;
                                        break;
                                    case 1:
                                        trapX = GLLib.toFixed(13) + x;
                                        trapY = y;
                                        break;
                                    case 2:
                                        trapY = GLLib.toFixed(13) + y;
                                        trapX = x;
                                        break;
                                    case 3:
                                        trapX = x - GLLib.toFixed(13);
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
                        GameEngine.onUnitDestroyed(this);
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
                    if (canPathfind() && (!moveWithCollision(posX, posY, target2.posX, target2.posY) || !isHostile(this, target2, true))) {
                        if (isInStage0()) {
                            applyAction(12);
                        } else if (isInStage1()) {
                            applyAction(24);
                        }
                    } else {
                        centerOn(target2);
                        moveTowards(target2.posX, target2.posY, 768, 768);

                        boolean gi2         = true;
                        if (GameEngine.distanceBetween(target2, this) <= 56 && isHostile(this, target2, gi2)) {
                            if (isInStage1()) {
                                applyAction(18);
                            } else if (isInStage0()) {
                                applyAction(3);
                            }
                        } else if (!isInStage1() && isCooldownReady2()
                                && GameEngine.distanceBetween(target2, this) <= getSelectionRadius()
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
                    if (useWeapon(768, GLLib.frameTime) == 1) {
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
                                pathNode     = findSpriteByType(pathNode.prevX);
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
                                        node    = findSpriteByType(node.prevX);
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
                                pathNode     = findSpriteByType(pathNode.prevY);
                                MapCell node   = pathNode;
                                if (node != null && node.type != 6 && !hasFlag(32768)) {
                                    while (node != null) {
                                        node    = findSpriteByType(node.prevY);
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
                        computePath();
                    }
                    break;
                }

                case 25: {
                    applyForces();
                    if (target != null) {
                        int dist = GameEngine.distanceBetween(this, target);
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
                        && GameEngine.distanceBetween(this, GameEngine.player) <= 42) {
                    int dist = GameEngine.distanceBetween(this, GameEngine.player);
                    int oldDist = Integer.MAX_VALUE;
                    if (GameEngine.player.pendingTarget != null && GameEngine.player.pendingTarget != this) {
                        oldDist = GameEngine.distanceBetween(GameEngine.player.pendingTarget, GameEngine.player);
                    }
                    // Among eligible units within 42, the nearest to the player wins.
                    if (dist < oldDist) {
                        GameEngine.player.pendingTarget = this;
                    }
                } else if (GameEngine.player.pendingTarget == this) {
                    GameEngine.player.pendingTarget = null;
                }
            } else if (GameEngine.player.pendingTarget == this) {
                GameEngine.player.pendingTarget = null;
            }

            if (GameEngine.player.pendingTarget == this && GameEngine.player.state != 49) {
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
                bodyAnim.setSequenceOnly(5);
            } else {
                bodyAnim.setSequenceOnly(3);
                if (hasFlag(1)) {
                    setMirrored(bodyAnim, true);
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
                altSprite.setSequenceOnly(2);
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
                altSprite.setSequenceOnly(1);
            }
            for (int i = 0; i <= length; i += 6) {
                altSprite.setPosition(screenX, screenY + i);
                altSprite.draw();
            }
        }
        // The clip is reset to the full 480x320 screen after both parts are drawn.
        GLLib.setClip(0, 0, 480, 320);
    }

    private boolean isStill() {
        return attrs[4] == 0;
    }

    private boolean isMoving() {
        return attrs[4] == 1;
    }

    private boolean isVertical() {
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
                        obj.updateBounds(3);
                        if (GameEngine.containsPoint(pointX, pointY, obj.bounds)) {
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
            hitBox = GameEngine.ensureRect(hitBox);
            // The hit box extends 3 pixels to each side of the beam, across its direction.
            int margin = GLLib.toFixed(3);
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
                if (GameEngine.intersects(hitBox, GameEngine.player.hitBox)
                        && (attrs[10] == 0 || GameEngine.player.state != 5)) {
                    GameEngine.player.takeHit(this, getTargetScore(GameEngine.player), 4);
                }
                updateBounds(3);
                if (attrs[10] != 0 && GameEngine.intersects(bounds, GameEngine.player.hitBox) && isNeutralKind()) {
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
                    unit.updateBounds(1);
                    if (GameEngine.intersects(hitBox, unit.hitBox)) {
                        // The push direction runs from the beam origin to the unit.
                        hitUnit(unit, getTargetScore(unit), 4, unit.posX - posX, unit.posY - posY, -1, false);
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
                lastPosition = findSpriteByType(attrs[2]);
                if (lastPosition != null) {
                    if (attrs[11] >= 0) {
                        attrs[8] = attrs[7];
                        attrs[11]++;
                    }
                    lastPosition.activate();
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
                useWeapon(attrs[1], GLLib.frameTime);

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

    private void updateCameraFocus() {
        boolean a2 = GameEngine.containsPoint(GameEngine.player.posX, GameEngine.player.posY, bounds);
        // In state 67 the position that counts is the carrier's, not the player's.
        if (GameEngine.player.state == 67) {
            a2 = GameEngine.containsPoint(GameEngine.player.carrier.posX, GameEngine.player.carrier.posY, bounds);
        }
        if (GameEngine.cameraMode == 6) {
            a2 = false;
            if (GameEngine.containsPoint(0, 0, bounds)) {
                // The + binds tighter than <<, so this tests the screen centre (cameraX + 240,
                // cameraY + 160) converted to fixed point.
                a2 = GameEngine.containsPoint(GameEngine.cameraX + 240 << 8, GameEngine.cameraY + 160 << 8, bounds);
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
            int ey = GameEngine.player.posY + GameEngine.player.velY + GLLib.toFixed(80);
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
        if (GameEngine.intersects(bounds, GameEngine.viewRect)
                && (GameEngine.scrollLock == null || GameEngine.scrollLock == this)) {
            GameEngine.scrollLock = this;
            PlayerController.resetScrollLimits();

            // attrs[0] picks the edge: 0 left, 1 right, 2 top, 3 bottom. An edge applies only
            // while the player is on the far side of this unit. The result is kept within the
            // level bounds.
            if (attrs[0] == 0 && GameEngine.player.posX >= posX) {
                PlayerController.scrollLimits[0] = this.posX >> 8;
                PlayerController.scrollLimits[0] = GameEngine.clampTo(PlayerController.scrollLimits[0], GameEngine.levelBounds[7], GameEngine.levelBounds[2]);
            } else if (attrs[0] == 1 && GameEngine.player.posX <= posX) {
                PlayerController.scrollLimits[2] = this.posX >> 8;
                PlayerController.scrollLimits[2] = GameEngine.clampTo(PlayerController.scrollLimits[2], GameEngine.levelBounds[7], GameEngine.levelBounds[2]);
            } else if (attrs[0] == 2 && GameEngine.player.posY >= posY) {
                PlayerController.scrollLimits[1] = this.posY >> 8;
                PlayerController.scrollLimits[1] = GameEngine.clampTo(PlayerController.scrollLimits[1], GameEngine.levelBounds[9], GameEngine.levelBounds[3]);
            } else if (attrs[0] == 3 && GameEngine.player.posY <= posY) {
                PlayerController.scrollLimits[3] = this.posY >> 8;
                PlayerController.scrollLimits[3] = GameEngine.clampTo(PlayerController.scrollLimits[3], GameEngine.levelBounds[9], GameEngine.levelBounds[3]);
            }
        } else if (GameEngine.scrollLock == this) {
            // The lock is released only by its holder, once the view no longer overlaps.
            PlayerController.releaseScrollLock();
        }
    }
}
