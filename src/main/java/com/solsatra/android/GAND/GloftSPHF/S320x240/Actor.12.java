/*
 * Game object that carries fixed-point position, velocity and force, a flag word, a per-kind
 * params array and four boxes, and ties them to the static state in GameWorld. The state setters
 * (setAction2, setMove, onState) start an animation, walk or event for the requested state, then
 * copy the old state into nextState before storing the new one. updateBounds fills one box per
 * call. It takes the box from the current animation frame, or builds a rectangle from posX/posY
 * plus params shifted left by 8, depending on kind. isBoxVisible tests those boxes against
 * GameWorld.viewBox. Motion runs by adding forces to velocity and velocity to position, and then
 * clearing the forces; removal sets flag bit 1 << 16 and carries on to linked actors.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

class Actor {
    /**
     * Shared by every actor. tick sets it to 90000 when it is zero or below for a kind 100 actor
     * with params[0] 6, or to params[9] * 1000 for kind 104 with params[2] 27.
     */
    public static int selectedIndex = 0;
    /**
     * Raised by tick calls from kind 22 actors; tick resets it to zero when a scan of actorList
     * finds no actor that can act.
     */
    private static int comboCount = 0;
    /**
     * Shared counter for kind 20 actors in tick: when it is zero a zero-stance actor raises it,
     * and once it is non-zero such actors call applyStep(9) instead.
     */
    public static int activeSpawns = 0;
    /**
     * Scanned by tick from 0 to actorListCount - 1; null entries are skipped.
     */
    private static Actor[] actorList;
    private static int actorListCount;
    int state;
    /**
     * Receives the previous state each time setAction2, setMove or onState runs, so it holds the
     * state that was current before the last change.
     */
    int nextState;
    int kind;
    /**
     * Fixed-point coordinate: sizes taken from params are added after << 8, so one params unit
     * equals 256 position units.
     */
    int posX;
    int posY;
    /**
     * Negative values count as airborne in isAirborne.
     */
    int altitude;
    int velX;
    int velY;
    /**
     * Added to velocity once by integrateMotion and then cleared, so a force acts for one step
     * unless it is set again.
     */
    int forceX;
    int forceY;
    /**
     * Bit 1 << 16 is set by markRemoved; updateBounds passes flags & 7 to fillSpriteBounds and
     * flags & 1 to drawSpriteRect.
     */
    int flags;
    /**
     * Layout depends on kind; for example takeDamage lowers params[6], while onState reads
     * params[6] as a track key for state 2.
     */
    int[] params;
    /**
     * Each box is four ints: left, top, right, bottom, with the right edge built as left plus
     * width, and the bottom edge as top plus height.
     */
    int[] hitBox;
    int[] hitBox2;
    /**
     * Once-guards for updateBounds: moved covers index 3, hidden index 1, attacking index 0 and
     * attacking2 index 2; while a guard is set, later calls for that index return at once.
     */
    private boolean moved;
    private boolean hidden;
    private boolean attacking;
    private boolean attacking2;
    int[] attackOffset;
    /**
     * markRemoved on a kind 11 actor uses this to find the other kind 11 actors linked to it.
     */
    int ownerId;
    /**
     * Allocated here; the sprite path resets it in place, while kind 100 replaces it through
     * GameWorld.copyArray.
     */
    int[] bounds = new int[4];

    /**
     * Starts a walk for the requested state, with one first argument when isOwnedByHero is true
     * and another otherwise. States 7, 10 and 13 also call planMove with 6, 7 or 8, and state 3
     * fires event 21 for a non-hero owner. Unlisted states start nothing but are still stored.
     */
    public final void setAction2(int state) {
        switch (state) {
            case 1:
            case 2:
                if (this.isOwnedByHero()) {
                    this.walk(0, -1, 0);
                } else {
                    this.walk(3, -1, 0);
                }
                break;
            case 3:
                if (this.isOwnedByHero()) {
                    this.walk(42, 1, 0);
                } else {
                    this.walk(88, 1, 0);
                    GameWorld.triggerEvent(21);
                }
                break;
            case 4:
                if (this.isOwnedByHero()) {
                    this.walk(15, -1, 0);
                } else {
                    this.walk(43, -1, 0);
                }
                break;
            case 5:
                if (this.isOwnedByHero()) {
                    this.walk(10, -1, 0);
                } else {
                    this.walk(58, -1, 0);
                }
                break;
            case 6:
            case 9:
            case 12:
                if (this.isOwnedByHero()) {
                    this.walk(52, 1, 1);
                } else {
                    this.walk(465, 1, 1);
                }
                break;
            case 7:
                if (this.isOwnedByHero()) {
                    this.walk(55, 1, 1);
                } else {
                    this.walk(468, 1, 1);
                }

                this.planMove(6);
                break;
            case 8:
            case 11:
            case 14:
                if (this.isOwnedByHero()) {
                    this.walk(58, 1, 1);
                } else {
                    this.walk(471, 1, 1);
                }
                break;
            case 10:
                if (this.isOwnedByHero()) {
                    this.walk(55, 1, 1);
                } else {
                    this.walk(468, 1, 1);
                }

                this.planMove(7);
                break;
            case 13:
                if (this.isOwnedByHero()) {
                    this.walk(55, 1, 1);
                } else {
                    this.walk(468, 1, 1);
                }

                this.planMove(8);
                break;
            case 15:
                if (this.isOwnedByHero()) {
                    this.walk(47, 1, 0);
                } else {
                    this.walk(158, 1, 0);
                }
                break;
            default:
                break;
        }

        // Order matters: the old state must be copied into nextState before state is overwritten,
        // or the previous value is lost.
        this.nextState = this.state;
        this.state = state;
    }

    /**
     * Picks an animation for states 1 to 4. States 1, 3 and 4 also pass getCellX to drawBox;
     * getCellX is -1 when no animation sequence exists. States 2 and 4 fire event 15.
     */
    public final void setMove(int newState) {
        switch (newState) {
            case 1:
                this.setAnimation(0, -1);
                this.drawBox(this.getCellX());
                break;
            case 2:
                this.setAnimation(1, 1);
                GameWorld.triggerEvent(15);
                break;
            case 3:
                this.setAnimation(3, -1);
                this.drawBox(this.getCellX());
                break;
            case 4:
                this.setAnimation(2, 1);
                this.drawBox(this.getCellX());
                GameWorld.triggerEvent(15);
                break;
            default:
                break;
        }

        this.nextState = this.state;
        this.state = newState;
    }

    /**
     * Dispatch has two layers. An actor with an animation sequence, whose kind is not excluded,
     * takes its box from the current frame; otherwise a per-kind branch builds it from posX/posY
     * and params. Several per-kind branches write bounds whatever index was asked for, while only
     * the guard for the requested index is set.
     */
    final void updateBounds(int index) {
        // index selects the box: 0 = hitBox2, 1 = hitBox, 2 = attackOffset, 3 = bounds.
        // The flags keep each box from being computed twice.
        if (index == 3) {
            if (this.moved) {
                return;
            }

            this.moved = true;
        }

        if (index == 1) {
            if (this.hidden) {
                return;
            }

            this.hidden = true;
        }

        if (index == 0) {
            if (this.attacking) {
                return;
            }

            this.attacking = true;
        }

        if (index == 2) {
            if (this.attacking2) {
                return;
            }

            this.attacking2 = true;
        }

        // Kinds in this list always use the hand-built branches below, even with an animation; any
        // other kind reaches them only when it has no sequence.
        if (this.effectAnimation != null && this.effectAnimation.getSequence() != null && this.kind != 26 && this.kind != 9 && this.kind != 10 && this.kind != 109 && this.kind != 110 && this.kind != 112 && this.kind != 113 && this.kind != 114 && this.kind != 35 && this.kind != 16 && this.kind != 36 && this.kind != 33 && this.kind != 34 && this.kind != 40 && this.kind != 42 && this.kind != 43) {
            this.loadOffsets();

            int sequenceId = this.getCellX();
            int frameIndex = this.getCellY();
            int frameCount = this.getCellSize();

            // The target box is replaced through GameWorld.copyArray, or reset in place for
            // bounds, before the frame check, so this happens even when the check fails. An index
            // outside 0 to 3 returns here.
            switch (index) {
                case 0:
                    this.hitBox2 = GameWorld.copyArray(this.hitBox2);
                    break;
                case 1:
                    this.hitBox = GameWorld.copyArray(this.hitBox);
                    break;
                case 2:
                    this.attackOffset = GameWorld.copyArray(this.attackOffset);
                    break;
                case 3:
                    GameWorld.resetArray(this.bounds);
                    break;
                default:
                    return;
            }

            // Only a valid frame fills the box: sequenceId must be 0 or more and frameIndex
            // between 0 and frameCount - 1. With 5 frames, index 4 passes and index 5 does not;
            // with no sequence, frameCount is 0 and nothing passes.
            if (sequenceId >= 0 && frameIndex >= 0 && frameIndex <= frameCount - 1) {
                switch (index) {
                    case 0:
                        if (this.kind == 11) {
                            // Kind 11 ignores frame data and uses a fixed rectangle centred on its
                            // position, 6400 to each side horizontally and 5888 vertically.
                            this.hitBox2[0] = this.posX - 6400;
                            this.hitBox2[1] = this.posY - 5888;
                            this.hitBox2[2] = this.posX + 6400;
                            this.hitBox2[3] = this.posY + 5888;
                        } else {
                            fillSpriteBounds(this.effectAnimation, sequenceId, frameIndex, 0, this.hitBox2, this.flags & 7);
                        }
                        break;
                    case 1:
                        if (this.kind == 3) {
                            // Params 2 and 3 give the corner offset and 4 and 5 the size, all
                            // shifted by 8: posX 1000, params[2] 4 and params[4] 10 give x from
                            // 2024 to 4584.
                            this.hitBox[0] = this.posX + (this.params[2] << 8);
                            this.hitBox[1] = this.posY + (this.params[3] << 8);
                            this.hitBox[2] = this.hitBox[0] + (this.params[4] << 8);
                            this.hitBox[3] = this.hitBox[1] + (this.params[5] << 8);
                        } else {
                            fillSpriteBounds(this.effectAnimation, sequenceId, frameIndex, 1, this.hitBox, this.flags & 7);
                        }
                        break;
                    case 2:
                        fillSpriteBounds(this.effectAnimation, sequenceId, frameIndex, 2, this.attackOffset, this.flags & 7);
                        break;
                    case 3:
                        // Kind 24 starts from the frame rectangle and then stretches it by
                        // params[9] << 8 and a fixed margin of 10240, in a direction chosen by
                        // isDefaultKind or isHorizontal.
                        if (this.kind == 24) {
                            drawSpriteRect(this.effectAnimation.getSequence(), this.bounds, sequenceId, frameIndex, this.posX, this.posY, this.flags & 1);
                            if (this.isDefaultKind()) {
                                // Default kind: the bottom grows by params[9] << 8 and both sides
                                // widen by 10240.
                                this.bounds[3] = this.bounds[3] + (this.params[9] << 8);
                                this.bounds[0] -= 10240;
                                this.bounds[2] += 10240;
                            } else if (this.isHorizontal()) {
                                // Horizontal kind: without flag 1 the right edge extends, with it
                                // the left edge; either way the box grows by 10240 above and
                                // below.
                                if (!this.hasFlag(1)) {
                                    this.bounds[2] = this.bounds[2] + (this.params[9] << 8);
                                } else {
                                    this.bounds[0] -= this.params[9] << 8;
                                }

                                this.bounds[1] -= 10240;
                                this.bounds[3] += 10240;
                            }
                        } else {
                            drawSpriteRect(this.effectAnimation.getSequence(), this.bounds, sequenceId, frameIndex, this.posX, this.posY, this.flags & 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (this.kind == 100) {
            this.bounds = GameWorld.copyArray(this.bounds);
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[1] << 8);
            this.bounds[3] = this.posY + (this.params[2] << 8);
        } else if (this.kind == 104) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[0] << 8);
            this.bounds[3] = this.posY + (this.params[1] << 8);
            // Kind 104 with params[2] 2 also places two 4096-square boxes inside bounds. With
            // params[3] 1, hitBox2 sits at corner (bounds[0], bounds[3]) and hitBox at (bounds[2],
            // bounds[1]). Any other value puts hitBox2 at (bounds[0], bounds[1]) and hitBox at
            // (bounds[2], bounds[3]).
            if (this.kind == 104 && this.params[2] == 2) {
                this.hitBox2 = GameWorld.copyArray(this.hitBox2);
                this.hitBox = GameWorld.copyArray(this.hitBox);
                if (this.params[3] == 1) {
                    this.hitBox2[0] = this.bounds[0];
                    this.hitBox2[1] = this.bounds[3] - 4096;
                    this.hitBox2[2] = this.bounds[0] + 4096;
                    this.hitBox2[3] = this.bounds[3];
                    this.hitBox[0] = this.bounds[2] - 4096;
                    this.hitBox[1] = this.bounds[1];
                    this.hitBox[2] = this.bounds[2];
                    this.hitBox[3] = this.bounds[1] + 4096;
                } else {
                    this.hitBox2[0] = this.bounds[0];
                    this.hitBox2[1] = this.bounds[1];
                    this.hitBox2[2] = this.bounds[0] + 4096;
                    this.hitBox2[3] = this.bounds[1] + 4096;
                    this.hitBox[0] = this.bounds[2] - 4096;
                    this.hitBox[1] = this.bounds[3] - 4096;
                    this.hitBox[2] = this.bounds[2];
                    this.hitBox[3] = this.bounds[3];
                }
            }
        } else if (this.kind == 108) {
            this.bounds[0] = this.posX + (this.params[2] << 8);
            this.bounds[1] = this.posY + (this.params[3] << 8);
            // Addition binds tighter than <<, so params[2] + params[4] is summed before shifting:
            // values 4 and 10 give posX + 3584.
            this.bounds[2] = this.posX + (this.params[2] + this.params[4] << 8);
            this.bounds[3] = this.posY + (this.params[3] + this.params[5] << 8);
            // Kind 108 keeps two rectangles: bounds is offset by params 2 and 3 and sized by 4 and
            // 5, while hitBox sits at the position with size params 0 and 1.
            this.hitBox = GameWorld.copyArray(this.hitBox);
            this.hitBox[0] = this.posX;
            this.hitBox[1] = this.posY;
            this.hitBox[2] = this.posX + (this.params[0] << 8);
            this.hitBox[3] = this.posY + (this.params[1] << 8);
        } else if (this.kind == 103) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[2] << 8);
            this.bounds[3] = this.posY + (this.params[3] << 8);
        } else if (this.kind == 9) {
            // Kind 9 offsets by params 8 and 9 and sizes by params 1 and 2.
            this.bounds[0] = this.posX + (this.params[8] << 8);
            this.bounds[1] = this.posY + (this.params[9] << 8);
            this.bounds[2] = this.bounds[0] + (this.params[1] << 8);
            this.bounds[3] = this.bounds[1] + (this.params[2] << 8);
        } else if (this.kind == 34) {
            this.bounds[0] = this.posX + (this.params[1] << 8);
            this.bounds[1] = this.posY + (this.params[2] << 8);
            this.bounds[2] = this.bounds[0] + (this.params[3] << 8);
            this.bounds[3] = this.bounds[1] + (this.params[4] << 8);
        } else if (this.kind == 10) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[1] << 8);
            this.bounds[3] = this.posY + (this.params[2] << 8);
        } else if (this.kind == 2) {
            // Kind 2 branches on params[0]. 13 sets a 2560-margin square in bounds, 7 sets the
            // same square in hitBox2, and 3, 4 or 5 take bounds from the sprite frame. 29 builds
            // hitBox2 from a sheet element, for index 0 only.
            if (this.params[0] == 13) {
                this.bounds[0] = this.posX - 2560;
                this.bounds[1] = this.posY - 2560;
                this.bounds[2] = this.posX + 2560;
                this.bounds[3] = this.posY + 2560;
            } else if (this.params[0] == 7) {
                this.hitBox2 = GameWorld.copyArray(this.hitBox2);
                this.hitBox2[0] = this.posX - 2560;
                this.hitBox2[1] = this.posY - 2560;
                this.hitBox2[2] = this.posX + 2560;
                this.hitBox2[3] = this.posY + 2560;
            }

            // Values 13 and 7 also reach this test and do nothing more; values 3, 4 and 5 go to
            // the else, which needs a non-null sprite.
            if (this.params[0] != 3 && this.params[0] != 4 && this.params[0] != 5) {
                if (this.params[0] == 29 && index == 0) {
                    this.hitBox2 = GameWorld.copyArray(this.hitBox2);
                    int offsetX = 0;
                    int offsetY;
                    SpriteSheetRenderer sheet;
                    // The sheet is assigned inside the condition, so elements are read only when
                    // both the sprite and its sequence exist; otherwise both offsets stay 0.
                    if (this.sprite != null && (sheet = this.sprite.getSequence()) != null) {
                        int sequenceId = this.sprite.getSequenceId();
                        int frameIndex = this.sprite.getFrameIndex();
                        sheet.getElementBounds(sequenceId, frameIndex, 0, this.hitBox2, 0);
                        offsetX = sheet.getElementXOffset(sequenceId, frameIndex);
                        offsetY = sheet.getElementYOffset(sequenceId, frameIndex);
                    } else {
                        offsetY = 0;
                    }

                    // Element values are in whole units and become position units via << 8. The
                    // offset is added before the shift: offsetX 2 and element x 3 give posX +
                    // 1280. The right and bottom edges use the already-converted left and top, so
                    // these four lines must keep this order.
                    this.hitBox2[0] = this.posX + (offsetX + this.hitBox2[0] << 8);
                    this.hitBox2[1] = this.posY + (offsetY + this.hitBox2[1] << 8);
                    this.hitBox2[2] = this.hitBox2[0] + (this.hitBox2[2] << 8);
                    this.hitBox2[3] = this.hitBox2[1] + (this.hitBox2[3] << 8);
                }
            } else if (this.sprite != null) {
                int sequenceId = this.sprite.getSequenceId();
                int frameIndex = this.sprite.getFrameIndex();
                drawSpriteRect(this.sprite.getSequence(), this.bounds, sequenceId, frameIndex, this.posX, this.posY, this.flags & 1);
            }
        } else if (this.kind == 106) {
            // Kind 106 uses a tall fixed box: 5120 to each side horizontally and 30720 vertically.
            this.bounds[0] = this.posX - 5120;
            this.bounds[1] = this.posY - 30720;
            this.bounds[2] = this.posX + 5120;
            this.bounds[3] = this.posY + 30720;
        } else if (this.kind == 107) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[1] << 8);
            this.bounds[3] = this.posY + (this.params[2] << 8);
        } else if (this.kind == 26) {
            this.bounds[0] = this.posX + (this.params[2] << 8);
            this.bounds[1] = this.posY + (this.params[3] << 8);
            this.bounds[2] = this.bounds[0] + (this.params[4] << 8);
            this.bounds[3] = this.bounds[1] + (this.params[5] << 8);
        } else if (this.kind == 109) {
            // Kind 109 builds hitBox from params 1 to 4 and copies the same four edges into
            // bounds.
            this.hitBox = GameWorld.copyArray(this.hitBox);
            this.hitBox[0] = this.posX + (this.params[1] << 8);
            this.hitBox[1] = this.posY + (this.params[2] << 8);
            this.hitBox[2] = this.hitBox[0] + (this.params[3] << 8);
            this.hitBox[3] = this.hitBox[1] + (this.params[4] << 8);
            this.bounds[0] = this.hitBox[0];
            this.bounds[1] = this.hitBox[1];
            this.bounds[2] = this.hitBox[2];
            this.bounds[3] = this.hitBox[3];
        } else if (this.kind != 110 && this.kind != 112) {
            if (this.kind == 113) {
                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[0] << 8);
                this.bounds[3] = this.posY + (this.params[1] << 8);
            } else if (this.kind == 114) {
                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[0] << 8);
                this.bounds[3] = this.posY + (this.params[1] << 8);
            } else if (this.kind == 35) {
                this.bounds[0] = this.posX;
                this.bounds[1] = this.posY;
                this.bounds[2] = this.posX + (this.params[0] << 8);
                this.bounds[3] = this.posY + (this.params[1] << 8);
            } else if (this.kind == 36) {
                // Kind 36 reads its frame rectangle here, because the kind list above keeps it off
                // the sprite path; index 1 instead builds hitBox from params 3 to 6, and other
                // indices change nothing.
                if (index == 3) {
                    this.loadOffsets();
                    int sequenceId = this.getCellX();
                    int frameIndex = this.getCellY();
                    drawSpriteRect(this.effectAnimation.getSequence(), this.bounds, sequenceId, frameIndex, this.posX, this.posY, this.flags & 1);
                }

                if (index == 1) {
                    this.hitBox = GameWorld.copyArray(this.hitBox);
                    this.hitBox[0] = this.posX + (this.params[3] << 8);
                    this.hitBox[1] = this.posY + (this.params[4] << 8);
                    this.hitBox[2] = this.hitBox[0] + (this.params[5] << 8);
                    this.hitBox[3] = this.hitBox[1] + (this.params[6] << 8);
                }
            } else if (this.kind == 33) {
                if (index == 3) {
                    this.bounds[0] = this.posX;
                    this.bounds[1] = this.posY;
                    this.bounds[2] = this.posX + (this.params[3] << 8);
                    this.bounds[3] = this.posY + (this.params[4] << 8);
                }
            } else if (this.kind == 40) {
                if (index == 3) {
                    // Kind 40 takes the element type at element 0 of the current sequence. It
                    // builds bounds from that type's x, y, width and height, each shifted by 8.
                    SpriteSheetRenderer mapData = this.effectAnimation.getSequence();
                    int elementType = mapData.getElementTypeAt(this.effectAnimation.getSequenceId(), 0);
                    int left = mapData.getBoundsX(elementType);
                    int top = mapData.getBoundsY(elementType);
                    int right = mapData.getBoundsWidth(elementType) + left;
                    int bottom = mapData.getBoundsHeight(elementType) + top;
                    this.bounds[0] = (left << 8) + this.posX;
                    this.bounds[1] = (top << 8) + this.posY;
                    this.bounds[2] = this.posX + (right << 8);
                    this.bounds[3] = (bottom << 8) + this.posY;
                } else if (index == 0) {
                    // For index 0, hitBox2 is offset by params 2 and 3 and sized by params 4 and
                    // 5; index 1 below uses params 6 to 9 for hitBox.
                    this.hitBox2 = GameWorld.copyArray(this.hitBox2);
                    this.hitBox2[0] = this.posX + (this.params[2] << 8);
                    this.hitBox2[1] = this.posY + (this.params[3] << 8);
                    this.hitBox2[2] = this.posX + (this.params[2] << 8) + (this.params[4] << 8);
                    this.hitBox2[3] = this.posY + (this.params[3] << 8) + (this.params[5] << 8);
                } else if (index == 1) {
                    this.hitBox = GameWorld.copyArray(this.hitBox);
                    this.hitBox[0] = this.posX + (this.params[6] << 8);
                    this.hitBox[1] = this.posY + (this.params[7] << 8);
                    this.hitBox[2] = this.posX + (this.params[6] << 8) + (this.params[8] << 8);
                    this.hitBox[3] = this.posY + (this.params[7] << 8) + (this.params[9] << 8);
                }
            } else if (this.kind == 42) {
                if (index == 3) {
                    this.bounds[0] = this.posX + (this.params[2] << 8);
                    this.bounds[1] = this.posY + (this.params[3] << 8);
                    this.bounds[2] = this.bounds[0] + (this.params[4] << 8);
                    this.bounds[3] = this.bounds[1] + (this.params[5] << 8);
                }
            } else if (this.kind == 43) {
                if (index == 3) {
                    // Kind 43 uses a margin of 5 position units, which is not shifted by 8.
                    this.bounds[0] = this.posX - 5;
                    this.bounds[1] = this.posY - 5;
                    this.bounds[2] = this.posX + 5;
                    this.bounds[3] = this.posY + 5;
                }
            } else if (this.kind == 21 && index == 3) {
                // Kind 21 fills bounds only for index 3; a kind matching no branch leaves every
                // box as it was.
                this.bounds[0] = this.posX - 2560;
                this.bounds[1] = this.posY - 2560;
                this.bounds[2] = this.posX + 2560;
                this.bounds[3] = this.posY + 2560;
            }

        } else {
            // Kinds 110 and 112 put hitBox at the position with size params 0 and 1, and mirror it
            // into bounds.
            this.hitBox = GameWorld.copyArray(this.hitBox);
            this.hitBox[0] = this.posX;
            this.hitBox[1] = this.posY;
            this.hitBox[2] = this.posX + (this.params[0] << 8);
            this.hitBox[3] = this.posY + (this.params[1] << 8);
            this.bounds[0] = this.hitBox[0];
            this.bounds[1] = this.hitBox[1];
            this.bounds[2] = this.hitBox[2];
            this.bounds[3] = this.hitBox[3];
        }
    }

    // Updates the selected box and tells whether it overlaps the view box.
    final boolean isBoxVisible(int index) {
        // Index 2 is not handled and returns false. For 0 and 1, an empty box counts as not
        // visible; bounds, for index 3, is tested without that check.
        switch (index) {
            case 0:
                this.updateBounds(0);
                if (!GameWorld.isBoxEmpty(this.hitBox2)) {
                    return GameWorld.intersects(this.hitBox2, GameWorld.viewBox);
                }
                break;
            case 1:
                this.updateBounds(1);
                if (!GameWorld.isBoxEmpty(this.hitBox)) {
                    return GameWorld.intersects(this.hitBox, GameWorld.viewBox);
                }
                break;
            case 3:
                this.updateBounds(3);
                return GameWorld.intersects(this.bounds, GameWorld.viewBox);
            default:
                break;
        }

        return false;
    }

    // Pushes the velocity toward zero; true once both axes are within targetVel.
    public final boolean approach(int targetVel) {
        // applyMotion runs first, so the force chosen below acts on the next step. Each force
        // opposes its velocity: velX -300 with targetVel 50 gives forceX 50, and velX 300 gives
        // -50. An axis at zero keeps its current force.
        this.applyMotion();
        if (this.velX != 0) {
            this.forceX = this.velX < 0 ? targetVel : -targetVel;
        }

        // The test uses velocity as it stands after applyMotion: velX -30 with targetVel 50 counts
        // as done for x.
        boolean velXMaxed = GLLib.abs(this.velX) <= GLLib.abs(targetVel);
        if (this.velY != 0) {
            this.forceY = this.velY < 0 ? targetVel : -targetVel;
        }

        boolean velYMaxed = GLLib.abs(this.velY) <= GLLib.abs(targetVel);
        return velXMaxed && velYMaxed;
    }

    /**
     * Prefers the effect animation's sheet. Otherwise it looks up the sheet for this kind through
     * GameWorld.spriteIndex, where a negative entry gives null.
     */
    final SpriteSheetRenderer getMap() {
        SpriteSheetRenderer map = null;
        if (this.effectAnimation != null) {
            map = this.effectAnimation.getSequence();
        } else if (GameWorld.spriteIndex[this.kind] >= 0) {
            map = GameWorld.spriteSheets[GameWorld.spriteIndex[this.kind]];
        }

        return map;
    }

    /**
     * Returns -1 when there is no animation or sequence, which makes the frame check in
     * updateBounds fail.
     */
    final int getCellX() {
        return this.effectAnimation != null && this.effectAnimation.getSequence() != null ? this.effectAnimation.getSequenceId() : -1;
    }

    final int getCellY() {
        return this.effectAnimation != null && this.effectAnimation.getSequence() != null ? this.effectAnimation.getFrameIndex() : -1;
    }

    final void setSubState(int state) {
        // Writes the same cooldown2 field that acceptsCommand sets.
        this.cooldown2 = state;
    }

    final int getCellSize() {
        // Returns 0 without a sequence, so no frame index can satisfy frameIndex <= frameCount -
        // 1.
        return this.effectAnimation != null && this.effectAnimation.getSequence() != null ? this.effectAnimation.getFrameCount() : 0;
    }

    final boolean checkCell() {

        // Precondition: effectAnimation must be non-null, as it is read without a check.
        return (this.effectAnimation.isFinished());
    }

    // Decides whether the given command may be taken in the current stance, switching stance flags as needed.
    final boolean acceptsCommand(int command) {
        boolean accepted;
        // Command 16 while standing or with flag 512 sets flag 16384 and cooldown 70.
        if (command == 16 && (this.isStanding() || this.hasFlag(512))) {
            this.addFlags(16384);
            this.cooldown2 = 70;
            accepted = true;
        } else if (!this.hasFlag(32768) && command == 13 && (this.isStanding() || this.hasFlag(512))) {
            this.addFlags(32768);
            accepted = true;
        } else if (this.hasFlag(16384) && (command == 12 || command == 1)) {
            // While 16384 is set, command 12 sets 512 with cooldown 70 and command 1 clears 512
            // with cooldown 20; both then clear 16384.
            if (command == 12) {
                this.addFlags(512);
                this.cooldown2 = 70;
            } else if (command == 1) {
                this.removeFlags(512);
                this.cooldown2 = 20;
            }

            this.removeFlags(16384);
            accepted = true;
        } else if (this.hasFlag(32768) && (command == 12 || command == 1)) {
            // While 32768 is set, command 1 is refused when 512 is set and command 12 is refused
            // when it is not; the other pairings clear 32768.
            if (this.hasFlag(512) && command == 1) {
                accepted = false;
            } else if (!this.hasFlag(512) && command == 12) {
                accepted = false;
            } else {
                this.removeFlags(32768);
                accepted = true;
            }
        } else {
            // Otherwise the allowed set depends on flag 512. With it: 12, 13 and 18 to 21. Without
            // it: 1, 4 to 7, 13 and 15. Command 4 with 512 set is refused.
            accepted = this.hasFlag(512) ? command == 12 || command == 13 || command == 18 || command == 19 || command == 20 || command == 21
                    : command == 1 || command == 15 || command == 4 || command == 5 || command == 6 || command == 7 || command == 13 || command == 15;
        }

        return accepted;
    }

    int cooldown2;
    SpriteAnimator sprite;
    /**
     * Most cell, box and map reads go through this animation; when it is null, updateBounds uses
     * the per-kind rectangles.
     */
    SpriteAnimator effectAnimation;
    /**
     * Freed and dropped by release.
     */
    MessageBox effect;

    /**
     * State 2 fires event 16 and refreshes the HUD when isBoxAtTarget(3) holds. It also loads
     * params[1] from params[2] and starts a script track when params[6] is positive. State 3
     * copies params[4] into params[3].
     */
    public final void onState(int newState) {
        switch (newState) {
            case 2:
                GameWorld.triggerEvent(16);
                if (this.isBoxAtTarget(3)) {
                    GameWorld.refreshHud();
                }

                // A params[2] of -1 becomes Integer.MAX_VALUE in params[1]; any other value is
                // copied as is.
                if (this.params[2] == -1) {
                    this.params[1] = Integer.MAX_VALUE;
                } else {
                    this.params[1] = this.params[2];
                }

                if (this.params[6] > 0) {
                    // A new ScriptTrack replaces any earlier effect2. Its track index is looked up
                    // from params[6], then the track is resumed and the dialog updated.
                    this.effect2 = new ScriptTrack();
                    this.effect2.startTrack(ScriptTrack.findTrackIndex(this.params[6]));
                    this.effect2.resume();
                    this.updateDialog();
                }
                break;
            case 3:
                this.params[3] = this.params[4];
                break;
            default:
                break;
        }

        this.nextState = this.state;
        this.state = newState;
    }

    ScriptTrack effect2;
    /**
     * markRemoved removes this child through the full markRemoved and then clears the link.
     */
    Actor childActor;

    public final void takeDamage(int effectX, int effectY, int damage, int type, int extra) {
        // Damage applies only in state 0, to an actor not yet removed. Type 8 also needs
        // acceptsDamageType8, and type 17 needs acceptsDamageType17.
        if (this.state == 0 && !isRemoved(this) && (type != 8 || this.acceptsDamageType8()) && (type != 17 || this.acceptsDamageType17())) {
            GLLib.hitFeedback(effectX, effectY);
            // params[6] drops by the damage, and the actor is removed at zero or below: params[6]
            // 5 with damage 5 removes it, while damage 4 leaves 1.
            this.params[6] -= damage;
            if (type == 1) {
                this.refreshSideProbes(3);
            }

            if (this.params[0] == 5) {
                this.refreshSideProbes(0);
            }

            // registerActor runs on every accepted hit, including the final one, before the
            // removal check.
            GameWorld.registerActor(this);
            if (this.params[6] <= 0) {
                GameWorld.triggerEvent(34);
                GameWorld.removeActor(this);
            }
        }
    }

    public final void stopX() {
        this.velX = 0;
        this.forceX = 0;
    }

    public final void stopY() {
        this.velY = 0;
        this.forceY = 0;
    }

    public final void stopAll() {
        this.velX = 0;
        this.velY = 0;
        this.forceX = 0;
        this.forceY = 0;
    }

    final boolean isAirborne() {
        return this.altitude < 0;
    }

    // Applies forces to velocity and velocity to position, scaled down while the world is slowed.
    final void integrateMotion() {
        if (GameWorld.slowMotion) {
            // Integer division truncates toward zero, so a force smaller than slowFactor adds
            // nothing: forceX 3 with slowFactor 4 leaves velX unchanged. Velocity is updated
            // before position, so the new velocity already moves the actor this step.
            this.velX += this.forceX / GameWorld.slowFactor;
            this.velY += this.forceY / GameWorld.slowFactor;
            this.posX += this.velX / GameWorld.slowFactor;
            this.posY += this.velY / GameWorld.slowFactor;
        } else {
            this.velX += this.forceX;
            this.velY += this.forceY;
            this.posX += this.velX;
            this.posY += this.velY;
        }

        // Forces are cleared, so each one acts for one step only.
        this.forceX = 0;
        this.forceY = 0;
    }

    final void markRemoved() {
        // Sets flag bit 1 << 16, the bit kind 11 cleanup below also sets, and marks the world
        // dirty.
        this.flags |= 1 << 16;
        GameWorld.dirty = true;
        // Drops this actor as focus, resetting the default target, and ends the player session if
        // it is the control unit.
        if (GameWorld.focusActor != null && GameWorld.focusActor == this) {
            GameWorld.focusActor = null;
            GameWorld.resetArray(GameWorld.defaultTarget);
        }

        if (GameWorld.controlUnit != null && GameWorld.controlUnit == this) {
            PlayerUnit.resetSession();
        }

        // A kind 104 actor with params[2] 7 also clears the player's lastAttacker.
        if (this.kind == 104 && this.params[2] == 7) {
            GameWorld.player.lastAttacker = null;
        }

        if (this.kind == 11) {
            // Removing a kind 11 actor flags each kind 11 actor in GameWorld.actorArray whose
            // params[5] or ownerId equals this ownerId. Those actors get only the bit, not the
            // rest of markRemoved.
            int owner = this.ownerId;

            for (int l = 0; l < GameWorld.actorCount; ++l) {
                Actor stamp = GameWorld.actorArray[l];
                if (stamp != null && stamp.kind == 11 && (stamp.params[5] == owner || stamp.ownerId == owner)) {
                    stamp.flags |= 1 << 16;
                }
            }
        }

        if (this.childActor != null) {
            // The child goes through the full markRemoved, so its own child is removed in turn.
            this.childActor.markRemoved();
            this.childActor = null;
        }

    }

    final void release() {
        // Drops links to the animations and script track and frees the message box; unlike
        // markRemoved it does not set the removed bit.
        if (GameWorld.controlUnit != null && GameWorld.controlUnit == this) {
            PlayerUnit.resetSession();
        }

        if (GameWorld.focusActor != null && GameWorld.focusActor == this) {
            GameWorld.focusActor = null;
            GameWorld.resetArray(GameWorld.defaultTarget);
        }

        this.sprite = null;
        this.effectAnimation = null;
        this.effect2 = null;
        if (this.effect != null) {
            this.effect.free();
            this.effect = null;
        }

    }

    final boolean canAct() {
        // Flag 32 blocks acting; tick clears it along with flags 16 and 64.
        return !this.hasFlag(32);
    }

    final boolean isGrounded() {
        return this.hasFlag(16);
    }

    final void tick() {
        // ++comboCount sits inside the &&, so the count rises only for kind 22. A kind 22 call
        // whose count is still 3 or less falls through to the else-if like any other kind.
        if (this.kind == 22 && ++comboCount > 3) {
            int activeActors = 0;

            for (int i = 0; i < actorListCount; ++i) {
                Actor actor = actorList[i];
                if (actor != null && !isRemoved(actor) && actor.canAct()) {
                    ++activeActors;
                }
            }

            // The count resets only when no listed actor can act; otherwise it keeps rising and
            // the scan repeats on each kind 22 call.
            if (activeActors == 0) {
                comboCount = 0;
            }
        } else if (!this.canAct()) {
            this.removeFlags(32);
            this.removeFlags(16);
            this.removeFlags(64);
            if (this.kind == 20 && this.isZeroStance()) {
                // The first kind 20 zero-stance actor raises activeSpawns from 0; later ones call
                // applyStep(9) while the count is non-zero.
                if (activeSpawns != 0) {
                    this.applyStep(9);
                } else {
                    ++activeSpawns;
                }
            }

            if (this.kind == 101) {
                this.addFlags(4);
            }

            if (this.kind == 100 && this.params[0] == 6) {
                this.addFlags(4);
                // selectedIndex is raised to 90000 only when it is zero or below, so a positive
                // value is kept.
                if (selectedIndex <= 0) {
                    selectedIndex = 90000;
                }
            } else if (this.kind == 104 && this.params[2] == 27) {
                this.addFlags(8);
                this.addFlags(4);
                // Overwrites selectedIndex with no check: params[9] 3 gives 3000.
                selectedIndex = this.params[9] * 1000;
            }
        }
    }
}
