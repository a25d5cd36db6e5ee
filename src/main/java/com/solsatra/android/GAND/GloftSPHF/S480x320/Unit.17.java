package com.solsatra.android.GAND.GloftSPHF.S480x320;

/**
 * A drawable game unit. paint dispatches on kind, and statics shared by all units collect dirty
 * rectangles and overlap candidates.
 */
class Unit {
    /**
     * While set, paint merges each unit's bounds into dirtyBounds. paint clears it after zeroing
     * the union.
     */
    private static boolean accumulateDirty;
    /**
     * Number of rows used in dirtyRects. paint never stores more than 30.
     */
    private static int dirtyRectCount;
    public static int indicatorStyle;
    private static boolean cageSoundArmed = false;
    private static int overlapCount = 0;
    /**
     * Indices into Game2.units of units that paint may redraw over the current one. Only the first
     * overlapCount entries are read.
     */
    private static short[] overlapIndices = new short[500];
    private static int[] dirtyBounds = new int[4];
    private static int[][] dirtyRects;
    int state;
    int subState;
    int kind;
    int posX;
    int posY;
    int screenX;
    int screenY;
    private int clipOffset;
    int flags;
    int[] attrs;
    int[] extraBounds;
    private int palette;
    int depth;
    Sprite overlaySprite;
    Sprite auxSprite;
    UnitController controller;
    Unit companion;
    Unit target;
    Sprite sprite;
    Sprite effectSprite;
    int[] bounds = new int[4];
    private boolean active = true;

    /**
     * Order matters here: the screen position is saved first, then the kind-specific drawing runs,
     * then dirty rectangles and overlapping units are handled. Clip and palette changes made for
     * one unit are undone before it returns.
     */
    public final void paint(a.a.b.y g) {
        if (sprite != null) {
            if (Game2.sheets[12] == sprite.getSource() && (sprite.getAnim() == 239 || sprite.getAnim() == 116
                    || sprite.getAnim() == 152 || sprite.getAnim() == 127)) {
                Game2.heroPoseSetOneShown = true;
            }
            if (Game2.sheets[12] == sprite.getSource() && (sprite.getAnim() == 33 || sprite.getAnim() == 161
                    || sprite.getAnim() == 197 || sprite.getAnim() == 162)) {
                Game2.heroPoseSetTwoShown = true;
            }
        }
        // Kind-110 units keep whatever screen position was last set.
        if (kind != 110) {
            saveScreenPos();
        }
        if (this != null) {
            // The union restarts from an all-zero rectangle, and the flag is cleared after one
            // reset.
            if (accumulateDirty) {
                dirtyBounds[0] = 0;
                dirtyBounds[1] = 0;
                dirtyBounds[2] = 0;
                dirtyBounds[3] = 0;
                accumulateDirty = false;
            }
            switch (kind) {
                case 0:
                    {
                        boolean drawLockMarker;
                        if (Game2.player.lockTarget != null) {
                            int clipY;
                            int clipH;
                            int clipW;
                            int clipX;
                            // A kind-104 lock target clips the player to that target's own bounds.
                            // bounds[2] and bounds[3] are corners, so the width and height are
                            // taken as differences.
                            if (Game2.player.lockTarget.kind == 104) {
                                clipX = Game2.toScreenX(Game2.player.lockTarget.bounds[0]);
                                clipY = Game2.toScreenY(Game2.player.lockTarget.bounds[1]);
                                int right = Game2.toScreenX(Game2.player.lockTarget.bounds[2]);
                                int bottom = Game2.toScreenY(Game2.player.lockTarget.bounds[3]);
                                drawLockMarker = false;
                                clipH = bottom - clipY;
                                clipW = right - clipX;
                            } else {
                                int frame = getSheet().frameIndex(currentAnim(), currentFrame());
                                int height = getSheet().frameHeight(frame);
                                // Clipping hides the part of the player's frame that the lock
                                // target covers, and the hidden part grows as they get closer. For
                                // example, with a frame 60 high at distance 20, visible is 40,
                                // clipH is 40 and clipOffset is -10. At distance 0, clipH is 30
                                // and clipOffset is -15, which crosses the -14 threshold below.
                                int visible = height - Game2.distance(Game2.player, Game2.player.lockTarget);
                                clipY = Game2.player.screenY - height;
                                clipH = height - visible / 2;
                                clipOffset = -(height - clipH) / 2;
                                // When the distance is larger than the frame height, the clip
                                // grows past the frame and the offset comes out positive, so it is
                                // clamped to 0. clipOffset is never positive.
                                if (clipOffset > 0) {
                                    clipOffset = 0;
                                }
                                // Event 9999 is raised on every paint while the overlap is this
                                // deep, except when state is 3 or a dialog is open. In that case
                                // the lock marker is not drawn.
                                if (clipOffset <= -14 && state != 3) {
                                    if (!Game2.dialogOpen) {
                                        Game2.player.raiseEvent(null, 9999, 0);
                                    }
                                    clipW = 480;
                                    drawLockMarker = false;
                                    clipX = 0;
                                } else {
                                    clipW = 480;
                                    drawLockMarker = true;
                                    clipX = 0;
                                }
                            }
                            // This clip covers the player's sprite, shadow and effects, and is
                            // reset to the full 480x320 screen before markers and popups.
                            GLLib.setClip(clipX, clipY, clipW, clipH);
                        } else {
                            drawLockMarker = false;
                        }
                        if (isShown()) {
                            Game2.player.auxSprite.setPosition(Game2.player.screenX, Game2.player.screenY);
                            Game2.player.auxSprite.paint();
                        }
                        drawShadow(g);
                        if (Game2.player.hasStrongEffect()) {
                            // Both effect levels force palette 4 and turn the swap off for the
                            // draw. The matching calls after the draw turn it back on.
                            setPaletteSwap(false);
                            palette = 4;
                        } else if (Game2.player.hasWeakEffect()) {
                            setPaletteSwap(false);
                            palette = 4;
                        } else {
                            palette = attrs[2];
                        }
                        getSheet().setVariant(attrs[1]);
                        if (palette > 0) {
                            setPaletteSwap(false);
                        }
                        // blink while the player is hurt
                        if (Game2.player.hurtTimer <= 0 || GLLib.frameCounter % 4 <= 2) {
                            // While hurt, frames whose counter modulo 4 is 3 are skipped, so 3 of
                            // every 4 frames are drawn.
                            drawSprite();
                        }
                        if (palette > 0) {
                            setPaletteSwap(true);
                        }
                        if (Game2.player.hasStrongEffect()) {
                            setPaletteSwap(true);
                        } else if (Game2.player.hasWeakEffect() && !Game2.player.ignoresWeakEffect()) {
                            setPaletteSwap(true);
                        }
                        if (state == 72) {
                            SpriteSheet sheet = Game2.sheets[12];
                            int lastFrame = sheet.frameCountOf(31) - 1;
                            int maxHealth = Game2.player.getMaxHealth();
                            // The frame index grows as health is lost, reaching lastFrame at zero
                            // health. For example, with 11 frames, max 100 and attrs[32] of 30,
                            // the frame is 10*70/100 = 7. Assumes getMaxHealth() is positive.
                            sheet.drawFrame(g, 31, lastFrame * (maxHealth - attrs[32]) / maxHealth, screenX, screenY, 0);
                        } else if (effectSprite != null && effectSprite.getSource() != Game2.sheets[9]) {
                            effectSprite.setPosition(screenX, screenY);
                            effectSprite.paint();
                        }
                        GLLib.setClip(0, 0, 480, 320);
                        if (drawLockMarker) {
                            if (overlaySprite == null) {
                                overlaySprite = getOrCreateSprite(Game2.sheets[65], overlaySprite, 5, -1);
                            }
                            drawAttachedAt(overlaySprite, screenX, screenY, 0);
                        }
                        if ((Hud.popupTop != null || Hud.popupBottom != null) && !Game2.isEmptyRect(extraBounds)) {
                            int x = Game2.toScreenX(boundsAnchorX(0));
                            int y = Game2.toScreenY(boundsAnchorY(0));
                            // Popups are drawn while running and dropped to null once finished.
                            // The top popup sits 30 pixels above the bottom one.
                            if (Hud.popupTop != null) {
                                if (!Hud.popupTop.isFinished()) {
                                    drawAttachedAt(Hud.popupTop, x, y - 30, sprite.transform);
                                } else {
                                    Hud.popupTop = null;
                                }
                            }
                            if (Hud.popupBottom != null) {
                                if (!Hud.popupBottom.isFinished()) {
                                    drawAttachedAt(Hud.popupBottom, x, y, sprite.transform);
                                } else {
                                    Hud.popupBottom = null;
                                }
                            }
                        }
                        clipOffset = 0;
                        break;
                    }
                case 1:
                    {
                        boolean drawLockMarker;
                        if (target != null && target.kind == 4) {
                            int frame = getSheet().frameIndex(currentAnim(), currentFrame());
                            int height = getSheet().frameHeight(frame);
                            int visible = height - Game2.distance(this, target);
                            int clipY = screenY - height;
                            int clipH = height - visible / 2;
                            // This uses the same clip formula as the player, with no threshold
                            // event.
                            clipOffset = -(height - clipH) / 2;
                            if (clipOffset > 0) {
                                clipOffset = 0;
                            }
                            drawLockMarker = true;
                            GLLib.setClip(0, clipY, 480, clipH);
                        } else {
                            drawLockMarker = false;
                        }
                        if (currentAnim() != 94 && currentAnim() != 95) {
                            drawShadow(g);
                        }
                        if (!isFrozenState() && !isStunned()) {
                            // The colour shift is applied before the draw and removed right after,
                            // because the sheet is shared with other units.
                            applyColorShift(getSheet(), true, attrs[16]);
                        }
                        if (state != 34 && state != 13 && state != 14 && state != 17 && state != 18 && state != 35
                                && (!isFrozenState() || state == 20)) {
                            setPaletteSwap(false);
                        } else {
                            setPaletteSwap(true);
                        }
                        getSheet().setVariant(-1);
                        if (isHighlighted()) {
                            getSheet().setVariant(1);
                        }
                        drawAttached(sprite, sprite.transform);
                        applyColorShift(getSheet(), false, attrs[16]);
                        GLLib.setClip(0, 0, 480, 320);
                        if (drawLockMarker) {
                            if (overlaySprite == null) {
                                overlaySprite = getOrCreateSprite(Game2.sheets[65], overlaySprite, 5, 1);
                            }
                            drawAttachedAt(overlaySprite, screenX, screenY, 0);
                        } else if (overlaySprite != null && overlaySprite.getSource() == Game2.sheets[65]) {
                            overlaySprite = null;
                        }
                        clipOffset = 0;
                        if (effectSprite != null && !effectSprite.isFinished()) {
                            prepareBounds(0);
                            int x = Game2.toScreenX(boundsAnchorX(0));
                            int y = Game2.toScreenY(boundsAnchorY(0));
                            drawAttachedAt(effectSprite, x, y, sprite.transform);
                        }
                        if (overlaySprite != null && !drawLockMarker) {
                            prepareBounds(0);
                            int x = Game2.toScreenX(boundsAnchorX(0));
                            int y = Game2.toScreenY(boundsAnchorY(0));
                            drawAttachedAt(overlaySprite, x, y, sprite.transform);
                        }
                        if (isStunned() && !isDefeated()) {
                            drawStatus(g);
                            if (auxSprite == null) {
                                // Created lazily the first time the unit is shown stunned, then
                                // reused.
                                auxSprite = new Sprite(Game2.sheets[45], screenX, screenY);
                                auxSprite.setSequence(0);
                            }
                            if (auxSprite != null && !auxSprite.isFinished()) {
                                prepareBounds(0);
                                int x = Game2.toScreenX(boundsAnchorX(0));
                                int y = Game2.toScreenY(boundsAnchorY(0));
                                drawAttachedAt(auxSprite, x, y, sprite.transform);
                            }
                        }
                        break;
                    }
                case 2:
                    if (attrs[0] != 22 && attrs[0] != 23) {
                        if (effectSprite != null && state == 1) {
                            if (attrs[0] != 21 && attrs[0] != 11 && attrs[0] != 3 && attrs[0] != 4 && attrs[0] != 5
                                    && attrs[0] != 29) {
                                if (attrs[0] == 7) {
                                    if (effectSprite != null) {
                                        if (hasFlag(1)) {
                                            restartSprite(effectSprite, true);
                                        }
                                        effectSprite.setSequence(attrs[30]);
                                        effectSprite.setPosition(screenX, screenY);
                                        effectSprite.paint();
                                    }
                                } else {
                                    int trapType = attrs[0];
                                    // The trap is drawn only while its position is inside the view
                                    // and differs from the one stored in attrs[5] and attrs[6].
                                    if (Game2.isInside(posX, posY, Game2.viewRect)
                                            && (attrs[5] != posX || attrs[6] != posY)) {
                                        drawTrap(g, posX, posY, trapType);
                                        if (Game2.debugDraw) {
                                            int left = Game2.toScreenX(attrs[8]);
                                            int top = Game2.toScreenY(attrs[9]);
                                            int right = Game2.toScreenX(attrs[10]);
                                            int bottom = Game2.toScreenY(attrs[11]);
                                            // The debug box is drawn in red (0xFF0000).
                                            GLLib.setColor(16711680);
                                            GLLib.drawBox(left, top, right, bottom);
                                        }
                                    }
                                }
                            } else {
                                if (attrs[0] == 3) {
                                    if (Game2.player.elementMode == 17) {
                                        effectSprite.setPaletteIndex(1);
                                    } else if (Game2.player.elementMode == 18) {
                                        effectSprite.setPaletteIndex(2);
                                    } else if (Game2.player.elementMode == 19) {
                                        effectSprite.setPaletteIndex(3);
                                    }
                                }
                                effectSprite.setPosition(screenX, screenY);
                                effectSprite.paint();
                            }
                        }
                        if (sprite != null && (state == 3 || state == 4)) {
                            sprite.setPosition(screenX, screenY);
                            sprite.paint();
                        }
                        break;
                    }
                    // This is a return, not a break, so kind-2 units with attrs[0] of 22 or 23
                    // also skip the dirty-rect, overlap and controller steps at the end of paint.
                    return;
                case 3:
                case 15:
                case 29:
                case 32:
                    drawSprite();
                    break;
                case 4:
                    if (sprite.getSource() == Game2.sheets[6]) {
                        // Level types 0 and 6 force palette 0, and types 1 and 7 force palette 1.
                        // Any other type leaves palette unchanged.
                        if (Game2.levelType(Game2.currentLevel) != 0 && Game2.levelType(Game2.currentLevel) != 6) {
                            if (Game2.levelType(Game2.currentLevel) == 1 || Game2.levelType(Game2.currentLevel) == 7) {
                                palette = 1;
                                setPaletteSwap(false);
                            }
                        } else {
                            palette = 0;
                            setPaletteSwap(false);
                        }
                    }
                    drawShadow(g);
                    getSheet().setVariant(attrs[2]);
                    // The swap is turned off only when palette is above 0, but turned back on for
                    // any unit on sheet 0.
                    if (getSheet() == Game2.sheets[0] && palette > 0) {
                        setPaletteSwap(false);
                    }
                    drawSprite();
                    if (getSheet() == Game2.sheets[0]) {
                        setPaletteSwap(true);
                    }
                    if (effectSprite != null && !effectSprite.isFinished()) {
                        drawAttached(effectSprite, 0);
                    }
                    break;
                case 5:
                    sprite.getSource().setPalette(palette);
                    sprite.setPosition(attrs[1], attrs[2]);
                    if (!Game2.player.isPaused()) {
                        sprite.paint();
                    }
                    break;
                case 6:
                    drawSprite();
                    if (state == 1) {
                        drawAttached(overlaySprite, 0);
                        break;
                    }
                    if (state == 2) {
                        if (isAttached()) {
                            drawAttached(effectSprite, 0);
                            break;
                        }
                        // The effect sits at the midpoint between this unit and its linked unit.
                        // getLinked must not return null here.
                        Unit linked = getLinked();
                        int x = Game2.toScreenX((posX + linked.posX) / 2);
                        int y = Game2.toScreenY((linked.posY + posY) / 2);
                        drawAttachedAt(effectSprite, x, y, 0);
                    }
                    break;
                case 7:
                    switch (attrs[0]) {
                        case 43:
                            {
                                if (currentAnim() != 0 && currentAnim() != 3 || effectSprite == null) {
                                    break;
                                }
                                int step = 10;
                                if (currentAnim() == 0) {
                                    int tier = Game2.weaponTier(Game2.weaponOf(Game2.player.selectedSlot()));
                                    if (tier == 1) {
                                        step = 15;
                                    } else if (tier == 2) {
                                        step = 20;
                                    } else if (tier == 3) {
                                        step = 25;
                                    }
                                }
                                int rate = currentAnim() == 3 ? 10 : step;
                                effectSprite.setBlend(attrs[3]);
                                int frameCount = sprite.getFrameCount();
                                int frame = sprite.getFrame();
                                // The blend applied above uses last paint's attrs[3], and this
                                // line stores the value for the next paint. For example, weapon
                                // tier 2 gives a step of 20, so frame 3 stores 20*4+100 = 180.
                                attrs[3] = rate * (frame + 1) + 100;
                                // fade out towards the last frame
                                effectSprite.getSource().setAlpha(0, (frameCount - frame) * 178 / frameCount);
                                drawAttached(effectSprite, effectSprite.transform);
                                effectSprite.setBlend(-1);
                                effectSprite.getSource().setAlpha(0, 255);
                                // This break only leaves the inner switch, so the unit's own
                                // sprite is still painted below after the effect.
                                break;
                            }
                        default:
                            break;
                    }
                    if (this != null) {
                        sprite.getSource().setPalette(palette);
                        sprite.setPosition(screenX, screenY);
                        if (attrs[0] == 1) {
                            if (attrs[3] < 220 && attrs[3] > 0) {
                                cageSoundArmed = true;
                            }
                            // Sound 54 plays once, when attrs[3] is exactly 220 after having been
                            // between 1 and 219. It plays again only after attrs[3] drops back
                            // under 220.
                            if (attrs[3] == 220 && cageSoundArmed) {
                                Game2.playSound(54);
                                cageSoundArmed = false;
                            }
                        }
                        sprite.paint();
                    }
                    break;
                case 9:
                    {
                        if (attrs[7] == 2) {
                            screenX = Game2.toScreenX(Game2.player.posX);
                            screenY = Game2.toScreenY(Game2.player.posY);
                        } else if (attrs[7] == 4) {
                            screenX = Game2.toScreenX(posX);
                            // The unit is held on screen: past the left edge it is drawn at 30,
                            // and past the right edge at 450.
                            if (screenX < 0) {
                                screenX = 30;
                            } else if (screenX > 480) {
                                screenX = 450;
                            }
                            screenY = Game2.toScreenY(posY);
                        } else if (attrs[7] == 6) {
                            screenX = 240;
                            screenY = 60;
                        } else {
                            saveScreenPos();
                        }
                        if (Game2.sheets[12] == sprite.getSource() && (sprite.getAnim() == 122 || sprite.getAnim() == 139
                                || sprite.getAnim() == 140 || sprite.getAnim() == 142 || sprite.getAnim() == 111
                                || sprite.getAnim() == 242)) {
                            Game2.heroPoseSetThreeShown = true;
                        }
                        sprite.getSource().setPalette(palette);
                        sprite.setPosition(screenX, screenY);
                        int sheetIndex;
                        switch (Game2.currentRegion) {
                            case 0:
                                sheetIndex = 12;
                                break;
                            case 1:
                                sheetIndex = 57;
                                break;
                            case 2:
                                sheetIndex = 63;
                                break;
                            case 3:
                                sheetIndex = 64;
                                break;
                            case 4:
                                sheetIndex = 62;
                                break;
                            case 5:
                                sheetIndex = 56;
                                break;
                            case 10:
                                sheetIndex = 58;
                                break;
                            case 11:
                                sheetIndex = 60;
                                break;
                            case 15:
                                sheetIndex = 59;
                                break;
                            case 16:
                                sheetIndex = 61;
                                break;
                            default:
                                sheetIndex = 12;
                                break;
                        }
                        if (sprite.getAnim() != 139 && sprite.getAnim() != 140 && sprite.getAnim() != 142
                                && sprite.getAnim() != 152) {
                            sprite.paint();
                        } else {
                            // these animations are taken from the current region's sheet
                            Sprite regionSprite = new Sprite(Game2.sheets[sheetIndex], screenX, screenY);
                            regionSprite.playAnim(sprite.getAnim(), -1);
                            regionSprite.getSource().setPalette(palette);
                            regionSprite.paint();
                        }
                        if (effectSprite != null) {
                            effectSprite.paint();
                        }
                        if (currentAnim() == 52) {}
                        break;
                    }
                case 11:
                    // Positions carry 8 fractional bits, so shifting right by 8 gives the tile
                    // coordinate. Nothing is drawn where the tile is 0.
                    if (Game2.tileAt(posX >> 8, posY >> 8) != 0) {
                        drawAttached(sprite, sprite.transform);
                        drawAttached(effectSprite, sprite.transform);
                    }
                    break;
                case 12:
                    if (isLocked()) {
                        palette = 0;
                    } else {
                        palette = 1;
                    }
                    drawSprite();
                    if ((isOpening() || isClosing()) && state == 2) {
                        drawAttached(effectSprite, 0);
                    }
                    drawStatus(g);
                    break;
                case 14:
                    drawShadow(g);
                    sprite.getSource().setVariant(attrs[4]);
                    if (palette > 0) {
                        setPaletteSwap(false);
                    }
                    drawAttached(sprite, sprite.transform);
                    if (palette > 0) {
                        setPaletteSwap(true);
                    }
                    drawStatus(g);
                    if (effectSprite != null && !effectSprite.isFinished()) {
                        if (extraBounds == null) {
                            prepareBounds(0);
                        }
                        if (!Game2.isEmptyRect(extraBounds)) {
                            int x = Game2.toScreenX(boundsAnchorX(0));
                            int y = Game2.toScreenY(boundsAnchorY(0));
                            drawAttachedAt(effectSprite, x, y, sprite.transform);
                        }
                    }
                    break;
                case 16:
                    {
                        if (attrs[0] == 2) {
                            Game2.player.prepareBounds(0);
                            int centerX = hudX(centerX(Game2.player.extraBounds));
                            int centerY = hudY(centerY(Game2.player.extraBounds));
                            // The icon is centred on the player using half of bounds[0]. The label
                            // starts 4 pixels right of the centre.
                            int iconX = centerX - (bounds[0] >> 1);
                            int iconY = centerY - attrs[7];
                            int iconAnim = effectSprite.getAnim();
                            effectSprite.getSource().drawFrame(g, iconAnim, 0, iconX, iconY, 0);
                            boolean showCount;
                            String label;
                            switch (iconAnim) {
                                case 7:
                                    if (Game2.player.canStackPotions()) {
                                        label = "";
                                        showCount = true;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                                case 27:
                                    if (Game2.player.canStackKeys()) {
                                        label = "";
                                        showCount = true;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                                case 35:
                                    if (Game2.player.canStackBombs()) {
                                        label = "";
                                        showCount = true;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                                case 54:
                                    if (Game2.player.canStackArrows()) {
                                        label = "";
                                        showCount = true;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                                default:
                                    if (iconAnim != 3 && iconAnim != 70 && iconAnim != 74) {
                                        label = "x 1";
                                        showCount = false;
                                        break;
                                    }
                                    label = "";
                                    showCount = false;
                                    break;
                            }
                            // For the stackable icons, the label is replaced with the live count
                            // of the selected slot's item. Otherwise it stays empty or is "x 1".
                            if (showCount) {
                                int item = Hud.slotItem(Game2.player.selectedSlot());
                                int count = Game2.player.itemCount(item);
                                label = new StringBuffer().append("x ").append(count).toString();
                            }
                            int labelX = centerX + 4;
                            int labelY = centerY - attrs[7];
                            Game2.fonts[3].setPalette(4);
                            Game2.fonts[3].drawString(g, label, labelX, labelY, 6);
                            break;
                        }
                        sprite.setPosition(attrs[6], attrs[7]);
                        sprite.paint();
                        int iconX = attrs[6] + bounds[0];
                        int iconY = attrs[7] + bounds[1];
                        effectSprite.getSource().drawFrame(g, effectSprite.getAnim(), 0, iconX, iconY, 0);
                        int textX = attrs[6] + extraBounds[0];
                        int textY = attrs[7] + extraBounds[1];
                        String text = Game2.getString(attrs[8]);
                        short[] lines = Game2.fonts[5].wrapText(text, extraBounds[2], extraBounds[3]);
                        Game2.fonts[5].drawWrapped(g, text, lines, textX, textY, 0, lines[0], 3);
                        break;
                    }
                case 19:
                    sprite.getSource().setPalette(palette);
                    sprite.setPosition(screenX, screenY);
                    sprite.paint();
                    break;
                case 20:
                    if (attrs[10] > 0) {
                        palette = 1;
                    } else {
                        palette = 0;
                    }
                    drawAttached(sprite, sprite.transform);
                    if (Game2.levelType(Game2.currentLevel) == 8 && Game2.hintsEnabled && Game2.isTutorial()) {
                        Game2.focusedUnit = this;
                    }
                    break;
                case 22:
                    drawShadow(g);
                    if (state == 14 || state == 27 || state == 26 || state == 13) {
                        setPaletteSwap(true);
                    } else {
                        setPaletteSwap(false);
                    }
                    drawAttached(sprite, sprite.transform);
                    if (effectSprite != null && !effectSprite.isFinished()) {
                        prepareBounds(0);
                        int x = Game2.toScreenX(boundsAnchorX(0));
                        int y = Game2.toScreenY(boundsAnchorY(0));
                        drawAttachedAt(effectSprite, x, y, sprite.transform);
                    }
                    break;
                case 24:
                    {
                        drawAttached(sprite, sprite.transform);
                        boolean showPrompt;
                        // A negative attrs[11] never shows the prompt. Otherwise it shows when
                        // near the player, or when reachable and not yet opened.
                        if (attrs[11] >= 0) {
                            if (isNearPlayer()) {
                                showPrompt = true;
                            } else if (isReachable()) {
                                showPrompt = !isOpened();
                            } else {
                                showPrompt = false;
                            }
                        } else {
                            showPrompt = false;
                        }
                        if (showPrompt) {
                            showPrompt();
                        }
                        break;
                    }
                case 26:
                    drawSprite();
                    break;
                case 31:
                    sprite.getSource().setPalette(palette);
                    sprite.setPosition(screenX, screenY);
                    sprite.paint();
                    break;
                case 33:
                    if (attrs[0] == 1) {
                        // With attrs[0] equal to 1, the rectangle follows the world position and
                        // is hidden while the player is invisible.
                        screenX = GLLib.fromFixed(posX);
                        screenY = GLLib.fromFixed(posY);
                    }
                    if (attrs[0] == 1 && Game2.player.isInvisible()) {
                        break;
                    }
                    // A negative attrs[1] selects an opaque fill, and any other value selects an
                    // alpha fill.
                    if (attrs[1] < 0) {
                        GLLib.setColor(attrs[2]);
                        GLLib.fillRect(g, screenX, screenY, attrs[3], attrs[4]);
                        break;
                    }
                    GLLib.setAlphaColor(attrs[2]);
                    GLLib.fillAlphaRect(g, screenX, screenY, attrs[3], attrs[4]);
                    break;
                case 36:
                    drawSprite();
                    break;
                case 37:
                    drawSprite();
                    break;
                case 39:
                    if (sprite.getSource() == Game2.sheets[6]) {
                        if (Game2.levelType(Game2.currentLevel) != 0 && Game2.levelType(Game2.currentLevel) != 6) {
                            if (Game2.levelType(Game2.currentLevel) == 1 || Game2.levelType(Game2.currentLevel) == 7) {
                                palette = 1;
                                setPaletteSwap(false);
                            }
                        } else {
                            palette = 0;
                            setPaletteSwap(false);
                        }
                    }
                    // Sprites on sheet 6 always use palette index 0, whatever palette was computed
                    // above.
                    if (Game2.sheets[6] == sprite.getSource()) {
                        sprite.setPaletteIndex(0);
                    } else {
                        sprite.setPaletteIndex(palette);
                    }
                    sprite.setPosition(screenX + attrs[9], screenY + attrs[10]);
                    sprite.paint();
                    // Status is drawn only when bit 0x200 of attrs[4] is set, state is 0 and
                    // attrs[5] is positive.
                    if ((attrs[4] & 0x200) != 0 && state == 0 && attrs[5] > 0) {
                        drawStatus(g);
                    }
                    if (effectSprite != null && !effectSprite.isFinished()) {
                        int x = Game2.toScreenX(boundsAnchorX(3));
                        int y = Game2.toScreenY(boundsAnchorY(3));
                        drawAttachedAt(effectSprite, x, y, sprite.transform);
                    }
                    if (auxSprite != null) {
                        int x = Game2.toScreenX(centerX(bounds));
                        int y = Game2.toScreenY(centerY(bounds));
                        drawAttachedAt(auxSprite, x, y, sprite.transform);
                    }
                    break;
                case 40:
                    drawSprite();
                    break;
                case 41:
                    drawShadow(g);
                    if (isShown() && !hasFlag(64) && isActive() && !isHidden()) {
                        int current;
                        int maximum;
                        if (kind == 41) {
                            current = attrs[1];
                            maximum = attrs[2];
                        } else if (kind == 1) {
                            current = attrs[2];
                            maximum = attrs[4];
                        } else {
                            current = 0;
                            maximum = 0;
                        }
                        // Assumes attrs[2] is positive. In this branch kind is 41, so the values
                        // always come from attrs[1] and attrs[2].
                        int tenths = current * 10 / maximum;
                        // A full bar uses frame 0, and each missing tenth adds one. For example,
                        // 35 of 100 gives tenths 3 and frame 7, so sheet frame 106 is drawn. 5 of
                        // 100 rounds to tenths 0 but gets frame 9 instead of 10, so any remaining
                        // health still shows; only 0 shows frame 10.
                        int barFrame = current >= maximum ? 0 : tenths == 0 && current > 0 ? 9 : 10 - tenths;
                        Game2.sheets[17].paintFrame(g, barFrame + 99, screenX, screenY, 0);
                    }
                    drawSprite();
                    if (effectSprite != null && !effectSprite.isFinished() || overlaySprite != null) {
                        prepareBounds(0);
                        if (!Game2.isEmptyRect(extraBounds)) {
                            int x = Game2.toScreenX(boundsAnchorX(0));
                            int y = Game2.toScreenY(boundsAnchorY(0));
                            if (effectSprite != null && !effectSprite.isFinished()) {
                                drawAttachedAt(effectSprite, x, y, sprite.transform);
                            }
                            if (overlaySprite != null && !overlaySprite.isFinished()) {
                                drawAttachedAt(overlaySprite, x, y, sprite.transform);
                            }
                        }
                    }
                    if (auxSprite != null) {
                        int[] anchor = sprite.getAnchor(null, 0, 0);
                        if (anchor != null) {
                            // Anchor offsets are in pixels, so they are shifted into the 8-bit
                            // fixed-point world space before being added.
                            int anchorX = posX + (anchor[0] << 8);
                            int anchorY = (anchor[1] << 8) + posY;
                            int x = Game2.toScreenX(anchorX);
                            int y = Game2.toScreenY(anchorY);
                            drawAttachedAt(auxSprite, x, y, sprite.transform);
                        }
                    }
                    break;
                case 42:
                    drawCustom();
                    break;
                case 43:
                    drawSprite();
                    break;
                case 100:
                    depth = 100;
                    if (isActive()) {
                        if (attrs[0] == 6) {
                            // The indicator is not drawn in chapter 11 of level type 10 at the
                            // last step.
                            if (Game2.levelType(Game2.currentLevel) == 10 && Game2.chapter == 11
                                    && Game2.progress(Game2.chapter, Game2.mission) == Game2.stepCount(Game2.chapter) - 1) {
                                break;
                            }
                            drawIndicator(g, indicatorStyle);
                            break;
                        }
                        if (attrs[0] == 22) {}
                    }
                    break;
                case 109:
                    sprite.getSource().setPalette(palette);
                    if (attrs[6] == 3) {
                        sprite.setPosition(Game2.toScreenX(Game2.player.posX), Game2.toScreenY(Game2.player.posY));
                    } else {
                        sprite.setPosition(screenX, screenY);
                    }
                    sprite.paint();
                    break;
                case 114:
                    drawSprite();
                    break;
                case 200:
                    drawOverlay(GLLib.graphics);
                    break;
                case 201:
                    drawOverlay(GLLib.graphics);
                    break;
                case 203:
                    Sprite.drawAll(GLLib.graphics, 4);
                    break;
                default:
                    break;
            }
            // Dirty-rect and overlap work runs only when the player is not transitioning, is not
            // in state 74 with substate 51 to 53, and this unit is one of the listed kinds or has
            // flag 4096.
            if (!Game2.player.isTransitioning()
                    && (Game2.player.state != 74 || Game2.player.subState != 51 && Game2.player.subState != 52
                            && Game2.player.subState != 53)
                    && (kind == 0 || kind == 14 || kind == 15 || kind == 24 || kind == 11 || kind == 1 || kind == 41
                            || kind == 22 || hasFlag(4096))) {
                prepareBounds(3);
                int[] rect = bounds;
                if (accumulateDirty) {
                    rect = dirtyBounds = Game2.unionRect(dirtyBounds, bounds);
                }
                if (accumulateDirty && kind == 41) {
                    SpriteSheet sheet = Game2.sheets[17];
                    int[] frameRect = Game2.tempRect;
                    // frameRect works in whole pixels, so the position is shifted down by 8 and
                    // the result shifted back up before the union with fixed-point bounds.
                    sheet.frameRect(frameRect, 99, posX >> 8, posY >> 8, sprite.transform);
                    frameRect[0] <<= 8;
                    frameRect[1] <<= 8;
                    frameRect[2] <<= 8;
                    frameRect[3] <<= 8;
                    dirtyBounds = Game2.unionRect(dirtyBounds, Game2.tempRect);
                }
                if (accumulateDirty && kind == 0 && state != 56 && state != 55) {
                    Sprite body = Game2.player.auxSprite;
                    computeFrameBounds(body.getSource(), Game2.tempRect, body.getAnim(), body.getFrame(), posX, posY, 0);
                    dirtyBounds = Game2.unionRect(dirtyBounds, Game2.tempRect);
                }
                // Only units with depth from -10 to 49 are recorded, and at most 30 per pass.
                // dirtyRects must already hold at least 30 rows. The values are copied because
                // rect may be the shared bounds array, which is reused.
                if (depth >= -10 && depth < 50 && dirtyRectCount < 30) {
                    dirtyRects[dirtyRectCount][0] = rect[0];
                    dirtyRects[dirtyRectCount][1] = rect[1];
                    dirtyRects[dirtyRectCount][2] = rect[2];
                    dirtyRects[dirtyRectCount][3] = rect[3];
                    dirtyRectCount++;
                }
                // redraw overlapping units that must stay in front, clipped to the shared area
                for (int i = 0; i < overlapCount; i++) {
                    Unit other = Game2.units[overlapIndices[i]];
                    // Another unit is redrawn over this one only if it has flag 0x100, this unit
                    // does not win isHigherPriority, and both units have, or both lack, flag 1024.
                    if ((other.flags & 0x100) != 0 && !isHigherPriority(this, other)
                            && (hasFlag(1024) && other.hasFlag(1024) || !hasFlag(1024) && !other.hasFlag(1024))) {
                        other.prepareBounds(3);
                        int[] otherRect = other.bounds;
                        // The intersection is taken in world coordinates before converting to
                        // screen, and an empty or negative overlap draws nothing.
                        int left = Game2.toScreenX(GLLib.max(rect[0], otherRect[0]));
                        int top = Game2.toScreenY(GLLib.max(rect[1], otherRect[1]));
                        int right = Game2.toScreenX(GLLib.min(rect[2], otherRect[2]));
                        int bottom = Game2.toScreenY(GLLib.min(rect[3], otherRect[3]));
                        int width = right - left;
                        int height = bottom - top;
                        boolean overlaps;
                        if (width > 0 && height > 0) {
                            GLLib.setClip(left, top, width, height);
                            overlaps = true;
                        } else {
                            overlaps = false;
                        }
                        if (overlaps) {
                            other.saveScreenPos();
                            other.sprite.getSource().setPalette(other.palette);
                            other.sprite.setPosition(other.screenX, other.screenY);
                            other.sprite.paint();
                            // The full-screen clip is restored after each redraw, so the next
                            // overlap and later units are not drawn inside this clip.
                            GLLib.clipGraphics(GLLib.graphics, 0, 0, 480, 320);
                        }
                    }
                }
            }
            // The controller is drawn only while gameState is 18.
            if (controller != null && Game2.gameState == 18) {
                controller.draw();
            }
        }
    }

    /**
     * Keeps bit 0 of flags and of the sprite transform in step. Requires a sprite.
     */
    final void setFlipped(boolean flipped) {
        if (flipped) {
            flags |= 1;
            sprite.transform |= 1;
        } else {
            flags &= ~1;
            sprite.transform &= ~1;
        }
    }

    /**
     * A negative anim returns false and changes nothing. Otherwise a kind-9 companion is created
     * on first use, or the existing one is moved and reanimated.
     */
    final boolean attachCompanion(int anim, int x, int y) {
        boolean attached;
        if (anim < 0) {
            attached = false;
        } else if (companion == null) {
            short[] params = new short[15];
            params[0] = 9;
            params[1] = -1;
            // The coordinates are cast to short, so values outside -32768..32767 wrap.
            params[2] = (short) x;
            params[3] = (short) y;
            params[4] = (short) anim;
            params[7] = 50;
            params[8] = 50;
            params[9] = 0;
            params[10] = 0;
            params[11] = 0;
            params[5] = 0;
            params[6] = 100;
            params[13] = 0;
            params[14] = 0;
            Unit created = createActor(9, params);
            // If creation fails, companion stays null and false is returned, so a later call
            // retries the creation.
            if (created != null) {
                companion = created;
                // attrs[7] of 3 makes the companion take its screen position from its own saved
                // position in paint.
                companion.attrs[7] = 3;
                // The companion shares this unit's flag 1024, so the overlap pass treats both
                // units as the same layer.
                if (hasFlag(1024)) {
                    companion.addFlag(1024);
                }
                attached = true;
            } else {
                attached = false;
            }
        } else if (companion != null) {
            companion.setAnimation(anim, -1);
            // An existing companion takes x and y as given, without the short cast used at
            // creation.
            companion.posX = x;
            companion.posY = y;
            attached = true;
        } else {
            attached = false;
        }
        return attached;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }
}
