/*
 * Per-frame behaviour for world actors: push pads that launch the player, the companion and
 * enemies, a floor switch, timed beams that hurt whatever crosses the line to their owner, a
 * periodic object spawner, and an area that shakes the screen and spawns particles. Each method
 * reads the shared GameWorld state (player, companion, the enemy and object arrays, frame counter,
 * input) and keeps its own progress in slots of params, so counters such as params[6], params[9]
 * and params[17] carry over between frames. That only works if each update method is called once
 * per frame. Many branches pick an animation phase through getCellX() and advance it with
 * sendState once the sprite's animation is done.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

class Actor {

    /**
     * Static, so one value is shared by every actor; resetLinkedFlags zeroes it together with
     * linkedFlagS.
     */
    static int linkedFlagT;
    static int linkedFlagS;

    /**
     * Static and shared by every actor; updatePushPads sets it to 0 when a type-9 pad destroys an
     * open kind-7 enemy.
     */
    private static int idleTimer;
    /**
     * Type-6 pads set it to 70 on whoever they launch, and updateSpawnCycle sets it to 10 on each
     * object it spawns.
     */
    int cooldown3;

    /**
     * Starts true; isSelectable requires it for kinds 0, 1, 8, 12, 14, 22 and 41, but not for kind
     * 4.
     */
    private boolean active = true;

    /**
     * Four ints read as left, top, right, bottom: the beam test derives width as bounds[2] -
     * bounds[0] and height as bounds[3] - bounds[1].
     */
    int[] bounds = new int[4];
    /**
     * The player's copy is the rectangle that updateSwitch tests against a switch's altBounds.
     */
    int[] bounds2;

    /**
     * Null until a switch in phase 4 builds it with buildAltBounds(0); on the player it replaces
     * bounds as the beam hit box while riding in state 38.
     */
    int[] altBounds;

    /**
     * Type-9 pads act only on a player or enemy whose target has kind 104 and reports isActive().
     */
    Actor target;
    int kind;
    int state;
    /**
     * updateSwitch and updateBehavior3 poll isAnimationDone() on this sprite before moving to the
     * next phase.
     */
    SpriteEngine sprite;

    /**
     * Replaced by playEffect's return value when a beam starts; type-28 objects clear it in phase
     * 9 once its animation has finished.
     */
    SpriteEngine altSprite;

    SpriteEngine effectSprite;

    /**
     * Holds the object spawned in phase 0 of updateSpawnCycle until phase 1 sends it state 2 and
     * sets this back to null.
     */
    Actor attackTarget;
    int posX;
    int posY;

    /**
     * Configuration and counters whose meaning depends on the method; for pads, params[0] is the
     * pad type, params[3] the direction, params[4] and params[5] the launch values, and params[6]
     * a frame counter.
     */
    int[] params;

    // Pads of type 6, 7 and 8 push the player, the companion and (type 7 only) enemies standing on them.
    private void updatePushPads() {
        // The busy check wraps the whole switch, so while the player is busy no pad moves the
        // companion or any enemy either.
        if (!GameWorld.player.isBusy()) {
            switch (this.params[0]) {
                case 6:
                case 7:
                case 8: {
                    PlayerActor player = GameWorld.player;
                    // Only these four player states are pushed; in any other state params[6] keeps
                    // its value instead of being reset.
                    if (player.state == 3 || player.state == 2 || player.state == 6 || player.state == 7) {
                        if (isSameFloor(this, GameWorld.player) && GameWorld.containsPoint(player.posX, player.posY, this.bounds)
                                && !GameWorld.player.isStateLocked()) {
                            // Control is removed on every frame the player stands on the pad,
                            // including the frames before the launch fires.
                            player.setControl(false);
                            // Counts consecutive frames on the pad and is reset on leaving it;
                            // with the test params[6] > 3, a player who steps on and holds the key
                            // launches on the fourth frame (counter 1, 2, 3, then 4).
                            this.params[6]++;
                            // fires only once the pad's direction has been held for a few frames
                            if (GameWorld.keyHoldTime > 3 && (this.params[3] == 0 && GameWorld.isKeyHeld(8192)
                                    || this.params[3] == 1 && GameWorld.isKeyHeld(4096)
                                    || this.params[3] == 2 && GameWorld.isKeyHeld(1024)
                                    || this.params[3] == 3 && GameWorld.isKeyHeld(2048))
                                    && this.params[6] > 3) {
                                // The sound plays before the type check, so a type-6 pad facing
                                // direction 3 or a type-7 pad facing direction 2 plays it without
                                // moving the player.
                                GameWorld.playSfx(22);
                                // Pad directions map to player facings as 2→0, 0→2, 3→4, 1→6; type
                                // 6 accepts 2, 0 and 1, type 7 accepts 3, 0 and 1, and type 8
                                // accepts all four.
                                if (this.params[0] == 6) {
                                    if (this.params[3] == 2 || this.params[3] == 0 || this.params[3] == 1) {
                                        if (this.params[3] == 2) {
                                            player.setDirection(0);
                                        } else if (this.params[3] == 0) {
                                            player.setDirection(2);
                                        } else if (this.params[3] == 1) {
                                            player.setDirection(6);
                                        }
                                        // Only type-6 launches set this cooldown to 70; type-7 and
                                        // type-8 pads leave it untouched.
                                        player.cooldown3 = 70;
                                        // The launch takes params[4] and params[5], and the pad
                                        // type chooses the resulting state: 25 for type 6, 28 for
                                        // type 7, and 31 for type 8 (which calls no setLaunch).
                                        player.setLaunch(this.params[4], this.params[5]);
                                        player.setState(25);
                                    }
                                } else if (this.params[0] == 7) {
                                    if (this.params[3] == 3 || this.params[3] == 0 || this.params[3] == 1) {
                                        if (this.params[3] == 3) {
                                            player.setDirection(4);
                                        } else if (this.params[3] == 0) {
                                            player.setDirection(2);
                                        } else if (this.params[3] == 1) {
                                            player.setDirection(6);
                                        }
                                        player.setLaunch(this.params[4], this.params[5]);
                                        player.setState(28);
                                    }
                                } else if (this.params[0] == 8) {
                                    if (this.params[3] == 2) {
                                        player.setDirection(0);
                                    } else if (this.params[3] == 3) {
                                        player.setDirection(4);
                                    } else if (this.params[3] == 0) {
                                        player.setDirection(2);
                                    } else if (this.params[3] == 1) {
                                        player.setDirection(6);
                                    }
                                    player.setState(31);
                                }
                            }
                        } else {
                            this.params[6] = 0;
                        }
                    }
                    // This check runs whether or not the player was handled above; the companion
                    // must be kind 14, in state 4 or 5, on the same floor, inside the pad, and
                    // have params[6] equal to 2 or 4.
                    Actor companion = GameWorld.companion;
                    if (companion != null && companion.kind == 14 && (companion.state == 4 || companion.state == 5)
                            && isSameFloor(this, companion) && GameWorld.containsPoint(companion.posX, companion.posY, this.bounds)
                            && (companion.params[6] == 2 || companion.params[6] == 4)) {
                        boolean facingPad;
                        // companion.params[2] holds a facing of 0, 2, 4 or 6, and it must match
                        // the pad direction by the same mapping the player uses, for example
                        // facing 4 matches direction 3; unlike the player, there is no hold
                        // counter or key check.
                        switch (companion.params[2]) {
                            case 0:
                                facingPad = this.params[3] == 2;
                                break;
                            case 2:
                                facingPad = this.params[3] == 0;
                                break;
                            case 4:
                                facingPad = this.params[3] == 3;
                                break;
                            case 6:
                                facingPad = this.params[3] == 1;
                                break;
                            default:
                                facingPad = false;
                                break;
                        }
                        if (facingPad) {
                            GameWorld.playSfx(22);
                            if (this.params[0] == 6) {
                                if (this.params[3] == 2 || this.params[3] == 0 || this.params[3] == 1) {
                                    if (this.params[3] == 2) {
                                        companion.params[2] = 0;
                                    } else if (this.params[3] == 0) {
                                        companion.params[2] = 2;
                                    } else if (this.params[3] == 1) {
                                        companion.params[2] = 6;
                                    }
                                    companion.cooldown3 = 70;
                                    launchCompanion(this.params[4], this.params[5]);
                                    // The actions 6, 9 and 12 follow the same type split as the
                                    // player's states 25, 28 and 31.
                                    companion.startAction(6);
                                }
                            } else if (this.params[0] == 7) {
                                if (this.params[3] == 3 || this.params[3] == 0 || this.params[3] == 1) {
                                    if (this.params[3] == 3) {
                                        companion.params[2] = 4;
                                    } else if (this.params[3] == 0) {
                                        companion.params[2] = 2;
                                    } else if (this.params[3] == 1) {
                                        companion.params[2] = 6;
                                    }
                                    launchCompanion(this.params[4], this.params[5]);
                                    companion.startAction(9);
                                }
                            } else if (this.params[0] == 8) {
                                if (this.params[3] == 2) {
                                    companion.params[2] = 0;
                                } else if (this.params[3] == 3) {
                                    companion.params[2] = 4;
                                } else if (this.params[3] == 0) {
                                    companion.params[2] = 2;
                                } else if (this.params[3] == 1) {
                                    companion.params[2] = 6;
                                }
                                companion.startAction(12);
                            }
                        }
                    }
                    // Only type-7 pads push enemies, and only enemies whose params[7] facing
                    // matches the pad: direction 3 needs 4, direction 1 needs 6, and direction 0
                    // needs 2, so direction 2 moves no enemy.
                    if (this.params[0] == 7) {
                        for (int i = 0; i < GameWorld.enemyCount; i++) {
                            Actor enemy = GameWorld.enemies[i];
                            if (enemy.kind == 1 && !isDisabled(enemy) && isSameFloor(this, enemy) && !enemy.isAirborne()
                                    && !enemy.isStunned() && GameWorld.containsPoint(enemy.posX, enemy.posY, this.bounds)
                                    && (enemy.state == 4 || enemy.state == 5 || enemy.state == 44)) {
                                if (this.params[3] == 3) {
                                    if (enemy.params[7] == 4) {
                                        if (enemy.isFragile()) {
                                            // A fragile enemy is struck through attackWith with
                                            // 9999 and 17 rather than knocked back; every other
                                            // enemy that matches switches to state 40 and gets the
                                            // pad's launch values.
                                            attackWith(enemy, 9999, 17, 0, 0, -1);
                                        } else {
                                            enemy.switchState(40);
                                            enemy.knockBack(this.params[4], this.params[5]);
                                        }
                                    }
                                } else if (this.params[3] == 1) {
                                    if (enemy.params[7] == 6) {
                                        if (enemy.isFragile()) {
                                            attackWith(enemy, 9999, 17, 0, 0, -1);
                                        } else {
                                            enemy.switchState(40);
                                            enemy.knockBack(this.params[4], this.params[5]);
                                        }
                                    }
                                } else if (this.params[3] == 0 && enemy.params[7] == 2) {
                                    if (enemy.isFragile()) {
                                        attackWith(enemy, 9999, 17, 0, 0, -1);
                                    } else {
                                        enemy.switchState(40);
                                        enemy.knockBack(this.params[4], this.params[5]);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // A sliding pad: it acts on the player only when the player's target is an active
                // kind-104 actor, using the same params[6] hold counter.
                case 9: {
                    PlayerActor player = GameWorld.player;
                    if (player.state != 24 && !player.isKnockedDown() && !player.isRespawning()) {
                        if (isSameFloor(this, player) && player.target != null && player.target.kind == 104
                                && player.target.isActive() && GameWorld.containsPoint(player.posX, player.posY, this.bounds)) {
                            this.params[6]++;
                            if (this.params[6] > 3) {
                                player.setDirection(4);
                                PlayerActor.setSlideSpeed(GLLib.toFixed(this.params[5]));
                                player.setState(24);
                            }
                        } else {
                            this.params[6] = 0;
                        }
                    }
                    // The enemy pass runs every frame for type-9 pads, whatever happened to the
                    // player, and it also requires each enemy's target to be an active kind-104
                    // actor.
                    for (int i = 0; i < GameWorld.enemyCount; i++) {
                        Actor enemy = GameWorld.enemies[i];
                        if (enemy.kind == 1 && !isDisabled(enemy) && !enemy.isStunned()
                                && GameWorld.containsPoint(enemy.posX, enemy.posY, this.bounds) && enemy.target != null
                                && enemy.target.kind == 104 && enemy.target.isActive() && enemy.state != 40
                                && enemy.state != 41 && enemy.state != 68 && !enemy.isAttached()) {
                            if (enemy.isFragile()) {
                                attackWith(enemy, 9999, 17, 0, 0, -1);
                            } else {
                                enemy.setFacing(4);
                                // Airborne enemies go to state 68 and grounded ones to state 40;
                                // the state test above skips enemies already in 40, 41 or 68, so a
                                // pushed enemy is not re-pushed.
                                if (enemy.isAirborne()) {
                                    enemy.switchState(68);
                                } else {
                                    enemy.switchState(40);
                                }
                                // params[5] is shifted left by 4 before conversion; when the
                                // result is 0, for example params[5] = 0, params[38] falls back to
                                // 40960 so the enemy still slides.
                                int speed = GLLib.toFixed(this.params[5] << 4);
                                if (speed == 0) {
                                    enemy.params[38] = 40960;
                                } else {
                                    enemy.params[38] = speed;
                                }
                                // The second launch value is 0 here, so the push uses only
                                // params[4].
                                enemy.knockBack(this.params[4], 0);
                            }
                        } else if (enemy.kind == 15 && GameWorld.containsPoint(enemy.posX, enemy.posY, this.bounds)
                                && enemy.target != null && enemy.target.kind == 104 && enemy.target.isActive()) {
                            // Uses the same speed expression as above: a moving pad removes
                            // kind-15 enemies, and a pad with zero speed only sets their params[2]
                            // to 1.
                            if (GLLib.toFixed(this.params[5] << 4) != 0) {
                                enemy.destroy();
                            } else {
                                enemy.params[2] = 1;
                            }
                        } else if (enemy.kind == 7 && (enemy.isOpen() || enemy.isClosed())
                                && GameWorld.containsPoint(enemy.posX, enemy.posY, this.bounds) && enemy.target != null
                                && enemy.target.kind == 104 && enemy.target.isActive()) {
                            enemy.destroy();
                            // Closed kind-7 enemies leave effect 0 at the pad's position, while
                            // open ones leave effect 1 and also clear the shared idleTimer.
                            if (enemy.isClosed()) {
                                spawnEffect(this.posX, this.posY, 0);
                            } else if (enemy.isOpen()) {
                                idleTimer = 0;
                                spawnEffect(this.posX, this.posY, 1);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void updateSwitch() {
        // Only pads of type 12 have switch behaviour; getCellX() gives the current phase.
        switch (this.params[0]) {
            case 12:
                switch (getCellX()) {
                    case 2:
                    case 12:
                        // In phases 2 and 12, once hasPathTo(3) holds, any object inside bounds
                        // that is not in state 2 and not of type 8, 9, 16, 20 or 21 releases the
                        // switch.
                        if (hasPathTo(3)) {
                            for (int i = 0; i < GameWorld.objectCount; i++) {
                                Actor object = GameWorld.objects[i];
                                if (object != null && object.state != 2 && object.params[0] != 8 && object.params[0] != 9
                                        && object.params[0] != 20 && object.params[0] != 21 && object.params[0] != 16
                                        && GameWorld.isActorInRect(object, this.bounds)) {
                                    setTriggered(false);
                                    // Types 25, 1, 6 and 7 release the switch but keep their
                                    // state; every other matching object is put into state 2,
                                    // which also stops it matching again on later frames.
                                    if (object.params[0] != 25 && object.params[0] != 1 && object.params[0] != 6
                                            && object.params[0] != 7) {
                                        object.state = 2;
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        // altBounds is built on the first frame in phase 4 and then reused.
                        if (this.altBounds == null) {
                            buildAltBounds(0);
                        }
                        if (hasPathTo(3) && GameWorld.rectsOverlap(GameWorld.player.bounds2, this.altBounds)) {
                            setTriggered(true);
                        }
                        break;
                    case 9:
                        // Phases 9 and 10 chain on animation end: 9 moves to 10 with 1, and 10
                        // moves to 12 with -1.
                        if (this.sprite.isAnimationDone()) {
                            sendState(10, 1);
                        }
                        break;
                    case 10:
                        if (this.sprite.isAnimationDone()) {
                            sendState(12, -1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private boolean isSolidPair() {
        boolean solid;
        // A locked pair, open or closed, counts as solid at once, without looking at states.
        if (!isLockedOpen() && !isLockedClosed()) {
            boolean self = this.state == 2 || this.state == 3 || this.state == 1;
            // The partner is looked up by the type stored in params[6]; if none is found it counts
            // as satisfied, so an actor in state 2 with no partner gives true.
            Actor partner = findByType(this.params[6]);
            boolean other = partner == null || partner.state == 2 || partner.state == 3 || partner.state == 1;
            solid = self && other;
        } else {
            solid = true;
        }
        return solid;
    }

    private boolean isInRangeOfTarget() {
        // Distances are absolute per-axis gaps to the player, each passed through GLLib.toInt
        // before the comparisons.
        int playerDistX = GLLib.toInt(GLLib.abs(this.posX - GameWorld.player.posX));
        int playerDistY = GLLib.toInt(GLLib.abs(this.posY - GameWorld.player.posY));
        // The player's flag 512 is required in every case; for params[1] values other than 0, 2, 4
        // and 6 it is the whole result.
        boolean inRange = GameWorld.player.hasFlag(512);
        switch (this.params[1]) {
            case 0:
            case 4:
                // Orientations 0 and 4 use a band up to 320 wide and under 96 high: with dx 200
                // and dy 50 the result is true (if the flag is set), and with dy 100 it is false.
                inRange = (playerDistY < 96 && playerDistX < 320) & inRange;
                break;
            case 2:
            case 6:
                // Orientations 2 and 6 swap the axes, giving a tall band.
                inRange = (playerDistX < 96 && playerDistY < 320) & inRange;
                break;
            default:
                break;
        }
        return inRange;
    }

    private boolean isSelectable() {
        boolean selectable;
        switch (this.kind) {
            case 0:
                // Kind 0 is selectable unless in one of the listed states, and only while active.
                selectable = this.state != 55 && this.state != 96 && this.state != 97 && this.state != 98 && this.state != 99
                        && this.state != 100 && this.state != 101 && this.state != 56 && this.state != 90 && this.state != 91
                        && this.state != 81 && this.state != 82 && this.state != 83 && this.state != 114 && this.state != 13
                        && this.state != 127 && this.state != 128 && this.state != 129 && this.state != 130
                        && this.state != 131 && this.active;
                break;
            case 1:
            case 8:
            case 12:
            case 14:
            case 22:
                // These kinds are selectable while not terminal and still active.
                selectable = !isTerminal(this) && this.active;
                break;
            case 4: {
                // Kind 4 depends only on the object type table entry for params[0] (17 or 0), not
                // on active or state.
                int type = GameWorld.objectTypes[this.params[0]];
                selectable = type == 17 || type == 0;
                break;
            }
            case 41:
                selectable = this.state != 16 && this.state != 17 && this.state != 19 && this.active;
                break;
            default:
                selectable = false;
                break;
        }
        return selectable;
    }

    private void updateBehavior3() {
        // Dispatches on the object's table type and then on the animation phase from getCellX().
        switch (GameWorld.objectTypes[this.params[0]]) {
            case 3:
                switch (getCellX()) {
                    case 1:
                        if (this.sprite.isAnimationDone()) {
                            // Type 3 moves from phase 1 to phase 3 when the animation ends, and
                            // type 5 destroys itself at the end of phase 3.
                            sendState(3, 1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (getCellX()) {
                    case 3:
                        if (this.sprite.isAnimationDone()) {
                            destroy();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 21:
                switch (getCellX()) {
                    case 0:
                        // Type 21 sets collision on every frame: off in phases 0 and 2, on in
                        // phase 1; phase 0 then leads to 1, and phase 2 ends in destroy().
                        toggleCollision(false);
                        if (this.sprite.isAnimationDone()) {
                            sendState(1, -1);
                        }
                        break;
                    case 1:
                        toggleCollision(true);
                        break;
                    case 2:
                        toggleCollision(false);
                        if (this.sprite.isAnimationDone()) {
                            destroy();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                // Facing is updated on every frame in any phase, before the phase switch.
                updateFacing();
                switch (getCellX()) {
                    case 5:
                        // The hint and key check happen only within 32 units of the player; a
                        // press clears the prompt, starts phase 6, adds status 720 to the player
                        // and plays sound 18.
                        if (GameWorld.distance(this, GameWorld.player) <= 32) {
                            showHint();
                            if (GameWorld.isKeyPressed(16416)) {
                                GameWorld.clearPrompt();
                                sendState(6, 1);
                                GameWorld.player.addStatus(720);
                                GameWorld.playSfx(18);
                            }
                        }
                        break;
                    case 6:
                        // Phases 6, 7 and 8 each wait for the animation to end before moving on,
                        // ending in phase 9.
                        if (this.sprite.isAnimationDone()) {
                            sendState(7, 1);
                        }
                        break;
                    case 7:
                        if (this.sprite.isAnimationDone()) {
                            sendState(8, 1);
                        }
                        break;
                    case 8:
                        if (this.sprite.isAnimationDone()) {
                            sendState(9, 1);
                        }
                        break;
                    case 9:
                        // In phase 9 the extra sprite is dropped once its animation ends, and the
                        // null check keeps later frames from calling it again.
                        if (this.altSprite != null && this.altSprite.isAnimationDone()) {
                            this.altSprite = null;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 43:
                switch (getCellX()) {
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        // Type 43 checks for interaction with the same arguments in phases 21 to
                        // 24 and 34 to 37.
                        checkInteraction(200, 1, 5, false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    private void triggerWithOwner() {
        Actor owner = getOwner();
        // Only an owner of kind 6 is set to state 2 as well, and it is set before this actor.
        if (owner != null && owner.kind == 6) {
            owner.setState2(2);
        }
        setState2(2);
    }

    private void updateMovement2() {
        switch (this.state) {
            case 0: {
                TileMapRenderer tempMap = GameWorld.spriteSets[22];
                // State 0 sets up the effect sprites once from sprite set 22 and then goes
                // straight to state 1.
                if (isNullType()) {
                    this.altSprite = playEffect(tempMap, this.altSprite, 2, -1);
                } else {
                    int animation = 2;
                    Actor owner = getOwner();
                    if (owner != null) {
                        // The beam animation follows the line to the owner: same Y gives 6 and
                        // same X gives 8; for example (100,50) with an owner at (300,50) gives 6,
                        // and a diagonal owner or no owner keeps 2.
                        if (this.posY == owner.posY) {
                            animation = 6;
                        } else if (this.posX == owner.posX) {
                            animation = 8;
                        }
                    }
                    this.altSprite = playEffect(tempMap, this.altSprite, animation, -1);
                }
                this.effectSprite = playEffect(tempMap, this.effectSprite, 1, -1);
                setState2(1);
                break;
            }
            case 1:
                // Armed once hasPathTo(3) holds; any object of type 0 or 3 that is not in state 2
                // and within 96 fires the beam through triggerWithOwner.
                if (hasPathTo(3)) {
                    for (int i = 0; i < GameWorld.objectCount; i++) {
                        Actor object = GameWorld.objects[i];
                        if (object != null && object.state != 2 && (object.params[0] == 0 || object.params[0] == 3)
                                && GameWorld.distance(this, object) <= 96) {
                            triggerWithOwner();
                        }
                    }
                }
                break;
            case 2: {
                // params[1] counts down the firing time; when it drops below 0 the beam moves to
                // its cooldown state without hitting anything this frame.
                if (--this.params[1] < 0) {
                    setState2(3);
                    break;
                }
                boolean hit;
                if (isNullType()) {
                    // A null-type actor has no line and hits anything within 96 of itself.
                    hit = GameWorld.distance(this, GameWorld.player) <= 96;
                } else if (getOwner() == null) {
                    hit = false;
                } else {
                    // the beam runs between this actor and its owner
                    Actor owner = getOwner();
                    // A non-null-type actor without an owner has no beam and hits nothing.
                    int mX1 = this.posX;
                    int mY1 = this.posY;
                    int mX2 = owner.posX;
                    int mY2 = owner.posY;
                    int[] bounds = GameWorld.player.bounds;
                    // While riding in state 38 the player is tested with altBounds instead of
                    // bounds.
                    if (GameWorld.player.isRiding() && GameWorld.player.state == 38) {
                        bounds = GameWorld.player.altBounds;
                    }
                    int bx = bounds[0];
                    int by = bounds[1];
                    int bw = bounds[2] - bounds[0];
                    int bh = bounds[3] - bounds[1];
                    boolean between;
                    // A vertical beam checks that the player's Y lies between the two ends; any
                    // other beam checks X only, then the segment must also cross the player's
                    // rectangle.
                    if (mX1 == mX2) {
                        int mMy1 = GLLib.min(mY1, mY2);
                        int mMy2 = GLLib.max(mY1, mY2);
                        between = GameWorld.player.posY >= mMy1 && GameWorld.player.posY <= mMy2;
                    } else {
                        int mMx1 = GLLib.min(mX1, mX2);
                        int mMx2 = GLLib.max(mX1, mX2);
                        between = GameWorld.player.posX >= mMx1 && GameWorld.player.posX <= mMx2;
                    }
                    hit = between && GameWorld.lineHitsRect(mX1, mY1, mX2, mY2, bx, by, bw, bh);
                }
                if (hit) {
                    // Player hits use attackWith, while enemies below go through
                    // applyInteractionDefault with the same values and false.
                    attackWith(GameWorld.player, 30, 23, 0, 0, -1);
                }
                for (int i = 0; i < GameWorld.enemyCount; i++) {
                    Actor enemy = GameWorld.enemies[i];
                    // Only damageable kinds that are not disabled are tested, each against its own
                    // bounds rectangle.
                    if (isDamageable(enemy.kind) && !isDisabled(enemy)) {
                        boolean resultC;
                        if (isNullType()) {
                            resultC = GameWorld.distance(this, enemy) <= 96;
                        } else if (getOwner() == null) {
                            resultC = false;
                        } else {
                            Actor owner = getOwner();
                            int mX1 = this.posX;
                            int mY1 = this.posY;
                            int mX2 = owner.posX;
                            int mY2 = owner.posY;
                            int[] bounds2 = enemy.bounds;
                            int bx = bounds2[0];
                            int by = bounds2[1];
                            int bw = bounds2[2] - bounds2[0];
                            int bh = bounds2[3] - bounds2[1];
                            boolean between;
                            // The same span and segment test as for the player, applied to the
                            // enemy's position and bounds.
                            if (mX1 == mX2) {
                                int mMy1 = GLLib.min(mY1, mY2);
                                int mMy2 = GLLib.max(mY1, mY2);
                                between = enemy.posY >= mMy1 && enemy.posY <= mMy2;
                            } else {
                                int mMx1 = GLLib.min(mX1, mX2);
                                int mMx2 = GLLib.max(mX1, mX2);
                                between = enemy.posX >= mMx1 && enemy.posX <= mMx2;
                            }
                            resultC = between && GameWorld.lineHitsRect(mX1, mY1, mX2, mY2, bx, by, bw, bh);
                        }
                        if (resultC) {
                            applyInteractionDefault(enemy, 30, 23, 0, 0, -1, false);
                        }
                    }
                }
                break;
            }
            case 3:
                // params[3] counts down the cooldown, after which the beam is armed again in state
                // 1.
                if (--this.params[3] < 0) {
                    setState2(1);
                }
                break;
            default:
                break;
        }
    }

    public static void resetLinkedFlags() {
        linkedFlagS = 0;
        linkedFlagT = 0;
    }

    private void updateSpawnCycle() {
        // params[17] is the phase: 0 waits to spawn, 1 holds the spawned object, and 2 waits
        // before the next cycle.
        switch (this.params[17]) {
            case 0:
                // The roll happens only on every 16th frame of the shared counter, so all spawners
                // roll on the same frames, and params[10] sets the chance.
                if (GLLib.frameCounter % 16 == 0 && GameWorld.random(0, 100) <= this.params[10]) {
                    int spriteId = GameWorld.getSpriteId(21);
                    // The spawn point is the center of bounds, converted with GLLib.toInt and cast
                    // to short, so it has to fit in 16 bits.
                    int x = centerX(this.bounds);
                    int y = centerY(this.bounds);
                    short[] args = new short[14];
                    args[0] = 4;
                    args[1] = -1;
                    args[2] = (short) GLLib.toInt(x);
                    args[3] = (short) GLLib.toInt(y);
                    args[4] = (short) spriteId;
                    args[5] = 0;
                    args[6] = 0;
                    args[7] = 20;
                    args[10] = -1;
                    args[11] = 0;
                    args[12] = -1;
                    args[13] = 100;
                    Actor spawned = createActor(4, args);
                    spawned.cooldown3 = 10;
                    // The new object starts in state 0 and gets flag 4096, and it is kept in
                    // attackTarget so phase 1 can send it state 2 later.
                    spawned.sendStateChange(0, 1);
                    spawned.setFlags(4096);
                    this.attackTarget = spawned;
                    this.params[17] = 1;
                }
                break;
            case 1:
                // The first hold uses whatever params[3] held at the start; it is then reloaded
                // from params[4], so with params[4] = 60 every later hold lasts 60 frames.
                if (--this.params[3] <= 0) {
                    this.attackTarget.sendState(2, 1);
                    this.attackTarget = null;
                    this.params[3] = this.params[4];
                    this.params[17] = 2;
                }
                break;
            case 2:
                // params[9] counts down the pause and is reloaded from params[8] before going back
                // to phase 0.
                if (--this.params[9] <= 0) {
                    this.params[9] = this.params[8];
                    this.params[17] = 0;
                }
                break;
            default:
                break;
        }
    }

    private void applyShake() {
        // Levels 0, 1 and 2 of params[3] give shakes of 3, 7 and 12, each for 80; any other value
        // starts no shake.
        switch (this.params[3]) {
            case 0:
                GameWorld.startShake(3, 3, 80);
                break;
            case 1:
                GameWorld.startShake(7, 7, 80);
                break;
            case 2:
                GameWorld.startShake(12, 12, 80);
                break;
            default:
                break;
        }
    }

    private void updateAmbientEffects() {
        // Everything here runs only while the player's position is inside bounds; elsewhere the
        // area does nothing.
        if (GameWorld.containsPoint(GameWorld.player.posX, GameWorld.player.posY, this.bounds)) {
            if (GLLib.frameCounter % 32 == 0) {
                GameWorld.playSfx(17);
            }
            // Reassigned on every frame the player is inside, so the player's guardTarget points
            // at the area last processed.
            GameWorld.player.guardTarget = this;
            switch (this.params[17]) {
                case 0:
                    if (GLLib.frameCounter % 16 == 0) {
                        int roll = GameWorld.random(0, 100);
                        boolean start;
                        // Hard mode rolls against params[6] and raises the level to 1, while other
                        // modes roll against params[7] and raise it to 2.
                        if (GameWorld.isHardMode()) {
                            if (roll <= this.params[6]) {
                                this.params[3] = 1;
                                start = true;
                            } else {
                                start = false;
                            }
                        } else if (roll <= this.params[7]) {
                            this.params[3] = 2;
                            start = true;
                        } else {
                            start = false;
                        }
                        if (start) {
                            GameWorld.flashScreen();
                            this.params[17] = 1;
                            this.params[9] = 80;
                        }
                    }
                    // Phase 0 shakes on every frame at the current level; on the frame an event
                    // starts, the raised level is applied at once and lasts 80, which matches the
                    // 80 loaded into params[9].
                    applyShake();
                    break;
                case 1:
                    // Phase 1 calls no shake; params[9] goes from 80 to below 0 in 81 frames, then
                    // the screen flashes again and the level falls back to 0 for 128 more frames.
                    if (--this.params[9] < 0) {
                        GameWorld.flashScreen();
                        this.params[17] = 2;
                        this.params[9] = 128;
                        this.params[3] = 0;
                    }
                    break;
                case 2:
                    if (--this.params[9] < 0) {
                        this.params[17] = 0;
                    }
                    // Phase 2 renews the light level-0 shake on every frame until its countdown
                    // ends and phase 0 resumes.
                    applyShake();
                    break;
                default:
                    break;
            }
            boolean flag;
            // The particle rate follows the level: every 16th frame at 50% for level 0, every 8th
            // at 70% for level 1, and every 5th at 90% for level 2.
            switch (this.params[3]) {
                case 0:
                    flag = GLLib.frameCounter % 16 == 0 && GameWorld.random(0, 100) < 50;
                    break;
                case 1:
                    flag = GLLib.frameCounter % 8 == 0 && GameWorld.random(0, 100) < 70;
                    break;
                case 2:
                    flag = GLLib.frameCounter % 5 == 0 && GameWorld.random(0, 100) < 90;
                    break;
                default:
                    flag = false;
                    break;
            }
            if (flag) {
                int bubbleType = GameWorld.random(46, 48);
                // The particle starts at a random screen x from random(0, 400) and screen y 240,
                // both converted to world coordinates, with a random type from 46 to 48.
                GameWorld.spawnParticle(GameWorld.screenToWorldX(GameWorld.random(0, 400)), GameWorld.screenToWorldY(240), 56, bubbleType);
            }
        }
    }

}
