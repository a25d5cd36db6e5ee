/*
 * Holds one game object's state and drives its combat, state changes, movement correction and
 * trail drawing. Damage flows from hitActorsInRange or absorbProjectileHits into hit routines, and
 * receiveDamage lowers attrs[1] and picks the next state through changeState, which starts
 * animations and resets motion. Static arrays hold a pending list of indexes into GameCore.actors.
 * resetPending or clearPending empty it, sortPending orders it for drawing, and refreshDirty
 * clears dirty flags for the current layer pass. Static helpers link path markers in adPool and
 * format times as text.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import app.graphics.Graphics;

class Actor {
    private static int globalCounter;
    /**
     * Per-stage table indexed by GameCore.stageInfo.attrs[0] in receiveDamage. A null table counts
     * as -1, and an entry of 0 makes ordinary hits force state 7.
     */
    private static int[] autoFrameSeq;
    /**
     * Fixed pool of 1000 slots, of which only the first adCount are scanned by syncMarkers.
     */
    public static PathNode[] adPool = new PathNode[1000];
    public static int adCount = 0;
    private static int activeCount = 0;
    /**
     * Indexes into GameCore.actors; only the first activeCount entries are meaningful, and
     * capacity is 500.
     */
    private static short[] activeIndexes = new short[500];
    int state;
    int prevState;
    int kind;
    int x;
    int y;
    int moveX;
    int moveY;
    int velX;
    int velY;
    int screenX;
    int screenY;
    int flipFlags;
    int[] attrs;
    int[] hitRect;
    int[] attackRect;
    private int storedValue;
    int timer;
    boolean dirty;
    PathNode anchor;
    Actor target;
    MapSoundRenderer animator;
    MapSoundRenderer altSprite;
    ScriptPlayer effect;
    /**
     * Tile values read by revertBlockedMove after updateNeighborTiles: 0 to 3 are left, up, right
     * and down when hitRect is non-empty, and 9 to 12 are up, left, right and down when it is
     * empty.
     */
    int[] hotZone = new int[13];

    /**
     * Maps the type codes 0 to 32 in steps of 4, plus 39 and 43, to consecutive ids 209 to 219;
     * any other type gives -1.
     */
    private static int getSpriteId(int type) {
        int spriteId;
        switch (type) {
            case 0:
                spriteId = 209;
                break;
            case 4:
                spriteId = 210;
                break;
            case 8:
                spriteId = 211;
                break;
            case 12:
                spriteId = 212;
                break;
            case 16:
                spriteId = 213;
                break;
            case 20:
                spriteId = 214;
                break;
            case 24:
                spriteId = 215;
                break;
            case 28:
                spriteId = 216;
                break;
            case 32:
                spriteId = 217;
                break;
            case 39:
                spriteId = 218;
                break;
            case 43:
                spriteId = 219;
                break;
            default:
                spriteId = -1;
                break;
        }
        return spriteId;
    }

    static int centerX(int[] rect) {
        // Because >> binds looser than +, this is (rect[0] + rect[2]) / 2 rounded down, the
        // midpoint of entries 0 and 2; for 10 and 30 it gives 20.
        return rect[0] + rect[2] >> 1;
    }

    // Hits the player and every eligible actor that overlaps this actor's attack box.
    private void hitActorsInRange(int damage, int hitType, int filter, boolean flag) {
        // Mode 0 is selected before attackRect is read; targets of kind 11 and 39 get the same
        // mode before their attackRect is tested below.
        setHitMode(0);
        if (!GameCore.isEmptyRect(attackRect)) {
            // The player is hit only when filter bit 1 is set, the player is hostile or hitType is
            // 2 or 3, and the boxes overlap.
            if (hasBit(filter, 1) && (isHostile(GameCore.player, this) || hitType == 2 || hitType == 3)
                    && GameCore.rectsOverlap(attackRect, GameCore.player.hitRect)) {
                applyHit(GameCore.player, damage, hitType, GameCore.player.x - x, GameCore.player.y - y, -1);
            }
            int count = GameCore.visibleCount;
            Actor[] candidates = GameCore.visibleActors;
            // hitType 12 widens the scan from visible actors to all active actors and also skips
            // the overlap test further down.
            if (hitType == 12) {
                count = GameCore.activeActorCount;
                candidates = GameCore.activeActors;
            }
            int actualDamage = damage;
            for (int n = 0; n < count; n++) {
                Actor other = candidates[n];
                // Kinds 0 and 11, move types and kind 12 each need their filter bit (1, 2 or 4 in
                // turn). With bit 4 set, kind 12 is hit only while this actor is vulnerable. Kind
                // 39 qualifies only when spawned, ready, in state 0, without flag 64 and with bit
                // 0x800 in attrs[4].
                if ((isHostile(other, this) || hitType == 12 || hitType == 2 || hitType == 3)
                        && !isIgnored(other)
                        && (other.kind == 0 || other.kind == 19 || other.kind == 1 || other.kind == 22
                                || other.kind == 41 || other.kind == 11 || other.kind == 12
                                || other.kind == 39 && other.isSpawned() && !other.hasFlag2(64) && other.state == 0
                                        && other.isReady() && (other.attrs[4] & 0x800) != 0)
                        && (hasBit(filter, 1) || other.kind != 0)
                        && (hasBit(filter, 2) || other.kind != 11)
                        && (hasBit(filter, 4) || !isMoveType(other.kind) && other.kind != 12)
                        && (!hasBit(filter, 4) || other.kind != 12 || isVulnerable())) {
                    // Reset for every target, because a previous move-type target may have cut the
                    // value.
                    actualDamage = damage;
                    // Move-type targets take a tenth of damage from hitType 1, using integer
                    // division, so 35 becomes 3 and anything under 10 becomes 0.
                    if (isMoveType(other.kind) && hitType == 1) {
                        actualDamage = damage / 10;
                    }
                    int[] rect;
                    // Kinds 11 and 39 are tested with their attack box in mode 0, and every other
                    // kind with its hit box in mode 1.
                    if (other.kind != 11 && other.kind != 39) {
                        other.setHitMode(1);
                        rect = other.hitRect;
                    } else {
                        other.setHitMode(0);
                        rect = other.attackRect;
                    }
                    if (hitType == 12 || GameCore.rectsOverlap(attackRect, rect)) {
                        applyHitChecked(other, actualDamage, hitType, other.x - x, other.y - y, -1, flag);
                    }
                }
            }
        }
    }

    private void receiveDamage(int damage, int hitType, boolean flag) {
        // The hit is ignored when hitType is 12 during special mode. hitType 23 is refused while
        // isFlying2 holds, unless state is 21 or 22, and every other type needs isActive.
        if ((hitType != 12 || !isInSpecialMode())
                && (hitType == 23 ? !isFlying2() || state == 22 || state == 21 : isActive())) {
            // Only hit types outside this list go through the stage table check; a table entry of
            // 0 forces state 7 unless the actor is already in state 3 or 7.
            if (hitType != 17 && hitType != 19 && hitType != 18 && hitType != 1 && hitType != 2 && hitType != 3
                    && hitType != 4 && hitType != 24 && hitType != 12) {
                int[] seq = autoFrameSeq;
                if ((seq != null ? seq[GameCore.stageInfo.attrs[0]] : -1) == 0) {
                    if (isActive() && state != 3 && state != 7) {
                        changeState(7);
                        if (state == 5 || state == 6) {
                            attrs[15] = 192;
                        }
                    }
                } else if (state == 5 || state == 6) {
                    return;
                }
            } else if (hitType == 12) {
                triggerDefense();
                damage = GameRules.getDamageRoll();
                if (damage <= 0) {
                    return;
                }
            }
            // The unclamped value decides death while setHealth stores at least 0. For example,
            // attrs[1] of 10 and damage of 15 gives -5, stores 0 and takes the death branch.
            int health = attrs[1] - damage;
            setHealth(health);
            if (health > 0) {
                if (hitType == 23) {
                    if (isFlying2()) {
                        changeState(22);
                        attrs[34] = 3;
                    }
                } else if (hitType == 20 && state != 0 && state != 3 && state != 4 && state != 5 && state != 6
                        && state != 7 && state != 10 && state != 11 && state != 12 && state != 13 && state != 14
                        && state != 16 && state != 17 && state != 15 && state != 19 && state != 20 && state != 18
                        && state != 21 && state != 22) {
                    changeState(15);
                }
                // Checking frameCounter % 16 limits this sound to one frame in sixteen during
                // sustained hits.
                if (isCategory(3) && (hitType == 23 || hitType == 4) && GLLib.frameCounter % 16 == 0) {
                    GameCore.playSound(16);
                }
            } else {
                GameCore.onActorKilled(this, flag);
                // A kill in state 13 pays attrs[5] points to the player, puts the player in state
                // 131 and releases the grab.
                if (state == 13) {
                    GameCore.player.addPoints(attrs[5]);
                    GameCore.player.setState(131);
                    releaseGrab();
                } else if (state == 3) {
                    // changeState(16) then calls saveDeathValue, which overwrites this value for
                    // kinds 1 and 22; for kind 41 it writes the same attrs[6].
                    storedValue = attrs[6];
                }
                changeState(16);
                if (isCategory(3)) {
                    GameCore.playSound(28);
                }
            }
            // The reaction is shown for both lethal and non-lethal hits: 3 for hitType 1, 2 for
            // hitType 23 and 0 otherwise.
            if (hitType == 1) {
                showHitReaction(3);
            } else if (hitType == 23) {
                showHitReaction(2);
            } else {
                showHitReaction(0);
            }
        }
    }

    // Draws a fading trail behind the actor, or a beam line for type 28.
    private void drawTrail(Graphics g, int px, int py, int type) {
        if (altSprite != null) {
            SpriteMap sprite = altSprite.getMap();
            // Types 3, 4 and 5 draw nothing, and neither does an actor without altSprite.
            if (type != 3 && type != 4 && type != 5) {
                if (type == 28) {
                    updateBeam();
                    int length = attrs[20];
                    // The beam end is the screen position plus attrs[20] along angle attrs[16],
                    // with the fixed-point products converted by fixedToInt.
                    int endX = screenX + GLLib.fixedToInt(GLLib.cos(attrs[16]) * length);
                    int endY = screenY + GLLib.fixedToInt(length * GLLib.sin(attrs[16]));
                    GameCore.drawBeam(g, GameCore.getAsset(2, 3), screenX, screenY, endX, endY, 16777215, 75, 40);
                } else {
                    // Each step moves 3 units opposite to angle attrs[16], so the copies trail
                    // behind the direction of travel.
                    int stepX = GLLib.cos(attrs[16]) * -3;
                    int stepY = GLLib.sin(attrs[16]) * -3;
                    int frame;
                    // For type 0, power levels 4 to 7 select frames 0 to 3, and any other level
                    // selects frame 2; type 7 takes its frame from attrs[30].
                    if (type == 0) {
                        if (GameCore.player.powerLevel == 4) {
                            frame = 0;
                        } else if (GameCore.player.powerLevel == 5) {
                            frame = 1;
                        } else if (GameCore.player.powerLevel == 6) {
                            frame = 2;
                        } else if (GameCore.player.powerLevel == 7) {
                            frame = 3;
                        } else {
                            frame = 2;
                        }
                    } else if (type == 7) {
                        frame = attrs[30];
                    } else {
                        frame = 2;
                    }
                    // Angles strictly between 160 and 224 shorten the trail by 2 on each call,
                    // down to a floor of 2, so the loop always paints at least two copies.
                    if (attrs[16] > 160 && attrs[16] < 224) {
                        attrs[20] -= 2;
                    }
                    if (attrs[20] < 2) {
                        attrs[20] = 2;
                    }
                    for (int n = 0; n < attrs[20]; n++) {
                        // Alpha falls linearly along the trail; with attrs[20] at 4 the copies get
                        // 128, 96, 64 and 32.
                        sprite.setAlpha(0, (attrs[20] - n) * 128 / attrs[20]);
                        px += stepX;
                        py += stepY;
                        sprite.paintFrame(g, frame, 0, GameCore.toScreenX(px), GameCore.toScreenY(py), 0);
                    }
                    // Restores full opacity so later paints with this sprite map are not left
                    // faded.
                    sprite.setAlpha(0, 255);
                }
            }
        }
    }

    private void turnToActor(Actor other) {
        if (other != null) {
            turnTo(other.x, other.y);
        }
    }

    /**
     * Returns false for a negative id or an unknown actor. A kind 17 actor is still activated but
     * also reports false.
     */
    private boolean activateLinked(int actorId, boolean copyPosition) {
        if (actorId >= 0) {
            Actor linked = GameCore.getActorById(actorId);
            if (linked != null) {
                boolean result = true;
                if (linked.kind == 17) {
                    result = false;
                }
                linked.activate();
                // Copying the timer together with x and y keeps the linked actor in the same draw
                // layer as this one.
                if (copyPosition) {
                    linked.x = x;
                    linked.y = y;
                    linked.timer = timer;
                    // Flag 512 is mirrored onto the linked actor: added when this actor has it,
                    // cleared otherwise.
                    if (hasFlag2(512)) {
                        linked.addFlag(512);
                        return result;
                    }
                    linked.clearFlag(512);
                }
                return result;
            }
        }
        return false;
    }

    // Draw order: layer first, then depth, then x.
    private static boolean hasHigherPriority(Actor first, Actor second) {
        // sortPending moves the actor for which this returns true toward the end of the list. When
        // timer, depth and x are all equal the result is false, so the pair keeps its order.
        return first.timer > second.timer || first.timer == second.timer && GameCore.getDepth(first) > GameCore.getDepth(second)
                || first.timer == second.timer && GameCore.getDepth(first) == GameCore.getDepth(second) && first.x > second.x;
    }

    static void resetPending() {
        activeCount = 0;
    }

    // Bubble sort of the pending actors by draw order.
    static void sortPending() {
        // Adjacent entries swap only on strictly higher priority, and the loop stops after the
        // first pass with no swap, so an already ordered list costs one pass.
        short[] indexes = activeIndexes;
        int count = activeCount;
        for (int pass = 0; pass < count - 1; pass++) {
            boolean sorted = true;
            for (int n = 0; n < count - 1 - pass; n++) {
                short current = indexes[n];
                short next = indexes[n + 1];
                if (hasHigherPriority(GameCore.actors[current], GameCore.actors[next])) {
                    indexes[n] = next;
                    indexes[n + 1] = current;
                    sorted = false;
                }
            }
            if (sorted) {
                break;
            }
        }
    }

    public static boolean refreshDirty() {
        boolean changed = false;
        for (int n = 0; n < activeCount; n++) {
            Actor actor = GameCore.actors[activeIndexes[n]];
            // Flag 1024 picks the pass: flagged actors are handled only in the top-layer pass, and
            // others only outside it. Actors without an animator are skipped.
            if (actor.animator != null
                    && (GameCore.isTopLayerPass() && actor.hasFlag2(1024) || !GameCore.isTopLayerPass() && !actor.hasFlag2(1024))
                    && (actor.dirty || GameCore.forceRedraw)) {
                actor.dirty = false;
                changed = true;
            }
        }
        // forceRedraw applies to every actor in this call and is cleared after it, so it covers
        // one pass only.
        GameCore.forceRedraw = false;
        return changed;
    }

    // Applies the movement and restores the axes that run into a blocked tile.
    private boolean revertBlockedMove() {
        // Moves first, then tests the tiles next to the new position. A blocked axis snaps back to
        // its old coordinate, so the actor can slide along a wall.
        int oldX = x;
        int oldY = y;
        applyMotion();
        updateNeighborTiles();
        boolean blockedLeft;
        boolean blockedDown;
        boolean blockedUp;
        boolean blockedRight;
        // An empty hit box reads the tile values at 9 to 12 instead of 0 to 3.
        if (GameCore.isEmptyRect(hitRect)) {
            blockedLeft = velX < 0 && !isPassable(hotZone[10]);
            blockedRight = velX > 0 && !isPassable(hotZone[11]);
            blockedUp = velY < 0 && !isPassable(hotZone[9]);
            blockedDown = velY > 0 && !isPassable(hotZone[12]);
        } else {
            blockedLeft = velX < 0 && !isPassable(hotZone[0]);
            blockedRight = velX > 0 && !isPassable(hotZone[2]);
            blockedUp = velY < 0 && !isPassable(hotZone[1]);
            blockedDown = velY > 0 && !isPassable(hotZone[3]);
        }
        // With velX 5, velY -3 and only the right tile blocked, x is restored, y keeps its move,
        // and the method returns true.
        if (blockedLeft || blockedRight) {
            x = oldX;
        }
        if (blockedUp || blockedDown) {
            y = oldY;
        }
        return blockedLeft || blockedRight || blockedUp || blockedDown;
    }

    private int rateCurrentTarget() {
        // Rates the player when no target is set.
        return rateTarget(target != null ? target : GameCore.player, 0, 0);
    }

    private boolean absorbProjectileHits() {
        setHitMode(0);
        int n = 0;
        while (n < GameCore.projectileCount) {
            Actor shot = GameCore.projectiles[n];
            // Skips removed shots, shots already in state 2, the listed projectile types and shots
            // outside the attack box.
            if (shot == null || shot.state == 2 || shot.attrs[0] == 8 || shot.attrs[0] == 5 || shot.attrs[0] == 9
                    || shot.attrs[0] == 11 || shot.attrs[0] == 28 || shot.attrs[0] == 20 || shot.attrs[0] == 21
                    || shot.attrs[0] == 22 || shot.attrs[0] == 23 || shot.attrs[0] == 16 || shot.attrs[0] == 7
                    || shot.attrs[0] == 29 || !GameCore.intersects(shot, attackRect)) {
                n++;
                continue;
            }
            if (kind == 12) {
                shot.attrs[19] = 2;
            }
            // The base damage for the shot type is scaled by attrs[22] as a percentage, then cut
            // to 70 percent for each hit the shot has already spent.
            int damage = getProjectileDamage(shot.attrs[0]) * shot.attrs[22] / 100;
            if (shot.attrs[32] > 0) {
                int used = shot.attrs[32] - shot.attrs[31];
                // With base 50, attrs[22] 100, attrs[32] 3 and attrs[31] 1, two hits are spent and
                // the damage goes from 50 to 35 to 24.
                for (int k = 0; k < used; k++) {
                    damage = damage * 7 / 10;
                }
            }
            applyProjectileHit(this, damage, 0, shot.attrs[3], shot.attrs[4], shot.attrs[0], shot.attrs[23]);
            // Each hit uses one charge; at zero the shot goes to state 2, which the skip test
            // above ignores.
            if (--shot.attrs[31] <= 0) {
                shot.state = 2;
            }
            // At most one shot is absorbed per call.
            return true;
        }
        return false;
    }

    public static void syncMarkers() {
        for (int n = 0; n < adCount; n++) {
            // Each node whose parentX is 0 or more writes its own id into the parentY of the node
            // with that id. When several children name the same parent, the last one in pool order
            // wins.
            if (adPool[n] != null && adPool[n].parentX >= 0) {
                PathNode parent = findAdById(adPool[n].parentX);
                if (parent != null) {
                    parent.parentY = adPool[n].id;
                }
            }
        }
    }

    private void setHealth(int value) {
        // Negative values are stored as 0, so attrs[1] never goes below zero.
        int health = value < 0 ? 0 : value;
        attrs[1] = health;
    }

    private void changeState(int newState) {
        // prevState always records the state being left, even when the new state equals the old
        // one.
        prevState = state;
        state = newState;
        switch (newState) {
            case 1:
                resetMotion();
                playAnim(0, -1);
                break;
            case 2:
                playAnim(10, -1);
                break;
            case 3:
                attrs[20] = GameRules.getCountRoll();
                // This flag stops triggerDefense from firing again until saveDeathValue clears it.
                addFlag(536870912);
                storedValue = 1;
                resetMotion();
                break;
            case 4:
                playAnim(25, 1);
                break;
            case 5:
                stopMovement();
                // State 5 requires anchor to be set.
                moveTo(anchor.x, anchor.y);
                playAnim(102, -1);
                break;
            case 6:
                attrs[30] = 1;
                playAnim(102, 1);
                break;
            case 7:
                resetMotion();
                playAnim(147, 1);
                break;
            case 8:
                playAnim(142, 1);
                break;
            case 9:
                playAnim(0, -1);
                break;
            case 10:
                playAnim(97, 1);
                break;
            case 11:
                stopMovement();
                playAnim(102, 1);
                break;
            case 12:
                playAnim(107, 1);
                break;
            case 13:
                playAnim(112, -1);
                break;
            case 14:
                playAnim(117, 1);
                break;
            case 15:
                resetMotion();
                playAnim(30, 1);
                break;
            case 16:
                setHealth(0);
                resetMotion();
                saveDeathValue();
                playAnim(152, 1);
                break;
            case 17:
                attrs[13] = 160;
                break;
            case 18:
                {
                    resetMotion();
                    playAnim(127, 1);
                    attrs[21] = x;
                    attrs[22] = y;
                    // State 18 requires target to be set. attrs[21] to attrs[28] store the jump
                    // start, the end, and a midpoint x whose y is the smaller of the two y values
                    // minus 92160, plus a zeroed counter and the current angle.
                    attrs[25] = target.x;
                    attrs[26] = target.y;
                    attrs[23] = (attrs[21] + attrs[25]) / 2;
                    attrs[24] = (attrs[22] < attrs[26] ? attrs[22] : attrs[26]) - 92160;
                    attrs[27] = 0;
                    attrs[28] = getAngle();
                    setJumpTarget(target.x, target.y);
                    Actor spawned = GameCore.spawnActor(target.x, target.y, 12, 202);
                    if (spawned != null) {
                        // One timer below the target puts the spawned actor in a lower draw layer,
                        // so sortPending places it before the target.
                        spawned.timer = target.timer - 1;
                    }
                    break;
                }
            case 19:
                playAnim(132, 1);
                break;
            case 20:
                GameCore.playSound(27);
                GameCore.startEffect(10, 10, 16);
                playAnim(137, 1);
                break;
            case 21:
                playAnim(10, -1);
                break;
            case 22:
                playAnim(45, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Unlisted types, including 2, return frame 0.
     */
    private static int getAttackFrame(int type) {
        int frame = 0;
        switch (type) {
            case 0:
                frame = 4;
                break;
            case 1:
                frame = 24;
                break;
            case 3:
                frame = 16;
                break;
            case 4:
                frame = 32;
                break;
            case 5:
                frame = 51;
                break;
            case 6:
                frame = 59;
                break;
            case 7:
                frame = 63;
                break;
            case 8:
                frame = 71;
                break;
            case 9:
                frame = 67;
                break;
            default:
                break;
        }
        return frame;
    }

    /**
     * Unlisted types return 0 damage.
     */
    private static int getBaseDamage(int type) {
        int damage = 0;
        switch (type) {
            case 0:
                damage = 10;
                break;
            case 1:
                damage = 35;
                break;
            case 2:
                damage = 15;
                break;
            case 3:
                damage = 20;
                break;
            case 4:
                damage = 15;
                break;
            case 5:
                damage = 15;
                break;
            case 6:
                damage = 50;
                break;
            case 7:
                damage = 50;
                break;
            case 8:
                damage = 2;
                break;
            case 9:
                damage = 2;
                break;
            default:
                break;
        }
        return damage;
    }

    private static boolean isConditionMet(int condition) {
        boolean met;
        switch (condition) {
            case 0:
                // Conditions 0, 1, 4 and 5 each pass when the player holds any one of four item
                // ids. Unknown conditions always pass.
                met = GameCore.player.findItem(0) != -1 || GameCore.player.findItem(1) != -1
                        || GameCore.player.findItem(2) != -1 || GameCore.player.findItem(3) != -1;
                break;
            case 1:
                met = GameCore.player.findItem(4) != -1 || GameCore.player.findItem(5) != -1
                        || GameCore.player.findItem(6) != -1 || GameCore.player.findItem(7) != -1;
                break;
            case 2:
                met = !GameCore.isRestricted() && !GameCore.isOverridden();
                break;
            case 3:
                met = GameCore.player.isUpgradeReady();
                break;
            case 4:
                met = GameCore.player.findItem(8) != -1 || GameCore.player.findItem(9) != -1
                        || GameCore.player.findItem(10) != -1 || GameCore.player.findItem(11) != -1;
                break;
            case 5:
                met = GameCore.player.findItem(16) != -1 || GameCore.player.findItem(17) != -1
                        || GameCore.player.findItem(18) != -1 || GameCore.player.findItem(19) != -1;
                break;
            case 6:
                met = GameCore.player.isBoostReady();
                break;
            case 7:
                met = GameCore.player.isSpecialReady();
                break;
            default:
                met = true;
                break;
        }
        return met;
    }

    // Takes the movement of the current animation frame, mirrored by the flip flags.
    private void updateFrameMotion() {
        if (getLayerIndex() >= 0 && getClampedFrame() >= 0) {
            // The absolute frame is the layer's first frame from frameTable plus the clamped frame
            // index. Offsets are shifted left by 8, multiplying them by 256.
            int frame = animator.getMap().frameTable[getLayerIndex()] + getClampedFrame();
            moveX = animator.getMap().getFrameOffsetX(frame) << 8;
            // Flip bit 1 mirrors the x offset and bit 2 mirrors the y offset. When the layer or
            // frame is negative, the previous moveX and moveY are kept.
            if ((flipFlags & 1) != 0) {
                moveX = -moveX;
            }
            moveY = animator.getMap().getFrameOffsetY(frame) << 8;
            if ((flipFlags & 2) != 0) {
                moveY = -moveY;
            }
        }
    }

    private int getClampedFrame() {
        int frame = getFrameIndex();
        // Clamps to the last frame: a count of 5 with index 7 gives 4. A count of 0 gives -1,
        // which makes updateFrameMotion skip the frame.
        return frame >= getFrameCount() ? getFrameCount() - 1 : frame;
    }

    private boolean updateEffect() {
        boolean running;
        if (effect != null) {
            // Returns true even on the call where the effect finishes and is dropped; false comes
            // back only when no effect was set.
            effect.update(GLLib.frameTime);
            if (effect.isFinished()) {
                effect = null;
            }
            running = true;
        } else {
            running = false;
        }
        return running;
    }

    private void triggerDefense() {
        boolean ready;
        // Only kinds 1, 22 and 41 can defend, and none of them while flag 536870912 is set. Kind
        // 41 also refuses in states 3, 12, 13 and 14 or while inactive.
        switch (kind) {
            case 1:
                ready = !hasFlag2(536870912) && canCounter();
                break;
            case 22:
                ready = !hasFlag2(536870912) && canGuard();
                break;
            case 41:
                ready = !hasFlag2(536870912) && isActive() && state != 12 && state != 13 && state != 14 && state != 3;
                break;
            default:
                ready = false;
                break;
        }
        if (ready) {
            switch (kind) {
                case 1:
                    addAction(20);
                    break;
                case 22:
                    startGuard(10);
                    break;
                case 41:
                    changeState(3);
                    break;
                default:
                    break;
            }
        }
    }

    private void saveDeathValue() {
        switch (kind) {
            case 1:
                storedValue = attrs[1];
                break;
            case 22:
                storedValue = attrs[21];
                break;
            case 41:
                storedValue = attrs[6];
                break;
            default:
                break;
        }
        // Clears the flag that changeState(3) sets, so triggerDefense can fire again.
        clearFlag(536870912);
    }

    static void resetCounter() {
        globalCounter = 0;
    }

    static void clearPending() {
        // Unlike resetPending, this also zeroes every stored index.
        for (int n = 0; n < activeIndexes.length; n++) {
            activeIndexes[n] = 0;
        }
        activeCount = 0;
    }

    private static int getCost(Actor actor) {
        int cost;
        if (actor == null) {
            cost = 0;
        } else if (actor.kind == 0) {
            cost = 300;
        } else {
            // Non-player actors also advance the phase when the current phase is 6, as a side
            // effect of the lookup.
            if (GameCore.getPhase(GameCore.phaseIndex) == 6) {
                GameCore.advancePhase();
            }
            cost = 30;
        }
        return cost;
    }

    static int centerY(int[] rect) {
        // Midpoint of entries 1 and 3, rounded down in the same way as centerX.
        return rect[1] + rect[3] >> 1;
    }

    // Formats milliseconds as "mm : ss", followed by " . hh" hundredths unless secondsOnly is set.
    public static String formatTime(int millis, boolean secondsOnly) {
        // 65432 ms gives 65 seconds and 1 minute, which becomes "01 : 05", and then hundredths
        // 6543 % 100 = 43, which gives "01 : 05 . 43".
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        // Minutes of 100 or more print all digits. Zero or negative input prints "00", and a
        // negative second or hundredth part also prints "00".
        String minuteText = minutes <= 0 ? "00"
                : minutes < 10 ? new StringBuffer().append("0").append(Integer.toString(minutes)).toString()
                : Integer.toString(minutes);
        String prefix = new StringBuffer().append(minuteText).append(" : ").toString();
        int secondPart = seconds % 60;
        String text;
        if (secondPart <= 0) {
            text = new StringBuffer().append(prefix).append("00").toString();
        } else if (secondPart < 10) {
            text = new StringBuffer().append(prefix).append("0").append(Integer.toString(secondPart)).toString();
        } else {
            text = new StringBuffer().append(prefix).append(Integer.toString(secondPart)).toString();
        }
        if (!secondsOnly) {
            String withSeconds = new StringBuffer().append(text).append(" . ").toString();
            int hundredths = millis / 10 % 100;
            if (hundredths <= 0) {
                text = new StringBuffer().append(withSeconds).append("00").toString();
            } else if (hundredths < 10) {
                text = new StringBuffer().append(withSeconds).append("0").append(Integer.toString(hundredths)).toString();
            } else {
                text = new StringBuffer().append(withSeconds).append(Integer.toString(hundredths)).toString();
            }
        }
        return text;
    }
}
