package com.solsatra.android.GAND.GloftSPHF.S480x320;

import app.graphics.Graphics;

class Unit {
    private static int[] lookupTable;
    public static int cooldown2;
    private static int curveStartX;
    private static int cursorX;
    private static int cursorY;
    private static int curveEndY;
    private static int curveCtrlX;
    private static int curveCtrlY;
    private static int moveStep;
    private static int moveSteps;
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int gridSize;
    public static MapCell[] entries = new MapCell[1000];
    public static int currentLevel = 0;
    private static int activeCount = 0;
    private static short[] activeIndices = new short[500];
    private static int lastValue;
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    int velX;
    int velY;
    int[] attrs;
    int[] hitBox;
    int[] bounds2;
    int[] targetPos;
    private int facing;
    boolean dirty;
    TileMapManager effectA;
    TileMapManager bodyAnim;
    TileMapManager sprite;
    TileMapManager altSprite;
    int[] bounds = new int[4];

    public static void drawCost(Graphics g, int value) {
        // Nothing is drawn for zero or negative values. In arena mode the text moves, but the
        // backing rect stays at its fixed spot.
        if (value > 0) {
            Game.fonts[4].setLayer(0);
            String text = formatTime(value, false);
            int accentText = 2130706432;
            GLLib.setColor(accentText);
            GLLib.fillRect(g, 197, 277, 110, 20);
            Game.fonts[4].setLayer(4);

            if (Game.player != null && Game.player.isArenaMode()) {
                Game.fonts[4].drawTextAt(g, text, 117, 95, 20);
            } else {
                Game.fonts[4].drawTextAt(g, text, 202, 277, 20);
            }
        }
    }

    private static void getAttackValue(Unit unit, int value) {
        // Nothing is stored for a null unit, or outside relay, chain and link stages. Kinds other
        // than 1, 22 and 41 are ignored.
        if ((Game.isRelayStage() || Game.isChainStage() || Game.isLinkStage()) && unit != null) {
            switch (unit.kind) {
                case 1:
                case 41:
                    unit.attrs[32] = value;
                    break;
                case 22:
                    unit.attrs[17] = value;
            }
        }

    }

    // Steps tile by tile from start to target (positions are 8.8 fixed point, tiles are 28 pixels).
    private boolean hasLineOfSight(int startX_px, int startY_px, int targetX_px, int targetY_px, int mode) {
        int startTileCol = (startX_px >> 8) / 28;
        int targetTileCol = (targetX_px >> 8) / 28;
        int startTileRow = (startY_px >> 8) / 28;
        int targetTileRow = (targetY_px >> 8) / 28;
        int deltaCol = targetTileCol - startTileCol;
        int deltaRow = targetTileRow - startTileRow;
        int stepDeltaX = 1;
        int stepDeltaY = 1;
        int absDeltaCol;
        if (deltaCol < 0) {
            absDeltaCol = -deltaCol;
            stepDeltaX = -stepDeltaX;
        } else {
            absDeltaCol = deltaCol;
        }

        int absDeltaRow;
        if (deltaRow < 0) {
            absDeltaRow = -deltaRow;
            stepDeltaY = -stepDeltaY;
        } else {
            absDeltaRow = deltaRow;
        }

        int initialError;
        // Equal deltas take the row-major branch below.
        if (absDeltaCol > absDeltaRow) {
            // The error starts at half the major delta and grows by the minor delta each step. A
            // minor-axis step happens only once it exceeds the major delta. In the example it
            // starts at 2 and grows by 2, so rows advance at columns 2 and 4.
            initialError = absDeltaCol >> 1;

            // Bresenham walk along the longer axis. The target tile itself is never passed to
            // handleTile, so when start and target share a tile nothing is checked and the result
            // is false. Example: from tile (0,0) to (4,2) the tiles handled are (0,0), (1,0),
            // (2,1), (3,1).
            while (startTileCol != targetTileCol) {
                if (this.handleTile(mode, startTileCol, startTileRow)) {
                    return true;
                }

                // With mode 2 or higher only the start tile is tested before returning.
                if (mode >= 2) {
                    return false;
                }

                startTileCol += stepDeltaX;
                initialError += absDeltaRow;
                if (initialError > absDeltaCol) {
                    startTileRow += stepDeltaY;
                    initialError -= absDeltaCol;
                }
            }
        } else {
            initialError = absDeltaRow >> 1;

            while (startTileRow != targetTileRow) {
                if (this.handleTile(mode, startTileCol, startTileRow)) {
                    return true;
                }

                if (mode >= 2) {
                    return false;
                }

                startTileRow += stepDeltaY;
                initialError += absDeltaCol;
                if (initialError > absDeltaRow) {
                    startTileCol += stepDeltaX;
                    initialError -= absDeltaRow;
                }
            }
        }

        return false;
    }

    private static boolean isBlocking(Unit unit) {
        // A null unit counts as blocking. Kind 27 blocks only once it is dead and its sprite has
        // finished. Kinds 27 and 22 with a null sprite never block.
        if (unit == null) {
            return true;
        } else {
            if (unit.kind == 27 && unit.sprite != null) {
                if (isDead(unit)) {
                    if (unit.sprite.isFinished()) {
                        return true;
                    }
                }
            } else if (unit.kind == 22 && unit.sprite != null) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 1) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 41) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 12) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 14) {
                if (isDead(unit)) {
                    return true;
                }
            } else if (unit.kind == 39) {
                if (isDead(unit)) {
                    return true;
                }
            }

            return false;
        }
    }

    public static boolean canInteract(Unit first, Unit second) {
        // Both units must share flag 1024, share flag 512, or both be grounded. Neither may be
        // null.
        return first.hasFlag(1024) && second.hasFlag(1024)
                || first.hasFlag(512) && second.hasFlag(512)
                || first.isGrounded() && second.isGrounded();
    }

    private void applyAction(int action) {
        int dir = this.attrs[4];
        switch(action) {
            case 1:
                this.moveTo(0, -1, dir, 0);
                break;
            case 2:
                this.moveTo(5, -1, dir, 0);
                break;
            case 3:
                this.moveTo(15, 1, dir, 0);
                break;
            case 4:
                this.moveTo(0, -1, dir, 0);
                break;
            case 5:
                this.moveTo(45, 1, dir, 0);
                break;
            case 6:
                this.moveTo(10, 1, dir, 0);
                break;
            case 7:
            case 15:
                this.moveTo(50, 1, dir, 0);
                this.saveReturnValue();
                this.attrs[1] = 0;
                break;
            case 8:
                this.attrs[18] = 80;
                this.moveTo(40, -1, dir, 0);
                break;
            case 9:
                this.moveTo(5, -1, dir, 0);
                break;
            case 10:
                this.attrs[14] = PlayerController.getCameraX();
                this.addFlag(536870912);
                this.clearMotion();
                this.facing = 2;
                break;
            case 11:
                this.moveTo(5, -1, dir, 0);
                break;
            case 12:
                this.moveTo(5, -1, dir, 0);
                break;
            case 13:
                this.moveTo(60, 1, dir, 0);
                this.saveReturnValue();
                this.attrs[1] = 0;
                break;
            case 14:
                this.attrs[18] = 80;
                this.moveTo(65, -1, dir, 0);
                break;
            case 16:
                this.moveTo(75, -1, dir, 0);
                break;
            case 17:
                this.moveTo(80, -1, dir, 0);
                break;
            case 18:
                this.moveTo(85, 1, dir, 0);
                break;
            case 19:
                this.moveTo(75, -1, dir, 0);
                break;
            case 20:
                this.moveTo(90, 1, dir, 0);
                this.saveReturnValue();
                this.attrs[1] = 0;
                break;
            case 21:
                this.attrs[18] = 80;
                this.moveTo(95, -1, dir, 0);
                break;
            case 22:
                this.moveTo(80, -1, dir, 0);
                break;
            case 23:
                this.moveTo(80, -1, dir, 0);
                break;
            case 24:
                this.moveTo(80, -1, dir, 0);
                break;
            case 25:
                int sequence = this.sprite.getSequence();
                // Mirrored directions share an animation. With sequence 20, dir 2 and dir 6 both
                // give 18. moveTo receives the direction from before the flip.
                int anim = dir >= 5 ? sequence - 8 + dir : sequence - dir;
                // Flips to the opposite of the eight directions, e.g. 1 becomes 5 and 6 becomes 2.
                this.attrs[4] = (dir + 4) % 8;
                this.moveTo(anim, -1, dir, 0);
                break;
            case 26:
                this.moveTo(100, 1, dir, 0);
                this.saveReturnValue();
                this.attrs[1] = 0;
                break;
            case 27:
                this.attrs[18] = 80;
                this.moveTo(105, -1, dir, 0);
        }

        // This runs for every action, including ones not in the switch, so prevState always holds
        // the state from before this call.
        this.prevState = this.state;
        this.state = action;
    }

    private void setStateOnly(int value) {
        this.prevState = this.state;
        this.state = value;
    }

    private void performAction(int action) {
        switch(action) {
            case 1:
                Game.playSound(27);
                this.moveInDirection(0, 1);
                if (this.isEngaged() && this.getPosX() == 1) {
                    // 20992 is 82 px in 8.8.
                    this.posY += 20992;
                }
                break;
            case 2:
                this.moveInDirection(2, 1);
                break;
            case 3:
                this.moveInDirection(4, 1);
                break;
            case 4:
                // Highlighted only when strictly to the right of the player; an equal posX clears
                // it.
                if (this.posX > Game.player.posX) {
                    this.setHighlighted(true);
                } else {
                    this.setHighlighted(false);
                }

                this.setAnim(8, 1);
                break;
            case 5:
                this.setAnim(7, -1);
                break;
            case 6:
                this.setAnim(7, -1);
                break;
            case 8:
                Game.playSound(27);
                this.setAnim(6, 1);
                break;
            case 9:
                this.setAnim(19, -1);
                break;
            case 10:
                this.setAnim(10, 1);
                break;
            case 11:
                this.setAnim(11, 1);
                break;
            case 12:
                this.setAnim(19, -1);
                break;
            case 13:
                this.setAnim(25, 1);
                break;
            default:
                break;
        }

        this.prevState = this.state;
        this.state = action;
    }

    private void attackTargets(int type) {
        this.ensureBounds(0);
        if (!Game.isRectEmpty(this.bounds2)) {
            for(int i = 0; i < Game.unitCount; ++i) {
                Unit other = Game.units[i];
                boolean affected = false;
                // Kinds 1, 22 and 41 are hit only when attrs[4] has bit 16, and kind 0 only when
                // it has bit 8. Other kinds are never hit.
                if (other.kind != 1 && other.kind != 22 && other.kind != 41) {
                    if (other.kind == 0 && (this.attrs[4] & 8) != 0) {
                        affected = true;
                    }
                } else if ((this.attrs[4] & 16) != 0) {
                    affected = true;
                }

                if (affected) {
                    // The target's hitBox is rebuilt before the overlap test.
                    other.ensureBounds(1);
                    if (Game.rectsOverlap(this.bounds2, other.hitBox)) {
                        attackTargetsHelper(other, this.attrs[8], type, 0, 0, -1);
                    }
                }
            }
        }

    }

    private void updateMovement(int newState) {
        this.prevState = this.state;
        // Here the state is set before the animation, unlike the other state setters.
        this.state = newState;
        switch(newState) {
            case 0:
                this.setAnim(this.attrs[1], -1);
                break;
            case 1:
                this.setAnim(this.attrs[2], 1);

                if(this.getTileMap() == Game.spriteSheets[6]) {
                        // The sound plays only on these getPosX values for sheet 6. Sheet 31 has
                        // its own values below.
                        if (this.getPosX() == 19 || this.getPosX() == 22 || this.getPosX() == 25 || this.getPosX() == 36 || this.getPosX() == 44 || this.getPosX() == 47)
                            Game.playSound(29);
                        break;
                } else if (this.getTileMap() == Game.spriteSheets[31]) {
                        if (this.getPosX() == 9)
                            Game.playSound(30);
                        if (this.getPosX() == 13 || this.getPosX() == 18)
                            Game.playSound(29);
                        break;
                }
                break;
            case 2:
                this.setAnim(this.attrs[3], 1);
        }

    }

    public static boolean isMovableKind(int kind) {
        boolean result;
        switch(kind) {
            case 1:
            case 22:
            case 41:
                result = true;
                break;
            default:
                result = false;
        }

        return result;
    }

    private static boolean canUseTarget(int kind) {
        // Always false while the player is in group B, C or E.
        if (!Game.player.isGroupC() && !Game.player.isGroupB() && !Game.player.isGroupE()) {
            boolean result;
            switch(kind) {
                case 1:
                case 41:
                    result = true;
                    break;
                default:
                    result = false;
            }

            return result;
        } else {
            return false;
        }
    }

    private void setCooldown(int value) {
        this.attrs[7] = value;
    }

    private void moveInDirection(int anim, int repeat) {
        if (this.isEngaged()) {
            // When engaged, only attrs[1] values 1, 3, 5 and 7 change the animation. Any other
            // value leaves it as it is.
            switch(this.attrs[1]) {
                case 1:
                    this.setAnim(anim, 1);
                    this.setHighlighted(false);
                    break;
                case 3:
                    this.setAnim(anim + 1, 1);
                    this.setHighlighted(false);
                    break;
                case 5:
                    this.setAnim(anim + 1, 1);
                    this.setHighlighted(true);
                    break;
                case 7:
                    this.setAnim(anim, 1);
                    this.setHighlighted(true);
            }
        } else {
            // When not engaged, anim+1 is used for attrs[1] 4, or for 2 and 6 when attrs[6] is
            // positive.
            if (this.attrs[1] != 4 && (this.attrs[1] != 6 || this.attrs[6] <= 0) && (this.attrs[1] != 2 || this.attrs[6] <= 0)) {
                this.setAnim(anim, 1);
            } else {
                this.setAnim(anim + 1, 1);
            }
        }

    }

    private boolean tryMoveDir(int dir) {
        // Only a single wrap is applied: -8..15 map to 0..7. Values farther out fall to the
        // default (1,1) offsets.
        if (dir < 0) {
            dir += 8;
        } else if (dir > 7) {
            dir -= 8;
        }

        // The direction held in attrs[37] is always refused.
        if (dir == this.attrs[37]) {
            return false;
        } else {
            int dirX;
            int dirY;
            switch(dir) {
                case 0:
                    dirX = -1;
                    dirY = 0;
                    break;
                case 1:
                    dirX = -1;
                    dirY = 1;
                    break;
                case 2:
                    dirX = 0;
                    dirY = 1;
                    break;
                case 3:
                    dirX = 1;
                    dirY = 1;
                    break;
                case 4:
                    dirX = 1;
                    dirY = 0;
                    break;
                case 5:
                    dirX = 1;
                    dirY = -1;
                    break;
                case 6:
                    dirX = 0;
                    dirY = -1;
                    break;
                case 7:
                    dirX = -1;
                    dirY = -1;
                    break;
                default:
                    dirY = 1;
                    dirX = 1;
            }

            int speed = this.getMoveSpeed();
            // The dirY column offsets posX and dirX offsets posY. Velocity is set, and true
            // returned, only when isBlocked reports true for the probed position.
            if (isBlocked(this.posX + dirY * speed, this.posY + dirX * speed)) {
                this.velX = dirY * speed;
                this.velY = dirX * speed;
                return true;
            } else {
                return false;
            }
        }
    }

    private static Unit createProjectile(int posX, int posY) {
        short[] data = new short[16];
        data[0] = 41;
        data[1] = -1;
        // The position is stored as whole pixels, truncated to short.
        data[2] = (short)GLLib.fixedToInt(posX);
        data[3] = (short)GLLib.fixedToInt(posY);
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
        return Unit.createActor(41, data);
    }

    private static boolean isNotRanged(int kind) {
        return kind != 2;
    }

    private int boundX(int dir) {
        // 10752 is 42 px in 8.8. Example for dir 0: posY 100 px gives 58 px, tile 2, result 98 px
        // (the centre of tile 3). The result is 8.8 fixed point, and only dirs 0 and 4 give
        // nonzero values.
        int tile = this.posY - 10752 >> 8;

        switch (dir) {
            case 0:
                tile /= 28;
                return (tile + 1) * 28 + 14 << 8;
            case 4:
                tile = this.posY + 10752 >> 8;
                return tile / 28 * 28 - 14 << 8;
            default:
                return 0;
        }
    }

    private int boundY(int dir) {
        // 20224 is 79 px in 8.8. Example for dir 2: posX 200 px gives 279 px, tile 9, result 226
        // px. Only dirs 2 and 6 give nonzero values.
        int tile = this.posX + 20224 >> 8;

        switch(dir) {
            case 2:
                tile /= 28;
                return tile * 28 - 26 << 8;
            case 6:
                tile = this.posX - 20224 >> 8;
                tile /= 28;
                return (tile + 1) * 28 + 26 << 8;
            default:
                return 0;
        }
    }

    private void updateWander(int newState) {
        switch(newState) {
            case 1:
                int roll = Game.randomRange(0, 99);
                // The roll is split into bands: below 60, 60 to 79, 80 to 89, and the rest.
                if (roll < 60) {
                    this.setAnim(Game.randomRange(0, 4) + 6, -1);
                } else if (roll < 80) {
                    this.setAnim(Game.randomRange(5, 7) + 6, -1);
                } else if (roll < 90) {
                    this.setAnim(14, -1);
                } else {
                    this.setAnim(Game.randomRange(9, 11) + 6, -1);
                }

                // The flag is set only for grounded units whose attrs[7] is -1.
                if (this.isGrounded() && this.attrs[7] == -1) {
                    this.addFlag(131072);
                    this.dirty = true;
                }
                break;
            case 2:
                this.setAnim(this.attrs[0] + Game.randomRange(0, 1), 1);
        }

        this.prevState = this.state;
        this.state = newState;
    }

    // Picks the destination tile for the move type, then the midpoint and apex of the arc.
    private void computePath(int moveType) {
        moveStep = 0;
        moveSteps = this.sumPathCost();
        // The start is kept in curveStartX (x) and cursorX (y).
        curveStartX = this.posX;
        cursorX = this.posY;
        int dir = this.attrs[2];
        int col = GLLib.fixedToInt(this.posX) / 28;
        int row = GLLib.fixedToInt(this.posY) / 28;
        // Any other move type leaves curveCtrlX/curveCtrlY from the previous call, and the
        // midpoint and apex are built from those.
        if (moveType == 6) {
            if (dir == 0) {
                // The search stops only at tile 12, so the column above must contain one.
                do {
                    --row;
                } while(Game.getTile(col, row) != 12);
            } else if (dir == 2 || dir == 6) {
                // cursorPixelX and cursorPixelY are added to col and row as tile counts.
                col += cursorPixelX;
                row += cursorPixelY;
            }

            if (dir == 0) {
                curveCtrlX = this.posX;
            } else if (dir == 2 || dir == 6) {
                curveCtrlX = GLLib.intToFixed(col * 28 + 14);
            }

            // The destination is the centre of the chosen tile, in 8.8 fixed point.
            curveCtrlY = GLLib.intToFixed(row * 28 + 14);
        } else if (moveType == 7) {
            if (dir == 4) {
                if (cursorPixelY != 0) {
                    row += cursorPixelY;
                } else {
                    do {
                        ++row;
                    } while(Game.getTile(col, row) != 1);
                }
            } else if (dir == 2 || dir == 6) {
                col += cursorPixelX;
                row += cursorPixelY;
            }

            if (dir == 4) {
                curveCtrlX = this.posX;
            } else if (dir == 2 || dir == 6) {
                curveCtrlX = GLLib.intToFixed(col * 28 + 14);
            }

            curveCtrlY = GLLib.intToFixed(row * 28 + 14);
        } else if (moveType == 8) {
            int tile;
            do {
                if (dir == 0) {
                    --row;
                } else if (dir == 4) {
                    ++row;
                } else if (dir == 6) {
                    --col;
                } else if (dir == 2) {
                    ++col;
                }
                tile = Game.getTile(col, row);
            } while((!this.isGrounded() || tile != 1 && tile != 13) && (!this.hasFlag(512) || tile != 12 && tile != 13));

            if (dir == 0 || dir == 4) {
                curveCtrlX = this.posX;
                curveCtrlY = GLLib.intToFixed(row * 28 + 14);
            } else if (dir == 6 || dir == 2) {
                curveCtrlX = GLLib.intToFixed(col * 28 + 14);
                curveCtrlY = this.posY;
            }
        }

        // cursorY is the horizontal midpoint of start and destination.
        cursorY = (curveStartX + curveCtrlX) / 2;
        // The apex is 14336 (56 px in 8.8) above the higher of the two ends. Example: start y 280
        // px and destination 196 px give an apex at 140 px.
        curveEndY = (cursorX < curveCtrlY ? cursorX : curveCtrlY) - 14336;
    }

    private void applySaved(int newState) {
        switch(newState) {
            case 1:
                gridSize = lastValue;
        }

        this.prevState = this.state;
        this.state = newState;
    }

    private void drawRect(int mode) {
        // hitBox is built only when null; an existing one is not refreshed here.
        if (this.hitBox == null) {
            this.ensureBounds(1);
        }

        // Mode 3 writes tile 12 for units with flag 512 and tile 1 otherwise. Other modes write
        // tile 2.
        if (mode == 3) {
            if (this.hasFlag(512)) {
                Game.fillTiles(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], 12);
            } else {
                Game.fillTiles(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], 1);
            }
        } else {
            Game.fillTiles(this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3], 2);
        }

    }

    private void setStage(int newState) {
        this.prevState = this.state;
        this.state = newState;
    }

    // The table holds groups of four ints; the key is at offset 2, the returned pair at offsets 0 and 1.
    private static int[] lookupPair(int key) {
        int[] result = new int[2];
        // Returns {0,0} when there is no table, the key is negative, or nothing matches. The first
        // match wins, and each call gets a new array.
        if (lookupTable == null || key < 0) {
            return result;
        }
        for (int i = 0; i < lookupTable.length; i += 4) {
            if (key == lookupTable[i + 2]) {
                result[0] = lookupTable[i];
                result[1] = lookupTable[i + 1];
                return result;
            }
        }
        return result;
    }

    private int rectSizeAt(int which) {
        switch(which) {
            case 0:
                return midpointX(this.bounds2);
            case 1:
                return midpointX(this.hitBox);
            case 2:
                return midpointX(this.targetPos);
            case 3:
                return midpointX(this.bounds);
            default:
                // Unknown values behave like 3.
                return midpointX(this.bounds);
        }
    }

    private int rectCountAt(int which) {
        switch(which) {
            case 0:
                return midpointY(this.bounds2);
            case 1:
                return midpointY(this.hitBox);
            case 2:
                return midpointY(this.targetPos);
            case 3:
                return midpointY(this.bounds);
            default:
                return midpointY(this.bounds);
        }
    }

    private boolean checkRectContains(int which) {
        switch(which) {
            case 0:
                this.ensureBounds(0);
                // An empty rect counts as not visible. Case 3 skips the emptiness check. Case 2
                // and unknown values return false.
                if (!Game.isRectEmpty(this.bounds2)) {
                    return Game.rectsOverlap(this.bounds2, Game.viewRect);
                }
                break;
            case 1:
                this.ensureBounds(1);
                if (!Game.isRectEmpty(this.hitBox)) {
                    return Game.rectsOverlap(this.hitBox, Game.viewRect);
                }
                break;
            case 3:
                this.ensureBounds(3);
                return Game.rectsOverlap(this.bounds, Game.viewRect);
        }

        return false;
    }

    public static int angleToDir(int angle) {
        int dir = -1;
        // Each direction owns a 32-unit band centred on its dirToAngle value. A boundary value
        // goes to the first band tested, so 208 gives 0, 48 gives 3, and both 240 and 16 give 2.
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
            // Direction 2 takes 240 and above and 16 and below, negatives included. Every int
            // therefore lands in some band, and -1 is never returned.
            dir = 2;
        }

        return dir;
    }

    /**
     * Direction 2 and unknown values give 0. For 0..7, angleToDir(dirToAngle(d)) returns d.
     */
    public static int dirToAngle(int dir) {
        int angle = 0;
        switch(dir) {
            case 0:
                angle = 192;
                break;
            case 1:
                angle = 224;
                break;
            case 2:
            default:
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
        }

        return angle;
    }

    public static void pushQueue(int val) {
        // Holds 500 entries, and each value is truncated to short. A 501st push before activeCount
        // is reset throws ArrayIndexOutOfBoundsException.
        activeIndices[activeCount++] = (short)val;
    }

    static int getCostFor(int kind) {
        // Kinds 7 to 10 keep this 100. Unlisted kinds get 0.
        int cost = 100;

        switch(kind) {
            case 0:
            case 1:
                int slot = Game.player.getSlotSpeed();
                cost = Game.player.percentBonusThree(slot);

                if(PlayerController.isBoosted())
                    cost = cost * (PlayerController.speedBonus + 100) / 100;

                // Doubling comes after the boost, so integer truncation happens first. Example:
                // base 90 with speedBonus 25 gives 90*125/100 = 112, then 224 in the listed
                // stages.
                if(Game.worldIndexOf(Game.currentStage) == 0 && (Game.isSpeedStage() || Game.isRelayStage() || Game.isRelayStage()) || Game.worldIndexOf(Game.currentStage) == 1 && (Game.isTurboStage() || Game.isBlitzStage()))
                    cost <<= 1;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                break;
            case 13:
                cost = 20;
                break;
            case 14:
                if(Game.player.isArenaMode())
                    cost = 8;
                else
                cost = 5;
                break;
            case 16:
                cost = 30;
                break;
            case 20:
                cost = 5;
                break;
            case 21:
                cost = 0;
                break;
            case 22:
                cost = 30;
                break;
            case 23:
                cost = 50;
                break;
            case 25:
                cost = 9999;
                break;
            case 29:
                cost = 40;
                break;
            default:
                cost = 0;
                break;
        }

        return cost;
    }

    static boolean isBlockedTile(int col) {
        return col == 2 || col == 13 || col == 23;
    }

    static int offsetX(int fixedX) {
        // Turns an 8.8 world position into pixels relative to the main layer origin.
        return (fixedX >> 8) - TileMapManager.getMainX(0);
    }

    static int offsetY(int fixedY) {
        return (fixedY >> 8) - TileMapManager.getMainY(0);
    }

    private void updateAnims(int which) {
        BitmapFont sheet = Game.spriteSheets[3];
        if (which == 0) {
            int index = Game.randomRange(0, 3);
            this.altSprite = this.getOrCreateSprite(sheet, this.altSprite, index, 1);
        } else if (which == 1) {
            this.bodyAnim = this.getOrCreateSprite(Game.spriteSheets[22], this.bodyAnim, 0, 1);
        } else if (which == 2) {
            this.effectA = this.getOrCreateSprite(sheet, this.effectA, 9, 1);
        } else if (which == 4) {
            this.bodyAnim = this.getOrCreateSprite(Game.spriteSheets[45], this.bodyAnim, 0, 1);
        }

    }

    public static int findActorIndex(int id) {
        if (id >= 0) {
            // Only the first currentLevel slots are searched. Null slots are skipped, and the
            // first match wins.
            for (int i = 0; i < currentLevel; i++) {
                if (entries[i] != null && entries[i].id == id) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    static boolean isDirSouth(int dir) {
        // Each direction has two codes, 14 apart.
        return dir == 4 || dir == 18;
    }

    static boolean isDirEast(int dir) {
        return dir == 5 || dir == 19;
    }

    static boolean isDirNorth(int dir) {
        return dir == 6 || dir == 20;
    }

    static boolean isDirWest(int dir) {
        return dir == 7 || dir == 21;
    }

    public static void addScore(int points) {
        // Points count only in score or arcade stages. cooldown2 accumulates the same amount.
        if (Game.isScoreStage() || Game.isArcadeStage()) {
            cooldown2 += points;
            Game.addToScore(points);
        }

    }
}
