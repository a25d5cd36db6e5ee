/*
 * Updates and draws a game actor whose position is in 8-bit fixed point over a grid of 36-pixel
 * tiles. stepToward moves the actor straight toward a point, and useCarried uses it to walk a
 * chain of path nodes. When a tile check lets the actor enter a tile, the actor is instead placed
 * at a random spot inside that tile. hasClearPath walks the tiles between two actors with
 * checkTile, carrying a pass state from one tile to the next, and applyPush gives the player and
 * nearby actors a push velocity when hit rectangles overlap. Static fields are shared by every
 * actor: buffers, the blocked rectangles that drawBlocked redraws, and the countdown that
 * drawMessage reads.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import app.graphics.Graphics;

// Game object: movement, path stepping, tile checks, collision and push handling,
// drawing helpers and state changes. Positions are 8-bit fixed point, tiles are 36 pixels.
class Actor {
    // ---- Cached geometry/marker buffers ----
    private static int[] pairTable;

    /**
     * Four-int buffer that drawMarker hands to applyRenderRect; being static, every actor reuses
     * it and it holds only the last marker computed.
     */
    private static int[] markerBuffer = new int[4];

    /**
     * Rows read by drawBlocked as left, top, right, bottom in 8-bit fixed point; only the first
     * blockedCount rows are used.
     */
    private static int[][] blockedRects;

    /**
     * Set to true by drawMarker right after it refills markerBuffer.
     */
    private static boolean boundsDirty;

    /**
     * Printed after the text drawn by drawMessage.
     */
    private static int ownerDepth;
    /**
     * Decremented once per drawMessage call that passes its pause, menu and leader checks; the
     * message shows while it is still zero or more.
     */
    private static int messageTimer;
    /**
     * While null, drawMessage draws nothing and messageTimer does not count down.
     */
    static Actor leader;

    /**
     * Loop value last passed to setFrame or setGoal; while it is -1, setFrame resets the animator
     * before replaying the current animation.
     */
    private int holdId = -1;
    /**
     * Number of valid rows in blockedRects; zero makes drawBlocked do nothing.
     */
    private static int blockedCount;

    // ---- Instance fields ----
    int state;
    int prevState;
    int kind;
    /**
     * Pixel is posX >> 8 and tile is that pixel divided by 36, so posX 25600 is pixel 100 in tile
     * 2.
     */
    int posX;
    int posY;
    int depth;
    /**
     * Per-step motion; stepToward zeroes it after applying it, and applyPush copies it into the
     * actors it pushes.
     */
    int deltaX;
    int deltaY;
    int drawX;
    int drawY;
    int flags;
    /**
     * What each slot means depends on the method: takeDamage subtracts from params[0], setState2
     * picks animations by params[3], and the tile-entry code reads params[3] to params[6] and
     * params[14] and writes params[15].
     */
    int[] params;
    Actor target;
    /**
     * Current node walked by useCarried; it is replaced by the node that findAdById returns for
     * its parentX once its fScore drops to zero or below.
     */
    public PathNode target2;
    MapSoundRenderer animator;
    Actor partner;
    int[] hitBox;
    /**
     * altBounds[0] and altBounds[1] serve as the start point in distanceTo and spawnChild.
     */
    int[] altBounds;
    int timer;
    int[] hitRect;

    // ---- Move toward target, clamp if within range ----
    private boolean stepToward(int targetX, int targetY, int speed) {
        // Returning early also avoids asking atan2 for the angle of a zero vector.
        if (posX == targetX && posY == targetY) {
            return true;
        }
        int angle = GLLib.atan2(targetX - posX, targetY - posY);
        deltaX = (GLLib.cos(angle) * speed) >> 8;
        deltaY = (GLLib.sin(angle) * speed) >> 8;
        if ((GLLib.abs(deltaX) > GLLib.abs(deltaY) && GLLib.abs(posX - targetX) <= GLLib.abs(deltaX))
                || (GLLib.abs(deltaX) <= GLLib.abs(deltaY) && GLLib.abs(posY - targetY) <= GLLib.abs(deltaY))) {
            posX = targetX;
            posY = targetY;
            deltaX = 0;
            deltaY = 0;
            return true;
        }
        posX += deltaX;
        posY += deltaY;
        // Deltas are cleared after use so that no later code applies the same step twice.
        deltaX = 0;
        deltaY = 0;
        return false;
    }

    private void drawMarker(Graphics g) {
        if (!isSelectable() || GameCore.sprites[15] == null || animator == null) {
            return;
        }
        int frame = -1;
        // Kinds 0, 1, 12, 14 and 22 use frame 0, kind 41 uses frame 2, and kind 4 uses frame 0
        // only when objectTypes[params[0]] is 23 or 0; every other kind keeps -1 and draws
        // nothing.
        switch (kind) {
        case 0:
        case 1:
        case 12:
        case 14:
            frame = 0;
            break;
        case 22:
            frame = 0;
            break;
        case 4:
            frame = GameCore.objectTypes[params[0]] != 23 && GameCore.objectTypes[params[0]] != 0 ? -1 : 0;
            break;
        case 41:
            frame = 2;
        }

        if (frame < 0) {
            return;
        }
        GameCore.sprites[15].drawFrame(g, frame, 0, drawX, drawY, animator.drawFlags);
        // The marker is drawn at drawX/drawY, but its rectangle is computed at posX/posY.
        applyRenderRect(GameCore.sprites[15], markerBuffer, frame, 0, posX, posY, animator.drawFlags);
        boundsDirty = true;
    }

    private boolean applyTile(int mode, int tileX, int tileY) {
        boolean handled = false;
        switch (mode) {
        case 0:
            boolean onWall = GameCore.getTileType(tileX, tileY) == 2;
            // Tile type 2 always counts; for kind 2 without flag 512, tile type 12 counts as well.
            return onWall | (kind == 2 && !hasFlag(512) ? GameCore.getTileType(tileX, tileY) == 12 : false);
        case 1:
            boolean canEnter;
            checkEnter: {
                canEnter = GameCore.getTileType(tileX, tileY) == 2;
                // Entry is allowed on tile type 2, or when isIdleState accepts the tile type and
                // depth is below 7680.
                if (!canEnter && (!isIdleState(GameCore.getTileType(tileX, tileY)) || depth >= 7680)) {
                    canEnter = false;
                    break checkEnter;
                }
                canEnter = true;
            }

            // params[0] equal to 7 refuses entry even when the tile allows it.
            if (!canEnter || params[0] == 7) {
                return false;
            }

            params[15] = GameCore.getTileType(tileX, tileY);
            state = 2;
            // Because + binds tighter than <<, the whole pixel sum is shifted, so tileY 3 with
            // random 10 gives (108 + 10) << 8; then params[14] is added as a fixed-point offset.
            if (params[3] == 0) {
                posY = tileY * 36 + GLLib.random(0, 36) << 8;
                posY += params[14];
            } else if (params[4] == 0) {
                posX = tileX * 36 + GLLib.random(0, 36) << 8;
            } else if (params[3] != 0 && params[4] != 0) {
                // With both params[3] and params[4] nonzero, X is random in the tile and Y follows
                // the line through (params[5], params[6]) with slope params[4]/params[3]. For
                // example, pixelX 82, params[5] >> 8 = 70, params[4] 1 and params[3] 2 give
                // offsetY 6, so posY becomes params[6] + 1536.
                int pixelX = tileX * 36 + GLLib.random(0, 36);
                int offsetY = (pixelX - (params[5] >> 8)) * params[4] / params[3];
                posX = pixelX << 8;
                posY = params[6] + (offsetY << 8);
            }

            return true;
        default:
            return handled;
        }
    }

    public static void drawMessage(Graphics g) {
        if (!GameCore.isPaused() && !GameCore.isInMenu() && leader != null) {
            if ("" != "") {
                GameCore.drawString(g, "", GameCore.fonts[5], 849, 115, 24, true, 0);
            }

            // The countdown runs only while the outer checks pass, so pausing keeps the message's
            // remaining time.
            --messageTimer;
            if (messageTimer >= 0) {
                String message = "";
                // When the leader's state is 1, message stays the empty literal and the reference
                // check below skips drawing.
                if (leader.state != 1) {
                    message = GameCore.getText(884);
                    message = joinText("\\0" + message, ownerDepth + "");
                }

                if (message != "") {
                    GameCore.drawString(g, message, GameCore.fonts[4], 427, 160, 3, true, 1);
                }
            }
        }
    }

    /**
     * Fills the static pairTable with the layer's frame rectangles in groups of four ints, or sets
     * it to null when the frame has none. Without useCurrentFrame it uses frame 0 of the animation
     * and rect index 0. Because the returned array is the shared static, the next call from any
     * actor overwrites it.
     */
    private int[] buildPath(boolean useCurrentFrame) {
        int frameId = animator.getSprite().getAnimFrame(getLayerIndex(), 0);
        if (useCurrentFrame) {
            frameId = animator.getCurrentFrame();
        }

        if (getLayer().hasFrameRects(frameId, -1)) {
            int frameIndex = 0;
            if (useCurrentFrame) {
                frameIndex = getFrameIndex();
            }

            pairTable = getLayer().getFrameRects(getLayerIndex(), frameIndex, null, 1, -1);
            // Mirrored: flip the x coordinates
            if (hasFlag(1)) {
                // Stepping by 4 negates only the first value of each group, the x coordinate.
                for (int i = 0; i < pairTable.length; i += 4) {
                    pairTable[i] = -pairTable[i];
                }
            }
        } else {
            pairTable = null;
        }

        return pairTable;
    }

    private void tryMove(int first, int second, int third) {
        // attachChild runs only when spawnCompanion reports success.
        if (spawnCompanion(first, second, third)) {
            attachChild();
        }
    }

    private void setSkipFlag(boolean enabled) {
        SpriteRenderer sprite = animator.getSprite();
        if (enabled) {
            sprite.flags |= 16384;
        } else {
            // -16385 equals ~16384, so only that bit is cleared and the other sprite flags are
            // kept.
            sprite.flags &= -16385;
        }
    }

    /**
     * Outlines each blocked rectangle relative to the camera when debugDraw is on. It then
     * converts each rectangle to a tile range, clamps it to the size of layer 2 and redraws the
     * tiles whose flags have bit 128: layer 2 always, and layer 1 as well when option 128 is set.
     */
    private static void drawBlocked(Graphics g) {
        if (blockedCount > 0) {
            if (GameCore.debugDraw) {
                GLLib.setColor(16711935);

                for (int i = 0; i < blockedCount; ++i) {
                    int[] rect = blockedRects[i];
                    GLLib.drawRect(GLLib.fixedToInt(rect[0] - GameCore.camera[0]), GLLib.fixedToInt(rect[1] - GameCore.camera[1]),
                            GLLib.fixedToInt(rect[2] - rect[0]), GLLib.fixedToInt(rect[3] - rect[1]));
                }
            }

            int layerWidth = MapSoundRenderer.getLayerWidth(2);
            int layerHeight = MapSoundRenderer.getLayerHeight(2);

            for (int i = 0; i < blockedCount; ++i) {
                int[] rect = blockedRects[i];
                // Fixed point to pixel, then pixel to tile: 25600 >> 8 is 100, and 100 / 36 is
                // tile 2.
                int left = (rect[0] >> 8) / 36;
                int top = (rect[1] >> 8) / 36;
                int right = (rect[2] >> 8) / 36;
                int bottom = (rect[3] >> 8) / 36;
                left = GameCore.clamp(left, 0, layerWidth - 1);
                right = GameCore.clamp(right, 0, layerWidth - 1);
                top = GameCore.clamp(top, 0, layerHeight - 1);

                // top itself serves as the row counter, while bottom is clamped in the loop
                // header.
                for (bottom = GameCore.clamp(bottom, 0, layerHeight - 1); top <= bottom; ++top) {
                    int column = left;

                    while (column <= right) {
                        // Screen positions subtract the scroll of layer 0 even though the tiles
                        // drawn come from layers 2 and 1.
                        int screenX = column * 36 - MapSoundRenderer.getScrollX(0);
                        int screenY = top * 36 - MapSoundRenderer.getScrollY(0);
                        boolean marked = false;
                        int tileFlags = GameCore.getTileFlags(column, top);
                        if ((tileFlags & 128) != 0) {
                            marked = true;
                        }

                        // Redraw the tiles covered by the blocking rectangle
                        if (marked) {
                            MapSoundRenderer.drawTile(g, 2, column, top, screenX, screenY);
                            if (GameCore.isOptionSet(128)) {
                                MapSoundRenderer.drawTile(g, 1, column, top, screenX, screenY);
                            }
                        }

                        ++column;
                    }
                }
            }
        }
    }

    /**
     * Each push uses the angle from the pushed actor toward this one and a magnitude of 768 passed
     * through fixedToInt. This actor's own deltaX/deltaY end up holding the last push vector it
     * computed.
     */
    private void applyPush(boolean push) {
        int angle;
        if (shareFlags(this, GameCore.player)) {
            setHitMode(0);
            // The player is pushed only when not invulnerable, not stunned and overlapping a
            // non-empty hitRect; otherwise, if this actor was the pusher, the links are cleared
            // and the player's motion is reset.
            if (push
                    && !GameCore.player.isInvulnerable()
                    && GameCore.player.stunTimer <= 0
                    && !GameCore.isEmptyRect(hitRect)
                    && GameCore.rectsOverlap(GameCore.player.hitBox, hitRect)) {
                angle = GLLib.atan2(posX - GameCore.player.posX, posY - GameCore.player.posY);
                deltaX = GLLib.fixedToInt(GLLib.cos(angle) * 768);
                deltaY = GLLib.fixedToInt(GLLib.sin(angle) * 768);
                // A player in state 5 keeps its own velocity but is still linked to this actor as
                // pusher and partner.
                if (GameCore.player.state != 5) {
                    GameCore.player.deltaX = deltaX;
                    GameCore.player.deltaY = deltaY;
                }

                GameCore.player.pusher = this;
                GameCore.player.partner = this;
            } else if (GameCore.player.pusher == this) {
                GameCore.player.pusher = null;
                GameCore.player.partner = null;
                GameCore.player.resetMotion();
            }
        }

        for (int i = 0; i < GameCore.actorCount; ++i) {
            Actor other = GameCore.actors[i];
            if (other.kind != 1 || isDefunct(other) || other.isDead() || other.isFrozen()) {
                // Actors that cannot be pushed lose any partner link to this actor, so no stale
                // reference to it remains.
                if (other.partner == this) {
                    other.partner = null;
                }

                continue;
            }

            setHitMode(0);
            if (!shareFlags(this, other)) {
                continue;
            }

            // The other actor's hitBox is prepared with hit mode 1 before the overlap test against
            // this actor's hitRect.
            other.setHitMode(1);
            if (push && !GameCore.isEmptyRect(hitRect) && GameCore.rectsOverlap(other.hitBox, hitRect)) {
                angle = GLLib.atan2(posX - other.posX, posY - other.posY);
                deltaX = GLLib.fixedToInt(GLLib.cos(angle) * 768);
                deltaY = GLLib.fixedToInt(GLLib.sin(angle) * 768);
                other.deltaX = deltaX;
                other.deltaY = deltaY;
                other.partner = this;
                if (other.kind == 1 && other.state != 61) {
                    // Action 61 is added only once; an actor already in state 61 is not given it
                    // again.
                    other.addAction(61);
                }
            }
        }
    }

    private void showSelection(boolean spawnEffect) {
        Actor effect;
        if (spawnEffect) {
            // Spawns a kind-35 actor with variant 2 at box point 3 and copies this actor's flag
            // bits 1536 onto it.
            effect = GameCore.spawnActor(getBoxX(3), getBoxY(3), 35, 2);
            effect.addFlag(flags & 1536);
            GameCore.updateActorList();
            GameCore.shakeScreen(3, 3, 16);
            if (getLayerIndex() == 4 && attachTo(params[4], false)) {
                params[4] = -1;
            }
        } else {
            spawnUnitWithVariant(posX, posY, -1, true, true, false, 2);
            // params[4] is set to -1 only when attachTo succeeds; in both branches the actor is
            // marked dead afterwards.
            if (attachTo(params[4], false)) {
                params[4] = -1;
            }
        }

        markDead();
    }

    /**
     * Mode 0 is the pass-state step used by hasClearPath. Tile type 2 always returns -1, state 0
     * needs a type-12 tile, state 1 drops to 0 on type 12, state 2 fails on type 12, and otherwise
     * the state is kept. For example, starting at 1, a type-12 tile gives 0, then a non-12 tile
     * gives -1. Mode 1 repeats the tile-entry placement of applyTile, except that without flag 512
     * type 12 also allows entry, and it always returns -1.
     */
    private int checkTile(int mode, int tileX, int tileY, int passState) {
        switch (mode) {
        case 0:
            if (GameCore.getTileType(tileX, tileY) == 2) {
                return -1;
            } else if (passState == 0 && GameCore.getTileType(tileX, tileY) != 12) {
                return -1;
            } else if (passState == 1 && GameCore.getTileType(tileX, tileY) == 12) {
                return 0;
            } else {
                return passState == 2 && GameCore.getTileType(tileX, tileY) == 12 ? -1 : passState;
            }
        case 1:
            boolean canEnter = GameCore.getTileType(tileX, tileY) == 2;
            boolean flagged = hasFlag(512);
            if (!flagged) {
                canEnter = canEnter | GameCore.getTileType(tileX, tileY) == 12;
            }

            if ((canEnter || (isIdleState(GameCore.getTileType(tileX, tileY)) && depth < 7680))
                    && params[0] != 7) {
                params[15] = GameCore.getTileType(tileX, tileY);
                state = 2;
                if (params[3] == 0) {
                    posY = tileY * 36 + GLLib.random(0, 36) << 8;
                    posY += params[14];
                } else if (params[4] == 0) {
                    posX = tileX * 36 + GLLib.random(0, 36) << 8;
                } else if (params[3] != 0 && params[4] != 0) {
                    int pixelX = tileX * 36 + GLLib.random(0, 36);
                    int offsetY = (pixelX - (params[5] >> 8)) * params[4] / params[3];
                    posX = pixelX << 8;
                    posY = params[6] + (offsetY << 8);
                }
            }

            return -1;
        default:
            return -1;
        }
    }

    private void setDirection(int base, int loop, int variant, int unusedParam) {
        this.setFrame(this.turnCorner(base, 0, variant), loop);
    }

    private void setFacing(int base, int loop, int mode) {
        // Directions 5 and up reuse the frames of their mirror side: in mode 0, direction 6 with
        // base 10 gives frame 12 with setVisible(true), and direction 2 gives frame 12 with
        // setVisible(false).
        int direction = params[2];
        if (mode == 0) {
            if (direction >= 5) {
                setVisible(true);
                base = base + 8 - direction;
            } else {
                setVisible(false);
                base += direction;
            }
        } else if (mode == 1) {
            // Mode 1 collapses directions into three frames: 3 to 5 add 2, 2 and 6 add 1, and any
            // other direction uses base; setVisible(true) is set only for direction 6.
            if (direction >= 3 && direction <= 5) {
                base += 2;
                setVisible(false);
            } else if (direction == 2) {
                ++base;
                setVisible(false);
            } else if (direction == 6) {
                ++base;
                setVisible(true);
            } else {
                setVisible(false);
            }
        } else if (direction >= 5) {
            setVisible(true);
        } else {
            setVisible(false);
        }

        this.setFrame(base, loop);
    }

    final void setFrame(int anim, int loop) {
        if (this.animator != null) {
            // The reset through setMapIndex(-1, 1) happens only while no looped frame has been
            // recorded and the requested animation is already on the layer, so replaying it
            // restarts it.
            if (this.holdId == -1 && loop != -1 && anim == this.getLayerIndex()) {
                this.animator.setMapIndex(-1, 1);
            }

            this.animator.setMapIndex(anim, loop);
            this.holdId = loop;
        }
    }

    /**
     * Returns the atan2 angle from this actor to the other, not a distance. When both rectangles
     * are non-empty it aims from altBounds, or from box point 2 for kind 12, to the other's box
     * point 0. Kind 22 and any empty rectangle fall back to plain positions.
     */
    public final int distanceTo(Actor other, int unusedParam1, int unusedParam2) {
        this.setHitMode(2);
        other.setHitMode(0);
        boolean ownEmpty = GameCore.isEmptyRect(this.altBounds);
        boolean otherEmpty = GameCore.isEmptyRect(other.hitRect);
        int fromX;
        int fromY;
        int toX;
        int toY;
        if (!ownEmpty && !otherEmpty) {
            if (this.kind == 12) {
                fromX = this.getBoxX(2);
                fromY = this.getBoxY(2);
            } else {
                fromX = this.altBounds[0];
                fromY = this.altBounds[1];
            }

            toX = other.getBoxX(0);
            toY = other.getBoxY(0);
            if (this.kind == 22) {
                fromX = this.posX;
                fromY = this.posY;
                toX = other.posX;
                toY = other.posY;
            }
        } else {
            fromX = this.posX;
            fromY = this.posY;
            toX = other.posX;
            toY = other.posY;
        }

        return GLLib.atan2(toX - fromX, toY - fromY);
    }

    final void attack(Actor other, int first, int second, int third, int fourth, int fifth) {
        // Forwards to dispatchAction with 0, -1 and true filled in for its remaining arguments.
        this.dispatchAction(other, first, second, third, fourth, fifth, 0, -1, true);
    }

    /**
     * Returns true as soon as checkTile yields a negative state on a tile, and false when the walk
     * reaches the end row or column. The start tile is checked but the end tile is not. The start
     * state is 4 when from has flag 512, otherwise 1 when to has it, otherwise 2.
     */
    public final boolean hasClearPath(Actor from, Actor to, int unusedParam) {
        int fromX = from.posX >> 8;
        int fromY = from.posY >> 8;
        int toX = to.posX >> 8;
        int toY = to.posY >> 8;
        int tileX = fromX / 36;
        int endTileX = toX / 36;
        int tileY = fromY / 36;
        int endTileY = toY / 36;
        int passState = 4;
        boolean fromFlagged = from.hasFlag(512);
        boolean toFlagged = to.hasFlag(512);
        if (fromFlagged) {
            passState = 4;
        } else if (toFlagged) {
            passState = 1;
        } else {
            passState = 2;
        }

        int dx = endTileX - tileX;
        int dy = endTileY - tileY;
        int stepX = 1;
        int stepY = 1;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        }

        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        }

        // Walk the tiles between both actors along a line
        if (dx > dy) {
            // Line stepping along the longer axis: the error starts at half of it and the shorter
            // axis advances when the error exceeds the longer one. With dx 4 and dy 2, the error
            // goes 2, 4, then 6, which steps y and drops back to 2.
            int error = dx >> 1;

            while (tileX != endTileX) {
                passState = this.checkTile(0, tileX, tileY, passState);
                if (passState < 0) {
                    return true;
                }

                tileX += stepX;
                error += dy;
                if (error > dx) {
                    tileY += stepY;
                    error -= dx;
                }
            }
        } else {
            int error = dy >> 1;

            while (tileY != endTileY) {
                passState = this.checkTile(0, tileX, tileY, passState);
                if (passState < 0) {
                    return true;
                }

                tileY += stepY;
                error += dx;
                if (error > dy) {
                    tileX += stepX;
                    error -= dy;
                }
            }
        }

        return false;
    }

    final void addFlag(int mask) {
        this.flags |= mask;
    }

    final void clearFlag(int mask) {
        this.flags &= ~mask;
    }

    final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    final int getParam(int index) {
        return this.params[index];
    }

    final void setParam(int index, int value) {
        this.params[index] = value;
    }

    /**
     * Unlike setFrame, the animator is always reset first, whatever holdId holds.
     */
    final void setGoal(int anim, int loop) {
        if (this.animator != null) {
            this.animator.setMapIndex(-1, 1);
            this.animator.setMapIndex(anim, loop);
            this.holdId = loop;
        }
    }

    public final void startMove(int x, int y, int unusedParam) {
        this.moveFlagged(x, y, true);
    }

    public final void startFollow(int x, int y, int unusedParam) {
        this.updateBehaviour(x, y, true);
    }

    /**
     * Range 0 accepts base to base + 4, range 1 accepts base to base + 2, and any other range
     * needs exactly base; for example, base 10 with range 1 matches 10, 11 and 12.
     */
    public final boolean isNearState(int base, int range) {
        if (range == 0) {
            return this.getLayerIndex() >= base && this.getLayerIndex() <= base + 4;
        } else if (range == 1) {
            return this.getLayerIndex() >= base && this.getLayerIndex() <= base + 2;
        } else {
            return this.getLayerIndex() == base;
        }
    }

    /**
     * Returns 1 when there is no node or the chain has ended, 3 while still walking, 2 on arrival
     * while the node's fScore stays positive, and 4 after moving on to the parent node. With
     * fScore 5 and amount 2, arrivals return 2, 2 and then 4.
     */
    public final int useCarried(int speed, int amount) {
        if (this.target2 == null) {
            return 1;
        } else if (!this.stepToward(this.target2.x, this.target2.y, speed)) {
            return 3;
        } else {
            PathNode node = this.target2;
            node.fScore -= amount;
            if (this.target2.fScore <= 0) {
                this.target2 = findAdById(this.target2.parentX);
                if (this.target2 == null) {
                    return 1;
                }

                this.target2.computeFScore();
                return 4;
            } else {
                return 2;
            }
        }
    }

    /**
     * With params[0] at 3, an amount of 5 leaves -2 and switches to state 4. A survivor that can
     * act, is not already in state 2 or 3 and was hit by source 0 or 3 targets the player and
     * enters state 2.
     */
    public final void takeDamage(int amount, int source) {
        params[0] -= amount;
        if (params[0] <= 0) {
            setState2(4);
        } else {
            if (canAct() && state != 2 && state != 3 && (source == 0 || source == 3)) {
                target = GameCore.player;
                setState2(2);
            }
        }
    }

    /**
     * Gives the child three points: start at altBounds, middle X halfway to the target, and end at
     * the target. For the middle Y it takes the smaller of the two Y values minus 23000. For
     * example, startX 1000 and targetX 3000 give 2000, because the sum is shifted, not targetX
     * alone.
     */
    public final Actor spawnChild(int unusedParam, int targetX, int targetY) {
        Actor child = GameCore.spawnActor(posX, posY, 35, 7);
        child.addFlag(2052);
        child.timer = timer + 1;
        int startX = altBounds[0];
        int startY = altBounds[1];
        int middleX = startX + targetX >> 1;
        int topY = startY <= targetY ? startY : targetY;
        child.params[2] = 0;
        child.params[4] = startX;
        child.params[5] = startY;
        child.params[6] = middleX;
        child.params[7] = topY - 23000;
        child.params[8] = targetX;
        child.params[9] = targetY;
        return child;
    }

    /**
     * Runs the entry steps for the new state, then records it. prevState is copied after the
     * switch, so the case code still sees the old state. A params[3] outside 0 to 3 picks no
     * animation, and states other than 1 to 4 only change state.
     */
    public final void setState2(int newState) {
        switch (newState) {
        case 1:
            resetPath();
            target = null;
            break;
        case 2:
            switch (params[3]) {
            case 0:
                stepAlongPath(0, -1, 0);
                break;
            case 1:
                stepAlongPath(11, -1, 0);
                break;
            case 2:
                setFrame(22, -1);
                break;
            case 3:
                setFrame(25, -1);
                break;
            }
            // Entering state 2 copies params[5] into params[4], and entering state 3 copies
            // params[7] into params[6].
            params[4] = params[5];
            break;
        case 3:
            resetPath();
            params[6] = params[7];
            break;
        case 4:
            GameCore.spawnActor(posX, posY, 35, 3);
            GameCore.shakeScreen(4, 4, 4);
            GameCore.playSound(17);
            switch (params[3]) {
            case 0:
                setFrame(10, 1);
                break;
            case 1:
                setFrame(21, 1);
                break;
            case 2:
                setFrame(24, 1);
                break;
            case 3:
                setFrame(27, 1);
                break;
            }
            break;
        }

        prevState = state;
        state = newState;
    }

}
