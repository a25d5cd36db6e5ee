/*
 * Runs the per-frame behaviour of world actors. updateAI is a state machine for enemies: idle,
 * wander, chase, melee, ranged fire, death and waypoint search, with the player's lock-on updated
 * at its end. laySegments, drawTrail and updateMovement handle a hazard that grows in 6-pixel
 * steps, hurts the player and enemies it overlaps, and switches between two alternating timers.
 * updateCamera and updateViewClamp let one actor at a time claim Game.cameraZone or Game.viewClamp
 * and derive scroll limits from its own bounds. Positions are fixed point with 8 fractional bits,
 * so ">> 8" gives pixels and GLLib.toFixedPoint goes back.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor {
    /**
     * Added to the difficulty in state 0 for actors whose uniqueId is below 10000, then clamped to
     * 0..9.
     */
    static int globalSeed;
    /**
     * When set, gets trySpawnBonus for each dying actor whose uniqueId is 10000 or more.
     */
    static Actor leader;
    int state;
    /**
     * State that state 10 returns to once flag 536870912 is cleared.
     */
    int prevState;
    int kind;
    /**
     * Fixed point with 8 fractional bits, like deltaX, deltaY and the rectangles below.
     */
    int posX;
    int posY;
    int deltaX;
    int deltaY;
    int drawX;
    int drawY;
    int flags;
    /**
     * Per-actor slots whose meaning depends on which update method runs; in updateAI, 12 to 15 and
     * 20 are countdowns, 11 a path node id, 10 a script id and 3 the clamped difficulty.
     */
    int[] params;
    /**
     * Left, top, right, bottom in fixed point; laySegments rebuilds it around the hazard's current
     * length.
     */
    int[] hitBox;
    int[] altBounds;
    int timer;
    int uniqueId;
    Actor parent;
    PathNode waypoint;
    Actor target;
    public PathNode target2;
    MapSoundRenderer animator;
    MapSoundRenderer altSprite;
    MapSoundRenderer bodySprite;
    ScriptPlayer scriptPlayer;
    Actor partner;
    int[] bounds = new int[4];

    /**
     * Enemy logic for one frame: speech can pre-empt everything, then the target is refreshed and
     * timers tick before the state switch, so every case sees this frame's target and counters.
     */
    private void updateAI() {
        if (updateSpeech()) return;
        setChildPassive();

        target = Game.findTarget(this);
        attackNearby();

        // Each countdown stops at zero, so a value of 0 means ready or expired.
        if (params[12] > 0) params[12]--;
        if (params[13] > 0) params[13]--;
        if (params[14] > 0) params[14]--;
        if (params[15] > 0) params[15]--;
        if (params[20] > 0) params[20]--;

        // The previous target is restored only once params[14] has run out.
        if (!(params[14] > 0))
            restoreTarget();

        // A node of type 12 named by params[11] overrides the current behaviour and sends the
        // actor to states 23 or 11 to travel there; states 0, 11 and 23 are exempt, so setup and
        // an ongoing trip are not restarted.
        if (!isSiegeType() && state != 0 && state != 23 && state != 11) {
            PathNode t2 = findNodeById(params[11]);
            if (t2 != null && t2.type == 12) {
                target2 = t2;
                if (target2 != null)
                    target2.computeFScore();
                if (isHealthOne())
                    setAttackTimer(23);
                else if (isHealthZero())
                    setAttackTimer(11);
            }
        }

        // Most states come in pairs sharing one case: the isHealthOne branch uses the later state
        // (16, 17, 18, 19, 22, 23, 24) and the isHealthZero branch the earlier one (1, 2, 3, 4, 9,
        // 11, 12).
        switch (state) {
        case 0: {
            // Setup: with difficulty 8 and globalSeed 3 the clamp gives 9; unless health is fixed,
            // params[1] and params[2] both take the action code for that level.
            int dir = Game.getDifficulty(this);
            if (uniqueId < 10000) {
                dir = Game.clamp(dir + globalSeed, 0, 9);
                if (!Game.isHealthFixed()) {
                    int cost = getActionCode(this, dir, 0);
                    params[1] = cost;
                    params[2] = cost;
                }
            }

            params[3] = dir;

            if (this.isHealthOne())
                setAttackTimer(16);
            else if (this.isHealthZero() || this.isHealthTwo())
                setAttackTimer(1);

            // Setting params[10] to -1 makes the script start only once; updateSpeech is called
            // now instead of waiting for next frame's early check.
            if (params[10] > 0) {
                this.scriptPlayer = new ScriptPlayer();
                this.scriptPlayer.start(ScriptPlayer.indexOfScript(params[10]));
                this.scriptPlayer.clearSkip();
                params[10] = -1;
                updateSpeech();
            }
        }
            break;

        case 1:
        case 16:
            if (isHealthTwo() && target != null)
                moveTowardObject(target);

            // On screen the actor starts chasing; the isHealthTwo variant instead fires (state 5)
            // when its cooldown is ready, the target is within getHeightOffset and nothing is in
            // the way. Off screen there is about a 5 in 100 chance each frame to start wandering.
            if (isOnScreen()) {
                if (isHealthOne()) {
                    setAttackTimer(22);
                } else if (isHealthZero()) {
                    setAttackTimer(9);
                } else if (isHealthTwo() && isCooldownReady2()) {
                    if (Game.distance(target, this) <= getHeightOffset() && !isObstructed(this, target, 0))
                        setAttackTimer(5);
                }
            } else if (Game.randomInt(0, 100) < 5) {
                if (isHealthOne())
                    setAttackTimer(17);
                else if (isHealthZero())
                    setAttackTimer(2);
            }
            break;

        case 2:
        case 17:
            if (isOnScreen()) {
                if (isHealthOne()) {
                    setAttackTimer(22);
                } else if (isHealthZero()) {
                    setAttackTimer(9);
                }
            } else {
                // While either delta is zero a new diagonal step of 768 (3 pixels) per axis is
                // chosen at random; moveWithSensors returning true clears it, so the next frame
                // picks a fresh direction.
                if (deltaX == 0 || deltaY == 0) {
                    deltaX = (Game.randomBool() ? 1 : -1) * 768;
                    deltaY = (Game.randomBool() ? 1 : -1) * 768;
                }

                moveToward(posX + deltaX, posY + deltaY);
                if (moveWithSensors()) {
                    deltaX = 0;
                    deltaY = 0;
                }

                // Wandering off screen has about a 2 in 100 chance per frame of going back to
                // idle.
                if (Game.randomInt(0, 100) < 2) {
                    if (isHealthOne())
                        setAttackTimer(16);
                    else if (isHealthZero())
                        setAttackTimer(1);
                }
            }
            break;

        case 3:
        case 18:
            setHitMode(2);
            // A hit lands only when altBounds is not empty, the target is within 72 and the two
            // touch.
            if (!Game.isRectEmpty(altBounds) && Game.distance(this, target) <= 72 && isTouching(this, target, true)) {
                if (target.kind == 39)
                    Game.playSound(23);
                // Copying params[16] into params[15] starts the cooldown that recovery states 4
                // and 19 wait on.
                int delay = params[16];
                params[15] = delay;
                int cost = getActionCode(this, params[3], 1);
                attack(target, cost, 8, 0, 0, 8);
                int r = Game.player.getCount(cost);

                if (target == Game.player && r > 0) {
                    moveFlagged(r, -1, true);
                    // Leaving the case here skips the switch to recovery for this frame.
                    if (params[1] <= 0)
                        break;
                }
            }

            if (animator.isFinished()) {
                if (isHealthOne())
                    setAttackTimer(19);
                else if (isHealthZero())
                    setAttackTimer(4);
            }
            break;

        case 4:
        case 19:
            // params[15] is counted down at the top of updateAI, so recovery lasts params[16]
            // frames after a hit.
            if (params[15] <= 0) {
                if (isHealthOne())
                    setAttackTimer(16);
                else if (isHealthZero())
                    setAttackTimer(1);
            }
            break;

        case 5:
            // The shot leaves on animation frame 4 as a kind-7 actor at the altBounds offset; the
            // state change right after keeps frame 4 from firing twice.
            if (getFrameIndex() == 4) {
                int r = findNearestTarget();
                Actor a = Game.spawn(7, r, altBounds[0], altBounds[1], getDisplayMode(), posX, posY, false, 0, flags | 0x200, target);
                if (a != null) {
                    a.parent = this;
                    a.target = target;
                }

                // Starts the params[20] countdown; with params[16] = 10 it lasts 50 frames.
                params[20] = params[16] * 5;
                if (isHealthTwo())
                    setAttackTimer(1);
                else
                    setAttackTimer(9);
            }

            if (animator.isFinished()) {
                if (isHealthTwo())
                    setAttackTimer(1);
                else
                    setAttackTimer(9);
            }
            break;

        case 6:
            moveTowardObject(target);
            if (animator.isFinished())
                setAttackTimer(1);
            break;

        case 7:
        case 13:
        case 15:
        case 20:
        case 26:
            // Death states: each frame there is a params[19] percent chance to drop item
            // params[9]. On level types 6 and 3 with drops disabled, params[15] is set to -1
            // instead, and a successful attach sets params[9] to -1 so the drop happens once.
            if (params[9] >= 0 && Game.randomInt(0, 100) < params[19]) {
                if ((Game.getLevelType(Game.levelIndex) == 6 || Game.getLevelType(Game.levelIndex) == 3)
                        && Game.isItemDropDisabled()) {
                    params[15] = -1;
                } else if (attachTo(params[9], true)) {
                    params[9] = -1;
                }
            }

            if (animator.isFinished()) {
                // Each death state maps to its corpse state: 7 and 15 to 8, 13 to 14, 20 to 21, 26
                // to 27.
                int newState = 1;
                switch (state) {
                case 7:
                case 15:
                    newState = 8;
                    break;
                case 13:
                    newState = 14;
                    break;
                case 20:
                    newState = 21;
                    break;
                case 26:
                    newState = 27;
                    break;
                }

                // Four projectiles may be placed at the tile's edges. Example: posX = 10000 is
                // pixel 39, tile 1, centre 18 + 36 = 54; offsets of 17 pixels up, right, down and
                // left stay just inside that 36-pixel tile.
                if ((isHealthZero() || isHealthTwo()) && state != 15) {
                    // centre of the 36-pixel tile the actor stands on, in fixed point
                    int tx = posX >> 8;
                    int ty = posY >> 8;
                    tx /= 36;
                    ty /= 36;
                    tx = 18 + (tx * 36);
                    ty = 18 + (ty * 36);
                    tx = GLLib.toFixedPoint(tx);
                    ty = GLLib.toFixedPoint(ty);

                    int dx, dy;
                    for (int i = 0; i < 4; i++) {
                        dx = tx;
                        dy = ty;
                        switch (i) {
                        case 0:
                            dy -= GLLib.toFixedPoint(17);
                            break;

                        case 1:
                            dx += GLLib.toFixedPoint(17);
                            break;

                        case 2:
                            dy += GLLib.toFixedPoint(17);
                            break;

                        case 3:
                            dx -= GLLib.toFixedPoint(17);
                            break;
                        }

                        int tileType = Game.getTileType(dx >> 8, dy >> 8);
                        // Tiles of type 0 or 2 get no projectile.
                        if (tileType != 2 && tileType != 0) {
                            Actor e = createProjectile(dx, dy, 1);
                            // Flag 512 carries over to each projectile, along with a timer of 70.
                            if (hasFlag(512)) {
                                e.addFlag(512);
                                e.timer = 70;
                            }
                        }
                    }
                }

                setAttackTimer(newState);
                // Death is reported and the bonus tried here, after the state change, so this runs
                // once per death.
                Game.onActorDeath(this);
                if (leader != null && uniqueId >= 10000)
                    leader.trySpawnBonus(this);

                timer--;
            }
            break;

        case 8:
        case 14:
        case 21:
        case 27:
            // Corpse states count params[18] down each frame, then leave the group and are marked
            // dead.
            params[18]--;
            if (params[18] <= 0) {
                removeFromGroup(this);
                markDead();
            }
            break;

        case 9:
        case 22: {
            // Precedence makes this "not chasing, or (in sight and touching)": the actor moves on
            // the target and strikes within 72. Otherwise the isHealthOne variant keeps chasing,
            // others may fire, and a lost target sends it to search states 12 or 24.
            if (!isChasing() || hasLineOfSight(posX, posY, target.posX, target.posY) && isTouching(this, target, true)) {
                moveTowardObject(target);
                moveWithCollision(target.posX, target.posY, 768, 768);

                if (Game.distance(target, this) <= 72 && isTouching(this, target, true)) {
                    if (isHealthOne())
                        setAttackTimer(18);
                    else if (isHealthZero())
                        setAttackTimer(3);
                } else {
                    if (isHealthOne())
                        break;

                    if (isCooldownReady2()) {
                        if (Game.distance(target, this) <= getHeightOffset() && !isObstructed(this, target, 0))
                            setAttackTimer(5);
                    }
                }
            } else {
                if (isHealthZero())
                    setAttackTimer(12);
                else if (isHealthOne())
                    setAttackTimer(24);
            }
        }
            break;

        case 10:
            if (!hasFlag(536870912))
                setAttackTimer(prevState);
            break;

        case 11:
        case 23:
            if (target2 != null)
                moveToward(target2.x, target2.y);

            // When useCarried returns 1 the actor goes back to idle and params[11] is cleared, so
            // the override near the top no longer looks up that node.
            if (useCarried(768, GLLib.frameTime) == 1) {
                if (isHealthOne())
                    setAttackTimer(16);
                else if (isHealthZero())
                    setAttackTimer(1);

                params[11] = -1;
            }
            break;

        case 12:
        case 24: {
            // Seeing the target again drops the waypoint and resumes the chase.
            if (shareFlags(this, target) && hasLineOfSight(posX, posY, target.posX, target.posY)) {
                waypoint = null;

                if (isHealthZero())
                    setAttackTimer(9);
                else if (isHealthOne())
                    setAttackTimer(22);
                break;
            }

            // Within 768 (3 pixels) of the waypoint, its hScore picks a chain: 2 follows parentX,
            // 1 follows parentY, any other value drops the waypoint. Unless the next node is type
            // 6 or flag 32768 is set, the loop skips ahead to the farthest node this actor can see
            // and stops at the first node the target can see; if the chain runs out, the waypoint
            // is dropped.
            if (this.waypoint != null) {
                // hScore is copied onto the new waypoint below, so the next arrival follows the
                // same parent chain.
                int oldScore = this.waypoint.hScore;
                if (Game.vectorLength(this.posX - this.waypoint.x, this.posY - this.waypoint.y) <= 768) {
                    if (this.waypoint.hScore == 2) {
                        this.waypoint = findNodeById(this.waypoint.parentX);
                        if (this.waypoint != null && this.waypoint.type != 6 && !hasFlag(32768)) {
                            PathNode n = this.waypoint;
                            while (n != null) {
                                n = findNodeById(n.parentX);
                                if (n == null) {
                                    this.waypoint = null;
                                    break;
                                }
                                if (target.hasLineOfSight(target.posX, target.posY, n.x, n.y))
                                    break;
                                if (hasLineOfSight(this.posX, this.posY, n.x, n.y))
                                    this.waypoint = n;
                            }
                        }
                    } else if (this.waypoint.hScore == 1) {
                        this.waypoint = findNodeById(this.waypoint.parentY);
                        if (this.waypoint != null && this.waypoint.type != 6 && !hasFlag(32768)) {
                            PathNode n2 = this.waypoint;
                            while (n2 != null) {
                                n2 = findNodeById(n2.parentY);
                                if (n2 == null) {
                                    this.waypoint = null;
                                    break;
                                }
                                if (target.hasLineOfSight(target.posX, target.posY, n2.x, n2.y))
                                    break;
                                if (hasLineOfSight(this.posX, this.posY, n2.x, n2.y))
                                    this.waypoint = n2;
                            }
                        }
                    } else {
                        this.waypoint = null;
                    }
                }

                if (this.waypoint != null) {
                    this.waypoint.hScore = oldScore;
                    moveToward(this.waypoint.x, this.waypoint.y);
                    moveWithCollision(this.waypoint.x, this.waypoint.y, 768, 768);
                }
            } else
                idleMove();
        }
            break;

        case 25:
            applyMotion();
            // Once within 10 of its partner the actor sets timer to 9 and calls moveFlagged with
            // 9999 and 17.
            if (partner != null && Game.distance(this, partner) < 10) {
                timer = 9;
                moveFlagged(9999, 17, false);
            }
            break;
        }

        // The player locks onto the nearest qualifying isHealthOne actor within 54; a new actor
        // takes over only if strictly closer, e.g. 30 against 40, while a tie keeps the current
        // one. With no other lock the distance to beat is Integer.MAX_VALUE. An actor that stops
        // qualifying releases only its own lock.
        if (!isDefunct(this) && shareFlags(this, Game.player) && isHealthOne() && !Game.player.isGone()
                && Game.player.isVisibleTo(this) && Game.distance(this, Game.player) <= 54) {
            int myDist = Game.distance(this, Game.player);
            int theirDist = Game.player.lockedTarget != null && Game.player.lockedTarget != this
                    ? Game.distance(Game.player.lockedTarget, Game.player) : 2147483647;

            if (myDist < theirDist)
                Game.player.lockedTarget = this;
        } else if (Game.player.lockedTarget == this)
            Game.player.lockedTarget = null;

        // While locked and the player is not in state 49, alert 116 is checked every frame.
        if (Game.player.lockedTarget == this && Game.player.state != 49) {
            checkAlert(116);
        }

        // The route is updated last, after every state change made this frame.
        updateRoute();
    }

    /**
     * Draws the hazard from drawX/drawY over the length params[12] that laySegments measured:
     * horizontal runs go right, or left when flag 1 is set, and the other kind runs downward.
     */
    private void drawTrail() {
        int lx = params[12];
        int yOffset = 0, xOffset = 0;

        if (isHorizontal()) {
            if (!hasFlag(1))
                xOffset = lx;
            else
                xOffset = -lx;
        } else if (isBaseKind()) {
            yOffset = lx;
        }

        // The downward run is clipped to a strip yOffset + 1 pixels tall from drawY.
        if (isBaseKind())
            GLLib.setClip(0, drawY, 854, yOffset + 1);
        Game.drawLine(drawX, drawY, drawX + xOffset, drawY + yOffset, 1, Game.graphics);
        // A length below params[9] means laySegments stopped at a blocker, so an end sprite is
        // played at the tip: frame 5 for the downward kind, frame 3 for horizontal, flagged when
        // flag 1 is set.
        if (lx < params[9]) {
            playSlot(1);
            if (isBaseKind()) {
                bodySprite.setCurrentIndex(5);
            } else {
                bodySprite.setCurrentIndex(3);
                if (hasFlag(1))
                    markFrameDirty(bodySprite, true);
            }
            if (bodySprite != null && !bodySprite.isFinished())
                setFrameOffsetAt(bodySprite, drawX + xOffset, drawY + yOffset, animator.offsetX);
        }

        if (isHorizontal()) {
            // The tile sprite is built once and reused; frame 2 for horizontal, 1 for vertical.
            if (altSprite == null) {
                altSprite = new MapSoundRenderer(Game.sprites[52], drawX, drawY);
                altSprite.setCurrentIndex(2);
            }

            int x, y;
            // Tiles every 6 pixels; with a length of 12 this loop draws at 0 and 6, while the
            // vertical loop, using <=, also draws at 12.
            for (int n = 0; n < lx; n += 6) {
                if (!hasFlag(1)) {
                    x = drawX + n;
                    y = drawY;
                } else {
                    x = drawX - n;
                    y = drawY;
                }

                altSprite.setPosition(x, y);
                altSprite.draw();
            }
        } else if (isBaseKind()) {
            if (altSprite == null) {
                altSprite = new MapSoundRenderer(Game.sprites[52], drawX, drawY);
                altSprite.setCurrentIndex(1);
            }

            int x, y;
            for (int n = 0; n <= lx; n += 6) {
                x = drawX;
                y = drawY + n;
                altSprite.setPosition(x, y);
                altSprite.draw();
            }
        }

        // Clipping goes back to the full 854x480 screen, so later drawing is not cut to the strip.
        GLLib.setClip(0, 0, 854, 480);
    }

    private boolean isMode0() {
        return params[4] == 0;
    }

    private boolean isMode1() {
        return params[4] == 1;
    }

    private boolean isHorizontal() {
        return params[0] == 3;
    }

    /**
     * params[6] is counted down in updateMovement and reloaded from params[5]; params[8] likewise
     * from params[7].
     */
    private boolean hasMoveTimer() {
        return params[6] > 0;
    }

    private boolean hasSecondTimer() {
        return params[8] > 0;
    }

    /**
     * Runs only while params[11] is not negative, and not in mode 1 while the move timer is
     * running.
     */
    private void laySegments() {
        if ((!isMode1() || !hasMoveTimer()) && params[11] >= 0) {
            int xOffset = 0;
            int yOffset = 0;
            params[12] = 0;

            int endX, endY;
            int startX, startY;
            // extend in 6-pixel steps until a blocking object (kind 100, type 35) is reached
            for (int l = 0; l < params[9]; l += 6) {
                endX = posX + (xOffset << 8);
                endY = posY + (yOffset << 8);

                boolean blocked = false;
                for (int i = 0; i < Game.objectCount; i++) {
                    Actor e = Game.objects[i];
                    if (e == null || e.kind != 100 || e.params[0] != 35)
                        continue;
                    e.setHitMode(3);
                    if (Game.isPointInRect(endX, endY, e.bounds))
                        blocked = true;
                }
                if (blocked)
                    break;

                if (isHorizontal()) {
                    if (!hasFlag(1))
                        xOffset += 6;
                    else
                        xOffset -= 6;
                } else if (isBaseKind())
                    yOffset += 6;

                params[12] += 6;
            }

            startX = posX;
            startY = posY;
            endX = posX + (xOffset << 8);
            endY = posY + (yOffset << 8);
            // The hitBox is widened by 3 pixels on each side of the line; for a horizontal run
            // with flag 1 set, the ends are swapped so left stays below right.
            hitBox = Game.ensureRect(hitBox);
            int n2 = GLLib.toFixedPoint(3);

            if (isBaseKind()) {
                hitBox[0] = startX - n2;
                hitBox[1] = startY;
                hitBox[2] = endX + n2;
                hitBox[3] = endY;
            } else {
                if (hasFlag(1)) {
                    hitBox[0] = endX;
                    hitBox[2] = startX;
                } else {
                    hitBox[0] = startX;
                    hitBox[2] = endX;
                }

                hitBox[1] = startY - n2;
                hitBox[3] = endY + n2;
            }

            Actor u;
            if (shareFlags(this, Game.player)) {
                // The player is hurt on overlap when params[10] is 0 or the player is not in state
                // 5.
                if (Game.rectsOverlap(hitBox, Game.player.hitBox) && (params[10] == 0 || Game.player.state != 5))
                    Game.player.applyHit(this, getCost(Game.player), 4);
                setHitMode(3);
                // With params[10] set on the downward kind, overlapping the player can attach it:
                // kind code 2 on the left if canReach(33), kind code 6 on the right if
                // canReach(197).
                if (params[10] != 0 && Game.rectsOverlap(bounds, Game.player.hitBox) && isBaseKind()) {
                    if (Game.player.getKindCode() == 2 && Game.player.posX < posX) {
                        if (canReach(33, Game.player.posX, Game.player.posY))
                            attachChild();
                    } else if (Game.player.getKindCode() == 6 && Game.player.posX > posX
                            && canReach(197, Game.player.posX, Game.player.posY))
                        attachChild();
                }
            }

            // Every enemy of a move type that shares flags and is not defunct takes a hit on
            // overlap, with its offset from this actor passed along.
            for (int i8 = 0; i8 < Game.enemyCount; i8++) {
                u = Game.enemies[i8];
                if (!isMoveType(u.kind) || isDefunct(u) || !shareFlags(this, u))
                    continue;
                u.setHitMode(1);
                if (Game.rectsOverlap(hitBox, u.hitBox))
                    dispatchActionSimple(u, getCost(u), 4, u.posX - posX, u.posY - posY, -1, false);
            }
        }
    }

    /**
     * params[11] alternates two phases and goes up by one at each switch: even waits for params[6]
     * to end, then loads params[8] from params[7]; odd does the reverse. Example: params[5] = 30,
     * params[7] = 60 gives 60 frames, then 30, then 60 again.
     */
    private void updateMovement() {
        if (isFrozen()) return;
        setChildPassive();

        // Timers are decremented before the frame is chosen, so a value of 1 here is the last
        // frame of the move timer.
        if (params[6] > 0) params[6]--;
        if (params[8] > 0) params[8]--;

        if (params[11] < 0) {
            if (isHorizontal())
                setFrame(4, -1);
            else
                setFrame(1, -1);
        } else if (!isMode0()) {
            // The last 15 frames of the move timer show the warning frame; the sound plays on its
            // final frame only if checkReachable(3).
            if (hasMoveTimer() && params[6] < 16) {
                if (params[6] == 1 && checkReachable(3)) Game.playSound(16);
                if (isHorizontal())
                    setFrame(5, -1);
                else
                    setFrame(2, -1);
            } else if (hasMoveTimer()) {
                if (isHorizontal())
                    setFrame(4, -1);
                else
                    setFrame(1, -1);
            } else if (hasSecondTimer()) {
                if (isHorizontal())
                    setFrame(3, -1);
                else
                    setFrame(0, -1);
            }
        }

        switch (state) {
        // A node named by params[2] sends the actor to moving state 2; otherwise it stays put in
        // state 1. A running cycle starts with the second timer loaded.
        case 0:
            target2 = findNodeById(params[2]);
            if (target2 != null) {
                if (params[11] >= 0) {
                    params[8] = params[7];
                    params[11]++;
                }

                target2.computeFScore();
                setState9(2);
            } else
                setState9(1);
            break;

        case 1:
            laySegments();
            if (params[11] >= 0) {
                if (params[11] % 2 == 0 && !hasMoveTimer()) {
                    params[8] = params[7];
                    params[11]++;
                } else if (params[11] % 2 != 0 && !hasSecondTimer()) {
                    params[6] = params[5];
                    params[11]++;
                }
            }
            break;

        case 2:
            laySegments();
            // State 2 also moves at speed params[1].
            useCarried(params[1], GLLib.frameTime);

            if (params[11] >= 0) {
                if (params[11] % 2 == 0 && !hasMoveTimer()) {
                    params[8] = params[7];
                    params[11]++;
                } else if (params[11] % 2 != 0 && !hasSecondTimer()) {
                    params[6] = params[5];
                    params[11]++;
                }
            }
            break;
        }
    }

    private void updateCamera() {
        boolean pass;
        // In state 67 the player's follow target is tested instead of the player.
        boolean pass3 = pass = Game.isPointInRect(Game.player.posX, Game.player.posY, bounds);
        if (Game.player.state == 67)
            pass3 = Game.isPointInRect(Game.player.followTarget.posX, Game.player.followTarget.posY, bounds);

        // Camera mode 6 instead needs both (0, 0) and the screen centre inside the bounds;
        // precedence makes it (cameraX + 427) << 8, half of 854 and 480 in fixed point.
        if (Game.cameraMode == 6) {
            boolean pass4 = Game.isPointInRect(0, 0, this.bounds);
            if (pass4)
                pass4 = Game.isPointInRect(Game.cameraX + 427 << 8, Game.cameraY + 240 << 8, this.bounds);
            pass3 = pass4;
        }

        // A zone is claimed only if none is held or it already holds it.
        if (pass3 && (Game.cameraZone == null || Game.cameraZone == this)) {
            if (Game.isLookAheadEnabled()) {
                // With look-ahead, bounds[3] is lowered to the player's next y plus 120 pixels;
                // the change is written into bounds, so the bottom edge can only move up.
                int y = Game.player.posY + Game.player.deltaY + GLLib.toFixedPoint(120);
                if (y <= bounds[3]) bounds[3] = y;
            }
            Game.cameraZone = this;
            // Bits 1, 2, 4, 8 of params[1] turn on the left, top, right and bottom limits; a
            // bottom edge at pixel 2000 gives 2000 - 480 = 1520 as the camera origin. Edges turned
            // off are set to 0.
            if ((params[1] & 1) != 0) Game.cameraLimits[0] = bounds[0] >> 8;
            else Game.cameraLimits[0] = 0;
            if ((params[1] & 2) != 0) Game.cameraLimits[1] = bounds[1] >> 8;
            else Game.cameraLimits[1] = 0;
            if ((params[1] & 4) != 0) Game.cameraLimits[2] = (bounds[2] >> 8) - 854;
            else Game.cameraLimits[2] = 0;
            if ((params[1] & 8) != 0) Game.cameraLimits[3] = (bounds[3] >> 8) - 480;
            else Game.cameraLimits[3] = 0;
        } else if (Game.cameraZone == this) {
            // Leaving releases the zone and its limits only if this actor held it.
            Game.cameraZone = null;
            Game.clearLimits(Game.cameraLimits);
        }
    }

    private void updateViewClamp() {
        if (!canAct()) return;
        // Off view, or while another actor holds the clamp, it returns; if it held the clamp, the
        // bounds are released first.
        if (!Game.rectsOverlap(bounds, Game.viewRect) || (Game.viewClamp != null && Game.viewClamp != this)) {
            if (Game.viewClamp == this) Timer2.releaseBounds();
            return;
        }

        Game.viewClamp = this;
        // Bounds are reset each frame, so when the player is on the other side no edge is set.
        Timer2.resetBounds();

        // params[0] picks the edge: 0 left, 1 right, 2 top, 3 bottom, set at the actor's pixel
        // position while the player is on the far side. x edges are clamped by levelData[7] and
        // [2], y edges by [9] and [3].
        if (params[0] == 0 && Game.player.posX >= posX) {
            Timer2.worldBounds[0] = posX >> 8;
            Timer2.worldBounds[0] = Game.constrain(Timer2.worldBounds[0], Game.levelData[7], Game.levelData[2]);
        } else if (params[0] == 1 && Game.player.posX <= posX) {
            Timer2.worldBounds[2] = posX >> 8;
            Timer2.worldBounds[2] = Game.constrain(Timer2.worldBounds[2], Game.levelData[7], Game.levelData[2]);
        } else if (params[0] == 2 && Game.player.posY >= posY) {
            Timer2.worldBounds[1] = posY >> 8;
            Timer2.worldBounds[1] = Game.constrain(Timer2.worldBounds[1], Game.levelData[9], Game.levelData[3]);
        } else if (params[0] == 3 && Game.player.posY <= posY) {
            Timer2.worldBounds[3] = posY >> 8;
            Timer2.worldBounds[3] = Game.constrain(Timer2.worldBounds[3], Game.levelData[9], Game.levelData[3]);
        }
    }

}
