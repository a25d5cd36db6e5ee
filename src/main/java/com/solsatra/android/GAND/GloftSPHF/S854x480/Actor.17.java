/*
 * Draws one game actor each time paint is called, choosing what to draw from its kind field.
 * Depending on the kind, that can be the main animator, optional alt, back and body effect
 * sprites, clip windows, markers, progress icons, health bars, text boxes or filled rects, and
 * some kinds set GameCore flags when certain hero animations are on screen. After the
 * kind-specific drawing, some kinds, and any actor with flag 0x1000, may copy their bounds into a
 * static list capped at 30 rects. They then redraw, inside the shared area, each active actor
 * flagged 0x100 that overlaps them. The static buffers, index list and fade flag are shared by
 * every Actor across calls. spawnCompanion creates or moves an attached kind 9 actor, and
 * setVisible keeps bit 1 of flags and of animator.offsetX in step.
 */
package com.solsatra.android.GAND.GloftSPHF.S854x480;

import app.graphics.Graphics;

class Actor {

    int state;
    int prevState;
    int kind;
    int posX, posY;
    int drawX, drawY;
    /**
     * Set by the clip maths of kinds 0 and 1 to zero or a negative value, and reset to 0 at the
     * end of those cases, so it holds its value only during the draw.
     */
    private int savedZ;
    /**
     * Bit 1 is kept by setVisible. Bit 0x100 (256) marks actors that another actor's paint redraws
     * inside their shared area.
     */
    int flags;
    /**
     * Per-kind parameters whose meaning depends on kind and type. For example, kind 33 reads [1]
     * as the opaque or blend switch, [2] as the colour and [3] and [4] as the size, while kinds 2,
     * 7 and 100 read their type from [0].
     */
    int[] params;
    /**
     * Tested with GameCore.isRectHidden before effects are drawn at the hit centre. Kind 16 also
     * uses [0] and [1] as a text offset and [2] and [3] as the wrap box.
     */
    int[] hitRect;
    /**
     * Palette index passed to setPalette. Kinds 0, 4, 12, 20 and 39 recompute it during paint, and
     * the overlap redraw uses the other actor's value.
     */
    private int phase;
    /**
     * The overlap step records this actor's bounds only while timer is between -10 and 49. Kind
     * 100 sets it to 100 on every paint.
     */
    int timer;
    /**
     * Main renderer. Its offsetX also carries the visibility bit and is passed as the last
     * argument of drawEffectAt for effects drawn on this actor.
     */
    MapSoundRenderer animator;
    /**
     * Secondary effect sprite. Most kinds draw it only while isFinished is false, at the hit
     * centre or at drawX and drawY.
     */
    MapSoundRenderer altSprite;
    MapSoundRenderer backSprite;
    MapSoundRenderer bodySprite;
    /**
     * Rendered last in paint, and only while GameCore.gameState is 18.
     */
    SpeechBubble animator2;
    /**
     * Companion actor created or moved by spawnCompanion.
     */
    Actor attached;
    /**
     * Kind 1 actors get a height-based clip window only while this partner exists and has kind 4.
     */
    Actor partner;

    /**
     * Rect in position units, which are pixels shifted left by 8. The overlap code treats [0] and
     * [1] as the low corner and [2] and [3] as the high corner, taking the max of the former and
     * the min of the latter. Kind 16 instead reads [0] and [1] as offsets.
     */
    int[] bounds = new int[4];
    private boolean active = true;

    // Union of the marker bounds while boundsDirty is set
    private static int[] markerBuffer = new int[4];

    // Indexes into GameCore.actors, activeCount of them in use
    private static short[] activeIndexes = new short[500];

    // Set while the countdown of a kind 7 actor of type 1 runs below 220, so its sound plays once at 220
    private static boolean fadeTriggered = false;

    /**
     * Number of leading entries of activeIndexes that the overlap loop visits.
     */
    private static int activeCount = 0;

    // Dirty flag for marker bounds tracking
    private static boolean boundsDirty;

    // Collected rects, at most 30
    private static int[][] blockedRects;
    /**
     * Next free row of blockedRects. paint writes four ints into that row and then increments, so
     * each row must already hold four ints. Once the count reaches 30, further rects are dropped.
     */
    private static int blockedCount;

    /**
     * Passed to drawObject by kind 100 actors of type 6.
     */
    public static int actionTimer;

    // Draws this actor according to its kind, then redraws the actors flagged 0x100 that overlap its bounds.
    public final void paint(Graphics g) {
        // These checks only ever set the GameCore seen flags, never clear them. They fire when
        // this actor's animator uses sprite sheet 12 and shows one of the listed animation
        // indexes.
        if (animator != null) {
            if (GameCore.sprites[12] == animator.getMap()) {
                if (animator.getCurrentIndex() == 239 || animator.getCurrentIndex() == 116 || animator.getCurrentIndex() == 152 || animator.getCurrentIndex() == 127) {
                    GameCore.heroPoseSeen = true;
                }
                if (animator.getCurrentIndex() == 33 || animator.getCurrentIndex() == 161 || animator.getCurrentIndex() == 197 || animator.getCurrentIndex() == 162) {
                    GameCore.heroMoveSeen = true;
                }
            }
        }

        // Kind 9 relies on this call coming first: its branches for params[7] values 2, 4 and 6
        // overwrite drawX and drawY afterwards.
        if (kind != 110) {
            savePosition();
        }
        if (this == null) return;
        // markerBuffer is zeroed once and boundsDirty cleared before any kind is drawn.
        if (boundsDirty) {
            markerBuffer[0] = markerBuffer[1] = markerBuffer[2] = markerBuffer[3] = 0;
            boundsDirty = false;
        }
        // Kinds not listed draw nothing here, but they still reach the overlap step below when
        // flag 0x1000 is set.
        switch (kind) {
            default:
                break;

            case 200:
                // Kinds 200 and 201 draw through GLLib.currentGraphics rather than the g argument.
                updateActor(GLLib.currentGraphics);
                break;

            case 201:
                updateActor(GLLib.currentGraphics);
                break;

            case 203:
                MapSoundRenderer.drawAll(GLLib.currentGraphics, 4);
                break;

            // Kind 0 draws using GameCore.player's focus actor, timers, body sprite and charge
            // state, and clips its sprite while a focus actor exists.
            case 0: {
                boolean toggle = false;
                if (GameCore.player.focusActor != null) {
                    int clipX, clipY, rawDW, rawDH;
                    // With a kind 104 focus actor, the clip is that actor's bounds converted to
                    // the screen. For example, a left edge at 100 and a right edge at 300 give
                    // clipX 100 and width 200.
                    if (GameCore.player.focusActor.kind == 104) {
                        int l = GameCore.toScreenX(GameCore.player.focusActor.bounds[0]),
                                m = GameCore.toScreenY(GameCore.player.focusActor.bounds[1]),
                                n = GameCore.toScreenX(GameCore.player.focusActor.bounds[2]),
                                i3 = GameCore.toScreenY(GameCore.player.focusActor.bounds[3]);
                        clipX = l;
                        clipY = m;
                        rawDW = n - l;
                        rawDH = i3 - m;
                        toggle = false;
                    } else {
                        // Otherwise only the top part of the sprite is kept. With a part height of
                        // 40 and a heightDiff of 10, i2 is 30, clipY is drawY - 40, rawDH is 40 -
                        // 15 = 25, and savedZ is -15 / 2 = -7, so toggle becomes true.
                        final int frame = getSprite().getLayer(getLayerIndex(), getFrameIndex());
                        int totalAnchor = getSprite().getPartH(frame);
                        int i2 = totalAnchor - GameCore.heightDiff(GameCore.player, GameCore.player.focusActor);
                        clipY = GameCore.player.drawY - totalAnchor;
                        rawDH = totalAnchor - i2 / 2;
                        savedZ = -(totalAnchor - rawDH) / 2;
                        // A negative i2 would make savedZ positive, so it is capped at 0.
                        if (savedZ > 0) savedZ = 0;
                        // savedZ reaches -14 once i2 is 56 or more. Outside state 3 this queues
                        // event 9999 on the player, unless suppressed, and draws no back sprite.
                        if (savedZ <= -14 && state != 3) {
                            if (!GameCore.suppressOverlapEvent) {
                                GameCore.player.queueEvent(null, 9999, 0);
                            }
                            toggle = false;
                        } else {
                            toggle = true;
                        }
                        // The height-based window always spans the full 854-pixel width.
                        clipX = 0;
                        rawDW = 854;
                    }
                    GLLib.setClip(clipX, clipY, rawDW, rawDH);
                }
                if (isSelectable()) {
                    // The player's body sprite is drawn before this actor's sprite, so it appears
                    // behind it.
                    GameCore.player.bodySprite.setPosition(GameCore.player.drawX, GameCore.player.drawY);
                    GameCore.player.bodySprite.draw();
                }
                drawMarker(g);
                // Dying or stunned forces palette 4; otherwise the palette comes from params[2].
                if (GameCore.player.isDying()) {
                    setSkipFlag(false);
                    phase = 4;
                } else if (GameCore.player.isStunned()) {
                    setSkipFlag(false);
                    phase = 4;
                } else {
                    phase = params[2];
                }
                getSprite().setVariant(params[1]);
                if (phase > 0) {
                    setSkipFlag(false);
                }
                // blink while the player's blink timer runs
                if (GameCore.player.blinkTimer <= 0 || GLLib.frameCounter % 4 <= 2) {
                    // While blinkTimer is positive, frameCounter % 4 runs 0, 1, 2, 3, so the
                    // sprite shows on three frames of every four and is hidden on the fourth.
                    drawSprite();
                }
                if (phase > 0) {
                    setSkipFlag(true);
                }
                if (GameCore.player.isDying()) {
                    setSkipFlag(true);
                } else {
                    if (GameCore.player.isStunned()) {
                        if (!GameCore.player.isRecovering()) {
                            setSkipFlag(true);
                        }
                    }
                }
                // In state 72 a charge gauge frame is chosen as (frames - 1) * (max - params[32])
                // / max. With 11 frames, a max of 100 and params[32] of 25, that is 10 * 75 / 100
                // = 7. params[32] of 0 gives the last frame, and params[32] equal to max gives
                // frame 0.
                if (state == 72) {
                    SpriteSheet chargeSprite = GameCore.sprites[12];
                    int i1 = chargeSprite.getAnimFrameCount(31) - 1;
                    int j3 = GameCore.player.getChargeMax();
                    chargeSprite.paintAnimFrame(g, 31, i1 * (j3 - params[32]) / j3, drawX, drawY, 0);
                } else {
                    // An alt sprite from sheet 9 is not drawn here.
                    if (altSprite != null && altSprite.getMap() != GameCore.sprites[9]) {
                        altSprite.setPosition(drawX, drawY);
                        altSprite.draw();
                    }
                }
                GLLib.setClip(0, 0, 854, 480); // restore the full-screen clip
                if (toggle) {
                    // The back sprite is built from sheet 55 only once and then reused on later
                    // paints.
                    if (backSprite == null) {
                        backSprite = getOrCreateFrame(GameCore.sprites[55], backSprite, 5, -1);
                    }
                    drawEffectAt(backSprite, drawX, drawY, 0);
                }
                // The hit and heal effects are global, in Config. Each is drawn at this actor's
                // hit centre, the hit effect 30 pixels higher, and its reference is set to null
                // once finished so later paints skip it.
                if (Config.hitEffect != null || Config.healEffect != null) {
                    if (!GameCore.isRectHidden(hitRect)) {
                        int i1 = GameCore.toScreenX(hitCenterX(0)),
                                k3 = GameCore.toScreenY(hitCenterY(0));
                        if (Config.hitEffect != null) {
                            if (!Config.hitEffect.isFinished()) {
                                drawEffectAt(Config.hitEffect, i1, k3 - 30, animator.offsetX);
                            } else {
                                Config.hitEffect = null;
                            }
                        }
                        if (Config.healEffect != null) {
                            if (!Config.healEffect.isFinished()) {
                                drawEffectAt(Config.healEffect, i1, k3, animator.offsetX);
                            } else {
                                Config.healEffect = null;
                            }
                        }
                    }
                }
                savedZ = 0;
                break;
            }
            case 1: {
                boolean flag1 = false;
                // The same height clip as kind 0, but measured against the kind 4 partner rather
                // than the player's focus.
                if (partner != null) {
                    if (partner.kind == 4) {
                        final int frame = getSprite().getLayer(getLayerIndex(), getFrameIndex());
                        int totalAnchor = getSprite().getPartH(frame);
                        int j2 = totalAnchor - GameCore.heightDiff(this, partner);
                        int clipY = drawY - totalAnchor;
                        int clipH = totalAnchor - j2 / 2;
                        savedZ = -(totalAnchor - clipH) / 2;
                        if (savedZ > 0) {
                            savedZ = 0;
                        }
                        flag1 = true;
                        GLLib.setClip(0, clipY, 854, clipH);
                    }
                }
                // Layer indexes 94 and 95 draw without a marker.
                if (getLayerIndex() != 94 && getLayerIndex() != 95) {
                    drawMarker(g);
                }
                // applySpriteState brackets the frame draw with params[16]: the call with true
                // before it is skipped for team four or active team five, while the call with
                // false after it always runs.
                if (!isTeamFiveActive() && !isTeamFour()) {
                    applySpriteState(getSprite(), true, params[16]);
                }
                // && binds tighter than ||, so the active-team-five test applies only when state
                // is not 20.
                if (state == 34 || state == 13 || state == 14 || state == 17 || state == 18 || state == 35 || isTeamFiveActive() && state != 20) {
                    setSkipFlag(true);
                } else {
                    setSkipFlag(false);
                }
                // Variant -1 is the default; team two uses variant 1.
                getSprite().setVariant(-1);
                if (isTeamTwo()) {
                    getSprite().setVariant(1);
                }
                applyFrame(animator, animator.offsetX);
                applySpriteState(getSprite(), false, params[16]);
                GLLib.setClip(0, 0, 854, 480);
                // While clipped, a sheet 55 back sprite is drawn at drawX and drawY. Once the clip
                // ends, a sheet 55 back sprite is dropped so the hit-centre draw below does not
                // show it, while back sprites from other sheets stay.
                if (flag1) {
                    if (backSprite == null) {
                        backSprite = getOrCreateFrame(GameCore.sprites[55], backSprite, 5, 1);
                    }
                    drawEffectAt(backSprite, drawX, drawY, 0);
                } else {
                    if (backSprite != null) {
                        if (backSprite.getMap() == GameCore.sprites[55]) {
                            backSprite = null;
                        }
                    }
                }
                savedZ = 0;
                if (altSprite != null) {
                    if (!altSprite.isFinished()) {
                        setHitMode(0);
                        int i3 = GameCore.toScreenX(hitCenterX(0)),
                                l4 = GameCore.toScreenY(hitCenterY(0));
                        drawEffectAt(altSprite, i3, l4, animator.offsetX);
                    }
                }
                if (backSprite != null && !flag1) {
                    setHitMode(0);
                    int j3 = GameCore.toScreenX(hitCenterX(0)),
                            i5 = GameCore.toScreenY(hitCenterY(0));
                    drawEffectAt(backSprite, j3, i5, animator.offsetX);
                }
                // The health bar and body effect appear only for team four outside action states.
                if (!isTeamFour() || isActionState()) {
                    break;
                }
                drawHealthBar(g);
                // The body effect is created once from sheet 30 at frame 0. After it finishes it
                // stays set and is never recreated, so it is not drawn again.
                if (bodySprite == null) {
                    bodySprite = new MapSoundRenderer(GameCore.sprites[30], drawX, drawY);
                    bodySprite.jumpToFrame(0);
                }
                if (bodySprite == null || bodySprite.isFinished()) {
                    break;
                }
                setHitMode(0);
                int k3 = GameCore.toScreenX(hitCenterX(0)),
                        j5 = GameCore.toScreenY(hitCenterY(0));
                drawEffectAt(bodySprite, k3, j5, animator.offsetX);
                break;
            }

            case 15:
            case 29:
            case 32:
                drawSprite();
                break;

            case 3:
                drawSprite();
                break;

            case 4:
                // For sheet 6 actors, level modes 0 and 6 select palette 0 and modes 1 and 7
                // select palette 1. Other modes keep the current phase.
                if (animator.getMap() == GameCore.sprites[6]) {
                    if (GameCore.getLevelMode(GameCore.currentLevel) == 0 || GameCore.getLevelMode(GameCore.currentLevel) == 6) {
                        phase = 0;
                        setSkipFlag(false);
                    } else {
                        if (GameCore.getLevelMode(GameCore.currentLevel) == 1 || GameCore.getLevelMode(GameCore.currentLevel) == 7) {
                            phase = 1;
                            setSkipFlag(false);
                        }
                    }
                }
                drawMarker(g);
                getSprite().setVariant(params[2]);
                // For sheet 0 sprites with a palette, the skip flag is cleared only around
                // drawSprite and set again afterwards.
                if (getSprite() == GameCore.sprites[0] && phase > 0) {
                    setSkipFlag(false);
                }
                drawSprite();
                if (getSprite() == GameCore.sprites[0]) {
                    setSkipFlag(true);
                }
                if (altSprite != null) {
                    if (!altSprite.isFinished()) {
                        applyFrame(altSprite, 0);
                    }
                }
                break;

            case 5:
                // Positioned from params[1] and params[2] rather than drawX and drawY, and not
                // drawn while the player is paused. overlayShown is still set.
                GameCore.overlayShown = true;
                animator.getMap().setPalette(phase);
                animator.setPosition(params[1], params[2]);
                if (!GameCore.player.isPaused()) {
                    animator.draw();
                }
                break;

            case 7: {
                switch (params[0]) {
                    case 28: {
                        // Type 28 draws its alt overlay only for layer indexes 0 and 3, and only
                        // when altSprite exists.
                        if (getLayerIndex() != 0 && getLayerIndex() != 3 || altSprite == null) {
                            break;
                        }
                        int step = 10;
                        // For layer 0 the step follows the equipped item's level: 1 gives 15, 2
                        // gives 20, 3 gives 25, and anything else stays 10. Layer 3 always uses
                        // 10.
                        if (getLayerIndex() == 0) {
                            int level = GameCore.getItemLevel(GameCore.getItemKind(GameCore.player.getEquippedItem()));
                            if (level == 1) {
                                step = 15;
                            } else if (level == 2) {
                                step = 20;
                            } else if (level == 3) {
                                step = 25;
                            }
                        }
                        int rate = getLayerIndex() == 3 ? 10 : step;
                        // The overlay is drawn with the previous params[3] as its time. The new
                        // value then becomes rate * (frame + 1) + 100; for example, rate 20 at
                        // frame 4 gives 200.
                        altSprite.setTimeOverride(params[3]);
                        int frameCount = animator.getFrameCount();
                        int currentFrame = animator.getCurrentFrame();
                        params[3] = rate * (currentFrame + 1) + 100;
                        // fade the overlay out as the animation advances
                        altSprite.getMap().setBlend(0, (frameCount - currentFrame) * 178 / frameCount);
                        applyFrame(altSprite, altSprite.offsetX);
                        // The override and blend are restored straight after the draw, so later
                        // draws of this renderer and map use their normal timing and full blend
                        // 255.
                        altSprite.setTimeOverride(-1);
                        altSprite.getMap().setBlend(0, 255);
                        break;
                    }
                    default:
                        break;
                }
                if (this != null) {
                    int time = params[3];
                    // params[3] values of 0 or below, or exactly 100, leave the animator on its
                    // own timing.
                    if (animator != null && time > 0 && time != 100) {
                        animator.setTimeOverride(time);
                    }
                    animator.getMap().setPalette(phase);
                    animator.setPosition(drawX, drawY);
                    // Effect 6 is on only for the duration of a type 16 draw.
                    if (params[0] == 16) {
                        GLLib.enableEffect(6);
                    }
                    if (params[0] == 1) {
                        // The flag is static, so all kind 7 type 1 actors share it.
                        if (params[3] < 220 && params[3] > 0) {
                            fadeTriggered = true;
                        }
                        if (params[3] == 220 && fadeTriggered) {
                            GameCore.playSound(54);
                            fadeTriggered = false;
                        }
                    }
                    animator.draw();
                    if (params[0] == 16) {
                        GLLib.disableEffect(6);
                    }
                    // The override is cleared after drawing so it does not carry into the next
                    // frame.
                    if (animator != null) {
                        animator.setTimeOverride(-1);
                    }
                }
                break;
            }

            case 36:
            case 37:
            case 40:
            case 114:
                drawSprite();
                break;

            case 42:
                drawSpecial();
                break;

            case 6:
                drawSprite();
                // State 1 draws the back sprite and state 2 the alt sprite. Non-base types place
                // the alt effect at the midpoint between this actor and its linked entity; for
                // example, posX values of 1000 and 3000 give 2000 before conversion to the screen.
                if (state == 1) {
                    applyFrame(backSprite, 0);
                } else {
                    if (state == 2) {
                        if (isBaseType()) {
                            applyFrame(altSprite, 0);
                        } else {
                            Actor oPlayer = getLinkedEntity();
                            int l3 = GameCore.toScreenX((posX + oPlayer.posX) / 2),
                                    j4 = GameCore.toScreenY((oPlayer.posY + posY) / 2);
                            drawEffectAt(altSprite, l3, j4, 0);
                        }
                    }
                }
                break;

            case 109:
                animator.getMap().setPalette(phase);
                // params[6] of 3 makes the animation follow the player's position rather than this
                // actor's.
                if (params[6] == 3) {
                    animator.setPosition(GameCore.toScreenX(GameCore.player.posX), GameCore.toScreenY(GameCore.player.posY));
                } else {
                    animator.setPosition(drawX, drawY);
                }
                animator.draw();
                break;

            case 19:
                animator.getMap().setPalette(phase);
                animator.setPosition(drawX, drawY);
                animator.draw();
                break;

            case 20:
                // Uses palette 1 while params[10] is positive.
                if (params[10] > 0) {
                    phase = 1;
                } else {
                    phase = 0;
                }
                applyFrame(animator, animator.offsetX);
                // In level mode 8 with hints allowed, each kind 20 actor painted becomes the hint
                // target, so the last one painted in a frame wins.
                if (GameCore.getLevelMode(GameCore.currentLevel) == 8 && GameCore.hintsEnabled && GameCore.canShowHint()) {
                    GameCore.hintTarget = this;
                }
                break;

            case 14: {
                drawMarker(g);
                // The variant is set on the animator's map from params[4].
                animator.getMap().setVariant(params[4]);
                if (phase > 0) {
                    setSkipFlag(false);
                }
                applyFrame(animator, animator.offsetX);
                if (phase > 0) {
                    setSkipFlag(true);
                }
                drawHealthBar(g);
                if (altSprite == null) {
                    break;
                }
                if (altSprite.isFinished()) {
                    break;
                }
                // setHitMode(0) runs only while hitRect is null; otherwise the hitRect already
                // held is used.
                if (hitRect == null) {
                    setHitMode(0);
                }
                if (GameCore.isRectHidden(hitRect)) {
                    break;
                }
                int l1 = GameCore.toScreenX(hitCenterX(0)), i2 = GameCore.toScreenY(hitCenterY(0));
                drawEffectAt(altSprite, l1, i2, animator.offsetX);
                break;
            }

            case 11:
                // Drawn only when the map tile under the actor is nonzero. posX >> 8 drops the
                // fixed-point bits, so posX 2560 is tile column 10.
                if (GameCore.getTile(posX >> 8, posY >> 8) != 0) {
                    applyFrame(animator, animator.offsetX);
                    applyFrame(altSprite, animator.offsetX);
                }
                break;

            case 24: {
                applyFrame(animator, animator.offsetX);
                boolean flag2 = false;
                // The trail is drawn when params[11] is non-negative and the trail is either
                // ready, or pending with no move timer running.
                if (params[11] >= 0) {
                    if (isTrailReady()) {
                        flag2 = true;
                    } else if (isTrailPending()) {
                        if (!hasMoveTimer()) {
                            flag2 = true;
                        }
                    }
                }
                if (flag2) {
                    drawTrailAt();
                }
                break;
            }

            case 22: {
                drawMarker(g);
                boolean flag3 = false;
                // These four states draw with the skip flag set; all others clear it.
                if (state == 14 || state == 27 || state == 26 || state == 13) {
                    flag3 = true;
                }
                if (flag3) {
                    setSkipFlag(true);
                } else {
                    setSkipFlag(false);
                }
                applyFrame(animator, animator.offsetX);
                if (altSprite == null) {
                    break;
                }
                if (altSprite.isFinished()) {
                    break;
                }
                setHitMode(0);
                int i2 = GameCore.toScreenX(hitCenterX(0)), j2 = GameCore.toScreenY(hitCenterY(0));
                drawEffectAt(altSprite, i2, j2, animator.offsetX);
                break;
            }

            case 9: {
                // params[7] picks the anchor: 2 follows the player, 4 uses this actor's position
                // with x clamped, 6 is a fixed point, and any other value, including the 3 set by
                // spawnCompanion, uses savePosition.
                if (params[7] == 2) {
                    drawX = GameCore.toScreenX(GameCore.player.posX);
                    drawY = GameCore.toScreenY(GameCore.player.posY);
                } else if (params[7] == 4) {
                    drawX = GameCore.toScreenX(posX);
                    // Only x is clamped: a negative value becomes 30 and a value past the
                    // 854-pixel width becomes 824, each 30 pixels in from an edge.
                    if (drawX < 0) {
                        drawX = 30;
                    } else if (drawX > 854) {
                        drawX = 824;
                    }
                    drawY = GameCore.toScreenY(posY);
                } else if (params[7] == 6) {
                    // 427 is half of the 854-pixel screen width.
                    drawX = 427;
                    drawY = 60;
                } else {
                    savePosition();
                }
                if (GameCore.sprites[12] == animator.getMap()) {
                    if (animator.getCurrentIndex() == 122 || animator.getCurrentIndex() == 139 || animator.getCurrentIndex() == 140 || animator.getCurrentIndex() == 142 || animator.getCurrentIndex() == 111 || animator.getCurrentIndex() == 242) {
                        GameCore.heroEffectSeen = true;
                    }
                }
                animator.getMap().setPalette(phase);
                animator.setPosition(drawX, drawY);
                // The zone theme picks which sprite sheet the zone-specific animations are drawn
                // from. Sheet 12 is used for theme 0 and any theme not listed.
                int k5 = 12;
                switch (GameCore.zoneTheme) {
                    case 0:
                    default:
                        k5 = 12;
                        break;

                    case 1:
                        k5 = 58;
                        break;

                    case 2:
                        k5 = 60;
                        break;

                    case 3:
                        k5 = 65;
                        break;

                    case 4:
                        k5 = 59;
                        break;

                    case 5:
                        k5 = 57;
                        break;

                    case 10:
                        k5 = 61;
                        break;

                    case 11:
                        k5 = 63;
                        break;

                    case 15:
                        k5 = 62;
                        break;

                    case 16:
                        k5 = 64;
                        break;
                }
                if (animator.getCurrentIndex() == 139 || animator.getCurrentIndex() == 140 || animator.getCurrentIndex() == 142 || animator.getCurrentIndex() == 152) {
                    // these animations are drawn from the current zone's sprite
                    MapSoundRenderer pAnimatorX = new MapSoundRenderer(GameCore.sprites[k5], drawX, drawY);
                    pAnimatorX.setAnimation(animator.getCurrentIndex(), -1);
                    pAnimatorX.getMap().setPalette(phase);
                    pAnimatorX.draw();
                } else {
                    animator.draw();
                }
                if (altSprite != null) {
                    // Drawn at its own stored position, not repositioned here.
                    altSprite.draw();
                }
                if (getLayerIndex() == 52) {
                }
                break;
            }

            case 12:
                // Palette 0 when health is zero, otherwise palette 1. The health bar is drawn in
                // both cases.
                if (isHealthZero()) {
                    phase = 0;
                } else {
                    phase = 1;
                }
                drawSprite();
                if (isMode0() || isMode1()) {
                    if (state == 2) {
                        applyFrame(altSprite, 0);
                    }
                }
                drawHealthBar(g);
                break;

            case 2:
                // Types 22 and 23 return from paint at once, skipping the overlap step and
                // animator2.
                if (params[0] == 22 || params[0] == 23) {
                    return;
                }
                if (altSprite != null && state == 1) {
                    // Types 21, 11, 3, 4, 5 and 29 draw the alt sprite at drawX and drawY. Type 7
                    // jumps it to frame params[30], and all other types draw a trail.
                    if (params[0] != 21 && params[0] != 11 && params[0] != 3 && params[0] != 4 && params[0] != 5 && params[0] != 29) {
                        if (params[0] == 7) {
                            if (altSprite != null) {
                                if (hasFlag(1)) {
                                    markFrameDirty(altSprite, true);
                                }
                                altSprite.jumpToFrame(params[30]);
                                altSprite.setPosition(drawX, drawY);
                                altSprite.draw();
                            }
                        } else {
                            int k = params[0];
                            if (GameCore.isInView(posX, posY, GameCore.viewRange)) {
                                // The trail is drawn only when the actor is in view and its
                                // position differs from params[5] and params[6].
                                if (params[5] != posX || params[6] != posY) {
                                    drawTrail(g, posX, posY, k);
                                    if (GameCore.debugDraw) {
                                        int j1 = GameCore.toScreenX(params[8]), l1 = GameCore.toScreenY(params[9]);
                                        int k1 = GameCore.toScreenX(params[10]), i2 = GameCore.toScreenY(params[11]);
                                        GLLib.setColor(0xff0000);
                                        GLLib.drawRect(j1, l1, k1, i2);
                                    }
                                }
                            }
                        }
                    } else {
                        if (params[0] == 3) {
                            // Type 3 takes its palette from the player's element: 17 gives 1, 18
                            // gives 2 and 19 gives 3. Other elements leave the palette as it was.
                            if (GameCore.player.elementType == 17) {
                                altSprite.setPalette(1);
                            } else {
                                if (GameCore.player.elementType == 18) {
                                    altSprite.setPalette(2);
                                } else if (GameCore.player.elementType == 19) {
                                    altSprite.setPalette(3);
                                }
                            }
                        }
                        altSprite.setPosition(drawX, drawY);
                        altSprite.draw();
                    }
                }
                // The main animator is drawn only in states 3 and 4.
                if (animator != null && (state == 3 || state == 4)) {
                    animator.setPosition(drawX, drawY);
                    animator.draw();
                }
                break;

            case 26:
                drawSprite();
                break;

            case 43:
                drawSprite();
                break;

            case 31:
                animator.getMap().setPalette(phase);
                animator.setPosition(drawX, drawY);
                animator.draw();
                break;

            case 33:
                if (params[0] == 1) {
                    // Type 1 uses GLLib.toPixels of the raw position instead of the screen
                    // coordinates, and is hidden while the player is hidden.
                    drawX = GLLib.toPixels(posX);
                    drawY = GLLib.toPixels(posY);
                }
                if (params[0] == 1 && GameCore.player.isHidden()) {
                    break;
                }
                // A negative params[1] fills with the opaque colour; otherwise a blended fill is
                // used.
                if (params[1] < 0) {
                    GLLib.setColor(params[2]);
                    GLLib.fillRect(g, drawX, drawY, params[3], params[4]);
                } else {
                    GLLib.setBlendColor(params[2]);
                    GLLib.fillBlendRect(g, drawX, drawY, params[3], params[4]);
                }
                break;

            case 39: {
                // The same level-mode palette choice as kind 4. Even so, sheet 6 always draws with
                // palette 0, whatever phase is.
                if (animator.getMap() == GameCore.sprites[6]) {
                    if (GameCore.getLevelMode(GameCore.currentLevel) == 0 || GameCore.getLevelMode(GameCore.currentLevel) == 6) {
                        phase = 0;
                        setSkipFlag(false);
                    } else {
                        if (GameCore.getLevelMode(GameCore.currentLevel) == 1 || GameCore.getLevelMode(GameCore.currentLevel) == 7) {
                            phase = 1;
                            setSkipFlag(false);
                        }
                    }
                }
                if (GameCore.sprites[6] == animator.getMap()) {
                    animator.setPalette(0);
                } else {
                    animator.setPalette(phase);
                }
                animator.setPosition(drawX + params[9], drawY + params[10]);
                animator.draw();
                // The health bar needs bit 0x200 of params[4], state 0 and a positive params[5].
                if ((params[4] & 0x200) != 0 && state == 0 && params[5] > 0) {
                    drawHealthBar(g);
                }
                if (altSprite != null && !altSprite.isFinished()) {
                    int l3 = GameCore.toScreenX(hitCenterX(3)),
                            j4 = GameCore.toScreenY(hitCenterY(3));
                    drawEffectAt(altSprite, l3, j4, animator.offsetX);
                }
                if (bodySprite != null) {
                    int k3 = GameCore.toScreenX(centerX(bounds)),
                            i5 = GameCore.toScreenY(centerY(bounds));
                    drawEffectAt(bodySprite, k3, i5, animator.offsetX);
                }
                break;
            }

            case 16: {
                // Type 2 draws the equipped item icon near the player's hit centre in cell
                // coordinates. The icon's x is that cell x minus half of bounds[0], and its y is
                // raised by params[7].
                if (params[0] == 2) {
                    GameCore.player.setHitMode(0);
                    int i3 = getCellX(centerX(GameCore.player.hitRect)),
                            i4 = getCellY(centerY(GameCore.player.hitRect));
                    int frame = i3 - (bounds[0] >> 1);
                    int va = i4 - params[7];
                    int _layerIndex = altSprite.getCurrentIndex();
                    altSprite.getMap().paintAnimFrame(g, _layerIndex, 0, frame, va, 0);
                    String s11 = "";
                    boolean sWhichKind2 = false;
                    switch (_layerIndex) {
                        case 3:
                        case 70:
                        case 74:
                        default:
                            // Icons 3, 70 and 74 get no label, and any index not listed gets "x
                            // 1".
                            if (_layerIndex != 3 && _layerIndex != 70 && _layerIndex != 74) {
                                s11 = "x 1";
                                sWhichKind2 = false;
                            } else {
                                sWhichKind2 = false;
                                s11 = "";
                            }
                            break;

                        case 7:
                            if (GameCore.player.countsIcon7()) {
                                sWhichKind2 = true;
                            } else {
                                sWhichKind2 = false;
                            }
                            s11 = "";
                            break;

                        case 27:
                            if (GameCore.player.countsIcon27()) {
                                sWhichKind2 = true;
                            } else {
                                sWhichKind2 = false;
                            }
                            s11 = "";
                            break;

                        case 35:
                            if (GameCore.player.countsIcon35()) {
                                sWhichKind2 = true;
                            } else {
                                sWhichKind2 = false;
                            }
                            s11 = "";
                            break;

                        case 54:
                            if (GameCore.player.countsIcon54()) {
                                sWhichKind2 = true;
                            } else {
                                sWhichKind2 = false;
                            }
                            s11 = "";
                            break;
                    }
                    // Icons 7, 27, 35 and 54 show "x" and the player's count of the equipped item,
                    // but only when the matching countsIcon check is true.
                    if (sWhichKind2) {
                        int i5 = Config.getItemSlot(GameCore.player.getEquippedItem());
                        int j5 = GameCore.player.getItemCount(i5);
                        s11 = "x " + j5;
                    }
                    int j5k = i3 + 4,
                            l5l = i4 - params[7];
                    GameCore.fonts[3].setPalette(4);
                    GameCore.fonts[3].drawString(g, s11, j5k, l5l, 6);
                } else {
                    // Other types draw a text box: the frame at params[6] and params[7], an icon
                    // offset by bounds[0] and bounds[1], and text params[8] wrapped to the width
                    // and height in hitRect, starting at hitRect's offset.
                    animator.setPosition(params[6], params[7]);
                    animator.draw();
                    int j3 = params[6] + bounds[0],
                            i6 = params[7] + bounds[1];
                    altSprite.getMap().paintAnimFrame(g, altSprite.getCurrentIndex(), 0, j3, i6, 0);
                    int k3 = params[6] + hitRect[0], l1 = params[7] + hitRect[1];
                    String s = GameCore.getText(params[8]);
                    short lines[] = GameCore.fonts[5].wrapText(s, hitRect[2], hitRect[3]);
                    GameCore.fonts[5].drawWrapped(g, s, lines, k3, l1, 0, lines[0], 3);
                }
                break;
            }

            case 41: {
                drawMarker(g);
                if (isSelectable()) {
                    if (!hasFlag(64)) {
                        if (canAct() && !isFrozen()) {
                            int filled;
                            int total;
                            // For this kind, filled and total come from params[1] and params[2].
                            if (kind == 41) {
                                filled = params[1];
                                total = params[2];
                            } else if (kind == 1) {
                                filled = params[2];
                                total = params[4];
                            } else {
                                filled = 0;
                                total = 0;
                            }
                            int ratio = (filled * 10) / total;
                            // Icon 0 means complete and 9 means a little progress; otherwise the
                            // icon is 10 - ratio. For example, 3 of 10 gives ratio 3 and frame
                            // 106, 1 of 20 gives ratio 0 and frame 108, and 0 of 10 gives frame
                            // 109.
                            int icon = filled >= total ? 0 : (ratio == 0 && filled > 0 ? 9 : 10 - ratio);
                            GameCore.sprites[17].paintFrame(g, 99 + icon, drawX, drawY, 0);
                        }
                    }
                }
                drawSprite();
                if (altSprite != null && !altSprite.isFinished() || backSprite != null) {
                    setHitMode(0);
                    if (!GameCore.isRectHidden(hitRect)) {
                        int l3 = GameCore.toScreenX(hitCenterX(0)),
                                j4 = GameCore.toScreenY(hitCenterY(0));
                        if (altSprite != null && !altSprite.isFinished()) {
                            drawEffectAt(altSprite, l3, j4, animator.offsetX);
                        }
                        if (backSprite != null && !backSprite.isFinished()) {
                            drawEffectAt(backSprite, l3, j4, animator.offsetX);
                        }
                    }
                }
                if (bodySprite != null) {
                    int frameData[] = animator.getFrameData(null, 0, 0);
                    if (frameData != null) {
                        // The frame offsets are in pixels and are shifted into position units. For
                        // example, frameData[0] of 5 adds 1280 to posX.
                        final int anchorX = posX + (frameData[0] << 8);
                        final int anchorY = (frameData[1] << 8) + posY;
                        final int i2 = GameCore.toScreenX(anchorX);
                        final int j2 = GameCore.toScreenY(anchorY);
                        drawEffectAt(bodySprite, i2, j2, animator.offsetX);
                    }
                }
                break;
            }

            case 100:
                // timer is set to 100 on every paint of this kind.
                timer = 100;
                if (canAct()) {
                    // Type 6 draws with actionTimer, except in level mode 10 on mission 11 at its
                    // last step.
                    if (params[0] == 6) {
                        if (GameCore.getLevelMode(GameCore.currentLevel) == 10) {
                            if (GameCore.currentMission == 11) {
                                if (GameCore.getMissionStep(GameCore.currentMission, GameCore.missionStage) == GameCore.getMissionStepCount(GameCore.currentMission) - 1) {
                                    break;
                                }
                            }
                        }
                        drawObject(g, actionTimer);
                        break;
                    }
                    if (params[0] == 22) {
                    }
                }
                break;

        }
        // The overlap step is skipped while the player is transitioning, or is in state 74 after
        // state 51, 52 or 53.
        if (!GameCore.player.isTransitioning()) {
            if (GameCore.player.state == 74 && (GameCore.player.prevState == 51 || GameCore.player.prevState == 52 || GameCore.player.prevState == 53)) {
            } else {
                if (kind == 0 || kind == 14 || kind == 15 || kind == 24 || kind == 11 || kind == 1 || kind == 41 || kind == 22 || hasFlag(0x1000)) {
                    setHitMode(3);
                    int sRect[] = bounds;
                    if (boundsDirty) {
                        markerBuffer = GameCore.unionRect(markerBuffer, sRect);
                        sRect = markerBuffer;
                    }
                    if (boundsDirty) {
                        if (kind == 41) {
                            // rect of frame 99 is in pixels; shift to the 8-bit fixed point of the bounds
                            GameCore.sprites[17].getFrameRect(GameCore.tmpRect, 99, posX >> 8, posY >> 8, animator.offsetX);
                            GameCore.tmpRect[0] <<= 8;
                            GameCore.tmpRect[1] <<= 8;
                            GameCore.tmpRect[2] <<= 8;
                            GameCore.tmpRect[3] <<= 8;
                            markerBuffer = GameCore.unionRect(markerBuffer, GameCore.tmpRect);
                        }
                    }
                    if (boundsDirty && kind == 0 && state != 56 && state != 55) {
                        MapSoundRenderer playerBody = GameCore.player.bodySprite;
                        getFrameBounds(playerBody.getMap(), GameCore.tmpRect, playerBody.getCurrentIndex(), playerBody.getCurrentFrame(), posX, posY, 0);
                        markerBuffer = GameCore.unionRect(markerBuffer, GameCore.tmpRect);
                    }
                    // Only the values are copied, so later changes to bounds do not alter the
                    // recorded rect.
                    if (timer >= -10 && timer < 50) {
                        if (blockedCount < 30) {
                            blockedRects[blockedCount][0] = sRect[0];
                            blockedRects[blockedCount][1] = sRect[1];
                            blockedRects[blockedCount][2] = sRect[2];
                            blockedRects[blockedCount][3] = sRect[3];
                            blockedCount++;
                        }
                    }
                    // An actor flagged 256 is redrawn when checkCollisions returns false for the
                    // pair and both actors agree on flag 0x400.
                    for (int k = 0; k < activeCount; k++) {
                        final Actor obj = GameCore.actors[activeIndexes[k]];
                        if (((obj.flags) & 256) != 0) {
                            if (!checkCollisions(this, obj)) {
                                if (hasFlag(0x400) && obj.hasFlag(0x400) || !hasFlag(0x400) && !obj.hasFlag(0x400)) {
                                    obj.setHitMode(3);
                                    int bnds[] = obj.bounds;
                                    boolean clipped = false;
                                    // The clip is the intersection of both rects, converted to the
                                    // screen. For example, screen x ranges 100 to 300 and 250 to
                                    // 400 give xSt 250 and width 50. With no overlap, w or h is 0
                                    // or less and nothing is drawn.
                                    int xSt = GameCore.toScreenX(GLLib.maxOf(sRect[0], bnds[0]));
                                    int ySt = GameCore.toScreenY(GLLib.maxOf(sRect[1], bnds[1]));
                                    int w = GameCore.toScreenX(GLLib.minOf(sRect[2], bnds[2])) - xSt;
                                    int h = GameCore.toScreenY(GLLib.minOf(sRect[3], bnds[3])) - ySt;
                                    if (w > 0 && h > 0) {
                                        GLLib.setClip(xSt, ySt, w, h);
                                        clipped = true;
                                    }
                                    if (clipped) {
                                        // redraw the overlapping actor inside the shared area only
                                        obj.savePosition();
                                        obj.animator.getMap().setPalette(obj.phase);
                                        obj.animator.setPosition(obj.drawX, obj.drawY);
                                        obj.animator.draw();
                                        // The full 854 by 480 clip is restored on
                                        // GLLib.currentGraphics after each redraw.
                                        GLLib.setGraphicsClip(GLLib.currentGraphics, 0, 0, 854, 480);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        if (animator2 != null && GameCore.gameState == 18) {
            animator2.render();
        }
    }

    /**
     * -2 is a mask that clears only bit 1, so the other flag bits stay. animator must be non-null
     * when this is called.
     */
    final void setVisible(boolean flag) {
        if (flag) {
            flags |= 1;
            animator.offsetX |= 1;
        } else {
            flags &= -2;
            animator.offsetX &= -2;
        }
    }

    /**
     * Returns false without changes when i is negative. With no companion, it spawns a kind 9
     * actor from a 15-entry stat array holding i, j and k, sets its params[7] to 3 and copies flag
     * 1024; a null spawn returns false. With a companion, it sets its frame to i and moves it to j
     * and k. The spawn path casts j and k to short, so coordinates outside -32768 to 32767 wrap,
     * while the move path stores full ints.
     */
    final boolean spawnCompanion(int i, int j, int k) {
        boolean flag;
        if (i < 0) {
            flag = false;
        } else {
            if (attached == null) {
                short stats[] = new short[15];
                stats[0] = 9;
                stats[1] = -1;
                stats[2] = (short) j;
                stats[3] = (short) k;
                stats[4] = (short) i;
                stats[7] = 50;
                stats[8] = 50;
                stats[9] = 0;
                stats[10] = 0;
                stats[11] = 0;
                stats[5] = 0;
                stats[6] = 100;
                stats[13] = 0;
                stats[14] = 0;
                Actor companion = spawnActor(9, stats);
                if (companion != null) {
                    attached = companion;
                    attached.params[7] = 3;
                    if (hasFlag(1024)) {
                        attached.addFlag(1024);
                    }
                    flag = true;
                } else {
                    flag = false;
                }
            } else {
                if (attached != null) {
                    attached.setFrame(i, -1);
                    attached.posX = j;
                    attached.posY = k;
                    flag = true;
                } else {
                    flag = false;
                }
            }
        }
        return flag;
    }

    public final void setEnabled(boolean flag) {
        active = flag;
    }

}
