/*
 * Runs per-frame behaviour for game actors: a sliding or dropping banner panel, a five-entry trail
 * of recent positions, loot drops, obstacle-aware stepping towards a point, and zone rectangles
 * that claim the actors standing inside them. Spawner actors drive waves through shared static
 * state. startWave clears the previous roster, turns the spawner's type mask and point budget into
 * per-type unit counts, creates and shuffles the units, and for grouped waves splits them into
 * weight-sorted groups. removeFromWave later nulls entries in those same structures, so it depends
 * on startWave having built them for the current activeSpawner.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import java.lang.reflect.Array;

/**
 * Each actor keeps its behaviour-specific values in params, and slot meanings differ by behaviour:
 * a panel reads params[0] as its mode, while a spawner reads params[0] as a point budget and
 * params[7] as a type mask.
 */
class Actor {
    /**
     * Added to a spawner's params[11] and clamped to 0..9 to give the stat tier of each unit it
     * spawns.
     */
    static int levelBonus;
    /**
     * Copied from spawnMarker each time a wave starts.
     */
    private static int lastSpawnMarker;
    /**
     * Built only for grouped waves, with one row of actor references per group; startWave discards
     * it before each new wave, and removeFromWave nulls entries in the row selected by the
     * spawner's params[14].
     */
    private static Actor[][] spawnGroups;
    /**
     * Spawner whose wave is current; startWave sets it even when given null.
     */
    static Actor activeSpawner;
    /**
     * Searched linearly by findNode over the first nodeCount slots.
     */
    public static PathNode[] nodeRegistry = new PathNode[1000];
    public static int nodeCount = 0;
    /**
     * Set by checkZoneEntries to the params[3] of the zone the partner stands in.
     */
    static int partnerZone;
    /**
     * Set by checkZoneEntries to the params[3] of the zone the player stands in; it is not reset
     * when the player leaves.
     */
    static int playerZone;
    private static int spawnMarker;
    /**
     * Roster of the current wave, filled and shuffled by startWave; removed units leave null slots
     * behind rather than shrinking the list.
     */
    private static Actor[] spawnedActors;
    /**
     * Number of roster slots in use; removeFromWave does not lower it.
     */
    private static int spawnedCount;
    /**
     * Unit count per unit type, indexed by the bit position in the spawner's params[7] mask.
     */
    private static int[] spawnCounts;
    /**
     * Counts every wave started with a spawner and is not reset here, so GameCore.onNewWave runs
     * from the second wave on.
     */
    private static int waveCount;
    // Five entries of x, y, animation id and animation flags, oldest first.
    private static int[] positionHistory;
    int state;
    int type;
    int posX;
    int posY;
    int velX;
    int velY;
    int[] params;
    int[] secondaryRect;
    /**
     * Set to 70 on items dropped by a victim that carries flag 512.
     */
    int flagTimer;
    /**
     * Spawned units get theirs from nextUniqueId; findSpawnerById and findSpawnedById match on it.
     */
    int uniqueId;
    /**
     * Side-step remembered by stepTowards while it slides round an obstacle: direction 0 moves +y,
     * 1 moves -y, 2 moves +x and 3 moves -x. A successful direct step clears it.
     */
    public PathNode detour;
    AnimationPlayer animPlayer;
    AnimationPlayer overlayPlayer;
    /**
     * Zone actor currently containing this actor, set and cleared by updateZoneOccupants and
     * updatePlayerZone; stepTowards reads it to add a zone's vertical push.
     */
    Actor zone;
    /**
     * Rectangle tested by GameCore.isInsideRect; updateSlidePanel fills it from sprite frame data.
     */
    int[] zoneRect = new int[4];

    // Panel mode 2 drops down from the top; modes 0 and 1 slide in from the left or right edge.
    private void updateSlidePanel() {
        // States run 0 set up, 1 move in, 2 hold, 3 move out, 4 remove. params[1] is the step per
        // update, params[2] the start x, params[4] the resting x, params[6] the current x,
        // params[7] the current y, and params[9] the remaining hold time.
        switch (state) {
            case 0:
                // Mode 2 starts at 0,0, and zoneRect takes the x and y of the overlay animation's
                // first frame.
                if (params[0] == 2) {
                    params[6] = 0;
                    params[7] = 0;
                    zoneRect = GameCore.resetRect(zoneRect);
                    Sprite sprite = overlayPlayer.getSprite();
                    int frame = sprite.getAnimFrame(overlayPlayer.getAnimation(), 0);
                    zoneRect[0] = sprite.getFrameX(frame);
                    zoneRect[1] = sprite.getFrameY(frame);
                } else {
                    // rect[2] of this frame rectangle serves as the panel width for the slide
                    // limits below.
                    int[] rect = new int[4];
                    animPlayer.getSprite().getFrameRect(animPlayer.getAnimation(), 0, 0, rect, 0);
                    // For a 300-wide panel, mode 0 starts at -300 and rests at 0, while mode 1
                    // starts at 854 and rests at 554, so in both modes the panel enters from fully
                    // off screen.
                    if (params[0] == 0) {
                        params[2] = -rect[2];
                        params[4] = 0;
                    } else if (params[0] == 1) {
                        params[2] = 854;
                        params[4] = 854 - rect[2];
                    }
                    params[6] = params[2];
                    // Sliding panels keep y fixed at 240 for the whole slide.
                    params[7] = 240;
                    zoneRect = GameCore.resetRect(zoneRect);
                    animPlayer.getSprite().getFrameRect(animPlayer.getAnimation(), 0, 1, zoneRect, 0);
                    // Turns the corner into the centre point: a rect of 100,50,40,20 becomes
                    // 120,60,40,20.
                    zoneRect[0] += zoneRect[2] >> 1;
                    zoneRect[1] += zoneRect[3] >> 1;
                    secondaryRect = GameCore.resetRect(secondaryRect);
                    animPlayer.getSprite().getFrameRect(animPlayer.getAnimation(), 0, 2, secondaryRect, 0);
                    secondaryRect[0] += secondaryRect[2] >> 1;
                    secondaryRect[1] += secondaryRect[3] >> 1;
                }
                // Every mode leaves setup on the same update, so movement starts on the next call.
                changeState(1);
                break;
            case 1:
                if (params[0] == 2) {
                    // The drop grows y by 3 per update; starting from 0 it reaches 40 after 14
                    // updates (42). It then goes straight to removal without a hold or an exit.
                    params[7] += 3;
                    if (params[7] >= 40) {
                        changeState(4);
                    }
                    break;
                }
                params[6] += params[1];
                // Overshoot is tested per direction (rightward for mode 0, leftward for mode 1)
                // and clamped to the resting x. Mode 0 from -300 at step 40 reaches 20 after 8
                // updates and snaps to 0.
                if (params[6] > params[4] && params[0] == 0 || params[6] < params[4] && params[0] == 1) {
                    params[6] = params[4];
                    changeState(2);
                }
                break;
            case 2:
                // Hold time counts down by the frame time, so the pause depends on elapsed time
                // rather than on the number of updates.
                params[9] -= GLLib.frameTime;
                if (params[9] <= 0) {
                    changeState(3);
                }
                break;
            case 3:
                // Retraces the entry path at the same step and clamps at the start x, so the panel
                // leaves by the edge it came from.
                params[6] -= params[1];
                if (params[6] <= params[2] && params[0] == 0 || params[6] >= params[2] && params[0] == 1) {
                    params[6] = params[2];
                    changeState(4);
                }
                break;
            case 4:
                // Clears GameCore.activeBanner together with the removal, so no reference to the
                // finished panel is kept there.
                remove();
                GameCore.activeBanner = null;
                break;
            default:
                break;
        }
    }

    /**
     * Shifts entries 1..4 down one place and drops the oldest, then writes the current values into
     * entry 4 (indexes 16..19). The copy runs from the lowest index up, so each entry is read
     * before it is overwritten.
     */
    private void recordPosition() {
        for (int i = 0; i < 4; i++) {
            positionHistory[i * 4] = positionHistory[(i + 1) * 4];
            positionHistory[i * 4 + 1] = positionHistory[(i + 1) * 4 + 1];
            positionHistory[i * 4 + 2] = positionHistory[(i + 1) * 4 + 2];
            positionHistory[i * 4 + 3] = positionHistory[(i + 1) * 4 + 3];
        }
        positionHistory[16] = posX;
        positionHistory[17] = posY;
        positionHistory[18] = getAnimId();
        positionHistory[19] = getAnimFlags();
    }

    /**
     * Fills all five entries with the current values, so the trail starts collapsed onto the actor
     * instead of holding stale positions.
     */
    private void resetPositionHistory() {
        for (int i = 0; i < 5; i++) {
            positionHistory[i * 4] = posX;
            positionHistory[i * 4 + 1] = posY;
            positionHistory[i * 4 + 2] = getAnimId();
            positionHistory[i * 4 + 3] = getAnimFlags();
        }
    }

    /**
     * True once params[12] has dropped to zero or below.
     */
    private boolean isExhausted() {
        return params[12] <= 0;
    }

    /**
     * Picks the delay for the current state, stores it in params[9] (the value updateSlidePanel
     * counts down while holding) and returns it. For example, state 5 yields 4352, and any state
     * without a case yields 0.
     */
    private int initStateDelay() {
        switch (state) {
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

    /**
     * Uses params[3] as the level argument and selector 1 of computeStat; startWave calls
     * computeStat with selector 0.
     */
    private int getGroupStat() {
        return computeStat(this, params[3], 1);
    }

    /**
     * True only while the current level is of type 5 and not yet cleared.
     */
    private static boolean isLevelTypeFiveRunning() {
        return GameCore.getLevelType(GameCore.currentLevel) == 5 && !GameCore.isLevelCleared();
    }

    private static boolean isLevelTypeFive() {
        return GameCore.getLevelType(GameCore.currentLevel) == 5;
    }

    // Puts the argument in place of the first "%s"; gives an empty string when the first '%' is not followed by 's'.
    static String formatArgument(String pattern, String argument) {
        String result = "";
        // Only the first '%' decides the outcome; a pattern without one comes back unchanged.
        int firstPercent = pattern.indexOf(37);
        if (firstPercent < 0) {
            result = pattern;
        } else {
            int percent = pattern.indexOf(37, firstPercent);
            // Worked example: "Hi %s!" with "Bo" builds "Hi ", then "Hi Bo", skips the two pattern
            // characters and appends "!", giving "Hi Bo!".
            if (pattern.charAt(percent + 1) == 's') {
                String head = new StringBuffer().append("").append(pattern.substring(0, percent)).toString();
                String withArgument = new StringBuffer().append(head).append(argument).toString();
                StringBuffer buffer = new StringBuffer().append(withArgument);
                percent += 2;
                result = buffer.append(pattern.substring(percent, pattern.length())).toString();
            }
        }
        return result;
    }

    /**
     * Negative ids return null without scanning; otherwise the first non-null node with a matching
     * id in the first nodeCount slots wins.
     */
    public static PathNode findNode(int id) {
        if (id >= 0) {
            for (int i = 0; i < nodeCount; i++) {
                if (nodeRegistry[i] != null && nodeRegistry[i].id == id) {
                    return nodeRegistry[i];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the first actor of type 20 whose uniqueId matches, or null.
     */
    private static Actor findSpawnerById(int id) {
        Actor actor;
        for (int i = 0; i < GameCore.actorCount; i++) {
            actor = GameCore.actors[i];
            if (actor != null && actor.type == 20 && actor.uniqueId == id) {
                return actor;
            }
        }
        actor = null;
        return actor;
    }

    /**
     * Same scan as findSpawnerById, but it matches type-20 actors on params[3].
     */
    private static Actor findSpawnerByGroup(int group) {
        Actor actor;
        for (int i = 0; i < GameCore.actorCount; i++) {
            actor = GameCore.actors[i];
            if (actor != null && actor.type == 20 && actor.params[3] == group) {
                return actor;
            }
        }
        actor = null;
        return actor;
    }

    /**
     * The scan has no early exit, so when two roster entries share an id, the later one is
     * returned; null slots are skipped.
     */
    public static Actor findSpawnedById(int id) {
        Actor found = null;
        for (int i = 0; i < spawnedCount; i++) {
            Actor candidate = spawnedActors[i];
            if (candidate != null && candidate.uniqueId == id) {
                found = candidate;
            }
        }
        return found;
    }

    /**
     * A null spawner only clears the roster, counts and groups. A non-null spawner uses up one of
     * its params[2], then turns the lowest set bit of its params[7] mask and its params[0] point
     * budget into unit counts, creates the units at its position, shuffles them and, for grouped
     * waves, splits them into groups.
     */
    public static void startWave(Actor spawner) {
        spawnedCount = 0;
        for (int i = 0; i < spawnedActors.length; i++) {
            spawnedActors[i] = null;
        }
        for (int i = 0; i < spawnCounts.length; i++) {
            spawnCounts[i] = 0;
        }
        // Each row is emptied before being dropped, so no group row keeps references from the
        // previous wave.
        if (spawnGroups != null) {
            for (int i = 0; i < spawnGroups.length; i++) {
                for (int j = 0; j < spawnGroups[i].length; j++) {
                    spawnGroups[i][j] = null;
                }
                spawnGroups[i] = null;
            }
            spawnGroups = null;
        }
        Actor.activeSpawner = spawner;
        if (spawner != null) {
            Actor.activeSpawner.params[2]--;
            lastSpawnMarker = spawnMarker;
            if (waveCount > 0) {
                GameCore.onNewWave();
            }
            // Event 53 fires for every wave except on level type 14, and only while events are
            // enabled.
            if (GameCore.getLevelType(GameCore.currentLevel) != 14 && GameCore.isEventEnabled()) {
                GameCore.triggerEvent(53);
            }
            waveCount++;
            Actor wave = Actor.activeSpawner;
            int firstType = -1;
            // Only the lowest allowed type receives units here, and it gets params[3] of them;
            // later allowed types gain units only through the balancing below.
            for (int type = 0; type < spawnCounts.length; type++) {
                if (hasBits(wave.params[7], 1 << type)) {
                    spawnCounts[type] = wave.params[3];
                    firstType = type;
                    break;
                }
            }
            if (firstType != -1) {
                // When those units score fewer points than the budget, units are traded towards
                // costlier later types. Otherwise the first type's count is recomputed as budget
                // divided by its unit cost: a budget of 10 at cost 3 gives 3 units.
                if (getSpawnPoints() < wave.params[0]) {
                    // Moves units from the first allowed type to later allowed types until the points match.
                    int length = spawnCounts.length;
                    // Each pass moves one unit from the first type to each allowed later type in
                    // turn. If a move overshoots the budget, it is undone and the range is cut at
                    // that type. The passes stop when the points match, or when no allowed type is
                    // left in range. Example with hypothetical costs 1 and 3 and budget 8,
                    // starting at 4 units of the first type: the first pass gives 3+3=6, and the
                    // second gives 2+6=8 and stops.
                    balance: while (true) {
                        int type = firstType + 1;
                        int skipped = 0;
                        while (true) {
                            if (type < length) {
                                if (!hasBits(wave.params[7], 1 << type)) {
                                    skipped++;
                                    type++;
                                    continue;
                                }
                                spawnCounts[firstType]--;
                                spawnCounts[type]++;
                                if (getSpawnPoints() > wave.params[0]) {
                                    spawnCounts[firstType]++;
                                    spawnCounts[type]--;
                                    length = type;
                                } else if (getSpawnPoints() != wave.params[0]) {
                                    type++;
                                    continue;
                                }
                            }
                            // Starts another pass only if some allowed type remains in the
                            // shortened range and the points still differ from the budget.
                            if (skipped != length - (firstType + 1) && firstType + 1 != length && getSpawnPoints() != wave.params[0]) {
                                break;
                            }
                            break balance;
                        }
                    }
                } else {
                    spawnCounts[firstType] = wave.params[0] / GameTables.unitCosts[firstType];
                }
                // Type 0 picks enemy kind 0 or 1 at random, types 5 and 6 both create flying
                // enemies, and any other index yields null.
                for (int type = 0; type < spawnCounts.length; type++) {
                    for (int n = 0; n < spawnCounts[type]; n++) {
                        // Each unit carries the spawner's params[12] as its loot value.
                        int lootValue = wave.params[12];
                        Actor spawned;
                        switch (type) {
                            case 0:
                                {
                                    int kind = GameCore.randomInt(0, 1);
                                    spawned = createEnemy(wave.posX, wave.posY, kind);
                                    break;
                                }
                            case 1:
                                spawned = createEnemy(wave.posX, wave.posY, 2);
                                break;
                            case 2:
                                spawned = createEnemy(wave.posX, wave.posY, 5);
                                break;
                            case 3:
                                spawned = createEnemy(wave.posX, wave.posY, 1);
                                break;
                            case 4:
                                spawned = createMountedEnemy(wave.posX, wave.posY, 0);
                                break;
                            case 5:
                                spawned = createFlyingEnemy(wave.posX, wave.posY);
                                break;
                            case 6:
                                spawned = createFlyingEnemy(wave.posX, wave.posY);
                                break;
                            default:
                                spawned = null;
                                break;
                        }
                        setLootValue(spawned, lootValue);
                        spawned.uniqueId = nextUniqueId();
                        spawned.addFlags(52);
                        // The tier is the spawner's params[11] plus levelBonus, clamped to 0..9; 7
                        // plus a bonus of 4 gives 9.
                        int stat = computeStat(spawned, GameCore.clamp(wave.params[11] + levelBonus, 0, 9), 0);
                        if (spawned != null) {
                            // Each unit type keeps the stat in different slots: type 1 copies it
                            // into params[2] and params[4], type 22 into params[1] and params[2],
                            // and type 41 sets it through setBaseStat and then copies params[1] to
                            // params[2].
                            switch (spawned.type) {
                                case 1:
                                    {
                                        spawned.params[2] = stat;
                                        int value = spawned.params[2];
                                        spawned.params[4] = value;
                                        break;
                                    }
                                case 22:
                                    {
                                        spawned.params[1] = stat;
                                        int value = spawned.params[1];
                                        spawned.params[2] = value;
                                        break;
                                    }
                                case 41:
                                    {
                                        spawned.setBaseStat(stat);
                                        int value = spawned.params[1];
                                        spawned.params[2] = value;
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                        // The roster is capped at the array length; units created beyond it exist
                        // but are not tracked for this wave.
                        if (spawned != null && spawnedCount < spawnedActors.length) {
                            spawnedActors[spawnedCount] = spawned;
                            spawnedCount++;
                        }
                    }
                }
                // Swaps each position with a randomly chosen one, so units of different types end
                // up interleaved before grouping.
                for (int n = 0; n < spawnedCount; n++) {
                    int swapIndex = GameCore.randomInt(0, spawnedCount - 1);
                    Actor swapped = spawnedActors[n];
                    spawnedActors[n] = spawnedActors[swapIndex];
                    spawnedActors[swapIndex] = swapped;
                }
                // params[15] gives the number of groups, and params[14] is reset to 0 as the
                // current group index that removeFromWave reads.
                if (wave.isGroupedWave()) {
                    wave.params[14] = 0;
                    int[] dimensions = new int[2];
                    int groupCount = wave.params[15];
                    // With 10 units in 3 groups, the size is 3, so the groups start at 0, 3 and 6.
                    // The last group takes the remainder for a size of 3+1=4, and unit 9 stays in
                    // it because 9/3 is not below 3.
                    int groupSize = Math.max(1, getTotalSpawnCount() / groupCount);
                    dimensions[0] = groupCount;
                    dimensions[1] = 3;
                    // Each group row holds start index, size and summed weight.
                    int[][] groups = (int[][]) Array.newInstance(int.class, dimensions);
                    int inGroup = 0;
                    int groupIndex = 0;
                    for (int n = 0; n < spawnedCount; n++) {
                        Actor member = spawnedActors[n];
                        inGroup++;
                        if (n % groupSize == 0 && n / groupSize < groupCount) {
                            if (groupIndex < groupCount - 1 && n > 0) {
                                groupIndex++;
                                inGroup = 0;
                            }
                            groups[groupIndex][0] = n;
                            if (groupIndex < groupCount - 1) {
                                groups[groupIndex][1] = groupSize;
                            } else {
                                groups[groupIndex][1] = getTotalSpawnCount() % groupCount + groupSize;
                            }
                        }
                        int[] group = groups[groupIndex];
                        int weightSoFar = group[2];
                        int weight;
                        // A light or fast type-1 unit weighs 1; otherwise it weighs 3 if armored,
                        // 4 if elite and 5 if neither. Type 22 weighs 6 and type 41 weighs 15, so
                        // a group's weight grows with the strength of its units.
                        switch (member.type) {
                            case 1:
                                weight = !member.isLight() && !member.isFast() ? member.isArmored() ? 3 : member.isElite() ? 4 : 5 : 1;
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
                        group[2] = weight + weightSoFar;
                    }
                    // Pairwise exchange sort on summed weight, so row 0 ends with the lightest
                    // group; the start and size move together with the weight.
                    for (int a = 0; a < groups.length - 1; a++) {
                        for (int b = a + 1; b < groups.length; b++) {
                            if (groups[a][2] > groups[b][2]) {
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
                    // Copies each group's slice of the shuffled roster into its own row; rows
                    // share the actor references held in spawnedActors.
                    spawnGroups = new Actor[groupCount][];
                    for (int g = 0; g < groups.length; g++) {
                        int source = groups[g][0];
                        spawnGroups[g] = new Actor[groups[g][1]];
                        for (int m = 0; m < groups[g][1]; m++) {
                            spawnGroups[g][m] = spawnedActors[source];
                            source++;
                        }
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * Nulls the first roster slot holding the actor and, for grouped waves, its entry in the group
     * row selected by the spawner's params[14]. The function does nothing when there is no active
     * spawner.
     */
    private static void removeFromWave(Actor actor) {
        if (actor != null && activeSpawner != null) {
            for (int i = 0; i < spawnedCount; i++) {
                if (spawnedActors[i] == actor) {
                    spawnedActors[i] = null;
                    break;
                }
            }
            if (activeSpawner.isGroupedWave()) {
                int group = activeSpawner.params[14];
                for (int i = 0; i < spawnGroups[group].length; i++) {
                    if (spawnGroups[group][i] == actor) {
                        spawnGroups[group][i] = null;
                        return;
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * params[10] is the percent chance of a drop. Each allowed slot bit in params[9] adds its
     * index to the pool as many times as getDropQuantity returns, so the quantity acts as a
     * weight: slots 1 and 3 with quantities 2 and 1 give the pool [1,1,3]. One entry is then taken
     * and mapped to an item type.
     */
    private void dropLoot(Actor victim) {
        if (GameCore.randomInt(0, 100) < params[10]) {
            GameCore.resetDropPool(getDropTable());
            for (int i = 0; i < 10; i++) {
                if (hasBits(params[9], 1 << i) && canDrop(i)) {
                    int quantity = getDropQuantity(i);
                    for (int n = 0; n < quantity; n++) {
                        GameCore.addToDropPool(new Integer(i));
                    }
                }
            }
            if (GameCore.getDropPoolSize() > 0) {
                int itemType = getItemForSlot((Integer) GameCore.takeDrop());
                Actor item = spawnItem(victim.posX, victim.posY, itemType);
                // An item dropped by a victim that carries flag 512 gets the same flag with a
                // timer of 70.
                if (item != null && victim.hasFlags(512)) {
                    item.addFlags(512);
                    item.flagTimer = 70;
                }
            }
        }
    }

    /**
     * A null target leaves the current move target unchanged.
     */
    private void moveToActor(Actor target) {
        if (target != null) {
            setMoveTarget(target.posX, target.posY);
        }
    }

    // Steps towards the target; when blocked, searches sideways up to 20 steps for a free way round.
    private boolean stepTowards(int targetX, int targetY, int speed, int stopDistance) {
        boolean moved;
        // Reaching the exact target returns true without changing the velocity.
        if (posX == targetX && posY == targetY) {
            moved = true;
        } else {
            int dx = targetX - posX;
            int dy = targetY - posY;
            // Velocity is speed along the angle to the target, with the trig results shifted down
            // by 8 bits.
            int angle = GLLib.atan2(dx, dy);
            velX = GLLib.cos(angle) * speed >> 8;
            velY = GLLib.sin(angle) * speed >> 8;
            // Inside a type-104 zone whose params[2] is 11, the zone's params[7] adds a vertical
            // push. Armored type-1 actors in params[7] states 0, 1 or 7 cancel a downward result.
            if (zone != null && zone.type == 104 && zone.params[2] == 11) {
                velY += GLLib.fromFixed(zone.params[7]);
                if (type == 1 && isArmored() && (params[7] == 0 || params[7] == 1 || params[7] == 7) && velY > 0) {
                    velY = 0;
                }
            }
            // Coming within stopDistance halts the actor and still counts as a successful move.
            if (GameCore.distance(dx, dy) <= stopDistance) {
                velX = 0;
                velY = 0;
                moved = true;
            } else {
                if (isWalkable(posX + velX, posY + velY)) {
                    posX += velX;
                    posY += velY;
                    detour = null;
                    moved = true;
                } else if (velY != 0 && speed <= GLLib.abs(posY - targetY) && (detour == null || detour.direction != 0 && detour.direction != 1)) {
                    if (velX != 0 && speed <= GLLib.abs(posX - targetX) && (detour == null || detour.direction != 2 && detour.direction != 3)) {
                        // velX*speed/|velX| is a step of exactly speed along the sign of velX. The
                        // straight axis steps are tried first, then the two mirrored diagonals,
                        // and false is returned only when all four are blocked.
                        if (isWalkable(posX + velX * speed / GLLib.abs(velX), posY)) {
                            posX += velX * speed / GLLib.abs(velX);
                            moved = true;
                        } else if (isWalkable(posX, posY + velY * speed / GLLib.abs(velY))) {
                            posY += velY * speed / GLLib.abs(velY);
                            moved = true;
                        } else if (isWalkable(posX + velX, posY - velY)) {
                            posX += velX;
                            posY -= velY;
                            moved = true;
                        } else if (isWalkable(posX - velX, posY + velY)) {
                            posX -= velX;
                            posY += velY;
                            moved = true;
                        } else {
                            moved = false;
                        }
                    } else {
                        // A free vertical step is always preferred, and it ends any sideways
                        // detour.
                        if (isWalkable(posX, posY + velY * speed / GLLib.abs(velY))) {
                            posY += velY * speed / GLLib.abs(velY);
                            detour = null;
                            return true;
                        }
                        // Searches left up to 20 steps of speed for a column where the vertical
                        // step is free, stopping early at a wall. If nothing is found, it searches
                        // right the same way. Movement fails only when both sides give nothing.
                        if (detour == null) {
                            int probeX = posX;
                            int steps = 0;
                            int direction;
                            int foundLeft;
                            int searching;
                            while (true) {
                                steps++;
                                probeX -= speed;
                                if (!isWalkable(probeX, posY)) {
                                    direction = 1;
                                    searching = 1;
                                    foundLeft = 0;
                                    break;
                                }
                                if (isWalkable(probeX, posY + velY * speed / GLLib.abs(velY))) {
                                    direction = -1;
                                    searching = 0;
                                    foundLeft = 1;
                                    break;
                                }
                                if (steps >= 20) {
                                    direction = 1;
                                    searching = 1;
                                    foundLeft = 0;
                                    break;
                                }
                            }
                            probeX = posX;
                            int backSteps = 0;
                            while (searching != 0) {
                                backSteps++;
                                probeX += speed;
                                if (!isWalkable(probeX, posY)) {
                                    searching = 0;
                                    break;
                                }
                                if (isWalkable(probeX, posY + velY * speed / GLLib.abs(velY))) {
                                    direction = 1;
                                    searching = 1;
                                    break;
                                }
                                if (backSteps >= 20) {
                                    searching = 0;
                                    break;
                                }
                            }
                            if (foundLeft == 0 && searching == 0) {
                                moved = false;
                            } else {
                                // The chosen side is stored so later calls keep sliding the same
                                // way until the vertical step opens, instead of searching again.
                                detour = new PathNode();
                                if (direction == 1) {
                                    detour.direction = 2;
                                } else if (direction == -1) {
                                    detour.direction = 3;
                                }
                                posX = direction * speed + posX;
                                moved = true;
                            }
                        } else if (detour.direction == 2) {
                            posX += speed;
                            moved = true;
                        } else {
                            if (detour.direction != 3) {
                                detour = null;
                                return true;
                            }
                            posX -= speed;
                            moved = true;
                        }
                    }
                } else {
                    if (isWalkable(posX + velX * speed / GLLib.abs(velX), posY)) {
                        posX += velX * speed / GLLib.abs(velX);
                        detour = null;
                        return true;
                    }
                    // Mirror of the vertical case: searches up, then down, for a row where the
                    // horizontal step is free, and records 1 for up or 0 for down.
                    if (detour == null) {
                        int probeY = posY;
                        int steps = 0;
                        int direction;
                        int foundUp;
                        int searching;
                        while (true) {
                            steps++;
                            probeY -= speed;
                            if (!isWalkable(posX, probeY)) {
                                direction = 1;
                                searching = 1;
                                foundUp = 0;
                                break;
                            }
                            if (isWalkable(posX + velX * speed / GLLib.abs(velX), probeY)) {
                                direction = -1;
                                searching = 0;
                                foundUp = 1;
                                break;
                            }
                            if (steps >= 20) {
                                direction = 1;
                                searching = 1;
                                foundUp = 0;
                                break;
                            }
                        }
                        probeY = posY;
                        int backSteps = 0;
                        while (searching != 0) {
                            backSteps++;
                            probeY += speed;
                            if (!isWalkable(posX, probeY)) {
                                searching = 0;
                                break;
                            }
                            if (isWalkable(posX + velX * speed / GLLib.abs(velX), probeY)) {
                                direction = 1;
                                searching = 1;
                                break;
                            }
                            if (backSteps >= 20) {
                                searching = 0;
                                break;
                            }
                        }
                        if (foundUp == 0 && searching == 0) {
                            moved = false;
                        } else {
                            detour = new PathNode();
                            if (direction == 1) {
                                detour.direction = 0;
                            } else if (direction == -1) {
                                detour.direction = 1;
                            }
                            posY = direction * speed + posY;
                            moved = true;
                        }
                    } else if (detour.direction == 0) {
                        posY += speed;
                        moved = true;
                    } else {
                        if (detour.direction != 1) {
                            detour = null;
                            return true;
                        }
                        posY -= speed;
                        moved = true;
                    }
                }
                // Only the fallback paths that reach this point zero the velocity; the early
                // returns above keep it.
                velX = 0;
                velY = 0;
            }
        }
        return moved;
    }

    /**
     * Delegates to walkTo with its flag set to true.
     */
    private void moveTowards(int targetX, int targetY, int speed) {
        walkTo(targetX, targetY, speed, true);
    }

    /**
     * Claims type-1 actors that are not excluded, all type-15 actors, and type-7 actors that are
     * ready or moving, provided they share this zone's layer and stand inside zoneRect. Any other
     * actor still pointing at this zone is released.
     */
    private void updateZoneOccupants() {
        for (int i = 0; i < GameCore.actorCount; i++) {
            Actor actor = GameCore.actors[i];
            if (actor.type == 1 && !isExcluded(actor) && sharesLayer(this, actor) && GameCore.isInsideRect(actor.posX, actor.posY, zoneRect)) {
                actor.zone = this;
            } else if (actor.type == 15 && sharesLayer(this, actor) && GameCore.isInsideRect(actor.posX, actor.posY, zoneRect)) {
                actor.zone = this;
            } else if (actor.type == 7 && sharesLayer(this, actor) && (actor.isReady() || actor.isMoving()) && GameCore.isInsideRect(actor.posX, actor.posY, zoneRect)) {
                actor.zone = this;
            } else if (actor.zone == this) {
                actor.zone = null;
            }
        }
    }

    /**
     * Both checks only record the zone's params[3]; for the partner, the zone's params[16] trigger
     * is also activated with false.
     */
    private void checkZoneEntries() {
        if (sharesLayer(this, GameCore.player) && GameCore.isInsideRect(GameCore.player.posX, GameCore.player.posY, zoneRect)) {
            playerZone = params[3];
        }
        if (sharesLayer(this, GameCore.partner) && GameCore.isInsideRect(GameCore.partner.posX, GameCore.partner.posY, zoneRect)) {
            partnerZone = params[3];
            activateTrigger(params[16], false);
        }
    }

    /**
     * Skipped while the player is in state 74 or 24. Inside the rectangle, the player is put in
     * state 15 unless locked. Leaving sets state 2, clears the zone and raises zoneReleaseFlag,
     * but only if this zone was the one holding the player.
     */
    private void updatePlayerZone() {
        if (GameCore.player.state != 74 && GameCore.player.state != 24) {
            if (GameCore.isInsideRect(GameCore.player.posX, GameCore.player.posY, zoneRect)) {
                if (!GameCore.player.isLocked()) {
                    GameCore.player.setState(15);
                }
                GameCore.player.zone = this;
            } else if (GameCore.player.zone == this) {
                GameCore.player.setState(2);
                GameCore.player.zone = null;
                GameCore.zoneReleaseFlag = 1;
            }
        }
    }

    /**
     * Actors in states 0 and 1 are removed once their animation finishes; liveEffectCount is
     * decremented only if state is still 0 after the removal.
     */
    private void updateLifetime() {
        switch (state) {
            case 0:
            case 1:
                if (animPlayer != null && animPlayer.isFinished()) {
                    remove();
                    if (state == 0) {
                        GameCore.liveEffectCount--;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns params[0], which updateSlidePanel reads as its mode.
     */
    private int getVariant() {
        return params[0];
    }

    /**
     * Uses a fixed stop distance of 7168, measured in the units GameCore.distance returns.
     */
    private boolean stepTowardsDefault(int targetX, int targetY, int speed) {
        return stepTowards(targetX, targetY, speed, 7168);
    }
}
