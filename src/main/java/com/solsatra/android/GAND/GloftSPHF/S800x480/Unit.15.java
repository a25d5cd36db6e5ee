/*
 * Unit behaviour for moving, checking tiles and targets, following paths and drawing overlays, all
 * in 8-bit fixed-point world coordinates over 36-pixel tiles. Movement goes through stepTowards,
 * which followPath calls each tick to walk a chain of PathNode waypoints. isLineBlocked walks
 * tiles with checkTile to test line of sight. setState runs entry actions and is driven by
 * takeDamage. Static buffers are shared between all units: collisionRects is overwritten by
 * updateCollisionRects, and dirtyRects with dirtyRectCount feed drawRects, which repaints flagged
 * tiles.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.graphics.Graphics;

// This file shows part of the Unit class. It covers movement steps, target
// checks, path following and the drawing of a unit's overlays and markers.
class Unit {
    /**
     * Shared scratch array holding 4 ints per rectangle; each call to updateCollisionRects
     * replaces it, so callers must use the result before the next call.
     */
    private static int[] collisionRects;
    /**
     * Set by drawMarker after it stamps a marker, so the hit buffer is known to be out of date.
     */
    private static boolean hitBufDirty;
    private static int dirtyRectCount;
    private static int buildCost;
    static Unit selectedUnit;
    /**
     * Scratch argument block passed to stampTiles by drawMarker; reused on every call.
     */
    private static int[] argBuffer = new int[4];
    private static int[][] dirtyRects;
    private static int activationDepth;
    int state;
    int prevState;
    int kind;
    int x;
    int y;
    int z;
    int vx;
    int vy;
    int screenX;
    int screenY;
    int flags;
    int[] attrs;
    int[] bounds;
    int[] hitRect;
    int[] attackRect;
    int chainDepth;
    Unit target;
    public PathNode path;
    SpritePlayer sprite;
    Unit pushedBy;
    /**
     * Loop count passed to the last setAnim or restartAnim; -1 at start, which setAnim uses to
     * decide whether to force a restart.
     */
    private int lastLoop = -1;

    /**
     * Moves one tick toward (tx, ty) at speed, scaled by the angle's sine and cosine and shifted
     * down 8 bits. It returns true once the target is reached. The dominant velocity axis decides
     * snapping: with vx=150 dominant, x=1000 and tx=1100, the gap of 100 is within one step, so
     * the unit lands exactly on the target instead of overshooting. Velocity is cleared after
     * every step.
     */
    private boolean stepTowards(int tx, int ty, int speed) {
        boolean done;
        if (x == tx && y == ty) {
            done = true;
        } else {
            int a = GLLib.angleOf(tx - x, ty - y);
            vx = GLLib.sinAngle(a) * speed >> 8;
            vy = GLLib.cosAngle(a) * speed >> 8;
            if ((GLLib.absValue(vx) > GLLib.absValue(vy) && GLLib.absValue(x - tx) <= GLLib.absValue(vx))
                    || (GLLib.absValue(vx) <= GLLib.absValue(vy) && GLLib.absValue(y - ty) <= GLLib.absValue(vy))) {
                x = tx;
                y = ty;
                vx = 0;
                vy = 0;
                done = true;
            } else {
                x += vx;
                y += vy;
                vx = 0;
                vy = 0;
                done = false;
            }
        }
        return done;
    }

    /**
     * Only kinds 0, 1, 12, 14 and 22, plus kind 4 on a tile type of 23 or 0, get marker cell 0;
     * kind 41 gets cell 2. Any other kind draws nothing.
     */
    private void drawMarker(Graphics g) {
        if (canBeSelected() && GameWorld.sprites[15] != null && this.sprite != null) {
            int ssi = -1;
            switch (this.kind) {
                case 0:
                case 1:
                case 12:
                case 14:
                    ssi = 0;
                    break;
                case 4:
                    int ft = GameWorld.tileTypes[this.attrs[0]];
                    if (ft == 23 || ft == 0) {
                        ssi = 0;
                    }
                    break;
                case 22:
                    ssi = 0;
                    break;
                case 41:
                    ssi = 2;
                    break;
            }

            if (ssi >= 0) {
                GameWorld.sprites[15].drawCell(g, ssi, 0, this.screenX, this.screenY, this.sprite.drawFlags);
                // Also stamps the same cell at world position into the tile hit data, keeping what
                // is drawn and what is hit in step.
                stampTiles(GameWorld.sprites[15], Unit.argBuffer, ssi, 0, this.x, this.y, this.sprite.drawFlags);
                Unit.hitBufDirty = true;
            }
        }
    }

    /**
     * Mode 0 returns true on a type-2 tile, or for kind 2 without flag 512 on a type-12 tile. Mode
     * 1 also accepts alert-state tiles while z is below 7680, except when attrs[0] is 7.
     */
    private boolean tryEnterTile(int from, int ssx, int ssy) {
        boolean cover;
        switch (from) {
            case 0:
                cover = GameWorld.getTileType(ssx, ssy) == 2;
                cover |= (kind == 2 && !hasFlag(512) && GameWorld.getTileType(ssx, ssy) == 12);
                if (cover) return true;
                break;
            case 1:
                cover = (GameWorld.getTileType(ssx, ssy) == 2)
                        || (isAlertState(GameWorld.getTileType(ssx, ssy)) && z < 7680);
                if (cover && attrs[0] != 7) {
                    // Remembers the tile type that stopped the unit, then switches to state 2 and
                    // picks a random landing point inside that tile.
                    attrs[15] = GameWorld.getTileType(ssx, ssy);
                    state = 2;
                    if (attrs[3] == 0) {
                        y = (ssy * 36 + GLLib.randomInRange(0, 36)) << 8;
                        y += attrs[14];
                    } else if (attrs[4] == 0) {
                        x = (ssx * 36 + GLLib.randomInRange(0, 36)) << 8;
                    } else if (attrs[3] != 0 && attrs[4] != 0) {
                        ssx = ssx * 36 + GLLib.randomInRange(0, 36);
                        ssy = ((ssx - (attrs[5] >> 8)) * attrs[4]) / attrs[3];
                        x = ssx << 8;
                        y = attrs[6] + (ssy << 8);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Draws status text only while the game is running and a unit is selected. buildCost counts
     * down one per call, so the activation label stays visible for that many frames.
     */
    public static void drawStatus(Graphics g) {
        if (!GameWorld.isGameOver() && !GameWorld.isPaused() && selectedUnit != null) {
            String s2 = "";
            if (s2 != "") {
                GameWorld.drawLabel(g, s2, GameWorld.fonts[5], 795, 115, 24, true, 0);
            }
            if (--buildCost >= 0) {
                String s = "";
                if (selectedUnit.state != 1) {
                    // Fills the placeholder in text 884 with activationDepth; skipped while the
                    // selected unit is in state 1.
                    s = replaceFormat("\\0" + GameWorld.getText(884), String.valueOf(activationDepth));
                }
                if (s != "") {
                    GameWorld.drawLabel(g, s, GameWorld.fonts[4], 400, 160, 3, true, 1);
                }
            }
        }
    }

    /**
     * With useCurrentFrame false, the rectangles come from frame 0 of the current animation. With
     * it true, they come from the playing frame. Returns null when that frame has no rectangles.
     */
    private int[] updateCollisionRects(boolean useCurrentFrame) {
        int animFrame = sprite.getSpriteSet().getAnimFrame(getAnim(), 0);
        int frame = useCurrentFrame ? sprite.getCurrentFrame() : animFrame;
        if (getSpriteSet().hasRects(frame, -1)) {
            int rectFrame = useCurrentFrame ? getFrame() : 0;
            collisionRects = getSpriteSet().getRects(getAnim(), rectFrame, null, 1, -1);
            // Mirror the rectangles of a flipped unit
            if (hasFlag(1)) {
                for (int i = 0; i < collisionRects.length; i += 4) {
                    // Only the first value of each 4-int rectangle is negated, mirroring its x
                    // offset around the unit's origin.
                    collisionRects[i] = -collisionRects[i];
                }
            }
        } else {
            collisionRects = null;
        }
        return collisionRects;
    }

    private void checkReached(int mode, int px, int py) {
        if (hasReached(mode, px, py)) {
            onReached();
        }
    }

    /**
     * Sets or clears bit 0x4000 on the sprite set's flags; other bits are left as they were.
     */
    private void setSpriteHighlight(boolean on) {
        SpriteSet spriteSet = sprite.getSpriteSet();
        if (on) {
            spriteSet.flags |= 0x4000;
        } else {
            spriteSet.flags &= ~0x4000;
        }
    }

    /**
     * In debug mode each dirty rectangle is first outlined relative to the camera. Every dirty
     * rectangle then repaints the tiles it covers, but only where the tile's flag state has bit
     * 128.
     */
    private static void drawRects(Graphics g) {
        if (dirtyRectCount > 0) {
            if (GameWorld.showDebug) {
                GLLib.setColor(16711935);

                for (int i = 0; i < dirtyRectCount; ++i) {
                    int[] cur = Unit.dirtyRects[i];
                    GLLib.drawRect(GLLib.roundFixed(cur[0] - GameWorld.camera[0]),
                            GLLib.roundFixed(cur[1] - GameWorld.camera[1]), GLLib.roundFixed(cur[2] - cur[0]),
                            GLLib.roundFixed(cur[3] - cur[1]));
                }
            }

            int maxX = SpritePlayer.getMapWidth(2);
            int maxY = SpritePlayer.getMapHeight(2);

            for (int i = 0; i < dirtyRectCount; ++i) {
                int[] b = Unit.dirtyRects[i];
                // Converts fixed-point corners to tile indices: a corner of 25600 is 100 pixels,
                // which is tile 2. Clamping keeps tiles at the map edge inside layer 2's bounds.
                int left = (b[0] >> 8) / 36;
                int top = (b[1] >> 8) / 36;
                int right = (b[2] >> 8) / 36;
                int bottom = (b[3] >> 8) / 36;
                left = GameWorld.clamp(left, 0, maxX - 1);
                right = GameWorld.clamp(right, 0, maxX - 1);
                top = GameWorld.clamp(top, 0, maxY - 1);
                bottom = GameWorld.clamp(bottom, 0, maxY - 1);

                for (; top <= bottom; ++top) {
                    for (int cx = left; cx <= right; ++cx) {
                        int x = cx * 36 - SpritePlayer.getLayerScrollX(0);
                        int y = top * 36 - SpritePlayer.getLayerScrollY(0);
                        if ((GameWorld.getFlagState(cx, top) & 128) != 0) {
                            SpritePlayer.drawTile(g, 2, cx, top, x, y);
                            // Layer 1 is redrawn over layer 2 only while global flag 128 is set.
                            if (GameWorld.isFlagSet(128)) {
                                SpritePlayer.drawTile(g, 1, cx, top, x, y);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * When push is true, sets a velocity from the angle between this unit and each overlapping
     * player or enemy unit, and gives that velocity to them. It marks them with pushedBy, or
     * heldBy for the player, so the link can be undone later.
     */
    private void pushUnits(boolean push) {
        if (touches(this, GameWorld.playerUnit)) {
            computeRect(0);
            // The player is skipped while immune or stunned, and an empty hit rectangle never
            // pushes.
            if (push && !GameWorld.playerUnit.isImmune() && GameWorld.playerUnit.stunTimer <= 0
                    && !GameWorld.isRectEmpty(hitRect) && GameWorld.rectsOverlap(GameWorld.playerUnit.bounds, hitRect)) {
                int angle = GLLib.angleOf(x - GameWorld.playerUnit.x, y - GameWorld.playerUnit.y);
                vx = GLLib.roundFixed(GLLib.sinAngle(angle) * 768);
                vy = GLLib.roundFixed(GLLib.cosAngle(angle) * 768);
                // A player in state 5 keeps its own velocity but is still marked as held.
                if (GameWorld.playerUnit.state != 5) {
                    GameWorld.playerUnit.vx = vx;
                    GameWorld.playerUnit.vy = vy;
                }
                GameWorld.playerUnit.heldBy = this;
                GameWorld.playerUnit.pushedBy = this;
            } else if (GameWorld.playerUnit.heldBy == this) {
                GameWorld.playerUnit.heldBy = null;
                GameWorld.playerUnit.pushedBy = null;
                GameWorld.playerUnit.releaseControl();
            }
        }
        for (int i = 0; i < GameWorld.unitCount; i++) {
            Unit other = GameWorld.units[i];
            // Only kind-1 units from other teams that are alive and not busy can be pushed. Units
            // failing this check lose a pushedBy link to this unit.
            if (other.kind == 1 && !isSameTeam(other) && !other.isDead() && !other.isBusy()) {
                computeRect(0);
                if (touches(this, other)) {
                    other.computeRect(1);
                    if (push && !GameWorld.isRectEmpty(hitRect) && GameWorld.rectsOverlap(other.bounds, hitRect)) {
                        int angle = GLLib.angleOf(x - other.x, y - other.y);
                        vx = GLLib.roundFixed(GLLib.sinAngle(angle) * 768);
                        vy = GLLib.roundFixed(GLLib.cosAngle(angle) * 768);
                        other.vx = vx;
                        other.vy = vy;
                        other.pushedBy = this;
                        if (other.kind == 1 && other.state != 61) {
                            // A pushed kind-1 unit enters state 61, unless it is already in it.
                            other.forceState(61);
                        }
                    }
                }
            } else if (other.pushedBy == this) {
                other.pushedBy = null;
            }
        }
    }

    /**
     * attrs[4] is set to -1 after a successful drop, so the item cannot drop twice. remove() runs
     * last in both branches.
     */
    private void destroy(boolean atAttackPoint) {
        if (atAttackPoint) {
            // Spawns at the centre of rect 3 and copies only the 0x600 bits of this unit's flags
            // to the new unit.
            GameWorld.spawnUnit(rectX(3), rectY(3), 35, 2).addFlags(flags & 0x600);
            GameWorld.refreshUnits();
            GameWorld.startEffect(3, 3, 16);
            if (getAnim() == 4 && dropItem(attrs[4], false)) {
                attrs[4] = -1;
            }
        } else {
            spawnEffect(x, y, -1, true, true, false, 2);
            if (dropItem(attrs[4], false)) {
                attrs[4] = -1;
            }
        }
        remove();
    }

    /**
     * In mode 0, level is carried tile by tile. A type-2 tile always blocks (-1). At level 1 a
     * type-12 tile drops the level to 0, after which any non-12 tile blocks. At level 2 any
     * type-12 tile blocks. Level 4 is only stopped by type 2.
     */
    private int checkTile(int from, int ssx, int ssy, int level) {
        int result;
        switch (from) {
            case 0:
                result = GameWorld.getTileType(ssx, ssy) == 2 ? -1
                        : level == 0 && GameWorld.getTileType(ssx, ssy) != 12 ? -1
                        : level == 1 && GameWorld.getTileType(ssx, ssy) == 12 ? 0
                        : level == 2 && GameWorld.getTileType(ssx, ssy) == 12 ? -1 : level;
                break;
            case 1: {
                boolean blocked = GameWorld.getTileType(ssx, ssy) == 2;
                if (!hasFlag(512)) {
                    blocked = blocked || GameWorld.getTileType(ssx, ssy) == 12;
                }
                // Mode 1 uses the same landing rules as tryEnterTile, but flag 512 lets the unit
                // ignore type-12 tiles.
                if ((blocked || (isAlertState(GameWorld.getTileType(ssx, ssy)) && z < 7680)) && attrs[0] != 7) {
                    attrs[15] = GameWorld.getTileType(ssx, ssy);
                    state = 2;
                    if (attrs[3] == 0) {
                        y = (ssy * 36 + GLLib.randomInRange(0, 36)) << 8;
                        y += attrs[14];
                    } else if (attrs[4] == 0) {
                        x = (ssx * 36 + GLLib.randomInRange(0, 36)) << 8;
                    } else if (attrs[3] != 0 && attrs[4] != 0) {
                        int px = ssx * 36 + GLLib.randomInRange(0, 36);
                        int py = (px - (attrs[5] >> 8)) * attrs[4] / attrs[3];
                        x = px << 8;
                        y = attrs[6] + (py << 8);
                    }
                    result = -1;
                    break;
                }
            }
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * The animation is picked by resolveAnim from key and variant; extra is not read.
     */
    private void playMappedAnim(int key, int loop, int variant, int extra) {
        setAnim(resolveAnim(key, 0, variant), loop);
    }

    /**
     * attrs[2] holds the facing. Mode 0 has 8 facings: dir 6 plays base+2 flipped, mirroring dir
     * 2. Mode 1 uses three animations: base+2 for dirs 3 to 5, base+1 for dir 2, and base+1
     * flipped for dir 6. Other modes only set flipping.
     */
    private void playDirectionalAnim(int base, int loop, int mode) {
        int dir = attrs[2];
        if (mode == 0) {
            if (dir >= 5) {
                setFlipped(true);
                base = base + 8 - dir;
            } else {
                setFlipped(false);
                base = dir + base;
            }
        } else if (mode == 1) {
            if (dir >= 3 && dir <= 5) {
                base += 2;
                setFlipped(false);
            } else if (dir != 2) {
                if (dir == 6) {
                    base++;
                    setFlipped(true);
                } else {
                    setFlipped(false);
                }
            } else {
                base++;
                setFlipped(false);
            }
        } else if (dir >= 5) {
            setFlipped(true);
        } else {
            setFlipped(false);
        }
        setAnim(base, loop);
    }

    final void setAnim(int anim, int loop) {
        if (sprite != null) {
            // Clearing the animation first forces the same animation to start over, instead of
            // being left running.
            if (lastLoop == -1 && loop != -1 && anim == getAnim()) {
                sprite.setAnim(-1, 1);
            }
            sprite.setAnim(anim, loop);
            lastLoop = loop;
        }
    }

    /**
     * Aims from the attack rectangle to the target's hit rectangle. Kind 12 uses rect 2's centre
     * point, kind 22 always uses positions, and an empty rectangle on either side falls back to
     * positions.
     */
    public final int angleTo(Unit other, int spare1, int spare2) {
        computeRect(2);
        other.computeRect(0);
        boolean noAttackRect = GameWorld.isRectEmpty(attackRect);
        boolean noTargetRect = GameWorld.isRectEmpty(other.hitRect);
        int fromX;
        int toY;
        int toX;
        int fromY;
        if (!noAttackRect && !noTargetRect) {
            if (kind == 12) {
                fromX = rectX(2);
                fromY = rectY(2);
            } else {
                fromX = attackRect[0];
                fromY = attackRect[1];
            }
            toX = other.rectX(0);
            toY = other.rectY(0);
            if (kind == 22) {
                fromX = x;
                fromY = y;
                toX = other.x;
                toY = other.y;
            }
        } else {
            fromX = x;
            fromY = y;
            toX = other.x;
            toY = other.y;
        }
        return GLLib.angleOf(toX - fromX, toY - fromY);
    }

    final void attack(Unit victim, int arg1, int arg2, int arg3, int arg4, int arg5) {
        performAttack(victim, arg1, arg2, arg3, arg4, arg5, 0, -1, true);
    }

    /**
     * Steps tile by tile from one unit to the other using Bresenham's line algorithm. The start
     * tile is checked but the end tile is not. Level starts at 4 if the shooter has flag 512, 1 if
     * only the target has it, and 2 otherwise; checkTile then updates it.
     */
    public final boolean isLineBlocked(Unit from, Unit to, int mode) {
        int fromX = from.x >> 8;
        int fromY = from.y >> 8;
        int toX = to.x >> 8;
        int toY = to.y >> 8;
        int tileX = fromX / 36;
        int endTileX = toX / 36;
        int tileY = fromY / 36;
        int endTileY = toY / 36;
        boolean fromHigh = from.hasFlag(512);
        boolean toHigh = to.hasFlag(512);
        int level;
        if (fromHigh) {
            level = 4;
        } else if (toHigh) {
            level = 1;
        } else {
            level = 2;
        }
        int dx = endTileX - tileX;
        int dy = endTileY - tileY;
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }
        // Walk the tiles between both units along a line
        if (dx > dy) {
            int err = dx >> 1;
            while (tileX != endTileX) {
                level = checkTile(0, tileX, tileY, level);
                if (level < 0) {
                    return true;
                }
                tileX += stepX;
                err += dy;
                // err starts at half the major span. Each step adds the minor span, and the minor
                // axis advances once err passes the major span.
                if (err > dx) {
                    tileY += stepY;
                    err -= dx;
                }
            }
        } else {
            int err = dy >> 1;
            while (tileY != endTileY) {
                level = checkTile(0, tileX, tileY, level);
                if (level < 0) {
                    return true;
                }
                tileY += stepY;
                err += dx;
                if (err > dy) {
                    tileX += stepX;
                    err -= dy;
                }
            }
        }
        return false;
    }

    final void addFlags(int mask) {
        flags |= mask;
    }

    final void clearFlags(int mask) {
        flags &= ~mask;
    }

    final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    final int getAttr(int index) {
        return attrs[index];
    }

    final void setAttr(int index, int value) {
        attrs[index] = value;
    }

    /**
     * Unlike setAnim, this always resets the sprite before setting the animation.
     */
    final void restartAnim(int anim, int loop) {
        if (sprite != null) {
            sprite.setAnim(-1, 1);
            sprite.setAnim(anim, loop);
            lastLoop = loop;
        }
    }

    public final void moveTo(int tileX, int tileY, int spare) {
        beginMove(tileX, tileY, true);
    }

    public final void runTo(int tileX, int tileY, int spare) {
        beginRun(tileX, tileY, true);
    }

    /**
     * The span checked matches playDirectionalAnim: 5 animations in mode 0, 3 in mode 1, and an
     * exact match otherwise.
     */
    public final boolean isAnimInRange(int base, int mode) {
        return mode == 0 ? getAnim() >= base && getAnim() <= base + 4
                : mode == 1 ? getAnim() >= base && getAnim() <= base + 2 : getAnim() == base;
    }

    /**
     * Returns 1 when there is no path or it has ended, 3 while still moving, 2 while waiting at a
     * node, and 4 on moving to and activating the next node. Wait time is only reduced once the
     * unit has arrived.
     */
    public final int followPath(int speed, int elapsed) {
        int result;
        if (this.path == null) {
            result = 1;
        } else if (stepTowards(this.path.x, this.path.y, speed)) {
            PathNode current = this.path;
            current.waitTime -= elapsed;
            if (current.waitTime <= 0) {
                this.path = getPathNode(this.path.nextId);
                if (this.path == null) {
                    result = 1;
                } else {
                    this.path.activate();
                    result = 4;
                }
            } else {
                result = 2;
            }
        } else {
            result = 3;
        }
        return result;
    }

    public final Unit spawnArc(int mode, int targetX, int targetY) {
        Unit child = GameWorld.spawnUnit(x, y, 35, 7);
        child.addFlags(2052);
        child.chainDepth = chainDepth + 1;
        int startX = attackRect[0];
        int startY = attackRect[1];
        // The shift applies to the sum, so this is the midpoint: startX 1000 and targetX 3000 give
        // 2000.
        int midX = startX + targetX >> 1;
        int topY = startY <= targetY ? startY : targetY;
        // Stores a curve for the child: start, a control point above the higher end, and the
        // target.
        child.attrs[2] = 0;
        child.attrs[4] = startX;
        child.attrs[5] = startY;
        child.attrs[6] = midX;
        child.attrs[7] = topY - 23000;
        child.attrs[8] = targetX;
        child.attrs[9] = targetY;
        return child;
    }

    /**
     * attrs[0] is health; reaching zero or below leads to state 4. Only sources 0 and 3 make the
     * unit turn on the player, and only outside states 2 and 3.
     */
    public final void takeDamage(int amount, int source) {
        attrs[0] -= amount;
        if (attrs[0] <= 0) {
            setState(4);
        } else if (canRetaliate() && state != 2 && state != 3 && (source == 0 || source == 3)) {
            target = GameWorld.playerUnit;
            setState(2);
        }
    }

    /**
     * Runs entry actions for the new state first, then records the old state in prevState. Unknown
     * states still change state.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 1:
                resetMotion();
                target = null;
                break;
            case 2:
                switch (attrs[3]) {
                    case 0:
                        playAnimVariant(0, -1, 0);
                        break;
                    case 1:
                        playAnimVariant(11, -1, 0);
                        break;
                    case 2:
                        setAnim(22, -1);
                        break;
                    case 3:
                        setAnim(25, -1);
                        break;
                    default:
                        break;
                }
                // Entering state 2 copies attrs[5] into attrs[4]; entering state 3 likewise copies
                // attrs[7] into attrs[6].
                attrs[4] = attrs[5];
                break;
            case 3:
                resetMotion();
                attrs[6] = attrs[7];
                break;
            case 4:
                GameWorld.spawnUnit(x, y, 35, 3);
                GameWorld.startEffect(4, 4, 4);
                GameWorld.playSound(17);
                // attrs[3] picks which death animation plays once; values outside 0 to 3 leave the
                // animation unchanged.
                switch (attrs[3]) {
                    case 0:
                        setAnim(10, 1);
                        break;
                    case 1:
                        setAnim(21, 1);
                        break;
                    case 2:
                        setAnim(24, 1);
                        break;
                    case 3:
                        setAnim(27, 1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        prevState = state;
        state = newState;
    }
}
