package com.solsatra.android.GAND.GloftSPHF.S480x320;

class Unit {
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    int velX;
    int velY;
    int forceX;
    int forceY;
    int flags;
    int[] attrs;
    int[] hitBox;
    int[] bounds2;
    int[] targetPos;
    private int facing;
    int cooldown3;
    PathPoint pathNode;
    Unit target2;
    public PathPoint lastPosition;
    Sprite sprite;
    Sprite altSprite;
    int[] bounds = new int[4];

    /**
     * Switches to state i and starts the animation that goes with it. Inside the switch, state
     * still holds the old value; prevState and state are written only after it. A value with no
     * case, such as 46, still becomes the new state.
     */
    public final void setSpeed(int i) {
        switch (i) {
        case 1:
            moveY(0, -1, 0);
            break;
        case 2:
            // A negative attrs[0] means no animation is started, but the state still changes
            // below.
            if (attrs[0] >= 0)
                setAnim(attrs[0], -1);
            break;
        case 3:
            moveY(0, -1, 0);
            break;
        case 4:
            moveY(4, -1, 0);
            break;
        case 5:
            // Both slots are reset to -1 before the animation starts; case 50 does the same.
            attrs[34] = -1;
            attrs[35] = -1;
            moveY(29, -1, 0);
            break;
        case 6:
            moveToEntity(target2);
            moveY(9, 1, 0);
            break;
        case 7:
            moveY(119, 1, 0);
            break;
        case 8:
            moveY(0, 1, 0);
            break;
        case 9:
            moveToEntity(target2);
            moveY(14, 1, 0);
            break;
        case 10:
            moveY(135, 1, 0);
            break;
        case 11:
            moveY(195, 1, 0);
            break;
        case 12:
            // aim the velocity at the player
            int angle = GLLib.B(GameEngine.player.posX - posX, GameEngine.player.posY
                    - posY);
            velX = GLLib.Q(512 * GLLib.U(angle));
            velY = GLLib.Q(512 * GLLib.T(angle));
            moveY(4, -1, 0);
            saveReturnValue();
            break;
        case 13:
            moveY(158, 1, 0);
            saveReturnValue();
            break;
        case 14:
            moveY(168, 1, 0);
            saveReturnValue();
            break;
        case 15:
            moveY(39, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 16:
            moveY(101, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 17:
            attrs[25] = 80;
            moveY(163, -1, 0);
            saveReturnValue();
            break;
        case 18:
            attrs[25] = 80;
            moveY(173, -1, 0);
            saveReturnValue();
            break;
        case 19:
            attrs[25] = 80;
            break;
        case 20:
            attrs[20] = PlayerController.getCameraX();
            // 0x20000000 is set and motion cleared after the camera X is stored in attrs[20].
            addFlag(536870912);// 0x20000000
            clearMotion();
            facing = 2;
            break;
        case 21:
            attrs[24] = 16;
            moveY(24, -1, 0);
            break;
        case 22:
        case 23:
            moveY(34, 1, 0);
            break;
        case 24:
            moveY(89, 1, 0);
            break;
        case 25:
            moveY(49, 1, 0);
            break;
        case 26:
            moveY(59, -1, 0);
            break;
        case 27:
            moveY(64, 1, 0);
            break;
        case 28:
            moveToEntity(target2);
            moveY(69, 1, 0);
            break;
        case 29:
            moveY(54, 1, 0);
            break;
        case 30:
            moveY(54, -1, 0);
            break;
        case 31:
            moveY(74, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 32:
            moveY(74, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 33:
            attrs[25] = 0;
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 34:
            moveY(178, 1, 0);
            saveReturnValue();
            break;
        case 35:
            attrs[25] = 80;
            moveY(183, -1, 0);
            saveReturnValue();
            break;
        case 36:
            moveY(96, 1, 0);
            attrs[2] = 0;
            saveReturnValue();
            break;
        case 37:
            moveY(129, -1, 0);
            break;
        case 38:
            moveY(29, -1, 0);
            break;
        case 39:
            moveY(318, -1, 0);
            break;
        case 40:
            // The path node is dropped before the animation starts; case 68 does the same.
            pathNode = null;
            setAnim(113, 1);
            saveReturnValue();
            break;
        case 41:
            setAnim(114, -1);
            lastPosition = null;
            break;
        case 42:
            setAnim(115, 1);
            break;
        case 43:
            setAnim(124, -1);
            break;
        case 44:
            moveY(29, -1, 0);
            break;
        case 45:
            moveY(129, -1, 0);
            break;
        case 47:
            moveY(303, 1, 0);
            break;
        case 48:
            moveY(308, -1, 0);
            break;
        case 49:
            moveToEntity(target2);
            moveY(313, 1, 0);
            break;
        case 50:
            attrs[34] = -1;
            attrs[35] = -1;
            moveY(318, -1, 0);
            break;
        case 51:
            moveY(318, -1, 0);
            break;
        case 52:
            moveY(323, 1, 0);
            break;
        case 53:
            attrs[2] = 0;
            moveY(328, 1, 0);
            saveReturnValue();
            GameEngine.triggerEvent(31);
            break;
        case 54:
            attrs[2] = 0;
            attrs[25] = 80;
            moveY(333, 1, 0);
            saveReturnValue();
            break;
        case 55:
            attrs[2] = 0;
            setAnim(193, 1);
            saveReturnValue();
            break;
        case 56:
            attrs[2] = 0;
            attrs[25] = 80;
            setAnim(194, 1);
            saveReturnValue();
            break;
        case 57:
            moveY(200, 1, 0);
            saveReturnValue();
            break;
        case 58:
            moveY(210, 1, 0);
            saveReturnValue();
            break;
        case 59:
            attrs[25] = 80;
            moveY(205, -1, 0);
            saveReturnValue();
            break;
        case 60:
            attrs[25] = 80;
            moveY(215, -1, 0);
            saveReturnValue();
            break;
        case 61: {
            // turn to the opposite of the eight directions
            int sequence = sprite.getSequence();
            // Worked numbers: with sequence 20 and attrs[7] 2 the animation is 18 and the new
            // direction 6; with attrs[7] 6 it is 20 - 8 + 6 = 18 and the new direction 2.
            int anim = attrs[7] >= 5 ? sequence - 8 + attrs[7] : sequence - attrs[7];
            setDirectionIndex((attrs[7] + 4) % 8);
            moveY(anim, -1, 0);
            break;
        }
        case 62:
            moveY(220, 1, 0);
            saveReturnValue();
            break;
        case 63:
            attrs[25] = 80;
            moveY(225, -1, 0);
            saveReturnValue();
            break;
        case 64:
            moveY(318, -1, 0);
            break;
        case 65:
            int speed = getMoveSpeed();
            attrs[37] = -1;
            // The signs point away from the player: a unit right of the player gets +speed. When
            // the coordinates are equal the part is -speed.
            velX = speed * (posX > GameEngine.player.posX ? 1 : -1);
            velY = speed * (posY > GameEngine.player.posY ? 1 : -1);
            moveY(318, -1, 0);
            break;
        case 66:
            setAnim(352, 1);
            saveReturnValue();
            break;
        case 67:
            attrs[25] = 0;
            setAnim(352, -1);
            saveReturnValue();
            break;
        case 68:
            pathNode = null;
            setAnim(59, -1);
            saveReturnValue();
            break;
        }
        prevState = state;
        state = i;
    }

    /**
     * Each case picks one of two animations depending on isInState(). Cases 7, 10 and 13 share
     * their animations and differ only in the argument to computePath.
     */
    public final void setVariantState(int i) {
        switch (i) {
        case 1:
        case 2:
            if (isInState())
                setDirection(0, -1, 0);
            else
                setDirection(3, -1, 0);
            break;
        case 3:
            if (isInState()) {
                setDirection(42, 1, 0);
            } else {
                setDirection(89, 1, 0);
                // Event 21 fires only on the branch where isInState() is false.
                GameEngine.triggerEvent(21);
            }
            break;
        case 4:
            if (isInState())
                setDirection(15, -1, 0);
            else
                setDirection(43, -1, 0);
            break;
        case 5:
            if (isInState())
                setDirection(10, -1, 0);
            else
                setDirection(58, -1, 0);
            break;
        case 6:
        case 9:
        case 12:
            if (isInState())
                setDirection(52, 1, 1);
            else
                setDirection(466, 1, 1);
            break;
        case 7:
            if (isInState())
                setDirection(55, 1, 1);
            else
                setDirection(469, 1, 1);
            computePath(6);
            break;
        case 8:
        case 11:
        case 14:
            if (isInState())
                setDirection(58, 1, 1);
            else
                setDirection(472, 1, 1);
            break;
        case 10:
            if (isInState())
                setDirection(55, 1, 1);
            else
                setDirection(469, 1, 1);
            computePath(7);
            break;
        case 13:
            if (isInState())
                setDirection(55, 1, 1);
            else
                setDirection(469, 1, 1);
            computePath(8);
            break;
        case 15:
            if (isInState())
                setDirection(47, 1, 0);
            else
                setDirection(159, 1, 0);
            break;
        }
        prevState = state;
        state = i;
    }

    public final void setAnimState(int i) {
        switch (i) {
        case 1:
            setAnim(0, -1);
            // drawRect runs after setAnim, so it gets the sequence just set.
            drawRect(getPosX());
            break;
        case 2:
            setAnim(1, 1);
            GameEngine.triggerEvent(15);
            break;
        case 3:
            setAnim(3, -1);
            drawRect(getPosX());
            break;
        case 4:
            setAnim(2, 1);
            drawRect(getPosX());
            GameEngine.triggerEvent(15);
            break;
        }
        prevState = state;
        state = i;
    }

    // Recomputes the rectangle of the given type (0 = bounds2, 1 = hitBox,
    // 2 = targetPos, 3 = bounds) from the current frame or from the kind's attributes.
    final void updateRect(int i) {
        // The listed kinds always take this branch and build their rect from attrs. Any other kind
        // lands here only when the sprite or its source is missing; that is how kinds such as 100,
        // 104, 108, 103, 106, 107, 2 and 21 get a rect. Every path in this branch returns before
        // the frame-based code below. Sizes in attrs are shifted left by 8 into position units, so
        // a size of 10 becomes 2560.
        if (sprite == null || sprite.getSource() == null || kind == 26
            || kind == 9 || kind == 10 || kind == 109 || kind == 110
            || kind == 112 || kind == 113 || kind == 114 || kind == 35
            || kind == 16 || kind == 36 || kind == 33 || kind == 34
            || kind == 40 || kind == 42 || kind == 43) {
            if (kind == 100) {
                // Only kind 100 re-prepares bounds. The other kinds write into the existing array.
                bounds = GameEngine.prepareRect(bounds);

                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[1] << 8);
                bounds[3] = posY + (attrs[2] << 8);
            } else
            if (kind == 104) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[0] << 8);
                bounds[3] = posY + (attrs[1] << 8);

                // Two 28-unit corner squares (7168 = 28 << 8). With attrs[3] 1 they sit
                // bottom-left in bounds2 and top-right in hitBox; otherwise top-left and
                // bottom-right.
                if (kind == 104 && attrs[2] == 2) {
                    bounds2 = GameEngine.prepareRect(bounds2);
                    hitBox = GameEngine.prepareRect(hitBox);
                    if (attrs[3] == 1) {
                        bounds2[0] = bounds[0];
                        bounds2[1] = bounds[3] - 7168;
                        bounds2[2] = bounds[0] + 7168;
                        bounds2[3] = bounds[3];
                        hitBox[0] = bounds[2] - 7168;
                        hitBox[1] = bounds[1];
                        hitBox[2] = bounds[2];
                        hitBox[3] = bounds[1] + 7168;
                    } else {
                        bounds2[0] = bounds[0];
                        bounds2[1] = bounds[1];
                        bounds2[2] = bounds[0] + 7168;
                        bounds2[3] = bounds[1] + 7168;
                        hitBox[0] = bounds[2] - 7168;
                        hitBox[1] = bounds[3] - 7168;
                        hitBox[2] = bounds[2];
                        hitBox[3] = bounds[3];
                    }
                }
            } else
            if (kind == 108) {
                bounds[0] = posX + (attrs[2] << 8);
                bounds[1] = posY + (attrs[3] << 8);
                bounds[2] = posX + (attrs[2] + attrs[4] << 8);
                bounds[3] = posY + (attrs[3] + attrs[5] << 8);
                hitBox = GameEngine.prepareRect(hitBox);
                hitBox[0] = posX;
                hitBox[1] = posY;
                hitBox[2] = posX + (attrs[0] << 8);
                hitBox[3] = posY + (attrs[1] << 8);
            } else
            if (kind == 103) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[2] << 8);
                bounds[3] = posY + (attrs[3] << 8);
            } else
            if (kind == 9) {
                bounds[0] = posX + (attrs[8] << 8);
                bounds[1] = posY + (attrs[9] << 8);
                bounds[2] = bounds[0] + (attrs[1] << 8);
                bounds[3] = bounds[1] + (attrs[2] << 8);
            } else
            if (kind == 34) {
                bounds[0] = posX + (attrs[1] << 8);
                bounds[1] = posY + (attrs[2] << 8);
                bounds[2] = bounds[0] + (attrs[3] << 8);
                bounds[3] = bounds[1] + (attrs[4] << 8);
            } else
            if (kind == 10) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[1] << 8);
                bounds[3] = posY + (attrs[2] << 8);
            } else
            if (kind == 2) {
                if (attrs[0] == 13) {
                    // 2560 = 10 << 8, a 20-unit square centred on the position.
                    bounds[0] = posX - 2560;
                    bounds[1] = posY - 2560;
                    bounds[2] = posX + 2560;
                    bounds[3] = posY + 2560;
                } else
                if (attrs[0] == 7) {
                    bounds2 = GameEngine.prepareRect(bounds2);
                    bounds2[0] = posX - 2560;
                    bounds2[1] = posY - 2560;
                    bounds2[2] = posX + 2560;
                    bounds2[3] = posY + 2560;
                }
                if (attrs[0] == 3 || attrs[0] == 4 || attrs[0] == 5) {
                    if (altSprite != null) {
                        int seq = altSprite.getSequence();
                        int frm = altSprite.getFrame();
                        BitmapFont source = altSprite.getSource();
                        drawQuad(source, bounds, seq, frm, posX, posY, flags & 1);
                    }
                } else
                if (attrs[0] == 29 && i == 0) {
                    bounds2 = GameEngine.prepareRect(bounds2);
                    int offsetX = 0;
                    int offsetY = 0;

                    if (altSprite != null) {
                        BitmapFont source = altSprite.getSource();
                        if (source != null) {
                            int seq = altSprite.getSequence();
                            int frm = altSprite.getFrame();
                            // bounds2 is filled with x, y, width, height of the current frame.
                            // Without an alt sprite or source it stays as prepared and offsets
                            // stay 0.
                            source.renderItemPixels(seq, frm, bounds2, 0);
                            offsetX = source.getGlyphDx(seq, frm);
                            offsetY = source.getGlyphDy(seq, frm);
                        }
                    }

                    // The order matters: [0] and [1] must become positions first, because [2] and
                    // [3] are built as the new [0] and [1] plus the shifted size. Example: x 3,
                    // offset 2, posX 1000 gives (5 << 8) + 1000 = 2280.
                    bounds2[0] = (offsetX + bounds2[0] << 8) + posX;
                    bounds2[1] = (offsetY + bounds2[1] << 8) + posY;
                    bounds2[2] = bounds2[0] + (bounds2[2] << 8);
                    bounds2[3] = bounds2[1] + (bounds2[3] << 8);
                }
            } else
            if (kind == 106) {
                // A 40-unit-wide, 320-unit-tall box centred on the position (5120 = 20 << 8, 40960
                // = 160 << 8).
                bounds[0] = posX - 5120;
                bounds[1] = posY - 40960;
                bounds[2] = posX + 5120;
                bounds[3] = posY + 40960;
            } else
            if (kind == 107) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[1] << 8);
                bounds[3] = posY + (attrs[2] << 8);
            } else
            if (kind == 26) {
                bounds[0] = posX + (attrs[2] << 8);
                bounds[1] = posY + (attrs[3] << 8);
                bounds[2] = bounds[0] + (attrs[4] << 8);
                bounds[3] = bounds[1] + (attrs[5] << 8);
            } else
            if (kind == 109) {
                hitBox = GameEngine.prepareRect(hitBox);
                hitBox[0] = posX + (attrs[1] << 8);
                hitBox[1] = posY + (attrs[2] << 8);
                hitBox[2] = hitBox[0] + (attrs[3] << 8);
                hitBox[3] = hitBox[1] + (attrs[4] << 8);

                // bounds is a copy of hitBox, so both hold the same box.
                bounds[0] = hitBox[0];
                bounds[1] = hitBox[1];
                bounds[2] = hitBox[2];
                bounds[3] = hitBox[3];
            } else
            if (kind == 110 || kind == 112) {
                hitBox = GameEngine.prepareRect(hitBox);
                hitBox[0] = posX;
                hitBox[1] = posY;
                hitBox[2] = posX + (attrs[0] << 8);
                hitBox[3] = posY + (attrs[1] << 8);

                bounds[0] = hitBox[0];
                bounds[1] = hitBox[1];
                bounds[2] = hitBox[2];
                bounds[3] = hitBox[3];
            } else
            if (kind == 113) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[0] << 8);
                bounds[3] = posY + (attrs[1] << 8);
            } else
            if (kind == 114) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[0] << 8);
                bounds[3] = posY + (attrs[1] << 8);
            } else
            if (kind == 35) {
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = posX + (attrs[0] << 8);
                bounds[3] = posY + (attrs[1] << 8);
            } else
            if (kind == 36) {
                if (i == 3) {

                    updatePosFromPath();

                    int seq = getPosX();
                    int frm = getPosY();
                    drawQuad(sprite.getSource(), bounds, seq, frm, posX, posY, flags & 1);

                }
                if (i == 1) {
                    hitBox = GameEngine.prepareRect(hitBox);
                    hitBox[0] = posX + (attrs[3] << 8);
                    hitBox[1] = posY + (attrs[4] << 8);
                    hitBox[2] = hitBox[0] + (attrs[5] << 8);
                    hitBox[3] = hitBox[1] + (attrs[6] << 8);
                }
            } else
            if (kind == 33) {
                if (i == 3) {
                    bounds[0] = posX;
                    bounds[1] = posY;
                    bounds[2] = posX + (attrs[3] << 8);
                    bounds[3] = posY + (attrs[4] << 8);
                }
            } else
            if (kind == 40) {
                if (i == 3) {
                    BitmapFont source = sprite.getSource();
                    int seq = sprite.getSequence();
                    // The box comes from frame index 0 of the current sequence, whatever frame is
                    // playing.
                    int frameIndex = source.getGlyphType(seq, 0);
                    int left = source.getFrameX(frameIndex);
                    int top = source.getFrameY(frameIndex);
                    int right = left + source.getFrameWidth(frameIndex);
                    int bottom = top + source.getFrameHeight(frameIndex);
                    bounds[0] = (left << 8) + posX;
                    bounds[1] = (top << 8) + posY;
                    bounds[2] = posX + (right << 8);
                    bounds[3] = (bottom << 8) + posY;
                } else
                if (i == 0) {
                    bounds2 = GameEngine.prepareRect(bounds2);
                    bounds2[0] = posX + (attrs[2] << 8);
                    bounds2[1] = posY + (attrs[3] << 8);
                    bounds2[2] = posX + (attrs[2] << 8) + (attrs[4] << 8);
                    bounds2[3] = posY + (attrs[3] << 8) + (attrs[5] << 8);
                } else
                if (i == 1) {
                    hitBox = GameEngine.prepareRect(hitBox);
                    hitBox[0] = posX + (attrs[6] << 8);
                    hitBox[1] = posY + (attrs[7] << 8);
                    hitBox[2] = posX + (attrs[6] << 8) + (attrs[8] << 8);
                    hitBox[3] = posY + (attrs[7] << 8) + (attrs[9] << 8);
                }
            } else
            if (kind == 42) {
                if (i == 3) {
                    bounds[0] = posX + (attrs[2] << 8);
                    bounds[1] = posY + (attrs[3] << 8);
                    bounds[2] = bounds[0] + (attrs[4] << 8);
                    bounds[3] = bounds[1] + (attrs[5] << 8);
                }
            } else
            if (kind == 43) {
                if (i == 3) {
                    bounds[0] = posX - 5;
                    bounds[1] = posY - 5;
                    bounds[2] = posX + 5;
                    bounds[3] = posY + 5;
                }
            } else
            if (kind == 21 && i == 3) {
                bounds[0] = posX - 2560;
                bounds[1] = posY - 2560;
                bounds[2] = posX + 2560;
                bounds[3] = posY + 2560;
            }
            return;
        }
        // Past the branch above, sprite and its source are non-null, so sequence and frame come
        // from the sprite.
        updatePosFromPath();
        int sequence = getPosX();
        int frame = getPosY();
        int frameCount = getFrameCount();

        // The target rect is prepared or cleared before the frame check. A bad sequence or frame
        // therefore leaves an empty rect rather than stale values. An unknown type is logged and
        // nothing is changed.
        switch (i) {
        case 0:
            bounds2 = GameEngine.prepareRect(bounds2);
            break;
        case 1:
            hitBox = GameEngine.prepareRect(hitBox);
            break;
        case 2:
            targetPos = GameEngine.prepareRect(targetPos);
            break;
        case 3:
            GameEngine.clearRect(bounds);
            break;
        default:
            GLLib.Z("Unknow Rect Type!!!!!");
            return;
        }
        // Valid frames are 0 to frameCount - 1. Example: with 4 frames, frame 4 returns here.
        if (sequence < 0 || frame < 0 || frame > frameCount - 1)
        {
            return;
        }
        switch (i) {
        case 0:
            if (kind == 11) {
                // A fixed 58 by 34 box centred on the position (7424 = 29 << 8, 4352 = 17 << 8).
                bounds2[0] = posX - 7424;
                bounds2[1] = posY - 4352;
                bounds2[2] = posX + 7424;
                bounds2[3] = posY + 4352;
            } else {
                clipSprite(sprite, sequence, frame, 0, bounds2, flags & 7);
            }
            break;
        case 1:
            if (kind == 3) {
                hitBox[0] = posX + (attrs[2] << 8);
                hitBox[1] = posY + (attrs[3] << 8);
                hitBox[2] = hitBox[0] + (attrs[4] << 8);
                hitBox[3] = hitBox[1] + (attrs[5] << 8);
            } else {
                clipSprite(sprite, sequence, frame, 1, hitBox, flags & 7);
            }
            break;
        case 2:
            clipSprite(sprite, sequence, frame, 2, targetPos, flags & 7);
            break;
        case 3:
            if (kind == 24) {
                drawQuad(sprite.getSource(), bounds, sequence, frame, posX, posY, flags & 1);
                // The bounds of the drawn frame are widened by attrs[9] units. For isNeutralKind()
                // they widen downward plus 40 units (10240) on each side. For isVertical() they
                // widen right, or left when flag bit 1 is set, the same bit passed to drawQuad as
                // flags & 1, plus 40 units above and below.
                if (isNeutralKind()) {
                    bounds[3] += attrs[9] << 8;
                    bounds[0] -= 10240;
                    bounds[2] += 10240;
                } else if (isVertical()) {
                    if (!hasFlag(1)) {
                        bounds[2] += attrs[9] << 8;
                    } else {
                        bounds[0] -= attrs[9] << 8;
                    }
                    bounds[1] -= 10240;
                    bounds[3] += 10240;
                }
            } else {
                drawQuad(sprite.getSource(), bounds, sequence, frame, posX, posY, flags & 1);
            }
            break;
        }
    }

    /**
     * Recomputes the rect of type i and tests it against the screen. For types 0 and 1 an empty
     * rect gives false. Type 3 is tested without the empty check. Type 2 and any other value give
     * false.
     */
    final boolean isRectOnScreen(int i) {
        switch (i) {
        case 0:
            updateRect(0);
            if (!GameEngine.isRectEmpty(bounds2))
                return GameEngine.rectsOverlap(bounds2, GameEngine.screenRect);
            break;
        case 1:
            updateRect(1);
            if (!GameEngine.isRectEmpty(hitBox))
                return GameEngine.rectsOverlap(hitBox, GameEngine.screenRect);
            break;
        case 3:
            updateRect(3);
            return GameEngine.rectsOverlap(bounds, GameEngine.screenRect);
        }
        return false;
    }

    // Pushes against the current velocity; true once both velocity parts are within the given amount.
    public final boolean decelerate(int i) {
        // tryMove runs first, so the returned test sees the velocity after this step's move.
        tryMove();
        // A zero part leaves its force as it was. Otherwise the force is i against the velocity's
        // sign: velX 300 with i 20 gives forceX -20.
        if (velX != 0)
            forceX = velX >= 0 ? -i : i;
        // Stopped means GLLib.W of the velocity part is at most GLLib.W of i.
        int stoppedX = GLLib.W(velX) <= GLLib.W(i) ? 1 : 0;
        if (velY != 0)
            forceY = velY >= 0 ? -i : i;
        int stoppedY = GLLib.W(velY) <= GLLib.W(i) ? 1 : 0;
        return stoppedX != 0 && stoppedY != 0;
    }

    /**
     * Despite the name, this returns the sprite's current sequence, or -1 when there is no sprite
     * or source.
     */
    final int getPosX() {
        return sprite == null || sprite.getSource() == null ? -1 : sprite.getSequence();
    }

    /**
     * Despite the name, this returns the sprite's current frame, or -1 when there is no sprite or
     * source.
     */
    final int getPosY() {
        return sprite == null || sprite.getSource() == null ? -1 : sprite.getFrame();
    }

    /**
     * Despite the name, this sets cooldown3.
     */
    final void setPosY(int i) {
        cooldown3 = i;
    }

    /**
     * Returns 0 when there is no sprite or source.
     */
    final int getFrameCount() {
        return sprite == null || sprite.getSource() == null ? 0 : sprite.getFrameCount();
    }

    /**
     * Requires sprite to be non-null; there is no guard here.
     */
    final boolean isAnimFinished() {
        return sprite.isFinished();
    }
}
