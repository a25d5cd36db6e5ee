/*
 * Defines Actor, the per-entity record that holds a kind, a fixed-point position, a velocity, a
 * flags bitmask, a per-kind params array and a SpriteAnimator. Static factories fill a short[]
 * template, with the kind in slot 0 and the position in slots 2 and 3, and pass it to create.
 * State changes go through changeState or performAction: each starts a sprite sequence, then moves
 * the old state into nextState. updateChase and isLineBlocked read GameWorld's entity, creature
 * and tile tables. frameCells, anchorActor, hoverIndex, buildMode and groupDepth are statics
 * shared by every actor.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.graphics.Graphics;

class Actor {
    /**
     * Shared by all actors. buildFrameCells overwrites it and returns this same array, so a caller
     * holding the result sees it change on the next call from any actor. Points are stored four
     * ints apiece, with x first.
     */
    private static int[] frameCells;
    /**
     * Actor whose state drives drawMessage; the message is skipped while this is null.
     */
    static Actor anchorActor;
    /**
     * Countdown for the hover message. drawMessage decrements it on each qualifying call and draws
     * only while the result is zero or more.
     */
    private static int hoverIndex;
    /**
     * Static written by startAnimation just before it calls showPlacement; it keeps that value for
     * any later reader until the next write.
     */
    public static int buildMode;
    /**
     * Number substituted into text 884 by drawMessage.
     */
    private static int groupDepth;
    int state;
    /**
     * Receives the previous state each time changeState or performAction runs.
     */
    int nextState;
    int kind;
    /**
     * Fixed-point position: isLineBlocked shifts it right by 8 to get pixels, then divides by 16
     * to get a tile cell.
     */
    int posX;
    int posY;
    int altitude;
    int velX;
    int velY;
    /**
     * Bit set handled through addFlags, removeFlags and hasFlag. Bit 1 mirrors frame points, and
     * bit 512 changes the tile checks, the line-trace start level and pickup spawning.
     */
    int flags;
    /**
     * Per-kind slots whose meaning depends on the method reading them; for example, changeState
     * reads slot 3 as a variant selector and takeDamage treats slot 0 as remaining health.
     */
    int[] params;
    Item anchorPoint;
    Actor target;
    public Item moveTarget;
    int[] hitBox;
    int[] hitBox2;
    int[] attackOffset;
    private int phase;
    int cooldown2;
    SpriteAnimator sprite;
    Actor anchor;
    /**
     * Last loop or angle argument passed to setAnimation or restartAnimation; it stays -1 until
     * the first of those calls.
     */
    private int assignedSlot = -1;

    /**
     * Checks whether skill 0 or 1 may start at tile (targetX, targetY). Skill 0 only tests the
     * tile and changes nothing. Skill 1 also needs params[0] to differ from 7. On success it
     * stores the tile code in params[15], sets state to 2 directly (so nextState is not updated,
     * unlike in changeState) and snaps the position onto the tile. Any other skill id, or a failed
     * test, returns false.
     */
    private boolean tryStartSkill(int skillId, int targetX, int targetY) {
        switch (skillId) {
            case 0:
                {
                    boolean canUse = GameWorld.getTile(targetX, targetY) == 2;
                    // Kind 2 without flag 512 may also use tile 12.
                    if (kind == 2 && !hasFlag(512)) {
                        canUse |= GameWorld.getTile(targetX, targetY) == 12;
                    }
                    if (canUse) {
                        return true;
                    }
                    break;
                }
            case 1:
                {
                    boolean canGrab;
                    if (GameWorld.getTile(targetX, targetY) == 2) {
                        canGrab = true;
                    } else {
                        int tile = GameWorld.getTile(targetX, targetY);
                        // Tiles 3, 17 and 14 count only while altitude is below 7680.
                        canGrab = (tile == 3 || tile == 17 || tile == 14) && altitude < 7680;
                    }
                    if (canGrab && params[0] != 7) {
                        params[15] = GameWorld.getTile(targetX, targetY);
                        state = 2;
                        // When params[3] is zero only posY is snapped, and when params[4] is zero
                        // only posX is snapped. A snapped coordinate is the cell times 16 plus the
                        // GLLib.A(0, 16) value, shifted left 8 into fixed point. The sum is taken
                        // before the shift because + binds tighter than <<.
                        if (params[3] == 0) {
                            posY = (targetY << 4) + GLLib.A(0, 16) << 8;
                            // params[14] is added after the shift, so it is already in fixed-point
                            // units.
                            posY += params[14];
                        } else if (params[4] == 0) {
                            posX = (targetX << 4) + GLLib.A(0, 16) << 8;
                        } else if (params[3] != 0 && params[4] != 0) {
                            // Here posX is snapped and posY is placed on the line through
                            // (params[5], params[6]) with slope params[4]/params[3]. Example:
                            // params[5] = 32 << 8, dx = 48, params[4] = 1 and params[3] = 2 give
                            // dy = (48 - 32) * 1 / 2 = 8, so posY = params[6] + 2048. Both params
                            // are nonzero in this branch, so the division is never by zero.
                            int dx = (targetX << 4) + GLLib.A(0, 16);
                            int dy = (dx - (params[5] >> 8)) * params[4] / params[3];
                            posX = dx << 8;
                            posY = params[6] + (dy << 8);
                        }
                        return true;
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Draws the hover message for anchorActor while the game is neither paused nor in easy mode.
     * hoverIndex drops by one on each such call, so the message is drawn on as many calls as the
     * value hoverIndex held. The text is format text 884 with groupDepth substituted; it is left
     * empty when anchorActor is in state 1.
     */
    public static void drawMessage(Graphics g) {
        if (!GameWorld.isPaused() && !GameWorld.isEasyMode() && anchorActor != null) {
            if ("" != "") {
                GameWorld.drawHudIcon(g, "", GameWorld.hudIcons[5], 318, 40, 24, true, 0);
            }
            if (--hoverIndex >= 0) {
                String addons;
                if (anchorActor.state != 1) {
                    addons = replaceFormat("\\0" + GameWorld.getText(884), String.valueOf(groupDepth));
                } else {
                    addons = "";
                }
                if (addons != "") {
                    GameWorld.drawHudIcon(g, addons, GameWorld.hudIcons[4], 160, 80, 3, true, 1);
                }
            }
        }
    }

    /**
     * Fetches the point list for this actor's sequence into the shared frameCells. With
     * useCurrentFrame it checks the sprite's current frame and uses its frame index. Otherwise it
     * uses the element at position 0 of the sequence and frame 0. When the map lacks that element
     * it sets frameCells to null and returns null.
     */
    private int[] buildFrameCells(boolean useCurrentFrame) {
        int firstElement = sprite.getSequence().getElementTypeAt(getSequenceId(), 0);
        int element = useCurrentFrame ? sprite.getCurrentFrame() : firstElement;

        if (getMap().hasElement(element)) {
            int frame = useCurrentFrame ? getFrameIndex() : 0;

            frameCells = getMap().getElementPoints(getSequenceId(), frame, null, 1, -1);

            // mirrored actors get their x offsets flipped
            if (hasFlag(1)) {
                // Only every fourth int, the x of each point, is negated; the other three values
                // of each point stay as they are.
                for (int i = 0; i < frameCells.length; i += 4) {
                    frameCells[i] = -frameCells[i];
                }
            }
        } else {
            frameCells = null;
        }
        return frameCells;
    }

    private void tryMoveCell(int dx, int dy, int weight) {
        // syncMount runs only when showChild reports success.
        if (showChild(dx, dy, weight)) {
            syncMount();
        }
    }

    /**
     * Sets or clears bit 0x4000 in the formatFlags of the renderer returned by
     * sprite.getSequence(), leaving the other bits unchanged.
     */
    private void setFrozen(boolean isFrozen) {
        SpriteSheetRenderer renderer = sprite.getSequence();

        if (isFrozen) {
            renderer.formatFlags |= 0x4000;
        } else {
            renderer.formatFlags &= ~0x4000;
        }
    }

    /**
     * Spawns a kind 15 pickup with item id itemId at (x, y), or returns null when the stage
     * forbids it. Boss stages block ids 4, 24, 32 and 51, and tutorial stages block id 0. Callers
     * must handle the null result.
     */
    private static Actor spawnPickup(int x, int y, int itemId) {
        boolean canSpawn = true;

        if (GameWorld.isBossStage()) {
            switch (itemId) {
                case 4:
                case 24:
                case 32:
                case 51:
                    canSpawn = false;
                    break;
                default:
                    break;
            }
        } else if (GameWorld.isTutorialStage() && itemId == 0) {
            canSpawn = false;
        }

        // at most two pickups of type 0 may exist at once
        if (canSpawn && itemId == 0) {
            // Counts each entity of kind 15 whose params[0] equals itemId, and stops at the second
            // match.
            int count = 0;
            for (int i = 0; i < GameWorld.entityCount; i++) {
                Actor item = GameWorld.entities[i];

                if (item.kind == 15 && item.params[0] == itemId) {
                    count++;
                    if (itemId == 0 && count >= 2) {
                        canSpawn = false;
                        break;
                    }
                }
            }
        }

        Actor actor;
        if (canSpawn) {
            short[] data = new short[8];

            data[0] = 15;
            data[1] = -1;
            data[2] = (short) GLLib.Q(x);
            data[3] = (short) GLLib.Q(y);
            data[4] = (short) itemId;
            // Slot 7 takes the icon id that mapIconId gives for this item.
            data[7] = (short) mapIconId(itemId);
            data[5] = 0;
            data[6] = 20;
            actor = create(15, data);

            // Hard mode adds flag 4. A pickup whose tile code is 12 gets flag 512 and a cooldown2
            // of 70.
            if (GameWorld.isHardMode()) {
                actor.addFlags(4);
            }

            if (actor.getTileCode() == 12) {
                actor.addFlags(512);
                actor.cooldown2 = 70;
            }
        } else {
            actor = null;
        }
        return actor;
    }

    /**
     * Builds a kind 22 entity from a 20-slot template, with action stored in slot 12. Action 1
     * plays sound 60 and puts 1 in slot 7; any other action puts 50 there. Slot 17 takes
     * GameWorld.randRange(16, 48).
     */
    private static Actor spawnEffect(int x, int y, int action) {

        if (action == 1) {
            GameWorld.playSound(60);
        }

        short[] data = new short[20];

        data[0] = 22;
        data[1] = -1;
        data[2] = (short) GLLib.Q(x);
        data[3] = (short) GLLib.Q(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[9] = 0;

        if (action == 1) {
            data[7] = 1;
        } else {
            data[7] = 50;
        }

        data[8] = 0;
        data[10] = -1;
        data[12] = (short) action;
        data[14] = -1;
        data[15] = -1;
        data[13] = -1;
        data[11] = -1;
        data[17] = (short) GameWorld.randRange(16, 48);
        data[18] = -1;
        return create(22, data);
    }

    /**
     * buildMode is assigned before the call, so it already holds endAngle while showPlacement runs
     * with 31 and this actor as its last argument.
     */
    private void startAnimation(int x, int y, int endAngle) {
        buildMode = endAngle;
        showPlacement(31, x, y, -1, true, true, false, this);
    }

    /**
     * Latches the player and kind 1 creatures onto this actor when startFollow is true and their
     * boxes meet. A latched target gets this actor's velocity, aimed by GLLib.B of this position
     * minus the target's and scaled by 768, and its anchor is set to this. Creatures that fail the
     * eligibility test are released if anchored here. Eligible creatures that only stop
     * overlapping keep their anchor.
     */
    private void updateChase(boolean startFollow) {
        if (sharesRoute(this, GameWorld.player)) {
            updateBounds(0);

            // Any of these cancels the player latch: startFollow is false, the player is in an end
            // state, bumpCooldown is positive, isOccupied is true for hitBox2, or the player's
            // hitBox does not overlap this actor's hitBox2. If the player was latched to this
            // actor, lastAttacker and anchor are then cleared and stopAll runs.
            if (!startFollow || GameWorld.player.isEndState() || GameWorld.player.bumpCooldown > 0 || GameWorld.isOccupied(hitBox2) || !GameWorld.overlaps(GameWorld.player.hitBox, hitBox2)) {
                if (GameWorld.player.lastAttacker == this) {
                    GameWorld.player.lastAttacker = null;
                    GameWorld.player.anchor = null;
                    GameWorld.player.stopAll();
                }
            } else {

                int angle = GLLib.B(this.posX - GameWorld.player.posX, this.posY - GameWorld.player.posY);

                this.velX = GLLib.Q(GLLib.U(angle) * 768);
                this.velY = GLLib.Q(GLLib.T(angle) * 768);

                // A player in state 5 keeps its own velocity but is still latched.
                if (GameWorld.player.state != 5) {
                    GameWorld.player.velX = this.velX;
                    GameWorld.player.velY = this.velY;
                }

                GameWorld.player.lastAttacker = this;
                GameWorld.player.anchor = this;
            }
        }

        for (int i = 0; i < GameWorld.creatureCount; i++) {

            Actor actor = GameWorld.creatures[i];

            if (actor.kind == 1 && !isInert(actor) && !actor.isModeFourReady() && !actor.isGrounded()) {

                // updateBounds(0) runs again for each eligible creature, before the route check.
                this.updateBounds(0);
                if (sharesRoute(this, actor)) {

                    actor.updateBounds(1);

                    if (startFollow && !GameWorld.isOccupied(this.hitBox2) && GameWorld.overlaps(actor.hitBox, this.hitBox2)) {

                        int angle = GLLib.B(this.posX - actor.posX, this.posY - actor.posY);

                        this.velX = GLLib.Q(GLLib.U(angle) * 768);
                        this.velY = GLLib.Q(GLLib.T(angle) * 768);
                        actor.velX = this.velX;
                        actor.velY = this.velY;
                        actor.anchor = this;

                        // Switches the creature to action 61 only when it is not already in 61, so
                        // it is not restarted each call.
                        if (actor.kind == 1 && actor.state != 61) {
                            actor.performAction(61);
                        }
                    }
                }
            } else if (actor.anchor == this) {
                actor.anchor = null;
            }
        }
    }

    /**
     * Creates a kind 12 actor from a 15-slot template and starts its idle animation. Type 1 gets
     * 32 and 48 in slots 11 and 12; every other type gets 64 and 32. Slot 8 is 1000, slot 9 a
     * GameWorld.randRange(0, 7) value and slot 10 the type.
     */
    public static Actor createProjectile(int x, int y, int type) {
        short[] array = new short[15];

        array[0] = 12;
        array[1] = -1;
        array[2] = (short) GLLib.Q(x);
        array[3] = (short) GLLib.Q(y);
        array[4] = 0;
        array[5] = 0;
        array[6] = 20;
        array[7] = 0;
        array[8] = 1000;
        array[9] = (short) GameWorld.randRange(0, 7);
        array[10] = (short) type;

        if (type != 0 && type == 1) {
            array[11] = 32;
            array[12] = 48;
        } else {
            array[11] = 64;
            array[12] = 32;
        }

        array[13] = -1;
        array[14] = 1;
        Actor actor = create(12, array);
        actor.playIdleAnimation();
        return actor;
    }

    /**
     * Ends this actor with a visual effect and then removes it. With type true it calls
     * createEffect(…, 31, 2) at box point 3, copying this actor's 512 and 1024 flag bits, then
     * refreshes the HUD and shakes the screen; params[4] is handed over only when the sequence is
     * 4. With type false it calls startAnimation with buildMode 2 and always tries the handover.
     * params[4] becomes -1 after a successful transferTo, and markRemoved runs in every case.
     */
    private void playSpecialEffect(boolean type) {
        if (type) {
            GameWorld.createEffect(getBoxX(3), getBoxY(3), 31, 2).addFlags(flags & 0x600);
            GameWorld.refreshHud();
            GameWorld.shakeScreen(3, 3, 16);

            if (getSequenceId() == 4 && transferTo(params[4], false)) {
                params[4] = -1;
            }
        } else {
            startAnimation(posX, posY, 2);

            if (transferTo(params[4], false)) {
                params[4] = -1;
            }
        }

        markRemoved();
    }

    /**
     * The sequence comes from adjustStep(dir, 0, weight); reverse is passed through as
     * setAnimation's second argument.
     */
    private void setFrameFor(int dir, int reverse, int weight) {
        setAnimation(adjustStep(dir, 0, weight), reverse);
    }

    /**
     * Creates a kind 1 creature from a 23-slot template, with dir stored in slot 12. Slot 7 is 40
     * for dir 2, 50 for dir 5 and 60 otherwise. Easy mode overrides slot 7 to 10 whatever dir is.
     * Slot 20 takes GameWorld.randRange(16, 48).
     */
    public static Actor createCreature(int x, int y, int dir) {
        short[] data = new short[23];

        data[0] = 1;
        data[1] = -1;
        data[2] = (short) GLLib.Q(x);
        data[3] = (short) GLLib.Q(y);
        data[4] = 0;
        data[5] = 0;
        data[6] = 20;
        data[9] = 0;

        if (dir == 2) {
            data[7] = 40;
        } else if (dir == 5) {
            data[7] = 50;
        } else {
            data[7] = 60;
        }
        if (GameWorld.isEasyMode()) {
            data[7] = 10;
        }

        data[11] = -1;
        data[8] = 0;
        data[12] = (short) dir;
        data[14] = -1;
        data[15] = -1;
        data[10] = -1;
        data[13] = -1;
        data[16] = -1;
        data[18] = 1;
        data[19] = 0;
        data[20] = (short) GameWorld.randRange(16, 48);
        data[21] = 0;
        data[22] = -1;
        return create(1, data);
    }

    /**
     * Offsets animId by the direction in params[2] and calls setSelected before starting the
     * sequence. Mode 0 spreads eight directions over five sequences: directions 0 to 4 add
     * themselves, and 5 to 7 add 8 minus the direction with setSelected(true), so 5 adds 3, 6 adds
     * 2 and 7 adds 1. Mode 1 uses three sequences: 3 to 5 add 2, 2 and 6 add 1 (6 with
     * setSelected(true)), and the rest add 0. Other modes keep animId and call setSelected(true)
     * only for directions 5 and up.
     */
    private void walk(int animId, int loop, int mode) {

        int skey = params[2];

        if (mode == 0) {

            if (skey >= 5) {
                setSelected(true);
                animId = animId + 8 - skey;
            } else {
                setSelected(false);
                animId = skey + animId;
            }
        } else if (mode == 1) {

            if (skey >= 3 && skey <= 5) {
                animId += 2;
                setSelected(false);
            } else if (skey != 2) {

                if (skey == 6) {
                    animId++;
                    setSelected(true);
                } else {
                    setSelected(false);
                }
            } else {
                animId++;
                setSelected(false);
            }
        } else if (skey >= 5) {
            setSelected(true);
        } else {
            setSelected(false);
        }
        setAnimation(animId, loop);
    }

    /**
     * Starts sequence id with second argument angle and remembers angle in assignedSlot. When the
     * previous call passed -1, the new angle is not -1 and the same id is requested,
     * startSequence(-1, 1) runs first, the same pre-step restartAnimation always takes. Does
     * nothing when sprite is null.
     */
    final void setAnimation(int id, int angle) {
        if (sprite != null) {
            if (assignedSlot == -1 && angle != -1 && id == getSequenceId()) {
                sprite.startSequence(-1, 1);
            }
            sprite.startSequence(id, angle);
            assignedSlot = angle;
        }
    }

    /**
     * Returns GLLib.B of the delta from a source point on this actor to a point on other. The
     * source is box point 2 for kind 12 and attackOffset otherwise; the destination is other's box
     * point 0. Both fall back to raw positions when GameWorld.isOccupied is true for attackOffset
     * or for other's hitBox2, and kind 22 always uses raw positions. The last two arguments are
     * not read.
     */
    public final int angleTo(Actor other, int unusedX, int unusedY) {
        updateBounds(2);
        other.updateBounds(0);
        boolean noOffset = GameWorld.isOccupied(attackOffset);
        boolean noTargetBox = GameWorld.isOccupied(other.hitBox2);
        int fromX;
        int fromY;
        int toX;
        int toY;
        if (!noOffset && !noTargetBox) {
            if (kind == 12) {
                fromX = getBoxX(2);
                fromY = getBoxY(2);
            } else {
                fromX = attackOffset[0];
                fromY = attackOffset[1];
            }
            toX = other.getBoxX(0);
            toY = other.getBoxY(0);
            if (kind == 22) {
                fromX = posX;
                fromY = posY;
                toX = other.posX;
                toY = other.posY;
            }
        } else {
            fromX = posX;
            fromY = posY;
            toX = other.posX;
            toY = other.posY;
        }
        return GLLib.B(toX - fromX, toY - fromY);
    }

    /**
     * Passes -1 and true as the last two arguments of dispatchEntityAction.
     */
    final void applyHit(Actor source, int side, int x, int y, int power, int flags) {
        dispatchEntityAction(source, side, x, y, power, flags, -1, true);
    }

    // Walks the tile line between both actors; true as soon as a cell blocks the trace.
    public final boolean isLineBlocked(Actor from, Actor to, int unused) {
        int fromX = from.posX >> 8;
        int fromY = from.posY >> 8;
        int toX = to.posX >> 8;
        int toY = to.posY >> 8;
        int cellX = fromX / 16;
        int endCellX = toX / 16;
        int cellY = fromY / 16;
        int endCellY = toY / 16;
        boolean fromHigh = from.hasFlag(512);
        boolean toHigh = to.hasFlag(512);
        // Starting level for traceCell is 4 when from has flag 512, else 1 when to has it, else 2.
        // Each traceCell call returns the level used for the next cell.
        int level;
        if (fromHigh) {
            level = 4;
        } else if (toHigh) {
            level = 1;
        } else {
            level = 2;
        }
        int dx = endCellX - cellX;
        int dy = endCellY - cellY;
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
        // Bresenham walk along the longer axis. The end cell itself is never traced, and equal
        // start and end cells return false at once. Example: from cell (0,0) to (4,2), dx is 4 and
        // dy is 2, error starts at 2, and the traced cells are (0,0), (1,0), (2,1) and (3,1).
        if (dx > dy) {
            int error = dx >> 1;
            while (cellX != endCellX) {
                level = traceCell(cellX, cellY, level);
                if (level < 0) {
                    return true;
                }
                cellX += stepX;
                error += dy;
                if (error > dx) {
                    cellY += stepY;
                    error -= dx;
                }
            }
        } else {
            // Same walk with the axes swapped for lines at least as tall as they are wide.
            int error = dy >> 1;
            while (cellY != endCellY) {
                level = traceCell(cellX, cellY, level);
                if (level < 0) {
                    return true;
                }
                cellY += stepY;
                error += dx;
                if (error > dy) {
                    cellX += stepX;
                    error -= dy;
                }
            }
        }
        return false;
    }

    final void addFlags(int mask) {
        flags |= mask;
    }

    final void removeFlags(int mask) {
        flags &= ~mask;
    }

    /**
     * True when any bit of mask is set, not only when all of them are.
     */
    final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    /**
     * An index outside params throws ArrayIndexOutOfBoundsException; there is no range check here.
     */
    final int getAttribute(int index) {
        return params[index];
    }

    final void setAttribute(int index, int value) {
        params[index] = value;
    }

    /**
     * Unlike setAnimation, always calls startSequence(-1, 1) before starting id, whatever was
     * playing before.
     */
    final void restartAnimation(int id, int angle) {
        if (sprite != null) {
            sprite.startSequence(-1, 1);
            sprite.startSequence(id, angle);
            assignedSlot = angle;
        }
    }

    /**
     * Mode 0 accepts the five ids first through first+4, mode 1 the three ids first through
     * first+2, and any other mode only first. For example, first 10 in mode 0 accepts 10 to 14.
     * These widths match the largest offsets walk adds in its modes 0 and 1.
     */
    public final boolean isSequenceInRange(int first, int mode) {
        return mode == 0 ? getSequenceId() >= first && getSequenceId() <= first + 4 : mode == 1 ? getSequenceId() >= first && getSequenceId() <= first + 2 : getSequenceId() == first;
    }

    /**
     * Steps toward moveTarget and subtracts p2 from its effectiveCost whenever stepTowards(x, y,
     * p1) returns true. Returns 1 when there is no target or no follow-up item, 2 when the target
     * still has cost left, and 3 while stepTowards returns false. Returns 4 after moving on to the
     * item found by findItemById(prevX), whose cost is refreshed. Example: cost 5 with p2 2 goes
     * to 3, then 1, then -1 on the third reaching call, which advances.
     */
    public final int useEquippedItem(int p1, int p2) {
        int result;

        if (moveTarget == null) {
            result = 1;
        } else if (stepTowards(moveTarget.x, moveTarget.y, p1)) {
            Item item = moveTarget;
            item.effectiveCost -= p2;
            boolean isDead = item.effectiveCost <= 0;

            if (isDead) {
                moveTarget = findItemById(moveTarget.prevX);

                if (moveTarget == null) {
                    result = 1;
                } else {
                    moveTarget.updateEffectiveCost();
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

    public final void tryMove(int p1, int p2) {
        applyHitTick(p1, p2, true);
    }

    /**
     * params[0] acts as health. At or below zero, changeState(4) runs again on every such hit,
     * because the current state is not checked. Otherwise an actor with hasTraitBit2 that is not
     * in state 2 or 3 targets the player and enters state 2, but only for p2 of 0 or 3.
     */
    public final void takeDamage(int damage, int p2) {
        params[0] -= damage;

        if (params[0] <= 0) {
            changeState(4);
        } else if (hasTraitBit2() && state != 2 && state != 3 && (p2 == 0 || p2 == 3)) {
            target = GameWorld.player;
            changeState(2);
        }
    }

    public final void moveFast(int p1, int p2) {
        updateAction(p1, p2, true);
    }

    /**
     * Runs the entry work for newState, then records the old state in nextState. Entering 1 plays
     * idle and clears target. Entering 2 picks moveTowardNode 0 or 11, or sequence 22 or 25, by
     * params[3], and reloads params[4] from params[5]. Entering 3 reloads params[6] from
     * params[7]. Entering 4 creates effect 31, shakes the screen, plays sound 17 and starts
     * sequence 10, 21, 24 or 27 by params[3]. States with no case still become current.
     */
    public final void changeState(int newState) {
        switch (newState) {
            case 1:
                playIdleAnimation();
                target = null;
                break;
            case 2:
                switch (params[3]) {
                    case 0:
                        moveTowardNode(0);
                        break;
                    case 1:
                        moveTowardNode(11);
                        break;
                    case 2:
                        setAnimation(22, -1);
                        break;
                    case 3:
                        setAnimation(25, -1);
                        break;
                    default:
                        break;
                }
                params[4] = params[5];
                break;
            case 3:
                playIdleAnimation();
                params[6] = params[7];
                break;
            case 4:
                GameWorld.createEffect(posX, posY, 31, 3);
                GameWorld.shakeScreen(4, 4, 4);
                GameWorld.playSound(17);

                switch (params[3]) {
                    case 0:
                        setAnimation(10, 1);
                        break;
                    case 1:
                        setAnimation(21, 1);
                        break;
                    case 2:
                        setAnimation(24, 1);
                        break;
                    case 3:
                        setAnimation(27, 1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        nextState = state;
        state = newState;
    }

    /**
     * Starts the sequence for each action id through moveTowardX or setAnimation, with second
     * argument 1 or -1. Many cases call saveAnimIndex afterwards, and several first reset
     * params[2] to 0 or set params[25] to 20. Every id, including ids with no case such as 46,
     * becomes the state, and the old state moves to nextState.
     */
    public final void performAction(int action) {
        switch (action) {
            case 1:
                moveTowardX(0, -1);
                break;
            case 2:
                if (params[0] >= 0) {
                    setAnimation(params[0], -1);
                }
                break;
            case 3:
                moveTowardX(0, -1);
                break;
            case 4:
                moveTowardX(4, -1);
                break;
            case 5:
                params[34] = -1;
                params[35] = -1;
                moveTowardX(29, -1);
                break;
            case 6:
                snapTo(target);
                moveTowardX(9, 1);
                break;
            case 7:
                moveTowardX(119, 1);
                break;
            case 8:
                moveTowardX(0, 1);
                break;
            case 9:
                snapTo(target);
                moveTowardX(14, 1);
                break;
            case 10:
                moveTowardX(135, 1);
                break;
            case 11:
                moveTowardX(195, 1);
                break;
            case 12:
                {
                    // Aims the velocity from this actor toward the player at scale 512; the
                    // argument order is the reverse of the one updateChase uses.
                    int angle = GLLib.B(GameWorld.player.posX - this.posX, GameWorld.player.posY - this.posY);
                    this.velX = GLLib.Q(GLLib.U(angle) * 512);
                    this.velY = GLLib.Q(GLLib.T(angle) * 512);
                    moveTowardX(4, -1);
                    saveAnimIndex();
                    break;
                }
            case 13:
                moveTowardX(158, 1);
                saveAnimIndex();
                break;
            case 14:
                moveTowardX(168, 1);
                saveAnimIndex();
                break;
            case 15:
                moveTowardX(39, 1);
                params[2] = 0;
                saveAnimIndex();
                break;
            case 16:
                moveTowardX(101, 1);
                params[2] = 0;
                saveAnimIndex();
                break;
            case 17:
                params[25] = 20;
                moveTowardX(163, -1);
                saveAnimIndex();
                break;
            case 18:
                params[25] = 20;
                moveTowardX(173, -1);
                saveAnimIndex();
                break;
            case 19:
                params[25] = 20;
                break;
            case 20:
                // Records GameTimer.now() in params[20], sets bit 29 (536870912), stops all
                // movement and sets phase to 2.
                params[20] = GameTimer.now();
                addFlags(536870912);
                stopAll();
                phase = 2;
                break;
            case 21:
                params[24] = 16;
                moveTowardX(24, -1);
                break;
            case 22:
            case 23:
                moveTowardX(34, 1);
                break;
            case 24:
                moveTowardX(89, 1);
                break;
            case 25:
                moveTowardX(49, 1);
                break;
            case 26:
                moveTowardX(59, -1);
                break;
            case 27:
                moveTowardX(64, 1);
                break;
            case 28:
                snapTo(target);
                moveTowardX(69, 1);
                break;
            case 29:
                moveTowardX(54, 1);
                break;
            case 30:
                moveTowardX(54, -1);
                break;
            case 31:
                moveTowardX(74, 1);
                params[2] = 0;
                saveAnimIndex();
                break;
            case 32:
                moveTowardX(74, 1);
                params[2] = 0;
                saveAnimIndex();
                break;
            case 33:
                params[25] = 0;
                params[2] = 0;
                saveAnimIndex();
                break;
            case 34:
                moveTowardX(178, 1);
                saveAnimIndex();
                break;
            case 35:
                params[25] = 20;
                moveTowardX(183, -1);
                saveAnimIndex();
                break;
            case 36:
                moveTowardX(96, 1);
                params[2] = 0;
                saveAnimIndex();
                break;
            case 37:
                moveTowardX(129, -1);
                break;
            case 38:
                moveTowardX(29, -1);
                break;
            case 39:
                moveTowardX(318, -1);
                break;
            case 40:
                // Cases 40 and 68 drop anchorPoint, and case 41 drops moveTarget.
                anchorPoint = null;
                setAnimation(113, 1);
                saveAnimIndex();
                break;
            case 41:
                setAnimation(114, -1);
                moveTarget = null;
                break;
            case 42:
                setAnimation(115, 1);
                break;
            case 43:
                setAnimation(124, -1);
                break;
            case 44:
                moveTowardX(29, -1);
                break;
            case 45:
                moveTowardX(129, -1);
                break;
            case 47:
                moveTowardX(303, 1);
                break;
            case 48:
                moveTowardX(308, -1);
                break;
            case 49:
                snapTo(target);
                moveTowardX(313, 1);
                break;
            case 50:
                params[34] = -1;
                params[35] = -1;
                moveTowardX(318, -1);
                break;
            case 51:
                moveTowardX(318, -1);
                break;
            case 52:
                moveTowardX(323, 1);
                break;
            case 53:
                params[2] = 0;
                moveTowardX(328, 1);
                saveAnimIndex();
                GameWorld.playSound(31);
                break;
            case 54:
                params[2] = 0;
                params[25] = 20;
                moveTowardX(333, 1);
                saveAnimIndex();
                break;
            case 55:
                params[2] = 0;
                setAnimation(193, 1);
                saveAnimIndex();
                break;
            case 56:
                params[2] = 0;
                params[25] = 20;
                setAnimation(194, 1);
                saveAnimIndex();
                break;
            case 57:
                moveTowardX(200, 1);
                saveAnimIndex();
                break;
            case 58:
                moveTowardX(210, 1);
                saveAnimIndex();
                break;
            case 59:
                params[25] = 20;
                moveTowardX(205, -1);
                saveAnimIndex();
                break;
            case 60:
                params[25] = 20;
                moveTowardX(215, -1);
                saveAnimIndex();
                break;
            case 61:
                {
                    int seq = sprite.getSequenceId();
                    // Uses walk's mode-0 offset rule in reverse, applied to params[7]: for 5 and
                    // up it is seq - 8 + params[7], else seq - params[7]; for example, seq 42 with
                    // params[7] 6 gives 40. setMoveDir then gets the value four steps round modulo
                    // 8, so 6 becomes 2 and 1 becomes 5.
                    int mx = params[7] >= 5 ? seq - 8 + params[7] : seq - params[7];

                    setMoveDir((params[7] + 4) % 8);
                    moveTowardX(mx, -1);
                    break;
                }
            case 62:
                moveTowardX(220, 1);
                saveAnimIndex();
                break;
            case 63:
                params[25] = 20;
                moveTowardX(225, -1);
                saveAnimIndex();
                break;
            case 64:
                moveTowardX(318, -1);
                break;
            case 65:
                {
                    int speed = getMoveSpeed();
                    params[37] = -1;

                    // Each axis gets the full speed, with the sign of this position minus the
                    // player's, so a diagonal move is not scaled down; params[37] is cleared to -1
                    // first.
                    this.velX = ((posX > GameWorld.player.posX) ? 1 : -1) * speed;
                    this.velY = speed * ((posY > GameWorld.player.posY) ? 1 : -1);
                    moveTowardX(318, -1);
                    break;
                }
            case 66:
                setAnimation(352, 1);
                saveAnimIndex();
                break;
            case 67:
                this.params[25] = 0;
                setAnimation(352, -1);
                saveAnimIndex();
                break;
            case 68:
                anchorPoint = null;
                setAnimation(59, -1);
                saveAnimIndex();
                break;
            default:
                break;
        }
        // The old state is kept in nextState even when action equals the current state.
        this.nextState = this.state;
        this.state = action;
    }

}
