/*
 * Drives a spawner that releases batches of units near the player, plus a sliding overlay and a
 * shared position history. startSpawning makes one actor the master, turns its weight budget and
 * type mask into per-type counts, then creates and shuffles the units into the static units
 * roster. When the master isDoubleShot it also splits them into strength-sorted waves in
 * sGridActors. updateState3 is the master's per-frame loop: on every fifth frame, while fewer than
 * a capped number are active, it places the next inactive unit beside the player or on a nearby
 * matching search node, and removeSpawn clears units from the roster. All roster state is static,
 * so a second startSpawning replaces the first master's roster, and units and perTypeCounts must
 * already be allocated because startSpawning loops over their lengths.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import java.lang.reflect.Array;

class Actor {
    /**
     * Indices into params. Other slots (0, 1, 2, 8, 9, 10, 13, 16) are used by raw number below,
     * and a slot's meaning depends on the state machine. For example, slot 6 is the X position in
     * updateMovement3 but the reload value of the move countdown in updateState3.
     */
    static final int PARAM_DAMAGE = 3;
    static final int PARAM_TARGET_IDX = 4;
    static final int PARAM_MOVE_ACCUM = 5;
    static final int PARAM_ANIM_X = 6;
    static final int PARAM_ANIM_Y = 7;
    static final int PARAM_LEVEL_MOD = 11;
    static final int PARAM_COOLDOWN_TPL = 12;
    static final int PARAM_WAVE_IDX = 14;
    static final int PARAM_FORMATION = 15;

    /**
     * The spawner whose roster is held in units and sGridActors. startSpawning sets it and state 3
     * of updateState3 clears it, and removeSpawn does nothing while it is null.
     */
    static Actor master;
    /**
     * Number of leading pickups entries that updateState3 scans for placement spots.
     */
    public static int objectCount = 0;
    /**
     * Fixed pool of search nodes. Only entries with type 3 whose gCost equals the master's typeId
     * are placement candidates.
     */
    static public SearchNode[] pickups = new SearchNode[1000];
    /**
     * Set to 64 each time updateState3 places a unit.
     */
    static int cooldown2;
    /**
     * Roster built by startSpawning. removeSpawn nulls slots without compacting them, so every
     * reader skips null entries below unitCount.
     */
    private static Actor[] units;
    /**
     * One row per wave, ordered weakest total strength first, each row a contiguous slice of
     * units. It stays null unless the master isDoubleShot.
     */
    private static Actor[][] sGridActors;
    private static int unitCount;
    /**
     * Units to create per type index, using the same bit positions as the master's params[7] type
     * mask.
     */
    private static int[] perTypeCounts;
    /**
     * Added to the master's params[11] before scaling, giving the strength value passed to
     * lookupCost for each spawned unit.
     */
    static int clockOffset;
    private static int messageTimer;
    private static int pendingValue;
    /**
     * Counts startSpawning calls that have an owner; from the second such call on,
     * Game.clearMessage runs first.
     */
    private static int messageValue;
    /**
     * Five records of four ints (x, y, cell x, cell y), oldest at index 0 and newest at 16 to 19.
     * Being static, it is shared by all actors.
     */
    private static int[] positionHistory;
    int state;
    int kind;
    /**
     * Shifting these right by 8 gives the coordinate passed to Game.tileKindAt, so an offset of
     * 10240 is 40 steps there.
     */
    int posX;
    int posY;
    int[] params;
    /**
     * Each rect array is passed to Game.allocRect and replaced by its result before being filled.
     */
    int[] bounds = new int[4];
    int[] altBounds;
    int cooldown3;
    int typeId;
    SpriteEngine sprite;
    SpriteEngine altSprite;

    /**
     * Per-frame loop of a spawner. State 0 builds the roster and goes to 2, and state 2 releases
     * units until all are disabled. It then goes to state 1, which waits out params[5] before
     * another batch in state 0, or to state 3, which ends once params[2] (decremented by each
     * startSpawning) is used up.
     */
    private void updateState3() {
        switch (this.state) {
            case 0:
                // Resets and rebuilds the shared roster with this actor as master; state 2 reads
                // that roster, so this must run first.
                startSpawning(this);
                this.setTimedState(2);
                Game.playEvent(this.params[PARAM_COOLDOWN_TPL]);
                return;
            case 1:
                // Countdown reloaded from params[6]. On expiry params[1] is added to params[0],
                // the weight budget that startSpawning divides among unit types, so with a
                // positive params[1] each later batch gets a larger budget.
                --this.params[PARAM_MOVE_ACCUM];
                if (this.params[PARAM_MOVE_ACCUM] <= 0) {
                    this.params[PARAM_MOVE_ACCUM] = this.params[6];
                    this.params[0] += this.params[1];
                    this.setTimedState(0);
                }

                return;
            case 2:
                // A null slot counts as disabled, so a roster emptied by removeSpawn also ends the
                // batch.
                boolean allDisabled = true;

                int idx;
                Actor spawn;
                for (idx = 0; idx < unitCount; ++idx) {
                    spawn = units[idx];
                    if (spawn != null && !isDisabled(spawn)) {
                        allDisabled = false;
                        break;
                    }
                }

                if (allDisabled) {
                    if (this.params[2] <= 0) {
                        this.setTimedState(3);
                    } else {
                        this.setTimedState(1);
                    }

                    return;
                } else {
                    // In wave mode only the current wave is released. Once it is all disabled,
                    // params[16] delays the switch: after a reset to 32, the 33rd frame with the
                    // wave cleared advances, and each waiting frame returns before any release.
                    if (this.isDoubleShot()) {
                        boolean waveRetreated = true;

                        for (idx = 0; idx < sGridActors[master.params[PARAM_WAVE_IDX]].length; ++idx) {
                            spawn = sGridActors[master.params[PARAM_WAVE_IDX]][idx];
                            if (spawn != null && !isDisabled(spawn)) {
                                waveRetreated = false;
                                break;
                            }
                        }

                        if (waveRetreated) {
                            // wait before moving on to the next wave
                            --this.params[16];
                            if (this.params[16] >= 0) {
                                return;
                            }

                            ++this.params[PARAM_WAVE_IDX];
                            // Clamped so the last wave is kept; the roster-wide check above ends
                            // the batch once it too is disabled.
                            if (this.params[PARAM_WAVE_IDX] >= sGridActors.length) {
                                this.params[PARAM_WAVE_IDX] = sGridActors.length - 1;
                            }

                            this.params[16] = 32;
                        }
                    }

                    // Release checks run on one frame in five.
                    if (GLLib.frameCounter % 5 == 0) {
                        int activeCount = 0;

                        // Counts units already in play: flying type, enabled, not stunned, typeId
                        // at least 10000, and not a kind 1 unit in category four.
                        for (idx = 0; idx < Game.actorCount; ++idx) {
                            spawn = Game.actors[idx];
                            if (isFlyingType(spawn.kind)
                                    && !isDisabled(spawn)
                                    && (spawn.kind != 1 || !spawn.isCategoryFourActive())
                                    && !spawn.isStunned()
                                    && spawn.typeId >= 10000) {
                                ++activeCount;
                            }
                        }

                        // The limit is the current wave's live count bounded by the master's
                        // params[4], or params[4] itself outside wave mode.
                        int maxUnits;
                        if (master.isDoubleShot()) {
                            maxUnits = 0;

                            for (idx = 0; idx < sGridActors[master.params[PARAM_WAVE_IDX]].length; ++idx) {
                                Actor unit = sGridActors[master.params[PARAM_WAVE_IDX]][idx];
                                if (unit != null && !isDisabled(unit)) {
                                    ++maxUnits;
                                }
                            }

                            maxUnits = Game.clampValue(maxUnits, 0, master.params[PARAM_TARGET_IDX]);
                        } else {
                            maxUnits = master.params[PARAM_TARGET_IDX];
                        }

                        // Limits from 5 to 7 become 4 and limits above 8 become 5. For example, a
                        // wave of 6 allows at most 4 active at once, while exactly 8 passes
                        // through.
                        if (maxUnits > 4 && maxUnits < 8) {
                            maxUnits = 4;
                        } else if (maxUnits > 8) {
                            maxUnits = 5;
                        }

                        boolean canSpawnMore = activeCount < maxUnits;
                        if (canSpawnMore) {
                            // The unit to release is the first live one, in roster or wave order,
                            // for which canAct is false.
                            Actor spawnUnit = null;
                            if (master.isDoubleShot()) {
                                for (idx = 0; idx < sGridActors[master.params[PARAM_WAVE_IDX]].length; ++idx) {
                                    spawn = sGridActors[master.params[PARAM_WAVE_IDX]][idx];
                                    if (spawn != null && !isDisabled(spawn) && !spawn.canAct()) {
                                        spawnUnit = spawn;
                                        break;
                                    }
                                }
                            } else {
                                for (idx = 0; idx < unitCount; ++idx) {
                                    spawn = units[idx];
                                    if (spawn != null && !isDisabled(spawn) && !spawn.canAct()) {
                                        spawnUnit = spawn;
                                        break;
                                    }
                                }
                            }

                            if (spawnUnit != null) {
                                // Kind 1 units in category five are placed beside the living
                                // player rather than on a search node.
                                if (spawnUnit.kind == 1 && spawnUnit.isCategoryFiveActive() && !Game.player.isDead()) {
                                    spawn = Game.player;
                                    boolean placed = false;
                                    if (spawn != null) {
                                        // Tile kinds 0 and 2 under the player skip the ring search
                                        // and fall through to the player's own position.
                                        int ring = Game.tileKindAt(spawn.posX >> 8, spawn.posY >> 8);
                                        if (ring != 2 && ring != 0) {
                                            if (spawnUnit.isCategoryFiveActive()) {
                                                // try the eight spots around the player, starting at a random one
                                                int start = Game.randomRange(0, 7);
                                                int targetX = 0;
                                                int targetY = 0;
                                                int attempt = start;

                                                do {
                                                    switch (attempt) {
                                                        case 0:
                                                            targetX = spawn.posX;
                                                            targetY = spawn.posY - 10240;
                                                            break;
                                                        case 1:
                                                            targetX = spawn.posX + 10240;
                                                            targetY = spawn.posY - 10240;
                                                            break;
                                                        case 2:
                                                            targetX = spawn.posX + 10240;
                                                            targetY = spawn.posY;
                                                            break;
                                                        case 3:
                                                            targetX = spawn.posX + 10240;
                                                            targetY = spawn.posY + 10240;
                                                            break;
                                                        case 4:
                                                            targetX = spawn.posX;
                                                            targetY = spawn.posY + 10240;
                                                            break;
                                                        case 5:
                                                            targetX = spawn.posX - 10240;
                                                            targetY = spawn.posY + 10240;
                                                            break;
                                                        case 6:
                                                            targetX = spawn.posX - 10240;
                                                            targetY = spawn.posY;
                                                            break;
                                                        case 7:
                                                            targetX = spawn.posX - 10240;
                                                            targetY = spawn.posY - 10240;
                                                    }

                                                    if (ring == Game.tileKindAt(targetX >> 8, targetY >> 8)) {
                                                        spawnUnit.posX = targetX;
                                                        spawnUnit.posY = targetY;
                                                        break;
                                                    }

                                                    // Zeroed on each miss, so (0, 0) marks that no
                                                    // matching spot was found.
                                                    spawnUnit.posX = 0;
                                                    spawnUnit.posY = 0;
                                                    ++attempt;
                                                    if (attempt > 7) {
                                                        attempt = 0;
                                                    }
                                                } while (attempt != start);
                                            }

                                            // A match copies the player's cooldown3 and flag 512.
                                            // A unit still at (0, 0) goes to the player's own
                                            // position below, with the same copying.
                                            if (spawnUnit.posX != 0 || spawnUnit.posY != 0) {
                                                spawnUnit.cooldown3 = spawn.cooldown3;
                                                if (spawn.hasFlag(512)) {
                                                    spawnUnit.addFlags(512);
                                                }

                                                placed = true;
                                            }
                                        }
                                    }

                                    if (!placed) {
                                        spawnUnit.cooldown3 = Game.player.cooldown3;
                                        spawnUnit.posX = Game.player.posX;
                                        spawnUnit.posY = Game.player.posY;
                                        if (Game.player.hasFlag(512)) {
                                            spawnUnit.addFlags(512);
                                        }
                                    }

                                    spawnUnit.updateTimers();
                                    cooldown2 = 64;
                                } else {
                                    spawn = Game.player;
                                    // Other units take a spot chosen from the master's search
                                    // nodes.
                                    Game.prepareCandidates(objectCount);

                                    for (idx = 0; idx < objectCount; ++idx) {
                                        SearchNode pickup = pickups[idx];
                                        // Nodes with hCost 0 qualify when the unit is kind 1
                                        // outside category five or the node has no positive fCost,
                                        // and a node without positive fCost must also be on an
                                        // unblocked tile. Kind 22 units also accept hCost 1 nodes
                                        // with a positive fCost. A node passing both tests is
                                        // added twice.
                                        if (pickup != null
                                                && pickup.type == 3
                                                && pickup.gCost == master.typeId) {
                                            if ((spawnUnit.kind == 1 && !spawnUnit.isCategoryFiveActive()
                                                    || pickup.fCost <= 0)
                                                    && (pickup.fCost > 0 || !isTileBlocked(pickup.x, pickup.y))
                                                    && pickup.hCost == 0) {
                                                Game.addEntry(pickup);
                                            }

                                            if (spawnUnit.kind == 22
                                                    && pickup.hCost == 1
                                                    && pickup.fCost > 0) {
                                                Game.addEntry(pickup);
                                            }
                                        }
                                    }

                                    int candidates = Game.entryCount();

                                    // order the candidates by distance to the player
                                    for (int i = 0; i < candidates - 1; ++i) {
                                        for (int j = i + 1; j < candidates; ++j) {
                                            SearchNode p1 = (SearchNode) Game.targets[i];
                                            SearchNode p2 = (SearchNode) Game.targets[j];
                                            if (Game.distanceBetween(p1.x, p1.y, spawn.posX, spawn.posY)
                                                    > Game.distanceBetween(p2.x, p2.y, spawn.posX, spawn.posY)) {
                                                Game.swapEntries(i, j);
                                            }
                                        }
                                    }

                                    // master.params[13] picks which of the sorted candidates is
                                    // taken, clamped to the candidate count; for example, 1
                                    // selects the second nearest.
                                    Game.targetIndex = Game.clampValue(master.params[13], 0, Game.entryCount());
                                    SearchNode target = (SearchNode) Game.takeEntry();
                                    if (target != null) {
                                        // A node with positive fCost is used for kind 1 or 22 only
                                        // if ScriptRunner.setTrackSlot accepts it. Its fCost is
                                        // then kept in params[6] for kind 1 or params[10] for kind
                                        // 22.
                                        if (target.fCost > 0
                                                && (spawnUnit.kind == 1 || spawnUnit.kind == 22)) {
                                            if (ScriptRunner.setTrackSlot(target.fCost, spawnUnit.typeId)) {
                                                spawnUnit.posX = target.x;
                                                spawnUnit.posY = target.y;
                                                if (spawnUnit.kind == 1) {
                                                    spawnUnit.params[6] = target.fCost;
                                                } else {
                                                    spawnUnit.params[10] = target.fCost;
                                                }

                                                spawnUnit.updateTimers();
                                                cooldown2 = 64;
                                            }
                                        } else {
                                            spawnUnit.posX = target.x;
                                            spawnUnit.posY = target.y;
                                            // Terrain code 12 gives the same flag 512 and
                                            // cooldown3 of 70 that trySpawnRandomItem gives
                                            // minions of a flagged source.
                                            if (spawnUnit.updateCenterTerrain() == 12) {
                                                spawnUnit.addFlags(512);
                                                spawnUnit.cooldown3 = 70;
                                            }

                                            spawnUnit.updateTimers();
                                            cooldown2 = 64;
                                        }

                                        // A unit that became active is given the typeId of the
                                        // actor Game.findOwner returns. When Game.isFull, it
                                        // instead counts toward Game.pendingCount, gets -1, and
                                        // the frame ends.
                                        if (spawnUnit.canAct()) {
                                            Actor phase2Owner = Game.findOwner(spawnUnit);
                                            if (phase2Owner != null) {
                                                if (Game.isFull()) {
                                                    ++Game.pendingCount;
                                                    setAttributeFor(spawnUnit, -1);
                                                    return;
                                                }

                                                setAttributeFor(spawnUnit, phase2Owner.typeId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    return;
                }
            // Hands off to params[8] when it is not negative, then clears master so removeSpawn
            // stops touching the roster, and falls into the empty default.
            case 3:
                if (this.params[8] >= 0) {
                    this.transferTo(this.params[8], false);
                }

                master = null;
                this.destroy();
            default:
        }
    }

    /**
     * Per-frame loop for an overlay. State 0 sets the start and end values, 1 moves in, 2 holds
     * while params[9] counts down, 3 moves back out, and 4 destroys the actor and clears
     * Game.focusActor. params[0] selects the mode: 0 and 1 slide along X from opposite sides, and
     * 2 only raises params[7] from 0 to 40.
     */
    private void updateMovement3() {
        switch (this.state) {
            case 0:
                // Mode 2 keeps the alt sprite's first-frame box width and height in bounds[0] and
                // bounds[1].
                if (this.params[0] == 2) {
                    this.params[PARAM_ANIM_X] = 0;
                    this.params[PARAM_ANIM_Y] = 0;
                    this.bounds = Game.allocRect(this.bounds);
                    TileMapRenderer spr = this.altSprite.getSprite();
                    int frame = spr.cellIndexOf(this.altSprite.getSequence(), 0);
                    this.bounds[0] = spr.boxWidth(frame);
                    this.bounds[1] = spr.boxHeight(frame);
                } else {
                    int localBounds[] = new int[4];
                    TileMapRenderer spr = this.sprite.getSprite();
                    int cell = 0;
                    // Value 2 of cell 0's rect sets the slide: mode 0 starts at minus that value
                    // and ends at 0, and mode 1 starts at 400 and ends at 400 minus it. For
                    // example, 120 gives -120 to 0, or 400 to 280.
                    spr.readCellBounds(this.sprite.getSequence(), 0, cell, localBounds, 0);
                    if (this.params[0] == 0) {
                        this.params[2] = -localBounds[2];
                        this.params[PARAM_TARGET_IDX] = 0;
                    } else if (this.params[0] == 1) {
                        this.params[2] = 400;
                        this.params[PARAM_TARGET_IDX] = 400 - localBounds[2];
                    }

                    this.params[PARAM_ANIM_X] = this.params[2];
                    this.params[PARAM_ANIM_Y] = 240;
                    this.bounds = Game.allocRect(this.bounds);
                    // Cells 1 and 2 give two anchor rects. Each rect's first two values are
                    // shifted by half its third and fourth, so (10, 20, 40, 60) becomes (30, 50,
                    // 40, 60).
                    this.sprite.getSprite().readCellBounds(this.sprite.getSequence(), 0, 1, this.bounds, 0);
                    this.bounds[0] += this.bounds[2] >> 1;
                    this.bounds[1] += this.bounds[3] >> 1;
                    this.altBounds = Game.allocRect(this.altBounds);
                    this.sprite.getSprite().readCellBounds(this.sprite.getSequence(), 0, 2, this.altBounds, 0);
                    this.altBounds[0] += this.altBounds[2] >> 1;
                    this.altBounds[1] += this.altBounds[3] >> 1;
                }

                this.setStateOnly(1);
                return;
            case 1:
                if (this.params[0] == 2) {
                    // Adds 3 per frame, so from 0 it takes 14 frames to pass 40 (reaching 42),
                    // then ends with no hold.
                    this.params[PARAM_ANIM_Y] += 3;
                    if (this.params[PARAM_ANIM_Y] >= 40) {
                        this.setStateOnly(4);
                    }
                } else {
                    // params[1] is a signed step, and passing the target snaps to it, so the step
                    // need not divide the distance. Mode 0 tests for passing above the target and
                    // mode 1 below, so mode 1 reaches its target only with a negative step.
                    this.params[PARAM_ANIM_X] += this.params[1];
                    if (this.params[PARAM_ANIM_X] > this.params[PARAM_TARGET_IDX] && this.params[0] == 0
                            || this.params[PARAM_ANIM_X] < this.params[PARAM_TARGET_IDX] && this.params[0] == 1) {
                        this.params[PARAM_ANIM_X] = this.params[PARAM_TARGET_IDX];
                        this.setStateOnly(2);
                    }
                }

                return;
            case 2:
                // The hold is counted down by GLLib.frameDelta, not by frames.
                this.params[9] -= GLLib.frameDelta;
                if (this.params[9] <= 0) {
                    this.setStateOnly(3);
                }
                return;
            case 3:
                // Subtracting the same step moves the overlay back toward its start params[2],
                // snapping there.
                this.params[PARAM_ANIM_X] -= this.params[1];
                if (this.params[PARAM_ANIM_X] <= this.params[2] && this.params[0] == 0
                        || this.params[PARAM_ANIM_X] >= this.params[2] && this.params[0] == 1) {
                    this.params[PARAM_ANIM_X] = this.params[2];
                    this.setStateOnly(4);
                }

                return;
            case 4:
                this.destroy();
                Game.focusActor = null;
            default:
        }
    }

    /**
     * Drops the oldest record (indices 0 to 3) by moving the four later records one slot toward
     * the front, then writes the current position and cell into 16 to 19.
     */
    private void shiftHistory() {
        for (int i = 0; i < 4; ++i) {
            positionHistory[i << 2] = positionHistory[(i + 1) * 4];
            positionHistory[(i << 2) + 1] = positionHistory[(i + 1) * 4 + 1];
            positionHistory[(i << 2) + 2] = positionHistory[(i + 1) * 4 + 2];
            positionHistory[(i << 2) + 3] = positionHistory[(i + 1) * 4 + 3];
        }

        positionHistory[16] = this.posX;
        positionHistory[17] = this.posY;
        positionHistory[18] = this.getCellX();
        positionHistory[19] = this.getCellY();
    }

    /**
     * Seeds all five records with the current position, so later shiftHistory calls hold no
     * records left from another actor in this shared buffer.
     */
    private void fillHistory() {
        for (int i = 0; i < 5; ++i) {
            positionHistory[i << 2] = this.posX;
            positionHistory[(i << 2) + 1] = this.posY;
            positionHistory[(i << 2) + 2] = this.getCellX();
            positionHistory[(i << 2) + 3] = this.getCellY();
        }

    }

    private boolean isReady2() {
        // Ready once the params[12] countdown is zero or below.
        boolean ready = this.params[PARAM_COOLDOWN_TPL] <= 0;
        return ready;
    }

    /**
     * Stores the hold time for the current state in params[9] and returns it; states without an
     * entry get 0. updateMovement3 counts the same slot down in its state 2.
     */
    private int setTimerForState() {
        switch (this.state) {
            case 2:
                this.params[9] = 1536;
                break;
            case 5:
                this.params[9] = 4352;
                break;
            case 11:
                this.params[9] = 4864;
                break;
            case 21:
                this.params[9] = 1536;
                break;
            default:
                this.params[9] = 0;
                break;
        }

        return this.params[9];
    }

    private int computeDamage() {
        // Passes params[3] to lookupCost with 1 as the last argument, where startSpawning passes
        // 0.
        return lookupCost(this, this.params[3], 1);
    }

    /**
     * Both checks test for screen state 5; canShowPanel also needs Game.isBusy to be false.
     */
    private static boolean canShowPanel() {
        return Game.screenState(Game.currentScreen) == 5 && !Game.isBusy();
    }

    private static boolean isPanelOpen() {
        return Game.screenState(Game.currentScreen) == 5;
    }

    /**
     * Replaces the first "%s" with value, so "Hit %s!" with "5" gives "Hit 5!", and later
     * placeholders stay. Text without '%' is returned unchanged. A '%' followed by another
     * character yields "", and a trailing '%' makes charAt throw StringIndexOutOfBoundsException.
     */
    static String formatPlaceholder(String str, String value) {
        String result = "";
        int pos = str.indexOf('%');
        if (pos < 0) {
            result = str;
        } else {
            // Searching from pos finds that same '%', so end equals pos.
            int end = str.indexOf('%', pos);
            if (str.charAt(end + 1) == 's') {
                result = "" + result + str.substring(0, end) + value;
                result = result + str.substring(end + 2, str.length());
            }
        }

        return result;
    }

    /**
     * Clears the shared roster, per-type counts and waves, then makes owner the master; a null
     * owner only clears. Otherwise it spends one of owner.params[2] and splits the budget
     * owner.params[0] across the types allowed by mask owner.params[7]. It then creates the units
     * at the owner's position, shuffles them, and in wave mode groups them.
     */
    public static void startSpawning(Actor owner) {
        unitCount = 0;
        int idx;
        for (idx = 0; idx < units.length; ++idx) {
            units[idx] = null;
        }

        for (idx = 0; idx < perTypeCounts.length; ++idx) {
            perTypeCounts[idx] = 0;
        }

        // Rows are nulled before the array is dropped, so old waves keep no references from here.
        if (sGridActors != null) {
            for (idx = 0; idx < sGridActors.length; ++idx) {
                for (int j = 0; j < sGridActors[idx].length; ++j) {
                    sGridActors[idx][j] = null;
                }

                sGridActors[idx] = null;
            }

            sGridActors = null;
        }

        master = owner;
        if (owner != null) {
            master.params[2]--;
            messageTimer = pendingValue;

            if (messageValue > 0) {
                Game.clearMessage();
            }

            if (Game.screenState(Game.currentScreen) != 14 && Game.hasOverlay()) {
                Game.openPanel(53);
            }

            ++messageValue;
            Actor amount = owner;
            int gainedAmount = -1;

            // The lowest allowed type starts with owner.params[3] units, and gainedAmount keeps
            // that type index.
            for (idx = 0; idx < perTypeCounts.length; ++idx) {
                if (hasBits(amount.params[7], 1 << idx)) {
                    perTypeCounts[idx] = amount.params[PARAM_DAMAGE];
                    gainedAmount = idx;
                    break;
                }
            }

            if (gainedAmount != -1) {
                // Below budget, units are moved one at a time from the first type to each later
                // allowed type. A move that exceeds the budget is undone and lowers limit to that
                // type, so later passes stop before it. Passes repeat until the total matches the
                // budget, no allowed type remains between the first and limit, or limit sits just
                // past the first type.
                if (computeWeight() < amount.params[0]) {
                    // move units from the first allowed type to later ones until the total weight fits
                    int limit = perTypeCounts.length;
                    while (true) {
                        int skipped = 0;
                        for (idx = gainedAmount + 1; idx < limit; ++idx) {
                            if (!hasBits(amount.params[7], 1 << idx)) {
                                ++skipped;
                                continue;
                            }

                            --perTypeCounts[gainedAmount];
                            ++perTypeCounts[idx];
                            if (computeWeight() > amount.params[0]) {
                                ++perTypeCounts[gainedAmount];
                                --perTypeCounts[idx];
                                limit = idx;
                                break;
                            }

                            if (computeWeight() == amount.params[0]) {
                                break;
                            }
                        }

                        if (skipped == limit - (gainedAmount + 1)
                                || gainedAmount + 1 == limit
                                || computeWeight() == amount.params[0]) {
                            break;
                        }
                    }
                } else {
                    // At or above budget, the first type alone gets as many units as fit; for
                    // example, a budget of 30 with unit weight 10 gives 3.
                    perTypeCounts[gainedAmount] = amount.params[0] / GameIds.unitWeights[gainedAmount];
                }

                for (idx = 0; idx < perTypeCounts.length; ++idx) {
                    for (int i = 0; i < perTypeCounts[idx]; ++i) {
                        // gainedAmount now holds owner.params[12], which is passed to
                        // setAttributeFor for every spawned unit.
                        gainedAmount = amount.params[PARAM_COOLDOWN_TPL];
                        Actor spawned;
                        int value;
                        // The type index picks the constructor: 0 is a pickup with random variant
                        // 0 or 1, 1 to 3 are pickups with fixed variants, 4 is a trap, and 5 and 6
                        // come from createUnit.
                        switch (idx) {
                            case 0:
                                value = Game.randomRange(0, 1);
                                spawned = spawnPickup(amount.posX, amount.posY, value);
                                break;
                            case 1:
                                spawned = spawnPickup(amount.posX, amount.posY, 2);
                                break;
                            case 2:
                                spawned = spawnPickup(amount.posX, amount.posY, 5);
                                break;
                            case 3:
                                spawned = spawnPickup(amount.posX, amount.posY, 1);
                                break;
                            case 4:
                                spawned = spawnTrap(amount.posX, amount.posY, 0);
                                break;
                            case 5:
                                spawned = createUnit(amount.posX, amount.posY);
                                break;
                            case 6:
                                spawned = createUnit(amount.posX, amount.posY);
                                break;
                            default:
                                spawned = null;
                                break;
                        }

                        setAttributeFor(spawned, gainedAmount);
                        spawned.typeId = nextId();
                        spawned.addFlags(52);
                        // Strength comes from owner.params[11] plus clockOffset, scaled with 9 and
                        // then looked up for this unit.
                        value = lookupCost(spawned, Game.scaleValue(amount.params[PARAM_LEVEL_MOD] + clockOffset, 9), 0);
                        if (spawned != null) {
                            // Kind 1 stores the value in params[2] and params[4], and kind 22 in
                            // params[1] and params[2]. Kind 41 takes it through setDistance, then
                            // copies params[1] into params[2]. Other kinds ignore it.
                            switch (spawned.kind) {
                                case 1:
                                    spawned.params[2] = value;
                                    spawned.params[4] = spawned.params[2];
                                    break;
                                case 22:
                                    spawned.params[1] = value;
                                    spawned.params[2] = spawned.params[1];
                                    break;
                                case 41:
                                    spawned.setDistance(value);
                                    spawned.params[2] = spawned.params[1];
                            }
                        }

                        // Units past the array length are created but not listed.
                        if (spawned != null && unitCount < units.length) {
                            units[unitCount] = spawned;
                            ++unitCount;
                        }
                    }
                }

                // Each slot is swapped with a random slot, so release order does not follow type
                // order.
                for (idx = 0; idx < unitCount; ++idx) {
                    gainedAmount = Game.randomRange(0, unitCount - 1);
                    Actor swapped = units[idx];
                    units[idx] = units[gainedAmount];
                    units[gainedAmount] = swapped;
                }

                // Builds params[15] groups of countActive()/params[15] units each (at least 1),
                // with the last group taking the remainder. params[15] must be at least 1, or the
                // division throws ArithmeticException. For example, 10 units in 3 groups start at
                // 0, 3 and 6 with sizes 3, 3 and 4.
                if (amount.isDoubleShot()) {
                    amount.params[PARAM_WAVE_IDX] = 0;
                    int[] dimensions = new int[2];
                    int spawnScorching = amount.params[PARAM_FORMATION];
                    int groupSize = Math.max(1, countActive() / spawnScorching);
                    dimensions[0] = spawnScorching;
                    dimensions[1] = 3;

                    // per group: first unit index, unit count, total strength
                    int[][] groups = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
                    int inGroup = 0;
                    int gainedCount = 0;

                    for (gainedAmount = 0; gainedAmount < unitCount; ++gainedAmount) {
                        Actor unit = units[gainedAmount];
                        ++inGroup;
                        // A new group starts at each multiple of the group size while fewer than
                        // params[15] groups exist. Units after the last start all add to the last
                        // group's strength.
                        if (gainedAmount % groupSize == 0 && gainedAmount / groupSize < spawnScorching) {
                            if (gainedCount < spawnScorching - 1 && gainedAmount > 0) {
                                ++gainedCount;
                                inGroup = 0;
                            }

                            groups[gainedCount][0] = gainedAmount;
                            if (gainedCount < spawnScorching - 1) {
                                groups[gainedCount][1] = groupSize;
                            } else {
                                groups[gainedCount][1] = countActive() % spawnScorching + groupSize;
                            }
                        }

                        // Strength per unit: kind 1 scores 1, 3, 4 or 5 by category and mount
                        // checks, kind 22 scores 6, kind 41 scores 15, and other kinds 0.
                        switch (unit.kind) {
                            case 1:
                                int strength;
                                if (unit.isCategoryZeroActive() || unit.isCategoryOneActive()) {
                                    strength = 1;
                                } else {
                                    if (unit.isMounted()) {
                                        strength = 3;
                                    } else {
                                        if (unit.isCategoryFiveActive()) {
                                            strength = 4;
                                        } else {
                                            strength = 5;
                                        }
                                    }
                                }
                                groups[gainedCount][2] += strength;
                                break;
                            case 22:
                                groups[gainedCount][2] += 6;
                                break;
                            case 41:
                                groups[gainedCount][2] += 15;
                        }
                    }

                    // Exchange sort by total strength, weakest first, so wave 0 is the weakest
                    // group and waves grow stronger as PARAM_WAVE_IDX advances.
                    for (gainedAmount = 0; gainedAmount < groups.length - 1; ++gainedAmount) {
                        for (int i = gainedAmount + 1; i < groups.length; ++i) {
                            if (groups[gainedAmount][2] > groups[i][2]) {
                                int gain = groups[gainedAmount][0];
                                int damage = groups[gainedAmount][1];
                                int heal = groups[gainedAmount][2];
                                groups[gainedAmount][0] = groups[i][0];
                                groups[gainedAmount][1] = groups[i][1];
                                groups[gainedAmount][2] = groups[i][2];
                                groups[i][0] = gain;
                                groups[i][1] = damage;
                                groups[i][2] = heal;
                            }
                        }
                    }

                    // Each row copies its group's contiguous slice of units from the recorded
                    // start index.
                    sGridActors = new Actor[spawnScorching][];

                    for (gainedAmount = 0; gainedAmount < groups.length; ++gainedAmount) {
                        int slot = groups[gainedAmount][0];
                        sGridActors[gainedAmount] = new Actor[groups[gainedAmount][1]];

                        for (int i = 0; i < groups[gainedAmount][1]; ++i) {
                            sGridActors[gainedAmount][i] = units[slot];
                            ++slot;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes a unit from the roster and, in wave mode, from the current wave row only. Slots
     * become null and unitCount is unchanged. Does nothing while master is null.
     */
    private static void removeSpawn(Actor actor) {
        if (actor != null && master != null) {
            int idx;
            for (idx = 0; idx < unitCount; ++idx) {
                if (units[idx] == actor) {
                    units[idx] = null;
                    break;
                }
            }

            if (master.isDoubleShot()) {
                idx = master.params[14];

                for (int j = 0; j < sGridActors[idx].length; ++j) {
                    if (sGridActors[idx][j] == actor) {
                        sGridActors[idx][j] = null;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Proceeds only when the Game.randomRange(0, 100) roll is below params[10], then picks a
     * minion type and spawns it at source.
     */
    private void trySpawnRandomItem(Actor source) {
        if (Game.randomRange(0, 100) < this.params[10]) {
            Game.prepareCandidates(this.computeCdTotal());

            for (int type = 0; type < 10; ++type) {
                // params[9] is a bit mask of allowed types. Each allowed type that passes
                // checkCondition is entered lookupHeight(type) times, so a larger count fills more
                // of the list takeEntry draws from.
                if (hasBits(this.params[9], 1 << type) && checkCondition(type)) {
                    int n = lookupHeight(type);

                    for (int i = 0; i < n; ++i) {
                        Game.addEntry(new Integer(type));
                    }
                }
            }

            if (Game.entryCount() > 0) {
                // The drawn type index maps through lookupWidth to the minion type passed to
                // spawnMinion.
                int minionType = lookupWidth((Integer) Game.takeEntry());
                Actor mo = spawnMinion(source.posX, source.posY, minionType);
                // A minion of a source with flag 512 gets the flag and a cooldown3 of 70, as units
                // on terrain 12 do in updateState3.
                if (mo != null && source.hasFlag(512)) {
                    mo.addFlags(512);
                    mo.cooldown3 = 70;
                }
            }
        }
    }
}
