/*
 * Runs the per-frame behaviour of several kinds of map actor. One kind is a warp zone that moves
 * the player to a path node. Another is a blocker that hurts the player and companion and splits
 * into pieces along its direction bits. A third follows linked path nodes, jumping along curves,
 * and a fourth is a group spawner that brings waiting members back near the player or at spawn
 * nodes. Each update method switches on state and reads per-kind settings from params. Static
 * fields (countdown timers, leader, member lists, node registry, curve endpoints) are shared by
 * every actor, and positions are fixed point with 8 fractional bits.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

class Actor {
    /**
     * Shared across all actors; updateBehavior2 reads its params[4], params[13], params[14] and
     * uniqueId as the group settings, and its state-3 branch sets it back to null.
     */
    static Actor leader;
    /**
     * Set to 64 by updateBehavior2 each time it places a recruited member.
     */
    static int moveFlag;
    Actor partner;
    MapSoundRenderer animator;
    ScriptPlayer effect;
    int kind;
    int timer;
    int flags;
    /**
     * Per-kind integer settings whose slots mean different things in each update method; for the
     * blocker, params[2] is a countdown, params[3] holds direction bits 1, 4, 16 and 64, and
     * params[4] is the fire cooldown.
     */
    int[] params;
    /**
     * Rectangle passed to GameCore.pointInRect together with the player's position to decide
     * whether the warp is entered.
     */
    int[] bounds = new int[4];
    int prevState;
    int state;
    int posX;
    int posY;
    int drawX;
    int drawY;
    /**
     * Current path node: the warp destination in updateEntering, the node being walked to in
     * updateMovement3.
     */
    public PathNode target2;
    int[] hitBox;
    int[] hitRect;
    /**
     * Ids handed out by allocateUid start at 10000; updateBehavior2 only counts actors at or above
     * that value, and -1 is treated as having no id.
     */
    int uniqueId;
    /**
     * Fixed capacity of 1000 entries; only the first nodeRegistryCount slots are scanned, and null
     * slots are skipped.
     */
    public static PathNode[] nodeRegistry = new PathNode[1000];
    public static int nodeRegistryCount = 0;
    /**
     * Members of the current group; only indexes below groupCount are read, and null slots count
     * as dead.
     */
    private static Actor[] groupMembers;
    private static int groupCount;
    /**
     * Paired index by index with LevelData.unitWeights in weightedScore, so that array must be at
     * least this long.
     */
    private static int[] groupQuotas;
    private static int ownerDepth;
    /**
     * Next id to hand out; resetUids puts it back to 10000.
     */
    private static int nextUid;
    /**
     * Static countdowns shared by every actor and lowered by one per tickTimers call, never below
     * zero, so one blocker's shot delays the shots of all blockers.
     */
    private static int delayTimer;
    private static int fireTimer;
    /**
     * Start, middle and end points of the jump curve used in updateMovement3 states 7, 10 and 13;
     * being static, they are shared by every actor.
     */
    private static int pathStartX;
    private static int pathStartY;
    private static int midX;
    private static int limitY;
    private static int pathEndX;
    private static int pathEndY;
    /**
     * moveStep runs from 0 up to moveSteps inclusive while a curve is followed.
     */
    private static int moveStep;
    private static int moveSteps;
    /**
     * Rows of actors (waves); the promoted spawner works on the row selected by the leader's
     * params[14].
     */
    private static Actor[][] entityGrid;

    /**
     * Two-stage warp: the first frame inside bounds locks the player and starts transition 4, and
     * a later frame, once the transition is ready, moves the player to the destination node and
     * recentres the camera.
     */
    private void updateEntering() {
        // Leaving the rectangle drops state back to 0, so walking in again triggers a fresh warp.
        if (GameCore.pointInRect(GameCore.player.posX, GameCore.player.posY, bounds)) {
            if (state == 0) {
                GameCore.player.setState(75);
                GameCore.beginTransition(4);
                state = 1;
                // A positive params[4] selects a script that plays during the warp; the result of
                // updateSpeech is not used here.
                if (params[4] > 0) {
                    effect = new ScriptPlayer();
                    effect.start(ScriptPlayer.indexOfScript(params[4]));
                    effect.clearSkip();
                    updateSpeech();
                }
            } else if (state == 1 && GameCore.isTransitionReady()) {
                // The destination node from params[2] is looked up once and cached in target2 for
                // later warps.
                if (this.target2 == null) {
                    this.target2 = findNodeById(params[2]);
                }
                GameCore.player.target2 = this.target2;
                GameCore.player.setState(76);
                GameCore.player.posX = this.target2.x;
                GameCore.player.posY = this.target2.y;
                // Landing on centre tile 12 sets flag 512 and timer 70; any other tile clears the
                // flag and uses timer 20, the same pairing updateMovement3 uses.
                if (GameCore.player.updateCenterTile() == 12) {
                    GameCore.player.addFlag(512);
                    GameCore.player.timer = 70;
                } else {
                    GameCore.player.clearFlag(512);
                    GameCore.player.timer = 20;
                }
                // centre the camera on the destination (half of the 854x480 screen)
                GameCore.setCamera((this.target2.x >> 8) - 427, (this.target2.y >> 8) - 240);
                GameCore.cameraOffsetX = -427;
                GameCore.cameraOffsetY = -240;
                // params[3] of -1 means no partner; otherwise the partner is looked up once and
                // cached.
                if (params[3] != -1 && partner == null) {
                    partner = GameCore.findActorById(params[3]);
                }
                if (partner != null) {
                    if (GameCore.overlay != null) {
                        GameCore.overlay = null;
                        GameCore.showScreen(GameCore.previousScreen);
                    }
                    // The partner is updated once, then the camera is refreshed, set to the saved
                    // position and refreshed again, so the camera centred above is replaced
                    // whenever a partner exists.
                    partner.updateActor(false);
                    GameCore.updateCamera();
                    GameCore.setCamera(GameCore.savedCameraX, GameCore.savedCameraY);
                    GameCore.updateCamera();
                }
                // Any overlay still open is closed and the previous screen restored before
                // transition 4 ends.
                if (GameCore.overlay != null) {
                    GameCore.overlay = null;
                    GameCore.showScreen(GameCore.previousScreen);
                }
                GameCore.endTransition(4);
                GameCore.warpFinished = true;
            }
        } else {
            state = 0;
        }
    }

    private static boolean isDelayed() {
        return delayTimer > 0;
    }

    /**
     * True while the countdown in params[2] is above zero; updateAttack lowers it by one each
     * active frame.
     */
    private boolean isMoving() {
        return params[2] > 0;
    }

    /**
     * Lowers each shared countdown by one, stopping at zero.
     */
    public static void tickTimers() {
        if (delayTimer > 0) {
            delayTimer--;
        }
        if (fireTimer > 0) {
            fireTimer--;
        }
    }

    /**
     * Blocker logic, skipped while frozen or while updateSpeech returns true. It hurts the player
     * under a shared cooldown and the companion on a frame interval, reports how far it sticks out
     * past the screen, then runs its state machine.
     */
    private void updateAttack() {
        if (!isFrozen() && !updateSpeech()) {
            if (params[2] > 0) {
                params[2]--;
            }
            // Fires only once the shared fireTimer has run out; a hit reloads it from params[4],
            // so params[4] frames pass before any blocker can hit the player again.
            if ((fireTimer <= 0 ? 1 : 0) != 0) {
                setHitMode(0);
                GameCore.player.setHitMode(1);
                if (hasClearPath(this, GameCore.player, true) && GameCore.rectsOverlap(hitRect, GameCore.player.hitBox)) {
                    attack(GameCore.player, 300, 21, 0, 0, -1);
                    fireTimer = params[4];
                }
            }
            // The companion check has no cooldown and runs only on frames that are multiples of
            // twice frameRateLimit; with a limit of 30 that is every 60th frame.
            if (GameCore.companion != null && GLLib.frameCounter % (Config.frameRateLimit << 1) == 0) {
                setHitMode(0);
                GameCore.companion.setHitMode(1);
                if (hasClearPath(this, GameCore.companion, true) && GameCore.rectsOverlap(hitRect, GameCore.companion.hitBox)) {
                    GameCore.companion.applyDamage(300, 21, -1);
                }
            }
            savePosition();
            // distance by which the blocker reaches past the screen edge in its direction
            int pending;
            // Without direction bits, pending stays -1 and the edge offsets and mask are left
            // alone.
            if (params[3] <= 0) {
                pending = -1;
            } else {
                switch (params[3]) {
                    case 1:
                        if (drawX >= 0 && drawX <= 854) {
                            pending = drawY - 480;
                            // Each offset keeps the smallest value seen: the new one is stored
                            // when the offset is still 0 or larger. With a stored 40 and a new 25,
                            // it becomes 25; a new 60 is ignored. The offset is written even when
                            // the distance is zero or negative.
                            if (GameCore.edgeOffsetUp != 0 && GameCore.edgeOffsetUp <= pending) {
                                break;
                            }
                            GameCore.edgeOffsetUp = pending;
                            break;
                        }
                        pending = -1;
                        break;
                    case 4:
                        if (drawY >= 0 && drawY <= 480) {
                            pending = 0 - drawX;
                            if (GameCore.edgeOffsetRight != 0 && GameCore.edgeOffsetRight <= pending) {
                                break;
                            }
                            GameCore.edgeOffsetRight = pending;
                            break;
                        }
                        pending = -1;
                        break;
                    case 16:
                        if (drawX >= 0 && drawX <= 854) {
                            pending = 0 - drawY;
                            if (GameCore.edgeOffsetDown != 0 && GameCore.edgeOffsetDown <= pending) {
                                break;
                            }
                            GameCore.edgeOffsetDown = pending;
                            break;
                        }
                        pending = -1;
                        break;
                    case 64:
                        if (drawY >= 0 && drawY <= 480) {
                            pending = drawX - 854;
                            if (GameCore.edgeOffsetLeft != 0 && GameCore.edgeOffsetLeft <= pending) {
                                break;
                            }
                            GameCore.edgeOffsetLeft = pending;
                            break;
                        }
                        pending = -1;
                        break;
                    default:
                        pending = -1;
                        break;
                }
            }
            // Only a positive distance touches the mask. When the mask is non-zero and
            // containsBits returns false, the direction is ORed in; in every other case the mask
            // is replaced by params[3] alone.
            if (pending > 0) {
                if (GameCore.edgeMask != 0 && !containsBits(GameCore.edgeMask, params[3])) {
                    GameCore.edgeMask |= params[3];
                } else {
                    GameCore.edgeMask = params[3];
                }
            }
            switch (state) {
                case 0:
                    // On the first pass the actor's own id, unless it is -1, is copied into
                    // params[5] and params[6], and these are passed on to the pieces it spawns.
                    if (uniqueId != -1) {
                        params[5] = uniqueId;
                        params[6] = uniqueId;
                    }
                    randomStep(4);
                    break;
                case 2:
                    // State 2 waits for the params[2] countdown to reach zero, and state 3 waits
                    // for the shared delayTimer, before calling randomStep.
                    if (!isMoving()) {
                        randomStep(4);
                    }
                    break;
                case 3:
                    if (!isDelayed()) {
                        randomStep(1);
                    }
                    break;
                case 4:
                    // Splitting needs the countdown at zero, at least one direction bit left, and
                    // the shared delay expired.
                    if (!isMoving() && params[3] > 0 && !isDelayed()) {
                        Actor spawned = null;
                        // spawn one piece for each remaining direction bit
                        for (int bit = 0; params[3] >> bit != 0; bit++) {
                            if ((params[3] >> bit & 1) != 0) {
                                int pushFlag;
                                int targetX;
                                int targetY;
                                switch (bit) {
                                    case 0:
                                        // The tile 84 px away (21504 >> 8) is probed. If isNotTwo
                                        // accepts it, the piece goes 56 px away (14336 >> 8) and
                                        // keeps that direction as its push flag; otherwise it goes
                                        // to the edge position from getEdgeY with push flag 0.
                                        // Sideways the probe is 114 px and the offset 76 px.
                                        if (isNotTwo(GameCore.tileAt(posX >> 8, posY - 21504 >> 8))) {
                                            targetX = posX;
                                            targetY = posY - 14336;
                                            pushFlag = 1;
                                            break;
                                        }
                                        targetX = posX;
                                        targetY = getEdgeY(0);
                                        pushFlag = 0;
                                        break;
                                    case 2:
                                        if (isNotTwo(GameCore.tileAt(posX + 29184 >> 8, posY >> 8))) {
                                            targetX = posX + 19456;
                                            targetY = posY;
                                            pushFlag = 4;
                                            break;
                                        }
                                        targetX = getEdgeX(2);
                                        targetY = posY;
                                        pushFlag = 0;
                                        break;
                                    case 4:
                                        if (isNotTwo(GameCore.tileAt(posX >> 8, posY + 21504 >> 8))) {
                                            targetX = posX;
                                            targetY = posY + 14336;
                                            pushFlag = 16;
                                            break;
                                        }
                                        targetX = posX;
                                        targetY = getEdgeY(4);
                                        pushFlag = 0;
                                        break;
                                    case 6:
                                        if (isNotTwo(GameCore.tileAt(posX - 29184 >> 8, posY >> 8))) {
                                            targetX = posX - 19456;
                                            targetY = posY;
                                            pushFlag = 64;
                                            break;
                                        }
                                        targetX = getEdgeX(6);
                                        targetY = posY;
                                        pushFlag = 0;
                                        break;
                                    default:
                                        pushFlag = 0;
                                        targetX = 0;
                                        targetY = 0;
                                        break;
                                }
                                // The piece is built from a 12-value record: kind 11, -1, the
                                // target in whole units from fixedToInt, then params[0], flags,
                                // timer, params[1], the push flag, params[4], params[5] and
                                // params[7], each narrowed to short.
                                spawned = spawnFromShorts(11,
                                        new short[]{11, -1, (short) GLLib.fixedToInt(targetX), (short) GLLib.fixedToInt(targetY), (short) params[0],
                                        (short) flags, (short) timer, (short) params[1], (short) pushFlag, (short) params[4], (short) params[5],
                                        (short) params[7]});
                                if (spawned != null) {
                                    // params[6] is handed to the first spawned piece and then set
                                    // to -1 here, so every later piece in the same loop receives
                                    // -1.
                                    spawned.params[6] = params[6];
                                    params[6] = -1;
                                    // A piece stopped at an edge raises this actor's timer by one
                                    // and calls randomStep(1). A pushed piece calls randomStep(2)
                                    // and gets a countdown picked by randomRange around its
                                    // params[1] (from params[1]-2 to params[1]+1).
                                    if (pushFlag == 0) {
                                        timer++;
                                        spawned.randomStep(1);
                                    } else {
                                        spawned.randomStep(2);
                                        spawned.params[2] = GameCore.randomRange(spawned.params[1]-2, spawned.params[1]+1);
                                    }
                                }
                                // The bit is cleared whether or not the spawn succeeded; once no
                                // bits are left, flag 4 is cleared.
                                params[3] = params[3] & ~(1 << bit);
                                if (params[3] == 0) {
                                    clearFlag(4);
                                }
                            }
                        }
                        // spawned holds only the result of the last spawn call in the loop, and
                        // the actor moves on only while fewer than 499 actors have been spawned.
                        if (spawned != null && GameCore.spawnedCount < 499) {
                            timer++;
                            randomStep(1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private boolean isOnTrack() {
        // True when this actor is drawn on layer 23.
        return getLayer() == GameCore.layers[23];
    }

    /**
     * Path follower, skipped while frozen or while updateSpeech returns true. It walks toward
     * target2 in modes 4 and 5. States 6 to 14 run three-stage jumps: an animation, a curve move
     * and a landing animation. When a landing animation finishes, target2 moves on to the node
     * named by parentX.
     */
    private void updateMovement3() {
        if (!isFrozen() && !updateSpeech()) {
            switch (state) {
                case 0:
                    // Starts at node params[5]; params[3] = 768 is the fallback distance used when
                    // no node is set, and a missing node leaves the actor in state 1 until target2
                    // is set.
                    target2 = findNodeById(params[5]);
                    if (target2 != null) {
                        target2.computeFScore();
                        params[3] = 768;
                        setMode(5);
                        return;
                    }
                    setMode(1);
                    return;
                case 1:
                    if (target2 != null) {
                        setMode(5);
                        return;
                    }
                    return;
                case 3:
                    // State 3 plays an animation once, then returns to prevState.
                    if (animator.isFinished()) {
                        setMode(prevState);
                        return;
                    }
                    return;
                case 4:
                case 5:
                    // Centre tile 12 sets flag 512 with timer 70, and tile 1 clears it with timer
                    // 20; any other tile leaves both unchanged.
                    int centerTile = updateCenterTile();
                    if (centerTile == 12) {
                        addFlag(512);
                        timer = 70;
                    } else if (centerTile == 1) {
                        clearFlag(512);
                        timer = 20;
                    }
                    // The rounded gScore of the node, or params[3] when there is none, plus 1500
                    // picks the mode. With no node, 768 + 1500 = 2268 gives mode 5; mode 4 needs a
                    // rounded gScore of at most -732.
                    int distance = params[3];
                    if (target2 != null) {
                        distance = GLLib.fixedToIntRounded(target2.gScore);
                    }
                    distance += 1500;
                    if (distance <= 768) {
                        setMode(4);
                    } else {
                        setMode(5);
                    }
                    int[] iArr = this.params;
                    // The result of useCarried is stored in params[6]. Results 2 and 4 store the
                    // node's hScore (unless -1) in params[2] and face the node's depth; 1 returns
                    // to state 1; anything else steers toward the node.
                    int useResult = useCarried(distance, GLLib.frameTime);
                    iArr[6] = useResult;
                    if (useResult == 2 || useResult == 4) {
                        if (target2.hScore != -1) {
                            int nextIdx = target2.hScore;
                            params[2] = nextIdx;
                            setFacing(target2.depth, -1, 0);
                            return;
                        }
                        return;
                    } else if (useResult == 1) {
                        setMode(1);
                        return;
                    } else {
                        // The direction to the node comes from angleIndex on the fixed-point
                        // deltas; setMode is called again with the current state only when that
                        // direction changed.
                        int tx = target2.x;
                        int ty = target2.y;
                        int dir = angleIndex(tx - posX, ty - posY);
                        if (params[2] != dir) {
                            params[2] = dir;
                            setMode(state);
                            return;
                        }
                        return;
                    }
                case 6:
                case 9:
                case 12:
                    // States 6, 9 and 12 wait for their animation to finish, then step to the
                    // following curve-move state.
                    if (animator.isFinished()) {
                        setMode(state + 1);
                        return;
                    }
                    return;
                case 7:
                case 10:
                case 13:
                    // follow the curve from the start through the middle point to the end
                    if (moveStep <= moveSteps) {
                        // The curve parameter goes from 0 to bezierPrecision in moveSteps equal
                        // parts, so 10 steps give 11 points, the last one at the end point.
                        GLLib.bezierPoint(GameCore.toScreenX(pathStartX), GameCore.toScreenY(pathStartY), GameCore.toScreenX(midX), GameCore.toScreenY(limitY), GameCore.toScreenX(pathEndX), GameCore.toScreenY(pathEndY), (moveStep * GLLib.bezierPrecision) / moveSteps);
                        drawX = GLLib.bezierX;
                        drawY = GLLib.bezierY;
                        // drawX and drawY are set from the curve point before restorePosition is
                        // called, and the step counter advances afterwards.
                        restorePosition();
                        moveStep++;
                        return;
                    }
                    // At the end of the curve, state 7 sets flag 512 with timer 70 and state 10
                    // clears it with timer 20; state 13 leaves both unchanged.
                    if (state == 7) {
                        addFlag(512);
                        timer = 70;
                    } else if (state == 10) {
                        clearFlag(512);
                        timer = 20;
                    }
                    setMode(state + 1);
                    return;
                case 8:
                case 11:
                case 14:
                    // After the landing animation the actor goes back to state 1, and target2
                    // becomes the node named by the old node's parentX, with its F score computed
                    // if found; a missing node leaves target2 null.
                    if (animator.isFinished()) {
                        setMode(1);
                        if (target2 != null) {
                            target2 = findNodeById(target2.parentX);
                            if (target2 != null) {
                                target2.computeFScore();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                case 15:
                    // State 15 calls GameCore.finishExit once its animation has finished.
                    if (animator.isFinished()) {
                        GameCore.finishExit();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Returns the current counter and then raises it, so ids come out as 10000, 10001 and so on
     * after resetUids.
     */
    public static int allocateUid() {
        int uid = nextUid;
        nextUid = uid + 1;
        return uid;
    }

    /**
     * Also sets ownerDepth back to zero.
     */
    public static void resetUids() {
        ownerDepth = 0;
        nextUid = 10000;
    }

    /**
     * Counts group members that are non-null and not defunct, looking only at the first groupCount
     * slots.
     */
    private static int countAlive() {
        int count = 0;
        for (int k = 0; k < groupCount; k++) {
            Actor member = groupMembers[k];
            if (member != null && !isDefunct(member)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sum of each quota times the matching unit weight; quotas {2, 1} with weights {3, 5} give 2*3
     * + 1*5 = 11.
     */
    private static int weightedScore() {
        int score = 0;
        for (int k = 0; k < groupQuotas.length; k++) {
            score += groupQuotas[k]*LevelData.unitWeights[k];
        }
        return score;
    }

    /**
     * A params[15] value of 2 or more switches the spawner to wave rows from entityGrid.
     */
    private boolean isPromoted() {
        return params[15] >= 2;
    }

    /**
     * Group spawner. State 0 registers the group, state 1 counts down and refills, state 2 watches
     * the members and recruits one at a time, and state 3 detaches and removes the spawner.
     */
    private void updateBehavior2() {
        switch (state) {
            case 0:
                // Registers this actor through assignGroup, queues state 2 with commitPending and
                // activates the group named in params[12].
                assignGroup(this);
                commitPending(2);
                GameCore.activateGroup(params[12]);
                return;
            case 1: {
                // params[5] is lowered each call; at zero or below it is reloaded from params[6],
                // params[0] becomes getMode2() plus params[1], and state 0 is queued. With
                // params[5] = 3 this happens on the third call.
                int idx = params[5] - 1;
                params[5] = idx;
                if (idx <= 0) {
                    params[5] = params[6];
                    idx = getMode2() + params[1];
                    params[0] = idx;
                    commitPending(0);
                    return;
                }
                return;
            }
            case 2:
                // The scan stops at the first living member; reaching groupCount means every
                // member is null or defunct.
                boolean allDead = false;
                int idx = 0;
                while (true) {
                    if (idx >= groupCount) {
                        allDead = true;
                        break;
                    }
                    Actor member = groupMembers[idx];
                    if (member == null || isDefunct(member)) {
                        idx++;
                    } else {
                        allDead = false;
                        break;
                    }
                }
                // With every member gone, a params[2] of zero or below queues state 3; a positive
                // one queues state 1.
                if (allDead) {
                    if (params[2] <= 0) {
                        commitPending(3);
                        return;
                    } else {
                        commitPending(1);
                        return;
                    }
                }
                // Row selection follows the leader's params[14], while the countdown and row
                // advance below change this actor's own params[14] and params[16].
                if (isPromoted()) {
                    int alive;
                    int groupIdx = leader.params[14];
                    int k = 0;
                    while (true) {
                        if (k >= entityGrid[groupIdx].length) {
                            alive = 1;
                            break;
                        }
                        Actor member = entityGrid[groupIdx][k];
                        if (member == null || isDefunct(member)) {
                            k++;
                        } else {
                            alive = 0;
                            break;
                        }
                    }
                    // the current wave is cleared: move on to the next one after a delay
                    if (alive != 0) {
                        // With the row empty, params[16] counts down each call; starting from 32,
                        // the 33rd call reaches -1. The row index then advances, capped at the
                        // last row, the countdown goes back to 32, and recruiting continues on the
                        // same call.
                        int idx2 = params[16] - 1;
                        params[16] = idx2;
                        if (idx2 < 0) {
                            params[14] = params[14] + 1;
                            if (params[14] >= entityGrid.length) {
                                params[14] = entityGrid.length - 1;
                            }
                            params[16] = 32;
                        } else {
                            return;
                        }
                    }
                }
                // Recruiting is checked every fifth frame only.
                if (GLLib.frameCounter % 5 == 0) {
                    int k;
                    int aliveNearby = 0;
                    for (int k2 = 0; k2 < GameCore.actorCount; k2++) {
                        Actor other = GameCore.actors[k2];
                        // Active members are actors of a move type that are not defunct and not
                        // frozen, with an id of 10000 or more; kind 1 must also not be idle.
                        if (isMoveType(other.kind) && !isDefunct(other) && ((other.kind != 1 || !other.isIdle()) && !other.isFrozen() && other.uniqueId >= 10000)) {
                            aliveNearby++;
                        }
                    }
                    boolean canRecruit;
                    // The limit is the leader's params[4]; once promoted, it is lowered to the
                    // number of living members in the current row, via clamp between 0 and
                    // params[4].
                    if (leader.isPromoted()) {
                        int groupIdx2 = leader.params[14];
                        int alive2 = 0;
                        for (int k3 = 0; k3 < entityGrid[groupIdx2].length; k3++) {
                            Actor member2 = entityGrid[groupIdx2][k3];
                            if (member2 != null && !isDefunct(member2)) {
                                alive2++;
                            }
                        }
                        canRecruit = aliveNearby < GameCore.clamp(alive2, 0, leader.params[4]);
                    } else {
                        canRecruit = aliveNearby < leader.params[4];
                    }
                    if (canRecruit) {
                        // The candidate is the first living member that canAct rejects, taken from
                        // the current row when promoted and from groupMembers otherwise.
                        Actor candidate = null;
                        if (leader.isPromoted()) {
                            int groupIdx3 = leader.params[14];
                            k = 0;
                            while (true) {
                                if (k >= entityGrid[groupIdx3].length) {
                                    break;
                                }
                                Actor member3 = entityGrid[groupIdx3][k];
                                if (member3 == null || isDefunct(member3) || member3.canAct()) {
                                    k++;
                                } else {
                                    candidate = member3;
                                    break;
                                }
                            }
                        } else {
                            k = 0;
                            while (true) {
                                if (k >= groupCount) {
                                    break;
                                }
                                Actor member4 = groupMembers[k];
                                if (member4 == null || isDefunct(member4) || member4.canAct()) {
                                    k++;
                                } else {
                                    candidate = member4;
                                    break;
                                }
                            }
                        }
                        if (candidate != null) {
                            // A kind 1 candidate that follows the player is placed next to a
                            // visible player rather than at a spawn node.
                            if (candidate.kind == 1 && candidate.followsPlayer() && !GameCore.player.isHidden()) {
                                Actor player = GameCore.player;
                                boolean placed = false;
                                if (player != null) {
                                    // Tile types 0 and 2 under the player skip the neighbour
                                    // search and go straight to the fallback.
                                    int tileType = GameCore.tileAt(player.posX >> 8, player.posY >> 8);
                                    if (tileType != 2 && tileType != 0) {
                                        if (candidate.followsPlayer()) {
                                            // try the eight tiles around the player, starting from a random direction
                                            int startDir = GameCore.randomRange(0, 7);
                                            int ty = 0;
                                            int tx = 0;
                                            int dir = startDir;
                                            do {
                                                switch (dir) {
                                                    case 0:
                                                        tx = player.posX;
                                                        ty = player.posY - 10240;
                                                        break;
                                                    case 1:
                                                        tx = player.posX + 10240;
                                                        ty = player.posY - 10240;
                                                        break;
                                                    case 2:
                                                        tx = player.posX + 10240;
                                                        ty = player.posY;
                                                        break;
                                                    case 3:
                                                        tx = player.posX + 10240;
                                                        ty = player.posY + 10240;
                                                        break;
                                                    case 4:
                                                        tx = player.posX;
                                                        ty = player.posY + 10240;
                                                        break;
                                                    case 5:
                                                        tx = player.posX - 10240;
                                                        ty = player.posY + 10240;
                                                        break;
                                                    case 6:
                                                        tx = player.posX - 10240;
                                                        ty = player.posY;
                                                        break;
                                                    case 7:
                                                        tx = player.posX - 10240;
                                                        ty = player.posY - 10240;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // The eight neighbours, 40 px away (10240 >> 8), are
                                                // tried in order from a random start, wrapping from
                                                // 7 to 0. The first one whose tile type equals the
                                                // player's wins; each miss resets the position to
                                                // (0, 0).
                                                if (tileType == GameCore.tileAt(tx >> 8, ty >> 8)) {
                                                    candidate.posX = tx;
                                                    candidate.posY = ty;
                                                    break;
                                                } else {
                                                    candidate.posX = 0;
                                                    candidate.posY = 0;
                                                    dir++;
                                                    if (dir > 7) {
                                                        dir = 0;
                                                    }
                                                }
                                            } while (dir != startDir);
                                        }
                                        // (0, 0) marks that no neighbour matched; a placed
                                        // candidate copies the player's timer and flag 512.
                                        if (candidate.posX != 0 || candidate.posY != 0) {
                                            candidate.timer = player.timer;
                                            if (player.hasFlag(512)) {
                                                candidate.addFlag(512);
                                            }
                                            placed = true;
                                        }
                                    }
                                }
                                // Fallback: the candidate takes the player's exact position, timer
                                // and flag 512.
                                if (!placed) {
                                    candidate.timer = GameCore.player.timer;
                                    candidate.posX = GameCore.player.posX;
                                    candidate.posY = GameCore.player.posY;
                                    if (GameCore.player.hasFlag(512)) {
                                        candidate.addFlag(512);
                                    }
                                }
                                candidate.refreshLinks();
                                moveFlag = 64;
                                return;
                            }
                            Actor player2 = GameCore.player;
                            // Collects the leader's type-3 spawn nodes (heuristic equal to the
                            // leader's id) into the shared candidate list.
                            GameCore.resetCandidates(nodeRegistryCount);
                            for (int k4 = 0; k4 < nodeRegistryCount; k4++) {
                                PathNode pn = nodeRegistry[k4];
                                if (pn != null && pn.type == 3 && pn.heuristic == leader.uniqueId) {
                                    // Only nodes with cost 0 pass. A node with a positive pathCost
                                    // passes only for kind 1 candidates that do not follow the
                                    // player; a zero or negative pathCost also needs testFlag
                                    // false at the node. Kind 22 can instead take cost-1 nodes
                                    // with a positive pathCost, and the two tests never both hold
                                    // for one node.
                                    if ((candidate.kind == 1 && !candidate.followsPlayer() || pn.pathCost <= 0)
                                            && (pn.pathCost > 0 || !testFlag(pn.x, pn.y)) && pn.cost == 0) {
                                        GameCore.addCandidate(pn);
                                    }
                                    if (candidate.kind == 22 && pn.cost == 1 && pn.pathCost > 0) {
                                        GameCore.addCandidate(pn);
                                    }
                                }
                            }
                            // sort the spawn points by distance to the player, nearest first
                            int nodeCount = GameCore.candidateCount();
                            // Exchange sort in place: each slot is swapped with any later node
                            // that lies closer to the player, so slot k5 ends with the k5-th
                            // nearest node.
                            for (int k5 = 0; k5 < nodeCount - 1; k5++) {
                                for (int k6 = k5 + 1; k6 < nodeCount; k6++) {
                                    PathNode node = (PathNode) GameCore.candidates[k5];
                                    PathNode other2 = (PathNode) GameCore.candidates[k6];
                                    if (GameCore.distance(node.x, node.y, player2.posX, player2.posY) > GameCore.distance(other2.x, other2.y, player2.posX, player2.posY)) {
                                        GameCore.swapCandidates(k5, k6);
                                    }
                                }
                            }
                            // The leader's params[13] chooses which nearest node is used, clamped
                            // into 0 to the candidate count before selectCandidate.
                            GameCore.candidateIndex = GameCore.clamp(leader.params[13], 0, GameCore.candidateCount());
                            PathNode best = (PathNode) GameCore.selectCandidate();
                            if (best != null) {
                                // Nodes without a slot value, or candidates other than kinds 1 and
                                // 22, are placed directly. Otherwise ScriptPlayer.claimSlot must
                                // accept the candidate's id first, and the slot is stored in
                                // params[6] for kind 1 or params[10] for kind 22; a refused claim
                                // leaves the candidate where it was.
                                if (best.pathCost <= 0 || (candidate.kind != 1 && candidate.kind != 22)) {
                                    candidate.posX = best.x;
                                    candidate.posY = best.y;
                                    if (candidate.updateCenterTile() == 12) {
                                        candidate.addFlag(512);
                                        candidate.timer = 70;
                                    }
                                    candidate.refreshLinks();
                                    moveFlag = 64;
                                } else if (ScriptPlayer.claimSlot(best.pathCost, candidate.uniqueId)) {
                                    candidate.posX = best.x;
                                    candidate.posY = best.y;
                                    if (candidate.kind == 1) {
                                        candidate.params[6] = best.pathCost;
                                    } else {
                                        candidate.params[10] = best.pathCost;
                                    }
                                    candidate.refreshLinks();
                                    moveFlag = 64;
                                }
                                // A candidate that canAct now accepts is passed to pushAway with
                                // its owner's id, or with -1 and a raised ownerOverflow when the
                                // owner limit has been reached.
                                if (candidate.canAct()) {
                                    Actor owner = GameCore.findOwner(candidate);
                                    if (owner != null) {
                                        if (GameCore.isOwnerLimitReached()) {
                                            GameCore.ownerOverflow++;
                                            pushAway(candidate, -1);
                                            return;
                                        }
                                        pushAway(candidate, owner.uniqueId);
                                        return;
                                    }
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // A non-negative params[8] names what attachTo links to before the leader is
                // cleared and the spawner is marked dead.
                if (params[8] >= 0) {
                    attachTo(params[8], false);
                }
                leader = null;
                markDead();
                return;
            default:
                return;
        }
    }
}
