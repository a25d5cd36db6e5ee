/*
 * Holds one game unit's state id, position, motion, per-kind parameters and collision rectangles,
 * and switches its state machine. Each of the three state setters (setState, setFormState,
 * setSimpleState) starts the animation tied to a state id, may reset params entries, call
 * beginAction or trigger world events, and then moves the old state into prevState. updateRect
 * rebuilds one of four rectangles in 8-bit fixed point. It uses the current sprite frame when a
 * sprite set is loaded and the kind is not on an exclusion list, and otherwise uses params.
 * isRectInView calls updateRect and tests the result against World.viewRect, and decelerate sets
 * accelerations that push velX and velY toward zero.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

class Unit {

    /**
     * The meaning of the current state id depends on which of the three state setters is used for
     * this unit.
     */
    int state;
    /**
     * Holds the state that was current before the last call to any of the three state setters.
     */
    int prevState;
    /**
     * Selects the branch of updateRect, and so which params entries form the unit's rectangles.
     */
    int kind;
    /**
     * posX and posY are in 8-bit fixed point: updateRect adds params values shifted left by 8 to
     * them.
     */
    int posX;
    int posY;
    int velX;
    int velY;
    int accelX;
    int accelY;
    /**
     * This is a bit field. The low three bits go to getAbsoluteBoundsForCell, bit value 1 goes to
     * getCellBounds and the kind-24 side choice, and state 20 sets 0x20000000.
     */
    int flags;
    /**
     * These are per-kind and per-state slots. The layout differs by kind and state, so check an
     * index against the branch that reads it before reusing it.
     */
    int[] params;
    /**
     * This array is allocated up front, unlike bounds2, attackMask and allyIds. Those start null
     * and are replaced by World.obtainRect's result inside updateRect, which is why rect type 3
     * clears this array in place instead.
     */
    int[] bounds = new int[4];
    int[] bounds2;
    /**
     * attackMask holds the four-entry rectangle for rect type 0, and allyIds the one for rect type
     * 2, laid out like bounds.
     */
    int[] attackMask;
    int[] allyIds;
    /**
     * In this class it is written only by state 20, which sets it to 2.
     */
    private int frameIndex;
    int cooldown2;
    /**
     * States 40 and 68 clear targetPoint to null.
     */
    PathNode targetPoint;
    /**
     * States 6, 9, 28 and 49 pass this to faceUnit before starting their animation.
     */
    Unit target;
    /**
     * State 41 clears it to null.
     */
    public PathNode activeEffect;
    /**
     * sprite drives getSequence, getFrame, getFrameCount and the frame-based rectangles.
     * secondaryAnimator supplies the cell for kind 2.
     */
    TileMapRenderer sprite;
    TileMapRenderer secondaryAnimator;

    /**
     * Ids with no case, such as 46, still become the current state, with no animation change.
     * prevState is set only after the switch, so code inside the cases still reads the old state
     * in the state field.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 1:
                setFacingAnim(0, -1, 0);
                break;
            case 2:
                // An animation starts only when params[0] is non-negative. A negative value leaves
                // the current animation running while the state id still changes.
                if (this.params[0] >= 0) {
                    setAnim(this.params[0], -1);
                }
                break;
            case 3:
                setFacingAnim(0, -1, 0);
                break;
            case 4:
                setFacingAnim(4, -1, 0);
                break;
            case 5:
                // States 5 and 50 both reset params[34] and params[35] to -1 before starting their
                // animation.
                this.params[34] = -1;
                this.params[35] = -1;
                setFacingAnim(29, -1, 0);
                break;
            case 6:
                faceUnit(target);
                setFacingAnim(9, 1, 0);
                break;
            case 7:
                setFacingAnim(119, 1, 0);
                break;
            case 8:
                setFacingAnim(0, 1, 0);
                break;
            case 9:
                faceUnit(target);
                setFacingAnim(14, 1, 0);
                break;
            case 10:
                setFacingAnim(135, 1, 0);
                break;
            case 11:
                setFacingAnim(195, 1, 0);
                break;
            case 12: {
                // Aim the velocity at the player
                int angle = GLLib.angleOf(World.player.posX - posX, World.player.posY - posY);
                // Sine of the angle feeds X and cosine feeds Y, each scaled by 512 before
                // roundFixed. The heading uses the player's position at this call only and is not
                // updated later by this method.
                velX = GLLib.roundFixed(GLLib.sinAngle(angle) * 512);
                velY = GLLib.roundFixed(GLLib.cosAngle(angle) * 512);
                setFacingAnim(4, -1, 0);
                beginAction();
                break;
            }
            case 13:
                setFacingAnim(158, 1, 0);
                beginAction();
                break;
            case 14:
                setFacingAnim(168, 1, 0);
                beginAction();
                break;
            case 15:
                setFacingAnim(39, 1, 0);
                // params[2] is reset to 0 ahead of beginAction in states 15, 16, 31, 32, 33, 36
                // and 53 to 56.
                params[2] = 0;
                beginAction();
                break;
            case 16:
                setFacingAnim(101, 1, 0);
                params[2] = 0;
                beginAction();
                break;
            case 17:
                // States 17, 18, 35, 54, 56, 59, 60 and 63 set params[25] to 80 before their
                // animation. States 33 and 67 set it to 0, and state 19 sets it without starting
                // any animation.
                params[25] = 80;
                setFacingAnim(163, -1, 0);
                beginAction();
                break;
            case 18:
                params[25] = 80;
                setFacingAnim(173, -1, 0);
                beginAction();
                break;
            case 19:
                params[25] = 80;
                break;
            case 20:
                // State 20 records the camera X at entry, sets flag 0x20000000, stops the unit and
                // sets frameIndex. It starts no animation.
                params[20] = PlayerCharacter.getCameraX();
                setFlag(0x20000000);
                stopMoving();
                frameIndex = 2;
                break;
            case 21:
                params[24] = 16;
                setFacingAnim(24, -1, 0);
                break;
            case 22:
            case 23:
                setFacingAnim(34, 1, 0);
                break;
            case 24:
                setFacingAnim(89, 1, 0);
                break;
            case 25:
                setFacingAnim(49, 1, 0);
                break;
            case 26:
                setFacingAnim(59, -1, 0);
                break;
            case 27:
                setFacingAnim(64, 1, 0);
                break;
            case 28:
                faceUnit(target);
                setFacingAnim(69, 1, 0);
                break;
            case 29:
                setFacingAnim(54, 1, 0);
                break;
            case 30:
                setFacingAnim(54, -1, 0);
                break;
            case 31:
                setFacingAnim(74, 1, 0);
                params[2] = 0;
                beginAction();
                break;
            case 32:
                setFacingAnim(74, 1, 0);
                params[2] = 0;
                beginAction();
                break;
            case 33:
                params[25] = 0;
                params[2] = 0;
                beginAction();
                break;
            case 34:
                setFacingAnim(178, 1, 0);
                beginAction();
                break;
            case 35:
                params[25] = 80;
                setFacingAnim(183, -1, 0);
                beginAction();
                break;
            case 36:
                setFacingAnim(96, 1, 0);
                params[2] = 0;
                beginAction();
                break;
            case 37:
                setFacingAnim(129, -1, 0);
                break;
            case 38:
                setFacingAnim(29, -1, 0);
                break;
            case 39:
                setFacingAnim(318, -1, 0);
                break;
            case 40:
                targetPoint = null;
                setAnim(113, 1);
                beginAction();
                break;
            case 41:
                setAnim(114, -1);
                activeEffect = null;
                break;
            case 42:
                setAnim(115, 1);
                break;
            case 43:
                setAnim(124, -1);
                break;
            case 44:
                setFacingAnim(29, -1, 0);
                break;
            case 45:
                setFacingAnim(129, -1, 0);
                break;
            case 47:
                setFacingAnim(303, 1, 0);
                break;
            case 48:
                setFacingAnim(308, -1, 0);
                break;
            case 49:
                faceUnit(target);
                setFacingAnim(313, 1, 0);
                break;
            case 50:
                params[34] = -1;
                params[35] = -1;
                setFacingAnim(318, -1, 0);
                break;
            case 51:
                setFacingAnim(318, -1, 0);
                break;
            case 52:
                setFacingAnim(323, 1, 0);
                break;
            case 53:
                params[2] = 0;
                setFacingAnim(328, 1, 0);
                beginAction();
                // Of the setState cases, only state 53 triggers a world event.
                World.triggerEvent(31);
                break;
            case 54:
                params[2] = 0;
                params[25] = 80;
                setFacingAnim(333, 1, 0);
                beginAction();
                break;
            case 55:
                params[2] = 0;
                setAnim(193, 1);
                beginAction();
                break;
            case 56:
                params[2] = 0;
                params[25] = 80;
                setAnim(194, 1);
                beginAction();
                break;
            case 57:
                setFacingAnim(200, 1, 0);
                beginAction();
                break;
            case 58:
                setFacingAnim(210, 1, 0);
                beginAction();
                break;
            case 59:
                params[25] = 80;
                setFacingAnim(205, -1, 0);
                beginAction();
                break;
            case 60:
                params[25] = 80;
                setFacingAnim(215, -1, 0);
                beginAction();
                break;
            case 61: {
                // Turn to the opposite of the eight directions
                int seq = sprite.getSequence();
                // Trace: with params[7] = 6 and current sequence 100, idx = 100 - 8 + 6 = 98 and
                // the new direction is (6 + 4) % 8 = 2. With params[7] = 1, idx = 99 and the new
                // direction is 5.
                int idx = params[7] >= 5 ? seq - 8 + params[7] : seq - params[7];
                // setDirection runs before setFacingAnim, so the flipped direction is already
                // stored when the animation is started.
                setDirection((params[7] + 4) % 8);
                setFacingAnim(idx, -1, 0);
                break;
            }
            case 62:
                setFacingAnim(220, 1, 0);
                beginAction();
                break;
            case 63:
                params[25] = 80;
                setFacingAnim(225, -1, 0);
                beginAction();
                break;
            case 64:
                setFacingAnim(318, -1, 0);
                break;
            case 65: {
                // Move away from the player
                int mv = getMoveSpeed();
                params[37] = -1;
                // Each axis independently gets the full speed away from the player. A coordinate
                // equal to the player's gives -1, so posX 3000 with the player at 3000 yields velX
                // = -mv, and posX 5000 yields +mv.
                velX = (posX > World.player.posX ? 1 : -1) * mv;
                velY = (posY > World.player.posY ? 1 : -1) * mv;
                setFacingAnim(318, -1, 0);
                break;
            }
            case 66:
                setAnim(352, 1);
                beginAction();
                break;
            case 67:
                params[25] = 0;
                setAnim(352, -1);
                beginAction();
                break;
            case 68:
                targetPoint = null;
                setAnim(59, -1);
                beginAction();
                break;
        }
        // prevState must be copied before state is overwritten, or both would end up holding
        // newState.
        prevState = state;
        state = newState;
    }

    public final void setFormState(int newState) {
        // Each case chooses between two animation ids by calling isAltForm() at the time of the
        // call. States 1 and 2, 6/9/12 and 8/11/14 share animations, and the states in each group
        // differ only in their id.
        switch (newState) {
            case 1:
            case 2:
                if (isAltForm()) {
                    setFormAnim(0, -1, 0);
                    break;
                }
                setFormAnim(3, -1, 0);
                break;
            case 3:
                if (isAltForm()) {
                    setFormAnim(42, 1, 0);
                    break;
                }
                setFormAnim(89, 1, 0);
                // Event 21 fires only in the non-alt form, because the alt branch breaks before
                // reaching it.
                World.triggerEvent(21);
                break;
            case 4:
                if (isAltForm()) {
                    setFormAnim(15, -1, 0);
                    break;
                }
                setFormAnim(43, -1, 0);
                break;
            case 5:
                if (isAltForm()) {
                    setFormAnim(10, -1, 0);
                    break;
                }
                setFormAnim(58, -1, 0);
                break;
            case 6:
            case 9:
            case 12:
                if (isAltForm()) {
                    setFormAnim(52, 1, 1);
                    break;
                }
                setFormAnim(466, 1, 1);
                break;
            case 7:
                if (isAltForm()) {
                    setFormAnim(55, 1, 1);
                } else {
                    setFormAnim(469, 1, 1);
                }
                // States 7, 10 and 13 start the same animation and differ only in the sub-state
                // passed here: 6, 7 and 8 respectively.
                setSubState(6);
                break;
            case 8:
            case 11:
            case 14:
                if (isAltForm()) {
                    setFormAnim(58, 1, 1);
                    break;
                }
                setFormAnim(472, 1, 1);
                break;
            case 10:
                if (isAltForm()) {
                    setFormAnim(55, 1, 1);
                } else {
                    setFormAnim(469, 1, 1);
                }
                setSubState(7);
                break;
            case 13:
                if (isAltForm()) {
                    setFormAnim(55, 1, 1);
                } else {
                    setFormAnim(469, 1, 1);
                }
                setSubState(8);
                break;
            case 15:
                if (isAltForm()) {
                    setFormAnim(47, 1, 0);
                } else {
                    setFormAnim(159, 1, 0);
                }
                break;
        }
        prevState = state;
        state = newState;
    }

    public final void setSimpleState(int newState) {
        // Unlisted ids change state without touching the animation.
        switch (newState) {
            case 1:
                setAnim(0, -1);
                // States 1, 3 and 4 pass the sequence just started to syncSequence. getSequence
                // returns -1 when no sprite set is loaded, and syncSequence then receives -1.
                syncSequence(getSequence());
                break;
            case 2:
                setAnim(1, 1);
                // States 2 and 4 both trigger event 15.
                World.triggerEvent(15);
                break;
            case 3:
                setAnim(3, -1);
                syncSequence(getSequence());
                break;
            case 4:
                setAnim(2, 1);
                syncSequence(getSequence());
                World.triggerEvent(15);
                break;
        }
        prevState = state;
        state = newState;
    }

    // Rebuilds the rectangle of the given type (0 attackMask, 1 bounds2, 2 allyIds, 3 bounds),
    // either from the current sprite frame or from the unit's parameters, in 8-bit fixed point.
    final void updateRect(int rectType) {
        // The frame-based path needs a loaded sprite set and a kind outside this list. Excluded
        // kinds, and any kind whose sprite or sprite set is null, fall to the params-based chain
        // below, where a kind matching no branch leaves every rectangle as it was.
        if (sprite != null && sprite.getSpriteSet() != null && kind != 26 && kind != 9 && kind != 10
                && kind != 109 && kind != 110 && kind != 112 && kind != 113 && kind != 114 && kind != 35
                && kind != 16 && kind != 36 && kind != 33 && kind != 34 && kind != 40 && kind != 42
                && kind != 43) {
            // updateSprite is called before the sequence, frame and frame count are read.
            updateSprite();
            int seq = getSequence();
            int frame = getFrame();
            int maxFrame = getFrameCount();
            // The target rectangle is obtained or cleared before any bounds are read. If the frame
            // check below fails, nothing more is written into it.
            switch (rectType) {
                case 0:
                    attackMask = World.obtainRect(attackMask);
                    break;
                case 1:
                    bounds2 = World.obtainRect(bounds2);
                    break;
                case 2:
                    allyIds = World.obtainRect(allyIds);
                    break;
                case 3:
                    World.clearRect(bounds);
                    break;
                default:
                    // An unknown rect type returns here without reading the sprite.
                    GLLib.clearResource("Unknow Rect Type!!!!!");
                    return;
            }
            // This guards against a sequence of -1 and a frame outside 0 to maxFrame - 1. For
            // example, with 6 frames, frame 6 skips the fill.
            if (seq >= 0 && frame >= 0 && frame <= maxFrame - 1) {
                switch (rectType) {
                    case 0:
                        if (kind == 11) {
                            // For kind 11 the box is fixed around the position: 0x2900 is 41 << 8
                            // and 7936 is 31 << 8, so each side extends 41 and 31 units from the
                            // centre.
                            attackMask[0] = posX - 0x2900;
                            attackMask[1] = posY - 7936;
                            attackMask[2] = posX + 0x2900;
                            attackMask[3] = posY + 7936;
                        } else {
                            // flags & 7 passes the low three flag bits.
                            getAbsoluteBoundsForCell(sprite, seq, frame, 0, attackMask, flags & 7);
                        }
                        break;
                    case 1:
                        if (this.kind == 3) {
                            // For kind 3, bounds2 takes its offset from params[2] and params[3]
                            // and its size from params[4] and params[5], each shifted into fixed
                            // point.
                            bounds2[0] = this.posX + (this.params[2] << 8);
                            bounds2[1] = this.posY + (this.params[3] << 8);
                            bounds2[2] = bounds2[0] + (this.params[4] << 8);
                            bounds2[3] = bounds2[1] + (this.params[5] << 8);
                        } else {
                            getAbsoluteBoundsForCell(this.sprite, seq, frame, 1, bounds2, this.flags & 7);
                        }
                        break;
                    case 2:
                        getAbsoluteBoundsForCell(this.sprite, seq, frame, 2, allyIds, this.flags & 7);
                        break;
                    case 3:
                        if (this.kind == 24) {
                            // Only flag bit value 1 is passed here, whereas
                            // getAbsoluteBoundsForCell receives three bits.
                            getCellBounds(sprite.getSpriteSet(), bounds, seq, frame, this.posX, this.posY,
                                this.flags & 1);
                            // Worked example: extending vertically with params[9] = 30 adds 7680
                            // to the bottom and widens each side by 10240 (40 << 8). Extending
                            // horizontally grows the right edge by params[9] << 8, or the left
                            // edge when flag bit 1 is set, and widens top and bottom by 10240.
                            if (this.isExtendedVertically()) {
                                this.bounds[3] += this.params[9] << 8;
                                this.bounds[0] -= 10240;
                                this.bounds[2] += 10240;
                            } else if (this.isExtendedHorizontally()) {
                                if (!hasFlag(1)) {
                                    this.bounds[2] += this.params[9] << 8;
                                } else {
                                    this.bounds[0] -= this.params[9] << 8;
                                }
                                this.bounds[1] -= 10240;
                                this.bounds[3] += 10240;
                            }
                        } else {
                            getCellBounds(sprite.getSpriteSet(), this.bounds, seq, frame, this.posX, this.posY,
                                this.flags & 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (kind == 100) {
            // Kind 100 is the only branch that replaces bounds with obtainRect's result. The other
            // branches write into the existing array.
            this.bounds = World.obtainRect(this.bounds);
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[1] << 8);
            this.bounds[3] = this.posY + (this.params[2] << 8);
        } else if (kind == 104) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[0] << 8);
            this.bounds[3] = this.posY + (this.params[1] << 8);
            // When params[2] == 2, two 36-unit squares (9216 = 36 << 8) are placed at opposite
            // corners of bounds. With params[3] == 1, attackMask sits bottom-left and bounds2
            // top-right; otherwise attackMask is top-left and bounds2 bottom-right.
            if (this.kind == 104 && this.params[2] == 2) {
                this.attackMask = World.obtainRect(this.attackMask);
                this.bounds2 = World.obtainRect(this.bounds2);
                if (this.params[3] == 1) {
                    this.attackMask[0] = this.bounds[0];
                    this.attackMask[1] = this.bounds[3] - 9216;
                    this.attackMask[2] = this.bounds[0] + 9216;
                    this.attackMask[3] = this.bounds[3];
                    this.bounds2[0] = this.bounds[2] - 9216;
                    this.bounds2[1] = this.bounds[1];
                    this.bounds2[2] = this.bounds[2];
                    this.bounds2[3] = this.bounds[1] + 9216;
                } else {
                    this.attackMask[0] = this.bounds[0];
                    this.attackMask[1] = this.bounds[1];
                    this.attackMask[2] = this.bounds[0] + 9216;
                    this.attackMask[3] = this.bounds[1] + 9216;
                    this.bounds2[0] = this.bounds[2] - 9216;
                    this.bounds2[1] = this.bounds[3] - 9216;
                    this.bounds2[2] = this.bounds[2];
                    this.bounds2[3] = this.bounds[3];
                }
            }
        } else if (kind == 108) {
            this.bounds[0] = this.posX + (this.params[2] << 8);
            this.bounds[1] = this.posY + (this.params[3] << 8);
            // Addition binds before the shift, so params[2] + params[4] is shifted as one sum. For
            // example, params[2] = 4 and params[4] = 10 put the right edge at posX + 3584.
            this.bounds[2] = this.posX + (this.params[2] + this.params[4] << 8);
            this.bounds[3] = this.posY + (this.params[3] + this.params[5] << 8);
            // Kind 108's bounds2 starts at the position itself, with size params[0] by params[1].
            this.bounds2 = World.obtainRect(this.bounds2);
            this.bounds2[0] = this.posX;
            this.bounds2[1] = this.posY;
            this.bounds2[2] = this.posX + (this.params[0] << 8);
            this.bounds2[3] = this.posY + (this.params[1] << 8);
        } else if (kind == 103) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[2] << 8);
            this.bounds[3] = this.posY + (this.params[3] << 8);
        } else if (kind == 9) {
            // Kind 9 reads its offset from params[8] and params[9] and its size from params[1] and
            // params[2].
            this.bounds[0] = this.posX + (this.params[8] << 8);
            this.bounds[1] = this.posY + (this.params[9] << 8);
            this.bounds[2] = this.bounds[0] + (this.params[1] << 8);
            this.bounds[3] = this.bounds[1] + (this.params[2] << 8);
        } else if (kind == 34) {
            this.bounds[0] = this.posX + (this.params[1] << 8);
            this.bounds[1] = this.posY + (this.params[2] << 8);
            this.bounds[2] = this.bounds[0] + (this.params[3] << 8);
            this.bounds[3] = this.bounds[1] + (this.params[4] << 8);
        } else if (kind == 10) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[1] << 8);
            this.bounds[3] = this.posY + (this.params[2] << 8);
        } else if (kind == 2) {
            // Kind 2 uses params[0] as a sub-type. Sub-type 13 gives bounds a square extending
            // 2560 (10 << 8) each way, and 7 does the same for attackMask; both then continue into
            // the check below.
            if (this.params[0] == 13) {
                this.bounds[0] = this.posX - 2560;
                this.bounds[1] = this.posY - 2560;
                this.bounds[2] = this.posX + 2560;
                this.bounds[3] = this.posY + 2560;
            } else if (this.params[0] == 7) {
                this.attackMask = World.obtainRect(this.attackMask);
                this.attackMask[0] = this.posX - 2560;
                this.attackMask[1] = this.posY - 2560;
                this.attackMask[2] = this.posX + 2560;
                this.attackMask[3] = this.posY + 2560;
            }

            // Sub-types 3, 4 and 5 take bounds from the secondary animator's current cell. Only
            // sub-type 29 with rect type 0 builds attackMask from that cell, and every other
            // sub-type stops here.
            if (this.params[0] != 3 && this.params[0] != 4 && this.params[0] != 5) {
                if (this.params[0] == 29 && rectType == 0) {
                    this.attackMask = World.obtainRect(this.attackMask);
                    int offsetX = 0;
                    int offsetY = 0;
                    SpriteSheetRenderer sheet;
                    if (this.secondaryAnimator != null && (sheet = this.secondaryAnimator.getSpriteSet()) != null) {
                        int seq = this.secondaryAnimator.getSequence();
                        int frame = this.secondaryAnimator.getFrame();
                        // getCellArray fills the four entries, which the lines below treat as
                        // left, top, width and height. With no secondary animator or sprite set,
                        // the offsets stay 0 and no cell data is read.
                        sheet.getCellArray(seq, frame, 0, this.attackMask, 0);
                        offsetX = sheet.getCellOffsetX(seq, frame);
                        offsetY = sheet.getCellOffsetY(seq, frame);
                    }

                    // Addition binds before the shift: offsetX 2, cell left 3 and posX 1000 give
                    // (5 << 8) + 1000 = 2280. Entries 2 and 3 then become right and bottom by
                    // adding the shifted width and height.
                    this.attackMask[0] = (offsetX + this.attackMask[0] << 8) + this.posX;
                    this.attackMask[1] = (offsetY + this.attackMask[1] << 8) + this.posY;
                    this.attackMask[2] = this.attackMask[0] + (this.attackMask[2] << 8);
                    this.attackMask[3] = this.attackMask[1] + (this.attackMask[3] << 8);
                }
            } else if (this.secondaryAnimator != null) {
                int seq = this.secondaryAnimator.getSequence();
                int frame = this.secondaryAnimator.getFrame();
                getCellBounds(this.secondaryAnimator.getSpriteSet(), this.bounds, seq, frame, this.posX, this.posY,
                    this.flags & 1);
            }
        } else if (kind == 106) {
            // Kind 106 gets a tall fixed box: 5120 is 20 << 8 and 61440 is 240 << 8, applied each
            // way from the position.
            this.bounds[0] = this.posX - 5120;
            this.bounds[1] = this.posY - 61440;
            this.bounds[2] = this.posX + 5120;
            this.bounds[3] = this.posY + 61440;
        } else if (kind == 107) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[1] << 8);
            this.bounds[3] = this.posY + (this.params[2] << 8);
        } else if (kind == 26) {
            this.bounds[0] = this.posX + (this.params[2] << 8);
            this.bounds[1] = this.posY + (this.params[3] << 8);
            this.bounds[2] = this.bounds[0] + (this.params[4] << 8);
            this.bounds[3] = this.bounds[1] + (this.params[5] << 8);
        } else if (kind == 109) {
            // Kind 109 builds bounds2 and copies its values into bounds, so both hold the same
            // rectangle in two separate arrays.
            this.bounds2 = World.obtainRect(this.bounds2);
            this.bounds2[0] = this.posX + (this.params[1] << 8);
            this.bounds2[1] = this.posY + (this.params[2] << 8);
            this.bounds2[2] = this.bounds2[0] + (this.params[3] << 8);
            this.bounds2[3] = this.bounds2[1] + (this.params[4] << 8);
            this.bounds[0] = this.bounds2[0];
            this.bounds[1] = this.bounds2[1];
            this.bounds[2] = this.bounds2[2];
            this.bounds[3] = this.bounds2[3];
        } else if (kind != 110 && kind != 112) {
            if (kind == 113) {
                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[0] << 8);
                this.bounds[3] = this.posY + (this.params[1] << 8);
            } else if (kind == 114) {
                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[0] << 8);
                this.bounds[3] = this.posY + (this.params[1] << 8);
            } else if (kind == 35) {
                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[0] << 8);
                this.bounds[3] = this.posY + (this.params[1] << 8);
            } else if (kind == 36) {
                // Kind 36 builds only the rectangle that rectType names. Other rect types leave
                // both arrays as they were.
                if (rectType == 3) {
                    this.updateSprite();
                    int seq = this.getSequence();
                    int frame = this.getFrame();
                    getCellBounds(this.sprite.getSpriteSet(), this.bounds, seq, frame, this.posX, this.posY,
                        this.flags & 1);
                }

                if (rectType == 1) {
                    this.bounds2 = World.obtainRect(this.bounds2);
                    this.bounds2[0] = this.posX + (this.params[3] << 8);
                    this.bounds2[1] = this.posY + (this.params[4] << 8);
                    this.bounds2[2] = this.bounds2[0] + (this.params[5] << 8);
                    this.bounds2[3] = this.bounds2[1] + (this.params[6] << 8);
                }
            } else if (kind == 33) {
                // Kinds 33 and 42 respond only to rect type 3. Any other type leaves their
                // rectangles unchanged.
                if (rectType == 3) {
                    this.bounds[0] = this.posX;
                    this.bounds[1] = this.posY;
                    this.bounds[2] = this.posX + (this.params[3] << 8);
                    this.bounds[3] = this.posY + (this.params[4] << 8);
                }
            } else if (kind == 40) {
                if (rectType == 3) {
                    // An integer property read from the sheet for the current sequence is used as
                    // an index into its bounds tables. Right is left plus width and bottom is top
                    // plus height, and all four are then shifted and offset by the position.
                    SpriteSheetRenderer sheet = this.sprite.getSpriteSet();
                    int cell = sheet.getCellPropertyInt(this.sprite.getSequence(), 0);
                    int left = sheet.getBoundsX(cell);
                    int top = sheet.getBoundsY(cell);
                    int right = sheet.getBoundsWidth(cell) + left;
                    int bottom = sheet.getBoundsHeight(cell) + top;
                    this.bounds[0] = (left << 8) + this.posX;
                    this.bounds[1] = (top << 8) + this.posY;
                    this.bounds[2] = this.posX + (right << 8);
                    this.bounds[3] = (bottom << 8) + this.posY;
                } else if (rectType == 0) {
                    this.attackMask = World.obtainRect(this.attackMask);
                    this.attackMask[0] = this.posX + (this.params[2] << 8);
                    this.attackMask[1] = this.posY + (this.params[3] << 8);
                    // Kind 40 builds attackMask from params[2] to params[5] and bounds2 from
                    // params[6] to params[9], each as offset then size from the position.
                    this.attackMask[2] = this.posX + (this.params[2] << 8) + (this.params[4] << 8);
                    this.attackMask[3] = this.posY + (this.params[3] << 8) + (this.params[5] << 8);
                } else if (rectType == 1) {
                    this.bounds2 = World.obtainRect(this.bounds2);
                    this.bounds2[0] = this.posX + (this.params[6] << 8);
                    this.bounds2[1] = this.posY + (this.params[7] << 8);
                    this.bounds2[2] = this.posX + (this.params[6] << 8) + (this.params[8] << 8);
                    this.bounds2[3] = this.posY + (this.params[7] << 8) + (this.params[9] << 8);
                }
            } else if (kind == 42) {
                if (rectType == 3) {
                    this.bounds[0] = this.posX + (this.params[2] << 8);
                    this.bounds[1] = this.posY + (this.params[3] << 8);
                    this.bounds[2] = this.bounds[0] + (this.params[4] << 8);
                    this.bounds[3] = this.bounds[1] + (this.params[5] << 8);
                }
            } else if (kind == 43) {
                if (rectType == 3) {
                    this.bounds[0] = this.posX - 5;
                    this.bounds[1] = this.posY - 5;
                    this.bounds[2] = this.posX + 5;
                    this.bounds[3] = this.posY + 5;
                }
            } else if (kind == 21 && rectType == 3) {
                this.bounds[0] = this.posX - 2560;
                this.bounds[1] = this.posY - 2560;
                this.bounds[2] = this.posX + 2560;
                this.bounds[3] = this.posY + 2560;
            }
        } else {
            // Kinds 110 and 112 build bounds2 from the position with size params[0] by params[1],
            // then copy it into bounds.
            this.bounds2 = World.obtainRect(this.bounds2);
            this.bounds2[0] = this.posX;
            this.bounds2[1] = this.posY;
            this.bounds2[2] = this.posX + (this.params[0] << 8);
            this.bounds2[3] = this.posY + (this.params[1] << 8);
            this.bounds[0] = this.bounds2[0];
            this.bounds[1] = this.bounds2[1];
            this.bounds[2] = this.bounds2[2];
            this.bounds[3] = this.bounds2[3];
        }
    }

    final boolean isRectInView(int rectType) {
        // The requested rectangle is recomputed first, so each call costs one updateRect. For
        // types 0 and 1, an empty rectangle counts as out of view. Type 3 is tested without the
        // empty check, and type 2 or any other value returns false.
        switch (rectType) {
            case 0:
                updateRect(0);
                if (!World.isRectEmpty(attackMask)) {
                    return World.rectsOverlap(attackMask, World.viewRect);
                }
                break;
            case 1:
                updateRect(1);
                if (!World.isRectEmpty(bounds2)) {
                    return World.rectsOverlap(bounds2, World.viewRect);
                }
                break;
            case 3:
                updateRect(3);
                return World.rectsOverlap(bounds, World.viewRect);
        }

        return false;
    }

    // Sets an acceleration against the current velocity; true once both velocity
    // components are no larger than the step.
    public final boolean decelerate(int n) {
        // updateMotion runs first, so the stop tests below use the velocities as they stand after
        // it.
        this.updateMotion();
        if (this.velX != 0) {
            // A zero component keeps its previous acceleration, and a nonzero one gets n pushing
            // toward zero. Example: velX = -700 with n = 256 sets accelX = 256 and xStopped is
            // false; velX = 200 sets accelX = -256 and xStopped is true. Velocity itself is never
            // zeroed here.
            this.accelX = (this.velX < 0 ? n : -n);
        }

        boolean xStopped = GLLib.absValue(this.velX) <= GLLib.absValue(n);
        if (this.velY != 0) {
            this.accelY = (this.velY < 0 ? n : -n);
        }

        boolean yStopped = GLLib.absValue(this.velY) <= GLLib.absValue(n);
        return xStopped && yStopped;
    }

    final int getSequence() {
        // -1 means there is no sprite or sprite set. updateRect's frame check and syncSequence
        // callers see this value.
        return this.sprite != null && this.sprite.getSpriteSet() != null ? this.sprite.getSequence() : -1;
    }

    final int getFrame() {
        return this.sprite != null && this.sprite.getSpriteSet() != null ? this.sprite.getFrame() : -1;
    }

    final void setCooldown(int n) {
        this.cooldown2 = n;
    }

    final int getFrameCount() {
        // This returns 0 frames when no sprite set is loaded, so updateRect's check that the frame
        // is at most maxFrame - 1 cannot pass.
        return this.sprite != null && this.sprite.getSpriteSet() != null ? this.sprite.getFrameCount() : 0;
    }

    final boolean isAnimFinished() {
        // This requires a non-null sprite: unlike the getters above, it calls the sprite without
        // checking it first.
        return this.sprite.isFinished();
    }
}
