/*
 * Actor holds the state of one game object: an 8.8 fixed-point world position moved by per-frame
 * velocity and acceleration, a pixel screen position derived from it and the map scroll, a bit set
 * in flags, and an int array params whose slots mean different things per kind. Motion flows from
 * applyMotion or moveBy into posX/posY, then updateDrawPosition turns it into drawX/drawY, which
 * paint and drawHealthBar use. markDead, release and releaseControl each clear GameCore's focus
 * reference, and markDead and releaseControl also drop the player's held object, when these point
 * at this actor. handleKey and hasClearPath change flags 512, 16384 and 32768 together with timer.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import app.graphics.Graphics;

class Actor {

    /**
     * Shared by every actor; refreshLinks sets it to 90000 when it is not positive, or to
     * params[9] * 1000 for kind 104 variant 27.
     */
    public static int actionTimer;

    /**
     * Shared by every actor; refreshLinks increments it on the first restore of a partnered kind
     * 20 and applies state 9 on later restores while it is nonzero.
     */
    public static int bounceCount;

    /**
     * setState3 copies the old value into prevState before replacing it.
     */
    int state;

    int prevState;

    int kind;

    // World position in 8.8 fixed point.
    int posX;

    int posY;

    /**
     * Height in 8.8 fixed point; paint draws at drawY minus its pixel value, so a larger height
     * lifts the sprite.
     */
    private int posZ;

    /**
     * A negative value makes isOffscreen true; checkAttackTrigger skips every kind 3 object while
     * this exceeds 7680.
     */
    int depth;

    /**
     * Velocity in 8.8 units per frame, added into posX by applyMotion.
     */
    int deltaX;

    int deltaY;

    /**
     * Acceleration for the next applyMotion call, which consumes it and resets it to zero.
     */
    int accX;

    int accY;

    // Screen position in pixels.
    int drawX;

    int drawY;

    private int drawZ;

    /**
     * Bits read here include 1 (sprite flip), 4, 8, 16 (frozen), 32 (control released), 64, 512
     * (mirrored), 1024, 16384, 32768 and 0x10000 (set by markDead).
     */
    int flags;

    /**
     * Slots are read by index per kind; for example applyDamage treats params[6] as health and the
     * team checks read params[8].
     */
    int[] params;

    /**
     * Counts down in tickCooldown and stops at zero; startCooldown only restarts it from zero.
     */
    int cooldown;

    /**
     * Read as left, top, right, bottom in 8.8 units; updateTiles calls setHitMode(1) before
     * reading it.
     */
    int[] hitBox;

    /**
     * applyDamage reads it after setHitMode(0) and uses its centre for a hit effect.
     */
    int[] hitRect;

    /**
     * Palette passed to the animator by paint, except when the animator draws GameCore.sprites[6].
     */
    private int phase;

    /**
     * handleKey and hasClearPath set it to 70 in mirrored mode and 20 otherwise; getEffectiveTimer
     * replaces the value 95.
     */
    int timer;

    int uniqueId;

    Actor parent;

    MapSoundRenderer animator;

    MapSoundRenderer altSprite;

    SpeechBubble animator2;

    /**
     * A non-null value is what hasPath reports, which blocks isFreeToMove and canMove.
     */
    ScriptPlayer effect;

    /**
     * Child actor; markDead and detachChild kill it with this one, and attachChild and
     * setChildPassive switch its flags.
     */
    Actor attached;

    /**
     * Cache filled lazily by getFollowTarget from params[5].
     */
    Actor followTarget;

    /**
     * Key 16 starts a mirrored choice (flag 16384) and key 13 a confirm step (flag 32768), both
     * only in normal or mirrored mode. A pending 16384 is resolved by 12 (mirrored, timer 70) or 1
     * (normal, timer 20). A pending 32768 accepts 12 only when mirrored and 1 only when not, else
     * returns false and stays set. Otherwise the result says whether the key belongs to the set
     * for the current mode.
     */
    final boolean handleKey(int keyCode) {
        if (keyCode == 16 && (isNormal() || hasFlag(512))) {
            addFlag(16384);
            timer = 70;
            return true;
        }
        if (!hasFlag(32768) && keyCode == 13 && (isNormal() || hasFlag(512))) {
            addFlag(32768);
            return true;
        }
        if (hasFlag(16384) && (keyCode == 12 || keyCode == 1)) {
            if (keyCode == 12) {
                addFlag(512);
                timer = 70;
            } else if (keyCode == 1) {
                clearFlag(512);
                timer = 20;
            }
            clearFlag(16384);
            return true;
        } else if (hasFlag(32768) && (keyCode == 12 || keyCode == 1)) {
            if (hasFlag(512) && keyCode == 1) {
                return false;
            }
            if (!hasFlag(512) && keyCode == 12) {
                return false;
            }
            clearFlag(32768);
            return true;
        } else if (hasFlag(512)) {
            return keyCode == 12 || keyCode == 13 || keyCode == 18 || keyCode == 19 || keyCode == 20 || keyCode == 21;
        } else {
            return keyCode == 1 || keyCode == 15 || keyCode == 4 || keyCode == 5 || keyCode == 6 || keyCode == 7 || keyCode == 13 || keyCode == 15;
        }
    }

    /**
     * Side effects run before the state is stored, so prevState receives the state that was active
     * beforehand.
     */
    public final void setState3(int state) {
        switch (state) {
            case 2:
                GameCore.playSound(16);
                if (checkReachable(3)) {
                    GameCore.alertTarget = -1;
                    GameCore.refreshAlert();
                }
                // A stored -1 means no limit: params[1] becomes Integer.MAX_VALUE instead of
                // copying params[2].
                if (params[2] == -1) {
                    params[1] = Integer.MAX_VALUE;
                } else {
                    params[1] = params[2];
                }
                // A positive params[6] is a script id; the started ScriptPlayer makes hasPath true
                // until effect is cleared.
                if (params[6] > 0) {
                    effect = new ScriptPlayer();
                    effect.start(ScriptPlayer.indexOfScript(params[6]));
                    effect.clearSkip();
                    updateSpeech();
                }
                break;
            case 3:
                params[3] = params[4];
                break;
            default:
                break;
        }
        prevState = this.state;
        this.state = state;
    }

    /**
     * Only acts in state 0 on an actor that isDefunct rejects; type 8 needs isTouchable and type
     * 17 needs canAct2. Health in params[6] drops by dmg, notifyDamaged always runs, and the kill
     * path follows when health reaches zero or below, e.g. 5 minus 7 gives -2.
     */
    public final void applyDamage(int src, int hitType, int dmg, int dmgType, int icon) {
        if ((state == 0) && !isDefunct(this)) {
            if ((dmgType == 8) && !isTouchable()) {
                return;
            }
            if ((dmgType == 17) && !canAct2()) {
                return;
            }
            GLLib.angleOf(src, hitType);
            params[6] -= dmg;
            if (dmgType == 1) {
                playSlot(3);
            } else if (icon >= 0 && dmgType != 17 && dmgType != 8) {
                setHitMode(0);
                if (!GameCore.isEmptyRect(hitRect)) {
                    GameCore.spawnEffect(GameCore.midpoint(
                      hitRect[0],
                      hitRect[2]), GameCore.midpoint(
                      hitRect[1],
                      hitRect[3]), 22, 0);
                }
            }
            if (params[0] == 6) {
                playSlot(0);
            }
            GameCore.notifyDamaged(this);
            // Health is not clamped, so a later hit while still in state 0 reaches this branch
            // again.
            if (params[6] <= 0) {
                GameCore.playSound(34);
                GameCore.notifyKilled(this);
            }
        }
    }

    public final void resetVelocityX() {
        deltaX = 0;
        accX = 0;
    }

    public final void resetVelocityY() {
        deltaY = 0;
        accY = 0;
    }

    public final void resetMotion() {
        deltaX = 0;
        deltaY = 0;
        accX = 0;
        accY = 0;
    }

    final boolean isOffscreen() {
        return depth < 0;
    }

    /**
     * Acceleration is added to velocity first, then velocity to position. In slow motion both
     * steps are divided by slowFactor: deltaX 512 with factor 2 moves 256 units, one pixel.
     * Truncating division drops small values, so deltaX 1 with factor 2 moves nothing.
     * Acceleration must be supplied again before every call.
     */
    final void applyMotion() {
        if (GameCore.slowMotion) {
            deltaX += accX / GameCore.slowFactor;
            deltaY += accY / GameCore.slowFactor;
            posX += deltaX / GameCore.slowFactor;
            posY += deltaY / GameCore.slowFactor;
        } else {
            deltaX += accX;
            deltaY += accY;
            posX += deltaX;
            posY += deltaY;
        }
        accX = 0;
        accY = 0;
    }

    /**
     * Sets the removal bit, lets GameCore know a removal is pending, and clears focus, tracking
     * and the player's held object when they refer to this actor.
     */
    final void markDead() {
        flags |= 0x10000;
        GameCore.removalPending = true;
        if (GameCore.focusedActor != null && GameCore.focusedActor == this) {
            GameCore.focusedActor = null;
            GameCore.setFocus(GameCore.focusFallback);
        }
        if (GameCore.trackedActor != null && GameCore.trackedActor == this) {
            Timer2.stop();
        }
        if (kind == 104 && params[2] == 7) {
            GameCore.player.heldObject = null;
        }
        // For kind 11 every kind 11 actor linked to this id, through params[5] or its own
        // uniqueId, is marked too, including this one.
        if (kind == 11) {
            int trapId = uniqueId;
            for (int k = 0; k < GameCore.actorCount; k++) {
                Actor entity = GameCore.actors[k];
                if (entity != null
                        && entity.kind == 11
                        && (entity.params[5] == trapId || entity.uniqueId == trapId)) {
                    entity.flags |= 0x10000;
                }
            }
        }
        // Recurses, so a chain of attached children is killed down to its end.
        if (attached != null) {
            attached.markDead();
            attached = null;
        }
    }

    /**
     * Drops the renderer references without setting any flag; only animator2 gets an explicit free
     * call.
     */
    final void release() {
        if (GameCore.trackedActor != null && GameCore.trackedActor == this) {
            Timer2.stop();
        }
        if (GameCore.focusedActor != null && GameCore.focusedActor == this) {
            GameCore.focusedActor = null;
            GameCore.setFocus(GameCore.focusFallback);
        }
        animator = null;
        altSprite = null;
        effect = null;
        if (animator2 != null) {
            animator2.free();
            animator2 = null;
        }
    }

    final boolean canAct() {
        return !hasFlag(32);
    }

    final boolean isFrozen() {
        return hasFlag(16);
    }

    /**
     * Undoes releaseControl: runs only while flag 32 is set and clears 32, 16 and 64 before the
     * per-kind restores.
     */
    final void refreshLinks() {
        if (!canAct()) {
            clearFlag(32);
            clearFlag(16);
            clearFlag(64);
            if (kind == 20) {
                if (hasPartner()) {
                    if (bounceCount != 0) {
                        applyState(9);
                    } else {
                        bounceCount++;
                    }
                }
            }
            if (kind == 101) {
                addFlag(4);
            }
            if (kind == 100 && params[0] == 6) {
                addFlag(4);
                if (actionTimer <= 0) {
                    actionTimer = 90000;
                }
            } else if (kind == 104 && params[2] == 27) {
                addFlag(8);
                addFlag(4);
                actionTimer = params[9] * 1000;
            }
        }
    }

    /**
     * Kind 20 never gets flag 32; instead its state and params[5] change. With a partner, state 1
     * moves this actor to 7 and marks the partner with 2, while states 2 or 3 move the partner to
     * 7. Solo or final forms go from 11 to 7, die from 12 and stay in 10.
     */
    final void releaseControl() {
        if (kind == 20) {
            if (hasPartner()) {
                Actor partnerEnemy = findTrackedById(params[6]);
                if (state == 1) {
                    applyState(7);
                    if (partnerEnemy != null) {
                        partnerEnemy.params[5] = 2;
                    }
                } else if (state == 2 || state == 3) {
                    if (partnerEnemy != null) {
                        partnerEnemy.applyState(7);
                    }
                    params[5] = 2;
                }
            } else if (isSoloForm() || isFinalForm()) {
                params[5] = 3;
                if (state == 11) {
                    applyState(7);
                } else if (state != 10) {
                    if (state == 12) {
                        markDead();
                    }
                }
            }
        } else {
            // Any other kind is switched off by flag 32, which makes canAct false until
            // refreshLinks.
            flags |= 0x20;
            if (kind == 100 && params[0] == 6) {
                flags &= ~4;
            }
            if (GameCore.focusedActor != null && GameCore.focusedActor == this) {
                GameCore.focusedActor = null;
                GameCore.setFocus(GameCore.focusFallback);
            }
            if (GameCore.trackedActor != null && GameCore.trackedActor == this) {
                Timer2.stop();
            }
            if (kind == 104 && params[2] == 7) {
                GameCore.player.heldObject = null;
            }
        }
    }

    // Converts the fixed-point world position into screen pixels.
    final void updateDrawPosition() {
        // Example: posX 0x1400 (20 px) with scroll 5 gives drawX 15.
        drawX = (posX >> 8) - MapSoundRenderer.getScrollX(0);
        drawY = (posY >> 8) - MapSoundRenderer.getScrollY(0);
        drawZ = posZ >> 8;
    }

    // Converts the screen position back into fixed-point world coordinates.
    final void restoreWorldPosition() {
        // Addition binds tighter than the shift, so this is (drawX + scroll) << 8, the inverse of
        // updateDrawPosition: drawX 15 with scroll 5 gives 20 << 8.
        posX = drawX + MapSoundRenderer.getScrollX(0) << 8;
        posY = drawY + MapSoundRenderer.getScrollY(0) << 8;
        posZ = drawZ << 8;
    }

    final int getTimer() {
        return timer;
    }

    /**
     * The value 95 is a marker that kinds 0, 27 and 8 replace with their own params slot; other
     * kinds get 95 back.
     */
    final int getEffectiveTimer() {
        return timer != 95 ? timer
                : kind == 0 ? params[39]
                : kind == 27 ? params[35]
                : kind == 8 ? params[20]
                : timer;
    }

    /**
     * Tile samples from updateTiles: 0 to 3 left, top, right, bottom edges; 4 to 7 corners; 8
     * centre; 9 up, 10 left, 11 right and 12 down neighbours.
     */
    int[] resources = new int[13];

    /**
     * Returns null when there is no animator and spriteIndexByKind is negative for this kind.
     */
    final SpriteRenderer getLayer() {
        SpriteRenderer spriteMap = null;
        if (animator != null) {
            spriteMap = animator.getMap();
        } else if (GameCore.spriteIndexByKind[kind] >= 0) {
            spriteMap = GameCore.sprites[GameCore.spriteIndexByKind[kind]];
        }
        return spriteMap;
    }

    // Tiles are 36 pixels wide.
    final int updateCenterTile() {
        // Example: posX 100 << 8 gives column 100 / 36 = 2; division truncates toward zero, so -10
        // px also lands in column 0.
        int col = (posX >> 8) / 36;
        int row = (posY >> 8) / 36;
        resources[8] = GameCore.tileAt(col, row);
        return resources[8];
    }

    // Samples the tiles under the hit box corners, the centre and its four neighbours.
    public final void updateTiles() {
        // Refreshes hitBox first so the edge rows and columns match the current pose.
        setHitMode(1);
        int col = (posX >> 8) / 36;
        int row = (posY >> 8) / 36;
        int topRow = (hitBox[1] >> 8) / 36;
        int bottomRow = (hitBox[3] >> 8) / 36;
        int leftCol = (hitBox[0] >> 8) / 36;
        int rightCol = (hitBox[2] >> 8) / 36;
        resources[1] = GameCore.tileAt(col, topRow);
        resources[3] = GameCore.tileAt(col, bottomRow);
        resources[0] = GameCore.tileAt(leftCol, row);
        resources[2] = GameCore.tileAt(rightCol, row);
        resources[4] = GameCore.tileAt(leftCol, topRow);
        resources[5] = GameCore.tileAt(rightCol, topRow);
        resources[6] = GameCore.tileAt(leftCol, bottomRow);
        resources[7] = GameCore.tileAt(rightCol, bottomRow);
        resources[8] = GameCore.tileAt(col, row);
        resources[10] = GameCore.tileAt(col - 1, row);
        resources[11] = GameCore.tileAt(col + 1, row);
        resources[9] = GameCore.tileAt(col, row - 1);
        resources[12] = GameCore.tileAt(col, row + 1);
    }

    /**
     * Reads only the cached centre tile, so updateCenterTile or updateTiles must run first;
     * mirrored mode (flag 512) checks tiles 18 to 21 instead of 4 to 7.
     */
    final boolean isOnBlockedTile() {
        int tile = resources[8];
        if ((flags & 0x200) == 0) {
            return tile == 5
                    || tile == 6
                    || tile == 7
                    || tile == 4;
        }
        return tile == 18
                || tile == 19
                || tile == 20
                || tile == 21;
    }

    final boolean isFlying() {
        return ((flags & 0x800) != 0)
                || kind == 2
                || kind == 108
                || kind == 31;
    }

    /**
     * Copies flag bit 1 into the animator's draw flags.
     */
    final void syncFlip() {
        if (animator != null) {
            if ((flags & 1) != 0) {
                animator.drawFlags |= 1;
            } else if ((flags & 1) == 0) {
                animator.drawFlags &= ~1;
            }
        }
    }

    public final boolean isFlipped() {
        return hasFlag(1024);
    }

    public final boolean isMirrored() {
        return hasFlag(512);
    }

    /**
     * True only when neither 1024 nor 512 is set; handleKey allows its first two steps only here
     * or in mirrored mode.
     */
    public final boolean isNormal() {
        return !hasFlag(1024) && !hasFlag(512);
    }

    // Sums the frame times of the current animation.
    final int getAnimationLength() {
        // Fails with a null sprite when getLayer returns null.
        int animIndex = getLayerIndex();
        int frameCount = getFrameCount();
        SpriteRenderer sprite = getLayer();
        int total = 0;
        for (int frame = 0; frame < frameCount; frame++) {
            total += sprite.getFrameTime(animIndex, frame);
        }
        return total;
    }

    final void detachChild() {
        if (attached != null) {
            attached.markDead();
            attached = null;
        }
    }

    /**
     * The child clears bit 16 and gains bits 8 and 4, and copies this actor's 1024 bit;
     * setChildPassive reverses the first three.
     */
    final void attachChild() {
        if (attached != null) {
            attached.flags &= 0xFFFFFFEF;
            attached.flags |= 8;
            attached.flags |= 4;
            if (hasFlag(1024)) {
                attached.addFlag(1024);
            } else {
                attached.clearFlag(1024);
            }
        }
    }

    final void setChildPassive() {
        if (attached != null) {
            attached.flags |= 0x10;
            attached.flags &= 0xFFFFFFF7;
            attached.flags &= 0xFFFFFFFB;
        }
    }

    /**
     * From state 1, moves to state 2 and zeroes params[19] when the line check over params[8] to
     * params[11] passes, or when a matching object overlaps; the object branches also set
     * params[15] to 14.
     */
    public final void checkAttackTrigger() {
        if (state == 1 && params[0] != 28 && params[0] != 7) {
            if (isLineClear(params[8], params[9], params[10], params[11], 1)) {
                state = 2;
                params[19] = 0;
            } else {
                for (int i = 0; i < GameCore.objectCount; i++) {
                    Actor obj = GameCore.objects[i];
                    if (obj.kind == 3) {
                        if (depth > 7680) {
                            continue;
                        }
                        // Types 8, 9 and 16 match object bit 2, type 0 matches bit 1; any other
                        // type gives 0, which never matches, so kind 3 objects are skipped.
                        int mask = params[0] == 8
                                || params[0] == 9
                                || params[0] == 16
                                ? 2 : params[0] == 0
                                ? 1 : 0;
                        if ((mask & obj.params[7]) == 0 || obj.state != 0) {
                            continue;
                        }
                        if (GameCore.overlapsRect(this, obj.hitRect)) {
                            state = 2;
                            params[19] = 0;
                            params[15] = 14;
                            break;
                        }
                    } else if (obj.kind == 108 && !GameCore.player.hasFlag(1024)) {
                        // True when this actor's parent is the player without a linked actor, or
                        // the player's linked actor lacks flag 512.
                        boolean playerBlind = (parent == GameCore.player
                                && GameCore.player.linkedActor == null)
                                || (GameCore.player.linkedActor != null
                                && !GameCore.player.linkedActor.hasFlag(512));
                        if (playerBlind
                                && GameCore.touchesRect(this, obj.hitBox)
                                && params[0] != 1) {
                            state = 2;
                            params[19] = 0;
                            params[15] = 14;
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void moveToEntity(Actor wp) {
        if (wp != null) {
            setDirection(wp.posX, wp.posY);
        }
    }

    /**
     * A running script (hasPath) always blocks; state 0 and siege types also block.
     */
    public final boolean isFreeToMove() {
        return hasPath() ? false
                : canAct() && !hasFlag(64)
                && !isSiegeType() && state != 0;
    }

    public final boolean isBaseType() {
        return params[0] == 0;
    }

    public final boolean hasPath() {
        return effect != null;
    }

    public final void paint() {
        if (animator != null) {
            if (GameCore.sprites[6] == animator.getMap()) {
                animator.setPalette(0);
            } else {
                animator.setPalette(phase);
            }
            animator.setPosition(drawX, drawY - drawZ);
            animator.render();
        }
    }

    // Maps the sign of the velocity to one of eight directions, or -1 when still.
    final int getMoveDirection() {
        // Directions go clockwise from 0 (up, y negative) to 7 (up-left); only signs count, so
        // deltaX 300, deltaY -5 gives 1.
        return deltaX > 0 ? deltaY > 0 ? 3 : deltaY < 0 ? 1 : 2
                : deltaX < 0 ? deltaY > 0 ? 5 : deltaY < 0 ? 7 : 6 : deltaY > 0 ? 4 : deltaY < 0 ? 0 : -1;
    }

    public final boolean isLocked() {
        return hasFlag(536870912);
    }

    public final boolean hasSpecialKind() {
        return GameCore.kindTable[params[0]] == 55;
    }

    public final boolean isDefaultType() {
        return params[0] == 0;
    }

    public final boolean isVariantEleven() {
        return params[2] == 11;
    }

    public final boolean isBusyState() {
        return state == 15
                || state == 31
                || state == 32
                || state == 33
                || state == 16
                || state == 36
                || state == 12
                || state == 19
                || state == 34
                || state == 13
                || state == 14
                || state == 17
                || state == 18
                || state == 35
                || state == 54
                || state == 56
                || state == 55
                || state == 59
                || state == 60
                || state == 57
                || state == 58
                || state == 62
                || state == 63
                || state == 66
                || state == 67;
    }

    /**
     * The && binds tighter than ?:, so a script blocks jumping only when the level type is not 14;
     * team three never jumps.
     */
    public final boolean canJump() {
        return hasPath()
                && GameCore.levelTypeOf(GameCore.levelIndex) != 14 ? false
                : isTeamThree() ? false
                : canAct()
                && !hasFlag(64)
                && !isBusyState()
                && state != 0
                && state != 40
                && state != 41
                && state != 53
                && state != 47;
    }

    /**
     * True unless isBitSet reports both 16 and 32 in params[16]; the team checks below need it
     * false.
     */
    public final boolean hasBlockingFlag() {
        return !isBitSet(params[16], 16)
                || !isBitSet(params[16], 32);
    }

    public final boolean isTeamZero() {
        return !hasBlockingFlag()
                && params[8] == 0;
    }

    public final boolean isTeamOne() {
        return !hasBlockingFlag()
                && params[8] == 1;
    }

    public final boolean isTeamThree() {
        return !hasBlockingFlag()
                && params[8] == 3;
    }

    public final boolean isTeamFour() {
        return !hasBlockingFlag()
                && params[8] == 4;
    }

    public final boolean isTeamFive() {
        return !hasBlockingFlag()
                && params[8] == 5;
    }

    /**
     * Unlike the checks above, the -Only variants ignore the params[16] bits.
     */
    public final boolean isTeamTwoOnly() {
        return params[8] == 2;
    }

    public final boolean isTeamFiveOnly() {
        return params[8] == 5;
    }

    public final boolean isTeamFourOnly() {
        return params[8] == 4;
    }

    public final boolean canAttack() {
        return canAct() && !hasFlag(64) && state != 0 && state != 4
                && isArmed() && isAwake();
    }

    /**
     * The player's alt mode chooses whether isPassive or isStill is required, and params[4] bit
     * 8192 must also be set.
     */
    public final boolean canInteract() {
        return canAct() && !hasFlag(64) && state == 0 && canAct2()
                && ((isPassive() && !GameCore.player.isAltMode())
                || (isStill() && GameCore.player.isAltMode()))
                && ((params[4] & 8192) != 0);
    }

    public final boolean canMove() {
        if (hasPath()) {
            return false;
        }
        if (isInSpecialMode()) {
            return canAct() && !hasFlag(64)
                    && state == 22;
        }
        return canAct()
                && !hasFlag(64)
                && state != 16
                && state != 17
                && state != 0
                && state != 12
                && state != 14
                && state != 19;
    }

    /**
     * The heading is taken from the vector from wp to this actor and scaled by 2048; the facing
     * index is angleIndex of the velocity turned half a circle, e.g. 2 becomes 6.
     */
    public final void aimAt(Actor wp) {
        int heading = GLLib.angleOf(posX - wp.posX, posY - wp.posY);
        deltaX = GLLib.fromFixedPoint(GLLib.cos(heading) * 2048);
        deltaY = GLLib.fromFixedPoint(GLLib.sin(heading) * 2048);
        setWaitTime((angleIndex(deltaX, deltaY) + 4) % 8);
        addAction(23);
    }

    /**
     * Layer indices 3, 0, 2, 1 map to poses 3, 1, 4, 2; any other index leaves the pose unchanged.
     */
    public final void resetPose() {
        setHitMode(3);
        setHitMode(0);
        setHitMode(1);
        if (getLayerIndex() == 3) {
            setPose(3);
        } else if (getLayerIndex() == 0) {
            setPose(1);
        } else if (getLayerIndex() == 2) {
            setPose(4);
        } else if (getLayerIndex() == 1) {
            setPose(2);
        }
    }

    public final boolean isTriggered() {
        return params[7] == 1;
    }

    /**
     * Restarts only once expired, so repeated calls do not extend a running cooldown.
     */
    public final void startCooldown(int i) {
        if (cooldown <= 0) {
            cooldown = 3;
        }
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void setSpeed(int speed) {
        params[2] = speed;
    }

    /**
     * Same as aimAt at half the magnitude (1024) and with action 22.
     */
    public final void copyFrom(Actor wp) {
        int heading = GLLib.angleOf(posX - wp.posX, posY - wp.posY);
        deltaX = GLLib.fromFixedPoint(GLLib.cos(heading) * 1024);
        deltaY = GLLib.fromFixedPoint(GLLib.sin(heading) * 1024);
        setWaitTime((angleIndex(deltaX, deltaY) + 4) % 8);
        addAction(22);
    }

    public final boolean isHealthZero() {
        return params[6] == 0;
    }

    public final boolean isHealthOne() {
        return params[6] == 1;
    }

    public final boolean isHealthTwo() {
        return params[6] == 2;
    }

    public final void tickCooldown() {
        if (--cooldown <= 0) {
            cooldown = 0;
        }
    }

    public final boolean isCooldownReady() {
        return cooldown <= 0;
    }

    /**
     * In slow motion dx is divided by slowFactor twice and the render delta once: dx 512, factor
     * 2, no render delta moves 128 units.
     */
    final void moveBy(int dx, int dy, int renderDeltaX, int renderDeltaY) {
        if (GameCore.slowMotion) {
            int moveX = dx / GameCore.slowFactor + renderDeltaX;
            int moveY = dy / GameCore.slowFactor + renderDeltaY;
            posX += (moveX / GameCore.slowFactor);
            posY += (moveY / GameCore.slowFactor);
        } else {
            posX = (dx + posX + renderDeltaX);
            posY += (dy + renderDeltaY);
        }
    }

    /**
     * State 0 with button 6 adds 8 - 6 = 2 to sense and shows the actor; state 1 adds 2 for
     * buttons 3 to 5 and 1 for 2 or 6, showing only for 6; other states only set visibility.
     */
    final int turnCorner(int sense, int state, int button) {
        if (state == 0) {
            if (button >= 5) {
                setVisible(true);
                sense += 8 - button;
            } else {
                setVisible(false);
                sense += button;
            }
        } else if (state == 1) {
            if (button >= 3 && button <= 5) {
                sense += 2;
                setVisible(false);
            } else if (button == 2) {
                sense++;
                setVisible(false);
            } else if (button == 6) {
                sense++;
                setVisible(true);
            } else {
                setVisible(false);
            }
        } else if (button >= 5) {
            setVisible(true);
        } else {
            setVisible(false);
        }
        return sense;
    }

    // Walks from start to target one tile at a time and reports whether the target is reached.
    public final boolean hasClearPath(int startX, int startY, int targetX, int targetY) {
        boolean mirrored = hasFlag(512);
        // Time already spent in the current mode, e.g. timer 60 gives 10 and timer 15 gives 5, so
        // switching modes below keeps that elapsed time.
        int phaseTiles = (timer > 20 ? 70 - timer : 20 - timer);
        int dx = targetX - startX;
        int dy = targetY - startY;
        int dist = GLLib.maxOf(
          (GLLib.absValue(dx) >> 8) / 36,
          (GLLib.absValue(dy) >> 8) / 36) + 1;
        int sx = dx / dist;
        int sy = dy / dist;
        PathNode blockedAt = null;
        int cx = startX;
        int cy = startY;
        int i = 0;
        while (true) {
            if (i >= dist) {
                blockedAt = new PathNode(targetX, targetY);
                break;
            }
            cx += sx;
            cy += sy;
            if (!isPassable(cx, cy)) {
                blockedAt = new PathNode(cx, cy);
                break;
            }
            i++;
        }
        PathNode target = new PathNode(targetX, targetY);
        // The start tile resets the mode even when the walk is blocked: 12 forces mirrored, 13
        // sets flag 32768 and keeps the old mode, 1 forces normal.
        int startTile = GameCore.tileAtPixel(startX >> 8, startY >> 8);
        if (startTile == 12) {
            addFlag(512);
            timer = 70 - phaseTiles;
        } else if (startTile == 13) {
            addFlag(32768);
            if (mirrored) {
                addFlag(512);
                timer = 70 - phaseTiles;
            } else {
                clearFlag(512);
                timer = 20 - phaseTiles;
            }
        } else if (startTile == 1) {
            clearFlag(512);
            timer = 20 - phaseTiles;
        }
        return (target.x >> 8) == (blockedAt.x >> 8)
                && (target.y >> 8) == (blockedAt.y >> 8);
    }

    /**
     * A null lookup is not cached, so the search repeats on the next call.
     */
    public final Actor getFollowTarget() {
        if (followTarget == null) {
            followTarget = GameCore.findActorById(params[5]);
        }
        return followTarget;
    }

    /**
     * Skipped for inactive, frozen or flag 64 actors and while a running cutscene is in cinematic
     * mode. Each kind reads its own health slots; kind 20 uses a fixed 220 px bar at 317, 460 and
     * kind 39 fits the bar to its hit box. Other kinds get zero and draw nothing.
     */
    public final void drawHealthBar(Graphics g) {
        if (!hasFlag(64) && canAct() && !isFrozen()) {
            if (GameCore.cutscene != null
                    && GameCore.cutscene.isRunning()
                    && GameCore.cinematicMode) {
                return;
            }
            int curHp;
            int maxHp;
            int barWidth = 70;
            int barX = drawX - 35;
            int barY = drawY;
            int barHeight = 5;
            int color = 0x00FF00;
            switch (kind) {
                case 14:
                    barY -= 120;
                    maxHp = params[1];
                    curHp = params[0];
                    break;
                case 12:
                    if (isArmed() && !isAwake()) {
                        return;
                    }
                    if (hasSubtypeEleven()) {
                        return;
                    }
                    barY += 8;
                    maxHp = params[1];
                    curHp = params[0];
                    break;
                case 20:
                    barY = 460;
                    barHeight = 15;
                    barX = 317;
                    barWidth = 220;
                    maxHp = params[9];
                    curHp = params[8];
                    break;
                case 1:
                    barY -= 120;
                    maxHp = params[4];
                    curHp = params[2];
                    break;
                case 39:
                    maxHp = params[5];
                    curHp = params[6];
                    setHitMode(1);
                    if (!GameCore.isEmptyRect(hitBox)) {
                        barWidth = GLLib.fromFixedPoint(hitBox[2] - hitBox[0]);
                        int hbCenterX = centerX(hitBox);
                        int hbCenterY = centerY(hitBox);
                        barX = (hbCenterX >> 8) - MapSoundRenderer.getScrollX(0)
                                - barWidth / 2;
                        barY = (hbCenterY >> 8) - MapSoundRenderer.getScrollY(0);
                    }
                    break;
                default:
                    curHp = 0;
                    maxHp = 0;
                    break;
            }
            if (maxHp > 0 && curHp > 0) {
                g.setColor(0xFFFFFF);
                GLLib.fillRect(g, barX, barY, barWidth, barHeight);
                g.setColor(0);
                GLLib.drawRect(g, barX, barY, barWidth, barHeight);
                // At a third or less the bar turns red, e.g. 10 of 30.
                if (curHp <= maxHp / 3) {
                    color = 0xFF0000;
                }
                g.setColor(color);
                // Example: width 70, 10 of 30 gives 69 * 10 / 30 = 23 px; at least 1 px is drawn
                // while health is positive.
                int fillWidth = (barWidth - 1) * curHp / maxHp;
                GLLib.fillRect(g,
                  barX + 1,
                  barY + 1,
                  (fillWidth == 0 ? 1 : fillWidth),
                  barHeight - 1);
            }
        }
    }
}
