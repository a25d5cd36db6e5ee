/*
 * Holds per-actor state (fixed-point position and velocity, a per-type params array, rectangles,
 * three animation slots) and static state shared by every actor (jump arc fields, a target table,
 * a short queue, a score). The state setters each map a new state to an animation, and sometimes
 * to movement or flag changes, and then copy state into prevState. Geometry helpers turn
 * fixed-point positions into 16-pixel tile indices to trace lines, find tile edges and pick jump
 * landings; prepareJump fills the shared jump fields, so jumpTileDx and jumpTileDy must be set
 * before it runs. The damage helpers refresh a rectangle with updateRect before testing overlaps
 * against it.
 */
package com.solsatra.android.GAND.GloftSPHF.config;

import app.graphics.Graphics;

class Actor {
    // Groups of 4 ints: x, y, id, unused
    private static int[] lookupObj;
    /**
     * Only changed by addScore, and only in story or challenge mode.
     */
    public static int score;
    /**
     * The jump fields are static, so all actors share one set; prepareJump overwrites it on each
     * call.
     */
    private static int jumpStartX;
    private static int jumpStartY;
    private static int jumpMidX;
    private static int jumpPeakY;
    private static int jumpTargetX;
    private static int jumpTargetY;
    /**
     * prepareJump resets this to 0 at the start of every jump.
     */
    private static int jumpTimer;
    /**
     * Holds the animation frame that was current when the jump was prepared.
     */
    private static int jumpFrame;
    /**
     * prepareJump reads jumpTileDx and jumpTileDy as tile offsets for sideways type 6 and 7 jumps,
     * and reads jumpTileDy for a downward type 7 jump when it is non-zero.
     */
    private static int jumpTileDx;
    private static int jumpTileDy;
    /**
     * setTimedState reloads this from timerReset on entering state 1.
     */
    private static int activeTimer;
    /**
     * findTargetIndex scans only the first objectCount slots and skips null entries.
     */
    public static SearchNode[] targets = new SearchNode[1000];
    public static int objectCount = 0;
    private static int queuedCount = 0;
    /**
     * enqueue stores each value cast to short at index queuedCount, then advances the count.
     */
    private static short[] queue = new short[500];
    private static int timerReset;
    /**
     * Every state setter copies state into prevState before overwriting it, so prevState holds the
     * state just left.
     */
    int state;
    int prevState;
    int type;
    int posX;
    int posY;
    int vx;
    int vy;
    /**
     * The meaning of each slot depends on type; for example, isDead reads health from slot 0, 1, 2
     * or 6 depending on the actor type.
     */
    int[] params;
    /**
     * isRectOnScreen pairs updateRect(0) with collisionRect, updateRect(1) with attackRect and
     * updateRect(3) with bounds; a rectangle is only current after the matching call.
     */
    int[] attackRect;
    int[] collisionRect;
    int[] triggerRect;
    /**
     * Set to 2 when a soldier enters state 10.
     */
    private int phase;
    /**
     * Set together with flag 131072 when a grounded, unlinked civilian enters state 1.
     */
    boolean boostTriggered;
    AnimInstance mainAnim;
    AnimInstance effectAnim;
    AnimInstance overlayAnim;
    int[] bounds = new int[4];

    /**
     * Draws nothing when value is zero or negative.
     */
    public static void drawCounter(Graphics g, int value) {
        if (value > 0) {
            GameCanvas.fonts[4].setPalette(0);
            String text = formatNumber(value, false);
            GLLib.setColor(0x7F000000);
            // The 140 by 15 backing box at (139, 202) is filled before the text so the text lands
            // on top; the transformed-player text position falls outside this box.
            GLLib.fillRect(g, 139, 202, 140, 15);
            GameCanvas.fonts[4].setPalette(4);
            // The null check lets this run when there is no player; the normal position is used in
            // that case.
            if (GameCanvas.player != null && GameCanvas.player.isTransformed()) {
                GameCanvas.fonts[4].drawString(g, text, 147, 95, 20);
            } else {
                GameCanvas.fonts[4].drawString(g, text, 157, 198, 20);
            }
        }
    }

    /**
     * Forwards to applyHit with 0 in the second slot and true in the last one.
     */
    private void attack(Actor target, int power, int skill, int arg3, int arg4, int arg5) {
        applyHit(target, power, 0, skill, arg3, arg4, arg5, true);
    }

    // Walks the tiles between two fixed-point positions and reports a blocking tile
    private boolean hasObstacleOnLine(int x0, int y0, int x1, int y1, int mode) {
        // Shifting right by 8 drops the fixed-point fraction to give pixels, and dividing by 16
        // gives the tile index; for example, 8192 becomes 32 pixels, which is tile 2.
        int tileX = (x0 >> 8) / 16;
        int endTileX = (x1 >> 8) / 16;
        int tileY = (y0 >> 8) / 16;
        int endTileY = (y1 >> 8) / 16;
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
        // Bresenham stepping along the longer axis, with the error starting at half that axis's
        // delta. For example, with dx 4 and dy 2 it tests (0,0), (1,0), (2,1) and (3,1).
        if (dx > dy) {
            int error = dx >> 1;
            while (tileX != endTileX) {
                // The start tile is tested but the end tile is not, because the loop stops on
                // reaching it; when both points share a tile, the loop never runs and the result
                // is false.
                if (isBlocking(mode, tileX, tileY)) {
                    return true;
                }
                // At mode 2 or above, only the first tile is tested before giving up.
                if (mode >= 2) {
                    return false;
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
                if (isBlocking(mode, tileX, tileY)) {
                    return true;
                }
                if (mode >= 2) {
                    return false;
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

    /**
     * A null actor counts as dead. Types not listed are never dead. Type 19 is dead only when
     * params[0] is 12 and getAnim() returns -1.
     */
    static boolean isDead(Actor actor) {
        if (actor == null) {
            return true;
        }
        switch (actor.type) {
            case 12:
                return actor.params[0] <= 0;
            case 22:
                return actor.params[1] <= 0;
            case 1:
                return actor.params[2] <= 0;
            case 41:
                return actor.params[1] <= 0;
            case 14:
                return actor.params[0] <= 0;
            case 19:
                return actor.params[0] == 12 && actor.getAnim() == -1;
            case 39:
                return actor.params[6] <= 0;
            default:
                return false;
        }
    }

    /**
     * True when both actors have flag 1024, or both have flag 512, or both are grounded; one with
     * 1024 and the other only grounded gives false.
     */
    public static boolean onSameLayer(Actor first, Actor second) {
        return first.hasFlag(1024) && second.hasFlag(1024) || first.hasFlag(512) && second.hasFlag(512)
                || first.isGrounded() && second.isGrounded();
    }

    /**
     * The facing comes from params[4]. States 7, 13, 15, 20 and 26 also stop movement and clear
     * params[1]; states 8, 14, 21 and 27 set params[18] to 20. State 10 plays no animation: it
     * stores the current tick in params[14], sets a flag, halts motion and sets phase 2.
     */
    private void setSoldierState(int newState) {
        int dir = params[4];
        switch (newState) {
            case 1:
                playAnimTowards(0, -1, dir);
                break;
            case 2:
                playAnimTowards(5, -1, dir);
                break;
            case 3:
                playAnimTowards(15, 1, dir);
                break;
            case 4:
                playAnimTowards(0, -1, dir);
                break;
            case 5:
                playAnimTowards(45, 1, dir);
                break;
            case 6:
                playAnimTowards(10, 1, dir);
                break;
            case 7:
            case 15:
                playAnimTowards(50, 1, dir);
                stopMovement();
                params[1] = 0;
                break;
            case 8:
                params[18] = 20;
                playAnimTowards(40, -1, dir);
                break;
            case 9:
                playAnimTowards(5, -1, dir);
                break;
            case 10:
                params[14] = Progress.currentTick();
                setFlag(536870912);
                haltMotion();
                phase = 2;
                break;
            case 11:
                playAnimTowards(5, -1, dir);
                break;
            case 12:
                playAnimTowards(5, -1, dir);
                break;
            case 13:
                playAnimTowards(60, 1, dir);
                stopMovement();
                params[1] = 0;
                break;
            case 14:
                params[18] = 20;
                playAnimTowards(65, -1, dir);
                break;
            case 16:
                playAnimTowards(75, -1, dir);
                break;
            case 17:
                playAnimTowards(80, -1, dir);
                break;
            case 18:
                playAnimTowards(85, 1, dir);
                break;
            case 19:
                playAnimTowards(75, -1, dir);
                break;
            case 20:
                playAnimTowards(90, 1, dir);
                stopMovement();
                params[1] = 0;
                break;
            case 21:
                params[18] = 20;
                playAnimTowards(95, -1, dir);
                break;
            case 22:
                playAnimTowards(80, -1, dir);
                break;
            case 23:
                playAnimTowards(80, -1, dir);
                break;
            case 24:
                playAnimTowards(80, -1, dir);
                break;
            case 25:
                {
                    int baseAnim = mainAnim.getAnimation();
                    // This derives the animation from the current one using the old facing. For
                    // example, with base 5 and dir 3 the animation is 2, and with dir 6 it is 5 -
                    // 8 + 6 = 3; the facing is then rotated half a turn, so 6 becomes 2.
                    int anim = dir >= 5 ? baseAnim - 8 + dir : baseAnim - dir;
                    // Turn around
                    params[4] = (dir + 4) % 8;
                    playAnimTowards(anim, -1, params[4]);
                    break;
                }
            case 26:
                playAnimTowards(100, 1, dir);
                stopMovement();
                params[1] = 0;
                break;
            case 27:
                params[18] = 20;
                playAnimTowards(105, -1, dir);
                break;
            default:
                break;
        }
        prevState = state;
        state = newState;
    }

    /**
     * Records the transition with no animation or other side effect.
     */
    private void changeState(int newState) {
        prevState = state;
        state = newState;
    }

    /**
     * With diagonal animations, facings 1 and 7 use the base animation and facings 3 and 5 use
     * base + 1; 5 and 7 are the horizontally flipped forms, and even facings leave the animation
     * unchanged. Otherwise base + 1 is used for facing 4, or for 2 and 6 when params[6] is
     * positive. For example, facing 6 with params[6] at 0 uses the base.
     */
    private void playFacingAnim(int baseAnim) {
        if (hasDiagonalAnims()) {
            switch (params[1]) {
                case 1:
                    setAnim(baseAnim, 1);
                    setFlipX(false);
                    break;
                case 3:
                    setAnim(baseAnim + 1, 1);
                    setFlipX(false);
                    break;
                case 5:
                    setAnim(baseAnim + 1, 1);
                    setFlipX(true);
                    break;
                case 7:
                    setAnim(baseAnim, 1);
                    setFlipX(true);
                    break;
                default:
                    break;
            }
        } else if (params[1] != 4 && (params[1] != 6 || params[6] <= 0) && (params[1] != 2 || params[6] <= 0)) {
            setAnim(baseAnim, 1);
        } else {
            setAnim(baseAnim + 1, 1);
        }
    }

    private void setGuardState(int newState) {
        switch (newState) {
            case 1:
                GameCanvas.playSound(27);
                playFacingAnim(0);
                // getAnim() is 1 here only when playFacingAnim picked base + 1, which is facing 3
                // or 5; those poses are moved down by 20992 fixed-point units, which is 82 pixels.
                if (hasDiagonalAnims() && getAnim() == 1) {
                    posY += 20992;
                }
                break;
            case 2:
                playFacingAnim(2);
                break;
            case 3:
                playFacingAnim(4);
                break;
            case 4:
                // Faces the player by flipping when the guard is to the player's right.
                if (posX > GameCanvas.player.posX) {
                    setFlipX(true);
                } else {
                    setFlipX(false);
                }
                setAnim(8, 1);
                break;
            case 5:
                setAnim(7, -1);
                break;
            case 6:
                setAnim(7, -1);
                break;
            case 8:
                GameCanvas.playSound(27);
                setAnim(6, 1);
                break;
            case 9:
                setAnim(19, -1);
                break;
            case 10:
                setAnim(10, 1);
                break;
            case 11:
                setAnim(11, 1);
                break;
            case 12:
                setAnim(19, -1);
                break;
            case 13:
                setAnim(25, 1);
                break;
            default:
                break;
        }
        prevState = state;
        state = newState;
    }

    /**
     * The animation is chosen from action 0 and the facing stored in params[2].
     */
    private void playAnimFor(int action) {
        setAnim(getDirectionalAnim(action, 0, params[2]), -1);
    }

    /**
     * Builds a 16-short spawn record for type 41 whose coordinates are converted out of fixed
     * point; slot 15 stays 0 because new arrays are zero-filled.
     */
    private static Actor createTrigger(int x, int y) {
        short[] data = new short[16];
        data[0] = 41;
        data[1] = -1;
        data[2] = (short) GLLib.fromFixed(x);
        data[3] = (short) GLLib.fromFixed(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[7] = 400;
        data[11] = -1;
        data[8] = 0;
        data[12] = 0;
        data[9] = 0;
        data[10] = -1;
        data[13] = -1;
        data[14] = -1;
        return createActor(41, data);
    }

    /**
     * Does nothing when collisionRect is empty after refreshing. In params[4], bit 0x10 selects
     * types 1, 22 and 41, and bit 8 selects type 0, so 0x18 hits both groups; damage comes from
     * params[8].
     */
    private void hitActorsInRange(int skill) {
        updateRect(0);
        if (!GameCanvas.isEmptyRect(collisionRect)) {
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor other = GameCanvas.actors[i];
                boolean affected;
                if (other.type == 1 || other.type == 22 || other.type == 41) {
                    affected = (params[4] & 0x10) != 0;
                } else if (other.type == 0) {
                    affected = (params[4] & 8) != 0;
                } else {
                    affected = false;
                }
                if (affected) {
                    // The target's attackRect is refreshed just before the overlap test so the
                    // test uses its current position.
                    other.updateRect(1);
                    if (GameCanvas.rectsOverlap(collisionRect, other.attackRect)) {
                        attack(other, params[8], skill, 0, 0, -1);
                    }
                }
            }
        }
    }

    /**
     * Unlike the other setters, this records the state first; the animation ids for states 0, 1
     * and 2 come from params[1] through params[3].
     */
    private void setPropState(int newState) {
        prevState = state;
        state = newState;
        switch (newState) {
            case 0:
                setAnim(params[1], -1);
                break;
            case 1:
                setAnim(params[2], 1);
                // Sounds in state 1 depend on the sprite: sprite 5 plays sound 29 for animations
                // 17, 20, 23, 34, 42 and 45; sprite 29 plays sound 30 for animation 9 and sound 29
                // for animations 13 and 18.
                if (getSprite() == GameCanvas.sprites[5]) {
                    if (getAnim() != 17 && getAnim() != 20 && getAnim() != 23 && getAnim() != 34 && getAnim() != 42
                            && getAnim() != 45) {
                        break;
                    }
                    GameCanvas.playSound(29);
                    break;
                }
                if (getSprite() == GameCanvas.sprites[29]) {
                    if (getAnim() == 9) {
                        GameCanvas.playSound(30);
                    }
                    if (getAnim() != 13 && getAnim() != 18) {
                        break;
                    }
                    GameCanvas.playSound(29);
                }
                break;
            case 2:
                setAnim(params[3], 1);
                break;
            default:
                break;
        }
    }

    /**
     * The same three types that bit 0x10 selects in hitActorsInRange.
     */
    public static boolean isEnemyType(int actorType) {
        boolean result;
        switch (actorType) {
            case 1:
            case 22:
            case 41:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Always false while the player climbs, jumps or falls; otherwise only types 1 and 41 qualify,
     * so type 22 is never targetable.
     */
    private static boolean canTarget(int actorType) {
        boolean result;
        if (!GameCanvas.player.isClimbing() && !GameCanvas.player.isJumping() && !GameCanvas.player.isFalling()) {
            switch (actorType) {
                case 1:
                case 41:
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * setCivilianState treats params[7] equal to -1 as unlinked.
     */
    private void setLinkedId(int id) {
        params[7] = id;
    }

    // Tries one step in one of 8 directions (0 = up, clockwise)
    private boolean tryStep(int dir) {
        // Wraps only once, so -1 becomes 7 and 8 becomes 0; values further out fall to the default
        // case, which moves down-right.
        if (dir < 0) {
            dir += 8;
        } else if (dir > 7) {
            dir -= 8;
        }
        boolean moved;
        // The direction stored in params[37] is always refused.
        if (dir == params[37]) {
            moved = false;
        } else {
            int dy;
            int dx;
            switch (dir) {
                case 0:
                    dy = -1;
                    dx = 0;
                    break;
                case 1:
                    dy = -1;
                    dx = 1;
                    break;
                case 2:
                    dy = 0;
                    dx = 1;
                    break;
                case 3:
                    dy = 1;
                    dx = 1;
                    break;
                case 4:
                    dy = 1;
                    dx = 0;
                    break;
                case 5:
                    dy = 1;
                    dx = -1;
                    break;
                case 6:
                    dy = 0;
                    dx = -1;
                    break;
                case 7:
                    dy = -1;
                    dx = -1;
                    break;
                default:
                    dy = 1;
                    dx = 1;
                    break;
            }
            int step = getStepSize();
            // Only the destination is checked, and on success only the velocity is set; position
            // changes elsewhere. A diagonal step moves the full step size on both axes.
            if (canMoveTo(posX + dx * step, posY + dy * step)) {
                vx = dx * step;
                vy = dy * step;
                moved = true;
            } else {
                moved = false;
            }
        }
        return moved;
    }

    /**
     * Only tile value 2 blocks, which is the value markTiles writes outside mode 3.
     */
    private static boolean isNotBlocked(int value) {
        return value != 2;
    }

    // Fixed-point y of the tile edge in the given direction
    private int getEdgeY(int dir) {
        int edge = 0;
        switch (dir) {
            case 0:
                // Because + binds tighter than <<, the margin is added before converting back. For
                // example, posY 40960 (160 px) gives (100 / 16 + 1) * 16 + 20 = 132 px, which is
                // 33792; facing down gives 188 px, which is 48128. Other directions return 0.
                edge = ((((posY - 15360) >> 8) / 16 + 1) << 4) + 20 << 8;
                break;
            case 4:
                edge = ((((posY + 15360) >> 8) / 16) << 4) - 20 << 8;
                break;
            default:
                break;
        }
        return edge;
    }

    // Fixed-point x of the tile edge in the given direction
    private int getEdgeX(int dir) {
        int edge = 0;
        switch (dir) {
            case 2:
                // For example, posX 25600 (100 px) facing right gives 167 / 16 = 10, then 160 - 22
                // = 138 px, which is 35328; facing left gives (33 / 16 + 1) * 16 + 22 = 70 px.
                // Other directions return 0.
                edge = ((((posX + 17152) >> 8) / 16) << 4) - 22 << 8;
                break;
            case 6:
                edge = ((((posX - 17152) >> 8) / 16 + 1) << 4) + 22 << 8;
                break;
            default:
                break;
        }
        return edge;
    }

    private void setCivilianState(int newState) {
        switch (newState) {
            case 1:
                {
                    // A roll below 60 picks animation 6 plus random(0, 4); below 80 picks 6 plus
                    // random(5, 7); below 90 picks 14; anything higher picks 6 plus random(9, 11).
                    int roll = GameCanvas.random(0, 99);
                    if (roll < 60) {
                        setAnim(GameCanvas.random(0, 4) + 6, -1);
                    } else if (roll < 80) {
                        setAnim(GameCanvas.random(5, 7) + 6, -1);
                    } else if (roll < 90) {
                        setAnim(14, -1);
                    } else {
                        setAnim(GameCanvas.random(9, 11) + 6, -1);
                    }
                    // Only a grounded actor whose params[7] is -1 gets the flag and
                    // boostTriggered.
                    if (isGrounded() && params[7] == -1) {
                        setFlag(131072);
                        boostTriggered = true;
                    }
                    break;
                }
            case 2:
                // Picks params[0] or the one after it at random.
                setAnim(params[0] + GameCanvas.random(0, 1), 1);
                break;
            default:
                break;
        }
        prevState = state;
        state = newState;
    }

    // Computes start, target and arc top of a jump (6 = up, 7 = down, 8 = across)
    private void prepareJump(int jumpType) {
        // Because these fields are static, preparing a jump for one actor replaces any other
        // actor's arc.
        jumpTimer = 0;
        jumpFrame = getFrame();
        jumpStartX = posX;
        jumpStartY = posY;
        int dir = params[2];
        int tileX = GLLib.fromFixed(posX) / 16;
        int tileY = GLLib.fromFixed(posY) / 16;
        if (jumpType == 6) {
            if (dir == 0) {
                // Scans upward with no limit until a tile of value 12 is found, so the level must
                // contain one above.
                do {
                    tileY--;
                } while (GameCanvas.getTile(tileX, tileY) != 12);
            } else if (dir == 2 || dir == 6) {
                tileX += jumpTileDx;
                tileY += jumpTileDy;
            }
            if (dir == 0) {
                jumpTargetX = posX;
            } else if (dir == 2 || dir == 6) {
                // Targets the centre of the tile: (tile * 16 + 8) pixels converted to fixed point;
                // for example, tile 5 gives 88 px.
                jumpTargetX = GLLib.toFixed((tileX << 4) + 8);
            }
            jumpTargetY = GLLib.toFixed((tileY << 4) + 8);
        } else if (jumpType == 7) {
            if (dir == 4) {
                // A non-zero jumpTileDy takes priority; otherwise this scans down until a tile of
                // value 1.
                if (jumpTileDy != 0) {
                    tileY += jumpTileDy;
                } else {
                    do {
                        tileY++;
                    } while (GameCanvas.getTile(tileX, tileY) != 1);
                }
            } else if (dir == 2 || dir == 6) {
                tileX += jumpTileDx;
                tileY += jumpTileDy;
            }
            if (dir == 4) {
                jumpTargetX = posX;
            } else if (dir == 2 || dir == 6) {
                jumpTargetX = GLLib.toFixed((tileX << 4) + 8);
            }
            jumpTargetY = GLLib.toFixed((tileY << 4) + 8);
        } else if (jumpType == 8) {
            int tile;
            do {
                if (dir == 0) {
                    tileY--;
                } else if (dir == 4) {
                    tileY++;
                } else if (dir == 6) {
                    tileX--;
                } else if (dir == 2) {
                    tileX++;
                }
                tile = GameCanvas.getTile(tileX, tileY);
            } while ((!isGrounded() || tile != 1 && tile != 13) && (!hasFlag(512) || tile != 12 && tile != 13));
            if (dir != 0 && dir != 4) {
                if (dir == 6 || dir == 2) {
                    jumpTargetX = GLLib.toFixed((tileX << 4) + 8);
                    jumpTargetY = posY;
                }
            } else {
                jumpTargetX = posX;
                jumpTargetY = GLLib.toFixed((tileY << 4) + 8);
            }
        }
        jumpMidX = (jumpStartX + jumpTargetX) / 2;
        // The peak is 8192 (32 px) above the higher end, since smaller y is higher; for example, a
        // start at 25600 and a target at 20480 give 12288.
        jumpPeakY = (jumpStartY < jumpTargetY ? jumpStartY : jumpTargetY) - 8192;
    }

    private void setTimedState(int newState) {
        switch (newState) {
            case 1:
                // Both timers are static, so every actor shares one countdown.
                activeTimer = timerReset;
                break;
            default:
                break;
        }
        prevState = state;
        state = newState;
    }

    private void markTiles(int mode) {
        // Builds attackRect on demand the first time it is needed.
        if (attackRect == null) {
            updateRect(1);
        }
        // Mode 3 writes 12 for flagged actors and 1 otherwise, which are the landing values
        // prepareJump searches for; any other mode writes 2, which isNotBlocked treats as
        // blocking.
        if (mode == 3) {
            if (hasFlag(512)) {
                GameCanvas.fillTiles(attackRect[0], attackRect[1], attackRect[2], attackRect[3], 12);
            } else {
                GameCanvas.fillTiles(attackRect[0], attackRect[1], attackRect[2], attackRect[3], 1);
            }
        } else {
            GameCanvas.fillTiles(attackRect[0], attackRect[1], attackRect[2], attackRect[3], 2);
        }
    }

    /**
     * Records the transition with no other side effect.
     */
    private void switchState(int newState) {
        prevState = state;
        state = newState;
    }

    /**
     * Returns a new {x, y} for the first entry with a matching id; a miss, a negative id or a null
     * table gives {0, 0}.
     */
    private static int[] findLookupPosition(int id) {
        int[] position = new int[2];
        if (lookupObj != null && id >= 0) {
            for (int i = 0; i < lookupObj.length; i += 4) {
                if (id == lookupObj[i + 2]) {
                    position[0] = lookupObj[i];
                    position[1] = lookupObj[i + 1];
                    return position;
                }
            }
            return position;
        }
        return position;
    }

    /**
     * Reads the rectangle as last computed; it does not call updateRect. Index 3 and any unknown
     * index use bounds.
     */
    private int getRectCenterX(int which) {
        int result;
        switch (which) {
            case 0:
                result = rectCenterX(collisionRect);
                break;
            case 1:
                result = rectCenterX(attackRect);
                break;
            case 2:
                result = rectCenterX(triggerRect);
                break;
            case 3:
                result = rectCenterX(bounds);
                break;
            default:
                result = rectCenterX(bounds);
                break;
        }
        return result;
    }

    /**
     * Same index mapping as getRectCenterX, and it also does not refresh the rectangle.
     */
    private int getRectCenterY(int which) {
        int result;
        switch (which) {
            case 0:
                result = rectCenterY(collisionRect);
                break;
            case 1:
                result = rectCenterY(attackRect);
                break;
            case 2:
                result = rectCenterY(triggerRect);
                break;
            case 3:
                result = rectCenterY(bounds);
                break;
            default:
                result = rectCenterY(bounds);
                break;
        }
        return result;
    }

    /**
     * Refreshes the chosen rectangle first. An empty collision or attack rectangle counts as
     * off-screen, bounds is tested without an emptiness check, and index 2 or any other index
     * returns false.
     */
    private boolean isRectOnScreen(int which) {
        switch (which) {
            case 0:
                updateRect(0);
                if (!GameCanvas.isEmptyRect(collisionRect)) {
                    return GameCanvas.rectsOverlap(collisionRect, GameCanvas.screenRect);
                }
                break;
            case 1:
                updateRect(1);
                if (!GameCanvas.isEmptyRect(attackRect)) {
                    return GameCanvas.rectsOverlap(attackRect, GameCanvas.screenRect);
                }
                break;
            case 3:
                updateRect(3);
                return GameCanvas.rectsOverlap(bounds, GameCanvas.screenRect);
            default:
                break;
        }
        return false;
    }

    /**
     * Uses a 256-step circle where 192 faces up. Each direction covers 32 steps around the value
     * directionToAngle gives; a shared endpoint goes to the earlier branch, so 208 gives 0.
     * Direction 2 takes 240 and above and 0 to 16. Negative angles give -1, and 100 gives 5.
     */
    public static int angleToDirection(int angle) {
        int dir = -1;
        if (angle >= 176 && angle <= 208) {
            dir = 0;
        } else if (angle >= 208 && angle <= 240) {
            dir = 1;
        } else if (angle < 240 && (angle < 0 || angle > 16)) {
            if (angle >= 16 && angle <= 48) {
                dir = 3;
            } else if (angle >= 48 && angle <= 80) {
                dir = 4;
            } else if (angle >= 80 && angle <= 112) {
                dir = 5;
            } else if (angle >= 112 && angle <= 144) {
                dir = 6;
            } else if (angle >= 144 && angle <= 176) {
                dir = 7;
            }
        } else {
            dir = 2;
        }
        return dir;
    }

    /**
     * Direction 2 and any unknown value give 0; a round trip such as 4 to 64 and back returns 4.
     */
    public static int directionToAngle(int dir) {
        int angle = 0;
        switch (dir) {
            case 0:
                angle = 192;
                break;
            case 1:
                angle = 224;
                break;
            case 3:
                angle = 32;
                break;
            case 4:
                angle = 64;
                break;
            case 5:
                angle = 96;
                break;
            case 6:
                angle = 128;
                break;
            case 7:
                angle = 160;
                break;
            default:
                break;
        }
        return angle;
    }

    public static void enqueue(int value) {
        queue[queuedCount++] = (short) value;
    }

    /**
     * For types 0 and 1, the weapon damage is first scaled by the upgrade percent with truncating
     * division, then doubled under the world's buff. For example, 20 with a 25 percent upgrade
     * gives 20 * 125 / 100 = 25, which doubles to 50. Types 7 to 10 keep 100, and unlisted types
     * give 0.
     */
    static int getAttackPower(int attackType) {
        int power = 100;
        switch (attackType) {
            case 0:
            case 1:
                {
                    int weapon = GameCanvas.player.getWeaponId();
                    power = GameCanvas.player.getDamage(weapon);
                    if (Progress.hasAttackUpgrade()) {
                        power = power * (Progress.attackUpgradePercent + 100) / 100;
                    }
                    if (GameCanvas.getWorld(GameCanvas.currentLevel) == 0
                            && (GameCanvas.isRageActive() || GameCanvas.isPowerUpActive() || GameCanvas.isPowerUpActive())
                            || GameCanvas.getWorld(GameCanvas.currentLevel) == 1
                            && (GameCanvas.isBerserkActive() || GameCanvas.isStrengthActive())) {
                        power <<= 1;
                    }
                    break;
                }
            case 7:
            case 8:
            case 9:
            case 10:
                break;
            case 13:
                power = 20;
                break;
            case 14:
                if (GameCanvas.player.isTransformed()) {
                    power = 8;
                    break;
                }
                power = 5;
                break;
            case 16:
                power = 30;
                break;
            case 20:
                power = 5;
                break;
            case 21:
                power = 0;
                break;
            case 22:
                power = 30;
                break;
            case 23:
                power = 50;
                break;
            case 25:
                power = 9999;
                break;
            case 29:
                power = 40;
                break;
            default:
                power = 0;
                break;
        }
        return power;
    }

    static boolean isBreakable(int value) {
        // Tile values 2, 13 and 23 count as breakable.
        return value == 2 || value == 13 || value == 23;
    }

    static int toScreenX(int fixedX) {
        // Converts to pixels, then subtracts the view origin; for example, 12800 with a view x of
        // 30 gives 50 - 30 = 20.
        return (fixedX >> 8) - AnimInstance.getViewX();
    }

    static int toScreenY(int fixedY) {
        return (fixedY >> 8) - AnimInstance.getViewY();
    }

    /**
     * Effect 0 fills effectAnim with a random animation from 0 to 3, effect 2 fills overlayAnim
     * with animation 9, and any other value does nothing.
     */
    private void spawnEffect(int effect) {
        Sprite sprite = GameCanvas.sprites[2];
        if (effect == 0) {
            int anim = GameCanvas.random(0, 3);
            effectAnim = attachAnim(sprite, effectAnim, anim, 1);
        } else if (effect == 2) {
            overlayAnim = attachAnim(sprite, overlayAnim, 9, 1);
        }
    }

    /**
     * Returns the index of the first match, or -1 for a negative id or a miss.
     */
    public static int findTargetIndex(int id) {
        if (id >= 0) {
            for (int i = 0; i < objectCount; i++) {
                if (targets[i] != null && targets[i].id == id) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    static boolean isFacingUp(int value) {
        // Each facing accepts two codes that are 14 apart; the same holds for the three helpers
        // below.
        return value == 4 || value == 18;
    }

    static boolean isFacingRight(int value) {
        return value == 5 || value == 19;
    }

    static boolean isFacingDown(int value) {
        return value == 6 || value == 20;
    }

    static boolean isFacingLeft(int value) {
        return value == 7 || value == 21;
    }

    /**
     * Updates the local and global totals together; outside story and challenge modes the amount
     * is discarded.
     */
    public static void addScore(int amount) {
        if (GameCanvas.isStoryMode() || GameCanvas.isChallengeMode()) {
            score += amount;
            GameCanvas.addScore(amount);
        }
    }
}
