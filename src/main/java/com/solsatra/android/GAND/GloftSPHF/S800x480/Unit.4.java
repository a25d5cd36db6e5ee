/*
 * Holds the per-unit state and the helpers that drive a unit through its states and map. Each unit
 * has a state and previous state, a kind, a position and velocity in 8-bit fixed point, a params
 * array, several rectangles and attached sprites. Static fields are shared by all units: a path
 * table, a node table, a queue of active indices, a delay timer, and the start, apex and end
 * points of the most recent computed jump. Most state setters first start an animation or movement
 * for the new state, then record the old state in prevState. Map geometry uses 36-pixel tiles.
 * Directions 0 to 7 run clockwise from up, and angles use a 256-step circle.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.ui.render.DrawContext;

class Unit
{
    /**
     * Flat records of four ints each: the first two are returned by findPathEntry, and the third
     * is the id it matches on.
     */
    private static int[] pathBuffer;
    /**
     * Added to by addDelayTime, and only during timed missions.
     */
    public static int delayTimer = 0;

    /**
     * Start point (X1, Y1) and apex (X2, Y2) of the last jump from computeMoveTarget, shared by
     * all units.
     */
    private static int flashX1;
    private static int flashX2;

    private static int flashY1;
    private static int flashY2;
    /**
     * Landing point of that jump, in fixed point. A call whose mode or direction sets no new point
     * keeps the previous one.
     */
    private static int cursorX;
    private static int cursorY;

    /**
     * Progress counter and frame count for the jump; computeMoveTarget resets the tick to 0.
     */
    private static int jumpTick;
    private static int jumpFrames;

    /**
     * Tile offsets that computeMoveTarget adds to the column and row for sideways moves.
     */
    private static int screenOffsetX;
    private static int screenOffsetY;
    private static int buildCost;

    /**
     * Table searched by findNodeIndex; only the first nodeCount slots are looked at, and null
     * slots are skipped.
     */
    public static PathNode[] nodeSlots = new PathNode[1000];
    public static int nodeCount = 0;

    private static int activeCount = 0;
    /**
     * Fixed capacity of 500, so enqueueActive must be called fewer than 500 times while
     * activeCount grows.
     */
    private static short[] activeIndices = new short[500];

    private static int scaledLimit;
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;

    int velX;
    int velY;

    /**
     * Per-unit values read by index. For example, params[4] is the facing direction and params[37]
     * is the direction tryMoveDirection refuses.
     */
    int[] params;
    /**
     * Rectangles chosen by number in getCenterX, getCenterY and hasPathTo: 0 is attackMask, 1 is
     * bounds2, 2 is allyIds and 3 is bounds.
     */
    int[] bounds2;
    int[] attackMask;
    int[] allyIds;
    private int frameIndex;
    boolean alive;

    TileMapRenderer sprite;
    TileMapRenderer secondaryAnimator;
    TileMapRenderer effectSprite;
    TileMapRenderer effect;

    int[] bounds = new int[4];

    public static void drawTimer(DrawContext graphics, int time)
    {
        // Zero or negative times draw nothing, not even the backdrop.
        if(time > 0)
        {
            GameWorld.fonts[4].setLayer(0);
            String timeStr = formatTime(time, false);
            // Half-transparent black box behind the text; it is always drawn at the same place,
            // whichever text position is used below.
            GLLib.setColor(0x7f000000);
            GLLib.fillRect(graphics, 312, 428, 220, 35);
            GameWorld.fonts[4].setLayer(4);
            // In map mode the text moves to the upper left, so it no longer sits over the box
            // drawn above.
            if(GameWorld.player != null && GameWorld.player.isMapMode())
                GameWorld.fonts[4].drawTextAt(graphics, timeStr, 137, 95, 20);
            else
                GameWorld.fonts[4].drawTextAt(graphics, timeStr, 337, 427, 20);
        }
    }

    private static void setKindValue(Unit unit, int value)
    {
        // Runs only in escort, defend and rescue missions and for a non-null unit. Kinds 1 and 41
        // write params[32], kind 22 writes params[17], and every other kind is left unchanged.
        if((GameWorld.isEscortMission() || GameWorld.isDefendMission() || GameWorld.isRescueMission()) && unit != null)
        {
            switch(unit.kind)
            {
                case 41:
                    unit.params[32] = value; // fall through

                case 1:
                    unit.params[32] = value;
                    break;

                case 22:
                    unit.params[17] = value;
                    break;

                default:
                    break;

            }
        }
    }

    // Walks the tiles on the line between two fixed-point positions.
    private boolean lineBlocked(int x1, int y1, int x2, int y2, int mode)
    {
        int c1 = (x1 >> 8) / 36;
        int c2 = (x2 >> 8) / 36;
        int r1 = (y1 >> 8) / 36;
        int r2 = (y2 >> 8) / 36;
        int dc = c2 - c1;
        int dr = r2 - r1;
        byte stepC = 1;
        if(dc < 0)
        {
            dc = -dc;
            stepC = -1;
        }
        byte stepR = 1;
        if(dr < 0)
        {
            dr = -dr;
            stepR = -1;
        }
        if(dc > dr)
        {
            // The error starts at half the long axis. The short axis steps each time the summed
            // short-axis deltas pass the long-axis length.
            int err = dc >> 1;
            do
            {
                if(c1 == c2)
                    break;
                if(tryEnterTile(mode, c1, r1))
                    return true;
                if(mode >= 2)
                    return false;
                c1 += stepC;
                err += dr;
                if(err > dc)
                {
                    r1 += stepR;
                    err -= dc;
                }
            } while(true);
        } else
        {
            int err = dr >> 1;
            do
            {
                if(r1 == r2)
                    break;
                if(tryEnterTile(mode, c1, r1))
                    return true;
                if(mode >= 2)
                    return false;
                r1 += stepR;
                err += dc;
                if(err > dr)
                {
                    c1 += stepC;
                    err -= dr;
                }
            } while(true);
        }
        return false;
    }

    private static boolean isBlocking(Unit unit)
    {
        // A null unit counts as blocking.
        if(unit == null)
            return true;
        // Kind 27 needs both depletion and a finished sprite. Kinds 27 and 22 with no sprite fall
        // through every branch and return false, and so does any kind not listed.
        if(unit.kind == 27 && unit.sprite != null)
        {
            if(isDepleted(unit) && unit.sprite.isFinished())
                return true;
        } else if(unit.kind == 22 && unit.sprite != null)
        {
            if(isDepleted(unit))
                return true;
        } else if(unit.kind == 1)
        {
            if(isDepleted(unit))
                return true;
        } else if(unit.kind == 41)
        {
            if(isDepleted(unit))
                return true;
        } else if(unit.kind == 12)
        {
            if(isDepleted(unit))
                return true;
        } else if(unit.kind == 14)
        {
            if(isDepleted(unit))
                return true;
        } else if(unit.kind == 39 && isDepleted(unit))
            return true;
        return false;
    }

    public static boolean sharesFlag(Unit first, Unit second)
    {
        // True when both units have flag 1024, or both have flag 512, or both are normal.
        return first.hasFlag(1024) && second.hasFlag(1024) || first.hasFlag(512) && second.hasFlag(512) || first.isNormal() && second.isNormal();
    }

    private void updateWalkState(int newState)
    {
        // Direction is read before the switch because case 25 overwrites params[4].
        int direction = params[4];
        // Each case starts a movement animation through moveToTile with the current facing. A
        // second argument of -1 or 1 is passed as the loop count. States not listed only change
        // state.
        switch(newState)
        {
            case 1: // '\001'
                moveToTile(0, -1, direction, 0);
                break;

            case 2: // '\002'
                moveToTile(5, -1, direction, 0);
                break;

            case 3: // '\003'
                moveToTile(15, 1, direction, 0);
                break;

            case 4: // '\004'
                moveToTile(0, -1, direction, 0);
                break;

            case 5: // '\005'
                moveToTile(45, 1, direction, 0);
                break;

            case 6: // '\006'
                moveToTile(10, 1, direction, 0);
                break;

            case 7: // '\007'
            // These states also save the target and clear params[1]. The same three steps appear
            // in cases 13, 20 and 26.
            case 15: // '\017'
                moveToTile(50, 1, direction, 0);
                saveTarget();
                params[1] = 0;
                break;

            case 8: // '\b'
                // Attack-like states 8, 14, 21 and 27 preset params[18] to 80 before moving.
                params[18] = 80;
                moveToTile(40, -1, direction, 0);
                break;

            case 9: // '\t'
                moveToTile(5, -1, direction, 0);
                break;

            case 10: // '\n'
                // State 10 does not move. It stores the camera X, sets flag 0x20000000, stops and
                // pins the frame index at 2.
                params[14] = PlayerCharacter.getCameraX();
                addFlags(0x20000000);
                stopMoving();
                frameIndex = 2;
                break;

            case 11: // '\013'
                moveToTile(5, -1, direction, 0);
                break;

            case 12: // '\f'
                moveToTile(5, -1, direction, 0);
                break;

            case 13: // '\r'
                moveToTile(60, 1, direction, 0);
                saveTarget();
                params[1] = 0;
                break;

            case 14: // '\016'
                params[18] = 80;
                moveToTile(65, -1, direction, 0);
                break;

            case 16: // '\020'
                moveToTile(75, -1, direction, 0);
                break;

            case 17: // '\021'
                moveToTile(80, -1, direction, 0);
                break;

            case 18: // '\022'
                moveToTile(85, 1, direction, 0);
                break;

            case 19: // '\023'
                moveToTile(75, -1, direction, 0);
                break;

            case 20: // '\024'
                moveToTile(90, 1, direction, 0);
                saveTarget();
                params[1] = 0;
                break;

            case 21: // '\025'
                params[18] = 80;
                moveToTile(95, -1, direction, 0);
                break;

            case 22: // '\026'
                moveToTile(80, -1, direction, 0);
                break;

            case 23: // '\027'
                moveToTile(80, -1, direction, 0);
                break;

            case 24: // '\030'
                moveToTile(80, -1, direction, 0);
                break;

            case 25: // '\031'
                // The animation column comes from the current sequence, and the stored direction
                // is then turned half a circle. For example, direction 6 is stored as 2, and the
                // move call takes the turned direction.
                int animColumn = sprite.getSequence();
                // For example, with sequence 20, direction 6 gives column 18 and direction 3 gives
                // column 17.
                if(direction >= 5)
                    animColumn = (animColumn - 8) + direction;
                else
                    animColumn -= direction;
                params[4] = (direction + 4) % 8;
                moveToTile(animColumn, -1, params[4], 0);
                break;

            case 26: // '\032'
                moveToTile(100, 1, direction, 0);
                saveTarget();
                params[1] = 0;
                break;

            case 27: // '\033'
                params[18] = 80;
                moveToTile(105, -1, direction, 0);
                break;

        }
        // prevState is written after moveToTile, so code reached from that call still sees the old
        // state.
        prevState = state;
        state = newState;
    }

    private void setState(int newState)
    {
        prevState = state;
        state = newState;
    }

    private void applyActionState(int newState)
    {
        // Most cases choose an animation, looped (-1) or played once (1). States 0 and 7 set no
        // animation and only update the state fields.
        switch(newState)
        {
            case 1:
                GameWorld.playSound(27);
                issueMove(0, 1);
                // Kind-two units on column 1 are moved down 150 pixels (38400 in fixed point).
                if(isKindTwo() && getColumn() == 1)
                    posY += 38400;
                break;

            case 2:
                issueMove(2, 1);
                break;

            case 3:
                issueMove(4, 1);
                break;

            case 4:
                // Highlighted exactly when the unit is to the right of the player.
                if(posX > GameWorld.player.posX)
                    setHighlighted(true);
                else
                    setHighlighted(false);
                setAnimation(8, 1);
                break;

            case 5:
                setAnimation(7, -1);
                break;

            case 6:
                setAnimation(7, -1);
                break;

            case 8:
                GameWorld.playSound(27);
                setAnimation(6, 1);
                break;

            case 9:
                setAnimation(19, -1);
                break;

            case 10:
                setAnimation(10, 1);
                break;

            case 11:
                setAnimation(11, 1);
                break;

            case 12:
                setAnimation(19, -1);
                break;

            case 13:
                setAnimation(25, 1);
                break;

        }
        prevState = state;
        state = newState;
    }

    private void scanTargets(int order)
    {
        // Refreshes the attack rectangle first; an empty one skips the scan.
        updateRect(0);
        if(!GameWorld.isEmptyRect(attackMask))
        {
            for(int j = 0; j < GameWorld.unitCount; j++)
            {
                Unit target = GameWorld.units[j];
                boolean valid = false;
                // Bit 0x10 of params[4] allows worker kinds 1, 22 and 41 as targets, and bit 8
                // allows kind 0. Other kinds are never targeted.
                if(target.kind == 1 || target.kind == 22 || target.kind == 41)
                    valid = (params[4] & 0x10) != 0;
                else
                if(target.kind == 0)
                    valid = (params[4] & 8) != 0;
                if(!valid)
                    continue;
                // Each candidate's body rectangle is refreshed before the overlap test. Every
                // overlapping unit is ordered with params[8], not only the first.
                target.updateRect(1);
                if(GameWorld.intersects(attackMask, target.bounds2))
                    issueOrder(target, params[8], order, 0, 0, -1);
            }

        }
    }

    private void applyStateFrame(int newState)
    {
        // Unlike the other setters, the state fields are updated before the animation starts.
        prevState = state;
        state = newState;
        switch(newState)
        {
            case 0:
                setAnimation(params[1], -1);
                break;

            case 1:
                setAnimation(params[2], 1);
                // Sounds depend on which sprite sheet the unit uses and on the animation column
                // just set.
                if(getAnimSet() == GameWorld.sprites[6])
                {
                    if(getColumn() == 19 || getColumn() == 22 ||
                       getColumn() == 25 || getColumn() == 36 ||
                       getColumn() == 44 || getColumn() == 47)
                        GameWorld.playSound(29);
                } else
                if(getAnimSet() == GameWorld.sprites[33])
                {
                    if(getColumn() == 9)
                        GameWorld.playSound(30);
                    if(getColumn() == 13 || getColumn() == 18)
                        GameWorld.playSound(29);
                }
                break;

            case 2:
                setAnimation(params[3], 1);
                break;

        }
    }

    public static boolean isWorkerKind(int unitKind)
    {
        // Kinds 1, 22 and 41 count as workers.
        switch(unitKind)
        {
            case 1: // '\001'
            case 41: // ')'
            case 22: // '\026'
                return true;
        }
        return false;
    }

    private static boolean canRecruitKind(int unitKind)
    {
        // Slot groups C, B and F forbid every kind; otherwise only kinds 1 and 41 are allowed.
        if(GameWorld.player.isSlotGroupC() || GameWorld.player.isSlotGroupB() || GameWorld.player.isSlotGroupF())
            return false;
        switch(unitKind)
        {
            case 1: // '\001'
            case 41: // ')'
                return true;
        }
        return false;
    }

    private void setCounter(int value)
    {
        params[7] = value;
    }

    private void issueMove(int baseAnim, int loop)
    {
        // Kind-two units read params[1] as one of four diagonal facings. Values 1 and 7 use
        // baseAnim, 3 and 5 use baseAnim + 1, and 5 and 7 are highlighted. Any other value changes
        // nothing.
        if(isKindTwo())
        {
            switch(params[1])
            {
                case 1: // '\001'
                    setAnimation(baseAnim, 1);
                    setHighlighted(false);
                    break;

                case 3: // '\003'
                    setAnimation(baseAnim + 1, 1);
                    setHighlighted(false);
                    break;

                case 5: // '\005'
                    setAnimation(baseAnim + 1, 1);
                    setHighlighted(true);
                    break;

                case 7: // '\007'
                    setAnimation(baseAnim, 1);
                    setHighlighted(true);
                    break;

            }
        } else
        if(params[1] == 4 || params[1] == 6 && params[6] > 0 || params[1] == 2 && params[6] > 0)
            setAnimation(baseAnim + 1, 1);
        else
            setAnimation(baseAnim, 1);
    }


    private boolean tryMoveDirection(int dir)
    {
        // Wraps by one turn only, so -1 becomes 7 and 8 becomes 0.
        if(dir < 0)
            dir += 8;
        else
        if(dir > 7)
            dir -= 8;
        // The direction kept in params[37] is always refused.
        if(dir == params[37])
            return false;
        int dy = 1;
        int dx = 1;
        switch(dir)
        {
            case 7: // '\007'
                dx = -1;
                dy = -1;
                break;

            case 0: // '\0'
                dx = 0;
                dy = -1;
                break;

            case 1: // '\001'
                dx = 1;
                dy = -1;
                break;

            case 2: // '\002'
                dx = 1;
                dy = 0;
                break;

            case 3: // '\003'
                dx = 1;
                dy = 1;
                break;

            case 4: // '\004'
                dx = 0;
                dy = 1;
                break;

            case 5: // '\005'
                dx = -1;
                dy = 1;
                break;

            case 6: // '\006'
                dx = -1;
                dy = 0;
                break;
        }
        int step = getSpeed();
        // The probe uses a whole step of speed. When it fails, the velocity stays as it was.
        if(canMoveTo(posX + dx * step, posY + dy * step))
        {
            velX = dx * step;
            velY = dy * step;
            return true;
        }
        return false;
    }

    private static boolean isNotKindTwo(int value)
    {
        return value != 2;
    }

    /**
     * Snaps Y to a row edge for up (0) or down (4); other directions return 0.
     */
    private int tileYFor(int dir)
    {
        switch(dir)
        {
            case 0:
                // Takes the point 84 pixels above the unit, finds its row and returns 28 pixels
                // into the next row. For example, posY 100 px gives row 0 and then 64 px.
                return ((posY - 21504 >> 8) / 36 + 1) * 36 + 28 << 8;
            case 4:
                // Takes the point 84 pixels below, finds its row and returns 28 pixels above that
                // row's top edge. For example, 100 px gives 184 / 36 = 5, then 180 - 28 = 152 px.
                return (posY + 21504 >> 8) / 36 * 36 - 28 << 8;
        }
        return 0;
    }

    private int tileXFor(int dir)
    {
        switch(dir)
        {
            case 2:
                // Rightward: the point 114 px ahead decides the column, and the result is 38 px
                // left of its edge. For example, posX 200 px gives 314 / 36 = 8, then 288 - 38 =
                // 250 px.
                return (posX + 29184 >> 8) / 36 * 36 - 38 << 8;
            case 6:
                return ((posX - 29184 >> 8) / 36 + 1) * 36 + 38 << 8;
        }
        return 0;
    }

    private void applyIdleState(int newState)
    {
        switch(newState)
        {
            case 1:
                // Rolls below 60 pick from offsets 0 to 4, rolls below 80 from 5 to 7, rolls below
                // 90 use animation 14, and the rest pick from 9 to 11.
                int roll = GameWorld.randomRange(0, 99);
                if(roll < 60)
                    setAnimation(6 + GameWorld.randomRange(0, 4), -1);
                else
                if(roll < 80)
                    setAnimation(6 + GameWorld.randomRange(5, 7), -1);
                else
                if(roll < 90)
                    setAnimation(14, -1);
                else
                    setAnimation(6 + GameWorld.randomRange(9, 11), -1);
                // A normal unit whose params[7] is -1 is also flagged 0x20000 and marked alive
                // here.
                if(isNormal() && params[7] == -1)
                {
                    addFlags(0x20000);
                    alive = true;
                }
                break;

            case 2:
                setAnimation(params[0] + GameWorld.randomRange(0, 1), 1);
                break;
        }
        prevState = state;
        state = newState;
    }

    private void computeMoveTarget(int mode)
    {
        // Writes only the shared static jump fields. A later call for any unit replaces them.
        jumpTick = 0;
        jumpFrames = countFrames();
        flashX1 = posX;
        flashY1 = posY;
        int dir = params[2];
        int col = GLLib.fromFixed(posX) / 36;
        int row = GLLib.fromFixed(posY) / 36;
        // Mode 6 climbs. Facing up, it searches rows upward until tile 12; facing sideways, it
        // applies the screen offsets. The landing point is the centre of the tile found, or the
        // current X when facing up.
        if(mode == 6)
        {
            if(dir == 0)
                do
                    row--;
                while(GameWorld.getTile(col, row) != 12);
            else
            if(dir == 2 || dir == 6)
            {
                col += screenOffsetX;
                row += screenOffsetY;
            }
            if(dir == 0)
                cursorX = posX;
            else
            if(dir == 2 || dir == 6)
                cursorX = GLLib.toFixed(col * 36 + 18);
            cursorY = GLLib.toFixed(row * 36 + 18);
        } else
        if(mode == 7)
        {
            if(dir == 4)
            {
                // Mode 7 drops. A nonzero Y offset is used directly; otherwise it searches down
                // for tile 1.
                if(screenOffsetY != 0)
                    row += screenOffsetY;
                else
                    do
                        row++;
                    while(GameWorld.getTile(col, row) != 1);
            } else
            if(dir == 2 || dir == 6)
            {
                col += screenOffsetX;
                row += screenOffsetY;
            }
            if(dir == 4)
                cursorX = posX;
            else
            if(dir == 2 || dir == 6)
                cursorX = GLLib.toFixed(col * 36 + 18);
            cursorY = GLLib.toFixed(row * 36 + 18);
        } else
        if(mode == 8)
        {
            int tile;
            // Mode 8 moves tile by tile along the facing. Normal units stop on tiles 1 or 13, and
            // units with flag 512 stop on 12 or 13. The landing point is that tile's centre on the
            // axis of travel.
            do
            {
                if(dir == 0)
                    row--;
                else
                if(dir == 4)
                    row++;
                else
                if(dir == 6)
                    col--;
                else
                if(dir == 2)
                    col++;
                tile = GameWorld.getTile(col, row);
            } while((!isNormal() || tile != 1 && tile != 13) && (!hasFlag(512) || tile != 12 && tile != 13));
            if(dir == 0 || dir == 4)
            {
                cursorX = posX;
                cursorY = GLLib.toFixed(row * 36 + 18);
            } else
            if(dir == 6 || dir == 2)
            {
                cursorX = GLLib.toFixed(col * 36 + 18);
                cursorY = posY;
            }
        }
        // The apex is halfway across and 72 pixels (18432) above the higher end. For example, ends
        // at Y 200 px and 100 px give an apex at 28 px.
        flashX2 = (flashX1 + cursorX) / 2;
        flashY2 = (flashY1 >= cursorY ? cursorY : flashY1) - 18432;
    }

    private static Unit createKind41(int x, int y)
    {
        // Unset entries, such as index 15, stay 0. Positions are stored as whole pixels truncated
        // to short.
        short descriptor[] = new short[16];
        descriptor[0] = 41;
        descriptor[1] = -1;
        descriptor[2] = (short)GLLib.fromFixed(x);
        descriptor[3] = (short)GLLib.fromFixed(y);
        descriptor[4] = 0;
        descriptor[5] = 0;
        descriptor[6] = 20;
        descriptor[7] = 400;
        descriptor[11] = -1;
        descriptor[8] = 0;
        descriptor[12] = 0;
        descriptor[9] = 0;
        descriptor[10] = -1;
        descriptor[13] = -1;
        descriptor[14] = -1;
        return create(41, descriptor);
    }

    private void commitCost(int newState)
    {
        switch(newState)
        {
            case 1:
                // Only state 1 copies the shared scaledLimit into buildCost.
                buildCost = scaledLimit;
                break;
        }
        prevState = state;
        state = newState;
    }

    private void reportBounds(int mode)
    {
        // bounds2 is computed only if it has never been set, so a rectangle left from an earlier
        // call is used without refreshing.
        if(bounds2 == null)
            updateRect(1);
        // Mode 3 marks the map with 12 for flag-512 units and 1 for others; every other mode marks
        // 2.
        if(mode == 3)
        {
            if(hasFlag(512))
                GameWorld.markRect(bounds2[0], bounds2[1], bounds2[2], bounds2[3], 12);
            else
                GameWorld.markRect(bounds2[0], bounds2[1], bounds2[2], bounds2[3], 1);
        } else
        {
            GameWorld.markRect(bounds2[0], bounds2[1], bounds2[2], bounds2[3], 2);
        }
    }

    private void setStateSimple(int newState)
    {
        prevState = state;
        state = newState;
    }

    private static int[] findPathEntry(int id)
    {
        int result[] = new int[2];
        // A null table, a negative id or no match returns {0, 0}, so a caller cannot tell a
        // missing entry from a real zero pair.
        if(pathBuffer == null || id < 0)
            return result;
        // The first record whose third int equals id wins.
        for(int j = 0; j < pathBuffer.length; j += 4)
        {
            int dist = j + 2;
            if(id != pathBuffer[dist])
                continue;
            result[0] = pathBuffer[j];
            result[1] = pathBuffer[j + 1];
            return result;
        }

        return result;
    }

    private int getCenterX(int rect)
    {
        // Uses the rectangle as it stands, without refreshing it. Selector 3 and any unknown
        // selector use bounds.
        switch(rect)
        {
            case 0: // '\0'
                return centerX(attackMask);

            case 1: // '\001'
                return centerX(bounds2);

            case 2: // '\002'
                return centerX(allyIds);

            case 3: // '\003'
                return centerX(bounds);
        }
        return centerX(bounds);
    }

    private int getCenterY(int rect)
    {
        switch(rect)
        {
            case 0: // '\0'
                return centerY(attackMask);

            case 1: // '\001'
                return centerY(bounds2);

            case 2: // '\002'
                return centerY(allyIds);

            case 3: // '\003'
                return centerY(bounds);
        }
        return centerY(bounds);
    }

    private boolean hasPathTo(int rect)
    {
        // Refreshes the chosen rectangle and tests it against the view. Empty rectangles 0 and 1
        // give false, selector 2 and unknown selectors always give false, and rectangle 3 skips
        // the emptiness test.
        switch(rect)
        {
            case 0: // '\0'
                updateRect(0);
                if(!GameWorld.isEmptyRect(attackMask))
                    return GameWorld.intersects(attackMask, GameWorld.viewRect);
                break;

            case 1: // '\001'
                updateRect(1);
                if(!GameWorld.isEmptyRect(bounds2))
                    return GameWorld.intersects(bounds2, GameWorld.viewRect);
                break;

            case 3: // '\003'
                updateRect(3);
                return GameWorld.intersects(bounds, GameWorld.viewRect);
        }
        return false;
    }

    public static int toDirectionIndex(int angle)
    {
        int dir = -1;
        // The ranges share their end values, and the first match wins, so 208 gives 0 and 240
        // gives 1. Angles from 240 upward give 2, and negative angles give -1.
        if(angle >= 176 && angle <= 208)
            dir = 0;
        else
        if(angle >= 208 && angle <= 240)
            dir = 1;
        else
        if(angle >= 240 || angle >= 0 && angle <= 16)
            dir = 2;
        else
        if(angle >= 16 && angle <= 48)
            dir = 3;
        else
        if(angle >= 48 && angle <= 80)
            dir = 4;
        else
        if(angle >= 80 && angle <= 112)
            dir = 5;
        else
        if(angle >= 112 && angle <= 144)
            dir = 6;
        else
        if(angle >= 144 && angle <= 176)
            dir = 7;
        return dir;
    }

    public static int directionToAngle(int dir)
    {
        // Inverse of toDirectionIndex at each range's centre. Direction 2, like any unknown value,
        // falls to the default 0.
        int angle = 0;
        switch(dir)
        {
            case 0: // '\0'
                angle = 192;
                break;

            case 1: // '\001'
                angle = 224;
                break;

            case 3: // '\003'
                angle = 32;
                break;

            case 4: // '\004'
                angle = 64;
                break;

            case 5: // '\005'
                angle = 96;
                break;

            case 6: // '\006'
                angle = 128;
                break;

            case 7: // '\007'
                angle = 160;
                break;
        }
        return angle;
    }

    public static void enqueueActive(int index)
    {
        activeIndices[activeCount++] = (short)index;
    }

    static int getKindCost(int unitKind)
    {
        // Kinds 7 to 10 keep the default 100, and unlisted kinds cost 0.
        int cost = 100;
        switch(unitKind)
        {
            case 1: // '\001'
            case 0: // '\0'
                // For example, a base of 40 with speedBoostPercent 25 becomes 40 * 125 / 100 = 50.
                // It then doubles to 100 in the listed world and mission pairs.
                int damage = GameWorld.player.getSlotDamage();
                cost = GameWorld.player.getBonusC(damage);
                if(PlayerCharacter.isBoosted())
                    cost = (cost * (PlayerCharacter.speedBoostPercent + 100)) / 100;
                if(GameWorld.getWorldIndex(GameWorld.currentLevel) == 0 && (GameWorld.isHarvestMission() || GameWorld.isEscortMission() || GameWorld.isEscortMission()) || GameWorld.getWorldIndex(GameWorld.currentLevel) == 1 && (GameWorld.isConvoyMission() || GameWorld.isSiegeMission()))
                    cost <<= 1;
                break;

            case 21: // '\025'
                cost = 0;
                break;

            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
            case 10: // '\n'
                break;

            case 23: // '\027'
                cost = 50;
                break;

            case 16: // '\020'
                cost = 30;
                break;

            case 22: // '\026'
                cost = 30;
                break;

            case 14: // '\016'
                if(GameWorld.player.isMapMode())
                    cost = 8;
                else
                    cost = 5;
                break;

            case 25: // '\031'
                cost = 9999;
                break;

            case 13: // '\r'
                cost = 20;
                break;

            case 20: // '\024'
                cost = 5;
                break;

            case 29: // '\035'
                cost = 40;
                break;

            default:
                cost = 0;
                break;
        }
        return cost;
    }

    static boolean isSpecialKind(int unitKind)
    {
        return unitKind == 2 || unitKind == 13 || unitKind == 23;
    }

    static int toCameraX(int x)
    {
        // Converts a fixed-point world coordinate to pixels relative to the scroll of layer 0.
        return (x >> 8) - TileMapRenderer.getLayerScrollX(0);
    }

    static int toCameraY(int y)
    {
        return (y >> 8) - TileMapRenderer.getLayerScrollY(0);
    }

    private void spawnEffect(int type)
    {
        // Each type attaches one sprite to one of three effect slots, and attachSprite's result
        // replaces the slot. Types outside 0 to 4 do nothing.
        SpriteSheetRenderer sheet = GameWorld.sprites[3];
        if(type == 0)
        {
            int rnd = GameWorld.randomRange(0, 3);
            secondaryAnimator = attachSprite(sheet, secondaryAnimator, rnd, 1);
        } else
        if(type == 1)
        {
            effect = attachSprite(GameWorld.sprites[22], effect, 0, 1);
        } else
        if(type == 2)
        {
            effectSprite = attachSprite(sheet, effectSprite, 9, 1);
        } else
        if(type == 3)
        {
            GameWorld.playSound(42);
            sheet = GameWorld.sprites[53];
            int rnd = GameWorld.randomRange(15, 20);
            secondaryAnimator = attachSprite(sheet, secondaryAnimator, rnd, 1);
        } else
        if(type == 4)
        {
            effect = attachSprite(GameWorld.sprites[30], effect, 0, 1);
        }
    }

    public static int findNodeIndex(int id)
    {
        // Negative ids are never searched.
        if(id < 0)
        {
            return -1;
        } else
        {

            for(int index = 0; index < nodeCount; index++)
                if(nodeSlots[index] != null && nodeSlots[index].id == id)
                    return index;

            return -1;
        }
    }

    static boolean isFacing4(int value)
    {
        // Each of isFacing4 to isFacing7 accepts its value or that value plus 14.
        return value == 4 || value == 18;
    }

    static boolean isFacing5(int value)
    {
        return value == 5 || value == 19;
    }

    static boolean isFacing6(int value)
    {
        return value == 6 || value == 20;
    }

    static boolean isFacing7(int value)
    {
        return value == 7 || value == 21;
    }

    public static void addDelayTime(int time)
    {
        // Outside timed missions, the time is dropped.
        if(GameWorld.isTimedMission() || GameWorld.isTimedBonusMission())
        {
            delayTimer += time;
            GameWorld.addTimer(time);
        }
    }
}
