/*
 * Paints one game entity per call to draw, picking the painting branch from its kind code and then
 * doing shared bookkeeping that links actors drawn in the same frame. After the per-kind painting,
 * actors of certain kinds record their bounds into a static list of redraw rectangles and repaint
 * overlapping flagged actors clipped to the shared area. An actor of kind 201 replays flagged
 * foreground tiles over every rectangle recorded by actors drawn before it. Because this state is
 * static and shared by all instances, the order in which actors are drawn within a frame decides
 * what ends up on top. The other methods toggle the selection bit, start or reuse a child effect
 * actor, and set the enabled field.
 */
package com.solsatra.android.GAND.GloftSPHF.S320x240;

import app.graphics.Graphics;

class Actor
{
    /**
     * When this is true at the start of draw, dirtyRect is zeroed and the flag is cleared; while
     * it is true during the bounds step, the actor's rectangle is merged into dirtyRect.
     */
    private static boolean trackDirtyBounds;
    /**
     * Number of rows of redrawRects in use; the bounds step stops adding at 30, and kind 201 walks
     * exactly this many rows.
     */
    private static int redrawRectCount;
    /**
     * Message index passed to drawMessage by actors of kind 100 whose params[0] is 6.
     */
    public static int messageIndex;
    /**
     * Set while a kind 7 actor with params[0] equal to 1 has params[3] strictly between 0 and 220,
     * so sound 54 plays once when params[3] reaches exactly 220 rather than on every draw that
     * stays at 220.
     */
    private static boolean soundArmed = false;
    /**
     * Number of leading entries of overlapIndices that the overlap redraw loop in draw reads.
     */
    private static int overlapCount = 0;
    /**
     * Indices into GameWorld.actors of actors that may need repainting on top of the actor being
     * drawn; room for 500 entries.
     */
    private static short[] overlapIndices = new short[500];
    /**
     * Running union of bounds, as left, top, right, bottom in world fixed point, built while dirty
     * tracking is on.
     */
    private static int[] dirtyRect = new int[4];
    /**
     * Up to 30 rectangles, each left, top, right, bottom in world fixed point, recorded by actors
     * at depth -10 to 49 so that kind 201 can paint foreground tiles back over them.
     */
    private static int[][] redrawRects = new int[30][4];
    /**
     * Secondary type code; many branches of draw test it against specific values to choose
     * palettes, overlays and exemptions.
     */
    int subKind;
    /**
     * Read on the hero only, in the bounds-step condition, together with subKind 74.
     */
    int actionState;
    /**
     * Primary type code; the switch in draw picks the painting branch from it, and it also decides
     * which actors take part in the bounds step.
     */
    int kind;
    /**
     * World position in fixed point with 8 fractional bits, so posX >> 8 is the pixel column; for
     * example 12800 is pixel 50.
     */
    int posX;
    int posY;
    /**
     * Screen position, refreshed from posX and posY by updateScreenPosition at the start of draw
     * for every kind except 110; kinds 9 and 33 overwrite it themselves.
     */
    int screenX;
    int screenY;
    /**
     * Vertical shift worked out while the actor is clipped to look sunk (kinds 0 and 1); it is
     * clamped to zero or below and set back to 0 at the end of those branches.
     */
    private int clipOffsetY;
    /**
     * Bit field: bit 0x1 follows the selection state set by setSelected, bit 0x100 on another
     * actor makes it eligible for overlap redraw, and actors only repaint each other when both
     * have bit 1024 or neither has it.
     */
    int flags;
    /**
     * Per-kind parameter slots; the meaning of each index depends on kind, e.g. for kind 9
     * params[7] selects how the screen position is found.
     */
    int[] params;
    /**
     * Rectangle from which getAnchorX and getAnchorY give effect anchor points; kind 16 instead
     * reads its first three entries as a text offset and a wrap width.
     */
    int[] anchorRect;
    /**
     * Palette index chosen per kind before painting; kinds 0 and 14 swap palettes through
     * restorePalette only when it is above 0.
     */
    private int palette;
    /**
     * Draw layer; only values from -10 up to 49 add a redraw rectangle, and kind 100 forces 100 so
     * it never adds one.
     */
    int depth;
    /**
     * Main animation; its drawFlags are passed on when effects are drawn at anchor points, so the
     * effects mirror the same way as the body.
     */
    AnimationPlayer sprite;
    AnimationPlayer overlaySprite;
    /**
     * Marker drawn while the actor is clipped against a target or linked actor; kinds 0 and 1
     * create it lazily from sheet 21.
     */
    AnimationPlayer markerSprite;
    AnimationPlayer effectSprite;
    /**
     * Painted at the very end of draw, and only while GameWorld.gameState is 18.
     */
    AttachedEffect attachedEffect;
    /**
     * Kind 9 actor created on first use and reused afterwards by showChild.
     */
    Actor childActor;
    /**
     * For kind 1, a linked actor of kind 4 turns on the sinking clip and the marker.
     */
    Actor linkedActor;
    /**
     * Left, top, right, bottom in world fixed point, filled by updateBounds; kind 16 reads the
     * first two entries as an icon offset instead.
     */
    int[] bounds = new int[4];
    private boolean enabled = true;

    /** Draws this actor and its attached effects according to its kind. */
    public final void draw(Graphics g)
    {
        // Raises GameWorld's pose flags when the main sprite plays one of the listed sequences
        // from the sheet at index 10; these flags are only set here and never cleared.
        if (this.sprite != null)
        {
            if (GameWorld.sprites[10] == this.sprite.getSequence() && (this.sprite.getSequenceId() == 239 || this.sprite.getSequenceId() == 116
                    || this.sprite.getSequenceId() == 152 || this.sprite.getSequenceId() == 127))
            {
                GameWorld.poseGroupOneShown = true;
            }

            if (GameWorld.sprites[10] == this.sprite.getSequence() && (this.sprite.getSequenceId() == 33 || this.sprite.getSequenceId() == 161
                    || this.sprite.getSequenceId() == 197 || this.sprite.getSequenceId() == 162))
            {
                GameWorld.poseGroupTwoShown = true;
            }
        }

        // Kind 110 keeps whatever screenX and screenY were last set to; every other kind
        // recomputes them from the world position before painting.
        if (this.kind != 110)
        {
            this.updateScreenPosition();
        }

        if (this != null)
        {
            // Starts a fresh dirty union for this draw call, so a union collected earlier does not
            // leak into this actor.
            if (trackDirtyBounds)
            {
                dirtyRect[0] = 0;
                dirtyRect[1] = 0;
                dirtyRect[2] = 0;
                dirtyRect[3] = 0;
                trackDirtyBounds = false;
            }

            // Each case paints one kind; kinds with no case fall through to the default and paint
            // nothing, but still reach the shared bounds step and the attached effect below.
            switch (this.kind)
            {
                case 0:
                {
                    boolean drawMarker;

                    // With a target, a clip limits how much of this actor is painted: a kind 104
                    // target clips to its projected bounds, and any other target cuts the frame so
                    // the actor looks sunk by their height difference.
                    if (GameWorld.hero.currentTarget != null)
                    {
                        int clipY;
                        int clipHeight;
                        int clipWidth;
                        int clipX;

                        if (GameWorld.hero.currentTarget.kind == 104)
                        {
                            // The target's bounds corners are converted separately to screen
                            // space, and width and height are their differences.
                            clipX = GameWorld.worldToScreenX(GameWorld.hero.currentTarget.bounds[0]);
                            clipY = GameWorld.worldToScreenY(GameWorld.hero.currentTarget.bounds[1]);
                            int right = GameWorld.worldToScreenX(GameWorld.hero.currentTarget.bounds[2]);
                            int bottom = GameWorld.worldToScreenY(GameWorld.hero.currentTarget.bounds[3]);
                            drawMarker = false;
                            clipHeight = bottom - clipY;
                            clipWidth = right - clipX;
                        }
                        else
                        {
                            // Worked example: frame height 40 and height difference 10 give
                            // visibleHeight 30, clipHeight 40 - 15 = 25 and clipOffsetY -(15)/2 =
                            // -7, since Java division truncates toward zero.
                            int frameIndex = this.getSprite().getAnimFrameIndex(this.getAnimation(), this.getFrame());
                            int frameHeight = this.getSprite().getFrameHeight(frameIndex);
                            int visibleHeight = frameHeight - GameWorld.getHeightDifference(GameWorld.hero, GameWorld.hero.currentTarget);
                            clipY = GameWorld.hero.screenY - frameHeight;
                            clipHeight = frameHeight - visibleHeight / 2;
                            this.clipOffsetY = -(frameHeight - clipHeight) / 2;

                            // A height difference larger than the frame makes visibleHeight
                            // negative and the offset positive; clamping keeps the offset at zero
                            // or below.
                            if (this.clipOffsetY > 0)
                            {
                                this.clipOffsetY = 0;
                            }

                            // Sunk too deep: the hero dies unless the world forbids it
                            if (this.clipOffsetY <= -14 && this.subKind != 3)
                            {
                                // This check runs on every draw call that meets it, so damage of
                                // 9999 repeats each time unless GameWorld.invincible is set;
                                // subKind 3 skips the whole check.
                                if (!GameWorld.invincible)
                                {
                                    GameWorld.hero.dealDamage(null, 9999, 0);
                                }

                                // The sinking clip always spans the full 320-pixel screen width
                                // and only limits the vertical range.
                                clipWidth = 320;
                                drawMarker = false;
                                clipX = 0;
                            }
                            else
                            {
                                clipWidth = 320;
                                drawMarker = true;
                                clipX = 0;
                            }
                        }

                        // This clip stays in force through the body and overlay painting until the
                        // reset to the full 320x240 screen further down.
                        GLLib.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    else
                    {
                        drawMarker = false;
                    }

                    // The hero's effect sprite is painted before the shadow and body, so it
                    // appears underneath them.
                    if (this.isOnScreen())
                    {
                        GameWorld.hero.effectSprite.setPosition(GameWorld.hero.screenX, GameWorld.hero.screenY);
                        GameWorld.hero.effectSprite.render();
                    }

                    this.drawShadow(g);

                    // Poisoned is checked before frozen, and either one forces palette 4;
                    // otherwise the palette comes from params[2].
                    if (GameWorld.hero.isPoisoned())
                    {
                        this.restorePalette(false);
                        this.palette = 4;
                    }
                    else if (GameWorld.hero.isFrozen())
                    {
                        this.restorePalette(false);
                        this.palette = 4;
                    }
                    else
                    {
                        this.palette = this.params[2];
                    }

                    // Facing direction is taken from params[1] on every draw.
                    this.getSprite().setDirection(this.params[1]);

                    if (this.palette > 0)
                    {
                        this.restorePalette(false);
                    }

                    // Blinks while the hero is hurt
                    if (GameWorld.hero.hurtTimer <= 0 || GLLib.frameCounter % 4 <= 2)
                    {
                        // With hurtTimer above 0, frameCounter % 4 values 0, 1 and 2 paint the
                        // body and 3 skips it; for example counter 7 gives 3, so the body is
                        // hidden on that call.
                        this.drawBody();
                    }

                    // Undoes the palette swap made before the body so that later drawing uses the
                    // normal palette.
                    if (this.palette > 0)
                    {
                        this.restorePalette(true);
                    }

                    // Poisoned always restores once more; frozen restores only when the hero is
                    // not shielded.
                    if (GameWorld.hero.isPoisoned())
                    {
                        this.restorePalette(true);
                    }
                    else if (GameWorld.hero.isFrozen() && !GameWorld.hero.isShielded())
                    {
                        this.restorePalette(true);
                    }

                    // For subKind 72 the frame shows the remaining charge: with lastFrame 9,
                    // maxCharge 100 and params[32] 40, the frame is 9 * 60 / 100 = 5.
                    if (this.subKind == 72)
                    {
                        Sprite chargeSprite = GameWorld.sprites[10];
                        int lastFrame = chargeSprite.getAnimFrameCount(31) - 1;
                        int maxCharge = GameWorld.hero.getMaxCharge();
                        chargeSprite.drawAnimFrame(g, 31, lastFrame * (maxCharge - this.params[32]) / maxCharge, this.screenX, this.screenY, 0);
                    }
                    else if (this.overlaySprite != null && this.overlaySprite.getSequence() != GameWorld.sprites[8])
                    {
                        this.overlaySprite.setPosition(this.screenX, this.screenY);
                        this.overlaySprite.render();
                    }

                    // Resets the clip before the marker and status icons so that they are never
                    // cut by the sinking region.
                    GLLib.setClip(0, 0, 320, 240);

                    if (drawMarker)
                    {
                        // The marker is created lazily on the first clipped draw and reused on
                        // later ones.
                        if (this.markerSprite == null)
                        {
                            this.markerSprite = this.createEffect(GameWorld.sprites[21], this.markerSprite, 5, -1);
                        }

                        this.drawEffectAt(this.markerSprite, this.screenX, this.screenY, 0);
                    }

                    // Status icons are shared static fields on PlayerUnit; they are drawn only
                    // when the anchor rectangle is not empty, with the top icon 30 pixels above
                    // the anchor.
                    if ((PlayerUnit.statusIconTop != null || PlayerUnit.statusIconBottom != null) && !GameWorld.isEmpty(this.anchorRect))
                    {
                        int anchorX = GameWorld.worldToScreenX(this.getAnchorX(0));
                        int anchorY = GameWorld.worldToScreenY(this.getAnchorY(0));

                        if (PlayerUnit.statusIconTop != null)
                        {
                            if (!PlayerUnit.statusIconTop.isFinished())
                            {
                                this.drawEffectAt(PlayerUnit.statusIconTop, anchorX, anchorY - 30, this.sprite.drawFlags);
                            }
                            else
                            {
                                // A finished icon is cleared so that later draws skip it and a new
                                // icon can be assigned.
                                PlayerUnit.statusIconTop = null;
                            }
                        }

                        if (PlayerUnit.statusIconBottom != null)
                        {
                            if (!PlayerUnit.statusIconBottom.isFinished())
                            {
                                this.drawEffectAt(PlayerUnit.statusIconBottom, anchorX, anchorY, this.sprite.drawFlags);
                            }
                            else
                            {
                                PlayerUnit.statusIconBottom = null;
                            }
                        }
                    }

                    // The offset only applies during this draw call.
                    this.clipOffsetY = 0;
                    break;
                }

                case 1:
                {
                    boolean drawMarker;

                    // Same sinking-clip arithmetic as kind 0, applied against the linked kind 4
                    // actor; here the marker is shown whenever the link is present, with no damage
                    // check.
                    if (this.linkedActor != null && this.linkedActor.kind == 4)
                    {
                        int frameIndex = this.getSprite().getAnimFrameIndex(this.getAnimation(), this.getFrame());
                        int frameHeight = this.getSprite().getFrameHeight(frameIndex);
                        int visibleHeight = frameHeight - GameWorld.getHeightDifference(this, this.linkedActor);
                        int clipY = this.screenY - frameHeight;
                        int clipHeight = frameHeight - visibleHeight / 2;
                        this.clipOffsetY = -(frameHeight - clipHeight) / 2;

                        if (this.clipOffsetY > 0)
                        {
                            this.clipOffsetY = 0;
                        }

                        drawMarker = true;
                        GLLib.setClip(0, clipY, 320, clipHeight);
                    }
                    else
                    {
                        drawMarker = false;
                    }

                    // Animations 94 and 95 are painted without a shadow.
                    if (this.getAnimation() != 94 && this.getAnimation() != 95)
                    {
                        this.drawShadow(g);
                    }

                    // drawAttachment runs with true before the body only when grounded and free of
                    // status effects, and always runs with false after the body.
                    if (!this.isAirborne() && !this.hasStatusEffect())
                    {
                        this.drawAttachment(this.getSprite(), true, this.params[16]);
                    }

                    // The listed subKinds, and airborne actors other than subKind 20, call
                    // restorePalette with true; every other case calls it with false.
                    if (!(this.subKind == 34 || this.subKind == 13 || this.subKind == 14 || this.subKind == 17 || this.subKind == 18
                            || this.subKind == 35) && (!this.isAirborne() || this.subKind == 20))
                    {
                        this.restorePalette(false);
                    }
                    else
                    {
                        this.restorePalette(true);
                    }

                    // Direction defaults to -1 and switches to 1 when the actor faces left.
                    this.getSprite().setDirection(-1);

                    if (this.isFacingLeft())
                    {
                        this.getSprite().setDirection(1);
                    }

                    this.drawPlayer(this.sprite, this.sprite.drawFlags);
                    this.drawAttachment(this.getSprite(), false, this.params[16]);
                    GLLib.setClip(0, 0, 320, 240);

                    if (drawMarker)
                    {
                        if (this.markerSprite == null)
                        {
                            this.markerSprite = this.createEffect(GameWorld.sprites[21], this.markerSprite, 5, 1);
                        }

                        this.drawEffectAt(this.markerSprite, this.screenX, this.screenY, 0);
                    }
                    else if (this.markerSprite != null && this.markerSprite.getSequence() == GameWorld.sprites[21])
                    {
                        this.markerSprite = null;
                    }

                    this.clipOffsetY = 0;

                    // updateBounds runs before each anchor lookup so that the anchor follows the
                    // current animation frame.
                    if (this.overlaySprite != null && !this.overlaySprite.isFinished())
                    {
                        this.updateBounds(0);
                        int anchorX = GameWorld.worldToScreenX(this.getAnchorX(0));
                        int anchorY = GameWorld.worldToScreenY(this.getAnchorY(0));
                        this.drawEffectAt(this.overlaySprite, anchorX, anchorY, this.sprite.drawFlags);
                    }

                    if (this.markerSprite != null && !drawMarker)
                    {
                        this.updateBounds(0);
                        int anchorX = GameWorld.worldToScreenX(this.getAnchorX(0));
                        int anchorY = GameWorld.worldToScreenY(this.getAnchorY(0));
                        this.drawEffectAt(this.markerSprite, anchorX, anchorY, this.sprite.drawFlags);
                    }

                    // The status display and its effect are skipped while the status is hidden.
                    if (this.hasStatusEffect() && !this.isStatusHidden())
                    {
                        this.drawStatus(g);

                        if (this.effectSprite != null && !this.effectSprite.isFinished())
                        {
                            this.updateBounds(0);
                            int anchorX = GameWorld.worldToScreenX(this.getAnchorX(0));
                            int anchorY = GameWorld.worldToScreenY(this.getAnchorY(0));
                            this.drawEffectAt(this.effectSprite, anchorX, anchorY, this.sprite.drawFlags);
                        }
                    }

                    break;
                }

                case 2:
                    // For params[0] values 22 and 23 the method returns at once, which also skips
                    // the shared bounds step and the attached effect.
                    if (this.params[0] != 22 && this.params[0] != 23)
                    {
                        if (this.overlaySprite != null && this.subKind == 1)
                        {
                            // The listed projectile types paint their overlay directly; type 7
                            // uses the frame stored in params[30]; every other type goes through
                            // drawProjectile.
                            if (this.params[0] != 21 && this.params[0] != 11 && this.params[0] != 3 && this.params[0] != 4 && this.params[0] != 5
                                    && this.params[0] != 29)
                            {
                                if (this.params[0] == 7)
                                {
                                    if (this.overlaySprite != null)
                                    {
                                        // Mirrors the selection bit onto the overlay so that it
                                        // flips together with the actor.
                                        if (this.hasFlag(1))
                                        {
                                            this.overlaySprite.drawFlags |= 1;
                                        }

                                        this.overlaySprite.setFrame(this.params[30]);
                                        this.overlaySprite.setPosition(this.screenX, this.screenY);
                                        this.overlaySprite.render();
                                    }
                                }
                                else
                                {
                                    int projectileType = this.params[0];

                                    // The projectile is painted only while its position is in view
                                    // and differs from params[5] and params[6].
                                    if (GameWorld.isInView(this.posX, this.posY, GameWorld.camera)
                                            && (this.params[5] != this.posX || this.params[6] != this.posY))
                                    {
                                        this.drawProjectile(g, this.posX, this.posY, projectileType);

                                        // In debug mode, a line joins the screen projections of
                                        // params[8], params[9] and params[10], params[11].
                                        if (GameWorld.debugMode)
                                        {
                                            int startX = GameWorld.worldToScreenX(this.params[8]);
                                            int startY = GameWorld.worldToScreenY(this.params[9]);
                                            int endX = GameWorld.worldToScreenX(this.params[10]);
                                            int endY = GameWorld.worldToScreenY(this.params[11]);
                                            GLLib.setColor(16711680);
                                            GLLib.drawLine(startX, startY, endX, endY);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // For type 3, hero outfits 17, 18 and 19 select overlay palettes
                                // 1, 2 and 3; any other outfit leaves the palette as it was.
                                if (this.params[0] == 3)
                                {
                                    if (GameWorld.hero.outfit == 17)
                                    {
                                        this.overlaySprite.setPalette(1);
                                    }
                                    else if (GameWorld.hero.outfit == 18)
                                    {
                                        this.overlaySprite.setPalette(2);
                                    }
                                    else if (GameWorld.hero.outfit == 19)
                                    {
                                        this.overlaySprite.setPalette(3);
                                    }
                                }

                                this.overlaySprite.setPosition(this.screenX, this.screenY);
                                this.overlaySprite.render();
                            }
                        }

                        // SubKinds 3 and 4 also paint the main sprite, on top of the overlay.
                        if (this.sprite != null && (this.subKind == 3 || this.subKind == 4))
                        {
                            this.sprite.setPosition(this.screenX, this.screenY);
                            this.sprite.render();
                        }

                        break;
                    }

                    return;

                // These kinds share the plain body painting with no extra effects.
                case 3:
                case 15:
                case 29:
                case 32:
                    this.drawBody();
                    break;

                case 4:
                    // For the sheet at index 5, level types 0 and 6 force palette 0, types 1 and 7
                    // force palette 1, and other types keep the current palette.
                    if (this.sprite.getSequence() == GameWorld.sprites[5])
                    {
                        if (GameWorld.getLevelType(GameWorld.currentLevel) != 0 && GameWorld.getLevelType(GameWorld.currentLevel) != 6)
                        {
                            if (GameWorld.getLevelType(GameWorld.currentLevel) == 1 || GameWorld.getLevelType(GameWorld.currentLevel) == 7)
                            {
                                this.palette = 1;
                                this.restorePalette(false);
                            }
                        }
                        else
                        {
                            this.palette = 0;
                            this.restorePalette(false);
                        }
                    }

                    this.drawShadow(g);
                    this.getSprite().setDirection(this.params[2]);

                    // The palette swap applies only to the sheet at index 0, and for that sheet a
                    // restore always follows the body.
                    if (this.getSprite() == GameWorld.sprites[0] && this.palette > 0)
                    {
                        this.restorePalette(false);
                    }

                    this.drawBody();

                    if (this.getSprite() == GameWorld.sprites[0])
                    {
                        this.restorePalette(true);
                    }

                    if (this.overlaySprite != null && !this.overlaySprite.isFinished())
                    {
                        this.drawPlayer(this.overlaySprite, 0);
                    }

                    break;

                case 5:
                    // Kind 5 takes its screen position straight from params[1] and params[2] and
                    // is not painted while the hero is hidden.
                    this.sprite.getSequence().selectPalette(this.palette);
                    this.sprite.setPosition(this.params[1], this.params[2]);

                    if (!GameWorld.hero.isHidden())
                    {
                        this.sprite.render();
                    }

                    break;

                case 6:
                    this.drawBody();

                    // SubKind 1 adds the marker; subKind 2 adds the overlay, either at the actor
                    // itself or between the actor and its partner.
                    if (this.subKind == 1)
                    {
                        this.drawPlayer(this.markerSprite, 0);
                        break;
                    }

                    if (this.subKind == 2)
                    {
                        if (this.isStandalone())
                        {
                            this.drawPlayer(this.overlaySprite, 0);
                            break;
                        }

                        // Drawn halfway between this actor and its partner
                        Actor partner = this.getPartner();
                        // Worked example: posX 2560 and partner.posX 5120 give world midpoint
                        // 3840, which is then projected to the screen.
                        int midX = GameWorld.worldToScreenX((this.posX + partner.posX) / 2);
                        int midY = GameWorld.worldToScreenY((partner.posY + this.posY) / 2);
                        this.drawEffectAt(this.overlaySprite, midX, midY, 0);
                    }

                    break;

                case 7:
                    switch (this.params[0])
                    {
                        case 25:
                        {
                            // Only animations 0 and 3 with an existing overlay get the fading
                            // overlay.
                            if (this.getAnimation() != 0 && this.getAnimation() != 3 || this.overlaySprite == null)
                            {
                                break;
                            }

                            // During animation 0 the step grows with the upgrade level of the
                            // selected item: level 1, 2 and 3 give 15, 20 and 25, and any other
                            // level keeps 10; animation 3 always uses 10.
                            int step = 10;

                            if (this.getAnimation() == 0)
                            {
                                int upgradeLevel = GameWorld.getUpgradeLevel(GameWorld.getItemId(GameWorld.hero.getSelectedItem()));

                                if (upgradeLevel == 1)
                                {
                                    step = 15;
                                }
                                else if (upgradeLevel == 2)
                                {
                                    step = 20;
                                }
                                else if (upgradeLevel == 3)
                                {
                                    step = 25;
                                }
                            }

                            int frameStep = this.getAnimation() == 3 ? 10 : step;
                            // setTime uses the params[3] written on the previous draw, and the new
                            // value is stored only afterwards.
                            this.overlaySprite.setTime(this.params[3]);
                            int frameCount = this.sprite.getFrameCount();
                            int frame = this.sprite.getFrameIndex();
                            // For example, step 15 at frame 2 stores 15 * 3 + 100 = 145; with 8
                            // frames, the alpha at frame 2 is 6 * 178 / 8 = 133 and drops to 22 at
                            // frame 7.
                            this.params[3] = frameStep * (frame + 1) + 100;
                            // Fades out as the animation advances
                            this.overlaySprite.getSequence().setAlpha(0, (frameCount - frame) * 178 / frameCount);
                            this.drawPlayer(this.overlaySprite, this.overlaySprite.drawFlags);
                            // Time and alpha are reset after painting because the sequence object
                            // can be shared with other players.
                            this.overlaySprite.setTime(-1);
                            this.overlaySprite.getSequence().setAlpha(0, 255);
                            break;
                        }

                        default:
                            break;
                    }

                    if (this != null)
                    {
                        this.sprite.getSequence().selectPalette(this.palette);
                        this.sprite.setPosition(this.screenX, this.screenY);

                        // Sound 54 fires only on the draw where params[3] is exactly 220 after
                        // having been inside the 0 to 220 range, and it does not play again until
                        // it is re-armed.
                        if (this.params[0] == 1)
                        {
                            if (this.params[3] < 220 && this.params[3] > 0)
                            {
                                soundArmed = true;
                            }

                            if (this.params[3] == 220 && soundArmed)
                            {
                                GameWorld.playSound(54);
                                soundArmed = false;
                            }
                        }

                        this.sprite.render();
                    }

                    break;

                case 9:
                {
                    // params[7] selects positioning: 2 follows the hero, 4 keeps the actor
                    // horizontally on screen, 6 pins it to 160, 60, and any other value (such as
                    // 3, set by showChild) uses the normal projection.
                    if (this.params[7] == 2)
                    {
                        this.screenX = GameWorld.worldToScreenX(GameWorld.hero.posX);
                        this.screenY = GameWorld.worldToScreenY(GameWorld.hero.posY);
                    }
                    else if (this.params[7] == 4)
                    {
                        this.screenX = GameWorld.worldToScreenX(this.posX);

                        // Off-screen positions are pulled back in: below 0 becomes 30 and past 320
                        // becomes 290, while 0 to 320 is kept.
                        if (this.screenX < 0)
                        {
                            this.screenX = 30;
                        }
                        else if (this.screenX > 320)
                        {
                            this.screenX = 290;
                        }

                        this.screenY = GameWorld.worldToScreenY(this.posY);
                    }
                    else if (this.params[7] == 6)
                    {
                        this.screenX = 160;
                        this.screenY = 60;
                    }
                    else
                    {
                        this.updateScreenPosition();
                    }

                    // Raises GameWorld.effectGroupShown for the listed sequences of the sheet at
                    // index 10; it is never cleared here.
                    if (GameWorld.sprites[10] == this.sprite.getSequence() && (this.sprite.getSequenceId() == 122 || this.sprite.getSequenceId() == 139
                            || this.sprite.getSequenceId() == 140 || this.sprite.getSequenceId() == 142 || this.sprite.getSequenceId() == 111
                            || this.sprite.getSequenceId() == 242))
                    {
                        GameWorld.effectGroupShown = true;
                    }

                    this.sprite.getSequence().selectPalette(this.palette);
                    this.sprite.setPosition(this.screenX, this.screenY);
                    int spriteIndex;

                    // Chooses which sheet index the listed sequences are re-played from, according
                    // to GameWorld.environment; any unlisted environment uses 10.
                    switch (GameWorld.environment)
                    {
                        case 0:
                            spriteIndex = 10;
                            break;

                        case 1:
                            spriteIndex = 47;
                            break;

                        case 2:
                            spriteIndex = 49;
                            break;

                        case 3:
                            spriteIndex = 50;
                            break;

                        case 4:
                            spriteIndex = 48;
                            break;

                        case 5:
                            spriteIndex = 46;
                            break;

                        case 10:
                            spriteIndex = 52;
                            break;

                        case 11:
                            spriteIndex = 54;
                            break;

                        case 15:
                            spriteIndex = 53;
                            break;

                        case 16:
                            spriteIndex = 55;
                            break;

                        default:
                            spriteIndex = 10;
                            break;
                    }

                    // Sequences 139, 140, 142 and 152 are painted through a new AnimationPlayer on
                    // the environment's sheet on every draw, and the actor's own player is not
                    // rendered for them.
                    if (this.sprite.getSequenceId() != 139 && this.sprite.getSequenceId() != 140 && this.sprite.getSequenceId() != 142
                            && this.sprite.getSequenceId() != 152)
                    {
                        this.sprite.render();
                    }
                    else
                    {
                        AnimationPlayer copy = new AnimationPlayer(GameWorld.sprites[spriteIndex], this.screenX, this.screenY);
                        copy.playAnimation(this.sprite.getSequenceId(), -1);
                        copy.getSequence().selectPalette(this.palette);
                        copy.render();
                    }

                    if (this.overlaySprite != null)
                    {
                        this.overlaySprite.render();
                    }

                    if (this.getAnimation() == 52) {}

                    break;
                }

                case 11:
                    // Kind 11 is painted only while the tile under its pixel position, posX >> 8
                    // and posY >> 8, is nonzero.
                    if (GameWorld.getTile(this.posX >> 8, this.posY >> 8) != 0)
                    {
                        this.drawPlayer(this.sprite, this.sprite.drawFlags);
                        this.drawPlayer(this.overlaySprite, this.sprite.drawFlags);
                    }

                    break;

                case 12:
                    // Idle uses palette 0 and any other state uses palette 1.
                    if (this.isIdle())
                    {
                        this.palette = 0;
                    }
                    else
                    {
                        this.palette = 1;
                    }

                    this.drawBody();

                    // The overlay appears only for subKind 2 while opening or closing.
                    if ((this.isOpening() || this.isClosing()) && this.subKind == 2)
                    {
                        this.drawPlayer(this.overlaySprite, 0);
                    }

                    this.drawStatus(g);
                    break;

                case 14:
                    this.drawShadow(g);
                    // Kind 14 sets its direction on the sequence from params[4].
                    this.sprite.getSequence().setDirection(this.params[4]);

                    if (this.palette > 0)
                    {
                        this.restorePalette(false);
                    }

                    this.drawPlayer(this.sprite, this.sprite.drawFlags);

                    if (this.palette > 0)
                    {
                        this.restorePalette(true);
                    }

                    this.drawStatus(g);

                    if (this.overlaySprite != null && !this.overlaySprite.isFinished())
                    {
                        // Bounds are computed only when no anchor rectangle exists yet; an empty
                        // rectangle then suppresses the overlay.
                        if (this.anchorRect == null)
                        {
                            this.updateBounds(0);
                        }

                        if (!GameWorld.isEmpty(this.anchorRect))
                        {
                            int anchorX = GameWorld.worldToScreenX(this.getAnchorX(0));
                            int anchorY = GameWorld.worldToScreenY(this.getAnchorY(0));
                            this.drawEffectAt(this.overlaySprite, anchorX, anchorY, this.sprite.drawFlags);
                        }
                    }

                    break;

                case 16:
                {
                    // Mode 2 draws an item icon above the centre of the hero's anchor rectangle,
                    // with the count text beside it.
                    if (this.params[0] == 2)
                    {
                        GameWorld.hero.updateBounds(0);
                        int iconX = fixedToScreenX(centerX(GameWorld.hero.anchorRect));
                        int iconY = fixedToScreenY(centerY(GameWorld.hero.anchorRect));
                        // The icon is centred on the hero with half of bounds[0]; for example a
                        // width of 20 moves it 10 pixels left, and it sits params[7] pixels
                        // higher.
                        int drawX = iconX - (this.bounds[0] >> 1);
                        int drawY = iconY - this.params[7];
                        int icon = this.overlaySprite.getSequenceId();
                        this.overlaySprite.getSequence().drawAnimFrame(g, icon, 0, drawX, drawY, 0);
                        boolean showCount;
                        String text;

                        // Icons 7, 27, 35 and 54 show the hero's item count when the matching
                        // check passes; other icons except 3, 70 and 74 show the fixed text "x 1".
                        switch (icon)
                        {
                            case 7:
                                if (GameWorld.hero.isIconCounted7())
                                {
                                    text = "";
                                    showCount = true;
                                    break;
                                }

                                text = "";
                                showCount = false;
                                break;

                            case 27:
                                if (GameWorld.hero.isIconCounted27())
                                {
                                    text = "";
                                    showCount = true;
                                    break;
                                }

                                text = "";
                                showCount = false;
                                break;

                            case 35:
                                if (GameWorld.hero.isIconCounted35())
                                {
                                    text = "";
                                    showCount = true;
                                    break;
                                }

                                text = "";
                                showCount = false;
                                break;

                            case 54:
                                if (GameWorld.hero.isIconCounted54())
                                {
                                    text = "";
                                    showCount = true;
                                    break;
                                }

                                text = "";
                                showCount = false;
                                break;

                            default:
                                if (icon != 3 && icon != 70 && icon != 74)
                                {
                                    text = "x 1";
                                    showCount = false;
                                    break;
                                }

                                text = "";
                                showCount = false;
                                break;
                        }

                        // The count comes from the hero's selected item and replaces the preset
                        // text, e.g. a count of 3 yields "x 3".
                        if (showCount)
                        {
                            int itemIndex = PlayerUnit.getItemIndex(GameWorld.hero.getSelectedItem());
                            int count = GameWorld.hero.getItemCount(itemIndex);
                            text = new StringBuffer().append("x ").append(count).toString();
                        }

                        // The text starts 4 pixels right of the icon centre, at the same height as
                        // the icon.
                        int textX = iconX + 4;
                        int textY = iconY - this.params[7];
                        GameWorld.fonts[3].selectPalette(4);
                        GameWorld.fonts[3].drawString(g, text, textX, textY, 6);
                        break;
                    }

                    // Any other mode draws a panel at params[6], params[7], with the icon offset
                    // by bounds[0], bounds[1] and the text by anchorRect[0], anchorRect[1].
                    this.sprite.setPosition(this.params[6], this.params[7]);
                    this.sprite.render();
                    int iconX = this.params[6] + this.bounds[0];
                    int iconY = this.params[7] + this.bounds[1];
                    this.overlaySprite.getSequence().drawAnimFrame(g, this.overlaySprite.getSequenceId(), 0, iconX, iconY, 0);
                    int textX = this.params[6] + this.anchorRect[0];
                    int textY = this.params[7] + this.anchorRect[1];
                    String text = GameWorld.getString(this.params[8]);
                    // The string params[8] is wrapped to the width anchorRect[2], and the first
                    // entry of the wrap result is passed to drawWrappedText together with the line
                    // array.
                    short[] lines = GameWorld.fonts[5].wrapText(text, this.anchorRect[2]);
                    GameWorld.fonts[5].drawWrappedText(g, text, lines, textX, textY, 0, lines[0], 3);
                    break;
                }

                case 19:
                    this.sprite.getSequence().selectPalette(this.palette);
                    this.sprite.setPosition(this.screenX, this.screenY);
                    this.sprite.render();
                    break;

                case 20:
                    // Kind 20 uses palette 1 while params[10] is positive and palette 0 otherwise.
                    if (this.params[10] > 0)
                    {
                        this.palette = 1;
                    }
                    else
                    {
                        this.palette = 0;
                    }

                    this.drawPlayer(this.sprite, this.sprite.drawFlags);

                    // In a tutorial of level type 8 with a pending hint, this actor becomes the
                    // hint target; every such kind 20 actor drawn overwrites the previous one.
                    if (GameWorld.getLevelType(GameWorld.currentLevel) == 8 && GameWorld.tutorialActive && GameWorld.isHintPending())
                    {
                        GameWorld.hintTarget = this;
                    }

                    break;

                case 22:
                    this.drawShadow(g);

                    // SubKinds 14, 27, 26 and 13 call restorePalette with true, and all others
                    // call it with false.
                    if (this.subKind == 14 || this.subKind == 27 || this.subKind == 26 || this.subKind == 13)
                    {
                        this.restorePalette(true);
                    }
                    else
                    {
                        this.restorePalette(false);
                    }

                    this.drawPlayer(this.sprite, this.sprite.drawFlags);

                    if (this.overlaySprite != null && !this.overlaySprite.isFinished())
                    {
                        this.updateBounds(0);
                        int anchorX = GameWorld.worldToScreenX(this.getAnchorX(0));
                        int anchorY = GameWorld.worldToScreenY(this.getAnchorY(0));
                        this.drawEffectAt(this.overlaySprite, anchorX, anchorY, this.sprite.drawFlags);
                    }

                    break;

                case 24:
                {
                    this.drawPlayer(this.sprite, this.sprite.drawFlags);
                    boolean showHint;

                    // A negative params[11] disables the hint; otherwise it shows when triggered,
                    // or when armed and not blocked.
                    if (this.params[11] >= 0)
                    {
                        if (this.isTriggered())
                        {
                            showHint = true;
                        }
                        else if (this.isArmed())
                        {
                            showHint = !this.isBlocked();
                        }
                        else
                        {
                            showHint = false;
                        }
                    }
                    else
                    {
                        showHint = false;
                    }

                    if (showHint)
                    {
                        this.drawTriggerHint();
                    }

                    break;
                }

                case 26:
                    this.drawBody();
                    break;

                case 31:
                    this.sprite.getSequence().selectPalette(this.palette);
                    this.sprite.setPosition(this.screenX, this.screenY);
                    this.sprite.render();
                    break;

                case 33:
                    // With params[0] equal to 1, the fixed-point position converts straight to
                    // screen pixels with no camera offset.
                    if (this.params[0] == 1)
                    {
                        this.screenX = GLLib.fixedToInt(this.posX);
                        this.screenY = GLLib.fixedToInt(this.posY);
                    }

                    // A negative params[1] selects a plain colour fill, and any other value an
                    // ARGB fill, using params[2] as the colour and params[3] and params[4] as
                    // width and height.
                    if (this.params[1] < 0)
                    {
                        GLLib.setColor(this.params[2]);
                        GLLib.fillRect(g, this.screenX, this.screenY, this.params[3], this.params[4]);
                        break;
                    }

                    GLLib.setArgbColor(this.params[2]);
                    GLLib.fillArgbRect(g, this.screenX, this.screenY, this.params[3], this.params[4]);
                    break;

                case 36:
                    this.drawBody();
                    break;

                case 37:
                    this.drawBody();
                    break;

                case 39:
                    if (this.sprite.getSequence() == GameWorld.sprites[5])
                    {
                        if (GameWorld.getLevelType(GameWorld.currentLevel) != 0 && GameWorld.getLevelType(GameWorld.currentLevel) != 6)
                        {
                            if (GameWorld.getLevelType(GameWorld.currentLevel) == 1 || GameWorld.getLevelType(GameWorld.currentLevel) == 7)
                            {
                                this.palette = 1;
                                this.restorePalette(false);
                            }
                        }
                        else
                        {
                            this.palette = 0;
                            this.restorePalette(false);
                        }
                    }

                    // The sheet at index 5 is always painted with palette 0, whatever the
                    // level-type step above chose.
                    if (GameWorld.sprites[5] == this.sprite.getSequence())
                    {
                        this.sprite.setPalette(0);
                    }
                    else
                    {
                        this.sprite.setPalette(this.palette);
                    }

                    // params[9] and params[10] shift the sprite away from its screen position.
                    this.sprite.setPosition(this.screenX + this.params[9], this.screenY + this.params[10]);
                    this.sprite.render();

                    // Status is drawn only when bit 0x200 of params[4] is set, subKind is 0 and
                    // params[5] is positive.
                    if ((this.params[4] & 0x200) != 0 && this.subKind == 0 && this.params[5] > 0)
                    {
                        this.drawStatus(g);
                    }

                    if (this.overlaySprite != null && !this.overlaySprite.isFinished())
                    {
                        // Kind 39 anchors its overlay at anchor index 3, unlike the index 0 used
                        // by the other kinds.
                        int anchorX = GameWorld.worldToScreenX(this.getAnchorX(3));
                        int anchorY = GameWorld.worldToScreenY(this.getAnchorY(3));
                        this.drawEffectAt(this.overlaySprite, anchorX, anchorY, this.sprite.drawFlags);
                    }

                    if (this.effectSprite != null)
                    {
                        // The effect is centred on the actor's current bounds rather than on an
                        // anchor point.
                        int centerScreenX = GameWorld.worldToScreenX(centerX(this.bounds));
                        int centerScreenY = GameWorld.worldToScreenY(centerY(this.bounds));
                        this.drawEffectAt(this.effectSprite, centerScreenX, centerScreenY, this.sprite.drawFlags);
                    }

                    break;

                case 40:
                    this.drawBody();
                    break;

                case 41:
                    this.drawShadow(g);

                    // The gauge is shown only while the actor is on screen, lacks flag 64, is
                    // active and is not hidden.
                    if (this.isOnScreen() && !this.hasFlag(64) && this.isActive() && !this.isHidden())
                    {
                        int current;
                        int maximum;

                        if (this.kind == 41)
                        {
                            // Kind 41 reads the current value from params[1] and the maximum from
                            // params[2].
                            current = this.params[1];
                            maximum = this.params[2];
                        }
                        else if (this.kind == 1)
                        {
                            current = this.params[2];
                            maximum = this.params[4];
                        }
                        else
                        {
                            current = 0;
                            maximum = 0;
                        }

                        // Gauge frame by tenths, never empty while anything is left
                        int tenths = current * 10 / maximum;
                        // For example 35 of 100 gives tenths 3 and frame 7; 5 of 100 gives frame 9
                        // instead of 10; 0 gives 10; a full or overfull value gives 0.
                        int gaugeFrame = current >= maximum ? 0 : tenths == 0 && current > 0 ? 9 : 10 - tenths;
                        // Gauge frames start at index 14 of the sheet at index 14, so frame 7
                        // draws index 21.
                        GameWorld.sprites[14].drawFrame(g, gaugeFrame + 14, this.screenX, this.screenY, 0);
                    }

                    this.drawBody();

                    // Bounds are refreshed when either the overlay or the marker may be drawn, and
                    // both share the same anchor point.
                    if (this.overlaySprite != null && !this.overlaySprite.isFinished() || this.markerSprite != null)
                    {
                        this.updateBounds(0);

                        if (!GameWorld.isEmpty(this.anchorRect))
                        {
                            int anchorX = GameWorld.worldToScreenX(this.getAnchorX(0));
                            int anchorY = GameWorld.worldToScreenY(this.getAnchorY(0));

                            if (this.overlaySprite != null && !this.overlaySprite.isFinished())
                            {
                                this.drawEffectAt(this.overlaySprite, anchorX, anchorY, this.sprite.drawFlags);
                            }

                            if (this.markerSprite != null && !this.markerSprite.isFinished())
                            {
                                this.drawEffectAt(this.markerSprite, anchorX, anchorY, this.sprite.drawFlags);
                            }
                        }
                    }

                    if (this.effectSprite != null)
                    {
                        // The sprite offset is in pixels, so it is shifted left by 8 into fixed
                        // point before being added; an offset of 3 adds 768.
                        int[] offset = this.sprite.getOffset();

                        if (offset != null)
                        {
                            int effectX = this.posX + (offset[0] << 8);
                            int effectY = (offset[1] << 8) + this.posY;
                            int effectScreenX = GameWorld.worldToScreenX(effectX);
                            int effectScreenY = GameWorld.worldToScreenY(effectY);
                            this.drawEffectAt(this.effectSprite, effectScreenX, effectScreenY, this.sprite.drawFlags);
                        }
                    }

                    break;

                case 42:
                    this.drawCustom();
                    break;

                case 43:
                    this.drawBody();
                    break;

                case 100:
                    // Depth is forced to 100 on every draw, which keeps this kind out of the
                    // redraw rectangles.
                    this.depth = 100;

                    if (this.isActive())
                    {
                        if (this.params[0] == 6)
                        {
                            // The message is skipped on the final step of chapter 11 in a level of
                            // type 10.
                            if (GameWorld.getLevelType(GameWorld.currentLevel) == 10 && GameWorld.currentChapter == 11
                                    && GameWorld.getStepIndex(GameWorld.currentChapter, GameWorld.currentStep)
                                    == GameWorld.getStepCount(GameWorld.currentChapter) - 1)
                            {
                                break;
                            }

                            this.drawMessage(g, messageIndex);
                            break;
                        }

                        if (this.params[0] == 22) {}
                    }

                    break;

                case 109:
                    this.sprite.getSequence().selectPalette(this.palette);

                    if (this.params[6] == 3)
                    {
                        this.sprite.setPosition(GameWorld.worldToScreenX(GameWorld.hero.posX), GameWorld.worldToScreenY(GameWorld.hero.posY));
                    }
                    else
                    {
                        this.sprite.setPosition(this.screenX, this.screenY);
                    }

                    this.sprite.render();
                    break;

                case 114:
                    this.drawBody();
                    break;

                case 201:
                {
                    Graphics screen = GLLib.graphics;

                    // Kind 201 uses the rectangles recorded by the actors drawn before it in this
                    // frame to repaint foreground tiles over them.
                    if (redrawRectCount > 0)
                    {
                        // In debug mode, each rectangle is outlined in screen pixels, with the
                        // camera subtracted before converting from fixed point.
                        if (GameWorld.debugMode)
                        {
                            GLLib.setColor(16711935);

                            for (int i = 0; i < redrawRectCount; i++)
                            {
                                int[] rect = redrawRects[i];
                                GLLib.drawRect(GLLib.fixedToInt(rect[0] - GameWorld.camera[0]), GLLib.fixedToInt(rect[1] - GameWorld.camera[1]),
                                               GLLib.fixedToInt(rect[2] - rect[0]), GLLib.fixedToInt(rect[3] - rect[1]));
                            }
                        }

                        int mapWidth = AnimationPlayer.getMapWidth();
                        int mapHeight = AnimationPlayer.getMapHeight();

                        // Redraws the foreground tiles covering each stored rectangle
                        for (int i = 0; i < redrawRectCount; i++)
                        {
                            int[] rect = redrawRects[i];
                            // Fixed point to 16-pixel tiles: a left edge of 8192 is pixel 32 and
                            // therefore column 2.
                            int left = (rect[0] >> 8) / 16;
                            int top = (rect[1] >> 8) / 16;
                            int right = (rect[2] >> 8) / 16;
                            int bottom = (rect[3] >> 8) / 16;
                            // Tile ranges are limited with the last map column and row, so a
                            // rectangle that runs past the map edge stops at it.
                            int firstColumn = GameWorld.clamp(left, mapWidth - 1);
                            int lastColumn = GameWorld.clamp(right, mapWidth - 1);
                            int row = GameWorld.clamp(top, mapHeight - 1);
                            int lastRow = GameWorld.clamp(bottom, mapHeight - 1);

                            for (; row <= lastRow; row++)
                            {
                                for (int column = firstColumn; column <= lastColumn; column++)
                                {
                                    int tileX = (column << 4) - AnimationPlayer.getCameraX();
                                    int tileY = (row << 4) - AnimationPlayer.getCameraY();

                                    // Only tiles with bit 0x80 set are repainted, from layer 2, at
                                    // their position relative to the camera.
                                    if ((GameWorld.getTileFlags(column, row) & 0x80) != 0)
                                    {
                                        AnimationPlayer.drawTile(screen, 2, column, row, tileX, tileY);
                                    }
                                }
                            }
                        }
                    }

                    break;
                }

                case 203:
                    AnimationPlayer.drawLayer(GLLib.graphics, 4);
                    break;

                default:
                    break;
            }

            // The bounds step is skipped while the hero is transitioning or is subKind 74 in
            // action states 51 to 53; otherwise it runs for the listed kinds and for any actor
            // with flag 4096.
            if (!GameWorld.hero.isTransitioning()
                    && (GameWorld.hero.subKind != 74 || GameWorld.hero.actionState != 51 && GameWorld.hero.actionState != 52
                        && GameWorld.hero.actionState != 53)
                    && (this.kind == 0 || this.kind == 14 || this.kind == 15 || this.kind == 24 || this.kind == 11 || this.kind == 1
                        || this.kind == 41 || this.kind == 22 || this.hasFlag(4096)))
            {
                // Bounds are refreshed with mode 3 before they are recorded or intersected.
                this.updateBounds(3);
                int[] rect = this.bounds;

                // When tracking is on, the rectangle recorded below becomes the running union
                // rather than this actor's own bounds.
                if (trackDirtyBounds)
                {
                    rect = dirtyRect = GameWorld.unionRect(dirtyRect, this.bounds);
                }

                // The gauge frame rectangle comes back in pixels and is shifted into fixed point
                // before being merged.
                if (trackDirtyBounds && this.kind == 41)
                {
                    Sprite gaugeSprite = GameWorld.sprites[14];
                    int[] frameRect = GameWorld.tempRect;
                    gaugeSprite.getBoundingRect(frameRect, this.posX >> 8, this.posY >> 8, this.sprite.drawFlags);
                    frameRect[0] <<= 8;
                    frameRect[1] <<= 8;
                    frameRect[2] <<= 8;
                    frameRect[3] <<= 8;
                    dirtyRect = GameWorld.unionRect(dirtyRect, GameWorld.tempRect);
                }

                // For kind 0, except subKinds 55 and 56, the hero's effect frame at this actor's
                // position is added to the union.
                if (trackDirtyBounds && this.kind == 0 && this.subKind != 56 && this.subKind != 55)
                {
                    AnimationPlayer heroEffect = GameWorld.hero.effectSprite;
                    this.computeFrameBounds(heroEffect.getSequence(), GameWorld.tempRect, heroEffect.getSequenceId(), heroEffect.getFrameIndex(),
                                            this.posX, this.posY, 0);
                    dirtyRect = GameWorld.unionRect(dirtyRect, GameWorld.tempRect);
                }

                // Only depths from -10 to 49 are recorded, and once 30 rectangles are stored
                // further actors are not recorded.
                if (this.depth >= -10 && this.depth < 50 && redrawRectCount < 30)
                {
                    redrawRects[redrawRectCount][0] = rect[0];
                    redrawRects[redrawRectCount][1] = rect[1];
                    redrawRects[redrawRectCount][2] = rect[2];
                    redrawRects[redrawRectCount][3] = rect[3];
                    redrawRectCount++;
                }

                // Redraws overlapping actors inside the shared area
                for (int i = 0; i < overlapCount; i++)
                {
                    // Another actor is repainted only if it has flag 0x100, is not attached to
                    // this actor, and agrees with it on flag 1024.
                    Actor other = GameWorld.actors[overlapIndices[i]];

                    if ((other.flags & 0x100) != 0 && !isAttached(this, other)
                            && (this.hasFlag(1024) && other.hasFlag(1024) || !this.hasFlag(1024) && !other.hasFlag(1024)))
                    {
                        other.updateBounds(3);
                        int[] otherRect = other.bounds;
                        // The overlap is the intersection of both world rectangles, e.g. 0 to 5120
                        // and 2560 to 7680 overlap on 2560 to 5120, projected to the screen.
                        int left = GameWorld.worldToScreenX(GLLib.max(rect[0], otherRect[0]));
                        int top = GameWorld.worldToScreenY(GLLib.max(rect[1], otherRect[1]));
                        int right = GameWorld.worldToScreenX(GLLib.min(rect[2], otherRect[2]));
                        int bottom = GameWorld.worldToScreenY(GLLib.min(rect[3], otherRect[3]));
                        int width = right - left;
                        int height = bottom - top;
                        boolean clipped;

                        if (width > 0 && height > 0)
                        {
                            GLLib.setClip(left, top, width, height);
                            clipped = true;
                        }
                        else
                        {
                            clipped = false;
                        }

                        // Other actors are repainted only where the overlap has positive width and
                        // height, so touching or disjoint rectangles cause no redraw.
                        if (clipped)
                        {
                            other.updateScreenPosition();
                            other.sprite.getSequence().selectPalette(other.palette);
                            other.sprite.setPosition(other.screenX, other.screenY);
                            other.sprite.render();
                            // The full-screen clip is restored after each overlapping actor so the
                            // next one starts unclipped.
                            GLLib.setClipRect(GLLib.graphics, 0, 0, 320, 240);
                        }
                    }
                }
            }

            // The attached effect is painted last, over everything this call drew.
            if (this.attachedEffect != null && GameWorld.gameState == 18)
            {
                this.attachedEffect.paint();
            }
        }
    }

    /** Sets or clears the selected flag and its draw flag bit. */
    final void setSelected(boolean selected)
    {
        // Bit 0x1 is kept in step on both the actor flags and the sprite's draw flags, so the
        // mirroring used while drawing follows the selection state.
        if (selected)
        {
            this.flags |= 0x1;
            this.sprite.drawFlags |= 0x1;
        }
        else
        {
            // The mask -2 has every bit set except bit 0, so only the selection bit is cleared.
            this.flags &= -2;
            this.sprite.drawFlags &= -2;
        }
    }

    /** Starts an animation on the child actor, creating it if it does not exist yet. */
    final boolean showChild(int animation, int x, int y)
    {
        boolean shown = false;

        // A negative animation returns false and leaves any existing child untouched.
        if (animation < 0)
        {
            return false;
        }
        else
        {
            Actor child;

            if (this.childActor == null)
            {
                // The child is built as kind 9 with x, y and the animation in slots 2, 3 and 4;
                // the short casts keep only the low 16 bits of each value.
                child = create(9, new short[]
                    {
                        9, (short)65535, (short)x, (short)y, (short)animation, (short)0, (short)100, 50, 50, (short)0,
                        (short)0, (short)0, (short)0, (short)0, (short)0
                    });

                if (child != null)
                {
                    this.childActor = child;
                    // Positioning mode 3 makes the child's kind 9 branch of draw use the normal
                    // screen projection.
                    this.childActor.params[7] = 3;

                    // The child copies flag 1024 so that it groups with this actor for overlap
                    // redraw.
                    if (this.hasFlag(1024))
                    {
                        this.childActor.addFlags(1024);
                    }

                    shown = true;
                }
                else
                {
                    shown = false;
                }
            }
            else
            {
                // An existing child is reused: its animation restarts at the new position, but its
                // flags are not updated again.
                child = this.childActor;
                child.setAnimation(animation, -1);
                child.posX = x;
                this.childActor.posY = y;
                shown = true;
            }

            // The result is false only for a negative animation or when create returns null.
            return shown;
        }
    }

    /** Sets the enabled flag. */
    public final void setEnabled(boolean value)
    {
        this.enabled = value;
    }
}
