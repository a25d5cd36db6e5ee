/*
 * Draws one game actor per call and records where it was drawn, choosing its drawing by `kind`.
 * `render` first dispatches on `kind`, setting clip windows and painting the main, alternate,
 * effect and auxiliary sprites in a fixed order. For most on-screen kinds it then stores the
 * actor's bounds in the shared `pathRects` list and repaints overlapping flag-256 actors clipped
 * to the overlap. A later kind-201 actor reads `pathRects` to redraw foreground tiles over those
 * areas, so it must render after the actors it covers. `spawnChild` creates or moves a kind-9
 * helper actor, and `setFlagged` keeps bit 1 equal on the actor and its sprite.
 */
package com.solsatra.android.GAND.GloftSPHF.S400x240;

import app.graphics.Graphics;

class Actor {
    /**
     * When set at the start of `render`, `cachedRect` is zeroed and the flag cleared. While it
     * stays set, the end-of-render bookkeeping merges bounds into `cachedRect` instead of using
     * this actor's bounds alone.
     */
    private static boolean dirty;
    /**
     * Shared by all kind-7 actors with `params[0] == 1`. It is set while `params[3]` is strictly
     * between 0 and 220, and consumed when `params[3]` reaches exactly 220, so sound 54 plays once
     * per climb to 220.
     */
    private static boolean pendingUnlock = false;
    /**
     * Rectangles in world units (8 fractional bits), one per recorded actor, filled at the end of
     * `render` and read by kind 201. `pathCount` is how many are valid; recording stops at 30.
     */
    private static int[][] pathRects;
    private static int pathCount;
    private static int activeCount = 0;
    /**
     * Indices into `GameWorld.actors` scanned at the end of `render` for flag-256 actors to
     * repaint over the current one; only the first `activeCount` entries are read.
     */
    private static short[] activeIndices = new short[500];
    /**
     * Running union of recorded bounds while `dirty` is set; replaced, not mutated, by each
     * `GameWorld.unionRect` call.
     */
    private static int[] cachedRect = new int[4];
    /**
     * Number passed to `drawBanner` by kind-100 actors with `params[0] == 6`.
     */
    public static int bonusTotal;
    int state;
    int prevState;
    int kind;
    int posX;
    int posY;
    int screenX;
    int screenY;
    /**
     * Set during the clipped draws of kinds 0 and 1, never above 0, and reset to 0 once those
     * kinds finish drawing.
     */
    private int heightOffset;
    int flags;
    int[] params;
    int[] bounds = new int[4];
    int[] altBounds;
    /**
     * Cell selected before painting in several kinds. Kinds 0, 4 and 14 also use a value above 0
     * to trigger the `setHidden(false)`/`setHidden(true)` pair around the draw.
     */
    private int animFrame2;
    /**
     * Bounds are recorded into `pathRects` only while this is in [-10, 50). Kind 100 sets it to
     * 100, which keeps such actors out of the list.
     */
    int cooldown3;
    SpriteEngine sprite;
    SpriteEngine altSprite;
    SpriteEngine effectSprite;
    SpriteEngine auxSprite;
    Effect effect;
    Actor child;
    Actor target;
    /**
     * Starts true and is written only by `setEnabled`.
     */
    private boolean active = true;

    public final void render(Graphics g) {
        int offY;
        if (this.sprite != null) {
            // Raises world-level flags when the bank-10 sprite is on one of the listed sequences;
            // `render` only sets them and never clears them.
            if (GameWorld.spriteBank[10] == this.sprite.getSprite() && (this.sprite.getSequence() == 239 || this.sprite.getSequence() == 116 || this.sprite.getSequence() == 152 || this.sprite.getSequence() == 127)) {
                GameWorld.specialSeqDrawn = true;
            }
            if (GameWorld.spriteBank[10] == this.sprite.getSprite() && (this.sprite.getSequence() == 33 || this.sprite.getSequence() == 161 || this.sprite.getSequence() == 197 || this.sprite.getSequence() == 162)) {
                GameWorld.altSeqDrawn = true;
            }
        }
        // Refreshes `screenX`/`screenY` from the world position for every kind except 110. Kind 9
        // may overwrite them again below.
        if (this.kind != 110) {
            saveScreenPos();
        }
        if (this == null) {
            return;
        }
        // Clears the accumulator once and drops the flag, so a new union starts from an empty
        // rectangle.
        if (dirty) {
            cachedRect[0] = 0;
            cachedRect[2] = 0;
            cachedRect[1] = 0;
            cachedRect[3] = 0;
            dirty = false;
        }
        switch (this.kind) {
            case 0:
                boolean shouldFlash = false;
                // Partial clipping for kind 0: when the player's secondary target is not kind 104,
                // only a band above `screenY` stays visible, and its height shrinks as depth
                // grows.
                if (GameWorld.player.secondaryTarget != null) {
                    if (GameWorld.player.secondaryTarget.kind != 104) {
                        int maxY = getTileLayer().getAnimFrame(getCellX(), getCellY());
                        offY = getTileLayer().getFrameHeight(maxY);
                        // Example: frame height 40 and depth 20 give diff 20, clipH 40 - 10 = 30
                        // and heightOffset -5. A depth larger than 40 gives clipH above 40 and a
                        // positive offset, which is clamped to 0.
                        int diff = offY - GameWorld.depthBetween(GameWorld.player, GameWorld.player.secondaryTarget);
                        int clipY = GameWorld.player.screenY - offY;
                        int clipH = offY - (diff / 2);
                        this.heightOffset = -(offY - clipH) / 2;
                        if (this.heightOffset > 0) {
                            this.heightOffset = 0;
                        }
                        // Below -14 the depth is too great: the player gets 9999 damage unless
                        // invincible, and no effect sprite is drawn. State 3 is exempt. Example:
                        // depth -40 gives diff 80, clipH 0 and offset -20.
                        if (this.heightOffset > -14 || this.state == 3) {
                            shouldFlash = true;
                        } else {
                            if (!GameWorld.invincible) {
                                GameWorld.player.takeDamage(null, 9999, 0);
                            }
                            shouldFlash = false;
                        }
                        // The clip window starts `offY` above the player's screen Y and spans the
                        // full 400-pixel width, so the drawing below shows only the top clipH
                        // rows.
                        GLLib.setClip(0, clipY, 400, clipH);
                    } else {
                        // For a kind-104 target, clipping uses that target's world bounds
                        // converted to screen space, so the player is drawn only inside the
                        // target's rectangle.
                        int clipLeft = GameWorld.toScreenX(GameWorld.player.secondaryTarget.bounds[0]);
                        int clipTop = GameWorld.toScreenY(GameWorld.player.secondaryTarget.bounds[1]);
                        int clipRight = GameWorld.toScreenX(GameWorld.player.secondaryTarget.bounds[2]);
                        int clipBottom = GameWorld.toScreenY(GameWorld.player.secondaryTarget.bounds[3]);
                        shouldFlash = false;
                        GLLib.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    }
                }
                if (isSelectable()) {
                    GameWorld.player.auxSprite.setPosition(GameWorld.player.screenX, GameWorld.player.screenY);
                    GameWorld.player.auxSprite.paint();
                }
                renderShadow(g);
                // Either flash state forces cell 4; otherwise the cell comes from `params[2]`.
                if (GameWorld.player.isFlashOnAlt()) {
                    setHidden(false);
                    this.animFrame2 = 4;
                } else if (GameWorld.player.isFlashOn()) {
                    setHidden(false);
                    this.animFrame2 = 4;
                } else {
                    this.animFrame2 = this.params[2];
                }
                TileMapRenderer tmr = getTileLayer();
                tmr.setRemapIndex(this.params[1]);
                if (this.animFrame2 > 0) {
                    setHidden(false);
                }
                boolean flashCheck = true;
                // While hurt, the body is drawn when the frame counter mod 4 is 0, 1 or 2 and
                // skipped on 3, giving a blink.
                if (GameWorld.player.hurtTimer > 0) {
                    if (GLLib.frameCounter % 4 <= 2) {
                        flashCheck = true;
                    } else {
                        flashCheck = false;
                    }
                }
                if (flashCheck) {
                    syncAnimator();
                }
                // After drawing, `setHidden(true)` is applied again whenever it was cleared above
                // for `animFrame2` or a flash.
                if (this.animFrame2 > 0) {
                    setHidden(true);
                }
                if (GameWorld.player.isFlashOnAlt()) {
                    setHidden(true);
                } else if (GameWorld.player.isFlashOn() && !GameWorld.player.isPhaseTwo()) {
                    setHidden(true);
                }
                if (this.state == 72) {
                    TileMapRenderer ur = GameWorld.spriteBank[10];
                    int maxFrame = ur.layerCellCount(31) - 1;
                    int maxCd = GameWorld.player.getSlotFieldC();
                    // The cell counts down as `params[32]` rises toward `getSlotFieldC()`, which
                    // must be nonzero. Example: 11 cells gives maxFrame 10; with maxCd 100 and
                    // `params[32]` 25, cell 10*75/100 = 7.
                    ur.drawItemAt(g, 31, maxFrame * (maxCd - this.params[32]) / maxCd, this.screenX, this.screenY, 0);
                } else if (this.altSprite != null && this.altSprite.getSprite() != GameWorld.spriteBank[8]) {
                    this.altSprite.setPosition(this.screenX, this.screenY);
                    this.altSprite.paint();
                }
                // Restores the full 400x240 clip before overlays, so effects and auras are not cut
                // by the clip window.
                GLLib.setClip(0, 0, 400, 240);
                if (shouldFlash) {
                    // The bank-21 effect sprite is created lazily on first need and then reused on
                    // later frames.
                    if (this.effectSprite == null) {
                        this.effectSprite = obtainSprite(GameWorld.spriteBank[21], this.effectSprite, 5, -1);
                    }
                    placeSpriteAt(this.effectSprite, this.screenX, this.screenY, 0);
                }
                // Auras are static on `PlayerActor` and drawn at the centre of bounds set 0, the
                // upper one 30 pixels higher. A finished aura is dropped to null, so later frames
                // skip it.
                if ((PlayerActor.upperAura != null || PlayerActor.lowerAura != null) && !GameWorld.isRectEmpty(this.altBounds)) {
                    int aurMidX = GameWorld.toScreenX(centerX(0));
                    int aurMidY = GameWorld.toScreenY(centerY(0));
                    if (PlayerActor.upperAura != null) {
                        if (!PlayerActor.upperAura.isFinished()) {
                            placeSpriteAt(PlayerActor.upperAura, aurMidX, aurMidY - 30, this.sprite.flags);
                        } else {
                            PlayerActor.upperAura = null;
                        }
                    }
                    if (PlayerActor.lowerAura != null) {
                        if (!PlayerActor.lowerAura.isFinished()) {
                            placeSpriteAt(PlayerActor.lowerAura, aurMidX, aurMidY, this.sprite.flags);
                        } else {
                            PlayerActor.lowerAura = null;
                        }
                    }
                }
                this.heightOffset = 0;
                break;
            case 1:
                boolean railGun = false;
                // The same clip arithmetic as kind 0, applied against a kind-4 target, but with no
                // damage threshold.
                if (this.target != null && this.target.kind == 4) {
                    int id = getTileLayer().getAnimFrame(getCellX(), getCellY());
                    int pfn = getTileLayer().getFrameHeight(id);
                    int pd = pfn - GameWorld.depthBetween(this, this.target);
                    int ey = this.screenY - pfn;
                    int clipH = pfn - (pd / 2);
                    this.heightOffset = -(pfn - clipH) / 2;
                    if (this.heightOffset > 0) {
                        this.heightOffset = 0;
                    }
                    railGun = true;
                    GLLib.setClip(0, ey, 400, clipH);
                }
                // Shadows are skipped when the cell X is 94 or 95.
                if (getCellX() != 94 && getCellX() != 95) {
                    renderShadow(g);
                }
                // `applyFlip(..., true)` before the body and `applyFlip(..., false)` after bracket
                // the body draw only.
                if (!isTargetReady() && !isCategoryFourActive()) {
                    applyFlip(getTileLayer(), true);
                }
                boolean skipMain = false;
                if (this.state == 34 || this.state == 13 || this.state == 14 || this.state == 17 || this.state == 18) {
                    skipMain = true;
                }
                if (this.state == 35) {
                    skipMain = true;
                }
                // The listed states, and a ready target outside state 20, draw the body with
                // `setHidden(true)`; every other case clears it.
                if (skipMain || (isTargetReady() && this.state != 20)) {
                    setHidden(true);
                } else {
                    setHidden(false);
                }
                TileMapRenderer tmr2 = getTileLayer();
                // The remap index is reset to -1 every frame before category two may set 1, so a
                // previous frame's remap does not carry over.
                tmr2.setRemapIndex(-1);
                if (isCategoryTwo()) {
                    getTileLayer().setRemapIndex(1);
                }
                placeSprite(this.sprite, this.sprite.flags);
                applyFlip(getTileLayer(), false);
                GLLib.setClip(0, 0, 400, 240);
                if (railGun) {
                    if (this.effectSprite == null) {
                        this.effectSprite = obtainSprite(GameWorld.spriteBank[21], this.effectSprite, 5, 1);
                    }
                    placeSpriteAt(this.effectSprite, this.screenX, this.screenY, 0);
                } else if (this.effectSprite != null && this.effectSprite.getSprite() == GameWorld.spriteBank[21]) {
                    this.effectSprite = null;
                }
                this.heightOffset = 0;
                // Each overlay is centred on bounds set 0, refreshed by `updateBounds(0)` before
                // the centre is read.
                if (this.altSprite != null && !this.altSprite.isFinished()) {
                    updateBounds(0);
                    int px = GameWorld.toScreenX(centerX(0));
                    int py = GameWorld.toScreenY(centerY(0));
                    placeSpriteAt(this.altSprite, px, py, this.sprite.flags);
                }
                if (this.effectSprite != null && !railGun) {
                    updateBounds(0);
                    int px2 = GameWorld.toScreenX(centerX(0));
                    int py2 = GameWorld.toScreenY(centerY(0));
                    placeSpriteAt(this.effectSprite, px2, py2, this.sprite.flags);
                }
                // The health bar and auxiliary overlay are shown only for category-four actors
                // that are not attacking.
                if (isCategoryFourActive() && !isAttackingState()) {
                    paintHealthBar(g);
                    if (this.auxSprite != null && !this.auxSprite.isFinished()) {
                        updateBounds(0);
                        int abX = GameWorld.toScreenX(centerX(0));
                        int abY = GameWorld.toScreenY(centerY(0));
                        placeSpriteAt(this.auxSprite, abX, abY, this.sprite.flags);
                    }
                }
                break;
            case 2:
                // Returning here also skips the bounds recording and the effect paint at the end
                // of `render`.
                if (this.params[0] == 22 || this.params[0] == 23) {
                    return;
                }
                if (this.altSprite != null && this.state == 1) {
                    if (this.params[0] == 21 || this.params[0] == 11 || this.params[0] == 3 || this.params[0] == 4 || this.params[0] == 5 || this.params[0] == 29) {
                        // Palette follows the player's slot for types 3: slot 17, 18 or 19 selects
                        // palette 1, 2 or 3; other slots leave the previous palette.
                        if (this.params[0] == 3) {
                            if (GameWorld.player.slotIndex == 17) {
                                this.altSprite.setPaletteIndex(1);
                            } else if (GameWorld.player.slotIndex == 18) {
                                this.altSprite.setPaletteIndex(2);
                            } else if (GameWorld.player.slotIndex == 19) {
                                this.altSprite.setPaletteIndex(3);
                            }
                        }
                        this.altSprite.setPosition(this.screenX, this.screenY);
                        this.altSprite.paint();
                    } else if (this.params[0] == 7) {
                        if (this.altSprite != null) {
                            if (hasFlag(1)) {
                                this.altSprite.flags |= 1;
                            }
                            this.altSprite.setSequenceDefault(this.params[30]);
                            this.altSprite.setPosition(this.screenX, this.screenY);
                            this.altSprite.paint();
                        }
                    } else {
                        int pm = this.params[0];
                        // Other types draw only when in view and when the position differs from
                        // (`params[5]`, `params[6]`); the debug line runs from (`params[8]`,
                        // `params[9]`) to (`params[10]`, `params[11]`).
                        if (GameWorld.isInView(this.posX, this.posY, GameWorld.camera) && (this.params[5] != this.posX || this.params[6] != this.posY)) {
                            drawEffect(g, this.posX, this.posY, pm);
                            if (GameWorld.debugDraw) {
                                int lineSX = GameWorld.toScreenX(this.params[8]);
                                int lineSY = GameWorld.toScreenY(this.params[9]);
                                int lineEX = GameWorld.toScreenX(this.params[10]);
                                int lineEY = GameWorld.toScreenY(this.params[11]);
                                GLLib.setColor(16711680);
                                GLLib.drawLine(lineSX, lineSY, lineEX, lineEY);
                            }
                        }
                    }
                }
                // The main sprite of kind 2 is shown only in states 3 and 4.
                if (this.sprite != null && (this.state == 3 || this.state == 4)) {
                    this.sprite.setPosition(this.screenX, this.screenY);
                    this.sprite.paint();
                }
                break;
            case 3:
            case 15:
            case 29:
            case 32:
                syncAnimator();
                break;
            case 4:
                // Bank-5 sprites take their cell from the level type: types 0 and 6 use 0, types 1
                // and 7 use 1, and other types keep the current value.
                if (this.sprite.getSprite() == GameWorld.spriteBank[5]) {
                    if (GameWorld.levelTypeOf(GameWorld.levelId) == 0 || GameWorld.levelTypeOf(GameWorld.levelId) == 6) {
                        this.animFrame2 = 0;
                        setHidden(false);
                    } else if (GameWorld.levelTypeOf(GameWorld.levelId) == 1 || GameWorld.levelTypeOf(GameWorld.levelId) == 7) {
                        this.animFrame2 = 1;
                        setHidden(false);
                    }
                }
                renderShadow(g);
                TileMapRenderer tmr3 = getTileLayer();
                tmr3.setRemapIndex(this.params[2]);
                // The `setHidden(false)`/`setHidden(true)` pair around the draw applies only when
                // the layer is bank 0.
                if (getTileLayer() == GameWorld.spriteBank[0] && this.animFrame2 > 0) {
                    setHidden(false);
                }
                syncAnimator();
                if (getTileLayer() == GameWorld.spriteBank[0]) {
                    setHidden(true);
                }
                if (this.altSprite != null && !this.altSprite.isFinished()) {
                    placeSprite(this.altSprite, 0);
                }
                break;
            case 5:
                SpriteEngine sparkle = this.sprite;
                TileMapRenderer tmr4 = sparkle.getSprite();
                tmr4.selectCell(this.animFrame2);
                // Kind 5 uses screen coordinates stored in `params[1]` and `params[2]` directly,
                // not the refreshed `screenX`/`screenY`.
                sparkle.setPosition(this.params[1], this.params[2]);
                // The sparkle is suppressed while the player has item C.
                if (!GameWorld.player.hasItemC()) {
                    sparkle.paint();
                }
                break;
            case 6:
                syncAnimator();
                if (this.state == 1) {
                    placeSprite(this.effectSprite, 0);
                } else if (this.state == 2) {
                    if (isNullType()) {
                        placeSprite(this.altSprite, 0);
                    } else {
                        // For an owned actor the effect sits halfway between the two world
                        // positions. Example: posX 1000 and owner posX 3000 place it at 2000.
                        Actor owner = getOwner();
                        int fmx = GameWorld.toScreenX((this.posX + owner.posX) / 2);
                        placeSpriteAt(this.altSprite, fmx, GameWorld.toScreenY((this.posY + owner.posY) / 2), 0);
                    }
                }
                break;
            case 7:
                switch (this.params[0]) {
                    case 25:
                        if ((getCellX() == 0 || getCellX() == 3) && this.altSprite != null) {
                            int orb = 10;
                            // Scale per frame: 10 by default. Cell 0 uses the upgrade level of the
                            // player's current item (levels 1, 2 and 3 give 15, 20 and 25); cell 3
                            // always uses 10.
                            if (getCellX() == 0) {
                                int iSlot = GameWorld.itemForSlot(GameWorld.player.getSlotIndex());
                                int gLevel = GameWorld.upgradeLevel(iSlot);
                                if (gLevel == 1) {
                                    orb = 15;
                                } else if (gLevel == 2) {
                                    orb = 20;
                                } else if (gLevel == 3) {
                                    orb = 25;
                                }
                            }
                            if (getCellX() == 3) {
                                orb = 10;
                            }
                            // The sound id is set from the value computed on the previous call,
                            // before `params[3]` is updated below.
                            this.altSprite.setSoundId(this.params[3]);
                            int totalF = this.sprite.getFrameCount();
                            int currF = this.sprite.getFrame();
                            // Example: frame 2 with scale 15 gives (2+1)*15+100 = 145.
                            this.params[3] = (currF + 1) * orb + 100;
                            // Alpha fades with progress: 10 frames at frame 2 give (10-2)*178/10 =
                            // 142, down to 17 at the last frame.
                            this.altSprite.getSprite().setPaletteAlpha(0, ((totalF - currF) * 178) / totalF);
                            placeSprite(this.altSprite, this.altSprite.flags);
                            this.altSprite.setSoundId(-1);
                            // Sound id and alpha are restored right after painting because the
                            // renderer behind `altSprite` may be used by other sprites.
                            this.altSprite.getSprite().setPaletteAlpha(0, 255);
                            // This `break` leaves only the inner switch, so the main sprite below
                            // is still drawn.
                            break;
                        }
                        break;
                }
                if (this != null) {
                    SpriteEngine sparkle2 = this.sprite;
                    TileMapRenderer tmr5 = sparkle2.getSprite();
                    tmr5.selectCell(this.animFrame2);
                    sparkle2.setPosition(this.screenX, this.screenY);
                    // For type 1, the unlock sound fires once when `params[3]` lands on exactly
                    // 220 after being seen in (0, 220).
                    if (this.params[0] == 1) {
                        if (this.params[3] < 220 && this.params[3] > 0) {
                            pendingUnlock = true;
                        }
                        if (this.params[3] == 220 && pendingUnlock) {
                            GameWorld.playSound(54);
                            pendingUnlock = false;
                        }
                    }
                    sparkle2.paint();
                }
                break;
            case 9:
                // `params[7]` chooses placement: 2 follows the player, 4 keeps the X on screen, 6
                // fixes it at (200, 60), and anything else, including 3 set by `spawnChild`, uses
                // the saved screen position.
                if (this.params[7] == 2) {
                    this.screenX = GameWorld.toScreenX(GameWorld.player.posX);
                    this.screenY = GameWorld.toScreenY(GameWorld.player.posY);
                } else if (this.params[7] == 4) {
                    this.screenX = GameWorld.toScreenX(this.posX);
                    if (this.screenX < 0) {
                        this.screenX = 30;
                    } else if (this.screenX > 400) {
                        this.screenX = 370;
                    }
                    this.screenY = GameWorld.toScreenY(this.posY);
                } else if (this.params[7] == 6) {
                    this.screenX = 200;
                    this.screenY = 60;
                } else {
                    saveScreenPos();
                }
                if (GameWorld.spriteBank[10] == this.sprite.getSprite() && (this.sprite.getSequence() == 122 || this.sprite.getSequence() == 139 || this.sprite.getSequence() == 140 || this.sprite.getSequence() == 142 || this.sprite.getSequence() == 111 || this.sprite.getSequence() == 242)) {
                    GameWorld.overlaySeqDrawn = true;
                }
                SpriteEngine sparkle3 = this.sprite;
                TileMapRenderer tmr6 = sparkle3.getSprite();
                tmr6.selectCell(this.animFrame2);
                sparkle3.setPosition(this.screenX, this.screenY);
                // World types without a case keep bank 10.
                int spriteID = 10;
                switch (GameWorld.worldType) {
                    case 0:
                        spriteID = 10;
                        break;
                    case 1:
                        spriteID = 48;
                        break;
                    case 2:
                        spriteID = 50;
                        break;
                    case 3:
                        spriteID = 55;
                        break;
                    case 4:
                        spriteID = 49;
                        break;
                    case 5:
                        spriteID = 47;
                        break;
                    case 10:
                        spriteID = 51;
                        break;
                    case 11:
                        spriteID = 53;
                        break;
                    case 15:
                        spriteID = 52;
                        break;
                    case 16:
                        spriteID = 54;
                        break;
                }
                // These sequences are painted through a new sprite built each frame from the
                // world-specific bank, not through `this.sprite`.
                if (this.sprite.getSequence() == 139 || this.sprite.getSequence() == 140 || this.sprite.getSequence() == 142 || this.sprite.getSequence() == 152) {
                    SpriteEngine headSprite = new SpriteEngine(GameWorld.spriteBank[spriteID], this.screenX, this.screenY);
                    headSprite.setSequence(this.sprite.getSequence(), -1);
                    TileMapRenderer ur2 = headSprite.getSprite();
                    ur2.selectCell(this.animFrame2);
                    headSprite.paint();
                } else {
                    this.sprite.paint();
                }
                if (this.altSprite != null) {
                    this.altSprite.paint();
                }
                if (getCellX() == 52) {
                }
                break;
            case 11:
                // Positions are shifted right 8 to drop the fractional bits; both sprites are
                // drawn only where that tile is nonzero.
                if (GameWorld.tileAt(this.posX >> 8, this.posY >> 8) != 0) {
                    placeSprite(this.sprite, this.sprite.flags);
                    placeSprite(this.altSprite, this.sprite.flags);
                }
                break;
            case 12:
                // Cell 0 when idle, cell 1 otherwise.
                if (isIdle()) {
                    this.animFrame2 = 0;
                } else {
                    this.animFrame2 = 1;
                }
                syncAnimator();
                if ((isOpening() || isClosing()) && this.state == 2) {
                    placeSprite(this.altSprite, 0);
                }
                paintHealthBar(g);
                break;
            case 14:
                renderShadow(g);
                TileMapRenderer tmr7 = this.sprite.getSprite();
                tmr7.setRemapIndex(this.params[4]);
                if (this.animFrame2 > 0) {
                    setHidden(false);
                }
                placeSprite(this.sprite, this.sprite.flags);
                if (this.animFrame2 > 0) {
                    setHidden(true);
                }
                paintHealthBar(g);
                if (this.altSprite != null && !this.altSprite.isFinished()) {
                    // Bounds are computed here only if `altBounds` was never set, so an existing
                    // rectangle is reused as is.
                    if (this.altBounds == null) {
                        updateBounds(0);
                    }
                    if (!GameWorld.isRectEmpty(this.altBounds)) {
                        int px3 = GameWorld.toScreenX(centerX(0));
                        int py3 = GameWorld.toScreenY(centerY(0));
                        placeSpriteAt(this.altSprite, px3, py3, this.sprite.flags);
                    }
                }
                break;
            case 16:
                if (this.params[0] == 2) {
                    GameWorld.player.updateBounds(0);
                    int mx = tileOffsetX(centerX(GameWorld.player.altBounds));
                    int my = tileOffsetY(centerY(GameWorld.player.altBounds));
                    // The icon is centred using half of `bounds[0]` and lifted by `params[7]`,
                    // relative to the centre of the player's bounds.
                    int tileBaseX = mx - (this.bounds[0] >> 1);
                    int tileBaseY = my - this.params[7];
                    int seq = this.altSprite.getSequence();
                    this.altSprite.getSprite().drawItemAt(g, seq, 0, tileBaseX, tileBaseY, 0);
                    boolean tryToDraw = false;
                    String squadStr = "";
                    switch (seq) {
                        case 3:
                        case 70:
                        case 74:
                            squadStr = "";
                            break;
                        case 7:
                            if (GameWorld.player.isFirstGroup()) {
                                squadStr = "";
                                tryToDraw = true;
                                break;
                            } else {
                                squadStr = "";
                                break;
                            }
                        case 27:
                            if (GameWorld.player.isSecondGroup()) {
                                squadStr = "";
                                tryToDraw = true;
                                break;
                            } else {
                                squadStr = "";
                                break;
                            }
                        case 35:
                            if (GameWorld.player.isThirdGroup()) {
                                squadStr = "";
                                tryToDraw = true;
                                break;
                            } else {
                                squadStr = "";
                                break;
                            }
                        case 54:
                            if (GameWorld.player.isFifthGroup()) {
                                squadStr = "";
                                tryToDraw = true;
                                break;
                            } else {
                                squadStr = "";
                                break;
                            }
                        default:
                            squadStr = "x 1";
                            break;
                    }
                    // When the player's group matches the icon's sequence, the label shows the
                    // bonus-adjusted cost of the current slot. Unlisted sequences show "x 1".
                    if (tryToDraw) {
                        squadStr = "x " + GameWorld.player.applyClassBonusB(PlayerActor.getSlotCost(GameWorld.player.getSlotIndex()));
                    }
                    GameWorld.fonts[3].setPalette(4);
                    GameWorld.fonts[3].drawString(g, squadStr, mx + 4, my - this.params[7], (1 << 1) | (1 << 2));
                    // Leaves the case so the panel drawing below is reserved for other `params[0]`
                    // values.
                    break;
                }
                // Panel mode: the frame at (`params[6]`, `params[7]`), the item icon offset by
                // `bounds[0..1]`, and text offset by `altBounds[0..1]`, wrapped to the width in
                // `altBounds[2]`.
                this.sprite.setPosition(this.params[6], this.params[7]);
                this.sprite.paint();
                int itemX = this.params[6] + this.bounds[0];
                int itemY = this.params[7] + this.bounds[1];
                this.altSprite.getSprite().drawItemAt(g, this.altSprite.getSequence(), 0, itemX, itemY, 0);
                int textX = this.params[6] + this.altBounds[0];
                int textY = this.params[7] + this.altBounds[1];
                String priceStr = GameWorld.getText(this.params[8]);
                short[] nArr = GameWorld.fonts[5].wrapText(priceStr, this.altBounds[2]);
                GameWorld.fonts[5].drawWrappedText(g, priceStr, nArr, textX, textY, 0, nArr[0], 3);
                break;
            case 19:
                SpriteEngine sparkle4 = this.sprite;
                TileMapRenderer tmr8 = sparkle4.getSprite();
                tmr8.selectCell(this.animFrame2);
                sparkle4.setPosition(this.screenX, this.screenY);
                sparkle4.paint();
                break;
            case 20:
                // Cell 1 while `params[10]` is positive, else cell 0.
                if (this.params[10] > 0) {
                    this.animFrame2 = 1;
                } else {
                    this.animFrame2 = 0;
                }
                placeSprite(this.sprite, this.sprite.flags);
                // In level type 8, with hints enabled and one pending, this actor becomes the
                // focused actor every frame it is drawn.
                if (GameWorld.levelTypeOf(GameWorld.levelId) == 8 && GameWorld.hintsEnabled && GameWorld.isHintPending()) {
                    GameWorld.focusedActor = this;
                }
                break;
            case 22:
                renderShadow(g);
                boolean hideFlag = false;
                // These four states draw with `setHidden(true)`; all others clear it.
                if (this.state == 14 || this.state == 27 || this.state == 26 || this.state == 13) {
                    hideFlag = true;
                }
                if (hideFlag) {
                    setHidden(true);
                } else {
                    setHidden(false);
                }
                placeSprite(this.sprite, this.sprite.flags);
                if (this.altSprite != null && !this.altSprite.isFinished()) {
                    updateBounds(0);
                    int px4 = GameWorld.toScreenX(centerX(0));
                    int py4 = GameWorld.toScreenY(centerY(0));
                    placeSpriteAt(this.altSprite, px4, py4, this.sprite.flags);
                }
                break;
            case 24:
                placeSprite(this.sprite, this.sprite.flags);
                boolean showRope = false;
                // The pull line needs `params[11] >= 0` and either a passive actor or an active
                // one that is not dashing.
                if (this.params[11] >= 0) {
                    if (isPassive()) {
                        showRope = true;
                    } else if (isActive()) {
                        if (!isDashing()) {
                            showRope = true;
                        } else {
                            showRope = false;
                        }
                    } else {
                        showRope = false;
                    }
                } else {
                    showRope = false;
                }
                if (showRope) {
                    drawPull();
                }
                break;
            case 26:
                syncAnimator();
                break;
            case 31:
                SpriteEngine sparkle5 = this.sprite;
                TileMapRenderer tmr9 = sparkle5.getSprite();
                tmr9.selectCell(this.animFrame2);
                sparkle5.setPosition(this.screenX, this.screenY);
                sparkle5.paint();
                break;
            case 33:
                // `params[0] == 1` rebuilds the screen position from world coordinates via
                // `toPixels`, with no camera offset applied.
                if (this.params[0] == 1) {
                    this.screenX = GLLib.toPixels(this.posX);
                    this.screenY = GLLib.toPixels(this.posY);
                }
                // A negative `params[1]` fills with the plain colour in `params[2]`; otherwise
                // `params[2]` is an ARGB colour for the translucent fill. The size is `params[3]`
                // x `params[4]`.
                if (this.params[1] < 0) {
                    GLLib.setColor(this.params[2]);
                    GLLib.fillRect(g, this.screenX, this.screenY, this.params[3], this.params[4]);
                    break;
                }
                GLLib.setArgbColor(this.params[2]);
                GLLib.fillArgbRect(g, this.screenX, this.screenY, this.params[3], this.params[4]);
                break;
            case 36:
                syncAnimator();
                break;
            case 37:
                syncAnimator();
                break;
            case 39:
                // Same level-type cell choice as kind 4; the bank-5 sprite then always uses
                // palette 0, while others use `animFrame2` as palette.
                if (this.sprite.getSprite() == GameWorld.spriteBank[5]) {
                    if (GameWorld.levelTypeOf(GameWorld.levelId) == 0 || GameWorld.levelTypeOf(GameWorld.levelId) == 6) {
                        this.animFrame2 = 0;
                        setHidden(false);
                    } else if (GameWorld.levelTypeOf(GameWorld.levelId) == 1 || GameWorld.levelTypeOf(GameWorld.levelId) == 7) {
                        this.animFrame2 = 1;
                        setHidden(false);
                    }
                }
                if (GameWorld.spriteBank[5] == this.sprite.getSprite()) {
                    this.sprite.setPaletteIndex(0);
                } else {
                    this.sprite.setPaletteIndex(this.animFrame2);
                }
                // `params[9]` and `params[10]` are pixel offsets from the screen position.
                this.sprite.setPosition(this.screenX + this.params[9], this.screenY + this.params[10]);
                this.sprite.paint();
                // The health bar needs bit 512 of `params[4]`, state 0 and a positive `params[5]`.
                if ((this.params[4] & 512) != 0 && this.state == 0 && this.params[5] > 0) {
                    paintHealthBar(g);
                }
                if (this.altSprite != null && !this.altSprite.isFinished()) {
                    int px5 = GameWorld.toScreenX(centerX(3));
                    int py5 = GameWorld.toScreenY(centerY(3));
                    placeSpriteAt(this.altSprite, px5, py5, this.sprite.flags);
                }
                if (this.auxSprite != null) {
                    int px6 = GameWorld.toScreenX(centerX(this.bounds));
                    int py6 = GameWorld.toScreenY(centerY(this.bounds));
                    placeSpriteAt(this.auxSprite, px6, py6, this.sprite.flags);
                }
                break;
            case 40:
                syncAnimator();
                break;
            case 41:
                renderShadow(g);
                if (isSelectable() && !hasFlag(64) && canAct() && !isStunned()) {
                    int hp = 0;
                    int maxHp = 0;
                    // `maxHp` must be nonzero for the division below.
                    if (this.kind == 41) {
                        hp = this.params[1];
                        maxHp = this.params[2];
                    } else if (this.kind == 1) {
                        hp = this.params[2];
                        maxHp = this.params[4];
                    }
                    // Frames 14..24 of the bar: 14 is full, higher frames show less health
                    int iHP = 10 - ((hp * 10) / maxHp) + 14;
                    // Example: hp 35 of 100 gives 10-3+14 = 21. Any hp from 1 to 9 of 100 computes
                    // 24 and is lifted to 23, so frame 24 appears only at hp 0.
                    if (hp >= maxHp) {
                        iHP = 14;
                    } else if (iHP == 24 && hp > 0) {
                        iHP = 23;
                    }
                    GameWorld.spriteBank[14].paintFrame(g, iHP, this.screenX, this.screenY, 0);
                }
                syncAnimator();
                if ((this.altSprite != null && !this.altSprite.isFinished()) || this.effectSprite != null) {
                    updateBounds(0);
                    if (!GameWorld.isRectEmpty(this.altBounds)) {
                        int px7 = GameWorld.toScreenX(centerX(0));
                        int py7 = GameWorld.toScreenY(centerY(0));
                        if (this.altSprite != null && !this.altSprite.isFinished()) {
                            placeSpriteAt(this.altSprite, px7, py7, this.sprite.flags);
                        }
                        if (this.effectSprite != null && !this.effectSprite.isFinished()) {
                            placeSpriteAt(this.effectSprite, px7, py7, this.sprite.flags);
                        }
                    }
                }
                if (this.auxSprite != null) {
                    int[] frameData = this.sprite.getFrameData();
                    if (frameData != null) {
                        // Frame data holds pixel offsets, shifted left 8 into world units before
                        // adding the world position.
                        int bombX = this.posX + (frameData[0] << 8);
                        int bombY = (frameData[1] << 8) + this.posY;
                        int px8 = GameWorld.toScreenX(bombX);
                        placeSpriteAt(this.auxSprite, px8, GameWorld.toScreenY(bombY), this.sprite.flags);
                    }
                }
                break;
            case 42:
                renderCustom();
                break;
            case 43:
                syncAnimator();
                break;
            case 100:
                this.cooldown3 = 100;
                if (canAct()) {
                    if (this.params[0] == 6) {
                        // The banner is skipped only on the last step of stage 11 in a level of
                        // type 10.
                        if (GameWorld.levelTypeOf(GameWorld.levelId) != 10 || GameWorld.stageId != 11 || GameWorld.stepIndex(GameWorld.stageId, GameWorld.stageStep) != GameWorld.stepCount(GameWorld.stageId) - 1) {
                            drawBanner(g, bonusTotal);
                        }
                        break;
                    }
                    if (this.params[0] == 22) {
                    }
                }
                break;
            case 109:
                SpriteEngine sparkle6 = this.sprite;
                TileMapRenderer tmr10 = sparkle6.getSprite();
                tmr10.selectCell(this.animFrame2);
                // `params[6] == 3` pins the sprite to the player's screen position.
                if (this.params[6] == 3) {
                    sparkle6.setPosition(GameWorld.toScreenX(GameWorld.player.posX), GameWorld.toScreenY(GameWorld.player.posY));
                } else {
                    sparkle6.setPosition(this.screenX, this.screenY);
                }
                sparkle6.paint();
                break;
            case 114:
                syncAnimator();
                break;
            case 201: {
                // Redraw the foreground tiles covered by the rectangles recorded this frame
                Graphics screen = GLLib.graphics;
                if (pathCount > 0) {
                    if (GameWorld.debugDraw) {
                        GLLib.setColor(16711935);
                        for (int i = 0; i < pathCount; i++) {
                            int[] rect = pathRects[i];
                            GLLib.drawRect(GLLib.toPixels(rect[0] - GameWorld.camera[0]), GLLib.toPixels(rect[1] - GameWorld.camera[1]),
                                    GLLib.toPixels(rect[2] - rect[0]), GLLib.toPixels(rect[3] - rect[1]));
                        }
                    }
                    int mapWidth = SpriteEngine.getMapWidth();
                    int mapHeight = SpriteEngine.getMapHeight();
                    for (int i = 0; i < pathCount; i++) {
                        int[] rect = pathRects[i];
                        // World units to tile indices: shift out 8 fractional bits, then divide by
                        // the 16-pixel tile size. Example: 10240 becomes 40 pixels, which is
                        // column 2.
                        int left = (rect[0] >> 8) / 16;
                        int top = (rect[1] >> 8) / 16;
                        int right = (rect[2] >> 8) / 16;
                        int bottom = (rect[3] >> 8) / 16;
                        // Clamping keeps the tile loops inside the map even when a rectangle
                        // extends past its edges.
                        int firstCol = GameWorld.clampIndex(left, mapWidth - 1);
                        int lastCol = GameWorld.clampIndex(right, mapWidth - 1);
                        int row = GameWorld.clampIndex(top, mapHeight - 1);
                        int lastRow = GameWorld.clampIndex(bottom, mapHeight - 1);
                        for (; row <= lastRow; row++) {
                            for (int col = firstCol; col <= lastCol; col++) {
                                int tileX = (col << 4) - SpriteEngine.getScrollX();
                                int tileY = (row << 4) - SpriteEngine.getScrollY();
                                // Only tiles with bit 0x80 in their flags are redrawn, from tile
                                // layer 2, at their position minus the scroll offset.
                                if ((GameWorld.tileFlags(col, row) & 0x80) != 0) {
                                    SpriteEngine.drawTile(screen, 2, col, row, tileX, tileY);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 203:
                // Kind 203 repaints tile layer 4 in full.
                SpriteEngine.drawLayer(GLLib.graphics, 4);
                break;
            default:
                break;
        }
        // Bookkeeping is skipped while the player is transitioning or in state 74 after states 51
        // to 53; otherwise it runs for the listed kinds or any actor with flag 4096.
        if (!GameWorld.player.isTransitioning()
                && (GameWorld.player.state != 74 || GameWorld.player.prevState != 51 && GameWorld.player.prevState != 52 && GameWorld.player.prevState != 53)
                && (this.kind == 0 || this.kind == 14 || this.kind == 15 || this.kind == 24 || this.kind == 11 || this.kind == 1 || this.kind == 41 || this.kind == 22 || hasFlag(4096))) {
            // Bounds set 3 is what gets recorded and intersected below.
            updateBounds(3);
            int[] clipPtr = this.bounds;
            if (dirty) {
                cachedRect = GameWorld.unionRect(cachedRect, this.bounds);
                clipPtr = cachedRect;
            }
            // A kind-41 actor adds its bank-14 cell rectangle, converted from pixels to world
            // units by shifting left 8.
            if (dirty && this.kind == 41) {
                GameWorld.spriteBank[14].drawCellBounds(GameWorld.tempRect, this.posX >> 8, this.posY >> 8, this.sprite.flags);
                GameWorld.tempRect[0] = GameWorld.tempRect[0] << 8;
                GameWorld.tempRect[1] = GameWorld.tempRect[1] << 8;
                GameWorld.tempRect[2] = GameWorld.tempRect[2] << 8;
                GameWorld.tempRect[3] = GameWorld.tempRect[3] << 8;
                cachedRect = GameWorld.unionRect(cachedRect, GameWorld.tempRect);
            }
            // The player adds its auxiliary sprite's frame rectangle, except in states 55 and 56.
            if (dirty && this.kind == 0 && this.state != 56 && this.state != 55) {
                SpriteEngine butSprite = GameWorld.player.auxSprite;
                fillFrameRect(butSprite.getSprite(), GameWorld.tempRect, butSprite.getSequence(), butSprite.getFrame(), this.posX, this.posY, 0);
                cachedRect = GameWorld.unionRect(cachedRect, GameWorld.tempRect);
            }
            boolean showTrails = this.cooldown3 >= -10 && this.cooldown3 < 50;
            // Only 30 rectangles fit; later actors in the frame are not recorded.
            if (showTrails && pathCount < 30) {
                pathRects[pathCount][0] = clipPtr[0];
                pathRects[pathCount][1] = clipPtr[1];
                pathRects[pathCount][2] = clipPtr[2];
                pathRects[pathCount][3] = clipPtr[3];
                pathCount++;
            }
            // Redraw overlapping actors flagged 0x100 on top of this one, clipped to the overlap
            for (int i = 0; i < activeCount; i++) {
                Actor other = GameWorld.actors[activeIndices[i]];
                // Another actor is repainted over this one only if it has flag 256 and
                // `isHigherPriority(this, other)` is false.
                if ((other.flags & 256) != 0 && !isHigherPriority(this, other)) {
                    boolean canClip = false;
                    // Both actors must agree on flag 1024, either both set or both clear; mixed
                    // pairs are never redrawn over each other.
                    if (hasFlag(1024) && other.hasFlag(1024)) {
                        canClip = true;
                    } else if (!hasFlag(1024) && !other.hasFlag(1024)) {
                        canClip = true;
                    }
                    if (canClip) {
                        other.updateBounds(3);
                        int[] otherPtr = other.bounds;
                        // The clip is the intersection in world units, converted to screen.
                        // Example: [100,100,300,300] and [200,50,400,250] give [200,100,300,250].
                        int d1 = GameWorld.toScreenX(GLLib.max(clipPtr[0], otherPtr[0]));
                        int d2 = GameWorld.toScreenY(GLLib.max(clipPtr[1], otherPtr[1]));
                        int d3 = GameWorld.toScreenX(GLLib.min(clipPtr[2], otherPtr[2]));
                        int d4 = GameWorld.toScreenY(GLLib.min(clipPtr[3], otherPtr[3]));
                        boolean ok = false;
                        // Zero or negative width or height means no overlap, so nothing is
                        // repainted.
                        if (d3 - d1 > 0 && d4 - d2 > 0) {
                            GLLib.setClip(d1, d2, d3 - d1, d4 - d2);
                            ok = true;
                        }
                        if (ok) {
                            other.saveScreenPos();
                            TileMapRenderer tmr11 = other.sprite.getSprite();
                            tmr11.selectCell(other.animFrame2);
                            other.sprite.setPosition(other.screenX, other.screenY);
                            other.sprite.paint();
                            // The full-screen clip is restored after each repaint so the next
                            // actor draws unclipped.
                            GLLib.setGraphicsClip(GLLib.graphics, 0, 0, 400, 240);
                        }
                    }
                }
            }
        }
        // The attached effect is painted only in game state 18.
        if (this.effect != null && GameWorld.gameState == 18) {
            this.effect.paint();
        }
    }

    /**
     * Keeps bit 1 equal on the actor and its sprite; `sprite` must be non-null.
     */
    final void setFlagged(boolean flagged) {
        if (flagged) {
            this.flags |= 1;
            this.sprite.flags |= 1;
            return;
        }
        // -2 is every bit except bit 1, so only that flag is cleared.
        this.flags &= -2;
        this.sprite.flags &= -2;
    }

    /**
     * Returns true when a child exists after the call, either new or reused. A negative state
     * returns false and leaves any child untouched.
     */
    final boolean spawnChild(int childState, int x, int y) {
        if (childState < 0) {
            return false;
        }
        if (this.child == null) {
            // Entry 0 repeats the kind 9 passed to `createActor`. Position goes in entries 2 and 3
            // and the state in entry 4.
            short[] params2 = new short[15];
            params2[0] = 9;
            params2[1] = -1;
            // Coordinates are narrowed to short, so values outside -32768..32767 wrap: 40000
            // becomes -25536.
            params2[2] = (short) x;
            params2[3] = (short) y;
            params2[4] = (short) childState;
            params2[7] = 50;
            params2[8] = 50;
            params2[9] = 0;
            params2[10] = 0;
            params2[11] = 0;
            params2[5] = 0;
            params2[6] = 100;
            params2[13] = 0;
            params2[14] = 0;
            // `createActor` may return null, in which case `child` stays null and false is
            // returned.
            Actor newChild = createActor(9, params2);
            if (newChild != null) {
                this.child = newChild;
                // Placement mode 3 makes the kind-9 render fall back to the saved screen position.
                this.child.params[7] = 3;
                // Copying flag 1024 lets the child pass the same-flag check used when overlapping
                // actors are redrawn.
                if (hasFlag(1024)) {
                    this.child.addFlags(1024);
                }
            }
            if (this.child != null) {
                return true;
            }
            return false;
        } else if (this.child != null) {
            this.child.sendState(childState, -1);
            this.child.posX = x;
            this.child.posY = y;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the flag in `active`, which starts true.
     */
    public final void setEnabled(boolean enabled) {
        this.active = enabled;
    }
}
