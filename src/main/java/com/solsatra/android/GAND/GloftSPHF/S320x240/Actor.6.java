/*
 * Actor holds one game object's fields (kind, state, position, the multi-purpose params array and
 * the bounds rectangle) and a set of per-kind update routines that read and change it. Zone
 * triggers keyed by params[0] watch Game.player, Game.cursorTarget and the Game.actors list inside
 * bounds and push qualifying units into new states or actions. A small state machine sets up beam
 * sprites, waits for nearby units, hits the player and mobile actors for a countdown and then
 * cools down. Spawner and ambient routines use params[17] as a phase, params timers as countdowns
 * and Game.randomInt rolls. All of them share Game's static lists and this actor's params slots.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

class Actor {
    /**
     * Static, so one value is shared by every Actor; resetCounters zeroes this and lastFlag
     * together.
     */
    static int goldDelta;
    static int lastFlag;
    /**
     * Shared across all actors; updateAttackStates sets it to 0 just before starting animation
     * variant 1 for a removed kind-7 actor.
     */
    private static int attackPhase;

    int state, kind;
    int posX, posY;
    /**
     * Slot meanings depend on the routine: params[0] picks the trigger type, params[3] a direction
     * code or level, params[6] a dwell counter in the zone triggers, and params[17] the phase in
     * the spawner and ambient routines.
     */
    int[] params;
    int[] hitBox;
    int[] hitBox2;
    int cooldown2;
    SpriteAnimator sprite;
    SpriteAnimator effectAnimation;
    SpriteAnimator armPart;
    Actor anchor;
    Actor linked;
    /**
     * Rectangle tested by Game.overlapsBounds; the beam code reads such arrays as left [0], top
     * [1], right [2], bottom [3], taking width as [2]-[0] and height as [3]-[1].
     */
    int[] bounds = new int[4];
    /**
     * Read only by isSelectable, where it gates kinds 0, 1, 8, 12, 14, 22 and 41 but not kind 4.
     */
    private boolean enabled = true;

    private void updateAttackStates() {
        // On battle maps none of the zone triggers run.
        if (!Game.player.isBattleMap()) {
            switch (params[0]) {
                case 6:
                case 7:
                case 8: {
                    PlayerUnit player = Game.player;
                    // The player is only pushed while in state 2, 3, 6 or 7, so once it is moved
                    // into state 25, 28 or 31 this block stops re-firing.
                    if (player.state == 3 || player.state == 2 || player.state == 6 || player.state == 7) {
                        // Any failed check resets the dwell counter, so the player must stay
                        // inside bounds with a clear path on consecutive calls; one call outside
                        // restarts the count from zero.
                        if (!isPathClear(this, Game.player) || !Game.overlapsBounds(player.posX, player.posY, bounds) || Game.player.isFrozen()) {
                            params[6] = 0;
                        } else {
                            player.setKeepTarget(false);
                            params[6]++;
                            // Needs stage above 3, the flag paired with this trigger's direction
                            // code (0 with 0x2000, 1 with 4096, 2 with 1024, 3 with 2048) and more
                            // than 3 calls in a row inside. Example: params[3]=1 with flag 4096
                            // set fires on the fourth qualifying call.
                            if ((Game.stage > 3 && ((params[3] == 0 && Game.isFlagSet(0x2000)) || (params[3] == 1 && Game.isFlagSet(4096)) || (params[3] == 2 && Game.isFlagSet(1024)) || (params[3] == 3 && Game.isFlagSet(2048)))) && params[6] > 3) {
                                Game.playEvent(22);
                                // The direction-to-facing table is the same in every branch: code
                                // 2 gives facing 0, 0 gives 2, 3 gives 4, 1 gives 6. Type 6
                                // ignores code 3 and type 7 ignores code 2; type 8 takes all four.
                                if (params[0] == 6) {
                                    if (params[3] == 2 || params[3] == 0 || params[3] == 1) {
                                        if (params[3] == 2) {
                                            player.setFacing(0);
                                        } else if (params[3] == 0) {
                                            player.setFacing(2);
                                        } else if (params[3] == 1) {
                                            player.setFacing(6);
                                        }
                                        // Only type 6 sets cooldown2 on the player; types 7 and 8
                                        // leave it unchanged.
                                        player.cooldown2 = 70;
                                        player.setOffset(params[4], params[5]);
                                        player.setState(25);
                                    }
                                } else if (params[0] == 7) {
                                    if (params[3] == 3 || params[3] == 0 || params[3] == 1) {
                                        if (params[3] == 3) {
                                            player.setFacing(4);
                                        } else if (params[3] == 0) {
                                            player.setFacing(2);
                                        } else if (params[3] == 1) {
                                            player.setFacing(6);
                                        }
                                        player.setOffset(params[4], params[5]);
                                        player.setState(28);
                                    }
                                } else if (params[0] == 8) {
                                    if (params[3] == 2) {
                                        player.setFacing(0);
                                    } else if (params[3] == 3) {
                                        player.setFacing(4);
                                    } else if (params[3] == 0) {
                                        player.setFacing(2);
                                    } else if (params[3] == 1) {
                                        player.setFacing(6);
                                    }
                                    // Type 8 sets state 31 even when params[3] is outside 0..3,
                                    // leaving the facing as it was.
                                    player.setState(31);
                                }
                            }
                        }
                    }
                    // The cursor target gets the same pushes when it is kind 0xE, in state 4 or 5,
                    // with params[6] 2 or 4, inside bounds and on a clear path. There is no dwell
                    // count here, so it fires on the first qualifying call.
                    Actor cursorActor = Game.cursorTarget;
                    if (cursorActor != null && cursorActor.kind == 0xE && (cursorActor.state == 4 || cursorActor.state == 5) && isPathClear(this, cursorActor) && Game.overlapsBounds(cursorActor.posX, cursorActor.posY, bounds) && (cursorActor.params[6] == 2 || cursorActor.params[6] == 4)) {
                        boolean matchesFacing = false;
                        // The cursor actor's own facing in params[2] must already equal the facing
                        // the trigger would give for its direction code, using the table above;
                        // otherwise nothing happens.
                        switch (cursorActor.params[2]) {
                            case 0: {
                                matchesFacing = (params[3] == 2);
                                break;
                            }
                            case 2: {
                                matchesFacing = (params[3] == 0);
                                break;
                            }
                            case 4: {
                                matchesFacing = (params[3] == 3);
                                break;
                            }
                            case 6: {
                                matchesFacing = (params[3] == 1);
                                break;
                            }
                        }
                        if (matchesFacing) {
                            Game.playEvent(22);
                            if (params[0] == 6) {
                                if (params[3] == 2 || params[3] == 0 || params[3] == 1) {
                                    if (params[3] == 2) {
                                        cursorActor.params[2] = 0;
                                    } else if (params[3] == 0) {
                                        cursorActor.params[2] = 2;
                                    } else if (params[3] == 1) {
                                        cursorActor.params[2] = 6;
                                    }
                                    cursorActor.cooldown2 = 70;
                                    // The offset goes through setCursor on this trigger rather
                                    // than on the cursor actor, and type 8 sets no offset at all.
                                    setCursor(params[4], params[5]);
                                    cursorActor.setAction2(6);
                                }
                            } else if (params[0] == 7) {
                                if (params[3] == 3 || params[3] == 0 || params[3] == 1) {
                                    if (params[3] == 3) {
                                        cursorActor.params[2] = 4;
                                    } else if (params[3] == 0) {
                                        cursorActor.params[2] = 2;
                                    } else if (params[3] == 1) {
                                        cursorActor.params[2] = 6;
                                    }
                                    setCursor(params[4], params[5]);
                                    cursorActor.setAction2(9);
                                }
                            } else if (params[0] == 8) {
                                if (params[3] == 2) {
                                    cursorActor.params[2] = 0;
                                } else if (params[3] == 3) {
                                    cursorActor.params[2] = 4;
                                } else if (params[3] == 0) {
                                    cursorActor.params[2] = 2;
                                } else if (params[3] == 1) {
                                    cursorActor.params[2] = 6;
                                }
                                cursorActor.setAction2(12);
                            }
                        }
                    }
                    // Only type 7 also sweeps kind-1 actors. Each must be active, on a clear path,
                    // not blocked, not mode-four ready, inside bounds and in state 4, 5 or 44.
                    if (params[0] == 7) {
                        for (int i2 = 0; i2 < Game.actorCount; i2++) {
                            Actor a = Game.actors[i2];
                            if (a.kind == 1 && !isInert(a) && isPathClear(this, a) && !a.hasBlockingFlags() && !a.isModeFourReady() && Game.overlapsBounds(a.posX, a.posY, bounds) && (a.state == 4 || a.state == 5 || a.state == 44)) {
                                // The actor's params[7] must match the facing for this trigger's
                                // code (3 with 4, 1 with 6, 0 with 2); code 2 has no branch, so a
                                // type-7 trigger facing that way moves no kind-1 actors.
                                if (params[3] == 3) {
                                    if (a.params[7] == 4) {
                                        if (a.isModeFiveReady()) {
                                            // Mode-five ready actors are sent a dispatch with 9999
                                            // and 17 instead of being moved; the rest take action
                                            // 40 and a target cell from params[4] and params[5].
                                            dispatchEntityAction(a, 9999, 17, 0, 0, -1);
                                        } else {
                                            a.performAction(40);
                                            a.computeTargetCell(params[4], params[5]);
                                        }
                                    }
                                } else if (params[3] == 1) {
                                    if (a.params[7] == 6) {
                                        if (a.isModeFiveReady()) {
                                            dispatchEntityAction(a, 9999, 17, 0, 0, -1);
                                        } else {
                                            a.performAction(40);
                                            a.computeTargetCell(params[4], params[5]);
                                        }
                                    }
                                } else if (params[3] == 0 && a.params[7] == 2) {
                                    if (a.isModeFiveReady()) {
                                        dispatchEntityAction(a, 9999, 17, 0, 0, -1);
                                    } else {
                                        a.performAction(40);
                                        a.computeTargetCell(params[4], params[5]);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 9: {
                    // Type 9 requires the player's anchor to be a collectible kind 0x68 actor (the
                    // same value as the 104 tested further down).
                    PlayerUnit u = Game.player;
                    // Excluding state 24 stops the trigger from setting it again once the player
                    // is in it.
                    if (u.state != 24 && !u.isSequenceState() && !u.isEndState()) {
                        if (!isPathClear(this, u) || u.anchor == null || u.anchor.kind != 0x68 || !u.anchor.isCollectible() || !Game.overlapsBounds(u.posX, u.posY, bounds)) {
                            params[6] = 0;
                        } else {
                            params[6]++;
                            // As with types 6 to 8, the fourth consecutive qualifying call fires:
                            // facing 4, a speed limit derived from params[5], then state 24.
                            if (params[6] > 3) {
                                u.setFacing(4);
                                PlayerUnit.setSpeedLimit(GLLib.P(params[5]));
                                u.setState(24);
                            }
                        }
                    }
                    for (int i4 = 0; i4 < Game.actorCount; i4++) {
                        Actor a = Game.actors[i4];
                        // Kind-1 actors riding the same kind of collectible anchor are moved
                        // unless in state 0x28, 0x29 or 0x44, mode-four ready or in a special
                        // state.
                        if (a.kind == 1 && !isInert(a) && !a.isModeFourReady() && Game.overlapsBounds(a.posX, a.posY, bounds) && a.anchor != null && a.anchor.kind == 104 && a.anchor.isCollectible() && a.state != 0x28 && a.state != 0x29 && a.state != 0x44 && !a.isSpecialState()) {
                            if (a.isModeFiveReady()) {
                                dispatchEntityAction(a, 9999, 17, 0, 0, -1);
                            } else {
                                a.setMoveDir(4);
                                // Blocked actors take action 68 instead of 40; both branches then
                                // get params[38] and a target cell whose second coordinate is 0.
                                if (a.hasBlockingFlags()) {
                                    a.performAction(68);
                                } else {
                                    a.performAction(40);
                                }
                                int faceDir = GLLib.P(params[5] << 4);
                                // A zero result is replaced with 0xA000, so params[38] is never
                                // written as zero here.
                                if (faceDir == 0) {
                                    a.params[38] = 0xA000;
                                } else {
                                    a.params[38] = faceDir;
                                }
                                a.computeTargetCell(params[4], 0);
                            }
                        } else if (a.kind == 0xF && Game.overlapsBounds(a.posX, a.posY, bounds) && a.anchor != null && a.anchor.kind == 0x68 && a.anchor.isCollectible()) {
                            // Kind 0xF actors on the anchor are removed when the value derived
                            // from params[5] is nonzero, and otherwise only get params[2] set to
                            // 1.
                            if (GLLib.P(params[5] << 4) != 0) {
                                a.markRemoved();
                            } else {
                                a.params[2] = 1;
                            }
                        } else if (a.kind == 7 && (a.isWorking() || a.isInSpecialState()) && Game.overlapsBounds(a.posX, a.posY, bounds) && a.anchor != null && a.anchor.kind == 0x68 && a.anchor.isCollectible()) {
                            a.markRemoved();
                            // The checks run after markRemoved. isInSpecialState is tested first,
                            // so an actor matching both chooses variant 0 at this trigger's
                            // position.
                            if (a.isInSpecialState()) {
                                startAnimation(posX, posY, 0);
                            } else if (a.isWorking()) {
                                attackPhase = 0;
                                startAnimation(posX, posY, 1);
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

    /**
     * Only trigger type 12 is handled; the branch is chosen by the value getCellX returns.
     */
    private void updateSpawnState() {
        switch (params[0]) {
            case 12: {
                switch (getCellX()) {
                    case 4: {
                        // hitBox2 is built on first use, so the overlap test below never receives
                        // null from this path.
                        if (hitBox2 == null) {
                            updateBounds(0);
                        }
                        if (isBoxAtTarget(3) && Game.boxesOverlap(Game.player.hitBox, hitBox2)) {
                            playSpecialEffect(true);
                        }
                        break;
                    }
                    case 2:
                    case 12: {
                        if (isBoxAtTarget(3)) {
                            for (int i = 0; i < Game.nearbyCount; i++) {
                                Actor a = Game.nearby[i];
                                // Each overlapping nearby actor not in state 2 and not of type 8,
                                // 9, 16, 20 or 21 plays the effect once per call.
                                if (a != null && a.state != 2 && a.params[0] != 8 && a.params[0] != 9 && a.params[0] != 20 && a.params[0] != 21 && a.params[0] != 16 && Game.actorOverlaps(a, bounds)) {
                                    playSpecialEffect(false);
                                    // Types 25, 1, 6 and 7 keep their state, so they stay eligible
                                    // and trigger the effect again on later calls; all others move
                                    // to state 2 and are skipped from then on.
                                    if (a.params[0] != 25 && a.params[0] != 1 && a.params[0] != 6 && a.params[0] != 7) {
                                        a.state = 2;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 9: {
                        // Cells 9 and 10 chain: when the current animation finishes, 10 starts
                        // with argument 1 and then 12 with -1.
                        if (sprite.isFinished()) {
                            setAnimation(10, 1);
                        }
                        break;
                    }
                    case 10: {
                        if (sprite.isFinished()) {
                            setAnimation(12, -1);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns true outright when either stance check holds. Otherwise this actor and the spawn
     * found through params[6] must both be in state 1, 2 or 3, and a missing spawn counts as
     * satisfied. Example: own state 2 with a spawn in state 0 gives false.
     */
    private boolean isPassable() {
        boolean t1 = false;
        boolean t2 = false;

        if (!isOneStance() && !isThreeStance()) {
            t1 = (state == 2) || (state == 3) || (state == 1);

            Actor target = findSpawnById(params[6]);
            if (target != null) {
                t2 = (target.state == 2) || (target.state == 3) || (target.state == 1);
            } else {
                t2 = true;
            }

            return (t1 && t2);
        }

        return true;
    }

    /**
     * Requires player status flag 0x200 in every case. For params[1] 0 or 4 the transformed dy
     * must be under 96 and dx under 320; for 2 or 6 the limits swap. Any other params[1] returns
     * the flag alone.
     */
    private boolean isInAttackRange() {
        int dx = posX - Game.player.posX;
        dx = GLLib.W(dx);
        dx = GLLib.Q(dx);

        int dy = posY - Game.player.posY;
        dy = GLLib.W(dy);
        dy = GLLib.Q(dy);

        boolean result = Game.player.hasStatusFlag(0x200);

        switch (params[1]) {
            case 0:
            case 4:
                result = (dy < 96 && dx < 320) && result;
                break;
            case 2:
            case 6:
                result = (dx < 96 && dy < 320) && result;
                break;
        }

        return result;
    }

    /**
     * Kinds 1, 8, 12, 14 and 22 need to be active and enabled. Kind 4 depends only on its action
     * type being 17 or 0. Kind 41 and kind 0 exclude fixed state lists and also need enabled.
     * Every other kind returns false.
     */
    private boolean isSelectable() {
        switch (kind) {
            case 1:
            case 8:
            case 12:
            case 14:
            case 22: {
                return (!isInert(this) && enabled);
            }
            case 4: {
                int aType = Game.actionTypes[params[0]];
                return (aType == 17 || aType == 0);
            }
            case 41: {
                return (state != 0x10 && state != 0x11 && state != 0x13) && enabled;
            }
            case 0: {
                // Kind 0 is unselectable in any of these 20 states, whatever enabled holds.
                return (state != 0x37 && state != 0x60 && state != 0x61 && state != 0x62 && state != 0x63 && state != 0x64 && state != 0x65 && state != 0x38 && state != 0x5A && state != 0x5B && state != 0x51 && state != 0x52 && state != 0x53 && state != 0x72 && state != 0xD && state != 0x7F && state != 0x80 && state != 0x81 && state != 0x82 && state != 0x83) && enabled;
            }
            default: {
                return false;
            }
        }
    }

    private void updateUnitCommand() {
        // Behaviour is chosen by the action type of params[0] and then by the value getCellX
        // returns; unlisted combinations do nothing.
        switch (Game.actionTypes[params[0]]) {
            case 3:
                switch (getCellX()) {
                    case 1: {
                        if (sprite.isFinished()) {
                            setAnimation(3, 1);
                        }
                        break;
                    }
                }
                break;
            case 5:
                switch (getCellX()) {
                    case 3: {
                        if (sprite.isFinished()) {
                            // Type 5 actors remove themselves once cell 3's animation ends.
                            markRemoved();
                        }
                        break;
                    }
                }
                break;
            case 21:
                switch (getCellX()) {
                    case 0: {
                        // Type 21 chases in cells 0 and 2 with false and in cell 1 with true. Cell
                        // 0 moves to animation 1 when finished, and cell 2 removes the actor when
                        // finished.
                        updateChase(false);
                        if (sprite.isFinished()) {
                            setAnimation(1, -1);
                        }
                        break;
                    }
                    case 1: {
                        updateChase(true);
                        break;
                    }
                    case 2: {
                        updateChase(false);
                        if (sprite.isFinished()) {
                            markRemoved();
                        }
                        break;
                    }
                }
                break;
            case 28:
                // Runs on every call for type 28, before any cell check.
                clearMountFlags();
                switch (getCellX()) {
                    case 5: {
                        // Within 32 units of the player, tryInteract always runs. Only when
                        // condition 0x4020 holds are the timers reset, animation 6 started, 720
                        // oxygen added and event 18 played.
                        if (Game.distanceBetween(this, Game.player) <= 32) {
                            tryInteract();
                            if (Game.checkCondition(0x4020)) {
                                Game.resetTimers();
                                setAnimation(6, 1);
                                Game.player.addOxygen(720);
                                Game.playEvent(18);
                            }
                        }
                        break;
                    }
                    case 6: {
                        // Cells 6, 7 and 8 advance to 7, 8 and 9 as each animation finishes.
                        if (sprite.isFinished()) {
                            setAnimation(7, 1);
                        }
                        break;
                    }
                    case 7: {
                        if (sprite.isFinished()) {
                            setAnimation(8, 1);
                        }
                        break;
                    }
                    case 8: {
                        if (sprite.isFinished()) {
                            setAnimation(9, 1);
                        }
                        break;
                    }
                    case 9: {
                        // The effect animation is dropped once it finishes; the null check covers
                        // later calls after it has already been cleared.
                        if (effectAnimation != null && effectAnimation.isFinished()) {
                            effectAnimation = null;
                        }
                        break;
                    }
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
                    case 37: {
                        // Type 43 applies the area effect on every call spent in cells 21 to 24 or
                        // 34 to 37.
                        applyAreaEffect2(200, 1, 5, false);
                        break;
                    }
                }
                break;
        }
    }

    private void notifyNearbyUnits() {
        // The loop body ends in break, so at most one target, the one from getTarget, is checked;
        // a kind-6 target is switched to state 2 along with this actor.
        for (Actor target = getTarget(); target != null; ) {
            if (target != null && target.kind == 6) {
                target.onState(2);
            }
            break;
        }
        onState(2);
    }

    private void updateStateMachine() {
        switch (state) {
            case 0: {
                // State 0 prepares sprites from sheet 22 and moves straight to state 1.
                SpriteSheetRenderer sheet = Game.sheets[22];
                if (isBaseKind()) {
                    effectAnimation = ensureSprite(sheet, effectAnimation, 2, -1);
                } else {
                    // Frame 6 is used when the target shares posY, frame 8 when it shares posX,
                    // and frame 2 otherwise or when there is no target; a base kind always uses 2.
                    int frame = 2;
                    Actor anchor = getTarget();
                    if (anchor != null) {
                        if (posY == anchor.posY) {
                            frame = 6;
                        } else if (posX == anchor.posX) {
                            frame = 8;
                        }
                    }
                    effectAnimation = ensureSprite(sheet, effectAnimation, frame, -1);
                }
                armPart = ensureSprite(sheet, armPart, 1, -1);
                onState(1);
                break;
            }
            case 1: {
                // Any nearby actor of type 0 or 3, not in state 2 and within 96, triggers
                // notifyNearbyUnits. Several qualifying actors call it several times in one pass.
                if (isBoxAtTarget(3)) {
                    for (int i = 0; i < Game.nearbyCount; i++) {
                        Actor a = Game.nearby[i];
                        if (a != null && a.state != 2 && (a.params[0] == 0 || a.params[0] == 3)) {
                            if (Game.distanceBetween(this, a) <= 96) {
                                notifyNearbyUnits();
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                // params[1] counts down the active phase. Example: if it is 2 when state 2 begins,
                // two calls deal hits and the third reaches -1 and switches to state 3 without
                // hitting.
                int tmp = --params[1];
                if (tmp < 0) {
                    onState(3);
                    break;
                }
                boolean hitPlayer = false;
                if (isBaseKind()) {
                    // Base kinds hit by radius 96 around this actor; other kinds hit along the
                    // segment to their target and do nothing when there is no target.
                    hitPlayer = (Game.distanceBetween(this, Game.player) <= 96);
                } else if (getTarget() != null) {
                    // beam runs along one axis between this actor and its target
                    Actor anchor = getTarget();
                    int px = posX;
                    int py = posY;
                    int ex = anchor.posX;
                    int ey = anchor.posY;
                    int[] pBounds = Game.player.bounds;
                    // In group one and state 0x26 the player is tested with hitBox2 instead of
                    // bounds.
                    if (Game.player.isGroupOne() && Game.player.state == 0x26) {
                        pBounds = Game.player.hitBox2;
                    }
                    int pl = pBounds[0];
                    int pt = pBounds[1];
                    int pw = pBounds[2] - pl;
                    int ph = pBounds[3] - pt;
                    // When both ends share X the segment is vertical and the player's posY is
                    // checked between the two endpoint-derived limits; otherwise posX is checked.
                    // A positional match still needs hasClearPath with the player rectangle.
                    if (px == ex) {
                        int mn = GLLib.F(py, ey);
                        int mx = GLLib.E(py, ey);
                        hitPlayer = (Game.player.posY >= mn && Game.player.posY <= mx);
                    } else {
                        int mn = GLLib.F(px, ex);
                        int mx = GLLib.E(px, ex);
                        hitPlayer = (Game.player.posX >= mn && Game.player.posX <= mx);
                    }
                    hitPlayer = hitPlayer ? Game.hasClearPath(px, py, ex, ey, pl, pt, pw, ph) : false;
                }
                if (hitPlayer) {
                    dispatchEntityAction(Game.player, 30, 23, 0, 0, -1);
                }
                for (int j = 0; j < Game.actorCount; j++) {
                    Actor enemy = Game.actors[j];
                    // Mobile, active actors get the same radius or segment test using their own
                    // bounds, and each hit one receives the same 30 and 23 dispatch through the
                    // extended call with false.
                    if (isMobileKind(enemy.kind) && !isInert(enemy)) {
                        boolean hit = false;
                        if (isBaseKind()) {
                            hit = (Game.distanceBetween(this, enemy) <= 96);
                        } else if (getTarget() != null) {
                            Actor anchor = getTarget();
                            int px = posX;
                            int py = posY;
                            int ex = anchor.posX;
                            int ey = anchor.posY;
                            int[] pBounds = enemy.bounds;
                            int pl = pBounds[0];
                            int pt = pBounds[1];
                            int pw = pBounds[2] - pl;
                            int ph = pBounds[3] - pt;
                            if (px == ex) {
                                int mn = GLLib.F(py, ey);
                                int mx = GLLib.E(py, ey);
                                hit = (enemy.posY >= mn && enemy.posY <= mx);
                            } else {
                                int mn = GLLib.F(px, ex);
                                int mx = GLLib.E(px, ex);
                                hit = (enemy.posX >= mn && enemy.posX <= mx);
                            }
                            hit = hit ? Game.hasClearPath(px, py, ex, ey, pl, pt, pw, ph) : false;
                        }
                        if (hit) {
                            dispatchEntityActionEx(enemy, 30, 23, 0, 0, -1, false);
                        }
                    }
                }
                break;
            }
            case 3: {
                // State 3 counts params[3] down and returns to state 1 once it drops below zero,
                // so state 1 resumes after a pause.
                int tmp = --params[3];
                if (tmp < 0) {
                    onState(1);
                }
                break;
            }
        }
    }

    public static void resetCounters() {
        goldDelta = 0;
        lastFlag = 0;
    }

    /**
     * params[17] cycles 0, 1, 2, 0; the local variable state holds that phase and hides the field
     * of the same name.
     */
    private void updateSpawner() {
        int state = params[17];
        switch (state) {
            case 1: {
                int tmp = --params[3];
                // The first hold uses whatever params[3] held; after that it is reloaded from
                // params[4]. Example: params[4]=30 gives 30 calls per hold.
                if (tmp <= 0) {
                    linked.setAnimation(2, 1);
                    linked = null;
                    params[3] = params[4];
                    params[17] = 2;
                }
                break;
            }
            case 0: {
                // A roll happens only on calls where GLLib.wV is a multiple of 16, and a larger
                // params[10] passes more of the 0 to 100 rolls.
                if (GLLib.wV % 16 == 0) {
                    int r = Game.randomInt(0, 100);
                    if (r <= params[10]) {
                        int spawnIndex = Game.lookupSpawn(0x15);
                        int cx = midX(bounds);
                        int cy = midY(bounds);
                        // A kind-4 actor is built from a 14-entry record centred on bounds, using
                        // the spawn found for 0x15; entries 8 and 9 stay 0.
                        short[] data = new short[14];
                        data[0] = 4;
                        data[1] = -1;
                        data[2] = (short) GLLib.Q(cx);
                        data[3] = (short) GLLib.Q(cy);
                        data[4] = (short) spawnIndex;
                        data[5] = 0;
                        data[6] = 0;
                        data[7] = 20;
                        data[10] = -1;
                        data[11] = 0;
                        data[12] = -1;
                        data[13] = 100;
                        Actor item = create(4, data);
                        item.cooldown2 = 10;
                        item.forceAnimation(0, 1);
                        item.addFlags(4096);
                        // The new item is kept in linked so phase 1 can play its animation 2 and
                        // then release it.
                        linked = item;
                        params[17] = 1;
                    }
                }
                break;
            }
            case 2: {
                // params[9] is the wait before the next roll and is reloaded from params[8] each
                // cycle.
                int tmp = --params[9];
                if (tmp <= 0) {
                    params[9] = params[8];
                    params[17] = 0;
                }
                break;
            }
        }
    }

    private void drawSelection() {
        // Levels 0, 1 and 2 draw boxes of size 3, 7 and 12 with 80; any other params[3] draws
        // nothing.
        switch (params[3]) {
            case 0: {
                Game.drawSelectionBox(3, 3, 80);
                break;
            }
            case 1: {
                Game.drawSelectionBox(7, 7, 80);
                break;
            }
            case 2: {
                Game.drawSelectionBox(12, 12, 80);
                break;
            }
        }
    }

    private void updateAmbient() {
        // Everything here runs only while the player's position lies inside bounds, and each such
        // call makes this actor the player's escort.
        if (Game.overlapsBounds(Game.player.posX, Game.player.posY, bounds)) {
            if (GLLib.wV % 32 == 0) {
                Game.playEvent(17);
            }
            Game.player.escort = this;
            switch (params[17]) {
                case 0: {
                    // In phase 0, a roll every 16th GLLib.wV value against params[6] (hard mode,
                    // level 1) or params[7] (otherwise, level 2) starts phase 1 with an 80
                    // countdown.
                    if (GLLib.wV % 16 == 0) {
                        int r = Game.randomInt(0, 100);
                        boolean show = false;
                        if (Game.isHardMode()) {
                            if (r <= params[6]) {
                                params[3] = 1;
                                show = true;
                            }
                        } else {
                            if (r <= params[7]) {
                                params[3] = 2;
                                show = true;
                            }
                        }
                        if (show) {
                            Game.resetSelection();
                            params[17] = 1;
                            params[9] = 80;
                        }
                    }
                    drawSelection();
                }
                break;
                case 2: {
                    int tmp = --params[9];
                    if (tmp < 0) {
                        params[17] = 0;
                    }
                    drawSelection();
                    break;
                }
                case 1: {
                    // Phase 1 draws no box. Starting from 80 it lasts 81 calls before reaching -1,
                    // then resets the selection, sets level 0 and waits 128 in phase 2.
                    int tmp = --params[9];
                    if (tmp < 0) {
                        Game.resetSelection();
                        params[17] = 2;
                        params[9] = 128;
                        params[3] = 0;
                    }
                    break;
                }
            }

            boolean spawnShard = false;
            // Level 0 rolls every 16th GLLib.wV value at 50, level 1 every 8th at 70, and level 2
            // every 5th at 90, so higher levels spawn icons more often.
            switch (params[3]) {
                case 0: {
                    if (GLLib.wV % 16 == 0) {
                        spawnShard = Game.randomInt(0, 100) < 50;
                    }
                    break;
                }
                case 2: {
                    if (GLLib.wV % 5 == 0) {
                        spawnShard = Game.randomInt(0, 100) < 90;
                    }
                    break;
                }
                case 1: {
                    if (GLLib.wV % 8 == 0) {
                        spawnShard = Game.randomInt(0, 100) < 70;
                    }
                    break;
                }
            }

            if (spawnShard) {
                // Each icon takes a random index from 46 to 48, a random X across 0 to 320 and Y
                // 240, both converted through the screen helpers, and draws with sheet 0x39.
                int index = Game.randomInt(46, 48);
                int sx = Game.toScreenX(Game.randomInt(0, 320));
                int sy = Game.toScreenY(240);
                Game.drawIcon(sx, sy, 0x39, index);
            }
        }
    }

}
