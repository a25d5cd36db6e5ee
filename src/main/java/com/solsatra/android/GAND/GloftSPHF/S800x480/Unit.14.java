/*
 * Keeps each game object's position, velocity and per-type params slots, plus shared static state
 * for spawn waves, path nodes and zone tracking. For a spawner (type 20), startWave fills the
 * counts per kind from its budget and allowed-kind mask, creates and shuffles the units into
 * spawnQueue, and can split that queue into groups ordered by total weight in spawnGroups.
 * removeFromQueue later clears entries from both. stepToward moves a unit toward a point and keeps
 * a pathHint while it detours around blocked tiles. The zone methods set zoneOwner on units and
 * the player standing inside a zone's rectangle, and updateSlideIn runs a timed slide-in and
 * slide-out.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit
{
    /**
     * Added to the spawner's params[11] in startWave, and the sum is clamped to 0..9 before it
     * picks a spawned unit's cover value.
     */
    static int levelBonus;
    /**
     * Reset to waveDelay each time startWave receives a non-null spawner.
     */
    private static int waveCountdown;
    /**
     * Rows are slices of the shuffled spawnQueue, built only when the active spawner
     * spawnsInGroups and null otherwise. removeFromQueue selects the row by
     * activeSpawner.params[14].
     */
    private static Unit[][] spawnGroups;
    /**
     * Spawner whose wave is running, set by startWave; when it is null, removeFromQueue does
     * nothing.
     */
    static Unit activeSpawner;
    /**
     * Fixed capacity of 1000; getPathNode searches only the first pathNodeCount slots and skips
     * null ones.
     */
    public static PathNode[] pathNodes = new PathNode[1000];
    public static int pathNodeCount = 0;
    /**
     * params[3] of the last zone the ally was inside, written by checkZoneEntry and never cleared
     * there; playerZone works the same way for the player.
     */
    static int allyZone;
    static int playerZone;
    private static int waveDelay;
    /**
     * Holds spawnQueueSize live entries. Removals leave null holes and do not lower the size.
     */
    private static Unit[] spawnQueue;
    private static int spawnQueueSize;
    /**
     * Number of units per kind for the current wave, zeroed at each startWave. An index here lines
     * up with SpawnCosts.costs and with the bits of the spawner's params[7].
     */
    private static int[] spawnCounts;
    /**
     * Number of waves started so far. startWave skips GameWorld.onWaveStart while this is still 0.
     */
    private static int waveCount;
    // Five entries of {x, y, column, row}, oldest first.
    private static int[] trail;
    int state;
    int type;
    int x;
    int y;
    int dx;
    int dy;
    /**
     * What each slot means depends on the type and the method reading it. For example, params[0]
     * is the budget for a spawner but the slide mode in updateSlideIn.
     */
    int[] params;
    int[] altZone;
    int flagTimer;
    int uid;
    /**
     * Only its direction is used here. stepToward sets it when it starts sliding around a blocked
     * tile and clears it once a direct or single-axis step succeeds.
     */
    public PathNode pathHint;
    AnimPlayer anim;
    AnimPlayer anim2;
    /**
     * Zone currently holding this unit, set and released by updateZoneMembers and
     * updatePlayerCapture.
     */
    Unit zoneOwner;
    /**
     * Rectangle passed to GameWorld.inRect. updateSlideIn replaces it with the result of
     * GameWorld.copyArray before writing into it.
     */
    int[] zone = new int[4];

    // Slides the image in from a screen edge (or raises it in mode 2), holds it, then slides it back out.
    private void updateSlideIn()
    {
        // Slots used: params[0] mode, params[1] step per update, params[2] off-screen start x,
        // params[4] resting x, params[6] and params[7] current x and y, params[9] hold time.
        switch (state)
        {
            case 0:
                // Mode 2 uses no screen edges: it starts at 0,0 and stores the X and Y of anim2's
                // first frame in zone[0] and zone[1].
                if (params[0] == 2)
                {
                    params[6] = 0;
                    params[7] = 0;
                    zone = GameWorld.copyArray(zone);
                    Sprite sprite = anim2.getSprite();
                    int frame = sprite.getAnimFrame(anim2.getAnim(), 0);
                    zone[0] = sprite.getFrameX(frame);
                    zone[1] = sprite.getFrameY(frame);
                }
                else
                {
                    int[] rect = new int[4];
                    anim.getSprite().getFrameRect(anim.getAnim(), 0, 0, rect, 0);
                    // Mode 0 starts one frame width left of the screen and rests at 0. Mode 1
                    // starts at 800 and rests flush with the right edge, so a 300-wide frame rests
                    // at 500.
                    if (params[0] == 0)
                    {
                        params[2] = -rect[2];
                        params[4] = 0;
                    }
                    else if (params[0] == 1)
                    {
                        params[2] = 800;
                        params[4] = 800 - rect[2];
                    }
                    params[6] = params[2];
                    params[7] = 240;
                    zone = GameWorld.copyArray(zone);
                    anim.getSprite().getFrameRect(anim.getAnim(), 0, 1, zone, 0);
                    // Moves the stored corner to the centre of the rect. A rect at 100,50 sized
                    // 40x20 becomes 120,60; altZone gets the same treatment with frame rect index
                    // 2.
                    zone[0] += zone[2] >> 1;
                    zone[1] += zone[3] >> 1;
                    altZone = GameWorld.copyArray(altZone);
                    anim.getSprite().getFrameRect(anim.getAnim(), 0, 2, altZone, 0);
                    altZone[0] += altZone[2] >> 1;
                    altZone[1] += altZone[3] >> 1;
                }
                gotoState(1);
                break;
            case 1:
                if (params[0] == 2)
                {
                    // Mode 2 only raises params[7] by 3 per update and jumps straight to state 4,
                    // with no hold and no slide-out. Starting from 0 it reaches 42 on the 14th
                    // update.
                    params[7] += 3;
                    if (params[7] >= 40)
                    {
                        gotoState(4);
                    }
                    break;
                }
                // params[1] is added as it stands, so it must be positive for mode 0 and negative
                // for mode 1. The comparison is strict: from -300 with step 20, x lands exactly on
                // 0 after 15 updates, and the switch happens on the 16th, which overshoots and is
                // clamped.
                params[6] += params[1];
                if (params[6] > params[4] && params[0] == 0 || params[6] < params[4] && params[0] == 1)
                {
                    params[6] = params[4];
                    gotoState(2);
                }
                break;
            case 2:
                // params[9] is not set in this method and counts down by GLLib.wS on each update;
                // resetStateDelay gives it 1536 when state is 2.
                params[9] -= GLLib.wS;
                if (params[9] <= 0)
                {
                    gotoState(3);
                }
                break;
            case 3:
                // Reverses the entry move back to the off-screen start; unlike the entry check,
                // these comparisons include equality.
                params[6] -= params[1];
                if (params[6] <= params[2] && params[0] == 0 || params[6] >= params[2] && params[0] == 1)
                {
                    params[6] = params[2];
                    gotoState(4);
                }
                break;
            case 4:
                // Besides destroying the unit, also clears GameWorld.banner.
                destroy();
                GameWorld.banner = null;
                break;
            default:
                break;
        }
    }

    // Drops the oldest trail entry and appends the current position.
    private void pushTrail()
    {
        // Copies in ascending order so each entry is read before its slot is overwritten. Running
        // in reverse would spread one entry across every slot.
        for (int i = 0; i < 4; i++)
        {
            trail[i * 4] = trail[(i + 1) * 4];
            trail[i * 4 + 1] = trail[(i + 1) * 4 + 1];
            trail[i * 4 + 2] = trail[(i + 1) * 4 + 2];
            trail[i * 4 + 3] = trail[(i + 1) * 4 + 3];
        }
        trail[16] = x;
        trail[17] = y;
        trail[18] = getColumn();
        trail[19] = getRow();
    }

    private void resetTrail()
    {
        // Filling all five entries with the current position means the next pushTrail calls shift
        // real positions rather than stale ones.
        for (int i = 0; i < 5; i++)
        {
            trail[i * 4] = x;
            trail[i * 4 + 1] = y;
            trail[i * 4 + 2] = getColumn();
            trail[i * 4 + 3] = getRow();
        }
    }

    private boolean isExhausted()
    {
        return params[12] <= 0;
    }

    private int resetStateDelay()
    {
        // Reads the current state, so it must be called after the state has changed. States
        // without a case get 0.
        switch (state)
        {
            case 2:
                params[9] = 1536;
                break;
            case 5:
                params[9] = 4352;
                break;
            case 11:
                params[9] = 4864;
                break;
            case 21:
                params[9] = 1536;
                break;
            default:
                params[9] = 0;
                break;
        }
        return params[9];
    }

    private int levelCover()
    {
        // Cover value at level params[3] with a final argument of 1; startWave passes 0 for the
        // units it spawns.
        return getCoverValue(this, params[3], 1);
    }

    private static boolean isInStateFiveUnlocked()
    {
        return GameWorld.getStateType(GameWorld.currentState) == 5 && !GameWorld.isLocked();
    }

    private static boolean isInStateFive()
    {
        return GameWorld.getStateType(GameWorld.currentState) == 5;
    }

    // Replaces the first "%s" in the format with the argument.
    static String formatString(String format, String arg)
    {
        String result = "";
        int first = format.indexOf(37);
        if (first < 0)
        {
            result = format;
        }
        else
        {
            int pos = format.indexOf(37, first);
            if (format.charAt(pos + 1) == 's')
            {
                String head = "" + format.substring(0, pos);
                String withArg = head + arg;
                pos += 2;
                result = withArg + format.substring(pos, format.length());
            }
        }
        return result;
    }

    public static PathNode getPathNode(int id)
    {
        // Negative ids return null without searching; otherwise the first match among the first
        // pathNodeCount slots is returned.
        if (id >= 0)
        {
            for (int n = 0; n < pathNodeCount; n++)
            {
                if (pathNodes[n] != null && pathNodes[n].id == id)
                {
                    return pathNodes[n];
                }
            }
            return null;
        }
        return null;
    }

    private static Unit findSpawnerByUid(int uid)
    {
        // Returns the first type-20 unit with that uid, or null.
        for (int n = 0; n < GameWorld.unitCount; n++)
        {
            Unit unit = GameWorld.units[n];
            if (unit != null && unit.type == 20 && unit.uid == uid)
            {
                return unit;
            }
        }
        return null;
    }

    private static Unit findSpawnerByGroup(int group)
    {
        for (int n = 0; n < GameWorld.unitCount; n++)
        {
            Unit unit = GameWorld.units[n];
            // Matches on params[3], the same slot checkZoneEntry stores as the zone number.
            if (unit != null && unit.type == 20 && unit.params[3] == group)
            {
                return unit;
            }
        }
        return null;
    }

    public static Unit findQueuedByUid(int uid)
    {
        Unit found = null;
        // There is no break, so when several queued units share a uid, the last one wins. Null
        // holes left by removeFromQueue are skipped.
        for (int n = 0; n < spawnQueueSize; n++)
        {
            Unit unit = spawnQueue[n];
            if (unit != null && unit.uid == uid)
            {
                found = unit;
            }
        }
        return found;
    }

    // Clears the previous wave and, for a spawner, builds the spawn queue and its groups.
    public static void startWave(Unit spawner)
    {
        // Clearing happens before the null check, so passing null ends the wave with an empty
        // queue, zero counts and no groups.
        spawnQueueSize = 0;
        for (int i = 0; i < spawnQueue.length; i++)
        {
            spawnQueue[i] = null;
        }
        for (int i = 0; i < spawnCounts.length; i++)
        {
            spawnCounts[i] = 0;
        }
        if (spawnGroups != null)
        {
            for (int i = 0; i < spawnGroups.length; i++)
            {
                for (int n = 0; n < spawnGroups[i].length; n++)
                {
                    spawnGroups[i][n] = null;
                }
                spawnGroups[i] = null;
            }
            spawnGroups = null;
        }
        activeSpawner = spawner;
        if (spawner != null)
        {
            // Decrements the spawner's params[2] once for each wave started.
            activeSpawner.params[2]--;
            waveCountdown = waveDelay;
            // waveCount is tested before its increment, so onWaveStart runs only from the second
            // started wave onward.
            if (waveCount > 0)
            {
                GameWorld.onWaveStart();
            }
            // Plays sound 53 unless the state type is 14 or sound is disabled.
            if (GameWorld.getStateType(GameWorld.currentState) != 14 && GameWorld.isSoundEnabled())
            {
                GameWorld.playSound(53);
            }
            waveCount++;
            Unit source = activeSpawner;
            int firstKind = -1;
            // params[7] is a mask of allowed kinds. The lowest set bit gets all params[3] units;
            // if no bit is set, firstKind stays -1 and nothing is spawned.
            for (int kind = 0; kind < spawnCounts.length; kind++)
            {
                if (hasBit(source.params[7], 1 << kind))
                {
                    spawnCounts[kind] = source.params[3];
                    firstKind = kind;
                    break;
                }
            }
            if (firstKind != -1)
            {
                // params[0] is the budget compared against weightedTotal. A total already at or
                // above it takes the else branch.
                if (weightedTotal() < source.params[0])
                {
                    // Moves units from the first allowed kind to later kinds until the budget is met.
                    int length = spawnCounts.length;
                    search:
                    while (true)
                    {
                        int next = firstKind + 1;
                        int skipped = 0;
                        while (true)
                        {
                            if (next < length)
                            {
                                if (!hasBit(source.params[7], 1 << next))
                                {
                                    skipped++;
                                    next++;
                                    continue;
                                }
                                // Each pass walks the allowed kinds after firstKind and moves one
                                // unit into each, keeping a move while the total stays under
                                // budget. A move that overshoots is undone, and length shrinks to
                                // that kind so later passes stop before it.
                                spawnCounts[firstKind]--;
                                spawnCounts[next]++;
                                if (weightedTotal() > source.params[0])
                                {
                                    spawnCounts[firstKind]++;
                                    spawnCounts[next]--;
                                    length = next;
                                }
                                else if (weightedTotal() != source.params[0])
                                {
                                    next++;
                                    continue;
                                }
                            }
                            // Stops on an exact budget match, when every kind in range was
                            // skipped, or when length has shrunk to firstKind + 1; otherwise a new
                            // pass starts. Example: budget 8, total 4, rising 2 per move: the
                            // first pass reaches 6, the second reaches 8 and stops.
                            if (skipped != length - (firstKind + 1) && firstKind + 1 != length && weightedTotal() != source.params[0])
                            {
                                break;
                            }
                            break search;
                        }
                    }
                }
                else
                {
                    // Integer division drops any remainder, so a budget of 10 at cost 3 gives 3
                    // units.
                    spawnCounts[firstKind] = source.params[0] / SpawnCosts.costs[firstKind];
                }
                for (int kind = 0; kind < spawnCounts.length; kind++)
                {
                    for (int n = 0; n < spawnCounts[kind]; n++)
                    {
                        // Spawned units take the owner stored in the spawner's params[12].
                        int owner = source.params[12];
                        Unit spawned;
                        switch (kind)
                        {
                            case 0:
                            {
                                // Only kind 0 picks its variant at random; the other kinds use a
                                // fixed variant, and kinds 5 and 6 both create mines.
                                int variant = GameWorld.random(0, 1);
                                spawned = createUnitAt(source.x, source.y, variant);
                                break;
                            }
                            case 1:
                                spawned = createUnitAt(source.x, source.y, 2);
                                break;
                            case 2:
                                spawned = createUnitAt(source.x, source.y, 5);
                                break;
                            case 3:
                                spawned = createUnitAt(source.x, source.y, 1);
                                break;
                            case 4:
                                spawned = createTower(source.x, source.y, 0);
                                break;
                            case 5:
                                spawned = createMine(source.x, source.y);
                                break;
                            case 6:
                                spawned = createMine(source.x, source.y);
                                break;
                            default:
                                spawned = null;
                                break;
                        }
                        setOwner(spawned, owner);
                        spawned.uid = allocateId();
                        spawned.addFlags(52);
                        // The level is params[11] + levelBonus clamped to 0..9, so 7 + 4 gives 9.
                        int value = getCoverValue(spawned, GameWorld.clamp(source.params[11] + levelBonus, 0, 9), 0);
                        if (spawned != null)
                        {
                            // The type decides which slots receive the value: type 1 gets
                            // params[2] and params[4], type 22 gets params[1] and params[2], and
                            // type 41 goes through setHealth and then copies params[1] into
                            // params[2].
                            switch (spawned.type)
                            {
                                case 1:
                                    spawned.params[2] = value;
                                    spawned.params[4] = spawned.params[2];
                                    break;
                                case 22:
                                    spawned.params[1] = value;
                                    spawned.params[2] = spawned.params[1];
                                    break;
                                case 41:
                                    spawned.setHealth(value);
                                    spawned.params[2] = spawned.params[1];
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Once the queue is full, later units are still created and given a uid
                        // but are not queued.
                        if (spawned != null && spawnQueueSize < spawnQueue.length)
                        {
                            spawnQueue[spawnQueueSize] = spawned;
                            spawnQueueSize++;
                        }
                    }
                }
                // Shuffle the queue.
                for (int n = 0; n < spawnQueueSize; n++)
                {
                    // Each slot swaps with a random index over the whole queue, possibly its own.
                    int swapWith = GameWorld.random(0, spawnQueueSize - 1);
                    Unit unit = spawnQueue[n];
                    spawnQueue[n] = spawnQueue[swapWith];
                    spawnQueue[swapWith] = unit;
                }
                if (source.spawnsInGroups())
                {
                    // params[14] is the current group index; it starts at 0 here and
                    // removeFromQueue reads it.
                    source.params[14] = 0;
                    int groupCount = source.params[15];
                    // groupSize is rounded down and the last group takes the remainder. With 10
                    // units in 3 groups, the sizes are 3, 3 and 4. params[15] must be at least 1;
                    // groupSize is at least 1, so fewer units than groups leave the later groups
                    // empty.
                    int groupSize = Math.max(1, totalSpawnCount() / groupCount);
                    // Per group: {first queue index, size, total weight}.
                    int[][] groups = new int[groupCount][3];
                    int filled = 0;
                    int group = 0;
                    for (int n = 0; n < spawnQueueSize; n++)
                    {
                        Unit member = spawnQueue[n];
                        filled++;
                        // A new group starts every groupSize indices while n / groupSize <
                        // groupCount. The index never advances past the last group, so the last
                        // group takes every remaining unit and its recorded size adds the
                        // remainder.
                        if (n % groupSize == 0 && n / groupSize < groupCount)
                        {
                            if (group < groupCount - 1 && n > 0)
                            {
                                group++;
                                filled = 0;
                            }
                            groups[group][0] = n;
                            if (group < groupCount - 1)
                            {
                                groups[group][1] = groupSize;
                            }
                            else
                            {
                                groups[group][1] = totalSpawnCount() % groupCount + groupSize;
                            }
                        }
                        int[] entry = groups[group];
                        int weight;
                        switch (member.type)
                        {
                            case 1:
                                // Weights: type 1 scouts and grunts 1, flying 3, armored 4, other
                                // type 1 units 5; type 22 6; type 41 15; anything else 0. A scout,
                                // a flyer and a type 22 unit total 10.
                                weight = !member.isScout() && !member.isGrunt() ? member.isFlying() ? 3 : member.isArmored() ? 4 : 5 : 1;
                                break;
                            case 22:
                                weight = 6;
                                break;
                            case 41:
                                weight = 15;
                                break;
                            default:
                                weight = 0;
                                break;
                        }
                        entry[2] += weight;
                    }
                    // Order groups by ascending weight.
                    for (int a = 0; a < groups.length - 1; a++)
                    {
                        for (int b = a + 1; b < groups.length; b++)
                        {
                            if (groups[a][2] > groups[b][2])
                            {
                                int start = groups[a][0];
                                int size = groups[a][1];
                                int weight = groups[a][2];
                                groups[a][0] = groups[b][0];
                                groups[a][1] = groups[b][1];
                                groups[a][2] = groups[b][2];
                                groups[b][0] = start;
                                groups[b][1] = size;
                                groups[b][2] = weight;
                            }
                        }
                    }
                    spawnGroups = new Unit[groupCount][];
                    for (int g = 0; g < groups.length; g++)
                    {
                        // Each row copies its group's run of the shuffled queue from the recorded
                        // start index for the recorded size; rows and queue hold the same Unit
                        // objects.
                        int index = groups[g][0];
                        spawnGroups[g] = new Unit[groups[g][1]];
                        for (int n = 0; n < groups[g][1]; n++)
                        {
                            spawnGroups[g][n] = spawnQueue[index];
                            index++;
                        }
                    }
                }
            }
        }
    }

    private static void removeFromQueue(Unit unit)
    {
        if (unit != null && activeSpawner != null)
        {
            for (int i = 0; i < spawnQueueSize; i++)
            {
                // Leaves a null hole and keeps spawnQueueSize, so readers of the queue must skip
                // nulls.
                if (spawnQueue[i] == unit)
                {
                    spawnQueue[i] = null;
                    break;
                }
            }
            if (activeSpawner.spawnsInGroups())
            {
                // Only the current group's row, params[14], is searched; a unit in another row
                // stays there.
                int group = activeSpawner.params[14];
                for (int n = 0; n < spawnGroups[group].length; n++)
                {
                    if (spawnGroups[group][n] == unit)
                    {
                        spawnGroups[group][n] = null;
                        return;
                    }
                }
            }
        }
    }

    private void tryDropLoot(Unit target)
    {
        // params[10] is the chance threshold: with 25, the drop happens when random(0, 100)
        // returns less than 25.
        if (GameWorld.random(0, 100) < params[10])
        {
            GameWorld.resetPool(getDropPoolId());
            for (int i = 0; i < 10; i++)
            {
                // params[9] masks ten drop indices. Each index that is set and passes canDrop is
                // pushed dropWeight times, so weight 3 gives it three pool entries against one for
                // weight 1.
                if (hasBit(params[9], 1 << i) && canDrop(i))
                {
                    int weight = dropWeight(i);
                    for (int n = 0; n < weight; n++)
                    {
                        GameWorld.pushPool(new Integer(i));
                    }
                }
            }
            // An empty pool means nothing drops even though the chance roll passed.
            if (GameWorld.poolSize() > 0)
            {
                int kind = pickupKind((Integer) GameWorld.popPool());
                Unit pickup = createPickup(target.x, target.y, kind);
                // Flag 512 on the target carries over to the pickup together with a flagTimer of
                // 70.
                if (pickup != null && target.hasFlag(512))
                {
                    pickup.addFlags(512);
                    pickup.flagTimer = 70;
                }
            }
        }
    }

    private void aimAtUnit(Unit target)
    {
        if (target != null)
        {
            // A null target leaves the aim unchanged.
            aimAt(target.x, target.y);
        }
    }

    // Steps toward the point, sliding along or around blocked tiles; returns false when stuck.
    private boolean stepToward(int targetX, int targetY, int speed, int stopDistance)
    {
        // Returns true when already at the target, within stopDistance, or after any successful
        // step; false only when every attempted move is blocked.
        boolean moved;
        if (x == targetX && y == targetY)
        {
            moved = true;
        }
        else
        {
            int distX = targetX - x;
            int distY = targetY - y;
            // dx and dy come from the GLLib helpers applied to distX and distY, multiplied by
            // speed and shifted right by 8.
            int angle = GLLib.B(distX, distY);
            dx = GLLib.U(angle) * speed >> 8;
            dy = GLLib.T(angle) * speed >> 8;
            // A type-104 zone owner with params[2] == 11 adds a vertical term from its params[7].
            // Flying type-1 units whose own params[7] is 0, 1 or 7 have any positive dy zeroed.
            if (zoneOwner != null && zoneOwner.type == 104 && zoneOwner.params[2] == 11)
            {
                dy += GLLib.P(zoneOwner.params[7]);
                if (type == 1 && isFlying() && (params[7] == 0 || params[7] == 1 || params[7] == 7) && dy > 0)
                {
                    dy = 0;
                }
            }
            // Inside stopDistance the unit stops with zero velocity, and this counts as success.
            if (GameWorld.distance(distX, distY) <= stopDistance)
            {
                dx = 0;
                dy = 0;
                moved = true;
            }
            else
            {
                // The direct step is tried first; on success the detour hint is dropped.
                if (isWalkable(x + dx, y + dy))
                {
                    x += dx;
                    y += dy;
                    pathHint = null;
                    moved = true;
                }
                else if (dy != 0 && speed <= GLLib.W(y - targetY) && (pathHint == null || pathHint.direction != 0 && pathHint.direction != 1))
                {
                    // Reached when the direct step is blocked, the vertical gap is at least speed,
                    // and there is no vertical hint. If the horizontal gap also allows it and
                    // there is no horizontal hint, tries x-only, then y-only, then both mirrored
                    // diagonals; if all are blocked, returns false.
                    if (dx != 0 && speed <= GLLib.W(x - targetX) && (pathHint == null || pathHint.direction != 2 && pathHint.direction != 3))
                    {
                        if (isWalkable(x + dx * speed / GLLib.W(dx), y))
                        {
                            x += dx * speed / GLLib.W(dx);
                            moved = true;
                        }
                        else if (isWalkable(x, y + dy * speed / GLLib.W(dy)))
                        {
                            y += dy * speed / GLLib.W(dy);
                            moved = true;
                        }
                        else if (isWalkable(x + dx, y - dy))
                        {
                            x += dx;
                            y -= dy;
                            moved = true;
                        }
                        else if (isWalkable(x - dx, y + dy))
                        {
                            x -= dx;
                            y += dy;
                            moved = true;
                        }
                        else
                        {
                            moved = false;
                        }
                    }
                    else
                    {
                        // A successful y-only step drops the hint and returns early, leaving dx
                        // and dy set.
                        if (isWalkable(x, y + dy * speed / GLLib.W(dy)))
                        {
                            y += dy * speed / GLLib.W(dy);
                            pathHint = null;
                            return true;
                        }
                        if (pathHint == null)
                        {
                            // Probe sideways for a gap that lets the vertical move through.
                            int probe = x;
                            int steps = 0;
                            int side;
                            int foundBack;
                            int searchForward;
                            // Probes up to 20 speed-steps toward lower x for a cell whose vertical
                            // step is walkable. A blocked probe cell or the 20-step limit hands
                            // over to the higher-x search.
                            while (true)
                            {
                                steps++;
                                probe -= speed;
                                if (!isWalkable(probe, y))
                                {
                                    side = 1;
                                    searchForward = 1;
                                    foundBack = 0;
                                    break;
                                }
                                if (isWalkable(probe, y + dy * speed / GLLib.W(dy)))
                                {
                                    side = -1;
                                    searchForward = 0;
                                    foundBack = 1;
                                    break;
                                }
                                if (steps >= 20)
                                {
                                    side = 1;
                                    searchForward = 1;
                                    foundBack = 0;
                                    break;
                                }
                            }
                            probe = x;
                            int forwardSteps = 0;
                            // Runs only when the lower-x search found no gap; it stops at a
                            // blocked cell or after 20 steps.
                            while (searchForward != 0)
                            {
                                forwardSteps++;
                                probe += speed;
                                if (!isWalkable(probe, y))
                                {
                                    searchForward = 0;
                                    break;
                                }
                                if (isWalkable(probe, y + dy * speed / GLLib.W(dy)))
                                {
                                    side = 1;
                                    searchForward = 1;
                                    break;
                                }
                                if (forwardSteps >= 20)
                                {
                                    searchForward = 0;
                                    break;
                                }
                            }
                            // If neither side has a gap, the unit reports being stuck and no hint
                            // is set. Otherwise the hint records the side (2 for higher x, 3 for
                            // lower x) and the unit takes one speed step that way.
                            if (foundBack == 0 && searchForward == 0)
                            {
                                moved = false;
                            }
                            else
                            {
                                pathHint = new PathNode();
                                if (side == 1)
                                {
                                    pathHint.direction = 2;
                                }
                                else if (side == -1)
                                {
                                    pathHint.direction = 3;
                                }
                                x = side * speed + x;
                                moved = true;
                            }
                        }
                        else if (pathHint.direction == 2)
                        {
                            // A stored hint keeps the unit sliding the same way on each call until
                            // a direct or y-only step succeeds.
                            x += speed;
                            moved = true;
                        }
                        else
                        {
                            if (pathHint.direction != 3)
                            {
                                // Any other hint direction is dropped, and the call reports
                                // success without moving.
                                pathHint = null;
                                return true;
                            }
                            x -= speed;
                            moved = true;
                        }
                    }
                }
                else
                {
                    // Reached when dy is 0, the vertical gap is under speed, or a vertical hint
                    // exists. Mirrors the branch above with the axes swapped.
                    if (isWalkable(x + dx * speed / GLLib.W(dx), y))
                    {
                        x += dx * speed / GLLib.W(dx);
                        pathHint = null;
                        return true;
                    }
                    if (pathHint == null)
                    {
                        // Probe vertically for a gap that lets the horizontal move through.
                        int probe = y;
                        int steps = 0;
                        int side;
                        int foundBack;
                        int searchForward;
                        // Same probing over y: lower y first, then higher y. Direction 0 means
                        // higher y and direction 1 means lower y.
                        while (true)
                        {
                            steps++;
                            probe -= speed;
                            if (!isWalkable(x, probe))
                            {
                                side = 1;
                                searchForward = 1;
                                foundBack = 0;
                                break;
                            }
                            if (isWalkable(x + dx * speed / GLLib.W(dx), probe))
                            {
                                side = -1;
                                searchForward = 0;
                                foundBack = 1;
                                break;
                            }
                            if (steps >= 20)
                            {
                                side = 1;
                                searchForward = 1;
                                foundBack = 0;
                                break;
                            }
                        }
                        probe = y;
                        int forwardSteps = 0;
                        while (searchForward != 0)
                        {
                            forwardSteps++;
                            probe += speed;
                            if (!isWalkable(x, probe))
                            {
                                searchForward = 0;
                                break;
                            }
                            if (isWalkable(x + dx * speed / GLLib.W(dx), probe))
                            {
                                side = 1;
                                searchForward = 1;
                                break;
                            }
                            if (forwardSteps >= 20)
                            {
                                searchForward = 0;
                                break;
                            }
                        }
                        if (foundBack == 0 && searchForward == 0)
                        {
                            moved = false;
                        }
                        else
                        {
                            pathHint = new PathNode();
                            if (side == 1)
                            {
                                pathHint.direction = 0;
                            }
                            else if (side == -1)
                            {
                                pathHint.direction = 1;
                            }
                            y = side * speed + y;
                            moved = true;
                        }
                    }
                    else if (pathHint.direction == 0)
                    {
                        y += speed;
                        moved = true;
                    }
                    else
                    {
                        if (pathHint.direction != 1)
                        {
                            // A hint that is neither 0 nor 1 is dropped, and the call reports
                            // success without moving.
                            pathHint = null;
                            return true;
                        }
                        y -= speed;
                        moved = true;
                    }
                }
                // Velocity is zeroed on every path that reaches here; the early returns above skip
                // this.
                dx = 0;
                dy = 0;
            }
        }
        return moved;
    }

    private void startMoveTo(int targetX, int targetY, int speed)
    {
        // Forwards to startMove with a final argument of true.
        startMove(targetX, targetY, speed, true);
    }

    // Marks every affected unit standing inside this zone as owned by it.
    private void updateZoneMembers()
    {
        // Each unit is checked on every call. A unit that leaves or no longer qualifies is
        // released only if this zone owns it, so claims by other zones stay intact. Type 1 units
        // must also not be immune, and type 7 units must be standing or walking.
        for (int i = 0; i < GameWorld.unitCount; i++)
        {
            Unit unit = GameWorld.units[i];
            if (unit.type == 1 && !isImmune(unit) && canAffect(this, unit) && GameWorld.inRect(unit.x, unit.y, zone))
            {
                unit.zoneOwner = this;
            }
            else if (unit.type == 15 && canAffect(this, unit) && GameWorld.inRect(unit.x, unit.y, zone))
            {
                unit.zoneOwner = this;
            }
            else if (unit.type == 7 && canAffect(this, unit) && (unit.isStanding() || unit.isWalking()) && GameWorld.inRect(unit.x, unit.y, zone))
            {
                unit.zoneOwner = this;
            }
            else if (unit.zoneOwner == this)
            {
                unit.zoneOwner = null;
            }
        }
    }

    private void checkZoneEntry()
    {
        // Entry records this zone's params[3]. For the ally it also fires trigger params[16] with
        // false. Leaving the zone does not clear either value.
        if (canAffect(this, GameWorld.player) && GameWorld.inRect(GameWorld.player.x, GameWorld.player.y, zone))
        {
            playerZone = params[3];
        }
        if (canAffect(this, GameWorld.ally) && GameWorld.inRect(GameWorld.ally.x, GameWorld.ally.y, zone))
        {
            allyZone = params[3];
            activateTrigger(params[16], false);
        }
    }

    private void updatePlayerCapture()
    {
        // Player states 74 and 24 are neither captured nor released.
        if (GameWorld.player.state != 74 && GameWorld.player.state != 24)
        {
            if (GameWorld.inRect(GameWorld.player.x, GameWorld.player.y, zone))
            {
                // A held player keeps its state but is still marked as owned by this zone.
                if (!GameWorld.player.isHeld())
                {
                    GameWorld.player.setState(15);
                }
                GameWorld.player.zoneOwner = this;
            }
            else if (GameWorld.player.zoneOwner == this)
            {
                // Only the owning zone releases the player: state 2, no owner, and inputMode 1.
                GameWorld.player.setState(2);
                GameWorld.player.zoneOwner = null;
                GameWorld.inputMode = 1;
            }
        }
    }

    private void updateAnimEnd()
    {
        switch (state)
        {
            case 0:
            case 1:
                // Both states destroy the unit once its animation ends; effectCount is decremented
                // only when state, read after destroy(), is 0.
                if (anim != null && anim.isFinished())
                {
                    destroy();
                    if (state == 0)
                    {
                        GameWorld.effectCount--;
                    }
                }
                break;
            default:
                break;
        }
    }

    private int getBudget()
    {
        // The same budget slot that startWave compares weightedTotal against.
        return params[0];
    }

    private boolean stepTowardNear(int targetX, int targetY, int speed)
    {
        // Same as stepToward with a fixed stopDistance of 7168.
        return stepToward(targetX, targetY, speed, 7168);
    }
}
