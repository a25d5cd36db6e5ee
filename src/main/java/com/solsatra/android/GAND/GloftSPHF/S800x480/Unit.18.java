/*
 * Draws one game unit each frame according to its kind and keeps the shared state that this
 * drawing needs. paint clears the static rectangle accumulator when boundsDirty is set, then
 * branches on kind to position, tint, clip and draw the unit's sprites and effects. For listed
 * kinds, or units with flag 4096, paint then records the unit's rectangle in costTable and redraws
 * the candidate units from activeIndices that overlap it, clipped to the overlap. setHighlighted,
 * spawnAttachment and setVisible change the flags, the attached kind-9 unit and the active field
 * that other code reads.
 */
package com.solsatra.android.GAND.GloftSPHF.S800x480;

import app.ui.graphics.GraphicsContext;

/**
 * Fields hold per-unit drawing state; the static fields are shared by every Unit and are changed
 * during paint, so their values carry over from one unit's paint to the next.
 */
class Unit {
    /**
     * paint reads this at its start; a true value zeroes argBuffer and resets the flag. The union
     * steps later in paint test it again before adding rectangles to argBuffer.
     */
    private static boolean boundsDirty;
    /**
     * Index of the next free row in costTable; the check in paint stops recording once it reaches
     * 30, the table's row count.
     */
    private static int hitCount;
    /**
     * Value passed to drawTimer when a kind-100 unit meets the timer conditions in paint.
     */
    public static int delayTimer;
    /**
     * Latch for the kind-7, params[0] == 1 sound: set while the fade value is strictly between 0
     * and 220, and cleared when sound 54 plays at exactly 220, so the sound plays once per rise to
     * 220.
     */
    private static boolean initialized = false;
    /**
     * The first activeCount entries of activeIndices are indices into GameWorld.units that the
     * overlap pass in paint checks; the array holds at most 500.
     */
    private static int activeCount = 0;
    private static short[] activeIndices = new short[500];
    /**
     * Rectangle accumulator in the same left, top, right, bottom order as bounds; it is replaced
     * by the array that GameWorld.unionRect returns.
     */
    private static int[] argBuffer = new int[4];
    /**
     * Each of the 30 rows stores one recorded rectangle as four ints, filled in hitCount order.
     */
    private static int[][] costTable = new int[30][4];

    int state;
    int prevState;
    /**
     * Selects the branch that paint takes; kinds with no case draw nothing but still take part in
     * the overlap pass if they carry flag 4096.
     */
    int kind;
    /**
     * World coordinates in 1/256 units: paint shifts them right by 8 for getTileAt and
     * getFrameBounds, and shifts frame offsets left by 8 before adding them.
     */
    int posX;
    int posY;
    /**
     * Screen position that most branches draw at; saveScreenPos sets it, and kinds 9 and 33
     * sometimes set it directly.
     */
    int screenX;
    int screenY;
    /**
     * Downward sink offset computed by the kind 0 and kind 1 branches; it is never positive and is
     * zeroed again before each of those branches ends.
     */
    private int altitudePx;
    /**
     * Bit 1 is toggled by setHighlighted; bit 256 makes a unit a redraw candidate in the overlap
     * pass, and bit 1024 splits units into two groups that only redraw within their own group.
     */
    int flags;
    /**
     * Per-kind parameter slots; the same index means different things for different kinds, as the
     * branches of paint show.
     */
    int[] params;
    /**
     * Rectangle that GameWorld.isEmptyRect tests before effects are drawn; kind 16 instead uses it
     * as a text offset in [0], [1] and a wrap size in [2], [3].
     */
    int[] attackMask;
    /**
     * Palette index passed to setPalette or selectPalette; several branches also call
     * setBlocking(false) around drawing when it is above 0.
     */
    private int frameIndex;
    /**
     * Recorded into costTable only while in the range -10 to 49; the kind 100 branch sets it to
     * 100, which keeps such units out of the table.
     */
    int cooldown2;
    TileMapRenderer sprite;
    TileMapRenderer secondaryAnimator;
    TileMapRenderer effectSprite;
    TileMapRenderer effect;
    TextBanner effect2;
    Unit attachment;
    Unit leader2;
    /**
     * Read as left, top, right, bottom by the overlap pass, which takes the max of [0], [1] and
     * the min of [2], [3] with another unit's bounds.
     */
    int[] bounds = new int[4];
    /**
     * Set by setVisible; starts true.
     */
    private boolean active = true;

    /**
     * Renders this unit for the current frame and then repairs overlapping units. Most branches
     * draw at screenX and screenY after saveScreenPos. Branches that clip the graphics context
     * reset the clip to the full 800 by 480 view before drawing further effects. The kind 2 branch
     * can return early, which skips the overlap pass and the effect2 draw.
     */
    public final void paint(GraphicsContext graphics) {
        if (sprite != null) {
            // Marks that one of four listed sequences of sprite set 12 is being drawn, so
            // GameWorld can tell the icon was shown this frame; a second group of sequences sets
            // iconSetTwoDrawn the same way.
            if (GameWorld.spriteSets[12] == sprite.getSpriteSet() && (sprite.getSequence() == 239 || sprite.getSequence() == 116 || sprite.getSequence() == 152 || sprite.getSequence() == 127)) {
                GameWorld.iconSetOneDrawn = true;
            }
            if (GameWorld.spriteSets[12] == sprite.getSpriteSet() && (sprite.getSequence() == 33 || sprite.getSequence() == 161 || sprite.getSequence() == 197 || sprite.getSequence() == 162)) {
                GameWorld.iconSetTwoDrawn = true;
            }
        }
        // Kind 110 keeps the screen position it already has instead of deriving it again.
        if (kind != 110) {
            saveScreenPos();
        }
        if (this != null) {
            if (boundsDirty) {
                argBuffer[0] = 0;
                argBuffer[1] = 0;
                argBuffer[2] = 0;
                argBuffer[3] = 0;
                boundsDirty = false;
            }
            // One branch per kind; shared helpers such as render, drawEffect and drawEffectAt do
            // the actual blitting.
            switch (kind) {
                case 0: {
                    boolean sp;
                    // Kind 0 draws the player. With a pending entity, the drawing is clipped so
                    // the part of the sprite covered by that entity is hidden.
                    if (GameWorld.player.pendingEntity != null) {
                        if (GameWorld.player.pendingEntity.kind == 104) {
                            // A kind-104 entity clips the player to that entity's screen
                            // rectangle; both corners are converted, and width and height come
                            // from their difference.
                            int bx = GameWorld.worldToScreenX(GameWorld.player.pendingEntity.bounds[0]);
                            int by = GameWorld.worldToScreenY(GameWorld.player.pendingEntity.bounds[1]);
                            int bw = GameWorld.worldToScreenX(GameWorld.player.pendingEntity.bounds[2]);
                            int bh = GameWorld.worldToScreenY(GameWorld.player.pendingEntity.bounds[3]);
                            GLLib.setClip(bx, by, bw - bx, bh - by);
                            sp = false;
                        } else {
                            // Sink amount from overlap: with fullH 60 and an overlap of 20, diff
                            // is 40, h is 60 - 40 / 2 = 40, and altitudePx is -(60 - 40) / 2 =
                            // -10.
                            int seqIdx = getAnimSet().getFrameIndex(getColumn(), getRow());
                            int fullH = getAnimSet().getFrameHeight(seqIdx);
                            int diff = fullH - GameWorld.getOverlap(GameWorld.player, GameWorld.player.pendingEntity);
                            int top = GameWorld.player.screenY - fullH;
                            int h = fullH - diff / 2;
                            this.altitudePx = -(fullH - h) / 2;
                            if (altitudePx > 0) {
                                altitudePx = 0;
                            }
                            // Sinking 14 pixels or more deals lethal damage
                            if (altitudePx <= -14 && state != 3) {
                                if (!GameWorld.scriptRunning) {
                                    GameWorld.player.takeDamage(null, 9999, 0);
                                }
                                sp = false;
                            } else {
                                sp = true;
                            }
                            // Clips to a band h pixels tall starting at the top of the sprite's
                            // frame, so the lower part of the sprite is not drawn.
                            GLLib.setClip(0, top, 800, h);
                        }
                    } else {
                        sp = false;
                    }
                    // Draws the player's effect behind the body when isDisplayed reports true.
                    if (isDisplayed()) {
                        GameWorld.player.effect.setPosition(GameWorld.player.screenX, GameWorld.player.screenY);
                        GameWorld.player.effect.draw();
                    }
                    drawUnderlay(graphics);
                    // Cloaked or charging forces palette 4; otherwise the palette comes from
                    // params[2].
                    if (GameWorld.player.isCloaked()) {
                        setBlocking(false);
                        frameIndex = 4;
                    } else if (GameWorld.player.isCharging()) {
                        setBlocking(false);
                        frameIndex = 4;
                    } else {
                        frameIndex = params[2];
                    }
                    getAnimSet().setDirection(params[1]);
                    // Blocking is turned off for the render call when a non-zero palette is in use
                    // and turned back on afterwards.
                    if (frameIndex > 0) {
                        setBlocking(false);
                    }
                    // During hitCooldown the body flickers: with a non-negative counter,
                    // frameCount2 % 4 values 0 to 2 draw and 3 skips, so three frames of four are
                    // shown.
                    boolean render = GameWorld.player.hitCooldown > 0 ? GLLib.frameCount2 % 4 <= 2 : true;
                    if (render) {
                        render();
                    }
                    if (frameIndex > 0) {
                        setBlocking(true);
                    }
                    // While cloaked, or charging and not yet complete, blocking is set to true
                    // after drawing regardless of the palette step above.
                    if (GameWorld.player.isCloaked()) {
                        setBlocking(true);
                    } else if (GameWorld.player.isCharging() && !GameWorld.player.isChargeComplete()) {
                        setBlocking(true);
                    }
                    // In state 72 a bar cell is drawn instead of the secondary animation: with
                    // getFrameType(31) = 11 the last column is 10, so a max of 100 and params[32]
                    // = 25 give a fill of 75 and column 10 * 75 / 100 = 7.
                    if (state == 72) {
                        SpriteSheetRenderer barRenderer = GameWorld.spriteSets[12];
                        int fullCols = barRenderer.getFrameType(31) - 1;
                        int maxWidth = GameWorld.player.getMaxEnergy();
                        int fillWidth = maxWidth - params[32];
                        barRenderer.drawCell(graphics, 31, fullCols * fillWidth / maxWidth, screenX, screenY, 0);
                    } else if (secondaryAnimator != null && secondaryAnimator.getSpriteSet() != GameWorld.spriteSets[9]) {
                        secondaryAnimator.setPosition(screenX, screenY);
                        secondaryAnimator.draw();
                    }
                    // Restores the full view before effects, so the sink effect and bubbles below
                    // are not cut by the clip.
                    GLLib.setClip(0, 0, 800, 480);
                    // sp is true only on the non-lethal sinking path; the effect is taken from
                    // sprite set 55 on first use and then reused.
                    if (sp) {
                        if (effectSprite == null) {
                            effectSprite = obtainEffect(GameWorld.spriteSets[55], effectSprite, 5, -1);
                        }
                        drawEffectAt(effectSprite, screenX, screenY, 0);
                    }
                    // The speech bubbles are static and shared; each is drawn at the unit's
                    // offset-0 point until it finishes and is then set to null so it is not drawn
                    // again.
                    if ((PlayerCharacter.bubbleUpper != null || PlayerCharacter.bubbleLower != null) && !GameWorld.isEmptyRect(attackMask)) {
                        int bubbleX = GameWorld.worldToScreenX(getOffsetX(0));
                        int bubbleY = GameWorld.worldToScreenY(getOffsetY(0));
                        if (PlayerCharacter.bubbleUpper != null) {
                            if (!PlayerCharacter.bubbleUpper.isFinished()) {
                                drawEffectAt(PlayerCharacter.bubbleUpper, bubbleX, bubbleY - 30, sprite.drawFlags);
                            } else {
                                PlayerCharacter.bubbleUpper = null;
                            }
                        }
                        if (PlayerCharacter.bubbleLower != null) {
                            if (!PlayerCharacter.bubbleLower.isFinished()) {
                                drawEffectAt(PlayerCharacter.bubbleLower, bubbleX, bubbleY, sprite.drawFlags);
                            } else {
                                PlayerCharacter.bubbleLower = null;
                            }
                        }
                    }
                    // Cleared so the sink offset is computed again from the current overlap on the
                    // next paint.
                    this.altitudePx = 0;
                    break;
                }
                case 1: {
                    boolean enemyFlag = false;
                    // Kind 1 sinks into a kind-4 leader with the same arithmetic as the player,
                    // except that altitudePx is 0 whenever h equals fullH, for example when diff
                    // is 0 or 1 and diff / 2 is 0.
                    if (leader2 != null && leader2.kind == 4) {
                        enemyFlag = true;
                        int seqIdx = getAnimSet().getFrameIndex(getColumn(), getRow());
                        int fullH = getAnimSet().getFrameHeight(seqIdx);
                        int diff = fullH - GameWorld.getOverlap(this, leader2);
                        int top = screenY - fullH;
                        int h = fullH - diff / 2;
                        this.altitudePx = h == fullH ? 0 : -(fullH - h) / 2;
                        if (altitudePx > 0) {
                            altitudePx = 0;
                        }
                        GLLib.setClip(0, top, 800, h);
                    }
                    // Columns 94 and 95 are drawn without the underlay.
                    if (getColumn() != 94 && getColumn() != 95) {
                        drawUnderlay(graphics);
                    }
                    // The tint is applied before drawing and removed by the matching call with
                    // false after drawing, so it affects only this unit's sprite.
                    if (!isStunned() && !isTargeted()) {
                        applyTint(getAnimSet(), true, params[16]);
                    }
                    boolean b31 = false;
                    // These six states, or a stun outside state 20, draw with blocking on; any
                    // other state draws with it off.
                    if (state == 34 || ((state == 13) || ((state == 14) || ((state == 17) || ((state == 18) || (state == 35)))))) {
                        b31 = true;
                    }
                    if (b31 || (isStunned() && state != 20)) {
                        setBlocking(true);
                    } else {
                        setBlocking(false);
                    }
                    // Direction is -1 unless isFacingRight reports true, in which case it is 1.
                    getAnimSet().setDirection(-1);
                    if (isFacingRight()) {
                        getAnimSet().setDirection(1);
                    }
                    drawEffect(sprite, sprite.drawFlags);
                    applyTint(getAnimSet(), false, params[16]);
                    GLLib.setClip(0, 0, 800, 480);
                    // While the leader is kind 4 the sprite set 55 effect is drawn at the unit's
                    // screen position; once that ends, a leftover effect from that set is dropped.
                    if (enemyFlag) {
                        if (effectSprite == null) {
                            effectSprite = obtainEffect(GameWorld.spriteSets[55], effectSprite, 5, 1);
                        }
                        drawEffectAt(effectSprite, screenX, screenY, 0);
                    } else if (effectSprite != null && effectSprite.getSpriteSet() == GameWorld.spriteSets[55]) {
                        effectSprite = null;
                    }
                    this.altitudePx = 0;
                    // Effects are drawn at the offset-0 point of the rectangle that updateRect(0)
                    // has just refreshed, converted from world to screen.
                    if (secondaryAnimator != null && !secondaryAnimator.isFinished()) {
                        updateRect(0);
                        int spriteX = GameWorld.worldToScreenX(getOffsetX(0));
                        int spriteY = GameWorld.worldToScreenY(getOffsetY(0));
                        drawEffectAt(secondaryAnimator, spriteX, spriteY, sprite.drawFlags);
                    }
                    if (effectSprite != null && !enemyFlag) {
                        updateRect(0);
                        int spriteX = GameWorld.worldToScreenX(getOffsetX(0));
                        int spriteY = GameWorld.worldToScreenY(getOffsetY(0));
                        drawEffectAt(effectSprite, spriteX, spriteY, sprite.drawFlags);
                    }
                    // A targeted unit shows a health bar and a marker from sprite set 30. The
                    // marker is created once, starting at sequence 0, and stays set after it
                    // finishes, so it is not drawn again on later paints.
                    if (isTargeted() && !isTargetHidden()) {
                        drawHealthBar(graphics);
                        if (this.effect == null) {
                            this.effect = new TileMapRenderer(GameWorld.spriteSets[30], screenX, screenY);
                            this.effect.startSequence(0);
                        }
                        if (this.effect != null && !this.effect.isFinished()) {
                            updateRect(0);
                            int spriteX = GameWorld.worldToScreenX(getOffsetX(0));
                            int spriteY = GameWorld.worldToScreenY(getOffsetY(0));
                            drawEffectAt(this.effect, spriteX, spriteY, sprite.drawFlags);
                        }
                    }
                    break;
                }
                case 2:
                    // Returning here also skips the overlap pass and the effect2 draw at the end
                    // of paint.
                    if (params[0] == 22) {
                        return;
                    }
                    if (params[0] == 23) {
                        return;
                    }
                    if (secondaryAnimator != null && state == 1) {
                        // For these zone types the secondary animation is drawn as is; type 3
                        // first picks palette 1, 2 or 3 for player slots 17, 18 or 19, and any
                        // other slot keeps the current palette.
                        if (params[0] == 21 || params[0] == 11 || params[0] == 3 || params[0] == 4 || params[0] == 5 || params[0] == 29) {
                            if (params[0] == 3) {
                                if (GameWorld.player.slotIndex == 17) {
                                    secondaryAnimator.selectPalette(1);
                                } else if (GameWorld.player.slotIndex == 18) {
                                    secondaryAnimator.selectPalette(2);
                                } else if (GameWorld.player.slotIndex == 19) {
                                    secondaryAnimator.selectPalette(3);
                                }
                            }
                            secondaryAnimator.setPosition(screenX, screenY);
                            secondaryAnimator.draw();
                        } else if (params[0] == 7) {
                            if (secondaryAnimator != null) {
                                if (hasFlag(1)) {
                                    applyFacing(secondaryAnimator, true);
                                }
                                secondaryAnimator.startSequence(params[30]);
                                secondaryAnimator.setPosition(screenX, screenY);
                                secondaryAnimator.draw();
                            }
                        } else if (GameWorld.isInsideRect(posX, posY, GameWorld.viewRect) && (params[5] != posX || params[6] != posY)) {
                            drawZone(graphics, posX, posY, params[0]);
                            // Debug view draws a line in 0xFF0000 (red) between the world points
                            // in params[8..9] and params[10..11].
                            if (GameWorld.debugDraw) {
                                int x1 = GameWorld.worldToScreenX(params[8]);
                                int y1 = GameWorld.worldToScreenY(params[9]);
                                int x2 = GameWorld.worldToScreenX(params[10]);
                                int y2 = GameWorld.worldToScreenY(params[11]);
                                GLLib.setColor(16711680);
                                GLLib.drawLine(x1, y1, x2, y2);
                            }
                        }
                    }
                    // In states 3 and 4 the main sprite is drawn over the zone.
                    if (sprite != null && (state == 3 || state == 4)) {
                        sprite.setPosition(screenX, screenY);
                        sprite.draw();
                    }
                    break;
                case 3:
                case 15:
                case 29:
                case 32:
                    render();
                    break;
                case 4:
                    // For sprite set 6 the level type picks the palette: types 0 and 6 use 0,
                    // types 1 and 7 use 1, and other types keep the current frameIndex.
                    if (sprite.getSpriteSet() == GameWorld.spriteSets[6]) {
                        if (GameWorld.getLevelType(GameWorld.levelId) == 0 || GameWorld.getLevelType(GameWorld.levelId) == 6) {
                            frameIndex = 0;
                            setBlocking(false);
                        } else if (GameWorld.getLevelType(GameWorld.levelId) == 1 || GameWorld.getLevelType(GameWorld.levelId) == 7) {
                            frameIndex = 1;
                            setBlocking(false);
                        }
                    }
                    drawUnderlay(graphics);
                    getAnimSet().setDirection(params[2]);
                    // Only sprite set 0 toggles blocking around render; any other set is left as
                    // it is.
                    if (getAnimSet() == GameWorld.spriteSets[0] && frameIndex > 0) {
                        setBlocking(false);
                    }
                    render();
                    if (getAnimSet() == GameWorld.spriteSets[0]) {
                        setBlocking(true);
                    }
                    if (secondaryAnimator != null && !secondaryAnimator.isFinished()) {
                        drawEffect(secondaryAnimator, 0);
                        break;
                    }
                    break;
                case 5:
                    // The overlay flag is set even when drawing is skipped; the sprite is placed
                    // at params[1] and params[2] as screen coordinates, and it is not drawn while
                    // the player is paused.
                    GameWorld.overlayDrawn = true;
                    sprite.getSpriteSet().setPalette(frameIndex);
                    sprite.setPosition(params[1], params[2]);
                    if (!GameWorld.player.isPaused()) {
                        sprite.draw();
                    }
                    break;
                case 6:
                    render();
                    // State 1 draws effectSprite; state 2 draws the secondary animation on the
                    // unit, or, when it is linked, at the midpoint of both units, for example posX
                    // 1000 and 3000 give 2000.
                    if (state == 1) {
                        drawEffect(effectSprite, 0);
                    } else if (state == 2) {
                        if (isSolo()) {
                            drawEffect(secondaryAnimator, 0);
                        } else {
                            Unit linked = getLinkedUnit();
                            int midX = GameWorld.worldToScreenX((posX + linked.posX) / 2);
                            int midY = GameWorld.worldToScreenY((posY + linked.posY) / 2);
                            drawEffectAt(secondaryAnimator, midX, midY, 0);
                        }
                    }
                    break;
                case 7: {
                    switch (params[0]) {
                        // The effect grows each frame: the step is 10, or 15, 20 or 25 for upgrade
                        // ranks 1 to 3 in column 0, while column 3 stays at 10. With step 20 on
                        // frame 2, params[3] becomes 160 for the next paint, because the scale set
                        // just before comes from the previous value.
                        case 28:
                            if (getColumn() != 0 && getColumn() != 3) {
                                break;
                            }
                            if (secondaryAnimator != null) {
                                int step = 10;
                                if (getColumn() == 0) {
                                    int master = GameWorld.getItemType(GameWorld.player.getSelectedItem());
                                    int rank = GameWorld.getUpgradeLevel(master);
                                    if (rank == 1) {
                                        step = 15;
                                    } else if (rank == 2) {
                                        step = 20;
                                    } else if (rank == 3) {
                                        step = 25;
                                    }
                                }
                                if (getColumn() == 3) {
                                    step = 10;
                                }
                                secondaryAnimator.setScale(params[3]);
                                int frames = sprite.getFrameCount();
                                int cur = sprite.getFrame();
                                params[3] = step * (cur + 1) + 100;
                                // Fades out with the frame: 8 frames at frame 2 give (8 - 2) * 178
                                // / 8 = 133.
                                int alpha = (frames - cur) * 178 / frames;
                                secondaryAnimator.getSpriteSet().setAlpha(0, alpha);
                                drawEffect(secondaryAnimator, secondaryAnimator.drawFlags);
                                // Scale and alpha are restored after drawing so later draws
                                // through the same sprite set are not affected.
                                secondaryAnimator.setScale(-1);
                                secondaryAnimator.getSpriteSet().setAlpha(0, 255);
                                break;
                            }
                            break;
                        default:
                            break;
                    }
                    if (this != null) {
                        // params[3] doubles as a scale; 0, negative and 100 leave the scale unset,
                        // and it is reset to -1 after drawing.
                        int fade = params[3];
                        if (sprite != null && fade > 0 && fade != 100) {
                            sprite.setScale(fade);
                        }
                        sprite.getSpriteSet().setPalette(frameIndex);
                        sprite.setPosition(screenX, screenY);
                        // Type 16 draws inside blend mode 6, which is closed after sprite.draw.
                        if (params[0] == 16) {
                            GLLib.beginBlend(6);
                        }
                        if (params[0] == 1) {
                            if (fade < 220 && fade > 0) {
                                initialized = true;
                            }
                            if (fade == 220 && initialized) {
                                GameWorld.playSound(54);
                                initialized = false;
                            }
                        }
                        sprite.draw();
                        if (params[0] == 16) {
                            GLLib.endBlend(6);
                        }
                        if (sprite != null) {
                            sprite.setScale(-1);
                        }
                    }
                    break;
                }
                case 9: {
                    // params[7] picks where to draw: 2 follows the player, 4 keeps the unit on
                    // screen by moving it to 30 or 770 when X leaves 0 to 800, 6 pins it to 400,
                    // 60, and other values use saveScreenPos.
                    if (params[7] == 2) {
                        screenX = GameWorld.worldToScreenX(GameWorld.player.posX);
                        screenY = GameWorld.worldToScreenY(GameWorld.player.posY);
                    } else if (params[7] == 4) {
                        screenX = GameWorld.worldToScreenX(posX);
                        if (screenX < 0) {
                            screenX = 30;
                        } else if (screenX > 800) {
                            screenX = 770;
                        }
                        screenY = GameWorld.worldToScreenY(posY);
                    } else if (params[7] == 6) {
                        screenX = 400;
                        screenY = 60;
                    } else {
                        saveScreenPos();
                    }
                    if (GameWorld.spriteSets[12] == sprite.getSpriteSet() && (sprite.getSequence() == 122 || sprite.getSequence() == 139 || sprite.getSequence() == 140 || sprite.getSequence() == 142 || sprite.getSequence() == 111 || sprite.getSequence() == 242)) {
                        GameWorld.iconSetThreeDrawn = true;
                    }
                    sprite.getSpriteSet().setPalette(frameIndex);
                    sprite.setPosition(screenX, screenY);
                    int i;
                    // The world index picks which sprite set replaces set 12 for the listed
                    // sequences; unlisted worlds keep 12.
                    switch (GameWorld.worldIndex) {
                        case 0:
                            i = 12;
                            break;
                        case 1:
                            i = 58;
                            break;
                        case 2:
                            i = 60;
                            break;
                        case 3:
                            i = 65;
                            break;
                        case 4:
                            i = 59;
                            break;
                        case 5:
                            i = 57;
                            break;
                        case 10:
                            i = 61;
                            break;
                        case 11:
                            i = 63;
                            break;
                        case 15:
                            i = 62;
                            break;
                        case 16:
                            i = 64;
                            break;
                        default:
                            i = 12;
                            break;
                    }
                    // These four sequences are drawn through a new renderer on the world-specific
                    // sprite set, made on each paint, with the unit's palette; all other sequences
                    // use the unit's own sprite.
                    if (sprite.getSequence() == 139 || sprite.getSequence() == 140 || sprite.getSequence() == 142 || sprite.getSequence() == 152) {
                        TileMapRenderer imgControler2 = new TileMapRenderer(GameWorld.spriteSets[i], screenX, screenY);
                        imgControler2.setSequence(sprite.getSequence(), -1);
                        imgControler2.getSpriteSet().setPalette(frameIndex);
                        imgControler2.draw();
                    } else {
                        sprite.draw();
                    }
                    if (secondaryAnimator != null) {
                        secondaryAnimator.draw();
                    }
                    if (getColumn() == 52) {
                    }
                    break;
                }
                case 11:
                    // Drawn only where the tile under the unit, found with the position shifted
                    // right by 8, is non-zero.
                    if (GameWorld.getTileAt(posX >> 8, posY >> 8) != 0) {
                        drawEffect(sprite, sprite.drawFlags);
                        drawEffect(secondaryAnimator, sprite.drawFlags);
                        break;
                    }
                    break;
                case 12:
                    // Palette 0 when activated, 1 otherwise; the secondary animation shows only in
                    // state 2 while activating or deactivating.
                    if (isActivated()) {
                        frameIndex = 0;
                    } else {
                        frameIndex = 1;
                    }
                    render();
                    if ((isActivating() || isDeactivating()) && state == 2) {
                        drawEffect(secondaryAnimator, 0);
                    }
                    drawHealthBar(graphics);
                    break;
                case 14:
                    drawUnderlay(graphics);
                    // Facing comes from params[4]; blocking is off during the draw when frameIndex
                    // is above 0.
                    sprite.getSpriteSet().setDirection(params[4]);
                    if (frameIndex > 0) {
                        setBlocking(false);
                    }
                    drawEffect(sprite, sprite.drawFlags);
                    if (frameIndex > 0) {
                        setBlocking(true);
                    }
                    drawHealthBar(graphics);
                    if (secondaryAnimator != null && !secondaryAnimator.isFinished()) {
                        // A null attackMask is filled by updateRect(0) before the emptiness test
                        // reads it.
                        if (attackMask == null) {
                            updateRect(0);
                        }
                        if (!GameWorld.isEmptyRect(attackMask)) {
                            int spriteX = GameWorld.worldToScreenX(getOffsetX(0));
                            int spriteY = GameWorld.worldToScreenY(getOffsetY(0));
                            drawEffectAt(secondaryAnimator, spriteX, spriteY, sprite.drawFlags);
                        }
                    }
                    break;
                case 16: {
                    // Type 2 draws an item label above the center of the player's attack
                    // rectangle; bounds[0] is halved to center the cell, and params[7] lifts it.
                    if (params[0] == 2) {
                        GameWorld.player.updateRect(0);
                        int ex = toScreenX(centerX(GameWorld.player.attackMask));
                        int ey = toScreenY(centerY(GameWorld.player.attackMask));
                        int barX = ex - (bounds[0] >> 1);
                        int barY = ey - params[7];
                        int seq = secondaryAnimator.getSequence();
                        secondaryAnimator.getSpriteSet().drawCell(graphics, seq, 0, barX, barY, 0);
                        boolean disabled = false;
                        String suffix = "";
                        // Sequences 3, 70 and 74 show no count text; 7, 27, 35 and 54 show text
                        // only when the matching has...Consumable call returns true; any other
                        // sequence shows "x 1".
                        switch (seq) {
                            case 3:
                                break;
                            case 7:
                                if (GameWorld.player.hasFirstConsumable()) {
                                    disabled = true;
                                    break;
                                }
                                break;
                            case 27:
                                if (GameWorld.player.hasSecondConsumable()) {
                                    disabled = true;
                                    break;
                                }
                                break;
                            case 35:
                                if (GameWorld.player.hasThirdConsumable()) {
                                    disabled = true;
                                    break;
                                }
                                break;
                            case 54:
                                if (GameWorld.player.hasFourthConsumable()) {
                                    disabled = true;
                                    break;
                                }
                                break;
                            case 70:
                                break;
                            case 74:
                                break;
                            default:
                                suffix = "x 1";
                                break;
                        }

                        // The shown count is the player's stock for the selected item's cost
                        // entry; a stock of 4 gives "x 4".
                        if (disabled) {
                            int item = PlayerCharacter.getItemCost(GameWorld.player.getSelectedItem());
                            item = GameWorld.player.getItemCount(item);
                            suffix = new StringBuffer().append("x ").append(item).toString();
                        }

                        int fontX = ex + 4;
                        int fontY = ey - params[7];
                        GameWorld.fonts[3].setPalette(4);
                        GameWorld.fonts[3].drawString(graphics, suffix, fontX, fontY, 6);
                    } else {
                        // Other types draw a panel at params[6], params[7], an icon offset by
                        // bounds[0], bounds[1], and string params[8] wrapped to attackMask[2] by
                        // attackMask[3] at offset attackMask[0], attackMask[1]; the first element
                        // of wrapText's result goes to drawWrapped with the array.
                        int cx = params[6];
                        int cy = params[7];
                        sprite.setPosition(cx, cy);
                        sprite.draw();
                        cx += bounds[0];
                        cy += bounds[1];
                        secondaryAnimator.getSpriteSet().drawCell(graphics, secondaryAnimator.getSequence(), 0, cx, cy, 0);
                        cx = params[6] + attackMask[0];
                        cy = params[7] + attackMask[1];
                        String str = GameWorld.getString(params[8]);
                        short[] out = GameWorld.fonts[5].wrapText(str, attackMask[2], attackMask[3]);
                        GameWorld.fonts[5].drawWrapped(graphics, str, out, cx, cy, 0, out[0], 3);
                    }
                    break;
                }
                case 19:
                    sprite.getSpriteSet().setPalette(frameIndex);
                    sprite.setPosition(screenX, screenY);
                    sprite.draw();
                    break;
                case 20:
                    // A positive params[10] selects palette 1, otherwise 0.
                    if (params[10] > 0) {
                        frameIndex = 1;
                    } else {
                        frameIndex = 0;
                    }
                    drawEffect(sprite, sprite.drawFlags);
                    // In level type 8 with hints enabled and allowed, this unit becomes the hint
                    // target.
                    if (GameWorld.getLevelType(GameWorld.levelId) == 8 && GameWorld.hintsEnabled && GameWorld.canShowHint()) {
                        GameWorld.hintTarget = this;
                    }
                    break;
                case 22:
                    drawUnderlay(graphics);
                    // States 14, 27, 26 and 13 draw with blocking on; all others draw with it off.
                    if (state == 14 || state == 27 || state == 26 || state == 13) {
                        setBlocking(true);
                    } else {
                        setBlocking(false);
                    }
                    drawEffect(sprite, sprite.drawFlags);
                    if (secondaryAnimator != null && !secondaryAnimator.isFinished()) {
                        updateRect(0);
                        int spriteX = GameWorld.worldToScreenX(getOffsetX(0));
                        int spriteY = GameWorld.worldToScreenY(getOffsetY(0));
                        drawEffectAt(secondaryAnimator, spriteX, spriteY, sprite.drawFlags);
                    }
                    break;
                case 24: {
                    drawEffect(sprite, sprite.drawFlags);
                    boolean draw2;
                    // A negative params[11] hides the indicator; otherwise it shows when
                    // triggered, or when pending and not blocked.
                    if (params[11] < 0) {
                        draw2 = false;
                    } else if (isTriggered()) {
                        draw2 = true;
                    } else if (isPending()) {
                        draw2 = isBlocked() ? false : true;
                    } else {
                        draw2 = false;
                    }
                    if (draw2) {
                        drawIndicator();
                    }
                    break;
                }
                case 26:
                    render();
                    break;
                case 31:
                    sprite.getSpriteSet().setPalette(frameIndex);
                    sprite.setPosition(screenX, screenY);
                    sprite.draw();
                    break;
                case 33:
                    // Type 1 follows the world through GLLib.worldToView and draws nothing while
                    // the player is hidden.
                    if (params[0] == 1) {
                        screenX = GLLib.worldToView(posX);
                        screenY = GLLib.worldToView(posY);
                        if (GameWorld.player.isHidden()) {
                            break;
                        }
                    }
                    // A negative params[1] fills with the opaque color params[2]; otherwise
                    // params[2] is taken as ARGB, and params[3] and params[4] give the size.
                    if (params[1] < 0) {
                        GLLib.setColor(params[2]);
                        GLLib.fillRect(graphics, screenX, screenY, params[3], params[4]);
                    } else {
                        GLLib.setArgbColor(params[2]);
                        GLLib.fillArgbRect(graphics, screenX, screenY, params[3], params[4]);
                    }
                    break;
                case 36:
                    render();
                    break;
                case 37:
                    render();
                    break;
                case 39:
                    // Uses the same level-type palette choice as kind 4, and draws offset by
                    // params[9] and params[10].
                    if (sprite.getSpriteSet() == GameWorld.spriteSets[6]) {
                        if (GameWorld.getLevelType(GameWorld.levelId) == 0 || GameWorld.getLevelType(GameWorld.levelId) == 6) {
                            frameIndex = 0;
                            setBlocking(false);
                        } else if (GameWorld.getLevelType(GameWorld.levelId) == 1 || GameWorld.getLevelType(GameWorld.levelId) == 7) {
                            frameIndex = 1;
                            setBlocking(false);
                        }
                    }
                    sprite.selectPalette(frameIndex);
                    sprite.setPosition(screenX + params[9], screenY + params[10]);
                    sprite.draw();
                    // The health bar shows only when bit 512 of params[4] is set, the state is 0
                    // and params[5] is positive.
                    if ((params[4] & 512) != 0 && state == 0 && params[5] > 0) {
                        drawHealthBar(graphics);
                    }
                    if (secondaryAnimator != null && !secondaryAnimator.isFinished()) {
                        // The secondary animation sits at the offset-3 point and the effect at the
                        // center of bounds.
                        int r1 = GameWorld.worldToScreenX(getOffsetX(3));
                        int r2 = GameWorld.worldToScreenY(getOffsetY(3));
                        drawEffectAt(secondaryAnimator, r1, r2, sprite.drawFlags);
                    }
                    if (this.effect != null) {
                        int r3 = GameWorld.worldToScreenX(centerX(bounds));
                        int r4 = GameWorld.worldToScreenY(centerY(bounds));
                        drawEffectAt(this.effect, r3, r4, sprite.drawFlags);
                    }
                    break;
                case 40:
                    render();
                    break;
                case 41:
                    drawUnderlay(graphics);
                    // Gauge frame from i / i1: i = 3, i1 = 10 give val 3 and frame 99 + 7 = 106; i
                    // >= i1 gives frame 99; i = 1, i1 = 20 give val 0 and frame 108; i = 0 gives
                    // frame 109.
                    if (isDisplayed() && !hasFlag(64) && isAlive() && !isDying()) {
                        int i;
                        int i1;
                        if (kind == 41) {
                            i = params[1];
                            i1 = params[2];
                        } else if (kind == 1) {
                            i = params[2];
                            i1 = params[4];
                        } else {
                            i1 = 0;
                            i = 0;
                        }
                        int val = i * 10 / i1;
                        int level = 10;
                        if (i >= i1) {
                            level = 0;
                        } else if (val == 0 && i > 0) {
                            level = 9;
                        } else {
                            level = 10 - val;
                        }
                        GameWorld.spriteSets[17].drawFrame(graphics, level + 99, screenX, screenY, 0);
                    }
                    render();
                    // Both effects are drawn at the offset-0 point only when the refreshed
                    // attackMask is not empty.
                    if ((secondaryAnimator != null && !secondaryAnimator.isFinished()) || effectSprite != null) {
                        updateRect(0);
                        if (!GameWorld.isEmptyRect(attackMask)) {
                            int spriteX = GameWorld.worldToScreenX(getOffsetX(0));
                            int spriteY = GameWorld.worldToScreenY(getOffsetY(0));
                            if (secondaryAnimator != null && !secondaryAnimator.isFinished()) {
                                drawEffectAt(secondaryAnimator, spriteX, spriteY, sprite.drawFlags);
                            }
                            if (effectSprite != null && !effectSprite.isFinished()) {
                                drawEffectAt(effectSprite, spriteX, spriteY, sprite.drawFlags);
                            }
                        }
                    }
                    if (this.effect != null) {
                        // The effect follows the current frame's data offset, shifted left by 8
                        // into world units and added to the unit position.
                        int[] out = sprite.getFrameData(null, 0, 0);
                        if (out != null) {
                            int px = posX + (out[0] << 8);
                            int py = posY + (out[1] << 8);
                            int spriteX = GameWorld.worldToScreenX(px);
                            int spriteY = GameWorld.worldToScreenY(py);
                            drawEffectAt(this.effect, spriteX, spriteY, sprite.drawFlags);
                            break;
                        }
                    }
                    break;
                case 42:
                    drawSpecial();
                    break;
                case 43:
                    render();
                    break;
                case 100:
                    // Setting cooldown2 to 100 keeps this unit's rectangle out of costTable.
                    cooldown2 = 100;
                    if (isAlive()) {
                        if (params[0] == 6) {
                            // The timer is drawn for an alive type-6 unit unless the level is type
                            // 10 in chapter 11 and the current mission is the last one of that
                            // chapter.
                            if (GameWorld.getLevelType(GameWorld.levelId) != 10 || GameWorld.currentChapter != 11 || GameWorld.getMissionIndex(GameWorld.currentChapter, GameWorld.currentMission) != GameWorld.getMissionCount(GameWorld.currentChapter) - 1) {
                                drawTimer(graphics, delayTimer);
                                break;
                            }
                        } else if (params[0] != 22) {
                            break;
                        }
                    }
                    break;
                case 109:
                    sprite.getSpriteSet().setPalette(frameIndex);
                    // A params[6] of 3 draws at the player's position instead of the unit's.
                    if (params[6] == 3) {
                        sprite.setPosition(GameWorld.worldToScreenX(GameWorld.player.posX), GameWorld.worldToScreenY(GameWorld.player.posY));
                    } else {
                        sprite.setPosition(screenX, screenY);
                    }
                    sprite.draw();
                    break;
                case 114:
                    render();
                    break;
                case 200:
                    // Both overlay kinds draw with GLLib.graphics rather than the graphics
                    // argument.
                    drawOverlay(GLLib.graphics);
                    break;
                case 201:
                    drawOverlay(GLLib.graphics);
                    break;
                case 203:
                    TileMapRenderer.drawLayerAt(GLLib.graphics, 4);
                    break;
                default:
                    break;
            }
            // Redraw overlapping units clipped to the intersection with this unit's bounds
            if (!GameWorld.player.isInMenu()) {
                // Skipped while the player is in state 74 after states 51, 52 or 53.
                if (GameWorld.player.state != 74 || (GameWorld.player.prevState != 51 && GameWorld.player.prevState != 52 && GameWorld.player.prevState != 53)) {
                    if (kind == 0 || kind == 14 || kind == 15 || kind == 24 || kind == 11 || kind == 1 || kind == 41 || kind == 22 || hasFlag(4096)) {
                        updateRect(3);
                        int[] arg = bounds;
                        // When the accumulator is active, the test rectangle is the union of all
                        // bounds gathered so far rather than this unit's alone.
                        if (boundsDirty) {
                            argBuffer = GameWorld.unionRect(argBuffer, bounds);
                            arg = argBuffer;
                        }
                        if (boundsDirty && kind == 41) {
                            SpriteSheetRenderer spriteSet2 = GameWorld.spriteSets[17];
                            int[] bbox2 = GameWorld.tempRect;
                            // The gauge's frame 99 bounds are found at the pixel position and
                            // shifted left by 8 back into world units before the union.
                            spriteSet2.getFrameBounds(bbox2, 99, posX >> 8, posY >> 8, sprite.drawFlags);
                            bbox2[0] <<= 8;
                            bbox2[1] <<= 8;
                            bbox2[2] <<= 8;
                            bbox2[3] <<= 8;
                            argBuffer = GameWorld.unionRect(argBuffer, GameWorld.tempRect);
                        }
                        if (boundsDirty && kind == 0 && state != 56 && state != 55) {
                            TileMapRenderer spr = GameWorld.player.effect;
                            getFrameRect(spr.getSpriteSet(), GameWorld.tempRect, spr.getSequence(), spr.getFrame(), posX, posY, 0);
                            argBuffer = GameWorld.unionRect(argBuffer, GameWorld.tempRect);
                        }
                        // Records at most 30 rectangles, and only for cooldown2 values from -10 to
                        // 49.
                        if (cooldown2 >= -10 && cooldown2 < 50 && hitCount < 30) {
                            costTable[hitCount][0] = arg[0];
                            costTable[hitCount][1] = arg[1];
                            costTable[hitCount][2] = arg[2];
                            costTable[hitCount][3] = arg[3];
                            hitCount++;
                        }
                        for (int i = 0; i < activeCount; i++) {
                            Unit hit = GameWorld.units[activeIndices[i]];
                            // A candidate needs flag 256, must not be linked to this unit, and
                            // must match this unit's flag 1024, with both set or both clear.
                            if ((hit.flags & 256) != 0 && !isLinked(this, hit) && ((hasFlag(1024) && hit.hasFlag(1024)) || (!hasFlag(1024) && !hit.hasFlag(1024)))) {
                                hit.updateRect(3);
                                int[] hitArg = hit.bounds;
                                // World intersection of both rectangles: [0, 0, 100, 100] and [50,
                                // 20, 200, 80] give [50, 20, 100, 80], which is then converted to
                                // screen.
                                int left = GameWorld.worldToScreenX(GLLib.max(arg[0], hitArg[0]));
                                int top = GameWorld.worldToScreenY(GLLib.max(arg[1], hitArg[1]));
                                int right = GameWorld.worldToScreenX(GLLib.min(arg[2], hitArg[2]));
                                int bottom = GameWorld.worldToScreenY(GLLib.min(arg[3], hitArg[3]));
                                int w = right - left;
                                int h = bottom - top;
                                boolean b = false;
                                // Only a positive width and height clip and redraw; units that
                                // touch or do not meet are skipped.
                                if (w > 0 && h > 0) {
                                    GLLib.setClip(left, top, w, h);
                                    b = true;
                                }
                                if (b) {
                                    // The candidate's main sprite is redrawn with its own palette,
                                    // and then the full 800 by 480 clip is restored.
                                    hit.saveScreenPos();
                                    hit.sprite.getSpriteSet().setPalette(hit.frameIndex);
                                    hit.sprite.setPosition(hit.screenX, hit.screenY);
                                    hit.sprite.draw();
                                    GLLib.setClipRect(GLLib.graphics, 0, 0, 800, 480);
                                }
                            }
                        }
                    }
                }
            }
            // effect2 is drawn only while gameState is 18.
            if (effect2 != null && GameWorld.gameState == 18) {
                effect2.draw();
            }
        }
    }

    /**
     * Sets or clears bit 1 in both the unit flags and the sprite's draw flags; -2 is ~1, so no
     * other bit changes.
     */
    final void setHighlighted(boolean z) {
        if (z) {
            flags |= 1;
            sprite.drawFlags |= 1;
        } else {
            flags &= -2;
            sprite.drawFlags &= -2;
        }
    }

    /**
     * Gives this unit one kind-9 attachment. A negative kind returns false. Without an attachment,
     * it builds a 15-entry spawn record with x and y cast to short, so values outside -32768 to
     * 32767 wrap, and calls create. On success, params[7] = 3 makes kind 9 paint take its
     * saveScreenPos path, and flag 1024 is copied so overlap redraws match. An existing attachment
     * is given the new animation and moved, and true is returned.
     */
    final boolean spawnAttachment(int unitKind, int x, int y) {
        boolean z;
        if (unitKind < 0) {
            return false;
        } else if (attachment == null) {
            short[] spawnData = new short[15];
            spawnData[0] = 9;
            spawnData[1] = -1;
            spawnData[2] = (short) x;
            spawnData[3] = (short) y;
            spawnData[4] = (short) unitKind;
            spawnData[7] = 50;
            spawnData[8] = 50;
            spawnData[9] = 0;
            spawnData[10] = 0;
            spawnData[11] = 0;
            spawnData[5] = 0;
            spawnData[6] = 100;
            spawnData[13] = 0;
            spawnData[14] = 0;
            Unit unit = create(9, spawnData);
            if (unit != null) {
                z = true;
                attachment = unit;
                attachment.params[7] = 3;
                if (hasFlag(1024)) {
                    attachment.addFlags(1024);
                }
            } else {
                // create returned null, so attachment stays unset and a later call tries again.
                z = false;
            }
            return z;
        } else if (attachment != null) {
            attachment.setAnimation(unitKind, -1);
            attachment.posX = x;
            attachment.posY = y;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets active, which starts true.
     */
    public final void setVisible(boolean z) {
        active = z;
    }
}
