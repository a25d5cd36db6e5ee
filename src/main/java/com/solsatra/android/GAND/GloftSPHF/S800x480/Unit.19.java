/*
 * Runs one update step for a game-world unit, picking its behaviour from type and, for the larger
 * types, from a kind code kept in params. update() first runs shared bookkeeping and advances up
 * to four animation players, then runs particles and the type behaviour unless a blocking overlay
 * freezes the unit. Projectiles (type 2), switch areas (type 40), triggers (type 100) and zones
 * (type 104) are written inline as small state machines, and most other types call their own
 * updateTypeN method. Units act on each other through GameWorld lookups, activate(), deactivate(),
 * destroy() and the link, secondLink and carrier references. Static counters are shared by every
 * unit, so timers kept there are global rather than per unit.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {
    /**
     * Countdown shared by every kind-6 trigger: all of them read and lower the same value, by half
     * the frame time in each qualifying frame, clamped at zero. update() only lowers it, so its
     * starting value is set outside this method.
     */
    public static int triggerCountdown;
    /**
     * Countdown shared by every kind-23 trigger, lowered by the full frame time only in frames
     * where all watched units present are in state 4. update() never raises it, so time spent by
     * one group carries over to the next.
     */
    private static int groupCountdown;
    /**
     * While this unit is in state 2 and the timer is not frozen, kind-6 triggers keep counting
     * down even when an event runs or a menu is open.
     */
    static Unit watchedUnit;
    /**
     * While nonzero, a kind-4 zone that is waiting with params[9] equal to params[8] raises
     * params[8] every frame, which starts its countdown.
     */
    static int counterActive;
    /**
     * Per-type state machine value; for projectiles 0 sets up, 1 moves, 2 finishes and spawns
     * follow-ups, and 4 fades out before going to 2.
     */
    int state;
    /**
     * Chooses the branch taken in update(); a value of -1 makes the next update destroy the unit.
     */
    int type;
    int posX;
    int posY;
    int posZ;
    int speed;
    int direction;
    int moveTargetX;
    int moveTargetY;
    /**
     * Bit set read with hasFlag() and directly; bits used here include 4 (frozen by a blocking
     * overlay), 64 (skips all type behaviour), 1024 (compared with GameWorld.isAlternateWorld() by
     * projectiles) and 0x10000, which is the same bit as 65536 and is read both by projectiles and
     * by kind-7 zones.
     */
    int flags;
    /**
     * Slots mean different things per type and kind. For projectiles params[0] is the kind,
     * params[1..2] the origin in units shifted right by 8 from posX/posY, params[3..4] the
     * velocity, params[5..6] a trailing or target point and params[19] the follow-up choice. For
     * triggers params[0] is the kind, params[3..5] watched ids and params[6..8] target ids.
     */
    int[] params;
    /**
     * Rectangle passed to rectsIntersect(); several zones test the player's hitBox, while others
     * test the player's bounds.
     */
    int[] hitBox;
    /**
     * Area that switch areas test the player and partner against; the icon is placed from bounds
     * instead.
     */
    int[] activationArea;
    /**
     * Set to 1 on targets by kind-21 triggers and on the player by kind-13 zones; a kind-13 zone
     * clears it on the player only while it is the player's link.
     */
    private int triggerMark;
    int uniqueId;
    /**
     * Aim point for arc projectiles; when null, the player is aimed at instead.
     */
    Unit targetUnit;
    AnimPlayer animation;
    AnimPlayer overlayAnimation;
    AnimPlayer effectAnimation;
    AnimPlayer extraAnimation;
    /**
     * Updated only in the section a blocking overlay can freeze, and dropped once it reports it is
     * no longer running.
     */
    ParticleEffect particles;
    /**
     * The player's carrier is set to a kind-11 zone while the player stands in it; kind-36 zones
     * reuse this field on themselves for a second unit to relayer.
     */
    Unit carrier;
    Unit secondLink;
    /**
     * Role depends on type: projectiles read its type (20 or 22) to pick their arrival result,
     * kind-34 and kind-36 zones cache a looked-up unit here, and a kind-13 zone stores itself in
     * the player's link.
     */
    Unit link;
    /**
     * Four-int area used for point and rectangle tests by triggers and zones, and by kind-26 zones
     * as the area whose terrain they set.
     */
    int[] bounds = new int[4];

    /**
     * preUpdate() and updateStatus() always run first, then animations advance, then particles and
     * the type behaviour run unless a blocking overlay freezes this unit. With onlyWhenActive true
     * the type behaviour runs only for units whose alwaysUpdates() is true, and flag 64 skips it
     * for any unit.
     */
    void update(boolean onlyWhenActive) {
        preUpdate();
        updateStatus();
        // The divided frameTime is used only for animations; movement code below divides its own
        // steps by GameWorld.timeDivisor whether or not useTimeDivisor is set. Example: frameTime
        // 60 with divisor 2 advances animations by 30.
        int frameTime = GLLib.frameTime;
        if (GameWorld.useTimeDivisor) {
            frameTime /= GameWorld.timeDivisor;
        }
        if (shouldAnimate()) {
            // Flag 536870912 stops only the main animation; the overlay, effect and extra players
            // still advance.
            if (!hasFlag(536870912) && animation != null) {
                animation.advance(frameTime);
            }
            if (overlayAnimation != null) {
                overlayAnimation.advance(frameTime);
            }
            if (effectAnimation != null) {
                effectAnimation.advance(frameTime);
            }
            if (extraAnimation != null) {
                extraAnimation.advance(frameTime);
            }
        }
        // Units with flag 4 are frozen while the overlay blocks, except for a few types
        if (GameWorld.overlay == null || !GameWorld.overlay.isBlocking() || type == 103 || type == 33 || type == 14
                || type == 7 || (flags & 4) == 0) {
            if (particles != null) {
                particles.update();
                // A finished particle effect is released here, so later frames skip it.
                if (!particles.isRunning()) {
                    particles = null;
                }
            }
            if ((!onlyWhenActive || alwaysUpdates()) && !hasFlag(64)) {
                dispatch: switch (type) {
                    // A type of -1 marks a unit for removal; it is destroyed on its first update
                    // with that type.
                    case -1:
                        destroy();
                        break;
                    case 1:
                        updateType1();
                        break;
                    case 2:
                        // Projectile; params[0] holds its kind
                        switch (params[0]) {
                            // Kind 2 and any kind outside 0 to 29 match no label here and get no
                            // behaviour.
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
                                switch (state) {
                                    case 0:
                                        // Arc projectiles (kind 7) fly a three-point Bezier from
                                        // their origin, params[1..2] shifted left by 8 to match
                                        // posX/posY, to a point 13824 above the target, captured
                                        // once here. params[28] holds the straight distance and
                                        // params[29] a progress counter that starts at 15.
                                        if (params[0] == 7) {
                                            params[24] = params[1] << 8;
                                            params[25] = params[2] << 8;
                                            if (targetUnit != null) {
                                                params[5] = targetUnit.posX;
                                                params[6] = targetUnit.posY - 13824;
                                            } else {
                                                params[5] = GameWorld.player.posX;
                                                params[6] = GameWorld.player.posY - 13824;
                                            }
                                            params[28] = GameWorld.distance(params[24], params[25], params[5], params[6]);
                                            params[29] = 15;
                                            // Control point of the arc: halfway across, above the higher end
                                            params[26] = (params[24] + params[5]) / 2;
                                            params[27] = (params[25] < params[6] ? params[25] : params[6]) - 13824;
                                        } else {
                                            // Other kinds start their trailing point at the spawn
                                            // position.
                                            params[5] = posX;
                                            params[6] = posY;
                                        }
                                        // Setup also applies one params[12..13] step to
                                        // params[10..11], so those two slots are one step ahead of
                                        // params[8..9], which first move in state 1.
                                        state = 1;
                                        params[10] += params[12] / GameWorld.timeDivisor;
                                        params[11] += params[13] / GameWorld.timeDivisor;
                                        break;
                                    case 1:
                                        // The projectile is destroyed when flag 1024 and
                                        // GameWorld.isAlternateWorld() disagree; the rest of this
                                        // state still runs in the same frame.
                                        if (GameWorld.isAlternateWorld() && !hasFlag(1024)
                                                || !GameWorld.isAlternateWorld() && hasFlag(1024)) {
                                            destroy();
                                        }
                                        // Kind 24 moves at a fixed speed of 2304 through
                                        // updateMotion(), then also takes the velocity step and
                                        // checks below, ending when posY drops to params[18] or
                                        // less, where it is clamped.
                                        if (params[0] == 24) {
                                            speed = 2304;
                                            updateMotion();
                                        } else if (params[0] == 7) {
                                            // The curve is evaluated in screen coordinates and the
                                            // result becomes the target for moveToTarget(). The
                                            // parameter is params[29] * bezierOne / params[28]:
                                            // with a distance of 150 it is a tenth of bezierOne on
                                            // the first frame and reaches bezierOne on the tenth,
                                            // since params[29] grows by 15 each frame.
                                            GLLib.bezierPoint(GameWorld.worldToScreenX(params[24]),
                                                    GameWorld.worldToScreenY(params[25]),
                                                    GameWorld.worldToScreenX(params[26]),
                                                    GameWorld.worldToScreenY(params[27]),
                                                    GameWorld.worldToScreenX(params[5]),
                                                    GameWorld.worldToScreenY(params[6]),
                                                    params[29] * GLLib.bezierOne / params[28]);
                                            moveTargetX = GLLib.bezierX;
                                            moveTargetY = GLLib.bezierY;
                                            moveToTarget();
                                            params[29] += 15;
                                            // Arrival needs both closeness (15 or less) and posY
                                            // at or past the end point's Y. With a type-20 link
                                            // the projectile goes to state 2 for its follow-up
                                            // spawn; otherwise it is removed with none.
                                            if (GameWorld.distance(posX, posY, params[5], params[6]) <= 15 && posY >= params[6]) {
                                                if (link != null && link.type == 20) {
                                                    state = 2;
                                                } else {
                                                    destroy();
                                                }
                                            }
                                            // Arc projectiles skip the straight-line step, the
                                            // range checks and the leaving-view test below.
                                            break;
                                        }
                                        // Except for kinds 1, 11, 17, 18, 21, 28 and 29, a
                                        // projectile ends when it leaves the view rectangle
                                        // widened by 9216 on every side; params[19] = 0 asks state
                                        // 2 for an impact.
                                        if (params[0] != 17 && params[0] != 18 && params[0] != 21 && params[0] != 11
                                                && params[0] != 1 && params[0] != 28 && params[0] != 29
                                                && !GameWorld.isInsideBounds(posX, posY, GameWorld.viewBounds[0] - 9216,
                                                GameWorld.viewBounds[1] - 9216, GameWorld.viewBounds[2] + 9216,
                                                GameWorld.viewBounds[3] + 9216)) {
                                            params[19] = 0;
                                            if (params[0] == 23) {
                                                // Kind 23 is pinned to the edge it left: params[1]
                                                // smaller than posX >> 8 means it moved toward
                                                // larger X from its origin, so it snaps to
                                                // viewBounds[2]. Kind 23 has no follow-up spawn in
                                                // state 2.
                                                if (params[1] < posX >> 8) {
                                                    posX = GameWorld.viewBounds[2];
                                                } else {
                                                    posX = GameWorld.viewBounds[0];
                                                }
                                                params[19] = 1;
                                            }
                                            state = 2;
                                            break;
                                        }
                                        // Straight movement adds the velocity divided by the
                                        // divisor with integer truncation: params[3] = 768 at
                                        // divisor 2 adds 384, while params[3] = 3 adds 1. posZ
                                        // drops 256 per frame at divisor 1.
                                        posX += params[3] / GameWorld.timeDivisor;
                                        posY += params[4] / GameWorld.timeDivisor;
                                        params[10] += params[12] / GameWorld.timeDivisor;
                                        params[11] += params[13] / GameWorld.timeDivisor;
                                        params[8] += params[12] / GameWorld.timeDivisor;
                                        params[9] += params[13] / GameWorld.timeDivisor;
                                        posZ -= 256 / GameWorld.timeDivisor;
                                        // The trailing point in params[5..6] moves with the same
                                        // velocity only while it is more than 70 away, so it lags
                                        // behind the projectile.
                                        if (GameWorld.distance(posX, posY, params[5], params[6]) > 70) {
                                            params[5] += params[3] / GameWorld.timeDivisor;
                                            params[6] += params[4] / GameWorld.timeDivisor;
                                        }
                                        if (params[0] == 12) {
                                            // Kind 12 ends once it is 160 or more from its origin;
                                            // its position is reset to 0,0, and it has no
                                            // follow-up spawn in state 2.
                                            if (GameWorld.distance(params[1] << 8, params[2] << 8, posX, posY) >= 160) {
                                                posX = 0;
                                                posY = 0;
                                                params[19] = 0;
                                                state = 2;
                                            }
                                            break;
                                        }
                                        // Kinds 15, 17 and 18 fall until posY reaches params[18],
                                        // then land exactly at (params[17], params[18]).
                                        if (params[0] != 15 && params[0] != 17 && params[0] != 18) {
                                            if (params[0] == 22) {
                                                // Kind 22 ends once it is more than 160 from its
                                                // origin and keeps its position, so its state-2
                                                // impact spawns where it stopped.
                                                if (GameWorld.distance(params[1] << 8, params[2] << 8, posX, posY) > 160) {
                                                    params[19] = 0;
                                                    state = 2;
                                                }
                                                break;
                                            }
                                            if (params[0] == 24 && posY <= params[18]) {
                                                state = 2;
                                                posY = params[18];
                                            }
                                            break;
                                        }
                                        if (posY >= params[18]) {
                                            state = 2;
                                            posX = params[17];
                                            posY = params[18];
                                        }
                                        break;
                                    case 2:
                                        // Flag 0x10000 keeps a finished projectile alive in state
                                        // 2. Without it, the unit is destroyed and, depending on
                                        // kind, spawns a follow-up at its position; destroy() runs
                                        // first and the spawn code still reads this unit's fields
                                        // afterward.
                                        if ((flags & 0x10000) == 0) {
                                            destroy();
                                            switch (params[0]) {
                                                case 0:
                                                case 1:
                                                case 6:
                                                case 8:
                                                case 9:
                                                case 10:
                                                case 13:
                                                case 14:
                                                case 16:
                                                case 20:
                                                case 25:
                                                    // params[19] picks the result: 0 spawns a type-22
                                                    // impact only when params[15] is 2 or
                                                    // leavesImpact(params[15]) holds, copying flag 1024
                                                    // onto it; 2 and 3 spawn type-11 units with subtypes
                                                    // 17 and 24; other values spawn nothing.
                                                    if (params[19] == 0) {
                                                        if (params[15] != 2 && !leavesImpact(params[15])) {
                                                            break;
                                                        }
                                                        Unit impact = GameWorld.spawnUnit(posX, posY, 22, 0);
                                                        if (hasFlag(1024)) {
                                                            impact.setFlag(1024);
                                                        }
                                                        break;
                                                    }
                                                    if (params[19] == 2) {
                                                        GameWorld.spawnUnit(posX, posY, 11, 17);
                                                        break;
                                                    }
                                                    if (params[19] == 3) {
                                                        GameWorld.spawnUnit(posX, posY, 11, 24);
                                                    }
                                                    break;
                                                case 3:
                                                case 4:
                                                case 5:
                                                    {
                                                        // Kinds 4 and 5 use blast subtype 3 and overlay
                                                        // animation 4; kind 3 uses subtype 0 and animation
                                                        // 1. Kind 5 sets the blast's params[11] to 1, and
                                                        // the others set it to 4.
                                                        int subType = params[0] == 4 || params[0] == 5 ? 3 : 0;
                                                        Unit blast = GameWorld.spawnUnit(posX, posY, 28, subType);
                                                        Sprite sprite = GameWorld.sprites[28];
                                                        int animIndex = params[0] == 4 || params[0] == 5 ? 4 : 1;
                                                        blast.overlayAnimation = blast.loadAnimation(sprite, blast.overlayAnimation, animIndex, -1);
                                                        blast.params[3] = 100;
                                                        blast.setFlag(2048);
                                                        // On terrain type 12 the blast gets flag 512 and
                                                        // layer 70, the same pair that kind-32 zones give
                                                        // the player.
                                                        if (blast.getTerrainType() == 12) {
                                                            blast.setFlag(512);
                                                            blast.setLayer(70);
                                                        }
                                                        if (params[0] == 5) {
                                                            blast.params[11] = 1;
                                                        } else {
                                                            blast.params[11] = 4;
                                                        }
                                                        // Shake and vibration happen only when isOnScreen(3)
                                                        // holds for this projectile.
                                                        if (isOnScreen(3)) {
                                                            GameWorld.shakeScreen(10, 10, 16);
                                                            GameWorld.vibrate(17);
                                                        }
                                                        break;
                                                    }
                                                case 7:
                                                    // The arc's result depends on its link. A type-22
                                                    // link spawns a type-10 subtype-16 unit at the
                                                    // player's position plus 1 in Y, then hides and
                                                    // stops the player. A type-20 link spawns a type-10
                                                    // subtype-37 unit at the arc's end point, one layer
                                                    // under the player.
                                                    if (link != null && link.type == 22) {
                                                        Unit spawned = GameWorld.spawnUnit(GameWorld.player.posX, GameWorld.player.posY + 1, 10, 16);
                                                        if (spawned != null) {
                                                            spawned.setLayer(GameWorld.player.getDrawLayer());
                                                            GameWorld.player.setHidden(true);
                                                            GameWorld.player.stopMovement();
                                                        }
                                                        break;
                                                    }
                                                    if (link != null && link.type == 20) {
                                                        Unit spawned = GameWorld.spawnUnit(params[5], params[6], 10, 37);
                                                        if (spawned != null) {
                                                            spawned.setLayer(GameWorld.player.getDrawLayer() - 1);
                                                        }
                                                    }
                                                    break;
                                                case 22:
                                                case 29:
                                                    {
                                                        GameWorld.spawnUnit(posX, posY, 22, 0);
                                                        break;
                                                    }
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case 4:
                                        // Fade out, then finish
                                        animation.getSprite().setBlendMode(0, 1);
                                        // params[7] is the alpha; it drops by 20 per frame and the
                                        // state turns to 2 once it is at or below zero. From 255
                                        // the sprite is drawn at 13 alphas, 255 down to 15, and
                                        // the fourteenth frame switches to state 2.
                                        if (params[7] <= 0) {
                                            state = 2;
                                            break;
                                        }
                                        GameWorld.setAlpha(animation.getSprite(), 0, params[7]);
                                        params[7] -= 20;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        updateType4();
                        break;
                    case 5:
                        updateType5();
                        break;
                    case 6:
                        updateType6();
                        break;
                    case 7:
                        updateType7();
                        break;
                    case 9:
                        updateType9();
                        break;
                    case 11:
                        updateType11();
                        break;
                    case 12:
                        updateType12();
                        break;
                    case 13:
                        updateType13();
                        break;
                    case 14:
                        updateType14();
                        break;
                    case 15:
                        updateType15();
                        break;
                    case 16:
                        updateType16();
                        break;
                    case 19:
                        updateType19();
                        break;
                    case 20:
                        updateType20();
                        break;
                    case 22:
                        updateType22();
                        break;
                    case 23:
                        updateType23();
                        break;
                    case 24:
                        updateType24();
                        break;
                    case 26:
                        updateType26();
                        break;
                    case 31:
                        // Type 31 calls GLLib.syncFrame() once for every entry of
                        // GameWorld.blockers that is this unit.
                        for (int index = 0; index < GameWorld.blockerCount; index++) {
                            if (GameWorld.blockers[index] == this) {
                                GLLib.syncFrame();
                            }
                        }
                        break;
                    case 36:
                        updateType36();
                        break;
                    case 37:
                        updateType37();
                        break;
                    case 39:
                        updateType39();
                        break;
                    case 40:
                        {
                            // The partner is fetched each frame and may be null;
                            // updateSwitchArea() runs before the state machine in every frame.
                            Unit partner = GameWorld.getPartner();
                            updateSwitchArea();
                            switch (state) {
                                case 0:
                                    initSwitchArea();
                                    break;
                                case 1:
                                    // State 1 waits until the player or the partner stands in
                                    // activationArea.
                                    if (!GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, activationArea)
                                            && (partner == null || !GameWorld.isPointInRect(partner.posX, partner.posY, activationArea))) {
                                        break;
                                    }
                                    // With params[1] = 0 the switch fires at once on entry. With 1
                                    // it shows icon 127 at the middle of bounds, where (bounds[0]
                                    // + bounds[2]) >> 1 adds before shifting, so 100 and 300 give
                                    // 200, and waits for a key in mask 16416. After one press
                                    // params[1] becomes 0, so later entries fire without a key.
                                    switch (params[1]) {
                                        case 0:
                                            changeState(2);
                                            break;
                                        case 1:
                                            showIcon(127, bounds[0] + bounds[2] >> 1, bounds[1] + bounds[3] >> 1);
                                            if (GameWorld.isKeyPressed(16416)) {
                                                onSwitchPressed();
                                                params[1] = 0;
                                                changeState(2);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    // States 2 and 4 wait for animations 1 and 2 to finish, giving
                                    // the cycle 1, 2, 3, 4 and back to 1.
                                    if (isAnimationDone(1)) {
                                        changeState(3);
                                    }
                                    break;
                                case 3:
                                    // State 3 holds while anyone is inside: without a partner only
                                    // the player must leave, and with one both must be outside.
                                    if (partner == null && !GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, activationArea)
                                            || partner != null
                                            && !GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, activationArea)
                                            && !GameWorld.isPointInRect(partner.posX, partner.posY, activationArea)) {
                                        changeState(4);
                                    }
                                    break;
                                case 4:
                                    if (isAnimationDone(2)) {
                                        changeState(1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                    case 41:
                        updateType41();
                        break;
                    case 43:
                        updateType43();
                        break;
                    case 100:
                        {
                            // Trigger: checks watched units and acts on target units
                            Unit[] watched = new Unit[3];
                            Unit[] targets = new Unit[3];
                            int anyLinked = 0;
                            // Each of three slots pairs a watched unit from params[slot + 3] with
                            // a target from params[slot + 6]. Negative ids leave a slot empty,
                            // except for kind 34, whose own search treats only -1 as empty.
                            for (int slot = 0; slot < 3; slot++) {
                                if (params[0] == 34) {
                                    int wantedId = params[slot + 3];
                                    Unit candidate;
                                    // Kind 34 search: the first unit in GameWorld.units that
                                    // matches wantedId wins, comparing params[6] for type-11 units
                                    // and uniqueId for all others. If none matches, the labeled
                                    // block falls through and candidate becomes null.
                                    search: {
                                        if (wantedId != -1) {
                                            for (int index = 0; index < GameWorld.unitCount; index++) {
                                                candidate = GameWorld.units[index];
                                                if (candidate != null) {
                                                    if (candidate.type == 11) {
                                                        if (candidate.params[6] == wantedId) {
                                                            break search;
                                                        }
                                                    } else if (candidate.uniqueId == wantedId) {
                                                        break search;
                                                    }
                                                }
                                            }
                                        }
                                        candidate = null;
                                    }
                                    watched[slot] = candidate;
                                } else if (params[slot + 3] >= 0) {
                                    watched[slot] = GameWorld.findUnit(params[slot + 3]);
                                }
                                if (params[slot + 6] >= 0) {
                                    targets[slot] = GameWorld.findUnit(params[slot + 6]);
                                }
                                if (watched[slot] != null || targets[slot] != null) {
                                    anyLinked = 1;
                                }
                            }
                            // When no slot resolves, only kinds 6 and 22 go on; all other triggers
                            // do nothing this frame and stay alive to try again.
                            if (anyLinked == 0 && params[0] != 6 && params[0] != 22) {
                                break;
                            }
                            // Exit paths matter: break dispatch leaves the trigger alive, while
                            // break actions or a plain break from this switch reaches the
                            // destroy() after it. Kinds 11 to 14 and 34 rely on that shared
                            // destroy().
                            actions: switch (params[0]) {
                                case 0:
                                    // Kinds 0 and 1 pair slots: target i reacts only when watched
                                    // unit i reports isActivated(). The trigger is never
                                    // destroyed, so it repeats in every frame where that holds.
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (watched[slot] != null && watched[slot].isActivated() && targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    break dispatch;
                                case 1:
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (watched[slot] != null && watched[slot].isActivated() && targets[slot] != null) {
                                            targets[slot].deactivate();
                                        }
                                    }
                                    break dispatch;
                                case 2:
                                    // Kinds 2 and 3 treat an empty watched slot as satisfied, so
                                    // such a target is activated or deactivated every frame;
                                    // otherwise isConditionMet() on the watched unit decides.
                                    // These triggers stay alive.
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (watched[slot] == null) {
                                            if (targets[slot] != null) {
                                                targets[slot].activate();
                                            }
                                        } else if (isConditionMet(watched[slot]) && targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    break dispatch;
                                case 3:
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (watched[slot] == null) {
                                            if (targets[slot] != null) {
                                                targets[slot].deactivate();
                                            }
                                        } else if (isConditionMet(watched[slot]) && targets[slot] != null) {
                                            targets[slot].deactivate();
                                        }
                                    }
                                    break dispatch;
                                case 4:
                                    // Kind 4 fires once when the player's position is in bounds,
                                    // in the same room, and the player is not in state 94. Kind 5
                                    // tests bounds against the player's hitBox instead. Both
                                    // destroy the trigger after acting.
                                    if (isInSameRoom(this, GameWorld.player)
                                            && GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)
                                            && GameWorld.player.state != 94) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (targets[slot] != null) {
                                                targets[slot].activate();
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 5:
                                    if (isInSameRoom(this, GameWorld.player) && GameWorld.rectsIntersect(bounds, GameWorld.player.hitBox)) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (targets[slot] != null) {
                                                targets[slot].deactivate();
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 6:
                                    // The decrement sits inside the condition, so triggerCountdown
                                    // falls by frameTime / 2 only while no event runs and no menu
                                    // is open, or while watchedUnit is in state 2 and the timer is
                                    // not frozen. Example: a countdown of 1000 with frameTime 50
                                    // reaches 0 after 40 such frames. A negative result is clamped
                                    // to 0.
                                    if ((!GameWorld.isEventRunning() && !GameWorld.isMenuOpen()
                                            || watchedUnit != null && watchedUnit.state == 2 && !GameWorld.timerFrozen)
                                            && (triggerCountdown -= GLLib.frameTime / 2) < 0) {
                                        triggerCountdown = 0;
                                    }
                                    // All kind-6 triggers see the same countdown, so each of them
                                    // fires once it is at zero; the targets are activated after
                                    // destroy().
                                    if (triggerCountdown <= 0) {
                                        destroy();
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (targets[slot] != null) {
                                                targets[slot].activate();
                                            }
                                        }
                                    }
                                    break dispatch;
                                case 7:
                                    // Kind 7 activates its targets every frame while the player's
                                    // health, lives and energy are all at or below zero; it is
                                    // never destroyed.
                                    if (GameWorld.player.getHealth() <= 0 && GameWorld.player.getLives() <= 0
                                            && GameWorld.player.getEnergy() <= 0) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (targets[slot] != null) {
                                                targets[slot].activate();
                                            }
                                        }
                                    }
                                    break dispatch;
                                case 8:
                                    // Kinds 8 and 9 need isConditionMet() on every watched unit
                                    // present. Empty slots count as met, so a trigger with only
                                    // targets fires at once. They act on all targets and then
                                    // destroy themselves.
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (watched[slot] != null && !isConditionMet(watched[slot])) {
                                            break dispatch;
                                        }
                                    }
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].activate();
                                        }
                                    }
                                    destroy();
                                    break dispatch;
                                case 9:
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (watched[slot] != null && !isConditionMet(watched[slot])) {
                                            break dispatch;
                                        }
                                    }
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (targets[slot] != null) {
                                            targets[slot].deactivate();
                                        }
                                    }
                                    destroy();
                                    break dispatch;
                                case 10:
                                    // Kind 10 fires while player params[4] is at most a fifth of
                                    // params[3], with integer division: params[3] = 100 fires at
                                    // 20 or less, and params[3] = 7 fires at 1 or less. It stays
                                    // alive and repeats.
                                    if (GameWorld.player.params[4] <= GameWorld.player.params[3] / 5) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (targets[slot] != null) {
                                                targets[slot].activate();
                                            }
                                        }
                                    }
                                    break dispatch;
                                case 11:
                                case 13:
                                case 14:
                                    // Kinds 11, 13 and 14 start a sequence on the first non-null
                                    // target only, then leave through break actions to the
                                    // destroy() after the switch. With no target nothing happens
                                    // and the trigger stays.
                                    if (GameWorld.rectsIntersect(bounds, GameWorld.player.bounds)) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (targets[slot] != null) {
                                                GameWorld.startSequence(targets[slot], 0);
                                                break actions;
                                            }
                                        }
                                    }
                                    break dispatch;
                                case 12:
                                    // Kind 12 walks the slots in order and starts a sequence on
                                    // the first target whose watched slot is empty or passes
                                    // isAltConditionMet(), then is destroyed, so each trigger
                                    // starts at most one sequence.
                                    for (int slot = 0; slot < 3; slot++) {
                                        if (watched[slot] == null) {
                                            if (targets[slot] != null) {
                                                GameWorld.startSequence(targets[slot], 0);
                                                break actions;
                                            }
                                        } else if (isAltConditionMet(watched[slot]) && targets[slot] != null) {
                                            GameWorld.startSequence(targets[slot], 0);
                                            break actions;
                                        }
                                    }
                                    break dispatch;
                                case 21:
                                    // Kind 21 gives each target triggerMark = 1 and layer 70 when
                                    // the player's bounds overlap this trigger in the same room,
                                    // then is destroyed.
                                    if (isInSameRoom(this, GameWorld.player) && GameWorld.rectsIntersect(bounds, GameWorld.player.bounds)) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (targets[slot] != null) {
                                                Unit target = targets[slot];
                                                target.triggerMark = 1;
                                                target.setLayer(70);
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 23:
                                    {
                                        // Kind 23 waits for every watched unit present to be in
                                        // state 4, then spends the shared groupCountdown by the
                                        // full frame time. When it runs out, the watched units and
                                        // this trigger are destroyed, only the first target slot
                                        // is activated, and the world's group state is cleared.
                                        int allMet = 1;
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (watched[slot] != null && watched[slot].state != 4) {
                                                allMet = 0;
                                            }
                                        }
                                        if (allMet != 0 && (groupCountdown -= GLLib.frameTime) <= 0) {
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (watched[slot] != null) {
                                                    watched[slot].destroy();
                                                }
                                            }
                                            destroy();
                                            targets[0].activate();
                                            GameWorld.groupActive = false;
                                            GameWorld.activeGroup = null;
                                        }
                                        break dispatch;
                                    }
                                case 24:
                                    {
                                        // Kind 24 activates all targets in every frame where each
                                        // watched unit present is activated; it is never
                                        // destroyed.
                                        int allMet = 1;
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (watched[slot] != null && !watched[slot].isActivated()) {
                                                allMet = 0;
                                            }
                                        }
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (allMet != 0 && targets[slot] != null) {
                                                targets[slot].activate();
                                            }
                                        }
                                        break dispatch;
                                    }
                                case 25:
                                    // Kinds 25 and 26 fire once the player's position is in bounds
                                    // in the same room: 25 destroys the targets, and 26 sets bit
                                    // 0x10 in their flags. Both then destroy the trigger.
                                    if (isInSameRoom(this, GameWorld.player)
                                            && GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (targets[slot] != null) {
                                                targets[slot].destroy();
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 26:
                                    if (isInSameRoom(this, GameWorld.player)
                                            && GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (targets[slot] != null) {
                                                targets[slot].flags |= 0x10;
                                            }
                                        }
                                        destroy();
                                    }
                                    break dispatch;
                                case 27:
                                    {
                                        // Kind 27 needs every watched unit present to be in this
                                        // room with its position in bounds; a trigger with no
                                        // watched units fires at once.
                                        int allMet = 1;
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (watched[slot] != null
                                                    && (!isInSameRoom(this, watched[slot])
                                                    || !GameWorld.isPointInRect(watched[slot].posX, watched[slot].posY, bounds))) {
                                                allMet = 0;
                                            }
                                        }
                                        if (allMet != 0) {
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (targets[slot] != null) {
                                                    targets[slot].activate();
                                                }
                                            }
                                            destroy();
                                        }
                                        break dispatch;
                                    }
                                case 28:
                                    {
                                        // Kinds 28 and 29 fire when any watched unit reports
                                        // isDestroyed(): 28 activates the targets and 29 destroys
                                        // them, then the trigger is destroyed too.
                                        int anyMet = 0;
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (watched[slot] != null && watched[slot].isDestroyed()) {
                                                anyMet = 1;
                                            }
                                        }
                                        if (anyMet != 0) {
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (targets[slot] != null) {
                                                    targets[slot].activate();
                                                }
                                            }
                                            destroy();
                                        }
                                        break dispatch;
                                    }
                                case 29:
                                    {
                                        int anyMet = 0;
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (watched[slot] != null && watched[slot].isDestroyed()) {
                                                anyMet = 1;
                                            }
                                        }
                                        if (anyMet != 0) {
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (targets[slot] != null) {
                                                    targets[slot].destroy();
                                                }
                                            }
                                            destroy();
                                        }
                                        break dispatch;
                                    }
                                case 34:
                                    {
                                        // Kind 34 fires when any watched unit is in bounds and in
                                        // this room. For a type-20 watched unit, the unit from
                                        // findLinkedUnit(params[6]) is checked first and must also
                                        // be isReady(); failing that, the watched unit itself must
                                        // be ready. Firing activates the targets, and the plain
                                        // break reaches the shared destroy().
                                        int anyMet = 0;
                                        for (int slot = 0; slot < 3; slot++) {
                                            if (watched[slot] != null) {
                                                if (watched[slot].type == 20) {
                                                    Unit linked = findLinkedUnit(watched[slot].params[6]);
                                                    if (linked != null && linked.isReady() && isInSameRoom(this, linked)
                                                            && GameWorld.isPointInRect(linked.posX, linked.posY, bounds)) {
                                                        anyMet = 1;
                                                    } else if (isInSameRoom(this, watched[slot]) && watched[slot].isReady()
                                                            && GameWorld.isPointInRect(watched[slot].posX, watched[slot].posY, bounds)) {
                                                        anyMet = 1;
                                                    }
                                                } else if (isInSameRoom(this, watched[slot])
                                                        && GameWorld.isPointInRect(watched[slot].posX, watched[slot].posY, bounds)) {
                                                    anyMet = 1;
                                                }
                                            }
                                        }
                                        if (anyMet != 0) {
                                            for (int slot = 0; slot < 3; slot++) {
                                                if (targets[slot] != null) {
                                                    targets[slot].activate();
                                                }
                                            }
                                            break;
                                        }
                                        break dispatch;
                                    }
                                default:
                                    break dispatch;
                            }
                            destroy();
                            break;
                        }
                    case 101:
                        updateType101();
                        break;
                    case 103:
                        updateType103();
                        break;
                    case 104:
                        // Zone; params[2] holds its kind
                        switch (params[2]) {
                            // Kind 3 sets the respawn point from params[6] and the direction from
                            // params[8] when params[3] is 1, otherwise clears it, on first overlap
                            // with the player's hitBox, then removes itself.
                            case 3:
                                if (GameWorld.rectsIntersect(GameWorld.player.hitBox, bounds)) {
                                    if (params[3] == 1) {
                                        GameWorld.setRespawnPoint(params[6]);
                                        GameWorld.setRespawnDirection(params[8]);
                                    } else {
                                        GameWorld.clearRespawnPoint();
                                    }
                                    destroy();
                                }
                                break;
                            case 4:
                                // Kind 4 counts in two phases. While params[9] equals params[8] it
                                // waits, and each frame with counterActive nonzero raises
                                // params[8]. Once they differ, params[9] drops each frame and at
                                // zero the level finishes. Example: both start at 30, one active
                                // frame makes params[8] 31, and the level ends 30 frames later. If
                                // params[9] starts above params[8], it first counts down to
                                // params[8] and waits there.
                                if (params[9] != params[8]) {
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        GameWorld.finishLevel();
                                        destroy();
                                    }
                                    break;
                                }
                                if (counterActive != 0) {
                                    params[8]++;
                                }
                                break;
                            case 5:
                                // Kind 5 is a pickup: on overlap with the player's bounds it sets
                                // bit params[10] in collectedMask and sessionCollectedMask. Java
                                // keeps only the low five bits of a shift count, so params[10] = 3
                                // sets 8 and params[10] = 35 also sets 8.
                                if (GameWorld.rectsIntersect(GameWorld.player.bounds, bounds)) {
                                    GameWorld.player.pickedUpItem = true;
                                    GameWorld.collectedMask |= 1 << params[10];
                                    GameWorld.sessionCollectedMask |= 1 << params[10];
                                    destroy();
                                }
                                break;
                            case 6:
                                if (GameWorld.rectsIntersect(GameWorld.player.hitBox, bounds)) {
                                    // Kind 6 locks the camera with params[6] when params[3] is 1
                                    // and unlocks it otherwise, once on overlap, then removes
                                    // itself.
                                    GameWorld.setCameraLock(params[3] == 1, params[6]);
                                    destroy();
                                }
                                break;
                            case 7:
                                // Kind 7 does not test position: every frame it makes itself, or
                                // null, the player's currentZone according to params[3], unless
                                // bit 65536 is set.
                                if (!hasFlag(65536)) {
                                    if (params[3] == 1) {
                                        GameWorld.player.currentZone = this;
                                    } else {
                                        GameWorld.player.currentZone = null;
                                    }
                                }
                                break;
                            case 10:
                                // Kind 10 writes player params[1] every frame, 1 inside and -1
                                // outside, so when there are several such zones the one updated
                                // last in a frame decides.
                                if (isInSameRoom(this, GameWorld.player)
                                        && GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    GameWorld.player.params[1] = 1;
                                    break;
                                }
                                GameWorld.player.params[1] = -1;
                                break;
                            case 11:
                                // Kind 11 takes over a player inside it who is not climbing,
                                // jumping or in state 24. It sets its own direction from
                                // params[7], turns the player unless the player is in state 5,
                                // stops the player's running and speed, and becomes the player's
                                // carrier. Leaving releases the carrier only if it is this zone,
                                // so overlapping zones do not clear each other.
                                if (isInSameRoom(this, GameWorld.player) && !GameWorld.player.isClimbing()
                                        && !GameWorld.player.isJumping() && GameWorld.player.state != 24
                                        && !GameWorld.player.isJumping()
                                        && GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    direction = GLLib.toDirection(params[7]);
                                    if (GameWorld.player.state != 5) {
                                        GameWorld.player.direction = direction;
                                    }
                                    GameWorld.player.setRunning(false);
                                    GameWorld.player.clearHorizontalSpeed();
                                    GameWorld.player.clearVerticalSpeed();
                                    GameWorld.player.carrier = this;
                                } else if (GameWorld.player.carrier == this) {
                                    GameWorld.player.carrier = null;
                                }
                                // updateZone11() runs every frame, whether or not the player is
                                // inside.
                                updateZone11();
                                break;
                            case 12:
                                updateZone12();
                                break;
                            case 13:
                                // Kind 13 marks the player and stores itself in the player's link
                                // while the player is inside. On leaving it clears the mark only
                                // if it is still that link, and the link field itself stays set.
                                if (isInSameRoom(this, GameWorld.player)
                                        && GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    ((Unit) GameWorld.player).triggerMark = 1;
                                    GameWorld.player.link = this;
                                    break;
                                }
                                if (this == GameWorld.player.link) {
                                    ((Unit) GameWorld.player).triggerMark = 0;
                                }
                                break;
                            case 14:
                                if (GameWorld.rectsIntersect(bounds, GameWorld.player.hitBox)) {
                                    // Kind 14 deals damage 40 in every frame of overlap with the
                                    // player's hitBox. invulnerableTime is raised to 16 only once
                                    // it has run out, so it is not extended while it is still
                                    // running, and the whole 800 by 480 screen flashes.
                                    damage(GameWorld.player, 40, 0, 0, 0, -1);
                                    if (GameWorld.player.invulnerableTime <= 0) {
                                        GameWorld.player.invulnerableTime = 16;
                                    }
                                    GameWorld.flashScreen(8, 85, 90, 0, 0, 800, 480);
                                }
                                break;
                            case 15:
                                updateZone15();
                                break;
                            case 18:
                                // Kind 18 switches the current region to the one with id
                                // getProperty(15) when the player is inside and that region is not
                                // already current; an unknown id leaves the region unchanged.
                                if (isInSameRoom(this, GameWorld.player)
                                        && GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)
                                        && (GameWorld.currentRegion == null || GameWorld.currentRegion.id != getProperty(15))) {
                                    Region region = findRegion(getProperty(15));
                                    if (region != null) {
                                        GameWorld.currentRegion = region;
                                    }
                                }
                                break;
                            case 19:
                                // Kind 19 puts an overlapping player into state 74, skipping the
                                // call when the player is already in that state.
                                if (GameWorld.player.state != 74 && GameWorld.rectsIntersect(bounds, GameWorld.player.bounds)) {
                                    GameWorld.player.setState(74);
                                }
                                break;
                            case 20:
                                // Kind 20 plays effect 3 every frame and cancels each live
                                // projectile inside bounds, except kinds 7, 20, 21 and 28. The
                                // projectile is put in state 2, so its own next update runs its
                                // state-2 finish, and this zone adds an impact and a type-4 unit
                                // at a point moved by up to 4608 on each axis.
                                playEffect(3);
                                for (int index = 0; index < GameWorld.projectileCount; index++) {
                                    Unit projectile = GameWorld.projectiles[index];
                                    if (projectile != null && projectile.state != 2 && projectile.params[0] != 28
                                            && projectile.params[0] != 20 && projectile.params[0] != 21
                                            && GameWorld.isUnitInRect(projectile, bounds) && projectile.params[0] != 7) {
                                        projectile.state = 2;
                                        int burstX = projectile.posX + GLLib.random(-4608, 4608);
                                        int burstY = projectile.posY + GLLib.random(-4608, 4608);
                                        GameWorld.spawnUnit(burstX, burstY, 22, 0);
                                        GameWorld.spawnUnit(burstX, burstY, 4, GameWorld.random(11, 12));
                                    }
                                }
                                break;
                            case 21:
                                updateZone21();
                                break;
                            case 22:
                                updateZone22();
                                break;
                            case 26:
                                {
                                    // Kind 26 applies terrain params[6] to its bounds when
                                    // getTerrainType() reports something else, sends a player
                                    // standing inside to state 74 if the new terrain is 2, and is
                                    // then removed. If the terrain already matches, it stays and
                                    // checks again next frame.
                                    int terrain = params[6];
                                    if (terrain != getTerrainType()) {
                                        GameWorld.setAreaTerrain(bounds[0], bounds[1], bounds[2], bounds[3], terrain);
                                        if (terrain == 2 && GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                            GameWorld.player.setState(74);
                                        }
                                        destroy();
                                    }
                                    break;
                                }
                            case 28:
                                // Kind 28 shakes the screen with params[6], params[7] and
                                // params[9] the first time the player's position is inside, then
                                // removes itself.
                                if (GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    GameWorld.shakeScreen(params[6], params[7], params[9]);
                                    destroy();
                                }
                                break;
                            case 31:
                                // Kind 31 switches flying on entry: with params[3] = 1 a player
                                // who is not flying starts state 51, otherwise a flying player
                                // goes to state 2, and state 126 blocks both. The zone stays and
                                // checks every frame.
                                if (GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    if (params[3] == 1) {
                                        if (!GameWorld.player.isFlying() && GameWorld.player.state != 126) {
                                            GameWorld.player.setState(51);
                                        }
                                    } else if (GameWorld.player.isFlying() && GameWorld.player.state != 126) {
                                        GameWorld.player.setState(2);
                                    }
                                }
                                break;
                            case 32:
                                // Kind 32 sets or clears player flag 512, with layer 70 or 20,
                                // according to params[3], and only when the flag actually changes,
                                // so the layer is not reset every frame.
                                if (GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    if (params[3] == 1) {
                                        if (!GameWorld.player.hasFlag(512)) {
                                            GameWorld.player.setFlag(512);
                                            GameWorld.player.setLayer(70);
                                        }
                                    } else if (GameWorld.player.hasFlag(512)) {
                                        GameWorld.player.clearFlag(512);
                                        GameWorld.player.setLayer(20);
                                    }
                                }
                                break;
                            case 34:
                                // Linked units are looked up lazily and kept once found. Either
                                // may be absent.
                                if (link == null) {
                                    link = GameWorld.findUnit(params[16]);
                                }
                                if (secondLink == null) {
                                    secondLink = GameWorld.findUnit(params[15]);
                                }
                                // While the player is inside, the two linked units get opposite
                                // calls every frame, chosen by params[3].
                                if (GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    if (params[3] == 1) {
                                        if (link != null) {
                                            link.activate();
                                        }
                                        if (secondLink != null) {
                                            secondLink.deactivate();
                                        }
                                    } else {
                                        if (link != null) {
                                            link.deactivate();
                                        }
                                        if (secondLink != null) {
                                            secondLink.activate();
                                        }
                                    }
                                }
                                break;
                            case 36:
                                // Kind 36 looks up link (params[16]) and carrier (params[15]) only
                                // while the player is inside, then moves both to layer params[14];
                                // nothing restores their layers when the player leaves.
                                if (GameWorld.isPointInRect(GameWorld.player.posX, GameWorld.player.posY, bounds)) {
                                    if (link == null) {
                                        link = GameWorld.findUnit(params[16]);
                                    }
                                    if (carrier == null) {
                                        carrier = GameWorld.findUnit(params[15]);
                                    }
                                    if (link != null) {
                                        link.setLayer(params[14]);
                                    }
                                    if (carrier != null) {
                                        carrier.setLayer(params[14]);
                                    }
                                }
                                break;
                            case 40:
                                // Kind 40 counts params[9] down only in frames of overlap; at zero
                                // it reloads from params[8] and spawns a type-49 subtype-67 unit
                                // at a random point within 5120 of the player on each axis.
                                // Example: params[8] = 30 spawns once every 30 overlapping frames.
                                if (GameWorld.rectsIntersect(GameWorld.player.hitBox, bounds)) {
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        params[9] = params[8];
                                        GameWorld.spawnUnit(GameWorld.random(GameWorld.player.posX - 5120, GameWorld.player.posX + 5120),
                                                GameWorld.random(GameWorld.player.posY - 5120, GameWorld.player.posY + 5120), 49, 67);
                                    }
                                }
                                break;
                            case 41:
                                if (GameWorld.rectsIntersect(GameWorld.player.hitBox, bounds)) {
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        // Kind 41 reloads its countdown with
                                        // GameWorld.random(params[8] - 5, params[8] + 5) and
                                        // spawns a type-35 subtype-3 unit at a random 800 by 480
                                        // screen point converted to world coordinates, with shake
                                        // and vibration.
                                        params[9] = GameWorld.random(params[8] - 5, params[8] + 5);
                                        GameWorld.spawnUnit(GameWorld.screenToWorldX(GameWorld.random(0, 800)),
                                                GameWorld.screenToWorldY(GameWorld.random(0, 480)), 35, 3);
                                        GameWorld.shakeScreen(4, 4, 4);
                                        GameWorld.vibrate(17);
                                    }
                                }
                                break;
                            case 42:
                                if (GameWorld.rectsIntersect(GameWorld.player.hitBox, bounds)) {
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        params[9] = params[8];
                                        int spawnX = GameWorld.random(GameWorld.player.posX - 5120, GameWorld.player.posX + 5120);
                                        int spawnY = GameWorld.random(GameWorld.player.posY - 5120, GameWorld.player.posY + 5120);
                                        // Kind 42 reuses a unit from findIdleUnit(2) only when it
                                        // is in state 9. The unit is moved near the player before
                                        // the side search, so it stays there even if no side is
                                        // found.
                                        Unit unit = findIdleUnit(2);
                                        if (unit != null && unit.state == 9) {
                                            unit.posX = spawnX;
                                            unit.posY = spawnY;
                                            int side = GameWorld.random(0, 3);
                                            int checkY = spawnY;
                                            int checkX = spawnX;
                                            // Look for a diagonal side whose tile is of type 1
                                            for (int attempt = 0; attempt < 4; attempt++) {
                                                side = (side + attempt) % 4;
                                                switch ((side << 1) + 1) {
                                                    case 1:
                                                        checkY = spawnY - 57600;
                                                        checkX = spawnX + 32000;
                                                        break;
                                                    case 3:
                                                        checkY = 57600 + spawnY;
                                                        checkX = spawnX + 32000;
                                                        break;
                                                    case 5:
                                                        checkX = spawnX - 32000;
                                                        checkY = 57600 + spawnY;
                                                        break;
                                                    case 7:
                                                        checkY = spawnY - 57600;
                                                        checkX = spawnX - 32000;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // The tile lookup shifts coordinates right by 8, the
                                                // same scale as the projectile origins in params[1]
                                                // and params[2].
                                                if (GameWorld.getTileType(checkX >> 8, checkY >> 8) == 1) {
                                                    break;
                                                }
                                                side = -1;
                                            }
                                            // Only a found side starts action 13 and stores its
                                            // code in the unit's params[1].
                                            if (side != -1) {
                                                unit.startAction(13);
                                                unit.params[1] = (side << 1) + 1;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 43:
                                if (GameWorld.rectsIntersect(GameWorld.player.hitBox, bounds)) {
                                    params[9]--;
                                    if (params[9] <= 0) {
                                        params[9] = params[8];
                                        // Kind 43 places a unit from findIdleUnit(3) that is in
                                        // state 9 directly above the player at posY - 25600 and
                                        // starts action 10, once per params[8] frames of overlap.
                                        Unit unit = findIdleUnit(3);
                                        if (unit != null && unit.state == 9) {
                                            unit.posX = GameWorld.player.posX;
                                            unit.posY = GameWorld.player.posY - 25600;
                                            unit.startAction(10);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 106:
                        updateType106();
                        break;
                    case 107:
                        updateType107();
                        break;
                    case 109:
                        updateType109();
                        break;
                    case 110:
                        // Type 110 has no behaviour.
                        if (params[6] == 1) {}
                        break;
                    case 113:
                        updateType113();
                        break;
                    case 114:
                        updateType114();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Moves the unit through setPosition(x, y, layer, true); depth is not used.
     */
    public final void moveTo(int x, int y, int depth, int layer) {
        setPosition(x, y, layer, true);
    }
}
