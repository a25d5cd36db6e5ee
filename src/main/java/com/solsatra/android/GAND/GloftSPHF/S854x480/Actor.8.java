/*
 * Holds one game actor's fields (kind, state, position, a params slot array, bounds and up to
 * three sprite handles) and the private per-call routines that drive it. Each routine branches on
 * params[0], kind, state or GameCore.typeTable[params[0]], and then often on getLayerIndex(). The
 * routines read and change other actors through GameCore's shared hero, neighbor, actors and
 * groupMembers arrays. Several are small state machines whose phase sits in state or in a params
 * slot: updateMovement2 cycles 0→1→2→3→1, updateSpawner cycles params[17] through 0→1→2→0, and
 * animation routines move from frame to frame when animator.isFinished().
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor {
    /**
     * Static, so one value is shared by every actor; resetScratchCounters zeroes it together with
     * hoveredId.
     */
    static int scratchX;
    static int hoveredId;

    /**
     * Phase for updateMovement2 (0 to 3, changed through setState3) and the value other actors'
     * checks compare against, such as isSelectable's kind-0 exclusion list and
     * isAlliedWithNeighbor's 1–3 test.
     */
    int state;
    /**
     * Starts true; isSelectable needs it for kinds 0, 1, 8, 12, 14 and 22, and for kind 41 outside
     * states 16, 17 and 19.
     */
    private boolean active = true;
    int kind;
    int posX;
    int posY;
    /**
     * Slot array whose meaning depends on the routine that reads it: params[0] picks the case in
     * updateAttackAi and updateGuardAi and indexes GameCore.typeTable elsewhere, while params[6]
     * is a frame counter in updateAttackAi but an actor id in isAlliedWithNeighbor.
     */
    int[] params;
    int[] hitBox;
    int[] hitRect;
    /**
     * Four ints read as left, top, right, bottom: updateMovement2 takes width as [2]-[0] and
     * height as [3]-[1].
     */
    int[] bounds = new int[4];

    int timer;
    MapSoundRenderer animator;
    MapSoundRenderer backSprite;
    MapSoundRenderer altSprite;
    /**
     * updateAttackAi case 9 only reacts to actors whose partner is kind 104 and passes
     * hasSubtypeEleven.
     */
    Actor partner;

    /**
     * Set by updateSpawner phase 0 to the actor it just created and cleared in phase 1, after that
     * actor gets frame 2.
     */
    Actor followTarget;

    /**
     * Static and shared by all actors; zeroed just before the kind-7 attacking-state spawn in
     * updateAttackAi.
     */
    private static int attackFlag;

    /**
     * Runs nothing while the hero is busy, including the enemy sweeps. Types 6, 7 and 8 are
     * directional triggers whose direction is params[3], pairing 0, 1, 2 and 3 with hero substates
     * 2, 6, 0 and 4. Type 9 acts on the hero and on enemies whose partner is a kind-104
     * subtype-eleven actor. Both kinds of case use params[6] as a frame counter that needs more
     * than three qualifying calls in a row.
     */
    private void updateAttackAi() {
        if (GameCore.hero.isBusy()) {
            return;
        }
        switch (params[0]) {
            case 6:
            case 7:
            case 8:
                Timer2 hero = GameCore.hero;
                // The hero is only considered in states 2, 3, 6 and 7; in other states the counter
                // is neither raised nor reset.
                if (hero.state == 3 || hero.state == 2 || hero.state == 6 || hero.state == 7) {
                    if (shareFlags(this, GameCore.hero) &&
                        GameCore.inBounds(hero.posX, hero.posY, bounds) &&
                        !GameCore.hero.isLocked()) {
                        hero.setBusy(false);
                        params[6]++;
                        // Requires comboCount above 3 and the key mask paired with this trigger's
                        // direction: 0→8192, 1→4096, 2→1024, 3→2048.
                        boolean comboReady = (GameCore.comboCount > 3 && (
                            (params[3] == 0 && GameCore.isKeyHeld(8192)) ||
                            (params[3] == 1 && GameCore.isKeyHeld(4096)) ||
                            (params[3] == 2 && GameCore.isKeyHeld(1024)) ||
                            (params[3] == 3 && GameCore.isKeyHeld(2048))));
                        if (comboReady && params[6] > 3) {
                            GameCore.playEvent(22);
                            // Type 6 accepts directions 2, 0 and 1 but not 3, and it is the only
                            // type that sets hero.timer to 70 before setting the target from
                            // params[4] and params[5] and entering state 25.
                            if (params[0] == 6) {
                                if (params[3] == 2 || params[3] == 0 || params[3] == 1) {
                                    if (params[3] == 2) hero.setSubState(0);
                                    else if (params[3] == 0) hero.setSubState(2);
                                    else if (params[3] == 1) hero.setSubState(6);
                                    hero.timer = 70;
                                    hero.setTarget(params[4], params[5]);
                                    hero.setState(25);
                                }
                            } else if (params[0] == 7) {
                                // Type 7 accepts 3, 0 and 1 but not 2, sets the same target, and
                                // enters state 28 without touching the timer.
                                if (params[3] == 3 || params[3] == 0 || params[3] == 1) {
                                    if (params[3] == 3) hero.setSubState(4);
                                    else if (params[3] == 0) hero.setSubState(2);
                                    else if (params[3] == 1) hero.setSubState(6);
                                    hero.setTarget(params[4], params[5]);
                                    hero.setState(28);
                                }
                            } else if (params[0] == 8) {
                                // Type 8 accepts all four directions and enters state 31 without
                                // setting a target.
                                if (params[3] == 2) hero.setSubState(0);
                                else if (params[3] == 3) hero.setSubState(4);
                                else if (params[3] == 0) hero.setSubState(2);
                                else if (params[3] == 1) hero.setSubState(6);
                                hero.setState(31);
                            }
                        }
                    } else {
                        params[6] = 0;
                    }
                }
                // The neighbour must be kind 14, in state 4 or 5, with its params[6] at 2 or 4.
                // Unlike the hero branch, no frame counter is used, so it fires on the first
                // qualifying call.
                Actor nbr = GameCore.neighbor;
                if (nbr != null && nbr.kind == 14 &&
                    (nbr.state == 4 || nbr.state == 5) &&
                    shareFlags(this, nbr) &&
                    GameCore.inBounds(nbr.posX, nbr.posY, bounds) &&
                    (nbr.params[6] == 2 || nbr.params[6] == 4)) {
                    // the neighbour's facing must oppose this trigger's direction
                    boolean directionMatch = false;
                    // The neighbour's facing in params[2] pairs with the direction just as hero
                    // substates do: 0↔2, 2↔0, 4↔3, 6↔1. For example, a facing of 4 only matches a
                    // trigger with params[3] 3.
                    switch (nbr.params[2]) {
                        case 0: directionMatch = params[3] == 2; break;
                        case 2: directionMatch = params[3] == 0; break;
                        case 4: directionMatch = params[3] == 3; break;
                        case 6: directionMatch = params[3] == 1; break;
                    }
                    if (directionMatch) {
                        GameCore.playEvent(22);
                        if (params[0] == 6) {
                            if (params[3] == 2 || params[3] == 0 || params[3] == 1) {
                                // Overwrites the neighbour's facing using that same table, so the
                                // mode set next starts from the trigger's direction.
                                if (params[3] == 2) nbr.params[2] = 0;
                                else if (params[3] == 0) nbr.params[2] = 2;
                                else if (params[3] == 1) nbr.params[2] = 6;
                                nbr.timer = 70;
                                // Called on this actor, not on nbr, with the trigger's stored
                                // coordinates.
                                setTouchPosition(params[4], params[5]);
                                nbr.setMode(6);
                            }
                        } else if (params[0] == 7) {
                            if (params[3] == 3 || params[3] == 0 || params[3] == 1) {
                                if (params[3] == 3) nbr.params[2] = 4;
                                else if (params[3] == 0) nbr.params[2] = 2;
                                else if (params[3] == 1) nbr.params[2] = 6;
                                setTouchPosition(params[4], params[5]);
                                nbr.setMode(9);
                            }
                        } else if (params[0] == 8) {
                            if (params[3] == 2) nbr.params[2] = 0;
                            else if (params[3] == 3) nbr.params[2] = 4;
                            else if (params[3] == 0) nbr.params[2] = 2;
                            else if (params[3] == 1) nbr.params[2] = 6;
                            nbr.setMode(12);
                        }
                    }
                }
                // Only type 7 also sweeps the actor list, and only kind-1 enemies in state 4, 5 or
                // 44 that share flags, are inside bounds and are not blocking or team four.
                if (params[0] == 7) {
                    for (int i = 0; i < GameCore.actorCount; i++) {
                        Actor enemy = GameCore.actors[i];
                        if (enemy.kind == 1 && !isDefunct(enemy)
                            && shareFlags(this, enemy) && !enemy.hasBlockingFlag()
                            && !enemy.isTeamFour()
                            && GameCore.inBounds(enemy.posX, enemy.posY, bounds)
                            && (enemy.state == 4 || enemy.state == 5 || enemy.state == 44)) {
                            // Direction 3 needs enemy.params[7] 4, direction 1 needs 6 and
                            // direction 0 needs 2; direction 2 affects no enemy.
                            if (params[3] == 3) {
                                if (enemy.params[7] == 4) {
                                    // A team-five-active enemy gets attack with the fixed
                                    // arguments 9999 and 17; any other gets action 40 and a spawn
                                    // cell from params[4] and params[5].
                                    if (enemy.isTeamFiveActive()) attack(enemy, 9999, 17, 0, 0, -1);
                                    else { enemy.addAction(40); enemy.computeSpawnCell(params[4], params[5]); }
                                }
                            } else if (params[3] == 1) {
                                if (enemy.params[7] == 6) {
                                    if (enemy.isTeamFiveActive()) attack(enemy, 9999, 17, 0, 0, -1);
                                    else { enemy.addAction(40); enemy.computeSpawnCell(params[4], params[5]); }
                                }
                            } else if (params[3] == 0) {
                                if (enemy.params[7] == 2) {
                                    if (enemy.isTeamFiveActive()) attack(enemy, 9999, 17, 0, 0, -1);
                                    else { enemy.addAction(40); enemy.computeSpawnCell(params[4], params[5]); }
                                }
                            }
                        }
                    }
                }
                break;
            case 9:
                hero = GameCore.hero;
                // Excluding state 24 means that once the hero has been put in it, this branch
                // stops counting until the hero leaves that state.
                if (hero.state != 24 && !hero.isRooted() && !hero.isStunned()) {
                    if (shareFlags(this, hero) && hero.partner != null
                        && hero.partner.kind == 104
                        && hero.partner.hasSubtypeEleven()
                        && GameCore.inBounds(hero.posX, hero.posY, bounds)) {
                        // Same four-call counter as the directional triggers; on firing, the hero
                        // gets substate 4, a sound from toFixedPoint(params[5]) and state 24.
                        params[6]++;
                        if (params[6] > 3) {
                            hero.setSubState(4);
                            Timer2.playSfx(GLLib.toFixedPoint(params[5]));
                            hero.setState(24);
                        }
                    } else {
                        params[6] = 0;
                    }
                }
                // The sweep runs on every call, whatever the hero branch did.
                for (int i = 0; i < GameCore.actorCount; i++) {
                    Actor enemy = GameCore.actors[i];
                    // Kind-1 enemies qualify only outside states 40, 41 and 68 and outside action
                    // states, which keeps one enemy from being handled again while its action is
                    // still running.
                    if (enemy.kind == 1 && !isDefunct(enemy)
                        && !enemy.isTeamFour()
                        && GameCore.inBounds(enemy.posX, enemy.posY, bounds)
                        && enemy.partner != null
                        && enemy.partner.kind == 104
                        && enemy.partner.hasSubtypeEleven()
                        && enemy.state != 40 && enemy.state != 41
                        && enemy.state != 68 && !enemy.isActionState()) {
                        if (enemy.isTeamFiveActive()) {
                            attack(enemy, 9999, 17, 0, 0, -1);
                        } else {
                            enemy.setWaitTime(4);
                            // A blocking enemy gets action 68 instead of 40.
                            if (enemy.hasBlockingFlag()) enemy.addAction(68);
                            else enemy.addAction(40);
                            // When the converted value is 0 (for example with params[5] 0), 92160
                            // is stored in enemy.params[38] instead.
                            int waitVal = GLLib.toFixedPoint(params[5] * 36);
                            if (waitVal == 0) enemy.params[38] = 92160;
                            else enemy.params[38] = waitVal;
                            // The y argument is 0 here, while the directional triggers pass
                            // params[5].
                            enemy.computeSpawnCell(params[4], 0);
                        }
                    } else if (enemy.kind == 15
                        && GameCore.inBounds(enemy.posX, enemy.posY, bounds)
                        && enemy.partner != null
                        && enemy.partner.kind == 104
                        && enemy.partner.hasSubtypeEleven()) {
                        // Kind-15 actors are removed when the converted params[5] value is
                        // non-zero; otherwise only their params[2] is set to 1.
                        if (GLLib.toFixedPoint(params[5] * 36) != 0) {
                            enemy.markDead();
                        } else {
                            enemy.params[2] = 1;
                        }
                    } else if (enemy.kind == 7
                        && (enemy.isAttackingState() || enemy.isSpecialType())
                        && GameCore.inBounds(enemy.posX, enemy.posY, bounds)
                        && enemy.partner != null
                        && enemy.partner.kind == 104
                        && enemy.partner.hasSubtypeEleven()) {
                        enemy.markDead();
                        // isSpecialType is tested first, so an actor that is both special and
                        // attacking spawns variant 0; the new unit appears at this trigger's
                        // position, not the removed actor's.
                        if (enemy.isSpecialType()) {
                            spawnUnitWithVariant(posX, posY, -1, true, true, false, 0);
                        } else if (enemy.isAttackingState()) {
                            attackFlag = 0;
                            spawnUnitWithVariant(posX, posY, -1, true, true, false, 1);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only params[0] 14 does anything, and what it does depends on getLayerIndex().
     */
    private void updateGuardAi() {
        switch (params[0]) {
            case 14:
                switch (getLayerIndex()) {
                    case 2:
                    case 12:
                        // Every group member inside bounds triggers showSelection(false) on this
                        // actor, once per member. Members already in state 2, or with params[0] 8,
                        // 9, 16, 20 or 21, are skipped.
                        if (checkReachable(3)) {
                            for (int i = 0; i < GameCore.groupCount; i++) {
                                Actor member = GameCore.groupMembers[i];
                                if (member == null) continue;
                                if (member.state == 2) continue;
                                if (member.params[0] == 8) continue;
                                if (member.params[0] == 9) continue;
                                if (member.params[0] == 20) continue;
                                if (member.params[0] == 21) continue;
                                if (member.params[0] == 16) continue;
                                if (GameCore.inBounds(member, bounds)) {
                                    showSelection(false);
                                    // Members with params[0] 25, 1, 6 or 7 still trigger the
                                    // selection call but keep their state.
                                    if (member.params[0] != 25 && member.params[0] != 1
                                        && member.params[0] != 6 && member.params[0] != 7) {
                                        member.state = 2;
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        // hitRect is created on first use so that the inBounds test two lines
                        // below has a rectangle to read.
                        if (hitRect == null) {
                            setHitMode(0);
                        }
                        if (checkReachable(3)) {
                            if (GameCore.inBounds(GameCore.hero.hitBox, hitRect)) {
                                showSelection(true);
                            }
                        }
                        break;
                    case 9:
                        // Layer 9 moves to frame 10 and layer 10 to frame 12 once the current
                        // animation has finished.
                        if (animator.isFinished()) {
                            setFrame(10, 1);
                        }
                        break;
                    case 10:
                        if (animator.isFinished()) {
                            setFrame(12, -1);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Returns true at once when inactive or orphaned. Otherwise this actor must be in state 1, 2
     * or 3, and so must the actor whose id is in params[6]; if no actor has that id, only this
     * actor's state counts.
     */
    private boolean isAlliedWithNeighbor() {
        boolean aAllied;
        if (isInactive() || isOrphaned()) {
            aAllied = true;
        } else {
            boolean aCheck = (state == 2 || state == 3 || state == 1);
            Actor neighbor = findTrackedById(params[6]);
            boolean bCheck = true;
            if (neighbor != null) {
                bCheck = (neighbor.state == 2 || neighbor.state == 3 || neighbor.state == 1);
            }
            aAllied = aCheck && bCheck;
        }
        return aAllied;
    }

    /**
     * Distances are absolute differences passed through fromFixedPoint, and the hero must have
     * flag 512. For params[1] 0 or 4, dx 300 and dy 100 are in range; for 2 or 6, where the limits
     * are swapped, dx 300 is not under 216, so the result is false. Other params[1] values only
     * check the flag.
     */
    private boolean isInRangeOfTarget() {
        int dx = GLLib.fromFixedPoint(GLLib.absValue(posX - GameCore.hero.posX));
        int dy = GLLib.fromFixedPoint(GLLib.absValue(posY - GameCore.hero.posY));
        boolean inRange = true;
        if (!GameCore.hero.hasFlag(512)) inRange = false;
        switch (params[1]) {
            case 0:
            case 4:
                inRange = inRange & (dy < 216 & dx < 720);
                break;
            case 2:
            case 6:
                inRange = inRange & (dx < 216 & dy < 720);
                break;
        }
        return inRange;
    }

    private boolean isSelectable() {
        boolean selectable;
        switch (kind) {
            case 0:
                // Kind 0 is selectable only when active and outside the listed twenty states.
                selectable = state != 55 && state != 96 && state != 97 && state != 98 && state != 99 && state != 100 && state != 101 && state != 56 && state != 90 && state != 91 && state != 81 && state != 82 && state != 83 && state != 114 && state != 13 && state != 127 && state != 128 && state != 129 && state != 130 && state != 131 && active;
                break;
            case 8:
            case 12:
            case 14:
            case 22:
                selectable = !isBlocking(this) && active;
                break;
            case 4: {
                // Kind 4 ignores active and is selectable only when its type-table entry is 23 or
                // 0.
                int layer = GameCore.typeTable[params[0]];
                selectable = (layer == 23 || layer == 0);
                break;
            }
            case 41:
                selectable = (state == 16 || state == 17 || state == 19) ? false : active;
                break;
            case 1:
                selectable = !isBlocking(this) && active;
                break;
            // Any kind not listed is never selectable.
            default:
                selectable = false;
                break;
        }
        return selectable;
    }

    /**
     * Dispatches on the type-table entry and then on the layer index; most branches advance to the
     * next frame when animator.isFinished() reports the current one done.
     */
    private void updateTypeAction() {
        switch (GameCore.typeTable[params[0]]) {
            case 4:
                switch (getLayerIndex()) {
                    case 1:
                        if (animator.isFinished()) {
                            setFrame(3, 1);
                        }
                        break;
                }
                break;
            case 6:
                switch (getLayerIndex()) {
                    case 3:
                        if (animator.isFinished()) {
                            markDead();
                        }
                        break;
                }
                break;
            case 32:
                // Called on every call for type 32, before the layer dispatch.
                setChildPassive();
                switch (getLayerIndex()) {
                    case 5:
                        // Within 72 of the hero, checkAlert(116) runs on every call; pressing a
                        // key in mask 16416 starts frame 6 and adds a frame-6 overlay from
                        // sprites[22] to altSprite.
                        if (GameCore.distanceBetween(this, GameCore.hero) <= 72) {
                            checkAlert(116);
                            if (GameCore.wasPressed(16416)) {
                                GameCore.clearSelection();
                                setFrame(6, 1);
                                GameCore.hero.addCooldown(720);
                                altSprite = getOrCreateFrame(GameCore.sprites[22], altSprite, 6, 1);
                                GameCore.playEvent(18);
                            }
                        }
                        break;
                    case 6:
                        if (animator.isFinished()) {
                            setFrame(7, 1);
                        }
                        break;
                    case 7:
                        if (animator.isFinished()) {
                            setFrame(8, 1);
                        }
                        break;
                    case 8:
                        if (animator.isFinished()) {
                            setFrame(9, 1);
                        }
                        break;
                    case 9:
                        // At layer 9 the overlay is released once it finishes, so the main
                        // animation keeps going without it.
                        if (altSprite != null && altSprite.isFinished()) {
                            altSprite = null;
                        }
                        break;
                }
                break;
            case 53:
                switch (getLayerIndex()) {
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                        // These eight layers run the collision check with the fixed arguments 200,
                        // 1, 5 and false.
                        checkCollisions(200, 1, 5, false);
                        break;
                }
                break;
            case 55:
                switch (getLayerIndex()) {
                    // Layer 0 pushes with false and moves to frame 1 (argument -1) when finished;
                    // layer 1 pushes with true and has no exit here; layer 2 pushes and then
                    // removes the actor.
                    case 0:
                        applyPush(false);
                        if (animator.isFinished()) {
                            setFrame(1, -1);
                        }
                        break;
                    case 1:
                        applyPush(true);
                        break;
                    case 2:
                        applyPush(false);
                        if (animator.isFinished()) {
                            markDead();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Moves the linked entity to state 2, but only if it is kind 6, and then this actor.
     */
    private void finishAction() {
        Actor link = getLinkedEntity();
        if (link != null && link.kind == 6) {
            link.setState3(2);
        }
        setState3(2);
    }

    /**
     * Phase machine on state: 0 builds sprites and goes to 1; 1 waits until a group member of type
     * 0 or 3 is near; 2 hits the hero and moving actors while params[1] counts down; 3 waits out
     * params[3] and returns to 1.
     */
    private void updateMovement2() {
        switch (state) {
            case 0: {
                SpriteRenderer src = GameCore.sprites[48];
                if (isBaseType()) {
                    altSprite = getOrCreateFrame(src, altSprite, 2, -1);
                } else {
                    // Sequence 6 when the linked entity shares this Y, sequence 8 when it shares
                    // X, and sequence 2 when there is no link or it lines up on neither.
                    int linkSeq = 2;
                    Actor aLink = getLinkedEntity();
                    if (aLink != null) {
                        if (posY == aLink.posY) linkSeq = 6;
                        else if (posX == aLink.posX) linkSeq = 8;
                    }
                    altSprite = getOrCreateFrame(src, altSprite, linkSeq, -1);
                }
                backSprite = getOrCreateFrame(src, backSprite, 1, -1);
                setState3(1);
                break;
            }
            case 1:
                if (checkReachable(3)) {
                    for (int i = 0; i < GameCore.groupCount; i++) {
                        Actor member = GameCore.groupMembers[i];
                        if (member == null) continue;
                        if (member.state == 2) continue;
                        if (member.params[0] != 0 && member.params[0] != 3) continue;
                        // For each qualifying member within 216, an effect spawns up to 4608 units
                        // away on each axis and finishAction runs, so several nearby members call
                        // it several times in one pass.
                        if (GameCore.distanceBetween(this, member) <= 216) {
                            GameCore.spawnEffect(
                                member.posX + GLLib.randomInRange(-4608, 4608),
                                member.posY + GLLib.randomInRange(-4608, 4608),
                                22, 0);
                            finishAction();
                        }
                    }
                }
                break;
            case 2: {
                // Decrements before testing, so a params[1] of 3 gives three hit passes (2, 1, 0)
                // before the move to state 3.
                if (--params[1] < 0) {
                    setState3(3);
                    break;
                }
                boolean heroCheck = false;
                if (isBaseType()) {
                    heroCheck = GameCore.distanceBetween(this, GameCore.hero) <= 216;
                } else if (getLinkedEntity() != null) {
                    // A non-base actor's linked entity is the far end of the segment that is
                    // tested; without one it hits nothing.
                    Actor eff = getLinkedEntity();
                    int startX = this.posX;
                    int startY = this.posY;
                    int endX = eff.posX;
                    int endY = eff.posY;
                    int[] hitZone = GameCore.hero.bounds;
                    // While the hero has an override and is in state 38, its hitRect replaces its
                    // bounds as the tested box.
                    if (GameCore.hero.hasOverride() && GameCore.hero.state == 38) {
                        hitZone = GameCore.hero.hitRect;
                    }
                    int boxX = hitZone[0];
                    int boxY = hitZone[1];
                    int boxW = hitZone[2] - hitZone[0];
                    int boxH = hitZone[3] - hitZone[1];
                    boolean wallHit = false;
                    // A segment with equal X is treated as vertical and checks that the hero's Y
                    // lies within its span; any other segment checks the hero's X. From (0,0) to
                    // (0,4000), a hero at Y 2000 passes, and isPathClear then gets the final say.
                    if (startX == endX) {
                        int lo = GLLib.minOf(startY, endY);
                        int hi = GLLib.maxOf(startY, endY);
                        if (GameCore.hero.posY >= lo && GameCore.hero.posY <= hi) wallHit = true;
                    } else {
                        int lo = GLLib.minOf(startX, endX);
                        int hi = GLLib.maxOf(startX, endX);
                        if (GameCore.hero.posX >= lo && GameCore.hero.posX <= hi) wallHit = true;
                    }
                    if (wallHit && GameCore.isPathClear(startX, startY, endX, endY, boxX, boxY, boxW, boxH))
                        heroCheck = true;
                }
                if (heroCheck) {
                    attack(GameCore.hero, 30, 23, 0, 0, -1);
                }
                // Repeats the hero test for each non-defunct actor of a move type, using its
                // bounds and dispatchActionSimple with the same 30 and 23 arguments.
                for (int i = 0; i < GameCore.actorCount; i++) {
                    Actor target = GameCore.actors[i];
                    if (!isMoveType(target.kind) || isDefunct(target)) continue;
                    boolean eCheck = false;
                    if (isBaseType()) {
                        eCheck = GameCore.distanceBetween(this, target) <= 216;
                    } else if (getLinkedEntity() != null) {
                        Actor eff = getLinkedEntity();
                        int startX = this.posX;
                        int startY = this.posY;
                        int endX = eff.posX;
                        int endY = eff.posY;
                        int[] hitZone = target.bounds;
                        int boxX = hitZone[0];
                        int boxY = hitZone[1];
                        int boxW = hitZone[2] - hitZone[0];
                        int boxH = hitZone[3] - hitZone[1];
                        boolean wallHit = false;
                        if (startX == endX) {
                            int lo = GLLib.minOf(startY, endY);
                            int hi = GLLib.maxOf(startY, endY);
                            if (target.posY >= lo && target.posY <= hi) wallHit = true;
                        } else {
                            int lo = GLLib.minOf(startX, endX);
                            int hi = GLLib.maxOf(startX, endX);
                            if (target.posX >= lo && target.posX <= hi) wallHit = true;
                        }
                        if (wallHit && GameCore.isPathClear(startX, startY, endX, endY, boxX, boxY, boxW, boxH))
                            eCheck = true;
                    }
                    if (eCheck) {
                        dispatchActionSimple(target, 30, 23, 0, 0, -1, false);
                    }
                }
                break;
            }
            case 3:
                // params[3] counts down here exactly as params[1] does in state 2.
                if (--params[3] < 0) {
                    setState3(1);
                }
                break;
        }
    }

    public static void resetScratchCounters() {
        scratchX = 0;
        hoveredId = 0;
    }

    /**
     * Phase in params[17]. Phase 0 rolls every 16th frame and spawns when the roll is at most
     * params[10]; with params[10] 25, a roll of 20 spawns. Phase 1 counts params[3] down and
     * reloads it from params[4]. Phase 2 counts params[9] down and reloads it from params[8].
     */
    private void updateSpawner() {
        switch (params[17]) {
            case 0:
                if (GLLib.frameCount % 16 == 0) {
                    int chance = GameCore.rollChance(0, 100);
                    if (chance <= params[10]) {
                        int level = GameCore.randomTier(55);
                        // The spawn point is the centre of bounds, turned from fixed point into
                        // the short spec.
                        int centerX = centerX(bounds);
                        int centerY = centerY(bounds);
                        // spawn spec: type, position and level of the new actor
                        Actor newActor = createFromSpec(4, new short[] {
                            4, -1,
                            (short)GLLib.fromFixedPoint(centerX),
                            (short)GLLib.fromFixedPoint(centerY),
                            (short)level, 0, 0, 20, 0, 0, -1, 0,
                            -1, 100
                        });
                        newActor.timer = 10;
                        newActor.setGoal(0, 1);
                        newActor.addFlag(4096);
                        // Kept so that phase 1 can move the spawned actor to frame 2 when its
                        // countdown ends.
                        followTarget = newActor;
                        params[17] = 1;
                    }
                }
                break;
            case 1:
                // Starting from 30, the tenth call leaves 20 and the thirtieth reaches 0 and
                // fires.
                if (--params[3] <= 0) {
                    followTarget.setFrame(2, 1);
                    followTarget = null;
                    params[3] = params[4];
                    params[17] = 2;
                }
                break;
            case 2:
                if (--params[9] <= 0) {
                    params[9] = params[8];
                    params[17] = 0;
                }
                break;
        }
    }

    private void renderIndicator() {
        // Only params[3] values 0, 1 and 2 draw a marker; any other value draws nothing.
        switch (params[3]) {
            case 0:
                GameCore.drawMarker(3, 3, 80);
                break;
            case 1:
                GameCore.drawMarker(7, 7, 80);
                break;
            case 2:
                GameCore.drawMarker(12, 12, 80);
                break;
        }
    }
}
