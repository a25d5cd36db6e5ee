package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * Map unit driven by its state field. Static fields are shared by every unit, and x and y are
 * fixed point with 256 per pixel.
 */
class Unit {
    // Control points of the curve followed in the jump states (7, 10 and 13).
    private static int curveStartX;
    private static int curveStartY;
    private static int curveCtrlX;
    private static int curveCtrlY;
    private static int curveEndX;
    private static int curveEndY;
    private static int curveTimer;
    private static int curveSteps;
    private static Unit[][] slotGroups;
    static Unit currentOwner;
    /**
     * Fixed table of 1000 cells; loops read only the first waypointCount entries.
     */
    public static MapCell[] waypoints = new MapCell[1000];
    public static int waypointCount = 0;
    static int spawnCooldown;
    private static int busyTimer;
    private static int effectCooldown;
    private static Unit[] spawnList;
    private static int spawnCount;
    private static int[] typeCounts;
    private static int registeredCount;
    private static int nextFreeId;
    int state;
    int prevState;
    int kind;
    int x;
    int y;
    int screenX;
    int screenY;
    int flags;
    int[] params;
    int[] bodyBox;
    int[] attackBox;
    int layer;
    int id;
    ScriptTrack entityScript;
    Unit linkedTarget;
    Unit linkedDoor;
    public MapCell lastWaypoint;
    TileMapManager sprite;
    int[] bounds = new int[4];

    /**
     * State 0 waits for the key, 1 runs the door and player animations, and 2 moves the player
     * after the fade. Leaving bounds resets to 0 at any point. Flag 16 is set every tick and
     * cleared only while idle with an interacting player inside.
     */
    private void updateEntry() {
        addFlag(16);
        if (GameEngine.isInside(GameEngine.player.x, GameEngine.player.y, this.bounds) && GameEngine.player.canInteract()) {
            if ((this.params[2] > 0) && (this.linkedDoor == null)) {
                this.linkedDoor = GameEngine.findUnit(this.params[2]);
            }
            if (this.linkedTarget == null) {
                this.linkedTarget = GameEngine.findUnit(this.params[9]);
            }
            if (this.state == 0) {
                clearFlags(16);
                if (GameEngine.isKeyPressed(16416)) {
                    // The key is consumed so the same press is not handled again.
                    GameEngine.consumeKey(16416);
                    this.state = 1;
                    GameEngine.player.setFacing(this.params[7]);
                    if (!GameEngine.player.isTransformed()) {
                        GameEngine.player.setState(75);
                    } else {
                        GameEngine.player.setState(53);
                    }
                }
            } else if (this.state == 1) {
                // Each tick moves the door one step until it shows params[5]. params[3] starts
                // params[4] once, and a finished params[4] switches to params[5].
                if ((this.linkedDoor != null) && (this.linkedDoor.getAnimation() != this.params[5])) {
                    // Door opening animation: params[3] -> params[4] -> params[5]
                    if (this.linkedDoor.getAnimation() == this.params[3]) {
                        this.linkedDoor.setAnimation(this.params[4], 1);
                    } else if ((this.linkedDoor.getAnimation() == this.params[4]) && this.linkedDoor.sprite.isAnimationDone()) {
                        this.linkedDoor.setAnimation(this.params[5], -1);
                    }
                } else if ((GameEngine.player.isAnimation(this.params[6]) && GameEngine.player.sprite.isAnimationDone()) || this.params[6] < 0) {
                    GameEngine.startFade(4);
                    this.state = 2;
                } else {
                    GameEngine.player.playAnimation(this.params[6], 1);
                }
            } else if ((this.state == 2) && GameEngine.isFadeDone()) {
                GameEngine.player.setFacing(this.params[8]);
                GameEngine.player.facing = this.params[8];
                // params[9] must name a unit findUnit returns, because that unit's marker 3 gives
                // the arrival point.
                GameEngine.player.x = this.linkedTarget.getMarkerX(3);
                GameEngine.player.y = this.linkedTarget.getMarkerY(3);
                // x and y are 8-bit fixed point. Subtracting 240 and 160 centres the player in the
                // 480 by 320 view.
                GameEngine.setCamera((GameEngine.player.x >> 8) - 240, (GameEngine.player.y >> 8) - 160);
                GameEngine.cameraOffsetX = -240;
                GameEngine.cameraOffsetY = -160;
                if (GameEngine.overlay != null) {
                    GameEngine.overlay = null;
                    GameEngine.setMode(GameEngine.previousMode);
                }
                // The state stays 2 afterwards and goes back to 0 only once the player is outside
                // bounds.
                GameEngine.endFade(4);
            }
        } else {
            this.state = 0;
        }
    }

    /**
     * Same flow as updateEntry, but it starts as soon as the player is inside bounds, with no key
     * press.
     */
    private void updateDeploy() {
        if (GameEngine.isInside(GameEngine.player.x, GameEngine.player.y, this.bounds)) {
            if (this.state == 0) {
                GameEngine.player.setState(75);
                GameEngine.startFade(4);
                this.state = 1;
                // A positive params[4] starts its script track and runs the first dialog step in
                // the same tick.
                if (this.params[4] > 0) {
                    entityScript = new ScriptTrack();
                    entityScript.start(ScriptTrack.indexOfTrack(this.params[4]));
                    entityScript.reset();
                    updateDialog();
                }
            } else if ((this.state == 1) && GameEngine.isFadeDone()) {
                // params[2] must name an existing waypoint; it is looked up once and cached.
                if (this.lastWaypoint == null) {
                    this.lastWaypoint = findWaypoint(this.params[2]);
                }
                GameEngine.player.lastWaypoint = this.lastWaypoint;
                GameEngine.player.setState(76);
                GameEngine.player.x = this.lastWaypoint.x;
                GameEngine.player.y = this.lastWaypoint.y;
                // Tile 12 puts the player on the raised layer 70 with flag 512. Any other tile
                // puts it back on layer 20.
                if (GameEngine.player.getTileHere() == 12) {
                    GameEngine.player.addFlag(512);
                    GameEngine.player.layer = 70;
                } else {
                    GameEngine.player.clearFlags(512);
                    GameEngine.player.layer = 20;
                }
                GameEngine.setCamera((this.lastWaypoint.x >> 8) - 240, (this.lastWaypoint.y >> 8) - 160);
                GameEngine.cameraOffsetX = -240;
                GameEngine.cameraOffsetY = -160;
                if ((this.params[3] != -1) && (this.linkedTarget == null)) {
                    this.linkedTarget = GameEngine.findUnit(this.params[3]);
                }
                if (this.linkedTarget != null) {
                    if (GameEngine.overlay != null) {
                        GameEngine.overlay = null;
                        GameEngine.setMode(GameEngine.previousMode);
                    }
                    // The target is ticked once before the camera is set to the engine's camera
                    // target.
                    this.linkedTarget.tick(false);
                    GameEngine.updateCamera();
                    GameEngine.setCamera(GameEngine.cameraTargetX, GameEngine.cameraTargetY);
                    GameEngine.updateCamera();
                }
                // This covers the case with no linked target; after the block above it finds
                // nothing to do.
                if (GameEngine.overlay != null) {
                    GameEngine.overlay = null;
                    GameEngine.setMode(GameEngine.previousMode);
                }
                GameEngine.endFade(4);
                GameEngine.teleported = true;
            }
        } else {
            this.state = 0;
        }
    }

    private static boolean isBusy() {
        return busyTimer > 0;
    }

    /**
     * params[2] is the countdown that updateAttack lowers each tick; this is true until it reaches
     * 0.
     */
    private boolean hasAmmo() {
        return this.params[2] > 0;
    }

    /**
     * Both timers are shared by all units and stop at 0.
     */
    public static void tickCooldowns() {
        if (busyTimer > 0) {
            busyTimer--;
        }
        if (effectCooldown > 0) {
            effectCooldown--;
        }
    }

    /**
     * Frozen units and units in dialog skip everything, including their params[2] countdown.
     */
    private void updateAttack() {
        if (isFrozen()) {
            return;
        }
        if (updateDialog()) {
            return;
        }
        if (this.params[2] > 0) {
            this.params[2]--;
        }
        if (effectCooldown <= 0) {
            // Box 0 is checked as attackBox and box 1 as bodyBox below.
            computeBox(0);
            GameEngine.player.computeBox(1);
            if (isHostile(this, GameEngine.player, true) &&
                GameEngine.rectsOverlap(this.attackBox, GameEngine.player.bodyBox)) {
                attack(GameEngine.player, 300, 21, 0, 0, -1);
                // effectCooldown is shared by all units, so one hit from any unit blocks player
                // hits from every unit until tickCooldowns counts it down.
                effectCooldown = this.params[4];
            }
        }
        // The companion check runs only when GLLib.wV is a multiple of 44, and it ignores
        // effectCooldown.
        if ((GameEngine.companion != null) && (GLLib.wV % 44 == 0)) {
            computeBox(0);
            GameEngine.companion.computeBox(1);
            if (isHostile(this, GameEngine.companion, true) &&
                GameEngine.rectsOverlap(this.attackBox, GameEngine.companion.bodyBox)) {
                GameEngine.companion.takeDamage(300, 21, -1);
            }
        }
        // screenX and screenY are read below, so they must be saved first.
        saveScreenPos();
        // Distance of this unit outside the screen in its split direction, -1 if not applicable
        int dist;
        // params[3] holds the direction bits 1, 4, 16 and 64; any other value, including one with
        // several bits set, gives -1 here. Example: case 1 with screenY 350 gives 30, the pixels
        // below the 320-high screen.
        if (this.params[3] <= 0) {
            dist = -1;
        } else {
            switch (this.params[3]) {
                case 1:
                    if ((screenX >= 0) && (screenX <= 480)) {
                        dist = screenY - 320;
                        // A stored 0 means unset. Otherwise the smallest distance wins, including
                        // negative values from a unit that is on screen.
                        if ((GameEngine.distBelow == 0) || (GameEngine.distBelow > dist)) {
                            GameEngine.distBelow = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                case 4:
                    if ((screenY >= 0) && (screenY <= 320)) {
                        dist = 0 - screenX;
                        if ((GameEngine.distLeft == 0) || (GameEngine.distLeft > dist)) {
                            GameEngine.distLeft = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                case 16:
                    if ((screenX >= 0) && (screenX <= 480)) {
                        dist = 0 - screenY;
                        if ((GameEngine.distAbove == 0) || (GameEngine.distAbove > dist)) {
                            GameEngine.distAbove = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                case 64:
                    if ((screenY >= 0) && (screenY <= 320)) {
                        dist = screenX - 480;
                        if ((GameEngine.distRight == 0) || (GameEngine.distRight > dist)) {
                            GameEngine.distRight = dist;
                        }
                    } else {
                        dist = -1;
                    }
                    break;
                default:
                    dist = -1;
                    break;
            }
        }
        if (dist > 0) {
            // When the bit is already present, or the mask is empty, the mask is reset to this
            // single direction.
            if ((GameEngine.offscreenDirs != 0) && !hasBit(GameEngine.offscreenDirs, this.params[3])) {
                GameEngine.offscreenDirs |= this.params[3];
            } else {
                GameEngine.offscreenDirs = this.params[3];
            }
        }
        switch (this.state) {
            case 0:
                if (this.id != -1) {
                    this.params[5] = this.id;
                    this.params[6] = this.id;
                }
                // A unit with an id passes it on in params[5] and params[6] before its first
                // split.
                enterSpreadState(4);
                break;
            case 2:
                // This waits for the params[2] countdown to run out.
                if (!hasAmmo()) {
                    enterSpreadState(4);
                }
                break;
            case 3:
                // busyTimer is static, so one value holds every unit waiting here.
                if (!isBusy()) {
                    enterSpreadState(1);
                }
                break;
            case 4:
                if (hasAmmo() || (this.params[3] <= 0) || isBusy()) {
                    break;
                }
                // Split into a new piece for each direction bit in params[3]
                Unit piece = null;
                // Bit index dir stands for direction bit 1 << dir. Clearing the handled bit only
                // touches lower bits, so the loop test still sees the remaining higher ones.
                for (int dir = 0; (this.params[3] >> dir) != 0; dir++) {
                    if (((this.params[3] >> dir) & 1) == 0) {
                        continue;
                    }
                    int split;
                    int spawnX;
                    int spawnY;
                    switch (dir) {
                        case 0:
                            // If a walkable cell lies 42 pixels ahead, the piece appears 28 pixels
                            // ahead and keeps splitting the same way. Otherwise it is placed at
                            // the edge with split 0. The horizontal cases use 79 and 53 pixels.
                            if (isWalkableZone(GameEngine.zoneAt(this.x >> 8, (this.y - 42 * 256) >> 8))) {
                                spawnX = this.x;
                                spawnY = this.y - 28 * 256;
                                split = 1;
                                break;
                            }
                            spawnX = this.x;
                            spawnY = edgeY(0);
                            split = 0;
                            break;
                        case 2:
                            if (isWalkableZone(GameEngine.zoneAt((this.x + 79 * 256) >> 8, this.y >> 8))) {
                                spawnX = this.x + 53 * 256;
                                spawnY = this.y;
                                split = 4;
                                break;
                            }
                            spawnX = edgeX(2);
                            spawnY = this.y;
                            split = 0;
                            break;
                        case 4:
                            if (isWalkableZone(GameEngine.zoneAt(this.x >> 8, (this.y + 42 * 256) >> 8))) {
                                spawnX = this.x;
                                spawnY = this.y + 28 * 256;
                                split = 16;
                                break;
                            }
                            spawnX = this.x;
                            spawnY = edgeY(4);
                            split = 0;
                            break;
                        case 6:
                            if (isWalkableZone(GameEngine.zoneAt((this.x - 79 * 256) >> 8, this.y >> 8))) {
                                spawnX = this.x - 53 * 256;
                                spawnY = this.y;
                                split = 64;
                                break;
                            }
                            spawnX = edgeX(6);
                            spawnY = this.y;
                            split = 0;
                            break;
                        default:
                            split = 0;
                            spawnX = 0;
                            spawnY = 0;
                            break;
                    }
                    // Every value is cast to short, so the GLLib.Q results and all copied params
                    // must fit in -32768..32767.
                    piece = createActor(11, new short[]{
                        11, -1, (short) GLLib.Q(spawnX), (short) GLLib.Q(spawnY),
                        (short) this.params[0], (short) this.flags, (short) this.layer,
                        (short) this.params[1], (short) split, (short) this.params[4], (short) this.params[5],
                        (short) this.params[7]
                    });
                    if (piece != null) {
                        // The value in params[6] moves to each new piece and this unit drops to
                        // -1, so after the loop only the last piece created holds it.
                        piece.params[6] = this.params[6];
                        this.params[6] = -1;
                        if (split == 0) {
                            this.layer++;
                            piece.enterSpreadState(1);
                        } else {
                            piece.enterSpreadState(2);
                            // Example: with params[1] at 10, the piece gets randomRange(8, 11) as
                            // its countdown before its own split.
                            piece.params[2] = GameEngine.randomRange(piece.params[1] - 2, piece.params[1] + 1);
                        }
                    }
                    this.params[3] = this.params[3] & ~(1 << dir);
                    // Flag 4 is cleared once every direction bit has been used up.
                    if (this.params[3] == 0) {
                        clearFlags(4);
                    }
                }
                // If no piece was created, or 499 or more units are spawned, this unit stays in
                // state 4. With params[3] now 0, it never splits again.
                if ((piece != null) && (GameEngine.spawnedCount < 499)) {
                    this.layer++;
                    enterSpreadState(1);
                }
                break;
            default:
                break;
        }
    }

    private boolean isInState() {
        return getSpriteId() == GameEngine.spriteIds[23];
    }

    /**
     * State 0 finds the first waypoint and 1 idles. States 4 and 5 walk. 6-8, 9-11 and 12-14 each
     * run start, curve and landing steps, and 15 ends the level.
     */
    private void updatePathFollower() {
        if (isFrozen()) {
            return;
        }
        if (updateDialog()) {
            return;
        }
        switch (this.state) {
            case 0:
                this.lastWaypoint = findWaypoint(this.params[5]);
                if (this.lastWaypoint != null) {
                    this.lastWaypoint.select();
                    this.params[3] = 768;
                    enterMoveState(5);
                    break;
                }
                enterMoveState(1);
                break;
            case 1:
                // Waits here until lastWaypoint is set.
                if (this.lastWaypoint != null) {
                    enterMoveState(5);
                }
                break;
            case 3:
                if (this.sprite.isAnimationDone()) {
                    // Returns to prevState once the animation ends.
                    enterMoveState(this.prevState);
                }
                break;
            case 4:
            case 5: {
                int tile = getTileHere();
                if (tile == 12) {
                    addFlag(512);
                    this.layer = 70;
                } else if (tile == 1) {
                    clearFlags(512);
                    this.layer = 20;
                }
                int speed = this.params[3];
                if (this.lastWaypoint != null) {
                    speed = GLLib.P(this.lastWaypoint.prevX);
                }
                // Because of the 1500 bonus, state 4 is chosen only when the base speed is -732 or
                // less. A base of 768 gives 2268 and state 5.
                speed += 1500;
                if (speed <= 768) {
                    enterMoveState(4);
                } else {
                    enterMoveState(5);
                }
                int result = moveAlongPath(speed, GLLib.wS);
                this.params[6] = result;
                // Results 2 and 4 take the waypoint's direction, and 1 drops back to idle. Any
                // other result needs lastWaypoint and turns the unit toward it.
                if (result != 2 && result != 4) {
                    if (result == 1) {
                        enterMoveState(1);
                        break;
                    }
                    int targetX = this.lastWaypoint.x;
                    int targetY = this.lastWaypoint.y;
                    int direction = angleBetween(targetX - this.x, targetY - this.y);
                    // The state is re-entered only when the direction changes, not on every tick.
                    if (this.params[2] != direction) {
                        this.params[2] = direction;
                        enterMoveState(this.state);
                    }
                    break;
                }
                if (this.lastWaypoint.layer != -1) {
                    this.params[2] = this.lastWaypoint.layer;
                    setDirection(this.lastWaypoint.right, -1, 0);
                }
                break;
            }
            case 6:
            case 9:
            case 12:
                if (this.sprite.isAnimationDone()) {
                    enterMoveState(this.state + 1);
                }
                break;
            case 7:
            case 10:
            case 13:
                // The curve fields are static, so only one unit can be in a jump at a time.
                // curveTimer runs from 0 through curveSteps inclusive, so with curveSteps 10 the
                // jump takes 11 ticks and the last one lands exactly on the end point. curveSteps
                // must not be 0.
                if (curveTimer <= curveSteps) {
                    GLLib.b(GameEngine.toScreenX(curveStartX), GameEngine.toScreenY(curveStartY),
                        GameEngine.toScreenX(curveCtrlX), GameEngine.toScreenY(curveCtrlY),
                        GameEngine.toScreenX(curveEndX), GameEngine.toScreenY(curveEndY),
                        curveTimer * GLLib.xd / curveSteps);
                    screenX = GLLib.xf;
                    screenY = GLLib.xg;
                    restoreScreenPos();
                    curveTimer++;
                    break;
                }
                // State 7 ends on the raised layer 70 and state 10 back on layer 20. State 13
                // keeps the layer.
                if (this.state == 7) {
                    addFlag(512);
                    this.layer = 70;
                } else if (this.state == 10) {
                    clearFlags(512);
                    this.layer = 20;
                }
                enterMoveState(this.state + 1);
                break;
            case 8:
            case 11:
            case 14:
                if (this.sprite.isAnimationDone()) {
                    enterMoveState(1);
                    // Landing moves on to the next waypoint. If there is none, the unit stays idle
                    // in state 1.
                    if (this.lastWaypoint != null) {
                        this.lastWaypoint = findWaypoint(this.lastWaypoint.nextWaypointId);
                        if (this.lastWaypoint != null) {
                            this.lastWaypoint.select();
                        }
                    }
                }
                break;
            case 15:
                if (this.sprite.isAnimationDone()) {
                    GameEngine.finishLevel();
                }
                break;
            default:
                break;
        }
    }

    public static int nextId() {
        int curr = nextFreeId;
        nextFreeId++;
        return curr;
    }

    /**
     * After this, ids from nextId start at 10000 and rise by one per call.
     */
    public static void resetIds() {
        registeredCount = 0;
        nextFreeId = 10000;
    }

    private static int countAlive() {
        int alive = 0;
        for (int i = 0; i < spawnCount; i++) {
            Unit unit = spawnList[i];
            if (unit != null && !isDead(unit)) {
                alive++;
            }
        }
        return alive;
    }

    private static int getPlacedTotal() {
        int total = 0;
        for (int i = 0; i < typeCounts.length; i++) {
            // Weighted sum; typeCounts must not be longer than LevelData.unitScores. Example:
            // counts {2, 1} with scores {5, 10} give 20.
            total += typeCounts[i] * LevelData.unitScores[i];
        }
        return total;
    }

    private boolean hasGroupRank() {
        // params[15] of 2 or more switches the spawner to per-group limits.
        return this.params[15] >= 2;
    }

    private void updateGroupAi() {
        switch (this.state) {
            case 0:
                // currentOwner is static, so the limits read below come from whichever unit
                // entered state 0 last.
                setActiveOwner(this);
                enterWaveState(2);
                GameEngine.startEvent(this.params[12]);
                break;
            case 1:
                // params[5] counts ticks down to the next wave and is reloaded from params[6].
                // Going back to state 0 makes this unit the owner again.
                if (--this.params[5] <= 0) {
                    this.params[5] = this.params[6];
                    this.params[0] = rollInterval() + this.params[1];
                    enterWaveState(0);
                }
                break;
            case 2: {
                boolean allDead = true;
                for (int i = 0; i < spawnCount; i++) {
                    Unit unit = spawnList[i];
                    if (unit != null && !isDead(unit)) {
                        allDead = false;
                        break;
                    }
                }
                // When nothing spawned is alive, a positive params[2] starts another wave
                // countdown in state 1. Otherwise the spawner ends in state 3.
                if (allDead) {
                    if (this.params[2] <= 0) {
                        enterWaveState(3);
                        break;
                    }
                    enterWaveState(1);
                    break;
                }
                if (hasGroupRank()) {
                    int group = currentOwner.params[14];
                    boolean groupDead = true;
                    for (int i = 0; i < slotGroups[group].length; i++) {
                        Unit unit = slotGroups[group][i];
                        if (unit != null && !isDead(unit)) {
                            groupDead = false;
                            break;
                        }
                    }
                    if (groupDead) {
                        // Wait before moving on to the next group
                        if (--this.params[16] < 0) {
                            // The group checked above comes from currentOwner, but the index
                            // advanced here is this unit's own. The two agree only while this unit
                            // is the owner. The index stops at the last group.
                            this.params[14]++;
                            if (this.params[14] >= slotGroups.length) {
                                this.params[14] = slotGroups.length - 1;
                            }
                            this.params[16] = 32;
                        } else {
                            return;
                        }
                    }
                }
                // Spawning is only considered when GLLib.wV is a multiple of 5.
                if (GLLib.wV % 5 == 0) {
                    int activeCount = 0;
                    for (int i = 0; i < GameEngine.unitCount; i++) {
                        Unit unit = GameEngine.units[i];
                        if (isMovableKind(unit.kind) && !isDead(unit) && (unit.kind != 1 || !unit.isStationary())
                            && !unit.isFrozen() && unit.id >= 10000) {
                            activeCount++;
                        }
                    }
                    boolean canSpawn;
                    if (currentOwner.hasGroupRank()) {
                        int group = currentOwner.params[14];
                        int alive = 0;
                        for (int i = 0; i < slotGroups[group].length; i++) {
                            Unit unit = slotGroups[group][i];
                            if (unit != null && !isDead(unit)) {
                                alive++;
                            }
                        }
                        // In group mode, the cap is the smaller of params[4] and the number of
                        // living members in the current group.
                        canSpawn = activeCount < GameEngine.clamp(alive, 0, currentOwner.params[4]);
                    } else {
                        canSpawn = activeCount < currentOwner.params[4];
                    }
                    if (canSpawn) {
                        Unit candidate = null;
                        if (currentOwner.hasGroupRank()) {
                            int group = currentOwner.params[14];
                            for (int i = 0; i < slotGroups[group].length; i++) {
                                Unit unit = slotGroups[group][i];
                                if (unit != null && !isDead(unit) && !unit.isActive()) {
                                    candidate = unit;
                                    break;
                                }
                            }
                        } else {
                            for (int i = 0; i < spawnCount; i++) {
                                Unit unit = spawnList[i];
                                if (unit != null && !isDead(unit) && !unit.isActive()) {
                                    candidate = unit;
                                    break;
                                }
                            }
                        }
                        if (candidate != null) {
                            // A kind 1 unit that can teleport is placed next to the player instead
                            // of at a spawn cell, unless the player is in a safe zone.
                            if (candidate.kind == 1 && candidate.canTeleport() && !GameEngine.player.isInSafeZone()) {
                                Unit player = GameEngine.player;
                                boolean placed;
                                if (player != null) {
                                    int zone = GameEngine.zoneAt(player.x >> 8, player.y >> 8);
                                    // Zones 0 and 2 are never searched; the unit then falls back
                                    // to the player's own position.
                                    if (zone == 2 || zone == 0) {
                                        placed = false;
                                    } else {
                                        if (candidate.canTeleport()) {
                                            // Try the eight cells around the player, starting at a random one
                                            int start = GameEngine.randomRange(0, 7);
                                            int posY = 0;
                                            int posX = 0;
                                            int dir = start;
                                            // The offsets are 10240, which is 40 pixels in the
                                            // 8-bit fixed point used for x and y. The ring is
                                            // walked at most once from the random start and stops
                                            // at the first cell in the same zone as the player.
                                            do {
                                                switch (dir) {
                                                    case 0:
                                                        posX = player.x;
                                                        posY = player.y - 10240;
                                                        break;
                                                    case 1:
                                                        posX = player.x + 10240;
                                                        posY = player.y - 10240;
                                                        break;
                                                    case 2:
                                                        posX = player.x + 10240;
                                                        posY = player.y;
                                                        break;
                                                    case 3:
                                                        posX = player.x + 10240;
                                                        posY = player.y + 10240;
                                                        break;
                                                    case 4:
                                                        posX = player.x;
                                                        posY = player.y + 10240;
                                                        break;
                                                    case 5:
                                                        posX = player.x - 10240;
                                                        posY = player.y + 10240;
                                                        break;
                                                    case 6:
                                                        posX = player.x - 10240;
                                                        posY = player.y;
                                                        break;
                                                    case 7:
                                                        posX = player.x - 10240;
                                                        posY = player.y - 10240;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                if (zone == GameEngine.zoneAt(posX >> 8, posY >> 8)) {
                                                    candidate.x = posX;
                                                    candidate.y = posY;
                                                    break;
                                                }
                                                candidate.x = 0;
                                                candidate.y = 0;
                                                if (++dir > 7) {
                                                    dir = 0;
                                                }
                                            } while (dir != start);
                                        }
                                        // (0, 0) is the "no spot found" marker left by the search,
                                        // so a matching cell exactly at the world origin also
                                        // counts as a failure.
                                        if (candidate.x != 0 || candidate.y != 0) {
                                            candidate.layer = player.layer;
                                            if (player.hasFlag(512)) {
                                                candidate.addFlag(512);
                                            }
                                            placed = true;
                                        } else {
                                            placed = false;
                                        }
                                    }
                                } else {
                                    placed = false;
                                }
                                // Fallback: the unit appears exactly on the player, copying its
                                // layer and flag 512.
                                if (!placed) {
                                    candidate.layer = GameEngine.player.layer;
                                    candidate.x = GameEngine.player.x;
                                    candidate.y = GameEngine.player.y;
                                    if (GameEngine.player.hasFlag(512)) {
                                        candidate.addFlag(512);
                                    }
                                }
                                candidate.activate();
                                // break leaves case 2, so the spawn-cell search below is skipped.
                                spawnCooldown = 64;
                                break;
                            }
                            Unit player = GameEngine.player;
                            GameEngine.clearCandidates(waypointCount);
                            for (int i = 0; i < waypointCount; i++) {
                                MapCell cell = waypoints[i];
                                if (cell != null && cell.type == 3 && cell.left == currentOwner.id) {
                                    // Cells with top <= 0 are used only while off screen. Cells
                                    // with top > 0 pass here only for kind 1 units that cannot
                                    // teleport. Kind 22 also takes depth 1 cells with top > 0.
                                    if ((candidate.kind == 1 && !candidate.canTeleport() || cell.top <= 0)
                                        && (cell.top > 0 || !isVisibleAt(cell.x, cell.y))
                                        && cell.depth == 0) {
                                        GameEngine.addCandidate(cell);
                                    }
                                    if (candidate.kind == 22 && cell.depth == 1 && cell.top > 0) {
                                        GameEngine.addCandidate(cell);
                                    }
                                }
                            }
                            // Sort the spawn points by distance to the player
                            int count = GameEngine.candidateCount();
                            // Exchange sort by distance to the player, nearest first; its cost is
                            // quadratic in the candidate count.
                            for (int i = 0; i < count - 1; i++) {
                                for (int j = i + 1; j < count; j++) {
                                    MapCell first = (MapCell) GameEngine.candidates[i];
                                    MapCell second = (MapCell) GameEngine.candidates[j];
                                    if (GameEngine.distance(first.x, first.y, player.x, player.y) >
                                        GameEngine.distance(second.x, second.y, player.x, player.y)) {
                                        GameEngine.swapCandidates(i, j);
                                    }
                                }
                            }
                            // params[13] picks how far down the sorted list to spawn, with 0 being
                            // the nearest.
                            GameEngine.candidateIndex = GameEngine.clamp(currentOwner.params[13], 0, GameEngine.candidateCount());
                            MapCell chosen = (MapCell) GameEngine.getCandidate();
                            if (chosen != null) {
                                if (chosen.top > 0 && (candidate.kind == 1 || candidate.kind == 22)) {
                                    // A cell with a script reference is used only if setRefValue
                                    // accepts the unit's id. Otherwise the unit stays inactive.
                                    if (ScriptTrack.setRefValue(chosen.top, candidate.id)) {
                                        candidate.x = chosen.x;
                                        candidate.y = chosen.y;
                                        if (candidate.kind == 1) {
                                            candidate.params[6] = chosen.top;
                                        } else {
                                            candidate.params[10] = chosen.top;
                                        }
                                        candidate.activate();
                                        spawnCooldown = 64;
                                    }
                                } else {
                                    candidate.x = chosen.x;
                                    candidate.y = chosen.y;
                                    if (candidate.getTileHere() == 12) {
                                        candidate.addFlag(512);
                                        candidate.layer = 70;
                                    }
                                    candidate.activate();
                                    spawnCooldown = 64;
                                }
                                if (candidate.isActive()) {
                                    Unit target = GameEngine.findTarget(candidate);
                                    if (target != null) {
                                        // When the target limit is reached, the unit is still
                                        // placed but carries no target, and the drop is counted.
                                        if (GameEngine.isTargetLimitReached()) {
                                            GameEngine.droppedTargets++;
                                            setCarried(candidate, -1);
                                            break;
                                        }
                                        setCarried(candidate, target.id);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 3:
                if (this.params[8] >= 0) {
                    transferTo(this.params[8], false);
                }
                currentOwner = null;
                finish();
                break;
            default:
                break;
        }
    }
}
