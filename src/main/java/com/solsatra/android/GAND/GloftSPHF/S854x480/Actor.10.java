/*
 * Actor keeps one game entity's position, state number, links to other actors and path nodes, and
 * a params array whose slots mean different things in each behaviour shown here.
 * updateLockOnMarker runs a two-state cursor that follows the player's locked target, either
 * cycling through that target's aim points or sitting on its first anchor. updateLogic is a combat
 * state machine: each call it ticks the countdown slots, picks a target, may switch state through
 * setState4, runs the current state's branch and finally calls updateRoute. drawScrolling draws a
 * tiled, parallax or offset background inside a clip clamped to an 854x480 screen, and
 * tryTriggerSpawn makes a weighted random pick of a type and spawns one follower at a time. The
 * static sharedIndexListZ is built in lock-on state 0 and read in state 1, and GameCore.player is
 * read and written throughout.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor {
    /**
     * Added to the computed level in updateLogic state 0 for actors whose uniqueId is below 10000,
     * with the sum clamped to 0..9.
     */
    static int globalSeed;
    /**
     * Static, so every Actor reads the same list: aim frames followed by zero entries, built in
     * lock-on state 0 and indexed by params[0] in state 1.
     */
    private static int[] sharedIndexListZ;
    /**
     * When set, receives trySpawnBonus in death state 16 from actors whose uniqueId is 10000 or
     * more.
     */
    static Actor leader;
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    int deltaX;
    int deltaY;
    int drawX;
    int drawY;
    private int savedZ;
    /**
     * Slot meanings depend on the behaviour. In the lock-on cursor slot 0 is the aim index and
     * slots 1 and 2 the offset from the target. In updateLogic slots 1 and 2 start equal and slot
     * 1 is compared with fractions of slot 2, while slots 12 to 20 and 34 are countdowns. In
     * drawScrolling slots 2 to 8 hold offsets, the area size and the mode. In tryTriggerSpawn
     * slots 1 to 4 hold the type mask, chance, reload and countdown.
     */
    int[] params;
    int[] altBounds;
    int[] hitBox;
    /**
     * Palette index passed to animator.setPalette in drawScrolling, switched by the params[29]
     * countdown in updateLogic.
     */
    private int phase;
    /**
     * Decremented on death, copied from the target in state 18, and set to 70 on a follower
     * spawned while flag 512 is set.
     */
    int timer;
    int uniqueId;
    /**
     * Path node used by the chase, charge and state 18 branches; state 1 clears it before chasing
     * begins.
     */
    PathNode waypoint;
    Actor target;
    /**
     * Path node walked in state 21; it is chosen through params[33] and its speed and scriptId are
     * read there.
     */
    public PathNode target2;
    MapSoundRenderer animator;
    ScriptPlayer effect;
    /**
     * The one follower spawned by tryTriggerSpawn; no new spawn happens until it is cleared, which
     * occurs when it gains flag 65536.
     */
    Actor followTarget;
    /**
     * Four-int rectangle; drawScrolling mode 2 tests it against GameCore.viewRect, and grab state
     * 13 reads the player's copy through centerX and slot 1.
     */
    int[] bounds = new int[4];

    // Keeps the lock-on marker attached to the actor the player has locked onto.
    private void updateLockOnMarker() {
        // The target is re-read every frame. If it carries flag 65536 the lock is dropped and the
        // rest of this frame's work is skipped.
        target = GameCore.player.lockedTarget;
        if (target != null && target.hasFlag(65536)) {
            GameCore.player.lockedTarget = null;
        } else {
            // Flag 16 is cleared and set again when a modal popup is open, there is no target, or
            // the player is in state 17 or 18; since && binds tighter than ||, the three popup
            // tests form one condition.
            clearFlag(16);
            if (GameCore.popup != null && GameCore.popup.isOpen() && GameCore.popupModal || target == null
                    || GameCore.player.state == 17 || GameCore.player.state == 18) {
                addFlag(16);
            } else {
                // State 0 sets up the cursor for a new target and state 1 tracks it; state 1 drops
                // back to 0 when a non-aim-point cursor has played past animation 8.
                switch (state) {
                    case 0:
                        target = GameCore.player.lockedTarget;
                        if (target != null) {
                            // The animator is created on the first lock and then reused for later
                            // targets.
                            if (animator == null) {
                                animator = new MapSoundRenderer(GameCore.sprites[9], 0, 0);
                            }
                            // Targets with aim points get a cursor that walks between points,
                            // while other targets get animation 5 pinned to anchor 0.
                            if (hasAimPoints(target.kind)) {
                                // The list holds every aimFrames entry followed by `extra` zeros.
                                // For example, 5 aim frames and 2 extra give 7 entries, and the
                                // last two make state 1 show animation 4 instead of 3.
                                int extra = GameCore.extraFrames(GameCore.equipIndex(GameCore.player.getEquipped()));
                                sharedIndexListZ = new int[Tables.aimFrames.length + extra];
                                int length = Tables.aimFrames.length;
                                for (int i = 0; i < length; i++) {
                                    sharedIndexListZ[i] = Tables.aimFrames[i];
                                }
                                for (int i = 0; i < extra; i++) {
                                    sharedIndexListZ[length + i] = 0;
                                }
                                setAnimation(3, -1);
                                params[0] = 0;
                                if (target != null) {
                                    posX = target.posX;
                                    posY = target.posY;
                                    // Kind 1 targets in state 24 or 25 ask getAimSprite for the
                                    // alternate pose, and the same test is repeated in state 1.
                                    boolean altPose = target.kind == 1 && (target.state == 24 || target.state == 25);
                                    if (target.getAimSprite(altPose) != null) {
                                        // The frame's offset is converted with GLLib.toFixed
                                        // before being added, so posX and posY are in the same
                                        // fixed-point units as the target's position.
                                        int[] offset = getAimOffset(sharedIndexListZ[params[0]]);
                                        posX += GLLib.toFixed(offset[0]);
                                        posY += GLLib.toFixed(offset[1]);
                                    }
                                    // The offset from the target is stored so that state 1 can
                                    // carry the cursor along when the target moves.
                                    params[1] = posX - target.posX;
                                    params[2] = posY - target.posY;
                                }
                            } else {
                                animator.setAnim(5, 1);
                                posX = target.getAnchorX(0);
                                posY = target.getAnchorY(0);
                            }
                            // State 1 is entered only when a target was found, so state 0 retries
                            // every frame until one exists.
                            state = 1;
                        }
                        break;
                    case 1:
                        {
                            Timer2 hero = GameCore.player;
                            if (hasAimPoints(target.kind)) {
                                int[] frames = sharedIndexListZ;
                                // The index is reset to 0 when it points past the last entry of
                                // the shared list.
                                if (params[0] > frames.length - 1) {
                                    params[0] = 0;
                                }
                                int frame = frames[params[0]];
                                // The current frame value is published on the player object as
                                // cursorFrame.
                                hero.cursorFrame = frame;
                                if (frame != 0) {
                                    GameCore.randomBetween(64, 100);
                                }
                                Actor locked = GameCore.player.lockedTarget;
                                if (locked.hasFlag(65536)) {
                                    GameCore.player.lockedTarget = null;
                                } else {
                                    // The cursor first moves with the target by the stored offset,
                                    // then may step toward the current aim point.
                                    posX = locked.posX + params[1];
                                    posY = locked.posY + params[2];
                                    // Stepping toward the aim point is skipped while the player is
                                    // in state 38, unless the locked actor is in state 5 or 50.
                                    if (GameCore.player.state != 38 || locked.state == 5 || locked.state == 50) {
                                        int aimX = locked.posX;
                                        int aimY = locked.posY;
                                        int[] lockFrames = sharedIndexListZ;
                                        int count = lockFrames.length;
                                        if (locked.getAimSprite(locked.kind == 1 && (locked.state == 24 || locked.state == 25)) != null) {
                                            int[] offset = getAimOffset(lockFrames[params[0]]);
                                            aimX += GLLib.toFixed(offset[0]);
                                            aimY += GLLib.toFixed(offset[1]);
                                        }
                                        // The step size is 2048 for kind 41 and 1024 otherwise.
                                        // When stepTowards returns true, the loop below searches
                                        // forward with wrap-around for the next frame that
                                        // isFrameEnabled accepts; kind 41 accepts any frame, so
                                        // with 4 entries and index 3 it moves to index 0.
                                        if (stepTowards(aimX, aimY, locked.kind == 41 ? 2048 : 1024)) {
                                            // move on to the next usable aim point
                                            int next = params[0];
                                            while (true) {
                                                if (++next >= count) {
                                                    next = 0;
                                                }
                                                if (locked.kind == 41 || isFrameEnabled(lockFrames[next], locked.params[16])) {
                                                    params[0] = next;
                                                    break;
                                                }
                                            }
                                        }
                                        // The offset is stored again after the move, so the next
                                        // frame's follow step keeps the progress made toward the
                                        // aim point.
                                        params[1] = posX - locked.posX;
                                        params[2] = posY - locked.posY;
                                    }
                                }
                                // A zero entry shows animation 4 and any other entry shows
                                // animation 3.
                                if (frame == 0) {
                                    setAnimation(4, -1);
                                    break;
                                }
                                setAnimation(3, -1);
                                break;
                            }
                            // For targets without aim points the cursor plays animations 4 to 8.
                            // While the player aims in state 38 it advances one animation every
                            // third frame up to 8. While aiming in other states it steps back, for
                            // example 8, 7, 6, 5, then snaps to 4. When the player is not aiming,
                            // each finished animation advances it, and going past 8 returns to
                            // state 0.
                            hero.cursorFrame = 3;
                            int anim;
                            if (GameCore.player.isAiming()) {
                                if (GameCore.player.state == 38) {
                                    if (GLLib.frameCounter % 3 == 0) {
                                        anim = currentAnimation() + 1;
                                        if (anim <= 8) {
                                            setAnimation(anim, 1);
                                        }
                                    }
                                } else if (currentAnimation() <= 5) {
                                    if (currentAnimation() != 4) {
                                        setAnimation(4, 1);
                                    }
                                } else {
                                    anim = currentAnimation() - 1;
                                    if (anim >= 5) {
                                        setAnimation(anim, 1);
                                    }
                                }
                            } else if (animator.isFinished()) {
                                anim = currentAnimation() + 1;
                                if (anim > 8) {
                                    state = 0;
                                } else {
                                    setAnimation(anim, 1);
                                }
                            }
                            // The position is re-read from anchor 0 each frame, so this cursor
                            // keeps no offset of its own.
                            posX = target.getAnchorX(0);
                            posY = target.getAnchorY(0);
                            break;
                        }
                    default:
                        break;
                }
            }
        }
    }

    private boolean isStateTwo() {
        return state == 2;
    }

    /**
     * Kind 0 builds a Timer2, the type that GameCore.player has, and any other kind builds a plain
     * Actor; both are loaded from data and registered with GameCore.addActor. Kind 2 yields null
     * once GameCore.actorCount reaches 60, so callers must handle null, and kind 102 is loaded but
     * never registered.
     */
    public static Actor create(int kind, short[] data) {
        Actor result;

        if (kind == 0) {
            result = new Timer2();
            result.load(kind, data);
            GameCore.addActor(result);
        } else {
            if (kind == 2 && GameCore.actorCount >= 60) {
                result = null;
            } else {
                result = new Actor();
                result.load(kind, data);
                if (kind != 102) {
                    GameCore.addActor(result);
                }
            }
        }

        return result;
    }

    /**
     * Moves the player onto this actor's x and one unit below it when params[5] is 0, 1 or 7, or
     * one unit above it when params[5] is 2 to 6. Any other value leaves the player where it is.
     * It is called when a grab starts and when it ends.
     */
    private void resetAnimState() {
        switch (params[5]) {
            case 0:
            case 1:
            case 7:
                GameCore.player.posY = posY + 1;
                GameCore.player.posX = posX;
                break;
            case 2:
            case 3:
            case 4:
                GameCore.player.posY = posY - 1;
                GameCore.player.posX = posX;
                break;
            case 5:
            case 6:
                GameCore.player.posY = posY - 1;
                GameCore.player.posX = posX;
                break;
        }
    }

    private void updateLogic() {
        // The whole update is skipped on any frame where updateSpeech returns true.
        if (!updateSpeech()) {
            setChildPassive();
            // In level mode 5 the target is the actor whose id is params[32], falling back to the
            // player when none is found.
            if (GameCore.levelMode(GameCore.levelId) == 5) {
                target = GameCore.findActor(params[32]);
                if (target == null) {
                    target = GameCore.player;
                }
            } else {
                target = GameCore.findTarget(this);
            }
            attackNearby();
            // Each countdown slot drops by one per call and stops at 0. Slot 15 gates the charge,
            // 16 the grab, 17 state 18, 20 state 3 and 34 state 22, and slot 12 is reset to 16
            // after attacks.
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
            // Params[29] counts down only while it is 0 or more. Starting from 4 it gives phase 1,
            // then phase 2 for three calls, then reaches -1 and restores phase from params[6],
            // after which the block stays idle until the slot is set again.
            if (params[29] >= 0) {
                --params[29];
                if (params[29] < 0) {
                    phase = params[6];
                } else if (params[29] < 3) {
                    phase = 2;
                } else {
                    phase = 1;
                }
            }
            // In any state outside this list, a path node of type 1 whose id is params[33] sends
            // the actor into state 21 to walk to it.
            final boolean notBusy = state != 3 && state != 16 && state != 17 && state != 0 && state != 15 && state != 21 && state != 22 && state != 7;
            if (notBusy) {
                final PathNode wayPoint = findPathNodeById(params[33]);
                if (wayPoint != null && wayPoint.type == 1) {
                    target2 = wayPoint;
                    if (target2 != null) {
                        target2.computeFScore();
                    }
                    setState4(21);
                }
            }
            // A grab (state 10) starts only when the grab cooldown is over, the target is the
            // living, hittable player, and params[1] has fallen to a third of params[2] or less,
            // for example 30 or less when params[2] is 90. It also requires that the actor is not
            // shielded and is in none of the listed states.
            if (params[16] <= 0 && target == GameCore.player && canEngage(this, target, true) && GameCore.player.params[4] > 0 && !GameCore.player.isInvulnerable() && params[1] <= params[2] / 3 && !isShielded(this) && state != 16 && state != 17 && state != 0 && state != 3 && state != 18 && state != 19 && state != 20 && state != 7 && (state < 10 || state > 14)) {
                setState4(10);
            }
            switch (state) {
                case 0:
                    // State 0 runs once. For uniqueId below 10000 it shifts the level by
                    // globalSeed and, unless GameCore.keepsHealth, seeds params[1] and params[2]
                    // with the same action code. A positive params[4] starts its script once and
                    // is then set to -1.
                    int level = GameCore.levelOf(this);
                    if (uniqueId < 10000) {
                        level = GameCore.clamp(level + Actor.globalSeed, 0, 9);
                        if (!GameCore.keepsHealth()) {
                            final int getActionCode = getActionCode(this, level, 0);
                            params[1] = getActionCode;
                            params[2] = getActionCode;
                        }
                    }
                    params[3] = level;
                    if (params[4] > 0) {
                        effect = new ScriptPlayer();
                        effect.start(ScriptPlayer.indexOfScript(params[4]));
                        effect.clearSkip();
                        params[4] = -1;
                    }
                    setState4(1);
                    break;
                case 1:
                    // The actor idles until isExpired and the player's params[4] is positive. It
                    // then clears the waypoint and sets params[31] to 70, the percent chance of a
                    // repeat charge in state 6.
                    if (isExpired() && GameCore.player.params[4] > 0) {
                        waypoint = null;
                        params[31] = 70;
                        setState4(2);
                        break;
                    }
                    break;
                case 2:
                    // With a waypoint the actor walks it. When the player is in state 127 and
                    // there is no waypoint, it returns to state 1.
                    if ((waypoint != null ? 1 : 0) != 0 || GameCore.player.state == 127) {
                        if (waypoint != null) {
                            updateTargetAngle(waypoint.x, waypoint.y);
                            final boolean m = moveWithDefaultClearance(waypoint.x, waypoint.y, initStateTimer());
                            final int dist = GameCore.pointDistance(waypoint.x, waypoint.y, posX, posY);
                            // A failed move once params[17] is spent leads to state 18. Within 51
                            // units it either strikes (state 8) or, if it cannot engage, also goes
                            // to state 18.
                            if (!m && params[17] <= 0) {
                                setState4(18);
                            } else if (dist < 51) {
                                if (canEngage(this, target, true)) {
                                    setState4(8);
                                } else if (params[17] <= 0) {
                                    setState4(18);
                                }
                            }
                            break;
                        } else {
                            setState4(1);
                            break;
                        }
                    } else {
                        // Chasing: within 108 units a path to the target is set. Between 180 and
                        // 252 a charge (state 4) starts when params[15] allows. Between 144 and
                        // 288, with params[1] at two thirds of params[2] or less (60 for 90),
                        // state 18 starts.
                        alignToTarget(target);
                        final boolean m = moveWithDefaultClearance(target.posX, target.posY, initStateTimer());
                        if (GameCore.distance(target, this) <= 108) {
                            setPath(target.posX, target.posY);
                        } else if (params[15] <= 0 && target == GameCore.player && canEngage(this, target, true) && !GameCore.player.isInvulnerable() && GameCore.inRange(GameCore.distance(target, this), 180, 252)) {
                            setState4(4);
                        } else if (params[17] <= 0 && target == GameCore.player && !GameCore.player.isInvulnerable() && GameCore.player.state != 24 && GameCore.player.params[4] > 0 && params[1] <= (params[2] << 1) / 3 && GameCore.inRange(GameCore.distance(target, this), 144, 288)) {
                            setState4(18);
                        }
                        // A failed move is checked after the range tests, so it can replace
                        // whatever state they chose.
                        if (!m && params[17] <= 0) {
                            setState4(18);
                            break;
                        }
                        break;
                    }
                // The actor waits for params[20] to expire, then returns to its previous state.
                // After a charge (5 or 6) it goes to idle with a 192-frame charge cooldown, and
                // after state 7 it goes to idle.
                case 3:
                    if (params[20] <= 0) {
                        restoreTarget();
                        if (prevState == 5 || prevState == 6) {
                            setState4(1);
                            params[15] = 192;
                            break;
                        } else if (prevState == 7) {
                            setState4(1);
                            break;
                        } else {
                            setState4(prevState);
                            break;
                        }
                    }
                    break;
                case 4:
                    // The wind-up animation must finish and the target must still be the player
                    // before the charge path is set and state 5 begins.
                    if (animator.isFinished() && target != null && target == GameCore.player) {
                        setPath(target.posX, target.posY);
                        updateTargetAngle(waypoint.x, waypoint.y);
                        setState4(5);
                        break;
                    }
                    break;
                case 5:
                    // The charge moves by deltaX and deltaY. If moveWithSensors returns true, the
                    // charge stops, the deltas are zeroed and the charge cooldown is set. Within
                    // 51 units of the waypoint, or with no waypoint, it switches to the strike
                    // state 6.
                    restorePosition2();
                    updateTargetAngle(posX + deltaX, posY + deltaY);
                    if (moveWithSensors()) {
                        clearAttachments();
                        deltaY = (deltaX = 0);
                        setState4(1);
                        params[15] = 192;
                        break;
                    }
                    if (waypoint == null || GameCore.pointDistance(waypoint.x, waypoint.y, posX, posY) <= 51) {
                        setState4(6);
                        break;
                    }
                    break;
                case 6:
                    // Once the strike animation ends, a charge that did not hit (params[30] still
                    // 1) may repeat if a 1..100 roll is at or under params[31], and each repeat
                    // lowers the chance by 30: 70, 40, 10.
                    if (animator.isFinished()) {
                        if (isExpired()) {
                            if (params[30] == 1 && params[31] > 0 && GLLib.randomInRange(1, 100) <= params[31]) {
                                params[31] -= 30;
                                setState4(4);
                                updateTargetAngle(target.posX, target.posY);
                                break;
                            }
                            setState4(1);
                            break;
                        }
                        break;
                    } else {
                        // While the animation plays, any frame with a non-empty hitBox resets the
                        // cooldowns, even when the target is farther than 102 units and no attack
                        // lands.
                        setHitMode(2);
                        if (!GameCore.isEmptyRect(hitBox)) {
                            if (GameCore.distance(this, target) <= 102 && shareFlags(this, target)) {
                                attack(target, countNearby(), 16, 0, 0, 8);
                                params[30] = 0;
                            }
                            params[12] = 16;
                            params[15] = 192;
                            break;
                        }
                        break;
                    }
                case 7:
                    if (animator.isFinished()) {
                        if (prevState == 5 || prevState == 6) {
                            setState4(1);
                            break;
                        } else {
                            setState4(prevState);
                            break;
                        }
                    } else {
                        break;
                    }
                case 8:
                    // The melee hits only with a non-empty hitBox, within 51 units, and when the
                    // target can be hit.
                    setHitMode(2);
                    if (!GameCore.isEmptyRect(hitBox) && GameCore.distance(this, target) <= 51 && canEngage(this, target, true)) {
                        if (target.kind == 39) {
                            GameCore.playSound(23);
                        }
                        if (target == GameCore.player && GameCore.player.canBeHit() || target != GameCore.player && !isShielded(target)) {
                            final int nearby = countNearby();
                            attack(target, nearby, 8, 0, 0, 8);
                            // Damage returned by the player's counter is applied to this actor. If
                            // that leaves params[1] at 0 or less, the break skips the move to
                            // state 9 for this frame.
                            final int countered = GameCore.player.counterDamage(nearby);
                            if (target == GameCore.player && countered > 0) {
                                updateBehaviour(countered, -1, true);
                                if (params[1] <= 0) {
                                    break;
                                }
                            }
                        }
                    }
                    if (animator.isFinished()) {
                        params[12] = 16;
                        setState4(9);
                    }
                    break;
                case 9:
                    if (isExpired()) {
                        setState4(1);
                        break;
                    }
                    break;
                case 10:
                    if (animator.isFinished()) {
                        // After the grab wind-up the attempt is cancelled unless the player is
                        // still a living, engageable, non-invulnerable target.
                        if (target == null || target != GameCore.player || !canEngage(this, target, true) || GameCore.player.params[4] <= 0 || GameCore.player.isInvulnerable()) {
                            setState4(1);
                            break;
                        }
                        setState4(11);
                        break;
                    }
                    break;
                case 11:
                    alignToTarget(target);
                    setPathTo(target.posX, target.posY);
                    restorePosition2();
                    updateTargetAngle(posX + deltaX, posY + deltaY);
                    // The lunge ends with the grab cooldown when moveWithSensors returns true.
                    // Contact with the player either starts the hold, snapping the player onto
                    // this actor and forcing player state 127, or falls back to the strike state
                    // 6.
                    if (moveWithSensors()) {
                        clearAttachments();
                        deltaX = 0;
                        deltaY = 0;
                        setState4(1);
                        params[16] = 240;
                        break;
                    } else {
                        if (checkContact(GameCore.player, 1) && shareFlags(this, target)) {
                            if (target != null && target == GameCore.player && GameCore.player.params[4] > 0 && canEngage(this, target, true) && !GameCore.player.isInvulnerable()) {
                                GameCore.player.posX = posX;
                                GameCore.player.posY = posY;
                                resetAnimState();
                                setState4(12);
                                GameCore.player.setFacing(params[5]);
                                GameCore.player.setState(127);
                            } else {
                                setState4(6);
                            }
                            GameCore.player.stopMoving();
                            break;
                        }
                        break;
                    }
                case 12:
                    if (animator.isFinished()) {
                        // Params[19] gives the player 80 frames to break free, and params[18]
                        // counts their presses.
                        setState4(13);
                        params[19] = 80;
                        params[18] = 0;
                        GameCore.player.setFacing(params[5]);
                        GameCore.player.setState(128);
                        break;
                    }
                    break;
                case 13:
                    // A player with no params[4] left ends the hold at once.
                    if (GameCore.player.params[4] <= 0) {
                        ((Actor) GameCore.player).setPlayingSlot(0);
                        setState4(14);
                        break;
                    } else {
                        --params[19];
                        // Each press of key mask 16416 within the window counts once, because the
                        // key is cleared after it is read.
                        if (params[19] > 0 && params[18] < 4) {
                            setTargetAngleRaw(127, centerX(GameCore.player.bounds), GameCore.player.bounds[1]);
                            if (GameCore.isKeyPressed(16416)) {
                                ++params[18];
                                GameCore.clearKey(16416);
                                GameCore.playSound(23);
                            }
                        }
                        // Four presses free the player with state 131 and set the attack and grab
                        // cooldowns.
                        if (params[18] >= 4) {
                            GameCore.player.setFacing(params[5]);
                            GameCore.player.setState(131);
                            resetAnimState();
                            setState4(1);
                            params[12] = 16;
                            params[16] = 240;
                            params[18] = 0;
                            break;
                        } else if (params[19] <= 0) {
                            final int nearby = countNearby();
                            GameCore.player.setFacing(params[5]);
                            if (GameCore.player.params[4] <= nearby) {
                                GameCore.player.setState(130);
                                ((Actor) GameCore.player).setPlayingSlot(0);
                                setState4(14);
                            } else {
                                attack(target, nearby, 8, 0, 0, 8);
                                GameCore.player.setState(131);
                                setState4(1);
                                params[12] = 16;
                            }
                            resetAnimState();
                            params[16] = 240;
                            break;
                        } else {
                            break;
                        }
                    }
                case 14:
                    if (animator.isFinished()) {
                        setState4(1);
                        break;
                    }
                    break;
                case 15:
                    if (animator.isFinished()) {
                        alignToTarget(target);
                        setState4(1);
                        break;
                    }
                    break;
                case 16:
                    // A pending event in params[11] is retried every frame until triggerEvent
                    // succeeds, then cleared so it fires only once.
                    if (params[11] >= 0) {
                        final boolean triggered = triggerEvent(params[11], true);
                        if (triggered) {
                            params[11] = -1;
                        }
                    }
                    // When the death animation ends the death is reported, a leader bonus may be
                    // granted, and params[13] then delays removal in state 17.
                    if (animator.isFinished()) {
                        GameCore.onActorDeath(this);
                        if (Actor.leader != null && uniqueId >= 10000) {
                            Actor.leader.trySpawnBonus(this);
                        }
                        --timer;
                        setState4(17);
                        break;
                    }
                    break;
                case 17:
                    // Params[13] counts frames before the actor is removed from its group and
                    // marked dead.
                    --params[13];
                    if (params[13] <= 0) {
                        removeFromGroup(this);
                        markDead();
                        break;
                    }
                    break;
                case 18:
                    if (animator.isFinished()) {
                        // Before the jump the actor copies the target's timer and its flag 512.
                        timer = target.timer;
                        if (target.hasFlag(512)) {
                            addFlag(512);
                        } else {
                            clearFlag(512);
                        }
                        updateTargetAngle(waypoint.x, waypoint.y);
                        setState4(19);
                        break;
                    }
                    break;
                case 19:
                    // Params[27] steps from its current value to params[28] inclusive along a
                    // curve through the three points in params[21] to params[26]. The parameter is
                    // params[27] scaled to GLLib.fixedOne, so 4 of 8 gives half of fixedOne.
                    if (params[27] <= params[28]) {
                        GLLib.bezier(GameCore.toFixedX(params[21]), GameCore.toFixedY(params[22]), GameCore.toFixedX(params[23]), GameCore.toFixedY(params[24]), GameCore.toFixedX(params[25]), GameCore.toFixedY(params[26]), params[27] * GLLib.fixedOne / params[28]);
                        drawX = GLLib.bezierX;
                        drawY = GLLib.bezierY;
                        restorePosition();
                        ++params[27];
                        break;
                    } else {
                        setState4(20);
                        break;
                    }
                case 20:
                    // The landing strike hits only when hitBox overlaps the target's altBounds.
                    // Any non-empty hitBox frame still sets the attack cooldown and a 192-frame
                    // params[17] cooldown.
                    if (animator.isFinished()) {
                        if (isExpired()) {
                            setState4(1);
                            break;
                        }
                        break;
                    } else {
                        setHitMode(2);
                        if (!GameCore.isEmptyRect(hitBox) && target != null && !GameCore.isEmptyRect(target.altBounds)) {
                            if (GameCore.rectsOverlap(hitBox, target.altBounds)) {
                                attack(target, countNearby(), 16, 0, 0, 8);
                            }
                            params[12] = 16;
                            params[17] = 192;
                        }
                        break;
                    }
                case 21:
                    int speed = initStateTimer();
                    if (target2 != null) {
                        updateTargetAngle(target2.x, target2.y);
                        params[4] = target2.scriptId;
                        // A node's speed is shifted left by 8, so a speed of 3 becomes 768.
                        speed = target2.speed << 8;
                    }
                    // When advanceStep returns 1, the node's script runs once. Clearing params[33]
                    // stops the node check at the top from sending the actor straight back to
                    // state 21.
                    if (advanceStep(speed, GLLib.frameTime) == 1) {
                        if (params[4] > 0) {
                            effect = new ScriptPlayer();
                            effect.start(ScriptPlayer.indexOfScript(params[4]));
                            effect.clearSkip();
                            params[4] = -1;
                            updateSpeech();
                        }
                        params[33] = -1;
                        setState4(1);
                        target = GameCore.findTarget(this);
                        break;
                    }
                    break;
                case 22:
                    // State 22 waits for params[34] and then resumes the walk to target2.
                    if ((params[34] <= 0)) {
                        if (target2 != null) {
                            target2.computeFScore();
                        }
                        setState4(21);
                        break;
                    }
                    break;
            }
            // The route is updated after whichever state branch ran, including those that only
            // waited.
            updateRoute();
        }
    }

    /**
     * Params[2] and params[3] offset the area from drawX and drawY, params[4] and params[5] give
     * its size, params[6] picks the mode, and params[7] and params[8] hold the scroll offset. Tile
     * size comes from the first part of the current frame.
     */
    private void drawScrolling() {
        if (animator != null) {
            final SpriteRenderer map = animator.getMap();
            final int currentIndex = animator.getCurrentIndex();

            final int tileW = map.getPartW(map.getPartFrame(currentIndex, 0));

            final int tileH = map.getPartH(map.getPartFrame(currentIndex, 0));

            // One extra column and row cover partial tiles, so a 200-wide area with 64-wide tiles
            // draws 4 columns.
            final int cols = params[4] / tileW + 1;
            final int rows = params[5] / tileH + 1;
            final int startX = drawX + params[2];
            final int startY = drawY + params[3];
            int clipW = params[4];
            int clipH = params[5];
            int clipX;
            // The clip is clamped to the screen. For example, startX -30 with width 200 becomes
            // clip x 0 with width 170.
            if (startX < 0) {
                clipW += startX;
                clipX = 0;
            } else {
                clipX = startX;
            }
            if (clipX + clipW > 854) {
                clipW = 854 - clipX;
            }
            int clipY;
            if (startY < 0) {
                clipH += startY;
                clipY = 0;
            } else {
                clipY = startY;
            }
            if (clipY + clipH > 480) {
                clipH = 480 - clipY;
            }
            GLLib.setClip(clipX, clipY, clipW, clipH);

            switch (params[6]) {
                case 0:
                    // Mode 0 scrolls at half the camera speed, and the offset is kept within one
                    // tile by the remainder, which in Java has the sign of the dividend.
                    if (GameCore.cameraX != GameCore.lastCameraX || GameCore.cameraY != GameCore.lastCameraY) {
                        params[7] += (GameCore.lastCameraX - GameCore.cameraX) / 2;
                        params[7] %= tileW;
                        params[8] += (GameCore.lastCameraY - GameCore.cameraY) / 2;
                        params[8] %= tileH;
                    }
                    int originX = startX + params[7];
                    int originY = startY + params[8];
                    // Drawing runs from -1 to cols inclusive, so a shift of up to one tile either
                    // way still covers the area.
                    for (int j = -1; j <= cols; ++j) {
                        for (int k = -1; k <= rows; ++k) {
                            animator.setPalette(phase);
                            animator.setPosition(j * tileW + originX, k * tileH + originY - savedZ);
                            animator.draw();
                        }
                    }
                    break;
                case 1:
                    for (int i = 0; i < cols; ++i) {
                        for (int j = 0; j < rows; ++j) {
                            animator.setPalette(phase);
                            animator.setPosition(i * tileW + startX, j * tileH + startY - savedZ);
                            animator.draw();
                        }
                    }
                    break;
                case 2:
                    // Mode 2 only accumulates camera movement while the area is in view or already
                    // offset. The offset is clamped to half the area size, and half of it is
                    // applied to the single sprite.
                    if ((GameCore.rectsTouch(bounds, GameCore.viewRect) || params[7] != 0 || params[8] != 0) && (GameCore.cameraX != GameCore.lastCameraX || GameCore.cameraY != GameCore.lastCameraY)) {
                        params[7] += GameCore.lastCameraX - GameCore.cameraX;
                        params[8] += GameCore.lastCameraY - GameCore.cameraY;
                        if (params[7] >= params[4] / 2) {
                            params[7] = params[4] / 2;
                        } else if (params[7] <= -(params[4] / 2)) {
                            params[7] = -(params[4] / 2);
                        }
                        if (params[8] >= params[5] / 2) {
                            params[8] = params[5] / 2;
                        } else if (params[8] <= -(params[5] / 2)) {
                            params[8] = -(params[5] / 2);
                        }
                    }
                    int x = drawX + params[7] / 2;
                    int y = drawY + params[8] / 2;
                    animator.setPalette(phase);
                    animator.setPosition(x, y - savedZ);
                    animator.draw();
                    break;
                case 3:
                    drawSprite();
                    break;
            }
            // The full-screen clip is restored after every mode.
            GLLib.setClip(0, 0, 854, 480);
        }
    }

    /**
     * Adds getCooldown for types 0 to 9; the total is passed to GameCore.resetPicks before the
     * pick pool is filled.
     */
    private static int sumCooldowns() {
        int sum = 0;

        for (int i = 0; i < 10; i++) {
            sum += getCooldown(i);
        }

        return sum;
    }

    private void tryTriggerSpawn() {
        if (!isFrozen()) {
            if (!updateSpeech()) {
                // The reload countdown runs only while there is no follower.
                if (followTarget == null && params[4] > 0) {
                    --params[4];
                }
                if (followTarget != null && followTarget.hasFlag(65536)) {
                    followTarget = null;
                }
                if (followTarget == null && params[4] <= 0) {
                    // Params[2] is the percent chance per attempt.
                    if (GameCore.randomBetween(0, 100) < params[2]) {
                        GameCore.resetPicks(sumCooldowns());
                        for (int i = 0; i < 10; ++i) {
                            // Each type whose bit is set in params[1] and whose condition holds
                            // adds getCooldown(i) entries, so weights 2 and 1 for types 0 and 3
                            // fill the pool with three entries, two of them type 0.
                            if (hasBits(params[1], 1 << i) && checkCondition(i)) {
                                final int cooldown = getCooldown(i);
                                for (int j = 0; j < cooldown; ++j) {
                                    GameCore.addPick(new Integer(i));
                                }
                            }
                        }
                        if (GameCore.pickCount() > 0) {
                            final int attackFrame = getAttackFrame((Integer) GameCore.takePick());
                            followTarget = createSpawnEntity(posX, posY, attackFrame);
                            if (followTarget != null && hasFlag(512)) {
                                followTarget.addFlag(512);
                                followTarget.timer = 70;
                            }
                        }
                    }
                    // The countdown reloads from params[3] after every attempt, whether or not the
                    // roll or the spawn succeeded.
                    params[4] = params[3];
                }
            }
        }
    }
}
