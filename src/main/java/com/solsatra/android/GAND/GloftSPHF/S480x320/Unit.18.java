package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * A game object whose per-frame behaviour is picked by kind in tick(); attrs holds parameters
 * whose meaning depends on kind and, for kinds 2, 100 and 104, on a sub-type in attrs[0] or
 * attrs[2]. Positions use 8 fractional bits, so n << 8 is n whole units (42 << 8 = 10752) and >> 8
 * turns a position back into whole units.
 */
class Unit
{
    int state;
    int[] attrs;
    int posX;
    int posY;
    int[] bounds = new int[4];
    int[] hitBox;
    int[] bounds2;
    int altitude;
    int flags;
    Unit carrier;
    int screenX;
    int screenY;
    Unit target;
    int kind;
    Sprite effectA;
    Sprite bodyAnim;
    Sprite altSprite;
    Sprite sprite;
    int velX;
    int velY;
    Unit creator;
    Animation2 animator;
    Unit target2;
    private int facing;
    int age;
    /**
     * Static, so every type-6 group of kind 100 counts down this same timer.
     */
    public static int cooldown2;
    /**
     * Static countdown for type-23 groups of kind 100, shared by all units rather than kept per
     * group.
     */
    private static int s_word;
    /**
     * Read by type-6 groups of kind 100: while this unit is in state 2 and the timer is not
     * frozen, the countdown keeps running even with a dialog or popup open.
     */
    static Unit currentOwner;

    /**
     * While nonzero, a type-4 trigger of kind 104 that has not started yet starts its countdown.
     */
    static int freezeTimer;

    /**
     * Runs one frame for this unit. Sprites advance first, then the modal-cutscene check, then the
     * animator, then the kind-specific behaviour, so a unit held by a cutscene still animates.
     * Returning early only skips the later steps.
     */
    void tick(boolean bConsiderEnabled) {
        tickCooldown();
        syncFlagsToBody();
        int delta = GLLib.frameDelta;
        // Integer division, so with a time scale the frame delta is truncated. A delta of 5 at
        // scale 2 advances sprites by 2.
        if (GameEngine.useTimeScale)
            delta /= GameEngine.timeScale;
        boolean shouldAnim = isCooldownReady();
        if (shouldAnim) {
            // Flag 536870912 stops only the main sprite; the other three sprites keep advancing.
            if (!hasFlag(536870912) && sprite != null)
                sprite.advanceFrame(delta);
            if (altSprite != null)
                altSprite.advanceFrame(delta);
            if (effectA != null)
                effectA.advanceFrame(delta);
            if (bodyAnim != null)
                bodyAnim.advanceFrame(delta);
        }
        if (GameEngine.cutscene != null && GameEngine.cutscene.isModal()) {
            // While a modal cutscene runs, every unit with flag 4 freezes after animating, except
            // kinds 103, 33, 14 and 7.
            if (kind != 103 && kind != 33 && kind != 14 && kind != 7) {
                if ((flags & 4) != 0)
                    return;
            }
        }
        if (animator != null) {
            animator.update();
            // The animator is dropped as soon as it stops playing, so later code can treat null as
            // "no animation running".
            if (!animator.isPlaying())
                animator = null;
        }
        // A caller that passes true only lets flying units go past this point.
        if (bConsiderEnabled && !isFlying())
            return;
        // Flag 64 keeps the sprites animating but skips all behaviour below.
        if (hasFlag(64))
            return;
        switch (kind) {
            case -1:
                finish();
                break;
            case 1:
                update();
                break;
            case 2: {
                // Projectile sub-types. 2 and anything above 29 do nothing. The state runs 0 (set
                // up), 1 (moving), 2 (impact and removal), with 4 as a fade that ends in 2.
                switch (attrs[0]) {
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
                        if (state == 0) {
                            // Sub-type 7 flies a quadratic curve. Start is attrs[1..2] in whole
                            // units, end is attrs[5..6], and the control point is attrs[26..27].
                            if (attrs[0] == 7) {
                                attrs[24] = attrs[1] << 8;
                                attrs[25] = attrs[2] << 8;
                                if (target2 != null) {
                                    attrs[5] = target2.posX;
                                    // The end point sits 42 units (10752) above the target's or
                                    // player's feet.
                                    attrs[6] = target2.posY - (42 << 8);
                                } else {
                                    attrs[5] = GameEngine.player.posX;
                                    attrs[6] = (GameEngine.player.posY - (42 << 8));
                                }
                                // attrs[28] is the path length and attrs[29] the progress;
                                // progress starts at 15 and gains 15 per tick.
                                attrs[28] = GameEngine.distance(attrs[24], attrs[25], attrs[5], attrs[6]);
                                attrs[29] = 15;
                                attrs[26] = (int) ((attrs[24] + attrs[5]) / 2);
                                // The control point lies midway in X and 42 units above the higher
                                // of the two ends (the smaller Y), which bends the path upward.
                                attrs[27] = (int) ((attrs[25] < attrs[6] ? attrs[25] : attrs[6]) - (42 << 8));
                            } else {
                                attrs[5] = posX;
                                attrs[6] = posY;
                            }
                            state = 1;
                            // The first step along attrs[12..13] is applied once here, scaled like
                            // the per-tick steps in state 1.
                            attrs[10] += (int) (attrs[12] / GameEngine.timeScale);
                            attrs[11] += (int) (attrs[13] / GameEngine.timeScale);
                        } else if (state == 1) {
                            // Flag 1024 marks the alternate world. A projectile whose flag does
                            // not match the current world is removed. finish() does not return, so
                            // the rest of this tick still runs.
                            if ((GameEngine.isAltWorld() && !hasFlag(1024))
                                    || (!GameEngine.isAltWorld() && hasFlag(1024))) {
                                finish();
                            }
                            if (attrs[0] == 24) {
                                // Sub-type 24 gets a fixed horizontal speed of 7 units (1792) each
                                // tick before forces are applied.
                                velX = 7 << 8;
                                applyForces();
                            }
                            if (attrs[0] == 7) {
                                // Curve parameter = progress * bezierScale / length. For a length
                                // of 150 the parameter reaches bezierScale after 10 ticks (15 *
                                // 10). The progress step ignores timeScale.
                                GLLib.bezierPoint(GameEngine.toScreenX(attrs[24]), GameEngine.toScreenY(attrs[25]),
                                        GameEngine.toScreenX(attrs[26]), GameEngine.toScreenY(attrs[27]),
                                        GameEngine.toScreenX(attrs[5]), GameEngine.toScreenY(attrs[6]),
                                        (attrs[29] * GLLib.bezierScale) / attrs[28]);

                                screenX = GLLib.bezierX;
                                screenY = GLLib.bezierY;
                                // Called after screenX/screenY hold the new curve point, so it
                                // works on this frame's position.
                                restoreScreenPos();
                                attrs[29] += 15;
                                // Arrival needs both closeness (15 or less) and being level with
                                // or below the end point.
                                if (GameEngine.distance(posX, posY, attrs[5], attrs[6]) <= 15 && posY >= attrs[6]) {
                                    // Only a creator of kind 20 keeps the projectile for the
                                    // state-2 impact; otherwise it is removed with no impact
                                    // spawn.
                                    if (this.creator == null || this.creator.kind != 20)
                                        finish();
                                    else
                                        state = 2;
                                }
                            } else {
                                // These sub-types keep moving anywhere. All others move only while
                                // inside the view rectangle grown by 28 units (7168) on each side,
                                // and are sent to impact once they leave it.
                                if (attrs[0] == 17
                                        || attrs[0] == 18
                                        || attrs[0] == 21
                                        || attrs[0] == 11
                                        || attrs[0] == 1
                                        || attrs[0] == 28
                                        || attrs[0] == 29
                                        || GameEngine.pointInBounds(posX, posY, GameEngine.viewRect[0]
                                        - (28 << 8), GameEngine.viewRect[1] - (28 << 8),
                                        GameEngine.viewRect[2] + (28 << 8), GameEngine.viewRect[3] + (28 << 8))) {
                                    posX += (int) (attrs[3] / GameEngine.timeScale);
                                    posY += (int) (attrs[4] / GameEngine.timeScale);
                                    attrs[10] += (int) (attrs[12] / GameEngine.timeScale);
                                    attrs[11] += (int) (attrs[13] / GameEngine.timeScale);
                                    attrs[8] += (int) (attrs[12] / GameEngine.timeScale);
                                    attrs[9] += (int) (attrs[13] / GameEngine.timeScale);
                                    // Altitude drops one unit (256) per tick, divided by the time
                                    // scale.
                                    altitude -= (int) (256 / GameEngine.timeScale);
                                    // Once the projectile is more than 70 from attrs[5..6], that
                                    // point is dragged along by the same velocity, so the gap
                                    // stops growing.
                                    if (GameEngine.distance(posX, posY, attrs[5], attrs[6]) > 70) {
                                        attrs[5] += (int) (attrs[3] / GameEngine.timeScale);
                                        attrs[6] += (int) (attrs[4] / GameEngine.timeScale);
                                    }
                                    if (attrs[0] == 12) {
                                        if (GameEngine.distance(attrs[1] << 8, attrs[2] << 8,
                                                posX, posY) >= 0) {
                                            posX = posY = 0;
                                            attrs[19] = 0;
                                            state = 2;
                                        }
                                    } else {
                                        if (attrs[0] == 15 || attrs[0] == 17
                                                || attrs[0] == 18) {
                                            // Sub-types 15, 17 and 18 land when they reach Y
                                            // attrs[18], snapping to (attrs[17], attrs[18]).
                                            if (posY >= attrs[18]) {
                                                state = 2;
                                                posX = attrs[17];
                                                posY = attrs[18];
                                            }
                                        } else if (attrs[0] == 22) {
                                            // Sub-type 22 expires once it is more than 106 (212 >>
                                            // 1) from its start point attrs[1..2].
                                            if (GameEngine.distance(attrs[1] << 8, attrs[2] << 8, posX, posY) > (212 >> 1)) {
                                                attrs[19] = 0;
                                                state = 2;
                                            }
                                        } else if (attrs[0] == 24 && posY <= attrs[18]) {
                                            state = 2;
                                            posY = attrs[18];
                                        }
                                    }
                                } else {
                                    // Leaving the view forces attrs[19] = 0 (the default impact),
                                    // except for sub-type 23.
                                    attrs[19] = 0;
                                    if (attrs[0] == 23) {
                                        // attrs[1] is in whole units, hence the compare against
                                        // posX >> 8. The projectile is pinned to the view edge on
                                        // the side it is moving toward.
                                        if (attrs[1] < (posX >> 8))
                                            posX = GameEngine.viewRect[2];
                                        else
                                            posX = GameEngine.viewRect[0];
                                        attrs[19] = 1;
                                    }
                                    state = 2;
                                }
                            }
                        } else if (state == 2) {
                            // With flag 65536 the projectile stays in state 2 and is neither
                            // removed nor given an impact.
                            if ((flags & 65536) == 0) {
                                // Removal comes first; the impact spawns below still read this
                                // unit's posX/posY.
                                finish();
                                switch (attrs[0]) {
                                    case 1:
                                    case 6:
                                    case 9:
                                    case 13:
                                    case 25:
                                    case 10:
                                    case 0:
                                    case 8:
                                    case 14:
                                    case 16:
                                    case 20:
                                        // attrs[19] picks the impact: 0 is the kind-22 effect
                                        // (only when attrs[15] is 2 or has an impact effect), 2
                                        // and 3 are kind-11 spawns.
                                        if (attrs[19] == 0) {
                                            if (attrs[15] == 2 || hasImpactEffect(attrs[15])) {
                                                Unit u = GameEngine.spawn(posX, posY, 22, 0);
                                                // The effect inherits the alternate-world flag;
                                                // otherwise the world check would drop it.
                                                if (hasFlag(1024))
                                                    u.addFlag(1024);
                                            }
                                        } else if (attrs[19] == 2)
                                            GameEngine.spawn(posX, posY, 11, 17);
                                        else if (attrs[19] == 3)
                                            GameEngine.spawn(posX, posY, 11, 24);
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                        int i7 = 0;
                                        // Sub-types 4 and 5 spawn variant 3 with sprite 4;
                                        // sub-type 3 spawns variant 0 with sprite 1.
                                        if (attrs[0] == 4 || attrs[0] == 5) {
                                            i7 = 3;
                                        }
                                        Unit enemy = GameEngine.spawn(posX, posY + 0, 43, i7);
                                        enemy.altSprite = enemy.getOrCreateSprite(GameEngine.spriteTemplates[43], enemy.altSprite,
                                                attrs[0] == 4 || attrs[0] == 5 ? 4 : 1, -1);
                                        enemy.attrs[3] = 100;
                                        enemy.addFlag(2048);
                                        // On tile 12 the spawned unit gets flag 512 and depth 70,
                                        // the same pairing the type-32 trigger uses.
                                        if (enemy.getTileHere() == 12) {
                                            enemy.addFlag(512);
                                            enemy.setPosY(70);
                                        }
                                        if (attrs[0] == 5) {
                                            enemy.attrs[11] = 1;
                                        } else {
                                            enemy.attrs[11] = 4;
                                        }
                                        // Shake and sound happen only when checkRectContains(3)
                                        // holds.
                                        if (checkRectContains(3)) {
                                            GameEngine.shakeScreen(10, 10, 16);
                                            GameEngine.playSound(17);
                                        }
                                        break;
                                    case 22:
                                    case 29:
                                        GameEngine.spawn(posX, posY, 22, 0);
                                        break;
                                    case 7:
                                        // With a kind-22 creator the impact spawns at the player,
                                        // 1 unit lower, then hides and detaches the player. It
                                        // only does so if the spawn succeeded.
                                        if (creator != null && creator.kind == 22) {
                                            Unit u = GameEngine.spawn(GameEngine.player.posX, GameEngine.player.posY + 1, 10, 16);
                                            if (u != null) {
                                                u.setPosY(GameEngine.player.getDepth());
                                                GameEngine.player.setInvisible(true);
                                                GameEngine.player.detach();
                                            }
                                        } else {
                                            if (creator != null && creator.kind == 20) {
                                                // With a kind-20 creator the spawn goes at the curve
                                                // end, one depth step below the player.
                                                Unit u = GameEngine.spawn(attrs[5], attrs[6], 10, 37);
                                                if (u != null)
                                                    u.setPosY(GameEngine.player.getDepth() - 1);
                                            }
                                        }
                                        break;
                                }
                            }
                        } else if (state == 4) {
                            // State 4 fades out: the alpha in attrs[7] drops by 20 per tick.
                            // Starting at 100, it is applied at 100, 80, 60, 40 and 20, and state
                            // 2 follows on the sixth tick.
                            sprite.getSource().copyAlphaChannel(0, 1);
                            if (attrs[7] <= 0)
                                state = 2;
                            else {
                                GameEngine.applyAlpha(sprite.getSource(), 0, attrs[7]);
                                attrs[7] = attrs[7] - 20;
                            }
                        }
                        break;
                }
            }
            break;
            case 4:
                updateKind4();
                break;
            case 5:
                releaseIfDone();
                break;
            case 6:
                updateKind6();
                break;
            case 7:
                updateState();
                break;
            case 9:
                updateInteraction();
                break;
            case 11:
                updateAttack();
                break;
            case 12:
                updateKind12();
                break;
            case 13:
                updateGroupAi();
                break;
            case 14:
                updateBehavior3();
                break;
            case 15:
                updateByState();
                break;
            case 16:
                updateStage();
                break;
            case 19:
                updateKind19();
                break;
            case 20:
                updateKind20();
                break;
            case 22:
                updateBehavior();
                break;
            case 23:
                updateKind23();
                break;
            case 24:
                updateMovement();
                break;
            case 31: {
                // Debug hook: stops in the debugger when this unit is on the engine's watch list.
                for (int i = 0; i < GameEngine.watchCount; i++)
                    if (GameEngine.watchList[i] == this)
                        GLLib.breakpoint();
            }
            break;
            case 37:
                updateKind37();
                break;
            case 36:
                resetCooldown();
                break;
            case 26:
                updateKind26();
                break;
            case 39:
                updateAction();
                break;
            case 40: {
                // The partner is fetched and linked units released before the state switch, every
                // tick.
                Unit p2 = GameEngine.getPartner();
                releaseLinked();
                switch (state) {
                    case 0:
                        alignFacing();
                        break;
                    case 1:
                        // State 1 waits for the player or, if present, the partner inside bounds2.
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds2)
                                || (p2 != null && GameEngine.pointInRect(p2.posX, p2.posY, bounds2))) {
                            switch (attrs[1]) {
                                case 0:
                                    switchState(2);
                                    break;
                                case 1:
                                    // Mode 1 steps toward the centre of bounds. The key check
                                    // clears the link and drops to mode 0 before switching, so the
                                    // next cycle goes straight to state 2.
                                    tryStep(127, (bounds[0] + bounds[2]) >> 1, (bounds[1] + bounds[3]) >> 1);
                                    if (GameEngine.isKeyPressed(16416)) {
                                        clearLinked();
                                        attrs[1] = 0;
                                        switchState(2);
                                    }
                                    break;
                            }
                        }
                        break;
                    case 2:
                        if (isInState(1))
                            switchState(3);
                        break;
                    case 3:
                        // Leaves state 3 only when neither the player nor the partner (if any) is
                        // inside bounds2.
                        if ((p2 == null && !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds2))
                                || (p2 != null && !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds2)
                                && !GameEngine.pointInRect(p2.posX, p2.posY, bounds2))) {
                            switchState(4);
                        }
                        break;
                    case 4:
                        if (isInState(2))
                            switchState(1);
                        break;
                }
                break;
            }
            case 41:
                updateKind41();
                break;
            case 103:
                updateCameraFocus();
                break;
            case 43:
                updateKind43();
                break;
            case 104:
                // Kind 104 is a trigger area; attrs[2] picks what it does. Branches that call
                // finish() fire once.
                switch (attrs[2]) {
                    case 3:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            // attrs[3] == 1 sets spawn point attrs[6] with direction attrs[8]; any
                            // other value resets it.
                            if (attrs[3] == 1) {
                                GameEngine.setSpawnPoint(attrs[6]);
                                GameEngine.setSpawnDirection(attrs[8]);
                            } else {
                                GameEngine.resetSpawnPoint();
                            }
                            finish();
                        }
                        break;
                    case 4:
                        // Countdown that starts once attrs[8] and attrs[9] differ. For example
                        // both at 30: freezeTimer nonzero makes attrs[8] 31, then attrs[9] falls
                        // 29..0 and the level ends on the 30th tick. attrs[9] only falls from
                        // there, so it never meets attrs[8] again.
                        if (attrs[9] != attrs[8]) {
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                GameEngine.finishLevel();
                                finish();
                            }
                            break;
                        }
                        if (freezeTimer != 0)
                            attrs[8]++;
                        break;
                    case 5:
                        if (GameEngine.rectsOverlap(GameEngine.player.bounds, bounds)) {
                            GameEngine.player.foundSecret = true;
                            // attrs[10] is a bit index. Java uses only the low 5 bits of an int
                            // shift, so 32 sets the same bit as 0.
                            GameEngine.secretsFound |= 1 << attrs[10];
                            GameEngine.secretsSaved |= 1 << attrs[10];
                            finish();
                        }
                        break;
                    case 10:
                        // Written every tick, in or out, so among several type-10 triggers the one
                        // ticked last decides.
                        if (canInteract(this, GameEngine.player)
                                && GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds))
                            GameEngine.player.attrs[1] = 1;
                        else
                            GameEngine.player.attrs[1] = -1;
                        break;
                    case 6:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            GameEngine.setSwitch(attrs[3] == 1, attrs[6]);
                            finish();
                        }
                        break;
                    case 7:
                        // Flag 65536 leaves activeTrigger untouched.
                        if (!hasFlag(65536)) {
                            if (attrs[3] == 1)
                                GameEngine.player.activeTrigger = this;
                            else
                                GameEngine.player.activeTrigger = null;
                        }
                        break;
                    case 11:
                        if (canInteract(this, GameEngine.player)
                                && !GameEngine.player.isHurt() && !GameEngine.player.isDying()
                                && GameEngine.player.state != 24 && !GameEngine.player.isDying()
                                && GameEngine.pointInRect(GameEngine.player.posX,
                                GameEngine.player.posY, bounds)) {
                            // attrs[7] is converted to fixed point and stored in this unit's velY.
                            // It is handed to the player except in player state 5, while control
                            // is taken away every tick.
                            velY = GLLib.toFixed(attrs[7]);
                            if (GameEngine.player.state != 5) {
                                GameEngine.player.velY = velY;
                            }
                            GameEngine.player.setControllable(false);
                            GameEngine.player.stopMoving();
                            GameEngine.player.resetJump();
                            GameEngine.player.target = this;
                        } else if (GameEngine.player.target == this) {
                            GameEngine.player.target = null;
                        }
                        // Runs every tick, whether or not the player is inside.
                        claimNearby();
                        break;
                    case 12:
                        claimTargets();
                        break;
                    case 13:
                        if (canInteract(this, GameEngine.player)
                                && GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            ((Unit) GameEngine.player).facing = 1;
                            GameEngine.player.creator = this;
                        } else {
                            // Clears facing only if this trigger set the player's creator.
                            if (this == GameEngine.player.creator) {
                                ((Unit) GameEngine.player).facing = 0;
                            }
                        }
                        break;
                    case 14:
                        if (GameEngine.rectsOverlap(bounds, GameEngine.player.hitBox)) {
                            damage(GameEngine.player, 40, 0, 0, 0, -1);
                            // hurtTimer is set to 16 only when not already running; an active
                            // timer is not restarted.
                            if (GameEngine.player.hurtTimer <= 0)
                                GameEngine.player.hurtTimer = 16;
                            // Flashes the whole 480x320 screen.
                            GameEngine.flashScreen(8, 85, 90, 0, 0, 480, 320);
                        }
                        break;
                    case 15:
                        updateTrigger15();
                        break;
                    case 18:
                        if (canInteract(this, GameEngine.player)) {
                            if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                                // Looks the task up only when a different one (or none) is active.
                                if (GameEngine.activeTask == null || GameEngine.activeTask.id != getAttr(15)) {
                                    FrameTask t = findTask(getAttr(15));
                                    if (t != null)
                                        GameEngine.activeTask = t;
                                }
                            }
                        }
                        break;
                    case 20:
                        syncBounds(3);
                        for (int i = 0; i < GameEngine.projectileCount; i++) {
                            Unit u = GameEngine.projectiles[i];
                            // Catches projectiles in bounds except sub-types 7, 20, 21 and 28.
                            // Those already in state 2 are skipped, so each is caught once.
                            if (u != null && u.state != 2 && u.attrs[0] != 28 && u.attrs[0] != 20
                                    && u.attrs[0] != 21 && GameEngine.unitInRect(u, bounds) && u.attrs[0] != 7) {
                                // Setting state 2 hands the impact to the projectile's own next
                                // tick.
                                u.state = 2;
                                // Debris lands within 14 units (3584) of the projectile on each
                                // axis.
                                int x = u.posX + GLLib.randomRange(-3584, 3584);
                                int y = u.posY + GLLib.randomRange(-3584, 3584);
                                GameEngine.spawn(x, y, 22, 0);
                                GameEngine.spawn(x, y, 4, GameEngine.random(11, 12));
                            }
                        }
                        break;
                    case 21:
                        updateTrigger21();
                        break;
                    case 22:
                        updateTrigger22();
                        break;
                    case 26:
                        // Fires when the tile here is not yet attrs[6]: fills bounds with that
                        // tile, then removes itself.
                        if (attrs[6] != getTileHere()) {
                            GameEngine.fillTiles(bounds[0], bounds[1], bounds[2], bounds[3], attrs[6]);
                            if (attrs[6] == 2 && GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                                GameEngine.player.setState(74);
                            }
                            finish();
                        }
                        break;
                    case 28:
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            GameEngine.shakeScreen(attrs[6], attrs[7], attrs[9]);
                            finish();
                        }
                        break;
                    case 31:
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            // attrs[3] == 1 puts the player into diving (state 51), otherwise out
                            // of it (state 2). Player state 126 is never touched.
                            if (attrs[3] == 1) {
                                if (!GameEngine.player.isDiving()
                                        && GameEngine.player.state != 126)
                                    GameEngine.player.setState(51);
                            } else {
                                if (GameEngine.player.isDiving()
                                        && GameEngine.player.state != 126) {
                                    GameEngine.player.setState(2);
                                }
                            }
                        }
                        break;
                    case 19:
                        // Skipped while the player is already in state 74, so the state is not
                        // restarted each tick.
                        if (GameEngine.player.state != 74)
                            if (GameEngine.rectsOverlap(bounds, GameEngine.player.bounds))
                                GameEngine.player.setState(74);
                        break;
                    case 32:
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            if (attrs[3] == 1) {
                                // Flag 512 goes with depth 70, clearing it with depth 20. Both are
                                // set only on change.
                                if (!GameEngine.player.hasFlag(512)) {
                                    GameEngine.player.addFlag(512);
                                    GameEngine.player.setPosY(70);
                                }
                            } else if (GameEngine.player.hasFlag(512)) {
                                GameEngine.player.clearFlags(512);
                                GameEngine.player.setPosY(20);
                            }
                        }
                        break;
                    case 34:
                        // Linked units are resolved by id once and then cached in creator and
                        // carrier.
                        if (creator == null)
                            creator = GameEngine.findById(attrs[16]);
                        if (carrier == null)
                            carrier = GameEngine.findById(attrs[15]);
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            // attrs[3] == 1 destroys creator and deactivates carrier; otherwise
                            // the roles swap. Repeats every tick the player is inside.
                            if (attrs[3] == 1) {
                                creator.onDestroyed();
                                if (carrier != null)
                                    carrier.deactivate();
                            } else {
                                creator.deactivate();
                                if (carrier != null)
                                    carrier.onDestroyed();
                            }
                        }
                        break;
                    case 36:
                        if (GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)) {
                            // Both ids are looked up once, and both units are moved to depth
                            // attrs[14].
                            if (creator == null)
                                creator = GameEngine.findById(attrs[16]);
                            if (target == null)
                                target = GameEngine.findById(attrs[15]);
                            if (creator != null)
                                creator.setPosY(attrs[14]);
                            if (target != null)
                                target.setPosY(attrs[14]);
                        }
                        break;
                    case 40:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            // While the player overlaps, spawns every attrs[8] ticks. The first
                            // spawn waits for attrs[9]'s starting value.
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                attrs[9] = attrs[8];
                                // Random point within 20 units (5120) of the player.
                                GameEngine.spawn(GameEngine.random(GameEngine.player.posX - (20 << 8),
                                        GameEngine.player.posX + (20 << 8)),
                                        GameEngine.random(GameEngine.player.posY - (20 << 8),
                                        GameEngine.player.posY + (20 << 8)), 54, 67);
                            }
                        }
                        break;
                    case 42:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                attrs[9] = attrs[8];
                                int rX = GameEngine.random(GameEngine.player.posX - (20 << 8),
                                        GameEngine.player.posX + (20 << 8));
                                int rY = GameEngine.random(GameEngine.player.posY - (20 << 8),
                                        GameEngine.player.posY + (20 << 8));
                                // Uses pooled unit 2 only when it is in state 9. It is moved to
                                // the random point even if no direction is found.
                                Unit a = getPooledUnit(2);
                                if (a != null && a.state == 9) {
                                    a.posX = rX;
                                    a.posY = rY;
                                    // After a miss dir is -1, so the tries run: the random pick,
                                    // then 0, 1, 2.
                                    int dir = GameEngine.random(0, 3);
                                    int rx = rY;
                                    int tyx = rX;
                                    for (int i2 = 0; i2 < 4; i2++) {
                                        dir = (dir + i2) % 4;
                                        // Directions map to odd codes 1, 3, 5, 7. Each probes a
                                        // point 69 units to the side and 123 up or down. Here rx
                                        // carries Y and tyx carries X.
                                        switch (1 + (dir << 1)) {
                                            case 1:
                                                rx = rY - 123 * 256;
                                                tyx = rX + 69 * 256;
                                                break;
                                            case 3:
                                                rx = rY + 123 * 256;
                                                tyx = rX + 69 * 256;
                                                break;
                                            case 5:
                                                tyx = rX - 69 * 256;
                                                rx = rY + 123 * 256;
                                                break;
                                            case 7:
                                                rx = rY - 123 * 256;
                                                tyx = rX - 69 * 256;
                                                break;
                                        }
                                        // Only a probe landing on tile 1 accepts the direction.
                                        if (GameEngine.tileAt(tyx >> 8, rx >> 8) == 1)
                                            break;
                                        dir = -1;
                                    }
                                    if (dir != -1) {
                                        a.performAction(13);
                                        // The stored code is the same odd value the switch uses.
                                        a.attrs[1] = (dir << 1) + 1;
                                    }
                                }
                            }
                        }
                        break;
                    case 43:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                attrs[9] = attrs[8];
                                Unit a = getPooledUnit(3);
                                if (a != null && a.state == 9) {
                                    a.posX = GameEngine.player.posX;
                                    // Placed 50 units (12800) above the player.
                                    a.posY = GameEngine.player.posY - 50 * 256;
                                    a.performAction(10);
                                }
                            }
                        }
                        break;
                    case 41:
                        if (GameEngine.rectsOverlap(GameEngine.player.hitBox, bounds)) {
                            attrs[9]--;
                            if (attrs[9] <= 0) {
                                // The next wait is random around attrs[8], within 5 either side.
                                attrs[9] = GameEngine.random(attrs[8] - 5, attrs[8] + 5);
                                // Spawns at a random 480x320 screen point converted to world
                                // coordinates.
                                GameEngine.spawn(GameEngine.toWorldX(GameEngine.random(0,
                                        480)), GameEngine.toWorldY(GameEngine.random(0, 320)), 46, 3);
                                GameEngine.shakeScreen(4, 4, 4);
                                GameEngine.playSound(17);
                            }
                        }
                        break;
                }
                break;
            case 101:
                triggerTask();
                break;
            case 109:
                tryTrigger();
                break;
            case 106:
                updateKind106();
                break;
            case 100: {
                // Watched units (attrs[3..5]) decide what happens to the linked units (attrs[6..8])
                Unit[] p1s = new Unit[3];
                Unit[] p2s = new Unit[3];
                boolean bFind = false;
                for (int i = 0; i < 3; i++) {
                    // For type 34 the ids are not unit ids: a kind-11 unit matches on attrs[6],
                    // any other unit on age. -1 means empty.
                    if (attrs[0] == 34) {
                        int id = attrs[i + 3];
                        Unit a = null;
                        if (id != -1) {
                            for (int j = 0; j < GameEngine.unitCount; ++j) {
                                a = GameEngine.units[j];
                                if (a != null)
                                    if (a.kind == 11) {
                                        if (a.attrs[6] == id)
                                            break;
                                    } else {
                                        if (a.age == id)
                                            break;
                                    }
                                // Clearing on every pass leaves a non-null only when the loop
                                // broke on a match.
                                a = null;
                            }
                        }
                        p1s[i] = a;
                    } else if (attrs[i + 3] >= 0) {
                        p1s[i] = GameEngine.findById(attrs[i + 3]);
                    }
                    if (attrs[i + 6] >= 0) {
                        p2s[i] = GameEngine.findById(attrs[i + 6]);
                    }
                    if (p1s[i] != null || p2s[i] != null) {
                        bFind = true;
                    }
                }
                // Without any watched or linked unit the group does nothing, except type 6, which
                // runs on its timer alone.
                if (!bFind && attrs[0] != 6 && attrs[0] != 22)
                    break;
                switch (attrs[0]) {
                    case 0:
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] != null && p1s[i].isActive() && p2s[i] != null)
                                p2s[i].onDestroyed();
                        }
                        break;
                    case 1:
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] != null && p1s[i].isActive() && p2s[i] != null)
                                p2s[i].deactivate();
                        }
                        break;
                    case 2:
                        for (int i = 0; i < 3; i++) {
                            // Types 2 and 3 treat a missing watched unit as dead.
                            if (p1s[i] == null) {
                                if (p2s[i] != null)
                                    p2s[i].onDestroyed();
                            } else {
                                if (isDead(p1s[i])) {
                                    if (p2s[i] != null)
                                        p2s[i].onDestroyed();
                                }
                            }
                        }
                        break;
                    case 3:
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] == null) {
                                if (p2s[i] != null)
                                    p2s[i].deactivate();
                            } else {
                                if (isDead(p1s[i])) {
                                    if (p2s[i] != null)
                                        p2s[i].deactivate();
                                }
                            }
                        }
                        break;
                    case 4:
                        if (!canInteract(this, GameEngine.player) || !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds)
                                || GameEngine.player.state == 94)
                            break;

                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].onDestroyed();
                        }
                        finish();
                        break;
                    case 5:
                        if (canInteract(this, GameEngine.player)
                                && GameEngine.rectsOverlap(bounds, GameEngine.player.hitBox)) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].deactivate();
                            }
                            finish();
                        }
                        break;
                    // && binds tighter than ||, so the timer runs when neither dialog nor popup is
                    // open, or when currentOwner is in state 2 and the timer is not frozen.
                    case 6:
                        if (!GameEngine.isDialogOpen()
                                && !GameEngine.isPopupOpen()
                                || (currentOwner != null
                                && currentOwner.state == 2 && !GameEngine.timerFrozen)) {
                            // Runs at a third of the frame delta and is clamped at 0.
                            if ((cooldown2 -= GLLib.frameDelta / 3) < 0)
                                cooldown2 = 0;
                        }
                        if (cooldown2 <= 0) {
                            finish();
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].onDestroyed();
                            }
                        }
                        break;
                    case 7:
                        if (GameEngine.player.getLives() <= 0 && GameEngine.player.getCredits() <= 0
                                && GameEngine.player.getRevives() <= 0) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].onDestroyed();
                            }
                        }
                        break;
                    case 8: {
                        boolean clean = true;
                        for (int i = 0; i < 3; i++) {
                            // Missing watched units are ignored, so with none found the linked
                            // units are destroyed at once.
                            if (p1s[i] != null && !isDead(p1s[i])) {
                                clean = false;
                                break;
                            }
                        }
                        if (!clean)
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].onDestroyed();
                        }
                        finish();
                        break;
                    }
                    case 9: {
                        boolean clean = true;
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] != null && !isDead(p1s[i])) {
                                clean = false;
                                break;
                            }
                        }
                        if (!clean)
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].deactivate();
                        }
                        finish();
                        break;
                    }
                    case 27: {
                        boolean b = true;
                        for (int i = 0; i < 3; i++) {
                            // Every watched unit found must stand inside bounds; missing ones do
                            // not block.
                            if (p1s[i] != null) {
                                if (canInteract(this, p1s[i])
                                        && GameEngine.pointInRect(p1s[i].posX, p1s[i].posY, bounds))
                                    continue;
                                b = false;
                            }
                        }
                        if (!b)
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].onDestroyed();
                        }
                        finish();
                        break;
                    }
                    case 12:
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] == null) {
                                if (p2s[i] != null) {
                                    GameEngine.triggerUnit(p2s[i], 0);
                                    finish();
                                    // Only exits the loop: the first qualifying linked unit is
                                    // triggered and the group ends.
                                    break;
                                }
                            } else {
                                if (isBlocking(p1s[i])) {
                                    if (p2s[i] != null) {
                                        GameEngine.triggerUnit(p2s[i], 0);
                                        finish();
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 24: {
                        boolean b = true;
                        // No finish() here, so linked units are destroyed again every tick while
                        // all found watched units are active.
                        for (int i = 0; i < 3; i++)
                            if (p1s[i] != null && p1s[i].isActive() == false) {
                                b = false;
                            }
                        for (int i = 0; i < 3; i++) {
                            if (b == true && p2s[i] != null)
                                p2s[i].onDestroyed();
                        }
                        break;
                    }
                    case 25:
                        if (!canInteract(this, GameEngine.player)
                                || !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds))
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].finish();
                        }
                        finish();
                        break;
                    case 26:
                        if (!canInteract(this, GameEngine.player)
                                || !GameEngine.pointInRect(GameEngine.player.posX, GameEngine.player.posY, bounds))
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null)
                                p2s[i].flags |= 16;
                        }
                        finish();
                        break;
                    case 10:
                        // Integer division: a maximum of 100 fires at 20 or less.
                        if (GameEngine.player.attrs[4] <= GameEngine.player.attrs[3] / 5) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].onDestroyed();
                            }
                        }
                        break;
                    case 11:
                    case 13:
                    case 14:
                        if (!GameEngine.rectsOverlap(bounds, GameEngine.player.bounds))
                            break;
                        // Only the first linked unit found is triggered.
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null) {
                                GameEngine.triggerUnit(p2s[i], 0);
                                finish();
                                break;
                            }
                        }
                        break;
                    case 28: {
                        boolean bFind2 = false;
                        for (int i = 0; i < 3; i++)
                            if (p1s[i] != null && p1s[i].isTriggered())
                                bFind2 = true;
                        if (bFind2) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].onDestroyed();
                            }
                            finish();
                        }
                        break;
                    }
                    case 29: {
                        boolean bFind2 = false;
                        for (int i = 0; i < 3; i++) {
                            if (p1s[i] == null || !p1s[i].isTriggered())
                                continue;
                            bFind2 = true;
                        }
                        if (bFind2) {
                            for (int i = 0; i < 3; i++) {
                                if (p2s[i] != null)
                                    p2s[i].finish();
                            }
                            finish();
                        }
                        break;
                    }
                    case 21:
                        if (!canInteract(this, GameEngine.player)
                                || !GameEngine.rectsOverlap(bounds, GameEngine.player.bounds))
                            break;
                        for (int i = 0; i < 3; i++) {
                            if (p2s[i] != null) {
                                Unit p1 = p2s[i];
                                p1.facing = 1;
                                p1.setPosY(70);
                            }
                        }
                        finish();
                        break;
                    case 23: {
                        boolean b = true;
                        for (int i = 0; i < 3; i++)
                            if (p1s[i] != null && p1s[i].state != 4) {
                                b = false;
                            }
                        if (b && (s_word -= GLLib.frameDelta) <= 0) {
                            for (int i = 0; i < 3; i++)
                                if (p1s[i] != null)
                                    p1s[i].finish();
                            finish();
                            p2s[0].onDestroyed();
                            // Also ends the boss wave.
                            GameEngine.bossWaveActive = false;
                            GameEngine.bossWave = null;
                        }
                        break;
                    }
                    case 34: {
                        boolean b = false;
                        for (int i = 0; i < 3; i++)
                            if (p1s[i] != null) {
                                // For a kind-20 watched unit, its linked unit (attrs[6]) is
                                // checked first. Either one must be settled and inside bounds.
                                if (p1s[i].kind == 20) {
                                    Unit u = findLinkedUnit(p1s[i].attrs[6]);
                                    if (u != null && u.isSettled() && canInteract(this, u) && GameEngine.pointInRect(u.posX, u.posY, bounds))
                                        b = true;
                                    else if (canInteract(this, p1s[i]) && p1s[i].isSettled()
                                            && GameEngine.pointInRect(p1s[i].posX, p1s[i].posY, bounds))
                                        b = true;
                                } else if (canInteract(this, p1s[i]) && GameEngine.pointInRect(p1s[i].posX, p1s[i].posY, bounds))
                                    b = true;
                            }
                        if (b) {
                            for (int i = 0; i < 3; i++)
                                if (p2s[i] != null)
                                    p2s[i].onDestroyed();
                            finish();
                        }
                        break;
                    }
                }
            }
            break;
            case 110: {
                if (attrs[6] == 1) {
                }
            }
            break;
            case 107:
                updateKind107();
                break;
            case 113:
                updateKind113();
                break;
            case 114:
                updateKind114();
                break;
        }
    }

    /**
     * Forwards to moveTo with flagClr and true.
     */
    public final void placeAt(int x, int y, int direction, int flagClr) {
        moveTo(x, y, flagClr, true);
    }
}
