/*
 * Runs per-frame logic for game actors, with several update routines that each read the integer
 * slots in params in their own way. updateActor steps a state machine that can spawn a second
 * actor of kind 20, march it in the facing direction and hit the player, the partner and nearby
 * actors. updateAi lets an actor pick a target within range and fire at it or act on nearby
 * actors. updateTracking runs a hold-the-key interaction, handlePlayerHit a press-to-toggle
 * interaction, and findPathWaypoint a search over the shared node table. The static counters are
 * shared by every actor, and all routines read the GameWorld globals.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

class Actor {
    /**
     * Node table shared by all actors; only the first objectCount entries are scanned, and null
     * entries are skipped.
     */
    public static SearchNode[] pickups = new SearchNode[1000];
    public static int objectCount = 0;
    static int cooldown2;
    /**
     * Shared count of marching actors: it rises when updateActor spawns a kind-20 actor or a
     * waiting actor resumes, and falls when one is destroyed; state 9 waits for it to reach 0.
     */
    public static int hitCount;
    private static int idleTimer;
    int state;
    int kind;
    int posX;
    int posY;
    int screenX;
    int screenY;
    int flags;
    /**
     * Integer slots whose meaning depends on the routine driving the actor; for example params[1]
     * is a facing direction (0, 2, 4, 6) in updateActor but a sprite sequence in updateTracking.
     */
    int[] params;
    /**
     * Read after updateBounds(1), as the partner and interaction areas are.
     */
    int[] bounds2;
    /**
     * Read after updateBounds(0); an empty rectangle means the actor has no contact area this
     * frame.
     */
    int[] altBounds;
    /**
     * Read after updateBounds(2); the projectile spawn point comes from its first two entries.
     */
    int[] boundsJ;
    int typeId;
    SpriteEngine sprite;
    SpriteEngine altSprite;
    ScriptRunner effect2;
    Actor child;
    Actor target;
    Actor follower;
    /**
     * Waypoint picked by findPathWaypoint or looked up from params[8] by updateTracking; its cost
     * field is set to 1 or 2 to record which link it was reached by.
     */
    SearchNode pathNode;
    Actor target2;
    int[] bounds = new int[4];

    /**
     * Compares hp (params[2]) with quarters of params[4] and uses params[19] as the last threshold
     * crossed, so each stage is reported only once. With params[4]=100, params[19]=100 and hp=60,
     * it sets 75 and returns 0; a later call with hp=40 fails the first test (75 is not above 75),
     * sets 50 and returns 1. A drop from full to 10 in one step still returns 0 first, and later
     * calls step through 1 and 2.
     */
    private int checkHealthThreshold() {
        int hp = params[2];
        if (hp < (params[4] * 3) / 4 && params[19] > 75) {
            params[19] = 75;
            return 0;
        } else if (hp < (params[4] << 1) / 4 && params[19] > 50) {
            params[19] = 50;
            return 1;
        } else if (hp < params[4] / 4 && params[19] > 25) {
            params[19] = 25;
            return 2;
        } else if (hp > 0 || params[19] <= 0) {
            return -1;
        } else {
            params[19] = 0;
            return 3;
        }
    }

    private void findPathWaypoint() {
        // A type 6 node seen by the target links directly to a neighbour this actor can reach
        for (int i = 0; i < objectCount; i++) {
            SearchNode node = pickups[i];
            // The first matching node wins; the parentX link is tried first, and if it exists but
            // is not reachable, parentY is not tried for that node.
            if (node != null && node.type == 6 && this.target2.moveTowardTarget(this.target2.posX, this.target2.posY, node.x, node.y)) {
                if (node.parentX != -1) {
                    SearchNode waypoint = findTemplate(node.parentX);
                    if (moveTowardTarget(this.posX, this.posY, waypoint.x, waypoint.y)) {
                        waypoint.cost = 1;
                        this.pathNode = waypoint;
                        return;
                    }
                } else if (node.parentY != -1) {
                    SearchNode waypoint = findTemplate(node.parentY);
                    if (moveTowardTarget(this.posX, this.posY, waypoint.x, waypoint.y)) {
                        waypoint.cost = 2;
                        this.pathNode = waypoint;
                        return;
                    }
                }
            }
        }
        // Second pass: finds the node closest to target2 among those target2 can reach, using type
        // 5 during an active mission of type 6 and type 2 otherwise; bestDist 0 means none found
        // yet.
        int bestDist = 0;
        SearchNode nearest = null;
        for (int j = 0; j < objectCount; j++) {
            SearchNode candidate = pickups[j];
            if (candidate != null
                    && (GameWorld.getMissionType(GameWorld.currentMission) == 6 && GameWorld.isMissionActive() ? candidate.type == 5 : candidate.type == 2)
                    && this.target2.moveTowardTarget(this.target2.posX, this.target2.posY, candidate.x, candidate.y)) {
                if (bestDist == 0) {
                    bestDist = GameWorld.distance(this.target2.posX, this.target2.posY, candidate.x, candidate.y);
                    nearest = candidate;
                } else {
                    int distToCandidate = GameWorld.distance(this.target2.posX, this.target2.posY, candidate.x, candidate.y);
                    if (distToCandidate < bestDist) {
                        bestDist = distToCandidate;
                        nearest = candidate;
                    }
                }
            }
        }
        // If no candidate was found, pathNode keeps its previous value.
        if (nearest != null) {
            // The first loop follows parentX links and the second follows parentY links, each
            // adding the distance of every hop until it meets a node this actor can reach. The
            // second loop reuses nearest, so afterwards it holds the node at the end of the
            // parentY chain.
            nearest.cost = -1;
            // Walk both link directions back to a node this actor can reach; -1 marks a dead end
            int dist1 = 0;
            SearchNode forward = nearest;
            while (!moveTowardTarget(this.posX, this.posY, forward.x, forward.y)) {
                int px = forward.x;
                int py = forward.y;
                forward = findTemplate(forward.parentX);
                if (forward == null) {
                    dist1 = -1;
                    break;
                }
                dist1 += GameWorld.distance(px, py, forward.x, forward.y);
            }
            int dist2 = 0;
            while (!moveTowardTarget(this.posX, this.posY, nearest.x, nearest.y)) {
                int px2 = nearest.x;
                int py2 = nearest.y;
                nearest = findTemplate(nearest.parentY);
                if (nearest == null) {
                    dist2 = -1;
                    break;
                }
                dist2 += GameWorld.distance(px2, py2, nearest.x, nearest.y);
            }
            // && binds tighter than ||, so the parentY end wins when only it is reachable or its
            // path is shorter. With dist1=300 and dist2=200 the parentY end gets cost 2. Ties and
            // shorter parentX paths pick the parentX end with cost 1, which also replaces the -1
            // mark when the start node itself is reachable.
            if (dist1 == -1 && dist2 == -1) {
                this.pathNode = null;
            } else if (dist1 != -1 && dist2 == -1) {
                forward.cost = 1;
                this.pathNode = forward;
            } else if (dist1 == -1 && dist2 != -1 || dist1 > dist2) {
                nearest.cost = 2;
                this.pathNode = nearest;
            } else {
                forward.cost = 1;
                this.pathNode = forward;
            }
        }
    }

    /**
     * Distances are converted out of fixed point before comparison. The result is true when the
     * player lacks flag 512, or when the player lies too far away: facing 0 or 4 allows up to 160
     * vertically and 320 horizontally, and facing 2 or 6 swaps the two. With facing 0 and the
     * player 200 below, the result is true. Other facings use only the flag test.
     */
    private boolean isOutOfRange() {
        int dist_x = GLLib.fromFixed(GLLib.abs(this.posX - GameWorld.player.posX));
        int dist_y = GLLib.fromFixed(GLLib.abs(this.posY - GameWorld.player.posY));
        boolean flag = !GameWorld.player.hasFlag(512);
        switch (this.params[1]) {
            case 0:
            case 4:
                flag |= dist_y > 160 || dist_x > 320;
                break;
            case 2:
            case 6:
                flag |= dist_x > 160 || dist_y > 320;
                break;
        }
        return flag;
    }

    /**
     * params[3] holds the actor's mode, 0 to 3, and the mode helpers below only compare it.
     */
    private boolean isModeZero() {
        return this.params[3] == 0;
    }

    private boolean isModeOne() {
        return this.params[3] == 1;
    }

    private boolean isModeTwo() {
        return this.params[3] == 2;
    }

    private boolean isModeThree() {
        return this.params[3] == 3;
    }

    /**
     * Applies this actor's contact area to the player, the partner and other actors. The early
     * returns skip every check, so a protected player in mode 1 or 3 also shields the partner and
     * the other actors that frame.
     */
    private void handleContacts() {
        updateBounds(0);
        if (GameWorld.isEmptyRect(this.altBounds)) {
            return;
        }
        if ((isModeOne() || isModeThree()) && GameWorld.player.isProtected()) {
            return;
        }
        GameWorld.player.updateBounds(0);
        // The player takes 1000 damage in mode 2 and 9999 otherwise. Flag 16 is added only outside
        // god mode once the player's params[4] reaches 0.
        if (bothCanCross(this, GameWorld.player) && GameWorld.rectsOverlap(this.altBounds, GameWorld.player.altBounds)) {
            if (isModeTwo()) {
                attackWith(GameWorld.player, 1000, 24, 0, 0, -1);
            } else {
                attackWith(GameWorld.player, 9999, 24, 0, 0, -1);
            }
            if (!GameWorld.godMode && GameWorld.player.params[4] <= 0) {
                GameWorld.player.addFlags(16);
            }
            if (GameWorld.player.isCarrying()) {
                GameWorld.player.setCarrying(false);
            }
        }
        if (GameWorld.partner != null) {
            GameWorld.partner.updateBounds(1);
            // The partner is always killed on contact; its bounds2 comes from updateBounds(1).
            if (bothCanCross(this, GameWorld.partner) && GameWorld.rectsOverlap(this.altBounds, GameWorld.partner.bounds2)) {
                GameWorld.partner.applyDamage(9999, 17, -1);
                GameWorld.partner.addFlags(16);
                GameWorld.onPartnerKilled();
            }
        }
        for (int i = 0; i < GameWorld.actorCount; i++) {
            Actor wolf = GameWorld.actors[i];
            // Only flying types and kind 19 are tested, and disabled actors are skipped.
            if (wolf != null && wolf != this && (isFlyingType(wolf.kind) || wolf.kind == 19) && !isDisabled(wolf)) {
                wolf.updateBounds(0);
                if (!GameWorld.isEmptyRect(wolf.altBounds) && GameWorld.rectsOverlap(this.altBounds, wolf.altBounds) && bothCanCross(this, wolf)) {
                    // This kind-19 actor wears this actor down instead of being killed: each hit
                    // takes params[9]/5 from params[8], so with params[9]=100 five hits empty
                    // params[8]=100. params[10] is set to 32 and counts down in updateActor.
                    if (wolf.kind == 19 && wolf.params[0] == 56 && wolf.params[1] == 45) {
                        GameWorld.playSound(29);
                        this.params[8] -= this.params[9] / 5;
                        this.params[10] = 32;
                        // Once params[8] is used up, an actor in state 1 or 2 gets params[5]=2 so
                        // that state 3 destroys it, and one already in state 3 is given command 7
                        // at once.
                        if (this.params[8] <= 0) {
                            if (this.state == 1 || this.state == 2) {
                                this.params[5] = 2;
                            } else if (this.state == 3) {
                                handleCommand(7);
                            }
                        }
                        wolf.destroy();
                        attackAt(this.posX, this.posY, 2);
                    } else {
                        attackWith(wolf, 9999, 24, 0, 0, -1, false);
                        wolf.addFlags(16);
                    }
                }
            }
        }
    }

    /**
     * Runs each frame only when the actor is not stunned and updateBehavior() returns false. A
     * stunned actor also skips the bounds refresh and collision registration at the end.
     */
    private void updateActor() {
        if (isStunned()) {
            return;
        }
        if (!updateBehavior()) {
            clearChildFlags();
            saveScreenPos();
            // Distance by which the actor lies outside the screen on the side it faces
            int dist;
            // The screen is 400 by 240. Only actors inside the screen's span across their facing
            // axis are measured. Each shared offscreen field keeps the smallest value seen, with 0
            // meaning unset: facing 0 with screenY 300 gives 60.
            switch (this.params[1]) {
                case 0:
                    if (this.screenX >= 0 && this.screenX <= 400) {
                        dist = this.screenY - 240;
                        if (GameWorld.offscreenBelow == 0 || GameWorld.offscreenBelow > dist) {
                            GameWorld.offscreenBelow = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                case 2:
                    if (this.screenY >= 0 && this.screenY <= 240) {
                        dist = 0 - this.screenX;
                        if (GameWorld.offscreenLeft == 0 || GameWorld.offscreenLeft > dist) {
                            GameWorld.offscreenLeft = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                case 4:
                    if (this.screenX >= 0 && this.screenX <= 400) {
                        dist = 0 - this.screenY;
                        if (GameWorld.offscreenAbove == 0 || GameWorld.offscreenAbove > dist) {
                            GameWorld.offscreenAbove = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                case 6:
                    if (this.screenY >= 0 && this.screenY <= 240) {
                        dist = this.screenX - 400;
                        if (GameWorld.offscreenRight == 0 || GameWorld.offscreenRight > dist) {
                            GameWorld.offscreenRight = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                default:
                    dist = -1;
                    break;
            }
            int flag;
            // Facings 0, 2, 4 and 6 map to bits 1, 4, 16 and 64.
            switch (this.params[1]) {
                case 0:
                    flag = 1;
                    break;
                case 2:
                    flag = 4;
                    break;
                case 4:
                    flag = 16;
                    break;
                case 6:
                    flag = 64;
                    break;
                default:
                    flag = -1;
                    break;
            }
            // A new bit is ORed into a mask that lacks it; a zero mask, or one that already has
            // the bit, is reset to that bit alone. A mask of 4 with bit 1 becomes 5, and 5 with
            // bit 1 becomes 1.
            if (dist > 0) {
                if (GameWorld.offscreenMask != 0 && !hasBits(GameWorld.offscreenMask, flag)) {
                    GameWorld.offscreenMask |= flag;
                } else {
                    GameWorld.offscreenMask = flag;
                }
            }
            // Countdown slots params[4], params[7] and params[10] drop by one per frame and stop
            // at 0.
            if (this.params[4] > 0) {
                this.params[4]--;
            }
            if (this.params[7] > 0) {
                this.params[7]--;
            }
            if (this.params[10] > 0) {
                this.params[10]--;
            }
            // Mode sets the opening command: mode 1 anchors 12800 above the player and uses
            // command 10, mode 2 uses 13, mode 3 uses 9 and the rest use 1. A positive params[2]
            // names a script track; it is then set to -1 so the script starts only once.
            switch (this.state) {
                case 0:
                    if (isModeOne()) {
                        this.posX = GameWorld.player.posX;
                        this.posY = GameWorld.player.posY - 12800;
                        handleCommand(10);
                    } else if (isModeTwo()) {
                        handleCommand(13);
                    } else if (isModeThree()) {
                        handleCommand(9);
                    } else {
                        handleCommand(1);
                    }
                    if (this.params[2] > 0) {
                        this.effect2 = new ScriptRunner();
                        this.effect2.start(ScriptRunner.indexOfTrack(this.params[2]));
                        this.effect2.resume();
                        this.params[2] = -1;
                        updateBehavior();
                    }
                    break;
                case 1:
                    handleContacts();
                    if (this.sprite.isFinished()) {
                        if (!isModeTwo()) {
                            // params[6] is 0 until this actor spawns its kind-20 actor and -1
                            // after, so each actor spawns one. The spawned actor gets this typeId
                            // in its own params[6]; in state 1 it takes the other branch, which
                            // resumes its owner when the owner waits in state 9.
                            if (this.params[6] == 0) {
                                Actor wProjectile = createActor(20, new short[]{20, -1, (short) GLLib.fromFixed(0), (short) GLLib.fromFixed(0), 0, 0, 20, (short) this.params[1], 0, 0});
                                if (wProjectile != null) {
                                    hitCount++;
                                    wProjectile.params[6] = this.typeId;
                                    wProjectile.addFlags(4);
                                    this.params[6] = -1;
                                    int startX;
                                    int startY;
                                    // The start offsets are fixed-point values in the facing
                                    // direction; an unknown facing places the actor at 0,0.
                                    switch (this.params[1]) {
                                        case 0:
                                            wProjectile.setFlagged(true);
                                            startY = this.posY - 31488;
                                            startX = this.posX + 17664;
                                            break;
                                        case 2:
                                            wProjectile.setFlagged(false);
                                            startX = this.posX + 35328;
                                            startY = this.posY;
                                            break;
                                        case 4:
                                            wProjectile.setFlagged(true);
                                            startY = this.posY + 31488;
                                            startX = this.posX + 17664;
                                            break;
                                        case 6:
                                            wProjectile.setFlagged(false);
                                            startX = this.posX - 35328;
                                            startY = this.posY;
                                            break;
                                        default:
                                            startY = 0;
                                            startX = 0;
                                            break;
                                    }
                                    wProjectile.posX = startX;
                                    wProjectile.posY = startY;
                                    // A spawn already in range of its target makes the owner's
                                    // params[5] 1 and starts with command 8; otherwise it marches
                                    // with command 1.
                                    if (wProjectile.isInRangeOfTarget()) {
                                        this.params[5] = 1;
                                        wProjectile.handleCommand(8);
                                    } else {
                                        wProjectile.handleCommand(1);
                                    }
                                }
                            } else {
                                Actor owner = findByType(this.params[6]);
                                if (owner != null && owner.state == 9) {
                                    owner.handleCommand(1);
                                }
                            }
                        }
                        handleCommand(2);
                    }
                    break;
                case 2:
                    handleContacts();
                    if (this.sprite.isFinished()) {
                        handleCommand(3);
                    }
                    break;
                // States 1, 2 and 3 form a loop: when state 3 ends, the actor moves one step in
                // its facing direction and returns to command 1. The loop ends when params[5] is 1
                // (wait in state 9) or 2 (destroy), or when the actor gets in range of its target.
                // Mode 2 actors do not move; they only wait or are destroyed.
                case 3:
                    handleContacts();
                    if (this.sprite.isFinished()) {
                        if (isModeTwo()) {
                            if (this.params[5] == 2) {
                                destroy();
                                break;
                            } else {
                                handleCommand(9);
                                break;
                            }
                        } else {
                            switch (this.params[1]) {
                                case 0:
                                    this.posY -= 62976;
                                    break;
                                case 2:
                                    this.posX += 70656;
                                    break;
                                case 4:
                                    this.posY += 62976;
                                    break;
                                case 6:
                                    this.posX -= 70656;
                                    break;
                            }
                            if (this.params[5] == 1) {
                                handleCommand(9);
                                break;
                            } else if (this.params[5] == 2) {
                                destroy();
                                hitCount--;
                                break;
                            } else if (isInRangeOfTarget()) {
                                Actor owner2 = findByType(this.params[6]);
                                if (owner2 != null) {
                                    owner2.params[5] = 1;
                                }
                                handleCommand(8);
                                break;
                            } else {
                                handleCommand(1);
                                break;
                            }
                        }
                    }
                    break;
                case 4:
                    // At cell 6 it fires a type-7 projectile that links back through follower.
                    // When the animation ends, params[4]=32 frames must count down in state 6
                    // before the next shot.
                    updateBounds(2);
                    if (getCellY() == 6) {
                        GameWorld.playSound(59);
                        Actor boss = GameWorld.spawnProjectile(7, findTargetIndex(), this.boundsJ[0], this.boundsJ[1], getDisplayType(), this.posX, this.posY, false, 0, this.flags | 0x200, GameWorld.player);
                        if (boss != null) {
                            boss.follower = this;
                        }
                    }
                    if (this.sprite.isFinished()) {
                        this.params[4] = 32;
                        handleCommand(6);
                    }
                    break;
                case 5:
                    if (isOutOfRange()) {
                        handleCommand(1);
                        break;
                    } else {
                        handleCommand(4);
                        break;
                    }
                case 6:
                    if (isOutOfRange()) {
                        // setFlagged(false) is applied only when the actor lies right of the
                        // player.
                        if (this.posX > GameWorld.player.posX) {
                            setFlagged(false);
                        }
                        handleCommand(1);
                        break;
                    } else if (this.params[4] <= 0) {
                        handleCommand(5);
                    }
                    break;
                case 7:
                    if (this.sprite.isFinished()) {
                        destroy();
                        // Only mode 0 actors release their hitCount slot when destroyed here.
                        if (isModeZero()) {
                            hitCount--;
                        }
                    }
                    break;
                case 8:
                    if (this.sprite.isFinished()) {
                        handleCommand(4);
                    }
                    break;
                case 9:
                    // Modes 0 and 1 resume when no other marcher is counted and take the count
                    // back; modes 2 and 3 stay here until another actor commands them.
                    if (!isModeTwo() && !isModeThree() && hitCount == 0) {
                        hitCount++;
                        handleCommand(1);
                    }
                    break;
                case 10:
                    // Contacts are tested only from cell 7 onward, and the sound plays only on
                    // cell 7.
                    if (getCellY() >= 7) {
                        if (getCellY() == 7) {
                            GameWorld.playSound(27);
                        }
                        handleContacts();
                    }
                    if (this.sprite.isFinished()) {
                        handleCommand(11);
                    }
                    break;
                case 11:
                    if (this.sprite.isFinished()) {
                        if (isModeThree()) {
                            handleCommand(9);
                            break;
                        } else {
                            // params[7] is set to 10 here. params[5]=3 destroys the actor;
                            // otherwise state 12 re-anchors it 12800 above the player's current
                            // spot and replays command 10.
                            this.params[7] = 10;
                            if (this.params[5] == 3) {
                                destroy();
                                break;
                            } else {
                                handleCommand(12);
                                break;
                            }
                        }
                    }
                    break;
                case 12:
                    this.posX = GameWorld.player.posX;
                    this.posY = GameWorld.player.posY - 12800;
                    handleCommand(10);
                    break;
                case 13:
                    // The child is requested and the camera shakes on every frame until the
                    // animation ends.
                    if (spawnChild(201, this.posX, this.posY - 15360)) {
                        updateChildFlags();
                    }
                    GameWorld.shakeCamera(8, 8, 4);
                    if (this.sprite.isFinished()) {
                        handleCommand(1);
                    }
                    break;
                default:
                    break;
            }
            // Runs after any state: the refreshed contact area is registered as a collision
            // rectangle each frame.
            updateBounds(0);
            GameWorld.addCollisionRect(this.altBounds);
            adjustLocation();
        }
    }

    /**
     * While the player is inside this actor's bounds, a press of the key for bit params[6] toggles
     * between params[0] and params[1]. With params[0]=3, params[1]=4 and cell 3, a press sends 4;
     * the next press, at cell 4, sends 3. Keys are reset after a press so it toggles only once,
     * and a positive params[7] starts its script again each time.
     */
    private void handlePlayerHit() {
        if (!bothCanCross(this, GameWorld.player) || !GameWorld.containsPoint(GameWorld.player.posX, GameWorld.player.posY, this.bounds)) {
            clearChildFlags();
        } else {
            int dir = GameWorld.getKeyForAction(1 << this.params[6]);
            moveAndFinish(this.params[6] + 111, GameWorld.player.posX + GameWorld.player.velX, GameWorld.player.bounds[1] + GameWorld.player.velY);
            if (this.child != null) {
                this.child.addFlags(8192);
            }
            if (GameWorld.isKeyPressed(dir)) {
                if (getCellX() == this.params[0]) {
                    sendState(this.params[1], -1);
                } else {
                    sendState(this.params[0], -1);
                }
                if (this.params[7] > 0) {
                    this.effect2 = new ScriptRunner();
                    this.effect2.start(ScriptRunner.indexOfTrack(this.params[7]));
                    this.effect2.resume();
                    updateBehavior();
                }
                GameWorld.resetKeys();
                GameWorld.playSound(14);
            }
        }
    }

    /**
     * idleTimer is read only here; only the value 1 counts as active.
     */
    public static boolean isIdleActive() {
        return idleTimer == 1;
    }

    public static void resetCooldown() {
        cooldown2 = 0;
    }

    private static boolean isCooldownActive() {
        return cooldown2 > 0;
    }

    public static void clampCooldown() {
        if (isCooldownActive() && cooldown2 < 0) {
            cooldown2 = 0;
        }
    }

    private boolean isModeOneCheck() {
        return this.params[3] == 1;
    }

    private boolean isModeTwoCheck() {
        return this.params[3] == 2;
    }

    private boolean isModeThreeCheck() {
        return this.params[3] == 3;
    }

    private boolean hasFlagBit1() {
        return hasBits(this.params[9], 1);
    }

    private boolean hasFlagBit2() {
        return hasBits(this.params[9], 2);
    }

    private boolean hasFlagBit4() {
        return hasBits(this.params[9], 4);
    }

    /**
     * Maps mode params[3] to its opening action: modes 0 and 1 move toward 5 and 16, and modes 2
     * and 3 send states 23 and 26. Other values do nothing.
     */
    private void issueModeCommand() {
        switch (this.params[3]) {
            case 0:
                moveToward(5);
                return;
            case 1:
                moveToward(16);
                return;
            case 2:
                sendState(23, -1);
                return;
            case 3:
                sendState(26, -1);
                return;
            default:
                return;
        }
    }

    /**
     * State 0 sets up and enters 1. State 1 looks for a target, state 2 engages it, and state 3
     * waits before searching again. State 4 only performs a single transfer.
     */
    private void updateAi() {
        int range;
        if (canStartAttack()) {
            attackFirstEnemy();
        }
        switch (this.state) {
            case 0:
                // The condition holds only in mode 3, which gets a sprite from animations[11].
                if (!isModeTwoCheck() && isModeThreeCheck()) {
                    this.altSprite = reuseSprite(GameWorld.animations[11], this.altSprite, 1, -1);
                }
                changeState(1);
                return;
            case 1:
                // With bit 1 of params[9], flying actors are targeted instead of the player. The
                // range starts at 80 for modes 2 and 3 and 112 otherwise, and shrinks to each
                // closer hit so the nearest wins. Hits at 100 and then 60 end with the one at 60.
                if (hasFlagBit1()) {
                    if (isModeTwoCheck() || isModeThreeCheck()) {
                        range = 80;
                    } else {
                        range = 112;
                    }
                    for (int i = 0; i < GameWorld.actorCount; i++) {
                        Actor wolf = GameWorld.actors[i];
                        if (isFlyingType(wolf.kind) && !isDisabled(wolf)) {
                            int dist = GameWorld.distanceBetween(this, wolf);
                            if (dist < range) {
                                this.target2 = wolf;
                                range = dist;
                            }
                        }
                    }
                    if (this.target2 != null) {
                        changeState(2);
                    }
                    return;
                } else if (GameWorld.distanceBetween(this, GameWorld.player) <= (isModeTwoCheck() || isModeThreeCheck() ? 80 : 112)) {
                    this.target2 = GameWorld.player;
                    changeState(2);
                    return;
                } else {
                    return;
                }
            case 2:
                range = 112;
                if (isModeTwoCheck() || isModeThreeCheck()) {
                    range = 80;
                }
                // params[4] is decremented before the test, so a value of 3 gives three more
                // engaged frames and switches to state 3 on the fourth call.
                int delay = this.params[4] - 1;
                this.params[4] = delay;
                if (delay < 0) {
                    changeState(3);
                    return;
                }
                // Gives up on a target that is null or disabled, on the player when hasPathTo(0)
                // fails, or on any other target that is now beyond range.
                if (this.target2 == null || isDisabled(this.target2) || ((this.target2 == GameWorld.player && !hasPathTo(0)) || (this.target2 != GameWorld.player && GameWorld.distanceBetween(this, this.target2) > range))) {
                    changeState(1);
                    return;
                } else if (this.params[3] != 0 && !isModeOneCheck()) {
                    if (hasFlagBit1()) {
                        for (int i3 = 0; i3 < GameWorld.actorCount; i3++) {
                            Actor wolf3 = GameWorld.actors[i3];
                            if (isFlyingType(wolf3.kind) && !isDisabled(wolf3) && GameWorld.distanceBetween(this, wolf3) < 80) {
                                if (isModeThreeCheck()) {
                                    wolf3.target = this;
                                } else if (isModeTwoCheck()) {
                                    attackWith(wolf3, 30, 22, 0, 0, -1);
                                }
                            }
                        }
                    }
                    return;
                } else {
                    if (this.target2 != null) {
                        // The state is re-entered whenever the aim angle in params[2] changes.
                        int angle2 = angleBetween(this.target2.posX - this.posX, this.target2.posY - this.posY);
                        if (this.params[2] != angle2) {
                            this.params[2] = angle2;
                            changeState(this.state);
                        }
                    }
                    updateBounds(2);
                    // A shot is fired only when the spawn rectangle is not empty. The projectile
                    // type depends on the target and mode: against the player it is 5 in mode 1
                    // and 16 otherwise, and against others 4 and 13.
                    if (!GameWorld.isEmptyRect(this.boundsJ)) {
                        int angle3 = findTargetIndex();
                        int flags2 = this.target2 == GameWorld.player ? isModeOneCheck() ? 5 : 16 : isModeOneCheck() ? 4 : 13;
                        if (!hasPathTo(3)) {
                            GameWorld.notifyShot();
                        }
                        GameWorld.spawnProjectile(flags2, angle3, this.boundsJ[0], this.boundsJ[1], getDisplayType(), this.posX, this.posY, false, 0, this.flags, this.target2);
                    }
                    return;
                }
            case 3:
                // params[6] counts the wait down, and a value below 0 returns the actor to state
                // 1.
                int active = this.params[6] - 1;
                this.params[6] = active;
                if (active < 0) {
                    changeState(1);
                }
                return;
            case 4:
                // params[8] is set to -1 after a successful transfer so it is not repeated.
                if (this.params[8] > 0 && transferTo(this.params[8], true)) {
                    this.params[8] = -1;
                }
                return;
            default:
                return;
        }
    }

    private void updateTracking() {
        boolean attacking;
        // The interaction is live only while the sprite plays sequence params[1]. Otherwise a
        // sprite with negative loops left is held on its last frame.
        if (this.params[1] == this.sprite.getSequence()) {
            attacking = true;
        } else {
            attacking = false;
        }
        if (!attacking) {
            if (this.sprite.getLoopsLeft() < 0) {
                int frame = this.sprite.getFrameCount();
                this.sprite.setFrame(frame - 1);
            }
            return;
        }
        clearChildFlags();
        updateBounds(1);
        if (GameWorld.containsPoint(GameWorld.player.posX, GameWorld.player.posY, this.bounds2)) {
            GameWorld.player.setInteractTarget(this, true);
            if (this.pathNode == null) {
                // The node is looked up from params[8] on first use and kept afterwards.
                this.pathNode = findTemplate(this.params[8]);
            }
            // params[10] is hold progress measured in frame time. On the press frame it is raised
            // above 0, because the check below decays any progress at or below 0, and without this
            // step holding could never start.
            if (this.params[10] == 0 && GameWorld.isKeyPressed(16416)) {
                this.params[10] += GLLib.frameTime;
            }
            // When the key is released, progress decays toward 0 and the marker child at pathNode
            // is shown with flag 8192.
            if (!GameWorld.isKeyHeld(16416) || this.params[10] <= 0) {
                this.params[10] -= GLLib.frameTime;
                if (this.params[10] < 0) {
                    this.params[10] = 0;
                }
                if (spawnChild(152, this.pathNode.x, this.pathNode.y)) {
                    updateChildFlags();
                    if (this.child != null) {
                        this.child.addFlags(8192);
                    }
                }
                return;
            }
            this.params[10] += GLLib.frameTime;
            if (spawnChild(152, this.pathNode.x, this.pathNode.y)) {
                updateChildFlags();
            }
            // Completion needs params[11], or 10000 when that is not positive; at a frame time of
            // 50, 10000 takes 200 updates. On completion the sprite switches to sequence
            // params[2], so later calls leave the interaction alone. The player is released and
            // the transfer to params[7] runs, and params[9]==1 adds to the activated count.
            int limit = this.params[11] > 0 ? this.params[11] : 10000;
            if (this.params[10] >= limit) {
                this.params[10] = 10000;
                this.sprite.setSequence(this.params[2], 1);
                clearChildFlags();
                GameWorld.player.setInteractTarget(this, false);
                GameWorld.resetKeys();
                transferTo(this.params[7], false);
                if (this.params[9] == 1) {
                    GameWorld.activatedCount++;
                }
                GameWorld.playSound(14);
            }
            return;
        }
        // A player who leaves the area while interacting with this actor loses all progress and is
        // released.
        if (GameWorld.player.interactTarget == this) {
            this.params[10] = 0;
            GameWorld.player.setInteractTarget(this, false);
        }
    }
}
